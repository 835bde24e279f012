public final class GameScreen extends GameCanvas implements Runnable 
{
	boolean boostEnabled;
	boolean gameOver;
	boolean[] keyHeld;
	boolean[] keyReleased;
	short[] spriteValues;
	boolean[] spriteVisible;
	boolean phase2Active;
	byte[][] cellData;
	int frameCounter;
	byte[] stateBytes;
	int moveCount;
	byte[] levelBytes;
	int changeCounter;
	int count;
	byte subState;
	byte[] actionIds;
	int[] colors;
	byte[] spriteTypes;
	int timerValue;
	short lengthValue;
	byte modeValue;
	boolean confirmBlocked;
	short offsetX;
	short offsetY;
	int originX;
	int originY;
	int scoreValue;
	int pageIndex;
	boolean pausedFlag;
	static byte soundMode;
	boolean hidden;
	static short highScore;
	int[] animationCounters;
	String[] labels;
	int lineIndex;
	int animationCounter;
	static byte[][] dialogText;
	byte[][] tileLayers;
	byte selectedActor;
	byte activeSlot;
	static byte[] bonusTable;
	int[] animFrames;
	byte animPhase;
	byte animStep;
	boolean dragging;
	boolean moveLock;
	int actionTimer;
	short centerX;
	short baseLife;
	int frameLimit;
	boolean busyFlag;
	int viewHeight;
	int actionDuration;
	int scrollOffset;
	short[][] boardRects;
	boolean stateLocked;
	byte targetStep;
	boolean exitRequested;
	boolean showSplash;
	byte gameMode;
	boolean demoMode;
	int defaultAlign;
	int screenHeight;
	boolean dialogActive;
	byte bonusLevel;
	int parsePos;
	byte[][] abilityVariants;
	// key was pressed and is still held
	boolean[] keyDown;
	boolean dead;
	boolean cutscene;
	// map grid, rows by columns
	byte[][] cacheA;
	short[][] doorRects;
	byte abilityParam;
	boolean canAct;
	int focusIndex;
	int actionCode;
	int actionVariant;
	int currentPlayer;
	byte cursorTarget;
	short[][] paletteTable;
	byte phase2;
	byte[][] abilityTable;
	byte slotPageStart;
	byte originStreetPrevPlaying;
	boolean ended;
	boolean moveListMode;
	byte originStreetPlaying;
	byte savedAction;
	boolean pendingCommand;
	short savedX;
	int actionCode2;
	int actionX;
	int actionY;
	int oldScrollX;
	int oldCameraY;
	int scrollX;
	int cameraY;
	boolean busy;
	int[] velX;
	int[] velY;
	byte[] actionCodes;
	int minX2;
	byte[][][][] animationData;
	short[] entityHealth;
	boolean[] flipped;
	byte[][] cellCacheB;
	boolean[] active;
	short[] posX;
	short[] posY;
	boolean confirmed;
	int baseRow;
	int screenWidth;
	// 16.16 fixed-point positions
	int[] fixedX;
	short baseX2;
	short defaultScore;
	int[] fixedY;
	short[][][] baseFrames;
	static short[][][] actorShapes;
	short[][] iconSprites;
	static int indexFOCI;
	short[][] extraSizes;
	BitmapFont font;
	byte selectedSlot;
	int readPos;
	byte[][] attrRows;
	byte[] data;
	int cellW;
	int cellH;
	int cellHeight;
	int cellWidth;
	final byte[][] cellSlotTable;

	// Reads a table of byte rows from data; each length is a little-endian short.
	private byte[][] readByteTable(){
		
		byte[][] table;
		short  length;
		short  length2;

		// A count of zero yields null rather than an empty table.
		if((length=readShort())==0)
			return null;

		table=new byte[length][];

		for(int row=0;row<length;row++){
			// A zero-length row stays null and consumes no bytes, so callers must accept null
			// rows.
			if((length2=readShort())!=0){
				table[row]=new byte[length2];
				for(int col=0;col<length2;col++){
					table[row][col]=data[readPos];
					readPos++;
				}
			}
		}
		return table;
	}

	// Reads a little-endian 32-bit int from data.
	private int readInt(){
		
		int  b0, b1, b2, b3;
	
		b0 = data[readPos]; 
		readPos++;
		if(b0 < 0)
			b0 += 256;
		b1 = data[readPos]; 
		readPos++;
		if(b1 < 0)
			b1 += 256;
		b2 = data[readPos]; 
		readPos++;
		if(b2 < 0)
			b2 += 256;
		b3 = data[readPos]; 
		readPos++;
		if(b3 < 0)
			b3 += 256;
		// Each byte was shifted to 0..255 first, so a sign bit cannot smear into the higher bytes;
		// bytes FF 00 00 00 give 255, not -1.
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
	}
	
	// Reads a little-endian 16-bit short from data.
	private short readShort(){
		
		int  low, high;

		low = data[readPos];
		readPos++;
		if(low < 0)
			low += 256;
		high = data[readPos];
		readPos++;
		if(high < 0)
			high += 256;
		// The cast keeps the sign of the high byte, so 0xFF 0xFF reads as -1, and a count of
		// 0x8000 or more comes back negative.
		return (short)(low + (high << 8));
		
	}

	private short[] readShortArray() {
		short length = 0;
		short[] vector;

		// A zero count yields null; otherwise each element takes two bytes, low byte first.
		if ((length = readShort()) == 0)
			return null;
		
		vector = new short[length];
		for (int i = 0; i < length; i++) {
			int low = data[readPos];
			readPos++;
			if (low < 0)
				low += 256;
			int high = data[readPos];
			readPos++;
			if (high < 0)
				high += 256;
			vector[i] = (short)(low + (high << 8));
		}

		return vector;
	}

	// Runs frames until key 4 (true) or key 5 (false) is pressed.
	private boolean waitForKey(){

		showSplash = true;
		boolean returnValue = false;
		while(true){
			// Key 4 wins when both keys are down; neither key is cleared here.
			if(keyDown[4]) {
				returnValue = true;
				break;
			}
			if(keyDown[5]) break;

			frameTick();
			try{
				// The sleep of about 7 ms keeps this loop from spinning the CPU between frames.
				Thread.sleep(7L);
			} catch(Exception e){}
		}

		showSplash = false;
		return  returnValue;
	}

	private void initLevel(){
		tickTimers();
		cycleAnimations();
		flushInput();

		tryAutoAttack();

		for (int i = 0; i < count; i++)
			updateSprite(i);

		clearBuffers();

		// The countdown only runs during live play, never in demo, cutscene or dead states.
		if (!demoMode&&!cutscene&&!dead){
			tickCountdown();
		}


	}
	
	private int parseNumber(String string, int i) {
		char begin = string.charAt(i);
		String s = "";
		// The string must hold a non-digit after the number, or charAt runs past the end and
		// throws.
		for(; begin >= '0' && begin <= '9'; begin = string.charAt(i)) {
			s += begin;
			i++;
		}
		// A '#' discards any digits already collected.
		if(begin == '#') {
			s = "#";
			i++;
		}
		int j = parseDigits(s);
		parsePos = i;
		return j;
	}
	
	private String readUntil(String string, int i, char d) {
		String s = "";
		char c = string.charAt(i);
		for(; c != d; c = string.charAt(i)) {
			s += c;
			i++;
		}
	    
		// parsePos is left on the delimiter itself, not past it, so the caller must step over it.
		parsePos = i;
		return s;
	}

//						==============================
//                        ===== ACTOR SPRITE DATA =====
//                        ==============================
	/**
	 * Computes the horizontal span of entry i of paletteTable.
	 * Stores the smallest x in baseX2 and returns the width.
	 *
	 * @param i     the entry index
	 */
	private short computeSpan(int i) {
		short oMinX;
		int oMaxX = (oMinX = paletteTable[i][4]) + iconSprites[2][paletteTable[i][3]];
		// Parts sit every three shorts from index 3, sprite index first and x next. With 3 parts,
		// max = 12 and o visits 7 and 10; with 1 part the loop never runs.
		int max = (paletteTable[i][1] - 1) * 3 + 6;

		for(int o = 7; o < max; o += 3) {
			short oX = paletteTable[i][o];
			int k = paletteTable[i][o] + iconSprites[2][paletteTable[i][o - 1]];
			if(oX < oMinX) oMinX = oX;
			if(k > oMaxX) oMaxX = k;
		}

		baseX2 = (short)oMinX;
		// Example: a part at x=-5 of width 10 and one at x=2 of width 8 give baseX2 = -5 and a
		// span of 10 - (-5) = 15.
		return (short)(oMaxX - oMinX);
	}

	private void computeBounds(int i) {
		int j = baseFrames[i].length;
		short w = baseFrames[i][0][2];
		short x = baseFrames[i][0][0];
		int max = extraSizes[2][w];
		short y = baseFrames[i][0][1];

		// After the first frame, a frame with width index 0 ends the list, so later frames are
		// ignored.
		for(int l = 1; l < j && (w = baseFrames[i][l][2]) != 0; l++) {
			short px;
			if((px = baseFrames[i][l][0]) < x) {
				x = px;
				max = extraSizes[2][w];
			}
			short py;
			if((py = baseFrames[i][l][1]) < y) y = py;
		}

		minX2 = x;
		for(int l = 0; l < j && (w = baseFrames[i][l][2]) != 0; l++) {
			int i1 = baseFrames[i][l][0] - x + extraSizes[2][w];
			if(i1 > max) max = i1;
		}

		baseRow = max;
		// The top edge is negated here, whereas computeRange stores it unchanged.
		defaultAlign = -y;
	}

	private void computeRange(int i, short[][][] apoint) {
		int j = apoint[i].length;
		short w = apoint[i][0][2];
		short x = apoint[i][0][0];
		int max = extraSizes[2][w];
		short y = apoint[i][0][1];

		// Unlike computeBounds, this first pass does not stop at a zero width, though the second
		// pass does.
		for(int i1 = 1; i1 < j; i1++) {
			w = apoint[i][i1][2];
			short px;
			if((px = apoint[i][i1][0]) < x) {
				x = px;
				max = extraSizes[2][w];
			}
			short py;
			if((py = apoint[i][i1][1]) < y) y = py;
		}

		minX2 = x;
		for(int i1 = 0; i1 < j && (w = apoint[i][i1][2]) != 0; i1++) {
			int k = apoint[i][i1][0] - x + extraSizes[2][w];
			if(k > max) max = k;
		}

		baseRow = max;
		defaultAlign = y;
	}


	/**
	 * Computes the bounding box for an actor based on its shape and cell data.
	 * Iterates over the actor's shape rows to find the minimum and maximum x and the largest y,
	 * then sets baseRow (width) and defaultAlign (height) according to the found bounds.
	 *
	 * @param i   the actor index whose shape is being processed
	 * @param j   the layer index (if >= 0, also considers cell data for this layer)
	 */
	private void computeBox(int i, int j) {
		short[][] aoShort = actorShapes[i];
		// These are sentinels. If no row has a nonzero width, baseRow ends at -19998 and
		// defaultAlign at -9999.
		short x = 9999;
		int max = -9999;
		short y = -9999;

		// Rows 0-4 always count, rows 5-13 only when listed in cellSlotTable[j], and rows 14
		// onward always; rows with width index 0 are skipped.
		for(int k = 0; k < 5; k++) {
			short w;
			if ( (w = aoShort[k][2]) != 0 ) {
				short pby;
				if( (pby = aoShort[k][0]) < x) x = pby;
				int l;
				if ((l = pby + extraSizes[2][w]) > max) max = l;
				if( (pby = aoShort[k][1]) > y) y = pby;
			}
		}

			if(j >= 0) {
				for(int k = 0; k < cellSlotTable[j].length; k++) {
					byte byte0 = cellSlotTable[j][k];
					short w;
					if ((w = aoShort[byte0][2]) != 0 ) {
						short pby;
						if( (pby = aoShort[byte0][0]) < x) x = pby;
						int l;
						if ((l = pby + extraSizes[2][w]) > max) max = l;
						if( (pby = aoShort[byte0][1]) > y) y = pby;
					}
				}
			}

			for(int k = 14; k < aoShort.length ; k++) {
				short w;
				if ( (w = aoShort[k][2]) != 0) {
					short pby;
					if(( pby = aoShort[k][0]) < x)  x = pby;
					int l;
					if ( (l = pby + extraSizes[2][w]) > max) max = l;
					if( (pby = aoShort[k][1]) > y) y = pby;
				}
			}

			baseRow = max - x;
			defaultAlign = y;
	}

	/**
	 * Moves sprite 0 toward (centerX, baseLife) in steps of cellW / cellH.
	 * Once both axes have arrived, applies the action of the selected slot.
	 */
	private void updateCursor(){

		int  dx, dy;
		int  step=cellW;
		boolean sx=true, sy=true;

		dx = centerX - posX[0];
		dy = posY[0] - baseLife;
		if(dx==0)
			sx=false;
		else
		if(dx<0){
			flipped[0]=true;
			step=-step;

			if(dx>=-cellW){
				byte  row;
				int  tile;

				row = cellCacheB[0][0];
				tile = cellCacheB[0][1];
				boardRects[row][tile] += dx;
				tile++;
				boardRects[row][tile] += dx;

				posX[0] += dx;
				sx = false;
			}
		}
		else{
			byte  row;
			int  tile;

			row = cellCacheB[0][0];
			tile = cellCacheB[0][1];
			boardRects[row][tile] += dx;
			tile++;
			boardRects[row][tile] += dx;
			flipped[0] = false;
			if(dx<=cellW){
				posX[0] += dx;
				sx = false;
			}
		}

		// A negative dy (sprite past the target) also snaps straight to baseLife.
		if(dy<cellH){
			posY[0] = (short)baseLife;
			clearOccupancy(0);
			sy = false;
		}

		if(sx)
			shiftSegment(0, step, true);
		if(sy)
			slideSegment(0, -cellH, true);

		// destination reached
		if(!sx&&!sy){
			dialogActive = false;
			moveLock = false;
			posY[0] = defaultScore;
			// A negative slot means there is no slot to apply.
			if(selectedSlot<0){
				setAction(0, (byte)0);
				setAction(cursorTarget, (byte)22);
				return;
			}
			int  a;
			byte  oId;
			short  oIds;

			a = 9 + cellData[selectedSlot][0];
			oId = cellData[selectedSlot][1];
			oIds = doorRects[oId][0];
			// cellData values of 3 or more give 12 or higher; these switch to mode 12 and keep the
			// previous value of originStreetPlaying.
			if(a >= 12){
				gameMode = 12;
				originStreetPrevPlaying = originStreetPlaying;
				originStreetPlaying = (byte)(paletteTable[oIds][0]&0xF);
				setAction(0, (byte)0);
			}
			else
				setAction(0, (byte)a);
			if(actionCodes[0] == 9&&focusIndex==oIds){
				actionCodes[currentPlayer] = -1;
				setAction(currentPlayer, (byte)22);
			}

			phase2Active = true;
		}
		updateFacing(0, (byte)0);
	}

	/**
	 * Moves a sprite by its 16.16 velocity if the target position is free;
	 * otherwise sets action 12.
	 */
	private void moveSprite(int id){
		int     newX, newY;

		newX = fixedX[id] + velX[id];
		newY = fixedY[id] + velY[id];

		// The shift takes the whole-pixel part, rounding toward negative infinity, and the 16.16
		// position is stored only when the move is accepted.
		if(!tryMoveTo(id, newX>>16, newY>>16)){
			setAction(id, (byte)12);
			return;
		}

		setAction(id, (byte)1);

		fixedX[id] = newX;
		fixedY[id] = newY;
		// Counts down once for each step actually taken.
		entityHealth[id]--;
	}

	/**
	 * Moves a sprite using velX/velY without wall physics checks.
	 */
	private void moveSpriteDirect(int sprite){
		int  newX, newY;

		newX = fixedX[sprite] + velX[sprite];
		newY = fixedY[sprite] + velY[sprite];
		fixedX[sprite] = newX;
		fixedY[sprite] = newY;
		posX[sprite] = (short)(newX>>16);
		posY[sprite] = (short)(newY>>16);

		clearOccupancy(sprite);
		entityHealth[sprite]--;
	}

	/**
	 * Scrolls the map view based on keys:
	 * - keyDown[6] or keyDown[7] switches to mode 8
	 * - Camera pans vertically while indexFOCI is 0 (bounded)
	 * - Camera pans horizontally always (bounded)
	 */
	private void scrollView(){

		if(keyDown[7] || keyDown[6]){
			gameMode = 8;
			initViewport();
			// Both keys are cleared so the switch fires only once per press.
			keyDown[7] = keyDown[6] = false;
		}

		else{
			if(keyDown[0] && indexFOCI==0){
				cameraY-=12;
				if(cameraY<0)
					cameraY=0;
			}
			if(keyDown[1] && indexFOCI==0){
				cameraY+=12;
				// The limit is map height in pixels minus screen height; for example, 20 cells of
				// 16 with a 240 screen gives 80. cacheA's second index runs along y here and its
				// first along x.
				if(cameraY > cacheA[0].length*cellHeight  -  screenHeight)
					cameraY=cacheA[0].length*cellHeight  -  screenHeight;
			}
			if(keyDown[2]){
				scrollX-=12;
				if(scrollX<0)
					scrollX=0;
			}
			if(keyDown[3]){
				scrollX+=12;
				if(scrollX>cacheA.length*cellWidth  -  screenWidth)
					scrollX=cacheA.length*cellWidth  -  screenWidth;
			}
		}
	}

	/**
	 * Processes player input and dispatches to the correct scene actions.
	 * Depending on the current state, keys navigate dialogues, menus, the map
	 * or movement, and start in-game actions.
	 */
	private void handleInput() {

		// While key 4 is held, no other input is processed this frame.
		if(keyDown[4]){
			if(demoMode)  gameMode = 13;
			return;
		}

		if(exitRequested){
			if(!keyDown[5]) return;
			keyDown[5]=false;
			gameMode = 2;
			labels = null;
			animationCounters = null;
			return;
		}

		if(dead) {
			updateMoveInput();
			if (keyDown[5] || keyDown[6]) {
				keyDown[5]=false;
				if(busy)
					return;
				if ( actionCode == 59 ){
					keyDown[6]=false;
					startIntro();
					actionDuration = screenHeight - viewHeight;
					return;
				}
				if(!keyDown[6])
					startMenu();
			}
			if(keyDown[6]) {
				keyDown[6]=false;
				if(!busy){
					dead=false;
					busy = true;
					confirmed = false;
					if( actionX >= 0 ) {
						if(pendingCommand) {
							startPath();
							return;
						}
						switch( actionCode2 ){
							case 160:
							case 161:
							case 162:
							case 163:
							case 164:
							case 165:
								startMove(actionX, actionY);
								return;
							case 166:
								startCharge(actionX, actionY);
								return;
							case 174:
								startPlayback(actionX, actionY);
								return;
							case 180:
								triggerAction(actionX,actionY);
								break;
							default:
								break;
						}
					}
				}
			}
		}

		else if(demoMode){
			updateMoveInput();
			if (keyDown[5]){
				keyDown[5]=false;
				gameMode = 2;
			}
			if (keyDown[4]){
				keyDown[5]=false;
				gameMode = 13;
			}
		}

		else{
			// Key 6 is dropped for the whole frame while confirmation is blocked.
			if(confirmBlocked)
				keyDown[6] = false;

			if(cutscene){
				updateMoveInput();
				if(keyDown[6]){
					keyDown[6]=false;
					if(!busy)
						gameMode = 11;
				}
				return;
			}

			byte tempActionPhase = actionCodes[0];

			if(keyDown[5] || keyDown[8]){
				if(tempActionPhase>0 && tempActionPhase<9)
					setAction(0, (byte)0);
				gameMode = 4;
				keyDown[5]=keyDown[8]=false;
				return;
			}

			if(keyDown[7]){
				gameMode = -16;
				oldScrollX = scrollX;
				oldCameraY = cameraY;
				keyDown[7] = false;
				return;
			}

			if(moveLock)
				return;

			if(tempActionPhase== 22){
				switch(phase2){
					case -2:
						chooseAction();
						return;

					case -1:
						updateMoveInput();
						if(keyDown[6]){
							keyDown[6] = false;
							if(!busy){
								phase2 = 0;
								buildZoneMenu();
							}
							return;
						}
						break;

					case 0:
						updateMoveInput();
						if(keyDown[6]){
							keyDown[6] = false;
							if(!busy){
								phase2 = 5;
								busy     = true;
								confirmed   = false;
							}
							return;
						}
						break;

					case 1:
						boolean moved;

						moved = false;
						if(keyDown[2]){
							keyDown[2] = false;
							activeSlot--;
							moved = true;
						}
						if(keyDown[3]){
							keyDown[3] = false;
							activeSlot++;
							moved = true;
						}
						if(keyDown[6]){
							keyDown[6] = false;
							processCommand();
							return;
						}
						updateMoveInput();

						if(moved){
							if(activeSlot < 0)
								activeSlot = (byte)(abilityTable.length - 1);
							if(activeSlot >= abilityTable.length)
								activeSlot = 0;
							// Rounds down to an even slot, so slots 4 and 5 both start the page at
							// 4.
							slotPageStart = (byte)((activeSlot>>1) << 1);

							byte  tAction;

							if((tAction = abilityTable[activeSlot][0]) >= 0)
								actionCode = attrRows[0][tAction];
							// Abilities 15 and 34 add bonusLevel to the looked-up code.
							if(tAction == 15 || tAction == 34)
								actionCode += bonusLevel;

							actionVariant = abilityVariants[activeSlot][0];
							scrollOffset = 0;

							// When the variant is negative, frameLimit keeps its previous value
							// and is only capped.
							if(actionVariant>=0){
								frameLimit = animationData[actionCode][actionVariant].length;
							}

							int  palMax;

							// Caps the list at the lines that fit; for example, a height of 120
							// with 12-pixel lines gives 10.
							palMax = viewHeight/font.getLineHeight();
							if(palMax < frameLimit)
								frameLimit = palMax;
							abilityParam = abilityTable[activeSlot][1];
							return;
						}
						break;

					case 2:
						updateMoveInput();
						if(keyDown[6]){
							keyDown[6]=false;
							if(!canAct){
								byte  skill, action;

								skill = abilityTable[activeSlot][0];
								if((action=attrRows[5][skill])==1){
									phase2=4;
									busy = true;
									confirmed = false;
									animPhase = -2;
									animStep=0;
									savedX=posY[0];
									savedAction = actionIds[0];
									return;
								}
								else if(action==64 || action==-96){
									phase2 = 3;
									savedAction = actionIds[0];
									targetStep     = 0;
									busy     = true;
									confirmed   = false;
									return;
								}
							}
							chooseAction();
							return;
						}
						break;

					case 3:
						stepAnimation(keyDown[6]);
						if(boostEnabled)
							keyDown[6] = false;
						return;

					default:
						break;
				}
				return;
			}

			if(busyFlag){
				updateMoveInput();
				if(keyDown[6]){
					busy     = true;
					confirmed   = false;
				}
				keyDown[6]=false;
				if((busy&&confirmed) || (!busy))
					return;
			}

			if(tempActionPhase==18 || tempActionPhase==10 || tempActionPhase==11){
				return;
			}
			else
				if(ended &&  !hidden){
					if(!keyDown[6])
						return;
					keyDown[6] = false;
					if(moveCount==0){
						resetTurn();
						return;
					}
					hidden = true;
					beginRound();
					for(int i=0;i<count;i++)
						if(active[i])
							releaseSlot(i);
					dragging=true;
				}

			if(hidden){
				if(keyDown[2] && !moveListMode && changeCounter!=0){
					if(actionIds[selectedActor]==8)
						setAction(selectedActor, (byte)0);
					else
						setAction(selectedActor, (byte)9);
					showDialog();
				}
				if(keyDown[3] && moveListMode && moveCount!=0){
					beginRound();
				}
				if(moveListMode){
					if(keyDown[0]){
						stepSelection(-1);
						keyDown[0] = false;
					}
					else{
						if(keyDown[1])
							stepSelection(1);
						keyDown[1] = false;
					}
					if(keyDown[6]){
						keyDown[6] = false;
						hidden = false;
						if(ended)
							resetTurn();
						else{
							setStateFlags();
							applyFlags();
						}
						for(int i=0;i<count;i++)
							if(active[i])
								assignSlot(i);
						dragging=false;
					}
					return;
				}
				byte tempActor2;

				tempActor2=selectedActor;

				if(keyDown[0]){
					cycleAim(-1);
					keyDown[0] = false;
				}
				else{
					if(keyDown[1])
						cycleAim(1);
					keyDown[1] = false;
				}
				if(keyDown[6]){
					keyDown[6] = false;
					hidden = false;

					for(int i=0;i<count;i++){
						if(active[i]){
							assignSlot(i);
							active[i] = false;
						}
					}

					setAction(selectedActor, (byte)21);
					resetFlags();
					return;
				}
				else{
					setAction(selectedActor, (byte)14);
					if(tempActor2!=selectedActor){
						if(actionIds[tempActor2]==8){
							setAction(tempActor2, (byte)0);
							return;
						}
						else
							setAction(tempActor2, (byte)9);
					}
				}
				return;
			}

			// When up and down are both held, up wins.
			if(keyDown[0]&&keyDown[1])
				keyDown[1] = false;
			// Keys 9, 11, 15 and 17 give the same actions as up-left, up-right, down-left and
			// down-right below.
			if(keyDown[9]){
				setAction(0, (byte)5);
				return;
			}
			if(keyDown[11]){
				setAction(0, (byte)6);
				return;
			}
			if(keyDown[15]){
				setAction(0, (byte)7);
				return;
			}
			if(keyDown[17]){
				setAction(0, (byte)8);
				return;
			}
			if(keyDown[2]){
				if(keyDown[0]){
					setAction(0, (byte)5);
					return;
				}
				else if(keyDown[1]){
					setAction(0, (byte)7);
					return;
				}
				else{
					setAction(0, (byte)1);
					return;
				}
			}
			if(keyDown[3]){
				if(keyDown[0]){
					setAction(0, (byte)6);
					return;
				}
				else if(keyDown[1]){
					setAction(0, (byte)8);
					return;
				}
				else{
					setAction(0, (byte)2);
					return;
				}
			}
			if(keyDown[0]){
				setAction(0, (byte)3);
				return;
			}
			if(keyDown[1]){
				setAction(0, (byte)4);
				return;
			}
			if(keyDown[6]){
				// reset all keys
				for(int i = 0; i<keyDown.length;i++)
					keyDown[i] = false;

				setAction(0, (byte)0);

				// With nothing in either list, nothing happens. With exactly one entry in one
				// list, that entry is used directly. Otherwise the list is opened.
				if(changeCounter == 0 && moveCount == 0){
					return;
				}
				else{
					if(changeCounter == 1 && moveCount == 0) {
						findFirstActive();
						applyFlags();
						setStateFlags();
					}
					else{
						if(changeCounter == 0 && moveCount == 1) {
							selectedActor = 0;
							cycleAim(1);
							releaseSlot(selectedActor);
							setAction(selectedActor, (byte)21);
							resetFlags();
						}
						else{
							hidden = true;
							if(changeCounter != 0)
								showDialog();
							else beginRound();
							for(int i=0;i<count;i++)
								if(active[i])
									releaseSlot(i);
							dragging=true;
						}
					}
				}
			}
			else
				setAction(0, (byte)0);
		}
	}
	
	private void changePage(){

		// Key 2 is cleared, so each press moves back only one page.
		if(keyDown[2] && pageIndex>0){
			pageIndex--;
			keyDown[2] = false;
		}
		if(keyDown[3] && pageIndex<baseFrames.length - 1){
			pageIndex++;
		}
	}
}
