/*
 * Prepares each screen of a canvas game whenever the game switches state. initGame(state) records
 * the new state and drops the previous screen's images and texts. It then reloads the images the
 * new screen needs and builds that screen's texts, menus and board. Most of the work serves the
 * competition screens: byte grids of pairings are scanned by level to list a round (state 56), to
 * simulate and score the other pairings and total the player's earnings (state 57), and to lay out
 * a match that is either replayed from lookupTable or dealt at random (state 37, which hands over
 * to 11). All data lives in instance fields shared with the rest of the canvas, and several states
 * end by calling initGame again, so the order of states 1, 2, 4, 37, 11, 56, 57 and 54 matters.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field below lives longer than one screen. initGame reads values left by earlier states
 * (level, charIndex, attemptCount, phase, the score arrays) and rewrites them for the next one, so
 * changing how one state uses a field can change what another state shows.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Filled in state 6 from getSetting(3). A stored 0 is replaced by 1, and that 1 is written
     * back through setStat(3, ...).
     */
    private int startSetting;
    /**
     * Receives the state that was asked for when a pending hasSave sends initGame to state 7
     * instead.
     */
    private int pendingState;
    /**
     * Set on entry to any state of 8 or more except 16. The next initGame call then keeps its
     * argument in pendingState, shows state 7 and clears the flag. Example: after initGame(8), a call to
     * initGame(37) leaves pendingState = 37 and gameState = 7.
     */
    private boolean hasSave;
    /**
     * Copied into gap at every full entry, and used in several layout heights and offsets below.
     */
    public byte lineHeight;
    private byte gap;
    private Image mainImage;
    private Image iconImage;
    private Image cardsImage;
    private Image backgroundImage;
    private Image frameImage;
    /**
     * Reset to 0 at every entry and added to several nextRandom arguments, so those rolls start
     * from the same offset on each screen.
     */
    public int randomSeed;
    private int initStep;
    /**
     * Base line height for the title and footer areas. Half of it and a third of it are taken off
     * the frame height to get titleHeight.
     */
    private int lineHeight2;
    /**
     * Vertical space above the content area. Example: a 40-pixel frame image with lineHeight2 = 18
     * gives 40 - 9 - 6 = 25. With no frame image it is 18 / 3 = 6.
     */
    private int titleHeight;
    private int textOffset;
    private int sideMargin;
    private boolean showFooter;
    private String[] menuItems;
    private String[] menuValues;
    private String bodyText;
    /**
     * Holds one code per menu entry, at the same index as the label passed to initLayout. It must
     * already be allocated and long enough, because state 8 writes up to eight entries.
     */
    private int[] itemColors;
    /**
     * State 8 sets it to 8. State 66 restores menuSelection only when it was not reached from
     * state 8.
     */
    private int returnState;
    private MenuRenderer renderer;
    private boolean dirty;
    /**
     * Created on first need and then reused. State 11 reconfigures an existing board only in
     * phases 0, 2 and 7 or above.
     */
    private Bundle boardView;
    private MIDlet midlet;
    /**
     * Chooses which kind of match state 37 builds and whether cellTexts survives a screen change
     * (phase 2). In state 36 it also chooses the help text.
     */
    private int phase;
    private boolean helpShown;
    private int keyCode;
    /**
     * One flag per event id, 16 in all. Indexes come from charCodes and itemOrder, and the whole
     * set is saved as a bitmask under stat 31.
     */
    private boolean[] flags = new boolean[16];
    /**
     * Maps categoryIndex to an event id. The id gives both the string group 33 + id and the
     * contract value, and every entry stays below the 16 slots of flags.
     */
    private static final int[] itemOrder = {1, 9, 14, 10, 11, 12, 13, 15};
    /**
     * Picks the grid in use: up to 55 rotationTable, 56 to 61 kickTable, 62 to 65 tableC, above 65
     * floorTable. Within a grid it also picks the round and the cell being searched for.
     */
    private int level;
    /**
     * Five values capped at 100 after each scored round and saved under stats 15 to 19.
     */
    private int[] scores = new int[5];
    private int[] bonuses = new int[5];
    private int bestScore2;
    private int lastScore;
    private int bonusPoints2;
    private int contract;
    private String[] cardNames;
    private int[] cardValues;
    private String blankLabel = "";
    /**
     * Seat whose cell is left blank for the player's own choice. activeBid is written into
     * cellValues at this seat before each board configure.
     */
    private int currentSeat;
    /**
     * The player's own entry. It is compared with each pairing's home and away entries and looked
     * up in charCodes.
     */
    private int charIndex;
    /**
     * Rows of per-seat text: row 0 the seat label, row 1 the seat order, row 2 the rank or card
     * name, row 3 the card name in the four-row layout. It is kept across a screen change only in
     * phase 2.
     */
    private String[][] cellTexts;
    private int activeBid;
    private boolean confirmed;
    /**
     * Seat order per column. The replay copies it from lookupTable column 2, and the random deal
     * resets it to 0..3.
     */
    private int[] slotOrder = {0, 1, 2, 3};
    private int[] cellValues = new int[4];
    private String[] cs = new String[4];
    private int baseIndex = 0;
    private int[] itemSlots = new int[4];
    private int[] altSlots = new int[4];
    /**
     * rotationTable, kickTable, tableC and floorTable are square byte grids. A cell holds the
     * sequence number of the pairing of its row entry against its column entry, and the rounds are
     * read off those numbers.
     */
    private static final byte[][] rotationTable;
    private static final byte[][] kickTable;
    private static final byte[][] tableC;
    private static final byte[][] floorTable;
    /**
     * One code per entry. Its position within charMap gives the entry's name string (75 +
     * position), and as an event id it selects a flag in flags.
     */
    private static final byte[] charCodes;
    /**
     * Compared between home and away, with a random bonus added to the home side, to decide which
     * side of a simulated pairing gets the larger score.
     */
    private static final byte[] pieceColors;
    private int[] costs = new int[8];
    private int[] colTotals = new int[8];
    private int[] countsA = new int[8];
    private int[] colMarks = new int[8];
    private int leftTotal = 0;
    private int dropDelay = 0;
    private int lastLeftTotal = 0;
    private int clearDelay = 0;
    /**
     * Ordered list of codes. The index of a matching code picks both the name string and the block
     * of eight card indexes that belongs to an entry.
     */
    private static final byte[] charMap;
    /**
     * Replay script read four rows per round. Columns 0 and 1 give the seat (picked by column),
     * column 2 the seat order and column 3 the card rank. Rows 0 to 51 cover rounds 0 to 12, and
     * rows 52 to 59 set up the two extra rounds.
     */
    private static final byte[][] lookupTable;
    /**
     * The opponent entry of the player's current pairing, also swapped in temporarily while other
     * pairings are scored.
     */
    private int lastIndex;
    /**
     * Replay round counter. Values 0 to 12 play scripted rounds, 13 and 14 play the two built
     * rounds, and in states 56 and 45 a nonzero value means a match is under way.
     */
    private int attemptCount;
    /**
     * Column (0 or 1) of lookupTable that gives the seat, drawn from nextRandom(2) when a
     * rotationTable pairing is found.
     */
    private int column;
    /**
     * Per-card values indexed as entry position * 8 + card offset. The greedy pick compares them,
     * and they feed the round bonus in state 57.
     */
    private int[] boardCells = new int[78];
    private int[] cardOwners = new int[4];
    /**
     * Values saved under stats 170 + row * 8 + col. At levels 62, 65 and 66 it is replaced by a
     * zeroed 4 x 4 grid, which keeps the stride of 8 in the stat numbers.
     */
    private int[][] gridValues = new int[8][8];
    /**
     * Maps kickTable row and column indexes to entries for levels 56 to 61. It also feeds
     * selectGreedy at level 62.
     */
    private int[] bonusValues = new int[6];
    /**
     * Maps tableC and floorTable indexes to entries for levels above 61. It is rebuilt by
     * selectGreedy at levels 62, 65 and 66.
     */
    private int[] groupOf = new int[4];
    private boolean declarerIsPlayer = false;
    /**
     * Scores of the listed pairings, indexed by display order: row 0 the left side, row 1 the
     * right side.
     */
    private int[][] pairScores = new int[2][4];
    private int[] cardRanks = new int[4];
    private String[] labels = new String[7];
    private String[] labelValues = new String[7];
    private int[] bonusB = new int[7];
    private int[] bonusA = new int[7];
    private int[] lineLengths = new int[8];
    private int focusIndex = -1;
    private boolean autoPlay = true;
    private int lastAction = 0;
    /**
     * Eight one-time awards. Each is appended to achievementLog when first earned and saved as a
     * bitmask under stat 265.
     */
    private boolean[] achievements = new boolean[8];
    private int[] bidRanks = new int[4];
    private int[] secondBidRanks = new int[4];
    private int moveCount = 0;
    private int score = 0;
    private int comboCount = 0;
    private int totalPoints = 0;
    private int bonusMultiplier = 0;
    private String eventLog = "";
    private String achievementLog = "";
    private boolean bidDone = false;
    private boolean[] isAvailable = new boolean[4];
    /**
     * Starts at 4 and is replaced by 12 at the first full entry; passed to initLayout as its
     * soft-key argument.
     */
    private byte defaultSoftKey = 4;
    /**
     * Starts at 0 and is replaced by 16 at the first full entry; passed to initLayout with every
     * menu.
     */
    private byte alignment2 = 0;
    /**
     * Element 0 is the language used to build the application property name in state 2. It is
     * replaced by "en-US" when that property is missing or empty.
     */
    private static String[] languageCode;
    private boolean demoMode;
    private int[] lastBids = new int[4];
    private int playStep;
    private int lowScoreCount;
    public int difficulty;
    /**
     * Counts rounds whose bonus was 2 or less. State 37 lowers difficulty once it passes 2, then
     * resets it.
     */
    private int extraA;
    /**
     * Counts rounds whose bonus was above 12. State 37 raises difficulty once it passes 2, then
     * resets it.
     */
    private int extraB;
    private boolean[] loadedFlags = new boolean[4];
    private int[] rewards = new int[4];
    private ActionController controller;
    private boolean controllerActivated;
    private int timer;
    /**
     * In state 57, 0 is the round results page and 1 the earnings summary. In the menus it is the
     * entry to preselect.
     */
    private int pageIndex;
    private int categoryIndex = 0;
    private int menuSelection = 0;

    // Switches to the given screen state and prepares its resources and texts.
    private void initGame(int state) {
        // redraw stays false while the fields are rebuilt. It is set true only by the hasSave exit
        // and by the normal end of the call.
        redraw = false;
        gameState = state;
        System.gc();
        randomSeed = 0;
        // A pending hasSave turns this call into state 7 and keeps the requested state in pendingState.
        // None of the resources are released on this path.
        if (hasSave) {
            hasSave = false;
            pendingState = state;
            setTitle(-1, -1, 8, true);
            gameState = 7;
            showFooter = true;
            dirty = true;
            redraw = true;
            return;
        }
        // These two values only take effect on full entries, so the first menu laid out after
        // startup already uses them.
        defaultSoftKey = 12;
        alignment2 = 16;
        gap = lineHeight;
        // All image references are dropped before the garbage collection and pause below, so the
        // previous screen's images can be reclaimed before new ones load.
        mainImage = null;
        iconImage = null;
        cardsImage = null;
        backgroundImage = null;
        frameImage = null;
        menuItems = null;
        menuValues = null;
        // Phase 2 keeps its per-seat texts across the screen change; every other phase rebuilds
        // them.
        if (phase != 2) {
            cellTexts = null;
        }
        resetBuffers();
        // Short pause between releasing and reloading resources. An interruption is ignored, and
        // the call goes on regardless.
        try {
            Thread.sleep(200L);
        } catch (Throwable t) {
        }
        System.gc();
        cardIndex = -1;
        initStep = 0;
        setTitle(-1, -1, -1, false);
        // Marks that the screen after this one must pass through state 7 first; see hasSave.
        if (gameState >= 8 && gameState != 16) {
            hasSave = true;
        }
        // BG is loaded for every state except 1, 2, 3, 4, 5, 11, 18, 22 and 36.
        if (gameState != 22 && gameState != 3 && gameState != 36 && gameState != 5 && gameState != 2 && gameState != 1 && gameState != 4 && gameState != 22 && gameState != 18 && gameState != 11) {
            mainImage = loadImage("BG");
        }
        backgroundImage = loadImage("LOG");
        // frameImage was just set to null, so TB is reloaded on every entry except state 11.
        if (gameState != 11 && frameImage == null) {
            frameImage = loadImage("TB");
        }
        if (frameImage != null) {
            titleHeight = frameImage.getHeight() - (lineHeight2 >> 1);
            titleHeight -= lineHeight2 / 3;
        } else {
            titleHeight = lineHeight2 / 3;
        }
        // playIndex(0) is called for states of 8 and above except 11, 16, 17, 37, 44, 45 and 48.
        // States 8 and 11 call playIndex again in their own branches.
        if (gameState >= 8 && gameState != 11 && gameState != 16 && gameState != 17 && gameState != 48 && gameState != 37 && gameState != 45 && gameState != 44) {
            playIndex(0);
        }
        if (gameState == 51) {
            stopCurrent();
        } else if (gameState == 11) {
            // State 11 shows a prepared board. The player's bid is written into their own seat
            // before any configure call.
            cardsImage = loadImage("CA");
            playIndex(2);
            cellValues[currentSeat] = activeBid;
            if (boardView == null) {
                boardView = new Bundle(this);
                boardView.configure(phase, contract, currentSeat, scores, bonuses, slotOrder, rewards, cellValues, phase == 4, isAvailable, loadedFlags);
            }
            // In phases 0, 2 and 7 or above, the board is configured again with a zeroed first
            // array and a rank array instead of scores and bonuses.
            if (phase == 2 || phase == 0 || phase >= 7) {
                int[] aux = new int[6];
                int[] ranks = new int[6];
                for (int i = 0; i < ranks.length; i++) {
                    // Produces ranks {1, 1, 1, 2, 2, 1}: index 3 and index 4 get 2, every other
                    // index gets 1.
                    ranks[i] = i != 3 && i != 4 ? 1 : 2;
                }
                boardView.configure(phase, contract, currentSeat, aux, ranks, slotOrder, rewards, cellValues, phase == 4, isAvailable, loadedFlags);
            }
            setTitle(-1, 17, -1, false);
            // Text area inset by sideMargin on both sides, and by lineHeight2 at top and bottom.
            renderer.drawBlock(getString(25), sideMargin, lineHeight2, width - (sideMargin << 1), height - (lineHeight2 << 1), 16, -1, 1, 0, -1);
        } else if (gameState == 57) {
            // State 57 shows the results of the current round (page 0) or the earnings summary
            // (page 1).
            setTitle(3, -1, -1, true);
            int winner = 0;
            // The award is granted only once. Later rounds see achievements[2] already set and
            // append nothing.
            if (comboCount > 6 && !achievements[2]) {
                achievements[2] = true;
                achievementLog = achievementLog + wrapLines(getString(167), 8000, -1)[0] + "\\N";
            }
            // The round number depends on the level range. Example: level 20 gives 20 / 4 = 5 and
            // string 129; level 58 gives (58 - 56) / 3 = 0 and string 138; level 67 gives 67 - 66
            // = 1 and string 143.
            if (pageIndex == 0) {
                int round = level / 4;
                menuItems = new String[5];
                menuValues = new String[5];
                if (level > 65) {
                    round = level - 66;
                    menuItems = new String[2];
                    menuValues = new String[2];
                } else if (level > 61) {
                    round = (level - 62) / 2;
                    menuItems = new String[3];
                    menuValues = new String[3];
                } else if (level > 55) {
                    round = (level - 56) / 3;
                    menuItems = new String[4];
                    menuValues = new String[4];
                }
                int match = 0;
                int index = 1;
                String outStr;
                // The round header string sits at 124 + round, shifted by 14, 16 or 18 for the
                // three later level ranges.
                if (level > 65) {
                    outStr = getString(round + 124 + 14 + 2 + 2) + "\\N\\N";
                } else if (level > 61) {
                    outStr = getString(round + 124 + 14 + 2) + "\\N\\N";
                } else if (level > 55) {
                    outStr = getString(round + 124 + 14) + "\\N\\N";
                } else {
                    outStr = getString(round + 124) + "\\N\\N";
                }
                menuValues[0] = "0";
                // The same length bounds both the row loop and the column loop, so each grid is
                // read as a square.
                int len = rotationTable.length;
                if (level > 65) {
                    len = floorTable.length;
                } else if (level > 61) {
                    len = tableC.length;
                } else if (level > 55) {
                    len = kickTable.length;
                }
                // The counter match looks for the cell that holds the value match. When it finds
                // one, match goes up by one and the scan starts again from the first row. Pairings
                // are therefore handled in increasing cell order, and the scan ends after a full
                // pass finds no cell equal to match.
                for (int i = 0; i < len; i++) {
                    for (int j = 0; j < len; j++) {
                        byte cardVal = rotationTable[i][j];
                        if (level > 65) {
                            cardVal = floorTable[i][j];
                        } else if (level > 61) {
                            cardVal = tableC[i][j];
                        } else if (level > 55) {
                            cardVal = kickTable[i][j];
                        }
                        // real is the round of that cell: four cells per round up to level 55,
                        // three for 56 to 61, two for 62 to 65, one above 65. Example: at level
                        // 20, cells 20 to 23 make up round 5.
                        if (match == cardVal) {
                            int real = match / 4;
                            if (level > 65) {
                                real = match;
                            } else if (level > 61) {
                                real = match / 2;
                            } else if (level > 55) {
                                real = match / 3;
                            }
                            if (real == round) {
                                // Up to level 55, the row and column indexes are the entries
                                // themselves. Later ranges translate them through bonusValues or
                                // groupOf.
                                int home = i;
                                if (level > 61) {
                                    home = groupOf[i];
                                } else if (level > 55) {
                                    home = bonusValues[i];
                                }
                                int away = j;
                                if (level > 61) {
                                    away = groupOf[j];
                                } else if (level > 55) {
                                    away = bonusValues[j];
                                }
                                // The player's own pairing shows leftTotal and dropDelay, placed
                                // on the side where charIndex appears. winner records that the
                                // player has a pairing in this round.
                                if (home == charIndex) {
                                    pairScores[0][index - 1] = leftTotal;
                                    pairScores[1][index - 1] = dropDelay;
                                    winner = 1;
                                } else if (away == charIndex) {
                                    pairScores[0][index - 1] = dropDelay;
                                    pairScores[1][index - 1] = leftTotal;
                                    winner = 1;
                                }
                                // Every other pairing is simulated only while autoPlay is set, and
                                // each simulated pairing adds to both entries' lineLengths.
                                if (home != charIndex && away != charIndex && autoPlay) {
                                    lineLengths[home]++;
                                    lineLengths[away]++;
                                    int margin = 0;
                                    // Only the last roll is kept. For a non-negative nextRandom
                                    // result, margin lies between 4 and 10, so the scores fall in
                                    // 46..52 against 38..44.
                                    for (int k = 0; k < 10 + nextRandom(15); k++) {
                                        margin = 10 - nextRandom(randomSeed + 991) % 7;
                                    }
                                    // A risk value of 0, 1 or 2 gives the 45:45 result. Otherwise
                                    // the side compare below decides who gets 56 - margin.
                                    int risk = nextRandom(randomSeed + 1373) % 100;
                                    int bonus = 10 + nextRandom(randomSeed + 1373) % 5;
                                    if (risk > 2) {
                                        // The home side gains bonus (10 to 14) only when a fresh
                                        // roll is below 60. Example: home 50, away 58, bonus 12
                                        // added gives 62 > 58, so home scores 56 - margin.
                                        if (pieceColors[home] + (nextRandom(randomSeed + 1373) % 100 < 60 ? bonus : 0) > pieceColors[away]) {
                                            lastLeftTotal = 56 - margin;
                                            clearDelay = margin + 34;
                                            pairScores[0][index - 1] = lastLeftTotal;
                                            pairScores[1][index - 1] = clearDelay;
                                        } else {
                                            lastLeftTotal = margin + 34;
                                            clearDelay = 56 - margin;
                                            pairScores[0][index - 1] = lastLeftTotal;
                                            pairScores[1][index - 1] = clearDelay;
                                        }
                                        // scoreRound works on charIndex and lastIndex. They are
                                        // pointed at this pairing for the call and restored
                                        // afterwards, so the player's own pairing is unchanged by
                                        // the time later steps read them.
                                        int preTurn = charIndex;
                                        int preLast = lastIndex;
                                        charIndex = home;
                                        lastIndex = away;
                                        scoreRound();
                                        charIndex = preTurn;
                                        lastIndex = preLast;
                                    } else {
                                        lastLeftTotal = 45;
                                        clearDelay = 45;
                                        int preTurn = charIndex;
                                        int preLast = lastIndex;
                                        charIndex = home;
                                        lastIndex = away;
                                        pairScores[0][index - 1] = lastLeftTotal;
                                        pairScores[1][index - 1] = clearDelay;
                                        scoreRound();
                                        charIndex = preTurn;
                                        lastIndex = preLast;
                                    }
                                    // Cleared after each simulated pairing so that no leftover
                                    // totals reach the next pairing or the player's own round.
                                    lastLeftTotal = 0;
                                    clearDelay = 0;
                                } else {
                                    // Reached for the player's own pairing, or for any pairing
                                    // once autoPlay is off. The event for the opponent's code is
                                    // logged only the first time, and only when the player was not
                                    // the declarer.
                                    byte eId = -1;
                                    if (!declarerIsPlayer) {
                                        eId = charCodes[lastIndex];
                                    }
                                    if (eId > -1 && !flags[eId]) {
                                        flags[eId] = true;
                                        eventLog = eventLog + getStrings(eId + 33, 8000, 8)[0] + "\\N";
                                    }
                                    // Packs the flags into one int, bit n for flags[n]. Example:
                                    // flags 0 and 3 set gives 9.
                                    int eventBits = 0;
                                    for (int idx = 0; idx < flags.length; idx++) {
                                        if (flags[idx]) {
                                            eventBits |= 1 << idx;
                                        }
                                    }
                                    setStat(31, eventBits);
                                    // Counts handled pairings under stat 267. The sixth one grants
                                    // achievement 3.
                                    moveCount++;
                                    setStat(267, moveCount);
                                    if (moveCount > 5 && !achievements[3]) {
                                        achievements[3] = true;
                                        achievementLog = achievementLog + wrapLines(getString(168), 8000, -1)[0] + "\\N";
                                    }
                                    int bonusBits = 0;
                                    for (int idx = 0; idx < achievements.length; idx++) {
                                        if (achievements[idx]) {
                                            bonusBits |= 1 << idx;
                                        }
                                    }
                                    setStat(265, bonusBits);
                                    flushStats();
                                }
                                // Appends the name whose charMap position matches the entry's
                                // code. If no position matches, nothing is appended for that side.
                                for (int k = 0; k < charMap.length; k++) {
                                    if (charCodes[home] == charMap[k]) {
                                        outStr = outStr + getString(k + 75) + " - ";
                                    }
                                }
                                for (int k = 0; k < charMap.length; k++) {
                                    if (charCodes[away] == charMap[k]) {
                                        outStr = outStr + getString(k + 75);
                                    }
                                }
                                outStr = outStr + " " + pairScores[0][index - 1] + ":" + pairScores[1][index - 1] + "\\N\\N";
                                // After a pairing of the current round, the display index also
                                // goes up, so the next pairing fills the next column of
                                // pairScores.
                                match++;
                                i = 0;
                                j = 0;
                                index++;
                            } else {
                                match++;
                                i = 0;
                                j = 0;
                            }
                        }
                    }
                }
                // No pairing for the player in this round. At level 70 or above the game moves to
                // state 54 with level raised by one; otherwise level is left unchanged and the
                // next fixture screen (56) is shown.
                if (winner == 0) {
                    pageIndex = 0;
                    level++;
                    if (level > 70) {
                        initGame(54);
                        return;
                    }
                    level--;
                    initGame(56);
                    return;
                }
                // user is the charMap position of the player's code, or -1 when none matches. It
                // picks the row of eight bonusB values used next.
                int user = -1;
                for (int k = 0; k < charMap.length; k++) {
                    if (charMap[k] == charCodes[charIndex]) {
                        user = k;
                        break;
                    }
                }
                int bonus = 0;
                // The bonus adds the card value at baseIndex to the bonusB entry for that card's
                // offset within the player's block of eight. Example: user 2 and baseIndex 19 use
                // boardCells[19] + bonusB[3]. Out-of-range indexes leave the bonus at 0.
                if (baseIndex > -1 && baseIndex < boardCells.length && baseIndex - (user << 3) > -1 && baseIndex - (user << 3) < bonusB.length) {
                    bonus = boardCells[baseIndex] + bonusB[baseIndex - (user << 3)];
                }
                if (bonus <= 2) {
                    extraA++;
                    lowScoreCount++;
                }
                if (bonus > 12) {
                    extraB++;
                }
                // Earnings are 700 per bonus point. Example: a bonus of 5 adds 3500 both to
                // bestScore2 (stat 244) and to score (stat 269).
                lastScore = bonus * 700;
                bestScore2 += lastScore;
                setStat(244, bestScore2);
                score += lastScore;
                setStat(269, score);
                if (score >= 50000 && !achievements[5]) {
                    achievements[5] = true;
                    achievementLog = achievementLog + wrapLines(getString(170), 8000, -1)[0] + "\\N";
                }
                // totalPoints is tested before it is reset, so only what was gathered during this
                // round counts towards achievement 6.
                if (totalPoints >= 15 && !achievements[6]) {
                    achievements[6] = true;
                    achievementLog = achievementLog + wrapLines(getString(171), 8000, -1)[0] + "\\N";
                }
                totalPoints = 0;
                int bonusFinal = 0;
                for (int idx = 0; idx < achievements.length; idx++) {
                    if (achievements[idx]) {
                        bonusFinal |= 1 << idx;
                    }
                }
                setStat(265, bonusFinal);
                // Each stat is capped at 100. Example: bonusMultiplier 2 adds 50 to scores[0] and
                // 40 to scores[1]. scores[2] to scores[4] end at exactly 100 whenever they were 0
                // or more.
                scores[0] += 40 + 5 * bonusMultiplier;
                scores[1] += 0 + 20 * bonusMultiplier;
                scores[2] += 100;
                scores[3] += 100;
                scores[4] += 100;
                for (int idx = 0; idx < scores.length; idx++) {
                    if (scores[idx] > 100) {
                        scores[idx] = 100;
                    }
                    setStat(idx + 15, scores[idx]);
                }
                flushStats();
                // Stat layout: gridValues at 170 + row * 8 + col, costs at 153..160, colTotals at
                // 161..168, countsA at 472..479, colMarks at 480..487.
                for (int row = 0; row < gridValues.length; row++) {
                    for (int col = 0; col < gridValues[0].length; col++) {
                        setStat(170 + (row << 3) + col, gridValues[row][col]);
                    }
                }
                for (int idx = 0; idx < costs.length; idx++) {
                    setStat(idx + 153, costs[idx]);
                }
                for (int idx = 0; idx < colTotals.length; idx++) {
                    setStat(idx + 161, colTotals[idx]);
                }
                for (int idx = 0; idx < countsA.length; idx++) {
                    setStat(idx + 472, countsA[idx]);
                }
                for (int idx = 0; idx < colMarks.length; idx++) {
                    setStat(idx + 480, colMarks[idx]);
                }
                for (int idx = 0; idx < bonusValues.length; idx++) {
                    // For the first four entries, groupOf is packed into the high 16 bits and
                    // bonusValues into the low 16. Example: groupOf 3 with bonusValues 5 gives
                    // 0x30005 = 196613. Entries 4 and 5 store bonusValues alone.
                    setStat(idx + 274, (idx < 4 ? groupOf[idx] << 16 : 0) | (0xffff & bonusValues[idx]));
                }
                flushStats();
                // The text starts three gaps below the title area and stops a lineHeight2 and a
                // lineHeight above the bottom edge.
                int offset = lineHeight2 + titleHeight + gap + (gap << 1);
                renderer.drawBlock(outStr, sideMargin, offset, width - (sideMargin << 1), height - offset - lineHeight2 - lineHeight, 16, -1, 1, 0, -1);
            } else if (pageIndex == 1) {
                // Key 45 takes 1000 and key 73 takes 1500 from bestScore2, and bonusPoints2
                // records the amount taken. A shortfall is removed from bonusPoints2, which never
                // drops below 0. Example: 600 with key 73 gives bestScore2 0 and bonusPoints2 600.
                if (keyCode == 45) {
                    bestScore2 -= 1000;
                    bonusPoints2 = 1000;
                }
                if (keyCode == 73) {
                    bestScore2 -= 1500;
                    bonusPoints2 = 1500;
                }
                if (bestScore2 < 0) {
                    bonusPoints2 += bestScore2;
                    bestScore2 = 0;
                    if (bonusPoints2 < 0) {
                        bonusPoints2 = 0;
                    }
                }
                setStat(244, bestScore2);
                flushStats();
                // Summary text: this round's earnings, the running total, then the event log and
                // the achievement log as optional sections.
                StringBuffer sb = new StringBuffer();
                sb.append(getString(86)).append(" $").append(lastScore);
                sb.append("\\N").append(getString(88)).append(" $").append(bestScore2);
                if (eventLog != "") {
                    sb.append("\\N\\N").append(getString(175)).append("\\N").append(eventLog);
                }
                if (achievementLog != "") {
                    sb.append("\\N\\N").append(getString(176)).append("\\N").append(achievementLog);
                }
                renderer.drawBlock(sb.toString(), sideMargin, titleHeight + lineHeight2 + gap + (gap >> 1), width - (sideMargin << 1), height - (lineHeight2 << 1) - titleHeight - lineHeight - gap - (gap >> 1), 16, -1, 1, 0, -1);
            }
        } else if (gameState == 56) {
            // State 56 lists the fixtures of the current round. Per-round labels, bonus arrays,
            // both totals and every board cell are cleared first.
            setTitle(3, 5, -1, true);
            for (int idx = 0; idx < labels.length; idx++) {
                labels[idx] = "";
                labelValues[idx] = "";
                bonusA[idx] = 0;
                bonusB[idx] = 0;
            }
            dropDelay = 0;
            leftTotal = 0;
            for (int idx = 0; idx < boardCells.length; idx++) {
                boardCells[idx] = 0;
            }
            updateStandings();
            // The search runs when level is below 56 and no match is under way, or at any level
            // from 56 to 61. The && binds tighter than the ||.
            if (level < 56 && attemptCount == 0 || level > 55 && level < 62) {
                int len = rotationTable.length;
                int rowLen = rotationTable[0].length;
                boolean useAlt = false;
                boolean altFound = false;
                if (level > 55 && level < 62) {
                    useAlt = true;
                }
                if (useAlt) {
                    len = kickTable.length;
                    rowLen = kickTable[0].length;
                }
                for (int i = 0; i < len; i++) {
                    for (int j = 0; j < rowLen; j++) {
                        byte cardVal = rotationTable[i][j];
                        int levelKey = level;
                        if (useAlt) {
                            cardVal = kickTable[i][j];
                            levelKey = level - 56;
                        }
                        // A cell equal to the level is the pairing to play. If the player is in
                        // it, lastIndex takes the other entry and declarerIsPlayer records the
                        // side. Otherwise level goes up by one and the scan restarts, so level
                        // moves forward to the player's next pairing.
                        if (cardVal == levelKey) {
                            int home = i;
                            int away = j;
                            if (useAlt) {
                                home = bonusValues[i];
                                away = bonusValues[j];
                            }
                            if (home == charIndex) {
                                lastIndex = away;
                                if (!useAlt) {
                                    column = nextRandom(2);
                                }
                                if (useAlt) {
                                    altFound = true;
                                }
                                declarerIsPlayer = true;
                            } else if (away == charIndex) {
                                lastIndex = home;
                                if (!useAlt) {
                                    column = nextRandom(2);
                                }
                                if (useAlt) {
                                    altFound = true;
                                }
                                declarerIsPlayer = false;
                            } else {
                                level++;
                                i = 0;
                                j = 0;
                            }
                        }
                    }
                }
                // When no kick-range pairing includes the player, the results page (57, page 0)
                // follows instead of a fixture list.
                if (useAlt && !altFound && level < 62) {
                    pageIndex = 0;
                    initGame(57);
                    return;
                }
            }
            updateStandings();
            // At levels 62, 65 and 66 the entries in groupOf are chosen again by selectGreedy:
            // from bonusValues with 6 candidates at level 62 (which also clears countsA and
            // colMarks), and otherwise from the current groupOf with 4.
            if (level == 62 || level == 66 || level == 65) {
                int[] weights = new int[4];
                int[] pickedValues = new int[4];
                int[] overlap = new int[4];
                if (level == 62) {
                    selectGreedy(countsA, colMarks, bonusValues, 6, weights, pickedValues, overlap);
                    for (int mh = 0; mh < countsA.length; mh++) {
                        countsA[mh] = 0;
                        colMarks[mh] = 0;
                    }
                    for (int mh = 0; mh < groupOf.length; mh++) {
                        groupOf[mh] = weights[mh];
                    }
                } else {
                    selectGreedy(countsA, colMarks, groupOf, 4, weights, pickedValues, overlap);
                    for (int mh = 0; mh < groupOf.length; mh++) {
                        groupOf[mh] = weights[mh];
                    }
                }
                gridValues = new int[4][4];
            }
            // Above level 61 the pairing is found through groupOf. As in the earlier search, level
            // is moved forward past pairings without the player, and state 57 follows when none is
            // found.
            if (level > 61) {
                declarerIsPlayer = false;
                boolean found = false;
                int len = tableC.length;
                if (level > 65) {
                    len = floorTable.length;
                }
                for (int i = 0; i < len; i++) {
                    for (int j = 0; j < len; j++) {
                        byte cardVal = tableC[i][j];
                        int levelKey = level - 62;
                        if (level > 65) {
                            cardVal = floorTable[i][j];
                            levelKey = level - 66;
                        }
                        if (cardVal == levelKey) {
                            if (groupOf[i] == charIndex) {
                                declarerIsPlayer = true;
                                lastIndex = groupOf[j];
                                found = true;
                                break;
                            }
                            if (groupOf[j] == charIndex) {
                                declarerIsPlayer = false;
                                lastIndex = groupOf[i];
                                found = true;
                                break;
                            }
                            level++;
                            i = 0;
                            j = 0;
                        }
                    }
                }
                if (!found) {
                    pageIndex = 0;
                    initGame(57);
                    return;
                }
            }
            // The header and the rising-counter scan below use the same level rules as page 0 of
            // state 57, but only list the names of each pairing in the round.
            int round = level / 4;
            String outStr = getString(round + 124) + "\\N" + "\\N";
            if (level > 65) {
                round = level - 66;
                outStr = getString(round + 124 + 14 + 2 + 2) + "\\N" + "\\N";
            } else if (level > 61) {
                round = (level - 62) / 2;
                outStr = getString(round + 124 + 14 + 2) + "\\N" + "\\N";
            } else if (level > 55) {
                round = (level - 56) / 3;
                outStr = getString(round + 124 + 14) + "\\N" + "\\N";
            }
            int match = 0;
            int len = rotationTable.length;
            if (level > 65) {
                len = floorTable.length;
            } else if (level > 61) {
                len = tableC.length;
            } else if (level > 55) {
                len = kickTable.length;
            }
            for (int a = 0; a < len; a++) {
                for (int r = 0; r < len; r++) {
                    byte cellVal = rotationTable[a][r];
                    if (level > 65) {
                        cellVal = floorTable[a][r];
                    } else if (level > 61) {
                        cellVal = tableC[a][r];
                    } else if (level > 55) {
                        cellVal = kickTable[a][r];
                    }
                    if (match == cellVal) {
                        int real = match / 4;
                        if (level > 65) {
                            real = match;
                        } else if (level > 61) {
                            real = match / 2;
                        } else if (level > 55) {
                            real = match / 3;
                        }
                        int a1Group = a;
                        int r1Group = r;
                        if (level > 61) {
                            a1Group = groupOf[a];
                            r1Group = groupOf[r];
                        } else if (level > 55) {
                            a1Group = bonusValues[a];
                            r1Group = bonusValues[r];
                        }
                        if (real == round) {
                            for (int nameIdx = 0; nameIdx < charMap.length; nameIdx++) {
                                if (charCodes[a1Group] == charMap[nameIdx]) {
                                    outStr = outStr + getString(nameIdx + 75) + " - ";
                                }
                            }
                            for (int nameIdx = 0; nameIdx < charMap.length; nameIdx++) {
                                if (charCodes[r1Group] == charMap[nameIdx]) {
                                    outStr = outStr + getString(nameIdx + 75) + "\\N\\N";
                                }
                            }
                            match++;
                            a = 0;
                            r = 0;
                        } else {
                            match++;
                            a = 0;
                            r = 0;
                        }
                    }
                }
            }
            int offset = lineHeight2 + titleHeight + gap + (gap << 1);
            renderer.drawBlock(outStr, sideMargin, offset, width - (sideMargin << 1), height - offset - lineHeight2 - lineHeight, 16, -1, 1, 0, -1);
            // Always leaves autoPlay false, so pairings without the player are simulated only
            // until the first fixture list has been shown.
            autoPlay = autoPlay ? false : autoPlay;
        }
        // State 37 sets up a match. The bid history is cleared and playStep starts at 1 before any
        // branch.
        if (gameState == 37) {
            for (int idx = 0; idx < lastBids.length; idx++) {
                lastBids[idx] = -1;
            }
            playStep = 1;
            // Difficulty moves one step within 1..5. More than two high-bonus rounds raise it,
            // more than two low-bonus rounds lower it, and each counter resets when used. The
            // result is saved as stat 293.
            if (extraB > 2 && difficulty < 5 || extraA > 2 && difficulty > 1) {
                if (extraB > 2 && difficulty < 5) {
                    difficulty++;
                    extraB = 0;
                }
                if (extraA > 2 && difficulty > 1) {
                    difficulty--;
                    extraA = 0;
                }
                setStat(293, difficulty);
                flushStats();
            }
            if (boardView == null) {
                boardView = new Bundle(this);
            }
            // Phases 0 and 1 choose the player's seat and contract at random, open every seat, and
            // go straight to state 11.
            if (phase == 1 || phase == 0) {
                for (int idx = 0; idx < isAvailable.length; idx++) {
                    isAvailable[idx] = true;
                }
                currentSeat = nextRandom(4 + randomSeed) % 4;
                contract = nextRandom(currentSeat * 41 + 653 + randomSeed) % 15;
                cellValues[currentSeat] = activeBid;
                boardView.configure(phase, contract, currentSeat, scores, bonuses, slotOrder, rewards, cellValues, phase == 4, isAvailable, loadedFlags);
                for (int idx = 0; idx < 10; idx++) {
                    boardView.markSlot(idx);
                }
                playIndex(2);
                initGame(11);
                return;
            }

            // Phase 4 replays lookupTable round by round. A card below 9 belongs to one side, 9 to
            // 16 to the other, and cardIndex = position * 8 + rank offset. Example: position 3
            // with card 12 gives 24 + 11 - 8 = 27.
            if (phase == 4) {
                int[] isCall = {15, 1, 14, 10, 13, 12, 9, 11};
                cellTexts = new String[4][4];
                boolean action = false;
                clearCells(cellTexts);
                while (attemptCount < 13) {
                    for (int mh = 0; mh < 4; mh++) {
                        byte card = lookupTable[(attemptCount << 2) + mh][3];
                        byte seatIdx = lookupTable[(attemptCount << 2) + mh][column];
                        byte seat = lookupTable[(attemptCount << 2) + mh][2];
                        int playerIndex;
                        int cardIndex;
                        if (card < 9) {
                            int player = 0;
                            playerIndex = 0;
                            if (declarerIsPlayer) {
                                for (int lh = 0; lh < charMap.length; lh++) {
                                    if (charMap[lh] == charCodes[lastIndex]) {
                                        player = lh;
                                        playerIndex = lastIndex;
                                        break;
                                    }
                                }
                                cardIndex = player * 8 + (card - 1);
                            } else {
                                // action marks the round where the player's own card (lastAction +
                                // 1, or + 9 as declarer) appears. The loop stops after filling
                                // that round, so the player's seat stays open.
                                if (card == lastAction + 1) {
                                    action = true;
                                }
                                for (int lh = 0; lh < charMap.length; lh++) {
                                    if (charMap[lh] == charCodes[charIndex]) {
                                        player = lh;
                                        playerIndex = charIndex;
                                        break;
                                    }
                                }
                                cardIndex = player * 8 + (card - 1);
                            }
                        } else {
                            int player = 0;
                            playerIndex = 0;
                            if (declarerIsPlayer) {
                                if (card == lastAction + 9) {
                                    action = true;
                                }
                                for (int lh = 0; lh < charMap.length; lh++) {
                                    if (charMap[lh] == charCodes[charIndex]) {
                                        player = lh;
                                        playerIndex = charIndex;
                                        break;
                                    }
                                }
                                cardIndex = player * 8 + (card - 1) - 8;
                            } else {
                                for (int lh = 0; lh < charMap.length; lh++) {
                                    if (charMap[lh] == charCodes[lastIndex]) {
                                        player = lh;
                                        playerIndex = lastIndex;
                                        break;
                                    }
                                }
                                cardIndex = player * 8 + (card - 1) - 8;
                            }
                        }
                        int lastCard = lastAction + 9;
                        if (!declarerIsPlayer) {
                            lastCard = lastAction + 1;
                        }
                        // The player's seat is left blank and baseIndex keeps the card index it
                        // stands for. Every other seat shows the scripted card; its name text is
                        // filled only when the seat is available.
                        if (card == lastCard) {
                            currentSeat = seatIdx;
                            cellTexts[3][seatIdx] = blankLabel;
                            cs[seatIdx] = blankLabel;
                            itemSlots[seatIdx] = -1;
                            baseIndex = cardIndex;
                        } else {
                            if (isAvailable[seatIdx]) {
                                cellTexts[3][seatIdx] = cardNames[cardIndex];
                            }
                            cs[seatIdx] = cardNames[cardIndex];
                            itemSlots[seatIdx] = cardIndex;
                        }
                        if (isAvailable[seatIdx]) {
                            cellTexts[2][seatIdx] = (new StringBuffer()).append("").append(card).toString();
                        }
                        cardRanks[seatIdx] = card;
                        cellTexts[0][seatIdx] = getString(84) + " " + (char) (seatIdx + 65);
                        cellValues[seatIdx] = cardValues[cardIndex];
                        cardOwners[seatIdx] = playerIndex;
                        cellTexts[1][seatIdx] = (new StringBuffer()).append("").append(seat).append(" ").toString();
                        slotOrder[seatIdx] = seat;
                    }
                    if (action) {
                        break;
                    }
                    // Seats are reordered and the next scripted round starts only when this round
                    // did not stop for the player's card.
                    reorderSeats(false);
                    attemptCount++;
                }
                // After the 13 scripted rounds, two more rounds are built. items holds the
                // player's five cards (the one at lastAction marked -1, meaning baseIndex), and
                // alts holds the opponent's five.
                if (attemptCount >= 13) {
                    if (!bidDone && attemptCount == 13) {
                        int[] items = new int[5];
                        int[] alts = new int[5];
                        int player = 0;
                        int playerIndex = 0;
                        for (int mh = 0; mh < charMap.length; mh++) {
                            if (charMap[mh] == charCodes[charIndex]) {
                                player = mh;
                            }
                            if (charMap[mh] == charCodes[lastIndex]) {
                                playerIndex = mh;
                            }
                        }
                        for (int mh = 0; mh < items.length; mh++) {
                            int ownCard = player * 8 + mh;
                            int otherCard = playerIndex * 8 + mh;
                            if (mh == lastAction) {
                                items[mh] = -1;
                            } else {
                                items[mh] = ownCard;
                            }
                            alts[mh] = otherCard;
                        }
                        int altPos = -1;
                        int altCard = -1;
                        // Cards still free to be picked, own side and other side.
                        boolean[] ownFree = new boolean[5];
                        boolean[] otherFree = new boolean[5];
                        for (int mh = 0; mh < ownFree.length; mh++) {
                            ownFree[mh] = true;
                            otherFree[mh] = true;
                        }
                        // For each of four seats, the highest boardCells value among the still
                        // free cards of the side that owns the seat is picked. Whether seats 0 and
                        // 1 or seats 2 and 3 are the player's depends on declarerIsPlayer. ids
                        // starts at -1, so any value of 0 or more wins.
                        for (int lh = 0; lh < 4; lh++) {
                            int ids = -1;
                            boolean ownSide = false;
                            for (int mh = 0; mh < 5; mh++) {
                                if (declarerIsPlayer) {
                                    if (lh >= 2) {
                                        ownSide = true;
                                    } else {
                                        ownSide = false;
                                    }
                                } else if (lh < 2) {
                                    ownSide = true;
                                } else {
                                    ownSide = false;
                                }
                                if (ownSide) {
                                    if (ownFree[mh]) {
                                        if (items[mh] == -1) {
                                            if (ids < boardCells[baseIndex]) {
                                                altPos = mh;
                                                ids = boardCells[baseIndex];
                                                altCard = -1;
                                            }
                                        } else if (ids < boardCells[items[mh]]) {
                                            altPos = mh;
                                            ids = boardCells[items[mh]];
                                            altCard = items[mh];
                                        }
                                    }
                                } else if (otherFree[mh] && ids < boardCells[alts[mh]]) {
                                    altPos = mh;
                                    ids = boardCells[alts[mh]];
                                    altCard = alts[mh];
                                }
                            }
                            if (ownSide) {
                                ownFree[altPos] = false;
                            } else {
                                otherFree[altPos] = false;
                            }
                            // The first pass fills altSlots and secondBidRanks for round 14,
                            // placing seats through lookupTable rows 56 to 59.
                            byte seatIdx = lookupTable[lh + 56][column];
                            byte seat = lookupTable[lh + 56][2];
                            altSlots[seatIdx] = altCard;
                            secondBidRanks[seatIdx] = seat;
                        }
                        // The second pass shares the same free-card flags, so round 13 cannot
                        // reuse a card already taken for round 14. It fills itemSlots and bidRanks
                        // through rows 52 to 55.
                        int itemPos = -1;
                        int itemCard = -1;
                        for (int lh = 0; lh < 4; lh++) {
                            int ids = -1;
                            boolean ownSide = false;
                            for (int mh = 0; mh < 5; mh++) {
                                if (declarerIsPlayer) {
                                    if (lh >= 2) {
                                        ownSide = true;
                                    } else {
                                        ownSide = false;
                                    }
                                } else if (lh < 2) {
                                    ownSide = true;
                                } else {
                                    ownSide = false;
                                }
                                if (ownSide) {
                                    if (ownFree[mh]) {
                                        if (items[mh] == -1) {
                                            if (ids < boardCells[baseIndex]) {
                                                itemPos = mh;
                                                ids = boardCells[baseIndex];
                                                itemCard = -1;
                                            }
                                        } else if (ids < boardCells[items[mh]]) {
                                            itemPos = mh;
                                            ids = boardCells[items[mh]];
                                            itemCard = items[mh];
                                        }
                                    }
                                } else if (otherFree[mh] && ids < boardCells[alts[mh]]) {
                                    itemPos = mh;
                                    ids = boardCells[alts[mh]];
                                    itemCard = alts[mh];
                                }
                            }
                            if (ownSide) {
                                ownFree[itemPos] = false;
                            } else {
                                otherFree[itemPos] = false;
                            }
                            byte seatIdx = lookupTable[lh + 52][column];
                            byte seat = lookupTable[lh + 52][2];
                            itemSlots[seatIdx] = itemCard;
                            bidRanks[seatIdx] = seat;
                        }
                    }
                    // Round 13 is shown from itemSlots. A card index gives its name, value and a
                    // rank of 1 to 8 or 9 to 16, by owner and declarer side. Example: player
                    // position 2, declarer, index 19 gives 9 + 3 = 12.
                    if (attemptCount == 13) {
                        clearCells(cellTexts);
                        boolean localDone = false;
                        for (int seatIdx = 0; seatIdx < itemSlots.length; seatIdx++) {
                            if (itemSlots[seatIdx] != -1) {
                                cellValues[seatIdx] = cardValues[itemSlots[seatIdx]];
                                if (isAvailable[seatIdx]) {
                                    cellTexts[3][seatIdx] = cardNames[itemSlots[seatIdx]];
                                }
                                cs[seatIdx] = cardNames[itemSlots[seatIdx]];
                                int player = -1;
                                for (int mh = 0; mh < charCodes.length; mh++) {
                                    if (charMap[mh] == charCodes[charIndex]) {
                                        player = mh;
                                        break;
                                    }
                                }
                                boolean upper = declarerIsPlayer ? itemSlots[seatIdx] / 8 == player : itemSlots[seatIdx] / 8 != player;
                                cardRanks[seatIdx] = (upper ? 9 : 1) + itemSlots[seatIdx] % 8;
                                if (isAvailable[seatIdx]) {
                                    cellTexts[2][seatIdx] = (new StringBuffer()).append("").append((upper ? 9 : 1) + itemSlots[seatIdx] % 8).toString();
                                }
                                cardOwners[seatIdx] = itemSlots[seatIdx] / 8 == player ? charIndex : lastIndex;
                            } else {
                                // The -1 slot is the player's own card. The seat stays blank,
                                // takes the value at baseIndex, and becomes currentSeat.
                                localDone = true;
                                currentSeat = seatIdx;
                                cellTexts[3][seatIdx] = blankLabel;
                                cs[seatIdx] = blankLabel;
                                cellValues[seatIdx] = cardValues[baseIndex];
                                if (declarerIsPlayer) {
                                    cardRanks[seatIdx] = lastAction + 9;
                                    cellTexts[2][seatIdx] = (new StringBuffer()).append("").append(lastAction + 9).toString();
                                } else {
                                    cardRanks[seatIdx] = lastAction + 1;
                                    cellTexts[2][seatIdx] = (new StringBuffer()).append("").append(lastAction + 1).toString();
                                }
                                cardOwners[seatIdx] = charIndex;
                            }
                            cellTexts[1][seatIdx] = (new StringBuffer()).append("").append(bidRanks[seatIdx]).append(" ").toString();
                            slotOrder[seatIdx] = bidRanks[seatIdx];
                            cellTexts[0][seatIdx] = getString(84) + " " + (char) (seatIdx + 65);
                        }
                        // With no blank seat the round needs no input, so the code moves on to
                        // round 14 within the same call.
                        if (!localDone) {
                            reorderSeats(false);
                            attemptCount++;
                        }
                    }
                    if (attemptCount == 14) {
                        clearCells(cellTexts);
                        boolean localDone = false;
                        for (int seatIdx = 0; seatIdx < altSlots.length; seatIdx++) {
                            if (altSlots[seatIdx] != -1) {
                                cellValues[seatIdx] = cardValues[altSlots[seatIdx]];
                                if (isAvailable[seatIdx]) {
                                    cellTexts[3][seatIdx] = cardNames[altSlots[seatIdx]];
                                }
                                cs[seatIdx] = cardNames[altSlots[seatIdx]];
                                int player = -1;
                                for (int mh = 0; mh < charCodes.length; mh++) {
                                    if (charMap[mh] == charCodes[charIndex]) {
                                        player = mh;
                                        break;
                                    }
                                }
                                boolean upper = declarerIsPlayer ? altSlots[seatIdx] / 8 == player : altSlots[seatIdx] / 8 != player;
                                cardRanks[seatIdx] = (upper ? 9 : 1) + altSlots[seatIdx] % 8;
                                if (isAvailable[seatIdx]) {
                                    cellTexts[2][seatIdx] = (new StringBuffer()).append("").append((upper ? 9 : 1) + altSlots[seatIdx] % 8).toString();
                                }
                                cardOwners[seatIdx] = altSlots[seatIdx] / 8 == player ? charIndex : lastIndex;
                            } else {
                                localDone = true;
                                currentSeat = seatIdx;
                                cellTexts[3][seatIdx] = blankLabel;
                                cs[seatIdx] = blankLabel;
                                // In round 14 the player's blank seat gets value -1 instead of the
                                // baseIndex value.
                                cellValues[seatIdx] = -1;
                                cardRanks[seatIdx] = lastAction + (declarerIsPlayer ? 9 : 1);
                                cellTexts[2][seatIdx] = (new StringBuffer()).append("").append(lastAction + (declarerIsPlayer ? 9 : 1)).toString();
                                cardOwners[seatIdx] = charIndex;
                            }
                            cellTexts[0][seatIdx] = getString(84) + " " + (char) (seatIdx + 65);
                            cellTexts[1][seatIdx] = (new StringBuffer()).append("").append(secondBidRanks[seatIdx]).append(" ").toString();
                            slotOrder[seatIdx] = secondBidRanks[seatIdx];
                        }
                        // With no player input left in round 14, the match ends and the results
                        // page (57) follows.
                        if (!localDone) {
                            reorderSeats(false);
                            initGame(57);
                            return;
                        }
                    }
                }
                int player = 0;
                int playerIndex = 0;
                for (int mh = 0; mh < charMap.length; mh++) {
                    if (charCodes[charIndex] == charMap[mh]) {
                        player = mh;
                    }
                    if (charCodes[lastIndex] == charMap[mh]) {
                        playerIndex = mh;
                    }
                }
                // The declarer's name and total come first, and contract is taken from isCall at
                // the declarer's position.
                int iIdx = declarerIsPlayer ? player : playerIndex;
                int aIdx = declarerIsPlayer ? playerIndex : player;
                menuItems = new String[4];
                menuItems[0] = getString(iIdx + 75);
                menuItems[1] = getString(aIdx + 75);
                menuItems[2] = (new StringBuffer()).append("").append(declarerIsPlayer ? leftTotal : dropDelay).toString();
                menuItems[3] = (new StringBuffer()).append("").append(declarerIsPlayer ? dropDelay : leftTotal).toString();
                contract = isCall[iIdx];
                int[] group = {1, 6, 3, 7, 5, 4, 2, 0};
                for (int teamIdx = 0; teamIdx < slotOrder.length; teamIdx++) {
                    int tga;
                    // A seat takes charIndex's colour when its order is 0 or 1 and the player is
                    // declarer, or 2 or 3 otherwise. All other seats take lastIndex's colour,
                    // mapped through group and Bundle.indexTable.
                    if ((slotOrder[teamIdx] != 0 && slotOrder[teamIdx] != 1 || !declarerIsPlayer) && (slotOrder[teamIdx] != 2 && slotOrder[teamIdx] != 3 || declarerIsPlayer)) {
                        tga = lastIndex;
                    } else {
                        tga = charIndex;
                    }
                    rewards[teamIdx] = Bundle.indexTable[group[tga & 7] & 7];
                }
                cellValues[currentSeat] = activeBid;
                boardView.configure(phase, contract, currentSeat, scores, bonuses, slotOrder, rewards, cellValues, phase == 4, isAvailable, loadedFlags);
            } else {
                // Every other phase deals a random board: all seats open, the texts and contract
                // come from the chosen category, and the seat order is reset to 0..3.
                for (int idx = 0; idx < isAvailable.length; idx++) {
                    isAvailable[idx] = true;
                }
                cellTexts = new String[3][4];
                clearCells(cellTexts);
                menuItems = getStrings(33 + itemOrder[categoryIndex], 8000, 8);
                contract = itemOrder[categoryIndex];
                for (int idx = 0; idx < slotOrder.length; idx++) {
                    slotOrder[idx] = idx;
                }
                // One random seat is left blank for the player. The other three seats receive
                // three different cards drawn from 0..63, and the retry loops reject a repeated
                // card or an occupied seat.
                int idx = nextRandom(4 + randomSeed) % 4;
                focusIndex = idx;
                if (blankLabel == "") {
                    cellTexts[2][idx] = getString(123);
                    cs[idx] = getString(123);
                } else {
                    cellTexts[2][idx] = blankLabel;
                    cs[idx] = blankLabel;
                }
                itemSlots[idx] = -1;
                cellTexts[1][idx] = (new StringBuffer()).append("").append(idx).append(" ").toString();
                cellValues[idx] = -1;
                cellTexts[0][idx] = getString(84) + " " + (char) (idx + 65);
                currentSeat = idx;
                int firstCard = nextRandom(64);
                int firstSeat;
                while ((firstSeat = nextRandom(4)) == idx) {
                }
                itemSlots[firstSeat] = firstCard;
                cellTexts[2][firstSeat] = cardNames[firstCard];
                cs[firstSeat] = cardNames[firstCard];
                cellTexts[1][firstSeat] = (new StringBuffer()).append("").append(firstSeat).append(" ").toString();
                cellValues[firstSeat] = cardValues[firstCard];
                cellTexts[0][firstSeat] = getString(84) + " " + (char) (firstSeat + 65);
                int secondCard;
                while ((secondCard = nextRandom(64)) == firstCard) {
                }
                int secondSeat;
                while ((secondSeat = nextRandom(4)) == firstSeat || secondSeat == idx) {
                }
                itemSlots[secondSeat] = secondCard;
                cellTexts[2][secondSeat] = cardNames[secondCard];
                cs[secondSeat] = cardNames[secondCard];
                cellTexts[1][secondSeat] = (new StringBuffer()).append("").append(secondSeat).append(" ").toString();
                cellValues[secondSeat] = cardValues[secondCard];
                cellTexts[0][secondSeat] = getString(84) + " " + (char) (secondSeat + 65);
                int thirdSeat = 0;
                int thirdCard;
                while ((thirdCard = nextRandom(64)) == firstCard || thirdCard == secondCard) {
                }
                // The remaining seat takes the third card.
                for (; thirdSeat < 4 && (thirdSeat == idx || thirdSeat == firstSeat || thirdSeat == secondSeat); thirdSeat++) {
                }
                itemSlots[thirdSeat] = thirdCard;
                cellTexts[2][thirdSeat] = cardNames[thirdCard];
                cs[thirdSeat] = cardNames[thirdCard];
                cellTexts[1][thirdSeat] = (new StringBuffer()).append("").append(thirdSeat).append(" ").toString();
                cellValues[thirdSeat] = cardValues[thirdCard];
                cellTexts[0][thirdSeat] = getString(84) + " " + (char) (thirdSeat + 65);
                // The four seat colours are consecutive modulo 8. The + binds before the &, so k =
                // 6 gives 6, 7, 0, 1.
                int k = nextRandom(431) & 7;
                for (int teamIdx = 0; teamIdx < rewards.length; teamIdx++) {
                    rewards[teamIdx] = k + teamIdx & 7;
                }
                cellValues[currentSeat] = activeBid;
                boardView.configure(phase, contract, currentSeat, scores, bonuses, slotOrder, rewards, cellValues, phase == 4, isAvailable, loadedFlags);
            }
            // The phase 0 and phase 1 paths have already returned by this point, so the title
            // update here applies to every other phase.
            initView();
            if (phase != 1 && phase != 0) {
                setTitle(-1, -1, 66, false);
            }
            for (int idx = 0; idx < 10; idx++) {
                boardView.markSlot(idx);
            }
        } else if (gameState == 4) {
            // State 4 creates the renderer, fonts and action controller. The controller starts
            // deactivated.
            renderer = new MenuRenderer(this);
            loadFonts();
            controller = new ActionController(this);
            controllerActivated = false;
        } else if (gameState == 2) {
            splashShown = false;
            splashDone = false;
            String appProperty;
            // When no application property exists for the current language, or it is empty, the
            // language falls back to "en-US".
            if ((appProperty = midlet.getAppProperty("C2M-URL-" + languageCode[0])) == null || appProperty.length() == 0) {
                languageCode[0] = "en-US";
            }
            mainImage = loadImage("L1");
            // A missing L1 image skips this screen by chaining to state 4. Likewise a missing LC2M
            // in state 1 chains to state 2, so the opening screens fall back in the order 1, 2, 4.
            if (mainImage == null) {
                initGame(4);
            }
        } else if (gameState == 1) {
            mainImage = loadImage("LC2M");
            if (mainImage == null) {
                initGame(2);
            }
        } else if (gameState == 6) {
            // Two-entry start menu with codes 1 and 2. The stored setting 3 is read, or set to 1
            // when it is still 0.
            String[] labelsA;
            (labelsA = new String[2])[0] = getString(1);
            itemColors[0] = 1;
            labelsA[1] = getString(2);
            itemColors[1] = 2;
            initLayout(0, 0, width, height, labelsA, 7, -1, alignment2, defaultSoftKey, 1, 0, 0, false);
            if (getSetting(3) == 0) {
                startSetting = 1;
                setStat(3, startSetting);
            } else {
                startSetting = getSetting(3);
            }
            renderer = new MenuRenderer(this);
            renderer.drawBlock(getString(0), 1, -(gap << 2), width - 2, height, 16, -1, 1, 0, -1);
            setTitle(3, -1, -1, false);
        } else if (gameState == 5) {
            mainImage = loadImage("LOG");
            iconImage = loadImage("LOG");
        } else if (gameState == 8) {
            pageIndex = menuSelection;
            returnState = 8;
            playIndex(0);
            // Counts the main menu entries: six always, one more unless demoMode, one more when
            // hasBuyUrl is true. Example: not demo with a buy link gives 8 labels, so itemColors
            // needs 8 slots.
            int real = 0;
            real++;
            if (!demoMode) {
                real++;
            }
            real++;
            real++;
            real++;
            real++;
            boolean useAlt;
            if (useAlt = hasBuyUrl()) {
                real++;
            }
            real++;
            String[] textsC = new String[real];
            int idx = 0;
            textsC[0] = getString(29);
            itemColors[0] = 33;
            idx++;
            if (!demoMode) {
                textsC[1] = getString(30);
                itemColors[1] = 34;
                idx++;
            }
            textsC[idx] = getString(185);
            itemColors[idx++] = 66;
            textsC[idx] = getString(10);
            itemColors[idx++] = 9;
            textsC[idx] = getString(15);
            itemColors[idx++] = 15;
            textsC[idx] = getString(16);
            itemColors[idx++] = 13;
            if (useAlt) {
                textsC[idx] = readLabel();
                itemColors[idx++] = 72;
            }
            textsC[idx] = getString(4);
            itemColors[idx] = 22;
            int menuTop;
            // The menu starts below the LOG image plus small gaps, and a full gap more in
            // demoMode. Example: a 30-pixel image, gap 8 and no demo gives 2 + 30 + 2 + 0 + 4 =
            // 38.
            if (backgroundImage != null) {
                menuTop = 2 + (backgroundImage.getHeight() + 2 + (demoMode ? gap : (byte) 0) + (gap >> 1));
            } else {
                menuTop = 5 + (2 + (demoMode ? gap : (byte) 0) + (gap >> 1));
            }
            initLayout(sideMargin >> 1, menuTop, width - sideMargin, height - lineHeight2 - menuTop, textsC, 7, 0, alignment2, defaultSoftKey, 1, pageIndex, 0, true);
            setTitle(3, -1, -1, true);
        } else if (gameState == 66) {
            // State 66 is a two-entry menu. Its selection is reset to the top when reached from
            // the main menu, and restored from menuSelection otherwise.
            int i = 0;
            pageIndex = 0;
            if (returnState != 8) {
                pageIndex = menuSelection;
            }
            if (gameState == 66) {
                i++;
                i++;
            }
            String[] textsC = new String[i];
            if (gameState == 66) {
                textsC[0] = getString(31);
                itemColors[0] = 35;
                textsC[1] = getString(174);
                itemColors[1] = 60;
            }
            initLayout(sideMargin >> 1, titleHeight, width - sideMargin, height - lineHeight2 - titleHeight, textsC, 7, -1, alignment2, defaultSoftKey, 1, pageIndex, 0, true);
            setTitle(3, 5, -1, true);
        } else if (gameState == 31 || gameState == 32 || gameState == 33 || gameState == 44 || gameState == 45 || gameState == 46) {
            // Information screens for a category. States 44 and 46 clear lastScore to -1. State 45
            // resumes a match in progress through state 37, or otherwise resets bonusMultiplier.
            iconImage = loadImage("LO");
            confirmed = false;
            eventLog = "";
            achievementLog = "";
            textOffset = lineHeight << 2;
            int h = 0;
            if (gameState == 44 || gameState == 46) {
                lastScore = -1;
            }
            if (gameState == 45) {
                if (attemptCount > 0) {
                    playIndex(1);
                    initGame(37);
                    return;
                }
                bonusMultiplier = 0;
            } else {
                pageIndex = categoryIndex;
                // confirmed is true while the category's event flag is still unset. In that case
                // the body string is replaced by string 150 and the title uses its other form.
                confirmed = !flags[itemOrder[pageIndex]];
                menuItems = getStrings(33 + itemOrder[pageIndex], 8000, 8);
                if (confirmed) {
                    menuItems[2] = getString(150);
                }
                if (iconImage != null) {
                    h = iconImage.getHeight();
                }
            }
            if (phase != 4 && phase != 6) {
                // The body sits below the title, an indent of four lines, one line and the icon
                // height. It is drawn only outside phases 4 and 6.
                renderer.drawBlock(menuItems[2], sideMargin, titleHeight + lineHeight2 + textOffset + lineHeight + h, width - (sideMargin << 1),
                        height - (lineHeight2 << 1) - textOffset - titleHeight - lineHeight - (lineHeight >> 1) - h, 16, -1, 1, 0, -1);
            }
            if (phase != 4 && phase != 6) {
                bodyText = menuItems[1];
            }
            if (gameState != 45) {
                // The first string of the group becomes the heading, wrapped to the content width.
                menuItems = wrapLines(menuItems[0], width - (sideMargin << 1), -1);
            }
            if (confirmed) {
                setTitle(-1, 5, -1, true);
            } else {
                setTitle(3, 5, -1, true);
            }
        } else if (gameState == 36) {
            // State 36 shows the board with every seat open and a help text chosen by phase.
            // Example: phase 7 uses string 99.
            helpShown = true;
            if (boardView == null) {
                boardView = new Bundle(this);
            }
            for (int idx = 0; idx < isAvailable.length; idx++) {
                isAvailable[idx] = true;
            }
            boardView.configure(phase, contract, currentSeat, scores, bonuses, slotOrder, rewards, cellValues, phase == 4, isAvailable, loadedFlags);
            for (int idx = 0; idx < 10; idx++) {
                boardView.markSlot(idx);
            }
            bodyText = getString(99 + phase - 7);
            setTitle(3, 109, -1, false);
        } else {
            initOtherScreen();
        }
        // Reached after every branch that did not return early, including the fallbacks that
        // chained to another state.
        redraw = true;
        System.gc();
    }
}
