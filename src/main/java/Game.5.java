/*
 * Runs every screen change of a cup, quick-race and story card game on a MIDP device, and keeps
 * the cup's whole progress in instance fields. switchScreen first drops the old screen's images
 * and text, pauses, and asks for garbage collection, then builds the requested screen. Screens 56,
 * 37, 58 and 57 form the cup loop: 56 finds the player's next fixture from the schedule tables, 37
 * deals the four slots from DEAL_TABLE and starts the RaceView, 58 lists the lineups and score,
 * and 57 simulates the other fixtures, pays the prize and persists the season through storeValue
 * and save. When one screen hands off to another it calls switchScreen again and returns at once,
 * so the caller's remaining setup and the final running = true never run twice.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * running, screen, width, height, keyPressed and pointerPressed are used without being declared
 * here, so they come from AppContext, as do the load, store and text helpers.
 */
public final class Game extends AppContext {
    private int mode;
    /**
     * Target screen saved while the transition screen 7 is shown; it is written only in the
     * diversion branch of switchScreen.
     */
    private int pendingScreen;
    /**
     * Set at the end of setting up any screen numbered 8 or more except 16, so the next
     * switchScreen call is diverted to screen 7 and clears it again; calls therefore alternate
     * between a real screen and the transition.
     */
    private boolean needsRedraw;
    /**
     * Row heights used throughout the layout arithmetic; lineHeight0 also sets itemSpacing
     * (lineHeight0 << 2) on the selection screens.
     */
    public byte lineHeight0;
    public byte lineHeight;
    /**
     * Read at positions 0, 4, 8, 12 and 20, that is four entries per language, so the label for
     * langCodes index i is languageLabels[i * 4].
     */
    private String[] languageLabels;
    private int savedLevel;
    /**
     * Index of the chosen language in langCodes; it is persisted under key 2 when only one
     * language is available.
     */
    private int currentLevel;
    private Image bgImage;
    private Image iconImage;
    private Image panelImage;
    private Image headerImage;
    private Image coinImage;
    private int scrollStep;
    /**
     * Zeroed on every screen change, and also added into several rnd seeds, so random picks depend
     * on how long the previous screen ran.
     */
    public int frameCounter;
    private int scrollOffset;
    /**
     * Height of the top bar row, used with topY to place text below it.
     */
    private int lineHeight2;
    /**
     * Vertical start of the content. With the "TB" image it is the image height minus half of
     * lineHeight2; for example a 40 px image and lineHeight2 of 20 give 30. Without the image it
     * is lineHeight2 / 3.
     */
    private int topY;
    private int itemSpacing;
    private int sideMargin;
    private boolean inputLocked;
    private boolean hasText;
    /**
     * Reused by several screens with different meanings: result rows on 58, team names on 45,
     * scoreboard names and scores during a cup deal, and wrapped label parts elsewhere. It is
     * cleared on every switch.
     */
    private String[] menuItems;
    private String[] wrappedLines;
    private String msgString;
    /**
     * Maps each menu row to the command id of that row. The main menu writes up to eight entries,
     * so the array must hold at least eight.
     */
    private int[] menuCommands;
    private int lastMenu;
    /**
     * Created on screens 4 and 6; every other screen only reconfigures it, so one of those must
     * have been shown first.
     */
    private TextScroller scrollBar;
    private boolean clearFooter;
    /**
     * Created lazily the first time a race screen needs it and then kept across screen changes;
     * startRound reinitialises it for each round.
     */
    private RaceView panel;
    private MIDlet midlet;
    /**
     * Game mode selector. Values 0 and 1 start a quick round straight away, 4 runs the cup deal
     * (and is passed to startRound as a flag), 2 keeps tableCells across switches, and 4 and 6
     * show no description text on the selection screens.
     */
    private int phase2;
    private boolean gameStarted;
    /**
     * Value 45 shows full lineups on the result screen and charges a 1000 fee; value 73 charges
     * 1500.
     */
    private int cupMode;
    /**
     * Indexed by character id (the values in TEAM_CHARACTERS and STORY_CHARACTERS). It is
     * persisted as a bitmask under key 31, and a cleared flag locks that story character.
     */
    private boolean[] achievedFlags = new boolean[16];
    // characters offered in story mode
    private static final int[] STORY_CHARACTERS = {1, 9, 14, 10, 11, 12, 13, 15};
    /**
     * Running match number of the cup. Values below 56 are group matches in groups of four, 56 to
     * 61 are round two in groups of three, 62 to 65 are semi matches in pairs, and 66 and up are
     * single final matches; once it passes 70 the cup ends on screen 54.
     */
    private int cardSelect;
    /**
     * Five per-slot resources handed to startRound; they are topped up after every cup match,
     * capped at 100, and stored under keys 15 to 19.
     */
    private int[] ammo = new int[5];
    private int[] baseRatings = new int[5];
    private int money;
    /**
     * Winnings of the last match (earned points times 700); set to -1 on screens 44 and 46.
     */
    private int prize;
    /**
     * Entry fee actually taken. If the balance would go below zero, the shortfall is subtracted
     * and the balance is floored at zero.
     */
    private int lastPayment;
    private int cardType;
    /**
     * Card names, weights and points are laid out eight per team: team position in TEAM_IDS times
     * 8 plus rank.
     */
    private String[] cardNames;
    private int[] cardWeights;
    private String playerName = "";
    /**
     * Slot 0 to 3 that the player occupies in the current round; it is also used to index
     * slotValues before every startRound.
     */
    private int cursor;
    /**
     * Index into TEAM_CHARACTERS; the matching TEAM_IDS position is found by search wherever names
     * or card blocks are needed.
     */
    private int playerTeam;
    /**
     * Cup table of four rows by four slots: slot label, order points, price, and name. Story mode
     * uses three rows: label, slot number, and name.
     */
    private String[][] tableCells;
    /**
     * Written into the player's own slotValues entry just before every startRound call.
     */
    private int averageWeight;
    private boolean locked;
    /**
     * Per-slot value passed to startRound. The cup sets it from the DEAL_TABLE point, and story
     * mode sets it to the slot's own index.
     */
    private int[] order = {0, 1, 2, 3};
    private int[] slotValues = new int[4];
    private String[] slotNames = new String[4];
    private int playerCard = 0;
    /**
     * Card index per slot for the next deal, with -1 marking the player's own slot.
     */
    private int[] primaryCards = new int[4];
    /**
     * Card indexes chosen for the last deal, filled in the closing pass and consumed when dealCol
     * is 14.
     */
    private int[] altSlotIds = new int[4];
    // match schedules of the four cup stages
    private static final byte[][] GROUP_SCHEDULE;
    private static final byte[][] ROUND2_SCHEDULE;
    private static final byte[][] SEMI_SCHEDULE;
    private static final byte[][] FINAL_SCHEDULE;
    /**
     * TEAM_CHARACTERS maps a team index to a character id, and TEAM_STRENGTH gives the rating used
     * when simulating matches without the player.
     */
    private static final byte[] TEAM_CHARACTERS;
    private static final byte[] TEAM_STRENGTH;
    private int[] bonusA = new int[8];
    private int[] bonusB = new int[8];
    /**
     * These four arrays are persisted after every cup match under keys 153, 161, 472 and 480
     * onward. columnCounts and columnFlags feed rankOrder when the knockout field is chosen.
     */
    private int[] columnCounts = new int[8];
    private int[] columnFlags = new int[8];
    private int playerScore = 0;
    private int opponentScore = 0;
    /**
     * Scratch scores for a simulated match; they are read through scoreTrick and zeroed right
     * after it.
     */
    private int homeScore = 0;
    private int awayScore = 0;
    /**
     * Character ids in display order; a team's position here selects its name text (75 plus
     * position) and its block of eight cards.
     */
    private static final byte[] TEAM_IDS;
    /**
     * Rows dealCol * 4 + i give one slot each: column dealVariant (0 or 1) is the slot, column 2
     * is the point value, and column 3 is the rank dealt. Rows 52 to 59 hold the two closing
     * deals.
     */
    private static final byte[][] DEAL_TABLE;
    private int opponentTeam;
    /**
     * Deal step within a cup match: 0 to 12 are fixed deals, 13 and 14 are the two closing deals,
     * and a value above 0 on screen 45 resumes the match instead of restarting it.
     */
    private int dealCol;
    private int dealVariant;
    private int[] cardPoints = new int[78];
    private int[] slotTeams = new int[4];
    /**
     * Persisted under keys 170 plus row * 8 plus column. It is replaced by a fresh 4 by 4 array
     * when the knockout field is set, after which fewer keys are written.
     */
    private int[][] grid = new int[8][8];
    /**
     * Positions of the six round-two teams and the four knockout teams. They are packed together
     * into keys 274 onward as semiTeams << 16 | roundTeams & 0xFFFF.
     */
    private int[] roundTeams = new int[6];
    private int[] semiTeams = new int[4];
    /**
     * True when the player's team is the first listed (home) side. It decides score order on every
     * screen and which rank range the player's cards use.
     */
    private boolean playerFirst = false;
    /**
     * Home and away scores of up to four listed matches in the current group, indexed by their
     * order in the list.
     */
    private int[][] placements = new int[2][4];
    private int[] slotPrices = new int[4];
    private String[] playerBonusNames = new String[7];
    private String[] opponentBonusNames = new String[7];
    private int[] playerBonus = new int[7];
    private int[] opponentBonus = new int[7];
    private int[] matchesPlayed = new int[8];
    /**
     * Slot given to the player in story mode.
     */
    private int playerSlot = -1;
    /**
     * Starts true and ends up false after every visit to screen 56; simulation of other fixtures
     * on screen 57 runs only while it is true.
     */
    private boolean autoPlay = true;
    /**
     * Player's rank within their own team; their price is baseRank + 9 as the home side and
     * baseRank + 1 as the away side.
     */
    private int baseRank = 0;
    /**
     * Achievement flags, persisted as a bitmask under key 265.
     */
    private boolean[] achievements = new boolean[8];
    private int[] slotBonusA = new int[4];
    private int[] slotBonusB = new int[4];
    private int playedMatches = 0;
    private int totalEarnings = 0;
    private int counter = 0;
    /**
     * comboCount of 15 or more grants achievement 6 on the next payout, and comboCount is then
     * zeroed.
     */
    private int comboCount = 0;
    private int bonusLevel = 0;
    /**
     * Both texts gather lines separated by "\\N" during a match's wrap-up and are shown on the
     * payout page; the selection screens reset them to empty.
     */
    private String unlockedText = "";
    private String achievementText = "";
    private boolean closing = false;
    /**
     * Per-slot visibility: a cleared slot still gets its data, but its name and price cells stay
     * unwritten in tableCells.
     */
    private boolean[] activeFlags = new boolean[4];
    private byte alignment = 4;
    /**
     * Shared language codes in which null marks an unavailable language; screen 2 filters them and
     * always clears entries 4 and 6.
     */
    private static String[] langCodes;
    private boolean altTutorial;
    private int[] highlightIndex = new int[4];
    private int turnPhase;
    private int hitCount;
    /**
     * Kept between 1 and 5 by screen 37: three matches with more than 12 points raise it, three
     * with 2 points or fewer lower it, and it is stored under key 293.
     */
    public int difficultyLevel;
    private int highScore;
    private int bestScore;
    private boolean[] flagsGArray = new boolean[4];
    /**
     * One value per slot passed to startRound: a team colour in the cup, and consecutive values
     * modulo 8 in story mode.
     */
    private int[] levelsSeen = new int[4];
    private int lastChoice;
    private int selection;
    private int storyIndex = 0;
    private int menuIndex = 0;

