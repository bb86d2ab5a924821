/*
 * Draws the game's menu screens onto a J2ME Graphics: a paged message box, a framed panel, a
 * wrapped heading, an options box around a button menu, a background with a status banner, and a
 * scrolling priced item list. Every box goes through drawPanel, and layout is derived from width,
 * height, lineHeight, bigLineHeight and sideMargin. drawOptionsBox caches its box width in
 * lastChoice, so it remeasures only while that field is -1. drawItemList also consumes the
 * upPressed and downPressed flags and moves the scroll index animTick while it draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends AppContext

	{
	public byte bigLineHeight;
	public byte lineHeight;
	private Image backgroundImage;
	private Image headerImage;
	/**
	 * Palette used here: entry 0 fills the screen, 3 outlines panels, and 4 and 5 fill panel
	 * bodies.
	 */
	private int[] colors = new int[6];
	/**
	 * Index of the first item shown by drawItemList; it rises and falls as scroll presses are
	 * consumed.
	 */
	private int animTick;
	public int frameCounter;
	private int lineHeight2;
	private int topY;
	private int sideMargin;
	private boolean blink;
	private int highlightIndex2;
	/**
	 * One-shot request, read by drawItemList, to scroll back a whole page.
	 */
	private boolean hasSavedIndex;
	/**
	 * Page value; drawPagedMessage shows 7, 8 and 9 as pages 1, 2 and 3.
	 */
	private int phase2;
	private boolean closing;
	private String[][] buttons;
	private boolean hasExtraOption;
	/**
	 * Cached options-box width in pixels, padding included; -1 makes drawOptionsBox measure again.
	 */
	private int lastChoice;

	private void drawPagedMessage(Graphics g, String msg, boolean big)
		{
		String[] lines;
		if (big)
			{
			// prefix the message with the page number
			String formatted = getText(32) + " (";
			// In mode 16 the page counter runs one ahead, so one is taken off; values other than 7
			// to 9 print no page digit.
			int toShow = (mode == 16 ? phase2 - 1 : phase2);
			if (toShow == 7) formatted += "1";
			else if (toShow == 8) formatted += "2";
			else if (toShow == 9) formatted += "3";
			formatted += "/3) \\N\\N";
			formatted += msg;
			lines = wrapText(formatted, width - (sideMargin << 1), 16, 0);
			}
		else
			{
			lines = wrapText(msg, width - (sideMargin << 1), 0, 0);
			}
		int nLines = lines.length;
		// Lines sit 1.5 line heights apart, plus one line of margin: 3 lines give (3+1)*3>>1 = 6
		// rows.
		int rows = (nLines + 1) * 3 >> 1;
		g.setClip(0, 0, width, height);
		int col = sideMargin;
		if (lines.length == 1)
			{
			int w = (big ? measureWidth(lines[0], 0, false) : measureWidth(lines[0], 0, true));
			// A single short line shrinks the centred panel to text width plus 20 plus sideMargin:
			// width 240, sideMargin 10 and w 100 give col 110, panel x 55 and panel width 130.
			if (w + 20 < width - (sideMargin << 1))
				{
				col = width - w - 20 - sideMargin;
				}
			}
		if (big)
			drawPanel(g, col >> 1, height - rows * bigLineHeight >> 1, width - col, rows * bigLineHeight);
		else
			drawPanel(g, col >> 1, height - rows * lineHeight >> 1, width - col, rows * lineHeight);
		for (int i = 0; i < lines.length; i++)
			{
			// Each line is centred; its y is the panel top plus one line height plus 1.5 line
			// heights per earlier line.
			if (big == false)
				drawText(g, lines[i], width - measureWidth(lines[i], 0, true) >> 1, (height - rows * lineHeight >> 1) + lineHeight + (lineHeight * 3 * i >> 1), 0, 0, 0, 0);
			else
				drawText(g, lines[i], width - (i == 0 ? measureWidth(lines[i], 0, true) : measureWidth(lines[i], 0, false)) >> 1,
						(height - rows * bigLineHeight >> 1) + bigLineHeight + (bigLineHeight * 3 * i >> 1), 0, (i == 0 ? 0 : 16), 0, 0);
			}
		}

	private void drawPanel(Graphics g, int x, int y, int w, int h)
		{
		g.setClip(0, 0, width, height);
		g.setColor(0);
		// The black outline is drawn 1 px down and right before the fill, so only its offset edge
		// stays visible as a shadow.
		g.drawRect(x + 1, y + 1, w, h);
		g.setColor(colors[4]);
		g.fillRect(x, y, w, h);
		// The top third of the panel gets a box from Sprite.drawBox in colors[5] and colors[4].
		Sprite.drawBox(g, x, y, w, h / 3, colors[5], colors[4], true);
		g.setColor(colors[3]);
		g.drawRect(x, y, w, h);
		}

	private int drawHeading(Graphics g, int x, int y, boolean fornew)
		{
		String[] titleLines;
		// The heading wraps only when it is wider than the screen less sideMargin and 2 px; each
		// line is centred, lineHeight apart, and the line count is returned.
		if (measureWidth(getText(149), 0, true) > width - sideMargin - 2)
			{
			titleLines = wrapText(getText(149), width - sideMargin - 2, 0, 0);
			}
		else
			{
			titleLines = new String[1];
			titleLines[0] = getText(149);
			}
		for (int i = 0; i < titleLines.length; i++)
			{
			drawText(g, titleLines[i], width - measureWidth(titleLines[i], 0, true) >> 1, y, 0, 0, 1, 0);
			y += lineHeight;
			}
		return titleLines.length;
		}

	private void drawOptionsBox(Graphics g, String[] options, boolean[] plural, String[] descriptions, boolean[] bigText, int l)
		{
		// measure the box width only once
		if (lastChoice == -1)
			{
			if (options != null)
				{
				for (int i = 0; i < options.length; i++)
					{
					int w = (plural != null ? measureWidth(options[i], 0, plural[i]) : measureWidth(options[i], 0, true));
					if (w > lastChoice) lastChoice = w;
					}
				}
			// The width is at least 24 widths of "W"; 10 px of padding is then added.
			int w = measureWidth("W", 1, false) * 12 << 1;
			if (w > lastChoice) lastChoice = w;
			if (descriptions != null)
				{
				for (int i = 0; i < descriptions.length; i++)
					{
					w = measureWidth(descriptions[i], 0, true);
					if (w > lastChoice) lastChoice = w;
					}
				}
			lastChoice += 10;
			}
		int startx = sideMargin;
		// A box that fits is at least a third of the screen wide and centred; otherwise startx
		// stays at sideMargin.
		if (lastChoice < width - sideMargin)
			{
			if (lastChoice < width / 3) lastChoice = width / 3;
			startx = width - lastChoice;
			}
		int linew = (width - startx) - 10;

		int height1 = lineHeight >> 1;
		// height1 holds the options, height2 nine big lines for the button menu, height3 the
		// descriptions; each area starts with half a line of padding.
		int height2 = (bigLineHeight << 3) + bigLineHeight;
		int height3 = lineHeight >> 1;
		int[] bigLines = null;
		if (options != null)
			{
			bigLines = new int[options.length];
			for (int i = 0; i < options.length; i++)
				{
				bigLines[i] = -1;
				boolean big = true;
				if (plural != null) big = plural[i];
				String[] lines = wrapText(options[i], linew, (big ? 0 : 16), 0);
				// A one-line option takes 1.5 lines; a wrapped one takes line height + 2 per line
				// plus half a line, so 2 lines at lineHeight 12 give 14*2+6 = 34. bigLines marks
				// wrapped options so the drawing loop repeats the same spacing.
				if (lines.length == 1) height1 += (big ? lineHeight * 3 : bigLineHeight * 3) >> 1;
				else
					{
					bigLines[i] = 1;
					height1 += ((big ? lineHeight : bigLineHeight) + 2) * lines.length;
					// add half a line to end of each item
					height1 += (big ? lineHeight : bigLineHeight) >> 1;
					}
				}
			}
		if (descriptions != null)
			{
			height3 += lineHeight * 3 * descriptions.length >> 1;
			}
		// The three areas are centred vertically as one block.
		int startY = height-height1-height2-height3 >> 1;
		drawPanel(g, startx >> 1, startY, width - startx, height1 + height2 + height3);
		int lineY = startY + (lineHeight >> 1);

		if (options != null)
			{
			for (int i = 0; i < options.length; i++)
				{
				boolean big = true;
				if (plural != null) big = plural[i];
				if (bigLines[i] == 1)
					{
					String[] lines = wrapText(options[i], linew, (big ? 0 : 16), 0);
					for (int j = 0; j < lines.length; j++)
						{
						drawText(g, lines[j], width - measureWidth(lines[j], 0, big) >> 1, lineY, 0, (big ? 0 : 16), 0, 0);
						lineY += (big ? lineHeight : bigLineHeight) + 2;
						}
					lineY += (big ? lineHeight : bigLineHeight) >> 1;
					}
				else
					{
					drawText(g, options[i], width - measureWidth(options[i], 0, big) >> 1, lineY, 0, (big ? 0 : 16), 0, 0);
					lineY += (big ? lineHeight * 3 : bigLineHeight * 3) >> 1;
					}
				}
			}
		// The menu starts half a big line above the end of the options area and is one big line
		// taller than height2.
		paintMenu(g, buttons, 0, (height - height1 - height2 - height3 >> 1) + height1 - (bigLineHeight >> 1), width, height2 + bigLineHeight, true, false, l);
		lineY = (height - height1 - height2 - height3 >> 1) + height1 + height2;
		if (descriptions != null)
			{
			for (int i = 0; i < descriptions.length; i++)
				{
				drawText(g, descriptions[i], width - measureWidth(descriptions[i], 0, true) >> 1, lineY + (i * (lineHeight * 3 >> 1)), 0, 0, 0, 0);
				}
			}
		}

	/// Draws the background, the header image and the top status banner.
	private void drawScreen(Graphics g, String status, boolean drawBackground)
		{
		g.setClip(0, 0, width, height);
		Sprite.drawBox(g, 0, 0, width, height, colors[0], 0, true);
		if (backgroundImage != null)
			{
			g.drawImage(backgroundImage, width - backgroundImage.getWidth() >> 1, height - backgroundImage.getHeight() >> 1, 20);
			}
		int y = 5;
		if ((headerImage != null) && (drawBackground))
			{
			int top = 0;
			// The header sits an eighth of its height from the top on screens under 240 px tall, a
			// quarter otherwise; later text starts 2 px below it.
			if (height < 240)
				top = headerImage.getHeight() >> 3;
			else
				top = headerImage.getHeight() >> 2;
			g.drawImage(headerImage, width - headerImage.getWidth() >> 1, top, 20);
			y = top + headerImage.getHeight() + 2;
			}
		if (mode == 8 && hasExtraOption)
			{
			drawText(g, getText(198), width - measureWidth(getText(198), 0, true) >> 1, y, 0, 4, 0, 0);
			}
		// An empty status string means no banner is drawn.
		if ("".equals(status)) return;

		// draw status bar
		int barsize = sideMargin + (measureWidth(status, 0, true));
		if (barsize < (width >> 1)) barsize = width >> 1;

		boolean goldTransparent = true;
		// A banner wider than the screen is cut to half the width and drawn without its text.
		if (barsize > width)
			{
			goldTransparent = false;
			barsize = width >> 1;
			}

		g.setColor(0);
		g.fillRect(0, 0, barsize + 2, lineHeight2 + 3);
		// The black triangle past the bar's right end gives the banner a slanted edge as tall as
		// the bar.
		Sprite.fillTriangle(g, barsize + 2, 0, barsize + 2 + lineHeight2 + 3, 0, barsize + 2, lineHeight2 + 3, 0, 0);

		int vmargin = ((lineHeight2 + 3 - lineHeight) >> 1) - 2;
		int sx = sideMargin;
		if (goldTransparent)
			{
			drawText(g, status, sx, vmargin, 0, 0, 0, 0);
			}
		}

	private void drawItemList(Graphics g, int active)
		{
		int max = 10;
		String text;

		g.setClip(0, 0, width, height);

		// The list's top scales with the screen height against a 320-pixel reference, with a
		// minimum of topY plus two lines plus 4.
		int itemListOffset = (topY + lineHeight2 + (lineHeight << 1)) * (height - lineHeight2) / 320;
		if (itemListOffset < topY + lineHeight + lineHeight) itemListOffset = topY + lineHeight + lineHeight + 4;

		int lineSpace = 4 + bigLineHeight;
		int backH = height - 60;
		int backW = width - (sideMargin << 1);
		int liney = itemListOffset + lineHeight;
		g.setClip(0, 30, width, height);

		int linex = width - backW >> 1;

		// When earlier items are hidden, "{" marks scrolling up, and one pending up press moves
		// the list back by one item.
		if (animTick > 0)
			{
			if (upPressed)
				{
				upPressed = false;
				animTick--;
				}
			text = "{";
			drawText(g, text, 0, liney, 0, 20, 1, width - measureWidth(text, 0, false));
			}
		liney += lineSpace;
		linex += 4;

		// scroll back by a whole page
		if (animTick > 0 && hasSavedIndex)
			{
			hasSavedIndex = false;
			// Paging back moves by as many rows as fit between liney and backH, and stops at 0.
			int keep = (backH - liney) / lineSpace;
			animTick -= keep;
			if (animTick < 0) animTick = 0;
			}

		// draw items as part of a scrolling list.
		int i;
		for (i = animTick; i < max; i++)
			{
			// A zero price ends the list; i becomes max so the down marker is not drawn.
			if (getPrice(i, 0) == 0)
				{
				i = max;
				break;
				}
			text = Integer.toString(i + 1) + ".";
			drawText(g, text, linex + 10 - (measureWidth(text, 0, false)), liney, 0, (16), 0, 0);

			if (highlightIndex2 == i)
				{
				// the selected item blinks
				int q = frameCounter & 7;
				if (q < 3)
					{
					drawText(g, getLabel(i, 0), linex + 12, liney, 0, 20, 0, 0);
					}
				}
			else drawText(g, getLabel(i, 0), linex + 12, liney, 0, (16), 0, 0);

			String text2 = "$" + Integer.toString(getPrice(i, 0));
			drawText(g, text2, width - linex - measureWidth(text2, 0, false), liney, 0, (16), 0, 0);

			liney += lineSpace;
			if (liney >= backH) break;
			}
		// check for the scrolling down characters
		if (++i < max)
			{
			if (downPressed)
				{
				downPressed = false;
				animTick++;
				}
			text = "}";
			drawText(g, text, 0, liney, 0, 20, 1, width - measureWidth(text, 0, false));
			}
		}

}
