/*
 * Runs a turn-based battle on a tile map, one stage at a time. update steps a state machine keyed
 * by mode: loading, dialogues, player turn 6, enemy AI turn 12, turn changes 8 and 14, and outcome
 * pages, with actionMode as the step within one unit's action. onKeyPressed feeds player input
 * into the same states, and draw paints each frame, advances the tick counter baseTurn and moves
 * the cursor. Range work is shared state: markReachable fills mapLayout and its top-left tile
 * (firstColumn, enemyCount), which tracePath, hasReachableTarget, handleAction, the AI and
 * drawMapOverlay read until the next call replaces it. blockGrid and blockGridAlt hold unit ranks
 * per tile for each side, and updateOccupancy keeps them current.
 */
import java.io.DataInputStream;

//  BattleScreen.java -- battle map: scrolling, reach and path computation, occupancy grids
//
//  Key data structures:
//    mapLayout[y][x]       -- remaining reach per tile around the origin (-100 = not reachable)
//    spriteIndexTable[type] -- base stats, scaled by level in getScaledStats()
//    blockGrid[y][x]       -- occupancy grid of one side (negative = free)
//    pathTiles[][]         -- movement route in tiles, from the unit toward the target
// Battle scene state: cursor input, unit action menus and target selection.

/**
 * Battle scene. start, pause and updateUnitStats each return at once unless their guard key
 * matches its GuardTable entry.
 * <p>
 * Battle scene on a tile grid. Unit x and y are pixel positions, and the tile is x / 24 and y /
 * 24. The grids are indexed [row][col], which is [y][x]. Unit state 1 means ready to act, 2 means
 * done this turn and 3 means fallen. Code that looks for units still able to act skips both 3 and
 * 4.
 * <p>
 * Scene for the tactical map. Tiles are 24 px. cursorX, cursorY and unit x, y are map pixels;
 * subtracting scrollX and scrollY gives screen positions, and dividing by 24 gives grid indices.
 * <p>
 * Battle scene drawing. Map coordinates are pixels on 24-pixel tiles, and the scroll offsets are
 * subtracted only when drawing.
 * <p>
 * Routes key presses for the battle by game.phase, mode and actionMode. If either static key
 * differs from its GuardTable entry, all input is ignored.
 */
public final class BattleScreen implements Scene {
    /**
     * pause() passes this key code to onKeyPressed. In mode 6, with phase 1 and actionMode 0, the
     * code sets game.phase to 6, which the rest of the class treats as the pause menu.
     */
    private final int CMD_RIGHTSOFTKEY = -7;
   public GameState game;
   public GameView canvas;
   // Camera scroll offsets
   public int scrollX;
   public int scrollY;
   public int screenWidth;
   public int screenHeight;
   // Game clock
   public int baseTurn;
   // Cursor position on screen
   public int cursorX;
   public int cursorY;
   /**
    * Step within a turn, shared by update, onKeyPressed and draw: 0 free cursor, 3 and 6 the
    * command menu before and after a move, 4 choosing a destination, 5 walking, 7 choosing an
    * attack target, 8 attack, 22 counter-attack, 9 level-up wait, 10 skill list, 11 skill target,
    * 12 skill resolution, 13 unit info. Values 15 to 20 select dialog pages.
    */
   public byte actionMode;
   public byte subMode;
   /**
    * Index into choiceFlags of the highlighted command. The AI writes its chosen command here
    * before calling handleAction(1), exactly as a menu choice would.
    */
   public byte aiRole;
   // Labels of the command menu
   public String[] actionNames = {"\u79fb\u52a8", "\u653b\u51fb", "\u6cd5\u672f", "\u5f85\u673a", "\u72b6\u6001",
         "\u7ed3\u675f\u56de\u5408"};
   // Which commands are available to the active unit
   public byte[] choiceFlags;
   /**
    * Its length also bounds the tutorial. While turn is at most helpTexts.length in story stage 1,
    * a new player turn shows mode 21 before mode 6.
    */
   public String[] helpTexts;
   public int hintLevel;
   public int hintPage;
   /**
    * Tick at which the current walk or animation began. draw times path steps, hit shakes and
    * effect frames as baseTurn minus this value. Cursor motion treats 7 or fewer ticks since it as
    * too soon for a full-tile step.
    */
   public int lastActionTick;
   // Current turn number
   public byte turn;
   /**
    * Index of the acting unit in the acting side's array: playerUnits in mode 6, enemyUnits in
    * mode 12. It also equals the unit's rank in the occupancy grid, so moveCost can leave the unit
    * itself out of its neighbour count.
    */
   public int activeUnitIndex;
   /**
    * Signed HP change for each entry of targetIds: negative for damage, positive for healing. It
    * is filled as a preview before the animation. For attacks, update applies it once draw marks
    * the animation as finished.
    */
   public int[] attackDamages;
   // Level-up flags of the units involved in an action
   public byte[] actionDone;
   // Range overlay; its top-left tile is (layoutCol, layoutRow), -100 marks tiles out of range
   public byte[][] mapLayout;
   /**
    * Filled by buildPath with {column, row} byte pairs, first step first and destination last. The
    * walk state in update compares the unit's pixel position with the last entry to tell when the
    * walk is over.
    */
   public byte[][] pathTiles;
   /**
    * Leftmost map column covered by mapLayout, written by every markReachable call together with
    * enemyCount. Map tile (c, r) is read as mapLayout[r - enemyCount][c - firstColumn].
    */
   public int firstColumn;
   /**
    * Topmost map row covered by mapLayout, written by markReachable alongside firstColumn and read
    * the same way by every range consumer.
    */
   public int enemyCount;
   /**
    * Completion flag for attack and skill animations. handleAction clears it when an action
    * starts, draw sets it once the damage number has floated long enough, and update waits for it
    * before applying results. update also sets it directly when no counter-attack will happen.
    */
   public boolean attackCancelled;
   /**
    * Unit indices hit by the current attack, skill or info request. Each entry is read in the
    * array that targetSides names at the same position (0 players, 1 enemies).
    */
   public byte[] targetIds;
   public byte[] targetSides;
   /**
    * Tile (column, row) the AI wants to reach or stand on. The move step later swaps it for the
    * free reachable tile nearest to it, and the AI's move command scrolls the cursor there.
    */
   public int[] targetTile;
   /**
    * Pixel position the AI aims an attack or skill at. Scrolling the cursor there lets
    * handleAction take the target from the cursor tile, just as for the player.
    */
   public int[] targetPos;
   /**
    * Skill id chosen by the AI. Before the skill runs, update finds its index in animFrames and
    * stores that index in frame.
    */
   public int selectedSkill;
   // Per-tile unit indices of the player side and of the enemy side, -1 where empty
   public byte[][] blockGrid;
   public byte[][] blockGridAlt;
   /**
    * Top-level state read by update, draw and onKeyPressed: 0 to 2 loading, 3 intro dialogue, 4
    * and 5 intro pages, 6 player turn, 8 player turn ending, 12 enemy turn, 14 enemy turn ending,
    * 21 tutorial page. Modes 15 and 17 lead to the retry page 19; 16 leads to the closing dialogue
    * 18.
    */
   public byte mode;
   /**
    * Tick of the last mode change. Player input and the AI wait more than 5 ticks after it, and
    * the turn banner shows during those 5 ticks.
    */
   public int lastHitTick;
   /**
    * Tick at which the current AI unit was planned, or -1 when the next enemy unit still needs a
    * plan. This makes update plan each unit once and then carry the plan out over later ticks.
    */
   public int lastModeTick;
   /**
    * Tick of the last fall. draw turns fallen units (state 3) into removed ones (state 4) six
    * ticks later, so the fall effect stays visible briefly.
    */
   public int deathTick;
    public int lastAction;
   public int lastEffectTick;
   /**
    * Shared counter. During loading it is the highlighted dot. In the skill list and during skill
    * resolution it is the index into animFrames. During AI planning it is a scratch unit index.
    */
   public int frame;
   /**
    * While paused (phase 6), the highlighted pause-menu row, 0 to 6. When the battle is left for
    * another screen, it holds the mode to return to, which update restores on resume.
    */
   public byte counterFlag;
   /**
    * Index of the dialogue line shown in modes 3 and 18. In the skill list it is -1, or the index
    * of a skill the unit lacked MP for.
    */
   public byte chosenOption;
   /**
    * Skill ids the active unit has reached by level, built by handleAction(1) for the skill list.
    * It is null when no skill is being chosen, and drawing code checks for that before reading
    * skillTable through it.
    */
   public int[] animFrames;
   /**
    * Stored in byte 8 of the save record and restored by loadProgress for types other than 1.
    */
   public byte battleResult;
   /**
    * Four bytes per skill: [0] MP cost as a percent of max MP; [1] shape, 0 for one tile and 1 for
    * a 2x2 block; [2] the effect kind switched on by applySkill and pickTrapType; [3] the effect
    * index passed to drawAttackEffect.
    */
   public byte[][] skillTable;
   public String[] dialogLines;
   /**
    * Speaker code per dialogue line. Code 8 makes the view scroll to the enemy of kind 7, and the
    * closing script gives every line code 7.
    */
   public byte[] dialogSpeakers;
   /**
    * Stage base value read by loadStage. A tenth of it is both the minimum progress for player
    * units and the reference the enemy level adjustment is measured from.
    */
   public short baseLevel;
   /**
    * Terrain ids of the stage, indexed [row][col]. Each id selects a row of tileTable, and the
    * array's size bounds the cursor, the scrolling and the occupancy grids.
    */
   public byte[][] terrainMap;
   public Unit[] playerUnits;
   public Unit[] enemyUnits;
   public static int checksumKey = 8740;
    /**
     * Key from the latest press. draw clears it after moving the cursor once. heldKey stays set
     * until release, and movingKey keeps a half-finished step going until the cursor is back on
     * the 24-pixel grid.
     */
    public int pressedKey;
    public int heldKey;
    public int movingKey;
    public int mapOffsetY;
    /**
     * Tick of the last key activity. The terrain panel appears only 12 ticks after it, and the
     * cursor snaps back to the grid only after 3 quiet ticks.
     */
    public int lastInputTick;
    /**
     * actionMode to return to when a target, skill or info screen is backed out of.
     * handleAction(1) stores the menu state here before opening the choice.
     */
    public byte moveFlag;
    public int roundCounter;
    /**
     * Row of the highlight within the visible part of the skill list, kept between 0 and 3, while
     * frame holds the absolute index.
     */
    public byte menuRow;
    /**
     * Number of skills in animFrames; it is the upper bound for moving the skill highlight.
     */
    public byte candidateCount;
    /**
     * Inset of the range markers in pixels. markReachable sets it to -3 in mode 6 and
     * drawMapOverlay raises it by one per frame, so the markers grow from 18 to 24 pixels.
     */
    public byte animOffset;
    /**
     * Pixel position the active unit had before its move, saved by handleAction(2) so that key 48
     * in the post-move menu can put the unit back.
     */
    public int targetX;
    public int targetY;
    /**
     * Stage condition read by loadStage and used by updateState. Values -1 and -2 start at the
     * unit check and the goal-area check. Any other value is a turn count after which updateState
     * switches to mode 16.
     */
    public byte endFlag;
    /**
     * Scrolling text panel shared by the info screen: handleAction fills it, drawUnitInfo draws it
     * and the info-screen keys scroll it.
     */
    public ScrollPanel battleScreen;
    /**
     * Highest stage number. Finishing it in story mode ends the story instead of loading another
     * stage.
     */
    public byte lastStage;
    /**
     * moveRange[0] is the number of 30-pixel portrait columns in image 34, which drawUnitInfo uses
     * to find a kind's portrait.
     */
    public int[] moveRange;
    /**
     * Columns and rows of the unit sprite sheets. Frame size is the image size divided by these
     * values, and frame f lies at column f % [0] and row f / [0].
     */
    public int[] attackRange;
    /**
     * spellRange[0] is the number of tile images per row of terrain image 18.
     */
    public int[] spellRange;
    /**
     * Level thresholds. A level above [0] switches to sprite sheets 4 and 1, and a level above [1]
     * to sheets 5 and 2. How many thresholds a level has passed indexes typeGradeTable.
     */
    public byte[] gradeThresholds;
    /**
     * For each unit kind, the skill ids it can learn, paired index by index with the level
     * requirements in skillLevels.
     */
    public byte[][] skillIds;
    /**
     * Rows of {terrain id, neighbour terrain id or -1, border image}. draw paints border pieces on
     * tiles of the first id where they meet the second id, or any other terrain when the second id
     * is -1.
     */
    public int[][] borderRules;
    /**
     * For each unit kind, the description text that the info screen wraps to 150 pixels.
     */
    public String[] labels;
    /**
     * Seven values per unit kind: [0] base sprite frame; [1] to [4] base HP, MP, attack and
     * defence, scaled by level in getScaledStats; [5] the move value; [6] the effect index of its
     * plain attack.
     */
    public int[][] spriteIndexTable;
    public byte[][] effectData;
    /**
     * Three values per terrain id: [0] the move cost spreadCost subtracts, shown as "--" when 99;
     * [1] the percent added to the attack and defence of a unit standing there; [2] the tile image
     * index in image 18.
     */
    public byte[][] tileTable;
    public String[] unitTypeNames;
    /**
     * For each effect index, the image that drawAttackEffect draws from.
     */
    public byte[] defensePower;
    /**
     * For each effect index, the animation style drawAttackEffect uses (0 to 3), and also the
     * sound played once the hit number has finished.
     */
    public byte[] attackPower;
    public String[] unitNames;
    public byte[][] enemyRoutes;
    public String[] messages;
    public String[] descriptions;
    public byte[] unitFlags;
    public String saveName;
    /**
     * Goal rectangle in tiles, inclusive on every side. updateState checks it for player units
     * with dir -3 or -4.
     */
    public int goalMinX;
    public int goalMinY;
    public int goalMaxX;
    public int goalMaxY;
    public int originX;
    public int originY;
    public int timer;
    public int delay;
    // Integrity keys; guarded methods do nothing unless they match GuardTable.keys.
    public static int guardKey0 = 20086;
    // 与 GuardTable.keys 对照的校验值，不一致时不绘制
	// Integrity values compared against GuardTable before each method runs
    public static int checkKey1 = 20933;
    public static int checkKey2 = 36961;
    public static int checkKey3 = 17353;
    public static int checkKey4 = 30280;
    public static int guardKey5 = 2316;
    public static int checkKey7 = 62459;
    public byte subState;
    public int actionStartTick;
    public byte[] moveBuffer;
    public int stateTimer;
    /**
     * For each unit kind, the level each skill in skillIds needs. A skill counts as soon as
     * progress / 100 reaches that level.
     */
    public byte[][] skillLevels;
    /**
     * For each unit kind, one attack-reach code per grade (thresholds passed, plus one).
     * getTierValue returns it, and markReachable turns it into a radius and a shape.
     */
    public byte[][] typeGradeTable;
	public int stateTicks;
	public String[] skillNames;
	public String[] skillDescriptions;

    
    /**
     * Keeps the canvas and the shared game state, caches the screen size and creates the text
     * panel. Stage data is loaded later, by update in mode 1.
     */
    public BattleScreen(GameView canvas, GameState game) {
        // Menu availability in the order move, attack, skill, wait, status, end turn. Attack
        // starts disabled until hasReachableTarget finds a target.
        this.choiceFlags = new byte[] { 1, 0, 1, 1, 1, 1 };
        this.helpTexts = new String[] { "\u6309[#]\u786e\u8ba4.\n\u6309[0]\u53d6\u6d88.\n\n\u6309[\u53f3\u8f6f\u952e]\u5f39\u51fa\u83dc\u5355.", "\u654c\u4eba\u5728\u653b\u51fb\u8303\u56f4\u5185\u624d\u53ef\u4ee5\u8fdb\u884c\u653b\u51fb.", "\u6cd5\u672f\u5bf9\u654c\u65b9\u548c\u6211\u65b9\u65bd\u653e\u90fd\u6709\u4f5c\u7528,\u6cd5\u529b\u5728\u7ed3\u675f\u56de\u5408\u540e\u81ea\u52a8\u6062\u590d.", "\u9009\u62e9\u4e00\u4e2a\u6218\u58eb,\u6309[0]\u53ef\u4ee5\u5bdf\u770b\u79fb\u52a8\u8303\u56f4.", "[\u5f85\u673a]\u4e2d\u7684\u6218\u58eb\u751f\u547d\u4f1a\u81ea\u52a8\u6062\u590d.", "\u7ecf\u9a8c\u503c\u6bcf\u589e\u52a0100\u70b9\u5219\u5347\u4e00\u7ea7." };
        String[] menuItems = new String[] { "\u8fd4\u56de\u6e38\u620f", "\u5c0f\u5730\u56fe", "\u4efb\u52a1", "\u64a4\u9000", "\u4fdd\u5b58\u6e38\u620f", "\u7ed3\u675f\u56de\u5408" };
        this.endFlag = 0;
        this.canvas = canvas;
        this.game = game;
        this.mapLayout = null;
        // The screen size is read once here; all layout and scroll limits use these cached values.
        this.screenWidth = this.canvas.getWidth();
        this.screenHeight = this.canvas.getHeight();
        this.battleScreen = new ScrollPanel();
        StateFlag.set(false);
    }
    
    /**
     * Resets scene state so that the next update starts loading from mode 0, with no AI plan
     * pending and the loading dots at their start.
     */
    public final void start() {
        if (BattleScreen.checkKey1 != GuardTable.keys[1]) {
            return;
        }
        this.actionMode = 0;
        this.mode = 0;
        this.lastHitTick = this.baseTurn;
        this.lastModeTick = -1;
        this.frame = 0;
    }
    
    /**
     * Opens the pause menu through the same path as the right soft key, unless the game is already
     * paused (phase 6).
     */
    public final void pause() {
        if (BattleScreen.checksumKey != GuardTable.keys[6]) {
            return;
        }
        if (this.game.phase != 6) {
            this.onKeyPressed(this.CMD_RIGHTSOFTKEY);
        }
    }
    
    /**
     * Recomputes frames from the unit's level (progress / 100) and refills HP and MP to the new
     * maxima. For example, progress 350 is level 3, scale 14, giving 1.4 times the base stats.
     */
    public final void updateUnitStats(final Unit unit) {
        if (BattleScreen.guardKey5 != GuardTable.keys[5]) {
            return;
        }
        unit.frames = this.getScaledStats(unit.kind, unit.progress / 100);
        unit.hp = unit.frames[0];
        unit.mp = unit.frames[1];
    }