    /**
     * Every branch that hands off to another screen calls this method recursively and returns, so
     * the remaining setup and the final running = true happen only once, for the last screen
     * requested. Screens that must show first (language choice, splash, fixtures) therefore decide
     * their successor while being set up.
     */
    private void switchScreen(int screen) {

        // Cleared first so nothing runs against half-rebuilt fields; it is set true again only at
        // the very end or in the diversion branch.
        running = false;
        this.screen = screen;
        // Also shifts the rnd seeds that add frameCounter.
        frameCounter = 0;

        // screens from 8 on pass through the transition screen 7 first
        if (needsRedraw) {
            needsRedraw = false;
            // The requested screen is remembered, screen 7 is shown in its place, and no teardown
            // is done, so the previous screen's images stay loaded while the transition runs.
            pendingScreen = screen;
            setLabels(-1, -1, 8, true);
            this.screen = 7;
            hasText = true;
            clearFooter = true;
            running = true;
            return;
        }

        // All image and text references are dropped before unload and System.gc so their memory
        // can actually be reclaimed.
        bgImage = null;
        iconImage = null;
        panelImage = null;
        headerImage = null;
        coinImage = null;
        menuItems = null;
        wrappedLines = null;

        // Mode 2 keeps the table text across switches; every other mode rebuilds it.
        if (phase2 != 2) {
            tableCells = null;
        }
        unload();
        // The 200 ms pause before System.gc gives the device time after unload; an interrupted
        // sleep is simply ignored.
        try {
            Thread.sleep(200L);
        } catch (Throwable t) {
        }

        System.gc();

        // Per-screen scroll and choice state always starts fresh.
        lastChoice = -1;
        scrollOffset = 0;
        scrollStep = 0;

        setLabels(-1, -1, -1, false);

        // Screen 16 is exempt, so leaving it never goes through screen 7.
        if (this.screen >= 8 && this.screen != 16) {
            needsRedraw = true;
        }

        // Splash, language, loading, result-list and race screens (1 to 5, 11, 18, 22 and 36) are
        // drawn without the shared background.
        if (this.screen != 22 && this.screen != 3 && this.screen != 36 && this.screen != 5 && this.screen != 2 && this.screen != 1 && this.screen != 4 && this.screen != 22 && this.screen != 18 && this.screen != 11) {
            bgImage = loadImage("BG");
        }
        headerImage = loadImage("LOG");
        if (this.screen != 11 && coinImage == null) {
            coinImage = loadImage("TB");
        }

        // topY depends on the header bar image, so it is computed after that image is loaded and
        // before any screen uses it.
        if (coinImage != null) {
            topY = coinImage.getHeight() - (lineHeight2 >> 1);
        } else {
            topY = lineHeight2 / 3;
        }

        // Game screens start on slot 0; the race, result, versus and selection screens listed here
        // choose their own slot or keep the current one.
        if (this.screen >= 8 && this.screen != 11 && this.screen != 16 && this.screen != 17 && this.screen != 48 && this.screen != 37
                && this.screen != 45 && this.screen != 44) {
            selectSlot(0);
        }

        if (this.screen == 51) {
            releaseCurrent();
        } else if (this.screen == 11) {

            // Race screen: loads the card art panel, uses slot 2, and puts averageWeight into the
            // player's slot before any startRound.
            panelImage = loadImage("CA");
            selectSlot(2);

            slotValues[cursor] = averageWeight;

            // A newly created panel gets the full round setup; an existing panel keeps the round
            // that screen 37 already started.
            if (panel == null) {
                panel = new RaceView(this);
                panel.startRound(phase2, cardType, cursor, ammo, baseRatings, order, levelsSeen, slotValues, phase2 == 4, activeFlags, flagsGArray);
            }
            // Modes 0, 2 and 7 upward restart the round with zeroed row values and column values
            // of {1, 1, 1, 2, 2, 1} in place of ammo and baseRatings.
            if (phase2 == 2 || phase2 == 0 || phase2 >= 7) {
                int[] iceRows = new int[6];
                int[] iceCols = new int[6];

                for (int i = 0; i < iceCols.length; i++) {
                    iceCols[i] = (i != 3 && i != 4) ? 1 : 2;
                }

                panel.startRound(phase2, cardType, cursor, iceRows, iceCols, order, levelsSeen, slotValues, phase2 == 4, activeFlags, flagsGArray);
            }

            setLabels(-1, 17, -1, false);
            scrollBar.configure(getText(25), sideMargin, lineHeight2, width - (sideMargin << 1), height - (lineHeight2 << 1), 16, 0, 1, 0, -1);

        } else if (this.screen == 58) {// match result

            // Result screen: rows 0 and 1 show the two team names and the score; from row 2 on the
            // text goes into the scroller.
            setLabels(3, -1, -1, true);

            // emptySlot and foundRow become the TEAM_IDS positions of the player's and the
            // opponent's characters; if no id matches, both stay 0.
            int emptySlot = 0;
            int foundRow = 0;

            // All twenty rows start as empty strings so that the concatenation below never meets
            // null, whether or not the lineup block is filled.
            menuItems = new String[20];
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = "";
            }

            for (int i = 0; i < TEAM_IDS.length; i++) {
                if (TEAM_CHARACTERS[playerTeam] == TEAM_IDS[i]) {
                    emptySlot = i;
                }
                if (TEAM_CHARACTERS[opponentTeam] == TEAM_IDS[i]) {
                    foundRow = i;
                }
            }

            // The home side is always written first: the player when playerFirst, otherwise the
            // opponent.
            menuItems[0] = wrapLabel(75 + (playerFirst ? emptySlot : foundRow), 8000, 8)[0] + " - "
                    + wrapLabel(75 + (playerFirst ? foundRow : emptySlot), 8000, 8)[0];

            // The score follows the same home/away order, for example 7:3 when the player scored 7
            // at home.
            menuItems[1] = getText(214) + " " + (playerFirst ? "" + playerScore + ":" + opponentScore : "" + opponentScore + ":" + playerScore);

            menuItems[2] = getText(148);

            // With lineups shown, the home team takes rows 3 to 9 and the away team rows 12 to 18,
            // with heading 147 in row 11. For example, when playerFirst the opponent's seven cards
            // go to rows 12 to 18.
            if (cupMode == 45) {
                for (int i = 0; i < 7; i++) {
                    // Only the first seven of a team's eight cards are listed. A bonus name equal
                    // to "" shows the name and points alone; otherwise the bonus, if non-zero, and
                    // its name in brackets are added.
                    menuItems[i + 3 + (playerFirst ? 9 : 0)] = cardNames[(foundRow << 3) + i]
                            + " - " + cardPoints[(foundRow << 3) + i]
                            + (opponentBonusNames[i] == "" ? ""
                            : (opponentBonus[i] != 0 ? "+" + opponentBonus[i] : "") + ": (" + opponentBonusNames[i] + ")");
                }

                menuItems[11] = getText(147);

                for (int i = 0; i < 7; i++) {
                    // The player's own card is shown under playerName rather than its stored card
                    // name.
                    if ((emptySlot << 3) + i == playerCard) {
                        menuItems[i + (playerFirst ? 0 : 9) + 3] = playerName + " - " + cardPoints[playerCard]
                                + (playerBonus[i] != 0 ? "+" + playerBonus[i] : "") + ": (" + playerBonusNames[i] + ")";
                    } else {
                        menuItems[i + (playerFirst ? 0 : 9) + 3] = cardNames[(emptySlot << 3) + i] + " - " + cardPoints[(emptySlot << 3) + i]
                                + (playerBonusNames[i] == "" ? ""
                                : (playerBonus[i] != 0 ? "+" + playerBonus[i] : "") + ": (" + playerBonusNames[i] + ")");
                    }
                }
            }

            // The rows from 2 onward are joined with "\\N"; row 10 gets a second separator so that
            // a blank line splits the two lineups.
            String s = "";
            for (int i = 2; i < menuItems.length; i++) {
                s += menuItems[i];
                if (i == 0) {
                    s += "\\N";
                }
                if (i == 10) {
                    s += "\\N";
                }
                if (i < menuItems.length) {
                    s += "\\N";
                }
            }

            // The scroller starts below the top bar and the two fixed rows plus three more
            // lineHeights; its height leaves room for the bottom bar.
            int offsetY = topY + lineHeight2 + lineHeight + (lineHeight >> 1) + lineHeight * 3;
            scrollBar.configure(s, sideMargin, offsetY, width - (sideMargin << 1), height - offsetY - lineHeight2 - lineHeight0, 16, 0, 0, 0, -1);

        } else if (this.screen == 57) {// round wrap up, payouts and achievements

            // Wrap-up of a match. selection 0 builds the group result list and settles the season
            // data; selection 1 builds the payout page.
            setLabels(3, -1, -1, true);

            boolean foundHand = false;

            // Each achievement is granted once; its text is appended for display on the payout
            // page.
            if (counter > 6 && !achievements[2]) {
                achievements[2] = true;
                achievementText += wrapText(getText(167), 8000, 16, 0)[0] + "\\N";
            }

            if (selection == 0) {
                // cardSelect is decoded into the group number and the list size. For example, 58
                // is round two, group (58 - 56) / 3 = 0, four rows; 63 is a semi, group 0, three
                // rows; 67 is the final with group 1, two rows; values below 56 use cardSelect / 4
                // with five rows.
                int grp = cardSelect / 4;
                menuItems = new String[5];
                wrappedLines = new String[5];
                if (cardSelect > 65) {
                    grp = cardSelect - 66;
                    menuItems = new String[2];
                    wrappedLines = new String[2];
                } else if (cardSelect > 61) {
                    grp = (cardSelect - 62) / 2;
                    menuItems = new String[3];
                    wrappedLines = new String[3];
                } else if (cardSelect > 55) {
                    grp = (cardSelect - 56) / 3;
                    menuItems = new String[4];
                    wrappedLines = new String[4];
                }

                int card = 0;
                int ix = 1;
                String prefix;
                // Header texts are 124 plus the group in the group stage, then 138, 140 and 142
                // plus the group for the three later stages.
                if (cardSelect > 65) {
                    prefix = getText(grp + 124 + 14 + 2 + 2) + "\\N\\N";
                } else if (cardSelect > 61) {
                    prefix = getText(grp + 124 + 14 + 2) + "\\N\\N";
                } else if (cardSelect > 55) {
                    prefix = getText(grp + 124 + 14) + "\\N\\N";
                } else {
                    prefix = getText(grp + 124) + "\\N\\N";
                }
                msgString = prefix;
                String results = "";
                wrappedLines[0] = "0";

                // The schedules are square, so their row count bounds both loops.
                int cup = GROUP_SCHEDULE.length;
                if (cardSelect > 65) {
                    cup = FINAL_SCHEDULE.length;
                } else if (cardSelect > 61) {
                    cup = SEMI_SCHEDULE.length;
                } else if (cardSelect > 55) {
                    cup = ROUND2_SCHEDULE.length;
                }

                // card walks the match numbers in order: each time a cell holds the current
                // number, card advances and both loops restart, so matches are visited by number.
                // The scan ends once no cell holds the current card value.
                for (int j00 = 0; j00 < cup; j00++) {
                    for (int k00 = 0; k00 < cup; k00++) {

                        byte eval = GROUP_SCHEDULE[j00][k00];

                        if (cardSelect > 65) {
                            eval = FINAL_SCHEDULE[j00][k00];
                        } else if (cardSelect > 61) {
                            eval = SEMI_SCHEDULE[j00][k00];
                        } else if (cardSelect > 55) {
                            eval = ROUND2_SCHEDULE[j00][k00];
                        }

                        if (card == eval) {
                            int grpx = card / 4;
                            if (cardSelect > 65) {
                                grpx = card;
                            } else if (cardSelect > 61) {
                                grpx = card / 2;
                            } else if (cardSelect > 55) {
                                grpx = card / 3;
                            }
                            // Only matches whose number falls in the same group as cardSelect are
                            // listed, and ix numbers them from 1 to pick the placements column.
                            if (grpx == grp) {
                                int t1 = j00;
                                // In the later stages the row and column are positions into
                                // semiTeams or roundTeams, so they are turned back into team
                                // indexes here.
                                if (cardSelect > 61) {
                                    t1 = semiTeams[j00];
                                } else if (cardSelect > 55) {
                                    t1 = roundTeams[j00];
                                }
                                int t2 = k00;
                                if (cardSelect > 61) {
                                    t2 = semiTeams[k00];
                                } else if (cardSelect > 55) {
                                    t2 = roundTeams[k00];
                                }
                                // The player's own match reuses the real scores, oriented so the
                                // first placements row is always the row side.
                                if (t1 == playerTeam) {
                                    placements[0][ix - 1] = playerScore;
                                    placements[1][ix - 1] = opponentScore;
                                    foundHand = true;
                                } else if (t2 == playerTeam) {
                                    placements[0][ix - 1] = opponentScore;
                                    placements[1][ix - 1] = playerScore;
                                    foundHand = true;
                                }

                                // simulate the matches the player is not part of
                                if (t1 != playerTeam && t2 != playerTeam && autoPlay) {
                                    matchesPlayed[t1]++;
                                    matchesPlayed[t2]++;

                                    // Only the last of the 10 + rnd(15) draws is kept. The scores
                                    // are always 56 - foto and foto + 34, which add up to 90; for
                                    // example foto 7 gives 49:41 to whichever side wins.
                                    int foto = 0;
                                    for (int n = 0; n < 10 + rnd(15); n++) {
                                        foto = 10 - rnd(frameCounter + 991) % 7;
                                    }
                                    int pic = rnd(frameCounter + 1373) % 100;
                                    int vid = 10 + rnd(frameCounter + 1373) % 5;

                                    // A pic value of 2 or less gives a 45:45 draw. Otherwise the
                                    // row side wins if its strength, plus a bonus of 10 + (rnd %
                                    // 5) on six draws in ten, beats the column side's strength.
                                    if (pic > 2) {
                                        if (TEAM_STRENGTH[t1] + (rnd(frameCounter + 1373) % 100 < 60 ? vid : 0) > TEAM_STRENGTH[t2]) {
                                            homeScore = 56 - foto;
                                            awayScore = foto + 34;
                                            placements[0][ix - 1] = homeScore;
                                            placements[1][ix - 1] = awayScore;
                                        } else {
                                            homeScore = foto + 34;
                                            awayScore = 56 - foto;
                                            placements[0][ix - 1] = homeScore;
                                            placements[1][ix - 1] = awayScore;
                                        }
                                        // playerTeam and opponentTeam are swapped to the simulated
                                        // pair while scoreTrick runs, then restored, so the
                                        // records are booked for t1 and t2 and the player's
                                        // pairing survives.
                                        int swap1 = playerTeam;
                                        int swap2 = opponentTeam;
                                        playerTeam = t1;
                                        opponentTeam = t2;
                                        scoreTrick();
                                        playerTeam = swap1;
                                        opponentTeam = swap2;
                                    } else {
                                        homeScore = 45;
                                        awayScore = 45;
                                        int swap1 = playerTeam;
                                        int swap2 = opponentTeam;
                                        playerTeam = t1;
                                        opponentTeam = t2;
                                        placements[0][ix - 1] = homeScore;
                                        placements[1][ix - 1] = awayScore;
                                        scoreTrick();
                                        playerTeam = swap1;
                                        opponentTeam = swap2;
                                    }

                                    homeScore = 0;
                                    awayScore = 0;

                                } else {
                                    // Reached for the player's match and, once autoPlay is false,
                                    // for every listed match. The opponent's character is unlocked
                                    // only when the player was the away side.
                                    byte extra = -1;
                                    if (!playerFirst) {
                                        extra = TEAM_CHARACTERS[opponentTeam];
                                    }
                                    if (extra > -1 && !achievedFlags[extra]) {
                                        achievedFlags[extra] = true;
                                        unlockedText += wrapLabel(extra + 33, 8000, 8)[0] + "\\N";
                                    }
                                    // The sixteen unlock flags are stored as one bitmask; for
                                    // example, flags 1 and 9 give 0x202.
                                    int totalCount = 0;
                                    for (int p = 0; p < achievedFlags.length; p++) {
                                        if (achievedFlags[p]) {
                                            totalCount |= 1 << p;
                                        }
                                    }
                                    storeValue(31, totalCount);

                                    // Each pass through this branch counts as a played match;
                                    // after more than five, achievement 3 is granted and the
                                    // achievement mask is saved with it.
                                    playedMatches++;
                                    storeValue(267, playedMatches);

                                    if (playedMatches > 5 && !achievements[3]) {
                                        achievements[3] = true;
                                        achievementText += wrapText(getText(168), 8000, 16, 0)[0] + "\\N";
                                    }
                                    int achieved = 0;
                                    for (int p = 0; p < achievements.length; p++) {
                                        if (achievements[p]) {
                                            achieved |= 1 << p;
                                        }
                                    }
                                    storeValue(265, achieved);

                                    save();
                                }

                                // Team names are found by matching character ids, so a team whose
                                // id is missing from TEAM_IDS adds no name.
                                for (int p = 0; p < TEAM_IDS.length; p++) {
                                    if (TEAM_CHARACTERS[t1] == TEAM_IDS[p]) {
                                        results += getText(p + 75) + " - ";
                                    }
                                }
                                for (int p = 0; p < TEAM_IDS.length; p++) {
                                    if (TEAM_CHARACTERS[t2] == TEAM_IDS[p]) {
                                        results += getText(p + 75);
                                    }
                                }
                                // Each listed match becomes "Home - Away h:a" followed by a blank
                                // line.
                                results += " " + placements[0][ix - 1] + ":" + placements[1][ix - 1] + "\\N\\N";

                                card++;
                                j00 = 0;
                                k00 = 0;
                                ix++;
                            } else {
                                card++;
                                j00 = 0;
                                k00 = 0;
                            }
                        }
                    }
                }

                // If the player has no match in this group, the cup moves on. The increment tests
                // whether cardSelect + 1 passes 70 (cup over, screen 54) and is then undone, so
                // screen 56 searches from the same match number.
                if (!foundHand) {
                    selection = 0;

                    cardSelect++;

                    if (cardSelect > 70) {
                        switchScreen(54);
                        return;
                    }
                    cardSelect--;

                    switchScreen(56);
                    return;
                }

                // typ is the TEAM_IDS position of the player's character, or -1 if none matches.
                int typ = -1;
                for (int l = 0; l < TEAM_IDS.length; l++) {
                    if (TEAM_IDS[l] == TEAM_CHARACTERS[playerTeam]) {
                        typ = l;
                        break;
                    }
                }

                int earned = 0;
                // The bounds checks leave earned at 0 for an out-of-range card. playerCard - typ *
                // 8 is the rank inside the team; for example typ 3 and playerCard 27 read bonus
                // entry 3.
                if (playerCard > -1 && playerCard < cardPoints.length && playerCard - (typ << 3) > -1 && playerCard - (typ << 3) < playerBonus.length) {
                    earned = cardPoints[playerCard] + playerBonus[playerCard - (typ << 3)];
                }

                // Two points or fewer counts toward lowering the difficulty on screen 37, and more
                // than 12 counts toward raising it.
                if (earned <= 2) {
                    highScore++;
                    hitCount++;
                }
                if (earned > 12) {
                    bestScore++;
                }

                // For example, 10 earned points pay 7000, which is added to both the balance and
                // the lifetime total.
                prize = earned * 700;

                money += prize;
                storeValue(244, money);

                totalEarnings += prize;
                storeValue(269, totalEarnings);

                // A lifetime total of 50000 or more grants achievement 5.
                if (totalEarnings >= 50000 && !achievements[5]) {
                    achievements[5] = true;
                    achievementText += wrapText(getText(170), 8000, 16, 0)[0] + "\\N";
                }

                if (comboCount >= 15 && !achievements[6]) {
                    achievements[6] = true;
                    achievementText += wrapText(getText(171), 8000, 16, 0)[0] + "\\N";
                }
                comboCount = 0;
                int achieved = 0;
                for (int tmp = 0; tmp < achievements.length; tmp++) {
                    if (achievements[tmp]) {
                        achieved |= 1 << tmp;
                    }
                }
                storeValue(265, achieved);

                // Slots 2 to 4 always end at 100 after the cap. Slot 0 gains 40 + 5 * bonusLevel,
                // so 80 with bonusLevel 2 becomes 130 and is capped to 100.
                ammo[0] += 40 + 5 * bonusLevel;
                ammo[1] += 0 + 20 * bonusLevel;
                ammo[2] += 100;
                ammo[3] += 100;
                ammo[4] += 100;

                for (int k = 0; k < ammo.length; k++) {
                    if (ammo[k] > 100) {
                        ammo[k] = 100;
                    }
                    storeValue(k + 15, ammo[k]);
                }

                save();

                // The grid is written row by row into keys 170 + row * 8 + column; an 8 by 8 grid
                // uses keys 170 to 233.
                for (int k = 0; k < grid.length; k++) {
                    for (int l = 0; l < grid[0].length; l++) {
                        storeValue(170 + (k << 3) + l, grid[k][l]);
                    }
                }

                for (int k = 0; k < bonusA.length; k++) {
                    storeValue(k + 153, bonusA[k]);
                }

                for (int k = 0; k < bonusB.length; k++) {
                    storeValue(k + 161, bonusB[k]);
                }

                for (int k = 0; k < columnCounts.length; k++) {
                    storeValue(k + 472, columnCounts[k]);
                }
                for (int k = 0; k < columnFlags.length; k++) {
                    storeValue(k + 480, columnFlags[k]);
                }

                // Only the first four rows carry a semi entry in the high half. For example, semi
                // 2 with round 5 is stored as 0x20005.
                for (int k = 0; k < roundTeams.length; k++) {
                    storeValue(k + 274, (k < 4 ? semiTeams[k] << 16 : 0) | 0xFFFF & roundTeams[k]);
                }

                save();

                // The list starts four lineHeights below the header rows, leaving room for the
                // title drawn from msgString.
                int offsetY2 = lineHeight2 + topY + lineHeight + (lineHeight << 2);

                scrollBar.configure(results, sideMargin, offsetY2, width - (sideMargin << 1), height - offsetY2 - lineHeight2 - lineHeight0, 16, 0, 1, 0, -1);

            } else if (selection == 1) {

                // The entry fee depends on cupMode; any other mode charges nothing and leaves
                // lastPayment unchanged.
                if (cupMode == 45) {
                    money -= 1000;
                    lastPayment = 1000;
                }
                if (cupMode == 73) {
                    money -= 1500;
                    lastPayment = 1500;
                }
                // For example, a balance of 600 and a fee of 1000 give -400, so lastPayment
                // becomes 600 and the balance 0.
                if (money < 0) {
                    lastPayment += money;
                    money = 0;
                    if (lastPayment < 0) {
                        lastPayment = 0;
                    }
                }

                storeValue(244, money);
                save();

                // The page shows the prize and the new balance, followed by the unlocked and
                // achievement sections when those texts are not empty.
                String text = getText(86) + " $" + prize + "\\N" + getText(88) + " $" + money;

                if (unlockedText != "") {
                    text += "\\N\\N" + getText(175) + "\\N" + unlockedText;
                }
                if (achievementText != "") {
                    text += "\\N\\N" + getText(176) + "\\N" + achievementText;
                }

                scrollBar.configure(text, sideMargin, topY + lineHeight2 + lineHeight + (lineHeight >> 1), width - (sideMargin << 1), height - (lineHeight2 << 1) - topY - lineHeight0 - lineHeight - (lineHeight >> 1), 16, 0, 1, 0, -1);

            }

        } else if (this.screen == 56) {// next round fixtures

            // Fixture screen: all per-match bonus, score and point data is cleared, then
            // cardSelect is moved to the player's next match.
            setLabels(3, 5, -1, true);

            for (int i00 = 0; i00 < playerBonusNames.length; i00++) {
                playerBonusNames[i00] = "";
                opponentBonusNames[i00] = "";
                opponentBonus[i00] = 0;
                playerBonus[i00] = 0;
            }

            opponentScore = 0;
            playerScore = 0;

            for (int i00 = 0; i00 < cardPoints.length; i00++) {
                cardPoints[i00] = 0;
            }

            advance2();

            // The group stage is searched only when dealCol is 0; round two is always searched. &&
            // binds tighter than ||, so the condition reads (group and dealCol 0) or round two.
            if (cardSelect < 56 && dealCol == 0 || cardSelect > 55 && cardSelect < 62) {
                int rows = GROUP_SCHEDULE.length;
                int cols = GROUP_SCHEDULE[0].length;
                boolean partial = false;
                boolean contender = false;

                if (cardSelect > 55 && cardSelect < 62) {
                    partial = true;
                }
                if (partial) {
                    rows = ROUND2_SCHEDULE.length;
                    cols = ROUND2_SCHEDULE[0].length;
                }

                for (int j00 = 0; j00 < rows; j00++) {
                    for (int k00 = 0; k00 < cols; k00++) {

                        // When a cell holds the current match number and neither side is the
                        // player, cardSelect advances and the scan restarts, so it ends on the
                        // player's next match. Round two numbers its matches from 0, so 56 is
                        // subtracted.
                        byte tmpw = GROUP_SCHEDULE[j00][k00];
                        int cardz1 = cardSelect;
                        if (partial) {
                            tmpw = ROUND2_SCHEDULE[j00][k00];
                            cardz1 = cardSelect - 56;
                        }

                        if (tmpw == cardz1) {
                            int t1 = j00;
                            int t2 = k00;
                            if (partial) {
                                t1 = roundTeams[j00];
                                t2 = roundTeams[k00];
                            }

                            if (t1 == playerTeam) {
                                opponentTeam = t2;
                                if (!partial) {
                                    // dealVariant, which picks the slot column of DEAL_TABLE, is
                                    // drawn again only for group matches.
                                    dealVariant = rnd(2);
                                }
                                if (partial) {
                                    contender = true;
                                }
                                playerFirst = true;
                            } else if (t2 == playerTeam) {
                                opponentTeam = t1;
                                if (!partial) {
                                    dealVariant = rnd(2);
                                }
                                if (partial) {
                                    contender = true;
                                }
                                playerFirst = false;
                            } else {
                                cardSelect++;
                                j00 = 0;
                                k00 = 0;
                            }
                        }
                    }
                }

                // In round two, a player with no remaining match skips straight to the results
                // page.
                if (partial && !contender && cardSelect < 62) {
                    selection = 0;
                    switchScreen(57);
                    return;
                }
            }

            advance2();

            // At match 62 the six round-two teams are ranked and the top four fill semiTeams, and
            // the column counters are reset; at 65 and 66 semiTeams is re-ranked from its own
            // results. Each time, the grid shrinks to 4 by 4.
            if (cardSelect == 62 || cardSelect == 66 || cardSelect == 65) {
                int[] ranked = new int[4];
                int[] rankedWins = new int[4];
                int[] rankedLosses = new int[4];

                if (cardSelect == 62) {
                    rankOrder(columnCounts, columnFlags, roundTeams, 6, ranked, rankedWins, rankedLosses);

                    for (int cindex = 0; cindex < columnCounts.length; cindex++) {
                        columnCounts[cindex] = 0;
                        columnFlags[cindex] = 0;
                    }

                    for (int j00 = 0; j00 < semiTeams.length; j00++) {
                        semiTeams[j00] = ranked[j00];
                    }
                } else {
                    rankOrder(columnCounts, columnFlags, semiTeams, 4, ranked, rankedWins, rankedLosses);

                    for (int j00 = 0; j00 < semiTeams.length; j00++) {
                        semiTeams[j00] = ranked[j00];
                    }
                }

                grid = new int[4][4];
            }

            // In the knockouts the search breaks out of the inner loop once the player is found.
            // Non-player matches advance cardSelect just as in the group stage, and a player who
            // is out goes to the results page.
            if (cardSelect > 61) {
                playerFirst = false;

                boolean contender = false;

                int rows = SEMI_SCHEDULE.length;
                if (cardSelect > 65) {
                    rows = FINAL_SCHEDULE.length;
                }

                for (int j00 = 0; j00 < rows; j00++) {
                    for (int k00 = 0; k00 < rows; k00++) {

                        byte tmpw = SEMI_SCHEDULE[j00][k00];
                        int cardz1 = cardSelect - 62;

                        if (cardSelect > 65) {
                            tmpw = FINAL_SCHEDULE[j00][k00];
                            cardz1 = cardSelect - 66;
                        }

                        if (tmpw == cardz1) {
                            if (semiTeams[j00] == playerTeam) {
                                playerFirst = true;
                                opponentTeam = semiTeams[k00];
                                contender = true;
                                break;
                            }
                            if (semiTeams[k00] == playerTeam) {
                                playerFirst = false;
                                opponentTeam = semiTeams[j00];
                                contender = true;
                                break;
                            }
                            cardSelect++;
                            j00 = 0;
                            k00 = 0;
                        }
                    }
                }

                if (!contender) {
                    selection = 0;
                    switchScreen(57);
                    return;
                }
            }

            // Same decoding of group and header text as the results page, so both screens show the
            // same group.
            int grp = cardSelect / 4;
            String scores = getText(grp + 124) + "\\N" + "\\N";

            if (cardSelect > 65) {
                grp = cardSelect - 66;
                scores = getText(grp + 124 + 14 + 2 + 2) + "\\N" + "\\N";
            } else if (cardSelect > 61) {
                grp = (cardSelect - 62) / 2;
                scores = getText(grp + 124 + 14 + 2) + "\\N" + "\\N";
            } else if (cardSelect > 55) {
                grp = (cardSelect - 56) / 3;
                scores = getText(grp + 124 + 14) + "\\N" + "\\N";
            }
            msgString = scores;

            String scores2 = "";

            int card = 0;

            int cup = GROUP_SCHEDULE.length;
            if (cardSelect > 65) {
                cup = FINAL_SCHEDULE.length;
            } else if (cardSelect > 61) {
                cup = SEMI_SCHEDULE.length;
            } else if (cardSelect > 55) {
                cup = ROUND2_SCHEDULE.length;
            }

            for (int j00 = 0; j00 < cup; j00++) {
                for (int k00 = 0; k00 < cup; k00++) {

                    byte eval = GROUP_SCHEDULE[j00][k00];

                    if (cardSelect > 65) {
                        eval = FINAL_SCHEDULE[j00][k00];
                    } else if (cardSelect > 61) {
                        eval = SEMI_SCHEDULE[j00][k00];
                    } else if (cardSelect > 55) {
                        eval = ROUND2_SCHEDULE[j00][k00];
                    }

                    // Unlike the results page, every match in the group is listed by name only,
                    // without a score.
                    if (card == eval) {

                        int grpx = card / 4;
                        if (cardSelect > 65) {
                            grpx = card;
                        } else if (cardSelect > 61) {
                            grpx = card / 2;
                        } else if (cardSelect > 55) {
                            grpx = card / 3;
                        }
                        int t1 = j00;
                        int t2 = k00;
                        if (cardSelect > 61) {
                            t1 = semiTeams[j00];
                            t2 = semiTeams[k00];
                        } else if (cardSelect > 55) {
                            t1 = roundTeams[j00];
                            t2 = roundTeams[k00];
                        }

                        if (grpx == grp) {

                            for (int p = 0; p < TEAM_IDS.length; p++) {
                                if (TEAM_CHARACTERS[t1] == TEAM_IDS[p]) {
                                    scores2 += getText(p + 75) + " - ";
                                }
                            }
                            for (int p = 0; p < TEAM_IDS.length; p++) {
                                if (TEAM_CHARACTERS[t2] == TEAM_IDS[p]) {
                                    scores2 += getText(p + 75) + "\\N\\N";
                                }
                            }

                            card++;
                            j00 = 0;
                            k00 = 0;
                        } else {
                            card++;
                            j00 = 0;
                            k00 = 0;
                        }
                    }
                }
            }

            int offsetY2 = lineHeight2 + topY + lineHeight + (lineHeight << 2);
            scrollBar.configure(scores2, sideMargin, offsetY2, width - (sideMargin << 1), height - offsetY2 - lineHeight2 - lineHeight0, 16, 0, 1, 0, -1);

            // Whatever its prior value, autoPlay is false from here on.
            autoPlay = (autoPlay ? false : autoPlay);

        }

