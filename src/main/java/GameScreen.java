import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    static final byte[] sleepFrames;
    static final byte[] walkFrames;
    static final byte[] blinkFrames;
    boolean timedStruggleOn;
    boolean paused;
    boolean[] actionSlotShown;
    boolean[] promptOffered;
    short[] actionSlotY;
    boolean[] promptInUse;
    boolean walkArrived;
    byte[][] actionSlots;
    int progressStep;
    byte[] escortMenuSlots;
    byte[] speakerMenuSlots;
    int objectTypeCount;
    int nearbyCount;
    int baseFrameCount;
    byte maxPower;
    byte[] frameCount;
    byte posWinCount;
    int optionCount;
    int talkCount;
    int actorCount;
    byte negWinCount;
    byte catchCount;
    byte[] actionIds;
    byte[][] actionIdBanks;
    int[] tickMasks;
    boolean[] iconSlotInUse;
    byte[] slideSteps;
    byte[] iconSlotOwners;
    short[] iconSlotX;
    byte[] accelTable;
    boolean buttonHeld;
    byte[] attrData;
    int markerAccel;
    short gaugeTopY;
    byte gaugePhase;
    boolean markerFlying;
    short hitZoneY;
    short gaugeBaseY;
    int markerVel;
    int markerPosX;
    int gaugePos;
    int pageIndex;
    boolean colourEffectsOn;
    static byte codeEntryStep;
    static byte codeIndex;
    static byte codeKeyPos;
    static boolean[] codeFlags;
    static final byte[][] CODE_KEYS;
    static boolean aboutPageShown;
    boolean guardTalkable;
    boolean choosing;
    static byte[][] nodeGroups;
    byte[][] pauseMenuTable;
    int blinkTimerA;
    int blinkTimerB;
    int fadeLevel;
    static short keyHoldFrames;
    static byte[][] counters;
    static byte[][][] counterBanks;
    int animTick;
    int creditFirstLine;
    int[] creditLineX;
    int creditTopY;
    String[] creditLines;
    int chargeLevel;
    int chargeStep;
    static byte[][] pathSetEntries;
    byte[] animFrameIndex;
    byte[][] frameSequences;
    byte[][][] frameSequenceBanks;
    byte activeIndex;
    short[][][] spriteFrames;
    byte activeSlot;
    static byte[] pathSetChoices;
    int[] countdownTicks;
    byte throwStep;
    byte throwTimer;
    int fadeDelta;
    byte leaveStep;
    byte gaugeBaseTile;
    boolean proximityPaused;
    boolean playerControlLocked;
    boolean collisionsPaused;
    byte[] stepYOffsets;
    int hudHeight;
    short dropX;
    short walkTargetX;
    short walkTargetY;
    int scrollEnd;
    short grabLaneY;
    byte shownPoints;
    byte points;
    int pointsMeterX;
    boolean shutdownRequested;
    byte[] frameIndex;
    byte[][] frameIndexBanks;
    static final byte[][] grabFrames;
    boolean talkPanelOpen;
    int viewHeight;
    int panelTop;
    byte[] slideOffsets;
    byte flightStage;
    byte queueHead;
    int scrollOffset;
    static boolean[] roomFlags;
    static boolean[][] roomFlagBanks;
    boolean blinkPhase;
    boolean blinkOn;
    boolean blinkA;
    boolean blinkB;
    boolean blinkOn2;
    int bannerFrame;

    short[][] rowSpans;
    byte[] currentFrame;
    byte[][] frameRows;
    byte[] frameTimers;
    byte[][] frameTimerBanks;
    byte struggleTicks;
    boolean struggleOver;
    byte carryStep;
    boolean guardCanCatch;
    short grabHeldY;
    boolean struggleActive;
    boolean creditsRunning;
    boolean questionShown;
    byte gameMode;
    boolean chapterLost;
    int shownProgress;
    int progress;
    int boundsHeight;
    static final byte[][] bubbleFrames;
    static final byte[] carryFrames;
    static final byte[] jumpFrames;
    static final byte[] sitFrames;
    static final byte[] runFrames;
    static final byte[] restFrames;
    int[][] pieceHeights;
    int[] bufferHeights;
    byte[][] headOffsets;
    boolean[] engaged;
    byte[][] bubblePhases;
    byte[] bubbleDriftX;
    short[][] bubbleX;
    short[][] bubbleY;
    int screenHeight;
    int baseY;
    boolean autoWalking;
    boolean topicMenuOpen;
    byte chapterTier;
    int creditsStage;
    int parsePos;
    int blinkTicks;
    boolean timerBlinkOn;
    boolean timerFired;
    int timerTicks;
    int timerLimit;
    byte[][] abilityVariants;
    Image interImage;
    byte alignMode;
    boolean[] keyDown;
    boolean[] keyReleased;
    long[] keyPressTime;
    boolean briefingShown;
    static int wrapIndent;
    byte[][] chapterHeaders;
    boolean chapterWon;
    byte[][] tileMap;
    byte[][][] roomHeaders;
    byte[] shearDivisors;
    static int floorLevel;
    int progressScale;
    Image loadingSheet;
    byte[] loadingDigits;
    boolean loadingScreenOn;
    short[][] doorRects;
    int[] lookupKeys;
    byte chosenIndex;
    int mapPixelHeight;
    int mapPixelWidth;
    byte[][][] indexedSprites;
    static int wrapWidth;
    byte[][] menuTable;
    byte[][] menuTableBase;
    byte[] commandSeq;
    byte menuMode;
    static byte activeMenu;
    byte abilityCost;
    int[][] colorLookup;
    byte[] shadeLevels;
    int centerOffset;
    boolean canAct;
    byte[] cellSlots;
    int portraitId;
    short lastTrigger;
    int speakerSeat;
    int talkId;
    int talkVariant;
    int speakerEntity;
    byte doorkeeperIndex;
    byte partner;
    static final byte[] shootFrames;
    static final byte[] smokeFrames;
    short[] backgroundObjects;
    int foundZoneId;
    int foundZoneStart;
    int foundZoneEnd;
    short[][] roomObjects;
    byte talkStep;
    byte[][] abilityTable;
    boolean abilityMenuOpened;
    byte[][][][] roomSpawns;
    byte abilityScroll;
    byte previousRoom;
    byte[][] seatOccupants;
    boolean seatChosen;
    boolean optionListActive;
    static byte repeatInterval;
    static short[][] nodePositions;
    static byte[] nodeGroupIndex;
    int[][][] pieceRgb;
    String[] listItems;
    int[] listX;
    static String[][] textPages;
    static int[][] pageLineX;
    byte markerTargetX;
    byte markerTopY;
    byte roomIndex;
    static byte[][] routeTable;
    static final byte[] deathFrames;
    static final byte[] hurtFrames;
    boolean shadowsOn;
    Image[] images;
    String[] texts;
    static final byte[] dogFrames;
    static final byte[] catFrames;
    boolean savedGuardFlipped;
    byte savedHeroFrame;
    boolean savedTopicMenu;
    byte actionType;
    short savedHeroY;
    int savedPortraitId;
    int savedTalkId;
    int savedTalkVariant;
    byte savedGuardAction;
    int originLeftX;
    int originTopY;
    static byte[][] groupScripts;
    int scrollX;
    int cameraY;
    static boolean cameraReturning;
    static final int[] shakeTable;
    boolean timerRestartPending;
    int[][] shadowPixels;

    byte[][] edgeOffsets;
    byte[] frameWidths;
    byte[][][] rleFrames;
    Image shadowImage;
    int shadowH;
    int shadowW;
    byte strugglePresses;
    int barHeight;
    byte[] mainItems;
    boolean busy;
    int animTickBit;
    byte[] objectOffsetY;
    static boolean soundEnabled;
    int[] velX;
    int[][] velXBanks;
    int[] velY;
    int[][] velYBanks;
    short drawCount;
    short[][] spriteDefs;
    boolean[] drawFlips;
    int[] drawKeys;
    int[] drawXs;
    int[] drawYs;
    boolean needFirstMove;
    boolean chapterStarting;
    byte[] actionCodes;
    byte[][] actionCodeBanks;
    boolean[] blendDone;
    byte ambushSlot;
    byte[] ambushTimers;
    byte[] ambushStates;
    int boundsLeft;
    static final byte[][] idleFrames;
    static final byte[] sitDownFrames;
    static final byte[] wallFrames;
    static final byte[] ledgeFrames;
    static final byte[] hissFrames;
    static final byte[] meowFrames;
    static final byte[] eatFrames;
    byte[][][][] talkTexts;
    byte[] reactionState;
    byte[] reactionQueue;
    int textAnchorX;
    int textAnchorY;
    long lastFrameMs;
    static byte keyRepeatDelay;
    byte[] animationFlags;
    Image[] frameImages;
    boolean graphicsOptionsShown = false;
    byte[] entityState;
    short[] stepsLeft;
    short[][] stepsLeftBanks;
    byte[] bubbleOffsets;
    byte[] bodyIds;
    byte[] routeIndex;
    byte[][] routeIndexBanks;
    boolean[] effectActive;
    boolean[][] effectFlags;
    boolean[] contactShown;
    boolean[] contactRolled;
    boolean[] flipped;
    boolean[][] flipRows;
    byte[] cooldownTalk;
    byte[][] cooldownTalkBanks;
    byte[] occupiedNode;
    byte[][] occupiedNodeBanks;
    byte[] entityDoor;
    byte[][] entityCells;
    byte[][][] entityCellBanks;
    byte[][] rowEntryPos;
    boolean[] nearPlayer;
    byte[] talkState;
    byte[][] talkStateBanks;
    byte[][] routeNodes;
    byte[][][] routeNodeBanks;
    byte[] actionBeforeReaction;
    short[] durations;
    short[][] durationBanks;
    byte[] spriteType;
    byte[][] typeRows;
    byte[] unitStage;
    byte[][] unitStageBanks;
    byte[] halfWidths;
    short[] posX;
    short[][] posXBanks;
    short[] posY;
    short[][] posYBanks;
    static byte[] nodeOccupant;
    int topMargin;
    boolean panelOpening;
    boolean vibrationAvailable = false;
    static boolean vibrationOn;
    boolean exitAllowed;
    byte[] altItems;
    int boundsWidth;
    byte[] gapTable;
    int[][] pieceWidths;
    int[] bufferWidths;
    boolean waitingForPress;
    int screenWidth;
    int rangeTolerance;
    int[] fixedX;
    int[][] fixedXBanks;
    short spanLeft;
    short arrivalY;
    int[] fixedY;
    int[][] fixedYBanks;
    static String siteUrl;
    static String siteLabel;
    short[][][] baseFrames;
    int partsPerFrame;
    static short[][][] actorShapes;
    short[][] iconSprites;
    byte[][] iconData;
    byte[][] altPartRects;
    static int mapOffsetY;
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
    boolean skipMenuMusic;
    BitmapFont font;
    BitmapFont activeFont;
    String[] propertyValues;
    static int[] rowOffsets;
    Image background;
    int boxHeight;
    Image bottomImage;
    byte selectedRow;
    int labelIndex;
    int doorRectCount;
    int shadowCount;
    byte queueTail;
    int dataPos;
    byte[][] attrRows;
    static int pressedKey;
    int cheatStep;
    static int lastKey;
    boolean keyHandled;
    boolean keyPending;
    int choiceCount;
    int musicTrackCount;
    static int playThreshold = 6;
    byte[][] digitMetrics;
    byte chapter;
    String[] wrappedLines;
    int[] wrappedLineX;
    Image splashImage;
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
    static boolean limitedSound;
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
        cameraReturning = false;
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
        grabFrames = new byte[][]{{13, 14}, {15, 16}, {17, 18}, {19, 20}, {21, 22}, {23, 24}};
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
        siteUrl = null;
        vibrationOn = true;
        soundEnabled = true;
        keyRepeatDelay = 10;
        repeatInterval = 3;
        codeFlags = new boolean[4];
        // Every row has 13 as its second value; only the first value differs (10, 15, 16, 17).
        CODE_KEYS = new byte[][]{{10, 13}, {15, 13}, {16, 13}, {17, 13}};
        rowOffsets = new int[]{1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920};
        pathSuffixKey = new int[]{779120231};
        // The two local arrays are parallel by index, nine entries each; only some sections carry
        // a second name, which ends in an underscore.
        String[] sectionModes = {"WI", "WI", "W", "WI", "W", "W", "W", "W", "WI"};
        String[][] sectionNames = {{"Init"}, {"Point", "point_"}, {"Connect", "connect_"}, {"Route", "route_"},
                {"Crossroad", "crossroad_"}, {"Counter", "counter_"}, {"Flag"}, {"Script"}, {"EndInit"}};
        limitedSound = true;
    }

    public GameScreen() {
        this.colourEffectsOn = true;
        this.shadowsOn = true;
        // The options that default to on here and in the static block (colour effects, shadows,
        // vibration) are offered in the menus.
        this.graphicsOptionsShown = true;
        this.vibrationAvailable = true;
        this.random = new Random();
        this.talkCount = 89;
        this.drawCount = 0;
        // These are four parallel 300-slot buffers; drawCount says how many leading slots are in
        // use, so more than 300 queued draws would overrun them.
        this.drawKeys = new int[300];
        this.drawXs = new int[300];
        this.drawYs = new int[300];
        this.drawFlips = new boolean[300];
        this.slideOffsets = new byte[]{-8, -14, -20, -23, -25};
        this.scrollX = 0;
        this.cameraY = 0;
        this.stepYOffsets = new byte[]{0, 0, -1, -1, -1, -1, -1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1, -1, -1, 0};
        this.shutdownRequested = false;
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
        this.maxPower = 24;
        this.savedGuardAction = -1;
        // Single-bit masks from 1 to 64, that is, bits 0 to 6.
        this.mainItems = new byte[]{1, 2, 4, 8, 16, 32, 64};
        // Each value has the high bit set plus one lower bit: -127 is 0x81, -126 is 0x82, and so
        // on up to -96 as 0xA0.
        this.altItems = new byte[]{-127, -126, -124, -120, -112, -96};
        // Also single bits, in the order 16, 2, 4, 8, 64.
        this.escortMenuSlots = new byte[]{16, 2, 4, 8, 64};
        this.speakerMenuSlots = new byte[]{4};
        this.markerTargetX = 7;
        this.markerTopY = 4;
        this.choosing = false;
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
        this.bubbleDriftX = new byte[]{0, 2, 3, 2, 1, -1, -2, -3, -2, -2, -3, -2, -1};
        this.accelTable = new byte[]{5, 4, 4, 3, 2};
        this.collisionsPaused = false;
        this.seatChosen = false;
        this.extraSizes = null;
        this.baseFrames = null;
        // Rows that start with 2, 3 or 4 always have 3, 4 or 6 bytes respectively; rows that start
        // with 1 vary in length. pauseMenuTable follows the same shapes.
        this.menuTableBase = new byte[][]{{0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {3, 1, 3, 0}, {3, 0, 10, -127},
                {1, 0, 12, 0, 0, 12, 13, 14, 15, 16, 17}, {3, 0, 32, -126}, {3, 0, 33, -125},
                {1, 1, 4, 2, 0, 10, 11, 19, 20, 18}, {2, 11, 0}, {2, 9, 1}, {3, 1, 1, -64}, {4, 1, 1, 8, 7, -2},
                {4, 1, 1, 6, 5, -3}, {3, 0, 25, 0}, {3, 0, 26, 1}, {3, 0, 27, 2}, {3, 0, 28, 3}, {3, 0, 29, 4},
                {3, 0, 30, 5}, {4, 1, 1, 36, 37, -120}, {4, 1, 1, 38, 39, -118}, {4, 1, 1, 40, 41, -119}};
        this.skipMenuMusic = true;
        this.blinkTimerA = 0;
        this.blinkTimerB = 0;
        this.fadeLevel = 51;
        this.fadeDelta = 2;
        this.pauseMenuTable = new byte[][]{{0, 0, 1, 2, 3, 4, 5, 6, 7}, {3, 1, 15, -127}, {3, 1, 16, -124}, {3, 1, 35, -122},
                {4, 1, 1, 20, 19, -3}, {4, 1, 1, 22, 21, -2}, {3, 1, 17, -123}, {3, 18, 1, -64}};
        this.musicTrackCount = -1;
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
     * Skips the active entity. An entity with no action code gets action 1, or 17 (back to its
     * spawn point) when it has no route to walk. Any other entity has
     * its index written into nodeOccupant at the slot from occupiedNode, replacing any earlier index
     * there; one on its way along a route (occupiedNode -1) has no slot to claim. The byte cast
     * keeps an index correct only within 0..127.
     */
    private void assignSlot(int index) {
        if (index == this.activeIndex) {
            return;
        }
        if (this.actionCodes[index] == 0) {
            setAction(index, this.routeNodes[index] == null ? (byte) 17 : (byte) 1);
            return;
        }
        byte slot = this.occupiedNode[index];
        if (slot >= 0) {
            this.nodeOccupant[slot] = (byte) index;
        }
    }

    // Appends a region to doorRects; the optional fifth value is stored only when extra is not negative.
    private void addRegion(int left, int top, int floor, int height, int extra) {
        // The array length, 4 or 5, is how a reader tells whether extra was given.
        if (extra < 0) {
            this.doorRects[this.doorRectCount] = new short[4];
        } else {
            this.doorRects[this.doorRectCount] = new short[5];
            this.doorRects[this.doorRectCount][4] = (short) extra;
        }
        this.doorRects[this.doorRectCount][0] = (short) left;
        this.doorRects[this.doorRectCount][1] = (short) top;
        // Slot 2 holds the bottom edge, not the height; for example, top 40 with height 12 stores
        // 52.
        this.doorRects[this.doorRectCount][2] = (short) (top + height);
        // The stored floor is never below floorLevel.
        if (floor < floorLevel) {
            floor = floorLevel;
        }
        this.doorRects[this.doorRectCount][3] = (short) floor;
        // doorRectCount is the next free index, so doorRects must have room for one more entry each
        // call.
        this.doorRectCount++;
    }

    // Stores the span on the given row with its code, and on the rows above it (up to depth rows) with code + 2000.
    private void addSpan(int code, short startX, short row, short width, int depth) {
        // Each rowSpans row holds (startX, endX, code) triples packed from column 0, ended by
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
        for (col = 0; this.rowSpans[r][col] >= 0; col++) {
        }
        this.rowSpans[r][col] = startX;
        col++;
        // The sum is cut down to a short, so startX + width must stay within short range.
        short endX = (short) (startX + width);
        this.rowSpans[r][col] = endX;
        col++;
        this.rowSpans[r][col] = (short) code;
        // The +2000 offset tells the rows above apart from the span's own row by code alone, for
        // example code 7 becomes 2007.
        int markerCode = code + 2000;
        r--;
        for (; r > stopRow; r--) {
            int upperCol;
            for (upperCol = 0; this.rowSpans[r][upperCol] >= 0; upperCol++) {
            }
            this.rowSpans[r][upperCol] = startX;
            upperCol++;
            this.rowSpans[r][upperCol] = endX;
            upperCol++;
            this.rowSpans[r][upperCol] = (short) markerCode;
        }
    }

    // Adds the entity's horizontal extent to its row and remembers where the entry was placed.
    private void addRowEntry(int index) {
        // posY must be at least floorLevel, because the row is counted up from it; for example,
        // posY 12 with floorLevel 9 gives row 3.
        int row = this.posY[index] - floorLevel;
        int col;
        for (col = 0; this.rowSpans[row][col] >= 0; col++) {
        }
        // The row and the column of the triple's first value are kept so the entry can be found
        // again; both are cast to byte, so they must stay within 127.
        this.rowEntryPos[index][0] = (byte) row;
        this.rowEntryPos[index][1] = (byte) col;
        short center = this.posX[index];
        // The extent is center ± halfWidths[index]; for example, center 60 with 8 gives 52 to 68.
        this.rowSpans[row][col] = (short) (center - this.halfWidths[index]);
        col++;
        this.rowSpans[row][col] = (short) (center + this.halfWidths[index]);
        col++;
        // Entity entries are tagged with index + 1000, so index 3 is stored as 1003.
        this.rowSpans[row][col] = (short) (index + 1000);
    }



	/**
	 * Loads the entities of the current level from the "/lu<resourceId>.png" resource. Byte 0
	 * holds the entity count, and records start at index 1. Per-level arrays live in the *Banks
	 * tables, so they are allocated only on the first visit and reused after that. The working
	 * fields alias the bank row for roomIndex, so changes made during play stay with the level.
	 * The other per-entity arrays are rebuilt on every call.
	 */
	private void loadLevelEntities() {
		byte resourceId = roomHeaders[chapter][roomIndex][3];
		int offset = 1, type3Count = 0;
		byte[] levelData = readResource("/lu" + resourceId + ".png", -1);
		actorCount = levelData[0];
		// A non-null spriteType bank means this level was loaded before.
		boolean loaded = typeRows[roomIndex] != null;
		if (!loaded) {
			actionCodeBanks[roomIndex] = new byte[actorCount];
			actionIdBanks[roomIndex] = new byte[actorCount];
			frameRows[roomIndex] = new byte[actorCount];
			frameTimerBanks[roomIndex] = new byte[actorCount];
			frameIndexBanks[roomIndex] = new byte[actorCount];
			typeRows[roomIndex] = new byte[actorCount];
			routeIndexBanks[roomIndex] = new byte[actorCount];
			talkStateBanks[roomIndex] = new byte[actorCount];
			occupiedNodeBanks[roomIndex] = new byte[actorCount];
			routeNodeBanks[roomIndex] = new byte[actorCount][];
			entityCellBanks[roomIndex] = new byte[actorCount][3];
			for (int entity = 0; entity < actorCount; entity++) {
				// Slots 0 and 1 start at -1 and slot 2 starts at 0.
				entityCellBanks[roomIndex][entity][0] = -1;
				entityCellBanks[roomIndex][entity][1] = -1;
			}
			frameSequenceBanks[roomIndex] = new byte[actorCount][];
			flipRows[roomIndex] = new boolean[actorCount];
			posXBanks[roomIndex] = new short[actorCount];
			posYBanks[roomIndex] = new short[actorCount];
			stepsLeftBanks[roomIndex] = new short[actorCount];
			velXBanks[roomIndex] = new int[actorCount];
			velYBanks[roomIndex] = new int[actorCount];
			fixedXBanks[roomIndex] = new int[actorCount];
			fixedYBanks[roomIndex] = new int[actorCount];
			cooldownTalkBanks[roomIndex] = new byte[actorCount];
			durationBanks[roomIndex] = new short[actorCount];
			effectFlags[roomIndex] = new boolean[actorCount];
			unitStageBanks[roomIndex] = new byte[actorCount];
		}
		posX = posXBanks[roomIndex];
		posY = posYBanks[roomIndex];
		flipped = flipRows[roomIndex];
		actionCodes = actionCodeBanks[roomIndex];
		actionIds = actionIdBanks[roomIndex];
		currentFrame = frameRows[roomIndex];
		frameTimers = frameTimerBanks[roomIndex];
		frameIndex = frameIndexBanks[roomIndex];
		halfWidths = new byte[actorCount];
		bubbleOffsets = new byte[actorCount];
		spriteType = typeRows[roomIndex];
		frameSequences = frameSequenceBanks[roomIndex];
		rowEntryPos = new byte[actorCount][2];
		cellSlots = new byte[actorCount];
		attrData = new byte[actorCount];
		velX = velXBanks[roomIndex];
		velY = velYBanks[roomIndex];
		fixedX = fixedXBanks[roomIndex];
		fixedY = fixedYBanks[roomIndex];
		routeIndex = routeIndexBanks[roomIndex];
		routeNodes = routeNodeBanks[roomIndex];
		occupiedNode = occupiedNodeBanks[roomIndex];
		stepsLeft = stepsLeftBanks[roomIndex];
		entityCells = entityCellBanks[roomIndex];
		nearPlayer = new boolean[actorCount];
		entityDoor = new byte[actorCount];
		bodyIds = new byte[actorCount];
		talkState = talkStateBanks[roomIndex];
		engaged = new boolean[actorCount];
		bubblePhases = new byte[actorCount][];
		bubbleX = new short[actorCount][];
		bubbleY = new short[actorCount][];
		durations = durationBanks[roomIndex];
		actionBeforeReaction = new byte[actorCount];
		cooldownTalk = cooldownTalkBanks[roomIndex];
		// The action queue holds at most 5 entries and is emptied on every load.
		reactionQueue = new byte[5];
		queueTail = 0;
		queueHead = 0;
		reactionState = new byte[actorCount];
		unitStage = unitStageBanks[roomIndex];
		effectActive = effectFlags[roomIndex];
		entityState = new byte[actorCount];
		contactRolled = new boolean[actorCount];
		contactShown = new boolean[actorCount];
		ambushSlot = 0;
		speakerSeat = -1;

		// level visited before: entity data is kept in the banks, the resource is only skipped over
		if (loaded) {
			// The cursor offset must step over exactly as many bytes per type as the first-visit reader
			// consumes. That is 2 for types 0, 3 and 4, 1 for types 1, 6 and 7, and 5 for type 2.
			// Otherwise every later record is read out of alignment.
			for (int entity = 0; entity < actorCount; entity++) {
				byte type = spriteType[entity];
				// A guard sent away (stored -1, a type-6 record in the resource) skips its node byte
				// in addition to the type byte; a type that is negative in the resource has none.
				if (type < 0 && levelData[offset] >= 0) {
					offset++;
				}
				offset++;
				switch (type) {
				case 0:
					offset += 2;
					// In game mode 2 the entity keeps its saved position instead of being moved to
					// the door.
					if (gameMode == 2) {
						break;
					}
					// place at the centre of the door whose id matches previousRoom
					for (int j = 0; j < doorRects.length; j++) {
						short objectIndex = doorRects[j][0];
						if (((roomObjects[objectIndex][0] & 0x20) != 0)
								&& ((roomObjects[objectIndex][0] & 0xf) == previousRoom)) {
							// Horizontal centre of the door, one unit below its [3] edge. For
							// example, with left 40 and right 72 this gives 40 + (32 >> 1) = 56.
							posX[entity] = (short) (doorRects[j][1] + (((doorRects[j][2] - doorRects[j][1]) >> 1)));
							posY[entity] = (short) (doorRects[j][3] + (1));
							break;
						}
					}
					computeBounds(1);
					break;
				case 1: {
					offset++;
					byte node = occupiedNode[entity];
					// Only a non-negative node index is mapped back to its entity.
					if (node >= 0) {
						nodeOccupant[node] = (byte) entity;
					}
					computeBounds(9);
					break;
				}
				case 2: {
					cellSlots[entity] = levelData[offset++];
					attrData[entity] = levelData[offset++];
					computeBox(11, (int) cellSlots[entity]);
					offset++;
					byte node = occupiedNode[entity];
					// A partner saved mid-talk (22) keeps its node free, as releaseSlot left it.
					if (node >= 0 && actionCodes[entity] != 22) {
						nodeOccupant[node] = (byte) entity;
					}
					// The byte cast wraps doubled values outside -128..127. For example, 20
					// becomes 40, but 70 becomes -116.
					bodyIds[entity] = (byte) ((levelData[offset++]) << 1);
					offset++;
					break;
				}
				case 3:
					offset += 2;
					computeBounds(28);
					// type3Count counts type-3 entities and sets the size of ambushTimers and ambushStates.
					type3Count++;
					break;
				case 4:
					offset += 2;
					computeBounds(29);
					break;
				case 6: {
					offset++;
					byte node = occupiedNode[entity];
					if (node >= 0) {
						nodeOccupant[node] = (byte) entity;
					}
					bodyIds[entity] = 98;
					attrData[entity] = 63;
					computeBounds(45);
					unitStage[entity] = 1;
					break;
				}
				case 7:
					speakerSeat = levelData[offset++];
					attrData[entity] = 4;
					bodyIds[entity] = 99;
					speakerEntity = entity;
					// The player record skips the shared placement below, so it gets no drop row,
					// floor clamp or row entry.
					continue;
				default:
					continue;
				}
				halfWidths[entity] = (byte) (boundsWidth >> 1);
				bubbleOffsets[entity] = (byte) boundsHeight;
				if (type == 2 || type == 6) {
					updateEngagement(entity);
				}
				// An entity placed above floorLevel is pulled down onto it.
				if ((posY[entity] - floorLevel) < 0) {
					posY[entity] = (short) floorLevel;
				}
				addRowEntry(entity);
			}
			ambushStates = new byte[type3Count];
			ambushTimers = new byte[type3Count];
			return;
		}
		// first visit: read the entities from the level resource
		for (int entity = 0; entity < actorCount; entity++) {
			flipped[entity] = false;
			setAction(entity, (byte) -1);
			byte type = levelData[offset++];
			spriteType[entity] = type;
			switch (type) {
			case 0:
				if (!this.chapterStarting) {
					offset += 2;
					for (int j = 0; j < doorRects.length; j++) {
						short objectIndex = doorRects[j][0];
						if (((roomObjects[objectIndex][0] & 0x20) != 0)
								&& ((roomObjects[objectIndex][0] & 0xf) == previousRoom)) {
							posX[entity] = (short) (doorRects[j][1] + (((doorRects[j][2] - doorRects[j][1]) >> 1)));
							posY[entity] = (short) (doorRects[j][3] + (1));
							break;
						}
					}
				} else {
					posX[entity] = (short) (cellWidth * levelData[offset++]);
					posY[entity] = (short) (cellHeight * levelData[offset++]);
				}
				computeBounds(1);
				break;
			case 1: {
				byte node = levelData[offset++];
				occupiedNode[entity] = node;
				// The node index indexes nodeOccupant and nodePositions unchecked, so it must be a
				// valid node.
				nodeOccupant[node] = (byte) entity;
				posX[entity] = nodePositions[node][0];
				posY[entity] = nodePositions[node][1];
				computeBounds(9);
				break;
			}
			case 2: {
				cellSlots[entity] = levelData[offset++];
				attrData[entity] = levelData[offset++];
				computeBox(11, (int) cellSlots[entity]);
				byte node = levelData[offset++];
				occupiedNode[entity] = node;
				nodeOccupant[node] = (byte) entity;
				posX[entity] = nodePositions[node][0];
				posY[entity] = nodePositions[node][1];
				bodyIds[entity] = (byte) ((levelData[offset++]) << 1);
				unitStage[entity] = levelData[offset++];
				break;
			}
			case 3:
				// Grid cell times cell size. For example, cell 3 with cellWidth 16 gives x = 48.
				posX[entity] = (short) (levelData[offset++] * cellWidth);
				posY[entity] = (short) (levelData[offset++] * cellHeight);
				computeBounds(28);
				type3Count++;
				break;
			case 4:
				posX[entity] = (short) (levelData[offset++] * cellWidth);
				posY[entity] = (short) (levelData[offset++] * cellHeight);
				computeBounds(29);
				break;
			case 6: {
				byte node = levelData[offset++];
				occupiedNode[entity] = node;
				nodeOccupant[node] = (byte) entity;
				posX[entity] = nodePositions[node][0];
				posY[entity] = nodePositions[node][1];
				bodyIds[entity] = 98;
				attrData[entity] = 63;
				computeBounds(45);
				unitStage[entity] = 1;
				break;
			}
			case 7:
				speakerSeat = levelData[offset++];
				speakerEntity = entity;
				bodyIds[entity] = 99;
				attrData[entity] = 4;
				continue;
			default:
				break;
			}
			halfWidths[entity] = (byte) (boundsWidth >> 1);
			bubbleOffsets[entity] = (byte) boundsHeight;
			if (type == 2 || type == 6) {
				updateEngagement(entity);
			}
			// The action stays -1 while the record is read and is set to 0 only once the entity is
			// placed.
			setAction(entity, (byte) 0);
			if ((posY[entity] - floorLevel) < 0) {
				posY[entity] = (short) floorLevel;
			}
			addRowEntry(entity);
		}
		ambushStates = new byte[type3Count];
		ambushTimers = new byte[type3Count];
	}



    private void loadRoom() {
        tileMap = null;
        byte mapId = roomHeaders[chapter][roomIndex][0];
        // At most 256 object records per file; one more overflows this buffer.
        byte[][] objBuffer = new byte[256][];
        int objects = 0;
        byte[] objectBytes = readResource("/o" + roomHeaders[chapter][roomIndex][1] + ".png", -1);
        for (int j = 0; j < objectBytes.length; ) {
            byte recordFlags = objectBytes[j++];
            byte entryCount = objectBytes[j++];
            int size;
            if ((recordFlags & 0x40) != 0) {
                // Record length including the two header bytes. An animated record has 11 bytes of
                // header and anchor data plus 3 per frame, so entryCount 2 gives 17. A plain record has
                // 4 header bytes plus 3 per entry, so entryCount 2 gives 10.
                size = ((entryCount + 1) * 3) + 8;
            } else {
                size = (entryCount * 3) + 4;
            }
            objBuffer[objects] = new byte[size];
            objBuffer[objects][0] = recordFlags;
            objBuffer[objects][1] = entryCount;
            for (int k = 2; k < size; k++) {
                objBuffer[objects][k] = objectBytes[j++];
            }
            objects++;
        }
        byte[][] typeRecords = new byte[objects][];
        for (int j = 0; j < objects; j++) {
            int size = objBuffer[j].length;
            typeRecords[j] = new byte[size];
            for (int l = 0; l < size; l++) {
                typeRecords[j][l] = objBuffer[j][l];
            }
        }
        byte[] map = readResource("/" + mapId + "_obj.png", -1);

        int rowCount = map[2] + 1;
        // Top y of span row 0, which puts the last span row one cell above the map bottom. For
        // example, 10 rows of 16 px with map[2] = 19 give 20 rows and floor = 160 - 36 + 1 = 125,
        // so the last row is at y 144.
        int floor = (map[1] * cellHeight) - (rowCount + cellHeight) + 1;
        // Twenty triples fit in each row.
        rowSpans = new short[rowCount][60];

        for (int j = 0; j < rowSpans.length; j++) {
            for (int k = 0; k < rowSpans[0].length; k++) {
                rowSpans[j][k] = -1;
            }
        }

        byte numX = map[0];
        byte numY = map[1];

        mapPixelWidth = numX * cellWidth;
        mapPixelHeight = (numY * cellHeight);
        floorLevel = floor;

        tileMap = new byte[numX][numY];
        int cADiff = screenHeight - mapPixelHeight;
        if (cADiff > 0) {
            // A map shorter than the view is centred, and cameraY then goes negative.
            mapOffsetY = (cADiff) >> 1;
        } else {
            mapOffsetY = 0;
        }
        cameraY = -cADiff;
        scrollX = 0;

        int numObjs = (map.length - 3) / 3;
        short placements[][] = new short[numObjs][3];

        roomObjects = new short[numObjs][];
        int cursor = 3;
        for (int j = 0; j < numObjs; j++) {
            // After the 3-byte header, map entries are (cell x, cell y, type index) triples,
            // scaled to pixels here. Bytes are signed, so cells above 127 come out negative.
            placements[j][0] = (short) ((map[cursor]) * cellWidth);
            cursor++;
            placements[j][1] = (short) ((map[cursor]) * cellHeight);
            cursor++;
            placements[j][2] = (short) map[cursor];
            cursor++;
        }

        byte mapCells[] = readResource("/" + mapId + "_map.png", -1);

        int cellIndex = 0;
        // The map file is stored row by row, with x varying fastest.
        for (int j = 0; j < tileMap[0].length; j++) {
            for (int l = 0; l < tileMap.length; l++) {
                tileMap[l][j] = mapCells[cellIndex++];
            }
        }

        // No row index equals Integer.MIN_VALUE.
        animTickBit = Integer.MIN_VALUE;

        int eventCount = 0;
        int groupCount = 0;
        doorRects = new short[20][];
        doorRectCount = 0;

        actionSlots = new byte[4][6];
        actionSlots[0][0] = -1;
        actionSlots[1][0] = -1;
        actionSlots[2][0] = -1;
        actionSlots[3][0] = -1;

        actionSlots[0][4] = -18;
        actionSlots[1][4] = -18;
        actionSlots[2][4] = -18;
        actionSlots[3][4] = -18;

        promptOffered = new boolean[4];
        promptInUse = new boolean[4];
        actionSlotShown = new boolean[4];
        actionSlotY = new short[4];
        actionSlotY[0] = -1;
        actionSlotY[1] = -1;
        actionSlotY[2] = -1;
        actionSlotY[3] = -1;

        tickMasks = new int[typeRecords.length];
        animFrameIndex = new byte[typeRecords.length];
        frameCount = new byte[typeRecords.length];

        spriteDefs = new short[typeRecords.length][];
        animationFlags = new byte[typeRecords.length];
        backgroundObjects = new short[placements.length + 1];
        seatOccupants = new byte[placements.length][];
        gapTable = new byte[placements.length];

        spriteFrames = new short[typeRecords.length][][];
        blendDone = new boolean[typeRecords.length];
        shadeLevels = new byte[typeRecords.length];

        objectOffsetY = new byte[placements.length];

        int objectIndex = -1;

        objectTypeCount = 0;
        // Image indices taken from iconSprites[4] must be below 65.
        boolean loadImages[] = new boolean[65];

        short spriteQueue[] = new short[placements.length];
        int queuedCount = 0;

        while (++objectIndex != placements.length) {

            short typeIndex = placements[objectIndex][2];

            if (objectTypeCount < typeIndex) {
                objectTypeCount = typeIndex;
            }

            byte[] objData = typeRecords[typeIndex];

            cursor = 0;

            int objFlags = objData[cursor++];

            // animated object: colour code, sprite list and frame offsets around a base point
            if ((objFlags & 0x40) != 0) {

                byte entryCount = objData[cursor++];

                frameCount[typeIndex] = entryCount;

                int size = (entryCount + 1) * 2 + 3;
                // Layout: [0] flags, [2] type index, [3] and [4] anchor x and y, then an x, y pair
                // per frame. [1] stays 0.
                roomObjects[objectIndex] = new short[size];
                roomObjects[objectIndex][0] = (short) objFlags;

                byte occupied = objData[cursor++];
                byte animation = objData[cursor++];

                // Animation 5 is kept only when colourEffectsOn is set; otherwise it becomes 0.
                if (!colourEffectsOn && animation == 5) {
                    animation = 0;
                }

                animationFlags[typeIndex] = animation;

                // Bytes are signed; adding 256 reads them as 0..255.
                int value = objData[cursor++];
                if (value < 0) {
                    value += 256;
                }
                int colourcode = value << 8;

                value = objData[cursor++];
                if (value < 0) {
                    value += 256;
                }
                colourcode |= value;

                value = objData[cursor++];
                if (value < 0) {
                    value += 256;
                }
                int low = value << 8;

                value = objData[cursor++];
                if (value < 0) {
                    value += 256;
                }
                low |= value;

                // Four bytes form one 32-bit value, high byte first: 0x12, 0x34, 0x56, 0x78 give
                // 0x12345678.
                tickMasks[typeIndex] = colourcode << 16 | low;

                animFrameIndex[typeIndex] = 1;
                roomObjects[objectIndex][2] = typeIndex;

                short placeX = placements[objectIndex][0];
                short placeY = placements[objectIndex][1];

                short iconOffset = (short) objData[cursor++];
                if (iconOffset < 0) {
                    iconOffset += 256;
                }

                loadImages[iconSprites[4][iconOffset]] = true;

                short anchorX = (short) (placeX + objData[cursor++]);
                short anchorY = (short) (placeY + objData[cursor++]);

                // Per-type arrays are indexed by type, so when several objects share a type, the
                // last one placed wins.
                spriteDefs[typeIndex] = new short[entryCount + 1];
                int spriteDefsItr = 1;
                spriteDefs[typeIndex][0] = iconOffset;
                roomObjects[objectIndex][3] = anchorX;
                roomObjects[objectIndex][4] = anchorY;

                for (int slot = 5; slot < size; slot++) {

                    short frame = (short) objData[cursor++];
                    if (frame < 0) {
                        frame += 256;
                    }

                    loadImages[iconSprites[4][frame]] = true;

                    int px = anchorX + objData[cursor++];
                    int py = anchorY + objData[cursor++];

                    spriteDefs[typeIndex][spriteDefsItr++] = frame;
                    roomObjects[objectIndex][slot] = (short) px;
                    slot++;
                    roomObjects[objectIndex][slot] = (short) py;
                }

                if (animation > 4) {
                    // Types with animation above 4 get buildSprite after the images load. A type
                    // used by several objects is queued once per object.
                    spriteQueue[queuedCount++] = typeIndex;
                }

                short left = roomObjects[objectIndex][3];
                // Row of the sprite's lower edge relative to floor; a negative value means it lies
                // above the span area.
                short spanRow = (short) (roomObjects[objectIndex][4] - floor + iconSprites[3][spriteDefs[typeIndex][0]]);
                short width = iconSprites[2][spriteDefs[typeIndex][0]];

                if ((objFlags & 0x3F) != 0) {
                    addRegion(objectIndex, left, spanRow + floor, width, -1);
                }

                // Objects above the span area are forced into the 0x80 group. They get no span in
                // their own row, only a row-0 span tagged 1 when 0x20 is set, and they join
                // backgroundObjects.
                if (spanRow < 0) {
                    objFlags |= 0x80;
                    roomObjects[objectIndex][0] = (short) objFlags;
                }

                if ((objFlags & 0x80) == 0 && spanRow >= 0) {
                    addSpan(objectIndex, left, spanRow, width, occupied);
                } else if ((objFlags & 0x20) != 0) {
                    addSpan(objectIndex, left, (short) 0, width, 1);
                }

                if ((objFlags & 0x80) != 0) {
                    backgroundObjects[eventCount++] = (short) objectIndex;
                }

                continue;
            }

            byte entryCount = objData[cursor++];
            int size = entryCount * 3 + 3;
            // Layout: [0] flags, [1] entry count, [2] segment group or -1, then (frame, x, y)
            // triples from index 3.
            roomObjects[objectIndex] = new short[size];
            byte occupied = objData[cursor++];
            objectOffsetY[objectIndex] = objData[cursor++];
            roomObjects[objectIndex][0] = (short) objFlags;
            roomObjects[objectIndex][1] = entryCount;

            short objX = placements[objectIndex][0];
            short objY = placements[objectIndex][1];

            // each entry: frame, then offsets relative to the previous entry
            for (int slot = 3; slot < size; slot++) {

                short objectFrame = (short) objData[cursor++];
                if (objectFrame < 0) {
                    objectFrame += 256;
                }
                loadImages[iconSprites[4][objectFrame]] = true;
                // Offsets accumulate. An object at (32, 48) with entry offsets (4, 0) and (8, -2)
                // yields (36, 48) and (44, 46).
                objX += objData[cursor++];
                objY += objData[cursor++];

                roomObjects[objectIndex][slot] = objectFrame;
                slot++;
                roomObjects[objectIndex][slot] = objX;
                slot++;
                roomObjects[objectIndex][slot] = objY;
            }

            short spanWidth = computeSpan(objectIndex);
            // spanLeft must be read after computeSpan, whose return value is the width used below.
            short spanX = spanLeft;

            // y of the first entry.
            short top = roomObjects[objectIndex][5];
            short spanRow = (short) (top - floor + iconSprites[3][roomObjects[objectIndex][3]]);

            if ((objFlags & 0x3F) != 0) {
                if ((objFlags & 0x20) == 0 && (objFlags & 0x01) != 0) {
                    // With 0x01 set and 0x20 clear, the region starts 3 px below the top and is 3
                    // px shorter than the sprite.
                    addRegion(objectIndex, spanX, top + 3, spanWidth, iconSprites[3][roomObjects[objectIndex][3]] - 3);
                } else {
                    addRegion(objectIndex, spanX, spanRow + floor, spanWidth, -1);
                }
            }

            if (spanRow < 0) {
                objFlags |= 0x80;
                roomObjects[objectIndex][0] = (short) objFlags;
            }

            if ((objFlags & 0x80) == 0 && spanRow >= 0) {
                addSpan(objectIndex, spanX, spanRow, spanWidth, occupied);
            } else if ((objFlags & 0x20) != 0) {
                addSpan(objectIndex, spanX, (short) 0, spanWidth, 1);
            }

            if ((objFlags & 0x80) != 0) {
                backgroundObjects[eventCount++] = (short) objectIndex;
            }

            if ((objFlags & 0x40) == 0 && (objFlags & 0x06) != 0) {

                roomObjects[objectIndex][2] = (short) groupCount;

                // One segment per 1.5 cells of width, at least one. With cellWidth 16 and width
                // 100, that gives 100 / 24 = 4 segments and a gap of 100 / 4 + 1 = 26.
                int segmentCount = spanWidth / (cellWidth + (cellWidth >> 1));
                if (segmentCount == 0) {
                    segmentCount = 1;
                }

                gapTable[objectIndex] = (byte) ((spanWidth / segmentCount) + 1);

                seatOccupants[groupCount] = new byte[segmentCount];

                for (int j = 0; j < segmentCount; j++) {
                    seatOccupants[groupCount][j] = -1;
                }

                groupCount++;
                continue;
            }
            roomObjects[objectIndex][2] = -1;
        }

        // backgroundObjects ends with -1.
        backgroundObjects[eventCount] = -1;
        // objectTypeCount becomes the highest type index used plus one.
        objectTypeCount++;

        // Rows are sorted before the record reading and the image loading run.
        sortRows();

        if (gameMode != 2) {
            loadLevelEntities();
        }

        images = null;

        int imageCount = loadImages.length;
        images = new Image[imageCount];

        // Image iconSprites[4][1] is loaded on every level.
        loadImages[iconSprites[4][1]] = true;

        for (int imageIndex = 0; imageIndex < imageCount; imageIndex++) {
            if (loadImages[imageIndex]) {

                // Once colourEffectsOn is set, images above 59 are not read from file. Instead buildColorLookup
                // gets the index and the number of frames, counted from 1 up, that refer to it.
                if (imageIndex > 59 && colourEffectsOn) {

                    int frameRefs = 0;
                    int spriteCount = iconSprites[0].length;
                    for (int i = 1; i < spriteCount; i++) {
                        if (iconSprites[4][i] == imageIndex) {
                            frameRefs++;
                        }
                    }

                    buildColorLookup(imageIndex, frameRefs);

                    continue;
                }

                try {

                    String file = "/c" + imageIndex + ".png";

                    // Images 0, 2, 5, 63 and 64 get an opaque copy on black; the rest are used as
                    // loaded.
                    if (imageIndex > 0 && imageIndex != 2 && imageIndex != 5 && imageIndex != 63 && imageIndex != 64) {
                        images[imageIndex] = ResourceLoader.loadImage(file);
                    } else {
                        // draw onto an opaque black background
                        Image source = ResourceLoader.loadImage(file);

                        images[imageIndex] = Image.createImage(source.getWidth(), source.getHeight());

                        Graphics g = images[imageIndex].getGraphics();

                        g.setColor(0x00000000);
                        g.fillRect(0, 0, source.getWidth(), source.getHeight());
                        g.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }

                } catch (Exception e) {
                    // A failed load leaves the slot null, and the loop goes on with the next
                    // image.
                    System.out.println("Can't load png constructor");
                    e.printStackTrace();
                }
            }
        }

        if (colourEffectsOn) {

            for (int entry = 0; entry < queuedCount; entry++) {
                buildSprite(spriteQueue[entry]);
            }

            // Every entry is marked blendDone, so tickTimers skips all of them.
            for (int i = 0; i < blendDone.length; i++) {
                blendDone[i] = true;
            }
        }
    }

    private void finishLoading() {
        gameMode = 8;
        errorLines = null;

        pauseTime = 1;
    }

    private void buildShadowFrames() {

        // Once rleFrames exist, only the layer speeds are recomputed, and entry 0 stays 0.
        if (rleFrames != null) {
            int layerTotal = shearDivisors.length;
            shearDivisors = null;
            shearDivisors = new byte[layerTotal];
            for (int layer = 1; layer < layerTotal; layer++) {
                // The width left after the offset is spread over twice the frame count: mapPixelWidth
                // 320, offset 32 and 6 frames give 24. The byte cast wraps results above 127.
                shearDivisors[layer] = (byte) ((mapPixelWidth - frameWidths[layer]) / (rleFrames[layer].length << 1));
            }
            return;
        }

        partsPerFrame = 11;

        int baseCount = baseFrames.length;
        int extraCount = actorShapes.length;

        baseFrameCount = baseCount;

        // Entry 0 of actorShapes is skipped, giving extraCount - 1 extra entries. Base entries need at
        // least 11 slots and extra entries at least 15.
        short frames[][][] = new short[baseCount + extraCount - 1][partsPerFrame][3];

        int entry;

        for (entry = 0; entry < baseCount; entry++) {
            for (int i = 0; i < 11; i++) {
                frames[entry][i][0] = baseFrames[entry][i][0];
                frames[entry][i][1] = baseFrames[entry][i][1];
                frames[entry][i][2] = baseFrames[entry][i][2];
            }
        }

        // extra frames are appended mirrored vertically: slots 0..4 and slot 14
        int extra = 1;

        while (extra < extraCount) {

            int slot = 0;
            while (slot < 5) {
                frames[entry][slot][0] = actorShapes[extra][slot][0];
                frames[entry][slot][1] = (short) (-actorShapes[extra][slot][1]);
                frames[entry][slot][2] = actorShapes[extra][slot][2];
                slot++;
            }

            int sourceSlot = 14;
            while (sourceSlot < 15) {
                // Slot 14 lands in slot 5; slots 6 to 10 of extra entries stay 0.
                frames[entry][slot][0] = actorShapes[extra][sourceSlot][0];
                frames[entry][slot][1] = (short) (-actorShapes[extra][sourceSlot][1]);
                frames[entry][slot][2] = actorShapes[extra][sourceSlot][2];
                sourceSlot++;
                slot++;
            }

            extra++;
            entry++;
        }

        buildRleFrames(frames);
    }

    /**
     * Steps leaveStep from -1 to 0 to 1 and sets a move target at each step.
     */
    private void stepPartnerLeave() {
        int left;
        int right;
        int halfWidth;
        int targetX;
        if (flipped[partner]) {
            left = posX[partner];
            halfWidth = (halfWidths[partner]);

            // Reduces to scrollX + screenWidth, the right screen edge; the other branch uses
            // scrollX as the left edge. targetX then lies halfWidth beyond that edge.
            right = left + (screenWidth - (left - scrollX));
            targetX = right + halfWidth;

        } else {
            right = posX[partner];
            halfWidth = -(halfWidths[partner]);

            left = right - (right - scrollX);
            targetX = left + halfWidth;
        }
        switch (leaveStep) {
            case -1:
                leaveStep++;

                byte zone = rowEntryPos[partner][0];

                boolean found = findZone(zone, left, right);

                if (found) {
                    // The search for a free row moves away from the middle: downward from rows at
                    // or below the middle, upward otherwise. It stops at the first row without a
                    // marker.
                    int middle = (rowSpans.length >> 1);
                    int step;
                    if (middle <= zone) {
                        step = 1;
                    } else {
                        step = -1;
                    }
                    int row = zone + step;
                    while (hasMarker(row)) {
                        row += step;
                    }

                    int edge;
                    if (halfWidth > 0) {
                        edge = foundZoneStart;
                    } else {
                        edge = foundZoneEnd;
                    }

                    // Returns with leaveStep at 0, so the next call runs case 0.
                    setVelocityTo(partner, edge - halfWidth, row + floorLevel);
                    return;
                }
                // falls through

            case 0:

                // When no zone is found, both steps run in one call and leaveStep ends at 1.
                leaveStep++;
                setVelocityTo(partner, targetX, posY[partner]);
                break;

            default:
                break;
        }
    }

    /**
     * Places unit beside unit 0, on the side unit already stands on, spaced by both halfWidths
     * values. For example, unit 0 at 100 with 8 and unit at 50 with 6 give 86.
     */
    private void placeUnit(int unit) {

        byte leaderState = actionIds[0];
        short leaderX = posX[0];
        short unitX = posX[unit];
        byte leaderHalf = halfWidths[0];
        byte unitHalf = halfWidths[unit];
        int targetX;
        if (unitX < leaderX) {
            targetX = leaderX - leaderHalf - unitHalf;
        } else {
            targetX = leaderX + leaderHalf + unitHalf;
        }

        // The unit moves to the other side if it would leave the map. The right-edge check runs
        // last and wins if both sides fail.
        if (targetX - unitHalf < 0) {
            targetX = leaderX + leaderHalf + unitHalf;
        }
        if (targetX + unitHalf > mapPixelWidth) {
            targetX = leaderX - leaderHalf - unitHalf;
        }

        if (leaderState != 4) {
            boolean found = true;
            byte row = rowEntryPos[0][0];

            int unitLeft = targetX - unitHalf;
            int unitRight = targetX + unitHalf;

            int col = 0;
            int rowLength = rowSpans[0].length;
            while (col < rowLength) {
                short spanStart = rowSpans[row][col];
                col++;
                if (spanStart < 0) {
                    col++;
                    col++;
                    continue;
                }
                short spanEnd = rowSpans[row][col];
                col++;
                short tag = rowSpans[row][col];
                col++;

                // Spans tagged 1000 to 1999 do not block placement.
                if (tag < 1000 || tag >= 2000) {
                    // Inclusive interval overlap.
                    if ((unitLeft <= spanStart && unitRight >= spanStart) || (unitLeft <= spanEnd && unitRight >= spanEnd) || (unitLeft >= spanStart && unitRight <= spanEnd) || (unitLeft <= spanStart && unitRight >= spanEnd)) {
                        found = false;
                        break;
                    }
                }
            }
            // If unit 0's row is clear, unit takes unit 0's y. Otherwise unit keeps its own y and
            // setFrame(0, 1) runs.
            if (found) {
                setVelocityTo(unit, targetX, posY[0]);
                grabLaneY = posY[0];
                grabHeldY = grabLaneY;
            } else {

                grabLaneY = posY[unit];
                grabHeldY = grabLaneY;
                setVelocityTo(unit, targetX, grabLaneY);
                setFrame(0, (byte) 1);
            }

        } else {

            byte door = entityDoor[0];
            short doorY = doorRects[door][3];
            short leaderY = posY[0];

            // y is at least the door rect's [3] value plus 2.
            if (doorY > leaderY) {
                setVelocityTo(unit, targetX, doorY + 2);
            } else {
                setVelocityTo(unit, targetX, leaderY);
            }
        }

        setFrame(unit, (byte) 1);
    }

    private void setVelocityTo(int entity, int targetX, int targetY) {

        short startX = posX[entity];
        short startY = posY[entity];

        // Clamped only at the last span row.
        if (targetY - floorLevel >= rowSpans.length) {
            targetY = (rowSpans.length - 1 + floorLevel);
        }

        int dx = targetX - startX;
        int dy = targetY - startY;

        // number of steps: the larger of |dx| / 3 and |dy| / 2
        int stepsX = (dx / 3);
        // For example, dx 30 and dy -8 give max(10, 4) = 10 steps, velX = 3 << 16 and velY =
        // -52428, about -0.8 px. Division truncates, so |dx| < 3 with |dy| < 2 gives 0 steps.
        if (stepsX < 0) {
            stepsX = -stepsX;
        }
        int steps = (dy / 2);
        if (steps < 0) {
            steps = -steps;
        }
        if (stepsX > steps) {
            steps = stepsX;
        }

        int numSteps = steps;

        // The byte cast wraps step counts above 127; setPathTarget stores them without it.
        stepsLeft[entity] = (short) (byte) numSteps;

        // With no steps, velocity, fixed position and facing keep their old values.
        if (numSteps == 0) {
            return;
        }

        // 16.16 fixed-point step per tick
        if (dx == 0) {
            velX[entity] = 0;
        } else {
            // dx and dy must stay within ±32767 for the shift to fit an int.
            velX[entity] = (dx << 16) / numSteps;
        }

        if (dy == 0) {
            velY[entity] = 0;
        } else {
            velY[entity] = (dy << 16) / numSteps;
        }

        // Facing changes only on horizontal movement; true means moving right.
        if (dx > 0) {
            flipped[entity] = true;
        } else if (dx < 0) {
            flipped[entity] = false;
        }

        fixedX[entity] = (startX << 16);
        fixedY[entity] = (startY << 16);
    }

    /**
     * Same step calculation as setVelocityTo, aimed at the given node and without row clamping. A negative
     * node takes the current node of the entity's route in routeNodes.
     */
    private void setPathTarget(int entity, int node) {

        short startX = posX[entity];
        short startY = posY[entity];
        if (node < 0) {
            node = routeNodes[entity][routeIndex[entity]];
        }

        short targetX = nodePositions[node][0];
        short targetY = nodePositions[node][1];

        int dx = targetX - startX;
        int dy = targetY - startY;

        int stepsX = (dx / 3);
        if (stepsX < 0) {
            stepsX = -stepsX;
        }
        int steps = (dy / 2);
        if (steps < 0) {
            steps = -steps;
        }
        if (stepsX > steps) {
            steps = stepsX;
        }

        int numSteps = steps;

        stepsLeft[entity] = (short) numSteps;

        if (numSteps == 0) {
            return;
        }

        if (dx == 0) {
            velX[entity] = 0;
        } else {
            velX[entity] = (dx << 16) / numSteps;
        }

        if (dy == 0) {
            velY[entity] = 0;
        } else {
            velY[entity] = (dy << 16) / numSteps;
        }

        if (dx > 0) {
            flipped[entity] = true;
        } else if (dx < 0) {
            flipped[entity] = false;
        }

        fixedX[entity] = (startX << 16);
        fixedY[entity] = (startY << 16);
    }

    /**
     * Moves entity only if every row from its current row to the target row, both included, has no
     * tag-1000 span overlapping entity's extent. Returns false and leaves entity in place otherwise.
     */
    private boolean tryMoveTo(int entity, int targetX, int targetY) {

        // Rows are relative to floorLevel, and both must fall inside rowSpans.
        int endRow = targetY - floorLevel;
        int startRow = posY[entity] - floorLevel;

        int step;
        if (endRow - startRow < 0) {
            step = -1;
        } else {
            step = 1;
        }

        int stopRow = endRow + step;

        int left = targetX - halfWidths[entity];
        int right = targetX + halfWidths[entity];

        // blocked if any row on the way holds an overlapping span tagged 1000
        for (int row = startRow; row != stopRow; row += step) {
            for (int j = 0; j < rowSpans[0].length; j += 3) {
                short tag = rowSpans[row][j + 2];
                if (tag == 1000) {
                    short spanStart = rowSpans[row][j];
                    short spanEnd = rowSpans[row][j + 1];

                    // These three cases cover every inclusive overlap.
                    if ((left >= spanStart && left <= spanEnd)
                            || (right >= spanStart && right <= spanEnd)
                            || (spanStart >= left && spanStart <= right)) {
                        return false;
                    }
                }
            }
        }

        posX[entity] = (short) targetX;
        posY[entity] = (short) targetY;
        // Occupancy is rebuilt only after the position is set.
        refreshRowEntry(entity);
        return true;
    }

    /**
     * rowEntryPos[entity] holds the row and offset of entity's triple. The old triple is cleared before
     * addRowEntry(entity) runs.
     */
    private void refreshRowEntry(int entity) {
        byte row = rowEntryPos[entity][0];
        int col = rowEntryPos[entity][1];
        rowSpans[row][col] = -1;
        col++;
        rowSpans[row][col] = -1;
        col++;
        rowSpans[row][col] = -1;
        addRowEntry(entity);
    }

    private void tickTimers() {
        if (!colourEffectsOn) {
            return;
        }

        int timerCount = blendDone.length;
        for (int i = 0; i < timerCount; i++) {
            if (!blendDone[i]) {

                // Every 8th tick, an entry not yet done gets setHighlight and its count restarts.
                shadeLevels[i]++;
                if (shadeLevels[i] == 8) {
                    shadeLevels[i] = 0;

                    setHighlight(i, true);
                }
            }
        }
    }

    private void advancePath(int entity) {

        byte node = routeNodes[entity][routeIndex[entity]];

        // The route index advances whether or not the move is blocked.
        tryMoveTo(entity, nodePositions[node][0], nodePositions[node][1]);

        routeIndex[entity]++;
        if (routeIndex[entity] < routeNodes[entity].length) {

            setPathTarget(entity, -1);

        } else {
            // At the end of the route, the last node becomes occupiedNode, and nodeOccupant records entity
            // at that node.
            occupiedNode[entity] = node;
            nodeOccupant[node] = (byte) entity;
        }
    }




	private void scrollTalkText() {
		if (busy) {
			return;
		}

		boolean movingX = keyDown[1] || keyDown[0];
		// A move happens on the first held frame, when the counter is 0, and whenever the counter
		// equals keyRepeatDelay.
		boolean canMove = keyHoldFrames == 0 || keyHoldFrames == keyRepeatDelay;

		// scrollOffset and scrollEnd move together. Left stops at scrollOffset 0, and right stops
		// once scrollEnd reaches the variant's frame count.
		if (keyDown[0] && scrollOffset > 0 && canMove) {
			scrollOffset--;
			scrollEnd--;
		}

		if (keyDown[1] && scrollEnd < talkTexts[talkId][talkVariant].length && canMove) {
			scrollOffset++;
			scrollEnd++;
		}

		if (!movingX) {
			keyHoldFrames = 0;
		} else {
			keyHoldFrames++;
		}
		// Wrapping back to keyRepeatDelay makes a held key repeat every repeatInterval frames after the
		// first delay. With a delay of 5 and repeatInterval 3, moves fire on held frames 0, 5, 8 and 11.
		if (keyHoldFrames == repeatInterval + keyRepeatDelay) {
			keyHoldFrames = keyRepeatDelay;
		}

	}

	private void unlockMenuRows() {
		if (!codeFlags[0]) {
			return;
		}
		byte[] enableRows = menuTable[3];
		// From index 4 onward, menuTable[3] lists the rows to enable.
		for (int i = 4; i < enableRows.length; i++) {
			menuTable[enableRows[i]][1] = 1;
		}
		menuTable[3][1] = 1;
		menuTable[0][1] = 2;
		buildCommandSequence();
	}

	// Each zone is stored as three shorts: top, bottom and id.
	private boolean findZone(int rowIdx, int y, int drawLimit) {
		short[] spans = rowSpans[rowIdx];
		int i = 0;
		do {
			if (i >= spans.length) {
				break;
			}
			int top = spans[i++];
			int bottom = spans[i++];
			int zoneId = spans[i];
			// Ids from 1000 to 1999 never match. Ids of 2000 and above match with 2000 subtracted,
			// so 2005 gives zoneId 5. A zone matches when y lies in (top, bottom] or drawLimit
			// lies in [top, bottom), and the first match wins.
			if ((zoneId < 1000 || zoneId >= 2000) && (y > top && y <= bottom || drawLimit >= top && drawLimit < bottom)) {
				if (zoneId >= 2000) {
					zoneId -= 2000;
				}
				foundZoneId = zoneId;
				foundZoneStart = top;
				foundZoneEnd = bottom;
				return true;
			}
			// Steps over the id slot to the next triple.
			i++;
		} while (true);
		return false;
	}

	private void checkChapterLoss() {
		if (shownPoints != 0) {
			return;
		}
		if (chapterWon || chapterLost) {
			return;
		}
		if (actionCodes[0] != 22) {
			return;
		}
		if (engaged[partner]) {
			return;
		}

		// Fires when the stage targets in chapterHeaders columns 1 and 2 exceed posWinCount plus
		// negWinCount by exactly one.
		if (chapterHeaders[chapter][1] + chapterHeaders[chapter][2] - posWinCount - negWinCount == 1) {
			showGameOver(47);
			return;
		}
	}

	private void chooseAction() {
		int topicKind;
		if (chapterLost) {
			return;
		}

		if (briefingShown) {
			talkStep = -2;
			return;
		}
		talkStep = 0;

		if (abilityMenuOpened) {
			byte abilityId = abilityTable[activeSlot][0];
			// attrRows holds signed bytes, and adding 256 reads the entry as 0..255 so it can
			// equal 160 or 64. A stored -96 becomes 160.
			if ((topicKind = attrRows[5][abilityId]) < 0) {
				topicKind += 256;
			}

			if (canAct) {
				byte mismatch = 1;
				int target = 160;
				if (attrData[partner] >= 0) {
					target = 64;
				}

				if (topicKind == target) {
					mismatch = 0;
				} else {
					mismatch = 1;
				}

				int stage = unitStage[partner];
				if (stage > 1) {
					if (entityState[partner] == 2) {
						// A kind-2 effect runs for 150 and resets the counter only when topicKind
						// matches its target. The matching case below runs for 200. Both disengage
						// the unit and set busy, which stops scrollTalkText.
						durations[partner] = 150;
						effectActive[partner] = true;
						engaged[partner] = false;
						bubblePhases[partner] = null;
						cooldownTalk[partner] = 0x54;
						if (mismatch == 0) {
							talkState[partner] = 0;
						}
						busy = true;
						panelOpening = false;
						talkStep = 5;
						return;
					}
					if (mismatch == 0) {
						durations[partner] = 200;
						effectActive[partner] = true;
						engaged[partner] = false;
						bubblePhases[partner] = null;
						cooldownTalk[partner] = 0x55;
						talkState[partner] = 0;
						busy = true;
						panelOpening = false;
						talkStep = 5;
						return;
					}
				}
			} else {
				byte newState = abilityTable[activeSlot][3];

				if (topicKind == 160 || topicKind == 64) {
					newState = 3;
				}
				if (!codeFlags[2]) {
					byte pointsBefore = points;
					// The result is narrowed to a byte, so it wraps below -128.
					points = (byte) (pointsBefore - abilityCost);
					animTick = 20;
				}
				talkState[partner] = newState;
				updateEngagement(partner);

				// State 3 counts toward negWinCount for units with negative attrData and toward
				// posWinCount otherwise. chapterWon is set once both counts meet the stage
				// targets.
				if (newState == 3) {
					if (attrData[partner] < 0) {
						negWinCount++;
					} else {
						posWinCount++;
					}
					if (posWinCount >= chapterHeaders[chapter][1] && negWinCount >= chapterHeaders[chapter][2]) {
						progress = maxPower << 16;
						// animTick restarts only when the progress has changed.
						if (progress != shownProgress) {
							animTick = 20;
						}
						chapterWon = true;
						timerFired = false;
						playEffect(3);
					}
					engaged[partner] = false;
					bubblePhases[partner] = null;
				}
			}
		}

		topicMenuOpen = false;

		// Order matters: units in state 3 are handled first, then the zone menu, then a running
		// effect, then the default for the sprite type.
		if (talkState[partner] == 3) {
			if (chapter == 0) {
				openPartnerTalk(46, -1);
				return;
			} else if (spriteType[partner] != 2) {
				openGuardTalk(0, -1);
				return;
			}
			openPartnerTalk(0, -1);
			return;
		}

		if (abilityMenuOpened) {
			buildAbilityMenu();
			return;
		}

		if (durations[partner] != 0) {
			if (spriteType[partner] != 2) {
				openGuardTalk(cooldownTalk[partner], -1);
				return;
			}
			openPartnerTalk(cooldownTalk[partner], -1);
			return;
		}

		talkStep = -1;
		if (spriteType[partner] == 2) {
			int replyTalk = 0x3f;
			int stage = unitStage[partner];
			// Stages 0 to 2 use 63 plus the stage while not engaged, and 63 otherwise. Stage 3 uses
			// 64 once posWinCount plus negWinCount reaches 2 and leaves talkStep at -1. Before that it
			// uses 66 and sets talkStep to 0.
			switch (stage) {
				case 0:
				case 1:
				case 2:
					if (!engaged[partner]) {
						replyTalk = 63 + stage;
					}
					openPartnerTalk(replyTalk, -1);
					break;
				case 3:
					if ((posWinCount + negWinCount) >= 2) {
						int stageTalk = 0x40;
						openPartnerTalk(stageTalk, -1);
						break;
					} else {
						talkStep = 0;
						int stageTalk = 63 + stage;
						openPartnerTalk(stageTalk, -1);
						return;
					}
				default:
					openPartnerTalk(63 + stage, -1);
					talkStep = 0;
					return;
			}
		} else {
			if (spriteType[partner] == 7) {
				openSpeakerTalk(73, -1);
				return;
			}

			if (engaged[partner]) {
				openGuardTalk(63, -1);
				return;
			} else if (talkState[partner] == 0) {
				openGuardTalk(51, -1);
				return;
			}
			openGuardTalk(64, -1);
		}
	}

	private void refreshTargets() {
		for (int i = 0; i < actorCount; i++) {
			// Only cell-3 units are rechecked, because updateEngagement decides their engagement from
			// posWinCount plus negWinCount.
			if (unitStage[i] == 3) {
				updateEngagement(i);
			}
		}
	}

	private boolean isInView(int entityId, int screenX, int screenY) {
		int width;
		int height;
		// Ids below 2000 take their size from iconSprites. Higher ids take it from extraSizes
		// after 2000 is subtracted.
		if (entityId < 2000) {
			width = iconSprites[2][entityId];
			height = iconSprites[3][entityId];
		} else {
			entityId -= 2000;
			width = extraSizes[2][entityId];
			height = extraSizes[3][entityId];
		}

		// True when any part touches the screen, edges included. An x of -10 with a width of 10 is
		// still in view.
		return screenX <= screenWidth && screenY <= screenHeight && screenX + width >= 0 && screenY + height >= 0;
	}

	private void updateEngagement(int slot) {
		if (effectActive[slot]) {
			return;
		}
		if (spriteType[slot] == 7) {
			return;
		}
		byte state = talkState[slot];
		if (state == 3) {
			engaged[slot] = false;
			return;
		}

		// Cell 0 always engages. Cell 3 stays disengaged until posWinCount plus negWinCount reaches
		// 2. An existing bubble is kept as it is.
		if (unitStage[slot] == 0) {
			engaged[slot] = true;
			updateBubble(slot);
			return;
		}

		if ((unitStage[slot] == 3) && ((posWinCount + negWinCount) < 2)) {
			engaged[slot] = false;
			bubblePhases[slot] = null;
			return;
		}

		if (bubblePhases[slot] != null) {
			return;
		}

		// Team is 0 for sprite type 2 and 1 for all others, and it must equal attrRows[4] at the
		// row's second byte.
		int team = 0;
		if (spriteType[slot] != 2) {
			team = 1;
		}

		byte table[][] = roomSpawns[chapter][roomIndex];
		for (int i = 0, len = table.length; i < len; i++) {
			byte[] row = table[i];
			byte value = row[0];
			if (value != state) {
				continue;
			}
			value = row[1];

			if (attrRows[4][value] != team) {
				continue;
			}
			if (row[4] != 3) {
				continue;
			}

			engaged[slot] = true;
			updateBubble(slot);
			return;
		}
	}

	private void checkCollisions() {
		if (collisionsPaused) {
			return;
		}
		optionCount = 0;
		switch (actionCodes[0]) {
			case 9:
				markVisited((byte) 0);
				break;

			case 10:
				return;

			case 11:
				markVisited((byte) 2);
				return;

			default:
				promptOffered[3] = promptOffered[2] = promptOffered[1] = promptOffered[0] = false;

				int touchX = posX[0];
				int touchY = posY[0];
				int half = cellHeight >> 1;
				boolean notFound = true;
				for (int i = 0; i < doorRectCount; i++) {
					if (inRange(touchX, doorRects[i][1], doorRects[i][2])) {
						int doorY = doorRects[i][3];
						int triggerH = half;
						// A door rect with five entries carries its own trigger height, and
						// shorter ones use half the cell height. Every matching door is
						// dispatched, not just the first.
						if (doorRects[i].length == 5) {
							triggerH = doorRects[i][4];
						}
						if (inRange(touchY, doorY, doorY + triggerH)) {
							dispatchTrigger(i);
							notFound = false;
						}
					}

					if (notFound) {
						lastTrigger = -1;
					}
				}
				return;
		}
	}

	private void updateNearby() {
		if (proximityPaused) {
			return;
		}

		nearbyCount = 0;

		for (int i = 1; i < actorCount; i++) {
			checkPlayerContact(i);
		}
	}

	/**
	 * The nearness test of one type-2 actor (or type-6 in guardTalkable) to the player, after it
	 * moved: it sets nearPlayer[i], counts it in nearbyCount and gives it a side-panel slot.
	 */
	private void checkPlayerContact(int i) {
		if (proximityPaused) {
			return;
		}
		short playerX = posX[0];
		short playerY = posY[0];
		int reach = halfWidths[0] + 6;
		int playerColumn = entityCells[0][2];
		int playerRow = entityCells[0][1];
		short onPole = roomObjects[playerColumn][5];
		short probeY = playerY;
		boolean checkedIn = false;

		if (actionCodes[0] == 9) {
			int doorIndex = entityDoor[0];
			short doorY = doorRects[doorIndex][3];

			// The vertical probe uses the larger of the door's y and the player's y.
			if (doorY > posY[0]) {
				probeY = doorY;
			} else {
				probeY = playerY;
			}
			checkedIn = true;
		}
		short baseReachY = 8;
		int reachY = baseReachY;
		if (spriteType[i] == 2 || (spriteType[i] == 6 && guardTalkable)) {
			// Units past state 4, or with a duration from 1 to 149, drop out and lose their
			// lock, so a later entry rolls again.
			if (talkState[i] > 4 || (durations[i] > 0 && durations[i] < 150)) {
				nearPlayer[i] = false;
				contactRolled[i] = false;
				return;
			}

			byte action;
			if (((action = actionCodes[i]) == 0) || (action == 13)) {
				nearPlayer[i] = false;
				return;
			}
			boolean wasActive = nearPlayer[i];
			nearPlayer[i] = false;
			// When both the player and this unit are in action 9, nearness is judged by grid.
			// A different column needs the same roomObjects[...][5] value and an x distance
			// within rangeTolerance. The same column needs an adjacent row.
			if (checkedIn && action == 9) {

				int column = entityCells[i][2];
				if (playerColumn != column) {
					if (onPole != roomObjects[column][5]) {
						return;
					}

					int dx;
					if (((dx = playerX - posX[i]) < 0 ? -dx : dx) > rangeTolerance) {
						return;
					}
				} else {

					int rowDiff;
					if (((rowDiff = playerRow - entityCells[i][1]) != 1) && (rowDiff != -1)) {
						return;
					}
				}
			} else if (!inRange(playerX, posX[i], reach, halfWidths[i])) {
				contactRolled[i] = false;
				return;
			} else if (!inRange(probeY, posY[i], reachY, 1)) {
				contactRolled[i] = false;
				return;
			}

			if (contactRolled[i]) {
				if (!contactShown[i]) {
					return;
				}
			} else {
				contactRolled[i] = true;
				// The hide roll happens once each time a unit enters range. contactRolled keeps
				// the result until the unit leaves range, and sprite type 6 is never hidden.
				if ((nextRandom(100) <= 30) && (spriteType[i] != 6)) {
					contactShown[i] = false;
					return;
				}
				contactShown[i] = true;
			}

			nearPlayer[i] = true;
			nearbyCount++;

			if (!wasActive) {
				int slot = 0;

				// slot reaches 2 only when no slot in use already maps to this unit. The unit
				// then takes the first free slot, or none if both slots are in use.
				do {
					if ((iconSlotInUse[slot]) && (iconSlotOwners[slot] == i)) {
						break;
					}
				} while (++slot < 2);

				if (slot == 2) {
					for (int j = 0; j < 2; j++) {
						if (!iconSlotInUse[j]) {
							iconSlotInUse[j] = true;
							iconSlotOwners[j] = (byte) i;
							break;
						}
					}
				}
			}
		}
	}

	private boolean talkToDoorkeeper() {
		byte index = actionSlots[selectedRow][1];
		int doorX = doorRects[index][1];

		int unit = 1;
		while (true) {
			if (unit >= actorCount) {
				return false;
			}
			// The unit is found by its x minus cellWidth equalling the door x of the selected row.
			if ((spriteType[unit] == 4) && (posX[unit] - cellWidth) == doorX) {
				break;
			}
			unit++;
		}
		doorkeeperIndex = (byte) unit;

		if ((!exitAllowed) && (!codeFlags[3])) {
			// The counter advances but stays below the number of animation sets for talkId.
			// The walk receives the value from before the increment.
			int counter = talkState[doorkeeperIndex];
			index = (byte) counter;
			counter++;
			if (counter < talkTexts[talkId].length) {
				talkState[doorkeeperIndex] = (byte) counter;
			}

			openDoorkeeperTalk(2, index);
		} else {
			setAction(0, (byte) 18);
			openDoorkeeperTalk(1, -1);
		}
		return true;
	}

	// Splits text into lines that fit the line width; a line starting with '|' is centred.
	private void wrapText(String str) {
		int lineWidth = wrapWidth;
		// This holds up to 256 output lines and 256 words per source line. More throws
		// ArrayIndexOutOfBoundsException.
		String lines[] = new String[256];
		int numLines = 0;
		int lineX[] = new int[256];
		int strLen = str.length();

		for (int i = 0; i < strLen; i++) {
			int wordCount = 0;
			boolean center = false;
			String words[] = new String[256];
			if (str.charAt(i) == '|') {
				center = true;
				i++;
			}

			words[0] = "";
			char ch = str.charAt(i);
			for (; i < strLen && ch == ' '; i++, ch = i < strLen ? str.charAt(i) : '\n') {
			}
			for (; ch != '\r' && ch != '\n'; ch = str.charAt(i)) {
				if (ch != ' ') {
					words[wordCount] = new StringBuffer()
							.append(words[wordCount])
							.append(ch)
							.toString();
				} else {
					wordCount++;
					words[wordCount] = "";
				}
				if (++i >= strLen) {
					break;
				}
			}
			// A "\r\n" or "\n\r" pair is one terminator, and so is a lone '\r' or '\n'. The loop
			// steps past it.
			char next;
			if (i + 1 < strLen && ((next = str.charAt(i + 1)) == '\n' || next == '\r') && next != ch) {
				i++;
			}
			wordCount++;

			int spaceWidth = font.advance(' ');
			int wordIndex = 0;
			while (wordIndex < wordCount) {
				String word = words[wordIndex];
				wordIndex++;
				if (word == null) {
					break;
				}
				int wordWidth;
				// The head of an over-wide word that fits goes on its own line. The rest is placed
				// once, uncut, even if it is still too wide.
				if ((wordWidth = font.stringWidth(word)) > lineWidth) {
					String cutPart = "";
					int cutLength = 0;
					char cutChar = word.charAt(0);
					int cutWidth = 0;
					for (int charWidth = font.advance(cutChar); cutWidth + charWidth <= lineWidth; charWidth = font.advance(cutChar)) {
						cutWidth += charWidth;
						cutPart = new StringBuffer().append(cutPart).append(cutChar).toString();
						cutLength++;
						cutChar = word.charAt(cutLength);
					}
					word = word.substring(cutLength, word.length());
					wordWidth = font.stringWidth(word);
					lines[numLines] = cutPart;
					if (center) {
						lineX[numLines] = ((lineWidth - font.stringWidth(cutPart)) >> 1) + wrapIndent;
					} else {
						lineX[numLines] = wrapIndent;
					}
					numLines++;
				}
				String nextWord;
				if ((nextWord = words[wordIndex]) == null) {
					nextWord = "";
				}
				// Words are joined while the total, counting one space advance, stays strictly
				// below the line width.
				while (wordIndex < wordCount && (wordWidth + font.stringWidth(words[wordIndex]) + spaceWidth < lineWidth)) {
					word = new StringBuffer().append(word).append(' ').append(nextWord).toString();
					wordWidth = font.stringWidth(word);
					wordIndex++;
					if ((nextWord = words[wordIndex]) == null) {
						nextWord = "";
					}
				}
				lines[numLines] = word;
				if (center) {
					// Centred lines start at half the spare width plus wrapIndent. A width of 120,
					// text of 40 and wrapIndent 4 give 44.
					lineX[numLines] = ((lineWidth - wordWidth) >> 1) + wrapIndent;
				} else {
					lineX[numLines] = wrapIndent;
				}
				numLines++;
				if (wordIndex == wordCount) {
					break;
				}
			}
		}

		wrappedLines = new String[numLines];
		wrappedLineX = new int[numLines];
		for (int i = 0; i < numLines; i++) {
			wrappedLines[i] = lines[i];
			wrappedLineX[i] = lineX[i];
		}
	}

	private void setMode(byte m) {

		activeMenu = m;
		// Resets the repeat interval that scrollTalkText uses.
		repeatInterval = 3;

		switch (m) {
			case 0:
				menuTable = menuTableBase;
				if (soundEnabled) {
					menuTable[11][2] = 1;
				} else {
					menuTable[11][2] = 0;
				}

				if (vibrationOn) {
					menuTable[10][2] = 1;
				} else {
					menuTable[10][2] = 0;
				}

				if (menuTable[18][2] == 1) {
					timedStruggleOn = true;
				} else {
					timedStruggleOn = false;
				}

				if (graphicsOptionsShown) {
					menuTable[19][1] = 1;
					menuTable[20][1] = 1;
					if (menuTable[20][2] == 1) {
						colourEffectsOn = true;
					} else {
						colourEffectsOn = false;
					}
					if (menuTable[19][2] == 1) {
						shadowsOn = true;
					} else {
						shadowsOn = false;
					}
				} else {
					menuTable[19][1] = 0;
					menuTable[20][1] = 0;
					colourEffectsOn = false;
					shadowsOn = false;
				}

				if (cheatUnlocked) {
					menuTable[2][1] = 0;
					menuTable[3][1] = 0;
					menuTable[4][1] = 1;
				} else {

					int idx = 0;
					if ((idx = data[0]) >= 0) {
						menuTable[3][1] = 1;
					} else {
						menuTable[3][1] = 0;
					}

					// data[0] + 1 of the six rows from row 12 are enabled and the rest are
					// disabled. A value of 2 enables rows 12 to 14, and -1 enables none.
					int count = idx + 1;
					int i = 12;
					int j = 0;

					for (; j < count; i++, j++) {
						menuTable[i][1] = 1;
					}

					for (; j < 6; i++, j++) {
						menuTable[i][1] = 0;
					}

					if (data[1] >= 0) {
						menuTable[2][1] = 1;
						menuTable[0][1] = 1;
					} else {
						menuTable[2][1] = 0;
						menuTable[0][1] = 0;
					}
				}

				if (textPages[2] != null) {
					menuTable[5][1] = 1;
				}

				// Without a vibrator, vibration is switched off and its menu row hidden.
				if (!vibrationAvailable) {
					vibrationOn = false;
					menuTable[10][1] = 0;
				}
				break;

			case 1:
				menuTable = pauseMenuTable;
				if (soundEnabled) {
					menuTable[4][2] = 1;
				} else {
					menuTable[4][2] = 0;
				}

				if (vibrationOn) {
					menuTable[5][2] = 1;
				} else {
					menuTable[5][2] = 0;
				}

				if (!vibrationAvailable) {
					vibrationOn = false;
					menuTable[5][1] = 0;
				} else {
					menuTable[5][1] = 1;
				}
				break;

			default:
				break;
		}

		chosenIndex = 0;
		buildCommandSequence();
	}

	private void loadStrings() {
		char strData[] = ResourceLoader.instance.readText("/str.png").toCharArray();
		String parts[] = new String[256];
		int i = 0;
		parts[0] = "";
		for (int j = 0, code; j < strData.length; j++) {
			// 124 is '|', the entry separator. n separators give n + 1 entries, at most 256.
			if ((code = strData[j]) == 124) {
				parts[++i] = "";
			} else {
				parts[i] = new StringBuffer().append(parts[i]).append((char) code).toString();
			}
		}

		String entries[] = new String[++i];
		for (int j = 0; j < i; j++) {
			entries[j] = parts[j];
		}

		texts = entries;
	}

	private void initIconSlots() {
		iconSlotInUse = new boolean[2];
		iconSlotOwners = new byte[2];
		iconSlotX = new short[2];
		slideSteps = new byte[2];
	}

	private void loadTiles() {
		try {
			altSheet = ResourceLoader.loadImage("/cz.png");
		} catch (Exception exception) {
		}
		byte bytes[] = readResource("/ccz.png", -1);
		// Six bytes per record are transposed into six column arrays. Bytes beyond a multiple of
		// six are ignored.
		int recordCount = bytes.length / 6;
		altPartRects = new byte[6][recordCount];

		for (int j = 0, i = 0; i < recordCount; i++) {
			for (int k = 0; k < 6; k++) {
				altPartRects[k][i] = bytes[j++];
			}
		}

	}

	private void buildSprite(int sprite) {
		if (blendDone[sprite]) {
			return;
		}
		int icon = spriteDefs[sprite][1];

		short w = iconSprites[2][icon];
		short h = iconSprites[3][icon];

		spriteFrames[sprite] = new short[h][w];
		setHighlight(sprite, true);
	}

	private void loadHeads() {
		byte byteHeadData[] = readResource("/heads.png", -1);
		headOffsets = new byte[byteHeadData.length / 3][3];
		int row = -1;
		for (int k = 0; k < byteHeadData.length; k++) {
			headOffsets[++row][0] = byteHeadData[k++];
			headOffsets[row][1] = byteHeadData[k++];
			headOffsets[row][2] = byteHeadData[k];
		}

	}

	private void loadAttributeRows() {
		byte[] bytes = readResource("/is.png", -1);
		int i = 0;
		// Seven bytes per record, transposed so that attrRows[j][k] is field j of record k.
		attrRows = new byte[7][bytes.length / 7];

		for (int k = 0, j; k < attrRows[0].length; k++) {
			for (j = 0; j < 7; j++) {
				attrRows[j][k] = bytes[i++];
			}
		}
	}

	private void loadInterface() {
		try {
			interImage = ResourceLoader.loadImage("/inter.png");
		} catch (Exception exception) {
		}

		byte bytes[] = readResource("/cci.png", -1);
		int recordCount = bytes.length / 4;
		iconData = new byte[4][recordCount];

		int i = 0;
		for (int k = 0, j; k < recordCount; k++) {
			for (j = 0; j < 4; j++) {
				iconData[j][k] = bytes[i++];
			}
		}
		// Needs at least 11 records. With screenWidth 176, iconData[2][10] = 10 and maxPower = 3,
		// this gives 176 - 30 - 13 = 133.
		pointsMeterX = (screenWidth - (iconData[2][10]) * maxPower) - 13;
	}



    private void loadLevelHeaders() {
        byte[] bytes = this.readResource("/lr.png", -1);
        byte levelCount = bytes[0];
        this.roomHeaders = new byte[levelCount][][];
        this.chapterHeaders = new byte[levelCount][3];
        this.roomSpawns = new byte[levelCount][][][];
        int pos = 1;
        int level = 0;
        while (level < levelCount) {
            int room;
            // The layout is a level count, then per level three header bytes and a room count.
            // Each room has five bytes and a spawn count, then five bytes per spawn. Counts are
            // signed bytes, so each must be 0 to 127.
            this.chapterHeaders[level][0] = bytes[pos++];
            this.chapterHeaders[level][1] = bytes[pos++];
            this.chapterHeaders[level][2] = bytes[pos++];
            byte roomCount = bytes[pos++];
            this.roomHeaders[level] = new byte[roomCount][5];
            this.roomSpawns[level] = new byte[roomCount][][];
            room = 0;
            while (room < roomCount) {
                this.roomHeaders[level][room][0] = bytes[pos++];
                this.roomHeaders[level][room][1] = bytes[pos++];
                this.roomHeaders[level][room][2] = bytes[pos++];
                this.roomHeaders[level][room][3] = bytes[pos++];
                this.roomHeaders[level][room][4] = bytes[pos++];
                byte spawnCount = bytes[pos++];
                this.roomSpawns[level][room] = new byte[spawnCount][5];
                int spawn = 0;
                while (spawn < spawnCount) {
                    int field = 0;
                    while (field < 5) {
                        this.roomSpawns[level][room][spawn][field] = bytes[pos];
                        ++pos;
                        ++field;
                    }
                    ++spawn;
                }
                ++room;
            }
            ++level;
        }
    }

    private void initCanvasLayout() {
        int field;
        this.loadingScreenOn = true;
        this.loadingDigits = new byte[3];
        this.loadingDigits[0] = -1;
        this.loadingDigits[1] = -1;
        this.loadingDigits[2] = -1;
        this.bannerFrame = 0;
        this.labelIndex = 25 + this.chapter;
        try {
            this.loadingSheet = ResourceLoader.loadImage("/ld.png");
        }
        catch (Exception e) {}
        try {
            this.shadowImage = ResourceLoader.loadImage("/sh.png");
        }
        catch (Exception e) {}
        byte[] bytes = this.readResource("/lc.png", -1);
        // Records are four bytes each, stored transposed so row k holds byte k of every record.
        // Trailing bytes past a whole record are dropped, and at least 12 records are needed.
        int recordCount = bytes.length / 4;
        this.digitMetrics = new byte[4][recordCount];
        int pos = 0;
        int record = 0;
        while (record < recordCount) {
            field = 0;
            while (field < 4) {
                this.digitMetrics[field][record] = bytes[pos];
                ++pos;
                ++field;
            }
            ++record;
        }
        // This is a 16.16 fixed-point hundredth of the span. For example, width 176 and metric 36
        // give (160 << 16) / 100 = 104857, about 1.6.
        this.progressScale = (this.screenWidth - this.digitMetrics[2][11] + 20 << 16) / 100;
        this.shadowW = this.shadowImage.getWidth();
        this.shadowH = this.shadowImage.getHeight();
        byte record0Height = this.digitMetrics[3][0];
        byte record11Height = this.digitMetrics[3][11];
        // With screen height 208, record 0 height 10 and record 11 height 8, the bar runs from 163
        // to 178 and textY is 163 + 4 = 167.
        int barBottom = this.screenHeight - (20 + record0Height);
        int barTop = barBottom - (7 + record11Height);
        int textY = barTop + (record11Height >> 1);
        // vertically centre a text line between baseY and the bar
        this.centerOffset = this.baseY + (textY - this.baseY - this.font.getLineHeight() >> 1);
    }

    private void buildCommandSequence() {
        // Row 0 keeps its start cursor at byte 1 and its entries from byte 2. Other rows keep the
        // align mode at byte 3, the cursor at byte 4 and entries from byte 5.
        int offset = 1;
        this.alignMode = 2;
        if (this.chosenIndex == 0) {
            this.menuMode = 0;
        } else {
            this.menuMode = 1;
            offset = 4;
            this.alignMode = this.menuTable[this.chosenIndex][3];
        }
        int length = this.menuTable[this.chosenIndex].length;
        // There is one slot for the cursor plus one per entry, so slotCount ends equal to this length.
        byte[] sequence = new byte[length - offset];
        sequence[0] = this.menuTable[this.chosenIndex][offset];
        ++offset;
        int slotCount = 1;
        for (int pos = offset; pos < length; ++pos) {
            byte entry = this.menuTable[this.chosenIndex][pos];
            byte type = this.menuTable[entry][0];
            // disabled entries of these types are marked as skipped
            if ((type == 1 || type == 3 || type == 4) && this.menuTable[entry][1] == 0) {
                entry = -1;
            }
            sequence[slotCount] = entry;
            ++slotCount;
        }
        // A stored cursor v points at position v + 1, since entries start at position 1. The
        // search starts there, wraps from the end back to 1 and skips entries marked -1.
        byte cursor = (byte)(sequence[0] + 1);
        if (cursor >= slotCount) {
            cursor = 1;
        }
        // At least one entry must stay enabled, or this search never ends.
        while (sequence[cursor] < 0) {
            if (++cursor >= slotCount) {
                cursor = 1;
            }
        }
        // The cursor is written back as position minus one, the same form it was read in. Slot 0
        // of commandSeq is the cursor, and the rest are entry ids or -1.
        sequence[0] = (byte)(cursor - 1);
        this.commandSeq = new byte[slotCount];
        int index = 0;
        while (index < slotCount) {
            this.commandSeq[index] = sequence[index];
            ++index;
        }
    }

    private void buildColorLookup(int imageId, int glyphCount) {
        Image image = null;
        try {
            image = ResourceLoader.loadImage(new StringBuffer().append("/c").append(imageId).append(".png").toString());
        }
        catch (Exception e) {}
        int width = image.getWidth();
        int height = image.getHeight();
        int pixelCount = height * width;
        int[] rgb = this.maskedPixels(image, 0, 0, width, height, 0);
        byte[] indexed = new byte[pixelCount];
        int[] palette = new int[64];
        byte colorCount = 0;
        int index = 0;
        while (index < pixelCount) {
            // Dropping alpha leaves every pixel non-negative, which frees -1 to mark pixels that
            // already have an index.
            rgb[index] = rgb[index] & 0xFFFFFF;
            ++index;
        }
        // replace every pixel by its palette index
        index = 0;
        // Each new colour takes the next palette slot and claims all later pixels of that colour
        // in one pass. The image may hold at most 64 distinct colours to fit palette.
        while (index < pixelCount) {
            if (rgb[index] >= 0) {
                int color = rgb[index];
                palette[colorCount] = color;
                int scan = index;
                while (scan < pixelCount) {
                    if (rgb[scan] == color) {
                        rgb[scan] = -1;
                        indexed[scan] = colorCount;
                    }
                    ++scan;
                }
                ++colorCount;
            }
            ++index;
        }
        byte[][] pixels = new byte[height][width];
        index = 0;
        int i = 0;
        while (i < height) {
            int col = 0;
            while (col < width) {
                pixels[i][col] = indexed[index];
                ++index;
                ++col;
            }
            ++i;
        }
        // The last glyphCount columns of iconSprites are cut out, working backwards, and row 4 records
        // which indexedSprites entry each column got. With 10 columns and glyphCount = 3, columns 7, 8 and 9
        // map to entries 0, 1 and 2.
        this.indexedSprites = new byte[glyphCount][][];
        int glyph = --glyphCount;
        int slot = this.iconSprites[0].length - 1;
        while (glyph >= 0) {
            // Rows 0 to 3 of iconSprites hold x, y, width and height in the source image.
            short glyphW = this.iconSprites[2][slot];
            short glyphH = this.iconSprites[3][slot];
            short srcLeft = this.iconSprites[0][slot];
            int srcY = this.iconSprites[1][slot];
            this.indexedSprites[glyph] = new byte[glyphH][glyphW];
            int row = 0;
            while (row < glyphH) {
                int srcX = srcLeft;
                int col = 0;
                while (col < glyphW) {
                    this.indexedSprites[glyph][row][col] = pixels[srcY][srcX];
                    ++col;
                    ++srcX;
                }
                ++row;
                ++srcY;
            }
            this.iconSprites[4][slot] = (short)glyph;
            --slot;
            --glyph;
        }
        // 8-step colour blends indexed by (from << 6 | to)
        this.colorLookup = new int[4096][];
        slot = 0;
        while (slot < 64) {
            index = slot << 6 | slot;
            this.colorLookup[index] = new int[8];
            i = 0;
            while (i < 8) {
                this.colorLookup[index][i] = palette[slot];
                ++i;
            }
            ++slot;
        }
        // Only pairs with from < to get a blend here, plus the from == to rows above. Keys whose
        // high six bits exceed the low six stay null, so sprite data must order each pair that
        // way.
        slot = 0;
        while (slot < 64) {
            index = slot + 1;
            while (index < 64) {
                int bluePart;
                int greenPart;
                int fromRgb = palette[slot];
                int toRgb = palette[index];
                int red = fromRgb & 0xFF0000;
                int green = fromRgb & 0xFF00;
                int blue = fromRgb & 0xFF;
                int toRed = toRgb & 0xFF0000;
                int toGreen = toRgb & 0xFF00;
                int toBlue = toRgb & 0xFF;
                // Each step adds one eighth of the red difference. Red stays in the 0xFF0000 lane
                // with 16 fraction bits below it, so the shift by 3 keeps the fractional part.
                int redStep = toRed - red >> 3;
                int greenStep = toGreen - green << 5;
                int blueStep = toBlue - blue << 13;
                // Green and blue are moved up into the red lane (green << 8, blue << 16), so all
                // three channels share one fixed-point step and mask. Their differences above
                // carry the same shift minus 3.
                int greenAcc = green << 8;
                int blueAcc = blue << 16;
                int key = slot << 6 | index;
                int redPart = 0;
                this.colorLookup[key] = new int[8];
                i = 0;
                while (i < 8) {
                    // Each step adds before it stores, so step 0 is one eighth of the way and step
                    // 7 lands on the target colour. For example, red 0x00 to 0x80 gives 0x10,
                    // 0x20, ... 0x80.
                    red += redStep;
                    greenAcc += greenStep;
                    blueAcc += blueStep;
                    redPart = red & 0xFF0000;
                    greenPart = greenAcc & 0xFF0000;
                    bluePart = blueAcc;
                    this.colorLookup[key][i] = redPart | greenPart >> 8 | bluePart >> 16;
                    ++i;
                }
                ++index;
            }
            ++slot;
        }
    }

    private void buildAbilityMenu() {
        this.abilityMenuOpened = true;
        this.talkStep = 1;
        this.activeSlot = 0;
        this.abilityScroll = 0;
        byte[] items = null;
        byte category = -1;
        byte zoneType = this.spriteType[this.partner];
        // Zone type 6 lists category 1 and type 7 lists category 3. Type 2 lists category 0, with
        // a second list once the zone has been visited. The menu must only be opened for these
        // three types.
        if (zoneType != 6) {
            if (zoneType != 7) {
                if (zoneType == 2) {
                    category = 0;
                    items = this.attrData[this.partner] <= 0 ? this.altItems : this.mainItems;
                }
            } else {
                category = 3;
                items = this.speakerMenuSlots;
            }
        } else {
            category = 1;
            items = this.escortMenuSlots;
        }
        // The buffers are sized by the category list, so no more spawns than that may match in one
        // room.
        byte[][] entries = new byte[items.length][4];
        byte[][] talkVariants = new byte[items.length][3];
        int matchCount = 0;
        byte[][] spawns = this.roomSpawns[this.chapter][this.roomIndex];
        int spawnCount = spawns.length;
        byte zoneKey = this.talkState[this.partner];
        int index = 0;
        while (index < spawnCount) {
            // A spawn is listed when its key matches the zone and its character's row 4 entry
            // equals the category. Its bytes 1 to 4 are copied.
            if (spawns[index][0] == zoneKey && this.attrRows[4][spawns[index][1]] == category) {
                byte talk;
                entries[matchCount][0] = spawns[index][1];
                entries[matchCount][1] = spawns[index][2];
                entries[matchCount][2] = spawns[index][3];
                entries[matchCount][3] = spawns[index][4];
                int talkSlot = 0;
                while (talkSlot < 3) {
                    talk = this.attrRows[talkSlot][spawns[index][1]];
                    // This picks a random variant for each of the three talk slots, or -1 when the
                    // character has no talk in that slot.
                    talkVariants[matchCount][talkSlot] = talk >= 0 ? (byte)this.nextRandom(this.talkTexts[talk].length) : (byte)-1;
                    ++talkSlot;
                }
                ++matchCount;
            }
            ++index;
        }
        // One extra row is left for the fixed closing entry added below.
        this.abilityTable = new byte[matchCount + 1][4];
        this.abilityVariants = new byte[matchCount + 1][3];
        index = 0;
        while (index < matchCount) {
            this.abilityTable[index][0] = entries[index][0];
            this.abilityTable[index][1] = entries[index][1];
            this.abilityTable[index][2] = entries[index][2];
            this.abilityTable[index][3] = entries[index][3];
            this.abilityVariants[index][0] = talkVariants[index][0];
            this.abilityVariants[index][1] = talkVariants[index][1];
            this.abilityVariants[index][2] = talkVariants[index][2];
            ++index;
        }
        int closingChar;
        int closingTalk;
        if (category == 3) {
            closingChar = 33;
            if (this.exitAllowed) {
                closingChar = 35;
            }
            closingTalk = this.attrRows[0][33];
        } else if (category == 0) {
            closingChar = 15;
            closingTalk = this.attrRows[0][15] + this.chapterTier;
        } else {
            closingChar = 34;
            closingTalk = this.attrRows[0][34] + (this.chapterTier >> 1);
        }
        this.abilityTable[matchCount][0] = (byte)closingChar;
        this.abilityVariants[matchCount][0] = (byte)this.nextRandom(this.talkTexts[closingTalk].length);
        this.openTopicPanel();
    }

    private void drawSprite(int sprite, int part, int x, int y) {
        // The caches are made once, sized by objectTypeCount, and hold converted RGB rows per type and
        // clip slot.
        if (this.pieceRgb == null) {
            this.pieceRgb = new int[this.objectTypeCount][4][];
            this.pieceWidths = new int[this.objectTypeCount][4];
            this.pieceHeights = new int[this.objectTypeCount][4];
        }
        // Only right and bottom overflow is rejected here. A negative y is passed on unclipped.
        if (this.screenWidth - x <= 0 || this.screenHeight - y <= 0) return;
        int width = this.iconSprites[2][part];
        int srcCol = 0;
        int clipSlot = 0;
        // Left clipping shrinks the width and starts the copy at column -x. For example, x = -5
        // with width 20 copies columns 5 to 19 at x 0.
        if (x < 0) {
            if ((width += x) <= 0) {
                return;
            }
            srcCol = -x;
            x = 0;
            clipSlot = 1;
        }
        short height = this.iconSprites[3][part];
        if (width > this.screenWidth - x) {
            width = this.screenWidth - x;
            clipSlot = 2;
        }
        // slot 0 is the whole sprite, 1 clipped left, 2 clipped right
        if (this.pieceRgb[sprite][clipSlot] != null) {
            this.addRenderEntry(sprite, clipSlot, x, y);
            return;
        }
        this.pieceRgb[sprite][clipSlot] = new int[width * height];
        this.pieceWidths[sprite][clipSlot] = width;
        this.pieceHeights[sprite][clipSlot] = height;
        int[] out = this.pieceRgb[sprite][clipSlot];
        int outPos = 0;
        short[][] frame = this.spriteFrames[sprite];
        byte shade = this.shadeLevels[sprite];
        // shadeLevels picks the blend step from 0 to 7, and flagged pairs use step 7 minus it.
        int reverseShade = 7 - shade;
        int[][] lookup = this.colorLookup;
        int endCol = srcCol + width;
        int rowCount = 0 + height;
        int row = 0;
        while (row < rowCount) {
            int col = srcCol;
            while (col < endCol) {
                short cell = frame[row][col];
                // bit 0x1000 selects the reversed blend step
                out[outPos] = (cell & 0x1000) == 0 ? lookup[cell][shade] : lookup[cell & 0xFFF][reverseShade];
                ++outPos;
                ++col;
            }
            ++row;
        }
        this.addRenderEntry(sprite, clipSlot, x, y);
    }

    private void loadTextPages() {
        GameScreen.wrapIndent = 0;
        this.topMargin = 0;
        this.hudHeight = this.font.getLineHeight();
        GameScreen.wrapWidth = this.screenWidth - 6;
        GameScreen.textPages = new String[3][];
        GameScreen.pageLineX = new int[3][];
        this.wrapText(ResourceLoader.instance.readText("/hl.png"));
        GameScreen.textPages[0] = this.wrappedLines;
        GameScreen.pageLineX[0] = this.wrappedLineX;
        this.wrappedLines = null;
        this.wrappedLineX = null;
        this.wrapText(ResourceLoader.instance.readText("/cr.png"));
        GameScreen.textPages[1] = this.wrappedLines;
        GameScreen.pageLineX[1] = this.wrappedLineX;
        this.wrappedLines = null;
        this.wrappedLineX = null;
        String gamesText = ResourceLoader.instance.readText("/games.png");
        // The third page is built only when both the extra path and its text exist; otherwise
        // textPages[2] stays null. The path is appended after the text and ended with '\r'.
        if (GameScreen.siteUrl != null && gamesText != null) {
            this.wrapText(new StringBuffer().append(gamesText).append(GameScreen.siteUrl).append('\r').toString());
            GameScreen.textPages[2] = this.wrappedLines;
            GameScreen.pageLineX[2] = this.wrappedLineX;
            this.wrappedLines = null;
            this.wrappedLineX = null;
        }
    }

    private void loadTalks() {
        // Talks are parsed once and kept until this field is cleared.
        if (this.talkTexts != null) {
            return;
        }
        String text = ResourceLoader.instance.readText("/talks.png");
        int textLen = text.length();
        int pos = 0;
        this.talkTexts = new byte[this.talkCount][][][];
        int talk = 0;
        while (talk < this.talkCount) {
            int numLines;
            int widthCode;
            int width;
            this.skipWhitespace(text, pos);
            widthCode = this.parseNumber(text, this.parsePos);
            int start = this.parsePos;
            // A negative width code wraps to nearly the full screen, and 1000 leaves room for a
            // frame on both sides. Any other value is a portrait index whose width is taken off.
            // Talk 77 uses the frame margin instead of the fixed 20.
            if (widthCode < 0) {
                width = this.screenWidth - 10 - this.font.advance(' ');
            } else if (widthCode == 1000) {
                width = this.screenWidth - this.iconData[2][0] * 2 - (14 + this.iconData[2][28]);
            } else if (talk != 77) {
                width = this.screenWidth - this.extraSizes[2][widthCode] - 20;
            } else {
                width = this.screenWidth - this.extraSizes[2][widthCode] - (14 + this.iconData[2][28]);
            }
            // Each talk is wrapped to its own width, so the shared width is set before its pages
            // are wrapped.
            GameScreen.wrapWidth = width;
            // A talk holds at most 25 pages.
            byte[][][] pages = new byte[25][][];
            int numPages = 0;
            this.skipWhitespace(text, start);
            pos = this.parsePos;
            // pages run up to '>', the talk ends at '|'
            while (pos < textLen && text.charAt(pos) != '|') {
                // This skips the one character that opens each page.
                ++pos;
                String pageText = this.readUntil(text, pos, '>');
                pos = this.parsePos;
                this.wrapText(pageText);
                String[] lines = this.wrappedLines;
                this.wrappedLines = null;
                this.wrappedLineX = null;
                numLines = lines.length;
                pages[numPages] = new byte[numLines][];
                int line = 0;
                while (line < numLines) {
                    pages[numPages][line] = this.font.encode(lines[line]);
                    ++line;
                }
                ++pos;
                ++numPages;
                // Parsing stops at the end of the text even when no closing '|' follows.
                if (pos >= textLen) {
                    break;
                }
                this.skipWhitespace(text, pos);
                pos = this.parsePos;
            }
            this.talkTexts[talk] = new byte[numPages][][];
            int page = 0;
            while (page < numPages) {
                this.talkTexts[talk][page] = pages[page];
                pages[page] = null;
                ++page;
            }
            // This steps past the '|' that ends the talk.
            ++pos;
            ++talk;
        }
    }

    private void releaseSprites() {
        this.altSpriteImages = null;
        this.frameImages = null;
        this.rleFrames = null;
        this.edgeOffsets = null;
        this.frameWidths = null;
        this.shearDivisors = null;
        // The release methods chain from sprites to caches to tables, so this drops all three
        // groups. Static fields are cleared too, which affects every instance.
        this.releaseCaches();
    }

    private void releaseCaches() {
        this.actionCodeBanks = null;
        this.actionIdBanks = null;
        this.frameRows = null;
        this.frameTimerBanks = null;
        this.frameIndexBanks = null;
        this.typeRows = null;
        this.routeIndexBanks = null;
        this.talkStateBanks = null;
        this.occupiedNodeBanks = null;
        this.cooldownTalkBanks = null;
        this.unitStageBanks = null;
        this.routeNodeBanks = null;
        this.entityCellBanks = null;
        this.frameSequenceBanks = null;
        this.posXBanks = null;
        this.posYBanks = null;
        this.stepsLeftBanks = null;
        this.durationBanks = null;
        this.flipRows = null;
        this.effectFlags = null;
        this.velXBanks = null;
        this.velYBanks = null;
        this.fixedXBanks = null;
        this.fixedYBanks = null;
        GameScreen.counterBanks = null;
        GameScreen.roomFlagBanks = null;
        this.releaseTables();
    }

    private void releaseImages() {
        this.loadingScreenOn = false;
        this.digitMetrics = null;
        this.loadingSheet = null;
        this.loadingDigits = null;
        this.shadowImage = null;
    }

    private void resetFlags(byte kind) {
        this.menuTable = null;
        this.commandSeq = null;
        GameScreen.repeatInterval = 1;
        int key = 0;
        // All keys are marked released across the change. Mode 0 also drops the background and the
        // text pages.
        while (key < this.keyDown.length) {
            this.keyDown[key] = false;
            ++key;
        }
        switch (kind) {
            case 0:
                this.background = null;
                GameScreen.textPages = null;
                GameScreen.pageLineX = null;
                break;
            default:
                break;
        }
    }

    private void releaseTables() {
        this.tileMap = null;
        this.roomObjects = null;
        this.backgroundObjects = null;
        this.rowSpans = null;
        this.seatOccupants = null;
        this.objectOffsetY = null;
        this.gapTable = null;
        this.images = null;
        this.colorLookup = null;
        this.indexedSprites = null;
        GameScreen.nodePositions = null;
        GameScreen.nodeGroupIndex = null;
        GameScreen.nodeOccupant = null;
        GameScreen.nodeGroups = null;
        GameScreen.routeTable = null;
        GameScreen.pathSetEntries = null;
        GameScreen.pathSetChoices = null;
        GameScreen.counters = null;
        GameScreen.roomFlags = null;
        GameScreen.groupScripts = null;
        this.posX = null;
        this.posY = null;
        this.durations = null;
        this.velX = null;
        this.velY = null;
        this.fixedX = null;
        this.fixedY = null;
        this.contactShown = null;
        this.nearPlayer = null;
        this.engaged = null;
        this.effectActive = null;
        this.actionCodes = null;
        this.actionIds = null;
        this.currentFrame = null;
        this.frameTimers = null;
        this.frameIndex = null;
        this.halfWidths = null;
        this.bubbleOffsets = null;
        this.cellSlots = null;
        this.attrData = null;
        this.routeIndex = null;
        this.occupiedNode = null;
        this.entityDoor = null;
        this.bodyIds = null;
        this.talkState = null;
        this.actionBeforeReaction = null;
        this.cooldownTalk = null;
        this.unitStage = null;
        this.entityState = null;
        this.frameSequences = null;
        this.routeNodes = null;
        this.entityCells = null;
        this.stepsLeft = null;
        this.bubblePhases = null;
        this.bubbleX = null;
        this.bubbleY = null;
    }

    private void findFirstActive() {
        int row;
        // A row is selectable when byte 0 is non-negative and byte 2 is positive. With none
        // selectable, selectedRow becomes actionSlots.length.
        for (row = 0; row < this.actionSlots.length && (this.actionSlots[row][0] < 0 || this.actionSlots[row][2] <= 0); ++row) {
        }
        this.selectedRow = (byte)row;
    }

    /**
     * delta must be +1 or -1, because wrapping only checks for exactly the length and for negatives.
     * At least one row must be selectable, or the loop never ends.
     */
    private void stepSelection(int delta) {
        int row = this.selectedRow;
        do {
            if ((row += delta) == this.actionSlots.length) {
                row = 0;
            }
            if (row < 0) {
                row = this.actionSlots.length - 1;
            }
        } while (this.actionSlots[row][0] < 0 || this.actionSlots[row][2] <= 0);
        this.selectedRow = (byte)row;
    }

    private void cycleAim(int delta) {
        int target;
        // index 0 is never a target, so wrapping skips it
        if ((target = this.activeIndex + delta) == this.actorCount) {
            target = 1;
        }
        if (target == 0) {
            target = this.actorCount - 1;
        }
        while (!this.nearPlayer[target]) {
            if ((target += delta) == this.actorCount) {
                target = 1;
            }
            if (target == 0) {
                target = this.actorCount - 1;
            }
        }
        this.activeIndex = (byte)target;
    }

    private void startWalkToDoor() {
        this.setAction(0, (byte)1);
        this.playerControlLocked = true;
        this.autoWalking = true;
        this.walkArrived = false;
        byte door = this.actionSlots[this.selectedRow][1];
        short doorLeft = this.doorRects[door][1];
        // Door rectangle bytes are a kind index, left x, right x and bottom y, so doorWidth is the door
        // width.
        int doorWidth = this.doorRects[door][2] - doorLeft;
        if (this.actionSlots[this.selectedRow][0] == 0) {
            short doorKind = this.doorRects[door][0];
            byte doorOffset = this.objectOffsetY[doorKind];
            byte spacing = this.gapTable[doorKind];
            // A negative door offset keeps the target just below the rectangle and puts the
            // approach point that many pixels above it. A non-negative offset pushes the target
            // down and uses it as the approach point.
            if (doorOffset < 0) {
                this.walkTargetY = (short)(this.doorRects[door][3] + 1);
                this.arrivalY = (short)(this.walkTargetY + doorOffset);
            } else {
                this.walkTargetY = (short)(this.doorRects[door][3] + 1 + doorOffset);
                this.arrivalY = this.walkTargetY;
            }
            if (doorWidth <= spacing) {
                this.walkTargetX = (short)(doorLeft + (doorWidth >> 1));
            } else {
                // snap to the middle of the spacing cell nearest the actor
                int actorOffset = this.posX[0] - doorLeft;
                // Integer division snaps to a spacing cell. For example, left edge 40, spacing 16
                // and actor x 75 give 40 + 32 + 8 = 80. An actor left of the edge truncates toward
                // zero and lands in the first cell.
                this.walkTargetX = (short)(doorLeft + actorOffset / spacing * spacing + (spacing >> 1));
            }
        } else {
            this.walkTargetX = (short)(doorLeft + (doorWidth >> 1));
            this.walkTargetY = (short)(this.doorRects[door][3] + 1);
            this.arrivalY = this.walkTargetY;
        }
    }

    /**
     * Save data is read one byte per flag. Any positive byte is true, and zero or negative is
     * false.
     */
    private boolean readBool() {
        ++this.dataPos;
        if (this.data[this.dataPos - 1] > 0) {
            return true;
        }
        return false;
    }

    private boolean[] readBoolArray() {
        // Arrays are stored as a short length, then one byte per element. A zero length returns
        // null rather than an empty array.
        short length = this.readShort();
        if (length == 0) {
            return null;
        }
        boolean[] values = new boolean[length];
        int index = 0;
        int i = 0;
        while (i < length) {
            byte value = this.data[this.dataPos];
            ++this.dataPos;
            if (value > 0) {
                index = i;
                values[index] = true;
            } else {
                index = i;
                values[index] = false;
            }
            ++i;
        }
        return values;
    }

    private byte[] readByteArray() {
        short length = this.readShort();
        if (length == 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        int index = 0;
        int i = 0;
        while (i < length) {
            bytes[index] = this.data[this.dataPos];
            ++this.dataPos;
            ++index;
            ++i;
        }
        return bytes;
    }


	// Reads a table of byte rows from data; each length is a little-endian short.
	private byte[][] readByteTable(){
		
		byte[][] table;
		short  length;
		short  rowLength;

		// A count of zero yields null rather than an empty table.
		if((length=readShort())==0)
			return null;

		table=new byte[length][];

		for(int row=0;row<length;row++){
			// A zero-length row stays null and consumes no bytes, so callers must accept null
			// rows.
			if((rowLength=readShort())!=0){
				table[row]=new byte[rowLength];
				for(int col=0;col<rowLength;col++){
					table[row][col]=data[dataPos];
					dataPos++;
				}
			}
		}
		return table;
	}

	// Reads a little-endian 32-bit int from data.
	private int readInt(){
		
		int  b0, b1, b2, b3;
	
		b0 = data[dataPos]; 
		dataPos++;
		if(b0 < 0)
			b0 += 256;
		b1 = data[dataPos]; 
		dataPos++;
		if(b1 < 0)
			b1 += 256;
		b2 = data[dataPos]; 
		dataPos++;
		if(b2 < 0)
			b2 += 256;
		b3 = data[dataPos]; 
		dataPos++;
		if(b3 < 0)
			b3 += 256;
		// Each byte was shifted to 0..255 first, so a sign bit cannot smear into the higher bytes;
		// bytes FF 00 00 00 give 255, not -1.
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
	}
	
	// Reads a little-endian 16-bit short from data.
	private short readShort(){
		
		int  low, high;

		low = data[dataPos];
		dataPos++;
		if(low < 0)
			low += 256;
		high = data[dataPos];
		dataPos++;
		if(high < 0)
			high += 256;
		// The cast keeps the sign of the high byte, so 0xFF 0xFF reads as -1, and a count of
		// 0x8000 or more comes back negative.
		return (short)(low + (high << 8));
		
	}

	private short[] readShortArray() {
		short length = 0;
		short[] vector;

		// A zero count yields null; otherwise each element takes two bytes, low byte first.
		if ((length = readShort()) == 0)
			return null;
		
		vector = new short[length];
		for (int i = 0; i < length; i++) {
			int low = data[dataPos];
			dataPos++;
			if (low < 0)
				low += 256;
			int high = data[dataPos];
			dataPos++;
			if (high < 0)
				high += 256;
			vector[i] = (short)(low + (high << 8));
		}

		return vector;
	}

	// Runs frames until key 4 (true) or key 5 (false) is pressed.
	private boolean waitForKey(){

		questionShown = true;
		boolean returnValue = false;
		while(true){
			// Key 4 wins when both keys are down; neither key is cleared here.
			if(keyDown[4]) {
				returnValue = true;
				break;
			}
			if(keyDown[5]) break;

			frameTick();
			try{
				// The sleep of about 7 ms keeps this loop from spinning the CPU between frames.
				Thread.sleep(7L);
			} catch(Exception e){}
		}

		questionShown = false;
		return  returnValue;
	}

	private void updateWorld(){
		tickTimers();
		cycleAnimations();
		checkCollisions();

		checkChapterLoss();

		for (int i = 0; i < actorCount; i++) {
			updateActor(i);
			driftBubbles(i);
		}

		updateNearby();

		// The countdown only runs during live play, never once the chapter is lost or won, nor in the briefing.
		if (!chapterLost&&!chapterWon&&!briefingShown){
			tickCountdown();
		}


	}
	
	private int parseNumber(String text, int pos) {
		char ch = text.charAt(pos);
		String digits = "";
		// The string must hold a non-digit after the number, or charAt runs past the end and
		// throws.
		for(; ch >= '0' && ch <= '9'; ch = text.charAt(pos)) {
			digits += ch;
			pos++;
		}
		// A '#' discards any digits already collected.
		if(ch == '#') {
			digits = "#";
			pos++;
		}
		int value = parseNumber(digits);
		parsePos = pos;
		return value;
	}
	
	private String readUntil(String text, int pos, char delimiter) {
		String result = "";
		char ch = text.charAt(pos);
		for(; ch != delimiter; ch = text.charAt(pos)) {
			result += ch;
			pos++;
		}
	    
		// parsePos is left on the delimiter itself, not past it, so the caller must step over it.
		parsePos = pos;
		return result;
	}

//						==============================
//                        ===== ACTOR SPRITE DATA =====
//                        ==============================
	/**
	 * Computes the horizontal span of entry i of roomObjects.
	 * Stores the smallest x in spanLeft and returns the width.
	 *
	 * @param i     the entry index
	 */
	private short computeSpan(int i) {
		short leftX;
		int rightX = (leftX = roomObjects[i][4]) + iconSprites[2][roomObjects[i][3]];
		// Parts sit every three shorts from index 3, sprite index first and x next. With 3 parts,
		// limit = 12 and slot visits 7 and 10; with 1 part the loop never runs.
		int limit = (roomObjects[i][1] - 1) * 3 + 6;

		for(int slot = 7; slot < limit; slot += 3) {
			short partX = roomObjects[i][slot];
			int partRight = roomObjects[i][slot] + iconSprites[2][roomObjects[i][slot - 1]];
			if(partX < leftX) leftX = partX;
			if(partRight > rightX) rightX = partRight;
		}

		spanLeft = leftX;
		// Example: a part at x=-5 of width 10 and one at x=2 of width 8 give spanLeft = -5 and a
		// span of 10 - (-5) = 15.
		return (short)(rightX - leftX);
	}

	private void computeBounds(int i) {
		int numFrames = baseFrames[i].length;
		short widthIndex = baseFrames[i][0][2];
		short x = baseFrames[i][0][0];
		int spanWidth = extraSizes[2][widthIndex];
		short y = baseFrames[i][0][1];

		// After the first frame, a frame with width index 0 ends the list, so later frames are
		// ignored.
		for(int frame = 1; frame < numFrames && (widthIndex = baseFrames[i][frame][2]) != 0; frame++) {
			short px;
			if((px = baseFrames[i][frame][0]) < x) {
				x = px;
				spanWidth = extraSizes[2][widthIndex];
			}
			short py;
			if((py = baseFrames[i][frame][1]) < y) y = py;
		}

		boundsLeft = x;
		for(int frame = 0; frame < numFrames && (widthIndex = baseFrames[i][frame][2]) != 0; frame++) {
			int frameRight = baseFrames[i][frame][0] - x + extraSizes[2][widthIndex];
			if(frameRight > spanWidth) spanWidth = frameRight;
		}

		boundsWidth = spanWidth;
		// The top edge is negated here, whereas computeRange stores it unchanged.
		boundsHeight = -y;
	}

	private void computeRange(int i, short[][][] frames) {
		int numFrames = frames[i].length;
		short widthIndex = frames[i][0][2];
		short x = frames[i][0][0];
		int spanWidth = extraSizes[2][widthIndex];
		short y = frames[i][0][1];

		// Unlike computeBounds, this first pass does not stop at a zero width, though the second
		// pass does.
		for(int frame = 1; frame < numFrames; frame++) {
			widthIndex = frames[i][frame][2];
			short px;
			if((px = frames[i][frame][0]) < x) {
				x = px;
				spanWidth = extraSizes[2][widthIndex];
			}
			short py;
			if((py = frames[i][frame][1]) < y) y = py;
		}

		boundsLeft = x;
		for(int frame = 0; frame < numFrames && (widthIndex = frames[i][frame][2]) != 0; frame++) {
			int frameRight = frames[i][frame][0] - x + extraSizes[2][widthIndex];
			if(frameRight > spanWidth) spanWidth = frameRight;
		}

		boundsWidth = spanWidth;
		boundsHeight = y;
	}


	/**
	 * Computes the bounding box for an actor based on its shape and cell data.
	 * Iterates over the actor's shape rows to find the minimum and maximum x and the largest y,
	 * then sets boundsWidth and boundsHeight (height) according to the found bounds.
	 *
	 * @param actor   the actor index whose shape is being processed
	 * @param layer   the layer index (if >= 0, also considers cell data for this layer)
	 */
	private void computeBox(int actor, int layer) {
		short[][] shape = actorShapes[actor];
		// These are sentinels. If no row has a nonzero width, boundsWidth ends at -19998 and
		// boundsHeight at -9999.
		short x = 9999;
		int maxRight = -9999;
		short y = -9999;

		// Rows 0-4 always count, rows 5-13 only when listed in cellSlotTable[layer], and rows 14
		// onward always; rows with width index 0 are skipped.
		for(int row = 0; row < 5; row++) {
			short widthIndex;
			if ( (widthIndex = shape[row][2]) != 0 ) {
				short coord;
				if( (coord = shape[row][0]) < x) x = coord;
				int right;
				if ((right = coord + extraSizes[2][widthIndex]) > maxRight) maxRight = right;
				if( (coord = shape[row][1]) > y) y = coord;
			}
		}

			if(layer >= 0) {
				for(int slot = 0; slot < cellSlotTable[layer].length; slot++) {
					byte shapeRow = cellSlotTable[layer][slot];
					short widthIndex;
					if ((widthIndex = shape[shapeRow][2]) != 0 ) {
						short coord;
						if( (coord = shape[shapeRow][0]) < x) x = coord;
						int right;
						if ((right = coord + extraSizes[2][widthIndex]) > maxRight) maxRight = right;
						if( (coord = shape[shapeRow][1]) > y) y = coord;
					}
				}
			}

			for(int row = 14; row < shape.length ; row++) {
				short widthIndex;
				if ( (widthIndex = shape[row][2]) != 0) {
					short coord;
					if(( coord = shape[row][0]) < x)  x = coord;
					int right;
					if ( (right = coord + extraSizes[2][widthIndex]) > maxRight) maxRight = right;
					if( (coord = shape[row][1]) > y) y = coord;
				}
			}

			boundsWidth = maxRight - x;
			boundsHeight = y;
	}

	/**
	 * Moves sprite 0 toward (walkTargetX, walkTargetY) in steps of cellW / cellH.
	 * Once both axes have arrived, applies the action of the selected slot.
	 */
	private void updateAutoWalk(){

		int  dx, dy;
		int  step=cellW;
		boolean movingX=true, movingY=true;

		dx = walkTargetX - posX[0];
		dy = posY[0] - walkTargetY;
		if(dx==0)
			movingX=false;
		else
		if(dx<0){
			flipped[0]=true;
			step=-step;

			if(dx>=-cellW){
				byte  row;
				int  tile;

				row = rowEntryPos[0][0];
				tile = rowEntryPos[0][1];
				rowSpans[row][tile] += dx;
				tile++;
				rowSpans[row][tile] += dx;

				posX[0] += dx;
				movingX = false;
			}
		}
		else{
			flipped[0] = false;
			if(dx<=cellW){
				byte  row;
				int  tile;

				row = rowEntryPos[0][0];
				tile = rowEntryPos[0][1];
				rowSpans[row][tile] += dx;
				tile++;
				rowSpans[row][tile] += dx;

				posX[0] += dx;
				movingX = false;
			}
		}

		// A negative dy (sprite past the target) also snaps straight to walkTargetY.
		if(dy<cellH){
			posY[0] = walkTargetY;
			refreshRowEntry(0);
			movingY = false;
		}

		if(movingX)
			shiftSegment(0, step, true);
		if(movingY)
			slideSegment(0, -cellH, true);

		// destination reached
		if(!movingX&&!movingY){
			autoWalking = false;
			playerControlLocked = false;
			posY[0] = arrivalY;
			// A negative slot means there is no slot to apply.
			if(selectedRow<0){
				setAction(0, (byte)0);
				setAction(partner, (byte)22);
				return;
			}
			int  action;
			byte  door;
			short  doorKind;

			action = 9 + actionSlots[selectedRow][0];
			door = actionSlots[selectedRow][1];
			doorKind = doorRects[door][0];
			// actionSlots values of 3 or more give 12 or higher; these switch to mode 12 and keep the
			// previous value of roomIndex.
			if(action >= 12){
				gameMode = 12;
				previousRoom = roomIndex;
				roomIndex = (byte)(roomObjects[doorKind][0]&0xF);
				setAction(0, (byte)0);
			}
			else
				setAction(0, (byte)action);
			if(actionCodes[0] == 9&&speakerSeat==doorKind){
				actionCodes[speakerEntity] = -1;
				setAction(speakerEntity, (byte)22);
			}

			walkArrived = true;
		}
		tickActorAnimation(0, (byte)0);
	}

	/**
	 * Moves a sprite by its 16.16 velocity if the target position is free;
	 * otherwise sets action 12.
	 */
	private void moveSprite(int id){
		int     newX, newY;

		newX = fixedX[id] + velX[id];
		newY = fixedY[id] + velY[id];

		// The shift takes the whole-pixel part, rounding toward negative infinity, and the 16.16
		// position is stored only when the move is accepted.
		if(!tryMoveTo(id, newX>>16, newY>>16)){
			setAction(id, (byte)12);
			return;
		}

		setAction(id, (byte)1);

		fixedX[id] = newX;
		fixedY[id] = newY;
		// Counts down once for each step actually taken.
		stepsLeft[id]--;
	}

	/**
	 * Moves a sprite using velX/velY without wall physics checks.
	 */
	private void moveSpriteDirect(int sprite){
		int  newX, newY;

		newX = fixedX[sprite] + velX[sprite];
		newY = fixedY[sprite] + velY[sprite];
		fixedX[sprite] = newX;
		fixedY[sprite] = newY;
		posX[sprite] = (short)(newX>>16);
		posY[sprite] = (short)(newY>>16);

		refreshRowEntry(sprite);
		stepsLeft[sprite]--;
	}

	/**
	 * Scrolls the map view based on keys:
	 * - keyDown[6] or keyDown[7] switches to mode 8
	 * - Camera pans vertically while mapOffsetY is 0 (bounded)
	 * - Camera pans horizontally always (bounded)
	 */
	private void scrollView(){

		if(keyDown[7] || keyDown[6]){
			gameMode = 8;
			initViewport();
			// Both keys are cleared so the switch fires only once per press.
			keyDown[7] = keyDown[6] = false;
		}

		else{
			if(keyDown[0] && mapOffsetY==0){
				cameraY-=12;
				if(cameraY<0)
					cameraY=0;
			}
			if(keyDown[1] && mapOffsetY==0){
				cameraY+=12;
				// The limit is map height in pixels minus screen height; for example, 20 cells of
				// 16 with a 240 screen gives 80. tileMap's second index runs along y here and its
				// first along x.
				if(cameraY > tileMap[0].length*cellHeight  -  screenHeight)
					cameraY=tileMap[0].length*cellHeight  -  screenHeight;
			}
			if(keyDown[2]){
				scrollX-=12;
				if(scrollX<0)
					scrollX=0;
			}
			if(keyDown[3]){
				scrollX+=12;
				if(scrollX>tileMap.length*cellWidth  -  screenWidth)
					scrollX=tileMap.length*cellWidth  -  screenWidth;
			}
		}
	}

	/**
	 * Processes player input and dispatches to the correct scene actions.
	 * Depending on the current state, keys navigate dialogues, menus, the map
	 * or movement, and start in-game actions.
	 */
	private void handleInput() {

		// While key 4 is held, no other input is processed this frame.
		if(keyDown[4]){
			if(chapterLost)  gameMode = 13;
			return;
		}

		if(creditsRunning){
			if(!keyDown[5]) return;
			keyDown[5]=false;
			gameMode = 2;
			creditLines = null;
			creditLineX = null;
			return;
		}

		if(briefingShown) {
			scrollTalkText();
			if (keyDown[5] || keyDown[6]) {
				keyDown[5]=false;
				if(busy)
					return;
				if ( talkId == 59 ){
					keyDown[6]=false;
					startBriefing();
					panelTop = screenHeight - viewHeight;
					return;
				}
				if(!keyDown[6])
					showControls();
			}
			if(keyDown[6]) {
				keyDown[6]=false;
				if(!busy){
					briefingShown=false;
					busy = true;
					panelOpening = false;
					if( savedTalkId >= 0 ) {
						if(savedTopicMenu) {
							openTopicPanel();
							return;
						}
						switch( savedPortraitId ){
							case 160:
							case 161:
							case 162:
							case 163:
							case 164:
							case 165:
								openPartnerTalk(savedTalkId, savedTalkVariant);
								return;
							case 166:
								openGuardTalk(savedTalkId, savedTalkVariant);
								return;
							case 174:
								openDoorkeeperTalk(savedTalkId, savedTalkVariant);
								return;
							case 180:
								openSpeakerTalk(savedTalkId,savedTalkVariant);
								break;
							default:
								break;
						}
					}
				}
			}
		}

		else if(chapterLost){
			scrollTalkText();
			if (keyDown[5]){
				keyDown[5]=false;
				gameMode = 2;
			}
			if (keyDown[4]){
				keyDown[5]=false;
				gameMode = 13;
			}
		}

		else{
			// Key 6 is dropped for the whole frame while confirmation is blocked.
			if(markerFlying)
				keyDown[6] = false;

			if(chapterWon){
				scrollTalkText();
				if(keyDown[6]){
					keyDown[6]=false;
					if(!busy)
						gameMode = 11;
				}
				return;
			}

			byte tempActionPhase = actionCodes[0];

			if(keyDown[5] || keyDown[8]){
				if(tempActionPhase>0 && tempActionPhase<9)
					setAction(0, (byte)0);
				gameMode = 4;
				keyDown[5]=keyDown[8]=false;
				return;
			}

			if(keyDown[7]){
				gameMode = -16;
				originLeftX = scrollX;
				originTopY = cameraY;
				keyDown[7] = false;
				return;
			}

			if(playerControlLocked)
				return;

			if(tempActionPhase== 22){
				switch(talkStep){
					case -2:
						chooseAction();
						return;

					case -1:
						scrollTalkText();
						if(keyDown[6]){
							keyDown[6] = false;
							if(!busy){
								talkStep = 0;
								buildAbilityMenu();
							}
							return;
						}
						break;

					case 0:
						scrollTalkText();
						if(keyDown[6]){
							keyDown[6] = false;
							if(!busy){
								talkStep = 5;
								busy     = true;
								panelOpening   = false;
							}
							return;
						}
						break;

					case 1:
						boolean moved;

						moved = false;
						if(keyDown[2]){
							keyDown[2] = false;
							activeSlot--;
							moved = true;
						}
						if(keyDown[3]){
							keyDown[3] = false;
							activeSlot++;
							moved = true;
						}
						if(keyDown[6]){
							keyDown[6] = false;
							processCommand();
							return;
						}
						scrollTalkText();

						if(moved){
							if(activeSlot < 0)
								activeSlot = (byte)(abilityTable.length - 1);
							if(activeSlot >= abilityTable.length)
								activeSlot = 0;
							// Rounds down to an even slot, so slots 4 and 5 both start the page at
							// 4.
							abilityScroll = (byte)((activeSlot>>1) << 1);

							byte  tAction;

							if((tAction = abilityTable[activeSlot][0]) >= 0)
								talkId = attrRows[0][tAction];
							// Abilities 15 and 34 add chapterTier to the looked-up code.
							if(tAction == 15 || tAction == 34)
								talkId += chapterTier;

							talkVariant = abilityVariants[activeSlot][0];
							scrollOffset = 0;

							// When the variant is negative, scrollEnd keeps its previous value
							// and is only capped.
							if(talkVariant>=0){
								scrollEnd = talkTexts[talkId][talkVariant].length;
							}

							int  palMax;

							// Caps the list at the lines that fit; for example, a height of 120
							// with 12-pixel lines gives 10.
							palMax = viewHeight/font.getLineHeight();
							if(palMax < scrollEnd)
								scrollEnd = palMax;
							abilityCost = abilityTable[activeSlot][1];
							return;
						}
						break;

					case 2:
						scrollTalkText();
						if(keyDown[6]){
							keyDown[6]=false;
							if(!canAct){
								byte  skill, action;

								skill = abilityTable[activeSlot][0];
								if((action=attrRows[5][skill])==1){
									talkStep=4;
									busy = true;
									panelOpening = false;
									throwStep = -2;
									throwTimer=0;
									savedHeroY=posY[0];
									savedHeroFrame = actionIds[0];
									return;
								}
								else if(action==64 || action==-96){
									talkStep = 3;
									savedHeroFrame = actionIds[0];
									carryStep     = 0;
									busy     = true;
									panelOpening   = false;
									return;
								}
							}
							chooseAction();
							return;
						}
						break;

					case 3:
						updateStruggle(keyDown[6]);
						if(timedStruggleOn)
							keyDown[6] = false;
						return;

					default:
						break;
				}
				return;
			}

			if(talkPanelOpen){
				scrollTalkText();
				if(keyDown[6]){
					busy     = true;
					panelOpening   = false;
				}
				keyDown[6]=false;
				if((busy&&panelOpening) || (!busy))
					return;
			}

			if(tempActionPhase==18 || tempActionPhase==10 || tempActionPhase==11){
				return;
			}
			else
				if(seatChosen &&  !choosing){
					if(!keyDown[6])
						return;
					keyDown[6] = false;
					if(nearbyCount==0){
						resetTurn();
						return;
					}
					choosing = true;
					focusNearbyActors();
					for(int i=0;i<actorCount;i++)
						if(nearPlayer[i])
							releaseSlot(i);
					proximityPaused=true;
				}

			if(choosing){
				// Leaving the highlight: a seated actor (frame set 10, or 4 before its first
				// highlight) sits again; any other stands.
				if(keyDown[2] && !optionListActive && optionCount!=0){
					if(actionIds[activeIndex]!=10 && actionIds[activeIndex]!=4)
						setAction(activeIndex, (byte)0);
					else
						setAction(activeIndex, (byte)9);
					focusOptionList();
				}
				if(keyDown[3] && optionListActive && nearbyCount!=0){
					focusNearbyActors();
				}
				if(optionListActive){
					if(keyDown[0]){
						stepSelection(-1);
						keyDown[0] = false;
					}
					else{
						if(keyDown[1])
							stepSelection(1);
						keyDown[1] = false;
					}
					if(keyDown[6]){
						keyDown[6] = false;
						choosing = false;
						if(seatChosen)
							resetTurn();
						else{
							setStateFlags();
							applyFlags();
						}
						for(int i=0;i<actorCount;i++)
							if(nearPlayer[i])
								assignSlot(i);
						proximityPaused=false;
					}
					return;
				}
				byte previousFocus;

				previousFocus=activeIndex;

				if(keyDown[0]){
					cycleAim(-1);
					keyDown[0] = false;
				}
				else{
					if(keyDown[1])
						cycleAim(1);
					keyDown[1] = false;
				}
				if(keyDown[6]){
					keyDown[6] = false;
					choosing = false;

					for(int i=0;i<actorCount;i++){
						if(nearPlayer[i]){
							assignSlot(i);
							nearPlayer[i] = false;
						}
					}

					setAction(activeIndex, (byte)21);
					suspendInteractions();
					return;
				}
				else{
					setAction(activeIndex, (byte)14);
					if(previousFocus!=activeIndex){
						if(actionIds[previousFocus]!=10 && actionIds[previousFocus]!=4){
							setAction(previousFocus, (byte)0);
							return;
						}
						else
							setAction(previousFocus, (byte)9);
					}
				}
				return;
			}

			// When up and down are both held, up wins.
			if(keyDown[0]&&keyDown[1])
				keyDown[1] = false;
			// Keys 9, 11, 15 and 17 give the same actions as up-left, up-right, down-left and
			// down-right below.
			if(keyDown[9]){
				setAction(0, (byte)5);
				return;
			}
			if(keyDown[11]){
				setAction(0, (byte)6);
				return;
			}
			if(keyDown[15]){
				setAction(0, (byte)7);
				return;
			}
			if(keyDown[17]){
				setAction(0, (byte)8);
				return;
			}
			if(keyDown[2]){
				if(keyDown[0]){
					setAction(0, (byte)5);
					return;
				}
				else if(keyDown[1]){
					setAction(0, (byte)7);
					return;
				}
				else{
					setAction(0, (byte)1);
					return;
				}
			}
			if(keyDown[3]){
				if(keyDown[0]){
					setAction(0, (byte)6);
					return;
				}
				else if(keyDown[1]){
					setAction(0, (byte)8);
					return;
				}
				else{
					setAction(0, (byte)2);
					return;
				}
			}
			if(keyDown[0]){
				setAction(0, (byte)3);
				return;
			}
			if(keyDown[1]){
				setAction(0, (byte)4);
				return;
			}
			if(keyDown[6]){
				// reset all keys
				for(int i = 0; i<keyDown.length;i++)
					keyDown[i] = false;

				setAction(0, (byte)0);

				// With nothing in either list, nothing happens. With exactly one entry in one
				// list, that entry is used directly. Otherwise the list is opened.
				if(optionCount == 0 && nearbyCount == 0){
					return;
				}
				else{
					if(optionCount == 1 && nearbyCount == 0) {
						findFirstActive();
						applyFlags();
						setStateFlags();
					}
					else{
						if(optionCount == 0 && nearbyCount == 1) {
							activeIndex = 0;
							cycleAim(1);
							releaseSlot(activeIndex);
							setAction(activeIndex, (byte)21);
							suspendInteractions();
						}
						else{
							choosing = true;
							if(optionCount != 0)
								focusOptionList();
							else focusNearbyActors();
							for(int i=0;i<actorCount;i++)
								if(nearPlayer[i])
									releaseSlot(i);
							proximityPaused=true;
						}
					}
				}
			}
			else
				setAction(0, (byte)0);
		}
	}
	
	private void changePage(){

		// Keys 2 and 3 are cleared, so each press moves only one page.
		if(keyDown[2] && pageIndex>0){
			pageIndex--;
			keyDown[2] = false;
		}
		if(keyDown[3] && pageIndex<baseFrames.length - 1){
			pageIndex++;
			keyDown[3] = false;
		}
	}

  


  private void driftBubbles(int index)
  {
    if (engaged[index] == false) {
      return;
    }
    int offset = 0;
    if (actionCodes[index] == 1) {
      offset = -2;
      if (flipped[index]) {
        offset = 2;
      }
    }
    byte first = bubblePhases[index][0];
    byte second = bubblePhases[index][1];
    byte third = bubblePhases[index][2];
    // The second bubble moves against its delay value while all three share the same drift. With
    // actionCodes 1, flipped and delay 3, boxes 0 and 2 move +5 and box 1 moves -1.
    bubbleX[index][0] += bubbleDriftX[first] + offset;
    bubbleX[index][1] -= bubbleDriftX[second] - offset;
    bubbleX[index][2] += bubbleDriftX[third] + offset;
    bubbleY[index][0] -= 2;
    bubbleY[index][1] -= 2;
    bubbleY[index][2] -= 2;
    byte next1 = (byte)(first + 1);
    byte next2 = (byte)(second + 1);
    byte next3 = (byte)(third + 1);
    bubblePhases[index][0] = next1;
    bubblePhases[index][1] = next2;
    bubblePhases[index][2] = next3;
    int length = bubbleDriftX.length;
    
    // updateBubble runs as soon as any bubble's index reaches the end of bubbleDriftX, before that
    // index can be read on the next frame.
    if ((next1 == length) || (next2 == length) || (next3 == length)) {
      updateBubble(index);
    }
  }
  


  /**
   * True when the distance between posA and posB is below reachA + reachB. For posA=10, posB=4,
   * reachA=3, reachB=4: 6 < 7 gives true. A distance equal to reachA + reachB gives false.
   */
  private static boolean inRange(int posA, int posB, int reachA, int reachB)
  {
    int diff = posA - posB;
    int sum = reachA + reachB;
    if (diff < 0) {
      diff = -diff;
    }
    if (diff < sum) {
      return true;
    }
    return false;
  }
  


  

  private void applyFlags()
  {
    // talkToDoorkeeper is called only when key 3 is held. If it returns true, the cell clear and
    // startWalkToDoor are both skipped.
    if (promptOffered[3] && talkToDoorkeeper()) {
      return;
    }
    if (promptOffered[0]) {
      seatOccupants[entityCells[0][0]][entityCells[0][1]] = 0;
    }
    startWalkToDoor();
  }
  



  private void scrollCredits()
  {
    if (!creditsRunning) {
      return;
    }
    // Cases fall through on purpose. Each stage that finishes raises creditsStage and runs the next
    // stage in the same call.
    switch (creditsStage)
    {
    case 0: 
      if (talkPanelOpen) break;
      creditsStage += 1;
    
    case 1: 
      textAnchorY -= 3;
      if (textAnchorY + font.getLineHeight() > 0) break;
      creditTopY = screenHeight;
      creditFirstLine = 0;
      creditsStage += 1;
    
    case 2: 
    	int lineBottom;
      creditTopY -= 2;
      if ((lineBottom = creditTopY + font.getLineHeight() + 2) > 0) break;
      creditTopY = lineBottom;
      creditFirstLine += 1;
      if (creditFirstLine < creditLines.length) break;
      creditsStage += 1;
    }
    
  }
  




  




  private void skipWhitespace(String text, int pos)
  {
    if (pos >= text.length()) {
      return;
    }
    for (char ch = text.charAt(pos); (ch == ' ') || (ch == '\n') || (ch == '\r'); ch = pos < text.length() ? text.charAt(pos) : 0) {
      pos++;
    }
    parsePos = pos;
  }
  
  


  private void resetState()
  {
    roomIndex = 0;
    autoWalking = false;
    timerRestartPending = true;
    timerFired = false;
    chapterLost = false;
    chapterWon = false;
    creditsRunning = false;
    posWinCount = 0;
    negWinCount = 0;
    progress = 0;
    shownProgress = 0;
    points = 24;
    shownPoints = 24;
    catchCount = 0;
    guardTalkable = false;
    // roomIndex was reset just above, so this reads the first level of the chapter. guardTalkable
    // turns on if any of its units has attribute 4 equal to 1, but chapter 6 always turns it off.
    int length = roomSpawns[chapter][roomIndex].length;
    for (int i = 0; i < length; i++) {
      byte unit = roomSpawns[chapter][roomIndex][i][1];
      if (attrRows[4][unit] == 1) {
        guardTalkable = true;
        break;
      }
    }
    if (chapter == 6) {
      guardTalkable = false;
    }
    // Only the outer arrays are sized per stage; every inner row stays null until filled.
    int roomCount = roomHeaders[chapter].length;
    actionCodeBanks = new byte[roomCount][];
    actionIdBanks = new byte[roomCount][];
    frameRows = new byte[roomCount][];
    frameTimerBanks = new byte[roomCount][];
    frameIndexBanks = new byte[roomCount][];
    typeRows = new byte[roomCount][];
    routeIndexBanks = new byte[roomCount][];
    talkStateBanks = new byte[roomCount][];
    occupiedNodeBanks = new byte[roomCount][];
    routeNodeBanks = new byte[roomCount][][];
    entityCellBanks = new byte[roomCount][][];
    frameSequenceBanks = new byte[roomCount][][];
    flipRows = new boolean[roomCount][];
    posXBanks = new short[roomCount][];
    posYBanks = new short[roomCount][];
    stepsLeftBanks = new short[roomCount][];
    velXBanks = new int[roomCount][];
    velYBanks = new int[roomCount][];
    fixedXBanks = new int[roomCount][];
    fixedYBanks = new int[roomCount][];
    counterBanks = new byte[roomCount][][];
    roomFlagBanks = new boolean[roomCount][];
    cooldownTalkBanks = new byte[roomCount][];
    durationBanks = new short[roomCount][];
    effectFlags = new boolean[roomCount][];
    unitStageBanks = new byte[roomCount][];
    savedTalkId = -1;
  }
  

  /**
   * Moves one segment of a board row sideways by delta and keeps it inside 0..mapPixelWidth and clear
   * of the other segments in that row. Rows hold triples (start, end, marker), and
   * rowEntryPos[index] gives the row and the column of this segment's start. Returns true only
   * when the full delta fits; a clamp, a snap or a refusal returns false.
   */
  private boolean shiftSegment(int index, int delta, boolean ignoreEntities)
  {
    byte row = rowEntryPos[index][0];
    int col = rowEntryPos[index][1];
    int start = rowSpans[row][col] + delta;
    int end = rowSpans[row][(col + 1)] + delta;
    posX[index] += delta;
    
    // Clamps at the left edge while keeping the width: start -3 and end 17 give shift 3, so 0..20
    // is stored and posX moves by delta + 3.
    if (start < 0) {
      int shift = -start;
      int newEnd = end + shift;
      posX[index] += shift;
      rowSpans[row][col] = 0;
      col++;
      rowSpans[row][col] = ((short)newEnd);
      return false;
    }
    if (end > mapPixelWidth) {
      int shift = mapPixelWidth - end;
      int newStart = start + shift;
      int newEnd = end + shift;
      posX[index] += shift;
      rowSpans[row][col] = ((short)newStart);
      col++;
      rowSpans[row][col] = ((short)newEnd);
      return false;
    }
    short[] segs = rowSpans[row];
    // Scans the triples before this segment and then those after it (from col + 3), so the segment
    // never collides with itself.
    for (int k = 0; k < col; k++) {
      short otherStart = segs[k];
      k++;
      short otherEnd = segs[k];
      k++;
      short otherMarker = segs[k];
      // With ignoreEntities set, segments whose marker lies in 1000..1999 are ignored. Without it,
      // hitting one undoes the whole move and leaves rowSpans unchanged.
      if ((!ignoreEntities) || (otherMarker < 1000) || (otherMarker >= 2000))
      {



        // The start lands inside another segment, so the moving one is pushed right to that
        // segment's end.
        if ((start > otherStart) && (start <= otherEnd)) {
          if ((otherMarker >= 1000) && (otherMarker < 2000)) {
            posX[index] -= delta;
            return false;
          }
          int shift = otherEnd - start;
          int newStart = start + shift;
          int newEnd = end + shift;
          posX[index] += shift;
          rowSpans[row][col] = ((short)newStart);
          col++;
          rowSpans[row][col] = ((short)newEnd);
          return false;
        }
        

        // The end lands inside another segment, so the moving one is pushed left to that segment's
        // start.
        if ((end >= otherStart) && (end < otherEnd)) {
          if ((otherMarker >= 1000) && (otherMarker < 2000)) {
            posX[index] -= delta;
            return false;
          }
          int shift = otherStart - end;
          int newStart = start + shift;
          int newEnd = end + shift;
          posX[index] += shift;
          rowSpans[row][col] = ((short)newStart);
          col++;
          rowSpans[row][col] = ((short)newEnd);
          return false;
        }
      }
    }
    int length = segs.length;
    for (int k = col + 3; k < length; k++) {
      short otherStart = segs[k];
      k++;
      short otherEnd = segs[k];
      k++;
      short otherMarker = segs[k];
      if ((!ignoreEntities) || (otherMarker < 1000) || (otherMarker >= 2000))
      {
        if ((start > otherStart) && (start <= otherEnd)) {
          if ((otherMarker >= 1000) && (otherMarker < 2000)) {
            posX[index] -= delta;
            return false;
          }
          int shift = otherEnd - start;
          int newStart = start + shift;
          int newEnd = end + shift;
          posX[index] += shift;
          rowSpans[row][col] = ((short)newStart);
          col++;
          rowSpans[row][col] = ((short)newEnd);
          return false;
        }
        

        if ((end >= otherStart) && (end < otherEnd)) {
          if ((otherMarker >= 1000) && (otherMarker < 2000)) {
            posX[index] -= delta;
            return false;
          }
          int shift = otherStart - end;
          int newStart = start + shift;
          int newEnd = end + shift;
          posX[index] += shift;
          rowSpans[row][col] = ((short)newStart);
          col++;
          rowSpans[row][col] = ((short)newEnd);
          return false;
        }
      }
    }
    


    rowSpans[row][col] = ((short)start);
    col++;
    rowSpans[row][col] = ((short)end);
    return true;
  }
  

  private boolean hasMarker(int row)
  {
    int marker = foundZoneId;
    int hiddenMarker = foundZoneId + 2000;
    short[] segs = rowSpans[row];
    // every third entry of a row holds the segment's marker
    for (int k = 2; k < segs.length; k += 3) {
      short entry;
      if (((entry = segs[k]) == marker) || (entry == hiddenMarker)) {
        return true;
      }
    }
    return false;
  }
  
  


  /**
   * Moves a segment up or down row by row for at most |steps| rows; the sign of steps gives the
   * direction. This method writes only posY; rowSpans and rowEntryPos are not changed here.
   */
  private boolean slideSegment(int index, int steps, boolean ignoreEntities)
  {
    short pos = posY[index];
    int stepSign = 1;
    if (steps < 0) {
      steps = -steps;
      stepSign = -1;
    }
    int row = rowEntryPos[index][0];
    byte col = rowEntryPos[index][1];
    short segStart = rowSpans[row][col];
    short segEnd = rowSpans[row][(col + 1)];
    int rowCount = rowSpans.length;
    int blocked = 0;
    for (int k = 0; k < steps; k++) {
      // Row 0 and rows past the table count as walls, so a segment can never be slid into row 0.
      if ((row += stepSign) <= 0) {
        blocked = 1;break;
      }
      if (row >= rowCount) {
        blocked = 1;break;
      }
      short[] segs;
      int rowLength = (segs = rowSpans[row]).length;
      for (int j = 0; j < rowLength; j++)
      {
        short otherStart = segs[j];
        j++;
        short otherEnd = segs[j];
        j++;
        short otherMarker = segs[j];
        // A row blocks if any span there overlaps segStart..segEnd; spans that only touch edges do
        // not block. The 1000..1999 marker rule is the same as in shiftSegment.
        if (((!ignoreEntities) || (otherMarker < 1000) || (otherMarker >= 2000)) && 
          (((segStart >= otherStart) && (segStart < otherEnd)) || 
          ((segEnd <= otherEnd) && (segEnd > otherStart)) || ((otherStart >= segStart) && (otherStart < segEnd))))
        {

          blocked = 1;break;
        }
      }
      if (blocked != 0) {
        break;
      }
      pos = (short)(pos + stepSign);
    }
    // posY keeps the rows already passed even when blocked, and refreshRowEntry runs either way.
    posY[index] = pos;
    refreshRowEntry(index);
    if (blocked != 0) {
      return false;
    }
    return true;
  }
  

  


  private void setStateFlags()
  {
    // All keys are cleared first, so at most the selected row's key stays held. Row 3 leaves every
    // key clear.
    for (int i = 0; i < promptOffered.length; i++) {
      promptOffered[i] = false;
    }
    // selectedRow indexes promptOffered and promptInUse directly, so it must be within both lengths.
    if (selectedRow != 3) {
      if (selectedRow == 0) {
        seatChosen = true;
        promptInUse[selectedRow] = true;
      }
      else {
        seatChosen = false;
        promptInUse[selectedRow] = false;
      }
      collisionsPaused = true;
      promptOffered[selectedRow] = true;
    } else {
      seatChosen = false;
    }
  }
  

  
  private void restoreReactionState()
  {
    // A null array means no header was saved. In that case only nearPlayer is replaced, by count
    // cleared flags.
    nearPlayer = readBoolArray();
    if (nearPlayer == null) {
      nearPlayer = new boolean[actorCount];
      return;
    }
    actionBeforeReaction = readByteArray();
    reactionQueue = readByteArray();
    reactionState = readByteArray();
    for (int i = 0; i < reactionState.length; i++) {
      byte id;
      // Units with a positive state free their sprite's coin slot; a negative occupiedNode has no
      // slot.
      if (reactionState[i] > 0) {
        if ((id = occupiedNode[i]) >= 0) {
          nodeOccupant[id] = -1;
        }
      }
    }
    queueHead = data[dataPos];
    dataPos += 1;
    queueTail = data[dataPos];
    dataPos += 1;
    entityState = readByteArray();
  }
  

  // Restores the saved game state stored in data.
  private void deserializeState()
  {
    // The save layout is a fixed sequence, so every read here must stay in the same order as the
    // writer. Bytes 1 and 2 (chapter and level) are read by startSavedChapter, and this method starts at
    // byte 3.
    shownPoints = data[3];
    points = shownPoints;
    posWinCount = data[4];
    negWinCount = data[5];
    dataPos = 6;
    
    shownProgress = readInt();
    progress = shownProgress;
    needFirstMove = readBool();
    timerLimit = readInt();
    chargeLevel = readInt();
    timerTicks = readInt();
    chargeStep = readInt();
    barHeight = readInt();
    

    catchCount = data[dataPos];
    dataPos += 1;
    
    // Counts are single signed bytes, so a stage holds at most 127 units. stageCount is separate
    // from the field count.
    byte stageCount = data[dataPos];
    dataPos += 1;
    byte[] unitCounts = new byte[stageCount];
    for (int i = 0; i < stageCount; i++) {
      unitCounts[i] = data[dataPos];
      dataPos += 1;
    }
    

    actionCodeBanks = new byte[stageCount][];
    actionIdBanks = new byte[stageCount][];
    frameRows = new byte[stageCount][];
    frameTimerBanks = new byte[stageCount][];
    frameIndexBanks = new byte[stageCount][];
    typeRows = new byte[stageCount][];
    routeIndexBanks = new byte[stageCount][];
    talkStateBanks = new byte[stageCount][];
    occupiedNodeBanks = new byte[stageCount][];
    routeNodeBanks = new byte[stageCount][][];
    entityCellBanks = new byte[stageCount][][];
    frameSequenceBanks = new byte[stageCount][][];
    flipRows = new boolean[stageCount][];
    posXBanks = new short[stageCount][];
    posYBanks = new short[stageCount][];
    stepsLeftBanks = new short[stageCount][];
    velXBanks = new int[stageCount][];
    velYBanks = new int[stageCount][];
    fixedXBanks = new int[stageCount][];
    fixedYBanks = new int[stageCount][];
    counterBanks = new byte[stageCount][][];
    roomFlagBanks = new boolean[stageCount][];
    cooldownTalkBanks = new byte[stageCount][];
    durationBanks = new short[stageCount][];
    effectFlags = new boolean[stageCount][];
    unitStageBanks = new byte[stageCount][];
    



    for (int i = 0; i < stageCount; i++) {
      counterBanks[i] = readByteTable();
      roomFlagBanks[i] = readBoolArray();
      byte size;
      // A stage with zero units keeps only its sprite table and roomFlags row, and its per-unit rows
      // stay null.
      if ((size = unitCounts[i]) == 0) continue;
      actionCodeBanks[i] = new byte[size];
      actionIdBanks[i] = new byte[size];
      frameRows[i] = new byte[size];
      frameTimerBanks[i] = new byte[size];
      frameIndexBanks[i] = new byte[size];
      typeRows[i] = new byte[size];
      routeIndexBanks[i] = new byte[size];
      talkStateBanks[i] = new byte[size];
      occupiedNodeBanks[i] = new byte[size];
      routeNodeBanks[i] = new byte[size][];
      entityCellBanks[i] = new byte[size][];
      frameSequenceBanks[i] = new byte[size][];
      
      flipRows[i] = new boolean[size];
      posXBanks[i] = new short[size];
      posYBanks[i] = new short[size];
      stepsLeftBanks[i] = new short[size];
      velXBanks[i] = new int[size];
      velYBanks[i] = new int[size];
      fixedXBanks[i] = new int[size];
      fixedYBanks[i] = new int[size];
      
      cooldownTalkBanks[i] = new byte[size];
      durationBanks[i] = new short[size];
      effectFlags[i] = new boolean[size];
      unitStageBanks[i] = new byte[size];
      
      for (int j = 0; j < size; j++) {
        actionCodeBanks[i][j] = data[dataPos];
        dataPos += 1;
        actionIdBanks[i][j] = data[dataPos];
        dataPos += 1;
        frameRows[i][j] = data[dataPos];
        dataPos += 1;
        frameTimerBanks[i][j] = data[dataPos];
        dataPos += 1;
        frameIndexBanks[i][j] = data[dataPos];
        dataPos += 1;
        typeRows[i][j] = data[dataPos];
        dataPos += 1;
        routeIndexBanks[i][j] = data[dataPos];
        dataPos += 1;
        talkStateBanks[i][j] = data[dataPos];
        dataPos += 1;
        occupiedNodeBanks[i][j] = data[dataPos];
        dataPos += 1;
        cooldownTalkBanks[i][j] = data[dataPos];
        dataPos += 1;
        unitStageBanks[i][j] = data[dataPos];
        dataPos += 1;
        
        flipRows[i][j] = readBool();
        effectFlags[i][j] = readBool();
        posXBanks[i][j] = readShort();
        posYBanks[i][j] = readShort();
        stepsLeftBanks[i][j] = readShort();
        durationBanks[i][j] = readShort();
        velXBanks[i][j] = readInt();
        velYBanks[i][j] = readInt();
        fixedXBanks[i][j] = readInt();
        fixedYBanks[i][j] = readInt();
        
        routeNodeBanks[i][j] = readByteArray();
        entityCellBanks[i][j] = readByteArray();
        frameSequenceBanks[i][j] = readByteArray();
      }
    }
    

    // These alias the current level's rows, so roomIndex must already hold the loaded level.
    counters = counterBanks[roomIndex];
    roomFlags = roomFlagBanks[roomIndex];
    
    talkPanelOpen = readBool();
    topicMenuOpen = readBool();
    busy = readBool();
    panelOpening = readBool();
    talkId = readInt();
    portraitId = readInt();
    talkVariant = readInt();
    panelTop = readInt();
    viewHeight = readInt();
    scrollOffset = data[dataPos];
    dataPos += 1;
    scrollEnd = data[dataPos];
    dataPos += 1;
    collisionsPaused = readBool();
    proximityPaused = readBool();
    choosing = readBool();
    optionListActive = readBool();
    playerControlLocked = readBool();
    seatChosen = readBool();
    
    activeIndex = data[dataPos];
    dataPos += 1;
    selectedRow = data[dataPos];
    dataPos += 1;
    
    promptOffered = readBoolArray();
    actionSlotShown = readBoolArray();
    promptInUse = readBoolArray();
    
    actionSlotY = readShortArray();
    
    actionSlots = readByteTable();
    iconSlotInUse = readBoolArray();
    iconSlotOwners = readByteArray();
    slideSteps = readByteArray();
    
    iconSlotX = readShortArray();
    
    byte cellRow = data[dataPos];
    dataPos += 1;
    // A negative value means no map cell is stored, and then no column byte follows.
    if (cellRow >= 0) {
      seatOccupants[cellRow][data[dataPos]] = 0;
      dataPos += 1;
    }
    
    walkTargetX = readShort();
    walkTargetY = readShort();
    arrivalY = readShort();
    
    walkArrived = readBool();
    autoWalking = readBool();
    
    abilityScroll = data[dataPos];
    dataPos += 1;
    activeSlot = data[dataPos];
    dataPos += 1;
    talkStep = data[dataPos];
    dataPos += 1;
    abilityCost = data[dataPos];
    dataPos += 1;
    throwTimer = data[dataPos];
    dataPos += 1;
    throwStep = data[dataPos];
    dataPos += 1;
    carryStep = data[dataPos];
    dataPos += 1;
    savedHeroFrame = data[dataPos];
    dataPos += 1;
    actionType = data[dataPos];
    dataPos += 1;
    partner = data[dataPos];
    dataPos += 1;
    gaugePhase = data[dataPos];
    dataPos += 1;
    gaugeBaseTile = data[dataPos];
    dataPos += 1;
    strugglePresses = data[dataPos];
    dataPos += 1;
    struggleTicks = data[dataPos];
    dataPos += 1;
    flightStage = data[dataPos];
    dataPos += 1;
    savedGuardAction = data[dataPos];
    dataPos += 1;
    leaveStep = data[dataPos];
    dataPos += 1;
    doorkeeperIndex = data[dataPos];
    dataPos += 1;
    
    abilityTable = readByteTable();
    abilityVariants = readByteTable();
    abilityMenuOpened = readBool();
    canAct = readBool();
    struggleOver = readBool();
    buttonHeld = readBool();
    guardCanCatch = readBool();
    waitingForPress = readBool();
    struggleActive = readBool();
    markerFlying = readBool();
    savedGuardFlipped = readBool();
    savedHeroY = readShort();
    gaugeBaseY = readShort();
    gaugeTopY = readShort();
    hitZoneY = readShort();
    grabLaneY = readShort();
    grabHeldY = readShort();
    dropX = readShort();
    markerPosX = readInt();
    gaugePos = readInt();
    markerAccel = readInt();
    markerVel = readInt();
    previousRoom = data[dataPos];
    dataPos += 1;
    lastTrigger = readShort();
    paused = readBool();
    guardTalkable = readBool();
    exitAllowed = readBool();
  }
  

private void startSavedChapter()
  {
    chapter = data[1];
    roomIndex = data[2];
    chapterTier = 0;
    // chapterTier is 0 for chapters up to 1, 1 for chapters 2 to 4, and 2 from chapter 5 on.
    if (chapter > 1) chapterTier = (byte)(chapterTier + 1);
    if (chapter > 4) chapterTier = (byte)(chapterTier + 1);
    briefingShown = false;
    chapterLost = false;chapterWon = false;creditsRunning = false;
    // chapterStarting is true only while initGame runs.
    chapterStarting = true;
    
    initGame();
    chapterStarting = false;
    
    playMusic();
    if(limitedSound) playEffect(0);
  }
  



  // Loads the node tables of a resource file, then restores the current read buffer.
  private void loadResource(int index)
  {
    // Swaps the shared read buffer for the resource bytes and restores data and dataPos at the
    // end, so a caller in the middle of parsing data can carry on. For index 3 the path is
    // "/_rs3.png".
    byte[] resourceBytes = readResource("/_rs" + String.valueOf(index) + ".png", -1);
    byte[] savedData = data;
    int savedPos = dataPos;
    data = null;
    
    data = resourceBytes;
    dataPos = 0;
    byte nodeCount = data[dataPos];
    dataPos += 1;
    nodePositions = new short[nodeCount][4];
    nodeOccupant = new byte[nodeCount];
    nodeGroupIndex = new byte[nodeCount];
    // -1 marks an unassigned node; restoreReactionState and the nodeGroups loop below rely on this.
    for (int i = 0; i < nodeCount; i++) {
      nodeOccupant[i] = -1;nodeGroupIndex[i] = -1;
    }
    for (int i = 0; i < nodeCount; i++) {
      nodePositions[i][0] = readShort();
      
      nodePositions[i][1] = readShort();
    }
    
    nodeGroups = readByteTable();
    routeTable = readByteTable();
    byte dialogCount = data[dataPos];
    dataPos += 1;
    pathSetEntries = new byte[dialogCount][];
    pathSetChoices = new byte[dialogCount];
    
    for (int i = 0; i < dialogCount; i++) {
      byte dialogNodeCount = data[dataPos];
      dataPos += 1;
      for (int j = 0; j < dialogNodeCount; j++) {
        // Column 2 holds the dialog group of each listed node, and column 3 (below) holds its node
        // group. Nodes that are not listed keep 0.
        nodePositions[data[dataPos]][2] = ((short)i);
        dataPos += 1;
      }
      pathSetEntries[i] = readByteArray();
    }
    byte spritePairCount = data[dataPos];
    dataPos += 1;
    counters = null;
    // The sprite pairs take spritePairCount * 2 bytes. They are skipped when there is no cache or
    // the level's entry is already filled, so dataPos still lands on the next section. When
    // spritePairCount is 0, counters stays null.
    if (counterBanks == null) {
      dataPos += (spritePairCount << 1);
    }
    else if (spritePairCount != 0) {
      if (counterBanks[roomIndex] == null) {
        counterBanks[roomIndex] = new byte[spritePairCount][2];
        counters = counterBanks[roomIndex];
        for (int i = 0; i < spritePairCount; i++) {
          counters[i][0] = data[dataPos]; dataPos += 1;
          counters[i][1] = data[dataPos]; dataPos += 1;
        }
      }
      else {
        counters = counterBanks[roomIndex];
        dataPos += (spritePairCount << 1);
      }
    }
    roomFlags = null;
    // The skip paths read a short byte count and jump over the roomFlags table.
    if (roomFlagBanks == null) {
      short skip = readShort();
      dataPos += skip;
    }
    else if (roomFlagBanks[roomIndex] == null) {
      roomFlags = readBoolArray();
      roomFlagBanks[roomIndex] = roomFlags;
    }
    else {
      roomFlags = roomFlagBanks[roomIndex];
      short skip = readShort();
      dataPos += skip;
    }
    byte layoutCount = data[dataPos];
    dataPos += 1;
    groupScripts = new byte[layoutCount][];
    for (int i = 0; i < layoutCount; i++) {
      byte layoutNodeCount = data[dataPos];
      dataPos += 1;
      for (int j = 0; j < layoutNodeCount; j++) {
        nodePositions[data[dataPos]][3] = ((short)i);
        dataPos += 1;
      }
      groupScripts[i] = readByteArray();
    }
    data = null;
    data = savedData;
    dataPos = savedPos;
    if (nodeGroups == null) return;
    // Records for each node the nodeGroups row that lists it. A node listed in several rows keeps
    // the last one.
    for (int i = 0; i < nodeGroups.length; i++) {
      for (int j = 0; j < nodeGroups[i].length; j++) {
        nodeGroupIndex[nodeGroups[i][j]] = ((byte)i);
      }
    }
}



	private void updateHighlights() {
		// Slot layout: [0] key index (negative means free), [2] last step, [3] speed index 0 to 4,
		// [4] offset from -18 to 0, [5] frames to wait after release.
		for (int i = 0; i < actionSlots.length; i++) {
			byte key;
			if ((key = actionSlots[i][0]) >= 0) {
				byte offset = actionSlots[i][4];
				int step = 1;
				if (!promptOffered[key]) {
					if (actionSlots[i][5] == 0) {
						step = -1;
					} else {
						actionSlots[i][5]--;
					}
				}
				if (offset >= 0 && step > 0) {
					actionSlots[i][4] = 0;
				} else if (offset <= -18 && step < 0) {
					actionSlots[i][0] = -1;
					actionSlots[i][4] = -18;
					actionSlotShown[key] = false;
					actionSlotY[key] = -1;
				} else {
					byte speed = actionSlots[i][3];
					// Speed moves by the step only while the direction repeats; a reversal just
					// records the new direction.
					if (step == actionSlots[i][2]) {
						speed += step;
					} else {
						actionSlots[i][2] = (byte) step;
					}
					if (speed < 0) {
						speed = 0;
					}
					// accelTable needs at least five entries.
					if (speed > 4) {
						speed = 4;
					}
					actionSlots[i][3] = speed;
					int next;
					if ((next = offset + accelTable[speed] * step) < -18) {
						next = -18;
					}
					if (next > 0) {
						next = 0;
					}
					actionSlots[i][4] = (byte) next;
				}
			}
		}
	}

	private void updateSlides() {
		for (int i = 0; i < 2; i++) {
			if (iconSlotInUse[i]) {
				byte frame = slideSteps[i];
				byte owner = iconSlotOwners[i];
				byte next;
				if (nearPlayer[owner]) {
					// While the owner is near the player the slide stops at the last offset. Otherwise it
					// runs back and switches the slot off once it passes index 0.
					if ((next = (byte) (frame + 1)) == slideOffsets.length) {
						continue;
					}
				} else if ((next = (byte) (frame - 1)) < 0) {
					iconSlotInUse[i] = false;
					continue;
				}
				slideSteps[i] = next;
				iconSlotX[i] = (short) (screenWidth + slideOffsets[next]);
			}
		}
	}

	private void collectVisibleTiles() {
		drawCount = 0;
		// With scrollX 50 and cellWidth 16, col is 3 and x is -2, so the first column starts
		// partly off screen. Only the row is clamped at zero.
		int col = scrollX / cellWidth;
		int row;
		if ((row = cameraY / cellHeight) < 0) {
			row = 0;
		}
		int x = col * cellWidth - scrollX;
		int startY = row * cellHeight - cameraY;
		int colOffset = 0;
		while (x < screenWidth) {
			int y = startY;
			int rowOffset = 0;
			while (y < screenHeight) {
				byte tile;
				// Tile 0 is empty. tileMap and drawKeys must cover every cell that fits on screen,
				// since there is no bounds check.
				if ((tile = tileMap[col + colOffset][row + rowOffset]) != 0) {
					drawKeys[drawCount] = tile;
					drawXs[drawCount] = x;
					drawYs[drawCount] = y - mapOffsetY;
					drawCount++;
				}
				y += cellHeight;
				rowOffset++;
			}
			x += cellWidth;
			colOffset++;
		}
	}

	private void updatePanel() {
		if (!talkPanelOpen) {
			return;
		}
		if (!busy) {
			return;
		}
		// The panel moves 8 pixels per frame: up to screenHeight - viewHeight when panelOpening,
		// otherwise down until it is off screen.
		int step = 8;
		if (panelOpening) {
			step = -8;
		}
		panelTop += step;
		if (panelOpening) {
			int top = screenHeight - viewHeight;
			if (panelTop <= top) {
				panelTop = top;
				busy = false;
				panelOpening = false;
			}
			return;
		}
		if (panelTop >= screenHeight) {
			talkPanelOpen = false;
		}
	}

	private void updateMarkerFlight() {
		if (!markerFlying) {
			return;
		}
		switch (flightStage) {
			case 0:
				// markerVel is a 16.16 velocity and markerAccel its acceleration; only the integer part
				// moves the position.
				gaugePos += markerVel >> 16;
				markerVel += markerAccel;
				if (gaugePos <= markerTopY) {
					gaugePos = markerTopY;
					flightStage++;
					// -3 << 16, turned toward markerTargetX. The starting velocity is half the
					// acceleration.
					markerAccel = -196608;
					if (markerTargetX - markerPosX > 0) {
						markerAccel = -markerAccel;
					}
					markerVel = markerAccel >> 1;
					return;
				}
				break;
			case 1:
				markerPosX += markerVel >> 16;
				markerVel += markerAccel;
				if (markerAccel < 0 && markerPosX <= markerTargetX || markerAccel > 0 && markerPosX >= markerTargetX) {
					markerPosX = markerTargetX;
					flightStage++;
					return;
				}
				break;
			case 2:
				if (attrData[partner] < 0 && negWinCount <= chapterHeaders[chapter][2]
						|| attrData[partner] >= 0 && posWinCount <= chapterHeaders[chapter][1]) {
					progress += progressStep;
					animTick = 20;
				}
				refreshTargets();
				markerFlying = false;
				break;
			default:
				break;
		}
	}

	/** Renders the actor's current frame as a solid translucent silhouette into a new sprite buffer. */
	private void buildActorShadow(int actor) {
		if (shadowPixels == null) {
			shadowPixels = new int[actorCount][];
			bufferWidths = new int[actorCount];
			bufferHeights = new int[actorCount];
		}
		int frameId = currentFrame[actor];
		byte type;
		if ((type = spriteType[actor]) < 0) {
			return;
		}
		if (type == 2 && actionIds[actor] != 9) {
			frameId += baseFrameCount - 1;
		}
		byte[][] rows;
		if ((rows = rleFrames[frameId]) == null) {
			return;
		}
		int left = posX[actor] + edgeOffsets[frameId][0];
		byte width = frameWidths[frameId];
		int rowCount = rows.length;
		// Shear step in 16.16 fixed point: if left / shearDivisors - rowCount is 5 and rowCount is
		// 10, this is (5 << 16) / 10 = 32768, half a pixel per line.
		int shearStep = ((left / shearDivisors[frameId] - rowCount) << 16) / rowCount;
		// Room for every row doubled; the loop fills lines from the end backwards, so any unused
		// lines stay at the front.
		int lineCount = rowCount << 1;
		int y;
		short bottom = (short) (y = posY[actor]);
		int[] shifts = new int[lineCount];
		byte[] rowIndex = new byte[lineCount];
		byte row = (byte) (rowCount - 1);
		int line = lineCount - 1;
		int shift = 0;
		int remaining = rowCount - 1;
		while (remaining >= 0) {
			if (y <= floorLevel) {
				// rows at or above the floor line are doubled
				shifts[line] = shift;
				rowIndex[line] = row;
				line--;
				shifts[line] = shift;
				rowIndex[line] = row;
				line--;
				row--;
			} else {
				// Rows below the floor line get one line each, and the shear grows by one step per
				// row going up.
				shifts[line] = shift;
				rowIndex[line] = row;
				shift += shearStep;
				line--;
				row--;
			}
			remaining--;
			y--;
		}
		// Moves line back onto the topmost filled entry; height counts only filled lines.
		line++;
		int height = lineCount - line;
		int source = lineCount - 1;
		// The topmost line carries the largest shear. If it is negative, the sprite is moved left
		// and padded so that no pixel offset goes below zero.
		int firstShift = shifts[line] >> 16;
		int screenX = left - scrollX;
		int padding = 0;
		if (firstShift < 0) {
			screenX += firstShift;
			padding = firstShift = -firstShift;
		}
		int stride = width + firstShift;
		// shadowCount indexes the per-frame buffers, which hold count entries; drawScene resets it,
		// so at most count sprites are built per frame.
		bufferWidths[shadowCount] = stride;
		bufferHeights[shadowCount] = height;
		shadowPixels[shadowCount] = new int[stride * height];
		int[] pixels = shadowPixels[shadowCount];
		int rowStart = (height - 1) * stride + padding;
		if (!flipped[actor]) {
			int j = height - 1;
			while (j >= 0) {
				byte[] runs;
				int runCount = (runs = rows[rowIndex[source]]).length;
				int offset = rowStart + (shifts[source] >> 16);
				for (int k = 0; k < runCount; k++) {
					byte run;
					if ((run = runs[k]) <= 0) {
						// A run of zero or less is a fill of run + 128 pixels (-126 fills 2; 0 and
						// -128 fill none). A positive run skips that many transparent pixels.
						byte fill = (byte) (run ^ 0x80);
						while (fill > 0) {
							pixels[offset] = 0xC0404040;
							fill--;
							offset++;
						}
					} else {
						offset += run;
					}
				}
				rowStart -= stride;
				j--;
				source--;
			}
		} else {
			int j = height - 1;
			while (j >= 0) {
				byte[] runs;
				int runCount = (runs = rows[rowIndex[source]]).length;
				int offset = rowStart + (shifts[source] >> 16);
				// Mirrored: runs are read last to first into the same left-to-right offsets.
				for (int k = runCount - 1; k >= 0; k--) {
					byte run;
					if ((run = runs[k]) <= 0) {
						byte fill = (byte) (run ^ 0x80);
						while (fill > 0) {
							pixels[offset] = 0xC0404040;
							fill--;
							offset++;
						}
					} else {
						offset += run;
					}
				}
				rowStart -= stride;
				j--;
				source--;
			}
		}
		int top = bottom - height;
		if (spriteType[actor] == 1 && flipped[actor]) {
			screenX -= 5;
		}
		queueClippedSprite(shadowCount, screenX, top - cameraY);
		shadowCount++;
	}

	private void drawScene() {
		if (briefingShown && talkId < 0) {
			updatePanel();
			return;
		}
		int length = backgroundObjects.length;
		short event;
		// backgroundObjects ends at its first negative entry.
		for (int i = 0; i < length && (event = backgroundObjects[i]) >= 0; i++) {
			short kind;
			// Entries with flag 0x20 set are not drawn. With 0x40 clear, slot 1 counts (tile, x,
			// y) triples from slot 3: a count of 2 reads slots 3 to 8.
			if (((kind = roomObjects[event][0]) & 0x20) == 0) {
				if ((kind & 0x40) == 0) {
					int end = roomObjects[event][1] * 3 + 3;
					// j is advanced twice in the body and once by the loop, so each pass consumes
					// one triple.
					for (int j = 3; j < end; j++) {
						short tile = roomObjects[event][j];
						j++;
						int x = roomObjects[event][j] - scrollX;
						j++;
						int y = roomObjects[event][j] - cameraY;
						if (isInView(tile, x, y)) {
							queueRenderEntry(tile, x, y);
						}
					}
					continue;
				}
				short sprite = roomObjects[event][2];
				byte animFlag = animationFlags[sprite];
				short base;
				if ((base = spriteDefs[sprite][0]) != 0) {
					int x = roomObjects[event][3] - scrollX;
					int y = roomObjects[event][4] - cameraY;
					if (isInView(base, x, y)) {
						queueRenderEntry(base, x, y);
					}
				}
				byte frame;
				// The frame's x and y sit at 3 + 2 * frame, so frame 0 shares slots 3 and 4 with
				// the base part.
				int pos = (frame = animFrameIndex[sprite]) * 2 + 3;
				short part = spriteDefs[sprite][frame];
				int x = roomObjects[event][pos] - scrollX;
				pos++;
				int y = roomObjects[event][pos] - cameraY;
				if (animFlag < 5) {
					if (isInView(part, x, y)) {
						queueRenderEntry(part, x, y);
					}
				} else {
					drawSprite(sprite, part, x, y);
				}
			}
		}
		if (shadowsOn) {
			shadowCount = 0;
			for (int i = 0; i < actorCount; i++) {
				int x = posX[i] - scrollX;
				int extent = halfWidths[i] + (bubbleOffsets[i] >> 1);
				if (x - extent < screenWidth && x + extent > 0) {
					buildActorShadow(i);
				}
			}
		}
		int boardCount = rowSpans.length;
		for (int i = 0; i < boardCount; i++) {
			// Each board row holds 20 (left, right, entry) triples. Entries below 0 or from 2000
			// up are skipped, below 1000 they are palette entries, and 1000 to 1999 are entity
			// indices plus 1000.
			for (int j = 0; j < 60; j++) {
				short left = rowSpans[i][j];
				j++;
				short right = rowSpans[i][j];
				j++;
				short entry;
				if (left - scrollX <= screenWidth && right - scrollX > 0 && (entry = rowSpans[i][j]) < 2000 && entry >= 0) {
					if (entry < 1000) {
						int end = roomObjects[entry][1] * 3 + 3;
						for (int k = 3; k < end; k++) {
							short tile = roomObjects[entry][k];
							k++;
							int x = roomObjects[entry][k] - scrollX;
							k++;
							int y = roomObjects[entry][k] - cameraY;
							if (isInView(tile, x, y)) {
								queueRenderEntry(tile, x, y);
							}
						}
						continue;
					}
					drawEntity(entry - 1000);
				}
			}
		}
		// State advances only after this frame's entries are queued, so the changes show up next
		// frame.
		updateHighlights();
		updateSlides();
		updateMarkerFlight();
		updatePanel();
	}

	private byte handleMenuInput() {
		byte result = -1;
		int anyMove = 0;
		if (keyDown[0] || keyDown[1]) {
			anyMove = 1;
		}
		int repeat = 0;
		// keyHoldFrames counts frames a move key has been held. With a delay of 10 and a step of 3,
		// the cursor moves on frame 0, on frame 10, then every 3 frames.
		if (keyHoldFrames == 0 || keyHoldFrames == keyRepeatDelay) {
			repeat = 1;
		}
		if (keyDown[0] && repeat != 0) {
			byte next;
			if ((next = (byte) (commandSeq[0] - 1)) < 0) {
				next = (byte) (commandSeq.length - 2);
			}
			// skip disabled entries
			while (commandSeq[next + 1] < 0) {
				if (--next < 0) {
					next = (byte) (commandSeq.length - 2);
				}
			}
			commandSeq[0] = next;
		}
		if (keyDown[1] && repeat != 0) {
			byte next = (byte) (commandSeq[0] + 1);
			int last = commandSeq.length - 1;
			if (next == last) {
				next = 0;
			}
			while (commandSeq[next + 1] < 0) {
				if (++next == last) {
					next = 0;
				}
			}
			commandSeq[0] = next;
		}
		if (keyDown[6] || keyDown[4]) {
			keyDown[6] = false;
			keyDown[4] = false;
			// commandSeq[0] is the cursor; entries start at index 1.
			byte item = commandSeq[commandSeq[0] + 1];
			switch (menuTable[item][0]) {
				case 1:
					chosenIndex = item;
					menuTable[0][1] = commandSeq[0];
					buildCommandSequence();
					break;
				case 2:
					{
						menuMode = 2;
						aboutPageShown = false;
						byte page;
						if ((page = menuTable[item][2]) == 1) {
							aboutPageShown = true;
							codeEntryStep = 0;
						}
						listItems = textPages[page];
						listX = pageLineX[page];
						scrollOffset = 0;
						scrollEnd = (screenHeight - topMargin - hudHeight) / font.getLineHeight();
						if (scrollEnd > listItems.length) {
							scrollEnd = listItems.length;
						}
						repeatInterval = 1;
						keyRepeatDelay = 5;
						// Blocks until the text screen ends. The menu repeat timing of 10 and 3 is
						// restored afterwards.
						showTextScreen();
						listItems = null;
						listX = null;
						menuMode = 0;
						repeatInterval = 3;
						keyRepeatDelay = 10;
						break;
					}
				case 3:
					result = menuTable[item][3];
					break;
				case 4:
					menuTable[item][2] ^= 1;
					result = menuTable[item][5];
					break;
				default:
					break;
			}
		}
		if (keyDown[5] || keyDown[8]) {
			if (activeMenu == 0) {
				if (keyDown[5]) {
					chosenIndex = 0;
					buildCommandSequence();
				}
			} else {
				// Below the top level, back returns -127; at the top, only key 5 reopens the root
				// menu.
				result = -127;
			}
			keyDown[5] = false;
			keyDown[8] = false;
		}
		if (anyMove == 0) {
			keyHoldFrames = 0;
		} else {
			keyHoldFrames++;
		}
		if (keyHoldFrames == keyRepeatDelay + repeatInterval) {
			keyHoldFrames = (short) keyRepeatDelay;
		}
		return result;
	}

	private void suspendInteractions() {
		proximityPaused = true;
		collisionsPaused = true;
		// nearPlayer[0] is left as it is.
		for (int i = 1; i < actorCount; i++) {
			nearPlayer[i] = false;
		}
		for (int i = 0; i < promptOffered.length; i++) {
			promptOffered[i] = false;
		}
	}

	/**
	 * Spaces are skipped, '#' gives -1, and reading stops at the first other non-digit: "1 2a"
	 * gives 12 and "" gives 0. A sixth digit overflows the digit array.
	 */
	private int parseNumber(String text) {
		int digitCount = 0;
		int pos = -1;
		int[] digits = new int[5];
		while (true) {
			pos++;
			if (pos == text.length()) {
				break;
			}
			char c;
			if ((c = text.charAt(pos)) == ' ') {
				continue;
			}
			if (c == '#') {
				return -1;
			}
			int digit = 0;
			// each case falls through, counting up to the digit's value
			switch (c) {
				case '0':
					break;
				case '9':
					digit++;
				case '8':
					digit++;
				case '7':
					digit++;
				case '6':
					digit++;
				case '5':
					digit++;
				case '4':
					digit++;
				case '3':
					digit++;
				case '2':
					digit++;
				case '1':
					digit++;
					break;
				default:
					digit = -1;
					break;
			}
			if (digit == -1) {
				break;
			}
			digits[digitCount] = digit;
			digitCount++;
		}
		digitCount--;
		int scale = 1;
		int value = 0;
		for (; digitCount >= 0; digitCount--) {
			value += digits[digitCount] * scale;
			scale *= 10;
		}
		return value;
	}

	private void updateEscort(int actor) {
		if (durations[actor] > 0) {
			durations[actor]--;
		}
		if (guardCanCatch && actionIds[actor] != 9 && !codeFlags[3]) {
			byte halfWidth = halfWidths[actor];
			int screenX;
			if ((screenX = posX[actor] - scrollX) - halfWidth >= 0 && screenX + halfWidth <= screenWidth) {
				byte state;
				switch (state = unitStage[partner]) {
					case 2:
						unitStage[partner] = 3;
					case 3:
						talkState[partner] = 0;
						break;
					default:
						break;
				}
				if (state > 0) {
					effectActive[partner] = true;
					durations[partner] = 300;
					cooldownTalk[partner] = 83;
					engaged[partner] = false;
					bubblePhases[partner] = null;
				}
				struggleActive = false;
				// the struggle is over: the guard catches once for it
				guardCanCatch = false;
				posY[partner] = grabLaneY;
				releasePartner();
				// Only the first switch to action 20 saves the previous action and facing, so
				// repeats keep the original.
				if (actionCodes[actor] != 20) {
					savedGuardAction = actionCodes[actor];
					savedGuardFlipped = flipped[actor];
				}
				setAction(actor, (byte) 20);
				if (!codeFlags[2]) {
					catchCount++;
				}
				if (catchCount == 3) {
					openGuardTalk(5, 0);
				} else {
					openGuardTalk(5, 1);
				}
			}
		}
		// "break update" jumps to the tickActorAnimation call at the end; a plain break in an inner
		// switch continues below it.
		update: switch (actionCodes[actor]) {
			case 1:
			case 12:
				if (stepsLeft[actor] != 0) {
					moveSprite(actor);
					break;
				}
				advancePath(actor);
				break;
			case 17:
				{
					if (stepsLeft[actor] != 0) {
						moveSpriteDirect(actor);
						break;
					}
					// With health at zero, the actor respawns at the point picked by its current
					// alternate sprite and goes back to action 1.
					byte spawn = routeNodes[actor][routeIndex[actor]];
					posX[actor] = nodePositions[spawn][0];
					posY[actor] = nodePositions[spawn][1];
					refreshRowEntry(actor);
					setAction(actor, (byte) 1);
					break;
				}
			case 20:
				if (posX[actor] > posX[0]) {
					flipped[actor] = false;
				} else {
					flipped[actor] = true;
				}
				if (busy && !panelOpening) {
					setAction(actor, savedGuardAction);
					flipped[actor] = savedGuardFlipped;
					collisionsPaused = false;
					proximityPaused = false;
				}
				break;
			case 21:
				{
					short heroY = posY[0];
					// Until the hero has reached grabLaneY, the actor neither turns nor changes
					// action.
					int arrived = 1;
					if (attrData[0] == 1 && heroY != grabLaneY) {
						// The hero moves cellW per frame and snaps once within cellW of grabLaneY.
						if (heroY + cellW >= grabLaneY) {
							posY[0] = grabLaneY;
							setFrame(0, (byte) 0);
						} else {
							posY[0] += cellW;
							tickActorAnimation(0, (byte) 0);
							arrived = 0;
						}
						refreshRowEntry(0);
					}
					if (stepsLeft[actor] != 0) {
						moveSpriteDirect(actor);
						break;
					}
					if (arrived == 0) {
						break;
					}
					if (posX[actor] > posX[0]) {
						flipped[actor] = false;
					} else {
						flipped[actor] = true;
					}
					setAction(actor, (byte) 22);
					playerControlLocked = false;
					break;
				}
			case 22:
				if (talkStep != 3 && talkStep != 6) {
					break;
				}
				if (talkStep == 6) {
					switch (leaveStep) {
						case -1:
							playerControlLocked = true;
							flipped[partner] = !flipped[partner];
							setFrame(partner, (byte) 1);
							stepPartnerLeave();
							break update;
						case 0:
							if (stepsLeft[actor] != 0) {
								moveSpriteDirect(actor);
								break update;
							}
							stepPartnerLeave();
							break;
						// Case 0 falls through here once health reaches zero, to the same clean-up
						// as case 1.
						case 1:
							break;
						default:
							break update;
					}
					if (stepsLeft[actor] != 0) {
						moveSpriteDirect(actor);
						break;
					}
					playerControlLocked = false;
					talkStep = 5;
					byte board = rowEntryPos[actor][0];
					int slot = rowEntryPos[actor][1];
					// Blanks the actor's three-short board triple so drawScene skips it.
					rowSpans[board][slot] = -1;
					slot++;
					rowSpans[board][slot] = -1;
					slot++;
					rowSpans[board][slot] = -1;
					spriteType[actor] = -1;
					byte coin = routeNodes[actor][routeIndex[actor]];
					occupiedNode[actor] = -1;
					nodeOccupant[coin] = -1;
					proximityPaused = false;
					collisionsPaused = false;
					setAction(0, actionType);
					break;
				}
				switch (carryStep) {
					case 0:
						playerControlLocked = true;
						if (actionType == 9) {
							byte route = entityDoor[0];
							short doorY = doorRects[route][3];
							short heroY = posY[0];
							if (doorY > heroY) {
								grabLaneY = doorY;
							} else {
								grabLaneY = heroY;
							}
							grabHeldY = (short) (heroY - (cellHeight >> 1));
						} else {
							grabLaneY = (short) (posY[0] + 1);
							grabHeldY = grabLaneY;
							posY[actor] = grabLaneY;
							refreshRowEntry(actor);
						}
						setFrame(actor, (byte) 1);
						carryStep++;
						break;
					case 1:
						break;
					case 2:
						if (!struggleOver) {
							// Returns without the closing tickActorAnimation call.
							return;
						}
						guardCanCatch = false;
						playerControlLocked = true;
						posY[actor] = grabLaneY;
						setFrame(0, savedHeroFrame);
						chooseAction();
						talkStep = 6;
						leaveStep = -1;
						break update;
					default:
						break update;
				}
				// Walks 3 pixels per frame toward the hero's x, then snaps onto it.
				if (flipped[actor]) {
					posX[actor] += 3;
					if (posX[actor] >= posX[0]) {
						carryStep++;
					}
				} else {
					posX[actor] -= 3;
					if (posX[actor] <= posX[0]) {
						carryStep++;
					}
				}
				refreshRowEntry(actor);
				if (carryStep == 2) {
					posX[actor] = posX[0];
					posY[actor] = grabHeldY;
					setFrame(0, (byte) -1);
					struggleOver = false;
					setFrame(actor, (byte) 9);
					startStruggle(actor);
					playerControlLocked = false;
				}
				break;
			default:
				break;
		}
		tickActorAnimation(actor, (byte) 6);
	}

	private void tickActorAnimation(int actor, byte state) {
		byte action = actionIds[actor];
		int animation = 1;
		// Only state 0 with action 5 or 6 plays animation 9; every other case plays 1.
		switch (state) {
			case 0:
				switch (action) {
					case 5:
						animation = 9;
						advanceFrame(actor, animation);
						return;
					case 6:
						animation = 9;
						advanceFrame(actor, animation);
						return;
					default:
						advanceFrame(actor, animation);
						return;
				}
			default:
				break;
		}
		advanceFrame(actor, animation);
	}


    // Button-mashing struggle with the target actor; in gauge mode the press must be timed to the swinging gauge.
    private void updateStruggle(boolean pressed) {
        // struggleTicks is a byte and wraps after 127, but nothing here clears guardCanCatch once it is
        // set after the eleventh call.
        struggleTicks++;
        if (struggleTicks > 10) {
            guardCanCatch = true;
        }
        // While waitingForPress is set, ticks without a press return early, so the gauge does not start
        // moving until the first press.
        if (waitingForPress && !pressed) {
            return;
        }
        waitingForPress = false;
        if (!timedStruggleOn) {
            if (pressed) {
                // Outside gauge mode only the press edge counts. Holding the button adds nothing
                // until a release resets buttonHeld and the frame, so 14 separate presses are
                // needed.
                if (buttonHeld) {
                    return;
                }
                currentFrame[partner] = frameSequences[partner][1];
                buttonHeld = true;
                strugglePresses++;
                if (strugglePresses > 13) {
                    // Power is granted only while the tally for the target's sign is below the
                    // level limit: column 2 for negative signs and column 1 otherwise. The
                    // struggle is won either way.
                    if (attrData[partner] < 0 && negWinCount < chapterHeaders[chapter][2] || attrData[partner] >= 0 && posWinCount < chapterHeaders[chapter][1]) {
                        progress += progressStep;
                        animTick = 20;
                        // power is 16.16 fixed point, so the cap compares whole units. With
                        // maxPower 5, power is clamped to 327680.
                        if (progress >> 16 > maxPower) {
                            progress = maxPower << 16;
                        }
                    }
                    refreshTargets();
                    struggleOver = true;
                    struggleActive = false;
                }
                return;
            }
            currentFrame[partner] = frameSequences[partner][0];
            buttonHeld = false;
            return;
        }
        // Cases fall through on purpose: when a phase finishes its movement, the next phase runs
        // its first step in the same call. Case 3 always ends by setting -1, so after this switch
        // gaugePhase is only ever -1, 0, 1 or 2.
        switch (gaugePhase) {
            case -1:
                // buttonHeld here means that at least one press happened during the swing that
                // just ended. A swing with no press costs one point, with the count floored at 0.
                if (!buttonHeld) {
                    strugglePresses--;
                    if (strugglePresses < 0) {
                        strugglePresses = 0;
                    }
                }
                buttonHeld = false;
                gaugePhase++;
            case 0:
                if (gaugePos > gaugeTopY && markerVel < 0) {
                    // Velocity and acceleration are 16.16 fixed point, and only the whole-pixel
                    // part moves gaugePos. Each phase clamps the position to its own bound so it
                    // never overshoots the next phase's start.
                    gaugePos += markerVel >> 16;
                    markerVel += markerAccel;
                    if (gaugePos < gaugeTopY) {
                        gaugePos = gaugeTopY;
                    }
                    break;
                }
                gaugePhase++;
                markerVel = 0;
                currentFrame[partner] = frameSequences[partner][1];
            case 1:
                if (gaugePos < hitZoneY) {
                    gaugePos += markerVel >> 16;
                    markerVel += markerAccel;
                    if (gaugePos > hitZoneY) {
                        gaugePos = hitZoneY;
                    }
                    break;
                }
                gaugePos = hitZoneY;
                markerVel = 65536;
                markerAccel = 65536;
                gaugeBaseTile = 10;
                gaugePhase++;
            case 2:
                if (gaugePos < gaugeBaseY) {
                    gaugePos += markerVel >> 16;
                    markerVel += markerAccel;
                    gaugeBaseTile++;
                    if (gaugePos > gaugeBaseY) {
                        gaugePos = gaugeBaseY;
                    }
                    break;
                }
                gaugePhase++;
            case 3:
                gaugePos = gaugeBaseY;
                // The shift binds after the addition, so acceleration is (1..5) << 16 and the
                // launch velocity is -(5..14) << 16 in 16.16 fixed point. For example, draws of 2
                // and 4 give an acceleration of 196608 (3.0) and a velocity of -589824 (-9.0).
                markerAccel = 1 + nextRandom(5) << 16;
                markerVel = -(5 + nextRandom(10) << 16);
                gaugePos += markerVel >> 16;
                markerVel += markerAccel;
                gaugePhase = -1;
                currentFrame[partner] = frameSequences[partner][0];
                gaugeBaseTile = 11;
                break;
            default:
                break;
        }
        if (pressed) {
            buttonHeld = true;
            // This reads the phase after the update. -1 here means the gauge hit its maximum this
            // tick. So presses while the gauge rises past the midpoint or sits at the top add one,
            // and presses while it falls or climbs to the midpoint take one away.
            if (gaugePhase != 2 && gaugePhase != 3 && gaugePhase != -1) {
                strugglePresses--;
            } else {
                strugglePresses++;
                Effects.hit();
            }
            if (strugglePresses < 0) {
                strugglePresses = 0;
            }
            // Winning needs a net count of 14, because gauge-mode penalties can undo earlier good
            // presses.
            if (strugglePresses > 13) {
                struggleOver = true;
                struggleActive = false;
                launchMarker();
            }
        }
    }

    private void updatePlayer() {
        if (!chapterLost && !chapterWon) {
            byte state;
            switch (state = actionCodes[0]) {
                case 1:
                    flipped[0] = true;
                    if (!shiftSegment(0, -cellW, false)) {
                        setAction(0, (byte) 0);
                    }
                    break;
                case 2:
                    flipped[0] = false;
                    if (!shiftSegment(0, cellW, false)) {
                        setAction(0, (byte) 0);
                    }
                    break;
                case 3:
                    if (!slideSegment(0, -cellH, false)) {
                        setAction(0, (byte) 0);
                    }
                    break;
                case 4:
                    if (!slideSegment(0, cellH, false)) {
                        setAction(0, (byte) 0);
                    }
                    break;
                case 5:
                    {
                        flipped[0] = true;
                        boolean movedX = shiftSegment(0, -cellW, false);
                        boolean movedY = slideSegment(0, -cellH, false);
                        // A diagonal move stops only when both axes are blocked, so the player
                        // slides along a wall.
                        if (!movedX && !movedY) {
                            setAction(0, (byte) 0);
                        }
                        break;
                    }
                case 6:
                    {
                        flipped[0] = false;
                        boolean movedX = shiftSegment(0, cellW, false);
                        boolean movedY = slideSegment(0, -cellH, false);
                        if (!movedX && !movedY) {
                            setAction(0, (byte) 0);
                        }
                        break;
                    }
                case 7:
                    {
                        flipped[0] = true;
                        boolean movedX = shiftSegment(0, -cellW, false);
                        boolean movedY = slideSegment(0, cellH, false);
                        if (!movedX && !movedY) {
                            setAction(0, (byte) 0);
                        }
                        break;
                    }
                case 8:
                    {
                        flipped[0] = false;
                        boolean movedX = shiftSegment(0, cellW, false);
                        boolean movedY = slideSegment(0, cellH, false);
                        if (!movedX && !movedY) {
                            setAction(0, (byte) 0);
                        }
                        break;
                    }
                case 9:
                    {
                        // Turn towards the side with more visible enemies
                        int leftCount = 0;
                        int rightCount = 0;
                        int playerScreenX = posX[0] - scrollX;
                        for (int j = 0; j < actorCount; j++) {
                            if (spriteType[j] == 2) {
                                int screenX = posX[j] - scrollX;
                                byte halfWidth = halfWidths[j];
                                // Only type 2 actors whose horizontal extent overlaps the screen
                                // are counted. An enemy at the player's exact x counts as left,
                                // and a tie keeps the current facing.
                                if (screenX + halfWidth > 0 && screenX - halfWidth < screenWidth) {
                                    if (playerScreenX - screenX < 0) {
                                        rightCount++;
                                    } else {
                                        leftCount++;
                                    }
                                }
                            }
                        }
                        if (leftCount == rightCount) {
                            break;
                        }
                        if (leftCount < rightCount) {
                            flipped[0] = false;
                            break;
                        }
                        flipped[0] = true;
                        break;
                    }
                case 10:
                case 11:
                    // State 11 drains the timer by one per tick and state 10 by two, and the move
                    // ends only when the timer equals exactly zero.
                    if (state == 11) {
                        barHeight--;
                    } else {
                        barHeight -= 2;
                    }
                    if (barHeight == 0) {
                        setAction(0, (byte) 0);
                        if (needFirstMove && state == 10 || !needFirstMove && state == 11) {
                            timerRestartPending = true;
                        }
                        // Clearing the -1 marks lets enemies react to the next special move.
                        for (int j = 0; j < reactionState.length; j++) {
                            if (reactionState[j] < 0) {
                                reactionState[j] = 0;
                            }
                        }
                        // A pending reaction hands control to the queue before collisionsPaused is
                        // cleared.
                        if (reactionQueue[queueHead] != 0) {
                            holdForReactionQueue();
                            break;
                        }
                    }
                    collisionsPaused = false;
                    break;
                case 16:
                    return;
                case 18:
                    // The player waits for the partner to reach state 19 and for the message to
                    // finish. Returning skips the animation step meanwhile.
                    if (actionCodes[doorkeeperIndex] != 19) {
                        return;
                    }
                    if (busy && !panelOpening) {
                        startWalkToDoor();
                        break;
                    }
                    return;
                case 22:
                    if (talkStep != 4 && talkStep != 5) {
                        return;
                    }
                    if (talkStep == 4) {
                        // The throw starts at -2. A target in mode 4 is grabbed and spends one
                        // tick at -1. Any other target skips straight to 0.
                        if (throwStep == -2) {
                            byte targetMode = actionIds[partner];
                            throwStep++;
                            if (targetMode == 4) {
                                grabActor(partner);
                                playerControlLocked = true;
                            } else {
                                throwStep++;
                                if (savedHeroFrame == 4) {
                                    posY[0] = walkTargetY;
                                }
                            }
                        }
                        if (throwStep == -1) {
                            if (stepsLeft[partner] != 0) {
                                moveSpriteDirect(partner);
                                break;
                            }
                            if (posX[partner] > posX[0]) {
                                flipped[partner] = false;
                            } else {
                                flipped[partner] = true;
                            }
                            if (savedHeroFrame == 4) {
                                posY[0] = walkTargetY;
                            }
                            playerControlLocked = false;
                            throwStep++;
                        }
                        // throwTimer is not reloaded here, so once it reaches zero throwStep
                        // advances on every tick until it reaches 5 and the grab ends.
                        if (throwTimer <= 0) {
                            throwStep++;
                            // When the player's first animation frame is 50, facing flips on every
                            // throw step.
                            if (frameSequences[0][0] == 50) {
                                flipped[0] = !flipped[0];
                            }
                            if (throwStep == 5) {
                                posY[0] = savedHeroY;
                                setFrame(0, savedHeroFrame);
                                setFrame(partner, (byte) 0);
                                chooseAction();
                            } else {
                                actionIds[0] = -1;
                                actionIds[partner] = -1;
                                setFrame(partner, (byte) 7);
                                setFrame(0, (byte) 7);
                            }
                        }
                        throwTimer--;
                        break;
                    }
                    finishTalkWhenClosed();
                    break;
                default:
                    break;
            }
            tickActorAnimation(0, (byte) 0);
            return;
        }
    }

    private void updateActor(int actor) {
        // Type 5 and unknown types are not updated. Types 2 and 6 also test contact with the
        // player after moving.
        switch (spriteType[actor]) {
            case 0:
                if (autoWalking) {
                    updateAutoWalk();
                    return;
                }
                updatePlayer();
                return;
            case 1:
                updateWalker(actor);
                return;
            case 2:
                updateEnemy(actor);
                checkPlayerContact(actor);
                return;
            case 3:
                updateAmbusher(actor);
                return;
            case 4:
                updateSpawner(actor);
                return;
            case 6:
                updateEscort(actor);
                checkPlayerContact(actor);
                break;
            default:
                break;
        }
    }

    private void updateWalker(int actor) {
        switch (actionCodes[actor]) {
            case 1:
            case 12:
                if (stepsLeft[actor] != 0) {
                    moveSprite(actor);
                    break;
                }
                advancePath(actor);
                break;
            default:
                break;
        }
        tickActorAnimation(actor, (byte) 1);
    }

    private void updateShake() {
        int amount = shakeTable[shakeIndex];
        // Amplitudes are scaled by 1/256: with an amplitude of 512 and a table entry of 3, the
        // offset is 6.
        shakeX = shakeBaseX + (scrollXPx * amount >> 8);
        shakeY = shakeBaseY + (scrollYPx * amount >> 8);
        shakeIndex++;
        // The index moves past the entry just read, and the shake stops after the last entry.
        if (shakeIndex >= shakeTable.length) {
            clearTransitionLock();
            return;
        }
    }

    private void updateSpawner(int actor) {
        switch (actionCodes[actor]) {
            case 0:
                return;
            case 1:
                // The spawner plays its animation up to frame 6 and then freezes in state 19.
                // States 0 and 19 do not animate.
                if (frameIndex[actor] == 6) {
                    setAction(actor, (byte) 19);
                    return;
                }
                break;
            case 19:
                return;
            default:
                break;
        }
        tickActorAnimation(actor, (byte) 4);
    }

    private void updateAmbusher(int actor) {
        slotUpdate: {
            switch (ambushStates[ambushSlot]) {
                // Slot states: 0 hidden, 1 rising, 2 waiting, 3 skipped until off screen. A
                // visible actor in state 0 has a 50% chance of rising; otherwise it stays in state
                // 3 until it leaves the screen.
                case 0:
                    {
                        setFrame(actor, (byte) -1);
                        int screenX = posX[actor] - scrollX;
                        byte halfWidth = halfWidths[actor];
                        if (screenX + halfWidth > 0 && screenX - halfWidth < screenWidth) {
                            if (nextRandom(2) == 0) {
                                ambushStates[ambushSlot]++;
                                setFrame(actor, (byte) 7);
                                break;
                            }
                            ambushStates[ambushSlot] = 3;
                        }
                        break slotUpdate;
                    }
                case 1:
                    break;
                case 2:
                    ambushTimers[ambushSlot]--;
                    if (ambushTimers[ambushSlot] == 0) {
                        actionIds[actor] = -1;
                        setFrame(actor, (byte) 7);
                        ambushStates[ambushSlot]--;
                    }
                    break slotUpdate;
                case 3:
                    {
                        int screenX = posX[actor] - scrollX;
                        byte halfWidth = halfWidths[actor];
                        if (screenX + halfWidth > 0 && screenX - halfWidth < screenWidth) {
                            break slotUpdate;
                        }
                        ambushStates[ambushSlot] = 0;
                        break slotUpdate;
                    }
                default:
                    break slotUpdate;
            }
            int screenX = posX[actor] - scrollX;
            byte halfWidth = halfWidths[actor];
            if (screenX + halfWidth > 0 && screenX - halfWidth < screenWidth) {
                if (frameIndex[actor] == frameSequences[actor].length - 1) {
                    ambushStates[ambushSlot]++;
                    // The slot stays in state 2 for 5 to 19 calls before it drops back to rising.
                    ambushTimers[ambushSlot] = (byte) (5 + nextRandom(15));
                } else {
                    tickActorAnimation(actor, (byte) 3);
                }
            } else {
                ambushStates[ambushSlot] = 0;
            }
        }
        // The ambush state machine is indexed by the shared ambushSlot, not by actor. The cursor moves
        // on every call and wraps at ambushStates.length, so the slots are served round-robin.
        ambushSlot++;
        if (ambushSlot == ambushStates.length) {
            ambushSlot = 0;
        }
    }

    private void updateEnemy(int actor) {
        byte playerState;
        // Visible enemies may react to the player's special move and are queued for a message
        if (((playerState = actionCodes[0]) == 10 || playerState == 11) && reactionState[actor] == 0 && talkState[actor] != 3 && !effectActive[actor] && nextRandom(100) > 50) {
            byte halfWidth = halfWidths[actor];
            int screenX;
            // The enemy must be wholly on screen here, which is stricter than the overlap test
            // used for counting and ambushing.
            if ((screenX = posX[actor] - scrollX) - halfWidth >= 0 && screenX + halfWidth <= screenWidth) {
                actionBeforeReaction[actor] = actionCodes[actor];
                actionCodes[actor] = 20;
                setFrame(actor, (byte) 0);
                if (posX[actor] > posX[0]) {
                    flipped[actor] = false;
                } else {
                    flipped[actor] = true;
                }
                // reactionQueue is a ring of actor indices between queueHead and queueTail. A slot
                // value of 0 marks a slot already consumed.
                reactionQueue[queueTail] = (byte) actor;
                queueTail++;
                if (queueTail == reactionQueue.length) {
                    queueTail = 0;
                }
                reactionState[actor] = 1;
                switch (unitStage[actor]) {
                    case 0:
                    case 1:
                        cooldownTalk[actor] = -1;
                        unitStage[actor] = 0;
                        assignSlot(actor);
                        break;
                    // Type 2 becomes 3 and falls into the default, so it gets a message from this
                    // reaction onward. Types 0 and 1 get no message and resume at once.
                    case 2:
                        unitStage[actor] = 3;
                    default:
                        if (playerState == 10) {
                            cooldownTalk[actor] = 55;
                        } else {
                            cooldownTalk[actor] = 56;
                        }
                        break;
                }
                byte slot;
                // A reacting enemy gives up its spawn point, and it reclaims the point when its
                // reaction ends.
                if ((slot = occupiedNode[actor]) >= 0) {
                    nodeOccupant[slot] = -1;
                }
            }
        }
        byte state = actionCodes[actor];
        if (durations[actor] > 0) {
            durations[actor]--;
        } else if (effectActive[actor]) {
            effectActive[actor] = false;
            assignSlot(actor);
        }
        actorUpdate: {
            // Only states 20 and 22 reach the reaction handling below. Every other state skips
            // straight to advancing the animation.
            stateSwitch: switch (state) {
                case 1:
                case 12:
                    if (stepsLeft[actor] != 0) {
                        moveSprite(actor);
                        break actorUpdate;
                    }
                    advancePath(actor);
                    break actorUpdate;
                case 17:
                    {
                        if (stepsLeft[actor] != 0) {
                            moveSpriteDirect(actor);
                            break actorUpdate;
                        }
                        byte step = routeIndex[actor];
                        byte point;
                        // Each visit places the actor on the next path point and returns it to
                        // walking. When the path is exhausted or absent, it is parked on its spawn
                        // point and claims it.
                        if (routeNodes[actor] != null && step != routeNodes[actor].length) {
                            point = routeNodes[actor][step];
                            setAction(actor, (byte) 1);
                        } else {
                            point = occupiedNode[actor];
                            nodeOccupant[point] = (byte) actor;
                        }
                        posX[actor] = nodePositions[point][0];
                        posY[actor] = nodePositions[point][1];
                        refreshRowEntry(actor);
                        break actorUpdate;
                    }
                case 20:
                    break;
                case 21:
                    {
                        short playerY = posY[0];
                        int reached = 1;
                        if (actionIds[0] == 1 && playerY != grabLaneY) {
                            // The player is stepped towards the grab lane by cellW per tick. The
                            // enemy turns to face the player and grabs only once the lane is
                            // reached.
                            if (playerY + cellW >= grabLaneY) {
                                posY[0] = grabLaneY;
                                setFrame(0, (byte) 0);
                            } else {
                                posY[0] += cellW;
                                tickActorAnimation(0, (byte) 0);
                                reached = 0;
                            }
                            refreshRowEntry(0);
                        }
                        if (stepsLeft[actor] != 0) {
                            moveSpriteDirect(actor);
                            break actorUpdate;
                        }
                        if (reached == 0) {
                            break actorUpdate;
                        }
                        if (posX[actor] > posX[0]) {
                            flipped[actor] = false;
                        } else {
                            flipped[actor] = true;
                        }
                        setAction(actor, (byte) 22);
                        playerControlLocked = false;
                        break actorUpdate;
                    }
                case 22:
                    if (talkStep != 3) {
                        break actorUpdate;
                    }
                    switch (carryStep) {
                        case 0:
                            playerControlLocked = true;
                            // Throw kind 9 puts the enemy just below walkTargetY and lifts the held
                            // position half a sprite above the player. Otherwise the lane is one
                            // pixel above or below the player at random.
                            if (actionType == 9) {
                                short playerY = posY[0];
                                grabLaneY = (short) (walkTargetY + 1);
                                posY[actor] = grabLaneY;
                                refreshRowEntry(actor);
                                grabHeldY = (short) (playerY - (cellHeight >> 1));
                            } else {
                                grabLaneY = (short) (posY[0] + (nextRandom(2) == 0 ? 1 : -1));
                                grabHeldY = grabLaneY;
                                posY[actor] = grabLaneY;
                                refreshRowEntry(actor);
                            }
                            setFrame(actor, (byte) 1);
                            carryStep++;
                            break;
                        case 1:
                            // Step 1 leaves the switch and uses the approach code below, which
                            // moves 3 pixels per tick until it reaches the player's x.
                            break;
                        case 2:
                            {
                                if (!struggleOver) {
                                    // Returning here also skips the animation step and the
                                    // reaction handling until the struggle is done.
                                    return;
                                }
                                guardCanCatch = false;
                                playerControlLocked = true;
                                posY[actor] = grabLaneY;
                                short playerX = posX[0];
                                byte playerHalfWidth = halfWidths[0];
                                byte halfWidth = halfWidths[actor];
                                int leftX;
                                // The enemy is dropped on the player's left when that leaves at
                                // least one half width of room, otherwise on the right. Example:
                                // player x 40, player half width 8, enemy half width 6 gives leftX
                                // 26, and 26 - 6 = 20 >= 0, so left.
                                if ((leftX = playerX - playerHalfWidth - halfWidth) - halfWidth >= 0) {
                                    dropX = (short) leftX;
                                    flipped[actor] = false;
                                } else {
                                    dropX = (short) (playerX + playerHalfWidth + halfWidth);
                                    flipped[actor] = true;
                                }
                                setFrame(actor, (byte) 1);
                                setFrame(0, savedHeroFrame);
                                carryStep++;
                            }
                        case 3:
                            if (flipped[actor]) {
                                posX[actor] += 3;
                                if (posX[actor] >= dropX) {
                                    carryStep++;
                                }
                            } else {
                                posX[actor] -= 3;
                                if (posX[actor] <= dropX) {
                                    carryStep++;
                                }
                            }
                            if (carryStep == 4) {
                                posX[actor] = dropX;
                                flipped[actor] = !flipped[actor];
                                setFrame(actor, (byte) 0);
                                chooseAction();
                                playerControlLocked = false;
                            }
                            break stateSwitch;
                        default:
                            break stateSwitch;
                    }
                    if (flipped[actor]) {
                        posX[actor] += 3;
                        if (posX[actor] >= posX[0]) {
                            carryStep++;
                        }
                    } else {
                        posX[actor] -= 3;
                        if (posX[actor] <= posX[0]) {
                            carryStep++;
                        }
                    }
                    if (carryStep == 2) {
                        posX[actor] = posX[0];
                        posY[actor] = grabHeldY;
                        setFrame(0, (byte) -1);
                        struggleOver = false;
                        setFrame(actor, (byte) 9);
                        startStruggle(actor);
                        playerControlLocked = false;
                    }
                    break;
                default:
                    break actorUpdate;
            }
            switch (reactionState[actor]) {
                case 1:
                    // Only the actor at the head of the queue shows its message, which keeps
                    // reactions one at a time.
                    if (reactionQueue[queueHead] != actor) {
                        break;
                    }
                    proximityPaused = true;
                    partner = (byte) actor;
                    if (cooldownTalk[actor] < 0) {
                        openPartnerTalk(69, -1);
                    } else if (cooldownTalk[actor] == 55) {
                        openPartnerTalk(57, -1);
                    } else {
                        openPartnerTalk(58, -1);
                    }
                    reactionState[actor]++;
                    break;
                case 2:
                    if (busy && !panelOpening) {
                        reactionQueue[queueHead] = 0;
                        queueHead++;
                        if (queueHead == reactionQueue.length) {
                            queueHead = 0;
                        }
                        setAction(actor, actionBeforeReaction[actor]);
                        if (velX[actor] < 0) {
                            flipped[actor] = false;
                        } else {
                            flipped[actor] = true;
                        }
                        // -1 blocks a second reaction during the same special move. The move's end
                        // resets -1 to 0.
                        if (playerState != 10 && playerState != 11) {
                            reactionState[actor] = 0;
                        } else {
                            reactionState[actor] = -1;
                        }
                        // Only enemies with a message enter the 300-tick cooldown. partner was
                        // set to actor when the message started, so they also drop their carried item.
                        if (cooldownTalk[actor] > 0) {
                            durations[actor] = 300;
                            talkState[partner] = 0;
                            engaged[partner] = false;
                            bubblePhases[partner] = null;
                        }
                        byte slot;
                        if ((slot = occupiedNode[actor]) >= 0) {
                            nodeOccupant[slot] = (byte) actor;
                        }
                        if (queueHead == queueTail) {
                            collisionsPaused = false;
                            proximityPaused = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        tickActorAnimation(actor, (byte) 2);
    }

    // Scrolls the text lines until a select key is pressed; key 8 followed by a code sequence unlocks a cheat.
    private void showTextScreen() {
        while (true) {
            if (aboutPageShown) {
                // Cheat entry is only possible while the text is scrolled to the top; any scroll
                // resets it.
                if (scrollOffset != 0) {
                    codeEntryStep = 0;
                }
                boolean anyKey = false;
                // Only keys 8 and above count towards cheat input, so scrolling and the exit keys
                // never disturb a code.
                for (int key = 8; key < keyDown.length; key++) {
                    anyKey |= keyDown[key];
                }
                cheatInput: {
                    switch (codeEntryStep) {
                        case 0:
                            if (scrollOffset != 0) {
                                break cheatInput;
                            }
                            codeEntryStep++;
                            break;
                        case 1:
                            break;
                        case 2:
                            {
                                if (!anyKey) {
                                    break cheatInput;
                                }
                                int code;
                                // The first code whose first key is held is chosen. Entries are
                                // indices into keyDown.
                                for (code = 0; code < CODE_KEYS.length && !keyDown[CODE_KEYS[code][0]]; code++) {}
                                if (code == CODE_KEYS.length) {
                                    codeEntryStep = 0;
                                    break cheatInput;
                                }
                                codeIndex = (byte) code;
                                codeKeyPos = 1;
                                for (int key = 0; key < keyDown.length; key++) {
                                    keyDown[key] = false;
                                }
                                codeEntryStep++;
                                break cheatInput;
                            }
                        case 3:
                            if (!anyKey) {
                                break cheatInput;
                            }
                            if (!keyDown[CODE_KEYS[codeIndex][codeKeyPos]]) {
                                codeEntryStep = 0;
                                break cheatInput;
                            }
                            // Keys are cleared after each accepted step so a held key cannot match
                            // the next position too.
                            for (int key = 0; key < keyDown.length; key++) {
                                keyDown[key] = false;
                            }
                            codeKeyPos++;
                            if (codeKeyPos == CODE_KEYS[codeIndex].length) {
                                codeFlags[codeIndex] = true;
                                unlockMenuRows();
                                return;
                            }
                            break cheatInput;
                        default:
                            break cheatInput;
                    }
                    // States 0 and 1 end here, and key 8 moves the state on: from 0 to 1 at the
                    // top, then from 1 to 2, which waits for a code's first key.
                    if (anyKey && (!anyKey || keyDown[8])) {
                        keyDown[8] = false;
                        codeEntryStep++;
                    }
                }
            }
            int held = 0;
            if (keyDown[0] || keyDown[1]) {
                held = 1;
            }
            int repeatReady = 0;
            // A held scroll key moves on its first tick and then at keyRepeatDelay, and the counter
            // wraps back to keyRepeatDelay every repeatInterval ticks. With a delay of 8 and an
            // interval of 3, it moves at ticks 0, 8, 11, 14 and so on.
            if (keyHoldFrames == 0 || keyHoldFrames == keyRepeatDelay) {
                repeatReady = 1;
            }
            if (keyDown[5] || keyDown[6]) {
                break;
            }
            if (keyDown[0] && scrollOffset > 0 && repeatReady != 0) {
                scrollOffset--;
                scrollEnd--;
            }
            if (keyDown[1] && scrollEnd != listItems.length && repeatReady != 0) {
                scrollOffset++;
                scrollEnd++;
            }
            if (held == 0) {
                keyHoldFrames = 0;
            } else {
                keyHoldFrames++;
            }
            if (keyHoldFrames == keyRepeatDelay + repeatInterval) {
                keyHoldFrames = (short) keyRepeatDelay;
            }
            frameTick();
            try {
                Thread.sleep(7L);
            } catch (Exception ignored) {}
        }
        // The exit press is consumed so it does not carry over to the next screen.
        keyDown[5] = false;
        keyDown[6] = false;
    }

    private void resetFlags() {
        proximityPaused = false;
        walkArrived = false;
        choosing = false;
        playerControlLocked = false;
        seatChosen = false;
        collisionsPaused = false;
        markerFlying = false;
        talkPanelOpen = false;
        // true means no struggle is pending. The grab sequence waits on it and clears it when a
        // carry starts.
        struggleOver = true;
        guardCanCatch = false;
        struggleActive = false;
        markerFlying = false;
        pieceRgb = null;
        pieceWidths = null;
        pieceHeights = null;
        shadowPixels = null;
        bufferWidths = null;
        bufferHeights = null;
    }

    /**
     * The player's timed special move is over while NPCs wait in the reaction queue: the queue
     * takes control (updateEnemy shows each queued message in turn and clears proximityPaused and
     * collisionsPaused when it is empty).
     */
    private void holdForReactionQueue() {
        proximityPaused = true;
    }

    /**
     * First step of the throw scene for a target on a ledge: it leaves its seat (its cell, and the
     * ledge's row for its own) and moves to the player's side on the player's row, walking.
     */
    private void grabActor(int target) {
        seatOccupants[entityCells[target][0]][entityCells[target][1]] = -1;
        refreshRowEntry(target);
        int side = halfWidths[0] + halfWidths[target];
        if (posX[target] < posX[0]) {
            side = -side;
        }
        setVelocityTo(target, posX[0] + side, posY[0]);
        setFrame(target, (byte) 1);
    }

    /** The conversation ends once the text panel has finished closing. */
    private void finishTalkWhenClosed() {
        if (!talkPanelOpen) {
            releasePartner();
        }
    }

    /** The nag clock and the frame pacing start afresh when the main loop begins. */
    private void resetTimers() {
        pauseTime = 0L;
        lastFrameMs = System.currentTimeMillis();
    }

    /** In the map view the actors stand still, but the bubbles over engaged NPCs still rise. */
    private void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            driftBubbles(i);
        }
    }

    /** In the map view the colour timers and the scenery animation go on. */
    private void updateEffects() {
        tickTimers();
        cycleAnimations();
    }

    /** A walk in progress is cancelled before the game is saved, as when the app is hidden. */
    private void cancelPlayerWalk() {
        if (actionCodes[0] > 0 && actionCodes[0] < 9) {
            setAction(0, (byte) 0);
        }
    }

    private int nextRandom(int bound) {
        // Returns 0..bound-1. bound must be positive, because a zero bound throws
        // ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    private void frameTick() {
        // Releases are applied only here, so a press shorter than a frame is still seen for one
        // whole frame.
        for (int key = 0; key < 19; key++) {
            if (keyReleased[key]) {
                if (key == 0 || key == 1) {
                    keyHoldFrames = 0;
                }
                keyDown[key] = false;
                keyReleased[key] = false;
            }
        }
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        frameTimeMs = elapsed;
        // Frames are paced to 64 ms: a 20 ms repaint sleeps 44 ms, and a longer repaint does not
        // sleep at all.
        long frameMs = 64L;
        if (elapsed < frameMs) {
            try {
                Thread.sleep(frameMs - elapsed);
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private void waitFrame() {
        repaint();
        serviceRepaints();
        // This sleeps a full 60 ms rather than the remainder, so a call 10 ms after the last one
        // is followed by a 70 ms gap.
        if (System.currentTimeMillis() - lastFrameMs < 60L) {
            try {
                Thread.sleep(60L);
            } catch (Exception ignored) {}
        }
        lastFrameMs = System.currentTimeMillis();
    }


















    /**
     * Writes the game state to the byte buffer.
     */
    private void serializeState() {
        // When codeFlags[0] is set, data is left untouched, including the version bytes, and
        // shownPoints and shownProgress are not updated either.
        if (codeFlags[0]) {
            return;
        }
        // data[0] holds the highest version ever written into this buffer, and data[1] the version
        // of this write.
        if (data[0] < chapter) {
            data[0] = chapter;
        }
        data[1] = chapter;
        data[2] = roomIndex;
        // Writing also commits the pending points, so saving changes shownPoints as a side effect.
        shownPoints = points;
        data[3] = shownPoints;
        data[4] = posWinCount;
        data[5] = negWinCount;
        // Bytes 0 to 5 are a fixed header. From here dataPos is the write cursor and ends as the
        // total length written. Nothing checks bounds, so data must be large enough for the whole
        // record.
        dataPos = 6;

        shownProgress = progress;
        writeInt(shownProgress);

        writeBoolean(needFirstMove);

        writeInt(timerLimit);
        writeInt(chargeLevel);
        writeInt(timerTicks);

        writeInt(chargeStep);
        writeInt(barHeight);
        data[dataPos] = catchCount;
        dataPos++;
        // Group and member counts are stored as single bytes and must stay at most 127, because
        // the cast wraps larger values.
        byte groupCount = (byte) actionCodeBanks.length;
        data[dataPos] = groupCount;
        dataPos++;
        byte[] memberCounts = new byte[groupCount];
        for (int group = 0; group < groupCount; group++) {
            // A null group is written as 0 members. Its per-member arrays are then never read, but
            // its counterBanks and roomFlagBanks entries still are.
            if (actionCodeBanks[group] == null) {
                memberCounts[group] = 0;
            } else {
                memberCounts[group] = (byte) actionCodeBanks[group].length;
            }
        }
        // All counts come before any group body, so a reader can allocate every group before
        // reading fields.
        for (int group = 0; group < groupCount; group++) {
            data[dataPos] = memberCounts[group];
            dataPos++;
        }
        for (int group = 0; group < groupCount; group++) {
            writeByteMatrix(counterBanks[group]);
            writeBooleans(roomFlagBanks[group]);
            // The per-member field order and widths here are the record format: 11 bytes, 2
            // booleans, 4 shorts, 4 ints and 3 byte arrays. A reader must use the same order.
            for (int member = 0; member < memberCounts[group]; member++) {
                data[dataPos] = actionCodeBanks[group][member];
                dataPos++;
                data[dataPos] = actionIdBanks[group][member];
                dataPos++;
                data[dataPos] = frameRows[group][member];
                dataPos++;
                data[dataPos] = frameTimerBanks[group][member];
                dataPos++;
                data[dataPos] = frameIndexBanks[group][member];
                dataPos++;
                data[dataPos] = typeRows[group][member];
                dataPos++;
                data[dataPos] = routeIndexBanks[group][member];
                dataPos++;
                data[dataPos] = talkStateBanks[group][member];
                dataPos++;
                data[dataPos] = occupiedNodeBanks[group][member];
                dataPos++;
                data[dataPos] = cooldownTalkBanks[group][member];
                dataPos++;
                data[dataPos] = unitStageBanks[group][member];
                dataPos++;
                writeBoolean(flipRows[group][member]);
                writeBoolean(effectFlags[group][member]);
                writeShort(posXBanks[group][member]);
                writeShort(posYBanks[group][member]);
                writeShort(stepsLeftBanks[group][member]);
                writeShort(durationBanks[group][member]);
                writeInt(velXBanks[group][member]);
                writeInt(velYBanks[group][member]);
                writeInt(fixedXBanks[group][member]);
                writeInt(fixedYBanks[group][member]);
                writeBytes(routeNodeBanks[group][member]);
                writeBytes(entityCellBanks[group][member]);
                writeBytes(frameSequenceBanks[group][member]);
            }
        }
        writeBoolean(talkPanelOpen);
        writeBoolean(topicMenuOpen);
        writeBoolean(busy);
        writeBoolean(panelOpening);

        writeInt(talkId);
        writeInt(portraitId);
        writeInt(talkVariant);
        writeInt(panelTop);
        writeInt(viewHeight);
        // Only the low 8 bits of scrollOffset and scrollEnd are kept, so they must stay within
        // -128..127.
        data[dataPos] = (byte) scrollOffset;
        dataPos++;
        data[dataPos] = (byte) scrollEnd;
        dataPos++;
        writeBoolean(collisionsPaused);
        writeBoolean(proximityPaused);
        writeBoolean(choosing);
        writeBoolean(optionListActive);
        writeBoolean(playerControlLocked);
        writeBoolean(seatChosen);
        data[dataPos] = activeIndex;
        dataPos++;
        data[dataPos] = selectedRow;
        dataPos++;
        writeBooleans(promptOffered);
        writeBooleans(actionSlotShown);
        writeBooleans(promptInUse);
        writeShorts(actionSlotY);
        writeByteMatrix(actionSlots);
        writeBooleans(iconSlotInUse);
        writeBytes(iconSlotOwners);
        writeBytes(slideSteps);
        writeShorts(iconSlotX);
        // The record length varies here: two cell bytes of entity 0 when actionCodes[0] is 9,
        // otherwise a single -1.
        if (actionCodes[0] == 9) {
            data[dataPos] = entityCells[0][0];
            dataPos++;
            data[dataPos] = entityCells[0][1];
            dataPos++;
        } else {
            data[dataPos] = -1;
            dataPos++;
        }
        writeShort(walkTargetX);
        writeShort(walkTargetY);
        writeShort(arrivalY);
        writeBoolean(walkArrived);
        writeBoolean(autoWalking);
        data[dataPos] = abilityScroll;
        dataPos++;
        data[dataPos] = activeSlot;
        dataPos++;
        data[dataPos] = talkStep;
        dataPos++;
        data[dataPos] = abilityCost;
        dataPos++;
        data[dataPos] = throwTimer;
        dataPos++;
        data[dataPos] = throwStep;
        dataPos++;
        data[dataPos] = carryStep;
        dataPos++;
        data[dataPos] = savedHeroFrame;
        dataPos++;
        data[dataPos] = actionType;
        dataPos++;
        data[dataPos] = partner;
        dataPos++;
        data[dataPos] = gaugePhase;
        dataPos++;
        data[dataPos] = gaugeBaseTile;
        dataPos++;
        data[dataPos] = strugglePresses;
        dataPos++;
        data[dataPos] = struggleTicks;
        dataPos++;
        data[dataPos] = flightStage;
        dataPos++;
        data[dataPos] = savedGuardAction;
        dataPos++;
        data[dataPos] = leaveStep;
        dataPos++;
        data[dataPos] = doorkeeperIndex;
        dataPos++;
        writeByteMatrix(abilityTable);
        writeByteMatrix(abilityVariants);
        writeBoolean(abilityMenuOpened);
        writeBoolean(canAct);
        writeBoolean(struggleOver);
        writeBoolean(buttonHeld);
        writeBoolean(guardCanCatch);
        writeBoolean(waitingForPress);
        writeBoolean(struggleActive);
        writeBoolean(markerFlying);
        writeBoolean(savedGuardFlipped);

        writeShort(savedHeroY);
        writeShort(gaugeBaseY);
        writeShort(gaugeTopY);
        writeShort(hitZoneY);
        writeShort(grabLaneY);
        writeShort(grabHeldY);
        writeShort(dropX);

        writeInt(markerPosX);
        writeInt(gaugePos);
        writeInt(markerAccel);
        writeInt(markerVel);

        data[dataPos] = previousRoom;
        dataPos++;
        writeShort(lastTrigger);
        writeBoolean(paused);
        writeBoolean(guardTalkable);
        writeBoolean(exitAllowed);

        writeBooleans(nearPlayer);

        writeBytes(actionBeforeReaction);
        writeBytes(reactionQueue);
        writeBytes(reactionState);
        data[dataPos] = queueHead;
        dataPos++;
        data[dataPos] = queueTail;
        dataPos++;
        writeBytes(entityState);
    }

    /**
     * Runs the script of every group that has at least one present member.
     */
    private void runScripts() {
        final int nodeCount = nodePositions.length;
        final int groupCount = groupScripts.length;
        final boolean[] groupPresent = new boolean[groupCount];
        byte[] firstNode = new byte[groupCount];
        // A node counts as present while nodeOccupant holds an entity index >= 0. Each group, keyed
        // by nodePositions[node][3], remembers its lowest-index present node. Groups with none are
        // skipped entirely.
        for (int node = 0; node < nodeCount; node++) {
            if (nodeOccupant[node] >= 0) {
                short group = nodePositions[node][3];
                if (!groupPresent[group]) {
                    groupPresent[group] = true;
                    firstNode[group] = (byte) node;
                }
            }
        }
        for (int group = 0; group < groupCount; group++) {
            if (!groupPresent[group]) {
                continue;
            }
            byte firstMember = firstNode[group];
            //All members of the group of the first member.
            byte[] related = null;
            int relatedLength = 0;
            byte slot = nodeGroupIndex[firstMember];
            // With a negative slot, related stays null and relatedLength is 0. Member loops then
            // do nothing and term 0 of opcode 7 is true, but opcode 19 would throw.
            if (slot >= 0) {
                related = nodeGroups[slot];
                relatedLength = related.length;
                byte[] others = new byte[relatedLength - 1];
                int otherCount = 0;
                for (int index = 0; index < relatedLength; index++) {
                    byte member = related[index];
                    if (firstMember != member) {
                        others[otherCount] = member;
                        otherCount = otherCount + (byte) 1;
                    }
                }
            }
            byte[] script = groupScripts[group];
            int currentByte = 0;
            boolean[] conditions = null;
            boolean running = true, blockSkipped = false;
            // A script must end with opcode 4, since nothing checks its length and running past
            // the end throws ArrayIndexOutOfBoundsException. Each opcode reads its own operands
            // and advances currentByte, so operand counts must match exactly.
            while (running) {
                byte opcode = script[currentByte];
                currentByte = currentByte + (byte) 1;
                switch (opcode) {
                    case 0: {
                        //Remove all present members.
                        for (int index = 0; index < relatedLength; index++) {
                            byte node = related[index];
                            byte entity = nodeOccupant[node];
                            if (entity < 0) {
                                continue;
                            }
                            short pathSet = nodePositions[node][2];
                            routeIndex[entity] = 0;
                            routeNodes[entity] = routeTable[pathSetEntries[pathSet][pathSetChoices[pathSet]]];
                            setPathTarget((int) entity, -1);
                            setAction(entity, (byte) 1);
                            // This must run before the next line, because it indexes occupiedNode by
                            // the entity that nodeOccupant still holds.
                            occupiedNode[nodeOccupant[node]] = -1;
                            nodeOccupant[node] = -1;
                        }
                    }
                    break;
                    case 1: {
                        byte node = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte entity = nodeOccupant[node];
                        if (entity < 0) {
                            break;
                        }
                        short pathSet = nodePositions[node][2];
                        routeIndex[entity] = 0;
                        routeNodes[entity] = routeTable[pathSetEntries[pathSet][pathSetChoices[pathSet]]];
                        setPathTarget((int) entity, -1);
                        setAction(entity, (byte) 1);
                        occupiedNode[nodeOccupant[node]] = -1;
                        nodeOccupant[node] = -1;
                    }
                    break;
                    case 2: {
                        //countNow--.
                        byte counter = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        if (counters[counter][0] > 0) {
                            counters[counter][0]--;
                        }
                    }
                    break;
                    case 3: {
                        //Skip the block when the condition is false.
                        byte condition = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte blockLength = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        // conditions must have been sized by opcode 6 before this; while it is still
                        // null this throws. blockSkipped records whether the block was skipped, so a
                        // following 13 can act on it.
                        blockSkipped = !conditions[condition];
                        if (blockSkipped) {
                            currentByte = currentByte + blockLength;
                        }
                    }
                    break;
                    case 4: {
                        running = false;
                    }
                    break;
                    case 5: {
                        //countNow++ up to countMax.
                        byte counter = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        if (counters[counter][0] != counters[counter][1]) {
                            counters[counter][0]++;
                        }
                    }
                    break;
                    case 6: {
                        byte conditionCount = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        conditions = new boolean[conditionCount];
                    }
                    break;
                    case 7: {
                        //Evaluates a condition into conditions[target].
                        byte target = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        conditions[target] = false;
                        byte combine = 0;
                        // Terms are read until the connector byte is -1. Each term is its opcode
                        // and operands, then an optional -64 that negates it, then the connector
                        // for the next term (0 or, 1 and, 2 xor). Because conditions[target] starts
                        // false and the first connector is or, the first term's value is taken as it
                        // is. For example, 7, target, 0, 1, 3, flag, -1 sets conditions[target] to
                        // "all members present and roomFlags[flag]".
                        while (combine != -1) {
                            boolean termValue = false;
                            byte code = script[currentByte];
                            currentByte = currentByte + (byte) 1;
                            switch (code) {
                                case 0: {
                                    //True when all members are still present.
                                    int index;
                                    for (index = 0; index < relatedLength; index++) {
                                        byte node = related[index];
                                        if (nodeOccupant[node] < 0) {
                                            break;
                                        }
                                    }
                                    if (index == relatedLength) {
                                        termValue = true;
                                    }
                                }
                                break;
                                case 1: {
                                    //countNow equals countMax.
                                    byte counter = script[currentByte];
                                    currentByte = currentByte + (byte) 1;
                                    if (counters[counter][0] == counters[counter][1]) {
                                        termValue = true;
                                    }
                                }
                                break;
                                case 2: {
                                    byte condition = script[currentByte];
                                    currentByte = currentByte + (byte) 1;
                                    termValue = conditions[condition];
                                }
                                break;
                                case 3: {
                                    byte flag = script[currentByte];
                                    currentByte = currentByte + (byte) 1;
                                    termValue = roomFlags[flag];
                                }
                                break;
                                case 4: {
                                    //Looks for a free cell under the first member.
                                    byte entity = nodeOccupant[firstMember];
                                    short entityX = posX[entity];
                                    int row = rowEntryPos[entity][0];
                                    termValue = false;
                                    boolean found = false;
                                    // Rows are scanned from the entity's row down to 0. Each
                                    // rowSpans row is a list of (fromX, toX, index) triples, so
                                    // its length must be a multiple of 3 and at least that of row
                                    // 0. An index outside 0..999 means no platform and that triple
                                    // is skipped; the loop's own increment supplies the third
                                    // step.
                                    for (; row >= 0; row--) {
                                        for (int offset = 0; offset < rowSpans[0].length; offset++) {
                                            short platform = rowSpans[row][offset + 2];
                                            if (platform <= 999 && platform >= 0) {
                                                short fromX = rowSpans[row][offset];
                                                offset = offset + 1;
                                                short toX = rowSpans[row][offset];
                                                offset = offset + 1;
                                                if (entityX >= fromX && entityX <= toX) {
                                                    found = true;
                                                    if (gapTable[platform] != 0) {
                                                        // The column is the offset from the triple's left
                                                        // edge in gap units. For example, fromX 40, entityX 100
                                                        // and gap 16 give column 3. A gap of 0 ends the
                                                        // search with the term false.
                                                        int cellColumn = (entityX - fromX) / gapTable[platform];
                                                        short cellRow = roomObjects[platform][2];
                                                        byte occupant = seatOccupants[cellRow][cellColumn];
                                                        // An occupied cell also ends the search, because
                                                        // found is already true, so lower rows are not
                                                        // tried.
                                                        if (occupant >= 0 && occupant != entity) {
                                                            //Cell is taken by another entity.
                                                            break;
                                                        }
                                                        termValue = true;
                                                        entityCells[entity][0] = (byte) cellRow;
                                                        entityCells[entity][1] = (byte) cellColumn;
                                                        entityCells[entity][2] = (byte) platform;
                                                    }
                                                    break;
                                                }
                                            } else {
                                                offset = offset + 2;
                                            }
                                        }
                                        if (found) {
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 5: {
                                    byte entity = nodeOccupant[firstMember];
                                    // Entity index 0 gives false here; only indices above 0 count.
                                    if (entity > 0) {
                                        termValue = true;
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                            code = script[currentByte];
                            currentByte = currentByte + (byte) 1;
                            //NOT sign.
                            if (code == -64) {
                                termValue = !termValue;
                                code = script[currentByte];
                                currentByte = currentByte + (byte) 1;
                            }
                            //0 - or, 1 - and, 2 - xor.
                            switch (combine) {
                                case 0: {
                                    conditions[target] = conditions[target] | termValue;
                                }
                                break;
                                case 1: {
                                    conditions[target] = conditions[target] & termValue;
                                }
                                break;
                                case 2: {
                                    conditions[target] = conditions[target] ^ termValue;
                                }
                                break;
                                default:
                                    break;
                            }
                            combine = code;
                        }
                    }
                    break;
                    case 8: {
                        //countNow=0.
                        byte counter = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        counters[counter][0] = 0;
                    }
                    break;
                    case 9: {
                        byte pathChoice = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        for (int index = 0; index < relatedLength; index++) {
                            byte node = related[index];
                            short pathSet = nodePositions[node][2];
                            pathSetChoices[pathSet] = pathChoice;
                        }
                    }
                    break;
                    case 10: {
                        byte node = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte pathChoice = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        short pathSet = nodePositions[node][2];
                        pathSetChoices[pathSet] = pathChoice;
                    }
                    break;
                    case 11: {
                        byte action = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        for (int index = 0; index < relatedLength; index++) {
                            byte node = related[index];
                            byte entity = nodeOccupant[node];
                            if (entity >= 0) {
                                setAction(entity, action);
                            }
                        }
                    }
                    break;
                    case 12: {
                        byte node = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte action = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte entity = nodeOccupant[node];
                        if (entity < 0) {
                            break;
                        }
                        setAction(entity, action);
                    }
                    break;
                    case 13: {
                        //Skip the else block when the condition was true.
                        byte skip = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        if (!blockSkipped) {
                            currentByte = currentByte + skip;
                        }
                        blockSkipped = false;
                    }
                    break;
                    case 14: {
                        byte flag = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        roomFlags[flag] = !roomFlags[flag];
                    }
                    break;
                    case 15: {
                        byte pathChoice = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        short pathSet = nodePositions[firstMember][2];
                        pathSetChoices[pathSet] = pathChoice;
                    }
                    break;
                    case 16: {
                        byte action = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        setAction(nodeOccupant[firstMember], action);
                    }
                    break;
                    case 17: {
                        // There is no presence check here, so the first member must still be
                        // present or the -1 index throws.
                        byte entity = nodeOccupant[firstMember];
                        short pathSet = nodePositions[firstMember][2];
                        routeIndex[entity] = 0;
                        routeNodes[entity] = routeTable[pathSetEntries[pathSet][pathSetChoices[pathSet]]];
                        setPathTarget((int) entity, -1);
                        setAction(entity, (byte) 1);
                        occupiedNode[nodeOccupant[firstMember]] = -1;
                        nodeOccupant[firstMember] = -1;
                    }
                    break;
                    case 18: {
                        //countNow++ with wrap to 0.
                        byte counter = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        counters[counter][0]++;
                        if (counters[counter][0] >= counters[counter][1]) {
                            counters[counter][0] = 0;
                        }
                    }
                    break;
                    case 19: {
                        byte counter = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        // From here on, every first-member opcode (15, 16, 17, 20, 21, 24 and
                        // terms 4 and 5) works on related[countNow]. countNow must be below
                        // related.length.
                        firstMember = related[counters[counter][0]];
                    }
                    break;
                    case 20: {
                        byte counter = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        short pathSet = nodePositions[firstMember][2];
                        pathSetChoices[pathSet] = counters[counter][0];
                    }
                    break;
                    case 21: {
                        byte entity = nodeOccupant[firstMember];
                        seatOccupants[entityCells[entity][0]][entityCells[entity][1]] = -1;
                        refreshRowEntry(entity);
                    }
                    break;
                    case 22: {
                        byte flag = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        roomFlags[flag] = false;
                    }
                    break;
                    case 23: {
                        byte flag = script[currentByte];
                        currentByte = currentByte + (byte) 1;
                        roomFlags[flag] = true;
                    }
                    break;
                    case 24: {
                        //Places the entity on its cell, using the cell's height for a moment.
                        byte entity = nodeOccupant[firstMember];
                        // entityCells[entity] must hold row, column and platform index, as term 4
                        // stores them.
                        seatOccupants[entityCells[entity][0]][entityCells[entity][1]] = entity;
                        byte platform = entityCells[entity][2];
                        short oldY = posY[entity];
                        posY[entity] = (short) (roomObjects[platform][5] + iconSprites[3][roomObjects[platform][3]]);
                        refreshRowEntry(entity);
                        posY[entity] = oldY;
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets camera coordinates scrollX and cameraY and keeps them inside the map.
     */
    private void updateCamera() {
        if (cameraReturning) {
            //Follow the running scroll until it reaches the hero.
            updateShake();
            // shakeX and shakeY are fixed point with 8 fraction bits. For example, shakeX 4736
            // gives scrollX 18.
            scrollX = shakeX >> 8;
            cameraY = shakeY >> 8;
            // The running scroll keeps control until it passes the hero's target x in the
            // direction of scrollXPx's sign. A scrollXPx of 0 satisfies both halves, so the scroll
            // never ends here.
            if ((scrollXPx >= 0 || scrollX > posX[0] - rangeTolerance)
                    && (scrollXPx <= 0 || scrollX < posX[0] - rangeTolerance)) {
                return;
            }
            // Once it is past, the lock is cleared and the same frame falls through to normal
            // following.
            clearTransitionLock();
        }
        // rangeTolerance is the hero's distance from the left screen edge.
        scrollX = posX[0] - rangeTolerance;
        if (scrollX < 0) {
            scrollX = 0;
        }
        // The right clamp runs last, so on a map narrower than the screen scrollX ends up
        // negative.
        if (scrollX + screenWidth > mapPixelWidth) {
            scrollX = mapPixelWidth - screenWidth;
        }
        // While mapOffsetY is above 0, cameraY keeps its previous value.
        if (mapOffsetY > 0) {
            return;
        }
        // This aligns posY[0] + cellHeight with the screen's bottom edge. For example, posY 300,
        // cellHeight 16 and screenHeight 208 give 108. Only the top is clamped.
        cameraY = posY[0] + cellHeight - screenHeight;
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    private void focusOptionList() {
        activeIndex = -1;
        optionListActive = true;

        findFirstActive();
    }

    /**
     * Opens a text box for talkTexts[code], where a negative action picks a random variant. It
     * sets the busy flags and resets scrolling.
     */
    private void openGuardTalk(int code, int action) {
        talkPanelOpen = true;
        topicMenuOpen = false;
        busy = true;
        panelOpening = true;

        this.talkId = code;
        portraitId = 166;
        if (action >= 0) {
            this.talkVariant = action;
        } else {
            this.talkVariant = nextRandom(talkTexts[this.talkId].length);
        }
        panelTop = screenHeight;

        viewHeight = extraSizes[3][portraitId];

        scrollOffset = 0;
        // This is the number of lines that fit in two thirds of the box less 2 pixels. For
        // example, viewHeight 90 and line height 12 give (90 - 30 - 2) / 12 = 4.
        scrollEnd =
                (((viewHeight - (viewHeight / 3)) - 2) /
                        font.getLineHeight());
        //If there are not enough lines.
        final int length = talkTexts[this.talkId][this.talkVariant].length;

        if (scrollEnd > length) {
            scrollEnd = length;
        }

        // Only an explicit variant 0 of code 5 triggers this. A randomly picked 0 does not, since
        // action is still negative.
        if (code == 5 && action == 0) {
            chapterLost = true;
            playEffect(4);

            // scrollEnd is already computed, so the extra line only enlarges the box.
            viewHeight = viewHeight + font.getLineHeight() + 2;
        }
    }

    /**
     * Same as openGuardTalk, but the box size comes from entry 180 and there is no 2-pixel margin.
     * For example, viewHeight 90 and line height 12 give 5 lines.
     */
    private void openSpeakerTalk(int code, int action) {
        talkPanelOpen = true;
        topicMenuOpen = false;
        busy = true;
        panelOpening = true;

        this.talkId = code;
        portraitId = 180;
        if (action >= 0) {
            this.talkVariant = action;
        } else {
            this.talkVariant = nextRandom(talkTexts[this.talkId].length);
        }
        panelTop = screenHeight;

        viewHeight = extraSizes[3][portraitId];

        scrollOffset = 0;

        scrollEnd =
                (viewHeight -
                        (viewHeight / 3)
                ) /
                        font.getLineHeight();

        final int length = talkTexts[this.talkId][this.talkVariant].length;
        if (scrollEnd > length) {
            scrollEnd = length;
        }
    }


    // picks the frame sequence for the sprite's type and action, then restarts it
    private void setFrame(int sprite, byte frame) {
        // The same action never restarts its animation. Callers that need a restart set actionIds
        // to -1 first.
        if (actionIds[sprite] == frame) {
            return;
        }
        actionIds[sprite] = frame;
        frameTimers[sprite] = 0;
        int type = spriteType[sprite];
        switch (type) {
            case 0:
                switch (frame) {
                    case 0:
                        frameSequences[sprite] = restFrames;
                        break;
                    case 1:
                        frameSequences[sprite] = carryFrames;
                        break;
                    case 2:
                        frameSequences[sprite] = carryFrames;
                        break;
                    case 3:
                        frameSequences[sprite] = carryFrames;
                        break;
                    // (byte) 65535 is -1. Here only the shown frame is zeroed, and the return
                    // skips the reset at the end.
                    case (byte) 65535:
                        currentFrame[sprite] = 0;
                        return;
                    case 6:
                        frameSequences[sprite] = sitFrames;
                        break;
                    case 5:
                        frameSequences[sprite] = runFrames;
                        break;
                    case 4:
                        frameSequences[sprite] = jumpFrames;
                        break;
                    case 7:
                        throwTimer = 20;
                        int bubblePick = nextRandom(3);
                        // When choice 0 is rolled and partner's frame is below 3, choice 2 is
                        // used instead. Otherwise actor 0 is turned around.
                        if (bubblePick == 0) {
                            byte curFrame = currentFrame[partner];
                            if (curFrame < 3) {
                                bubblePick = 2;
                            } else {
                                flipped[0] = !flipped[0];
                            }
                        }
                        frameSequences[sprite] = bubbleFrames[bubblePick];
                        break;
                }
                break;
            case 1:
                switch (frame) {
                    case 0:
                        frameSequences[sprite] = smokeFrames;
                        break;
                    case 1:
                        frameSequences[sprite] = shootFrames;
                        break;
                    case (byte) 65535:
                        currentFrame[sprite] = 0;
                        return;
                }
                break;
            case 2:
                switch (frame) {
                    case (byte) 65535:
                        currentFrame[sprite] = 0;
                        return;
                    case 0:
                        frameSequences[sprite] = meowFrames;
                        break;
                    case 1:
                        frameSequences[sprite] = sitDownFrames;
                        break;
                    default:
                        break;
                    case 10:
                        frameSequences[sprite] = hissFrames;
                        break;
                    case 4:
                        byte tileId = entityCells[sprite][0];
                        byte tileIdx = entityCells[sprite][1];
                        int maxIdx = seatOccupants[tileId].length - 1;
                        boolean facingRight = flipped[sprite];
                        boolean nearEdge = true;
                        // The ledge sequence is used when the row has a single cell, when the
                        // sprite is at cell 0 facing right, or when it is at the last cell facing
                        // left. Every other position gets the wall sequence.
                        if (maxIdx == 0 || tileIdx == 0 && facingRight || tileIdx == maxIdx && !facingRight) {
                            nearEdge = false;
                        }
                        if (nearEdge) {
                            frameSequences[sprite] = wallFrames;
                        } else {
                            frameSequences[sprite] = ledgeFrames;
                        }
                        break;
                    case 7:
                        frameSequences[sprite] = idleFrames[nextRandom(8)];
                        break;
                    case 8:
                        frameSequences[sprite] = eatFrames;
                        break;
                    case 9:
                        flipped[sprite] = false;
                        switch (actionType) {
                            case 9:
                                int part = nextRandom(2);
                                frameSequences[sprite] = grabFrames[part];
                                break;
                            default:
                                byte bodyId = bodyIds[sprite];
                                if (posY[sprite] < posY[0]) {
                                    frameSequences[sprite] = grabFrames[4 + nextRandom(2)];
                                    break;
                                }
                                if (bodyId < 6) {
                                    frameSequences[sprite] = grabFrames[2 + nextRandom(2)];
                                } else {
                                    frameSequences[sprite] = grabFrames[3];
                                }
                                break;
                        }
                        break;
                }
                break;
            case 3:
                switch (frame) {
                    case (byte) 65535:
                    case 0:
                        currentFrame[sprite] = 0;
                        return;
                    case 7:
                        int roll = nextRandom(2);
                        if (roll == 0) {
                            frameSequences[sprite] = dogFrames;
                        } else {
                            frameSequences[sprite] = catFrames;
                        }
                        break;
                }
                break;
            case 4:
                switch (frame) {
                    case 0:
                        frameSequences[sprite] = deathFrames;
                        break;
                    case 1:
                        frameSequences[sprite] = hurtFrames;
                        break;
                }
                break;
            case 6:
                switch (frame) {
                    case 0:
                        frameSequences[sprite] = blinkFrames;
                        break;
                    case 1:
                        frameSequences[sprite] = walkFrames;
                        break;
                    case 9:
                        flipped[sprite] = false;
                        frameSequences[sprite] = sleepFrames;
                        break;
                }
                break;
            default:
                break;
        }
        // Actions that match no case keep the previous sequence and restart it from its first
        // frame.
        frameIndex[sprite] = 0;
        currentFrame[sprite] = frameSequences[sprite][0];
    }

    private void launchMarker() {
        flightStage = 0;
        markerFlying = true;
        markerPosX = markerPosX - scrollX;
        // As signed ints these are -3 << 16 (-196608) and -10 << 16 (-655360), in 16.16
        // fixed point, as updateMarkerFlight reads them.
        markerAccel = 0xfffd0000;
        markerVel = 0xfff60000;
    }

    private void focusNearbyActors() {
        optionListActive = false;
        // findFirstActive is called only when the previous round ended.
        if (seatChosen) {
            findFirstActive();
        }
        selectedRow = -1;
        activeIndex = 0;
        cycleAim(1);
    }

    // rebuilds the actor's packed pixel colours when its highlight state changes
    private void setHighlight(int actor, boolean selected) {
        // This returns when the state is unchanged. Repacking twice would read an already packed
        // low field as the old colour.
        if (blendDone[actor] == selected) {
            return;
        }
        blendDone[actor] = selected;
        int frame = spriteDefs[actor][animFrameIndex[actor]];
        int spriteId = iconSprites[4][frame];
        byte tiles[][] = indexedSprites[spriteId];
        short pixels[][] = spriteFrames[actor];
        int h = tiles.length;
        int w = tiles[0].length;
        if (selected) {
            for (int y = h - 1; y >= 0; y--) {
                for (int x = w - 1; x >= 0; x--) {
                    byte tileValue = tiles[y][x];
                    // Both 6-bit fields get the tile value, e.g. tileValue = 5 gives 5 << 6 | 5 = 325.
                    // Tile values above 63 would spill into the neighbouring field.
                    pixels[y][x] = (short) ((tileValue << 6) | tileValue);
                }
            }
            return;
        }
        for (int y = h - 1; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                // Only the low 6 bits of the previous packed value are kept. The pair is then
                // stored smaller-first in bits 6-11 and larger in bits 0-5.
                int oldC = pixels[y][x] & 0x3f;
                int newC = tiles[y][x];
                // Bit 12 records that the old value was the larger one. For example, old 9 and new
                // 3 give 4096 + (3 << 6) + 9 = 4297.
                if (oldC > newC) {
                    pixels[y][x] = (short) ((1 << 12) | (newC << 6) | oldC);
                } else {
                    pixels[y][x] = (short) ((oldC << 6) | newC);
                }
            }
        }
    }

    private void openPartnerTalk(int animation, int kind) {
        talkPanelOpen = true;
        topicMenuOpen = false;
        busy = true;
        panelOpening = true;
        talkId = animation;
        int bodyId = bodyIds[partner];
        portraitId = 160 + headOffsets[bodyId][2];
        // A negative kind picks a random variant of the animation.
        if (kind < 0) {
            talkVariant = nextRandom(talkTexts[talkId].length);
        } else {
            talkVariant = kind;
        }
        panelTop = screenHeight;
        viewHeight = extraSizes[3][portraitId];
        scrollOffset = 0;
        // This reserves a third of the box plus 2 pixels, and the rest is filled with whole lines.
        // For example, height 90 with line height 12 gives (90 - 30 - 2) / 12 = 4. The count never
        // exceeds the text's line count.
        scrollEnd = (viewHeight - viewHeight / 3 - 2) / font.getLineHeight();
        int len = talkTexts[talkId][talkVariant].length;
        if (scrollEnd > len) {
            scrollEnd = len;
        }
    }

    // opens the popup beside the given actor, on its left if it would leave the screen
    private void startStruggle(int actor) {
        computeBounds(currentFrame[actor]);
        markerPosX = posX[actor] + (boundsWidth >> 1) + 8;
        // The popup goes to the right of the actor unless that would pass screenWidth, and then it
        // is mirrored to the left. For example, posX 100 and boundsWidth 40 give 128.
        if (markerPosX - 6 - scrollX + altPartRects[2][9] > screenWidth) {
            markerPosX = posX[actor] - (boundsWidth >> 1) - 8;
        }
        gaugeBaseY = (short) (posY[actor] - 8 - cameraY - mapOffsetY);
        gaugePos = gaugeBaseY;
        gaugeTopY = (short) (gaugeBaseY - 30);
        hitZoneY = (short) (gaugeBaseY - 6);
        strugglePresses = 0;
        gaugePhase = 3;
        gaugeBaseTile = 13;
        // Style 11 is used when boost is off, 13 otherwise.
        if (!timedStruggleOn)
            gaugeBaseTile = 11;
        struggleTicks = 0;
        guardCanCatch = false;
        waitingForPress = true;
        struggleActive = true;
        playEffect(1);
    }

    private void startCredits() {
        creditsRunning = true;
        creditsStage = 0;
        String creditsText = ResourceLoader.instance.readText("/cr.png");
        wrapIndent = 0;
        wrapWidth = screenWidth;
        // wrappedLines is taken after wrapText runs, so creditLines holds whatever it leaves there. The
        // help fields are then cleared.
        wrapText(creditsText);
        creditLines = wrappedLines;
        creditLineX = wrappedLineX;
        wrappedLines = null;
        wrappedLineX = null;
        // The credits title is centred horizontally and starts just below the bottom of the
        // screen.
        textAnchorX = (screenWidth - font.stringWidth(texts[24])) >> 1;
        textAnchorY = screenHeight;
    }

    private void showGameOver(int route) {
        playEffect(4);
        byte heroAction = actionCodes[0];
        portraitId = 166;
        // When actor 0 is in action 22, it is returned to 0 only once strugglePresses reaches 4.
        // Action 9 is kept, and every other action is reset.
        if (heroAction == 22) {
            if (spriteType[partner] == 2)
                portraitId = 160 + headOffsets[bodyIds[partner]][2];
            releasePartner();
            if (talkStep == 4) {
                setAction(0, (byte) 0);
            }
        } else if (heroAction != 9) {
            setAction(0, (byte) 0);
        }
        struggleActive = false;
        suspendInteractions();
        topicMenuOpen = false;
        chapterLost = true;
        talkPanelOpen = true;
        busy = true;
        panelOpening = true;
        timerFired = false;
        talkId = route;
        talkVariant = nextRandom(talkTexts[talkId].length);
        // Route 3 never shows variant 0.
        if (talkId == 3 && talkVariant == 0)
            talkVariant = 1;
        panelTop = screenHeight;
        viewHeight = extraSizes[3][portraitId];
        scrollOffset = 0;
        scrollEnd = (viewHeight - viewHeight / 3 - 4) / font.getLineHeight();
        int l = talkTexts[talkId][talkVariant].length;
        if (scrollEnd > l) {
            scrollEnd = l;
        }
        // The title line is added after the line count, so it is not counted as text space.
        viewHeight += font.getLineHeight() + 2;
    }

    // positions the three rising bubbles above the sprite, restarting any that finished
    private void updateBubble(int sprite) {
        int pointX, anchorX;
        int x, y;
        x = posX[sprite];
        y = posY[sprite];
        int w;
        if (spriteType[sprite] == 2) {
            int frame = actionIds[sprite];
            if (frame != 9) {
                pointX = x + actorShapes[7][0][0];
                w = extraSizes[2][bodyIds[sprite] + 79] - extraSizes[2][178];
                anchorX = pointX + (w >> 1);
                y -= bubbleOffsets[sprite] + 5;
            } else {
                // For action 9, the anchor comes from the sequence's first frame. pointIndex selects
                // that frame's attachment point.
                byte firstFrame = frameSequences[sprite][0], pointIndex = 0;
                switch (firstFrame) {
                    case 21:
                        pointIndex = 0;
                        break;
                    case 13:
                        pointIndex = 6;
                        break;
                    case 19:
                        pointIndex = 5;
                        break;
                    case 15:
                        pointIndex = 5;
                        break;
                    case 17:
                        pointIndex = 6;
                        break;
                    case 23:
                        pointIndex = 0;
                        break;
                }
                w = bodyIds[sprite] + 79;
                if (!flipped[sprite]) {
                    pointX = x + baseFrames[firstFrame][pointIndex][0];
                } else {
                    pointX = x - (extraSizes[2][w] + baseFrames[firstFrame][pointIndex][0]);
                }
                anchorX = pointX + ((extraSizes[2][w] - extraSizes[2][178]) >> 1);
                y = y + (baseFrames[firstFrame][pointIndex][1] - 5);
            }
        } else {
            pointX = x + baseFrames[43][3][0];
            w = extraSizes[2][baseFrames[43][3][2]];
            anchorX = pointX + ((w - extraSizes[2][178]) >> 1);
            y -= bubbleOffsets[sprite] + 5;
        }
        // On first use, the three bubbles start at phases 0, 4 and 8. Their positions are
        // pre-advanced by the same steps so they appear spread out. bubbleDriftX needs at least 8
        // entries.
        if (bubblePhases[sprite] == null) {
            bubblePhases[sprite] = new byte[3];
            bubbleX[sprite] = new short[3];
            bubbleY[sprite] = new short[3];
            bubblePhases[sprite][0] = 0;
            bubblePhases[sprite][1] = 4;
            bubblePhases[sprite][2] = 8;
            bubbleX[sprite][0] = (short) anchorX;
            bubbleX[sprite][1] = (short) anchorX;
            bubbleX[sprite][2] = (short) anchorX;
            bubbleY[sprite][0] = (short) (y);
            bubbleY[sprite][1] = (short) (y);
            bubbleY[sprite][2] = (short) (y);
            int i = 0;
            for (; i < 4; i++) {
                bubbleX[sprite][1] -= bubbleDriftX[i];
                // Each step drifts a bubble sideways by bubbleDriftX[i] and lifts it 2 pixels.
                // Bubble 1 gets 4 steps and bubble 2 gets 8.
                bubbleY[sprite][1] -= 2;
                bubbleX[sprite][2] += bubbleDriftX[i];
                bubbleY[sprite][2] -= 2;
            }
            for (; i < 8; i++) {
                bubbleX[sprite][2] += bubbleDriftX[i];
                bubbleY[sprite][2] -= 2;
            }
            return;
        }

        int length = bubbleDriftX.length;
        // After setup, only bubbles whose phase has reached the end of bubbleDriftX are moved back
        // to the anchor.
        if (bubblePhases[sprite][0] >= length) {
            bubblePhases[sprite][0] = 0;
            bubbleX[sprite][0] = (short) anchorX;
            bubbleY[sprite][0] = (short) (y);
        }
        if (bubblePhases[sprite][1] >= length) {
            bubblePhases[sprite][1] = 0;
            bubbleX[sprite][1] = (short) anchorX;
            bubbleY[sprite][1] = (short) (y);
        }
        if (bubblePhases[sprite][2] >= length) {
            bubblePhases[sprite][2] = 0;
            bubbleX[sprite][2] = (short) anchorX;
            bubbleY[sprite][2] = (short) (y);
        }

    }

    private void openTopicPanel() {
        talkPanelOpen = true;
        topicMenuOpen = true;
        busy = true;
        panelOpening = true;
        byte abilityRow[] = abilityTable[activeSlot];
        abilityCost = abilityRow[1];
        talkId = attrRows[0][abilityRow[0]];
        talkVariant = abilityVariants[activeSlot][0];
        panelTop = screenHeight;
        scrollOffset = 0;
        scrollEnd = talkTexts[talkId][talkVariant].length;
        int lineHeight = font.getLineHeight();
        viewHeight = lineHeight * 2 + iconData[3][0];
        // The box is two lines plus the icon height. The shown line count is capped by how many
        // lines fit.
        int linesFit = (viewHeight - iconData[3][15] - 2) / lineHeight;
        if (linesFit < scrollEnd) {
            scrollEnd = linesFit;
        }
    }

    // picks a new random limit and fade speed for the countdown
    private void initTimer() {
        timerRestartPending = false;
        // The limit falls in 2000..2499 ticks and the span in 1000..1499, so the fade takes about
        // span steps once the limit is reached.
        timerLimit = 2000 + nextRandom(500);
        int span = 1000 + nextRandom(500);
        timerTicks = 0;
        blinkTicks = 0;
        timerBlinkOn = false;
        timerFired = false;
        if (nextRandom(2) == 0) {
            needFirstMove = true;
        } else {
            needFirstMove = false;
        }
        // Shift binds looser than plus, so this is (altPartRects[3][1] + 1) << 16. For example, 9
        // gives 655360, and with span 1280 the decrement is 512 per step.
        chargeLevel = altPartRects[3][1] + 1 << 16;
        chargeStep = chargeLevel / span;
    }

    private void showControls() {
        talkPanelOpen = true;
        topicMenuOpen = false;
        busy = true;
        panelOpening = true;
        talkId = 59;
        portraitId = -1;
        talkVariant = 0;
        int freeHeight = screenHeight - (iconData[3][8] + 10);
        int titleHeight = font.getLineHeight() * 2 + 6;
        viewHeight = freeHeight - titleHeight;
        scrollOffset = 0;
        int lineHeight = font.getLineHeight();
        scrollEnd = (viewHeight - lineHeight) / lineHeight;
        int length = talkTexts[talkId][talkVariant].length;
        if (scrollEnd > length) {
            scrollEnd = length;
        }
        // The box is anchored to the bottom of the screen once the title height is added back.
        viewHeight += titleHeight;
        panelTop = screenHeight - viewHeight;
    }

    private void startBriefing() {
        briefingShown = true;
        talkPanelOpen = true;
        topicMenuOpen = false;
        busy = true;
        panelOpening = true;
        talkId = 50;
        portraitId = 179;
        talkVariant = chapter;
        panelTop = screenHeight;
        viewHeight = extraSizes[3][portraitId];
        scrollOffset = 0;
        scrollEnd = (viewHeight - viewHeight / 3 - 2) / font.getLineHeight();
        int length = talkTexts[talkId][talkVariant].length;
        if (scrollEnd > length) {
            scrollEnd = length;
        }
        viewHeight += font.getLineHeight() + 2;
    }

    private void openDoorkeeperTalk(int animation, int kind) {
        talkPanelOpen = true;
        topicMenuOpen = false;
        busy = true;
        panelOpening = true;
        talkId = animation;
        if (kind < 0) {
            talkVariant = nextRandom(talkTexts[talkId].length);
        } else {
            talkVariant = kind;
        }
        portraitId = 174;
        panelTop = screenHeight;
        viewHeight = extraSizes[3][portraitId];
        scrollOffset = 0;
        scrollEnd = (viewHeight - viewHeight / 3 - 2) / font.getLineHeight();
        int len = talkTexts[talkId][talkVariant].length;
        if (scrollEnd > len) {
            scrollEnd = len;
        }
    }

    private void setAction(int actor, byte action) {
        if (actionCodes[actor] == action) {
            return;
        }
        actionCodes[actor] = action;
        switch (action) {
            case 4:
                setFrame(actor, (byte) 3);
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 17:
            case 15:
            case 1:
            case 2:
                setFrame(actor, (byte) 1);
                break;

            case 3:
                setFrame(actor, (byte) 2);
                break;

            case 11:
                if (!needFirstMove)
                    timerFired = false;
                setFrame(actor, (byte) 6);
                break;

            case 13:
                setFrame(actor, (byte) 7);
                break;

            case 9:
                setFrame(actor, (byte) 4);
                break;

            case 10:
                if (needFirstMove)
                    timerFired = false;
                setFrame(actor, (byte) 5);
                break;

            case 14:
                if (actionIds[actor] == 4)
                    setFrame(actor, (byte) 10);
                else
                    setFrame(actor, (byte) 8);
                break;

            case -1:
                setFrame(actor, (byte) -1);
                break;

            case 12:
                setFrame(actor, (byte) 0);
                break;

            case 0:
                setFrame(actor, (byte) 0);
                break;

            case 18:
                setFrame(actor, (byte) 0);
                // The partner's code is written directly rather than through setAction, so none of
                // its case side effects run.
                actionCodes[doorkeeperIndex] = 1;
                setFrame(doorkeeperIndex, (byte) 1);
                break;

            case 19:
                break;
            case 20:
                setFrame(actor, (byte) 0);
                collisionsPaused = true;
                proximityPaused = true;
                break;

            case 21:
                // Actor 0 stays in action 9. Any other action of actor 0 is reset to 0 and
                // recorded as 0.
                byte heroAction = actionCodes[0];
                if (heroAction == 9) {
                } else {
                    setAction(0, (byte) 0);
                    heroAction = 0;
                }
                actionType = heroAction;
                abilityMenuOpened = false;
                if (actionIds[actor] == 10 || actionIds[actor] == 4) {
                    if (posX[0] < posX[actor]) {
                        flipped[actor] = false;
                    } else {
                        flipped[actor] = true;
                    }
                    // Setting -1 defeats setFrame's same-action check, so frame 4 is picked again
                    // and wall or ledge is rechosen for the current cell.
                    actionIds[actor] = -1;
                    setFrame(actor, (byte) 4);
                    if (heroAction == 9) {
                        setAction(actor, (byte) 22);
                    } else {
                        setAction(0, (byte) 1);

                        playerControlLocked = true;
                        autoWalking = true;

                        walkTargetY = posY[actor];
                        walkTargetY -= 1;
                        arrivalY = walkTargetY;

                        short catX = posX[actor];
                        short mouseX = posX[0];
                        byte mouseHalfWidth = halfWidths[0];
                        byte catHalfWidth = halfWidths[actor];
                        // This aims for the spot beside this actor where the two half widths just
                        // touch. For example, catX 50, mouseX 80, half widths 6 and 10 give 66.
                        walkTargetX = (short) (catX < mouseX ? catX + mouseHalfWidth + catHalfWidth : catX - mouseHalfWidth - catHalfWidth);
                        selectedRow = -1;

                        partner = (byte) actor;
                        setAction(actor, (byte) 9);
                    }

                } else {
                    playerControlLocked = true;
                    placeUnit(actor);
                }
                break;
            case 22:
                partner = (byte) actor;
                // When the same slot comes back, the current action is resumed instead of turning
                // actor 0 and restarting this actor's frame.
                if (speakerEntity == actor) {
                    actionType = actionCodes[0];
                    abilityMenuOpened = false;
                    suspendInteractions();
                } else {
                    if (posX[0] < posX[partner]) {
                        flipped[0] = false;
                    } else {
                        flipped[0] = true;
                    }
                    if (actionIds[actor] != 10 && actionIds[actor] != 4) {
                        setFrame(actor, (byte) 0);
                    } else {
                        setFrame(actor, (byte) 4);
                    }
                }
                actionCodes[0] = 22;
                chooseAction();
                break;

        }
    }

    private void tickCountdown() {
        byte heroAction = actionCodes[0];
        // Counting is held while actor 0 is in the action for the current side: 10 when needFirstMove,
        // 11 otherwise. setAction clears timerFired on entering the opposite one.
        if (needFirstMove && heroAction == 10) {
            return;
        } else {
            if (!needFirstMove && heroAction == 11) {
                return;
            }
        }
        // A pending restart waits until no fire is in progress, then rerolls the limit, speed and
        // side.
        if (timerRestartPending && !timerFired) {
            initTimer();
        }
        // timerTicks stops advancing at the limit because this branch returns first. From then on,
        // every call fades by one step until chargeLevel reaches zero.
        if (timerTicks == timerLimit) {
            blinkTicks += 1;
            timerFired = true;
            // timerBlinkOn flips on every second fired call.
            if (blinkTicks >= 2) {
                blinkTicks = 0;
                timerBlinkOn = !timerBlinkOn;
            }
            chargeLevel -= chargeStep;

            // The clamp catches the last decrement overshooting below zero, which is what lets the
            // zero test below fire.
            if (chargeLevel < 0) {
                chargeLevel = 0;
            }

            if (chargeLevel == 0) {
                timerFired = false;
                if (needFirstMove) {
                    showGameOver(3);
                } else {
                    showGameOver(4);
                }
            }
            return;
        }
        // While codeFlags[2] is set, the countdown is frozen.
        if (!codeFlags[2]) {
            timerTicks++;
        }
    }

    // sorts the (key, value, value) triples of each row by ascending key; a negative key ends the row
    private void sortRows() {
        int rows = rowSpans.length;
        int cols = rowSpans[0].length;
        for (int row = 0; row < rows; row++) {
            short key;
            // Each row must be a multiple of 3 long, because col + 2 and otherCol + 2 are read. Every row
            // is assumed to be as long as row 0.
            for (int col = 0; col < cols && (key = rowSpans[row][col]) >= 0; col += 3) {
                short otherKey;
                for (int otherCol = col + 3; otherCol < cols && (otherKey = rowSpans[row][otherCol]) >= 0; otherCol += 3) {
                    // Equal keys are also swapped, so the order among equal keys is not kept.
                    if (otherKey <= key) {
                        short old = key;
                        key = otherKey;
                        rowSpans[row][col] = key;
                        rowSpans[row][otherCol] = old;
                        short swap = rowSpans[row][col + 1];
                        rowSpans[row][col + 1] = rowSpans[row][otherCol + 1];
                        rowSpans[row][otherCol + 1] = swap;
                        swap = rowSpans[row][col + 2];
                        rowSpans[row][col + 2] = rowSpans[row][otherCol + 2];
                        rowSpans[row][otherCol + 2] = swap;
                    }
                }
            }
        }
    }

    // waits until key 4 or 6 (yes) or key 5 (no) is pressed
    private void askSoundOption() {
        gameMode = 9;
        while (true) {
            // Yes wins if yes and no are held together. The loop keeps calling frameTick so the
            // screen stays live, sleeping 7 ms between checks.
            if (keyDown[4] || keyDown[6]) {
                soundEnabled = true;
                playMenuMusic();
                break;
            }
            if (!keyDown[5]) {
                frameTick();
                try {
                    Thread.sleep(7L);
                } catch (Exception e1) {
                }
                continue;
            }
            soundEnabled = false;
            stopSound();
            break;
        }
        // These states are cleared so the answering key press does not carry into the next screen.
        keyDown[4] = false;
        keyDown[6] = false;
        keyDown[5] = false;
        keyReleased[4] = false;
        keyReleased[6] = false;
        keyReleased[5] = false;
    }

    private void restart() {
        reset();
    }

    private void reset() {
        // This is a 16.16 rate. For example, maxPower 3 with timings summing to 12 gives 196608 /
        // 12 = 16384, which is 0.25.
        progressStep = (maxPower << 16) / (chapterHeaders[chapter][1] + chapterHeaders[chapter][2]);
        chapterTier = 0;
        exitAllowed = false;
        // chapterTier is 0 for speeds up to 2, 1 for 3 and 4, and 2 from 5 up. exitAllowed starts at
        // speed 3.
        if (chapter > 2) {
            chapterTier += 1;
            exitAllowed = true;
        }
        if (chapter > 4) {
            chapterTier += 1;
        }
        // A talk left open (chapter won, quit or restarted mid-talk) is not carried into the
        // chapter that starts.
        resetFlags();
        // chapterStarting is true only while resetState and initGame run.
        chapterStarting = true;
        resetState();
        initGame();
        chapterStarting = false;
        serializeState();
        writeSaveData("CAT");
        startBriefing();
        playMusic();
        if (limitedSound)
            playEffect(0);
    }


    /**
     * 加载游戏资源。
     * 分阶段加载各种数据，每个阶段开始前更新加载状态。
     */
    private void initGame() {
        // Each loading stage sets all three loadingDigits entries before calling waitFrame, so the
        // loading frame always sees a matching set; loadingDigits[0] stays -1 until every stage has
        // run.
        font = BitmapFont.create("1", "1");
        initCanvasLayout();
        lastFrameMs = System.currentTimeMillis();

        loadingDigits[0] = -1;
        loadingDigits[1] = -1;
        loadingDigits[2] = 0;
        waitFrame();
        loadResource(roomHeaders[chapter][roomIndex][4]);

        loadingDigits[0] = -1;
        loadingDigits[1] = 1;
        loadingDigits[2] = 0;
        waitFrame();
        loadIconSheet();

        loadingDigits[0] = -1;
        loadingDigits[1] = 2;
        loadingDigits[2] = 1;
        waitFrame();
        loadCharSprites();

        loadingDigits[0] = -1;
        loadingDigits[1] = 3;
        loadingDigits[2] = 2;
        waitFrame();
        loadCatSprites();

        loadingDigits[0] = -1;
        loadingDigits[1] = 4;
        loadingDigits[2] = 3;
        waitFrame();
        loadParts();
        loadTalks();

        loadingDigits[0] = -1;
        loadingDigits[1] = 5;
        loadingDigits[2] = 4;
        waitFrame();
        loadRoom();

        loadingDigits[0] = -1;
        loadingDigits[1] = 6;
        loadingDigits[2] = 7;
        waitFrame();
        loadTiles();
        initIconSlots();

        loadingDigits[0] = -1;
        loadingDigits[1] = 7;
        loadingDigits[2] = 8;
        waitFrame();
        if (shadowsOn) {
            buildShadowFrames();
        }

        loadingDigits[0] = -1;
        loadingDigits[1] = 8;
        loadingDigits[2] = 9;
        waitFrame();
        finishLoading();
        // loadingDigits[0] = 1 marks loading as finished; it is set before frameTick so that frame
        // is drawn as a normal one.
        loadingDigits[0] = 1;
        loadingDigits[1] = 0;
        loadingDigits[2] = 0;
        frameTick();
        // In boss mode the screen holds here until any key is pressed, and only then are the
        // images released.
        if (chapterStarting) {
            idleWait();
        }
        releaseImages();
    }

    /**
     * 初始化视口和摄像机位置。
     * 计算滚动偏移量，并记录摄像机的初始位置（左移 8 位的定点数）。
     */
    private void initViewport() {
        // This runs once until clearTransitionLock resets the static flag. Positions are fixed
        // point with 8 fraction bits: originLeftX 100 and scrollX 40 give scrollXPx (100 - 40) <<
        // 8 = 15360.
        if (cameraReturning) return;
        cameraReturning = true;
        int scrX = scrollX, scrY = cameraY;
        int offX = originLeftX, offY = originTopY;
        scrollXPx = (offX - scrX) << 8;
        scrollYPx = (offY - scrY) << 8;
        shakeBaseX = scrX << 8;
        shakeBaseY = scrY << 8;
        shakeIndex = 0;
    }

    /**
     * 重置当前回合的状态标志，并将第 0 号槽位恢复为初始动作。
     */
    private void resetTurn() {
        findFirstActive();
        seatChosen = false;
        collisionsPaused = false;
        proximityPaused = false;
        if (walkArrived) {
            posY[0] = walkTargetY;
        }
        promptInUse[selectedRow] = false;
        promptOffered[selectedRow] = true;
        if (promptOffered[0]) {
            // This runs after promptOffered[selectedRow] is set, so when selectedRow is 0 the grid cell
            // chosen by dispatchTrigger is always cleared.
            seatOccupants[entityCells[0][0]][entityCells[0][1]] = -1;
        }
        setAction(0, (byte) 0);
    }

    /**
     * 重置视口初始化标志。
     */
    private static void clearTransitionLock() {
        cameraReturning = false;
    }

    /**
     * Type 4 slots only free their nodeOccupant entry, keyed by occupiedNode, and keep their current
     * action; every other type returns to action 0.
     */
    private void releaseSlot(int slot) {
        if (actionIds[slot] != 4) {
            setAction(slot, (byte) 0);
            return;
        }

        byte unitId = occupiedNode[slot];
        nodeOccupant[unitId] = -1;
    }

    private void releasePartner() {
        byte slot = partner;
        proximityPaused = false;
        collisionsPaused = false;
        setAction(0, actionType);

        // Class 7 units stop after slot 0's action is reset and keep their combo count and route.
        if (spriteType[slot] == 7) return;

        entityState[partner] = 0;
        struggleActive = false;

        byte altIndex = routeIndex[slot];
        byte nodeIndex;

        // 只有取基础精灵时才把它作为路径目标，否则目标为 -1
        byte pathTarget = -1;

        // routeNodes is followed until routeIndex reaches its length; after that, or when
        // there are no alternates, the base sprite is the target, and only that case passes a real
        // path target.
        if (routeNodes[slot] != null && altIndex != routeNodes[slot].length) {
            nodeIndex = routeNodes[slot][altIndex];
        } else {
            pathTarget = nodeIndex = occupiedNode[slot];
        }
        short nodeY;

        // posY moves one step per call, up when the target node lies above grabLaneY and down
        // otherwise.
        if ((nodeY = nodePositions[nodeIndex][1]) < grabLaneY) {
            posY[slot]--;
        } else {
            posY[slot]++;
        }
        refreshRowEntry(slot);
        setPathTarget(slot, pathTarget);

        setAction(slot, (byte) 17);
    }

    private void advanceFrame(int slot, int delay) {
        // The frame advances only after frameTimers has counted up to delay, so a delay of 2
        // changes frame on every third call, wrapping to index 0 at the end of the list.
        if (frameTimers[slot] < delay) {
            frameTimers[slot]++;
            return;
        }

        frameTimers[slot] = 0;
        byte nextIndex;
        if ((nextIndex = (byte) (frameIndex[slot] + 1)) >= frameSequences[slot].length) {
            nextIndex = 0;
        }
        frameIndex[slot] = nextIndex;
        currentFrame[slot] = frameSequences[slot][nextIndex];
    }

    /**
     * 循环更新和切换全局动画帧索引。
     * 处理按位掩码动画切换逻辑。
     */
    private void cycleAnimations() {
        // Once animTickBit reaches zero it becomes a single bit walking from bit 31 down to bit 0
        // over 32 calls: MIN_VALUE >> 1 is negative and its negation is bit 30. tickMasks[i] picks
        // which of those ticks advance sprite i.
        animTickBit >>= 1;
        if (animTickBit < 0) {
            animTickBit = -animTickBit;
        }
        if (animTickBit == 0) {
            animTickBit = Integer.MIN_VALUE;
        }

        int length = spriteDefs.length;
        for (int i = 0; i < length; i++) {
            if (spriteDefs[i] == null) {
                continue;
            }
            int tickBit = tickMasks[i] & animTickBit;
            if (tickBit != 0) {
                // Frame indexes run from 1 to frameCount[i]; 0 is never reached here.
                animFrameIndex[i]++;
                if (animFrameIndex[i] > frameCount[i]) {
                    animFrameIndex[i] = 1;
                }
                if (animationFlags[i] > 4) {
                    setHighlight(i, false);
                }
            }
        }
    }

    /**
     * 激活或切换到指定单位
     *
     * @param slotIndex 要激活的精灵槽位索引
     * @param triggerIndex 附加参数
     */
    private void activateActionSlot(byte slotIndex, int triggerIndex) {
        actionSlots[slotIndex][5] = 1;
        actionSlots[slotIndex][1] = (byte) triggerIndex;
        optionCount++;
        // Slots 1 and 2 reset barHeight to gapTable[3][1] * 4 on every call, even when already
        // active.
        if (slotIndex == 1 || slotIndex == 2) {
            barHeight = (altPartRects[3][1] << 2);
        }
        // An already active slot only gets its flag and trigger index refreshed.
        if (actionSlots[slotIndex][2] > 0) return;
        actionSlotShown[slotIndex] = true;
        actionSlots[slotIndex][0] = slotIndex;
        actionSlots[slotIndex][2] = 1;
        // A negative tileId means unassigned. The new one is placed one step of gapTable[3][6]
        // below the smallest assigned value, or above the largest if that would go negative: with
        // 5 and 20 assigned and a step of 10, 5 - 10 < 0, so it gets 30. With none assigned it
        // gets 0.
        if (this.actionSlotY[slotIndex] >= 0) return;
        short maxTileId = 0;
        short tileStep = (short) altPartRects[3][6];
        // 1000 is the "nothing assigned" mark, so assigned values must stay below it.
        short minTileId = 1000;
        for (int i = 0; i < actionSlots.length; i++) {
            short tileId;
            if ((tileId = this.actionSlotY[i]) >= 0) {
                if (maxTileId < tileId) {
                    maxTileId = tileId;
                }
                if (minTileId > tileId) {
                    minTileId = tileId;
                }
            }
        }
        if (minTileId == 1000) {
            this.actionSlotY[slotIndex] = 0;
            return;
        }
        short tileId;
        if ((tileId = (short) (minTileId - tileStep)) >= 0) {
            this.actionSlotY[slotIndex] = tileId;
            return;
        }
        this.actionSlotY[slotIndex] = (short) (maxTileId + tileStep);
    }

    /**
     * 核心触发器分发函数。
     * 根据触发点类型的标志位，激活对应的槽位或记录光标目标。
     *
     * @param triggerIdx 触发点的索引 (doorRects 数组的下标)
     */
    private void dispatchTrigger(int triggerIdx) {
        short doorFlags;
        // Flag bits of the door type: bit 5 activates slot 3 and ends; bit 0 only records the
        // cursor target; otherwise bit 1, bit 3 and bit 4 activate slots 0, 1 and 2.
        if (((doorFlags = roomObjects[doorRects[triggerIdx][0]][0]) & 32) != 0) {
            promptOffered[3] = true;
            activateActionSlot((byte) 3, triggerIdx);
            return;
        }

        if (((doorFlags) & 1) != 0) {
            // A repeated bit-0 trigger for the same door does nothing.
            if (triggerIdx == lastTrigger) return;
            lastTrigger = (short) triggerIdx;
        } else {
            lastTrigger = -1;

            int shiftedFlags = 0;
            if (((shiftedFlags = doorFlags >> 1) & 1) != 0) {
                entityDoor[0] = (byte) triggerIdx;

                short doorType;

                short cellRow = roomObjects[doorType = doorRects[triggerIdx][0]][2];
                // The column is the player's offset into the door divided by the cell width: posX
                // 130, door at 100, width 16 gives column 1.
                int cellCol = (posX[0] - doorRects[triggerIdx][1]) / gapTable[doorType];

                // An occupied cell returns here, which also skips the slot 1 and slot 2 checks;
                // entityDoor[0] has already been set.
                if (seatOccupants[cellRow][cellCol] >= 0) return;

                entityCells[0][0] = (byte) cellRow;
                entityCells[0][1] = (byte) cellCol;
                entityCells[0][2] = (byte) doorType;
                promptOffered[0] = true;
                activateActionSlot((byte) 0, triggerIdx);
            }

            // shiftedFlags holds the flags shifted right by 1, so this tests bit 3 and the next test bit
            // 4.
            if (((shiftedFlags >>= 2) & 1) != 0) {
                promptOffered[1] = true;
                activateActionSlot((byte) 1, triggerIdx);
            }

            if (((shiftedFlags >> 1) & 1) != 0) {
                promptOffered[2] = true;
                activateActionSlot((byte) 2, triggerIdx);
            }

        }
    }

    private void markVisited(byte slot) {
        // The change counter goes up even for slots already visited.
        optionCount++;
        if (actionSlotShown[slot]) return;
        actionSlots[slot][5] = 1;
        if (actionSlots[slot][2] > 0) return;
        actionSlotShown[slot] = true;
        actionSlots[slot][0] = slot;
        actionSlots[slot][2] = 1;
        promptOffered[slot] = true;
        promptInUse[slot] = true;
    }

    private void checkPendingEvent() {
        if (!autoWalking) return;
        int counter;
        // The exit fires once actionSlots[selectedRow][0] reaches 3.
        if ((counter = 9 + actionSlots[selectedRow][0]) < 12) return;
        autoWalking = false;
        short doorFlags;
        byte triggerIndex;
        // actionSlots[selectedRow][1] holds the trigger index stored by activateActionSlot, so the next
        // level comes from that door's flags.
        doorFlags = roomObjects[doorRects[triggerIndex = actionSlots[selectedRow][1]][0]][0];

        previousRoom = roomIndex;
        // 低 4 位为下一关的编号
        roomIndex = (byte) (doorFlags & 15);

        setAction(0, (byte) 0);
        nearPlayer = null;
        for (int i = 0; i < 2; i++) {
            iconSlotInUse[i] = false;
        }
    }

    /**
     * 处理当前选中的能力。
     * 根据能力码设置动作与动画参数，或者设置充能状态。
     */
    private void processCommand() {
        byte abilityCode;
        // A negative ability code means an empty slot. Points are only compared with the cost
        // here, not deducted.
        if ((abilityCode = abilityTable[activeSlot][0]) < 0 || points - abilityCost < 0) return;

        if (abilityCode == 31) {
            guardTalkable = true;
        }
        if (abilityCode == 29) {
            exitAllowed = true;
        }

        if (abilityCode == 15 || abilityCode == 33 || abilityCode == 34 || abilityCode == 35) {
            talkStep = 5;
            busy = true;
            panelOpening = false;
            // Code 33 only enters the charge phase and changes no unit state.
            if (abilityCode == 33) return;


            boolean charge = false;
            boolean hpCharge = false;
            // unitStage is a per-unit stage stepped by chapterTier; stage 2 moves to 3 at bonus
            // level 0 and back to 1 at bonus level 2.
            switch (unitStage[partner]) {
                case 0:
                    if (chapterTier == 0) charge = true;
                    break;
                case 1:
                    switch (chapterTier) {
                        case 0:
                            hpCharge = true;
                            charge = true;
                            break;
                        case 1:
                            charge = true;
                    }
                    break;
                case 2:
                    switch (chapterTier) {
                        case 0:
                            unitStage[partner] = 3;
                            hpCharge = true;
                            charge = true;
                            break;
                        case 1:
                            hpCharge = true;
                            charge = true;
                            break;
                        case 2:
                            unitStage[partner] = 1;
                    }
                    break;
                case 3:
                    switch (chapterTier) {
                        case 0:
                        case 1:
                            hpCharge = true;
                            charge = true;
                    }
                    break;

            }
            if (charge) {

                durations[partner] = (short) 450;
                effectActive[partner] = true;
                engaged[partner] = false;
                bubblePhases[partner] = null;
                if (spriteType[partner] == 2) {
                    cooldownTalk[partner] = 53;
                } else {
                    cooldownTalk[partner] = 54;
                }
            }
            if (hpCharge) {
                talkState[partner] = (byte) 0;
            }
        } else {
            int exactMatch = 0;
            int action = 0;
            // The table stores values up to 255 in signed bytes, so negatives are shifted back
            // into 0..255.
            if ((action = attrRows[5][abilityCode]) < 0) action += 256;
            int expected = 0;
            byte characterforFood = attrData[partner];
            // A unit with a negative attrData entry matches 160 exactly; others match 64.
            expected = characterforFood >= 0 ? 64 : 160;
            if (action == expected) {
                exactMatch = 1;
            }
            // 低 7 位为动作的属性位
            int actionBits = (action & 127);

            // 取动作码所用的 attrRows 行
            int row = 2;
            talkStep = 2;
            canAct = true;

            // An engaged unit is blocked only by an exact match (or bit 1 in chapter 0); otherwise
            // any shared attribute bit blocks it. A blocked action takes its code from row 1 and
            // resets the combo.
            if (engaged[partner]) {
                if ((exactMatch == 1) || (chapter == 0 && actionBits == 1)) {
                    canAct = false;
                    row = 1;
                }
            } else {
                if ((actionBits & attrData[partner]) != 0) {
                    canAct = false;
                    row = 1;
                }
            }
            talkId = attrRows[row][abilityCode];
            if (canAct) {
                if (unitStage[partner] > 1) {
                    entityState[partner]++;
                    // Only the second allowed action in a row becomes 71; an exact match always
                    // restores the table code.
                    if (entityState[partner] == 2) talkId = 71;
                    if (engaged[partner] && (entityState[partner] != 2) && chapter > 0) {
                        talkId = 70;
                    }
                    if (exactMatch == 1) talkId = attrRows[row][abilityCode];
                } else {
                    if (engaged[partner] && chapter > 0) {
                        talkId = 70;
                    }
                    if (exactMatch == 1) talkId = attrRows[row][abilityCode];
                }
            } else {
                entityState[partner] = 0;
            }
            topicMenuOpen = false;
            busy = true;
            panelOpening = true;
            byte bodyId;
            if ((bodyId = bodyIds[partner]) == 98) {
                portraitId = 166;
                if (abilityCode == 19) {
                    talkStep = 6;
                    leaveStep = (byte) -1;
                }
            } else if (bodyId == 99) {
                portraitId = 180;
            } else {
                portraitId = 160 + headOffsets[bodyId][2];
            }
            // One variant is picked at random, and the action lasts at most 3 frames, fewer when
            // the variant has fewer.
            talkVariant = nextRandom(talkTexts[talkId].length);
            panelTop = screenHeight;
            viewHeight = extraSizes[3][portraitId];
            scrollOffset = 0;
            scrollEnd = 3;
            int frameTotal = talkTexts[talkId][talkVariant].length;
            if (scrollEnd > frameTotal) {
                scrollEnd = frameTotal;
            }
        }
    }

    private void writeBoolean(boolean value) {
        // Booleans are stored as 1 and -1, so a 0 byte never means false.
        if (value) this.data[this.dataPos] = (byte) 1;
        else this.data[this.dataPos] = (byte) -1;

        dataPos++;
    }

    private void writeBooleans(boolean[] values) {
        int i;
        // Null is written as a zero length, so it reads back the same as an empty array.
        if (values == null) {
            this.data[this.dataPos] = (byte) 0;
            this.dataPos++;
            this.data[this.dataPos] = (byte) 0;
            this.dataPos++;
            return;
        }
        int length = values.length;
        writeShort((short) length);
        for (i = 0; i < length; i++) {
            if (values[i]) this.data[this.dataPos] = (byte) 1;
            else this.data[this.dataPos] = (byte) -1;

            dataPos++;
        }
    }

    /**
     * Lengths are written as a 2-byte count. No bounds are checked, so data must have room for
     * everything written.
     */
    private void writeBytes(byte[] bytes) {
        int i;
        if (bytes == null) {
            this.data[this.dataPos] = (byte) 0;
            this.dataPos++;
            this.data[this.dataPos] = (byte) 0;
            this.dataPos++;
            return;
        }
        int length = bytes.length;
        writeShort((short) length);
        for (i = 0; i < length; i++) {
            this.data[this.dataPos] = bytes[i];
            this.dataPos++;
        }
    }

    private void writeByteMatrix(byte[][] rows) {
        int rowCount, rowLength;
        if (rows == null) {
            this.data[this.dataPos] = (byte) 0;
            this.dataPos++;
            this.data[this.dataPos] = (byte) 0;
            this.dataPos++;
            return;
        }
        rowCount = rows.length;
        writeShort((short) rowCount);
        for (int i = 0; i < rowCount; i++) {
            if (rows[i] != null) {
                rowLength = rows[i].length;
                writeShort((short) rowLength);
                for (int k = 0; k < rowLength; k++) {
                    this.data[this.dataPos] = rows[i][k];
                    this.dataPos++;
                }
            } else {
                this.data[this.dataPos] = (byte) 0;
                this.dataPos++;
                this.data[this.dataPos] = (byte) 0;
                this.dataPos++;
            }
        }
    }

    // 按低字节在前的顺序写入 4 个字节
    private void writeInt(int value) {
        this.data[this.dataPos] = (byte) (value & 255);
        value >>= 8;
        this.dataPos++;
        this.data[this.dataPos] = (byte) (value & 255);
        value >>= 8;
        this.dataPos++;
        this.data[this.dataPos] = (byte) (value & 255);
        value >>= 8;
        this.dataPos++;
        this.data[this.dataPos] = (byte) (value & 255);
        this.dataPos++;
    }

    private void writeShort(short value) {
        // Low byte first: 0x0102 is written as 02 01.
        this.data[this.dataPos] = (byte) (value & 255);
        value = (short) (value >> 8);
        this.dataPos++;
        this.data[this.dataPos] = (byte) (value & 255);
        this.dataPos++;
    }

    private void writeShorts(short[] values) {
        int i;
        if (values == null) {
            this.data[this.dataPos] = (byte) 0;
            this.dataPos++;
            this.data[this.dataPos] = (byte) 0;
            this.dataPos++;
            return;
        }
        int length = values.length;
        writeShort((short) length);
        short value;
        for (i = 0; i < length; i++) {
            value = values[i];
            this.data[this.dataPos] = (byte) (value & 255);
            value = (short) (value >> 8);
            this.dataPos++;
            this.data[this.dataPos] = (byte) (value & 255);
            this.dataPos++;
        }
    }

    private static void vibrate() {
        if (vibrationOn) {
            AudioManager.vibrate();
        }
    }

    private void idleWait() {
        int i, anyPressed = 0;
        for (i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
        }
        // Keys are cleared before and after waiting, so the key that ends the wait is not seen
        // again by later code.
        while (anyPressed == 0) {
            anyPressed = 0;
            for (i = 0; i < keyDown.length; i++) {
                if (keyDown[i]) {
                    anyPressed = 1;
                }
            }
            if (anyPressed != 0) {
                break;
            }
            frameTick();
            try {
                Thread.sleep(7);
            } catch (Exception e) {
            }
            // The shake amount bounces between 0 and just over 10 by shakeStep per frame; a step
            // of 2 runs 0, 2, ..., 12 and back.
            shakeAmount += shakeStep;
            if (shakeAmount > 10 && shakeStep > 0) {
                shakeStep = -shakeStep;
            }
            if (shakeAmount <= 0 && shakeStep < 0) {
                shakeStep = -shakeStep;
            }
        }
        for (i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
        }
    }

    private void drawSprite(int spriteId, short[] drawData, int drawX, int drawY, boolean flipped) {
        int type = bodyIds[spriteId];
        int srcIdx = drawData[2] + type;
        // srcIdx is already taken before type is bumped, so source 80 keeps its image but uses the
        // next row of body offsets.
        if (drawData[2] == 80) {
            type++;
        }
        int y = drawY - drawData[1] + headOffsets[type][1];
        int x;
        if (!flipped) {
            x = drawX + drawData[0] + headOffsets[type][0];
        } else {
            // Flipped sprites are mirrored around drawX, so the image width is subtracted as well
            // as the offset.
            x = drawX - (extraSizes[2][srcIdx] + drawData[0] + headOffsets[type][0]);
        }
        if (isInView(srcIdx + 2000, x, y)) {
            addDrawEntry(srcIdx, x, y, flipped);
        }
    }

    private void drawBubbles(int entityIdx) {
        if (!engaged[entityIdx]) return;
        // Box corners are in world space; subtracting the scroll gives screen positions.
        addDrawEntry(178, bubbleX[entityIdx][0] - scrollX, bubbleY[entityIdx][0] - cameraY, false);
        addDrawEntry(178, bubbleX[entityIdx][1] - scrollX, bubbleY[entityIdx][1] - cameraY, false);
        addDrawEntry(178, bubbleX[entityIdx][2] - scrollX, bubbleY[entityIdx][2] - cameraY, false);
    }

    private void addRenderEntry(int groupId, int spriteIndex, int x, int y) {
        // The key packs group and sprite: group 3, sprite 5 gives 773, so spriteIndex must stay
        // below 256.
        drawKeys[drawCount] = (short) ((groupId << 8) + spriteIndex);
        drawXs[drawCount] = x;
        drawYs[drawCount] = y - mapOffsetY;
        drawCount++;
    }

    private void queueClippedSprite(int idx, int x, int y) {
        int imgW = bufferWidths[idx];
        // A buffer fully off screen is dropped and not queued.
        if (x + imgW < 0 || x >= screenWidth) {
            shadowPixels[idx] = null;
            return;
        }
        int row, clipOffset = 0, srcWidth = imgW;
        boolean clipped = false;
        if (x < 0) {
            clipped = true;
            // A 40-pixel-wide buffer at x = -10 keeps 30 pixels per row starting at column 10 and
            // is drawn at x = 0; bufferWidths is updated to match the new array.
            imgW += x;
            bufferWidths[idx] = imgW;
            clipOffset = -x;
            x = 0;
        }
        if (x + imgW > screenWidth) {
            clipped = true;
            imgW = screenWidth - x;
            bufferWidths[idx] = imgW;
        }
        if (clipped) {
            // 按行复制未被裁掉的像素
            int imgH = bufferHeights[idx];
            int srcPixels[] = shadowPixels[idx];
            int clippedPixels[] = new int[imgW * imgH];
            int dst = 0;
            int rowStart = 0;
            for (row = 0; row < imgH; row++) {
                int src = rowStart + clipOffset;
                int col = 0;
                while (col < imgW) {
                    clippedPixels[dst] = srcPixels[src];
                    col++;
                    dst++;
                    src++;
                }
                rowStart += srcWidth;
            }
            shadowPixels[idx] = null;
            shadowPixels[idx] = clippedPixels;
        }
        // Bit 16 marks this entry as a pixel buffer rather than a sprite index.
        drawKeys[drawCount] = idx | 0x10000;
        drawXs[drawCount] = x;
        drawYs[drawCount] = y - mapOffsetY;
        drawCount++;
    }

    private void queueRenderEntry(int spriteIndex, int x, int y) {
        drawKeys[drawCount] = spriteIndex;
        drawXs[drawCount] = x;
        drawYs[drawCount] = y - mapOffsetY;
        drawCount++;
    }

    private void drawSpriteAt(short[] drawData, int drawX, int drawY, boolean flipped) {
        // Source 0 means there is nothing to draw.
        if (drawData[2] == 0) return;
        short srcIdx = drawData[2];
        int y = drawY - drawData[1];
        int x;
        if (!flipped) {
            x = drawX + drawData[0];
        } else {
            x = drawX - (extraSizes[2][srcIdx] + drawData[0]);
        }
        if (isInView(srcIdx + 2000, x, y)) {
            addDrawEntry(srcIdx, x, y, flipped);
        }
    }




	private void drawEntity(int entityIdx) {

		byte action;
		if ((action = actionIds[entityIdx]) == -1) {
			return;
		}
		byte pType = spriteType[entityIdx];
		boolean flip = flipped[entityIdx];
		int screenX = posX[entityIdx] - scrollX;
		int screenY = posY[entityIdx] - cameraY;
		byte frameId = currentFrame[entityIdx];
		// Type 2 entities use actorShapes, except during action 9, which falls through to the
		// baseFrames path below.
		if (pType == ((byte) 2) && action != (9)) {
			drawBubbles(entityIdx);
			if (action == (4) || action == (10)) {
				byte ammo = entityCells[entityIdx][2];
				int ammoY = screenY + objectOffsetY[ammo] - 4;
				int tableY = roomObjects[ammo][5] + iconSprites[3][roomObjects[ammo][3]] - cameraY;
				// Uses the smaller y, so the sprite is placed at whichever of the two candidates
				// is higher on screen.
				if(ammoY < tableY) {
					screenY = ammoY; 
				} else {
					screenY = tableY;
				}
			}
			 // Parts 0 to 4 go first, then the slot-selected parts, and part 14 goes last.
			 for(int part = 0; part < 5; part++) {
				 short shapeId;
				    // Shape ids 79 and 80 depend on the entity, so they go through drawSprite
				    // instead of being drawn directly.
				    if((shapeId = actorShapes[frameId][part][((byte) 2)]) != 79 && shapeId != 80) {
				    	drawSpriteAt(actorShapes[frameId][part], screenX, screenY, flip);
	        		} else {
	        			drawSprite(entityIdx, actorShapes[frameId][part], screenX, screenY, flip);
	        		}
			 }
			 byte[] partsToDraw = cellSlotTable[cellSlots[entityIdx]];
		        for (int iPart = 0; iPart < (partsToDraw.length); iPart++) {
		        	drawSpriteAt(actorShapes[frameId][partsToDraw[iPart]], screenX, screenY, flip);
		        }
		    for(int part = 14; part < 15; part++) {
		    	short shapeId;
		    	if((shapeId = actorShapes[frameId][part][((byte) 2)]) != 79 && shapeId != 80) {
		    		drawSpriteAt(actorShapes[frameId][part], screenX, screenY, flip);
		    	} else {
	        			drawSprite(entityIdx, actorShapes[frameId][part], screenX, screenY, flip);
	        		}
		    }
			return;
		}
		// fin dessin du joueur
		if (pType == ((byte) 2)){
			flip = false;
		}
		if (frameId >= baseFrames.length) //frame inconnue
			return;
		for (int part = 0; part < 11; part++) {
			if (baseFrames[frameId][part][2] != 0) {
				int partId;
				int partY;
				int partX;
				if ((partId = baseFrames[frameId][part][2]) != 79 && partId != 80) {
					partY = screenY + baseFrames[frameId][part][1];
					if (!flip) {
						partX = screenX + baseFrames[frameId][part][0];
					} else {
						// When mirrored, the part's own width is subtracted, so its right edge
						// lands where the left edge would be unflipped.
						partX = screenX - (extraSizes[2][partId] + baseFrames[frameId][part][0]);
					}
				} else {
					// 79 et 80 : pieces dont le decalage depend de bodyIds
					int bodyRow = bodyIds[entityIdx];
					int origPartId = partId;
					// For 79 and 80 the drawn id moves by the bodyIds value, and 80 also reads
					// the next headOffsets row.
					partId += bodyRow;
					if (origPartId == 80) {
						bodyRow++;
					}
					partY = screenY + baseFrames[frameId][part][1] + headOffsets[bodyRow][1];
					if (!flip) {
						partX = screenX + baseFrames[frameId][part][0] + headOffsets[bodyRow][0];
					} else {
						partX = screenX - (extraSizes[2][partId] + baseFrames[frameId][part][0] + headOffsets[bodyRow][0]);
					}
				}
				// Adding 2000 keeps these part ids in a separate key range for the view test.
				if (isInView(partId + 2000, partX, partY)) {
					addDrawEntry(partId, partX, partY, flip);
				}
			}
		}
		drawBubbles(entityIdx);
	}

	private void addDrawEntry(int key, int x, int y, boolean flip) {
		// The high bit marks the key. There is no bounds check, so drawCount must stay below the
		// array lengths.
		drawKeys[drawCount] = key | 0x80000000;
		drawXs[drawCount] = x;
		drawYs[drawCount] = y - mapOffsetY;
		drawFlips[drawCount] = flip;
		drawCount++;
	}

	private static int toUnsigned(byte value) {
		int result = value;
		// -1 becomes 255.
		if (value < 0)
			result = 256 + value;
		return result;
	}

	private static boolean inRange(int key, int min, int max) {
		// Bounds may come in either order. Both ends are inclusive.
		if (min > max) { // si min plus grand que max on permute
			int temp = max;
			max = min;
			min = temp;
		}
		if (key >= min && key <= max) {
			return true;
		}
		return false;
	}

	private void loadCharSprites() {
		if (baseFrames != null)
			return;
		int size = getResourceSize("/ca0.png");
		// Each entry has 11 parts of 3 bytes (x, y, id), so 33 bytes per entry. Index 0 stays
		// empty and ids start at 1: a 66-byte file gives entries 1 and 2.
		int entryCount = (size / (33)) + 1;
		baseFrames = new short[entryCount][((byte) 11)][3];
		byte[] resources = readResource("/ca0.png", -1);
		int pos = 0;
		for (int entry = 1; entry < entryCount; entry++) {
			for (int part = 0; part < ((byte) 11); part++) {
				baseFrames[entry][part][0] = (short) resources[pos];
				pos++;
				baseFrames[entry][part][1] = (short) resources[pos];
				pos++;
				// x and y stay signed offsets, but the part id is read unsigned, giving 0 to 255.
				baseFrames[entry][part][2] = (short) toUnsigned(resources[pos]);
				pos++;
			}
		}
	}

	private void loadCatSprites() {
		if (actorShapes != null)
			return;
		byte[] resources = readResource("/cat.png", -1);
		// Each entry has 15 parts of 3 bytes, so 45 bytes per entry. Entry 0 is left empty as in
		// loadCharSprites.
		int entryCount = (resources.length / (45)) + 1;
		actorShapes = new short[entryCount][((byte) 15)][3];
		int pos = 0;
		for (int entry = 1; entry < entryCount; entry++) {
			for (int part = 0; part < ((byte) 15); part++) {
				actorShapes[entry][part][0] = (short) resources[pos];
				pos++;
				actorShapes[entry][part][1] = (short) resources[pos];
				pos++;
				actorShapes[entry][part][2] = (short) toUnsigned(resources[pos]);
				pos++;
			}
		}
	}

	private void loadIconSheet() {
		byte tileSet = roomHeaders[chapter][roomIndex][2];

		String tileFile = new StringBuffer().append("/cc").append(String.valueOf(tileSet)).append(".png").toString();
		int columnCount = 5;
		int rowCount = (getResourceSize(tileFile) / (columnCount));
		iconSprites = null;
		iconSprites = new short[columnCount][rowCount];
		byte[] resources = readResource(tileFile, -1);
		// The first 5-byte record is skipped and row 0 left empty, so tile data starts at index 1.
		int pos = columnCount;
		for (int row = 1; row < rowCount; row++) {
			for (int col = 0; col < columnCount; col++) {
				int value = resources[pos];
				pos++;
				if (value < 0) {
					value += 256;
				}
				iconSprites[col][row] = (short) value;
			}
		}
		// Record 1 also supplies the cell size: column 2 is the width and column 3 the height.
		cellWidth = iconSprites[2][1];
		cellHeight = iconSprites[3][1];
	}

	private void loadParts() {

		if (extraSizes == null) {
			int size = getResourceSize("/cu0.png");
			int columnCount = 5;
			int rowCount = (size / (5)) + 1;
			extraSizes = null;
			extraSizes = new short[columnCount][rowCount];
			byte[] partdata = readResource("/cu0.png", -1);
			int pos = 0;
			for (int row = 1; row < rowCount; row++) {
				for (int col = 0; col < columnCount; col++) {
					int value = partdata[pos];
					if (value < 0) {
						value = 256 + value;
					}
					// Columns are source x, source y, width, height and image index, as used by
					// drawSpriteList. Row 0 is left empty.
					extraSizes[col][row] = (short) value;
					pos++;
				}
			}
		}
		if (frameImages == null) {
			frameImages = new Image[10];
			altSpriteImages = new Image[10];

			try {
				for (int imageIdx = 0; imageIdx < frameImages.length; imageIdx++) {
					String path = new StringBuffer().append("/u").append((imageIdx)).append(".png").toString();
					frameImages[imageIdx] = ResourceLoader.loadImage(path);
					// Only the first 6 images get an alternate frame. If one load throws, the rest
					// stay null.
					if (imageIdx < 6)
						altSpriteImages[imageIdx] = GameCanvas.loadFrame((frameImages[imageIdx]), imageIdx);
				}
			} catch (Exception error) {
				System.out.println("Can't load png unit constructor");
				error.printStackTrace();
			}
		}

	}

	// rend les pixels transparents (noir sur fond noir, blanc sur fond blanc) puis retourne en miroir selon rotate
	private static int[] maskedPixels(Image srcImage, int x, int y, int width, int height, int rotate) {
		Image maskImage = Image.createImage(width, height);
		Image whiteMaskImage = Image.createImage(width, height);
		Graphics g = maskImage.getGraphics();
		//fill black
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.drawImage(srcImage, -x, -y, 20);
		Graphics whiteGraphics = whiteMaskImage.getGraphics();
		//fill white
		whiteGraphics.setColor(0xffFFff);
		whiteGraphics.fillRect(0, 0, width, height);
		whiteGraphics.drawImage(srcImage, -x, -y, 20);
		int[] pixels = new int[width * height];
		maskImage.getRGB(pixels, 0, width, 0, 0, width, height);
		int[] whitePixels = new int[width * height];
		whiteMaskImage.getRGB(whitePixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			// Thresholds allow for slight colour drift: at most 0x202020 over black and at least
			// 0xdfdfdf over white.
			if ((pixels[i] & 0x00FFffFF) <= 0x202020 && (whitePixels[i] & 0x00FFffFF) >= 0xdfdfdf) {
				pixels[i] = 0x00000000; //transp
			} else {
				pixels[i] |= 0xff000000; //non transp
			}
		}
		int result[] = pixels;
		if (rotate == 2) {
			// miroir horizontal
			int[] mirrored = new int[result.length];
			int destRow = 0;
			for (int row = 0; row < height; row++) {
				int destCol = width - 1;
				for (int col = 0; col < width; col++) {
					mirrored[destRow * width + destCol] = result[row * width + col];
					destCol--;
				}
				destRow++;
			}
			return mirrored;
		}
		if (rotate == 1) {
			// miroir vertical
			int[] mirrored = new int[result.length];
			int destRow = height - 1;
			for (int row = 0; row < height; row++) {
				int destCol = 0;
				for (int col = 0; col < width; col++) {
					mirrored[destRow * width + destCol] = result[row * width + col];
					destCol++;
				}
				destRow--;
			}
			return mirrored;
		}
		return result;
	}

	// encode chaque frame en lignes RLE (bit 0x80 = pixel plein, reste = longueur)
	private void buildRleFrames(short[][][] source) {
		int entryCount = source.length;
		rleFrames = new byte[entryCount][][];
		edgeOffsets = new byte[entryCount][2];
		frameWidths = new byte[entryCount];
		shearDivisors = new byte[entryCount];
		Image frameImage = null;
		for (int entry = 1; entry < entryCount; entry++) {
			computeRange(entry, source);
			int leftX = this.boundsLeft;
			int imageWidth = this.boundsWidth;
			int imageHeight;
			if (boundsHeight < 0) {
				imageHeight = -boundsHeight;
			} else {
				imageHeight = boundsHeight;
			}
			frameWidths[entry] = (byte) imageWidth;
			shearDivisors[entry] = (byte) ((mapPixelWidth - imageWidth) / imageHeight);
			edgeOffsets[entry][0] = (byte) leftX;
			edgeOffsets[entry][1] = (byte) -(imageWidth + leftX);
			try {
				frameImage = Image.createImage(imageWidth, imageHeight);
			} catch (Exception error) {
			}
			Graphics g = frameImage.getGraphics();
			//background and clip
			g.setColor(0x00FF00FF);
			g.setClip(0, 0, (imageWidth), (imageHeight));
			g.fillRect(0, 0, (imageWidth), (imageHeight));
			drawSpriteList(g, entry, -(leftX), (imageHeight), source);
			// A pixel turns transparent only where it stays dark over black and bright over white,
			// meaning the source left it empty; everything else is forced opaque.
			int[] pixels = maskedPixels(frameImage, 0, 0, (imageWidth), (imageHeight), 0);
			frameImage = null;
			// Only half the rows are stored, because each pass below skips every second pixel row.
			int storedRows = imageHeight >> 1;
			rleFrames[entry] = new byte[storedRows][];
			// Runs per row are copied out of this fixed 100-byte buffer, so one row can hold at
			// most 100 runs.
			byte runs[] = new byte[100];
			int pixelPos = 0;
			for (int row = 0; row < storedRows; row++) {
				// Each run byte is state | length: 0x80 for an opaque run, 0 for a magenta
				// background run, and the low bits count pixels. A row of 3 background and 5
				// opaque pixels becomes 0x03, 0x85.
				int runState = 0x80;
				// magenta opaque = fond
				if (pixels[pixelPos] == 0xFFFF00FF) {
					runState = 0;
				}
				int runLength = 0;
				int runCount = 0;
				int rowEnd = pixelPos + imageWidth;
				int pos = pixelPos;
				while (pos < rowEnd) {
					int pixelState = 0x80;
					if (pixels[pixelPos] == 0xFFFF00FF)
						pixelState = 0;

					if (runState != pixelState) {
						runs[runCount] = (byte) (runState | runLength);
						runCount++;
						runState = pixelState;
						runLength = 0;
					}
					runLength++;
					pos++;
					pixelPos++;
				}
				// une ligne sur deux
				pixelPos += imageWidth;
				runs[runCount] = (byte) (runState | runLength);
				runCount++;

				rleFrames[entry][row] = new byte[runCount];
				for (int runIdx = 0; runIdx < runCount; runIdx++) {
					rleFrames[entry][row][runIdx] = runs[runIdx];
				}
			}
		}
	}

	private final void playMusic() {
		if (!soundEnabled) {
			return;
		}
		if (!limitedSound) {
			return;
		}
		try {
			if (SoundPlayer.musicPlayers == null) {
				SoundPlayer.init(NET_Lizard.instance);
			}
			if (limitedSound) {
				SoundPlayer.musicLoopCount = 0;
			} else {
				SoundPlayer.musicLoopCount = -1;
			}
			String prefix = "/mm";
			// A negative count means the tracks have not been counted yet. Counting stops at the
			// first number with neither a .mid nor a .amr file.
			if (musicTrackCount < 0) {
				// compte les pistes presentes
				musicTrackCount = 0;
				while (ResourceLoader.instance.resourceSize(new StringBuffer().append(prefix).append(musicTrackCount).append(".mid").toString()) > 0
						|| ResourceLoader.instance.resourceSize(new StringBuffer().append(prefix).append(musicTrackCount).append(".amr").toString()) > 0) {
					musicTrackCount++;
				}
			}
			if (musicTrackCount > 0) {
				int track;
				// Takes roomIndex modulo the track count by repeated subtraction: level 5 with 3
				// tracks plays track 2.
				for (track = this.chapter; track >= musicTrackCount; track -= musicTrackCount) {}
				try {
					SoundPlayer.stop(0);
				} catch (Exception error) {}
				SoundPlayer.play(new StringBuffer().append(prefix).append(track).append(".mid").toString(), 0);
			}
		} catch (Exception error) {
		}
	}

	private static byte[] loadRecord(String name, byte[] data) {
		int loaded = 0;
		try {
			RecordStore store;
			// Record 1 is read only when the store holds exactly one record. If loading fails,
			// data is written back as the stored default.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
				store.getRecord(1, data, 0);
				loaded = 1;
			}
			store.closeRecordStore();
		} catch (Exception error) {}
		if (loaded == 0) {
			saveRecord(name, data);
		}
		return data;
	}

	private static final void saveRecord(String name, byte[] data) {
		try {
			RecordStore store;
			// The store is deleted and recreated so it always holds a single record, which
			// loadRecord then reads as record 1.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
				store.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(name);
				}
				store = RecordStore.openRecordStore(name, true);
			}
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception error) {
		}
	}

	private static String trim(String text) {
		if (text != null) {
			// Only spaces are removed, not tabs. null is returned unchanged.
			for (; text.length() > 0 && text.charAt(0) == ' '; text = text.substring(1, text.length())) {}
			for (; text.length() > 0 && text.charAt(text.length() - 1) == ' '; text = text.substring(0, text.length() - 1)) {}
		}
		return text;
	}

	private final void setMessage(String text) {
		try {
			errorLines = wrapText(text, activeFont, leftMargin, true);
			firstLine = 0;
		} catch (Exception error) {
			errorLines = null;
		}
	}

	private final void updatePeriodicMessage() {
		if (!cheatUnlocked) {
			return;
		}
		if (gameMode != 2 && gameMode != 6) {
			if (errorLines != null) {
				return;
			}
			long interval = 85777L;
			long now = System.currentTimeMillis();
			int timed;
			// States 8, 4 and 12 wait 85777 ms between messages. The timer also restarts if the
			// clock has moved back before it.
			if ((timed = gameMode != 8 && gameMode != 4 && gameMode != 12 ? 0 : 1) != 0 && (pauseTime == 0L || pauseTime > now)) {
				pauseTime = now;
			}
			if (timed != 0 && now < pauseTime + interval) {
				return;
			}
			pauseTime = 2L;
			checking = true;
			pauseTime = 0L;
			hasChoices = canSendSms();
			buildDialog();
			deadline = System.currentTimeMillis() + 900L;
			return;
		}
		// States 2 and 6 drop any shown message and restart the timer.
		pauseTime = 0L;
		errorLines = null;
	}

	private void drawBlinkingBanner(Graphics graphics, boolean alternate) {
		int top = screenHeight / 3;
		int lineHeight = font.getLineHeight();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, top - 2, screenWidth, lineHeight + 4);
		graphics.setColor(255, 255, 255);
		graphics.drawLine(0, top - 3, screenWidth, top - 3);
		graphics.drawLine(0, top + lineHeight + 2, screenWidth, top + lineHeight + 2);
		bannerFrame++;
		// The counter is raised before this test, so in each 15-call cycle the text shows for 13
		// calls and is hidden for 2.
		if (bannerFrame < 14) {
			String text;
			if (alternate) {
				text = texts[24];
			} else {
				text = texts[23];
			}
			// Shift binds looser than minus, so this centres the text: (screenWidth - width) >> 1.
			font.drawString(graphics, text, screenWidth - font.stringWidth(text) >> 1, top, 20);
			return;
		}
		if (bannerFrame > 14) {
			bannerFrame = 0;
		}
	}

	private void drawTile(Graphics graphics, int index, int x, int y) {
		try {
			// Columns 0 and 1 give the tile's origin in the sheet and 2 and 3 its size. The clip
			// keeps the neighbouring tiles out.
			graphics.setClip(x, y, iconData[2][index], iconData[3][index]);
			graphics.drawImage(interImage, x - iconData[0][index], y - iconData[1][index], 20);
		} catch (Exception error) {
		}
	}

	private void drawOverlayTile(Graphics graphics, int index, int x, int y) {
		try {
			graphics.setClip(x, y, altPartRects[2][index], altPartRects[3][index]);
			graphics.drawImage(altSheet, x - altPartRects[0][index], y - altPartRects[1][index], 20);
		} catch (Exception error) {
		}
	}

	private void drawSpriteList(Graphics g, int index, int x, int y, short[][][] source) {
		if (index >= source.length) {
			return;
		}
		for (int part = 0; part < partsPerFrame; part++) {
			if (source[index][part][2] != 0) {
				short sprite = source[index][part][2];
				int partOffsetY;
				// y offsets are made non-positive, so every part is placed at or above the
				// baseline y.
				if ((partOffsetY = source[index][part][1]) > 0) {
					partOffsetY = -partOffsetY;
				}
				int drawY = y + partOffsetY;
				int drawX = x + source[index][part][0];
				g.setClip(drawX, drawY, extraSizes[2][sprite], extraSizes[3][sprite]);
				try {
					g.drawImage(frameImages[extraSizes[4][sprite]], drawX - extraSizes[0][sprite], drawY - extraSizes[1][sprite], 20);
				} catch (Exception error) {}
			}
		}
	}

	// ajoute le '/' initial et l'extension si elle manque
	private static String normalizePath(String path) {
		try {
			if (path.length() > 0) {
				if (path.charAt(0) != '/') {
					path = new String(new StringBuffer().append('/').append(path).toString());
				}
			} else {
				path = new String(new StringBuffer().append('/').append(path).toString());
			}
			int noExtension = 1;
			// Any dot counts as an extension, including one in a directory name. An empty path
			// becomes "/" plus the suffix.
			for (int pos = 0; pos < path.length(); pos++) {
				if (path.charAt(pos) == '.') {
					noExtension = 0;
				}
			}
			if (noExtension != 0) {
				path = new StringBuffer().append(path).append(intsToString(pathSuffixKey)).toString();
			}
			return path;
		} catch (Exception error) {}
		return path;
	}

	private static void drawBox(Graphics g, int x, int y, int width, int height, int color, int extra) {
		fillAlphaRect(g, x, y, width, height, color, extra);
	}

	// cherche le texte dans les octets de la ressource
	private final boolean resourceContains(String path, String text) {
		String copy;
		int length = (copy = new String(text)).length();
		byte[] bytes;
		if ((bytes = readResource(path, -1)) != null && text != null && copy.length() > 0) {
			int byteCount = bytes.length;
			if (length > byteCount) {
				return false;
			}
			int last = byteCount - length;
			for (int start = 0; start <= last; start++) {
				int matched = 0;
				// Each char is compared with a signed byte, so only characters 0 to 127 can match.
				// Empty text returns false.
				for (int k = 0; k < length && copy.charAt(k) == bytes[start + k]; k++) {
					matched++;
				}
				if (matched == length) {
					return true;
				}
			}
			return false;
		}
		return false;
	}


    private void runIntro() {
        gameMode = 1;
        try {
            // Load the boot splash; without it the intro is abandoned
            splashImage = null;
            // The body runs once: success clears retry and failure returns with shutdownRequested set.
            boolean retry = true;
            String bootImage = "lz";
            while (retry) {
                try {
                    splashImage = ResourceLoader.loadImage(bootImage);
                    bottomImage = ResourceLoader.loadImage("ld1.png");
                    retry = false;
                } catch (Exception e) {
                    shutdownRequested = true;
                    return;
                }
            }

            loadStrings();

            long lastFrame = System.currentTimeMillis();
            // Spreads about four seconds over the remaining steps, e.g. width 240 and progress 0
            // give 60 steps of 66 ms; when no steps remain the division throws and the outer catch
            // goes straight to the title screen.
            int targetFrameTime = 4000 / ((screenWidth >> 2) - loadProgress);

            while (loadProgress < (screenWidth >> 2)) {
                frameTick();
                try {
                    Thread.sleep(7);
                } catch (Exception e) {
                }

                loadProgress++;

                long currentTime = System.currentTimeMillis();
                if (currentTime - lastFrame < targetFrameTime) {
                    try {
                        Thread.sleep(targetFrameTime - (currentTime - lastFrame));
                    } catch (Exception e) {
                    }
                }
                lastFrame = currentTime;
            }

            // Sets progress to the full width, four times the loop bound, so the loop cannot
            // resume.
            loadProgress = (short) screenWidth;
            bottomImage = null;
        } catch (Exception e) {
        }

        try {
            splashImage = null;

            try {
                splashImage = ResourceLoader.loadImage("/or.png");
            } catch (Exception e) {
            }

            footerOffsetX = 0;
            footerOffsetY = 0;

            try {
                footerImage = ResourceLoader.loadImage("/or_f.png");
            } catch (Exception e) {
            }

            try {
                if (footerImage == null) {
                    footerImage = ResourceLoader.loadImage("/title.png");
                }
            } catch (Exception e) {
            }

            // With only one title image available it becomes the logo and the slide steps are
            // skipped.
            if (splashImage == null && footerImage != null) {
                splashImage = footerImage;
                footerImage = null;
            }

            if (footerImage != null) {
                // The footer starts shifted down by its own height and slides up to offset 0.
                footerOffsetY = footerImage.getHeight();
            }

            long lastTime = System.currentTimeMillis();

            // --- Draw title screen ---
            if (splashImage != null) {
                frameTick();
                System.currentTimeMillis();
            }

            // Slide in the title image
            if (footerImage != null && footerOffsetY > 0) {
                // A quarter of the height per frame with a minimum of 1, so tiny images still
                // finish; e.g. height 40 slides in four frames of about 94 ms.
                int slideStep = footerOffsetY >> 2;
                if (slideStep < 1) slideStep = 1;

                while (footerOffsetY > 0) {
                    footerOffsetY -= slideStep;
                    if (footerOffsetY < 0) footerOffsetY = 0;

                    long currentMs = System.currentTimeMillis();
                    if (currentMs - lastTime < 94) {
                        try {
                            Thread.sleep(94 - (currentMs - lastTime));
                        } catch (Exception e) {
                        }
                    }
                    lastTime = System.currentTimeMillis();
                    frameTick();
                    try {
                        Thread.sleep(7);
                    } catch (Exception e) {
                    }
                }
            }

            if (font == null) {
                try {
                    font = BitmapFont.createDefault();
                } catch (Exception ignored) {
                }
            }

            // Clears key state so a key held during loading does not skip the "Press any key"
            // wait.
            for (int i = 0; i < keyDown.length; i++) {
                keyDown[i] = false;
                keyReleased[i] = false;
            }

            // --- Wait for "Press any key" ---
            while (splashImage != null && !keyDown[13] && !keyDown[4] && !keyDown[6]) {
                long currentMs = System.currentTimeMillis();
                // The prompt stays visible for 220 ms and hidden for 360 ms.
                int blinkInterval = (statusText == null || statusText.length() <= 0) ? 360 : 220;

                if (currentMs - lastTime < blinkInterval) {
                    try {
                        Thread.sleep(blinkInterval - (currentMs - lastTime));
                        // After a full sleep the key check runs again before the blink toggles; an
                        // interrupted sleep falls through and toggles at once.
                        continue;
                    } catch (Exception e) {
                    }
                }

                lastTime = System.currentTimeMillis();
                frameTick();
                try {
                    Thread.sleep(7);
                } catch (Exception e) {
                }

                if (statusText != null && statusText.length() > 0) {
                    statusText = null;
                } else {
                    try {
                        statusText = texts[45];
                    } catch (Exception e) {
                    }
                }
            }

            try {
                statusText = texts[46];
            } catch (Exception e) {
            }

            frameTick();
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }

            statusText = null;

            // --- Slide out the title image ---
            if (footerImage != null) {
                int titleHeight = footerImage.getHeight();
                int slideStep = titleHeight >> 2;
                if (slideStep < 1) slideStep = 1;

                while (footerOffsetY < titleHeight) {
                    footerOffsetY += slideStep;
                    if (footerOffsetY > titleHeight) footerOffsetY = titleHeight;

                    long currentMs = System.currentTimeMillis();
                    if (currentMs - lastTime < 94) {
                        try {
                            Thread.sleep(94 - (currentMs - lastTime));
                        } catch (Exception e) {
                        }
                    }
                    lastTime = System.currentTimeMillis();
                    frameTick();
                    try {
                        Thread.sleep(7);
                    } catch (Exception e) {
                    }

                }
            }

            // Clears the key that dismissed the title so the next screen does not see it.
            for (int i = 0; i < keyDown.length; i++) {
                keyDown[i] = false;
                keyReleased[i] = false;
            }

            frameTick();
            statusText = null;

        } catch (Exception e) {
        }

        // Drops the intro images so they can be collected.
        splashImage = null;
        bottomImage = null;
        footerImage = null;
        statusText = null;
    }


    final void showAndStart() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        // The canvas is made current before the thread starts drawing on it.
        gameThread.start();
    }

    private final void buildDialog() {
        if (activeFont == null) {
            activeFont = font;
        }

        if (activeFont == null)
            activeFont = BitmapFont.createDefault();

        choiceMode = false;

        hasChoices = canSendSms();

        menuHeaders = serverLines[2];
        String gameKeyPrefix = "Game-";

        errorLines = null;

        // Screens under 127 pixels high leave out the two extra line heights reserved below.
        borderless = (screenHeight < 127);
        leftMargin = screenWidth - 8;

        // E.g. height 208, margin 4, line height 12 and gap 2 give 208 - 5 - 8 - 14 = 181, or 153
        // with the extra reservation.
        areaHeight = screenHeight - 5
                - 2 * margin - (activeFont.getLineHeight() + lineGap);

        if (!borderless) {
            areaHeight -= 2 * (activeFont.getLineHeight() + lineGap);
        }

        String[] gameNumbers = new String[3];
        boolean hasGameNumbers = false;
        // Reads the application properties "Game-1" to "Game-3"; any present one adds the numbers
        // section at the end.
        for (int counterIndex = 0; counterIndex < gameNumbers.length; counterIndex++) {
            gameNumbers[counterIndex] = NET_Lizard.instance.getAppProperty(gameKeyPrefix + (counterIndex + 1));
            if (gameNumbers[counterIndex] != null)
                hasGameNumbers = true;
        }

        for (int propertyIndex = 0; propertyIndex < propertyValues.length; propertyIndex++) {
            try {
                // Cleared first so a failed lookup leaves null rather than a stale value.
                propertyValues[propertyIndex] = null;
                propertyValues[propertyIndex] = NET_Lizard.instance.
                        getAppProperty(propertyKeys[propertyIndex]);
            } catch (Exception ex) {
                propertyValues[propertyIndex] = null;
            }
        }

        // Without application properties the values come from the selected table row
        String choiceOutcome = null;
        boolean useTableValues;
        if (useTableValues = propertyValues[0] == null || propertyValues[1] == null) {
            for (int i = 0; i < propertyValues.length; i++) {
                try {
                    // Row 4 + choiceIndex supplies the values from column 1 on; the column after
                    // them holds choiceOutcome.
                    propertyValues[i] = serverLines[4 + choiceIndex][i + 1];
                } catch (Exception e) {
                    propertyValues[i] = null;
                }
            }
            try {
                choiceOutcome = serverLines[4 + choiceIndex][propertyValues.length + 1];
            } catch (Exception e) {
            }
            // While checking, a complete row is discarded and the dialog switches to the choice
            // list starting at index 0.
            boolean showChoiceResult = (checking && propertyValues[0] != null && propertyValues[1] != null);
            if (showChoiceResult) {
                choiceIndex = 0;
                choiceMode = true;
                for (int i = 0; i < propertyValues.length; i++) {
                    propertyValues[i] = null;
                }
                choiceOutcome = null;
            }
        }

        boolean hasChoicesFlag = false;
        // '\r' separates lines in the dialog text.
        String result = serverLines[0][0] + '\r' + serverLines[0][1];
        if (!checking) {
            result = serverLines[0][1];
        }
        if (propertyValues[0] != null && propertyValues[0].length() > 0 && propertyValues[1] != null && propertyValues[1].length() > 0) {
            result = result + serverLines[0][2] + propertyValues[0]
                    + serverLines[0][3] + propertyValues[1]
                    + '\r';
            hasChoicesFlag = true;
        } else if (choiceMode) {

            result = result + serverLines[2][3] + '\r' + '\r' + serverLines[2][4] + '\r' + '\r';
            int slotCount = 0;
            // Lists rows from index 4 that have at least three cells and a first cell starting
            // with '*'; running past the table or meeting an empty first cell throws and ends the
            // scan.
            for (int slotIndex = 0; slotIndex < serverLines.length; slotIndex++) {
                try {
                    if (serverLines[slotIndex + 4] != null
                            && serverLines[slotIndex + 4].length >= 3
                            && serverLines[slotIndex + 4][0] != null
                            && serverLines[slotIndex + 4][0].charAt(0) == '*') {
                        result = result + serverLines[slotIndex + 4][0] + '\r';
                        slotCount++;
                    }
                } catch (Exception e) {
                    break;
                }
            }
            // Bounds choiceIndex when moving down in handleMenuKey.
            choiceCount = slotCount;
            hasChoicesFlag = true;
            hasChoices = true;
        } else {
            result = result + serverLines[3][0] + '\r' + serverLines[3][1];
        }

        if (propertyValues[2] != null && propertyValues[2].length() > 0) {
            result = result + '\r' + propertyValues[2] + '\r';
        }
        if (choiceOutcome != null) {
            result = result + '\r' + choiceOutcome
                    + '\r';
        }
        // Without values or a choice list the confirm key does nothing in handleMenuKey.
        if (!hasChoicesFlag) {
            hasChoices = false;
        }
        if (hasGameNumbers) {
            result = result + '\r' + serverLines[1][0]
                    + serverLines[1][1] + serverLines[1][2]
                    + NET_Lizard.instance.getAppProperty(propertyKeys[0]) + serverLines[1][3]
                    + '\r' + '\r';

            for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
                if (gameNumbers[slotIndex] != null) {
                    result = result + gameNumbers[slotIndex] + '\r';
                }
            }
        }

        setMessage(result);
        // New text always opens scrolled to the top.
        firstLine = 0;
    }

    /**
     * Counts bytes by reading to the end; starting at -1 leaves the final -1 read uncounted, so a
     * 3-byte resource gives 3. Returns -1 when the resource is missing or reading fails.
     */
    private int getResourceSize(String resourceName) {
        String effectiveResource = normalizePath(resourceName);

        int nextByte = 0;
        int bytesRead = -1;
        try {
            InputStream inputStream = getClass().getResourceAsStream(effectiveResource);
            if (inputStream == null)
                return -1;
            while (nextByte != -1) {
                nextByte = inputStream.read();
                ++bytesRead;
            }
            inputStream.close();
            return bytesRead;
        } catch (Exception e) {
            bytesRead = -1;
        }

        return bytesRead;
    }

    /**
     * True only when hasWirelessMessaging() is positive and no "notSMS" property exists; any value
     * of that property, even empty, disables sending.
     */
    private static boolean canSendSms() {
        boolean result;
        if (result = (hasMessagingApi() > 0)) {
            String success = NET_Lizard.instance.getAppProperty("notSMS");
            if (success != null) {
                result = false;
            }
        }
        return result;
    }

    public final void hideNotify() {
        super.hideNotify();
        try {
            // When hidden in mode 8, action 0 is reset if its code lies in 1..8 and the mode drops
            // to 4; any exception is swallowed.
            if (gameMode == 8) {
                byte firstCode;
                if ((firstCode = actionCodes[0]) > 0 && firstCode < 9) {
                    setAction(0, (byte) 0);
                }
                gameMode = 4;
            }
        } catch (Exception e) {
            return;
        }
    }

    // Unpacks four characters per int, stopping at the first zero byte
    private static String intsToString(int[] ints) {
        String result = new String();
        for (int index = 0; index < ints.length; ++index) {
            long longValue;
            // Adds 2^32 so the top byte of a negative int reads unsigned.
            if ((longValue = ints[index]) < 0L) {
                longValue = longValue + 4294967296L;
            }
            // The top byte is always appended, even when zero; only the lower three bytes can end
            // the string, e.g. 0x41420000 gives "AB".
            result = result + (char) ((longValue & 0xff000000L) >> 24);
            byte smallByte;
            if ((smallByte = (byte) ((longValue & 0xff0000L) >> 16)) != 0) {
                result = result + (char) smallByte;
                if ((smallByte = (byte) ((longValue & 0xff00L) >> 8)) == 0) {
                    return result;
                }
                result = result + (char) smallByte;
                if ((smallByte = (byte) (longValue & 0xffL)) == 0) {
                    return result;
                }
                result = result + (char) smallByte;
            } else {
                return result;
            }
        }
        return result;
    }

    protected final void keyPressed(int key) {
        checkCheatCode(key);
        int action;
        // Digit keys fall through to set the flag of the matching direction or fire key
        switch (action = GameCanvas.identity(key)) {
            case -7:
                keyDown[5] = true;
                break;
            case -6:
                keyDown[4] = true;
                break;
            case 53:
                keyDown[13] = true;
            case -5:
                keyDown[6] = true;
                break;
            case 54:
                keyDown[14] = true;
            case -4:
                keyDown[3] = true;
                keyPressTime[3] = System.currentTimeMillis();
                break;
            case 52:
                keyDown[12] = true;
            case -3:
                keyDown[2] = true;
                keyPressTime[2] = System.currentTimeMillis();
                break;
            case 56:
                keyDown[16] = true;
            case -2:
                keyDown[1] = true;
                keyPressTime[1] = System.currentTimeMillis();
                break;
            case 50:
                keyDown[10] = true;
            case -1:
                keyDown[0] = true;
                keyPressTime[0] = System.currentTimeMillis();
                break;
            case 35:
                keyDown[8] = true;
                break;
            case 42:
                keyDown[7] = true;
                break;
            case 48:
                keyDown[18] = true;
                break;
            case 49:
                keyDown[9] = true;
                break;
            case 51:
                keyDown[11] = true;
                break;
            case 55:
                keyDown[15] = true;
                break;
            case 57:
                keyDown[17] = true;
                break;
            default:
                break;
        }
        keyHandled = false;
        keyPending = false;
        pressedKey = action;
    }

    // Typing the digit sequence on the intro screen toggles optionBits[4]
    private final void checkCheatCode(int key) {
        if (gameMode != 1) {
            return;
        }
        int[] cheatSequence = new int[]{1, 9, 1, 1, 1, 9, 7, 6, 9, 1, 1, 1, 9, 7, 8};
        // Only digit keys can match; any other key resets progress to 0, so a partial sequence
        // must be typed again from the start.
        if (cheatStep < cheatSequence.length && key - 48 == cheatSequence[cheatStep]) {
            // After completion cheatStep stays at the length, so the next key resets it and the
            // sequence can be entered again.
            if (++cheatStep >= cheatSequence.length) {
                cheatUnlocked = false;

                if (optionBits[4] == 1) {
                    optionBits[4] = 0;
                    return;
                }

                optionBits[4] = 1;
            }
        } else {
            cheatStep = 0;
        }
    }

    protected final void keyReleased(int key) {
        int action = GameCanvas.identity(key);
        // A release that comes before the menu handled the press is kept in lastKey and
        // keyPending, so the action is not lost.
        if (!keyHandled) {
            lastKey = action;
            keyPending = true;
        } else {
            keyPending = false;
            pressedKey = 0;
        }
        switch (action) {
            case -7:
                keyReleased[5] = true;
                return;
            case -6:
                keyReleased[4] = true;
                return;
            // Fire and digit 5 both break out to set keyReleased[6].
            case -5:
                break;
            case 54:
                keyReleased[14] = true;
            case -4:
                keyReleased[3] = true;
                return;
            case 52:
                keyReleased[12] = true;
            case -3:
                keyReleased[2] = true;
                return;
            case 56:
                keyReleased[16] = true;
            case -2:
                keyReleased[1] = true;
                return;
            case 50:
                keyReleased[10] = true;
            case -1:
                keyReleased[0] = true;
                return;
            case 42:
                keyReleased[7] = true;
                return;
            case 48:
                keyReleased[18] = true;
                return;
            case 49:
                keyReleased[9] = true;
                return;
            case 51:
                keyReleased[11] = true;
                return;
            case 53:
                keyReleased[13] = true;
                break;
            case 55:
                keyReleased[15] = true;
                return;
            case 57:
                keyReleased[17] = true;
            default:
                return;
        }
        keyReleased[6] = true;
    }

    private void repeatKeyRelease() {
        // Replays the stored release with keyHandled set, so it clears pressedKey and keyPending.
        keyHandled = true;
        pressedKey = 0;
        try {
            keyReleased(lastKey);
        } catch (Exception e) {
            return;
        }
    }

    private final void handleMenuKey() {
        // Confirm and back are ignored until the deadline passes, e.g. for 900 ms after the dialog
        // is rebuilt.
        boolean intro = System.currentTimeMillis() > deadline;

        if (errorLines == null) {
            return;
        }
        switch (pressedKey) {
            // Back keys fall through to close the dialog once the deadline has passed.
            case -7:
            case 35:
                break;
            case -6:
            case -5:
            case 8:
            case 53:
                if (!intro)
                    return;
                if (!hasChoices) {
                    return;
                }
                if (choiceMode) {
                    choiceMode = false;
                    checking = false;
                    buildDialog();
                    pressedKey = 0;
                    keyPending = false;
                    deadline = System.currentTimeMillis() + 900L;
                    return;
                }
                try {
                    String smsAddress = propertyValues[0];
                    String smsBody = propertyValues[1];
                    // Sends using the values shown in the dialog, then closes it.
                    Messenger.sendMessage(smsBody, smsAddress);
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                break;
            case -2:
            case 56:
                // Scrolls until the last page is shown, e.g. 20 lines with room for 10 allow
                // firstLine up to 10; after that, down moves the choice.
                if (firstLine < errorLines.length - areaHeight / (activeFont.getLineHeight() + lineGap)) {
                    ++firstLine;
                    return;
                }
                if (choiceMode && choiceIndex < choiceCount - 1) {
                    ++choiceIndex;
                    return;
                }
                return;
            case -1:
            case 50:
                // Up moves the choice before scrolling the text, the reverse of down.
                if (choiceMode && choiceIndex > 0) {
                    --choiceIndex;
                    return;
                }
                if (firstLine > 0) {
                    --firstLine;
                    return;
                }
                return;
            default:
                return;
        }
        if (!intro) {
            return;
        }
        errorLines = null;
        // Closing the dialog returns to mode 2 with all 19 key flags cleared.
        gameMode = 2;
        pressedKey = 0;
        for (int keyIndex = 0; keyIndex < 19; keyIndex++) {
            keyDown[keyIndex] = false;
            keyReleased[keyIndex] = false;
        }
    }

    private final void updateMenuInput() {
        // Marks the press as handled before processing so a release during handling clears the
        // action.
        keyHandled = true;
        handleMenuKey();
        // A release that arrived earlier is consumed after this single pass.
        if (keyPending) {
            pressedKey = 0;
            keyPending = false;
        }
    }

    private void loadSaveData(String recordName) {
        // Loads only once per instance.
        if (data != null) {
            return;
        }
        data = new byte[2560];
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            // Record 1 is read only when it is the only record; with more than one, the
            // zero-filled buffer is kept.
            if (recordStore.getNumRecords() == 1) {
                recordStore.getRecord(1, data, 0);
            }
            if (recordStore.getNumRecords() == 0) {
                data = null;
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        if (data != null) {
            return;
        }
        // Without a stored record the buffer is filled with 0xFF bytes and saved at once.
        data = new byte[2560];
        for (int byteIndex = 0; byteIndex < 2560; ++byteIndex) {
            data[byteIndex] = -1;
        }
        writeSaveData("CAT");
    }

    // Splits the text into rows at line breaks and into cells at the separator
    private static String[][] parseTable(String source, int separator) {
        String rawText = ResourceLoader.instance.readText(source);

        int textLen = rawText.length();
        // One more than the text length bounds the rows (a final break opens one) and the text
        // length bounds the cells, so the arrays never overflow.
        String[][] parsed = new String[textLen + 1][];
        int row = 0;
        int maxCols = textLen;
        parsed[0] = new String[maxCols];
        int start = 0;
        int col = 0;
        int i;
        for (i = 0; i < textLen; ++i) {
            char ch = rawText.charAt(i);
            if (ch == separator || ch == '\r' || ch == '\n') {
                parsed[row][col] = rawText.substring(start, i);
                ++i;
                start = i;
                ++col;
            }
            if (ch == '\r' || ch == '\n') {
                char nextCh;
                // A "\r\n" or "\n\r" pair counts as one line break.
                if (i < textLen && ((nextCh = rawText.charAt(i)) == '\n' || nextCh == '\r') && nextCh != ch) {
                    ++i;
                    start = i;
                }
                col = 0;
                ++row;
                parsed[row] = new String[maxCols];
            }
        }
        // Keeps a last cell that has no trailing separator or line break.
        if (i > start && start < textLen) {
            parsed[row][col] = rawText.substring(start, textLen);
            ++row;
        }
        String[][] result = new String[row][];
        for (int r = 0; r < row; r++) {
            int colCount;
            // Each row is cut at its first null cell to give arrays of exact length.
            for (colCount = 0; colCount < maxCols && parsed[r][colCount] != null; ++colCount) {
            }
            result[r] = new String[colCount];

            System.arraycopy(parsed[r], 0, result[r], 0, colCount);
        }
        return result;
    }

    private String[][] parseTableFile(String resourceName) {
        // 61 is '=', so each line splits into key and value cells.
        return parseTable(resourceName, 61);
    }

    private final void loadOptions() {
        optionBits = loadRecord(n_opt, optionBits);
        // A stored 1 means off; menu rows 20, 19 and 18 mirror the three flags in column 2.
        colourEffectsOn = optionBits[1] != 1;
        if (colourEffectsOn) {
            menuTableBase[20][2] = 1;
        } else {
            menuTableBase[20][2] = 0;
        }
        shadowsOn = optionBits[2] != 1;
        if (shadowsOn) {
            menuTableBase[19][2] = 1;
        } else {
            menuTableBase[19][2] = 0;
        }
        timedStruggleOn = optionBits[3] != 1;
        if (timedStruggleOn) {
            menuTableBase[18][2] = 1;
        } else {
            menuTableBase[18][2] = 0;
        }
        // Each call with optionBits[4] set flips cheatUnlocked, so calling this twice restores it.
        if (optionBits[4] == 1)
            cheatUnlocked = !cheatUnlocked;
    }

    private byte[] readResource(String resourceName, int resourceSize) {
        byte[] resource;

        // A negative size asks for the size to be measured; a size of 0 or less returns null.
        if (resourceSize < 0) {
            resourceSize = getResourceSize(resourceName);
        }

        String resourceLocation = normalizePath(resourceName);
        if (resourceSize <= 0) {
            return null;
        }
        // Reads in a loop when the probed class exists, otherwise with readFully
        try {
            Class.forName(intsToString(rowOffsets));
            return readResourceBytes(resourceLocation, resourceSize);
        } catch (Exception exception) {
            resource = new byte[resourceSize];
            try {
                InputStream inputStream = getClass().getResourceAsStream(resourceLocation);
                new DataInputStream(inputStream).readFully(resource);
                inputStream.close();
            } catch (Exception ex) {
            }
        }

        return resource;
    }

    private final byte[] readResourceBytes(String resourceLocation, int resourceSize) {
        int totalBytesRead = 0;
        byte[] resource = new byte[resourceSize];
        try {
            InputStream resourceStream = getClass().getResourceAsStream(resourceLocation);
            // A missing resource yields a zero-filled array of the full size, not null.
            if (resourceStream == null) {
                return resource;
            }
            DataInputStream dataStream = new DataInputStream(resourceStream);
            int bytesRead = 0;
            // Reads until the array is full or the stream ends.
            do {
                bytesRead = dataStream.read(resource, totalBytesRead, resource.length - totalBytesRead);
            } while (bytesRead != -1 && (totalBytesRead += bytesRead) < resource.length);
            dataStream.close();
        } catch (Exception exception) {
        }

        return resource;
    }

    private static void playMenuMusic() {
        playSound(playThreshold, true);
    }


    public final void paint(Graphics g) {
        // While errorLines is set, the error screen replaces every other mode, and a failure while
        // drawing it just ends the frame.
        if (this.errorLines != null) {
            try {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.paintPanel(g);
                return;
            } catch (Exception e) {
                return;
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        try {
            // Mode 0 shows only the black fill above.
            if (this.gameMode == 0) {
                return;
            }

            if (this.gameMode == 1) {
                try {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // Once loadProgress reaches the screen width the bar is dropped, and the logo
                    // moves from 3/8 of the height to the centre.
                    if (this.loadProgress < this.screenWidth) {
                        // Anchor 20 is TOP|LEFT; anchor 17, used for the footer and the status
                        // text, is HCENTER|TOP.
                        g.drawImage(this.splashImage, (this.screenWidth >> 1) - (this.splashImage.getWidth() >> 1), (this.screenHeight >> 3) * 3 - (this.splashImage.getHeight() >> 1), 20);
                        if (this.bottomImage != null) {
                            g.drawImage(this.bottomImage, (this.screenWidth >> 1) - (this.bottomImage.getWidth() >> 1), this.screenHeight - (this.screenHeight >> 3) - (this.bottomImage.getHeight() >> 1), 20);
                        }

                        g.setColor(185, 185, 185);
                        // The grey line is 1.5 * loadProgress wide and centred. The fading halves
                        // start at centre ± loadProgress/2 and run loadProgress pixels outward;
                        // with loadProgress 40 they cover centre-60..-20 and +20..+60. The line is
                        // 1 px tall on screens up to 208 px high and 2 px otherwise.
                        g.fillRect((this.screenWidth >> 1) - (this.loadProgress >> 1) - (this.loadProgress >> 2), this.screenHeight - (this.screenHeight >> 4), this.loadProgress + (this.loadProgress >> 1), this.screenHeight <= 208 ? 1 : 2);
                        // The per-pixel fade step is 640 / loadProgress, so each half of the bar
                        // falls from 740 to about 100, which is roughly 185 down to 25 after >> 2.
                        // A loadProgress of 0 throws here, and the inner catch skips the rest of
                        // the logo frame.
                        int fadeStepRed = 640 / this.loadProgress;
                        int fadeStepGreen = 640 / this.loadProgress;
                        int fadeStepBlue = 640 / this.loadProgress;
                        int fadeRed = 740;
                        int fadeGreen = 740;
                        int fadeBlue = 740;

                        // progress bar grows outwards from the centre, fading per pixel
                        for (short j = 0; j < this.loadProgress; j++) {
                            fadeRed -= fadeStepRed;
                            fadeGreen -= fadeStepGreen;
                            fadeBlue -= fadeStepBlue;
                            g.setColor(fadeRed >> 2, fadeGreen >> 2, fadeBlue >> 2);
                            g.fillRect((this.screenWidth >> 1) - (this.loadProgress >> 1) - j - 1, this.screenHeight - (this.screenHeight >> 4), 1, this.screenHeight <= 208 ? 1 : 2);
                            g.fillRect((this.screenWidth >> 1) + (this.loadProgress >> 1) + j, this.screenHeight - (this.screenHeight >> 4), 1, this.screenHeight <= 208 ? 1 : 2);
                        }
                    } else {
                        g.drawImage(this.splashImage, (this.screenWidth >> 1) - (this.splashImage.getWidth() >> 1), (this.screenHeight >> 1) - (this.splashImage.getHeight() >> 1), 20);
                    }
                } catch (Exception e) {
                }

                if (this.footerImage != null) {
                    g.drawImage(this.footerImage, (this.screenWidth >> 1) + this.footerOffsetX, this.screenHeight - this.footerImage.getHeight() + this.footerOffsetY, 17);
                }

                if (this.statusText != null) {
                    try {
                        int textHeight = this.font.getLineHeight() - this.font.baseline;
                        int textBlockHeight = textHeight + 4;
                        // Subtraction binds tighter than >>, so this centres the block. With a
                        // height of 320 and a block of 16, textBlockY is 152.
                        int textBlockY = this.screenHeight - textBlockHeight >> 1;
                        int rgbMessageBoxColor = 14549140;
                        this.fillAlphaRect(g, 0, textBlockY, this.screenWidth, textBlockHeight, rgbMessageBoxColor, 128);
                        int textY = textBlockY + (textBlockHeight - textHeight >> 1);
                        // On screens 240 px or wider the status text is raised by one pixel.
                        if (this.screenWidth >= 240) {
                            textY--;
                        }

                        this.font.drawString(g, this.statusText, this.screenWidth >> 1, textY, 17);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            }

            // Mode 9 shows one centred message, with one label at the bottom left and another
            // right-aligned at the bottom.
            if (this.gameMode == 9) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                String text = this.texts[47];
                int textX = this.screenWidth - this.font.stringWidth(text) >> 1;
                int lineHeight = this.font.getLineHeight();
                int textY = this.screenHeight - lineHeight >> 1;
                this.font.drawString(g, text, textX, textY, 20);
                textY = this.screenHeight - lineHeight;
                this.font.drawString(g, this.texts[43], 0, textY, 20);
                text = this.texts[44];
                textX = this.screenWidth - this.font.stringWidth(text);
                this.font.drawString(g, text, textX, textY, 20);
                return;
            }

            if (this.loadingScreenOn) {
                if (this.chapterStarting) {
                    String text = this.texts[this.labelIndex];
                    this.font.drawString(g, text, this.screenWidth - this.font.stringWidth(text) >> 1, this.centerOffset, 20);
                }

                byte digitHeight = this.digitMetrics[3][0];
                byte markerHeight = this.digitMetrics[3][11];
                int digitsY;
                int markerY;
                // These are chained assignments. With screenHeight 320, a digit height of 12 and a
                // marker height of 10: digitsY = 288, markerY = 271, lineY = 276, which is the
                // marker's vertical middle.
                int lineY = (markerY = (digitsY = this.screenHeight - (20 + digitHeight)) - (7 + markerHeight)) + (markerHeight >> 1);
                g.setColor(60, 177, 255);
                g.drawLine(0, lineY, this.screenWidth, lineY);
                int multiplier = 1;
                int percent = 0;
                // The starting width covers glyph 10, which is drawn after the digits, plus 9 px;
                // each digit's width is added in the loop.
                int textWidth = this.digitMetrics[2][10] + 9;
                byte digit;
                // digits are stored most significant first; a negative entry ends the number
                for (int d = 2; d >= 0 && (digit = this.loadingDigits[d]) >= 0; d--) {
                    // Digits are right-aligned, with negative entries padding the front, and the
                    // scan stops at the first negative one from the right. For example, {-1, 4, 2}
                    // gives 42.
                    percent += digit * multiplier;
                    multiplier *= 10;
                    textWidth += this.digitMetrics[2][digit];
                }

                int markerX;
                if (percent < 100) {
                    // progressScale is used as 16.16 fixed point: x = percent * progressScale /
                    // 65536. With a scale of 157286 and 50 percent, the marker x is 120.
                    markerX = percent * this.progressScale >> 16;
                } else {
                    // At 100 percent the marker is pinned against the right edge instead of
                    // following the scale.
                    markerX = this.screenWidth - this.digitMetrics[2][11] + 3;
                }

                // Clipping to one glyph's rectangle and then drawing the whole sheet, shifted by
                // that glyph's offset, shows only that glyph. Rows 0 to 3 of digitMetrics are the
                // source x, source y, width and height.
                g.setClip(markerX, markerY, this.digitMetrics[2][11], this.digitMetrics[3][11]);
                g.drawImage(this.loadingSheet, markerX - this.digitMetrics[0][11], markerY - this.digitMetrics[1][11], 20);
                // The counter flips blinkOn every third frame, so at 100 percent the number
                // blinks. The text arrows below share this counter.
                this.bannerFrame++;
                if (this.bannerFrame == 3) {
                    this.bannerFrame = 0;
                    this.blinkOn = !this.blinkOn;
                }

                if (percent < 100 || this.blinkOn) {
                    int digitX = this.screenWidth - textWidth >> 1;
                    for (int d = 0; d < 3; d++) {
                        byte digitIndex;
                        if ((digitIndex = this.loadingDigits[d]) >= 0) {
                            g.setClip(digitX, digitsY, this.digitMetrics[2][digitIndex], this.digitMetrics[3][digitIndex]);
                            g.drawImage(this.loadingSheet, digitX - this.digitMetrics[0][digitIndex], digitsY - this.digitMetrics[1][digitIndex], 20);
                            digitX += this.digitMetrics[2][digitIndex] + 1;
                        }
                    }

                    g.setClip(digitX, digitsY, this.digitMetrics[2][10], this.digitMetrics[3][10]);
                    g.drawImage(this.loadingSheet, digitX - this.digitMetrics[0][10], digitsY - this.digitMetrics[1][10], 20);
                }

                int shadowX = this.screenWidth - this.shadowW >> 1;
                int shadowY = this.baseY - this.shadowH;
                g.setClip(shadowX, shadowY, this.shadowW, this.shadowH);
                g.drawImage(this.shadowImage, shadowX, shadowY, 20);
                return;
            }

            if (this.gameMode == 2) {
                this.drawMenu(g);
                return;
            }

            // Only modes 8, -16 and 4 reach the world and HUD drawing below; any other mode keeps
            // the black screen.
            if (this.gameMode != 8 && this.gameMode != -16 && this.gameMode != 4) {
                return;
            }

            // While the briefing is shown, world sprites are drawn only if there is an action sprite (talkId >=
            // 0).
            if (!this.briefingShown || this.portraitId >= 0) {
                short spriteCount = this.drawCount;
                // negative ids: sprites that may be mirrored, below 255: tiles,
                // below 65535: RGB pieces, the rest: path cells
                for (int i = 0; i < spriteCount; i++) {
                    // Each entry has its own catch, so a bad id or a missing image skips only that
                    // sprite and the rest of the list is still drawn.
                    try {
                        int drawKey = this.drawKeys[i];
                        int xCoord = this.drawXs[i];
                        int yCoord = this.drawYs[i];
                        if (drawKey < 0) {
                            // Negative ids carry the sprite index in the low 31 bits, so flipping
                            // the sign bit recovers it: 0x80000005 gives index 5.
                            int spriteId = drawKey ^ 0x80000000;
                            g.setClip(xCoord, yCoord, this.extraSizes[2][spriteId], this.extraSizes[3][spriteId]);
                            if (!this.drawFlips[i]) {
                                try {
                                    g.drawImage(this.frameImages[this.extraSizes[4][spriteId]], xCoord - this.extraSizes[0][spriteId], yCoord - this.extraSizes[1][spriteId], 20);
                                } catch (Exception e) {
                                }
                            } else {
                                // A mirrored sprite's source x is measured from the right edge of
                                // the flipped sheet. With a 100 px wide sheet and a frame at x 10
                                // and width 20, the source x is 100 - (10 + 20) = 70.
                                int sourceX = this.altSpriteImages[this.extraSizes[4][spriteId]].getWidth() - (this.extraSizes[0][spriteId] + this.extraSizes[2][spriteId]);
                                short sourceY = this.extraSizes[1][spriteId];
                                g.drawImage(this.altSpriteImages[this.extraSizes[4][spriteId]], xCoord - sourceX, yCoord - sourceY, 20);
                            }
                        } else if (drawKey < 255) {
                            g.setClip(xCoord, yCoord, this.iconSprites[2][drawKey], this.iconSprites[3][drawKey]);
                            g.drawImage(this.images[this.iconSprites[4][drawKey]], xCoord - this.iconSprites[0][drawKey], yCoord - this.iconSprites[1][drawKey], 20);
                        } else if (drawKey < 65535) {
                            // Ids from 255 to 65534 pack a piece table in the high byte and an
                            // entry in the low byte. For example, 0x0312 is table 3, entry 18.
                            int tableId = drawKey >> 8;
                            int entryIndex = drawKey & 0xff;
                            int rgbWidth = this.pieceWidths[tableId][entryIndex];
                            int rgbHeight = this.pieceHeights[tableId][entryIndex];
                            g.setClip(xCoord, yCoord, rgbWidth, rgbHeight);
                            if (xCoord > this.screenWidth) {
                            }

                            // Pieces are drawn with processAlpha false and so are opaque; path
                            // cells below pass true and keep their alpha.
                            g.drawRGB(this.pieceRgb[tableId][entryIndex], 0, rgbWidth, xCoord, yCoord, rgbWidth, rgbHeight, false);
                        } else {
                            // Path cell ids are stored with bit 16 set, so 0x10004 gives path cell
                            // 4.
                            int shadowIndex = drawKey ^ 0x10000;
                            int rgbWidth = this.bufferWidths[shadowIndex];
                            int rgbHeight = this.bufferHeights[shadowIndex];
                            g.setClip(xCoord, yCoord, rgbWidth, rgbHeight);
                            g.drawRGB(this.shadowPixels[shadowIndex], 0, rgbWidth, xCoord, yCoord, rgbWidth, rgbHeight, true);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // The header is icon 8's height plus 2. headerBottom and fpsY are taken before the
            // decrement; after it, headerHeight is the row the frame lines start on. With an icon
            // height of 14: headerBottom is 21 and the lines start at 15.
            int headerHeight = this.iconData[3][8] + 2;
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int headerBottom;
            int fpsY = headerBottom = headerHeight + 5;
            headerHeight--;
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, headerHeight);
            g.drawLine(3, headerHeight, this.screenWidth - 4, headerHeight);
            g.drawLine(4, headerHeight + 1, this.screenWidth - 5, headerHeight + 1);
            g.setColor(216, 255, 250);
            g.drawLine(0, 0, 0, headerHeight);
            g.drawLine(0, headerHeight, 3, headerHeight + 3);
            g.drawLine(1, headerHeight, 3, headerHeight + 2);
            g.drawLine(3, headerHeight + 3, this.screenWidth - 4, headerHeight + 3);
            g.drawLine(this.screenWidth - 4, headerHeight + 3, this.screenWidth - 1, headerHeight);
            g.drawLine(this.screenWidth - 4, headerHeight + 2, this.screenWidth - 2, headerHeight);
            g.drawLine(this.screenWidth - 1, headerHeight, this.screenWidth - 1, 0);
            g.setColor(0, 116, 31);
            g.drawLine(1, 0, 1, headerHeight - 1);
            g.drawLine(2, headerHeight, 3, headerHeight + 1);
            g.drawLine(4, headerHeight + 2, this.screenWidth - 5, headerHeight + 2);
            g.drawLine(this.screenWidth - 4, headerHeight + 1, this.screenWidth - 3, headerHeight);
            g.drawLine(this.screenWidth - 2, headerHeight - 1, this.screenWidth - 2, 0);
            byte slotHeight = this.altPartRects[3][1];
            // The stat rows start two slot heights below the header.
            int cellTop = headerBottom + (slotHeight << 1);
            if (this.timerFired && this.timerBlinkOn) {
                // Slot frame 2 is used normally and frame 1 when needFirstMove is set.
                int slotFrame = 2;
                if (this.needFirstMove) {
                    slotFrame = 1;
                }

                byte slotFrameWidth = this.altPartRects[2][slotFrame];
                int slotFrameY = headerHeight + 7;
                g.setColor(255, 255, 255);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.fillRect(2, slotFrameY, slotFrameWidth, slotHeight);
                g.drawLine(2, slotFrameY - 1, 2 + slotFrameWidth, slotFrameY - 1);
                g.drawLine(2 + slotFrameWidth + 1, slotFrameY, 2 + slotFrameWidth + 1, slotFrameY + slotHeight);
                g.drawLine(2 + slotFrameWidth, slotFrameY + slotHeight + 1, 2, slotFrameY + slotHeight + 1);
                g.drawLine(1, slotFrameY + slotHeight, 1, slotFrameY);
                this.drawOverlayTile(g, slotFrame, 2, slotFrameY);
            }

            if (this.timerFired && !this.briefingShown) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                int fillX = this.altPartRects[2][1] + 7;
                int fillBottomY = headerHeight + 7 + slotHeight;
                // chargeLevel is 16.16 fixed point; its integer part is the height in pixels of
                // the white charge line.
                int chargeHeight = this.chargeLevel >> 16;
                byte fillHeight = this.altPartRects[3][1];
                int fillY = fillBottomY - fillHeight - 1;
                g.setColor(255, 255, 255);
                g.fillRect(fillX, fillY, 3, fillHeight + 2);
                g.setColor(0, 0, 0);
                fillY++;
                g.drawLine(fillX + 1, fillBottomY, fillX + 1, fillY);
                g.setColor(255, 255, 255);
                g.drawLine(fillX + 1, fillBottomY, fillX + 1, fillBottomY - chargeHeight);
            }

            // The icon rows below are laid out against the header height reduced by 4.
            headerHeight -= 4;
            this.drawTile(g, 8, 4, 2);
            this.drawTile(g, 9, this.pointsMeterX, 2);
            int progressStepX = 3 + this.iconData[2][8];
            byte stepWidth = this.iconData[2][13];
            // Addition binds tighter than >>, so this is the midpoint of the header and icon 13's
            // height plus 5.
            int progressStepY = headerHeight + this.iconData[3][13] + 5 >> 1;
            int stepCount = this.maxPower + 1;
            // While the shown value lags the target, the frames alternate between the old and the
            // new value. When animTick reaches 0, both pairs of values snap to their
            // targets.
            if (this.shownProgress != this.progress || this.shownPoints != this.points) {
                this.blinkPhase = !this.blinkPhase;
                this.animTick--;
                if (this.animTick == 0) {
                    this.shownProgress = this.progress;
                    this.shownPoints = this.points;
                }
            }

            // The values are 16.16 fixed point; the integer part is how many steps are drawn lit.
            int litProgressSteps = this.blinkPhase ? this.shownProgress >> 16 : this.progress >> 16;

            // Steps run from 1 to maxPower. Each one moves stepWidth to the right and stepYOffsets[m] down,
            // so stepYOffsets[0] is never read.
            for (int m = 1; m < stepCount; m++) {
                progressStepX += stepWidth;
                progressStepY += this.stepYOffsets[m];
                if (m <= litProgressSteps) {
                    this.drawTile(g, 13, progressStepX, progressStepY);
                } else {
                    this.drawTile(g, 10, progressStepX, progressStepY);
                }
            }

            byte litPointSteps = this.blinkPhase ? this.shownPoints : this.points;
            int rightX = this.pointsMeterX + this.iconData[2][9] - 1;
            int rightY = headerHeight + this.iconData[3][13] + 5 >> 1;

            for (int m = 1; m < stepCount; m++) {
                rightX += stepWidth;
                rightY += this.stepYOffsets[m];
                if (m <= litPointSteps) {
                    this.drawTile(g, 12, rightX, rightY);
                } else {
                    this.drawTile(g, 11, rightX, rightY);
                }
            }

            g.setColor(255, 255, 255);
            for (int row = 0; row < this.actionSlots.length; row++) {
                byte cellType;
                // A negative type in column 0 marks an empty row, which is skipped.
                if ((cellType = this.actionSlots[row][0]) >= 0) {
                    byte statX = this.actionSlots[row][4];
                    int cellY = this.actionSlotY[row] + cellTop;
                    g.setClip(statX, cellY, this.altPartRects[2][6], this.altPartRects[3][6]);
                    g.drawImage(this.altSheet, statX, cellY, 20);
                    int partX = statX + this.altPartRects[4][cellType];
                    int partY = cellY + this.altPartRects[5][cellType];
                    byte partWidth = this.altPartRects[2][cellType];
                    byte partHeight = this.altPartRects[3][cellType];
                    g.setClip(partX, partY, partWidth, partHeight);
                    if (cellType != 1 && cellType != 2) {
                        // When choosing is set, only the selected row gets its fill.
                        if (!this.choosing || this.choosing && this.selectedRow == row) {
                            g.fillRect(partX, partY, partWidth, partHeight);
                        }
                    } else if (!this.choosing || this.choosing && this.selectedRow == row) {
                        // Types 1 and 2 fill upward from the bottom by barHeight/4; a barHeight of
                        // 40 fills 10 px.
                        g.fillRect(partX, partY + partHeight - (this.barHeight >> 2), partWidth, this.barHeight >> 2);
                    }

                    g.drawImage(this.altSheet, partX - this.altPartRects[0][cellType], partY - this.altPartRects[1][cellType], 20);
                    if (this.promptInUse[row]) {
                        int markX = statX + this.altPartRects[4][7];
                        int markY = cellY + this.altPartRects[5][7];
                        g.setClip(markX, markY, this.altPartRects[2][7], this.altPartRects[3][7]);
                        g.drawImage(this.altSheet, markX - this.altPartRects[0][7], markY - this.altPartRects[1][7], 20);
                    }
                }
            }

            byte slotH = this.altPartRects[3][4];
            byte slotW = this.altPartRects[2][4];
            int slotY = this.iconData[3][8] + slotH;

            for (int slotIndex = 0; slotIndex < 2; slotIndex++) {
                if (this.iconSlotInUse[slotIndex]) {
                    short slotX = this.iconSlotX[slotIndex];
                    int iconSpriteId = 79 + this.bodyIds[this.iconSlotOwners[slotIndex]];
                    short iconHeight = this.extraSizes[3][iconSpriteId];
                    short iconWidth = this.extraSizes[2][iconSpriteId];
                    // These offsets centre the icon inside the slot, inset 2 px from the left and
                    // 1 px from the top. With a slot 20 wide and an icon 10 wide, iconDx is 6.
                    int iconDx = 2 + (slotW - 2 - iconWidth >> 1);
                    int iconDy = 1 + (slotH - 3 - iconHeight >> 1);
                    int iconX = slotX + iconDx;
                    int iconY = slotY + iconDy;
                    // For unselected types while choosing, the slot frame is drawn over the icon;
                    // otherwise the icon sits on top of the frame.
                    if (this.choosing && this.iconSlotOwners[slotIndex] != this.activeIndex) {
                        g.setClip(iconX, iconY, iconWidth, iconHeight);
                        g.drawImage(this.frameImages[this.extraSizes[4][iconSpriteId]], iconX - this.extraSizes[0][iconSpriteId], iconY - this.extraSizes[1][iconSpriteId], 20);
                        g.setClip(slotX, slotY, slotW, slotH);
                        g.drawImage(this.altSheet, slotX - this.altPartRects[0][4], slotY - this.altPartRects[1][4], 20);
                    } else {
                        g.setClip(slotX, slotY, slotW, slotH);
                        g.drawImage(this.altSheet, slotX - this.altPartRects[0][4], slotY - this.altPartRects[1][4], 20);
                        g.setClip(iconX, iconY, iconWidth, iconHeight);
                        g.drawImage(this.frameImages[this.extraSizes[4][iconSpriteId]], iconX - this.extraSizes[0][iconSpriteId], iconY - this.extraSizes[1][iconSpriteId], 20);
                    }
                }

                // slotY advances even for disabled slots, so slot 1 keeps its place.
                slotY += slotH;
            }

            if (this.struggleActive) {
                // The gauge is stacked upward: a base frame, three part-9 segments, then a part-10
                // cap.
                int gaugeX = this.markerPosX - 6 - this.scrollX;
                int gaugeY = this.gaugeBaseY;
                this.drawOverlayTile(g, this.gaugeBaseTile, gaugeX, gaugeY);
                byte segmentHeight = this.altPartRects[3][9];

                for (int m = 0; m < 3; m++) {
                    gaugeY -= segmentHeight;
                    this.drawOverlayTile(g, 9, gaugeX, gaugeY);
                }

                this.drawOverlayTile(g, 10, gaugeX, gaugeY - this.altPartRects[3][10]);
                int barY = this.gaugeBaseY + 4;
                gaugeX += 3;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                // colours run from green to red in 16.16 fixed point
                int redFixed = 0;
                // Green starts at 255 << 16, and each bar moves 21.25 (1392640 / 65536) from green
                // to red; after 12 bars red is 255 and green is 0.
                int greenFixed = 16711680;
                int rgbDelta = 1392640;

                for (int bar = 0; bar < this.strugglePresses; bar++) {
                    // Each bar is 2 px tall, and the bars are spaced 4 px apart upward from
                    // gaugeBaseY.
                    barY -= 4;
                    g.setColor(redFixed >> 16, greenFixed >> 16, 0);
                    redFixed += rgbDelta;
                    greenFixed -= rgbDelta;
                    g.drawLine(gaugeX, barY, gaugeX + 13, barY);
                    g.drawLine(gaugeX, barY + 1, gaugeX + 13, barY + 1);
                }

                if (this.timedStruggleOn) {
                    this.drawOverlayTile(g, 5, this.markerPosX - this.scrollX, this.gaugePos);
                }
            }

            if (this.markerFlying) {
                // Unlike the boost frame above, this one is not shifted by scrollX.
                this.drawOverlayTile(g, 5, this.markerPosX, this.gaugePos);
            }

            if (this.talkPanelOpen) {
                int panelY = this.panelTop;
                if (!this.topicMenuOpen && this.portraitId >= 0) {
                    // Outside the topic menu, the panel starts a third of the action sprite's height
                    // lower.
                    panelY += this.extraSizes[3][this.portraitId] / 3;
                }

                int panelHeight = this.screenHeight - panelY;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.fillRect(0, panelY, this.screenWidth, panelHeight);
                panelY -= 3;
                g.drawLine(0, panelY + 2, this.screenWidth - 5, panelY + 2);
                g.drawLine(0, panelY + 3, this.screenWidth - 6, panelY + 2);
                g.setColor(216, 255, 250);
                g.drawLine(0, panelY, this.screenWidth - 5, panelY);
                g.drawLine(this.screenWidth - 5, panelY, this.screenWidth - 1, panelY + 4);
                g.drawLine(this.screenWidth - 4, panelY, this.screenWidth - 1, panelY + 3);
                g.drawLine(this.screenWidth - 1, panelY + 4, this.screenWidth - 1, this.screenHeight);
                g.setColor(0, 116, 31);
                g.drawLine(0, panelY + 1, this.screenWidth - 5, panelY + 1);
                g.drawLine(this.screenWidth - 4, panelY + 2, this.screenWidth - 3, panelY + 3);
                g.drawLine(this.screenWidth - 2, panelY + 4, this.screenWidth - 2, this.screenHeight);
                panelY += 3;
                int lineHeight = this.font.getLineHeight();
                int leftPaneWidth;
                if (this.topicMenuOpen) {
                    int backWidth;
                    leftPaneWidth = (backWidth = this.iconData[2][0]) * 2;
                    int backHeight = this.iconData[3][0];
                    backWidth++;
                    backHeight++;
                    byte arrowWidth = this.iconData[2][15];
                    byte arrowHeight = this.iconData[3][15];
                    int gridTop;
                    int tileY = gridTop = this.panelTop + 2 + arrowHeight;
                    int tileX = 0;
                    // At most one row of two entries is drawn: the loop breaks as soon as the
                    // first row fills. This matches the down arrow test of abilityScroll + 2.
                    int rowEnd = backWidth * 2;
                    int gridBottom = tileY + backHeight;
                    int length = this.abilityTable.length;

                    for (int abilityRow = this.abilityScroll; abilityRow < length; abilityRow++) {
                        byte abilityId = this.abilityTable[abilityRow][0];
                        this.drawTile(g, this.attrRows[6][abilityId], tileX, tileY);
                        if ((tileX += backWidth) == rowEnd) {
                            tileX = 0;
                            if ((tileY += backHeight) == gridBottom) {
                                break;
                            }
                        }
                    }

                    int arrowY = gridTop + backHeight;
                    int selOffset;
                    // The selection's offset from abilityScroll gives its row (>> 1) and column
                    // (the low bit). activeSlot 5 with scroll 4 is row 0, column 1.
                    int selRow = (selOffset = this.activeSlot - this.abilityScroll) >> 1;
                    int selX = (selOffset - (selRow << 1)) * backWidth;
                    int selY = selRow * backHeight + gridTop;
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(255, 0, 0);
                    backWidth -= 2;
                    backHeight -= 2;
                    g.drawLine(selX, selY, selX + backWidth, selY);
                    g.drawLine(selX + backWidth, selY, selX + backWidth, selY + backHeight);
                    g.drawLine(selX, selY + backHeight, selX + backWidth, selY + backHeight);
                    g.drawLine(selX, selY, selX, selY + backHeight);
                    // The arrows are centred over the two-column width.
                    int arrowX = leftPaneWidth - arrowWidth >> 1;
                    arrowY++;
                    if (this.abilityScroll > 0) {
                        this.drawTile(g, 15, arrowX, this.panelTop);
                    }

                    if (this.abilityScroll + 2 < this.abilityTable.length) {
                        this.drawTile(g, 16, arrowX, arrowY);
                    }

                    int pointsY = arrowY + (arrowHeight + 2);
                    int pointsIconDy = this.font.getLineHeight() - this.iconData[3][21] >> 1;
                    int pointsIconSpan = this.iconData[2][21] + 2;
                    // The points count is right-aligned within the grid width, leaving room for
                    // one digit plus the icon.
                    int pointsIconX = (this.iconData[2][0] << 1) - this.font.stringWidth("0") - pointsIconSpan;
                    if (this.abilityCost != 0) {
                        this.drawTile(g, 21, pointsIconX, pointsY + pointsIconDy);
                        this.font.drawString(g, String.valueOf(this.abilityCost), pointsIconX + pointsIconSpan, pointsY, 20);
                    }
                } else if (this.portraitId >= 0) {
                    leftPaneWidth = this.extraSizes[2][this.portraitId];
                    g.setClip(0, this.panelTop, leftPaneWidth, this.extraSizes[3][this.portraitId]);

                    try {
                        g.drawImage(this.frameImages[this.extraSizes[4][this.portraitId]], 0 - this.extraSizes[0][this.portraitId], this.panelTop - this.extraSizes[1][this.portraitId], 20);
                    } catch (Exception e) {
                    }
                } else {
                    String panelPrompt = this.texts[34];
                    this.font.drawString(g, panelPrompt, this.screenWidth - this.font.stringWidth(panelPrompt) >> 1, panelY, 20);
                    panelY += lineHeight << 1;
                    String cornerHint = this.texts[2];
                    this.font.drawString(g, cornerHint, this.screenWidth - this.font.stringWidth(cornerHint) - 4, this.screenHeight - lineHeight, 20);
                    // This makes textX below equal to the width of a space.
                    leftPaneWidth = 0 + (this.font.advance(' ') - 10);
                }

                int textY = panelY;
                if (this.talkVariant >= 0) {
                    if (this.chapterLost) {
                        this.drawBlinkingBanner(g, true);
                        String restartLabel = this.texts[16];
                        int pressY = this.panelTop + this.extraSizes[3][this.portraitId] + 2;
                        this.font.drawString(g, restartLabel, 2, pressY, 20);
                        String menuLabel = this.texts[17];
                        this.font.drawString(g, menuLabel, this.screenWidth - this.font.stringWidth(menuLabel) - 4, pressY, 20);
                    }

                    if (this.briefingShown && this.portraitId > 0) {
                        String panelPrompt = this.texts[34];
                        int pressY = this.panelTop + this.extraSizes[3][this.portraitId] + 2;
                        this.font.drawString(g, panelPrompt, this.screenWidth - this.font.stringWidth(panelPrompt) - 4, pressY, 20);
                    }

                    int textX = leftPaneWidth + 10;
                    if (this.topicMenuOpen) {
                        textY = this.panelTop + 2 + this.iconData[3][15];
                    }

                    int textTop = textY;

                    // Only lines scrollOffset to scrollEnd - 1 of the current page are drawn;
                    // scrollEnd below the page length shows the down arrow.
                    for (int textLine = this.scrollOffset; textLine < this.scrollEnd; textLine++) {
                        this.font.drawBytes(g, this.talkTexts[this.talkId][this.talkVariant][textLine], textX, textY, 20);
                        textY += lineHeight;
                    }

                    // This is the same counter as the loading blink, so the up and down arrows
                    // appear on alternate phases.
                    this.bannerFrame++;
                    if (this.bannerFrame == 3) {
                        this.bannerFrame = 0;
                        this.blinkOn = !this.blinkOn;
                    }

                    if (this.blinkOn) {
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        g.setColor(255, 255, 255);
                        if (this.scrollOffset != 0) {
                            this.drawTile(g, 15, this.screenWidth - 9, textTop);
                        }
                    }

                    if (!this.blinkOn) {
                        textY -= 2;
                        // Unless busy, the down arrow is kept on screen when the text runs past
                        // the bottom.
                        if (textY >= this.screenHeight && !this.busy) {
                            textY = this.screenHeight - this.iconData[3][16];
                        }

                        if (this.scrollEnd != this.talkTexts[this.talkId][this.talkVariant].length) {
                            this.drawTile(g, 16, this.screenWidth - 9, textY);
                        }
                    }

                    if (this.talkId == 77) {
                        this.drawTile(g, 28, this.screenWidth - this.iconData[2][28] - 4, textTop + (this.screenHeight - textTop - this.iconData[3][28] >> 1));
                    }
                } else {
                    this.font.drawString(g, "???", leftPaneWidth + 10, textY, 20);
                }
            }

            int rowHeight = this.font.getLineHeight();
            if (this.chapterWon) {
                if (this.creditsRunning && this.creditsStage != 0) {
                    switch (this.creditsStage) {
                        case 1:
                            this.font.drawString(g, this.texts[24], this.textAnchorX, this.textAnchorY, 20);
                            break;
                        case 2: {
                            int labelRow = this.creditFirstLine;
                            int length = this.creditLines.length;

                            // Labels are drawn from creditFirstLine, starting at y = creditTopY
                            // and spaced rowHeight + 2 apart, until they run out or pass the
                            // bottom edge.
                            for (int labelY = this.creditTopY; labelRow < length && labelY < this.screenHeight; labelY += rowHeight + 2, labelRow++) {
                                this.font.drawString(g, this.creditLines[labelRow], this.creditLineX[labelRow], labelY, 20);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0);
                    // The prompt sits on a black strip so the scrolling labels do not show through
                    // it.
                    g.fillRect(0, this.screenHeight - rowHeight, this.screenWidth, rowHeight);
                    String mainMenuLabel = this.texts[17];
                    this.font.drawString(g, mainMenuLabel, this.screenWidth - this.font.stringWidth(mainMenuLabel) - 2, this.screenHeight - rowHeight, 20);
                } else if (!this.busy && this.chapter != 6) {
                    this.drawBlinkingBanner(g, false);
                }
            }

            if (codeFlags[1]) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(255, 255, 255);
                String frameTimeText = this.frameTimeMs + "/" + this.frameTime;
                // Room is reserved for "00/00"; longer readouts run off the right edge.
                this.font.drawString(g, frameTimeText, this.screenWidth - this.font.stringWidth("00/00"), fpsY, 20);
            }

            // Mode 4 paints the world and then covers it with black before drawMenu.
            if (this.gameMode == 4) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.drawMenu(g);
                return;
            }

            this.pieceRgb = null;
            this.pieceWidths = null;
            this.pieceHeights = null;
            this.shadowPixels = null;
            this.bufferWidths = null;
            this.bufferHeights = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


	private void drawMenu(Graphics graphics) {
		if (questionShown) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				graphics.drawImage(background, 0, screenHeight - background.getHeight(), 20);
			}
			String title = texts[42];
			int titleX = screenWidth - font.stringWidth(title) >> 1;
			int titleY = screenHeight - font.getLineHeight() >> 1;
			int barHeight = font.getLineHeight() + 4;
			fillAlphaRect(graphics, 0, titleY - 2, screenWidth, barHeight, 14549140, 128);
			fillAlphaRect(graphics, 0, screenHeight - barHeight, screenWidth, barHeight, 14549140, 120);
			font.drawString(graphics, title, titleX, titleY, 20);
			int softKeyY = screenHeight - font.getLineHeight();
			font.drawString(graphics, texts[43], 0, softKeyY, 20);
			String rightLabel = texts[44];
			int rightX = screenWidth - font.stringWidth(rightLabel) - 1;
			font.drawString(graphics, rightLabel, rightX, softKeyY, 20);
			return;
		}
		if (commandSeq == null) {
			return;
		}
		blinkOn = !blinkOn;
		// When on, the timer is set to 80 + random(80) and the light turns off. When off, it is
		// set to 5 + random(25) and turns on. The off phase is the longer one.
		if (blinkTimerA == 0) {
			if (blinkA) {
				blinkTimerA = 80 + nextRandom(80);
			} else {
				blinkTimerA = 5 + nextRandom(25);
			}
			blinkA = !blinkA;
		} else {
			blinkTimerA--;
		}
		if (blinkTimerB == 0) {
			if (blinkB) {
				blinkTimerB = 80 + nextRandom(80);
			} else {
				blinkTimerB = 5 + nextRandom(25);
			}
			blinkB = !blinkB;
		} else {
			blinkTimerB--;
		}
		// scrollable text screen
		if (menuMode == 2) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int y = this.topMargin;
			int arrowX = screenWidth - 6;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(255, 255, 255);
			// The up arrow appears only when scrolled past the first line. The down arrow below
			// appears only when lines remain after scrollEnd.
			if (this.scrollOffset != 0) {
				graphics.drawLine(arrowX, y + 3, arrowX + 4, y + 3);
				graphics.drawLine(arrowX + 1, y + 2, arrowX + 3, y + 2);
				graphics.drawLine(arrowX + 2, y + 1, arrowX + 2, y + 1);
			}
			int lineHeight = font.getLineHeight();
			for (int line = this.scrollOffset; line < scrollEnd; line++) {
				font.drawString(graphics, listItems[line], listX[line], y, 20);
				y += lineHeight;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (scrollEnd < listItems.length) {
				y -= 6;
				graphics.fillTriangle(arrowX, y, arrowX + 2, y + 3, arrowX + 5, y);
			}
			String label = texts[14];
			int labelY = screenHeight - lineHeight;
			int labelX = screenWidth - font.stringWidth(label) - 2;
			font.drawString(graphics, label, labelX, labelY, 20);
			return;
		}
		if (activeMenu == 0) {
			graphics.drawImage(background, 0, screenHeight - background.getHeight(), 20);
		}
		graphics.setColor(255, 255, 255);
		// commandSeq[0] holds the selected position and items start at index 1, hence the + 1.
		int selected = commandSeq[0] + 1;
		int count = commandSeq.length;
		int lineHeight = font.getLineHeight();
		int textY;
		int boxY;
		// Shift binds looser than minus, so this is (screenHeight - block) / 2. With 4 entries
		// (count 5), lineHeight 10 and screenHeight 200: block = 40 + 12 = 52, textY = 74, boxY =
		// 66, held at 0 or more.
		if ((boxY = (textY = screenHeight - ((count - 1) * lineHeight + (count - 2) * 4) >> 1) - 8) < 0) {
			boxY = 0;
		}
		int boxHeight = 12;
		int boxWidth = 0;
		for (int entry = 1; entry < count; entry++) {
			byte item;
			// Negative entries are not drawn and do not widen the box.
			if ((item = commandSeq[entry]) >= 0) {
				boxHeight += lineHeight + 4;
				byte itemType = menuTable[item][0];
				int textColumn = 2;
				// The label column depends on the item type. Type 2 uses column 1, type 4 uses
				// column (value in column 2) + 3, every other type uses column 2. The draw loop
				// below must pick the same column.
				switch (itemType) {
					case 2:
						textColumn = 1;
						break;
					case 4:
						textColumn = menuTable[item][2] + 3;
						break;
					default:
						break;
				}
				String label = texts[menuTable[item][textColumn]];
				int labelWidth = font.stringWidth(label) + 2;
				if (boxWidth < labelWidth) {
					boxWidth = labelWidth;
				}
			}
		}
		boxWidth += 8;
		int boxX = 0;
		switch (alignMode) {
			case 1:
				boxX = screenWidth - boxWidth >> 1;
				break;
			case 2:
				// Right alignment keeps half a '0' width free at the right edge.
				boxWidth += font.advance('0') >> 1;
				boxX = screenWidth - boxWidth;
				break;
			default:
				break;
		}
		// pulse the menu background between alpha 51 and 150
		fadeLevel += fadeDelta;
		// The step flips once alpha leaves 51..150, so it can overshoot by one step before turning
		// back.
		if (fadeLevel > 150 || fadeLevel < 51) {
			fadeDelta = -fadeDelta;
		}
		fillAlphaRect(graphics, boxX, boxY, boxWidth, boxHeight, 0, fadeLevel);
		for (int entry = 1; entry < count; entry++) {
			byte item;
			if ((item = commandSeq[entry]) >= 0) {
				byte itemType = menuTable[item][0];
				int textColumn = 2;
				switch (itemType) {
					case 2:
						textColumn = 1;
						break;
					case 4:
						textColumn = menuTable[item][2] + 3;
						break;
					default:
						break;
				}
				String label = texts[menuTable[item][textColumn]];
				int labelWidth = font.stringWidth(label) + 2;
				int labelX = 1;
				switch (alignMode) {
					case 1:
						labelX = screenWidth - labelWidth >> 1;
						break;
					case 2:
						labelX = screenWidth - labelWidth - (font.advance('0') >> 1);
						break;
					default:
						break;
				}
				font.drawString(graphics, label, labelX, textY, 20);
				textY += lineHeight;
				if (entry == selected) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.drawLine(labelX - 1, textY, labelX + labelWidth + 1, textY);
				}
				textY += 4;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (activeMenu == 0) {
			fillAlphaRect(graphics, 0, screenHeight - lineHeight - 2, screenWidth, lineHeight + 2, 14549140, 120);
		}
		int softKeyY = screenHeight - lineHeight;
		font.drawString(graphics, texts[13], 1, softKeyY, 20);
		String rightLabel;
		if (activeMenu == 0) {
			if (menuMode == 0) {
				rightLabel = "";
			} else {
				rightLabel = texts[14];
			}
		} else {
			rightLabel = texts[15];
		}
		int rightX = screenWidth - font.stringWidth(rightLabel) - 2;
		font.drawString(graphics, rightLabel, rightX, softKeyY, 20);
	}

	public final void run() {
		font = BitmapFont.create("0", "0");
		int ok = 1;
		String property = null;
		try {
			property = NET_Lizard.instance.getAppProperty(intsToString(appKeys));
		} catch (Exception e) {}
		String code = trim(property);
		if (!cheatUnlocked) {
			cheatUnlocked = resourceContains(intsToString(licenseKeys), intsToString(appKeys));
		}
		if (!cheatUnlocked) {
			try {
				if (code == null || code.length() < 1 || !stringsEqual(code, intsToString(lookupKeys))) {
					cheatUnlocked = true;
				}
			} catch (Exception e) {
				cheatUnlocked = true;
			}
		}
		// In this case the string table must load with a non-empty first row, or the application
		// quits before any setup.
		if (cheatUnlocked) {
			try {
				serverLines = parseTableFile(intsToString(countdownTicks));
				if (serverLines == null || serverLines[0] == null || serverLines[0].length <= 0) {
					ok = 0;
				}
			} catch (Exception e) {
				ok = 0;
			}
		}
		if (ok == 0) {
			NET_Lizard.shutdown();
			return;
		}
		// SiteURL is tried first, then MIDlet-Info-URL. Lookup failures leave siteUrl null.
		if (siteUrl == null) {
			try {
				siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
			} catch (Exception e) {}
		}
		if (siteUrl == null) {
			try {
				siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
			} catch (Exception e) {}
		}
		loadOptions();
		runIntro();
		loadLevelHeaders();
		loadAttributeRows();
		loadInterface();
		loadHeads();
		askSoundOption();
		// Saved progress is read before the loop starts in the main menu state.
		loadSaveData("CAT");
		gameMode = 2;
		shutdownRequested = false;
		long delay = 7L;
		long lastTick = 0L;
		int frameCount = 0;
		int wasPaused = 0;
		long elapsed = 0L;
		resetTimers();
		while (true) {
			if (shutdownRequested) {
				saveOptions();
				releaseSound();
				NET_Lizard.shutdown();
				return;
			}
			updatePeriodicMessage();
			try {
				Thread.sleep(delay);
			} catch (Exception e) {}
			long lastDelay = delay;
			delay = 7L;
			// While errorLines is set, the loop only shows errors and redraws. The first error
			// after a normal 7 ms tick waits 500 ms, and one right after a longer sleep waits 35
			// ms.
			if (errorLines != null) {
				if (pressedKey != 0) {
					keyHandled = true;
					updateMenuInput();
					delay = 500L;
					if (lastDelay > 7L) {
						delay = 35L;
					}
				}
				frameTick();
				continue;
			}
			int paused = 0;
			if (gameMode == 4) {
				paused = 1;
			}
			// keep the level clock still while the pause menu is open
			if (paused != wasPaused) {
				if (paused != 0) {
					elapsed = System.currentTimeMillis() - pauseTime;
				} else {
					pauseTime = System.currentTimeMillis() - elapsed;
				}
				wasPaused = paused;
			}
			if (paused != 0) {
				// levelStartTime stays 0 for as long as the pause menu is open.
				pauseTime = 0L;
			}
			switch (gameMode) {
				// updateDuration covers only the update steps, not redraw.
				case -16:
					frameTime = System.currentTimeMillis();
					scrollView();
					updateActors();
					updateEffects();
					collectVisibleTiles();
					drawScene();
					frameTime = System.currentTimeMillis() - frameTime;
					frameTick();
					continue;
				case -15:
					changePage();
					frameTick();
					continue;
				case 2:
					font = BitmapFont.create("0", "0");
					runMainMenu();
					continue;
				// Render and path arrays are set to null whenever the pause menu returns, whatever
				// was chosen.
				case 4:
					runPauseMenu();
					pieceRgb = null;
					pieceWidths = null;
					pieceHeights = null;
					shadowPixels = null;
					bufferWidths = null;
					bufferHeights = null;
					continue;
				case 6:
					shutdownRequested = true;
					continue;
				case 8:
					frameTime = System.currentTimeMillis();
					if (!chapterLost) {
						updateWorld();
						runScripts();
					}
					handleInput();
					updateCamera();
					collectVisibleTiles();
					drawScene();
					scrollCredits();
					frameTime = System.currentTimeMillis() - frameTime;
					frameTick();
					continue;
				case 10:
					gameMode = 2;
					continue;
				case 11:
					// Level 5 is the last one. It ends the game instead of loading level 6, and
					// both branches go on in state 8.
					if (chapter == 5) {
						startCredits();
						busy = true;
						panelOpening = false;
					} else {
						releaseCaches();
						chapter++;
						nodeGroups = null;
						roomFlags = null;
						reset();
					}
					gameMode = 8;
					continue;
				case 12:
					resetFlags();
					initGame();
					gameMode = 8;
					continue;
				case 13:
					reset();
					gameMode = 8;
					continue;
				default:
					continue;
			}
		}
	}

	private void runPauseMenu() {
		setMode((byte) 1);
		int running = 1;
		while (running != 0) {
			switch (handleMenuInput()) {
				case -127:
					gameMode = 8;
					running = 0;
					break;
				case -124:
					gameMode = 13;
					running = 0;
					break;
				// Progress is stored and written before going back to the main menu.
				case -123:
					cancelPlayerWalk();
					serializeState();
					writeSaveData("CAT");
					gameMode = 2;
					running = 0;
					break;
				case -122:
					// savedTalkId of -1 marks that no checkpoint is held.
					if (!talkPanelOpen) {
						savedTalkId = -1;
					} else {
						savedTalkId = talkId;
						savedTalkVariant = talkVariant;
						savedPortraitId = portraitId;
						savedTopicMenu = topicMenuOpen;
					}
					startBriefing();
					gameMode = 8;
					running = 0;
					break;
				case -64:
					// Without confirmation the pause menu stays open.
					if (!waitForKey()) {
						break;
					}
					cancelPlayerWalk();
					serializeState();
					writeSaveData("CAT");
					gameMode = 6;
					running = 0;
					break;
				case -3:
					soundEnabled = !soundEnabled;
					if (soundEnabled) {
						playMusic();
						if (limitedSound) {
							playEffect(0);
						}
						break;
					}
					stopSound();
					break;
				case -2:
					vibrationOn = !vibrationOn;
					vibrate();
					break;
				default:
					break;
			}
			if (running != 0) {
				frameTick();
			}
			try {
				Thread.sleep(7L);
			} catch (Exception e) {}
		}
		resetFlags((byte) 0);
	}

	private void runMainMenu() {
		// skipMenuMusic suppresses the menu music only once and is then cleared.
		if (!skipMenuMusic) {
			playMenuMusic();
		} else {
			skipMenuMusic = false;
		}
		releaseSprites();
		try {
			background = ResourceLoader.loadImage("/or.png");
		} catch (Exception e) {}
		for (int i = 0; i < codeFlags.length; i++) {
			codeFlags[i] = false;
		}
		loadTextPages();
		setMode((byte) 0);
		int running = 1;
		byte selectedChapter = 0;
		while (running != 0) {
			switch (handleMenuInput()) {
				case -127:
					{
						resetFlags((byte) 0);
						startSavedChapter();
						deserializeState();
						// initGame leaves play mode (8) set; the saved places are read in main mode.
						gameMode = 2;
						loadLevelEntities();
						byte heroAction;
						// heroAction is assigned in the first operand, so it is set before the
						// later check reads it. posY[0] holds walkTargetY only for the refreshRowEntry
						// call and then goes back to arrivalY.
						if ((heroAction = actionCodes[0]) == 9 || actionType == 9) {
							posY[0] = walkTargetY;
							refreshRowEntry(0);
							posY[0] = arrivalY;
						}
						// Same swap for the companion slot, skipped while the companion is hidden.
						if (heroAction == 22 && !struggleOver) {
							posY[partner] = grabLaneY;
							refreshRowEntry(partner);
							posY[partner] = grabHeldY;
						}
						restoreReactionState();
						gameMode = 8;
						running = 0;
						break;
					}
				case -126:
					buildDialog();
					// State 10 keeps the dialog up (state 2 drops it) until handleMenuKey closes it;
					// as for the reminder, the key that opened it cannot also confirm it.
					gameMode = 10;
					deadline = System.currentTimeMillis() + 900L;
					running = 0;
					break;
				case -125:
					try {
						NET_Lizard.instance.platformRequest(siteUrl);
						gameMode = 6;
						running = 0;
						break;
					} catch (Exception e) {
						// the link could not be opened: show it as text instead
						wrapText(new StringBuffer().append(siteLabel).append(siteUrl).toString());
						menuMode = 2;
						listItems = wrappedLines;
						listX = wrappedLineX;
						scrollOffset = 0;
						// Visible line count is the free height over the font height, capped at
						// the list length. For example, (208 - 20 - 20) / 12 = 14.
						scrollEnd = (screenHeight - topMargin - hudHeight) / font.getLineHeight();
						if (scrollEnd > listItems.length) {
							scrollEnd = listItems.length;
						}
						showTextScreen();
						listItems = null;
						listX = null;
						menuMode = 0;
						break;
					}
				case -120:
					timedStruggleOn = !timedStruggleOn;
					break;
				case -119:
					colourEffectsOn = !colourEffectsOn;
					break;
				case -118:
					shadowsOn = !shadowsOn;
					break;
				case -64:
					if (!waitForKey()) {
						break;
					}
					gameMode = 6;
					running = 0;
					break;
				case -3:
					soundEnabled = !soundEnabled;
					if (soundEnabled) {
						playMenuMusic();
						break;
					}
					stopSound();
					break;
				case -2:
					vibrationOn = !vibrationOn;
					vibrate();
					break;
				// These cases fall through on purpose. Action n adds one per case it passes, so
				// action 3 gives chapter 3 and action 0 gives 0. Reordering or adding a break
				// changes which level starts.
				case 5:
					selectedChapter++;
				case 4:
					selectedChapter++;
				case 3:
					selectedChapter++;
				case 2:
					selectedChapter++;
				case 1:
					selectedChapter++;
				case 0:
					chapter = selectedChapter;
					resetFlags((byte) 0);
					gameMode = 8;
					restart();
					running = 0;
					break;
				default:
					break;
			}
			if (running != 0) {
				frameTick();
			}
			try {
				Thread.sleep(7L);
			} catch (Exception e) {}
		}
	}

	private void writeSaveData(String storeName) {
		if (data == null) {
			return;
		}
		try {
			RecordStore store;
			// If the store already holds exactly one record, it is deleted and reopened empty, so
			// addRecord leaves one record instead of appending a second.
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 1) {
				store.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(storeName);
				}
				store = RecordStore.openRecordStore(storeName, true);
			}
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private final void saveOptions() {
		// Stored flags are inverted: 1 means the option is off. Slot 0 is not touched here.
		optionBits[1] = 0;
		if (!colourEffectsOn) {
			optionBits[1] = 1;
		}
		optionBits[2] = 0;
		if (!shadowsOn) {
			optionBits[2] = 1;
		}
		optionBits[3] = 0;
		if (!timedStruggleOn) {
			optionBits[3] = 1;
		}
		saveRecord(n_opt, optionBits);
	}

	public final void showNotify() {
		super.showNotify();
		try {
			// Errors from redrawing on show are ignored.
			frameTick();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static String[] wrapText(String text, BitmapFont lineFont, int maxWidth, boolean wrap) {
		int length;
		String[] lines = new String[length = text.length()];
		int startOffset = 0;
		int wordWidth = 0;
		int lineWidth = 0;
		int maxWidthSeen = 0;
		int charsSinceBreak = 0;
		int lineCount = 0;
		int lineStart = 0;
		int breakPos = 1;
		int nextStart = 0;
		int spacing = 0;
		// The loop runs one step past the end with a made-up '\n', so the last line is always
		// flushed.
		for (int pos = 0; pos < length + 1; pos++) {
			char ch;
			if (pos >= length) {
				ch = '\n';
			} else {
				ch = text.charAt(pos);
			}
			int charWidth = lineFont.advance(ch);
			if (ch != '\n' && ch != '\r') {
				lineWidth += charWidth;
				wordWidth += charWidth;
			}
			switch (ch) {
				case '\n':
				case '\r':
					breakPos = pos;
					lineWidth = maxWidth + 1;
					wordWidth = 0;
					if (pos < length) {
						char next;
						// treat "\r\n" and "\n\r" as a single break
						if (++pos < length && (((next = text.charAt(pos)) == '\n' || next == '\r') && next != ch)) {
							pos++;
						}
						nextStart = pos;
						// nextStart points past the break, and pos steps back one because the for
						// loop adds one again.
						pos--;
					} else {
						nextStart = length;
					}
					ch = '\n';
					break;
				case ' ':
					breakPos = pos + 1;
					wordWidth = 0;
					break;
				default:
					break;
			}
			// A line is emitted when it grows wider than maxWidth with wrap on, or at any line
			// break.
			if (lineWidth > maxWidth && wrap || ch == '\n') {
				// No space since the line start means one word wider than maxWidth. It is cut
				// after charsSinceBreak characters.
				if (breakPos == lineStart && charsSinceBreak > 0) {
					breakPos = lineStart + charsSinceBreak;
					wordWidth = 0;
				}
				if (breakPos > lineStart) {
					lines[lineCount] = text.substring(lineStart, breakPos);
				} else {
					lines[lineCount] = "";
				}
				lineStart = breakPos;
				if (breakPos < nextStart) {
					lineStart = nextStart;
				}
				breakPos = lineStart;
				lineWidth = wordWidth;
				charsSinceBreak = pos - breakPos + 1;
				// Trailing spaces are stripped from each emitted line.
				if (lines[lineCount] != null && lines[lineCount].length() > 0) {
					while (lines[lineCount].length() > 0 && lines[lineCount].charAt(lines[lineCount].length() - 1) == ' ') {
						lines[lineCount] = lines[lineCount].substring(0, lines[lineCount].length() - 1);
					}
				}
				lineCount++;
			} else {
				charsSinceBreak++;
			}
		}
		String[] result = new String[lineCount];
		System.arraycopy(lines, 0, result, 0, lineCount);
		return result;
	}

	private static void playSound(int index, boolean special) {
		// Indices at or above playThreshold are ignored unless special is set. Special always
		// plays slot playThreshold, whatever index was passed.
		if (!special && index >= playThreshold) {
			return;
		}
		if (soundEnabled) {
			if (SoundPlayer.effectPlayers == null) {
				SoundPlayer.load(NET_Lizard.soundSource);
			}
			// Limited sound sets effectLoopCount 0, otherwise it is -1.
			if (limitedSound) {
				SoundPlayer.effectLoopCount = 0;
			} else {
				SoundPlayer.effectLoopCount = -1;
			}
			if (special) {
				index = playThreshold;
			}
			SoundPlayer.play(index);
		}
	}

	private static void playEffect(int index) {
		// In limited mode only effects 0, 3 and 4 get through below the threshold.
		if (limitedSound && index != 0 && index != 3 && index != 4 && index < playThreshold) {
			return;
		}
		playSound(index, false);
	}

	private static void releaseSound() {
		SoundPlayer.release();
	}

	private static void stopSound() {
		SoundPlayer.stop();
	}

	/**
	 * Two nulls count as equal, one null as unequal. Otherwise the strings are compared character
	 * by character.
	 */
	private static boolean stringsEqual(String first, String second) {
		if (first != null && second != null || first == null && second == null) {
			if (first == null && second == null) {
				return true;
			}
			if (first != null && second != null) {
				if (first.length() != second.length()) {
					return false;
				}
				for (int i = 0; i < first.length(); i++) {
					if (first.charAt(i) != second.charAt(i)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private static int hasMessagingApi() {
		try {
			// Returns 1 only if the messaging API class can be loaded on this device.
			Class.forName("javax.wireless.messaging.Message");
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}


    /**
     * Draws up to one screenful of errorLines from firstLine inside a centred panel, with a status
     * bar below. Lines starting with '*' are choices. Any exception while painting is discarded,
     * so a frame may be left half drawn.
     */
    private final void paintPanel(Graphics graphics) { try {
        int n = this.activeFont.getLineHeight() + this.lineGap;
        int n2 = 0;
        int n3 = this.padding + 1;
        int n4 = 0;
        int n5 = this.areaHeight / (this.activeFont.getLineHeight() + this.lineGap);
        int n6 = this.errorLines.length - this.firstLine;
        if (n6 > n5) {
            n6 = n5;
        }
        int boxHeight;
        // The box only grows, never shrinks, so scrolling to fewer lines keeps the panel size.
        if ((boxHeight = n * n6) < this.boxHeight) {
            boxHeight = this.boxHeight;
        }
        this.boxHeight = boxHeight;
        // Centres the box above the status bar; subtraction binds before the shift, e.g.
        // (208-16-1-96)>>1 = 47.
        int n7 = this.screenHeight - n - 1 - boxHeight >> 1;
        if (n3 - 4 < 0) {
            n3 = 4;
        }
        if (n3 + this.leftMargin > this.screenWidth) {
            n3 = this.screenWidth - this.leftMargin;
        }
        if (n7 - 4 < 0) {
            n7 = 4;
        }
        if (n7 + boxHeight > this.screenHeight) {
            n7 = this.screenHeight - boxHeight;
        }
        int n8 = boxHeight + 7;
        int n9;
        int screenWidth;
        graphics.setColor(98, 13, 152);
        graphics.fillRect(0, n9 = n7 - 4, screenWidth = this.screenWidth, n8);
        graphics.setColor(0);
        graphics.drawRect(0, n9, screenWidth - 1, n8 - 1);
        // Draw decorative bands above and below the panel
        if (!this.borderless) {
        int n10 = this.activeFont.getLineHeight();
        graphics.setColor(202, 2, 132);
        graphics.fillRect(0, n9 - n10, this.screenWidth, n10);
        graphics.fillRect(0, n9 + n8, this.screenWidth, n10);
        graphics.setColor(0);
        int n11 = n10 / 3;
        // The band is cut into thirds; the middle third sets the triangle's row count.
        int n12 = n10 - 2 * n11;
        int n13 = -1;
        int widthStep = 2;
        int n15 = this.screenWidth - n12 - 2 * n11;
        int n14 = 1;
        n4 = 0;
        int n16 = n9 - n10 + n11;
        // Draw a small triangle in each band, pointing opposite ways
        while (n4 < 2) {
            int n17 = 0;
            while (n17 < n12) {
                graphics.drawLine(n15, n16, n15 + n14, n16);
                ++n16;
                n15 += n13;
                n14 += widthStep;
                ++n17;
            }
            n16 = n9 + n8 + n11;
            n13 = -n13;
            widthStep = -widthStep;
            // After the flip, the lower triangle starts at the upper one's widest row and narrows.
            n14 += widthStep;
            ++n4;
        }
        // Border outline
        graphics.setColor(0);
        graphics.drawRect(0, n9 - n10 - 1, this.screenWidth - 1, n9 + n8 + n10 - (n9 - n10 - 1));
        } // end if (!borderless)
        // Draw visible text lines
        n4 = 0;
        // Shifts text down half a gap so each gap is split above and below the line.
        n7 = n7 + this.lineGap / 2;
        int n18 = 0;
        for (int n19 = this.firstLine; n19 < this.errorLines.length & n4 < n5; ++n4, ++n19) {
            if (this.errorLines[n19] != null && this.errorLines[n19].length() > 0 && this.errorLines[n19].charAt(0) == '*') {
                // choiceIndex counts only '*' lines, starting from firstLine.
                if (n18 == this.choiceIndex) {
                    int n20 = this.activeFont.getLineHeight() - this.activeFont.baseline;
                    // On mid-width screens the highlight sits one pixel higher
                    int n21r = 0;
                    if (this.screenWidth >= 140 && this.screenWidth <= 230) n21r = -1;
                    graphics.setColor(255, 255, 255);
                    // White rect one pixel larger on each side than the coloured one, leaving a
                    // white frame.
                    graphics.fillRect(0, n7 - 2 + 1 + n21r, this.screenWidth, n20 + 4);
                    graphics.setColor(229, 0, 128);
                    graphics.fillRect(0, n7 - 1 + 1 + n21r, this.screenWidth, n20 + 2);
                }
                // Skips the leading '*'.
                this.activeFont.drawStringAt(graphics, this.errorLines[n19], 1, this.errorLines[n19].length() - 1, n3, n7, 20);
                ++n18;
            } else {
                this.activeFont.drawString(graphics, this.errorLines[n19], n3, n7, 20);
            }
            n7 += n;
        }
        // Draw bottom status bar
        int sbY = this.screenHeight - n - 1;
        // Pick the left header text
        int menuI = 0;
        // Header 2 replaces header 0 in choice mode; header 1 is always on the right.
        if (this.choiceMode) menuI = 2;
        // Draw status bar background
        graphics.setColor(172, 0, 221);
        graphics.fillRect(0, sbY, this.screenWidth, this.screenHeight - sbY);
        // Draw status text
        sbY++;
        int sbTextY = sbY + (this.screenHeight - sbY - this.activeFont.getLineHeight()) / 2;
        if (System.currentTimeMillis() > this.deadline) {
            // Draw left header
            if (this.hasChoices)
                this.activeFont.drawString(graphics, this.menuHeaders[menuI], n3, sbTextY, 20);
            // Draw right header, right-aligned
            this.activeFont.drawString(graphics, this.menuHeaders[1], 0 + screenWidth - this.activeFont.stringWidth(this.menuHeaders[1]) - (n3 - 0), sbTextY, 20);
        } // end if (currentTimeMillis > deadline)
    } catch (Exception exc) {}
    }

}
