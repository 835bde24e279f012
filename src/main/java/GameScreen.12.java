/**
 * 游戏主界面类。
 * 负责游戏资源的分阶段加载、回合状态更新、存档数据写入以及绘制队列的组装。
 */
public final class GameScreen extends GameCanvas implements Runnable {
    boolean running;
    boolean[] visited;
    boolean[] keyHeld;
    short[] tileIds;
    boolean[] active;
    boolean gameOver;
    byte[][] cellData;
    int canvasWidth;
    int canvasHeight;
    byte state;
    byte[] frameCount;
    int changeCounter;
    int stepCounter;
    byte mode;
    byte subMode;
    byte[] spriteType;
    int[] colors;
    boolean[] enabled;
    byte[] slotStates;
    byte[] slotFlags;
    byte[] attrData;
    boolean autoMode;
    int menuIndex;
    int[] scores;
    int itemCount;
    byte[] animFrameIndex;
    byte[][] animFrames3;
    byte activeSlot;
    byte attackDelta;
    byte direction;
    boolean dragging;
    boolean holding;
    boolean selecting;
    byte[] buffer;
    int selection;
    short lifeLimit;
    short lifeStep;
    short baseLife;
    int actionDuration;
    short pivotY;
    byte bonusPoints;
    byte actionPoints;
    int timer;
    byte[] frameIndex;
    int animExtent;
    int actionStartTick;
    int actionFrame;
    byte[] currentFrame;
    byte[] frameTimers;
    boolean soundOn;
    boolean dragging2;
    int[] columnHeights;
    byte[][] bodyColors;
    boolean[] engaged;
    byte[][] bubblePos;
    short[][] boxLeft;
    short[][] boxTop;
    int tickCount;
    boolean levelExitPending;
    boolean aiming;
    byte bonusLevel;
    boolean[] keyDown;
    byte[][][] byteCube;
    byte[] cursorState;
    short[][] doorRects;
    byte actionCost;
    boolean canAct;
    int animCode;
    short cursorTarget;
    int actionCode;
    int actionVariant;
    byte activeSlot2;
    short[][] paletteTable;
    byte phase2;
    byte[][] abilityTable;
    byte prevLevelIndex;
    byte[][] gridCells;
    boolean ended;
    static short[][] nodePositions;
    byte levelIndex;
    boolean hardMode;
    byte actionType;
    int originLeftX;
    int originTopY;
    int scrollX;
    int cameraY;
    static boolean initialized2;
    int[][] pathCells;
    int barHeight;
    boolean busy;
    int bestScore;
    short drawCount;
    short[][] spriteDefs;
    int[] drawKeys;
    int[] drawXs;
    int[] drawYs;
    boolean bossMode;
    byte[][][][] animationData;
    long lastFrameMs;
    byte[] animationFlags;
    byte[] comboCount;
    byte[] heroTable;
    byte[] animIndex;
    boolean[] effectActive;
    byte[] bulletTable;
    byte[] baseSprite;
    byte[] entityRoute;
    byte[][] gridTargets;
    boolean[] stepFlags;
    byte[] attackCounter;
    byte[][] alternateSprites;
    short[] durations;
    byte[] unitClass;
    byte[] cellTable;
    short[] posX;
    short[] posY;
    static byte[] coinTable;
    boolean confirmed;
    static boolean debugMode;
    boolean hardMode2;
    byte[] cellWidths;
    int[] bufferWidths;
    int screenWidth;
    byte[][] gapTable;
    static int baseOffset;
    short[][] extraSizes;
    BitmapFont font;
    byte selectedRow;
    int readPos;
    byte[][] attrRows;
    byte chapter;
    byte[] data;
    int shakeIndex;
    int shakeBaseX;
    int shakeBaseY;
    int scrollXPx;
    int scrollYPx;
    byte shakeAmount;
    int shakeStep;

