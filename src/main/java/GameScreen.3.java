import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    boolean started;
    boolean[] visited;
    boolean[] keyHeld;
    short[] tileIds;
    boolean[] active2;
    boolean paused;
    byte[][] cellData;
    int pageCount;
    int baseFrameCount;
    byte subState;
    byte[] frameCount;
    byte[] actionIds;
    int[] colors;
    boolean done;
    byte[] animFrameIndex;
    short[][][] spriteFrames;
    byte phase;
    byte attackDelta;
    short anchorY;
    // per row: triples of (min x, max x, tag), -1 when free
    short[][] spanRows;
    boolean dirty;
    short lastAnchorY;
    byte gameMode;
    int viewHeight;
    byte[][] tileMap;
    byte[][][] byteCube;
    byte[] layerSpeeds;
    static int floorLevel;
    short[][] doorRects;
    int mapHeight;
    int mapWidth;
    byte[] animTimers;
    byte activeSlot;
    short[] eventIds;
    int rightBound;
    int leftBound;
    short[][] objectShapes;
    byte[][] segmentSlots;
    static short[][] nodePositions;
    byte levelIndex;
    Image[] images;
    int scrollX;
    int maxScrollY;
    byte[] layerOffsets;
    byte[][][] layerFrames;
    int cachedRow;
    byte[] ammoTable;
    int[] velX;
    int[] velY;
    short[][] spriteDefs;
    boolean[] done2;
    byte[] animationFlags;
    short[] entityHealth;
    byte[] animIndex;
    boolean[] flipped;
    byte[] baseSprite;
    byte[] entityRoute;
    byte[][] rowSlots;
    byte[][] alternateSprites;
    byte[] dropTable;
    short[] posX;
    short[] posY;
    static byte[] coinTable;
    byte[] gapTable;
    int screenWidth;
    int[] fixedX;
    short baseX2;
    int[] fixedY;
    short[][][] baseFrames;
    int frameSlotCount;
    static short[][][] extraFrames;
    short[][] iconSprites;
    static int baseOffset;
    long pauseTime;
    int moveEntries;
    byte worldIndex;
    String[] errorLines;
    int cellHeight;
    int cellWidth;

    private void loadLevel3() {
        tileMap = null;
        byte mapId = byteCube[worldIndex][levelIndex][0];
        // At most 256 object records per file; one more overflows this buffer.
        byte[][] objBuffer = new byte[256][];
        int objects = 0;
        byte[] array = readResource("/o" + byteCube[worldIndex][levelIndex][1] + ".png", -1);
        for (int j = 0; j < array.length; ) {
            byte z = array[j++];
            byte uType = array[j++];
            int size;
            if ((z & 0x40) != 0) {
                // Record length including the two header bytes. An animated record has 11 bytes of
                // header and anchor data plus 3 per frame, so uType 2 gives 17. A plain record has
                // 4 header bytes plus 3 per entry, so uType 2 gives 10.
                size = ((uType + 1) * 3) + 8;
            } else {
                size = (uType * 3) + 4;
            }
            objBuffer[objects] = new byte[size];
            objBuffer[objects][0] = z;
            objBuffer[objects][1] = uType;
            for (int k = 2; k < size; k++) {
                objBuffer[objects][k] = array[j++];
            }
            objects++;
        }
        byte[][] a2 = new byte[objects][];
        for (int j = 0; j < objects; j++) {
            int size = objBuffer[j].length;
            a2[j] = new byte[size];
            for (int l = 0; l < size; l++) {
                a2[j][l] = objBuffer[j][l];
            }
        }
        byte[] map = readResource("/" + mapId + "_obj.png", -1);

        int no = map[2] + 1;
        // Top y of span row 0, which puts the last span row one cell above the map bottom. For
        // example, 10 rows of 16 px with map[2] = 19 give 20 rows and floor = 160 - 36 + 1 = 125,
        // so the last row is at y 144.
        int floor = (map[1] * cellHeight) - (no + cellHeight) + 1;
        // Twenty triples fit in each row.
        spanRows = new short[no][60];

        for (int j = 0; j < spanRows.length; j++) {
            for (int k = 0; k < spanRows[0].length; k++) {
                spanRows[j][k] = -1;
            }
        }

        byte numX = map[0];
        byte numY = map[1];

        mapWidth = numX * cellWidth;
        mapHeight = (numY * cellHeight);
        floorLevel = floor;

        tileMap = new byte[numX][numY];
        int cADiff = viewHeight - mapHeight;
        if (cADiff > 0) {
            // A map shorter than the view is centred, and maxScrollY then goes negative.
            baseOffset = (cADiff) >> 1;
        } else {
            baseOffset = 0;
        }
        maxScrollY = -cADiff;
        scrollX = 0;

        int numObjs = (map.length - 3) / 3;
        short map2[][] = new short[numObjs][3];

        objectShapes = new short[numObjs][];
        int r = 3;
        for (int j = 0; j < numObjs; j++) {
            // After the 3-byte header, map entries are (cell x, cell y, type index) triples,
            // scaled to pixels here. Bytes are signed, so cells above 127 come out negative.
            map2[j][0] = (short) ((map[r]) * cellWidth);
            r++;
            map2[j][1] = (short) ((map[r]) * cellHeight);
            r++;
            map2[j][2] = (short) map[r];
            r++;
        }

        byte map3[] = readResource("/" + mapId + "_map.png", -1);

        int bl = 0;
        // The map file is stored row by row, with x varying fastest.
        for (int j = 0; j < tileMap[0].length; j++) {
            for (int l = 0; l < tileMap.length; l++) {
                tileMap[l][j] = map3[bl++];
            }
        }

        // No row index equals Integer.MIN_VALUE.
        cachedRow = Integer.MIN_VALUE;

        int pos2 = 0;
        int gN = 0;
        doorRects = new short[20][];
        moveEntries = 0;

        cellData = new byte[4][6];
        cellData[0][0] = -1;
        cellData[1][0] = -1;
        cellData[2][0] = -1;
        cellData[3][0] = -1;

        cellData[0][4] = -18;
        cellData[1][4] = -18;
        cellData[2][4] = -18;
        cellData[3][4] = -18;

        keyHeld = new boolean[4];
        active2 = new boolean[4];
        visited = new boolean[4];
        tileIds = new short[4];
        tileIds[0] = -1;
        tileIds[1] = -1;
        tileIds[2] = -1;
        tileIds[3] = -1;

        colors = new int[a2.length];
        animFrameIndex = new byte[a2.length];
        frameCount = new byte[a2.length];

        spriteDefs = new short[a2.length][];
        animationFlags = new byte[a2.length];
        eventIds = new short[map2.length];
        segmentSlots = new byte[map2.length][];
        gapTable = new byte[map2.length];

        spriteFrames = new short[a2.length][][];
        done2 = new boolean[a2.length];
        animTimers = new byte[a2.length];

        ammoTable = new byte[map2.length];

        int mN = -1;

        pageCount = 0;
        // Image indices taken from iconSprites[4] must be below 65.
        boolean loadImages[] = new boolean[65];

        short uu1[] = new short[map2.length];
        int uu2 = 0;

        while (++mN != map2.length) {

            short q = map2[mN][2];

            if (pageCount < q) {
                pageCount = q;
            }

            byte[] objData = a2[q];

            r = 0;

            int pos = objData[r++];

            // animated object: colour code, sprite list and frame offsets around a base point
            if ((pos & 0x40) != 0) {

                byte no2 = objData[r++];

                frameCount[q] = no2;

                int size = (no2 + 1) * 2 + 3;
                // Layout: [0] flags, [2] type index, [3] and [4] anchor x and y, then an x, y pair
                // per frame. [1] stays 0.
                objectShapes[mN] = new short[size];
                objectShapes[mN][0] = (short) pos;

                byte occupied = objData[r++];
                byte animation = objData[r++];

                // Animation 5 is kept only when done is set; otherwise it becomes 0.
                if (!done && animation == 5) {
                    animation = 0;
                }

                animationFlags[q] = animation;

                // Bytes are signed; adding 256 reads them as 0..255.
                int v = objData[r++];
                if (v < 0) {
                    v += 256;
                }
                int colourcode = v << 8;

                v = objData[r++];
                if (v < 0) {
                    v += 256;
                }
                colourcode |= v;

                v = objData[r++];
                if (v < 0) {
                    v += 256;
                }
                int low = v << 8;

                v = objData[r++];
                if (v < 0) {
                    v += 256;
                }
                low |= v;

                // Four bytes form one 32-bit value, high byte first: 0x12, 0x34, 0x56, 0x78 give
                // 0x12345678.
                colors[q] = colourcode << 16 | low;

                animFrameIndex[q] = 1;
                objectShapes[mN][2] = q;

                short zx = map2[mN][0];
                short zy = map2[mN][1];

                short iconOffset = (short) objData[r++];
                if (iconOffset < 0) {
                    iconOffset += 256;
                }

                loadImages[iconSprites[4][iconOffset]] = true;

                short animx = (short) (zx + objData[r++]);
                short animy = (short) (zy + objData[r++]);

                // Per-type arrays are indexed by type, so when several objects share a type, the
                // last one placed wins.
                spriteDefs[q] = new short[no2 + 1];
                int spriteDefsItr = 1;
                spriteDefs[q][0] = iconOffset;
                objectShapes[mN][3] = animx;
                objectShapes[mN][4] = animy;

                for (int pa = 5; pa < size; pa++) {

                    short frame = (short) objData[r++];
                    if (frame < 0) {
                        frame += 256;
                    }

                    loadImages[iconSprites[4][frame]] = true;

                    int px = animx + objData[r++];
                    int py = animy + objData[r++];

                    spriteDefs[q][spriteDefsItr++] = frame;
                    objectShapes[mN][pa] = (short) px;
                    pa++;
                    objectShapes[mN][pa] = (short) py;
                }

                if (animation > 4) {
                    // Types with animation above 4 get buildSprite after the images load. A type
                    // used by several objects is queued once per object.
                    uu1[uu2++] = q;
                }

                short q0 = objectShapes[mN][3];
                // Row of the sprite's lower edge relative to floor; a negative value means it lies
                // above the span area.
                short q1 = (short) (objectShapes[mN][4] - floor + iconSprites[3][spriteDefs[q][0]]);
                short width = iconSprites[2][spriteDefs[q][0]];

                if ((pos & 0x3F) != 0) {
                    addRegion(mN, q0, q1 + floor, width, -1);
                }

                // Objects above the span area are forced into the 0x80 group. They get no span in
                // their own row, only a row-0 span tagged 1 when 0x20 is set, and they join
                // eventIds.
                if (q1 < 0) {
                    pos |= 0x80;
                    objectShapes[mN][0] = (short) pos;
                }

                if ((pos & 0x80) == 0 && q1 >= 0) {
                    addSpan(mN, q0, q1, width, occupied);
                } else if ((pos & 0x20) != 0) {
                    addSpan(mN, q0, (short) 0, width, 1);
                }

                if ((pos & 0x80) != 0) {
                    eventIds[pos2++] = (short) mN;
                }

                continue;
            }

            byte no2 = objData[r++];
            int size = no2 * 3 + 3;
            // Layout: [0] flags, [1] entry count, [2] segment group or -1, then (frame, x, y)
            // triples from index 3.
            objectShapes[mN] = new short[size];
            byte occupied = objData[r++];
            ammoTable[mN] = objData[r++];
            objectShapes[mN][0] = (short) pos;
            objectShapes[mN][1] = no2;

            short objX = map2[mN][0];
            short objY = map2[mN][1];

            // each entry: frame, then offsets relative to the previous entry
            for (int s = 3; s < size; s++) {

                short objectFrame = (short) objData[r++];
                if (objectFrame < 0) {
                    objectFrame += 256;
                }
                loadImages[iconSprites[4][objectFrame]] = true;
                // Offsets accumulate. An object at (32, 48) with entry offsets (4, 0) and (8, -2)
                // yields (36, 48) and (44, 46).
                objX += objData[r++];
                objY += objData[r++];

                objectShapes[mN][s] = objectFrame;
                s++;
                objectShapes[mN][s] = objX;
                s++;
                objectShapes[mN][s] = objY;
            }

            short zx = computeSpan(mN);
            // baseX2 must be read after computeSpan, whose return value is the width used below.
            short spanX = baseX2;

            // y of the first entry.
            short top = objectShapes[mN][5];
            short q1 = (short) (top - floor + iconSprites[3][objectShapes[mN][3]]);

            if ((pos & 0x3F) != 0) {
                if ((pos & 0x20) == 0 && (pos & 0x01) != 0) {
                    // With 0x01 set and 0x20 clear, the region starts 3 px below the top and is 3
                    // px shorter than the sprite.
                    addRegion(mN, spanX, top + 3, zx, iconSprites[3][objectShapes[mN][3]] - 3);
                } else {
                    addRegion(mN, spanX, q1 + floor, zx, -1);
                }
            }

            if (q1 < 0) {
                pos |= 0x80;
                objectShapes[mN][0] = (short) pos;
            }

            if ((pos & 0x80) == 0 && q1 >= 0) {
                addSpan(mN, spanX, q1, zx, occupied);
            } else if ((pos & 0x20) != 0) {
                addSpan(mN, spanX, (short) 0, zx, 1);
            }

            if ((pos & 0x80) != 0) {
                eventIds[pos2++] = (short) mN;
            }

            if ((pos & 0x40) == 0 && (pos & 0x06) != 0) {

                objectShapes[mN][2] = (short) gN;

                // One segment per 1.5 cells of width, at least one. With cellWidth 16 and width
                // 100, that gives 100 / 24 = 4 segments and a gap of 100 / 4 + 1 = 26.
                int mue = zx / (cellWidth + (cellWidth >> 1));
                if (mue == 0) {
                    mue = 1;
                }

                gapTable[mN] = (byte) ((zx / mue) + 1);

                segmentSlots[gN] = new byte[mue];

                for (int j = 0; j < mue; j++) {
                    segmentSlots[gN][j] = -1;
                }

                gN++;
                continue;
            }
            objectShapes[mN][2] = -1;
        }

        // eventIds ends with -1.
        eventIds[pos2] = -1;
        // pageCount becomes the highest type index used plus one.
        pageCount++;

        // Rows are sorted before loadLevel2 and the image loading run.
        sortRows();

        if (gameMode != 2) {
            loadLevel2();
        }

        images = null;

        int amt = loadImages.length;
        images = new Image[amt];

        // Image iconSprites[4][1] is loaded on every level.
        loadImages[iconSprites[4][1]] = true;

        for (int q = 0; q < amt; q++) {
            if (loadImages[q]) {

                // Once done is set, images above 59 are not read from file. Instead applyState
                // gets the index and the number of frames, counted from 1 up, that refer to it.
                if (q > 59 && done) {

                    int cnt = 0;
                    int m = iconSprites[0].length;
                    for (int i = 1; i < m; i++) {
                        if (iconSprites[4][i] == q) {
                            cnt++;
                        }
                    }

                    applyState(q, cnt);

                    continue;
                }

                try {

                    String file = "/c" + q + ".png";

                    // Images 0, 2, 5, 63 and 64 get an opaque copy on black; the rest are used as
                    // loaded.
                    if (q > 0 && q != 2 && q != 5 && q != 63 && q != 64) {
                        images[q] = ResourceLoader.loadImage(file);
                    } else {
                        // draw onto an opaque black background
                        Image source = ResourceLoader.loadImage(file);

                        images[q] = Image.createImage(source.getWidth(), source.getHeight());

                        Graphics g = images[q].getGraphics();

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

        if (done) {

            for (int y = 0; y < uu2; y++) {
                buildSprite(uu1[y]);
            }

            // Every entry is marked done, so tickTimers skips all of them.
            for (int q = 0; q < done2.length; q++) {
                done2[q] = true;
            }
        }
    }

    private void resetState3() {
        gameMode = 8;
        errorLines = null;

        pauseTime = 1;
    }

    private void initAnimation() {

        // Once layerFrames exist, only the layer speeds are recomputed, and entry 0 stays 0.
        if (layerFrames != null) {
            int dz = layerSpeeds.length;
            layerSpeeds = null;
            layerSpeeds = new byte[dz];
            for (int q = 1; q < dz; q++) {
                // The width left after the offset is spread over twice the frame count: mapWidth
                // 320, offset 32 and 6 frames give 24. The byte cast wraps results above 127.
                layerSpeeds[q] = (byte) ((mapWidth - layerOffsets[q]) / (layerFrames[q].length << 1));
            }
            return;
        }

        frameSlotCount = 11;

        int cn2 = baseFrames.length;
        int de = extraFrames.length;

        baseFrameCount = cn2;

        // Entry 0 of extraFrames is skipped, giving de - 1 extra entries. Base entries need at
        // least 11 slots and extra entries at least 15.
        short message[][][] = new short[cn2 + de - 1][frameSlotCount][3];

        int n;

        for (n = 0; n < cn2; n++) {
            for (int i = 0; i < 11; i++) {
                message[n][i][0] = baseFrames[n][i][0];
                message[n][i][1] = baseFrames[n][i][1];
                message[n][i][2] = baseFrames[n][i][2];
            }
        }

        // extra frames are appended mirrored vertically: slots 0..4 and slot 14
        int v = 1;

        while (v < de) {

            int q = 0;
            while (q < 5) {
                message[n][q][0] = extraFrames[v][q][0];
                message[n][q][1] = (short) (-extraFrames[v][q][1]);
                message[n][q][2] = extraFrames[v][q][2];
                q++;
            }

            int m = 14;
            while (m < 15) {
                // Slot 14 lands in slot 5; slots 6 to 10 of extra entries stay 0.
                message[n][q][0] = extraFrames[v][m][0];
                message[n][q][1] = (short) (-extraFrames[v][m][1]);
                message[n][q][2] = extraFrames[v][m][2];
                m++;
                q++;
            }

            v++;
            n++;
        }

        buildRleFrames(message);
    }

    /**
     * Steps attackDelta from -1 to 0 to 1 and sets a move target at each step.
     */
    private void updateState() {
        int left;
        int right;
        int w;
        int q1;
        if (flipped[activeSlot]) {
            left = posX[activeSlot];
            w = (dropTable[activeSlot]);

            // Reduces to scrollX + screenWidth, the right screen edge; the other branch uses
            // scrollX as the left edge. q1 then lies w beyond that edge.
            right = left + (screenWidth - (left - scrollX));
            q1 = right + w;

        } else {
            right = posX[activeSlot];
            w = -(dropTable[activeSlot]);

            left = right - (right - scrollX);
            q1 = left + w;
        }
        switch (attackDelta) {
            case -1:
                attackDelta++;

                byte zone = rowSlots[activeSlot][0];

                boolean found = findZone(zone, left, right);

                if (found) {
                    // The search for a free row moves away from the middle: downward from rows at
                    // or below the middle, upward otherwise. It stops at the first row without a
                    // marker.
                    int middle = (spanRows.length >> 1);
                    int d;
                    if (middle <= zone) {
                        d = 1;
                    } else {
                        d = -1;
                    }
                    int t = zone + d;
                    while (hasMarker(t)) {
                        t += d;
                    }

                    int edge;
                    if (w > 0) {
                        edge = rightBound;
                    } else {
                        edge = leftBound;
                    }

                    // Returns with attackDelta at 0, so the next call runs case 0.
                    setVelocityTo(activeSlot, edge - w, t + floorLevel);
                    return;
                }
                // falls through

            case 0:

                // When no zone is found, both steps run in one call and attackDelta ends at 1.
                attackDelta++;
                setVelocityTo(activeSlot, q1, posY[activeSlot]);
                break;

            default:
                break;
        }
    }

    /**
     * Places unit k2 beside unit 0, on the side k2 already stands on, spaced by both dropTable
     * values. For example, unit 0 at 100 with 8 and k2 at 50 with 6 give 86.
     */
    private void placeUnit(int k2) {

        byte state_k0 = actionIds[0];
        short k3x = posX[0];
        short c3x = posX[k2];
        byte w_k0 = dropTable[0];
        byte w_c3 = dropTable[k2];
        int k5x;
        if (c3x < k3x) {
            k5x = k3x - w_k0 - w_c3;
        } else {
            k5x = k3x + w_k0 + w_c3;
        }

        // The unit moves to the other side if it would leave the map. The right-edge check runs
        // last and wins if both sides fail.
        if (k5x - w_c3 < 0) {
            k5x = k3x + w_k0 + w_c3;
        }
        if (k5x + w_c3 > mapWidth) {
            k5x = k3x - w_k0 - w_c3;
        }

        if (state_k0 != 4) {
            boolean found = true;
            byte d = rowSlots[0][0];

            int min3 = k5x - w_c3;
            int max3 = k5x + w_c3;

            int r = 0;
            int l = spanRows[0].length;
            while (r < l) {
                short min1 = spanRows[d][r];
                r++;
                if (min1 < 0) {
                    r++;
                    r++;
                    continue;
                }
                short max1 = spanRows[d][r];
                r++;
                short tag = spanRows[d][r];
                r++;

                // Spans tagged 1000 to 1999 do not block placement.
                if (tag < 1000 || tag >= 2000) {
                    // Inclusive interval overlap.
                    if ((min3 <= min1 && max3 >= min1) || (min3 <= max1 && max3 >= max1) || (min3 >= min1 && max3 <= max1) || (min3 <= min1 && max3 >= max1)) {
                        found = false;
                        break;
                    }
                }
            }
            // If unit 0's row is clear, k2 takes unit 0's y. Otherwise k2 keeps its own y and
            // applyState(0, 1) runs.
            if (found) {
                setVelocityTo(k2, k5x, posY[0]);
                anchorY = posY[0];
                lastAnchorY = anchorY;
            } else {

                anchorY = posY[k2];
                lastAnchorY = anchorY;
                setVelocityTo(k2, k5x, anchorY);
                applyState(0, (byte) 1);
            }

        } else {

            byte door = entityRoute[0];
            short ly = doorRects[door][3];
            short k3y = posY[0];

            // y is at least the door rect's [3] value plus 2.
            if (ly > k3y) {
                setVelocityTo(k2, k5x, ly + 2);
            } else {
                setVelocityTo(k2, k5x, k3y);
            }
        }

        applyState(k2, (byte) 1);
    }

    private void setVelocityTo(int e, int dx2, int dy2) {

        short dx1 = posX[e];
        short dy1 = posY[e];

        // Clamped only at the last span row.
        if (dy2 - floorLevel >= spanRows.length) {
            dy2 = (spanRows.length - 1 + floorLevel);
        }

        int dx = dx2 - dx1;
        int dy = dy2 - dy1;

        // number of steps: the larger of |dx| / 3 and |dy| / 2
        int t = (dx / 3);
        // For example, dx 30 and dy -8 give max(10, 4) = 10 steps, velX = 3 << 16 and velY =
        // -52428, about -0.8 px. Division truncates, so |dx| < 3 with |dy| < 2 gives 0 steps.
        if (t < 0) {
            t = -t;
        }
        int e2 = (dy / 2);
        if (e2 < 0) {
            e2 = -e2;
        }
        if (t > e2) {
            e2 = t;
        }

        int m = e2;

        // The byte cast wraps step counts above 127; setPathTarget stores them without it.
        entityHealth[e] = (short) (byte) m;

        // With no steps, velocity, fixed position and facing keep their old values.
        if (m == 0) {
            return;
        }

        // 16.16 fixed-point step per tick
        if (dx == 0) {
            velX[e] = 0;
        } else {
            // dx and dy must stay within ±32767 for the shift to fit an int.
            velX[e] = (dx << 16) / m;
        }

        if (dy == 0) {
            velY[e] = 0;
        } else {
            velY[e] = (dy << 16) / m;
        }

        // Facing changes only on horizontal movement; true means moving right.
        if (dx > 0) {
            flipped[e] = true;
        } else if (dx < 0) {
            flipped[e] = false;
        }

        fixedX[e] = (dx1 << 16);
        fixedY[e] = (dy1 << 16);
    }

    /**
     * Same step calculation as setVelocityTo, aimed at node k and without row clamping. A negative
     * k takes the current node of the entity's route in alternateSprites.
     */
    private void setPathTarget(int i, int k) {

        short dx1 = posX[i];
        short dy1 = posY[i];
        if (k < 0) {
            k = alternateSprites[i][animIndex[i]];
        }

        short dx2 = nodePositions[k][0];
        short dy2 = nodePositions[k][1];

        int dx = dx2 - dx1;
        int dy = dy2 - dy1;

        int t = (dx / 3);
        if (t < 0) {
            t = -t;
        }
        int e2 = (dy / 2);
        if (e2 < 0) {
            e2 = -e2;
        }
        if (t > e2) {
            e2 = t;
        }

        int m = e2;

        entityHealth[i] = (short) m;

        if (m == 0) {
            return;
        }

        if (dx == 0) {
            velX[i] = 0;
        } else {
            velX[i] = (dx << 16) / m;
        }

        if (dy == 0) {
            velY[i] = 0;
        } else {
            velY[i] = (dy << 16) / m;
        }

        if (dx > 0) {
            flipped[i] = true;
        } else if (dx < 0) {
            flipped[i] = false;
        }

        fixedX[i] = (dx1 << 16);
        fixedY[i] = (dy1 << 16);
    }

    /**
     * Moves n only if every row from its current row to the target row, both included, has no
     * tag-1000 span overlapping n's extent. Returns false and leaves n in place otherwise.
     */
    private boolean tryMoveTo(int n, int dx2, int dy2) {

        // Rows are relative to floorLevel, and both must fall inside spanRows.
        int sy = dy2 - floorLevel;
        int ey = posY[n] - floorLevel;

        int d;
        if (sy - ey < 0) {
            d = -1;
        } else {
            d = 1;
        }

        int stop = sy + d;

        int assm4 = dx2 - dropTable[n];
        int asse4 = dx2 + dropTable[n];

        // blocked if any row on the way holds an overlapping span tagged 1000
        for (int i = ey; i != stop; i += d) {
            for (int j = 0; j < spanRows[0].length; j += 3) {
                short occupied = spanRows[i][j + 2];
                if (occupied == 1000) {
                    short assm1 = spanRows[i][j];
                    short asse1 = spanRows[i][j + 1];

                    // These three cases cover every inclusive overlap.
                    if ((assm4 >= assm1 && assm4 <= asse1)
                            || (asse4 >= assm1 && asse4 <= asse1)
                            || (assm1 >= assm4 && assm1 <= asse4)) {
                        return false;
                    }
                }
            }
        }

        posX[n] = (short) dx2;
        posY[n] = (short) dy2;
        // Occupancy is rebuilt only after the position is set.
        clearOccupancy(n);
        return true;
    }

    /**
     * rowSlots[n] holds the row and offset of n's triple. The old triple is cleared before
     * addRowEntry(n) runs.
     */
    private void clearOccupancy(int n) {
        byte record = rowSlots[n][0];
        int k = rowSlots[n][1];
        spanRows[record][k] = -1;
        k++;
        spanRows[record][k] = -1;
        k++;
        spanRows[record][k] = -1;
        addRowEntry(n);
    }

    private void tickTimers() {
        if (!done) {
            return;
        }

        int q = done2.length;
        for (int i = 0; i < q; i++) {
            if (!done2[i]) {

                // Every 8th tick, an entry not yet done gets setHighlight and its count restarts.
                animTimers[i]++;
                if (animTimers[i] == 8) {
                    animTimers[i] = 0;

                    setHighlight(i, true);
                }
            }
        }
    }

    private void advancePath(int x) {

        byte i = alternateSprites[x][animIndex[x]];

        // The route index advances whether or not the move is blocked.
        tryMoveTo(x, nodePositions[i][0], nodePositions[i][1]);

        animIndex[x]++;
        if (animIndex[x] < alternateSprites[x].length) {

            setPathTarget(x, -1);

        } else {
            // At the end of the route, the last node becomes baseSprite, and coinTable records x
            // at that node.
            baseSprite[x] = i;
            coinTable[i] = (byte) x;
        }
    }

}
