import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state is held in static fields shared by every instance. reset() clears the run
 * state, init() rebuilds the view and per-map tables, and restart() runs both around the loading
 * steps.
 */
public final class BattleScene extends BaseScreen
{
    public static byte mode2 = 1;
    public static boolean active2 = true;
    private static final int[] tileWidths = {200, 200, 200, 200, 200, 200, 333, 333, 200, 333, 333, 333, 200};
    public static int currentSlot = 0;
    /**
     * These are static final copies taken when this class initializes. Later changes to the
     * inherited screenWidth and screenHeight are not seen through them.
     */
    public static final int screenWidth2 = screenWidth;
    public static final int screenHeight2 = screenHeight;
    /**
     * halfWidth rounds down (175 gives 87), while centerX rounds up (175 gives 88). The two differ
     * by one on odd widths.
     */
    public static final int halfWidth = screenWidth2 >> 1;
    public static final int halfHeight = screenHeight2 >> 1;
    public static int cellWidth;
    public static int cellHeight;
    public static int frameCounter;
    public static int cursorY2;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapData;
    public static int targetX;
    public static int targetY;
    public static int mapX;
    public static int mapY;
    public static int frameTimer;
    public static int actionTimer;
    public static int fadeLevel;
    public static int goalY;
    public static int lastGoalX;
    public static int lastGoalY;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int[] itemIds = new int[80];
    public static int[] entityX = new int[80];
    public static int[] openCosts = new int[80];
    public static int[] entityY = new int[80];
    public static int openCount;
    public static int[] closedNodes = new int[80];
    public static int[] closedParents = new int[80];
    public static int[] closedCosts = new int[80];
    public static int[] closedHeuristics = new int[80];
    public static int closedCount;
    public static boolean loaded = false;
    public static int maxLightLevel;
    /**
     * There are 256 entries, one per byte value. A Java byte is signed, so indexing needs b & 0xFF
     * rather than b.
     */
    public static byte[] bitTableA = new byte[256];
    public static byte[] bitTableB = new byte[256];
    public static int animTick;
    private static int hitX;
    private static int hitY;
    private static byte[][] tileMap;
    /**
     * As with bitTableA, this needs an unsigned index from 0 to 255.
     */
    private static byte[] tileLookup = new byte[256];
    /**
     * Shifts bind looser than +, so this is ((screenWidth + 1) >> 1) << 1, the width rounded up to
     * even. For example, 175 gives 176 and 176 stays 176. cacheHeight follows the same rule.
     */
    public static final int cacheWidth = screenWidth + 1 >> 1 << 1;
    public static final int cacheHeight = screenHeight + 1 >> 1 << 1;
    /**
     * This is half the width rounded up, so 175 gives 88. It always equals cacheWidth / 2.
     */
    public static final int centerX = screenWidth + 1 >> 1;
    public static final int halfCacheHeight = screenHeight + 1 >> 1;
    public static Image backgroundImage = null;
    public static Graphics backGraphics = null;
    public static boolean dirty2 = false;
    private static byte sequenceStep1;
    private static byte levelIndex;
    private static byte sequenceStep3;
    private static final byte[] sequence1 = new byte[] {14, 17, 17, 17, 17, 18, 18, 17, 17, 17, 17};
    private static final byte[] sequence2 = new byte[] {12, 16, 13, 13, 16, 16};
    private static final byte[] sequence3 = new byte[] {17, 12, 19, 19};
    private static final char[][] labelChars = new char[][] {
        {'H', 'S', 'U', 'S'},
        {'A', 'M', 'E', 'N'},
        {'P', 'A', 'H'}
    };
    private static int[] cooldowns = new int[3];
    
