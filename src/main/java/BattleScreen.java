import javax.microedition.lcdui.Canvas;

/**
 * Battle scene. start, pause and updateUnitStats each return at once unless their guard key
 * matches its GuardTable entry.
 */
public final class BattleScreen implements Scene {
    /**
     * Key code that pause() passes to onKeyPressed.
     */
    private final int CMD_RIGHTSOFTKEY = -7;
    public GameState game;
    public GameView canvas;
    public int scrollX;
    public int scrollY;
    public int screenWidth;
    public int screenHeight;
    public int baseTurn;
    public int cursorX;
    public int cursorY;
    public byte actionMode;
    public byte aiRole;
    public byte healthLevel;
    public String[] actionNames = { "\u79fb\u52a8", "\u653b\u51fb", "\u6cd5\u672f", "\u5f85\u673a", "\u72b6\u6001", "\u7ed3\u675f\u56de\u5408" };
    public byte[] choiceFlags;
    public String[] helpTexts;
    public int hintLevel;
    public int frame;
    public int mapOffsetY;
    public int lastActionTick;
    public int lastActionTick2;
    public byte moveFlag;
    public int activeUnitIndex;
    public int[] targetTile;
    public byte[] targetIds;
    public byte[][] mapLayout;
    public byte[][] eventScripts;
    public int firstColumn;
    public int roundCounter;
    public boolean attackCancelled;
    public byte[] actionDone;
    public byte[] targetSides;
    public int[] attackDamages;
    public int[] targetPos;
    public int enemyCount;
    public byte[][] blockGrid;
    public byte[][] blockGridAlt;
    public byte mode;
    public int lastHitTick;
    public int lastModeTick;
    public int lastAction;
    public int lastEffectTick;
    public int cursorFrame;
    public byte menuRow;
    public byte candidateCount;
    public byte counterFlag;
    public byte chosenOption;
    public byte animOffset;
    public int[] animFrames;
    public int targetX;
    public int targetY;
    public byte endFlag;
    public ScrollPanel scrollPanel;
    public byte cancelFlag;
    public int[] moveRange;
    public int[] attackRange;
    public int[] spellRange;
    public byte[] gradeThresholds;
    public byte[][] candidateIds;
    public int[][] edgeRules;
    public String[] labels;
    public int[][] spriteIndexTable;
    public byte[][] effectData;
    public byte[][] tileTable;
    public byte[][] skillTable;
    public String[] classNames;
    public byte[] defensePower;
    public byte[] attackPower;
    public String[] unitNames;
    public byte[][] enemyRoutes;
    public String[] messages;
    public String[] descriptions;
    public byte[] unitFlags;
    public String saveName;
    public byte battleResult;
    public int originX;
    public int originY;
    public int timer;
    public int delay;
    public short baseLevel;
    public byte[][] pathTiles;
    public Unit[] playerUnits;
    public Unit[] enemyUnits;
    // Integrity keys; guarded methods do nothing unless they match GuardTable.keys.
    public static int guardKey0 = 20086;
    public static int checkKey1 = 20933;
    public static int guardKey2 = 36961;
    public static int guardKey3 = 17353;
    public static int guardKey4 = 30280;
    public static int guardKey5 = 2316;
    public static int checksumKey = 8740;
    public static int guardKey7 = 62459;
    
    public BattleScreen(GameView canvas, GameState game) {
        // Six entries, the same count as actionNames and helpTexts.
        this.choiceFlags = new byte[] { 1, 0, 1, 1, 1, 1 };
        this.helpTexts = new String[] { "\u6309[#]\u786e\u8ba4.\n\u6309[0]\u53d6\u6d88.\n\n\u6309[\u53f3\u8f6f\u952e]\u5f39\u51fa\u83dc\u5355.", "\u654c\u4eba\u5728\u653b\u51fb\u8303\u56f4\u5185\u624d\u53ef\u4ee5\u8fdb\u884c\u653b\u51fb.", "\u6cd5\u672f\u5bf9\u654c\u65b9\u548c\u6211\u65b9\u65bd\u653e\u90fd\u6709\u4f5c\u7528,\u6cd5\u529b\u5728\u7ed3\u675f\u56de\u5408\u540e\u81ea\u52a8\u6062\u590d.", "\u9009\u62e9\u4e00\u4e2a\u6218\u58eb,\u6309[0]\u53ef\u4ee5\u5bdf\u770b\u79fb\u52a8\u8303\u56f4.", "[\u5f85\u673a]\u4e2d\u7684\u6218\u58eb\u751f\u547d\u4f1a\u81ea\u52a8\u6062\u590d.", "\u7ecf\u9a8c\u503c\u6bcf\u589e\u52a0100\u70b9\u5219\u5347\u4e00\u7ea7." };
        String[] menuItems = new String[] { "\u8fd4\u56de\u6e38\u620f", "\u5c0f\u5730\u56fe", "\u4efb\u52a1", "\u64a4\u9000", "\u4fdd\u5b58\u6e38\u620f", "\u7ed3\u675f\u56de\u5408" };
        this.endFlag = 0;
        this.canvas = canvas;
        this.game = game;
        this.mapLayout = null;
        this.screenWidth = ((Canvas) this.canvas).getWidth();
        this.screenHeight = this.canvas.getHeight();
        this.scrollPanel = new ScrollPanel();
        StateFlag.set(false);
    }
    
    public final void start() {
        // If the key differs, start returns before the action mode, mode and tick fields are
        // reset, and they keep their previous values.
        if (BattleScreen.checkKey1 != GuardTable.keys[1]) {
            return;
        }
        this.actionMode = 0;
        this.mode = 0;
        // lastHitTick starts from baseTurn and lastModeTick starts at -1.
        this.lastHitTick = this.baseTurn;
        this.lastModeTick = -1;
        this.cursorFrame = 0;
    }
    
    public final void pause() {
        // This guard pairs checksumKey with index 6 of GuardTable.keys, not index 7. If the keys
        // differ, pause does nothing.
        if (BattleScreen.checksumKey != GuardTable.keys[6]) {
            return;
        }
        if (this.game.stateId != 6) {
            // Pausing feeds the right-soft-key code to onKeyPressed, as if that key had been
            // pressed, unless the game state id is 6.
            this.onKeyPressed(this.CMD_RIGHTSOFTKEY);
        }
    }
    
    public final void updateUnitStats(final Unit unit) {
        if (BattleScreen.guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // The level passed is progress / 100 with integer division, so progress 250 gives 2 and
        // progress 99 gives 0. getScaledStats must return at least two values, because the first
        // two are copied into dataA and dataB.
        unit.frames = this.getScaledStats(unit.kind, unit.progress / 100);
        unit.dataA = unit.frames[0];
        unit.dataB = unit.frames[1];
    }
}