   /**
    * Per-frame update.
    */
   public final void update() {
      // Tamper guard
      if (checksumKey != GuardTable.keys[6]) {
         return;
      }
      // Role arrays for the side whose turn it is. units is the acting side; foes and foeGrid are
      // the other side; allies and ownGrid are the acting side itself; regenUnits is the side that
      // recovers at turn end. Mode 12 swaps them so one body serves both turns.
      Unit[] units = this.playerUnits;
      Unit[] foes = this.enemyUnits;
      Unit[] allies = this.playerUnits;
      Unit[] regenUnits = this.playerUnits;
      byte[][] ownGrid = this.blockGrid;
      byte[][] foeGrid = this.blockGridAlt;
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
      switch (mode) {
         // Mode 0 spends one tick resetting the loading dots; loading itself happens in mode 1.
         case 0:
            frame = 0;
            mode = 1;
            return;
         case 1:
            {
               // Phases 4 and 5 return to a battle already in memory, so the stage, units and
               // grids are kept and only the images are reloaded.
               if (game.phase != 4 && game.phase != 5) {
                  terrainMap = null;
                  this.playerUnits = null;
                  this.enemyUnits = null;
                  System.gc();
                  // The tables must be in place before updateUnitStats reads spriteIndexTable and
                  // before the range and damage code reads tileTable.
                  loadStageTables();
                  loadStage((int) game.stage);
                  battleResult = 0;
                  turn = 1;
                  // Both grids take the terrain's size and start at -1 in every cell.
                  // updateOccupancy later writes each unit's rank into its side's grid.
                  this.blockGrid = new byte[terrainMap.length][];
                  for (int row = 0; row < this.blockGrid.length; row++) {
                     this.blockGrid[row] = new byte[terrainMap[row].length];
                     for (int col = 0; col < this.blockGrid[0].length; col++) {
                        this.blockGrid[row][col] = -1;
                     }
                  }
                  this.blockGridAlt = new byte[terrainMap.length][];
                  for (int row = 0; row < this.blockGridAlt.length; row++) {
                     this.blockGridAlt[row] = new byte[terrainMap[row].length];
                     for (int col = 0; col < this.blockGridAlt[0].length; col++) {
                        this.blockGridAlt[row][col] = -1;
                     }
                  }
                  // A saveFlag of 1 means a run is in progress, so player units are restored from
                  // record 2 before their stats are recomputed.
                  if (game.saveFlag == 1) {
                     loadProgress((byte) 1);
                  }
                  int levelSum = 0;
                  for (int n = 0; n < this.playerUnits.length; n++) {
                     // rank is the unit's array index. It is written into the occupancy grid and
                     // used as the key in each enemy's foeIds and allyIds.
                     this.playerUnits[n].rank = (byte) n;
                     // States 4 and 5 survive the reset; every other unit starts the battle ready
                     // (1).
                     if (this.playerUnits[n].state != 4 && this.playerUnits[n].state != 5) {
                        this.playerUnits[n].state = 1;
                     }
                     // A fresh run, or a unit below the stage minimum, starts at baseLevel / 10.
                     // With baseLevel 3000 that is progress 300, or level 3.
                     if (game.saveFlag == 0 || this.playerUnits[n].progress < baseLevel / 10) {
                        this.playerUnits[n].progress = baseLevel / 10;
                     }
                     updateUnitStats(this.playerUnits[n]);
                     // Units that fainted last battle start with half HP
                     this.playerUnits[n].hp = this.playerUnits[n].frames[0] / (this.playerUnits[n].fainted ? 2 : 1);
                     levelSum += this.playerUnits[n].progress;
                     this.playerUnits[n].fainted = false;
                  }
                  // Difficulty shifts enemy progress by whole levels: difficulty 0 subtracts 200
                  // (two levels), 2 adds 100 and 3 adds 200. Any other value adds nothing.
                  int enemyBonus = 0;
                  switch (game.difficulty) {
                     case 0:
                        enemyBonus = -200;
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
                     this.enemyUnits[n].rank = (byte) n;
                     if (this.enemyUnits[n].state != 4) {
                        this.enemyUnits[n].state = 0;
                     }
                     // Scale enemies by the players' average level plus the difficulty bonus
                     this.enemyUnits[n].progress = this.enemyUnits[n].progress
                           + (levelSum / this.playerUnits.length - baseLevel / 10) + enemyBonus;
                     // Example: enemy progress 400, player average 650 and baseLevel 5000 give 400
                     // + (650 - 500) = 550, and difficulty 2 raises it to 650. The clamp keeps
                     // enemy levels between 0 and 99.
                     if (this.enemyUnits[n].progress < 0) {
                        this.enemyUnits[n].progress = 0;
                     } else if (this.enemyUnits[n].progress > 9900) {
                        this.enemyUnits[n].progress = 9900;
                     }
                     updateUnitStats(this.enemyUnits[n]);
                     // allyIds gets one slot per enemy and foeIds 16 slots, both indexed by rank,
                     // so player ranks must stay below 16.
                     this.enemyUnits[n].allyIds = new byte[this.enemyUnits.length];
                     this.enemyUnits[n].foeIds = new byte[16];
                  }
                  // Phase 3 restores both sides from record 1 after stats are set, so the saved
                  // values override the fresh ones.
                  if (game.phase == 3) {
                     loadProgress((byte) 2);
                  }
                  // Awareness lists start empty (-1); updateOccupancy fills them below according
                  // to distance.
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
                     // State 5 units stay off the map and out of the grid.
                     if (this.playerUnits[n].state != 5) {
                        updateOccupancy(this.playerUnits[n]);
                     }
                  }
                  for (int n = 0; n < this.enemyUnits.length; n++) {
                     updateOccupancy(this.enemyUnits[n]);
                  }
                  // Centre position of the cursor: half the screen minus half a tile, with 22
                  // pixels kept free at the bottom. scrollTo uses the same centre.
                  cursorX = (screenWidth - 24) / 2;
                  cursorY = (screenHeight - 24 - 22) / 2;
                  scrollX = 0;
                  this.scrollY = 0;
                  actionMode = 0;
                  scrollTo(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
                  // The player side is written to record 2 right after set-up.
                  saveProgress((byte) 1);
               }
               // Preload battle images
               int[] images = {0, 3, 1, 4, 2, 5, 18};
               for (int n = 0; n < images.length; n++) {
                  canvas.getPainter().loadImage(images[n]);
               }
               mode = 2;
               return;
            }
         case 2:
            // draw advances frame once per call in modes 0 to 2 and stops it at 21, so this waits
            // for the loading dots to finish their walk.
            if (frame == 21) {
               SoundEffects.stopAll();
               if (game.phase != 4 && game.phase != 5) {
                  SoundEffects.play(2, true);
                  // A new story battle (encounterMode 0, phase 2) opens with the intro dialogue.
                  // Any other start goes straight to intro page mode 4.
                  if (game.encounterMode == 0 && game.phase == 2) {
                     mode = 3;
                     chosenOption = 0;
                     // Speaker code 8 centres the view on the enemy of kind 7; if there is no such
                     // enemy the view stays where it is.
                     if (dialogSpeakers[chosenOption] == 8) {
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
                  // Mode 4 with actionMode 15 shows dialog page 3; a key press there moves on to
                  // mode 5.
                  mode = 4;
                  actionMode = 15;
                  return;
               }
               // Resuming a saved battle
               mode = counterFlag;
               lastHitTick = baseTurn;
               game.phase = 1;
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
         case 8:
         case 14:
            // Mode 8 ends the player turn and mode 14 the enemy turn. Both save the player side
            // and restart the banner timer first.
            lastHitTick = baseTurn;
            saveProgress((byte) 1);
            // regenUnits becomes the side that just acted, and units the side about to act.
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
               if (regenUnits[n].state != 3 && regenUnits[n].state != 4) {
                  // Each unit not fallen or removed regains 10% of max MP. A unit still in state
                  // 1, so it never acted, and free of status gains a further 15% of HP and MP.
                  // With max MP 40 that is 4 MP, or 10 for an idle unit. Both values are then
                  // capped at their maxima, and status turns count down by one.
                  regenUnits[n].mp += regenUnits[n].frames[1] * 10 / 100;
                  if (regenUnits[n].state == 1 && regenUnits[n].statusTurns <= 0) {
                     regenUnits[n].hp += regenUnits[n].frames[0] * 15 / 100;
                     regenUnits[n].mp += regenUnits[n].frames[1] * 15 / 100;
                  }
                  if (regenUnits[n].hp > regenUnits[n].frames[0]) {
                     regenUnits[n].hp = regenUnits[n].frames[0];
                  }
                  if (regenUnits[n].mp > regenUnits[n].frames[1]) {
                     regenUnits[n].mp = regenUnits[n].frames[1];
                  }
                  if (regenUnits[n].statusTurns > 0) {
                     regenUnits[n].statusTurns--;
                  }
               }
            }
            // Plans are set only when the enemy side is about to act: 2 under a status effect; 3
            // holding for a goal turn at full health; 5 heal itself or 6 retreat when one hit
            // would make it fall; otherwise 0.
            if (mode != 14) {
               // Initial AI plan of every enemy unit
               for (int n = 0; n < units.length; n++) {
                  units[n].plan = 0;
                  if (units[n].state != 3 && units[n].state != 4) {
                     if (units[n].statusTurns > 0) {
                        units[n].plan = 2;
                     } else if (units[n].goalX >= 0 && units[n].goalY >= 0 && units[n].goalTurn > turn
                           && units[n].hp == units[n].frames[0]) {
                        units[n].plan = 3;
                     } else if (units[n].hp != units[n].frames[0] && units[n].hp + computeDamage(units[n], foes[0],
                           moveCost(foes[0], new int[]{units[n].x / 24, units[n].y / 24}), (byte) 0) <= 0) {
                        // The danger test predicts one hit by foes[0], including its adjacency
                        // bonus at this tile. computeDamage returns a negative value, so a sum of
                        // zero or less means the unit would fall.
                        boolean canHeal = false;
                        byte spell = pickTrapType(units[n], (byte) 0);
                        // A heal skill is usable when current MP covers its cost, which is a
                        // percent of max MP. A cost of 20 with max MP 50 needs 10 MP.
                        if (-1 != spell && units[n].mp >= skillTable[spell][0] * units[n].frames[1] / 100) {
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
            // The side that just acted drops from ready or done back to waiting (0). The side
            // about to act becomes ready, and its first unit still in play becomes active.
            activeUnitIndex = -1;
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
                  if (units[n].state == 0) {
                     units[n].state = 1;
                  }
               }
            }
            // If every unit is out, index 0 is used so that later array reads stay in range.
            if (activeUnitIndex == -1) {
               activeUnitIndex = 0;
            }
            actionMode = 0;
            lastHitTick = baseTurn;
            // Mode 8 hands over to the enemy turn. Mode 14 starts the player turn, showing a
            // tutorial page first in the first story stage while turn is within the help text
            // count.
            switch (mode) {
               case 8:
                  SoundEffects.stopAll();
                  mode = 12;
                  SoundEffects.play(1, true);
                  break;
               case 14:
                  SoundEffects.stopAll();
                  if (turn <= helpTexts.length && game.encounterMode == 0 && game.stage == 1) {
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
            // Checks the stage outcome after recovery, which may switch to mode 16 or 17 instead.
            updateState();
            return;
         case 12:
            {
               // Enemy AI turn
               if (game.phase != 1 && game.phase != 2 || baseTurn - lastHitTick <= 5) {
                  return;
               }
               // The command defaults to wait (3); it is mapped from the plan and then run through
               // handleAction.
               int command = 3;
               // While an attack, counter-attack, skill or level-up wait is running, planning and
               // stepping pause, and only the shared state machine further down runs.
               if (actionMode != 9 && actionMode != 8 && actionMode != 12 && actionMode != 22) {
                  boolean roundOver = false;
                  // Planning happens once per unit. lastModeTick is then set, and later ticks
                  // carry the plan out.
                  if (lastModeTick < 0) {
                     // Skip units that already acted or are out of the fight
                     while (units[activeUnitIndex].state == 2 || units[activeUnitIndex].state == 4
                           || units[activeUnitIndex].state == 3) {
                        activeUnitIndex++;
                        // Passing the last unit ends the enemy turn: mode becomes 14 and the turn
                        // number goes up.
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
                     // Units disabled by status (plan 2) skip the analysis and are passed over
                     // when plans are carried out.
                     if (units[activeUnitIndex].plan != 2) {
                        // Allies in healing range, from here or after a move
                        byte[] alliesNear = new byte[0];
                        byte[] alliesAfterMove = new byte[allies.length];
                        int afterMoveCount = 0;
                        byte skill;
                        // Only units with a heal skill gather allies. Reach mode 4 with fuel 4 is
                        // a diamond two tiles around the unit, including the unit's own tile.
                        if ((skill = pickTrapType(units[activeUnitIndex], (byte) 0)) != -1) {
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24}, (byte) 4,
                                 (byte) 4, units[activeUnitIndex].side);
                           if (this.mapLayout != null) {
                              int count = 0;
                              for (int row = 0; row < this.mapLayout.length; row++) {
                                 for (int col = 0; col < this.mapLayout[0].length; col++) {
                                    // Two passes, one to count and one to fill, so the array is
                                    // exactly as long as the ally list.
                                    if (this.mapLayout[row][col] >= 0
                                          && ownGrid[row + this.enemyCount][col + this.firstColumn] >= 0) {
                                       count++;
                                    }
                                 }
                              }
                              alliesNear = new byte[count];
                              if (count > 0) {
                                 int pos = 0;
                                 for (int row = 0; row < this.mapLayout.length; row++) {
                                    for (int col = 0; col < this.mapLayout[0].length; col++) {
                                       if (this.mapLayout[row][col] >= 0
                                             && ownGrid[row + this.enemyCount][col + this.firstColumn] >= 0) {
                                          alliesNear[pos++] = ownGrid[row + this.enemyCount][col + this.firstColumn];
                                       }
                                    }
                                 }
                              }
                           }
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                 (byte) units[activeUnitIndex].frames[4], (byte) 1, units[activeUnitIndex].side);
                           // markReachable replaces mapLayout and its origin on every call, so the
                           // move range is copied to locals before the heal reach of each tile is
                           // computed inside the loop.
                           byte[][] reach = this.mapLayout;
                           int originX = this.firstColumn;
                           int originY = this.enemyCount;
                           afterMoveCount = 0;
                           if (reach != null) {
                              for (int row = 0; row < reach.length; row++) {
                                 for (int col = 0; col < reach[row].length; col++) {
                                    // For each free tile the unit could walk to, allies within
                                    // heal reach from there are added once, skipping any already
                                    // listed.
                                    if (reach[row][col] != -100 && ownGrid[row + originY][col + originX] == -1) {
                                       markReachable(new int[]{col + originX, row + originY}, (byte) 4, (byte) 4,
                                             units[activeUnitIndex].side);
                                       if (this.mapLayout != null) {
                                          for (int row2 = 0; row2 < this.mapLayout.length; row2++) {
                                             for (int col2 = 0; col2 < this.mapLayout[row2].length; col2++) {
                                                if (this.mapLayout[row2][col2] != -100
                                                      && ownGrid[row2 + this.enemyCount][col2 + this.firstColumn] != -1) {
                                                   boolean known = false;
                                                   for (int idx = 0; idx < alliesNear.length; idx++) {
                                                      if (alliesNear[idx] == ownGrid[row2 + this.enemyCount][col2 + this.firstColumn]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   for (int idx = 0; idx < alliesAfterMove.length && idx < afterMoveCount; idx++) {
                                                      if (alliesAfterMove[idx] == ownGrid[row2 + this.enemyCount][col2 + this.firstColumn]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   if (!known) {
                                                      alliesAfterMove[afterMoveCount++] = ownGrid[row2 + this.enemyCount][col2
                                                            + this.firstColumn];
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
                        // alliesInReach lists allies reachable from here first, then those that
                        // need a move.
                        units[activeUnitIndex].alliesInReach = new byte[alliesNear.length + afterMoveCount];
                        System.arraycopy(alliesNear, 0, units[activeUnitIndex].alliesInReach, 0, alliesNear.length);
                        System.arraycopy(alliesAfterMove, 0, units[activeUnitIndex].alliesInReach, alliesNear.length,
                              afterMoveCount);

                        // Foes in attack range, from here or after a move
                        byte[] foesBuffer = new byte[foes.length];
                        int foeCount = 0;
                        // Attack reach comes from the unit's grade code; mode 3 leaves the unit's
                        // own tile out.
                        markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                              getTierValue(units[activeUnitIndex]), (byte) 3, units[activeUnitIndex].side);
                        if (this.mapLayout != null) {
                           for (int row = 0; row < this.mapLayout.length; row++) {
                              for (int col = 0; col < this.mapLayout[0].length; col++) {
                                 if (this.mapLayout[row][col] != -100
                                       && foeGrid[row + this.enemyCount][col + this.firstColumn] != -1) {
                                    foesBuffer[foeCount++] = foeGrid[row + this.enemyCount][col + this.firstColumn];
                                 }
                              }
                           }
                        }
                        // Same walk-then-reach scan as for healing, this time for foes within
                        // plain attack reach, without duplicates.
                        markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                              (byte) units[activeUnitIndex].frames[4], (byte) 1, units[activeUnitIndex].side);
                        byte[][] reach = this.mapLayout;
                        int originX = this.firstColumn;
                        int originY = this.enemyCount;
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
                                                   && foeGrid[row2 + this.enemyCount][col2 + this.firstColumn] != -1) {
                                                boolean known = false;
                                                for (int idx = 0; idx < foesBuffer.length && idx < foeCount; idx++) {
                                                   if (foesBuffer[idx] == foeGrid[row2 + this.enemyCount][col2 + this.firstColumn]) {
                                                      known = true;
                                                      break;
                                                   }
                                                }
                                                if (!known) {
                                                   foesBuffer[foeCount++] = foeGrid[row2 + this.enemyCount][col2 + this.firstColumn];
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                        byte[] foesNear = new byte[foeCount];
                        System.arraycopy(foesBuffer, 0, foesNear, 0, foeCount);

                        // Foes in attack-skill range, from here or after a move
                        byte[] foesSkillNear = new byte[0];
                        byte[] foesSkillAfterMove = new byte[foes.length];
                        int skillAfterMoveCount = 0;
                        byte attackSkill;
                        // Next come foes that only a damage or status skill could reach
                        // (pickTrapType code 2), leaving out those a plain attack already reaches.
                        if ((attackSkill = pickTrapType(units[activeUnitIndex], (byte) 2)) != -1) {
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24}, (byte) 4,
                                 (byte) 4, units[activeUnitIndex].side);
                           if (this.mapLayout != null) {
                              int count = 0;
                              for (int row = 0; row < this.mapLayout.length; row++) {
                                 for (int col = 0; col < this.mapLayout[0].length; col++) {
                                    if (this.mapLayout[row][col] >= 0
                                          && foeGrid[row + this.enemyCount][col + this.firstColumn] >= 0) {
                                       boolean known = false;
                                       for (int idx = 0; idx < foesNear.length; idx++) {
                                          if (foesNear[idx] == foeGrid[row + this.enemyCount][col + this.firstColumn]) {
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
                                             && foeGrid[row + this.enemyCount][col + this.firstColumn] >= 0) {
                                          boolean known = false;
                                          for (int idx = 0; idx < foesNear.length; idx++) {
                                             if (foesNear[idx] == foeGrid[row + this.enemyCount][col + this.firstColumn]) {
                                                known = true;
                                                break;
                                             }
                                          }
                                          if (!known) {
                                             foesSkillNear[pos++] = foeGrid[row + this.enemyCount][col + this.firstColumn];
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                 (byte) units[activeUnitIndex].frames[4], (byte) 1, units[activeUnitIndex].side);
                           byte[][] moveReach = this.mapLayout;
                           int moveX = this.firstColumn;
                           int moveY = this.enemyCount;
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
                                                      && foeGrid[row2 + this.enemyCount][col2 + this.firstColumn] != -1) {
                                                   boolean known = false;
                                                   for (int idx = 0; idx < foesNear.length; idx++) {
                                                      if (foesNear[idx] == foeGrid[row2 + this.enemyCount][col2 + this.firstColumn]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   for (int idx = 0; idx < foesSkillNear.length; idx++) {
                                                      if (foesSkillNear[idx] == foeGrid[row2 + this.enemyCount][col2 + this.firstColumn]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   for (int idx = 0; idx < foesSkillAfterMove.length && idx < skillAfterMoveCount; idx++) {
                                                      if (foesSkillAfterMove[idx] == foeGrid[row2 + this.enemyCount][col2
                                                            + this.firstColumn]) {
                                                         known = true;
                                                         break;
                                                      }
                                                   }
                                                   if (!known) {
                                                      foesSkillAfterMove[skillAfterMoveCount++] = foeGrid[row2 + this.enemyCount][col2
                                                            + this.firstColumn];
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
                        // foesInReach holds attack targets first, then skill-only targets from
                        // here, then skill-only targets after a move.
                        units[activeUnitIndex].foesInReach = new byte[foesNear.length + foesSkillNear.length
                              + skillAfterMoveCount];
                        System.arraycopy(foesNear, 0, units[activeUnitIndex].foesInReach, 0, foesNear.length);
                        System.arraycopy(foesSkillNear, 0, units[activeUnitIndex].foesInReach, foesNear.length,
                              foesSkillNear.length);
                        System.arraycopy(foesSkillAfterMove, 0, units[activeUnitIndex].foesInReach,
                              foesNear.length + foesSkillNear.length, skillAfterMoveCount);
                        // The scratch range is discarded once the lists are built.
                        this.mapLayout = null;

                        // Decide the plan
                        int bestDistance = 0;
                        int[] bestTile = null;
                        byte bestScore = 0;
                        // Plan 5 casts the heal skill on the unit itself, where it stands.
                        if (units[activeUnitIndex].plan == 5) {
                           // Heal itself where it stands
                           selectedSkill = pickTrapType(units[activeUnitIndex], (byte) 0);
                           targetPos = new int[]{units[activeUnitIndex].x, units[activeUnitIndex].y};
                        } else if (units[activeUnitIndex].plan == 6) {
                           // Retreat to the tile scored best by distance from the foes
                           markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                 (byte) units[activeUnitIndex].frames[4], (byte) 1, units[activeUnitIndex].side);
                           // Each free reachable tile is scored by its tile distance to each known
                           // foe still in play, weighted by 100 minus that foe side's adjacency
                           // bonus there. The highest score wins; if no tile scores above 0, the
                           // plan becomes 4 (wait).
                           if (this.mapLayout != null) {
                              for (int row = 0; row < this.mapLayout.length; row++) {
                                 for (int col = 0; col < this.mapLayout[row].length; col++) {
                                    if (ownGrid[row + this.enemyCount][col + this.firstColumn] == -1
                                          && this.mapLayout[row][col] != -100) {
                                       this.mapLayout[row][col] = 0;
                                       for (int idx = 0; idx < units[activeUnitIndex].foeIds.length; idx++) {
                                          if (units[activeUnitIndex].foeIds[idx] != -1) {
                                             if (units[activeUnitIndex].side == 1) {
                                                foes = this.playerUnits;
                                                frame = units[activeUnitIndex].foeIds[idx];
                                             }
                                             if (foes[frame].state != 3 && foes[frame].state != 4) {
                                                // Example: a foe 72 pixels away on each axis is 6
                                                // tiles away. With a moveCost of -25 the tile gains
                                                // 6 * 125 / 100 = 7.
                                                this.mapLayout[row][col] += (byte) ((Math.abs(foes[frame].x
                                                      - (col + this.firstColumn) * 24)
                                                      + Math.abs(foes[frame].y - (row + this.enemyCount) * 24)) / 24
                                                      * (100 - moveCost(foes[0],
                                                      new int[]{col + this.firstColumn, row + this.enemyCount})) / 100);
                                             }
                                          }
                                       }
                                       if (this.mapLayout[row][col] > bestScore) {
                                          bestScore = this.mapLayout[row][col];
                                          bestTile = new int[]{col + this.firstColumn, row + this.enemyCount};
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
                        } else {
                           // Heal an ally about to fall
                           boolean canHeal = false;
                           // Healing another unit needs a heal skill and enough MP.
                           byte spell = pickTrapType(units[activeUnitIndex], (byte) 0);
                           if (-1 != spell && units[activeUnitIndex].mp >= skillTable[spell][0] * units[activeUnitIndex].frames[1] / 100) {
                              canHeal = true;
                           }
                           if (canHeal) {
                              boolean allyInDanger = false;
                              // First looks for any known ally (allyIds) that one hit from foes[0]
                              // would make fall; that ally's tile becomes the move goal.
                              for (int idx = 0; idx < units[activeUnitIndex].allyIds.length; idx++) {
                                 if (units[activeUnitIndex].allyIds[idx] != -1) {
                                    if (units[activeUnitIndex].side == 1) {
                                       allies = this.enemyUnits;
                                       frame = units[activeUnitIndex].allyIds[idx];
                                    }
                                    if (allies[frame].state != 3 && allies[frame].state != 4
                                          && allies[frame].hp != allies[frame].frames[0] && allies[frame].hp + computeDamage(allies[frame],
                                          foes[0],
                                          moveCost(foes[0], new int[]{allies[frame].x / 24, allies[frame].y / 24}),
                                          (byte) 0) <= 0) {
                                       this.targetTile = new int[]{allies[frame].x / 24, allies[frame].y / 24};
                                       allyInDanger = true;
                                       break;
                                    }
                                 }
                              }
                              // Then looks for such an ally inside heal reach. If one is found,
                              // the unit heals it (plan 7) and sets the ally's plan to 4, which
                              // keeps the ally out of the later choices that need plan 0. If none
                              // is found, plan 9 moves toward the goal tile set above.
                              if (allyInDanger) {
                                 boolean found = false;
                                 int idx = 0;
                                 while (idx < units[activeUnitIndex].alliesInReach.length) {
                                    if (units[activeUnitIndex].side == 1) {
                                       allies = this.enemyUnits;
                                       frame = units[activeUnitIndex].alliesInReach[idx];
                                    }
                                    if (allies[frame].state == 3 || allies[frame].state == 4
                                          || allies[frame].hp == allies[frame].frames[0] || allies[frame].hp + computeDamage(allies[frame],
                                          foes[0],
                                          moveCost(foes[0], new int[]{allies[frame].x / 24, allies[frame].y / 24}),
                                          (byte) 0) > 0) {
                                       idx++;
                                       continue;
                                    }
                                    this.targetTile = new int[]{allies[frame].x / 24, allies[frame].y / 24};
                                    targetPos = new int[]{allies[frame].x, allies[frame].y};
                                    allies[frame].plan = 4;
                                    found = true;
                                    break;
                                 }
                                 if (found) {
                                    units[activeUnitIndex].plan = 7;
                                    selectedSkill = pickTrapType(units[activeUnitIndex], (byte) 0);
                                 } else {
                                    units[activeUnitIndex].plan = 9;
                                 }
                              }
                           }
                        }
                        if (units[activeUnitIndex].plan == 0) {
                           // Cure an ally under a status effect
                           boolean canCure = false;
                           byte spell;
                           // Curing uses pickTrapType code 1, a single-tile skill of kind 5. An
                           // ally counts as affected when its plan is 2, which turn start sets for
                           // units under status.
                           if ((spell = pickTrapType(units[activeUnitIndex], (byte) 1)) != -1
                                 && units[activeUnitIndex].mp >= skillTable[spell][0] * units[activeUnitIndex].frames[1] / 100) {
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
                                 if (found) {
                                    units[activeUnitIndex].plan = 8;
                                    selectedSkill = pickTrapType(units[activeUnitIndex], (byte) 1);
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
                        int priority = 0;
                        int bestGain = 0;
                        boolean bestFromHere = false;
                        boolean skillInRangeNow = false;
                        int bestCommand = 3;
                        // Target selection runs only for units still without a plan. For each foe
                        // in play it weighs a plain attack against the best skill, used either
                        // from here or from a reachable tile.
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
                                 // Attack from the current tile when the foe's tile lies inside
                                 // the attack window and is marked. The gain is the expected
                                 // damage as a positive number.
                                 if (this.mapLayout != null && foes[candidate].x / 24 >= this.firstColumn
                                       && foes[candidate].x / 24 < this.firstColumn + this.mapLayout[0].length
                                       && foes[candidate].y / 24 >= this.enemyCount
                                       && foes[candidate].y / 24 < this.enemyCount + this.mapLayout.length && this.mapLayout[foes[candidate].y
                                       / 24 - this.enemyCount][foes[candidate].x / 24 - this.firstColumn] != -100) {
                                    attackGain = -computeDamage(foes[candidate], units[activeUnitIndex],
                                          moveCost(units[activeUnitIndex], new int[]{foes[candidate].x / 24, foes[candidate].y / 24}),
                                          (byte) 0);
                                    bestDistance = 0;
                                    attackFromHere = true;
                                 }
                                 // Otherwise every free reachable tile is tried. Among tiles that
                                 // put the foe in reach, the one farthest from the foe becomes
                                 // standTile.
                                 if (!attackFromHere) {
                                    bestDistance = -1;
                                    markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                          (byte) units[activeUnitIndex].frames[4], (byte) 1, units[activeUnitIndex].side);
                                    byte[][] moveReach = this.mapLayout;
                                    int moveX = this.firstColumn;
                                    int moveY = this.enemyCount;
                                    if (moveReach != null) {
                                       for (int row = 0; row < moveReach.length; row++) {
                                          for (int col = 0; col < moveReach[row].length; col++) {
                                             if (moveReach[row][col] != -100 && ownGrid[row + moveY][col + moveX] == -1) {
                                                markReachable(new int[]{col + moveX, row + moveY}, getTierValue(units[activeUnitIndex]),
                                                      (byte) 3, units[activeUnitIndex].side);
                                                if (this.mapLayout != null && foes[candidate].x / 24 >= this.firstColumn
                                                      && foes[candidate].x / 24
                                                      < this.firstColumn + this.mapLayout[0].length
                                                      && foes[candidate].y / 24 >= this.enemyCount
                                                      && foes[candidate].y / 24 < this.enemyCount + this.mapLayout.length
                                                      && this.mapLayout[foes[candidate].y / 24 - this.enemyCount][foes[candidate].x
                                                      / 24 - this.firstColumn] != -100 && bestDistance < Math.abs(col + moveX
                                                      - foes[candidate].x / 24)
                                                      + Math.abs(row + moveY - foes[candidate].y / 24)) {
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
                                 // A damage skill (kind 0) is valued at the caster's current MP. A
                                 // status skill (kind 6) outranks everything unless the foe is
                                 // already affected. The skill replaces the attack only when it
                                 // beats both the attack and the best gain so far.
                                 if ((spell = pickTrapType(units[activeUnitIndex], (byte) 2)) != -1) {
                                    skillInRangeNow = false;
                                    markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24}, (byte) 4,
                                          (byte) 4, units[activeUnitIndex].side);
                                    if (this.mapLayout != null && foes[candidate].x / 24 >= this.firstColumn
                                          && foes[candidate].x / 24 < this.firstColumn + this.mapLayout[0].length
                                          && foes[candidate].y / 24 >= this.enemyCount
                                          && foes[candidate].y / 24 < this.enemyCount + this.mapLayout.length
                                          && this.mapLayout[foes[candidate].y / 24 - this.enemyCount][foes[candidate].x / 24 - this.firstColumn]
                                          != -100 && units[activeUnitIndex].mp >= skillTable[spell][0] * units[activeUnitIndex].frames[1] / 100) {
                                       if (skillTable[spell][2] == 0) {
                                          skillGain = units[activeUnitIndex].mp;
                                       } else if (skillTable[spell][2] == 6 && foes[candidate].statusTurns <= 0) {
                                          skillGain = Integer.MAX_VALUE;
                                       }
                                       if (skillGain > attackGain && skillGain > bestGain) {
                                          selectedSkill = spell;
                                          bestDistance = 0;
                                          skillInRangeNow = true;
                                          standTile = new int[]{units[activeUnitIndex].x, units[activeUnitIndex].y};
                                       }
                                    }
                                    if (!skillInRangeNow) {
                                       markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                             (byte) units[activeUnitIndex].frames[4], (byte) 1, units[activeUnitIndex].side);
                                       byte[][] moveReach = this.mapLayout;
                                       int moveX = this.firstColumn;
                                       int moveY = this.enemyCount;
                                       if (moveReach != null) {
                                          for (int row = 0; row < moveReach.length; row++) {
                                             for (int col = 0; col < moveReach[row].length; col++) {
                                                if (moveReach[row][col] != -100
                                                      && ownGrid[row + moveY][col + moveX] == -1) {
                                                   markReachable(new int[]{col + moveX, row + moveY}, (byte) 4, (byte) 4,
                                                         units[activeUnitIndex].side);
                                                   if (this.mapLayout != null && foes[candidate].x / 24 >= this.firstColumn
                                                         && foes[candidate].x / 24
                                                         < this.firstColumn + this.mapLayout[0].length
                                                         && foes[candidate].y / 24 >= this.enemyCount
                                                         && foes[candidate].y / 24 < this.enemyCount + this.mapLayout.length
                                                         && this.mapLayout[foes[candidate].y / 24 - this.enemyCount][foes[candidate].x
                                                         / 24 - this.firstColumn] != -100 && units[activeUnitIndex].mp
                                                         >= skillTable[spell][0] * units[activeUnitIndex].frames[1] / 100 && bestDistance
                                                         < Math.abs(col + moveX - foes[candidate].x / 24)
                                                         + Math.abs(row + moveY - foes[candidate].y / 24)) {
                                                      if (skillTable[spell][2] == 0) {
                                                         skillGain = units[activeUnitIndex].mp;
                                                      } else if (skillTable[spell][2] == 6 && foes[candidate].statusTurns <= 0) {
                                                         skillGain = Integer.MAX_VALUE;
                                                      }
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
                                 // gain is the larger of the attack and skill values; a candidate
                                 // needs a standing tile and a positive gain.
                                 int gain = skillGain > attackGain ? skillGain : attackGain;
                                 if (standTile != null && gain > 0) {
                                    // Priority 5: the hit would make the foe fall and its dir is
                                    // not -5; among such foes the one with more HP wins. Priority
                                    // 4: the foe would fall but has dir -5; taken only while
                                    // nothing better exists. Priority 3: the foe survives; the one
                                    // left with the least HP wins.
                                    if (foes[candidate].hp - gain <= 0) {
                                       if (foes[candidate].dir != -5) {
                                          // The current best target's HP is read through
                                          // targetSide, subtracting 16 from an id of 16 or more
                                          // when the acting unit is on side 1.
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
                           // The plan code records attack or skill and whether a move comes first:
                           // 10 attack after moving, 11 attack here, 12 skill after moving, 13
                           // skill here.
                           if (target != -1) {
                              if (units[activeUnitIndex].side == 1) {
                                 foes = this.playerUnits;
                                 candidate = target;
                              }
                              targetPos = new int[]{foes[candidate].x, foes[candidate].y};
                              units[activeUnitIndex].plan = bestCommand == 4 ? (byte) (bestFromHere ? 13 : 12)
                                    : (byte) (bestFromHere ? 11 : 10);
                           }
                        }
                        if (units[activeUnitIndex].plan == 0) {
                           // Head for the unit's goal tile, or toward the foes
                           if (units[activeUnitIndex].goalX < 0 || units[activeUnitIndex].goalY < 0
                                 || units[activeUnitIndex].goalX == units[activeUnitIndex].x / 24 && units[activeUnitIndex].goalY == units[activeUnitIndex].y / 24) {
                              // A reached goal is cleared. A unit that knows of a foe still in
                              // play then moves toward the best free reachable tile. Otherwise, a
                              // goal whose turn has come becomes the target.
                              if (units[activeUnitIndex].goalX >= 0 && units[activeUnitIndex].goalY >= 0) {
                                 units[activeUnitIndex].goalX = -1;
                                 units[activeUnitIndex].goalY = -1;
                              }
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
                                 // Tile value is 100 minus the foe side's adjacency bonus there,
                                 // minus 30 per tile of distance to each known foe. For example, 2
                                 // tiles with no bonus gives 40, while 1 tile with +66 gives 4, so
                                 // the first tile wins.
                                 markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                       (byte) units[activeUnitIndex].frames[4], (byte) 1, units[activeUnitIndex].side);
                                 if (this.mapLayout != null) {
                                    int bestValue = Integer.MIN_VALUE;
                                    for (int row = 0; row < this.mapLayout.length; row++) {
                                       for (int col = 0; col < this.mapLayout[row].length; col++) {
                                          if (ownGrid[row + this.enemyCount][col + this.firstColumn] == -1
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
                                                         new int[]{col + this.firstColumn, row + this.enemyCount}) - 30
                                                         * (Math.abs(foes[frame].x / 24 - (col + this.firstColumn))
                                                         + Math.abs(foes[frame].y / 24 - (row + this.enemyCount))))
                                                         > bestValue) {
                                                      bestValue = value;
                                                      bestTile = new int[]{col + this.firstColumn, row + this.enemyCount};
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
                              // A goal whose turn has not come yet leaves plan 0, which becomes a
                              // wait below.
                              this.targetTile = new int[]{units[activeUnitIndex].goalX, units[activeUnitIndex].goalY};
                              units[activeUnitIndex].plan = 9;
                           }
                        }
                        // Units with nothing to do, or still holding for their goal turn (plan 3),
                        // wait.
                        if (units[activeUnitIndex].plan == 0 || units[activeUnitIndex].plan == 3) {
                           units[activeUnitIndex].plan = 4;
                        }
                        // Move to the free reachable tile nearest to the target
                        int[] goal = this.targetTile;
                        // Plans that walk toward a tile (9 move, 7 heal after moving, 8 cure after
                        // moving) replace targetTile with the free reachable tile strictly nearer
                        // to the goal than the unit already is.
                        if (units[activeUnitIndex].plan == 9 || units[activeUnitIndex].plan == 7 || units[activeUnitIndex].plan == 8) {
                           boolean moved = false;
                           if (this.targetTile != null) {
                              markReachable(new int[]{units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24},
                                    (byte) units[activeUnitIndex].frames[4], (byte) 1, units[activeUnitIndex].side);
                              if (this.mapLayout != null) {
                                 int nearest = Math.abs(goal[0] - units[activeUnitIndex].x / 24)
                                       + Math.abs(goal[1] - units[activeUnitIndex].y / 24);
                                 for (int row = 0; row < this.mapLayout.length; row++) {
                                    for (int col = 0; col < this.mapLayout[row].length; col++) {
                                       if (this.mapLayout[row][col] != -100
                                             && ownGrid[row + this.enemyCount][col + this.firstColumn] < 0
                                             && foeGrid[row + this.enemyCount][col + this.firstColumn] == -1 && Math.abs(goal[0]
                                             - (col + this.firstColumn)) + Math.abs(goal[1] - (row + this.enemyCount)) < nearest) {
                                          nearest = Math.abs(goal[0] - (col + this.firstColumn))
                                                + Math.abs(goal[1] - (row + this.enemyCount));
                                          this.targetTile = new int[]{col + this.firstColumn, row + this.enemyCount};
                                          moved = true;
                                       }
                                    }
                                 }
                                 // If no tile is nearer, heal and cure switch to acting from here
                                 // (plans 15 and 16), and a plain move becomes a wait.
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
                     // Marks the unit as planned; the break skips stepping for this tick.
                     lastModeTick = baseTurn;
                     break;
                  }
                  // Carry out the plan, one step every other tick
                  if (baseTurn % 2 == 0) {
                     if (units[activeUnitIndex].state != 2 && units[activeUnitIndex].state != 4 && units[activeUnitIndex].state != 3
                           && units[activeUnitIndex].plan != 2) {
                        switch (actionMode) {
                           // In the idle state, handleAction(0) selects the unit under the cursor,
                           // which scrollTo has placed on it. The plan then maps to a command: 3
                           // wait, 2 skill now, 0 move, 1 attack now.
                           case 0:
                              if (units[activeUnitIndex].plan != 2) {
                                 handleAction((byte) 0);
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
                              // aiRole stands in for the menu highlight. Skill commands then look
                              // up selectedSkill in the list handleAction(1) built and open
                              // targeting with handleAction(5).
                              aiRole = (byte) command;
                              handleAction((byte) 1);
                              if (command != 2) {
                                 break;
                              }
                              if (animFrames != null) {
                                 for (int n = 0; n < animFrames.length; n++) {
                                    if (selectedSkill == animFrames[n]) {
                                       frame = n;
                                       break;
                                    }
                                 }
                              }
                              handleAction((byte) 5);
                              break;
                           // Destination choice: the cursor jumps to targetTile and
                           // handleAction(2) builds the path, while lastActionTick starts the walk
                           // timer.
                           case 4:
                              scrollTo(new int[]{this.targetTile[0] * 24, this.targetTile[1] * 24});
                              handleAction((byte) 2);
                              lastActionTick = baseTurn;
                              break;
                           // Post-move menu: plans that only needed a move now wait; heal, cure
                           // and skill plans cast; attack-after-move plans attack.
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
                              aiRole = (byte) command;
                              handleAction((byte) 1);
                              if (command != 2) {
                                 break;
                              }
                              if (animFrames != null) {
                                 for (int n = 0; n < animFrames.length; n++) {
                                    if (selectedSkill == animFrames[n]) {
                                       frame = n;
                                       break;
                                    }
                                 }
                              }
                              handleAction((byte) 5);
                              break;
                           // Attack and skill targeting: the cursor goes to the target's pixel
                           // position, and handleAction(4) or handleAction(3) takes the target
                           // from that tile.
                           case 7:
                              scrollTo(new int[]{targetPos[0], targetPos[1]});
                              handleAction((byte) 4);
                              lastActionTick = baseTurn;
                              break;
                           case 11:
                              scrollTo(new int[]{targetPos[0], targetPos[1]});
                              handleAction((byte) 3);
                              lastActionTick = baseTurn;
                              break;
                           default:
                              break;
                        }
                        // The unit is still acting, so the same unit is stepped again on a later
                        // tick.
                        break;
                     }
                     // Reached for a unit that is done, out or disabled. The plan flag is reset
                     // and the next unit is taken; wrapping past the last unit ends the enemy
                     // turn.
                     lastModeTick = -1;
                     activeUnitIndex++;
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
            // After 6 ticks both modes move to the retry page (19). Fainted flags are cleared so
            // that no player unit starts the next attempt at half HP, and the run is saved.
            if (baseTurn - lastHitTick <= 6) {
               return;
            }
            mode = 19;
            for (int n = 0; n < this.playerUnits.length; n++) {
               this.playerUnits[n].fainted = false;
            }
            saveProgress((byte) 1);
            return;
         case 16:
            // After 6 ticks the closing script replaces the dialogue, and mode 18 then shows it.
            if (baseTurn - lastHitTick <= 6) {
               return;
            }
            saveProgress((byte) 1);
            // Load the stage's closing script
            try {
               // The stage resource begins with a string that is skipped. The second string is
               // wrapped to 120 pixels, and every two wrapped lines make one dialogue entry, so 5
               // lines give 3 entries, the last holding one line.
               DataInputStream stream = RecordStoreUtil.openDataInput(new StringBuffer("/").append(game.stage).toString());
               stream.readUTF();
               String[] parts = game.font.wrapText(stream.readUTF().toCharArray(), 120);
               dialogLines = new String[(parts.length + 1) / 2];
               dialogSpeakers = new byte[dialogLines.length];
               for (int n = 0; n < parts.length; n += 2) {
                  dialogLines[n / 2] = new StringBuffer(String.valueOf(parts[n]))
                        .append(n < parts.length - 1 ? parts[n + 1] : "").toString();
                  dialogSpeakers[n / 2] = 7;
               }
               stream.close();
            } catch (Exception ignored) {}
            mode = 18;
            chosenOption = 0;
            scrollTo(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
            return;
         default:
            return;
      }

      // Shared action state machine (player turn and enemy turn)
      if (actionMode == 19) {
         saveProgress((byte) 2);
         actionMode = 20;
      }
      // The shared state machine below runs only while the game is running and not paused.
      if (game.phase != 1 && game.phase != 2) {
         return;
      }
      // The battle ends through mode 15 once turn reaches 120.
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
               // The walk ends when draw has placed the unit on the last path tile. The unit is
               // entered in the grid at its new tile, move is disabled, attack is offered only if
               // a target is in range, the highlight goes to the first enabled command, and the
               // post-move menu opens.
               updateOccupancy(units[activeUnitIndex]);
               choiceFlags[0] = 0;
               if (hasReachableTarget(units[activeUnitIndex])) {
                  choiceFlags[1] = 1;
               } else {
                  choiceFlags[1] = 0;
               }
               for (int n = 0; n < choiceFlags.length; n++) {
                  if (choiceFlags[n] == 1) {
                     aiRole = (byte) n;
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
               // targetSides[0] selects the target's array. In the counter state (22), the
               // attacking and defending units swap roles.
               if (targetSides[0] == 0) {
                  targetUnits = this.playerUnits;
               }
               Unit defender = targetUnits[targetIds[0]];
               Unit attacker = units[activeUnitIndex];
               if (actionMode == 22) {
                  attacker = targetUnits[targetIds[0]];
                  defender = units[activeUnitIndex];
               }
               // Waits until draw marks the hit animation as finished, unless the target's HP is
               // already 0.
               if (!attackCancelled && targetUnits[targetIds[0]].hp != 0) {
                  break;
               }
               // Progress is read before any change so that a level-up can be detected afterwards.
               int attackerExperience = attacker.progress;
               // attackDamages[0] is negative, so adding it lowers HP. A counter-attack that did
               // not happen adds 0.
               defender.hp += attackDamages[0];
               // A defender at 0 HP falls: its state becomes 3, it is removed from the grid, and
               // deathTick starts the six-tick fade in draw.
               if (defender.hp <= 0) {
                  defender.hp = 0;
                  defender.state = 3;
                  SoundEffects.vibrate();
                  defender.fainted = true;
                  updateOccupancy(defender);
                  this.deathTick = baseTurn;
                  lastActionTick = baseTurn;
               } else if (defender.side != 1) {
                  // Only side 0 units gain progress. The second argument is the HP lost as a
                  // percent of max HP; for example, 12 of 60 gives 20.
                  int defenderExperience = defender.progress;
                  defender.advanceProgress(10, -attackDamages[0] * 100 / defender.frames[0], 0, attacker.progress / 100);
                  // A level change refreshes stats, which refills HP and MP, and flags the
                  // level-up display. Slot 0 marks the unit that was attacked first, slot 4 the
                  // unit that started the attack.
                  if (defenderExperience / 100 != defender.progress / 100) {
                     updateUnitStats(defender);
                     if (actionMode == 22) {
                        actionDone[4] = 1;
                     } else {
                        actionDone[0] = 1;
                     }
                     lastEffectTick = baseTurn;
                  }
               }
               // The acting unit's gain adds 10 when the defender fell; the last argument is the
               // other unit's level.
               if (attacker.side != 1) {
                  attacker.advanceProgress(30, -attackDamages[0] * 100 / defender.frames[0], defender.hp <= 0 ? 10 : 0,
                        defender.progress / 100);
                  if (attackerExperience / 100 != attacker.progress / 100) {
                     updateUnitStats(attacker);
                     if (actionMode == 22) {
                        actionDone[0] = 1;
                     } else {
                        actionDone[4] = 1;
                     }
                     lastEffectTick = baseTurn;
                  }
               }
               // After the counter-attack the action is over. Path and range are cleared, the
               // active unit is marked done if it is alive, and then either the level-up wait (9)
               // starts or updateState checks the outcome.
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
               // A fresh zeroed array means that a skipped counter-attack changes nothing when the
               // counter state applies it.
               attackDamages = new int[1];
               // A counter-attack needs the target alive and free of status, with the acting
               // unit's tile inside the target's attack reach. It deals a third of normal damage
               // (counter flag 1).
               if (targetUnits[targetIds[0]].hp > 0 && targetUnits[targetIds[0]].statusTurns <= 0) {
                  lastActionTick = baseTurn;
                  markReachable(new int[]{targetUnits[targetIds[0]].x / 24, targetUnits[targetIds[0]].y / 24},
                        getTierValue(targetUnits[targetIds[0]]), (byte) 3, targetUnits[targetIds[0]].side);
                  if (units[activeUnitIndex].y / 24 - this.enemyCount >= 0 && units[activeUnitIndex].y / 24 - this.enemyCount < this.mapLayout.length
                        && units[activeUnitIndex].x / 24 - this.firstColumn >= 0 && units[activeUnitIndex].x / 24 - this.firstColumn < this.mapLayout[0].length) {
                     if (this.mapLayout[units[activeUnitIndex].y / 24 - this.enemyCount][units[activeUnitIndex].x / 24 - this.firstColumn] >= 0) {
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
               // The counter state always follows, even when cancelled, because that state is the
               // one that ends the action.
               actionMode = 22;
               break;
            }
         case 9:
            // Level-up display finished
            if (baseTurn - lastEffectTick > 10) {
               // The level-up display lasts 10 ticks; then the action's arrays are released and
               // the outcome is checked.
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
            if (attackCancelled && animFrames != null) {
               // Runs once draw has finished the skill animation. Each target receives the skill
               // for real; targets that survive with a changed level are flagged, and so is the
               // caster, in slot 4.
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
               int casterExperience = units[activeUnitIndex].progress;
               for (int n = 0; n < actionDone.length; n++) {
                  actionDone[n] = 0;
               }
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
                  int targetExperience = foes[targetIds[n]].progress;
                  applySkill(foes[targetIds[n]], units[activeUnitIndex], skillTable[animFrames[frame]], true);
                  if (foes[targetIds[n]].hp > 0 && targetExperience / 100 != foes[targetIds[n]].progress / 100) {
                     actionDone[n] = 1;
                     updateUnitStats(foes[targetIds[n]]);
                     lastEffectTick = baseTurn;
                  }
               }
               // A caster that levelled up had its MP refilled by updateUnitStats and pays no
               // cost. Otherwise the cost, a percent of max MP, is deducted: a cost of 25 with max
               // MP 40 takes 10.
               if (casterExperience / 100 != units[activeUnitIndex].progress / 100) {
                  actionDone[4] = 1;
                  updateUnitStats(units[activeUnitIndex]);
                  lastEffectTick = baseTurn;
               } else {
                  units[activeUnitIndex].mp -= units[activeUnitIndex].frames[1] * skillTable[animFrames[frame]][0] / 100;
               }
               animFrames = null;
               pathTiles = null;
               this.mapLayout = null;
               actionMode = 0;
               if (units[activeUnitIndex].hp > 0) {
                  units[activeUnitIndex].state = 2;
               }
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

   /**
    * A key release ends the held key. In the free-cursor state, the range overlay shown while key
    * 48 is held is also dropped.
    */
   public final void onKeyReleased(int keyCode) {
      // integrity check against the guard table
      if(checkKey4 != GuardTable.guards[4]) {
         return;
      }
      this.heldKey = 0;
      if(this.actionMode == 0) {
         this.mapLayout = null;
      }
   }

   /**
    * Routes a key press by mode and actionMode. Codes -1 to -4 are up, down, left and right; -5 is
    * fire; -6 and -7 are the soft keys; 48 to 57 are the digit keys; 35 is '#'. Pause-menu keys
    * are handled first.
    */
   public final void onKeyPressed(int keyCode) {
      // integrity check against the guard table
      if(guardKey0 != GuardTable.guards[0]) {
         return;
      }
      // pause menu handling, skipped while the battle is paused or in a dialog
      if(this.mode != 19 && this.mode != 17 && this.mode != 15 && this.mode != 16) {
         switch(keyCode) {
         case -7:
            // Right soft key, during the player turn once the banner is over: from the free cursor
            // it pauses (phase 6) with row 0 highlighted, and while paused it acts like the back
            // key.
            if(this.mode == 6 && this.baseTurn - this.lastHitTick > 5) {
               if(this.game.phase == 1 && this.actionMode == 0) {
                  this.game.phase = 6;
                  SoundEffects.stopAll();
                  this.counterFlag = 0;
                  break;
               }
               if(this.game.phase == 6) {
                  this.onKeyPressed(48);
               }
            }
            break;
         case -6:
            // Left soft key: from the free cursor it leaves the battle for screen 3, saving the
            // mode in counterFlag for the return; while paused it acts like '#'.
            if(this.mode == 6 && this.baseTurn - this.lastHitTick > 5) {
               if(this.game.phase == 1 && this.actionMode == 0) {
                  this.game.phase = 7;
                  this.canvas.getPainter().unloadAll();
                  System.gc();
                  this.game.savedCursor = 0;
                  this.counterFlag = this.mode;
                  SoundEffects.stopAll();
                  this.canvas.showScreen((byte)3);
                  break;
               }
               if(this.game.phase == 6) {
                  this.onKeyPressed(35);
               }
            }
            break;
         case -5:
         case 35:
         case 53:
            if(this.game.phase != 6) {
               break;
            }
            // Confirm while paused with no dialog open acts on the highlighted row: 0 resumes
            // play, 1 to 4 open dialogs 15, 17, 18 and 19, and 5 and 6 leave for screens 4 and 3,
            // remembering the mode.
            switch(this.actionMode) {
            case 0:
               switch(this.counterFlag) {
               case 0:
                  this.game.phase = 1;
                  if(this.mode == 6) {
                     SoundEffects.play(2, true);
                     return;
                  }
                  if(this.mode == 12) {
                     SoundEffects.play(1, true);
                     return;
                  }
                  return;
               case 1:
                  this.actionMode = 15;
                  return;
               case 2:
                  this.actionMode = 17;
                  return;
               case 3:
                  this.actionMode = 18;
                  return;
               case 4:
                  this.actionMode = 19;
                  return;
               case 5:
                  this.canvas.getPainter().unloadAll();
                  System.gc();
                  this.counterFlag = this.mode;
                  this.canvas.showScreen((byte)4);
                  return;
               case 6:
                  this.game.phase = 7;
                  this.game.savedCursor = 0;
                  this.counterFlag = this.mode;
                  this.canvas.showScreen((byte)3);
                  return;
               default:
                  return;
               }
            // Confirm inside a dialog closes it; in dialog 18 it instead ends the battle through
            // mode 15.
            case 15:
            case 17:
            case 20:
               this.actionMode = 0;
               this.aiRole = 0;
               return;
            case 18:
               this.mode = 15;
               this.lastHitTick = this.baseTurn;
               this.game.phase = 1;
               return;
            default:
               break;
            }
            return;
         // Down and up move the pause highlight through rows 0 to 6, wrapping around at each end.
         case -2:
         case 56:
            if(this.game.phase != 6) {
               break;
            }
            ++this.counterFlag;
            if(this.counterFlag > 6) {
               this.counterFlag = 0;
            }
            return;
         case -1:
         case 50:
            if(this.game.phase != 6) {
               break;
            }
            --this.counterFlag;
            if(this.counterFlag < 0) {
               this.counterFlag = 6;
            }
            return;
         // Back while paused resumes play, or closes the open dialog.
         case 48:
            if(this.game.phase != 6) {
               break;
            }
            switch(this.actionMode) {
            case 0:
               this.game.phase = 1;
               if(this.mode == 6) {
                  SoundEffects.play(2, true);
                  return;
               }
               if(this.mode == 12) {
                  SoundEffects.play(1, true);
               }
               break;
            case 15:
            case 17:
            case 20:
               this.actionMode = 0;
               this.aiRole = 0;
               return;
            case 18:
               this.actionMode = 0;
               this.aiRole = 0;
               return;
            default:
               break;
            }
            return;
         // Other keys are ignored while paused.
         default:
            if(this.game.phase == 6) {
               return;
            }
            break;
         }
      }

      // Keys act on the side whose turn it is.
      Unit[] units = this.playerUnits;
      if(this.mode == 12) {
         units = this.enemyUnits;
      }

      // During walks and hit animations, key presses do not reset the idle timers.
      if(this.actionMode != 5 && this.actionMode != 8 && this.actionMode != 22 && this.actionMode != 12) {
         this.lastInputTick = this.lastActionTick = this.baseTurn;
      }

      switch(this.mode) {
      case 3:
         // Intro dialogue: confirm or down shows the next line; after the last line the intro
         // pages (mode 4) follow.
         if(keyCode != -5 && keyCode != 53 && keyCode != 35 && keyCode != -2 && keyCode != 56) {
            break;
         }
         ++this.chosenOption;
         if(this.chosenOption >= this.dialogLines.length) {
            this.scrollTo(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
            this.mode = 4;
            this.actionMode = 15;
            return;
         }
         if(this.dialogSpeakers[this.chosenOption] == 8) {
            for(int i = 0; i < this.enemyUnits.length; ++i) {
               if(this.enemyUnits[i].kind == 7) {
                  this.scrollTo(new int[]{this.enemyUnits[i].x, this.enemyUnits[i].y});
                  return;
               }
            }
            break;
         }
         this.scrollTo(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
         return;
      // Intro pages: any key moves from page 15 to page 17, and the next key starts the first
      // turn.
      case 4:
         this.mode = 5;
         this.actionMode = 17;
         return;
      case 5:
         this.actionMode = 0;
         if(this.game.encounterMode == 0 && this.game.stage == 1 && this.turn <= this.helpTexts.length) {
            this.mode = 21;
         } else {
            this.mode = 6;
         }

         this.lastHitTick = this.baseTurn;
         this.game.phase = 1;
         return;
      case 6:
         // Player-turn keys are ignored for 5 ticks after the turn banner appears.
         if(this.baseTurn - this.lastHitTick <= 5) {
            return;
         }
         switch(this.actionMode) {
         case 0:
            // Free cursor: the key is stored for draw's cursor motion, and confirm selects only
            // when the cursor sits exactly on a tile.
            this.pressedKey = keyCode;
            this.heldKey = keyCode;
            this.moveFlag = this.actionMode;
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               if(this.cursorX % 24 == 0 && this.cursorY % 24 == 0) {
                  this.handleAction((byte)0);
               }
               break;
            // Key '9' jumps to the next unit that can still act after the one under the cursor,
            // wrapping around the array.
            case 57: {
               // cycle to the next unit that can still act, starting after the one under the cursor
               int k = 0;
               if(this.blockGrid[this.cursorY / 24][this.cursorX / 24] != -1 && this.blockGrid[this.cursorY / 24][this.cursorX / 24] < 16) {
                  k = this.blockGrid[this.cursorY / 24][this.cursorX / 24];
               }

               do {
                  ++k;
                  if(k == units.length) {
                     k = 0;
                  }
               } while(units[k].state == 2 || units[k].state == 4 || units[k].state == 3 || units[k].state == 5);

               this.scrollTo(new int[]{units[k].x, units[k].y});
               break;
            }
            default:
               break;
            }
            break;
         case 3:
         case 6:
            // Command menu: confirm runs the highlighted command; right and left move the
            // highlight past disabled entries.
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)1);
               break;
            case -4:
            case 54:
               do {
                  ++this.aiRole;
                  if(this.aiRole == this.choiceFlags.length) {
                     this.aiRole = 0;
                  }
               } while(this.choiceFlags[this.aiRole] == 0);
               break;
            case -3:
            case 52:
               do {
                  --this.aiRole;
                  if(this.aiRole < 0) {
                     this.aiRole = (byte)(this.choiceFlags.length - 1);
                  }
               } while(this.choiceFlags[this.aiRole] == 0);
               break;
            // Back in the post-move menu undoes the move: the unit returns to its saved position,
            // its move range and grid entry are recomputed, and destination choice reopens. Back
            // in the first menu simply closes it.
            case 48:
               if(this.actionMode == 6) {
                  units[this.activeUnitIndex].x = this.targetX;
                  units[this.activeUnitIndex].y = this.targetY;
                  this.markReachable(new int[]{units[this.activeUnitIndex].x / 24, units[this.activeUnitIndex].y / 24}, (byte)units[this.activeUnitIndex].frames[4], (byte)1, units[this.activeUnitIndex].side);
                  this.updateOccupancy(units[this.activeUnitIndex]);
                  this.scrollTo(new int[]{units[this.activeUnitIndex].x, units[this.activeUnitIndex].y});
                  this.aiRole = 0;
                  this.actionMode = 4;
                  break;
               }
               this.actionMode = 0;
               break;
            default:
               break;
            }
            break;
         case 4:
            this.pressedKey = keyCode;
            this.heldKey = keyCode;
            // Destination choice: confirm commits if the tile is allowed; back returns to the menu
            // with move still available.
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)2);
               break;
            case 48:
               this.scrollTo(new int[]{units[this.activeUnitIndex].x, units[this.activeUnitIndex].y});
               this.choiceFlags[0] = 1;
               if(this.hasReachableTarget(units[this.activeUnitIndex])) {
                  this.choiceFlags[1] = 1;
               } else {
                  this.choiceFlags[1] = 0;
               }

               this.aiRole = 0;
               this.actionMode = 3;
               break;
            default:
               break;
            }
            break;
         case 7:
            this.pressedKey = keyCode;
            this.heldKey = keyCode;
            // Attack target: confirm attacks the unit under the cursor; back returns to the menu
            // state that opened targeting, with attack highlighted.
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)4);
               break;
            case 48:
               this.actionMode = this.moveFlag;
               this.scrollTo(new int[]{units[this.activeUnitIndex].x, units[this.activeUnitIndex].y});
               this.aiRole = 1;
               break;
            default:
               break;
            }
            break;
         case 10:
            // Skill list: every key clears the no-MP mark. Down and up move frame through the list
            // and menuRow through the four visible rows.
            this.chosenOption = -1;
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)5);
               break;
            case -2:
            case 56:
               if(this.frame < this.candidateCount - 1) {
                  ++this.frame;
               }

               if(this.menuRow < 3 && this.menuRow < this.candidateCount - 1) {
                  ++this.menuRow;
               }
               break;
            case -1:
            case 50:
               if(this.frame > 0) {
                  --this.frame;
               }

               if(this.menuRow > 0) {
                  --this.menuRow;
               }
               break;
            case 48:
               this.aiRole = 2;
               this.actionMode = this.moveFlag;
               this.animFrames = null;
               break;
            default:
               break;
            }
            break;
         case 11:
            this.pressedKey = keyCode;
            this.heldKey = keyCode;
            // Skill target: confirm casts on the cursor tile; back returns to the skill list.
            switch(keyCode) {
            case -5:
            case 35:
            case 53:
               this.handleAction((byte)3);
               break;
            case 48:
               this.actionMode = 10;
               this.scrollTo(new int[]{units[this.activeUnitIndex].x, units[this.activeUnitIndex].y});
               this.aiRole = 0;
               break;
            default:
               break;
            }
            break;
         case 13:
            // Info screen: confirm or back returns to the menu state that opened it, with status
            // highlighted; down and up scroll the text by 8.
            switch(keyCode) {
            case -5:
            case 35:
            case 48:
            case 53:
               this.actionMode = this.moveFlag;
               this.targetIds = null;
               this.targetSides = null;
               this.aiRole = 4;
               break;
            case -2:
            case 56:
               this.battleScreen.scroll(-8);
               break;
            case -1:
            case 50:
               this.battleScreen.scroll(8);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         return;
      case 18:
         // Closing dialogue: after the last line the run is saved. Story mode then loads the next
         // stage; after the last stage it raises unlockLevel and goes to screen 8. Other modes go
         // to screen 3.
         if(keyCode != -5 && keyCode != 53 && keyCode != 35 && keyCode != -2 && keyCode != 56) {
            break;
         }
         ++this.chosenOption;
         if(this.chosenOption < this.dialogLines.length) {
            break;
         }
         this.saveProgress((byte)1);
         if(this.game.encounterMode == 0) {
            if(this.game.stage < this.lastStage) {
               ++this.game.stage;
               this.actionMode = 0;
               this.mode = 0;
               this.frame = 0;
               this.game.phase = 2;
               this.lastHitTick = this.baseTurn;
               this.lastModeTick = -1;
               return;
            }
            this.game.phase = 0;
            ++this.game.unlockLevel;
            this.saveProgress((byte)1);
            this.canvas.showScreen((byte)8);
            return;
         }
         this.game.phase = 0;
         this.canvas.showScreen((byte)3);
         return;
      case 19:
         // Retry page: confirm reloads the stage from mode 1; back leaves for screen 3.
         switch(keyCode) {
         case -5:
         case 35:
         case 53:
            this.mode = 1;
            this.frame = 0;
            this.game.phase = 2;
            this.chosenOption = 0;
            return;
         case 48:
            this.game.savedCursor = 0;
            this.canvas.showScreen((byte)3);
            return;
         default:
            return;
         }
      case 21:
         // Tutorial page: confirm starts the player turn.
         if(keyCode != -5 && keyCode != 53 && keyCode != 35) {
            break;
         }
         this.lastHitTick = this.baseTurn;
         this.mode = 6;
         return;
      default:
         break;
      }
   }

    /**
     * Draws one frame and also drives the game clock: baseTurn rises once per call while the game
     * runs, so every tick-based delay in the class counts frames drawn. It paints the loading
     * dots, or the terrain, borders, units, overlays, panels and dialogs, and finally moves the
     * cursor from the stored keys.
     */
    public final void draw(Painter painter) {
        // Nothing is drawn unless the token matches the guard table.
        if (checkKey4 != GuardTable.values[4]) {
            return;
        }
        Unit[] units = this.playerUnits;
        if (game.phase == 1 || game.phase == 2) {
            baseTurn++;
        }
        canvas.layout(false, 0);
        painter.resetClip();
        painter.setColor(-8114591);
        painter.fillRect(0, 0, screenWidth, screenHeight);
        switch (mode) {
            case 0:
            case 1:
            case 2:
                {
                    // Loading screen: a row of dots with one highlighted dot walking along it.
                    int[] dotX = {10, 17, 24, 31, 38, 45, 52, 59, 52, 45, 38, 31, 24, 17, 10, 17, 24, 31, 38, 45, 52, 59};
                    // The dots sit 33 pixels down inside a 69 by 59 frame centred on screen. The
                    // first 8 positions are the outline dots, and the highlight walks out and back
                    // along them.
                    new ScrollPanel().drawFrame(painter, (screenWidth - 69) / 2, (screenHeight - 59) / 2, 69, 59);
                    painter.resetClip();
                    painter.setColor(-6458);
                    for (int dot = 0; dot < 8; dot++) {
                        painter.drawRect((screenWidth - 69) / 2 + dotX[dot] - 2, (screenHeight - 59) / 2 + 33 - 2, 4, 4);
                    }
                    painter.drawRect((screenWidth - 69) / 2 + dotX[frame] - 3, (screenHeight - 59) / 2 + 33 - 3, 6, 6);
                    painter.setColor(-8114591);
                    for (int dot = 0; dot < 8; dot++) {
                        painter.fillRect((screenWidth - 69) / 2 + dotX[dot] - 1, (screenHeight - 59) / 2 + 33 - 1, 3, 3);
                    }
                    painter.fillRect((screenWidth - 69) / 2 + dotX[frame] - 2, (screenHeight - 59) / 2 + 33 - 2, 5, 5);
                    game.labelFont.drawAligned(painter, screenWidth / 2, (screenHeight - 59) / 2 + 22, "\u8bf7\u7a0d\u5019", (byte) 1);
                    // frame stops at 21, the last entry, which update's mode 2 waits for.
                    frame++;
                    if (frame == dotX.length) {
                        frame = dotX.length - 1;
                    }
                    return;
                }
            default:
                {
                    // lastRow and lastCol are one past the last tile row and column on screen,
                    // bounded by the map size.
                    int lastRow = terrainMap.length - 1 > (scrollY + screenHeight) / 24
                            ? (scrollY + screenHeight) / 24 + 1 : terrainMap.length;
                    int lastCol = terrainMap[0].length - 1 > (scrollX + screenWidth) / 24
                            ? (scrollX + screenWidth) / 24 + 1 : terrainMap[0].length;
                    for (int col = scrollX / 24; col < lastCol; col++) {
                        if (col >= 0) {
                            // The clip is one tile column wide, so drawing the whole terrain image
                            // shifted left by 24 pixels per image index shows only the wanted
                            // tile. Each lower row is drawn over whatever the previous draw left
                            // below its tile.
                            painter.setClip(col * 24 - scrollX, 0, 24, screenHeight);
                            for (int row = scrollY / 24; row < lastRow; row++) {
                                if (row >= 0) {
                                    // Tile image 7 randomly flickers to image 8.
                                    painter.drawImage(18, col * 24 - scrollX - 24 * ((tileTable[terrainMap[row][col]][2] == 7 && GameView.randomInt(6) == 0
                                            ? (byte) 8 : tileTable[terrainMap[row][col]][2]) % spellRange[0]), row * 24 - scrollY);
                                }
                            }
                        }
                    }
                    // Stages 5 and 8 draw image 7 at map pixel (336, 192) whenever any part of it
                    // is on screen.
                    if ((game.stage == 5 || game.stage == 8) && 336 - scrollX + painter.imageWidth(7) > 0 && 336 - scrollX < screenWidth
                            && 192 - scrollY + painter.imageHeight(7) > 0 && 192 - scrollY < screenHeight) {
                        painter.resetClip();
                        painter.drawImage(7, 336 - scrollX, 192 - scrollY);
                    }
                    // Border pieces: width, height, source x offset, source y offset.
                    int[][] pieces = new int[8][];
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
                                    for (int rule = 0; rule < borderRules.length; rule++) {
                                        if (terrainMap[row][col] == borderRules[rule][0]) {
                                            if (row > 0) {
                                                // When the tile above calls for no edge (it is not
                                                // the border terrain, or is the same terrain when
                                                // the second id is -1), only corner pieces 4 and 5
                                                // can apply; otherwise the top edge is drawn.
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
                                            // The same rule applies to the bottom edge, with
                                            // corner pieces 7 and 6.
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
                                            // Left and right edges have no corner handling of
                                            // their own.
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
                                            // With -1, outer corners go where both the side
                                            // neighbour and the vertical neighbour differ from
                                            // this tile.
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
                    // The move range shows while a destination is being chosen, and the attack or
                    // skill range while targeting, on either side's turn.
                    switch (mode) {
                        case 6:
                        case 12:
                            switch (actionMode) {
                                case 4:
                                    drawMapOverlay(painter, (byte) 1);
                                    break;
                                case 7:
                                case 11:
                                    drawMapOverlay(painter, (byte) 3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Unit frames are the sprite image split into attackRange columns and rows;
                    // the sheet drawn beneath uses its own row height.
                    int frameW = painter.imageWidth(3) / attackRange[0];
                    int frameH = painter.imageHeight(3) / attackRange[1];
                    int shadowH = painter.imageHeight(0) / attackRange[1];
                    for (int pass = 0; pass < 2; pass++) {
                        // Units bob one pixel down in the second half of each period: 1000 ms for
                        // the side whose turn it is, 1980 ms for the other.
                        int blinkPeriod = 1980;
                        switch (pass) {
                            case 0:
                                units = this.playerUnits;
                                if (mode == 6) {
                                    blinkPeriod = 1000;
                                }
                                break;
                            case 1:
                                units = this.enemyUnits;
                                if (mode == 12) {
                                    blinkPeriod = 1000;
                                }
                                break;
                            default:
                                break;
                        }
                        for (int index = 0; index < units.length; index++) {
                            // Six ticks after a fall the unit is marked removed and is no longer
                            // drawn.
                            if (units[index].state == 3 && baseTurn - deathTick >= 6) {
                                units[index].state = 4;
                                units[index].fainted = true;
                            }
                            // Only units that overlap the screen and are still on the map are
                            // drawn.
                            if (units[index].x - scrollX + 24 >= 0 && units[index].y - scrollY + 24 >= 0
                                    && units[index].x - scrollX <= screenWidth && units[index].y - scrollY <= screenHeight && units[index].state != 5
                                    && units[index].state != 4) {
                                // A unit that was just hit shakes sideways.
                                int shakeX = 0;
                                // Hit shake of 2 pixels, on and off every 2 ticks for 6 ticks.
                                // Targets shake during attacks and skills, and the active unit
                                // shakes when a counter-attack hits it.
                                if (actionMode != 8 && actionMode != 12) {
                                    if (actionMode == 22) {
                                        int activeSide = 0;
                                        if (mode == 6 && pass == 0) {
                                            activeSide = 1;
                                        } else if (mode == 12 && pass == 1) {
                                            activeSide = 1;
                                        }
                                        if (activeSide != 0 && index == activeUnitIndex && baseTurn - lastActionTick < 6 && !attackCancelled) {
                                            shakeX = (baseTurn - lastActionTick) / 2 % 2 * 2;
                                        }
                                    }
                                } else if (targetSides != null) {
                                    for (int t = 0; t < targetSides.length; t++) {
                                        if (targetSides[t] == units[index].side && index == targetIds[t] && baseTurn - lastActionTick < 6) {
                                            shakeX = (baseTurn - lastActionTick) / 2 % 2 * 2;
                                            break;
                                        }
                                    }
                                }
                                // Enemy units use the kind's base frame and player units the frame
                                // 8 further on.
                                int frame = spriteIndexTable[units[index].kind][0] + (units[index].side == 1 ? 0 : 8);
                                int sheet = 3;
                                int shadowSheet = 0;
                                // Higher levels switch to sheets 4 and 1, or 5 and 2; the second
                                // sheet of each pair is drawn first, beneath the first.
                                if (units[index].progress / 100 > gradeThresholds[1]) {
                                    sheet = 5;
                                    shadowSheet = 2;
                                } else if (units[index].progress / 100 > gradeThresholds[0]) {
                                    sheet = 4;
                                    shadowSheet = 1;
                                }
                                painter.drawFrame(shadowSheet, units[index].x - scrollX + shakeX, units[index].y - scrollY, frameW, shadowH,
                                        -(frame % attackRange[0]) * frameW, -(frame / attackRange[0]) * shadowH);
                                painter.drawFrame(sheet, units[index].x - scrollX + shakeX,
                                        units[index].y - scrollY + (System.currentTimeMillis() % blinkPeriod > blinkPeriod / 2 ? 1 : 0),
                                        frameW, frameH, -(frame % attackRange[0]) * frameW, -(frame / attackRange[0]) * frameH);
                                // Image 15 marks a unit under status, at the unit's top-right
                                // corner.
                                if (units[index].statusTurns > 0) {
                                    painter.drawImage(15, units[index].x - scrollX + 24 - painter.imageWidth(15), units[index].y - scrollY);
                                }
                                // A fallen unit shows effect 5 until it is removed.
                                if (units[index].state == 3) {
                                    drawAttackEffect(painter, 5, units[index].x, units[index].y, 0, 0);
                                }
                            }
                        }
                    }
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
                                    && (units[index].state != 3 || baseTurn % 2 != 0) && units[index].state == 2) {
                                // The done marker, image 35, is drawn above units in state 2,
                                // switching between two frames every 4 ticks with the timing
                                // offset by kind.
                                painter.drawFrame(35, units[index].x - scrollX + 10, units[index].y - scrollY - 7, 14, 14,
                                        -14 * ((baseTurn + units[index].kind) % 8 > 3 ? 1 : 0), 0);
                            }
                        }
                    }
                    // The cursor is hidden during walks, hit animations and the pause menu.
                    if (actionMode != 5 && actionMode != 8 && actionMode != 22 && actionMode != 12 && game.phase != 6) {
                        drawMapOverlay(painter, (byte) 0);
                    }
                    Unit[] others = this.enemyUnits;
                    switch (mode) {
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
                    // break overlay skips the turn-banner check at the end. A plain break reaches
                    // that check, which happens in the turn modes and the turn-end modes 8 and 14.
                    overlay: {
                        switch (mode) {
                            case 3:
                            case 18:
                                new DialogPainter().paintDialog(painter, (byte) 0, this);
                                break overlay;
                            case 4:
                            case 5:
                            case 6:
                            case 12:
                                {
                                    byte playerAt = -1;
                                    byte enemyAt = -1;
                                    // Unit indices under the cursor for each side, or -1 where the
                                    // cell is empty.
                                    if (blockGrid[cursorY / 24][cursorX / 24] > -1) {
                                        playerAt = blockGrid[cursorY / 24][cursorX / 24];
                                    }
                                    if (blockGridAlt[cursorY / 24][cursorX / 24] > -1) {
                                        enemyAt = blockGridAlt[cursorY / 24][cursorX / 24];
                                    }
                                    switch (actionMode) {
                                        case 0:
                                            {
                                                // The terrain panel shows unless key 48 is held over
                                                // a unit, and only 12 ticks after the last input. In
                                                // the first stage a hint panel shows in the
                                                // meantime.
                                                if (playerAt <= -1 && enemyAt <= -1 || heldKey != 48) {
                                                    if (baseTurn > lastInputTick + 12 && game.phase != 6) {
                                                        // Terrain panel: tile image, move cost and defense bonus under the cursor.
                                                        byte defense = tileTable[terrainMap[cursorY / 24][cursorX / 24]][1];
                                                        painter.resetClip();
                                                        new ScrollPanel().drawFrame(painter, 0, screenHeight - 42, 75, 42);
                                                        painter.resetClip();
                                                        painter.setColor(-4904394);
                                                        painter.drawRect(6, screenHeight - 42 + 8, 25, 25);
                                                        painter.drawFrame(18, 7, screenHeight - 42 + 9, 24, 24,
                                                                -24 * (tileTable[terrainMap[cursorY / 24][cursorX / 24]][2] % spellRange[0]),
                                                                -24 * (tileTable[terrainMap[cursorY / 24][cursorX / 24]][2] / spellRange[0]));
                                                        // A move cost of 99 prints as "--"; defence prints
                                                        // with its sign and a percent sign.
                                                        game.font.drawString(painter, 36, screenHeight - 42 + 13,
                                                                new StringBuffer("\u79fb")
                                                                .append(tileTable[terrainMap[cursorY / 24][cursorX / 24]][0] == 99 ? " --"
                                                                : new StringBuffer("-")
                                                                .append(tileTable[terrainMap[cursorY / 24][cursorX / 24]][0]).toString())
                                                                .toString());
                                                        game.font.drawString(painter, 36, screenHeight - 42 + 23,
                                                                new StringBuffer("\u9632")
                                                                .append(defense == 0 ? "+-"
                                                                : defense > 0 ? new StringBuffer("+").append(defense).toString()
                                                                : new StringBuffer().append(defense).toString()).append("%")
                                                                .toString());
                                                        break;
                                                    }
                                                    if (game.stage == 1 && mode == 6 && game.phase != 6) {
                                                        painter.resetClip();
                                                        new ScrollPanel().drawFrame(painter, 0, screenHeight - 20, 70, 20);
                                                        game.font.drawString(painter, 7, screenHeight - 20 + 7, "#:\u786e\u8ba4");
                                                    }
                                                    break;
                                                }
                                                // Holding key 48 over a unit shows its move range
                                                // and status bar, with an enemy taking precedence
                                                // over a player unit. The range is computed once,
                                                // from the cursor tile.
                                                byte shown = 0;
                                                if (enemyAt > -1) {
                                                    others = this.enemyUnits;
                                                    shown = enemyAt;
                                                } else if (playerAt > -1) {
                                                    others = this.playerUnits;
                                                    shown = playerAt;
                                                }
                                                if (mapLayout == null) {
                                                    markReachable(new int[]{cursorX / 24, cursorY / 24}, (byte) others[shown].frames[4], (byte) 1,
                                                            others[shown].side);
                                                }
                                                drawMapOverlay(painter, (byte) 1);
                                                drawUnitStatus(painter, shown, others[shown].side);
                                                break;
                                            }
                                        case 3:
                                        case 6:
                                            if (mode == 6) {
                                                new DialogPainter().paintDialog(painter, (byte) 12, this);
                                            }
                                            break;
                                        case 4:
                                            if (game.stage == 1 && (mode == 6 || mode == 23) && game.phase != 6) {
                                                painter.resetClip();
                                                new ScrollPanel().drawFrame(painter, 0, screenHeight - 33, 70, 33);
                                                game.font.drawString(painter, 7, screenHeight - 27 + 7, "#:\u786e\u8ba4");
                                                game.font.drawString(painter, 7, screenHeight - 27 + 18, "0:\u8fd4\u56de");
                                            }
                                            break;
                                        case 5:
                                            {
                                                // Walk the selected unit along its path, one step per tick.
                                                int step;
                                                // step counts ticks since the walk began. Tick 1
                                                // places the unit on the first path tile, and each
                                                // later tick moves it one tile further.
                                                if ((step = baseTurn - lastActionTick) - 1 >= 0 && step - 1 < pathTiles.length) {
                                                    units[activeUnitIndex].x = pathTiles[step - 1][0] * 24;
                                                    units[activeUnitIndex].y = pathTiles[step - 1][1] * 24;
                                                    scrollTo(new int[]{units[activeUnitIndex].x, units[activeUnitIndex].y});
                                                }
                                                drawUnitStatus(painter, activeUnitIndex, units[activeUnitIndex].side);
                                                break;
                                            }
                                        case 7:
                                        case 11:
                                            {
                                                // On the enemy turn the status bar shows the player
                                                // unit under the cursor, or an enemy unit when
                                                // targeting a skill. On the player turn it shows an
                                                // enemy unit, or a player unit when targeting a
                                                // skill; the later check wins.
                                                byte target = -1;
                                                int side = 0;
                                                if (units[activeUnitIndex].side == 1) {
                                                    if (blockGrid[cursorY / 24][cursorX / 24] != -1) {
                                                        target = blockGrid[cursorY / 24][cursorX / 24];
                                                        side = 0;
                                                    }
                                                    if (actionMode == 11 && blockGridAlt[cursorY / 24][cursorX / 24] != -1) {
                                                        target = blockGridAlt[cursorY / 24][cursorX / 24];
                                                        side = 1;
                                                    }
                                                    drawUnitStatus(painter, target, (byte) side);
                                                    break;
                                                }
                                                if (blockGridAlt[cursorY / 24][cursorX / 24] > -1) {
                                                    target = blockGridAlt[cursorY / 24][cursorX / 24];
                                                    side = 1;
                                                }
                                                if (actionMode == 11 && blockGrid[cursorY / 24][cursorX / 24] > -1) {
                                                    target = blockGrid[cursorY / 24][cursorX / 24];
                                                    side = 0;
                                                }
                                                drawUnitStatus(painter, target, (byte) side);
                                                break;
                                            }
                                        case 8:
                                        case 12:
                                        case 22:
                                            {
                                                // Each target's effect plays from the source unit to
                                                // the target, and the two swap in the counter state.
                                                // Skills use their own effect index; attacks use the
                                                // attacking kind's.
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
                                                    Unit source = units[activeUnitIndex];
                                                    Unit target = others[targetIds[t]];
                                                    if (actionMode == 22) {
                                                        source = others[targetIds[t]];
                                                        target = units[activeUnitIndex];
                                                    }
                                                    if (attackCancelled) {
                                                        break;
                                                    }
                                                    if (actionMode != 8 && actionMode != 22) {
                                                        if (animFrames != null) {
                                                            effect = skillTable[animFrames[frame]][3];
                                                        }
                                                    } else {
                                                        effect = spriteIndexTable[source.kind][6];
                                                    }
                                                    int duration = drawAttackEffect(painter, effect, target.x, target.y, source.x, source.y);
                                                    // Once the animation is over, the damage number
                                                    // rises one pixel per tick above the target, on a
                                                    // filled box.
                                                    if (baseTurn - lastActionTick > duration + 1) {
                                                        // Damage number floats upward once the animation is over.
                                                        String label = attackDamages[t] > 0
                                                                ? new StringBuffer("+").append(attackDamages[t]).toString()
                                                                : attackDamages[t] < 0
                                                                ? new StringBuffer().append(attackDamages[t]).toString() : "+-";
                                                        if (actionMode != 12 || attackDamages[t] != 0) {
                                                            painter.resetClip();
                                                            painter.setColor(-2);
                                                            painter.fillRect(target.x - scrollX + 12 - 1 - game.font.measureString(label) / 2,
                                                                    target.y - scrollY - (baseTurn - lastActionTick - duration) - 1, game.font.measureString(label) + 2,
                                                                    game.font.getLineHeight() + 2);
                                                            game.font.drawAligned(painter, target.x - scrollX + 12,
                                                                    target.y - scrollY - (baseTurn - lastActionTick - duration), label, (byte) 1);
                                                        }
                                                        // Six ticks later, or at once for a skill that
                                                        // changed nothing, the effect's sound plays, the
                                                        // view returns to the source, and the completion
                                                        // flag is set for update.
                                                        if (baseTurn - lastActionTick >= duration + 7 || actionMode == 12 && attackDamages[t] == 0) {
                                                            if (effect >= 0) {
                                                                SoundEffects.play(attackPower[effect], false);
                                                            }
                                                            scrollTo(new int[]{source.x, source.y});
                                                            attackCancelled = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // The status bar shows the first target, or the
                                                // active unit during a counter-attack.
                                                if (actionMode != 22) {
                                                    drawUnitStatus(painter, targetIds[0], targetSides[0]);
                                                    break;
                                                }
                                                drawUnitStatus(painter, activeUnitIndex, units[activeUnitIndex].side);
                                                break;
                                            }
                                        case 9:
                                            new DialogPainter().paintDialog(painter, (byte) 1, this);
                                            break;
                                        case 10:
                                            new DialogPainter().paintDialog(painter, (byte) 2, this);
                                            break;
                                        case 13:
                                            drawUnitInfo(painter);
                                            if (game.phase != 6) {
                                                painter.resetClip();
                                                new ScrollPanel().drawFrame(painter, (screenWidth - 70) / 2, screenHeight - 20, 70, 20);
                                                game.labelFont.drawAligned(painter, screenWidth / 2, screenHeight - 20 + 7, "0:\u8fd4\u56de", (byte) 1);
                                            }
                                            break;
                                        case 15:
                                            new DialogPainter().paintDialog(painter, (byte) 3, this);
                                            break;
                                        case 17:
                                            new DialogPainter().paintDialog(painter, (byte) 4, this);
                                            break;
                                        case 18:
                                            new DialogPainter().paintDialog(painter, (byte) 5, this);
                                            break;
                                        case 19:
                                        case 20:
                                            new DialogPainter().paintDialog(painter, (byte) 6, this);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Intro pages skip the banner; the turn modes fall through to
                                    // it.
                                    if (mode != 5 && mode != 4) {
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
                                new DialogPainter().paintDialog(painter, (byte) 8, this);
                                break overlay;
                            case 19:
                                new DialogPainter().paintDialog(painter, (byte) 9, this);
                                break overlay;
                            case 21:
                                new DialogPainter().paintDialog(painter, (byte) 13, this);
                                break overlay;
                            default:
                                break overlay;
                        }
                        // The turn banner shows for 5 ticks after each mode change and throughout
                        // the turn-end modes.
                        if (baseTurn - lastHitTick <= 5 || mode == 8 || mode == 14) {
                            new DialogPainter().paintDialog(painter, (byte) 7, this);
                        }
                    }
                    if (game.phase == 6 && actionMode == 0) {
                        new DialogPainter().paintDialog(painter, (byte) 10, this);
                    }
                    // Cursor movement from the direction keys, scrolling the map when the cursor nears an edge.
                    switch (mode) {
                        case 6:
                            switch (actionMode) {
                                case 0:
                                case 4:
                                case 7:
                                case 11:
                                    // A new press overrides the held and moving keys, so all
                                    // non-zero key values agree and the OR in the switch below
                                    // equals that single key.
                                    if ((heldKey | pressedKey | movingKey) != 0) {
                                        lastInputTick = baseTurn;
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
                                            // A full-tile step needs the cursor on the grid and
                                            // more than 7 ticks since the last action. Otherwise
                                            // the cursor moves half a tile, and movingKey carries
                                            // it on to the next grid line. The view scrolls with
                                            // the cursor once the cursor reaches the centre.
                                            if (baseTurn - lastActionTick > 7 && cursorX % 24 == 0) {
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
                                            // The cursor stops at the last column and the
                                            // overshoot is taken back from the scroll too. The
                                            // scroll keeps at most one tile of margin past the
                                            // map.
                                            if (cursorX > (terrainMap[0].length - 1) * 24) {
                                                scrollX -= cursorX - (cursorX = (terrainMap[0].length - 1) * 24);
                                                cursorX = (terrainMap[0].length - 1) * 24;
                                            }
                                            if (cursorX % 24 == 0) {
                                                movingKey = 0;
                                            } else {
                                                movingKey = heldKey | pressedKey | movingKey;
                                            }
                                            if (scrollX > terrainMap[0].length * 24 - screenWidth + 24) {
                                                scrollX = terrainMap[0].length * 24 - screenWidth + 24;
                                            }
                                            pressedKey = 0;
                                            return;
                                        case -3:
                                        case 52:
                                            if (baseTurn - lastActionTick > 7 && cursorX % 24 == 0) {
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
                                            // At column 0 the cursor stops and the scroll is
                                            // corrected by the overshoot; the scroll never goes
                                            // below -24, one tile of margin.
                                            if (cursorX < 0) {
                                                scrollX -= cursorX;
                                                cursorX = 0;
                                            }
                                            if (cursorX % 24 == 0) {
                                                movingKey = 0;
                                            } else {
                                                movingKey = heldKey | pressedKey | movingKey;
                                            }
                                            if (scrollX < -24) {
                                                scrollX = -24;
                                            }
                                            pressedKey = 0;
                                            return;
                                        case -2:
                                        case 56:
                                            // Vertical moves follow the same rules, but the bottom
                                            // scroll limit allows 48 pixels past the map.
                                            if (baseTurn - lastActionTick > 7 && cursorY % 24 == 0) {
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
                                            if (scrollY > terrainMap.length * 24 - screenHeight + 48) {
                                                scrollY = terrainMap.length * 24 - screenHeight + 48;
                                            }
                                            pressedKey = 0;
                                            return;
                                        case -1:
                                        case 50:
                                            if (baseTurn - lastActionTick > 7 && cursorY % 24 == 0) {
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
                                            if (baseTurn - lastInputTick <= 3) {
                                                return;
                                            }
                                            // With no key pressed, after 3 quiet ticks a cursor
                                            // left halfway between tiles snaps back onto the grid,
                                            // and the view moves with it.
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
                                            // Any other key clears the motion state.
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

    // 绘制攻击特效，返回特效持续的帧数
    public final int drawAttackEffect(Painter painter, int attackType, int offsetX, int offsetY, int offsetX2, int offsetY2) {
        if (checkKey2 != GuardTable.keys[2]) {
            return 0;
        }
        // A negative effect type draws nothing and reports 2 ticks. Otherwise the frame drawn is
        // picked from baseTurn minus lastActionTick.
        if (attackType < 0) {
            return 2;
        }
        // The image comes from defensePower and the animation style from attackPower.
        byte animIndex = this.defensePower[attackType];
        int sheetWidth = painter.imageWidth(animIndex);
        int sheetHeight = painter.imageHeight(animIndex);
        int duration = 6;
        // Style 0: a two-frame image, centred on the tile and resting on its bottom edge, changing
        // frame every 3 ticks.
        switch (this.attackPower[attackType]) {
            case 0:
                painter.drawFrame(animIndex, offsetX - this.scrollX + (24 - sheetWidth / 2) / 2,
                        offsetY - this.scrollY - (painter.imageHeight(animIndex) - 24), sheetWidth / 2, sheetHeight,
                        -sheetWidth / 2 * ((baseTurn - lastActionTick) / 3), 0);
                break;
            case 1:
                // Style 1: lasts 8 ticks, alternating frames every 2 ticks, shifted 5 pixels right
                // and up for the first 4 ticks and then left and down.
                duration = 8;
                if (baseTurn - lastActionTick <= 8) {
                    painter.drawFrame(animIndex, offsetX - this.scrollX + ((baseTurn - lastActionTick - 1) / 4 == 0 ? 5 : -5),
                            offsetY - this.scrollY + ((baseTurn - lastActionTick - 1) / 4 == 0 ? -5 : 5), sheetWidth / 2, sheetHeight,
                            -sheetWidth / 2 * ((baseTurn - lastActionTick - 1) / 2 % 2), 0);
                }
                break;
            case 2:
                {
                    // 从起点飞向目标的特效
                    int dx = offsetX - offsetX2;
                    int dy = offsetY - offsetY2;
                    // The larger axis picks the frame: 0 for vertical flight, 1 for horizontal.
                    boolean vertical = Math.abs(dy) > Math.abs(dx);
                    if (baseTurn - lastActionTick > 6) {
                        break;
                    }
                    // Flights moving down or left draw the frame as is; other directions go
                    // through drawTiles with mode 2 or 1. The position is the source plus (ticks -
                    // 1) / 6 of the distance, so at tick 4 of a 72-pixel flight it is 36 pixels
                    // along.
                    if (vertical && dy > 0 || !vertical && dx < 0) {
                        painter.drawFrame(animIndex, offsetX2 - this.scrollX + dx * (baseTurn - lastActionTick - 1) / 6,
                                offsetY2 - this.scrollY + dy * (baseTurn - lastActionTick - 1) / 6 - (painter.imageHeight(animIndex) - 24) / 2,
                                sheetWidth / 2, sheetHeight, -sheetWidth / 2 * (vertical ? 0 : 1), 0);
                    } else {
                        painter.drawTiles(animIndex, offsetX2 - this.scrollX + dx * (baseTurn - lastActionTick - 1) / 6,
                                offsetY2 - this.scrollY + dy * (baseTurn - lastActionTick - 1) / 6 - (painter.imageHeight(animIndex) - 24) / 2,
                                sheetWidth / 2, sheetHeight, -sheetWidth / 2 * (vertical ? 0 : 1), 0, vertical ? 2 : 1);
                    }
                    // The view follows the projectile.
                    this.scrollTo(new int[] {offsetX2 + dx * (baseTurn - lastActionTick - 1) / 6,
                            offsetY2 + dy * (baseTurn - lastActionTick - 1) / 6 - (painter.imageHeight(animIndex) - 24) / 2});
                    break;
                }
            case 3:
                // Style 3: a three-frame image resting on the tile, one frame per 2 ticks.
                painter.drawFrame(animIndex, offsetX - this.scrollX, offsetY - this.scrollY - (painter.imageHeight(animIndex) - 24),
                        sheetWidth / 3, sheetHeight, -sheetWidth / 3 * ((baseTurn - lastActionTick - 1) / 2), 0);
                break;
            default:
                break;
        }
        return duration;
    }

    // 在屏幕底部绘制单位的状态栏
    public final void drawUnitStatus(Painter painter, int attackType, byte player) {
        if (checkKey1 != GuardTable.keys[1]) {
            return;
        }
        int element_width = painter.imageWidth(3) / this.attackRange[0];
        int element_height = painter.imageHeight(3) / this.attackRange[1];
        int element_height2 = painter.imageHeight(0) / this.attackRange[1];
        int y0 = screenHeight - 48;
        // attackType here is the unit index in the side named by player (1 enemies, otherwise
        // players); a negative index draws nothing. The bar shows level as progress / 100 and
        // experience as progress % 100 of 100, so progress 347 shows level 3 and 47/100.
        if (attackType > -1) {
            int x0 = (screenWidth - 176) / 2;
            painter.resetClip();
            int nCurrPlayer = attackType;
            Unit[] playersSide;
            if (player == 1) {
                playersSide = this.enemyUnits;
            } else {
                playersSide = playerUnits;
            }
            int element_index = this.spriteIndexTable[playersSide[nCurrPlayer].kind][0] + (playersSide[nCurrPlayer].side == 1 ? 0 : 8);

            new ScrollPanel().drawFrame(painter, x0, y0, 176, 48);

            painter.resetClip();
            painter.setColor(-13434846);
            painter.drawRect(x0 + 8, y0 + 9, 27, 27);
            painter.setColor(-3377238);
            painter.fillRect(x0 + 9, y0 + 10, 26, 26);

            int iImage = 3;
            int iImage1 = 0;
            if ((playersSide[nCurrPlayer].progress / 100) > gradeThresholds[1]) {
                iImage = 5;
                iImage1 = 2;
            } else if ((playersSide[nCurrPlayer].progress / 100) > gradeThresholds[0]) {
                iImage = 4;
                iImage1 = 1;
            }
            painter.drawFrame(iImage1, x0 + 10, y0 + 11, element_width, element_height2, -((element_index) % this.attackRange[0]) * element_width, -((element_index) / this.attackRange[0]) * element_height2);
            painter.drawFrame(iImage, x0 + 10, y0 + 11, element_width, element_height, -((element_index) % this.attackRange[0]) * element_width, -((element_index) / this.attackRange[0]) * element_height);

            game.font.drawString(painter, x0 + 45, y0 + 13, new StringBuffer("级:").append(playersSide[nCurrPlayer].progress / 100).toString());
            game.font.drawString(painter, x0 + 115, y0 + 13, new StringBuffer("经:").append(playersSide[nCurrPlayer].progress % 100).append("/").append(100).toString());
            game.font.drawString(painter, x0 + 45, y0 + 26, new StringBuffer("命:").append(playersSide[nCurrPlayer].hp).append("/").append(playersSide[nCurrPlayer].frames[0]).toString());
            game.font.drawString(painter, x0 + 115, y0 + 26, new StringBuffer("法:").append(playersSide[nCurrPlayer].mp).append("/").append(playersSide[nCurrPlayer].frames[1]).toString());
        }
    }

    // layer 0 绘制光标，其余层绘制地图上的范围标记
    public final void drawMapOverlay(Painter painter, byte layer) {
        if (checkKey2 != GuardTable.keys[2]) {
            return;
        }
        painter.resetClip();
        switch (layer) {
            case 0:
                {
                    int i = 1;
                    int x = this.cursorX - this.scrollX;
                    int y = this.cursorY - this.scrollY;
                    // Outside targeting, the cursor frame blinks to style 2 for 300 of every 800
                    // ms while the cursor is idle.
                    if (this.actionMode != 7 && this.actionMode != 11) {
                        if (this.actionMode == 0 && System.currentTimeMillis() % 800L < 300L) {
                            i = 2;
                        }
                        new ScrollPanel().drawCursor(painter, x, y, i);
                        return;
                    }

                    // 范围为 2x2 格的技能光标
                    if (this.animFrames != null && this.skillTable[this.animFrames[this.frame]][1] == 1) {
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

                    // Single-tile target cursor: a light outer square with a red square inside it.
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
                    for (int cx = this.firstColumn; cx < this.firstColumn + this.mapLayout[0].length; cx++) {
                        painter.setClip(cx * 24 - this.scrollX, 0, 24, this.screenHeight);
                        for (int cy = this.enemyCount; cy < this.enemyCount + this.mapLayout.length; cy++) {
                            // Move markers (layer 1) skip occupied tiles. Layer 3 marks every tile
                            // in range using the frame 24 pixels along. Layers 4 and 5 draw
                            // nothing.
                            if (this.mapLayout[cy - this.enemyCount][cx - this.firstColumn] >= 0
                                    && (layer != 1 || this.blockGridAlt[cy][cx] < 0 && this.blockGrid[cy][cx] < 0)) {
                                if (layer == 1) {
                                    painter.drawFrame(22, cx * 24 - this.scrollX - this.animOffset, cy * 24 - this.scrollY - this.animOffset, 24 + this.animOffset * 2, 24 + this.animOffset * 2, 0, 0);
                                } else if (layer == 3) {
                                    painter.drawFrame(22, cx * 24 - this.scrollX - this.animOffset, cy * 24 - this.scrollY - this.animOffset, 24 + this.animOffset * 2, 24 + this.animOffset * 2, -24, 0);
                                }
                            }
                        }
                    }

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
        if (checkKey2 != GuardTable.keys[2]) {
            return;
        }
        painter.setColor(-9293527);
        //用背景色绘制全屏
        painter.fillRect(0, 0, screenWidth, screenHeight);
        painter.translate((this.screenWidth - 176) / 2, (this.screenHeight - 208) / 2);

        Unit[] playersSide = this.playerUnits;
        // Without a target only the background is drawn. The target is targetIds[0] in the side
        // named by targetSides[0], and the layout is a 176 by 208 area centred by translate, which
        // is undone at the end.
        if (this.targetSides != null && this.targetIds != null) {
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
            int frameW = painter.imageWidth(3) / this.attackRange[0];
            int frameH = painter.imageHeight(3) / this.attackRange[1];
            int shadowH = painter.imageHeight(0) / this.attackRange[1];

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

            // The profile sprite always uses the kind's player frame (+8).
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
            // Portraits are 30-pixel cells in image 34, moveRange[0] per row, indexed by kind.
            painter.drawFrame(34, 25, 16, 30, 30, player % this.moveRange[0] * -30, player / this.moveRange[0] * -30);
            painter.drawFrame(image_index2, 29, 86, frameW, shadowH, -(element_index % this.attackRange[0]) * frameW, -(element_index / this.attackRange[0]) * shadowH);
            painter.drawFrame(image_index, 29, 86, frameW, frameH, -(element_index % this.attackRange[0]) * frameW, -(element_index / this.attackRange[0]) * frameH);

            player = playersSide[targetIds[0]].kind;
            game.font.drawAligned(painter, 40, 56, this.unitTypeNames[player], (byte) 1);

            game.font.drawString(painter, 90, 20, "级别");
            game.font.drawString(painter, 115, 20, new StringBuffer().append(playersSide[targetIds[0]].progress / 100).toString());
            game.font.drawString(painter, 90, 32, "经验");
            game.font.drawString(painter, 115, 32, new StringBuffer(String.valueOf(playersSide[targetIds[0]].progress % 100)).append("/").append(100).toString());
            game.font.drawString(painter, 90, 44, "生命");
            game.font.drawString(painter, 115, 44, new StringBuffer(String.valueOf(playersSide[targetIds[0]].hp)).append("/").append(playersSide[targetIds[0]].frames[0]).toString());
            game.font.drawString(painter, 90, 56, "法力");
            game.font.drawString(painter, 115, 56, new StringBuffer(String.valueOf(playersSide[targetIds[0]].mp)).append("/").append(playersSide[targetIds[0]].frames[1]).toString());

            game.font.drawString(painter, 90, 75, "力");
            game.font.drawString(painter, 115, 75, new StringBuffer().append(playersSide[targetIds[0]].frames[2]).toString());
            game.font.drawString(painter, 90, 87, "防");
            game.font.drawString(painter, 115, 87, new StringBuffer().append(playersSide[targetIds[0]].frames[3]).toString());
            game.font.drawString(painter, 90, 99, "移");
            game.font.drawString(painter, 115, 99, new StringBuffer().append(playersSide[targetIds[0]].frames[4]).toString());

            game.labelFont.drawAligned(painter, 88, 133, "档案", (byte) 1);

            // The panel text was prepared by handleAction from the kind's label.
            this.battleScreen.drawText(painter);
        }

        painter.translate(-(this.screenWidth - 176) / 2, -(this.screenHeight - 208) / 2);
    }

    // Handles the state machine for navigating unit selection, paths, and attack targeting.
    public final void handleAction(byte action) {
        if (checkKey2 != GuardTable.keys[2]) return;

        // Action codes: 0 select at cursor, 1 run the highlighted command, 2 confirm the
        // destination, 3 choose skill targets, 4 choose the attack target, 5 open skill targeting.
        // On the enemy turn (mode 12) the sides and grids swap, so the AI drives the same code.
        Unit[] player = this.playerUnits;
        Unit[] enemy = this.enemyUnits;
        byte[][] playerMap = this.blockGrid;
        byte[][] enemyMap = this.blockGridAlt;
        switch (this.mode) {
            case 12:
                player = this.enemyUnits;
                enemy = this.playerUnits;
                playerMap = this.blockGridAlt;
                enemyMap = this.blockGrid;

        }
        
        switch (action) {
        case 0: { // Pick the unit under the cursor
            boolean foundMyUnit = false;
            switch (this.mode) {
            case 6:
                // On the player turn the unit must be a player unit (index below 16) that is ready
                // and free of status. On the enemy turn any enemy under the cursor qualifies.
                if (this.blockGrid[this.cursorY / 24][this.cursorX / 24] != -1 && this.blockGrid[this.cursorY / 24][this.cursorX / 24] < 16 && player[this.blockGrid[this.cursorY / 24][this.cursorX / 24]].state == 1 && player[this.blockGrid[this.cursorY / 24][this.cursorX / 24]].statusTurns <= 0) {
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
                
                // Skills are offered once the unit's level reaches the requirement of any skill of
                // its kind.
                boolean canUseSkill = false;
                for (int i2 = 0; i2 < this.skillLevels[player[this.activeUnitIndex].kind].length; ++i2) {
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
                
                this.aiRole = 0;
                this.actionMode = 3;
                return;
            }
            // A player-grid unit that cannot act opens the info screen instead, with its text
            // wrapped to 150 pixels.
            if (this.blockGrid[this.cursorY / 24][this.cursorX / 24] != -1) {
                // Another unit under the cursor - show its info window
                this.targetIds = new byte[]{this.blockGrid[this.cursorY / 24][this.cursorX / 24]};
                this.targetSides = new byte[1];
                this.menuRow = 0;
                this.battleScreen.init(this.game.font.wrapText(this.labels[this.playerUnits[this.targetIds[0]].kind].toCharArray(), 150), true, new int[]{13, 143, 162, 180, 11}, this.game, true);
                this.actionMode = 13;
                return;
            }
            break;
        }
        case 1: // Run the chosen menu action
            // moveFlag remembers the menu state, so backing out of the chosen step returns to it.
            this.moveFlag = this.actionMode;
            this.animFrames = null;
            this.mapLayout = null;
            switch (this.aiRole) {
            case 0: // Move - show movable range
                this.markReachable(new int[]{player[this.activeUnitIndex].x / 24, player[this.activeUnitIndex].y / 24}, (byte) player[this.activeUnitIndex].frames[4], (byte)1, player[this.activeUnitIndex].side);
                this.actionMode = 4;
                break;
            case 1: // Attack - show attackable range
                // Attack shows the range and jumps the cursor to the first enemy in it, scanning
                // rows from top to bottom.
                this.markReachable(new int[]{player[this.activeUnitIndex].x / 24, player[this.activeUnitIndex].y / 24}, this.getTierValue(player[this.activeUnitIndex]), (byte)3, player[this.activeUnitIndex].side);
                this.actionMode = 7;
                boolean targetFound = false;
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
                // Skill builds a list of every skill whose level requirement is met, in the kind's
                // order.
                this.frame = 0;
                this.menuRow = 0;
                this.candidateCount = 0;
                for (int i3 = 0; i3 < this.skillLevels[player[this.activeUnitIndex].kind].length; ++i3) {
                    if (player[this.activeUnitIndex].progress / 100 >= this.skillLevels[player[this.activeUnitIndex].kind][i3]) {
                        ++this.candidateCount;
                    }
                }
                this.animFrames = new int[this.candidateCount];
                int idx = 0;
                for (int i4 = 0; i4 < this.skillLevels[player[this.activeUnitIndex].kind].length; ++i4) {
                    if (player[this.activeUnitIndex].progress / 100 < this.skillLevels[player[this.activeUnitIndex].kind][i4]) continue;
                    this.animFrames[idx] = this.skillIds[player[this.activeUnitIndex].kind][i4];
                    ++idx;
                }
                this.chosenOption = -1;
                this.actionMode = 10;
                break;
            case 3: // Rest: finish the unit and restore 15% of both stats
                // Wait ends the unit's action at once and restores 15% of max HP and MP, capped at
                // the maxima; with max HP 60 that is 9 HP.
                this.actionMode = 0;
                player[this.activeUnitIndex].state = 2;
                player[this.activeUnitIndex].hp += player[this.activeUnitIndex].frames[0] * 15 / 100;
                player[this.activeUnitIndex].mp += player[this.activeUnitIndex].frames[1] * 15 / 100;
                if (player[this.activeUnitIndex].hp > player[this.activeUnitIndex].frames[0]) {
                    player[this.activeUnitIndex].hp = player[this.activeUnitIndex].frames[0];
                }
                if (player[this.activeUnitIndex].mp > player[this.activeUnitIndex].frames[1]) {
                    player[this.activeUnitIndex].mp = player[this.activeUnitIndex].frames[1];
                }
                this.updateState();
                break;
            case 4: // Status
                // Status shows the active unit on the info screen.
                this.targetIds = new byte[]{(byte)this.activeUnitIndex};
                this.targetSides = new byte[]{player[this.activeUnitIndex].side};
                this.battleScreen.init(this.game.font.wrapText(this.labels[player[this.activeUnitIndex].kind].toCharArray(), 150), true, new int[]{13, 143, 162, 180, 11}, this.game, true);
                this.actionMode = 13;
                break;
            case 5: // Advance mode 6 -> 8 or 12 -> 14
                // End turn switches to the turn-ending mode and restarts the banner timer.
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
            // A destination must lie inside the move range and be free in both grids. When no path
            // results, the state stays unchanged.
            if (this.cursorY / 24 - this.enemyCount >= 0 && this.cursorY / 24 - this.enemyCount < this.mapLayout.length && this.cursorX / 24 - this.firstColumn >= 0 && this.cursorX / 24 - this.firstColumn < this.mapLayout[0].length && this.mapLayout[this.cursorY / 24 - this.enemyCount][this.cursorX / 24 - this.firstColumn] >= 0 && this.blockGrid[this.cursorY / 24][this.cursorX / 24] < 0 && this.blockGridAlt[this.cursorY / 24][this.cursorX / 24] < 0) {
                this.buildPath(player[this.activeUnitIndex], new int[]{this.cursorX, this.cursorY});
                if (this.pathTiles != null) {
                    // The position before the move is kept so that the post-move menu can undo it.
                    this.targetX = player[this.activeUnitIndex].x;
                    this.targetY = player[this.activeUnitIndex].y;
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

            // There is nothing to cast without a skill list.
            if (this.animFrames == null) {
                return;
            }

            switch (this.skillTable[this.animFrames[this.frame]][1]) {
            case 0:
                // A single-tile skill needs the cursor tile in range. Kinds 0, 1, 5 and 6 check
                // for an opposing unit, and kinds 2 and 3 for an own unit. applySkill with execute
                // false only previews the HP change.
                if (this.cursorY / 24 - this.enemyCount >= 0 && this.cursorY / 24 - this.enemyCount < this.mapLayout.length && this.cursorX / 24 - this.firstColumn >= 0 && this.cursorX / 24 - this.firstColumn < this.mapLayout[0].length && this.mapLayout[this.cursorY / 24 - this.enemyCount][this.cursorX / 24 - this.firstColumn] != -100) {
                    switch (this.skillTable[this.animFrames[this.frame]][2]) {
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
                            this.attackDamages[0] = this.applySkill(enemy[this.targetIds[0]], player[this.activeUnitIndex], this.skillTable[this.animFrames[this.frame]], false);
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
                            this.attackDamages[0] = this.applySkill(enemy[this.targetIds[0]], player[this.activeUnitIndex], this.skillTable[this.animFrames[this.frame]], false);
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
                    // Cells outside the range window are skipped. All four cells must lie in range
                    // for the cast to count.
                    if (targetRow - this.enemyCount < 0 || targetRow - this.enemyCount >= this.mapLayout.length || targetCol - this.firstColumn < 0 || targetCol - this.firstColumn >= this.mapLayout[0].length) continue;
                    if (this.mapLayout[targetRow - this.enemyCount][targetCol - this.firstColumn] >= 0) {
                        ++inRangeCells;
                    }
                    // Kinds 0, 1, 5 and 6 list an opposing unit found on the cell. For those kinds
                    // and for kinds 2 and 3, an own unit on the cell is listed as well, each with
                    // its previewed HP change.
                    switch (this.skillTable[this.animFrames[this.frame]][2]) {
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
                            tempDamages[resultIdx] = this.applySkill(enemy[tempIds[resultIdx]], player[this.activeUnitIndex], this.skillTable[this.animFrames[this.frame]], false);
                            ++resultIdx;
                        }
                        break;
                    case 2:
                    case 3:
                        break;
                    default:
                        continue;
                    }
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
                        tempDamages[resultIdx] = this.applySkill(enemy[tempIds[resultIdx]], player[this.activeUnitIndex], this.skillTable[this.animFrames[this.frame]], false);
                        ++resultIdx;
                    }
                }
                // The cast needs all four cells in range and at least one unit found.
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
            // The target must be in attack range and hold an opposing unit. Damage is previewed
            // with the acting unit's adjacency bonus at the target's tile, and actionDone is
            // cleared for the level-up flags.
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
                this.attackDamages[0] = this.computeDamage(enemy[this.targetIds[0]], player[this.activeUnitIndex], this.moveCost(player[this.activeUnitIndex], new int[]{this.cursorX / 24, this.cursorY / 24}), (byte)0);
                this.actionMode = 8;
                for (int z = 0; z < this.actionDone.length; ++z) {
                    this.actionDone[z] = 0;
                }
            }
            break;
        case 5: // Use the skill chosen in the skill menu
            if (this.animFrames != null && this.animFrames.length > 0) {
                // The skill needs current MP of at least its cost percent of max MP. Otherwise
                // chosenOption marks it in the list and targeting does not open.
                if (player[this.activeUnitIndex].mp >= player[this.activeUnitIndex].frames[1] * this.skillTable[this.animFrames[this.frame]][0] / 100) {
                    boolean targetInRange = false;
                    // Single-tile skills reach two tiles around the caster, including the caster's
                    // own tile. 2x2 skills use a diamond of four tiles with its four tips removed.
                    switch (this.skillTable[this.animFrames[this.frame]][1]) {
                    case 0:
                        this.markReachable(new int[]{player[this.activeUnitIndex].x / 24, player[this.activeUnitIndex].y / 24}, (byte)4, (byte)4, player[this.activeUnitIndex].side);
                        break;
                    case 1:
                        this.markReachable(new int[]{player[this.activeUnitIndex].x / 24, player[this.activeUnitIndex].y / 24}, (byte) 10, (byte)5, player[this.activeUnitIndex].side);
                    }
                    // The cursor jumps to the first opposing unit (kinds 0, 1, 6) or own unit
                    // (kinds 2, 3, 5) in range, and targeting opens either way.
                    switch (this.skillTable[this.animFrames[this.frame]][2]) {
                    case 0:
                    case 1:
                    case 6:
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
                    this.actionMode = 11;
                } else {
                    this.chosenOption = (byte)this.frame;
                }
            }
            break;
        }
    }

    // Returns true if the unit has any valid target within its attack range at its current position.
    public final boolean hasReachableTarget(Unit unit) {
        if (checkKey2 != GuardTable.keys[2]) return false;
        // Side 1 looks for player units and side 0 for enemy units. The call leaves the attack
        // range in mapLayout, replacing any earlier range.
        byte[][] targetMap = unit.side == 1 ? this.blockGrid : this.blockGridAlt;
        this.markReachable(new int[]{unit.x / 24, unit.y / 24}, this.getTierValue(unit), (byte) 3, unit.side);
        for (int r = this.enemyCount; r < this.mapLayout.length + this.enemyCount; ++r) {
            for (int c = this.firstColumn; c < this.mapLayout[0].length + this.firstColumn; ++c) {
                if (this.mapLayout[r - this.enemyCount][c - this.firstColumn] < 0 || targetMap[r][c] < 0) continue;
                return true;
            }
        }
        return false;
    }

    // scrollTo() -- move the cursor to pos, keeping its offset on screen.
    public final void scrollTo(int[] pos) {
        if (BattleScreen.guardKey0 != GuardTable.keys[0]) {
            return;
        }
        // Anchor the view on the cursor, then shift it by the cursor's move
        this.scrollX = this.cursorX - (this.screenWidth - 24) / 2;
        this.scrollY = this.cursorY - (this.screenHeight - 24 - 22) / 2;
        // Net effect: the view centres on pos, with scrollX = pos[0] - (screenWidth - 24) / 2, so
        // on a 176-pixel screen pos 240 gives 164. The cursor then moves to pos.
        this.scrollX = pos[0] - (this.cursorX - this.scrollX);
        this.scrollY = pos[1] - (this.cursorY - this.scrollY);
        this.cursorX = pos[0];
        this.cursorY = pos[1];
        // The clamps allow one tile of margin at the left, top and right, and 48 pixels at the
        // bottom. On a 20-column map and a 176-pixel screen the largest scrollX is 480 - 176 + 24
        // = 328.
        if (this.scrollX < -24) {
            this.scrollX = -24;
        }
        if (this.scrollX > this.terrainMap[0].length * 24 - this.screenWidth + 24) {
            this.scrollX = this.terrainMap[0].length * 24 - this.screenWidth + 24;
        }
        if (this.scrollY < -24) {
            this.scrollY = -24;
        }
        if (this.scrollY > this.terrainMap.length * 24 - this.screenHeight + 48) {
            this.scrollY = this.terrainMap.length * 24 - this.screenHeight + 48;
        }
        return;
    }

    // getTierValue() -- Get the level tier value (0 if beyond max tier).
    public final byte getTierValue(Unit unit) {
        if (BattleScreen.checksumKey != GuardTable.keys[6]) {
            return 0;
        }
        byte tier = 0;
        int index = 0;
        // index counts how many thresholds the level has passed: with thresholds 9 and 19, level
        // 15 gives 1 and level 25 gives 2.
        for (int i = 0; i < this.gradeThresholds.length; i++) {
            if (unit.progress / 100 > this.gradeThresholds[i]) {
                index = i + 1;
            }
        }
        // An index past the end of the kind's row leaves 0, which markReachable treats as a reach
        // of one tile.
        if (index < this.typeGradeTable[unit.kind].length) {
            tier = this.typeGradeTable[unit.kind][index];
        }
        return tier;
    }

    /**
     * Percent bonus for an attack by unit's side on the tile pos. It adds 33 per own unit next to
     * pos (the active unit excluded), then scales the total down 25% per opposing unit next to
     * pos. One of each gives 133 * 75 / 100 = 99, returned as -1; two own units give +66.
     * computeDamage takes this as its bonus.
     */
    public final int moveCost(Unit unit, int[] pos) {
        if (BattleScreen.checkKey4 != GuardTable.keys[4]) {
            return 0;
        }
        byte[][] blk  = this.blockGrid;
        byte[][] blk2 = this.blockGridAlt;
        // Side 1 sees the two grids swapped
        switch (unit.side) {
            case 1:
                blk  = this.blockGridAlt;
                blk2 = this.blockGrid;
                break;
        }
        int blocked  = 0;
        int friendly = 0;
        if (pos[1] > 0 && blk[pos[1] - 1][pos[0]] >= 0 && blk[pos[1] - 1][pos[0]] != this.activeUnitIndex) {
            ++friendly;
        }
        if (pos[1] < this.terrainMap.length - 1 && blk[pos[1] + 1][pos[0]] >= 0 && blk[pos[1] + 1][pos[0]] != this.activeUnitIndex) {
            ++friendly;
        }
        if (pos[0] > 0 && blk[pos[1]][pos[0] - 1] >= 0 && blk[pos[1]][pos[0] - 1] != this.activeUnitIndex) {
            ++friendly;
        }
        if (pos[0] < this.terrainMap[0].length - 1 && blk[pos[1]][pos[0] + 1] >= 0 && blk[pos[1]][pos[0] + 1] != this.activeUnitIndex) {
            ++friendly;
        }
        int cost = 100 * (100 + 33 * friendly) / 100;  // +33% per friendly neighbor
        if (pos[1] > 0 && blk2[pos[1] - 1][pos[0]] >= 0) {
            ++blocked;
        }
        if (pos[1] < this.terrainMap.length - 1 && blk2[pos[1] + 1][pos[0]] >= 0) {
            ++blocked;
        }
        if (pos[0] > 0 && blk2[pos[1]][pos[0] - 1] >= 0) {
            ++blocked;
        }
        if (pos[0] < this.terrainMap[0].length - 1 && blk2[pos[1]][pos[0] + 1] >= 0) {
            ++blocked;
        }
        // Four opposing neighbours reduce the total to 0, so the result is -100.
        cost = cost * (100 - 25 * blocked) / 100;
        return cost - 100;
    }

    // buildPath() -- trace the movement path from target back toward the unit, then reverse it.
    public final void buildPath(Unit unit, int[] target) {
        if (BattleScreen.guardKey5 != GuardTable.keys[5]) {
            return;
        }
        // The target must be pixel-aligned to a tile. mapLayout must still hold this unit's move
        // range from markReachable, because tracePath reads it.
        if (target[0] % 24 != 0 || target[1] % 24 != 0) {
            return;
        }
        // The unit's move value bounds the path length.
        short steps = unit.frames[4];
        this.pathTiles = new byte[steps][];
        this.tracePath(target, new int[]{unit.x, unit.y}, steps, 0);
        byte[][] path = this.pathTiles;
        int count = 0;
        // tracePath leaves trailing nulls, and they are dropped during the reversal, so entry 0 is
        // the first step and the last entry is the destination. A destination 3 steps away is
        // traced as destination, step 2, step 1.
        for (int i1 = 0; i1 < path.length; i1++) {
            if (path[i1] != null) {
                ++count;
            }
        }
        this.pathTiles = new byte[count][];
        int i1 = 0;
        for (int i2 = path.length - 1; i2 >= 0; --i2) {
            if (path[i2] != null) {
                this.pathTiles[i1] = path[i2];
                i1++;
            }
        }
        return;
    }

    /**
     * Walks back from pos toward the unit's pixel position. Each call records pos at index step,
     * then moves to a neighbour whose remaining move equals i, trying i from fuel down to step +
     * 1, so the neighbour nearest the start wins; ties go up, down, left, right. It stops on the
     * unit's tile or when no neighbour matches.
     */
    public final void tracePath(int[] pos, int[] unit, int fuel, int step) {
        if (BattleScreen.guardKey5 != GuardTable.keys[5]) {
            return;
        }
        if (pos[0] == unit[0] && pos[1] == unit[1]) {
            return;
        }
        this.pathTiles[step] = new byte[]{(byte)(pos[0] / 24), (byte)(pos[1] / 24)};
        for (int i = fuel; i >= step + 1; --i) {
            if (pos[1] / 24 - 1 - this.enemyCount >= 0 && this.mapLayout[pos[1] / 24 - 1 - this.enemyCount][pos[0] / 24 - this.firstColumn] == i) {
                this.tracePath(new int[]{pos[0], pos[1] - 24}, unit, fuel, step + 1);
                return;
            }
            if (pos[1] / 24 + 1 - this.enemyCount < this.mapLayout.length && this.mapLayout[pos[1] / 24 + 1 - this.enemyCount][pos[0] / 24 - this.firstColumn] == i) {
                this.tracePath(new int[]{pos[0], pos[1] + 24}, unit, fuel, step + 1);
                return;
            }
            if (pos[0] / 24 - 1 - this.firstColumn >= 0 && this.mapLayout[pos[1] / 24 - this.enemyCount][pos[0] / 24 - 1 - this.firstColumn] == i) {
                this.tracePath(new int[]{pos[0] - 24, pos[1]}, unit, fuel, step + 1);
                return;
            }
            if (pos[0] / 24 + 1 - this.firstColumn < this.mapLayout[0].length && this.mapLayout[pos[1] / 24 - this.enemyCount][pos[0] / 24 + 1 - this.firstColumn] == i) {
                this.tracePath(new int[]{pos[0] + 24, pos[1]}, unit, fuel, step + 1);
                return;
            }
        }
        return;
    }

    // markReachable() -- mark all reachable tiles from origin using a recursive flood-fill.
    public final void markReachable(int[] origin, byte fuel, byte terrain, byte team) {
        if (BattleScreen.checkKey7 != GuardTable.keys[7]) {
            return;
        }
        // grid is the opposing side's occupancy: side 1 checks player units and side 0 checks
        // enemy units.
        byte[][] grid = team == 1 ? this.blockGrid : this.blockGridAlt;
        int rows = 0;
        int cols = 0;
        byte radius = 0;
        // Mode 1 walks with terrain costs and mode 2 spreads by 1 per tile, both with radius fuel.
        // Modes 3 and 4 turn a reach code into a radius: 0 gives 1; 1, 2 and 4 give 2; 3 and 5
        // give 3; 6 gives 4. Mode 5 uses radius 4 for fuel 10. Anything else leaves radius 0.
        switch (terrain) {
            case 1:
            case 2:
                radius = fuel;
                break;
            case 3:
            case 4:
                switch (fuel) {
                    case 0:
                        radius = 1;
                        break;
                    case 1:
                    case 2:
                    case 4:
                        radius = 2;
                        break;
                    case 3:
                    case 5:
                        radius = 3;
                        break;
                    case 6:
                        radius = 4;
                        break;
                }
                break;
            case 5:
                if (fuel == 10) {
                    radius = 4;
                }
                break;
        }
        // The window is a square of side 2r + 1 around origin, clipped to the map. Origin (1, 5)
        // with radius 3 gives firstColumn 0 and 5 columns.
        this.firstColumn = origin[0] - radius;
        this.enemyCount = origin[1] - radius;
        rows = radius * 2 + 1;
        cols = radius * 2 + 1;
        if (this.firstColumn < 0) {
            cols += this.firstColumn;
            this.firstColumn = 0;
        }
        if (this.enemyCount < 0) {
            rows += this.enemyCount;
            this.enemyCount = 0;
        }
        if (this.firstColumn + cols > this.terrainMap[0].length) {
            cols -= this.firstColumn + cols - this.terrainMap[0].length;
        }
        if (this.enemyCount + rows > this.terrainMap.length) {
            rows -= this.enemyCount + rows - this.terrainMap.length;
        }
        // Every cell starts out of reach (-100).
        this.mapLayout = new byte[rows][];
        for (int i4 = 0; i4 < this.mapLayout.length; i4++) {
            this.mapLayout[i4] = new byte[cols];
            for (int i5 = 0; i5 < this.mapLayout[i4].length; ++i5) {
                this.mapLayout[i4][i5] = -100;
            }
        }
        // The four neighbours are seeded with the full radius. In walking mode, a neighbour held
        // by an opposing unit is not entered.
        if (origin[0] > 0) {
            final int[] adj = {origin[0] - 1, origin[1]};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, radius, terrain, team);
            }
        }
        if (origin[0] < this.terrainMap[0].length - 1) {
            final int[] adj = {origin[0] + 1, origin[1]};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, radius, terrain, team);
            }
        }
        if (origin[1] > 0) {
            final int[] adj = {origin[0], origin[1] - 1};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, radius, terrain, team);
            }
        }
        if (origin[1] < this.terrainMap.length - 1) {
            final int[] adj = {origin[0], origin[1] + 1};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, radius, terrain, team);
            }
        }
        // Walking mode and modes 4 and 5 mark the origin with the full radius, so tracePath can
        // end there. Modes 2 and 3 leave the origin out.
        switch (terrain) {
            case 1:
            case 4:
            case 5:
                this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn] = radius;
                break;
            case 2:
            case 3:
                this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn] = -100;
                break;
        }
        // Clear the cells that the shape of this mode and range leaves out
        switch (terrain) {
            case 3:
            case 4:
                switch (fuel) {
                    // Code 1 removes the straight tips at distance 2, leaving the eight tiles
                    // around the origin.
                    case 1: {
                        if (origin[1] - this.enemyCount - 2 >= 0) {
                            this.mapLayout[origin[1] - this.enemyCount - 2][origin[0] - this.firstColumn] = -100;
                        }
                        if (origin[1] - this.enemyCount + 2 < this.mapLayout.length) {
                            this.mapLayout[origin[1] - this.enemyCount + 2][origin[0] - this.firstColumn] = -100;
                        }
                        if (origin[0] - this.firstColumn - 2 >= 0) {
                            this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn - 2] = -100;
                        }
                        if (origin[0] - this.firstColumn + 2 < this.mapLayout[0].length) {
                            this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn + 2] = -100;
                            break;
                        }
                        break;
                    }
                    // Code 3 removes the off-axis cells at distance 3 and then, falling into code
                    // 2, the diagonals, which leaves a cross with arms of 3.
                    case 3: {
                        if (origin[1] - this.enemyCount - 2 >= 0) {
                            if (origin[0] - this.firstColumn - 1 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount - 2][origin[0] - this.firstColumn - 1] = -100;
                            }
                            if (origin[0] - this.firstColumn + 1 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount - 2][origin[0] - this.firstColumn + 1] = -100;
                            }
                        }
                        if (origin[1] - this.enemyCount + 2 < this.mapLayout.length) {
                            if (origin[0] - this.firstColumn - 1 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount + 2][origin[0] - this.firstColumn - 1] = -100;
                            }
                            if (origin[0] - this.firstColumn + 1 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount + 2][origin[0] - this.firstColumn + 1] = -100;
                            }
                        }
                        if (origin[1] - this.enemyCount - 1 >= 0) {
                            if (origin[0] - this.firstColumn - 2 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount - 1][origin[0] - this.firstColumn - 2] = -100;
                            }
                            if (origin[0] - this.firstColumn + 2 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount - 1][origin[0] - this.firstColumn + 2] = -100;
                            }
                        }
                        if (origin[1] - this.enemyCount + 1 < this.mapLayout.length) {
                            if (origin[0] - this.firstColumn - 2 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount + 1][origin[0] - this.firstColumn - 2] = -100;
                            }
                            if (origin[0] - this.firstColumn + 2 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount + 1][origin[0] - this.firstColumn + 2] = -100;
                            }
                        }
                    }
                    // Code 2 removes the four diagonals, leaving a cross with arms of 2. Codes 0,
                    // 4, 5 and 6 keep the full diamond.
                    case 2: {
                        if (origin[1] - this.enemyCount - 1 >= 0) {
                            if (origin[0] - this.firstColumn - 1 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount - 1][origin[0] - this.firstColumn - 1] = -100;
                            }
                            if (origin[0] - this.firstColumn + 1 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount - 1][origin[0] - this.firstColumn + 1] = -100;
                            }
                        }
                        if (origin[1] - this.enemyCount + 1 < this.mapLayout.length) {
                            if (origin[0] - this.firstColumn - 1 >= 0) {
                                this.mapLayout[origin[1] - this.enemyCount + 1][origin[0] - this.firstColumn - 1] = -100;
                            }
                            if (origin[0] - this.firstColumn + 1 < this.mapLayout[0].length) {
                                this.mapLayout[origin[1] - this.enemyCount + 1][origin[0] - this.firstColumn + 1] = -100;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            case 5:
                // The 2x2 skill range loses the four tips of its diamond, at distance 4.
                if (fuel == 10) {
                    if (origin[1] - this.enemyCount - 4 >= 0) {
                        this.mapLayout[origin[1] - this.enemyCount - 4][origin[0] - this.firstColumn] = -100;
                    }
                    if (origin[1] - this.enemyCount + 4 < this.mapLayout.length) {
                        this.mapLayout[origin[1] - this.enemyCount + 4][origin[0] - this.firstColumn] = -100;
                    }
                    if (origin[0] - this.firstColumn - 4 >= 0) {
                        this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn - 4] = -100;
                    }
                    if (origin[0] - this.firstColumn + 4 < this.mapLayout[0].length) {
                        this.mapLayout[origin[1] - this.enemyCount][origin[0] - this.firstColumn + 4] = -100;
                        break;
                    }
                    break;
                }
                break;
        }

        // On the player turn the markers start 3 pixels inside the tile and grow; other modes draw
        // them at full size.
        if (this.mode == 6) {
            this.animOffset = -3;
            return;
        }
        this.animOffset = 0;
    }

    /**
     * Recursive fill step; cost is the move left before entering pos. Entering costs the tile's
     * move cost when walking (mode 1) and 1 otherwise, and a negative remainder means out of
     * reach. Each tile keeps its best remainder, and neighbours are visited only while something
     * is left. With 4 points, a plain costing 1, then a forest costing 2, then a plain costing 1
     * leave 3, 1 and 0.
     */
    public final void spreadCost(int[] pos, int cost, int terrain, byte team) {
        if (BattleScreen.checkKey4 != GuardTable.keys[4]) {
            return;
        }
        final byte[][] grid = team == 1 ? this.blockGrid : this.blockGridAlt;
        byte cost2 = 0;
        switch (terrain) {
            case 1:
                cost2 = this.tileTable[this.terrainMap[pos[1]][pos[0]]][0];
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                cost2 = 1;
                break;
        }
        if ((cost -= cost2) < 0) {
            return;
        }

        // Walking stops next to an occupied tile
        if (terrain == 1) {
            // Only the opposing grid counts here: a tile next to an opposing unit can be reached,
            // but nothing beyond it.
            if (pos[0] > 0 && grid[pos[1]][pos[0] - 1] >= 0) {
                cost = 0;
            }
            if (pos[0] < this.terrainMap[0].length - 1 && grid[pos[1]][pos[0] + 1] >= 0) {
                cost = 0;
            }
            if (pos[1] > 0 && grid[pos[1] - 1][pos[0]] >= 0) {
                cost = 0;
            }
            if (pos[1] < this.terrainMap.length - 1 && grid[pos[1] + 1][pos[0]] >= 0) {
                cost = 0;
            }
        }
        // A tile keeps the largest remainder reached by any route; cells left at 0 are reachable
        // end points.
        if (this.mapLayout[pos[1] - this.enemyCount][pos[0] - this.firstColumn] == -100 || cost > this.mapLayout[pos[1] - this.enemyCount][pos[0] - this.firstColumn]) {
            this.mapLayout[pos[1] - this.enemyCount][pos[0] - this.firstColumn] = (byte)cost;
        }
        if (cost == 0) {
            return;
        }
        if (pos[0] > 0) {
            final int[] adj = {pos[0] - 1, pos[1]};
            // Walking does not pass through opposing units; other modes ignore occupancy.
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, cost, terrain, team);
            }
        }
        if (pos[0] < this.terrainMap[0].length - 1) {
            final int[] adj = {pos[0] + 1, pos[1]};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, cost, terrain, team);
            }
        }
        if (pos[1] > 0) {
            final int[] adj = {pos[0], pos[1] - 1};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, cost, terrain, team);
            }
        }
        if (pos[1] < this.terrainMap.length - 1) {
            final int[] adj = {pos[0], pos[1] + 1};
            if (grid[adj[1]][adj[0]] < 0 || terrain != 1) {
                this.spreadCost(adj, cost, terrain, team);
            }
        }
    }

    // getScaledStats() -- recalculate the scaled stats for a given type and level.
    public final short[] getScaledStats(int type, int level) {
        if (BattleScreen.checksumKey != GuardTable.keys[6]) {
            return null;
        }
        final int[] row = this.spriteIndexTable[type];
        // scale is in tenths: level 1 gives 10 (1.0x), level 6 gives 20 (2.0x), and level 0 gives
        // 8. Base HP 30 at level 6 becomes 60. The move value in [4] is not scaled.
        final int scale = (level - 1) * 2 + 10;
        final short[] base;
        (base = new short[5])[0] = (short)(row[1] * scale / 10);
        base[1] = (short)(row[2] * scale / 10);
        base[2] = (short)(row[3] * scale / 10);
        base[3] = (short)(row[4] * scale / 10);
        base[4] = (short)row[5];
        return base;
    }

    /**
     * Moves the unit's rank in its side's grid: the first cell holding the rank is cleared, then
     * the unit's tile is written unless the unit is fallen, removed or off the map. Each enemy
     * still in play then updates its awareness of this unit (foeIds for a player unit, allyIds for
     * an enemy): the rank when within that enemy's flags in Manhattan tiles, otherwise -1.
     */
    public final void updateOccupancy(Unit unit) {
        if (BattleScreen.checkKey4 != GuardTable.keys[4]) {
            return;
        }
        byte[][] grid = this.blockGrid;
        byte[] map = (byte[])null;
        boolean found = false;
        final byte rank = unit.rank;
        switch (unit.side) {
            case 1:
                grid = this.blockGridAlt;
                break;
        }
        for (int i3 = 0; i3 < grid.length; i3++) {
            for (int i4 = 0; i4 < grid[0].length; i4++) {
                if (grid[i3][i4] == rank) {
                    grid[i3][i4] = -1;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (unit.state == 3 || unit.state == 4 || unit.state == 5) {
            return;
        }
        grid[unit.y / 24][unit.x / 24] = rank;
        for (int k2 = 0; k2 < this.enemyUnits.length; k2++) {
            if (this.enemyUnits[k2].state != 3 && this.enemyUnits[k2].state != 4) {
                switch (unit.side) {
                    case 0:
                        map = this.enemyUnits[k2].foeIds;
                        break;
                    case 1:
                        map = this.enemyUnits[k2].allyIds;
                        break;
                }
                map[rank] = -1;
                final int dist = Math.abs(unit.x - this.enemyUnits[k2].x) + Math.abs(unit.y - this.enemyUnits[k2].y);
                final int tiles = dist / 24;
                // A player unit coming into range raises that enemy's flags to 127, so from then
                // on the enemy counts every unit as in range. For example, flags 5 and a player 4
                // tiles away lists the player and raises the flags.
                if (this.enemyUnits[k2].flags >= tiles) {
                    map[rank] = (byte)rank;
                    if (unit.side == 0) {
                        this.enemyUnits[k2].flags = Byte.MAX_VALUE;
                    }
                }
            }
        }
        return;
    }

	/**
	 * Terrain comes from the tile id in eventScripts at posY/24, posX/24. Example: attack 40 on a
	 * +20 tile gives 48, defence 20 on a +0 tile gives 10, so (48 - 10) / 2 = 19. Then a bonus of
	 * 50 gives 28, and counter 1 cuts that to 9, before the random term is added. The result is
	 * negative.
	 */
	public final int computeDamage(Unit defender, Unit attacker, int bonus, byte counter) {
		if (checkKey7 != GuardTable.keys[7])
			return 0;
		int damage;
		// Attack and defence are scaled by the terrain bonus of each unit's tile
		if ((damage = (attacker.frames[2] * (100 + tileTable[terrainMap[attacker.y / 24][attacker.x / 24]][1]) / 100
				- defender.frames[3] * (100 + tileTable[terrainMap[defender.y / 24][defender.x / 24]][1]) / 100 / 2) / 2) < attacker.progress / 100) {
			// The floor is the acting unit's level: a raw value of 2 with progress 520 becomes 5.
			damage = attacker.progress / 100;
		}

		// bonus is a percent, usually from moveCost: +66 turns 12 into 19.
		damage = damage * (100 + bonus) / 100;
		if (counter == 1) {
			damage /= 3;
		}

		// The random term is GameView.randomInt(3) + 1, added after the counter-attack cut.
		damage += GameView.randomInt(3) + 1;
		return -damage;
	}

	/**
	 * Returns the HP change a skill makes on target, and applies it only when execute is true;
	 * with execute false it is the preview handleAction shows. Kind 0 deals damage equal to the
	 * caster's current MP and kind 1 twice that. Kind 2 heals half of max HP, kind 3 heals fully,
	 * kind 5 clears status, and kind 6 sets 3 turns of status except on kind 7 units.
	 */
	public final int applySkill(Unit target, Unit source, byte[] skill, boolean execute) {
		if (checkKey3 != GuardTable.keys[3])
			return 0;
		int applied = 0;
		switch (skill[2]) {
			case 0:
			case 1:
				applied = -source.mp * (skill[2] == 1 ? 2 : 1);
				if (execute) {
					target.hp += applied;
					// A fall is handled as in update's attack state: state 3, grid entry removed,
					// vibration, and deathTick set.
					if (target.hp <= 0) {
						target.hp = 0;
						target.state = 3;
						SoundEffects.vibrate();
						target.fainted = true;
						updateOccupancy(target);
						deathTick = baseTurn;
						lastActionTick = baseTurn;
					} else {
						if (target.side != 1) {
							// Progress goes only to side 0 units: the target by the percent of HP
							// lost, and the caster by the same percent plus 10 when the target
							// falls.
							target.advanceProgress(10, -applied * 100 / target.frames[0], 0, source.progress / 100);
						}

					}

					if (source.side != 1) {
						source.advanceProgress(30, -applied * 100 / target.frames[0], target.hp <= 0 ? 10 : 0, target.progress / 100);
					}
				}
				break;
			case 2:
				// The preview reports half of max HP even when less is missing. When executing,
				// the heal is capped at the missing amount, so 20 missing of 60 heals 20, not 30.
				applied = target.frames[0] / 2;
				if (execute) {
					if (target.hp + applied > target.frames[0]) {
						applied = target.frames[0] - target.hp;
					}

					target.hp += applied;
					if (target.hp > target.frames[0]) {
						target.hp = target.frames[0];
					}

					if (source.side != 1) {
						source.advanceProgress(40, applied * 100 / target.frames[0], 0, target.progress / 100);
					}
				}
				break;
			case 3:
				applied = target.frames[0];
				if (execute) {
					if (target.hp + applied > target.frames[0]) {
						applied = target.frames[0] - target.hp;
					}

					target.hp = target.frames[0];
					if (source.side != 1) {
						source.advanceProgress(40, applied * 100 / target.frames[0], 0, target.progress / 100);
					}
				}
				break;
			case 5:
				if (execute) {
					target.statusTurns = 0;
					// A cured unit on the caster's side is also marked done (state 2).
					if (target.side == source.side) {
						target.state = 2;
					}

					if (source.side != 1) {
						source.advanceProgress(0, 0, 20, target.progress / 100);
					}
				}
				break;
			case 6:
				if (execute) {
					if (target.kind != 7) {
						target.statusTurns = 3;
					}

					if (source.side != 1) {
						source.advanceProgress(0, 0, 20, target.progress / 100);
					}
				}
				break;
			default:
				break;
		}

		return applied;
	}

	/**
	 * Reads the shared tables from resource "/#" in a fixed order: last stage, sheet grid sizes,
	 * grade thresholds, terrain rows, border rules, kind names and seven values per kind, grade
	 * codes, skill lists with levels, kind texts, effect styles and images, and finally skill
	 * names, four bytes per skill and descriptions. Each table's length is the byte read just
	 * before it. A read error is swallowed, leaving the tables not yet reached as they were.
	 */
	public final void loadStageTables() {
		if (checkKey2 != GuardTable.keys[2])
			return;
		try {
			DataInputStream stream = RecordStoreUtil.openDataInput("/#");
			lastStage = stream.readByte();
			attackRange = new int[2];
			attackRange[0] = stream.readByte();
			attackRange[1] = stream.readByte();
			moveRange = new int[2];
			moveRange[0] = stream.readByte();
			moveRange[1] = stream.readByte();
			spellRange = new int[2];
			spellRange[0] = stream.readByte();
			spellRange[1] = stream.readByte();
			gradeThresholds = new byte[stream.readByte()];

			for (int i = 0; i < gradeThresholds.length; ++i) {
				gradeThresholds[i] = stream.readByte();
			}

			tileTable = new byte[stream.readByte()][];

			for (int i = 0; i < tileTable.length; ++i) {
				tileTable[i] = new byte[3];

				for (int j = 0; j < 3; ++j) {
					tileTable[i][j] = stream.readByte();
				}
			}

			borderRules = new int[stream.readByte()][];

			for (int i = 0; i < borderRules.length; ++i) {
				borderRules[i] = new int[3];

				for (int j = 0; j < 3; ++j) {
					borderRules[i][j] = stream.readByte();
				}
			}

			spriteIndexTable = new int[stream.readByte()][];
			unitTypeNames = new String[spriteIndexTable.length];

			for (int i = 0; i < unitTypeNames.length; ++i) {
				unitTypeNames[i] = stream.readUTF();
			}

			for (int i = 0; i < spriteIndexTable.length; ++i) {
				spriteIndexTable[i] = new int[7];

				for (int j = 0; j < 7; ++j) {
					spriteIndexTable[i][j] = stream.readByte();
				}
			}

			typeGradeTable = new byte[spriteIndexTable.length][];

			for (int i = 0; i < typeGradeTable.length; ++i) {
				// Each kind has one grade code per threshold plus one, matching the range of
				// getTierValue's index.
				typeGradeTable[i] = new byte[gradeThresholds.length + 1];

				for (int j = 0; j < typeGradeTable[i].length; ++j) {
					typeGradeTable[i][j] = stream.readByte();
				}
			}

			skillIds = new byte[spriteIndexTable.length][];
			skillLevels = new byte[spriteIndexTable.length][];

			for (int i = 0; i < spriteIndexTable.length; ++i) {
				skillIds[i] = new byte[stream.readByte()];

				for (int j = 0; j < skillIds[i].length; ++j) {
					skillIds[i][j] = stream.readByte();
				}

				skillLevels[i] = new byte[skillIds[i].length];

				for (int j = 0; j < skillLevels[i].length; ++j) {
					skillLevels[i][j] = stream.readByte();
				}
			}

			labels = new String[spriteIndexTable.length];

			for (int i = 0; i < labels.length; ++i) {
				labels[i] = stream.readUTF();
			}

			attackPower = new byte[stream.readByte()];

			for (int i = 0; i < attackPower.length; ++i) {
				attackPower[i] = stream.readByte();
			}

			defensePower = new byte[attackPower.length];

			for (int i = 0; i < defensePower.length; ++i) {
				defensePower[i] = stream.readByte();
			}

			skillTable = new byte[stream.readByte()][];
			skillNames = new String[skillTable.length];
			skillDescriptions = new String[skillTable.length];

			for (int i = 0; i < skillNames.length; ++i) {
				skillNames[i] = stream.readUTF();
			}

			for (int i = 0; i < skillTable.length; ++i) {
				skillTable[i] = new byte[4];

				for (int j = 0; j < 4; ++j) {
					skillTable[i][j] = stream.readByte();
				}
			}

			for (int i = 0; i < skillDescriptions.length; ++i) {
				skillDescriptions[i] = stream.readUTF();
			}

			stream.close();
			System.gc();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads stage file "/" + stage. Three strings are skipped, then come the save name, dialogue
	 * lines and speaker codes, endFlag, the goal rectangle, baseLevel, a skipped short, map width
	 * and height and the terrain rows, then player units of 4 bytes and enemy units of 8 bytes. A
	 * read error is swallowed.
	 */
	public final void loadStage(int stage) {
		if (checkKey4 != GuardTable.keys[4])
			return;
		try {
			DataInputStream stream;
			(stream = RecordStoreUtil.openDataInput("/" + stage)).readUTF();
			stream.readUTF();
			stream.readUTF();
			saveName = stream.readUTF();
			dialogLines = new String[stream.readByte()];
			dialogSpeakers = new byte[dialogLines.length];

			for (int i = 0; i < dialogLines.length; ++i) {
				dialogLines[i] = stream.readUTF();
			}

			for (int i = 0; i < dialogSpeakers.length; ++i) {
				dialogSpeakers[i] = stream.readByte();
			}

			endFlag = stream.readByte();
			goalMinX = stream.readByte();
			goalMinY = stream.readByte();
			goalMaxX = stream.readByte();
			goalMaxY = stream.readByte();
			baseLevel = stream.readShort();
			stream.readShort();
			byte rowWidth = stream.readByte();
			terrainMap = new byte[stream.readByte()][];

			for (int i = 0; i < terrainMap.length; ++i) {
				terrainMap[i] = new byte[rowWidth];
			}

			for (int i = 0; i < terrainMap.length; ++i) {
				for (int j = 0; j < terrainMap[i].length; ++j) {
					terrainMap[i][j] = stream.readByte();
				}
			}

			byte[] unitData = new byte[9];
			playerUnits = new Unit[stream.readByte()];

			for (int i = 0; i < playerUnits.length; ++i) {
				unitData[0] = stream.readByte();
				unitData[1] = stream.readByte();
				unitData[2] = stream.readByte();
				unitData[3] = stream.readByte();
				playerUnits[i] = new Unit(unitData);
				playerUnits[i].side = 0;
				// A player unit whose dir is 0 starts out removed (state 4).
				if (playerUnits[i].dir == 0) {
					playerUnits[i].state = 4;
				}
			}

			enemyUnits = new Unit[stream.readByte()];

			for (int i = 0; i < enemyUnits.length; ++i) {
				for (int j = 0; j < 3; ++j) {
					unitData[j] = stream.readByte();
				}

				// Enemy records have no fourth byte in the file; -2 is put in that position before
				// construction.
				unitData[3] = -2;

				for (int j = 4; j < 9; ++j) {
					unitData[j] = stream.readByte();
				}

				enemyUnits[i] = new Unit(unitData);
				enemyUnits[i].side = 1;
			}

			stream.close();
			System.gc();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Picks the actor's best usable skill for a purpose code: 0 a heal (kind 3 over kind 2), 1 the
	 * first single-tile cure (kind 5), 2 a single-tile attack skill (kind 6 over kind 0), 3 the
	 * same for 2x2 skills. Only skills the actor's level has reached count, and on a tie the
	 * earlier skill stays. Returns -1 when nothing fits.
	 */
	public final byte pickTrapType(Unit actor, byte targetCount) {
		if (checkKey7 != GuardTable.keys[7])
			return 0;
		byte type = -1;
		int score = 0;

		for (int i = 0; i < skillLevels[actor.kind].length; ++i) {
			if (actor.progress / 100 >= skillLevels[actor.kind][i]) {
				byte skillId = skillIds[actor.kind][i];
				switch (skillTable[skillId][2]) {
					case 0:
					case 6:
						if (2 == targetCount || 3 == targetCount) {
							int baseScore = skillTable[skillId][2] == 6 ? 5 : 3;
							if (skillTable[skillId][1] == (byte) (3 == targetCount ? 1 : 0) && score < baseScore) {
								score = baseScore;
								type = skillId;
							}
						}
						break;
					case 1:
					case 4: default:
						break;
					case 2:
					case 3:
						if (targetCount == 0) {
							int baseScore = skillTable[skillId][2] == 3 ? 5 : 4;
							if (skillTable[skillId][1] == 0 && score < baseScore) {
								score = baseScore;
								type = skillId;
							}
						}
						break;
					case 5:
						if (1 == targetCount && skillTable[skillId][1] == 0)
							return skillId;
						break;
				}
			}
		}

		return type;
	}

	public final void updateState() {
		if (checkKey1 != GuardTable.keys[1])
			return;
		boolean playerAlive = false;
		// endFlag picks where the checks start. Any other value succeeds once turn exceeds it and
		// otherwise falls into the goal-area check (-2), which falls into the unit check (-1) when
		// no unit stands in the area.
		switch (endFlag) {
			default:
				if (turn > endFlag) {
					playerAlive = true;
					break;
				}
				// otherwise falls through to the area and unit checks
			case -2:
				playerAlive = false;

				int i;
				for (i = 0; i < playerUnits.length; ++i) {
					// Goal check: a player unit with dir -4 or -3 standing inside the goal
					// rectangle.
					if ((playerUnits[i].dir == -4 || playerUnits[i].dir == -3) && playerUnits[i].x / 24 >= goalMinX && playerUnits[i].x / 24 <= goalMaxX && playerUnits[i].y / 24 >= goalMinY && playerUnits[i].y / 24 <= goalMaxY) {
						playerAlive = true;
						break;
					}
				}

				if (playerAlive) {
					break;
				}
			case -1:
				playerAlive = false;

				// Unit check, where the first match decides. An enemy with dir -1 or -3 that has
				// fallen meets it. An enemy with dir -2 or -4 still up fails it. An enemy with dir
				// -2 or -4 that has fallen meets it unless a later enemy fails it.
				for (i = 0; i < enemyUnits.length; ++i) {
					if ((enemyUnits[i].dir == -1 || enemyUnits[i].dir == -3) && (enemyUnits[i].state == 4 || enemyUnits[i].state == 3)) {
						playerAlive = true;
						break;
					}

					if ((enemyUnits[i].dir == -2 || enemyUnits[i].dir == -4) && (enemyUnits[i].state == 0 || enemyUnits[i].state == 1 || enemyUnits[i].state == 2)) {
						playerAlive = false;
						break;
					}

					if (enemyUnits[i].dir == -2 || enemyUnits[i].dir == -4) {
						playerAlive = true;
					}
				}
				break;
		}

		if (!playerAlive) {
			// The same unit check on player units decides whether mode 17 applies; the enemy-side
			// result leads to mode 16.
			for (int index = 0; index < playerUnits.length; ++index) {
				if ((playerUnits[index].dir == -1 || playerUnits[index].dir == -3) && (playerUnits[index].state == 4 || playerUnits[index].state == 3)) {
					playerAlive = true;
					break;
				}

				if ((playerUnits[index].dir == -2 || playerUnits[index].dir == -4) && (playerUnits[index].state == 0 || playerUnits[index].state == 1 || playerUnits[index].state == 2)) {
					playerAlive = false;
					break;
				}

				if (playerUnits[index].dir == -2 || playerUnits[index].dir == -4) {
					playerAlive = true;
				}
			}

			if (playerAlive) {
				mode = 17;
				lastHitTick = baseTurn;
			}
		} else {
			mode = 16;
			lastHitTick = baseTurn;
		}

		int k;
		// Only during the player turn, and only if no outcome changed the mode: with no player
		// unit ready and free of status, the turn ends (mode 8).
		if (mode == 6) {
			playerAlive = false;

			for (k = 0; k < playerUnits.length; ++k) {
				if (playerUnits[k].statusTurns <= 0 && playerUnits[k].state == 1) {
					playerAlive = true;
					break;
				}
			}

			if (!playerAlive) {
				mode = 8;
			}
		}
	}

	/**
	 * Builds a save record from the game settings, the turn and the unit records, and writes it to
	 * store "FB". Slot 1 writes only record 2, with the enemy area left zeroed. Slot 2 also stores
	 * the current stage as the chapter and the enemy records, and writes both records 1 and 2.
	 */
	public final void saveProgress(byte slot) {
		if (checkKey7 != GuardTable.keys[7])
			return;
		// 9 header bytes, then 28 bytes per unit; enemy records start after 15 player slots
		byte[] data = new byte[9 + (15 + enemyUnits.length) * 28];
		// With 6 enemies the record is 9 + 21 * 28 = 597 bytes.
		if (slot == 2) {
			game.chapter = game.stage;
		}

		// saveFlag is set before it is written, so any saved record marks a run in progress.
		game.saveFlag = 1;
		data[0] = game.unlockLevel;
		data[1] = game.chapter;
		data[2] = game.saveFlag;
		data[3] = game.firstSetting;
		data[4] = game.secondSetting;
		data[5] = game.thirdSetting;
		data[6] = turn;
		data[7] = (byte) enemyUnits.length;
		data[8] = battleResult;

		for (int i = 0; i < playerUnits.length; ++i) {
			System.arraycopy(playerUnits[i].toBytes(), 0, data, 9 + i * 28, 28);
		}

		if (slot == 2) {
			for (int i = 0; i < enemyUnits.length; ++i) {
				System.arraycopy(enemyUnits[i].toBytes(), 0, data, 9 + (15 + i) * 28, 28);
			}
		}

		if (slot == 2) {
			RecordStoreUtil.updateRecord("FB", 1, data);
		}

		RecordStoreUtil.updateRecord("FB", 2, data);
	}

	/**
	 * Type 1 reads record 2 and restores the header and player units. Other types read record 1
	 * and also restore the settings, turn and battleResult, and type 2 restores enemy units too.
	 * With no store, two zeroed 429-byte records (9 + 15 * 28, the header plus 15 player slots)
	 * are created and the stage is reset to 1.
	 */
	public final void loadProgress(byte type) {
		if (checkKey2 != GuardTable.keys[2])
			return;
		byte[] data = null;
		if (!RecordStoreUtil.recordStoreExists("FB")) {
			data = new byte[429];
			game.saveFlag = 0;
			game.chapter = 0;
			game.stage = 1;
			data[1] = game.chapter;
			data[2] = game.saveFlag;
			data[3] = 1;
			data[4] = 1;
			RecordStoreUtil.createRecordStore("FB");
			RecordStoreUtil.addRecord2("FB", data);
			RecordStoreUtil.addRecord2("FB", data);
		} else {
			int recordId = 2;
			if (type != 1) {
				recordId = 1;
			}

			// A missing record leaves everything as it was.
			if ((data = RecordStoreUtil.readRecord("FB", recordId)) == null) {
				return;
			}

			game.unlockLevel = data[0];
			game.chapter = data[1];
			game.saveFlag = data[2];
			if (type != 1) {
				game.firstSetting = data[3];
				game.secondSetting = data[4];
				game.thirdSetting = data[5];
				turn = data[6];
				battleResult = data[8];
			}

			if (type == 2 || type == 1) {
				int index;
				// Player units may not exist yet, so they are loaded only when present.
				if (playerUnits != null) {
					for (index = 0; index < playerUnits.length; ++index) {
						playerUnits[index].loadFrom(data, 9 + index * 28, type, this);
					}
				}

				if (type == 2) {
					for (index = 0; index < enemyUnits.length; ++index) {
						enemyUnits[index].loadFrom(data, 9 + (15 + index) * 28, type, this);
					}
				}
			}
		}

		System.gc();
	}
}
