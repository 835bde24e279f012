import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements Runnable{
    String[] menuHeaders;
    int screenWidth;
    int screenHeight;
    BitmapFont activeFont;
    short[] tileIds;
    int firstLine;
    int lineGap;
    int leftMargin;
    String[] errorLines;
    boolean paused;
    int boxHeight;
    int choiceIndex;
    boolean choiceMode;
    boolean borderless;
    boolean hasChoices;
    long deadline;
    int areaHeight;
    int padding;

    /**
     * Draws up to one screenful of errorLines from firstLine inside a centred panel, with a status
     * bar below. Lines starting with '*' are choices. Any exception while painting is discarded,
     * so a frame may be left half drawn.
     */
    private final void paintPanel(Graphics graphics) { try {
        int n = this.activeFont.getLineHeight() + this.lineGap;
        int n2 = 0;
        int n3 = this.padding + 1;
        int n4 = 0;
        int n5 = this.areaHeight / (this.activeFont.getLineHeight() + this.lineGap);
        int n6 = this.errorLines.length - this.firstLine;
        if (n6 > n5) {
            n6 = n5;
        }
        int boxHeight;
        // The box only grows, never shrinks, so scrolling to fewer lines keeps the panel size.
        if ((boxHeight = n * n6) < this.boxHeight) {
            boxHeight = this.boxHeight;
        }
        this.boxHeight = boxHeight;
        // Centres the box above the status bar; subtraction binds before the shift, e.g.
        // (208-16-1-96)>>1 = 47.
        int n7 = this.screenHeight - n - 1 - boxHeight >> 1;
        if (n3 - 4 < 0) {
            n3 = 4;
        }
        if (n3 + this.leftMargin > this.screenWidth) {
            n3 = this.screenWidth - this.leftMargin;
        }
        if (n7 - 4 < 0) {
            n7 = 4;
        }
        if (n7 + boxHeight > this.screenHeight) {
            n7 = this.screenHeight - boxHeight;
        }
        int n8 = boxHeight + 7;
        int n9;
        int screenWidth;
        graphics.setColor(98, 13, 152);
        graphics.fillRect(0, n9 = n7 - 4, screenWidth = this.screenWidth, n8);
        graphics.setColor(0);
        graphics.drawRect(0, n9, screenWidth - 1, n8 - 1);
        // Draw decorative bands above and below the panel
        if (!this.borderless) {
        int n10 = this.activeFont.getLineHeight();
        graphics.setColor(202, 2, 132);
        graphics.fillRect(0, n9 - n10, this.screenWidth, n10);
        graphics.fillRect(0, n9 + n8, this.screenWidth, n10);
        graphics.setColor(0);
        int n11 = n10 / 3;
        // The band is cut into thirds; the middle third sets the triangle's row count.
        int n12 = n10 - 2 * n11;
        int n13 = -1;
        int widthStep = 2;
        int n15 = this.screenWidth - n12 - 2 * n11;
        int n14 = 1;
        n4 = 0;
        int n16 = n9 - n10 + n11;
        // Draw a small triangle in each band, pointing opposite ways
        while (n4 < 2) {
            int n17 = 0;
            while (n17 < n12) {
                graphics.drawLine(n15, n16, n15 + n14, n16);
                ++n16;
                n15 += n13;
                n14 += widthStep;
                ++n17;
            }
            n16 = n9 + n8 + n11;
            n13 = -n13;
            widthStep = -widthStep;
            // After the flip, the lower triangle starts at the upper one's widest row and narrows.
            n14 += widthStep;
            ++n4;
        }
        // Border outline
        graphics.setColor(0);
        graphics.drawRect(0, n9 - n10 - 1, this.screenWidth - 1, n9 + n8 + n10 - (n9 - n10 - 1));
        } // end if (!borderless)
        // Draw visible text lines
        n4 = 0;
        // Shifts text down half a gap so each gap is split above and below the line.
        n7 = n7 + this.lineGap / 2;
        int n18 = 0;
        for (int n19 = this.firstLine; n19 < this.errorLines.length & n4 < n5; ++n4, ++n19) {
            if (this.errorLines[n19] != null && this.errorLines[n19].length() > 0 && this.errorLines[n19].charAt(0) == '*') {
                // choiceIndex counts only '*' lines, starting from firstLine.
                if (n18 == this.choiceIndex) {
                    int n20 = this.activeFont.getLineHeight() - this.activeFont.baseline;
                    // On mid-width screens the highlight sits one pixel higher
                    int n21r = 0;
                    if (this.screenWidth >= 140 && this.screenWidth <= 230) n21r = -1;
                    graphics.setColor(255, 255, 255);
                    // White rect one pixel larger on each side than the coloured one, leaving a
                    // white frame.
                    graphics.fillRect(0, n7 - 2 + 1 + n21r, this.screenWidth, n20 + 4);
                    graphics.setColor(229, 0, 128);
                    graphics.fillRect(0, n7 - 1 + 1 + n21r, this.screenWidth, n20 + 2);
                }
                // Skips the leading '*'.
                this.activeFont.drawStringAt(graphics, this.errorLines[n19], 1, this.errorLines[n19].length() - 1, n3, n7, 20);
                ++n18;
            } else {
                this.activeFont.drawString(graphics, this.errorLines[n19], n3, n7, 20);
            }
            n7 += n;
        }
        // Draw bottom status bar
        int sbY = this.screenHeight - n - 1;
        // Pick the left header text
        int menuI = 0;
        // Header 2 replaces header 0 in choice mode; header 1 is always on the right.
        if (this.choiceMode) menuI = 2;
        // Draw status bar background
        graphics.setColor(172, 0, 221);
        graphics.fillRect(0, sbY, this.screenWidth, this.screenHeight - sbY);
        // Draw status text
        sbY++;
        int sbTextY = sbY + (this.screenHeight - sbY - this.activeFont.getLineHeight()) / 2;
        if (System.currentTimeMillis() > this.deadline) {
            // Draw left header
            if (this.hasChoices)
                this.activeFont.drawString(graphics, this.menuHeaders[menuI], n3, sbTextY, 20);
            // Draw right header, right-aligned
            this.activeFont.drawString(graphics, this.menuHeaders[1], 0 + screenWidth - this.activeFont.stringWidth(this.menuHeaders[1]) - (n3 - 0), sbTextY, 20);
        } // end if (currentTimeMillis > deadline)
    } catch (Exception exc) {}
    }

}
