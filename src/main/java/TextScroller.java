import javax.microedition.lcdui.Graphics;

// Scrolling text box.

public final class TextScroller {

    /**
     * Supplies text measuring, wrapping, clipping, drawing, font heights, key state and the frame
     * counter used here.
     */
    private Game game;

    // Strings.
    private String[] items;

    // Box.
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Horizontal pixel offset of the single line; starts at 0 and goes negative as the text moves
     * left.
     */
    private int offset;

    // Font.
    private int fontSize;
    private int fontStyle;
    private int alignment;

    /**
     * False means one line that pans sideways; true means wrapped lines that scroll vertically.
     */
    private boolean multiLine;

    // Scrolling speed and tick count.
    private int speed;
    private int ticks;

    // Pixels scrolled per update.
    private int step;

    // Distance between one item and another.
    private int itemSpan;

    // Number of items visible at once.
    private int visibleCount;

    // First visible item.
    private int firstIndex;

    // Height of the current font.
    private int textHeight;

    // Gap between items.
    private int gap;

    // Pixel offset of the scroll between two items.
    private int scrollPos;

    // Mode (0: manual scrolling, 1: Auto scroll, 2: loop scroll).
    private int mode;

    // Direction (true: scroll up, false: scroll down).
    private boolean forward;

    // Horizontal position of all items.
    private int[] itemX;
    private int[] itemWidth;

    /**
     * Set while setText rebuilds the arrays so update and paint return early instead of reading
     * half-built state.
     */
    private boolean busy;

    // If the text is longer than the scroller width it is wrapped if true.
    private boolean wrap;

    // Width of "W", left as margin at the end of a single scrolled line.
    private int tail;

    // Item that is always highlighted.
    private int selected;

    // Y position of first item.
    private int baseY;

    // Loop mode: rows of the page that are out of the box.
    private int rowsOut;

    public TextScroller(Game game) {
        this.game = game;
        this.multiLine = false;
    }

    /**
     * Both style and mode are forced to 0 whatever is passed, and multiLine is set to true, so
     * setText always takes the wrapped, multi-line branch.
     */
    public final void configure(String text, int x , int y, int width, int height, int fontSize, int fontStyle, int alignment, int mode, int selected) {
        this.x = x ;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.fontStyle = 0;
        this.multiLine = true;
        this.forward = true;
        this.rowsOut = 0;
        this.mode = 0;
        this.alignment = alignment;
        this.gap = 5;
        this.selected = selected;
        this.wrap = false;

        this.setText(text);
    }

    // Sets the text to be scrolled.
    public final void setText(String text) {
        // The arrays are nulled next; busy must be set first so update and paint skip this object
        // meanwhile.
        busy = true;

        items = null;
        itemX = null;
        itemWidth = null;

        if (!multiLine) {
            items = new String[1];
            items[0] = text;
            tail = game.measureWidth("W", fontStyle, fontSize <= 4);
            speed = +2;
            offset = 0;
            ticks = 0;
        } else {
            forward = true;
            rowsOut = 0;
            scrollPos = 0;
            items = game.wrapText(text, width, fontSize, fontStyle);
        }

        itemX = new int[items.length];
        itemWidth = new int[items.length];

        for (int i = 0, ellipsisWidth; i < items.length; i++) {
            String item = items[i];
            // Width of the ellipsis, reserved when a single line is clipped so the clipped
            // text plus "..." fits the box.
            ellipsisWidth = game.measureWidth("...", fontStyle, fontSize <= 4);
            itemWidth[i] = game.measureWidth(item, fontStyle, fontSize < 8);

            if (multiLine == false && itemWidth[i] > width) {
                item = game.clipText(item, 0, fontStyle, fontSize, width - ellipsisWidth);
                item += "...";
            }

            // Alignment 1 and 3 centre, 2 right-aligns, anything else left-aligns; 3 also keeps
            // rows at the top edge below.
            if (alignment == 1 || alignment == 3) {
                itemX[i] = x + ((width - game.measureWidth(item, fontStyle, fontSize < 8)) >> 1);
            } else if (alignment == 2) {
                itemX[i] = (x + width) - game.measureWidth(item, fontStyle, fontSize < 8);
            } else {
                itemX[i] = x;
            }
        }

        if (multiLine) {
            textHeight = fontSize < 8 ? game.fontHeight : game.lineHeight;
            firstIndex = 0;
            itemSpan = textHeight + gap;
            // Two text heights are reserved for the arrow markers, then the rest is divided by the
            // row span. With height 100, textHeight 10 and gap 5: (100 - 20) / 15 = 5 rows.
            visibleCount = height - (textHeight <<1);
            visibleCount /= itemSpan;
            visibleCount = visibleCount >= items.length ? items.length : visibleCount;
            step = +2;

            // When only one row would be hidden, all rows are shown rather than scrolling by a
            // single line.
            if (visibleCount + 1 == items.length) {
                // Do not scroll.
                visibleCount = items.length;
            }

            baseY = y;

            if (alignment != 3) {
                // Centres the block of rows vertically; the gap is added back because the last row
                // has no gap below it.
                baseY += (height - (visibleCount*itemSpan) + gap) >> 1;
            }
        }

        busy = false;
    }

