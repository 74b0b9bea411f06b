/*
 * Runs a single map-and-battle screen whose state lives entirely in static fields: the player
 * walks a cell map drawn into a wrapping off-screen cache, buildings send attackers that find
 * paths between them with a small A* search, and owning more buildings starts scripted events.
 * onMenuSelect is the per-tick update and paint the per-frame draw; both dispatch on mode2, where
 * 1 is the map, 2 the three-lane battle, 3 the item screen of one building and 4 the summary list,
 * and setScreen switches between them. Key handlers only set or clear direction bits in
 * currentSlot, which stepEntity and the battle code read on the next tick. restart must run reset,
 * loadMap, loadObjects, the spawn setup and the record read before init, because init and the
 * per-tick code index the arrays those steps size and fill. buildSave writes the run state to a
 * record in a fixed byte order that saveGame reads back field for field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state is held in static fields shared by every instance. reset() clears the run
 * state, init() rebuilds the view and per-map tables, and restart() runs both around the loading
 * steps.
 *
 * Battle screen whose state is all static. mode2 picks the key table: 0 ignores input entirely,
 * and in every other mode active2 blocks all input.
 *
 * All state is static, so only one battle scene exists at a time, and every method shares these
 * fields.
 */
public final class BattleScene extends BaseScreen {

    /**
     * Selects both the update branch in onMenuSelect and the paint branch: 1 map, 2 lane battle, 3
     * item screen, 4 summary list; setScreen changes it.
     */
    public static byte mode2 = 1;
    /**
     * True blocks key handling, ticks and painting; resume() sets it, pause() clears it and
     * requests a full cache repaint, and restart clears it once loading is done.
     */
    public static boolean active2 = true;
    /**
     * Milliseconds per walk-animation frame, indexed by the tile type under the player's feet in
     * drawPlayer; tile types from bitTableB must stay below 13 to index it.
     */
    private static final int[] tileWidths = {200, 200, 200, 200, 200, 200, 333, 333, 200, 333, 333, 333, 200};
    /** Frame counter; bit 1 makes the lane cursor blink. */
    public static int currentSlot = 0;
    /**
     * Copies of the inherited screen size used for clipping and the HUD; cacheWidth and
     * cacheHeight may be one pixel larger when the size is odd.
     */
    public static final int screenWidth2 = screenWidth;
    /** Bottom limit of the scrolling lane rows. */
    public static final int screenHeight2 = screenHeight;
    /**
     * Half the screen size rounded down, used to turn world pixels into screen pixels as world
     * minus viewCenter plus half; 175 gives 87, while centerX gives 88.
     */
    public static final int halfWidth = screenWidth2 >> 1;
    /**
     * Vertical counterpart of halfWidth; also the base of the 30 px off-screen band used by
     * visibility, particle and decoration checks.
     */
    public static final int halfHeight = screenHeight2 >> 1;
    // Tile dimensions
    public static int cellWidth;
    /**
     * loadMap sets cellWidth and cellHeight from the same resource byte, so cells are square;
     * pixel-to-cell conversions divide by these.
     */
    public static int cellHeight;
    /**
     * Half of cellWidth; addWaypoint adds it to a cell's left edge to aim units at the cell
     * centre, e.g. cell 3 with 24 px cells gives pixel 84.
     */
    public static int frameCounter;
    /**
     * Half of cellHeight, the vertical counterpart of frameCounter.
     */
    public static int cursorY2;
    // Map dimensions (in cells)
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Holds mapWidth * mapHeight tile ids row by row, so cell (x, y) is at y * mapWidth + x; id
     * 255 is skipped when drawing.
     */
    public static byte[] mapData;
    /**
     * Player position in whole pixels, the integer part of mapX and mapY as set by updateTiles.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Player position in 16.16 fixed point; reset places it at pixel (150, 1160), since 150 << 16
     * is 9830400 and 1160 << 16 is 76021760.
     */
    public static int mapX;
    public static int mapY;
    /**
     * Player position before the last move that changed it; resetCamera moves the player back
     * here, and moveTiles compares mapY with actionTimer to know whether the view scrolls up or
     * down.
     */
    public static int frameTimer;
    public static int actionTimer;
    /**
     * Cell column and row of targetX and targetY, recomputed by updateTiles.
     */
    public static int fadeLevel;
    public static int goalY;
    /**
     * Cell in which chasing units last got a new path; stepEntity starts a new re-path round only
     * when the player's cell differs from it.
     */
    public static int lastGoalX;
    public static int lastGoalY;
    /**
     * Camera centre in world pixels, kept inside the map by setCamera.
     */
    public static int viewCenterX;
    public static int viewCenterY;
    /**
     * Open list of findPath as parallel arrays of 80 entries: itemIds holds the cell packed as (x
     * << 16) | y, openCosts the cost so far, entityY the distance estimate and entityX the packed
     * parent cell.
     */
    public static int[] itemIds = new int[80];
    public static int[] entityX = new int[80];
    public static int[] openCosts = new int[80];
    public static int[] entityY = new int[80];
    /**
     * Number of open entries in use; removal moves the last entry into the freed index, so order
     * is not kept.
     */
    public static int openCount;
    /**
     * Closed list of findPath in the same packed form; addWaypoint and countPathSteps follow
     * closedParents from a node back to the start, whose parent is itself.
     */
    public static int[] closedNodes = new int[80];
    public static int[] closedParents = new int[80];
    public static int[] closedCosts = new int[80];
    public static int[] closedHeuristics = new int[80];
    /**
     * Entries in use in the closed list; findPath gives up at 79.
     */
    public static int closedCount;
    /**
     * Set by findPath when the goal cell was reached; addWaypoint then appends the exact goal
     * pixel to the path.
     */
    public static boolean loaded = false;
    /**
     * Highest speed value found in bitTableA by loadMap, or -1 when the map defines no groups.
     */
    public static int maxLightLevel;
    /**
     * Per tile id speed value read by loadMap; terrainScoreAt multiplies it by 6 to get the
     * walking score, and a score of 0 stops stepEntity from entering the cell.
     */
    public static byte[] bitTableA = new byte[256];
    /**
     * Per tile id type group, read by tileTypeAt; the groups decide collision, speed bonus,
     * tension and decoration placement.
     */
    public static byte[] bitTableB = new byte[256];
    /**
     * Milliseconds spent ticking the map; drawPlayer takes its animation step from it and the
     * energy drains count whole seconds or 4-second blocks of it.
     */
    public static int animTick;
    /**
     * Crossing point written by segmentCross, in the units of its first segment; drawCursor reads
     * it right after drawAim's test.
     */
    private static int hitX;
    private static int hitY;
    /**
     * Collision shapes, one array per shape with four signed bytes per segment: x1, y1, x2, y2
     * relative to the cell's top-left corner.
     */
    private static byte[][] tileMap;
    /**
     * Maps a tile id to its index in tileMap, or -1 when that tile has no collision shape.
     */
    private static byte[] tileLookup = new byte[256];
    /**
     * Shifts bind looser than +, so this is ((screenWidth + 1) >> 1) << 1, the width rounded up to
     * even. For example, 175 gives 176 and 176 stays 176. cacheHeight follows the same rule.
     *
     * Rounds the screen width up to an even number so it is exactly twice centerX. A width of 175
     * gives 176 and a centerX of 88.
     */
    public static final int cacheWidth = screenWidth + 1 >> 1 << 1;
    /**
     * Height of the back buffer; laneY, the lane cursor rows and the battle layout scale with it.
     */
    public static final int cacheHeight = screenHeight + 1 >> 1 << 1;
    /**
     * This is half the width rounded up, so 175 gives 88. It always equals cacheWidth / 2.
     *
     * Half the screen width, rounded up. For example, 175 gives 88.
     */
    public static final int centerX = screenWidth + 1 >> 1;
    /**
     * Half the screen height rounded up, equal to cacheHeight / 2, so a view of cacheHeight rows
     * runs from viewCenterY minus this to viewCenterY plus this minus one.
     */
    public static final int halfCacheHeight = screenHeight + 1 >> 1;
    /**
     * Off-screen cache: in map mode it stores world pixel (x, y) at (x mod cacheWidth, y mod
     * cacheHeight), so scrolling only redraws the newly exposed strips; the other modes paint
     * whole screens into it.
     */
    public static Image backgroundImage = null;
    public static Graphics backGraphics = null;
    /**
     * Set by pause(); rebuildCache then repaints the whole cache for the current mode before the
     * frame is drawn.
     */
    public static boolean dirty2 = false;
    /**
     * Index of the next expected key in sequence1; onKeyPressed resets it to 0 on any other key.
     */
    private static byte sequenceStep1;
    // --- Level parameters ------------------------------------------------
    private static byte levelIndex;
    /**
     * Index of the next expected key in sequence3.
     */
    private static byte sequenceStep3;
    /**
     * Key sequences checked after each handled key press: sequence1 fills used slots with item 5,
     * sequence2 removes every unit and sequence3 adds 500 to the score.
     */
    private static final byte[] sequence1 = new byte[] {14, 17, 17, 17, 17, 18, 18, 17, 17, 17, 17};
    private static final byte[] sequence2 = new byte[] {12, 16, 13, 13, 16, 16};
    private static final byte[] sequence3 = new byte[] {17, 12, 19, 19};
    /**
     * Short labels drawn by drawMessages, one per key sequence, while the matching cooldowns entry
     * is positive.
     */
    private static final char[][] labelChars = new char[][] {
        {'H', 'S', 'U', 'S'},
        {'A', 'M', 'E', 'N'},
        {'P', 'A', 'H'}
    };
    /**
     * Milliseconds each sequence label stays on screen; set to 5000 on completion and lowered each
     * tick by onMenuSelect.
     */
    private static int[] cooldowns = new int[3];
    
    /**
     * Line segments as groups of four values (x1, y1, x2, y2), drawn by drawOverlay relative to
     * the overlay position.
     */
    private static final byte[] overlayLines = new byte[] {
        0, 58, 56, 2, 1, 59, 57, 3, 2, 60, 58, 4, 3, 61, 59, 5, 4, 62, 60, 6, 5, 63, 61,
        7, 6, 64, 62, 8, 7, 65, 63, 9, 22, 0, 65, 43, 21, 1, 64, 44, 20, 2, 63, 45, 19
        , 3, 62, 46, 18, 4, 61, 47, 17, 5, 60, 48, 16, 6, 59, 49, 15, 7, 58, 50
    };
    /**
     * Set when sequence1 completes; while set, panScroll moves the overlay and drawGame draws it,
     * until it passes the right edge of the screen.
     */
    private static boolean drawOverlay;
    /**
     * Overlay position in 16.16 fixed point; panScroll moves it right and up at the same rate.
     */
    private static int overlayX;
    private static int overlayY;
    /**
     * Set by stepEntity when the player enters a new cell; cycleUnitSelection then re-paths one
     * chasing unit per tick until it has gone through slots cursor to cursorEnd.
     */
    private static boolean cycling = false;
    /**
     * Next unit slot cycleUnitSelection looks at; cursorEnd is set to the slot before cursor, so a
     * round covers the 32 slots once.
     */
    private static int cursor = 0;
    private static int cursorEnd = 31;
    /**
     * Screen index last passed to setScreen.
     */
    public static int menuIndex = 0;
    /** Fill of the left HUD bar. */
    public static int energy;
    /**
     * Milliseconds spent away from special tiles; updateTension raises it off them and lowers it
     * near them, and from 20000 on one energy point is lost each second.
     */
    private static int savedTimerA;
    /**
     * Set when the over-capacity message 100 has been shown, so processSpawns shows it once each
     * time the used slots exceed iconIdB.
     */
    private static boolean flagF4;
    /**
     * Spendable score: addScore raises it up to 9999, buying items lowers it, and reset starts it
     * at 100.
     */
    private static int iconIdA;
    /**
     * Bonus slots earned from marked spawn points; recountLevelSlots adds it to the slot capacity.
     */
    private static byte extraByteF5;
    /**
     * Starting count of each item type, indexed by type; type 0 is an empty slot with count 0.
     */
    private static final byte[] itemCosts = new byte[] {0, 1, 2, 3, 4, 5, 10};
    /**
     * Slot capacity: extraByteF5 + 1 plus one per owned building, e.g. 2 bonus slots and 5
     * buildings give 8.
     */
    private static int iconIdB;
    /**
     * Number of slots whose count is positive, kept by countActiveSlots.
     */
    private static int activeSlots;
    /**
     * Item type of each of the 33 slots, 0 for empty; slotCounts holds what is left of each, and
     * energy is their sum.
     */
    private static byte[] inventorySlots = new byte[33];
    private static byte[] slotCounts = new byte[33];
    /** Base value per attack kind. */
    private static byte[] baseCost = new byte[11];
    /** Per-level increment per attack kind. */
    private static byte[] costPerLevel = new byte[11];
    /** Base damage per damage class. */
    private static byte[] damageTable = new byte[11];
    /**
     * Text arguments of each queued message, parallel to menuIds.
     */
    public static String[][] labelRows = new String[8][];
    /**
     * Queue of message ids, -1 for a free entry; pushMenu appends at menuDepth and showTopMenu
     * shows the first used entry.
     */
    public static int[] menuIds = new int[8];
    public static int menuDepth;
    /**
     * Facing directions used by drawPlayer; only left and right add extra sprites on top of the
     * walk frame.
     */
    private static int defaultDir = 0;
    private static int downDir = 1;
    private static int leftDir = 2;
    private static int rightDir = 3;
    /**
     * Four-step walk cycles per direction; leftOverlay and rightOverlay hold the matching overlay
     * for the same step index.
     */
    private static final int[] idleFrames = new int[] {193, 194, 195, 196};
    private static final int[] downFrames = new int[] {197, 198, 199, 200};
    private static final int[] leftFrames = new int[] {183, 185, 187, 185};
    private static final int[] rightFrames = new int[] {221, 190, 192, 190};
    private static final int[] leftOverlay = new int[] {184, 186, 188, 186};
    private static final int[] rightOverlay = new int[] {220, 189, 191, 189};
    /**
     * Frame and direction last shown; drawPlayer keeps them while no direction bit is held, so the
     * player stands in the last pose.
     */
    private static int currentFrame;
    private static int currentDir;
    /**
     * Glyph sprite for each capital letter, indexed by letter minus 'A'; -1 marks letters without
     * a glyph.
     */
    private static final int[] glyphIndex = new int[] {
        304, 305, 306, 307, 308, 309, -1, 310, 311, -1, 312, 313, 314, 315, 316, 317,
        -1, 318, 319, 320, 321, -1, -1, -1, 322, -1
    };
    /**
     * Names of buildings whose flag bit 0 is clear, in load order, as filled by loadObjects;
     * findEntryNames and drawLabels count such buildings to find the index.
     */
    private static char[][] entryNames = new char[24][];
    // --- Per-map state ----------------------------------------------------
    /** Cheat switches; [0] unlocks group 0 for an entry named "AKKO". */
    private static byte[] eventDone = new byte[14];
    /**
     * Number of owned buildings at which each event starts; updateEvents compares them with the
     * current count.
     */
    private static final byte[] eventThresholds = new byte[] {
        0, 1, 2, 4, 6, 8, 10, 12, 14, 16, 17, 20, 22, 24
    };
    /**
     * Makes updateEvents recount owned buildings on its next run; set by init, by captures outside
     * battle and when the item screen is left.
     */
    private static boolean needsRefresh;
    /** When set, menu 35 is opened on the next update. */
    private static boolean bossActive;
    /**
     * Message chain on the item screen: bossPhase shows message 36 and sets flagJ4, flagJ4 shows
     * 37 and sets flagK4, and flagK4 shows 92 and 96 on the map and finishes event 0.
     */
    private static boolean bossPhase;
    private static boolean flagJ4;
    private static boolean flagK4;
    /**
     * Set once message 98 has been shown on the summary list.
     */
    private static boolean flagL3;
    /**
     * Set once message 99, shown when an enemy lane attack is blocked, has appeared.
     */
    private static boolean bossWarned;
    /**
     * Set to 4 by event 0; while positive, held buildings do not lose ownership, units may hold
     * unowned buildings, touching unit 0 starts a battle against building 19, and a battle at the
     * building named AKKO uses it as enemy power and clears it.
     */
    private static byte bonusCode = 0;
    /**
     * True while the guide walker is on its way; steerGuide moves it and drawEntities draws it.
     */
    private static boolean flagN4;
    /**
     * Guide faces left; set from the sign of its last horizontal step.
     */
    private static boolean aimReady;
    /**
     * Guide position in 16.16 fixed point; behaviour 4 units hunt it and the alarm effect is drawn
     * there.
     */
    private static int aimX;
    private static int aimY;
    /**
     * Guide destination in whole pixels, the position of the named building it walks to.
     */
    private static short bonusA;
    private static short bonusB;
    /**
     * Milliseconds a hunting unit may stay within 20 px of the guide; tickUnitTimers puts it back
     * to 3000 after any tick in which no unit lowered it, and below 0 message 72 shows and
     * confirmExit is set.
     */
    private static int alarmTimer;
    /**
     * Score event 3 waits for: the score when the event started plus 20.
     */
    private static int moneyGoal;
    /**
     * Event 4 marker at cursorX, cursorY is shown; handleSelections clears it when the player gets
     * within 20 px.
     */
    private static boolean busy;
    private static short cursorX;
    private static short cursorY;
    /**
     * Event 6 evader is active at colorA, colorB; reaching it within 20 px pays 50 and finishes
     * event 6.
     */
    private static boolean flagQ4;
    /**
     * Evader faces left.
     */
    private static boolean targetFlag;
    /**
     * Evader position in 16.16 fixed point; event 6 starts it at pixel (580, 197).
     */
    private static int colorA;
    private static int colorB;
    /**
     * Index of the evadeRoute point the evader walks to; a random point is chosen on arrival.
     */
    private static byte colorIndex;
    /**
     * Set by event 7 and cleared when the player opens the item screen of the building named TYRE.
     */
    private static boolean flagS3;
    /**
     * Set by event 9; a failed capture of the building named IBELIM then clears it and sets
     * flagU3.
     */
    private static boolean flagOn;
    /** Set once the "IBELIM" entry has been met. */
    private static boolean flagU3;
    /**
     * Set after the IBELIM step; touching the building named CAESAREA then captures it without a
     * battle.
     */
    private static boolean caesarArmed;
    /**
     * Milliseconds since event 10 started; at 120000 message 60 ends the event, and visiting AKKO
     * before that pays akkoIndex.
     */
    private static int akkoTimer;
    /**
     * Reward held by event 10: half the score plus 200, e.g. a score of 150 gives 275 and leaves
     * 75.
     */
    private static int akkoIndex;
    /**
     * Set by event 11; the next map tick leaves the screen with events 28 and 17.
     */
    private static boolean flagW2;
    /**
     * Set by event 12; opening building eventTarget on the item screen finishes the event.
     */
    private static boolean flagX2;
    private static byte eventTarget;
    /** Set when the capture that ends the map has happened. */
    private static boolean flagY2;
    /**
     * Guide waypoints as (x, y) pairs; the first pair lies far above the map, so any other
     * qualifying point replaces it in steerGuide's nearest-y search.
     */
    private static final short[] patrolRoute = new short[] {
        0, -1000, 171, 184, 170, 208, 166, 312, 160, 363, 162, 418, 164, 493, 160, 602,
        185, 691, 184, 766, 152, 816, 151, 845, 188, 895, 192, 959, 187, 1037, 187, 1086
        , 153, 1127, 151, 1158, 150, 1205
    };
    /**
     * Evader waypoints as (x, y) pairs in whole pixels.
     */
    private static final short[] evadeRoute = new short[] {
        326, 184, 297, 120, 211, 91, 155, 131, 235, 192, 227, 150
    };
    /** Id of the last menu opened for a special entry. */
    private static int lastMessageId;
    /**
     * Text arguments of lastMessageId, passed again when key 10 replays it.
     */
    private static String[] labelText;
    /**
     * Set when the run ends; the next map or battle tick clears it and leaves the screen with
     * events 28 and 20.
     */
    private static boolean confirmExit;
    /**
     * When set, the next tick opens the item screen.
     */
    private static boolean menuWanted;
    /**
     * Set when the item screen opens or is left; the next map tick saves the run unless
     * exitRequested, and the item screen tick stops every chase and saves.
     */
    private static boolean loadPending;
    /** Set when the player confirmed leaving the battle. */
    private static boolean exitRequested;
    /**
     * False until the particle timers for scrollBackground are seeded; startBattle clears it so
     * they are seeded again after a battle, since the lane effects reuse the same arrays.
     */
    private static boolean cloudsInit;
    /**
     * State of nextRandom, 48 bits wide.
     */
    private static long randomSeed;
    /**
     * Behaviour stack of each of the 32 unit slots, eight deep; behaviorTop is the index of the
     * current behaviour.
     */
    private static byte[][] behaviorStack;
    private static byte[] behaviorTop;
    // --- Attackers ----------------------------------------------------------
    /** Kind of each attacker slot. */
    private static byte[] unitType;
    /** Per-slot "in use" flag. */
    private static boolean[] active;
    /**
     * Unit is leaving: updateUnit counts entryDistance down and then frees the slot.
     */
    private static boolean[] activeBoxes;
    /**
     * Unit is waiting: updateUnit counts entryDistance down and skips movement until it runs out.
     */
    private static boolean[] active3;
    /**
     * Unit lies within the view plus a 30 px margin, as set by updateVisibility.
     */
    private static boolean[] activeCars;
    /**
     * Unit is chasing the player or hunting near the guide; a marker is drawn above it.
     */
    private static boolean[] attacking;
    /**
     * Set with active3 after the player fled a battle with this unit, keeping it from being
     * touched until the wait ends.
     */
    private static boolean[] dying;
    /**
     * Count of units that started a chase, raised by startChase and saveGame and lowered by
     * stopChase.
     */
    public static byte activeCount;
    /**
     * Power of each unit: its enemy power in a battle, and handleSelections takes it without a
     * battle when energy exceeds three times this value.
     */
    private static byte[] entryParamU;
    /** Per-slot damage multiplier. */
    private static byte[] bodyType;
    /**
     * Rank 1 to 3 of each unit, from its power by the same thresholds as buildingRange; drawTrails
     * shows it as stars.
     */
    private static byte[] entityCount;
    /**
     * Unit faces left; set from the sign of its last horizontal step.
     */
    private static boolean[] entityFacing;
    /**
     * Building the unit walks to, or -1 for spawner enemies.
     */
    private static byte[] unitNode;
    /**
     * Building the unit came from; pickNeighbor excludes it when choosing the next one.
     */
    private static byte[] entryParamY;
    /**
     * Millisecond timer of the unit's current wait, leave or hold phase.
     */
    private static int[] entryDistance;
    // path points packed as (x << 16) | y
    private static int[][] pathPoints;
    /**
     * Index of the path point the unit walks to next.
     */
    private static byte[] entryStateZ;
    private static byte[] pathLength;
    /**
     * Position where the unit was created; behaviour 1 walks back here and frees the slot on
     * arrival.
     */
    private static short[] entryMinX;
    private static short[] entryMinY;
    // unit positions in 16.16 fixed point
    private static int[] entityPixelX;
    /**
     * Both coordinates keep the whole pixel in the upper 16 bits, so >> 16 gives the pixel.
     */
    private static int[] entityPixelY;
    /**
     * Milliseconds left before a chasing unit gives up; slots 23 and up count down every tick,
     * others only while the player is beyond the lose range.
     */
    private static int[] unitChaseTimer;
    /**
     * Building the unit holds this tick, or -1; updateUnitCombat clears it for slots 0 to 22 at
     * the start of every tick.
     */
    private static byte[] entryParamB;
    /**
     * Three rows of eight particles for the leaving-unit effect: timer, x offset and y offset; a
     * particle shows while its timer is 0 to 299 ms.
     */
    private static int[][] cloudX;
    private static byte[][] cloudTypes;
    private static byte[][] cloudSpeeds;
    /**
     * Output of moveToward, read right after each call.
     */
    private static int resultX;
    private static int resultY;
    // --- Player-side state ------------------------------------------------
    /** Index of the building being resolved. */
    private static int currentUnit;
    /** Attacker slot being resolved, or -1 when a building is resolved. */
    private static int battleUnit;
    /** True while the exit prompt is being resolved. */
    private static boolean battleLost;
    /** True while an attack result is being resolved. */
    private static boolean battleWon;
    /** Fill of the right HUD bar. */
    private static int enemyPower;
    /** Full value of both HUD bars. */
    private static int maxPower;
    // --- HUD rendering ----------------------------------------------------
    /** Lane under the cursor (0..2). */
    private static int activeLane;
    /**
     * Lane cursor y: four fifths of the cache height, or fifteen sixteenths while the down key is
     * held; 208 gives 166 and 195.
     */
    private static final int cursorSprite = cacheHeight * 4 / 5;
    private static final int cursorActiveSprite = cacheHeight * 15 / 16;
    
    /**
     * Lane level 0 to 19, starting at 10; a player hit lowers it and an enemy hit raises it, and
     * rows reaching level 0 or 19 decide the battle.
     */
    private static int[] laneLevel = new int[3];
    /**
     * Level change an attack in this lane deals to the enemy power or to energy, 1 or 2.
     */
    private static int[] damage = new int[3];
    /** Per-lane scroll of the lower rows, 16.16 fixed point. */
    private static int[] laneTop = new int[3];
    /** Per-lane scroll of the upper rows, 16.16 fixed point. */
    private static int[] laneBottom = new int[3];
    /**
     * Row positions the lane rows slide to in states 2, 4, 6 and 8.
     */
    private static int[] laneTopTarget = new int[3];
    private static int[] laneBottomTarget = new int[3];
    /** Per-lane type; picks frame sets and markers. */
    private static byte[] laneState = new byte[3];
    /** Per-lane tile phase offsets of the lower rows. */
    private static short[][] laneTilesB = new short[3][10];
    /** Per-lane tile phase offsets of the upper rows. */
    private static short[][] laneTilesA = new short[3][10];
    /** Sprite ids of the lower lane rows. */
    private static final int[] tileSetA = new int[] {235, 237, 238, 239, 240, 241};
    /** Sprite ids of the upper lane rows. */
    private static final int[] tileSetB = new int[] {236, 242, 243, 244, 245, 246};
    /** Per-lane starting mirror state of the lower and upper rows. */
    private static boolean[] laneTopFlip = new boolean[3];
    private static boolean[] laneBottomFlip = new boolean[3];
    /**
     * Milliseconds the down key has been held in battle; 5000 ends the battle by fleeing.
     */
    private static int fleeHoldTime;
    /** Elapsed time; drives the tile animation. */
    private static int animTicks;
    /**
     * Attacks still owed: positive for the player's lane, negative for random enemy lanes.
     */
    private static int pendingAttacks;
    /** Screen x of each lane. */
    private static int[] laneX = new int[3];
    /** When set, {@link #laneX} is recomputed before the next paint. */
    private static boolean laneLayoutDirty = true;
    // --- Spawn effect rendering --------------------------------------------
    /** Particle frames of ordinary lanes; each frame lasts 100 ms. */
    private static final int[][] unitFrames = new int[][] {
        {227, 228, 229}
    };
    
    /**
     * Particle frames used by drawSprites on the map; a particle timer of t ms shows frame t /
     * 100.
     */
    private static final int[][] spriteFrames = new int[][] {
        {227, 228, 229}
    };
    
    /** Particle frames of lanes of type 1 and 5; each frame lasts 100 ms. */
    private static final int[][] bossFrames = new int[][] {
        {230, 231, 232}
    };
    
    /** Per-lane x of the particle origin. */
    private static int[] frameStart = new int[3];
    /** Per-lane y of the particle origin. */
    private static int[] laneParticleY = new int[3];
    /** Per-lane vertical spread of the particles on lanes of type 1 and 5. */
    private static int[] anchorY = new int[3];
    /** Per-lane time since the effect started; the effect ends at 1800 ms. */
    private static int[] laneEffectTime = new int[3];
    /**
     * Particle offsets per lane; the map effects of scrollBackground and the lane effects of the
     * battle share these rows.
     */
    private static byte[][] extraDx;
    private static byte[][] extraDy;
    /** Per-particle time; negative while the particle is waiting. */
    private static int[][] extraIndex;
    /**
     * Spark sprites: spawnTilesA is used on every burst, B on top-row hits and C on bottom-row
     * hits.
     */
    private static final int[] spawnTilesA = new int[] {
        251, 255, 256, 257, 258, 262, 263, 264, 265, 269, 270, 271
    };
    
    private static final int[] spawnTilesB = new int[] {
        252, 253, 266, 267, 268, 272
    };
    
    private static final int[] spawnTilesC = new int[] {
        254, 259, 260, 261, 273, 274
    };
    
    /** Per-lane marker timer; markers show during the first 600 ms. */
    private static int[] cooldown = new int[3];
    /** Marker sprites shown in 200 ms steps. */
    private static final int[] explosionFrames = new int[] {
        277, 278, 279
    };
    
