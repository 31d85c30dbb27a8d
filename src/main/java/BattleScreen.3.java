/**
 * Scene for the tactical map. Tiles are 24 px. cursorX, cursorY and unit x, y are map pixels;
 * subtracting scrollX and scrollY gives screen positions, and dividing by 24 gives grid indices.
 */
public final class BattleScreen implements Scene {
    public GameApp app;
    public Engine engine;
    public int scrollX;
    public int scrollY;
    public int screenWidth;
    public int screenHeight;
    public int tick;
    public int cursorX;
    public int cursorY;
    public byte actionState;
    public byte subState;
    public String[] messages;
    public int pressedKey;
    public int heldKey;
    public int movingKey;
    public int actionStartTick;
    public int lastInputTick;
    public int selectedUnit;
    public int[] damageValues;
    public byte[] moveBuffer;
    public byte[][] reachMap;
    public byte[][] movePath;
    public boolean actionDone;
    public byte[] targetIndices;
    public byte[] targetSides;
    public byte[][] playerGrid;
    public byte[][] enemyGrid;
    public byte phase;
    public int messageTick;
    public int fadeTick;
    public int frameIndex;
    public int[] skillList;
    public int[] sheetGrid;
    public int[] tileColumns;
    public byte[] rankThresholds;
    public byte[][] terrainInfo;
    public int[][] borderRules;
    public int[][] unitTypes;
    public byte[] skillSounds;
    public byte[][] skillData;
    public byte[][] terrainMap;
    public Unit[] playerUnits;
    public Unit[] enemyUnits;
    /**
     * Compared with GuardTable.values[4] at the start of every paint. While the two differ, no
     * drawing happens and none of the state changes made in paint happen either.
     */
    public static int checkToken = 30280;