    public final void update() {
        if (busy)
            return;

        if (!multiLine) {
            // A line that fits never moves; a wider one waits 13 updates before panning starts and
            // after every reversal.
            if (itemWidth[0] > width && (ticks++ >12)) {
                offset -= speed;

                if (wrap) {
                    if (offset < -itemWidth[0]) {
                        offset = width;
                    }
                    return;
                }

                // Reverses direction at either end.
                if ((speed > 0 && offset < -(itemWidth[0] - width - tail)) || (speed < 0 && offset > 0)) {
                    speed = -speed;
                    ticks = 0;
                }
            }
            
            return;
        }

        switch (mode) {
            case 0:
            if (game.upPressed || game.upAltPressed) {
                scrollPos -= step;

                // At the first row scrollPos snaps to 0 so the list never drifts above its start;
                // firstIndex is then clamped back to 0.
                if (scrollPos < -itemSpan || firstIndex == 0) {
                    scrollPos = 0;
                    firstIndex--;
                }

                if (firstIndex < 0) {
                    firstIndex = 0;
                    return;
                }

            } else if (game.downPressed || game.downAltPressed) {
                scrollPos += step;

                // On the last page the offset snaps to 0; the clamp below keeps firstIndex +
                // visibleCount within items.length.
                if (scrollPos > itemSpan || firstIndex + visibleCount == items.length) {
                    scrollPos = 0;
                    firstIndex++;
                }

                if (firstIndex + visibleCount >= items.length) {
                    firstIndex = items.length - visibleCount;
                }

                firstIndex = firstIndex < 0 ? 0 : firstIndex;
                return;
            }
            break;

            case 1:
            // Moves every second update; ticks = -12 at each end adds a pause of about a dozen
            // updates before reversing.
            if (ticks++ > 0) {
                ticks = 0;
                if (forward) {
                    scrollPos += step;
                    if (scrollPos > itemSpan || firstIndex + visibleCount == items.length) {
                        scrollPos = 0;
                        firstIndex++;
                    }

                    if (firstIndex + visibleCount > items.length) {
                        firstIndex = items.length - visibleCount;
                        forward = false;
                        ticks = -12;
                    }

                    firstIndex = firstIndex < 0 ? 0 : firstIndex;
                    return;
                } else {
                    scrollPos -= step;
                    if (scrollPos < -itemSpan || firstIndex == 0) {
                        scrollPos = 0;
                        firstIndex--;
                    }

                    if (firstIndex < 0) {
                        firstIndex = 0;
                        forward = true;
                        ticks = -12;
                        return;
                    }
                }
                return;
            }
            break;

            case 2:
            // Loop mode: rows scroll up, then once the last page is reached rowsOut grows until
            // every row has left the top, after which they re-enter from below.
            if (forward) {
                scrollPos += step;

                if (scrollPos > itemSpan) {
                    scrollPos = 0;
                    firstIndex++;
                    ticks++;
                }

                if (firstIndex + visibleCount >= items.length) {
                    firstIndex = items.length - visibleCount;

                    // ticks counts rows passed; rowsOut only grows once all hidden rows have
                    // gone by and the offset is on a row boundary.
                    if (scrollPos == 0 && ticks > (items.length - visibleCount)) {
                        rowsOut++;
                    }

                    if (rowsOut >= visibleCount) {
                        firstIndex = -rowsOut;
                        forward = false;
                        ticks = visibleCount + 1;
                    }
                }

                firstIndex = firstIndex < 0 ? 0 : firstIndex;
                return;
            } else {
                scrollPos += step;
                if (scrollPos > itemSpan) {
                    scrollPos = 0;
                    rowsOut--;
                    firstIndex++;
                }

                if (rowsOut < 0) {
                    rowsOut = 0;
                    forward = true;
                }
                return;
            }
        }
    }