    /**
     * Milliseconds since a lane's attack marker started, -1 when idle; the attack resolves when it
     * reaches deathDuration.
     */
    private static int[] laneMoveTime = new int[3];
    /**
     * Wind-up time of each lane's attack, set to 1300 ms.
     */
    private static int[] deathDuration = new int[3];
    /**
     * 1 while the player attacks; during an enemy run it holds the negative count, and each
     * blocked attack adds 1.
     */
    private static int attackStreak;
    /**
     * Extra attacks added to the next rolled run; lowered after each positive roll and reset to 0
     * on a negative one.
     */
    private static int attackBonus;
    /**
     * Milliseconds before the battle starts resolving, 1000 at the start.
     */
    private static int delayTimer;
    /**
     * Player attacks made in the current run; from the second on, staying in attackLane costs an
     * extra pending attack.
     */
    private static int attackCount;
    /**
     * Lane of the first player attack in a run, or -1 once the player switched lanes.
     */
    private static int attackLane;
    // --- Buildings on the map ---------------------------------------------
    /** Per-building attribute bits. */
    private static byte[] buildingFlags;
    /**
     * Resource bit 0x10 of the building; with equippedFlags it enables item 3 on the item screen.
     */
    private static boolean[] objectFlagJ;
    /**
     * Resource bit 0x20; enables items 3 and 4, and capturing the building shows message 91 on its
     * item screen.
     */
    private static boolean[] equippedFlags;
    /**
     * Building has been won before; a later win pays 1 to 3 instead of the full damage roll.
     */
    private static boolean[] buildingBuilt;
    /** Per-building x position. */
    private static short[] buildingX;
    /** Per-building y position. */
    private static short[] buildingY;
    /**
     * Building lies within the view plus a 30 px margin.
     */
    private static boolean[] buildingVisible;
    /** Per-building neighbour list; -1 marks an empty entry. */
    private static byte[][] objectFrames;
    /** Per-building "owned by the player" flag. */
    private static boolean[] buildingOwned;
    /**
     * A unit holds this owned building in the current tick; rebuilt by updateUnitCombat each tick.
     */
    private static boolean[] buildingTargeted;
    /**
     * Milliseconds until a held building is lost; 180000 while nobody holds it.
     */
    private static int[] buildingCooldown;
    /** Per-building attack timers; an attack is considered at 0 or above. */
    private static int[] objectTimers;
    // --- Map progression --------------------------------------------------
    /** Per-building level. */
    private static byte[] levelBonus;
    /**
     * Star rating 1 to 3 from the building's power; units of lower rank leave instead of holding
     * it.
     */
    private static byte[] buildingRange;
    /**
     * One-use shield bought as item 5; the next unit of enough rank that reaches the building
     * leaves instead and removes the shield.
     */
    private static boolean[] buildingShielded;
    /**
     * Number of buildings and the fixed neighbour-list length, both from resource 32.
     */
    private static short objectCount = 0;
    private static byte frameCount = 0;
    /**
     * Building for which the item screen last rolled a spawn hint or showed a scripted message, so
     * a hint rolls once per visit of a new building.
     */
    private static int lastScreenIndex;
    /** Per-group "may be captured" flag. */
    private static boolean[] doorOpenFlags = new boolean[3];
    /** Time left before building timers run again. */
    private static int cooldownTimer;
    /** Per-group chance in percent of a strong attack. */
    private static byte[] lossCount = new byte[] {20, 20, 20};
    /** Last building captured by the player. */
    private static byte guideStart;
    // --- Spawn points -------------------------------------------------------
    /** Number of spawn points per lane. */
    private static final byte[] laneSlotCounts = new byte[] {3, 3, 3};
    private static final byte[] levelLimits = new byte[] {3, 6, 9};
    private static short[] enemyKinds;
    private static short[] enemyLevels;
    private static int[] spawnIds = new int[] {79, 80, 81};
    public static int lastSpawnId;
    private static boolean[] flagsR5 = new boolean[] {true, true, true};
    private static final int[] rewardTable = new int[] {50, 100, 200};
    /** Lane bit of each lane's spawn points. */
    private static final byte[] laneFlagBits = new byte[] {16, 8, 32};
    /** Per-spawn-point bits: lane bit, 2 = usable, 4 = marked, 0x40 = used. */
    public static byte[] bitFlags = new byte[9];
    private static short[] enemyXs = new short[9];
    private static short[] enemyYs = new short[9];
    private static int[] enemyTimers = new int[9];
    private static boolean[] enemyAlerted = new boolean[9];
    private static boolean dirty = true;
    private static int scrollIndex = 0;
    private static int currentIndex;
    private static int contentWidth;
    private static int headerHeight;
    private static int listX;
    private static int listAreaHeight;
    private static int scrollbarWidth;
    private static int contentX;
    private static int contentY;
    private static int contentAreaWidth;
    private static int contentAreaHeight;
    private static final int[] itemIcons = new int[] {
        345, 347, 346, 348, 349, 350
    };
    private static final short[] itemPrices = new short[] {10, 24, 50, 100, 200, 50};
    private static boolean[] tabFlags = new boolean[6];
    private static int[] itemCounts = new int[6];
    private static final short[] digitIcons = new short[] {
        334, 325, 326, 327, 328, 329, 330, 331, 332, 333
    };
    
    private static int[] itemDescIds = new int[] {
        82, 83, 84, 85, 86, 87
    };
    
    private static InfoPopup popup = null;
    private static boolean needsPopup = true;
    // --- Capture prompt -----------------------------------------------------
    private static boolean pendingSaveAction = false;
    private static boolean lastDirty = true;
    private static int scrollOffset = 0;
    private static int maxScroll = 0;
    /** Building captured in the last resolved attack, or -1. */
    private static int lastSelected = -1;
    public static int[] particleXs = new int[3];
    public static int[] particleYs = new int[3];
    public static int[] particleSizes = new int[3];
    public static int[] particleDist = new int[3];
    public static int particleTimer;
    public static short[] markerOffsetX = new short[1];
    public static short[] markerOffsetY = new short[1];
    public static short[] markerVariant = new short[1];
    public static byte[] markerSide = new byte[1];
    public static short[] projTimer = new short[1];
    public static int projTimerAcc;
    private static short[] dotX = new short[36];
    private static short[] dotY = new short[36];
    private static byte[] dotState = new byte[36];
    private static int dotTimer;
    private static short[] unitX = new short[40];
    private static short[] unitY = new short[40];
    private static short[] unitSize = new short[40];
    private static short[] unitFrame = new short[40];
    private static byte[] unitState = new byte[40];
    private static byte[] unitDirection = new byte[40];
    private static int moveAccumulator;
    private static int turnBias;
    private static int[] frameIds;
    private static int spawnIndex;
    private static int fadeAccumulator;
    private static short worldWidth;
    private static short worldHeight;
    private static int[] stateTimer = new int[40];
    private static int[] moveTimer = new int[40];
    private static int[] spawnTimers = new int[40];
    private static int[] spawnX = new int[40];
    private static int[] spawnY = new int[40];
    private static int[] spawnHeight = new int[40];
    private static int[] spawnMaxHeight = new int[40];
    private static int[] spawnType = new int[40];
    private static short[] tileX = new short[100];
    private static short[] tileY = new short[100];
    private static byte[] tileKind = new byte[100];
    private static final int[] set1Frames = new int[] {
        388, 389, 390, 391, 392, 393, 394, 395, 396, 397
    };
    
    private static short[] tileCount;
    private static int sweepPosition1;
    private static short[] altTileX = new short[25];
    private static short[] altTileY = new short[25];
    private static byte[] altTileKind = new byte[25];
    private static final int[] set2Frames = new int[] {
        432, 433, 434, 435, 436, 437, 438, 439, 440, 441, 442, 443, 444, 445
    };
    
    private static short[] altTileCount;
    private static int sweepPosition2;
    static {
        int[] blankIdle = new int[] {-1, -1, -1, -1};
        int[] blankDown = new int[] {-1, -1, -1, -1};
        int[] blankLeft = new int[] {-1, -1, -1, -1};
        int[] blankRight = new int[] {-1, -1, -1, -1};
        (new int[1])[0] = -1;
        short[] altPatrolRoute = new short[] {0, -1000, 103, 106, 102, 126, 100, 193, 80, 198, 66, 210, 68, 231, 78, 248, 88, 270, 78, 283, 79, 322, 87, 333, 81, 351, 81, 375, 91, 394, 100, 425, 92, 439, 91, 478, 91, 489, 90, 499, 90, 525, 101, 546, 90, 558, 90, 585, 99, 598, 91, 623, 91, 644, 103, 662, 90, 687, 89, 701};
        short[] altEvadeRoute = new short[] {192, 105, 185, 65, 90, 52, 101, 93, 139, 114};
        int[] setA = new int[] {235, 237, 239, 240};
        int[] setB = new int[] {236, 242, 244, 245};
        int[] pairA = new int[] {-1, -1};
        int[] pairB = new int[] {-1, -1};
        int[] setC = new int[] {251, 255, 256, 257};
        cloudsInit = false;
        randomSeed = 25214906361L;
        behaviorStack = new byte[32][8];
        behaviorTop = new byte[32];
        unitType = new byte[32];
        active = new boolean[32];
        activeBoxes = new boolean[32];
        active3 = new boolean[32];
        activeCars = new boolean[32];
        attacking = new boolean[32];
        dying = new boolean[32];
        activeCount = 0;
        entryParamU = new byte[32];
        bodyType = new byte[32];
        entityCount = new byte[32];
        entityFacing = new boolean[32];
        unitNode = new byte[32];
        entryParamY = new byte[32];
        entryDistance = new int[32];
        pathPoints = new int[32][32];
        entryStateZ = new byte[32];
        pathLength = new byte[32];
        entryMinX = new short[32];
        entryMinY = new short[32];
        entityPixelX = new int[32];
        entityPixelY = new int[32];
        unitChaseTimer = new int[32];
        entryParamB = new byte[32];
        cloudX = new int[3][8];
        cloudTypes = new byte[3][8];
        cloudSpeeds = new byte[3][8];
        extraDx = new byte[3][50];
        extraDy = new byte[3][50];
        extraIndex = new int[3][50];
        enemyKinds = new short[9];
        enemyLevels = new short[9];
    }

	private static void buildSave() {
		// Nothing is saved once any event has been marked done
		int idx = 0;
		while (idx < eventThresholds.length && eventDone[idx] != 1) {
			idx++;
		}
		if (idx < eventThresholds.length)
			return;

		byte flagsA;
		byte flagsC;

		byte[] data = new byte[1024];
		int pos = 1;

		pos = writeInt(data, pos, mapX);
		pos = writeInt(data, pos, mapY);
		for (int i = 0; i < eventDone.length; i++)
			data[pos++] = eventDone[i];
		flagsA = 0;
		if (bossActive)
			flagsA = 1;
		if (bossPhase)
			flagsA |= 0x2;
		if (flagJ4)
			flagsA |= 0x4;
		if (flagK4)
			flagsA |= 0x8;
		if (flagS3)
			flagsA |= 0x10;
		if (flagW2)
			flagsA |= 0x20;
		if (flagY2)
			flagsA |= 0x40;
		if (busy)
			flagsA |= 0x80;
		data[pos++] = flagsA;
		flagsA = 0;
		if (flagOn)
			flagsA = 1;
		if (flagU3)
			flagsA |= 0x2;
		if (caesarArmed)
			flagsA |= 0x4;
		if (flagN4)
			flagsA |= 0x8;
		if (flagQ4)
			flagsA |= 0x10;
		if (flagX2)
			flagsA |= 0x20;
		if (flagF4)
			flagsA |= 0x40;
		if (flagL3)
			flagsA |= 0x80;
		data[pos++] = flagsA;
		flagsC = 0;
		if (bossWarned)
			flagsC = 1;
		data[pos++] = (byte) flagsC;

		data[pos++] = bonusCode;

		pos = writeInt(data, pos, akkoTimer);
		pos = writeInt(data, pos, akkoIndex);
		pos = writeInt(data, pos, -1);
		pos = writeInt(data, pos, moneyGoal);

		data[pos++] = eventTarget;

		pos = writeShort(data, pos, cursorX);
		pos = writeShort(data, pos, cursorY);
		pos = writeInt(data, pos, colorA);
		pos = writeInt(data, pos, colorB);
		data[pos++] = colorIndex;

		pos = writeInt(data, pos, aimX);
		pos = writeInt(data, pos, aimY);
		pos = writeShort(data, pos, bonusA);
		pos = writeShort(data, pos, bonusB);

		data[pos++] = guideStart;
		data[pos++] = extraByteF5;
		data[pos++] = (byte) objectCount;
		for (int i = 0; i < objectCount; i++) {
			flagsC = 0;
			if (buildingOwned[i])
				flagsC = 1;
			if (buildingShielded[i])
				flagsC |= 0x2;
			if (buildingBuilt[i])
				flagsC |= 0x4;
			if (buildingTargeted[i])
				flagsC |= 0x8;
			data[pos++] = flagsC;
			if (buildingTargeted[i])
				pos = writeInt(data, pos, buildingCooldown[i]);
		}
		pos = writeInt(data, pos, savedTimerA);
		pos = writeInt(data, pos, iconIdA);
		pos = writeInt(data, pos, cooldownTimer);
		data[pos++] = 9;

		for (int i = 0; i < 9; i++)
			data[pos++] = bitFlags[i];
		flagsC = 0;
		if (flagsR5[0])
			flagsC = 1;
		if (flagsR5[1])
			flagsC |= 0x2;
		if (flagsR5[2])
			flagsC |= 0x4;
		if (!doorOpenFlags[0])
			flagsC |= 0x8;
		if (!doorOpenFlags[1])
			flagsC |= 0x10;
		if (!doorOpenFlags[2])
			flagsC |= 0x20;
		data[pos++] = flagsC;
		byte cnt = 0;
		for (int i = 0; i < inventorySlots.length; i++)
			if (inventorySlots[i] != 0)
				cnt++;
		data[pos++] = cnt;
		for (int i = 0; i < inventorySlots.length; i++)
			if (inventorySlots[i] != 0) {
				data[pos++] = inventorySlots[i];
				data[pos++] = slotCounts[i];
			}
		cnt = 0;
		for (int i = 0; i < active.length; i++)
			if (active[i])
				cnt++;
		data[pos++] = cnt;
		for (int i = 0; i < active.length; i++)
			if (active[i]) {
				pos = writeInt(data, pos, entityPixelX[i]);
				pos = writeInt(data, pos, entityPixelY[i]);
				data[pos++] = unitType[i];
				flagsC = 0;
				if (active3[i])
					flagsC = 1;
				if (attacking[i])
					flagsC |= 0x2;
				if (entityFacing[i])
					flagsC |= 0x4;
				if (activeBoxes[i])
					flagsC |= 0x8;
				if (dying[i])
					flagsC |= 0x10;
				data[pos++] = flagsC;
				data[pos++] = entryParamU[i];
				data[pos++] = entityCount[i];
				data[pos++] = bodyType[i];

				pos = writeShort(data, pos, entryDistance[i]);
				pos = writeShort(data, pos, unitChaseTimer[i]);
				data[pos++] = entryParamB[i];
				data[pos++] = unitNode[i];
				data[pos++] = entryParamY[i];
				pos = writeShort(data, pos, entryMinX[i]);
				pos = writeShort(data, pos, entryMinY[i]);

				data[pos++] = behaviorTop[i];
				for (int j = 0; j <= behaviorTop[i]; j++)
					data[pos++] = behaviorStack[i][j];
			}
		try {
			AudioPlayer.writeRecord(data, "game");
		} catch (Exception ex) {
		}
	}