    private static final byte[] overlayLines = new byte[] {
        0, 58, 56, 2, 1, 59, 57, 3, 2, 60, 58, 4, 3, 61, 59, 5, 4, 62, 60, 6, 5, 63, 61,
        7, 6, 64, 62, 8, 7, 65, 63, 9, 22, 0, 65, 43, 21, 1, 64, 44, 20, 2, 63, 45, 19
        , 3, 62, 46, 18, 4, 61, 47, 17, 5, 60, 48, 16, 6, 59, 49, 15, 7, 58, 50
    };
    private static boolean drawOverlay;
    private static int overlayX;
    private static int overlayY;
    private static boolean cycling = false;
    private static int cursor = 0;
    private static int cursorEnd = 31;
    public static int menuIndex = 0;
    public static int energy;
    private static int savedTimerA;
    private static boolean flagF4;
    private static int iconIdA;
    private static byte extraByteF5;
    private static final byte[] itemCosts = new byte[] {0, 1, 2, 3, 4, 5, 10};
    private static int iconIdB;
    private static int activeSlots;
    private static byte[] inventorySlots = new byte[33];
    private static byte[] slotCounts = new byte[33];
    private static byte[] baseCost = new byte[11];
    private static byte[] costPerLevel = new byte[11];
    private static byte[] damageTable = new byte[11];
    public static String[][] labelRows = new String[8][];
    public static int[] menuIds = new int[8];
    public static int menuDepth;
    private static int defaultDir = 0;
    private static int downDir = 1;
    private static int leftDir = 2;
    private static int rightDir = 3;
    private static final int[] idleFrames = new int[] {193, 194, 195, 196};
    private static final int[] downFrames = new int[] {197, 198, 199, 200};
    /**
     * Frame 185 comes second and fourth, so the four steps play 183, 185, 187, 185 and swing back
     * rather than jumping. leftOverlay and rightOverlay follow the same pattern and are indexed in
     * step with leftFrames and rightFrames.
     */
    private static final int[] leftFrames = new int[] {183, 185, 187, 185};
    private static final int[] rightFrames = new int[] {221, 190, 192, 190};
    private static final int[] leftOverlay = new int[] {184, 186, 188, 186};
    private static final int[] rightOverlay = new int[] {220, 189, 191, 189};
    private static int currentFrame;
    private static int currentDir;
    private static final int[] glyphIndex = new int[] {
        304, 305, 306, 307, 308, 309, -1, 310, 311, -1, 312, 313, 314, 315, 316, 317,
        -1, 318, 319, 320, 321, -1, -1, -1, 322, -1
    };
    private static char[][] entryNames = new char[24][];
    /**
     * There is one flag per entry of eventThresholds, and both hold 14 entries. reset() clears
     * these flags over their full length. The thresholds are in ascending order.
     */
    private static byte[] eventDone = new byte[14];
    private static final byte[] eventThresholds = new byte[] {
        0, 1, 2, 4, 6, 8, 10, 12, 14, 16, 17, 20, 22, 24
    };
    private static boolean needsRefresh;
    private static boolean bossActive;
    private static boolean bossPhase;
    private static boolean flagJ4;
    private static boolean flagK4;
    private static boolean flagL3;
    private static boolean bossWarned;
    private static byte bonusCode = 0;
    private static boolean flagN4;
    private static boolean aimReady;
    private static int aimX;
    private static int aimY;
    private static short bonusA;
    private static short bonusB;
    private static int alarmTimer;
    private static int moneyGoal;
    private static boolean busy;
    private static short cursorX;
    private static short cursorY;
    private static boolean flagQ4;
    private static boolean targetFlag;
    private static int colorA;
    private static int colorB;
    private static byte colorIndex;
    private static boolean flagS3;
    private static boolean flagOn;
    private static boolean flagU3;
    private static boolean caesarArmed;
    private static int akkoTimer;
    private static int akkoIndex;
    private static boolean flagW2;
    private static boolean flagX2;
    private static byte eventTarget;
    private static boolean flagY2;
    private static final short[] patrolRoute = new short[] {
        0, -1000, 171, 184, 170, 208, 166, 312, 160, 363, 162, 418, 164, 493, 160, 602,
        185, 691, 184, 766, 152, 816, 151, 845, 188, 895, 192, 959, 187, 1037, 187, 1086
        , 153, 1127, 151, 1158, 150, 1205
    };
    private static final short[] evadeRoute = new short[] {
        326, 184, 297, 120, 211, 91, 155, 131, 235, 192, 227, 150
    };
    private static int lastMessageId;
    private static String[] labelText;
    private static boolean confirmExit;
    private static boolean menuWanted;
    private static boolean loadPending;
    private static boolean exitRequested;
    private static boolean cloudsInit;
    private static long randomSeed;
    private static byte[][] entryActions;
    private static byte[] entryActionCounts;
    private static byte[] unitType;
    private static boolean[] active;
    private static boolean[] activeBoxes;
    private static boolean[] active3;
    private static boolean[] activeCars;
    private static boolean[] attacking;
    private static boolean[] dying;
    public static byte activeCount;
    private static byte[] entryParamU;
    private static byte[] bodyType;
    private static byte[] entityCount;
    private static boolean[] entityFacing;
    private static byte[] entryParamX;
    private static byte[] entryParamY;
    private static int[] entryDistance;
    private static int[][] pathPoints;
    private static byte[] entryStateZ;
    private static byte[] pathLength;
    private static short[] entryMinX;
    private static short[] entryMinY;
    private static int[] entityPixelX;
    private static int[] entityPixelY;
    private static int[] cooldowns2;
    private static byte[] entryParamB;
    private static int[][] cloudX;
    private static byte[][] cloudTypes;
    private static byte[][] cloudSpeeds;
    private static int resultX;
    private static int resultY;
    private static int currentUnit;
    private static int currentSlot2;
    private static boolean laneBlocked;
    private static boolean laneCleared;
    private static int budget;
    private static int budgetCap;
    private static int activeLane;
    /**
     * Multiplying before dividing keeps precision in integer math. For example, a cacheHeight of
     * 208 gives 208 * 4 / 5 = 166 here and 208 * 15 / 16 = 195 below.
     */
    private static final int cursorSprite = cacheHeight * 4 / 5;
    private static final int cursorActiveSprite = cacheHeight * 15 / 16;
    
