/*
 * Renders bitmap-font text for a J2ME screen and lays out simple menu/description screens.
 * loadFonts must run first: it reads glyph widths and sheet positions from resources into
 * per-character tables that drawText, measureWidth, clipText, findCharAt and wrapText all index by
 * the low byte of each char. loadMessages fills the message and label tables used by getText and
 * setLabels. layoutEntry builds an option list, sets the soft-key labels and configures the menu
 * and the TextScroller from the screen margins. drawScrollingText shares frameCounter and the
 * scroll fields across frames to slide over-wide text back and forth.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends AppContext {
    private Image smallFontImage; //small font
    private Image smallFontAltImage; //small font, alternate image
    private byte[] smallCharWidths; //small font
    /**
     * Horizontal source offset in the small font sheet for each character code, in pixels; the
     * column start of the glyph cell.
     */
    private short[] smallCharX; //small font
    private byte smallCellWidth; //small font
    private short[] largeCharX; //large font
    private byte largeCellWidth; //large font
    private byte smallSpaceWidth; //small font
    public byte smallLineHeight; //small font
    /**
     * Vertical source offset in the small font sheet for each character code; a multiple of
     * smallLineHeight within its column.
     */
    private short[] smallCharY; //small font
    private Image largeFontImage; //large font
    private Image largeFontAltImage; //large font, alternate image
    private byte[] largeCharWidths; //large font
    private short[] largeCharY; //large font
    private byte largeSpaceWidth; //large font
    public byte largeLineHeight; //large font
    private String[] messages;
    private String[] labels;

    private int currentLevel;

    private int[] messageFlags;
    private DataReader textSource;

    private Image backgroundImage;
    private Image headerImage = null;

    private int wrapLineIndex;
    public int frameCounter;
    /**
     * Compared with frameCounter so the scroller advances at most once per frame, however many
     * times drawScrollingText is called in that frame.
     */
    private int counter3 = 0; //Frame at which the scroller last moved
    private int marginY;
    private int marginX;
    private String leftText;
    private String rightText;
    private String centerText;
    private boolean blinkingLabel;
    private boolean labelsVisible;
    /**
     * Must hold at least two entries before layoutEntry runs, because it writes one value per
     * non-empty option.
     */
    private int[] optionValues; //Values of the left and right options
    private int menuStyle;
    private TextScroller bar;
    private boolean boxedLayout;
    private boolean showBackground;
    private boolean playBarVisible;
    private String entrySeparator;
    private byte menuSpacing = 4;
    private int scrollOffset; //Scroller offset
    private int scrollStep; //Scroller step
    private int scrollDelay; //Scroller delay counter
    /**
     * Number of frames the scroller waits at each end before moving again; scrollDelay is reset to
     * 0 whenever the direction flips.
     */
    private int scrollPause = 8; //Scroller pause

    /**
     * Text is taken from messages via getText, so loadMessages must have run. When all three keys
     * are -1, labels stay hidden and the method returns after storing playBarVisible.
     */
    private void setLabels(int leftKey, int rightKey, int centerKey, boolean playBarVisible) {
        this.playBarVisible = playBarVisible;
        labelsVisible = false;
        blinkingLabel = false;

        if (centerKey == -1) {
            if ((leftKey == -1) && (rightKey == -1)) {
                return;
            }

            centerText = "";
            labelsVisible = true;
            //No center label, but at least one side label.

            if (leftKey == -1) {
                leftText = "";
            } else {
                leftText = getText(leftKey);
            }

            if (rightKey == -1) {
                rightText = "";
            } else {
                rightText = getText(rightKey);
            }
        } else {

            // Key 66 is the only center label that turns on blinking.
            if (centerKey == 66) {
                blinkingLabel = true;
            }

            centerText = getText(centerKey);
            // Whenever a center label is set the right text is cleared, so only the left key is
            // looked up in this branch.
            leftText = "";
            rightText = "";
            labelsVisible = true;
            if (leftKey == -1) {
                leftText = "";
            } else {
                leftText = getText(leftKey);
            }
        }

    }

    private void layoutEntryDefault(String descriptionText, String leftOption, String rightOption, int leftValue, int rightValue, boolean paintBG, boolean boxed, boolean withBackground) {
        layoutEntry(descriptionText, leftOption, rightOption, leftValue, rightValue, true, true, false, " ");
    }

    private void layoutEntry(String descriptionText, String leftOption, String rightOption, int leftValue, int rightValue, boolean paintBG, boolean boxed, boolean withBackground, String separator) {
        // Only the non-empty options are packed into the array, so index 0 is the left option when
        // present, otherwise the right one. optionValues is filled in the same order so that value
        // i matches option i.
        this.entrySeparator = separator;
        int optionCount = 0;
        if (leftOption != "") {
            optionCount++;
        }
        if (rightOption != "") {
            optionCount++;
        }
        String options[] = new String[optionCount];
        int optionIndex = 0;
        if (leftOption != "") {
            options[0] = leftOption;
            optionValues[optionIndex++] = leftValue;
        }
        if (rightOption != "") {
            options[optionIndex] = rightOption;
            optionValues[optionIndex] = rightValue;
        }

        boxedLayout = boxed;
        showBackground = withBackground;

        if (showBackground) {
            backgroundImage = loadImage("BG");
            headerImage = loadImage("LOG");
        }

        // Boxed layout: the menu starts four margins down and is as wide as the screen minus both
        // side margins. The description bar starts three margins down with half the menu height.
        // For example, with screenWidth 176 and marginX 8, both are 160 pixels wide.
        if (boxedLayout) {
            setupMenu(marginX, marginY << 2, screenWidth - (marginX << 1), screenHeight - marginY * 6, options, 4, 0, 0, menuSpacing, 1, menuStyle, 0, false);
            bar.configure(descriptionText, marginX, marginY * 3, screenWidth - (marginX << 1), (screenHeight - marginY * 6) >> 1, 16, 0, 1, 0, -1);
        } else {
            // Unboxed layout: the menu fills the screen from one large line down, or four lines
            // down with the background, which also shows left label 3 and the play bar.
            int menuTop = largeLineHeight;
            setLabels(-1, -1, -1, false);
            if (showBackground) {
                menuTop = largeLineHeight << 2;
                setLabels(3, -1, -1, true);
            }

            setupMenu(0, menuTop, screenWidth, screenHeight, options, 4, 0, 0, menuSpacing, 1, menuStyle, 0, false);
            bar.configure(descriptionText, marginX >> 1, -(largeLineHeight << 1), screenWidth - marginX, screenHeight, 16, 0, 1, 0, -1);
        }

        // Restarts the frame count and sets a 30-frame delay so the new layout starts from a known
        // timing state.
        frameCounter = 0;
        delayFrames = 30;
    }

    /**
     * Each font resource holds the space width, line height and cell width, then (character code,
     * width) byte pairs up to a 0xFF terminator. Glyphs sit one per line height down a column of
     * the sheet, and columns are cellWidth apart.
     */
    private void loadFonts() {
        //Small
        smallFontImage = loadImage("FS1");

        smallFontAltImage = loadAltImage("FS1", "FS2");
        DataReader dataReader = openResource("FS");
        smallSpaceWidth = dataReader.readByte();
        smallLineHeight = dataReader.readByte();
        smallCharWidths = new byte[0x100];
        int column = 0;
        smallCellWidth = dataReader.readByte();
        smallCharX = new short[0x100];
        smallCharY = new short[0x100];

        // Codes that the table never lists keep width 0, so they advance the pen by nothing.
        for (int index = 0; index < 256; index++) {
            smallCharWidths[index] = 0;
        }
        int charCode = 0;
        int row = 0;
        while (charCode != -1) {
            byte byte0;
            // The byte is signed, so the 0xFF terminator reads as -1. For the same reason, code
            // 255 can never be given a glyph.
            if ((byte0 = dataReader.readByte()) == -1) {
                break;
            }

            charCode = byte0 & 0xFF;
            smallCharWidths[charCode] = dataReader.readByte();
            smallCharY[charCode] = (short) row;
            row += smallLineHeight;
            smallCharX[charCode] = (short) column;

            if (row >= smallFontImage.getHeight()) { //When we get to the end of the surface, it returns to the top of the next column
                row = 0;
                column += smallCellWidth;
            }
        }
        // Space gets its width from the header and a fixed vertical offset instead of a position
        // from the pair table.
        smallCharWidths[32] = smallSpaceWidth;
        smallCharY[32] = 0x1F40;
        //Large
        largeFontImage = loadImage("FB1");
        largeFontAltImage = loadAltImage("FB1", "FB2");
        dataReader = openResource("FB");
        largeSpaceWidth = dataReader.readByte();
        largeLineHeight = dataReader.readByte();
        largeCharWidths = new byte[0x100];
        largeCharY = new short[0x100];
        largeCellWidth = dataReader.readByte();
        largeCharX = new short[0x100];
        column = 0;
        for (int index = 0; index < 256; index++) {
            largeCharWidths[index] = 0;
        }
        charCode = 0;
        row = 0;
        while (charCode != -1) {
            byte byte0;
            if ((byte0 = dataReader.readByte()) == -1) {
                break;
            }
            charCode = byte0 & 0xFF;
            largeCharWidths[charCode] = dataReader.readByte();
            largeCharY[charCode] = (short) row;
            row += largeLineHeight;
            largeCharX[charCode] = (short) column;
            if (row >= largeFontImage.getHeight()) {
                row = 0;
                column += largeCellWidth;
            }
        }
        largeCharWidths[32] = largeSpaceWidth;
        largeCharY[32] = 0x1F40;
    }

    /**
     * With loadLabels true, the message and flag arrays are allocated and the 28 labels are read.
     * With false, the existing messages array is refilled, so an earlier call with true is
     * required.
     */
    private void loadMessages(boolean loadLabels) {
        if (loadLabels) {
            messages = new String[236];
            messageFlags = new int[236];

            labels = new String[28];

            DataReader dataReader = openResource("L");
            for (int iterator = 0; iterator < 28; iterator++) {
                labels[iterator] = dataReader.readString();
            }
        } else {
            textSource = null;
        }

        // currentLevel selects which text resource is read: 0, 1, 2, 3 and 5 each map to one
        // language file.
        if (currentLevel == 0) {
            textSource = openResource("T_EN");
        }

        if (currentLevel == 1) {
            textSource = openResource("T_FR");
        }

        if (currentLevel == 2) {
            textSource = openResource("T_DE");
        }

        if (currentLevel == 3) {
            textSource = openResource("T_ES");
        }

        if (currentLevel == 5) {
            textSource = openResource("T_IT");
        }

        // Exactly 236 strings are read in order, so message indices passed to getText must lie
        // between 0 and 235.
        for (int iterator = 0; iterator < 236; iterator++) {
            messages[iterator] = textSource.readString();
        }
    }

    /**
     * -1 means no text and returns the empty string; any other index goes straight into messages.
     */
    private String getText(int index) { //Gets a "lookup" text. For instance, labels.
        String returnText = "";

        if (index == -1) {
            return returnText;
        }

        returnText = messages[index];
        return returnText;
    }

    /**
     * Text that fits within textLimitWidth is drawn as given. Wider text is clipped to the window
     * and its start is moved by scrollOffset, so it slides a whole character at a time because
     * clipText drops characters that begin left of zero.
     */
    private void drawScrollingText(Graphics g, String str, int textCenter, int textY, int spacing, int fontId, int alignment, int limitWidth, int textLimitWidth) {
        int textWidth;
        if ((textWidth = measureWidth(str, 0, true)) > textLimitWidth) {
            int textCenterX = textCenter + (textWidth >> 1);
            if (frameCounter != counter3) {
                counter3 = frameCounter;
                // After the pause, the offset moves by scrollStep on each new frame. It reverses
                // once the text has moved past its end by two large line heights, or past its
                // start by one, and then pauses again.
                if (scrollDelay++ > scrollPause) {
                    scrollOffset -= scrollStep;
                    if ((scrollStep > 0 && scrollOffset < -(textWidth - textLimitWidth + (largeLineHeight << 1))) || (scrollStep < 0 && scrollOffset > largeLineHeight)) {
                        scrollStep = -scrollStep;
                        scrollDelay = 0;
                    }
                }
            }

            // The visible slice is re-centered on the point where the full text's center would be.
            String str1 = clipText(str, scrollOffset, 0, 0, textLimitWidth - largeLineHeight);
            drawText(g, str1, textCenterX - (measureWidth(str1, 0, true) >> 1), textY, 0, 0, alignment, 0);
            return;
        }
        drawText(g, str, textCenter, textY, 0, 0, alignment, 0);
    }

    /**
     * fontId above 4 selects the small font, with the alternate sheet only for 12 and 20. fontId 4
     * or below selects the large font, with the main sheet only for 0. Each glyph is drawn by
     * clipping to one cell and drawing the whole sheet shifted so that glyph lands in the clip.
     */
    public final void drawText(Graphics g, String str, int x, int y, int spacing, int fontId, int alignment, int limitWidth) {
        Image fontImage = smallFontImage; //small font (default)
        byte charHeight = smallLineHeight; //small (default)
        byte[] charSizes = smallCharWidths; //small
        short[] charY = smallCharY; //small
        int currentY = y;
        int strLen;
        if ((strLen = str.length()) <= 0) {
            return;
        }
        byte cellWidth = smallCellWidth;
        short[] charX = smallCharX; //small

        if (fontId > 4) { //is small font
            if ((fontId == 12) || (fontId == 20)) { //alternate small font image
                fontImage = smallFontAltImage;
            }
        } else { //Large font
            charHeight = largeLineHeight;
            charSizes = largeCharWidths;
            charY = largeCharY;
            if (fontId == 0) {
                fontImage = largeFontImage;
            } else {
                fontImage = largeFontAltImage;
            }

            cellWidth = largeCellWidth;
            charX = largeCharX;

        }

        // Pen position and spacing are kept in 20.12 fixed point so that justified gaps can be
        // fractional.
        int charSpacing = spacing << 12;

        // Alignment 1 and 2 only shift the start by half or all of limitWidth; they do not
        // subtract the text width.
        if (alignment == 1) {
            //Center
            x += limitWidth >> 1;
        } else if (alignment == 2) {
            //Right
            x += limitWidth;
        } else if (alignment == 3 && strLen > 1 && (charSpacing += (limitWidth << 12) / (strLen - 1)) < 0) {
            // Justify spreads limitWidth across the gaps. For example, limitWidth 60 with 4
            // characters adds (60<<12)/3, which is 20 pixels per gap. A negative total gap falls
            // back to 0.
            charSpacing = 0;
        }

        int offset = x << 12; //x position in 20.12 fixed point

        int c = 0;

        while (c < strLen) {
            int chr = str.charAt(c) & 0xff;

            //Draw actual character
            int renderX = offset >> 12;
            g.setClip(renderX, y, cellWidth, charHeight);
            // Anchor 20 is TOP|LEFT in MIDP Graphics. The clip set just above limits what is
            // painted to the one glyph cell.
            g.drawImage(fontImage, renderX - charX[chr], currentY - charY[chr], 20);

            // The pen advances by the glyph width plus the per-character spacing, both in fixed
            // point.
            offset += (charSizes[chr] << 12) + charSpacing;

            c++;
        }
    }

    /**
     * The high bits of the message flags (flags >> 8) give the per-character spacing. Font id 8
     * makes wrapText use the small font widths.
     */
    private String[] wrapLabel(int index, int width, int font) {
        int flags;
        int spacing = (flags = messageFlags[index]) >> 8;

        String as[] = wrapText(getText(index), 0x1f40, 8, spacing);

        return as;
    }

    /**
     * Runs the same break rules twice: first to count lines so the array can be sized, then to
     * collect them. Fonts below 8 use the large widths. A break happens at the last space once the
     * width passes limitWidth, or at a "\N" pair, whose two characters are skipped. The last
     * character always closes the final line.
     */
    public final String[] wrapText(String text, int limitWidth, int fontId, int spacing) { //Returns an array of wrapped lines
        wrapLineIndex = 0;
        byte[] charSizes = smallCharWidths; //Font

        if (fontId < 8) {
            //Uses the large font
            charSizes = largeCharWidths;
        }

        //First pass: count the lines
        int charWidth;
        int width = 0;
        int pos = 0;
        int lineCount = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        String s = text;
        int textLen = s.length();
        boolean lineBreak = false;

        while (pos < textLen) {
            char c1 = s.charAt(pos);

            charWidth = charSizes[c1 & 0xff];

            if (c1 == ' ') {
                // When a second space is reached and the running width is over the limit, the scan
                // jumps back to the remembered space and restarts the width there, so the line
                // ends before the word that overflowed.
                if (lastSpace != -1) {
                    if (width > limitWidth) {
                        lineBreak = true;
                        pos = lastSpace;
                        width = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = pos;
                        widthAtSpace = width;
                    }
                } else {
                    lastSpace = pos;
                    widthAtSpace = width;
                }
            } else if (pos == textLen - 1) {
                if (lastSpace != -1 && width + charWidth > limitWidth) {
                    lineBreak = true;
                    pos = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (c1 == '\\' && pos < textLen - 1 && s.charAt(pos + 1) == 'N') { //"\N" forces a new line
                if (width > limitWidth && lastSpace != -1) {
                    lineBreak = true;
                    pos = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                } else {
                    lineBreak = true;
                    pos++;
                    lastSpace = -1;
                }
            }

            if (!lineBreak && pos != textLen - 1) {
                width += charWidth;
            } else {
                lineCount++;
                lineBreak = false;
                width = 0;
            }

            // spacing is added once per character, including the characters that trigger a break.
            width += spacing;

            pos++;
        }

        //Second pass: build the lines
        String as[] = new String[lineCount];
        int lineWidth = 0;
        int nextLineStart = 0;
        int spaceIndex = -1;
        int spaceWidth = 0;
        int lineIndex = 0;
        String line = "";
        int breakLine = 0;
        int lineStart = 0;

        int pos2 = 0;

        while (pos2 < textLen) {
            char c2 = s.charAt(pos2);
            int limit = charSizes[c2 & 0xff];
            if (c2 == 32) {
                if (spaceIndex != -1) {
                    if (lineWidth > limitWidth) {
                        breakLine = 1;
                        // The line is cut just before the break space, relative to where this line
                        // began. For example, with lineStart 0 and spaceIndex 2, "ab cd" becomes
                        // substring(0, 2), which is "ab".
                        int lineEnd = spaceIndex - 1;
                        nextLineStart = spaceIndex + 1;
                        pos2 = spaceIndex;
                        lineWidth = spaceWidth;
                        spaceIndex = -1;
                        line = line.substring(0, lineEnd - lineStart + 1);
                    } else {
                        spaceIndex = pos2;
                        spaceWidth = lineWidth;
                    }
                } else {
                    spaceIndex = pos2;
                    spaceWidth = lineWidth;
                }
            } else if (pos2 == textLen - 1) {
                if (spaceIndex != -1 && lineWidth + limit > limitWidth) {
                    breakLine = 1;
                    int lineEnd = spaceIndex - 1;
                    nextLineStart = spaceIndex + 1;
                    pos2 = spaceIndex;
                    lineWidth = spaceWidth;
                    spaceIndex = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
            } else if (c2 == 92 && pos2 < textLen - 1 && s.charAt(pos2 + 1) == 78) { //"\N" forces a new line
                if (lineWidth > limitWidth && spaceIndex != -1) {
                    breakLine = 1;
                    int lineEnd = spaceIndex - 1;
                    nextLineStart = spaceIndex + 1;
                    pos2 = spaceIndex;
                    lineWidth = spaceWidth;
                    spaceIndex = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                } else {
                    breakLine = 1;
                    // The next line starts after the two characters of "\N", and pos2 is moved
                    // past the 'N'.
                    nextLineStart = pos2 + 2;
                    pos2++;
                    spaceIndex = -1;
                }
            }

            //Checks for line ending
            if (breakLine != 0 || pos2 == textLen - 1) {//Yes
                // On a break the triggering character is not part of the line; at the end of the
                // text it is appended first.
                if (breakLine == 0) {
                    line = (new StringBuffer()).append(line).append(c2).toString();
                }
                as[lineIndex++] = line;
                lineWidth = 0;
                breakLine = 0;
                lineStart = nextLineStart;
                line = "";
            } else { //No
                line = (new StringBuffer()).append(line).append(c2).toString();
                lineWidth += limit;
            }

            //Add spacing
            lineWidth += spacing;

            pos2++;
        }

        return as;
    }

    /**
     * Sums the glyph widths and adds extraSpacing between characters. For example, widths 5 and 6
     * with spacing 1 give 12. An empty string returns -extraSpacing.
     */
    public final int measureWidth(String text, int extraSpacing, boolean isLarge) {
        int len;
        int textWidth = ((len = text.length()) - 1) * extraSpacing;

        if (isLarge) {
            int index = 0;
            while (index < len) {
                textWidth += largeCharWidths[text.charAt(index) & 0xff];
                index++;
            }
        } else {
            int index = 0;
            while (index < len) {
                textWidth += smallCharWidths[text.charAt(index) & 0xff];
                index++;
            }
        }

        return textWidth;
    }

    /**
     * x is the start offset: characters whose running x is still negative are skipped. y is added
     * to each glyph width as spacing. Characters are then taken until widthLimit runs out. For
     * example, with 6-pixel glyphs and x = -10, the first two start at -10 and -4 and are dropped,
     * and the third starts at 2 and is kept.
     */
    public final String clipText(String str, int x, int y, int orientation, int widthLimit) {
        byte[] charSizes = smallCharWidths; //Default font

        int len;
        if ((len = str.length()) <= 0) {
            return "";
        }

        String text = "";

        if (orientation <= 4) { //Font ids up to 4 use the large font
            charSizes = largeCharWidths; //Large font
        }

        int i = 0;

        while (i < len) {
            char c;
            int charWidth = charSizes[(c = str.charAt(i)) & 0xff] + y;
            if (x >= 0) {
                // widthLimit is used up as characters are accepted, and the text collected so far
                // is returned as soon as the next character would not fit.
                if ((widthLimit -= charWidth) < 0) {
                    return text;
                }
                text = (new StringBuffer()).append(text).append(c).toString();
            }
            x += charWidth;

            i++;
        }

        return text;
    }

    /**
     * Uses the same running-offset rule as clipText. With 6-pixel glyphs and x = -10, the offsets
     * are -10, -4 and 2, so it returns 2.
     */
    public final int findCharAt(String str, int x, int y, int orientation) {
        //Returns the first non-negative running x offset, or 0 if there is none.
        byte[] charSizes = smallCharWidths;

        int len;
        if ((len = str.length()) <= 0) {
            return 0;
        }

        if (orientation <= 4) { //Font ids up to 4 use the large font
            charSizes = largeCharWidths;
        }

        for (int i = 0; i < len; i++) {
            char c;
            int charWidth = charSizes[(c = str.charAt(i)) & 0xff] + y;

            // A non-negative starting x returns at once, on the first character, without adding
            // any width.
            if (x >= 0) {
                return x;
            }
            x += charWidth;
        }

        return 0;
    }

}
