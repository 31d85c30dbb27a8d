/**
 * Battle scene drawing. Map coordinates are pixels on 24-pixel tiles, and the scroll offsets are
 * subtracted only when drawing.
 */
public final class BattleScreen implements Scene {
    public GameState gameState;
    public int scrollX;//地图横向滚动偏移
    public int scrollY;//地图纵向滚动偏移
    public int screenWidth;//屏幕宽
    public int screenHeight;//屏幕高
    public int baseTurn;
    public int cursorX;
    public int cursorY;
    public byte actionMode;
    public int hintLevel;
    public int frame;
    public int lastActionTick;
    public byte[][] mapLayout;
    public int firstColumn;
    public int enemyCount;
    public byte[] targetIds;
    public byte[] targetSides;
    public byte[][] blockGrid;
    public byte[][] blockGridAlt;
    public int cursorFrame;
    public byte animOffset;
    public int[] animFrames;
    public ScrollPanel scrollPanel;
    public int[] attackRange;
    public int[] moveRange;
    public byte[] gradeThresholds;
    public String[] classNames;
    public int[][] spriteIndexTable;
    public byte[] attackPower;
    public byte[] defensePower;
    public byte[][] skillTable;
    public Unit[] playerUnits;
    public Unit[] enemyUnits;
    // 与 GuardTable.keys 对照的校验值，不一致时不绘制
    public static int guardKey1 = 20933;
    public static int guardKey2 = 36961;

    // 绘制攻击特效，返回特效持续的帧数
    public final int drawAttackEffect(Painter painter, int attackType, int offsetX, int offsetY, int offsetX2, int offsetY2) {
        // On a mismatch nothing is drawn and 0 is returned, so the caller sees an effect lasting
        // zero frames.
        if (guardKey2 != GuardTable.keys[2]) {
            return 0;
        }
        // A negative type draws nothing but still reports 2 frames.
        if (attackType < 0) {
            return 2;
        }
        byte animIndex = this.defensePower[attackType];
        int sheetWidth = painter.imageWidth(animIndex);
        int sheetHeight = painter.imageHeight(animIndex);
        // This is the returned duration: 6 for types 0, 2, 3 and unknown types, and 8 for type 1.
        int flag = 6;
        switch (this.attackPower[attackType]) {
            case 0:
                // The sheet holds two frames side by side, and the frame is (baseTurn -
                // lastActionTick) / 3. Elapsed 4 gives 4/3 = 1, which shifts the source left by
                // one half-width. The x term centres a half-width frame in the 24-pixel tile, and
                // the y term lifts the image so its bottom sits on the tile bottom.
                painter.drawImage(animIndex, offsetX - this.scrollX + (24 - sheetWidth / 2) / 2,
                        offsetY - this.scrollY - (painter.imageHeight(animIndex) - 24), sheetWidth / 2, sheetHeight,
                        -sheetWidth / 2 * ((baseTurn - lastActionTick) / 3), 0);
                break;
            case 1:
                flag = 8;
                // For elapsed 1 to 4 the image is offset by (+5, -5), and for 5 to 8 by (-5, +5).
                // Elapsed 0 also gets the first offset, because -1 / 4 truncates to 0. The frame
                // toggles every 2 ticks.
                if (baseTurn - lastActionTick <= 8) {
                    painter.drawImage(animIndex, offsetX - this.scrollX + ((baseTurn - lastActionTick - 1) / 4 == 0 ? 5 : -5),
                            offsetY - this.scrollY + ((baseTurn - lastActionTick - 1) / 4 == 0 ? -5 : 5), sheetWidth / 2, sheetHeight,
                            -sheetWidth / 2 * ((baseTurn - lastActionTick - 1) / 2 % 2), 0);
                }
                break;
            case 2:
                {
                    // 从起点飞向目标的特效
                    int dx = offsetX - offsetX2;
                    int dy = offsetY - offsetY2;
                    // This is true when the vertical distance is larger than the horizontal one.
                    // It picks frame column 0 (true) or 1 (false), and together with the signs it
                    // decides between a plain and a transformed draw.
                    boolean horizontal = Math.abs(dy) > Math.abs(dx);
                    // The projectile is drawn only for elapsed 0 to 6.
                    if (baseTurn - lastActionTick > 6) {
                        break;
                    }
                    if (horizontal && dy > 0 || !horizontal && dx < 0) {
                        // The position moves from (offsetX2, offsetY2) toward (offsetX, offsetY)
                        // by (elapsed - 1) / 6 of the way. Multiplying before dividing keeps
                        // precision: dx = 60 at elapsed 4 gives 60 * 3 / 6 = 30.
                        painter.drawImage(animIndex, offsetX2 - this.scrollX + dx * (baseTurn - lastActionTick - 1) / 6,
                                offsetY2 - this.scrollY + dy * (baseTurn - lastActionTick - 1) / 6 - (painter.imageHeight(animIndex) - 24) / 2,
                                sheetWidth / 2, sheetHeight, -sheetWidth / 2 * (horizontal ? 0 : 1), 0);
                    } else {
                        painter.drawImageTransformed(animIndex, offsetX2 - this.scrollX + dx * (baseTurn - lastActionTick - 1) / 6,
                                offsetY2 - this.scrollY + dy * (baseTurn - lastActionTick - 1) / 6 - (painter.imageHeight(animIndex) - 24) / 2,
                                sheetWidth / 2, sheetHeight, -sheetWidth / 2 * (horizontal ? 0 : 1), 0, horizontal ? 2 : 1);
                    }
                    // This passes the same interpolated point in map coordinates, without scroll.
                    this.centerOn(new int[] {offsetX2 + dx * (baseTurn - lastActionTick - 1) / 6,
                            offsetY2 + dy * (baseTurn - lastActionTick - 1) / 6 - (painter.imageHeight(animIndex) - 24) / 2});
                    break;
                }
            case 3:
                // Three frames; the frame is (elapsed - 1) / 2.
                painter.drawImage(animIndex, offsetX - this.scrollX, offsetY - this.scrollY - (painter.imageHeight(animIndex) - 24),
                        sheetWidth / 3, sheetHeight, -sheetWidth / 3 * ((baseTurn - lastActionTick - 1) / 2), 0);
                break;
            default:
                break;
        }
        return flag;
    }