	private static void saveGame() {
		try {
			byte flagsC;
			byte[] data = AudioPlayer.readRecord("game");

			int pos = 1;

			active[0] = false;
			mapX = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			mapY = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			updateTiles();
			for (int i = 0; i < eventDone.length; i++)
				eventDone[i] = data[pos++];
			if (((flagsC = data[pos++]) & 0x1) != 0)
				bossActive = true;
			if ((flagsC & 0x2) != 0)
				bossPhase = true;
			if ((flagsC & 0x4) != 0)
				flagJ4 = true;
			if ((flagsC & 0x8) != 0)
				flagK4 = true;
			if ((flagsC & 0x10) != 0)
				flagS3 = true;
			if ((flagsC & 0x20) != 0)
				flagW2 = true;
			if ((flagsC & 0x40) != 0)
				flagY2 = true;
			if ((flagsC & 0x80) != 0)
				busy = true;
			if (((flagsC = data[pos++]) & 0x1) != 0)
				flagOn = true;
			if ((flagsC & 0x2) != 0)
				flagU3 = true;
			if ((flagsC & 0x4) != 0)
				caesarArmed = true;
			if ((flagsC & 0x8) != 0)
				flagN4 = true;
			if ((flagsC & 0x10) != 0)
				flagQ4 = true;
			if ((flagsC & 0x20) != 0)
				flagX2 = true;
			if ((flagsC & 0x40) != 0)
				flagF4 = true;
			if ((flagsC & 0x80) != 0)
				flagL3 = true;
			if (((flagsC = data[pos++]) & 0x1) != 0)
				bossWarned = true;

			bonusCode = data[pos++];

			akkoTimer = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			akkoIndex = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			lastMessageId = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			moneyGoal = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);

			eventTarget = data[pos++];

			cursorX = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
			cursorY = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
			colorA = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			colorB = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			colorIndex = data[pos++];

			aimX = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			aimY = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			bonusA = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
			bonusB = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));

			guideStart = data[pos++];
			extraByteF5 = data[pos++];
			int cnt = toUnsigned(data[pos++]);
			for (int i = 0; i < cnt; i++) {
				if (((flagsC = data[pos++]) & 0x1) != 0) {
					buildingOwned[i] = true;
				} else
					buildingOwned[i] = false;
				if ((flagsC & 0x2) != 0) {
					buildingShielded[i] = true;
				} else
					buildingShielded[i] = false;
				if ((flagsC & 0x4) != 0) {
					buildingBuilt[i] = true;
				} else {
					buildingBuilt[i] = false;
				}
				if ((flagsC & 0x8) != 0) {
					buildingTargeted[i] = true;
				} else
					buildingTargeted[i] = false;
				if (buildingTargeted[i])
					buildingCooldown[i] = toUnsigned(data[pos++]) << 24
							| toUnsigned(data[pos++]) << 16
							| toUnsigned(data[pos++]) << 8
							| toUnsigned(data[pos++]);
			}
			savedTimerA = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			iconIdA = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
			cooldownTimer = toUnsigned(data[pos++]) << 24
					| toUnsigned(data[pos++]) << 16
					| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);

			cnt = toUnsigned(data[pos++]);
			for (int i = 0; i < cnt; i++)
				bitFlags[i] = data[pos++];
			flagsC = data[pos++];
			int i = 0;
			for (; i < 3; i++)
				if ((flagsC & (1 << i)) != 0) {
					flagsR5[i] = true;
				} else
					flagsR5[i] = false;
			for (; i < 6; i++)
				if ((flagsC & (1 << i)) != 0) {
					doorOpenFlags[i - 3] = false;
				} else {
					doorOpenFlags[i - 3] = true;
				}
			cnt = data[pos++];
			for (i = 0; i < cnt; i++) {
				inventorySlots[i] = data[pos++];
				slotCounts[i] = data[pos++];
			}
			cnt = data[pos++];
			for (i = 0; i < cnt; i++) {
				active[i] = true;
				entityPixelX[i] = toUnsigned(data[pos++]) << 24
						| toUnsigned(data[pos++]) << 16
						| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);

				entityPixelY[i] = toUnsigned(data[pos++]) << 24
						| toUnsigned(data[pos++]) << 16
						| toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);

				unitType[i] = data[pos++];
				if (((flagsC = data[pos++]) & 0x1) != 0) {
					active3[i] = true;
				} else
					active3[i] = false;
				if ((flagsC & 0x2) != 0) {
					attacking[i] = true;
					activeCount++;
				} else
					attacking[i] = false;
				if ((flagsC & 0x4) != 0) {
					entityFacing[i] = true;
				} else
					entityFacing[i] = false;
				if ((flagsC & 0x8) != 0) {
					activeBoxes[i] = true;
				} else
					activeBoxes[i] = false;
				if ((flagsC & 0x10) != 0) {
					dying[i] = true;
				} else
					dying[i] = false;
				entryParamU[i] = data[pos++];
				entityCount[i] = data[pos++];
				bodyType[i] = data[pos++];

				entryDistance[i] = toUnsigned(data[pos++]) << 8
						| toUnsigned(data[pos++]);
				unitChaseTimer[i] = toUnsigned(data[pos++]) << 8
						| toUnsigned(data[pos++]);
				entryParamB[i] = data[pos++];
				unitNode[i] = data[pos++];
				entryParamY[i] = data[pos++];
				entryMinX[i] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
				entryMinY[i] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
				behaviorTop[i] = data[pos++];
				for (int j = 0; j <= behaviorTop[i]; j++)
					behaviorStack[i][j] = data[pos++];
				entryStateZ[i] = 0;
				pathLength[i] = 0;
				pathPoints[i][0] = entityPixelX[i] & 0xffff0000
						| entityPixelY[i] >> 16 & 0xffff;
			}
		} catch (Exception ex) {
		}
	}

	public static final int toUnsigned(byte value) {
		return value & 0xFF;
	}

	public static final void loadObjects() {

		GfxAssets.loadResource(32);
		byte[] object = (byte[]) GfxAssets.getResource(32);
		int i = 0;
		objectCount = (short) object[i++];
		frameCount = object[i++];

		buildingFlags = new byte[objectCount];
		buildingX = new short[objectCount];
		buildingY = new short[objectCount];
		objectFrames = new byte[objectCount][frameCount];
		buildingOwned = new boolean[objectCount];
		objectFlagJ = new boolean[objectCount];
		equippedFlags = new boolean[objectCount];
		buildingBuilt = new boolean[objectCount];
		objectTimers = new int[objectCount];
		buildingCooldown = new int[objectCount];
		buildingTargeted = new boolean[objectCount];
		levelBonus = new byte[objectCount];
		buildingRange = new byte[objectCount];
		buildingShielded = new boolean[objectCount];

		buildingVisible = new boolean[objectCount];

		for (int m = 0; m < objectCount; m++) {

			objectTimers[m] = -((nextRandom() >>> 1) % 60000);
			buildingCooldown[m] = 180000;
			buildingTargeted[m] = false;
			levelBonus[m] = 0;
			buildingRange[m] = 0;
			buildingShielded[m] = false;
			buildingBuilt[m] = false;

		}

		byte m = 16;
		int n = 0;
		int texType = 0;

		for (int p = 0; p < 3; p++) {
			for (int tilesUsed = toUnsigned(object[i++]); tilesUsed > 0; tilesUsed--) {
				buildingX[n] = (short) (toUnsigned(object[i++]) << 8 | toUnsigned(object[i++]));
				buildingY[n] = (short) (toUnsigned(object[i++]) << 8 | toUnsigned(object[i++]));
				buildingFlags[n] = (byte) ((object[i] & 0xF) | m);
				if ((object[i] & 0x10) != 0) {
					objectFlagJ[n] = true;
				} else {
					objectFlagJ[n] = false;
				}
				if ((object[i] & 0x20) != 0) {
					equippedFlags[n] = true;
				} else {
					equippedFlags[n] = false;
				}
				i++;
				levelBonus[n] = object[i++];
				byte frameTotal = object[i++];
				int fn = 0;
				while (fn < frameTotal) {
					objectFrames[n][fn++] = object[i++];
				}
				// Unused frame slots are marked empty
				while (fn < frameCount) {
					objectFrames[n][fn++] = -1;
				}

				if ((buildingFlags[n] & 1) == 0) {
					byte charCount = object[i++];
					byte[] elementBytes = new byte[1];
					entryNames[texType] = new char[charCount];
					for (int charIndex = 0; charIndex < charCount; charIndex++) {
						elementBytes[0] = object[i++];
						String elementString = new String(elementBytes);
						entryNames[texType][charIndex] = elementString.charAt(0);

					}
					texType++;
				}
				n++;
			}
			m <<= 1;
		}

		for (int mapType = 0; mapType < 11; mapType++) {
			baseCost[mapType] = object[i++];
			costPerLevel[mapType] = object[i++];
			damageTable[mapType] = object[i++];
		}

		for (int b = 0; b < buildingFlags.length; b++) {
			int q = damageIndex(b);
			int unit = toUnsigned(baseCost[q]) + levelBonus[b]
					* toUnsigned(costPerLevel[q]);

			buildingRange[b] = unit < 16 ? (byte) 1
					: unit < 46 ? (byte) 2 : (byte) 3;
		}

		GfxAssets.releaseResource(32);

	}

	private static java.lang.String[] findEntryNames(int entryIndex) {
		int m = -1;
		String[] name = new String[1];
		for (int n = 0; n <= entryIndex; n++) {
			if ((buildingFlags[n] & 1) == 0)
				m++;
		}
		name[0] = new String(entryNames[m]);
		return name;
	}

	public static final void loadMap() {
		GfxAssets.loadResource(31);
		byte[] tiles = (byte[]) GfxAssets.getResource(31);
		int i = 0;

		cursorY2 = frameCounter = (cellHeight = cellWidth = toUnsigned(tiles[i++])) >> 1;

		mapWidth = toUnsigned(tiles[i++]);
		mapHeight = toUnsigned(tiles[i++]);
		mapData = new byte[mapHeight * mapWidth];
		for (int m = 0; m < mapHeight * mapWidth; m++)
			mapData[m] = tiles[i++];
		int tilesUsed = toUnsigned(tiles[i++]);
		if (tileMap == null) {
			tileMap = new byte[tilesUsed][];
			for (int n = 0; n < 256; n++) {
				tileLookup[n] = -1;
			}
		}
		for (byte m = 0; tilesUsed > 0; m++) {
			int n = toUnsigned(tiles[i++]);
			tileLookup[n] = m;
			int p = tiles[i++];
			tileMap[m] = new byte[p << 2];
			for (int k = 0; p > 0; p--) {
				tileMap[m][k++] = tiles[i++];
				tileMap[m][k++] = tiles[i++];
				tileMap[m][k++] = tiles[i++];
				tileMap[m][k++] = tiles[i++];
			}
			tilesUsed--;
		}
		tilesUsed = toUnsigned(tiles[i++]);
		byte groupIndex = 0;
		maxLightLevel = -1;
		for (; tilesUsed > 0; groupIndex++) {
			byte p = tiles[i++];
			for (int n = toUnsigned(tiles[i++]); n > 0; n--) {
				int k = toUnsigned(tiles[i++]);
				bitTableA[k] = p;
				bitTableB[k] = groupIndex;
				if (maxLightLevel < p)
					maxLightLevel = p;
			}
			tilesUsed--;
		}

		GfxAssets.releaseResource(31);
	}
    public static final void reset()
    {
        mapData = null;
        animTick = 0;
        savedTimerA = 0;
        iconIdA = 0;
        activeCount = 0;
        cycling = false;
        menuDepth = 0;
        lastScreenIndex = 0;
        confirmExit = false;
        lastMessageId = -1;
        labelText = null;
        lastSelected = -1;
        cooldownTimer = 3600000;
        extraByteF5 = (byte)0;
        loadPending = false;
        exitRequested = false;
        menuWanted = false;
        bonusCode = 0;
        bossActive = false;
        bossPhase = false;
        flagJ4 = false;
        flagK4 = false;
        flagL3 = false;
        bossWarned = false;
        flagS3 = false;
        akkoTimer = 0;
        flagW2 = false;
        flagX2 = false;
        flagY2 = false;
        busy = false;
        flagQ4 = false;
        flagOn = false;
        flagU3 = false;
        caesarArmed = false;
        flagN4 = false;
        guideStart = -1;
        flagF4 = false;
        alarmTimer = 3000;
        doorOpenFlags[0] = false;
        doorOpenFlags[1] = false;
        doorOpenFlags[2] = false;
        for(int idx = 0; idx < menuIds.length; idx++)
        {
            menuIds[idx] = -1;
            labelRows[idx] = null;
        }
        for(int idx = 0; idx < 32; idx++)
            active[idx] = false;
        initUnit(0, (byte)17, (byte)19, (short)160, (short)1060, 2, (byte)1, (byte)4, 0);
        for(int idx = 0; idx < 33; idx++)
        {
            inventorySlots[idx] = (byte)0;
            slotCounts[idx] = (byte)0;
        }
        iconIdA = 100;
        inventorySlots[0] = 4;
        slotCounts[0] = itemCosts[4];
        mapX = 9830400;
        mapY = 76021760;
        frameTimer = mapX;
        actionTimer = mapY;
        for(int idx = 0; idx < eventDone.length; idx++)
            eventDone[idx] = (byte)0;
        System.gc();
    }

    public static final void init()
    {
        currentFrame = 197;
        currentDir = downDir;
        updateTiles();
        moveCamera(targetX, targetY);
        lastGoalX = fadeLevel;
        lastGoalY = goalY;
        setCamera(targetX, targetY);
        sequenceStep1 = 0;
        levelIndex = 0;
        sequenceStep3 = 0;
        cooldowns[0] = 0;
        cooldowns[1] = 0;
        drawOverlay = false;
        recountLevelSlots();
        countActiveSlots();
        sumSlotCounts();
        initParticles();
        initSprite();
        buildDots();
        tileCount = new short[mapHeight];
        layoutTiles(new byte[] {8});
        altTileCount = new short[mapHeight];
        layoutTiles(new byte[] {2, 7});
        initUnits();
        needsRefresh = true;
    }

    public final void restart(int mode)
    {
        reset();
        loadMap();
        loadObjects();
        resetEnemies();
        setupSpawnPoints();
        saveGame();
        init();
        active2 = false;
    }

    // 48-bit linear congruential generator; returns the upper 32 bits
    public static final int nextRandom()
    {
        randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
        return (int)(randomSeed >>> 16);
    }

    // Writes value big-endian and returns the position after it
    private static int writeShort(byte[] buf, int pos, int value)
    {
        buf[pos++] = (byte)(value >> 8 & 255);
        buf[pos++] = (byte)(value & 255);
        return pos;
    }

    private static int writeInt(byte[] buf, int pos, int value)
    {
        buf[pos++] = (byte)(value >> 24 & 255);
        buf[pos++] = (byte)(value >> 16 & 255);
        buf[pos++] = (byte)(value >> 8 & 255);
        buf[pos++] = (byte)(value & 255);
        return pos;
    }
    
    public static final void addWaypoint(int entity, int goalX, int goalY, boolean exactGoal) {
        int stepCount = 0;
        int skip = 0;
        int length = 0;
        int node = 0;
        int writeIndex = 0;
        int cellX = 0;
        int cellY = 0;
        int pixelX = 0;
        int pixelY = 0;
        int parent = 0;
        int pointIndex = 0;
        int sumX = 0;
        int sumY = 0;
        if((stepCount = countPathSteps()) <= 1) {
            if(loaded) {
                pathPoints[entity][0] = goalX << 16 | goalY;
            } else {
                active3[entity] = true;
                entryDistance[entity] = 2000;
                pathPoints[entity][0] = entityPixelX[entity] & -65536 | entityPixelY[entity] >> 16;
            }
            pathLength[entity] = 1;
            entryStateZ[entity] = 0;
        } else {
            if((skip = stepCount - (pathPoints[entity].length - 1)) > 0) {
                length = pathPoints[entity].length - 1;
            } else {
                length = stepCount;
            }
            pathLength[entity] = (byte)length;
            entryStateZ[entity] = 0;
            node = indexOfMinHeuristic();
            writeIndex = length - 1;
            // Walk from the last closed node back to the start, filling the path from its end
            while(true) {
                if(skip > 0) {
                    skip--;
                } else {
                    cellX = closedNodes[node] >> 16;
                    cellY = closedNodes[node] & '\uffff';
                    pixelX = cellX * cellWidth + frameCounter;
                    pixelY = cellY * cellHeight + cursorY2;
                    pathPoints[entity][writeIndex--] = pixelX << 16 | pixelY;
                }
                if(closedNodes[node] == closedParents[node]) {
                    break;
                }
                parent = 0;
                while(parent < closedCount && closedNodes[parent] != closedParents[node]) {
                    parent++;
                }
                if(parent == closedCount) {
                    return;
                }
                node = parent;
            }
            if(loaded && pathLength[entity] < pathPoints[entity].length) {
                pathPoints[entity][pathLength[entity]++] = goalX << 16 | goalY;
                if(!exactGoal) {
                    // Move the point before the goal halfway towards the one preceding it
                    pointIndex = pathLength[entity] - 3;
                    sumX = pathPoints[entity][pointIndex] >> 16;
                    sumY = pathPoints[entity][pointIndex++] & '\uffff';
                    sumX = sumX + (pathPoints[entity][pointIndex] >> 16);
                    sumY = sumY + (pathPoints[entity][pointIndex] & '\uffff');
                    pathPoints[entity][pointIndex] = (sumX >> 1) << 16 | sumY >> 1;
                }
            }
            // Move the first point halfway towards the second
            sumX = pathPoints[entity][0] >> 16;
            sumY = pathPoints[entity][0] & '\uffff';
            sumX = sumX + (pathPoints[entity][1] >> 16);
            sumY = sumY + (pathPoints[entity][1] & '\uffff');
            pathPoints[entity][0] = (sumX >> 1) << 16 | sumY >> 1;
        }
    }
    
    public static final int countPathSteps() {
        int node = 0;
        int steps = 0;
        int parent = 0;
        if((node = indexOfMinHeuristic()) <= 0) {
            return 1;
        }
        steps = 0;
        while(true) {
            ++steps;
            if(closedNodes[node] == closedParents[node]) {
                break;
            }
            parent = 0;
            while(parent < closedCount && closedNodes[parent] != closedParents[node]) {
                parent++;
            }
            if(parent == closedCount) {
                steps = 0;
                break;
            }
            node = parent;
        }
        return steps;
    }
    
    public static final int indexOfMinHeuristic() {
        int bestIndex = 0;
        int bestValue = 0;
        int index = 0;
        bestIndex = 0;
        bestValue = closedHeuristics[0];
        index = 1;
        while(index < closedCount) {
            if(closedHeuristics[index] < bestValue) {
                bestValue = closedHeuristics[index];
                bestIndex = index;
            }
            index++;
        }
        return bestIndex;
    }
    
    public static final boolean findPath(int fromX, int fromY, int toX, int toY) {
        // Declare local variables
        int startX = 0;
        int startY = 0;
        int goalX = 0;
        int goalY = 0;
        int bestScore = 0;
        int bestIndex = 0;
        int index = 0;
        int score = 0;
        int current = 0;
        int nodeX = 0;
        int nodeY = 0;
        int dy = 0;
        int dx = 0;
        int neighborX = 0;
        int neighborY = 0;
        int neighbor = 0;
        int search = 0;
        int stepCost = 0;
        int cost = 0;
        int terrainCost = 0;
        int closedSlot = 0;
        int openSlot = 0;

        // Calculate start and goal coordinates
        startX = fromX / cellWidth;
        startY = fromY / cellHeight;
        goalX = toX / cellWidth;
        goalY = toY / cellHeight;

        // Initialize loaded flag
        loaded = false;

        // Add start node to open nodes
        itemIds[0] = startX << 16 | startY;
        openCosts[0] = 0;
        entityY[0] = (Math.abs(goalX - startX) + Math.abs(goalY - startY)) * 10;
        entityX[0] = startX << 16 | startY;
        openCount = 1;
        closedCount = 0;

        // Check if start equals goal
        if (startX == goalX && startY == goalY) {
            closedNodes[0] = itemIds[0];
            closedCosts[0] = openCosts[0];
            closedHeuristics[0] = entityY[0];
            closedParents[0] = entityX[0];
            loaded = true;
            closedCount++;
            return true;
        }

       //تا زمان خالی شدن اوپن نود ها
        while (openCount != 0) {
            bestScore = openCosts[0] + entityY[0];
            bestIndex = 0;
            index = 1;
            //یافتن نود با کمترین هزینه
            while (index < openCount) {
                if ((score = openCosts[index] + entityY[index]) < bestScore) {
                    bestScore = score;
                    bestIndex = index;
                }
                index++;
            }
            //قرار دادن نود با کمترین هزینه در لیست بسته
            if (closedCount >= 79) {
                return false;
            }
            closedNodes[current = closedCount++] = itemIds[bestIndex];
            closedCosts[current] = openCosts[bestIndex];
            closedHeuristics[current] = entityY[bestIndex];
            closedParents[current] = entityX[bestIndex];
            //حذف نود با کمترین هزینه از لیست اوپن
            itemIds[bestIndex] = itemIds[--openCount];
            openCosts[bestIndex] = openCosts[openCount];
            entityY[bestIndex] = entityY[openCount];
            entityX[bestIndex] = entityX[openCount];
            //استخراج مختصات نود فعلی از لیست بسته
            nodeX = closedNodes[current] >> 16;
            nodeY = closedNodes[current] & '\uffff';
            //بررسی همسایگان نود فعلی
            dy = -1;
            while (dy <= 1) {
                dx = -1;
                while (dx <= 1) {
                    if (dy != 0 || dx != 0) {
                        neighborX = nodeX + dx;
                        neighborY = nodeY + dy;
                        if (!isWalkable(neighborX, neighborY) && (dx != dy && dx != -dy || !isWalkable(neighborX, nodeY) || !isWalkable(nodeX, neighborY))) {
                            neighbor = neighborX << 16 | neighborY;
                            //بررسی بسته بودن همسایه
                            for (search = 0; search < closedCount && closedNodes[search] != neighbor; search++) {
                            }
                            if (search < closedCount) {
                                //همسایه قبلا بررسی شده
                            } else {
                                //محاسبه هزینه
                                stepCost = neighborX != nodeX && neighborY != nodeY ? 14 :10;
                                cost = stepCost + closedCosts[current];
                                //محاسبه هزینه اکتشاف
                                terrainCost = 120 - terrainScoreAt(neighborX,  neighborY, false);
                                cost += terrainCost;
                                //قرار دادن همسایه در لیست اوپن
                                search = 0;
                                while (search < openCount) {
                                    if (itemIds[search] != neighbor) {
                                        search++;
                                        continue;
                                    }
                                    if (openCosts[search] > cost) {
                                        openCosts[search] = cost;
                                        entityX[search] = nodeX << 16 | nodeY;
                                    }
                                    break;
                                }

                                if (search >= openCount) {
                                    if (neighborX == goalX && neighborY == goalY) {
                                        if ((closedSlot = closedCount++) >= 79) {
                                            return false;
                                        }
                                        closedNodes[closedSlot] = neighbor;
                                        closedCosts[closedSlot] = 0;
                                        closedHeuristics[closedSlot] = 0;
                                        closedParents[closedSlot] = nodeX << 16 | nodeY;
                                        loaded = true;
                                        return true;
                                    }
                                    if ((openSlot = openCount++) >= 80) {
                                        return false;
                                    }
                                    itemIds[openSlot] = neighbor;
                                    openCosts[openSlot] = cost;
                                    entityY[openSlot] = (Math.abs(goalX - neighborX) + Math.abs(goalY - neighborY)) * 10;
                                    entityX[openSlot] = nodeX << 16 | nodeY;
                                } else {
                                    //همسایه قبلا در لیست اوپن است
                                }
                            }
                        }
                    }
                    dx++;
                }
                dy++;
            }
        }
        return false;
    }

    
    private static boolean isWalkable(int x, int y) {
        int tileType = 0;

        // Check if the given coordinates are within the map boundaries
        if (!(x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)) {
            // A non-negative flag at this cell gives true
            if (getTileFlag(y * mapWidth + x) >= 0) {
                return true;
            }
            // Tile types 6, 3 and 0 give true as well
            if ((tileType = tileTypeAt(x, y)) == 6 || tileType == 3 || tileType == 0) {
                return true;
            }
            return false;
        }

        return true; // Coordinates outside the map give true
    }
    
    public static final void drawWrapped(Graphics g, int x, int y) {
        // Declare local variables for clipping and positioning
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        int wrapX = 0;
        int wrapY = 0;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int bottomOverflow = 0;
        int rightOverflow = 0;
        int cornerOverflowX = 0;
        int cornerOverflowY = 0;

        // Check if backGraphics is null, if yes, return
        if (backGraphics == null) {
            return;
        }

        // Store current clipping values
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        // Calculate offset within cache
        wrapX = x % cacheWidth;
        wrapY = y % cacheHeight;

        // Calculate relative position within the view
        left = wrapX - centerX;
        top = wrapY - halfCacheHeight;
        right = wrapX + centerX;
        bottom = wrapY + halfCacheHeight;

        // Handle wrapping based on relative position;
        // exactly one of the branches below runs
        if (left <= 0 && top <= 0) {
            // View wraps past the left and top edges
            g.setClip(-left, -top, cacheWidth + left, cacheHeight + top);
            g.drawImage(backgroundImage, -left, -top, 0);

            g.setClip(0, -top, -left, cacheHeight + top);
            g.drawImage(backgroundImage, -cacheWidth - left, -top, 0);

            g.setClip(0, 0, -left, -top);
            g.drawImage(backgroundImage, -cacheWidth - left, -cacheHeight - top, 0);

            g.setClip(-left, 0, cacheWidth + left, -top);
            g.drawImage(backgroundImage, -left, -cacheHeight - top, 0);
        }
        else if (left <= 0 && bottom >= cacheHeight) {
            // View wraps past the left and bottom edges
            bottomOverflow = bottom - cacheHeight;

            g.setClip(-left, 0, cacheWidth + left, cacheHeight - bottomOverflow);
            g.drawImage(backgroundImage, -left, -bottomOverflow, 0);

            g.setClip(0, 0, -left, cacheHeight - bottomOverflow);
            g.drawImage(backgroundImage, -cacheWidth - left, -bottomOverflow, 0);

            g.setClip(0, cacheHeight - bottomOverflow, -left, bottomOverflow);
            g.drawImage(backgroundImage, -cacheWidth - left, cacheHeight - bottomOverflow, 0);

            g.setClip(-left, cacheHeight - bottomOverflow, cacheWidth + left, bottomOverflow);
            g.drawImage(backgroundImage, -left, cacheHeight - bottomOverflow, 0);
        }
        else if (right >= cacheWidth && top <= 0) {
            // View wraps past the right and top edges
            rightOverflow = right - cacheWidth;

            g.setClip(0, -top, cacheWidth - rightOverflow, cacheHeight + top);
            g.drawImage(backgroundImage, -rightOverflow, -top, 0);

            g.setClip(cacheWidth - rightOverflow, -top, rightOverflow, cacheHeight + top);
            g.drawImage(backgroundImage, cacheWidth - rightOverflow, -top, 0);

            g.setClip(cacheWidth - rightOverflow, 0, rightOverflow, -top);
            g.drawImage(backgroundImage, cacheWidth - rightOverflow, -cacheHeight - top, 0);

            g.setClip(0, 0, cacheWidth - rightOverflow, -top);
            g.drawImage(backgroundImage, -rightOverflow, -cacheHeight - top, 0);
        }
        else {
            // Otherwise the view wraps past the right and bottom edges
            cornerOverflowX = right - cacheWidth;
            cornerOverflowY = bottom - cacheHeight;

            g.setClip(0, 0, cacheWidth - cornerOverflowX, cacheHeight - cornerOverflowY);
            g.drawImage(backgroundImage, -cornerOverflowX, -cornerOverflowY, 0);

            g.setClip(cacheWidth - cornerOverflowX, 0, cornerOverflowX, cacheHeight - cornerOverflowY);
            g.drawImage(backgroundImage, cacheWidth - cornerOverflowX, -cornerOverflowY, 0);

            g.setClip(cacheWidth - cornerOverflowX, cacheHeight - cornerOverflowY, cornerOverflowX, cornerOverflowY);
            g.drawImage(backgroundImage, cacheWidth - cornerOverflowX, cacheHeight - cornerOverflowY, 0);

            g.setClip(0, cacheHeight - cornerOverflowY, cacheWidth - cornerOverflowX, cornerOverflowY);
            g.drawImage(backgroundImage, -cornerOverflowX, cacheHeight - cornerOverflowY, 0);
        }

        // Restore original clipping values
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public static final void drawMapRegion(int left, int top, int right, int bottom, byte[] tiles) {
        // Declare local variables for map iteration, clipping, and drawing
        int firstCol = 0;
        int firstRow = 0;
        int lastCol = 0;
        int lastRow = 0;
        int columnOffset = 0;
        int rowOffset = 0;
        int row = 0;
        int col = 0;
        int clipTop = 0;
        int clipBottom = 0;
        int clipHeight = 0;
        int tileY = 0;
        int drawY = 0;
        int tile = 0;
        int clipLeft = 0;
        int clipRight = 0;
        int clipWidth = 0;
        int tileX = 0;
        int drawX = 0;
        int wraps = 0;
        int cornerX = 0;
        int cornerWidth = 0;
        int cornerY = 0;
        int cornerHeight = 0;

        // Check if backGraphics is null, if yes, return
        if (backGraphics == null) {
            return;
        }

        // Calculate map coordinates and adjust if out of bounds
        Graphics g = backGraphics;
        firstCol = left / cellWidth;
        firstRow = top / cellHeight;
        lastCol = right / cellWidth;
        lastRow = bottom / cellHeight;

        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol >= mapWidth) {
            lastCol = mapWidth - 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= mapHeight) {
            lastRow = mapHeight - 1;
        }

        columnOffset = 0;
        rowOffset = 0;

        // Iterate through each row of the map within the specified coordinates
        row = firstRow;
        while (row <= lastRow) {
            // Adjust vertical clipping
            if ((clipTop = top - row * cellHeight) < 0) {
                clipTop = 0;
            }
            if ((clipBottom = bottom - row * cellHeight + 1) > cellHeight) {
                clipBottom = cellHeight;
            }
            clipHeight = clipBottom - clipTop;
            tileY = (cellHeight * row + cacheHeight) % cacheHeight;
            drawY = tileY + clipTop;

            // Iterate through each column of the map within the specified coordinates
            col = firstCol;
            while (col <= lastCol) {
                // Get the index of the current cell from the map data
                tile = toUnsigned((tiles)[row * mapWidth + col]);
                if (tile != 255) {
                    // Calculate horizontal clipping
                    if ((clipLeft = left - col * cellWidth) < 0) {
                        clipLeft = 0;
                    }
                    if ((clipRight = right - col * cellWidth + 1) > cellWidth) {
                        clipRight = cellWidth;
                    }
                    clipWidth = clipRight - clipLeft;
                    tileX = (cellWidth * col + cacheWidth) % cacheWidth;
                    drawX = tileX + clipLeft;
                    g.setClip(drawX, drawY, clipWidth, clipHeight);
                    GfxAssets.drawTile(tileX, tileY, tile, g);

                    // Check for wrapping
                    wraps = 0;
                    if (drawX + clipWidth >= cacheWidth) {
                        // Adjust for wrapping scenarios
                        if (drawX < cacheWidth) {
                            g.setClip(0, drawY, drawX + clipWidth - cacheWidth, clipHeight);
                        } else {
                            g.setClip(drawX - cacheWidth, drawY, clipWidth, clipHeight);
                        }
                        GfxAssets.drawTile(tileX - cacheWidth, tileY, tile, g);
                        wraps++;
                    }

                    if (drawY + clipHeight >= cacheHeight) {
                        // Adjust for wrapping scenarios
                        if (drawY < cacheHeight) {
                            g.setClip(drawX, 0, clipWidth, drawY + clipHeight - cacheHeight);
                        } else {
                            g.setClip(drawX, drawY - cacheHeight, clipWidth, clipHeight);
                        }
                        GfxAssets.drawTile(tileX, tileY - cacheHeight, tile, g);
                        wraps++;
                    }

                    if (wraps == 2) {
                        if (drawX < cacheWidth) {
                            cornerX = 0;
                            cornerWidth = drawX + clipWidth - cacheWidth;
                        } else {
                            cornerX = drawX - cacheWidth;
                            cornerWidth = clipWidth;
                        }

                        if (drawY < cacheHeight) {
                            cornerY = 0;
                            cornerHeight = drawY + clipHeight - cacheHeight;
                        } else {
                            cornerY = drawY - cacheHeight;
                            cornerHeight = clipHeight;
                        }

                        g.setClip(cornerX, cornerY, cornerWidth, cornerHeight);
                        GfxAssets.drawTile(tileX - cacheWidth, tileY - cacheHeight, tile, g);
                    }
                }
                col++;
            }
            row++;
        }
    }
    
    public static final void renderFrame() {
        // Check if backGraphics is null, if yes, return
        if (backGraphics == null) {
            return;
        }

        // Set the clipping area to the cache dimensions
        backGraphics.setClip(0, 0, cacheWidth, cacheHeight);

        // Render the appropriate content based on mode2
        if (mode2 == 1) {
            renderViewport();
        } else if (mode2 == 2) {
            drawGrid();
        }else if (mode2 == 4) {
            drawScrollList();
        }else if (mode2 == 3) {
            drawItemScreen();
        }

        // Reset dirty2 flag to indicate that the frame has been rendered
        dirty2 = false;
    }
    
    private static void renderViewport() {
        // Declare local variables for viewport bounds
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        // Calculate the viewport bounds based on the center coordinates and cache dimensions
        left = viewCenterX - centerX;
        top = viewCenterY - halfCacheHeight;
        right = viewCenterX + centerX - 1;
        bottom = viewCenterY + halfCacheHeight - 1;

        // Draw the map region based on these calculated bounds
        drawMapRegion(left, top, right, bottom, mapData);
    }
    
    public static final void updateViewport(int oldX, int oldY, int newX, int newY) {
        // Declare local variables for the region bounds
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;

        // Check if backGraphics is null, if yes, return
        if (backGraphics == null) {
            return;
        }

        // Initialize variables for calculation
        left = right = 0;
        top = newY - halfCacheHeight;
        bottom = newY + halfCacheHeight - 1;

        // Determine the newly exposed columns
        if (newX < oldX) {
            left = newX - centerX;
            right = oldX - centerX - 1;
        } else if (newX > oldX) {
            left = oldX + centerX;
            right = newX + centerX - 1;
        }

        // Draw the map region if the x position has changed
        if (oldX != newX) {
            drawMapRegion(left, top, right, bottom, mapData);
        }

        // Reset variables for new calculations
        left = newX - centerX;
        right = newX + centerX - 1;

        // Determine the newly exposed rows
        if (newY < oldY) {
            top = newY - halfCacheHeight;
            bottom = oldY - halfCacheHeight - 1;
        } else if (newY > oldY) {
            top = oldY + halfCacheHeight;
            bottom = newY + halfCacheHeight - 1;
        }

        // Draw the map region if the y position has changed
        if (oldY != newY) {
            drawMapRegion(left, top, right, bottom, mapData);
        }
    }
    
    public static final void rebuildCache() {
        // Check if backGraphics is null or backgroundImage is null
        if (backGraphics == null || backgroundImage == null) {
            // Reset backgroundImage and backGraphics to null
            BattleScene.backgroundImage = null;
            BattleScene.backGraphics = null;

            // Run garbage collection
            System.gc();

            // Create a new image with cacheWidth and cacheHeight
            BattleScene.backgroundImage = Image.createImage(cacheWidth, cacheHeight);
            if (BattleScene.backgroundImage != null) {
                // Get the Graphics object from backgroundImage
                BattleScene.backGraphics = BattleScene.backgroundImage.getGraphics();
                if (BattleScene.backGraphics == null) {
                    BattleScene.backgroundImage = null;
                } else {
                    renderFrame();
                }
            }
        }
        // Check if dirty flag is set to true
        if (dirty2) {
            renderFrame();
        }
    }

	public final void onKeyPressed(final int key) {
		if (mode2 != 0) {
			if (active2) {
				return;
			}

			if (mode2 == 2) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot |= 1;
					}
					break;

					case 2:
					case 18: {
						currentSlot |= 2;

						activeLane = 1;
					}
					break;

					case 3:
					case 11:
					case 14:
					case 17: {
						if ((currentSlot & 2) == 0) {
							--activeLane;
							if (activeLane < 0) {
								activeLane = 0;

								break;
							}
							break;
						}
						break;
					}

					case 4:
					case 13:
					case 16:
					case 19: {
						if ((currentSlot & 2) == 0) {
							++activeLane;
							if (activeLane > 2) {
								activeLane = 2;

								break;
							}
							break;
						}
					}
					break;

					case 5: {
						currentSlot = 0;
						resume();

						AudioPlayer.postEvent(10, this);
					}
					break;
				}

			} else if (mode2 == 1) {
				switch (key) {
					case 7:
					case 15: {
						int k = 0;
						for (; k < buildingOwned.length; k++) {
							if ((buildingFlags[k] & 1) != 0 || !buildingOwned[k]) {
								continue;
							}
							int dx = buildingX[k] - targetX;
							int dy = buildingY[k] - targetY;
							if (dx * dx + dy * dy <= 400) {
								currentIndex = k;

								setScreen(2, (byte) 3);

								break;
							}
						}
						if (k == buildingOwned.length) {
							setScreen(3, (byte) 4);
						}
					}
					break;

					case 1:
					case 12: {
						currentSlot |= 1;
					}
					break;

					case 2:
					case 18: {
						currentSlot |= 2;
					}
					break;

					case 3:
					case 14: {
						currentSlot |= 4;
					}
					break;

					case 4:
					case 16: {
						currentSlot |= 8;
					}
					break;

					case 10: {
						if (lastMessageId >= 0) {
							pushMenu(lastMessageId, -1, -1, -1, labelText);
						}

					}
					break;

					case 11: {
						currentSlot |= 5;
					}
					break;

					case 13: {
						currentSlot |= 9;
					}
					break;

					case 17: {
						currentSlot |= 6;
					}
					break;

					case 19: {
						currentSlot |= 10;
					}
					break;

					case 5: {
						currentSlot = 0;
						resume();

						AudioPlayer.postEvent(10, this);
					}
					break;
				}

			} else if (mode2 == 3) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot |= 1;

						if (scrollIndex > 0) {
							--scrollIndex;
						}
						needsPopup = true;

					}
					break;

					case 2:
					case 18: {
						currentSlot |= 2;

						if (scrollIndex < itemIcons.length - 1) {
							++scrollIndex;
						}
						needsPopup = true;

					}
					break;

					case 3:
					case 14: {
						currentSlot |= 4;
						if (scrollIndex == 5) {
							if (buildingShielded[currentIndex]) {
								buildingShielded[currentIndex] = false;
								addScore(itemPrices[scrollIndex] >> 1);
							}

							break;
						}
						int k = 0;
						do {
							if (k >= 33) {
								break;
							}
							if (inventorySlots[k] == scrollIndex + 1) {
								inventorySlots[k] = 0;
								slotCounts[k] = 0;
								--activeSlots;
								sumSlotCounts();

								addScore(itemPrices[scrollIndex] >> 1);
								break;
							}
							k++;
						} while (true);
						break;
					}

					case 4:
					case 16: {
						currentSlot |= 8;

						if (scrollIndex == 5) {
							if (iconIdA >= itemPrices[scrollIndex] && !buildingShielded[currentIndex]) {
								buildingShielded[currentIndex] = true;
								iconIdA -= itemPrices[scrollIndex];
							}
							break;
						}
						if (!tabFlags[scrollIndex] || iconIdA < itemPrices[scrollIndex]
								|| activeSlots >= iconIdB) {
							break;
						}
						for (int i = 0; i < 33; i++) {
							if (inventorySlots[i] == 0) {
								iconIdA -= itemPrices[scrollIndex];
								inventorySlots[i] = (byte) (scrollIndex + 1);
								slotCounts[i] = itemCosts[scrollIndex + 1];
								++activeSlots;
								sumSlotCounts();
								break;
							}
						}
					}
					break;

					case 5: {
						currentSlot = 0;
						resume();

						AudioPlayer.postEvent(10, this);
					}
					break;

					case 6: {
						resetSlotCounts();
						setScreen(0, (byte) 1);
						needsRefresh = true;

						if (energy <= 0) {
							inventorySlots[0] = 1;
							slotCounts[0] = itemCosts[inventorySlots[0]];
							energy = slotCounts[0];
							activeSlots = 1;
						}
						loadPending = true;

					}
					break;
				}

				dirty = true;
			} else if (mode2 == 4) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot |= 1;
						scrollOffset += 10;
						if (scrollOffset > 0) {
							scrollOffset = 0;
						}
					}
					break;

					case 2:
					case 18: {
						currentSlot |= 2;
						scrollOffset -= 10;
						if (scrollOffset < -maxScroll) {
							scrollOffset = -maxScroll;
						}
					}
					break;

					case 5: {
						currentSlot = 0;
						resume();

						AudioPlayer.postEvent(10, this);
					}
					break;

					case 6:
					case 7:
					case 15: {
						if (lastSelected >= 0) {
							currentIndex = lastSelected;
							lastSelected = -1;

							setScreen(2, (byte) 3);
						} else {
							setScreen(0, (byte) 1);
						}
					}
					break;
				}

				lastDirty = true;
			}
			// Cheat key sequences, each one tracked by its own step counter.
			if (sequence1[sequenceStep1] == key) {
				sequenceStep1++;
				if (sequenceStep1 == sequence1.length) {
					for (int i = 0; i < 33; i++) {
						if (i < activeSlots) {
							inventorySlots[i] = 5;
							continue;
						}
						inventorySlots[i] = 0;
					}
					resetSlotCounts();
					sequenceStep1 = 0;
					drawOverlay = true;
					int c = screenWidth2;
					int d = screenHeight2;

					if (screenWidth2 > screenHeight2) {
						c = screenHeight2;
						d = screenWidth2;
					}
					overlayX = 0;
					overlayY = (d - c >> 1) + c << 16;

					cooldowns[0] = 5000;
				}
			} else {
				sequenceStep1 = 0;
			}
			if (sequence2[levelIndex] == key) {
				levelIndex++;
				if (levelIndex == sequence2.length) {
					for (int j = 0; j < 32; j++) {
						active[j] = false;
					}
					levelIndex = 0;
					cooldowns[1] = 5000;
				}
			} else {
				levelIndex = 0;
			}
			if (sequence3[sequenceStep3] == key) {
				sequenceStep3++;
				if (sequenceStep3 == sequence3.length) {
					addScore(500);
					sequenceStep3 = 0;
					cooldowns[2] = 5000;
				}
			} else {
				sequenceStep3 = 0;
			}
		}
	}

	public final void onKeyReleased(final int key) {
		if (mode2 != 0) {
			if (active2) {
				return;
			}
			if (mode2 == 2) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot &= -2;
						break;
					}
					case 2:
					case 18: {
						currentSlot &= -3;
						break;
					}
					case 3:
					case 14: {
						currentSlot &= -5;
						break;
					}
					case 4:
					case 16: {
						currentSlot &= -9;
					}
					break;
				}

			} else if (mode2 == 1) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot &= -2;
						break;
					}
					case 2:
					case 18: {
						currentSlot &= -3;
						break;
					}
					case 3:
					case 14: {
						currentSlot &= -5;
						break;
					}
					case 4:
					case 16: {
						currentSlot &= -9;
						break;
					}
					case 11: {
						currentSlot &= -6;
						break;
					}
					case 13: {
						currentSlot &= -10;
						break;
					}
					case 17: {
						currentSlot &= -7;
						break;
					}
					case 19: {
						currentSlot &= -11;
					}
					break;
				}

			} else if (mode2 == 3) {
				switch (key) {
					case 1:
					case 12: {
						currentSlot &= -2;
						break;
					}
					case 2:
					case 18: {
						currentSlot &= -3;
						break;
					}
					case 3:
					case 14: {
						currentSlot &= -5;
						break;
					}
					case 4:
					case 16: {
						currentSlot &= -9;
					}
					break;
				}

			}
		}
	}

	private static void scrollBackground(final int delta) {
		int ndx, side, base;
		if (!cloudsInit) {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 20; j++) {
					extraIndex[i][j] = -((nextRandom() >>> 1) % 300) - 1;
					extraDx[i][j] = (byte) (nextRandom() % 16);
					extraDy[i][j] = (byte) (nextRandom() % 16);
				}
			}

			for (int k = 0; k < 3; k++) {
				for (int l = 0; l < 8; l++) {
					cloudX[k][l] = -((nextRandom() >>> 1) % 300) - 1;
					cloudTypes[k][l] = (byte) (nextRandom() % 8);
					cloudSpeeds[k][l] = (byte) (nextRandom() % 8);
				}
			}
			cloudsInit = true;
		}
		// Advance at most three rows, one per matching entry.
		ndx = 0;
		for (int idx1 = 0; idx1 < buildingTargeted.length; idx1++) {
			if (buildingTargeted[idx1] && buildingVisible[idx1]) {
				for (int j = 0; j < 20; j++) {
					extraIndex[ndx][j] += delta;
					if (extraIndex[ndx][j] >= 300) {
						extraIndex[ndx][j] = -((nextRandom() >>> 1) % 300) - 1;
						extraDx[ndx][j] = (byte) (nextRandom() % 16);
						extraDy[ndx][j] = (byte) (nextRandom() % 16);
					}
				}

				if (++ndx == 3) {
					break;
				}
			}
		}

		side = 0;
		base = 0;
		if (alarmTimer < 3000) {
			base = 1;
		}
		for (int idx2 = 0; idx2 < activeBoxes.length; idx2++) {
			if (base != 0 || activeBoxes[idx2] && activeCars[idx2]) {
				for (int l = 0; l < 8; l++) {
					cloudX[side][l] += delta;
					if (cloudX[side][l] >= 300) {
						cloudX[side][l] = -((nextRandom() >>> 1) % 300) - 1;
						cloudTypes[side][l] = (byte) (nextRandom() % 8);
						cloudSpeeds[side][l] = (byte) (nextRandom() % 8);
					}
				}

				if (base == 1) {
					base = 0;
					idx2--;
				}
				if (++side == 3) {
					break;
				}
			}
		}
	}

	public final void onMenuSelect(final int delta) {
		if (mode2 != 0) {
			if (active2) {
				return;
			}
			int dt = delta;
			if (dt <= 0) {
				dt = 1;
			}
			for (int i = 0; i < cooldowns.length; i++) {
				cooldowns[i] -= dt;
			}
			if (mode2 == 1 && flagW2) {
				flagW2 = false;

				resume();
				currentSlot = 0;

				AudioPlayer.postEvent(28, null);
				AudioPlayer.postEvent(17, null);
			} else if (mode2 == 1 && confirmExit) {
				confirmExit = false;

				resume();

				currentSlot = 0;

				AudioPlayer.postEvent(28, null);
				AudioPlayer.postEvent(20, null);
			} else if (menuWanted) {
				menuWanted = false;

				setScreen(2, (byte) 3);
			} else if (mode2 == 2) {
				advance(dt);
			} else if (mode2 == 3) {
				handlePendingEvents(dt);
			} else if (mode2 == 4) {
				showHintOnce(dt);
			} else {
				if (loadPending) {
					if (!exitRequested) {
						buildSave();
					}
					exitRequested = false;

					loadPending = false;
				}
				if (flagK4) {
					menuFromId(92);
					menuFromId(96);

					lastMessageId = 38;
					labelText = null;

					flagK4 = false;

					eventDone[0] = 2;
					return;
				}
				updateBuildingTimers(dt);
				updateEnemies(dt);
				updateVisibility();
				scrollBackground(dt);
				if (cycling) {
					cycleUnitSelection();
				}
				updateUnitCombat(dt);

				handleSelections();
				int oldX = mapX;
				int oldY = mapY;
				stepEntity(dt);
				if (oldX != mapX || oldY != mapY) {
					frameTimer = oldX;

					actionTimer = oldY;
				}
				if (drawOverlay) {
					panScroll(dt);
				}
				tickUnitTimers(dt);

				updateEvents(dt);

				updateTension(dt);

				processSpawns(dt);

				updateParticles(dt);

				updateSprite(dt);

				advanceDots(dt);

				moveTiles(dt, new byte[]{8});
				moveTiles(dt, new byte[]{2, 7});

				update2(dt);

				if (mode2 == 1 && energy <= 0) {
					endGame(true, 89);
				}
				if (mode2 == 1) {
					showTopMenu();
				}

				animTick += dt;
			}
		}
	}

	private static void updateEvents(final int delta) {
		// Start every event whose threshold of owned buildings has been reached.
		if (needsRefresh) {
			needsRefresh = false;

			int i = 0;
			for (int k = 0; k < buildingOwned.length; k++) {
				if (buildingOwned[k]) {
					i++;
				}
			}
			for (int l = 0; l < eventThresholds.length; l++) {
				if (eventThresholds[l] <= i && eventDone[l] == 0) {
					eventDone[l] = 1;
					int messageId = -1;
					switch (l) {
						case 0: {
							menuFromId(38);

							messageId = 34;
							lastMessageId = 34;
							labelText = null;

							bossActive = true;

							bossPhase = true;

							bonusCode = 4;
						}
						break;

						case 1: {
							final int slot = pickSpawnPoint(1);
							if (slot >= 0) {
								buildMenuEntry(77, -1, findNearestBuilding(enemyKinds[slot], enemyLevels[slot], true), -1);
							}
							eventDone[l] = 2;
						}
						break;

						case 2: {
							labelText = buildMenuEntry(40, -1, guideStart, -1);

							lastMessageId = 40;

							aimX = buildingX[guideStart] << 16;
							aimY = buildingY[guideStart] << 16;
							int nameIndex = 0;
							for (int building = 0; building < buildingFlags.length; building++) {
								if ((buildingFlags[building] & 1) != 0) {
									continue;
								}
								final String s = new String(entryNames[nameIndex++]);
								if (s.equals("AKKO")) {
									bonusA = buildingX[building];
									bonusB = buildingY[building];
									break;
								}
							}
							flagN4 = true;

							doorOpenFlags[0] = false;
							spawnHunter((short) 183, (short) 1062);
						}
						break;

						case 3: {
							moneyGoal = iconIdA + 20;
							final String[] args = {Integer.toString(moneyGoal)};
							pushMenu(42, -1, -1, -1, args);

							lastMessageId = 42;
							labelText = args;

							doorOpenFlags[0] = false;
						}
						break;

						case 8: {
							messageId = 52;
							lastMessageId = 52;
							labelText = null;

							aimX = buildingX[guideStart] << 16;
							aimY = buildingY[guideStart] << 16;
							int nameIndex = 0;
							for (int building = 0; building < buildingFlags.length; building++) {
								if ((buildingFlags[building] & 1) != 0) {
									continue;
								}
								final String s2 = new String(entryNames[nameIndex++]);
								if (s2.equals("TYRE")) {
									bonusA = buildingX[building];
									bonusB = buildingY[building];
									break;
								}
							}
							flagN4 = true;

							spawnHunter((short) 151, (short) 812);
							spawnHunter((short) 209, (short) 711);
							spawnHunter((short) 186, (short) 475);
							spawnHunter((short) 146, (short) 282);

							doorOpenFlags[1] = false;
						}
						break;

						case 9: {
							messageId = 54;
							lastMessageId = 54;
							labelText = null;

							flagOn = true;
						}
						break;

						case 12: {
							int building;
							for (building = 0;
									building < buildingOwned.length
											&& ((buildingFlags[building] & 1) != 0 || buildingOwned[building]
													|| (buildingFlags[building] & 8) != 0);
									building++) {
							}

							labelText = buildMenuEntry(65, -1, building, -1);

							lastMessageId = 65;

							flagX2 = true;

							eventTarget = (byte) building;
						}
						break;

						case 11: {
							flagW2 = true;
							lastMessageId = -1;
							labelText = null;
							if (activeSlots < iconIdB) {
								for (int slot = 0; slot < 33; slot++) {
									if (inventorySlots[slot] == 0) {
										inventorySlots[slot] = 5;
										slotCounts[slot] = itemCosts[5];
										activeSlots++;
										sumSlotCounts();
										break;
									}
								}
							}
							eventDone[l] = 2;
						}
						break;

						case 13: {
							messageId = 67;
							lastMessageId = -1;
							labelText = null;
							flagY2 = true;
							eventDone[l] = 2;
						}
						break;

						case 10: {
							messageId = 58;
							lastMessageId = 58;
							labelText = null;

							akkoIndex = (iconIdA >> 1) + 200;
							iconIdA -= iconIdA >> 1;
							doorOpenFlags[2] = false;
						}
						break;

						case 5: {
							messageId = 47;
							lastMessageId = -1;
							labelText = null;

							doorOpenFlags[1] = true;

							eventDone[l] = 2;
						}
						break;

						case 7: {
							messageId = 50;
							lastMessageId = 50;
							labelText = null;

							doorOpenFlags[1] = false;

							flagS3 = true;
						}
						break;

						case 6: {
							messageId = 48;
							lastMessageId = 48;
							labelText = null;

							colorA = 38010880;
							colorB = 12910592;
							colorIndex = 0;

							flagQ4 = true;

							doorOpenFlags[1] = false;
						}
						break;

						case 4: {
							final short c = enemyKinds[3];
							final short c2 = enemyLevels[3];
							final short c3 = enemyKinds[4];
							final short c4 = enemyLevels[4];
							if ((bitFlags[3] & 64) == 0) {
								cursorX = c;

								cursorY = c2;
							} else {
								cursorX = c3;

								cursorY = c4;
							}

							labelText = buildMenuEntry(44, -1, findNearestBuilding(cursorX, cursorY, true), -1);

							lastMessageId = 44;

							doorOpenFlags[0] = false;
							busy = true;
						}
						break;
					}
					if (messageId != -1) {
						menuFromId(messageId);
					}
				}
			}
		}
		// Drive the events that are still running.
		for (int j = 0; j < eventThresholds.length; j++) {
			if (eventDone[j] == 1) {
				switch (j) {
					case 2:
					case 8: {
						steerGuide(delta);
						if (aimX >> 16 != bonusA || aimY >> 16 != bonusB) {
							break;
						}
						flagN4 = false;
						eventDone[j] = 2;
						if (j == 2) {
							buildMenuEntry(41, -1, -1, 95);

							lastMessageId = -1;
							labelText = null;
							addScore(25);

							doorOpenFlags[0] = true;
							break;
						}
						buildMenuEntry(53, -1, -1, 95);

						lastMessageId = -1;
						labelText = null;

						doorOpenFlags[1] = true;
					}
					break;

					case 3: {
						if (iconIdA >= moneyGoal) {
							buildMenuEntry(43, -1, -1, 95);

							lastMessageId = -1;
							labelText = null;

							eventDone[j] = 2;

							doorOpenFlags[0] = true;
						}
						continue;
					}

					case 6: {
						moveTowardPointer(delta);
					}
					break;

					case 7: {
						int from = (animTick - delta) / 4000;
						for (int to = animTick / 4000; from != to; from++) {
							spendEnergy(1);
						}
					}
					break;

					case 10: {
						akkoTimer += delta;
						if (akkoTimer >= 120000) {
							menuFromId(60);

							lastMessageId = 60;
							labelText = null;

							eventDone[j] = 2;

							akkoTimer = 0;
						}
					}
					break;
				}

			}
		}
	}

	private static void moveTowardPointer(int delta) {
		if (!flagQ4)
			return;

		short x = evadeRoute[(colorIndex * 2) + 0];
		short y = evadeRoute[(colorIndex * 2) + 1];

		int oldX = colorA >> 16;

		moveToward(delta, colorA, colorB, (x << 16), (y << 16), 243);
		colorA = resultX;
		colorB = resultY;

		if (((colorA >> 16) == evadeRoute[(colorIndex * 2) + 0])
				&& (colorB >> 16) == evadeRoute[(colorIndex * 2) + 1]) {
			colorIndex = (byte) (((nextRandom() >>> 1) % (evadeRoute.length >> 1)));
		}

		if ((colorA >> 16) < oldX)
			targetFlag = true;

		if ((colorA >> 16) > oldX)
			targetFlag = false;
	}

	private static void steerGuide(int delta) {
		if (!flagN4)
			return;

		short[] g = patrolRoute;
		int target = 1;

		int px = aimX >> 16;
		int py = aimY >> 16;

		if (py < bonusB)
			target = 0;

		int route = 0;
		int i;

		for (i = 1; i < (g.length >> 1); i++) {
			if (target == 1) {
				if ((g[(i << 1) + 1] < py)
						&& Math.abs(g[(route << 1) + 1] - py) > Math.abs(g[(i << 1) + 1] - py))
					route = i;
			} else {
				if ((g[(i << 1) + 1] > py)
						&& Math.abs(g[(route << 1) + 1] - py) > Math.abs(g[(i << 1) + 1] - py))
					route = i;
			}
		}

		// waypoint found

		short x = g[(route << 1) + 0];
		short y = g[(route << 1) + 1];

		if (Math.abs(y - py) > Math.abs(bonusB - py)) {
			x = bonusA;
			y = bonusB;
		}

		if ((px > 258) && (px < 569) && (py > 255) && (py < 470)) {
			if (px > 460) {
				x = 460;
				y = 340;
			} else {
				x = 258;
				y = 389;
			}
		}

		moveToward(delta, aimX, aimY, x << 16, y << 16, 243);

		aimX = resultX;
		aimY = resultY;

		if ((aimX >> 16) < px)
			aimReady = true;

		if ((aimX >> 16) > px)
			aimReady = false;
	}

	private static void updateTiles() {
		targetX = mapX >> 16;
		targetY = mapY >> 16;

		fadeLevel = targetX / cellWidth;
		goalY = targetY / cellHeight;
	}

	private static void panScroll(int delta) {
		overlayX += delta * 10000;
		overlayY -= delta * 10000;

		if ((overlayX >> 16) > (screenWidth2 + 50)) {
			drawOverlay = false;
		}
	}

	public static final void popMenu() {
		if (menuDepth > 0) {
			menuDepth--;

			int i=0;
			for(i=0; i<menuIds.length; i++){
				if(menuIds[i]>=0) break;
			}
			// The slots above move down one, so the slots in use stay 0..menuDepth-1 and the
			// next pushMenu, which writes at menuDepth, overwrites none of them.
			for (; i < menuIds.length - 1; i++) {
				menuIds[i] = menuIds[i + 1];
				labelRows[i] = labelRows[i + 1];
			}
			menuIds[i] = -1;
			labelRows[i] = null;
		}
	}

	private static void showTopMenu() {
		if (menuDepth > 0) {
			int i = 0;
			for (i = 0; i < menuIds.length; i++) {
				if (menuIds[i] >= 0)
					break;
			}
			String[] lines = labelRows[i];

			GameController.showMessage(menuIds[i], lines);
		}
	}

	private static String[] menuFromId(int menuId) {
		return buildMenuEntry(menuId, -1, -1, -1);
	}

	private static String[] addMenuEntry(int menuId, String[] text) {
		return pushMenu(menuId, -1, -1, -1, text);
	}

	private static String[] buildMenuEntry(int menuId, int num, int num2, int menuId2) {
		return pushMenu(menuId, num, num2, menuId2, null);
	}

	private static String[] pushMenu(int id, int number, int mode, int id2, String[] text) {
		if (text == null) {

			if (number >= 0) {
				text = new String[1];
				text[0] = Integer.toString(number);
			} else if (mode >= 0) {
				text = findEntryNames(mode);
			} else if (id2 >= 0) {
				text = new String[1];
				text[0] = GfxAssets.getString(id2);
			}
		}

		menuIds[menuDepth] = id;
		labelRows[menuDepth] = text;

		if (menuDepth < (menuIds.length - 1))
			menuDepth++;

		return text;
	}

	private static void processSpawns(int delta) {
		if (iconIdB < activeSlots) {
			if (!flagF4) {
				pushMenu(100, -1, -1, -1, null);
				flagF4 = true;
			}

			int s1 = (animTick - delta) / 1000;
			int s2 = animTick / 1000;

			while (s1 != s2) {
				spendEnergy(1);
				s1++;
			}

		} else
			flagF4 = false;

	}

	private static void updateTension(int delta) {

		if (isNearSpecialTile(fadeLevel, goalY)) {
			savedTimerA -= delta;
			if (savedTimerA < 0)
				savedTimerA = 0;
		} else {
			savedTimerA += delta;
			if ((savedTimerA - delta <= 20000) && (savedTimerA > 20000)) {
				savedTimerA = 20001;

				menuFromId(74);
			}
		}

		if (savedTimerA >= 20000) {

			int s1 = (animTick - delta) / 1000;
			int s2 = animTick / 1000;

			while (s1 != s2) {
				spendEnergy(1);
				s1++;
			}
		}
	}

	private static void endGame(boolean victory, int menuId) {
		AudioPlayer.postEvent(22, null);

		menuFromId(menuId);
		showTopMenu();

		confirmExit = true;
	}

	private static boolean isNearSpecialTile(int x, int y) {

		for (int dy = -2; dy < 3; dy++) {
			for (int dx = -2; dx < 3; dx++) {
				int type = tileTypeAt(x + dx, y + dy);

				if ((type == 5) || (type == 6) || (type == 9) || (type == 10))
					return true;
			}
		}

		return false;
	}

	private static void addScore(int score) {
		iconIdA += score;

		if (iconIdA > 9999)
			iconIdA = 9999;
	}

	private static void spendEnergy(int count) {
		while ((count > 0) && (energy > 0)) {
			countActiveSlots();

			int pick = (nextRandom() >>> 1) % activeSlots;

			int n = 0;
			for (n = 0; n < 33; n++) {
				if (slotCounts[n] > 0) {
					if (pick == 0)
						break;
					pick--;
				}
			}

			slotCounts[n]--;

			if (slotCounts[n] <= 0) {
				inventorySlots[n] = 0;
				slotCounts[n] = 0;
			}

			count--;
			energy--;
		}

		countActiveSlots();
	}

	private static void recountLevelSlots() {
		iconIdB = extraByteF5 + 1;

		for (int i = 0; i < buildingOwned.length; i++) {
			if (buildingOwned[i])
				iconIdB++;
		}
	}

	private static void countActiveSlots() {
		activeSlots = 0;

		for (int i = 0; i < inventorySlots.length; i++) {
			if (slotCounts[i] > 0)
				activeSlots++;

		}
	}

	private static void sumSlotCounts() {
		energy = 0;

		for (int i = 0; i < slotCounts.length; i++)
			energy += slotCounts[i];

	}

	private static void resetSlotCounts() {
		for (int i = 0; i < 33; i++) {
			slotCounts[i] = itemCosts[inventorySlots[i]];
		}
		sumSlotCounts();
	}

	private static void handleSelections() {
		if (busy) {
			int dx = cursorX - targetX;
			int dy = cursorY - targetY;

			// Selection zone = 20 pixels
			if (((dx * dx) + (dy * dy)) <= 400) {
				int i = 0;

				// Find the first of the next three points that is not the current one and not yet active
				while (i < 3) {
					if ((cursorX == enemyKinds[3 + i])
							&& (cursorY == enemyLevels[3 + i]))
						i++;
					else if ((bitFlags[3 + i] & 64) != 0)
						i++;
					else
						break;
				}

				labelText = buildMenuEntry(45, -1,
						findNearestBuilding(enemyKinds[3 + i], enemyLevels[3 + i], true), -1);

				lastMessageId = 45;

				bitFlags[3 + i] = 76;

				busy = false;
			}
		}

		if (flagQ4) {

			int dx = (colorA >> 16) - targetX;
			int dy = (colorB >> 16) - targetY;

			// Selection zone = 20 pixels
			if ((dx * dx + dy * dy) <= 400) {
				buildMenuEntry(49, -1, -1, 95);
				lastMessageId = -1;
				labelText = null;

				addScore(50);

				doorOpenFlags[1] = true;

				flagQ4 = false;

				eventDone[6] = 2;
			}

		}

		for (int i = 0; i < 32; i++) {
			if (!active[i] || activeBoxes[i] || dying[i])
				continue;

			int dx = (entityPixelX[i] >> 16) - targetX;
			int dy = (entityPixelY[i] >> 16) - (targetY + 8);

			// Selection zone = 20 pixels
			if ((dx * dx + dy * dy) <= 400) {

				if ((entryParamU[i] * 3) < energy) {
					int coin_reward = rollDamage(-1, i);
					addScore(coin_reward);

					buildMenuEntry(88, coin_reward, -1, -1);

					if (unitType[i] == 3) {

						byte reward_level = unitSlotType(unitNode[i]);

						lossCount[reward_level] -= 4;

						if (lossCount[reward_level] < 0)
							lossCount[reward_level] = 0;
					}

					active[i] = false;

					return;
				} else {

					if ((bonusCode > 0) && (i == 0)) {
						startBattle(19, -1);
					} else
						startBattle(-1, i);

					return;
				}

			}
		}

		for (int i = 0; i < buildingOwned.length; i++) {
			if ((buildingFlags[i] & 0x01) == 0) {
				int dx = buildingX[i] - targetX;
				int dy = buildingY[i] - targetY;

				// Selection zone = 20 pixels
				if ((dx * dx + dy * dy) <= 400
						&& ((!buildingOwned[i]) || (buildingTargeted[i]))) {

					if (buildingOwned[i]) {
						// Select the unit that is working at this building
						for (int j = 0; j < 23; j++) {
							if (!active[j] || activeBoxes[j])
								continue;

							if (toUnsigned(entryParamB[j]) == i) {

								startBattle(-1, j);

								return;
							}
						}

						break;

					} else {

						if (caesarArmed) {
							String[] name = findEntryNames(i);

							if (name[0].equals("CAESAREA")) {
								buildingOwned[i] = true;
								recountLevelSlots();

								guideStart = (byte) i;
								needsRefresh = true;

								doorOpenFlags[2] = true;
								eventDone[9] = 2;

								menuFromId(57);
								lastMessageId = -1;
								labelText = null;
							} else {
								startBattle(i, -1);
							}

						} else {
							startBattle(i, -1);
						}

						return;
					}
				}
			}
		}

		for (int tileIndex = 0; tileIndex < 9; tileIndex++) {

			if ((bitFlags[tileIndex] & 0x40) == 0)
				continue;

			int tdx = enemyKinds[tileIndex] - targetX;
			int tdy = enemyLevels[tileIndex] - targetY;

			// Selection zone = 20 pixels
			if ((tdx * tdx + tdy * tdy) < 400) {

				if ((bitFlags[tileIndex] & 2) != 0) {
					int reward = 0;

					if ((bitFlags[tileIndex] & 0x10) != 0) {
						reward = 1;
					} else if ((bitFlags[tileIndex] & 0x20) != 0) {
						reward = 2;
					}

					buildMenuEntry(73, rewardTable[reward], -1, -1);
					addScore(rewardTable[reward]);

				} else if ((bitFlags[tileIndex] & 4) != 0) {

					extraByteF5++;
					recountLevelSlots();

					int r = (nextRandom() >>> 1) % flagsR5.length;
					for (int i = 0; i < flagsR5.length; i++) {
						if (!flagsR5[r])
							r = (r + 1) % flagsR5.length;
					}

					flagsR5[r] = false;

					int spawnMsgId = spawnIds[r];
					lastSpawnId = spawnMsgId;

					boolean spawn = false;

					if (extraByteF5 == 1) {
						doorOpenFlags[0] = true;
						eventDone[4] = 2;

						int recoveryCount = 0;
						for (int i = 0; i < buildingFlags.length; i++) {
							if (((buildingFlags[i] & 0x01) == 0) && (!buildingOwned[i])
									&& ((buildingFlags[i] & 0x10) != 0))
								recoveryCount++;
						}

						if (recoveryCount > 0) {
							int recoveryIndex = (nextRandom() >>> 1) % recoveryCount;

							int i = 0;
							for (i = 0; i < buildingFlags.length; i++) {
								if (((buildingFlags[i] & 0x01) == 0) && (!buildingOwned[i])
										&& ((buildingFlags[i] & 0x10) != 0)) {
									if (recoveryIndex == 0) {
										buildingOwned[i] = true;
										needsRefresh = true;

										recountLevelSlots();
										break;
									} else
										recoveryIndex--;
								}
							}

							spawn = true;

							int points = rollDamage(i, -1);
							if (buildingBuilt[i]) {
								points = (nextRandom() >>> 1) % 4;

								if (points <= 0)
									points = 1;
							}

							buildingBuilt[i] = true;

							addScore(points);

							String[] text = new String[4];

							String[] entryName = findEntryNames(i);

							text[0] = GfxAssets.getString(spawnMsgId);
							text[1] = entryName[0];
							text[2] = Integer.toString(points);
							text[3] = GfxAssets.getString(95);

							pushMenu(46, -1, -1, -1, text);
							lastMessageId = -1;
							labelText = null;
						}

					}

					if (!spawn) {
						buildMenuEntry(78, -1, -1, spawnMsgId);
					}

				}
				bitFlags[tileIndex] = (byte) ((bitFlags[tileIndex] & 0x38) | 1);
			}
		}
	}

	private static void updateUnitCombat(int delta) {

		// First clear every building's targeting flag, we'll check again
		for (int i = 0; i < buildingTargeted.length; i++)
			buildingTargeted[i] = false;

		for (int i = 0; i < 23; i++) {
			entryParamB[i] = -1;

			byte building;
			if (active[i] && !activeBoxes[i] && (unitType[i] != 3)
					&& (behaviorStack[i][behaviorTop[i]] == 0) && ((building = unitNode[i]) >= 0)
					&& ((bonusCode != 0) || buildingOwned[building])) {

				int dx = buildingX[building] - (entityPixelX[i] >> 16);
				int dy = buildingY[building] - (entityPixelY[i] >> 16);

				if ((dx * dx + dy * dy) <= 400) {

					// Another unit already holds this building: swap to the alternative one
					if (!active3[i] && (unitNode[i] == building)) {
						int j;
						for (j = 0; (j < 23)
								&& (!active3[j] || (unitNode[j] != building) || (entryParamB[j] != building)); j++) {
						}

						if (j < 23) {
							unitNode[i] = entryParamY[i];
							entryParamY[i] = building;
							continue;
						}
					}

					if (entityCount[i] < buildingRange[building]) {
						activeBoxes[i] = true;
						entryDistance[i] = 2000;
					} else if (buildingShielded[building]) {
						buildingShielded[building] = false;
						activeBoxes[i] = true;
						entryDistance[i] = 2000;
					} else if (isKindCleared(buildingFlags[building] & 0x70)) {
						activeBoxes[i] = true;
						entryDistance[i] = 2000;
					} else {
						buildingTargeted[building] = true;
						active3[i] = true;

						int time;
						if (entityCount[i] == buildingRange[building])
							time = 120000;
						else
							time = 60000;

						entryDistance[i] = time;
						entryParamB[i] = building;

						if (buildingCooldown[building] > entryDistance[i]) {
							buildingCooldown[building] = entryDistance[i];

							if (bonusCode == 0)
								buildMenuEntry(75, -1, building, -1);
						}
					}
				}
			}
		}

		for (int i = 0; i < buildingTargeted.length; i++) {
			if (!buildingTargeted[i]) {
				buildingCooldown[i] = 180000;
			} else if (bonusCode <= 0) {
				buildingCooldown[i] -= delta;

				if (buildingCooldown[i] <= 0) {
					buildingTargeted[i] = false;
					buildingOwned[i] = false;
					recountLevelSlots();

					buildMenuEntry(76, -1, i, -1);

					for (int j = 0; j < 23; j++) {
						if (active[j] && !activeBoxes[j] && (unitNode[j] == i)) {
							active3[j] = false;
							entryParamB[j] = -1;
						}
					}
				}
			}
		}
	}

	private static void cycleUnitSelection() {
		int i = 0;
		int unit = cursor;

		while (true) {
			if (i == 32) {
				unit = cursorEnd;
				break;
			}

			if (active[unit] && (behaviorStack[unit][behaviorTop[unit]] == 2)) {

				findPath(entityPixelX[unit] >> 16, entityPixelY[unit] >> 16, targetX,
						targetY + 8);
				addWaypoint(unit, targetX, targetY + 8, true);

				break;
			}

			if (unit == cursorEnd)
				break;

			unit = (unit + 1) % 32;
			i++;
		}

		if (unit == cursorEnd) {
			cycling = false;
			cursor = 0;
			cursorEnd = 31;
		} else {
			cursor = (unit + 1) % 32;
		}
	}

	private static void tickUnitTimers(int delta) {
		int match = alarmTimer;

		for (int i = 0; i < 32; i++) {
			if (active[i]) {

				updateUnit(delta, i);

				if (!active3[i] && !activeBoxes[i] && (unitType[i] != 3))
					checkPursuit(delta, 50, 70, i);

			}
		}

		if (match == alarmTimer)
			alarmTimer = 3000;
	}

	private static int scoreAtPoint(int px, int py, boolean use20) {
		int score = -1;

		int cx = px / cellWidth;
		int cy = py / cellHeight;

		for (int yy = -1; yy < 2; yy++) {
			for (int xx = -1; (xx < 2) && (score == -1); xx++) {
				int type = tileTypeAt(cx + xx, cy + yy);

				if (type == 6) {
					int flag = getTileFlag((cy + yy) * mapWidth + (cx + xx));

					if (flag >= 0) {
						int g = 0;
						int len = tileMap[flag].length;
						int ox = (cx + xx) * cellWidth;
						int oy = (cy + yy) * cellHeight;

						while (g < len) {

							int gx = tileMap[flag][g++] + ox;
							int gy = tileMap[flag][g++] + oy;
							int gx2 = tileMap[flag][g++] + ox;
							int gy2 = tileMap[flag][g++] + oy;

							int dist = segmentDistSq(px, py, gx, gy, gx2, gy2);
							if (dist < 16) {
								score = 100;
								break;
							}
						}

					}
				}
			}
		}

		if (score == -1)
			score = terrainScoreAt(px / cellWidth, py / cellHeight, use20);
		else {
			if (!use20)
				score = ((score * 9) / 10) / 10;
			else
				score = score / 10;
		}

		return score;
	}

	private static int terrainScoreAt(int cx, int cy, boolean use20) {

		int i, score = 0;

		if ((cx < 0) || (cy < 0) || (cx >= mapWidth)
				|| (cy >= mapHeight))
			return 0;

		i = cy * mapWidth + cx;

		int stuff = toUnsigned(mapData[i]);
		score = toUnsigned(bitTableA[stuff]) * 6;

		if (!use20)
			score = ((score * 9) / 10) / 10;
		else
			score = score / 10;

		return score;
	}

	private static int tileTypeAt(int cellX, int cellY) {
		int type;

		if ((cellX < 0) || (cellY < 0) || (cellX >= mapWidth)
				|| (cellY >= mapHeight))
			return 1;

		int cell = cellY * mapWidth + cellX;

		type = toUnsigned(mapData[cell]);

		return bitTableB[type];
	}

	private static boolean isPathBlocked(int cellX, int cellY, int px1, int py1, int px2, int py2) {
		int i, type;

		if ((cellX < 0) || (cellY < 0) || (cellX >= mapWidth)
				|| (cellY >= mapHeight))
			return false;

		type = tileTypeAt(cellX, cellY);

		if (type == 6) {
			return false;
		}

		int cell = cellY * mapWidth + cellX;

		i = getTileFlag(cell);

		if (i < 0)
			return false;

		int n = 0;
		int len = tileMap[i].length;
		int ox = cellX * cellWidth;
		int oy = cellY * cellHeight;

		while (n < len) {

			int gx = tileMap[i][n++] + ox;
			int gy = tileMap[i][n++] + oy;
			int gx2 = tileMap[i][n++] + ox;
			int gy2 = tileMap[i][n++] + oy;

			if (segmentCross(gx, gy, gx2, gy2, px1 >> 16, py1 >> 16, px2 >> 16, py2 >> 16))
				return true;
		}

		return false;
	}

    private static void stepEntity(int dir) {
        // collisions are tested at the feet, 8 pixels below the position
        int footOffset = 524288;
        int curX = mapX;
        int curY = mapY + footOffset;
        int newX = curX;
        int newY = curY;
        int speed;
        if ((speed = scoreAtPoint(targetX, curY >> 16, true)) == 0) {
           ++speed;
        }

        int dirCount = 0;
        if ((currentSlot & 4) != 0) {
           ++dirCount;
        }

        if ((currentSlot & 8) != 0) {
           ++dirCount;
        }

        if ((currentSlot & 1) != 0) {
           ++dirCount;
        }

        if ((currentSlot & 2) != 0) {
           ++dirCount;
        }

        // diagonal movement is slowed down by sqrt(2)
        if (dirCount > 1) {
           speed = (speed * 1000) / 1414;
           // Speed 1 truncates to 0 here; it is raised again to keep the one-step minimum.
           if (speed == 0) {
              ++speed;
           }
        }

        if ((currentSlot & 4) != 0) {
           newX -= (dir << 4) * speed;
        } else if ((currentSlot & 8) != 0) {
           newX += (dir << 4) * speed;
        }

        if ((currentSlot & 1) != 0) {
           newY -= (dir << 4) * speed;
        } else if ((currentSlot & 2) != 0) {
           newY += (dir << 4) * speed;
        }

        int clampedX = clampCoord(newX, true);
        int clampedY = clampCoord(newY, false);
        int oldCol = curX / cellWidth >> 16;
        int oldRow = curY / cellHeight >> 16;
        int newCol = clampedX / cellWidth >> 16;
        int newRow = clampedY / cellHeight >> 16;
        if (tileTypeAt(newCol, newRow) == 0) {
           return;
        }

        boolean blocked = false;

        for (int rowOffset = -1; rowOffset < 2; ++rowOffset) {
           for (int colOffset = -1; colOffset < 2; ++colOffset) {
              if (isPathBlocked(oldCol + colOffset, oldRow + rowOffset, curX, curY, clampedX, clampedY)) {
                 blocked = true;
                 break;
              }
           }
        }

        if (blocked) {
           return;
        }

        if (terrainScoreAt(oldCol, newRow, true) > 0) {
           if (terrainScoreAt(newCol, newRow, true) > 0) {
              curX = clampedX;
           }

           curY = clampedY;
        } else {
           if (terrainScoreAt(newCol, oldRow, true) <= 0) {
              return;
           }

           if (terrainScoreAt(newCol, newRow, true) > 0) {
              curY = clampedY;
           }

           curX = clampedX;
        }

        int finalCol = curX / cellWidth >> 16;
        int finalRow = curY / cellHeight >> 16;
        if (oldCol == finalCol && oldRow == finalRow) {
           mapX = curX;
           mapY = curY - footOffset;
           updateTiles();
           moveCamera(targetX, targetY);
        } else {
           mapX = curX;
           mapY = curY - footOffset;
           updateTiles();
           if (lastGoalX != fadeLevel || lastGoalY != goalY) {
              cycling = true;
              cursorEnd = cursor - 1;
              if (cursorEnd < 0) {
                 cursorEnd = 31;
              }

              lastGoalX = fadeLevel;
              lastGoalY = goalY;
           }

           moveCamera(targetX, targetY);
        }
     }

    private static int clampCoord(int value, boolean horizontal) {
        if (horizontal) {
           if (value < 524288) {
              value = 524288;
           }

           if (value > ((mapWidth * cellWidth) - 8) - 1 << 16) {
              value = ((mapWidth * cellWidth) - 8) - 1 << 16;
           }
        } else {
           if (value < 786432) {
              value = 786432;
           }

           if (value > ((mapHeight * cellHeight) - 6) - 1 << 16) {
              value = ((mapHeight * cellHeight) - 6) - 1 << 16;
           }
        }

        return value;
     }

     public static final int getTileFlag(int index) {
        int tile = toUnsigned(mapData[index]);
        return tileLookup[tile] != -1 ? tileLookup[tile] : -1;
     }

     private static void setCamera(int camX, int camY) {
        if (camX < centerX) {
           camX = centerX;
        } else if (camX >= (mapWidth * cellWidth) - centerX) {
           camX = (mapWidth * cellWidth) - centerX;
        }

        if (camY < halfCacheHeight) {
           camY = halfCacheHeight;
        } else if (camY >= (mapHeight * cellHeight) - halfCacheHeight) {
           camY = (mapHeight * cellHeight) - halfCacheHeight;
        }

        viewCenterX = camX;
        viewCenterY = camY;
     }

     private static void moveCamera(int camX, int camY) {
        int oldX = viewCenterX;
        int oldY = viewCenterY;
        setCamera(camX, camY);
        int newX = viewCenterX;
        int newY = viewCenterY;
        if (oldX != newX || oldY != newY) {
           updateViewport(oldX, oldY, newX, newY);
        }

     }

     private static void updateVisibility() {
        int left = viewCenterX - halfWidth - 30;
        int top = viewCenterY - halfHeight - 30;
        int right = viewCenterX + halfWidth + 30;
        int bottom = viewCenterY + halfHeight + 30;

        int i;
        for (i = 0; i < 32; ++i) {
           if (entityPixelX[i] >> 16 >= left && entityPixelX[i] >> 16 <= right && entityPixelY[i] >> 16 >= top && entityPixelY[i] >> 16 <= bottom) {
              activeCars[i] = true;
           } else {
              activeCars[i] = false;
           }
        }

        for (i = 0; i < buildingVisible.length; ++i) {
           if (buildingX[i] >= left && buildingX[i] <= right && buildingY[i] >= top && buildingY[i] <= bottom) {
              buildingVisible[i] = true;
           } else {
              buildingVisible[i] = false;
           }
        }

     }

     private static void drawEntities(Graphics graphics) {
        int originX = viewCenterX - halfWidth;
        int originY = viewCenterY - halfHeight;

        int i;
        for (i = 0; i < 32; ++i) {
           if (active[i] && activeCars[i]) {
              boolean facing = entityFacing[i];
              int spriteId = -1;
              switch (unitType[i]) {
                 case 0:
                    spriteId = facing ? 225 : 205;
                    break;
                 case 1:
                    spriteId = 223;
                    break;
                 case 2:
                    spriteId = 224;
                    break;
                 case 3:
                    spriteId = facing ? 222 : 204;
              }

              int screenX = (entityPixelX[i] >> 16) - originX;
              int screenY = (entityPixelY[i] >> 16) - originY;
              GfxAssets.drawSprite(screenX, screenY, spriteId, graphics);
              if (attacking[i]) {
                 GfxAssets.drawSprite(screenX, screenY - 26, 219, graphics);
              }
           }
        }

        if (flagN4) {
           i = 204;
           if (aimReady) {
              i = 222;
           }

           GfxAssets.drawSprite((aimX >> 16) - originX, (aimY >> 16) - originY, i, graphics);
        }
     }

     private static void drawTrails(Graphics graphics) {
        int offsetX = -viewCenterX + halfWidth + 8;
        int offsetY = -viewCenterY + halfHeight + 2;

        for (int i = 0; i < 32; ++i) {
           if (active[i] && activeCars[i]) {
              int x = (entityPixelX[i] >> 16) + offsetX;
              int y = (entityPixelY[i] >> 16) + offsetY;

              for (int n = 0; n < entityCount[i]; ++n) {
                 GfxAssets.drawSprite(x, y, 203, graphics);
                 x -= 6;
                 y += 0;
              }
           }
        }

     }

     private static void drawPlayer(Graphics graphics) {
        int screenX = targetX - viewCenterX + halfWidth;
        int screenY = targetY - viewCenterY + halfHeight;
        int frame = currentFrame;
        int dir = currentDir;
        int step = 0;
        if (currentSlot != 0) {
           int[] frames = idleFrames;
           int newDir = defaultDir;
           if ((currentSlot & 4) != 0) {
              frames = leftFrames;
              newDir = leftDir;
           } else if ((currentSlot & 8) != 0) {
              frames = rightFrames;
              newDir = rightDir;
           } else if ((currentSlot & 2) != 0) {
              frames = downFrames;
              newDir = downDir;
           }

           int tileType = tileTypeAt(fadeLevel, (targetY + 8) / cellHeight);
           int frameTime = tileWidths[tileType];
           step = animTick / frameTime % frames.length;
           frame = frames[step];
           dir = newDir;
           currentFrame = frame;
           currentDir = newDir;
        }

        GfxAssets.drawSprite(screenX, screenY, frame, graphics);
        if (dir == leftDir) {
           GfxAssets.drawSprite(screenX, screenY, 206, graphics);
           GfxAssets.drawSprite(screenX, screenY, leftOverlay[step], graphics);
        } else if (dir == rightDir) {
           GfxAssets.drawSprite(screenX, screenY, 226, graphics);
           GfxAssets.drawSprite(screenX, screenY, rightOverlay[step], graphics);
        }

     }

    private static void drawPellets(Graphics graphics) {
        int originX = viewCenterX - halfWidth;
        int originY = viewCenterY - halfHeight;

        for (int i = 0; i < buildingFlags.length; ++i) {
           if ((buildingFlags[i] & 1) == 0) {
              int x = buildingX[i];
              int y = buildingY[i];
              int spriteId = 201;
              if (buildingOwned[i]) {
                 spriteId = 202;
              }

              GfxAssets.drawSprite(x - originX - 24, y - originY - 17, spriteId, graphics);
              x += 10;
              y += 34;
              if (buildingShielded[i]) {
                 GfxAssets.drawSprite(x + 6 - originX, y - originY, 234, graphics);
              }

              spriteId = 203;
              if (buildingOwned[i]) {
                 spriteId = 233;
              }

              for (int n = 0; n < buildingRange[i]; ++n) {
                 GfxAssets.drawSprite(x - originX, y - originY, spriteId, graphics);
                 x -= 6;
                 y += 0;
              }
           }
        }

     }

    private static void drawLabels(Graphics graphics) {
        int originX = viewCenterX - halfWidth;
        int originY = viewCenterY - halfHeight;
        int left = viewCenterX - halfWidth - 30;
        int top = viewCenterY - halfHeight - 30;
        int right = viewCenterX + halfWidth + 30;
        int bottom = viewCenterY + halfHeight + 30;
        int count = 0;

        for (int i = 0; i < buildingFlags.length; ++i) {
           if ((buildingFlags[i] & 1) == 0) {
              int labelX = buildingX[i];
              int labelY = buildingY[i];
              ++count;
              if (labelX >= left && labelX <= right && labelY >= top && labelY <= bottom) {
                 labelX += 0;
                 labelY += 24;
                 char[] name = entryNames[count - 1];
                 int width = measureLabel(name);
                 labelX -= width >> 1;
                 int screenX = labelX - originX;
                 int screenY = labelY - originY;
                 int capWidth = GfxAssets.getSpriteSize(215, 2);
                 int midWidth = GfxAssets.getSpriteSize(216, 2);
                 int tileX = screenX + (capWidth >> 1) - 1;
                 // fill the label background between the two end caps
                 for (int remaining = width - midWidth - (capWidth >> 1) + 5; remaining > 0; remaining -= midWidth) {
                    GfxAssets.drawSprite(tileX, screenY, 216, graphics);
                    tileX += midWidth;
                 }

                 GfxAssets.drawSprite(screenX - 2, screenY, 215, graphics);
                 GfxAssets.drawSprite(screenX + width - (capWidth >> 1), screenY, 217, graphics);
                 drawLabel(name, screenX, screenY, graphics);
              }
           }
        }

     }

    private static int measureLabel(char[] cs) {
        int width = 0;
        for (int i = 0; i < cs.length; i++) {
            width += GfxAssets.getSpriteSize(glyphIndex[cs[i] - 65], 2);
            ++width;
        }

        return width - 1;
    }

    private static void drawLabel(char[] cs, int x, int y, Graphics graphics) {
        for (int i = 0; i < cs.length; ++i) {
           GfxAssets.drawSprite(x, y, glyphIndex[cs[i] - 65], graphics);
           x += GfxAssets.getSpriteSize(glyphIndex[cs[i] - 65], 2) + 1;
        }

     }

    private static void drawLives(Graphics graphics) {
        int x = targetX - viewCenterX + halfWidth + 7;
        int y = targetY - viewCenterY + halfHeight + 18;
        int lives = 3;
        if (energy < 20) {
           lives = 1;
        } else if (energy < 40) {
           lives = 2;
        }

        for (int i = 0; i < lives; ++i) {
           GfxAssets.drawSprite(x, y, 233, graphics);
           x -= 6;
           y += 0;
        }

     }

    public final void paint(Graphics graphics) {
        if (mode2 == 0 || active2) {
           return;
        }

        rebuildCache();
        if (backGraphics == null) {
           return;
        }

        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        if (cacheWidth != 176 || cacheHeight != 208) {
           graphics.setColor(0);
           graphics.fillRect(0, 0, screenWidth2, screenHeight2);
        }

        graphics.setClip(0, 0, cacheWidth, cacheHeight);
        if (mode2 == 2) {
           paintScene(graphics);
        } else if (mode2 == 3) {
           paintOverlay(graphics);
        } else if (mode2 == 4) {
           paintScrollScreen(graphics);
        } else {
           drawGame(graphics);
        }

        drawMessages(graphics);
        drawHud(graphics);
     }

    private static void drawMessages(Graphics graphics) {
        int y = 8;
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                drawLabel(labelChars[i], 8, y, graphics);
                y += 6;
            }
        }
     }

     private void drawHud(Graphics graphics) {
        if (AudioPlayer.getScreen() == this) {
           int y = screenHeight2 - 8;
           int offsetX = 0;
           int offsetY = 0;
           GfxAssets.drawSprite(8, y, 298, graphics);
        }

     }

    private static void drawGame(Graphics graphics) {
        drawWrapped(graphics, viewCenterX, viewCenterY);
        GfxAssets.drawSprite(452 - (viewCenterX - halfWidth), 1522 - (viewCenterY - halfHeight), 218, graphics);
        drawUnits(graphics, false);
        drawPellets(graphics);
        drawLabels(graphics);
        drawEntities(graphics);
        if (busy) {
           GfxAssets.drawSprite(cursorX - (viewCenterX - halfWidth), cursorY - (viewCenterY - halfHeight), 224, graphics);
        }

        if (flagQ4) {
           int spriteId = 205;
           if (targetFlag) {
              spriteId = 225;
           }

           GfxAssets.drawSprite((colorA >> 16) - (viewCenterX - halfWidth), (colorB >> 16) - (viewCenterY - halfHeight), spriteId, graphics);
        }

        drawTrails(graphics);
        drawTiles(graphics, (byte)8);
        drawTiles(graphics, (byte)2);
        drawStatus(graphics);
        drawDots(graphics);
        drawPlayer(graphics);
        drawLives(graphics);
        drawSprites(spriteFrames[0], activeBoxes, activeCars, 8, cloudX, cloudTypes, cloudSpeeds, null, null, entityPixelX, entityPixelY, graphics);
        drawSprites(spriteFrames[0], buildingTargeted, buildingVisible, 20, extraIndex, extraDx, extraDy, buildingX, buildingY, null, null, graphics);
        if (alarmTimer < 3000) {
           boolean[] flags = new boolean[1];
           int[] posX = new int[1];
           int[] posY = new int[1];
           flags[0] = true;
           posX[0] = aimX;
           posY[0] = aimY;
           posY[0] -= GfxAssets.getSpriteSize(222, 3) >> 1 << 16;
           drawSprites(spriteFrames[0], flags, flags, 8, cloudX, cloudTypes, cloudSpeeds, null, null, posX, posY, graphics);
        }

        if (drawOverlay) {
           drawOverlay(graphics);
        }

        drawAim(graphics);
        drawUnits(graphics, true);
        drawParticles(graphics, true);
        drawParticles(graphics, false);
     }

    private static void drawSprites(int[] frames, boolean[] flags, boolean[] visible, int count, int[][] indices, byte[][] offX, byte[][] offY, short[] worldX, short[] worldY, int[] pixX, int[] pixY, Graphics graphics) {
        int slot = 0;

        for (int i = 0; i < flags.length; ++i) {
           if (flags[i] && visible[i]) {
              for (int part = 0; part < count; ++part) {
                 int frameIndex;
                 if (indices[slot][part] >= 0 && (frameIndex = indices[slot][part] / 100) < 3) {
                    int baseX;
                    int baseY;
                    if (worldX != null) {
                       baseX = worldX[i];
                       baseY = worldY[i];
                    } else {
                       baseX = pixX[i] >> 16;
                       baseY = pixY[i] >> 16;
                    }

                    GfxAssets.drawSprite(baseX + offX[slot][part] - (viewCenterX - halfWidth), baseY + offY[slot][part] - (viewCenterY - halfHeight), frames[frameIndex], graphics);
                 }
              }

              // at most three objects are drawn
              if (++slot == 3) {
                 return;
              }
           }
        }

     }

     private static void drawOverlay(Graphics graphics) {
        graphics.setColor(0);
        int offsetX = (overlayX >> 16) - 40;
        int offsetY = (overlayY >> 16) - 25;

        for (int i = 0; i < overlayLines.length; i += 4) {
           graphics.drawLine(overlayLines[i + 0] + offsetX, overlayLines[i + 1] + offsetY, overlayLines[i + 2] + offsetX, overlayLines[i + 3] + offsetY);
        }

     }

     private static void drawAim(Graphics graphics) {
        short nearestX = -1;
        short nearestY = -1;
        int bestDistance = 1000000;

        for (int i = 0; i < buildingTargeted.length; ++i) {
           if (buildingTargeted[i]) {
              int dx = targetX - buildingX[i];
              int dy = targetY - buildingY[i];
              if (dx * dx + dy * dy < bestDistance) {
                 bestDistance = dx * dx + dy * dy;
                 nearestX = buildingX[i];
                 nearestY = buildingY[i];
              }
           }
        }

        if (nearestX != -1) {
           int left = viewCenterX - halfWidth + 4;
           int right = viewCenterX + halfWidth - 4;
           int top = viewCenterY - halfHeight + 4;
           int bottom = viewCenterY + halfHeight - 4;
           // the arrow is drawn where the line to the target leaves the screen
           if (segmentCross(targetX, targetY, nearestX, nearestY, left, top, left, bottom)) {
              drawCursor(graphics);
           } else if (segmentCross(targetX, targetY, nearestX, nearestY, right, top, right, bottom)) {
              drawCursor(graphics);
           } else if (segmentCross(targetX, targetY, nearestX, nearestY, left, top, right, top)) {
              drawCursor(graphics);
           } else if (segmentCross(targetX, targetY, nearestX, nearestY, left, bottom, right, bottom)) {
              drawCursor(graphics);
           }

        }
     }

     private static void drawCursor(Graphics graphics) {
        int x = hitX - (viewCenterX - halfWidth);
        int y = hitY - (viewCenterY - halfHeight);
        int marginX = screenWidth2 * 25 / 100;
        int marginY = screenHeight2 * 25 / 100;
        int arrow = 207;
        if (x > marginX && x < screenWidth2 - marginX) {
           if (y < halfWidth) {
              arrow = 208;
           }
        } else if (y > marginY && y < screenHeight2 - marginY) {
           arrow = x < halfWidth ? 209 : 210;
        } else if (x < marginX) {
           arrow = y < halfWidth ? 211 : 212;
        } else {
           arrow = y < halfWidth ? 213 : 214;
        }

        GfxAssets.drawSprite(x, y, arrow, graphics);
     }

    // integer square root, one result bit per step
    private static int isqrt(int value) {
        int root = 0;
        int bit = 32768;
        int shift = 15;

        int currentShift;
        do {
           currentShift = shift--;
           int trial;
           if (value >= (trial = (root << 1) + bit << currentShift)) {
              root += bit;
              value -= trial;
           }

           bit >>= 1;
        } while(bit != 0);

        return root;
     }

    // intersection of segments AB and CD in 8-bit fixed point; the point on AB is stored in hitX/hitY
    private static boolean segmentCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        int denominator;
        if ((denominator = ax * (dy - cy) + bx * (cy - dy) + dx * (by - ay) + cx * (ay - by)) == 0) {
            return false;
        } else {
           int s = (ax * (dy - cy) + cx * (ay - dy) + dx * (cy - ay) << 8) / denominator;
           int t = -(ax * (cy - by) + bx * (ay - cy) + cx * (by - ay) << 8) / denominator;
           hitX = ax + (s * (bx - ax) >> 8);
           hitY = ay + (s * (by - ay) >> 8);
           return 0 <= s && s <= 256 && 0 <= t && t <= 256;
        }
     }

    public static final void resume() {
        active2 = true;
     }

     public static final void pause() {
        active2 = false;
        dirty2 = true;
     }

     private static void moveToward(int speed, int curX, int curY, int destX, int destY, int scale) {
        int dx = destX - curX >> 16;
        int dy = destY - curY >> 16;
        int distance;
        if ((distance = isqrt(dx * dx + dy * dy)) > 0) {
           int score = scoreAtPoint(curX >> 16, curY >> 16, false);
           int step;
           if ((step = score * scale * 6 / 10 >> 8) == 0) {
              ++step;
           }

           int factor = (speed << 4) * step / distance;
           int nextX = curX + dx * factor;
           int nextY = curY + dy * factor;
           if (curX < destX && nextX > destX) {
              nextX = destX;
           }

           if (curY < destY && nextY > destY) {
              nextY = destY;
           }

           if (curX > destX && nextX < destX) {
              nextX = destX;
           }

           if (curY > destY && nextY < destY) {
              nextY = destY;
           }

           resultX = nextX;
           resultY = nextY;
        } else {
           resultX = destX;
           resultY = destY;
        }

     }

    // Behaviours on the stack: 0 walk to node, 1 walk home, 2 chase player, 3 follow path, 4 hunt prey.
    private static void updateUnit(int dt, int unit) {
        if (active3[unit]) {
            entryDistance[unit] -= (short) dt;
            if (entryDistance[unit] > 0) {
                return;
            }
            entryDistance[unit] = 0;
            active3[unit] = false;
            dying[unit] = false;
        }
        if (activeBoxes[unit]) {
            entryDistance[unit] -= (short) dt;
            if (entryDistance[unit] > 0) {
                return;
            }
            active[unit] = false;
            activeBoxes[unit] = false;
        }
        byte behavior;
        int waypointX;
        int waypointY;
        if ((behavior = behaviorStack[unit][behaviorTop[unit]]) == 0) {
            waypointX = buildingX[unitNode[unit]] << 16;
            waypointY = buildingY[unitNode[unit]] << 16;
        } else if (behavior != 3 && behavior != 2) {
            if (behavior != 4) {
                return;
            }
            int dx = aimX - entityPixelX[unit] >> 16;
            int dy = aimY - entityPixelY[unit] >> 16;
            if (dx * dx + dy * dy > 2500) {
                attacking[unit] = false;
                return;
            }
            waypointX = aimX;
            waypointY = aimY;
            attacking[unit] = true;
        } else {
            waypointX = pathPoints[unit][entryStateZ[unit]] & ~0xffff;
            waypointY = pathPoints[unit][entryStateZ[unit]] << 16;
        }
        int oldX = entityPixelX[unit];
        moveToward(dt, entityPixelX[unit], entityPixelY[unit], waypointX, waypointY, 230);
        entityPixelX[unit] = resultX;
        entityPixelY[unit] = resultY;
        if (entityPixelX[unit] < oldX) {
            entityFacing[unit] = true;
        } else if (entityPixelX[unit] > oldX) {
            entityFacing[unit] = false;
        }
        if (behavior == 4) {
            int dx = aimX - entityPixelX[unit] >> 16;
            int dy = aimY - entityPixelY[unit] >> 16;
            if (dx * dx + dy * dy <= 400) {
                alarmTimer -= dt;
                if (alarmTimer < 0) {
                    menuFromId(72);
                    showTopMenu();
                    confirmExit = true;
                }
            }
            return;
        }
        if (entityPixelX[unit] == waypointX && entityPixelY[unit] == waypointY) {
            if (behavior == 3 || behavior == 2) {
                entryStateZ[unit]++;
                if (entryStateZ[unit] >= pathLength[unit]) {
                    int destX = targetX;
                    int destY = targetY;
                    if (behavior != 2) {
                        behaviorTop[unit]--;
                        if ((behavior = behaviorStack[unit][behaviorTop[unit]]) == 0) {
                            destX = buildingX[unitNode[unit]];
                            destY = buildingY[unitNode[unit]];
                        } else if (behavior == 1) {
                            destX = entryMinX[unit];
                            destY = entryMinY[unit];
                        }
                    }
                    if (destX != entityPixelX[unit] >> 16 || destY != entityPixelY[unit] >> 16) {
                        findPath(entityPixelX[unit] >> 16, entityPixelY[unit] >> 16, destX, destY);
                        addWaypoint(unit, destX, destY, false);
                        if (behavior != 2) {
                            behaviorStack[unit][++behaviorTop[unit]] = 3;
                        }
                    }
                }
            }
            byte current;
            if ((current = behaviorStack[unit][behaviorTop[unit]]) == 0) {
                if ((buildingFlags[unitNode[unit]] & 1) == 0) {
                    if (unitType[unit] == 3 && buildingOwned[unitNode[unit]]) {
                        int reward;
                        addScore(reward = rollDamage(-1, unit) * 30 / 100);
                        String[] args = new String[2];
                        args[0] = findEntryNames(unitNode[unit])[0];
                        args[1] = Integer.toString(reward);
                        pushMenu(97, -1, -1, -1, args);
                    }
                    active[unit] = false;
                    return;
                }
                byte node = unitNode[unit];
                unitNode[unit] = (byte) pickNeighbor(unitNode[unit], entryParamY[unit], unitType[unit]);
                entryParamY[unit] = node;
                return;
            }
            if (current == 1) {
                active[unit] = false;
            }
        }
    }

    private static void checkPursuit(int dt, int sightRange, int loseRange, int unit) {
        byte behavior;
        if ((behavior = behaviorStack[unit][behaviorTop[unit]]) == 4) {
            return;
        }
        int dx = targetX - (entityPixelX[unit] >> 16);
        int dy = targetY - (entityPixelY[unit] >> 16);
        int distSq = dx * dx + dy * dy;
        if (unit >= 23) {
            unitChaseTimer[unit] -= dt;
        }
        if (behavior == 2) {
            if (distSq > loseRange * loseRange) {
                if (unit < 23) {
                    unitChaseTimer[unit] -= dt;
                }
                if (unitChaseTimer[unit] > 0) {
                    return;
                }
                stopChase(unit);
                return;
            }
            if (unit < 23) {
                unitChaseTimer[unit] = 5000;
            }
            return;
        }
        if (distSq < sightRange * sightRange) {
            startChase(unit);
            if (unit < 23) {
                unitChaseTimer[unit] = 5000;
            }
        }
    }

    private static void startChase(int unit) {
        behaviorStack[unit][++behaviorTop[unit]] = 2;
        attacking[unit] = true;
        activeCount++;
        findPath(entityPixelX[unit] >> 16, entityPixelY[unit] >> 16, targetX, targetY + 8);
        addWaypoint(unit, targetX, targetY + 8, true);
    }

    private static void stopChase(int unit) {
        int x = entityPixelX[unit] >> 16;
        int y = entityPixelY[unit] >> 16;
        short destX = 0;
        short destY = 0;
        attacking[unit] = false;
        activeCount--;
        behaviorTop[unit]--;
        byte behavior;
        for (behavior = behaviorStack[unit][behaviorTop[unit]]; behavior == 3; behavior = behaviorStack[unit][behaviorTop[unit]]) {
            behaviorTop[unit]--;
        }
        active3[unit] = true;
        entryDistance[unit] = 3000;
        if (behavior == 0) {
            // head for the nearest free node of the same group
            byte nearest = unitNode[unit];
            int best = 100000000;
            for (byte node = 0; node < buildingX.length; node++) {
                if (!buildingOwned[node] && (buildingFlags[node] & 0x70) == (buildingFlags[nearest] & 0x70)) {
                    int dx = buildingX[node] - x;
                    int dy = buildingY[node] - y;
                    int d;
                    if ((d = dx * dx + dy * dy) < best) {
                        best = d;
                        nearest = node;
                    }
                }
            }
            unitNode[unit] = nearest;
            entryParamY[unit] = nearest;
            destX = buildingX[nearest];
            destY = buildingY[nearest];
        } else if (behavior == 1) {
            destX = entryMinX[unit];
            destY = entryMinY[unit];
        }
        findPath(x, y, destX, destY);
        addWaypoint(unit, destX, destY, false);
        behaviorStack[unit][++behaviorTop[unit]] = 3;
    }

    private static void spawnHunter(short x, short y) {
        for (int slot = 0; slot < 23; slot++) {
            if (!active[slot]) {
                initUnit(slot, (byte) 0, (byte) 0, x, y, 2, (byte) 1, (byte) 1, 4);
                return;
            }
        }
    }

    private static void initUnit(int slot, byte prevNode, byte node, short x, short y, int kind, byte look, byte power, int behavior) {
        int rank;
        if (power < 16) {
            rank = 1;
        } else if (power < 46) {
            rank = 2;
        } else {
            rank = 3;
        }
        unitType[slot] = (byte) kind;
        behaviorTop[slot] = 0;
        behaviorStack[slot][0] = (byte) behavior;
        active[slot] = true;
        activeBoxes[slot] = false;
        active3[slot] = false;
        activeCars[slot] = false;
        attacking[slot] = false;
        entryParamU[slot] = power;
        entityCount[slot] = (byte) rank;
        bodyType[slot] = look;
        entityFacing[slot] = false;
        unitNode[slot] = node;
        entryParamY[slot] = prevNode;
        entryDistance[slot] = 0;
        pathLength[slot] = 0;
        entryMinX[slot] = x;
        entryMinY[slot] = y;
        entityPixelX[slot] = x << 16;
        entityPixelY[slot] = y << 16;
        dying[slot] = false;
        entryParamB[slot] = -1;
    }

    private static int distSq(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    // squared distance from (px, py) to the segment (x1, y1)-(x2, y2)
    private static int segmentDistSq(int px, int py, int x1, int y1, int x2, int y2) {
        int sx = x2 - x1;
        int sy = y2 - y1;
        int dot;
        if ((dot = (px - x1) * sx + (py - y1) * sy) <= 0) {
            return distSq(px, py, x1, y1);
        }
        int lenSq;
        if ((lenSq = sx * sx + sy * sy) <= dot) {
            return distSq(px, py, x2, y2);
        }
        int t = (dot << 16) / lenSq;
        return distSq(px, py, x1 + (sx * t >> 16), y1 + (sy * t >> 16));
    }

    public static final void startBattle(int node, int unit) {
        currentUnit = node;
        battleUnit = unit;
        activeLane = 1;
        fleeHoldTime = 0;
        animTicks = 0;
        pendingAttacks = 0;
        laneLayoutDirty = true;
        battleLost = false;
        battleWon = false;
        attackStreak = 1;
        attackBonus = 0;
        attackCount = -1;
        delayTimer = 1000;
        currentSlot = 0;
        laneEffectTime[0] = -1;
        laneEffectTime[1] = -1;
        laneEffectTime[2] = -1;
        cloudsInit = false;
        laneMoveTime[0] = -1;
        laneMoveTime[1] = -1;
        laneMoveTime[2] = -1;
        cooldown[0] = -1;
        cooldown[1] = -1;
        cooldown[2] = -1;
        for (int lane = 0; lane < 3; lane++) {
            if ((nextRandom() & 1) == 0) {
                laneTopFlip[lane] = false;
            } else {
                laneTopFlip[lane] = true;
            }
            if ((nextRandom() & 1) == 0) {
                laneBottomFlip[lane] = false;
            } else {
                laneBottomFlip[lane] = true;
            }
        }
        for (int lane = 0; lane < 3; lane++) {
            for (int i = 0; i < 10; i++) {
                laneTilesB[lane][i] = (short) ((nextRandom() >>> 1) % 900);
                laneTilesA[lane][i] = (short) ((nextRandom() >>> 1) % 900);
            }
        }
        laneLevel[0] = 10;
        laneLevel[1] = 10;
        laneLevel[2] = 10;
        laneState[0] = 0;
        laneState[1] = 0;
        laneState[2] = 0;
        for (int lane = 0; lane < 3; lane++) {
            int y = laneY(laneLevel[lane]);
            laneBottom[lane] = y - 6 << 16;
            laneTop[lane] = y + 6 << 16;
        }
        if (unit < 0) {
            int region = damageIndex(node);
            enemyPower = toUnsigned(baseCost[region]) + levelBonus[node] * toUnsigned(costPerLevel[region]);
            if (bonusCode > 0 && findEntryNames(currentUnit)[0].equals("AKKO")) {
                enemyPower = bonusCode;
                bonusCode = 0;
                active[0] = false;
            }
        } else {
            enemyPower = entryParamU[unit];
        }
        maxPower = energy;
        if (maxPower < enemyPower) {
            maxPower = enemyPower;
        }
        if (maxPower <= 0) {
            maxPower = 1;
        }
        setScreen(1, (byte) 2);
    }

    // screen y of a lane level from 0 to 19
    private static int laneY(int level) {
        int span = cacheHeight - 44 - 40;
        return 64 + ((span << 8) / 19 * level >> 8);
    }

    private static void updateBattle(int dt) {
        int lost = 0;
        if (energy <= 0) {
            lost = 1;
        }
        for (int lane = 0; lane < 3; lane++) {
            if (laneTop[lane] >> 16 >= laneY(19) + 6 && laneLevel[lane] >= 19) {
                lost = 1;
            }
        }
        if (lost == 1) {
            endGame(false, 72);
            battleLost = true;
            return;
        }
        int won = 0;
        if (enemyPower <= 0) {
            won = 1;
        }
        for (int lane = 0; lane < 3; lane++) {
            if (laneBottom[lane] >> 16 <= laneY(0) - 6 && laneLevel[lane] <= 0) {
                won = 1;
            }
        }
        if (won == 1) {
            int reward = rollDamage(currentUnit, battleUnit);
            if (currentUnit >= 0) {
                // a node that was already won pays only a small random amount
                if (buildingBuilt[currentUnit] && (reward = (nextRandom() >>> 1) % 4) <= 0) {
                    reward = 1;
                }
                buildingBuilt[currentUnit] = true;
            }
            if (battleUnit >= 0 && unitType[battleUnit] == 3) {
                byte group = unitSlotType(unitNode[battleUnit]);
                lossCount[group] -= 4;
                if (lossCount[group] < 0) {
                    lossCount[group] = 0;
                }
            }
            addScore(reward);
            buildSave();
            int showReward = 1;
            if (currentUnit >= 0 && (buildingFlags[currentUnit] & 8) != 0) {
                int captured = 0;
                for (int i = 0; i < buildingOwned.length; i++) {
                    if (buildingOwned[i]) {
                        captured++;
                    }
                }
                if (captured >= 23) {
                    showReward = 0;
                    menuFromId(67);
                    showTopMenu();
                }
            }
            if (showReward == 1) {
                String[] args;
                (args = new String[1])[0] = Integer.toString(reward);
                addMenuEntry(70, args);
                showTopMenu();
            }
            AudioPlayer.postEvent(21, null);
            battleWon = true;
            return;
        }
        spawn: {
            int ticks;
            if ((ticks = (animTicks + dt) / 300 - animTicks / 300) > 0) {
                if (pendingAttacks == 0 && attackStreak == 0) {
                    pendingAttacks = 1;
                    attackStreak = 1;
                }
                if (pendingAttacks == 0) {
                    // positive: attacks for the player, negative: attacks by the enemy
                    int bias = (65536 - (enemyPower << 16) / energy) * 5 >> 16;
                    int roll = (nextRandom() >>> 1) % 10 + 1 + ((nextRandom() >>> 1) % 10 + 1);
                    pendingAttacks = (roll + bias - 10) / 2;
                    attackLane = activeLane;
                    attackCount = 0;
                    pendingAttacks += attackBonus;
                    if (pendingAttacks == 0) {
                        pendingAttacks = 1;
                    }
                    if (pendingAttacks > 0) {
                        attackBonus--;
                    } else {
                        attackBonus = 0;
                    }
                    if (pendingAttacks < 0) {
                        attackStreak = pendingAttacks;
                    } else {
                        attackStreak = 1;
                    }
                }
                int lane;
                if (pendingAttacks > 0) {
                    lane = activeLane;
                } else {
                    lane = (nextRandom() >>> 1) % 3;
                }
                if (laneState[lane] == 0) {
                    int range;
                    if (pendingAttacks > 0) {
                        range = cacheHeight - laneY(laneLevel[lane]) >> 1;
                        laneParticleY[lane] = range + laneY(laneLevel[lane]);
                    } else {
                        if (pendingAttacks >= 0) {
                            break spawn;
                        }
                        range = laneY(laneLevel[lane]) >> 1;
                        laneParticleY[lane] = range;
                    }
                    anchorY[lane] = range;
                    for (int i = 0; i < 50; i++) {
                        extraIndex[lane][i] = -((nextRandom() >>> 1) % 300) - 1;
                        extraDx[lane][i] = (byte) (nextRandom() % 25);
                        extraDy[lane][i] = (byte) (nextRandom() % range);
                    }
                    if (pendingAttacks < 0) {
                        laneState[lane] = 5;
                        damage[lane] = 1;
                        if (laneLevel[lane] > 10) {
                            int next = (lane + 1) % 3;
                            int prev;
                            if ((prev = lane - 1) < 0) {
                                prev = 2;
                            }
                            if (laneLevel[next] + 3 <= laneLevel[lane] && laneLevel[prev] + 3 <= laneLevel[lane]) {
                                damage[lane] = 2;
                            }
                        }
                        laneBottomTarget[lane] = laneY(laneLevel[lane] + 1) << 16;
                        laneTopTarget[lane] = laneTop[lane];
                        pendingAttacks++;
                    } else {
                        if (pendingAttacks <= 0) {
                            break spawn;
                        }
                        attackCount++;
                        if (attackCount > 1) {
                            if (lane == attackLane) {
                                pendingAttacks--;
                            } else {
                                attackLane = -1;
                            }
                        }
                        if (pendingAttacks > 0) {
                            laneState[lane] = 1;
                            damage[lane] = 1;
                            laneTopTarget[lane] = laneY(laneLevel[lane] - 1) << 16;
                            laneBottomTarget[lane] = laneBottom[lane];
                            pendingAttacks--;
                        }
                    }
                    if (laneState[lane] == 5 || laneState[lane] == 1) {
                        deathDuration[lane] = 1300;
                        laneMoveTime[lane] = 0;
                        laneEffectTime[lane] = 0;
                        frameStart[lane] = laneX[lane];
                    }
                }
            }
        }
        // holding the flee key long enough ends the battle
        if ((currentSlot & 2) != 0) {
            fleeHoldTime += dt;
            if (fleeHoldTime >= 5000) {
                resetCamera(currentUnit, battleUnit);
                if (battleUnit >= 0 && entryDistance[battleUnit] < 3000) {
                    entryDistance[battleUnit] = 3000;
                    active3[battleUnit] = true;
                    dying[battleUnit] = true;
                }
                setScreen(0, (byte) 1);
                return;
            }
        } else {
            fleeHoldTime = 0;
        }
    }

    private static void updateLanes(int dt) {
        for (int lane = 0; lane < 3; lane++) {
            if (laneState[lane] != 0) {
                switch (laneState[lane]) {
                    case 1:
                    case 5:
                        laneMoveTime[lane] += dt;
                        if (laneMoveTime[lane] >= deathDuration[lane]) {
                            laneEffectTime[lane] = -1;
                            laneMoveTime[lane] = -1;
                            if (laneState[lane] == 5) {
                                if (activeLane != lane) {
                                    laneState[lane] = 6;
                                    laneLevel[lane]++;
                                    break;
                                }
                                // enemy attack blocked in the player's lane
                                laneState[lane] = 9;
                                cooldown[lane] = 0;
                                attackStreak++;
                                if (!bossWarned) {
                                    menuFromId(99);
                                    showTopMenu();
                                    bossWarned = true;
                                }
                                break;
                            }
                            laneState[lane] = 2;
                            laneLevel[lane]--;
                        }
                        break;
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        {
                            int bottomDir = 1;
                            int arrived = 0;
                            if (laneBottom[lane] > laneBottomTarget[lane]) {
                                bottomDir = -1;
                            }
                            laneBottom[lane] += bottomDir * dt * 2000;
                            if (bottomDir == 1 && laneBottom[lane] >= laneBottomTarget[lane] || bottomDir == -1 && laneBottom[lane] <= laneBottomTarget[lane]) {
                                laneBottom[lane] = laneBottomTarget[lane];
                                arrived++;
                            }
                            int topDir = 1;
                            if (laneTop[lane] > laneTopTarget[lane]) {
                                topDir = -1;
                            }
                            laneTop[lane] += topDir * dt * 2000;
                            if (topDir == 1 && laneTop[lane] >= laneTopTarget[lane] || topDir == -1 && laneTop[lane] <= laneTopTarget[lane]) {
                                laneTop[lane] = laneTopTarget[lane];
                                arrived++;
                            }
                            if (arrived == 2) {
                                if (laneState[lane] == 2) {
                                    laneState[lane] = 3;
                                    laneEffectTime[lane] = -1;
                                    laneParticleY[lane] = laneY(laneLevel[lane]);
                                    break;
                                }
                                if (laneState[lane] == 6) {
                                    laneState[lane] = 7;
                                    laneEffectTime[lane] = -1;
                                    laneParticleY[lane] = laneY(laneLevel[lane]);
                                    break;
                                }
                                laneState[lane] = 0;
                            }
                            break;
                        }
                    case 3:
                        if (laneEffectTime[lane] < 0) {
                            spawnUnit(lane, laneBottom[lane] >> 16, false);
                            break;
                        }
                        if (laneEffectTime[lane] > 1500) {
                            laneBottom[lane] -= 1703936;
                            if (!laneBottomFlip[lane]) {
                                laneBottomFlip[lane] = true;
                            } else {
                                laneBottomFlip[lane] = false;
                            }
                            laneBottomTarget[lane] = laneY(laneLevel[lane]) - 6 << 16;
                            enemyPower -= damage[lane];
                            laneState[lane] = 4;
                        }
                        break;
                    case 7:
                        if (laneEffectTime[lane] < 0) {
                            spawnUnit(lane, laneTop[lane] >> 16, true);
                            break;
                        }
                        if (laneEffectTime[lane] > 1500) {
                            laneTop[lane] += 1703936;
                            if (!laneTopFlip[lane]) {
                                laneTopFlip[lane] = true;
                            } else {
                                laneTopFlip[lane] = false;
                            }
                            laneTopTarget[lane] = laneY(laneLevel[lane]) + 6 << 16;
                            spendEnergy(damage[lane]);
                            laneState[lane] = 8;
                        }
                        break;
                    case 9:
                        cooldown[lane] += dt;
                        if (cooldown[lane] >= 600) {
                            laneState[lane] = 0;
                            cooldown[lane] = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Advances the battle state by the elapsed time. */
    private static void advance(int elapsedMillis) {
        if (bossActive) {
            menuFromId(35);
            showTopMenu();
            bossActive = false;
        }

        // Resolve the exit prompt.
        if (battleLost) {
            if (!confirmExit) {
                exitRequested = true;
                setScreen(2, (byte) 3);
                return;
            }
            confirmExit = false;
            resume();
            currentSlot = 0;
            AudioPlayer.postEvent(28, null);
            AudioPlayer.postEvent(20, null);
            return;
        }

        // Resolve the result of an attack.
        if (battleWon) {
            lastSelected = -1;
            if (battleUnit >= 0) {
                active[battleUnit] = false;
            } else {
                int walkerAlive = 1;
                byte slotType = unitSlotType(currentUnit);
                if ((buildingFlags[currentUnit] & 8) != 0) {
                    // This building can only be taken once 23 buildings are owned;
                    // taking it then ends the map.
                    int captured = 0;
                    for (int i = 0; i < buildingOwned.length; i++) {
                        if (buildingOwned[i]) {
                            captured++;
                        }
                    }
                    if (captured < 23) {
                        walkerAlive = 0;
                    } else {
                        flagY2 = true;
                    }
                }
                // With cheat flag 0 set, the entry named "AKKO" unlocks group 0.
                // findEntryNames is called only while the cheat flag is set, and its first name
                // must not be null.
                if (eventDone[0] == 1 && findEntryNames(currentUnit)[0].equals("AKKO")) {
                    doorOpenFlags[0] = true;
                }

                if (walkerAlive != 0 && doorOpenFlags[slotType]) {
                    // Capture the building and let its neighbours react.
                    buildingOwned[currentUnit] = true;
                    guideStart = (byte) currentUnit;
                    recountLevelSlots();
                    notifyNeighbors(currentUnit, currentUnit);
                    lastSelected = currentUnit;
                    if (equippedFlags[currentUnit]) {
                        pendingSaveAction = true;
                    }
                } else {
                    // Capture failed.
                    resetCamera(currentUnit, -1);
                    if (!flagOn) {
                        menuFromId(90);
                    }
                    if (flagOn) {
                        String[] names1;
                        if ((names1 = findEntryNames(currentUnit))[0].equals("IBELIM")) {
                            flagOn = false;
                            flagU3 = true;
                            menuFromId(55);
                            lastMessageId = 55;
                            labelText = null;
                        } else {
                            menuFromId(90);
                        }
                    }
                }
            }

            if (flagY2) {
                flagY2 = false;
                resume();
                currentSlot = 0;
                AudioPlayer.postEvent(28, null);
                AudioPlayer.postEvent(19, null);
                return;
            }

            setScreen(3, (byte) 4);
            return;
        }

        if (delayTimer > 0) {
            delayTimer -= elapsedMillis;
        } else {
            updateBattle(elapsedMillis);
        }

        updateSpawns(elapsedMillis);
        updateLanes(elapsedMillis);
        animTicks += elapsedMillis;
    }

    /**
     * Advances the particles of every lane effect. A particle that has run 300 ms
     * gets a new delay and offset, or stops once the effect is 1500 ms old.
     */
    private static void updateSpawns(int elapsedMillis) {
        for (int lane = 0; lane < 3; lane++) {
            // Skip lanes without a running effect.
            if (laneEffectTime[lane] < 0 || laneEffectTime[lane] >= 1800) {
                continue;
            }
            laneEffectTime[lane] += elapsedMillis;
            for (int j = 0; j < 50; j++) {
                extraIndex[lane][j] += elapsedMillis;
                if (extraIndex[lane][j] >= 300) {
                    if (laneEffectTime[lane] >= 1500) {
                        extraIndex[lane][j] = -1;
                    } else {
                        int rangeA;
                        int rangeB;
                        if (laneState[lane] == 5 || laneState[lane] == 1) {
                            rangeA = 25;
                            rangeB = anchorY[lane];
                        } else {
                            rangeA = 20;
                            rangeB = 20;
                        }
                        // Restart after a random delay of 1..300 ms at a new offset.
                        extraIndex[lane][j] = -((nextRandom() >>> 1) % 300) - 1;
                        extraDx[lane][j] = (byte) (nextRandom() % rangeA);
                        extraDy[lane][j] = (byte) (nextRandom() % rangeB);
                    }
                }
            }
        }
    }

    // --- Frame assembly --------------------------------------------------

    /** Paints the tiled background into the back buffer, with side borders while a building is selected. */
    private static void drawGrid() {
        Graphics g;
        (g = backGraphics).setColor(0xFF0000);
        g.fillRect(0, 0, cacheWidth, cacheHeight);
        for (int y = 0; y < cacheHeight; y += cellHeight) {
            for (int x = 0; x < cacheWidth; x += cellWidth) {
                GfxAssets.drawSprite(x, y, 249, g);
            }
        }
        if (currentUnit >= 0) {
            // Left and right borders.
            for (int y = 0; y < cacheHeight; y += GfxAssets.getSpriteSize(247, 3)) {
                GfxAssets.drawSprite(0, y, 247, g);
                GfxAssets.drawSprite(cacheWidth - 1, y, 248, g);
            }
        }
    }

    /** Places the three lanes 40 px apart around the centre, closer if the screen is narrow. */
    private static void layoutLanes() {
        int offset = 40;
        if (centerX + 40 + 25 > cacheWidth - cellWidth + 6) {
            offset = 40 + (cacheWidth - cellWidth + 6 - (centerX + 40 + 25));
        }
        laneX[0] = centerX - offset;
        laneX[1] = centerX;
        laneX[2] = centerX + offset;
        laneLayoutDirty = false;
    }

    /** Full-screen paint: background, lane rows, effects, HUD, cursor and markers. */
    private static void paintScene(Graphics g) {
        if (laneLayoutDirty) {
            layoutLanes();
        }
        g.drawImage(backgroundImage, 0, 0, 0);
        int[] tiles = tileSetB;
        for (int lane = 0; lane < 3; lane++) {
            paintScrollingRow(laneX[lane], 0, laneBottom[lane] >> 16,
                    laneBottomFlip[lane], laneTilesA[lane], tiles, 3, 3, g);
        }
        int[] tilesTop = tileSetA;
        for (int lane = 0; lane < 3; lane++) {
            paintScrollingRow(laneX[lane], laneTop[lane] >> 16, screenHeight2,
                    laneTopFlip[lane], laneTilesB[lane], tilesTop, 3, 3, g);
        }
        paintUnits(g);
        paintHud(g);
        if ((currentSlot & 2) != 0) {
            GfxAssets.drawSprite(laneX[activeLane], cursorActiveSprite, 275, g);
        } else {
            GfxAssets.drawSprite(laneX[activeLane], cursorSprite, 275, g);
        }
        paintLaneMarkers(g);
    }

    /**
     * Paints up to three markers, 12 px apart, on lanes of type 1, 5 and 9: a
     * growing row while {@code deathTimer} runs, or a three-step animation
     * during the first 600 ms of {@code cooldown}.
     */
    private static void paintLaneMarkers(Graphics g) {
        for (int lane = 0; lane < 3; lane++) {
            int sprite = 0;
            int repeats = 0;
            if (laneState[lane] == 5 || laneState[lane] == 1 || laneState[lane] == 9) {
                if (laneMoveTime[lane] >= 0 && laneMoveTime[lane] < deathDuration[lane]) {
                    repeats = laneMoveTime[lane] / (deathDuration[lane] / 4);
                    if (++repeats > 3) {
                        repeats = 3;
                    }
                    sprite = 280;
                    if (laneState[lane] == 5) {
                        sprite = 276;
                    }
                }
                if (cooldown[lane] >= 0 && cooldown[lane] < 600) {
                    // Three stages of 200 ms each.
                    int tier;
                    if ((tier = cooldown[lane] / 200) > 2) {
                        tier = 2;
                    }
                    sprite = explosionFrames[tier];
                    repeats = 3;
                }
                if (repeats > 0) {
                    int x = laneX[lane];
                    int y = laneY(laneLevel[lane]);
                    int start = x - ((repeats - 1) * 12 >> 1);
                    for (int k = 0; k < repeats; k++) {
                        GfxAssets.drawSprite(start, y, sprite, g);
                        start += 12;
                    }
                }
            }
        }
    }

    /**
     * Paints the particles of every running lane effect, one frame per 100 ms,
     * at the lane's origin plus the particle's offset.
     */
    private static void paintUnits(Graphics g) {
        for (int lane = 0; lane < 3; lane++) {
            if (laneEffectTime[lane] < 0 || laneEffectTime[lane] >= 1800) {
                continue;
            }
            for (int j = 0; j < 50; j++) {
                int[][] frames;
                if (laneState[lane] == 5 || laneState[lane] == 1) {
                    frames = bossFrames;
                } else {
                    frames = unitFrames;
                }
                int[] is = frames[0];
                int idx;
                if ((idx = extraIndex[lane][j] / 100) >= 0 && idx < is.length) {
                    GfxAssets.drawSprite(frameStart[lane] + extraDx[lane][j],
                            laneParticleY[lane] + extraDy[lane][j],
                            is[idx], g);
                }
            }
        }
    }

    /**
     * Paints one lane column of 26 px tiles from {@code y} down to the bottom
     * limit. With {@code y == 0} the column ends at {@code scrollBase} instead and
     * the tile index counts down. Every other tile uses the alternate frame set
     * at {@code altOffset}; frames advance every 300 ms.
     */
    private static void paintScrollingRow(int x, int y, int scrollBase, boolean flip,
                                          short[] offsets, int[] frames, int altOffset,
                                          int frameCount, Graphics g) {
        int count = 0;
        int step = 1;
        if (y == 0) {
            // Count the tiles above scrollBase and start at the partial one.
            int remaining = scrollBase;
            while (remaining > 0) {
                remaining -= 26;
                count++;
            }
            y = remaining;
            if ((count & 1) == 0) {
                if (flip) {
                    flip = false;
                } else {
                    flip = true;
                }
            }
            step = -1;
        }
        while (y < screenHeight2) {
            if (step == -1 && count < 0) {
                break;
            }
            int offset = 0;
            if (flip) {
                offset = altOffset;
                flip = false;
            } else {
                flip = true;
            }
            GfxAssets.drawSprite(x, y,
                    frames[offset + (offsets[count % offsets.length] + animTicks) / 300 % frameCount],
                    g);
            count += step;
            y += 26;
        }
    }

    /**
     * Draws the energy bar (left half) and the budget bar (right half), both
     * scaled against {@code budgetCap}.
     */
    private static void paintProgressBars(Graphics g) {
        int width = GfxAssets.getSpriteSize(281, 2) + GfxAssets.getSpriteSize(287, 2);
        int barWidth = cacheWidth - width;
        int y = GfxAssets.getSpriteSize(286, 3) >> 1;
        int half = barWidth >> 1;
        int fillA = GfxAssets.getSpriteSize(282, 2);
        int fillB = GfxAssets.getSpriteSize(284, 2);
        int leftFill;
        if ((leftFill = energy * half / maxPower) > 0) {
            g.setClip(centerX - half, 0, leftFill, cacheHeight);
            GfxAssets.drawSprite(centerX - half + leftFill, y, 282, g);
            for (int pos = leftFill - fillA; pos > 0; pos -= fillB) {
                GfxAssets.drawSprite(centerX - half + pos, y, 284, g);
            }
        }
        int rightFill;
        if ((rightFill = enemyPower * half / maxPower) > 0) {
            g.setClip(centerX + half - rightFill, 0, rightFill, cacheHeight);
            GfxAssets.drawSprite(centerX + half - rightFill, y, 283, g);
            for (int pos2 = rightFill - fillA; pos2 > 0; pos2 -= fillB) {
                GfxAssets.drawSprite(centerX + half - pos2, y, 285, g);
            }
        }
        g.setClip(0, 0, cacheWidth, cacheHeight);
    }

    /** Draws the HUD strip: frame, icons and both bars. */
    private static void paintHud(Graphics g) {
        for (int x = 0; x < cacheWidth; x += GfxAssets.getSpriteSize(286, 2)) {
            GfxAssets.drawSprite(x, 0, 286, g);
        }
        int leftWidth = GfxAssets.getSpriteSize(281, 2);
        int rightWidth = GfxAssets.getSpriteSize(287, 2);
        int leftHeight = GfxAssets.getSpriteSize(281, 3);
        GfxAssets.drawSprite(0, 0, 281, g);
        GfxAssets.drawSprite(cacheWidth - 1, 0, 287, g);
        GfxAssets.drawSprite(leftWidth >> 1, leftHeight >> 1, 226, g);
        GfxAssets.drawSprite(leftWidth >> 1, leftHeight >> 1, 220, g);
        GfxAssets.drawSprite(leftWidth >> 1, leftHeight >> 1, 221, g);
        // Right icon: 224 by default, otherwise chosen by the attacker kind or the building flags.
        int sprite = 224;
        if (battleUnit >= 0) {
            if (unitType[battleUnit] == 0) {
                sprite = 225;
            } else if (unitType[battleUnit] == 1) {
                sprite = 223;
            } else if (unitType[battleUnit] == 3) {
                sprite = 222;
            }
        } else if ((buildingFlags[currentUnit] & 32) != 0) {
            sprite = 223;
        } else if ((buildingFlags[currentUnit] & 64) != 0) {
            sprite = 225;
        }
        int iconAnchorY = GfxAssets.getSpriteSize(sprite, 5);
        int iconHeight = GfxAssets.getSpriteSize(sprite, 3);
        GfxAssets.drawSprite(cacheWidth - (rightWidth >> 1) - 1, (leftHeight >> 1) + iconAnchorY - (iconHeight >> 1), sprite, g);
        paintProgressBars(g);
    }

    /** Draws a burst into the back buffer at a lane and starts the lane's particle effect. */
    private static void spawnUnit(int lane, int extra, boolean flag) {
        Graphics g;
        if ((g = backGraphics) == null) {
            return;
        }
        int x = laneX[lane];
        int y = laneY(laneLevel[lane]);
        // 2..4 dust sprites within 10 px of the lane centre.
        for (int n = (nextRandom() >>> 1) % 3 + 2; n > 0; n--) {
            GfxAssets.drawSprite(x + nextRandom() % 10, y + nextRandom() % 10, 250, g);
        }
        drawSparks(x, y, 2, 4, spawnTilesA);
        if (flag) {
            drawSparks(x, y, 2, 4, spawnTilesB);
        } else {
            drawSparks(x, y, 2, 4, spawnTilesC);
        }
        laneEffectTime[lane] = 0;
        frameStart[lane] = x;
        laneParticleY[lane] = y;
        for (int j = 0; j < 50; j++) {
            extraIndex[lane][j] = -((nextRandom() >>> 1) % 300) - 1;
            extraDx[lane][j] = (byte) (nextRandom() % 20);
            extraDy[lane][j] = (byte) (nextRandom() % 20);
        }
    }

    /** Draws between {@code min} and {@code max} random sprites from {@code tiles} near a point. */
    private static void drawSparks(int x, int y, int min, int max, int[] tiles) {
        for (int n = (nextRandom() >>> 1) % (max - min + 1) + min; n > 0; n--) {
            GfxAssets.drawSprite(x + nextRandom() % 10, y + nextRandom() % 10,
                    tiles[(nextRandom() >>> 1) % tiles.length], backGraphics);
        }
    }

    private static void resetCamera(int ignoredX, int ignoredY) {
        mapX = frameTimer;
        mapY = actionTimer;
        updateTiles();
        setCamera(targetX, targetY);
    }

    /**
     * Rolls the damage of a building (index >= 0) or of an attacker slot: base
     * damage of its class times its multiplier, plus a random part of up to 10%.
     * Never less than 1.
     */
    private static int rollDamage(int building, int slot) {
        int spareA = 0;
        int spareB = 0;
        int index;
        byte multiplier;
        if (building >= 0) {
            index = damageIndex(building);
            multiplier = levelBonus[building];
        } else {
            if (unitType[slot] == 2) {
                index = 0;
            } else if (unitType[slot] == 0) {
                index = 2;
            } else if (unitType[slot] == 1) {
                index = 1;
            } else {
                index = 3;
            }
            multiplier = bodyType[slot];
        }
        int damage;
        int jitter;
        if ((jitter = (damage = toUnsigned(damageTable[index]) * multiplier) * 10 / 100) > 0) {
            damage += nextRandom() % jitter;
        }
        if (damage <= 0) {
            damage = 1;
        }
        return damage;
    }

    /**
     * Lets the neighbours of a building react to its capture: linked buildings
     * (flag 1) pass it on, others attack it, those with flag 2 only half of the time.
     */
    private static void notifyNeighbors(int building, int from) {
        for (int i = 0; i < objectFrames[building].length; i++) {
            byte next;
            if ((next = objectFrames[building][i]) >= 0 && next != from && !buildingOwned[next]) {
                if ((buildingFlags[next] & 1) != 0) {
                    notifyNeighbors(next, building);
                } else {
                    int chance = 100;
                    if ((buildingFlags[next] & 2) != 0) {
                        chance = 50;
                    }
                    if ((nextRandom() >>> 1) % 100 < chance) {
                        launchAttack(next, building);
                    }
                }
            }
        }
    }

    /**
     * Returns the building nearest to a point, or -1. Unless {@code any} is set,
     * only owned buildings that are not targeted count.
     */
    private static int findNearestBuilding(int x, int y, boolean any) {
        int best = -1;
        int bestDist = 10000000;
        for (int i = 0; i < buildingFlags.length; i++) {
            if ((buildingFlags[i] & 1) == 0 && (any || buildingOwned[i]) && (any || !buildingTargeted[i])) {
                int dx = x - buildingX[i];
                int dy = y - buildingY[i];
                if (dx * dx + dy * dy < bestDist) {
                    bestDist = dx * dx + dy * dy;
                    best = i;
                }
            }
        }
        return best;
    }

    /** Damage class (4..10) of a building, from its attribute bits. */
    private static int damageIndex(int building) {
        int index;
        if ((buildingFlags[building] & 8) != 0) {
            index = 10;
        } else if ((buildingFlags[building] & 2) != 0) {
            if ((buildingFlags[building] & 0x10) != 0) {
                index = 4;
            } else if ((buildingFlags[building] & 0x20) != 0) {
                index = 5;
            } else {
                index = 6;
            }
        } else if ((buildingFlags[building] & 0x10) != 0) {
            index = 7;
        } else if ((buildingFlags[building] & 0x20) != 0) {
            index = 8;
        } else {
            index = 9;
        }
        return index;
    }

    /** Group of a building: 1 for flag 0x20, 2 for flag 0x40, else 0. */
    private static byte unitSlotType(int building) {
        int group = 0;
        if ((buildingFlags[building] & 0x20) != 0) {
            group = 1;
        } else if ((buildingFlags[building] & 0x40) != 0) {
            group = 2;
        }
        return (byte) group;
    }

    /**
     * Runs the building timers. A building whose timer is due attacks in one
     * case of five, if it is at least 30 units away from the target point.
     */
    private static void updateBuildingTimers(int elapsedMillis) {
        if (cooldownTimer > 0) {
            cooldownTimer -= elapsedMillis;
            if (cooldownTimer < 0) {
                cooldownTimer = 0;
            }
            return;
        }
        for (int i = 0; i < objectTimers.length; i++) {
            if ((buildingFlags[i] & 1) == 0) {
                objectTimers[i] += elapsedMillis;
                if (objectTimers[i] >= 0) {
                    if ((nextRandom() >>> 1) % 100 > 20) {
                        objectTimers[i] -= 10000;
                    } else {
                        int dx = buildingX[i] - targetX;
                        int dy = buildingY[i] - targetY;
                        if (dx * dx + dy * dy >= 900) {
                            objectTimers[i] -= 60000;
                            launchAttack(i, -1);
                        }
                    }
                }
            }
        }
    }

    /** Returns a random neighbour of a building other than {@code exclude}, or {@code exclude} if there is none. */
    private static int pickNeighbor(int building, int exclude, int kind) {
        int spare = 0;
        int count = 0;
        for (int i = 0; i < objectFrames[building].length; i++) {
            byte next;
            if ((next = objectFrames[building][i]) != -1 && next != exclude) {
                count++;
            }
        }
        if (count <= 0) {
            return exclude;
        }
        int pick = (nextRandom() >>> 1) % count;
        int seen = 0;
        for (int i = 0; i < objectFrames[building].length; i++) {
            byte next;
            if ((next = objectFrames[building][i]) != -1 && next != exclude) {
                if (seen == pick) {
                    return next;
                }
                seen++;
            }
        }
        return pick;
    }

    /**
     * Sends an attack from a building to {@code target}, or to a random
     * neighbour when {@code target} is -1. Owned buildings only send strong
     * attacks; the same attack is never sent twice at once.
     */
    private static void launchAttack(int building, int target) {
        byte group = unitSlotType(building);
        byte chance = lossCount[group];
        if ((buildingFlags[building] & 4) != 0) {
            chance = 0;
            if (buildingOwned[building]) {
                return;
            }
        }
        if (target != -1) {
            chance = 0;
        }
        if (buildingOwned[building]) {
            chance = lossCount[group];
        }
        int strong;
        if ((nextRandom() >>> 1) % 100 < chance) {
            strong = 1;
        } else {
            strong = 0;
        }
        if (buildingOwned[building] && strong == 0) {
            return;
        }
        byte level = levelBonus[building];
        int kind;
        int costIndex;
        if (strong != 0) {
            kind = 3;
            costIndex = 3;
        } else if ((buildingFlags[building] & 0x10) != 0) {
            kind = 2;
            costIndex = 0;
        } else if ((buildingFlags[building] & 0x20) != 0) {
            kind = 1;
            costIndex = 1;
        } else {
            kind = 0;
            costIndex = 2;
        }
        int cost = toUnsigned(baseCost[costIndex]) + level * toUnsigned(costPerLevel[costIndex]);
        if (target == -1 && (target = pickNeighbor(building, -2, kind)) == -2) {
            return;
        }
        for (int i = 0; i < 23; i++) {
            if (active[i] && unitNode[i] == target && entryParamY[i] == building) {
                return;
            }
        }
        addAttacker((byte) building, (byte) target, kind, level, (byte) cost);
    }

    /** Starts an attacker in the first free slot, at the source building's position. */
    private static void addAttacker(byte source, byte target, int kind, byte level, byte power) {
        for (int i = 0; i < 23; i++) {
            if (!active[i]) {
                initUnit(i, source, target, buildingX[source], buildingY[source], kind, level, power, 0);
                return;
            }
        }
    }

    /** True when no unowned, unlinked building of the given kind bits (0x70) is left. */
    private static boolean isKindCleared(int kind) {
        int i;
        for (i = 0; i < buildingFlags.length && ((buildingFlags[i] & 0x70) != kind || buildingOwned[i] || (buildingFlags[i] & 1) != 0); i++) {}
        if (i == buildingFlags.length) {
            return true;
        }
        return false;
    }

    /** Sets up the spawn points and marks one random point on the left and right lanes. */
    private static void setupSpawnPoints() {
        collectCellPositions(0, enemyKinds, enemyLevels, 60, (short) 20, (short) 20);
        int base = 0;
        for (int lane = 0; lane < 3; lane++) {
            for (int j = 0; j < laneSlotCounts[lane]; j++) {
                bitFlags[base + j] = (byte) (laneFlagBits[lane] | 2);
            }
            if (lane != 1) {
                int pick = (nextRandom() >>> 1) % laneSlotCounts[lane];
                bitFlags[base + pick] = (byte) (laneFlagBits[lane] | 4);
            }
            base += laneSlotCounts[lane];
        }
    }

    /**
     * Picks a spawn point of a lane and flags it as used. A marked point is
     * taken when no usable one is left, or in one case of five; returns -1 if
     * none is found.
     */
    private static int pickSpawnPoint(int lane) {
        int preferMarked = 0;
        if ((nextRandom() >>> 1) % 100 < 20) {
            preferMarked = 1;
        }
        int start;
        for (start = 0; start < 9 && (bitFlags[start] & laneFlagBits[lane]) == 0; start++) {}
        int marked = -1;
        int plain = -1;
        int offset = (nextRandom() >>> 1) % laneSlotCounts[lane];
        for (int i = 0; i < laneSlotCounts[lane]; i++) {
            if ((bitFlags[start + offset] & 4) != 0) {
                marked = start + offset;
            } else if ((bitFlags[start + offset] & 2) != 0) {
                plain = start + offset;
            }
            offset = (offset + 1) % laneSlotCounts[lane];
        }
        if (plain == -1 && marked != -1 || preferMarked == 1 && marked != -1) {
            bitFlags[marked] |= 0x40;
            return marked;
        }
        if (plain != -1) {
            bitFlags[plain] |= 0x40;
            return plain;
        }
        return -1;
    }

   private static void resetEnemies()
   {
      int i = 0;
      while (i < 9)
      {
         enemyAlerted[i] = false;
         enemyTimers[i] = 0;
         ++i;
      }
      collectCellPositions(0, enemyXs, enemyYs, 124, (short) 20, (short) 20);
   }

   private static int collectCellPositions(int baseIndex, short[] xs, short[] ys, int tileType, short offsetX, short offsetY)
   {
      int mapIdx = 0;
      int count = 0;
      for (int row = 0; row < mapHeight; ++row) {
         for (int col = 0; col < mapWidth; ++col) {
            if (toUnsigned(mapData[mapIdx]) == tileType) {
               xs[baseIndex + count] = (short) (col * cellWidth + offsetX);
               ys[baseIndex + count] = (short) (row * cellHeight + offsetY);
               ++count;
            }
            ++mapIdx;
         }
      }
      return count;
   }

   private static void updateEnemies(int delta)
   {
      int e = 0;
      while (e < 9)
      {
         if (enemyTimers[e] > 0) {
            enemyTimers[e] -= delta;
         } else if (!active[23 + e]) {
            int dx = targetX - enemyXs[e];
            int dy = targetY - enemyYs[e];
            // the target is within 60 pixels
            if (dx * dx + dy * dy <= 3600) {
               if (!enemyAlerted[e]) {
                  enemyAlerted[e] = true;
                  if ((nextRandom() >>> 1) % 100 < 50) {
                     int kind = (nextRandom() >>> 1) % 3 + 1;
                     if (e >= 3 && e < 6 && kind > 2) {
                        kind = 2;
                     }
                     int cost;
                     if ((cost = kind * 10) >= energy >> 1) {
                        spawnEnemy(e, (byte) kind, (byte) cost);
                     }
                     enemyTimers[e] = 60000;
                  }
               }
            } else {
               enemyAlerted[e] = false;
            }
         }
         ++e;
      }
   }

   private static void spawnEnemy(int enemy, byte kind, byte level)
   {
      int slot = 23 + enemy;
      initUnit(slot, (byte) -1, (byte) -1, enemyXs[enemy], enemyYs[enemy], 2, kind, level, 1);
      unitChaseTimer[slot] = 30000;
      startChase(slot);
   }

   private static void drawItemScreen()
   {
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
      updateTabFlags(currentIndex);
      contentWidth = cacheWidth;
      headerHeight = 12;
      backGraphics.setColor(11382189);
      backGraphics.fillRect(0, 1, contentWidth, headerHeight - 1);
      backGraphics.setColor(0);
      backGraphics.fillRect(0, headerHeight - 1, contentWidth, 1);
      int zero = 0;
      for (int x = 0; x < cacheWidth; x += GfxAssets.getSpriteSize(288, 2)) {
         GfxAssets.drawSprite(x, headerHeight, 288, backGraphics);
      }
      GfxAssets.drawSprite(0, headerHeight, 289, backGraphics);
      GfxAssets.drawSprite(cacheWidth - 1, headerHeight, 290, backGraphics);
      int bottom = headerHeight + GfxAssets.getSpriteSize(288, 3);
      scrollbarWidth = GfxAssets.getSpriteSize(290, 2);
      listX = cacheWidth - scrollbarWidth;
      listAreaHeight = bottom - headerHeight;
      contentX = 3;
      contentY = 5 + headerHeight;
      contentAreaWidth = listX - contentX - 10;
      contentAreaHeight = listAreaHeight - contentY - 10 + headerHeight;
      backGraphics.setColor(1513493);
      backGraphics.fillRect(contentX, contentY, contentAreaWidth, contentAreaHeight);
      drawPriceTag(listX + (scrollbarWidth >> 1), headerHeight + listAreaHeight * 1 / 3 + 0, 338, iconIdA, -1, backGraphics);
      drawPriceTag(listX + (scrollbarWidth >> 1), headerHeight + listAreaHeight * 2 / 3 - 2, 337, activeSlots, iconIdB, backGraphics);
      int labelIdx = 0;
      for (int entry = 0; entry < buildingFlags.length; ++entry) {
         if ((buildingFlags[entry] & 1) == 0) {
            if (entry == currentIndex) {
               break;
            }
            ++labelIdx;
         }
      }
      char[] label;
      drawLabel(label = entryNames[labelIdx], 3, (headerHeight >> 1) - 1, backGraphics);
      int labelX = measureLabel(label) + 3 + 8;
      for (int star = 0; star < buildingRange[currentIndex]; ++star) {
         GfxAssets.drawSprite(labelX, (headerHeight >> 1) - 1, 233, backGraphics);
         labelX += 6;
      }
      if (buildingShielded[currentIndex]) {
         GfxAssets.drawSprite(labelX, (headerHeight >> 1) - 1, 234, backGraphics);
      }
      backGraphics.setClip(0, bottom, cacheWidth, cacheHeight - bottom);
      countItemTypes(currentIndex);
      int scrolledUp = 0;
      int scrolledDown = 0;
      int rowY;
      int selectedY = (rowY = headerHeight + listAreaHeight + 10) + scrollIndex * 49;
      // shift the list up until the selected row fits on screen
      while (selectedY + 39 >= cacheHeight) {
         rowY -= 49;
         selectedY -= 49;
         scrolledUp = 1;
      }
      GfxAssets.drawSprite(cacheWidth, rowY - 10, 351, backGraphics);
      for (int idx = 0; idx < itemIcons.length; ++idx) {
         int rowFlag = 0;
         drawItemRow(10, rowY, idx, scrollIndex, backGraphics);
         if (tabFlags[idx]) {
            GfxAssets.drawSprite(42, rowY + 14, 338, backGraphics);
            drawNumberPair(42, rowY + 25, itemPrices[idx], -1, true, backGraphics);
         }
         drawNumberPair(83, rowY + 19 + 1, -1, itemCounts[idx], false, backGraphics);
         rowY += 49;
      }
      if (rowY - 10 > cacheHeight) {
         scrolledDown = 1;
      }
      if (scrolledUp == 1) {
         GfxAssets.drawSprite(cacheWidth >> 1, headerHeight + listAreaHeight + 8, 297, backGraphics);
      }
      if (scrolledDown == 1) {
         GfxAssets.drawSprite(cacheWidth >> 1, cacheHeight - 8, 298, backGraphics);
      }
      if (needsPopup) {
         needsPopup = false;
         popup = new InfoPopup(GfxAssets.getString(itemDescIds[scrollIndex]), listX);
      }
      backGraphics.setClip(0, 0, cacheWidth, cacheHeight);
   }

   private static void countItemTypes(int slot)
   {
      for (int i = 0; i < itemCounts.length; ++i) {
         itemCounts[i] = 0;
      }
      if (buildingShielded[slot]) {
         itemCounts[5] = 1;
      }
      for (int i = 0; i < 33; ++i) {
         if (inventorySlots[i] != 0 && inventorySlots[i] != 6) {
            ++itemCounts[inventorySlots[i] - 1];
         }
      }
   }

   private static void updateTabFlags(int slot)
   {
      tabFlags[0] = true;
      tabFlags[1] = true;
      tabFlags[2] = true;
      tabFlags[5] = true;
      if (!objectFlagJ[slot] && !equippedFlags[slot]) {
         tabFlags[3] = false;
      } else {
         tabFlags[3] = true;
      }
      if (equippedFlags[slot]) {
         tabFlags[4] = true;
         return;
      }
      tabFlags[4] = false;
   }

   private static void drawItemRow(int x, int y, int index, int selected, Graphics gfx)
   {
      int sel = 0;
      sel = 0;
      if (index == selected) {
         GfxAssets.drawSprite(x + 47 + 10, y + 19, 343, gfx);
         GfxAssets.drawSprite(x + 47 + 10 + 6, y + 19, 344, gfx);
      }

      int frame;
      if (index == selected) {
         frame = 324;
      } else {
         frame = 323;
      }

      GfxAssets.drawSprite(x, y, frame, gfx);
      GfxAssets.drawSprite(x + 15, y + 19, itemIcons[index], gfx);
      if (selected < 0) {
         drawNumberPair(x + 32, y + 25, itemCounts[index], -1, true, gfx);
      }
   }

   private static void drawPriceTag(int x, int y, int iconId, int price, int secondary, Graphics gfx)
   {
      int totalWidth = drawNumber(0, 0, price, null);
      if (secondary >= 0) {
         totalWidth += GfxAssets.getSpriteSize(336, 2);
         totalWidth += drawNumber(0, 0, secondary, null);
      }
      totalWidth += GfxAssets.getSpriteSize(iconId, 2);
      totalWidth += 0;
      GfxAssets.drawSprite(x - (totalWidth >> 1), y, iconId, gfx);
      int endX = x - (totalWidth >> 1) + GfxAssets.getSpriteSize(iconId, 2);
      endX += 0;
      drawNumberPair(endX, y, price, secondary, false, gfx);
   }

   private static void drawNumberPair(int x, int y, int first, int second, boolean center, Graphics gfx)
   {
      int firstWidth = drawNumber(0, 0, first, null);
      int secondWidth = drawNumber(0, 0, second, null);
      int sep = 0;
      if (first >= 0 && second >= 0) {
         sep = GfxAssets.getSpriteSize(336, 2);
      }

      if (first < 0 && second >= 0) {
         sep = GfxAssets.getSpriteSize(335, 2) + 2;
      }

      if (center) {
         x -= (sep + firstWidth + secondWidth) >> 1;
      }

      if (first < 0 && second >= 0) {
         GfxAssets.drawSprite(x, y, 335, gfx);
         x += sep;
      }

      if (first >= 0) {
         x += drawNumber(x, y, first, gfx);
      }

      if (first >= 0 && second >= 0) {
         GfxAssets.drawSprite(x, y, 336, gfx);
         x += sep;
      }

      if (second >= 0) {
         drawNumber(x, y, second, gfx);
      }

   }

   // Draws up to four digits without leading zeros; with a null Graphics it only measures.
   private static int drawNumber(int x, int y, int value, Graphics gfx)
   {
      if (value < 0) {
         return 0;
      } else {
         int[] digits;
         (digits = new int[4])[0] = value / 1000;
         digits[1] = (value - digits[0] * 1000) / 100;
         digits[2] = (value - digits[0] * 1000 - digits[1] * 100) / 10;
         digits[3] = value - digits[0] * 1000 - digits[1] * 100 - digits[2] * 10;
         int width = 0;
         int start = 0;
         if (digits[0] <= 0) {
            ++start;
            if (digits[1] <= 0) {
               ++start;
               if (digits[2] <= 0) {
                  ++start;
               }
            }
         }

         for (; start < 4; ++start) {
            if (gfx != null) {
               GfxAssets.drawSprite(x + width, y, digitIcons[digits[start]], gfx);
            }

            width += GfxAssets.getSpriteSize(digitIcons[digits[start]], 2);
         }

         return width;
      }
   }

   private static void handlePendingEvents(int elapsed)
   {
      String[] names;
      if (cooldownTimer > 0 && (names = findEntryNames(currentIndex))[0].equals("AKKO")) {
         cooldownTimer = 0;
      }

      if (pendingSaveAction) {
         menuFromId(91);
         showTopMenu();
         pendingSaveAction = false;
         lastScreenIndex = currentIndex;
      }

      String[] msg;
      if (flagX2 && eventTarget == currentIndex) {
         flagX2 = false;
         menuFromId(66);
         showTopMenu();
         lastMessageId = 66;
         labelText = null;
         eventDone[12] = 2;
         lastScreenIndex = currentIndex;
      }

      if (flagJ4) {
         menuFromId(37);
         showTopMenu();
         flagJ4 = false;
         flagK4 = true;
         lastScreenIndex = currentIndex;
      }

      if (bossPhase) {
         menuFromId(36);
         showTopMenu();
         bossPhase = false;
         flagJ4 = true;
         lastScreenIndex = currentIndex;
      }

      if (flagU3) {
         flagU3 = false;
         caesarArmed = true;
         (msg = new String[1])[0] = GfxAssets.getString(95);
         addMenuEntry(56, msg);
         showTopMenu();
         lastMessageId = 56;
         labelText = msg;
      }

      if (eventDone[7] == 1 && (msg = findEntryNames(currentIndex))[0].equals("TYRE")) {
         (msg = new String[1])[0] = GfxAssets.getString(95);
         addMenuEntry(51, msg);
         showTopMenu();
         lastMessageId = -1;
         labelText = null;
         flagS3 = false;
         eventDone[7] = 2;
         doorOpenFlags[1] = true;
         lastScreenIndex = currentIndex;

         for (int i = 0; i < buildingFlags.length; ++i) {
            if ((buildingFlags[i] & 32) != 0 && (buildingFlags[i] & 1) == 0 && !buildingOwned[i]) {
               launchAttack(i, -1);
            }
         }
      }

      if (akkoTimer > 0 && (msg = findEntryNames(currentIndex))[0].equals("AKKO")) {
         (msg = new String[1])[0] = GfxAssets.getString(95);
         addMenuEntry(59, msg);
         showTopMenu();
         lastMessageId = -1;
         labelText = null;
         akkoTimer = 0;
         eventDone[10] = 2;
         lastScreenIndex = currentIndex;
         doorOpenFlags[2] = true;
         addScore(akkoIndex);
         dirty = true;
      }

      savedTimerA = 0;
      int tn = buildingFlags[currentIndex] & 112;
      int levelIdx2 = 1;
      if (tn == 32) {
         levelIdx2 = 0;
      } else if (tn == 64) {
         levelIdx2 = 2;
      }

      int i;
      for (i = 0; i < 9 && ((bitFlags[i] & 64) == 0 || i >= levelLimits[levelIdx2]); ++i) {
      }

      if (i == 9 && lastScreenIndex != currentIndex && !busy) {
         int roll;
         int slot;
         if ((roll = (nextRandom() >>> 1) % 100) < 30 && (slot = pickSpawnPoint(levelIdx2)) >= 0) {
            addMenuEntry(77, findEntryNames(findNearestBuilding(enemyKinds[slot], enemyLevels[slot], true)));
            showTopMenu();
         }

         lastScreenIndex = currentIndex;
      }

      if (loadPending) {
         i = 0;

         while (i < 32) {
            if (behaviorStack[i][behaviorTop[i]] == 2) {
               stopChase(i);
            }

            ++i;
         }

         buildSave();
         loadPending = false;
      }

   }

   private static void paintOverlay(Graphics graphics)
   {
      if (dirty) {
         drawItemScreen();
         dirty = false;
      }

      graphics.drawImage(backgroundImage, 0, 0, 0);
      if (popup != null) {
         graphics.setClip(contentX, contentY, contentAreaWidth, contentAreaHeight);
         graphics.setColor(16777215);
         popup.draw(graphics, contentX, contentY);
         graphics.setClip(0, 0, screenWidth2, screenHeight2);
      }

   }

   private static void drawScrollList()
   {
      (backGraphics = backGraphics).setColor(0);
      backGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
      int pad1 = 0;
      int pad2 = 0;
      int x = 0;
      int y = 0;
      while (x < cacheWidth) {
         GfxAssets.drawSprite(x, 0, 291, backGraphics);
         x += GfxAssets.getSpriteSize(291, 2);
      }
      GfxAssets.drawSprite(0, 0, 292, backGraphics);
      GfxAssets.drawSprite(cacheWidth, 0, 293, backGraphics);
      y = 0 + GfxAssets.getSpriteSize(292, 3);
      x = 0;
      while (x < cacheWidth) {
         GfxAssets.drawSprite(x, y, 294, backGraphics);
         x += GfxAssets.getSpriteSize(294, 2);
      }
      GfxAssets.drawSprite(0, y, 295, backGraphics);
      GfxAssets.drawSprite(cacheWidth, y, 296, backGraphics);
      int bodyY = y + GfxAssets.getSpriteSize(295, 3);
      int ownedCount = 0;
      for (byte idx = 0; idx < buildingOwned.length; ++idx) {
         if (buildingOwned[idx]) {
            ++ownedCount;
         }
      }
      int cellWidth2 = cacheWidth >> 2;
      drawPriceTag(cellWidth2 * 1, 11, 338, iconIdA, -1, backGraphics);
      drawPriceTag(cellWidth2 * 2, 11, 337, activeSlots, iconIdB, backGraphics);
      drawPriceTag(cellWidth2 * 3, 11, 339, ownedCount, -1, backGraphics);
      backGraphics.setClip(0, bodyY, cacheWidth, cacheHeight - bodyY);
      int topFlag = 0;
      int bottomFlag = 0;
      if (scrollOffset < 0) {
         topFlag = 1;
      }

      int rowY = bodyY + scrollOffset + 10;
      countItemTypes(currentIndex);
      int colLeft = (cacheWidth * 1 / 3) - 23;
      int colRight = (cacheWidth * 2 / 3) - 23;
      drawItemRow(colLeft, rowY, 0, -1, backGraphics);
      drawItemRow(colRight, rowY, 1, -1, backGraphics);
      rowY += 49;
      drawItemRow(colLeft, rowY, 2, -1, backGraphics);
      drawItemRow(colRight, rowY, 3, -1, backGraphics);
      rowY += 49;
      drawItemRow(colLeft, rowY, 4, -1, backGraphics);
      rowY += 49;
      int maxY;
      if ((maxY = rowY - scrollOffset) > cacheHeight) {
         maxScroll = maxY - cacheHeight;
      } else {
         maxScroll = 0;
      }

      if (scrollOffset > -maxScroll) {
         bottomFlag = 1;
      }

      if (topFlag == 1) {
         GfxAssets.drawSprite(cacheWidth >> 1, bodyY + 8, 297, backGraphics);
      }

      if (bottomFlag == 1) {
         GfxAssets.drawSprite(cacheWidth >> 1, cacheHeight - 8, 298, backGraphics);
      }

      backGraphics.setClip(0, 0, cacheWidth, cacheHeight);
   }

   private static void showHintOnce(int ticks)
   {
      if (!flagL3) {
         menuFromId(98);
         showTopMenu();
         flagL3 = true;
      }
   }

   private static void paintScrollScreen(Graphics graphics)
   {
      if (lastDirty) {
         drawScrollList();
         lastDirty = false;
      }

      graphics.drawImage(backgroundImage, 0, 0, 0);
   }

   private static void setScreen(int screenIndex, byte newMode)
   {
      resume();
      currentSlot = 0;
      menuIndex = screenIndex;
      mode2 = newMode;
      if (newMode == 3 && !exitRequested) {
         loadPending = true;
      }

      AudioPlayer.postEvent(28, null);
      AudioPlayer.postEvent(14, null);
      System.gc();
   }

   private static void initParticles()
   {
      int left = (viewCenterX - halfWidth);
      int top = (viewCenterY - halfHeight);

      for (int i = 0; i < 3; ++i) {
         particleYs[i] = top + Math.abs(nextRandom() % screenHeight2);
         particleXs[i] = left + Math.abs(nextRandom() % screenWidth2);
         particleSizes[i] = 30 + Math.abs(nextRandom() % 40);
      }

      particleTimer = 0;
   }

   private static void updateParticles(int elapsed)
   {
      int minX = (viewCenterX - halfWidth - 30);
      int minY = (viewCenterY - halfHeight - 30);
      int maxX = (viewCenterX + halfWidth + 30);
      int maxY = viewCenterY + halfHeight + 30;
      particleTimer += elapsed;

      while (particleTimer > 200) {
         for (int p = 0; p < 3; ++p) {
            ++particleXs[p];
            if (particleXs[p] >= minX && particleXs[p] <= maxX && particleYs[p] >= minY && particleYs[p] <= maxY) {
               particleDist[p] = 0;
            } else {
               particleDist[p] = Math.abs(particleXs[p] - minX) < Math.abs(particleXs[p] - maxX) ? Math.abs(particleXs[p] - minX) : Math.abs(particleXs[p] - maxX);
               int altDist;
               if ((altDist = Math.abs(particleYs[p] - minY) < Math.abs(particleYs[p] - maxY) ? Math.abs(particleYs[p] - minY) : Math.abs(particleYs[p] - maxY)) < particleDist[p]) {
                  particleDist[p] = altDist;
               }

               // far enough off screen: respawn at the left edge
               if (particleDist[p] - particleSizes[p] > 30) {
                  particleYs[p] = minY + Math.abs(nextRandom() % screenHeight2);
                  particleXs[p] = minX - 30 + 1;
                  particleSizes[p] = 30 + Math.abs(nextRandom() % 40);
               }
            }
         }

         particleTimer -= 200;
      }

   }

   private static void drawParticles(Graphics graphics, boolean useIcon)
   {
      int offX = halfWidth - viewCenterX;
      int offY = halfHeight - viewCenterY;

      for (int p = 0; p < 3; ++p) {
         int x = particleXs[p] + offX;
         int y = particleYs[p] + offY;
         if (useIcon) {
            GfxAssets.drawSprite(x, y, 371, graphics);
         } else {
            GfxAssets.drawSprite(x, y - particleSizes[p], 370, graphics);
         }
      }

   }

   private static void initSprite()
   {
      int baseY = (viewCenterY - halfHeight);

      for (int i = 0; i < 1; ++i) {
         markerOffsetY[i] = (short)(baseY + Math.abs(nextRandom() % screenHeight2));
         markerOffsetX[i] = -50;
         markerSide[i] = 1;
         markerVariant[i] = 0;
         projTimer[i] = 0;
      }

      projTimerAcc = 0;
   }

   private static void updateSprite(int elapsed)
   {
      int minY = (viewCenterY - halfHeight - 30);
      int maxY = viewCenterY + halfHeight + 30;
      projTimerAcc += elapsed;

      while (projTimerAcc > 300) {
         for (int s = 0; s < 1; ++s) {
            ++markerVariant[s];
            if (markerVariant[s] == 3) {
               markerVariant[s] = 0;
            }

            if (markerSide[s] > 0 && tileTypeAt((markerOffsetX[s] + 22 + cellWidth) / cellWidth, markerOffsetY[s] / cellHeight) != 8) {
               markerSide[s] = 0;
               projTimer[s] = 2000;
            } else if (markerSide[s] == 0) {
               projTimer[s] -= elapsed;
               if (projTimer[s] < 0) {
                  markerSide[s] = -1;
               }
            } else {
               markerOffsetX[s] += markerSide[s] * 1;
               if (markerOffsetX[s] < -50 || markerOffsetY[s] < minY - 50 || markerOffsetY[s] > maxY + 50) {
                  int again = 1;

                  // pick a row that is not too close to another marker
                  while (again != 0) {
                     again = 0;
                     markerOffsetY[s] = (short)(minY + Math.abs(nextRandom() % screenHeight2));

                     for (int other = 0; other < markerOffsetY.length; ++other) {
                        if (other != s && markerOffsetY[s] < markerOffsetY[other] + 10 && markerOffsetY[s] > markerOffsetY[other] - 10) {
                           again = 1;
                           break;
                        }
                     }
                  }

                  markerOffsetX[s] = -50;
                  markerSide[s] = 1;
               }
            }
         }

         projTimerAcc -= 300;
      }

   }

    private static void drawStatus(Graphics g) {
        int baseX = halfWidth - viewCenterX;
        int baseY = halfHeight - viewCenterY;
        for (int i = 0; i < 1; i++) {
            int x = markerOffsetX[i] + baseX;
            int y = markerOffsetY[i] + baseY;
            if (markerSide[i] > -1) {
                int f1 = 377;
                int f2 = 378;
                int f3 = 379;
                int f4 = 380;
                if (markerVariant[i] == 1) {
                    f1 = 378;
                    f2 = 379;
                    f3 = 377;
                    f4 = 381;
                } else if (markerVariant[i] == 2) {
                    f1 = 379;
                    f2 = 377;
                    f3 = 378;
                    f4 = 382;
                }
                GfxAssets.drawSprite(x, y, 372, g);
                if (markerSide[i] == 1) {
                    GfxAssets.drawSprite(x, y, f4, g);
                } else {
                    GfxAssets.drawSprite(x, y, 383, g);
                }
                GfxAssets.drawSprite(x + 1, y + 7, f1, g);
                GfxAssets.drawSprite(x + 8, y, f2, g);
                GfxAssets.drawSprite(x + 15, y, f3, g);
                continue;
            }
            int f1 = 374;
            int f2 = 375;
            int f3 = 376;
            int f4 = 384;
            if (markerVariant[i] == 1) {
                f1 = 375;
                f2 = 376;
                f3 = 374;
                f4 = 385;
            } else if (markerVariant[i] == 2) {
                f1 = 376;
                f2 = 374;
                f3 = 375;
                f4 = 386;
            }
            GfxAssets.drawSprite(x, y, 373, g);
            GfxAssets.drawSprite(x, y, f4, g);
            GfxAssets.drawSprite(x + 21, y + 7, f1, g);
            GfxAssets.drawSprite(x + 14, y, f2, g);
            GfxAssets.drawSprite(x + 7, y, f3, g);
        }
    }

    private static void buildDots() {
        int xOfs = GfxAssets.getSpriteSize(76, 2) >> 1;
        int yOfs = GfxAssets.getSpriteSize(76, 3) >> 1;
        int dindex = 0;
        int tptr = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                if (toUnsigned(mapData[tptr]) == 76) {
                    if (nextRandom() % 2 == 0) {
                        dotX[dindex] = (short) (x * cellWidth + 19 + xOfs);
                        dotY[dindex] = (short) (y * cellHeight + 17 + yOfs);
                        dindex++;
                    }
                } else if (toUnsigned(mapData[tptr]) == 77) {
                    if (nextRandom() % 2 == 0) {
                        dotX[dindex] = (short) (x * cellWidth + 9 + xOfs);
                        dotY[dindex] = (short) (y * cellHeight + 12 + yOfs);
                        dindex++;
                    }
                    if (nextRandom() % 2 == 0) {
                        dotX[dindex] = (short) (x * cellWidth + 11 + xOfs);
                        dotY[dindex] = (short) (y * cellHeight + 22 + yOfs);
                        dindex++;
                    }
                } else if (toUnsigned(mapData[tptr]) == 78) {
                    dotX[dindex] = (short) (x * cellWidth + 2 + xOfs);
                    dotY[dindex] = (short) (y * cellHeight + 16 + yOfs);
                    dindex++;
                }
                tptr++;
            }
        }
        int cycle = 0;
        for (int i = 0; i < dindex; i++) {
            dotState[i] = (byte) (cycle++ % 3);
        }
        for (int i = dindex; i < dotState.length; i++) {
            dotState[i] = -1;
        }
        dotTimer = 0;
    }

    private static void advanceDots(int elapsed) {
        int limitYMin = viewCenterY - halfHeight - 30;
        int limitYMax = viewCenterY + halfHeight + 30;
        int limitXMin = viewCenterX - halfWidth - 30;
        int limitXMax = viewCenterX + halfWidth + 30;
        dotTimer += elapsed;
        while (dotTimer > 200) {
            for (int i = 0; i < dotState.length; i++) {
                if (dotX[i] < limitXMin || dotX[i] > limitXMax || dotY[i] < limitYMin || dotY[i] > limitYMax) {
                    dotState[i] = -1;
                } else {
                    dotState[i]++;
                    if (dotState[i] == 3) {
                        dotState[i] = 0;
                    }
                }
            }
            dotTimer -= 200;
        }
    }

    private static void drawDots(Graphics g) {
        int baseX = halfWidth - viewCenterX;
        int baseY = halfHeight - viewCenterY;
        for (int i = 0; i < dotState.length; i++) {
            if (dotState[i] <= -1) {
                continue;
            }
            switch (dotState[i]) {
                case 0: GfxAssets.drawSprite(baseX + dotX[i], baseY + dotY[i], 377, g); break;
                case 1: GfxAssets.drawSprite(baseX + dotX[i], baseY + dotY[i], 378, g); break;
                case 2: GfxAssets.drawSprite(baseX + dotX[i], baseY + dotY[i], 379, g); break;
            }
        }
    }

    public static final void initUnits() {
        frameIds = new int[]{
                401, 402, 403, 413, 414, 415,
                404, 405, 406, 416, 417, 418,
                398, 399, 400, 410, 411, 412,
                407, 408, 409, 419, 420, 421,
                430,
                423, 427,
                424, 428,
                422, 426,
                425, 429,
                431
        };
        for (int i = 0; i < 40; i++) {
            if (i == 0) {
                unitX[i] = (short) (viewCenterX + nextRandom() % halfWidth);
                unitY[i] = (short) (viewCenterY + nextRandom() % halfHeight);
            } else {
                unitX[i] = (short) Math.abs(nextRandom() % (cellWidth * mapWidth));
                unitY[i] = (short) Math.abs(nextRandom() % (cellHeight * mapHeight));
            }
            unitDirection[i] = (byte) Math.abs(nextRandom() % 8);
            setUnitState((short) i, new byte[]{0});
            spawnTimers[i] = 0;
            unitSize[i] = (short) (30 + Math.abs(nextRandom() % 20));
        }
        moveAccumulator = 0;
        fadeAccumulator = 0;
        spawnIndex = 0;
        turnBias = 1;
        worldWidth = (short) (cellWidth * mapWidth);
        worldHeight = (short) (cellHeight * mapHeight);
        for (int i = 0; i < 40; i++) {
            spawnHeight[i] = -1;
        }
    }

    public static final void setUnitState(short statex, byte[] possArray) {
        byte newState = possArray[0];
        if (possArray.length > 1) {
            int newIdx = Math.abs(nextRandom() % possArray.length);
            newState = possArray[newIdx];
        }
        unitState[statex] = newState;
        switch (newState) {
            case 0:
            case 1:
            case 2:
            case 3:
                unitFrame[statex] = (short) (unitDirection[statex] * 3);
                break;
            case 4:
                unitFrame[statex] = 24;
                break;
        }
        stateTimer[statex] = 2000 + Math.abs(nextRandom() % 2000);
    }

    public static final void changeDirection(short statex) {
        int turnChance = nextRandom() >>> 1;
        if (turnChance % 100 < 90) {
            byte[] dirOptions = new byte[2];
            if (unitDirection[statex] == 0) {
                dirOptions[0] = 7;
                dirOptions[1] = 1;
            } else if (unitDirection[statex] == 7) {
                dirOptions[0] = 0;
                dirOptions[1] = 6;
            } else {
                dirOptions[0] = (byte) (unitDirection[statex] - 1);
                dirOptions[1] = (byte) (unitDirection[statex] + 1);
            }
            int idxOpt = Math.abs(nextRandom() % 2);
            unitDirection[statex] = dirOptions[idxOpt];
            unitFrame[statex] = (short) (unitDirection[statex] * 3);
            turnBias = -1 + Math.abs(nextRandom() % 3);
        }
        moveTimer[statex] = 500 + Math.abs(nextRandom() % 2000);
    }

    public static final void tickSpawner(int unitIdx, int elapsed) {
        spawnTimers[unitIdx] += elapsed;
        if (spawnTimers[unitIdx] > 5000) {
            spawnTimers[unitIdx] = 0;
            int spawnChance = nextRandom() >>> 1;
            if (spawnChance % 100 < 50) {
                spawnX[spawnIndex] = unitX[unitIdx];
                spawnY[spawnIndex] = unitY[unitIdx];
                spawnHeight[spawnIndex] = unitSize[unitIdx];
                spawnMaxHeight[spawnIndex] = unitSize[unitIdx];
                spawnType[spawnIndex] = Math.abs(nextRandom() % 2);
                if (spawnType[spawnIndex] == 0) {
                    spawnType[spawnIndex] = 1;
                }
                spawnIndex++;
                if (spawnIndex >= 40) {
                    spawnIndex = 0;
                }
            }
        }
    }

    public static final void moveUnit(int unitIdx, int velX, int velY, int velSize) {
        int moveX = velX;
        int moveY = velY;
        switch (unitDirection[unitIdx]) {
            case 0: moveX = 0; break;
            case 1: moveX *= -1; break;
            case 2: {
                moveX *= -1;
                moveY = 0;
            }
            break;
            case 3: {
                moveX *= -1;
                moveY *= -1;
            }
            break;
            case 4: {
                moveY *= -1;
                moveX = 0;
            }
            break;
            case 5: moveY *= -1; break;
            case 6: moveY = 0; break;
        }
        unitX[unitIdx] += moveX;
        unitY[unitIdx] += moveY;
        unitSize[unitIdx] += velSize;
        if (velSize != 0) {
            if (unitSize[unitIdx] < 30) {
                unitSize[unitIdx] = 30;
            } else if (unitSize[unitIdx] > 50) {
                unitSize[unitIdx] = 50;
            }
        }
        if (unitX[unitIdx] < 0) {
            unitX[unitIdx] = worldWidth;
        } else if (unitX[unitIdx] > worldWidth) {
            unitX[unitIdx] = 0;
        }
        if (unitY[unitIdx] < 0) {
            unitY[unitIdx] = (short) (worldHeight + 50);
        } else if (unitY[unitIdx] > worldHeight + 50) {
            unitY[unitIdx] = 0;
        }
    }

    public static final void update2(int elapsed) {
        moveAccumulator += elapsed;
        while (moveAccumulator > 150) {
            for (int j = 0; j < 40; j++) {
                boolean stateExpired = false;
                boolean moveExpired = false;
                moveTimer[j] -= elapsed;
                stateTimer[j] -= elapsed;
                if (stateTimer[j] < 0) {
                    stateExpired = true;
                }
                if (moveTimer[j] < 0) {
                    moveExpired = true;
                }
                if (moveExpired && unitState[j] < 2) {
                    changeDirection((short) j);
                }
                switch (unitState[j]) {
                    case 0: {
                        if (stateExpired) {
                            setUnitState((short) j, new byte[]{0, 1, 1, 2});
                        }
                        moveUnit(j, 1, 1, 0);
                        tickSpawner(j, elapsed);
                    }
                    break;
                    case 1: {
                        if (stateExpired) {
                            setUnitState((short) j, new byte[]{1, 0});
                        }
                        moveUnit(j, 1, 1, turnBias * 1);
                        tickSpawner(j, elapsed);
                        unitFrame[j] = (short) (3 * (unitFrame[j] / 3) + (unitFrame[j] + 1) % 3);
                    }
                    break;
                    case 2: {
                        unitFrame[j] = (short) (3 * (unitFrame[j] / 3) + (unitFrame[j] + 1) % 3);
                        moveUnit(j, 1, 1, 0);
                        unitSize[j]--;
                        if (unitSize[j] <= 0) {
                            unitSize[j] = 0;
                            int thisTile = tileTypeAt(unitX[j] / cellWidth, unitY[j] / cellHeight);
                            if (thisTile == 8 || thisTile == 6 || thisTile == 9 || thisTile == 10) {
                                setUnitState((short) j, new byte[]{3});
                            } else {
                                setUnitState((short) j, new byte[]{4});
                            }
                        }
                    }
                    break;
                    case 3: {
                        moveUnit(j, 1, 1, 0);
                        unitSize[j]++;
                        unitFrame[j] = (short) (3 * (unitFrame[j] / 3) + (unitFrame[j] + 1) % 3);
                        if (unitSize[j] > 30) {
                            setUnitState((short) j, new byte[]{0});
                        }
                    }
                    break;
                    case 4: {
                        if (stateExpired) {
                            setUnitState((short) j, new byte[]{3});
                        }
                    }
                    break;
                }
            }
            moveAccumulator -= 150;
        }
        fadeAccumulator += elapsed;
        while (fadeAccumulator > 50) {
            for (int i = 0; i < 40; i++) {
                if (spawnHeight[i] > 0) {
                    spawnHeight[i]--;
                    if (spawnHeight[i] < 0) {
                        spawnHeight[i] = 0;
                    }
                }
                if (spawnMaxHeight[i] > 1) {
                    if (spawnMaxHeight[i] - spawnHeight[i] > spawnType[i] || spawnMaxHeight[i] <= spawnType[i] || spawnHeight[i] == 0) {
                        spawnMaxHeight[i]--;
                    }
                    if (spawnMaxHeight[i] <= 1) {
                        spawnMaxHeight[i] = 1;
                        int tid = tileTypeAt(spawnX[i] / cellWidth, spawnY[i] / cellHeight);
                        if (tid == 8 || tid == 6 || tid == 9 || tid == 10) {
                            spawnHeight[i] = -1;
                        } else {
                            spawnHeight[i] = 0;
                        }
                    }
                }
            }
            fadeAccumulator -= 50;
        }
    }

    public static final void drawUnits(Graphics g, boolean heads) {
        int baseX = halfWidth - viewCenterX;
        int baseY = halfHeight - viewCenterY;
        if (heads) {
            for (int i = 0; i < 40; i++) {
                if (unitFrame[i] > -1) {
                    int bodFrame = 25 + unitDirection[i];
                    if (frameIds[unitFrame[i]] == 430) {
                        bodFrame = 33;
                    }
                    GfxAssets.drawSprite(baseX + unitX[i], baseY + unitY[i], frameIds[bodFrame], g);
                    GfxAssets.drawSprite(baseX + unitX[i], baseY + unitY[i] - unitSize[i], frameIds[unitFrame[i]], g);
                }
            }
        } else {
            g.setColor(16777215);
            for (int i = 0; i < 40; i++) {
                if (spawnHeight[i] > -1) {
                    g.fillRect(baseX + spawnX[i], baseY + spawnY[i] - spawnMaxHeight[i], 1, spawnMaxHeight[i] - spawnHeight[i]);
                }
            }
        }
    }

    private static void layoutTiles(byte[] ids) {
        int granularity = 300;
        int totalTiles = 100;
        short[] ptx = tileX;
        short[] pty = tileY;
        byte[] ptk = tileKind;
        short[] ptc = tileCount;
        if (ids[0] == 2) {
            granularity = 150;
            totalTiles = 25;
            ptx = altTileX;
            pty = altTileY;
            ptk = altTileKind;
            ptc = altTileCount;
            sweepPosition2 = 0;
        } else {
            sweepPosition1 = 0;
        }
        for (int y = 0; y < mapHeight; y++) {
            int count = 0;
            for (int x = 0; x < mapWidth; x++) {
                for (int i = 0; i < ids.length; i++) {
                    if (tileTypeAt(x, y) == ids[i]) {
                        count++;
                        break;
                    }
                }
            }
            ptc[y] = (short) count;
        }
        for (int i = 0; i < totalTiles; i++) {
            ptx[i] = -10;
            pty[i] = -10;
            ptk[i] = -1;
        }
        moveTiles(granularity + 1, ids);
        int counter = 0;
        for (int i = 0; i < totalTiles; i++) {
            if (ids[0] == 8) {
                ptk[i] = (byte) (counter++ % (set1Frames.length - 1));
            } else if (ids[0] == 2) {
                ptk[i] = (byte) (counter++ % (set2Frames.length - 1));
            }
        }
    }

    // Places the tile on every density-th matching map cell, scanning rows openRow..closedRow from baseCol.
    private static void placeTile(int tileIdx, int density, int openRow, int closedRow, int baseCol, byte[] tileTypes) {
        short[] ptx = tileX;
        short[] pty = tileY;
        byte[] ptk = tileKind;
        if (tileTypes[0] == 2) {
            ptx = altTileX;
            pty = altTileY;
            ptk = altTileKind;
        }
        int x = baseCol;
        int hits = 0;
        int placeX = 0;
        boolean found = false;
        while (!found) {
            for (int i = 0; i < tileTypes.length; i++) {
                if (tileTypeAt(x, openRow) == tileTypes[i]) {
                    if (++hits % density == 0) {
                        placeX = x * cellWidth + Math.abs(nextRandom()) % cellWidth;
                        found = true;
                        break;
                    }
                    break;
                }
            }
            if (!found) {
                x++;
                if (x >= mapWidth) {
                    x = baseCol;
                    if (++openRow > closedRow) {
                        ptk[tileIdx] = -1;
                        return;
                    }
                }
            }
        }
        ptx[tileIdx] = (short) placeX;
        pty[tileIdx] = (short) (openRow * cellHeight + Math.abs(nextRandom()) % cellHeight);
    }

    // Returns the column of a randomly chosen matching cell in the row, or the drawn count if none is reached.
    private static int pickTileIndex(int row, byte[] tileTypes, short rowCount) {
        int found = 0;
        if (rowCount == 0) {
            return 0;
        }
        int searchCount = Math.abs(nextRandom() % rowCount);
        for (int x = 0; x < mapWidth; x++) {
            for (int i = 0; i < tileTypes.length; i++) {
                if (tileTypeAt(x, row) == tileTypes[i] && ++found == searchCount) {
                    searchCount = x;
                    return searchCount;
                }
            }
        }
        return searchCount;
    }

    private static void moveTiles(int amount, byte[] tileTypes) {
        int granularity = 300;
        int startIndex = sweepPosition1;
        int totalTiles = 100;
        short[] pty = tileY;
        byte[] ptk = tileKind;
        short[] ptc = tileCount;
        if (tileTypes[0] == 2) {
            granularity = 150;
            startIndex = sweepPosition2;
            totalTiles = 25;
            pty = altTileY;
            ptk = altTileKind;
            ptc = altTileCount;
        }
        int accumulated = startIndex + amount;
        int limitYMin = viewCenterY - halfHeight - 30;
        int limitYMax = viewCenterY + halfHeight + 30;
        while (accumulated > granularity) {
            int startCol = (viewCenterX - halfWidth) / cellWidth;
            int startRow = (viewCenterY - halfHeight) / cellHeight;
            int endCol = (viewCenterX + halfWidth) / cellWidth;
            int endRow = (viewCenterY + halfHeight) / cellHeight;
            int count = 0;
            int openRow;
            for (int x = startCol; x <= endCol; x++) {
                for (int y = startRow; y <= endRow; y++) {
                    for (int i = 0; i < tileTypes.length; i++) {
                        if (tileTypeAt(x, y) == tileTypes[i]) {
                            count++;
                            break;
                        }
                    }
                }
            }
            if (count == 0) {
                return;
            }
            int density = (count / totalTiles) + 1;
            int scrollDir = 1;
            if (mapY < actionTimer) {
                scrollDir = -1;
            }
            for (int i = 0; i < totalTiles; i++) {
                if (pty[i] < limitYMin - 1 || pty[i] > limitYMax + 1) {
                    // Tile left the view vertically: respawn it at the edge it scrolls in from.
                    openRow = scrollDir > 0 ? endRow - 1 : startRow;
                    int closedRow = scrollDir > 0 ? endRow : startRow + 1;
                    int baseCol = pickTileIndex(openRow, tileTypes, ptc[openRow]);
                    placeTile(i, density, openRow, closedRow, baseCol, tileTypes);
                } else if ((tileTypes[0] == 8 && (ptk[i] < 0 || ptk[i] == 4 || ptk[i] > set1Frames.length - 2))
                        || (tileTypes[0] == 2 && (ptk[i] < 0 || ptk[i] == 6 || ptk[i] > set2Frames.length - 2))) {
                    int randy = startRow + Math.abs(nextRandom() % (endRow - startRow));
                    int randx = pickTileIndex(randy, tileTypes, ptc[randy]);
                    placeTile(i, density, randy, endRow, randx, tileTypes);
                    if (tileTypes[0] == 8) {
                        if (nextRandom() % 2 == 0) {
                            ptk[i] = 0;
                        } else {
                            ptk[i] = 5;
                        }
                    } else if (tileTypes[0] == 2) {
                        if (((nextRandom() >>> 1) % 100) < 25) {
                            ptk[i] = 0;
                        } else {
                            ptk[i] = 8;
                        }
                    }
                } else {
                    ptk[i]++;
                }
            }
            accumulated -= granularity;
        }
        if (tileTypes[0] == 8) {
            sweepPosition1 = accumulated;
        } else {
            sweepPosition2 = accumulated;
        }
    }

    private static void drawTiles(Graphics g, byte layout) {
        int baseX = halfWidth - viewCenterX;
        int baseY = halfHeight - viewCenterY;
        int totalTiles = 100;
        short[] ptx = tileX;
        short[] pty = tileY;
        byte[] ptk = tileKind;
        int[] activeFrames = set1Frames;
        if (layout == 2) {
            totalTiles = 25;
            ptx = altTileX;
            pty = altTileY;
            ptk = altTileKind;
            activeFrames = set2Frames;
        }
        for (int i = 0; i < totalTiles; i++) {
            if (ptk[i] > -1) {
                GfxAssets.drawSprite(baseX + ptx[i], baseY + pty[i], activeFrames[ptk[i]], g);
            }
        }
    }
}
