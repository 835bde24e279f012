import util.StringUtil;

public final class GameScreen extends BaseCanvas implements Runnable {
    static final byte[] sleepFrames;
    static final byte[] walkFrames;
    static final byte[] blinkFrames;
    boolean boostEnabled;
    boolean started;
    boolean[] slotFlags;
    short[] slotValues;
    boolean[] slotActive;
    boolean ready;
    byte[][] tileRows;
    int levelRate;
    byte baseRate;
    byte cursor;
    byte selection;
    byte[] actionIds;
    byte[][] frameTables;
    byte[] slotStates;
    boolean inputLocked;
    int score;
    short lengthShort;
    byte popupState;
    boolean dirty2;
    short offsetX;
    short popupY;
    int baseX;
    int baseY;
    int baseZ;
    static byte lastSound;
    static boolean[] flags;
    static short tickCount;
    int[] labelOffsets;
    String[] labels;
    int fadeDelta;
    int fadeDecrement;
    byte[] spriteVariant;
    byte[][] animFrameIndex;
    byte[][][] frameSets;
    byte animPhase;
    short[][][] spriteFrames;
    byte activeSlot;
    static byte[] palette;
    int[] slotTimers;
    byte hintIndex;
    byte animStep;
    int frameCount;
    byte menuIndex;
    byte popupStyle;
    boolean stageOver;
    boolean chasing;
    boolean stageCleared;
    byte[] slotOrder;
    short targetX;
    short targetY;
    int dialogLines;
    boolean paused;
    byte[] frameIndex;
    static final byte[][] catalogBytes;
    boolean dialogOpen;
    int dialogHeight;
    int dialogY;
    byte animCode;
    byte menuCursor;
    int dialogScroll;
    boolean hintShown;
    short[][] boardRects;
    byte[] currentFrame;
    byte[] frameTimers;
    byte popupFrame;
    boolean menuOpen;
    boolean popupClosing;
    boolean popupVisible;
    boolean exitRequested;
    byte mode;
    boolean dialogPending;
    static final byte[][] bubbleFrames;
    static final byte[] carryFrames;
    static final byte[] jumpFrames;
    static final byte[] sitFrames;
    static final byte[] runFrames;
    static final byte[] restFrames;
    byte[][] bodyColors;
    byte[][] bubblePos;
    byte[] bubbleDelays;
    short[][] boxLeft;
    short[][] boxTop;
    int screenHeight;
    boolean approaching;
    boolean dialogFixed;
    byte bonusLevel;
    int creditsOffset;
    int comboCount;
    boolean leftSelected;
    boolean timerFired;
    int timerTicks;
    int timerLimit;
    byte[][] pathTargets;
    boolean[] keyDown;
    boolean[] keyReleased;
    boolean introShown;
    static int fadeStep;
    byte[][] levelTimings;
    byte[][][] glyphs;
    static int creditsWidth;
    byte pathMode;
    int portraitIndex;
    int actionCode;
    int actionVariant;
    int lastSlot;
    byte partnerSlot;
    byte activeSlot2;
    static final byte[] shootFrames;
    static final byte[] smokeFrames;
    byte animationCounter;
    byte[][] abilityTable;
    boolean eventHandled;
    byte[][] gridRows;
    boolean ended;
    boolean roundActive;
    static final byte[] deathFrames;
    static final byte[] hurtFrames;
    String[] texts;
    static final byte[] dogFrames;
    static final byte[] catFrames;
    byte actionType;
    int actionDuration;
    int scrollX;
    boolean timerRestart;
    byte popupTick;
    boolean dialogRedraw;
    static boolean confirmed;
    short[][] spriteDefs;
    boolean compact;
    boolean bossMode;
    byte[] actionCodes;
    boolean[] done2;
    static final byte[][] idleFrames;
    static final byte[] sitDownFrames;
    static final byte[] wallFrames;
    static final byte[] ledgeFrames;
    static final byte[] hissFrames;
    static final byte[] meowFrames;
    static final byte[] eatFrames;
    byte[][][][] animationData;
    int textAnchorX;
    int textAnchorY;
    byte[] bubbleLift;
    byte[] heroTable;
    boolean[] flipped;
    byte[][] gridCells;
    byte[] spriteType;
    byte[] halfWidths;
    short[] posX;
    short[] posY;
    boolean dialogDirty;
    boolean hardMode;
    int bubbleWidth;
    boolean popupDirty;
    int screenWidth;
    short startY;
    short[][][] baseFrames;
    static short[][][] actorShapes;
    short[][] iconSprites;
    byte[][] iconData;
    byte[][] altPartRects;
    static int baseOffset;
    short[][] extraSizes;
    BitmapFont font;
    byte gameMode;
    byte[][] attrRows;
    byte gameSpeed;
    String[] helpLines;
    int[] helpX;
    static boolean debugMode2;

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
                        animFrameIndex[sprite] = restFrames;
                        break;
                    case 1:
                        animFrameIndex[sprite] = carryFrames;
                        break;
                    case 2:
                        animFrameIndex[sprite] = carryFrames;
                        break;
                    case 3:
                        animFrameIndex[sprite] = carryFrames;
                        break;
                    // (byte) 65535 is -1. Here only the shown frame is zeroed, and the return
                    // skips the reset at the end.
                    case (byte) 65535:
                        currentFrame[sprite] = 0;
                        return;
                    case 6:
                        animFrameIndex[sprite] = sitFrames;
                        break;
                    case 5:
                        animFrameIndex[sprite] = runFrames;
                        break;
                    case 4:
                        animFrameIndex[sprite] = jumpFrames;
                        break;
                    case 7:
                        animStep = 20;
                        int bubblePick = nextRandom(3);
                        // When choice 0 is rolled and activeSlot2's frame is below 3, choice 2 is
                        // used instead. Otherwise actor 0 is turned around.
                        if (bubblePick == 0) {
                            byte curFrame = currentFrame[activeSlot2];
                            if (curFrame < 3) {
                                bubblePick = 2;
                            } else {
                                flipped[0] = !flipped[0];
                            }
                        }
                        animFrameIndex[sprite] = bubbleFrames[bubblePick];
                        break;
                }
                break;
            case 1:
                switch (frame) {
                    case 0:
                        animFrameIndex[sprite] = smokeFrames;
                        break;
                    case 1:
                        animFrameIndex[sprite] = shootFrames;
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
                        animFrameIndex[sprite] = meowFrames;
                        break;
                    case 1:
                        animFrameIndex[sprite] = sitDownFrames;
                        break;
                    default:
                        break;
                    case 10:
                        animFrameIndex[sprite] = hissFrames;
                        break;
                    case 4:
                        byte tileId = gridCells[sprite][0];
                        byte tileIdx = gridCells[sprite][1];
                        int maxIdx = gridRows[tileId].length - 1;
                        boolean facingRight = flipped[sprite];
                        boolean nearEdge = true;
                        // The ledge sequence is used when the row has a single cell, when the
                        // sprite is at cell 0 facing right, or when it is at the last cell facing
                        // left. Every other position gets the wall sequence.
                        if (maxIdx == 0 || tileIdx == 0 && facingRight || tileIdx == maxIdx && !facingRight) {
                            nearEdge = false;
                        }
                        if (nearEdge) {
                            animFrameIndex[sprite] = wallFrames;
                        } else {
                            animFrameIndex[sprite] = ledgeFrames;
                        }
                        break;
                    case 7:
                        animFrameIndex[sprite] = idleFrames[nextRandom(8)];
                        break;
                    case 8:
                        animFrameIndex[sprite] = eatFrames;
                        break;
                    case 9:
                        flipped[sprite] = false;
                        switch (actionType) {
                            case 9:
                                int part = nextRandom(2);
                                animFrameIndex[sprite] = catalogBytes[part];
                                break;
                            default:
                                byte r = heroTable[sprite];
                                if (posY[sprite] < posY[0]) {
                                    animFrameIndex[sprite] = catalogBytes[4 + nextRandom(2)];
                                    break;
                                }
                                if (r < 6) {
                                    animFrameIndex[sprite] = catalogBytes[2 + nextRandom(2)];
                                } else {
                                    animFrameIndex[sprite] = catalogBytes[3];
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
                        int r = nextRandom(2);
                        if (r == 0) {
                            animFrameIndex[sprite] = dogFrames;
                        } else {
                            animFrameIndex[sprite] = catFrames;
                        }
                        break;
                }
                break;
            case 4:
                switch (frame) {
                    case 0:
                        animFrameIndex[sprite] = deathFrames;
                        break;
                    case 1:
                        animFrameIndex[sprite] = hurtFrames;
                        break;
                }
                break;
            case 6:
                switch (frame) {
                    case 0:
                        animFrameIndex[sprite] = blinkFrames;
                        break;
                    case 1:
                        animFrameIndex[sprite] = walkFrames;
                        break;
                    case 9:
                        flipped[sprite] = false;
                        animFrameIndex[sprite] = sleepFrames;
                        break;
                }
                break;
            default:
                break;
        }
        // Actions that match no case keep the previous sequence and restart it from its first
        // frame.
        frameIndex[sprite] = 0;
        currentFrame[sprite] = animFrameIndex[sprite][0];
    }

    private void resetPosition() {
        animCode = 0;
        dirty2 = true;
        baseY = baseY - actionDuration;
        // As signed ints these are -3 << 16 (-196608) and -10 << 16 (-655360), the same 16.16
        // scale that levelRate and fadeDelta use.
        score = 0xfffd0000;
        baseX = 0xfff60000;
    }

    private void beginRound() {
        roundActive = false;
        // findFirstActive is called only when the previous round ended.
        if (ended) {
            findFirstActive();
        }
        gameMode = -1;
        animPhase = 0;
        cycleAim(1);
    }

    // rebuilds the actor's packed pixel colours when its highlight state changes
    private void setHighlight(int actor, boolean selected) {
        // This returns when the state is unchanged. Repacking twice would read an already packed
        // low field as the old colour.
        if (done2[actor] == selected) {
            return;
        }
        done2[actor] = selected;
        int frame = spriteDefs[actor][spriteVariant[actor]];
        int spriteId = iconSprites[4][frame];
        byte tiles[][] = glyphs[spriteId];
        short pixels[][] = spriteFrames[actor];
        int h = tiles.length;
        int w = tiles[0].length;
        if (selected) {
            for (int y = h - 1; y >= 0; y--) {
                for (int x = w - 1; x >= 0; x--) {
                    byte p = tiles[y][x];
                    // Both 6-bit fields get the tile value, e.g. p = 5 gives 5 << 6 | 5 = 325.
                    // Tile values above 63 would spill into the neighbouring field.
                    pixels[y][x] = (short) ((p << 6) | p);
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

    private void startMove(int animation, int kind) {
        dialogOpen = true;
        dialogFixed = false;
        dialogRedraw = true;
        dialogDirty = true;
        actionCode = animation;
        int target = heroTable[activeSlot2];
        portraitIndex = 160 + bodyColors[target][2];
        // A negative kind picks a random variant of the animation.
        if (kind < 0) {
            actionVariant = nextRandom(animationData[actionCode].length);
        } else {
            actionVariant = kind;
        }
        dialogY = screenHeight;
        dialogHeight = extraSizes[3][portraitIndex];
        dialogScroll = 0;
        // This reserves a third of the box plus 2 pixels, and the rest is filled with whole lines.
        // For example, height 90 with line height 12 gives (90 - 30 - 2) / 12 = 4. The count never
        // exceeds the text's line count.
        dialogLines = (dialogHeight - dialogHeight / 3 - 2) / font.getLineHeight();
        int len = animationData[actionCode][actionVariant].length;
        if (dialogLines > len) {
            dialogLines = len;
        }
    }

    // opens the popup beside the given actor, on its left if it would leave the screen
    private void placeSprite(int actor) {
        computeBounds(currentFrame[actor]);
        baseY = posX[actor] + (bubbleWidth >> 1) + 8;
        // The popup goes to the right of the actor unless that would pass screenWidth, and then it
        // is mirrored to the left. For example, posX 100 and bubbleWidth 40 give 128.
        if (baseY - 6 - actionDuration + altPartRects[2][9] > screenWidth) {
            baseY = posX[actor] - (bubbleWidth >> 1) - 8;
        }
        popupY = (short) (posY[actor] - 8 - scrollX - baseOffset);
        baseZ = popupY;
        lengthShort = (short) (popupY - 30);
        offsetX = (short) (popupY - 6);
        popupTick = 0;
        popupState = 3;
        popupStyle = 13;
        // Style 11 is used when boost is off, 13 otherwise.
        if (!boostEnabled)
            popupStyle = 11;
        popupFrame = 0;
        popupClosing = false;
        popupDirty = true;
        popupVisible = true;
        playSoundEffect(1);
    }

    private void loadSprites() {
        exitRequested = true;
        creditsOffset = 0;
        String assetPath = StringUtil.trimSpaces("/cr.png");
        fadeStep = 0;
        creditsWidth = screenWidth;
        // helpLines is taken after wrapText runs, so labels holds whatever it leaves there. The
        // help fields are then cleared.
        wrapText(assetPath);
        labels = helpLines;
        labelOffsets = helpX;
        helpLines = null;
        helpX = null;
        // The credits title is centred horizontally and starts just below the bottom of the
        // screen.
        textAnchorX = (screenWidth - font.stringWidth(texts[24])) >> 1;
        textAnchorY = screenHeight;
    }

    private void enterState(int route) {
        playSoundEffect(4);
        byte brow = actionCodes[0];
        portraitIndex = 166;
        // When actor 0 is in action 22, it is returned to 0 only once animationCounter reaches 4.
        // Action 9 is kept, and every other action is reset.
        if (brow == 22) {
            if (spriteType[activeSlot2] == 2)
                portraitIndex = 160 + bodyColors[heroTable[activeSlot2]][2];
            advanceAnimation();
            if (animationCounter == 4) {
                setAction(0, (byte) 0);
            }
        } else if (brow != 9) {
            setAction(0, (byte) 0);
        }
        popupVisible = false;
        resetFlags();
        dialogFixed = false;
        dialogPending = true;
        dialogOpen = true;
        dialogRedraw = true;
        dialogDirty = true;
        timerFired = false;
        actionCode = route;
        actionVariant = nextRandom(animationData[actionCode].length);
        // Route 3 never shows variant 0.
        if (actionCode == 3 && actionVariant == 0)
            actionVariant = 1;
        dialogY = screenHeight;
        dialogHeight = extraSizes[3][portraitIndex];
        dialogScroll = 0;
        dialogLines = (dialogHeight - dialogHeight / 3 - 4) / font.getLineHeight();
        int l = animationData[actionCode][actionVariant].length;
        if (dialogLines > l) {
            dialogLines = l;
        }
        // The title line is added after the line count, so it is not counted as text space.
        dialogHeight += font.getLineHeight() + 2;
    }

    // positions the three rising bubbles above the sprite, restarting any that finished
    private void updateBubble(int sprite) {
        int col1, col2;
        int x, y;
        x = posX[sprite];
        y = posY[sprite];
        int w;
        if (spriteType[sprite] == 2) {
            int frame = actionIds[sprite];
            if (frame != 9) {
                col1 = x + actorShapes[7][0][0];
                w = extraSizes[2][heroTable[sprite] + 79] - extraSizes[2][178];
                col2 = col1 + (w >> 1);
                y -= bubbleLift[sprite] + 5;
            } else {
                // For action 9, the anchor comes from the sequence's first frame. curB selects
                // that frame's attachment point.
                byte curA = animFrameIndex[sprite][0], curB = 0;
                switch (curA) {
                    case 21:
                        curB = 0;
                        break;
                    case 13:
                        curB = 6;
                        break;
                    case 19:
                        curB = 5;
                        break;
                    case 15:
                        curB = 5;
                        break;
                    case 17:
                        curB = 6;
                        break;
                    case 23:
                        curB = 0;
                        break;
                }
                w = heroTable[sprite] + 79;
                if (!flipped[sprite]) {
                    col1 = x + baseFrames[curA][curB][0];
                } else {
                    col1 = x - (extraSizes[2][w] + baseFrames[curA][curB][0]);
                }
                col2 = col1 + ((extraSizes[2][w] - extraSizes[2][178]) >> 1);
                y = y + (baseFrames[curA][curB][1] - 5);
            }
        } else {
            col1 = x + baseFrames[43][3][0];
            w = extraSizes[2][baseFrames[43][3][2]];
            col2 = col1 + ((w - extraSizes[2][178]) >> 1);
            y -= bubbleLift[sprite] + 5;
        }
        // On first use, the three bubbles start at phases 0, 4 and 8. Their positions are
        // pre-advanced by the same steps so they appear spread out. bubbleDelays needs at least 8
        // entries.
        if (bubblePos[sprite] == null) {
            bubblePos[sprite] = new byte[3];
            boxLeft[sprite] = new short[3];
            boxTop[sprite] = new short[3];
            bubblePos[sprite][0] = 0;
            bubblePos[sprite][1] = 4;
            bubblePos[sprite][2] = 8;
            boxLeft[sprite][0] = (short) col2;
            boxLeft[sprite][1] = (short) col2;
            boxLeft[sprite][2] = (short) col2;
            boxTop[sprite][0] = (short) (y);
            boxTop[sprite][1] = (short) (y);
            boxTop[sprite][2] = (short) (y);
            int i = 0;
            for (; i < 4; i++) {
                boxLeft[sprite][1] -= bubbleDelays[i];
                // Each step drifts a bubble sideways by bubbleDelays[i] and lifts it 2 pixels.
                // Bubble 1 gets 4 steps and bubble 2 gets 8.
                boxTop[sprite][1] -= 2;
                boxLeft[sprite][2] += bubbleDelays[i];
                boxTop[sprite][2] -= 2;
            }
            for (; i < 8; i++) {
                boxLeft[sprite][2] += bubbleDelays[i];
                boxTop[sprite][2] -= 2;
            }
            return;
        }

        int length = bubbleDelays.length;
        // After setup, only bubbles whose phase has reached the end of bubbleDelays are moved back
        // to the anchor.
        if (bubblePos[sprite][0] >= length) {
            bubblePos[sprite][0] = 0;
            boxLeft[sprite][0] = (short) col2;
            boxTop[sprite][0] = (short) (y);
        }
        if (bubblePos[sprite][1] >= length) {
            bubblePos[sprite][1] = 0;
            boxLeft[sprite][1] = (short) col2;
            boxTop[sprite][1] = (short) (y);
        }
        if (bubblePos[sprite][2] >= length) {
            bubblePos[sprite][2] = 0;
            boxLeft[sprite][2] = (short) col2;
            boxTop[sprite][2] = (short) (y);
        }

    }

    private void startPath() {
        dialogOpen = true;
        dialogFixed = true;
        dialogRedraw = true;
        dialogDirty = true;
        byte rows[] = abilityTable[activeSlot];
        pathMode = rows[1];
        actionCode = attrRows[0][rows[0]];
        actionVariant = pathTargets[activeSlot][0];
        dialogY = screenHeight;
        dialogScroll = 0;
        dialogLines = animationData[actionCode][actionVariant].length;
        int lh = font.getLineHeight();
        dialogHeight = lh * 2 + iconData[3][0];
        // The box is two lines plus the icon height. The shown line count is capped by how many
        // lines fit.
        int steps = (dialogHeight - iconData[3][15] - 2) / lh;
        if (steps < dialogLines) {
            dialogLines = steps;
        }
    }

    // picks a new random limit and fade speed for the countdown
    private void initTimer() {
        timerRestart = false;
        // The limit falls in 2000..2499 ticks and the span in 1000..1499, so the fade takes about
        // span steps once the limit is reached.
        timerLimit = 2000 + nextRandom(500);
        int span = 1000 + nextRandom(500);
        timerTicks = 0;
        comboCount = 0;
        leftSelected = false;
        timerFired = false;
        if (nextRandom(2) == 0) {
            compact = true;
        } else {
            compact = false;
        }
        // Shift binds looser than plus, so this is (altPartRects[3][1] + 1) << 16. For example, 9
        // gives 655360, and with span 1280 the decrement is 512 per step.
        fadeDelta = altPartRects[3][1] + 1 << 16;
        fadeDecrement = fadeDelta / span;
    }

    private void startMenu() {
        dialogOpen = true;
        dialogFixed = false;
        dialogRedraw = true;
        dialogDirty = true;
        actionCode = 59;
        portraitIndex = -1;
        actionVariant = 0;
        int height = screenHeight - (iconData[3][8] + 10);
        int h = font.getLineHeight() * 2 + 6;
        dialogHeight = height - h;
        dialogScroll = 0;
        int lh = font.getLineHeight();
        dialogLines = (dialogHeight - lh) / lh;
        int length = animationData[actionCode][actionVariant].length;
        if (dialogLines > length) {
            dialogLines = length;
        }
        // The box is anchored to the bottom of the screen once the title height is added back.
        dialogHeight += h;
        dialogY = screenHeight - dialogHeight;
    }

    private void startIntro() {
        introShown = true;
        dialogOpen = true;
        dialogFixed = false;
        dialogRedraw = true;
        dialogDirty = true;
        actionCode = 50;
        portraitIndex = 179;
        actionVariant = gameSpeed;
        dialogY = screenHeight;
        dialogHeight = extraSizes[3][portraitIndex];
        dialogScroll = 0;
        dialogLines = (dialogHeight - dialogHeight / 3 - 2) / font.getLineHeight();
        int length = animationData[actionCode][actionVariant].length;
        if (dialogLines > length) {
            dialogLines = length;
        }
        dialogHeight += font.getLineHeight() + 2;
    }

    private void startPlayback(int animation, int kind) {
        dialogOpen = true;
        dialogFixed = false;
        dialogRedraw = true;
        dialogDirty = true;
        actionCode = animation;
        if (kind < 0) {
            actionVariant = nextRandom(animationData[actionCode].length);
        } else {
            actionVariant = kind;
        }
        portraitIndex = 174;
        dialogY = screenHeight;
        dialogHeight = extraSizes[3][portraitIndex];
        dialogScroll = 0;
        dialogLines = (dialogHeight - dialogHeight / 3 - 2) / font.getLineHeight();
        int len = animationData[actionCode][actionVariant].length;
        if (dialogLines > len) {
            dialogLines = len;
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
                if (!compact)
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
                if (compact)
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
                actionCodes[partnerSlot] = 1;
                setFrame(partnerSlot, (byte) 1);
                break;

            case 19:
                break;
            case 20:
                setFrame(actor, (byte) 0);
                stageCleared = true;
                stageOver = true;
                break;

            case 21:
                // Actor 0 stays in action 9. Any other action of actor 0 is reset to 0 and
                // recorded as 0.
                byte nextActor = actionCodes[0];
                if (nextActor == 9) {
                } else {
                    setAction(0, (byte) 0);
                    nextActor = 0;
                }
                actionType = nextActor;
                eventHandled = false;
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
                    if (nextActor == 9) {
                        setAction(actor, (byte) 22);
                    } else {
                        setAction(0, (byte) 1);

                        chasing = true;
                        approaching = true;

                        targetY = posY[actor];
                        targetY -= 1;
                        startY = targetY;

                        short catX = posX[actor];
                        short mouseX = posX[0];
                        byte mouseB = halfWidths[0];
                        byte catB = halfWidths[actor];
                        // This aims for the spot beside this actor where the two half widths just
                        // touch. For example, catX 50, mouseX 80, half widths 6 and 10 give 66.
                        targetX = (short) (catX < mouseX ? catX + mouseB + catB : catX - mouseB - catB);
                        gameMode = -1;

                        activeSlot2 = (byte) actor;
                        setAction(actor, (byte) 9);
                    }

                } else {
                    chasing = true;
                    placeUnit(actor);
                }
                break;
            case 22:
                activeSlot2 = (byte) actor;
                // When the same slot comes back, the current action is resumed instead of turning
                // actor 0 and restarting this actor's frame.
                if (lastSlot == actor) {
                    actionType = actionCodes[0];
                    eventHandled = false;
                    resetFlags();
                } else {
                    if (posX[0] < posX[activeSlot2]) {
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
        byte brow = actionCodes[0];
        // Counting is held while actor 0 is in the action for the current side: 10 when compact,
        // 11 otherwise. setAction clears timerFired on entering the opposite one.
        if (compact && brow == 10) {
            return;
        } else {
            if (!compact && brow == 11) {
                return;
            }
        }
        // A pending restart waits until no fire is in progress, then rerolls the limit, speed and
        // side.
        if (timerRestart && !timerFired) {
            initTimer();
        }
        // timerTicks stops advancing at the limit because this branch returns first. From then on,
        // every call fades by one step until fadeDelta reaches zero.
        if (timerTicks == timerLimit) {
            comboCount += 1;
            timerFired = true;
            // leftSelected flips on every second fired call.
            if (comboCount >= 2) {
                comboCount = 0;
                leftSelected = !leftSelected;
            }
            fadeDelta -= fadeDecrement;

            // The clamp catches the last decrement overshooting below zero, which is what lets the
            // zero test below fire.
            if (fadeDelta < 0) {
                fadeDelta = 0;
            }

            if (fadeDelta == 0) {
                timerFired = false;
                if (compact) {
                    enterState(3);
                } else {
                    enterState(4);
                }
            }
            return;
        }
        // While flags[2] is set, the countdown is frozen.
        if (!flags[2]) {
            timerTicks++;
        }
    }

    // sorts the (key, value, value) triples of each row by ascending key; a negative key ends the row
    private void sortRows() {
        int rows = boardRects.length;
        int cols = boardRects[0].length;
        for (int y = 0; y < rows; y++) {
            short temp;
            // Each row must be a multiple of 3 long, because x + 2 and w + 2 are read. Every row
            // is assumed to be as long as row 0.
            for (int x = 0; x < cols && (temp = boardRects[y][x]) >= 0; x += 3) {
                short temp2;
                for (int w = x + 3; w < cols && (temp2 = boardRects[y][w]) >= 0; w += 3) {
                    // Equal keys are also swapped, so the order among equal keys is not kept.
                    if (temp2 <= temp) {
                        short old = temp;
                        temp = temp2;
                        boardRects[y][x] = temp;
                        boardRects[y][w] = old;
                        short swap = boardRects[y][x + 1];
                        boardRects[y][x + 1] = boardRects[y][w + 1];
                        boardRects[y][w + 1] = swap;
                        swap = boardRects[y][x + 2];
                        boardRects[y][x + 2] = boardRects[y][w + 2];
                        boardRects[y][w + 2] = swap;
                    }
                }
            }
        }
    }

    // waits until key 4 or 6 (yes) or key 5 (no) is pressed
    private void runLoop() {
        mode = 9;
        while (true) {
            // Yes wins if yes and no are held together. The loop keeps calling frameTick so the
            // screen stays live, sleeping 7 ms between checks.
            if (keyDown[4] || keyDown[6]) {
                confirmed = true;
                onConfirm();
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
            confirmed = false;
            onDecline();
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
        // This is a 16.16 rate. For example, baseRate 3 with timings summing to 12 gives 196608 /
        // 12 = 16384, which is 0.25.
        levelRate = (baseRate << 16) / (levelTimings[gameSpeed][1] + levelTimings[gameSpeed][2]);
        bonusLevel = 0;
        hardMode = false;
        // bonusLevel is 0 for speeds up to 2, 1 for 3 and 4, and 2 from 5 up. hardMode starts at
        // speed 3.
        if (gameSpeed > 2) {
            bonusLevel += 1;
            hardMode = true;
        }
        if (gameSpeed > 4) {
            bonusLevel += 1;
        }
        // bossMode is true only while resetState and initGame run.
        bossMode = true;
        resetState();
        initGame();
        bossMode = false;
        resetLabels();
        saveRecord("CAT");
        startIntro();
        playBackgroundMusic();
        if (debugMode2)
            playSoundEffect(0);
    }
}
