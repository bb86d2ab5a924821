/*
 * Rebuilds the state and layout of whichever screen `this.screen` names: menus, results tables,
 * help and about text, a podium and reward pages. It pulls text from the numbered string table
 * through `getString`, loads images by name, and hands text blocks to `renderer.render` or menus
 * to `initLayout`. Scores and achievements are sent out with `sendValue` and then `flushCommands`.
 * `phase`, `cellTexts`, `matchIndex` and the score totals carry results from one screen to the
 * next: screen 48 sets `phase` to 4, which screen 54 reads, and screen 76 moves on to screen 47
 * when it grants no reward. Every pass that does not return early sets `repaintPending` so the new
 * content gets drawn.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the per-screen state that `refreshScreen` fills in and the counters it keeps across
 * screens and rounds, for a canvas built on `BaseCanvas`.
 */
public final class GameScreen extends BaseCanvas {
   private boolean inGame;
   private int mode;
   /**
    * Base unit for vertical layout; offsets are built from shifts of it, such as `lineHeight << 2`
    * for four lines.
    */
   public byte lineHeight;
   private byte gap;
   private Image backgroundImage;
   private Image iconImage;
   private Image cardArtImage;
   /**
    * Height of a band taken off the screen height once or twice when a text area is sized, on top
    * of `titleHeight`.
    */
   private int lineHeight2;
   private int titleHeight;
   /**
    * Set to 25 plus four line heights on screens 38 and 35; with `lineHeight` 10 it is 65.
    */
   private int bottomMargin;
   private int sideMargin;
   private boolean showFooter;
   private String[] menuItems;
   private String[] menuValues;
   private String bodyText;
   private int[] itemColors;
   /**
    * Passed unchanged to every `initLayout` call in this method.
    */
   private int returnState;
   private MenuRenderer renderer;
   private MIDlet midlet;
   /**
    * Chooses what screens 16 and 54 build: 0 shows a prompt, 2 re-checks a locked finish or builds
    * the final standings, 4 builds round results, and 7 or more only sets body text. Screen 48
    * sets it to 4 after ranking.
    */
   private int phase;
   /**
    * Screen 48 builds its ranking table only while this is 45; screen 34 sets it to 34.
    */
   private int keyCode;
   /**
    * Indexed by `categoryIndex`; 33 is added to the entry to choose the heading string for the
    * phase 2 standings.
    */
   private static final int[] itemOrder = new int[]{1, 9, 14, 10, 11, 12, 13, 15};
   /**
    * Packed into a bitmask, bit k for entry k, and sent with id 30 when the player takes first
    * place on the podium.
    */
   private boolean[] achievedFlags = new boolean[3];
   private int level;
   /**
    * Screen 76 grants its first reward only when all five entries are at least 50.
    */
   private int[] scores = new int[5];
   private int bestScore2;
   private int coins;
   private String[] cardNames;
   private String blankLabel = "";
   /**
    * The seat the standings screens look for in `matchIndex` to find and highlight the player's
    * finish.
    */
   private int currentSeat;
   private char[] nameChars = new char[10];
   /**
    * Index into `charCodes` for the player; its code is matched against `charMap` to find the
    * player's nation.
    */
   private int charIndex;
   /**
    * Column-major table: the first index is the column and the second is the row.
    */
   private String[][] cellTexts;
   private int dialogWidth;
   private int cursorPos;
   private int counter;
   /**
    * For each finishing place, the slot that finished there; place 0 is first.
    */
   private int[] matchIndex = new int[4];
   private boolean debugOn = false;
   private boolean changedFlag = false;
   private boolean hasError = false;
   private int[] slotOrder = new int[]{0, 1, 2, 3};
   private int baseIndex = 0;
   /**
    * Slot contents for rounds with `attemptCount` below 14; -1 marks the player's own entry and
    * other values index `cardNames` and `boardCells`.
    */
   private int[] itemSlots = new int[4];
   /**
    * Slot contents used from attempt 14 on, with the same -1 convention as `itemSlots`.
    */
   private int[] altSlots = new int[4];
   private int[] assignedSlots = new int[4];
   /**
    * Code for each entry; its position in `charMap` is the nation index n, and string n + 75 is
    * that nation's name.
    */
   private static final byte[] charCodes;
   private int[] costs = new int[8];
   private int[] colTotals = new int[8];
   private int[] countsA = new int[8];
   private int[] colMarks = new int[8];
   /**
    * Points won by the player's entries over the rounds, with `dropDelay` holding the points won
    * by everyone else; `lastLeftTotal` and `clearDelay` keep copies taken before `scoreRound`.
    */
   private int leftTotal = 0;
   private int dropDelay = 0;
   private int lastLeftTotal = 0;
   private int clearDelay = 0;
   private static final byte[] charMap;
   /**
    * Index of the rival entry, used for the rival's streak check and nation name.
    */
   private int lastIndex;
   /**
    * Below 14 the round table is built from `itemSlots`, otherwise from `altSlots`.
    */
   private int attemptCount;
   /**
    * Points added to each item index; a place is worth 3 minus the place, so 3, 2, 1, 0.
    */
   private int[] boardCells = new int[78];
   private int[] cardOwners = new int[4];
   private int[] colCounts = new int[4];
   /**
    * Podium scores per group and column, read by screen 54 and reset to zeros once the podium is
    * built.
    */
   private int[][] gridValues = new int[8][8];
   /**
    * Each entry is sent on screen 22 under ids 274 and up, with the matching `groupOf` value in
    * the upper 16 bits for the first four.
    */
   private int[] bonusValues = new int[6];
   private int[] groupOf = new int[4];
   /**
    * Decides whether the player's or the rival's name and total come first in the round summary.
    */
   private boolean declarerIsPlayer = false;
   private int[] cardRanks = new int[4];
   /**
    * Per-entry result history as comma-separated text; `labels` covers the player's entries and
    * `labelValues` the rival's. A trailing '*' marks a streak result.
    */
   private String[] labels = new String[7];
   private String[] labelValues = new String[7];
   /**
    * Count the streak results recorded in `labels` and `labelValues`.
    */
   private int[] bonusA = new int[7];
   private int[] bonusB = new int[7];
   private int[] labelWidths = new int[8];
   /**
    * Row to highlight in the current table; -1 highlights none.
    */
   private int focusIndex = -1;
   private int scoreLow;
   private int scoreHigh;
   private int lastAction = 0;
   /**
    * Eight flags, each granted once; a granted flag adds its text plus a "\N" marker to
    * `achievementLog`, and the full set is sent as a bitmask with id 265.
    */
   private boolean[] achievements = new boolean[8];
   private int moveCount = 0;
   private int totalPoints = 0;
   private int bonusMultiplier = 0;
   private String achievementLog = "";
   private boolean bidDone = false;
   private boolean[] isLocked = new boolean[4];
   private boolean[] isAvailable = new boolean[4];
   private byte defaultSoftKey = 4;
   private byte alignment2 = 0;
   private byte cursorFlag;
   private int levelIndex;
   /**
    * Element 0 completes the "C2M-URL-" application property key that screen 72 opens.
    */
   private static String[] languageCode;
   /**
    * Drops two entries from the main menu and adds extra text to the about and help screens.
    */
   private boolean demoMode;
   private int layoutKind;
   private int cooldown;
   /**
    * Bits 16 and up mark that the reward tied to this counter was already given; the low bits hold
    * the count.
    */
   private int bestScore;
   private int comboCount;
   private int combo;
   private int extraA;
   private int extraB;
   private boolean done;
   /**
    * Activated once the player's own entry takes first place and the player's total is above the
    * others'.
    */
   private ActionController controller;
   private boolean controllerActivated;
   /**
    * Reset to 0 on screen 38; on screen 35 it is 1, which picks image "TH1" and string 91.
    */
   private int lineCount;
   private int categoryIndex = 0;

