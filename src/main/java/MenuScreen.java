/*
 * Drives the game's front-end screens: a sound prompt, a splash image, a blinking press-any-key
 * title, a main menu with save, encounter and code sub-panels, settings, scrolling help and about
 * text, intro and ending scrolls, and a short loading screen. Every method switches on
 * canvas.getCurrentScene(). start() builds the scene's lists and soft-key captions, update()
 * applies timed transitions and held keys, and draw() paints the scene. The key handlers route
 * presses through goBack() and activateItem(). Moves between scenes go through canvas.showScreen,
 * while the sub-states inside scene 3 live in mode, with cursor and row as the selection, and menu
 * choices are written into the shared GameState.
 */
import java.io.DataInputStream;

/**
 * Implements Scene with one object serving many scene numbers, so each entry point branches on the
 * scene the canvas currently reports instead of each screen having its own class.
 */
public final class MenuScreen implements Scene {

    /**
     * Host canvas: gives the current scene number and previous screen, and receives the
     * showScreen, stop and layout calls.
     */
    public ScreenSwitcher canvas;
    /**
     * Shared game state. It supplies the fonts, progress and save data, and is written when a menu
     * choice starts play or changes a setting.
     */
    public GameState state;
    /**
     * Screen size, captured once in the constructor. Most layouts below centre a 176 by 208 area
     * inside it using these two values.
     */
    public int width;
    public int height;
    /**
     * Counts paints: draw() increments it, and update() also increments it on the loading scene.
     * start() resets it to 0. Scenes 1 and 10 use it as a timer, and the code underline blinks on
     * its even values.
     */
    public int frame;
    /**
     * Reused by scene: the title entries in scene 3, the three setting values in scene 4, and the
     * wrapped text lines handed to the scroll panel in scenes 5 to 8.
     */
    public String[] menuItems;
    /**
     * Selected index in scene 3's current list: menuItems, slotItems, saveNames, the import/export
     * line, or the code position 0 to 9.
     */
    public byte cursor;
    /**
     * Selected settings line in scene 4: 0 for difficulty, 1 for sound, 2 for vibration. Up and
     * down also move it in other scenes, but only scene 4 reads it.
     */
    public byte row;
    /**
     * Soft-key captions. paintSoftKeys draws a button only for a caption whose measured width is
     * not zero.
     */
    public String leftLabel;
    public String rightLabel;
    /**
     * Sub-state of scene 3 as drawn in draw(): 0 title list, 1 slot list, 2 encounter level list,
     * 3 clear-save prompt, 4 import/export choice, 5 code entry, 6 code display, 7 wrong-code
     * note, 8 import-success note.
     */
    public byte mode;
    /**
     * Last pressed key code, cleared to 0 on release. update() repeats scrolling and digit cycling
     * while it is held, and draw() uses it to nudge arrows and speed up the intro and ending
     * scroll.
     */
    public int lastKey;
    /**
     * Settings hint, wrapped in start() to the screen width minus 30 pixels.
     */
    public String[] helpLines;
    /**
     * Second-level list under the title menu. It gains a leading load-save entry when
     * state.chapter is above zero.
     */
    public String[] slotItems;
    /**
     * Indexed by state.difficulty; activateItem clamps that index at 3, the last entry.
     */
    public String[] difficultyNames = {"简单", "正常", "困难", "恶夜"};
    /**
     * Holds 85 characters, so each value in codeDigits ranges from 0 to 84, and update() wraps at
     * exactly those ends.
     */
    public char[] charTable = ".ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-*#/=_()@&?!;:'<>[]%,".toCharArray();
    /**
     * Ten indices into charTable, one per code position. The held up and down keys change them
     * while mode is 5.
     */
    public byte[] codeDigits;
    /**
     * Ten characters rebuilt from codeDigits on each paint in mode 5, then drawn by both mode 5
     * and mode 6.
     */
    public String codeText;

    /**
     * Draws boxed frames and scrolling text. Its scroll offset moves the help, intro and ending
     * text, and it also provides the frame of every small box.
     */
    public ScrollPanel panel;
    // Each entry point only runs while its value matches the one in GuardTable
    public static int paintGuard = 47080, layoutGuard = 47080, tickGuard = 17595, pauseGuard = 18854,
        keyGuard = 50440, actionGuard = 53793;

    /**
     * Captures the canvas size once and creates the scroll panel. The per-scene setup is left to
     * start(), which is expected to run before update() or draw().
     */
    public MenuScreen(ScreenSwitcher canvas, GameState state) {
        this.canvas = canvas;
        this.state = state;
        this.width = canvas.getWidth();
        this.height = canvas.getHeight();

        canvas.layout(false, 0);
        this.panel = new ScrollPanel();
        this.frame = 0;
    }