    /**
     * 加载游戏资源。
     * 分阶段加载各种数据，每个阶段开始前更新加载状态。
     */
    private void initGame() {
        // Each loading stage sets all three cursorState entries before calling waitFrame, so the
        // loading frame always sees a matching set; cursorState[0] stays -1 until every stage has
        // run.
        font = BitmapFont.create("1", "1");
        initCanvasLayout();
        lastFrameMs = System.currentTimeMillis();

        cursorState[0] = -1;
        cursorState[1] = -1;
        cursorState[2] = 0;
        waitFrame();
        loadResource(byteCube[chapter][levelIndex][4]);

        cursorState[0] = -1;
        cursorState[1] = 1;
        cursorState[2] = 0;
        waitFrame();
        loadIconSheet();

        cursorState[0] = -1;
        cursorState[1] = 2;
        cursorState[2] = 1;
        waitFrame();
        loadCharSprites();

        cursorState[0] = -1;
        cursorState[1] = 3;
        cursorState[2] = 2;
        waitFrame();
        loadCatSprites();

        cursorState[0] = -1;
        cursorState[1] = 4;
        cursorState[2] = 3;
        waitFrame();
        loadUnitImages();
        loadTalks();

        cursorState[0] = -1;
        cursorState[1] = 5;
        cursorState[2] = 4;
        waitFrame();
        loadLevel3();

        cursorState[0] = -1;
        cursorState[1] = 6;
        cursorState[2] = 7;
        waitFrame();
        loadTiles();
        initArrays();

        cursorState[0] = -1;
        cursorState[1] = 7;
        cursorState[2] = 8;
        waitFrame();
        if (hardMode) {
            initAnimation();
        }

        cursorState[0] = -1;
        cursorState[1] = 8;
        cursorState[2] = 9;
        waitFrame();
        resetState2();
        // cursorState[0] = 1 marks loading as finished; it is set before frameTick so that frame
        // is drawn as a normal one.
        cursorState[0] = 1;
        cursorState[1] = 0;
        cursorState[2] = 0;
        frameTick();
        // In boss mode the screen holds here until any key is pressed, and only then are the
        // images released.
        if (bossMode) {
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
        if (initialized2) return;
        initialized2 = true;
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
        ended = false;
        selecting = false;
        dragging = false;
        if (gameOver) {
            posY[0] = baseLife;
        }
        active[selectedRow] = false;
        keyHeld[selectedRow] = true;
        if (keyHeld[0]) {
            // This runs after keyHeld[selectedRow] is set, so when selectedRow is 0 the grid cell
            // chosen by dispatchTrigger is always cleared.
            gridCells[gridTargets[0][0]][gridTargets[0][1]] = -1;
        }
        setAction(0, (byte) 0);
    }

    /**
     * 重置视口初始化标志。
     */
    private static void clearTransitionLock() {
        initialized2 = false;
    }

    /**
     * Type 4 slots only free their coinTable entry, keyed by baseSprite, and keep their current
     * action; every other type returns to action 0.
     */
    private void releaseSlot(int slot) {
        if (spriteType[slot] != 4) {
            setAction(slot, (byte) 0);
            return;
        }

        byte unitId = baseSprite[slot];
        coinTable[unitId] = -1;
    }

    private void advanceAnimation() {
        byte slot = activeSlot2;
        dragging = false;
        selecting = false;
        setAction(0, actionType);

        // Class 7 units stop after slot 0's action is reset and keep their combo count and route.
        if (unitClass[slot] == 7) return;

        comboCount[activeSlot2] = 0;
        dragging2 = false;

        byte slotAniInd = animIndex[slot];
        byte nodeI;

        // 只有取基础精灵时才把它作为路径目标，否则目标为 -1
        byte pathTarget = -1;

        // alternateSprites is followed until animIndex reaches its length; after that, or when
        // there are no alternates, the base sprite is the target, and only that case passes a real
        // path target.
        if (alternateSprites[slot] != null && slotAniInd != alternateSprites[slot].length) {
            nodeI = alternateSprites[slot][slotAniInd];
        } else {
            pathTarget = nodeI = baseSprite[slot];
        }
        short nodeY;

        // posY moves one step per call, up when the target node lies above pivotY and down
        // otherwise.
        if ((nodeY = nodePositions[nodeI][1]) < pivotY) {
            posY[slot]--;
        } else {
            posY[slot]++;
        }
        clearOccupancy(slot);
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
        byte i;
        if ((byte) (i = (byte) (frameIndex[slot] + 1)) >= animFrames3[slot].length) {
            i = 0;
        }
        frameIndex[slot] = i;
        currentFrame[slot] = animFrames3[slot][i];
    }

    /**
     * 循环更新和切换全局动画帧索引。
     * 处理按位掩码动画切换逻辑。
     */
    private void cycleAnimations() {
        // Once bestScore reaches zero it becomes a single bit walking from bit 31 down to bit 0
        // over 32 calls: MIN_VALUE >> 1 is negative and its negation is bit 30. colors[i] picks
        // which of those ticks advance sprite i.
        bestScore >>= 1;
        if (bestScore < 0) {
            bestScore = -bestScore;
        }
        if (bestScore == 0) {
            bestScore = Integer.MIN_VALUE;
        }

        int length = spriteDefs.length;
        for (int i = 0; i < length; i++) {
            if (spriteDefs[i] == null) {
                continue;
            }
            int j = colors[i] & bestScore;
            if (j != 0) {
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
     * @param param     附加参数
     */
    private void activateUnit(byte slotIndex, int param) {
        cellData[slotIndex][5] = 1;
        cellData[slotIndex][1] = (byte) param;
        changeCounter++;
        // Slots 1 and 2 reset barHeight to gapTable[3][1] * 4 on every call, even when already
        // active.
        if (slotIndex == 1 || slotIndex == 2) {
            barHeight = (gapTable[3][1] << 2);
        }
        // An already active slot only gets its flag and trigger index refreshed.
        if (cellData[slotIndex][2] > 0) return;
        visited[slotIndex] = true;
        cellData[slotIndex][0] = slotIndex;
        cellData[slotIndex][2] = 1;
        // A negative tileId means unassigned. The new one is placed one step of gapTable[3][6]
        // below the smallest assigned value, or above the largest if that would go negative: with
        // 5 and 20 assigned and a step of 10, 5 - 10 < 0, so it gets 30. With none assigned it
        // gets 0.
        if (this.tileIds[slotIndex] >= 0) return;
        short maxP = 0;
        short oneP = (short) gapTable[3][6];
        // 1000 is the "nothing assigned" mark, so assigned values must stay below it.
        short minP = 1000;
        for (int i = 0; i < cellData.length; i++) {
            short p;
            if ((p = this.tileIds[i]) >= 0) {
                if (maxP < p) {
                    maxP = p;
                }
                if (minP > p) {
                    minP = p;
                }
            }
        }
        if (minP == 1000) {
            this.tileIds[slotIndex] = 0;
            return;
        }
        short p;
        if ((p = (short) (minP - oneP)) >= 0) {
            this.tileIds[slotIndex] = p;
            return;
        }
        this.tileIds[slotIndex] = (short) (maxP + oneP);
    }

    /**
     * 核心触发器分发函数。
     * 根据触发点类型的标志位，激活对应的槽位或记录光标目标。
     *
     * @param triggerIdx 触发点的索引 (doorRects 数组的下标)
     */
    private void dispatchTrigger(int triggerIdx) {
        short freq_cond;
        // Flag bits of the door type: bit 5 activates slot 3 and ends; bit 0 only records the
        // cursor target; otherwise bit 1, bit 3 and bit 4 activate slots 0, 1 and 2.
        if (((freq_cond = paletteTable[doorRects[triggerIdx][0]][0]) & 32) != 0) {
            keyHeld[3] = true;
            activateUnit((byte) 3, triggerIdx);
            return;
        }

        if (((freq_cond) & 1) != 0) {
            // A repeated bit-0 trigger for the same door does nothing.
            if (triggerIdx == cursorTarget) return;
            cursorTarget = (short) triggerIdx;
        } else {
            cursorTarget = -1;

            int cond = 0;
            if (((cond = freq_cond >> 1) & 1) != 0) {
                entityRoute[0] = (byte) triggerIdx;

                short j;

                short j2 = paletteTable[j = doorRects[triggerIdx][0]][2];
                // The column is the player's offset into the door divided by the cell width: posX
                // 130, door at 100, width 16 gives column 1.
                int j3 = (posX[0] - doorRects[triggerIdx][1]) / cellWidths[j];

                // An occupied cell returns here, which also skips the slot 1 and slot 2 checks;
                // entityRoute[0] has already been set.
                if (gridCells[j2][j3] >= 0) return;

                gridTargets[0][0] = (byte) j2;
                gridTargets[0][1] = (byte) j3;
                gridTargets[0][2] = (byte) j;
                keyHeld[0] = true;
                activateUnit((byte) 0, triggerIdx);
            }

            // cond holds the flags shifted right by 1, so this tests bit 3 and the next test bit
            // 4.
            if (((cond >>= 2) & 1) != 0) {
                keyHeld[1] = true;
                activateUnit((byte) 1, triggerIdx);
            }

            if (((cond >> 1) & 1) != 0) {
                keyHeld[2] = true;
                activateUnit((byte) 2, triggerIdx);
            }

        }
    }

    private void markVisited(byte slot) {
        // The change counter goes up even for slots already visited.
        changeCounter++;
        if (visited[slot]) return;
        cellData[slot][5] = 1;
        if (cellData[slot][2] > 0) return;
        visited[slot] = true;
        cellData[slot][0] = slot;
        cellData[slot][2] = 1;
        keyHeld[slot] = true;
        active[slot] = true;
    }

    private void checkPendingEvent() {
        if (!levelExitPending) return;
        int counter;
        // The exit fires once cellData[selectedRow][0] reaches 3.
        if ((counter = 9 + cellData[selectedRow][0]) < 12) return;
        levelExitPending = false;
        short next;
        byte nodeIdx;
        // cellData[selectedRow][1] holds the trigger index stored by activateUnit, so the next
        // level comes from that door's flags.
        next = paletteTable[doorRects[nodeIdx = cellData[selectedRow][1]][0]][0];

        prevLevelIndex = levelIndex;
        // 低 4 位为下一关的编号
        levelIndex = (byte) (next & 15);

        setAction(0, (byte) 0);
        stepFlags = null;
        for (int i = 0; i < 2; i++) {
            enabled[i] = false;
        }
    }

    /**
     * 处理当前选中的能力。
     * 根据能力码设置动作与动画参数，或者设置充能状态。
     */
    private void processCommand() {
        byte act;
        // A negative ability code means an empty slot. Points are only compared with the cost
        // here, not deducted.
        if ((act = abilityTable[activeSlot][0]) < 0 || actionPoints - actionCost < 0) return;

        if (act == 31) {
            autoMode = true;
        }
        if (act == 29) {
            hardMode2 = true;
        }

        if (act == 15 || act == 33 || act == 34 || act == 35) {
            phase2 = 5;
            busy = true;
            confirmed = false;
            // Code 33 only enters the charge phase and changes no unit state.
            if (act == 33) return;


            boolean charge = false;
            boolean hpCharge = false;
            // cellTable is a per-unit stage stepped by bonusLevel; stage 2 moves to 3 at bonus
            // level 0 and back to 1 at bonus level 2.
            switch (cellTable[activeSlot2]) {
                case 0:
                    if (bonusLevel == 0) charge = true;
                    break;
                case 1:
                    switch (bonusLevel) {
                        case 0:
                            hpCharge = true;
                            charge = true;
                            break;
                        case 1:
                            charge = true;
                    }
                    break;
                case 2:
                    switch (bonusLevel) {
                        case 0:
                            cellTable[activeSlot2] = 3;
                            hpCharge = true;
                            charge = true;
                            break;
                        case 1:
                            hpCharge = true;
                            charge = true;
                            break;
                        case 2:
                            cellTable[activeSlot2] = 1;
                    }
                    break;
                case 3:
                    switch (bonusLevel) {
                        case 0:
                        case 1:
                            hpCharge = true;
                            charge = true;
                    }
                    break;

            }
            if (charge) {

                durations[activeSlot2] = (short) 450;
                effectActive[activeSlot2] = true;
                engaged[activeSlot2] = false;
                bubblePos[activeSlot2] = null;
                if (unitClass[activeSlot2] == 2) {
                    bulletTable[activeSlot2] = 53;
                } else {
                    bulletTable[activeSlot2] = 54;
                }
            }
            if (hpCharge) {
                attackCounter[activeSlot2] = (byte) 0;
            }
        } else {
            int exactMatch = 0;
            int action = 0;
            // The table stores values up to 255 in signed bytes, so negatives are shifted back
            // into 0..255.
            if ((action = attrRows[5][act]) < 0) action += 256;
            int expected = 0;
            byte characterforFood = attrData[(byte) activeSlot2];
            // A unit with a negative attrData entry matches 160 exactly; others match 64.
            expected = characterforFood >= 0 ? 64 : 160;
            if (action == expected) {
                exactMatch = 1;
            }
            // 低 7 位为动作的属性位
            int actionBits = (action & 127);

            // 取动作码所用的 attrRows 行
            int row = 2;
            phase2 = 2;
            canAct = true;

            // An engaged unit is blocked only by an exact match (or bit 1 in chapter 0); otherwise
            // any shared attribute bit blocks it. A blocked action takes its code from row 1 and
            // resets the combo.
            if (engaged[activeSlot2]) {
                if ((exactMatch == 1) || (chapter == 0 && actionBits == 1)) {
                    canAct = false;
                    row = 1;
                }
            } else {
                if ((actionBits & attrData[(byte) activeSlot2]) != 0) {
                    canAct = false;
                    row = 1;
                }
            }
            actionCode = attrRows[row][act];
            if (canAct) {
                if (cellTable[activeSlot2] > 1) {
                    comboCount[activeSlot2]++;
                    // Only the second allowed action in a row becomes 71; an exact match always
                    // restores the table code.
                    if (comboCount[activeSlot2] == 2) actionCode = 71;
                    if (engaged[activeSlot2] && (comboCount[activeSlot2] != 2) && chapter > 0) {
                        actionCode = 70;
                    }
                    if (exactMatch == 1) actionCode = attrRows[row][act];
                } else {
                    if (engaged[activeSlot2] && chapter > 0) {
                        actionCode = 70;
                    }
                    if (exactMatch == 1) actionCode = attrRows[row][act];
                }
            } else {
                comboCount[activeSlot2] = 0;
            }
            aiming = false;
            busy = true;
            confirmed = true;
            byte b;
            if ((b = heroTable[activeSlot2]) == 98) {
                animCode = 166;
                if (act == 19) {
                    phase2 = 6;
                    attackDelta = (byte) -1;
                }
            } else if (b == 99) {
                animCode = 180;
            } else {
                animCode = 160 + bodyColors[(byte) b][(byte) 2];
            }
            // One variant is picked at random, and the action lasts at most 3 frames, fewer when
            // the variant has fewer.
            actionVariant = nextRandom(animationData[actionCode].length);
            actionStartTick = tickCount;
            animExtent = extraSizes[3][animCode];
            actionFrame = 0;
            actionDuration = 3;
            int frameTotal = animationData[actionCode][actionVariant].length;
            if (actionDuration > frameTotal) {
                actionDuration = frameTotal;
            }
        }
    }

    private void writeBoolean(boolean b) {
        // Booleans are stored as 1 and -1, so a 0 byte never means false.
        if (b) this.data[this.readPos] = (byte) 1;
        else this.data[this.readPos] = (byte) -1;

        readPos++;
    }

    private void writeBooleans(boolean[] z) {
        int i;
        // Null is written as a zero length, so it reads back the same as an empty array.
        if (z == null) {
            this.data[this.readPos] = (byte) 0;
            this.readPos++;
            this.data[this.readPos] = (byte) 0;
            this.readPos++;
            return;
        }
        int j = z.length;
        writeShort((short) j);
        for (i = 0; i < j; i++) {
            if (z[i]) this.data[this.readPos] = (byte) 1;
            else this.data[this.readPos] = (byte) -1;

            readPos++;
        }
    }

    /**
     * Lengths are written as a 2-byte count. No bounds are checked, so data must have room for
     * everything written.
     */
    private void writeBytes(byte[] bArr) {
        int i;
        if (bArr == null) {
            this.data[this.readPos] = (byte) 0;
            this.readPos++;
            this.data[this.readPos] = (byte) 0;
            this.readPos++;
            return;
        }
        int j = bArr.length;
        writeShort((short) j);
        for (i = 0; i < j; i++) {
            this.data[this.readPos] = bArr[i];
            this.readPos++;
        }
    }

    private void writeByteMatrix(byte[][] rows) {
        int j, l;
        if (rows == null) {
            this.data[this.readPos] = (byte) 0;
            this.readPos++;
            this.data[this.readPos] = (byte) 0;
            this.readPos++;
            return;
        }
        j = rows.length;
        writeShort((short) j);
        for (int i = 0; i < j; i++) {
            if (rows[i] != null) {
                l = rows[i].length;
                writeShort((short) l);
                for (int k = 0; k < l; k++) {
                    this.data[this.readPos] = rows[i][k];
                    this.readPos++;
                }
            } else {
                this.data[this.readPos] = (byte) 0;
                this.readPos++;
                this.data[this.readPos] = (byte) 0;
                this.readPos++;
            }
        }
    }

    // 按低字节在前的顺序写入 4 个字节
    private void writeInt(int i) {
        this.data[this.readPos] = (byte) (i & 255);
        i >>= 8;
        this.readPos++;
        this.data[this.readPos] = (byte) (i & 255);
        i >>= 8;
        this.readPos++;
        this.data[this.readPos] = (byte) (i & 255);
        i >>= 8;
        this.readPos++;
        this.data[this.readPos] = (byte) (i & 255);
        this.readPos++;
    }

    private void writeShort(short s) {
        // Low byte first: 0x0102 is written as 02 01.
        this.data[this.readPos] = (byte) (s & 255);
        s = (short) (s >> 8);
        this.readPos++;
        this.data[this.readPos] = (byte) (s & 255);
        this.readPos++;
    }

    private void writeShorts(short[] values) {
        int i;
        if (values == null) {
            this.data[this.readPos] = (byte) 0;
            this.readPos++;
            this.data[this.readPos] = (byte) 0;
            this.readPos++;
            return;
        }
        int j = values.length;
        writeShort((short) j);
        short s;
        for (i = 0; i < j; i++) {
            s = values[i];
            this.data[this.readPos] = (byte) (s & 255);
            s = (short) (s >> 8);
            this.readPos++;
            this.data[this.readPos] = (byte) (s & 255);
            this.readPos++;
        }
    }

    private static void releaseResources() {
        if (debugMode) {
            AudioManager.release();
        }
    }

    private void idleWait() {
        int i, j = 0;
        for (i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
        }
        // Keys are cleared before and after waiting, so the key that ends the wait is not seen
        // again by later code.
        while (j == 0) {
            j = 0;
            for (i = 0; i < keyDown.length; i++) {
                if (keyDown[i]) {
                    j = 1;
                }
            }
            if (j != 0) {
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
        int type = heroTable[spriteId];
        int srcIdx = drawData[2] + type;
        // srcIdx is already taken before type is bumped, so source 80 keeps its image but uses the
        // next row of body offsets.
        if (drawData[2] == 80) {
            type++;
        }
        int y = drawY - drawData[1] + bodyColors[type][1];
        int x;
        if (!flipped) {
            x = drawX + drawData[0] + bodyColors[type][0];
        } else {
            // Flipped sprites are mirrored around drawX, so the image width is subtracted as well
            // as the offset.
            x = drawX - (extraSizes[2][srcIdx] + drawData[0] + bodyColors[type][0]);
        }
        if (isInView(srcIdx + 2000, x, y)) {
            addDrawEntry(srcIdx, x, y, flipped);
        }
    }

    private void drawCollisionBoxes(int i) {
        if (!engaged[i]) return;
        // Box corners are in world space; subtracting the scroll gives screen positions.
        addDrawEntry(178, boxLeft[i][0] - scrollX, boxTop[i][0] - cameraY, false);
        addDrawEntry(178, boxLeft[i][1] - scrollX, boxTop[i][1] - cameraY, false);
        addDrawEntry(178, boxLeft[i][2] - scrollX, boxTop[i][2] - cameraY, false);
    }

    private void addRenderEntry(int groupId, int spriteIndex, int x, int y) {
        // The key packs group and sprite: group 3, sprite 5 gives 773, so spriteIndex must stay
        // below 256.
        drawKeys[drawCount] = (short) ((groupId << 8) + spriteIndex);
        drawXs[drawCount] = x;
        drawYs[drawCount] = y - baseOffset;
        drawCount++;
    }

    private void queueClippedSprite(int idx, int x, int y) {
        int imgW = bufferWidths[idx];
        // A buffer fully off screen is dropped and not queued.
        if (x + imgW < 0 || x >= screenWidth) {
            pathCells[idx] = null;
            return;
        }
        int i, clipOffset = 0, w = imgW;
        boolean flag = false;
        if (x < 0) {
            flag = true;
            // A 40-pixel-wide buffer at x = -10 keeps 30 pixels per row starting at column 10 and
            // is drawn at x = 0; bufferWidths is updated to match the new array.
            imgW += x;
            bufferWidths[idx] = imgW;
            clipOffset = -x;
            x = 0;
        }
        if (x + imgW > screenWidth) {
            flag = true;
            imgW = screenWidth - x;
            bufferWidths[idx] = imgW;
        }
        if (flag) {
            // 按行复制未被裁掉的像素
            int imgH = columnHeights[idx];
            int buf[] = pathCells[idx];
            int tmp[] = new int[imgW * imgH];
            int dst = 0;
            int rowStart = 0;
            for (i = 0; i < imgH; i++) {
                int src = rowStart + clipOffset;
                int j = 0;
                while (j < imgW) {
                    tmp[dst] = buf[src];
                    j++;
                    dst++;
                    src++;
                }
                rowStart += w;
            }
            pathCells[idx] = null;
            pathCells[idx] = tmp;
        }
        // Bit 16 marks this entry as a pixel buffer rather than a sprite index.
        drawKeys[drawCount] = idx | 0x10000;
        drawXs[drawCount] = x;
        drawYs[drawCount] = y - baseOffset;
        drawCount++;
    }

    private void queueRenderEntry(int spriteIndex, int x, int y) {
        drawKeys[drawCount] = spriteIndex;
        drawXs[drawCount] = x;
        drawYs[drawCount] = y - baseOffset;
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

}
