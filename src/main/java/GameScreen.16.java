import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	boolean invertControls;
	boolean levelComplete;
	boolean[] tileVisible;
	boolean[] tileSolid;
	short[] tileShapes;
	int mapWidth;
	byte[] mapData;
	byte playerDirection;
	byte[] enemyTypes;
	byte enemyCount;
	int playerSpeed;
	byte weaponIndex;
	byte weaponCount;
	byte[][] spriteFrames;
	int[] spriteOffsets;
	byte[] itemTypes;
	boolean itemTaken;
	short playerX;
	short playerY;
	int cameraX;
	int cameraY;
	int cameraZ;
	boolean showHints;
	static byte levelIndex;
	static boolean[] levelFlags;
	static final byte[][] levelTable;
	static boolean resourcesLoaded;
	static byte[][] levelCache;
	int leftBlinkTimer;
	int rightBlinkTimer;
	int menuAlpha;
	int scoreTotal;
	int[] scores;
	String[] recordNames;
	byte[][][] animations;
	static byte[] bonusTable;
	int[] tableResourceKey;
	byte ammoType;
	int menuAlphaStep;
	byte healthLevel;
	byte armorLevel;
	int bottomMargin;
	short maxHealth;
	short playerBonusValue;
	int lastVisibleLine;
	short companionBonusValue;
	boolean exitRequested;
	byte[] recordBuffer;
	byte[][] textBlocks;
	boolean checkpointReached;
	int checkpointTime;
	byte[] pathBuffer;
	byte pathLength;
	byte pathIndex;
	int firstVisibleLine;
	static boolean[] levelVisited;
	static boolean[][] secretsFound;
	boolean hudVisible;
	boolean blinkPhase;
	boolean leftBlinkOn;
	boolean rightBlinkOn;
	boolean companionHidden;
	short companionBaseValue;
	boolean promptVisible;
	byte gameState;
	boolean worldFrozen;
	int[][] enemyPaths;
	int[] enemyPathLengths;
	int screenHeight;
	boolean playerCrouched;
	byte alignMode;
	int[] expectedCodeKey;
	byte[][] menuItems;
	byte[] menuEntries;
	byte menuScreenMode;
	static byte menuId;
	int playerAngle;
	int playerTileX;
	int playerTileY;
	byte companionIndex;
	int[][][] renderSpans;
	String[] listItems;
	int[] listX;
	boolean autoSaveEnabled;
	String[] texts;
	boolean checkpointCrouched;
	byte lastWeapon;
	int checkpointAngle;
	int checkpointX;
	int checkpointY;
	int[][] renderColumns;
	boolean gameFinished;
	static boolean soundEnabled;
	byte[] inventory;
	short[] actorValues;
	int textTopMargin;
	boolean levelActive;
	static boolean vibrationEnabled;
	int[][] wallSegments;
	int[] wallCounts;
	int screenWidth;
	short playerBaseValue;
	static String siteUrl;
	static String siteLabel;
	String[][] stringTable;
	static boolean checkTable;
	long levelStartTime;
	boolean skipMenuMusic;
	BitmapFont font;
	Image background;
	static int pendingErrors;
	boolean errorShown;
	static int playThreshold = 6;
	byte levelNumber;
	String[] helpLines;
	int[] helpX;
	int[] propertyCheckKey;
	static byte[] optionBits = new byte[16];
	String[] errorLines;
	long updateDuration;
	static String optionsStore = "n_opt";
	static boolean limitedSound;
	byte[] saveData;
	int[] propertyNameKey;

	private void drawMenu(Graphics graphics) {
		if (promptVisible) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null) {
				graphics.drawImage(background, 0, screenHeight - background.getHeight(), 20);
			}
			String title = texts[42];
			int titleX = screenWidth - font.stringWidth(title) >> 1;
			int titleY = screenHeight - font.getHeight() >> 1;
			int barHeight = font.getHeight() + 4;
			fillTranslucentRect(graphics, 0, titleY - 2, screenWidth, barHeight, 14549140, 128);
			fillTranslucentRect(graphics, 0, screenHeight - barHeight, screenWidth, barHeight, 14549140, 120);
			font.drawString(graphics, title, titleX, titleY, 20);
			int softKeyY = screenHeight - font.getHeight();
			font.drawString(graphics, texts[43], 0, softKeyY, 20);
			String rightLabel = texts[44];
			int rightX = screenWidth - font.stringWidth(rightLabel) - 1;
			font.drawString(graphics, rightLabel, rightX, softKeyY, 20);
			return;
		}
		if (menuEntries == null) {
			return;
		}
		blinkPhase = !blinkPhase;
		// When on, the timer is set to 80 + random(80) and the light turns off. When off, it is
		// set to 5 + random(25) and turns on. The off phase is the longer one.
		if (leftBlinkTimer == 0) {
			if (leftBlinkOn) {
				leftBlinkTimer = 80 + random(80);
			} else {
				leftBlinkTimer = 5 + random(25);
			}
			leftBlinkOn = !leftBlinkOn;
		} else {
			leftBlinkTimer--;
		}
		if (rightBlinkTimer == 0) {
			if (rightBlinkOn) {
				rightBlinkTimer = 80 + random(80);
			} else {
				rightBlinkTimer = 5 + random(25);
			}
			rightBlinkOn = !rightBlinkOn;
		} else {
			rightBlinkTimer--;
		}
		// scrollable text screen
		if (menuScreenMode == 2) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int y = this.textTopMargin;
			int arrowX = screenWidth - 6;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(255, 255, 255);
			// The up arrow appears only when scrolled past the first line. The down arrow below
			// appears only when lines remain after lastVisibleLine.
			if (this.firstVisibleLine != 0) {
				graphics.drawLine(arrowX, y + 3, arrowX + 4, y + 3);
				graphics.drawLine(arrowX + 1, y + 2, arrowX + 3, y + 2);
				graphics.drawLine(arrowX + 2, y + 1, arrowX + 2, y + 1);
			}
			int lineHeight = font.getHeight();
			for (int line = this.firstVisibleLine; line < lastVisibleLine; line++) {
				font.drawString(graphics, listItems[line], listX[line], y, 20);
				y += lineHeight;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (lastVisibleLine < listItems.length) {
				y -= 6;
				graphics.fillTriangle(arrowX, y, arrowX + 2, y + 3, arrowX + 5, y);
			}
			String label = texts[14];
			int labelY = screenHeight - lineHeight;
			int labelX = screenWidth - font.stringWidth(label) - 2;
			font.drawString(graphics, label, labelX, labelY, 20);
			return;
		}
		if (menuId == 0) {
			graphics.drawImage(background, 0, screenHeight - background.getHeight(), 20);
		}
		graphics.setColor(255, 255, 255);
		// menuEntries[0] holds the selected position and items start at index 1, hence the + 1.
		int selected = menuEntries[0] + 1;
		int count = menuEntries.length;
		int lineHeight = font.getHeight();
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
			if ((item = menuEntries[entry]) >= 0) {
				boxHeight += lineHeight + 4;
				byte itemType = menuItems[item][0];
				int textColumn = 2;
				// The label column depends on the item type. Type 2 uses column 1, type 4 uses
				// column (value in column 2) + 3, every other type uses column 2. The draw loop
				// below must pick the same column.
				switch (itemType) {
					case 2:
						textColumn = 1;
						break;
					case 4:
						textColumn = menuItems[item][2] + 3;
						break;
					default:
						break;
				}
				String label = texts[menuItems[item][textColumn]];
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
				boxWidth += font.charWidth('0') >> 1;
				boxX = screenWidth - boxWidth;
				break;
			default:
				break;
		}
		// pulse the menu background between alpha 51 and 150
		menuAlpha += menuAlphaStep;
		// The step flips once alpha leaves 51..150, so it can overshoot by one step before turning
		// back.
		if (menuAlpha > 150 || menuAlpha < 51) {
			menuAlphaStep = -menuAlphaStep;
		}
		fillTranslucentRect(graphics, boxX, boxY, boxWidth, boxHeight, 0, menuAlpha);
		for (int entry = 1; entry < count; entry++) {
			byte item;
			if ((item = menuEntries[entry]) >= 0) {
				byte itemType = menuItems[item][0];
				int textColumn = 2;
				switch (itemType) {
					case 2:
						textColumn = 1;
						break;
					case 4:
						textColumn = menuItems[item][2] + 3;
						break;
					default:
						break;
				}
				String label = texts[menuItems[item][textColumn]];
				int labelWidth = font.stringWidth(label) + 2;
				int labelX = 1;
				switch (alignMode) {
					case 1:
						labelX = screenWidth - labelWidth >> 1;
						break;
					case 2:
						labelX = screenWidth - labelWidth - (font.charWidth('0') >> 1);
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
		if (menuId == 0) {
			fillTranslucentRect(graphics, 0, screenHeight - lineHeight - 2, screenWidth, lineHeight + 2, 14549140, 120);
		}
		int softKeyY = screenHeight - lineHeight;
		font.drawString(graphics, texts[13], 1, softKeyY, 20);
		String rightLabel;
		if (menuId == 0) {
			if (menuScreenMode == 0) {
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
			property = NET_Lizard.instance.getAppProperty(decode(propertyNameKey));
		} catch (Exception e) {}
		String code = normalizeProperty(property);
		if (!checkTable) {
			checkTable = matchesProperty(decode(propertyCheckKey), decode(propertyNameKey));
		}
		if (!checkTable) {
			try {
				if (code == null || code.length() < 1 || !stringsEqual(code, decode(expectedCodeKey))) {
					checkTable = true;
				}
			} catch (Exception e) {
				checkTable = true;
			}
		}
		// In this case the string table must load with a non-empty first row, or the application
		// quits before any setup.
		if (checkTable) {
			try {
				stringTable = readStringTable(decode(tableResourceKey));
				if (stringTable == null || stringTable[0] == null || stringTable[0].length <= 0) {
					ok = 0;
				}
			} catch (Exception e) {
				ok = 0;
			}
		}
		if (ok == 0) {
			NET_Lizard.quit();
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
		initResources();
		loadTexts();
		initTables();
		initBuffers();
		initSprites();
		initObjects();
		initWeapons();
		// Saved progress is read before the loop starts in the main menu state.
		loadSaveData("CAT");
		gameState = 2;
		exitRequested = false;
		long delay = 7L;
		long lastTick = 0L;
		int frameCount = 0;
		int wasPaused = 0;
		long elapsed = 0L;
		resetTimers();
		while (true) {
			if (exitRequested) {
				saveOptions();
				releaseSound();
				NET_Lizard.quit();
				return;
			}
			pollInput();
			try {
				Thread.sleep(delay);
			} catch (Exception e) {}
			long lastDelay = delay;
			delay = 7L;
			// While errorLines is set, the loop only shows errors and redraws. The first error
			// after a normal 7 ms tick waits 500 ms, and one right after a longer sleep waits 35
			// ms.
			if (errorLines != null) {
				if (pendingErrors != 0) {
					errorShown = true;
					showNextError();
					delay = 500L;
					if (lastDelay > 7L) {
						delay = 35L;
					}
				}
				redraw();
				continue;
			}
			int paused = 0;
			if (gameState == 4) {
				paused = 1;
			}
			// keep the level clock still while the pause menu is open
			if (paused != wasPaused) {
				if (paused != 0) {
					elapsed = System.currentTimeMillis() - levelStartTime;
				} else {
					levelStartTime = System.currentTimeMillis() - elapsed;
				}
				wasPaused = paused;
			}
			if (paused != 0) {
				// levelStartTime stays 0 for as long as the pause menu is open.
				levelStartTime = 0L;
			}
			switch (gameState) {
				// updateDuration covers only the update steps, not redraw.
				case -16:
					updateDuration = System.currentTimeMillis();
					updateIntro();
					updateActors();
					updateEffects();
					updateCamera();
					updateHud();
					updateDuration = System.currentTimeMillis() - updateDuration;
					redraw();
					continue;
				case -15:
					updateCutscene();
					redraw();
					continue;
				case 2:
					font = BitmapFont.create("0", "0");
					runMainMenu();
					continue;
				// Render and path arrays are set to null whenever the pause menu returns, whatever
				// was chosen.
				case 4:
					runPauseMenu();
					renderSpans = null;
					wallSegments = null;
					enemyPaths = null;
					renderColumns = null;
					wallCounts = null;
					enemyPathLengths = null;
					continue;
				case 6:
					exitRequested = true;
					continue;
				case 8:
					updateDuration = System.currentTimeMillis();
					if (!worldFrozen) {
						moveEnemies();
						updateProjectiles();
					}
					handleInput();
					movePlayer();
					updateCamera();
					updateHud();
					checkTriggers();
					updateDuration = System.currentTimeMillis() - updateDuration;
					redraw();
					continue;
				case 10:
					gameState = 2;
					continue;
				case 11:
					// Level 5 is the last one. It ends the game instead of loading level 6, and
					// both branches go on in state 8.
					if (levelNumber == 5) {
						finishGame();
						gameFinished = true;
						levelActive = false;
					} else {
						completeLevel();
						levelNumber++;
						levelCache = null;
						levelVisited = null;
						startLevel();
					}
					gameState = 8;
					continue;
				case 12:
					loseLife();
					respawnPlayer();
					gameState = 8;
					continue;
				case 13:
					startLevel();
					gameState = 8;
					continue;
				default:
					continue;
			}
		}
	}

	private void runPauseMenu() {
		openMenu((byte) 1);
		int running = 1;
		int spare = 0;
		while (running != 0) {
			byte action;
			switch (action = pollMenu()) {
				case -127:
					gameState = 8;
					running = 0;
					break;
				case -124:
					gameState = 13;
					running = 0;
					break;
				// Progress is stored and written before going back to the main menu.
				case -123:
					storeProgress();
					buildSaveData();
					writeSaveData("CAT");
					gameState = 2;
					running = 0;
					break;
				case -122:
					// checkpointX of -1 marks that no checkpoint is held.
					if (!checkpointReached) {
						checkpointX = -1;
					} else {
						checkpointX = playerTileX;
						checkpointY = playerTileY;
						checkpointAngle = playerAngle;
						checkpointCrouched = playerCrouched;
					}
					restartAtCheckpoint();
					gameState = 8;
					running = 0;
					break;
				case -64:
					// Without confirmation the pause menu stays open.
					if (!confirmExit()) {
						break;
					}
					storeProgress();
					buildSaveData();
					writeSaveData("CAT");
					gameState = 6;
					running = 0;
					break;
				case -3:
					soundEnabled = !soundEnabled;
					if (soundEnabled) {
						resumeSound();
						if (limitedSound) {
							playEffect(0);
						}
						break;
					}
					stopSound();
					break;
				case -2:
					vibrationEnabled = !vibrationEnabled;
					applyVibration();
					break;
				default:
					break;
			}
			if (running != 0) {
				redraw();
			}
			try {
				Thread.sleep(7L);
			} catch (Exception e) {}
		}
		closeMenu((byte) 0);
	}

	private void runMainMenu() {
		// skipMenuMusic suppresses the menu music only once and is then cleared.
		if (!skipMenuMusic) {
			playMenuMusic();
		} else {
			skipMenuMusic = false;
		}
		releaseLevel();
		try {
			background = ImageLoader.load("/or.png");
		} catch (Exception e) {}
		for (int i = 0; i < levelFlags.length; i++) {
			levelFlags[i] = false;
		}
		resetMenus();
		openMenu((byte) 0);
		int running = 1;
		int spare = 0;
		byte selectedLevel = 0;
		while (running != 0) {
			byte action;
			switch (action = pollMenu()) {
				case -127:
					{
						closeMenu((byte) 0);
						loadLevel();
						initPlayer();
						initEnemies();
						byte firstItem;
						// firstItem is assigned in the first operand, so it is set before the
						// later check reads it. actorValues[0] holds the bonus value only for the
						// updateActorStats call and then goes back to the base value.
						if ((firstItem = inventory[0]) == 9 || lastWeapon == 9) {
							actorValues[0] = playerBonusValue;
							updateActorStats(0);
							actorValues[0] = playerBaseValue;
						}
						// Same swap for the companion slot, skipped while the companion is hidden.
						if (firstItem == 22 && !companionHidden) {
							actorValues[companionIndex] = companionBonusValue;
							updateActorStats(companionIndex);
							actorValues[companionIndex] = companionBaseValue;
						}
						beginPlay();
						gameState = 8;
						running = 0;
						break;
					}
				case -126:
					showInfo();
					running = 0;
					break;
				case -125:
					try {
						NET_Lizard.instance.platformRequest(siteUrl);
						gameState = 6;
						running = 0;
						break;
					} catch (Exception e) {
						// the link could not be opened: show it as text instead
						prepareTextScreen(new StringBuffer().append(siteLabel).append(siteUrl).toString());
						menuScreenMode = 2;
						listItems = helpLines;
						listX = helpX;
						firstVisibleLine = 0;
						// Visible line count is the free height over the font height, capped at
						// the list length. For example, (208 - 20 - 20) / 12 = 14.
						lastVisibleLine = (screenHeight - textTopMargin - bottomMargin) / font.getHeight();
						if (lastVisibleLine > listItems.length) {
							lastVisibleLine = listItems.length;
						}
						runTextScreen();
						listItems = null;
						listX = null;
						menuScreenMode = 0;
						break;
					}
				case -120:
					invertControls = !invertControls;
					break;
				case -119:
					showHints = !showHints;
					break;
				case -118:
					autoSaveEnabled = !autoSaveEnabled;
					break;
				case -64:
					if (!confirmExit()) {
						break;
					}
					gameState = 6;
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
					vibrationEnabled = !vibrationEnabled;
					applyVibration();
					break;
				// These cases fall through on purpose. Action n adds one per case it passes, so
				// action 3 gives levelNumber 3 and action 0 gives 0. Reordering or adding a break
				// changes which level starts.
				case 5:
					selectedLevel++;
				case 4:
					selectedLevel++;
				case 3:
					selectedLevel++;
				case 2:
					selectedLevel++;
				case 1:
					selectedLevel++;
				case 0:
					levelNumber = selectedLevel;
					closeMenu((byte) 0);
					gameState = 8;
					startNewGame();
					running = 0;
					break;
				default:
					break;
			}
			if (running != 0) {
				redraw();
			}
			try {
				Thread.sleep(7L);
			} catch (Exception e) {}
		}
	}

	private void writeSaveData(String storeName) {
		if (saveData == null) {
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
			store.addRecord(saveData, 0, saveData.length);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private final void saveOptions() {
		// Stored flags are inverted: 1 means the option is off. Slot 0 is not touched here.
		optionBits[1] = 0;
		if (!showHints) {
			optionBits[1] = 1;
		}
		optionBits[2] = 0;
		if (!autoSaveEnabled) {
			optionBits[2] = 1;
		}
		optionBits[3] = 0;
		if (!invertControls) {
			optionBits[3] = 1;
		}
		saveRecord(optionsStore, optionBits);
	}

	public final void showNotify() {
		super.showNotify();
		try {
			// Errors from redrawing on show are ignored.
			redraw();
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
			char current = ch;
			int charWidth = lineFont.charWidth(ch);
			if (ch != '\n' && ch != '\r') {
				lineWidth += charWidth;
				wordWidth += charWidth;
			}
			switch (current) {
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
		int count = lineCount;
		Object scratch = null;
		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	private static void playSound(int index, boolean special) {
		// Indices at or above playThreshold are ignored unless special is set. Special always
		// plays slot playThreshold, whatever index was passed.
		if (!special && index >= playThreshold) {
			return;
		}
		if (soundEnabled) {
			if (SoundPlayer.players == null) {
				SoundPlayer.load(NET_Lizard.soundSource);
			}
			// Limited sound sets loopCount 0, otherwise it is -1.
			if (limitedSound) {
				SoundPlayer.loopCount = 0;
			} else {
				SoundPlayer.loopCount = -1;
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
}
