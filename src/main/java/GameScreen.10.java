/*
 * Screen of game.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    boolean paused;
    boolean[] visited;
    boolean[] keyHeld;
    short[] tileIds;
    boolean[] active2;
    boolean gameOver;
    byte[][] cellData;
    byte phase3;
    byte difficulty;
    byte direction;
    byte lastKey2;
    byte[][] bodyParts;
    boolean[] enabled;
    byte[] buffer;
    byte[] colorMap;
    short[] moveX;
    boolean dirty;
    int score;
    short lengthShort;
    byte mode;
    boolean dirty2;
    short offsetX;
    short offsetY;
    int baseX;
    int baseY;
    int baseZ;

    /**
     * When the first flag is set, the state is not written.
     */
    static boolean[] flags;

    boolean autoMode;
    boolean hidden;
    static byte[][] levelCache;
    static byte[][] spriteNames;
    static byte[][][] animFrames2;
    String[] labels;
    int lineCount;
    int lineIndex;
    static byte[][] dialogText;
    byte[][][] animFrames4;

    /**
     * Current dialog, -1 when none.
     */
    byte currentDialog;

    byte activeSlot;
    static byte[] bonusTable;
    byte animPhase;
    byte animStep;
    byte attackDelta;
    byte gameStage;
    boolean dragging;
    boolean introShown;
    boolean clearAll;
    short cursorX;
    short centerX;
    short baseLife;
    int frameLimit;
    short cursorY;
    byte phase;
    byte nextPhase;
    byte[][] animFrames;
    boolean busyFlag;
    int viewHeight;
    int actionDuration;
    byte subStage;
    byte extraState;
    int scrollOffset;
    static boolean[] solid;
    static boolean[][] solidRows;
    short[][] boardRects;
    byte[][] entityStates;
    byte[][] bonusRows;
    byte bonusState;
    boolean dirty3;
    byte heroState;
    boolean checkCollide;
    short bonusX;
    boolean bossActive;
    boolean demoMode;
    int savedProgress;
    int progress;
    int screenHeight;
    boolean bonusActive;
    boolean aiming;
    int elapsed;
    int levelTime;
    byte[][] abilityLimits;
    int mapWidth;
    byte eventState;
    boolean canAct;
    int animCode;
    short cursorTarget;
    int actionCode;
    int actionVariant;
    byte statusCode;
    byte activeSlot2;
    short[][] paletteTable;
    byte phase2;
    byte[][] abilityTable;
    boolean eventDone;
    byte sceneIndex;
    byte triggerState;

    /**
     * Which entity stands on each cell, -1 when free.
     */
    byte[][] occupancy;

    boolean ended;
    boolean dialogClosed;
    static short[][] nodePositions;
    static byte[] defaultSlots;

    /**
     * Level number. First level has number 0.
     */
    byte levelIndex;

    static byte[][] buttonTable;
    boolean facingLeft;
    byte areaIndex;
    byte actionType;
    short savedX;
    byte roomIndex;

    /**
     * Script bytecode of each group.
     */
    static byte[][] groupScripts;

    int scrollX;
    int cameraY;
    static boolean initialized2;
    byte animationCounter;
    int barHeight;
    boolean busy;
    int[][] entityTicks;
    int[][] colOffsetBanks;
    boolean compact;
    byte[] actionCodes;
    byte[][] entityTypes;
    byte[][][][] animationData;
    byte[] levelFlags;
    byte[] actionQueue;
    byte[] levelState;
    short[][] boxTable;
    byte[] animIndex;
    byte[][] entityActions;
    boolean[][] entityActive;
    boolean[][] entityVisible;
    byte[][] bulletRows;
    byte[] baseSprite;
    byte[][] entityTimers;
    byte[][] entityCells;
    byte[][][] animStateBanks;
    byte[][] entityRows;
    boolean[] active;
    byte[][] entityPhases;
    byte[][] alternateSprites;
    byte[][][] animSeqBanks;
    byte[] itemCounts;
    short[][] pairRows;
    byte[][] entityDirections;
    byte[][] entityModes;
    short[] posX;
    short[][] entityX;
    short[] posY;
    short[][] entityY;
    static byte[] coinTable;
    boolean confirmed;
    boolean hardMode2;

    /**
     * Gap between tiles in scrolling units.
     */
    byte[] gapTable;

    boolean levelCleared;
    int screenWidth;
    int rangeTolerance;
    int[][] countRows;
    short defaultScore;
    int[][] colIndexBanks;
    short[][] iconSprites;
    static int baseOffset;
    short[][] extraSizes;
    BitmapFont font;
    byte selectedRow;
    byte storyStep;
    /**
     * serializeState uses this as the write cursor into data.
     */
    int readPos;
    byte saveVersion;

    /**
     * Byte buffer the game state is written to.
     */
    byte[] data;

    /**
     * Shake animation offset.
     */
    int shakeX;
    /**
     * Shake animation offset.
     */
    int shakeY;

    int scrollXPx;
    int cellHeight;

    /**
     * Writes the game state to the byte buffer.
     */
    private void serializeState() {
        // When flags[0] is set, data is left untouched, including the version bytes, and phase and
        // savedProgress are not updated either.
        if (flags[0]) {
            return;
        }
        // data[0] holds the highest version ever written into this buffer, and data[1] the version
        // of this write.
        if (data[0] < saveVersion) {
            data[0] = saveVersion;
        }
        data[1] = saveVersion;
        data[2] = levelIndex;
        // Writing also commits the pending phase, so saving changes phase as a side effect.
        phase = nextPhase;
        data[3] = phase;
        data[4] = difficulty;
        data[5] = direction;
        // Bytes 0 to 5 are a fixed header. From here readPos is the write cursor and ends as the
        // total length written. Nothing checks bounds, so data must be large enough for the whole
        // record.
        readPos = 6;

        savedProgress = progress;
        writeInt(savedProgress);

        writeBoolean(compact);

        writeInt(levelTime);
        writeInt(lineCount);
        writeInt(elapsed);

        writeInt(lineIndex);
        writeInt(barHeight);
        data[readPos] = lastKey2;
        readPos++;
        // Group and member counts are stored as single bytes and must stay at most 127, because
        // the cast wraps larger values.
        byte length = (byte) entityTypes.length;
        data[readPos] = length;
        readPos++;
        byte[] leng = new byte[length];
        for (int i = 0; i < length; i++) {
            // A null group is written as 0 members. Its per-member arrays are then never read, but
            // its animFrames2 and solidRows entries still are.
            if (entityTypes[i] == null) {
                leng[i] = 0;
            } else {
                leng[i] = (byte) entityTypes[i].length;
            }
        }
        // All counts come before any group body, so a reader can allocate every group before
        // reading fields.
        for (int i = 0; i < length; i++) {
            data[readPos] = leng[i];
            readPos++;
        }
        for (int i = 0; i < length; i++) {
            writeByteMatrix(animFrames2[i]);
            writeBooleans(solidRows[i]);
            // The per-member field order and widths here are the record format: 11 bytes, 2
            // booleans, 4 shorts, 4 ints and 3 byte arrays. A reader must use the same order.
            for (int j = 0; j < leng[i]; j++) {
                data[readPos] = entityTypes[i][j];
                readPos++;
                data[readPos] = bodyParts[i][j];
                readPos++;
                data[readPos] = entityStates[i][j];
                readPos++;
                data[readPos] = bonusRows[i][j];
                readPos++;
                data[readPos] = animFrames[i][j];
                readPos++;
                data[readPos] = entityDirections[i][j];
                readPos++;
                data[readPos] = entityActions[i][j];
                readPos++;
                data[readPos] = entityPhases[i][j];
                readPos++;
                data[readPos] = entityTimers[i][j];
                readPos++;
                data[readPos] = bulletRows[i][j];
                readPos++;
                data[readPos] = entityModes[i][j];
                readPos++;
                writeBoolean(entityVisible[i][j]);
                writeBoolean(entityActive[i][j]);
                writeShort(entityX[i][j]);
                writeShort(entityY[i][j]);
                writeShort(boxTable[i][j]);
                writeShort(pairRows[i][j]);
                writeInt(entityTicks[i][j]);
                writeInt(colOffsetBanks[i][j]);
                writeInt(countRows[i][j]);
                writeInt(colIndexBanks[i][j]);
                writeBytes(animSeqBanks[i][j]);
                writeBytes(animStateBanks[i][j]);
                writeBytes(animFrames4[i][j]);
            }
        }
        writeBoolean(busyFlag);
        writeBoolean(aiming);
        writeBoolean(busy);
        writeBoolean(confirmed);

        writeInt(actionCode);
        writeInt(animCode);
        writeInt(actionVariant);
        writeInt(actionDuration);
        writeInt(viewHeight);
        // Only the low 8 bits of scrollOffset and frameLimit are kept, so they must stay within
        // -128..127.
        data[readPos] = (byte) scrollOffset;
        readPos++;
        data[readPos] = (byte) frameLimit;
        readPos++;
        writeBoolean(clearAll);
        writeBoolean(dragging);
        writeBoolean(hidden);
        writeBoolean(dialogClosed);
        writeBoolean(introShown);
        writeBoolean(ended);
        data[readPos] = currentDialog;
        readPos++;
        data[readPos] = selectedRow;
        readPos++;
        writeBooleans(keyHeld);
        writeBooleans(visited);
        writeBooleans(active2);
        writeShorts(tileIds);
        writeByteMatrix(cellData);
        writeBooleans(enabled);
        writeBytes(colorMap);
        writeBytes(buffer);
        writeShorts(moveX);
        // The record length varies here: two cell bytes of entity 0 when actionCodes[0] is 9,
        // otherwise a single -1.
        if (actionCodes[0] == 9) {
            data[readPos] = entityCells[0][0];
            readPos++;
            data[readPos] = entityCells[0][1];
            readPos++;
        } else {
            data[readPos] = -1;
            readPos++;
        }
        writeShort(centerX);
        writeShort(baseLife);
        writeShort(defaultScore);
        writeBoolean(gameOver);
        writeBoolean(bonusActive);
        data[readPos] = sceneIndex;
        readPos++;
        data[readPos] = activeSlot;
        readPos++;
        data[readPos] = phase2;
        readPos++;
        data[readPos] = eventState;
        readPos++;
        data[readPos] = animStep;
        readPos++;
        data[readPos] = animPhase;
        readPos++;
        data[readPos] = heroState;
        readPos++;
        data[readPos] = areaIndex;
        readPos++;
        data[readPos] = actionType;
        readPos++;
        data[readPos] = activeSlot2;
        readPos++;
        data[readPos] = mode;
        readPos++;
        data[readPos] = gameStage;
        readPos++;
        data[readPos] = animationCounter;
        readPos++;
        data[readPos] = bonusState;
        readPos++;
        data[readPos] = subStage;
        readPos++;
        data[readPos] = roomIndex;
        readPos++;
        data[readPos] = attackDelta;
        readPos++;
        data[readPos] = statusCode;
        readPos++;
        writeByteMatrix(abilityTable);
        writeByteMatrix(abilityLimits);
        writeBoolean(eventDone);
        writeBoolean(canAct);
        writeBoolean(dirty3);
        writeBoolean(dirty);
        writeBoolean(checkCollide);
        writeBoolean(levelCleared);
        writeBoolean(bossActive);
        writeBoolean(dirty2);
        writeBoolean(facingLeft);

        writeShort(savedX);
        writeShort(offsetY);
        writeShort(lengthShort);
        writeShort(offsetX);
        writeShort(cursorY);
        writeShort(bonusX);
        writeShort(cursorX);

        writeInt(baseY);
        writeInt(baseZ);
        writeInt(score);
        writeInt(baseX);

        data[readPos] = triggerState;
        readPos++;
        writeShort(cursorTarget);
        writeBoolean(paused);
        writeBoolean(autoMode);
        writeBoolean(hardMode2);

        writeBooleans(active);

        writeBytes(itemCounts);
        writeBytes(actionQueue);
        writeBytes(levelFlags);
        data[readPos] = extraState;
        readPos++;
        data[readPos] = storyStep;
        readPos++;
        writeBytes(levelState);
    }

    /**
     * Runs the script of every group that has at least one present member.
     */
    private void runScripts() {
        final int length = nodePositions.length;
        final int groups = groupScripts.length;
        final boolean[] lookable = new boolean[groups];
        byte[] first = new byte[groups];
        // A node counts as present while coinTable holds an entity index >= 0. Each group, keyed
        // by nodePositions[i][3], remembers its lowest-index present node. Groups with none are
        // skipped entirely.
        for (int i = 0; i < length; i++) {
            if (coinTable[i] >= 0) {
                short j = nodePositions[i][3];
                if (!lookable[j]) {
                    lookable[j] = true;
                    first[j] = (byte) i;
                }
            }
        }
        for (int i = 0; i < groups; i++) {
            if (!lookable[i]) {
                continue;
            }
            byte firstMember = first[i];
            //All members of the group of the first member.
            byte[] related = null;
            int relatedLength = 0;
            byte q = defaultSlots[firstMember];
            // With a negative slot, related stays null and relatedLength is 0. Member loops then
            // do nothing and term 0 of opcode 7 is true, but opcode 19 would throw.
            if (q >= 0) {
                related = levelCache[q];
                relatedLength = related.length;
                byte[] tmp = new byte[relatedLength - 1];
                int m2 = 0;
                for (int m = 0; m < relatedLength; m++) {
                    byte m2L = related[m];
                    if (firstMember != m2L) {
                        tmp[m2] = m2L;
                        m2 = m2 + (byte) 1;
                    }
                }
            }
            byte[] j2 = groupScripts[i];
            int currentByte = 0;
            boolean[] high = null;
            boolean useLoops = true, compare = false;
            // A script must end with opcode 4, since nothing checks its length and running past
            // the end throws ArrayIndexOutOfBoundsException. Each opcode reads its own operands
            // and advances currentByte, so operand counts must match exactly.
            while (useLoops) {
                byte firstByte = j2[currentByte];
                currentByte = currentByte + (byte) 1;
                switch (firstByte) {
                    case 0: {
                        //Remove all present members.
                        for (int m = 0; m < relatedLength; m++) {
                            byte m2 = related[m];
                            byte q2 = coinTable[m2];
                            if (q2 < 0) {
                                continue;
                            }
                            short o = nodePositions[m2][2];
                            animIndex[q2] = 0;
                            alternateSprites[q2] = buttonTable[dialogText[o][bonusTable[o]]];
                            setPathTarget((int) q2, -1);
                            setAction(q2, (byte) 1);
                            // This must run before the next line, because it indexes baseSprite by
                            // the entity that coinTable still holds.
                            baseSprite[coinTable[m2]] = -1;
                            coinTable[m2] = -1;
                        }
                    }
                    break;
                    case 1: {
                        byte m1 = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte q2 = coinTable[m1];
                        if (q2 < 0) {
                            break;
                        }
                        short o = nodePositions[m1][2];
                        animIndex[q2] = 0;
                        alternateSprites[q2] = buttonTable[dialogText[o][bonusTable[o]]];
                        setPathTarget((int) q2, -1);
                        setAction(q2, (byte) 1);
                        baseSprite[coinTable[m1]] = -1;
                        coinTable[m1] = -1;
                    }
                    break;
                    case 2: {
                        //countNow--.
                        byte k = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        if (spriteNames[k][0] > 0) {
                            spriteNames[k][0]--;
                        }
                    }
                    break;
                    case 3: {
                        //Skip the block when the condition is false.
                        byte r = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte m2 = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        // high must have been sized by opcode 6 before this; while it is still
                        // null this throws. compare records whether the block was skipped, so a
                        // following 13 can act on it.
                        compare = !high[r];
                        if (compare) {
                            currentByte = currentByte + m2;
                        }
                    }
                    break;
                    case 4: {
                        useLoops = false;
                    }
                    break;
                    case 5: {
                        //countNow++ up to countMax.
                        byte k = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        if (spriteNames[k][0] != spriteNames[k][1]) {
                            spriteNames[k][0]++;
                        }
                    }
                    break;
                    case 6: {
                        byte high2 = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        high = new boolean[high2];
                    }
                    break;
                    case 7: {
                        //Evaluates a condition into high[m].
                        byte m = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        high[m] = false;
                        byte combine = 0;
                        // Terms are read until the connector byte is -1. Each term is its opcode
                        // and operands, then an optional -64 that negates it, then the connector
                        // for the next term (0 or, 1 and, 2 xor). Because high[m] starts false and
                        // the first connector is or, the first term's value is taken as it is. For
                        // example, 7, m, 0, 1, 3, ii, -1 sets high[m] to "all members present and
                        // solid[ii]".
                        while (combine != -1) {
                            boolean compare2 = false;
                            byte c = j2[currentByte];
                            currentByte = currentByte + (byte) 1;
                            switch (c) {
                                case 0: {
                                    //True when all members are still present.
                                    int m2;
                                    for (m2 = 0; m2 < relatedLength; m2++) {
                                        byte q2 = related[m2];
                                        if (coinTable[q2] < 0) {
                                            break;
                                        }
                                    }
                                    if (m2 == relatedLength) {
                                        compare2 = true;
                                    }
                                }
                                break;
                                case 1: {
                                    //countNow equals countMax.
                                    byte k = j2[currentByte];
                                    currentByte = currentByte + (byte) 1;
                                    if (spriteNames[k][0] == spriteNames[k][1]) {
                                        compare2 = true;
                                    }
                                }
                                break;
                                case 2: {
                                    m = j2[currentByte];
                                    currentByte = currentByte + (byte) 1;
                                    compare2 = high[m];
                                }
                                break;
                                case 3: {
                                    byte ii = j2[currentByte];
                                    currentByte = currentByte + (byte) 1;
                                    compare2 = solid[ii];
                                }
                                break;
                                case 4: {
                                    //Looks for a free cell under the first member.
                                    byte q2 = coinTable[firstMember];
                                    short xC = posX[q2];
                                    int rows = entityRows[q2][0];
                                    compare2 = false;
                                    boolean found = false;
                                    // Rows are scanned from the entity's row down to 0. Each
                                    // boardRects row is a list of (fromX, toX, index) triples, so
                                    // its length must be a multiple of 3 and at least that of row
                                    // 0. An index outside 0..999 means no platform and that triple
                                    // is skipped; the loop's own increment supplies the third
                                    // step.
                                    for (; rows >= 0; rows--) {
                                        for (int columns = 0; columns < boardRects[0].length; columns++) {
                                            short dotLevelIndex = boardRects[rows][columns + 2];
                                            if (dotLevelIndex <= 999 && dotLevelIndex >= 0) {
                                                short fromX = boardRects[rows][columns];
                                                columns = columns + 1;
                                                short toX = boardRects[rows][columns];
                                                columns = columns + 1;
                                                if (xC >= fromX && xC <= toX) {
                                                    found = true;
                                                    if (gapTable[dotLevelIndex] != 0) {
                                                        // The column is the offset from the triple's left
                                                        // edge in gap units. For example, fromX 40, xC 100
                                                        // and gap 16 give column 3. A gap of 0 ends the
                                                        // search with the term false.
                                                        int newColumn = (xC - fromX) / gapTable[dotLevelIndex];
                                                        short newRow = paletteTable[dotLevelIndex][2];
                                                        byte other = occupancy[newRow][newColumn];
                                                        // An occupied cell also ends the search, because
                                                        // found is already true, so lower rows are not
                                                        // tried.
                                                        if (other >= 0 && other != q2) {
                                                            //Cell is taken by another entity.
                                                            break;
                                                        }
                                                        compare2 = true;
                                                        entityCells[q2][0] = (byte) newRow;
                                                        entityCells[q2][1] = (byte) newColumn;
                                                        entityCells[q2][2] = (byte) dotLevelIndex;
                                                    }
                                                    break;
                                                }
                                            } else {
                                                columns = columns + 2;
                                            }
                                        }
                                        if (found) {
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 5: {
                                    byte m1 = coinTable[firstMember];
                                    // Entity index 0 gives false here; only indices above 0 count.
                                    if (m1 > 0) {
                                        compare2 = true;
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                            c = j2[currentByte];
                            currentByte = currentByte + (byte) 1;
                            //NOT sign.
                            if (c == -64) {
                                compare2 = !compare2;
                                c = j2[currentByte];
                                currentByte = currentByte + (byte) 1;
                            }
                            //0 - or, 1 - and, 2 - xor.
                            switch (combine) {
                                case 0: {
                                    high[m] = high[m] | compare2;
                                }
                                break;
                                case 1: {
                                    high[m] = high[m] & compare2;
                                }
                                break;
                                case 2: {
                                    high[m] = high[m] ^ compare2;
                                }
                                break;
                                default:
                                    break;
                            }
                            combine = c;
                        }
                    }
                    break;
                    case 8: {
                        //countNow=0.
                        byte k = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        spriteNames[k][0] = 0;
                    }
                    break;
                    case 9: {
                        byte m = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        for (int j3 = 0; j3 < relatedLength; j3++) {
                            byte q2 = related[j3];
                            short ok = nodePositions[q2][2];
                            bonusTable[ok] = m;
                        }
                    }
                    break;
                    case 10: {
                        byte ccM = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte nV = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        short o2 = nodePositions[ccM][2];
                        bonusTable[o2] = nV;
                    }
                    break;
                    case 11: {
                        byte e = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        for (int j3 = 0; j3 < relatedLength; j3++) {
                            byte q2 = related[j3];
                            byte m1 = coinTable[q2];
                            if (m1 >= 0) {
                                setAction(m1, e);
                            }
                        }
                    }
                    break;
                    case 12: {
                        byte qW = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte qQ = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        byte m1 = coinTable[qW];
                        if (m1 < 0) {
                            break;
                        }
                        setAction(m1, qQ);
                    }
                    break;
                    case 13: {
                        //Skip the else block when the condition was true.
                        byte skip = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        if (!compare) {
                            currentByte = currentByte + skip;
                        }
                        compare = false;
                    }
                    break;
                    case 14: {
                        byte k = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        solid[k] = !solid[k];
                    }
                    break;
                    case 15: {
                        byte m = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        short ok = nodePositions[firstMember][2];
                        bonusTable[ok] = m;
                    }
                    break;
                    case 16: {
                        byte m = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        setAction(coinTable[firstMember], m);
                    }
                    break;
                    case 17: {
                        // There is no presence check here, so the first member must still be
                        // present or the -1 index throws.
                        byte q2 = coinTable[firstMember];
                        short o = nodePositions[firstMember][2];
                        animIndex[q2] = 0;
                        alternateSprites[q2] = buttonTable[dialogText[o][bonusTable[o]]];
                        setPathTarget((int) q2, -1);
                        setAction(q2, (byte) 1);
                        baseSprite[coinTable[firstMember]] = -1;
                        coinTable[firstMember] = -1;
                    }
                    break;
                    case 18: {
                        //countNow++ with wrap to 0.
                        byte k = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        spriteNames[k][0]++;
                        if (spriteNames[k][0] >= spriteNames[k][1]) {
                            spriteNames[k][0] = 0;
                        }
                    }
                    break;
                    case 19: {
                        byte k = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        // From here on, every first-member opcode (15, 16, 17, 20, 21, 24 and
                        // terms 4 and 5) works on related[countNow]. countNow must be below
                        // related.length.
                        firstMember = related[spriteNames[k][0]];
                    }
                    break;
                    case 20: {
                        byte k = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        short ok = nodePositions[firstMember][2];
                        bonusTable[ok] = spriteNames[k][0];
                    }
                    break;
                    case 21: {
                        byte q2 = coinTable[firstMember];
                        occupancy[entityCells[q2][0]][entityCells[q2][1]] = -1;
                        clearOccupancy(q2);
                    }
                    break;
                    case 22: {
                        byte k = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        solid[k] = false;
                    }
                    break;
                    case 23: {
                        byte k = j2[currentByte];
                        currentByte = currentByte + (byte) 1;
                        solid[k] = true;
                    }
                    break;
                    case 24: {
                        //Places the entity on its cell, using the cell's height for a moment.
                        byte qF = coinTable[firstMember];
                        // entityCells[qF] must hold row, column and platform index, as term 4
                        // stores them.
                        occupancy[entityCells[qF][0]][entityCells[qF][1]] = qF;
                        byte k = entityCells[qF][2];
                        short yC = posY[qF];
                        posY[qF] = (short) (paletteTable[k][5] + iconSprites[3][paletteTable[k][3]]);
                        clearOccupancy(qF);
                        posY[qF] = yC;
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
        if (initialized2) {
            //Follow the running scroll until it reaches the hero.
            advanceSequence();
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
        if (scrollX + screenWidth > mapWidth) {
            scrollX = mapWidth - screenWidth;
        }
        // While baseOffset is above 0, cameraY keeps its previous value.
        if (baseOffset > 0) {
            return;
        }
        // This aligns posY[0] + cellHeight with the screen's bottom edge. For example, posY 300,
        // cellHeight 16 and screenHeight 208 give 108. Only the top is clamped.
        cameraY = posY[0] + cellHeight - screenHeight;
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    private void clearDialog() {
        currentDialog = -1;
        dialogClosed = true;

        findFirstActive();
    }

    /**
     * Opens a text box for animationData[code], where a negative action picks a random variant. It
     * sets the busy flags and resets scrolling.
     */
    private void startAction(int code, int action) {
        busyFlag = true;
        aiming = false;
        busy = true;
        confirmed = true;

        this.actionCode = code;
        animCode = 166;
        if (action >= 0) {
            this.actionVariant = action;
        } else {
            this.actionVariant = nextRandom(animationData[this.actionCode].length);
        }
        actionDuration = screenHeight;

        viewHeight = extraSizes[3][animCode];

        scrollOffset = 0;
        // This is the number of lines that fit in two thirds of the box less 2 pixels. For
        // example, viewHeight 90 and line height 12 give (90 - 30 - 2) / 12 = 4.
        frameLimit =
                (((viewHeight - (viewHeight / 3)) - 2) /
                        font.getLineHeight());
        //If there are not enough lines.
        final int length = animationData[this.actionCode][this.actionVariant].length;

        if (frameLimit > length) {
            frameLimit = length;
        }

        // Only an explicit variant 0 of code 5 triggers this. A randomly picked 0 does not, since
        // action is still negative.
        if (code == 5 && action == 0) {
            demoMode = true;
            playSoundEffect(4);

            // frameLimit is already computed, so the extra line only enlarges the box.
            viewHeight = viewHeight + font.getLineHeight() + 2;
        }
    }

    /**
     * Same as startAction, but the box size comes from entry 180 and there is no 2-pixel margin.
     * For example, viewHeight 90 and line height 12 give 5 lines.
     */
    private void startMotion(int code, int action) {
        busyFlag = true;
        aiming = false;
        busy = true;
        confirmed = true;

        this.actionCode = code;
        animCode = 180;
        if (action >= 0) {
            this.actionVariant = action;
        } else {
            this.actionVariant = nextRandom(animationData[this.actionCode].length);
        }
        actionDuration = screenHeight;

        viewHeight = extraSizes[3][animCode];

        scrollOffset = 0;

        frameLimit =
                (viewHeight -
                        (viewHeight / 3)
                ) /
                        font.getLineHeight();

        final int length = animationData[this.actionCode][this.actionVariant].length;
        if (frameLimit > length) {
            frameLimit = length;
        }
    }
}