    // Returns the Y position of the items, raised by half a line when not all fit.
    public final int getY(boolean trueY) {
        return visibleCount < items.length ? baseY - (textHeight>>1) : baseY;
    }

    // Draws the object on the screen.
    public final void paint(Graphics g) {
        if (busy) {
            return;
        }

        String text = "";
        int offsetX = 0;

        if (!multiLine) {
            if (itemWidth[0] > width) {
                // Visible width for the clipped slice: the full box less the tail margin, reduced
                // further while offset is positive.
                int visibleWidth = offset > 0 ? width - offset - tail : width - tail;

                offsetX = game.findCharAt(items[0], offset, fontStyle, fontSize);
                text = game.clipText(items[0], offset, fontStyle, fontSize, visibleWidth);
            }

            game.drawText(g, text, itemX[0] + offsetX, y, fontStyle, fontSize, 0, 0);
            return;
        }

        int beginRow;
        int endRow;

        switch (mode) {
            case 1:
            // A partly scrolled row at the top or bottom is dropped rather than drawn outside the
            // box.
            beginRow = scrollPos > 0 ? 1 : 0;
            endRow = scrollPos < 0 ? visibleCount - 1 : visibleCount;

            for (int i = beginRow; i < endRow; i++) {
                int item = firstIndex + i;
                game.drawText(g, items[item], itemX[item], baseY + (i * itemSpan) - scrollPos, fontStyle, selected == item ? 12 : fontSize, 0, 0);
            }
            break;
            case 2:
            for (int i = 0; i < (visibleCount - rowsOut); i++) {
                int item = firstIndex + rowsOut + i;
                // Each row sits one text height lower, and in the return phase rowsOut row spans
                // lower, so rows come back in from below.
                game.drawText(g, items[item], itemX[item], baseY + (i * itemSpan) - scrollPos + (forward ? 0 : (rowsOut * itemSpan)) + textHeight, fontStyle, selected == item ? 12 : fontSize, 0, 0);
            }
            break;
            case 0:
            // Blinking arrows: frameCounter bits 0-2 above 3 show them for 4 of every 8 frames, only
            // when rows are hidden above or below.
            if (firstIndex > 0 && (game.frameCounter & 0x7) > 3) {
                game.drawText(g, "{", x + ((width - game.measureWidth("{", fontStyle, fontSize <= 4)) >> 1), baseY - textHeight, 0, fontSize, 0, 0);
            }

            if (firstIndex+visibleCount < items.length && (game.frameCounter & 0x7) > 3) {
                game.drawText(g, "}", x + ((width - game.measureWidth("{", fontStyle, fontSize <= 4)) >> 1), baseY + (visibleCount* itemSpan) - gap, 0, fontSize, 0, 0);
            }
            beginRow = scrollPos > 0 ? 1 : 0;
            endRow = scrollPos < 0 ? visibleCount - 1 : visibleCount;

            for (int i = beginRow; i < endRow; i++) {
                int item = firstIndex + i;
                game.drawText(g, items[item], itemX[item], baseY + (i * itemSpan) - scrollPos, fontStyle, selected == item ? 12 : fontSize, 0, 0);
            }
            break;
        }
    }
}
