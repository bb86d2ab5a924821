/*
 * A game canvas that keeps the screen state, score tables and dialog layout, and builds its menus
 * and message dialogs from a string table, a bitmap font and MIDlet app properties. loadStrings
 * records where each of 235 zero-terminated strings starts, and getString reads one by id.
 * setTitle, buildPriceMenu and showMessageWithSeparator fetch their text that way and pass it to
 * initLayout and the renderer. loadFonts turns the FS table into per-character widths and
 * positions in the font image. The MIDlet given to setMidlet is read by readLabel and hasBuyUrl,
 * so it must be set before either runs, just as loadStrings must run before any getString call.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas {
   private boolean inGame;
   private int categoryIndex;
   private int activeIndex;
   private Player[] players;
   private int mode;
   private boolean hasSave;
   private Image fontImage;
   private Image altFontImage;
   /**
    * Width per unsigned character code (0 to 255). loadFonts zeroes every entry first, so a code
    * that is missing from the FS table has width 0.
    */
   private byte[] charWidths;
   /**
    * charOffsetX and charOffsetY give the top-left corner of each glyph cell in fontImage;
    * loadFonts fills both.
    */
   private short[] charOffsetX;
   private byte clipWidth;
   private byte spaceWidth;
   public byte lineHeight;
   private short[] charOffsetY;
   private byte gap;
   /**
    * Byte offset in textData.data where each of the 235 strings starts, indexed by string id.
    */
   private int[] rowInfo;
   private DataReader textData;
   private Image backgroundImage;
   private Image iconImage;
   private Image cardArtImage;
   private Image headerImage;
   private Image frameImage;
   private int[] colors = new int[6];
   public int pageIndex;
   private int frameCount = 0;
   private int initStep;
   private int lineHeight2;
   private int titleHeight;
   private int bottomMargin;
   private int sideMargin;
   private String leftText;
   private String leftLabel;
   private String centerLabel;
   private boolean blinking;
   private boolean labelsVisible;
   private String[] menuItems;
   private String[] menuValues;
   private String bodyText;
   private int[] itemColors;
   private int returnState;
   private boolean dialogFlag;
   private TextBox renderer;
   private boolean hasTitle;
   private boolean hasMessage;
   private boolean dirty;
   private String messageText;
   private BoardView boardView;
   private MIDlet midlet;
   private int phase;
   private boolean helpShown;
   private int keyCode;
   private boolean[] flags = new boolean[16];
   private static final int[] item = new int[]{1, 9, 14, 10, 11, 12, 13, 15};
   private boolean[] achievedFlags = new boolean[3];
   private int choiceIndex;
   private int level;
   private int level2;
   private int[] scores = new int[5];
   private int[] bonuses = new int[5];
   private int bestScore2;
   private int coins;
   private int bonusPoints2;
   private int contract;
   private String[] cardNames;
   private int[] cardValues;
   private int[] cells = new int[122];
   private String blankLabel = "";
   private int currentSeat;
   private char[] nameChars = new char[10];
   private int charIndex;
   private String[][] cellTexts;
   private int dialogWidth;
   private int dialogHeight;
   private int cursorPos;
   private boolean dialogOpen;
   private boolean dialogClosable;
   private int[] columnWidths;
   private int activeBid;
   private boolean confirmed;
   private int currentMinutes;
   private int currentSeconds;
   private int counter;
   private int[] matchIndex = new int[4];
   private boolean debugOn = false;
   private boolean changedFlag = false;
   private boolean hasError = false;
   private int[] slotOrder = new int[]{0, 1, 2, 3};
   private int[] cellValues = new int[4];
   private int[] slotBuffer = new int[4];
   private static final int[] keyTable = new int[]{81, 78, 82, 80, 76, 75, 79, 77};
   private String[] cellLabels = new String[4];
   private int baseIndex = 0;
   private int[] itemSlots = new int[4];
   private int[] altSlots = new int[4];
   private int[] assignedSlots = new int[4];
   private boolean[] availableFlags = new boolean[8];
   private static final byte[][] rotationTable = new byte[][]{{-1, 32, 13, 25, 53, 45, 17, 4}, {23, -1, 55, 5, 47, 39, 31, 15}, {41, 1, -1, 9, 37, 29, 49, 21}, {28, 48, 44, -1, 12, 20, 0, 36}, {2, 10, 18, 42, -1, 50, 33, 30}, {8, 16, 24, 35, 6, -1, 40, 52}, {38, 26, 7, 54, 22, 14, -1, 46}, {51, 43, 34, 19, 27, 3, 11, -1}};
   private static final byte[][] kickTable = new byte[][]{{-1, -1, -1, -1, -1, 3}, {-1, -1, -1, -1, 4, -1}, {-1, -1, -1, 5, -1, -1}, {-1, -1, 2, -1, -1, -1}, {-1, 1, -1, -1, -1, -1}, {0, -1, -1, -1, -1, -1}};
   private static final byte[][] crossTable = new byte[][]{{-1, -1, -1, 2}, {-1, -1, 3, -1}, {-1, 1, -1, -1}, {0, -1, -1, -1}};
   private static final byte[][] floorTable = new byte[][]{{-1, 3, -1, -1}, {2, -1, -1, -1}, {-1, -1, -1, 1}, {-1, -1, 0, -1}};
   private static final byte[] charCodes = new byte[]{1, 9, 10, 11, 12, 13, 14, 15};
   private static final byte[] pieceColors = new byte[]{94, 94, 92, 93, 95, 91, 96, 96};
   private int[] costs = new int[8];
   private int[] colTotals = new int[8];
   private int[] columnCounts = new int[8];
   private int[] colMarks = new int[8];
   private int leftTotal = 0;
   private int rightTotal = 0;
   private int lastLeftTotal = 0;
   private int clearDelay = 0;
   private static final byte[] charMap = new byte[]{15, 1, 14, 10, 13, 12, 9, 11};
   private static final byte[][] dealTable = new byte[][]{{1, 0, 3, 6}, {3, 2, 2, 7}, {0, 1, 0, 14}, {2, 3, 1, 15}, {0, 1, 3, 1}, {2, 3, 2, 2},
         {1, 0, 0, 9}, {3, 2, 1, 10}, {1, 0, 3, 3}, {3, 2, 2, 4}, {0, 1, 0, 11}, {2, 3, 1, 12}, {0, 1, 3, 5},
         {2, 3, 2, 6}, {1, 0, 0, 13}, {3, 2, 1, 14}, {1, 0, 3, 1}, {3, 2, 2, 2}, {2, 3, 0, 11}, {0, 1, 1, 12},
         {0, 1, 3, 3}, {2, 3, 2, 4}, {3, 2, 0, 13}, {1, 0, 1, 14}, {1, 0, 3, 5}, {3, 2, 2, 6}, {0, 1, 0, 9},
         {2, 3, 1, 10}, {3, 2, 3, 1}, {1, 0, 2, 2}, {0, 1, 0, 13}, {2, 3, 1, 14}, {2, 3, 3, 3}, {0, 1, 2, 4},
         {3, 2, 0, 9}, {1, 0, 1, 10}, {2, 3, 3, 5}, {0, 1, 2, 6}, {1, 0, 0, 11}, {3, 2, 1, 12}, {3, 2, 3, 3},
         {1, 0, 2, 2}, {2, 3, 0, 13}, {0, 1, 1, 10}, {2, 3, 3, 1}, {0, 1, 2, 6}, {3, 2, 0, 11}, {1, 0, 1, 14},
         {3, 2, 3, 5}, {1, 0, 2, 4}, {2, 3, 0, 9}, {0, 1, 1, 12}, {0, 1, 3, -1}, {2, 3, 2, -1}, {1, 0, 0, -1},
         {3, 2, 1, -1}, {1, 0, 3, -1}, {3, 2, 2, -1}, {0, 1, 0, -1}, {2, 3, 1, -1}};
   private int lastIndex;
   private int attemptCount;
   private int column;
   private int[] boardCells = new int[78];
   private int[] cardOwners = new int[4];
   private int[] colCounts = new int[4];
   private int[][] gridValues = new int[8][8];
   private int[] bonusValues = new int[6];
   private int[] groupOf = new int[4];
   private boolean declarerIsPlayer = false;
   private int[][] pairScores = new int[2][4];
   private int[] cardRanks = new int[4];
   private String[] labels = new String[7];
   private String[] labelValues = new String[7];
   private int[] firstBonuses = new int[7];
   private int[] secondBonuses = new int[7];
   private int[] labelWidths = new int[8];
   private int focusIndex = -1;
   private boolean autoPlay = true;
   private int scoreLow;
   private int scoreHigh;
   private int lastAction = 0;
   private boolean[] achievements = new boolean[8];
   private int[] bidRanks = new int[4];
   private int[] secondBidRanks = new int[4];
   private int moveCount = 0;
   private int handScore = 0;
   private int cardsPlayed = 0;
   private int totalPoints = 0;
   private int bonusMultiplier = 0;
   private String eventLog = "";
   private String achievementLog = "";
   private boolean bidDone = false;
   private boolean[] isLocked = new boolean[4];
   private boolean[] isAvailable = new boolean[4];
   private byte defaultSoftKey = 4;
   private byte alignment2 = 0;
   private byte cursorFlag;
   private int levelIndex;
   /**
    * readLabel and hasBuyUrl use only index 0, to build the property keys "C2M-Label-en-GB" and
    * "C2M-URL-en-GB".
    */
   private static String[] languageCode = new String[]{"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"};
   private boolean demoMode;
   private int demoCounter;
   private int layoutKind;
   private int cooldown;
   private int currentChar;
   private static char[] charTable = new char[]{'@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
         'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',', '/',
         '#', 'a', '\u00c2', '\u00c7', '\u00cc', '\u00c9', 'e', '\u00cb', '\u00ce', 'i', '\u00d4', '\u00b3', 'u',
         '\u00d9', '\u00c4', '\u00d6', '\u00df', '\u00c1', '\u00cd', '\u00d2', '\u00d3', '\u00da', '\u00dc',
         '\u00e2', 'o', '\u00e6', 'n', '\u00a5', '\u00b9', '\u00ca', '\u00a3', '\u00d1', '\u008c', '\u008f',
         '\u00af'};
   private int[] lastBids = new int[4];
   private String[] digitLabels = new String[4];
   private int lastScore;
   private int bestScore;
   private int comboCount;
   private int combo;
   public int difficulty;
   private int extraPoints;
   private int extraRounds;
   private boolean[] loadedFlags = new boolean[4];
   private int[] rewards = new int[4];
   private int chosenIndex;
   private boolean done;
   private Controller controller;
   private boolean controllerActivated;
   private int cardIndex;
   private int listX;
   private int listY;
   private int listWidth;
   private int firstVisible;
   private int firstRowY;
   private int priceMenuReturnState;
   private int fontIndex = 0;
   private int missCount = 0;
   private int accuracy;
   private int fontHeight;
   private int alignment;
   private int margin;
   private int pauseCounter;
   private int charWidth;
   private int posY;
   private int posX;
   private int areaWidth;
   private int[] roundScores;
   private int[] roundTimes;
   private String[] items;
   private int areaHeight;
   private int baseVelocity;
   private int roundTop;
   private int roundBottom;
   private int pauseDelay = 2;
   private int resumeDelay = 8;
   private boolean animated;
   private int[] pauseSlots;

   /**
    * activeIndex -1 means no entry is active.
    */
   public final void reset() {
      this.activeIndex = -1;
      this.setScreen(1);
   }

   /**
    * Must be called before readLabel or hasBuyUrl, since both read app properties through this
    * field.
    */
   public final void setMidlet(MIDlet midlet) {
      this.midlet = midlet;
   }

   // Builds the price menu for the selected item; returns {price, unit size, upgrade price}.
   private int[] buildPriceMenu() {
      // -1 means the value is absent: the menu gets one entry for each of price and upgradePrice
      // that is not -1, and the caller sees -1 in the returned array.
      int price = -1;
      int unitSize = -1;
      int upgradePrice = -1;
      // Starts the menu below the header lines plus three gaps and half a text line.
      int menuY = this.lineHeight2 + this.titleHeight + (this.gap << 1) + this.gap + (this.lineHeight >> 1);
      // The icon's height is added when there is an icon, otherwise one and a half gaps.
      if(this.iconImage != null) {
         menuY += this.iconImage.getHeight();
      } else {
         menuY += this.gap + (this.gap >> 1);
      }

      int spare;
      // Spare room is what is left after the bottom line and five gaps. If it exceeds 20 px, the
      // menu moves down by two thirds of it; for example, 30 spare px moves it down 20.
      if((spare = this.screenHeight - menuY - this.lineHeight2 - this.gap - (this.gap << 2)) > 20) {
         menuY += (spare << 1) / 3;
      }

      // Only levels 0 to 4 get entries. Any other levelIndex leaves all three values at -1, which
      // gives an empty menu.
      switch(this.levelIndex) {
      case 0:
         unitSize = 35;
         price = 35 * this.scores[0];
         // The upgrade costs 4000, 6000 and 8000 for bonuses 0, 1 and 2, and is not offered once
         // bonuses[0] reaches 3.
         upgradePrice = this.bonuses[0] < 3?4000 + 2000 * this.bonuses[0]:-1;
         break;
      case 1:
         unitSize = 1;
         price = 1 * this.scores[1];
         break;
      case 2:
         unitSize = 5;
         // 4.5 per unit in integer math, rounded down: scores[2] = 7 gives 315 / 10 = 31.
         price = 45 * this.scores[2] / 10;
         // The upgrade costs 600, 1000 and 1600 for bonuses 0, 1 and 2, and is not offered from 3
         // on.
         upgradePrice = this.bonuses[2] < 3?600 + (this.bonuses[2] == 1?400:0) + (this.bonuses[2] == 2?1000:0):-1;
         break;
      case 3:
         // 0 is not -1, so levels 3 and 4 always show the upgrade entry, at $0 when the score is
         // zero.
         upgradePrice = this.scores[3] != 0?80:0;
         break;
      case 4:
         upgradePrice = this.scores[4] != 0?80:0;
         break;
      default:
         break;
      }

      int count = 0;
      if(price != -1) {
         ++count;
      }

      if(upgradePrice != -1) {
         ++count;
      }

      // When there is a price it always takes slot 0, and the upgrade goes in the next free slot.
      // itemColors is filled in parallel, so it needs room for two entries.
      String[] entries = new String[count];
      int index = 0;
      if(price != -1) {
         entries[0] = this.getString(178) + " : $" + price;
         this.itemColors[index++] = 62;
      }

      if(upgradePrice != -1) {
         // Levels 3 and 4 label the upgrade entry with string 180 instead of 179.
         if(this.levelIndex != 3 && this.levelIndex != 4) {
            entries[index] = this.getString(179) + " : $" + upgradePrice;
         } else {
            entries[index] = this.getString(180) + " : $" + upgradePrice;
         }

         this.itemColors[index] = 63;
      }

      // If a menu four gaps tall would cross the bottom line, it is pinned three gaps above that
      // line.
      if(menuY + (this.gap << 2) > this.screenHeight - this.lineHeight2) {
         menuY = this.screenHeight - this.lineHeight2 - this.gap * 3;
      }

      // The menu spans the screen width minus both side margins, with priceMenuReturnState as its
      // return state.
      this.initLayout(this.sideMargin, menuY, this.screenWidth - (this.sideMargin << 1), this.gap << 2, entries, 7, -1, 0, 4, 5, this.priceMenuReturnState, 0, false);
      // unitSize is 35, 1 or 5 for levels 0 to 2, and -1 otherwise.
      return new int[]{price, unitSize, upgradePrice};
   }

   // With extract set, returns the text between start and end; otherwise replaces start with end.
   private static String replaceBetween(String text, String start, String end, boolean extract) {
      int startIndex;
      // If start does not occur, the text comes back unchanged in either mode.
      if((startIndex = text.indexOf(start)) != -1) {
         if(extract) {
            int endIndex;
            // Uses the first occurrence of end anywhere in text, and only accepts it after start.
            // For "a[b]c" with "[" and "]" the result is "b"; for "]a[b" it is the whole text.
            if((endIndex = text.indexOf(end)) != -1 && endIndex > startIndex) {
               return text.substring(startIndex + start.length(), endIndex);
            }

            return text;
         }

         // In replace mode end is the replacement text and only the first start is replaced: "x%y"
         // with "%" and "Z" gives "xZy".
         String result = text.substring(0, startIndex) + end;
         int rest;
         if((rest = startIndex + start.length()) < text.length()) {
            result = result + text.substring(rest);
         }

         return result;
      }

      return text;
   }

   /**
    * Reads the localized label property. When it is absent, falls back to string 199, which is
    * split at its '*' (code 42). Demo mode takes the part after the '*' and normal mode the part
    * before, so "AB*CD" gives "CD" or "AB".
    */
   private String readLabel() {
      String label;
      if((label = this.midlet.getAppProperty("C2M-Label-" + languageCode[0])) != null && label.length() > 0) {
         if(label.indexOf("\\u") != -1) {
            // escaped code points are mapped to the font's characters through the CH table
            DataReader reader = this.loadData("CH");
            // The CH table is a count byte followed by three bytes per pair. Packing them as
            // high<<16 | mid<<8 | low puts the 16-bit source code (mid, low) in the low half and
            // the replacement in the high part. For example, bytes 41 01 80 (hex) map 0x0141 to
            // 0x80.
            int[] charPairs = new int[reader.readByte()];

            for(int i = 0; i < charPairs.length; ++i) {
               int low = reader.data[reader.position++] & 255;
               int mid = reader.data[reader.position++] & 255;
               int high = reader.data[reader.position++] & 255;
               charPairs[i] = high << 16 | mid << 8 | low;
            }

            StringBuffer buffer = new StringBuffer(label);
            int pos = 0;
            char[] hex = new char[4];

            do {
               // pos has already moved past the backslash, so when a 'u' follows, the four hex
               // digits sit at pos+1 to pos+4.
               if(buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
                  buffer.getChars(pos + 1, pos + 5, hex, 0);
                  // Lookup uses the upper-cased code point. If no pair matches, that upper-cased
                  // character is used as it is.
                  int ch = Character.toUpperCase((char)Integer.parseInt(new String(hex), 16));

                  for(int i = 0; i < charPairs.length; ++i) {
                     if(ch == (charPairs[i] & 0xffff)) {
                        ch = charPairs[i] >>> 16;
                        break;
                     }
                  }

                  // The backslash's slot receives the character. Deleting 'u' and the four digits
                  // shortens the buffer by 5 and leaves pos just after the new character.
                  buffer.setCharAt(pos - 1, (char)ch);
                  buffer.delete(pos, pos + 5);
               }
            } while(pos < buffer.length() - 1);

            label = buffer.toString();
         }

         // The label is cut to 16 characters before it is upper-cased.
         return (label.length() > 16?label.substring(0, 16):label).toUpperCase();
      } else {
         String text;
         int separator = (text = this.getString(199)).indexOf(42);
         return text.substring(this.demoMode?separator + 1:0, this.demoMode?text.length():separator);
      }
   }

   /**
    * True only when the C2M-BuySetup property contains "exit" (state 71, or state 70 with
    * layoutKind other than 8) or "menu" (every other state), and a URL property for
    * languageCode[0] is also set.
    */
   private boolean hasBuyUrl() {
      String setup;
      if((setup = this.midlet.getAppProperty("C2M-BuySetup")) != null && setup.indexOf(this.state == 70 && this.layoutKind != 8 || this.state == 71?"exit":"menu") != -1) {
         String url;
         if((url = this.midlet.getAppProperty("C2M-URL-" + languageCode[0])) != null && url != "") {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * leftId fills leftText and rightId fills leftLabel; -1 gives an empty string. When every id is
    * -1, labelsVisible stays false and both texts keep their previous values.
    */
   private void setTitle(int leftId, int rightId, int centerId, boolean dirty) {
      this.dirty = dirty;
      this.labelsVisible = false;
      this.blinking = false;
      if(centerId == -1) {
         if(leftId != -1 || rightId != -1) {
            this.centerLabel = "";
            this.labelsVisible = true;
            if(leftId == -1) {
               this.leftText = "";
            } else {
               this.leftText = this.getString(leftId);
            }

            if(rightId == -1) {
               this.leftLabel = "";
               return;
            }

            this.leftLabel = this.getString(rightId);
            return;
         }
      } else {
         // Center string 66 also turns on blinking.
         if(centerId == 66) {
            this.blinking = true;
         }

         this.centerLabel = this.getString(centerId);
         this.leftText = "";
         this.leftLabel = "";
         this.labelsVisible = true;
         if(leftId == -1) {
            this.leftText = "";
            return;
         }

         this.leftText = this.getString(leftId);
      }
   }

   /**
    * Forwards the text and the two options with fixed settings: modal, titled, no message images
    * and a single-space separator.
    */
   private void showMessage(String text, String first, String second, int firstId, int secondId, boolean titled, boolean framed, boolean redraw) {
      this.showMessageWithSeparator(text, first, second, firstId, secondId, true, true, false, " ");
   }

   private void showMessageWithSeparator(String text, String first, String second, int firstId, int secondId, boolean modal, boolean hasTitle, boolean hasMessage, String messageText) {
      this.messageText = messageText;
      // Up to two option entries are built. An empty first or second option is skipped, and the
      // first present option takes slot 0 with its id in itemColors.
      int count = 0;
      if(first != "") {
         ++count;
      }

      if(second != "") {
         ++count;
      }

      String[] entries = new String[count];
      int index = 0;
      if(first != "") {
         entries[0] = first;
         this.itemColors[index++] = firstId;
      }

      if(second != "") {
         entries[index] = second;
         this.itemColors[index] = secondId;
      }

      this.hasTitle = hasTitle;
      this.hasMessage = hasMessage;
      // The BG and LOG images are loaded before the layout is built.
      if(this.hasMessage) {
         this.backgroundImage = this.loadImage("BG");
         this.headerImage = this.loadImage("LOG");
      }

      if(this.hasTitle) {
         // Titled layout: the options start four line heights down, and the text box starts two
         // line heights down. Because >> binds looser than -, the text height is (screenHeight -
         // 2*lineHeight2) / 2; for example, 320 and 20 give 140.
         this.initLayout(this.sideMargin, this.lineHeight2 << 2, this.screenWidth - (this.sideMargin << 1), this.screenHeight - this.lineHeight2 * 6, entries, 7, -1, this.alignment2, this.defaultSoftKey, 1, this.returnState, 0, false);
         this.renderer.setText(text, this.sideMargin, this.lineHeight2 << 1, this.screenWidth - (this.sideMargin << 1), this.screenHeight - (this.lineHeight2 << 1) >> 1, 16, -1, 1, 0, -1);
      } else {
         int top = this.gap;
         // The first call hides all labels. With a message, the title switches to string 3 with
         // dirty set, and the layout starts two gaps down instead of one.
         this.setTitle(-1, -1, -1, false);
         if(this.hasMessage) {
            top = this.gap << 1;
            this.setTitle(3, -1, -1, true);
         }

         this.initLayout(0, top, this.screenWidth, this.screenHeight, entries, 7, -1, this.alignment2, this.defaultSoftKey, 1, this.returnState, 0, false);
         this.renderer.setText(text, this.sideMargin >> 1, this.gap, this.screenWidth - this.sideMargin, (this.screenHeight >> 1) - (this.gap >> 1), 16, -1, 1, 0, -1);
      }

      // Each new message opens on its first page in state 30.
      this.pageIndex = 0;
      this.state = 30;
   }

   private void loadFonts() {
      this.fontImage = this.loadImage("FS1");
      this.altFontImage = this.loadImagePair("FS1", "FS2");
      // The FS table holds space width, line height and cell width, then pairs of (code, width)
      // that end at a byte of -1. Because that byte is read signed, code 255 can never be loaded.
      DataReader reader = this.loadData("FS");
      this.spaceWidth = reader.readByte();
      this.lineHeight = reader.readByte();
      this.charWidths = new byte[256];
      int columnX = 0;
      this.clipWidth = reader.readByte();
      this.charOffsetX = new short[256];
      this.charOffsetY = new short[256];

      for(int i = 0; i < 256; ++i) {
         this.charWidths[i] = 0;
      }

      int code = 0;
      int rowY = 0;

      // glyphs are stacked in columns of the font image
      byte value;
      while(code != -1 && (value = reader.readByte()) != -1) {
         code = value & 255;
         this.charWidths[code] = reader.readByte();
         this.charOffsetY[code] = (short)rowY;
         rowY += this.lineHeight;
         this.charOffsetX[code] = (short)columnX;
         // Glyphs run down a column one lineHeight apart. Once the next row would reach the image
         // height, it wraps to the top of the next column, clipWidth further right. With a 40 px
         // image and 10 px lines, four glyphs fill x 0 and the fifth starts at (clipWidth, 0).
         if(rowY >= this.fontImage.getHeight()) {
            rowY = 0;
            columnX += this.clipWidth;
         }
      }

      // The space character always gets spaceWidth and a Y of 8000, whatever the table says for
      // code 32.
      this.charWidths[32] = this.spaceWidth;
      this.charOffsetY[32] = 8000;
   }

   private void loadStrings(boolean reload) {
      this.rowInfo = new int[235];
      this.textData = this.loadData("T_EN");
      // The counter is reset and refresh() runs before the scan, and the reload flag is not read
      // here.
      super.counters[2] = 0;
      this.refresh();
      byte[] bytes = this.textData.data;
      int offset = 0;

      // record the start of each zero-terminated string
      for(int i = 0; i < 235; ++i) {
         this.rowInfo[i] = offset;

         // Each offset advances past its zero terminator, so the next string starts right after
         // it. The data therefore needs at least 235 terminators.
         while(bytes[offset++] != 0) {
         }
      }
   }

   private String getString(int id) {
      String text = "";
      if(id == -1) {
         return text;
      } else {
         // Moves the position of the shared textData reader. loadStrings must already have filled
         // rowInfo, and id must be in the range 0 to 234.
         this.textData.position = this.rowInfo[id];
         return this.textData.readString();
      }
   }
}
