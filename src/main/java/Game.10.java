/*
 * Draws every screen of the game from one state-driven paint routine. paintScreen branches on the
 * inherited state value and lays out headers, panels, wrapped text, sprite strips and the race
 * view. It reads fields that other code fills in beforehand, such as infoLines, subLines,
 * messageText, tableData, money, selection and frameCounter. Almost every position is derived from
 * fontHeight, lineHeight, margin, barHeight and headerHeight, so layouts scale with those metrics.
 * A few branches also change state while painting: the race result screen assigns finishing
 * positions, and several branches clear redrawRace. Every path ends by drawing the soft-key labels
 * in the bottom bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends AppContext {
  public byte lineHeight;
  public byte fontHeight;
  private Image logoImage;
  private Image iconImage;
  private Image playerImage;
  private Image headerImage;
  /**
   * Palette read by the painter: index 0 is the full-screen background fill and index 3 is the
   * outline drawn around the highlighted row of the setup screen.
   */
  private int[] colors = new int[6];
  public int frameCounter;
  private int loadProgress;
  private int barHeight;
  private int headerHeight;
  private int margin;
  private String leftSoftKey;
  private String rightSoftKey;
  private String centerSoftKey;
  private boolean blinkCenterKey;
  private boolean showSoftKeys;
  private String[] infoLines;
  private String[] subLines;
  private String messageText;
  /**
   * One-shot request to repaint the race view behind an overlay. States 30, 19 and 17 clear it
   * after painting, while state 16 repaints without clearing it.
   */
  private boolean redrawRace;
  private TextScroller scroller;
  private boolean showPanel;
  private boolean showTitle;
  private boolean clearSoftKeyBar;
  private String titleText;
  private RaceView raceView;
  private int gameMode;
  private boolean paused;
  private int previousState;
  /**
   * Only the length of this table is read here: it limits the arrows in states 31 to 33, so
   * selection runs from 0 to 7.
   */
  private static final int[] SELECTION_IDS = {
    1,
    9,
    14,
    10,
    11,
    12,
    13,
    15
  };
  /**
   * Indexed by selection in state 35, where an entry chooses which of the two side-by-side icon
   * frames is shown.
   */
  private boolean[] unlocked = new boolean[3];
  /**
   * Indexed by pageIndex in state 47. The screen prints 100 minus the entry as a percentage, so an
   * entry of 25 appears as "75%".
   */
  private int[] damage = new int[5];
  private int money;
  private int prizeMoney;
  private int bonusMoney;
  private String[] names;
  private String playerName = "";
  /**
   * Ten fixed character slots edited on the setup screen. A space slot is drawn as a blank cell so
   * that the grid keeps its width.
   */
  private char[] nameChars = new char[10];
  private int carIndex;
  private String[][] tableData;
  private int toggleOffset;
  private boolean showIcon;
  private int timeSeconds;
  private int timeFraction;
  private boolean raceFailed = false;
  private boolean raceAborted = false;
  private boolean raceTimedOut = false;
  /**
   * For each racer, the frame row to show from playerImage, which is treated as four equal-height
   * strips stacked vertically.
   */
  private int[] playerFrames = {
    0,
    1,
    2,
    3
  };
  /**
   * Text ids indexed by selection. Subtracting 75 turns an id into an index into CAR_TYPES, so ids
   * 75 to 82 cover positions 0 to 7.
   */
  private static final int[] CAR_TEXT_IDS = {
    81,
    78,
    82,
    80,
    76,
    75,
    79,
    77
  };
  /**
   * For each racer, an index into names. A negative value means the racer is the human player.
   */
  private int[] playerNameIndex = new int[4];
  /**
   * Replaces playerNameIndex in game mode 4 once raceIndex reaches 14.
   */
  private int[] seasonNameIndex = new int[4];
  private boolean[] optionSlots = new boolean[8];
  private static final byte[] CAR_ORDER;
  /**
   * The position of a car type in this array gives both its text id offset from 75 and its block
   * of eight entries in names.
   */
  private static final byte[] CAR_TYPES;
  private int raceIndex;
  private boolean swapScore = false;
  private int selectedRow = -1;
  private int playerScore;
  private int rivalScore;
  /**
   * Variant of the chosen car, 0 to 5 judging by the arrow limits. names is read at eight times
   * the car type position plus this value.
   */
  private int variantIndex = 0;
  private boolean[] optionStates = new boolean[8];
  private String specialNote = "";
  private String extraNote = "";
  private boolean showResultNotice = false;
  /**
   * Focused row of the setup screen: 0 is the name, 1 and 2 are the car and its variant, and 5 is
   * the difficulty.
   */
  private byte menuRow;
  private int pageIndex;
  private boolean promoHidden;
  private int cursorPos;
  /**
   * Finishing position of each racer, counted from 0 in crossing order. A value of -1 marks a
   * racer not yet ranked.
   */
  private int[] finishOrder = new int[4];
  private String[] finishNames = new String[4];
  private int finishCount;
  /**
   * Difficulty from 0 to 2. The label text id is 221 plus this value.
   */
  private int difficulty;
  private boolean showErrorNotice;
  private int selection;
  private int itemIndex = 0;
  private int rowHeight;
  private int[] listItems;
  
  /**
   * Paints the current state in full on each call. Several branches narrow the clip to cut one
   * frame out of a strip image, so each branch that draws freely restores the full clip itself.
   */
  public final void paintScreen(Graphics paramGraphics)
  {
    // Starts from a full-screen clip because the previous frame may have left a narrow one from a
    // sprite-strip draw.
    paramGraphics.setClip(0, 0, this.width, height);
    if (this.state == 70)
    {
      drawHeader(paramGraphics, getText(198), false);
      this.scroller.paint(paramGraphics);
    }
    else if (this.state == 30)
    {
      if (this.redrawRace)
      {
        if (this.raceView != null) {
          this.raceView.paint(paramGraphics, false);
        }
        this.redrawRace = false;
      }
      if (this.showPanel) {
        // The panel height is 2+4+2+2 = 10 font heights and its top sits 5 font heights above
        // mid-screen, so it is centred vertically. With fontHeight 12 and height 320 it spans 100
        // to 220.
        drawPanel(paramGraphics, this.margin >> 1, (height >> 1) - this.fontHeight - (this.fontHeight << 2), this.width - this.margin, (this.fontHeight << 1) + (this.fontHeight << 2) + (this.fontHeight << 1) + (this.fontHeight << 1));
      } else if (this.showTitle) {
        drawHeader(paramGraphics, this.titleText, false);
      } else {
        // With neither a panel nor a title, the whole screen is wiped to the background colour
        // before the menu items are drawn.
        paramGraphics.setClip(0, 0, this.width, height);
        paramGraphics.setColor(this.colors[0]);
        paramGraphics.fillRect(0, 0, this.width, height);
      }
      drawMenuItems(paramGraphics);
      this.scroller.paint(paramGraphics);
    }
    else if (this.state == 11)
    {
      this.raceView.paint(paramGraphics, true);
      // Game modes 7 and above show the race view without a finishing list.
      if (this.gameMode < 7)
      {
        // Assign finishing positions in the order racers cross the line
        for (int i = 0; i < this.raceView.finishTimes.length; i++) {
          if ((this.raceView.finishTimes[i] > 0) && (this.finishOrder[i] == -1))
          {
            // finishCount must start at 0 and every finishOrder entry at -1 before the race, so
            // that each racer is ranked exactly once, in the frame its finish time first becomes
            // positive.
            this.finishOrder[i] = this.finishCount;
            this.finishCount += 1;
            int j = this.playerNameIndex[i];
            // From race 14 onward in mode 4, rival names come from the season table instead of the
            // per-race table.
            if ((this.gameMode == 4) && (this.raceIndex >= 14)) {
              j = this.seasonNameIndex[i];
            }
            if (j >= 0) {
              this.finishNames[i] = this.names[j];
            } else if (this.playerName == "") {
              this.finishNames[i] = getText(123);
            } else {
              this.finishNames[i] = this.playerName;
            }
          }
        }
        if (this.playerImage != null)
        {
          // i is the height of one of the four strips. With a 64-pixel image, i is 16. For finish
          // position k = 2 and frame m = 3, the clip starts at y = 62 and the image is drawn at 62
          // - 48 = 14, so only rows 48 to 63 of the image show.
          int i = this.playerImage.getHeight() >> 2;
          for (int j = 0; j < 4; j++) {
            if (this.finishOrder[j] > 0)
            {
              int k = this.finishOrder[j];
              int m = this.playerFrames[j];
              paramGraphics.setClip(5, 30 + i * k, this.playerImage.getWidth(), i);
              paramGraphics.drawImage(this.playerImage, 5, 30 + i * k - i * m, 20);
              // The name is drawn to the right of the sprite and centred vertically in its
              // 16-pixel row: shift binds looser than minus, so the offset is (i - fontHeight) /
              // 2.
              drawText(paramGraphics, this.finishNames[j], 10 + this.playerImage.getWidth(), 30 + i * k + (i - this.fontHeight >> 1), 0, 16, 0, 0);
            }
          }
        }
      }
    }
    else if (this.state == 19)
    {
      if ((this.raceView != null) && (this.redrawRace))
      {
        this.raceView.paint(paramGraphics, false);
        this.redrawRace = false;
      }
      // Centres the list vertically, then lifts the panel top 3 font heights so it can hold the
      // title line above the rows. The panel height is the rows plus 4 font heights.
      int i = (height - this.listItems.length * this.rowHeight >> 1) - (this.fontHeight << 1) - this.fontHeight;
      drawPanel(paramGraphics, this.margin >> 1, i, this.width - this.margin, this.listItems.length * this.rowHeight + (this.fontHeight << 2));
      // The common expression (width - textWidth) >> 1 centres text horizontally, because the
      // shift applies to the whole difference.
      drawText(paramGraphics, getText(197), this.width - textWidth(getText(197), 0, true) >> 1, i + this.fontHeight, 0, 0, 0, 0);
      drawMenuItems(paramGraphics);
    }
    else if (this.state == 4)
    {
      // Loading bar
      paramGraphics.setColor(1184274);
      int i;
      // The bar is never empty: progress 0 already shows one twelfth, and progress stops growing
      // at 12 steps. With loadProgress 5 and width 240, it is 6/12 of the width, or 120 pixels
      // wide.
      if ((i = this.loadProgress + 1) > 12) {
        i = 12;
      }
      paramGraphics.setClip(0, height - 8, this.width * i / 12, 4);
      paramGraphics.fillRect(0, height - 8, this.width * i / 12, 4);
    }
    else if (this.state == 3)
    {
      paramGraphics.setColor(this.colors[0]);
      paramGraphics.fillRect(0, 0, this.width, height);
      // The header on this screen appears only while option 1 is set to 1.
      if (getOption(1) == 1) {
        drawHeader(paramGraphics, getText(235), false);
      }
      drawMenuItems(paramGraphics);
    }
    else if (this.state == 2)
    {
      paramGraphics.setColor(16316663);
      paramGraphics.fillRect(0, 0, this.width, height);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so subtracting half the image size from each
      // dimension centres the logo on screen.
      paramGraphics.drawImage(this.logoImage, this.width - this.logoImage.getWidth() >> 1, height - this.logoImage.getHeight() >> 1, 20);
    }
    else if (this.state == 1)
    {
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, this.width, height);
      paramGraphics.drawImage(this.logoImage, this.width - this.logoImage.getWidth() >> 1, height - this.logoImage.getHeight() >> 1, 20);
    }
    else if (this.state == 6)
    {
      paramGraphics.setColor(this.colors[0]);
      paramGraphics.fillRect(0, 0, this.width, height);
      drawMenuItems(paramGraphics);
      this.scroller.paint(paramGraphics);
    }
    else if (this.state == 5)
    {
      Sprite.fillBackground(paramGraphics, 0, 0, this.width, height, this.colors[0], 0, true);
      if (this.logoImage != null) {
        paramGraphics.drawImage(this.logoImage, this.width - this.logoImage.getWidth() >> 1, height - this.logoImage.getHeight() >> 1, 20);
      }
    }
    else if (this.state == 8)
    {
      drawHeader(paramGraphics, "", true);
      drawMenuItems(paramGraphics);
    }
    else if (this.state == 66)
    {
      int i = 0;
      drawHeader(paramGraphics, getText(185), false);
      drawMenuItems(paramGraphics);
    }
    else if ((this.state != 31) && (this.state != 32) && (this.state != 33) && (this.state != 44) && (this.state != 45) && (this.state != 46))
    {
      if (this.state == 36)
      {
        this.raceView.paint(paramGraphics, false);
        drawMessageBox(paramGraphics, this.messageText, true);
      }
      else if (this.state == 48)
      {
        // The header text depends on which screen led here. Coming from state 44 also appends
        // infoLines[0] to the header.
        int i = 68;
        if (this.previousState == 44) {
          i = 67;
        } else if (this.previousState == 46) {
          i = 69;
        }
        if (this.previousState == 44) {
          drawHeader(paramGraphics, getText(i) + " " + this.infoLines[0], false);
        } else {
          drawHeader(paramGraphics, getText(i), false);
        }
        drawPanel(paramGraphics, this.margin >> 1, this.barHeight + this.headerHeight, this.width - this.margin, height - (this.barHeight << 1) - this.headerHeight - (this.lineHeight >> 1));
        int j;
        int k;
        // The result of drawTextBlock is multiplied by fontHeight, so it is used as a line count.
        // m is the y just below that text block plus one blank font line.
        int m = (k = (j = this.barHeight + this.headerHeight + (this.lineHeight >> 1)) + drawTextBlock(paramGraphics, 149, j, true) * this.fontHeight) + this.fontHeight;
        // The table fills the panel from half a font below m down to just above the bottom bar.
        // selectedRow is passed through unchanged.
        drawTable(paramGraphics, this.tableData, this.margin, m + (this.fontHeight >> 1), this.width - (this.margin << 1), height - m - this.barHeight - this.fontHeight - (this.fontHeight >> 1) - 4, true, true, this.selectedRow);
      }
      else if (this.state == 54)
      {
        // The header text is chosen by game mode: mode 4 and mode 5 each get their own title, and
        // all other modes share a default.
        String str = getText(67);
        if (this.gameMode == 4) {
          str = getText(155);
        } else if (this.gameMode == 5) {
          str = getText(69);
        }
        drawHeader(paramGraphics, str, false);
        drawPanel(paramGraphics, this.margin >> 1, this.barHeight + this.headerHeight, this.width - this.margin, height - (this.barHeight << 1) - this.headerHeight - (this.lineHeight >> 1));
        int i;
        // The spare height is split into four gaps after removing the player image and two icon
        // rows, each a third of the icon height. Shift binds loosest, so the whole difference is
        // divided by 4. The gap is clamped at -4, so rows overlap by at most 4 pixels.
        if ((i = height - (this.headerHeight + (this.barHeight << 1) + this.lineHeight) - this.fontHeight - (this.iconImage.getHeight() << 1) / 3 - this.playerImage.getHeight() >> 2) < -4) {
          i = -4;
        }
        int[] arrayOfInt;
        (arrayOfInt = new int[3])[0] = textWidth(this.infoLines[0], 0, true);
        arrayOfInt[1] = textWidth(this.infoLines[1], 0, true);
        arrayOfInt[2] = textWidth(this.infoLines[2], 0, true);
        int j = 0;
        // j becomes the widest of the three lines, capped so the text column still fits beside the
        // image with margins.
        for (int k = 0; k < arrayOfInt.length; k++) {
          j = j > arrayOfInt[k] ? j : arrayOfInt[k];
        }
        if (j > this.width - this.margin * 3 - this.playerImage.getWidth()) {
          j = this.width - this.margin * 3 - this.playerImage.getWidth();
        }
        int k = this.headerHeight + this.barHeight + i + this.fontHeight;
        int m;
        // m centres the group of image, margin and text column horizontally. n centres the
        // narrower icon in the same column as the player image. i1 is the left edge of the text
        // column.
        int n = (m = this.width - this.playerImage.getWidth() - this.margin - j >> 1) + (this.playerImage.getWidth() - this.iconImage.getWidth() >> 1);
        int i1 = m + this.playerImage.getWidth() + this.margin;
        for (int i2 = 0; i2 < 3; i2++)
        {
          // Row 0 shows the whole player image. Rows 1 and 2 show strip 1 or strip 2 of the icon,
          // each a third of its height, by shifting the image up by that many thirds under the
          // clip.
          paramGraphics.setClip(i2 == 0 ? m : n, k, i2 == 0 ? this.playerImage.getWidth() : this.iconImage.getWidth(), i2 == 0 ? this.playerImage.getHeight() : this.iconImage.getHeight() / 3);
          paramGraphics.drawImage(i2 == 0 ? this.playerImage : this.iconImage, i2 == 0 ? m : n, k - this.iconImage.getHeight() / 3 * i2, 20);
          String[] arrayOfString = new String[1];
          // Only lines wider than the column are wrapped; shorter lines are drawn as one line.
          if (j < arrayOfInt[i2]) {
            arrayOfString = wrapText(this.infoLines[i2], j, 0, 0);
          } else {
            arrayOfString[0] = this.infoLines[i2];
          }
          for (int i3 = 0; i3 < arrayOfString.length; i3++) {
            // The wrapped lines are centred as a block in the row, using fontHeight + 2 per line,
            // and each line is centred within the column width j.
            drawText(paramGraphics, arrayOfString[i3], i1 + (j - textWidth(arrayOfString[i3], 0, true) >> 1), k + ((i2 == 0 ? this.playerImage.getHeight() : this.iconImage.getHeight() / 3) - (this.fontHeight + 2) * arrayOfString.length >> 1) + (this.fontHeight + 2) * i3, 0, 0, 1, 0);
          }
          // The y position advances by the height of the row just drawn plus the shared gap i.
          k += (i2 == 0 ? this.playerImage.getHeight() + i : this.iconImage.getHeight() / 3 + i);
        }
      }
      else if (this.state == 47)
      {
        drawHeader(paramGraphics, getText(70), false);
        Object localObject = null;
        int i = 0;
        int j;
        if (this.headerImage != null) {
          // Centres the money text vertically in the header image, or in 1.5 bar heights when
          // there is no header image. It is then raised by 2 pixels.
          j = (this.headerImage.getHeight() - this.fontHeight >> 1) - 2;
        } else {
          j = ((this.barHeight * 3 >> 1) - this.fontHeight >> 1) - 2;
        }
        // The money text is right-aligned at the margin, in the header area.
        drawText(paramGraphics, "$" + this.money + "", this.width - this.margin - textWidth("$" + this.money + "", 0, true), j, 0, 4, 0, 0);
        int k = this.headerHeight + this.barHeight;
        drawPanel(paramGraphics, this.margin >> 1, k, this.width - this.margin, height - k - this.barHeight - (this.lineHeight >> 1));
        int m = k + (this.lineHeight >> 1);
        // Paging arrows appear only on sides where another page exists.
        if (this.pageIndex > 0) {
          drawText(paramGraphics, "<", this.margin, m, 0, 4, 0, 0);
        }
        if (this.pageIndex < this.infoLines.length - 1) {
          drawText(paramGraphics, ">", this.width - this.margin - textWidth(">", 0, true), m, 0, 4, 0, 0);
        }
        // Guards the index against pageIndex running past the last page.
        if (this.pageIndex < this.infoLines.length)
        {
          // The wrap width leaves room for a paging arrow on each side.
          String[] arrayOfString = wrapText(this.infoLines[this.pageIndex], this.width - (this.margin << 1) - (this.fontHeight << 1), 0, 0);
          for (int n = 0; n < arrayOfString.length; n++)
          {
            drawText(paramGraphics, arrayOfString[n], this.width - textWidth(arrayOfString[n], 0, true) >> 1, m, 0, 4, 0, 0);
            m += this.fontHeight;
          }
        }
        // The condition line is drawn at a fixed 2.5 font heights below the panel top, whatever
        // the number of wrapped description lines.
        int n = this.headerHeight + this.barHeight + (this.fontHeight << 1) + (this.fontHeight >> 1);
        String str = getText(21) + ": " + (100 - this.damage[this.pageIndex]) + "%";
        drawText(paramGraphics, str, this.width - textWidth(str, 0, true) >> 1, n + (this.lineHeight >> 1), 0, 4, 0, 0);
        drawMenuItems(paramGraphics);
      }
      else if ((this.state == 80) || (this.state == 81) || (this.state == 82) || (this.state == 84) || (this.state == 85) || (this.state == 13) || (this.state == 14) || (this.state == 86))
      {
        int i = 0;
        if ((this.state == 13) || (this.state == 14)) {
          // State 13 uses text 16 and state 14 uses text 15. The other states map to 59 + state -
          // 80, so state 80 gives 59, state 84 gives 63 and state 86 gives 65.
          i = this.state == 13 ? 16 : 15;
        } else {
          i = 59 + this.state - 80;
        }
        drawHeader(paramGraphics, getText(i), false);
        drawPanel(paramGraphics, this.margin >> 1, this.headerHeight + this.barHeight, this.width - this.margin, height - this.headerHeight - (this.barHeight << 1) - (this.lineHeight >> 1));
        this.scroller.paint(paramGraphics);
      }
      else if (this.state == 35)
      {
        drawHeader(paramGraphics, getText(31), false);
        // The top panel is 1 + 1/4 + 1/8 icon heights tall, for example 66 pixels for a 48-pixel
        // icon. The second panel starts one font height below it and fills down to the bottom bar.
        drawPanel(paramGraphics, this.margin >> 1, this.headerHeight + this.barHeight, this.width - this.margin, this.iconImage.getHeight() + (this.iconImage.getHeight() >> 2) + (this.iconImage.getHeight() >> 3));
        drawPanel(paramGraphics, this.margin >> 1, this.headerHeight + this.barHeight + this.iconImage.getHeight() + (this.iconImage.getHeight() >> 2) + (this.iconImage.getHeight() >> 3) + this.fontHeight, this.width - this.margin, height - this.barHeight - this.headerHeight - this.barHeight - this.iconImage.getHeight() - (this.iconImage.getHeight() >> 2) - (this.iconImage.getHeight() >> 3) - (this.fontHeight << 1));
        // The clip is one icon width wide. When the entry is locked, the image is drawn one width
        // further left, so the second of two side-by-side frames shows.
        paramGraphics.setClip(this.width - this.iconImage.getWidth() >> 1, this.headerHeight + this.barHeight + (this.iconImage.getHeight() >> 3), this.iconImage.getWidth(), this.iconImage.getHeight());
        paramGraphics.drawImage(this.iconImage, (this.width - this.iconImage.getWidth() >> 1) - (!this.unlocked[this.selection] ? this.iconImage.getWidth() : 0), this.headerHeight + this.barHeight + (this.iconImage.getHeight() >> 3), 20);
        drawText(paramGraphics, getText(105 + this.selection), this.width - textWidth(getText(105 + this.selection), 0, false) >> 1, this.headerHeight + this.barHeight + (this.iconImage.getHeight() >> 3) + this.iconImage.getHeight() + (this.lineHeight >> 2), 0, 16, 0, 0);
        this.scroller.paint(paramGraphics);
      }
      else if ((this.state == 56) || (this.state == 57) || (this.state == 58))
      {
        drawHeader(paramGraphics, getText(68), false);
        drawPanel(paramGraphics, this.margin >> 1, this.barHeight + this.headerHeight, this.width - this.margin, height - this.headerHeight - (this.barHeight << 1) - (this.lineHeight >> 1));
        // The line text depends on the state: 56 uses 213, 58 uses 215, and 57 uses 207, or 208
        // when selection is 1.
        int i = -1;
        if (this.state == 57)
        {
          i = 207;
          if (this.selection == 1) {
            i = 208;
          }
        }
        else if (this.state == 58)
        {
          i = 215;
        }
        else if (this.state == 56)
        {
          i = 213;
        }
        int j = this.barHeight + this.headerHeight + (this.lineHeight >> 1);
        drawTextLimited(paramGraphics, getText(i), this.width - textWidth(getText(i), 0, true) >> 1, j, 0, 0, 0, 0, this.width - (this.margin * 3 >> 1));
        if (this.state == 58)
        {
          // A single wrapped line gets half a line of space above and 1.5 lines below. Multiple
          // lines are spaced lineHeight + 2 apart. infoLines[1] follows them in the other text
          // style.
          String[] arrayOfString = wrapText(this.infoLines[0], this.width - this.margin - 6, 16, 0);
          j += this.fontHeight;
          if (arrayOfString.length == 1)
          {
            j += (this.lineHeight >> 1);
            drawText(paramGraphics, arrayOfString[0], this.width - textWidth(arrayOfString[0], 0, false) >> 1, j, 0, 16, 0, 0);
            j += (this.lineHeight + (this.lineHeight >> 1));
          }
          else
          {
            j += 2;
            for (int k = 0; k < arrayOfString.length; k++)
            {
              drawText(paramGraphics, arrayOfString[k], this.width - textWidth(arrayOfString[k], 0, false) >> 1, j, 0, 16, 0, 0);
              j += this.lineHeight + 2;
            }
          }
          drawText(paramGraphics, this.infoLines[1], this.width - textWidth(this.infoLines[1], 0, true) >> 1, j, 0, 0, 0, 0);
        }
        int k = j + ((this.lineHeight >> 1) + this.fontHeight);
        // The label and value block appears only for screens reached from state 45.
        if (((this.state == 56) && (this.previousState == 45)) || ((this.state == 57) && (this.selection == 0) && (this.previousState == 45)))
        {
          // The message holds "label:" followed by a value ended by a backslash
          String str1 = "";
          String str2 = "";
          int m = this.messageText.indexOf(':');
          int n = this.messageText.indexOf('\\');
          if ((m >= 0) || (n >= 0))
          {
            // The label keeps its colon, and the value starts two characters after it and ends
            // before the backslash. For example, "Prize: 500\" splits into "Prize:" and "500".
            str1 = this.messageText.substring(0, m + 1);
            str2 = this.messageText.substring(m + 2, n);
          }
          String[] arrayOfString = new String[1];
          // Only a label wider than the screen minus the margin is wrapped.
          if (textWidth(str1, 0, true) > this.width - this.margin) {
            arrayOfString = wrapText(str1, this.width - this.margin - 5, 0, 0);
          } else {
            arrayOfString[0] = str1;
          }
          for (int i1 = 0; i1 < arrayOfString.length; i1++)
          {
            drawText(paramGraphics, arrayOfString[i1], this.width - textWidth(arrayOfString[i1], 0, true) >> 1, k, 0, 0, 0, 0);
            k += this.fontHeight;
          }
          k += (this.lineHeight >> 1);
          drawText(paramGraphics, str2, this.width - textWidth(str2, 0, false) >> 1, k, 0, 16, 0, 0);
        }
        if ((this.state == 57) && (this.selection == 1))
        {
          Object localObject = null;
          int m = 0;
          // There is no break, so the last CAR_TYPES position matching the car at
          // CAR_ORDER[carIndex] wins. That position plus 75 gives the car's text id.
          for (int n = 0; n < CAR_TYPES.length; n++) {
            if (CAR_ORDER[this.carIndex] == CAR_TYPES[n]) {
              m = n;
            }
          }
          String[] arrayOfString;
          int n;
          // A one-line car name leaves 1.5 font heights below it. A two-line name is raised by 2
          // pixels and leaves 2.5 font heights below it.
          if ((arrayOfString = wrapText(getText(m + 75), this.width - (this.margin << 1), 4, 0)).length == 1)
          {
            drawText(paramGraphics, arrayOfString[0], this.width - textWidth(arrayOfString[0], 0, true) >> 1, k, 0, 4, 1, 0);
            n = k + (this.fontHeight + (this.fontHeight >> 1));
          }
          else
          {
            drawText(paramGraphics, arrayOfString[0], this.width - textWidth(arrayOfString[0], 0, true) >> 1, k - 2, 0, 4, 1, 0);
            drawText(paramGraphics, arrayOfString[1], this.width - textWidth(arrayOfString[1], 0, true) >> 1, k + this.fontHeight, 0, 4, 1, 0);
            n = k + ((this.fontHeight << 1) + (this.fontHeight >> 1));
          }
          // The height left after the car name, the bottom bar and eight font heights becomes the
          // gap placed after each of the first two pairs. With height 320, n 150, bar 20 and
          // fontHeight 12, the gap is (320-150-20-6-96)/4 = 12. A gap below 10 switches to the
          // compact layout.
          int i1 = (height - n - this.barHeight - (this.fontHeight >> 1) - (this.fontHeight << 3)) / 4;
          int i2 = 0;
          if (i1 < 10)
          {
            i1 = 0;
            i2 = 1;
          }
          int i3 = n + i1;
          String[] arrayOfString2 = new String[6];
          // Starting every line empty means lines not yet revealed are drawn as blanks and keep
          // their place.
          for (int i5 = 0; i5 < arrayOfString2.length; i5++) {
            arrayOfString2[i5] = "";
          }
          int i4 = 1;
          // Reward lines appear one after another as the frame counter advances
          if (this.frameCounter > 5)
          {
            arrayOfString2[0] = getText(86);
            if (this.frameCounter > 10) {
              arrayOfString2[1] = ("$" + this.prizeMoney);
            }
          }
          // The reveal frames are: first label after frame 5 and its amount after 10, second pair
          // after 40 and 45, and total after 75 and 80.
          if (this.frameCounter > 40)
          {
            arrayOfString2[2] = getText(87);
            if (this.frameCounter > 45) {
              arrayOfString2[3] = ("$" + this.bonusMoney);
            }
          }
          if (this.frameCounter > 75)
          {
            arrayOfString2[4] = getText(88);
            if (this.frameCounter > 80) {
              arrayOfString2[5] = ("$" + this.money);
            }
          }
          String str = "";
          // From frame 110 a non-empty special note replaces all reward lines: its heading comes
          // first, and its text follows from frame 115.
          if ((this.specialNote != "") && (this.frameCounter >= 110))
          {
            for (int i5 = 0; i5 < arrayOfString2.length; i5++) {
              arrayOfString2[i5] = "";
            }
            arrayOfString2[0] = getText(175);
            if (this.frameCounter >= 115) {
              str = this.specialNote;
            }
            i4 = 0;
          }
          // From frame 180 a non-empty extra note takes over in the same way, replacing the
          // special note. i4 = 0 marks note mode.
          if ((this.extraNote != "") && (this.frameCounter >= 180))
          {
            for (int i5 = 0; i5 < arrayOfString2.length; i5++) {
              arrayOfString2[i5] = "";
            }
            arrayOfString2[0] = getText(176);
            if (this.frameCounter >= 185) {
              str = this.extraNote;
            }
            i4 = 0;
          }
          if (str != "")
          {
            String[] arrayOfString3;
            // The note is wrapped into at most five lines placed at slots 1 to 5, after the
            // heading in slot 0. Any further wrapped lines are dropped.
            int i5 = (arrayOfString3 = wrapText(str, this.width - this.margin, 0, 0)).length + 1 > 6 ? 6 : arrayOfString3.length + 1;
            for (int i6 = 1; i6 < i5; i6++) {
              arrayOfString2[i6] = arrayOfString3[(i6 - 1)];
            }
          }
          if (i2 == 0)
          {
            for (int i5 = 0; i5 < arrayOfString2.length; i5++)
            {
              if (textWidth(arrayOfString2[i5], 0, true) > this.width - this.margin - 2)
              {
                String[] arrayOfString4 = wrapText(arrayOfString2[i5], this.width - this.margin - 2, 0, 0);
                for (int i6 = 0; i6 < arrayOfString4.length; i6++)
                {
                  // In reward mode, even slots (labels) use style 0 and odd slots (amounts) use
                  // style 4. In note mode, only the heading uses style 0.
                  drawText(paramGraphics, arrayOfString4[i6], this.width - textWidth(arrayOfString4[i6], 0, true) >> 1, i3, 0, i4 != 0 ? (i5 & 0x1) == 0 ? 0 : 4 : i5 == 0 ? 0 : 4, 0, 0);
                  i3 += this.fontHeight + 2;
                }
              }
              else
              {
                drawText(paramGraphics, arrayOfString2[i5], this.width - textWidth(arrayOfString2[i5], 0, true) >> 1, i3, 0, i4 != 0 ? (i5 & 0x1) == 0 ? 0 : 4 : i5 == 0 ? 0 : 4, 0, 0);
                i3 += this.fontHeight + 2;
              }
              // The spare gap is added after the first and second pairs only.
              if ((i4 != 0) && ((i5 == 1) || (i5 == 3))) {
                i3 += i1;
              }
            }
          }
          else
          {
            // Little room: show only the newest pair of lines
            int i5 = 0;
            // In reward mode, the start slot moves to pair two for frames 41 to 75 and to pair
            // three after frame 75. Note mode always starts at slot 0.
            if (i4 != 0)
            {
              if ((this.frameCounter > 40) && (this.frameCounter < 110)) {
                i5 = 2;
              }
              if (this.frameCounter > 75) {
                i5 = 4;
              }
            }
            // Reward mode shows one pair of lines, while note mode shows the heading plus three
            // note lines.
            for (int i6 = 0; i6 < (i4 != 0 ? 2 : 4); i6++) {
              if (textWidth(arrayOfString2[(i6 + i5)], 0, true) > this.width - this.margin)
              {
                String[] arrayOfString5 = wrapText(arrayOfString2[(i6 + i5)], this.width - this.margin - 2, 16, 0);
                for (int i7 = 0; i7 < arrayOfString5.length; i7++)
                {
                  drawText(paramGraphics, arrayOfString5[i7], this.width - textWidth(arrayOfString5[i7], 0, true) >> 1, i3, 0, i4 != 0 ? (i6 & 0x1) == 0 ? 0 : 4 : i6 == 0 ? 0 : 4, 0, 0);
                  i3 += this.fontHeight + (this.lineHeight >> 2);
                }
              }
              else
              {
                drawText(paramGraphics, arrayOfString2[(i6 + i5)], this.width - textWidth(arrayOfString2[(i6 + i5)], 0, true) >> 1, i3, 0, i4 != 0 ? (i6 & 0x1) == 0 ? 0 : 4 : i6 == 0 ? 0 : 4, 0, 0);
                i3 += this.fontHeight + (this.lineHeight >> 2);
              }
            }
          }
        }
        else
        {
          // In states 56 and 58, and in 57 when selection is not 1, the text below the panel comes
          // from the scroller.
          this.scroller.paint(paramGraphics);
        }
      }
      else if (this.state == 37)
      {
        this.raceView.paint(paramGraphics, false);
        String[] arrayOfString = null;
        boolean[] arrayOfBoolean = null;
        int i = 0;
        int j = 0;
        // Modes 4 and 6 build a three-line summary, mode 2 shows the single info line, and other
        // modes pass null lines to drawInfoBox.
        if ((this.gameMode != 4) && (this.gameMode != 6))
        {
          if (this.gameMode == 2)
          {
            j = 1;
            (arrayOfString = new String[1])[0] = this.infoLines[0];
          }
        }
        else
        {
          j = 1;
          Object localObject = null;
          // The race number is shown counting from one, so raceIndex 2 is shown as 3. infoLines
          // must hold at least four entries here.
          String str1 = getText(111) + " " + (this.raceIndex + 1) + ":";
          Object localObject2 = null;
          String str2 = this.infoLines[0] + " - " + this.infoLines[1];
          String str3 = getText(214) + " " + this.infoLines[2] + ":" + this.infoLines[3];
          // The lines and the flag array run in parallel: the first line is unflagged and the
          // other two are flagged.
          arrayOfString = new String[3];
          arrayOfBoolean = new boolean[3];
          arrayOfString[0] = str2;
          arrayOfBoolean[0] = false;
          arrayOfString[1] = str3;
          arrayOfBoolean[1] = true;
          arrayOfString[2] = str1;
          arrayOfBoolean[2] = true;
        }
        drawInfoBox(paramGraphics, arrayOfString, arrayOfBoolean, null, null, j);
      }
      else if (this.state == 38)
      {
        drawHeader(paramGraphics, getText(71), false);
        int i = this.headerHeight + this.barHeight;
        drawPanel(paramGraphics, this.margin >> 1, i, this.width - this.margin, height - i - this.barHeight - (this.lineHeight >> 1));
        // Each setup row is 4.5 font heights plus one line height tall. m is how many rows fit in
        // the panel, capped at all three.
        int j = (this.fontHeight << 2) + (this.fontHeight >> 1) + this.lineHeight;
        int k;
        int m = (k = height - i - this.barHeight - (this.lineHeight >> 1)) / j;
        int n = 0;
        int i1 = 0;
        if (m >= 3)
        {
          m = 3;
        }
        else
        {
          // Not all rows fit: scroll so the selected row stays visible
          switch (this.menuRow)
          {
          // Maps the focused control to its row: the name is row 0, car and variant are row 1, and
          // difficulty is row 3, which is later clamped.
          case 0:
            i1 = 0;
            break;
          case 1:
          case 2:
            i1 = 1;
            break;
          case 3:
          case 4:
            i1 = 2;
            break;
          case 5:
            i1 = 3;
            break;
          default:
            break;
          }
          // Keeps the visible window inside the three rows. For example, with room for 2 rows and
          // menuRow 5, the start is clamped from 3 to 1, showing rows 1 and 2.
          if (3 - m < i1) {
            i1 = 3 - m;
          }
        }
        // The leftover height is shared by m + 1 equal gaps. With 200 pixels, 60-pixel rows and m
        // = 3, each gap is (200 - 180) / 4 = 5.
        int i2 = (k - m * j) / (m + 1);
        int i3 = i + i2;
        for (int i4 = i1; i4 < i1 + m; i4++)
        {
          // The highlight outline surrounds the row that holds the focused control. menuRow values
          // 3 and 4 outline no row.
          if (((this.menuRow == 0) && (i4 == 0)) || (((this.menuRow == 1) || (this.menuRow == 2)) && (i4 == 1)) || ((this.menuRow == 5) && (i4 == 2)))
          {
            paramGraphics.setClip(0, 0, this.width, height);
            paramGraphics.setColor(this.colors[3]);
            paramGraphics.drawRect(this.margin >> 1, i3, this.width - this.margin, j);
          }
          if (i4 == 0)
          {
            int i5 = i3 + this.lineHeight;
            drawText(paramGraphics, getText(95), this.width - textWidth(getText(95), 0, false) >> 1, i5, 0, 16, 0, 0);
            int i6 = i5 + (this.lineHeight << 1);
            // Ten W characters set the width of the name grid. Each cell is one W wide plus 2
            // pixels, and each character is centred in its cell.
            String str = "WWWWWWWWWW";
            Object localObject = null;
            for (int i7 = 0; i7 < 10; i7++)
            {
              String str1 = "";
              String str2;
              if (' ' == this.nameChars[i7]) {
                str2 = str1 + " ";
              } else {
                str2 = str1 + this.nameChars[i7];
              }
              // The character under the cursor uses style 4 while the name row has focus.
              drawText(paramGraphics, str2, (this.width - textWidth(str, 2, true) >> 1) + i7 * (2 + textWidth("W", 0, true)) + (textWidth("W", 0, true) - textWidth(str2, 0, true) >> 1), i6, 0, (this.cursorPos == i7) && (this.menuRow == 0) ? 4 : 0, 0, 0);
              if ((this.menuRow == 0) && (this.cursorPos == i7)) {
                // The "{" string is drawn one font line below the cursor character, centred in the
                // same cell.
                drawText(paramGraphics, "{", (this.width - textWidth(str, 2, true) >> 1) + i7 * (2 + textWidth("W", 0, true)) + (textWidth("W", 0, true) - textWidth("{", 0, true) >> 1), i6 + this.fontHeight, 0, 4, 0, 0);
              }
            }
            int i7 = this.width - textWidth(str, 2, true) >> 1;
            int i8 = (this.width - textWidth(str, 2, true) >> 1) + textWidth(str, 2, true);
            // The arrows show while the low five bits of frameCounter are 17 to 31, which is 15 of
            // every 32 frames.
            if ((this.menuRow == 0) && ((this.frameCounter & 0x1F) > 16))
            {
              drawText(paramGraphics, "<", i7 - 10 - textWidth("<", 0, false), i6, 0, 0, 0, 0);
              drawText(paramGraphics, ">", i8 + 10, i6, 0, 0, 0, 0);
            }
          }
          if (i4 == 1)
          {
            int i5 = i3 + (this.lineHeight >> 1);
            drawText(paramGraphics, getText(68), this.width - textWidth(getText(68), 0, false) >> 1, i5, 0, 16, 0, 0);
            int i6 = i5 + (this.lineHeight + 2);
            // Once the variant control has focus, the row shows the variant name instead of the
            // car name.
            if (this.menuRow >= 2)
            {
              drawText(paramGraphics, getText(181), this.width - textWidth(getText(181), 0, false) >> 1, i6, 0, 16, 0, 0);
              int i7 = i6 + (this.lineHeight + this.lineHeight);
              // Converts the selected car's text id back to its type, then finds the first
              // position of that type. With position 2 and variant 3, the name read is names[19].
              byte carType = CAR_TYPES[CAR_TEXT_IDS[this.selection] - 75];
              int i8 = -1;
              for (int i9 = 0; i9 < CAR_TYPES.length; i9++) {
                if (CAR_TYPES[i9] == carType)
                {
                  i8 = i9;
                  break;
                }
              }
              drawText(paramGraphics, this.names[(i8 << 3) + this.variantIndex], this.width - textWidth(this.names[(i8 << 3) + this.variantIndex], 0, true) >> 1, i7, 0, 0, 0, 0);
            }
            else
            {
              drawText(paramGraphics, getText(94), this.width - textWidth(getText(94), 0, false) >> 1, i6, 0, 16, 0, 0);
              int i7;
              // The car name is centred in a band of four font heights. A two-line name straddles
              // that centre by half a font height on each side.
              int i8 = (i7 = i6 + (this.lineHeight + 2)) + (((this.fontHeight << 2) - (this.lineHeight << 1) >> 1) - (this.fontHeight >> 1));
              String[] arrayOfString;
              if ((arrayOfString = wrapText(getText(CAR_TEXT_IDS[this.selection]), this.width - this.margin * 5, 0, 0)).length > 1)
              {
                drawText(paramGraphics, arrayOfString[0], this.width - textWidth(arrayOfString[0], 0, true) >> 1, i8 - (this.fontHeight >> 1), 0, 0, 0, 0);
                drawText(paramGraphics, arrayOfString[1], this.width - textWidth(arrayOfString[1], 0, true) >> 1, i8 + (this.fontHeight >> 1), 0, 0, 0, 0);
              }
              else
              {
                drawText(paramGraphics, arrayOfString[0], this.width - textWidth(arrayOfString[0], 0, true) >> 1, i8, 0, 0, 0, 0);
              }
            }
            if (((this.menuRow == 1) || (this.menuRow == 2)) && ((this.frameCounter & 0x1F) > 16))
            {
              // A left arrow appears only when the focused value can still decrease, and a right
              // arrow only while selection is below the last car or the variant is below 5.
              if (((this.selection > 0) && (this.menuRow == 1)) || ((this.variantIndex > 0) && (this.menuRow == 2))) {
                drawText(paramGraphics, "<", this.margin - 1, i3 + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
              }
              if (((this.selection < CAR_TEXT_IDS.length - 1) && (this.menuRow == 1)) || ((this.variantIndex < 5) && (this.menuRow == 2))) {
                drawText(paramGraphics, ">", this.width - this.margin - textWidth("<", 0, true) + 2, i3 + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
              }
            }
          }
          if (i4 == 2)
          {
            int i5 = i3 + this.lineHeight;
            drawText(paramGraphics, getText(220), this.width - textWidth(getText(220), 0, false) >> 1, i5, 0, 16, 0, 0);
            // The difficulty label is text 221, 222 or 223, and its arrows are limited to the
            // range 0 to 2.
            drawText(paramGraphics, getText(221 + this.difficulty), this.width - textWidth(getText(221 + this.difficulty), 0, true) >> 1, i3 + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
            if ((this.menuRow == 5) && ((this.frameCounter & 0x1F) > 16))
            {
              if (this.difficulty > 0) {
                drawText(paramGraphics, "<", this.margin - 1, i3 + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
              }
              if (this.difficulty < 2) {
                drawText(paramGraphics, ">", this.width - this.margin - textWidth("<", 0, true) + 2, i3 + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
              }
            }
          }
          // The next row starts after this row plus one shared gap.
          i3 += i2 + j;
        }
      }
      else if (this.state == 21)
      {
        drawHeader(paramGraphics, getText(9), false);
        drawPanel(paramGraphics, this.margin >> 1, this.headerHeight + this.barHeight, this.width - this.margin, height - this.headerHeight - (this.barHeight << 1) - (this.lineHeight >> 1));
        drawOverlay(paramGraphics, 0);
        for (int i = 0; i < this.infoLines.length; i++) {
          drawText(paramGraphics, this.infoLines[i], this.width - textWidth(this.infoLines[i], 0, false) >> 1, this.headerHeight + this.barHeight + (this.lineHeight >> 1) + (this.lineHeight + 2) * i, 0, 16, 0, 0);
        }
      }
      else if ((this.state == 60) || (this.state == 61))
      {
        // State 60 uses text 174 for its header and state 61 uses text 165.
        int i = 174;
        if (this.state == 61) {
          i = 165;
        }
        drawHeader(paramGraphics, getText(i), false);
        int j = this.headerHeight + this.barHeight;
        // The top panel is four line heights tall. The arrows are vertically centred across the
        // two-line text area at half a line down.
        drawPanel(paramGraphics, this.margin >> 1, j, this.width - this.margin, (this.lineHeight << 1) + (this.lineHeight << 1));
        int k = j + this.lineHeight;
        if (this.itemIndex > 0) {
          drawText(paramGraphics, "<", this.margin, k + (2 * this.lineHeight - this.lineHeight >> 1), 0, 16, 0, 0);
        }
        if (this.itemIndex < this.optionSlots.length - 1) {
          drawText(paramGraphics, ">", this.width - this.margin - textWidth(">", 0, false), k + (2 * this.lineHeight - this.lineHeight >> 1), 0, 16, 0, 0);
        }
        // A single sub-line is centred at half a line down. Two sub-lines fill the area, one line
        // apart.
        if (this.subLines.length == 1)
        {
          drawText(paramGraphics, this.subLines[0], this.width - textWidth(this.subLines[0], 0, false) >> 1, k + (this.lineHeight >> 1), 0, 16, 0, 0);
        }
        else
        {
          drawText(paramGraphics, this.subLines[0], this.width - textWidth(this.subLines[0], 0, false) >> 1, k, 0, 16, 0, 0);
          int secondLine = k + this.lineHeight;
          drawText(paramGraphics, this.subLines[1], this.width - textWidth(this.subLines[1], 0, false) >> 1, secondLine, 0, 16, 0, 0);
        }
        boolean bool = this.optionStates[this.itemIndex];
        int m = this.headerHeight + this.barHeight + (this.lineHeight << 2) + this.fontHeight;
        drawPanel(paramGraphics, this.margin >> 1, m, this.width - this.margin, height - m - this.barHeight - this.lineHeight);
        int n;
        // The icon image holds the two toggle states stacked vertically. A clip of half its height
        // shows the top half when the option is on and the bottom half when it is off.
        // toggleOffset moves the pair vertically.
        int i1 = (n = m + this.fontHeight) + this.toggleOffset;
        paramGraphics.setClip(0, i1, this.width, this.iconImage.getHeight() >> 1);
        paramGraphics.drawImage(this.iconImage, this.width - this.iconImage.getWidth() >> 1, i1 - (bool ? 0 : this.iconImage.getHeight() >> 1), 20);
        this.scroller.paint(paramGraphics);
      }
      else if ((this.state == 9) || (this.state == 59) || (this.state == 52) || (this.state == 34) || (this.state == 15))
      {
        // The header text defaults to 10. State 52 uses 115, state 34 uses 30 and state 15 uses
        // 18.
        int i = 10;
        if (this.state == 52) {
          i = 115;
        } else if (this.state == 34) {
          i = 30;
        } else if (this.state == 15) {
          i = 18;
        }
        drawHeader(paramGraphics, getText(i), false);
        // State 34 also shows the current money in the header, placed the same way as on screen
        // 47.
        if (this.state == 34)
        {
          int j = 0;
          int k;
          if (this.headerImage != null) {
            k = (this.headerImage.getHeight() - this.fontHeight >> 1) - 2;
          } else {
            k = ((this.barHeight * 3 >> 1) - this.fontHeight >> 1) - 2;
          }
          drawText(paramGraphics, "$" + this.money + "", this.width - this.margin - textWidth("$" + this.money + "", 0, true), k, 0, 4, 0, 0);
        }
        drawMenuItems(paramGraphics);
      }
      else if (this.state == 16)
      {
        paramGraphics.setClip(0, 0, this.width, height);
        if ((this.raceView != null) && (this.redrawRace)) {
          this.raceView.paint(paramGraphics, false);
        }
        String[] arrayOfString1 = null;
        boolean[] arrayOfBoolean = null;
        String[] arrayOfString2 = null;
        Object localObject = null;
        int i = 0;
        // Only the first matching message is shown: a mode-7+ custom message, then the error
        // notice, then time-out, then failure or abort unless a result notice is pending, then the
        // result notice. Otherwise the race summary is shown.
        if (this.gameMode >= 7)
        {
          drawMessageBox(paramGraphics, this.messageText, true);
        }
        else if (this.showErrorNotice)
        {
          drawMessageBox(paramGraphics, getText(233), false);
        }
        else if (this.raceTimedOut)
        {
          drawMessageBox(paramGraphics, getText(234), false);
        }
        else if (((this.raceFailed) || (this.raceAborted)) && (!this.showResultNotice))
        {
          drawMessageBox(paramGraphics, getText(120), false);
        }
        else if (this.showResultNotice)
        {
          drawMessageBox(paramGraphics, getText(177), false);
        }
        else
        {
          if ((this.gameMode != 4) && (this.gameMode != 6))
          {
            if (this.gameMode == 2)
            {
              i = 2;
              arrayOfString1 = new String[1];
              if (this.infoLines != null) {
                arrayOfString1[0] = this.infoLines[0];
              } else {
                arrayOfString1[0] = "";
              }
            }
          }
          else
          {
            Object localObject2 = null;
            i = 2;
            String str1 = getText(119) + " " + (this.raceIndex + 1) + ":";
            String str2 = this.infoLines[0] + " - " + this.infoLines[1];
            // The score shows the rival first unless swapScore puts the player first.
            String str3 = "" + this.rivalScore + ":" + this.playerScore;
            if (this.swapScore) {
              str3 = "" + this.playerScore + ":" + this.rivalScore;
            }
            arrayOfString1 = new String[3];
            arrayOfBoolean = new boolean[3];
            arrayOfString1[0] = str2;
            arrayOfBoolean[0] = false;
            arrayOfString1[1] = (getText(214) + " " + this.infoLines[2] + ":" + this.infoLines[3]);
            arrayOfBoolean[1] = true;
            arrayOfString1[2] = (str1 + " " + str3);
            arrayOfBoolean[2] = true;
          }
          // The finishing time is listed only for a race that ended normally.
          if ((!this.raceFailed) && (!this.raceAborted) && (!this.raceTimedOut))
          {
            // The operands are concatenated as strings, so each value prints as its tens digit
            // then its units digit. For example, 7 seconds and fraction 5 give "07,05".
            String str = getText(110) + " " + this.timeSeconds / 10 + this.timeSeconds % 10 + "," + this.timeFraction / 10 + this.timeFraction % 10;
            (arrayOfString2 = new String[1])[0] = str;
          }
          drawInfoBox(paramGraphics, arrayOfString1, arrayOfBoolean, arrayOfString2, null, i);
        }
      }
      else if (this.state == 17)
      {
        if ((this.redrawRace) && (this.raceView != null))
        {
          this.raceView.paint(paramGraphics, false);
          this.redrawRace = false;
        }
        if (this.gameMode >= 7) {
          drawMessageBox(paramGraphics, this.messageText, true);
        } else {
          drawPanel(paramGraphics, this.margin >> 1, this.barHeight * 3, this.width - this.margin, height - this.barHeight * 6);
        }
      }
      else if (this.state == 76)
      {
        drawHeader(paramGraphics, getText(219), false);
        drawPanel(paramGraphics, this.margin >> 1, this.barHeight + this.headerHeight, this.width - this.margin, height - (this.barHeight << 1) - this.headerHeight - (this.lineHeight >> 1));
        if (this.iconImage != null) {
          paramGraphics.drawImage(this.iconImage, this.width - this.iconImage.getWidth() >> 1, this.barHeight + this.headerHeight + this.fontHeight, 20);
        } else {
          drawText(paramGraphics, getText(221 + this.difficulty), this.width - textWidth(getText(221 + this.difficulty), 0, false) >> 1, this.barHeight + this.headerHeight + this.fontHeight, 0, 20, 0, 0);
        }
        this.scroller.paint(paramGraphics);
      }
      else if (this.state == 71)
      {
        paramGraphics.setColor(16316663);
        paramGraphics.fillRect(0, 0, this.width, height);
        // The logo is centred vertically in the space above the scroller's reported y position.
        paramGraphics.drawImage(this.logoImage, this.width - this.logoImage.getWidth() >> 1, this.scroller.getY(true) - this.logoImage.getHeight() >> 1, 20);
        this.scroller.paint(paramGraphics);
        // The extra option label and text 4 sit in the bottom corners until promoHidden is set.
        if ((!this.promoHidden) && (hasExtraOption()))
        {
          drawText(paramGraphics, getExtraOptionLabel(), 2, height - this.lineHeight - 2, 0, 16, 0, 0);
          drawText(paramGraphics, getText(4), this.width - textWidth(getText(4), 0, false) - 2, height - this.lineHeight - 2, 0, 16, 0, 0);
        }
      }
    }
    else
    {
      // The header text is chosen by state: 28 for 31, 29 for 33, and 67, 68 and 69 for 44, 45 and
      // 46. State 32 gets an empty header.
      int i = -1;
      if (this.state == 31) {
        i = 28;
      } else if (this.state == 33) {
        i = 29;
      } else if (this.state == 44) {
        i = 67;
      } else if (this.state == 45) {
        i = 68;
      } else if (this.state == 46) {
        i = 69;
      }
      drawHeader(paramGraphics, i == -1 ? "" : getText(i), false);
      int j = this.headerHeight + this.barHeight + (this.lineHeight >> 1);
      // The panel starts directly under the header bar, half a line above where the first text
      // line is drawn.
      drawPanel(paramGraphics, this.margin >> 1, j - (this.lineHeight >> 1), this.width - this.margin, height - (this.barHeight << 1) - this.headerHeight - (this.lineHeight >> 1));
      // The versus screen replaces the info lines with a single fixed heading.
      if (this.state == 45)
      {
        drawText(paramGraphics, getText(216), this.width - textWidth(getText(216), 0, true) >> 1, j, 0, 0, 1, 0);
        j += this.fontHeight;
      }
      else
      {
        for (int k = 0; k < this.infoLines.length; k++)
        {
          drawText(paramGraphics, this.infoLines[k], this.width - textWidth(this.infoLines[k], 0, true) >> 1, j, 0, 0, 1, 0);
          j += this.fontHeight;
        }
      }
      if (this.state == 45)
      {
        // Versus screen: first name above the badge, second name below
        int k = 0;
        int m = 0;
        int n;
        // n is the content height and i1 a quarter of it. The first name is centred at a quarter
        // of the way down, the badge at half, and the second name at three quarters.
        int i1 = (n = height - this.headerHeight - (this.barHeight << 1) - this.lineHeight - this.fontHeight) >> 2;
        int i2 = j;
        int i3 = j + i1;
        int lineWidth = textWidth(this.infoLines[0], 0, true);
        int leftMargin = this.margin;
        if (lineWidth > this.width - (this.margin << 1))
        {
          String[] arrayOfString = wrapText(this.infoLines[0], this.width - (this.margin << 1), 0, 0);
          // The wrapped lines are centred as a block on i3 by starting half the block height above
          // it.
          int i4 = i3 + (0 - this.fontHeight * arrayOfString.length >> 1);
          for (int i5 = 0; i5 < arrayOfString.length; i5++)
          {
            drawText(paramGraphics, arrayOfString[i5], leftMargin + (this.width - leftMargin - textWidth(arrayOfString[i5], 0, true) - (this.margin >> 1) >> 1), i4, 0, 0, 1, 0);
            i4 += this.fontHeight;
          }
        }
        else
        {
          int i4 = i3 + (0 - this.fontHeight >> 1);
          drawText(paramGraphics, this.infoLines[0], leftMargin + (this.width - leftMargin - lineWidth - (this.margin >> 1) >> 1), i4, 0, 0, 1, 0);
        }
        if (this.playerImage != null)
        {
          paramGraphics.setClip(0, 0, this.width, height);
          // The badge image is centred on the middle of the content area. The "VS" text is drawn
          // there instead when no image is loaded.
          paramGraphics.drawImage(this.playerImage, this.width - this.playerImage.getWidth() >> 1, i2 + (n >> 1) - (this.playerImage.getHeight() >> 1), 20);
        }
        else
        {
          drawText(paramGraphics, "VS", this.width - textWidth("VS", 0, true) >> 1, i2 + (n >> 1) - (this.fontHeight >> 1), 0, 0, 1, 0);
        }
        int i4 = i2 + (n >> 1) + i1;
        int i5;
        if ((i5 = textWidth(this.subLines[0], 0, true)) > this.width - (this.margin << 1))
        {
          String[] arrayOfString = wrapText(this.subLines[0], this.width - (this.margin << 1), 0, 0);
          j = i4 + (0 - this.fontHeight * arrayOfString.length >> 1);
          for (int i6 = 0; i6 < arrayOfString.length; i6++)
          {
            drawText(paramGraphics, arrayOfString[i6], (this.margin >> 1) + (this.width - leftMargin - textWidth(arrayOfString[i6], 0, true) - (this.margin >> 1) >> 1), j, 0, 0, 1, 0);
            j += this.fontHeight;
          }
        }
        else
        {
          j = i4 + (0 - this.fontHeight >> 1);
          drawText(paramGraphics, this.subLines[0], (this.margin >> 1) + (this.width - leftMargin - i5 - (this.margin >> 1) >> 1), j, 0, 0, 1, 0);
        }
      }
      else
      {
        // Other states show messageText centred under the info lines, limited to the screen width
        // minus 1.5 margins.
        drawTextLimited(paramGraphics, this.messageText, this.width - textWidth(this.messageText, 0, true) >> 1, j, 0, 0, 1, 0, this.width - (this.margin * 3 >> 1));
      }
      if ((this.state == 31) || (this.state == 32) || (this.state == 33))
      {
        if (this.selection > 0) {
          // The selection arrows sit on the last info line drawn, one font height above j.
          drawText(paramGraphics, "<", (textWidth("<", 0, false) >> 1) + this.margin, j - this.fontHeight + (this.fontHeight - this.lineHeight >> 1), 0, 16, 1, 0);
        }
        int k = SELECTION_IDS.length - 1;
        if (this.selection < k) {
          drawText(paramGraphics, ">", this.width - (textWidth(">", 0, false) >> 1) - textWidth(">", 0, true) - this.margin, j - this.fontHeight + (this.fontHeight - this.lineHeight >> 1), 0, 16, 1, 0);
        }
      }
      if (this.showIcon)
      {
        paramGraphics.setClip(0, 0, this.width, height);
        int k = 0;
        // The icon is placed at a fixed 3 font heights below the header, drawn over any text
        // there.
        int m = this.headerHeight + this.barHeight + this.fontHeight * 3;
        paramGraphics.drawImage(this.iconImage, this.width - this.iconImage.getWidth() >> 1, m, 20);
      }
      // The versus screen draws its own content, so it skips the scroller.
      if (this.state != 45) {
        this.scroller.paint(paramGraphics);
      }
    }
    // Soft key labels
    if (this.showSoftKeys)
    {
      // clearSoftKeyBar restores the full clip. Only state 7 also blacks out the bottom bar before
      // the labels are drawn.
      if (this.clearSoftKeyBar)
      {
        paramGraphics.setClip(0, 0, this.width, height);
        if (this.state == 7)
        {
          paramGraphics.setColor(0);
          paramGraphics.fillRect(0, height - this.barHeight, this.width, this.barHeight);
        }
      }
      // Soft-key labels are centred vertically in the bottom bar.
      int i = height - this.barHeight + (this.barHeight - this.fontHeight >> 1);
      // States 49 and 47 show the left and right keys together with the centre key. In other
      // states a non-empty centre key replaces the left and right labels.
      if ((this.state == 49) || (this.state == 47))
      {
        if (this.leftSoftKey != "") {
          drawText(paramGraphics, this.leftSoftKey, 4, i, 0, 0, 0, 0);
        }
        if (this.rightSoftKey != "") {
          drawText(paramGraphics, this.rightSoftKey, -4, i, 0, 0, 2, this.width - textWidth(this.rightSoftKey, 0, true));
        }
        if (this.centerSoftKey == "") {
          return;
        }
      }
      else if (this.centerSoftKey == "")
      {
        if (this.leftSoftKey != "") {
          drawText(paramGraphics, this.leftSoftKey, 4, i, 0, 0, 0, 0);
        }
        if (this.rightSoftKey != "") {
          drawText(paramGraphics, this.rightSoftKey, -4, i, 0, 0, 2, this.width - textWidth(this.rightSoftKey, 0, true));
        }
        return;
      }
      // A blinking center key is hidden for half of every 8 frames
      if ((!this.blinkCenterKey) || ((this.frameCounter & 0x7) > 3)) {
        drawText(paramGraphics, this.centerSoftKey, this.width - textWidth(this.centerSoftKey, 0, true) >> 1, i, 0, 0, 0, 0);
      }
    }
  }
}
