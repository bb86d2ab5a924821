/*
 * Renders a scrollable table of text cells on a canvas, loads named card values from a resource,
 * and ranks eight entries greedily by cost. The key-driven scroll offsets firstCol and firstRow
 * are changed by updateScroll and then clamped or corrected by paintGrid while it draws. paintGrid
 * sets dialogOpen when a column does not fit, and that flag allows the next rightward scroll step
 * and draws the ">" marker. dialogClosable marks the cached columnWidths as valid. initView or
 * clearCells must clear it before new cell contents are painted, or the old widths are reused.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    private int phase;
    private int level;
    public byte lineHeight;
    private byte gap;
    private int sideMargin;

    /**
     * Compared against cardOwners or colCounts entries to pick which rows get the alternate text
     * style in phases 4 and 6.
     */
    private int charIndex;
    // number of full grid rows that fit in the viewport
    private int visibleCount;
    // first visible grid column
    private int firstCol;
    // first visible grid row
    private int firstRow;
    /**
     * Set by paintGrid when the next column would overflow the table width; read on the following
     * frame to allow a right step and draw ">".
     */
    private boolean dialogOpen;
    /**
     * True once paintGrid has filled columnWidths; while it stays true, widths are not measured
     * again.
     */
    private boolean dialogClosable;

    private Image iconImage;
    // column widths, cached until dialogClosable is cleared
    private int[] columnWidths;
    /**
     * Integer average of the card values read by loadSections.
     */
    private int activeBid;
    /**
     * Ranking values for selectGreedy in updateRanks; colTotals supplies the tie-breaks.
     */
    private int[] costs = new int[8];
    private int[] colTotals = new int[8];
    /**
     * Indexed by grid row in modes 1 and 2 while gameState is 37, so only rows 0 to 3 may reach
     * that branch; colCounts plays the same part for gameState 16.
     */
    private int[] cardOwners = new int[4];
    private int[] colCounts = new int[4];
    /**
     * Replaced by a fresh 6x6 array on every updateRanks call at level 56, so its earlier contents
     * are dropped.
     */
    private int[][] gridValues = new int[8][8];
    /**
     * Receives the indices of the six best-ranked entries.
     */
    private int[] bonusValues = new int[6];
    private String[] cardNames;
    private int[] cardValues;
    /**
     * Row index drawn with the alternate style in phases 2, 3 and 5; -1 matches no row.
     */
    private int focusIndex = -1;


    /**
     * Resets scrolling to the top-left corner, loads the icon strip that modes 1 and 2 draw from,
     * and invalidates the width cache.
     */
    private void initView() {
        this.firstCol = 0;
        this.firstRow = 0;
        this.dialogOpen = false;
        this.iconImage = this.loadImage("CA");
        this.dialogClosable = false;
    }

    /**
     * Clearing the cache flag makes the next paintGrid measure the blank cells again. Blanks get
     * the literal "", which is the same object that "".toString() returns, so paintGrid's
     * reference test skips them as empty.
     */
    private void clearCells(String[][] grid) {
        this.dialogClosable = false;
        int i;
        for (i = 0; i < grid.length; ++i) {
            for (int j = 0; j < grid[i].length; ++j) {
                grid[i][j] = "";
            }
        }
    }

    /**
     * Each branch consumes both its key flag and its action flag, so one press moves exactly one
     * step. The two clamps below only set lower bounds; paintGrid pulls firstRow back when it runs
     * past the end.
     */
    private void updateScroll() {
        if (this.leftAction || this.leftKey) {
            --this.firstCol;
            this.leftKey = false;
            this.leftAction = false;
        }

        // A right step happens only while the last paint found columns that did not fit. This is
        // the only upper bound on firstCol.
        if ((this.rightAction || this.rightKey) && this.dialogOpen) {
            ++this.firstCol;
            this.rightKey = false;
            this.rightAction = false;
        }

        if (this.upAction || this.upKey) {
            --this.firstRow;
            this.upKey = false;
            this.upAction = false;
        }

        if (this.downAction || this.downKey) {
            ++this.firstRow;
            this.downKey = false;
            this.downAction = false;
        }

        if (this.firstCol < 0) {
            this.firstCol = 0;
        }

        if (this.firstRow < 0) {
            this.firstRow = 0;
        }

    }

    private void paintGrid(Graphics graphics, String[][] grid, int x, int y, int width, int height, boolean boxed, boolean centered, int mode) {
        // Draws a table of text cells column by column; in modes 1 and 2 one column shows icons cut from a strip
        graphics.setColor(7094050);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int maxTextWidth = 0;
        int padding = 2;
        // Wrapping limit for every cell: half the screen minus 10, e.g. 78 pixels on a 176-pixel
        // screen.
        int wrapWidth = (this.screenWidth >> 1) - 10;
        if (mode == 1 || mode == 2) {
            padding = 1;
        }

        // All rows share one height. Each wrapped line after the first adds lineHeight, and the
        // cell with the most lines sets the value. Example: lineHeight
        // 12 with padding 2 gives 16, and a cell that wraps to 3 lines makes it 16 + 24 = 40.
        int rowHeight = this.lineHeight + (padding << 1);
        for (int col = 0; col < grid.length; ++col) {
            for (int row = 0; row < grid[col].length; ++row) {
                if (grid[col][row] != "".toString()) {
                    String[] lines = this.wrapLines(grid[col][row], wrapWidth, -1);
                    for (int line = 0; line < lines.length; ++line) {
                        if (this.lineHeight + (padding << 1) + this.lineHeight * line > rowHeight) {
                            rowHeight = this.lineHeight + (padding << 1) + this.lineHeight * line;
                        }
                    }
                }
            }
        }

        int totalWidth = 0;
        int maxRows = 0;
        int left = x;
        int top = y;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The "<" and ">" markers sit at the vertical middle of the area, raised by half the gap.
        // ">" reflects the overflow found on the previous frame.
        if (this.firstCol > 0) {
            this.drawText(graphics, "<", left, top + (height >> 1) - (this.gap >> 1), 1, 0, 0, 0);
        }

        if (this.dialogOpen) {
            this.drawText(graphics, ">", left + width - this.measureText(">", -1), top + (height >> 1) - (this.gap >> 1), 1, 0, 0, 0);
        }

        // maxRows is the length of the longest column and drives the paging limits below.
        for (int col = 0; col < grid.length; ++col) {
            if (maxRows < grid[col].length) {
                maxRows = grid[col].length;
            }
        }

        // keep the last page full when scrolled past the end
        if (grid[0].length - this.firstRow < height / rowHeight && maxRows * rowHeight > height) {
            // Example: height 100 with rowHeight 20 shows 5 rows. With maxRows 12 and firstRow 9,
            // only 3 rows remain (12 - 9 < 5), so firstRow becomes 12 - 5 = 7. When everything
            // fits, the next branch resets it to 0.
            this.firstRow = maxRows - height / rowHeight;
        } else if (maxRows * rowHeight <= height) {
            this.firstRow = 0;
        }

        // "{" goes above the table when rows are hidden above, and "}" goes below it when rows
        // remain below the visible page.
        if (this.firstRow > 0) {
            this.drawText(graphics, "{", left + (width >> 1) - (this.measureText("{", -1) >> 1), top - 2 - this.gap, 1, 0, 0, 0);
        }

        if (maxRows * rowHeight > height && height / rowHeight + this.firstRow < maxRows) {
            this.drawText(graphics, "}", left + (width >> 1) - (this.measureText("}", -1) >> 1), top + 2 + height, 1, 0, 0, 0);
        }

        // Sums the widths of the columns from firstCol that fit, for horizontal centring.
        // maxTextWidth resets only when a column is accepted, so a rejected column's width carries
        // into the next comparison.
        for (int col = this.firstCol; col < grid.length; ++col) {
            for (int row = 0; row < grid[col].length; ++row) {
                if (grid[col][row] != "".toString()) {
                    String[] lines = this.wrapLines(grid[col][row], wrapWidth, -1);
                    for (int line = 0; line < lines.length; ++line) {
                        if (lines[line] != "" && maxTextWidth < this.measureText(lines[line], -1)) {
                            maxTextWidth = this.measureText(lines[line], -1);
                        }
                    }
                }
            }

            int neededWidth = maxTextWidth + (padding << 1);
            if (totalWidth + neededWidth < width) {
                maxTextWidth = 0;
                totalWidth += neededWidth;
            }
        }

        int originX = left + (width - totalWidth >> 1);
        int columnWidth = 0;
        int widest = 0;
        int offset = 0;
        // Vertical centring applies only when the first column's rows fit. Example: height 100
        // with 3 rows of 20 moves top down by 20.
        if (centered && grid[0].length * rowHeight < height) {
            top += height - grid[0].length * rowHeight >> 1;
        }

        if (!this.dialogClosable) {
            // Column widths are measured once and cached until the cells are cleared
            int availableWidth = this.screenWidth - (this.sideMargin << 1) - 3 - (this.measureText("<", -1) << 1);
            int columnCount = grid.length;
            this.columnWidths = new int[columnCount];
            int[] naturalWidths = new int[columnCount];

            // Columns before firstCol are not measured and keep a natural width of 0. The icon
            // column (column 1 in mode 1, column 0 in mode 2) takes the icon width instead of a
            // text width.
            for (int col = this.firstCol + 1; col < grid.length + 1; ++col) {
                if (col > 0) {
                    for (int row = 0; row < grid[col - 1].length; ++row) {
                        if (grid[col - 1][row] != "".toString()) {
                            String[] lines = this.wrapLines(grid[col - 1][row], wrapWidth, -1);

                            for (int line = 0; line < lines.length; ++line) {
                                if (lines[line] != "") {
                                    int lineWidth = mode == 1 && col - 1 == 1 || mode == 2 && col - 1 == 0 ? this.iconImage.getWidth()
                                            : this.measureText(lines[line], -1);
                                    if (widest < lineWidth) {
                                        widest = lineWidth;
                                    }
                                }
                            }
                        }
                    }

                    columnWidth = widest + (padding << 1);
                    naturalWidths[col - 1] = columnWidth;
                }

                widest = 0;
            }

            int total = 0;
            for (int col = 0; col < columnCount; ++col) {
                total += naturalWidths[col];
                this.columnWidths[col] = -1;
            }

            int spare;
            // Leftover room is split evenly, except in gameState 37 and 16, and any remainder from
            // the division stays unused. Example: available 150 and total 120 over 3 columns adds
            // 10 to each column.
            if ((spare = availableWidth - total) > 0 && this.gameState != 37 && this.gameState != 16) {
                int extra = spare / columnCount;

                for (int col = 0; col < columnCount; ++col) {
                    this.columnWidths[col] = naturalWidths[col];
                    this.columnWidths[col] += extra;
                }
            } else {
                for (int col = 0; col < columnCount; ++col) {
                    this.columnWidths[col] = naturalWidths[col];
                }
            }

            this.dialogClosable = true;
        }

        // Outside gameState 37 and 16, the table is left-aligned just past the "<" marker and
        // limited to the space between the markers, overriding the centred origin computed above.
        if (this.gameState != 37 && this.gameState != 16) {
            originX = this.sideMargin + 1 + this.measureText("<", -1);
            width = this.screenWidth - (this.sideMargin << 1) - 2 - (this.measureText("<", -1) << 1);
        }

        this.visibleCount = 0;
        this.visibleCount = height / rowHeight;

        for (int col = this.firstCol + 1; col < grid.length + 1; ++col) {
            if (col > 0) {
                columnWidth = this.columnWidths[col - 1];
            }

            // Drawing stops at the first column that would reach the right edge, so a column is
            // never cut off. dialogOpen stays false only when every remaining column fits.
            if (offset + columnWidth >= width) {
                this.dialogOpen = true;
                break;
            }

            this.dialogOpen = false;
            // Modes 0 and above 2 get vertical rules on both sides of each column. Their length
            // covers the remaining rows, or the whole rows that fit in height when the table
            // overflows.
            if ((mode == 0 || mode > 2) && this.firstCol != grid.length) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (maxRows * rowHeight < height) {
                    graphics.drawLine(originX + (offset + columnWidth), top, originX + (offset + columnWidth), top + (maxRows - this.firstRow) * rowHeight);
                    graphics.drawLine(originX + offset, top, originX + offset, top + (maxRows - this.firstRow) * rowHeight);
                } else {
                    graphics.drawLine(originX + (offset + columnWidth), top, originX + (offset + columnWidth), top + height / rowHeight * rowHeight);
                    graphics.drawLine(originX + offset, top, originX + offset, top + height / rowHeight * rowHeight);
                }
            }

            if (col > 0) {
                // Rows start at firstRow, and only rows whose bottom edge lies within height are
                // drawn.
                for (int row = 0; row < grid[col - 1].length - this.firstRow; ++row) {
                    if ((row + 1) * rowHeight < height + 1) {
                        if (mode == 1) {
                            // rows are listed from the end of the column
                            if (col - 1 == 1) {
                                // The icon strip holds four frames stacked vertically. The clip
                                // shows one frame, and the strip is shifted up by the cell's first
                                // digit times the frame height, so a cell "2" shows the third
                                // frame. The frame is centred on the text line. Anchor 20 is
                                // TOP|LEFT.
                                graphics.setClip(originX + offset + padding, rowHeight * row + padding + top - ((this.iconImage.getHeight() >> 2) - this.lineHeight >> 1), this.iconImage.getWidth(), this.iconImage.getHeight() >> 2);
                                if (grid[1][grid[col - 1].length - (row + this.firstRow) - 1] != "") {
                                    graphics.drawImage(this.iconImage, originX + offset + padding, rowHeight * row + padding + top - (this.iconImage.getHeight() >> 2) * (grid[1][grid[col - 1].length - (row + this.firstRow) - 1].toCharArray()[0] - 48) - ((this.iconImage.getHeight() >> 2) - this.lineHeight >> 1), 20);
                                }
                            } else if (this.phase != 4 && this.phase != 6 || this.gameState != 37 && this.gameState != 16) {
                                // The else branch runs only in phases 2, 3 and 5 during gameState
                                // 37 or 16. There, only the focusIndex row gets the alternate
                                // style instead of the default parity striping.
                                if (this.phase != 3 && this.phase != 5 && this.phase != 2 || this.gameState != 37 && this.gameState != 16) {
                                    // The index counts from the column's end. Example: a length of
                                    // 10 with firstRow 2 shows entry 7 on screen row 0. Striping
                                    // uses the absolute row parity, so stripes stay in place while
                                    // scrolling.
                                    String[] lines = this.wrapLines(grid[col - 1][grid[col - 1].length - (row + this.firstRow) - 1], wrapWidth, -1);

                                    for (int line = 0; line < lines.length; ++line) {
                                        this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + line * this.lineHeight, -1, (row + this.firstRow & 1) == 0 ? 16 : 12, 0, 0);
                                    }
                                } else {
                                    String[] lines = this.wrapLines(grid[col - 1][grid[col - 1].length - (row + this.firstRow) - 1], wrapWidth, -1);

                                    for (int line = 0; line < lines.length; ++line) {
                                        this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + this.lineHeight * line, -1, grid[col - 1].length - (row + this.firstRow) - 1 == this.focusIndex ? 12 : 16, 0, 0);
                                    }
                                }
                            } else {
                                // Phases 4 and 6 during gameState 37 or 16 mark the rows whose
                                // owner (37) or count (16) entry equals charIndex.
                                String[] lines = this.wrapLines(grid[col - 1][grid[col - 1].length - (row + this.firstRow) - 1], wrapWidth, -1);
                                if (this.gameState == 37) {
                                    for (int line = 0; line < lines.length; ++line) {
                                        this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + line * this.lineHeight, -1, this.cardOwners[grid[col - 1].length - (row + this.firstRow) - 1] != this.charIndex ? 16 : 12, 0, 0);
                                    }
                                } else {
                                    for (int line = 0; line < lines.length; ++line) {
                                        this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + line * this.lineHeight, -1, this.colCounts[grid[col - 1].length - (row + this.firstRow) - 1] != this.charIndex ? 16 : 12, 0, 0);
                                    }
                                }
                            }
                        } else if (mode == 2) {
                            // Mode 2 mirrors mode 1, but the icon is in column 0 and rows run in
                            // forward order.
                            if (col - 1 == 0) {
                                graphics.setClip(originX + offset + padding, rowHeight * row + padding + top - ((this.iconImage.getHeight() >> 2) - this.lineHeight >> 1), this.iconImage.getWidth(), this.iconImage.getHeight() >> 2);
                                if (grid[0][row + this.firstRow] != "") {
                                    graphics.drawImage(this.iconImage, originX + offset + padding, rowHeight * row + padding + top - (this.iconImage.getHeight() >> 2) * (grid[0][row + this.firstRow].toCharArray()[0] - 48) - ((this.iconImage.getHeight() >> 2) - this.lineHeight >> 1), 20);
                                }
                            } else if (this.phase != 4 && this.phase != 6 || this.gameState != 37 && this.gameState != 16) {
                                if (this.phase != 3 && this.phase != 5 && this.phase != 2 || this.gameState != 37 && this.gameState != 16) {
                                    String[] lines = this.wrapLines(grid[col - 1][row + this.firstRow], wrapWidth, -1);

                                    for (int line = 0; line < lines.length; ++line) {
                                        this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + line * this.lineHeight, -1, (row + this.firstRow & 1) == 0 ? 16 : 12, 0, 0);
                                    }
                                } else {
                                    String[] lines = this.wrapLines(grid[col - 1][row + this.firstRow], wrapWidth, -1);

                                    for (int line = 0; line < lines.length; ++line) {
                                        this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + line * this.lineHeight, -1, row + this.firstRow == this.focusIndex ? 12 : 16, 0, 0);
                                    }
                                }
                            } else {
                                String[] lines = this.wrapLines(grid[col - 1][row + this.firstRow], wrapWidth, -1);
                                if (this.gameState == 37) {
                                    for (int line = 0; line < lines.length; ++line) {
                                        this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + line * this.lineHeight, -1, this.cardOwners[row + this.firstRow] != this.charIndex ? 16 : 12, 0, 0);
                                    }
                                } else {
                                    for (int line = 0; line < lines.length; ++line) {
                                        this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + line * this.lineHeight, -1, this.colCounts[row + this.firstRow] != this.charIndex ? 16 : 12, 0, 0);
                                    }
                                }
                            }
                        } else if (mode > 2) {
                            // the first row stays fixed as a header; mode - 3 marks the highlighted row
                            String[] lines;
                            if (row == 0) {
                                lines = this.wrapLines(grid[col - 1][0], wrapWidth, -1);
                            } else {
                                lines = this.wrapLines(grid[col - 1][row + this.firstRow], wrapWidth, -1);
                            }

                            for (int line = 0; line < lines.length; ++line) {
                                // Example: mode 4 highlights the row at absolute index 1, and the
                                // header row is never highlighted.
                                this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + line * this.lineHeight, -1, row + this.firstRow == mode - 3 && row != 0 ? 12 : 16, 0, 0);
                            }
                        } else {
                            String[] lines = this.wrapLines(grid[col - 1][row + this.firstRow], wrapWidth, -1);
                            for (int line = 0; line < lines.length; ++line) {
                                this.drawText(graphics, lines[line], originX + offset + padding, rowHeight * row + padding + top + line * this.lineHeight, -1, (row + this.firstRow & 1) == 0 ? 16 : 12, 0, 0);
                            }
                        }

                        // Restores the full clip that the icon frame narrowed, so later text and
                        // lines are not cut.
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    }
                }
            }

            // offset also gives the total drawn width that the horizontal rules span below.
            offset += columnWidth;
            columnWidth = 0;
        }

        // Draws maxRows - firstRow + 1 horizontal rules for the drawn columns. They are skipped
        // once no rows remain, and none is drawn below height.
        if (mode == 0 || mode > 2) {
            for (int row = 0; row < maxRows + 1 - this.firstRow; ++row) {
                if (maxRows - this.firstRow != 0 && row * rowHeight < height + 1) {
                    graphics.drawLine(originX, top + row * rowHeight, originX + offset, top + row * rowHeight);
                }
            }
        }

    }

    /**
     * The PLAY resource holds an unsigned count byte (0 to 255), then that many name strings, each
     * followed by an unsigned value byte. activeBid becomes their integer average, e.g. values 10,
     * 20 and 25 give 55 / 3 = 18. A count of 0 makes the division throw ArithmeticException.
     */
    private void loadSections() {
        ByteReader reader;
        int count = (reader = this.openResource("PLAY")).readByte() & 255;
        int total = 0;
        this.cardNames = new String[count];
        this.cardValues = new int[count];

        int index;
        for (index = 0; index < this.cardNames.length; ++index) {
            this.cardNames[index] = reader.readString();
            this.cardValues[index] = reader.readByte() & 255;
            total += this.cardValues[index];
        }

        this.activeBid = total / count;
        System.gc();
    }

    /**
     * order maps each slot to an index into values and tieBreak. picked.length picks are made, so
     * it must not exceed count, and each pick writes parallel entries in picked, pickedValues and
     * pickedTie. Values at or below -10000 never beat the starting sentinel.
     */
    private static void selectGreedy(int[] values, int[] tieBreak, int[] order, int count, int[] picked, int[] pickedValues, int[] pickedTie) {
        // Repeatedly takes the highest remaining value, ties going to the higher tie-break value
        boolean[] available = new boolean[count];
        int bestIndex = 0;
        int bestSlot = 0;

        int pick;
        for (pick = 0; pick < available.length; ++pick) {
            available[pick] = true;
        }

        for (pick = 0; pick < picked.length; ++pick) {
            int bestTie = -10000;
            int bestValue = -10000;

            // Slots are scanned from high to low. The >= branch lets a later, lower slot with an
            // equal value and equal tie-break win. Example: values {5,7,7} and ties {1,2,2} with
            // the identity order give picks 1, 2, 0.
            for (int slot = available.length - 1; slot > -1; --slot) {
                if (available[slot]) {
                    int candidate = order[slot];
                    if (values[candidate] > bestValue) {
                        bestValue = values[candidate];
                        bestTie = tieBreak[candidate];
                        bestIndex = candidate;
                        bestSlot = slot;
                    } else if (values[candidate] == bestValue && tieBreak[candidate] > bestTie) {
                        bestValue = values[candidate];
                        bestTie = tieBreak[candidate];
                        bestIndex = candidate;
                        bestSlot = slot;
                    } else if (values[candidate] == bestValue && tieBreak[candidate] >= bestTie) {
                        bestValue = values[candidate];
                        bestTie = tieBreak[candidate];
                        bestIndex = candidate;
                        bestSlot = slot;
                    }
                }
            }

            // A used slot is marked unavailable, so no index is picked twice.
            available[bestSlot] = false;
            picked[pick] = bestIndex;
            pickedValues[pick] = bestValue;
            pickedTie[pick] = bestTie;
        }

    }

    private void updateRanks() {
        // On level 56 the grid shrinks to 6x6 and the best-ranked entries are kept
        if (this.level == 56) {
            // shrunk is set only while gridValues still has its initial 8 rows, so setScreen(56)
            // runs on the first call only.
            int shrunk = 0;
            if (this.gridValues.length == 8) {
                shrunk = 1;
            }

            this.gridValues = new int[6][6];
            int[] order = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
            int[] ranked = new int[8];
            int[] rankedValues = new int[8];
            int[] rankedTies = new int[8];
            // Ranks all eight entries by costs, with ties broken by colTotals. The first six
            // ranked indices fill bonusValues.
            selectGreedy(this.costs, this.colTotals, order, 8, ranked, rankedValues, rankedTies);
            if (this.level > 53) {
                for (int index = 0; index < this.bonusValues.length; ++index) {
                    this.bonusValues[index] = ranked[index];
                }
            }

            if (shrunk != 0) {
                this.setScreen(56);
            }
        }

    }

}
