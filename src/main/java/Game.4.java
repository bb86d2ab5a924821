/*
 * Draws a scrollable table of text and icon cells and keeps its row and column scroll state. It
 * also loads a list of names with weights from a resource and ranks eight paired bonus values.
 * updateScroll turns key flags into changes of scrollOffset and focusIndex. paintMenu then caps
 * focusIndex, builds and caches column widths while layoutValid is false, and sets
 * canScrollForward, which gates the next right step. reset and clearItems drop the cached widths,
 * and advance2 uses rankOrder to fill bestScores.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends AppContext {
	public byte bigLineHeight;
	public byte lineHeight;
	private Image iconImage;
	private int sideMargin;
	private int phase2;
	private int cursorX;
	private String[] cardNames;
	private int[] weights;
	private int charIndex;
	private int offsetY;
	private int scrollOffset;													//< first visible column
	private int focusIndex;														//< first visible row
	private boolean canScrollForward;											//< more columns to the right than fit on the screen
	private boolean layoutValid;												//< column widths are recalculated while this is false
	/**
	 * One width per column of items, built by paintMenu; columns left of scrollOffset at build
	 * time stay 0, and scrolling alone does not rebuild them.
	 */
	private int[] columnWidths;
	/**
	 * Integer mean of weights, set by loadTitles.
	 */
	private int averageWeight;
	private int[] bonusA = new int[8];
	private int[] bonusB = new int[8];
	/**
	 * cardOwner and chosenCategories are compared with charIndex to pick the row style on screens
	 * 37 and 16.
	 */
	private int[] cardOwner = new int[4];
	private int[] chosenCategories = new int[4];
	private int[][] grid = new int[8][8];
	private int[] bestScores = new int[6];
	/**
	 * Starts at -1, which matches no row index, so no row is picked by this value until it is set.
	 */
	private int focusIndex3 = -1;

	/**
	 * Also drops the cached column widths so the next paint rebuilds them; paintMenu needs
	 * iconImage for widths and drawing in modes 1 and 2.
	 */
	private void reset() { // initializes environment variables.
		scrollOffset = 0;
		focusIndex = 0;
		canScrollForward = false;
		iconImage = loadImage("CA");
		layoutValid = false;
	}

	/**
	 * Every cell gets the literal "", which paintMenu tests by identity ("".toString() returns the
	 * same object), so cleared cells are skipped when sizing rows and columns.
	 */
	private void clearItems(String[][] items) {
		layoutValid = false;
		for (int row = 0; row < items.length; row++) {
			for (int col = 0; col < items[row].length; col++) {
				items[row][col] = "";
			}
		}
	}

	/**
	 * Consumes one step per direction per call, whether from the pressed or the latched flag, and
	 * clears both flags once used.
	 */
	private void updateScroll() {
		if (leftPressed || leftLatched) {
			--scrollOffset;
			leftLatched = false;
			leftPressed = false;
		}
		if (rightPressed || rightLatched) {
			// A right press is cleared only when the step is taken, so it stays pending while the
			// last paint found no more columns.
			if (canScrollForward) {
				++scrollOffset;
				rightLatched = false;
				rightPressed = false;
			}
		}
		if (upPressed || upLatched) {
			--focusIndex;
			upLatched = false;
			upPressed = false;
		}
		if (downPressed || downLatched) {
			++focusIndex;
			downLatched = false;
			downPressed = false;
		}
		// Only lower bounds are kept here; paintMenu caps focusIndex from above, and
		// canScrollForward bounds scrollOffset.
		if (scrollOffset < 0)
			scrollOffset = 0;
		if (focusIndex < 0)
			focusIndex = 0;
	}

	/**
	 * items is indexed [column][row]. Mode selected 0 draws striped rows with grid lines; 1 shows
	 * icons in column 1 with rows reversed; 2 shows icons in column 0; above 2 keeps row 0 as a
	 * header and highlights data row selected - 3. hasHeader is not read.
	 */
	private void paintMenu(Graphics graphics, String[][] items, int itemX, int itemY, int itemWidth, int itemHeight, boolean hasHeader, boolean centerY, int selected) {
		graphics.setColor(0x6C3F22);
		graphics.setClip(0, 0, screenWidth, _screenHeight);
		int someGap = 0;
		int pad = 2;
		int screenMidX = screenWidth >> 1;
		if (selected == 1 || selected == 2) pad = 5;
		int chunkH = 0;
		// row height grows with the number of wrapped lines of the longest entry
		int largestColumnHeight = bigLineHeight + (pad << 1);
		for (int i = 0; i < items.length; ++i)
			for (int j = 0; j < items[i].length; j++) {
				if (items[i][j] != "".toString()) {
					String[] delim = wrapText(items[i][j], screenMidX, 16, -1);
					for (int k = 0; k < delim.length; k++)
						if (largestColumnHeight * (k + 1) > largestColumnHeight) {
							largestColumnHeight = bigLineHeight + (pad << 1) + bigLineHeight * k;
						}
				}
			}

		int usedWidth = 0;
		int progY = 0;

		graphics.setClip(0, 0, screenWidth, _screenHeight);
		if (scrollOffset > 0)
			drawText(graphics, "<", itemX - measureWidth("<", 0, true), itemY + (itemHeight >> 1) - (lineHeight >> 1), 1, 0, 0, 0);
		// canScrollForward still holds the result of the previous paint here; the column loop
		// below sets it again.
		if (canScrollForward)
			drawText(graphics, ">", itemX + 2 + itemWidth, itemY + (itemHeight >> 1) - (lineHeight >> 1), 1, 0, 0, 0);

		// progY ends as the row count of the longest column.
		for (int i = 0; i < items.length; ++i) {
			if (progY < items[i].length) progY = items[i].length;
		}
		// Caps focusIndex so the last page stays full. With itemHeight 100 and row height 20, 5
		// rows fit; with 8 rows and focusIndex 6, 8 - 6 = 2 < 5, so focusIndex becomes 3.
		if (items[0].length - focusIndex < itemHeight / largestColumnHeight && progY * largestColumnHeight > itemHeight) {
			focusIndex = progY - (itemHeight / largestColumnHeight);
		} else if (progY * largestColumnHeight <= itemHeight) focusIndex = 0;

		if (focusIndex > 0)
			drawText(graphics, "{", itemX + (itemWidth >> 1) - (measureWidth("{", 0, true) >> 1), itemY - 2 - lineHeight, 1, 0, 0, 0);
		if (progY * largestColumnHeight > itemHeight && (itemHeight / largestColumnHeight) + focusIndex < progY)
			drawText(graphics, "}", itemX + (itemWidth >> 1) - (measureWidth("}", 0, true) >> 1), itemY + 2 + itemHeight, 1, 0, 0, 0);

		// usedWidth totals the columns that still fit and is used only to centre xPos; someGap is
		// not reset after a column that does not fit.
		for (int col = scrollOffset; col < items.length; col++) {
			for (int row = 0; row < items[col].length; row++) {
				if (items[col][row] != "".toString()) {
					String[] delim = wrapText(items[col][row], screenMidX, 16, -1);
					for (int k = 0; k < delim.length; k++)
						if (delim[k] != "" && someGap < measureWidth(delim[k], -1, false))
							someGap = measureWidth(delim[k], -1, false);
				}
			}
			int columnWidth = someGap + (pad << 1);
			if (usedWidth + columnWidth < itemWidth) {
				someGap = 0;
				usedWidth += columnWidth;
			}
		}
		int xPos = itemX + ((itemWidth - usedWidth) >> 1);
		int colW = 0, maxWidth = 0, progX = 0;
		if (centerY && items[0].length * largestColumnHeight < itemHeight) {
			// Shift binds looser than minus, so the spare height is halved: 100 high with 3 rows
			// of 20 moves itemY down by 20.
			itemY += itemHeight - items[0].length * largestColumnHeight >> 1;
		}

		if (!layoutValid) {
			int avaliableWidth = screenWidth - (sideMargin << 1) - 3;

			int fixedCount = items.length;
			columnWidths = new int[fixedCount];
			int[] nCols = new int[fixedCount];
			// col runs one ahead of the column index, so widths are built only from scrollOffset
			// onward.
			for (int col = scrollOffset + 1; col < items.length + 1; col++) {
				if (col > 0) {
					for (int row = 0; row < items[col - 1].length; row++) {
						if (items[col - 1][row] != "".toString()) {
							String[] delim = wrapText(items[col - 1][row], screenMidX, 16, -1);
							for (int k = 0; k < delim.length; k++)
								if (delim[k] != "") {
									// Icon columns take the icon's width instead of their text
									// width.
									int w = ((selected == 1 && col - 1 == 1) || (selected == 2 && col - 1 == 0)) ? iconImage.getWidth() : measureWidth(delim[k], -1, false);
									if (maxWidth < w)
										maxWidth = w;
								}
						}
					}
					colW = maxWidth + (pad << 1);
					nCols[col - 1] = colW;
				}
				maxWidth = 0;
			}

			int rSum = 0;
			for (int i = 0; i < fixedCount; i++) {
				rSum += nCols[i];
				columnWidths[i] = -1;
			}

			// spare width is shared evenly between the columns
			int diff;
			// Integer division drops the remainder: 34 spare pixels over 3 columns gives 11 each
			// and leaves 1 unused. Screens 37 and 16 are never stretched.
			if ((diff = avaliableWidth - rSum) > 0 && currentScreen != 37 && currentScreen != 16) {
				int extra = diff / fixedCount;
				for (int ir = 0; ir < fixedCount; ir++) {
					columnWidths[ir] = nCols[ir];
					columnWidths[ir] += extra;
				}
			} else {
				for (int ir = 0; ir < fixedCount; ir++) {
					columnWidths[ir] = nCols[ir];
				}
			}
			layoutValid = true;
		}
		if (currentScreen != 37 && currentScreen != 16) {
			// With screenWidth 240 and sideMargin 10, itemWidth is 218 while the stretched widths
			// total at most 217, so the last column still passes the >= test below.
			xPos = sideMargin + 1;
			itemWidth = screenWidth - (sideMargin << 1) - 2;
		}

		offsetY = 0;
		// offsetY ends as the number of whole rows that fit.
		offsetY = itemHeight / largestColumnHeight;
		for (int col = scrollOffset + 1; col < items.length + 1; col++) {
			if (col > 0) colW = columnWidths[col - 1];
			// A column that would reach the right edge is never drawn in part; canScrollForward
			// ends true only when the loop stops here.
			if (progX + colW >= itemWidth) {
				canScrollForward = true;
				break;
			}
			canScrollForward = false;
			// Both vertical edges of each column, only in modes 0 and above 2, down to the last
			// shown row or the last whole visible row.
			if ((selected == 0 || selected > 2) && scrollOffset != items.length) {
				graphics.setClip(0, 0, screenWidth, _screenHeight);
				if (progY * largestColumnHeight < itemHeight) {
					graphics.drawLine(xPos + (progX + colW), itemY, xPos + (progX + colW), itemY + (progY - focusIndex) * largestColumnHeight);
					graphics.drawLine(xPos + progX, itemY, xPos + progX, itemY + (progY - focusIndex) * largestColumnHeight);
				} else {
					graphics.drawLine(xPos + (progX + colW), itemY, xPos + (progX + colW), itemY + (itemHeight / largestColumnHeight) * largestColumnHeight);
					graphics.drawLine(xPos + progX, itemY, xPos + progX, itemY + (itemHeight / largestColumnHeight) * largestColumnHeight);
				}
			}

			if (col > 0)
				for (int row = 0; row < items[col - 1].length - focusIndex; row++) {
					// A row is drawn only if it fits completely within itemHeight.
					if ((row + 1) * largestColumnHeight < itemHeight + 1) {
						if (selected == 1) {
							// rows are listed from the last entry backwards
							int rowIdx = items[col - 1].length - (row + focusIndex) - 1;
							if (col - 1 == 1) {
								// The icon image holds four frames stacked vertically; the clip
								// shows one quarter-height frame, centred on a text line.
								graphics.setClip(xPos + progX + pad, largestColumnHeight * row + pad + itemY - (((iconImage.getHeight() >> 2) - bigLineHeight) >> 1), iconImage.getWidth(), iconImage.getHeight() >> 2);
								// The first character minus 48 ('0') picks the frame: for a
								// 64-pixel-high image, "2" raises the image by 32. Anchor 20 is
								// Graphics.TOP | LEFT.
								if (items[1][rowIdx] != "")
									graphics.drawImage(iconImage, xPos + progX + pad, largestColumnHeight * row + pad + itemY - (iconImage.getHeight() >> 2) * (items[1][rowIdx].toCharArray()[0] - 48) - (((iconImage.getHeight() >> 2) - bigLineHeight) >> 1), 20);
							} else if ((phase2 != 4 && phase2 != 6) || (currentScreen != 37 && currentScreen != 16)) {
								// Screens other than 37 and 16 always fall through to striping. On
								// those two screens, phase2 4 or 6 goes to the owner branch, 2, 3
								// or 5 to the focusIndex3 branch, and other values to striping.
								if ((phase2 != 3 && phase2 != 5 && phase2 != 2) || (currentScreen != 37 && currentScreen != 16)) {
									String[] delim = wrapText(items[col - 1][rowIdx], screenMidX, 16, -1);
									for (int j = 0; j < delim.length; j++) {
										// + binds tighter than &, so the stripe follows the data
										// row, (row + focusIndex) & 1, and stays with it while
										// scrolling.
										drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + j * bigLineHeight, -1, ((row + focusIndex & 1) == 0 ? 16 : 12), 0, 0);
									}
								} else {
									String[] delim = wrapText(items[col - 1][rowIdx], screenMidX, 16, -1);
									for (int j = 0; j < delim.length; j++) {
										// Compares the reversed data index rowIdx, not the screen
										// row, with focusIndex3.
										drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + bigLineHeight * j, -1, rowIdx == focusIndex3 ? 12 : 16, 0, 0);
									}
								}
							} else {
								String[] delim = wrapText(items[col - 1][rowIdx], screenMidX, 16, -1);
								// Screen 37 picks the style from cardOwner and screen 16 from
								// chosenCategories, each indexed by the data row.
								if (currentScreen == 37) {
									for (int j = 0; j < delim.length; j++) {
										drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + j * bigLineHeight, -1, cardOwner[rowIdx] != charIndex ? 16 : 12, 0, 0);
									}
								} else {
									for (int j = 0; j < delim.length; j++) {
										drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + j * bigLineHeight, -1, chosenCategories[rowIdx] != charIndex ? 16 : 12, 0, 0);
									}
								}
							}
						} else if (selected == 2) {
							// Mode 2 lists rows in stored order with the icon in column 0.
							if (col - 1 == 0) {
								graphics.setClip(xPos + progX + pad, largestColumnHeight * row + pad + itemY - (((iconImage.getHeight() >> 2) - bigLineHeight) >> 1), iconImage.getWidth(), iconImage.getHeight() >> 2);
								if (items[0][row + focusIndex] != "")
									graphics.drawImage(iconImage, xPos + progX + pad, largestColumnHeight * row + pad + itemY - (iconImage.getHeight() >> 2) * (items[0][row + focusIndex].toCharArray()[0] - 48) - (((iconImage.getHeight() >> 2) - bigLineHeight) >> 1), 20);
							} else if ((phase2 != 4 && phase2 != 6) || (currentScreen != 37 && currentScreen != 16)) {
								if ((phase2 != 3 && phase2 != 5 && phase2 != 2) || (currentScreen != 37 && currentScreen != 16)) {
									String[] delim = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
									for (int j = 0; j < delim.length; j++) {
										drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + j * bigLineHeight, -1, ((row + focusIndex & 1) == 0 ? 16 : 12), 0, 0);
									}
								} else {
									String[] delim = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
									for (int j = 0; j < delim.length; j++) {
										drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + j * bigLineHeight, -1, row + focusIndex == focusIndex3 ? 12 : 16, 0, 0);
									}
								}
							} else {
								String[] delim = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
								if (currentScreen == 37) {
									for (int j = 0; j < delim.length; j++) {
										drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + j * bigLineHeight, -1, cardOwner[row + focusIndex] != charIndex ? 16 : 12, 0, 0);
									}
								} else {
									for (int j = 0; j < delim.length; j++) {
										drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + j * bigLineHeight, -1, chosenCategories[row + focusIndex] != charIndex ? 16 : 12, 0, 0);
									}
								}
							}
						} else if (selected > 2) {
							// the first row is the header; the selected row is (selected - 3)
							String[] delim;
							if (row == 0) {
								// The header cell is drawn in row 0 whatever the vertical scroll.
								delim = wrapText(items[col - 1][0], screenMidX, 16, -1);
							} else {
								delim = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
							}
							for (int j = 0; j < delim.length; j++) {
								// With selected 5, data row 2 gets style 12; the header never
								// does.
								drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + j * bigLineHeight, -1, row + focusIndex == selected - 3 && row != 0 ? 12 : 16, 0, 0);
							}
						} else {
							String[] delim = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
							for (int j = 0; j < delim.length; j++) {
								drawText(graphics, delim[j], xPos + progX + pad, largestColumnHeight * row + pad + itemY + j * bigLineHeight, -1, ((row + focusIndex & 1) == 0 ? 16 : 12), 0, 0);
							}
						}
						// Restores the full clip that the icon branches narrowed.
						graphics.setClip(0, 0, screenWidth, _screenHeight);
					}
				}

			progX += colW;
			colW = 0;
		}
		// Horizontal rules span only the columns drawn (progX), one per row boundary within
		// itemHeight, and are skipped when no rows remain.
		if (selected == 0 || selected > 2)
			for (int row = 0; row < progY + 1 - focusIndex; row++) {
				if (progY - focusIndex != 0 && row * largestColumnHeight < itemHeight + 1) {
					graphics.drawLine(xPos, itemY + row * largestColumnHeight, xPos + progX, itemY + row * largestColumnHeight);
				}
			}
	}

	/**
	 * Reads the "PLAY" resource: an unsigned count byte, then for each entry a string and an
	 * unsigned weight byte.
	 */
	private void loadTitles() {
		DataReader df;
		int len = (df = openReader("PLAY")).readByte() & 0xFF;
		int avarage = 0;
		cardNames = new String[len];
		weights = new int[len];
		for (int index = 0; index < cardNames.length; ++index) {
			cardNames[index] = df.readString();
			weights[index] = (df.readByte() & 0xFF);
			avarage += weights[index];
		}
		// Weights 3, 4 and 6 give 13 / 3 = 4.
		averageWeight = avarage / len;
	}

	// Fills the output arrays rank by rank with the remaining entry that has the highest primary value, ties broken by the second value.
	private static void rankOrder(int[] primary, int[] tertiary, int[] workIdx, final int n, int[] outIdx, int[] outPri, int[] outTert) {
		// gone[i] true marks position i as still free; it is set false once ranked.
		boolean[] gone = new boolean[n];
		int bestIdx = 0, bestRank = 0;
		int bestPri = 0, bestTert = 0;

		for (int i = 0; i < gone.length; i++) gone[i] = true;

		for (int r = 0; r < outIdx.length; r++) {
			int currPri = -10000, currTert = -10000;
			for (int i = gone.length - 1; i > -1; i--) {
				if (!gone[i]) continue;
				int _i = workIdx[i];
				// currTert holds the best primary value and currPri the best second value;
				// positions map through workIdx to value indices.
				if (primary[_i] > currTert) {
					currTert = primary[_i];
					currPri = tertiary[_i];
					bestIdx = _i;
					bestRank = i;
				} else if (primary[_i] == currTert) {
					if (tertiary[_i] > currPri) {
						currTert = primary[_i];
						currPri = tertiary[_i];
						bestIdx = _i;
						bestRank = i;
					} else if (tertiary[_i] >= currPri) {
						currTert = primary[_i];
						currPri = tertiary[_i];
						bestIdx = _i;
						bestRank = i;
					}
				}
			}
			// outPri receives the primary value and outTert the second value.
			gone[bestRank] = false;
			outIdx[r] = bestIdx;
			outPri[r] = currTert;
			outTert[r] = currPri;
		}
	}

	/**
	 * Runs only at cursorX 56: it replaces grid with an empty 6x6, ranks the eight bonusA/bonusB
	 * pairs and keeps the first six indices in bestScores.
	 */
	private void advance2() {
		if (cursorX == 56) {
			// True only while grid still has its first 8 rows, so the screen switch happens once;
			// later calls find the 6x6 grid.
			boolean is3 = grid.length == 8;
			grid = new int[6][6];
			int[] index = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
			int[] indy = new int[8];
			int[] indy2 = new int[8];
			int[] indy3 = new int[8];
			rankOrder(bonusA, bonusB, index, 8, indy, indy2, indy3);

			if (cursorX > 53) {
				for (int i = 0; i < bestScores.length; i++) bestScores[i] = indy[i];
			}

			if (is3) {
				switchScreen(56);
			}
		}
	}

}
