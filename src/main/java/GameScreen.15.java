import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable {
    boolean boostEnabled;
    boolean pendingFlag;
    short[] tileIds;
    boolean[] active2;
    byte[][] cellData;
    byte phase3;
    boolean[] enabled;
    byte[] slotTypes;
    short[] moveX;
    boolean dirtyCounter2;
    short offsetY;
    int barX;
    int baseZ;
    static boolean[] flags;
    boolean hidden;
    int animTick;
    int animationTicks;
    int[] animationCounters;
    int animationIndex;
    String[] labels;
    int chargeLevel;
    byte selectedType;
    byte activeSlot;
    byte gaugeFrame;
    byte[] colorBytes;
    int frameLimit;
    byte phase;
    byte targetPhase;
    int elapsedTicks;
    boolean busyFlag;
    int actionDuration;
    int scrollOffset;
    boolean blinkPhase;
    boolean logoFlags;
    int attrCounter;
    boolean gaugeVisible;
    boolean exitRequested;
    byte gameMode;
    boolean demoMode;
    int displayedValue;
    int targetValue;
    int[][] clipTable;
    int[] columnHeights;
    int screenHeight;
    int baseY;
    boolean aiming;
    int locationCode;
    boolean leftSelected;
    boolean panelVisible;
    boolean dead;
    boolean cutscene;
    int progressScale;
    Image digitSheet;
    byte[] loadingDigits;
    boolean loadingScreen;
    byte abilityPoints;
    int loadingTextY;
    int actionCode;
    int textPage;
    int actionVariant;
    byte[][] abilityTable;
    byte abilityScroll;
    int[][][] pieceRgb;
    Image[] images;
    String[] texts;
    int scrollX;
    int[][] pathCells;
    Image shadowImage;
    int shadowH;
    int shadowW;
    byte animationCounter;
    int barHeight;
    boolean busy;
    short drawCount2;
    boolean[] mirrored;
    int[] soughtCells;
    int[] drawXs;
    int[] drawYs;
    boolean compact;
    boolean showLoadingText;
    byte[][][][] animationData;
    int textAnchorX;
    int textAnchorY;
    Image[] frameImages;
    byte[] heroFrames;
    int[][] cellCounts;
    int[] bufferWidths;
    int screenWidth;
    short[][] tileSprites;
    byte[][] iconData;
    byte[][] altPartRects;
    short[][] iconSprites;
    Image altSheet;
    BitmapFont font;
    Image bottomImage;
    byte selectedRow;
    int loadingTextIndex;
    byte[][] attrRows;
    byte[][] digitMetrics;
    byte screenState;
    Image logoImage2;
    String statusText;
    short loadProgress;
    String[] errorLines;
    long frameTime;
    Image[] altSpriteImages;
    Image footerImage;
    int footerOffsetX;
    int footerOffsetY;
    long frameTimeMs;

    public final void paint(Graphics g) {
        // While errorLines is set, the error screen replaces every other mode, and a failure while
        // drawing it just ends the frame.
        if (this.errorLines != null) {
            try {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawErrorScreen(g);
                return;
            } catch (Exception e) {
                return;
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        try {
            // Mode 0 shows only the black fill above.
            if (this.gameMode == 0) {
                return;
            }

            if (this.gameMode == 1) {
                try {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // Once loadProgress reaches the screen width the bar is dropped, and the logo
                    // moves from 3/8 of the height to the centre.
                    if (this.loadProgress < this.screenWidth) {
                        // Anchor 20 is TOP|LEFT; anchor 17, used for the footer and the status
                        // text, is HCENTER|TOP.
                        g.drawImage(this.logoImage2, (this.screenWidth >> 1) - (this.logoImage2.getWidth() >> 1), (this.screenHeight >> 3) * 3 - (this.logoImage2.getHeight() >> 1), 20);
                        if (this.bottomImage != null) {
                            g.drawImage(this.bottomImage, (this.screenWidth >> 1) - (this.bottomImage.getWidth() >> 1), this.screenHeight - (this.screenHeight >> 3) - (this.bottomImage.getHeight() >> 1), 20);
                        }

                        int HHH_MAX_START_RED = 0;
                        int HHH_MAX_START_GREEN = 0;
                        int HHH_MAX_START_BLUE = 0;
                        int HHH_MAX_STOP_RED = 0;
                        int HHH_MAX_STOP_GREEN = 0;
                        int HHH_MAX_STOP_BLUE = 0;
                        g.setColor(185, 185, 185);
                        // The grey line is 1.5 * loadProgress wide and centred. The fading halves
                        // start at centre ± loadProgress/2 and run loadProgress pixels outward;
                        // with loadProgress 40 they cover centre-60..-20 and +20..+60. The line is
                        // 1 px tall on screens up to 208 px high and 2 px otherwise.
                        g.fillRect((this.screenWidth >> 1) - (this.loadProgress >> 1) - (this.loadProgress >> 2), this.screenHeight - (this.screenHeight >> 4), this.loadProgress + (this.loadProgress >> 1), this.screenHeight <= 208 ? 1 : 2);
                        // The per-pixel fade step is 640 / loadProgress, so each half of the bar
                        // falls from 740 to about 100, which is roughly 185 down to 25 after >> 2.
                        // A loadProgress of 0 throws here, and the inner catch skips the rest of
                        // the logo frame.
                        int byGradR = 640 / this.loadProgress;
                        int byGradG = 640 / this.loadProgress;
                        int byGradB = 640 / this.loadProgress;
                        int byR = 740;
                        int byG = 740;
                        int byB = 740;

                        // progress bar grows outwards from the centre, fading per pixel
                        for (short j = 0; j < this.loadProgress; j++) {
                            byR -= byGradR;
                            byG -= byGradG;
                            byB -= byGradB;
                            g.setColor(byR >> 2, byG >> 2, byB >> 2);
                            g.fillRect((this.screenWidth >> 1) - (this.loadProgress >> 1) - j - 1, this.screenHeight - (this.screenHeight >> 4), 1, this.screenHeight <= 208 ? 1 : 2);
                            g.fillRect((this.screenWidth >> 1) + (this.loadProgress >> 1) + j, this.screenHeight - (this.screenHeight >> 4), 1, this.screenHeight <= 208 ? 1 : 2);
                        }
                    } else {
                        g.drawImage(this.logoImage2, (this.screenWidth >> 1) - (this.logoImage2.getWidth() >> 1), (this.screenHeight >> 1) - (this.logoImage2.getHeight() >> 1), 20);
                    }
                } catch (Exception e) {
                }

                if (this.footerImage != null) {
                    g.drawImage(this.footerImage, (this.screenWidth >> 1) + this.footerOffsetX, this.screenHeight - this.footerImage.getHeight() + this.footerOffsetY, 17);
                }

                if (this.statusText != null) {
                    try {
                        int HHH_TEXT_HEIGHT = this.font.getLineHeight() - this.font.baseline;
                        int HHH_TEXT_BLOCK_HEIGHT = HHH_TEXT_HEIGHT + 4;
                        // Subtraction binds tighter than >>, so this centres the block. With a
                        // height of 320 and a block of 16, ind is 152.
                        int ind = this.screenHeight - HHH_TEXT_BLOCK_HEIGHT >> 1;
                        int rgbMessageBoxColor = 14549140;
                        this.drawBlit(g, 0, ind, this.screenWidth, HHH_TEXT_BLOCK_HEIGHT, rgbMessageBoxColor, 128);
                        int yOffset = ind + (HHH_TEXT_BLOCK_HEIGHT - HHH_TEXT_HEIGHT >> 1);
                        // On screens 240 px or wider the status text is raised by one pixel.
                        if (this.screenWidth >= 240) {
                            yOffset--;
                        }

                        this.font.drawString(g, this.statusText, this.screenWidth >> 1, yOffset, 17);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            }

            // Mode 9 shows one centred message, with one label at the bottom left and another
            // right-aligned at the bottom.
            if (this.gameMode == 9) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                String s = this.texts[47];
                int dx = this.screenWidth - this.font.stringWidth(s) >> 1;
                int h = this.font.getLineHeight();
                int dy = this.screenHeight - h >> 1;
                this.font.drawString(g, s, dx, dy, 20);
                dy = this.screenHeight - h;
                this.font.drawString(g, this.texts[43], 0, dy, 20);
                s = this.texts[44];
                dx = this.screenWidth - this.font.stringWidth(s);
                this.font.drawString(g, s, dx, dy, 20);
                return;
            }

            if (this.loadingScreen) {
                if (this.showLoadingText) {
                    String s = this.texts[this.loadingTextIndex];
                    this.font.drawString(g, s, this.screenWidth - this.font.stringWidth(s) >> 1, this.loadingTextY, 20);
                }

                byte digitHeight = this.digitMetrics[3][0];
                byte markerHeight = this.digitMetrics[3][11];
                int digitsY;
                int markerY;
                // These are chained assignments. With screenHeight 320, a digit height of 12 and a
                // marker height of 10: digitsY = 288, markerY = 271, lineY = 276, which is the
                // marker's vertical middle.
                int lineY = (markerY = (digitsY = this.screenHeight - (20 + digitHeight)) - (7 + markerHeight)) + (markerHeight >> 1);
                g.setColor(60, 177, 255);
                g.drawLine(0, lineY, this.screenWidth, lineY);
                int multiplier = 1;
                int percent = 0;
                // The starting width covers glyph 10, which is drawn after the digits, plus 9 px;
                // each digit's width is added in the loop.
                int textWidth = this.digitMetrics[2][10] + 9;
                byte digit;
                // digits are stored most significant first; a negative entry ends the number
                for (int d = 2; d >= 0 && (digit = this.loadingDigits[d]) >= 0; d--) {
                    // Digits are right-aligned, with negative entries padding the front, and the
                    // scan stops at the first negative one from the right. For example, {-1, 4, 2}
                    // gives 42.
                    percent += digit * multiplier;
                    multiplier *= 10;
                    textWidth += this.digitMetrics[2][digit];
                }

                int markerX;
                if (percent < 100) {
                    // progressScale is used as 16.16 fixed point: x = percent * progressScale /
                    // 65536. With a scale of 157286 and 50 percent, the marker x is 120.
                    markerX = percent * this.progressScale >> 16;
                } else {
                    // At 100 percent the marker is pinned against the right edge instead of
                    // following the scale.
                    markerX = this.screenWidth - this.digitMetrics[2][11] + 3;
                }

                // Clipping to one glyph's rectangle and then drawing the whole sheet, shifted by
                // that glyph's offset, shows only that glyph. Rows 0 to 3 of digitMetrics are the
                // source x, source y, width and height.
                g.setClip(markerX, markerY, this.digitMetrics[2][11], this.digitMetrics[3][11]);
                g.drawImage(this.digitSheet, markerX - this.digitMetrics[0][11], markerY - this.digitMetrics[1][11], 20);
                // The counter flips logoFlags every third frame, so at 100 percent the number
                // blinks. The text arrows below share this counter.
                this.attrCounter++;
                if (this.attrCounter == 3) {
                    this.attrCounter = 0;
                    this.logoFlags = !this.logoFlags;
                }

                if (percent < 100 || this.logoFlags) {
                    int digitX = this.screenWidth - textWidth >> 1;
                    for (int d = 0; d < 3; d++) {
                        byte digitIndex;
                        if ((digitIndex = this.loadingDigits[d]) >= 0) {
                            g.setClip(digitX, digitsY, this.digitMetrics[2][digitIndex], this.digitMetrics[3][digitIndex]);
                            g.drawImage(this.digitSheet, digitX - this.digitMetrics[0][digitIndex], digitsY - this.digitMetrics[1][digitIndex], 20);
                            digitX += this.digitMetrics[2][digitIndex] + 1;
                        }
                    }

                    g.setClip(digitX, digitsY, this.digitMetrics[2][10], this.digitMetrics[3][10]);
                    g.drawImage(this.digitSheet, digitX - this.digitMetrics[0][10], digitsY - this.digitMetrics[1][10], 20);
                }

                int shadowX = this.screenWidth - this.shadowW >> 1;
                int shadowY = this.baseY - this.shadowH;
                g.setClip(shadowX, shadowY, this.shadowW, this.shadowH);
                g.drawImage(this.shadowImage, shadowX, shadowY, 20);
                return;
            }

            if (this.gameMode == 2) {
                this.drawScreen(g);
                return;
            }

            // Only modes 8, -16 and 4 reach the world and HUD drawing below; any other mode keeps
            // the black screen.
            if (this.gameMode != 8 && this.gameMode != -16 && this.gameMode != 4) {
                return;
            }

            // While dead, world sprites are drawn only if there is an action sprite (actionCode >=
            // 0).
            if (!this.dead || this.actionCode >= 0) {
                short count = this.drawCount2;
                // negative ids: sprites that may be mirrored, below 255: tiles,
                // below 65535: RGB pieces, the rest: path cells
                for (int i = 0; i < count; i++) {
                    // Each entry has its own catch, so a bad id or a missing image skips only that
                    // sprite and the rest of the list is still drawn.
                    try {
                        int xx = this.soughtCells[i];
                        int xCoord = this.drawXs[i];
                        int yCoord = this.drawYs[i];
                        if (xx < 0) {
                            // Negative ids carry the sprite index in the low 31 bits, so flipping
                            // the sign bit recovers it: 0x80000005 gives index 5.
                            int ID = xx ^ 0x80000000;
                            g.setClip(xCoord, yCoord, this.iconSprites[2][ID], this.iconSprites[3][ID]);
                            if (!this.mirrored[i]) {
                                try {
                                    g.drawImage(this.frameImages[this.iconSprites[4][ID]], xCoord - this.iconSprites[0][ID], yCoord - this.iconSprites[1][ID], 20);
                                } catch (Exception e) {
                                }
                            } else {
                                // A mirrored sprite's source x is measured from the right edge of
                                // the flipped sheet. With a 100 px wide sheet and a frame at x 10
                                // and width 20, the source x is 100 - (10 + 20) = 70.
                                int drX1 = this.altSpriteImages[this.iconSprites[4][ID]].getWidth() - (this.iconSprites[0][ID] + this.iconSprites[2][ID]);
                                short drY1 = this.iconSprites[1][ID];
                                g.drawImage(this.altSpriteImages[this.iconSprites[4][ID]], xCoord - drX1, yCoord - drY1, 20);
                            }
                        } else if (xx < 255) {
                            g.setClip(xCoord, yCoord, this.tileSprites[2][xx], this.tileSprites[3][xx]);
                            g.drawImage(this.images[this.tileSprites[4][xx]], xCoord - this.tileSprites[0][xx], yCoord - this.tileSprites[1][xx], 20);
                        } else if (xx < 65535) {
                            // Ids from 255 to 65534 pack a piece table in the high byte and an
                            // entry in the low byte. For example, 0x0312 is table 3, entry 18.
                            int ID = xx >> 8;
                            int IND = xx & 0xff;
                            int ww = this.cellCounts[ID][IND];
                            int hh = this.clipTable[ID][IND];
                            g.setClip(xCoord, yCoord, ww, hh);
                            if (xCoord > this.screenWidth) {
                            }

                            // Pieces are drawn with processAlpha false and so are opaque; path
                            // cells below pass true and keep their alpha.
                            g.drawRGB(this.pieceRgb[ID][IND], 0, ww, xCoord, yCoord, ww, hh, false);
                        } else {
                            // Path cell ids are stored with bit 16 set, so 0x10004 gives path cell
                            // 4.
                            int ID = xx ^ 0x10000;
                            int ww = this.bufferWidths[ID];
                            int hh = this.columnHeights[ID];
                            g.setClip(xCoord, yCoord, ww, hh);
                            g.drawRGB(this.pathCells[ID], 0, ww, xCoord, yCoord, ww, hh, true);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // The header is icon 8's height plus 2. headerBottom and fpsY are taken before the
            // decrement; after it, headerHeight is the row the frame lines start on. With an icon
            // height of 14: headerBottom is 21 and the lines start at 15.
            int headerHeight = this.iconData[3][8] + 2;
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            int headerBottom;
            int fpsY = headerBottom = headerHeight + 5;
            headerHeight--;
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, headerHeight);
            g.drawLine(3, headerHeight, this.screenWidth - 4, headerHeight);
            g.drawLine(4, headerHeight + 1, this.screenWidth - 5, headerHeight + 1);
            g.setColor(216, 255, 250);
            g.drawLine(0, 0, 0, headerHeight);
            g.drawLine(0, headerHeight, 3, headerHeight + 3);
            g.drawLine(1, headerHeight, 3, headerHeight + 2);
            g.drawLine(3, headerHeight + 3, this.screenWidth - 4, headerHeight + 3);
            g.drawLine(this.screenWidth - 4, headerHeight + 3, this.screenWidth - 1, headerHeight);
            g.drawLine(this.screenWidth - 4, headerHeight + 2, this.screenWidth - 2, headerHeight);
            g.drawLine(this.screenWidth - 1, headerHeight, this.screenWidth - 1, 0);
            g.setColor(0, 116, 31);
            g.drawLine(1, 0, 1, headerHeight - 1);
            g.drawLine(2, headerHeight, 3, headerHeight + 1);
            g.drawLine(4, headerHeight + 2, this.screenWidth - 5, headerHeight + 2);
            g.drawLine(this.screenWidth - 4, headerHeight + 1, this.screenWidth - 3, headerHeight);
            g.drawLine(this.screenWidth - 2, headerHeight - 1, this.screenWidth - 2, 0);
            byte slotHeight = this.altPartRects[3][1];
            // The stat rows start two slot heights below the header.
            int cellTop = headerBottom + (slotHeight << 1);
            if (this.panelVisible && this.leftSelected) {
                // Slot frame 2 is used normally and frame 1 in compact layout.
                int too = 2;
                if (this.compact) {
                    too = 1;
                }

                byte ww = this.altPartRects[2][too];
                int yl = headerHeight + 7;
                int xx = 0;
                g.setColor(255, 255, 255);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.fillRect(2, yl, ww, slotHeight);
                g.drawLine(2, yl - 1, 2 + ww, yl - 1);
                g.drawLine(2 + ww + 1, yl, 2 + ww + 1, yl + slotHeight);
                g.drawLine(2 + ww, yl + slotHeight + 1, 2, yl + slotHeight + 1);
                g.drawLine(1, yl + slotHeight, 1, yl);
                this.drawAltPartFrame(g, too, 2, yl);
            }

            if (this.panelVisible && !this.dead) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                int fillX = this.altPartRects[2][1] + 7;
                int yCoord = headerHeight + 7 + slotHeight;
                // chargeLevel is 16.16 fixed point; its integer part is the height in pixels of
                // the white charge line.
                int chargeHeight = this.chargeLevel >> 16;
                byte fillHeight = this.altPartRects[3][1];
                int fillY = yCoord - fillHeight - 1;
                g.setColor(255, 255, 255);
                g.fillRect(fillX, fillY, 3, fillHeight + 2);
                g.setColor(0, 0, 0);
                fillY++;
                g.drawLine(fillX + 1, yCoord, fillX + 1, fillY);
                g.setColor(255, 255, 255);
                g.drawLine(fillX + 1, yCoord, fillX + 1, yCoord - chargeHeight);
            }

            // The icon rows below are laid out against the header height reduced by 4.
            headerHeight -= 4;
            this.drawPartFrame(g, 8, 4, 2);
            this.drawPartFrame(g, 9, this.elapsedTicks, 2);
            int drawx0 = 3 + this.iconData[2][8];
            byte sclx = this.iconData[2][13];
            // Addition binds tighter than >>, so this is the midpoint of the header and icon 13's
            // height plus 5.
            int orym = headerHeight + this.iconData[3][13] + 5 >> 1;
            int stepCount = this.phase3 + 1;
            // While the shown value lags the target, the frames alternate between the old and the
            // new value. When animTick reaches 0, both the value and the phase snap to their
            // targets.
            if (this.displayedValue != this.targetValue || this.phase != this.targetPhase) {
                this.blinkPhase = !this.blinkPhase;
                this.animTick--;
                if (this.animTick == 0) {
                    this.displayedValue = this.targetValue;
                    this.phase = this.targetPhase;
                }
            }

            // The values are 16.16 fixed point; the integer part is how many steps are drawn lit.
            int mA = this.blinkPhase ? this.displayedValue >> 16 : this.targetValue >> 16;

            // Steps run from 1 to phase3. Each one moves sclx to the right and colorBytes[m] down,
            // so colorBytes[0] is never read.
            for (int m = 1; m < stepCount; m++) {
                drawx0 += sclx;
                orym += this.colorBytes[m];
                if (m <= mA) {
                    this.drawPartFrame(g, 13, drawx0, orym);
                } else {
                    this.drawPartFrame(g, 10, drawx0, orym);
                }
            }

            byte shownPhase = this.blinkPhase ? this.phase : this.targetPhase;
            int rightX = this.elapsedTicks + this.iconData[2][9] - 1;
            int rightY = headerHeight + this.iconData[3][13] + 5 >> 1;

            for (int m = 1; m < stepCount; m++) {
                rightX += sclx;
                rightY += this.colorBytes[m];
                if (m <= shownPhase) {
                    this.drawPartFrame(g, 12, rightX, rightY);
                } else {
                    this.drawPartFrame(g, 11, rightX, rightY);
                }
            }

            g.setColor(255, 255, 255);
            for (int row = 0; row < this.cellData.length; row++) {
                byte cellType;
                // A negative type in column 0 marks an empty row, which is skipped.
                if ((cellType = this.cellData[row][0]) >= 0) {
                    byte statX = this.cellData[row][4];
                    int cellY = this.tileIds[row] + cellTop;
                    g.setClip(statX, cellY, this.altPartRects[2][6], this.altPartRects[3][6]);
                    g.drawImage(this.altSheet, statX, cellY, 20);
                    int x = statX + this.altPartRects[4][cellType];
                    int y = cellY + this.altPartRects[5][cellType];
                    byte mW = this.altPartRects[2][cellType];
                    byte mH = this.altPartRects[3][cellType];
                    g.setClip(x, y, mW, mH);
                    if (cellType != 1 && cellType != 2) {
                        // When hidden is set, only the selected row gets its fill.
                        if (!this.hidden || this.hidden && this.selectedRow == row) {
                            g.fillRect(x, y, mW, mH);
                        }
                    } else if (!this.hidden || this.hidden && this.selectedRow == row) {
                        // Types 1 and 2 fill upward from the bottom by barHeight/4; a barHeight of
                        // 40 fills 10 px.
                        g.fillRect(x, y + mH - (this.barHeight >> 2), mW, this.barHeight >> 2);
                    }

                    g.drawImage(this.altSheet, x - this.altPartRects[0][cellType], y - this.altPartRects[1][cellType], 20);
                    if (this.active2[row]) {
                        int markX = statX + this.altPartRects[4][7];
                        int markY = cellY + this.altPartRects[5][7];
                        g.setClip(markX, markY, this.altPartRects[2][7], this.altPartRects[3][7]);
                        g.drawImage(this.altSheet, markX - this.altPartRects[0][7], markY - this.altPartRects[1][7], 20);
                    }
                }
            }

            byte slotH = this.altPartRects[3][4];
            byte slotW = this.altPartRects[2][4];
            int slotY = this.iconData[3][8] + slotH;

            for (int pp = 0; pp < 2; pp++) {
                if (this.enabled[pp]) {
                    short dX = this.moveX[pp];
                    int HHH_MAN_SPRITE_TR3 = 79 + this.heroFrames[this.slotTypes[pp]];
                    short iconHeight = this.iconSprites[3][HHH_MAN_SPRITE_TR3];
                    short iconWidth = this.iconSprites[2][HHH_MAN_SPRITE_TR3];
                    // These offsets centre the icon inside the slot, inset 2 px from the left and
                    // 1 px from the top. With a slot 20 wide and an icon 10 wide, iconDx is 6.
                    int iconDx = 2 + (slotW - 2 - iconWidth >> 1);
                    int iconDy = 1 + (slotH - 3 - iconHeight >> 1);
                    int iconX = dX + iconDx;
                    int iconY = slotY + iconDy;
                    // For unselected types while hidden, the slot frame is drawn over the icon;
                    // otherwise the icon sits on top of the frame.
                    if (this.hidden && this.slotTypes[pp] != this.selectedType) {
                        g.setClip(iconX, iconY, iconWidth, iconHeight);
                        g.drawImage(this.frameImages[this.iconSprites[4][HHH_MAN_SPRITE_TR3]], iconX - this.iconSprites[0][HHH_MAN_SPRITE_TR3], iconY - this.iconSprites[1][HHH_MAN_SPRITE_TR3], 20);
                        g.setClip(dX, slotY, slotW, slotH);
                        g.drawImage(this.altSheet, dX - this.altPartRects[0][4], slotY - this.altPartRects[1][4], 20);
                    } else {
                        g.setClip(dX, slotY, slotW, slotH);
                        g.drawImage(this.altSheet, dX - this.altPartRects[0][4], slotY - this.altPartRects[1][4], 20);
                        g.setClip(iconX, iconY, iconWidth, iconHeight);
                        g.drawImage(this.frameImages[this.iconSprites[4][HHH_MAN_SPRITE_TR3]], iconX - this.iconSprites[0][HHH_MAN_SPRITE_TR3], iconY - this.iconSprites[1][HHH_MAN_SPRITE_TR3], 20);
                    }
                }

                // slotY advances even for disabled slots, so slot 1 keeps its place.
                slotY += slotH;
            }

            if (this.gaugeVisible) {
                // The gauge is stacked upward: a base frame, three part-9 segments, then a part-10
                // cap.
                int gaugeX = this.barX - 6 - this.scrollX;
                int yy = this.offsetY;
                this.drawAltPartFrame(g, this.gaugeFrame, gaugeX, yy);
                byte mS = this.altPartRects[3][9];

                for (int m = 0; m < 3; m++) {
                    yy -= mS;
                    this.drawAltPartFrame(g, 9, gaugeX, yy);
                }

                this.drawAltPartFrame(g, 10, gaugeX, yy - this.altPartRects[3][10]);
                int mSS = this.offsetY + 4;
                gaugeX += 3;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                // colours run from green to red in 16.16 fixed point
                int curR = 0;
                // Green starts at 255 << 16, and each bar moves 21.25 (1392640 / 65536) from green
                // to red; after 12 bars red is 255 and green is 0.
                int curG = 16711680;
                int rgbDelta = 1392640;

                for (int ii = 0; ii < this.animationCounter; ii++) {
                    // Each bar is 2 px tall, and the bars are spaced 4 px apart upward from
                    // offsetY.
                    mSS -= 4;
                    g.setColor(curR >> 16, curG >> 16, 0);
                    curR += rgbDelta;
                    curG -= rgbDelta;
                    g.drawLine(gaugeX, mSS, gaugeX + 13, mSS);
                    g.drawLine(gaugeX, mSS + 1, gaugeX + 13, mSS + 1);
                }

                if (this.boostEnabled) {
                    this.drawAltPartFrame(g, 5, this.barX - this.scrollX, this.baseZ);
                }
            }

            if (this.dirtyCounter2) {
                // Unlike the boost frame above, this one is not shifted by scrollX.
                this.drawAltPartFrame(g, 5, this.barX, this.baseZ);
            }

            if (this.busyFlag) {
                int yy = this.actionDuration;
                if (!this.aiming && this.actionCode >= 0) {
                    // Outside aiming, the panel starts a third of the action sprite's height
                    // lower.
                    yy += this.iconSprites[3][this.actionCode] / 3;
                }

                int xx = this.screenHeight - yy;
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.fillRect(0, yy, this.screenWidth, xx);
                yy -= 3;
                g.drawLine(0, yy + 2, this.screenWidth - 5, yy + 2);
                g.drawLine(0, yy + 3, this.screenWidth - 6, yy + 2);
                g.setColor(216, 255, 250);
                g.drawLine(0, yy, this.screenWidth - 5, yy);
                g.drawLine(this.screenWidth - 5, yy, this.screenWidth - 1, yy + 4);
                g.drawLine(this.screenWidth - 4, yy, this.screenWidth - 1, yy + 3);
                g.drawLine(this.screenWidth - 1, yy + 4, this.screenWidth - 1, this.screenHeight);
                g.setColor(0, 116, 31);
                g.drawLine(0, yy + 1, this.screenWidth - 5, yy + 1);
                g.drawLine(this.screenWidth - 4, yy + 2, this.screenWidth - 3, yy + 3);
                g.drawLine(this.screenWidth - 2, yy + 4, this.screenWidth - 2, this.screenHeight);
                yy += 3;
                int lineHeight = this.font.getLineHeight();
                int dxPower;
                if (this.aiming) {
                    int backWidth;
                    dxPower = (backWidth = this.iconData[2][0]) * 2;
                    int backY = this.iconData[3][0];
                    backWidth++;
                    backY++;
                    byte xPower = this.iconData[2][15];
                    byte yPower = this.iconData[3][15];
                    int yySelect;
                    int yyCur = yySelect = this.actionDuration + 2 + yPower;
                    int xCur = 0;
                    // At most one row of two entries is drawn: the loop breaks as soon as the
                    // first row fills. This matches the down arrow test of abilityScroll + 2.
                    int thEnd = backWidth * 2;
                    int yyyEn = yyCur + backY;
                    int length = this.abilityTable.length;

                    for (int uuu = this.abilityScroll; uuu < length; uuu++) {
                        byte abIND = this.abilityTable[uuu][0];
                        this.drawPartFrame(g, this.attrRows[6][abIND], xCur, yyCur);
                        if ((xCur += backWidth) == thEnd) {
                            xCur = 0;
                            if ((yyCur += backY) == yyyEn) {
                                break;
                            }
                        }
                    }

                    int arrowY = yySelect + backY;
                    int ss;
                    // The selection's offset from abilityScroll gives its row (>> 1) and column
                    // (the low bit). activeSlot 5 with scroll 4 is row 0, column 1.
                    int ss2 = (ss = this.activeSlot - this.abilityScroll) >> 1;
                    int selX = (ss - (ss2 << 1)) * backWidth;
                    int selY = ss2 * backY + yySelect;
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(255, 0, 0);
                    backWidth -= 2;
                    backY -= 2;
                    g.drawLine(selX, selY, selX + backWidth, selY);
                    g.drawLine(selX + backWidth, selY, selX + backWidth, selY + backY);
                    g.drawLine(selX, selY + backY, selX + backWidth, selY + backY);
                    g.drawLine(selX, selY, selX, selY + backY);
                    // The arrows are centred over the two-column width.
                    int arrowX = dxPower - xPower >> 1;
                    arrowY++;
                    if (this.abilityScroll > 0) {
                        this.drawPartFrame(g, 15, arrowX, this.actionDuration);
                    }

                    if (this.abilityScroll + 2 < this.abilityTable.length) {
                        this.drawPartFrame(g, 16, arrowX, arrowY);
                    }

                    int dyString = arrowY + (yPower + 2);
                    int dyStringPart = this.font.getLineHeight() - this.iconData[3][21] >> 1;
                    int dxIconPart = this.iconData[2][21] + 2;
                    // The points count is right-aligned within the grid width, leaving room for
                    // one digit plus the icon.
                    int dxString = (this.iconData[2][0] << 1) - this.font.stringWidth("0") - dxIconPart;
                    if (this.abilityPoints != 0) {
                        this.drawPartFrame(g, 21, dxString, dyString + dyStringPart);
                        this.font.drawString(g, String.valueOf(this.abilityPoints), dxString + dxIconPart, dyString, 20);
                    }
                } else if (this.actionCode >= 0) {
                    dxPower = this.iconSprites[2][this.actionCode];
                    g.setClip(0, this.actionDuration, dxPower, this.iconSprites[3][this.actionCode]);

                    try {
                        g.drawImage(this.frameImages[this.iconSprites[4][this.actionCode]], 0 - this.iconSprites[0][this.actionCode], this.actionDuration - this.iconSprites[1][this.actionCode], 20);
                    } catch (Exception e) {
                    }
                } else {
                    String WAIT = this.texts[34];
                    this.font.drawString(g, WAIT, this.screenWidth - this.font.stringWidth(WAIT) >> 1, yy, 20);
                    yy += lineHeight << 1;
                    String MOVE_MESSAGE = this.texts[2];
                    this.font.drawString(g, MOVE_MESSAGE, this.screenWidth - this.font.stringWidth(MOVE_MESSAGE) - 4, this.screenHeight - lineHeight, 20);
                    // This makes textX below equal to the width of a space.
                    dxPower = 0 + (this.font.advance(' ') - 10);
                }

                int textY = yy;
                if (this.actionVariant >= 0) {
                    if (this.demoMode) {
                        this.drawStatusBar(g, true);
                        String PRESS_ANY = this.texts[16];
                        int pressY = this.actionDuration + this.iconSprites[3][this.actionCode] + 2;
                        this.font.drawString(g, PRESS_ANY, 2, pressY, 20);
                        String PRESS_OK = this.texts[17];
                        this.font.drawString(g, PRESS_OK, this.screenWidth - this.font.stringWidth(PRESS_OK) - 4, pressY, 20);
                    }

                    if (this.dead && this.actionCode > 0) {
                        String PRESS_OK = this.texts[34];
                        int pressY = this.actionDuration + this.iconSprites[3][this.actionCode] + 2;
                        this.font.drawString(g, PRESS_OK, this.screenWidth - this.font.stringWidth(PRESS_OK) - 4, pressY, 20);
                    }

                    int textX = dxPower + 10;
                    if (this.aiming) {
                        textY = this.actionDuration + 2 + this.iconData[3][15];
                    }

                    int textTop = textY;

                    // Only lines scrollOffset to frameLimit - 1 of the current page are drawn;
                    // frameLimit below the page length shows the down arrow.
                    for (int LLL = this.scrollOffset; LLL < this.frameLimit; LLL++) {
                        this.font.drawBytes(g, this.animationData[this.textPage][this.actionVariant][LLL], textX, textY, 20);
                        textY += lineHeight;
                    }

                    // This is the same counter as the loading blink, so the up and down arrows
                    // appear on alternate phases.
                    this.attrCounter++;
                    if (this.attrCounter == 3) {
                        this.attrCounter = 0;
                        this.logoFlags = !this.logoFlags;
                    }

                    if (this.logoFlags) {
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        g.setColor(255, 255, 255);
                        if (this.scrollOffset != 0) {
                            this.drawPartFrame(g, 15, this.screenWidth - 9, textTop);
                        }
                    }

                    if (!this.logoFlags) {
                        textY -= 2;
                        // Unless busy, the down arrow is kept on screen when the text runs past
                        // the bottom.
                        if (textY >= this.screenHeight && !this.busy) {
                            textY = this.screenHeight - this.iconData[3][16];
                        }

                        if (this.frameLimit != this.animationData[this.textPage][this.actionVariant].length) {
                            this.drawPartFrame(g, 16, this.screenWidth - 9, textY);
                        }
                    }

                    if (this.textPage == 77) {
                        this.drawPartFrame(g, 28, this.screenWidth - this.iconData[2][28] - 4, textTop + (this.screenHeight - textTop - this.iconData[3][28] >> 1));
                    }
                } else {
                    this.font.drawString(g, "???", dxPower + 10, textY, 20);
                }
            }

            int rowHeight = this.font.getLineHeight();
            if (this.cutscene) {
                if (this.exitRequested && this.locationCode != 0) {
                    switch (this.locationCode) {
                        case 1:
                            this.font.drawString(g, this.texts[24], this.textAnchorX, this.textAnchorY, 20);
                            break;
                        case 2: {
                            int line = this.animationTicks;
                            int length = this.labels.length;

                            // Labels are drawn from animationTicks, starting at y = animationIndex
                            // and spaced rowHeight + 2 apart, until they run out or pass the
                            // bottom edge.
                            for (int CUR_Y = this.animationIndex; line < length && CUR_Y < this.screenHeight; CUR_Y += rowHeight + 2, line++) {
                                this.font.drawString(g, this.labels[line], this.animationCounters[line], CUR_Y, 20);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0);
                    // The prompt sits on a black strip so the scrolling labels do not show through
                    // it.
                    g.fillRect(0, this.screenHeight - rowHeight, this.screenWidth, rowHeight);
                    String PRESS_ANY = this.texts[17];
                    this.font.drawString(g, PRESS_ANY, this.screenWidth - this.font.stringWidth(PRESS_ANY) - 2, this.screenHeight - rowHeight, 20);
                } else if (!this.busy && this.screenState != 6) {
                    this.drawStatusBar(g, false);
                }
            }

            if (flags[1]) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(255, 255, 255);
                String XX = this.frameTimeMs + "/" + this.frameTime;
                // Room is reserved for "00/00"; longer readouts run off the right edge.
                this.font.drawString(g, XX, this.screenWidth - this.font.stringWidth("00/00"), fpsY, 20);
            }

            // Mode 4 paints the world and then covers it with black before drawScreen.
            if (this.gameMode == 4) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.drawScreen(g);
                return;
            }

            this.pieceRgb = null;
            this.cellCounts = null;
            this.clipTable = null;
            this.pathCells = null;
            this.bufferWidths = null;
            this.columnHeights = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