    private static int[] laneRows = new int[3];
    private static int[] damage = new int[3];
    private static int[] laneScrollY = new int[3];
    private static int[] laneType = new int[3];
    private static int[] laneScrollX = new int[3];
    private static int[] targetRight = new int[3];
    private static byte[] laneType2 = new byte[3];
    private static short[][] laneTilesB = new short[3][10];
    private static short[][] laneTilesA = new short[3][10];
    private static final int[] tileSetA = new int[] {235, 237, 238, 239, 240, 241};
    private static final int[] tileSetB = new int[] {236, 242, 243, 244, 245, 246};
    private static boolean[] flipX = new boolean[3];
    private static boolean[] flipY = new boolean[3];
    private static int laneTimer;
    private static int laneSpeed;
    private static int laneSpawnDelay;
    private static int[] baseTimer = new int[3];
    private static boolean laneLayoutDirty = true;
    private static final int[][] unitFrames = new int[][] {
        {227, 228, 229}
    };
    
    private static final int[][] spriteFrames = new int[][] {
        {227, 228, 229}
    };
    
    private static final int[][] bossFrames = new int[][] {
        {230, 231, 232}
    };
    
    private static int[] frameStart = new int[3];
    private static int[] anchor = new int[3];
    private static int[] anchorY = new int[3];
    private static int[] holdTimer = new int[3];
    private static byte[][] extraDx;
    private static byte[][] extraDy;
    private static int[][] extraIndex;
    private static final int[] spawnTilesA = new int[] {
        251, 255, 256, 257, 258, 262, 263, 264, 265, 269, 270, 271
    };
    
    private static final int[] spawnTilesB = new int[] {
        252, 253, 266, 267, 268, 272
    };
    
    private static final int[] spawnTilesC = new int[] {
        254, 259, 260, 261, 273, 274
    };
    
    private static int[] cooldown = new int[3];
    private static final int[] explosionFrames = new int[] {
        277, 278, 279
    };
    
