// Battle scene state: cursor input, unit action menus and target selection.
public final class BattleScreen implements Scene {
    public Game game;
    public GameView canvas;
    public int screenHeight;
    public int lastActionTick;
    public int baseTurn;
    public int cursorX;
    public int cursorY;
    public byte actionMode;
    public byte moveFlag;
    public byte aiRole;
    public byte[] choiceFlags;
    public int frame;
    public int stateTimer;
    public int activeUnitIndex;
    public int[] attackDamages;
    public byte[] actionDone;
    public byte[][] mapLayout;
    public byte[][] pathTiles;
    public int firstColumn;
    public int enemyCount;
    public boolean attackCancelled;
    public byte[] targetIds;
    public byte[] targetSides;
    public byte[][] blockGrid;
    public byte[][] blockGridAlt;
    public byte mode;
    public int lastHitTick;
    public int cursorFrame;
    public byte menuRow;
    public byte candidateCount;
    public byte chosenOption;
    public int[] animFrames;
    public int targetX;
    public int targetY;
    public ScrollPanel battleScreen;
    public byte[][] candidateIds;
    public byte[][] skillLevels;
    public String[] labels;
    public byte[][] skillTable;
    public Unit[] playerUnits;
    public Unit[] enemyUnits;
    public static int checkKey2 = 36961;

