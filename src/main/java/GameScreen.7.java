/*
 * Runs one frame of the game's screen flow: each call bumps a frame counter and then dispatches on
 * the inherited `state` to the handler for the current screen. Handlers read the inherited static
 * key flags and clear the ones they consume, so one press is not acted on again next frame.
 * Screens change through `setScreen`, while `returnState`, `keyCode` and `phase` record where to
 * go back to and which play variant is active. Persistent progress lives in a numbered value store
 * read with `getValue`, written with `setValue` and committed by `saveValues`. State 4 loads that
 * store into fields one step per few frames, and the shop, name-entry and options handlers write
 * their changes back.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas {
   /**
    * Together with `mode` this forms a three-way cycle (off, mode 1, mode 2) toggled by menu
    * action 6 in states 9 and 19; only `mode` is written to value 3.
    */
   private boolean inGame;
   private int mode;
   private Sound[] players;
   /**
    * Screen that state 7 switches to once its short delay has passed.
    */
   private int pendingState;
   private boolean hasSave;
   public byte lineHeight;
   private byte gap;
   private Image backgroundImage;
   private Image iconImage;
   private int[] colors = new int[6];
   /**
    * Frame counter, raised at the top of every tick and used as a timer: the splash states compare
    * it to 75 or 150, and state 4 resets it to 0 after each init step.
    */
   public int pageIndex;
   /**
    * Which loading step state 4 runs next; it counts up from 0, and step 12 leaves for screen 6.
    */
   private int initStep;
   private int lineHeight2;
   private int titleHeight;
   private int sideMargin;
   private String leftText;
   private String leftLabel;
   private boolean showFooter;
   private String[] menuItems;
   private String[] menuValues;
   private String bodyText;
   /**
    * Action code for each menu row, indexed by `lineCount`; the menu handlers switch on this value
    * or pass it straight to `setScreen`. Allocated with 16 entries in init step 3.
    */
   private int[] itemColors;
   /**
    * Screen to return to after the states that use it (16, 36, 47); set to 34, 15, 8 and others by
    * the entry menus so back navigation lands where the player came from.
    */
   private int returnState;
   private boolean dialogFlag;
   private MenuRenderer renderer;
   private Bundle boardView;
   private MIDlet midlet;
   /**
    * Play variant selected before the board starts, set to 2, 4 or 7 by the menus; state 16
    * branches on ranges of it (2, 3 to 6, 7 and up, above 9).
    */
   private int phase;
   /**
    * Last action chosen in menu 34, or the list state chosen in states 31 to 33; values 45, 44, 46
    * and 73 steer later back navigation to screen 48 or 44.
    */
   private int keyCode;
   /**
    * Sixteen unlock bits, packed into value 31 with bit n equal to flags[n]; states 31 to 33 and
    * 44 to 46 check them through `itemOrder`.
    */
   private boolean[] flags = new boolean[16];
   /**
    * Maps a cursor position 0 to 7 in the list states to a `flags` bit and to `contract`; for
    * example position 2 checks flags[14].
    */
   private static final int[] itemOrder = new int[]{1, 9, 14, 10, 11, 12, 13, 15};
   private boolean[] achievedFlags = new boolean[3];
   private int choiceIndex;
   private int level;
   private int level2;
   private int[] scores = new int[5];
   private int[] bonuses = new int[5];
   private int bestScore2;
   private int contract;
   /**
    * Loaded from values 75 to 196, one value per entry.
    */
   private int[] cells = new int[122];
   private String blankLabel = "";
   private int currentSeat;
   /**
    * Ten-character name kept in values 36 to 45, one char code each; a blank is stored as the
    * space character.
    */
   private char[] nameChars = new char[10];
   private int charIndex;
   private boolean confirmed;
   private boolean debugOn = false;
   private boolean changedFlag = false;
   private boolean hasError = false;
   private int[] slotOrder = new int[]{0, 1, 2, 3};
   private int[] cellValues = new int[4];
   /**
    * Eight codes the name editor's step 1 picks from with `lineCount`; each code minus 75 indexes
    * `charMap`.
    */
   private static final int[] keyMap = new int[]{81, 78, 82, 80, 76, 75, 79, 77};
   private boolean[] availableFlags = new boolean[8];
   private static final byte[] charCodes;
   private int[] costs = new int[8];
   private int[] colTotals = new int[8];
   private int[] countsA = new int[8];
   private int[] colMarks = new int[8];
   private static final byte[] charMap;
   private int lastIndex;
   private int attemptCount;
   /**
    * Loaded row-major from value 170 + row*8 + col, so row 0 col 5 reads value 175.
    */
   private int[][] gridValues = new int[8][8];
   private int[] bonusValues = new int[6];
   /**
    * Upper 16 bits of the first four packed values 274 to 277; `bonusValues` takes the lower 16
    * bits of all six.
    */
   private int[] groupOf = new int[4];
   /**
    * Counters stored in values 234 to 241; finishing a level in state 57 raises the entries at
    * `charIndex` and `lastIndex`.
    */
   private int[] labelWidths = new int[8];
   private boolean autoPlay = true;
   private int lastAction = 0;
   private boolean[] achievements = new boolean[8];
   private int moveCount = 0;
   private int handScore = 0;
   private int cardsPlayed = 0;
   private boolean bidDone = false;
   private boolean[] isAvailable = new boolean[4];
   /**
    * Step of the name editor in state 38: 0 edits characters, 1 picks from `keyMap`, 2 sets
    * `lastAction`, 5 sets `combo`; steps 3 and 4 are skipped, and 6 or more finishes.
    */
   private byte cursorFlag;
   /**
    * Entry selected in shop state 47, kept between 0 and menuItems.length - 1, and used to index
    * `scores` and `bonuses`.
    */
   private int levelIndex;
   private boolean demoMode;
   /**
    * Confirm presses counted in state 16 while in demo mode; after the sixth the game is sent to
    * screen 70.
    */
   private int demoCounter;
   /**
    * Picks where state 70 leaves to: with 8 it returns to screen 8 and has no timeout; any other
    * value times out after 140 frames and goes to 71.
    */
   private int layoutKind;
   /**
    * Cursor position inside `nameChars` in the name editor, held between 0 and 9.
    */
   private int cooldown;
   private int currentChar;
   private static char[] charTable;
   private int bestScore;
   private int comboCount;
   private int combo;
   public int difficulty;
   private int extraA;
   private int extraB;
   private boolean[] loadedFlags = new boolean[4];
   private int[] rewards = new int[4];
   private boolean done;
   private boolean controllerActivated;
   /**
    * Highlighted row in the current list, used as the index into `itemColors`; several handlers
    * also reuse it as a small step counter.
    */
   private int lineCount;
   /**
    * Page shown in states 60 and 61, between 0 and availableFlags.length - 1; reset to 0 when
    * leaving to 66 and when entering via menu action 33.
    */
   private int categoryIndex = 0;
   /**
    * Row chosen last in menus 8 and 66; back from 66 sets it to 2.
    */
   private int bonusPoints = 0;

   public final void tick() {
      // Counts frames for every state, including the ones that only wait on a timeout.
      ++this.pageIndex;
      // Feedback sounds are played before any state handling: sound 5 on back, sound 3 on select,
      // soft-left or 5, and each only when the footer is shown with the matching label set. The
      // outer test restricts this to states 8 and above except 11, 19, 37, 47 and 71, plus back in
      // 47 and any key in state 3 when value 1 equals 1.
      if ((selectPressed || backPressed || softLeftPressed || key5Pressed) && (state >= 8 && state != 11 && state != 19 && state != 37 && state != 47 && state != 71 || state == 47 && backPressed || state == 3 && this.getValue(1) == 1)) {
         if (backPressed && state > 8 && state != 30 && this.showFooter && this.leftLabel != "") {
            this.playIndex(5);
         }

         if ((selectPressed || softLeftPressed || key5Pressed) && this.showFooter && this.leftText != "") {
            this.playIndex(3);
         }
      }

      // State 11 hands each frame to `boardView.step`; back leaves for menu 19 after stopping the
      // current sound.
      if (state == 11) {
         if (backPressed) {
            backPressed = false;
            this.stopCurrent();
            this.showCommands(false);
            state = 19;
            // Commands are shown again only when `phase` is 0 or 1; other phases leave them hidden
            // in menu 19.
            if (this.phase != 1 && this.phase != 0) {
               this.showCommands(false);
               return;
            }

            this.showCommands(true);
            return;
         }

         this.boardView.step();
         return;
      }

      if (state == 19) {
         this.advanceScroll();
         if (selectPressed || softLeftPressed || key5Pressed) {
            key5Pressed = false;
            softLeftPressed = false;
            selectPressed = false;
            // The key flags are already cleared, so the chosen action runs once per press even if
            // `setScreen` is not called.
            switch (this.itemColors[this.lineCount]) {
               case 6: {
                  // Cycles the music setting: off goes to mode 1 and plays sound 2, mode 1 goes to
                  // mode 2 and stops playback, mode 2 turns off. For example, three presses
                  // starting from off end back at off.
                  if (!this.inGame) {
                     this.inGame = true;
                     this.mode = 1;
                     this.playIndex(2);
                  } else if (this.mode == 1) {
                     this.mode = 2;
                     this.stopCurrent();
                  } else {
                     this.inGame = false;
                     this.stopCurrent();
                  }

                  // `mode` is saved immediately so the setting survives a restart; `inGame` is not
                  // written here.
                  this.setValue(3, this.mode);
                  this.saveValues();
                  // Rebuilds the row text from strings 11 and 14 (off), 12 (mode 1) or 13 (mode 2
                  // or 3) so the row matches the new setting.
                  String label = "";
                  if (!this.inGame) {
                     label = this.getString(11) + " " + this.getString(14);
                  } else if (this.mode == 1) {
                     label = this.getString(12);
                  } else if (this.mode == 2 || this.mode == 3) {
                     label = this.getString(13);
                  }

                  this.setItem(this.lineCount, label);
                  break;
               }
               case 8:
                  this.setScreen(this.itemColors[this.lineCount]);
                  return;
               case 11:
                  this.playIndex(2);
                  // State 11 is assigned directly instead of through `setScreen`, so the board
                  // screen takes over on the next tick with the title set by this call.
                  this.setTitle(-1, 17, -1, false);
                  state = this.itemColors[this.lineCount];
                  return;
               case 53: {
                  int i = 0;
                  // Starts the board with the current selections; the `phase == 4` argument passes
                  // whether the variant set by menu action 45 is active, and state 11 then drives
                  // it.
                  this.boardView.startGame(this.phase, this.contract, this.currentSeat, this.scores, this.bonuses, this.slotOrder, this.rewards, this.cellValues, this.phase == 4, this.isAvailable, this.loadedFlags);
                  state = 11;
                  return;
               }
               default:
                  break;
            }

            return;
         }
      } else if (state == 16) {
         // A confirm press only clears `controllerActivated` here; the same press is still handled
         // by the checks below.
         if (this.controllerActivated && (selectPressed || softLeftPressed || key5Pressed)) {
            this.controllerActivated = false;
         }

         // the demo only allows a few rounds before showing the demo screen
         if (this.demoMode && (selectPressed || softLeftPressed || key5Pressed)) {
            // In demo mode every confirm counts: presses 1 to 5 pass through, and the sixth
            // (counter 6 > 5) jumps to screen 70 with layoutKind 11, so that screen times out to
            // 71.
            ++this.demoCounter;
            if (this.demoCounter > 5) {
               this.hasSave = true;
               this.layoutKind = 11;
               this.setScreen(70);
               return;
            }
         }

         // For phase 2 a confirm clears the result flags and opens a message whose answers lead to
         // 37 or 8; nothing else in this state runs for that phase.
         if (this.phase == 2) {
            if (selectPressed || softLeftPressed || key5Pressed) {
               key5Pressed = false;
               softLeftPressed = false;
               selectPressed = false;
               this.done = false;
               this.debugOn = false;
               this.changedFlag = false;
               this.hasError = false;
               this.lineCount = 0;
               this.showMessage(this.getString(183), this.getString(1), this.getString(2), 37, 8, true, true, false);
            }

            return;
         }

         // A confirm dismisses a pending result flag unless `bidDone` is set; with `bidDone` the
         // flags stay set for the phase handling below.
         if ((this.debugOn || this.changedFlag || this.hasError) && !this.bidDone && (selectPressed || softLeftPressed || key5Pressed)) {
            key5Pressed = false;
            softLeftPressed = false;
            selectPressed = false;
            this.debugOn = false;
            this.changedFlag = false;
            this.hasError = false;
            this.done = false;
         }

         // Phases 3 to 6: when `bidDone` is set the board is released and play moves to 37;
         // otherwise all four `isAvailable` slots are re-enabled for the next round.
         if (this.phase > 2 && this.phase < 7) {
            if (selectPressed || softLeftPressed || key5Pressed) {
               this.done = false;
               this.debugOn = false;
               this.changedFlag = false;
               this.hasError = false;
               if (this.bidDone) {
                  this.bidDone = false;
                  this.boardView.release();
                  this.setScreen(37);
                  return;
               }

               key5Pressed = false;
               softLeftPressed = false;
               selectPressed = false;

               for (int n = 0; n < this.isAvailable.length; ++n) {
                  this.isAvailable[n] = true;
               }

               // The keyCode 45 variant allows a limited number of retries: attemptCount starts at
               // 0 from menu 34 and each retry adds one, so the 14th retry is still allowed, and
               // the confirm after that plays sound 0 and goes to 57.
               if (this.keyCode == 45) {
                  if (this.attemptCount < 14) {
                     ++this.attemptCount;
                     this.lineCount = 0;
                     this.autoPlay = true;
                     this.boardView.release();
                     this.setScreen(45);
                     return;
                  }

                  this.boardView.release();
                  this.playIndex(0);
                  this.setScreen(57);
                  return;
               }
            }
         } else if (this.phase >= 7) {
            // Phases 7 and up: phases above 9 set value 57 to 1 and save it, which later lets menu
            // 34 skip its introduction screen, then return the way state 36's back does; phases 7
            // to 9 go to 36.
            if (selectPressed || softLeftPressed || key5Pressed) {
               key5Pressed = false;
               softLeftPressed = false;
               selectPressed = false;
               // When returning to menu 34, keyCode 45 and 73 go to 48 and every other keyCode
               // reopens its own screen.
               if (this.phase > 9) {
                  this.setValue(57, 1);
                  this.saveValues();
                  this.boardView.release();
                  if (this.returnState == 34) {
                     if (this.keyCode != 45 && this.keyCode != 73) {
                        this.setScreen(this.keyCode);
                        return;
                     }

                     this.setScreen(48);
                     return;
                  }

                  this.setScreen(this.returnState);
                  return;
               }

               this.setScreen(36);
               return;
            }
         } else if (selectPressed || softLeftPressed || key5Pressed) {
            key5Pressed = false;
            softLeftPressed = false;
            selectPressed = false;
            this.playIndex(0);
            this.boardView.release();
            this.setScreen(8);
            return;
         }
      } else if (state == 17) {
         // State 17 reacts only to select and soft-left: phases 7 and up ask via string 116
         // whether to go to 36 or back to `returnState`, and other phases release the board and
         // return to 8.
         if (this.phase >= 7) {
            if (selectPressed || softLeftPressed) {
               softLeftPressed = false;
               selectPressed = false;
               this.lineCount = 0;
               this.dialogFlag = true;
               this.showMessage(this.getString(116), this.getString(1), this.getString(2), 36, this.returnState, true, true, false);
               return;
            }
         } else if (selectPressed || softLeftPressed) {
            softLeftPressed = false;
            selectPressed = false;
            this.boardView.release();
            this.setScreen(8);
            return;
         }
      } else if (state == 4) {
         // Each init step waits until pageIndex exceeds the delay; since pageIndex restarts at 0
         // after each step, that is 3 frames for most steps and 61 frames before step 11.
         int delay = 2;
         if (this.initStep == 11) {
            delay = 60;
         }

         if (this.pageIndex > delay) {
            this.pageIndex = 0;
            // Step 0 creates the renderer, decides demo mode, and either writes first-run defaults
            // or loads the stored progress into fields.
            if (this.initStep == 0) {
               this.renderer = new MenuRenderer(this);
               Object o = null;
               this.demoMode = false;
               this.demoCounter = 0;

               // the full version is unlocked only when the application property holds the expected key
               try {
                  String appProperty = this.midlet.getAppProperty("C2M-Demo");
                  // A missing property counts as demo mode as well as a value that differs from
                  // the expected one.
                  this.demoMode = appProperty == null || appProperty.compareTo("DEMO_UNLOCK_KEY") != 0;
               } catch (Throwable ignored) {
               }

               for (int n = 0; n < this.loadedFlags.length; ++n) {
                  this.loadedFlags[n] = false;
               }

               // Value 0 is zero only before the first run, so this branch seeds values 0, 4, 57
               // and 11 and resets the game state; later runs load the saved fields instead.
               if (this.getValue(0) == 0) {
                  this.setValue(0, 1);
                  this.setValue(4, 1);
                  this.setValue(57, 0);
                  this.setValue(11, 0);
                  this.resetState(0);
               } else {
                  this.choiceIndex = this.getValue(12);
                  this.level = this.getValue(13);
                  this.level2 = this.getValue(14);

                  for (int n = 0; n < this.scores.length; ++n) {
                     this.scores[n] = this.getValue(n + 15);
                  }

                  for (int n = 0; n < this.bonuses.length; ++n) {
                     this.bonuses[n] = this.getValue(n + 21);
                  }

                  int achievedBits = this.getValue(30);

                  for (int n = 0; n < this.achievedFlags.length; ++n) {
                     // Bit n of value 30 becomes achievedFlags[n]; for example a stored 5 sets
                     // entries 0 and 2 and clears entry 1.
                     this.achievedFlags[n] = (achievedBits & 1 << n) != 0;
                  }

                  int flagBits = this.getValue(31);

                  for (int n = 0; n < this.flags.length; ++n) {
                     this.flags[n] = (flagBits & 1 << n) != 0;
                  }

                  for (int n = 0; n < this.nameChars.length; ++n) {
                     this.nameChars[n] = (char) this.getValue(n + 36);
                  }

                  for (int n = 0; n < this.cells.length; ++n) {
                     this.cells[n] = this.getValue(n + 75);
                  }

                  for (int n = 0; n < this.costs.length; ++n) {
                     this.costs[n] = this.getValue(n + 153);
                     this.colTotals[n] = this.getValue(n + 161);
                     this.countsA[n] = this.getValue(n + 472);
                     this.colMarks[n] = this.getValue(n + 480);
                  }

                  for (int row = 0; row < this.gridValues.length; ++row) {
                     for (int col = 0; col < this.gridValues[0].length; ++col) {
                        // Row-major layout with 8 columns: row 1 col 2 reads value 170 + 8 + 2 =
                        // 180.
                        this.gridValues[row][col] = this.getValue(170 + (row << 3) + col);
                     }
                  }

                  for (int n = 0; n < this.labelWidths.length; ++n) {
                     this.labelWidths[n] = this.getValue(n + 234);
                  }

                  this.charIndex = this.getValue(56);
                  this.bestScore2 = this.getValue(244);
                  int achievementBits = this.getValue(265);

                  for (int n = 0; n < this.achievements.length; ++n) {
                     this.achievements[n] = (achievementBits & 1 << n) != 0;
                  }

                  this.handScore = this.getValue(269);
                  this.cardsPlayed = this.getValue(270);
                  this.moveCount = this.getValue(267);
                  this.lastAction = this.getValue(245);

                  // each stored value packs the group in the high 16 bits and the bonus in the low 16 bits
                  for (int n = 0; n < this.bonusValues.length; ++n) {
                     // For example packed 0x00030010 gives group 3 and bonus 16; entries 4 and 5
                     // keep only the bonus.
                     int packed = this.getValue(n + 274);
                     if (n < 4) {
                        this.groupOf[n] = packed >> 16;
                     }

                     this.bonusValues[n] = 0xffff & packed;
                  }

                  this.difficulty = this.getValue(293);
                  this.extraA = this.getValue(294);
                  this.extraB = this.getValue(295);
                  this.comboCount = this.getValue(290);
                  this.bestScore = this.getValue(291);
                  this.combo = this.getValue(292);
               }
            }

            // Step 2 loads assets; step 3 reads colors from resource "C", so it must come after
            // asset loading.
            if (this.initStep == 2) {
               this.loadAssets(true);
            }

            if (this.initStep == 3) {
               // The six colors are read as consecutive ints in the order they are stored.
               // `lineHeight2` is one and a half line heights, for example 12 + 6 = 18.
               this.itemColors = new int[16];
               ResourceReader reader = this.openResource("C");
               this.colors[0] = reader.readInt();
               this.colors[1] = reader.readInt();
               this.colors[2] = reader.readInt();
               this.colors[3] = reader.readInt();
               this.colors[4] = reader.readInt();
               this.colors[5] = reader.readInt();
               this.setTitle(-1, -1, -1, true);
               this.sideMargin = 4;
               this.titleHeight = this.gap;
               this.lineHeight2 = this.lineHeight + (this.lineHeight >> 1);
            }

            if (this.initStep == 4) {
               this.loadSections();
            }

            if (this.initStep == 5) {
               // Step 5 fills six sound slots in this fixed order, so slot numbers are the
               // positions of the names below.
               this.players = new Sound[6];
               this.players[0] = this.loadSound("MMENU");
               this.players[1] = this.loadSound("MJINGLE");
               this.players[2] = this.loadSound("MINGAME");
               this.players[3] = this.loadSound("SSELECT");
               this.players[4] = this.loadSound("SMOVE");
               this.players[5] = this.loadSound("SBACK");
            }

            // Steps 1, 6 to 11 and the final step only wait; step 12 leaves loading for screen 6.
            if (this.initStep == 12) {
               this.setScreen(6);
            }

            // The counter advances once per completed wait, so each step runs exactly once.
            ++this.initStep;
            return;
         }
      } else if (state == 1) {
         // First splash: leaves after 150 frames or on key 5 or soft-left.
         if (this.pageIndex > 150 || key5Pressed || softLeftPressed) {
            this.setScreen(2);
            return;
         }
      } else if (state == 2) {
         // Second splash ignores keys for its first 75 frames and leaves unconditionally after
         // 150, then starts loading in state 4.
         if (this.pageIndex > 150 || this.pageIndex > 75 && (key5Pressed || softLeftPressed)) {
            this.setScreen(4);
            return;
         }
      } else if (state == 6) {
         this.advanceScroll();
         this.renderer.update();
         if (selectPressed || softLeftPressed || key5Pressed) {
            key5Pressed = false;
            softLeftPressed = false;
            selectPressed = false;
            // Action 1 turns music on and action 2 turns it off, and both continue to screen 5.
            switch (this.itemColors[this.lineCount]) {
               case 1:
                  this.inGame = true;
                  this.setScreen(5);
                  return;
               case 2:
                  this.inGame = false;
                  this.setScreen(5);
                  break;
               default:
                  break;
            }

            return;
         }
      } else if (state == 5) {
         if (key5Pressed || softLeftPressed || this.pageIndex > 150) {
            // The background image reference is dropped before menu 8 opens; the screen leaves on
            // key 5, soft-left or after 150 frames.
            this.backgroundImage = null;
            this.setScreen(8);
            return;
         }
      } else if (state == 7) {
         // Transitional screen: after 5 frames it moves on to `pendingState`.
         if (this.pageIndex > 4) {
            this.setScreen(this.pendingState);
            return;
         }
      } else if (state == 8) {
         this.advanceScroll();
         if (selectPressed || softLeftPressed || key5Pressed) {
            key5Pressed = false;
            softLeftPressed = false;
            selectPressed = false;
            // Remembers the chosen row before the switch, whatever action it maps to.
            this.bonusPoints = this.lineCount;
            switch (this.itemColors[this.lineCount]) {
               case 9:
                  this.hasSave = true;
                  this.setScreen(this.itemColors[this.lineCount]);
                  return;
               case 13:
               case 15:
               case 65:
               case 66:
               case 67:
                  this.hasSave = true;
                  this.setScreen(this.itemColors[this.lineCount]);
                  return;
               case 22:
                  this.dialogFlag = false;
                  this.layoutKind = 22;
                  // Asks via string 26; in demo mode the positive answer leads to 70 and otherwise
                  // to 71, and the other answer returns to this menu.
                  this.showMessageWithSeparator(this.getString(26), this.getString(1), this.getString(2), this.demoMode ? 70 : 71, state, false, false, true, this.getString(4));
                  return;
               case 33:
                  this.hasSave = true;
                  // Action 33 selects phase 2 and resets the category page before opening its
                  // screen.
                  this.phase = 2;
                  this.setScreen(this.itemColors[this.lineCount]);
                  this.categoryIndex = 0;
                  return;
               case 34:
                  this.hasSave = true;
                  // Value 169 is set only when the name editor finishes, so until then action 34
                  // opens the editor (38) instead of the menu.
                  if (this.getValue(169) == 0) {
                     this.setScreen(38);
                     return;
                  }

                  // Rebuilds `blankLabel` from the stored name in values 36 to 45, one character
                  // per position, with blanks kept as spaces.
                  this.blankLabel = "";

                  for (int n = 0; n < this.nameChars.length; ++n) {
                     this.nameChars[n] = (char) this.getValue(n + 36);
                     if (' ' != this.nameChars[n]) {
                        this.blankLabel = this.blankLabel + "" + this.nameChars[n];
                     } else {
                        this.blankLabel = this.blankLabel + " ";
                     }
                  }

                  this.setScreen(this.itemColors[this.lineCount]);
                  return;
               case 72:
                  this.dialogFlag = false;
                  // In demo mode this action goes to screen 70 with layoutKind 8, so that screen
                  // returns to menu 8; otherwise string 202 is shown with the text from
                  // `readLabel`.
                  if (this.demoMode) {
                     this.hasSave = true;
                     this.layoutKind = 8;
                     this.setScreen(70);
                     return;
                  }

                  this.showMessageWithSeparator(this.getString(202), this.getString(1), this.getString(2), 72, 8, false, false, true, this.readLabel());
                  break;
               default:
                  break;
            }

            return;
         }
      } else if (state == 66) {
         this.advanceScroll();
         if (selectPressed || softLeftPressed || key5Pressed) {
            // Records 66 as the return point before acting on the selected row; only actions 35
            // and 60 lead anywhere.
            this.returnState = state;
            key5Pressed = false;
            softLeftPressed = false;
            selectPressed = false;
            this.bonusPoints = this.lineCount;
            switch (this.itemColors[this.lineCount]) {
               case 35:
               case 60:
                  this.hasSave = true;
                  this.setScreen(this.itemColors[this.lineCount]);
                  break;
               default:
                  break;
            }
         }

         // Back always returns to menu 8 with returnState 66 and bonusPoints 2.
         if (backPressed) {
            backPressed = false;
            this.returnState = 66;
            this.hasSave = true;
            this.bonusPoints = 0;
            if (state == 66) {
               this.bonusPoints = 2;
            }

            this.setScreen(8);
            return;
         }
      } else if (state != 31 && state != 32 && state != 33 && state != 44 && state != 45 && state != 46) {
         if (state == 36) {
            this.renderer.update();
            // Select starts the board: sound 2 plays and state 11 takes over.
            if (selectPressed || softLeftPressed) {
               this.hasSave = true;
               softLeftPressed = false;
               selectPressed = false;
               this.playIndex(2);
               this.setScreen(11);
               return;
            }

            // Back marks the introduction as seen (value 57 set to 1 and saved), releases the
            // board and returns: from menu 34, keyCode 45 or 73 go to 48 and others to their own
            // screen; otherwise to `returnState`.
            if (backPressed) {
               this.hasSave = true;
               this.setValue(57, 1);
               this.saveValues();
               backPressed = false;
               this.boardView.release();
               if (this.returnState == 34) {
                  if (this.keyCode != 45 && this.keyCode != 73) {
                     if (this.keyCode != 44 && this.keyCode != 46) {
                        this.setScreen(this.keyCode);
                        return;
                     }

                     this.setScreen(this.keyCode);
                     return;
                  }

                  this.setScreen(48);
                  return;
               }

               this.setScreen(this.returnState);
               return;
            }
         } else if (state == 48) {
            this.updateScroll();
            // Select in state 48 goes to 56 for phases 4 and 6, and otherwise plays sound 1 and
            // goes to 37.
            if (selectPressed || softLeftPressed) {
               softLeftPressed = false;
               selectPressed = false;
               this.hasSave = true;
               if (this.phase != 4 && this.phase != 6) {
                  this.playIndex(1);
                  this.setScreen(37);
                  return;
               }

               this.setScreen(56);
               return;
            }

            // Back is honored only for phases 3 to 6 and returns to 34; other phases stay here.
            if (backPressed) {
               backPressed = false;
               if (this.phase == 4 || this.phase == 6 || this.phase == 3 || this.phase == 5) {
                  this.setScreen(34);
                  return;
               }
            }
         } else if (state == 54) {
            if (selectPressed || softLeftPressed) {
               softLeftPressed = false;
               selectPressed = false;
               int i = 0;
               // In phase 4 the game state is reset with mode 2 before returning to menu 34.
               if (this.phase == 4) {
                  this.resetState(2);
               }

               this.setScreen(34);
               return;
            }
         } else {
            if (state == 39) {
               // State 39 acts immediately without input: it resets the title and the game state
               // and returns to menu 9.
               this.setTitle(3, 5, -1, true);
               this.resetState(0);
               this.setScreen(9);
               return;
            }

            if (state == 57) {
               this.renderer.update();
               if (selectPressed || softLeftPressed) {
                  softLeftPressed = false;
                  selectPressed = false;
                  // Two confirms are needed: the first advances `lineCount` from 0 to 1 and
                  // re-enters 57, the second applies the level result.
                  if (this.lineCount == 0) {
                     ++this.lineCount;
                     this.setScreen(57);
                     return;
                  }

                  // In phase 4 the level advances, retries reset and values 13, 5 and 234 to 241
                  // are saved.
                  if (this.lineCount == 1 && this.phase == 4) {
                     ++this.level;
                     this.attemptCount = 0;
                     this.setValue(13, this.level);
                     this.setValue(5, 1);
                     ++this.labelWidths[this.charIndex];
                     ++this.labelWidths[this.lastIndex];

                     for (int n = 0; n < this.labelWidths.length; ++n) {
                        this.setValue(n + 234, this.labelWidths[n]);
                     }

                     this.saveValues();
                     // Levels 70 and above go to 54 instead of 76; for example completing level 69
                     // raises it to 70 and opens 54.
                     if (this.level > 69) {
                        this.setScreen(54);
                        return;
                     }

                     this.setScreen(76);
                     return;
                  }
               }
            } else if (state == 56) {
               this.renderer.update();
               if (selectPressed || softLeftPressed) {
                  softLeftPressed = false;
                  selectPressed = false;
                  this.setScreen(37);
                  return;
               }

               if (backPressed) {
                  backPressed = false;
                  this.setScreen(48);
                  return;
               }
            } else if (state == 37) {
               this.updateScroll();
               // Only key 5 or soft-left start the board from state 37; select is not read here.
               if (key5Pressed || softLeftPressed) {
                  softLeftPressed = false;
                  key5Pressed = false;
                  this.playIndex(2);
                  this.setScreen(11);
                  return;
               }
            } else if (state == 38) {
               int i = 0;
               // Step 0 edits the name: left and right move the cursor over positions 0 to 9, and
               // up and down cycle the character under it.
               if (this.cursorFlag == 0) {
                  if (leftPressed || key4Pressed) {
                     key4Pressed = false;
                     leftPressed = false;
                     --this.cooldown;
                  }

                  if (rightPressed || key6Pressed) {
                     key6Pressed = false;
                     rightPressed = false;
                     ++this.cooldown;
                  }

                  if (this.cooldown > 9) {
                     this.cooldown = 9;
                  } else if (this.cooldown < 0) {
                     this.cooldown = 0;
                  }

                  // a blank is shown as '@' in the character table
                  this.currentChar = this.nameChars[this.cooldown];
                  if (32 == this.currentChar) {
                     this.currentChar = 64;
                  }

                  // Finds the character's position in `charTable`; the last match wins, and a
                  // character not in the table starts from position 0.
                  int tableIndex = 0;

                  for (int n = 0; n < charTable.length; ++n) {
                     if (this.currentChar == charTable[n]) {
                        tableIndex = n;
                     }
                  }

                  // Up and down wrap: from position 0 up goes to the last entry, and from the last
                  // entry down goes to 0.
                  if (upPressed || key2Pressed) {
                     key2Pressed = false;
                     upPressed = false;
                     if (--tableIndex < 0) {
                        tableIndex = charTable.length - 1;
                     }
                  }

                  if (downPressed || key8Pressed) {
                     key8Pressed = false;
                     downPressed = false;
                     ++tableIndex;
                     if (tableIndex > charTable.length - 1) {
                        tableIndex = 0;
                     }
                  }

                  this.currentChar = charTable[tableIndex];
                  // The chosen character is written back, with '@' stored as a space.
                  if (this.currentChar != 64) {
                     this.nameChars[this.cooldown] = (char) this.currentChar;
                  } else {
                     this.nameChars[this.cooldown] = ' ';
                  }
               }

               // Step 1 picks one of the eight `keyMap` entries; right is checked before left, so
               // when both are held it moves right.
               if (this.cursorFlag == 1) {
                  int previousLine = this.lineCount;
                  if (!rightPressed && !key6Pressed) {
                     if (leftPressed || key4Pressed) {
                        key4Pressed = false;
                        leftPressed = false;
                        --this.lineCount;
                     }
                  } else {
                     key6Pressed = false;
                     rightPressed = false;
                     ++this.lineCount;
                  }

                  if (this.lineCount > keyMap.length - 1) {
                     this.lineCount = keyMap.length - 1;
                  }

                  if (this.lineCount < 0) {
                     this.lineCount = 0;
                  }

                  // Changing the pick resets `lastAction`, so step 2 starts from 0 for each new
                  // choice.
                  if (previousLine != this.lineCount) {
                     this.lastAction = 0;
                  }
               }

               // Step 2 sets `lastAction` between 0 and 5, and step 5 sets `combo` between 0 and
               // 2, by left and right.
               if (this.cursorFlag == 2) {
                  if (leftPressed || key4Pressed) {
                     key4Pressed = false;
                     leftPressed = false;
                     --this.lastAction;
                  }

                  if (rightPressed || key6Pressed) {
                     key6Pressed = false;
                     rightPressed = false;
                     ++this.lastAction;
                  }

                  if (this.lastAction < 0) {
                     this.lastAction = 0;
                  }

                  if (this.lastAction > 5) {
                     this.lastAction = 5;
                  }
               }

               if (this.cursorFlag == 5) {
                  if (leftPressed || key4Pressed) {
                     key4Pressed = false;
                     leftPressed = false;
                     --this.combo;
                  }

                  if (rightPressed || key6Pressed) {
                     key6Pressed = false;
                     rightPressed = false;
                     ++this.combo;
                  }

                  if (this.combo < 0) {
                     this.combo = 0;
                  }

                  if (this.combo > 2) {
                     this.combo = 2;
                  }
               }

               if (selectPressed || softLeftPressed || key5Pressed) {
                  key5Pressed = false;
                  softLeftPressed = false;
                  selectPressed = false;
                  // Confirming step 0 scans for the first non-space character; a name of ten
                  // spaces stays on step 0.
                  if (this.cursorFlag == 0) {
                     int firstUsed;
                     for (firstUsed = 0; firstUsed < 10 && ' ' == this.nameChars[firstUsed]; ++firstUsed) {
                     }

                     // an all-blank name cannot be confirmed
                     if (firstUsed == 10) {
                        return;
                     }
                  }

                  // Confirm advances 0 → 1 → 2 → 5 → 6, because reaching 3 adds 2 more.
                  ++this.cursorFlag;
                  if (this.cursorFlag == 3) {
                     this.cursorFlag += 2;
                  }

                  // Step 6 commits the editor: it writes the name, the chosen `keyMap` entry and
                  // `lastAction`, unlocks a flag, sets value 169 and opens menu 34.
                  if (this.cursorFlag >= 6) {
                     int firstUsed;
                     for (firstUsed = 0; firstUsed < 10 && ' ' == this.nameChars[firstUsed]; ++firstUsed) {
                     }

                     if (firstUsed != 10) {
                        for (int pos = 0; pos < 10; ++pos) {
                           this.setValue(pos + 36, this.nameChars[pos]);
                           if (' ' != this.nameChars[pos]) {
                              this.blankLabel = this.blankLabel + "" + this.nameChars[pos];
                           } else {
                              this.blankLabel = this.blankLabel + " ";
                           }
                        }
                     } else {
                        // A blank name is replaced by string 123, cut to 10 characters and padded
                        // with spaces (32) up to position 45.
                        this.blankLabel = this.getString(123);
                        int pos = 0;
                        int count = this.blankLabel.length() < 10 ? this.blankLabel.length() : 10;

                        for (; pos < count; ++pos) {
                           this.setValue(pos + 36, this.blankLabel.charAt(pos));
                        }

                        for (; pos < 10; ++pos) {
                           this.setValue(pos + 36, 32);
                        }
                     }

                     // Turns the chosen key code into a `charMap` entry; for example `lineCount` 0
                     // reads keyMap[0] = 81 and so charMap[6].
                     this.charIndex = charMap[keyMap[this.lineCount] - 75];

                     // The `charMap` value is replaced by its first position in `charCodes`; if it
                     // is not found the raw value is kept and used as an index below.
                     for (int pos = 0; pos < charCodes.length; ++pos) {
                        if (this.charIndex == charCodes[pos]) {
                           this.charIndex = pos;
                           break;
                        }
                     }

                     this.setValue(56, this.charIndex);
                     this.setValue(245, this.lastAction);
                     byte code;
                     // A `charCodes` entry of -1 or lower unlocks nothing; otherwise that bit of
                     // `flags` is set.
                     if ((code = charCodes[this.charIndex]) > -1 && !this.flags[code]) {
                        this.flags[code] = true;
                     }

                     // Repacks all 16 flags so value 31 mirrors the array; for example flags 0 and
                     // 3 set give 9.
                     int flagBits = 0;

                     for (int bit = 0; bit < this.flags.length; ++bit) {
                        if (this.flags[bit]) {
                           flagBits |= 1 << bit;
                        }
                     }

                     this.setValue(31, flagBits);
                     this.setValue(169, 1);
                     this.setValue(292, this.combo);
                     this.saveValues();
                     this.setScreen(34);
                  }
               }

               // Back steps the editor back one step; reaching step 0 returns the cursor to
               // position 0, and going below 0 leaves for menu 8.
               if (backPressed) {
                  backPressed = false;
                  --this.cursorFlag;
                  if (this.cursorFlag == 0) {
                     this.cooldown = 0;
                  }

                  if (this.cursorFlag < 0) {
                     this.setScreen(8);
                     return;
                  }
               }
            } else if (state != 60 && state != 61) {
               if (state == 9) {
                  this.advanceScroll();
                  // Back returns to menu 8 with returnState 9; the select handling below still
                  // runs in the same frame.
                  if (backPressed) {
                     this.hasSave = true;
                     this.returnState = 9;
                     backPressed = false;
                     this.setScreen(8);
                  }

                  if (selectPressed || softLeftPressed || key5Pressed) {
                     key5Pressed = false;
                     softLeftPressed = false;
                     selectPressed = false;
                     this.dialogFlag = false;
                     switch (this.itemColors[this.lineCount]) {
                        // Same music cycle as menu 19, except that turning it on plays sound 0
                        // instead of 2.
                        case 6: {
                           if (!this.inGame) {
                              this.inGame = true;
                              this.mode = 1;
                              this.playIndex(0);
                           } else if (this.mode == 1) {
                              this.mode = 2;
                              this.stopCurrent();
                           } else {
                              this.inGame = false;
                              this.stopCurrent();
                           }

                           this.setValue(3, this.mode);
                           this.saveValues();
                           String label = "";
                           if (!this.inGame) {
                              label = this.getString(11) + " " + this.getString(14);
                           } else if (this.mode == 1) {
                              label = this.getString(12);
                           } else if (this.mode == 2 || this.mode == 3) {
                              label = this.getString(13);
                           }

                           this.setItem(this.lineCount, label);
                           return;
                        }
                        case 13:
                        case 15:
                        case 68:
                           this.hasSave = true;
                           this.setScreen(this.itemColors[this.lineCount]);
                           break;
                        case 36:
                           this.hasSave = true;
                           // Phase 7 with returnState 8 makes state 36 return to menu 8.
                           this.phase = 7;
                           this.returnState = 8;
                           this.setScreen(this.itemColors[this.lineCount]);
                           return;
                        case 39:
                           // Asks via string 24; the positive answer opens 39, which resets the
                           // game, and the other returns to 9.
                           this.showMessageWithSeparator(this.getString(24), this.getString(1), this.getString(2), 39, 9, false, false, true, " ");
                           return;
                        default:
                           break;
                     }

                     return;
                  }
               } else if (state == 15) {
                  this.advanceScroll();
                  if (backPressed) {
                     this.hasSave = true;
                     this.returnState = 15;
                     backPressed = false;
                     this.setScreen(8);
                  }

                  if (selectPressed || softLeftPressed || key5Pressed) {
                     key5Pressed = false;
                     softLeftPressed = false;
                     selectPressed = false;
                     this.hasSave = true;
                     // Action 36 from this menu sets phase 7 and returnState 15, so back from 36
                     // comes here.
                     if (this.itemColors[this.lineCount] == 36) {
                        this.phase = 7;
                        this.returnState = 15;
                        this.setScreen(36);
                        return;
                     }

                     this.setScreen(this.itemColors[this.lineCount]);
                     return;
                  }
               } else if (state == 34) {
                  this.advanceScroll();
                  if (backPressed) {
                     this.hasSave = true;
                     this.returnState = 34;
                     backPressed = false;
                     this.setScreen(8);
                  }

                  if (selectPressed || softLeftPressed || key5Pressed) {
                     key5Pressed = false;
                     softLeftPressed = false;
                     selectPressed = false;
                     // Any action other than 47 is recorded in `keyCode`; 47 opens the shop with
                     // returnState 34.
                     if (this.itemColors[this.lineCount] != 47) {
                        this.keyCode = this.itemColors[this.lineCount];
                        // Action 45 resets the retry count and selects phase 4; once value 57 is
                        // set it goes straight to 48, otherwise the phase is changed to 7 and
                        // introduction screen 36 opens.
                        if (this.itemColors[this.lineCount] == 45) {
                           this.attemptCount = 0;
                           this.phase = 4;
                           this.keyCode = 45;
                           if (this.getValue(57) != 0) {
                              this.setScreen(48);
                              return;
                           }

                           this.lineCount = 0;
                           this.phase = 7;
                           this.returnState = 34;
                           this.setScreen(36);
                        }

                        // While value 57 is still 0, every action first shows introduction screen
                        // 36 with return to 34; afterwards it opens the screen named by `keyCode`.
                        if (this.getValue(57) == 0) {
                           this.returnState = this.itemColors[this.lineCount];
                           this.lineCount = 0;
                           this.phase = 7;
                           this.returnState = 34;
                           this.setScreen(36);
                           return;
                        }

                        if (this.keyCode == 45) {
                           this.setScreen(45);
                           return;
                        }

                        if (this.keyCode == 44) {
                           this.setScreen(44);
                           return;
                        }

                        if (this.keyCode == 46) {
                           this.setScreen(46);
                           return;
                        }

                        this.setScreen(this.keyCode);
                        return;
                     }

                     this.returnState = 34;
                     this.setScreen(47);
                     return;
                  }
               } else if (state == 47) {
                  // Both copies hold the index before this frame's move: one decides the move
                  // sound, the other the image and price rebuild.
                  int imageIndexBefore = this.levelIndex;
                  int soundIndexBefore = this.levelIndex;
                  if (leftPressed || key4Pressed) {
                     key4Pressed = false;
                     leftPressed = false;
                     --this.levelIndex;
                  }

                  if (rightPressed || key6Pressed) {
                     key6Pressed = false;
                     rightPressed = false;
                     ++this.levelIndex;
                  }

                  if (this.levelIndex < 0) {
                     this.levelIndex = 0;
                  } else if (this.levelIndex >= this.menuItems.length) {
                     this.levelIndex = this.menuItems.length - 1;
                  }

                  if (soundIndexBefore != this.levelIndex) {
                     this.playIndex(4);
                  }

                  if (imageIndexBefore != this.levelIndex) {
                     // The icon name is built from the one-based index; for example index 2 loads
                     // "GA03".
                     this.iconImage = this.loadImage("GA0" + (this.levelIndex + 1));
                     this.buildPriceMenu();
                  }

                  this.advanceScroll();
                  if (softLeftPressed || key5Pressed || selectPressed) {
                     selectPressed = false;
                     key5Pressed = false;
                     softLeftPressed = false;
                     System.gc();
                     int action = this.itemColors[this.lineCount];
                     // Prices are rebuilt for the selected entry just before paying: [0] clears
                     // the score fully, [1] is the price of one unit, [2] is used by action 63.
                     int[] prices = this.buildPriceMenu();
                     switch (action) {
                        case 62:
                           // Needs at least one unit's price and a nonzero score. If the full
                           // price is affordable the score is zeroed, otherwise whole units are
                           // bought: with 250 available and a unit price of 60, 4 units are taken
                           // off the score and 240 is paid, leaving 10.
                           if (this.bestScore2 >= prices[1] && this.scores[this.levelIndex] > 0) {
                              if (this.bestScore2 >= prices[0]) {
                                 this.bestScore2 -= prices[0];
                                 this.scores[this.levelIndex] = 0;
                              } else {
                                 int units = this.bestScore2 / prices[1];
                                 this.scores[this.levelIndex] -= units;
                                 this.bestScore2 -= units * prices[1];
                              }

                              this.playIndex(3);
                           }
                           break;
                        case 63:
                           // Action 63 zeroes the score and raises the bonus by one up to 3; the
                           // sound plays only if something was paid.
                           if (this.bestScore2 >= prices[2]) {
                              this.bestScore2 -= prices[2];
                              this.scores[this.levelIndex] = 0;
                              if (prices[2] > 0) {
                                 this.playIndex(3);
                              }

                              if (this.bonuses[this.levelIndex] < 3) {
                                 ++this.bonuses[this.levelIndex];
                              }
                           }
                           break;
                        default:
                           break;
                     }

                     this.buildPriceMenu();

                     // Scores, bonuses and the balance are saved after every purchase attempt,
                     // whether or not anything was bought.
                     for (int n = 0; n < this.scores.length; ++n) {
                        this.setValue(n + 15, this.scores[n]);
                     }

                     for (int n = 0; n < this.bonuses.length; ++n) {
                        this.setValue(n + 21, this.bonuses[n]);
                     }

                     this.setValue(244, this.bestScore2);
                     this.saveValues();
                  }

                  if (backPressed) {
                     this.lineCount = 0;
                     backPressed = false;
                     int nextScreen = 34;
                     // Back target: keyCode 45 or 73 return to 48, 44 to 44, and anything else to
                     // menu 34.
                     if (this.keyCode != 45 && this.keyCode != 73) {
                        if (this.keyCode == 44) {
                           nextScreen = 44;
                        }
                     } else {
                        nextScreen = 48;
                     }

                     boolean showWarning = false;
                     // If the balance is above 1000 while some score is above 30, string 230 is
                     // shown first; its answers lead on to the target or back to the shop.
                     if (this.bestScore2 > 1000) {
                        for (int n = 0; n < this.scores.length; ++n) {
                           if (this.scores[n] > 30) {
                              showWarning = true;
                           }
                        }
                     }

                     if (showWarning) {
                        this.dialogFlag = false;
                        this.showMessageWithSeparator(this.getString(230), this.getString(1), this.getString(2), nextScreen, 47, false, false, true, this.getString(70));
                        return;
                     }

                     this.setScreen(nextScreen);
                     return;
                  }
               } else if (state != 80 && state != 81 && state != 82 && state != 84 && state != 85 && state != 13 && state != 14 && state != 86) {
                  if (state == 35) {
                     this.renderer.update();
                     // Back returns to 66 with returnState 35.
                     if (backPressed) {
                        this.hasSave = true;
                        this.returnState = 35;
                        backPressed = false;
                        this.setScreen(66);
                     }

                     int previousLine = this.lineCount;
                     if (this.lineCount != previousLine) {
                        this.iconImage = this.loadImage("TH" + this.lineCount);
                        int top = this.titleHeight + this.lineHeight2 + this.iconImage.getHeight() + (this.iconImage.getHeight() >> 2) + (this.iconImage.getHeight() >> 3) + this.gap;
                        int boxHeight = this.height - this.lineHeight2 - this.titleHeight - this.lineHeight2 - this.iconImage.getHeight() - (this.iconImage.getHeight() >> 2) - (this.iconImage.getHeight() >> 3) - (this.gap << 1);
                        this.renderer.setTextBox(this.getString(90 + this.lineCount), this.sideMargin, top - (this.lineHeight >> 1), this.width - (this.sideMargin << 1), boxHeight + this.lineHeight, 16, -1, 1, 0, -1);
                        return;
                     }
                  } else if (state == 76) {
                     this.renderer.update();
                     // Any confirm moves on to the shop (47).
                     if (selectPressed || softLeftPressed || key5Pressed) {
                        key5Pressed = false;
                        softLeftPressed = false;
                        selectPressed = false;
                        this.setScreen(47);
                        return;
                     }
                  } else if (state == 30) {
                     this.advanceScroll();
                     // Select opens the screen given by the row's action.
                     if (selectPressed || softLeftPressed || key5Pressed) {
                        key5Pressed = false;
                        softLeftPressed = false;
                        selectPressed = false;
                        this.hasSave = true;
                        this.setScreen(this.itemColors[this.lineCount]);
                        return;
                     }
                  } else if (state == 70) {
                     this.renderer.update();
                     // Leaves on back, or after 140 frames unless layoutKind is 8; layoutKind 8
                     // returns to menu 8 and anything else goes to 71.
                     if (backPressed || this.layoutKind != 8 && this.pageIndex > 140) {
                        this.returnState = 72;
                        this.hasSave = true;
                        this.setScreen(this.layoutKind == 8 ? 8 : 71);
                        return;
                     }

                     // Select calls `refresh`, then opens 72 only if `hasBuyUrl` reports true.
                     if (selectPressed) {
                        this.refresh();
                        if (this.hasBuyUrl()) {
                           this.setScreen(72);
                           return;
                        }
                     }
                  } else if (state == 71) {
                     this.renderer.update();
                     this.advanceScroll();
                     // In demo mode input is ignored for the first 80 frames.
                     if (this.demoMode && this.pageIndex <= 80) {
                        return;
                     }

                     // Exits the application on back when `hasBuyUrl` is true, or once the frame
                     // count passes 80 in demo mode or 70 otherwise.
                     if (backPressed && this.hasBuyUrl() || this.pageIndex > (this.demoMode ? 80 : 70)) {
                        this.exitApp();
                        return;
                     }

                     if (selectPressed) {
                        this.refresh();
                        if (this.hasBuyUrl()) {
                           this.setScreen(72);
                        }
                     }
                  }
               } else {
                  // Text screens 13, 14 and 80 to 86 only wait for back: 13 returns to menu 8 and
                  // the others to 15.
                  this.renderer.update();
                  if (backPressed) {
                     this.hasSave = true;
                     backPressed = false;
                     if (state == 13) {
                        this.setScreen(8);
                        return;
                     }

                     this.setScreen(15);
                     return;
                  }
               }
            } else {
               this.renderer.update();
               // States 60 and 61 page through categories; left is checked first, so it wins when
               // both directions are held.
               int previousCategory = this.categoryIndex;
               if (!leftPressed && !key4Pressed) {
                  if (rightPressed || key6Pressed) {
                     key6Pressed = false;
                     rightPressed = false;
                     ++this.categoryIndex;
                  }
               } else {
                  key4Pressed = false;
                  leftPressed = false;
                  --this.categoryIndex;
               }

               if (this.categoryIndex < 0) {
                  this.categoryIndex = 0;
               }

               if (this.categoryIndex > this.availableFlags.length - 1) {
                  this.categoryIndex = this.availableFlags.length - 1;
               }

               if (previousCategory != this.categoryIndex) {
                  int i = 0;
                  // On a page change string 165 + index is split with a very large width limit,
                  // the first piece becomes the body and the second the caption. The body wraps to
                  // the width minus twice (sideMargin + lineHeight); for example 4 + 12 = 16, so
                  // 32 pixels narrower.
                  this.menuItems = this.wrapLines(this.getString(165 + this.categoryIndex), 80000, -1);
                  this.menuValues = this.wrapLines(this.menuItems[0], this.width - (this.sideMargin + this.lineHeight << 1), -1);
                  this.renderer.setCaption(this.menuItems[1]);
                  this.menuItems = null;
               }

               // Back returns to 66 and resets the page so the next visit starts on the first one.
               if (backPressed) {
                  backPressed = false;
                  this.setScreen(66);
                  this.categoryIndex = 0;
                  return;
               }
            }
         }
      } else {
         this.renderer.update();
         int previousLine = this.lineCount;
         // In list states 31 to 33, left and right move over the eight `itemOrder` positions,
         // clamped to 0 to 7, with sound 4 when the position changes.
         if (state == 31 || state == 32 || state == 33) {
            int lineBeforeMove = this.lineCount;
            if (key4Pressed || leftPressed) {
               int i = 0;
               --this.lineCount;
               this.refresh();
            }

            if (key6Pressed || rightPressed) {
               ++this.lineCount;
               this.refresh();
            }

            if (this.lineCount < 0) {
               this.lineCount = 0;
            }

            if (this.lineCount > itemOrder.length - 1) {
               this.lineCount = itemOrder.length - 1;
            }

            if (lineBeforeMove != this.lineCount) {
               this.playIndex(4);
            }
         }

         if (this.lineCount < 0) {
            this.lineCount = 0;
         }

         // `confirmed` is true when the item's flag bit is clear; in that case selection is
         // refused and string 150 replaces the caption.
         this.confirmed = !this.flags[itemOrder[this.lineCount]];
         if (state != 31 && state != 32 && state != 33) {
            if (this.lineCount != previousLine) {
               // States 44 to 46 build their text from row 33 + lineCount, while the flag check
               // above uses itemOrder[lineCount].
               this.menuItems = this.wrapRow(33 + this.lineCount, 8000, 8);
               this.bodyText = this.menuItems[1];
               this.renderer.setCaption(this.menuItems[2]);
               this.menuItems = this.wrapLines(this.menuItems[0], this.width - (this.sideMargin << 1), -1);
               if (this.confirmed) {
                  this.renderer.setCaption(this.getString(150));
               }
            }

            // An unlocked item plays sound 1 and opens 37 from state 45 or 48 from 44 and 46.
            if ((selectPressed || softLeftPressed || key5Pressed) && !this.confirmed) {
               key5Pressed = false;
               softLeftPressed = false;
               selectPressed = false;
               if (state != 45 && state != 44 && state != 46) {
                  this.setScreen(48);
                  return;
               }

               this.playIndex(1);
               this.hasSave = true;
               if (state == 45) {
                  this.setScreen(37);
                  return;
               }

               this.setScreen(48);
               return;
            }

            // Back from 45 goes to 56; 44 and 46 return to menu 34.
            if (backPressed) {
               backPressed = false;
               if (state == 45) {
                  this.setScreen(56);
                  return;
               }

               if (state != 44 && state != 46) {
                  this.setScreen(34);
                  return;
               }

               this.setScreen(34);
               return;
            }
         } else {
            if (this.lineCount != previousLine) {
               // States 31 to 33 take their text from row 33 + itemOrder[lineCount] and store that
               // item as `contract`; the title's first argument is 3 only when the item is
               // unlocked.
               this.menuItems = this.wrapRow(33 + itemOrder[this.lineCount], 8000, 8);
               this.bodyText = this.menuItems[1];
               this.contract = itemOrder[this.lineCount];
               this.renderer.setCaption(this.menuItems[2]);
               this.menuItems = this.wrapLines(this.menuItems[0], this.width - (this.sideMargin << 1), -1);
               if (this.confirmed) {
                  this.setTitle(-1, 5, -1, true);
                  this.renderer.setCaption(this.getString(150));
               } else {
                  this.setTitle(3, 5, -1, true);
               }
            }

            // Selecting an unlocked item records the list state in `keyCode` and the position in
            // `categoryIndex`, then opens 37.
            if ((selectPressed || softLeftPressed || key5Pressed) && !this.confirmed) {
               key5Pressed = false;
               softLeftPressed = false;
               selectPressed = false;
               this.keyCode = state;
               this.playIndex(1);
               this.hasSave = true;
               this.categoryIndex = this.lineCount;
               this.setScreen(37);
               return;
            }

            // Back from these lists returns to menu 8.
            if (backPressed) {
               backPressed = false;
               this.setScreen(8);
               return;
            }
         }
      }
   }
}