        if (this.screen == 37) {

            for (int k = 0; k < highlightIndex.length; k++) {
                highlightIndex[k] = -1;
            }

            // Example: at difficulty 3 with three high scores, the level becomes 4 and bestScore
            // resets. A raise and a drop can both happen in one visit, and the level is saved only
            // when it changes.
            turnPhase = 1;

            // adjust the difficulty to the recent results
            if (bestScore > 2 && difficultyLevel < 5 || highScore > 2 && difficultyLevel > 1) {

                if (bestScore > 2 && difficultyLevel < 5) {
                    difficultyLevel++;
                    bestScore = 0;
                }
                if (highScore > 2 && difficultyLevel > 1) {
                    difficultyLevel--;
                    highScore = 0;
                }

                storeValue(293, difficultyLevel);

                save();
            }

            if (panel == null) {
                panel = new RaceView(this);
            }

            // Quick modes pick a random slot and a cardType from 0 to 14, start the round, and
            // jump straight to the race screen; the return skips the cup and story setup.
            if (phase2 == 1 || phase2 == 0) {
                for (int i = 0; i < activeFlags.length; i++) {
                    activeFlags[i] = true;
                }

                cursor = rnd(4 + frameCounter) % 4;
                cardType = rnd(cursor * 41 + 653 + frameCounter) % 15;

                slotValues[cursor] = averageWeight;
                panel.startRound(phase2, cardType, cursor, ammo, baseRatings, order, levelsSeen, slotValues, phase2 == 4, activeFlags, flagsGArray);

                for (int i0 = 0; i0 < 10; i0++) {
                    panel.loadStage(i0);
                }

                selectSlot(2);
                switchScreen(11);
                return;
            }
            if (phase2 == 4) {
                // The type for each TEAM_IDS position, used as cardType when that team is the home
                // side.
                int[] teamCharacters = {15, 1, 14, 10, 13, 12, 9, 11};
                tableCells = new String[4][4];
                boolean playerDealt = false;
                clearItems(tableCells);

                // Each pass deals DEAL_TABLE rows dealCol * 4 to dealCol * 4 + 3 into the four
                // slots. It stops without advancing on the pass that deals the player's rank, so
                // the next visit resumes at that same deal.
                while (dealCol < 13) {
                    for (int i = 0; i < 4; i++) {
                        // Ranks 1 to 8 come from the away side's card block and ranks 9 to 16 from
                        // the home side's. For example, rank 11 at home for team position 2 gives
                        // card 2 * 8 + 10 - 8 = 18.
                        byte t1 = DEAL_TABLE[(dealCol << 2) + i][3];
                        byte t2 = DEAL_TABLE[(dealCol << 2) + i][dealVariant];
                        byte point = DEAL_TABLE[(dealCol << 2) + i][2];
                        int owner;
                        int cardIndex;

                        if (t1 < 9) {
                            int t3 = 0;
                            owner = 0;
                            if (playerFirst) {
                                for (int k00 = 0; k00 < TEAM_IDS.length; k00++) {
                                    if (TEAM_IDS[k00] == TEAM_CHARACTERS[opponentTeam]) {
                                        t3 = k00;
                                        owner = opponentTeam;
                                        break;
                                    }
                                }
                                cardIndex = t3 * 8 + (t1 - 1);
                            } else {
                                if (t1 == baseRank + 1) {
                                    playerDealt = true;
                                }
                                for (int k00 = 0; k00 < TEAM_IDS.length; k00++) {
                                    if (TEAM_IDS[k00] == TEAM_CHARACTERS[playerTeam]) {
                                        t3 = k00;
                                        owner = playerTeam;
                                        break;
                                    }
                                }
                                cardIndex = t3 * 8 + (t1 - 1);
                            }
                        } else {
                            int t3 = 0;
                            owner = 0;
                            if (playerFirst) {
                                if (t1 == baseRank + 9) {
                                    playerDealt = true;
                                }
                                for (int k00 = 0; k00 < TEAM_IDS.length; k00++) {
                                    if (TEAM_IDS[k00] == TEAM_CHARACTERS[playerTeam]) {
                                        t3 = k00;
                                        owner = playerTeam;
                                        break;
                                    }
                                }
                                cardIndex = t3 * 8 + (t1 - 1) - 8;
                            } else {
                                for (int k00 = 0; k00 < TEAM_IDS.length; k00++) {
                                    if (TEAM_IDS[k00] == TEAM_CHARACTERS[opponentTeam]) {
                                        t3 = k00;
                                        owner = opponentTeam;
                                        break;
                                    }
                                }
                                cardIndex = t3 * 8 + (t1 - 1) - 8;
                            }
                        }

                        // The player's rank is baseRank + 9 at home and baseRank + 1 away; the
                        // slot receiving it becomes the player's slot, marked with -1 in
                        // primaryCards.
                        int boo = baseRank + 9;
                        if (!playerFirst) {
                            boo = baseRank + 1;
                        }
                        if (t1 == boo) {
                            cursor = t2;
                            tableCells[3][t2] = playerName;
                            slotNames[t2] = playerName;
                            primaryCards[t2] = -1;
                            playerCard = cardIndex;
                        } else {
                            if (activeFlags[t2]) {
                                tableCells[3][t2] = cardNames[cardIndex];
                            }
                            slotNames[t2] = cardNames[cardIndex];
                            primaryCards[t2] = cardIndex;
                        }
                        if (activeFlags[t2]) {
                            tableCells[2][t2] = "" + t1;
                        }

                        slotPrices[t2] = t1;
                        // Slot labels read text 84 followed by a letter, with slots 0 to 3 shown
                        // as A to D.
                        tableCells[0][t2] = getText(84) + " " + (char) (t2 + 65);
                        slotValues[t2] = cardWeights[cardIndex];

                        slotTeams[t2] = owner;
                        tableCells[1][t2] = "" + point + " ";
                        order[t2] = point;
                    }
                    if (playerDealt) {
                        break;
                    }
                    updateOrder(false);
                    dealCol++;
                }

                // After the thirteen fixed deals come the two closing deals, whose cards are
                // chosen here by strength and not read from the table.
                if (dealCol >= 13) {

                    if (!closing && dealCol == 13) {
                        // Five cards per side: the player's team ranks 0 to 4 with the player's
                        // own rank replaced by -1, and the opponent's ranks 0 to 4.
                        int[] iceRows = new int[5];
                        int[] iceCols = new int[5];

                        int z0 = 0;
                        int z1 = 0;
                        for (int k00 = 0; k00 < TEAM_IDS.length; k00++) {
                            if (TEAM_IDS[k00] == TEAM_CHARACTERS[playerTeam]) {
                                z0 = k00;
                            }
                            if (TEAM_IDS[k00] == TEAM_CHARACTERS[opponentTeam]) {
                                z1 = k00;
                            }
                        }

                        for (int i = 0; i < iceRows.length; i++) {
                            int r1 = z0 * 8 + i;
                            int r0 = z1 * 8 + i;
                            if (i == baseRank) {
                                iceRows[i] = -1;
                            } else {
                                iceRows[i] = r1;
                            }
                            iceCols[i] = r0;
                        }

                        int highest = -1;
                        int highColVal = -1;

                        boolean[] swapRows1 = new boolean[5];
                        boolean[] swapCols1 = new boolean[5];

                        for (int i = 0; i < swapRows1.length; i++) {
                            swapRows1[i] = true;
                            swapCols1[i] = true;
                        }

                        // pick the strongest remaining card of each side for every slot
                        for (int i = 0; i < 4; i++) {
                            int best = -1;
                            boolean highc = false;

                            // For slot pick i, the player's side supplies i 2 and 3 at home and i
                            // 0 and 1 away. A -1 entry is valued by the player's own card points,
                            // and each chosen card is marked used.
                            for (int j00 = 0; j00 < 5; j00++) {
                                if (playerFirst) {
                                    if (i >= 2) {
                                        highc = true;
                                    } else {
                                        highc = false;
                                    }
                                } else if (i < 2) {
                                    highc = true;
                                } else {
                                    highc = false;
                                }
                                if (highc) {
                                    if (swapRows1[j00]) {
                                        if (iceRows[j00] == -1) {
                                            if (best < cardPoints[playerCard]) {
                                                highest = j00;
                                                best = cardPoints[playerCard];
                                                highColVal = -1;
                                            }
                                        } else if (best < cardPoints[iceRows[j00]]) {
                                            highest = j00;
                                            best = cardPoints[iceRows[j00]];
                                            highColVal = iceRows[j00];
                                        }
                                    }
                                } else if (swapCols1[j00] && best < cardPoints[iceCols[j00]]) {
                                    highest = j00;
                                    best = cardPoints[iceCols[j00]];
                                    highColVal = iceCols[j00];
                                }
                            }

                            if (highc) {
                                swapRows1[highest] = false;
                            } else {
                                swapCols1[highest] = false;
                            }

                            // This first pass fills the deal played last (rows 56 to 59,
                            // altSlotIds); the second pass fills the deal played at dealCol 13
                            // (rows 52 to 55, primaryCards) from the cards left over.
                            byte t1 = DEAL_TABLE[i + 56][dealVariant];
                            byte point = DEAL_TABLE[i + 56][2];
                            altSlotIds[t1] = highColVal;
                            slotBonusB[t1] = point;
                        }

                        int nextSlot = -1;
                        int nextCard = -1;
                        for (int i = 0; i < 4; i++) {
                            int best = -1;
                            boolean highc = false;

                            for (int j00 = 0; j00 < 5; j00++) {
                                if (playerFirst) {
                                    if (i >= 2) {
                                        highc = true;
                                    } else {
                                        highc = false;
                                    }
                                } else if (i < 2) {
                                    highc = true;
                                } else {
                                    highc = false;
                                }
                                if (highc) {
                                    if (swapRows1[j00]) {
                                        if (iceRows[j00] == -1) {
                                            if (best < cardPoints[playerCard]) {
                                                nextSlot = j00;
                                                best = cardPoints[playerCard];
                                                nextCard = -1;
                                            }
                                        } else if (best < cardPoints[iceRows[j00]]) {
                                            nextSlot = j00;
                                            best = cardPoints[iceRows[j00]];
                                            nextCard = iceRows[j00];
                                        }
                                    }
                                } else if (swapCols1[j00] && best < cardPoints[iceCols[j00]]) {
                                    nextSlot = j00;
                                    best = cardPoints[iceCols[j00]];
                                    nextCard = iceCols[j00];
                                }
                            }

                            if (highc) {
                                swapRows1[nextSlot] = false;
                            } else {
                                swapCols1[nextSlot] = false;
                            }

                            byte t1 = DEAL_TABLE[i + 52][dealVariant];
                            byte point = DEAL_TABLE[i + 52][2];
                            primaryCards[t1] = nextCard;
                            slotBonusA[t1] = point;
                        }
                    }
                    // A -1 entry is the player's slot, so the cursor moves there and dealCol stays
                    // at 13 until the player has played that deal.
                    if (dealCol == 13) {

                        clearItems(tableCells);
                        boolean missingCards = false;
                        for (int j00 = 0; j00 < primaryCards.length; j00++) {

                            if (primaryCards[j00] != -1) {

                                slotValues[j00] = cardWeights[primaryCards[j00]];

                                if (activeFlags[j00]) {
                                    tableCells[3][j00] = cardNames[primaryCards[j00]];
                                }

                                slotNames[j00] = cardNames[primaryCards[j00]];

                                int z = -1;
                                for (int i = 0; i < TEAM_CHARACTERS.length; i++) {
                                    if (TEAM_IDS[i] == TEAM_CHARACTERS[playerTeam]) {
                                        z = i;
                                        break;
                                    }
                                }

                                // The price is 9 + rank for the home team's cards and 1 + rank for
                                // the away team's. For example, card 19 with player position 2 at
                                // home gives 9 + 3 = 12.
                                boolean ourSlot = playerFirst ? primaryCards[j00] / 8 == z : primaryCards[j00] / 8 != z;

                                slotPrices[j00] = (ourSlot ? 9 : 1) + primaryCards[j00] % 8;

                                if (activeFlags[j00]) {
                                    tableCells[2][j00] = "" + ((ourSlot ? 9 : 1) + primaryCards[j00] % 8);
                                }
                                slotTeams[j00] = primaryCards[j00] / 8 == z ? playerTeam : opponentTeam;

                            } else {
                                missingCards = true;
                                cursor = j00;
                                tableCells[3][j00] = playerName;
                                slotNames[j00] = playerName;
                                slotValues[j00] = cardWeights[playerCard];

                                if (playerFirst) {
                                    slotPrices[j00] = baseRank + 9;
                                    tableCells[2][j00] = "" + (baseRank + 9);
                                } else {
                                    slotPrices[j00] = baseRank + 1;
                                    tableCells[2][j00] = "" + (baseRank + 1);
                                }

                                slotTeams[j00] = playerTeam;
                            }

                            tableCells[1][j00] = "" + slotBonusA[j00] + " ";

                            order[j00] = slotBonusA[j00];
                            tableCells[0][j00] = getText(84) + " " + (char) (j00 + 65);
                        }

                        if (!missingCards) {
                            updateOrder(false);
                            dealCol++;
                        }
                    }
                    // Final deal. Once every slot holds a card, the match ends on the result
                    // screen; otherwise it waits for the player's turn with weight -1 in the
                    // player's slot.
                    if (dealCol == 14) {
                        clearItems(tableCells);
                        boolean missingCards = false;
                        for (int j00 = 0; j00 < altSlotIds.length; j00++) {
                            if (altSlotIds[j00] != -1) {

                                slotValues[j00] = cardWeights[altSlotIds[j00]];

                                if (activeFlags[j00]) {
                                    tableCells[3][j00] = cardNames[altSlotIds[j00]];
                                }

                                slotNames[j00] = cardNames[altSlotIds[j00]];

                                int z = -1;
                                for (int i = 0; i < TEAM_CHARACTERS.length; i++) {
                                    if (TEAM_IDS[i] == TEAM_CHARACTERS[playerTeam]) {
                                        z = i;
                                        break;
                                    }
                                }
                                boolean ourSlot = playerFirst ? altSlotIds[j00] / 8 == z : altSlotIds[j00] / 8 != z;

                                slotPrices[j00] = (ourSlot ? 9 : 1) + altSlotIds[j00] % 8;

                                if (activeFlags[j00]) {
                                    tableCells[2][j00] = "" + ((ourSlot ? 9 : 1) + altSlotIds[j00] % 8);
                                }

                                slotTeams[j00] = altSlotIds[j00] / 8 == z ? playerTeam : opponentTeam;

                            } else {
                                missingCards = true;
                                cursor = j00;
                                tableCells[3][j00] = playerName;
                                slotNames[j00] = playerName;
                                slotValues[j00] = -1;
                                slotPrices[j00] = baseRank + (playerFirst ? 9 : 1);
                                tableCells[2][j00] = "" + (baseRank + (playerFirst ? 9 : 1));
                                slotTeams[j00] = playerTeam;
                            }

                            tableCells[0][j00] = getText(84) + " " + (char) (j00 + 65);
                            tableCells[1][j00] = "" + slotBonusB[j00] + " ";

                            order[j00] = slotBonusB[j00];
                        }

                        if (!missingCards) {
                            updateOrder(false);
                            switchScreen(58);
                            return;
                        }
                    }
                }

                int z0 = 0;
                int z1 = 0;

                for (int i = 0; i < TEAM_IDS.length; i++) {
                    if (TEAM_CHARACTERS[playerTeam] == TEAM_IDS[i]) {
                        z0 = i;
                    }
                    if (TEAM_CHARACTERS[opponentTeam] == TEAM_IDS[i]) {
                        z1 = i;
                    }
                }

                int z00 = playerFirst ? z0 : z1;
                int z01 = playerFirst ? z1 : z0;

                // Scoreboard rows: home name, away name, home score, away score.
                menuItems = new String[4];
                menuItems[0] = getText(z00 + 75);
                menuItems[1] = getText(z01 + 75);
                menuItems[2] = "" + (playerFirst ? playerScore : opponentScore);
                menuItems[3] = "" + (playerFirst ? opponentScore : playerScore);

                cardType = teamCharacters[z00];
                int[] colorOrder = {1, 6, 3, 7, 5, 4, 2, 0};

                // Order values 0 and 1 belong to the player's side at home, and 2 and 3 when away.
                // For example, team 2 maps through colorOrder to teamColors[3].
                for (int i = 0; i < order.length; i++) {
                    int team;
                    if ((order[i] != 0 && order[i] != 1 || !playerFirst) && (order[i] != 2 && order[i] != 3 || playerFirst)) {
                        team = opponentTeam;
                    } else {
                        team = playerTeam;
                    }
                    levelsSeen[i] = RaceView.teamColors[colorOrder[team & 7] & 7];
                }
                slotValues[cursor] = averageWeight;
                panel.startRound(phase2, cardType, cursor, ammo, baseRatings, order, levelsSeen, slotValues, phase2 == 4, activeFlags, flagsGArray);
            } else {// story mode

                for (int i = 0; i < activeFlags.length; i++) {
                    activeFlags[i] = true;
                }

                // Story table rows: slot label, slot number, and name.
                tableCells = new String[3][4];

                clearItems(tableCells);

                menuItems = wrapLabel(33 + STORY_CHARACTERS[storyIndex], 8000, 8);
                cardType = STORY_CHARACTERS[storyIndex];

                for (int i = 0; i < order.length; i++) {
                    order[i] = i;
                }

                int ownSlot = rnd(4 + frameCounter) % 4;

                playerSlot = ownSlot;

                // With no name entered, text 123 stands in for the player's name.
                if (playerName == "") {
                    tableCells[2][ownSlot] = getText(123);
                    slotNames[ownSlot] = getText(123);
                } else {
                    tableCells[2][ownSlot] = playerName;
                    slotNames[ownSlot] = playerName;
                }
                primaryCards[ownSlot] = -1;
                tableCells[1][ownSlot] = "" + ownSlot + " ";
                slotValues[ownSlot] = -1;
                tableCells[0][ownSlot] = getText(84) + " " + (char) (ownSlot + 65);

                cursor = ownSlot;

                // three random opponents in the remaining slots
                int picVal1 = rnd(64);
                int mouseB;
                while ((mouseB = rnd(4)) == ownSlot) {
                }

                primaryCards[mouseB] = picVal1;

                tableCells[2][mouseB] = cardNames[picVal1];
                slotNames[mouseB] = cardNames[picVal1];
                tableCells[1][mouseB] = "" + mouseB + " ";
                slotValues[mouseB] = cardWeights[picVal1];
                tableCells[0][mouseB] = getText(84) + " " + (char) (mouseB + 65);

                int picVal2;
                while ((picVal2 = rnd(64)) == picVal1) {
                }
                int picVal3;
                while ((picVal3 = rnd(4)) == mouseB || picVal3 == ownSlot) {
                }

                primaryCards[picVal3] = picVal2;

                tableCells[2][picVal3] = cardNames[picVal2];
                slotNames[picVal3] = cardNames[picVal2];
                tableCells[1][picVal3] = "" + picVal3 + " ";
                slotValues[picVal3] = cardWeights[picVal2];
                tableCells[0][picVal3] = getText(84) + " " + (char) (picVal3 + 65);

                int picVal5 = 0;
                int picVal4;
                while ((picVal4 = rnd(64)) == picVal1 || picVal4 == picVal2) {
                }
                // With three slots taken, this takes the one index from 0 to 3 that is still free.
                for (; picVal5 < 4 && (picVal5 == ownSlot || picVal5 == mouseB || picVal5 == picVal3); picVal5++) {
                }

                primaryCards[picVal5] = picVal4;

                tableCells[2][picVal5] = cardNames[picVal4];
                slotNames[picVal5] = cardNames[picVal4];
                tableCells[1][picVal5] = "" + picVal5 + " ";
                slotValues[picVal5] = cardWeights[picVal4];
                tableCells[0][picVal5] = getText(84) + " " + (char) (picVal5 + 65);

                // Four consecutive values modulo 8 from a random start; for example, a start of 6
                // gives 6, 7, 0, 1.
                int reverseScore = rnd(431) & 7;
                for (int i = 0; i < levelsSeen.length; i++) {
                    levelsSeen[i] = reverseScore + i & 7;
                }
                slotValues[cursor] = averageWeight;
                panel.startRound(phase2, cardType, cursor, ammo, baseRatings, order, levelsSeen, slotValues, phase2 == 4, activeFlags, flagsGArray);
            }

            reset();

            // Every race then loads stages 0 to 9; only non-quick modes set the extra label 66.
            if (phase2 != 1 && phase2 != 0) {
                setLabels(-1, -1, 66, false);
            }
            for (int i0 = 0; i0 < 10; i0++) {
                panel.loadStage(i0);
            }

        } else if (this.screen == 4) {
            scrollBar = new TextScroller(this);

            loadFonts();

        } else if (this.screen == 3) {// language choice

            // Only indexes 0 to 3 and 5 are counted, since screen 2 always clears 4 and 6.
            int found = 0;
            if (langCodes[0] != null) {
                found++;
            }
            if (langCodes[1] != null) {
                found++;
            }
            if (langCodes[2] != null) {
                found++;
            }
            if (langCodes[3] != null) {
                found++;
            }
            if (langCodes[5] != null) {
                found++;
            }

            // With fewer than two languages there is no choice: the last available index is stored
            // as chosen (key 1 = 1, key 2 = index), its messages are loaded, and the menu is
            // skipped.
            if (found < 2) {
                currentLevel = 0;
                for (int i = 0; i < langCodes.length; i++) {
                    if (langCodes[i] != null) {
                        currentLevel = i;
                    }
                }
                savedLevel = currentLevel;

                storeValue(1, 1);
                storeValue(2, currentLevel);
                save();

                loadMessages(false);

                switchScreen(6);
                return;
            }

            // Key 1 equal to 1 means a language was chosen before, so the menu gets the background
            // and a second label.
            if (readValue(1) == 1) {
                bgImage = loadImage("BG");
                setLabels(3, 5, -1, false);
            } else {
                setLabels(3, -1, -1, false);
            }
            String[] menuChoices = new String[found];
            int ix = 0;

            // Rows follow langCodes order, and menuCommands keeps the langCodes index of each row
            // for when it is picked.
            if (langCodes[0] != null) {
                menuCommands[0] = 0;
                ix++;
                menuChoices[0] = languageLabels[0];
            }
            if (langCodes[1] != null) {
                menuCommands[ix] = 1;
                menuChoices[ix++] = languageLabels[4];
            }
            if (langCodes[2] != null) {
                menuCommands[ix] = 2;
                menuChoices[ix++] = languageLabels[8];
            }
            if (langCodes[3] != null) {
                menuCommands[ix] = 3;
                menuChoices[ix++] = languageLabels[12];
            }
            if (langCodes[5] != null) {
                menuCommands[ix] = 5;
                menuChoices[ix] = languageLabels[20];
            }

            layoutMenu(sideMargin, 0, width - (sideMargin << 1), height, menuChoices, 4, 0, 0, alignment, 1, lastMenu, 0, false);
        } else if (this.screen == 2) {

            keyPressed = false;
            pointerPressed = false;

            // keep only the languages listed in the application descriptor
            String test;
            // A language missing from the C2M-LangList property is dropped, except that index 0
            // also stays if "en-US" is listed.
            if ((test = midlet.getAppProperty("C2M-LangList")) != null && test.length() != 0) {
                for (int i = 0; i < langCodes.length; i++) {
                    if (test.indexOf(langCodes[i]) == -1 && (i > 0 || test.indexOf("en-US") == -1)) {
                        langCodes[i] = null;
                    }
                }
            }

            String url;
            // If the first language has no C2M-URL-<code> property, index 0 falls back to "en-US".
            if (langCodes[0] != null && ((url = midlet.getAppProperty("C2M-URL-" + langCodes[0])) == null || url.length() == 0)) {
                langCodes[0] = "en-US";
            }

            langCodes[4] = null;
            langCodes[6] = null;

            currentLevel = 0;
            // Without the "L1" image this screen is skipped and loading continues on screen 4.
            bgImage = loadImage("L1");
            if (bgImage == null) {
                switchScreen(4);
            }
        } else if (this.screen == 1) {

            // Without the "LC2M" image this screen is skipped in favour of screen 2.
            bgImage = loadImage("LC2M");

            if (bgImage == null) {
                switchScreen(2);
            }
        } else if (this.screen == 6) {

            String[] menuItems1 = new String[2];
            menuItems1[0] = getText(1);
            menuCommands[0] = 1;

            menuItems1[1] = getText(2);
            menuCommands[1] = 2;

            layoutMenu(0, 0, width, height, menuItems1, 4, 0, 0, alignment, 1, 0, 0, false);

            // A stored 0 in key 3 means no mode has been saved yet, so mode 1 is stored as the
            // default.
            if (readValue(3) == 0) {
                mode = 1;
                storeValue(3, mode);
            } else {
                mode = readValue(3);
            }

            scrollBar = new TextScroller(this);

            // The intro text starts three lineHeights above the screen top and spans the whole
            // width apart from one pixel on each side.
            scrollBar.configure(getText(0), 1, -(lineHeight << 1) - lineHeight, width - 2, height, 0, 0, 1, 0, -1);
            setLabels(3, -1, -1, false);

        } else if (this.screen == 5) {
            bgImage = loadImage("LOG");
            iconImage = loadImage("LOG");

        } else if (this.screen == 8) {// main menu

            selection = menuIndex;
            lastMenu = 8;
            selectSlot(0);

            // There are always six entries, plus one unless altTutorial, plus one more when
            // checkFlag holds; for example, 8 with altTutorial false and the flag set.
            int count = 0;
            count++;
            if (!altTutorial) {
                count++;
            }
            count++;
            count++;
            count++;
            count++;

            boolean test = checkFlag();
            if (test) {
                count++;
            }
            count++;

            String[] menuLabels = new String[count];
            int index = 0;

            menuLabels[0] = getText(29);
            index++;
            menuCommands[0] = 33;

            if (!altTutorial) {
                menuLabels[1] = getText(30);
                index++;
                menuCommands[1] = 34;
            }

            menuLabels[index] = getText(185);
            menuCommands[index++] = 66;

            menuLabels[index] = getText(10);
            menuCommands[index++] = 9;

            menuLabels[index] = getText(15);
            menuCommands[index++] = 15;

            menuLabels[index] = getText(16);
            menuCommands[index++] = 13;

            if (test) {
                menuLabels[index] = getLabel();
                menuCommands[index++] = 72;
            }

            menuLabels[index] = getText(4);
            menuCommands[index] = 22;

            int y11;

            // The menu starts below the header with a gap of 1/8 of the header height on screens
            // under 240 px and 1/4 on larger ones. For example, a 64 px header on a 320 px screen
            // with lineHeight 12 gives 16 + 64 + 2 + 6 = 88.
            if (headerImage != null) {
                int gap;
                if (height < 240) {
                    gap = headerImage.getHeight() >> 3;
                } else {
                    gap = headerImage.getHeight() >> 2;
                }
                y11 = gap + (headerImage.getHeight() + 2 + (altTutorial ? lineHeight : 0) + (lineHeight >> 1));
            } else {
                y11 = 5 + (2 + (altTutorial ? lineHeight : 0) + (lineHeight >> 1));
            }

            layoutMenu(sideMargin >> 1, y11, width - sideMargin, height - lineHeight2 - y11, menuLabels, 4, 0, 0, alignment, 1, selection, 0, true);

            setLabels(3, -1, -1, true);

        } else if (this.screen == 66) {

            int index = 0;

            // The previous selection is restored from menuIndex unless this submenu was entered
            // from the main menu.
            selection = 0;
            if (lastMenu != 8) {
                selection = menuIndex;
            }

            if (this.screen == 66) {
                index++;
                index++;
                index++;
            }

            String[] menuLabels = new String[index];

            if (this.screen == 66) {
                menuLabels[0] = getText(31);
                menuCommands[0] = 35;

                menuLabels[1] = getText(174);
                menuCommands[1] = 60;

                menuLabels[2] = getText(9);
                menuCommands[2] = 21;
            }
            layoutMenu(sideMargin >> 1, topY, width - sideMargin, height - lineHeight2 - topY, menuLabels, 4, 0, 0, alignment, 1, selection, 0, true);
            setLabels(3, 5, -1, true);

        } else if (this.screen != 31 && this.screen != 32 && this.screen != 33 && this.screen != 44 && this.screen != 45 && this.screen != 46) {
            // Screen 36 starts a race directly with every slot active, using the round data
            // already in the fields; its title is text 99 + phase2 - 7, so mode 8 shows text 100.
            if (this.screen == 36) {
                gameStarted = true;
                if (panel == null) {
                    panel = new RaceView(this);
                }
                for (int i = 0; i < activeFlags.length; i++) {
                    activeFlags[i] = true;
                }
                panel.startRound(phase2, cardType, cursor, ammo, baseRatings, order, levelsSeen, slotValues, phase2 == 4, activeFlags, flagsGArray);
                for (int i = 0; i < 10; i++) {
                    panel.loadStage(i);
                }
                msgString = getText(99 + phase2 - 7);
                setLabels(3, 109, -1, false);
            } else {
                initScreen();
            }
        } else {

            // Versus and character-selection screens (31 to 33 and 44 to 46); they reset the
            // unlocked and achievement texts of the previous match.
            iconImage = loadImage("LO");

            locked = false;
            unlockedText = "";
            achievementText = "";
            itemSpacing = lineHeight0 << 2;
            int yRoom = 0;

            if (this.screen == 44 || this.screen == 46) {
                prize = -1;
            }

            if (this.screen == 45) {
                panelImage = loadImage("VS");

                // The home side goes first, so z1 is whichever team is home.
                int z1 = playerTeam;
                int z2 = opponentTeam;

                if (!playerFirst) {
                    z1 = opponentTeam;
                    z2 = playerTeam;
                }

                for (int k0 = 0; k0 < TEAM_IDS[k0]; k0++) {
                    if (TEAM_IDS[k0] == TEAM_CHARACTERS[z1]) {
                        selection = k0;
                    }
                }

                menuItems = new String[1];
                wrappedLines = new String[1];

                int cardPicView = 0;
                int cardPicView2 = 0;
                for (int k0 = 0; k0 < TEAM_IDS.length; k0++) {
                    if (TEAM_CHARACTERS[z1] == TEAM_IDS[k0]) {
                        cardPicView = k0;
                    }
                    if (TEAM_CHARACTERS[z2] == TEAM_IDS[k0]) {
                        cardPicView2 = k0;
                    }
                }

                menuItems[0] = getText(cardPicView + 75);
                wrappedLines[0] = getText(cardPicView2 + 75);

                iconImage = loadImage("TS");

                // A match already part-dealt skips the versus screen and resumes dealing on screen
                // 37.
                if (dealCol > 0) {
                    selectSlot(1);
                    switchScreen(37);
                    return;
                }

                bonusLevel = 0;

            } else {

                // Story selection shows the character at storyIndex; if that character is not
                // unlocked, its description is replaced by text 150.
                selection = storyIndex;
                locked = !achievedFlags[STORY_CHARACTERS[selection]];
                menuItems = wrapLabel(33 + STORY_CHARACTERS[selection], 8000, 8);

                if (locked) {
                    menuItems[2] = getText(150);
                }

                if (iconImage != null) {
                    yRoom = iconImage.getHeight();
                }
            }

            // Label part 2 goes into the scroller and part 1 becomes the title, except in modes 4
            // and 6.
            if (phase2 != 4 && phase2 != 6) {
                scrollBar.configure(menuItems[2], sideMargin, topY + lineHeight2 + itemSpacing + lineHeight0 + yRoom, width - (sideMargin << 1),
                        height - (lineHeight2 << 1) - itemSpacing - topY - lineHeight0 - (lineHeight0 >> 1) - yRoom, 16, 0, 1, 0, -1);
            }

            if (phase2 != 4 && phase2 != 6) {
                msgString = menuItems[1];
            }

            // The name is re-wrapped to the screen width, so menuItems now holds display lines
            // instead of label parts.
            if (this.screen != 45) {
                menuItems = wrapText(menuItems[0], width - (sideMargin << 1), 16, 0);
            }

            // A locked character gets no left label, so it cannot be confirmed.
            if (locked) {
                setLabels(-1, 5, -1, true);
            } else {
                setLabels(3, 5, -1, true);
            }
        }

        // Reached only by the last screen actually built; the branches that redirect returned
        // earlier.
        running = true;
    }
}