    /**
     * Runs on entering a scene. It resets frame, row, mode and both captions, and restores cursor
     * from state.savedCursor so the title list reopens on the entry last chosen. It then builds
     * the lists, text and captions the current scene needs.
     */
    public final void start() {
        if (layoutGuard != GuardTable.values[9]) return;

        // Text box inside the centred 176 by 208 backdrop, used by the intro and ending. On a 176
        // by 208 screen it gives left 20, top 20, right 125 and bottom 185.
        int l2 = (width - 176) / 2 + 20;
        int t4 = (height - 208) / 2 + 20;
        int r8 = (width - 176) / 2 + 125;
        int b6 = (height - 208) / 2 + 185;
        // Full-screen text box for help and about. It has a 15-pixel side margin and a top at 38,
        // below the 25-pixel title area. Its bottom is 32 pixels above the screen edge, which
        // leaves room for the 20-pixel soft-key buttons.
        int l1 = 15;
        int t1 = 38;
        int r1 = width - 13;
        int b1 = height - 20 - 12;
        this.frame = 0;
        this.cursor = state.savedCursor;
        this.row = 0;
        this.mode = 0;
        this.leftLabel = "";
        this.rightLabel = "";

        canvas.layout(false, 0);
        switch (canvas.getCurrentScene()) {
            case 0:
                // Save slot names are loaded on the sound prompt as well as on the main menu. Both
                // captions here answer the sound question.
                loadSaveSlots();
                this.leftLabel = "是";
                this.rightLabel = "否";
                break;

            case 1:
                this.leftLabel = "是";
                this.rightLabel = "否";
                break;

            case 3: {
                loadSaveSlots();
                this.mode = 0;
                this.leftLabel = "选择";
                this.rightLabel = "退出";
                // With a saved chapter, the list starts with a load entry naming it; chapter 3
                // gives 读取存档: 关卡3. activateItem rebuilds the same string to recognise the entry,
                // so both places must keep the same text.
                if (state.chapter > 0) {
                    slotItems = new String[]{"读取存档: 关卡" + Math.abs(state.chapter), "故事模式",
                        "遭遇模式", "清除存档"};
                } else {
                    slotItems = new String[]{"故事模式", "遭遇模式", "清除存档"};
                }
            }
            // the title menu is built for the save screen as well

            case 2: {
                // Music restarts on scene 2 always, and on scene 3 only when coming from screen 9.
                if (canvas.getCurrentScene() == 2 ||
                    canvas.previousScreen == 9) {
                    SoundEffects.stopAll();
                    SoundEffects.play(0, true);
                }

                // Phase 7 puts a return-to-game entry first, which shifts every other title entry
                // down by one index. activateItem matches entries by text, so it is unaffected.
                if (state.phase == 7) {
                    menuItems = new String[]{"返回游戏", "开始游戏", "设置", "帮助", "关于"};
                } else {
                    menuItems = new String[]{"开始游戏", "设置", "帮助", "关于"};
                }
            }
            break;

            case 4: {
                // The three values sit in the same order as the rows that draw(), activateItem and
                // the left key use: difficulty, sound, vibration.
                menuItems = new String[]{difficultyNames[state.difficulty],
                    SoundEffects.isSoundEnabled() ? "开启" : "关闭",
                    SoundEffects.isVibrationEnabled() ? "开启" : "关闭"};
                // The hint is wrapped to the full-screen text width, the screen width minus 2
                // times 15.
                helpLines = state.font.wrapText(
                    "进行游戏前请选择难度".toCharArray(), width - l1 * 2);
                this.leftLabel = "选择";
                this.rightLabel = "确认";
            }
            break;

            // Help and about share one layout: the text is wrapped to the box width and loaded
            // into the panel with the full-screen rectangle. Only a back caption is shown.
            case 5:
            case 6: {
                if (canvas.getCurrentScene() == 6) {
                    menuItems = state.font.wrapText(
                        "Sampleworks\n幻想战争: 复仇\nV.1.0.1\n\n游戏由Sampleworks公司制作发行. \n(C)Sampleworks 2005.\n 版权所有.\n\n中文版本由NORTHSTAR汉化组的lumen和青柳共同为你汉化,该游戏使用了Halo汉化,欢迎使用."
                            .toCharArray(), width - l1 * 2);
                } else {
                    menuItems = state.font.wrapText(
                        ("克莱忍受不住极度的怨恨,他决心要展开复仇计划.\n" +
                            "你要帮助他歼灭所有皇家军队,把幻想世界卷入黑暗之中.\n\n" +
                            "游戏中要完成每一个任务,围攻敌人可以加强攻击效果.与同伴并肩作战可以减轻伤亡,并可以帮助同伴摆脱困境.\n\n" +
                            "如果你完成了全部关卡,你就可以向更高的难度挑战.\n\n" +
                            "控制:\n" +
                            "[2]/[上]: 上移\n" +
                            "[8]/[下]: 下移\n" +
                            "[4]/[左]: 左移\n" +
                            "[6]/[右]: 右移\n" +
                            "[#]/[5]/[中]: 确认\n" +
                            "[0]: 取消\n" +
                            "[9]: 下一位战士\n" +
                            "[左软键]:主菜单\n" +
                            "[右软键]: 暂停\n\n" +
                            "命: 生命\n" +
                            "法: 法力\n" +
                            "级: 等级\n" +
                            "经: 经验\n" +
                            "力: 力量\n" +
                            "防: 防御").toCharArray(), width - l1 * 2);

                }

                // The panel receives the wrapped lines and the rectangle l1, t1, r1, b1 followed
                // by 11. The intro and ending pass their own backdrop rectangle in the same shape.
                panel.init(menuItems, true, new int[]{l1, t1, r1, b1, 11}, state, false);
                this.rightLabel = "返回";
            }
            break;

            case 7:
            // In the intro and ending, the leading blank lines hold the story text back while
            // draw() scrolls the panel upward a few pixels each frame. update() leaves the scene
            // once panel.isAtEnd() reports the scroll is finished.
            case 8: {
                if (canvas.getCurrentScene() == 7) {
                    menuItems = state.font.wrapText(
                        ("\n\n\n\n" +
                            "\n\n\n\n" +
                            "\n\n\n\n" +
                            "\n\n\n\n" +
                            "\n" +
                            "一次巨大的地震,使被囚禁在暗界里的克莱苏醒了.\n\n克莱自从被皇家军队击败的那天起,他就计划着要复仇,并控制幻想世界.\n\n" +
                            "拥有强大魔法力量的他,自信的向圣洁牧师宣战.\n\n幻想世界的命运将掌握在谁的手中呢?").toCharArray(),
                        width - l2 * 2);

                    panel.init(menuItems, false, new int[]{l2, t4, r8, b6, 11}, state, false);
                    this.leftLabel = canvas.getCurrentScene() == 7 ? "开始" : "完成";
                } else {
                    // The ending silences all sound before its credits scroll begins.
                    SoundEffects.stopAll();
                    menuItems = state.font.wrapText(
                        (
                            "\n\n\n\n" +
                            "\n\n\n\n" +
                            "\n\n\n\n" +
                            "\n\n\n\n" +
                            "\n\n" +
                            "幻想世界最终跌入克莱的魔掌,圣洁牧师被活活的烧成灰烬.从前的恶魔被唤醒了,世界充满了鲜血和黑暗.\n\n" +
                            "克莱决定要结婚,现在他要找新娘.很多女孩被迫去城堡,其中包括....\n\n\n" +
                            
                            "      (制作组)\n\n\n          ember\n\n\n\n          KK\n\n\n\n"+
                            "          JJ\n\n\n\n          阿远\n\n\n\n          tidal\n\n\n\n"+
                            "          318\n\n\n\n          lumen\n\n\n\n          等等\n\n\n\n" +                            

                            "故事构想\n"+
                            "  Alice Moss\n  Beth Lane\n\n"+
                            "程序\n  Carl Reed\n  Dora Vale\n\n"+                            
                            "图像设计\n  Evan Holt\n  Finch\n\n"+                            
                            "制作发行\n  SAMPLEWORKS 2005\n\n"+
                            "感谢你的使用!").toCharArray(), width - l2 * 2);

                    panel.init(menuItems, false, new int[]{l2, t4, r8, b6, 11}, state, false);
                    this.leftLabel = "完成";
                }
            }
            break;

            case 10:
                break;

            default:
                break;
        }
    }

