public final class GameScreen extends BaseCanvas implements Runnable {
	boolean paused;
	boolean[] visited;
	byte[][] actionTable;
	byte phase3;
	int count;
	byte[] actionIds;
	byte[][] bodyParts;
	byte[] attrData;
	byte[][] animFrames3;
	byte[][][] animFrames4;
	byte[] frameIndex;
	byte[][] animFrames;
	byte stepCounter;
	byte[] currentFrame;
	byte[][] currentFrameBanks;
	byte[] frameTimers;
	byte[][] bonusRows;
	boolean dirty3;
	byte gameMode;
	int defaultAlign;
	boolean[] engaged;
	byte[][] bubblePos;
	short[][] boxLeft;
	short[][] boxTop;
	byte[][][] stageTable;
	static int floorLevel;
	short[][] doorRects;
	byte[] cellSlots;
	int focusIndex;
	int currentPlayer;
	short[][] paletteTable;
	byte targetDoor;
	static short[][] nodePositions;
	byte levelIndex;
	int[] velX;
	int[][] velXBanks;
	int[] velY;
	int[][] colOffsetBanks;
	boolean bossMode;
	byte[] actionCodes;
	byte[][] actionCodeBanks;
	byte cursorRow;
	byte[] eventArgsA;
	byte[] eventArgsB;
	byte[] entityFlags;
	byte[] actionQueue;
	byte[] entityTimers;
	short[] entityHealth;
	short[][] boxTable;
	byte[] bubbleOffsets;
	byte[] heroTable;
	byte[] animIndex;
	byte[][] animIndexBanks;
	boolean[] effectActive;
	boolean[][] effectActiveBanks;
	boolean[] tileVisible;
	boolean[] tileLocked;
	boolean[] flipped;
	boolean[][] flippedBanks;
	byte[] bulletTable;
	byte[][] bulletRows;
	byte[] baseSprite;
	byte[][] baseSpriteBanks;
	byte[] entityRoute;
	byte[][] entitySlots;
	byte[][][] entitySlotBanks;
	byte[][] entityPairs;
	boolean[] active;
	byte[] attackCounter;
	byte[][] attackCounterBanks;
	byte[][] alternateSprites;
	byte[][][] animSeqBanks;
	byte[] entityMarks;
	short[] durations;
	short[][] pairRows;
	byte[] spriteType;
	byte[][] spriteTypeBanks;
	byte[] cellTable;
	byte[][] cellTableBanks;
	byte[] dropTable;
	short[] posX;
	short[][] posXBanks;
	short[] posY;
	short[][] posYBanks;
	static byte[] coinTable;
	int baseRow;
	int[] fixedX;
	int[][] countRows;
	int[] fixedY;
	int[][] colIndexBanks;
	byte queueCount;
	byte chapterIndex;
	int cellHeight;

	int cellWidth;

