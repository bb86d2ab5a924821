/*
 * Lays out and draws a vertical, selectable text list inside a rectangle of the canvas. init
 * measures every line, works out how many lines fit and where the list starts, and picks the first
 * visible line so the selection is on screen. setText redoes that measuring for a single line.
 * Each call of scroll consumes the inherited navigation flags, moves the selection and the visible
 * window, eases the slide-in offsets toward zero and advances the back-and-forth scroll of an
 * over-wide selected line. drawList paints the visible window from that shared state, so init must
 * run before either.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
	
	public byte			largeLineHeight;
	private int[] 	 	modeViewTitleTexture = new int[6];
	public int 		    debugModulo;
	private boolean		showClock;
	private int         listX;
	private int 		listY;
	private int			listWidth;
	private int			listHeight;
	/**
	 * Count of lines visible at once, set in init; it is not a line index.
	 */
	private int         visibleLines;
	private int 		pageIndex;
	/**
	 * Index of the first visible line; the window spans lineFirst to lineFirst + visibleLines -
	 * 1.
	 */
	private int     	lineFirst;
	private int			listTopY;
	private int         lineHeight;
	private int         textFont;
	private int         textColSelected;
	private int         textColDefault;
	private int			lineSpacing;
	/**
	 * Horizontal alignment from the low two bits of align: 2 is right, 1 is centred, anything else
	 * is left.
	 */
	private int 		horizontalAlign;
	private int			linePadding;
	/**
	 * Full, untruncated pixel widths; scroll and drawList compare them with listWidth to choose
	 * truncation or side-scrolling.
	 */
	private int[]		lineWidths;
	private int[]		lineStarts;
	private String[]	lineSource;
	/**
	 * Counts calls of scroll since the last selection change or reversal; side-scrolling waits
	 * until it passes scrollDelay.
	 */
	private int         scrollTick;
	private int 		scrollSpacer;
	private int         scrollStep;
	/**
	 * Current side-scroll offset of the selected line, zero or negative.
	 */
	private int         scrollOffset;
	private int			scrollSpeed = 2;
	private int			scrollDelay = 8;
	private boolean		slideIn;
	// vertical slide-in offset of each line
	private int[] 	    slideOffsets;


	/**
	 * The four geometry arguments land in listX, listY, listWidth and listHeight.
	 */
	private void init(int x, int y, int width, int height, String[] lines, int bgColour, int font, int defaultText, int selectedText, int align, int selectedIndex, int modulo, boolean useSlideIn) {
		listX        = x;
		listY =        y;
		listWidth =    width;
		listHeight  =    height;  
		textFont            = font;
		textColDefault      = defaultText;
		textColSelected     = selectedText;
		lineSpacing         = 7;
		lineSource      = lines;
		horizontalAlign            = align & 0x03;
		lineStarts          = null;
		lineWidths          = null;
		slideIn             = useSlideIn;
		linePadding         = largeLineHeight;
		lineHeight          = linePadding + lineSpacing;
		slideOffsets = new int[lineSource.length]; 
		for (int i = 0; i < slideOffsets.length; i++) {
			if (slideIn) {
				// With slide-in, each line starts below the screen bottom, 20 pixels further down
				// than the line before, so later lines arrive after earlier ones.
				slideOffsets[i] = screenHeight - listY + (i*20);
			} else {
				slideOffsets[i] = 0;
			}
		}
		
		scrollSpacer     = stringWidth("W", textFont);
		scrollStep    = scrollSpeed;
		scrollOffset         = 0;
		scrollTick   = 0;

		
		pageIndex        = selectedIndex;
		visibleLines    = 0;        
		lineFirst   = 0;          
		
		lineStarts = new int[lineSource.length];
		lineWidths = new int[lineSource.length];
		
		// Lines that fit after one linePadding of margin at top and bottom; for example, listHeight 100
		// and linePadding 10 give (100 - 20) / 17 = 4, capped at the line count.
		visibleLines = listHeight - (linePadding << 1);
		visibleLines = visibleLines  / lineHeight;
		visibleLines = (visibleLines >= lineSource.length ? lineSource.length : visibleLines);
		// When exactly one line would be left out it is shown anyway, so with 5 lines in that
		// example all 5 appear and use up the margins.
		if (visibleLines + 1 == lineSource.length) {			
			visibleLines = lineSource.length;
		} 
		// juster til midten:
		listTopY = listY + ((listHeight - (visibleLines * lineHeight) + lineSpacing) >> 1);
		// Bit 2 of align (values 4 to 7) pins the list to the top instead of centring it.
		if ((align >> 2) == 1) {
			listTopY = listY;
		}
		// set startposisjon for alle linjer.
		for (int i = 0; i < lineSource.length; i++) {
			String currentLine = lineSource[i];
			int dotLength = stringWidth("...", textFont);	
			lineWidths[i] = stringWidth(currentLine, textFont);
			// A line as wide as the list or wider is cut to leave room for "..." and aligned by
			// that shorter width, while lineWidths keeps the full width.
			if (lineWidths[i] >= listWidth) {
				currentLine = getSnippetOfAnyLength(currentLine, 0, textFont, textColDefault, listWidth - dotLength);
				currentLine += "...";
			}
			if (horizontalAlign == 2) {
				lineStarts[i] = listX + (listWidth - stringWidth(currentLine, textFont));
			} else if (horizontalAlign == 1) {
				lineStarts[i] = listX + ((listWidth - stringWidth(currentLine, textFont)) >> 1);
			} else {
				lineStarts[i] = listX;
			}
		}
		if (pageIndex >= lineSource.length) {
			pageIndex = 0;
		}
		// A selection beyond the first page becomes the top line, pulled back so the window stays
		// full: 10 lines, 4 visible and selection 8 give lineFirst 6.
		if (pageIndex >= visibleLines) {
			lineFirst = pageIndex;
			// sjekk at vi har 'visibleLines + lineFirst' linjer...
			if (lineFirst + visibleLines >= lineSource.length) {
				lineFirst = lineSource.length - visibleLines;
			}
		}
		
	}
	
	private void setText (int lineN, String newLine) {
		
		// Only the upper bound is checked; the slide-in offset and the visible count are left
		// unchanged.
		if (lineN >= lineSource.length) {
			return;
		}
		
		lineSource[lineN] = newLine;
		
		int dotLength = stringWidth("...", textFont);	
		lineWidths[lineN] = stringWidth(newLine, textFont);
		if (lineWidths[lineN] >= listWidth) {
			newLine = getSnippetOfAnyLength(newLine, 0, textFont, textColDefault, listWidth - dotLength);
			newLine += "...";
		}
		if (horizontalAlign == 2) {
			lineStarts[lineN] = listX + (listWidth - stringWidth(newLine, textFont));
		} else if (horizontalAlign == 1) {
			lineStarts[lineN] = listX + ((listWidth - stringWidth(newLine, textFont)) >> 1);
		} else {
			lineStarts[lineN] = listX;
		}		
	}	
	

	private void scroll() {
		
		// Both flags are cleared so that one request moves the selection only once, and the
		// side-scroll restarts from its paused start.
		if (this.reverseRequested || this.backRequested) {
			reverseRequested = false;
			backRequested = false;
			this.pageIndex--;
			this.playIndex(4);
			scrollTick = 0;				
			scrollOffset = 0;
			scrollStep = scrollSpeed;				
			// Moving above the window pulls it up one line; the checks below keep both indices at
			// zero or above.
			if (this.pageIndex < lineFirst) {
				lineFirst--;
			}
			if (this.pageIndex < 0) {
				pageIndex = 0;
				lineFirst = 0;
			}
			if (pageIndex < lineFirst) {
				pageIndex = lineFirst ;
			}
			
		} else if (forwardRequested || skipRequested) {  
			forwardRequested = false;
			skipRequested = false;
			this.pageIndex++;
			playIndex(4);
			scrollTick = 0;
			scrollOffset = 0;
			scrollStep = scrollSpeed;				
			
			// Moving past the last visible line pushes the window down one; past the end, both
			// indices are pinned to the last full page.
			if (this.pageIndex - lineFirst >= visibleLines ) { 
				lineFirst++;
			}
			
			if (pageIndex >= lineSource.length) {
				pageIndex = lineSource.length - 1;
				lineFirst = lineSource.length - visibleLines;
			}
			if (pageIndex >= lineFirst + visibleLines) {
				pageIndex = lineFirst + visibleLines - 1;
			}
		} 

		
		// Offsets drop by a twentieth of the screen height, then halve, then fall by one: with
		// screenHeight 320, an offset of 50 goes 34, 18, 2, 1, 0.
		for (int i = 0; i < slideOffsets.length; i++) {
			if (slideOffsets[i] > (screenHeight / 20)) {
				slideOffsets[i] = slideOffsets[i]  - (screenHeight / 20);
			} else if (slideOffsets[i] > 2) {
				slideOffsets[i] = slideOffsets[i]  / 2;	
			} else if (slideOffsets[i] > 0) {
				slideOffsets[i] = slideOffsets[i]  - 1;	
			}
			
		}
		// a selected line wider than the list scrolls back and forth
		if (this.lineWidths[this.pageIndex] > listWidth) {
			// The post-increment lets nine calls pass before any movement, and the same pause
			// follows each reversal; the left limit is the overflow plus one "W" width, so width
			// 150, listWidth 100 and a "W" of 8 reverse once scrollOffset drops below -58.
			if (scrollTick++ > scrollDelay) {
				scrollOffset = scrollOffset - scrollStep;
				if (scrollStep > 0 && scrollOffset < -(lineWidths[this.pageIndex] - listWidth + scrollSpacer )) {
					scrollStep = -scrollStep;
					scrollTick = 0;					
				} else if (scrollStep < 0 && scrollOffset > 0) {
					scrollStep = -scrollStep;	
					scrollTick = 0;	
				}
			}
		}
	}
	
	private void drawList (Graphics g) {

		int widest = 0;
		// The cursor box is sized from the widest line, not the selected one, so its width stays
		// the same as the selection moves.
		for (int i = 0; i < lineWidths.length; i++) {
			if (lineWidths[i] > widest) {
				widest = lineWidths[i];
			}
		}		
        // Widest line plus three paddings, kept between half the list width and the full list
        // width, and within screenWidth - 10: widest 60, padding 10 and listWidth 100 give 90.
        int cursorHighWidth = widest + (linePadding * 3) ;  
        if (cursorHighWidth < listWidth >> 1) {
        	cursorHighWidth = listWidth >> 1;		
        }
        if (cursorHighWidth > listWidth) {
            cursorHighWidth = listWidth;
        }
        if (cursorHighWidth > (screenWidth - 10)) {
            cursorHighWidth = (screenWidth - 10);
        }
		int extraPixels = 0;
		// vi loopar alle synlege linjer:
		for (int row = 0; row < visibleLines; row++) {
			int lineIndex = lineFirst + row;
			int lineOffsetY = listTopY + (row * lineHeight);

			String lineText = lineSource[lineIndex];
			extraPixels = 0;
			// An over-wide selected line is drawn from its side-scroll offset, with x shifted by
			// what getSnippetOffset returns; other over-wide lines are cut and get "...".
			if (lineWidths[lineIndex] >= listWidth) {
				if (lineIndex == this.pageIndex) {
					extraPixels = getSnippetOffset(lineText, scrollOffset, textFont, textColDefault);
					lineText = getSnippetOfAnyLength(lineSource[lineIndex], scrollOffset, textFont, textColDefault, listWidth - scrollSpacer);
				} else {
					int dotLength = stringWidth("...", textFont);	
					lineText = getSnippetOfAnyLength(lineText, 0, textFont, textColDefault, listWidth - dotLength);
					lineText += "...";
				}
			}
			if (lineIndex == this.pageIndex) {				
				// The box, drawn after resetting the clip to the full screen, appears only once
				// the selected line's slide-in offset is 1 or less, and the text turns to the
				// selected colour at the same moment.
				if (slideOffsets[lineIndex] <= 1) {
					g.setClip(0, 0, screenWidth, screenHeight);
					int cursorX = listX + ((listWidth - cursorHighWidth) >> 1);
					int cursorY = lineOffsetY - (lineSpacing >> 1);
					int cursorBottom = lineOffsetY - (lineSpacing >> 1) + linePadding + lineSpacing;
					UI.drawBox(g, cursorX, cursorY, cursorHighWidth, linePadding + lineSpacing, 8007428, 2829100, true);
					g.setColor(modeViewTitleTexture[3]);
					// The side lines sit one pixel outside the box, and the top and bottom lines
					// skip those pixels, so the corners stay open.
					g.drawLine(cursorX, cursorY, cursorX + cursorHighWidth - 1, cursorY);
					g.drawLine(cursorX - 1, cursorY + 1, cursorX - 1, cursorBottom - 1);
					g.drawLine(cursorX + cursorHighWidth, cursorY + 1, cursorX + cursorHighWidth, cursorBottom - 1);
					g.drawLine(cursorX, cursorBottom, cursorX + cursorHighWidth - 1, cursorBottom);
				}				
				drawText (g, lineText, (lineStarts[lineIndex] + extraPixels), lineOffsetY + slideOffsets[lineIndex], textFont, slideOffsets[lineIndex] <= 1 ? textColSelected : textColDefault, 0, 0);
			} else {
				drawText (g, lineText, (lineStarts[lineIndex] + extraPixels), lineOffsetY + slideOffsets[lineIndex], textFont, textColDefault, 0, 0);
			}	
			
			
		}
		// blinking markers when more lines lie above or below
		if (lineFirst > 0 && (this.debugModulo & 0x07) > 3) {
			drawText (g, "{", this.listX + ((listWidth - stringWidth("{", textFont)) >> 1), listTopY - linePadding - (lineSpacing >> 1), 0, textColDefault, 0, 0);
		}
		if ((lineFirst + visibleLines) < lineSource.length && (this.debugModulo & 0x07) > 3) {
			// The lower marker waits until the last line's slide-in offset is below 2; like the
			// upper one, it is centred using the width of "{".
			if (slideOffsets[slideOffsets.length - 1] < 2) {
				drawText (g, "}", this.listX + ((listWidth - stringWidth("{", textFont)) >> 1), listTopY + (this.visibleLines * lineHeight ) - (lineSpacing >> 1) + 2, 0, textColDefault, 0, 0);
			}
		}		

	}

}
