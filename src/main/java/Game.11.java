/*
 * Runs a vertical text menu inside a rectangle. configure lays out the labels once: it sets the
 * row geometry, how many rows fit, the first row's Y, and each label's X for its alignment.
 * moveSelection is the per-frame update. It applies up/down keys to menuIndex and the scroll
 * window, eases the slide-in offsets towards zero, and moves a too-wide selected label back and
 * forth. drawItems then paints the visible rows, the highlight box and the blinking scroll arrows
 * from that shared state. configure must run before the other two, because they index labelWidths,
 * labelX and slideOffsets.
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends AppContext {
    public byte bigLineHeight;

    public byte lineHeight;
    private int[] colors = new int[6];
    public int frameCounter;
    private int frameCounterPeriod;
    private boolean blink;
    private int left;
    private int top;
    private int width;
    private int height;
    private int visibleCount;
    private int menuIndex;
    private int scrollTop;
    /**
     * itemHeight is one of the two line heights chosen in configure; rowHeight adds cellPadding to
     * it. alignment keeps only the low two bits of the align argument.
     */
    private int firstRowY, rowHeight, fontStyle, highlightColor, fontSize, cellPadding, alignment, itemHeight;
    private int[] labelWidths, labelX;
    private String[] labels;
    private int scrollTick;
    private int scrollSpacer;
    private int scrollStep;
    private int scrollOffset;
    /**
     * scrollSpeed is the pixels moved per frame by an over-wide selected label; scrollDelay is how
     * many frames it pauses before moving and after each reversal.
     */
    private int scrollSpeed = 2, scrollDelay = 8;
    private boolean animateIn;
    /**
     * Per-label vertical offset added to each row's Y; it shrinks to zero as items slide into
     * place.
     */
    private int[] slideOffsets;


    private void configure(int left, int top, int width, int height,
                               String[] labels, int gap, int offset,
                               int lineHeight, int highlightColor, int align,
                               int selectedIndex, int y0, boolean animateIn) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.fontStyle = 0;
        this.fontSize = lineHeight;
        this.highlightColor = highlightColor;
        this.cellPadding = 4;
        this.labels = labels;
        this.alignment = align & 3;

        labelX = null;
        labelWidths = null;

        this.animateIn = animateIn;

        // Arguments below 8 select the small line height; all others select the big one.
        itemHeight = (lineHeight < 8 ? this.lineHeight : this.bigLineHeight);
        rowHeight = itemHeight + this.cellPadding;

        // Items start below the screen and slide up into place when animated
        slideOffsets = new int[this.labels.length];
        for (int idx = 0; idx < slideOffsets.length; idx++) {
            if (this.animateIn) {
                // Each item starts just below the screen, and each later item starts 20 pixels
                // lower, so the items arrive one after another.
                slideOffsets[idx] = this.screenHeight - this.top + idx * 20;
            } else {
                slideOffsets[idx] = 0;
            }
        }


        // One "W" width is used as the extra travel and right margin for the moving label.
        scrollSpacer = measureWidth("W", fontStyle, this.fontSize <= 4);
        scrollStep = scrollSpeed;
        scrollOffset = 0;
        scrollTick = 0;
        menuIndex = selectedIndex;

        visibleCount = 0;
        scrollTop = 0;
        labelX = new int[this.labels.length];
        labelWidths = new int[this.labels.length];

        // The space left after reserving one item height above and one below for the arrows is
        // divided into rows. For example, height 100, itemHeight 10 and rowHeight 14 give (100 -
        // 20) / 14 = 5 rows.
        visibleCount = this.height - (itemHeight << 1);
        visibleCount /= rowHeight;
        visibleCount = (visibleCount >= this.labels.length ? this.labels.length : visibleCount);

        // If only one label would be hidden, all labels are shown instead. With 6 labels, 5
        // fitting rows become 6.
        if (visibleCount + 1 == this.labels.length) {
            visibleCount = this.labels.length;
        }

        // The rows are centred vertically; the extra cellPadding makes up for the padding after
        // the last row. In the example above, 6 rows give top + (100 - 84 + 4) / 2 = top + 10.
        firstRowY = this.top + ((this.height - visibleCount * rowHeight + this.cellPadding) >> 1);
        // Bit 2 of align places the rows at the top instead of centring them.
        if ((align >> 2) == 1) {
            firstRowY = this.top;
        }

        int count = 0;

        for (count = 0; count < this.labels.length; count++) {
            String label = this.labels[count];

            int x = measureWidth("...", fontStyle, this.fontSize <= 4);

            labelWidths[count] = measureWidth(label, fontStyle, lineHeight < 8);

            // A label as wide as the menu is cut to fit with "..." so that its X is computed from
            // the shortened text, but labelWidths keeps the full width.
            if (labelWidths[count] >= this.width) {
                label = new StringBuffer().append(
                        clipText(label, 0, fontStyle, this.fontSize, this.width - x))
                        .append("...").toString();
            }
            // 1 centres the label, 2 right-aligns it, and any other value left-aligns it.
            if (alignment == 1) {
                labelX[count] =
                        this.left +
                                ((this.width -
                                        measureWidth(label, fontStyle, lineHeight < 8)) >> 1);
            } else if (alignment == 2) {
                labelX[count] =
                        this.left + this.width - measureWidth(label, fontStyle, lineHeight < 8);
            } else {
                labelX[count] = this.left;
            }
        }

        // An out-of-range selection falls back to 0. A selection below the first page becomes the
        // top row of the window, capped so the window never runs past the last label.
        if (menuIndex >= this.labels.length) {
            menuIndex = 0;
        }
        if (menuIndex >= visibleCount) {
            scrollTop = menuIndex;
            if (scrollTop + visibleCount >= this.labels.length) {
                scrollTop = this.labels.length - visibleCount;
            }
        }
    }

    /**
     * Replaces one label and works out its width and X the same way configure does.
     */
    private void setLabel(int index, String text) {
        if (index > labels.length) {
            return;
        }
        labels[index] = text;

        int x = measureWidth("...", fontStyle, fontSize <= 4);

        labelWidths[index] = measureWidth(text, fontStyle, fontSize < 8);
        if (labelWidths[index] >= width) {
            text = new StringBuffer().append(
                    clipText(text, 0, fontStyle, fontSize, width - x))
                    .append("...").toString();
        }
        if (alignment == 1) {
            labelX[index] =
                    left + ((width -
                            (measureWidth(text, fontStyle, fontSize < 8))) >> 1);
            return;
        }
        if (alignment == 2) {
            labelX[index] =
                    left + width - measureWidth(text, fontStyle, fontSize < 8);
            return;
        }
        labelX[index] = left;
    }

    /**
     * A key press moves the selection by one and restarts the moving-label cycle. The window
     * scrolls when the selection leaves it, and both are clamped to the list ends.
     */
    private void moveSelection() {
        if (keyUp || keyUpAlt) {
            keyUp = false;
            keyUpAlt = false;
            menuIndex--;
            selectSlot(4);
            scrollTick = 0;
            scrollOffset = 0;
            scrollStep = scrollSpeed;
            if (menuIndex < scrollTop) {
                scrollTop--;
            }
            if (menuIndex < 0) {
                menuIndex = 0;
                scrollTop = 0;
            }
            if (menuIndex < scrollTop) {
                menuIndex = scrollTop;
            }
        } else if (keyDown || keyDownAlt) {
            keyDown = false;
            keyDownAlt = false;
            menuIndex++;
            selectSlot(4);
            scrollTick = 0;
            scrollOffset = 0;
            scrollStep = scrollSpeed;
            if (menuIndex - scrollTop >= visibleCount) {
                scrollTop++;
            }
            // Going past the last label pins the selection there and shows the final page.
            if (menuIndex >= labels.length) {
                menuIndex = labels.length - 1;
                scrollTop = labels.length - visibleCount;
            }
            if (menuIndex >= scrollTop + visibleCount) {
                menuIndex = scrollTop + visibleCount - 1;
            }
        }

        // Each call eases the offsets. While an offset is above screenHeight / 20 it drops by that
        // amount; then it halves while it is above 2; then it counts down to 0. With screenHeight
        // 320 that gives steps of 16, then halving, then 1.
        for (int idx = 0; idx < slideOffsets.length; idx++) {
            if (slideOffsets[idx] > this.screenHeight / 20) {
                slideOffsets[idx] -= this.screenHeight / 20;
            } else if (slideOffsets[idx] > 2) {
                slideOffsets[idx] = slideOffsets[idx] / 2;
            } else if (slideOffsets[idx] > 0) {
                slideOffsets[idx]--;
            }
        }

        // Selected label too wide: scroll it back and forth after a short delay
        if (labelWidths[menuIndex] > width && scrollTick++ > scrollDelay) {
            scrollOffset -= scrollStep;
            if ((scrollStep > 0 &&
                    scrollOffset < -(labelWidths[menuIndex] - width + scrollSpacer)) ||
                    (scrollStep < 0 && scrollOffset > 0)) {
                scrollStep = -scrollStep;
                scrollTick = 0;
            }
        }
    }

    private void drawItems(Graphics graphics) {
        Object font = null;

        // The highlight is sized from the widest label plus three item heights, then kept between
        // half the menu width and the full width, and at most screenWidth - 10. For example, a
        // widest label of 60 with itemHeight 10 gives 90, which is raised to 100 when width is
        // 200.
        int maxTextWidth = 0;
        for (int idx = 0; idx < labelWidths.length; idx++) {
            if (labelWidths[idx] > maxTextWidth) {
                maxTextWidth = labelWidths[idx];
            }
        }

        int fillWidth = maxTextWidth + itemHeight * 3;

        if (fillWidth < width >> 1) {
            fillWidth = width >> 1;
        }
        if (fillWidth > width) {
            fillWidth = width;
        }
        if (fillWidth > this.screenWidth - 10) {
            fillWidth = this.screenWidth - 10;
        }

        int itemCount = 0, textWidth = 0;
        for (int row = 0; row < visibleCount; row++) {
            int idx = scrollTop + row;
            int y = firstRowY + row * rowHeight;
            String label = labels[idx];
            int clippedOffset = 0;

            // Only the selected over-wide label is drawn from its scroll offset, and clippedOffset
            // moves it along. Other over-wide labels are cut with "...".
            if (labelWidths[idx] > width) {
                if (idx == menuIndex) {
                    clippedOffset = findCharAt(label, scrollOffset, fontStyle, fontSize);
                    label = clipText(labels[idx], scrollOffset, fontStyle, fontSize,
                            width - scrollSpacer);
                } else {
                    label = new StringBuffer().append(clipText(label, 0,
                            fontStyle, fontSize,
                            width - measureWidth("...",
                                    fontStyle,
                                    fontSize <= 4))).
                            append("...").toString();
                }

            }

            if (idx == menuIndex) {
                // The box is drawn only once the selected item has nearly finished sliding in. The
                // clip is widened to the full screen first so the border lines outside the box are
                // not cut off.
                if (slideOffsets[idx] <= 1) {
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

                    int boxX = left + ((width - fillWidth) >> 1);
                    int boxY = y - (cellPadding >> 1);
                    int boxBottom = y - (cellPadding >> 1) + itemHeight + cellPadding;

                    Painter.drawBox(graphics, boxX, boxY, fillWidth, itemHeight + cellPadding,
                            8007428, 2829100, true);

                    graphics.setColor(colors[3]);
                    graphics.drawLine(boxX, boxY, boxX + fillWidth - 1, boxY);
                    // The side lines sit one pixel outside the box, and the top and bottom lines
                    // sit on its edges.
                    graphics.drawLine(boxX - 1, boxY + 1, boxX - 1, boxBottom - 1);
                    graphics.drawLine(boxX + fillWidth, boxY + 1, boxX + fillWidth,
                            boxBottom - 1);
                    graphics.drawLine(boxX, boxBottom, boxX + fillWidth - 1, boxBottom);

                }

                // The selected label switches to highlightColor only once its slide has settled.
                drawText(graphics, label, labelX[idx] + clippedOffset,
                        y + slideOffsets[idx], fontStyle,
                        (slideOffsets[idx] <= 1 ? highlightColor : fontSize), 0, 0);
            } else {
                drawText(graphics, label, labelX[idx] + clippedOffset,
                        y + slideOffsets[idx], fontStyle, fontSize, 0, 0);
            }
        }

        // Blinking scroll arrows above and below the visible rows
        if (scrollTop > 0 && (frameCounter & 7) > 3) {
            drawText(graphics, "{",
                    left +
                            ((width -
                                    (measureWidth("{", fontStyle, fontSize <= 4))) >> 1),
                    firstRowY - itemHeight - (cellPadding >> 1), 0,
                    fontSize, 0, 0);

        }
        // The lower arrow also waits until the last item has almost finished sliding in. It is
        // positioned using the width of "{", the same as the upper arrow.
        if ( (scrollTop + visibleCount < labels.length) && (frameCounter & 7) > 3 && slideOffsets[slideOffsets.length - 1] < 2) {
            drawText(graphics, "}",
                    left +
                            ((width - (measureWidth("{", fontStyle, fontSize <= 4))) >> 1),
                    firstRowY + visibleCount * rowHeight - (cellPadding >> 1) + 2, 0,
                    fontSize, 0, 0);
        }
    }



}
