import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	boolean active;
	boolean[] slotFlags;
	short[] tileIds;
	byte[][] levelData;
	byte phase;
	byte[] actionIds;
	byte[] entityStates;
	short[] entityValues;
	short cursorY;
	byte menuIndex;
	byte subMenuIndex;
	int selection;
	boolean loading;
	byte[] saveInfo;
	static final byte[][] LOOKUP_TABLE;
	boolean confirmed;
	int blinkCounter;
	byte[] currentFrame;
	boolean inputLocked;
	byte gameState;
	int frameSpan;
	byte[][] bodyColors;
	int screenHeight;
	Image tileImage;
	byte[][][] levelTable;
	byte[] rowSpacing;
	int totalHeight;
	byte[] cellSlots;
	short[][] paletteTable;
	byte stageIndex;
	String[] texts;
	int scrollX;
	int cameraY;
	byte[][] edgeOffsets;
	byte[] frameHeight;
	byte[][][] animFrames5;
	byte[] ammoTable;
	static boolean musicEnabled;
	short drawCount;
	boolean[] drawFlips;
	int[] drawKeys;
	int[] drawXs;
	int[] drawYs;
	int minX2;
	Image[] frameImages;
	byte[] heroTable;
	boolean[] flipped;
	byte[][] entityGrid;
	byte[] spriteType;
	short[] posX;
	short[] posY;
	int baseRow;
	int screenWidth;
	short[][][] baseFrames;
	int shapeCount;
	static short[][][] actorShapes;
	short[][] iconSprites;
	byte[][] tileRects;
	byte[][] overlayRects;
	static int baseOffset;
	short[][] extraSizes;
	Image overlayImage;
	long messageDeadline;
	static boolean messagesEnabled;
	int messageScroll;
	long messageTimer;
	int messageWidth;
	boolean messageFlag;
	boolean messagePending;
	BitmapFont font;
	BitmapFont activeFont;
	int musicCount;
	byte levelIndex;
	String[] messageLines;
	Image[] altSpriteImages;
	static int[] pathSuffixKey;
	static boolean soundEnabled;
	int cellHeight;
	int cellWidth;
	final byte[][] cellSlotTable;

	private void drawEntity(int entityIdx) {

		byte action;
		if ((action = actionIds[entityIdx]) == -1) {
			return;
		}
		byte pType = spriteType[entityIdx];
		boolean flip = flipped[entityIdx];
		int anX = posX[entityIdx] - scrollX;
		int anY = posY[entityIdx] - cameraY;
		byte frameId = currentFrame[entityIdx];
		// Type 2 entities use actorShapes, except during action 9, which falls through to the
		// baseFrames path below.
		if (pType == ((byte) 2) && action != (9)) {
			drawCollisionBoxes(entityIdx);
			if (action == (4) || action == (10)) {
				byte ammo = entityGrid[entityIdx][2];
				int yAm1 = anY + ammoTable[ammo] - 4;
				int yAm2 = paletteTable[ammo][5] + iconSprites[3][paletteTable[ammo][3]] - cameraY;
				// Uses the smaller y, so the sprite is placed at whichever of the two candidates
				// is higher on screen.
				if(yAm1 < yAm2) {
					anY = yAm1; 
				} else {
					anY = yAm2;
				}
			}
			 // Parts 0 to 4 go first, then the slot-selected parts, and part 14 goes last.
			 for(int a = 0; a < 5; a++) {
				 short frame;
				    // Shape ids 79 and 80 depend on the entity, so they go through drawSprite
				    // instead of being drawn directly.
				    if((frame = actorShapes[frameId][a][((byte) 2)]) != 79 && frame != 80) {
				    	drawSpriteAt(actorShapes[frameId][a], anX, anY, flip);
	        		} else {
	        			drawSprite(entityIdx, actorShapes[frameId][a], anX, anY, flip);
	        		}
			 }
			 byte[] partsToDraw = cellSlotTable[cellSlots[entityIdx]];
		        for (int iPart = 0; iPart < (partsToDraw.length); iPart++) {
		        	drawSpriteAt(actorShapes[frameId][partsToDraw[iPart]], anX, anY, flip);
		        }
		    for(int a = 14; a < 15; a++) {
		    	short frame1;
		    	if((frame1 = actorShapes[frameId][a][((byte) 2)]) != 79 && frame1 != 80) {
		    		drawSpriteAt(actorShapes[frameId][a], anX, anY, flip);
		    	} else {
	        			drawSprite(entityIdx, actorShapes[frameId][a], anX, anY, flip);
	        		}
		    }
			return;
		}
		// fin dessin du joueur
		if (pType == ((byte) 2)){
			flip = false;
		}
		if (frameId >= baseFrames.length) //frame inconnue
			return;
		for (int e1 = 0; e1 < 11; e1++) {
			if (baseFrames[frameId][e1][2] != 0) {
				int bodyIndex2;
				int rBY;
				int rBX;
				if ((bodyIndex2 = baseFrames[frameId][e1][2]) != 79 && bodyIndex2 != 80) {
					rBY = anY + baseFrames[frameId][e1][1];
					if (!flip) {
						rBX = anX + baseFrames[frameId][e1][0];
					} else {
						// When mirrored, the part's own width is subtracted, so its right edge
						// lands where the left edge would be unflipped.
						rBX = anX - (extraSizes[2][bodyIndex2] + baseFrames[frameId][e1][0]);
					}
				} else {
					// 79 et 80 : pieces dont le decalage depend de heroTable
					int tmpBodyId = heroTable[entityIdx];
					int tmpChaSelI = bodyIndex2;
					// For 79 and 80 the drawn id moves by the heroTable value, and 80 also reads
					// the next bodyColors row.
					bodyIndex2 += tmpBodyId;
					if (tmpChaSelI == 80) {
						tmpBodyId++;
					}
					rBY = anY + baseFrames[frameId][e1][1] + bodyColors[tmpBodyId][1];
					if (!flip) {
						rBX = anX + baseFrames[frameId][e1][0] + bodyColors[tmpBodyId][0];
					} else {
						rBX = anX - (extraSizes[2][bodyIndex2] + baseFrames[frameId][e1][0] + bodyColors[tmpBodyId][0]);
					}
				}
				// Adding 2000 keeps these part ids in a separate key range for the view test.
				if (isInView(bodyIndex2 + 2000, rBX, rBY)) {
					addDrawEntry(bodyIndex2, rBX, rBY, flip);
				}
			}
		}
		drawCollisionBoxes(entityIdx);
	}

	private void addDrawEntry(int key, int ox, int oy, boolean flip) {
		// The high bit marks the key. There is no bounds check, so drawCount must stay below the
		// array lengths.
		drawKeys[drawCount] = key | 0x80000000;
		drawXs[drawCount] = ox;
		drawYs[drawCount] = oy - baseOffset;
		drawFlips[drawCount] = flip;
		drawCount++;
	}

	private static int toUnsigned(byte value) {
		int vB = value;
		// -1 becomes 255.
		if (value < 0)
			vB = 256 + value;
		return vB;
	}

	private static boolean inRange(int key, int min, int max) {
		// Bounds may come in either order. Both ends are inclusive.
		if (min > max) { // si min plus grand que max on permute
			int temp = max;
			max = min;
			min = temp;
		}
		if (key >= min && key <= max) {
			return true;
		}
		return false;
	}

	private void loadCharSprites() {
		if (baseFrames != null)
			return;
		int size = getResourceSize("/ca0.png");
		// Each entry has 11 parts of 3 bytes (x, y, id), so 33 bytes per entry. Index 0 stays
		// empty and ids start at 1: a 66-byte file gives entries 1 and 2.
		int maxEnnemy = (size / (33)) + 1;
		baseFrames = new short[maxEnnemy][((byte) 11)][3];
		byte[] resources = readResource("/ca0.png", -1);
		int cur = 0;
		for (int e1 = 1; e1 < maxEnnemy; e1++) {
			for (int e2 = 0; e2 < ((byte) 11); e2++) {
				baseFrames[e1][e2][0] = (short) resources[cur];
				cur++;
				baseFrames[e1][e2][1] = (short) resources[cur];
				cur++;
				// x and y stay signed offsets, but the part id is read unsigned, giving 0 to 255.
				baseFrames[e1][e2][2] = (short) toUnsigned(resources[cur]);
				cur++;
			}
		}
	}

	private void loadCatSprites() {
		if (actorShapes != null)
			return;
		byte[] resources = readResource("/cat.png", -1);
		// Each entry has 15 parts of 3 bytes, so 45 bytes per entry. Entry 0 is left empty as in
		// loadCharSprites.
		int maxAlly = (resources.length / (45)) + 1;
		actorShapes = new short[maxAlly][((byte) 15)][3];
		int cur = 0;
		for (int e1 = 1; e1 < maxAlly; e1++) {
			for (int e2 = 0; e2 < ((byte) 15); e2++) {
				actorShapes[e1][e2][0] = (short) resources[cur];
				cur++;
				actorShapes[e1][e2][1] = (short) resources[cur];
				cur++;
				actorShapes[e1][e2][2] = (short) toUnsigned(resources[cur]);
				cur++;
			}
		}
	}

	private void loadTiles() {
		byte tileSet = levelTable[levelIndex][stageIndex][2];

		String tileFile = new StringBuffer().append("/cc").append(String.valueOf(tileSet)).append(".png").toString();
		int tilesX = 5;
		int tilesY = (getResourceSize(tileFile) / (tilesX));
		iconSprites = null;
		iconSprites = new short[tilesX][tilesY];
		byte[] resources = readResource(tileFile, -1);
		// The first 5-byte record is skipped and row 0 left empty, so tile data starts at index 1.
		int cur = tilesX;
		for (int e1 = 1; e1 < tilesY; e1++) {
			for (int e2 = 0; e2 < tilesX; e2++) {
				int vB = resources[cur];
				cur++;
				if (vB < 0) {
					vB += 256;
				}
				iconSprites[e2][e1] = (short) vB;
			}
		}
		// Record 1 also supplies the cell size: column 2 is the width and column 3 the height.
		cellWidth = iconSprites[2][1];
		cellHeight = iconSprites[3][1];
	}

	private void loadParts() {

		if (extraSizes == null) {
			int size = getResourceSize("/cu0.png");
			int partX = 5;
			int partY = (size / (5)) + 1;
			extraSizes = null;
			extraSizes = new short[partX][partY];
			byte[] partdata = readResource("/cu0.png", -1);
			int cur = 0;
			for (int e1 = 1; e1 < partY; e1++) {
				for (int e2 = 0; e2 < partX; e2++) {
					int vB = partdata[cur];
					if (vB < 0) {
						vB = 256 + vB;
					}
					// Columns are source x, source y, width, height and image index, as used by
					// drawSpriteList. Row 0 is left empty.
					extraSizes[e2][e1] = (short) vB;
					cur++;
				}
			}
		}
		if (frameImages == null) {
			frameImages = new Image[10];
			altSpriteImages = new Image[10];

			try {
				for (int g1 = 0; g1 < frameImages.length; g1++) {
					String pathBV = new StringBuffer().append("/u").append((g1)).append(".png").toString();
					frameImages[g1] = ResourceLoader.loadImage(pathBV);
					// Only the first 6 images get an alternate frame. If one load throws, the rest
					// stay null.
					if (g1 < 6)
						altSpriteImages[g1] = GameCanvas.loadFrame((frameImages[g1]), g1);
				}
			} catch (Exception error) {
				System.out.println("Can't load png unit constructor");
				error.printStackTrace();
			}
		}

	}

	// rend les pixels transparents (noir sur fond noir, blanc sur fond blanc) puis retourne en miroir selon rotate
	private static int[] rotatedPixels(Image srcImage, int x, int y, int width, int height, int rotate) {
		int w1 = width;
		int h1 = height;
		Image maskImage = Image.createImage(w1, h1);
		Image maskImageI = Image.createImage(w1, h1);
		Graphics g = maskImage.getGraphics();
		//fill black
		g.setColor(0);
		g.fillRect(0, 0, w1, h1);
		g.drawImage(srcImage, -x, -y, 20);
		Graphics gI = maskImageI.getGraphics();
		//fill white
		gI.setColor(0xffFFff);
		gI.fillRect(0, 0, w1, h1);
		gI.drawImage(srcImage, -x, -y, 20);
		int[] nPix = new int[w1 * h1];
		maskImage.getRGB(nPix, 0, w1, 0, 0, w1, h1);
		int[] nPixFILL = new int[w1 * h1];
		maskImageI.getRGB(nPixFILL, 0, w1, 0, 0, w1, h1);
		for (int e = 0; e < nPix.length; e++) {
			// Thresholds allow for slight colour drift: at most 0x202020 over black and at least
			// 0xdfdfdf over white.
			if ((nPix[e] & 0x00FFffFF) <= 0x202020 && (nPixFILL[e] & 0x00FFffFF) >= 0xdfdfdf) {
				nPix[e] = 0x00000000; //transp
			} else {
				nPix[e] |= 0xff000000; //non transp
			}
		}
		int nPOSSIBLES[] = nPix;
		if (rotate == 2) {
			// miroir horizontal
			int[] tmpPix = new int[nPOSSIBLES.length];
			int colin = 0;
			for (int g1 = 0; g1 < height; g1++) {
				int line = width - 1;
				for (int g2 = 0; g2 < width; g2++) {
					tmpPix[colin * width + line] = nPOSSIBLES[g1 * width + g2];
					line--;
				}
				colin++;
			}
			return tmpPix;
		}
		if (rotate == 1) {
			// miroir vertical
			int[] tmpPix = new int[nPOSSIBLES.length];
			int colin = height - 1;
			for (int g1 = 0; g1 < height; g1++) {
				int line = 0;
				for (int g2 = 0; g2 < width; g2++) {
					tmpPix[colin * width + line] = nPOSSIBLES[g1 * width + g2];
					line++;
				}
				colin--;
			}
			return tmpPix;
		}
		return nPOSSIBLES;
	}

	// encode chaque frame en lignes RLE (bit 0x80 = pixel plein, reste = longueur)
	private void buildRleFrames(short[][][] source) {
		int nI3 = source.length;
		animFrames5 = new byte[nI3][][];
		edgeOffsets = new byte[nI3][2];
		frameHeight = new byte[nI3];
		rowSpacing = new byte[nI3];
		Image nI22 = null;
		for (int GVNV = 1; GVNV < nI3; GVNV++) {
			computeRange(GVNV, source);
			int ROWXM = this.minX2;
			int ROWYN = this.baseRow;
			int diffRY;
			if (frameSpan < 0) {
				diffRY = -frameSpan;
			} else {
				diffRY = frameSpan;
			}
			frameHeight[GVNV] = (byte) ROWYN;
			rowSpacing[GVNV] = (byte) ((totalHeight - ROWYN) / diffRY);
			edgeOffsets[GVNV][0] = (byte) ROWXM;
			edgeOffsets[GVNV][1] = (byte) -(ROWYN + ROWXM);
			try {
				nI22 = Image.createImage(ROWYN, diffRY);
			} catch (Exception error) {
			}
			Graphics g = nI22.getGraphics();
			//background and clip
			g.setColor(0x00FF00FF);
			g.setClip(0, 0, (ROWYN), (diffRY));
			g.fillRect(0, 0, (ROWYN), (diffRY));
			drawSpriteList(g, GVNV, -(ROWXM), (diffRY), source);
			// A pixel turns transparent only where it stays dark over black and bright over white,
			// meaning the source left it empty; everything else is forced opaque.
			int[] nFH = rotatedPixels(nI22, 0, 0, (ROWYN), (diffRY), 0);
			nI22 = null;
			// Only half the rows are stored, because each pass below skips every second pixel row.
			int diffRHY = diffRY >> 1;
			animFrames5[GVNV] = new byte[diffRHY][];
			// Runs per row are copied out of this fixed 100-byte buffer, so one row can hold at
			// most 100 runs.
			byte tmpLine[] = new byte[100];
			int g1 = 0;
			for (int g2 = 0; g2 < diffRHY; g2++) {
				// Each run byte is state | length: 0x80 for an opaque run, 0 for a magenta
				// background run, and the low bits count pixels. A row of 3 background and 5
				// opaque pixels becomes 0x03, 0x85.
				int lastP = 0x80;
				// magenta opaque = fond
				if (nFH[g1] == 0xFFFF00FF) {
					lastP = 0;
				}
				int cont2 = 0;
				int tot2 = 0;
				int len2 = g1 + ROWYN;
				int int2 = g1;
				while (int2 < len2) {
					int cPix = 0x80;
					if (nFH[g1] == 0xFFFF00FF)
						cPix = 0;

					if (lastP != cPix) {
						tmpLine[tot2] = (byte) (lastP | cont2);
						tot2++;
						lastP = cPix;
						cont2 = 0;
					}
					cont2++;
					int2++;
					g1++;
				}
				// une ligne sur deux
				g1 += ROWYN;
				tmpLine[tot2] = (byte) (lastP | cont2);
				tot2++;

				animFrames5[GVNV][g2] = new byte[tot2];
				for (int g3 = 0; g3 < tot2; g3++) {
					animFrames5[GVNV][g2][g3] = tmpLine[g3];
				}
			}
		}
	}

	private final void playMusic() {
		if (!musicEnabled) {
			return;
		}
		if (!soundEnabled) {
			return;
		}
		try {
			if (SoundPlayer.player == null) {
				SoundPlayer.init(NET_Lizard.instance);
			}
			if (soundEnabled) {
				SoundPlayer.mode = 0;
			} else {
				SoundPlayer.mode = -1;
			}
			String prefix = "/mm";
			// A negative count means the tracks have not been counted yet. Counting stops at the
			// first number with neither a .mid nor a .amr file.
			if (musicCount < 0) {
				// compte les pistes presentes
				musicCount = 0;
				while (ResourceLoader.instance.getSize(new StringBuffer().append(prefix).append(musicCount).append(".mid").toString()) > 0
						|| ResourceLoader.instance.getSize(new StringBuffer().append(prefix).append(musicCount).append(".amr").toString()) > 0) {
					musicCount++;
				}
			}
			if (musicCount > 0) {
				int track;
				// Takes levelIndex modulo the track count by repeated subtraction: level 5 with 3
				// tracks plays track 2.
				for (track = this.levelIndex; track >= musicCount; track -= musicCount) {}
				try {
					SoundPlayer.stop(0);
				} catch (Exception error) {}
				SoundPlayer.play(new StringBuffer().append(prefix).append(track).append(".mid").toString(), 0);
			}
		} catch (Exception error) {
		}
	}

	private static byte[] loadRecord(String name, byte[] data) {
		int loaded = 0;
		try {
			RecordStore store;
			// Record 1 is read only when the store holds exactly one record. If loading fails,
			// data is written back as the stored default.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
				store.getRecord(1, data, 0);
				loaded = 1;
			}
			store.closeRecordStore();
		} catch (Exception error) {}
		if (loaded == 0) {
			saveRecord(name, data);
		}
		return data;
	}

	private static final void saveRecord(String name, byte[] data) {
		try {
			RecordStore store;
			// The store is deleted and recreated so it always holds a single record, which
			// loadRecord then reads as record 1.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
				store.closeRecordStore();
				if (RecordStore.listRecordStores() != null) {
					RecordStore.deleteRecordStore(name);
				}
				store = RecordStore.openRecordStore(name, true);
			}
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception error) {
		}
	}

	private static String trim(String text) {
		if (text != null) {
			// Only spaces are removed, not tabs. null is returned unchanged.
			for (; text.length() > 0 && text.charAt(0) == ' '; text = text.substring(1, text.length())) {}
			for (; text.length() > 0 && text.charAt(text.length() - 1) == ' '; text = text.substring(0, text.length() - 1)) {}
		}
		return text;
	}

	private final void setMessage(String text) {
		try {
			messageLines = wrapText(text, activeFont, messageWidth, true);
			messageScroll = 0;
		} catch (Exception error) {
			messageLines = null;
		}
	}

	private final void updatePeriodicMessage() {
		if (!messagesEnabled) {
			return;
		}
		if (gameState != 2 && gameState != 6) {
			if (messageLines != null) {
				return;
			}
			long interval = 85777L;
			long now = System.currentTimeMillis();
			int timed;
			// States 8, 4 and 12 wait 85777 ms between messages. The timer also restarts if the
			// clock has moved back before it.
			if ((timed = gameState != 8 && gameState != 4 && gameState != 12 ? 0 : 1) != 0 && (messageTimer == 0L || messageTimer > now)) {
				messageTimer = now;
			}
			if (timed != 0 && now < messageTimer + interval) {
				return;
			}
			messageTimer = 2L;
			messagePending = true;
			messageTimer = 0L;
			messageFlag = queryMessageFlag();
			showPeriodicMessage();
			messageDeadline = System.currentTimeMillis() + 900L;
			return;
		}
		// States 2 and 6 drop any shown message and restart the timer.
		messageTimer = 0L;
		messageLines = null;
	}

	private void drawBlinkingBanner(Graphics graphics, boolean alternate) {
		int top = screenHeight / 3;
		int lineHeight = font.getHeight();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, top - 2, screenWidth, lineHeight + 4);
		graphics.setColor(255, 255, 255);
		graphics.drawLine(0, top - 3, screenWidth, top - 3);
		graphics.drawLine(0, top + lineHeight + 2, screenWidth, top + lineHeight + 2);
		blinkCounter++;
		// The counter is raised before this test, so in each 15-call cycle the text shows for 13
		// calls and is hidden for 2.
		if (blinkCounter < 14) {
			String text;
			if (alternate) {
				text = texts[24];
			} else {
				text = texts[23];
			}
			// Shift binds looser than minus, so this centres the text: (screenWidth - width) >> 1.
			font.drawString(graphics, text, screenWidth - font.stringWidth(text) >> 1, top, 20);
			return;
		}
		if (blinkCounter > 14) {
			blinkCounter = 0;
		}
	}

	private void drawTile(Graphics graphics, int index, int x, int y) {
		try {
			// Columns 0 and 1 give the tile's origin in the sheet and 2 and 3 its size. The clip
			// keeps the neighbouring tiles out.
			graphics.setClip(x, y, tileRects[2][index], tileRects[3][index]);
			graphics.drawImage(tileImage, x - tileRects[0][index], y - tileRects[1][index], 20);
		} catch (Exception error) {
		}
	}

	private void drawOverlayTile(Graphics graphics, int index, int x, int y) {
		try {
			graphics.setClip(x, y, overlayRects[2][index], overlayRects[3][index]);
			graphics.drawImage(overlayImage, x - overlayRects[0][index], y - overlayRects[1][index], 20);
		} catch (Exception error) {
		}
	}

	private void drawSpriteList(Graphics g, int index, int x, int y, short[][][] source) {
		if (index >= source.length) {
			return;
		}
		for (int part = 0; part < shapeCount; part++) {
			if (source[index][part][2] != 0) {
				short sprite = source[index][part][2];
				int offsetY;
				// y offsets are made non-positive, so every part is placed at or above the
				// baseline y.
				if ((offsetY = source[index][part][1]) > 0) {
					offsetY = -offsetY;
				}
				int drawY = y + offsetY;
				int drawX = x + source[index][part][0];
				g.setClip(drawX, drawY, extraSizes[2][sprite], extraSizes[3][sprite]);
				try {
					g.drawImage(frameImages[extraSizes[4][sprite]], drawX - extraSizes[0][sprite], drawY - extraSizes[1][sprite], 20);
				} catch (Exception error) {}
			}
		}
	}

	// ajoute le '/' initial et l'extension si elle manque
	private static String normalizePath(String path) {
		try {
			if (path.length() > 0) {
				if (path.charAt(0) != '/') {
					path = new String(new StringBuffer().append('/').append(path).toString());
				}
			} else {
				path = new String(new StringBuffer().append('/').append(path).toString());
			}
			int noExtension = 1;
			// Any dot counts as an extension, including one in a directory name. An empty path
			// becomes "/" plus the suffix.
			for (int pos = 0; pos < path.length(); pos++) {
				if (path.charAt(pos) == '.') {
					noExtension = 0;
				}
			}
			if (noExtension != 0) {
				path = new StringBuffer().append(path).append(stringfy(pathSuffixKey)).toString();
			}
			return path;
		} catch (Exception error) {}
		return path;
	}

	private static void drawBox(Graphics g, int x, int y, int width, int height, int color, int extra) {
		renderBox(g, x, y, width, height, color, extra);
	}

	// cherche le texte dans les octets de la ressource
	private final boolean resourceContains(String path, String text) {
		String copy;
		int length = (copy = new String(text)).length();
		byte[] data;
		if ((data = readResource(path, -1)) != null && text != null && copy.length() > 0) {
			int dataLength = data.length;
			if (length > dataLength) {
				return false;
			}
			int last = dataLength - length;
			for (int start = 0; start <= last; start++) {
				int matched = 0;
				// Each char is compared with a signed byte, so only characters 0 to 127 can match.
				// Empty text returns false.
				for (int k = 0; k < length && copy.charAt(k) == data[start + k]; k++) {
					matched++;
				}
				if (matched == length) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