    private static int[] deathTimer = new int[3];
    private static int[] deathDuration = new int[3];
    private static int waveCount;
    private static int carry;
    private static int delayTimer;
    private static int waveStep;
    private static int lastLane;
    private static byte[] buildingFlags;
    private static boolean[] objectFlagJ;
    private static boolean[] equippedFlags;
    private static boolean[] buildingBuilt;
    private static short[] buildingX;
    private static short[] buildingY;
    private static boolean[] objectFlagM;
    private static byte[][] objectFrames;
    private static boolean[] buildingOwned;
    private static boolean[] buildingTargeted;
    private static int[] buildingCooldown;
    private static int[] objectTimers;
    private static byte[] tileFlagsA;
    private static byte[] tileFlagsB;
    private static boolean[] buildingShielded;
    private static short objectCount = 0;
    private static byte frameCount = 0;
    private static int lastScreenIndex;
    private static boolean[] doorOpenFlags = new boolean[3];
    private static int cooldownTimer;
    private static byte[] lossCount = new byte[] {20, 20, 20};
    private static byte extraByteK6;
    private static final byte[] sideSlotCount = new byte[] {3, 3, 3};
    private static final byte[] levelLimits = new byte[] {3, 6, 9};
    private static short[] enemyKinds;
    private static short[] enemyLevels;
    private static int[] spawnIds = new int[] {79, 80, 81};
    public static int lastSpawnId;
    private static boolean[] flagsR5 = new boolean[] {true, true, true};
    private static final int[] rewardTable = new int[] {50, 100, 200};
    /**
     * Each value is a single distinct bit (16, 8 and 32). They can be combined with | and tested
     * with & without overlapping.
     */
    private static final byte[] sideFlags = new byte[] {16, 8, 32};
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
    /**
     * itemIcons, itemPrices, tabFlags, itemCounts and itemDescIds are parallel arrays of six
     * entries each. An added item needs an entry in all of them.
     */
    private static final int[] itemIcons = new int[] {
        345, 347, 346, 348, 349, 350
    };
    private static final short[] itemPrices = new short[] {10, 24, 50, 100, 200, 50};
    private static boolean[] tabFlags = new boolean[6];
    private static int[] itemCounts = new int[6];
    /**
     * Entry 0 is 334 and entries 1 to 9 are 325 to 333, so the table cannot be replaced by a base
     * plus an offset.
     */
    private static final short[] digitIcons = new short[] {
        334, 325, 326, 327, 328, 329, 330, 331, 332, 333
    };
    
    private static int[] itemDescIds = new int[] {
        82, 83, 84, 85, 86, 87
    };
    
