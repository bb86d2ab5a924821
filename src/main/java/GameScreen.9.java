/*
 * Draws whichever screen the canvas is showing. drawScreen resets the clip, then a long chain of
 * branches on the inherited screen id picks a layout. Each layout is built from shared helpers
 * (header, panel, text, wrapped lines, item list, renderer) and from the layout metrics and state
 * held in fields. Several overlay screens first repaint the board through boardView; some do this
 * only while dialogFlag is set, then clear it. The index fields pageIndex, phase, cursorFlag,
 * lineCount, combo, levelIndex and categoryIndex choose the text, highlighting and arrows, and
 * pageIndex also drives blinking and timed reveals. Callers must set the fields before a repaint;
 * drawing itself changes only dialogFlag, lastBids, lastScore and digitLabels, and it finishes
 * with an optional footer drawn on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas that draws every screen of the game according to the current screen id.
public final class GameScreen extends BaseCanvas {
	/**
	 * Height of one text row; many layouts step by it or by its halves and quarters.
	 */
	public byte lineHeight;
	/**
	 * Vertical step between consecutive text lines in most lists, also used as a small spacing
	 * unit (doubled, quadrupled, halved) throughout the layouts.
	 */
	private byte gap;

	private Image backgroundImage;
	/**
	 * Sprite sheet. Screen 54 draws it in thirds, screen 35 shifts it sideways by its own width,
	 * and screens 60/61 show one half of its height.
	 */
	private Image iconImage;
	/**
	 * Stack of four equal-height rows on screen 11 (one per slot, chosen through slotOrder); also
	 * the left-hand image in the screen 54 rows.
	 */
	private Image cardArtImage;
	/**
	 * Only its height is read, to place the money text vertically inside the header on screens 34
	 * and 47.
	 */
	private Image frameImage;

	/**
	 * colors[0] is the full-screen background fill and colors[3] the outline around the focused
	 * row on screen 38.
	 */
	private int[] colors = new int[6];

	/**
	 * Frame counter. Its low bits make labels and arrows blink, and its size times the staged
	 * reveal on screen 57.
	 */
	public int pageIndex;
	/**
	 * Loading progress for screen 4, shown in twelfths after adding one.
	 */
	private int initStep;
	/**
	 * Height of the header and footer bands; the footer starts at height - lineHeight2 and most
	 * panels stop one band above the bottom.
	 */
	private int lineHeight2;
	private int titleHeight;
	private int bottomMargin;
	/**
	 * Panels are inset by half of this on each side: x = sideMargin >> 1, width = width -
	 * sideMargin.
	 */
	private int sideMargin;

	private String leftText;
	private String leftLabel;
	private String centerLabel;
	private boolean blinking;
	/**
	 * When false, no footer labels are drawn at all.
	 */
	private boolean showFooter;

	/**
	 * Reused per screen: option lines, team names and score parts on 16/37, row texts on 54, level
	 * texts on 47, list entries on 31–46.
	 */
	private String[] menuItems;
	private String[] menuValues;
	private String bodyText;
	private boolean dialogFlag;

	private MenuRenderer renderer;
	private boolean hasTitle;
	private boolean hasMessage;
	private boolean dirty;
	private String messageText;
	private BoardView boardView;

	private int phase;
	private int keyCode;
	/**
	 * Only its length is read, as the upper bound for the right arrow on screens 31–33.
	 */
	private static final int[] itemOrder = { 1, 9, 14, 10, 11, 12, 13, 15 };

	/**
	 * Indexed by lineCount on screen 35 to decide how the icon is placed.
	 */
	private boolean[] achievedFlags = new boolean[3];
	/**
	 * Indexed by levelIndex on screen 47, where 100 minus the entry is shown as a percentage.
	 */
	private int[] scores = new int[5];

	private int bestScore2;
	private int coins;
	private int bonusPoints2;
	private String[] cardNames;
	private String blankLabel = "";

	/**
	 * Ten characters edited on screen 38; the character at position cooldown is the one under the
	 * cursor.
	 */
	private char[] nameChars = new char[10];

	private int charIndex;

	private String[][] cellTexts;
	private int dialogWidth;
	private boolean confirmed;

	private int currentMinutes;
	private int currentSeconds;
	private boolean debugOn = false;
	private boolean changedFlag = false;
	private boolean hasError = false;
	private int[] slotOrder = { 0, 1, 2, 3 };
	/**
	 * Each entry minus 75 indexes charMap, so the entries must stay within 75 plus charMap's
	 * bounds; the raw entry is also used directly as a string id.
	 */
	private static final int[] keyMap = { 81, 78, 82, 80, 76, 75, 79, 77 };
	/**
	 * Per-slot index into cardNames for the screen 11 labels; a negative value means no name, and
	 * a fallback label is used.
	 */
	private int[] itemSlots = new int[4];
	/**
	 * Replaces itemSlots when phase is 4 and attemptCount has reached 14.
	 */
	private int[] altSlots = new int[4];

	/**
	 * Only its length is read, as the number of categories paged on screens 60/61.
	 */
	private boolean[] availableFlags = new boolean[8];

	private static final byte[] charCodes;
	/**
	 * Searched linearly to turn a code into a row index: screen 57 shows string charRow + 75, and
	 * screen 38 uses the row times eight plus lastAction as a cardNames index.
	 */
	private static final byte[] charMap;
	private int attemptCount;

	/**
	 * Chooses the order of scoreHigh and scoreLow in the screen 16 score text.
	 */
	private boolean declarerIsPlayer = false;

	/**
	 * Passed to paintGrid on screen 48 as the highlighted cell.
	 */
	private int focusIndex = -1;

	private int scoreLow;
	private int scoreHigh;
	/**
	 * Second selector on screen 38 row 1, paged between 0 and 5.
	 */
	private int lastAction = 0;
	private boolean[] achievements = new boolean[8];
	private String eventLog = "";
	private String achievementLog = "";

	private boolean bidDone = false;
	/**
	 * Which control on screen 38 has focus: 0 is the name row, 1 and 2 are row 1, and 5 is row 2.
	 * It also picks the first visible row when the three rows do not fit.
	 */
	private byte cursorFlag;

	private int levelIndex;
	private boolean demoMode;
	/**
	 * Cursor position within nameChars on screen 38.
	 */
	private int cooldown;

	/**
	 * Display level per bidder on screen 11. A value of -1 means not assigned yet; only entries
	 * above zero are drawn.
	 */
	private int[] lastBids = new int[4];
	private String[] digitLabels = new String[4];

	/**
	 * Next level handed out on screen 11; it is incremented for every newly bidding slot, so
	 * levels follow bidding order.
	 */
	private int lastScore;
	/**
	 * Option index from 0 to 2; string 221 + combo is its caption.
	 */
	private int combo;
	private boolean done;
	private ActionController controller;
	private boolean controllerActivated;
	/**
	 * Shared index: into keyMap and achievedFlags, the list position on 31–33, and a mode switch
	 * on 57.
	 */
	private int lineCount;

	private int categoryIndex = 0;

	private int rowHeight;
	/**
	 * Only its length is read, to size the screen 19 panel.
	 */
	private int[] roundScores;

	/**
	 * Paints the full current screen. The clip is reset first so every branch starts unclipped.
	 * Each screen id, or group of ids, has its own layout, and the footer is drawn last so it sits
	 * above any screen content.
	 */
	public final void drawScreen(Graphics graphics) {
		graphics.setClip(0, 0, width, height);
		if (this.screen == 70) {
			drawHeader(graphics, getString(198), false);
			this.renderer.render(graphics);
		} else if (this.screen == 30) {
			// The board under this overlay is repainted only while dialogFlag is set, and the flag
			// is cleared. Later repaints skip the board until something sets the flag again.
			if (this.dialogFlag) {
				if (this.boardView != null) {
					this.boardView.drawBoard(graphics, false);
				}
				this.dialogFlag = false;
			}
			// Background in priority order: a panel if hasTitle, else a header with messageText if
			// hasMessage, else a plain colors[0] fill. Panel example with width 176, height 208
			// and sideMargin 16: x 8, width 160, top 29 + lineHeight2. The same 29 is removed at
			// the bottom, so the panel is vertically symmetric.
			if (this.hasTitle) {
				drawPanel(graphics, this.sideMargin >> 1,
						height / 5 - 12 + this.lineHeight2,
						this.width - this.sideMargin, this.height - this.lineHeight2 * 2
								- (height / 5 - 12) * 2);
			} else if (this.hasMessage) {
				drawHeader(graphics, this.messageText, false);
			} else {
				graphics.setClip(0, 0, this.width, this.height);
				graphics.setColor(this.colors[0]);
				graphics.fillRect(0, 0, this.width, this.height);
			}
			paintItems(graphics);
			this.renderer.render(graphics);
		} else if (this.screen == 11) {
			// The board is drawn every frame here, and bid labels are overlaid only before phase
			// 7.
			this.boardView.drawBoard(graphics, true);
			if (this.phase < 7) {
				// Gives each slot that has started bidding its level, in first-come order.
				// Example: with lastScore 1, if slot 2 bids and then slot 0, slot 2 gets level 1
				// and slot 0 gets level 2. Its label is the cardNames entry from itemSlots (or
				// altSlots), else blankLabel, else string 123.
				for (int i = 0; i < this.boardView.bidCounts.length; i++) {
					if (this.boardView.bidCounts[i] > 0 && this.lastBids[i] == -1) {
						this.lastBids[i] = this.lastScore;
						this.lastScore++;
						int itemSlot = this.itemSlots[i];
						if (this.phase == 4 && this.attemptCount >= 14) {
							itemSlot = this.altSlots[i];
						}
						if (itemSlot >= 0) {
							this.digitLabels[i] = this.cardNames[itemSlot];
						} else if (this.blankLabel == "") {
							this.digitLabels[i] = getString(123);
						} else {
							this.digitLabels[i] = this.blankLabel;
						}
					}
				}
				if (this.cardArtImage != null) {
					// The art holds four stacked rows, so one row is a quarter of its height. The
					// clip opens a single row-high window at 20 + rowSpan * level. The image is
					// shifted up by rowSpan * slotIndex so that row shows. Example: height 64, so
					// rowSpan 16; level 2 and slotIndex 1 give a window at y 52–67 and an image
					// top of 36, showing row 1.
					int rowSpan = this.cardArtImage.getHeight() >> 2;
					for (int slot = 0; slot < 4; slot++) {
						if (this.lastBids[slot] > 0) {
							int bidLevel = this.lastBids[slot];
							int slotIndex = this.slotOrder[slot];
							graphics.setClip(5, 20 + rowSpan
									* bidLevel, this.cardArtImage.getWidth(),
									rowSpan);
							graphics.drawImage(this.cardArtImage, 5,
									20 + rowSpan * bidLevel - rowSpan
											* slotIndex, 20);
							// The label sits 10 px right of the art and is centred in the row:
							// (rowSpan - gap) >> 1 below its top.
							drawText(graphics, this.digitLabels[slot],
									10 + this.cardArtImage.getWidth(), 20 + rowSpan
											* bidLevel + (rowSpan - this.gap >> 1),
									0, 16, 0, 0);
						}
					}
				}
			}
		} else if (this.screen == 19) {
			if (this.boardView != null && this.dialogFlag) {
				this.boardView.drawBoard(graphics, false);
				this.dialogFlag = false;
			}
			// Centres rows plus padding vertically. The top is half the free space minus three
			// gaps, and the panel is four gaps taller than the rows. Example: height 208, 4 rows
			// of 20 and gap 12 give top 64 - 36 = 28 and panel height 80 + 48 = 128.
			int top = (this.height - this.roundScores.length
					* this.rowHeight >> 1) - (this.gap << 1)
					- this.gap;
			drawPanel(graphics, this.sideMargin >> 1, top, this.width
					- this.sideMargin, this.roundScores.length
					* this.rowHeight + (this.gap << 2));
			// The title string is centred on the first gap of the panel.
			drawText(graphics, getString(197), this.width
					- measureText(getString(197), -1) >> 1,
					top + this.gap, 0, 0, 0, 0);
			paintItems(graphics);
		} else if (this.screen == 4) {
			graphics.setColor(1184274);
			int progress;
			// Progress in twelfths, capped at 12 so the bar never exceeds the screen width.
			// Example: width 176 and initStep 5 give progress 6 and an 88 px bar, 4 px tall and 6
			// px above the bottom edge.
			if ((progress = this.initStep + 1) > 12) {
				progress = 12;
			}
			graphics.setClip(0, this.height - 6, this.width * progress
					/ 12, 4);
			graphics.fillRect(0, this.height - 6, this.width * progress
					/ 12, 4);
		} else if (this.screen == 2) {
			graphics.setColor(16316663);
			graphics.fillRect(0, 0, this.width, this.height);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is centred by subtracting
			// its size from the screen size and halving.
			graphics.drawImage(this.backgroundImage, this.width
					- this.backgroundImage.getWidth() >> 1, this.height
					- this.backgroundImage.getHeight() >> 1, 20);
		} else if (this.screen == 1) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.width, this.height);
			graphics.drawImage(this.backgroundImage, this.width
					- this.backgroundImage.getWidth() >> 1, this.height
					- this.backgroundImage.getHeight() >> 1, 20);
		} else if (this.screen == 6) {
			graphics.setColor(this.colors[0]);
			graphics.fillRect(0, 0, this.width, this.height);
			paintItems(graphics);
			this.renderer.render(graphics);
		} else if (this.screen == 5) {
			GraphicsUtil.drawBox(graphics, 0, 0, this.width, this.height,
					this.colors[0], 0, true);
			// The image is optional on this screen; without it only the box is drawn.
			if (this.backgroundImage != null) {
				graphics.drawImage(this.backgroundImage, this.width
						- this.backgroundImage.getWidth() >> 1, this.height
						- this.backgroundImage.getHeight() >> 1, 20);
			}
		} else if (this.screen == 8) {
			drawHeader(graphics, "", true);
			paintItems(graphics);
		} else if (this.screen == 66) {
			drawHeader(graphics, getString(185), false);
			paintItems(graphics);
		} else if (this.screen != 31
				&& this.screen != 32
				&& this.screen != 33 && this.screen != 44
				&& this.screen != 45 && this.screen != 46) {
			// Screens 31–33 and 44–46 skip this whole chain and use the shared list layout in the
			// final else. Every other id is dispatched from here.
			if (this.screen == 36) {
				this.boardView.drawBoard(graphics, false);
				drawMessage(graphics, this.bodyText, true);
			} else if (this.screen == 48) {
				// Title id 68 by default, 67 with the first menu item appended for keyCode 44, and
				// 69 for keyCode 46.
				int labelId = 68;
				if (this.keyCode == 44) {
					labelId = 67;
				} else if (this.keyCode == 46) {
					labelId = 69;
				}
				if (this.keyCode == 44) {
					drawHeader(graphics, new StringBuffer()
							.append(getString(labelId)).append(" ").append(
									this.menuItems[0]).toString(), false);
				} else {
					drawHeader(graphics, getString(labelId), false);
				}
				drawPanel(graphics, this.sideMargin >> 1,
						this.lineHeight2 + this.titleHeight, this.width
								- this.sideMargin, this.height - this.lineHeight2
								* 2 - this.titleHeight - (this.lineHeight >> 1));
				int offset = this.lineHeight2 + this.titleHeight
						+ (this.lineHeight >> 1);
				int textTop;
				int textBottom;
				// The value returned by drawInfoLines is scaled by lineHeight to find where the
				// info text ends. The grid starts one gap below that and fills the panel down to
				// just above the footer band.
				int cellTop = (textBottom = (textTop = offset)
						+ drawInfoLines(graphics, 149, offset, false)
						* this.lineHeight) + this.gap;
				paintGrid(graphics, this.cellTexts, this.sideMargin,
						cellTop + (this.gap >> 1), this.width - (this.sideMargin << 1),
						this.height - cellTop - this.lineHeight2 - this.gap
								- (this.gap >> 1) - 4, true,
						true, this.focusIndex);
			} else if (this.screen == 54) {
				// The title depends on phase: 155 for phase 4, 69 for phase 5, otherwise 67.
				String text = getString(67);
				if (this.phase == 4) {
					text = getString(155);
				} else if (this.phase == 5) {
					text = getString(69);
				}
				drawHeader(graphics, text, false);
				drawPanel(graphics, this.sideMargin >> 1, this.lineHeight2
						+ this.titleHeight, this.width - this.sideMargin,
						this.height - this.lineHeight2 * 2 - this.titleHeight
								- (this.lineHeight >> 2));
				// Vertical space left after the bands, one line, one gap, two icon slices (two
				// thirds of the icon) and the card art. A quarter of it spaces the three rows, but
				// never less than -4. Example: 40 left gives 10; -30 gives -8 (the arithmetic
				// shift floors), which is clamped to -4.
				int offset = this.height - (this.titleHeight + this.lineHeight2
						* 2 + this.lineHeight) - this.gap - (this.iconImage.getHeight()
						<< 1) / 3 - this.cardArtImage.getHeight();
				int rowGap;
				if ((rowGap = offset >> 2) < -4) {
					rowGap = -4;
				}
				// The text column is as wide as the widest of the three items. It is capped so the
				// art, the text and three side margins still fit across the screen.
				int[] widths;
				(widths = new int[3])[0] = measureText(this.menuItems[0], -1);
				widths[1] = measureText(this.menuItems[1], -1);
				widths[2] = measureText(this.menuItems[2], -1);
				int maxWidth = 0;
				for (int w = 0; w < widths.length; w++) {
					maxWidth = maxWidth > widths[w] ? maxWidth : widths[w];
				}
				if (maxWidth > this.width - this.sideMargin * 3
						- this.cardArtImage.getWidth()) {
					maxWidth = this.width - this.sideMargin * 3
							- this.cardArtImage.getWidth();
				}
				int rowY = this.titleHeight + this.lineHeight2 + rowGap
						+ this.gap;
				int labelX;
				// labelX centres the art-plus-text block. imageX centres the narrower icon slices
				// under the art column, and textX starts the text column one side margin right of
				// the art.
				int imageX = (labelX = (this.width - this.cardArtImage.getWidth()
						- this.sideMargin - maxWidth)
						>> 1)
						+ (this.cardArtImage.getWidth() - this.iconImage.getWidth()
								>> 1);
				int textX = labelX + this.cardArtImage.getWidth()
						+ this.sideMargin;
				// Row 0 shows the whole card art. Rows 1 and 2 each show one third of iconImage:
				// the clip is one slice tall and the image is lifted by part slices. Example: icon
				// height 60 gives 20 px slices, and part 2 is drawn at rowY - 40 so pixels 40–59
				// appear.
				for (int part = 0; part < 3; part++) {
					graphics.setClip(part == 0 ? labelX : imageX, rowY,
							part == 0 ? this.cardArtImage.getWidth() : this.iconImage
									.getWidth(), part == 0 ? this.cardArtImage
									.getHeight() : this.iconImage.getHeight()
									/ 3);
					graphics.drawImage(part == 0 ? this.cardArtImage
							: this.iconImage, part == 0 ? labelX : imageX,
							rowY - this.iconImage.getHeight() / 3 * part, 20);
					String[] lines = new String[1];
					// Text is wrapped only when it is wider than the column. Each line is centred
					// in the column, and the block is centred in the row at ((rowHeight - gap *
					// lines) >> 1) + gap * line.
					if (maxWidth < widths[part]) {
						lines = wrapLines(this.menuItems[part], maxWidth, -1);
					} else {
						lines[0] = this.menuItems[part];
					}
					for (int line = 0; line < lines.length; line++) {
						drawText(graphics, lines[line], textX
								+ (maxWidth - measureText(lines[line], -1) >> 1), rowY
								+ ((part == 0 ? this.cardArtImage.getHeight()
										: this.iconImage.getHeight() / 3)
										- this.gap * lines.length >> 1)
								+ this.gap * line, -1, 16, 1, 0);
					}
					rowY += part == 0 ? this.cardArtImage.getHeight() + rowGap
							: this.iconImage.getHeight() / 3 + rowGap;
				}
			} else if (this.screen == 47) {
				drawHeader(graphics, getString(70), false);
				int titleY;
				if (this.frameImage != null) {
					// Money text is centred in the frame image's height, or in one and a half
					// header bands when there is no frame.
					titleY = (this.frameImage.getHeight() - this.gap >> 1) - 1;
				} else {
					titleY = ((this.lineHeight2 * 3 >> 1) - this.gap >> 1)
							- 2;
				}
				drawText(graphics, new StringBuffer().append("$").append(
						this.bestScore2).append("").toString(), this.width
						- this.sideMargin
						- measureText(new StringBuffer().append("$").append(
								this.bestScore2).append("").toString(), -1), titleY,
						-1, 4, 0, 0);
				int contentY = this.titleHeight + this.lineHeight2;
				drawPanel(graphics, this.sideMargin >> 1, contentY, this.width
						- this.sideMargin, this.height - contentY
						- this.lineHeight2 - (this.lineHeight >> 1));
				// Paging arrows appear only when a move is possible: left when levelIndex > 0,
				// right when levelIndex is below the last menu item.
				int arrowY = contentY + (this.lineHeight >> 1);
				if (this.levelIndex > 0) {
					drawText(graphics, "<",
							(this.sideMargin >> 1) + 2, arrowY, -1, 4, 0, 0);
				}
				if (this.levelIndex < this.menuItems.length - 1) {
					drawText(graphics, ">", this.width
							- (this.sideMargin >> 1) - 2
							- measureText(">", -1), arrowY, -1, 4, 0, 0);
				}
				if (this.levelIndex < this.menuItems.length) {
					// The level text is wrapped to the panel minus two gaps and stacked one gap
					// per line from the arrow row.
					String[] lines = wrapLines(this.menuItems[this.levelIndex],
							this.width - (this.sideMargin << 1) - (this.gap << 1), -1);
					for (int line = 0; line < lines.length; line++) {
						drawText(graphics, lines[line], this.width
								- measureText(lines[line], -1) >> 1, arrowY, -1, 4, 0,
								0);
						arrowY += this.gap;
					}
				}
				int scoreY = this.titleHeight + this.lineHeight2 + (this.gap << 1)
						+ (this.gap >> 1);
				// Shows the complement of the stored entry as a percentage; for example, an entry
				// of 35 reads 65%.
				String text = new StringBuffer().append(getString(21))
						.append(": ").append(100 - this.scores[this.levelIndex])
						.append("%").toString();
				drawText(graphics, text, this.width - measureText(text, -1) >> 1,
						scoreY + (this.lineHeight >> 1), -1, 4, 0, 0);
				paintItems(graphics);
			} else if (this.screen != 80
					&& this.screen != 81 && this.screen != 82
					&& this.screen != 84 && this.screen != 85 && this.screen != 13
					&& this.screen != 14
					&& this.screen != 86) {
				// Screens 80–86 (except 83) and 13/14 skip this chain and use the plain
				// header-panel-renderer layout at the end. Screen 35 stacks an icon panel above a
				// content panel. The upper panel's height is the icon's height plus its quarter
				// and eighth, plus a line.
				if (this.screen == 35) {
					drawHeader(graphics, getString(31), false);
					drawPanel(graphics, this.sideMargin >> 1, this.titleHeight
							+ this.lineHeight2, this.width - this.sideMargin, this.iconImage
							.getHeight() + (this.iconImage.getHeight() >> 2)
							+ (this.iconImage.getHeight() >> 3) + this.lineHeight);
					drawPanel(graphics, this.sideMargin >> 1, this.titleHeight
							+ this.lineHeight2
							+ this.iconImage.getHeight()
							+ (this.iconImage.getHeight() >> 2)
							+ (this.iconImage.getHeight() >> 3) + this.gap, this.width
							- this.sideMargin, this.height - this.lineHeight2
							- this.titleHeight - this.lineHeight2
							- this.iconImage.getHeight()
							- (this.iconImage.getHeight() >> 2)
							- (this.iconImage.getHeight() >> 3) - (this.gap << 1));
					// The clip is exactly one icon wide at the centred position. When
					// achievedFlags[lineCount] is false the image is drawn one full width further
					// left, so it lies outside the clip and nothing of it shows.
					graphics.setClip(this.width - this.iconImage.getWidth()
							>> 1, this.titleHeight + this.lineHeight2
							+ (this.iconImage.getHeight() >> 3), this.iconImage
							.getWidth(), this.iconImage.getHeight());
					graphics.drawImage(this.iconImage, (this.width
							- this.iconImage.getWidth() >> 1)
							- (!this.achievedFlags[this.lineCount]
									? this.iconImage.getWidth() : 0), this.titleHeight
							+ this.lineHeight2 + (this.iconImage.getHeight() >> 3),
							20);
					// The caption is string 105 + lineCount, centred a quarter line below the
					// icon.
					drawText(graphics, getString(105 + this.lineCount),
							this.width - measureText(getString(105
									+ this.lineCount), -1) >> 1, this.titleHeight
									+ this.lineHeight2
									+ (this.iconImage.getHeight() >> 3)
									+ this.iconImage.getHeight()
									+ (this.lineHeight >> 2), -1, 16, 0, 0);
					this.renderer.render(graphics);
				} else if (this.screen != 56 && this.screen != 57
						&& this.screen != 58) {
					// Board plus options menu. Phases 4 and 6 pass three lines (teams, score,
					// attempt number) with flags false, true, true and menu index 1. Phase 2
					// passes a single team line, and any other phase passes no lines with index 0.
					if (this.screen == 37) {
						this.boardView.drawBoard(graphics, false);
						String[] lines = null;
						boolean[] flags = null;
						int menuIndex = 0;
						if (this.phase != 4 && this.phase != 6) {
							if (this.phase == 2) {
								menuIndex = 1;
								(lines = new String[1])[0] = this.menuItems[0];
							}
						} else {
							menuIndex = 1;
							String text = new StringBuffer().append(
									getString(111)).append(" ").append(
									this.attemptCount + 1).append(":").toString();
							String teams = new StringBuffer().append(
									this.menuItems[0]).append(" - ").append(
									this.menuItems[1]).toString();
							String scoreLine = new StringBuffer().append(
									getString(214)).append(" ")
									.append(this.menuItems[2]).append(":").append(
											this.menuItems[3]).toString();
							lines = new String[3];
							flags = new boolean[3];
							lines[0] = teams;
							flags[0] = false;
							lines[1] = scoreLine;
							flags[1] = true;
							lines[2] = text;
							flags[2] = true;
						}
						drawOptionsMenu(graphics, lines, flags, null, null,
								menuIndex);
					} else if (this.screen == 38) {
						drawHeader(graphics, getString(71), false);
						int top = this.titleHeight + this.lineHeight2;
						drawPanel(graphics, this.sideMargin >> 1, top, this.width
								- this.sideMargin, this.height - top
								- this.lineHeight2 - (this.lineHeight >> 1));
						// Each of the three form rows needs 4.5 gaps plus a line. If all three
						// fit, all are shown. Otherwise the window starts at the row holding the
						// focus and is pulled back so it never runs past row 2. Example: two rows
						// fit and cursorFlag 5 gives firstRow 3, which is clamped to 1, showing
						// rows 1 and 2.
						int rowStep = (this.gap << 2) + (this.gap >> 1)
								+ this.lineHeight;
						int availableHeight;
						int rowCount = (availableHeight = this.height - top
								- this.lineHeight2 - (this.lineHeight >> 1))
								/ rowStep;
						int spare = 0;
						int firstRow = 0;
						if (rowCount >= 3) {
							rowCount = 3;
						} else {
							switch (this.cursorFlag) {
								case 0:
									firstRow = 0;
									break;

								case 1:
								case 2:
									firstRow = 1;
									break;

								case 3:
								case 4:
									firstRow = 2;
									break;

								case 5:
									firstRow = 3;
									break;

								default:
									break;
							}
							if (3 - rowCount < firstRow) {
								firstRow = 3 - rowCount;
							}
						}
						// Leftover height is shared equally above, between and below the shown
						// rows. Example: 150 available, a rowStep of 40 and 3 rows give a spacing
						// of (150 - 120) / 4 = 7.
						int rowSpacing = (availableHeight - rowCount * rowStep)
								/ (rowCount + 1);
						int rowY = top + rowSpacing;
						for (int row = firstRow; row < firstRow + rowCount; row++) {
							// Outlines the row that owns the focus. cursorFlag 3 and 4 scroll the
							// window but outline no row.
							if (this.cursorFlag == 0 && row == 0
									|| (this.cursorFlag == 1 || this.cursorFlag == 2)
									&& row == 1 || this.cursorFlag == 5 && row == 2) {
								graphics.setClip(0, 0, this.width, this.height);
								graphics.setColor(this.colors[3]);
								graphics.drawRect(this.sideMargin >> 1, rowY,
										this.width - this.sideMargin, rowStep);
							}
							// Name row. The ten characters are laid out in fixed cells, each the
							// width of "W" plus 2 px, starting where a centred run of ten W's
							// would start. Each character is centred in its cell. The cursor cell
							// is drawn with style 4 instead of 0, with a "{" glyph one gap below
							// it.
							if (row == 0) {
								int labelY = rowY + this.lineHeight;
								drawText(graphics, getString(95), this.width
										- measureText(getString(95), -1) >> 1, labelY, -1,
										16, 0, 0);
								int digitY = labelY + (this.lineHeight << 1);
								String sample = "WWWWWWWWWW";
								for (int charPos = 0; charPos < 10; charPos++) {
									String letter = "";
									String drawn;
									if (' ' == this.nameChars[charPos]) {
										drawn = new StringBuffer()
												.append(letter).append(" ")
												.toString();
									} else {
										drawn = new StringBuffer()
												.append(letter).append(
														this.nameChars[charPos])
												.toString();
									}
									drawText(graphics, drawn, (this.width
											- measureText(sample, 2)
											>> 1)
											+ charPos
											* (2 + measureText("W", 0))
											+ (measureText("W", 0)
													- measureText(drawn, 0) >> 1), digitY,
											0, this.cooldown == charPos
													&& this.cursorFlag == 0
													? 4 : 0, 0, 0);
									if (this.cursorFlag == 0
											&& this.cooldown == charPos) {
										drawText(
												graphics,
												"{",
												(this.width
														- measureText(sample, 2) >> 1)
														+ charPos
														* (2 + measureText(
																"W", 0))
														+ (measureText("W", 0)
																- measureText("{", 0) >> 1),
												digitY + this.gap, 0, 4, 0, 0);
									}
								}
								int sampleX = this.width
										- measureText(sample, 2) >> 1;
								int sampleEnd = (this.width
										- measureText(sample, 2) >> 1)
										+ measureText(sample, 2);
								// (pageIndex & 0x1f) > 16 holds for frames 17–31 of every 32, so
								// the arrows blink on slightly less than half the time.
								if (this.cursorFlag == 0
										&& (this.pageIndex & 0x1f) > 16) {
									drawText(graphics, "<", sampleX - 1
											- measureText("<", -1), digitY, 0, 0, 0, 0);
									drawText(graphics, ">", sampleEnd + 1, digitY,
											0, 0, 0, 0);
								}
							}
							if (row == 1) {
								int labelY = rowY + (this.lineHeight >> 1);
								drawText(graphics, getString(68), this.width
										- measureText(getString(68), -1) >> 1, labelY, -1,
										16, 0, 0);
								int valueY = labelY + (this.lineHeight + 2);
								// From cursorFlag 2 on, the row shows string 181 and a cardNames
								// entry. charMap is searched for the code at keyMap[lineCount] -
								// 75, taking the first match. The index is that row times 8 plus
								// lastAction; for example, row 2 and lastAction 3 give entry 19.
								if (this.cursorFlag >= 2) {
									drawText(graphics, getString(181), this.width
											- measureText(getString(181), -1) >> 1,
											valueY, -1, 16, 0, 0);
									int rowLine = valueY + (this.lineHeight + this.lineHeight);
									byte charCode = charMap[keyMap[this.lineCount]
											- 75];
									int found = -1;
									for (int k = 0; k < charMap.length; k++) {
										if (charMap[k] == charCode) {
											found = k;
											break;
										}
									}
									drawText(graphics, this.cardNames[(found
											<< 3) + this.lastAction], this.width
											- measureText(
													this.cardNames[(found
															<< 3) + this.lastAction],
													-1) >> 1, rowLine, -1, 0, 0, 0);
								} else {
									drawText(graphics, getString(94), this.width
											- measureText(getString(94), -1) >> 1, valueY, -1,
											16, 0, 0);
									int optionY;
									// The keyMap string is wrapped to the width minus five side
									// margins. Only its first one or two lines are drawn, half a
									// gap above and below a centre placed just under the second
									// caption.
									int optionTop = (optionY = valueY
											+ (this.lineHeight + 2))
											+ (((this.gap << 2)
													- (this.lineHeight << 1) >> 1)
													- (this.gap >> 1));
									optionTop -= 3;
									String[] optionLines;
									if ((optionLines = wrapLines(
											getString(keyMap[this.lineCount]), this.width
													- this.sideMargin * 5, -1)).length > 1) {
										drawText(graphics, optionLines[0],
												this.width
														- measureText(optionLines[0], -1) >> 1,
												optionTop - (this.gap >> 1), -1, 0, 0, 0);
										drawText(graphics, optionLines[1],
												this.width
														- measureText(optionLines[1], -1) >> 1,
												optionTop + (this.gap >> 1), -1, 0, 0, 0);
									} else {
										drawText(graphics, optionLines[0],
												this.width
														- measureText(optionLines[0], -1) >> 1,
												optionTop, -1, 0, 0, 0);
									}
								}
								// Blinking arrows page lineCount from 0 to keyMap.length - 1 when
								// cursorFlag is 1, and lastAction from 0 to 5 when it is 2. Each
								// arrow shows only if a step in its direction exists.
								if ((this.cursorFlag == 1
										|| this.cursorFlag == 2)
										&& (this.pageIndex & 0x1f) > 16) {
									if (this.lineCount > 0 && this.cursorFlag == 1
											|| this.lastAction > 0
											&& this.cursorFlag == 2) {
										drawText(graphics, "<", this.sideMargin
												- 1, rowY + this.lineHeight + 2
												+ (this.lineHeight << 1)
												+ (this.lineHeight >> 1), -1, 0, 0, 0);
									}
									if (this.lineCount < keyMap.length - 1
											&& this.cursorFlag == 1
											|| this.lastAction < 5
											&& this.cursorFlag == 2) {
										drawText(graphics, ">", this.width
												- this.sideMargin
												- (measureText("<", -1) << 1)
												- measureText("<", -1) - 1, rowY
												+ this.lineHeight + 2
												+ (this.lineHeight << 1)
												+ (this.lineHeight >> 1), -1, 0, 0, 0);
									}
								}
							}
							// Third row: caption 220 and the option string 221 + combo, with
							// arrows while combo can still move within 0–2.
							if (row == 2) {
								int labelY = rowY + this.lineHeight;
								drawText(graphics, getString(220), this.width
										- measureText(getString(220), -1) >> 1, labelY, -1,
										16, 0, 0);
								drawText(graphics, getString(221 + this.combo), this.width
										- measureText(getString(221 + this.combo), -1) >> 1,
										rowY + this.lineHeight + 2
												+ (this.lineHeight << 1)
												+ (this.lineHeight >> 1), -1, 0, 0, 0);
								if (this.cursorFlag == 5
										&& (this.pageIndex & 0x1f) > 16) {
									if (this.combo > 0) {
										drawText(graphics, "<", this.sideMargin
												- 1, rowY + this.lineHeight + 2
												+ (this.lineHeight << 1)
												+ (this.lineHeight >> 1), -1, 0, 0, 0);
									}
									if (this.combo < 2) {
										drawText(graphics, ">", this.width
												- this.sideMargin
												- (measureText("<", -1) << 1)
												- measureText("<", -1) - 1, rowY
												+ this.lineHeight + 2
												+ (this.lineHeight << 1)
												+ (this.lineHeight >> 1), -1, 0, 0, 0);
									}
								}
							}
							rowY += rowSpacing + rowStep;
						}
					} else if (this.screen != 60 && this.screen != 61) {
						if (this.screen != 9 && this.screen != 59
								&& this.screen != 52 && this.screen != 34
								&& this.screen != 15) {
							// Screens 9, 59, 52, 34 and 15 share the header-and-items layout in
							// the else below. Screen 16 shows one status, in this order of
							// priority: phase 7 or later shows bodyText; then done, then hasError;
							// then the menu or string 177 when bidDone or neither flag is set;
							// otherwise string 120. Unlike screens 17 and 30, dialogFlag is not
							// cleared here.
							if (this.screen == 16) {
								graphics.setClip(0, 0, this.width, this.height);
								if (this.boardView != null && this.dialogFlag) {
									this.boardView.drawBoard(graphics, false);
								}
								String[] lines = null;
								boolean[] flags = null;
								String[] valueLines = null;
								boolean[] valueFlags = null;
								int menuIndex = 0;
								if (this.phase >= 7) {
									drawMessage(graphics, this.bodyText, true);
								} else if (this.done) {
									drawMessage(graphics, getString(232), false);
								} else if (this.hasError) {
									drawMessage(graphics, getString(233), false);
								} else if (!this.debugOn && !this.changedFlag
										|| this.bidDone) {
									if (this.bidDone) {
										drawMessage(graphics, getString(177), false);
									} else {
										if (this.phase != 4
												&& this.phase != 6) {
											if (this.phase == 2) {
												menuIndex = 2;
												lines = new String[1];
												if (this.menuItems != null) {
													lines[0] = this.menuItems[0];
												} else {
													lines[0] = "";
												}
											}
										} else {
											menuIndex = 2;
											String text = new StringBuffer()
													.append(getString(119))
													.append(" ").append(
															this.attemptCount + 1).append(
															":").toString();
											String teams = new StringBuffer()
													.append(this.menuItems[0])
													.append(" - ").append(
															this.menuItems[1]).toString();
											// The score reads high:low, or low:high when
											// declarerIsPlayer; for example, scoreHigh 5 and
											// scoreLow 3 give 5:3 or 3:5.
											String score = new StringBuffer()
													.append("").append(
															this.scoreHigh).append(":")
													.append(this.scoreLow).toString();
											if (this.declarerIsPlayer) {
												score = new StringBuffer()
														.append("")
														.append(this.scoreLow)
														.append(":").append(
																this.scoreHigh)
														.toString();
											}
											lines = new String[3];
											flags = new boolean[3];
											lines[0] = teams;
											flags[0] = false;
											lines[1] = new StringBuffer()
													.append(getString(214))
													.append(" ").append(
															this.menuItems[2]).append(":")
													.append(this.menuItems[3]).toString();
											flags[1] = true;
											lines[2] = new StringBuffer()
													.append(text).append(" ").append(
															score).toString();
											flags[2] = true;
										}
										if (!this.debugOn && !this.changedFlag
												&& !this.hasError) {
											// Time is printed as two digits each via /10 and %10,
											// so 7 minutes and 5 seconds read 07,05. This holds
											// for values 0–99.
											String text = new StringBuffer()
													.append(getString(110)).append(
															" ").append(
															this.currentMinutes / 10).append(
															this.currentMinutes % 10).append(
															",").append(
															this.currentSeconds / 10).append(
															this.currentSeconds % 10).toString();
											(valueLines = new String[1])[0] = text;
											(valueFlags = new boolean[1])[0] = false;
										}
										drawOptionsMenu(graphics, lines, flags,
												valueLines, valueFlags, menuIndex);
									}
								} else {
									drawMessage(graphics, getString(120), false);
								}
								// The control overlay goes last so it covers the status drawn
								// above.
								if (this.controllerActivated) {
									this.controller.drawControls(graphics, true);
								}
							} else if (this.screen == 17) {
								if (this.dialogFlag && this.boardView != null) {
									this.boardView.drawBoard(graphics, false);
									this.dialogFlag = false;
								}
								if (this.phase >= 7) {
									drawMessage(graphics, this.bodyText, true);
								} else {
									// Before phase 7 only an empty panel is drawn, three header
									// bands from the top and bottom.
									drawPanel(graphics, this.sideMargin >> 1,
											this.lineHeight2 * 3, this.width
													- this.sideMargin, this.height
													- this.lineHeight2 * 6);
								}
							} else if (this.screen == 76) {
								drawHeader(graphics, getString(219), false);
								drawPanel(graphics, this.sideMargin >> 1,
										this.lineHeight2 + this.titleHeight, this.width
												- this.sideMargin, this.height
												- this.lineHeight2 * 2
												- this.titleHeight
												- (this.lineHeight >> 1));
								// Shows the icon when it is loaded, otherwise the text caption of
								// the current combo option.
								if (this.iconImage != null) {
									graphics.drawImage(this.iconImage, this.width
											- this.iconImage.getWidth() >> 1,
											this.lineHeight2 + this.titleHeight
													+ this.gap, 20);
								} else {
									drawText(graphics, getString(221 + this.combo),
											this.width
													- measureText(getString(221
															+ this.combo), -1) >> 1,
											this.lineHeight2 + this.titleHeight
													+ this.gap, -1, 20, 0, 0);
								}
								this.renderer.render(graphics);
							} else if (this.screen == 71) {
								graphics.setColor(16316663);
								graphics.fillRect(0, 0, this.width, this.height);
								// The image is centred both horizontally and in the band above the
								// renderer's layout top: ((layoutTop - imageHeight) >> 1).
								graphics.drawImage(this.backgroundImage, this.width
										- this.backgroundImage.getWidth() >> 1,
										this.renderer
												.getLayoutTop(true)
												- this.backgroundImage.getHeight() >> 1,
										20);
								this.renderer.render(graphics);
								// The two bottom-corner labels appear only outside demo mode and
								// when hasBuyUrl reports true.
								if (!this.demoMode && hasBuyUrl()) {
									drawText(
											graphics,
											readLabel(),
											2,
											this.height - this.lineHeight - 2,
											-1, 16, 0, 0);
									drawText(
											graphics,
											getString(4),
											this.width
													- measureText(getString(4), -1) - 2,
											this.height - this.lineHeight - 2, -1, 16,
											0, 0);
								}
							}
						} else {
							// Title string: 115 for screen 52, 30 for 34, 18 for 15, and 10 for 9
							// and 59.
							int textId = 10;
							if (this.screen == 52) {
								textId = 115;
							} else if (this.screen == 34) {
								textId = 30;
							} else if (this.screen == 15) {
								textId = 18;
							}
							drawHeader(graphics, getString(textId), false);
							if (this.screen == 34) {
								int scoreY;
								if (this.frameImage != null) {
									scoreY = (this.frameImage.getHeight() - this.gap >> 1)
											- 2;
								} else {
									scoreY = ((this.lineHeight2 * 3 >> 1) - this.gap >> 1)
											- 2;
								}
								drawText(graphics, new StringBuffer().append("$")
										.append(this.bestScore2).append("").toString(),
										this.width
												- this.sideMargin
												- measureText(
														new StringBuffer().append("$")
																.append(this.bestScore2).append(
																		"").toString(), -1), scoreY,
										-1, 4, 0, 0);
							}
							paintItems(graphics);
						}
					} else {
						// Screens 60 and 61 browse categories: a four-line panel shows one or two
						// value lines between paging arrows. A lower panel shows the category's
						// icon state.
						int textId = 174;
						if (this.screen == 61) {
							textId = 165;
						}
						drawHeader(graphics, getString(textId), false);
						int top = this.titleHeight + this.lineHeight2;
						drawPanel(graphics, this.sideMargin >> 1, top, this.width
								- this.sideMargin, (this.lineHeight << 1)
								+ (this.lineHeight << 1));
						int labelY = top + this.lineHeight;
						if (this.categoryIndex > 0) {
							// ((2 * lineHeight - lineHeight) >> 1) puts the arrows half a line
							// below labelY, level with a single centred value line.
							drawText(graphics, "<", this.sideMargin, labelY
									+ ((this.lineHeight << 1)
											- this.lineHeight >> 1), -1, 16, 0, 0);
						}
						if (this.categoryIndex < this.availableFlags.length - 1) {
							drawText(graphics, ">", this.width
									- this.sideMargin
									- measureText(">", -1), labelY
									+ ((this.lineHeight << 1)
											- this.lineHeight >> 1), -1, 16, 0, 0);
						}
						if (this.menuValues.length == 1) {
							drawText(graphics, this.menuValues[0], this.width
									- measureText(this.menuValues[0], -1) >> 1,
									labelY + (this.lineHeight >> 1), -1, 16, 0, 0);
						} else {
							drawText(graphics, this.menuValues[0], this.width
									- measureText(this.menuValues[0], -1) >> 1, labelY,
									-1, 16, 0, 0);
							int secondY = labelY + this.lineHeight;
							drawText(graphics, this.menuValues[1], this.width
									- measureText(this.menuValues[1], -1) >> 1, secondY,
									-1, 16, 0, 0);
						}
						boolean achieved = this.achievements[this.categoryIndex];
						int panelY = this.titleHeight + this.lineHeight2
								+ (this.lineHeight << 2) + this.lineHeight;
						drawPanel(graphics, this.sideMargin >> 1, panelY, this.width
								- this.sideMargin, this.height - panelY
								- this.lineHeight2 - this.lineHeight);
						int imageY;
						// The clip shows only half the icon's height. When the category is not
						// achieved, the image is lifted by that half so its lower half shows
						// instead.
						int imageTop = (imageY = panelY + this.lineHeight)
								+ this.dialogWidth;
						graphics.setClip(0, imageTop, this.width, this.iconImage
								.getHeight() >> 1);
						graphics.drawImage(this.iconImage, this.width
								- this.iconImage.getWidth() >> 1, imageTop
								- (achieved ? 0 : this.iconImage.getHeight() >> 1), 20);
						this.renderer.render(graphics);
					}
				} else {
					// Screens 56, 57 and 58: message 213, 207 (208 when lineCount is 1) and 215
					// respectively, under header 68.
					drawHeader(graphics, getString(68), false);
					drawPanel(graphics, this.sideMargin >> 1, this.lineHeight2
							+ this.titleHeight, this.width - this.sideMargin,
							this.height - this.titleHeight - this.lineHeight2
									* 2 - (this.lineHeight >> 1));
					int messageId = -1;
					if (this.screen == 57) {
						messageId = 207;
						if (this.lineCount == 1) {
							messageId = 208;
						}
					} else if (this.screen == 58) {
						messageId = 215;
					} else if (this.screen == 56) {
						messageId = 213;
					}
					int textY = this.lineHeight2 + this.titleHeight
							+ (this.lineHeight >> 1);
					drawText(graphics, getString(messageId), this.width
							- measureText(getString(messageId), -1) >> 1, textY, -1, 0,
							0, 0);
					int contentY = textY + ((this.lineHeight >> 1) + this.gap);
					if (this.screen == 57 && this.lineCount == 1) {
						// Takes the last charMap position matching charCodes[charIndex]; if none
						// matches, it stays 0. String charRow + 75 is the wrapped title.
						int charRow = 0;
						for (int k = 0; k < charMap.length; k++) {
							if (charCodes[this.charIndex] == charMap[k]) {
								charRow = k;
							}
						}
						String[] nameLines;
						int endY;
						if ((nameLines = wrapLines(
								getString(charRow + 75), this.width - (this.sideMargin << 1),
								-1)).length == 1) {
							drawText(graphics, nameLines[0], this.width
									- measureText(nameLines[0], -1) >> 1, contentY, -1, 4,
									1, 0);
							endY = contentY + (this.gap + (this.gap >> 1));
						} else {
							drawText(graphics, nameLines[0], this.width
									- measureText(nameLines[0], -1) >> 1, contentY - 2,
									-1, 4, 1, 0);
							drawText(graphics, nameLines[1], this.width
									- measureText(nameLines[1], -1) >> 1, contentY + this.gap,
									-1, 4, 1, 0);
							endY = contentY + ((this.gap << 1) + (this.gap >> 1));
						}
						// Spacing between the groups is a quarter of the height left after eight
						// lines. Under 10 px, compact mode drops the spacing and shows only the
						// latest pair.
						int rowSpacing = (this.height - endY - this.lineHeight2
								- (this.gap >> 1) - (this.lineHeight << 3)) / 4;
						int extra = 0;
						if (rowSpacing < 10) {
							rowSpacing = 0;
							extra = 1;
						}
						int rowY = endY + rowSpacing;
						String[] values = new String[6];
						for (int idx = 0; idx < values.length; idx++) {
							values[idx] = "";
						}
						int alternate = 1;
						// Lines appear one after another as the frame counter advances.
						if (this.pageIndex > 5) {
							// Reveal schedule: label and amount of the first pair at frames 6 and
							// 11, the second at 41 and 46, the third at 76 and 81.
							values[0] = getString(86);
							if (this.pageIndex > 10) {
								values[1] = new StringBuffer().append("$").append(
										this.coins).toString();
							}
						}
						if (this.pageIndex > 40) {
							values[2] = getString(87);
							if (this.pageIndex > 45) {
								values[3] = new StringBuffer().append("$").append(
										this.bonusPoints2).toString();
							}
						}
						if (this.pageIndex > 75) {
							values[4] = getString(88);
							if (this.pageIndex > 80) {
								values[5] = new StringBuffer().append("$").append(
										this.bestScore2).toString();
							}
						}
						String extraText = "";
						// At frame 110 a non-empty eventLog replaces the pairs with heading 175,
						// and its text appears at 115. From frame 180 achievementLog does the same
						// with heading 176 and text at 185, overriding the event log.
						if (this.eventLog != ""
								&& this.pageIndex >= 110) {
							for (int v = 0; v < values.length; v++) {
								values[v] = "";
							}
							values[0] = getString(175);
							if (this.pageIndex >= 115) {
								extraText = this.eventLog;
							}
							alternate = 0;
						}
						if (this.achievementLog != ""
								&& this.pageIndex >= 180) {
							for (int v = 0; v < values.length; v++) {
								values[v] = "";
							}
							values[0] = getString(176);
							if (this.pageIndex >= 185) {
								extraText = this.achievementLog;
							}
							alternate = 0;
						}
						if (extraText != "") {
							String[] extraLines;
							// The log is wrapped and fills values[1..5], so at most five lines are
							// kept: count = min(lines + 1, 6).
							int count = (extraLines = wrapLines(
									extraText, this.width - this.sideMargin, -1)).length
									+ 1 > 6 ? 6 : extraLines.length + 1;
							for (int idx = 1; idx < count; idx++) {
								values[idx] = extraLines[idx - 1];
							}
						}
						// Full mode draws all six entries. With alternate set, even entries use
						// style 16 and odd ones 20, and extra spacing after entries 1 and 3 groups
						// them in pairs. In log mode only the heading gets 16.
						if (extra == 0) {
							for (int v = 0; v < values.length; v++) {
								if (measureText(values[v], -1) > this.width
										- this.sideMargin - 2) {
									String[] wrapped = wrapLines(values[v],
											this.width - this.sideMargin - 2, -1);
									for (int line = 0; line < wrapped.length; line++) {
										drawText(graphics, wrapped[line], this.width
												- measureText(wrapped[line], -1) >> 1,
												rowY, -1, alternate != 0 ? (v
														& 1) == 0 ? 16 : 20 : v == 0 ? 16
														: 20, 0, 0);
										rowY += this.lineHeight + 2;
									}
								} else {
									drawText(graphics, values[v], this.width
											- measureText(values[v], -1) >> 1, rowY, -1,
											alternate != 0 ? (v & 1) == 0 ? 16
													: 20 : v == 0 ? 16 : 20, 0, 0);
									rowY += this.lineHeight + 2;
								}
								if (alternate != 0
										&& (v == 1 || v == 3)) {
									rowY += rowSpacing;
								}
							}
						} else {
							int offset = 0;
							if (alternate != 0) {
								if (this.pageIndex > 40
										&& this.pageIndex < 110) {
									offset = 2;
								}
								if (this.pageIndex > 75) {
									offset = 4;
								}
							}
							for (int line = 0; line < (alternate != 0 ? 2 : 4); line++) {
								if (measureText(values[line + offset], -1) > this.width
										- this.sideMargin) {
									String[] wrapped = wrapLines(
											values[line + offset], this.width
													- this.sideMargin - 2, -1);
									for (int k = 0; k < wrapped.length; k++) {
										drawText(graphics, wrapped[k], this.width
												- measureText(wrapped[k], -1) >> 1, rowY,
												-1, alternate != 0
														? (line & 1) == 0 ? 16 : 20
														: line == 0 ? 16 : 20, 0, 0);
										rowY += this.lineHeight + (this.lineHeight >> 2);
									}
								} else {
									drawText(graphics, values[line + offset],
											this.width
													- measureText(values[line + offset], -1)
													>> 1, rowY, -1, alternate != 0 ? (line & 1) == 0 ? 16
													: 20
													: line == 0 ? 16 : 20, 0, 0);
									rowY += this.lineHeight + (this.lineHeight >> 2);
								}
							}
						}
					} else {
						this.renderer.render(graphics);
					}
				}
			} else {
				int textId;
				// Title ids follow the screen id: 59 + screen - 80, so 82 gives 61. Screen 13 uses
				// 16 and 14 uses 15.
				if (this.screen != 13
						&& this.screen != 14) {
					textId = 59 + this.screen - 80;
				} else {
					textId = this.screen == 13 ? 16 : 15;
				}
				drawHeader(graphics, getString(textId), false);
				drawPanel(graphics, this.sideMargin >> 1, this.lineHeight2
						+ this.titleHeight, this.width - this.sideMargin, this.height
						- this.titleHeight - this.lineHeight2 * 2
						- (this.lineHeight >> 1));
				this.renderer.render(graphics);
			}
		} else {
			// Shared list layout for screens 31–33 and 44–46. Screen 32 maps to no title and gets
			// an empty header.
			int textId = -1;
			if (this.screen == 31) {
				textId = 28;
			} else if (this.screen == 33) {
				textId = 29;
			} else if (this.screen == 44) {
				textId = 67;
			} else if (this.screen == 45) {
				textId = 68;
			} else if (this.screen == 46) {
				textId = 69;
			}
			drawHeader(graphics, textId == -1 ? "" : getString(textId), false);
			int rowY = this.titleHeight + this.lineHeight2
					+ (this.lineHeight >> 1);
			drawPanel(graphics, this.sideMargin >> 1, rowY
					- (this.lineHeight >> 1), this.width - this.sideMargin, this.height
					- this.lineHeight2 * 2 - this.titleHeight
					- (this.lineHeight >> 1));
			// Screen 45 shows only string 216; the other screens list every menu item centred, one
			// gap apart, with bodyText after the list.
			if (this.screen == 45) {
				drawText(graphics, getString(216), this.width
						- measureText(getString(216), -1) >> 1, rowY, -1, 16, 1, 0);
				rowY += this.gap;
			} else {
				for (int item = 0; item < this.menuItems.length; item++) {
					drawText(graphics, this.menuItems[item],
							this.width - measureText(this.menuItems[item], -1) >> 1,
							rowY, -1, 0, 1, 0);
					rowY += this.gap;
				}
			}
			drawText(graphics, this.bodyText,
					this.width - measureText(this.bodyText, -1) >> 1, rowY, -1, 16, 1,
					0);
			if (this.screen == 31
					|| this.screen == 32
					|| this.screen == 33) {
				// Arrows page lineCount from 0 to itemOrder.length - 1. They are raised by one gap
				// so they line up with the last drawn line rather than bodyText.
				if (this.lineCount > 0) {
					drawText(graphics, "<", (measureText("<", -1) >> 1)
							+ (this.sideMargin >> 1) + 1, rowY - this.gap
							+ (this.gap - this.lineHeight >> 1), -1, 16, 1, 0);
				}
				int lastIndex = itemOrder.length - 1;
				if (this.lineCount < lastIndex) {
					drawText(graphics, ">", this.width
							- (measureText(">", -1) >> 1)
							- measureText(">", -1) - (this.sideMargin >> 1), rowY
							- this.gap + (this.gap - this.lineHeight >> 1), -1, 16, 1, 0);
				}
			}
			if (this.confirmed) {
				graphics.setClip(0, 0, this.width, this.height);
				// When confirmed, the icon is drawn centred below the header, a line plus
				// bottomMargin down, over the list.
				int imageY = this.titleHeight + this.lineHeight2 + this.bottomMargin
						+ this.lineHeight;
				graphics.drawImage(this.iconImage, this.width
						- this.iconImage.getWidth() >> 1, imageY, 20);
			}
			this.renderer.render(graphics);
		}
		// The dirty flag blanks the footer band with colour 0 only on screen 7, before the labels
		// are drawn over it.
		if (this.showFooter) {
			if (this.dirty) {
				graphics.setClip(0, 0, this.width, this.height);
				if (this.screen == 7) {
					graphics.setColor(0);
					graphics.fillRect(0, this.height - this.lineHeight2,
							this.width, this.lineHeight2);
				}
			}
			// Centres a gap-tall line of text inside the footer band.
			int footerY = this.height - this.lineHeight2
					+ (this.lineHeight2 - this.gap >> 1);
			// On most screens a non-empty centerLabel replaces the side labels. When blinking, it
			// shows only on frames where (pageIndex & 7) > 3, which is 4 of every 8. On screen 11
			// the right-hand label drops to height - gap - 2.
			if (this.screen != 49 && this.screen != 47) {
				if (this.centerLabel == "") {
					if (this.leftText != "") {
						drawText(graphics, this.leftText, 4, footerY, -1, 0, 0, 0);
					}
					if (this.leftLabel != "") {
						drawText(graphics, this.leftLabel, -4,
								this.screen == 11 ? this.height
										- this.gap - 2 : footerY, -1, 0, 2,
								this.width
										- measureText(this.leftLabel, -1));
					}
				} else if (!this.blinking
						|| (this.pageIndex & 7) > 3) {
					drawText(graphics, this.centerLabel, this.width
							- measureText(this.centerLabel, -1) >> 1, footerY, -1, 0, 0,
							0);
				}
			} else {
				// Screens 49 and 47 draw all three footer labels together.
				if (this.leftText != "") {
					drawText(graphics, this.leftText, 4, footerY, -1, 0, 0, 0);
				}
				if (this.leftLabel != "") {
					drawText(graphics, this.leftLabel, -4, footerY, -1, 0,
							2, this.width
									- measureText(this.leftLabel, -1));
				}
				if (this.centerLabel != "") {
					drawText(graphics, this.centerLabel, this.width
							- measureText(this.centerLabel, -1) >> 1, footerY, -1, 0, 0,
							0);
				}
			}
		}
	}

}