    /**
     * Per-tick logic: timed exits from the splash and loading scenes, held-key repeats for code
     * entry and help scrolling, and the exit from the intro or ending once the panel has scrolled
     * to its end.
     */
    public final void update() {
        if (tickGuard != GuardTable.values[10]) return;

        switch (canvas.getCurrentScene()) {
            case 0:
                break;

            case 1:
                // frame advances in draw(), so the splash image stays for 38 paints before the
                // press-any-key scene.
                if (this.frame > 37) {
                    canvas.showScreen((byte) 2);
                }
                break;

            case 2:
                break;

            case 10:
                // On this scene both update() and draw() add to frame. The switch to screen 9
                // comes once the combined count passes 3, for example after two ticks and two
                // paints.
                if (++this.frame > 3) {
                    canvas.showScreen((byte) 9);
                }
                break;

            case 3: {
                switch (mode) {
                    // During code entry a held down key (-2 or 8) steps the digit at cursor
                    // forward, and a held up key (-1 or 2) steps it back. It wraps 84 to 0 and 0
                    // to 84, so the digit always indexes inside charTable.
                    case 5: {
                        switch (lastKey) {
                            case -2:
                            case 56:
                                codeDigits[this.cursor]++;
                                if (codeDigits[this.cursor] > 84) {
                                    codeDigits[this.cursor] = 0;
                                }
                                break;

                            case -1:
                            case 50:
                                codeDigits[this.cursor]--;
                                if (codeDigits[this.cursor] < 0) {
                                    codeDigits[this.cursor] = 84;
                                }
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
            break;

            case 4:
                break;

            case 8:
            case 7:
                // The intro continues to the loading scene; the ending returns to the main menu.
                if (panel.isAtEnd()) {
                    canvas.showScreen(canvas.getCurrentScene() == 7 ? (byte) 10 : (byte) 3);
                }
                break;

            // Help text keeps scrolling by 9 on every tick while down or up is held. onKeyPressed
            // gives the first step of the same amount.
            case 5: {
                switch (lastKey) {
                    case -2:
                    case 56:
                        panel.scroll(-9);
                        break;

                    case -1:
                    case 50:
                        panel.scroll(9);
                }
            }
            break;

            default:
                break;
        }
    }

    public final void pause() {
        if (pauseGuard != GuardTable.values[11]) return;
    }

    /**
     * Clearing lastKey stops every held-key repeat in update(), and the arrow nudges and faster
     * scroll in draw().
     */
    public final void onKeyReleased(int keyCode) {
        if (keyGuard != GuardTable.values[12]) return;

        lastKey = 0;
    }

    /**
     * Routes a key press by scene. -6 and -7 pair with the left and right captions drawn by
     * paintSoftKeys. Digit keys arrive as their character codes, 48 for 0 up to 56 for 8, matching
     * the help text's [0], [2], [4], [5], [6] and [8]. -1 to -5 are up, down, left, right and
     * centre, and 35 is #.
     */
    public final void onKeyPressed(int keyCode) {
        if (keyGuard != GuardTable.values[12]) return;

        // Stored before routing so that update() and draw() can react to the key for as long as it
        // stays down.
        lastKey = keyCode;
        switch (canvas.getCurrentScene()) {
            case 0:
                // The left key answers yes and turns sound on; the right key answers no. Either
                // answer moves on to the splash scene.
                if (keyCode == -6) {
                    SoundEffects.setSoundEnabled(true);
                    canvas.showScreen((byte) 1);
                } else if (keyCode == -7) {
                    SoundEffects.setSoundEnabled(false);
                    canvas.showScreen((byte) 1);
                }
                break;

            case 1:
                break;

            // Any key leaves the press-any-key title for the main menu.
            case 2:
                canvas.showScreen((byte) 3);
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 3:
                // Scenes 3 to 8 share one key map: the right soft key or 0 goes back, and the left
                // soft key, centre, # or 5 selects.
                switch (keyCode) {
                    case -7:
                    case 48:
                        goBack();
                        break;

                    case -6:
                    case -5:
                    case 35:
                    case 53:
                        activateItem();
                        break;

                    // Right (or 6): in settings it raises the value on the current row through
                    // activateItem. In code entry it moves the cursor one position right, stopping
                    // at position 9, the last of ten.
                    case -4:
                    case 54:
                        if (4 == canvas.getCurrentScene()) {
                            activateItem();
                        }
                        if (mode == 5 && this.cursor < 9) {
                            this.cursor++;
                        }
                        break;

                    // Left (or 4): in settings, row 0 lowers difficulty down to 0, while the sound
                    // and vibration rows simply toggle through activateItem. In code entry it
                    // moves the cursor left, stopping at 0.
                    case -3:
                    case 52:
                        if (4 == canvas.getCurrentScene()) {
                            switch (row) {
                                case 0:
                                    if (state.difficulty > 0) {
                                        state.difficulty--;
                                        menuItems[0] = difficultyNames[state.difficulty];
                                    }
                                    break;

                                default:
                                    activateItem();
                            }
                        }
                        if (mode == 5 && this.cursor > 0) {
                            this.cursor--;
                        }
                        break;

                    // Down (or 8) in modes 0 and 1 advances cursor and row through the active
                    // list, stopping at its last entry. On scene 4 only row moves, bounded by the
                    // three settings. On help it also scrolls the text one step.
                    case -2:
                    case 56:
                        switch (this.mode) {
                            case 0:
                            case 1:
                                if (4 != canvas.getCurrentScene() &&
                                    cursor < (mode == 1 ? slotItems : menuItems).length - 1) {
                                    this.cursor++;
                                }
                                if (row < (mode == 1 ? slotItems :
                                    menuItems).length - 1) {
                                    this.row++;
                                }
                                if (5 == canvas.getCurrentScene()) {
                                    panel.scroll(-9);
                                }
                                break;

                            // Mode 2 walks the encounter list held in state.saveNames.
                            case 2:
                                if (4 != canvas.getCurrentScene() &&
                                    cursor < state.saveNames.length - 1) {
                                    this.cursor++;
                                }
                                break;

                            // Import/export has only two lines, so down can only move the cursor
                            // from 0 to 1.
                            case 4:
                                if (cursor == 0) {
                                    this.cursor++;
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    // Up (or 2) lowers cursor and row toward 0 in modes 0, 1, 2 and 4. Other modes
                    // fall to the default and do nothing here; code digits are handled by
                    // update().
                    case -1:
                    case 50:
                        switch (this.mode) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                                if (4 != canvas.getCurrentScene() &&
                                    cursor > 0) {
                                    this.cursor--;
                                }
                                if (row > 0) {
                                    this.row--;
                                }
                                if (5 == canvas.getCurrentScene()) {
                                    panel.scroll(9);
                                }
                                break;

                            default:
                                break;
                        }
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Paints the current scene. Scenes 2 to 8 share a backdrop: a solid fill plus image 6 placed
     * as a centred 176 by 208 panel. Each then positions its boxes relative to the panel's bottom
     * edge at (height + 208) / 2, and the soft keys are drawn last.
     */
    public final void draw(Painter g) {
        if (paintGuard != GuardTable.values[8]) return;

        canvas.layout(false, 0);
        // Incremented once per paint; it drives the splash timer and the blinking code underline.
        frame++;

        switch (canvas.getCurrentScene()) {
            case 0:
                // The sound prompt appears from the second paint after start(); the first paint
                // only resets the clip.
                if (frame > 1) {
                    g.setColorValue(0xff842e61);
                    g.fillRect(0, 0, width, height);

                    paintSoftKeys(g);
                    g.resetClip();

                    // A 95 by 23 box centred on screen, with the question centred 4 pixels above
                    // the middle.
                    panel.drawFrame(g, (width - 95) / 2,
                        (height - 23) / 2 - 1, 95, 23);

                    state.labelFont.drawAligned(g, width / 2, height / 2 - 4,
                        "开启声音?",
                        (byte) 1);
                }
                g.resetClip();
                break;

            case 1:
                g.setColorValue(0xffffffff);
                g.fillRect(0, 0, width, height);

                // Image index 21 is centred on a white screen, using its own width and height.
                g.drawImage(12 + 9, (width - g.imageWidth(12 + 9)) / 2, (height -
                    g.imageHeight(12 + 9)) / 2);

                break;

            case 2:
            case 3:
            case 8:
            case 7:
            case 5:
            case 6:
            case 4:
                // Help and about repaint the backdrop only while the panel's needsRedraw flag is
                // false; the other scenes in this group repaint it every frame.
                if (!((canvas.getCurrentScene() == 5 || canvas.getCurrentScene() == 6) &&
                    panel.needsRedraw)) {

                    g.resetClip();
                    g.setColorValue(0xff842e61);
                    g.fillRect(0, 0, width, height);
                    g.drawImage(6, (width - 176) / 2,
                        (height - 208) / 2);
                }
                g.resetClip();

                switch (canvas.getCurrentScene()) {
                    case 3:
                        // Only the selected title entry is shown, in a 95 by 21 box with its text
                        // 35 pixels above the panel bottom. On a 208-pixel-high screen that is y
                        // 173, with the box centred on the font's line height.
                        switch (mode) {
                            case 0:
                                panel.drawFrame(g, (width - 95) / 2,
                                    (height + 208) / 2 - 35 - 1 - (21 - state.font.getLineHeight()) / 2,
                                    95, 21);

                                state.labelFont.drawAligned(g, width / 2,
                                    (height + 208) / 2 - 35,
                                    menuItems[cursor],
                                    (byte) 1);

                                // The up arrow appears only when an earlier entry exists, and the
                                // down arrow only when a later one does. Each arrow shifts one
                                // pixel while its own key is held.
                                if (cursor > 0) {
                                    g.drawTiles(23,
                                        (width - 10) / 2,
                                        (height + 208) / 2 - 35 - 1 - (21 - state.font.getLineHeight()) / 2 - 7 + (lastKey == -1 || lastKey == 50 ? 1 : 0),
                                        9, 6,
                                        0, -12, 2);
                                }
                                if (cursor < menuItems.length - 1) {
                                    g.drawFrame(23,
                                        (width - 10) / 2,
                                        (height + 208) / 2 - 35 - 1 + (21 + state.font.getLineHeight()) / 2 + 1 + (lastKey == -2 || lastKey == 56 ? 1 : 0),
                                        9, 6,
                                        0, -12);
                                }
                                break;

                            // The slot list uses the same layout in a wider, 130-pixel box, which
                            // fits longer entries such as the load-save line.
                            case 1:
                                panel.drawFrame(g, (width - 130) / 2,
                                    (height + 208) / 2 - 35 - 1 - (21 - state.font.getLineHeight()) / 2,
                                    130, 21);

                                state.labelFont.drawAligned(g, width / 2,
                                    (height + 208) / 2 - 35,
                                    slotItems[cursor],
                                    (byte) 1);
                                if (cursor > 0) {
                                    g.drawTiles(23,
                                        (width - 10) / 2,
                                        (height + 208) / 2 - 35 - 1 - (21 - state.font.getLineHeight()) / 2 - 7 + (lastKey == -1 || lastKey == 50 ? 1 : 0),
                                        9, 6,
                                        0, -12, 2);
                                }
                                if (cursor < slotItems.length - 1) {
                                    g.drawFrame(23,
                                        (width - 10) / 2,
                                        (height + 208) / 2 - 35 - 1 + (21 + state.font.getLineHeight()) / 2 + 1 + (lastKey == -2 || lastKey == 56 ? 1 : 0),
                                        9, 6,
                                        0, -12);
                                }
                                break;

                            case 2:
                                // Encounter levels are listed only once unlockLevel is positive.
                                // Until then a 110 by 37 box says story mode must be completed
                                // first, and activateItem ignores select on this list.
                                if (state.unlockLevel > 0) {
                                    panel.drawFrame(g, (width - 160) / 2,
                                        (height + 208) / 2 - 30 - 1 - (21 - state.font.getLineHeight()) / 2,
                                        160, 21);
                                    state.labelFont.drawString(g,
                                        (width - 160) / 2 + 10,
                                        (height + 208) / 2 - 30,
                                        state.saveNames[cursor]);
                                    if (cursor > 0) {
                                        g.drawTiles(23,
                                            (width - 10) / 2,
                                            (height + 208) / 2 - 30 - 1 - (21 - state.font.getLineHeight()) / 2 - 7,
                                            9, 6,
                                            0, -12, 2);
                                    }
                                    if (cursor < state.saveNames.length - 1) {
                                        g.drawFrame(23,
                                            (width - 10) / 2,
                                            (height + 208) / 2 - 30 - 1 + (21 + state.font.getLineHeight()) / 2 + 1,
                                            9, 6,
                                            0, -12);
                                    }
                                } else {
                                    panel.drawFrame(g, (width - 110) / 2,
                                        (height + 208) / 2 - 38 - 1 - (29 - state.font.getLineHeight()) / 2,
                                        110, 37);
                                    state.labelFont.drawString(g,
                                        (width - 110) / 2 + 13,
                                        (height + 208) / 2 - 40,
                                        "完成故事模式才能");
                                    state.labelFont.drawString(g,
                                        (width - 110) / 2 + 13,
                                        (height + 208) / 2 - 40 + 13,
                                        "进行遭遇模式.");
                                }
                                break;

                            // Clear-save warning: three centred lines, 11 pixels apart, in a 100
                            // by 48 box that ends 15 pixels above the panel bottom.
                            case 3:
                                panel.drawFrame(g, (width - 100) / 2,
                                    (height + 208) / 2 - 15 - 48,
                                    100, 48);

                                String[] s =
                                    {"此操作将清除", "游戏存档.", "你确定吗?"};
                                for (int i = 0; i < s.length; i++) {
                                    state.labelFont.drawAligned(g,
                                        width / 2,
                                        (height + 208) / 2 - 15 - 48 + 8 + 11 * i, s[i],
                                        (byte) 1);
                                }

                                break;

                            case 4:
                                panel.drawFrame(g, (width - 120) / 2,
                                    (height + 208) / 2 - 20 - 33, 120, 33);

                                state.labelFont.drawAligned(g, width / 2,
                                    (height + 208) / 2 - 20 - 33 + 10,
                                    "导入游戏", (byte) 1);

                                state.labelFont.drawAligned(g, width / 2,
                                    (height + 208) / 2 - 20 - 33 + 10 + 8,
                                    "导出游戏", (byte) 1);

                                g.drawFrame(23,
                                    width / 2 - 50,
                                    (height + 208) / 2 - 21 - 33 + 8 + 8 * cursor, 6, 9,
                                    -9, -10);
                                break;
                            // The code string is rebuilt on each paint, so digit changes made in
                            // update() show at once.
                            case 5:
                                codeText =
                                    String.valueOf(charTable[codeDigits[0]]) +
                                    charTable[codeDigits[1]] +
                                    charTable[codeDigits[2]] +
                                    charTable[codeDigits[3]] +
                                    charTable[codeDigits[4]] +
                                    charTable[codeDigits[5]] +
                                    charTable[codeDigits[6]] +
                                    charTable[codeDigits[7]] +
                                    charTable[codeDigits[8]] +
                                    charTable[codeDigits[9]];
                                // the code panel is drawn for both code modes
                            case 6:
                                panel.drawFrame(g, (width - 120) / 2,
                                    (height + 208) / 2 - 20 - 33, 120, 33);

                                state.labelFont.drawAligned(g, width / 2,
                                    (height + 208) / 2 - 20 - 33 + 10, "代码:",
                                    (byte) 1);

                                state.font.drawAligned(g, width / 2,
                                    (height + 208) / 2 - 20 - 33 + 10 + 8,
                                    codeText, (byte) 1);

                                // On even frames in entry mode, a red line underlines the
                                // character at cursor. Because the code is centred, its left edge
                                // is (width minus full text width) / 2. The line runs from that
                                // edge plus the width of the first cursor characters plus 1, to
                                // the edge plus the width of the first cursor + 1 characters. It
                                // sits 6 pixels below the code line.
                                if (frame % 2 == 0 && mode == 5) {
                                    g.setColorValue(0xffff0000);
                                    g.drawLine((width - state.font.measureString(codeText)) /
                                        2 +
                                        state.font.measureString(codeText.substring(0,
                                        cursor)) + 1, (height + 208) /
                                        2 -
                                        20 - 33 + 10 + 8 + 6,
                                        (width - state.font.measureString(codeText)) /
                                        2 +
                                        state.font.measureString(codeText.substring(0,
                                        cursor + 1)), (height + 208) /
                                        2 -
                                        20 - 33 + 10 + 8 + 6);
                                }
                                break;
                            case 7:
                            case 8:


                                String[] s1;
                                if (mode == 7) {
                                    s1 =
                                        new String[]{"代码不正确.", "请输入 ",
                                            "正确代码."};
                                } else {
                                    s1 =
                                        new String[]{"导入成功.",
                                            "开始故事模式或者",
                                            "开始遭遇模式",
                                            "进入游戏存档."};
                                }

                                panel.drawFrame(g, (width - 120) / 2,
                                    (height + 208) / 2 - 20 - (57 + (s1.length - 4) *
                                    11), 120, 57 + (s1.length - 4) * 11);

                                for (int i = 0; i < s1.length; i++) {
                                    state.labelFont.drawString(g,
                                        (width - 120) / 2 + 9,
                                        (height + 208) / 2 - 20 -
                                        (57 + (s1.length - 4) * 11) + 7 + i * 12,
                                        s1[i]);
                                }
                                break;
                        }
                        break;

                    case 2:
                        panel.drawFrame(g, (width - 95) / 2,
                            (height + 208) / 2 - 35 - 1 - (21 - state.font.getLineHeight()) / 2,
                            95, 21);

                        // The prompt blinks by clock time rather than by frame: it is shown while
                        // the millisecond clock modulo 600 is above 300, roughly 300 ms on and 300
                        // ms off.
                        if (System.currentTimeMillis() % 600 > 300) {
                            state.labelFont.drawAligned(g, width / 2,
                                (height + 208) / 2 - 35,
                                "请按任意键",
                                (byte) 1);
                        }
                        break;

                    // Settings: a title box at the top and a body box below it. Three label and
                    // value rows sit 13 pixels apart starting 31 above the screen centre, with
                    // labels centred at width / 2 - 30 and values at width / 2 + 25.
                    case 4:
                        panel.drawFrame(g, (width - 90) / 2, 5, 90, 20);

                        g.resetClip();
                        panel.drawFrame(g, 0, 25, width,
                            height - 5 - 20 -
                            20);

                        state.labelFont.drawAligned(g, width / 2, 12, "设置",
                            (byte) 1);

                        state.font.drawAligned(g, width / 2 - 30,
                            height / 2 - 31,
                            "难度", (byte) 1);
                        state.font.drawAligned(g, width / 2 + 25,
                            height / 2 - 31,
                            menuItems[0], (byte) 1);
                        state.font.drawAligned(g, width / 2 - 30,
                            height / 2 - 31 + 13,
                            "声音", (byte) 1);
                        state.font.drawAligned(g, width / 2 + 25,
                            height / 2 - 31 + 13,
                            menuItems[1], (byte) 1);
                        state.font.drawAligned(g, width / 2 - 30,
                            height / 2 - 31 + 13 * 2,
                            "振动", (byte) 1);
                        state.font.drawAligned(g, width / 2 + 25,
                            height / 2 - 31 + 13 * 2,
                            menuItems[2], (byte) 1);

                        // The marker height follows the selected row, 2 pixels above each value
                        // line: height / 2 - 33, -20 or -7. Arrows are placed 8 pixels left and 3
                        // pixels right of the centred value text, so they hug values of any width.
                        int y =
                            0;
                        switch (row) {
                            case 0:
                                y = height / 2 - 33;
                                break;
                            case 1:
                                y = height / 2 - 20;
                                break;
                            case 2:
                                y = height / 2 - 7;
                                break;
                        }

                        g.drawTiles(23, width / 2 + 25 -
                            state.font.measureString(menuItems[row]) / 2 - 8,
                            y,
                            6, 9, -9, -10,
                            1);
                        g.drawFrame(23, width / 2 + 25 +
                            state.font.measureString(menuItems[row]) / 2 + 3,
                            y,
                            6, 9, -9, -10);

                        // Hint lines start 7 pixels below the centre and are 8 pixels apart. Every
                        // line uses the left offset computed from the first line's width.
                        for (int i = 0; i < helpLines.length; i++) {
                            state.font.drawString(g, (width -
                                state.font.measureString(helpLines[0])) / 2,
                                height / 2 + 7 + i * 8,
                                helpLines[i]);
                        }

                        paintSoftKeys(g);

                        break;

                    case 5:
                    case 6:
                        // The frame, text and title of help or about are drawn only while the
                        // panel does not flag needsRedraw.
                        if (!panel.needsRedraw) {
                            panel.drawFrame(g, (width - 90) / 2, 5, 90, 20);

                            g.resetClip();
                            panel.drawFrame(g, 0, 25, width,
                                height - 5 -
                                20 - 20);
                            panel.drawText(g);
                            state.labelFont.drawAligned(g, width / 2, 12,
                                canvas.getCurrentScene() == 5 ? "帮助" : "关于",
                                (byte) 1);
                            paintSoftKeys(g);
                        }
                        break;

                    // Intro and ending: the text panel is drawn inside the backdrop, then the band
                    // above the backdrop is refilled with the background colour, covering anything
                    // drawn there.
                    case 8:
                    case 7:
                        panel.drawFrame(g, (width - 176) / 2 + 10,
                            (height - 208) / 2 + 10, 156, 188);
                        panel.drawText(g);

                        g.resetClip();

                        g.setColorValue(0xff842e61);
                        g.fillRect(0, 0, width, (height - 208) / 2);

                        // The ending adds seven sprites from image 34, placed 370 to 650 pixels
                        // below the backdrop top in 40-pixel steps and moving with scrollOffset.
                        // The fifth drawFrame argument steps by -30 for each one. Each sprite is
                        // drawn only while its top is more than 20 pixels below the backdrop top
                        // and its top plus 18 is above the backdrop bottom.
                        if (canvas.getCurrentScene() == 8) {

                            if (panel.scrollOffset +
                                (height - 208) / 2 + 370 >
                                (height - 208) / 2 +
                                20 &&
                                panel.scrollOffset +
                                (height - 208) / 2 + 370 +
                                18 <
                                (height + 208) / 2) {
                                g.drawFrame(34, (width - 176) /
                                    2 + 20,
                                    panel.scrollOffset +
                                    (height - 208) / 2 + 370,
                                    30, 30,
                                    0, 0);
                            }
                            if (panel.scrollOffset +
                                (height - 208) / 2 + 410 >
                                (height - 208) / 2 +
                                20 &&
                                panel.scrollOffset +
                                (height - 208) / 2 + 410 +
                                18 <
                                (height + 208) / 2) {
                                g.drawFrame(34, (width - 176) /
                                    2 + 20,
                                    panel.scrollOffset +
                                    (height - 208) / 2 + 410,
                                    30, 30,
                                    -30, 0);
                            }
                            if (panel.scrollOffset +
                                (height - 208) / 2 + 450 >
                                (height - 208) / 2 +
                                20 &&
                                panel.scrollOffset +
                                (height - 208) / 2 + 450 +
                                18 <
                                (height + 208) / 2) {
                                g.drawFrame(34, (width - 176) /
                                    2 + 20,
                                    panel.scrollOffset +
                                    (height - 208) / 2 + 450,
                                    30, 30,
                                    -60, 0);
                            }
                            if (panel.scrollOffset +
                                (height - 208) / 2 + 490 >
                                (height - 208) / 2 +
                                20 &&
                                panel.scrollOffset +
                                (height - 208) / 2 + 490 +
                                18 <
                                (height + 208) / 2) {
                                g.drawFrame(34, (width - 176) /
                                    2 + 20,
                                    panel.scrollOffset +
                                    (height - 208) / 2 + 490,
                                    30, 30,
                                    -90, 0);
                            }
                            if (panel.scrollOffset +
                                (height - 208) / 2 + 530 >
                                (height - 208) / 2 +
                                20 &&
                                panel.scrollOffset +
                                (height - 208) / 2 + 530 +
                                18 <
                                (height + 208) / 2) {
                                g.drawFrame(34, (width - 176) /
                                    2 + 20,
                                    panel.scrollOffset +
                                    (height - 208) / 2 + 530,
                                    30, 30,
                                    -120, 0);
                            }
                            if (panel.scrollOffset +
                                (height - 208) / 2 + 570 >
                                (height - 208) / 2 +
                                20 &&
                                panel.scrollOffset +
                                (height - 208) / 2 + 570 +
                                18 <
                                (height + 208) / 2) {
                                g.drawFrame(34, (width - 176) /
                                    2 + 20,
                                    panel.scrollOffset +
                                    (height - 208) / 2 + 570,
                                    30, 30,
                                    -150, 0);
                            }
                            if (panel.scrollOffset +
                                (height - 208) / 2 + 610 >
                                (height - 208) / 2 +
                                20 &&
                                panel.scrollOffset +
                                (height - 208) / 2 + 610 +
                                18 <
                                (height + 208) / 2) {
                                g.drawFrame(34, (width - 176) /
                                    2 + 20,
                                    panel.scrollOffset +
                                    (height - 208) / 2 + 610,
                                    30, 30,
                                    -180, 0);
                            }
                            if (panel.scrollOffset +
                                (height - 208) / 2 + 650 >
                                (height - 208) / 2 +
                                20 &&
                                panel.scrollOffset +
                                (height - 208) / 2 + 650 +
                                18 <
                                (height + 208) / 2) {
                                g.drawFrame(34, (width - 176) /
                                    2 + 20,
                                    panel.scrollOffset +
                                    (height - 208) / 2 + 650,
                                    30, 30,
                                    -210, 0);
                            }

                            // Redraws the backdrop and panel frame inside a 17-pixel band, from
                            // 191 to 208 pixels below the backdrop top. It then refills the area
                            // below the backdrop, so sprites reaching the lower border are covered
                            // again.
                            g.setClip(0,
                                (height - 208) / 2 + 10 +
                                208 - 20 - 7, width,
                                17);
                            g.drawImage(6, (width - 176) /
                                2,
                                (height - 208) / 2);
                            panel.drawFrame(g, (width - 176) / 2 + 10,
                                (height - 208) / 2 + 10, 156, 188);
                            g.resetClip();

                            g.setColorValue(0xff842e61);
                            g.fillRect(0, (height + 208) / 2,
                                width,
                                (height - 208) / 2);
                        }

                        // The intro or ending scrolls by 2 each frame, or by 5 while down is held.
                        // update() leaves the scene once the panel reports its end.
                        panel.scroll(-2 -
                            (lastKey == 56 ||
                            lastKey == -2 ? 3 : 0));

                        break;
                    default:
                        break;
                }

                g.resetClip();
                paintSoftKeys(g);

                break;

            // Loading box, 69 by 59, with the caption 22 pixels down. Below it, eight small
            // squares 7 pixels apart lie on a row 33 pixels down. Each is a 4-pixel outline whose
            // inside is refilled in the background colour, and the first square gets an extra
            // 6-pixel outline.
            case 10: {
                int[] x = new int[]{
                    10, 17, 24, 31, 38, 45, 52, 59,
                    52, 45, 38, 31, 24, 17, 10,
                    17, 24, 31, 38, 45, 52, 59
                };

                g.resetClip();
                g.setColorValue(0xff842e61);
                g.fillRect(0, 0, width, height);

                new ScrollPanel().drawFrame(g, (width - 69) / 2,
                    (height - 59) / 2,
                    69, 59);
                g.resetClip();

                g.setColorValue(0xffffe6c6);
                for (int i = 0; i < 8; i++) {
                    g.drawRect((width - 69) / 2 + x[i] - 2,
                        (height - 59) / 2 + 33 - 2, 4, 4);
                }
                g.drawRect((width - 69) / 2 + x[0] - 3,
                    (height - 59) / 2 + 33 - 3, 6, 6);

                g.setColorValue(0xff842e61);
                for (int i = 0; i < 8; i++) {
                    g.fillRect((width - 69) / 2 + x[i] - 1,
                        (height - 59) / 2 + 33 - 1, 3, 3);
                }
                g.fillRect((width - 69) / 2 + x[0] - 2,
                    (height - 59) / 2 + 33 - 2, 5, 5);

                state.labelFont.drawAligned(g, width / 2,
                    (height - 59) / 2 + 22,
                    "加载中", (byte) 1);

                break;
            }
        }
    }

    /**
     * Draws a 50 by 20 button at each bottom corner for the left and right captions. Scenes 2, 3
     * and 8 align the buttons to the bottom edge of the 176-pixel backdrop; the other scenes use
     * the screen corners. The local width shadows the field, so the screen size is read through
     * this.width.
     */
    public final void paintSoftKeys(Painter g) {
        if (layoutGuard != GuardTable.values[9]) return;

        int x;
        int width;
        int y;

        switch (canvas.getCurrentScene()) {
            case 8:
            case 3:
            case 2:
                x = (this.width - 176) / 2;
                width = 176;
                y = (this.height + 208) / 2;
                break;

            default:
                x = 0;
                width = this.width;
                y = height;
                break;
        }

        // Each caption's text is centred 25 pixels in from its side and 7 pixels below the button
        // top.
        if (state.labelFont.measureString(leftLabel) != 0) {
            g.resetClip();
            panel.drawFrame(g, x, y - 20, 50, 20);
            state.labelFont.drawAligned(g, x + 25, y - 20 + 7, leftLabel,
                (byte) 1);
        }

        if (state.labelFont.measureString(rightLabel) != 0) {
            g.resetClip();
            panel.drawFrame(g, x + width - 50, y - 20, 50, 20);
            state.labelFont.drawAligned(g, x + width - 25, y - 20 + 7,
                rightLabel, (byte) 1);
        }
    }

    /**
     * Handles the back key. In scene 3 it climbs one level of the sub-menu chain, or stops the
     * canvas from the title list. Settings, help and about return to the main menu, except that
     * settings in phase 6 go to the loading scene instead.
     */
    public final void goBack() {
        if (actionGuard != GuardTable.values[13]) return;

        switch (canvas.getCurrentScene()) {
            case 0:
                break;
            case 2:
                break;

            case 10:
                break;

            case 3:
                // Both captions are reset before the mode switch; the title-list branch then
                // replaces the right one with the exit caption.
                leftLabel = "选择";
                rightLabel = "返回";
                switch (mode) {
                    case 0:
                        canvas.stop();
                        break;

                    // Returns to the title list with the cursor on the entry whose text matches,
                    // found by a linear search. If no entry matches, the cursor keeps its value.
                    case 1:
                        // Select cursor to correct item
                        for (int i = 0; i < menuItems.length; i++) {
                            if (menuItems[i].equals(mode == 4 ? "代码" : "开始游戏")) {
                                this.cursor = (byte) i;
                                break;
                            }
                        }
                        mode = 0;
                        rightLabel = "退出";
                        break;

                    case 2:
                    case 3:
                        // Leaving the encounter list or the clear-save prompt restores the slot
                        // cursor that activateItem stored in savedCursor.
                        mode = 1;
                        this.cursor = state.savedCursor;
                        break;

                    case 4:
                        break;
                    case 5:
                        break;
                }
                break;

            // In phase 6, leaving settings moves the phase to 4 and goes to the loading scene; in
            // any other phase it returns to the main menu.
            case 4:
                if (state.phase == 6) {
                    state.phase = 4;
                    canvas.showScreen((byte) 10);
                } else {
                    canvas.showScreen((byte) 3);
                }
                break;

            case 5:
            case 6:
                canvas.showScreen((byte) 3);
                break;

            case 8:
            case 7:
                break;
        }
    }

    /**
     * Handles select. In modes 0 and 1 of scene 3 it acts on the selected entry's text rather than
     * its index, so lists that grow or shrink with phase and saved chapter still work. Modes 2 and
     * 3 start an encounter or clear the save. In settings it raises difficulty or toggles sound or
     * vibration, depending on row.
     */
    public final void activateItem() {
        if (keyGuard != GuardTable.values[12]) return;

        switch (canvas.getCurrentScene()) {
            case 0:
                break;

            case 10:
                break;

            case 2:
                break;

            case 3:
                switch (mode) {
                    case 0:
                        String item = menuItems[this.cursor];
                        // savedCursor keeps the chosen title entry, so the next start() reopens
                        // the list on it.
                        state.savedCursor = this.cursor;
                        // Return to game sets phase 5 and passes through the loading scene.
                        if (item.equals("返回游戏")) {
                            state.phase = 5;
                            canvas.showScreen((byte) 10);

                        } else if (item.equals("开始游戏")) {
                            mode = 1;
                            this.cursor = 0;
                            leftLabel = "选择";
                            rightLabel = "返回";
                        } else if (item.equals("代码")) {
                            mode = 4;
                            this.cursor = 0;
                            leftLabel = "选择";
                            rightLabel = "返回";
                        } else if (item.equals("设置")) {
                            canvas.showScreen((byte) 4);
                        } else if (item.equals("帮助")) {
                            canvas.showScreen((byte) 5);
                        } else if (item.equals("关于")) {
                            canvas.showScreen((byte) 6);
                        }
                        break;

                    case 1:
                        // savedCursor now holds the slot entry, which goBack() restores when
                        // leaving modes 2 and 3. The cursor is reset to 0 for whichever list opens
                        // next.
                        String item1 = slotItems[this.cursor];
                        state.savedCursor = this.cursor;
                        this.cursor = 0;
                        // Load save sets phase 3, takes the stage from the saved chapter, and goes
                        // through the loading scene.
                        if (item1.equals("读取存档: 关卡" +
                            Math.abs(state.chapter))) {
                            state.phase = 3;
                            state.stage = state.chapter;
                            canvas.showScreen((byte) 10);

                        } else if (item1.equals("故事模式")) {
                            state.encounterMode = 0;
                            state.phase = 2;
                            state.savedDifficulty = state.difficulty;
                            state.stage = 1;
                            state.savedCursor = 0;
                            canvas.showScreen((byte) 7);
                        } else if (item1.equals("遭遇模式")) {
                            // The encounter list opens even while it is locked, but its select
                            // caption is cleared, and case 2 below ignores select until
                            // unlockLevel is positive.
                            mode = 2;
                            if (state.unlockLevel <= 0) {
                                leftLabel = "";
                            }
                        } else if (item1.equals("清除存档")) {
                            mode = 3;
                            leftLabel = "是";
                            rightLabel = "否";
                        }
                        break;

                    case 2:
                        // The stage is the list position plus one, so choosing the third name
                        // starts stage 3.
                        if (state.unlockLevel > 0) {
                            state.encounterMode = 1;
                            state.savedDifficulty = state.difficulty;
                            state.phase = 2;
                            state.stage =
                                (byte) (this.cursor + 1);
                            state.savedCursor = 0;
                            canvas.showScreen((byte) 10);
                        }
                        break;

                    case 3:
                        // Clears only when something is saved: chapter above zero, or saveFlag
                        // equal to 1. Otherwise select just returns to the slot list. The 429-byte
                        // record keeps unlockLevel in byte 0, writes the now-zero chapter and
                        // saveFlag to bytes 1 and 2, sets bytes 3 and 4 to 1, and is written to
                        // records 1 and 2 of FB.
                        if (state.chapter > 0 || state.saveFlag == 1) {
                            byte[] d = new byte[429];
                            state.saveFlag = 0;
                            state.chapter = 0;
                            state.stage = 1;
                            d[0] = state.unlockLevel;
                            d[1] = state.chapter;
                            d[2] = state.saveFlag;
                            d[3] = 1;
                            d[4] = 1;
                            RecordStoreUtil.updateRecord("FB", 1, d);
                            RecordStoreUtil.updateRecord("FB", 2, d);

                            // The load entry leaves the list, and the cursor lands on the last
                            // entry, clear save, the one just chosen.
                            slotItems = new String[]{
                                "故事模式", "遭遇模式", "清除存档"};
                            cursor = (byte) (slotItems.length - 1);
                        }
                        mode = 1;
                        leftLabel = "选择";
                        rightLabel = "返回";
                        break;

                    case 4:
                        break;
                    case 5:
                        break;
                }
                break;

            case 8:
            case 7:
                if (canvas.getCurrentScene() == 7) {
                    canvas.showScreen((byte) 10);
                } else {
                    canvas.showScreen((byte) 3);
                }
                break;

            case 5:
            case 6:
                break;

            case 4:
                // Difficulty rises only while it is below 1 + unlockLevel. With unlockLevel 0 it
                // stops at 1, and with unlockLevel 2 it can reach 3. The clamp then holds it at 3,
                // the last name, for larger unlock levels.
                switch (row) {
                    case 0:
                        if (state.difficulty <
                            difficultyNames.length - 3 + state.unlockLevel) {
                            state.difficulty++;
                            if (state.difficulty > 3) {
                                state.difficulty = 3;
                            }
                            menuItems[0] = difficultyNames[state.difficulty];
                        }
                        break;
                    // The sound toggle stops all playback first. Turning sound on restarts sound 0
                    // with the same play call that start() uses.
                    case 1:
                        SoundEffects.stopAll();
                        if (SoundEffects.isSoundEnabled()) {
                            menuItems[1] = "关闭";
                            SoundEffects.setSoundEnabled(false);
                        } else {
                            menuItems[1] = "开启";
                            SoundEffects.setSoundEnabled(true);
                            SoundEffects.play(0, true);
                        }
                        break;
                    // Turning vibration on gives one vibration straight away.
                    case 2:
                        if (SoundEffects.isVibrationEnabled()) {
                            menuItems[2] = "关闭";
                            SoundEffects.setVibrationEnabled(false);
                        } else {
                            menuItems[2] = "开启";
                            SoundEffects.setVibrationEnabled(true);
                            SoundEffects.vibrate();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Fills state.saveNames from streams opened through RecordStoreUtil: a count byte from /#,
     * then one UTF string from each of /1 to /count. Each name gets a two-digit number in front,
     * so slot 3 becomes 03. plus its name and slot 12 becomes 12. plus its name.
     */
    public final void loadSaveSlots() {
        if (actionGuard != GuardTable.values[13]) return;

        // Reset first, so saveNames stays an empty array if the count cannot be read.
        state.saveNames = new String[0];
        DataInputStream input;
        // Any exception ends loading silently. Names read before the failure are kept, and the
        // remaining entries of the new array stay null.
        try {
            input =
                    RecordStoreUtil.openDataInput("/#");
            // The count stream is closed at once; each slot then opens its own stream and closes
            // it after reading the name.
            byte count = input.readByte();
            input.close();
            state.saveNames = new String[count];
            input = null;
            // Slots are numbered from 1, so the name from slot i goes to index i - 1.
            for (int slot = 1; slot < count + 1; slot++) {
                input =
                        RecordStoreUtil.openDataInput("/" + String.valueOf(slot));
                state.saveNames[slot - 1] =
                        (slot < 10 ? "0" : "") + String.valueOf(slot) + ". " +
                        input.readUTF();
                input.close();
            }
            System.gc();
        } catch (Exception ex) {
        }
    }
}