   /**
    * Reads `this.screen` through several separate if-chains in turn, so one call can run more than
    * one block (screen 16 also reaches the chain that begins at screen 17). Some branches return
    * early after `setScreen`, which skips the final `repaintPending`.
    */
   private void refreshScreen() {
      // Screen 48 ranks the eight entries and fills a five-column table with them.
      if (this.screen == 48) {
         this.initView();

         // Every seat starts visible again each time this screen is built.
         for (int i = 0; i < this.isAvailable.length; ++i) {
            this.isAvailable[i] = true;
         }

         // The table is built only when `keyCode` is 45; in every other case only the title
         // changes.
         if (this.keyCode == 45) {
            this.bonusMultiplier = 0;
            // Five columns by nine rows: row 0 holds the headers and rows 1 to 8 hold one ranked
            // entry each.
            this.cellTexts = new String[5][9];
            this.clearCells(this.cellTexts);
            int[] order = new int[8];
            // '{' sorts after every letter, so it starts the search for the lowest name
            String lowestName = "{{{{{{{{{{{{{{{{{{{{{{{{";
            // Marks entries still open to the selection sort below; each rank takes one out.
            boolean[] remaining = new boolean[8];
            int[] sortedCosts = new int[8];
            int[] sortedTotals = new int[8];
            int pick = 0;
            int bestCost = 0;
            int bestTotal = 0;

            for (int i = 0; i < remaining.length; ++i) {
               remaining[i] = true;
            }

            // Selection sort over the eight entries. When `level` is above 0 the order is by
            // `costs` descending, with ties broken by `colTotals` descending. Otherwise the order
            // is alphabetical by nation name. For example, two entries both with cost 7 and totals
            // 2 and 3 rank the one with total 3 first.
            for (int rank = 0; rank < order.length; ++rank) {
               // The best-so-far values are reset before each rank, so every remaining entry is
               // compared afresh.
               if (this.level > 0) {
                  bestCost = -1;
                  bestTotal = -1;
               } else {
                  // Restore the sentinel so any real name compares below it.
                  lowestName = "{{{{{{{{{{{{{{{{{{{{{{{{{{";
               }

               // Scanning runs from index 7 down, and both tests are strict, so on a full tie the
               // higher index is taken first.
               for (int k = remaining.length - 1; k > -1; --k) {
                  if (this.level > 0) {
                     if (remaining[k]) {
                        if (this.costs[k] > bestCost) {
                           bestCost = this.costs[k];
                           bestTotal = this.colTotals[k];
                           pick = k;
                        } else if (this.costs[k] == bestCost && this.colTotals[k] > bestTotal) {
                           bestCost = this.costs[k];
                           bestTotal = this.colTotals[k];
                           pick = k;
                        }
                     }
                  } else {
                     String name = "";
                     if (remaining[k]) {
                        // A code is turned into a nation index by its position in `charMap`, and
                        // that nation's name is string n + 75.
                        for (int n = 0; n < charMap.length; ++n) {
                           if (charCodes[k] == charMap[n]) {
                              name = this.getString(n + 75);
                              break;
                           }
                        }

                        if (name.compareTo(lowestName) < 0) {
                           pick = k;
                           lowestName = name;
                        }
                     }
                  }
               }

               // Removing the pick keeps it out of later ranks; `order`, `sortedCosts` and
               // `sortedTotals` then hold the entries in rank order.
               remaining[pick] = false;
               order[rank] = pick;
               sortedCosts[rank] = this.costs[pick];
               sortedTotals[rank] = this.colTotals[pick];
            }

            this.cellTexts[0][0] = "";
            this.cellTexts[1][0] = "";
            this.cellTexts[2][0] = this.getString(192);
            this.cellTexts[3][0] = this.getString(193);
            this.cellTexts[4][0] = this.getString(194);

            // Table row r shows the entry ranked r - 1.
            for (int row = 1; row < this.cellTexts[0].length; ++row) {
               int rank = row - 1;
               int nation = 0;

               // Finds the nation of the entry at this rank; the name and width columns are filled
               // only when a match exists.
               while (nation < charMap.length) {
                  if (charMap[nation] != charCodes[order[rank]]) {
                     ++nation;
                     continue;
                  }

                  // Achievement 7 is granted the first time an entry is ranked first with `level`
                  // above 0. Achievements 0 and 7 together give the bitmask 1 + 128 = 129.
                  if (rank == 0 && !this.achievements[7] && this.level > 0) {
                     this.achievements[7] = true;
                     this.achievementLog = new StringBuffer().append(this.achievementLog).append(this.wrapLines(this.getString(172), 8000, -1)[0]).append("\\N").toString();
                     int unlocked = 0;

                     for (int k = 0; k < this.achievements.length; ++k) {
                        if (this.achievements[k]) {
                           unlocked |= 1 << k;
                        }
                     }

                     this.sendValue(265, unlocked);
                     this.flushCommands();
                  }

                  int playerNation = 0;

                  // No break here, so if several nations share the player's code, the last one
                  // found counts.
                  for (int k = 0; k < charMap.length; ++k) {
                     if (charCodes[this.charIndex] == charMap[k]) {
                        playerNation = k;
                     }
                  }

                  // Highlights the player's row; `focusIndex` is the row plus 3, and `cursorPos`
                  // starts one row above it. Row 5 gives `focusIndex` 8 and `cursorPos` 4, while
                  // rows 0 and 1 give `cursorPos` 0.
                  if (nation == playerNation) {
                     this.focusIndex = row + 3;
                     if (this.focusIndex - 3 > 1) {
                        this.cursorPos = this.focusIndex - 3 - 1;
                     } else {
                        this.cursorPos = 0;
                     }
                  }

                  this.cellTexts[1][row] = this.getString(nation + 75);
                  this.cellTexts[2][row] = new StringBuffer().append("").append(this.labelWidths[order[rank]]).toString();
                  break;
               }

               // Rank number, cost and total are written even when no nation matched. A positive
               // total gets a '+', so 3 shows as "+3", 0 as "0" and -2 as "-2".
               this.cellTexts[0][row] = new StringBuffer().append("").append(rank + 1).append(".").toString();
               this.cellTexts[3][row] = new StringBuffer().append("").append(sortedCosts[rank]).toString();
               this.cellTexts[4][row] = new StringBuffer().append("").append(sortedTotals[rank] > 0 ? "+" : "").append(sortedTotals[rank]).toString();
            }

            // Phase 4 tells screen 54 to build its podium from `gridValues`.
            this.phase = 4;
         }

         this.setTitle(3, 5, -1, true);
      } else if (this.screen == 54) {
         this.backgroundImage = this.loadImage("BG");
         this.iconImage = this.loadImage("CU1");
         this.cardArtImage = this.loadImage("TH1");
         this.setTitle(3, -1, -1, true);
         this.menuItems = new String[3];
         if (this.phase == 4) {
            // Seats chosen for places 0 to 2 and the groups still open for selection.
            int[] podium = new int[3];
            boolean[] remaining = new boolean[4];
            int bestSeat = 0;
            int bestGroup = 0;

            for (int i = 0; i < remaining.length; ++i) {
               remaining[i] = true;
            }

            // Each place takes the eligible group with the highest value in its `gridValues` row.
            // Ties go to the seat with more `countsA`, then to the seat with a higher `colMarks`.
            // Groups 0 and 1 compete for places 0 and 1, and groups 2 and 3 for place 2.
            for (int place = 0; place < podium.length; ++place) {
               // Sentinels below any expected value, so the first eligible cell always wins.
               int topValue = -10000;
               int topMark = -10000;
               int topCount = -10000;

               // Groups are scanned from 3 down, and all four columns of a group are compared
               // against the best so far.
               for (int g = remaining.length - 1; g > -1; --g) {
                  if (remaining[g]) {
                     int seat = this.groupOf[g];

                     for (int k = 0; k < remaining.length; ++k) {
                        // the first two places go to groups 0 and 1, the last to groups 2 and 3
                        if (this.gridValues[g][k] > topValue && (place < 2 ? g < 2 : g >= 2)) {
                           topValue = this.gridValues[g][k];
                           topCount = this.countsA[seat];
                           topMark = this.colMarks[seat];
                           bestSeat = seat;
                           bestGroup = g;
                        } else if (this.gridValues[g][k] == topValue && this.countsA[seat] > topCount && (place < 2 ? g < 2 : g >= 2)) {
                           topValue = this.gridValues[g][k];
                           topCount = this.countsA[seat];
                           topMark = this.colMarks[seat];
                           bestSeat = seat;
                           bestGroup = g;
                        } else if (this.gridValues[g][k] == topValue && this.countsA[seat] == topCount && this.colMarks[seat] > topMark && (place < 2 ? g < 2 : g >= 2)) {
                           topValue = this.gridValues[g][k];
                           topCount = this.countsA[seat];
                           topMark = this.colMarks[seat];
                           bestSeat = seat;
                           bestGroup = g;
                        } else if (this.gridValues[g][k] == topValue && this.countsA[seat] == topCount && this.colMarks[seat] >= topMark && (place < 2 ? g < 2 : g >= 2)) {
                           topValue = this.gridValues[g][k];
                           topCount = this.countsA[seat];
                           topMark = this.colMarks[seat];
                           bestSeat = seat;
                           bestGroup = g;
                        }
                     }
                  }
               }

               // The chosen group cannot win a later place.
               remaining[bestGroup] = false;
               podium[place] = bestSeat;

               for (int n = 0; n < charMap.length; ++n) {
                  if (charCodes[bestSeat] == charMap[n]) {
                     // Only the first wrapped line of the nation name is shown on the podium.
                     this.menuItems[place] = this.wrapStringLines(n + 75, 8000, 8)[0];
                     break;
                  }
               }

               // A first place for the player's own seat sets `achievedFlags[1]` and sends that
               // bitmask with id 30. It also grants achievement 0 once and sends the achievement
               // bitmask with id 265.
               if (place == 0 && bestSeat == this.charIndex) {
                  int flags = 0;
                  this.achievedFlags[1] = true;

                  for (int k = 0; k < this.achievedFlags.length; ++k) {
                     if (this.achievedFlags[k]) {
                        flags |= 1 << k;
                     }
                  }

                  this.sendValue(30, flags);
                  int unlocked = 0;

                  for (int k = 0; k < this.achievements.length; ++k) {
                     if (k == 0 && !this.achievements[k]) {
                        this.achievements[k] = true;
                        this.achievementLog = new StringBuffer().append(this.achievementLog).append(this.wrapLines(this.getString(165), 8000, -1)[0]).append("\\N").toString();
                     }

                     if (this.achievements[k]) {
                        unlocked |= 1 << k;
                     }
                  }

                  this.sendValue(265, unlocked);
                  this.flushCommands();
               }
            }

            // Clears the podium scores so the next round starts from zero.
            this.gridValues = new int[8][8];
         } else {
            // Without podium results, all three places show the same fixed text.
            this.menuItems[0] = "ALEX B.";
            this.menuItems[1] = "ALEX B.";
            this.menuItems[2] = "ALEX B.";
         }
      } else if (this.screen == 34) {
         // Screen 34 is a two-item menu; the values stored in `itemColors` go with each item.
         String[] items = new String[2];
         items[0] = this.getString(68);
         this.itemColors[0] = 45;
         items[1] = this.getString(70);
         this.itemColors[1] = 47;
         this.keyCode = 34;
         // The menu starts half a side margin in and is one full side margin narrower than the
         // screen, so the two gaps add up to one margin.
         this.initLayout(this.sideMargin >> 1, this.titleHeight, this.width - this.sideMargin, this.height - this.lineHeight2 - this.titleHeight, items, 7, -1, this.alignment2, this.defaultSoftKey, 1, this.returnState, 0, true);
         this.setTitle(3, 5, -1, true);
      } else if (this.screen == 47) {
         // Screen 47 resets the coin count and level index before building the price menu.
         this.coins = 0;
         this.levelIndex = 0;
         this.menuItems = null;
         // A wrap width of 8000 is far wider than any screen.
         this.menuItems = this.wrapLines(this.getString(206), 8000, 0);
         this.iconImage = this.loadImage("GA01");
         this.buildPriceMenu();
         this.setTitle(27, 5, -1, true);
      } else if (this.screen == 38) {
         // Screen 38 resets the name entry: the cursor, counters and all ten characters set to
         // spaces.
         this.lineCount = 0;
         this.charIndex = 0;
         this.lastAction = 0;
         this.cursorFlag = 0;
         this.cooldown = 0;
         this.combo = 0;

         for (int i = 0; i < this.nameChars.length; ++i) {
            this.nameChars[i] = ' ';
         }

         this.bottomMargin = 25 + (this.lineHeight << 2);
         this.setTitle(3, 96, -1, true);
      } else if (this.screen == 35) {
         // Screen 35 shows image "TH1" with string 91 laid out beneath it.
         this.lineCount = 1;
         this.iconImage = this.loadImage(new StringBuffer().append("TH").append(this.lineCount).toString());
         this.bottomMargin = 25 + (this.lineHeight << 2);
         // The text top sits below the title and band, the image, a further 3/8 of the image
         // height and one gap. A 40-pixel image adds 40 + 10 + 5.
         int top = this.titleHeight + this.lineHeight2 + this.iconImage.getHeight() + (this.iconImage.getHeight() >> 2) + (this.iconImage.getHeight() >> 3) + this.gap;
         // Space left after two bands, the title, the image with its 3/8 extra and two gaps.
         int available = this.height - this.lineHeight2 - this.titleHeight - this.lineHeight2 - this.iconImage.getHeight() - (this.iconImage.getHeight() >> 2) - (this.iconImage.getHeight() >> 3) - (this.gap << 1);
         // The text starts half a line above the computed top and is given one extra line of
         // height.
         this.renderer.render(this.getString(90 + this.lineCount), this.sideMargin, top - (this.lineHeight >> 1), this.width - (this.sideMargin << 1), available + this.lineHeight, 16, -1, 1, 0, -1);
         this.setTitle(-1, 5, -1, true);
      } else if (this.screen == 16) {
         if (this.phase == 0) {
            this.lineCount = 0;
            this.showMessage(this.getString(this.phase == 2 ? 183 : 118), this.getString(1), this.getString(2), 37, 8, true, true, false);
         } else if (this.phase == 2) {
            this.screen = 16;
            this.bidDone = false;
            this.setTitle(-1, -1, 66, false);
            if (this.changedFlag && !this.debugOn && !this.hasError) {
               int lastLocked = -1;

               for (int i = 0; i < this.matchIndex.length; ++i) {
                  if (this.isLocked[i] && lastLocked < i) {
                     lastLocked = i;
                  }
               }

               if (lastLocked != -1 && this.matchIndex[lastLocked] == this.currentSeat) {
                  this.bidDone = false;
               } else {
                  this.bidDone = true;
               }

               this.repaintPending = true;
               return;
            }
         } else {
            this.setTitle(-1, -1, 66, false);
         }

         // Phase 7 and above only sets the body text; above 9 the text depends on
         // `queryState(57)`.
         if (this.phase >= 7) {
            this.bodyText = this.getString(103);
            if (this.phase > 9) {
               this.bodyText = this.getString(this.queryState(57) == 0 ? 102 : 182);
            }
         } else {
            // With only `changedFlag` set, a `counter` of -1 first reorders the seats. Then, if
            // the place where `currentSeat` finished is unlocked, `bidDone` is set.
            if (this.changedFlag && !this.debugOn && !this.hasError && !this.bidDone) {
               if (this.counter == -1) {
                  this.reorderSeats(true);
               }

               for (int i = 0; i < this.matchIndex.length; ++i) {
                  if (this.matchIndex[i] == this.currentSeat) {
                     if (!this.bidDone) {
                        this.bidDone = !this.isLocked[i];
                        if (this.bidDone) {
                           // A snapshot is taken first so every seat is judged against its
                           // availability before this pass. A seat stays available only if it was
                           // available before and its place is not locked.
                           boolean[] wasAvailable = new boolean[4];

                           for (int k = 0; k < wasAvailable.length; ++k) {
                              wasAvailable[k] = this.isAvailable[k];
                           }

                           for (int seat = 0; seat < this.matchIndex.length; ++seat) {
                              for (int k = 0; k < this.matchIndex.length; ++k) {
                                 if (seat == this.matchIndex[k]) {
                                    this.isAvailable[seat] = !this.isLocked[k] && wasAvailable[seat];
                                 }
                              }
                           }

                           // Re-entering screen 16 rebuilds it with the new availability, so this
                           // pass stops here.
                           this.setScreen(16);
                           return;
                        }
                     }
                     break;
                  }
               }
            } else if ((this.debugOn || this.hasError) && this.phase != 0) {
               this.reorderSeats(true);
            }

            if (!this.bidDone) {
               if (this.phase == 4) {
                  // Four columns by four rows: slot order, rank, name and points for each
                  // finishing place.
                  this.cellTexts = new String[4][4];
                  this.scoreLow = 0;
                  this.scoreHigh = 0;
                  this.initView();
                  this.clearCells(this.cellTexts);
                  // Rounds up to attempt 13 read `itemSlots`; later rounds read `altSlots` and run
                  // the extra end-of-round steps.
                  if (this.attemptCount < 14) {
                     int row = 0;
                     int visible = 0;

                     // Only as many rows as there are available seats are filled.
                     for (int k = 0; k < this.matchIndex.length; ++k) {
                        if (this.isAvailable[k]) {
                           ++visible;
                        }
                     }

                     int place = 0;

                     // For each place, the slots are scanned for the one that finished there; that
                     // place is worth 3 minus the place.
                     places:
                     while (place < this.matchIndex.length) {
                        int slot = 0;

                        while (true) {
                           if (slot < this.itemSlots.length) {
                              if (this.itemSlots[slot] == -1) {
                                 // an empty slot is the player's own entry
                                 if (this.matchIndex[place] == slot) {
                                    this.cellTexts[2][row] = this.blankLabel;
                                    this.cellTexts[1][row] = new StringBuffer().append("").append(this.cardRanks[slot]).toString();
                                    this.cellTexts[0][row] = new StringBuffer().append("").append(this.slotOrder[slot]).append(" ").toString();
                                    // Remembers who owned the entry at this place, so the next
                                    // place can spot a streak by the same owner.
                                    this.colCounts[place] = this.cardOwners[slot];
                                    int nation = -1;

                                    for (int n = 0; n < charMap.length; ++n) {
                                       if (charMap[n] == charCodes[this.charIndex]) {
                                          nation = n;
                                          break;
                                       }
                                    }

                                    // Any abnormal state resets `moveCount` to 0 and sends it with
                                    // id 267.
                                    if (this.hasError || this.debugOn || this.changedFlag) {
                                       this.moveCount = 0;
                                       this.sendValue(267, this.moveCount);
                                       this.flushCommands();
                                    }

                                    // Subtracting eight times the nation index turns the item
                                    // index into a position within that nation's block. For
                                    // example, `baseIndex` 19 with nation 2 gives entry 3.
                                    int entry = this.baseIndex - (nation << 3);
                                    // Error, debug and changed states each record their own marker
                                    // and score no points; the changed state also raises
                                    // `bonusMultiplier`.
                                    if (this.hasError) {
                                       if (this.labels[entry] == "") {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(this.getString(151)).toString();
                                       } else {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.getString(151)).toString();
                                       }

                                       this.cellTexts[3][row] = this.getString(151);
                                    } else if (this.debugOn) {
                                       if (this.labels[entry] == "") {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(this.getString(152)).toString();
                                       } else {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.getString(152)).toString();
                                       }

                                       this.cellTexts[3][row] = new StringBuffer().append(this.getString(151)).append("/").append(this.getString(152)).toString();
                                    } else if (this.changedFlag) {
                                       ++this.bonusMultiplier;
                                       if (this.labels[entry] == "") {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(this.getString(153)).toString();
                                       } else {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.getString(153)).toString();
                                       }

                                       this.cellTexts[3][row] = this.getString(151);
                                    } else {
                                       // When the place just above also went to the player and the
                                       // place is worth something, the result counts as a streak.
                                       // `bonusA` goes up and the label gets a '*'; for example,
                                       // second place after the player's first records "2*".
                                       if (place > 0 && this.colCounts[place - 1] == this.charIndex && 3 - place != 0) {
                                          ++this.bonusA[entry];
                                          if (this.labels[entry] == "") {
                                             this.labels[entry] = new StringBuffer().append(this.labels[entry]).append("").append(3 - place).append("*").toString();
                                          } else {
                                             this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(3 - place).append("*").toString();
                                          }
                                       } else if (this.labels[entry] == "") {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append("").append(3 - place).append("").toString();
                                       } else {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(3 - place).append("").toString();
                                       }

                                       // A normal finish for the player's own entry adds its
                                       // points to four running totals at once.
                                       this.scoreLow += 3 - place;
                                       this.boardCells[this.baseIndex] += 3 - place;
                                       this.totalPoints += 3 - place;
                                       this.cellTexts[3][row] = new StringBuffer().append("").append(3 - place).toString();
                                       this.leftTotal += 3 - place;
                                    }
                                 }

                                 ++slot;
                                 continue;
                              }

                              // A non-empty slot is handled only at the place where it finished.
                              if (this.matchIndex[place] != slot) {
                                 ++slot;
                                 continue;
                              }

                              // Unavailable slots fill no row text, but their owner is still
                              // recorded below.
                              if (this.isAvailable[slot]) {
                                 this.cellTexts[2][row] = this.cardNames[this.itemSlots[slot]];
                                 this.cellTexts[0][row] = new StringBuffer().append("").append(this.slotOrder[slot]).append(" ").toString();
                                 this.cellTexts[1][row] = new StringBuffer().append("").append(this.cardRanks[slot]).toString();
                                 // A locked place under `changedFlag` shows the marker string and
                                 // scores nothing.
                                 if (this.isLocked[place] && this.changedFlag) {
                                    this.cellTexts[3][row] = this.getString(151);
                                 } else {
                                    // Points go to the item's board cell and to the player's or
                                    // the others' totals, depending on who owns the slot.
                                    this.boardCells[this.itemSlots[slot]] += 3 - place;
                                    if (this.cardOwners[slot] == this.charIndex) {
                                       this.leftTotal += 3 - place;
                                       this.scoreLow += 3 - place;
                                    } else {
                                       this.dropDelay += 3 - place;
                                       this.scoreHigh += 3 - place;
                                    }

                                    this.cellTexts[3][row] = new StringBuffer().append("").append(3 - place).toString();
                                 }

                                 int nation = -1;

                                 for (int n = 0; n < charMap.length; ++n) {
                                    if (charMap[n] == charCodes[this.cardOwners[slot]]) {
                                       nation = n;
                                       break;
                                    }
                                 }

                                 int entry = this.itemSlots[slot] - (nation << 3);
                                 // The player's entries are recorded in `labels` and `bonusA`.
                                 // Other entries go to `labelValues` and `bonusB`, and their
                                 // streak is checked against `lastIndex`. A locked place records
                                 // string 153 in place of the points.
                                 if (this.cardOwners[slot] == this.charIndex) {
                                    if (place > 0 && this.colCounts[place - 1] == this.charIndex && 3 - place != 0) {
                                       ++this.bonusA[entry];
                                       if (this.labels[entry] == "") {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append("").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("*").toString()).toString();
                                       } else {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("*").toString()).toString();
                                       }
                                    } else if (this.labels[entry] == "") {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append("").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("").toString()).toString();
                                    } else {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("").toString()).toString();
                                    }
                                 } else if (place > 0 && this.colCounts[place - 1] == this.lastIndex && 3 - place != 0) {
                                    ++this.bonusB[entry];
                                    if (this.labelValues[entry] == "") {
                                       this.labelValues[entry] = new StringBuffer().append(this.labelValues[entry]).append("").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("*").toString()).toString();
                                    } else {
                                       this.labelValues[entry] = new StringBuffer().append(this.labelValues[entry]).append(",").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("*").toString()).toString();
                                    }
                                 } else if (this.labelValues[entry] == "") {
                                    this.labelValues[entry] = new StringBuffer().append(this.labelValues[entry]).append("").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("").toString()).toString();
                                 } else {
                                    this.labelValues[entry] = new StringBuffer().append(this.labelValues[entry]).append(",").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("").toString()).toString();
                                 }
                              }

                              this.colCounts[place] = this.cardOwners[slot];
                           }

                           // `row` goes up exactly once per place: after the matching non-empty
                           // slot, or after the scan passes the last slot, which is also how the
                           // player's -1 slot finishes. The labelled break stops all places once
                           // `visible` rows are filled.
                           if (++row < visible) {
                              ++place;
                              break;
                           }

                           break places;
                        }
                     }
                  } else {
                     int row = 0;
                     int visible = 0;

                     for (int k = 0; k < this.matchIndex.length; ++k) {
                        if (this.isAvailable[k]) {
                           ++visible;
                        }
                     }

                     // Set only when the player's own entry takes place 0 with normal scoring.
                     int playerWonFirst = 0;

                     // Same scoring as the branch above, reading `altSlots` and also recording
                     // each place's item in `assignedSlots`.
                     for (int place = 0; place < this.matchIndex.length; ++place) {
                        for (int slot = 0; slot < this.altSlots.length; ++slot) {
                           if (this.altSlots[slot] == -1) {
                              // an empty slot is the player's own entry
                              if (this.matchIndex[place] == slot) {
                                 this.cellTexts[2][row] = this.blankLabel;
                                 this.cellTexts[1][row] = new StringBuffer().append("").append(this.cardRanks[slot]).toString();
                                 this.cellTexts[0][row] = new StringBuffer().append("").append(this.slotOrder[slot]).append(" ").toString();
                                 this.colCounts[place] = this.cardOwners[slot];
                                 if (this.hasError || this.debugOn || this.changedFlag) {
                                    this.moveCount = 0;
                                    this.sendValue(267, this.moveCount);
                                    this.flushCommands();
                                 }

                                 int nation = -1;

                                 for (int n = 0; n < charMap.length; ++n) {
                                    if (charMap[n] == charCodes[this.charIndex]) {
                                       nation = n;
                                       break;
                                    }
                                 }

                                 int entry = this.baseIndex - (nation << 3);
                                 if (this.hasError) {
                                    if (this.labels[entry] == "") {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(this.getString(151)).toString();
                                    } else {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.getString(151)).toString();
                                    }

                                    this.cellTexts[3][row] = this.getString(151);
                                 } else if (this.debugOn) {
                                    if (this.labels[entry] == "") {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(this.getString(152)).toString();
                                    } else {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.getString(152)).toString();
                                    }

                                    this.cellTexts[3][row] = new StringBuffer().append(this.getString(151)).append("/").append(this.getString(152)).toString();
                                 } else if (this.changedFlag) {
                                    if (this.labels[entry] == "") {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(this.getString(153)).toString();
                                    } else {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.getString(153)).toString();
                                    }

                                    ++this.bonusMultiplier;
                                    this.cellTexts[3][row] = this.getString(151);
                                 } else {
                                    // Unlike the `itemSlots` branch, totals are added here before
                                    // the streak check; the resulting sums are the same.
                                    this.boardCells[this.baseIndex] += 3 - place;
                                    this.leftTotal += 3 - place;
                                    this.totalPoints += 3 - place;
                                    this.cellTexts[3][row] = new StringBuffer().append("").append(3 - place).toString();
                                    this.scoreLow += 3 - place;
                                    if (place > 0 && this.colCounts[place - 1] == this.charIndex && 3 - place != 0) {
                                       ++this.bonusA[entry];
                                       if (this.labels[entry] == "") {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append("").append(3 - place).append("*").toString();
                                       } else {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(3 - place).append("*").toString();
                                       }
                                    } else if (this.labels[entry] == "") {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append("").append(3 - place).append("").toString();
                                    } else {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(3 - place).append("").toString();
                                    }

                                    if (place == 0) {
                                       playerWonFirst = 1;
                                    }
                                 }

                                 this.assignedSlots[place] = this.altSlots[slot];
                              }
                           } else if (this.matchIndex[place] == slot) {
                              if (this.isAvailable[slot]) {
                                 this.cellTexts[2][row] = this.cardNames[this.altSlots[slot]];
                                 this.cellTexts[0][row] = new StringBuffer().append("").append(this.slotOrder[slot]).append(" ").toString();
                                 this.cellTexts[1][row] = new StringBuffer().append("").append(this.cardRanks[slot]).toString();
                                 if (this.isLocked[place] && this.changedFlag) {
                                    this.cellTexts[3][row] = this.getString(151);
                                 } else {
                                    this.boardCells[this.altSlots[slot]] += 3 - place;
                                    if (this.cardOwners[slot] == this.charIndex) {
                                       this.leftTotal += 3 - place;
                                       this.scoreLow += 3 - place;
                                    } else {
                                       this.dropDelay += 3 - place;
                                       this.scoreHigh += 3 - place;
                                    }

                                    this.cellTexts[3][row] = new StringBuffer().append("").append(3 - place).toString();
                                 }

                                 int nation = -1;

                                 for (int n = 0; n < charMap.length; ++n) {
                                    if (charMap[n] == charCodes[this.cardOwners[slot]]) {
                                       nation = n;
                                       break;
                                    }
                                 }

                                 int entry = this.altSlots[slot] - (nation << 3);
                                 if (this.cardOwners[slot] == this.charIndex) {
                                    if (place > 0 && this.colCounts[place - 1] == this.charIndex && 3 - place != 0) {
                                       ++this.bonusA[entry];
                                       if (this.labels[entry] == "") {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append("").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("*").toString()).toString();
                                       } else {
                                          this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("*").toString()).toString();
                                       }
                                    } else if (this.labels[entry] == "") {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append("").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("").toString()).toString();
                                    } else {
                                       this.labels[entry] = new StringBuffer().append(this.labels[entry]).append(",").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("").toString()).toString();
                                    }
                                 } else if (place > 0 && this.colCounts[place - 1] == this.lastIndex && 3 - place != 0) {
                                    ++this.bonusB[entry];
                                    if (this.labelValues[entry] == "") {
                                       this.labelValues[entry] = new StringBuffer().append(this.labelValues[entry]).append("").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("*").toString()).toString();
                                    } else {
                                       this.labelValues[entry] = new StringBuffer().append(this.labelValues[entry]).append(",").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("*").toString()).toString();
                                    }
                                 } else if (this.labelValues[entry] == "") {
                                    this.labelValues[entry] = new StringBuffer().append(this.labelValues[entry]).append("").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("").toString()).toString();
                                 } else {
                                    this.labelValues[entry] = new StringBuffer().append(this.labelValues[entry]).append(",").append(this.isLocked[place] ? this.getString(153) : new StringBuffer().append(3 - place).append("").toString()).toString();
                                 }
                              }

                              this.assignedSlots[place] = this.altSlots[slot];
                              this.colCounts[place] = this.cardOwners[slot];
                              break;
                           }
                        }

                        // Stops once every visible row is filled.
                        if (++row >= visible) {
                           break;
                        }
                     }

                     // The controller starts only when the player took first place and the
                     // player's total is above the others'.
                     if (playerWonFirst != 0 && this.leftTotal > this.dropDelay) {
                        this.controller.activate();
                        this.controllerActivated = true;
                     }

                     // The totals are copied before `scoreRound` runs.
                     this.lastLeftTotal = this.leftTotal;
                     this.clearDelay = this.dropDelay;
                     this.scoreRound();
                  }

                  int playerNation = 0;
                  int rivalNation = 0;

                  // Finds the player's and the rival's nations; without a break, the last match
                  // counts.
                  for (int n = 0; n < charMap.length; ++n) {
                     if (charCodes[this.charIndex] == charMap[n]) {
                        playerNation = n;
                     }

                     if (charCodes[this.lastIndex] == charMap[n]) {
                        rivalNation = n;
                     }
                  }

                  // Summary: two nation names followed by their totals, with the declarer's side
                  // first.
                  this.menuItems = new String[4];
                  this.menuItems[0] = this.getString(75 + (this.declarerIsPlayer ? playerNation : rivalNation));
                  this.menuItems[1] = this.getString(75 + (this.declarerIsPlayer ? rivalNation : playerNation));
                  this.menuItems[2] = new StringBuffer().append("").append(this.declarerIsPlayer ? this.leftTotal : this.dropDelay).toString();
                  this.menuItems[3] = new StringBuffer().append("").append(this.declarerIsPlayer ? this.dropDelay : this.leftTotal).toString();
               } else if (this.phase == 2) {
                  String[] names = new String[4];
                  int[] seats = new int[4];
                  // The heading is string 33 + `itemOrder[categoryIndex]`; `categoryIndex` 0 gives
                  // string 34.
                  this.menuItems = this.wrapStringLines(33 + itemOrder[this.categoryIndex], 8000, 8);

                  for (int i = 0; i < names.length; ++i) {
                     names[i] = this.cellTexts[2][i];
                     // Reads the seat from the first character of the rank column by subtracting
                     // '0'; "3" becomes 3, so only one-digit values work.
                     seats[i] = this.cellTexts[1][i].toCharArray()[0] - 48;
                  }

                  // The standings are rebuilt as three columns: seat, name and points.
                  this.cellTexts = new String[3][4];
                  this.initView();
                  this.clearCells(this.cellTexts);

                  // For each place i, the seat that finished there is looked up. Its name and 3 -
                  // i points are shown, the player's row is highlighted, and the last place shows
                  // the marker string under an abnormal state.
                  for (int i = 0; i < names.length; ++i) {
                     int k = 0;

                     while (k < seats.length) {
                        if (this.matchIndex[i] != seats[k]) {
                           ++k;
                           continue;
                        }

                        this.cellTexts[1][i] = names[k];
                        if (k == this.currentSeat) {
                           this.focusIndex = i;
                        }

                        if (!this.hasError && !this.debugOn && !this.changedFlag || i != 3) {
                           this.cellTexts[2][i] = new StringBuffer().append("").append(3 - i).toString();
                        } else {
                           this.cellTexts[2][i] = this.getString(151);
                        }

                        this.cellTexts[0][i] = new StringBuffer().append("").append(k).append(" ").toString();
                        break;
                     }
                  }
               }
            }
         }

         // Runs after every screen 16 pass that did not return early.
         this.playIndex(1);
         if (this.done) {
            this.setTitle(-1, -1, 66, false);
         }
      }

      // A second dispatch: screen 16 falls through to it as well, and screens 60 and 61 reach its
      // last branch.
      if (this.screen == 17) {
         if (this.phase >= 7) {
            this.bodyText = this.getString(104);
         }

         this.setTitle(3, -1, -1, false);
      } else if (this.screen != 60 && this.screen != 61) {
         // Screen 9's status line: outside a game it joins strings 11 and 14. `mode` 1 gives
         // string 12, modes 2 and 3 give string 13, and any other mode leaves it empty.
         if (this.screen == 9) {
            String[] items = new String[2];
            items[0] = this.getString(49);
            this.itemColors[0] = 39;
            String status = "";
            if (!this.inGame) {
               status = new StringBuffer().append(this.getString(11)).append(" ").append(this.getString(14)).toString();
            } else if (this.mode == 1) {
               status = this.getString(12);
            } else if (this.mode == 2 || this.mode == 3) {
               status = this.getString(13);
            }

            items[1] = status;
            this.itemColors[1] = 6;
            this.initLayout(this.sideMargin, this.titleHeight, this.width - (this.sideMargin << 1), this.height - this.lineHeight2 - this.titleHeight, items, 7, -1, this.alignment2, this.defaultSoftKey, 1, this.returnState, 0, true);
            this.setTitle(3, 5, -1, true);
         } else if (this.screen == 13) {
            this.setTitle(-1, 5, -1, true);
            // The about text starts with the application name and version from the application
            // properties, upper-cased.
            String header = new StringBuffer().append(this.midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("\\N").append(this.getString(72)).append(" ").append(this.midlet.getAppProperty("MIDlet-Version").toUpperCase()).append("\\N\\N").toString();
            if (this.demoMode) {
               header = new StringBuffer().append(header).append(this.getString(198)).append("\\N\\N").toString();
            }

            String text = new StringBuffer().append(header).append(this.getString(23)).toString();
            String[] lines = this.wrapLines(text, this.width, -1);
            // Checks whether any wrapped line is wider than the screen.
            boolean tooWide = false;

            for (int i = 0; i < lines.length; ++i) {
               if (this.measureText(lines[i], -1) > this.width) {
                  tooWide = true;
               }
            }

            // when a line does not fit, break it after every '@'
            String broken = "";
            if (tooWide) {
               for (int i = 0; i < text.length(); ++i) {
                  if (text.charAt(i) == '@') {
                     broken = new StringBuffer().append(broken).append("@\\N").toString();
                  } else {
                     broken = new StringBuffer().append(broken).append(text.charAt(i)).toString();
                  }
               }
            } else {
               broken = text;
            }

            // `replaceBetween` is given the vendor property, upper-cased, together with the "<V>"
            // tag.
            String about = replaceBetween(broken, "<V>", this.midlet.getAppProperty("MIDlet-Vendor").toUpperCase(), false);
            this.renderer.render(about, this.sideMargin, this.titleHeight + this.lineHeight2 + (this.lineHeight >> 1), this.width - (this.sideMargin << 1), this.height - (this.lineHeight2 << 1) - this.lineHeight - (this.lineHeight >> 1) - this.titleHeight, 16, -1, 1, 0, -1);
         } else if (this.screen == 15) {
            // Four items always plus two more outside demo mode, so the menu has 6 or 4 items.
            int count = 0;
            ++count;
            ++count;
            ++count;
            if (!this.demoMode) {
               ++count;
               ++count;
            }

            ++count;
            String[] items = new String[count];
            int next = 0;
            items[0] = this.getString(32);
            ++next;
            this.itemColors[0] = 36;
            items[1] = this.getString(59);
            ++next;
            this.itemColors[1] = 80;
            items[2] = this.getString(60);
            ++next;
            this.itemColors[2] = 81;
            if (!this.demoMode) {
               items[3] = this.getString(61);
               ++next;
               this.itemColors[3] = 82;
               items[4] = this.getString(64);
               ++next;
               this.itemColors[4] = 85;
            }

            // The last item goes at index 5 normally or 3 in demo mode.
            items[next] = this.getString(65);
            this.itemColors[next] = 86;
            this.initLayout(this.sideMargin, this.titleHeight + this.lineHeight2, this.width - (this.sideMargin << 1), this.height - (this.lineHeight2 << 1) - this.titleHeight, items, 7, -1, this.alignment2, this.defaultSoftKey, 1, this.returnState, 0, true);
            this.setTitle(3, 5, -1, true);
         } else if (this.screen != 80 && this.screen != 81 && this.screen != 82 && this.screen != 85) {
            if (this.screen != 86 && this.screen != 84) {
               if (this.screen == 22) {
                  for (int i = 0; i < this.bonusValues.length; ++i) {
                     // The first four values carry their `groupOf` entry in the upper 16 bits,
                     // while the bonus is masked to its lower 16 bits. Group 2 with bonus 7 sends
                     // 0x20007, which is 131079.
                     this.sendValue(i + 274, (i < 4 ? this.groupOf[i] << 16 : 0) | 0xffff & this.bonusValues[i]);
                     this.flushCommands();
                  }

                  // Ends the session after all six values are flushed.
                  this.stopCurrent();
                  this.finish();
               }
            } else {
               this.getString(58);
               // The help text is assembled from string 58 by calling `replaceBetween` with each
               // tag pair in turn: R, K, T, O and H, with W appended last.
               String source = this.getString(58);
               String text = replaceBetween(source, "<R>", "<RE>", true);
               text = new StringBuffer().append(text).append(replaceBetween(source, "<K>", "<KE>", true)).toString();
               text = new StringBuffer().append(text).append(replaceBetween(source, "<T>", "<TE>", true)).toString();
               text = new StringBuffer().append(text).append(replaceBetween(source, "<O>", "<OE>", true)).toString();
               text = new StringBuffer().append(text).append(replaceBetween(source, "<H>", "<HE>", true)).toString();
               // When a buy address exists, a label and one half of string 200 are added. Demo
               // mode takes the part after '*' and full mode the part before it, so "ab*cd" gives
               // "cd" or "ab".
               if (this.hasBuyUrl()) {
                  String withLabel = new StringBuffer().append(text).append(this.readLabel()).toString();
                  String choices = this.getString(200);
                  int star = choices.indexOf(42);
                  String choice = choices.substring(this.demoMode ? star + 1 : 0, this.demoMode ? choices.length() : star);
                  text = new StringBuffer().append(withLabel).append(" - ").append(choice).append("\\N\\N").toString();
               }

               String full = new StringBuffer().append(text).append(replaceBetween(source, "<W>", "<WE>", true)).toString();
               this.setTitle(-1, 5, -1, true);
               this.renderer.render(full, this.sideMargin, this.titleHeight + this.lineHeight2 + (this.lineHeight >> 1), this.width - (this.sideMargin << 1), this.height - (this.lineHeight2 << 1) - this.lineHeight - (this.lineHeight >> 1) - this.titleHeight, 16, -1, 1, 0, -1);
            }
         } else {
            // Screen 82 uses string 62; the others use 52 plus the offset from 80, so 80 gives 52,
            // 81 gives 53 and 85 gives 57.
            String text = this.getString(this.screen == 82 ? 62 : 52 + this.screen - 80);
            this.setTitle(-1, 5, -1, true);
            this.renderer.render(text, this.sideMargin, this.titleHeight + this.lineHeight2 + (this.lineHeight >> 1), this.width - (this.sideMargin << 1), this.height - (this.lineHeight2 << 1) - this.lineHeight - (this.lineHeight >> 1) - this.titleHeight, 16, -1, 1, 0, -1);
         }
      } else {
         // Screens 60 and 61 show image "GO" and text from string 165.
         this.iconImage = this.loadImage("GO");
         this.categoryIndex = 0;
         this.menuItems = this.wrapLines(this.getString(165 + this.categoryIndex), 80000, -1);
         // Because `+` binds tighter than `<<`, the width is the screen width minus twice
         // (`sideMargin` + `lineHeight`).
         this.menuValues = this.wrapLines(this.menuItems[0], this.width - (this.sideMargin + this.lineHeight << 1), -1);
         // The top is the title plus band, seven line heights and half the image.
         int top = this.titleHeight + this.lineHeight2 + this.lineHeight + (this.lineHeight << 1) + (this.lineHeight << 2) + (this.iconImage.getHeight() >> 1);
         this.dialogWidth = (this.height - top - this.lineHeight2 - this.lineHeight - (this.lineHeight << 1) * 6) / 3;
         if (this.dialogWidth < 0) {
            this.dialogWidth = 0;
         }

         // Draws the second wrapped line two gaps below the top.
         this.renderer.render(this.menuItems[1], this.sideMargin, top + (this.dialogWidth << 1), this.width - (this.sideMargin << 1), this.height - top - this.dialogWidth * 3 - this.lineHeight2 - this.lineHeight, 16, -1, 3, 0, -1);
         this.menuItems = null;
         this.setTitle(-1, 5, -1, true);
      }

      // String 203 is cut at '*' and '#'. The text before '*' is always kept, followed either by
      // the text between '*' and '#' when a buy address exists, or by the text after '#'
      // otherwise. "A*B#C" becomes "AB" or "AC".
      if (this.screen == 70) {
         String text = this.getString(203);
         int star = text.indexOf(42);
         int hash = text.indexOf(35);
         boolean buyable = this.hasBuyUrl();
         String shown = new StringBuffer().append(text.substring(0, star)).append(text.substring((buyable ? star : hash) + 1, buyable ? hash : text.length())).toString();
         this.renderer.render(shown, this.sideMargin, this.lineHeight2, this.width - (this.sideMargin << 1), this.height - (this.lineHeight2 << 1), 16, -1, 1, 0, 12);
         // The left soft key (205) is offered only when buying is possible; the second value is 5
         // for `layoutKind` 8 and 4 otherwise.
         this.setTitle(buyable ? 205 : -1, this.layoutKind == 8 ? 5 : 4, -1, false);
         this.stopCurrent();
      } else if (this.screen == 71) {
         // Screen 71 draws the image with fixed text beneath it and hides the footer.
         this.stopCurrent();
         this.backgroundImage = this.loadImage("LC2M");
         this.renderer.render("c 2010 SAMPLEGAMES, INC\\NWWW.SAMPLEGAMES.EXAMPLE", 1, this.backgroundImage.getHeight() + 1, this.width - 2, this.height - this.backgroundImage.getHeight() - this.lineHeight2 - 2, 8, -1, 1, 0, 12);
         this.showFooter = false;
      }

      // Screen 72 opens the address stored under the language-specific property and finishes
      // whether or not the request throws.
      if (this.screen == 72) {
         this.stopCurrent();

         try {
            this.midlet.platformRequest(this.midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(languageCode[0]).toString()));
            this.finish();
         } catch (Throwable e) {
            this.finish();
         }
      }

      if (this.screen == 76) {
         int reward = -1;
         // Both extra counters are sent before the rewards are checked.
         this.sendValue(294, this.extraA);
         this.sendValue(295, this.extraB);
         boolean allPassed = true;

         for (int i = 0; i < this.scores.length; ++i) {
            if (this.scores[i] < 50) {
               allPassed = false;
            }
         }

         // the upper 16 bits mark a reward as already granted
         if (this.comboCount >= 3 && allPassed && this.comboCount >> 16 == 0) {
            this.comboCount += 65536;
            this.bestScore2 += 10000;
            reward = 0;
         }

         // The second reward uses the same marker on `bestScore`; if both rewards apply in one
         // pass, `reward` ends as 1.
         if (this.bestScore >= 6 && this.bestScore >> 16 == 0) {
            this.bestScore += 65536;
            this.bestScore2 += 15000;
            reward = 1;
         }

         // The counters are sent with their marker bits, followed by the updated total.
         this.sendValue(290, this.comboCount);
         this.sendValue(291, this.bestScore);
         this.sendValue(244, this.bestScore2);
         // A granted reward shows image "SPON" numbered from `combo` + 1 and text string 217 +
         // `reward`.
         if (reward > -1) {
            this.iconImage = this.loadImage(new StringBuffer().append("SPON").append(this.combo + 1).toString());
            // Without an image, the text starts two gaps lower in place of the image height.
            int top = this.titleHeight + this.lineHeight2 + this.gap + (this.iconImage != null ? this.iconImage.getHeight() : this.gap << 1);
            this.renderer.render(this.getString(reward + 217), this.sideMargin, top, this.width - (this.sideMargin << 1), this.height - top - this.lineHeight2 - this.lineHeight, 16, -1, 1, 0, -1);
            this.setTitle(3, -1, -1, true);
         }

         this.flushCommands();
         // Without a reward, the flow moves on to screen 47 and returns before `repaintPending` is
         // set here.
         if (reward == -1) {
            this.setScreen(47);
            return;
         }
      }

      // Flags the rebuilt screen for drawing.
      this.repaintPending = true;
   }
}