    private static InfoPopup popup = null;
    private static boolean needsPopup = true;
    private static boolean pendingSaveAction = false;
    private static boolean lastDirty = true;
    private static int scrollOffset = 0;
    private static int maxScroll = 0;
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
        extraByteK6 = -1;
        flagF4 = false;
        alarmTimer = 3000;
        doorOpenFlags[0] = false;
        doorOpenFlags[1] = false;
        doorOpenFlags[2] = false;
        // The bound comes from menuIds, but the loop also indexes labelRows. Both have 8 entries,
        // and labelRows must never be shorter than menuIds.
        for(int idx = 0; idx < menuIds.length; idx++)
        {
            menuIds[idx] = -1;
            labelRows[idx] = null;
        }
        for(int idx = 0; idx < 32; idx++)
            active[idx] = false;
        // This runs after the clearing loop, so whatever entry 0 gets here is not wiped by it.
        initEnemy(0, (byte)17, (byte)19, (short)160, (short)1060, 2, (byte)1, (byte)4, 0);
        // The literal 33 must match the lengths of inventorySlots and slotCounts.
        for(int idx = 0; idx < 33; idx++)
        {
            inventorySlots[idx] = (byte)0;
            slotCounts[idx] = (byte)0;
        }
        iconIdA = 100;
        inventorySlots[0] = 4;
        // itemCosts[4] is 4, so inventorySlots[0] and slotCounts[0] both start at 4.
        slotCounts[0] = itemCosts[4];
        // 9830400 is 150 << 16 and 76021760 is 1160 << 16. frameTimer and actionTimer start equal
        // to them.
        mapX = 9830400;
        mapY = 76021760;
        frameTimer = mapX;
        actionTimer = mapY;
        for(int idx = 0; idx < eventDone.length; idx++)
            eventDone[idx] = (byte)0;
        // This is only a hint to the collector. It runs after mapData and labelText are dropped,
        // so their arrays can be reclaimed.
        System.gc();
    }

    public static final void init()
    {
        // 197 is downFrames[0], which matches currentDir = downDir below.
        currentFrame = 197;
        currentDir = downDir;
        updateTiles();
        moveCamera(targetX, targetY);
        // lastGoalX and lastGoalY capture fadeLevel and goalY as they stand after moveCamera and
        // before setCamera. Moving these copies across either call changes the values they hold.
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
        // This array is sized by mapHeight, so the map must be loaded before init(). Each count
        // array is allocated just before the layoutTiles call that follows it.
        tileCount = new short[mapHeight];
        layoutTiles(new byte[] {8});
        altTileCount = new short[mapHeight];
        layoutTiles(new byte[] {2, 7});
        initUnits();
        needsRefresh = true;
    }

    /**
     * Runs reset() first, which drops mapData and clears counters. loadMap must run before init()
     * because init sizes tileCount and altTileCount by mapHeight. All fields are static, so this
     * rebuilds state shared by every instance. active2 is cleared only after init() finishes.
     */
    public final void restart(int mode)
    {
        reset();
        loadMap();
        loadObjects();
        resetEnemies();
        initSides();
        saveGame();
        init();
        active2 = false;
    }

    // 48-bit linear congruential generator; returns the upper 32 bits
    public static final int nextRandom()
    {
        // Uses the same multiplier, addend and 48-bit mask as java.util.Random. The seed is taken
        // as is, without the XOR scrambling Random applies, so the sequence differs from new
        // Random(seed). Overflow of the long product does no harm because only the low 48 bits are
        // kept.
        randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
        // The result spans the whole int range, negatives included, so a caller reducing it with %
        // gets a negative remainder about half the time.
        return (int)(randomSeed >>> 16);
    }

    // Writes value big-endian and returns the position after it
    private static int writeShort(byte[] buf, int pos, int value)
    {
        // Only the low 16 bits are kept. For example, 70000 (0x11170) writes 0x11 then 0x70.
        buf[pos++] = (byte)(value >> 8 & 255);
        buf[pos++] = (byte)(value & 255);
        return pos;
    }

    /**
     * Writes value big-endian in four bytes and returns pos + 4. For example, 0x01020304 gives 01
     * 02 03 04. buf needs four bytes of room from pos, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private static int writeInt(byte[] buf, int pos, int value)
    {
        buf[pos++] = (byte)(value >> 24 & 255);
        buf[pos++] = (byte)(value >> 16 & 255);
        buf[pos++] = (byte)(value >> 8 & 255);
        buf[pos++] = (byte)(value & 255);
        return pos;
    }

    static {
        int[] blankIdle = new int[] {-1, -1, -1, -1};
        int[] blankDown = new int[] {-1, -1, -1, -1};
        int[] blankLeft = new int[] {-1, -1, -1, -1};
        int[] blankRight = new int[] {-1, -1, -1, -1};
        (new int[1])[0] = -1;
        (new int[1])[0] = -1;
        (new int[1])[0] = -1;
        (new int[1])[0] = -1;
        short[] altPatrolRoute = new short[] {0, -1000, 103, 106, 102, 126, 100, 193, 80, 198, 66, 210, 68, 231, 78, 248, 88, 270, 78, 283, 79, 322, 87, 333, 81, 351, 81, 375, 91, 394, 100, 425, 92, 439, 91, 478, 91, 489, 90, 499, 90, 525, 101, 546, 90, 558, 90, 585, 99, 598, 91, 623, 91, 644, 103, 662, 90, 687, 89, 701};
        short[] altEvadeRoute = new short[] {192, 105, 185, 65, 90, 52, 101, 93, 139, 114};
        int[] setA = new int[] {235, 237, 239, 240};
        int[] setB = new int[] {236, 242, 244, 245};
        int[] pairA = new int[] {-1, -1};
        int[] pairB = new int[] {-1, -1};
        int[] setC = new int[] {251, 255, 256, 257};
        cloudsInit = false;
        // The seed is fixed, and reset() never reseeds. The random sequence therefore repeats
        // identically from run to run unless something else assigns randomSeed.
        randomSeed = 25214906361L;
        // Every per-entry array below has 32 rows. reset() clears active with a literal bound of
        // 32, so these sizes and that loop must change together.
        entryActions = new byte[32][8];
        entryActionCounts = new byte[32];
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
        entryParamX = new byte[32];
        entryParamY = new byte[32];
        entryDistance = new int[32];
        pathPoints = new int[32][32];
        entryStateZ = new byte[32];
        pathLength = new byte[32];
        entryMinX = new short[32];
        entryMinY = new short[32];
        entityPixelX = new int[32];
        entityPixelY = new int[32];
        cooldowns2 = new int[32];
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
}
