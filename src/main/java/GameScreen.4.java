import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {

	boolean boostEnabled;
	boolean ready;
	boolean[] slotFlags;
	boolean[] keyHeld;
	short[] unitValues;
	boolean[] unitFlags;
	boolean waiting;
	byte[][] cellData;
	int stepCount;
	byte[] auxData;
	byte[] extraData;
	int position;
	int moveCount;
	int scoreValue;
	byte phase3;
	byte[] typeData;
	byte difficulty;
	int changeCounter;
	int count;
	byte direction;
	byte subPhase;
	byte[] unitStates;
	byte[][] unitGrid;
	boolean[] enabled;
	byte[] buffer;
	byte[] colorMap;
	short[] moveX;
	boolean initialized;
	byte attrData[];
	boolean done;
	static boolean[] flags;
	boolean autoMode;
	byte[][] altCells;
	static short highScore;
	int animTick;
	short[][][] spriteFrames;
	byte activeSlot;
	boolean dragging;
	boolean clearAll;
	int frameLimit;
	byte phase;
	byte energy;
	int elapsedTicks;
	int scrollOffset;
	short[][] boardRects;
	boolean visible;
	boolean demoMode;
	int lastPhaseKey;
	int phaseKey;
	byte[][] bodyColors;
	boolean[] engaged;
	byte[][] bubblePos;
	int screenHeight;
	boolean aiming;
	boolean running;
	Image interImage;
	boolean[] keyDown;
	boolean dead;
	static int fadeStep;
	byte[][] actionTable;
	boolean cutscene;
	int scrollY;
	short[][] doorRects;
	byte chosenIndex;
	static int gameSpeed;
	byte[][] menuTable;
	byte[][] menuTableBase;
	static byte bgMode;
	byte energyCost;
	boolean canAct;
	short cursorTarget;
	int actionCode;
	int actionVariant;
	byte unitSlot;
	byte activeSlot2;
	int zoneId;
	int rightBound;
	int leftBound;
	short[][] paletteTable;
	byte phase2;
	byte[][] abilityData;
	boolean zoneActive;
	byte[][][][] frameTree;
	static byte maxTick;
	static String[][] labels2;
	byte levelIndex;
	boolean hardMode;
	String[] texts;
	boolean busy;
	static boolean soundEnabled;
	short[][] spriteDefs;
	byte actionCodes[];
	boolean[] done2;
	byte[][][][] animationData;
	static byte keyRepeatDelay;
	boolean bonusMode = false;
	byte effectKind[];
	boolean[] effectActive;
	boolean[] tileVisible;
	boolean[] tileLocked;
	byte[] bulletTable;
	byte entityRoute[];
	byte gridPos[][];
	boolean[] active;
	byte attackCounter[];
	short[] durations;
	byte[] spriteType;
	byte cellTable[];
	byte[] dropTable;
	short[] posX;
	short[] posY;
	boolean confirmed;
	boolean musicOn = false;
	static boolean debugMode;
	boolean hardMode2;
	int screenWidth;
	int rangeTolerance;
	short[][] iconSprites;
	byte[][] iconData;
	byte[][] altPartRects;
	short[][] extraSizes;
	Image altSheet;
	static boolean cheatUnlocked;
	BitmapFont font;
	byte selectedRow;
	int moveEntries;
	byte[][] attrRows;
	byte stage;
	String[] helpLines;
	int[] helpX;
	byte[] data;
	int cellHeight;
	int cellWidth;

	private void updateMoveInput() {
		if (busy) {
			return;
		}

		boolean movingX = keyDown[1] || keyDown[0];
		// A move happens on the first held frame, when the counter is 0, and whenever the counter
		// equals keyRepeatDelay.
		boolean canMove = highScore == 0 || highScore == keyRepeatDelay;

		// scrollOffset and frameLimit move together. Left stops at scrollOffset 0, and right stops
		// once frameLimit reaches the variant's frame count.
		if (keyDown[0] && scrollOffset > 0 && canMove) {
			scrollOffset--;
			frameLimit--;
		}

		if (keyDown[1] && frameLimit < animationData[actionCode][actionVariant].length && canMove) {
			scrollOffset++;
			frameLimit++;
		}

		if (!movingX) {
			highScore = 0;
		} else {
			highScore++;
		}
		// Wrapping back to keyRepeatDelay makes a held key repeat every maxTick frames after the
		// first delay. With a delay of 5 and maxTick 3, moves fire on held frames 0, 5, 8 and 11.
		if (highScore == maxTick + keyRepeatDelay) {
			highScore = keyRepeatDelay;
		}

	}

	private void markCells() {
		if (!flags[0]) {
			return;
		}
		byte[] ziemia = menuTable[3];
		// From index 4 onward, menuTable[3] lists the rows to enable.
		for (int i = 4; i < ziemia.length; i++) {
			menuTable[ziemia[i]][1] = 1;
		}
		menuTable[3][1] = 1;
		menuTable[0][1] = 2;
		buildCommandSequence();
	}

	// Each zone is stored as three shorts: top, bottom and id.
	private boolean findZone(int rowIdx, int y, int drawLimit) {
		short[] arr = boardRects[rowIdx];
		int i = 0;
		do {
			if (i >= arr.length) {
				break;
			}
			int top = arr[i++];
			int bottom = arr[i++];
			int idx = arr[i];
			// Ids from 1000 to 1999 never match. Ids of 2000 and above match with 2000 subtracted,
			// so 2005 gives zoneId 5. A zone matches when y lies in (top, bottom] or drawLimit
			// lies in [top, bottom), and the first match wins.
			if ((idx < 1000 || idx >= 2000) && (y > top && y <= bottom || drawLimit >= top && drawLimit < bottom)) {
				if (idx >= 2000) {
					idx -= 2000;
				}
				zoneId = idx;
				rightBound = top;
				leftBound = bottom;
				return true;
			}
			// Steps over the id slot to the next triple.
			i++;
		} while (true);
		return false;
	}

	private void tryAutoAttack() {
		if (phase != 0) {
			return;
		}
		if (cutscene || demoMode) {
			return;
		}
		if (actionCodes[0] != 22) {
			return;
		}
		if (engaged[activeSlot2]) {
			return;
		}

		// Fires when the stage targets in actionTable columns 1 and 2 exceed difficulty plus
		// direction by exactly one.
		if (actionTable[stage][1] + actionTable[stage][2] - difficulty - direction == 1) {
			enterState(47);
			return;
		}
	}

	private void chooseAction() {
		int idx;
		if (demoMode) {
			return;
		}

		if (dead) {
			phase2 = -2;
			return;
		}
		phase2 = 0;

		if (zoneActive) {
			byte byte0 = abilityData[activeSlot][0];
			// attrRows holds signed bytes, and adding 256 reads the entry as 0..255 so it can
			// equal 160 or 64. A stored -96 becomes 160.
			if ((idx = attrRows[5][byte0]) < 0) {
				idx += 256;
			}

			if (canAct) {
				byte byte1 = 1;
				int target = 160;
				if (attrData[activeSlot2] >= 0) {
					target = 64;
				}

				if (idx == target) {
					byte1 = 0;
				} else {
					byte1 = 1;
				}

				int cell2 = cellTable[activeSlot2];
				if (cell2 > 1) {
					if (effectKind[activeSlot2] == 2) {
						// A kind-2 effect runs for 150 and resets the counter only when idx
						// matches its target. The matching case below runs for 200. Both disengage
						// the unit and set busy, which stops updateMoveInput.
						durations[activeSlot2] = 150;
						effectActive[activeSlot2] = true;
						engaged[activeSlot2] = false;
						bubblePos[activeSlot2] = null;
						bulletTable[activeSlot2] = 0x54;
						if (byte1 == 0) {
							attackCounter[activeSlot2] = 0;
						}
						busy = true;
						confirmed = false;
						phase2 = 5;
						return;
					}
					if (byte1 == 0) {
						durations[activeSlot2] = 200;
						effectActive[activeSlot2] = true;
						engaged[activeSlot2] = false;
						bubblePos[activeSlot2] = null;
						bulletTable[activeSlot2] = 0x55;
						attackCounter[activeSlot2] = 0;
						busy = true;
						confirmed = false;
						phase2 = 5;
						return;
					}
				}
			} else {
				byte byte3 = abilityData[activeSlot][3];

				if (idx == 160 || idx == 64) {
					byte3 = 3;
				}
				if (!flags[2]) {
					byte byte4 = energy;
					// The result is narrowed to a byte, so it wraps below -128.
					energy = (byte) (byte4 - energyCost);
					animTick = 20;
				}
				attackCounter[activeSlot2] = byte3;
				markReachable(activeSlot2);

				// State 3 counts toward direction for units with negative attrData and toward
				// difficulty otherwise. The cutscene starts once both counts meet the stage
				// targets.
				if (byte3 == 3) {
					if (attrData[activeSlot2] < 0) {
						direction++;
					} else {
						difficulty++;
					}
					if (difficulty >= actionTable[stage][1] && direction >= actionTable[stage][2]) {
						phaseKey = phase3 << 16;
						// animTick restarts only when the phase key has changed.
						if (phaseKey != lastPhaseKey) {
							animTick = 20;
						}
						cutscene = true;
						running = false;
						playSoundEffect(3);
					}
					engaged[activeSlot2] = false;
					bubblePos[activeSlot2] = null;
				}
			}
		}

		aiming = false;

		// Order matters: units in state 3 are handled first, then the zone menu, then a running
		// effect, then the default for the sprite type.
		if (attackCounter[activeSlot2] == 3) {
			if (stage == 0) {
				startMove(46, -1);
				return;
			} else if (spriteType[activeSlot2] != 2) {
				queueAction(0, -1);
				return;
			}
			startMove(0, -1);
			return;
		}

		if (zoneActive) {
			buildZoneMenu();
			return;
		}

		if (durations[activeSlot2] != 0) {
			if (spriteType[activeSlot2] != 2) {
				queueAction(bulletTable[activeSlot2], -1);
				return;
			}
			startMove(bulletTable[activeSlot2], -1);
			return;
		}

		phase2 = -1;
		if (spriteType[activeSlot2] == 2) {
			int actionID1 = 0x3f;
			int cell3 = cellTable[activeSlot2];
			// Cells 0 to 2 use 63 plus the cell while not engaged, and 63 otherwise. Cell 3 uses
			// 64 once difficulty plus direction reaches 2 and leaves phase2 at -1. Before that it
			// uses 66 and sets phase2 to 0.
			switch (cell3) {
				case 0:
				case 1:
				case 2:
					if (!engaged[activeSlot2]) {
						actionID1 = 63 + cell3;
					}
					startMove(actionID1, -1);
					break;
				case 3:
					if ((difficulty + direction) >= 2) {
						int stanId2 = 0x40;
						startMove(stanId2, -1);
						break;
					} else {
						phase2 = 0;
						int stanId2 = 63 + cell3;
						startMove(stanId2, -1);
						return;
					}
				default:
					startMove(63 + cell3, -1);
					phase2 = 0;
					return;
			}
		} else {
			if (spriteType[activeSlot2] == 7) {
				queueStep(73, -1);
				return;
			}

			if (engaged[activeSlot2]) {
				queueAction(63, -1);
				return;
			} else if (attackCounter[activeSlot2] == 0) {
				queueAction(51, -1);
				return;
			}
			queueAction(64, -1);
		}
	}

	private void refreshTargets() {
		for (int i = 0; i < count; i++) {
			// Only cell-3 units are rechecked, because markReachable decides their engagement from
			// difficulty plus direction.
			if (cellTable[i] == 3) {
				markReachable(i);
			}
		}
	}

	private boolean isInView(int entityId, int posX, int posY) {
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
		return posX <= screenWidth && posY <= screenHeight && posX + width >= 0 && posY + height >= 0;
	}

	private void markReachable(int slot) {
		if (effectActive[slot]) {
			return;
		}
		if (spriteType[slot] == 7) {
			return;
		}
		byte state = attackCounter[slot];
		if (state == 3) {
			engaged[slot] = false;
			return;
		}

		// Cell 0 always engages. Cell 3 stays disengaged until difficulty plus direction reaches
		// 2. An existing bubble is kept as it is.
		if (cellTable[slot] == 0) {
			engaged[slot] = true;
			updateBubble(slot);
			return;
		}

		if ((cellTable[slot] == 3) && ((difficulty + direction) < 2)) {
			engaged[slot] = false;
			bubblePos[slot] = null;
			return;
		}

		if (bubblePos[slot] != null) {
			return;
		}

		// Team is 0 for sprite type 2 and 1 for all others, and it must equal attrRows[4] at the
		// row's second byte.
		int team = 0;
		if (spriteType[slot] != 2) {
			team = 1;
		}

		byte table[][] = frameTree[stage][levelIndex];
		for (int i = 0, len = table.length; i < len; i++) {
			byte[] row = table[i];
			byte byte0 = row[0];
			if (byte0 != state) {
				continue;
			}
			byte0 = row[1];

			if (attrRows[4][byte0] != team) {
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
		if (clearAll) {
			return;
		}
		changeCounter = 0;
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
				keyHeld[3] = keyHeld[2] = keyHeld[1] = keyHeld[0] = false;

				int touchX = posX[0];
				int touchY = posY[0];
				int half = cellHeight >> 1;
				boolean notFound = true;
				for (int i = 0; i < moveEntries; i++) {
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
						cursorTarget = -1;
					}
				}
				return;
		}
	}

	private void updateNearby() {
		if (dragging) {
			return;
		}

		moveCount = 0;

		short cubitX = posX[0];
		short cubitY = posY[0];
		int reach = dropTable[0] + 6;
		int idx = gridPos[0][2];
		int row = gridPos[0][1];
		short onPole = paletteTable[idx][5];
		short range = cubitY;
		boolean checkedIn = false;

		if (actionCodes[0] == 9) {
			int row3 = entityRoute[0];
			short zoneY = doorRects[row3][3];

			// The vertical probe uses the larger of the door's y and the player's y.
			if (zoneY > posY[0]) {
				range = zoneY;
			} else {
				range = cubitY;
			}
			checkedIn = true;
		}
		short y2 = 8;
		int h2 = y2;
		for (int i = 1; i < count; i++) {

			if (spriteType[i] == 2 || (spriteType[i] == 6 && autoMode)) {
				// Units past state 4, or with a duration from 1 to 149, drop out and lose their
				// lock, so a later entry rolls again.
				if (attackCounter[i] > 4 || (durations[i] > 0 && durations[i] < 150)) {
					active[i] = false;
					tileLocked[i] = false;
					continue;
				}

				byte id;
				if (((id = actionCodes[i]) == 0) || (id == 13)) {
					active[i] = false;
					continue;
				}
				boolean flag = active[i];
				active[i] = false;
				// When both the player and this unit are in action 9, nearness is judged by grid.
				// A different column needs the same paletteTable[...][5] value and an x distance
				// within rangeTolerance. The same column needs an adjacent row.
				if (checkedIn && id == 9) {

					int column = gridPos[i][2];
					if (idx != column) {
						if (onPole != paletteTable[column][5]) {
							continue;
						}

						int dt;
						if (((dt = cubitX - posX[i]) < 0 ? -dt : dt) > rangeTolerance) {
							continue;
						}
					} else {

						int dt;
						if (((dt = row - gridPos[i][1]) != 1) && (dt != -1)) {
							continue;
						}
					}
				} else if (!overlaps(cubitX, posX[i], reach, dropTable[i])) {
					tileLocked[i] = false;
					continue;
				} else if (!overlaps(range, posY[i], h2, 1)) {
					tileLocked[i] = false;
					continue;
				}

				if (tileLocked[i]) {
					if (!tileVisible[i]) {
						continue;
					}
				} else {
					tileLocked[i] = true;
					// The hide roll happens once each time a unit enters range. tileLocked keeps
					// the result until the unit leaves range, and sprite type 6 is never hidden.
					if ((nextRandom(100) <= 30) && (spriteType[i] != 6)) {
						tileVisible[i] = false;
						continue;
					}
					tileVisible[i] = true;
				}

				active[i] = true;
				moveCount++;

				if (!flag) {
					int slot = 0;

					// slot reaches 2 only when no enabled slot already maps to this unit. The unit
					// then takes the first free slot, or none if both slots are in use.
					do {
						if ((enabled[slot]) && (colorMap[slot] == i)) {
							break;
						}
					} while (++slot < 2);

					if (slot == 2) {
						for (int j = 0; j < 2; j++) {
							if (!enabled[j]) {
								enabled[j] = true;
								colorMap[j] = (byte) i;
								break;
							}
						}
					}
				}
			}
		}
	}

	private boolean findNextUnit() {
		byte byte0 = cellData[selectedRow][1];
		int doorIdx = doorRects[byte0][1];

		int unit = 1;
		while (true) {
			if (unit >= count) {
				return false;
			}
			// The unit is found by its x minus cellWidth equalling the door x of the selected row.
			if ((spriteType[unit] == 4) && (posX[unit] - cellWidth) == doorIdx) {
				break;
			}
			unit++;
		}
		unitSlot = (byte) unit;

		if ((!hardMode2) && (!flags[3])) {
			// The counter advances but stays below the number of animation sets for actionCode.
			// The walk receives the value from before the increment.
			int j = attackCounter[unitSlot];
			byte0 = (byte) j;
			j++;
			if (j < animationData[actionCode].length) {
				attackCounter[unitSlot] = (byte) j;
			}

			queueWalk(2, byte0);
		} else {
			setAction(0, (byte) 18);
			queueWalk(1, -1);
		}
		return true;
	}

	// Splits text into lines that fit the line width; a line starting with '|' is centred.
	private void wrapText(String str) {
		int lineWidth = gameSpeed;
		// This holds up to 256 output lines and 256 words per source line. More throws
		// ArrayIndexOutOfBoundsException.
		String line[] = new String[256];
		int lineCount = 0;
		int lineLen[] = new int[256];
		int strLen = str.length();

		for (int i = 0; i < strLen; i++) {
			int wordCount = 0;
			boolean center = false;
			String word[] = new String[256];
			if (str.charAt(i) == '|') {
				center = true;
				i++;
			}

			word[0] = "";
			char ch = str.charAt(i);
			for (; i < strLen && ch == ' '; i++, ch = str.charAt(i)) {
			}
			for (; ch != '\r' && ch != '\n'; ch = str.charAt(i)) {
				if (ch != ' ') {
					word[wordCount] = new StringBuffer()
							.append(word[wordCount])
							.append(ch)
							.toString();
				} else {
					wordCount++;
					word[wordCount] = "";
				}
				if (++i >= strLen) {
					break;
				}
			}
			// Only one terminator is consumed, so each '\r' and each '\n' ends its own line.
			i++;
			wordCount++;

			int sLen = font.advance(' ');
			int j = 0;
			while (j < wordCount) {
				String w = word[j];
				j++;
				if (w == null) {
					break;
				}
				int wLen;
				// The head of an over-wide word that fits goes on its own line. The rest is placed
				// once, uncut, even if it is still too wide.
				if ((wLen = font.stringWidth(w)) > lineWidth) {
					String cutPart = "";
					int cutstart = 0;
					char cutChar = w.charAt(0);
					int width2 = 0;
					for (int len2 = font.advance(cutChar); width2 + len2 <= lineWidth; len2 = font.advance(cutChar)) {
						width2 += len2;
						cutPart = new StringBuffer().append(cutPart).append(cutChar).toString();
						cutstart++;
						cutChar = w.charAt(cutstart);
					}
					w = w.substring(cutstart, w.length());
					wLen = font.stringWidth(w);
					line[lineCount] = cutPart;
					if (center) {
						lineLen[lineCount] = ((lineWidth - font.stringWidth(cutPart)) >> 1) + fadeStep;
					} else {
						lineLen[lineCount] = fadeStep;
					}
					lineCount++;
				}
				String b;
				if ((b = word[j]) == null) {
					b = "";
				}
				// Words are joined while the total, counting one space advance, stays strictly
				// below the line width.
				while (j < wordCount && (wLen + font.stringWidth(word[j]) + sLen < lineWidth)) {
					w = new StringBuffer().append(w).append(' ').append(b).toString();
					wLen = font.stringWidth(w);
					j++;
					if ((b = word[j]) == null) {
						b = "";
					}
				}
				line[lineCount] = w;
				if (center) {
					// Centred lines start at half the spare width plus fadeStep. A width of 120,
					// text of 40 and fadeStep 4 give 44.
					lineLen[lineCount] = ((lineWidth - wLen) >> 1) + fadeStep;
				} else {
					lineLen[lineCount] = fadeStep;
				}
				lineCount++;
				if (j == wordCount) {
					break;
				}
			}
		}

		helpLines = new String[lineCount];
		helpX = new int[lineCount];
		for (int i = 0; i < lineCount; i++) {
			helpLines[i] = line[i];
			helpX[i] = lineLen[i];
		}
	}

	private void setMode(byte m) {

		bgMode = m;
		// Resets the repeat interval that updateMoveInput uses.
		maxTick = 3;

		switch (m) {
			case 0:
				menuTable = menuTableBase;
				if (soundEnabled) {
					menuTable[11][2] = 1;
				} else {
					menuTable[11][2] = 0;
				}

				if (debugMode) {
					menuTable[10][2] = 1;
				} else {
					menuTable[10][2] = 0;
				}

				if (menuTable[18][2] == 1) {
					boostEnabled = true;
				} else {
					boostEnabled = false;
				}

				if (bonusMode) {
					menuTable[19][1] = 1;
					menuTable[20][1] = 1;
					if (menuTable[20][2] == 1) {
						done = true;
					} else {
						done = false;
					}
					if (menuTable[19][2] == 1) {
						hardMode = true;
					} else {
						hardMode = false;
					}
				} else {
					menuTable[19][1] = 0;
					menuTable[20][1] = 0;
					done = false;
					hardMode = false;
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

				if (labels2[2] != null) {
					menuTable[5][1] = 1;
				}

				// Without music the debug flag is cleared as well as hidden.
				if (!musicOn) {
					debugMode = false;
					menuTable[10][1] = 0;
				}
				break;

			case 1:
				menuTable = altCells;
				if (soundEnabled) {
					menuTable[4][2] = 1;
				} else {
					menuTable[4][2] = 0;
				}

				if (debugMode) {
					menuTable[5][2] = 1;
				} else {
					menuTable[5][2] = 0;
				}

				if (!musicOn) {
					debugMode = false;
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
		String strflat[] = new String[256];
		int i = 0;
		strflat[0] = "";
		for (int j = 0, s; j < strData.length; j++) {
			// 124 is '|', the entry separator. n separators give n + 1 entries, at most 256.
			if ((s = strData[j]) == 124) {
				strflat[++i] = "";
			} else {
				strflat[i] = new StringBuffer().append(strflat[i]).append((char) s).toString();
			}
		}

		String str[] = new String[++i];
		for (int j = 0; j < i; j++) {
			str[j] = strflat[j];
		}

		texts = str;
	}

	private void initArrays() {
		enabled = new boolean[2];
		colorMap = new byte[2];
		moveX = new short[2];
		buffer = new byte[2];
	}

	private void loadTiles() {
		try {
			altSheet = ResourceLoader.loadImage("/cz.png");
		} catch (Exception exception) {
		}
		byte tile_[] = readResource("/ccz.png", -1);
		// Six bytes per record are transposed into six column arrays. Bytes beyond a multiple of
		// six are ignored.
		int unitAmount = tile_.length / 6;
		altPartRects = new byte[6][unitAmount];

		for (int j = 0, i = 0; i < unitAmount; i++) {
			for (int k = 0; k < 6; k++) {
				altPartRects[k][i] = tile_[j++];
			}
		}

	}

	private void buildSprite(int j) {
		if (done2[j]) {
			return;
		}
		int k = spriteDefs[j][1];

		short w = iconSprites[2][k];
		short h = iconSprites[3][k];

		spriteFrames[j] = new short[h][w];
		setHighlight(j, true);
	}

	private void loadHeads() {
		byte byteHeadData[] = readResource("/heads.png", -1);
		bodyColors = new byte[byteHeadData.length / 3][3];
		int t = -1;
		for (int k = 0; k < byteHeadData.length; k++) {
			bodyColors[++t][0] = byteHeadData[k++];
			bodyColors[t][1] = byteHeadData[k++];
			bodyColors[t][2] = byteHeadData[k];
		}

	}

	private void loadIcons() {
		byte[] xs = readResource("/is.png", -1);
		int i = 0;
		// Seven bytes per record, transposed so that attrRows[j][k] is field j of record k.
		attrRows = new byte[7][xs.length / 7];

		for (int k = 0, j; k < attrRows[0].length; k++) {
			for (j = 0; j < 7; j++) {
				attrRows[j][k] = xs[i++];
			}
		}
	}

	private void loadInterface() {
		try {
			interImage = ResourceLoader.loadImage("/inter.png");
		} catch (Exception exception) {
		}

		byte obraz[] = readResource("/cci.png", -1);
		int cubitAmount = obraz.length / 4;
		iconData = new byte[4][cubitAmount];

		int i = 0;
		for (int k = 0, j; k < cubitAmount; k++) {
			for (j = 0; j < 4; j++) {
				iconData[j][k] = obraz[i++];
			}
		}
		// Needs at least 11 records. With screenWidth 176, iconData[2][10] = 10 and phase3 = 3,
		// this gives 176 - 30 - 13 = 133.
		elapsedTicks = (screenWidth - (iconData[2][10]) * phase3) - 13;
	}

}