	/**
	 * Loads the entities of the current level from the "/lu<resourceId>.png" resource. Byte 0
	 * holds the entity count, and records start at index 1. Per-level arrays live in the *Banks
	 * tables, so they are allocated only on the first visit and reused after that. The working
	 * fields alias the bank row for levelIndex, so changes made during play stay with the level.
	 * The other per-entity arrays are rebuilt on every call.
	 */
	private void loadLevelEntities() {
		byte resourceId = stageTable[chapterIndex][levelIndex][3];
		int i = 1, b = 0;
		byte[] m = readResource("/lu" + resourceId + ".png", -1);
		count = m[0];
		// A non-null spriteType bank means this level was loaded before.
		boolean loaded = spriteTypeBanks[levelIndex] != null;
		if (!loaded) {
			actionCodeBanks[levelIndex] = new byte[count];
			bodyParts[levelIndex] = new byte[count];
			currentFrameBanks[levelIndex] = new byte[count];
			bonusRows[levelIndex] = new byte[count];
			animFrames[levelIndex] = new byte[count];
			spriteTypeBanks[levelIndex] = new byte[count];
			animIndexBanks[levelIndex] = new byte[count];
			attackCounterBanks[levelIndex] = new byte[count];
			baseSpriteBanks[levelIndex] = new byte[count];
			animSeqBanks[levelIndex] = new byte[count][];
			entitySlotBanks[levelIndex] = new byte[count][3];
			for (int i3 = 0; i3 < count; i3++) {
				// Slots 0 and 1 start at -1 and slot 2 starts at 0.
				entitySlotBanks[levelIndex][i3][0] = -1;
				entitySlotBanks[levelIndex][i3][1] = -1;
			}
			animFrames4[levelIndex] = new byte[count][];
			flippedBanks[levelIndex] = new boolean[count];
			posXBanks[levelIndex] = new short[count];
			posYBanks[levelIndex] = new short[count];
			boxTable[levelIndex] = new short[count];
			velXBanks[levelIndex] = new int[count];
			colOffsetBanks[levelIndex] = new int[count];
			countRows[levelIndex] = new int[count];
			colIndexBanks[levelIndex] = new int[count];
			bulletRows[levelIndex] = new byte[count];
			pairRows[levelIndex] = new short[count];
			effectActiveBanks[levelIndex] = new boolean[count];
			cellTableBanks[levelIndex] = new byte[count];
		}
		posX = posXBanks[levelIndex];
		posY = posYBanks[levelIndex];
		flipped = flippedBanks[levelIndex];
		actionCodes = actionCodeBanks[levelIndex];
		actionIds = bodyParts[levelIndex];
		currentFrame = currentFrameBanks[levelIndex];
		frameTimers = bonusRows[levelIndex];
		frameIndex = animFrames[levelIndex];
		dropTable = new byte[count];
		bubbleOffsets = new byte[count];
		spriteType = spriteTypeBanks[levelIndex];
		animFrames3 = animFrames4[levelIndex];
		entityPairs = new byte[count][2];
		cellSlots = new byte[count];
		attrData = new byte[count];
		velX = velXBanks[levelIndex];
		velY = colOffsetBanks[levelIndex];
		fixedX = countRows[levelIndex];
		fixedY = colIndexBanks[levelIndex];
		animIndex = animIndexBanks[levelIndex];
		alternateSprites = animSeqBanks[levelIndex];
		baseSprite = baseSpriteBanks[levelIndex];
		entityHealth = boxTable[levelIndex];
		entitySlots = entitySlotBanks[levelIndex];
		active = new boolean[count];
		entityRoute = new byte[count];
		heroTable = new byte[count];
		attackCounter = attackCounterBanks[levelIndex];
		engaged = new boolean[count];
		bubblePos = new byte[count][];
		boxLeft = new short[count][];
		boxTop = new short[count][];
		durations = pairRows[levelIndex];
		entityMarks = new byte[count];
		bulletTable = bulletRows[levelIndex];
		// The action queue holds at most 5 entries and is emptied on every load.
		actionQueue = new byte[5];
		queueCount = 0;
		stepCounter = 0;
		entityFlags = new byte[count];
		cellTable = cellTableBanks[levelIndex];
		effectActive = effectActiveBanks[levelIndex];
		entityTimers = new byte[count];
		tileLocked = new boolean[count];
		tileVisible = new boolean[count];
		cursorRow = 0;
		focusIndex = -1;

		// level visited before: entity data is kept in the banks, the resource is only skipped over
		if (loaded) {
			// The cursor i must step over exactly as many bytes per type as the first-visit reader
			// consumes. That is 2 for types 0, 3 and 4, 1 for types 1, 6 and 7, and 5 for type 2.
			// Otherwise every later record is read out of alignment.
			for (int i3 = 0; i3 < count; i3++) {
				byte t = spriteType[i3];
				// A negative stored type skips one byte in addition to the type byte.
				if (t < 0) {
					i++;
				}
				i++;
				switch (t) {
				case 0:
					i += 2;
					// In game mode 2 the entity keeps its saved position instead of being moved to
					// the door.
					if (gameMode == 2) {
						break;
					}
					// place at the centre of the door whose id matches targetDoor
					for (int j = 0; j < doorRects.length; j++) {
						short dr = (short) doorRects[j][0];
						if (((paletteTable[dr][0] & 0x20) != 0)
								&& ((paletteTable[dr][0] & 0xf) == targetDoor)) {
							// Horizontal centre of the door, one unit below its [3] edge. For
							// example, with left 40 and right 72 this gives 40 + (32 >> 1) = 56.
							posX[i3] = (short) (doorRects[j][1] + (((doorRects[j][2] - doorRects[j][1]) >> 1)));
							posY[i3] = (short) (doorRects[j][3] + (1));
							break;
						}
					}
					computeBounds(1);
					break;
				case 1: {
					i++;
					byte c = baseSprite[i3];
					// Only a non-negative node index is mapped back to its entity.
					if (c >= 0) {
						coinTable[c] = (byte) i3;
					}
					computeBounds(9);
					break;
				}
				case 2: {
					cellSlots[i3] = m[i++];
					attrData[i3] = m[i++];
					computeBox(11, (int) cellSlots[i3]);
					i++;
					byte w = baseSprite[i3];
					if (w >= 0) {
						coinTable[w] = (byte) i3;
					}
					// The byte cast wraps doubled values outside -128..127. For example, 20
					// becomes 40, but 70 becomes -116.
					heroTable[i3] = (byte) ((m[i++]) << 1);
					i++;
					break;
				}
				case 3:
					i += 2;
					computeBounds(28);
					// b counts type-3 entities and sets the size of eventArgsA and eventArgsB.
					b++;
					break;
				case 4:
					i += 2;
					computeBounds(29);
					break;
				case 6: {
					i++;
					byte wc = baseSprite[i3];
					if (wc >= 0) {
						coinTable[wc] = (byte) i3;
					}
					heroTable[i3] = 98;
					attrData[i3] = 63;
					computeBounds(45);
					cellTable[i3] = 1;
					break;
				}
				case 7:
					focusIndex = m[i++];
					attrData[i3] = 4;
					heroTable[i3] = 99;
					currentPlayer = i3;
					// The player record skips the shared placement below, so it gets no drop row,
					// floor clamp or row entry.
					continue;
				default:
					continue;
				}
				dropTable[i3] = (byte) (baseRow >> 1);
				bubbleOffsets[i3] = (byte) defaultAlign;
				if (t == 2 || t == 6) {
					markReachable(i3);
				}
				// An entity placed above floorLevel is pulled down onto it.
				if ((posY[i3] - floorLevel) < 0) {
					posY[i3] = (short) floorLevel;
				}
				addRowEntry(i3);
			}
			eventArgsB = new byte[b];
			eventArgsA = new byte[b];
			return;
		}
		// first visit: read the entities from the level resource
		for (int i3 = 0; i3 < count; i3++) {
			flipped[i3] = false;
			setAction(i3, (byte) -1);
			byte t = m[i++];
			spriteType[i3] = t;
			switch (t) {
			case 0:
				if (!this.bossMode) {
					i += 2;
					for (int j = 0; j < doorRects.length; j++) {
						short dr = (short) doorRects[j][0];
						if (((paletteTable[dr][0] & 0x20) != 0)
								&& ((paletteTable[dr][0] & 0xf) == targetDoor)) {
							posX[i3] = (short) (doorRects[j][1] + (((doorRects[j][2] - doorRects[j][1]) >> 1)));
							posY[i3] = (short) (doorRects[j][3] + (1));
							break;
						}
					}
				} else {
					posX[i3] = (short) (cellWidth * m[i++]);
					posY[i3] = (short) (cellHeight * m[i++]);
				}
				computeBounds(1);
				break;
			case 1: {
				byte c = m[i++];
				baseSprite[i3] = c;
				// The node index indexes coinTable and nodePositions unchecked, so it must be a
				// valid node.
				coinTable[c] = (byte) i3;
				posX[i3] = nodePositions[c][0];
				posY[i3] = nodePositions[c][1];
				computeBounds(9);
				break;
			}
			case 2: {
				cellSlots[i3] = m[i++];
				attrData[i3] = m[i++];
				computeBox(11, (int) cellSlots[i3]);
				byte w = m[i++];
				baseSprite[i3] = w;
				coinTable[w] = (byte) i3;
				posX[i3] = nodePositions[w][0];
				posY[i3] = nodePositions[w][1];
				heroTable[i3] = (byte) ((m[i++]) << 1);
				cellTable[i3] = m[i++];
				break;
			}
			case 3:
				// Grid cell times cell size. For example, cell 3 with cellWidth 16 gives x = 48.
				posX[i3] = (short) (m[i++] * cellWidth);
				posY[i3] = (short) (m[i++] * cellHeight);
				computeBounds(28);
				b++;
				break;
			case 4:
				posX[i3] = (short) (m[i++] * cellWidth);
				posY[i3] = (short) (m[i++] * cellHeight);
				computeBounds(29);
				break;
			case 6: {
				byte w0 = m[i++];
				baseSprite[i3] = w0;
				coinTable[w0] = (byte) i3;
				posX[i3] = nodePositions[w0][0];
				posY[i3] = nodePositions[w0][1];
				heroTable[i3] = 98;
				attrData[i3] = 63;
				computeBounds(45);
				cellTable[i3] = 1;
				break;
			}
			case 7:
				focusIndex = m[i++];
				currentPlayer = i3;
				heroTable[i3] = 99;
				attrData[i3] = 4;
				continue;
			default:
				break;
			}
			dropTable[i3] = (byte) (baseRow >> 1);
			bubbleOffsets[i3] = (byte) defaultAlign;
			if (t == 2 || t == 6) {
				markReachable(i3);
			}
			// The action stays -1 while the record is read and is set to 0 only once the entity is
			// placed.
			setAction(i3, (byte) 0);
			if ((posY[i3] - floorLevel) < 0) {
				posY[i3] = (short) floorLevel;
			}
			addRowEntry(i3);
		}
		eventArgsB = new byte[b];
		eventArgsA = new byte[b];
	}

}
