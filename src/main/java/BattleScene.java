import java.io.DataInputStream;

/**
 * Battle scene on a tile grid. Unit x and y are pixel positions, and the tile is x / 24 and y /
 * 24. The grids are indexed [row][col], which is [y][x]. Unit state 1 means ready to act, 2 means
 * done this turn and 3 means fallen. Code that looks for units still able to act skips both 3 and
 * 4.
 */
public final class BattleScene implements Scene {
   /**
    * Holds stage, difficulty, load and battle flags that update() branches on.
    */
   public GameState gameState;
   public GameView canvas;

   // Camera scroll offsets
   public int scrollX;
   /**
    * Camera offset in pixels. It is moved through scrollTo.
    */
   public int scrollY;
   /**
    * Screen size in pixels. It is used to centre the cursor when a stage starts.
    */
   public int screenWidth;
   public int screenHeight;

   // Game clock
   public int baseTurn;

   // Cursor position on screen
   public int cursorX;
   public int cursorY;

   /**
    * Sub-step of the current action (move, attack, skill, level-up display). It is shared by the
    * player turn and the enemy turn.
    */
   public byte actionMode;
   public byte subMode;
   /**
    * Index into actionNames of the command chosen for the active unit.
    */
   public byte menuChoice;

   // Labels of the command menu
   public String[] actionNames = {"\u79fb\u52a8", "\u653b\u51fb", "\u6cd5\u672f", "\u5f85\u673a", "\u72b6\u6001",
         "\u7ed3\u675f\u56de\u5408"};

   // Which commands are available to the active unit
   public byte[] choiceFlags;
   /**
    * On stage 1 with dialogMode 0, mode 21 is entered while turn is at most this array's length.
    */
   public String[] dialogLines;
   public int hintLevel;
   public int hintPage;
   /**
    * Tick when the last action animation began.
    */
   public int lastActionTick;

   // Current turn number
   public byte turn;
   /**
    * Index into the acting side's array. It is kept in range by wrapping to 0 at the array length.
    */
   public int activeUnitIndex;
   /**
    * Signed change to apply to the defender's hp. Negative values are damage.
    */
   public int[] attackDamages;

   // Level-up flags of the units involved in an action
   public byte[] actionDone;

   // Range overlay; its top-left tile is (layoutCol, layoutRow), -100 marks tiles out of range
   public byte[][] mapLayout;
   /**
    * Tile coordinates of the move path. The last entry is the destination checked when a move
    * ends.
    */
   public byte[][] pathTiles;
   public int layoutCol;
   public int layoutRow;
   public boolean attackCancelled;
   /**
    * Parallel to targetSides: entry n is an index into the player array when targetSides[n] is 0,
    * or into the enemy array when it is 1.
    */
   public byte[] targetIds;
   public byte[] targetSides;
   /**
    * targetTile holds tile coordinates, while targetPos holds pixel coordinates.
    */
   public int[] targetTile;
   public int[] targetPos;
   /**
    * Skill table row chosen by the AI. It is matched against skillList to find the menu position.
    */
   public int selectedSkill;

   // Per-tile unit indices of the player side and of the enemy side, -1 where empty
   public byte[][] blockGrid;
   public byte[][] blockGridAlt;
   /**
    * Scene state: 0 and 1 set up, 2 starts music, 6 is the player turn, 12 the enemy turn, 8 and
    * 14 end a turn, 15 and 17 wait and then go to 19, and 16 loads the closing script and goes to
    * 18.
    */
   public byte mode;
   /**
    * Tick of the last turn change. The enemy AI waits more than 5 ticks after it, and modes 15–17
    * wait more than 6.
    */
   public int lastHitTick;
   public int lastModeTick;
   public int deathTick;
   public int lastEffectTick;
   /**
    * Counts toward 21 in mode 2. It also serves as a scratch index: it holds the skill's position
    * in skillList for actionMode 12, and unit indices in the AI.
    */
   public int frame;
   public byte savedMode;
   public byte dialogIndex;
   public int[] skillList;
   public byte battleResult;
   /**
    * Row per skill. Column 0 is the MP cost as a percent of max MP, and column 2 is the effect
    * kind tested by the AI.
    */
   public byte[][] skillTable;
   public String[] scriptLines;
   public byte[] scriptKinds;
   /**
    * Players start with at least baseLevel / 10 experience. Enemies are shifted by the player
    * average minus the same amount.
    */
   public short baseLevel;
   public byte[][] mapTiles;
   public Unit[] playerUnits;
   public Unit[] enemyUnits;
   /**
    * update() does nothing unless this equals GuardTable.keys[6].
    */
   public static int checksumKey = 8740;

