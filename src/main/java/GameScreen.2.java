/*
 * Renders text from a bitmap font by clipping each glyph's cell out of a shared font image, and
 * measures, clips and word-wraps strings with the same width table. It also builds the pause menu,
 * reorders seats and settles rounds. wrapLines lays out on-screen text and also cuts achievement
 * log entries at the first \N marker. reorderSeats either rearranges the seat order kept in
 * matchIndex and isLocked, or picks four cards and credits their weights to the two sides. When
 * attemptCount is 14 it hands those totals to scoreRound, which updates per-side totals, the
 * head-to-head grid and achievement flags saved through settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text drawing and line wrapping, round scoring, the pause menu and seat ordering of GameScreen.
// Members used here but declared elsewhere in the class:
//   private void setTitle(int leftId, int rightId, int centerId, boolean dirty)
//   private String getString(int id)
//   private void stopCurrent()
public final class GameScreen extends BaseCanvas {

    private boolean inGame;
    private int mode;
    private Image fontImage;
    private Image altFontImage;
    /**
     * Width of each glyph, indexed by the low byte of a character; drawText and every measuring
     * and wrapping method here read this same table, so their results agree.
     */
    private byte[] charWidths;
    /**
     * Left and top position of each glyph inside the font image; drawText shifts the whole image
     * by these so the glyph lands in the clip cell.
     */
    private short[] charOffsetX;
    /**
     * Width of the clip cell used for each character; lineHeight is its height.
     */
    private byte clipWidth;
    public byte lineHeight;
    private short[] charOffsetY;
    /**
     * Per-row packed value whose bits above the low eight give the letter gap that wrapRow passes
     * to wrapLines.
     */
    private int[] rowInfo;
    private int lineHeight2;
    private int sideMargin;
    /**
     * Color codes filled in step with the item list built by buildMenu, so it needs room for at
     * least four entries.
     */
    private int[] itemColors;
    private int returnState;
    private boolean dialogFlag;
    private int phase;
    private int choiceIndex;
    private int level;
    private int[] cardValues;

    private int currentSeat;
    private int charIndex;
    /**
     * Seat order of four seat numbers; isLocked follows its positions, while isAvailable is
     * indexed by seat number.
     */
    private int[] matchIndex = new int[4];
    private boolean debugOn = false;
    private boolean changedFlag = false;
    private boolean hasError = false;
    private int[] itemSlots = new int[4];
    private int[] altSlots = new int[4];
    private int[] assignedSlots = new int[4];
    private static final byte[] charCodes;
    /**
     * Per-index counters updated by scoreRound for levels 55 and below; countsA plays the same
     * role above 55, as colTotals and colMarks do for point differences.
     */
    private int[] costs = new int[8];
    private int[] colTotals = new int[8];
    private int[] countsA = new int[8];
    private int[] colMarks = new int[8];
    /**
     * leftTotal and dropDelay collect pick weights for the charIndex side and the other side;
     * lastLeftTotal and clearDelay are the copies scoreRound compares.
     */
    private int leftTotal = 0;
    private int dropDelay = 0;
    private int lastLeftTotal = 0;
    private int clearDelay = 0;
    private static final byte[] charMap;
    private int lastIndex;
    private int attemptCount;
    private int[] boardCells = new int[78];
    private int[] cardOwners = new int[4];
    /**
     * Head-to-head totals: [a][b] holds points scored by the charIndex side against the lastIndex
     * side across rounds.
     */
    private int[][] gridValues = new int[8][8];
    private int[] bonusValues = new int[6];
    private int[] groupOf = new int[4];
    private boolean declarerIsPlayer = false;
    private int[] bonusA = new int[7];
    private int[] bonusB = new int[7];
    /**
     * Flag i is stored as bit i of settings[265].
     */
    private boolean[] achievements = new boolean[8];
    private int cardsPlayed = 0;
    private String achievementLog = "";
    private boolean[] isLocked = new boolean[4];
    private boolean[] isAvailable = new boolean[4];
    private byte defaultSoftKey = 4;
    private byte alignment2 = 0;

    /**
     * Each character is drawn by clipping to a clipWidth by lineHeight cell at the pen position
     * and drawing the whole font image shifted by that glyph's offsets, so only the glyph shows.
     * spacing is extra pixels between letters, fontId chooses the font, and
     * align chooses where the pen starts. An empty string draws nothing.
     */
    public final void drawText(Graphics g, String s, int x, int y, int fontId, int spacing, int align, int maxWidth) {
        Image font = this.fontImage;
        byte h = this.lineHeight;
        byte[] wid = this.charWidths;
        short[] oy = this.charOffsetY;
        int baseY = y;
        int len = s.length();
        if (len <= 0) return;
        byte w = this.clipWidth;
        short[] ox = this.charOffsetX;
        // Values up to 4 are raised by 16, so 4, 12 and 20 select the alternate font image; any
        // other value keeps the normal one.
        if (fontId <= 4) fontId += 16;
        if (fontId == 12 || fontId == 20) font = this.altFontImage;
        // pen position and extra spacing are kept in 20.12 fixed point
        int extra = (spacing << 12);
        // Center (1) starts the pen at the middle of maxWidth and right (2) at its end; neither
        // subtracts the text width. Justify (3) spreads maxWidth over the len-1 gaps, e.g. 20 over
        // five letters adds 20/4 = 5 px per gap; a negative sum is clamped to 0, and a single
        // letter gets no spread.
        if (align == 1) { x = x + (maxWidth >> 1); }
        else if (align == 2) { x += maxWidth; }
        else if (align == 3 && len > 1 && (extra += (maxWidth << 12) / (len - 1)) < 0) extra = 0;
        int cx = x << 12;
        for (int i = 0; i < len; i++) {
            // Only the low byte of each character is used, so every glyph table needs 256 entries.
            char ch = (char) (s.charAt(i) & 255);
            int drawX = cx >> 12;
            g.setClip(drawX, y, w, h);
            g.drawImage(font, drawX - ox[ch], baseY - oy[ch], Graphics.TOP | Graphics.LEFT);
            // Advancing in fixed point stops fractional justify spacing from being lost at each
            // letter; the fraction shows as an occasional gap one pixel wider.
            cx += (wid[ch] << 12) + extra;
        }
    }

    /**
     * Wraps the text of string index at a width of 8000, using rowInfo[index] >> 8 as the letter
     * gap, so lines break at \N markers unless a line grows past 8000 pixels.
     */
    private String[] wrapRow(int index, int outline, int maxWidth) {
        int packed = this.rowInfo[index];
        return this.wrapLines(getString(index), 8000, packed >> 8);
    }

    /**
     * Splits text into lines, breaking at the last space before the width passes maxWidth, or at the
     * two-character marker backslash-N, which is dropped. Width counts each glyph plus gap. The
     * two passes make the same decisions: one sizes the array and the other fills it, so a change
     * to one must be mirrored in the other or the array is overfilled or left short. A word wider
     * than maxWidth is never split.
     */
    public final String[] wrapLines(String text, int maxWidth, int gap) {
        byte[] wid = this.charWidths;
        int len = text.length();
        int line = 0;
        int lastSpace = -1;
        int lastSpaceW = 0;
        int count = 0;
        boolean splitFlag = false;
        // first pass: count the lines
        for (int j = 0; j < len; j++) {
            char ch = text.charAt(j);
            byte cw = wid[ch & 255];
            if (ch == ' ') {
                if (lastSpace != -1) {
                    // Width passed maxWidth since the previous space: rewind to that space so the word
                    // after it starts the next line; the loop increment resumes just after the
                    // space.
                    if (line > maxWidth) {
                        splitFlag = true;
                        j = lastSpace;
                        line = lastSpaceW;
                        lastSpace = -1;
                    } else {
                        lastSpace = j;
                        lastSpaceW = line;
                    }
                } else { lastSpace = j; lastSpaceW = line; }
            } else if (j == len - 1) {
                // At the last letter, break at the last space only if this letter would push the
                // width past maxWidth; otherwise the end of text closes the final line below.
                if (lastSpace != -1 && line + cw > maxWidth) {
                    splitFlag = true;
                    j = lastSpace;
                    line = lastSpaceW;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && j < len - 1 && text.charAt(j + 1) == 'N') {
                // A backslash followed by N forces a break; if the width already passed maxWidth,
                // break at the earlier space first and meet the marker again on the next line,
                // otherwise j++ skips the N.
                if (line > maxWidth && lastSpace != -1) {
                    splitFlag = true;
                    j = lastSpace;
                    line = lastSpaceW;
                    lastSpace = -1;
                } else {
                    splitFlag = true;
                    j++;
                    lastSpace = -1;
                }
            }
            int next;
            if (!splitFlag && j != len - 1) {
                next = line + cw;
            } else {
                // Every break and the end of the text add a line; the new line starts at width 0
                // plus the gap.
                count++;
                next = 0;
                splitFlag = false;
            }
            line = next + gap;
        }
        // second pass: collect the lines
        String[] lines = new String[count];
        // Example: widths 4, gap 1, maxWidth 12, "ab cd": at 'd' the width is 20 and 20+4 > 12, so it
        // rewinds to the space at index 2 and counts "ab", then counts "cd" at the end; this pass
        // then yields {"ab", "cd"}.
        int lw = 0;
        int lineStart = 0;
        int nextStart = 0;
        int prevSpace = -1;
        int prevSpaceW = 0;
        int ci = 0;
        String current = "";
        boolean split = false;
        for (int pos = 0; pos < len; pos++) {
            char ch = text.charAt(pos);
            byte cw = wid[ch & 255];
            if (ch == ' ') {
                if (prevSpace != -1) {
                    if (lw > maxWidth) {
                        split = true;
                        int tailIdx = prevSpace - 1;
                        nextStart = prevSpace + 1;
                        pos = prevSpace;
                        lw = prevSpaceW;
                        prevSpace = -1;
                        // current holds everything since lineStart, including the space and the
                        // word after it; keeping prevSpace - lineStart characters ends the line just
                        // before the space.
                        current = current.substring(0, tailIdx - lineStart + 1);
                    } else { prevSpace = pos; prevSpaceW = lw; }
                } else { prevSpace = pos; prevSpaceW = lw; }
            } else if (pos == len - 1) {
                if (prevSpace != -1 && lw + cw > maxWidth) {
                    split = true;
                    int tailIdx = prevSpace - 1;
                    nextStart = prevSpace + 1;
                    pos = prevSpace;
                    lw = prevSpaceW;
                    prevSpace = -1;
                    current = current.substring(0, tailIdx - lineStart + 1);
                }
            } else if (ch == '\\' && pos < len - 1 && text.charAt(pos + 1) == 'N') {
                if (lw > maxWidth && prevSpace != -1) {
                    split = true;
                    int tailIdx = prevSpace - 1;
                    nextStart = prevSpace + 1;
                    pos = prevSpace;
                    lw = prevSpaceW;
                    prevSpace = -1;
                    current = current.substring(0, tailIdx - lineStart + 1);
                } else {
                    split = true;
                    // The next line starts at pos + 2 and neither the backslash nor the N is
                    // appended.
                    nextStart = pos + 2;
                    pos++;
                    prevSpace = -1;
                }
            }
            int next;
            if (!split && pos != len - 1) {
                current = current + ch;
                next = lw + cw;
            } else {
                // At the last character with no break, the character still belongs to the current
                // line.
                if (!split) current = current + ch;
                lines[ci++] = current;
                next = 0;
                split = false;
                lineStart = nextStart;
                current = "";
            }
            lw = next + gap;
        }
        return lines;
    }

    /**
     * Sum of glyph widths plus extra for each of the len - 1 gaps, e.g. "abc" with widths 4 and
     * extra 1 gives 14; an empty string returns -extra.
     */
    public final int measureText(String text, int extra) {
        byte[] wid = this.charWidths;
        int len = text.length();
        int total = (len - 1) * extra;
        for (int i = 0; i < len; i++) total += wid[text.charAt(i) & 255];
        return total;
    }

    /**
     * Returns the part of text visible when the first letter starts at overshoot, negative when
     * scrolled left, with at most maxAllowed pixels to spend. Letters starting left of 0 are
     * skipped for free; visible ones each spend width plus gap, and the first that overdraws the
     * budget ends the result. Example: overshoot -5, widths 4, gap 1, budget 10 keeps the second
     * and third letters.
     */
    public final String clipText(String text, int overshoot, int gap, int actual, int maxAllowed) {
        byte[] wid = this.charWidths;
        int len = text.length();
        if (len <= 0) return "";
        String result = "";
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int cw = wid[ch & 255];
            int advance = cw + gap;
            if (overshoot >= 0) {
                if ((maxAllowed -= advance) < 0) break;
                result = result + ch;
            }
            overshoot += advance;
        }
        return result;
    }

    /**
     * Returns the pen position of the first letter that starts at or right of 0, given the first
     * starts at x. Example: x -7, advance 5: the third letter starts at 3, so 3 is returned; with
     * only two letters, or empty text, the result is 0.
     */
    public final int findBreak(String text, int x, int gap, int maxWidth) {
        byte[] wid = this.charWidths;
        int len = text.length();
        if (len <= 0) return 0;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            int cw = wid[ch & 255];
            int advance = cw + gap;
            if (x >= 0) return x;
            x += advance;
        }
        return 0;
    }

    /**
     * Settles a round only in phase 4 by comparing lastLeftTotal, the charIndex side, with
     * clearDelay, the lastIndex side. The winner's column total gains the difference, the loser's
     * loses it, and the winner's counter gains 2; a tie gives each side's counter 1. Both scores
     * then go into gridValues, and above the level threshold the side ahead in that running
     * head-to-head gets one more. Always returns 0.
     */
    private int scoreRound() {
        if (this.phase != 4) return 0;
        if (this.lastLeftTotal > this.clearDelay) {
            // In gameMode 16, a win when declarerIsPlayer is false unlocks flag 1 once, appending
            // the first line of its text and a \N marker to achievementLog, then rewrites all
            // flags as a bitmask, e.g. flags 1 and 4 give 18.
            if (this.gameMode == 16 && !this.declarerIsPlayer) {
                int bits = 0;
                for (int ai = 0; ai < this.achievements.length; ai++) {
                    if (ai == 1 && !this.achievements[ai]) {
                        this.achievements[ai] = true;
                        this.achievementLog = this.achievementLog + wrapLines(getString(166), 8000, -1)[0] + "\\N";
                    }
                    if (this.achievements[ai]) bits |= (1 << ai);
                }
                // store the achievement bits and persist them
                super.settings[265] = bits;
                this.saveSettings();
            }
            // A win while declarerIsPlayer is set counts in cardsPlayed, which is copied into
            // settings[270] and saved.
            if (this.declarerIsPlayer) {
                this.cardsPlayed++;
                super.settings[270] = this.cardsPlayed;
                this.saveSettings();
            }
            int diff = this.lastLeftTotal - this.clearDelay;
            int a = this.charIndex;
            int b = this.lastIndex;
            int threshold = 27;
            // From level 62, a and b become the positions of charIndex and lastIndex in groupOf,
            // and the threshold rises with level to 63, 67 or 68. Levels 56–61 use positions in
            // bonusValues with threshold 58, and lower levels use the raw indexes with 27.
            // Example: level 64 has threshold 63, so the extra point applies; level 62 does not.
            if (this.level > 61) {
                a = -1; b = -1;
                if (this.level > 67) threshold = 68;
                else if (this.level > 66) threshold = 67;
                else threshold = 63;
                for (int i = 0; i < this.groupOf.length; i++) {
                    if (this.groupOf[i] == this.charIndex) a = i;
                    if (this.groupOf[i] == this.lastIndex) b = i;
                }
            } else if (this.level > 55) {
                a = -1; b = -1; threshold = 58;
                for (int i = 0; i < this.bonusValues.length; i++) {
                    if (this.bonusValues[i] == this.charIndex) a = i;
                    if (this.bonusValues[i] == this.lastIndex) b = i;
                }
            }
            // Above level 55 the colMarks/countsA pair replaces colTotals/costs; the same split
            // holds for the extra point below.
            boolean large = this.level > 55;
            if (large) { this.colMarks[this.charIndex] += diff; this.colMarks[this.lastIndex] -= diff; this.countsA[this.charIndex] += 2; }
            else { this.colTotals[this.charIndex] += diff; this.colTotals[this.lastIndex] -= diff; this.costs[this.charIndex] += 2; }
            // [a][b] collects what the a side scored against b and [b][a] the reverse, so each
            // round keeps the pair comparable.
            this.gridValues[a][b] += this.lastLeftTotal;
            this.gridValues[b][a] += this.clearDelay;
            if (this.level > threshold) {
                if (this.gridValues[a][b] > this.gridValues[b][a]) {
                    if (large) this.countsA[a]++; else this.costs[a]++;
                    // Flag 4 is unlocked once, in gameMode 16, when the charIndex side leads the
                    // head-to-head after a round it won.
                    if (this.gameMode == 16 && !this.achievements[4]) {
                        int bits = 0;
                        this.achievements[4] = true;
                        this.achievementLog = this.achievementLog + wrapLines(getString(169), 8000, -1)[0] + "\\N";
                        for (int ai = 0; ai < this.achievements.length; ai++) {
                            if (this.achievements[ai]) bits |= (1 << ai);
                        }
                        super.settings[265] = bits;
                        this.saveSettings();
                    }
                } else if (this.gridValues[a][b] < this.gridValues[b][a]) {
                    if (large) this.countsA[b]++; else this.costs[b]++;
                }
            }
        } else if (this.lastLeftTotal < this.clearDelay) {
            // Mirror of the win case with the lastIndex side ahead; no achievements are touched
            // here.
            int diff = this.clearDelay - this.lastLeftTotal;
            int a = this.charIndex;
            int b = this.lastIndex;
            int threshold = 27;
            if (this.level > 61) {
                a = -1; b = -1;
                if (this.level > 67) threshold = 68;
                else if (this.level > 66) threshold = 67;
                else threshold = 63;
                for (int i = 0; i < this.groupOf.length; i++) {
                    if (this.groupOf[i] == this.charIndex) a = i;
                    if (this.groupOf[i] == this.lastIndex) b = i;
                }
            } else if (this.level > 55) {
                a = -1; b = -1; threshold = 58;
                for (int i = 0; i < this.bonusValues.length; i++) {
                    if (this.bonusValues[i] == this.charIndex) a = i;
                    if (this.bonusValues[i] == this.lastIndex) b = i;
                }
            }
            boolean large = this.level > 55;
            if (large) { this.colMarks[this.charIndex] -= diff; this.colMarks[this.lastIndex] += diff; this.countsA[this.lastIndex] += 2; }
            else { this.colTotals[this.charIndex] -= diff; this.colTotals[this.lastIndex] += diff; this.costs[this.lastIndex] += 2; }
            this.gridValues[a][b] += this.lastLeftTotal;
            this.gridValues[b][a] += this.clearDelay;
            if (this.level > threshold) {
                if (this.gridValues[a][b] > this.gridValues[b][a]) {
                    if (large) this.countsA[a]++; else this.costs[a]++;
                } else if (this.gridValues[a][b] < this.gridValues[b][a]) {
                    if (large) this.countsA[b]++; else this.costs[b]++;
                }
            }
        } else if (this.lastLeftTotal == this.clearDelay) {
            boolean large = this.level > 55;
            if (large) { this.countsA[this.lastIndex]++; this.countsA[this.charIndex]++; }
            else { this.costs[this.lastIndex]++; this.costs[this.charIndex]++; }
            int a = this.charIndex;
            int b = this.lastIndex;
            int threshold = 27;
            if (this.level > 61) {
                a = -1; b = -1;
                if (this.level > 67) threshold = 68;
                else if (this.level > 66) threshold = 67;
                else threshold = 63;
                for (int i = 0; i < this.groupOf.length; i++) {
                    if (this.groupOf[i] == this.charIndex) a = i;
                    if (this.groupOf[i] == this.lastIndex) b = i;
                }
            } else if (this.level > 55) {
                a = -1; b = -1; threshold = 58;
                for (int i = 0; i < this.bonusValues.length; i++) {
                    if (this.bonusValues[i] == this.charIndex) a = i;
                    if (this.bonusValues[i] == this.lastIndex) b = i;
                }
            }
            // A tie adds the same 45 to both grid cells, so the head-to-head order is unchanged
            // and only an earlier lead can earn the extra point.
            int scoreVal = 45;
            this.gridValues[a][b] += scoreVal;
            this.gridValues[b][a] += scoreVal;
            if (this.level > threshold) {
                if (this.gridValues[a][b] > this.gridValues[b][a]) {
                    if (large) this.countsA[a]++; else this.costs[a]++;
                } else if (this.gridValues[a][b] < this.gridValues[b][a]) {
                    if (large) this.countsA[b]++; else this.costs[b]++;
                }
            }
        }
        return 0;
    }

    /**
     * Stops whatever is current, then lays out three or four items, counted one per step, with
     * itemColors filled alongside. The second item appears only when needNew is true. The third
     * label depends on state: outside a game a two-part label, mode 1 or modes 2–3 their own text,
     * and any other mode an empty label.
     */
    private void buildMenu(boolean needNew) {
        int count = 0;
        this.stopCurrent();
        count++;
        if (needNew) count++;
        count++;
        count++;
        String[] items = new String[count];
        int i = 0;
        items[i] = getString(117); this.itemColors[i++] = 11;
        if (needNew) { items[i] = getString(122); this.itemColors[i++] = 53; }
        String label = "";
        if (!this.inGame) label = getString(11) + " " + getString(14);
        else if (this.mode == 1) label = getString(12);
        else if (this.mode == 2 || this.mode == 3) label = getString(13);
        items[i] = label; this.itemColors[i++] = 6;
        items[i] = getString(22); this.itemColors[i] = 8;
        // The box starts one and a half margins in and two line heights down, and is three margins
        // narrower and four line heights shorter than the screen, e.g. margin 8 on a 176-wide
        // screen gives x 12 and width 152.
        this.initLayout(this.sideMargin + (this.sideMargin >> 1), this.lineHeight2 << 1,
            this.screenWidth - (this.sideMargin << 1) - this.sideMargin, this.screenHeight - (this.lineHeight2 << 2),
            items, 7, -1, this.alignment2, this.defaultSoftKey, 1,
            this.returnState, 0, false);
        this.setTitle(-1, -1, -1, false);
        this.dialogFlag = true;
    }

    /**
     * Outside phases 3 to 6, or when changedFlag or hasError is set, rewrites the seat order;
     * otherwise it plays out a pick of four cards. Phase 2 takes precedence over hasError, and
     * hasError over changedFlag.
     */
    private void reorderSeats(boolean isLead) {
        if (this.phase != 3 && this.phase != 4 && this.phase != 5 && this.phase != 6 || this.changedFlag || this.hasError) {
            if (this.phase == 2) {
                // The current seat goes last and the others follow it in turn, e.g. seat 1 gives
                // 2, 3, 0, 1.
                this.matchIndex[3] = this.currentSeat;
                for (int i = 0; i < 3; i++) this.matchIndex[i] = (this.currentSeat + 1 + i) % 4;
            } else if (this.hasError) {
                // move the current seat to the end of the order
                for (int i = 0; i < this.matchIndex.length - 1; i++) {
                    // Each swap carries the seat one place back, and its lock there becomes true.
                    // Setting i = 0 restarts the scan at 1 after the increment, which still finds
                    // the seat at its new place. Example: 1, 2, 3, 0 with current seat 1 ends as
                    // 2, 3, 0, 1.
                    if (this.matchIndex[i] == this.currentSeat) {
                        this.matchIndex[i] = this.matchIndex[i + 1];
                        this.matchIndex[i + 1] = this.currentSeat;
                        this.isLocked[i] = this.isLocked[i + 1];
                        this.isLocked[i + 1] = true;
                        i = 0;
                    }
                }
            } else if (this.changedFlag) {
                // Stable reorder, with -2 marking an empty place. First come the unlocked entries
                // whose seat is available, in their old order; the rest fill the remaining places,
                // and only the place at count-1 keeps its old lock. Example: order 0, 1, 2, 3,
                // locks F, T, F, F, seat 2 unavailable gives 0, 3, 1, 2 with only the third
                // locked.
                int[] newOrder = new int[4];
                boolean[] newLock = new boolean[4];
                boolean[] avail = new boolean[4];
                for (int i = 0; i < avail.length; i++) { newOrder[i] = -2; avail[i] = true; }
                for (int i = 0; i < newOrder.length; i++) {
                    for (int j = 0; j < this.isLocked.length; j++) {
                        if (avail[j] && !this.isLocked[j] && this.isAvailable[this.matchIndex[j]]) {
                            newLock[i] = this.isLocked[j];
                            newOrder[i] = this.matchIndex[j];
                            avail[j] = false;
                            break;
                        }
                    }
                }
                int count = 0;
                for (int i = 0; i < this.isAvailable.length; i++) if (this.isAvailable[i]) count++;
                for (int i = 0; i < newOrder.length; i++) {
                    for (int j = 0; j < this.isLocked.length; j++) {
                        if (!avail[j] || newOrder[i] != -2) continue;
                        if (i == count - 1) newLock[i] = this.isLocked[j];
                        else newLock[i] = false;
                        newOrder[i] = this.matchIndex[j];
                        avail[j] = false;
                        break;
                    }
                }
                for (int i = 0; i < newOrder.length; i++) {
                    this.matchIndex[i] = newOrder[i];
                    this.isLocked[i] = newLock[i];
                }
            }
        } else {
            // count is the weight of each pick, 3 for the first down to 0 for the fourth; nothing
            // happens from attemptCount 15 on, and at 14 the alternate slots are used.
            int count = 3;
            if (this.attemptCount >= 15) return;
            int[] cardOrder = new int[4];
            int[] idx = new int[4];
            for (int i = 0; i < 4; i++) {
                int slot = this.itemSlots[i];
                if (this.attemptCount == 14) slot = this.altSlots[i];
                // -1 marks an empty slot, which is never selected.
                if (slot != -1) { cardOrder[i] = slot; idx[i] = i; }
                else { cardOrder[i] = -1; idx[i] = i; }
            }
            boolean[] avail = new boolean[4];
            int[] pick = new int[4];
            int k = 0;
            for (int i = 0; i < avail.length; i++) avail[i] = true;
            for (int i = 0; i < cardOrder.length; i++) {
                int bestCardVal = -1;
                int slotSel = -1;
                int bestCardPos = 0;
                int bestSlot = -1;
                // pick the highest-valued remaining card
                for (int p = 0; p < avail.length; p++) {
                    if (avail[p] && cardOrder[p] != -1) {
                        if (this.cardValues[cardOrder[p]] > bestCardVal) {
                            bestCardVal = this.cardValues[cardOrder[p]];
                            bestCardPos = cardOrder[p];
                            bestSlot = idx[p];
                            slotSel = p;
                        }
                    } else if (cardOrder[p] == -1 && avail[p]) {
                        // An empty slot is closed and the scan restarts; the loop increment
                        // resumes it at 1.
                        avail[p] = false;
                        p = 0;
                    }
                }
                // sometimes take a random card instead
                if ((this.random(100) > bestCardVal || this.random(100) > 80 - (bestCardVal - 60) && i == 0 || (slotSel + this.choiceIndex) % 2 == 0 && i == 0) && !this.debugOn) {
                    int ridx = this.random(4);
                    if (cardOrder[ridx] != -1 && avail[ridx]) {
                        bestCardPos = cardOrder[ridx];
                        bestSlot = idx[ridx];
                        slotSel = ridx;
                    }
                }
                if (slotSel != -1) {
                    avail[slotSel] = false;
                    pick[i] = slotSel;
                }
                // The picked card's board cell and the picking side's total gain the current
                // weight, e.g. picks by charIndex, charIndex, other, other add 5 to leftTotal and
                // 1 to dropDelay.
                if (!isLead || !this.debugOn) {
                    this.boardCells[bestCardPos] += count;
                    if (this.cardOwners[slotSel] == this.charIndex) this.leftTotal += count;
                    else this.dropDelay += count;
                    int owner = -1;
                    // owner is the position in charMap whose code matches the picking seat's entry
                    // in charCodes; it offsets bestCardPos into the bonus tables in steps of 8.
                    for (int mapIdx = 0; mapIdx < charMap.length; mapIdx++) {
                        if (charMap[mapIdx] == charCodes[this.cardOwners[slotSel]]) { owner = mapIdx; break; }
                    }
                    if (this.cardOwners[slotSel] == this.charIndex) {
                        // A bonus counts when the previous pick was by the charIndex side and this
                        // pick still carries weight: bonusA if this pick is also theirs, bonusB
                        // otherwise.
                        if (i > 0 && this.cardOwners[pick[i - 1]] == this.charIndex && count != 0) {
                            this.bonusA[bestCardPos - (owner << 3)]++;
                        }
                    } else if (i > 0 && this.cardOwners[pick[i - 1]] == this.charIndex && count != 0) {
                        this.bonusB[bestCardPos - (owner << 3)]++;
                    }
                    count--;
                    // Since attempts from 15 return early, this runs only at attemptCount 14:
                    // picks are recorded, and after the fourth the totals go to scoreRound, which
                    // acts only in phase 4.
                    if (this.attemptCount >= 14) {
                        this.assignedSlots[i] = bestCardPos;
                        if (i == cardOrder.length - 1) {
                            this.lastLeftTotal = this.leftTotal;
                            this.clearDelay = this.dropDelay;
                            this.scoreRound();
                        }
                    }
                } else if (bestSlot != -1) {
                    // With isLead and debugOn, each pick's seat is written into matchIndex; k
                    // advances only for available seats, so an unavailable seat is overwritten by
                    // the next pick, and currentSeat fills the place when no card is left.
                    this.matchIndex[k] = bestSlot;
                    if (this.isAvailable[bestSlot]) k++;
                } else {
                    this.matchIndex[k] = this.currentSeat;
                }
            }
        }
    }
}
