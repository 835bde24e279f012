import java.util.Random;

/**
 * Actor data lives in parallel arrays indexed by actor, with index 0 the player.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    boolean gaugeMode;
    boolean running;
    boolean[] optionFlags;
    short[] valueTable;
    boolean gameOver;
    byte[][] byteTables;
    int powerGain;
    byte[] levelBytes;
    byte[] mapBytes;
    byte maxPower;
    byte[] tileBytes;
    byte positiveCount;
    int ticks;
    int delay;
    int actorCount;
    byte negativeCount;
    byte mode;
    byte[] actorMode;
    short[] shortTable;
    boolean buttonHeld;
    byte[] actorSign;
    int gaugeAccel;
    short gaugeMin;
    byte gaugePhase;
    boolean victory;
    short gaugeMid;
    short gaugeMax;
    int gaugeVelocity;
    int gaugePos;
    static byte cheatState;
    static byte cheatIndex;
    static byte cheatPos;
    static boolean[] cheatUnlocked;
    static final byte[][] cheatCodes;
    static boolean cheatsEnabled;
    boolean hidden;
    static short keyRepeat;
    static byte[][] spriteNames;
    static byte[][][] animFrames2;
    int powerFlash;
    int counter;
    int[] values;
    int cursor;
    byte[] scratch;
    byte[][] actorFrames;
    byte throwStep;
    byte throwTimer;
    byte gaugeFrame;
    boolean queueActive;
    boolean holding;
    boolean specialActive;
    byte[] extraBytes;
    short grabTargetX;
    short floorY;
    int lastVisibleLine;
    short grabLaneY;
    byte[] frameIndex;
    boolean exitRequested;
    byte queueHead;
    int scrollOffset;
    byte[] displayFrame;
    byte pressCount;
    boolean struggleDone;
    byte grabStep;
    boolean inputReady;
    short grabY;
    boolean struggleActive;
    boolean playerLocked;
    /**
     * 16.16 fixed point; only the whole part is compared with maxPower.
     */
    int power;
    int[][] bufferSizes;
    int[] scaleX;
    boolean[] carrying;
    byte[][] carriedItem;
    boolean autoPlay;
    boolean[] keyDown;
    boolean[] keyReleased;
    byte[][] levelConfig;
    boolean cutscene;
    byte partnerIndex;
    byte targetIndex;
    byte sceneType;
    boolean ended;
    static byte repeatInterval;
    static short[][] spawnPoints;
    int[][][] cellData;
    String[] textLines;
    byte throwAnim;
    byte throwKind;
    short playerRestY;
    int cameraX;
    static final int[] shakeTable;
    boolean specialHit;
    int[][] frameData;
    byte struggleCount;
    int specialTimer;
    boolean messageDone;
    int[] homeDirection;
    boolean specialVariant;
    byte[] actorState;
    byte ambushSlot;
    byte[] ambushTimers;
    byte[] ambushStates;
    byte[] reactionState;
    byte[] reactionQueue;
    long lastFrameMs;
    static byte repeatDelay;
    short[] hurtTimer;
    byte[] pathStep;
    boolean[] cooldownActive;
    boolean[] facingLeft;
    byte[] reactionMessage;
    byte[] spawnSlot;
    byte[] actorRole;
    byte[][] paths;
    byte[] savedState;
    short[] cooldown;
    byte[] actorType;
    byte[] reactionType;
    byte[] actorHalfWidth;
    short[] actorX;
    short[] actorY;
    static byte[] spawnOccupant;
    boolean messageBusy;
    int[][] pixels;
    int[] bubblePos;
    boolean skipInput;
    int screenWidth;
    byte queueTail;
    byte levelIndex;
    private Random random;
    long frameTime;
    int shakeIndex;
    int shakeX;
    int shakeY;
    int shakeBaseX;
    int shakeBaseY;
    int shakeAmpX;
    int shakeAmpY;
    int stepX;
    int stepY;
    int spriteHeight;

    // Button-mashing struggle with the target actor; in gauge mode the press must be timed to the swinging gauge.
    private void updateStruggle(boolean pressed) {
        // pressCount is a byte and wraps after 127, but nothing here clears inputReady once it is
        // set after the eleventh call.
        pressCount++;
        if (pressCount > 10) {
            inputReady = true;
        }
        // While skipInput is set, ticks without a press return early, so the gauge does not start
        // moving until the first press.
        if (skipInput && !pressed) {
            return;
        }
        skipInput = false;
        if (!gaugeMode) {
            if (pressed) {
                // Outside gauge mode only the press edge counts. Holding the button adds nothing
                // until a release resets buttonHeld and the frame, so 14 separate presses are
                // needed.
                if (buttonHeld) {
                    return;
                }
                displayFrame[targetIndex] = actorFrames[targetIndex][1];
                buttonHeld = true;
                struggleCount++;
                if (struggleCount > 13) {
                    // Power is granted only while the tally for the target's sign is below the
                    // level limit: column 2 for negative signs and column 1 otherwise. The
                    // struggle is won either way.
                    if (actorSign[targetIndex] < 0 && negativeCount < levelConfig[levelIndex][2] || actorSign[targetIndex] >= 0 && positiveCount < levelConfig[levelIndex][1]) {
                        power += powerGain;
                        powerFlash = 20;
                        // power is 16.16 fixed point, so the cap compares whole units. With
                        // maxPower 5, power is clamped to 327680.
                        if (power >> 16 > maxPower) {
                            power = maxPower << 16;
                        }
                    }
                    winStruggle();
                    struggleDone = true;
                    struggleActive = false;
                }
                return;
            }
            displayFrame[targetIndex] = actorFrames[targetIndex][0];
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
                    struggleCount--;
                    if (struggleCount < 0) {
                        struggleCount = 0;
                    }
                }
                buttonHeld = false;
                gaugePhase++;
            case 0:
                if (gaugePos > gaugeMin && gaugeVelocity < 0) {
                    // Velocity and acceleration are 16.16 fixed point, and only the whole-pixel
                    // part moves gaugePos. Each phase clamps the position to its own bound so it
                    // never overshoots the next phase's start.
                    gaugePos += gaugeVelocity >> 16;
                    gaugeVelocity += gaugeAccel;
                    if (gaugePos < gaugeMin) {
                        gaugePos = gaugeMin;
                    }
                    break;
                }
                gaugePhase++;
                gaugeVelocity = 0;
                displayFrame[targetIndex] = actorFrames[targetIndex][1];
            case 1:
                if (gaugePos < gaugeMid) {
                    gaugePos += gaugeVelocity >> 16;
                    gaugeVelocity += gaugeAccel;
                    if (gaugePos > gaugeMid) {
                        gaugePos = gaugeMid;
                    }
                    break;
                }
                gaugePos = gaugeMid;
                gaugeVelocity = 65536;
                gaugeAccel = 65536;
                gaugeFrame = 10;
                gaugePhase++;
            case 2:
                if (gaugePos < gaugeMax) {
                    gaugePos += gaugeVelocity >> 16;
                    gaugeVelocity += gaugeAccel;
                    gaugeFrame++;
                    if (gaugePos > gaugeMax) {
                        gaugePos = gaugeMax;
                    }
                    break;
                }
                gaugePhase++;
            case 3:
                gaugePos = gaugeMax;
                // The shift binds after the addition, so acceleration is (1..5) << 16 and the
                // launch velocity is -(5..14) << 16 in 16.16 fixed point. For example, draws of 2
                // and 4 give an acceleration of 196608 (3.0) and a velocity of -589824 (-9.0).
                gaugeAccel = 1 + nextRandom(5) << 16;
                gaugeVelocity = -(5 + nextRandom(10) << 16);
                gaugePos += gaugeVelocity >> 16;
                gaugeVelocity += gaugeAccel;
                gaugePhase = -1;
                displayFrame[targetIndex] = actorFrames[targetIndex][0];
                gaugeFrame = 11;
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
                struggleCount--;
            } else {
                struggleCount++;
                Effects.hit();
            }
            if (struggleCount < 0) {
                struggleCount = 0;
            }
            // Winning needs a net count of 14, because gauge-mode penalties can undo earlier good
            // presses.
            if (struggleCount > 13) {
                struggleDone = true;
                struggleActive = false;
                winTimedStruggle();
            }
        }
    }

    private void updatePlayer() {
        if (!playerLocked && !cutscene) {
            byte state;
            switch (state = actorState[0]) {
                case 1:
                    facingLeft[0] = true;
                    if (!moveHorizontal(0, -stepX, false)) {
                        setState(0, (byte) 0);
                    }
                    break;
                case 2:
                    facingLeft[0] = false;
                    if (!moveHorizontal(0, stepX, false)) {
                        setState(0, (byte) 0);
                    }
                    break;
                case 3:
                    if (!moveVertical(0, -stepY, false)) {
                        setState(0, (byte) 0);
                    }
                    break;
                case 4:
                    if (!moveVertical(0, stepY, false)) {
                        setState(0, (byte) 0);
                    }
                    break;
                case 5:
                    {
                        facingLeft[0] = true;
                        boolean movedX = moveHorizontal(0, -stepX, false);
                        boolean movedY = moveVertical(0, -stepY, false);
                        // A diagonal move stops only when both axes are blocked, so the player
                        // slides along a wall.
                        if (!movedX && !movedY) {
                            setState(0, (byte) 0);
                        }
                        break;
                    }
                case 6:
                    {
                        facingLeft[0] = false;
                        boolean movedX = moveHorizontal(0, stepX, false);
                        boolean movedY = moveVertical(0, -stepY, false);
                        if (!movedX && !movedY) {
                            setState(0, (byte) 0);
                        }
                        break;
                    }
                case 7:
                    {
                        facingLeft[0] = true;
                        boolean movedX = moveHorizontal(0, -stepX, false);
                        boolean movedY = moveVertical(0, stepY, false);
                        if (!movedX && !movedY) {
                            setState(0, (byte) 0);
                        }
                        break;
                    }
                case 8:
                    {
                        facingLeft[0] = false;
                        boolean movedX = moveHorizontal(0, stepX, false);
                        boolean movedY = moveVertical(0, stepY, false);
                        if (!movedX && !movedY) {
                            setState(0, (byte) 0);
                        }
                        break;
                    }
                case 9:
                    {
                        // Turn towards the side with more visible enemies
                        int leftCount = 0;
                        int rightCount = 0;
                        int playerScreenX = actorX[0] - cameraX;
                        for (int j = 0; j < actorCount; j++) {
                            if (actorType[j] == 2) {
                                int screenX = actorX[j] - cameraX;
                                byte halfWidth = actorHalfWidth[j];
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
                            facingLeft[0] = false;
                            break;
                        }
                        facingLeft[0] = true;
                        break;
                    }
                case 10:
                case 11:
                    // State 11 drains the timer by one per tick and state 10 by two, and the move
                    // ends only when the timer equals exactly zero.
                    if (state == 11) {
                        specialTimer--;
                    } else {
                        specialTimer -= 2;
                    }
                    if (specialTimer == 0) {
                        setState(0, (byte) 0);
                        if (specialVariant && state == 10 || !specialVariant && state == 11) {
                            specialHit = true;
                        }
                        // Clearing the -1 marks lets enemies react to the next special move.
                        for (int j = 0; j < reactionState.length; j++) {
                            if (reactionState[j] < 0) {
                                reactionState[j] = 0;
                            }
                        }
                        // A pending reaction hands control to the queue before specialActive is
                        // cleared.
                        if (reactionQueue[queueHead] != 0) {
                            processReactionQueue();
                            break;
                        }
                    }
                    specialActive = false;
                    break;
                case 16:
                    return;
                case 18:
                    // The player waits for the partner to reach state 19 and for the message to
                    // finish. Returning skips the animation step meanwhile.
                    if (actorState[partnerIndex] != 19) {
                        return;
                    }
                    if (messageDone && !messageBusy) {
                        advanceScene();
                        break;
                    }
                    return;
                case 22:
                    if (sceneType != 4 && sceneType != 5) {
                        return;
                    }
                    if (sceneType == 4) {
                        // The throw starts at -2. A target in mode 4 is grabbed and spends one
                        // tick at -1. Any other target skips straight to 0.
                        if (throwStep == -2) {
                            byte targetMode = actorMode[targetIndex];
                            throwStep++;
                            if (targetMode == 4) {
                                grabActor(targetIndex);
                                holding = true;
                            } else {
                                throwStep++;
                                if (throwAnim == 4) {
                                    actorY[0] = floorY;
                                }
                            }
                        }
                        if (throwStep == -1) {
                            if (hurtTimer[targetIndex] != 0) {
                                hurtActor(targetIndex);
                                break;
                            }
                            if (actorX[targetIndex] > actorX[0]) {
                                facingLeft[targetIndex] = false;
                            } else {
                                facingLeft[targetIndex] = true;
                            }
                            if (throwAnim == 4) {
                                actorY[0] = floorY;
                            }
                            holding = false;
                            throwStep++;
                        }
                        // throwTimer is not reloaded here, so once it reaches zero throwStep
                        // advances on every tick until it reaches 5 and the grab ends.
                        if (throwTimer <= 0) {
                            throwStep++;
                            // When the player's first animation frame is 50, facing flips on every
                            // throw step.
                            if (actorFrames[0][0] == 50) {
                                facingLeft[0] = !facingLeft[0];
                            }
                            if (throwStep == 5) {
                                actorY[0] = playerRestY;
                                setAnimation(0, throwAnim);
                                setAnimation(targetIndex, (byte) 0);
                                endGrab();
                            } else {
                                actorMode[0] = -1;
                                actorMode[targetIndex] = -1;
                                setAnimation(targetIndex, (byte) 7);
                                setAnimation(0, (byte) 7);
                            }
                        }
                        throwTimer--;
                        break;
                    }
                    playScene();
                    break;
                default:
                    break;
            }
            advanceFrame(0, (byte) 0);
            return;
        }
    }

    private void updateActor(int i) {
        // Type 5 and unknown types are not updated. Types 2 and 6 also test contact with the
        // player after moving.
        switch (actorType[i]) {
            case 0:
                if (autoPlay) {
                    updateAutoPlayer();
                    return;
                }
                updatePlayer();
                return;
            case 1:
                updateWalker(i);
                return;
            case 2:
                updateEnemy(i);
                checkPlayerContact(i);
                return;
            case 3:
                updateAmbusher(i);
                return;
            case 4:
                updateSpawner(i);
                return;
            case 6:
                updateEscort(i);
                checkPlayerContact(i);
                break;
            default:
                break;
        }
    }

    private void updateWalker(int i) {
        switch (actorState[i]) {
            case 1:
            case 12:
                if (hurtTimer[i] != 0) {
                    hurtWalkingActor(i);
                    break;
                }
                walkActor(i);
                break;
            default:
                break;
        }
        advanceFrame(i, (byte) 1);
    }

    private void updateShake() {
        int amount = shakeTable[shakeIndex];
        // Amplitudes are scaled by 1/256: with an amplitude of 512 and a table entry of 3, the
        // offset is 6.
        shakeX = shakeBaseX + (shakeAmpX * amount >> 8);
        shakeY = shakeBaseY + (shakeAmpY * amount >> 8);
        shakeIndex++;
        // The index moves past the entry just read, and the shake stops after the last entry.
        if (shakeIndex >= shakeTable.length) {
            stopShake();
            return;
        }
    }

    private void updateSpawner(int i) {
        switch (actorState[i]) {
            case 0:
                return;
            case 1:
                // The spawner plays its animation up to frame 6 and then freezes in state 19.
                // States 0 and 19 do not animate.
                if (frameIndex[i] == 6) {
                    setState(i, (byte) 19);
                    return;
                }
                break;
            case 19:
                return;
            default:
                break;
        }
        advanceFrame(i, (byte) 4);
    }

    private void updateAmbusher(int i) {
        slotUpdate: {
            switch (ambushStates[ambushSlot]) {
                // Slot states: 0 hidden, 1 rising, 2 waiting, 3 skipped until off screen. A
                // visible actor in state 0 has a 50% chance of rising; otherwise it stays in state
                // 3 until it leaves the screen.
                case 0:
                    {
                        setAnimation(i, (byte) -1);
                        int screenX = actorX[i] - cameraX;
                        byte halfWidth = actorHalfWidth[i];
                        if (screenX + halfWidth > 0 && screenX - halfWidth < screenWidth) {
                            if (nextRandom(2) == 0) {
                                ambushStates[ambushSlot]++;
                                setAnimation(i, (byte) 7);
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
                        actorMode[i] = -1;
                        setAnimation(i, (byte) 7);
                        ambushStates[ambushSlot]--;
                    }
                    break slotUpdate;
                case 3:
                    {
                        int screenX = actorX[i] - cameraX;
                        byte halfWidth = actorHalfWidth[i];
                        if (screenX + halfWidth > 0 && screenX - halfWidth < screenWidth) {
                            break slotUpdate;
                        }
                        ambushStates[ambushSlot] = 0;
                        break slotUpdate;
                    }
                default:
                    break slotUpdate;
            }
            int screenX = actorX[i] - cameraX;
            byte halfWidth = actorHalfWidth[i];
            if (screenX + halfWidth > 0 && screenX - halfWidth < screenWidth) {
                if (frameIndex[i] == actorFrames[i].length - 1) {
                    ambushStates[ambushSlot]++;
                    // The slot stays in state 2 for 5 to 19 calls before it drops back to rising.
                    ambushTimers[ambushSlot] = (byte) (5 + nextRandom(15));
                } else {
                    advanceFrame(i, (byte) 3);
                }
            } else {
                ambushStates[ambushSlot] = 0;
            }
        }
        // The ambush state machine is indexed by the shared ambushSlot, not by i. The cursor moves
        // on every call and wraps at ambushStates.length, so the slots are served round-robin.
        ambushSlot++;
        if (ambushSlot == ambushStates.length) {
            ambushSlot = 0;
        }
    }

    private void updateEnemy(int i) {
        byte playerState;
        // Visible enemies may react to the player's special move and are queued for a message
        if (((playerState = actorState[0]) == 10 || playerState == 11) && reactionState[i] == 0 && actorRole[i] != 3 && !cooldownActive[i] && nextRandom(100) > 50) {
            byte halfWidth = actorHalfWidth[i];
            int screenX;
            // The enemy must be wholly on screen here, which is stricter than the overlap test
            // used for counting and ambushing.
            if ((screenX = actorX[i] - cameraX) - halfWidth >= 0 && screenX + halfWidth <= screenWidth) {
                savedState[i] = actorState[i];
                actorState[i] = 20;
                setAnimation(i, (byte) 0);
                if (actorX[i] > actorX[0]) {
                    facingLeft[i] = false;
                } else {
                    facingLeft[i] = true;
                }
                // reactionQueue is a ring of actor indices between queueHead and queueTail. A slot
                // value of 0 marks a slot already consumed.
                reactionQueue[queueTail] = (byte) i;
                queueTail++;
                if (queueTail == reactionQueue.length) {
                    queueTail = 0;
                }
                reactionState[i] = 1;
                switch (reactionType[i]) {
                    case 0:
                    case 1:
                        reactionMessage[i] = -1;
                        reactionType[i] = 0;
                        resumeActor(i);
                        break;
                    // Type 2 becomes 3 and falls into the default, so it gets a message from this
                    // reaction onward. Types 0 and 1 get no message and resume at once.
                    case 2:
                        reactionType[i] = 3;
                    default:
                        if (playerState == 10) {
                            reactionMessage[i] = 55;
                        } else {
                            reactionMessage[i] = 56;
                        }
                        break;
                }
                byte slot;
                // A reacting enemy gives up its spawn point, and it reclaims the point when its
                // reaction ends.
                if ((slot = spawnSlot[i]) >= 0) {
                    spawnOccupant[slot] = -1;
                }
            }
        }
        byte state = actorState[i];
        if (cooldown[i] > 0) {
            cooldown[i]--;
        } else if (cooldownActive[i]) {
            cooldownActive[i] = false;
            resumeActor(i);
        }
        actorUpdate: {
            // Only states 20 and 22 reach the reaction handling below. Every other state skips
            // straight to advancing the animation.
            stateSwitch: switch (state) {
                case 1:
                case 12:
                    if (hurtTimer[i] != 0) {
                        hurtWalkingActor(i);
                        break actorUpdate;
                    }
                    walkActor(i);
                    break actorUpdate;
                case 17:
                    {
                        if (hurtTimer[i] != 0) {
                            hurtActor(i);
                            break actorUpdate;
                        }
                        byte step = pathStep[i];
                        byte point;
                        // Each visit places the actor on the next path point and returns it to
                        // walking. When the path is exhausted or absent, it is parked on its spawn
                        // point and claims it.
                        if (paths[i] != null && step != paths[i].length) {
                            point = paths[i][step];
                            setState(i, (byte) 1);
                        } else {
                            point = spawnSlot[i];
                            spawnOccupant[point] = (byte) i;
                        }
                        actorX[i] = spawnPoints[point][0];
                        actorY[i] = spawnPoints[point][1];
                        updateDrawOrder(i);
                        break actorUpdate;
                    }
                case 20:
                    break;
                case 21:
                    {
                        short playerY = actorY[0];
                        int reached = 1;
                        if (actorMode[0] == 1 && playerY != grabLaneY) {
                            // The player is stepped towards the grab lane by stepX per tick. The
                            // enemy turns to face the player and grabs only once the lane is
                            // reached.
                            if (playerY + stepX >= grabLaneY) {
                                actorY[0] = grabLaneY;
                                setAnimation(0, (byte) 0);
                            } else {
                                actorY[0] += stepX;
                                advanceFrame(0, (byte) 0);
                                reached = 0;
                            }
                            updateDrawOrder(0);
                        }
                        if (hurtTimer[i] != 0) {
                            hurtActor(i);
                            break actorUpdate;
                        }
                        if (reached == 0) {
                            break actorUpdate;
                        }
                        if (actorX[i] > actorX[0]) {
                            facingLeft[i] = false;
                        } else {
                            facingLeft[i] = true;
                        }
                        setState(i, (byte) 22);
                        holding = false;
                        break actorUpdate;
                    }
                case 22:
                    if (sceneType != 3) {
                        break actorUpdate;
                    }
                    switch (grabStep) {
                        case 0:
                            holding = true;
                            // Throw kind 9 puts the enemy just below floorY and lifts the held
                            // position half a sprite above the player. Otherwise the lane is one
                            // pixel above or below the player at random.
                            if (throwKind == 9) {
                                short playerY = actorY[0];
                                grabLaneY = (short) (floorY + 1);
                                actorY[i] = grabLaneY;
                                updateDrawOrder(i);
                                grabY = (short) (playerY - (spriteHeight >> 1));
                            } else {
                                grabLaneY = (short) (actorY[0] + (nextRandom(2) == 0 ? 1 : -1));
                                grabY = grabLaneY;
                                actorY[i] = grabLaneY;
                                updateDrawOrder(i);
                            }
                            setAnimation(i, (byte) 1);
                            grabStep++;
                            break;
                        case 1:
                            // Step 1 leaves the switch and uses the approach code below, which
                            // moves 3 pixels per tick until it reaches the player's x.
                            break;
                        case 2:
                            {
                                if (!struggleDone) {
                                    // Returning here also skips the animation step and the
                                    // reaction handling until the struggle is done.
                                    return;
                                }
                                inputReady = false;
                                holding = true;
                                actorY[i] = grabLaneY;
                                short playerX = actorX[0];
                                byte playerHalfWidth = actorHalfWidth[0];
                                byte halfWidth = actorHalfWidth[i];
                                int leftX;
                                // The enemy is dropped on the player's left when that leaves at
                                // least one half width of room, otherwise on the right. Example:
                                // player x 40, player half width 8, enemy half width 6 gives leftX
                                // 26, and 26 - 6 = 20 >= 0, so left.
                                if ((leftX = playerX - playerHalfWidth - halfWidth) - halfWidth >= 0) {
                                    grabTargetX = (short) leftX;
                                    facingLeft[i] = false;
                                } else {
                                    grabTargetX = (short) (playerX + playerHalfWidth + halfWidth);
                                    facingLeft[i] = true;
                                }
                                setAnimation(i, (byte) 1);
                                setAnimation(0, throwAnim);
                                grabStep++;
                            }
                        case 3:
                            if (facingLeft[i]) {
                                actorX[i] += 3;
                                if (actorX[i] >= grabTargetX) {
                                    grabStep++;
                                }
                            } else {
                                actorX[i] -= 3;
                                if (actorX[i] <= grabTargetX) {
                                    grabStep++;
                                }
                            }
                            if (grabStep == 4) {
                                actorX[i] = grabTargetX;
                                facingLeft[i] = !facingLeft[i];
                                setAnimation(i, (byte) 0);
                                endGrab();
                                holding = false;
                            }
                            break stateSwitch;
                        default:
                            break stateSwitch;
                    }
                    if (facingLeft[i]) {
                        actorX[i] += 3;
                        if (actorX[i] >= actorX[0]) {
                            grabStep++;
                        }
                    } else {
                        actorX[i] -= 3;
                        if (actorX[i] <= actorX[0]) {
                            grabStep++;
                        }
                    }
                    if (grabStep == 2) {
                        actorX[i] = actorX[0];
                        actorY[i] = grabY;
                        setAnimation(0, (byte) -1);
                        struggleDone = false;
                        setAnimation(i, (byte) 9);
                        startCarry(i);
                        holding = false;
                    }
                    break;
                default:
                    break actorUpdate;
            }
            switch (reactionState[i]) {
                case 1:
                    // Only the actor at the head of the queue shows its message, which keeps
                    // reactions one at a time.
                    if (reactionQueue[queueHead] != i) {
                        break;
                    }
                    queueActive = true;
                    targetIndex = (byte) i;
                    if (reactionMessage[i] < 0) {
                        showMessage(69, -1);
                    } else if (reactionMessage[i] == 55) {
                        showMessage(57, -1);
                    } else {
                        showMessage(58, -1);
                    }
                    reactionState[i]++;
                    break;
                case 2:
                    if (messageDone && !messageBusy) {
                        reactionQueue[queueHead] = 0;
                        queueHead++;
                        if (queueHead == reactionQueue.length) {
                            queueHead = 0;
                        }
                        setState(i, savedState[i]);
                        if (homeDirection[i] < 0) {
                            facingLeft[i] = false;
                        } else {
                            facingLeft[i] = true;
                        }
                        // -1 blocks a second reaction during the same special move. The move's end
                        // resets -1 to 0.
                        if (playerState != 10 && playerState != 11) {
                            reactionState[i] = 0;
                        } else {
                            reactionState[i] = -1;
                        }
                        // Only enemies with a message enter the 300-tick cooldown. targetIndex was
                        // set to i when the message started, so they also drop their carried item.
                        if (reactionMessage[i] > 0) {
                            cooldown[i] = 300;
                            actorRole[targetIndex] = 0;
                            carrying[targetIndex] = false;
                            carriedItem[targetIndex] = null;
                        }
                        byte slot;
                        if ((slot = spawnSlot[i]) >= 0) {
                            spawnOccupant[slot] = (byte) i;
                        }
                        if (queueHead == queueTail) {
                            specialActive = false;
                            queueActive = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        advanceFrame(i, (byte) 2);
    }

    // Scrolls the text lines until a select key is pressed; key 8 followed by a code sequence unlocks a cheat.
    private void showTextScreen() {
        while (true) {
            if (cheatsEnabled) {
                // Cheat entry is only possible while the text is scrolled to the top; any scroll
                // resets it.
                if (scrollOffset != 0) {
                    cheatState = 0;
                }
                boolean anyKey = false;
                // Only keys 8 and above count towards cheat input, so scrolling and the exit keys
                // never disturb a code.
                for (int k = 8; k < keyDown.length; k++) {
                    anyKey |= keyDown[k];
                }
                cheatInput: {
                    switch (cheatState) {
                        case 0:
                            if (scrollOffset != 0) {
                                break cheatInput;
                            }
                            cheatState++;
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
                                for (code = 0; code < cheatCodes.length && !keyDown[cheatCodes[code][0]]; code++) {}
                                if (code == cheatCodes.length) {
                                    cheatState = 0;
                                    break cheatInput;
                                }
                                cheatIndex = (byte) code;
                                cheatPos = 1;
                                for (int k = 0; k < keyDown.length; k++) {
                                    keyDown[k] = false;
                                }
                                cheatState++;
                                break cheatInput;
                            }
                        case 3:
                            if (!anyKey) {
                                break cheatInput;
                            }
                            if (!keyDown[cheatCodes[cheatIndex][cheatPos]]) {
                                cheatState = 0;
                                break cheatInput;
                            }
                            // Keys are cleared after each accepted step so a held key cannot match
                            // the next position too.
                            for (int k = 0; k < keyDown.length; k++) {
                                keyDown[k] = false;
                            }
                            cheatPos++;
                            if (cheatPos == cheatCodes[cheatIndex].length) {
                                cheatUnlocked[cheatIndex] = true;
                                unlockCheat();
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
                        cheatState++;
                    }
                }
            }
            int held = 0;
            if (keyDown[0] || keyDown[1]) {
                held = 1;
            }
            int repeatReady = 0;
            // A held scroll key moves on its first tick and then at repeatDelay, and the counter
            // wraps back to repeatDelay every repeatInterval ticks. With a delay of 8 and an
            // interval of 3, it moves at ticks 0, 8, 11, 14 and so on.
            if (keyRepeat == 0 || keyRepeat == repeatDelay) {
                repeatReady = 1;
            }
            if (keyDown[5] || keyDown[6]) {
                break;
            }
            if (keyDown[0] && scrollOffset > 0 && repeatReady != 0) {
                scrollOffset--;
                lastVisibleLine--;
            }
            if (keyDown[1] && lastVisibleLine != textLines.length && repeatReady != 0) {
                scrollOffset++;
                lastVisibleLine++;
            }
            if (held == 0) {
                keyRepeat = 0;
            } else {
                keyRepeat++;
            }
            if (keyRepeat == repeatDelay + repeatInterval) {
                keyRepeat = (short) repeatDelay;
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
        queueActive = false;
        gameOver = false;
        hidden = false;
        holding = false;
        ended = false;
        specialActive = false;
        victory = false;
        exitRequested = false;
        // true means no struggle is pending. The grab sequence waits on it and clears it when a
        // carry starts.
        struggleDone = true;
        inputReady = false;
        struggleActive = false;
        victory = false;
        cellData = null;
        pixels = null;
        bufferSizes = null;
        frameData = null;
        bubblePos = null;
        scaleX = null;
    }

    private int nextRandom(int bound) {
        // Returns 0..bound-1. bound must be positive, because a zero bound throws
        // ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    private void frameTick() {
        // Releases are applied only here, so a press shorter than a frame is still seen for one
        // whole frame.
        for (int k = 0; k < 19; k++) {
            if (keyReleased[k]) {
                if (k == 0 || k == 1) {
                    keyRepeat = 0;
                }
                keyDown[k] = false;
                keyReleased[k] = false;
            }
        }
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        frameTime = elapsed;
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
}