   /**
    * Per-frame update.
    */
   public final void update() {
      // Tamper guard
      if (checksumKey != GuardTable.keys[6]) {
         return;
      }
      // Player perspective by default. regenUnits is the side that gets turn-end recovery.
      Unit[] units = this.playerUnits;
      Unit[] foes = this.enemyUnits;
      Unit[] allies = this.playerUnits;
      Unit[] regenUnits = this.playerUnits;
      byte[][] ownGrid = this.blockGrid;
      byte[][] foeGrid = this.blockGridAlt;
      // In mode 12 the enemy side acts, so every role below is swapped: units and allies become
      // the enemy array, foes the player array, and ownGrid and foeGrid trade places. Later code
      // reads these locals and never fixed arrays, so one body serves both sides.
      switch (mode) {
         case 12:
            // Enemy turn: the enemy side acts
            units = this.enemyUnits;
            foes = this.playerUnits;
            allies = this.enemyUnits;
            ownGrid = this.blockGridAlt;
            foeGrid = this.blockGrid;
            break;
         default:
            break;
      }
      // Modes 6 and 12 leave this switch with break and go on to the shared action state machine
      // at the end. Every other mode returns here, so it never runs that machine.
      switch (mode) {
         case 0:
            // frame counts toward 21 in mode 2, so it is zeroed here before the stage loads.
            frame = 0;
            mode = 1;
            return;
         case 1:
            {
               // battleState 4 and 5 keep the loaded battle and only preload images. Mode 2 then
               // restores savedMode instead of starting fresh.
               if (gameState.battleState != 4 && gameState.battleState != 5) {
                  // Drop the previous stage's arrays before System.gc() so they can be collected
                  // before the new stage loads.
                  mapTiles = null;
                  this.playerUnits = null;
                  this.enemyUnits = null;
                  System.gc();
                  // The stage tables must be in place before loadStage reads them.
                  loadStageTables();
                  loadStage((int) gameState.stage);
                  battleResult = 0;
                  turn = 1;
                  // Both grids start at -1, which means no unit. Each row's length comes from row
                  // 0, so map rows are taken to be of equal length.
                  this.blockGrid = new byte[mapTiles.length][];
                  for (int row = 0; row < this.blockGrid.length; row++) {
                     this.blockGrid[row] = new byte[mapTiles[row].length];
                     for (int col = 0; col < this.blockGrid[0].length; col++) {
                        this.blockGrid[row][col] = -1;
                     }
                  }
                  this.blockGridAlt = new byte[mapTiles.length][];
                  for (int row = 0; row < this.blockGridAlt.length; row++) {
                     this.blockGridAlt[row] = new byte[mapTiles[row].length];
                     for (int col = 0; col < this.blockGridAlt[0].length; col++) {
                        this.blockGridAlt[row][col] = -1;
                     }
                  }
                  // loadMode 1 overlays saved player progress on the freshly loaded units before
                  // their stats are rebuilt.
                  if (gameState.loadMode == 1) {
                     loadProgress((byte) 1);
                  }
                  int levelSum = 0;
                  for (int n = 0; n < this.playerUnits.length; n++) {
                     this.playerUnits[n].slot = (byte) n;
                     if (this.playerUnits[n].state != 4 && this.playerUnits[n].state != 5) {
                        this.playerUnits[n].state = 1;
                     }
                     // On a fresh start, experience is always reset to the floor. On load, it is
                     // only raised to it. For example, baseLevel 250 gives a floor of 25.
                     if (gameState.loadMode == 0 || this.playerUnits[n].experience < baseLevel / 10) {
                        this.playerUnits[n].experience = baseLevel / 10;
                     }
                     updateUnitStats(this.playerUnits[n]);
                     // Units that fainted last battle start with half HP
                     this.playerUnits[n].hp = this.playerUnits[n].stats[0] / (this.playerUnits[n].fainted ? 2 : 1);
                     // The sum uses experience after the floor, so the enemy offset below reflects
                     // floored levels.
                     levelSum += this.playerUnits[n].experience;
                     // Cleared after hp is set, so the half-hp penalty applies to one battle only.
                     this.playerUnits[n].fainted = false;
                  }
                  int enemyBonus = 0;
                  // Difficulty 1 and any unlisted value add nothing.
                  switch (gameState.difficulty) {
                     case 0:
                        enemyBonus = 65336;
                        break;
                     case 2:
                        enemyBonus = 100;
                        break;
                     case 3:
                        enemyBonus = 200;
                        break;
                     default:
                        break;
                  }
                  for (int n = 0; n < this.enemyUnits.length; n++) {
                     this.enemyUnits[n].slot = (byte) n;
                     // State 4 enemies keep their state. All others start the battle at 0, not
                     // ready.
                     if (this.enemyUnits[n].state != 4) {
                        this.enemyUnits[n].state = 0;
                     }
                     // Scale enemies by the players' average level plus the difficulty bonus
                     this.enemyUnits[n].experience = this.enemyUnits[n].experience
                           + (levelSum / this.playerUnits.length - baseLevel / 10) + enemyBonus;
                     // Example: player experience sums to 600 over 3 units (average 200),
                     // baseLevel 1000 gives 100, and the bonus is 100. An enemy at 150 becomes 150
                     // + 100 + 100 = 350. The result is clamped to 0..9900, so experience / 100
                     // stays at most 99. This needs at least one player unit, since it divides by
                     // the array length.
                     if (this.enemyUnits[n].experience < 0) {
                        this.enemyUnits[n].experience = 0;
                     } else if (this.enemyUnits[n].experience > 9900) {
                        this.enemyUnits[n].experience = 9900;
                     }
                     updateUnitStats(this.enemyUnits[n]);
                     // allyIds has one slot per enemy and foeIds has 16. Both are filled with -1
                     // below, meaning an empty slot.
                     this.enemyUnits[n].allyIds = new byte[this.enemyUnits.length];
                     this.enemyUnits[n].foeIds = new byte[16];
                  }
                  if (gameState.battleState == 3) {
                     loadProgress((byte) 2);
                  }
                  // This runs after loadProgress(2), so every enemy's lists start empty here.
                  for (int n = 0; n < this.enemyUnits.length; n++) {
                     for (int idx = 0; idx < this.enemyUnits[n].foeIds.length; idx++) {
                        this.enemyUnits[n].foeIds[idx] = -1;
                     }
                     for (int idx = 0; idx < this.enemyUnits[n].allyIds.length; idx++) {
                        this.enemyUnits[n].allyIds[idx] = -1;
                     }
                  }
                  // Rebuild occupancy grids
                  for (int n = 0; n < this.playerUnits.length; n++) {
                     // Player units in state 5 are left off the occupancy grid. Enemies are always
                     // placed.
                     if (this.playerUnits[n].state != 5) {
                        updateOccupancy(this.playerUnits[n]);
                     }
                  }
                  for (int n = 0; n < this.enemyUnits.length; n++) {
                     updateOccupancy(this.enemyUnits[n]);
                  }
                  // Centre a 24-pixel cursor, keeping 22 extra pixels off the height. For example,
                  // 240x320 gives (108, 137).
                  cursorX = (screenWidth - 24) / 2;
                  cursorY = (screenHeight - 24 - 22) / 2;
                  scrollX = 0;
                  this.scrollY = 0;
                  actionMode = 0;
                  // The first player unit must exist. The camera starts on it.
                  scrollTo(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
                  // Persist the freshly built battle before play begins.
                  saveProgress((byte) 1);
               }
               // Preload battle images
               int[] images = {0, 3, 1, 4, 2, 5, 18};
               // These image ids are loaded in this order before any drawing in the battle.
               for (int n = 0; n < images.length; n++) {
                  canvas.getPainter().loadImage(images[n]);
               }
               // Mode 2 waits for frame to reach 21 before starting music and play.
               mode = 2;
               return;
            }
         case 2:
            // On every other frame, mode 2 does nothing.
            if (frame == 21) {
               SoundEffects.stopAll();
               if (gameState.battleState != 4 && gameState.battleState != 5) {
                  SoundEffects.play(2, true);
                  // The opening script runs only for a new battle with battleState 2 and
                  // dialogMode 0. Anything else goes straight to mode 4 with actionMode 15.
                  if (gameState.dialogMode == 0 && gameState.battleState == 2) {
                     mode = 3;
                     dialogIndex = 0;
                     // If the first script line is kind 8, the camera goes to the first enemy of
                     // kind 7. If there is none, the camera stays where setup left it.
                     if (scriptKinds[dialogIndex] == 8) {
                        for (int n = 0; n < this.enemyUnits.length; n++) {
                           if (this.enemyUnits[n].kind == 7) {
                              scrollTo(new int[]{this.enemyUnits[n].x, this.enemyUnits[n].y});
                              return;
                           }
                        }
                        return;
                     }
                     scrollTo(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
                     return;
                  }
                  mode = 4;
                  actionMode = 15;
                  return;
               }
               // Resuming a saved battle
               mode = savedMode;
               // The enemy AI waits more than 5 ticks after this before acting.
               lastHitTick = baseTurn;
               gameState.battleState = 1;
               // Track 1 plays during the enemy turn and track 2 otherwise.
               if (mode == 12) {
                  SoundEffects.play(1, true);
                  return;
               }
               SoundEffects.play(2, true);
               return;
            }
            return;
         case 6:
            break;
         // Turn end. Mode 8 ends the player turn and hands over to the enemies; mode 14 ends the
         // enemy turn.
         case 8:
         case 14:
            // Saved on every turn change, before recovery is applied.
            lastHitTick = baseTurn;
            saveProgress((byte) 1);
            // regenUnits is the side that just acted, and units is the side about to act.
            switch (mode) {
               case 8:
                  SoundEffects.stopAll();
                  units = this.enemyUnits;
                  foes = this.playerUnits;
                  regenUnits = this.playerUnits;
                  break;
               case 14:
                  SoundEffects.stopAll();
                  regenUnits = this.enemyUnits;
                  units = this.playerUnits;
                  break;
               default:
                  break;
            }
            // Turn-end recovery of the side that just acted
            for (int n = 0; n < regenUnits.length; n++) {
               // Fallen units (state 3) and state 4 units get no recovery and their status counter
               // does not tick.
               if (regenUnits[n].state != 3 && regenUnits[n].state != 4) {
                  // Every other unit regains 10% of max MP. For example, max MP 80 gives +8.
                  regenUnits[n].mp += regenUnits[n].stats[1] * 10 / 100;
                  // A unit still in state 1, one that never acted this turn, and free of status
                  // also gets 15% of max HP and MP. For max HP 200 and max MP 80 that is +30 and
                  // +12.
                  if (regenUnits[n].state == 1 && regenUnits[n].statusTurns <= 0) {
                     regenUnits[n].hp += regenUnits[n].stats[0] * 15 / 100;
                     regenUnits[n].mp += regenUnits[n].stats[1] * 15 / 100;
                  }
                  // Recovery never exceeds the maximums in stats[0] and stats[1].
                  if (regenUnits[n].hp > regenUnits[n].stats[0]) {
                     regenUnits[n].hp = regenUnits[n].stats[0];
                  }
                  if (regenUnits[n].mp > regenUnits[n].stats[1]) {
                     regenUnits[n].mp = regenUnits[n].stats[1];
                  }
                  if (regenUnits[n].statusTurns > 0) {
                     regenUnits[n].statusTurns--;
                  }
               }
            }
            // Opening plans are set only when the enemy side is about to act.
            if (mode != 14) {
               // Initial AI plan of every enemy unit
               for (int n = 0; n < units.length; n++) {
                  // Plan 0 means undecided. Status-affected units get plan 2 and skip their turn.
                  // Units with a goal not yet due and full hp get plan 3 and later wait. A damaged
                  // unit that one hit from foes[0] would drop to 0 or less gets plan 5 (self-heal)
                  // if it can pay for its healing skill, otherwise plan 6 (retreat).
                  units[n].plan = 0;
                  if (units[n].state != 3 && units[n].state != 4) {
                     if (units[n].statusTurns > 0) {
                        units[n].plan = 2;
                     } else if (units[n].goalX >= 0 && units[n].goalY >= 0 && units[n].goalTurn > turn
                           && units[n].hp == units[n].stats[0]) {
                        units[n].plan = 3;
                     } else if (units[n].hp != units[n].stats[0] && units[n].hp + computeDamage(units[n], foes[0],
                           moveCost(foes[0], new int[]{units[n].x / 24, units[n].y / 24}), (byte) 0) <= 0) {
                        boolean canHeal = false;
                        byte spell = findSkill(units[n], (byte) 0);
                        // The skill cost is a percent of max MP. For example, cost 20 with max MP
                        // 150 needs 30 MP.
                        if (-1 != spell && units[n].mp >= skillTable[spell][0] * units[n].stats[1] / 100) {
                           canHeal = true;
                        }
                        if (canHeal) {
                           units[n].plan = 5;
                        } else {
                           units[n].plan = 6;
                        }
                     }
                  }
               }
            }
            // The first unit not in state 3 or 4 becomes active. If the whole side is down, index
            // 0 is used anyway.
            activeUnitIndex = -1;
            // The side that just acted goes back to state 0, so ready and done flags do not carry
            // into its next turn.
            for (int n = 0; n < regenUnits.length; n++) {
               if (regenUnits[n].state == 2 || regenUnits[n].state == 1) {
                  regenUnits[n].state = 0;
               }
            }
            for (int n = 0; n < units.length; n++) {
               if (units[n].state != 3 && units[n].state != 4) {
                  if (activeUnitIndex == -1) {
                     activeUnitIndex = n;
                  }
                  // Only state 0 becomes ready. Units in other states keep them.
                  if (units[n].state == 0) {
                     units[n].state = 1;
                  }
               }
            }
            if (activeUnitIndex == -1) {
               activeUnitIndex = 0;
            }
            actionMode = 0;
            lastHitTick = baseTurn;
            switch (mode) {
               case 8:
                  SoundEffects.stopAll();
                  mode = 12;
                  SoundEffects.play(1, true);
                  break;
               case 14:
                  SoundEffects.stopAll();
                  // On stage 1 with dialogMode 0, the player turn goes to mode 21 while turn is at
                  // most dialogLines.length.
                  if (turn <= dialogLines.length && gameState.dialogMode == 0 && gameState.stage == 1) {
                     mode = 21;
                  } else {
                     mode = 6;
                  }
                  SoundEffects.play(2, true);
                  scrollTo(new int[]{units[activeUnitIndex].x, units[activeUnitIndex].y});
                  break;
               default:
                  break;
            }
            updateState();
            return;
         case 12:
            {
               // Enemy AI turn
               if (gameState.battleState != 1 && gameState.battleState != 2 || baseTurn - lastHitTick <= 5) {
                  // The AI acts only while battleState is 1 or 2 and more than 5 ticks after
                  // lastHitTick. With lastHitTick 40, tick 46 is the first.
                  return;
               }
               // The command defaults to 3, the fourth entry of actionNames.
               int command = 3;
               // While an attack, counter, skill or level-up is resolving (actionModes 8, 22, 12
               // and 9), skip planning and let the shared state machine finish it.
               if (actionMode != 9 && actionMode != 8 && actionMode != 12 && actionMode != 22) {
                  boolean roundOver = false;
                  // A negative lastModeTick means the current unit has no plan yet. Planning sets
                  // it to baseTurn and breaks out, so execution starts on a later update. It goes
                  // back to -1 only when the unit is finished.
                  if (lastModeTick < 0) {
                     // Skip units that already acted or are out of the fight
                     while (units[activeUnitIndex].state == 2 || units[activeUnitIndex].state == 4
                           || units[activeUnitIndex].state == 3) {
                        // Passing the last unit ends the enemy turn. The mode becomes 14, the turn
                        // count goes up and the index wraps to 0.
                        activeUnitIndex++;
                        if (activeUnitIndex != units.length) {
                           continue;
                        }
                        activeUnitIndex = 0;
                        if (mode == 12) {
                           mode = 14;
                           turn++;
                        }
                        roundOver = true;
                        break;
                     }
                     if (roundOver) {
                        return;
                     }
                     scrollTo(new int[]{units[activeUnitIndex].x, units[activeUnitIndex].y});
                     // Plan 2 units are not planned. The execution step below skips them.
                     if (units[activeUnitIndex].plan != 2) {
                        // Allies in healing range, from here or after a move
                        byte[] alliesNear = new byte[0];
                        // Each ally is added at most once, so allies.length slots are enough.
                        byte[] alliesAfterMove = new byte[allies.length];
                        int afterMoveCount = 0;
                        byte skill;
                        if ((skill = findSkill(units[activeUnitIndex], (byte) 0)) != -1) {
                           // Healing range: kind 4 with range 4 from the current tile.
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24}, (byte) 4,
                                 (byte) 4, units[activeUnitIndex].side);
                           if (this.mapLayout != null) {
                              int count = 0;
                              for (int row = 0; row < this.mapLayout.length; row++) {
                                 for (int col = 0; col < this.mapLayout[0].length; col++) {
                                    if (this.mapLayout[row][col] >= 0
                                          && ownGrid[row + this.layoutRow][col + this.layoutCol] >= 0) {
                                       count++;
                                    }
                                 }
                              }
                              // Counted first so the array is sized exactly, then filled in the
                              // same scan order.
                              alliesNear = new byte[count];
                              if (count > 0) {
                                 int pos = 0;
                                 for (int row = 0; row < this.mapLayout.length; row++) {
                                    for (int col = 0; col < this.mapLayout[0].length; col++) {
                                       if (this.mapLayout[row][col] >= 0
                                             && ownGrid[row + this.layoutRow][col + this.layoutCol] >= 0) {
                                          alliesNear[pos++] = ownGrid[row + this.layoutRow][col + this.layoutCol];
                                       }
                                    }
                                 }
                              }
                           }
                           // Movement range: kind 1 with the unit's stats[4].
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                 (byte) units[activeUnitIndex].stats[4], (byte) 1, units[activeUnitIndex].side);
                           // Keep the movement overlay and its origin in locals, because every
                           // markReachable call below replaces this.mapLayout, layoutCol and
                           // layoutRow, so the outer loop must not read those fields.
                           byte[][] reach = this.mapLayout;
                           int originX = this.layoutCol;
                           int originY = this.layoutRow;
                           afterMoveCount = 0;
                           if (reach != null) {
                              for (int row = 0; row < reach.length; row++) {
                                 for (int col = 0; col < reach[row].length; col++) {
                                    // Only tiles without an own-side unit are tried as places to
                                    // cast from.
                                    if (reach[row][col] != -100 && ownGrid[row + originY][col + originX] == -1) {
                                       markReachable(new int[]{col + originX, row + originY}, (byte) 4, (byte) 4,
                                             units[activeUnitIndex].side);
                                       if (this.mapLayout != null) {
                                          for (int row2 = 0; row2 < this.mapLayout.length; row2++) {
                                             for (int col2 = 0; col2 < this.mapLayout[row2].length; col2++) {
                                                if (this.mapLayout[row2][col2] != -100
                                                      && ownGrid[row2 + this.layoutRow][col2 + this.layoutCol] != -1) {
                                                   boolean known = false;
                                                   // An ally already in range from the current tile, or
                                                   // already found from another tile, is not added
                                                   // twice.
                                                   for (int idx = 0; idx < alliesNear.length; idx++) {
                                                      if (alliesNear[idx] == ownGrid[row2 + this.layoutRow][col2 + this.layoutCol]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   for (int idx = 0; idx < alliesAfterMove.length && idx < afterMoveCount; idx++) {
                                                      if (alliesAfterMove[idx] == ownGrid[row2 + this.layoutRow][col2 + this.layoutCol]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   if (!known) {
                                                      alliesAfterMove[afterMoveCount++] = ownGrid[row2 + this.layoutRow][col2
                                                            + this.layoutCol];
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                        // alliesInReach lists allies in range from here first, then those
                        // reachable only after a move.
                        units[activeUnitIndex].alliesInReach = new byte[alliesNear.length + afterMoveCount];
                        System.arraycopy(alliesNear, 0, units[activeUnitIndex].alliesInReach, 0, alliesNear.length);
                        System.arraycopy(alliesAfterMove, 0, units[activeUnitIndex].alliesInReach, alliesNear.length,
                              afterMoveCount);

                        // Foes in attack range, from here or after a move
                        byte[] foesBuffer = new byte[foes.length];
                        int foeCount = 0;
                        markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                              getTierValue(units[activeUnitIndex]), (byte) 3, units[activeUnitIndex].side);
                        if (this.mapLayout != null) {
                           for (int row = 0; row < this.mapLayout.length; row++) {
                              for (int col = 0; col < this.mapLayout[0].length; col++) {
                                 if (this.mapLayout[row][col] != -100
                                       && foeGrid[row + this.layoutRow][col + this.layoutCol] != -1) {
                                    // The first scan visits each tile once, so foes need no
                                    // duplicate check here.
                                    foesBuffer[foeCount++] = foeGrid[row + this.layoutRow][col + this.layoutCol];
                                 }
                              }
                           }
                        }
                        markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                              (byte) units[activeUnitIndex].stats[4], (byte) 1, units[activeUnitIndex].side);
                        // Local copy, as above. The nested kind-3 range calls replace
                        // this.mapLayout.
                        byte[][] reach = this.mapLayout;
                        int originX = this.layoutCol;
                        int originY = this.layoutRow;
                        if (reach != null) {
                           for (int row = 0; row < reach.length; row++) {
                              for (int col = 0; col < reach[row].length; col++) {
                                 if (reach[row][col] != -100 && ownGrid[row + originY][col + originX] == -1) {
                                    markReachable(new int[]{col + originX, row + originY}, getTierValue(units[activeUnitIndex]),
                                          (byte) 3, units[activeUnitIndex].side);
                                    if (this.mapLayout != null) {
                                       for (int row2 = 0; row2 < this.mapLayout.length; row2++) {
                                          for (int col2 = 0; col2 < this.mapLayout[row2].length; col2++) {
                                             if (this.mapLayout[row2][col2] != -100
                                                   && foeGrid[row2 + this.layoutRow][col2 + this.layoutCol] != -1) {
                                                boolean known = false;
                                                // Foes already recorded, from here or from an
                                                // earlier tile, are skipped.
                                                for (int idx = 0; idx < foesBuffer.length && idx < foeCount; idx++) {
                                                   if (foesBuffer[idx] == foeGrid[row2 + this.layoutRow][col2 + this.layoutCol]) {
                                                      known = true;
                                                      break;
                                                   }
                                                }
                                                if (!known) {
                                                   foesBuffer[foeCount++] = foeGrid[row2 + this.layoutRow][col2 + this.layoutCol];
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                        // foesNear becomes the exact-size list of foes within plain attack reach.
                        byte[] foesNear = new byte[foeCount];
                        System.arraycopy(foesBuffer, 0, foesNear, 0, foeCount);

                        // Foes in attack-skill range, from here or after a move
                        byte[] foesSkillNear = new byte[0];
                        // Only foes not already in foesNear are collected for skills, so the three
                        // lists never overlap.
                        byte[] foesSkillAfterMove = new byte[foes.length];
                        int skillAfterMoveCount = 0;
                        byte attackSkill;
                        if ((attackSkill = findSkill(units[activeUnitIndex], (byte) 2)) != -1) {
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24}, (byte) 4,
                                 (byte) 4, units[activeUnitIndex].side);
                           if (this.mapLayout != null) {
                              int count = 0;
                              for (int row = 0; row < this.mapLayout.length; row++) {
                                 for (int col = 0; col < this.mapLayout[0].length; col++) {
                                    if (this.mapLayout[row][col] >= 0
                                          && foeGrid[row + this.layoutRow][col + this.layoutCol] >= 0) {
                                       boolean known = false;
                                       for (int idx = 0; idx < foesNear.length; idx++) {
                                          if (foesNear[idx] == foeGrid[row + this.layoutRow][col + this.layoutCol]) {
                                             known = true;
                                             break;
                                          }
                                       }
                                       if (!known) {
                                          count++;
                                       }
                                    }
                                 }
                              }
                              foesSkillNear = new byte[count];
                              if (count > 0) {
                                 int pos = 0;
                                 for (int row = 0; row < this.mapLayout.length; row++) {
                                    for (int col = 0; col < this.mapLayout[0].length; col++) {
                                       if (this.mapLayout[row][col] >= 0
                                             && foeGrid[row + this.layoutRow][col + this.layoutCol] >= 0) {
                                          boolean known = false;
                                          for (int idx = 0; idx < foesNear.length; idx++) {
                                             if (foesNear[idx] == foeGrid[row + this.layoutRow][col + this.layoutCol]) {
                                                known = true;
                                                break;
                                             }
                                          }
                                          if (!known) {
                                             foesSkillNear[pos++] = foeGrid[row + this.layoutRow][col + this.layoutCol];
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                 (byte) units[activeUnitIndex].stats[4], (byte) 1, units[activeUnitIndex].side);
                           byte[][] moveReach = this.mapLayout;
                           int moveX = this.layoutCol;
                           int moveY = this.layoutRow;
                           skillAfterMoveCount = 0;
                           if (moveReach != null) {
                              for (int row = 0; row < moveReach.length; row++) {
                                 for (int col = 0; col < moveReach[row].length; col++) {
                                    if (moveReach[row][col] != -100 && ownGrid[row + moveY][col + moveX] == -1) {
                                       markReachable(new int[]{col + moveX, row + moveY}, (byte) 4, (byte) 4,
                                             units[activeUnitIndex].side);
                                       if (this.mapLayout != null) {
                                          for (int row2 = 0; row2 < this.mapLayout.length; row2++) {
                                             for (int col2 = 0; col2 < this.mapLayout[row2].length; col2++) {
                                                if (this.mapLayout[row2][col2] != -100
                                                      && foeGrid[row2 + this.layoutRow][col2 + this.layoutCol] != -1) {
                                                   boolean known = false;
                                                   for (int idx = 0; idx < foesNear.length; idx++) {
                                                      if (foesNear[idx] == foeGrid[row2 + this.layoutRow][col2 + this.layoutCol]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   for (int idx = 0; idx < foesSkillNear.length; idx++) {
                                                      if (foesSkillNear[idx] == foeGrid[row2 + this.layoutRow][col2 + this.layoutCol]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   for (int idx = 0; idx < foesSkillAfterMove.length && idx < skillAfterMoveCount; idx++) {
                                                      if (foesSkillAfterMove[idx] == foeGrid[row2 + this.layoutRow][col2
                                                            + this.layoutCol]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   if (!known) {
                                                      foesSkillAfterMove[skillAfterMoveCount++] = foeGrid[row2 + this.layoutRow][col2
                                                            + this.layoutCol];
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                        // foesInReach lists attackable foes first, then foes reachable only by
                        // skill from here, then by skill after a move.
                        units[activeUnitIndex].foesInReach = new byte[foesNear.length + foesSkillNear.length
                              + skillAfterMoveCount];
                        System.arraycopy(foesNear, 0, units[activeUnitIndex].foesInReach, 0, foesNear.length);
                        System.arraycopy(foesSkillNear, 0, units[activeUnitIndex].foesInReach, foesNear.length,
                              foesSkillNear.length);
                        System.arraycopy(foesSkillAfterMove, 0, units[activeUnitIndex].foesInReach,
                              foesNear.length + foesSkillNear.length, skillAfterMoveCount);
                        // The overlay is dropped so the player view does not show the AI's last
                        // range calculation.
                        this.mapLayout = null;

                        // Decide the plan
                        int bestDistance = 0;
                        int[] bestTile = null;
                        // Retreat scores are bytes, and only a tile scoring above 0 is chosen.
                        byte bestScore = 0;
                        if (units[activeUnitIndex].plan == 5) {
                           // Heal itself where it stands
                           selectedSkill = findSkill(units[activeUnitIndex], (byte) 0);
                           // Self-heal targets the unit's own pixel position, with no move.
                           targetPos = new int[]{units[activeUnitIndex].x, units[activeUnitIndex].y};
                        } else if (units[activeUnitIndex].plan == 6) {
                           // Retreat to the tile scored best by distance from the foes
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                 (byte) units[activeUnitIndex].stats[4], (byte) 1, units[activeUnitIndex].side);
                           if (this.mapLayout != null) {
                              for (int row = 0; row < this.mapLayout.length; row++) {
                                 for (int col = 0; col < this.mapLayout[row].length; col++) {
                                    // A free tile scores, for each living foe in foeIds, its tile
                                    // distance times (100 - terrain cost) / 100. Farther and
                                    // cheaper tiles score higher.
                                    if (ownGrid[row + this.layoutRow][col + this.layoutCol] == -1
                                          && this.mapLayout[row][col] != -100) {
                                       this.mapLayout[row][col] = 0;
                                       for (int idx = 0; idx < units[activeUnitIndex].foeIds.length; idx++) {
                                          if (units[activeUnitIndex].foeIds[idx] != -1) {
                                             if (units[activeUnitIndex].side == 1) {
                                                foes = this.playerUnits;
                                                frame = units[activeUnitIndex].foeIds[idx];
                                             }
                                             if (foes[frame].state != 3 && foes[frame].state != 4) {
                                                // Example: a foe 5 tiles away on a tile costing 20
                                                // adds 5 * 80 / 100 = 4.
                                                this.mapLayout[row][col] += (byte) ((Math.abs(foes[frame].x
                                                      - (col + this.layoutCol) * 24)
                                                      + Math.abs(foes[frame].y - (row + this.layoutRow) * 24)) / 24
                                                      * (100 - moveCost(foes[0],
                                                      new int[]{col + this.layoutCol, row + this.layoutRow})) / 100);
                                             }
                                          }
                                       }
                                       if (this.mapLayout[row][col] > bestScore) {
                                          bestScore = this.mapLayout[row][col];
                                          bestTile = new int[]{col + this.layoutCol, row + this.layoutRow};
                                       }
                                    }
                                 }
                              }
                              if (bestTile != null) {
                                 this.targetTile = bestTile;
                              } else {
                                 // No tile scored above 0, so the unit waits.
                                 units[activeUnitIndex].plan = 4;
                              }
                           }
                        } else {
                           // Heal an ally about to fall
                           boolean canHeal = false;
                           byte spell = findSkill(units[activeUnitIndex], (byte) 0);
                           if (-1 != spell && units[activeUnitIndex].mp >= skillTable[spell][0] * units[activeUnitIndex].stats[1] / 100) {
                              canHeal = true;
                           }
                           if (canHeal) {
                              // First check whether any listed ally is alive, damaged and within
                              // one hit of 0 hp. Only then look for one it can reach.
                              boolean allyInDanger = false;
                              for (int idx = 0; idx < units[activeUnitIndex].allyIds.length; idx++) {
                                 if (units[activeUnitIndex].allyIds[idx] != -1) {
                                    if (units[activeUnitIndex].side == 1) {
                                       allies = this.enemyUnits;
                                       frame = units[activeUnitIndex].allyIds[idx];
                                    }
                                    if (allies[frame].state != 3 && allies[frame].state != 4
                                          && allies[frame].hp != allies[frame].stats[0] && allies[frame].hp + computeDamage(allies[frame],
                                          foes[0],
                                          moveCost(foes[0], new int[]{allies[frame].x / 24, allies[frame].y / 24}),
                                          (byte) 0) <= 0) {
                                       this.targetTile = new int[]{allies[frame].x / 24, allies[frame].y / 24};
                                       allyInDanger = true;
                                       break;
                                    }
                                 }
                              }
                              if (allyInDanger) {
                                 boolean found = false;
                                 int idx = 0;
                                 // alliesInReach is scanned in its own order, so allies in range
                                 // from here come before those needing a move.
                                 while (idx < units[activeUnitIndex].alliesInReach.length) {
                                    if (units[activeUnitIndex].side == 1) {
                                       allies = this.enemyUnits;
                                       frame = units[activeUnitIndex].alliesInReach[idx];
                                    }
                                    if (allies[frame].state == 3 || allies[frame].state == 4
                                          || allies[frame].hp == allies[frame].stats[0] || allies[frame].hp + computeDamage(allies[frame],
                                          foes[0],
                                          moveCost(foes[0], new int[]{allies[frame].x / 24, allies[frame].y / 24}),
                                          (byte) 0) > 0) {
                                       idx++;
                                       continue;
                                    }
                                    this.targetTile = new int[]{allies[frame].x / 24, allies[frame].y / 24};
                                    targetPos = new int[]{allies[frame].x, allies[frame].y};
                                    // The healed ally is set to wait (plan 4) for its own action.
                                    allies[frame].plan = 4;
                                    found = true;
                                    break;
                                 }
                                 // Plan 7 heals the ally. Plan 9 moves toward the endangered
                                 // ally's tile when no such ally is reachable this turn.
                                 if (found) {
                                    units[activeUnitIndex].plan = 7;
                                    selectedSkill = findSkill(units[activeUnitIndex], (byte) 0);
                                 } else {
                                    units[activeUnitIndex].plan = 9;
                                 }
                              }
                           }
                        }
                        // Cure runs only if no heal plan was made. It looks for allies with plan
                        // 2, meaning under a status effect.
                        if (units[activeUnitIndex].plan == 0) {
                           // Cure an ally under a status effect
                           boolean canCure = false;
                           byte spell;
                           if ((spell = findSkill(units[activeUnitIndex], (byte) 1)) != -1
                                 && units[activeUnitIndex].mp >= skillTable[spell][0] * units[activeUnitIndex].stats[1] / 100) {
                              canCure = true;
                           }
                           if (canCure) {
                              boolean allyAffected = false;
                              for (int idx = 0; idx < units[activeUnitIndex].allyIds.length; idx++) {
                                 if (units[activeUnitIndex].allyIds[idx] != -1) {
                                    if (units[activeUnitIndex].side == 1) {
                                       allies = this.enemyUnits;
                                       frame = units[activeUnitIndex].allyIds[idx];
                                    }
                                    if (allies[frame].state != 3 && allies[frame].state != 4 && allies[frame].plan == 2) {
                                       this.targetTile = new int[]{allies[frame].x / 24, allies[frame].y / 24};
                                       allyAffected = true;
                                       break;
                                    }
                                 }
                              }
                              if (allyAffected) {
                                 boolean found = false;
                                 int idx = 0;
                                 while (idx < units[activeUnitIndex].alliesInReach.length) {
                                    if (units[activeUnitIndex].side == 1) {
                                       allies = this.enemyUnits;
                                       frame = units[activeUnitIndex].alliesInReach[idx];
                                    }
                                    if (allies[frame].state == 3 || allies[frame].state == 4 || allies[frame].plan != 2) {
                                       idx++;
                                       continue;
                                    }
                                    this.targetTile = new int[]{allies[frame].x / 24, allies[frame].y / 24};
                                    targetPos = new int[]{allies[frame].x, allies[frame].y};
                                    allies[frame].plan = 4;
                                    found = true;
                                    break;
                                 }
                                 // Plan 8 cures the ally. Plan 9 moves toward it.
                                 if (found) {
                                    units[activeUnitIndex].plan = 8;
                                    selectedSkill = findSkill(units[activeUnitIndex], (byte) 1);
                                 } else {
                                    units[activeUnitIndex].plan = 9;
                                 }
                              }
                           }
                        }

                        // Pick the best foe to attack or hit with a skill
                        byte target = -1;
                        byte targetSide = 0;
                        byte candidate = 0;
                        // Priority 5 is a kill, 4 a kill of a rank -5 foe, and 3 plain damage. A
                        // lower priority never replaces a higher one.
                        int priority = 0;
                        int bestGain = 0;
                        // Whether the best action can be taken without moving. This picks plan 11
                        // or 13 over 10 or 12.
                        boolean bestFromHere = false;
                        boolean skillInRangeNow = false;
                        int bestCommand = 3;
                        if (units[activeUnitIndex].plan == 0) {
                           for (int n = 0; n < units[activeUnitIndex].foesInReach.length; n++) {
                              int[] standTile = null;
                              if (units[activeUnitIndex].side == 1) {
                                 foes = this.playerUnits;
                                 candidate = units[activeUnitIndex].foesInReach[n];
                              }
                              if (foes[candidate].state != 3 && foes[candidate].state != 4) {
                                 int attackGain = 0;
                                 boolean attackFromHere = false;
                                 markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                       getTierValue(units[activeUnitIndex]), (byte) 3, units[activeUnitIndex].side);
                                 // Range check from the current tile. The bounds test comes before
                                 // indexing, because the overlay covers only part of the map.
                                 if (this.mapLayout != null && foes[candidate].x / 24 >= this.layoutCol
                                       && foes[candidate].x / 24 < this.layoutCol + this.mapLayout[0].length
                                       && foes[candidate].y / 24 >= this.layoutRow
                                       && foes[candidate].y / 24 < this.layoutRow + this.mapLayout.length && this.mapLayout[foes[candidate].y
                                       / 24 - this.layoutRow][foes[candidate].x / 24 - this.layoutCol] != -100) {
                                    // Gain is the damage the attack would deal, as a positive
                                    // number.
                                    attackGain = -computeDamage(foes[candidate], units[activeUnitIndex],
                                          moveCost(units[activeUnitIndex], new int[]{foes[candidate].x / 24, foes[candidate].y / 24}),
                                          (byte) 0);
                                    bestDistance = 0;
                                    attackFromHere = true;
                                 }
                                 // Not reachable from here: bestDistance -1 lets any in-range
                                 // stand tile win the first comparison.
                                 if (!attackFromHere) {
                                    bestDistance = -1;
                                    markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                          (byte) units[activeUnitIndex].stats[4], (byte) 1, units[activeUnitIndex].side);
                                    byte[][] moveReach = this.mapLayout;
                                    int moveX = this.layoutCol;
                                    int moveY = this.layoutRow;
                                    if (moveReach != null) {
                                       for (int row = 0; row < moveReach.length; row++) {
                                          for (int col = 0; col < moveReach[row].length; col++) {
                                             if (moveReach[row][col] != -100 && ownGrid[row + moveY][col + moveX] == -1) {
                                                markReachable(new int[]{col + moveX, row + moveY}, getTierValue(units[activeUnitIndex]),
                                                      (byte) 3, units[activeUnitIndex].side);
                                                // Among stand tiles that still have the foe in
                                                // attack range, keep the one farthest from it. The
                                                // test bestDistance < distance is strict, so the
                                                // first tile found wins a tie. The unit therefore
                                                // attacks from the edge of its range.
                                                if (this.mapLayout != null && foes[candidate].x / 24 >= this.layoutCol
                                                      && foes[candidate].x / 24
                                                      < this.layoutCol + this.mapLayout[0].length
                                                      && foes[candidate].y / 24 >= this.layoutRow
                                                      && foes[candidate].y / 24 < this.layoutRow + this.mapLayout.length
                                                      && this.mapLayout[foes[candidate].y / 24 - this.layoutRow][foes[candidate].x
                                                      / 24 - this.layoutCol] != -100 && bestDistance < Math.abs(col + moveX
                                                      - foes[candidate].x / 24)
                                                      + Math.abs(row + moveY - foes[candidate].y / 24)) {
                                                   // The stand tile found last is the one used.
                                                   // attackGain is the same damage from any tile, since
                                                   // it depends on the foe's tile cost.
                                                   attackGain = -computeDamage(foes[candidate], units[activeUnitIndex],
                                                         moveCost(units[activeUnitIndex],
                                                         new int[]{foes[candidate].x / 24, foes[candidate].y / 24}),
                                                         (byte) 0);
                                                   bestDistance = Math.abs(col + moveX - foes[candidate].x / 24)
                                                         + Math.abs(row + moveY - foes[candidate].y / 24);
                                                   standTile = new int[]{col + moveX, row + moveY};
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                                 int skillGain = 0;
                                 byte spell;
                                 // The skill is weighed only when the unit has MP for it at the
                                 // time of the check.
                                 if ((spell = findSkill(units[activeUnitIndex], (byte) 2)) != -1) {
                                    skillInRangeNow = false;
                                    markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24}, (byte) 4,
                                          (byte) 4, units[activeUnitIndex].side);
                                    if (this.mapLayout != null && foes[candidate].x / 24 >= this.layoutCol
                                          && foes[candidate].x / 24 < this.layoutCol + this.mapLayout[0].length
                                          && foes[candidate].y / 24 >= this.layoutRow
                                          && foes[candidate].y / 24 < this.layoutRow + this.mapLayout.length
                                          && this.mapLayout[foes[candidate].y / 24 - this.layoutRow][foes[candidate].x / 24 - this.layoutCol]
                                          != -100 && units[activeUnitIndex].mp >= skillTable[spell][0] * units[activeUnitIndex].stats[1] / 100) {
                                       // Effect kind 0 is valued at the caster's current MP. Kind
                                       // 6 is valued as maximal against a foe with no active
                                       // status, so it always beats an attack.
                                       if (skillTable[spell][2] == 0) {
                                          skillGain = units[activeUnitIndex].mp;
                                       } else if (skillTable[spell][2] == 6 && foes[candidate].statusTurns <= 0) {
                                          skillGain = Integer.MAX_VALUE;
                                       }
                                       // A skill must beat both the attack and the best gain so
                                       // far.
                                       if (skillGain > attackGain && skillGain > bestGain) {
                                          selectedSkill = spell;
                                          bestDistance = 0;
                                          skillInRangeNow = true;
                                          standTile = new int[]{units[activeUnitIndex].x, units[activeUnitIndex].y};
                                       }
                                    }
                                    if (!skillInRangeNow) {
                                       markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                             (byte) units[activeUnitIndex].stats[4], (byte) 1, units[activeUnitIndex].side);
                                       byte[][] moveReach = this.mapLayout;
                                       int moveX = this.layoutCol;
                                       int moveY = this.layoutRow;
                                       if (moveReach != null) {
                                          for (int row = 0; row < moveReach.length; row++) {
                                             for (int col = 0; col < moveReach[row].length; col++) {
                                                if (moveReach[row][col] != -100
                                                      && ownGrid[row + moveY][col + moveX] == -1) {
                                                   markReachable(new int[]{col + moveX, row + moveY}, (byte) 4, (byte) 4,
                                                         units[activeUnitIndex].side);
                                                   if (this.mapLayout != null && foes[candidate].x / 24 >= this.layoutCol
                                                         && foes[candidate].x / 24
                                                         < this.layoutCol + this.mapLayout[0].length
                                                         && foes[candidate].y / 24 >= this.layoutRow
                                                         && foes[candidate].y / 24 < this.layoutRow + this.mapLayout.length
                                                         && this.mapLayout[foes[candidate].y / 24 - this.layoutRow][foes[candidate].x
                                                         / 24 - this.layoutCol] != -100 && units[activeUnitIndex].mp
                                                         >= skillTable[spell][0] * units[activeUnitIndex].stats[1] / 100 && bestDistance
                                                         < Math.abs(col + moveX - foes[candidate].x / 24)
                                                         + Math.abs(row + moveY - foes[candidate].y / 24)) {
                                                      if (skillTable[spell][2] == 0) {
                                                         skillGain = units[activeUnitIndex].mp;
                                                      } else if (skillTable[spell][2] == 6 && foes[candidate].statusTurns <= 0) {
                                                         skillGain = Integer.MAX_VALUE;
                                                      }
                                                      // Like the attack scan, the farthest in-range tile
                                                      // wins.
                                                      if (skillGain > attackGain && skillGain > bestGain) {
                                                         selectedSkill = spell;
                                                         bestDistance = Math.abs(col + moveX - foes[candidate].x / 24)
                                                               + Math.abs(row + moveY - foes[candidate].y / 24);
                                                         standTile = new int[]{col + moveX, row + moveY};
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                                 // gain is the better of attack and skill. Foes with no usable
                                 // stand tile, or with zero gain, are never chosen.
                                 int gain = skillGain > attackGain ? skillGain : attackGain;
                                 if (standTile != null && gain > 0) {
                                    // A positive gain that brings hp to 0 or less is a kill.
                                    if (foes[candidate].hp + gain <= 0) {
                                       if (foes[candidate].rank != -5) {
                                          // Among kills, a candidate replaces the current target
                                          // only when it has more hp than that target. This
                                          // tie-break applies inside the same priority.
                                          if (target == -1 || (targetSide == 1 ? this.enemyUnits : this.playerUnits)[units[activeUnitIndex].side
                                                == 1 && target >= 16 ? target - 16 : target].hp < foes[candidate].hp) {
                                             target = units[activeUnitIndex].foesInReach[n];
                                             targetSide = foes[0].side;
                                             this.targetTile = standTile;
                                             priority = 5;
                                             if (skillGain > attackGain) {
                                                bestCommand = 4;
                                                bestFromHere = skillInRangeNow;
                                             } else {
                                                bestFromHere = attackFromHere;
                                                bestCommand = 3;
                                             }
                                             bestGain = gain;
                                          }
                                       } else if (priority < 4 && (target == -1 || (targetSide == 1 ? this.enemyUnits : this.playerUnits)[units[activeUnitIndex].side
                                             == 1 && target >= 16 ? target - 16 : target].hp < foes[candidate].hp)) {
                                          // Rank -5 kills use priority 4 and do not update
                                          // bestGain.
                                          target = units[activeUnitIndex].foesInReach[n];
                                          targetSide = foes[0].side;
                                          this.targetTile = standTile;
                                          priority = 4;
                                          if (skillGain > attackGain) {
                                             bestCommand = 4;
                                             bestFromHere = skillInRangeNow;
                                          } else {
                                             bestFromHere = attackFromHere;
                                             bestCommand = 3;
                                          }
                                       }
                                    } else if (priority <= 3 && (target == -1 || (targetSide == 1 ? this.enemyUnits : this.playerUnits)[units[activeUnitIndex].side
                                          == 1 && target >= 16 ? target - 16 : target].hp - bestGain
                                          > foes[candidate].hp - gain)) {
                                       // Plain damage prefers the foe left with the least hp. For
                                       // example, a foe at 50 taking 30 (20 left) beats one at 40
                                       // taking 10 (30 left).
                                       target = units[activeUnitIndex].foesInReach[n];
                                       targetSide = foes[0].side;
                                       this.targetTile = standTile;
                                       priority = 3;
                                       bestGain = gain;
                                       if (skillGain > attackGain) {
                                          bestCommand = 4;
                                          bestFromHere = skillInRangeNow;
                                       } else {
                                          bestFromHere = attackFromHere;
                                          bestCommand = 3;
                                       }
                                    }
                                 }
                              }
                           }
                           if (target != -1) {
                              if (units[activeUnitIndex].side == 1) {
                                 foes = this.playerUnits;
                                 candidate = target;
                              }
                              targetPos = new int[]{foes[candidate].x, foes[candidate].y};
                              // Plan 13 is a skill from here, 12 a skill after a move, 11 an
                              // attack from here and 10 an attack after a move.
                              units[activeUnitIndex].plan = bestCommand == 4 ? (byte) (bestFromHere ? 13 : 12)
                                    : (byte) (bestFromHere ? 11 : 10);
                           }
                        }
                        if (units[activeUnitIndex].plan == 0) {
                           // Head for the unit's goal tile, or toward the foes
                           if (units[activeUnitIndex].goalX < 0 || units[activeUnitIndex].goalY < 0
                                 || units[activeUnitIndex].goalX == units[activeUnitIndex].x / 24 && units[activeUnitIndex].goalY == units[activeUnitIndex].y / 24) {
                              // A goal tile that has been reached is cleared, so it is not pursued
                              // again.
                              if (units[activeUnitIndex].goalX >= 0 && units[activeUnitIndex].goalY >= 0) {
                                 units[activeUnitIndex].goalX = -1;
                                 units[activeUnitIndex].goalY = -1;
                              }
                              // The unit approaches only if some foe in foeIds is still alive.
                              // Otherwise it ends up waiting.
                              boolean foeAlive = false;
                              for (int n = 0; n < units[activeUnitIndex].foeIds.length; n++) {
                                 if (units[activeUnitIndex].foeIds[n] != -1) {
                                    if (units[activeUnitIndex].side == 1) {
                                       foes = this.playerUnits;
                                       candidate = units[activeUnitIndex].foeIds[n];
                                    }
                                    if (foes[candidate].state != 3 && foes[candidate].state != 4) {
                                       foeAlive = true;
                                       break;
                                    }
                                 }
                              }
                              if (foeAlive) {
                                 units[activeUnitIndex].plan = 9;
                                 markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                       (byte) units[activeUnitIndex].stats[4], (byte) 1, units[activeUnitIndex].side);
                                 if (this.mapLayout != null) {
                                    // Value = 100 - terrain cost - 30 * tile distance to a foe.
                                    // For example, distance 3 and cost 10 gives 0. The best tile
                                    // over all foes wins.
                                    int bestValue = Integer.MIN_VALUE;
                                    for (int row = 0; row < this.mapLayout.length; row++) {
                                       for (int col = 0; col < this.mapLayout[row].length; col++) {
                                          if (ownGrid[row + this.layoutRow][col + this.layoutCol] == -1
                                                && this.mapLayout[row][col] != -100) {
                                             for (int idx = 0; idx < units[activeUnitIndex].foeIds.length; idx++) {
                                                if (units[activeUnitIndex].foeIds[idx] != -1) {
                                                   if (units[activeUnitIndex].side == 1) {
                                                      foes = this.playerUnits;
                                                      frame = units[activeUnitIndex].foeIds[idx];
                                                   }
                                                   int value;
                                                   if (foes[frame].state != 3 && foes[frame].state != 4 && (value = 100
                                                         - moveCost(foes[0],
                                                         new int[]{col + this.layoutCol, row + this.layoutRow}) - 30
                                                         * (Math.abs(foes[frame].x / 24 - (col + this.layoutCol))
                                                         + Math.abs(foes[frame].y / 24 - (row + this.layoutRow))))
                                                         > bestValue) {
                                                      bestValue = value;
                                                      bestTile = new int[]{col + this.layoutCol, row + this.layoutRow};
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                    if (bestTile != null) {
                                       this.targetTile = bestTile;
                                    } else {
                                       units[activeUnitIndex].plan = 4;
                                    }
                                 }
                              }
                           } else if (units[activeUnitIndex].goalTurn <= turn) {
                              // A goal is followed only once goalTurn has come. Before then the
                              // plan stays 0 and becomes a wait.
                              this.targetTile = new int[]{units[activeUnitIndex].goalX, units[activeUnitIndex].goalY};
                              units[activeUnitIndex].plan = 9;
                           }
                        }
                        // Undecided units and units holding for a later goal turn wait.
                        if (units[activeUnitIndex].plan == 0 || units[activeUnitIndex].plan == 3) {
                           units[activeUnitIndex].plan = 4;
                        }
                        // Move to the free reachable tile nearest to the target
                        int[] goal = this.targetTile;
                        // Plans 7, 8 and 9 move to the reachable tile closest to targetTile with
                        // no unit of either side on it. The move must be strictly closer than the
                        // current position.
                        if (units[activeUnitIndex].plan == 9 || units[activeUnitIndex].plan == 7 || units[activeUnitIndex].plan == 8) {
                           boolean moved = false;
                           if (this.targetTile != null) {
                              markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                    (byte) units[activeUnitIndex].stats[4], (byte) 1, units[activeUnitIndex].side);
                              if (this.mapLayout != null) {
                                 // Start from the current distance, so a tile no closer than the
                                 // current one is never chosen.
                                 int nearest = Math.abs(goal[0] - units[activeUnitIndex].x / 24)
                                       + Math.abs(goal[1] - units[activeUnitIndex].y / 24);
                                 for (int row = 0; row < this.mapLayout.length; row++) {
                                    for (int col = 0; col < this.mapLayout[row].length; col++) {
                                       if (this.mapLayout[row][col] != -100
                                             && ownGrid[row + this.layoutRow][col + this.layoutCol] < 0
                                             && foeGrid[row + this.layoutRow][col + this.layoutCol] == -1 && Math.abs(goal[0]
                                             - (col + this.layoutCol)) + Math.abs(goal[1] - (row + this.layoutRow)) < nearest) {
                                          nearest = Math.abs(goal[0] - (col + this.layoutCol))
                                                + Math.abs(goal[1] - (row + this.layoutRow));
                                          this.targetTile = new int[]{col + this.layoutCol, row + this.layoutRow};
                                          moved = true;
                                       }
                                    }
                                 }
                                 // With no closer tile, a heal or cure is cast where the unit
                                 // stands (plans 15 and 16). Any other plan waits.
                                 if (!moved) {
                                    switch (units[activeUnitIndex].plan) {
                                       case 7:
                                          units[activeUnitIndex].plan = 15;
                                          break;
                                       case 8:
                                          units[activeUnitIndex].plan = 16;
                                          break;
                                       default:
                                          units[activeUnitIndex].plan = 4;
                                          break;
                                    }
                                 }
                              }
                           }
                        }
                     }
                     // Marks planning done for this unit.
                     lastModeTick = baseTurn;
                     break;
                  }
                  // Carry out the plan, one step every other tick
                  if (baseTurn % 2 == 0) {
                     // Steps run only on even ticks, and only for a unit still able to act.
                     // Otherwise the next unit becomes active.
                     if (units[activeUnitIndex].state != 2 && units[activeUnitIndex].state != 4 && units[activeUnitIndex].state != 3
                           && units[activeUnitIndex].plan != 2) {
                        switch (actionMode) {
                           case 0:
                              if (units[activeUnitIndex].plan != 2) {
                                 runAction((byte) 0);
                                 // Map the plan to the first menu command. Plans 6–10 and 12 move
                                 // first, 11 attacks now, 5 and 13–16 cast now, and 4 waits.
                                 switch (units[activeUnitIndex].plan) {
                                    case 4:
                                       command = 3;
                                       break;
                                    case 5:
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 16:
                                       command = 2;
                                       break;
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 12:
                                       command = 0;
                                       break;
                                    case 11:
                                       command = 1;
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              // menuChoice must be set before runAction(1) reads it.
                              menuChoice = (byte) command;
                              runAction((byte) 1);
                              if (command != 2) {
                                 break;
                              }
                              // The skill's position in skillList is stored in frame, which
                              // actionMode 12 later uses to read skillTable. The position is
                              // looked up before runAction(5).
                              if (skillList != null) {
                                 for (int n = 0; n < skillList.length; n++) {
                                    if (selectedSkill == skillList[n]) {
                                       frame = n;
                                       break;
                                    }
                                 }
                              }
                              runAction((byte) 5);
                              break;
                           case 4:
                              // targetTile is in tiles, so it is scaled by 24 for the camera.
                              scrollTo(new int[]{this.targetTile[0] * 24, this.targetTile[1] * 24});
                              runAction((byte) 2);
                              lastActionTick = baseTurn;
                              break;
                           // After a move, the second command follows the plan: heal, cure or
                           // skill casts, plan 10 attacks, and the rest wait.
                           case 6:
                              switch (units[activeUnitIndex].plan) {
                                 case 4:
                                 case 6:
                                 case 9:
                                    command = 3;
                                    break;
                                 case 7:
                                 case 8:
                                 case 12:
                                    command = 2;
                                    break;
                                 case 10:
                                    command = 1;
                                    break;
                                 default:
                                    break;
                              }
                              menuChoice = (byte) command;
                              runAction((byte) 1);
                              if (command != 2) {
                                 break;
                              }
                              if (skillList != null) {
                                 for (int n = 0; n < skillList.length; n++) {
                                    if (selectedSkill == skillList[n]) {
                                       frame = n;
                                       break;
                                    }
                                 }
                              }
                              runAction((byte) 5);
                              break;
                           // Target confirmation at targetPos: actionMode 7 calls runAction(4) and
                           // actionMode 11 calls runAction(3).
                           case 7:
                              scrollTo(new int[]{targetPos[0], targetPos[1]});
                              runAction((byte) 4);
                              lastActionTick = baseTurn;
                              break;
                           case 11:
                              scrollTo(new int[]{targetPos[0], targetPos[1]});
                              runAction((byte) 3);
                              lastActionTick = baseTurn;
                              break;
                           default:
                              break;
                        }
                        break;
                     }
                     // The unit is done, so the next update plans for the next index.
                     lastModeTick = -1;
                     activeUnitIndex++;
                     // Wrapping past the last unit ends the enemy turn.
                     if (activeUnitIndex == units.length) {
                        activeUnitIndex = 0;
                        if (mode == 12) {
                           mode = 14;
                           turn++;
                        }
                     }
                  }
               }
               break;
            }
         case 15:
         case 17:
            if (baseTurn - lastHitTick <= 6) {
               return;
            }
            // Fainted flags are cleared before saving, so no unit starts the next battle at half
            // hp.
            mode = 19;
            for (int n = 0; n < this.playerUnits.length; n++) {
               this.playerUnits[n].fainted = false;
            }
            saveProgress((byte) 1);
            return;
         case 16:
            if (baseTurn - lastHitTick <= 6) {
               return;
            }
            saveProgress((byte) 1);
            // Load the stage's closing script
            try {
               // The stage file is named by the stage number. Its first UTF string is skipped and
               // the second is the closing text.
               DataInputStream stream = ResourceLoader.open(new StringBuffer("/").append(gameState.stage).toString());
               stream.readUTF();
               // Wrapped parts are paired two to an entry. For example, 5 parts give 3 entries,
               // and the last holds one part.
               String[] parts = gameState.textLayout.wrap(stream.readUTF().toCharArray(), 120);
               scriptLines = new String[(parts.length + 1) / 2];
               scriptKinds = new byte[scriptLines.length];
               for (int n = 0; n < parts.length; n += 2) {
                  scriptLines[n / 2] = new StringBuffer(String.valueOf(parts[n]))
                        .append(n < parts.length - 1 ? parts[n + 1] : "").toString();
                  // Every entry of this script is kind 7.
                  scriptKinds[n / 2] = 7;
               }
               stream.close();
            } catch (Exception ignored) {}
            // On any read failure the earlier scriptLines stay, and mode still moves to 18.
            mode = 18;
            dialogIndex = 0;
            scrollTo(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
            return;
         default:
            return;
      }

      // Shared action state machine (player turn and enemy turn)
      if (actionMode == 19) {
         // actionMode 19 saves once and moves to 20, so the save is not repeated.
         saveProgress((byte) 2);
         actionMode = 20;
      }
      if (gameState.battleState != 1 && gameState.battleState != 2) {
         return;
      }
      // Once turn reaches 120, mode 15 is set. turn is a byte, so this stays below the 127 limit.
      if (turn >= 120) {
         // Turn limit reached
         mode = 15;
         lastHitTick = baseTurn;
      }
      switch (actionMode) {
         case 5:
            // Move finished
            if (units[activeUnitIndex].x == pathTiles[pathTiles.length - 1][0] * 24
                  && units[activeUnitIndex].y == pathTiles[pathTiles.length - 1][1] * 24) {
               // Runs only once the unit's pixel position matches the last path tile times 24.
               updateOccupancy(units[activeUnitIndex]);
               // A unit cannot move twice. Attack is offered only if a target is in reach.
               choiceFlags[0] = 0;
               if (hasReachableTarget(units[activeUnitIndex])) {
                  choiceFlags[1] = 1;
               } else {
                  choiceFlags[1] = 0;
               }
               // The menu starts on the first enabled command.
               for (int n = 0; n < choiceFlags.length; n++) {
                  if (choiceFlags[n] == 1) {
                     menuChoice = (byte) n;
                     break;
                  }
               }
               pathTiles = null;
               this.mapLayout = null;
               actionMode = 6;
            }
            break;
         case 8:
         case 22:
            {
               // Attack, then counter-attack (22)
               Unit[] targetUnits = this.enemyUnits;
               // targetSides[0] of 0 means the target is a player unit.
               if (targetSides[0] == 0) {
                  targetUnits = this.playerUnits;
               }
               // In mode 8 the target defends. In mode 22 the roles swap for the counter-attack.
               // actionDone slot 0 always belongs to the original target and slot 4 to the acting
               // unit.
               Unit defender = targetUnits[targetIds[0]];
               Unit attacker = units[activeUnitIndex];
               if (actionMode == 22) {
                  attacker = targetUnits[targetIds[0]];
                  defender = units[activeUnitIndex];
               }
               // Resolution waits until attackCancelled is set or the target's hp reads exactly 0.
               // Until then each update breaks here and applies nothing.
               if (!attackCancelled && targetUnits[targetIds[0]].hp != 0) {
                  break;
               }
               // Taken before any gain, so a level change can be seen via experience / 100.
               int attackerExperience = attacker.experience;
               defender.hp += attackDamages[0];
               // At 0 hp the unit falls (state 3) and is removed from occupancy. A surviving
               // player-side unit gains defence experience.
               if (defender.hp <= 0) {
                  defender.hp = 0;
                  defender.state = 3;
                  SoundEffects.vibrate();
                  defender.fainted = true;
                  updateOccupancy(defender);
                  this.deathTick = baseTurn;
                  lastActionTick = baseTurn;
               } else if (defender.side != 1) {
                  int defenderExperience = defender.experience;
                  // Experience scales with the damage as a percent of max hp. For example, 30
                  // damage to max hp 120 gives 25.
                  defender.gainExperience(10, -attackDamages[0] * 100 / defender.stats[0], 0, attacker.experience / 100);
                  // A level-up is a change in experience / 100, for example 290 to 305.
                  if (defenderExperience / 100 != defender.experience / 100) {
                     updateUnitStats(defender);
                     if (actionMode == 22) {
                        actionDone[4] = 1;
                     } else {
                        actionDone[0] = 1;
                     }
                     lastEffectTick = baseTurn;
                  }
               }
               // Only side 0 units gain experience. A kill adds 10.
               if (attacker.side != 1) {
                  attacker.gainExperience(30, -attackDamages[0] * 100 / defender.stats[0], defender.hp <= 0 ? 10 : 0,
                        defender.experience / 100);
                  if (attackerExperience / 100 != attacker.experience / 100) {
                     updateUnitStats(attacker);
                     if (actionMode == 22) {
                        actionDone[0] = 1;
                     } else {
                        actionDone[4] = 1;
                     }
                     lastEffectTick = baseTurn;
                  }
               }
               // After the counter, the acting unit is done if it is alive. Any level-up switches
               // to the display mode 9 before updateState.
               if (actionMode == 22) {
                  pathTiles = null;
                  this.mapLayout = null;
                  if (units[activeUnitIndex].hp > 0) {
                     units[activeUnitIndex].state = 2;
                  }
                  actionMode = 0;
                  for (int n = 0; n < actionDone.length; n++) {
                     if (actionDone[n] == 1) {
                        actionMode = 9;
                        lastEffectTick = baseTurn;
                     }
                  }
                  if (actionMode != 9) {
                     updateState();
                  }
                  break;
               }
               // Counter-attack if the target survived, is free to act and has the attacker in range
               attackCancelled = false;
               // A fresh int[1] holds 0. When the counter is cancelled, mode 22 still adds
               // attackDamages[0] to hp, and that changes nothing.
               attackDamages = new int[1];
               // A counter needs the target alive, free of status, and the attacker's tile inside
               // the target's attack overlay.
               if (targetUnits[targetIds[0]].hp > 0 && targetUnits[targetIds[0]].statusTurns <= 0) {
                  lastActionTick = baseTurn;
                  markReachable(new int[]{targetUnits[targetIds[0]].x / 24, targetUnits[targetIds[0]].y / 24},
                        getTierValue(targetUnits[targetIds[0]]), (byte) 3, targetUnits[targetIds[0]].side);
                  // Bounds are checked before indexing, since the overlay covers only part of the
                  // map.
                  if (units[activeUnitIndex].y / 24 - this.layoutRow >= 0 && units[activeUnitIndex].y / 24 - this.layoutRow < this.mapLayout.length
                        && units[activeUnitIndex].x / 24 - this.layoutCol >= 0 && units[activeUnitIndex].x / 24 - this.layoutCol < this.mapLayout[0].length) {
                     if (this.mapLayout[units[activeUnitIndex].y / 24 - this.layoutRow][units[activeUnitIndex].x / 24 - this.layoutCol] >= 0) {
                        attackDamages[0] = computeDamage(units[activeUnitIndex], targetUnits[targetIds[0]],
                              moveCost(targetUnits[targetIds[0]], new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24}),
                              (byte) 1);
                     } else {
                        attackCancelled = true;
                     }
                  } else {
                     attackCancelled = true;
                  }
               } else {
                  attackCancelled = true;
               }
               // Mode 22 always runs next. A cancelled counter passes the gate with zero damage.
               actionMode = 22;
               break;
            }
         case 9:
            // Level-up display finished
            if (baseTurn - lastEffectTick > 10) {
               // The level-up display lasts more than 10 ticks. The arrays are then released.
               actionDone = null;
               targetIds = null;
               targetSides = null;
               System.gc();
               actionMode = 0;
               updateState();
            }
            break;
         case 12:
            // Skill cast
            if (attackCancelled && skillList != null) {
               // units is chosen again from the mode, so it matches the side whose turn it is.
               switch (mode) {
                  case 6:
                     units = this.playerUnits;
                     break;
                  case 12:
                     units = this.enemyUnits;
                     break;
                  default:
                     break;
               }
               int casterExperience = units[activeUnitIndex].experience;
               // actionDone is reused between actions, so it is cleared first.
               for (int n = 0; n < actionDone.length; n++) {
                  actionDone[n] = 0;
               }
               // Each target's side is read from targetSides[n]. A value other than 0 or 1 keeps
               // the previous array.
               for (int n = 0; n < targetIds.length; n++) {
                  switch (targetSides[n]) {
                     case 0:
                        foes = this.playerUnits;
                        break;
                     case 1:
                        foes = this.enemyUnits;
                        break;
                     default:
                        break;
                  }
                  int targetExperience = foes[targetIds[n]].experience;
                  applySkill(foes[targetIds[n]], units[activeUnitIndex], skillTable[skillList[frame]], true);
                  // A target's level-up is flagged only if it survived the skill.
                  if (foes[targetIds[n]].hp > 0 && targetExperience / 100 != foes[targetIds[n]].experience / 100) {
                     actionDone[n] = 1;
                     updateUnitStats(foes[targetIds[n]]);
                     lastEffectTick = baseTurn;
                  }
               }
               // The MP cost (percent of max MP, for example 25% of 120 = 30) is deducted only in
               // the branch where the caster's level did not change.
               if (casterExperience / 100 != units[activeUnitIndex].experience / 100) {
                  actionDone[4] = 1;
                  updateUnitStats(units[activeUnitIndex]);
                  lastEffectTick = baseTurn;
               } else {
                  units[activeUnitIndex].mp -= units[activeUnitIndex].stats[1] * skillTable[skillList[frame]][0] / 100;
               }
               skillList = null;
               pathTiles = null;
               this.mapLayout = null;
               actionMode = 0;
               if (units[activeUnitIndex].hp > 0) {
                  units[activeUnitIndex].state = 2;
               }
               // Any flagged level-up switches to the display mode 9 instead of calling
               // updateState now.
               for (int n = 0; n < actionDone.length; n++) {
                  if (actionDone[n] == 1) {
                     actionMode = 9;
                     lastEffectTick = baseTurn;
                  }
               }
               if (actionMode != 9) {
                  updateState();
               }
            }
            break;
         default:
            break;
      }
   }
}
