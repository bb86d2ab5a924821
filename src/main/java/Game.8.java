/*
 * Runs the per-frame logic of a menu-driven game on top of AppContext. update() is called once per
 * frame: it bumps frameCounter, then branches on currentScreen, reads and clears the inherited key
 * flags, moves between screens with switchScreen and stores progress with setRecord and
 * saveRecords. A staged loading screen builds the scroller, seeds or restores saved data, and
 * reads colours, titles and sounds before handing off to the first menus. Shared fields such as
 * menuIndex, commandKeys, phase2, secondSlot and lastKey carry a choice from one screen to the
 * next, so where a screen exits to often depends on values an earlier screen left behind.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps all screen state in instance fields; the key flags, currentScreen, screen size and the
 * record, text, image and sound helpers are inherited from AppContext.
 */
public final class Game extends AppContext {
    /**
     * Together with mode, forms a three-step sound cycle (off, on with mode 1, on with mode 2,
     * back to off), and mode is persisted in record 3.
     */
    private boolean active;
    private int mode;
    /**
     * Six players created in loading phase 5, indexed 0 to 5 in the order they are loaded; update
     * plays them through selectSlot.
     */
    private MidiPlayer[] slots;
    /**
     * Screen that screen 7 switches to once more than four updates have passed there.
     */
    private int pendingScreen;
    private boolean needsRedraw;
    /**
     * Layout unit for large text; on screens 60 and 61 it is added to sideMargin before the wrap
     * width is computed.
     */
    public byte bigLineHeight;
    /**
     * Base layout unit: loading phase 3 copies it into topY and derives lineHeight2 from it.
     */
    public byte lineHeight;
    private int savedLevel;
    private int currentLevel;
    private Image backgroundImage;
    private Image iconImage;
    /**
     * Six colours read in order from resource C during loading phase 3.
     */
    private int[] colors = new int[6];
    /**
     * Incremented at the start of every update; loading resets it to zero after each step, and
     * splash, info and exit screens compare it against fixed limits as timeouts.
     */
    public int frameCounter;
    /**
     * Step counter for loading screen 4; it rises by one each time frameCounter passes the step
     * delay, and step 12 picks the next screen.
     */
    private int phase;
    /**
     * Set to one and a half times lineHeight in loading phase 3.
     */
    private int lineHeight2;
    private int topY;
    private int gapHeight;
    /**
     * 14 pixels, or 24 on screens wider than 330; text widths subtract it on both sides.
     */
    private int sideMargin;
    /**
     * Label whose presence, with hasText, lets a confirm press play slot 3 on menu screens.
     */
    private String firstText;
    /**
     * Label whose presence, with hasText, lets a back press play slot 5 on menu screens.
     */
    private String rightLabel;
    private boolean blink;
    /**
     * Gate for both key feedback sounds at the top of update.
     */
    private boolean hasText;
    /**
     * Position returned by addHighScore for a new entry; reset to -1 at load and when leaving
     * screen 21 or opening it from screen 66.
     */
    private int highlightIndex2;
    /**
     * Reused scratch array: it holds a text block split by loadTextBlock or wrapText, and on
     * screen 47 its length bounds counter2.
     */
    private String[] menuItems;
    private String[] wrappedLines;
    private String currentHint;
    /**
     * Action code per row of the current menu; commandKeys[menuIndex] is the chosen action.
     * Allocated with 16 slots in loading phase 3.
     */
    private int[] commandKeys;
    /**
     * Screen to go back to after a detour; when it is 34, screens 16 and 36 return to lastKey
     * instead.
     */
    private int secondSlot;
    /**
     * Set to false before most confirmation dialogs and true on screen 17 when it opens its
     * dialog.
     */
    private boolean confirmed;
    /**
     * Round view: started from screen 19, ticked on screen 11, and its images are released before
     * the exits from screens 16, 17 and 36.
     */
    private RaceView panel;
    /**
     * Scrolling text helper created in loading phase 0; most text screens call its update once per
     * frame.
     */
    private TextScroller bar;
    private int pendingScore;
    /**
     * Starts as AAA followed by nine underscores and takes emptyText when a new high score is
     * recorded.
     */
    private String playerName;
    private MIDlet midlet;
    /**
     * Round kind that steers screens 16, 17, 36 and 48: the values 0 to 1, 2, 3 to 6, 7 to 9 and
     * above 9 each take a different exit, and 4 also drives the dealStep loop.
     */
    private int phase2;
    /**
     * Screen last picked from menu 34 or from screens 31 to 33; later exits return to it, with 45
     * and 73 sent to 48 instead.
     */
    private int lastKey;
    /**
     * Sixteen flags kept as a bit mask in record 31, bit i holding flag i.
     */
    private boolean[] achievedFlags = new boolean[16];
    /**
     * Maps a position on screens 31 to 33 to an achievedFlags index and a text block offset;
     * position 2 reads entry 14.
     */
    private static final int[] cardIndexMap = {1, 9, 14, 10, 11, 12, 13, 15};
    /**
     * Three flags restored from the low three bits of record 30.
     */
    private boolean[] enabled = new boolean[3];
    /**
     * Restored from record 12.
     */
    private int coins;
    /**
     * Restored from record 13; screen 57 raises it by one per finished deal and ends the run once
     * it passes 69.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Five per-item counts saved in records 15 to 19; the shop on screen 47 lowers them or sets
     * them to zero.
     */
    private int[] ammo = new int[5];
    /**
     * Five values saved in records 21 to 25; each shop upgrade on screen 47 raises one by one,
     * stopping at 3.
     */
    private int[] baseRatings = new int[5];
    /**
     * Spent in the shop and saved in record 244; above 10000 it qualifies for the table on screen
     * 54.
     */
    private int bonusScore;
    private int cardType;
    /**
     * Restored from consecutive records starting at 75.
     */
    private int[] cellValues = new int[122];
    /**
     * Player name as a string built from inputBuffer, one character per position; screen 54
     * compares it with the stored high score names.
     */
    private String emptyText = "";
    private int cursor;
    /**
     * Ten name characters kept in records 36 to 45; a space marks an unused position.
     */
    private char[] inputBuffer = new char[10];
    /**
     * Saved in record 56; set during name entry and used as a counters index on screen 57.
     */
    private int charIndex;
    /**
     * Set on the card screens when the highlighted entry's achievedFlags flag is false; while set,
     * confirm is ignored and text 150 replaces the description.
     */
    private boolean hasDraw;
    /**
     * Together with awayMissing and fireHeld, lets screen 16 clear all three flags and busy on the
     * next confirm while the round is not finished.
     */
    private boolean hitTarget = false;
    private boolean awayMissing = false;
    private boolean fireHeld = false;
    /**
     * Starts as the identity order 0 to 3 and is passed to the panel when a round starts.
     */
    private int[] order = {0, 1, 2, 3};
    private int[] slotValues = new int[4];
    /**
     * Eight values between 75 and 82; subtracting 75 turns the chosen one into an index from 0 to
     * 7 into charValues.
     */
    private static final int[] letterOrder = {81, 78, 82, 80, 76, 75, 79, 77};
    /**
     * Only its length is used here, as the upper limit 7 for cardSelect on screens 60 and 61.
     */
    private boolean[] optionsFlags = new boolean[8];
    private static final byte[] cardCodes;
    private int[] bonusA = new int[8];
    private int[] bonusB = new int[8];
    private int[] columnCounts = new int[8];
    private int[] columnFlags = new int[8];
    private static final byte[] charValues;
    private int recordIndex;
    private int dealStep;
    /**
     * Eight by eight values restored from record 170 plus row times 8 plus column.
     */
    private int[][] grid = new int[8][8];
    /**
     * Six scores taken from the low 16 bits of records 274 to 279.
     */
    private int[] bestScores = new int[6];
    /**
     * Levels taken from the high bits of the first four of those records.
     */
    private int[] bestLevels = new int[4];
    private boolean doubled = false;
    /**
     * Eight counts restored from records 178 to 185; screen 57 raises two of them per finished
     * deal and writes them all back.
     */
    private int[] counters = new int[8];
    private boolean autoPlay = true;
    private int baseRank = 0;
    /**
     * Eight flags restored from the bits of record 265.
     */
    private boolean[] achievedFlags2 = new boolean[8];
    private int bufferLength = 0;
    private int bufferOffset = 0;
    private int counter = 0;
    /**
     * When set, confirm on screen 16 releases the panel images and goes to screen 37 instead of
     * continuing the deal.
     */
    private boolean finished = false;
    private boolean[] activeFlags = new boolean[4];
    /**
     * Step of name entry on screen 38: confirm moves it forward, skipping 3 and 4, and back moves
     * it one step down.
     */
    private byte menuState;
    /**
     * Item selected in the shop on screen 47, kept within the bounds of menuItems.
     */
    private int counter2;
    /**
     * Entries may be null; loading picks the first non-null one when the current index points at a
     * null entry.
     */
    private static String[] langCodes;
    /**
     * Set from an application property in loading phase 0; it changes the routes and timeouts of
     * screens 8, 16, 70 and 71.
     */
    private boolean hasExtraOption;
    /**
     * Counts confirm presses on screen 16 while hasExtraOption is set.
     */
    private int hintCount;
    /**
     * Decides how screen 70 ends: with 8 it only leaves on back and returns to the main menu, any
     * other value also times out and goes to 71.
     */
    private int nextState;
    /**
     * Edited name position on screen 38, kept between 0 and 9.
     */
    private int cursorCol;
    private int currentChar;
    /**
     * Characters offered during name entry, where the value 64 stands in for a space.
     */
    private static char[] alphabet;
    private int bonusCount;
    private int hitCount;
    private int detailIndex;
    public int difficultyLevel;
    private int highScore;
    private int bestScore;
    private boolean[] flagsG = new boolean[4];
    private int[] levelsSeen = new int[4];
    private boolean busy;
    /**
     * Highlighted row shared by every menu screen; updateMenuSelection moves it, and the shop,
     * card and name screens also use it as a plain index.
     */
    private int menuIndex;
    /**
     * Selected entry on screens 60 and 61, kept between 0 and 7.
     */
    private int cardSelect = 0;
    /**
     * Row remembered when leaving menus 8 and 66; leaving 66 with back sets it to 2.
     */
    private int defaultIndex = 0;

