import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that runs the intro and title screens, the scrolling text dialog, key tracking, and
 * resource and record loading.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    boolean boostEnabled;
    boolean paused;
    boolean[] visited;
    boolean[] marked;
    short[] tileIds;
    byte[][] cellData;
    int errorCode;
    byte phase;
    byte[] accelTable;
    boolean done;
    int[] animationCounters;
    boolean flagT;
    byte[][] animFrames;
    static final byte[][] catalogBytes;
    boolean busyFlag;
    int pageCount;
    int actionDuration;
    byte[] saveBuffer;
    byte stateByte;
    byte subStateByte;
    boolean hideLines;
    boolean redrawNeeded;
    byte gameMode;
    int screenHeight;
    /**
     * Indexed by action: 0-3 directions, 4 and 5 soft keys, 6 fire, 7 '*', 8 '#', 9-17 digits 1-9,
     * 18 digit 0; keysReleased uses the same layout.
     */
    boolean[] keyDown;
    boolean[] keysReleased;
    long[] keyPressTime;
    byte[][] menuTableBase;
    boolean hardMode;
    String[] texts;
    byte[] actionCodes;
    int screenWidth;
    long deadline;
    boolean borderless;
    String[][] serverLines;
    static boolean cheatUnlocked;
    int areaHeight;
    int firstLine;
    int lineGap;
    int leftMargin;
    int margin;
    boolean hasChoices;
    boolean checking;
    BitmapFont font;
    BitmapFont activeFont;
    String[] propertyValues;
    static int[] rowOffsets;
    Image bottomImage;
    static int loadState;
    int cheatStep;
    static int lastKey;
    boolean keyHandled;
    boolean keyPending;
    int choiceCount;
    static int playThreshold = 6;
    Image logoImage2;
    String statusText;
    short loadProgress;
    static byte[] optionBits = new byte[16];
    String[] errorLines;
    int choiceIndex;
    static String n_opt = "n_opt";
    Image footerImage;
    int footerOffsetX;
    int footerOffsetY;
    String[] propertyKeys;
    byte[] data;
    boolean choiceActive;
    String[] menuHeaders;
    Thread gameThread;

    private void runIntro() {
        gameMode = 1;
        try {
            // Load the boot splash; without it the intro is abandoned
            logoImage2 = null;
            // The body runs once: success clears retry and failure returns with flagT set.
            boolean retry = true;
            String bootImage = "lz";
            while (retry) {
                try {
                    logoImage2 = ResourceLoader.loadImage(bootImage);
                    bottomImage = ResourceLoader.loadImage("ld1.png");
                    retry = false;
                } catch (Exception e) {
                    flagT = true;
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
                        Thread.sleep((long) (targetFrameTime - (currentTime - lastFrame)));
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
            logoImage2 = null;

            try {
                logoImage2 = ResourceLoader.loadImage("/or.png");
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
            if (logoImage2 == null && footerImage != null) {
                logoImage2 = footerImage;
                footerImage = null;
            }

            if (footerImage != null) {
                // The footer starts shifted down by its own height and slides up to offset 0.
                footerOffsetY = footerImage.getHeight();
            }

            long lastTime = System.currentTimeMillis();

            // --- Draw title screen ---
            if (logoImage2 != null) {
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
                keysReleased[i] = false;
            }

            // --- Wait for "Press any key" ---
            while (logoImage2 != null && !keyDown[13] && !keyDown[4] && !keyDown[6]) {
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
                keysReleased[i] = false;
            }

            frameTick();
            statusText = null;

        } catch (Exception e) {
        }

        // Drops the intro images so they can be collected.
        logoImage2 = null;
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

        choiceActive = false;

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
                choiceActive = true;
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
        } else if (choiceActive) {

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

        loadTextLines(result);
        // New text always opens scrolled to the top.
        firstLine = 0;
    }

    /**
     * Counts bytes by reading to the end; starting at -1 leaves the final -1 read uncounted, so a
     * 3-byte resource gives 3. Returns -1 when the resource is missing or reading fails.
     */
    private int getResourceSize(String ressource) {
        String effectiveResource = resolvePath(ressource);

        int position = 0;
        int bytesRead = -1;
        try {
            InputStream inputStream = getClass().getResourceAsStream(effectiveResource);
            if (inputStream == null)
                return -1;
            while (position != -1) {
                position = inputStream.read();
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
        if (result = (hasWirelessMessaging() > 0)) {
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
                byte choicesStart;
                if ((choicesStart = actionCodes[0]) > 0 && choicesStart < 9) {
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
        loadState = action;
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
            loadState = 0;
        }
        switch (action) {
            case -7:
                keysReleased[5] = true;
                return;
            case -6:
                keysReleased[4] = true;
                return;
            // Fire and digit 5 both break out to set keysReleased[6].
            case -5:
                break;
            case 54:
                keysReleased[14] = true;
            case -4:
                keysReleased[3] = true;
                return;
            case 52:
                keysReleased[12] = true;
            case -3:
                keysReleased[2] = true;
                return;
            case 56:
                keysReleased[16] = true;
            case -2:
                keysReleased[1] = true;
                return;
            case 50:
                keysReleased[10] = true;
            case -1:
                keysReleased[0] = true;
                return;
            case 42:
                keysReleased[7] = true;
                return;
            case 48:
                keysReleased[18] = true;
                return;
            case 49:
                keysReleased[9] = true;
                return;
            case 51:
                keysReleased[11] = true;
                return;
            case 53:
                keysReleased[13] = true;
                break;
            case 55:
                keysReleased[15] = true;
                return;
            case 57:
                keysReleased[17] = true;
            default:
                return;
        }
        keysReleased[6] = true;
    }

    private void repeatKeyRelease() {
        // Replays the stored release with keyHandled set, so it clears loadState and keyPending.
        keyHandled = true;
        loadState = 0;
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
        switch (loadState) {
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
                if (choiceActive) {
                    choiceActive = false;
                    checking = false;
                    buildDialog();
                    loadState = 0;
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
                if (choiceActive && choiceIndex < choiceCount - 1) {
                    ++choiceIndex;
                    return;
                }
                return;
            case -1:
            case 50:
                // Up moves the choice before scrolling the text, the reverse of down.
                if (choiceActive && choiceIndex > 0) {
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
        loadState = 0;
        for (int keyIndex = 0; keyIndex < 19; keyIndex++) {
            keyDown[keyIndex] = false;
            keysReleased[keyIndex] = false;
        }
    }

    private final void updateMenuInput() {
        // Marks the press as handled before processing so a release during handling clears the
        // action.
        keyHandled = true;
        handleMenuKey();
        // A release that arrived earlier is consumed after this single pass.
        if (keyPending) {
            loadState = 0;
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
        saveRecord("CAT");
    }

    // Splits the text into rows at line breaks and into cells at the separator
    private static String[][] parseTable(String source, int separator) {
        String rawText = ResourceLoader.textReader.readText(source);

        int textLen = rawText.length();
        // Text length is an upper bound on both rows and cells, so the arrays never overflow.
        String[][] parsed = new String[textLen][];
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
                char ch2;
                // A "\r\n" or "\n\r" pair counts as one line break.
                if (((ch2 = rawText.charAt(i)) == '\n' || ch2 == '\r') && ch2 != ch) {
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
        optionBits = readRecord(n_opt, optionBits);
        // A stored 1 means off; menu rows 20, 19 and 18 mirror the three flags in column 2.
        done = optionBits[1] != 1;
        if (done) {
            menuTableBase[20][2] = 1;
        } else {
            menuTableBase[20][2] = 0;
        }
        hardMode = optionBits[2] != 1;
        if (hardMode) {
            menuTableBase[19][2] = 1;
        } else {
            menuTableBase[19][2] = 0;
        }
        boostEnabled = optionBits[3] != 1;
        if (boostEnabled) {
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

        String resourceLocation = resolvePath(resourceName);
        if (resourceSize <= 0) {
            return null;
        }
        // Reads in a loop when the probed class exists, otherwise with a single read
        try {
            Class.forName(intsToString(rowOffsets));
            return readResourceBytes(resourceLocation, resourceSize);
        } catch (Exception exception) {
            resource = new byte[resourceSize];
            try {
                InputStream inputStream = getClass().getResourceAsStream(resourceLocation);
                inputStream.read(resource);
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

    private static void initScreen() {
        startSound(playThreshold, true);
    }
}
