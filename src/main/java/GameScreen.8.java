public final class GameScreen extends GameCanvas implements Runnable {

	boolean paused;
	boolean[] visited;
	boolean[] keyHeld;
	short[] tileIds;
	boolean gameOver;
	byte[][] cellData;
	int bufferSize;
	byte[] buffer2;
	int layerCount;
	byte phase3;
	byte difficulty;
	int count;
	byte direction;
	byte lastKey2;
	byte[] actionIds;
	boolean[] enabled;
	byte[] buffer;
	byte[] colorMap;
	short[] moveX;
	byte[] accelTable;
	byte[] attrData;
	int score;
	boolean dirty2;
	int baseX;
	int currentPos;
	int baseZ;
	static byte musicId;
	static boolean[] flags;
	static boolean initialized;
	boolean autoMode;
	boolean hidden;
	static byte[][] levelCache;
	byte[][] altCells;
	int blinkTimerA;
	int blinkTimerB;
	int fadeLevel;
	static short highScore;
	int animTick;
	byte[] animFrameIndex;
	byte attackDelta;
	boolean dragging;
	boolean heroLocked;
	boolean clearAll;
	byte[] colorBytes;
	int hudHeight;
	int frameLimit;
	short cursorY;
	boolean busyFlag;
	int viewHeight;
	int actionDuration;
	byte[] slideOffsets;
	byte moveStage;
	int menuScroll;
	short[][] boardRects;
	byte[] currentFrame;
	boolean dirty3;
	byte walkStage;
	boolean checkCollide;
	short bonusX;
	boolean actionPending;
	int bonusTotal;
	int[] columnHeights;
	boolean[] engaged;
	byte[][] bubblePos;
	int screenHeight;
	boolean[] keyPressed;
	boolean panelOnly;
	byte[][] targetRanges;
	byte[][] tileMap;
	byte[] rowSpacing;
	static int floorLevel;
	short[][] doorRects;
	byte selectedItem;
	byte[][] menuItems;
	byte[] menuList;
	byte screenMode;
	static byte menuLevel;
	int panelTimer;
	byte activeSlot;
	short[] eventIds;
	short[][] paletteTable;
	byte phase2;
	static byte repeatStep;
	static short[][] spawnPoints;
	String[] listItems;
	int[] listX;
	static String[][] textPages;
	static int[][] textLayouts;
	byte targetRow;
	byte minX;
	boolean drawActors;
	boolean facingLeft;
	byte restAction;
	byte actionType;
	byte savedAction;
	int scrollX;
	int cameraY;
	int[][] edgeOffsets;
	byte[][] pathCells;
	byte[] frameHeight;
	byte[][][] frameRuns;
	boolean busy;
	short drawCount;
	short[][] spriteDefs;
	int[] drawKeys;
	int[] drawXs;
	int[] drawYs;
	byte[] actionCodes;
	static byte keyRepeatDelay;
	byte[] animationFlags;
	short[] entityHealth;
	byte[] actorWidths;
	byte[] animIndex;
	boolean[] effectActive;
	boolean[] flipped;
	byte[] bulletTable;
	byte[] baseSprite;
	byte[] entityRoute;
	byte[][] boardSlots;
	boolean[] active;
	byte[] attackCounter;
	byte[][] alternateSprites;
	short[] invincibleTimer;
	byte[] spriteType;
	byte[] cellTable;
	byte[] halfWidths;
	short[] posX;
	short[] posY;
	static byte[] coinTable;
	int headerHeight;
	boolean confirmed;
	int[] bufferWidths;
	int screenWidth;
	static int baseOffset;
	BitmapFont font;
	int spanCount;
	byte targetIndex;
	int cellW;
	int cellHeight;
	int cellWidth;

	private void updateHighlights() {
		// Slot layout: [0] key index (negative means free), [2] last step, [3] speed index 0 to 4,
		// [4] offset from -18 to 0, [5] frames to wait after release.
		for (int i = 0; i < cellData.length; i++) {
			byte key;
			if ((key = cellData[i][0]) >= 0) {
				byte offset = cellData[i][4];
				int step = 1;
				if (!keyHeld[key]) {
					if (cellData[i][5] == 0) {
						step = -1;
					} else {
						cellData[i][5]--;
					}
				}
				if (offset >= 0 && step > 0) {
					cellData[i][4] = 0;
				} else if (offset <= -18 && step < 0) {
					cellData[i][0] = -1;
					cellData[i][4] = -18;
					visited[key] = false;
					tileIds[key] = -1;
				} else {
					byte speed = cellData[i][3];
					// Speed moves by the step only while the direction repeats; a reversal just
					// records the new direction.
					if (step == cellData[i][2]) {
						speed += step;
					} else {
						cellData[i][2] = (byte) step;
					}
					if (speed < 0) {
						speed = 0;
					}
					// accelTable needs at least five entries.
					if (speed > 4) {
						speed = 4;
					}
					cellData[i][3] = speed;
					int next;
					if ((next = offset + accelTable[speed] * step) < -18) {
						next = -18;
					}
					if (next > 0) {
						next = 0;
					}
					cellData[i][4] = (byte) next;
				}
			}
		}
	}

	private void updateSlides() {
		for (int i = 0; i < 2; i++) {
			if (enabled[i]) {
				byte frame = buffer[i];
				byte owner = colorMap[i];
				byte next;
				if (active[owner]) {
					// While the owner is active the slide stops at the last offset. Otherwise it
					// runs back and switches the slot off once it passes index 0.
					if ((next = (byte) (frame + 1)) == slideOffsets.length) {
						continue;
					}
				} else if ((next = (byte) (frame - 1)) < 0) {
					enabled[i] = false;
					continue;
				}
				buffer[i] = next;
				moveX[i] = (short) (screenWidth + slideOffsets[next]);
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
					drawYs[drawCount] = y - baseOffset;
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
		if (!busyFlag) {
			return;
		}
		if (!busy) {
			return;
		}
		// The panel moves 8 pixels per frame: up to screenHeight - viewHeight when confirmed,
		// otherwise down until it is off screen.
		int step = 8;
		if (confirmed) {
			step = -8;
		}
		actionDuration += step;
		if (confirmed) {
			int top = screenHeight - viewHeight;
			if (actionDuration <= top) {
				actionDuration = top;
				busy = false;
				confirmed = false;
			}
			return;
		}
		if (actionDuration >= screenHeight) {
			busyFlag = false;
		}
	}

	private void updateMove() {
		if (!dirty2) {
			return;
		}
		switch (moveStage) {
			case 0:
				// baseX is a 16.16 velocity and score its acceleration; only the integer part
				// moves the position.
				baseZ += baseX >> 16;
				baseX += score;
				if (baseZ <= minX) {
					baseZ = minX;
					moveStage++;
					// -3 << 16, turned toward targetRow. The starting velocity is half the
					// acceleration.
					score = -196608;
					if (targetRow - currentPos > 0) {
						score = -score;
					}
					baseX = score >> 1;
					return;
				}
				break;
			case 1:
				currentPos += baseX >> 16;
				baseX += score;
				if (score < 0 && currentPos <= targetRow || score > 0 && currentPos >= targetRow) {
					currentPos = targetRow;
					moveStage++;
					return;
				}
				break;
			case 2:
				if (attrData[activeSlot] < 0 && direction <= targetRanges[targetIndex][2]
						|| attrData[activeSlot] >= 0 && difficulty <= targetRanges[targetIndex][1]) {
					bonusTotal += bufferSize;
					animTick = 20;
				}
				refreshTargets();
				dirty2 = false;
				break;
			default:
				break;
		}
	}

	/** Renders the actor's current frame as a solid translucent silhouette into a new sprite buffer. */
	private void buildActorSprite(int actor) {
		if (edgeOffsets == null) {
			edgeOffsets = new int[count][];
			bufferWidths = new int[count];
			columnHeights = new int[count];
		}
		int frameId = currentFrame[actor];
		byte type;
		if ((type = spriteType[actor]) < 0) {
			return;
		}
		if (type == 2 && actionIds[actor] != 9) {
			frameId += layerCount - 1;
		}
		byte[][] rows;
		if ((rows = frameRuns[frameId]) == null) {
			return;
		}
		int left = posX[actor] + pathCells[frameId][0];
		byte width = frameHeight[frameId];
		int rowCount = rows.length;
		// Shear step in 16.16 fixed point: if left / rowSpacing - rowCount is 5 and rowCount is
		// 10, this is (5 << 16) / 10 = 32768, half a pixel per line.
		int shearStep = ((left / rowSpacing[frameId] - rowCount) << 16) / rowCount;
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
		// spanCount indexes the per-frame buffers, which hold count entries; drawScene resets it,
		// so at most count sprites are built per frame.
		bufferWidths[spanCount] = stride;
		columnHeights[spanCount] = height;
		edgeOffsets[spanCount] = new int[stride * height];
		int[] pixels = edgeOffsets[spanCount];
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
		queueClippedSprite(spanCount, screenX, top - cameraY);
		spanCount++;
	}

	private void drawScene() {
		if (panelOnly && panelTimer < 0) {
			updatePanel();
			return;
		}
		int length = eventIds.length;
		short event;
		// eventIds ends at its first negative entry.
		for (int i = 0; i < length && (event = eventIds[i]) >= 0; i++) {
			short kind;
			// Entries with flag 0x20 set are not drawn. With 0x40 clear, slot 1 counts (tile, x,
			// y) triples from slot 3: a count of 2 reads slots 3 to 8.
			if (((kind = paletteTable[event][0]) & 0x20) == 0) {
				if ((kind & 0x40) == 0) {
					int end = paletteTable[event][1] * 3 + 3;
					// j is advanced twice in the body and once by the loop, so each pass consumes
					// one triple.
					for (int j = 3; j < end; j++) {
						short tile = paletteTable[event][j];
						j++;
						int x = paletteTable[event][j] - scrollX;
						j++;
						int y = paletteTable[event][j] - cameraY;
						if (isInView(tile, x, y)) {
							queueRenderEntry(tile, x, y);
						}
					}
					continue;
				}
				short sprite = paletteTable[event][2];
				byte animFlag = animationFlags[sprite];
				short base;
				if ((base = spriteDefs[sprite][0]) != 0) {
					int x = paletteTable[event][3] - scrollX;
					int y = paletteTable[event][4] - cameraY;
					if (isInView(base, x, y)) {
						queueRenderEntry(base, x, y);
					}
				}
				byte frame;
				// The frame's x and y sit at 3 + 2 * frame, so frame 0 shares slots 3 and 4 with
				// the base part.
				int pos = (frame = animFrameIndex[sprite]) * 2 + 3;
				short part = spriteDefs[sprite][frame];
				int x = paletteTable[event][pos] - scrollX;
				pos++;
				int y = paletteTable[event][pos] - cameraY;
				if (animFlag < 5) {
					if (isInView(part, x, y)) {
						queueRenderEntry(part, x, y);
					}
				} else {
					drawSprite(sprite, part, x, y);
				}
			}
		}
		if (drawActors) {
			spanCount = 0;
			for (int i = 0; i < count; i++) {
				int x = posX[i] - scrollX;
				int extent = halfWidths[i] + (actorWidths[i] >> 1);
				if (x - extent < screenWidth && x + extent > 0) {
					buildActorSprite(i);
				}
			}
		}
		int boardCount = boardRects.length;
		for (int i = 0; i < boardCount; i++) {
			// Each board row holds 20 (left, right, entry) triples. Entries below 0 or from 2000
			// up are skipped, below 1000 they are palette entries, and 1000 to 1999 are entity
			// indices plus 1000.
			for (int j = 0; j < 60; j++) {
				short left = boardRects[i][j];
				j++;
				short right = boardRects[i][j];
				j++;
				short entry;
				if (left - scrollX <= screenWidth && right - scrollX > 0 && (entry = boardRects[i][j]) < 2000 && entry >= 0) {
					if (entry < 1000) {
						int end = paletteTable[entry][1] * 3 + 3;
						for (int k = 3; k < end; k++) {
							short tile = paletteTable[entry][k];
							k++;
							int x = paletteTable[entry][k] - scrollX;
							k++;
							int y = paletteTable[entry][k] - cameraY;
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
		updateMove();
		updatePanel();
	}

	private byte handleMenuInput() {
		byte result = -1;
		int anyMove = 0;
		if (keyPressed[0] || keyPressed[1]) {
			anyMove = 1;
		}
		int repeat = 0;
		// highScore counts frames a move key has been held. With a delay of 10 and a step of 3,
		// the cursor moves on frame 0, on frame 10, then every 3 frames.
		if (highScore == 0 || highScore == keyRepeatDelay) {
			repeat = 1;
		}
		if (keyPressed[0] && repeat != 0) {
			byte next;
			if ((next = (byte) (menuList[0] - 1)) < 0) {
				next = (byte) (menuList.length - 2);
			}
			// skip disabled entries
			while (menuList[next + 1] < 0) {
				if (--next < 0) {
					next = (byte) (menuList.length - 2);
				}
			}
			menuList[0] = next;
		}
		if (keyPressed[1] && repeat != 0) {
			byte next = (byte) (menuList[0] + 1);
			int last = menuList.length - 1;
			if (next == last) {
				next = 0;
			}
			while (menuList[next + 1] < 0) {
				if (++next == last) {
					next = 0;
				}
			}
			menuList[0] = next;
		}
		if (keyPressed[6] || keyPressed[4]) {
			keyPressed[6] = false;
			keyPressed[4] = false;
			// menuList[0] is the cursor; entries start at index 1.
			byte item = menuList[menuList[0] + 1];
			switch (menuItems[item][0]) {
				case 1:
					selectedItem = item;
					menuItems[0][1] = menuList[0];
					showMenu();
					break;
				case 2:
					{
						screenMode = 2;
						initialized = false;
						byte page;
						if ((page = menuItems[item][2]) == 1) {
							initialized = true;
							musicId = 0;
						}
						listItems = textPages[page];
						listX = textLayouts[page];
						menuScroll = 0;
						frameLimit = (screenHeight - headerHeight - hudHeight) / font.getHeight();
						repeatStep = 1;
						keyRepeatDelay = 5;
						// Blocks until the text screen ends. The menu repeat timing of 10 and 3 is
						// restored afterwards.
						runTextScreen();
						listItems = null;
						listX = null;
						screenMode = 0;
						repeatStep = 3;
						keyRepeatDelay = 10;
						break;
					}
				case 3:
					result = menuItems[item][3];
					break;
				case 4:
					menuItems[item][2] ^= 1;
					result = menuItems[item][5];
					break;
				default:
					break;
			}
		}
		if (keyPressed[5] || keyPressed[8]) {
			if (menuLevel == 0) {
				if (keyPressed[5]) {
					selectedItem = 0;
					showMenu();
				}
			} else {
				// Below the top level, back returns -127; at the top, only key 5 reopens the root
				// menu.
				result = -127;
			}
			keyPressed[5] = false;
			keyPressed[8] = false;
		}
		if (anyMove == 0) {
			highScore = 0;
		} else {
			highScore++;
		}
		if (highScore == keyRepeatDelay + repeatStep) {
			highScore = (short) keyRepeatDelay;
		}
		return result;
	}

	private void lockInput() {
		dragging = true;
		clearAll = true;
		// Index 0 stays active.
		for (int i = 1; i < count; i++) {
			active[i] = false;
		}
		for (int i = 0; i < keyHeld.length; i++) {
			keyHeld[i] = false;
		}
	}

	/**
	 * Spaces are skipped, '#' gives -1, and reading stops at the first other non-digit: "1 2a"
	 * gives 12 and "" gives 0. A sixth digit overflows the digit array.
	 */
	private int parseNumber(String s) {
		int digitCount = 0;
		int pos = -1;
		int[] digits = new int[5];
		while (true) {
			pos++;
			if (pos == s.length()) {
				break;
			}
			char c;
			if ((c = s.charAt(pos)) == ' ') {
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

	private void updateActor(int actor) {
		if (invincibleTimer[actor] > 0) {
			invincibleTimer[activeSlot]--;
		}
		if (checkCollide && actionIds[actor] != 9 && !flags[3]) {
			byte half = halfWidths[actor];
			int x;
			if ((x = posX[actor] - scrollX) - half >= 0 && x + half <= screenWidth) {
				byte state;
				switch (state = cellTable[activeSlot]) {
					case 2:
						cellTable[activeSlot] = 3;
					case 3:
						attackCounter[activeSlot] = 0;
						break;
					default:
						break;
				}
				if (state > 0) {
					effectActive[activeSlot] = true;
					invincibleTimer[activeSlot] = 300;
					bulletTable[activeSlot] = 83;
					engaged[activeSlot] = false;
					bubblePos[activeSlot] = null;
				}
				actionPending = false;
				posY[activeSlot] = cursorY;
				advanceAnimation();
				// Only the first switch to action 20 saves the previous action and facing, so
				// repeats keep the original.
				if (savedAction != 20) {
					savedAction = actionCodes[actor];
					facingLeft = flipped[actor];
				}
				setAction(actor, (byte) 20);
				if (!flags[2]) {
					lastKey2++;
				}
				if (lastKey2 == 3) {
					applyState(5, 0);
				} else {
					applyState(5, 1);
				}
			}
		}
		// "break update" jumps to the applyEntityState call at the end; a plain break in an inner
		// switch continues below it.
		update: switch (actionCodes[actor]) {
			case 1:
			case 12:
				if (entityHealth[actor] != 0) {
					moveSprite(actor);
					break;
				}
				advancePath(actor);
				break;
			case 17:
				{
					if (entityHealth[actor] != 0) {
						moveSpriteDirect(actor);
						break;
					}
					// With health at zero, the actor respawns at the point picked by its current
					// alternate sprite and goes back to action 1.
					byte spawn = alternateSprites[actor][animIndex[actor]];
					posX[actor] = spawnPoints[spawn][0];
					posY[actor] = spawnPoints[spawn][1];
					clearOccupancy(actor);
					setAction(actor, (byte) 1);
					break;
				}
			case 20:
				if (posX[actor] > posX[0]) {
					flipped[actor] = false;
				} else {
					flipped[actor] = true;
				}
				if (busy && !confirmed) {
					setAction(actor, savedAction);
					flipped[actor] = facingLeft;
					clearAll = false;
					dragging = false;
				}
				break;
			case 21:
				{
					short heroY = posY[0];
					// Until the hero has reached cursorY, the actor neither turns nor changes
					// action.
					int arrived = 1;
					if (attrData[0] == 1 && heroY != cursorY) {
						// The hero moves cellW per frame and snaps once within cellW of cursorY.
						if (heroY + cellW >= cursorY) {
							posY[0] = cursorY;
							buildColorLookup(0, (byte) 0);
						} else {
							posY[0] += cellW;
							applyEntityState(0, (byte) 0);
							arrived = 0;
						}
						clearOccupancy(0);
					}
					if (entityHealth[actor] != 0) {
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
					heroLocked = false;
					break;
				}
			case 22:
				if (phase2 != 3 && phase2 != 6) {
					break;
				}
				if (phase2 == 6) {
					switch (attackDelta) {
						case -1:
							heroLocked = true;
							flipped[activeSlot] = !flipped[activeSlot];
							buildColorLookup(activeSlot, (byte) 1);
							updateState();
							break update;
						case 0:
							if (entityHealth[actor] != 0) {
								moveSpriteDirect(actor);
								break update;
							}
							updateState();
							break;
						// Case 0 falls through here once health reaches zero, to the same clean-up
						// as case 1.
						case 1:
							break;
						default:
							break update;
					}
					if (entityHealth[actor] != 0) {
						moveSpriteDirect(actor);
						break;
					}
					heroLocked = false;
					phase2 = 5;
					byte board = boardSlots[actor][0];
					int slot = boardSlots[actor][1];
					// Blanks the actor's three-short board triple so drawScene skips it.
					boardRects[board][slot] = -1;
					slot++;
					boardRects[board][slot] = -1;
					slot++;
					boardRects[board][slot] = -1;
					spriteType[actor] = -1;
					byte coin = alternateSprites[actor][animIndex[actor]];
					baseSprite[actor] = -1;
					coinTable[coin] = -1;
					dragging = false;
					clearAll = false;
					setAction(0, actionType);
					break;
				}
				switch (walkStage) {
					case 0:
						heroLocked = true;
						if (actionType == 9) {
							byte route = entityRoute[0];
							short doorY = doorRects[route][3];
							short heroY = posY[0];
							if (doorY > heroY) {
								cursorY = doorY;
							} else {
								cursorY = (short) heroY;
							}
							bonusX = (short) (heroY - (cellHeight >> 1));
						} else {
							cursorY = (short) (posY[0] + 1);
							bonusX = cursorY;
							posY[actor] = cursorY;
							clearOccupancy(actor);
						}
						buildColorLookup(actor, (byte) 1);
						walkStage++;
						break;
					case 1:
						break;
					case 2:
						if (!dirty3) {
							// Returns without the closing applyEntityState call.
							return;
						}
						checkCollide = false;
						heroLocked = true;
						posY[actor] = cursorY;
						buildColorLookup(0, restAction);
						chooseAction();
						phase2 = 6;
						attackDelta = -1;
						break update;
					default:
						break update;
				}
				// Walks 3 pixels per frame toward the hero's x, then snaps onto it.
				if (flipped[actor]) {
					posX[actor] += 3;
					if (posX[actor] >= posX[0]) {
						walkStage++;
					}
				} else {
					posX[actor] -= 3;
					if (posX[actor] <= posX[0]) {
						walkStage++;
					}
				}
				clearOccupancy(actor);
				if (walkStage == 2) {
					posX[actor] = posX[0];
					posY[actor] = bonusX;
					buildColorLookup(0, (byte) -1);
					dirty3 = false;
					buildColorLookup(actor, (byte) 9);
					placeSprite(actor);
					heroLocked = false;
				}
				break;
			default:
				break;
		}
		applyEntityState(actor, (byte) 6);
	}

	private void applyEntityState(int actor, byte state) {
		byte action = actionIds[actor];
		int animation = 1;
		// Only state 0 with action 5 or 6 plays animation 9; every other case plays 1.
		switch (state) {
			case 0:
				switch (action) {
					case 5:
						animation = 9;
						playAnimation(actor, animation);
						return;
					case 6:
						animation = 9;
						playAnimation(actor, animation);
						return;
					default:
						playAnimation(actor, animation);
						return;
				}
			default:
				break;
		}
		playAnimation(actor, animation);
	}
}
