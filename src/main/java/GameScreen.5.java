import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseCanvas
implements Runnable {
    boolean running;
    short[] counters;
    boolean[] unlocked;
    boolean gameOver;
    byte[][] cellData;
    byte[] categoryOneIds;
    byte[] categoryThreeIds;
    int pieceCount;
    byte state;
    int tick;
    int talkCount;
    int targetCount;
    byte direction;
    byte facing;
    byte[] itemCounts;
    byte[][] itemTable;
    int[] timers;
    boolean[] visible;
    byte[] actorStates;
    byte[] actorFrames;
    short[] actorHeights;
    byte[] actorTypes;
    boolean soundOn;
    byte[] zoneVisits;
    byte difficulty;
    static byte[][] tileFlags;
    static byte[][] tileGroups;
    static byte[][][] tileLayers;
    static byte[][] tileAnims;
    byte[][] actorPaths;
    byte[][][] pathSteps;
    byte selectedTarget;
    short[][][] spriteFrames;
    byte zoneMenuCursor;
    static byte[] tileKinds;
    boolean walking;
    int lineHeight;
    short targetX;
    short targetY;
    byte[] actorSpeeds;
    byte[][] speedTable;
    static boolean[] tileSolid;
    static boolean[][] solidRows;
    int bannerFrame;
    short[][] areaBounds;
    byte[] actorHealth;
    byte[][] healthTable;
    byte[] actorItems;
    byte[][] itemSlots;
    boolean blinking;
    int[][] pieceHeights;
    boolean[] actorDone;
    byte[][] effectTable;
    short[][] effectX;
    short[][] effectY;
    int screenHeight;
    int baseY;
    boolean moving;
    byte bonusLevel;
    int parsePos;
    byte[][] zoneMenuTalks;
    byte alignMode;
    boolean[] keyDown;
    static int creditsScroll;
    byte[][] levelHeaders;
    byte[][] roomLinks;
    byte[][][] levelRooms;
    byte[] rowSpacing;
    int cursorSlot;
    Image logoImage;
    byte[] cursorState;
    boolean loadingVisible;
    short[][] doorRects;
    byte chosenIndex;
    byte[][][] spritePixels;
    static int wrapWidth;
    byte[][] menuTable;
    byte[] commandSeq;
    byte menuMode;
    int[][] colorLookup;
    byte[] shadeLevels;
    int centerOffset;
    byte[] actorLayers;
    byte currentZone;
    short[] pathLengths;
    short[][] pathPoints;
    byte zoneMenuState;
    byte[][] zoneMenuEntries;
    boolean zoneMenuOpen;
    byte[][][][] roomSpawns;
    byte zoneMenuScroll;
    byte[][] roomExits;
    static byte maxTick;
    static short[][] nodePositions;
    static byte[] nodeLinks;
    int[][][] pieceRgb;
    static String[][] textPages;
    static int[][] textPageWidths;
    byte currentRoom;
    static byte[][] nodeNeighbours;
    Image[] tileImages;
    static byte[][] nodeCosts;
    byte[][] edgeOffsets;
    byte[] frameHeights;
    byte[][][] frameSequences;
    Image shadowImage;
    int shadowHeight;
    int shadowWidth;
    byte[] categoryZeroAltIds;
    byte[] doorOffsets;
    int[] actorTargetX;
    int[][] targetXTable;
    int[] actorTargetY;
    int[][] targetYTable;
    byte[] actorMoods;
    byte[][] moodTable;
    byte[][][][] talks;
    Image[] frameImages;
    byte[] actorTalks;
    short[] actorTimers;
    short[][] timerTable;
    byte[] actorRooms;
    byte[] actorZones;
    byte[] actorGoals;
    byte[][] goalTable;
    boolean[] actorBusy;
    boolean[][] busyTable;
    boolean[] actorFlipped;
    boolean[][] flipTable;
    byte[] actorActions;
    byte[][] actionTable;
    byte[] actorWaits;
    byte[][] waitTable;
    byte[] actorSteps;
    byte[][] stepTable;
    byte[][][] stepSequences;
    boolean[] targetAvailable;
    byte[] zoneSpawnKeys;
    byte[][] spawnTable;
    byte[][] actorRoutes;
    byte[][][] routeTable;
    byte[] actorAnims;
    short[] actorAnimTimes;
    short[][] animTimeTable;
    byte[] zoneTypes;
    byte[][] zoneTypeTable;
    byte[] actorSprites;
    byte[][] spriteTable;
    byte[] actorFrameIndex;
    short[] actorX;
    short[][] actorXTable;
    short[] actorY;
    short[][] actorYTable;
    static byte[] nodeTypes;
    int creditsLine;
    boolean hardMode;
    byte[] categoryZeroIds;
    byte[] doorSpacing;
    int[][] pieceWidths;
    int screenWidth;
    int[] actorVelX;
    int[][] velXTable;
    short approachY;
    int[] actorVelY;
    int[][] velYTable;
    static String extraPath;
    short[][] spriteRects;
    byte[][] frameMetrics;
    short[][] portraitRects;
    BitmapFont font;
    Image background;
    byte selectedRow;
    int labelIndex;
    int readPos;
    byte[][] characterTalks;
    byte[][] digitMetrics;
    byte currentLevel;
    String[] wrappedLines;
    int[] wrappedWidths;
    Image[] altSpriteImages;
    byte[] saveData;

    private void loadLevelHeaders() {
        byte[] arrby = this.readResource("/lr.png", -1);
        byte s = arrby[0];
        this.levelRooms = new byte[s][][];
        this.levelHeaders = new byte[s][3];
        this.roomSpawns = new byte[s][][][];
        int n = 1;
        int n2 = 0;
        while (n2 < s) {
            int n3;
            // The layout is a level count, then per level three header bytes and a room count.
            // Each room has five bytes and a spawn count, then five bytes per spawn. Counts are
            // signed bytes, so each must be 0 to 127.
            this.levelHeaders[n2][0] = arrby[n++];
            this.levelHeaders[n2][1] = arrby[n++];
            this.levelHeaders[n2][2] = arrby[n++];
            byte by = arrby[n++];
            this.levelRooms[n2] = new byte[by][5];
            this.roomSpawns[n2] = new byte[by][][];
            n3 = 0;
            while (n3 < by) {
                this.levelRooms[n2][n3][0] = arrby[n++];
                this.levelRooms[n2][n3][1] = arrby[n++];
                this.levelRooms[n2][n3][2] = arrby[n++];
                this.levelRooms[n2][n3][3] = arrby[n++];
                this.levelRooms[n2][n3][4] = arrby[n++];
                byte by2 = arrby[n++];
                this.roomSpawns[n2][n3] = new byte[by2][5];
                int n4 = 0;
                while (n4 < by2) {
                    int n5 = 0;
                    while (n5 < 5) {
                        this.roomSpawns[n2][n3][n4][n5] = arrby[n];
                        ++n;
                        ++n5;
                    }
                    ++n4;
                }
                ++n3;
            }
            ++n2;
        }
    }

    private void initCanvasLayout() {
        int n3;
        this.loadingVisible = true;
        this.cursorState = new byte[3];
        this.cursorState[0] = -1;
        this.cursorState[1] = -1;
        this.cursorState[2] = -1;
        this.bannerFrame = 0;
        this.labelIndex = 25 + this.currentLevel;
        try {
            this.logoImage = ResourceLoader.loadImage("/ld.png");
        }
        catch (Exception e) {}
        try {
            this.shadowImage = ResourceLoader.loadImage("/sh.png");
        }
        catch (Exception e) {}
        byte[] arrby = this.readResource("/lc.png", -1);
        // Records are four bytes each, stored transposed so row k holds byte k of every record.
        // Trailing bytes past a whole record are dropped, and at least 12 records are needed.
        int n4 = arrby.length / 4;
        this.digitMetrics = new byte[4][n4];
        int n5 = 0;
        int n6 = 0;
        while (n6 < n4) {
            n3 = 0;
            while (n3 < 4) {
                this.digitMetrics[n3][n6] = arrby[n5];
                ++n5;
                ++n3;
            }
            ++n6;
        }
        // This is a 16.16 fixed-point hundredth of the span. For example, width 176 and metric 36
        // give (160 << 16) / 100 = 104857, about 1.6.
        this.cursorSlot = (this.screenWidth - this.digitMetrics[2][11] + 20 << 16) / 100;
        this.shadowWidth = this.shadowImage.getWidth();
        this.shadowHeight = this.shadowImage.getHeight();
        byte n7 = this.digitMetrics[3][0];
        byte n8 = this.digitMetrics[3][11];
        // With screen height 208, record 0 height 10 and record 11 height 8, the bar runs from 163
        // to 178 and textY is 163 + 4 = 167.
        int barBottom = this.screenHeight - (20 + n7);
        int barTop = barBottom - (7 + n8);
        int textY = barTop + (n8 >> 1);
        // vertically centre a text line between baseY and the bar
        this.centerOffset = this.baseY + (textY - this.baseY - this.font.getLineHeight() >> 1);
    }

    private void buildCommandSequence() {
        // Row 0 keeps its start cursor at byte 1 and its entries from byte 2. Other rows keep the
        // align mode at byte 3, the cursor at byte 4 and entries from byte 5.
        int n3 = 1;
        this.alignMode = 2;
        if (this.chosenIndex == 0) {
            this.menuMode = 0;
        } else {
            this.menuMode = 1;
            n3 = 4;
            this.alignMode = this.menuTable[this.chosenIndex][3];
        }
        int length = this.menuTable[this.chosenIndex].length;
        // There is one slot for the cursor plus one per entry, so n4 ends equal to this length.
        byte[] arrby2 = new byte[length - n3];
        arrby2[0] = this.menuTable[this.chosenIndex][n3];
        ++n3;
        int n4 = 1;
        for (int n2 = n3; n2 < length; ++n2) {
            byte by2 = this.menuTable[this.chosenIndex][n2];
            byte type = this.menuTable[by2][0];
            // disabled entries of these types are marked as skipped
            if ((type == 1 || type == 3 || type == 4) && this.menuTable[by2][1] == 0) {
                by2 = -1;
            }
            arrby2[n4] = by2;
            ++n4;
        }
        // A stored cursor v points at position v + 1, since entries start at position 1. The
        // search starts there, wraps from the end back to 1 and skips entries marked -1.
        byte by2 = (byte)(arrby2[0] + 1);
        if (by2 >= n4) {
            by2 = 1;
        }
        // At least one entry must stay enabled, or this search never ends.
        while (arrby2[by2] < 0) {
            if (++by2 >= n4) {
                by2 = 1;
            }
        }
        // The cursor is written back as position minus one, the same form it was read in. Slot 0
        // of commandSeq is the cursor, and the rest are entry ids or -1.
        arrby2[0] = (byte)(by2 - 1);
        this.commandSeq = new byte[n4];
        int n6 = 0;
        while (n6 < n4) {
            this.commandSeq[n6] = arrby2[n6];
            ++n6;
        }
    }

    private void buildColorLookup(int n, int n2) {
        Image image = null;
        try {
            image = ResourceLoader.loadImage(new StringBuffer().append("/c").append(n).append(".png").toString());
        }
        catch (Exception e) {}
        int width = image.getWidth();
        int height = image.getHeight();
        int n4 = height * width;
        int[] arrn = this.grabPixels(image, 0, 0, width, height, 0);
        byte[] arrby = new byte[n4];
        int[] arrn2 = new int[64];
        byte by = 0;
        int n5 = 0;
        while (n5 < n4) {
            // Dropping alpha leaves every pixel non-negative, which frees -1 to mark pixels that
            // already have an index.
            arrn[n5] = arrn[n5] & 0xFFFFFF;
            ++n5;
        }
        // replace every pixel by its palette index
        n5 = 0;
        // Each new colour takes the next palette slot and claims all later pixels of that colour
        // in one pass. The image may hold at most 64 distinct colours to fit arrn2.
        while (n5 < n4) {
            if (arrn[n5] >= 0) {
                int n7 = arrn[n5];
                arrn2[by] = n7;
                int n8 = n5;
                while (n8 < n4) {
                    if (arrn[n8] == n7) {
                        arrn[n8] = -1;
                        arrby[n8] = by;
                    }
                    ++n8;
                }
                ++by;
            }
            ++n5;
        }
        byte[][] pixels = new byte[height][width];
        n5 = 0;
        int n10 = 0;
        while (n10 < height) {
            int n11 = 0;
            while (n11 < width) {
                pixels[n10][n11] = arrby[n5];
                ++n5;
                ++n11;
            }
            ++n10;
        }
        // The last n2 columns of spriteRects are cut out, working backwards, and row 4 records
        // which spritePixels entry each column got. With 10 columns and n2 = 3, columns 7, 8 and 9
        // map to entries 0, 1 and 2.
        this.spritePixels = new byte[n2][][];
        int n12 = --n2;
        int n3 = this.spriteRects[0].length - 1;
        while (n12 >= 0) {
            // Rows 0 to 3 of spriteRects hold x, y, width and height in the source image.
            short s = this.spriteRects[2][n3];
            short s1 = this.spriteRects[3][n3];
            short s2 = this.spriteRects[0][n3];
            int n11 = this.spriteRects[1][n3];
            this.spritePixels[n12] = new byte[s1][s];
            int n13 = 0;
            while (n13 < s1) {
                int n14 = s2;
                int n15 = 0;
                while (n15 < s) {
                    this.spritePixels[n12][n13][n15] = pixels[n11][n14];
                    ++n15;
                    ++n14;
                }
                ++n13;
                ++n11;
            }
            this.spriteRects[4][n3] = (short)n12;
            --n3;
            --n12;
        }
        // 8-step colour blends indexed by (from << 6 | to)
        this.colorLookup = new int[4096][];
        n3 = 0;
        while (n3 < 64) {
            n5 = n3 << 6 | n3;
            this.colorLookup[n5] = new int[8];
            n10 = 0;
            while (n10 < 8) {
                this.colorLookup[n5][n10] = arrn2[n3];
                ++n10;
            }
            ++n3;
        }
        // Only pairs with from < to get a blend here, plus the from == to rows above. Keys whose
        // high six bits exceed the low six stay null, so sprite data must order each pair that
        // way.
        n3 = 0;
        while (n3 < 64) {
            n5 = n3 + 1;
            while (n5 < 64) {
                int n16;
                int n17;
                int n18 = arrn2[n3];
                int n19 = arrn2[n5];
                int n20 = n18 & 0xFF0000;
                int n21 = n18 & 0xFF00;
                int n22 = n18 & 0xFF;
                int n23 = n19 & 0xFF0000;
                int n24 = n19 & 0xFF00;
                int n25 = n19 & 0xFF;
                // Each step adds one eighth of the red difference. Red stays in the 0xFF0000 lane
                // with 16 fraction bits below it, so the shift by 3 keeps the fractional part.
                int n26 = n23 - n20 >> 3;
                int n27 = n24 - n21 << 5;
                int n28 = n25 - n22 << 13;
                // Green and blue are moved up into the red lane (green << 8, blue << 16), so all
                // three channels share one fixed-point step and mask. Their differences above
                // carry the same shift minus 3.
                int n29 = n21 << 8;
                int n30 = n22 << 16;
                int n31 = n3 << 6 | n5;
                int n32 = 0;
                this.colorLookup[n31] = new int[8];
                n10 = 0;
                while (n10 < 8) {
                    // Each step adds before it stores, so step 0 is one eighth of the way and step
                    // 7 lands on the target colour. For example, red 0x00 to 0x80 gives 0x10,
                    // 0x20, ... 0x80.
                    n20 += n26;
                    n29 += n27;
                    n30 += n28;
                    n32 = n20 & 0xFF0000;
                    n17 = n29 & 0xFF0000;
                    n16 = n30;
                    this.colorLookup[n31][n10] = n32 | n17 >> 8 | n16 >> 16;
                    ++n10;
                }
                ++n5;
            }
            ++n3;
        }
    }

    private void buildZoneMenu() {
        this.zoneMenuOpen = true;
        this.zoneMenuState = 1;
        this.zoneMenuCursor = 0;
        this.zoneMenuScroll = 0;
        byte[] arrby = null;
        byte by = -1;
        byte by2 = this.zoneTypes[this.currentZone];
        // Zone type 6 lists category 1 and type 7 lists category 3. Type 2 lists category 0, with
        // a second list once the zone has been visited. The menu must only be opened for these
        // three types.
        if (by2 != 6) {
            if (by2 != 7) {
                if (by2 == 2) {
                    by = 0;
                    arrby = this.zoneVisits[this.currentZone] <= 0 ? this.categoryZeroIds : this.categoryZeroAltIds;
                }
            } else {
                by = 3;
                arrby = this.categoryThreeIds;
            }
        } else {
            by = 1;
            arrby = this.categoryOneIds;
        }
        // The buffers are sized by the category list, so no more spawns than that may match in one
        // room.
        byte[][] arrby2 = new byte[arrby.length][4];
        byte[][] arrby3 = new byte[arrby.length][3];
        int n = 0;
        byte[][] arrby4 = this.roomSpawns[this.currentLevel][this.currentRoom];
        int n2 = arrby4.length;
        byte by3 = this.zoneSpawnKeys[this.currentZone];
        int n3 = 0;
        while (n3 < n2) {
            // A spawn is listed when its key matches the zone and its character's row 4 entry
            // equals the category. Its bytes 1 to 4 are copied.
            if (arrby4[n3][0] == by3 && this.characterTalks[4][arrby4[n3][1]] == by) {
                byte by4;
                arrby2[n][0] = arrby4[n3][1];
                arrby2[n][1] = arrby4[n3][2];
                arrby2[n][2] = arrby4[n3][3];
                arrby2[n][3] = arrby4[n3][4];
                int n4 = 0;
                while (n4 < 3) {
                    by4 = this.characterTalks[n4][arrby4[n3][1]];
                    // This picks a random variant for each of the three talk slots, or -1 when the
                    // character has no talk in that slot.
                    arrby3[n][n4] = by4 >= 0 ? (byte)this.nextRandom(this.talks[by4].length) : (byte)-1;
                    ++n4;
                }
                ++n;
            }
            ++n3;
        }
        // One extra row is left for the fixed closing entry added below.
        this.zoneMenuEntries = new byte[n + 1][4];
        this.zoneMenuTalks = new byte[n + 1][3];
        n3 = 0;
        while (n3 < n) {
            this.zoneMenuEntries[n3][0] = arrby2[n3][0];
            this.zoneMenuEntries[n3][1] = arrby2[n3][1];
            this.zoneMenuEntries[n3][2] = arrby2[n3][2];
            this.zoneMenuEntries[n3][3] = arrby2[n3][3];
            this.zoneMenuTalks[n3][0] = arrby3[n3][0];
            this.zoneMenuTalks[n3][1] = arrby3[n3][1];
            this.zoneMenuTalks[n3][2] = arrby3[n3][2];
            ++n3;
        }
        int by7;
        int by8;
        if (by == 3) {
            by7 = 33;
            if (this.hardMode) {
                by7 = 35;
            }
            by8 = this.characterTalks[0][33];
        } else if (by == 0) {
            by7 = 15;
            by8 = this.characterTalks[0][15] + this.bonusLevel;
        } else {
            by7 = 34;
            by8 = this.characterTalks[0][34] + (this.bonusLevel >> 1);
        }
        this.zoneMenuEntries[n][0] = (byte)by7;
        this.zoneMenuTalks[n][0] = (byte)this.nextRandom(this.talks[by8].length);
        this.startPath();
    }

    private void drawSprite(int n, int n2, int n3, int n4) {
        // The caches are made once, sized by pieceCount, and hold converted RGB rows per piece and
        // clip slot.
        if (this.pieceRgb == null) {
            this.pieceRgb = new int[this.pieceCount][4][];
            this.pieceWidths = new int[this.pieceCount][4];
            this.pieceHeights = new int[this.pieceCount][4];
        }
        // Only right and bottom overflow is rejected here. A negative y is passed on unclipped.
        if (this.screenWidth - n3 <= 0 || this.screenHeight - n4 <= 0) return;
        int s = this.spriteRects[2][n2];
        int by2 = 0;
        int by3 = 0;
        // Left clipping shrinks the width and starts the copy at column -x. For example, x = -5
        // with width 20 copies columns 5 to 19 at x 0.
        if (n3 < 0) {
            if ((s += n3) <= 0) {
                return;
            }
            by2 = -n3;
            n3 = 0;
            by3 = 1;
        }
        short s2 = this.spriteRects[3][n2];
        if (s > this.screenWidth - n3) {
            s = this.screenWidth - n3;
            by3 = 2;
        }
        // slot 0 is the whole sprite, 1 clipped left, 2 clipped right
        if (this.pieceRgb[n][by3] != null) {
            this.addRenderEntry(n, by3, n3, n4);
            return;
        }
        this.pieceRgb[n][by3] = new int[s * s2];
        this.pieceWidths[n][by3] = s;
        this.pieceHeights[n][by3] = s2;
        int[] arrn = this.pieceRgb[n][by3];
        int by = 0;
        short[][] arrs = this.spriteFrames[n];
        byte by4 = this.shadeLevels[n];
        // shadeLevels picks the blend step from 0 to 7, and flagged pairs use step 7 minus it.
        int by5 = 7 - by4;
        int[][] arrn2 = this.colorLookup;
        int n5 = by2 + s;
        int n6 = 0 + s2;
        int n9 = 0;
        while (n9 < n6) {
            int n7 = by2;
            while (n7 < n5) {
                short n8 = arrs[n9][n7];
                // bit 0x1000 selects the reversed blend step
                arrn[by] = (n8 & 0x1000) == 0 ? arrn2[n8][by4] : arrn2[n8 & 0xFFF][by5];
                ++by;
                ++n7;
            }
            ++n9;
        }
        this.addRenderEntry(n, by3, n3, n4);
    }

    private void loadLabels() {
        GameScreen.creditsScroll = 0;
        this.creditsLine = 0;
        this.lineHeight = this.font.getLineHeight();
        GameScreen.wrapWidth = this.screenWidth - 6;
        GameScreen.textPages = new String[3][];
        GameScreen.textPageWidths = new int[3][];
        this.wrapText(ResourceLoader.instance.readText("/hl.png"));
        GameScreen.textPages[0] = this.wrappedLines;
        GameScreen.textPageWidths[0] = this.wrappedWidths;
        this.wrappedLines = null;
        this.wrappedWidths = null;
        this.wrapText(ResourceLoader.instance.readText("/cr.png"));
        GameScreen.textPages[1] = this.wrappedLines;
        GameScreen.textPageWidths[1] = this.wrappedWidths;
        this.wrappedLines = null;
        this.wrappedWidths = null;
        String gamesText = ResourceLoader.instance.readText("/games.png");
        // The third page is built only when both the extra path and its text exist; otherwise
        // textPages[2] stays null. The path is appended after the text and ended with '\r'.
        if (GameScreen.extraPath != null && gamesText != null) {
            this.wrapText(new StringBuffer().append(gamesText).append(GameScreen.extraPath).append('\r').toString());
            GameScreen.textPages[2] = this.wrappedLines;
            GameScreen.textPageWidths[2] = this.wrappedWidths;
            this.wrappedLines = null;
            this.wrappedWidths = null;
        }
    }

    private void loadTalks() {
        // Talks are parsed once and kept until this field is cleared.
        if (this.talks != null) {
            return;
        }
        String string = ResourceLoader.instance.readText("/talks.png");
        int n = string.length();
        int n2 = 0;
        this.talks = new byte[this.talkCount][][][];
        int n3 = 0;
        while (n3 < this.talkCount) {
            int n4;
            int n5;
            int width;
            this.skipWhitespace(string, n2);
            n5 = this.parseNumber(string, this.parsePos);
            int start = this.parsePos;
            // A negative width code wraps to nearly the full screen, and 1000 leaves room for a
            // frame on both sides. Any other value is a portrait index whose width is taken off.
            // Talk 77 uses the frame margin instead of the fixed 20.
            if (n5 < 0) {
                width = this.screenWidth - 10 - this.font.charWidth(' ');
            } else if (n5 == 1000) {
                width = this.screenWidth - this.frameMetrics[2][0] * 2 - (14 + this.frameMetrics[2][28]);
            } else if (n3 != 77) {
                width = this.screenWidth - this.portraitRects[2][n5] - 20;
            } else {
                width = this.screenWidth - this.portraitRects[2][n5] - (14 + this.frameMetrics[2][28]);
            }
            // Each talk is wrapped to its own width, so the shared width is set before its pages
            // are wrapped.
            GameScreen.wrapWidth = width;
            // A talk holds at most 25 pages.
            byte[][][] arrby = new byte[25][][];
            int n6 = 0;
            this.skipWhitespace(string, start);
            n2 = this.parsePos;
            // pages run up to '>', the talk ends at '|'
            while (string.charAt(n2) != '|') {
                // This skips the one character that opens each page.
                ++n2;
                String string3 = this.readUntil(string, n2, '>');
                n2 = this.parsePos;
                this.wrapText(string3);
                String[] arrstring = this.wrappedLines;
                this.wrappedLines = null;
                this.wrappedWidths = null;
                n4 = arrstring.length;
                arrby[n6] = new byte[n4][];
                int n7 = 0;
                while (n7 < n4) {
                    arrby[n6][n7] = this.font.encode(arrstring[n7]);
                    ++n7;
                }
                ++n2;
                ++n6;
                // Parsing stops at the end of the text even when no closing '|' follows.
                if (n2 >= n) {
                    break;
                }
                this.skipWhitespace(string, n2);
                n2 = this.parsePos;
            }
            this.talks[n3] = new byte[n6][][];
            int n10 = 0;
            while (n10 < n6) {
                this.talks[n3][n10] = arrby[n10];
                arrby[n10] = null;
                ++n10;
            }
            // This steps past the '|' that ends the talk.
            ++n2;
            ++n3;
        }
    }

    private void releaseSprites() {
        this.altSpriteImages = null;
        this.frameImages = null;
        this.frameSequences = null;
        this.edgeOffsets = null;
        this.frameHeights = null;
        this.rowSpacing = null;
        // The release methods chain from sprites to caches to tables, so this drops all three
        // groups. Static fields are cleared too, which affects every instance.
        this.releaseCaches();
    }

    private void releaseCaches() {
        this.moodTable = null;
        this.itemTable = null;
        this.healthTable = null;
        this.itemSlots = null;
        this.speedTable = null;
        this.zoneTypeTable = null;
        this.goalTable = null;
        this.spawnTable = null;
        this.waitTable = null;
        this.actionTable = null;
        this.spriteTable = null;
        this.routeTable = null;
        this.stepSequences = null;
        this.pathSteps = null;
        this.actorXTable = null;
        this.actorYTable = null;
        this.timerTable = null;
        this.animTimeTable = null;
        this.flipTable = null;
        this.busyTable = null;
        this.targetXTable = null;
        this.targetYTable = null;
        this.velXTable = null;
        this.velYTable = null;
        GameScreen.tileLayers = null;
        GameScreen.solidRows = null;
        this.releaseTables();
    }

    private void releaseImages() {
        this.loadingVisible = false;
        this.digitMetrics = null;
        this.logoImage = null;
        this.cursorState = null;
        this.shadowImage = null;
    }

    private void resetFlags(byte by) {
        this.menuTable = null;
        this.commandSeq = null;
        GameScreen.maxTick = 1;
        int n = 0;
        // All keys are marked released across the change. Mode 0 also drops the background and the
        // text pages.
        while (n < this.keyDown.length) {
            this.keyDown[n] = false;
            ++n;
        }
        switch (by) {
            case 0:
                this.background = null;
                GameScreen.textPages = null;
                GameScreen.textPageWidths = null;
                break;
            default:
                break;
        }
    }

    private void releaseTables() {
        this.roomLinks = null;
        this.pathPoints = null;
        this.pathLengths = null;
        this.areaBounds = null;
        this.roomExits = null;
        this.doorOffsets = null;
        this.doorSpacing = null;
        this.tileImages = null;
        this.colorLookup = null;
        this.spritePixels = null;
        GameScreen.nodePositions = null;
        GameScreen.nodeLinks = null;
        GameScreen.nodeTypes = null;
        GameScreen.tileFlags = null;
        GameScreen.nodeNeighbours = null;
        GameScreen.tileAnims = null;
        GameScreen.tileKinds = null;
        GameScreen.tileGroups = null;
        GameScreen.tileSolid = null;
        GameScreen.nodeCosts = null;
        this.actorX = null;
        this.actorY = null;
        this.actorAnimTimes = null;
        this.actorTargetX = null;
        this.actorTargetY = null;
        this.actorVelX = null;
        this.actorVelY = null;
        this.actorFlipped = null;
        this.targetAvailable = null;
        this.actorDone = null;
        this.actorBusy = null;
        this.actorMoods = null;
        this.itemCounts = null;
        this.actorHealth = null;
        this.actorItems = null;
        this.actorSpeeds = null;
        this.actorFrameIndex = null;
        this.actorRooms = null;
        this.actorLayers = null;
        this.zoneVisits = null;
        this.actorGoals = null;
        this.actorWaits = null;
        this.actorSteps = null;
        this.actorZones = null;
        this.zoneSpawnKeys = null;
        this.actorAnims = null;
        this.actorActions = null;
        this.actorSprites = null;
        this.actorTalks = null;
        this.actorPaths = null;
        this.actorRoutes = null;
        this.stepTable = null;
        this.actorTimers = null;
        this.effectTable = null;
        this.effectX = null;
        this.effectY = null;
    }

    private void findFirstActive() {
        int n;
        // A row is selectable when byte 0 is non-negative and byte 2 is positive. With none
        // selectable, selectedRow becomes cellData.length.
        for (n = 0; n < this.cellData.length && (this.cellData[n][0] < 0 || this.cellData[n][2] <= 0); ++n) {
        }
        this.selectedRow = (byte)n;
    }

    /**
     * n must be +1 or -1, because wrapping only checks for exactly the length and for negatives.
     * At least one row must be selectable, or the loop never ends.
     */
    private void stepSelection(int n) {
        int n3 = this.selectedRow;
        do {
            if ((n3 += n) == this.cellData.length) {
                n3 = 0;
            }
            if (n3 < 0) {
                n3 = this.cellData.length - 1;
            }
        } while (this.cellData[n3][0] < 0 || this.cellData[n3][2] <= 0);
        this.selectedRow = (byte)n3;
    }

    private void cycleAim(int n) {
        int n2;
        // index 0 is never a target, so wrapping skips it
        if ((n2 = this.selectedTarget + n) == this.targetCount) {
            n2 = 1;
        }
        if (n2 == 0) {
            n2 = this.targetCount - 1;
        }
        while (!this.targetAvailable[n2]) {
            if ((n2 += n) == this.targetCount) {
                n2 = 1;
            }
            if (n2 == 0) {
                n2 = this.targetCount - 1;
            }
        }
        this.selectedTarget = (byte)n2;
    }

    private void setupNode() {
        this.setAction(0, (byte)1);
        this.walking = true;
        this.moving = true;
        this.gameOver = false;
        byte by = this.cellData[this.selectedRow][1];
        short n = this.doorRects[by][1];
        // Door rectangle bytes are a kind index, left x, right x and bottom y, so n2 is the door
        // width.
        int n2 = this.doorRects[by][2] - n;
        if (this.cellData[this.selectedRow][0] == 0) {
            short by2 = this.doorRects[by][0];
            byte by3 = this.doorOffsets[by2];
            byte by4 = this.doorSpacing[by2];
            // A negative door offset keeps the target just below the rectangle and puts the
            // approach point that many pixels above it. A non-negative offset pushes the target
            // down and uses it as the approach point.
            if (by3 < 0) {
                this.targetY = (short)(this.doorRects[by][3] + 1);
                this.approachY = (short)(this.targetY + by3);
            } else {
                this.targetY = (short)(this.doorRects[by][3] + 1 + by3);
                this.approachY = this.targetY;
            }
            if (n2 <= by4) {
                this.targetX = (short)(n + (n2 >> 1));
            } else {
                // snap to the middle of the spacing cell nearest the actor
                int n3 = this.actorX[0] - n;
                // Integer division snaps to a spacing cell. For example, left edge 40, spacing 16
                // and actor x 75 give 40 + 32 + 8 = 80. An actor left of the edge truncates toward
                // zero and lands in the first cell.
                this.targetX = (short)(n + n3 / by4 * by4 + (by4 >> 1));
            }
        } else {
            this.targetX = (short)(n + (n2 >> 1));
            this.targetY = (short)(this.doorRects[by][3] + 1);
            this.approachY = this.targetY;
        }
    }

    /**
     * Save data is read one byte per flag. Any positive byte is true, and zero or negative is
     * false.
     */
    private boolean readBool() {
        ++this.readPos;
        if (this.saveData[this.readPos - 1] > 0) {
            return true;
        }
        return false;
    }

    private boolean[] readBoolArray() {
        // Arrays are stored as a short length, then one byte per element. A zero length returns
        // null rather than an empty array.
        short s = this.readShort();
        if (s == 0) {
            return null;
        }
        boolean[] arrbl = new boolean[s];
        int n = 0;
        int n2 = 0;
        while (n2 < s) {
            byte by = this.saveData[this.readPos];
            ++this.readPos;
            if (by > 0) {
                n = n2;
                arrbl[n] = true;
            } else {
                n = n2;
                arrbl[n] = false;
            }
            ++n2;
        }
        return arrbl;
    }

    private byte[] readByteArray() {
        short s = this.readShort();
        if (s == 0) {
            return null;
        }
        byte[] arrby = new byte[s];
        int n = 0;
        int n2 = 0;
        while (n2 < s) {
            arrby[n] = this.saveData[this.readPos];
            ++this.readPos;
            ++n;
            ++n2;
        }
        return arrby;
    }
}
