/*
 * Draws this screen's layers onto a MIDP Graphics: a background with an optional header bar,
 * centred message panels, and an options menu that stacks wrapped option lines, a grid and a row
 * of tab labels inside one framed panel. Each drawing method resets the clip to the whole canvas,
 * then measures and wraps text with inherited helpers and centres it horizontally. drawPanel
 * supplies the framed box shared by the message and menu layouts, coloured from the colors array.
 * Row spacing uses either gap or lineHeight, chosen per item, and cardIndex keeps the measured
 * menu width from one call to the next.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

	public byte    lineHeight;

	private byte   gap;

	private Image  backgroundImage;

	private Image  headerImage;

	/**
	 * Palette read by index: 0 starts the background gradient, 3 outlines panels, 4 fills them and
	 * 5 starts their top gradient.
	 */
	private int[] colors = new int[6];

	private int     lineHeight2;

	private int     sideMargin;

	private boolean showFooter;

	private int     phase;

	private int     position;

	/**
	 * Cell strings handed to paintGrid when the options menu draws its grid band.
	 */
	private String[][] cellTexts;

	private boolean demoMode;

	// Cached width of the options menu, -1 until measured
	private int cardIndex;

	/**
	 * In instruction mode a page counter built from phase is put before the message, so phase 9
	 * gives "(3/3)" and any page outside 7 to 9 gives "(/3)".
	 */
	private void drawMessage(final Graphics g, final String message, final boolean instructions)
	{
		String[] lines;

		if (instructions)
		{
			String instructionText = getString(32) + " (";

			int page = phase;

			// When gameplayPhase is 16 the counter runs one page behind phase, so phase 8 then
			// shows page 1.
			if (gameplayPhase == 16)
			{
				page--;
			}

			if (page == 7)
			{
				instructionText += "1";
			}
			else if (page == 8)
			{
				instructionText += "2";
			}
			else if (page == 9)
			{
				instructionText += "3";
			}

			instructionText += "/3) \\N\\N";

			lines = wrapLines( instructionText + message, width - (sideMargin << 1), -1 );
		}
		else
		{
			lines = wrapLines( message, width - (sideMargin << 1), -1 );
		}

		// Panel height in half lines: one and a half lines per text line, plus one line of padding
		final int lineCount  = lines.length,
		          blockLines = ((lineCount + 1) * 3) >> 1;

		g.setClip( 0, 0, width, height );

		int panelMargin = sideMargin;

		// Shrink the panel around a single short line
		if ( lines.length == 1 )
		{
			final int textWidth = measureText( lines[0], -1 );

			// The panel width becomes textWidth + 20 + sideMargin. Example: width 176, sideMargin
			// 8 and a 60 px line give panelMargin 88, so the panel sits at x 44 and is 88
			// wide.
			if ( textWidth + 20 < width - (sideMargin << 1) )
			{
				panelMargin = width - textWidth - 20 - sideMargin;
			}
		}

		// The panel height unit, lineHeight or gap, must match the one the text loop below uses,
		// or the lines will leave the panel.
		if ( instructions )
		{
			drawPanel( g, panelMargin >> 1, (height - blockLines * lineHeight) >> 1, (width - panelMargin), blockLines * lineHeight );
		}
		else
		{
			drawPanel( g, panelMargin >> 1, (height - blockLines * gap) >> 1, (width - panelMargin), blockLines * gap );
		}

		for ( int j = 0; j < lines.length; ++j )
		{
			if ( !instructions )
			{
				// Subtraction binds tighter than the shift, so x is (width - textWidth) / 2. Line
				// j sits one unit below the panel top plus 1.5 units per line.
				drawText( g, lines[j], width - measureText( lines[j], -1 ) >> 1, ((height - blockLines * gap) >> 1) + gap + ((gap * 3 * j) >> 1), -1, 0, 0, 0 );
			}
			else
			{
				// The heading line is drawn with style 0, the rest with style 16
				drawText( g, lines[j], width - measureText( lines[j], -1 ) >> 1, ((height - blockLines * lineHeight) >> 1) + lineHeight + ((lineHeight * 3 * j) >> 1), -1, j == 0 ? 0 : 16, 0, 0 );
			}
		}
	}

	/**
	 * The outline offset by one pixel is drawn first, so the fill covers all of it except a
	 * one-pixel shadow on the right and bottom edges.
	 */
	private void drawPanel(final Graphics g, final int x, final int y, final int w, final int h)
	{
		g.setClip( 0, 0, width, height );

		// Shadow outline
		g.setColor( 0 );
		g.drawRect( x + 1, y + 1, w, h );

		// Fill
		g.setColor( colors[ 4 ] );
		g.fillRect( x, y, w, h );

		// Gradient over the top third
		DrawUtils.fillGradient( g, x, y, w, h / 3, colors[ 5 ], colors[ 4 ], true );

		// Outline
		g.setColor( colors[ 3 ] );
		g.drawRect( x, y, w, h );
	}

	/**
	 * The text is wrapped only when it is wider than width - sideMargin - 2. Each line is centred
	 * and steps down by lineHeight, and the return value is the number of lines drawn.
	 */
	private int drawInfoLines( final Graphics g, final int x, final int yStart, final boolean drawSkip )
	{
		String[] s;

		if ( measureText( getString( 149 ), -1 ) > width - sideMargin - 2 )
		{
			s = wrapLines( getString( 149 ), width - sideMargin - 2, -1 );
		}
		else
		{
			s = new String[ 1 ];
			s[ 0 ] = getString( 149 );
		}

		int infoY = yStart;

		for ( int i = 0; i < s.length; ++i )
		{
			drawText( g, s[i], width - measureText( s[ i ], -1 ) >> 1, infoY, -1, 16, 1, 0 );
			infoY += lineHeight;
		}

		return s.length;
	}

	private void drawOptionsMenu( final Graphics g, final String[] optionList, final boolean[] optionSelected, final String[] tabList, final boolean[] tabSelected, final int selection )
	{
		// Determine the menu width once
		if ( cardIndex == -1 )
		{
			if ( optionList != null )
			{
				for ( int i = 0; i < optionList.length; ++i )
				{
					final int itemWidth = measureText( optionList[ i ], -1 );

					if ( itemWidth > cardIndex )
					{
						cardIndex = itemWidth;
					}
				}
			}

			// Because minWidth is doubled in the test, the floor is 24 widths of "W" in font 1.
			final int minWidth = measureText( "W", 1 ) * 12;

			if ( minWidth << 1 > cardIndex )
			{
				cardIndex = minWidth << 1;
			}

			if ( tabList != null )
			{
				for ( int i = 0; i < tabList.length; ++i )
				{
					final int itemWidth = measureText( tabList[ i ], -1 );

					if ( itemWidth > cardIndex )
					{
						cardIndex = itemWidth;
					}
				}
			}

			cardIndex += 10;
		}

		int panelMargin = sideMargin;

		// The clamp to width / 3 is written back into cardIndex, so it carries over to later
		// calls.
		if ( cardIndex < width - sideMargin )
		{
			if ( cardIndex < width / 3 )
			{
				cardIndex = width / 3;
			}

			panelMargin = width - cardIndex;
		}

		// Leaves 5 px of padding on each side inside the panel.
		final int optTextWidth = width - panelMargin - 10;

		String[] s;
		int optionListVerticalOffset = gap >> 1;
		int[] optionsSplitIndexes = null;

		if ( optionList != null )
		{
			optionsSplitIndexes = new int[ optionList.length ];

			for ( int i = 0; i < optionList.length; ++i )
			{
				// 1 marks an option that wraps and -1 one that fits, so the drawing pass re-wraps
				// only the marked options.
				optionsSplitIndexes[ i ] = -1;

				// True when there is no selection array or the item is selected, and it then uses
				// gap rather than lineHeight as the row unit.
				final boolean multiline = optionSelected == null || optionSelected[ i ];

				if ( ( s = wrapLines( optionList[i], optTextWidth, -1 )).length == 1 )
				{
					optionListVerticalOffset += ((multiline ? gap : lineHeight) * 3) >> 1;
				}
				else
				{
					optionsSplitIndexes[ i ] = 1;
					// Example: with a unit of 12, three wrapped lines add 14 * 3 + 6 = 48.
					optionListVerticalOffset += ((multiline ? gap : lineHeight) + 2) * s.length + ((multiline ? gap : lineHeight) >> 1);
				}
			}
		}

		// The grid band has a fixed height of 6.5 lineHeights.
		final int tabListVerticalOffset = lineHeight * 6 + (lineHeight >> 1);

		int buttonRowVerticalOffset = gap >> 1;

		if ( tabList != null )
		{
			final boolean multiline = tabSelected == null || tabSelected[ 0 ];

			// The first tab's flag picks the row unit for the whole tab block.
			buttonRowVerticalOffset += (multiline ? gap : lineHeight) * 3 * tabList.length >> 1;
		}

		// Total panel height is the top padding plus options, grid band and tabs, and the next
		// line centres it vertically.
		final int panelHeight = optionListVerticalOffset + tabListVerticalOffset + buttonRowVerticalOffset;

		int yStart = (height - panelHeight) >> 1;

		drawPanel( g, panelMargin >> 1, yStart, width - panelMargin, panelHeight );

		yStart += gap >> 1;

		if ( optionList != null )
		{
			for ( int i = 0; i < optionList.length; ++i )
			{
				final boolean multiline = optionSelected == null || optionSelected[ i ];

				if ( optionsSplitIndexes[ i ] == 1 )
				{
					s = wrapLines( optionList[i], optTextWidth, -1 );

					for ( int j = 0; j < s.length; ++j )
					{
						drawText( g, s[j], width - measureText( s[ j ], -1 ) >> 1, yStart, -1, 16, 0, 0 );
						yStart += (multiline ? gap : lineHeight) + 2;
					}

					yStart += (multiline ? gap : lineHeight) >> 1;
				}
				else
				{
					drawText( g, optionList[i], width - measureText( optionList[i], -1 ) >> 1, yStart, -1, 16, 0, 0 );
					yStart += (multiline ? gap : lineHeight) * 3 >> 1;
				}
			}
		}

		// The grid top is worked out from the panel top and the measured option height, not from
		// yStart.
		int tabFrameY = ((height - panelHeight) >> 1) + optionListVerticalOffset;

		tabFrameY += 4;

		// The grid spans the full width, starts half a lineHeight above tabFrameY and is one
		// lineHeight taller than its band.
		paintGrid( g, cellTexts, 0, tabFrameY - (lineHeight >> 1), width, tabListVerticalOffset + lineHeight, true, false, selection );

		final int tabY = ((height - panelHeight) >> 1) + optionListVerticalOffset + tabListVerticalOffset;

		if ( tabList != null )
		{
			for ( int i = 0; i < tabList.length; ++i )
			{
				if ( tabSelected != null )
				{
					final int style = tabSelected[ i ] ? 0 : 16;

					// Tabs are always spaced 1.5 gaps apart. Selected tabs use style 0 and the
					// rest use style 16.
					drawText( g, tabList[i], width - measureText( tabList[ i ], -1 ) >> 1, tabY + ((gap * 3) >> 1) * i, -1, style, 0, 0 );
				}
				else
				{
					drawText( g, tabList[i], width - measureText( tabList[ i ], -1 ) >> 1, tabY + ((gap * 3) >> 1) * i, -1, 0, 0, 0 );
				}
			}
		}
	}

	/**
	 * Paints the background gradient and the centred background image. When printText is set it
	 * adds the header image, then the demo notice, and last a black bar with a slanted end that
	 * holds footerText.
	 */
	private void drawHeader( final Graphics g, final String footerText, final boolean printText )
	{
		g.setClip( 0, 0, width, height );

		DrawUtils.fillGradient( g, 0, 0, width, height, colors[ 0 ], 0, true );

		if ( backgroundImage != null )
		{
			g.drawImage( backgroundImage, (width - backgroundImage.getWidth()) >> 1, (height - backgroundImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT );
		}

		int y = 5;

		if ( headerImage != null && printText )
		{
			g.drawImage( headerImage, (width - headerImage.getWidth()) >> 1, 2, Graphics.TOP | Graphics.LEFT );

			// Text below the header starts 2 px under the image.
			y = 2 + (headerImage.getHeight() + 2);
		}

		if ( gameplayPhase == 8 && demoMode )
		{
			final String demoText = getString( 198 );

			drawText( g, demoText, width - measureText( demoText, -1 ) >> 1, y, -1, 4, 0, 0 );
		}

		if ( footerText == "" )
		{
			return;
		}

		// Example: width 176, sideMargin 8 and 100 px of text give a bar 108 wide. A 40 px text is
		// raised to the 88 px minimum.
		int frameWidth = sideMargin + measureText( footerText, -1 );

		if ( frameWidth < width >> 1 )
		{
			frameWidth = width >> 1;
		}

		// The text is only drawn when it fits on the screen
		final boolean drawSidePanels = frameWidth <= width;

		if ( !drawSidePanels )
		{
			frameWidth = width >> 1;
		}

		g.setColor( 0 );

		// The triangle is as wide as the bar is tall, so the end slants at 45 degrees.
		final int fontHeight = lineHeight2 + 3;

		g.fillRect( 0, 0, frameWidth + 2, fontHeight );

		// Slanted edge of the header bar
		DrawUtils.fillTriangle( g, frameWidth + 2, 0, frameWidth + 2 + fontHeight, 0, frameWidth + 2, fontHeight, 0, 0 );

		// Centres a gap-high row in the bar, raised by 2 px.
		final int textY = ((fontHeight - gap) >> 1) - 2;

		if ( drawSidePanels )
		{
			drawText( g, footerText, sideMargin, textY, -1, 0, 0, 0 );
		}
	}
}