    /**
     * Runs one frame: it branches on currentScreen, and most branches return right after
     * switchScreen so that no other screen's code runs in the same update.
     */
    public final void update() {
        // Counted before any branch, so every timeout below is measured in calls to update.
        ++this.frameCounter;
        // Key feedback sounds on menu screens
        if ((firePressed || backPressed || selectPressed || selectAltPressed)
                && (currentScreen >= 8 && currentScreen != 11 && currentScreen != 19 && currentScreen != 37
                        && currentScreen != 47 && currentScreen != 71
                        || currentScreen == 47 && backPressed || currentScreen == 3 && getRecord(1) == 1)) {
            // Back plays slot 5 on screens above 8 other than 30, and confirm plays slot 3, each
            // only when labels are shown and the matching label is set; screen 8 itself never gets
            // the back sound.
            if (backPressed && currentScreen > 8 && currentScreen != 30 && this.hasText && this.rightLabel != "") {
                selectSlot(5);
            }
            if ((firePressed || selectPressed || selectAltPressed) && this.hasText && this.firstText != "") {
                selectSlot(3);
            }
        }
        // Screen 11 hosts the running panel; back stops sounds and returns to menu 19, and
        // anything else just advances the panel.
        if (currentScreen == 11) {
            if (backPressed) {
                backPressed = false;
                stopSounds();
                // buildMenu runs once before the screen change and again after it, and only the
                // second call passes true, when phase2 is 0 or 1.
                buildMenu(false);
                currentScreen = 19;
                if (this.phase2 == 1 || this.phase2 == 0) {
                    buildMenu(true);
                } else {
                    buildMenu(false);
                }
                return;
            }
            // Ticking twice per update advances the panel two steps per frame.
            panel.tick();
            panel.tick();
            return;
        }
        if (currentScreen == 19) {
            updateMenuSelection();
            if (firePressed || selectPressed || selectAltPressed) {
                selectAltPressed = false;
                selectPressed = false;
                firePressed = false;
                switch (this.commandKeys[this.menuIndex]) {
                    // Sound cycle: off turns on with mode 1 and plays slot 2, mode 1 moves to mode
                    // 2 and stops sounds, mode 2 turns off; turning off leaves mode at 2, so
                    // record 3 then holds 2.
                    case 6:
                        if (!active) {
                            active = true;
                            mode = 1;
                            selectSlot(2);
                        } else {
                            if (mode == 1) {
                                mode = 2;
                                stopSounds();
                            } else {
                                active = false;
                                stopSounds();
                            }
                        }
                        setRecord(3, mode);
                        saveRecords();
                        // The row label is rebuilt from texts: 11 and 14 joined by a space when
                        // off, 12 for mode 1, 13 for modes 2 and 3.
                        String str = "";
                        if (!active) {
                            str = new StringBuffer().append(getText(11)).append(" ")
                                    .append(getText(14)).toString();
                        } else if (mode == 1) {
                            str = getText(12);
                        } else if (mode == 2 || mode == 3) {
                            str = getText(13);
                        }
                        setMenuItemText(this.menuIndex, str);
                        return;
                    case 8:
                        switchScreen(this.commandKeys[this.menuIndex]);
                        return;
                    // Goes back to screen 11 by assigning currentScreen directly rather than
                    // through switchScreen, after playing slot 2 and setting the labels.
                    case 11:
                        selectSlot(2);
                        setLabels(-1, 17, -1, false);
                        currentScreen = this.commandKeys[this.menuIndex];
                        return;
                    // Hands the round its type, cursor and the shared arrays, with phase2 == 4 as
                    // the boolean argument; from then on the panel runs on screen 11.
                    case 53:
                        int temp = 0;
                        panel.startRound(this.phase2, this.cardType, this.cursor, this.ammo, this.baseRatings, this.order,
                                this.levelsSeen, this.slotValues, this.phase2 == 4,
                                this.activeFlags, this.flagsG);
                        currentScreen = 11;
                        return;
                    default:
                        return;
                }
            }
            return;
        }

        if (currentScreen == 16) {
            // With the extra option each confirm counts, and the sixth press (hintCount 6) goes to
            // screen 70 with nextState 11 before any other handling.
            if (this.hasExtraOption && (firePressed || selectPressed || selectAltPressed)) {
                this.hintCount++;
                if (this.hintCount > 5) {
                    this.needsRedraw = true;
                    this.nextState = 11;
                    switchScreen(70);
                    return;
                }
            }
            // phase2 2: confirm clears the round flags, resets menuIndex and opens a dialog that
            // accepts to screen 37 and backs out to 8.
            if (this.phase2 == 2) {
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    this.busy = false;
                    this.hitTarget = false;
                    this.awayMissing = false;
                    this.fireHeld = false;
                    this.menuIndex = 0;
                    layoutEntryDefault(getText(183), getText(1), getText(2), 37, 8, true, true,
                            false);
                }
                return;
            }
            // While the round is not finished, confirm only clears the three flags and busy; the
            // key flags are cleared here so the checks below do not see the press again.
            if ((this.hitTarget || this.awayMissing || this.fireHeld)
                    && !this.finished && (firePressed || selectPressed || selectAltPressed)) {
                selectAltPressed = false;
                selectPressed = false;
                firePressed = false;
                this.hitTarget = false;
                this.awayMissing = false;
                this.fireHeld = false;
                this.busy = false;
            }
            // phase2 3 to 6 continue the deal; the other values are handled in the else branch.
            if (this.phase2 > 2 && this.phase2 < 7) {
                if (firePressed || selectPressed || selectAltPressed) {
                    this.busy = false;
                    this.hitTarget = false;
                    this.awayMissing = false;
                    this.fireHeld = false;
                    // A finished round consumes finished, releases the panel images and goes to
                    // screen 37, leaving the key flags set.
                    if (this.finished) {
                        this.finished = false;
                        this.panel.releaseImages();
                        switchScreen(37);
                        return;
                    }

                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    // Every activeFlags entry is set to true before the next round.
                    for (int i = 0; i < this.activeFlags.length; ++i) {
                        this.activeFlags[i] = true;
                    }
                    // Reached from screen 45, dealStep counts rounds: from 0 the fourteenth return
                    // to screen 45 leaves it at 14, and the next confirm here plays slot 0 and
                    // goes to screen 58.
                    if (this.lastKey == 45) {
                        if (this.dealStep < 14) {
                            this.dealStep++;
                            this.menuIndex = 0;
                            this.autoPlay = true;
                            this.panel.releaseImages();
                            switchScreen(45);
                            return;
                        }
                        this.panel.releaseImages();
                        selectSlot(0);
                        switchScreen(58);
                        return;
                    }
                }
            } else {
                // phase2 7 to 9 go to screen 36; values above 9 mark record 57 and then return the
                // same way screen 36 does on back.
                if (this.phase2 >= 7) {
                    if (firePressed || selectPressed || selectAltPressed) {
                        selectAltPressed = false;
                        selectPressed = false;
                        firePressed = false;
                        if (this.phase2 > 9) {
                            setRecord(57, 1);
                            saveRecords();
                            this.panel.releaseImages();
                            // When secondSlot is 34 the exit is lastKey, except that 45 and 73 go
                            // to 48; otherwise it is secondSlot.
                            if (this.secondSlot == 34) {
                                if (this.lastKey != 45 && this.lastKey != 73) {
                                    switchScreen(this.lastKey);
                                } else {
                                    switchScreen(48);
                                }
                            } else {
                                switchScreen(this.secondSlot);
                            }
                        } else {
                            switchScreen(36);
                        }
                    }
                } else if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    selectSlot(0);
                    this.panel.releaseImages();
                    switchScreen(8);
                }
            }
            return;
        }

        // Only fire and select are handled here: with phase2 7 or more they open a dialog that
        // accepts to 36 and backs out to secondSlot, otherwise they return to the main menu.
        if (currentScreen == 17) {
            if (this.phase2 >= 7) {
                if (firePressed || selectPressed) {
                    selectPressed = false;
                    firePressed = false;
                    this.menuIndex = 0;
                    this.confirmed = true;
                    layoutEntryDefault(getText(116), getText(1),
                            getText(2), 36, this.secondSlot,
                            true, true, false);
                }
            } else if (firePressed || selectPressed) {
                selectPressed = false;
                firePressed = false;
                this.panel.releaseImages();
                switchScreen(8);
            }
            return;
        }

        if (currentScreen == 4) { // Loading, one step per phase
            // Each step waits until frameCounter passes the delay: an ordinary step takes three
            // updates and step 11 takes sixty-one, and steps with no block below only wait.
            int delay = 2;
            if (this.phase == 11) {
                delay = 60;
            }
            if (this.frameCounter > delay) {
                this.frameCounter = 0;
                if (this.phase == 0) {
                    // The scroller has to exist before any screen that calls bar.update is
                    // reached.
                    this.bar = new TextScroller(this);
                    Object temp = null;
                    this.hasExtraOption = false;
                    this.hintCount = 0;
                    try {
                        final String appProperty = midlet.getAppProperty("C2M-Demo");
                        // hasExtraOption is true when the property is absent or differs from the
                        // fixed value; if the lookup throws, the catch leaves it false.
                        this.hasExtraOption = (appProperty == null || appProperty.compareTo("LICENSE_KEY_PLACEHOLDER") != 0);
                    } catch (Throwable t) {}
                    for (int i = 0; i < this.flagsG.length; ++i) {
                        this.flagsG[i] = false;
                    }
                    this.highlightIndex2 = -1;
                    this.secondSlot = 0;
                    // playerName becomes AAA followed by nine underscores, twelve characters,
                    // because the loop runs for i from 1 to 9.
                    this.playerName = "AAA";
                    this.emptyText = "";
                    for (int i = 1; i < 10; ++i) {
                        this.playerName = new StringBuffer().append(this.playerName).append("_").toString();
                    }
                    // First run: default high score table, otherwise restore saved progress
                    if (getRecord(0) == 0) {
                        // Record 0 is set first, so the table is seeded only while it reads 0: ten
                        // entries from 100000 down to 10000 in steps of 10000, with names padded
                        // to ten characters.
                        setRecord(0, 1);
                        addHighScore(100000, "ALPHA     ", 0);
                        addHighScore(90000, "BRAVO     ", 0);
                        addHighScore(80000, "CHARLIE   ", 0);
                        addHighScore(70000, "DELTA     ", 0);
                        addHighScore(60000, "ECHO      ", 0);
                        addHighScore(50000, "FOXTROT   ", 0);
                        addHighScore(40000, "GOLF      ", 0);
                        addHighScore(30000, "HOTEL     ", 0);
                        addHighScore(20000, "INDIA     ", 0);
                        addHighScore(10000, "JULIET    ", 0);
                        setRecord(4, 1);
                        setRecord(57, 0);
                        setRecord(11, 0);
                        resetState(0);
                    } else {
                        // Each field below is read from a fixed record index, and the screens that
                        // change a field write it back to the same index, e.g. ammo at 15 to 19
                        // and baseRatings at 21 to 25.
                        this.coins = getRecord(12);
                        this.cursorX = getRecord(13);
                        this.cursorY = getRecord(14);
                        for (int i = 0; i < this.ammo.length; ++i) {
                            this.ammo[i] = getRecord(i + 15);
                        }
                        for (int i = 0; i < this.baseRatings.length; ++i) {
                            this.baseRatings[i] = getRecord(i + 21);
                        }
                        // Bit i of record 30 becomes enabled[i]; a value of 5 sets flags 0 and 2.
                        final int enabledBits = getRecord(30);
                        for (int i = 0; i < this.enabled.length; ++i) {
                            this.enabled[i] = ((enabledBits & 1 << i) != 0);
                        }
                        final int achievedBits = getRecord(31);
                        // The same unpacking gives sixteen flags from record 31, the mask that
                        // screen 38 rebuilds and writes back.
                        for (int i = 0; i < this.achievedFlags.length; ++i) {
                            this.achievedFlags[i] = ((achievedBits & 1 << i) != 0);
                        }
                        for (int i = 0; i < this.inputBuffer.length; ++i) {
                            this.inputBuffer[i] = (char) getRecord(i + 36);
                        }
                        for (int i = 0; i < this.cellValues.length; ++i) {
                            this.cellValues[i] = getRecord(i + 75);
                        }
                        for (int i = 0; i < this.bonusA.length; ++i) {
                            this.bonusA[i] = getRecord(i + 153);
                            this.bonusB[i] = getRecord(i + 161);
                            this.columnCounts[i] = getRecord(i + 472);
                            this.columnFlags[i] = getRecord(i + 480);
                        }
                        for (int row = 0; row < this.grid.length; ++row) {
                            for (int col = 0; col < this.grid[0].length; ++col) {
                                // Row 2, column 3 reads record 170 + 16 + 3 = 189.
                                this.grid[row][col] = getRecord(170 + (row << 3) + col);
                            }
                        }
                        for (int i = 0; i < this.counters.length; ++i) {
                            this.counters[i] = getRecord(i + 178);
                        }
                        this.charIndex = getRecord(56);
                        this.bonusScore = getRecord(244);
                        final int achievedBits2 = getRecord(265);
                        for (int i = 0; i < this.achievedFlags2.length; ++i) {
                            this.achievedFlags2[i] = ((achievedBits2 & 1 << i) != 0);
                        }
                        this.bufferOffset = getRecord(269);
                        this.counter = getRecord(270);
                        this.bufferLength = getRecord(267);
                        this.baseRank = getRecord(245);
                        // Low 16 bits: score, high 16 bits: level
                        for (int i = 0; i < this.bestScores.length; ++i) {
                            // For a packed value 0x00030064 the level is 3 and the score 100; only
                            // the first four records give a level because bestLevels has four
                            // entries.
                            final int packed = getRecord(i + 274);
                            if (i < 4) {
                                this.bestLevels[i] = packed >> 16;
                            }
                            this.bestScores[i] = (0xffff & packed);
                        }
                        this.difficultyLevel = getRecord(293);
                        this.highScore = getRecord(294);
                        this.bestScore = getRecord(295);
                        this.hitCount = getRecord(290);
                        this.bonusCount = getRecord(291);
                        this.detailIndex = getRecord(292);
                    }
                }

                // Text is loaded at step 2, before step 3 reads lineHeight to set topY and
                // lineHeight2.
                if (this.phase == 2) {
                    loadMessages(true);
                }

                if (this.phase == 3) {
                    this.commandKeys = new int[16];
                    // The six colours are read in order, so their order in resource C decides
                    // which index each one gets.
                    final DataReader reader = openResource("C");
                    this.colors[0] = reader.readInt();
                    this.colors[1] = reader.readInt();
                    this.colors[2] = reader.readInt();
                    this.colors[3] = reader.readInt();
                    this.colors[4] = reader.readInt();
                    this.colors[5] = reader.readInt();
                    setLabels(-1, -1, -1, true);
                    this.sideMargin = 14;
                    if (this.screenWidth > 330) {
                        this.sideMargin = 24;
                    }
                    this.topY = this.lineHeight;
                    // lineHeight 12 gives lineHeight2 12 + 6 = 18.
                    this.lineHeight2 = this.lineHeight + (this.lineHeight >> 1);
                }

                if (this.phase == 4) {
                    loadTitles();
                }

                // Load sounds
                if (this.phase == 5) {
                    // Slot indexes follow the load order, 0 through 5.
                    this.slots = new MidiPlayer[6];
                    this.slots[0] = loadSound("MMENU");
                    this.slots[1] = loadSound("MJINGLE");
                    this.slots[2] = loadSound("MINGAME");
                    this.slots[3] = loadSound("SSELECT");
                    this.slots[4] = loadSound("SMOVE");
                    this.slots[5] = loadSound("SBACK");
                }

                if (this.phase == 12) {
                    // Record 1 stays 0 until a choice is confirmed on screen 3; with no choice
                    // yet, savedLevel -1 tells screen 3 it is the first one.
                    if (getRecord(1) == 0) {
                        this.savedLevel = -1;
                        if (langCodes[this.currentLevel] == null) {
                            this.currentLevel = 0;
                            while (this.currentLevel < langCodes.length
                                    && langCodes[this.currentLevel] == null) {
                                this.currentLevel++;
                            }
                        }
                        // Returns before phase++, so phase stays at 12.
                        switchScreen(3);
                        return;
                    } else {
                        // Later launches reload the saved choice from record 2, load its texts and
                        // skip screen 3.
                        this.currentLevel = getRecord(2);
                        loadMessages(false);
                        switchScreen(6);
                    }
                }
                this.phase++;
            }

        } else if (currentScreen == 3) {
            updateMenuSelection();
            if (firePressed || selectPressed || selectAltPressed) {
                selectAltPressed = false;
                selectPressed = false;
                firePressed = false;
                this.needsRedraw = true;
                // The chosen action code becomes currentLevel and is saved in records 1 and 2
                // right away, so later launches skip this screen.
                this.currentLevel = this.commandKeys[this.menuIndex];
                setRecord(1, 1);
                setRecord(2, this.currentLevel);
                saveRecords();
                // On the first choice the flow continues to screen 6; a later change returns to
                // screen 9 with secondSlot 3.
                if (this.savedLevel == -1) {
                    this.savedLevel = this.currentLevel;
                    switchScreen(6);
                } else {
                    this.savedLevel = this.currentLevel;
                    this.secondSlot = 3;
                    switchScreen(9);
                }
                // loadMessages runs after switchScreen in the same update, using the new
                // currentLevel.
                loadMessages(false);
            }

            if (backPressed) {
                backPressed = false;
                // Back works only when a previous choice exists; it restores savedLevel and
                // returns to screen 9.
                if (this.savedLevel != -1) {
                    this.currentLevel = this.savedLevel;
                    this.secondSlot = 3;
                    switchScreen(9);
                    return;
                }
            }

        } else if (currentScreen == 1) {
            // Leaves after 150 updates, or at once on select; fire does not skip it.
            if (this.frameCounter > 150 || selectAltPressed || selectPressed) {
                switchScreen(2);
                return;
            }

        } else if (currentScreen == 2) {
            // A select press is ignored for the first 75 updates, and the screen ends on its own
            // after 150.
            if (this.frameCounter > 150
                    || (this.frameCounter > 75 && (selectAltPressed || selectPressed))) {
                switchScreen(4);
                return;
            }

        } else if (currentScreen == 6) {
            // Action 1 turns sound on and 2 turns it off; both continue to screen 5.
            updateMenuSelection();
            this.bar.update();
            if (firePressed || selectPressed || selectAltPressed) {
                selectAltPressed = false;
                selectPressed = false;
                firePressed = false;
                switch (this.commandKeys[this.menuIndex]) {
                    case 1:
                        this.active = true;
                        switchScreen(5);
                        return;

                    case 2:
                        this.active = false;
                        switchScreen(5);
                        return;
                }
            }

        } else if (currentScreen == 5) {
            if (selectAltPressed || selectPressed || this.frameCounter > 150) {
                // The background image reference is dropped before the main menu opens.
                this.backgroundImage = null;
                switchScreen(8);
                return;
            }

        } else if (currentScreen == 7) {
            if (this.frameCounter > 4) {
                switchScreen(this.pendingScreen);
                return;
            }

        } else if (currentScreen == 21) {
            // Back returns to screen 66, records 21 as the screen left, and clears the highlighted
            // entry.
            if (backPressed) {
                backPressed = false;
                this.needsRedraw = true;
                this.secondSlot = currentScreen;
                this.highlightIndex2 = -1;
                switchScreen(66);
                return;
            }

        } else if (currentScreen == 8) {
            updateMenuSelection();
            if (firePressed || selectPressed || selectAltPressed) {
                selectAltPressed = false;
                selectPressed = false;
                firePressed = false;
                // The row is remembered before the action runs so a later return can reuse it.
                defaultIndex = this.menuIndex;
                switch (this.commandKeys[this.menuIndex]) {
                    case 22:
                        // Opens a confirmation that accepts to screen 70 with the extra option or
                        // 71 without, and backs out to this menu; nextState 22 later makes screen
                        // 70 time out to 71.
                        this.confirmed = false;
                        this.nextState = 22;
                        layoutEntry(getText(26), getText(1), getText(2),
                                (this.hasExtraOption ? 70 : 71), currentScreen, false, false, true,
                                getText(4));
                        return;
                    case 33:
                        this.needsRedraw = true;
                        // phase2 2 makes screen 16 later take its dialog exit, and cardSelect
                        // starts again at 0.
                        this.phase2 = 2;
                        switchScreen(this.commandKeys[this.menuIndex]);
                        this.cardSelect = 0;
                        return;
                    case 34:
                        this.needsRedraw = true;
                        // Record 169 is set to 1 at the end of name entry on screen 38; while it
                        // is 0 this choice opens name entry, otherwise emptyText is rebuilt from
                        // records 36 to 45 first.
                        if (getRecord(169) == 0) {
                            switchScreen(38);
                        } else {
                            this.emptyText = "";
                            for (int i = 0; i < this.inputBuffer.length; ++i) {
                                this.inputBuffer[i] = (char) getRecord(i + 36);
                                if (' ' != this.inputBuffer[i]) {
                                    this.emptyText = new StringBuffer().append(this.emptyText).append("").append(this.inputBuffer[i]).toString();
                                } else {
                                    this.emptyText = new StringBuffer().append(this.emptyText).append(" ").toString();
                                }
                            }
                            switchScreen(this.commandKeys[this.menuIndex]);
                        }
                        return;
                    case 72:
                        // With the extra option this choice shows screen 70 with nextState 8,
                        // which only leaves on back; without it, a dialog shows getDetailsText and
                        // returns to menu 8.
                        this.confirmed = false;
                        if (this.hasExtraOption) {
                            this.needsRedraw = true;
                            this.nextState = 8;
                            switchScreen(70);
                            return;
                        }
                        layoutEntry(getText(202), getText(1), getText(2),
                                72, 8, false, false, true, getDetailsText());
                        return;
                    case 65:
                    case 66:
                    case 67:
                    case 13:
                    case 15:
                        this.needsRedraw = true;
                        switchScreen(this.commandKeys[this.menuIndex]);
                        return;
                    case 9:
                        this.needsRedraw = true;
                        switchScreen(this.commandKeys[this.menuIndex]);
                        return;
                }

            }

        } else if (currentScreen == 66) {
            updateMenuSelection();
            if (firePressed || selectPressed || selectAltPressed) {
                // secondSlot is set before the action so the target screen can return to 66.
                this.secondSlot = currentScreen;
                selectAltPressed = false;
                selectPressed = false;
                firePressed = false;
                defaultIndex = this.menuIndex;
                switch (this.commandKeys[this.menuIndex]) {
                    case 21:
                        this.needsRedraw = true;
                        this.highlightIndex2 = -1;
                        switchScreen(this.commandKeys[this.menuIndex]);
                        break;
                    case 35:
                    case 60:
                        this.needsRedraw = true;
                        switchScreen(this.commandKeys[this.menuIndex]);
                        break;
                    default:
                        break;
                }
            }
            // Back is checked after confirm, so if confirm already left, currentScreen is no
            // longer 66 and defaultIndex stays 0; otherwise it becomes 2.
            if (backPressed) {
                backPressed = false;
                this.secondSlot = 66;
                this.needsRedraw = true;
                defaultIndex = 0;
                if (currentScreen == 66) {
                    defaultIndex = 2;
                }
                switchScreen(8);
                return;
            }

        } else if (currentScreen != 31 && currentScreen != 32 && currentScreen != 33 && currentScreen != 44
                && currentScreen != 45 && currentScreen != 46) {
            // Screens 31 to 33 and 44 to 46 skip this chain and share the last branch of update.
            if (currentScreen == 36) {
                this.bar.update();
                // Confirm plays slot 2 and starts screen 11; back marks record 57 and returns by
                // the same rule screen 16 uses for phase2 above 9.
                if (firePressed || selectPressed) {
                    this.needsRedraw = true;
                    selectPressed = false;
                    firePressed = false;
                    selectSlot(2);
                    switchScreen(11);
                } else if (backPressed) {
                    this.needsRedraw = true;
                    setRecord(57, 1);
                    saveRecords();
                    backPressed = false;
                    this.panel.releaseImages();
                    if (this.secondSlot == 34) {
                        if (this.lastKey != 45 && this.lastKey != 73) {
                            if (this.lastKey != 44 && this.lastKey != 46) {
                                switchScreen(this.lastKey);
                            } else {
                                switchScreen(this.lastKey);
                            }
                        } else {
                            switchScreen(48);
                        }
                    } else {
                        switchScreen(this.secondSlot);
                    }
                }

            } else if (currentScreen == 48) {
                // Confirm goes to screen 56 for phase2 4 and 6, otherwise plays slot 1 and opens
                // 37; back returns to menu 34 only for phase2 3 to 6.
                updateScroll();
                if (firePressed || selectPressed) {
                    selectPressed = false;
                    firePressed = false;
                    this.needsRedraw = true;
                    if (this.phase2 != 4 && this.phase2 != 6) {
                        selectSlot(1);
                        switchScreen(37);
                    } else {
                        switchScreen(56);
                    }
                } else if (backPressed) {
                    backPressed = false;
                    if (this.phase2 == 4 || this.phase2 == 6 || this.phase2 == 3
                            || this.phase2 == 5) {
                        switchScreen(34);
                    }
                }

            } else if (currentScreen == 54) {
                if (firePressed || selectPressed) {
                    selectPressed = false;
                    firePressed = false;
                    int switched = 0;
                    // Only bonusScore above 10000 can enter the table; 10000 itself does not.
                    if (this.bonusScore > 10000) {
                        int isBetter = 1;
                        int existingIndex = -1;
                        // Look for an existing entry with the same name
                        for (int i = 0; i < 10; ++i) {
                            if (this.emptyText.compareTo(getHighScoreName(i, 0)) == 0) {
                                if (this.bonusScore > getHighScore(i, 0)) {
                                    existingIndex = i;
                                } else {
                                    isBetter = 0;
                                }
                            }
                        }
                        // Rebuild the table without the old entry
                        if (existingIndex > -1) {
                            // Names start empty, so the removed entry and any blank names are not
                            // added back after clearHighScores empties list 0.
                            final String[] names = new String[10];
                            final int[] scores = new int[10];
                            for (int i = 0; i < 10; ++i) {
                                names[i] = "";
                                if (i != existingIndex) {
                                    names[i] = getHighScoreName(i, 0);
                                    scores[i] = getHighScore(i, 0);
                                }
                            }
                            clearHighScores(0);
                            for (int i = 0; i < 10; ++i) {
                                if (names[i].compareTo("") != 0) {
                                    addHighScore(scores[i], names[i], 0);
                                }
                            }
                        }
                        // A recorded score is saved, its position is kept in highlightIndex2 and
                        // the flow goes to screen 21; otherwise it goes to menu 34.
                        if (isBetter != 0) {
                            switched = 1;
                            this.pendingScore = this.bonusScore;
                            this.playerName = this.emptyText;
                            this.highlightIndex2 = addHighScore(this.pendingScore, this.playerName, 0);
                            saveRecords();
                            switchScreen(21);
                        }
                    }
                    // phase2 4 calls resetState(2) whether or not a score was recorded.
                    if (this.phase2 == 4) {
                        resetState(2);
                    }
                    if (switched != 0) {
                        return;
                    }
                    switchScreen(34);
                    return;
                }

            } else if (currentScreen == 39) {
                // A one-frame screen: it sets the labels, calls resetState(0) and goes straight to
                // screen 9.
                setLabels(3, 5, -1, true);
                resetState(0);
                switchScreen(9);
                return;

            } else if (currentScreen == 58) {
                this.bar.update();
                if (firePressed || selectPressed) {
                    selectPressed = false;
                    firePressed = false;
                    // menuIndex 0 makes screen 57 start at its first step.
                    this.menuIndex = 0;
                    switchScreen(57);
                    return;
                }

            } else if (currentScreen == 57) {
                this.bar.update();
                if (firePressed || selectPressed) {
                    selectPressed = false;
                    firePressed = false;
                    // The first confirm only raises menuIndex to 1 and switches to screen 57
                    // again.
                    if (this.menuIndex == 0) {
                        this.menuIndex++;
                        switchScreen(57);
                        return;
                    }
                    // With phase2 4 the second confirm ends the deal: cursorX goes up, dealStep
                    // starts at 0 again, record 5 is set and the counters are saved.
                    if (this.menuIndex == 1 && this.phase2 == 4) {
                        this.cursorX++;
                        this.dealStep = 0;
                        setRecord(13, this.cursorX);
                        setRecord(5, 1);
                        // Both counters are raised, so when charIndex equals recordIndex that
                        // entry goes up by two.
                        this.counters[this.charIndex]++;
                        this.counters[this.recordIndex]++;
                        for (int i = 0; i < this.counters.length; ++i) {
                            setRecord(i + 178, this.counters[i]);
                        }
                        saveRecords();
                        // cursorX above 69 ends on screen 54: the step from 69 to 70 goes there,
                        // while 68 to 69 goes to screen 76.
                        if (this.cursorX > 69) {
                            switchScreen(54);
                            return;
                        }
                        switchScreen(76);
                        return;
                    }
                }

            } else if (currentScreen == 56) {
                this.bar.update();
                if (firePressed || selectPressed) {
                    selectPressed = false;
                    firePressed = false;
                    switchScreen(45);
                    return;
                }

                if (backPressed) {
                    backPressed = false;
                    switchScreen(48);
                    return;
                }

            } else if (currentScreen == 37) {
                // Only select and alternate select continue here; fire is ignored.
                updateScroll();
                if (selectAltPressed || selectPressed) {
                    selectPressed = false;
                    selectAltPressed = false;
                    selectSlot(2);
                    switchScreen(11);
                    return;
                }

            } else if (currentScreen == 38) {
                int temp = 0;
                // Name entry steps: 0 = letters, 1 = choice from letterOrder, 2 = baseRank, 5 = detailIndex
                if (this.menuState == 0) {
                    // Left and right move between the ten name positions, and the clamp below
                    // keeps cursorCol between 0 and 9.
                    if (leftPressed || leftAltPressed) {
                        leftAltPressed = false;
                        leftPressed = false;
                        this.cursorCol--;
                    }
                    if (rightPressed || rightAltPressed) {
                        rightAltPressed = false;
                        rightPressed = false;
                        this.cursorCol++;
                    }
                    if (this.cursorCol > 9) {
                        this.cursorCol = 9;
                    } else if (this.cursorCol < 0) {
                        this.cursorCol = 0;
                    }
                    // A space is shown as character 64 in the alphabet
                    this.currentChar = this.inputBuffer[this.cursorCol];
                    if (32 == this.currentChar) {
                        this.currentChar = 64;
                    }
                    int letter = 0;
                    // Finds the alphabet position of the current character, the last match
                    // winning; a character that is not in alphabet leaves letter at 0.
                    for (int i = 0; i < alphabet.length; ++i) {
                        if (this.currentChar == alphabet[i]) {
                            letter = i;
                        }
                    }
                    // Up and down step through alphabet and wrap around at both ends.
                    if (upPressed || upAltPressed) {
                        upAltPressed = false;
                        upPressed = false;
                        --letter;
                        if (letter < 0) {
                            letter = alphabet.length - 1;
                        }
                    }
                    if (downPressed || downAltPressed) {
                        downAltPressed = false;
                        downPressed = false;
                        ++letter;
                        if (letter > alphabet.length - 1) {
                            letter = 0;
                        }
                    }
                    this.currentChar = alphabet[letter];
                    // The placeholder 64 goes back into the buffer as a real space.
                    if (this.currentChar != 64) {
                        this.inputBuffer[this.cursorCol] = (char) this.currentChar;
                    } else {
                        this.inputBuffer[this.cursorCol] = ' ';
                    }
                }
                // Left and right choose one of the eight letterOrder entries, and a change resets
                // baseRank to 0.
                if (this.menuState == 1) {
                    final int menuIndex = this.menuIndex;
                    if (rightPressed || rightAltPressed) {
                        rightAltPressed = false;
                        rightPressed = false;
                        this.menuIndex++;
                    } else if (leftPressed || leftAltPressed) {
                        leftAltPressed = false;
                        leftPressed = false;
                        this.menuIndex--;
                    }
                    if (this.menuIndex > letterOrder.length - 1) {
                        this.menuIndex = letterOrder.length - 1;
                    }
                    if (this.menuIndex < 0) {
                        this.menuIndex = 0;
                    }
                    if (menuIndex != this.menuIndex) {
                        this.baseRank = 0;
                    }
                }
                // baseRank is kept between 0 and 5.
                if (this.menuState == 2) {
                    if (leftPressed || leftAltPressed) {
                        leftAltPressed = false;
                        leftPressed = false;
                        this.baseRank--;
                    }
                    if (rightPressed || rightAltPressed) {
                        rightAltPressed = false;
                        rightPressed = false;
                        this.baseRank++;
                    }
                    if (this.baseRank < 0) {
                        this.baseRank = 0;
                    }
                    if (this.baseRank > 5) {
                        this.baseRank = 5;
                    }
                }
                // detailIndex is kept between 0 and 2.
                if (this.menuState == 5) {
                    if (leftPressed || leftAltPressed) {
                        leftAltPressed = false;
                        leftPressed = false;
                        this.detailIndex--;
                    }
                    if (rightPressed || rightAltPressed) {
                        rightAltPressed = false;
                        rightPressed = false;
                        this.detailIndex++;
                    }
                    if (this.detailIndex < 0) {
                        this.detailIndex = 0;
                    }
                    if (this.detailIndex > 2) {
                        this.detailIndex = 2;
                    }
                }
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    // In step 0, confirm does nothing while all ten positions are spaces.
                    if (this.menuState == 0) {
                        int pos;
                        for (pos = 0; pos < 10 && ' ' == this.inputBuffer[pos]; ++pos) {}
                        if (pos == 10) {
                            return;
                        }
                    }
                    // Moving on from step 2 gives 3, which is raised to 5, so confirm never enters
                    // steps 3 and 4.
                    this.menuState++;
                    if (this.menuState == 3) {
                        this.menuState += 2;
                    }
                    if (this.menuState >= 6) {
                        int pos;
                        for (pos = 0; pos < 10 && ' ' == this.inputBuffer[pos]; ++pos) {}
                        // A name with any non-space character is stored as entered and appended to
                        // emptyText; a blank one is replaced by text 123.
                        if (pos != 10) {
                            for (int i = 0; i < 10; ++i) {
                                setRecord(i + 36, this.inputBuffer[i]);
                                if (' ' != this.inputBuffer[i]) {
                                    this.emptyText = new StringBuffer().append(this.emptyText).append("").append(this.inputBuffer[i]).toString();
                                } else {
                                    this.emptyText = new StringBuffer().append(this.emptyText).append(" ").toString();
                                }
                            }
                        } else {
                            // Blank name: store the default name padded with spaces
                            this.emptyText = getText(123);
                            // The fallback text is cut to ten characters and padded with code 32;
                            // a six-character text fills positions 6 to 9 with spaces.
                            int min = ((this.emptyText.length() < 10) ? this.emptyText.length() : 10);
                            for (pos = 0; pos < min; ++pos) {
                                setRecord(pos + 36, this.emptyText.charAt(pos));
                            }
                            while (pos < 10) {
                                setRecord(pos + 36, 32);
                                ++pos;
                            }
                        }
                        // letterOrder minus 75 indexes charValues, e.g. menuIndex 0 reads
                        // charValues[6]; that value is then replaced by its position in cardCodes
                        // when found, otherwise it stays as read.
                        this.charIndex = charValues[letterOrder[this.menuIndex] - 75];
                        for (int i = 0; i < cardCodes.length; ++i) {
                            if (this.charIndex == cardCodes[i]) {
                                this.charIndex = i;
                                break;
                            }
                        }
                        setRecord(56, this.charIndex);
                        setRecord(245, this.baseRank);
                        // A non-negative code marks that achievedFlags entry, and the mask is then
                        // rebuilt from all sixteen flags and stored in record 31.
                        final byte code = cardCodes[this.charIndex];
                        if (code > -1 && !this.achievedFlags[code]) {
                            this.achievedFlags[code] = true;
                        }
                        int achievedBits = 0;
                        for (int i = 0; i < this.achievedFlags.length; ++i) {
                            if (this.achievedFlags[i]) {
                                achievedBits |= 1 << i;
                            }
                        }
                        setRecord(31, achievedBits);
                        // Record 169 set to 1 makes the main menu skip name entry from now on.
                        setRecord(169, 1);
                        setRecord(292, this.detailIndex);
                        saveRecords();
                        switchScreen(34);
                    }
                }
                if (backPressed) {
                    backPressed = false;
                    // Back from step 1 resets cursorCol to the first position, and back from step
                    // 0 leaves for the main menu.
                    --this.menuState;
                    if (this.menuState == 0) {
                        this.cursorCol = 0;
                    }
                    if (this.menuState < 0) {
                        switchScreen(8);
                        return;
                    }
                }

            } else if (currentScreen == 60 || currentScreen == 61) {
                this.bar.update();
                // The old value is kept so the texts are reloaded only when the selection actually
                // moves.
                final int cardSelect = this.cardSelect;
                if (leftPressed || leftAltPressed) {
                    leftAltPressed = false;
                    leftPressed = false;
                    this.cardSelect--;
                } else if (rightPressed || rightAltPressed) {
                    rightAltPressed = false;
                    rightPressed = false;
                    this.cardSelect++;
                }
                if (this.cardSelect < 0) {
                    this.cardSelect = 0;
                }
                if (this.cardSelect > this.optionsFlags.length - 1) {
                    this.cardSelect = this.optionsFlags.length - 1;
                }
                if (cardSelect != this.cardSelect) {
                    int temp = 0;
                    // Text 165 + cardSelect is split with width 80000; part 0 is wrapped again to
                    // the screen and part 1 goes to the scroller.
                    this.menuItems = wrapText(getText(165 + this.cardSelect), 80000, 16, 0);
                    // + binds tighter than <<, so the width is screenWidth - 2 × (sideMargin +
                    // bigLineHeight): 240 - 2 × (14 + 12) = 188.
                    this.wrappedLines = wrapText(this.menuItems[0], this.screenWidth - (this.sideMargin + this.bigLineHeight << 1), 16, 0);
                    this.bar.setText(this.menuItems[1]);
                    this.menuItems = null;
                }
                if (backPressed) {
                    backPressed = false;
                    switchScreen(66);
                    this.cardSelect = 0;
                    return;
                }

            } else if (currentScreen == 9) {
                // Back records 9 in secondSlot and returns to the main menu.
                updateMenuSelection();
                if (backPressed) {
                    this.needsRedraw = true;
                    this.secondSlot = 9;
                    switchScreen(8);
                }
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    this.confirmed = false;
                    switch (this.commandKeys[this.menuIndex]) {
                        case 3:
                            this.needsRedraw = true;
                            switchScreen(3);
                            return;
                        // Same sound cycle as menu 19, except that turning sound on plays slot 0.
                        case 6:
                            if (!active) {
                                active = true;
                                mode = 1;
                                selectSlot(0);
                            } else if (mode == 1) {
                                mode = 2;
                                stopSounds();
                            } else {
                                active = false;
                                stopSounds();
                            }
                            setRecord(3, mode);
                            saveRecords();
                            String str = "";
                            if (!active) {
                                str = new StringBuffer().append(getText(11)).append(" ")
                                        .append(getText(14)).toString();
                            } else if (mode == 1) {
                                str = getText(12);
                            } else if (mode == 2 || mode == 3) {
                                str = getText(13);
                            }
                            setMenuItemText(this.menuIndex, str);
                            return;
                        case 13:
                        case 15:
                        case 68:
                            this.needsRedraw = true;
                            switchScreen(this.commandKeys[this.menuIndex]);
                            break;
                        // Opens screen 36 with phase2 7 and secondSlot 8, so its back exit returns
                        // to the main menu.
                        case 36:
                            this.needsRedraw = true;
                            this.phase2 = 7;
                            this.secondSlot = 8;
                            switchScreen(this.commandKeys[this.menuIndex]);
                            return;
                        case 39:
                            // Opens a confirmation that accepts to screen 39, which resets state,
                            // and backs out to 9.
                            layoutEntry(getText(24), getText(1), getText(2), 39, 9, false, false, true, " ");
                            return;
                        default:
                            break;
                    }
                    return;
                }

            } else if (currentScreen == 15) {
                updateMenuSelection();
                if (backPressed) {
                    this.needsRedraw = true;
                    this.secondSlot = 15;
                    backPressed = false;
                    switchScreen(8);
                }
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    this.needsRedraw = true;
                    // Choosing 36 sets phase2 7 and secondSlot 15 so screen 36 can return here;
                    // other choices switch directly.
                    if (this.commandKeys[this.menuIndex] == 36) {
                        this.phase2 = 7;
                        this.secondSlot = 15;
                        switchScreen(36);
                        return;
                    }
                    switchScreen(this.commandKeys[this.menuIndex]);
                    return;
                }

            } else if (currentScreen == 34) {
                updateMenuSelection();
                if (backPressed) {
                    this.needsRedraw = true;
                    this.secondSlot = 34;
                    backPressed = false;
                    switchScreen(8);
                }
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    // Every choice except 47 is remembered in lastKey; 47 opens the shop with
                    // secondSlot 34.
                    if (this.commandKeys[this.menuIndex] != 47) {
                        this.lastKey = this.commandKeys[this.menuIndex];
                        // Choosing 45 resets dealStep and sets phase2 4; with record 57 already
                        // set it goes straight to screen 48.
                        if (this.commandKeys[this.menuIndex] == 45) {
                            this.dealStep = 0;
                            this.phase2 = 4;
                            this.lastKey = 45;
                            if (getRecord(57) != 0) {
                                switchScreen(48);
                                return;
                            }
                            this.menuIndex = 0;
                            this.phase2 = 7;
                            this.secondSlot = 34;
                            switchScreen(36);
                        }
                        // While record 57 is 0, each choice goes through screen 36 with phase2 7
                        // and secondSlot 34; in update record 57 becomes 1 only on leaving screen
                        // 36 with back or screen 16 with phase2 above 9.
                        if (getRecord(57) == 0) {
                            this.secondSlot = this.commandKeys[this.menuIndex];
                            this.menuIndex = 0;
                            this.phase2 = 7;
                            this.secondSlot = 34;
                            switchScreen(36);
                            return;
                        }
                        // Once record 57 is set, the choice opens its screen directly.
                        if (this.lastKey == 45) {
                            switchScreen(45);
                            return;
                        }
                        if (this.lastKey == 44) {
                            switchScreen(44);
                            return;
                        }
                        if (this.lastKey == 46) {
                            switchScreen(46);
                            return;
                        }
                        switchScreen(this.lastKey);
                        return;
                    } else {
                        this.secondSlot = 34;
                        switchScreen(47);
                        return;
                    }
                }

            } else if (currentScreen == 47) {
                // The value before the move is kept twice: one copy decides whether slot 4 plays,
                // the other whether the icon is reloaded.
                final int previousItem = this.counter2;
                final int previousItemForSound = this.counter2;
                if (leftPressed || leftAltPressed) {
                    leftAltPressed = false;
                    leftPressed = false;
                    this.counter2--;
                }
                if (rightPressed || rightAltPressed) {
                    rightAltPressed = false;
                    rightPressed = false;
                    this.counter2++;
                }
                // counter2 stays within menuItems, so menuItems must hold the item list while this
                // screen is shown.
                if (this.counter2 < 0) {
                    this.counter2 = 0;
                } else if (this.counter2 >= this.menuItems.length) {
                    this.counter2 = this.menuItems.length - 1;
                }
                if (previousItemForSound != this.counter2) {
                    selectSlot(4);
                }
                if (previousItem != this.counter2) {
                    // The icon name adds one to the item: counter2 0 loads GA01 and counter2 4
                    // loads GA05.
                    this.iconImage = loadImage(new StringBuffer().append("GA0").append(this.counter2 + 1).toString());
                    getShopPrices();
                }
                updateMenuSelection();
                if (selectPressed || selectAltPressed || firePressed) {
                    firePressed = false;
                    selectAltPressed = false;
                    selectPressed = false;
                    System.gc();
                    final int action = this.commandKeys[this.menuIndex];
                    // Prices are taken for the current item: index 0 for clearing all of it, 1 per
                    // unit, 2 for the upgrade.
                    final int[] prices = getShopPrices();
                    switch (action) {
                        case 62:
                            // With bonusScore 250, prices[0] 400 and prices[1] 100, the full price
                            // is too high, so 2 units are bought: ammo drops by 2 and 50 is left.
                            if (this.bonusScore >= prices[1] && this.ammo[this.counter2] > 0) {
                                if (this.bonusScore >= prices[0]) {
                                    this.bonusScore -= prices[0];
                                    this.ammo[this.counter2] = 0;
                                } else {
                                    // Buy as many units as the money allows
                                    final int units = this.bonusScore / prices[1];
                                    this.ammo[this.counter2] -= units;
                                    this.bonusScore -= units * prices[1];
                                }
                                selectSlot(3);
                                break;
                            }
                            break;
                        case 63:
                            // The upgrade costs prices[2]; it also sets this item's ammo to 0,
                            // plays slot 3 only when the price is above 0, and raises baseRatings
                            // up to 3.
                            if (this.bonusScore >= prices[2]) {
                                this.bonusScore -= prices[2];
                                this.ammo[this.counter2] = 0;
                                if (prices[2] > 0) {
                                    selectSlot(3);
                                }
                                if (this.baseRatings[this.counter2] < 3) {
                                    this.baseRatings[this.counter2]++;
                                }
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    getShopPrices();
                    // Every confirm writes all ammo, baseRatings and bonusScore records and saves
                    // them, whether or not a purchase happened.
                    for (int i = 0; i < this.ammo.length; ++i) {
                        setRecord(i + 15, this.ammo[i]);
                    }
                    for (int i = 0; i < this.baseRatings.length; ++i) {
                        setRecord(i + 21, this.baseRatings[i]);
                    }
                    setRecord(244, this.bonusScore);
                    saveRecords();
                }

                if (backPressed) {
                    this.menuIndex = 0;
                    backPressed = false;
                    // Back goes to menu 34 by default, to 48 when lastKey is 45 or 73, and to 44
                    // when it is 44.
                    int target = 34;
                    if (this.lastKey != 45 && this.lastKey != 73) {
                        if (this.lastKey == 44) {
                            target = 44;
                        }
                    } else {
                        target = 48;
                    }
                    int warn = 0;
                    // With more than 1000 left and any item's ammo above 30, a dialog (text 231)
                    // asks first, accepting to that target and backing out to the shop.
                    if (this.bonusScore > 1000) {
                        for (int i = 0; i < this.ammo.length; ++i) {
                            if (this.ammo[i] > 30) {
                                warn = 1;
                            }
                        }
                    }
                    if (warn != 0) {
                        this.confirmed = false;
                        layoutEntry(getText(231), getText(1), getText(2), target,
                                47, false, false, true, getText(70));
                        return;
                    }
                    switchScreen(target);
                    return;
                }

            } else if (currentScreen != 80 && currentScreen != 81 && currentScreen != 82 && currentScreen != 84
                    && currentScreen != 85 && currentScreen != 13 && currentScreen != 14 && currentScreen != 86) {
                // Screen 35 scrolls its text, and back records 35 in secondSlot and returns to 66.
                if (currentScreen == 35) {
                    this.bar.update();
                    if (backPressed) {
                        this.needsRedraw = true;
                        this.secondSlot = 35;
                        backPressed = false;
                        switchScreen(66);
                    }
                    final int previousIndex = this.menuIndex;
                    if (this.menuIndex != previousIndex) {
                        this.iconImage = loadImage(new StringBuffer().append("TH").append(this.menuIndex).toString());
                        int textTop = this.topY + this.lineHeight2 + this.iconImage.getHeight() + (this.iconImage.getHeight() >> 2)
                                + (this.iconImage.getHeight() >> 3) + this.lineHeight;
                        int textHeight = this.screenHeight - this.lineHeight2 - this.topY - this.lineHeight2 - this.iconImage.getHeight()
                                - (this.iconImage.getHeight() >> 2) - (this.iconImage.getHeight() >> 3) - (this.lineHeight << 1);
                        this.bar.configure(getText(90 + this.menuIndex), this.sideMargin, textTop - (this.bigLineHeight >> 1),
                                this.screenWidth - (this.sideMargin << 1), textHeight + this.bigLineHeight, 16, 0, 1, 0, -1);
                        return;
                    }
                } else if (currentScreen == 76) {
                    this.bar.update();
                    // Any confirm leaves for the shop on screen 47.
                    if (firePressed || selectPressed || selectAltPressed) {
                        selectAltPressed = false;
                        selectPressed = false;
                        firePressed = false;
                        switchScreen(47);
                        return;
                    }
                } else if (currentScreen == 30) {
                    // Confirm switches to the highlighted row's action code.
                    updateMenuSelection();
                    if (firePressed || selectPressed || selectAltPressed) {
                        selectAltPressed = false;
                        selectPressed = false;
                        firePressed = false;
                        this.needsRedraw = true;
                        switchScreen(this.commandKeys[this.menuIndex]);
                        return;
                    }
                } else if (currentScreen == 70) {
                    this.bar.update();
                    // Back always leaves; with nextState other than 8 the screen also times out
                    // after 140 updates, and leaving goes to 8 only when nextState is 8, otherwise
                    // to 71.
                    if (backPressed || (this.nextState != 8 && this.frameCounter > 140)) {
                        this.secondSlot = 72;
                        this.needsRedraw = true;
                        switchScreen((this.nextState == 8) ? 8 : 71);
                        return;
                    }
                    // Fire goes on to screen 72 only when isActionAccepted agrees, after
                    // clearKeys.
                    if (firePressed) {
                        clearKeys();
                        if (isActionAccepted()) {
                            switchScreen(72);
                            return;
                        }
                    }
                } else if (currentScreen == 71) {
                    this.bar.update();
                    updateMenuSelection();
                    // With the extra option, input is ignored until frame 80 has passed; without
                    // it, back with an accepted action or more than 70 updates quits, and fire
                    // with an accepted action opens screen 72.
                    if (!this.hasExtraOption || this.frameCounter > 80) {
                        if ((backPressed && isActionAccepted()) || this.frameCounter > (this.hasExtraOption ? 80 : 70)) {
                            quit();
                            return;
                        }
                        if (firePressed) {
                            clearKeys();
                            if (isActionAccepted()) {
                                switchScreen(72);
                            }
                        }
                    }
                }

            } else {
                // Screens 13, 14 and 80 to 86 only scroll text; back returns to the main menu from
                // 13 and to screen 15 from the others.
                this.bar.update();
                if (backPressed) {
                    this.needsRedraw = true;
                    if (currentScreen == 13) {
                        switchScreen(8);
                        return;
                    }
                    switchScreen(15);
                    return;
                }
            }

        } else { // Screens 31-33 and 44-46
            // The old row is kept so the texts are reloaded only when menuIndex changes in this
            // update.
            this.bar.update();
            final int previousIndex = this.menuIndex;
            // Only screens 31 to 33 move the selection, within the eight cardIndexMap positions,
            // playing slot 4 when it moves.
            if (currentScreen == 31 || currentScreen == 32 || currentScreen == 33) {
                final int beforeMove = this.menuIndex;
                if (leftAltPressed || leftPressed) {
                    int temp = 0;
                    this.menuIndex--;
                    clearKeys();
                }
                if (rightAltPressed || rightPressed) {
                    this.menuIndex++;
                    clearKeys();
                }
                if (this.menuIndex < 0) {
                    this.menuIndex = 0;
                }
                if (this.menuIndex > cardIndexMap.length - 1) {
                    this.menuIndex = cardIndexMap.length - 1;
                }
                if (beforeMove != this.menuIndex) {
                    selectSlot(4);
                }
            }
            if (this.menuIndex < 0) {
                this.menuIndex = 0;
            }
            if (currentScreen == 45) {
                int temp = 0;
                if (!this.doubled) {}
            } else {
                // Every screen except 45 sets hasDraw when the achievedFlags entry mapped from the
                // current row is false; such an entry cannot be confirmed.
                this.hasDraw = !this.achievedFlags[cardIndexMap[this.menuIndex]];
            }
            if (currentScreen != 31 && currentScreen != 32 && currentScreen != 33) {
                if (this.menuIndex != previousIndex) {
                    // Screens 44 to 46 use block 33 + menuIndex: part 1 becomes the hint, part 2
                    // the scroller text, and part 0 is wrapped to the screen width.
                    this.menuItems = loadTextBlock(33 + this.menuIndex, 8000, 8);
                    this.currentHint = this.menuItems[1];
                    this.bar.setText(this.menuItems[2]);
                    this.menuItems = wrapText(this.menuItems[0], this.screenWidth - (this.sideMargin << 1), 16, 0);
                    if (this.hasDraw) {
                        this.bar.setText(getText(150));
                    }
                }
                // Confirm plays slot 1 and goes to 37 from screen 45 and to 48 from 44 and 46;
                // back goes to 56 from 45 and to menu 34 otherwise.
                if ((firePressed || selectPressed || selectAltPressed) && !this.hasDraw) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    if (currentScreen != 45 && currentScreen != 44 && currentScreen != 46) {
                        switchScreen(48);
                        return;
                    }
                    selectSlot(1);
                    this.needsRedraw = true;
                    if (currentScreen == 45) {
                        switchScreen(37);
                        return;
                    }
                    switchScreen(48);
                    return;
                }
                if (backPressed) {
                    backPressed = false;
                    if (currentScreen == 45) {
                        switchScreen(56);
                        return;
                    }
                    if (currentScreen != 44 && currentScreen != 46) {
                        switchScreen(34);
                        return;
                    }
                    switchScreen(34);
                    return;
                }
            } else {
                if (this.menuIndex != previousIndex) {
                    // Screens 31 to 33 index through cardIndexMap: position 2 loads block 33 + 14
                    // = 47 and sets cardType 14.
                    this.menuItems = loadTextBlock(33 + cardIndexMap[this.menuIndex], 8000, 8);
                    this.currentHint = this.menuItems[1];
                    this.cardType = cardIndexMap[this.menuIndex];
                    this.bar.setText(this.menuItems[2]);
                    this.menuItems = wrapText(this.menuItems[0], this.screenWidth - (this.sideMargin << 1), 16, 0);
                    // When hasDraw is set, the left label is hidden and text 150 replaces the
                    // description.
                    if (this.hasDraw) {
                        setLabels(-1, 5, -1, true);
                        this.bar.setText(getText(150));
                    } else {
                        setLabels(3, 5, -1, true);
                    }
                }
                // Confirm remembers this screen in lastKey and the row in cardSelect, plays slot 1
                // and opens screen 37; back returns to the main menu.
                if ((firePressed || selectPressed || selectAltPressed) && !this.hasDraw) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    this.lastKey = currentScreen;
                    selectSlot(1);
                    this.needsRedraw = true;
                    this.cardSelect = this.menuIndex;
                    switchScreen(37);
                    return;
                }
                if (backPressed) {
                    backPressed = false;
                    switchScreen(8);
                    return;
                }
            }
        }
    }

}
