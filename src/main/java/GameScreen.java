import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    static final byte[] sleepFrames;
    static final byte[] walkFrames;
    static final byte[] blinkFrames;
    boolean boostEnabled;
    boolean paused;
    boolean[] visited;
    boolean[] keyHeld;
    short[] tileIds;
    boolean[] active2;
    boolean gameOver;
    byte[][] cellData;
    int bufferSize;
    byte[] buffer2;
    byte[] buffer3;
    int pageCount;
    int moveCount;
    int layerCount;
    byte phase3;
    byte[] frameCount;
    byte difficulty;
    int changeCounter;
    int scrollY;
    int count;
    byte direction;
    byte lastKey2;
    byte[] actionIds;
    byte[][] bodyParts;
    int[] colors;
    boolean[] enabled;
    byte[] buffer;
    byte[] colorMap;
    short[] moveX;
    byte[] accelTable;
    boolean dirty;
    byte[] attrData;
    int score;
    short lengthShort;
    byte mode;
    boolean dirty2;
    short offsetX;
    short offsetY;
    int baseX;
    int stepCount;
    int baseZ;
    int pageIndex;
    boolean done;
    static byte musicId;
    static byte pendingAction;
    static byte soundMode;
    static boolean[] flags;
    static final byte[][] LEVEL_TABLE;
    static boolean initialized;
    boolean autoMode;
    boolean hidden;
    static byte[][] levelCache;
    byte[][] altCells;
    int blinkTimerA;
    int blinkTimerB;
    int fadeLevel;
    static short highScore;
    static byte[][] spriteNames;
    static byte[][][] animFrames2;
    int animTick;
    int animationTicks;
    int[] animationCounters;
    int animationIndex;
    String[] labels;
    int lineCount;
    int lineIndex;
    static byte[][] dialogText;
    byte[] animFrameIndex;
    byte[][] animFrames3;
    byte[][][] animFrames4;
    byte activeIndex;
    short[][][] spriteFrames;
    byte activeSlot;
    static byte[] bonusTable;
    int[] countdownTicks;
    byte animPhase;
    byte animStep;
    int fadeDelta;
    byte attackDelta;
    byte attackFrame;
    boolean dragging;
    boolean holding;
    boolean clearAll;
    byte[] colorBytes;
    int hudHeight;
    short cursorX;
    short centerX;
    short baseLife;
    int frameLimit;
    short cursorY;
    byte phase;
    byte subPhase;
    int elapsedTicks;
    boolean tracking;
    byte[] frameIndex;
    byte[][] animFrames;
    static final byte[][] catalogBytes;
    boolean busyFlag;
    int viewHeight;
    int actionDuration;
    byte[] saveBuffer;
    byte bonusKind;
    byte bonusCount;
    int scrollOffset;
    static boolean[] solid;
    static boolean[][] solidRows;
    boolean blinkPhase;
    boolean blinkOn;
    boolean blinkA;
    boolean blinkB;
    boolean blinkOn2;
    int bannerFrame;

    short[][] boardRects;
    byte[] currentFrame;
    byte[][] frameRows;
    byte[] frameTimers;
    byte[][] bonusRows;
    byte bonusRow;
    boolean dirty3;
    byte bonusTimer;
    boolean checkCollide;
    short bonusX;
    boolean bonusActive;
    boolean exitRequested;
    boolean showSplash;
    byte gameMode;
    boolean demoMode;
    int markX;
    int markY;
    int defaultAlign;
    static final byte[][] bubbleFrames;
    static final byte[] carryFrames;
    static final byte[] jumpFrames;
    static final byte[] sitFrames;
    static final byte[] runFrames;
    static final byte[] restFrames;
    int[][] clipTable;
    int[] columnHeights;
    byte[][] bodyColors;
    boolean[] engaged;
    byte[][] bubblePos;
    byte[] bubbleDelays;
    short[][] boxLeft;
    short[][] boxTop;
    int screenHeight;
    int baseY;
    boolean dragging2;
    boolean aiming;
    byte bonusLevel;
    int overlayType;
    int parsePos;
    int comboCount;
    boolean leftSelected;
    boolean rightSelected;
    int elapsed;
    int elapsedLimit;
    byte[][] cellGrid;
    Image interImage;
    byte alignMode;
    boolean[] keyDown;
    boolean[] keyReleased;
    long[] keyPressTime;
    boolean dead;
    static int fadeStep;
    byte[][] actionTable;
    boolean cutscene;
    byte[][] cachedRows;
    byte[][][] frameCache;
    byte[] rowSpacing;
    static int floorLevel;
    int cursorSlot;
    Image logoImage;
    byte[] cursorState;
    boolean countdownMode;
    short[][] doorRects;
    int[] lookupKeys;
    byte chosenIndex;
    int mapPixelHeight;
    int mapPixelWidth;
    byte[][][] glyphs;
    static int gameSpeed;
    byte[][] menuTable;
    byte[][] menuTableBase;
    byte[] commandSeq;
    byte menuMode;
    static byte bgMode;
    byte menuCursor;
    int[][] colorLookup;
    byte[] animTimers;
    int centerOffset;
    boolean canAct;
    byte[] cellSlots;
    int animCode;
    short cursorTarget;
    int focusIndex;
    int actionCode;
    int actionVariant;
    int currentPlayer;
    byte slotState;
    byte activeSlot2;
    static final byte[] shootFrames;
    static final byte[] smokeFrames;
    short[] eventIds;
    int topBound;
    int rightBound;
    int leftBound;
    short[][] paletteTable;
    byte phase2;
    byte[][] abilityTable;
    boolean treeReady;
    byte[][][][] frameTree;
    byte frameGroup;
    byte frameVariant;
    byte[][] frameOffsets;
    boolean ended;
    boolean endShown;
    static byte maxTick;
    static short[][] nodePositions;
    static byte[] defaultSlots;
    int[][][] pieceRgb;
    String[] listItems;
    int[] listX;
    static String[][] labels2;
    static int[][] labelWidths;
    byte targetRow;
    byte minX;
    byte levelIndex;
    static byte[][] buttonTable;
    static final byte[] deathFrames;
    static final byte[] hurtFrames;
    boolean hardMode;
    Image[] images;
    String[] texts;
    static final byte[] dogFrames;
    static final byte[] catFrames;
    boolean facingLeft;
    byte facingFrame;
    boolean pendingAction2;
    byte actionType;
    short savedX;
    int actionCode2;
    int actionX;
    int actionY;
    byte actionSlot;
    int originLeftX;
    int originTopY;
    static byte[][] buttonLayouts;
    int scrollX;
    int cameraY;
    static boolean initialized2;
    static final int[] shakeTable;
    boolean pathReady;
    int[][] pathCells;

    byte[][] edgeOffsets;
    byte[] frameHeight;
    byte[][][] animFrames5;
    Image shadowImage;
    int shadowW;
    int shadowH;
    byte animationCounter;
    int barHeight;
    byte[] mainItems;
    boolean busy;
    int bestScore;
    byte[] ammoTable;
    static boolean soundEnabled;
    int[] velX;
    int[][] velocityRows;
    int[] velY;
    int[][] colOffsetBanks;
    short drawCount;
    short[][] spriteDefs;
    boolean[] drawFlips;
    int[] drawKeys;
    int[] drawXs;
    int[] drawYs;
    boolean compact;
    boolean bossMode;
    byte[] actionCodes;
    byte[][] actionArgs;
    boolean[] done2;
    byte cursorRow;
    byte[] eventArgsA;
    byte[] eventArgsB;
    int minX2;
    static final byte[][] idleFrames;
    static final byte[] sitDownFrames;
    static final byte[] wallFrames;
    static final byte[] ledgeFrames;
    static final byte[] hissFrames;
    static final byte[] meowFrames;
    static final byte[] eatFrames;
    byte[][][][] animationData;
    byte[] animationState;
    byte[] actionQueue;
    int textAnchorX;
    int textAnchorY;
    long lastFrameMs;
    static byte keyRepeatDelay;
    byte[] animationFlags;
    Image[] frameImages;
    boolean bonusMode = false;
    byte[] entityState;
    short[] entityHealth;
    short[][] boxTable;
    byte[] bubbleOffsets;
    byte[] heroTable;
    byte[] animIndex;
    byte[][] animRows;
    boolean[] effectActive;
    boolean[][] effectFlags;
    boolean[] tileVisible;
    boolean[] tileLocked;
    boolean[] flipped;
    boolean[][] flipRows;
    byte[] bulletTable;
    byte[][] bulletRows;
    byte[] baseSprite;
    byte[][] spriteRows;
    byte[] entityRoute;
    byte[][] routeRows;
    byte[][][] routeSteps;
    byte[][] rowEntryPos;
    boolean[] active;
    byte[] attackCounter;
    byte[][] attackRows;
    byte[][] alternateSprites;
    byte[][][] animSeqBanks;
    byte[] animSeqIndex;
    short[] durations;
    short[][] pairRows;
    byte[] spriteType;
    byte[][] typeRows;
    byte[] cellTable;
    byte[][] cellRows;
    byte[] dropTable;
    short[] posX;
    short[][] pathX;
    short[] posY;
    short[][] pathY;
    static byte[] coinTable;
    int bottomMargin;
    boolean confirmed;
    boolean musicOn = false;
    static boolean debugMode;
    boolean hardMode2;
    byte[] altItems;
    int baseRow;
    byte[] gapTable;
    int[][] cellCounts;
    int[] bufferWidths;
    boolean widthsReady;
    int screenWidth;
    int rangeTolerance;
    int[] fixedX;
    int[][] countRows;
    short baseX2;
    short defaultScore;
    int[] fixedY;
    int[][] colIndexBanks;
    static String extraPath;
    static String siteLabel;
    short[][][] baseFrames;
    int frameLimit2;
    static short[][][] actorShapes;
    short[][] iconSprites;
    byte[][] iconData;
    byte[][] altPartRects;
    static int baseOffset;
    short[][] extraSizes;
    Image altSheet;
    long deadline;
    boolean borderless;
    String[][] serverLines;
    static boolean cheatUnlocked;
    int areaHeight;
    int firstLine;
    int lineGap;
    long pauseTime;
    int leftMargin;
    int padding;
    int margin;
    int topOffset;
    boolean hasChoices;
    boolean checking;
    boolean skipInit;
    BitmapFont font;
    BitmapFont activeFont;
    String[] propertyValues;
    static int[] rowOffsets;
    Image background;
    int boxHeight;
    Image bottomImage;
    byte selectedRow;
    int labelIndex;
    int moveEntries;
    int spanCount;
    byte readMode;
    int readPos;
    byte[][] attrRows;
    static int loadState;
    int cheatStep;
    static int lastKey;
    boolean keyHandled;
    boolean keyPending;
    int choiceCount;
    int musicTrack;
    static int playThreshold = 6;
    byte[][] digitMetrics;
    byte digitSpacing;
    String[] helpLines;
    int[] helpX;
    Image logoImage2;
    String statusText;
    short loadProgress;
    int[] licenseKeys;
    static byte[] optionBits = new byte[16];
    String[] errorLines;
    long frameTime;
    Image[] altSpriteImages;
    private Random random;
    int choiceIndex;
    static String n_opt = "n_opt";
    Image footerImage;
    int footerOffsetX;
    int footerOffsetY;
    static int[] pathSuffixKey;
    long frameTimeMs;
    String[] propertyKeys;
    static boolean debugMode2;
    byte[] data;
    int shakeIndex;
    int shakeX;
    int shakeY;
    int shakeBaseX;
    int shakeBaseY;
    int scrollXPx;
    int scrollYPx;
    boolean choiceMode;
    String[] menuHeaders;
    int[] appKeys;
    int cellW;
    int cellH;
    Thread gameThread;
    int cellHeight;
    int cellWidth;
    final byte[][] cellSlotTable;
    byte shakeAmount;
    int shakeStep;

    static {
        initialized2 = false;
        // Eleven strictly increasing values from 2 to 254, so any index into this table must stay
        // within 0..10.
        shakeTable = new int[]{2, 8, 16, 32, 64, 128, 192, 224, 240, 248, 254};
        (new String[1])[0] = "/obg.png";
        carryFrames = new byte[]{1, 2, 3, 4};
        restFrames = new byte[]{5};
        jumpFrames = new byte[]{7};
        runFrames = new byte[]{61, 62, 63};
        sitFrames = new byte[]{59, 60};
        // The three runs have lengths 4, 3 and 2, so indexing must use each row's own length.
        bubbleFrames = new byte[][]{{50, 51, 52, 53}, {54, 55, 56}, {57, 58}};
        smokeFrames = new byte[]{9};
        shootFrames = new byte[]{9, 10, 11, 12};
        // Each frame is listed twice, so it stays up for two entries when the sequence is stepped
        // one entry at a time.
        meowFrames = new byte[]{7, 7, 8, 8};
        sitDownFrames = new byte[]{9, 10, 11, 12};
        // The eight sequences come in pairs, where each second row is the one before it reversed,
        // for example {13,13,14,14} and {14,14,13,13}.
        idleFrames = new byte[][]{{13, 13, 14, 14}, {14, 14, 13, 13}, {3, 3, 4, 4}, {4, 4, 3, 3}, {1, 1, 2, 2}, {2, 2, 1, 1},
                {5, 5, 6, 6}, {6, 6, 5, 5}};
        wallFrames = new byte[]{15, 15, 16, 16};
        ledgeFrames = new byte[]{17, 17, 18, 18};
        eatFrames = new byte[]{19, 19, 20, 20};
        hissFrames = new byte[]{21, 21, 22, 22};
        catalogBytes = new byte[][]{{13, 14}, {15, 16}, {17, 18}, {19, 20}, {21, 22}, {23, 24}};
        // dogFrames and catFrames use the same frames 25 to 28 in different orders, and both end
        // with 28 twice.
        dogFrames = new byte[]{25, 26, 27, 28, 28};
        catFrames = new byte[]{27, 26, 25, 28, 28};
        deathFrames = new byte[]{29};
        hurtFrames = new byte[]{29, 30, 31, 32, 33, 34, 35};
        blinkFrames = new byte[]{47, 47, 48, 48, 49, 49};
        walkFrames = new byte[]{43, 44, 45, 46};
        sleepFrames = new byte[]{64, 65};
        cheatUnlocked = false;
        siteLabel = "\u041a\u0430\u0447\u0430\u0439 \u0435\u0449\u0435 \u0431\u043e\u043b\u044c\u0448\u0435 \u0440\u0430\u0437\u043d\u044b\u0445 \u0438\u0433\u0440 \u043d\u0430: ";
        extraPath = null;
        debugMode = true;
        soundEnabled = true;
        keyRepeatDelay = 10;
        maxTick = 3;
        flags = new boolean[4];
        // Every row has 13 as its second value; only the first value differs (10, 15, 16, 17).
        LEVEL_TABLE = new byte[][]{{10, 13}, {15, 13}, {16, 13}, {17, 13}};
        rowOffsets = new int[]{1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920};
        pathSuffixKey = new int[]{779120231};
        // The two local arrays are parallel by index, nine entries each; only some sections carry
        // a second name, which ends in an underscore.
        String[] sectionModes = {"WI", "WI", "W", "WI", "W", "W", "W", "W", "WI"};
        String[][] sectionNames = {{"Init"}, {"Point", "point_"}, {"Connect", "connect_"}, {"Route", "route_"},
                {"Crossroad", "crossroad_"}, {"Counter", "counter_"}, {"Flag"}, {"Script"}, {"EndInit"}};
        debugMode2 = true;
    }

    public GameScreen() {
        this.done = true;
        this.hardMode = true;
        this.random = new Random();
        this.scrollY = 89;
        this.drawCount = 0;
        // These are four parallel 300-slot buffers; drawCount says how many leading slots are in
        // use, so more than 300 queued draws would overrun them.
        this.drawKeys = new int[300];
        this.drawXs = new int[300];
        this.drawYs = new int[300];
        this.drawFlips = new boolean[300];
        this.saveBuffer = new byte[]{-8, -14, -20, -23, -25};
        this.scrollX = 0;
        this.cameraY = 0;
        this.colorBytes = new byte[]{0, 0, -1, -1, -1, -1, -1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1, -1, -1, 0};
        this.tracking = false;
        this.licenseKeys = new int[]{1296389185, 759778886, 793592142, 1229342035, 1412320582};
        this.appKeys = new int[]{1399874915, 1768319331, 1635019119, 1845493760};
        this.lookupKeys = new int[]{1296647248, 758263344};
        this.countdownTicks = new int[]{1684368640};
        (new int[1])[0] = 1819934720;
        this.pauseTime = 0L;
        this.deadline = 0L;
        this.checking = true;
        this.choiceMode = false;
        this.choiceCount = 1;
        this.propertyKeys = new String[]{"Short-Number", "Code", "Payment-Text"};
        // Sized from propertyKeys so that each value shares its index with its key.
        this.propertyValues = new String[this.propertyKeys.length];
        this.hasChoices = false;
        this.margin = 3;
        this.leftMargin = this.screenWidth - 4;
        this.areaHeight = this.screenHeight - 10 - this.margin;
        this.padding = this.screenWidth - this.leftMargin >> 1;
        this.topOffset = this.screenHeight - this.areaHeight >> 1;
        this.boxHeight = 0;
        this.lineGap = 2;
        this.firstLine = 0;
        this.loadProgress = 2;
        this.phase3 = 24;
        this.actionSlot = -1;
        // Single-bit masks from 1 to 64, that is, bits 0 to 6.
        this.mainItems = new byte[]{1, 2, 4, 8, 16, 32, 64};
        // Each value has the high bit set plus one lower bit: -127 is 0x81, -126 is 0x82, and so
        // on up to -96 as 0xA0.
        this.altItems = new byte[]{-127, -126, -124, -120, -112, -96};
        // Also single bits, in the order 16, 2, 4, 8, 64.
        this.buffer2 = new byte[]{16, 2, 4, 8, 64};
        this.buffer3 = new byte[]{4};
        this.targetRow = 7;
        this.minX = 4;
        this.hidden = false;
        this.pageIndex = 0;
        this.keyDown = new boolean[19];
        // Sized from keyDown so that a key's press time shares its index.
        this.keyPressTime = new long[this.keyDown.length];
        // Uses the same 19 slots as keyDown, but as a separate literal; the two must change
        // together.
        this.keyReleased = new boolean[19];
        this.iconSprites = null;
        this.shakeAmount = 0;
        this.shakeStep = 1;
        this.cellW = 4;
        this.cellH = 2;
        // Ten entries of one or two bytes; rows 3 to 8 pair 8 or 12 with 9, 10 or 11.
        this.cellSlotTable = new byte[][]{{5}, {6}, {7}, {8, 9}, {8, 10}, {8, 11}, {12, 9}, {12, 10}, {12, 11}, {13}};
        this.bubbleDelays = new byte[]{0, 2, 3, 2, 1, -1, -2, -3, -2, -2, -3, -2, -1};
        this.accelTable = new byte[]{5, 4, 4, 3, 2};
        this.clearAll = false;
        this.ended = false;
        this.extraSizes = null;
        this.baseFrames = null;
        // Rows that start with 2, 3 or 4 always have 3, 4 or 6 bytes respectively; rows that start
        // with 1 vary in length. altCells follows the same shapes.
        this.menuTableBase = new byte[][]{{0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {3, 1, 3, 0}, {3, 0, 10, -127},
                {1, 0, 12, 0, 0, 12, 13, 14, 15, 16, 17}, {3, 0, 32, -126}, {3, 0, 33, -125},
                {1, 1, 4, 2, 0, 10, 11, 19, 20, 18}, {2, 11, 0}, {2, 9, 1}, {3, 1, 1, -64}, {4, 1, 1, 8, 7, -2},
                {4, 1, 1, 6, 5, -3}, {3, 0, 25, 0}, {3, 0, 26, 1}, {3, 0, 27, 2}, {3, 0, 28, 3}, {3, 0, 29, 4},
                {3, 0, 30, 5}, {4, 1, 1, 36, 37, -120}, {4, 1, 1, 38, 39, -118}, {4, 1, 1, 40, 41, -119}};
        this.skipInit = true;
        this.blinkTimerA = 0;
        this.blinkTimerB = 0;
        this.fadeLevel = 51;
        this.fadeDelta = 2;
        this.altCells = new byte[][]{{0, 0, 1, 2, 3, 4, 5, 6, 7}, {3, 1, 15, -127}, {3, 1, 16, -124}, {3, 1, 35, -122},
                {4, 1, 1, 20, 19, -3}, {4, 1, 1, 22, 21, -2}, {3, 1, 17, -123}, {3, 18, 1, -64}};
        this.musicTrack = -1;
        // Width and height come from the canvas; rangeTolerance and baseY are half of them, so
        // 176x208 gives 88 and 104.
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.rangeTolerance = this.screenWidth >> 1;
        this.baseY = this.screenHeight >> 1;
        this.gameMode = 0;
        // Constructing the Thread does not start it; run() executes only after start() is called.
        this.gameThread = new Thread(this);
    }

    /**
     * Skips the active entity. An entity with no action code gets action 1. Any other entity has
     * its index written into coinTable at the slot from baseSprite, replacing any earlier index
     * there. The byte cast keeps an index correct only within 0..127.
     */
    private void assignSlot(int index) {
        if (index == this.activeIndex) {
            return;
        }
        if (this.actionCodes[index] == 0) {
            setAction(index, (byte) 1);
            return;
        }
        byte slot = this.baseSprite[index];
        this.coinTable[slot] = (byte) index;
    }

    // Appends a region to doorRects; the optional fifth value is stored only when extra is not negative.
    private void addRegion(int left, int top, int floor, int height, int extra) {
        // The array length, 4 or 5, is how a reader tells whether extra was given.
        if (extra < 0) {
            this.doorRects[this.moveEntries] = new short[4];
        } else {
            this.doorRects[this.moveEntries] = new short[5];
            this.doorRects[this.moveEntries][4] = (short) extra;
        }
        this.doorRects[this.moveEntries][0] = (short) left;
        this.doorRects[this.moveEntries][1] = (short) top;
        // Slot 2 holds the bottom edge, not the height; for example, top 40 with height 12 stores
        // 52.
        this.doorRects[this.moveEntries][2] = (short) (top + height);
        // The stored floor is never below floorLevel.
        if (floor < floorLevel) {
            floor = floorLevel;
        }
        this.doorRects[this.moveEntries][3] = (short) floor;
        // moveEntries is the next free index, so doorRects must have room for one more entry each
        // call.
        this.moveEntries++;
    }

    // Stores the span on the given row with its code, and on the rows above it (up to depth rows) with code + 2000.
    private void addSpan(int code, short startX, short row, short width, int depth) {
        // Each boardRects row holds (startX, endX, code) triples packed from column 0, ended by
        // the first negative value; the row needs three free slots before that terminator.
        int r = row;
        int stopRow;
        // Clamped to -1 so the loop never goes past row 0. With row 5 and depth 2, stopRow is 3,
        // so row 5 gets code and only row 4 gets code + 2000. With row 1 and depth 5, rows 1 and 0
        // are written.
        if ((stopRow = row - depth) < 0) {
            stopRow = -1;
        }
        int col;
        // Finds the first negative slot, which is where the new triple goes; a row with no
        // negative slot would run this scan off the end.
        for (col = 0; this.boardRects[r][col] >= 0; col++) {
        }
        this.boardRects[r][col] = startX;
        col++;
        // The sum is cut down to a short, so startX + width must stay within short range.
        short endX = (short) (startX + width);
        this.boardRects[r][col] = endX;
        col++;
        this.boardRects[r][col] = (short) code;
        // The +2000 offset tells the rows above apart from the span's own row by code alone, for
        // example code 7 becomes 2007.
        int markerCode = code + 2000;
        r--;
        for (; r > stopRow; r--) {
            int col2;
            for (col2 = 0; this.boardRects[r][col2] >= 0; col2++) {
            }
            this.boardRects[r][col2] = startX;
            col2++;
            this.boardRects[r][col2] = endX;
            col2++;
            this.boardRects[r][col2] = (short) markerCode;
        }
    }

    // Adds the entity's horizontal extent to its row and remembers where the entry was placed.
    private void addRowEntry(int index) {
        // posY must be at least floorLevel, because the row is counted up from it; for example,
        // posY 12 with floorLevel 9 gives row 3.
        int row = this.posY[index] - floorLevel;
        int col;
        for (col = 0; this.boardRects[row][col] >= 0; col++) {
        }
        // The row and the column of the triple's first value are kept so the entry can be found
        // again; both are cast to byte, so they must stay within 127.
        this.rowEntryPos[index][0] = (byte) row;
        this.rowEntryPos[index][1] = (byte) col;
        short center = this.posX[index];
        // The extent is center ± dropTable[index]; for example, center 60 with 8 gives 52 to 68.
        this.boardRects[row][col] = (short) (center - this.dropTable[index]);
        col++;
        this.boardRects[row][col] = (short) (center + this.dropTable[index]);
        col++;
        // Entity entries are tagged with index + 1000, so index 3 is stored as 1003.
        this.boardRects[row][col] = (short) (index + 1000);
    }

}
