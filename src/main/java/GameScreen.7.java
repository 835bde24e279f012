public final class GameScreen
  extends BaseCanvas
  implements Runnable
{
	boolean paused;
	boolean[] visited;
	boolean[] keyHeld;
	short[] tileIds;
	boolean[] active2;
	boolean gameOver;
	byte[][] cellData;
	byte[] buffer3;
	int pageCount;
	int moveCount;
	byte phase3;
	byte difficulty;
	int count;
	byte direction;
	byte lastKey2;
	byte[][] bodyParts;
	boolean[] enabled;
	byte[] buffer;
	byte[] colorMap;
	short[] moveX;
	byte[] accelTable;
	boolean dirty;
	byte[] attrData;
	int score;
	short lengthShort;
	byte mode;
	boolean dirty2;
	short offsetX;
	short offsetY;
	int baseX;
	int baseY;
	int baseZ;
	boolean done;
	static byte musicId;
	static byte pendingAction;
	static byte soundMode;
	static boolean[] flags;
	static final byte[][] LEVEL_TABLE;
	static boolean initialized;
	boolean autoMode;
	boolean hidden;
	static byte[][] levelCache;
	static byte[][] spriteNames;
	static byte[][][] animFrames2;
	int animationTicks;
	int animationIndex;
	String[] labels;
	int lineCount;
	int lineIndex;
	static byte[][] dialogText;
	byte[][][] animFrames4;
	byte viewMode;
	byte activeSlot;
	static byte[] bonusTable;
	byte animPhase;
	byte animStep;
	byte attackDelta;
	byte animState;
	boolean dragging;
	boolean highlight;
	boolean clearAll;
	short cursorX;
	short centerX;
	short baseLife;
	int frameLimit;
	short cursorY;
	byte phase;
	byte targetPhase;
	boolean toggled;
	byte[][] animFrames;
	boolean busyFlag;
	int viewHeight;
	int actionDuration;
	byte slotIndex;
	byte bonusCount;
	int scrollOffset;
	static boolean[] solid;
	static boolean[][] solidRows;
	short[][] boardRects;
	byte[][] unitTypes;
	byte[][] bonusRows;
	byte bonusRow;
	boolean dirty3;
	byte bonusType;
	boolean checkCollide;
	short bonusX;
	boolean bonusWaiting;
	boolean exitRequested;
	boolean demoMode;
	int initialTimer;
	int timer;
	boolean[] engaged;
	byte[][] bubblePos;
	byte[] bubbleDelays;
	short[][] boxLeft;
	short[][] boxTop;
  


  private void stepFrame(int index)
  {
    if (engaged[index] == false) {
      return;
    }
    int offset = 0;
    if (actionCodes[index] == 1) {
      offset = -2;
      if (flipped[index]) {
        offset = 2;
      }
    }
    byte first = bubblePos[index][0];
    byte second = bubblePos[index][1];
    byte third = bubblePos[index][2];
    // The second bubble moves against its delay value while all three share the same drift. With
    // actionCodes 1, flipped and delay 3, boxes 0 and 2 move +5 and box 1 moves -1.
    boxLeft[index][0] += bubbleDelays[first] + offset;
    boxLeft[index][1] -= bubbleDelays[second] - offset;
    boxLeft[index][2] += bubbleDelays[third] + offset;
    boxTop[index][0] -= 2;
    boxTop[index][1] -= 2;
    boxTop[index][2] -= 2;
    byte next1 = (byte)(first + 1);
    byte next2 = (byte)(second + 1);
    byte next3 = (byte)(third + 1);
    bubblePos[index][0] = next1;
    bubblePos[index][1] = next2;
    bubblePos[index][2] = next3;
    int length = bubbleDelays.length;
    
    // updateBubble runs as soon as any bubble's index reaches the end of bubbleDelays, before that
    // index can be read on the next frame.
    if ((next1 == length) || (next2 == length) || (next3 == length)) {
      updateBubble(index);
    }
  }
  


  /**
   * True when the distance between a and b is below c + d. For a=10, b=4, c=3, d=4: 6 < 7 gives
   * true. A distance equal to c + d gives false.
   */
  private static boolean inRange(int a, int b, int c, int d)
  {
    int diff = a - b;
    int sum = c + d;
    if (diff < 0) {
      diff = -diff;
    }
    if (diff < sum) {
      return true;
    }
    return false;
  }
  
	byte animationCounter;
	int barHeight;
	boolean busy;
	int[][] unitValues;
	int[][] colOffsetBanks;
	boolean compact;
	boolean bossMode;
	byte[] actionCodes;
	byte[][] unitKinds;
	byte[] unitStates;
	byte[] actionQueue;
	int scrollY;
	byte[] extraData;
	short[][] boxTable;
	byte[][] unitFacing;
	boolean[][] unitDone;
	boolean[] flipped;
	boolean[][] unitAlive;
	byte[][] bulletRows;
	byte[] baseSprite;
	byte[][] unitRanks;
	byte[][] cursorCells;
	byte[][][] unitPaths;
	byte[][] segmentRefs;
	boolean[] active;
	byte[][] unitLevels;
	byte[][][] animSeqBanks;
	byte[] itemData;
	short[][] pairRows;
	byte[][] unitRows;
	byte[][] unitCols;
	short[] posX;
	short[][] unitXs;
	short[] posY;
	short[][] unitYs;
	static byte[] coinTable;
	boolean confirmed;
	boolean hardMode2;
	boolean fastMode;
	int[][] countRows;
	short defaultScore;
	int[][] colIndexBanks;
	BitmapFont font;
	byte selectedRow;
	byte lastChoice;
	int readPos;
	byte[][] attrRows;
	byte chapter;
	static boolean debugMode2;
	byte[] data;


  

  private void applyFlags()
  {
    // findNextUnit is called only when key 3 is held. If it returns true, the cell clear and
    // setupNode are both skipped.
    if (keyHeld[3] && findNextUnit()) {
      return;
    }
    if (keyHeld[0]) {
      mapGrid[cursorCells[0][0]][cursorCells[0][1]] = 0;
    }
    setupNode();
  }
  



  private void advanceAnim()
  {
    if (!exitRequested) {
      return;
    }
    // Cases fall through on purpose. Each stage that finishes raises overlayType and runs the next
    // stage in the same call.
    switch (overlayType)
    {
    case 0: 
      if (busyFlag) break;
      overlayType += 1;
    
    case 1: 
      scrollY -= 3;
      if (scrollY + font.getLineHeight() > 0) break;
      animationIndex = screenHeight;
      animationTicks = 0;
      overlayType += 1;
    
    case 2: 
    	int cnt;
      animationIndex -= 2;
      if ((cnt = animationIndex + font.getLineHeight() + 2) > 0) break;
      animationIndex = cnt;
      animationTicks += 1;
      if (animationTicks < labels.length) break;
      overlayType += 1;
    }
    
  }
  




  int overlayType;
  




  private void skipWhitespace(String s, int pos)
  {
    if (pos >= s.length()) {
      return;
    }
    for (char ch = s.charAt(pos); (ch == ' ') || (ch == '\n') || (ch == '\r'); ch = s.charAt(pos)) {
      pos++;
    }
    parsePos = pos;
  }
  
  int parsePos;
  


  private void resetState()
  {
    levelIndex = 0;
    levelFlag = false;
    needsRedraw = true;
    roundFlag = false;
    demoMode = false;
    menuOpen = false;
    exitRequested = false;
    difficulty = 0;
    direction = 0;
    timer = 0;
    initialTimer = 0;
    targetPhase = 24;
    phase = 24;
    lastKey2 = 0;
    autoMode = false;
    // levelIndex was reset just above, so this reads the first level of the chapter. autoMode
    // turns on if any of its units has attribute 4 equal to 1, but chapter 6 always turns it off.
    int length = frameTree[chapter][levelIndex].length;
    for (int i = 0; i < length; i++) {
      byte unit = frameTree[chapter][levelIndex][i][1];
      if (attrRows[4][unit] == 1) {
        autoMode = true;
        break;
      }
    }
    if (chapter == 6) {
      autoMode = false;
    }
    // Only the outer arrays are sized per stage; every inner row stays null until filled.
    int length1 = stageData[chapter].length;
    unitKinds = new byte[length1][];
    bodyParts = new byte[length1][];
    unitTypes = new byte[length1][];
    bonusRows = new byte[length1][];
    animFrames = new byte[length1][];
    unitRows = new byte[length1][];
    unitFacing = new byte[length1][];
    unitLevels = new byte[length1][];
    unitRanks = new byte[length1][];
    animSeqBanks = new byte[length1][][];
    unitPaths = new byte[length1][][];
    animFrames4 = new byte[length1][][];
    unitAlive = new boolean[length1][];
    unitXs = new short[length1][];
    unitYs = new short[length1][];
    boxTable = new short[length1][];
    unitValues = new int[length1][];
    colOffsetBanks = new int[length1][];
    countRows = new int[length1][];
    colIndexBanks = new int[length1][];
    animFrames2 = new byte[length1][][];
    solidRows = new boolean[length1][];
    bulletRows = new byte[length1][];
    pairRows = new short[length1][];
    unitDone = new boolean[length1][];
    unitCols = new byte[length1][];
    actionX = -1;
  }
  

  /**
   * Moves one segment of a board row sideways by delta and keeps it inside 0..boardWidth and clear
   * of the other segments in that row. Rows hold triples (start, end, marker), and
   * segmentRefs[index] gives the row and the column of this segment's start. Returns true only
   * when the full delta fits; a clamp, a snap or a refusal returns false.
   */
  private boolean shiftSegment(int index, int delta, boolean flag)
  {
    byte row = segmentRefs[index][0];
    int col = segmentRefs[index][1];
    int start = boardRects[row][col] + delta;
    int end = boardRects[row][(col + 1)] + delta;
    posX[index] += delta;
    
    // Clamps at the left edge while keeping the width: start -3 and end 17 give shift 3, so 0..20
    // is stored and posX moves by delta + 3.
    if (start < 0) {
      int shift = -start;
      int newEnd = end + shift;
      posX[index] += shift;
      boardRects[row][col] = 0;
      col++;
      boardRects[row][col] = ((short)newEnd);
      return false;
    }
    if (end > boardWidth) {
      int shift = boardWidth - end;
      int newStart = start + shift;
      int newEnd = end + shift;
      posX[index] += shift;
      boardRects[row][col] = ((short)newStart);
      col++;
      boardRects[row][col] = ((short)newEnd);
      return false;
    }
    short[] segs = boardRects[row];
    // Scans the triples before this segment and then those after it (from col + 3), so the segment
    // never collides with itself.
    for (int k = 0; k < col; k++) {
      short s = segs[k];
      k++;
      short s1 = segs[k];
      k++;
      short s2 = segs[k];
      // With flag set, segments whose marker lies in 1000..1999 are ignored. Without flag, hitting
      // one undoes the whole move and leaves boardRects unchanged.
      if ((!flag) || (s2 < 1000) || (s2 >= 2000))
      {



        // The start lands inside another segment, so the moving one is pushed right to that
        // segment's end.
        if ((start > s) && (start <= s1)) {
          if ((s2 >= 1000) && (s2 < 2000)) {
            posX[index] -= delta;
            return false;
          }
          int shift = s1 - start;
          int newStart = start + shift;
          int newEnd = end + shift;
          posX[index] += shift;
          boardRects[row][col] = ((short)newStart);
          col++;
          boardRects[row][col] = ((short)newEnd);
          return false;
        }
        

        // The end lands inside another segment, so the moving one is pushed left to that segment's
        // start.
        if ((end >= s) && (end < s1)) {
          if ((s2 >= 1000) && (s2 < 2000)) {
            posX[index] -= delta;
            return false;
          }
          int shift = s - end;
          int newStart = start + shift;
          int newEnd = end + shift;
          posX[index] += shift;
          boardRects[row][col] = ((short)newStart);
          col++;
          boardRects[row][col] = ((short)newEnd);
          return false;
        }
      }
    }
    int length = segs.length;
    for (int k = col + 3; k < length; k++) {
      short s = segs[k];
      k++;
      short s1 = segs[k];
      k++;
      short s2 = segs[k];
      if ((!flag) || (s2 < 1000) || (s2 >= 2000))
      {
        if ((start > s) && (start <= s1)) {
          if ((s2 >= 1000) && (s2 < 2000)) {
            posX[index] -= delta;
            return false;
          }
          int shift = s1 - start;
          int newStart = start + shift;
          int newEnd = end + shift;
          posX[index] += shift;
          boardRects[row][col] = ((short)newStart);
          col++;
          boardRects[row][col] = ((short)newEnd);
          return false;
        }
        

        if ((end >= s) && (end < s1)) {
          if ((s2 >= 1000) && (s2 < 2000)) {
            posX[index] -= delta;
            return false;
          }
          int shift = s - end;
          int newStart = start + shift;
          int newEnd = end + shift;
          posX[index] += shift;
          boardRects[row][col] = ((short)newStart);
          col++;
          boardRects[row][col] = ((short)newEnd);
          return false;
        }
      }
    }
    


    boardRects[row][col] = ((short)start);
    col++;
    boardRects[row][col] = ((short)end);
    return true;
  }
  

  private boolean hasMarker(int index)
  {
    int marker = markerId;
    int marker2 = markerId + 2000;
    short[] segs = boardRects[index];
    // every third entry of a row holds the segment's marker
    for (int k = 2; k < segs.length; k += 3) {
      short s;
      if (((s = segs[k]) == marker) || (s == marker2)) {
        return true;
      }
    }
    return false;
  }
  
	int boardWidth;
	byte selectedUnit;
	boolean canAct;
	int animCode;
	short cursorTarget;
	int actionCode;
	int actionVariant;
	byte cursorRow;
	byte activeSlot2;
	int markerId;
	byte phase2;
	byte[][] abilityTable;
	boolean locked;
	byte[][][][] frameTree;
	byte menuIndex;
	byte menuChoice;
	byte[][] mapGrid;
	boolean ended;
	boolean dialogOpen;
	static short[][] nodePositions;
	static byte[] defaultSlots;
	byte levelIndex;
	static byte[][] buttonTable;
	boolean facingLeft;
	byte targetIndex;
	byte actionType;
	short savedX;
	int actionX;
	byte actionStep;
	static byte[][] nodeGroups;
	boolean needsRedraw;
  


  /**
   * Moves a segment up or down row by row for at most |steps| rows; the sign of steps gives the
   * direction. This method writes only posY; boardRects and segmentRefs are not changed here.
   */
  private boolean slideSegment(int index, int steps, boolean flag)
  {
    short pos = posY[index];
    int start = 1;
    if (steps < 0) {
      steps = -steps;
      start = -1;
    }
    int row = segmentRefs[index][0];
    byte col = segmentRefs[index][1];
    short start2 = boardRects[row][col];
    short end = boardRects[row][(col + 1)];
    int length = boardRects.length;
    int blocked = 0;
    for (int k = 0; k < steps; k++) {
      // Row 0 and rows past the table count as walls, so a segment can never be slid into row 0.
      if ((row += start) <= 0) {
        blocked = 1;break;
      }
      if (row >= length) {
        blocked = 1;break;
      }
      short[] segs;
      int length1 = (segs = boardRects[row]).length;
      for (int m = 0; m < length1; m++)
      {
        short s3 = segs[m];
        m++;
        short s4 = segs[m];
        m++;
        short s5 = segs[m];
        // A row blocks if any span there overlaps start2..end; spans that only touch edges do not
        // block. The 1000..1999 marker rule is the same as in shiftSegment.
        if (((!flag) || (s5 < 1000) || (s5 >= 2000)) && 
          (((start2 >= s3) && (start2 < s4)) || 
          ((end <= s4) && (end > s3)) || ((s3 >= start2) && (s3 < end))))
        {

          blocked = 1;break;
        }
      }
      if (blocked != 0) {
        break;
      }
      pos = (short)(pos + start);
    }
    // posY keeps the rows already passed even when blocked, and clearOccupancy runs either way.
    posY[index] = pos;
    clearOccupancy(index);
    if (blocked != 0) {
      return false;
    }
    return true;
  }
  

	int screenHeight;
	boolean levelFlag;
	boolean saveFlag;
	byte bonusLevel;
	boolean roundFlag;
	int storedCount;
	int storedValue;
	byte[][] layoutGrid;
	boolean loaded;
	boolean menuOpen;
	byte[][][] stageData;
  


  private void setStateFlags()
  {
    // All keys are cleared first, so at most the selected row's key stays held. Row 3 leaves every
    // key clear.
    for (int i = 0; i < keyHeld.length; i++) {
      keyHeld[i] = false;
    }
    // selectedRow indexes keyHeld and active2 directly, so it must be within both lengths.
    if (selectedRow != 3) {
      if (selectedRow == 0) {
        ended = true;
        active2[selectedRow] = true;
      }
      else {
        ended = false;
        active2[selectedRow] = false;
      }
      clearAll = true;
      keyHeld[selectedRow] = true;
    } else {
      ended = false;
    }
  }
  

  
  private void loadHeader()
  {
    // A null array means no header was saved. In that case only active is replaced, by count
    // cleared flags.
    active = readBoolArray();
    if (active == null) {
      active = new boolean[count];
      return;
    }
    itemData = readByteArray();
    actionQueue = readByteArray();
    unitStates = readByteArray();
    for (int i = 0; i < unitStates.length; i++) {
      byte id;
      // Units with a positive state free their sprite's coin slot; a negative baseSprite has no
      // slot.
      if (unitStates[i] > 0) {
        if ((id = baseSprite[i]) >= 0) {
          coinTable[id] = -1;
        }
      }
    }
    bonusCount = data[readPos];
    readPos += 1;
    lastChoice = data[readPos];
    readPos += 1;
    extraData = readByteArray();
  }
  

  // Restores the saved game state stored in data.
  private void loadLevel()
  {
    // The save layout is a fixed sequence, so every read here must stay in the same order as the
    // writer. Bytes 1 and 2 (chapter and level) are read by initLevel2, and this method starts at
    // byte 3.
    phase = data[3];
    targetPhase = phase;
    difficulty = data[4];
    direction = data[5];
    readPos = 6;
    
    initialTimer = readInt();
    timer = initialTimer;
    compact = readBool();
    storedValue = readInt();
    lineCount = readInt();
    storedCount = readInt();
    lineIndex = readInt();
    barHeight = readInt();
    

    lastKey2 = data[readPos];
    readPos += 1;
    
    // Counts are single signed bytes, so a stage holds at most 127 units. This local shadows the
    // field count.
    byte count = data[readPos];
    readPos += 1;
    byte[] counts = new byte[count];
    for (int i = 0; i < count; i++) {
      counts[i] = data[readPos];
      readPos += 1;
    }
    

    unitKinds = new byte[count][];
    bodyParts = new byte[count][];
    unitTypes = new byte[count][];
    bonusRows = new byte[count][];
    animFrames = new byte[count][];
    unitRows = new byte[count][];
    unitFacing = new byte[count][];
    unitLevels = new byte[count][];
    unitRanks = new byte[count][];
    animSeqBanks = new byte[count][][];
    unitPaths = new byte[count][][];
    animFrames4 = new byte[count][][];
    unitAlive = new boolean[count][];
    unitXs = new short[count][];
    unitYs = new short[count][];
    boxTable = new short[count][];
    unitValues = new int[count][];
    colOffsetBanks = new int[count][];
    countRows = new int[count][];
    colIndexBanks = new int[count][];
    animFrames2 = new byte[count][][];
    solidRows = new boolean[count][];
    bulletRows = new byte[count][];
    pairRows = new short[count][];
    unitDone = new boolean[count][];
    unitCols = new byte[count][];
    



    for (int i = 0; i < count; i++) {
      animFrames2[i] = readByteTable();
      solidRows[i] = readBoolArray();
      byte size;
      // A stage with zero units keeps only its sprite table and solid row, and its per-unit rows
      // stay null.
      if ((size = counts[i]) == 0) continue;
      unitKinds[i] = new byte[size];
      bodyParts[i] = new byte[size];
      unitTypes[i] = new byte[size];
      bonusRows[i] = new byte[size];
      animFrames[i] = new byte[size];
      unitRows[i] = new byte[size];
      unitFacing[i] = new byte[size];
      unitLevels[i] = new byte[size];
      unitRanks[i] = new byte[size];
      animSeqBanks[i] = new byte[size][];
      unitPaths[i] = new byte[size][];
      animFrames4[i] = new byte[size][];
      
      unitAlive[i] = new boolean[size];
      unitXs[i] = new short[size];
      unitYs[i] = new short[size];
      boxTable[i] = new short[size];
      unitValues[i] = new int[size];
      colOffsetBanks[i] = new int[size];
      countRows[i] = new int[size];
      colIndexBanks[i] = new int[size];
      
      bulletRows[i] = new byte[size];
      pairRows[i] = new short[size];
      unitDone[i] = new boolean[size];
      unitCols[i] = new byte[size];
      
      for (int j = 0; j < size; j++) {
        unitKinds[i][j] = data[readPos];
        readPos += 1;
        bodyParts[i][j] = data[readPos];
        readPos += 1;
        unitTypes[i][j] = data[readPos];
        readPos += 1;
        bonusRows[i][j] = data[readPos];
        readPos += 1;
        animFrames[i][j] = data[readPos];
        readPos += 1;
        unitRows[i][j] = data[readPos];
        readPos += 1;
        unitFacing[i][j] = data[readPos];
        readPos += 1;
        unitLevels[i][j] = data[readPos];
        readPos += 1;
        unitRanks[i][j] = data[readPos];
        readPos += 1;
        bulletRows[i][j] = data[readPos];
        readPos += 1;
        unitCols[i][j] = data[readPos];
        readPos += 1;
        
        unitAlive[i][j] = readBool();
        unitDone[i][j] = readBool();
        unitXs[i][j] = readShort();
        unitYs[i][j] = readShort();
        boxTable[i][j] = readShort();
        pairRows[i][j] = readShort();
        unitValues[i][j] = readInt();
        colOffsetBanks[i][j] = readInt();
        countRows[i][j] = readInt();
        colIndexBanks[i][j] = readInt();
        
        animSeqBanks[i][j] = readByteArray();
        unitPaths[i][j] = readByteArray();
        animFrames4[i][j] = readByteArray();
      }
    }
    

    // These alias the current level's rows, so levelIndex must already hold the loaded level.
    spriteNames = animFrames2[levelIndex];
    solid = solidRows[levelIndex];
    
    busyFlag = readBool();
    saveFlag = readBool();
    busy = readBool();
    confirmed = readBool();
    actionCode = readInt();
    animCode = readInt();
    actionVariant = readInt();
    actionDuration = readInt();
    viewHeight = readInt();
    scrollOffset = data[readPos];
    readPos += 1;
    frameLimit = data[readPos];
    readPos += 1;
    clearAll = readBool();
    dragging = readBool();
    hidden = readBool();
    dialogOpen = readBool();
    highlight = readBool();
    ended = readBool();
    
    viewMode = data[readPos];
    readPos += 1;
    selectedRow = data[readPos];
    readPos += 1;
    
    keyHeld = readBoolArray();
    visited = readBoolArray();
    active2 = readBoolArray();
    
    tileIds = readShortArray();
    
    cellData = readByteTable();
    enabled = readBoolArray();
    colorMap = readByteArray();
    buffer = readByteArray();
    
    moveX = readShortArray();
    
    byte b2 = data[readPos];
    readPos += 1;
    // A negative value means no map cell is stored, and then no column byte follows.
    if (b2 >= 0) {
      mapGrid[b2][data[readPos]] = 0;
      readPos += 1;
    }
    
    centerX = readShort();
    baseLife = readShort();
    defaultScore = readShort();
    
    gameOver = readBool();
    levelFlag = readBool();
    
    menuIndex = data[readPos];
    readPos += 1;
    activeSlot = data[readPos];
    readPos += 1;
    phase2 = data[readPos];
    readPos += 1;
    selectedUnit = data[readPos];
    readPos += 1;
    animStep = data[readPos];
    readPos += 1;
    animPhase = data[readPos];
    readPos += 1;
    bonusType = data[readPos];
    readPos += 1;
    targetIndex = data[readPos];
    readPos += 1;
    actionType = data[readPos];
    readPos += 1;
    activeSlot2 = data[readPos];
    readPos += 1;
    mode = data[readPos];
    readPos += 1;
    animState = data[readPos];
    readPos += 1;
    animationCounter = data[readPos];
    readPos += 1;
    bonusRow = data[readPos];
    readPos += 1;
    slotIndex = data[readPos];
    readPos += 1;
    actionStep = data[readPos];
    readPos += 1;
    attackDelta = data[readPos];
    readPos += 1;
    cursorRow = data[readPos];
    readPos += 1;
    
    abilityTable = readByteTable();
    layoutGrid = readByteTable();
    locked = readBool();
    canAct = readBool();
    dirty3 = readBool();
    dirty = readBool();
    checkCollide = readBool();
    fastMode = readBool();
    bonusWaiting = readBool();
    dirty2 = readBool();
    facingLeft = readBool();
    savedX = readShort();
    offsetY = readShort();
    lengthShort = readShort();
    offsetX = readShort();
    cursorY = readShort();
    bonusX = readShort();
    cursorX = readShort();
    baseY = readInt();
    baseZ = readInt();
    score = readInt();
    baseX = readInt();
    menuChoice = data[readPos];
    readPos += 1;
    cursorTarget = readShort();
    paused = readBool();
    autoMode = readBool();
    hardMode2 = readBool();
  }
  

private void initLevel2()
  {
    chapter = data[1];
    levelIndex = data[2];
    bonusLevel = 0;
    // bonusLevel is 0 for chapters up to 1, 1 for chapters 2 to 4, and 2 from chapter 5 on.
    if (chapter > 1) bonusLevel = (byte)(bonusLevel + 1);
    if (chapter > 4) bonusLevel = (byte)(bonusLevel + 1);
    loaded = false;
    demoMode = false;menuOpen = false;exitRequested = false;
    // bossMode is true only while initGame runs.
    bossMode = true;
    
    initGame();
    bossMode = false;
    
    playBackgroundMusic();
    if(debugMode2) playSoundEffect(0);
  }
  



  // Loads the node tables of a resource file, then restores the current read buffer.
  private void loadResource(int index)
  {
    // Swaps the shared read buffer for the resource bytes and restores data and readPos at the
    // end, so a caller in the middle of parsing data can carry on. For index 3 the path is
    // "/_rs3.png".
    byte[] bs = readResource("/_rs" + String.valueOf(index) + ".png", -1);
    byte[] savedData = data;
    int savedPos = readPos;
    data = null;
    
    data = bs;
    readPos = 0;
    byte n1 = data[readPos];
    readPos += 1;
    nodePositions = new short[n1][4];
    coinTable = new byte[n1];
    defaultSlots = new byte[n1];
    // -1 marks an unassigned node; loadHeader and the levelCache loop below rely on this.
    for (int i = 0; i < n1; i++) {
      coinTable[i] = -1;defaultSlots[i] = -1;
    }
    for (int i = 0; i < n1; i++) {
      nodePositions[i][0] = readShort();
      
      nodePositions[i][1] = readShort();
    }
    
    levelCache = readByteTable();
    buttonTable = readByteTable();
    byte n2 = data[readPos];
    readPos += 1;
    dialogText = new byte[n2][];
    bonusTable = new byte[n2];
    
    for (int i = 0; i < n2; i++) {
      byte n3 = data[readPos];
      readPos += 1;
      for (int j = 0; j < n3; j++) {
        // Column 2 holds the dialog group of each listed node, and column 3 (below) holds its node
        // group. Nodes that are not listed keep 0.
        nodePositions[data[readPos]][2] = ((short)i);
        readPos += 1;
      }
      dialogText[i] = readByteArray();
    }
    byte n4 = data[readPos];
    readPos += 1;
    spriteNames = null;
    // The sprite pairs take n4 * 2 bytes. They are skipped when there is no cache or the level's
    // entry is already filled, so readPos still lands on the next section. When n4 is 0,
    // spriteNames stays null.
    if (animFrames2 == null) {
      readPos += (n4 << 1);
    }
    else if (n4 != 0) {
      if (animFrames2[levelIndex] == null) {
        animFrames2[levelIndex] = new byte[n4][2];
        spriteNames = animFrames2[levelIndex];
        for (int i = 0; i < n4; i++) {
          spriteNames[i][0] = data[readPos]; readPos += 1;
          spriteNames[i][1] = data[readPos]; readPos += 1;
        }
      }
      else {
        spriteNames = animFrames2[levelIndex];
        readPos += (n4 << 1);
      }
    }
    solid = null;
    // The skip paths read a short byte count and jump over the solid table.
    if (solidRows == null) {
      short skip = readShort();
      readPos += skip;
    }
    else if (solidRows[levelIndex] == null) {
      solid = readBoolArray();
      solidRows[levelIndex] = solid;
    }
    else {
      solid = solidRows[levelIndex];
      short skip = readShort();
      readPos += skip;
    }
    byte n5 = data[readPos];
    readPos += 1;
    nodeGroups = new byte[n5][];
    for (int i = 0; i < n5; i++) {
      byte n6 = data[readPos];
      readPos += 1;
      for (int j = 0; j < n6; j++) {
        nodePositions[data[readPos]][3] = ((short)i);
        readPos += 1;
      }
      nodeGroups[i] = readByteArray();
    }
    data = null;
    data = savedData;
    readPos = savedPos;
    if (levelCache == null) return;
    // Records for each node the levelCache row that lists it. A node listed in several rows keeps
    // the last one.
    for (int i = 0; i < levelCache.length; i++) {
      for (int j = 0; j < levelCache[i].length; j++) {
        defaultSlots[levelCache[i][j]] = ((byte)i);
      }
    }
}}