    // 在屏幕底部绘制单位的状态栏
    public final void drawUnitStatus(Painter painter, int attackType, byte player) {
        if (guardKey1 != GuardTable.keys[1]) {
            return;
        }
        // Sprite sheets are cut into attackRange[0] columns and attackRange[1] rows. Image 0 may
        // be a different height from image 3, so it gets its own row height.
        int element_width = painter.imageWidth(3) / this.attackRange[0];
        int element_height = painter.imageHeight(3) / this.attackRange[1];
        int element_height2 = painter.imageHeight(0) / this.attackRange[1];
        // The panel is 176x48, centred horizontally against the bottom edge. Nothing is drawn for
        // a negative attackType.
        int y0 = screenHeight - 48;
        if (attackType > -1) {
            int x0 = (screenWidth - 176) / 2;
            painter.resetClip();
            int nCurrPlayer = attackType;
            Unit[] playersSide;
            // Only 1 selects enemies; every other value shows the player side.
            if (player == 1) {
                playersSide = this.enemyUnits;
            } else {
                playersSide = playerUnits;
            }
            // The cell index is row-major. Eight is added unless count is 1. With 8 columns, index
            // 19 is column 3, row 2.
            int element_index = this.spriteIndexTable[playersSide[nCurrPlayer].kind][0] + (playersSide[nCurrPlayer].count == 1 ? 0 : 8);

            new ScrollPanel().drawFrame(painter, x0, y0, 176, 48);

            painter.resetClip();
            painter.setColor(-13434846);
            painter.drawRect(x0 + 8, y0 + 9, 27, 27);
            painter.setColor(-3377238);
            painter.fillRect(x0 + 9, y0 + 10, 26, 26);

            int iImage = 3;
            int iImage1 = 0;
            // Level is progress / 100. gradeThresholds[1] is tested first and both tests are
            // strict, so the middle tier needs threshold[0] < level <= threshold[1]. The tiers
            // pair images 3/0, 4/1 and 5/2.
            if ((playersSide[nCurrPlayer].progress / 100) > gradeThresholds[1]) {
                iImage = 5;
                iImage1 = 2;
            } else if ((playersSide[nCurrPlayer].progress / 100) > gradeThresholds[0]) {
                iImage = 4;
                iImage1 = 1;
            }
            // The underlay image is drawn first and the tier image over it, both from the same
            // cell.
            painter.drawImage(iImage1, x0 + 10, y0 + 11, element_width, element_height2, -((element_index) % this.attackRange[0]) * element_width, -((element_index) / this.attackRange[0]) * element_height2);
            painter.drawImage(iImage, x0 + 10, y0 + 11, element_width, element_height, -((element_index) % this.attackRange[0]) * element_width, -((element_index) / this.attackRange[0]) * element_height);

            // progress 1234 shows level 12 and experience 34/100.
            gameState.statusFont.drawString(painter, x0 + 45, y0 + 13, new StringBuffer("级:").append(playersSide[nCurrPlayer].progress / 100).toString());
            gameState.statusFont.drawString(painter, x0 + 115, y0 + 13, new StringBuffer("经:").append(playersSide[nCurrPlayer].progress % 100).append("/").append(100).toString());
            gameState.statusFont.drawString(painter, x0 + 45, y0 + 26, new StringBuffer("命:").append(playersSide[nCurrPlayer].dataA).append("/").append(playersSide[nCurrPlayer].frames[0]).toString());
            gameState.statusFont.drawString(painter, x0 + 115, y0 + 26, new StringBuffer("法:").append(playersSide[nCurrPlayer].dataB).append("/").append(playersSide[nCurrPlayer].frames[1]).toString());
        }
    }