    // Handles the state machine for navigating unit selection, paths, and attack targeting.
    public final void handleAction(byte key) {
        // Every entry point returns without acting unless checkKey2 still equals
        // GuardTable.keys[2].
        if (checkKey2 != GuardTable.keys[2]) return;

        Unit[] player = this.playerUnits;
        Unit[] enemy = this.enemyUnits;
        byte[][] playerMap = this.blockGrid;
        byte[][] enemyMap = this.blockGridAlt;
        // In mode 12 the sides are swapped, so "player" is always the side whose turn it is and
        // the same code serves both sides. this.blockGrid and this.blockGridAlt are still read
        // directly wherever the real side matters.
        switch (this.mode) {
            case 12:
                player = this.enemyUnits;
                enemy = this.playerUnits;
                playerMap = this.blockGridAlt;
                enemyMap = this.blockGrid;

        }
        
        switch (key) {
        case 0: { // Pick the unit under the cursor
            boolean foundMyUnit = false;
            switch (this.mode) {
            case 6:
                // Grid cells hold a unit index or -1 for empty. Here only indices below 16 are
                // taken as own units, and only if mood is 1 and stage is at most 0. Dividing
                // pixels by the 24-pixel tile size gives the cell, so cursor (50, 75) reads row 3,
                // column 2.
                if (this.blockGrid[this.cursorY / 24][this.cursorX / 24] != -1 && this.blockGrid[this.cursorY / 24][this.cursorX / 24] < 16 && player[this.blockGrid[this.cursorY / 24][this.cursorX / 24]].mood == 1 && player[this.blockGrid[this.cursorY / 24][this.cursorX / 24]].stage <= 0) {
                    foundMyUnit = true;
                    this.activeUnitIndex = this.blockGrid[this.cursorY / 24][this.cursorX / 24];
                }
                break;
            case 12:
                if (this.blockGridAlt[this.cursorY / 24][this.cursorX / 24] > -1) {
                    foundMyUnit = true;
                    this.activeUnitIndex = this.blockGridAlt[this.cursorY / 24][this.cursorX / 24];
                }
                break;
            }
            if (foundMyUnit) {
                // Cursor is on a unit - show action menu
                this.choiceFlags[0] = 1;
                
                // Check if unit has any attack targets in range
                if (this.hasReachableTarget(player[this.activeUnitIndex])) {
                    this.choiceFlags[1] = 1;
                } else {
                    this.choiceFlags[1] = 0;
                }
                
                boolean canUseSkill = false;
                // One unlocked skill is enough to enable the entry, so the loop stops at the first
                // match.
                for (int i2 = 0; i2 < this.skillLevels[player[this.activeUnitIndex].kind].length; ++i2) {
                    // A unit's level is progress / 100, so progress 350 counts as level 3. Any
                    // skill whose threshold is 3 or lower makes the skill entry available.
                    if (player[this.activeUnitIndex].progress / 100 >= this.skillLevels[player[this.activeUnitIndex].kind][i2]) {
                        canUseSkill = true;
                        break;
                    }
                }
                if (canUseSkill) {
                    this.choiceFlags[2] = 1;
                } else {
                    this.choiceFlags[2] = 0;
                }
                
                // The menu cursor starts on the first entry.
                this.aiRole = 0;
                this.actionMode = 3;
                return;
            }
            // The cursor is not on a selectable own unit, but the cell is occupied, so an info
            // window opens instead.
            if (this.blockGrid[this.cursorY / 24][this.cursorX / 24] != -1) {
                // Another unit under the cursor - show its info window
                this.targetIds = new byte[]{this.blockGrid[this.cursorY / 24][this.cursorX / 24]};
                this.targetSides = new byte[1];
                this.menuRow = 0;
                this.battleScreen.init(this.game.font.wrapText(this.labels[this.playerUnits[this.activeUnitIndex].kind].toCharArray(), 150), true, new int[]{13, 143, 162, 180, 11}, this.game, true);
                this.actionMode = 13;
                return;
            }
            break;
        }
        case 1: // Run the chosen menu action
            // The current mode is kept in moveFlag before it is replaced. The ranges from the
            // previous action are cleared so they are not reused.
            this.moveFlag = this.actionMode;
            this.animFrames = null;
            this.mapLayout = null;
            switch (this.aiRole) {
            case 0: // Move - show movable range
                this.markReachable(new int[]{player[this.activeUnitIndex].posX / 24, player[this.activeUnitIndex].posY / 24}, (byte) player[this.activeUnitIndex].frames[4], (byte)1, player[this.activeUnitIndex].count);
                this.actionMode = 4;
                break;
            case 1: // Attack - show attackable range
                this.markReachable(new int[]{player[this.activeUnitIndex].posX / 24, player[this.activeUnitIndex].posY / 24}, this.getTierValue(player[this.activeUnitIndex]), (byte)3, player[this.activeUnitIndex].count);
                this.actionMode = 7;
                boolean targetFound = false;
                // The search runs row by row and scrolls to the first reachable cell holding an
                // opposing unit. If there is none, the view stays where it is.
                for (int r = 0; r < this.mapLayout.length; ++r) {
                    for (int c = 0; c < this.mapLayout[r].length; ++c) {
                        if (this.mapLayout[r][c] == -100 || enemyMap[this.enemyCount + r][this.firstColumn + c] == -1) continue;
                        this.scrollTo(new int[]{(this.firstColumn + c) * 24, (this.enemyCount + r) * 24});
                        targetFound = true;
                        break;
                    }
                    if (targetFound) break;
                }
                // If no target found, stay in attack range mode (user can still select)
                break;
            case 2: // Skill - show skill menu
                this.cursorFrame = 0;
                this.menuRow = 0;
                this.candidateCount = 0;
                // Two passes: the first counts the unlocked skills to size animFrames, and the
                // second fills it with their candidateIds in table order. cursorFrame indexes this
                // list.
                for (int i3 = 0; i3 < this.skillLevels[player[this.activeUnitIndex].kind].length; ++i3) {
                    if (player[this.activeUnitIndex].progress / 100 >= this.skillLevels[player[this.activeUnitIndex].kind][i3]) {
                        ++this.candidateCount;
                    }
                }
                this.animFrames = new int[this.candidateCount];
                int idx = 0;
                for (int i4 = 0; i4 < this.skillLevels[player[this.activeUnitIndex].kind].length; ++i4) {
                    if (player[this.activeUnitIndex].progress / 100 < this.skillLevels[player[this.activeUnitIndex].kind][i4]) continue;
                    this.animFrames[idx] = this.candidateIds[player[this.activeUnitIndex].kind][i4];
                    ++idx;
                }
                // -1 means no skill has been refused yet.
                this.chosenOption = -1;
                this.actionMode = 10;
                break;
            case 3: // Rest: finish the unit and restore 15% of both stats
                this.actionMode = 0;
                // Mood 2 excludes the unit from selection, since picking a unit needs mood 1.
                player[this.activeUnitIndex].mood = 2;
                // Integer math rounds down: frames[0] 200 restores 30, but frames[0] 50 restores
                // only 7. Both stats are then capped at their frames maximum.
                player[this.activeUnitIndex].dataA += player[this.activeUnitIndex].frames[0] * 15 / 100;
                player[this.activeUnitIndex].dataB += player[this.activeUnitIndex].frames[1] * 15 / 100;
                if (player[this.activeUnitIndex].dataA > player[this.activeUnitIndex].frames[0]) {
                    player[this.activeUnitIndex].dataA = player[this.activeUnitIndex].frames[0];
                }
                if (player[this.activeUnitIndex].dataB > player[this.activeUnitIndex].frames[1]) {
                    player[this.activeUnitIndex].dataB = player[this.activeUnitIndex].frames[1];
                }
                // Called only after the unit's stats are final.
                this.updateState();
                break;
            case 4: // Status
                this.targetIds = new byte[]{(byte)this.activeUnitIndex};
                this.targetSides = new byte[]{player[this.activeUnitIndex].count};
                this.battleScreen.init(this.game.font.wrapText(this.labels[player[this.activeUnitIndex].kind].toCharArray(), 150), true, new int[]{13, 143, 162, 180, 11}, this.game, true);
                this.actionMode = 13;
                break;
            case 5: // Advance mode 6 -> 8 or 12 -> 14
                // Ends the current side's phase: 6 becomes 8 and 12 becomes 14. The phase start is
                // stamped from baseTurn.
                if (this.mode == 12) {
                    this.mode = 14;
                    this.lastHitTick = this.baseTurn;
                } else if (this.mode == 6) {
                    this.mode = 8;
                    this.lastHitTick = this.baseTurn;
                }
                this.actionMode = 0;
                break;
            }
            break;
        case 2: // Confirm move destination
            this.pathTiles = null;
            // mapLayout is a window onto the grid, offset by enemyCount rows and firstColumn
            // columns. With enemyCount 3, grid row 5 is window row 2. The destination must lie
            // inside the window, be reachable (value 0 or more), and be empty on both grids.
            if (this.cursorY / 24 - this.enemyCount >= 0 && this.cursorY / 24 - this.enemyCount < this.mapLayout.length && this.cursorX / 24 - this.firstColumn >= 0 && this.cursorX / 24 - this.firstColumn < this.mapLayout[0].length && this.mapLayout[this.cursorY / 24 - this.enemyCount][this.cursorX / 24 - this.firstColumn] >= 0 && this.blockGrid[this.cursorY / 24][this.cursorX / 24] < 0 && this.blockGridAlt[this.cursorY / 24][this.cursorX / 24] < 0) {
                // buildPath leaves pathTiles null when no route exists. The old position is saved
                // in targetX/targetY only when a path was built.
                this.buildPath(player[this.activeUnitIndex], new int[]{this.cursorX, this.cursorY});
                if (this.pathTiles != null) {
                    this.targetX = player[this.activeUnitIndex].posX;
                    this.targetY = player[this.activeUnitIndex].posY;
                    this.actionMode = 5;
                }
            }
            break;
        case 3: { // Pick skill targets
            int inRangeCells = 0;
            int resultIdx = 0;
            byte[] tempIds = new byte[4];
            byte[] tempSides = new byte[4];
            int[] tempDamages = new int[4];
            this.actionDone = new byte[5];
            this.targetIds = null;

            // The skill menu has not been built, so there is no skill to index.
            if (this.animFrames == null) {
                return;
            }

            // Column 1 of the skill row selects the shape: 0 is a single cell and 1 is the 2x2
            // area. Column 2 selects which side is hit.
            switch (this.skillTable[this.animFrames[this.cursorFrame]][1]) {
            case 0:
                if (this.cursorY / 24 - this.enemyCount >= 0 && this.cursorY / 24 - this.enemyCount < this.mapLayout.length && this.cursorX / 24 - this.firstColumn >= 0 && this.cursorX / 24 - this.firstColumn < this.mapLayout[0].length && this.mapLayout[this.cursorY / 24 - this.enemyCount][this.cursorX / 24 - this.firstColumn] != -100) {
                    switch (this.skillTable[this.animFrames[this.cursorFrame]][2]) {
                    case 0:
                    case 1:
                    case 5:
                    case 6:
                        if (enemyMap[this.cursorY / 24][this.cursorX / 24] >= 0) {
                            this.targetIds = new byte[1];
                            this.targetSides = new byte[1];
                            this.attackDamages = new int[1];
                            this.actionDone = new byte[5];
                            switch (this.mode) {
                            case 6:
                                this.targetIds[0] = this.blockGridAlt[this.cursorY / 24][this.cursorX / 24];
                                this.targetSides[0] = 1;
                                enemy = this.enemyUnits;
                                break;
                            case 12:
                                this.targetIds[0] = this.blockGrid[this.cursorY / 24][this.cursorX / 24];
                                this.targetSides[0] = 0;
                                enemy = this.playerUnits;
                                break;
                            }
                            this.attackDamages[0] = this.applySkill(enemy[this.targetIds[0]], player[this.activeUnitIndex], this.skillTable[this.animFrames[this.cursorFrame]], false);
                        }
                    case 2:
                    case 3:
                        if (playerMap[this.cursorY / 24][this.cursorX / 24] >= 0) {
                            this.targetIds = new byte[1];
                            this.targetSides = new byte[1];
                            this.attackDamages = new int[1];
                            this.actionDone = new byte[5];
                            switch (this.mode) {
                            case 6:
                                this.targetIds[0] = this.blockGrid[this.cursorY / 24][this.cursorX / 24];
                                this.targetSides[0] = 0;
                                enemy = this.playerUnits;
                                break;
                            case 12:
                                this.targetIds[0] = this.blockGridAlt[this.cursorY / 24][this.cursorX / 24];
                                this.targetSides[0] = 1;
                                enemy = this.enemyUnits;
                                break;
                            }
                            this.attackDamages[0] = this.applySkill(enemy[this.targetIds[0]], player[this.activeUnitIndex], this.skillTable[this.animFrames[this.cursorFrame]], false);
                        }
                        break;
                    default:
                        break;
                    }
                    if (this.targetIds != null) {
                        this.attackCancelled = false;
                        this.actionMode = 12;
                    }
                }
                break;
            case 1:
                // 2x2 area: the cursor cell plus the cells below, right and below-right
                int targetCol = this.cursorX / 24;
                int targetRow = this.cursorY / 24;
                for (int dir = 0; dir < 4; ++dir) {
                    switch (dir) {
                    case 1:
                        targetCol = this.cursorX / 24;
                        targetRow = this.cursorY / 24 + 1;
                        break;
                    case 2:
                        targetCol = this.cursorX / 24 + 1;
                        targetRow = this.cursorY / 24;
                        break;
                    case 3:
                        targetCol = this.cursorX / 24 + 1;
                        targetRow = this.cursorY / 24 + 1;
                    }
                    // Cells outside the window are skipped, and they also do not count toward
                    // inRangeCells.
                    if (targetRow - this.enemyCount < 0 || targetRow - this.enemyCount >= this.mapLayout.length || targetCol - this.firstColumn < 0 || targetCol - this.firstColumn >= this.mapLayout[0].length) continue;
                    if (this.mapLayout[targetRow - this.enemyCount][targetCol - this.firstColumn] >= 0) {
                        ++inRangeCells;
                    }
                    switch (this.skillTable[this.animFrames[this.cursorFrame]][2]) {
                    case 0:
                    case 1:
                    case 5:
                    case 6:
                        if (enemyMap[targetRow][targetCol] >= 0) {
                            switch (this.mode) {
                            case 6:
                                tempIds[resultIdx] = this.blockGridAlt[targetRow][targetCol];
                                tempSides[resultIdx] = 1;
                                enemy = this.enemyUnits;
                                break;
                            case 12:
                                tempIds[resultIdx] = this.blockGrid[targetRow][targetCol];
                                tempSides[resultIdx] = 0;
                                enemy = this.playerUnits;
                            }
                            tempDamages[resultIdx] = this.applySkill(enemy[tempIds[resultIdx]], player[this.activeUnitIndex], this.skillTable[this.animFrames[this.cursorFrame]], false);
                            ++resultIdx;
                        }
                        break;
                    case 2:
                    case 3:
                        break;
                    default:
                        continue;
                    }
                    // Every cell that is not skipped by the default branch is also checked for a
                    // unit on the acting side's own grid.
                    if (playerMap[targetRow][targetCol] >= 0) {
                        switch (this.mode) {
                        case 6:
                            tempIds[resultIdx] = this.blockGrid[targetRow][targetCol];
                            tempSides[resultIdx] = 0;
                            enemy = this.playerUnits;
                            break;
                        case 12:
                            tempIds[resultIdx] = this.blockGridAlt[targetRow][targetCol];
                            tempSides[resultIdx] = 1;
                            enemy = this.enemyUnits;
                        }
                        tempDamages[resultIdx] = this.applySkill(enemy[tempIds[resultIdx]], player[this.activeUnitIndex], this.skillTable[this.animFrames[this.cursorFrame]], false);
                        ++resultIdx;
                    }
                }
                // The area skill fires only if all four cells lie inside the window and are
                // reachable, and at least one unit was hit. Otherwise targetIds stays null and the
                // mode does not change.
                if (inRangeCells == 4 && resultIdx > 0) {
                    this.targetIds = new byte[resultIdx];
                    this.targetSides = new byte[resultIdx];
                    this.attackDamages = new int[resultIdx];
                    System.arraycopy(tempIds, 0, this.targetIds, 0, resultIdx);
                    System.arraycopy(tempSides, 0, this.targetSides, 0, resultIdx);
                    System.arraycopy(tempDamages, 0, this.attackDamages, 0, resultIdx);
                    if (this.targetIds != null) {
                        this.attackCancelled = false;
                        this.actionMode = 12;
                    }
                }
                break;
            case 4:
                break;
            }
            return;
        }
        case 4: // Pick attack target
            // An attack needs a reachable cell in the window that holds an opposing unit.
            if (this.cursorY / 24 - this.enemyCount >= 0 && this.cursorY / 24 - this.enemyCount < this.mapLayout.length && this.cursorX / 24 - this.firstColumn >= 0 && this.cursorX / 24 - this.firstColumn < this.mapLayout[0].length && this.mapLayout[this.cursorY / 24 - this.enemyCount][this.cursorX / 24 - this.firstColumn] >= 0 && enemyMap[this.cursorY / 24][this.cursorX / 24] >= 0) {
                this.targetIds = new byte[1];
                this.targetSides = new byte[1];
                this.actionDone = new byte[5];
                switch (this.mode) {
                case 6:
                    this.targetIds[0] = this.blockGridAlt[this.cursorY / 24][this.cursorX / 24];
                    this.targetSides[0] = 1;
                    enemy = this.enemyUnits;
                    break;
                case 12:
                    this.targetIds[0] = this.blockGrid[this.cursorY / 24][this.cursorX / 24];
                    this.targetSides[0] = 0;
                    enemy = this.playerUnits;
                    break;
                }
                this.attackCancelled = false;
                this.attackDamages = new int[1];
                // Damage also depends on moveCost from the attacker to the target cell.
                this.attackDamages[0] = this.applyAttack(enemy[this.targetIds[0]], player[this.activeUnitIndex], this.moveCost(player[this.activeUnitIndex], new int[]{this.cursorX / 24, this.cursorY / 24}), (byte)0);
                this.actionMode = 8;
                for (int z = 0; z < this.actionDone.length; ++z) {
                    this.actionDone[z] = 0;
                }
            }
            break;
        case 5: // Use the skill chosen in the skill menu
            if (this.animFrames != null && this.animFrames.length > 0) {
                // The skill cost is a percentage of frames[1]. With frames[1] 80 and cost 25,
                // dataB must be at least 20. If it is not, the cursor index is stored in
                // chosenOption and no range is shown.
                if (player[this.activeUnitIndex].dataB >= player[this.activeUnitIndex].frames[1] * this.skillTable[this.animFrames[this.cursorFrame]][0] / 100) {
                    boolean targetInRange = false;
                    switch (this.skillTable[this.animFrames[this.cursorFrame]][1]) {
                    case 0:
                        // The shape decides the range passed to markReachable before the target
                        // search.
                        this.markReachable(new int[]{player[this.activeUnitIndex].posX / 24, player[this.activeUnitIndex].posY / 24}, (byte)4, (byte)4, player[this.activeUnitIndex].count);
                        break;
                    case 1:
                        this.markReachable(new int[]{player[this.activeUnitIndex].posX / 24, player[this.activeUnitIndex].posY / 24}, (byte) 10, (byte)5, player[this.activeUnitIndex].count);
                    }
                    switch (this.skillTable[this.animFrames[this.cursorFrame]][2]) {
                    case 0:
                    case 1:
                    case 6:
                        // The first cell holding a unit of the targeted side centres the view, and
                        // the method returns in mode 11.
                        for (int r = 0; r < this.mapLayout.length; ++r) {
                            for (int c = 0; c < this.mapLayout[r].length; ++c) {
                                if (this.mapLayout[r][c] == -100 || enemyMap[this.enemyCount + r][this.firstColumn + c] == -1) continue;
                                this.scrollTo(new int[]{(this.firstColumn + c) * 24, (this.enemyCount + r) * 24});
                                targetInRange = true;
                                break;
                            }
                            if (!targetInRange) continue;
                            this.actionMode = 11;
                            return;
                        }
                        break;
                    case 2:
                    case 3:
                    case 5:
                        for (int r = 0; r < this.mapLayout.length; ++r) {
                            for (int c = 0; c < this.mapLayout[r].length; ++c) {
                                if (this.mapLayout[r][c] == -100 || playerMap[this.enemyCount + r][this.firstColumn + c] == -1) continue;
                                this.scrollTo(new int[]{(this.firstColumn + c) * 24, (this.enemyCount + r) * 24});
                                targetInRange = true;
                                break;
                            }
                            if (!targetInRange) continue;
                            this.actionMode = 11;
                            return;
                        }
                    case 4:
                    }
                    // Mode 11 is entered even when no target is in range.
                    this.actionMode = 11;
                } else {
                    this.chosenOption = (byte)this.cursorFrame;
                }
            }
            break;
        }
    }

    // Returns true if the unit has any valid target within its attack range at its current position.
    public final boolean hasReachableTarget(Unit unit) {
        if (checkKey2 != GuardTable.keys[2]) return false;
        // A unit whose count is 1 looks for targets on blockGrid. Any other value looks on
        // blockGridAlt.
        byte[][] targetMap = unit.count == 1 ? this.blockGrid : this.blockGridAlt;
        this.markReachable(new int[]{unit.posX / 24, unit.posY / 24}, this.getTierValue(unit), (byte) 3, unit.count);
        for (int r = this.enemyCount; r < this.mapLayout.length + this.enemyCount; ++r) {
            for (int c = this.firstColumn; c < this.mapLayout[0].length + this.firstColumn; ++c) {
                // A cell counts only if it is reachable (0 or more) and holds a unit on the target
                // map.
                if (this.mapLayout[r - this.enemyCount][c - this.firstColumn] < 0 || targetMap[r][c] < 0) continue;
                return true;
            }
        }
        return false;
    }
}