    /**
     * Draws the battle scene and also advances it. This pass counts tick, retires faded units,
     * moves the walking unit, ends actions and applies cursor input, so a frame that is not
     * painted stalls all of these.
     */
    public final void paint(Painter painter) {
        // Nothing is drawn unless the token matches the guard table.
        if (checkToken != GuardTable.values[4]) {
            return;
        }
        Unit[] units = this.playerUnits;
        // tick advances only in app.mode 1 or 2. Every tick-based timer below stops in other
        // modes: fade-out, shake, path walking, damage numbers, cursor repeat and the panel
        // delays. Unit bobbing reads the system clock and keeps going.
        if (app.mode == 1 || app.mode == 2) {
            tick++;
        }
        engine.update(false, 0);
        painter.resetClip();
        painter.setColor(-8114591);
        painter.fillRect(0, 0, screenWidth, screenHeight);
        switch (phase) {
            case 0:
            case 1:
            case 2:
                {
                    // Loading screen: a row of dots with one highlighted dot walking along it.
                    int[] dotX = {10, 17, 24, 31, 38, 45, 52, 59, 52, 45, 38, 31, 24, 17, 10, 17, 24, 31, 38, 45, 52, 59};
                    // The 69 x 59 panel is centred. On a 176-px screen its left edge is at (176 -
                    // 69) / 2 = 53.
                    new ScrollPanel().drawFrame(painter, (screenWidth - 69) / 2, (screenHeight - 59) / 2, 69, 59);
                    painter.resetClip();
                    painter.setColor(-6458);
                    // All outlines are drawn first, then filled with the background colour one
                    // pixel inside, leaving 1-px rings. The highlighted dot repeats this at 6 px
                    // and 5 px.
                    for (int dot = 0; dot < 8; dot++) {
                        painter.drawRect((screenWidth - 69) / 2 + dotX[dot] - 2, (screenHeight - 59) / 2 + 33 - 2, 4, 4);
                    }
                    painter.drawRect((screenWidth - 69) / 2 + dotX[frameIndex] - 3, (screenHeight - 59) / 2 + 33 - 3, 6, 6);
                    painter.setColor(-8114591);
                    for (int dot = 0; dot < 8; dot++) {
                        painter.fillRect((screenWidth - 69) / 2 + dotX[dot] - 1, (screenHeight - 59) / 2 + 33 - 1, 3, 3);
                    }
                    painter.fillRect((screenWidth - 69) / 2 + dotX[frameIndex] - 2, (screenHeight - 59) / 2 + 33 - 2, 5, 5);
                    app.titleFont.drawAligned(painter, screenWidth / 2, (screenHeight - 59) / 2 + 22, "\u8bf7\u7a0d\u5019", (byte) 1);
                    // dotX[0..7] are the dot positions, 7 px apart. All 22 entries form the
                    // highlight's path, which runs right, back left and right again.
                    frameIndex++;
                    // frameIndex stops at 21, so the highlight rests on the dot at 52. The same
                    // field picks the skillList entry in the skill action below.
                    if (frameIndex == dotX.length) {
                        frameIndex = dotX.length - 1;
                    }
                    return;
                }
            default:
                {
                    // lastRow is an exclusive bound one row past the last visible row, capped at
                    // the map height. With scrollY 0 and screenHeight 208, 208 / 24 = 8, so rows 0
                    // to 8 are drawn, or every row of a smaller map. lastCol works the same way.
                    int lastRow = terrainMap.length - 1 > (scrollY + screenHeight) / 24
                            ? (scrollY + screenHeight) / 24 + 1 : terrainMap.length;
                    int lastCol = terrainMap[0].length - 1 > (scrollX + screenWidth) / 24
                            ? (scrollX + screenWidth) / 24 + 1 : terrainMap[0].length;
                    // scrollX can go down to -24, which makes scrollX / 24 equal -1. The col >= 0
                    // test skips that column instead of indexing outside the map. Rows are handled
                    // the same way.
                    for (int col = scrollX / 24; col < lastCol; col++) {
                        if (col >= 0) {
                            // The clip confines each sheet draw to one 24-px screen column. The
                            // negative x offset of 24 per sheet column slides the wanted tile into
                            // it.
                            painter.setClip(col * 24 - scrollX, 0, 24, screenHeight);
                            for (int row = scrollY / 24; row < lastRow; row++) {
                                if (row >= 0) {
                                    // Tile image 7 randomly flickers to image 8.
                                    painter.drawImage(18, col * 24 - scrollX - 24 * ((terrainInfo[terrainMap[row][col]][2] == 7 && Engine.random(6) == 0
                                            ? (byte) 8 : terrainInfo[terrainMap[row][col]][2]) % tileColumns[0]), row * 24 - scrollY);
                                }
                            }
                        }
                    }
                    // The image sits at the fixed map pixel 336, 192, tile 14, 8, and is drawn
                    // only if some part of it is on screen. resetClip is needed because the tile
                    // loop leaves the clip on the last column.
                    if ((app.stage == 5 || app.stage == 8) && 336 - scrollX + painter.imageWidth(7) > 0 && 336 - scrollX < screenWidth
                            && 192 - scrollY + painter.imageHeight(7) > 0 && 192 - scrollY < screenHeight) {
                        painter.resetClip();
                        painter.drawImage(7, 336 - scrollX, 192 - scrollY);
                    }
                    // Border pieces: width, height, source x offset, source y offset.
                    int[][] pieces = new int[8][];
                    // Index order matters to the drawing code: 0 top, 1 right, 2 bottom, 3 left, 4
                    // top-left, 5 top-right, 6 bottom-right, 7 bottom-left. Entries left unset are
                    // 0. The bottom corners use pieces[1][1], the 24-px edge height, as the tile
                    // height, so they sit at row * 24 + 12.
                    int[] topPiece = new int[4];
                    topPiece[0] = 24;
                    topPiece[1] = 5;
                    topPiece[3] = -5;
                    pieces[0] = topPiece;
                    pieces[1] = new int[]{5, 24, -14, -10};
                    int[] bottomPiece = new int[4];
                    bottomPiece[0] = 24;
                    bottomPiece[1] = 5;
                    pieces[2] = bottomPiece;
                    pieces[3] = new int[]{5, 24, -19, -10};
                    int[] topLeftPiece = new int[4];
                    topLeftPiece[0] = 7;
                    topLeftPiece[1] = 12;
                    topLeftPiece[3] = -10;
                    pieces[4] = topLeftPiece;
                    pieces[5] = new int[]{7, 12, -7, -10};
                    pieces[6] = new int[]{7, 12, -7, -22};
                    int[] bottomLeftPiece = new int[4];
                    bottomLeftPiece[0] = 7;
                    bottomLeftPiece[1] = 12;
                    bottomLeftPiece[3] = -22;
                    pieces[7] = bottomLeftPiece;
                    // Draw terrain borders where a tile meets a neighbouring terrain named by a border rule.
                    for (int row = scrollY / 24; row < lastRow; row++) {
                        if (row >= 0) {
                            for (int col = scrollX / 24; col < lastCol; col++) {
                                if (col >= 0) {
                                    // rule[0] is the terrain the rule applies to and rule[1] is
                                    // the neighbour terrain. A rule[1] of -1 means any terrain
                                    // other than the tile's own. rule[2] is the image drawn. The
                                    // map edge counts as no neighbour, so no edge piece is drawn
                                    // on the outer side of the first and last rows and columns.
                                    for (int rule = 0; rule < borderRules.length; rule++) {
                                        if (terrainMap[row][col] == borderRules[rule][0]) {
                                            if (row > 0) {
                                                // When the tile above is not the rule's neighbour,
                                                // no straight top edge is drawn. Instead a 7 x 12
                                                // inner corner is added where the side tile has the
                                                // same terrain but the diagonal tile is the
                                                // neighbour. For a -1 rule this branch is taken only
                                                // when the tile above has the same terrain.
                                                if (terrainMap[row - 1][col] != borderRules[rule][1]
                                                        && (-1 != borderRules[rule][1] || terrainMap[row - 1][col] == terrainMap[row][col])) {
                                                    int sameLeft = 0;
                                                    if (col > 0) {
                                                        if (terrainMap[row][col - 1] == terrainMap[row][col]) {
                                                            sameLeft = 1;
                                                        }
                                                        if (sameLeft != 0 && (terrainMap[row - 1][col - 1] == borderRules[rule][1] || -1
                                                                == borderRules[rule][1]
                                                                && terrainMap[row - 1][col - 1] != terrainMap[row][col])) {
                                                            painter.drawFrame(borderRules[rule][2], col * 24 - scrollX, row * 24 - scrollY,
                                                                    pieces[4][0], pieces[4][1], pieces[4][2], pieces[4][3]);
                                                        }
                                                    }
                                                    int sameRight = 0;
                                                    if (col < terrainMap[0].length - 1) {
                                                        if (terrainMap[row][col + 1] == terrainMap[row][col]) {
                                                            sameRight = 1;
                                                        }
                                                        if (sameRight != 0 && (terrainMap[row - 1][col + 1] == borderRules[rule][1] || -1
                                                                == borderRules[rule][1]
                                                                && terrainMap[row - 1][col + 1] != terrainMap[row][col])) {
                                                            painter.drawFrame(borderRules[rule][2], (col + 1) * 24 - pieces[5][0] - scrollX,
                                                                    row * 24 - scrollY, pieces[5][0], pieces[5][1], pieces[5][2],
                                                                    pieces[5][3]);
                                                        }
                                                    }
                                                } else {
                                                    painter.drawFrame(borderRules[rule][2], col * 24 - scrollX, row * 24 - scrollY, pieces[0][0],
                                                            pieces[0][1], pieces[0][2], pieces[0][3]);
                                                }
                                            }
                                            if (row < terrainMap.length - 1) {
                                                if (terrainMap[row + 1][col] != borderRules[rule][1]
                                                        && (-1 != borderRules[rule][1] || terrainMap[row + 1][col] == terrainMap[row][col])) {
                                                    int sameLeft = 0;
                                                    if (col > 0) {
                                                        if (terrainMap[row][col - 1] == terrainMap[row][col]) {
                                                            sameLeft = 1;
                                                        }
                                                        if (sameLeft != 0 && (terrainMap[row + 1][col - 1] == borderRules[rule][1] || -1
                                                                == borderRules[rule][1]
                                                                && terrainMap[row + 1][col - 1] != terrainMap[row][col])) {
                                                            painter.drawFrame(borderRules[rule][2], col * 24 - scrollX,
                                                                    row * 24 + pieces[1][1] - pieces[7][1] - scrollY,
                                                                    pieces[7][0], pieces[7][1], pieces[7][2], pieces[7][3]);
                                                        }
                                                    }
                                                    int sameRight = 0;
                                                    if (col < terrainMap[0].length - 1) {
                                                        if (terrainMap[row][col + 1] == terrainMap[row][col]) {
                                                            sameRight = 1;
                                                        }
                                                        if (sameRight != 0 && (terrainMap[row + 1][col + 1] == borderRules[rule][1] || -1
                                                                == borderRules[rule][1]
                                                                && terrainMap[row + 1][col + 1] != terrainMap[row][col])) {
                                                            painter.drawFrame(borderRules[rule][2], (col + 1) * 24 - pieces[6][0] - scrollX,
                                                                    row * 24 + pieces[1][1] - pieces[6][1] - scrollY,
                                                                    pieces[6][0], pieces[6][1], pieces[6][2], pieces[6][3]);
                                                        }
                                                    }
                                                } else {
                                                    painter.drawFrame(borderRules[rule][2], col * 24 - scrollX,
                                                            (row + 1) * 24 - pieces[2][1] - scrollY, pieces[2][0], pieces[2][1],
                                                            pieces[2][2], pieces[2][3]);
                                                }
                                            }
                                            if (col > 0 && (terrainMap[row][col - 1] == borderRules[rule][1]
                                                    || -1 == borderRules[rule][1] && terrainMap[row][col - 1] != terrainMap[row][col])) {
                                                painter.drawFrame(borderRules[rule][2], col * 24 - scrollX, row * 24 - scrollY, pieces[3][0],
                                                        pieces[3][1], pieces[3][2], pieces[3][3]);
                                            }
                                            if (col < terrainMap[0].length - 1 && (terrainMap[row][col + 1] == borderRules[rule][1]
                                                    || -1 == borderRules[rule][1] && terrainMap[row][col + 1] != terrainMap[row][col])) {
                                                painter.drawFrame(borderRules[rule][2], (col + 1) * 24 - pieces[1][0] - scrollX, row * 24 - scrollY,
                                                        pieces[1][0], pieces[1][1], pieces[1][2], pieces[1][3]);
                                            }
                                            // For -1 rules an outer corner piece is also drawn
                                            // where both the side tile and the vertical tile
                                            // differ from this tile. It is added on top of the two
                                            // edge pieces.
                                            if (-1 == borderRules[rule][1]) {
                                                if (row > 0) {
                                                    if (col > 0 && terrainMap[row][col - 1] != terrainMap[row][col]
                                                            && terrainMap[row - 1][col] != terrainMap[row][col]) {
                                                        painter.drawFrame(borderRules[rule][2], col * 24 - scrollX, row * 24 - scrollY, pieces[4][0],
                                                                pieces[4][1], pieces[4][2], pieces[4][3]);
                                                    }
                                                    if (col < terrainMap[0].length - 1 && terrainMap[row][col + 1] != terrainMap[row][col]
                                                            && terrainMap[row - 1][col] != terrainMap[row][col]) {
                                                        painter.drawFrame(borderRules[rule][2], (col + 1) * 24 - pieces[5][0] - scrollX,
                                                                row * 24 - scrollY, pieces[5][0], pieces[5][1], pieces[5][2],
                                                                pieces[5][3]);
                                                    }
                                                }
                                                if (row < terrainMap.length - 1) {
                                                    if (col > 0 && terrainMap[row][col - 1] != terrainMap[row][col]
                                                            && terrainMap[row + 1][col] != terrainMap[row][col]) {
                                                        painter.drawFrame(borderRules[rule][2], col * 24 - scrollX,
                                                                row * 24 + pieces[1][1] - pieces[7][1] - scrollY, pieces[7][0],
                                                                pieces[7][1], pieces[7][2], pieces[7][3]);
                                                    }
                                                    if (col < terrainMap[0].length - 1 && terrainMap[row][col + 1] != terrainMap[row][col]
                                                            && terrainMap[row + 1][col] != terrainMap[row][col]) {
                                                        painter.drawFrame(borderRules[rule][2], (col + 1) * 24 - pieces[6][0] - scrollX,
                                                                row * 24 + pieces[1][1] - pieces[6][1] - scrollY, pieces[6][0],
                                                                pieces[6][1], pieces[6][2], pieces[6][3]);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Markers here are drawn before the units, so the units appear on top of them.
                    switch (phase) {
                        case 6:
                        case 12:
                            switch (actionState) {
                                case 4:
                                    drawMarker(painter, (byte) 1);
                                    break;
                                case 7:
                                case 11:
                                    drawMarker(painter, (byte) 3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    int frameW = painter.imageWidth(3) / sheetGrid[0];
                    int frameH = painter.imageHeight(3) / sheetGrid[1];
                    int shadowH = painter.imageHeight(0) / sheetGrid[1];
                    for (int pass = 0; pass < 2; pass++) {
                        // The side in turn bobs by 1 px on a 1000 ms cycle; phase 6 is the players
                        // and phase 12 the enemies. All other units use 1980 ms. The system clock
                        // drives this, not tick.
                        int blinkPeriod = 1980;
                        switch (pass) {
                            case 0:
                                units = this.playerUnits;
                                if (phase == 6) {
                                    blinkPeriod = 1000;
                                }
                                break;
                            case 1:
                                units = this.enemyUnits;
                                if (phase == 12) {
                                    blinkPeriod = 1000;
                                }
                                break;
                            default:
                                break;
                        }
                        for (int index = 0; index < units.length; index++) {
                            // The dying state 3 lasts 6 ticks after fadeTick. The unit then
                            // becomes state 4 and is marked removed. This runs for every unit, on
                            // screen or not. States 4 and 5 are never drawn.
                            if (units[index].state == 3 && tick - fadeTick >= 6) {
                                units[index].state = 4;
                                units[index].removed = true;
                            }
                            // The test keeps one tile of margin on the left and top, because a
                            // unit's x, y is its top-left corner.
                            if (units[index].x - scrollX + 24 >= 0 && units[index].y - scrollY + 24 >= 0
                                    && units[index].x - scrollX <= screenWidth && units[index].y - scrollY <= screenHeight && units[index].state != 5
                                    && units[index].state != 4) {
                                // A unit that was just hit shakes sideways.
                                int shakeX = 0;
                                // The shake runs for the 6 ticks after actionStartTick with
                                // offsets 0, 0, 2, 2, 0, 0 px. States 8 and 12 shake every unit
                                // listed in targetSides and targetIndices. State 22 shakes the
                                // selected unit of the side in turn until actionDone.
                                if (actionState != 8 && actionState != 12) {
                                    if (actionState == 22) {
                                        int activeSide = 0;
                                        if (phase == 6 && pass == 0) {
                                            activeSide = 1;
                                        } else if (phase == 12 && pass == 1) {
                                            activeSide = 1;
                                        }
                                        if (activeSide != 0 && index == selectedUnit && tick - actionStartTick < 6 && !actionDone) {
                                            shakeX = (tick - actionStartTick) / 2 % 2 * 2;
                                        }
                                    }
                                } else if (targetSides != null) {
                                    for (int t = 0; t < targetSides.length; t++) {
                                        if (targetSides[t] == units[index].side && index == targetIndices[t] && tick - actionStartTick < 6) {
                                            shakeX = (tick - actionStartTick) / 2 % 2 * 2;
                                            break;
                                        }
                                    }
                                }
                                // The base frame comes from unitTypes[kind][0]. Units whose side
                                // is not 1 use the frame 8 further on.
                                int frame = unitTypes[units[index].kind][0] + (units[index].side == 1 ? 0 : 8);
                                int sheet = 3;
                                int shadowSheet = 0;
                                // Ranks are checked highest first, on points / 100. For example,
                                // 1250 points give 12, which with thresholds {5, 10} picks sheet 5
                                // and shadow sheet 2. frameW and frameH come from sheet 3 and
                                // shadowH from sheet 0, so sheets 4 and 5, and shadow sheets 1 and
                                // 2, must share those frame layouts.
                                if (units[index].points / 100 > rankThresholds[1]) {
                                    sheet = 5;
                                    shadowSheet = 2;
                                } else if (units[index].points / 100 > rankThresholds[0]) {
                                    sheet = 4;
                                    shadowSheet = 1;
                                }
                                // The shadow is drawn first so the unit sprite covers it.
                                painter.drawFrame(shadowSheet, units[index].x - scrollX + shakeX, units[index].y - scrollY, frameW, shadowH,
                                        -(frame % sheetGrid[0]) * frameW, -(frame / sheetGrid[0]) * shadowH);
                                painter.drawFrame(sheet, units[index].x - scrollX + shakeX,
                                        units[index].y - scrollY + (System.currentTimeMillis() % blinkPeriod > blinkPeriod / 2 ? 1 : 0),
                                        frameW, frameH, -(frame % sheetGrid[0]) * frameW, -(frame / sheetGrid[0]) * frameH);
                                if (units[index].statusTurns > 0) {
                                    painter.drawImage(15, units[index].x - scrollX + 24 - painter.imageWidth(15), units[index].y - scrollY);
                                }
                                if (units[index].state == 3) {
                                    drawAnimation(painter, 5, units[index].x, units[index].y, 0, 0);
                                }
                            }
                        }
                    }
                    // A separate pass, so these icons sit above every unit, including units drawn
                    // later. Only units in state 2 get one.
                    for (int pass = 0; pass < 2; pass++) {
                        switch (pass) {
                            case 0:
                                units = this.playerUnits;
                                break;
                            case 1:
                                units = this.enemyUnits;
                                break;
                            default:
                                break;
                        }
                        for (int index = 0; index < units.length; index++) {
                            if (units[index].x - scrollX + 24 >= 0 && units[index].y - scrollY + 24 >= 0
                                    && units[index].x - scrollX <= screenWidth && units[index].y - scrollY <= screenHeight && units[index].state != 4
                                    && (units[index].state != 3 || tick % 2 != 0) && units[index].state == 2) {
                                // The 14 x 14 icon shows frame 0 for 4 ticks, then frame 1 for 4
                                // ticks. Adding kind shifts the cycle from unit to unit.
                                painter.drawFrame(35, units[index].x - scrollX + 10, units[index].y - scrollY - 7, 14, 14,
                                        -14 * ((tick + units[index].kind) % 8 > 3 ? 1 : 0), 0);
                            }
                        }
                    }
                    // The cursor marker is drawn after the units. It is hidden while a unit walks
                    // (state 5), while an action resolves (8, 12, 22), and in mode 6.
                    if (actionState != 5 && actionState != 8 && actionState != 22 && actionState != 12 && app.mode != 6) {
                        drawMarker(painter, (byte) 0);
                    }
                    // After the unit loops, units holds enemyUnits. Phases 6 and 12 set units to
                    // the side in turn and others to the opposite side. Every other phase keeps
                    // both as enemyUnits.
                    Unit[] others = this.enemyUnits;
                    switch (phase) {
                        case 6:
                            units = this.playerUnits;
                            break;
                        case 12:
                            units = this.enemyUnits;
                            others = this.playerUnits;
                            break;
                        default:
                            break;
                    }
                    painter.resetClip();
                    // break overlay skips the message overlay at the end of the block. A plain
                    // break out of the phase switch reaches it; that happens in phases 6, 12, 8
                    // and 14.
                    overlay: {
                        switch (phase) {
                            case 3:
                            case 18:
                                new OverlayRenderer().draw(painter, (byte) 0, this);
                                break overlay;
                            case 4:
                            case 5:
                            case 6:
                            case 12:
                                {
                                    byte playerAt = -1;
                                    byte enemyAt = -1;
                                    // The cursor can stop between tiles, and the division by 24
                                    // then truncates to the tile on its left or above. Grid values
                                    // above -1 are used as unit indices.
                                    if (playerGrid[cursorY / 24][cursorX / 24] > -1) {
                                        playerAt = playerGrid[cursorY / 24][cursorX / 24];
                                    }
                                    if (enemyGrid[cursorY / 24][cursorX / 24] > -1) {
                                        enemyAt = enemyGrid[cursorY / 24][cursorX / 24];
                                    }
                                    switch (actionState) {
                                        case 0:
                                            {
                                                // The terrain panel shows when the cursor is off
                                                // every unit or key 48 is not held. Holding key 48
                                                // over a unit shows the unit instead. The panel
                                                // appears only when more than 12 ticks have passed
                                                // since the last input.
                                                if (playerAt <= -1 && enemyAt <= -1 || heldKey != 48) {
                                                    if (tick > lastInputTick + 12 && app.mode != 6) {
                                                        // Terrain panel: tile image, move cost and defense bonus under the cursor.
                                                        byte defense = terrainInfo[terrainMap[cursorY / 24][cursorX / 24]][1];
                                                        painter.resetClip();
                                                        new ScrollPanel().drawFrame(painter, 0, screenHeight - 42, 75, 42);
                                                        painter.resetClip();
                                                        painter.setColor(-4904394);
                                                        painter.drawRect(6, screenHeight - 42 + 8, 25, 25);
                                                        painter.drawFrame(18, 7, screenHeight - 42 + 9, 24, 24,
                                                                -24 * (terrainInfo[terrainMap[cursorY / 24][cursorX / 24]][2] % tileColumns[0]),
                                                                -24 * (terrainInfo[terrainMap[cursorY / 24][cursorX / 24]][2] / tileColumns[0]));
                                                        // A move cost of 99 is shown as "--".
                                                        app.textFont.drawString(painter, 36, screenHeight - 42 + 13,
                                                                new StringBuffer("\u79fb")
                                                                .append(terrainInfo[terrainMap[cursorY / 24][cursorX / 24]][0] == 99 ? " --"
                                                                : new StringBuffer("-")
                                                                .append(terrainInfo[terrainMap[cursorY / 24][cursorX / 24]][0]).toString())
                                                                .toString());
                                                        // A defense of 0 shows as "+-". Positive values get
                                                        // a "+", negative values keep their own sign, and a
                                                        // "%" follows each.
                                                        app.textFont.drawString(painter, 36, screenHeight - 42 + 23,
                                                                new StringBuffer("\u9632")
                                                                .append(defense == 0 ? "+-"
                                                                : defense > 0 ? new StringBuffer("+").append(defense).toString()
                                                                : new StringBuffer().append(defense).toString()).append("%")
                                                                .toString());
                                                        break;
                                                    }
                                                    if (app.stage == 1 && phase == 6 && app.mode != 6) {
                                                        painter.resetClip();
                                                        new ScrollPanel().drawFrame(painter, 0, screenHeight - 20, 70, 20);
                                                        app.textFont.drawString(painter, 7, screenHeight - 20 + 7, "#:\u786e\u8ba4");
                                                    }
                                                    break;
                                                }
                                                // If both grids hold a unit on the tile, the enemy
                                                // one is shown.
                                                byte shown = 0;
                                                if (enemyAt > -1) {
                                                    others = this.enemyUnits;
                                                    shown = enemyAt;
                                                } else if (playerAt > -1) {
                                                    others = this.playerUnits;
                                                    shown = playerAt;
                                                }
                                                // markReachable is called only while reachMap is
                                                // null. It gets the cursor tile and the hovered
                                                // unit's stats[4] cast to byte.
                                                if (reachMap == null) {
                                                    markReachable(new int[]{cursorX / 24, cursorY / 24}, (byte) others[shown].stats[4], (byte) 1,
                                                            others[shown].side);
                                                }
                                                drawMarker(painter, (byte) 1);
                                                drawHeroInfo(painter, shown, others[shown].side);
                                                break;
                                            }
                                        case 3:
                                        case 6:
                                            if (phase == 6) {
                                                new OverlayRenderer().draw(painter, (byte) 12, this);
                                            }
                                            break;
                                        case 4:
                                            if (app.stage == 1 && (phase == 6 || phase == 23) && app.mode != 6) {
                                                painter.resetClip();
                                                new ScrollPanel().drawFrame(painter, 0, screenHeight - 33, 70, 33);
                                                app.textFont.drawString(painter, 7, screenHeight - 27 + 7, "#:\u786e\u8ba4");
                                                app.textFont.drawString(painter, 7, screenHeight - 27 + 18, "0:\u8fd4\u56de");
                                            }
                                            break;
                                        case 5:
                                            {
                                                // Walk the selected unit along its path, one step per tick.
                                                int step;
                                                // step counts ticks since actionStartTick. Steps 1
                                                // to movePath.length place the unit on movePath[step
                                                // - 1], a tile pair scaled to pixels. For example,
                                                // with a start at tick 100, tick 103 uses
                                                // movePath[2]. After the last step the unit stays on
                                                // the final tile. The camera follows every step.
                                                if ((step = tick - actionStartTick) - 1 >= 0 && step - 1 < movePath.length) {
                                                    units[selectedUnit].x = movePath[step - 1][0] * 24;
                                                    units[selectedUnit].y = movePath[step - 1][1] * 24;
                                                    focusOn(new int[]{units[selectedUnit].x, units[selectedUnit].y});
                                                }
                                                drawHeroInfo(painter, selectedUnit, units[selectedUnit].side);
                                                break;
                                            }
                                        case 7:
                                        case 11:
                                            {
                                                byte target = -1;
                                                int side = 0;
                                                // A side-1 unit targets playerGrid. In state 11 it
                                                // may also target enemyGrid, which wins on a shared
                                                // tile. Other sides mirror this. target stays -1 on
                                                // an empty tile.
                                                if (units[selectedUnit].side == 1) {
                                                    if (playerGrid[cursorY / 24][cursorX / 24] != -1) {
                                                        target = playerGrid[cursorY / 24][cursorX / 24];
                                                        side = 0;
                                                    }
                                                    if (actionState == 11 && enemyGrid[cursorY / 24][cursorX / 24] != -1) {
                                                        target = enemyGrid[cursorY / 24][cursorX / 24];
                                                        side = 1;
                                                    }
                                                    drawHeroInfo(painter, target, (byte) side);
                                                    break;
                                                }
                                                if (enemyGrid[cursorY / 24][cursorX / 24] > -1) {
                                                    target = enemyGrid[cursorY / 24][cursorX / 24];
                                                    side = 1;
                                                }
                                                if (actionState == 11 && playerGrid[cursorY / 24][cursorX / 24] > -1) {
                                                    target = playerGrid[cursorY / 24][cursorX / 24];
                                                    side = 0;
                                                }
                                                drawHeroInfo(painter, target, (byte) side);
                                                break;
                                            }
                                        case 8:
                                        case 12:
                                        case 22:
                                            {
                                                int effect = 0;
                                                for (int t = 0; t < targetSides.length; t++) {
                                                    switch (targetSides[t]) {
                                                        case 0:
                                                            others = this.playerUnits;
                                                            break;
                                                        case 1:
                                                            others = this.enemyUnits;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    Unit source = units[selectedUnit];
                                                    Unit target = others[targetIndices[t]];
                                                    // State 22 swaps the roles: the listed unit is the
                                                    // source and the selected unit is the target.
                                                    if (actionState == 22) {
                                                        source = others[targetIndices[t]];
                                                        target = units[selectedUnit];
                                                    }
                                                    // Once actionDone is set, the loop stops before any
                                                    // animation, so later frames draw only the info
                                                    // panel.
                                                    if (actionDone) {
                                                        break;
                                                    }
                                                    if (actionState != 8 && actionState != 22) {
                                                        if (skillList != null) {
                                                            // In the skill state, effect is column 3 of the
                                                            // chosen skill, and frameIndex picks the entry in
                                                            // skillList. If skillList is null, effect keeps its
                                                            // earlier value, 0 for the first target.
                                                            effect = skillData[skillList[frameIndex]][3];
                                                        }
                                                    } else {
                                                        effect = unitTypes[source.kind][6];
                                                    }
                                                    int duration = drawAnimation(painter, effect, target.x, target.y, source.x, source.y);
                                                    // The damage number appears after duration + 1 ticks
                                                    // and rises one pixel per tick. For example, with
                                                    // duration 10 and a start at tick 100, it appears at
                                                    // tick 112, 2 px above the unit, and the action ends
                                                    // at tick 117.
                                                    if (tick - actionStartTick > duration + 1) {
                                                        // Damage number floats upward once the animation is over.
                                                        String label = damageValues[t] > 0
                                                                ? new StringBuffer("+").append(damageValues[t]).toString()
                                                                : damageValues[t] < 0
                                                                ? new StringBuffer().append(damageValues[t]).toString() : "+-";
                                                        // In the skill state a zero value is never shown. It
                                                        // ends the action on the first tick after the
                                                        // animation.
                                                        if (actionState != 12 || damageValues[t] != 0) {
                                                            painter.resetClip();
                                                            painter.setColor(-2);
                                                            painter.fillRect(target.x - scrollX + 12 - 1 - app.textFont.stringWidth(label) / 2,
                                                                    target.y - scrollY - (tick - actionStartTick - duration) - 1, app.textFont.stringWidth(label) + 2,
                                                                    app.textFont.height() + 2);
                                                            app.textFont.drawAligned(painter, target.x - scrollX + 12,
                                                                    target.y - scrollY - (tick - actionStartTick - duration), label, (byte) 1);
                                                        }
                                                        // The first target to reach the end finishes the
                                                        // whole action. It plays the effect's sound, moves
                                                        // the camera back to the source, sets actionDone and
                                                        // leaves the loop. All targets share
                                                        // actionStartTick, so they reach this point on the
                                                        // same tick unless their animations differ in
                                                        // length.
                                                        if (tick - actionStartTick >= duration + 7 || actionState == 12 && damageValues[t] == 0) {
                                                            if (effect >= 0) {
                                                                engine.audio().play(skillSounds[effect]);
                                                            }
                                                            focusOn(new int[]{source.x, source.y});
                                                            actionDone = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Shows the first listed target, except in state 22,
                                                // which shows the selected unit.
                                                if (actionState != 22) {
                                                    drawHeroInfo(painter, targetIndices[0], targetSides[0]);
                                                    break;
                                                }
                                                drawHeroInfo(painter, selectedUnit, units[selectedUnit].side);
                                                break;
                                            }
                                        case 9:
                                            new OverlayRenderer().draw(painter, (byte) 1, this);
                                            break;
                                        case 10:
                                            new OverlayRenderer().draw(painter, (byte) 2, this);
                                            break;
                                        case 13:
                                            drawInfoPanel(painter);
                                            if (app.mode != 6) {
                                                painter.resetClip();
                                                new ScrollPanel().drawFrame(painter, (screenWidth - 70) / 2, screenHeight - 20, 70, 20);
                                                app.titleFont.drawAligned(painter, screenWidth / 2, screenHeight - 20 + 7, "0:\u8fd4\u56de", (byte) 1);
                                            }
                                            break;
                                        case 15:
                                            new OverlayRenderer().draw(painter, (byte) 3, this);
                                            break;
                                        case 17:
                                            new OverlayRenderer().draw(painter, (byte) 4, this);
                                            break;
                                        case 18:
                                            new OverlayRenderer().draw(painter, (byte) 5, this);
                                            break;
                                        case 19:
                                        case 20:
                                            new OverlayRenderer().draw(painter, (byte) 6, this);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Phases 4 and 5 skip the message overlay. Phases 6 and 12 go
                                    // on to it.
                                    if (phase != 5 && phase != 4) {
                                        break;
                                    }
                                    break overlay;
                                }
                            case 8:
                            case 14:
                                break;
                            case 15:
                            case 16:
                            case 17:
                                new OverlayRenderer().draw(painter, (byte) 8, this);
                                break overlay;
                            case 19:
                                new OverlayRenderer().draw(painter, (byte) 9, this);
                                break overlay;
                            case 21:
                                new OverlayRenderer().draw(painter, (byte) 13, this);
                                break overlay;
                            default:
                                break overlay;
                        }
                        // The message overlay shows while tick - messageTick is 5 or less, 6 ticks
                        // in all, and always in phases 8 and 14.
                        if (tick - messageTick <= 5 || phase == 8 || phase == 14) {
                            new OverlayRenderer().draw(painter, (byte) 7, this);
                        }
                    }
                    if (app.mode == 6 && actionState == 0) {
                        new OverlayRenderer().draw(painter, (byte) 10, this);
                    }
                    // Cursor movement from the direction keys, scrolling the map when the cursor nears an edge.
                    switch (phase) {
                        // Keys are read only in phase 6 with actionState 0, 4, 7 or 11. Every path
                        // through this block returns.
                        case 6:
                            switch (actionState) {
                                case 0:
                                case 4:
                                case 7:
                                case 11:
                                    if ((heldKey | pressedKey | movingKey) != 0) {
                                        // lastInputTick drives the 12-tick terrain-panel delay and
                                        // the 3-tick snap delay.
                                        lastInputTick = tick;
                                        // The three key fields are OR-ed in the switch below,
                                        // which only gives a usable code when every non-zero field
                                        // holds the same key. After these three steps that is
                                        // always so: pressedKey wins over heldKey, and heldKey
                                        // wins over movingKey. For example, heldKey 54 with
                                        // pressedKey 52 leaves both at 52. A code not listed below
                                        // falls to the default case, which drops the move.
                                        if (heldKey != 0 && pressedKey != 0 && heldKey != pressedKey) {
                                            heldKey = pressedKey;
                                        }
                                        if (heldKey != 0 && movingKey != 0 && heldKey != movingKey) {
                                            movingKey = heldKey;
                                        }
                                        if (movingKey != 0 && pressedKey != 0 && movingKey != pressedKey) {
                                            movingKey = pressedKey;
                                        }
                                    }
                                    switch (heldKey | pressedKey | movingKey) {
                                        case -4:
                                        case 54:
                                            // Movement starts in half-tile steps of 12 px. It
                                            // switches to whole-tile steps of 24 px once more than
                                            // 7 ticks have passed since actionStartTick and the
                                            // cursor sits on the grid. The map scrolls along once
                                            // the cursor is at or past the screen centre,
                                            // (screenWidth - 24) / 2, which is 76 on a 176-px
                                            // screen.
                                            if (tick - actionStartTick > 7 && cursorX % 24 == 0) {
                                                if (cursorX - scrollX >= (screenWidth - 24) / 2) {
                                                    scrollX += 24;
                                                }
                                                cursorX += 24;
                                            } else {
                                                if (cursorX - scrollX >= (screenWidth - 24) / 2) {
                                                    scrollX += 12;
                                                }
                                                cursorX += 12;
                                            }
                                            if (cursorX > (terrainMap[0].length - 1) * 24) {
                                                // The assignment inside the expression clamps
                                                // cursorX first, so the subtraction still uses the
                                                // old value. scrollX is pulled back by exactly the
                                                // overshoot. With 20 columns the limit is 456, so a
                                                // cursor at 468 pulls scrollX back by 12.
                                                scrollX -= cursorX - (cursorX = (terrainMap[0].length - 1) * 24);
                                                cursorX = (terrainMap[0].length - 1) * 24;
                                            }
                                            // While the cursor is between tiles, movingKey keeps
                                            // the direction alive after the key is released. A
                                            // started half step is therefore always carried on to
                                            // the next tile.
                                            if (cursorX % 24 == 0) {
                                                movingKey = 0;
                                            } else {
                                                movingKey = heldKey | pressedKey | movingKey;
                                            }
                                            // The map may scroll at most one tile past its right
                                            // edge: columns * 24 - screenWidth + 24.
                                            if (scrollX > terrainMap[0].length * 24 - screenWidth + 24) {
                                                scrollX = terrainMap[0].length * 24 - screenWidth + 24;
                                            }
                                            // pressedKey is consumed here, so a single press moves
                                            // the cursor once. Repeated and unfinished moves come
                                            // from heldKey and movingKey.
                                            pressedKey = 0;
                                            return;
                                        case -3:
                                        case 52:
                                            if (tick - actionStartTick > 7 && cursorX % 24 == 0) {
                                                if (cursorX - scrollX <= (screenWidth - 24) / 2) {
                                                    scrollX -= 24;
                                                }
                                                cursorX -= 24;
                                            } else {
                                                if (cursorX - scrollX <= (screenWidth - 24) / 2) {
                                                    scrollX -= 12;
                                                }
                                                cursorX -= 12;
                                            }
                                            if (cursorX < 0) {
                                                scrollX -= cursorX;
                                                cursorX = 0;
                                            }
                                            if (cursorX % 24 == 0) {
                                                movingKey = 0;
                                            } else {
                                                movingKey = heldKey | pressedKey | movingKey;
                                            }
                                            // The left and top scroll limit is -24, one tile of
                                            // margin. This is why the tile loops above test col >=
                                            // 0 and row >= 0.
                                            if (scrollX < -24) {
                                                scrollX = -24;
                                            }
                                            pressedKey = 0;
                                            return;
                                        case -2:
                                        case 56:
                                            if (tick - actionStartTick > 7 && cursorY % 24 == 0) {
                                                // The vertical centre leaves out another 22 px, so
                                                // vertical scrolling starts higher on screen. For
                                                // example, screenHeight 208 gives (208 - 46) / 2 =
                                                // 81.
                                                if (cursorY - scrollY >= (screenHeight - 24 - 22) / 2) {
                                                    scrollY += 24;
                                                }
                                                cursorY += 24;
                                            } else {
                                                if (cursorY - scrollY >= (screenHeight - 24 - 22) / 2) {
                                                    scrollY += 12;
                                                }
                                                cursorY += 12;
                                            }
                                            if (cursorY > (terrainMap.length - 1) * 24) {
                                                scrollY -= cursorY - (terrainMap.length - 1) * 24;
                                                cursorY = (terrainMap.length - 1) * 24;
                                            }
                                            if (cursorY % 24 == 0) {
                                                movingKey = 0;
                                            } else {
                                                movingKey = heldKey | pressedKey | movingKey;
                                            }
                                            // The map may scroll up to two tiles past its last
                                            // row: rows * 24 - screenHeight + 48.
                                            if (scrollY > terrainMap.length * 24 - screenHeight + 48) {
                                                scrollY = terrainMap.length * 24 - screenHeight + 48;
                                            }
                                            pressedKey = 0;
                                            return;
                                        case -1:
                                        case 50:
                                            if (tick - actionStartTick > 7 && cursorY % 24 == 0) {
                                                if (cursorY - scrollY <= (screenHeight - 24 - 22) / 2) {
                                                    scrollY -= 24;
                                                }
                                                cursorY -= 24;
                                            } else {
                                                if (cursorY - scrollY <= (screenHeight - 24 - 22) / 2) {
                                                    scrollY -= 12;
                                                }
                                                cursorY -= 12;
                                            }
                                            if (cursorY < 0) {
                                                scrollY -= cursorY;
                                                cursorY = 0;
                                            }
                                            if (cursorY % 24 == 0) {
                                                movingKey = 0;
                                            } else {
                                                movingKey = heldKey | pressedKey | movingKey;
                                            }
                                            if (scrollY < -24) {
                                                scrollY = -24;
                                            }
                                            pressedKey = 0;
                                            return;
                                        case 0:
                                            // Snap the cursor back onto the tile grid once input stops.
                                            if (tick - lastInputTick <= 3) {
                                                return;
                                            }
                                            // Reached only after more than 3 ticks without input.
                                            // The scroll moves by the same remainder, so the
                                            // cursor keeps its place on screen. For example,
                                            // cursorX 132 becomes 120 and scrollX drops by 12.
                                            if (cursorX % 24 != 0) {
                                                scrollX -= cursorX % 24;
                                                cursorX -= cursorX % 24;
                                            }
                                            if (cursorY % 24 != 0) {
                                                scrollY -= cursorY % 24;
                                                cursorY -= cursorY % 24;
                                                return;
                                            }
                                            return;
                                        default:
                                            pressedKey = 0;
                                            movingKey = 0;
                                            return;
                                    }
                                default:
                                    return;
                            }
                        default:
                            break;
                    }
                    return;
                }
        }
    }
}