    // layer 0 绘制光标，其余层绘制地图上的范围标记
    public final void drawMapOverlay(Painter painter, byte layer) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        painter.resetClip();
        switch (layer) {
            case 0:
                {
                    int i = 1;
                    int x = this.cursorX - this.scrollX;
                    int y = this.cursorY - this.scrollY;
                    // Outside modes 7 and 11 only corner marks are drawn. In mode 0 they switch to
                    // style 2 for 300 ms of every 800 ms.
                    if (this.actionMode != 7 && this.actionMode != 11) {
                        if (this.actionMode == 0 && System.currentTimeMillis() % 800L < 300L) {
                            i = 2;
                        }
                        new ScrollPanel().drawCorners(painter, x, y, i);
                        return;
                    }

                    // 范围为 2x2 格的技能光标
                    if (this.animFrames != null && this.skillTable[this.animFrames[this.cursorFrame]][1] == 1) {
                        painter.setClip(x - 1, y - 1, 50, 50);
                        painter.setColor(-32897);
                        painter.drawRect(x - 1, y - 1, 25, 25);
                        painter.drawRect(x - 1 + 24, y - 1, 25, 25);
                        painter.drawRect(x - 1, y - 1 + 24, 25, 25);
                        painter.drawRect(x - 1 + 24, y - 1 + 24, 25, 25);
                        painter.setColor(-65536);
                        painter.drawRect(x, y, 23, 23);
                        painter.drawRect(x + 24, y, 23, 23);
                        painter.drawRect(x, y + 24, 23, 23);
                        painter.drawRect(x + 24, y + 24, 23, 23);
                        return;
                    }

                    painter.setClip(x - 1, y - 1, 26, 26);
                    painter.setColor(-32897);
                    painter.drawRect(x - 1, y - 1, 25, 25);
                    painter.setColor(-65536);
                    painter.drawRect(x, y, 23, 23);
                    return;
                }
            case 1:
            case 3:
            case 4:
            case 5:
                if (this.mapLayout != null) {
                    // mapLayout is a window whose top-left is at column firstColumn and row
                    // enemyCount. It must have at least one row. Cells with values of 0 or more
                    // are marked.
                    for (int cx = this.firstColumn; cx < this.firstColumn + this.mapLayout[0].length; cx++) {
                        painter.setClip(cx * 24 - this.scrollX, 0, 24, this.screenHeight);
                        for (int cy = this.enemyCount; cy < this.enemyCount + this.mapLayout.length; cy++) {
                            if (this.mapLayout[cy - this.enemyCount][cx - this.firstColumn] >= 0
                                    && (layer != 1 || this.blockGridAlt[cy][cx] < 0 && this.blockGrid[cy][cx] < 0)) {
                                if (layer == 1) {
                                    // Layer 1 uses the first 24-pixel cell of image 22 and layer 3
                                    // the second. A negative animOffset shrinks the square about
                                    // the tile centre: -4 draws 16 pixels inset by 4.
                                    painter.drawImage(22, cx * 24 - this.scrollX - this.animOffset, cy * 24 - this.scrollY - this.animOffset, 24 + this.animOffset * 2, 24 + this.animOffset * 2, 0, 0);
                                } else if (layer == 3) {
                                    painter.drawImage(22, cx * 24 - this.scrollX - this.animOffset, cy * 24 - this.scrollY - this.animOffset, 24 + this.animOffset * 2, 24 + this.animOffset * 2, -24, 0);
                                }
                            }
                        }
                    }

                    // Every call on these layers moves animOffset one step toward 0, so a marker
                    // grows back to full size over successive frames.
                    if (this.animOffset < 0) {
                        ++this.animOffset;
                    }
                }
                break;
            default:
                break;
        }
    }

    // 绘制单位详细资料界面
    public final void drawUnitInfo(Painter painter) {
        if (guardKey2 != GuardTable.keys[2]) {
            return;
        }
        painter.setColor(-9293527);
        //用背景色绘制全屏
        painter.fillRect(0, 0, screenWidth, screenHeight);
        // The info screen is a 176x208 area centred on the screen. The closing translate must stay
        // balanced with this one. -(a)/2 equals -(a/2) under truncation, so odd sizes cancel too:
        // 65/2 = 32 and -65/2 = -32.
        painter.translate((this.screenWidth - 176) / 2, (this.screenHeight - 208) / 2);

        Unit[] playersSide = this.playerUnits;
        if (this.targetSides != null && this.targetIds != null) {
            // Only the first target is shown. Side 0 and unknown sides use player units, and side
            // 1 uses enemies.
            switch (this.targetSides[0]) {
                case 0:
                    playersSide = this.playerUnits;
                    break;
                case 1:
                    playersSide = this.enemyUnits;
                    break;
                default:
                    break;
            }
            int column1_img = painter.imageWidth(3) / this.attackRange[0];
            int column1_h = painter.imageHeight(3) / this.attackRange[1];
            int column1_h2 = painter.imageHeight(0) / this.attackRange[1];

            painter.setClip(0, 0, 176, 208);
            new ScrollPanel().drawFrame(painter, 3, 2, 76, 72);

            painter.setClip(0, 0, 176, 208);
            new ScrollPanel().drawFrame(painter, 79, 2, 94, 120);

            painter.setClip(0, 0, 176, 208);
            new ScrollPanel().drawFrame(painter, 3, 74, 76, 48);

            painter.setClip(0, 0, 176, 208);
            new ScrollPanel().drawFrame(painter, 2, 122, 172, 84);

            painter.resetClip();
            painter.setColor(-8114591);
            painter.fillRect(22, 13, 36, 36);
            painter.setColor(-1345905);
            painter.drawRect(22, 13, 34, 34);
            painter.setColor(-13432789);
            painter.drawRect(21, 12, 37, 37);
            painter.drawRect(24, 15, 31, 31);

            // Unlike the status bar, 8 is always added here.
            int element_index = this.spriteIndexTable[playersSide[targetIds[0]].kind][0] + 8;
            byte player = playersSide[targetIds[0]].kind;

            int image_index = 3;
            int image_index2 = 0;
            if ((playersSide[targetIds[0]].progress / 100) > gradeThresholds[1]) {
                image_index = 5;
                image_index2 = 2;
            } else if ((playersSide[targetIds[0]].progress / 100) > gradeThresholds[0]) {
                image_index = 4;
                image_index2 = 1;
            }
            // The 30x30 portrait is taken from image 34, with moveRange[0] portraits per row,
            // indexed by kind.
            painter.drawImage(34, 25, 16, 30, 30, player % this.moveRange[0] * -30, player / this.moveRange[0] * -30);
            painter.drawImage(image_index2, 29, 86, column1_img, column1_h2, -(element_index % this.attackRange[0]) * column1_img, -(element_index / this.attackRange[0]) * column1_h2);
            painter.drawImage(image_index, 29, 86, column1_img, column1_h, -(element_index % this.attackRange[0]) * column1_img, -(element_index / this.attackRange[0]) * column1_h);

            player = playersSide[targetIds[0]].kind;
            gameState.infoFont.drawStringAnchored(painter, 40, 56, this.classNames[player], (byte) 1);

            gameState.infoFont.drawString(painter, 90, 20, "级别");
            gameState.infoFont.drawString(painter, 115, 20, new StringBuffer().append(playersSide[targetIds[0]].progress / 100).toString());
            gameState.infoFont.drawString(painter, 90, 32, "经验");
            gameState.infoFont.drawString(painter, 115, 32, new StringBuffer(String.valueOf(playersSide[targetIds[0]].progress % 100)).append("/").append(100).toString());
            gameState.infoFont.drawString(painter, 90, 44, "生命");
            gameState.infoFont.drawString(painter, 115, 44, new StringBuffer(String.valueOf(playersSide[targetIds[0]].dataA)).append("/").append(playersSide[targetIds[0]].frames[0]).toString());
            gameState.infoFont.drawString(painter, 90, 56, "法力");
            gameState.infoFont.drawString(painter, 115, 56, new StringBuffer(String.valueOf(playersSide[targetIds[0]].dataB)).append("/").append(playersSide[targetIds[0]].frames[1]).toString());

            gameState.infoFont.drawString(painter, 90, 75, "力");
            gameState.infoFont.drawString(painter, 115, 75, new StringBuffer().append(playersSide[targetIds[0]].frames[2]).toString());
            gameState.infoFont.drawString(painter, 90, 87, "防");
            gameState.infoFont.drawString(painter, 115, 87, new StringBuffer().append(playersSide[targetIds[0]].frames[3]).toString());
            gameState.infoFont.drawString(painter, 90, 99, "移");
            gameState.infoFont.drawString(painter, 115, 99, new StringBuffer().append(playersSide[targetIds[0]].frames[4]).toString());

            gameState.infoFont.drawStringAnchored(painter, 88, 133, "档案", (byte) 1);

            this.scrollPanel.drawText(painter);
        }

        painter.translate(-(this.screenWidth - 176) / 2, -(this.screenHeight - 208) / 2);
    }
}
