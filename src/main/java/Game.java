/*
 * Holds the game's shared state in one AppContext subclass: font metrics, localized texts, menu
 * layout, shop stock and upgrade levels, match and tournament tables, input buffers and scroll
 * positions. The methods shown take their inputs from these fields rather than from arguments.
 * showItemPrice derives prices from shopItem, itemWear and itemLevels, lays out a text box from
 * the margin and line-height fields, and fills commandKeys in step with the box lines. getLabel and
 * hasBuyUrl read application properties through the stored MIDlet, keyed by the locale that
 * currentLevel selects, so setMidlet must run before either is called. replaceSection is a
 * stateless string helper.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends AppContext {
    /**
     * Checked with mode to choose the text of the second item in the screen 9 menu.
     */
    /**
     * When false, playSound still releases the current player but starts nothing new.
     */
    /**
     * Together with mode, forms a three-step sound cycle (off, on with mode 1, on with mode 2,
     * back to off), and mode is persisted in record 3.
     */
    private boolean active;
    /**
     * In mode 2, soundPlayers 0 and 1 are refused. In every other mode, soundPlayers 3 to 6 are refused. In mode
     * 3, only slot 2 can actually start.
     */
    private int mode;
    /**
     * Index into soundPlayers of the last selected player, or -1 after stopSound. As a field it
     * starts at 0 until first released.
     */
    private int currentSound;
    /**
     * Six players created in loading phase 5, indexed 0 to 5 in the order they are loaded; update
     * plays them through playSound.
     */
    private MidiPlayer[] soundPlayers;
    /**
     * Target screen saved while the transition screen 7 is shown; it is written only in the
     * diversion branch of switchScreen.
     */
    /**
     * Screen that screen 7 switches to once more than four updates have passed there.
     */
    private int pendingScreen;
    /**
     * Set at the end of setting up any screen numbered 8 or more except 16, so the next
     * switchScreen call is diverted to screen 7 and clears it again; calls therefore alternate
     * between a real screen and the transition.
     */
    private boolean needsRedraw;
    private Image smallFontImage;
    private Image smallFontAltImage;
    private byte[] smallCharWidths;
    /**
     * Horizontal source offset in the small font sheet for each character code, in pixels; the
     * column start of the glyph cell.
     */
    private short[] smallCharX;
    private byte smallCellWidth;
    private short[] largeCharX;
    private byte largeCellWidth;
    private byte smallSpaceWidth;
    /**
     * Row heights used throughout the layout arithmetic; lineHeight also sets itemSpacing
     * (lineHeight << 2) on the selection screens.
     */
    /**
     * Layout unit for large text; on screens 60 and 61 it is added to margin before the wrap
     * width is computed.
     */
    public byte lineHeight;
    /**
     * Vertical source offset in the small font sheet for each character code; a multiple of
     * lineHeight within its column.
     */
    private short[] smallCharY;
    private Image largeFontImage;
    private Image largeFontAltImage;
    private byte[] largeCharWidths;
    private short[] largeCharY;
    private byte largeSpaceWidth;
    /**
     * Base layout unit: loading phase 3 copies it into headerHeight and derives barHeight from it.
     */
    public byte fontHeight;
    private String[] messages;
    /**
     * Read at positions 0, 4, 8, 12 and 20, that is four entries per language, so the label for
     * langCodes index i is languageLabels[i * 4].
     */
    private String[] languageLabels;
    private int savedLanguage;
    /**
     * Index of the chosen language in langCodes; it is persisted under key 2 when only one
     * language is available.
     */
    private int currentLevel;
    private int[] messageFlags;
    private DataReader textSource;
    private Image backgroundImage;
    private Image iconImage;
    private Image playerImage;
    private Image headerImage;
    private Image coinImage;
    /**
     * Six colours read in order from resource C during loading phase 3.
     */
    /**
	 * Palette used here: entry 0 fills the screen, 3 outlines panels, and 4 and 5 fill panel
	 * bodies.
	 */
    /**
   * Palette read by the painter: index 0 is the full-screen background fill and index 3 is the
   * outline drawn around the highlighted row of the setup screen.
   */
    private int[] colors = new int[6];
    /**
	 * Index of the first item shown by drawItemList; it rises and falls as scroll presses are
	 * consumed.
	 */
    private int listTop;
    /**
     * Zeroed on every screen change, and also added into several rnd seeds, so random picks depend
     * on how long the previous screen ran.
     */
    /**
     * Incremented at the start of every update; loading resets it to zero after each step, and
     * splash, info and exit screens compare it against fixed limits as timeouts.
     */
    public int frameCounter;
    /**
     * Compared with frameCounter so the scroller advances at most once per frame, however many
     * times drawScrollingText is called in that frame.
     */
    /**
     * Counts endRace calls. Every 25th call on an allowed move forces screen 16, and the count
     * is zeroed at each confirmed switch.
     */
    private int counter3 = 0;
    /**
     * Step counter for loading screen 4; it rises by one each time frameCounter passes the step
     * delay, and step 12 picks the next screen.
     */
    private int phase;
    /**
     * Height of the top bar row, used with headerHeight to place text below it.
     */
    /**
     * Layout height reserved at the top and again at the bottom; most text areas subtract it twice
     * from screenHeight.
     */
    /**
     * Set to one and a half times lineHeight in loading phase 3.
     */
    private int barHeight;
    /**
     * Vertical start of the content. With the "TB" image it is the image height minus half of
     * barHeight; for example a 40 px image and barHeight of 20 give 30. Without the image it
     * is barHeight / 3.
     */
    /**
     * Vertical offset where content starts; every layout adds it before barHeight.
     */
    private int headerHeight;
    private int itemSpacing;
    /**
     * Horizontal margin; text areas start at margin and are screenWidth minus twice this wide.
     */
    /**
     * 14 pixels, or 24 on screens wider than 330; text widths subtract it on both sides.
     */
    private int margin;
    /**
     * Label whose presence, with hasText, lets a confirm press play slot 3 on menu screens.
     */
    private String leftText;
    /**
     * Label whose presence, with hasText, lets a back press play slot 5 on menu screens.
     */
    private String rightSoftKey;
    private String centerSoftKey;
    private boolean blinkingLabel;
    /**
     * Gate for both key feedback sounds at the top of update.
     */
    private boolean hasText;
    /**
     * Restored into listTop on screen 21 unless it is -1, which means no saved position.
     */
    /**
     * Position returned by addHighScore for a new entry; reset to -1 at load and when leaving
     * screen 21 or opening it from screen 66.
     */
    private int newScoreRank;
    /**
	 * One-shot request, read by drawItemList, to scroll back a whole page.
	 */
    private boolean centreNewScore;
    /**
     * Reused by several screens with different meanings: result rows on 58, team names on 45,
     * scoreboard names and scores during a cup deal, and wrapped label parts elsewhere. It is
     * cleared on every switch.
     */
    /**
     * Reused scratch array: it holds a text block split by wrapLabel or wrapText, and on
     * screen 47 its length bounds shopItem.
     */
    private String[] menuItems;
    private String[] wrappedLines;
    private String messageText;
    /**
     * Must hold at least two entries before layoutEntry runs, because it writes one value per
     * non-empty option.
     */
    /**
	 * Parallel to the labels built by loadFormLabels: entry i is the command for menu line i, so
	 * it needs at least four entries.
	 */
    /**
     * Maps each menu row to the command id of that row. The main menu writes up to eight entries,
     * so the array must hold at least eight.
     */
    /**
     * Action code per row of the current menu; commandKeys[menuIndex] is the chosen action.
     * Allocated with 16 slots in loading phase 3.
     */
    /**
     * Per-line icon ids that showItemPrice writes in parallel with its box lines; it writes
     * indexes 0 and 1, so the array needs at least two entries.
     */
    private int[] commandKeys;
    /**
     * Screen to go back to after a detour; when it is 34, screens 16 and 36 return to originScreen
     * instead.
     */
    private int returnScreen;
    /**
     * Set to false before most confirmation dialogs and true on screen 17 when it opens its
     * dialog.
     */
    /**
   * One-shot request to repaint the race view behind an overlay. States 30, 19 and 17 clear it
   * after painting, while state 16 repaints without clearing it.
   */
    private boolean redrawRace;
    /**
     * Created on screens 4 and 6; every other screen only reconfigures it, so one of those must
     * have been shown first.
     */
    /**
     * Scrolling text helper created in loading phase 0; most text screens call its update once per
     * frame.
     */
    private TextScroller bar;
    private boolean boxedLayout;
    private boolean showBackground;
    private boolean playBarVisible;
    private String entrySeparator;
    /**
     * Created lazily the first time a race screen needs it and then kept across screen changes;
     * startRound reinitialises it for each round.
     */
    /**
     * Round view: started from screen 19, ticked on screen 11, and its images are released before
     * the exits from screens 16, 17 and 36.
     */
    private RaceView panel;
    private int pendingScore;
    /**
     * Starts as AAA followed by nine underscores and takes emptyText when a new high score is
     * recorded.
     */
    private String purchaseUrl;
    private MIDlet midlet;
    /**
     * Game mode selector. Values 0 and 1 start a quick round straight away, 4 runs the cup deal
     * (and is passed to startRound as a flag), 2 keeps tableCells across switches, and 4 and 6
     * show no description text on the selection screens.
     */
    /**
     * Chooses branches in screen 16: 0, 2 and 4 build different results, and 7 and above only set
     * a message; screen 48 sets it to 4 after ranking the teams.
     */
    /**
     * Values 0 to 6 always allow a move in endRace, and 6 sends any targeted call straight to
     * screen 16. From 7 on, the closing flag or the hit, miss and fire flags decide the outcome.
     */
    /**
     * Round kind that steers screens 16, 17, 36 and 48: the values 0 to 1, 2, 3 to 6, 7 to 9 and
     * above 9 each take a different exit, and 4 also drives the heatIndex loop.
     */
    /**
	 * Page value; drawPagedMessage shows 7, 8 and 9 as pages 1, 2 and 3.
	 */
    private int raceMode;
    /**
     * When set on an allowed move with raceMode at 7 or more, raceMode advances by one and this flag
     * clears.
     */
    private boolean closing;
    /**
     * Value 45 shows full lineups on the result screen and charges a 1000 fee; value 73 charges
     * 1500.
     */
    /**
     * Screen 34 sets this to 34, and screen 48 builds its ranked table only when this is 45.
     */
    /**
     * Screen last picked from menu 34 or from screens 31 to 33; later exits return to it, with 45
     * and 73 sent to 48 instead.
     */
    private int originScreen;
    /**
     * Indexed by character id (the values in TEAM_TRACKS and TRACK_IDS). It is
     * persisted as a bitmask under key 31, and a cleared flag locks that story character.
     */
    /**
     * Mirrored as a bit mask at state index 31, where bit i is entry i.
     */
    /**
     * Sixteen flags kept as a bit mask in record 31, bit i holding flag i.
     */
    /**
     * One flag per key index; the array is sized 16, so any index used with it must stay below 16.
     */
    private boolean[] trackUnlocked = new boolean[16];
    /**
     * Indexed by selectedEntry and added to 33 to pick the heading text for the raceMode 2 result
     * grid; selectedEntry 2 gives 33 + 14 = 47.
     */
    /**
     * Maps a position on screens 31 to 33 to an trackUnlocked index and a text block offset;
     * position 2 reads entry 14.
     */
    /**
   * Only the length of this table is read here: it limits the arrows in states 31 to 33, so
   * selection runs from 0 to 7.
   */
    private static final int[] TRACK_IDS = {1, 9, 14, 10, 11, 12, 13, 15};
    /**
     * Packed with mode j at bit j and stored under key 30 when the human's team wins the podium.
     */
    /**
     * Three flags restored from the low three bits of record 30.
     */
    /**
   * Indexed by selection in state 35, where an entry chooses which of the two side-by-side icon
   * frames is shown.
   */
    private boolean[] trophiesWon = new boolean[3];
    /**
     * Restored from record 12.
     */
    private int coins;
    /**
     * Running match number of the cup. Values below 56 are group matches in groups of four, 56 to
     * 61 are round two in groups of three, 62 to 65 are semi matches in pairs, and 66 and up are
     * single final matches; once it passes 70 the cup ends on screen 54.
     */
    /**
     * Above zero, the ranked table sorts by points and difference and can grant achievement flag
     * 7; at zero it sorts by team name.
     */
    /**
     * Restored from record 13; screen 57 raises it by one per finished deal and ends the run once
     * it passes 69.
     */
    private int matchNumber;
    private int cursorY;
    /**
     * Five per-slot resources handed to startRound; they are topped up after every cup match,
     * capped at 100, and stored under keys 15 to 19.
     */
    /**
     * The hands bonus on screen 76 needs all five entries to be 50 or more.
     */
    /**
     * Five per-item counts saved in records 15 to 19; the shop on screen 47 lowers them or sets
     * them to zero.
     */
    /**
   * Indexed by shopItem in state 47. The screen prints 100 minus the entry as a percentage, so an
   * entry of 25 appears as "75%".
   */
    private int[] itemWear = new int[5];
    /**
     * Five values saved in records 21 to 25; each shop upgrade on screen 47 raises one by one,
     * stopping at 3.
     */
    private int[] itemLevels = new int[5];
    /**
     * Spent in the shop and saved in record 244; above 10000 it qualifies for the table on screen
     * 54.
     */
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
    private int trackId;
    /**
     * Card names, weights and points are laid out eight per team: team position in TEAM_IDS times
     * 8 plus rank.
     */
    private String[] riderNames;
    /**
	 * Indexed by card id; a card's weight is its pick priority and is also compared against
	 * random(100).
	 */
    private int[] riderSkills;
    /**
     * resetState(0) clears only as many leading entries as spawnCounts has, which is four, with
     * state indices 75 to 78.
     */
    /**
     * Restored from consecutive records starting at 75.
     */
    private int[] cellValues = new int[122];
    /**
     * Player name as a string built from inputBuffer, one character per position; screen 54
     * compares it with the stored high score names.
     */
    private String playerName = "";
    /**
     * Slot 0 to 3 that the player occupies in the current round; it is also used to index
     * gateSkills before every startRound.
     */
    private int playerGate;
    /**
     * Ten typed characters, all reset to spaces when screen 38 opens.
     */
    /**
     * Mirrored one character per entry at state indices 36 to 45.
     */
    /**
     * Ten name characters kept in records 36 to 45; a space marks an unused position.
     */
    /**
   * Ten fixed character slots edited on the setup screen. A space slot is drawn as a blank cell so
   * that the grid keeps its width.
   */
    /**
     * Fixed ten-character buffer, so text entered through it is capped at ten characters.
     */
    private char[] inputBuffer = new char[10];
    /**
     * Index into TEAM_TRACKS; the matching TEAM_IDS position is found by search wherever names
     * or card blocks are needed.
     */
    /**
     * Saved in record 56; set during name entry and used as a counters index on screen 57.
     */
    private int playerTeam;
    /**
     * Cup table of four rows by four slots: slot label, order points, price, and name. Story mode
     * uses three rows: label, slot number, and name.
     */
    /**
     * Sized per screen: 5 by 9 for the ranked table, 4 by 4 for the league result, 3 by 4 for the
     * raceMode 2 result.
     */
    private String[][] tableCells;
    private int lineGap;
    private int pageCount;
    private int focusIndex;
    private boolean canScrollForward;
    private boolean layoutValid;
    /**
	 * One width per column of items, built by paintMenu; columns left of scrollOffset at build
	 * time stay 0, and scrolling alone does not rebuild them.
	 */
    private int[] columnWidths;
    /**
	 * Integer mean of weights, set by loadTitles.
	 */
    /**
     * Written into the player's own gateSkills entry just before every startRound call.
     */
    private int averageSkill;
    /**
     * Set on the card screens when the highlighted entry's trackUnlocked flag is false; while set,
     * confirm is ignored and text 150 replaces the description.
     */
    private boolean trackLocked;
    private int raceSeconds;
    private int raceFraction;
    /**
     * A value of -1 makes screen 16 call settleHeat(true) before checking the human's finish.
     */
    private int rivalFalseStarter;
    /**
     * finishOrder[place] is the seat that finished at that place; place p scores 3 - p, so places
     * 0 to 3 earn 3, 2, 1 and 0.
     */
    /**
     * Filled by endRace as the inverse of the normalised order: finishOrder[v] is the position j
     * where order[j] == v.
     */
    private int[] finishOrder = new int[4];
    /**
     * Together with riderExcluded and playerFell, lets screen 16 clear all three flags and busy on the
     * next confirm while the round is not finished.
     */
    private boolean playerFalseStart = false;
    private boolean riderExcluded = false;
    private boolean playerFell = false;
    /**
     * Per-slot value passed to startRound. The cup sets it from the HEAT_PROGRAMME point, and story
     * mode sets it to the slot's own index.
     */
    /**
     * Starts as the identity order 0 to 3 and is passed to the panel when a round starts.
     */
    /**
   * For each racer, the frame row to show from playerImage, which is treated as four equal-height
   * strips stacked vertically.
   */
    /**
     * Starts in identity order, with player i at position i.
     */
    private int[] order = {0, 1, 2, 3};
    private int[] gateSkills = new int[4];
    private int[] spawnCounts = new int[4];
    /**
     * Eight values between 75 and 82; subtracting 75 turns the chosen one into an index from 0 to
     * 7 into TEAM_IDS.
     */
    /**
   * Text ids indexed by selection. Subtracting 75 turns an id into an index into TEAM_IDS, so ids
   * 75 to 82 cover positions 0 to 7.
   */
    private static final int[] TEAM_NAME_TEXTS = {81, 78, 82, 80, 76, 75, 79, 77};
    private String[] slotNames = new String[4];
    /**
     * Index of the human in riderPoints; also the base for the human's ownResults slot.
     */
    private int playerRider = 0;
    /**
     * Card index per slot for the next deal, with -1 marking the player's own slot.
     */
    /**
     * One player index per seat, with -1 marking the human's seat; other entries index riderNames
     * and riderPoints.
     */
    /**
   * For each racer, an index into names. A negative value means the racer is the human player.
   */
    private int[] heatRiders = new int[4];
    /**
     * Card indexes chosen for the last deal, filled in the closing pass and consumed when heatIndex
     * is 14.
     */
    /**
   * Replaces heatRiders in game mode 4 once heatIndex reaches 14.
   */
    private int[] lastHeatRiders = new int[4];
    private int[] finishPlayers = new int[4];
    /**
     * Only its length is used here, as the upper limit 7 for selectedEntry on screens 60 and 61.
     */
    private boolean[] optionsFlags = new boolean[8];
    /**
     * The static block fills this as an 8 by 8 table whose diagonal entries [i][i] are all -1.
     */
    private static final byte[][] GROUP_SCHEDULE;
    /**
     * Square tables whose only non-negative entry in each row lies on the anti-diagonal; every
     * other cell is -1.
     */
    private static final byte[][] ROUND2_SCHEDULE;
    private static final byte[][] SEMI_SCHEDULE;
    /**
     * Each row has one non-negative entry, placed at the other member of the pair 0-1 or 2-3.
     */
    private static final byte[][] FINAL_SCHEDULE;
    /**
     * TEAM_TRACKS maps a team index to a character id, and SLOT_SPRITES gives the rating used
     * when simulating matches without the player.
     */
    /**
     * Team ids indexed by team number; a team's display text is getText(75 + k), where k is its
     * id's position in TEAM_IDS.
     */
    /**
     * TEAM_TRACKS and SLOT_SPRITES are parallel eight-entry arrays, the same length as the per-slot
     * arrays below.
     */
    private static final byte[] TEAM_TRACKS;
    private static final byte[] SLOT_SPRITES;
    /**
     * Points and goal-style difference per team number, the sort keys of the ranked table.
     */
    /**
     * Per-slot positions and targets, sized to the eight entries of TEAM_TRACKS.
     */
    private int[] groupPoints = new int[8];
    private int[] groupDiff = new int[8];
    /**
     * These four arrays are persisted after every cup match under keys 153, 161, 472 and 480
     * onward. stagePoints and stageDiff feed rankOrder when the knockout field is chosen.
     */
    /**
     * Per-team values consulted as tie breakers when the podium is chosen on screen 54.
     */
    private int[] stagePoints = new int[8];
    private int[] stageDiff = new int[8];
    /**
     * Running team totals; each scored finisher adds 3 - place to the total of its side.
     */
    private int playerScore = 0;
    private int rivalScore = 0;
    /**
     * Scratch scores for a simulated match; they are read through bookMatchResult and zeroed right
     * after it.
     */
    private int ownScore = 0;
    private int opponentScore = 0;
    /**
     * Character ids in display order; a team's position here selects its name text (75 plus
     * position) and its block of eight cards.
     */
    /**
   * The position of a car type in this array gives both its text id offset from 75 and its block
   * of eight entries in names.
   */
    private static final byte[] TEAM_IDS;
    /**
     * Rows heatIndex * 4 + i give one slot each: column gateColumn (0 or 1) is the slot, column 2
     * is the point value, and column 3 is the rank dealt. Rows 52 to 59 hold the two closing
     * deals.
     */
    /**
     * Rows of four values; only the last eight rows end in -1.
     */
    private static final byte[][] HEAT_PROGRAMME;
    private int opponentTeam;
    /**
     * Deal step within a cup match: 0 to 12 are fixed deals, 13 and 14 are the two closing deals,
     * and a value above 0 on screen 45 resumes the match instead of restarting it.
     */
    private int heatIndex;
    private int gateColumn;
    /**
	 * Accumulated trick points per card id; each pick adds the current rhythm value.
	 */
    /**
     * Points per player index, raised by 3 - place for every scored finish.
     */
    private int[] riderPoints = new int[78];
    /**
	 * slotTeams and finishTeams are compared with playerTeam to pick the row style on screens
	 * 37 and 16.
	 */
    /**
     * Team number per seat; finishTeams holds the team per place, filled in finish order.
     */
    private int[] slotTeams = new int[4];
    private int[] finishTeams = new int[4];
    /**
	 * Head-to-head totals: cell [a][b] sums what side a scored against side b, and the two
	 * mirrored cells are compared to award a bonus point.
	 */
    /**
     * Persisted under keys 170 plus row * 8 plus column. It is replaced by a fresh 4 by 4 array
     * when the knockout field is set, after which fewer keys are written.
     */
    /**
     * Rows are groups and columns results; only the first four of each are read, and the whole
     * array is replaced after the podium is built.
     */
    /**
     * Entry [i][j] is mirrored at state index 170 + i*8 + j.
     */
    /**
     * Eight by eight values restored from record 170 plus row times 8 plus column.
     */
    private int[][] grid = new int[8][8];
    /**
     * Positions of the six round-two teams and the four knockout teams. They are packed together
     * into keys 274 onward as semiTeams << 16 | sixTeamIds & 0xFFFF.
     */
    /**
     * Six values written under keys 274 to 279 by screen 22, the first four packed with
     * semiTeams.
     */
    /**
     * resetState writes -1 to state indices 274 to 279 for these entries but does not change the
     * array itself.
     */
    /**
     * Six scores taken from the low 16 bits of records 274 to 279.
     */
    private int[] sixTeamIds = new int[6];
    /**
     * Levels taken from the high bits of the first four of those records.
     */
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
    private int[] gateRiderNumbers = new int[4];
    /**
     * Comma-joined results per player slot, where the slot is the player index minus eight times
     * its team's position; a trailing star marks a finish right behind a team mate.
     */
    private String[] ownResults = new String[7];
    private String[] rivalResults = new String[7];
    /**
     * Counts the starred finishes per result slot, for own and rival team players respectively.
     */
    private int[] playerBonus = new int[7];
    private int[] opponentBonus = new int[7];
    /**
     * Eight counts restored from records 234 to 241; screen 57 raises two of them per finished
     * deal and writes them all back.
     */
    private int[] counters = new int[8];
    /**
	 * Starts at -1, which matches no row index, so no row is picked by this value until it is set.
	 */
    /**
     * Slot given to the player in story mode.
     */
    /**
     * Row to highlight in a result table; -1 until a screen sets it.
     */
    private int highlightRow = -1;
    /**
     * Starts true and ends up false after every visit to screen 56; simulation of other fixtures
     * on screen 57 runs only while it is true.
     */
    private boolean autoPlay = true;
    private int roundOwnPoints;
    private int roundRivalPoints;
    /**
     * Player's rank within their own team; their price is baseRank + 9 as the home side and
     * baseRank + 1 as the away side.
     */
    /**
   * Variant of the chosen car, 0 to 5 judging by the arrow limits. names is read at eight times
   * the car type position plus this value.
   */
    private int baseRank = 0;
    /**
	 * Bit k of the value saved in records[265] mirrors entry k, e.g. entries 0 and 1 set give 3.
	 */
    /**
     * Achievement flags, persisted as a bitmask under key 265.
     */
    /**
     * Eight achievement flags, packed with flag j at bit j and stored under key 265.
     */
    /**
     * Eight flags restored from the bits of record 265.
     */
    private boolean[] achievements = new boolean[8];
    private int[] heat14Helmets = new int[4];
    private int[] heat15Helmets = new int[4];
    /**
     * Reset to 0 and stored under key 267 whenever the human abandons, crashes or is eliminated.
     */
    private int streak = 0;
    private int totalEarnings = 0;
    private int homeWins = 0;
    /**
     * comboCount of 15 or more grants achievement 6 on the next payout, and comboCount is then
     * zeroed.
     */
    private int comboCount = 0;
    private int playerExclusions = 0;
    /**
     * Both texts gather lines separated by "\\N" during a match's wrap-up and are shown on the
     * payout page; the selection screens reset them to empty.
     */
    private String unlockedText = "";
    /**
     * Collects the first line of each newly granted achievement text, each followed by a \\N
     * marker.
     */
    private String achievementText = "";
    /**
     * Set while the human is still in play in an elimination round; when true, the result tables
     * are skipped.
     */
    /**
     * When set, confirm on screen 16 releases the panel images and goes to screen 37 instead of
     * continuing the deal.
     */
    private boolean pendingFinish = false;
    /**
     * eliminatedSlots is indexed by finishing place, while activeFlags is indexed by seat; the
     * code converts between them through finishOrder.
     */
    private boolean[] eliminatedSlots = new boolean[4];
    /**
     * Per-slot visibility: a cleared slot still gets its data, but its name and price cells stay
     * unwritten in tableCells.
     */
    private boolean[] activeFlags = new boolean[4];
    private byte alignment = 4;
    private byte humanCount = 0;
    /**
     * Step of name entry on screen 38: confirm moves it forward, skipping 3 and 4, and back moves
     * it one step down.
     */
    /**
   * Focused row of the setup screen: 0 is the name, 1 and 2 are the car and its variant, and 5 is
   * the difficulty.
   */
    private byte menuState;
    /**
     * Item selected in the shop on screen 47, kept within the bounds of menuItems.
     */
    private int shopItem;
    /**
     * Shared language codes in which null marks an unavailable language; screen 2 filters them and
     * always clears entries 4 and 6.
     */
    /**
     * Only non-null entries count; langCodes[currentLevel] completes the property name C2M-URL- read by
     * screen 72.
     */
    /**
     * Entries may be null; loading picks the first non-null one when the current index points at a
     * null entry.
     */
    /**
     * Indexed by currentLevel to build property names, so currentLevel must stay within 0 to 6.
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
     * When it is 8, screen 70 uses label 5 on the right instead of 4.
     */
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
    /**
   * Finishing position of each racer, counted from 0 in crossing order. A value of -1 marks a
   * racer not yet ranked.
   */
    private int[] finishPlaces = new int[4];
    private String[] finishNames = new String[4];
    private int finishCount;
    private int bonusCount;
    /**
     * The low 16 bits count hands or lines; bit 16 (65536) records that the matching bonus was
     * already granted.
     */
    private int sponsorWeakMatches;
    /**
     * Screen 76 loads image SPON followed by sponsorIndex + 1, so index 0 loads SPON1.
     */
    /**
   * Difficulty from 0 to 2. The label text id is 221 plus this value.
   */
    private int sponsorIndex;
    /**
     * Kept between 1 and 5 by screen 37: three matches with more than 12 points raise it, three
     * with 2 points or fewer lower it, and it is stored under key 293.
     */
    public int difficultyLevel;
    /**
     * Stored under keys 294 and 295 each time screen 76 opens.
     */
    private int weakMatches;
    private int strongMatches;
    private boolean[] startBehind = new boolean[4];
    /**
     * One value per slot passed to startRound: a team colour in the cup, and consecutive values
     * modulo 8 in story mode.
     */
    private int[] racerColors = new int[4];
    private int falseStarter;
    /**
     * When set, screen 16 replaces its labels again after playSound(1).
     */
    private boolean busy;
    private int areaX;
    private int areaY;
    private int areaWidth;
    /**
	 * Cached options-box width in pixels, padding included; -1 makes drawOptionsBox measure again.
	 */
    private int optionsBoxWidth;
    private int left;
    private int top;
    private int boxWidth;
    private int boxHeight;
    private int visibleCount;
    /**
     * Highlighted row shared by every menu screen; moveSelection moves it, and the shop,
     * card and name screens also use it as a plain index.
     */
    private int menuIndex;
    /**
     * Index into TRACK_IDS, so it must stay within 0 to 7; screens 60 and 61 reset it to
     * 0.
     */
    /**
     * Selected entry on screens 60 and 61, kept between 0 and 7.
     */
    private int selectedEntry = 0;
    /**
     * Row remembered when leaving menus 8 and 66; leaving 66 with back sets it to 2.
     */
    private int defaultIndex = 0;
    private int scrollTop;
    /**
     * itemHeight is one of the two line heights chosen in configure; rowHeight adds cellPadding to
     * it. alignment keeps only the low two bits of the align argument.
     */
    private int firstRowY;
    private int rowHeight;
    private int fontStyle;
    private int highlightColor;
    private int fontSize;
    private int cellPadding;
    private int footerY;
    private int itemHeight;
    private int[] labelWidths;
    private int[] labelX;
    private String[] labels;
    private int scrollTick;
    private int scrollSpacer;
    private int scrollStep;
    private int scrollOffset;
    /**
     * scrollSpeed is the pixels moved per frame by an over-wide selected label; scrollDelay is how
     * many frames it pauses before moving and after each reversal.
     */
    private int scrollSpeed = 2;
    /**
     * Number of frames the scroller waits at each end before moving again; scrollDelay is reset to
     * 0 whenever the direction flips.
     */
    private int scrollDelay = 8;
    private boolean animateIn;
    /**
     * Per-label vertical offset added to each row's Y; it shrinks to zero as items slide into
     * place.
     */
    private int[] slideOffsets;

    static {
        GROUP_SCHEDULE = new byte[][]{{-1, 32, 13, 25, 53, 45, 17, 4}, {23, -1, 55, 5, 47, 39, 31, 15},
                {41, 1, -1, 9, 37, 29, 49, 21}, {28, 48, 44, -1, 12, 20, 0, 36}, {2, 10, 18, 42, -1, 50, 33, 30},
                {8, 16, 24, 35, 6, -1, 40, 52}, {38, 26, 7, 54, 22, 14, -1, 46}, {51, 43, 34, 19, 27, 3, 11, -1}};
        ROUND2_SCHEDULE = new byte[][]{{-1, -1, -1, -1, -1, 3}, {-1, -1, -1, -1, 4, -1}, {-1, -1, -1, 5, -1, -1},
                {-1, -1, 2, -1, -1, -1}, {-1, 1, -1, -1, -1, -1}, {0, -1, -1, -1, -1, -1}};
        SEMI_SCHEDULE = new byte[][]{{-1, -1, -1, 2}, {-1, -1, 3, -1}, {-1, 1, -1, -1}, {0, -1, -1, -1}};
        FINAL_SCHEDULE = new byte[][]{{-1, 3, -1, -1}, {2, -1, -1, -1}, {-1, -1, -1, 1}, {-1, -1, 0, -1}};
        TEAM_TRACKS = new byte[]{1, 9, 10, 11, 12, 13, 14, 15};
        SLOT_SPRITES = new byte[]{94, 94, 92, 93, 95, 91, 96, 96};
        TEAM_IDS = new byte[]{15, 1, 14, 10, 13, 12, 9, 11};
        HEAT_PROGRAMME = new byte[][]{{1, 0, 3, 6}, {3, 2, 2, 7}, {0, 1, 0, 14}, {2, 3, 1, 15}, {0, 1, 3, 1}, {2, 3, 2, 2},
                {1, 0, 0, 9}, {3, 2, 1, 10}, {1, 0, 3, 3}, {3, 2, 2, 4}, {0, 1, 0, 11}, {2, 3, 1, 12}, {0, 1, 3, 5},
                {2, 3, 2, 6}, {1, 0, 0, 13}, {3, 2, 1, 14}, {1, 0, 3, 1}, {3, 2, 2, 2}, {2, 3, 0, 11}, {0, 1, 1, 12},
                {0, 1, 3, 3}, {2, 3, 2, 4}, {3, 2, 0, 13}, {1, 0, 1, 14}, {1, 0, 3, 5}, {3, 2, 2, 6}, {0, 1, 0, 9},
                {2, 3, 1, 10}, {3, 2, 3, 1}, {1, 0, 2, 2}, {0, 1, 0, 13}, {2, 3, 1, 14}, {2, 3, 3, 3}, {0, 1, 2, 4},
                {3, 2, 0, 9}, {1, 0, 1, 10}, {2, 3, 3, 5}, {0, 1, 2, 6}, {1, 0, 0, 11}, {3, 2, 1, 12}, {3, 2, 3, 3},
                {1, 0, 2, 2}, {2, 3, 0, 13}, {0, 1, 1, 10}, {2, 3, 3, 1}, {0, 1, 2, 6}, {3, 2, 0, 11}, {1, 0, 1, 14},
                {3, 2, 3, 5}, {1, 0, 2, 4}, {2, 3, 0, 9}, {0, 1, 1, 12}, {0, 1, 3, -1}, {2, 3, 2, -1}, {1, 0, 0, -1},
                {3, 2, 1, -1}, {1, 0, 3, -1}, {3, 2, 2, -1}, {0, 1, 0, -1}, {2, 3, 1, -1}};
        langCodes = new String[]{"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"};
        alphabet = new char[]{'@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
                'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',', '/',
                '#', 'a', '\u00c2', '\u00c7', '\u00cc', '\u00c9', 'e', '\u00cb', '\u00ce', 'i', '\u00d4', '\u00b3', 'u',
                '\u00d9', '\u00c4', '\u00d6', '\u00df', '\u00c1', '\u00cd', '\u00d2', '\u00d3', '\u00da', '\u00dc',
                '\u00e2', 'o', '\u00e6', 'n', '\u00a5', '\u00b9', '\u00ca', '\u00a3', '\u00d1', '\u008c', '\u008f',
                '\u00af'};
    }

    /**
     * currentSound is set to -1 before the state switch, so it already holds -1 when switchScreen(1)
     * runs.
     */
    public final void reset() {
        currentSound = -1;
        switchScreen(1);
    }

    /**
     * Must be called before getLabel or hasBuyUrl, which both dereference this reference to read
     * properties.
     */
    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Draws the price box of the selected shop item and returns
     * {total price, unit price, upgrade price}, -1 where not applicable.
     */
    private int[] showItemPrice() {
        int price = -1;
        int unitPrice = -1;
        int upgradePrice = -1;
        // The box starts below the header, three text lines and half a font height; with barHeight
        // 4, headerHeight 20, lineHeight 12 and fontHeight 10 that is 4+20+24+12+5 = 65.
        int top = barHeight + headerHeight + (fontHeight << 1) + fontHeight + (lineHeight >> 1);
        int boxTop;
        // A title image pushes the box down by its own height; without one the gap is one and a
        // half lines, 18 for lineHeight 12.
        if (iconImage != null) {
            boxTop = top + iconImage.getHeight();
        } else {
            boxTop = top + (fontHeight + (fontHeight >> 1));
        }
        int freeSpace;
        // freeSpace is what remains below the box after the margin and five line heights; when it
        // exceeds 20 the box drops by two thirds of it, so 30 spare pixels move it down 20.
        if ((freeSpace = height - boxTop - barHeight - fontHeight - (fontHeight << 2)) > 20) {
            boxTop += (freeSpace << 1) / 3;
        }
        switch (shopItem) {
            case 0:
                unitPrice = 35;
                price = 35 * itemWear[0];
                // Upgrade cost grows by 2000 per level: 4000, 6000 and 8000 for levels 0 to 2,
                // then -1 (not shown) from level 3.
                upgradePrice = itemLevels[0] < 3 ? 4000 + 2000 * itemLevels[0] : -1;
                break;
            case 1:
                unitPrice = 1;
                price = 1 * itemWear[1];
                break;
            case 2:
                unitPrice = 5;
                // The total uses 45 per ten units and integer division truncates it, so 3 units
                // give 135/10 = 13.
                price = 45 * itemWear[2] / 10;
                // Level 0 costs 600, level 1 costs 1000 and level 2 costs 1600; level 3 or above
                // gives -1.
                upgradePrice = itemLevels[2] < 3 ? 600 + (itemLevels[2] == 1 ? 400 : 0) + (itemLevels[2] == 2 ? 1000 : 0) : -1;
                break;
            case 3:
                // These items have no total; upgradePrice is 80 once any are held and 0 otherwise,
                // so their box always has exactly one line.
                if (itemWear[3] != 0) {
                    upgradePrice = 80;
                    break;
                }
                upgradePrice = 0;
                break;
            case 4:
                if (itemWear[4] != 0) {
                    upgradePrice = 80;
                    break;
                }
                upgradePrice = 0;
                break;
            default:
                break;
        }
        // Only values other than -1 become lines, so the array is 0 to 2 long; an unknown shopItem
        // gives an empty box and all three results -1.
        int lines = 0;
        if (price != -1) {
            lines++;
        }
        if (upgradePrice != -1) {
            lines++;
        }
        String[] boxLines = new String[lines];
        int line = 0;
        if (price != -1) {
            boxLines[0] = new StringBuffer().append(getText(178)).append(" : $").append(price).toString();
            // commandKeys is indexed like boxLines, and line is advanced here so the upgrade text
            // lands in slot 1 when a total was shown and in slot 0 otherwise.
            int[] icons = this.commandKeys;
            line++;
            icons[0] = 62;
        }
        if (upgradePrice != -1) {
            // Items 3 and 4 take a different caption text for the same price line.
            if (shopItem != 3 && shopItem != 4) {
                boxLines[line] = new StringBuffer().append(getText(179)).append(" : $").append(upgradePrice).toString();
            } else {
                boxLines[line] = new StringBuffer().append(getText(180)).append(" : $").append(upgradePrice).toString();
            }
            this.commandKeys[line] = 63;
        }
        // If four lines would cross the bottom margin, the box is pulled up so that its four
        // line heights sit above the margin.
        if (boxTop + (fontHeight << 2) > height - barHeight) {
            boxTop = height - barHeight - (fontHeight << 2);
        }
        configure(margin, boxTop, width - (margin << 1), fontHeight << 2, boxLines, 4, 0, 0, 4, 5, menuIndex, 0, false);
        int[] prices;
        (prices = new int[3])[0] = price;
        prices[1] = unitPrice;
        prices[2] = upgradePrice;
        return prices;
    }

    /**
     * If extract is set, returns the text between start and end; otherwise replaces
     * start by end. The text is returned unchanged when start is not found.
     */
    private static String replaceSection(String text, String start, String end, boolean extract) {
        int startIndex;
        // Both modes act on the first occurrence of start; if start is absent, the text is
        // returned as given.
        if ((startIndex = text.indexOf(start)) != -1) {
            if (extract) {
                int endIndex;
                // end is searched from the beginning of the text, so an end that occurs before
                // start makes extraction return the whole text; "k=<v>" with start "<" and end ">"
                // yields "v".
                if ((endIndex = text.indexOf(end)) != -1 && endIndex > startIndex) {
                    String result;
                    return result = text.substring(startIndex + start.length(), endIndex);
                }
                return text;
            }
            // Replace mode drops start and puts end in its place: text "a[x]b" with start "[x]"
            // and end "Y" gives "aYb".
            String head = text.substring(0, startIndex);
            String result = new StringBuffer().append(head).append(end).toString();
            int tail;
            // When start runs to the end of the text, there is no tail to append.
            if ((tail = startIndex + start.length()) < text.length()) {
                result = new StringBuffer().append(result).append(text.substring(tail)).toString();
            }
            return result;
        }
        return text;
    }

    /**
     * Returns the localized label from the JAD, decoding \\uXXXX escapes through the
     * "CH" character table, or the built-in label otherwise.
     */
    private String getLabel() {
        String appProperty;
        // The property name is the label key plus the locale tag, so currentLevel 1 reads the
        // fr-FR variant; an empty value is treated as missing.
        if ((appProperty = midlet.getAppProperty(new StringBuffer().append("C2M-Label-").append(langCodes[currentLevel]).toString()))
                != null && appProperty.length() > 0) {
            int indexOf;
            if ((indexOf = appProperty.indexOf("\\u")) != -1) {
                DataReader reader;
                // Each table entry is three bytes: the low and high byte of an escaped code, then
                // its replacement. They are packed as target<<16 | code, so the low 16 bits are
                // matched and the upper bits substituted.
                int[] mapping = new int[(reader = openResource("CH")).readCount()];
                for (int i = 0; i < mapping.length; i++) {
                    DataReader source = reader;
                    int low = reader.data[source.position++] & 0xff;
                    int high = source.data[source.position++] & 0xff;
                    int target;
                    mapping[i] = (target = source.data[source.position++] & 0xff) << 16 | high << 8 | low;
                }
                StringBuffer buffer = new StringBuffer(appProperty);
                int i = 0;
                char[] hex = new char[4];
                do {
                    if (buffer.charAt(i++) == '\\' && buffer.charAt(i) == 'u') {
                        buffer.getChars(i + 1, i + 5, hex, 0);
                        // The parsed code is upper-cased before lookup and then replaced by the
                        // table's target when one matches; unmatched codes keep the upper-cased
                        // value.
                        int code = Character.toUpperCase((char) Integer.parseInt(new String(hex), 16));
                        for (int j = 0; j < mapping.length; j++) {
                            if (code == (mapping[j] & 0xffff)) {
                                code = mapping[j] >>> 16;
                                break;
                            }
                        }
                        // The backslash is overwritten by the decoded character and the 'u' plus
                        // its four digits are deleted, so six characters become one and i already
                        // points at the next unread character.
                        buffer.setCharAt(i - 1, (char) code);
                        buffer.delete(i, i + 5);
                    }
                } while (i < buffer.length() - 1);
                appProperty = buffer.toString();
            }
            // The label is capped at 16 characters and upper-cased, whether or not it was decoded.
            return (appProperty.length() > 16 ? appProperty.substring(0, 16) : appProperty).toUpperCase();
        }
        String text;
        // The built-in text holds two variants split by '*' (code 42): hasExtraOption picks the part
        // after it and otherwise the part before, so "AB*CD" gives "CD" or "AB". Without a '*',
        // the hasExtraOption path returns the whole text and the other path throws.
        int indexOf = (text = getText(199)).indexOf(42);
        return text.substring(hasExtraOption ? indexOf + 1 : 0, hasExtraOption ? text.length() : indexOf);
    }

    /**
     * True only when the buy-setup property names the current context and a non-empty URL property
     * exists for the current locale.
     */
    private boolean hasBuyUrl() {
        String appProperty;
        if ((appProperty = midlet.getAppProperty("C2M-BuySetup")) != null
                && appProperty.indexOf(currentScreen == 70 && nextState != 8 || currentScreen == 71 ? "exit" : "menu") != -1) {
            String url;
            if ((url = midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(langCodes[currentLevel]).toString()))
                    != null && url.length() > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /*
     * Renders bitmap-font text for a J2ME screen and lays out simple menu/description screens.
     * loadFonts must run first: it reads glyph widths and sheet positions from resources into
     * per-character tables that drawText, measureWidth, clipText, findCharAt and wrapText all index by
     * the low byte of each char. loadMessages fills the message and label tables used by getText and
     * setLabels. layoutEntry builds an option list, sets the soft-key labels and configures the menu
     * and the TextScroller from the screen margins. drawScrollingText shares frameCounter and the
     * scroll fields across frames to slide over-wide text back and forth.
     */ //Scroller pause

    /**
     * Text is taken from messages via getText, so loadMessages must have run. When all three keys
     * are -1, labels stay hidden and the method returns after storing playBarVisible.
     */
    private void setLabels(int leftKey, int rightKey, int centerKey, boolean playBarVisible) {
        this.playBarVisible = playBarVisible;
        hasText = false;
        blinkingLabel = false;

        if (centerKey == -1) {
            if ((leftKey == -1) && (rightKey == -1)) {
                return;
            }

            centerSoftKey = "";
            hasText = true;
            //No center label, but at least one side label.

            if (leftKey == -1) {
                leftText = "";
            } else {
                leftText = getText(leftKey);
            }

            if (rightKey == -1) {
                rightSoftKey = "";
            } else {
                rightSoftKey = getText(rightKey);
            }
        } else {

            // Key 66 is the only center label that turns on blinking.
            if (centerKey == 66) {
                blinkingLabel = true;
            }

            centerSoftKey = getText(centerKey);
            // Whenever a center label is set the right text is cleared, so only the left key is
            // looked up in this branch.
            leftText = "";
            rightSoftKey = "";
            hasText = true;
            if (leftKey == -1) {
                leftText = "";
            } else {
                leftText = getText(leftKey);
            }
        }

    }

    private void layoutEntryDefault(String descriptionText, String leftOption, String rightOption, int leftValue, int rightValue, boolean paintBG, boolean boxed, boolean withBackground) {
        layoutEntry(descriptionText, leftOption, rightOption, leftValue, rightValue, true, true, false, " ");
    }

    private void layoutEntry(String descriptionText, String leftOption, String rightOption, int leftValue, int rightValue, boolean paintBG, boolean boxed, boolean withBackground, String separator) {
        // Only the non-empty options are packed into the array, so index 0 is the left option when
        // present, otherwise the right one. commandKeys is filled in the same order so that value
        // i matches option i.
        this.entrySeparator = separator;
        int optionCount = 0;
        if (leftOption != "") {
            optionCount++;
        }
        if (rightOption != "") {
            optionCount++;
        }
        String options[] = new String[optionCount];
        int optionIndex = 0;
        if (leftOption != "") {
            options[0] = leftOption;
            commandKeys[optionIndex++] = leftValue;
        }
        if (rightOption != "") {
            options[optionIndex] = rightOption;
            commandKeys[optionIndex] = rightValue;
        }

        boxedLayout = boxed;
        showBackground = withBackground;

        if (showBackground) {
            backgroundImage = loadImage("BG");
            headerImage = loadImage("LOG");
        }

        // Boxed layout: the menu starts four bar heights down and is as wide as the screen minus both
        // side margins. The description bar starts three bar heights down with half the menu height.
        // For example, with screenWidth 176 and margin 8, both are 160 pixels wide.
        if (boxedLayout) {
            configure(margin, barHeight << 2, width - (margin << 1), height - barHeight * 6, options, 4, 0, 0, alignment, 1, returnScreen, 0, false);
            bar.configure(descriptionText, margin, barHeight * 3, width - (margin << 1), (height - barHeight * 6) >> 1, 16, 0, 1, 0, -1);
        } else {
            // Unboxed layout: the menu fills the screen from one large line down, or four lines
            // down with the background, which also shows left label 3 and the play bar.
            int menuTop = fontHeight;
            setLabels(-1, -1, -1, false);
            if (showBackground) {
                menuTop = fontHeight << 2;
                setLabels(3, -1, -1, true);
            }

            configure(0, menuTop, width, height, options, 4, 0, 0, alignment, 1, returnScreen, 0, false);
            bar.configure(descriptionText, margin >> 1, -(fontHeight << 1), width - margin, height, 16, 0, 1, 0, -1);
        }

        // Restarts the frame count and shows the message as screen 30.
        frameCounter = 0;
        currentScreen = 30;
    }

    /**
     * Each font resource holds the space width, line height and cell width, then (character code,
     * width) byte pairs up to a 0xFF terminator. Glyphs sit one per line height down a column of
     * the sheet, and columns are cellWidth apart.
     */
    private void loadFonts() {
        //Small
        smallFontImage = loadImage("FS1");

        smallFontAltImage = loadAltImage("FS1", "FS2");
        DataReader dataReader = openResource("FS");
        smallSpaceWidth = dataReader.readByte();
        lineHeight = dataReader.readByte();
        smallCharWidths = new byte[0x100];
        int column = 0;
        smallCellWidth = dataReader.readByte();
        smallCharX = new short[0x100];
        smallCharY = new short[0x100];

        // Codes that the table never lists keep width 0, so they advance the pen by nothing.
        for (int index = 0; index < 256; index++) {
            smallCharWidths[index] = 0;
        }
        int charCode = 0;
        int row = 0;
        while (charCode != -1) {
            byte codeByte;
            // The byte is signed, so the 0xFF terminator reads as -1. For the same reason, code
            // 255 can never be given a glyph.
            if ((codeByte = dataReader.readByte()) == -1) {
                break;
            }

            charCode = codeByte & 0xFF;
            smallCharWidths[charCode] = dataReader.readByte();
            smallCharY[charCode] = (short) row;
            row += lineHeight;
            smallCharX[charCode] = (short) column;

            if (row >= smallFontImage.getHeight()) { //When we get to the end of the surface, it returns to the top of the next column
                row = 0;
                column += smallCellWidth;
            }
        }
        // Space gets its width from the header and a fixed vertical offset instead of a position
        // from the pair table.
        smallCharWidths[32] = smallSpaceWidth;
        smallCharY[32] = 0x1F40;
        //Large
        largeFontImage = loadImage("FB1");
        largeFontAltImage = loadAltImage("FB1", "FB2");
        dataReader = openResource("FB");
        largeSpaceWidth = dataReader.readByte();
        fontHeight = dataReader.readByte();
        largeCharWidths = new byte[0x100];
        largeCharY = new short[0x100];
        largeCellWidth = dataReader.readByte();
        largeCharX = new short[0x100];
        column = 0;
        for (int index = 0; index < 256; index++) {
            largeCharWidths[index] = 0;
        }
        charCode = 0;
        row = 0;
        while (charCode != -1) {
            byte codeByte;
            if ((codeByte = dataReader.readByte()) == -1) {
                break;
            }
            charCode = codeByte & 0xFF;
            largeCharWidths[charCode] = dataReader.readByte();
            largeCharY[charCode] = (short) row;
            row += fontHeight;
            largeCharX[charCode] = (short) column;
            if (row >= largeFontImage.getHeight()) {
                row = 0;
                column += largeCellWidth;
            }
        }
        largeCharWidths[32] = largeSpaceWidth;
        largeCharY[32] = 0x1F40;
    }

    /**
     * With loadLabels true, the message and flag arrays are allocated and the 28 labels are read.
     * With false, the existing messages array is refilled, so an earlier call with true is
     * required.
     */
    private void loadMessages(boolean loadLabels) {
        if (loadLabels) {
            messages = new String[236];
            messageFlags = new int[236];

            languageLabels = new String[28];

            DataReader dataReader = openResource("L");
            for (int iterator = 0; iterator < 28; iterator++) {
                languageLabels[iterator] = dataReader.readString();
            }
        } else {
            textSource = null;
        }

        // currentLevel selects which text resource is read: 0, 1, 2, 3 and 5 each map to one
        // language file.
        if (currentLevel == 0) {
            textSource = openResource("T_EN");
        }

        if (currentLevel == 1) {
            textSource = openResource("T_FR");
        }

        if (currentLevel == 2) {
            textSource = openResource("T_DE");
        }

        if (currentLevel == 3) {
            textSource = openResource("T_ES");
        }

        if (currentLevel == 5) {
            textSource = openResource("T_IT");
        }

        // Exactly 236 strings are read in order, so message indices passed to getText must lie
        // between 0 and 235.
        for (int iterator = 0; iterator < 236; iterator++) {
            messages[iterator] = textSource.readString();
        }
    }

    /**
     * -1 means no text and returns the empty string; any other index goes straight into messages.
     */
    private String getText(int index) { //Gets a "lookup" text. For instance, labels.
        String returnText = "";

        if (index == -1) {
            return returnText;
        }

        returnText = messages[index];
        return returnText;
    }

    /**
     * Text that fits within textLimitWidth is drawn as given. Wider text is clipped to the window
     * and its start is moved by scrollOffset, so it slides a whole character at a time because
     * clipText drops characters that begin left of zero.
     */
    private void drawScrollingText(Graphics g, String str, int textCenter, int textY, int spacing, int fontId, int alignment, int limitWidth, int textLimitWidth) {
        int textWidth;
        if ((textWidth = measureWidth(str, 0, true)) > textLimitWidth) {
            int textCenterX = textCenter + (textWidth >> 1);
            if (frameCounter != counter3) {
                counter3 = frameCounter;
                // After the pause, the offset moves by scrollStep on each new frame. It reverses
                // once the text has moved past its end by two large line heights, or past its
                // start by one, and then pauses again.
                if (scrollTick++ > scrollDelay) {
                    scrollOffset -= scrollStep;
                    if ((scrollStep > 0 && scrollOffset < -(textWidth - textLimitWidth + (fontHeight << 1))) || (scrollStep < 0 && scrollOffset > fontHeight)) {
                        scrollStep = -scrollStep;
                        scrollTick = 0;
                    }
                }
            }

            // The visible slice is re-centered on the point where the full text's center would be.
            String slice = clipText(str, scrollOffset, 0, 0, textLimitWidth - fontHeight);
            drawText(g, slice, textCenterX - (measureWidth(slice, 0, true) >> 1), textY, 0, 0, alignment, 0);
            return;
        }
        drawText(g, str, textCenter, textY, 0, 0, alignment, 0);
    }

    /**
     * fontId above 4 selects the small font, with the alternate sheet only for 12 and 20. fontId 4
     * or below selects the large font, with the main sheet only for 0. Each glyph is drawn by
     * clipping to one cell and drawing the whole sheet shifted so that glyph lands in the clip.
     */
    public final void drawText(Graphics g, String str, int x, int y, int spacing, int fontId, int alignment, int limitWidth) {
        Image fontImage = smallFontImage; //small font (default)
        byte charHeight = lineHeight; //small (default)
        byte[] charSizes = smallCharWidths; //small
        short[] charY = smallCharY; //small
        int currentY = y;
        int strLen;
        if ((strLen = str.length()) <= 0) {
            return;
        }
        byte cellWidth = smallCellWidth;
        short[] charX = smallCharX; //small

        if (fontId > 4) { //is small font
            if ((fontId == 12) || (fontId == 20)) { //alternate small font image
                fontImage = smallFontAltImage;
            }
        } else { //Large font
            charHeight = fontHeight;
            charSizes = largeCharWidths;
            charY = largeCharY;
            if (fontId == 0) {
                fontImage = largeFontImage;
            } else {
                fontImage = largeFontAltImage;
            }

            cellWidth = largeCellWidth;
            charX = largeCharX;

        }

        // Pen position and spacing are kept in 20.12 fixed point so that justified gaps can be
        // fractional.
        int charSpacing = spacing << 12;

        // Alignment 1 and 2 only shift the start by half or all of limitWidth; they do not
        // subtract the text width.
        if (alignment == 1) {
            //Center
            x += limitWidth >> 1;
        } else if (alignment == 2) {
            //Right
            x += limitWidth;
        } else if (alignment == 3 && strLen > 1 && (charSpacing += (limitWidth << 12) / (strLen - 1)) < 0) {
            // Justify spreads limitWidth across the gaps. For example, limitWidth 60 with 4
            // characters adds (60<<12)/3, which is 20 pixels per gap. A negative total gap falls
            // back to 0.
            charSpacing = 0;
        }

        int offset = x << 12; //x position in 20.12 fixed point

        int charPos = 0;

        while (charPos < strLen) {
            int chr = str.charAt(charPos) & 0xff;

            //Draw actual character
            int renderX = offset >> 12;
            g.setClip(renderX, y, cellWidth, charHeight);
            // Anchor 20 is TOP|LEFT in MIDP Graphics. The clip set just above limits what is
            // painted to the one glyph cell.
            g.drawImage(fontImage, renderX - charX[chr], currentY - charY[chr], 20);

            // The pen advances by the glyph width plus the per-character spacing, both in fixed
            // point.
            offset += (charSizes[chr] << 12) + charSpacing;

            charPos++;
        }
    }

    /**
     * The high bits of the message flags (flags >> 8) give the per-character spacing. Font id 8
     * makes wrapText use the small font widths.
     */
    private String[] wrapLabel(int index, int width, int font) {
        int flags;
        int spacing = (flags = messageFlags[index]) >> 8;

        String lines[] = wrapText(getText(index), 0x1f40, 8, spacing);

        return lines;
    }

    /**
     * Runs the same break rules twice: first to count lines so the array can be sized, then to
     * collect them. Fonts below 8 use the large widths. A break happens at the last space once the
     * width passes limitWidth, or at a "\N" pair, whose two characters are skipped. The last
     * character always closes the final line.
     */
    public final String[] wrapText(String text, int limitWidth, int fontId, int spacing) { //Returns an array of wrapped lines
        listTop = 0;
        byte[] charSizes = smallCharWidths; //Font

        if (fontId < 8) {
            //Uses the large font
            charSizes = largeCharWidths;
        }

        //First pass: count the lines
        int charWidth;
        int width = 0;
        int pos = 0;
        int lineCount = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int textLen = text.length();
        boolean lineBreak = false;

        while (pos < textLen) {
            char ch = text.charAt(pos);

            charWidth = charSizes[ch & 0xff];

            if (ch == ' ') {
                // When a second space is reached and the running width is over the limit, the scan
                // jumps back to the remembered space and restarts the width there, so the line
                // ends before the word that overflowed.
                if (lastSpace != -1) {
                    if (width > limitWidth) {
                        lineBreak = true;
                        pos = lastSpace;
                        width = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = pos;
                        widthAtSpace = width;
                    }
                } else {
                    lastSpace = pos;
                    widthAtSpace = width;
                }
            } else if (pos == textLen - 1) {
                if (lastSpace != -1 && width + charWidth > limitWidth) {
                    lineBreak = true;
                    pos = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == '\\' && pos < textLen - 1 && text.charAt(pos + 1) == 'N') { //"\N" forces a new line
                if (width > limitWidth && lastSpace != -1) {
                    lineBreak = true;
                    pos = lastSpace;
                    width = widthAtSpace;
                    lastSpace = -1;
                } else {
                    lineBreak = true;
                    pos++;
                    lastSpace = -1;
                }
            }

            if (!lineBreak && pos != textLen - 1) {
                width += charWidth;
            } else {
                lineCount++;
                lineBreak = false;
                width = 0;
            }

            // spacing is added once per character, including the characters that trigger a break.
            width += spacing;

            pos++;
        }

        //Second pass: build the lines
        String lines[] = new String[lineCount];
        int lineWidth = 0;
        int nextLineStart = 0;
        int spaceIndex = -1;
        int spaceWidth = 0;
        int lineIndex = 0;
        String line = "";
        int breakLine = 0;
        int lineStart = 0;

        int scanPos = 0;

        while (scanPos < textLen) {
            char ch = text.charAt(scanPos);
            int glyphWidth = charSizes[ch & 0xff];
            if (ch == 32) {
                if (spaceIndex != -1) {
                    if (lineWidth > limitWidth) {
                        breakLine = 1;
                        // The line is cut just before the break space, relative to where this line
                        // began. For example, with lineStart 0 and spaceIndex 2, "ab cd" becomes
                        // substring(0, 2), which is "ab".
                        int lineEnd = spaceIndex - 1;
                        nextLineStart = spaceIndex + 1;
                        scanPos = spaceIndex;
                        lineWidth = spaceWidth;
                        spaceIndex = -1;
                        line = line.substring(0, lineEnd - lineStart + 1);
                    } else {
                        spaceIndex = scanPos;
                        spaceWidth = lineWidth;
                    }
                } else {
                    spaceIndex = scanPos;
                    spaceWidth = lineWidth;
                }
            } else if (scanPos == textLen - 1) {
                if (spaceIndex != -1 && lineWidth + glyphWidth > limitWidth) {
                    breakLine = 1;
                    int lineEnd = spaceIndex - 1;
                    nextLineStart = spaceIndex + 1;
                    scanPos = spaceIndex;
                    lineWidth = spaceWidth;
                    spaceIndex = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
            } else if (ch == 92 && scanPos < textLen - 1 && text.charAt(scanPos + 1) == 78) { //"\N" forces a new line
                if (lineWidth > limitWidth && spaceIndex != -1) {
                    breakLine = 1;
                    int lineEnd = spaceIndex - 1;
                    nextLineStart = spaceIndex + 1;
                    scanPos = spaceIndex;
                    lineWidth = spaceWidth;
                    spaceIndex = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                } else {
                    breakLine = 1;
                    // The next line starts after the two characters of "\N", and scanPos is moved
                    // past the 'N'.
                    nextLineStart = scanPos + 2;
                    scanPos++;
                    spaceIndex = -1;
                }
            }

            //Checks for line ending
            if (breakLine != 0 || scanPos == textLen - 1) {//Yes
                // On a break the triggering character is not part of the line; at the end of the
                // text it is appended first.
                if (breakLine == 0) {
                    line = (new StringBuffer()).append(line).append(ch).toString();
                }
                lines[lineIndex++] = line;
                lineWidth = 0;
                breakLine = 0;
                lineStart = nextLineStart;
                line = "";
            } else { //No
                line = (new StringBuffer()).append(line).append(ch).toString();
                lineWidth += glyphWidth;
            }

            //Add spacing
            lineWidth += spacing;

            scanPos++;
        }

        return lines;
    }

    /**
     * Sums the glyph widths and adds extraSpacing between characters. For example, widths 5 and 6
     * with spacing 1 give 12. An empty string returns -extraSpacing.
     */
    public final int measureWidth(String text, int extraSpacing, boolean isLarge) {
        int len;
        int textWidth = ((len = text.length()) - 1) * extraSpacing;

        if (isLarge) {
            int index = 0;
            while (index < len) {
                textWidth += largeCharWidths[text.charAt(index) & 0xff];
                index++;
            }
        } else {
            int index = 0;
            while (index < len) {
                textWidth += smallCharWidths[text.charAt(index) & 0xff];
                index++;
            }
        }

        return textWidth;
    }

    /**
     * x is the start offset: characters whose running x is still negative are skipped. y is added
     * to each glyph width as spacing. Characters are then taken until widthLimit runs out. For
     * example, with 6-pixel glyphs and x = -10, the first two start at -10 and -4 and are dropped,
     * and the third starts at 2 and is kept.
     */
    public final String clipText(String str, int x, int y, int fontId, int widthLimit) {
        byte[] charSizes = smallCharWidths; //Default font

        int len;
        if ((len = str.length()) <= 0) {
            return "";
        }

        String text = "";

        if (fontId <= 4) { //Font ids up to 4 use the large font
            charSizes = largeCharWidths; //Large font
        }

        int i = 0;

        while (i < len) {
            char c;
            int charWidth = charSizes[(c = str.charAt(i)) & 0xff] + y;
            if (x >= 0) {
                // widthLimit is used up as characters are accepted, and the text collected so far
                // is returned as soon as the next character would not fit.
                if ((widthLimit -= charWidth) < 0) {
                    return text;
                }
                text = (new StringBuffer()).append(text).append(c).toString();
            }
            x += charWidth;

            i++;
        }

        return text;
    }

    /**
     * Uses the same running-offset rule as clipText. With 6-pixel glyphs and x = -10, the offsets
     * are -10, -4 and 2, so it returns 2.
     */
    public final int findCharAt(String str, int x, int y, int fontId) {
        //Returns the first non-negative running x offset, or 0 if there is none.
        byte[] charSizes = smallCharWidths;

        int len;
        if ((len = str.length()) <= 0) {
            return 0;
        }

        if (fontId <= 4) { //Font ids up to 4 use the large font
            charSizes = largeCharWidths;
        }

        for (int i = 0; i < len; i++) {
            char c;
            int charWidth = charSizes[(c = str.charAt(i)) & 0xff] + y;

            // A non-negative starting x returns at once, on the first character, without adding
            // any width.
            if (x >= 0) {
                return x;
            }
            x += charWidth;
        }

        return 0;
    }

    /**
     * Game holds the state of a four-seat card game and books its results. settleHeat plays out a
     * trick: it repeatedly takes the open slot whose card has the highest weight, sometimes a random
     * one instead, and awards 3, 2, 1, then 0 points. It also logs each award as a note per card, and
     * on the final deal step copies the running totals into ownScore/opponentScore and calls
     * bookMatchResult. Otherwise settleHeat rebuilds finishOrder and eliminatedSlots. bookMatchResult books a finished
     * match into the points, score-difference and head-to-head tables, sets achievement bits and
     * persists them through the inherited records array and saveRecords. loadFormLabels opens a three-
     * or four-entry menu whose entries map to commandKeys.
     */

	// Books the finished match into the standings and the head-to-head table, and unlocks achievements.
	private int bookMatchResult() {
		// Only raceMode 4 books a result; every other phase leaves all tables untouched, and the
		// method always returns 0.
		if (this.raceMode == 4) {
			if (this.ownScore > this.opponentScore) {
				// Winning outside streak mode in variant 16 unlocks achievement 1 once, appending
				// its first wrapped text line plus the "\\N" separator, then rebuilds and saves
				// the whole bitmask.
				if (this.currentScreen == 16 && !this.playerFirst) {
					int achievedBits = 0;
					for (int k = 0; k < this.achievements.length; ++k) {
						if (k == 1 && !this.achievements[k]) {
							this.achievements[k] = true;
							this.achievementText = this.achievementText + this.wrapText(this.getText(166), 8000, 16, 0)[0]
									+ "\\N";
						}
						if (this.achievements[k]) {
							achievedBits |= 1 << k;
						}
					}
					super.records[265] = achievedBits;
					this.saveRecords();
				}
				// In streak mode each win raises the streak and stores it at once in records[270].
				if (this.playerFirst) {
					this.homeWins++;
					super.records[270] = this.homeWins;
					this.saveRecords();
				}
				// The winner gets 2 points and the margin moves from loser to winner, e.g. 30 to
				// 21 adds 9 to one side's difference and takes 9 from the other's. Rounds above 55
				// use the stage tables, earlier ones the group tables.
				int margin = this.ownScore - this.opponentScore;
				if (this.matchNumber > 55) {
					this.stageDiff[this.playerTeam] += margin;
					this.stageDiff[this.opponentTeam] -= margin;
					this.stagePoints[this.playerTeam] += 2;
				} else {
					this.groupDiff[this.playerTeam] += margin;
					this.groupDiff[this.opponentTeam] -= margin;
					this.groupPoints[this.playerTeam] += 2;
				}
				// Up to round 55 the grid is indexed by the raw playerTeam/partner ids and the
				// aggregate is compared after round 27. Rounds 56–61 use positions in sixTeamIds
				// with cutoff 58, and later rounds use positions in semiTeams with cutoff 63, 67
				// or 68.
				int ownIdx = this.playerTeam;
				int oppIdx = this.opponentTeam;
				int aggregateAfter = 27;
				if (this.matchNumber > 61) {
					ownIdx = -1;
					oppIdx = -1;
					if (this.matchNumber > 67) {
						aggregateAfter = 68;
					} else if (this.matchNumber > 66) {
						aggregateAfter = 67;
					} else {
						aggregateAfter = 63;
					}
					for (int k = 0; k < this.semiTeams.length; ++k) {
						if (this.semiTeams[k] == this.playerTeam) {
							ownIdx = k;
						}
						if (this.semiTeams[k] == this.opponentTeam) {
							oppIdx = k;
						}
					}
				} else if (this.matchNumber > 55) {
					ownIdx = -1;
					oppIdx = -1;
					aggregateAfter = 58;
					for (int k = 0; k < this.sixTeamIds.length; ++k) {
						if (this.sixTeamIds[k] == this.playerTeam) {
							ownIdx = k;
						}
						if (this.sixTeamIds[k] == this.opponentTeam) {
							oppIdx = k;
						}
					}
				}
				this.grid[ownIdx][oppIdx] += this.ownScore;
				this.grid[oppIdx][ownIdx] += this.opponentScore;
				// Once matchNumber passes the cutoff, e.g. round 64 after cutoff 63, the side with
				// the larger accumulated grid total gets one extra point; equal totals give nobody
				// the point.
				if (this.matchNumber > aggregateAfter) {
					if (this.grid[ownIdx][oppIdx] > this.grid[oppIdx][ownIdx]) {
						if (this.matchNumber > 55) {
							this.stagePoints[ownIdx]++;
						} else {
							this.groupPoints[ownIdx]++;
						}
						// Taking that aggregate point in variant 16 unlocks achievement 4 once,
						// with the same text and bitmask handling as above.
						if (this.currentScreen == 16 && !this.achievements[4]) {
							int achievedBits = 0;
							this.achievements[4] = true;
							this.achievementText = this.achievementText + this.wrapText(this.getText(169), 8000, 16, 0)[0]
									+ "\\N";
							for (int k = 0; k < this.achievements.length; ++k) {
								if (this.achievements[k]) {
									achievedBits |= 1 << k;
								}
							}
							super.records[265] = achievedBits;
							this.saveRecords();
						}
					} else if (this.grid[ownIdx][oppIdx] < this.grid[oppIdx][ownIdx]) {
						if (this.matchNumber > 55) {
							this.stagePoints[oppIdx]++;
						} else {
							this.groupPoints[oppIdx]++;
						}
					}
				}
			} else if (this.ownScore < this.opponentScore) {
				// Loss branch: mirrors the win branch with the 2 points and the margin going to
				// partner, but sets no achievements and no streak.
				int margin = this.opponentScore - this.ownScore;
				if (this.matchNumber > 55) {
					this.stageDiff[this.playerTeam] -= margin;
					this.stageDiff[this.opponentTeam] += margin;
					this.stagePoints[this.opponentTeam] += 2;
				} else {
					this.groupDiff[this.playerTeam] -= margin;
					this.groupDiff[this.opponentTeam] += margin;
					this.groupPoints[this.opponentTeam] += 2;
				}
				int ownIdx = this.playerTeam;
				int oppIdx = this.opponentTeam;
				int aggregateAfter = 27;
				if (this.matchNumber > 61) {
					ownIdx = -1;
					oppIdx = -1;
					if (this.matchNumber > 67) {
						aggregateAfter = 68;
					} else if (this.matchNumber > 66) {
						aggregateAfter = 67;
					} else {
						aggregateAfter = 63;
					}
					for (int k = 0; k < this.semiTeams.length; ++k) {
						if (this.semiTeams[k] == this.playerTeam) {
							ownIdx = k;
						}
						if (this.semiTeams[k] == this.opponentTeam) {
							oppIdx = k;
						}
					}
				} else if (this.matchNumber > 55) {
					ownIdx = -1;
					oppIdx = -1;
					aggregateAfter = 58;
					for (int k = 0; k < this.sixTeamIds.length; ++k) {
						if (this.sixTeamIds[k] == this.playerTeam) {
							ownIdx = k;
						}
						if (this.sixTeamIds[k] == this.opponentTeam) {
							oppIdx = k;
						}
					}
				}
				this.grid[ownIdx][oppIdx] += this.ownScore;
				this.grid[oppIdx][ownIdx] += this.opponentScore;
				if (this.matchNumber > aggregateAfter) {
					if (this.grid[ownIdx][oppIdx] > this.grid[oppIdx][ownIdx]) {
						if (this.matchNumber > 55) {
							this.stagePoints[ownIdx]++;
						} else {
							this.groupPoints[ownIdx]++;
						}
					} else if (this.grid[ownIdx][oppIdx] < this.grid[oppIdx][ownIdx]) {
						if (this.matchNumber > 55) {
							this.stagePoints[oppIdx]++;
						} else {
							this.groupPoints[oppIdx]++;
						}
					}
				}
			} else if (this.ownScore == this.opponentScore) {
				// A draw gives each side 1 point and leaves the score differences unchanged.
				if (this.matchNumber > 55) {
					this.stagePoints[this.opponentTeam]++;
					this.stagePoints[this.playerTeam]++;
				} else {
					this.groupPoints[this.opponentTeam]++;
					this.groupPoints[this.playerTeam]++;
				}
				int aggregateAfter = 27;
				int ownIdx = this.playerTeam;
				int oppIdx = this.opponentTeam;
				if (this.matchNumber > 61) {
					ownIdx = -1;
					oppIdx = -1;
					if (this.matchNumber > 67) {
						aggregateAfter = 68;
					} else if (this.matchNumber > 66) {
						aggregateAfter = 67;
					} else {
						aggregateAfter = 63;
					}
					for (int k = 0; k < this.semiTeams.length; ++k) {
						if (this.semiTeams[k] == this.playerTeam) {
							ownIdx = k;
						}
						if (this.semiTeams[k] == this.opponentTeam) {
							oppIdx = k;
						}
					}
				} else if (this.matchNumber > 55) {
					ownIdx = -1;
					oppIdx = -1;
					aggregateAfter = 58;
					for (int k = 0; k < this.sixTeamIds.length; ++k) {
						if (this.sixTeamIds[k] == this.playerTeam) {
							ownIdx = k;
						}
						if (this.sixTeamIds[k] == this.opponentTeam) {
							oppIdx = k;
						}
					}
				}
				// A draw adds a fixed 45 to both mirrored grid cells rather than the actual
				// scores, so the aggregate comparison below is decided by earlier matches.
				this.grid[ownIdx][oppIdx] += 45;
				this.grid[oppIdx][ownIdx] += 45;
				if (this.matchNumber > aggregateAfter) {
					if (this.grid[ownIdx][oppIdx] > this.grid[oppIdx][ownIdx]) {
						if (this.matchNumber > 55) {
							this.stagePoints[ownIdx]++;
						} else {
							this.groupPoints[ownIdx]++;
						}
					} else if (this.grid[ownIdx][oppIdx] < this.grid[oppIdx][ownIdx]) {
						if (this.matchNumber > 55) {
							this.stagePoints[oppIdx]++;
						} else {
							this.groupPoints[oppIdx]++;
						}
					}
				}
			}
		}
		return 0;
	}

	private void loadFormLabels(boolean withExtra) {
		// One fixed first entry, an optional entry, a state-dependent entry and a final entry: 3
		// or 4 labels in total.
		int labelCount = 1 + (withExtra ? 1 : 0) + 1 + 1;
		this.stopSound();

		String[] labels = new String[labelCount];
		int li = 0;
		labels[li] = this.getText(117);
		this.commandKeys[li++] = 11;
		if (withExtra) {
			labels[li] = this.getText(122);
			this.commandKeys[li++] = 53;
		}

		// The third label depends on state: inactive joins texts 11 and 14, mode 1 uses text 12,
		// and modes 2–3 use text 13. Any other active mode leaves it empty.
		String soundLabel = "";
		if (!this.active) {
			soundLabel = this.getText(11) + " " + this.getText(14);
		} else if (this.mode == 1) {
			soundLabel = this.getText(12);
		} else if (this.mode == 2 || this.mode == 3) {
			soundLabel = this.getText(13);
		}
		labels[li] = soundLabel;
		this.commandKeys[li++] = 6;
		labels[li] = this.getText(22);
		this.commandKeys[li] = 8;
		// Menu box: x is 1.5 side margins, y is two line heights, width loses three side margins
		// and height loses four line heights; e.g. margin 10 gives x 15 and width minus 30.
		this.configure(this.margin + (this.margin >> 1), this.barHeight << 1,
				this.width - this.margin - this.margin - this.margin, this.height - (this.barHeight << 2),
				labels, 4, 0, 0, this.alignment, 1, this.returnScreen, 0, false);

		this.setLabels(-1, -1, -1, false);
		// Marks the menu as shown; the surrounding input code reads this flag.
		this.redrawRace = true;
	}

	// Plays out the cards of the current trick, or rebuilds the play order.
	private void settleHeat(boolean rearrange) {
		// Playing out runs only in phases 3–6 with neither riderExcluded nor playerFell set; every
		// other case falls to the order-rebuilding branch below.
		if ((this.raceMode == 3 || this.raceMode == 4 || this.raceMode == 5 || this.raceMode == 6) && !this.riderExcluded
				&& !this.playerFell) {
			int heatPoints = 3;

			// From heatIndex 15 on nothing is played; step 14 draws its cards from lastHeatRiders
			// instead of heatRiders.
			if (this.heatIndex < 15) {
				int[] riders = new int[4];
				int[] riderGates = new int[4];

				for (int k = 0; k < 4; ++k) {
					int rider = this.heatRiders[k];
					if (this.heatIndex == 14) {
						rider = this.lastHeatRiders[k];
					}

					if (rider != -1) {
						riders[k] = rider;
						riderGates[k] = k;
					} else {
						riders[k] = -1;
						riderGates[k] = k;
					}
				}

				boolean[] openSlots = new boolean[4];
				int[] placeGates = new int[4];
				int orderPos = 0;

				for (int p = 0; p < openSlots.length; ++p) {
					openSlots[p] = true;
				}

				// One pass per place: each pass takes the still-open gate whose rider skill is
				// highest, with -1 marking an empty gate that is closed as soon as it is met.
				for (int place = 0; place < riders.length; ++place) {
					int bestSkill = -1;
					int pickGate = -1;
					int pickRider = 0;
					int pickRiderGate = -1;

					for (int slotIndex = 0; slotIndex < openSlots.length; ++slotIndex) {
						if (openSlots[slotIndex] && riders[slotIndex] != -1) {
							if (this.riderSkills[riders[slotIndex]] > bestSkill) {
								bestSkill = this.riderSkills[riders[slotIndex]];
								pickRider = riders[slotIndex];
								pickRiderGate = riderGates[slotIndex];
								pickGate = slotIndex;
							}
						} else if (riders[slotIndex] == -1 && openSlots[slotIndex]) {
							openSlots[slotIndex] = false;
							slotIndex = 0;
						}
					}

					// Sometimes a random open gate is placed instead of the strongest rider.
					if ((this.random(100) > bestSkill || this.random(100) > 80 - (bestSkill - 60) && place == 0
							|| (pickGate + this.coins) % 2 == 0 && place == 0) && !this.playerFalseStart) {
						int randomGate = this.random(4);
						if (riders[randomGate] != -1 && openSlots[randomGate]) {
							pickRider = riders[randomGate];
							pickRiderGate = riderGates[randomGate];
							pickGate = randomGate;
						}
					}

					if (pickGate != -1) {
						openSlots[pickGate] = false;
						placeGates[place] = pickGate;
					}

					// With both rearrange and playerFalseStart set, nothing is scored and the pick only
					// feeds placeGates; otherwise the pick is scored.
					if (!rearrange || !this.playerFalseStart) {
						// heatPoints starts at 3 and drops after each scored pick, so the four picks
						// earn 3, 2, 1 and 0, credited to playerScore when the gate's team is
						// playerTeam and to rivalScore otherwise.
						this.riderPoints[pickRider] += heatPoints;
						if (this.slotTeams[pickGate] == this.playerTeam) {
							this.playerScore += heatPoints;
						} else {
							this.rivalScore += heatPoints;
						}

						int teamIndex = -1;

						// teamIndex is the position in TEAM_IDS of the gate team's track; the result
						// index is then the rider id minus 8 × teamIndex.
						for (int n = 0; n < TEAM_IDS.length; ++n) {
							if (TEAM_IDS[n] == TEAM_TRACKS[this.slotTeams[pickGate]]) {
								teamIndex = n;
								break;
							}
						}

						if (this.slotTeams[pickGate] == this.playerTeam) {
							// A "*" suffix and a playerBonus/opponentBonus increment mark a pick that directly
							// follows another pick owned by playerTeam. Notes are comma-joined,
							// e.g. "3,2*".
							if (place > 0 && this.slotTeams[placeGates[place - 1]] == this.playerTeam && heatPoints != 0) {

								if (this.ownResults[pickRider - (teamIndex << 3)] == "") {

									this.ownResults[pickRider - (teamIndex << 3)] = this.ownResults[pickRider
											- (teamIndex << 3)] + "" + heatPoints + "*";
								} else {

									this.ownResults[pickRider - (teamIndex << 3)] = this.ownResults[pickRider
											- (teamIndex << 3)] + "," + heatPoints + "*";
								}

								++this.playerBonus[pickRider - (teamIndex << 3)];
							} else {
								if (this.ownResults[pickRider - (teamIndex << 3)] == "") {

									this.ownResults[pickRider - (teamIndex << 3)] = this.ownResults[pickRider
											- (teamIndex << 3)] + "" + heatPoints + "";
								} else {

									this.ownResults[pickRider - (teamIndex << 3)] = this.ownResults[pickRider
											- (teamIndex << 3)] + "," + heatPoints + "";
								}
							}
						} else if (place > 0 && this.slotTeams[placeGates[place
								- 1]] == this.playerTeam && heatPoints != 0) {

							if (this.rivalResults[pickRider - (teamIndex << 3)] == "") {

								this.rivalResults[pickRider - (teamIndex << 3)] = this.rivalResults[pickRider
										- (teamIndex << 3)] + "" + heatPoints + "*";
							} else {

								this.rivalResults[pickRider - (teamIndex << 3)] = this.rivalResults[pickRider
										- (teamIndex << 3)] + "," + heatPoints + "*";
							}

							++this.opponentBonus[pickRider - (teamIndex << 3)];
						} else {
							if (this.rivalResults[pickRider - (teamIndex << 3)] == "") {

								this.rivalResults[pickRider - (teamIndex << 3)] = this.rivalResults[pickRider
										- (teamIndex << 3)] + "" + heatPoints + "";
							} else {

								this.rivalResults[pickRider - (teamIndex << 3)] = this.rivalResults[pickRider
										- (teamIndex << 3)] + "," + heatPoints + "";
							}
						}

						--heatPoints;
						// On the last heat the placed rider ids are kept in order, and after
						// the fourth pick the accumulated totals become the match score that
						// bookMatchResult books.
						if (this.heatIndex >= 14) {
							this.finishPlayers[place] = pickRider;
							if (place == riders.length - 1) {
								this.ownScore = this.playerScore;
								this.opponentScore = this.rivalScore;
								this.bookMatchResult();
							}
						}
					} else if (pickRiderGate != -1) {
						// Rearranging: each picked holder is written at orderPos, but orderPos
						// advances only for active holders, so an inactive holder is overwritten
						// by the next one.
						this.finishOrder[orderPos] = pickRiderGate;
						if (this.activeFlags[pickRiderGate]) {
							++orderPos;
						}
					} else {
						this.finishOrder[orderPos] = this.playerGate;
					}
				}

			}
		} else {
			// Phase 2 starts the order after the playerGate and ends with it, e.g. playerGate 1 gives 2,
			// 3, 0, 1.
			if (this.raceMode == 2) {
				this.finishOrder[3] = this.playerGate;

				for (int j = 0; j < 3; ++j) {
					this.finishOrder[j] = (this.playerGate + 1 + j) % 4;
				}
			} else if (this.playerFell) {
				// Moves the current player to the end of the order.
				for (int j = 0; j < this.finishOrder.length - 1; ++j) {
					// Each swap moves the playerGate one place right and sets its slot flag, and the
					// scan restarts so it reaches the end; e.g. 1,0,2,3 with playerGate 1 becomes
					// 0,2,3,1.
					if (this.finishOrder[j] == this.playerGate) {
						this.finishOrder[j] = this.finishOrder[j + 1];
						this.finishOrder[j + 1] = this.playerGate;
						this.eliminatedSlots[j] = this.eliminatedSlots[j + 1];
						this.eliminatedSlots[j + 1] = true;
						j = 0;
					}
				}
			} else if (this.riderExcluded) {
				int[] newOrder = new int[4];
				boolean[] newExcluded = new boolean[4];
				boolean[] openSlots = new boolean[4];

				for (int j = 0; j < openSlots.length; ++j) {
					newOrder[j] = -2;
					openSlots[j] = true;
				}

				// First pass: active holders whose slot flag is clear are moved to the front in
				// their current order, keeping a clear flag.
				for (int j = 0; j < newOrder.length; ++j) {
					for (int target = 0; target < this.eliminatedSlots.length; ++target) {
						if (openSlots[target] && !this.eliminatedSlots[target] && this.activeFlags[this.finishOrder[target]]) {
							newExcluded[j] = this.eliminatedSlots[target];
							newOrder[j] = this.finishOrder[target];
							openSlots[target] = false;
							break;
						}
					}
				}

				int activeCount = 0;

				for (int j = 0; j < this.activeFlags.length; ++j) {
					if (this.activeFlags[j]) {
						++activeCount;
					}
				}

				// Leftover slots fill the remaining places in order, and only the place at index
				// active-count minus one keeps its old flag. E.g. order 0,1,2,3 with only slot 0
				// flagged becomes 1,2,3,0 with just the last place flagged.
				for (int j = 0; j < newOrder.length; ++j) {
					for (int ni = 0; ni < this.eliminatedSlots.length; ++ni) {
						if (openSlots[ni] && newOrder[j] == -2) {
							if (j == activeCount - 1) {
								newExcluded[j] = this.eliminatedSlots[ni];
							} else {
								newExcluded[j] = false;
							}

							newOrder[j] = this.finishOrder[ni];
							openSlots[ni] = false;
							break;
						}
					}
				}

				for (int j = 0; j < newOrder.length; ++j) {
					this.finishOrder[j] = newOrder[j];
					this.eliminatedSlots[j] = newExcluded[j];
				}
			}
		}

	}

    /*
     * Draws a scrollable table of text and icon cells and keeps its row and column scroll state. It
     * also loads a list of names with weights from a resource and ranks eight paired bonus values.
     * updateScroll turns key flags into changes of scrollOffset and focusIndex. paintMenu then caps
     * focusIndex, builds and caches column widths while layoutValid is false, and sets
     * canScrollForward, which gates the next right step. reset and clearItems drop the cached widths,
     * and startRoundTwo uses rankOrder to fill sixTeamIds.
     */

	/**
	 * Also drops the cached column widths so the next paint rebuilds them; paintMenu needs
	 * iconImage for widths and drawing in modes 1 and 2.
	 */
	private void resetTable() { // initializes environment variables.
		pageCount = 0;
		focusIndex = 0;
		canScrollForward = false;
		iconImage = loadImage("CA");
		layoutValid = false;
	}

	/**
	 * Every cell gets the literal "", which paintMenu tests by identity ("".toString() returns the
	 * same object), so cleared cells are skipped when sizing rows and columns.
	 */
	private void clearItems(String[][] items) {
		layoutValid = false;
		for (int row = 0; row < items.length; row++) {
			for (int col = 0; col < items[row].length; col++) {
				items[row][col] = "";
			}
		}
	}

	/**
	 * Consumes one step per direction per call, whether from the pressed or the latched flag, and
	 * clears both flags once used.
	 */
	private void updateScroll() {
		if (leftPressed || leftAltPressed) {
			--pageCount;
			leftAltPressed = false;
			leftPressed = false;
		}
		if (rightPressed || rightAltPressed) {
			// A right press is cleared only when the step is taken, so it stays pending while the
			// last paint found no more columns.
			if (canScrollForward) {
				++pageCount;
				rightAltPressed = false;
				rightPressed = false;
			}
		}
		if (upPressed || upAltPressed) {
			--focusIndex;
			upAltPressed = false;
			upPressed = false;
		}
		if (downPressed || downAltPressed) {
			++focusIndex;
			downAltPressed = false;
			downPressed = false;
		}
		// Only lower bounds are kept here; paintMenu caps focusIndex from above, and
		// canScrollForward bounds scrollOffset.
		if (pageCount < 0)
			pageCount = 0;
		if (focusIndex < 0)
			focusIndex = 0;
	}

	/**
	 * items is indexed [column][row]. tableMode 0 draws striped rows with grid lines; 1 shows
	 * icons in column 1 with rows reversed; 2 shows icons in column 0; above 2 keeps row 0 as a
	 * header and highlights data row tableMode - 3. hasHeader is not read.
	 */
	private void paintMenu(Graphics graphics, String[][] items, int itemX, int itemY, int itemWidth, int itemHeight, boolean hasHeader, boolean centerY, int tableMode) {
		graphics.setColor(0x6C3F22);
		graphics.setClip(0, 0, width, height);
		int maxTextWidth = 0;
		int pad = 2;
		int screenMidX = width >> 1;
		if (tableMode == 1 || tableMode == 2) pad = 5;
		// row height grows with the number of wrapped lines of the longest entry
		int cellHeight = lineHeight + (pad << 1);
		for (int i = 0; i < items.length; ++i)
			for (int j = 0; j < items[i].length; j++) {
				if (items[i][j] != "".toString()) {
					String[] lines = wrapText(items[i][j], screenMidX, 16, -1);
					for (int k = 0; k < lines.length; k++)
						if (lineHeight + (pad << 1) + lineHeight * k > cellHeight) {
							cellHeight = lineHeight + (pad << 1) + lineHeight * k;
						}
				}
			}

		int usedWidth = 0;
		int rowCount = 0;

		graphics.setClip(0, 0, width, height);
		if (pageCount > 0)
			drawText(graphics, "<", itemX - measureWidth("<", 0, true), itemY + (itemHeight >> 1) - (fontHeight >> 1), 1, 0, 0, 0);
		// canScrollForward still holds the result of the previous paint here; the column loop
		// below sets it again.
		if (canScrollForward)
			drawText(graphics, ">", itemX + 2 + itemWidth, itemY + (itemHeight >> 1) - (fontHeight >> 1), 1, 0, 0, 0);

		// rowCount ends as the row count of the longest column.
		for (int i = 0; i < items.length; ++i) {
			if (rowCount < items[i].length) rowCount = items[i].length;
		}
		// Caps focusIndex so the last page stays full. With itemHeight 100 and row height 20, 5
		// rows fit; with 8 rows and focusIndex 6, 8 - 6 = 2 < 5, so focusIndex becomes 3.
		if (items[0].length - focusIndex < itemHeight / cellHeight && rowCount * cellHeight > itemHeight) {
			focusIndex = rowCount - (itemHeight / cellHeight);
		} else if (rowCount * cellHeight <= itemHeight) focusIndex = 0;

		if (focusIndex > 0)
			drawText(graphics, "{", itemX + (itemWidth >> 1) - (measureWidth("{", 0, true) >> 1), itemY - 2 - fontHeight, 1, 0, 0, 0);
		if (rowCount * cellHeight > itemHeight && (itemHeight / cellHeight) + focusIndex < rowCount)
			drawText(graphics, "}", itemX + (itemWidth >> 1) - (measureWidth("}", 0, true) >> 1), itemY + 2 + itemHeight, 1, 0, 0, 0);

		// usedWidth totals the columns that still fit and is used only to centre xPos; maxTextWidth is
		// not reset after a column that does not fit.
		for (int col = pageCount; col < items.length; col++) {
			for (int row = 0; row < items[col].length; row++) {
				if (items[col][row] != "".toString()) {
					String[] lines = wrapText(items[col][row], screenMidX, 16, -1);
					for (int k = 0; k < lines.length; k++)
						if (lines[k] != "" && maxTextWidth < measureWidth(lines[k], -1, false))
							maxTextWidth = measureWidth(lines[k], -1, false);
				}
			}
			int columnWidth = maxTextWidth + (pad << 1);
			if (usedWidth + columnWidth < itemWidth) {
				maxTextWidth = 0;
				usedWidth += columnWidth;
			}
		}
		int xPos = itemX + ((itemWidth - usedWidth) >> 1);
		int colW = 0, maxWidth = 0, columnX = 0;
		if (centerY && items[0].length * cellHeight < itemHeight) {
			// Shift binds looser than minus, so the spare height is halved: 100 high with 3 rows
			// of 20 moves itemY down by 20.
			itemY += itemHeight - items[0].length * cellHeight >> 1;
		}

		if (!layoutValid) {
			int availableWidth = width - (margin << 1) - 3;

			int columnCount = items.length;
			columnWidths = new int[columnCount];
			int[] neededWidths = new int[columnCount];
			// col runs one ahead of the column index, so widths are built only from scrollOffset
			// onward.
			for (int col = pageCount + 1; col < items.length + 1; col++) {
				if (col > 0) {
					for (int row = 0; row < items[col - 1].length; row++) {
						if (items[col - 1][row] != "".toString()) {
							String[] lines = wrapText(items[col - 1][row], screenMidX, 16, -1);
							for (int k = 0; k < lines.length; k++)
								if (lines[k] != "") {
									// Icon columns take the icon's width instead of their text
									// width.
									int w = ((tableMode == 1 && col - 1 == 1) || (tableMode == 2 && col - 1 == 0)) ? iconImage.getWidth() : measureWidth(lines[k], -1, false);
									if (maxWidth < w)
										maxWidth = w;
								}
						}
					}
					colW = maxWidth + (pad << 1);
					neededWidths[col - 1] = colW;
				}
				maxWidth = 0;
			}

			int totalWidth = 0;
			for (int i = 0; i < columnCount; i++) {
				totalWidth += neededWidths[i];
				columnWidths[i] = -1;
			}

			// spare width is shared evenly between the columns
			int spareWidth;
			// Integer division drops the remainder: 34 spare pixels over 3 columns gives 11 each
			// and leaves 1 unused. Screens 37 and 16 are never stretched.
			if ((spareWidth = availableWidth - totalWidth) > 0 && currentScreen != 37 && currentScreen != 16) {
				int extra = spareWidth / columnCount;
				for (int ir = 0; ir < columnCount; ir++) {
					columnWidths[ir] = neededWidths[ir];
					columnWidths[ir] += extra;
				}
			} else {
				for (int ir = 0; ir < columnCount; ir++) {
					columnWidths[ir] = neededWidths[ir];
				}
			}
			layoutValid = true;
		}
		if (currentScreen != 37 && currentScreen != 16) {
			// With screenWidth 240 and margin 10, itemWidth is 218 while the stretched widths
			// total at most 217, so the last column still passes the >= test below.
			xPos = margin + 1;
			itemWidth = width - (margin << 1) - 2;
		}

		lineGap = 0;
		// offsetY ends as the number of whole rows that fit.
		lineGap = itemHeight / cellHeight;
		for (int col = pageCount + 1; col < items.length + 1; col++) {
			if (col > 0) colW = columnWidths[col - 1];
			// A column that would reach the right edge is never drawn in part; canScrollForward
			// ends true only when the loop stops here.
			if (columnX + colW >= itemWidth) {
				canScrollForward = true;
				break;
			}
			canScrollForward = false;
			// Both vertical edges of each column, only in modes 0 and above 2, down to the last
			// shown row or the last whole visible row.
			if ((tableMode == 0 || tableMode > 2) && pageCount != items.length) {
				graphics.setClip(0, 0, width, height);
				if (rowCount * cellHeight < itemHeight) {
					graphics.drawLine(xPos + (columnX + colW), itemY, xPos + (columnX + colW), itemY + (rowCount - focusIndex) * cellHeight);
					graphics.drawLine(xPos + columnX, itemY, xPos + columnX, itemY + (rowCount - focusIndex) * cellHeight);
				} else {
					graphics.drawLine(xPos + (columnX + colW), itemY, xPos + (columnX + colW), itemY + (itemHeight / cellHeight) * cellHeight);
					graphics.drawLine(xPos + columnX, itemY, xPos + columnX, itemY + (itemHeight / cellHeight) * cellHeight);
				}
			}

			if (col > 0)
				for (int row = 0; row < items[col - 1].length - focusIndex; row++) {
					// A row is drawn only if it fits completely within itemHeight.
					if ((row + 1) * cellHeight < itemHeight + 1) {
						if (tableMode == 1) {
							// rows are listed from the last entry backwards
							int rowIdx = items[col - 1].length - (row + focusIndex) - 1;
							if (col - 1 == 1) {
								// The icon image holds four frames stacked vertically; the clip
								// shows one quarter-height frame, centred on a text line.
								graphics.setClip(xPos + columnX + pad, cellHeight * row + pad + itemY - (((iconImage.getHeight() >> 2) - lineHeight) >> 1), iconImage.getWidth(), iconImage.getHeight() >> 2);
								// The first character minus 48 ('0') picks the frame: for a
								// 64-pixel-high image, "2" raises the image by 32. Anchor 20 is
								// Graphics.TOP | LEFT.
								if (items[1][rowIdx] != "")
									graphics.drawImage(iconImage, xPos + columnX + pad, cellHeight * row + pad + itemY - (iconImage.getHeight() >> 2) * (items[1][rowIdx].toCharArray()[0] - 48) - (((iconImage.getHeight() >> 2) - lineHeight) >> 1), 20);
							} else if ((raceMode != 4 && raceMode != 6) || (currentScreen != 37 && currentScreen != 16)) {
								// Screens other than 37 and 16 always fall through to striping. On
								// those two screens, raceMode 4 or 6 goes to the owner branch, 2, 3
								// or 5 to the highlightRow branch, and other values to striping.
								if ((raceMode != 3 && raceMode != 5 && raceMode != 2) || (currentScreen != 37 && currentScreen != 16)) {
									String[] lines = wrapText(items[col - 1][rowIdx], screenMidX, 16, -1);
									for (int j = 0; j < lines.length; j++) {
										// + binds tighter than &, so the stripe follows the data
										// row, (row + focusIndex) & 1, and stays with it while
										// scrolling.
										drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + j * lineHeight, -1, ((row + focusIndex & 1) == 0 ? 16 : 12), 0, 0);
									}
								} else {
									String[] lines = wrapText(items[col - 1][rowIdx], screenMidX, 16, -1);
									for (int j = 0; j < lines.length; j++) {
										// Compares the reversed data index rowIdx, not the screen
										// row, with highlightRow.
										drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + lineHeight * j, -1, rowIdx == highlightRow ? 12 : 16, 0, 0);
									}
								}
							} else {
								String[] lines = wrapText(items[col - 1][rowIdx], screenMidX, 16, -1);
								// Screen 37 picks the style from slotTeams and screen 16 from
								// finishTeams, each indexed by the data row.
								if (currentScreen == 37) {
									for (int j = 0; j < lines.length; j++) {
										drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + j * lineHeight, -1, slotTeams[rowIdx] != playerTeam ? 16 : 12, 0, 0);
									}
								} else {
									for (int j = 0; j < lines.length; j++) {
										drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + j * lineHeight, -1, finishTeams[rowIdx] != playerTeam ? 16 : 12, 0, 0);
									}
								}
							}
						} else if (tableMode == 2) {
							// Mode 2 lists rows in stored order with the icon in column 0.
							if (col - 1 == 0) {
								graphics.setClip(xPos + columnX + pad, cellHeight * row + pad + itemY - (((iconImage.getHeight() >> 2) - lineHeight) >> 1), iconImage.getWidth(), iconImage.getHeight() >> 2);
								if (items[0][row + focusIndex] != "")
									graphics.drawImage(iconImage, xPos + columnX + pad, cellHeight * row + pad + itemY - (iconImage.getHeight() >> 2) * (items[0][row + focusIndex].toCharArray()[0] - 48) - (((iconImage.getHeight() >> 2) - lineHeight) >> 1), 20);
							} else if ((raceMode != 4 && raceMode != 6) || (currentScreen != 37 && currentScreen != 16)) {
								if ((raceMode != 3 && raceMode != 5 && raceMode != 2) || (currentScreen != 37 && currentScreen != 16)) {
									String[] lines = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
									for (int j = 0; j < lines.length; j++) {
										drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + j * lineHeight, -1, ((row + focusIndex & 1) == 0 ? 16 : 12), 0, 0);
									}
								} else {
									String[] lines = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
									for (int j = 0; j < lines.length; j++) {
										drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + j * lineHeight, -1, row + focusIndex == highlightRow ? 12 : 16, 0, 0);
									}
								}
							} else {
								String[] lines = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
								if (currentScreen == 37) {
									for (int j = 0; j < lines.length; j++) {
										drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + j * lineHeight, -1, slotTeams[row + focusIndex] != playerTeam ? 16 : 12, 0, 0);
									}
								} else {
									for (int j = 0; j < lines.length; j++) {
										drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + j * lineHeight, -1, finishTeams[row + focusIndex] != playerTeam ? 16 : 12, 0, 0);
									}
								}
							}
						} else if (tableMode > 2) {
							// the first row is the header; the selected row is (tableMode - 3)
							String[] lines;
							if (row == 0) {
								// The header cell is drawn in row 0 whatever the vertical scroll.
								lines = wrapText(items[col - 1][0], screenMidX, 16, -1);
							} else {
								lines = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
							}
							for (int j = 0; j < lines.length; j++) {
								// With tableMode 5, data row 2 gets style 12; the header never
								// does.
								drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + j * lineHeight, -1, row + focusIndex == tableMode - 3 && row != 0 ? 12 : 16, 0, 0);
							}
						} else {
							String[] lines = wrapText(items[col - 1][row + focusIndex], screenMidX, 16, -1);
							for (int j = 0; j < lines.length; j++) {
								drawText(graphics, lines[j], xPos + columnX + pad, cellHeight * row + pad + itemY + j * lineHeight, -1, ((row + focusIndex & 1) == 0 ? 16 : 12), 0, 0);
							}
						}
						// Restores the full clip that the icon branches narrowed.
						graphics.setClip(0, 0, width, height);
					}
				}

			columnX += colW;
			colW = 0;
		}
		// Horizontal rules span only the columns drawn (columnX), one per row boundary within
		// itemHeight, and are skipped when no rows remain.
		if (tableMode == 0 || tableMode > 2)
			for (int row = 0; row < rowCount + 1 - focusIndex; row++) {
				if (rowCount - focusIndex != 0 && row * cellHeight < itemHeight + 1) {
					graphics.drawLine(xPos, itemY + row * cellHeight, xPos + columnX, itemY + row * cellHeight);
				}
			}
	}

	/**
	 * Reads the "PLAY" resource: an unsigned count byte, then for each entry a string and an
	 * unsigned weight byte.
	 */
	private void loadTitles() {
		DataReader reader;
		int riderCount = (reader = openResource("PLAY")).readByte() & 0xFF;
		int skillSum = 0;
		riderNames = new String[riderCount];
		riderSkills = new int[riderCount];
		for (int index = 0; index < riderNames.length; ++index) {
			riderNames[index] = reader.readString();
			riderSkills[index] = (reader.readByte() & 0xFF);
			skillSum += riderSkills[index];
		}
		// Weights 3, 4 and 6 give 13 / 3 = 4.
		averageSkill = skillSum / riderCount;
	}

	// Fills the output arrays rank by rank with the remaining entry that has the highest primary value, ties broken by the second value.
	private static void rankOrder(int[] primary, int[] secondary, int[] workIdx, final int n, int[] outIdx, int[] outPrimary, int[] outSecondary) {
		// unranked[i] true marks position i as still free; it is set false once ranked.
		boolean[] unranked = new boolean[n];
		int bestIdx = 0, bestPos = 0;

		for (int i = 0; i < unranked.length; i++) unranked[i] = true;

		for (int r = 0; r < outIdx.length; r++) {
			int topSecondary = -10000, topPrimary = -10000;
			for (int i = unranked.length - 1; i > -1; i--) {
				if (!unranked[i]) continue;
				int entry = workIdx[i];
				// topPrimary holds the best primary value and topSecondary the best second value;
				// positions map through workIdx to value indices.
				if (primary[entry] > topPrimary) {
					topPrimary = primary[entry];
					topSecondary = secondary[entry];
					bestIdx = entry;
					bestPos = i;
				} else if (primary[entry] == topPrimary) {
					if (secondary[entry] > topSecondary) {
						topPrimary = primary[entry];
						topSecondary = secondary[entry];
						bestIdx = entry;
						bestPos = i;
					} else if (secondary[entry] >= topSecondary) {
						topPrimary = primary[entry];
						topSecondary = secondary[entry];
						bestIdx = entry;
						bestPos = i;
					}
				}
			}
			// outPrimary receives the primary value and outSecondary the second value.
			unranked[bestPos] = false;
			outIdx[r] = bestIdx;
			outPrimary[r] = topPrimary;
			outSecondary[r] = topSecondary;
		}
	}

	/**
	 * Runs only at matchNumber 56: it replaces grid with an empty 6x6, ranks the eight groupPoints/groupDiff
	 * pairs and keeps the first six indices in sixTeamIds.
	 */
	private void startRoundTwo() {
		if (matchNumber == 56) {
			// True only while grid still has its first 8 rows, so the screen switch happens once;
			// later calls find the 6x6 grid.
			boolean hadGroupGrid = grid.length == 8;
			grid = new int[6][6];
			int[] index = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
			int[] ranked = new int[8];
			int[] rankedPoints = new int[8];
			int[] rankedDiffs = new int[8];
			rankOrder(groupPoints, groupDiff, index, 8, ranked, rankedPoints, rankedDiffs);

			if (matchNumber > 53) {
				for (int i = 0; i < sixTeamIds.length; i++) sixTeamIds[i] = ranked[i];
			}

			if (hadGroupGrid) {
				switchScreen(56);
			}
		}
	}

    /*
     * Runs every screen change of a cup, quick-race and story card game on a MIDP device, and keeps
     * the cup's whole progress in instance fields. switchScreen first drops the old screen's images
     * and text, pauses, and asks for garbage collection, then builds the requested screen. Screens 56,
     * 37, 58 and 57 form the cup loop: 56 finds the player's next fixture from the schedule tables, 37
     * deals the four slots from HEAT_PROGRAMME and starts the RaceView, 58 lists the lineups and score,
     * and 57 simulates the other fixtures, pays the prize and persists the season through storeValue
     * and save. When one screen hands off to another it calls switchScreen again and returns at once,
     * so the caller's remaining setup and the final running = true never run twice.
     */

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
        this.currentScreen = screen;
        // Also shifts the rnd seeds that add frameCounter.
        frameCounter = 0;

        // screens from 8 on pass through the transition screen 7 first
        if (needsRedraw) {
            needsRedraw = false;
            // The requested screen is remembered, screen 7 is shown in its place, and no teardown
            // is done, so the previous screen's images stay loaded while the transition runs.
            pendingScreen = screen;
            setLabels(-1, -1, 8, true);
            this.currentScreen = 7;
            hasText = true;
            playBarVisible = true;
            running = true;
            return;
        }

        // All image and text references are dropped before unload and System.gc so their memory
        // can actually be reclaimed.
        backgroundImage = null;
        iconImage = null;
        playerImage = null;
        headerImage = null;
        coinImage = null;
        menuItems = null;
        wrappedLines = null;

        // Mode 2 keeps the table text across switches; every other mode rebuilds it.
        if (raceMode != 2) {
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
        optionsBoxWidth = -1;
        phase = 0;
        listTop = 0;

        setLabels(-1, -1, -1, false);

        // Screen 16 is exempt, so leaving it never goes through screen 7.
        if (this.currentScreen >= 8 && this.currentScreen != 16) {
            needsRedraw = true;
        }

        // Splash, language, loading, result-list and race screens (1 to 5, 11, 18, 22 and 36) are
        // drawn without the shared background.
        if (this.currentScreen != 22 && this.currentScreen != 3 && this.currentScreen != 36 && this.currentScreen != 5 && this.currentScreen != 2 && this.currentScreen != 1 && this.currentScreen != 4 && this.currentScreen != 22 && this.currentScreen != 18 && this.currentScreen != 11) {
            backgroundImage = loadImage("BG");
        }
        headerImage = loadImage("LOG");
        if (this.currentScreen != 11 && coinImage == null) {
            coinImage = loadImage("TB");
        }

        // headerHeight depends on the header bar image, so it is computed after that image is loaded and
        // before any screen uses it.
        if (coinImage != null) {
            headerHeight = coinImage.getHeight() - (barHeight >> 1);
        } else {
            headerHeight = barHeight / 3;
        }

        // Game screens start on slot 0; the race, result, versus and selection screens listed here
        // choose their own slot or keep the current one.
        if (this.currentScreen >= 8 && this.currentScreen != 11 && this.currentScreen != 16 && this.currentScreen != 17 && this.currentScreen != 48 && this.currentScreen != 37
                && this.currentScreen != 45 && this.currentScreen != 44) {
            playSound(0);
        }

        if (this.currentScreen == 51) {
            stopSound();
        } else if (this.currentScreen == 11) {

            // Race screen: loads the card art panel, uses slot 2, and puts averageSkill into the
            // player's slot before any startRound.
            playerImage = loadImage("CA");
            playSound(2);

            gateSkills[playerGate] = averageSkill;

            // A newly created panel gets the full round setup; an existing panel keeps the round
            // that screen 37 already started.
            if (panel == null) {
                panel = new RaceView(this);
                panel.startRound(raceMode, trackId, playerGate, itemWear, itemLevels, order, racerColors, gateSkills, raceMode == 4, activeFlags, startBehind);
            }
            // Modes 0, 2 and 7 upward restart the round with zeroed row values and column values
            // of {1, 1, 1, 2, 2, 1} in place of itemWear and itemLevels.
            if (raceMode == 2 || raceMode == 0 || raceMode >= 7) {
                int[] noWear = new int[6];
                int[] fixedLevels = new int[6];

                for (int i = 0; i < fixedLevels.length; i++) {
                    fixedLevels[i] = (i != 3 && i != 4) ? 1 : 2;
                }

                panel.startRound(raceMode, trackId, playerGate, noWear, fixedLevels, order, racerColors, gateSkills, raceMode == 4, activeFlags, startBehind);
            }

            setLabels(-1, 17, -1, false);
            bar.configure(getText(25), margin, barHeight, width - (margin << 1), height - (barHeight << 1), 16, 0, 1, 0, -1);

        } else if (this.currentScreen == 58) {// match result

            // Result screen: rows 0 and 1 show the two team names and the score; from row 2 on the
            // text goes into the scroller.
            setLabels(3, -1, -1, true);

            // playerTeamPos and rivalTeamPos become the TEAM_IDS positions of the player's and the
            // opponent's characters; if no id matches, both stay 0.
            int playerTeamPos = 0;
            int rivalTeamPos = 0;

            // All twenty rows start as empty strings so that the concatenation below never meets
            // null, whether or not the lineup block is filled.
            menuItems = new String[20];
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i] = "";
            }

            for (int i = 0; i < TEAM_IDS.length; i++) {
                if (TEAM_TRACKS[playerTeam] == TEAM_IDS[i]) {
                    playerTeamPos = i;
                }
                if (TEAM_TRACKS[opponentTeam] == TEAM_IDS[i]) {
                    rivalTeamPos = i;
                }
            }

            // The home side is always written first: the player when playerFirst, otherwise the
            // opponent.
            menuItems[0] = wrapLabel(75 + (playerFirst ? playerTeamPos : rivalTeamPos), 8000, 8)[0] + " - "
                    + wrapLabel(75 + (playerFirst ? rivalTeamPos : playerTeamPos), 8000, 8)[0];

            // The score follows the same home/away order, for example 7:3 when the player scored 7
            // at home.
            menuItems[1] = getText(214) + " " + (playerFirst ? "" + playerScore + ":" + rivalScore : "" + rivalScore + ":" + playerScore);

            menuItems[2] = getText(148);

            // With lineups shown, the home team takes rows 3 to 9 and the away team rows 12 to 18,
            // with heading 147 in row 11. For example, when playerFirst the opponent's seven cards
            // go to rows 12 to 18.
            if (originScreen == 45) {
                for (int i = 0; i < 7; i++) {
                    // Only the first seven of a team's eight cards are listed. A bonus name equal
                    // to "" shows the name and points alone; otherwise the bonus, if non-zero, and
                    // its name in brackets are added.
                    menuItems[i + 3 + (playerFirst ? 9 : 0)] = riderNames[(rivalTeamPos << 3) + i]
                            + " - " + riderPoints[(rivalTeamPos << 3) + i]
                            + (rivalResults[i] == "" ? ""
                            : (opponentBonus[i] != 0 ? "+" + opponentBonus[i] : "") + ": (" + rivalResults[i] + ")");
                }

                menuItems[11] = getText(147);

                for (int i = 0; i < 7; i++) {
                    // The player's own card is shown under playerName rather than its stored card
                    // name.
                    if ((playerTeamPos << 3) + i == playerRider) {
                        menuItems[i + (playerFirst ? 0 : 9) + 3] = playerName + " - " + riderPoints[playerRider]
                                + (playerBonus[i] != 0 ? "+" + playerBonus[i] : "") + ": (" + ownResults[i] + ")";
                    } else {
                        menuItems[i + (playerFirst ? 0 : 9) + 3] = riderNames[(playerTeamPos << 3) + i] + " - " + riderPoints[(playerTeamPos << 3) + i]
                                + (ownResults[i] == "" ? ""
                                : (playerBonus[i] != 0 ? "+" + playerBonus[i] : "") + ": (" + ownResults[i] + ")");
                    }
                }
            }

            // The rows from 2 onward are joined with "\\N"; row 10 gets a second separator so that
            // a blank line splits the two lineups.
            String scrollText = "";
            for (int i = 2; i < menuItems.length; i++) {
                scrollText += menuItems[i];
                if (i == 0) {
                    scrollText += "\\N";
                }
                if (i == 10) {
                    scrollText += "\\N";
                }
                if (i < menuItems.length) {
                    scrollText += "\\N";
                }
            }

            // The scroller starts below the top bar and the two fixed rows plus three more
            // fontHeights; its height leaves room for the bottom bar.
            int offsetY = headerHeight + barHeight + fontHeight + (fontHeight >> 1) + fontHeight * 3;
            bar.configure(scrollText, margin, offsetY, width - (margin << 1), height - offsetY - barHeight - lineHeight, 16, 0, 0, 0, -1);

        } else if (this.currentScreen == 57) {// round wrap up, payouts and achievements

            // Wrap-up of a match. selection 0 builds the group result list and settles the season
            // data; selection 1 builds the payout page.
            setLabels(3, -1, -1, true);

            boolean playerInGroup = false;

            // Each achievement is granted once; its text is appended for display on the payout
            // page.
            if (homeWins > 6 && !achievements[2]) {
                achievements[2] = true;
                achievementText += wrapText(getText(167), 8000, 16, 0)[0] + "\\N";
            }

            if (menuIndex == 0) {
                // matchNumber is decoded into the group number and the list size. For example, 58
                // is round two, group (58 - 56) / 3 = 0, four rows; 63 is a semi, group 0, three
                // rows; 67 is the final with group 1, two rows; values below 56 use matchNumber / 4
                // with five rows.
                int group = matchNumber / 4;
                menuItems = new String[5];
                wrappedLines = new String[5];
                if (matchNumber > 65) {
                    group = matchNumber - 66;
                    menuItems = new String[2];
                    wrappedLines = new String[2];
                } else if (matchNumber > 61) {
                    group = (matchNumber - 62) / 2;
                    menuItems = new String[3];
                    wrappedLines = new String[3];
                } else if (matchNumber > 55) {
                    group = (matchNumber - 56) / 3;
                    menuItems = new String[4];
                    wrappedLines = new String[4];
                }

                int scanMatch = 0;
                int listedNo = 1;
                String prefix;
                // Header texts are 124 plus the group in the group stage, then 138, 140 and 142
                // plus the group for the three later stages.
                if (matchNumber > 65) {
                    prefix = getText(group + 124 + 14 + 2 + 2) + "\\N\\N";
                } else if (matchNumber > 61) {
                    prefix = getText(group + 124 + 14 + 2) + "\\N\\N";
                } else if (matchNumber > 55) {
                    prefix = getText(group + 124 + 14) + "\\N\\N";
                } else {
                    prefix = getText(group + 124) + "\\N\\N";
                }
                messageText = prefix;
                String results = "";
                wrappedLines[0] = "0";

                // The schedules are square, so their row count bounds both loops.
                int scheduleSize = GROUP_SCHEDULE.length;
                if (matchNumber > 65) {
                    scheduleSize = FINAL_SCHEDULE.length;
                } else if (matchNumber > 61) {
                    scheduleSize = SEMI_SCHEDULE.length;
                } else if (matchNumber > 55) {
                    scheduleSize = ROUND2_SCHEDULE.length;
                }

                // scanMatch walks the match numbers in order: each time a cell holds the current
                // number, scanMatch advances and both loops restart, so matches are visited by number.
                // The scan ends once no cell holds the current scanMatch value.
                for (int row = 0; row < scheduleSize; row++) {
                    for (int col = 0; col < scheduleSize; col++) {

                        byte cellMatch = GROUP_SCHEDULE[row][col];

                        if (matchNumber > 65) {
                            cellMatch = FINAL_SCHEDULE[row][col];
                        } else if (matchNumber > 61) {
                            cellMatch = SEMI_SCHEDULE[row][col];
                        } else if (matchNumber > 55) {
                            cellMatch = ROUND2_SCHEDULE[row][col];
                        }

                        if (scanMatch == cellMatch) {
                            int matchGroup = scanMatch / 4;
                            if (matchNumber > 65) {
                                matchGroup = scanMatch;
                            } else if (matchNumber > 61) {
                                matchGroup = scanMatch / 2;
                            } else if (matchNumber > 55) {
                                matchGroup = scanMatch / 3;
                            }
                            // Only matches whose number falls in the same group as matchNumber are
                            // listed, and listedNo numbers them from 1 to pick the placements column.
                            if (matchGroup == group) {
                                int rowTeam = row;
                                // In the later stages the row and column are positions into
                                // semiTeams or sixTeamIds, so they are turned back into team
                                // indexes here.
                                if (matchNumber > 61) {
                                    rowTeam = semiTeams[row];
                                } else if (matchNumber > 55) {
                                    rowTeam = sixTeamIds[row];
                                }
                                int colTeam = col;
                                if (matchNumber > 61) {
                                    colTeam = semiTeams[col];
                                } else if (matchNumber > 55) {
                                    colTeam = sixTeamIds[col];
                                }
                                // The player's own match reuses the real scores, oriented so the
                                // first placements row is always the row side.
                                if (rowTeam == playerTeam) {
                                    placements[0][listedNo - 1] = playerScore;
                                    placements[1][listedNo - 1] = rivalScore;
                                    playerInGroup = true;
                                } else if (colTeam == playerTeam) {
                                    placements[0][listedNo - 1] = rivalScore;
                                    placements[1][listedNo - 1] = playerScore;
                                    playerInGroup = true;
                                }

                                // simulate the matches the player is not part of
                                if (rowTeam != playerTeam && colTeam != playerTeam && autoPlay) {
                                    counters[rowTeam]++;
                                    counters[colTeam]++;

                                    // Only the last of the 10 + rnd(15) draws is kept. The scores
                                    // are always 56 - scoreSwing and scoreSwing + 34, which add up to 90; for
                                    // example scoreSwing 7 gives 49:41 to whichever side wins.
                                    int scoreSwing = 0;
                                    for (int n = 0; n < 10 + random(15); n++) {
                                        scoreSwing = 10 - random(frameCounter + 991) % 7;
                                    }
                                    int drawRoll = random(frameCounter + 1373) % 100;
                                    int rowBonus = 10 + random(frameCounter + 1373) % 5;

                                    // A drawRoll value of 2 or less gives a 45:45 draw. Otherwise the
                                    // row side wins if its strength, plus a bonus of 10 + (rnd %
                                    // 5) on six draws in ten, beats the column side's strength.
                                    if (drawRoll > 2) {
                                        if (SLOT_SPRITES[rowTeam] + (random(frameCounter + 1373) % 100 < 60 ? rowBonus : 0) > SLOT_SPRITES[colTeam]) {
                                            ownScore = 56 - scoreSwing;
                                            opponentScore = scoreSwing + 34;
                                            placements[0][listedNo - 1] = ownScore;
                                            placements[1][listedNo - 1] = opponentScore;
                                        } else {
                                            ownScore = scoreSwing + 34;
                                            opponentScore = 56 - scoreSwing;
                                            placements[0][listedNo - 1] = ownScore;
                                            placements[1][listedNo - 1] = opponentScore;
                                        }
                                        // playerTeam and opponentTeam are swapped to the simulated
                                        // pair while bookMatchResult runs, then restored, so the
                                        // records are booked for rowTeam and colTeam and the player's
                                        // pairing survives.
                                        int savedTeam = playerTeam;
                                        int savedOpponent = opponentTeam;
                                        playerTeam = rowTeam;
                                        opponentTeam = colTeam;
                                        bookMatchResult();
                                        playerTeam = savedTeam;
                                        opponentTeam = savedOpponent;
                                    } else {
                                        ownScore = 45;
                                        opponentScore = 45;
                                        int savedTeam = playerTeam;
                                        int savedOpponent = opponentTeam;
                                        playerTeam = rowTeam;
                                        opponentTeam = colTeam;
                                        placements[0][listedNo - 1] = ownScore;
                                        placements[1][listedNo - 1] = opponentScore;
                                        bookMatchResult();
                                        playerTeam = savedTeam;
                                        opponentTeam = savedOpponent;
                                    }

                                    ownScore = 0;
                                    opponentScore = 0;

                                } else {
                                    // Reached for the player's match and, once autoPlay is false,
                                    // for every listed match. The opponent's character is unlocked
                                    // only when the player was the away side.
                                    byte unlockTrack = -1;
                                    if (!playerFirst) {
                                        unlockTrack = TEAM_TRACKS[opponentTeam];
                                    }
                                    if (unlockTrack > -1 && !trackUnlocked[unlockTrack]) {
                                        trackUnlocked[unlockTrack] = true;
                                        unlockedText += wrapLabel(unlockTrack + 33, 8000, 8)[0] + "\\N";
                                    }
                                    // The sixteen unlock flags are stored as one bitmask; for
                                    // example, flags 1 and 9 give 0x202.
                                    int unlockMask = 0;
                                    for (int p = 0; p < trackUnlocked.length; p++) {
                                        if (trackUnlocked[p]) {
                                            unlockMask |= 1 << p;
                                        }
                                    }
                                    storeValue(31, unlockMask);

                                    // Each pass through this branch counts as a played match;
                                    // after more than five, achievement 3 is granted and the
                                    // achievement mask is saved with it.
                                    streak++;
                                    storeValue(267, streak);

                                    if (streak > 5 && !achievements[3]) {
                                        achievements[3] = true;
                                        achievementText += wrapText(getText(168), 8000, 16, 0)[0] + "\\N";
                                    }
                                    int achievementMask = 0;
                                    for (int p = 0; p < achievements.length; p++) {
                                        if (achievements[p]) {
                                            achievementMask |= 1 << p;
                                        }
                                    }
                                    storeValue(265, achievementMask);

                                    saveRecords();
                                }

                                // Team names are found by matching character ids, so a team whose
                                // id is missing from TEAM_IDS adds no name.
                                for (int p = 0; p < TEAM_IDS.length; p++) {
                                    if (TEAM_TRACKS[rowTeam] == TEAM_IDS[p]) {
                                        results += getText(p + 75) + " - ";
                                    }
                                }
                                for (int p = 0; p < TEAM_IDS.length; p++) {
                                    if (TEAM_TRACKS[colTeam] == TEAM_IDS[p]) {
                                        results += getText(p + 75);
                                    }
                                }
                                // Each listed match becomes "Home - Away h:a" followed by a blank
                                // line.
                                results += " " + placements[0][listedNo - 1] + ":" + placements[1][listedNo - 1] + "\\N\\N";

                                scanMatch++;
                                row = 0;
                                col = 0;
                                listedNo++;
                            } else {
                                scanMatch++;
                                row = 0;
                                col = 0;
                            }
                        }
                    }
                }

                // If the player has no match in this group, the cup moves on. The increment tests
                // whether matchNumber + 1 passes 70 (cup over, screen 54) and is then undone, so
                // screen 56 searches from the same match number.
                if (!playerInGroup) {
                    menuIndex = 0;

                    matchNumber++;

                    if (matchNumber > 70) {
                        switchScreen(54);
                        return;
                    }
                    matchNumber--;

                    switchScreen(56);
                    return;
                }

                // playerTeamPos is the TEAM_IDS position of the player's character, or -1 if none matches.
                int playerTeamPos = -1;
                for (int p = 0; p < TEAM_IDS.length; p++) {
                    if (TEAM_IDS[p] == TEAM_TRACKS[playerTeam]) {
                        playerTeamPos = p;
                        break;
                    }
                }

                int earned = 0;
                // The bounds checks leave earned at 0 for an out-of-range card. playerRider - playerTeamPos *
                // 8 is the rank inside the team; for example playerTeamPos 3 and playerRider 27 read bonus
                // entry 3.
                if (playerRider > -1 && playerRider < riderPoints.length && playerRider - (playerTeamPos << 3) > -1 && playerRider - (playerTeamPos << 3) < playerBonus.length) {
                    earned = riderPoints[playerRider] + playerBonus[playerRider - (playerTeamPos << 3)];
                }

                // Two points or fewer counts toward lowering the difficulty on screen 37, and more
                // than 12 counts toward raising it.
                if (earned <= 2) {
                    weakMatches++;
                    sponsorWeakMatches++;
                }
                if (earned > 12) {
                    strongMatches++;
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
                int achievementMask = 0;
                for (int i = 0; i < achievements.length; i++) {
                    if (achievements[i]) {
                        achievementMask |= 1 << i;
                    }
                }
                storeValue(265, achievementMask);

                // Slots 2 to 4 always end at 100 after the cap. Slot 0 gains 40 + 5 * playerExclusions,
                // so 80 with playerExclusions 2 becomes 130 and is capped to 100.
                itemWear[0] += 40 + 5 * playerExclusions;
                itemWear[1] += 0 + 20 * playerExclusions;
                itemWear[2] += 100;
                itemWear[3] += 100;
                itemWear[4] += 100;

                for (int k = 0; k < itemWear.length; k++) {
                    if (itemWear[k] > 100) {
                        itemWear[k] = 100;
                    }
                    storeValue(k + 15, itemWear[k]);
                }

                saveRecords();

                // The grid is written row by row into keys 170 + row * 8 + column; an 8 by 8 grid
                // uses keys 170 to 233.
                for (int row = 0; row < grid.length; row++) {
                    for (int col = 0; col < grid[0].length; col++) {
                        storeValue(170 + (row << 3) + col, grid[row][col]);
                    }
                }

                for (int k = 0; k < groupPoints.length; k++) {
                    storeValue(k + 153, groupPoints[k]);
                }

                for (int k = 0; k < groupDiff.length; k++) {
                    storeValue(k + 161, groupDiff[k]);
                }

                for (int k = 0; k < stagePoints.length; k++) {
                    storeValue(k + 472, stagePoints[k]);
                }
                for (int k = 0; k < stageDiff.length; k++) {
                    storeValue(k + 480, stageDiff[k]);
                }

                // Only the first four rows carry a semi entry in the high half. For example, semi
                // 2 with round 5 is stored as 0x20005.
                for (int k = 0; k < sixTeamIds.length; k++) {
                    storeValue(k + 274, (k < 4 ? semiTeams[k] << 16 : 0) | 0xFFFF & sixTeamIds[k]);
                }

                saveRecords();

                // The list starts four fontHeights below the header rows, leaving room for the
                // title drawn from msgString.
                int offsetY = barHeight + headerHeight + fontHeight + (fontHeight << 2);

                bar.configure(results, margin, offsetY, width - (margin << 1), height - offsetY - barHeight - lineHeight, 16, 0, 1, 0, -1);

            } else if (menuIndex == 1) {

                // The entry fee depends on originScreen; any other mode charges nothing and leaves
                // lastPayment unchanged.
                if (originScreen == 45) {
                    money -= 1000;
                    lastPayment = 1000;
                }
                if (originScreen == 73) {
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
                saveRecords();

                // The page shows the prize and the new balance, followed by the unlocked and
                // achievement sections when those texts are not empty.
                String text = getText(86) + " $" + prize + "\\N" + getText(88) + " $" + money;

                if (unlockedText != "") {
                    text += "\\N\\N" + getText(175) + "\\N" + unlockedText;
                }
                if (achievementText != "") {
                    text += "\\N\\N" + getText(176) + "\\N" + achievementText;
                }

                bar.configure(text, margin, headerHeight + barHeight + fontHeight + (fontHeight >> 1), width - (margin << 1), height - (barHeight << 1) - headerHeight - lineHeight - fontHeight - (fontHeight >> 1), 16, 0, 1, 0, -1);

            }

        } else if (this.currentScreen == 56) {// next round fixtures

            // Fixture screen: all per-match bonus, score and point data is cleared, then
            // matchNumber is moved to the player's next match.
            setLabels(3, 5, -1, true);

            for (int i = 0; i < ownResults.length; i++) {
                ownResults[i] = "";
                rivalResults[i] = "";
                opponentBonus[i] = 0;
                playerBonus[i] = 0;
            }

            rivalScore = 0;
            playerScore = 0;

            for (int i = 0; i < riderPoints.length; i++) {
                riderPoints[i] = 0;
            }

            startRoundTwo();

            // The group stage is searched only when heatIndex is 0; round two is always searched. &&
            // binds tighter than ||, so the condition reads (group and heatIndex 0) or round two.
            if (matchNumber < 56 && heatIndex == 0 || matchNumber > 55 && matchNumber < 62) {
                int rows = GROUP_SCHEDULE.length;
                int cols = GROUP_SCHEDULE[0].length;
                boolean roundTwo = false;
                boolean contender = false;

                if (matchNumber > 55 && matchNumber < 62) {
                    roundTwo = true;
                }
                if (roundTwo) {
                    rows = ROUND2_SCHEDULE.length;
                    cols = ROUND2_SCHEDULE[0].length;
                }

                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {

                        // When a cell holds the current match number and neither side is the
                        // player, matchNumber advances and the scan restarts, so it ends on the
                        // player's next match. Round two numbers its matches from 0, so 56 is
                        // subtracted.
                        byte cellMatch = GROUP_SCHEDULE[row][col];
                        int targetMatch = matchNumber;
                        if (roundTwo) {
                            cellMatch = ROUND2_SCHEDULE[row][col];
                            targetMatch = matchNumber - 56;
                        }

                        if (cellMatch == targetMatch) {
                            int rowTeam = row;
                            int colTeam = col;
                            if (roundTwo) {
                                rowTeam = sixTeamIds[row];
                                colTeam = sixTeamIds[col];
                            }

                            if (rowTeam == playerTeam) {
                                opponentTeam = colTeam;
                                if (!roundTwo) {
                                    // gateColumn, which picks the slot column of HEAT_PROGRAMME, is
                                    // drawn again only for group matches.
                                    gateColumn = random(2);
                                }
                                if (roundTwo) {
                                    contender = true;
                                }
                                playerFirst = true;
                            } else if (colTeam == playerTeam) {
                                opponentTeam = rowTeam;
                                if (!roundTwo) {
                                    gateColumn = random(2);
                                }
                                if (roundTwo) {
                                    contender = true;
                                }
                                playerFirst = false;
                            } else {
                                matchNumber++;
                                row = 0;
                                col = 0;
                            }
                        }
                    }
                }

                // In round two, a player with no remaining match skips straight to the results
                // page.
                if (roundTwo && !contender && matchNumber < 62) {
                    menuIndex = 0;
                    switchScreen(57);
                    return;
                }
            }

            startRoundTwo();

            // At match 62 the six round-two teams are ranked and the top four fill semiTeams, and
            // the column counters are reset; at 65 and 66 semiTeams is re-ranked from its own
            // results. Each time, the grid shrinks to 4 by 4.
            if (matchNumber == 62 || matchNumber == 66 || matchNumber == 65) {
                int[] ranked = new int[4];
                int[] rankedPoints = new int[4];
                int[] rankedDiffs = new int[4];

                if (matchNumber == 62) {
                    rankOrder(stagePoints, stageDiff, sixTeamIds, 6, ranked, rankedPoints, rankedDiffs);

                    for (int i = 0; i < stagePoints.length; i++) {
                        stagePoints[i] = 0;
                        stageDiff[i] = 0;
                    }

                    for (int i = 0; i < semiTeams.length; i++) {
                        semiTeams[i] = ranked[i];
                    }
                } else {
                    rankOrder(stagePoints, stageDiff, semiTeams, 4, ranked, rankedPoints, rankedDiffs);

                    for (int i = 0; i < semiTeams.length; i++) {
                        semiTeams[i] = ranked[i];
                    }
                }

                grid = new int[4][4];
            }

            // In the knockouts the search breaks out of the inner loop once the player is found.
            // Non-player matches advance matchNumber just as in the group stage, and a player who
            // is out goes to the results page.
            if (matchNumber > 61) {
                playerFirst = false;

                boolean contender = false;

                int rows = SEMI_SCHEDULE.length;
                if (matchNumber > 65) {
                    rows = FINAL_SCHEDULE.length;
                }

                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < rows; col++) {

                        byte cellMatch = SEMI_SCHEDULE[row][col];
                        int targetMatch = matchNumber - 62;

                        if (matchNumber > 65) {
                            cellMatch = FINAL_SCHEDULE[row][col];
                            targetMatch = matchNumber - 66;
                        }

                        if (cellMatch == targetMatch) {
                            if (semiTeams[row] == playerTeam) {
                                playerFirst = true;
                                opponentTeam = semiTeams[col];
                                contender = true;
                                break;
                            }
                            if (semiTeams[col] == playerTeam) {
                                playerFirst = false;
                                opponentTeam = semiTeams[row];
                                contender = true;
                                break;
                            }
                            matchNumber++;
                            row = 0;
                            col = 0;
                        }
                    }
                }

                if (!contender) {
                    menuIndex = 0;
                    switchScreen(57);
                    return;
                }
            }

            // Same decoding of group and header text as the results page, so both screens show the
            // same group.
            int group = matchNumber / 4;
            String groupTitle = getText(group + 124) + "\\N" + "\\N";

            if (matchNumber > 65) {
                group = matchNumber - 66;
                groupTitle = getText(group + 124 + 14 + 2 + 2) + "\\N" + "\\N";
            } else if (matchNumber > 61) {
                group = (matchNumber - 62) / 2;
                groupTitle = getText(group + 124 + 14 + 2) + "\\N" + "\\N";
            } else if (matchNumber > 55) {
                group = (matchNumber - 56) / 3;
                groupTitle = getText(group + 124 + 14) + "\\N" + "\\N";
            }
            messageText = groupTitle;

            String fixtureList = "";

            int scanMatch = 0;

            int scheduleSize = GROUP_SCHEDULE.length;
            if (matchNumber > 65) {
                scheduleSize = FINAL_SCHEDULE.length;
            } else if (matchNumber > 61) {
                scheduleSize = SEMI_SCHEDULE.length;
            } else if (matchNumber > 55) {
                scheduleSize = ROUND2_SCHEDULE.length;
            }

            for (int row = 0; row < scheduleSize; row++) {
                for (int col = 0; col < scheduleSize; col++) {

                    byte cellMatch = GROUP_SCHEDULE[row][col];

                    if (matchNumber > 65) {
                        cellMatch = FINAL_SCHEDULE[row][col];
                    } else if (matchNumber > 61) {
                        cellMatch = SEMI_SCHEDULE[row][col];
                    } else if (matchNumber > 55) {
                        cellMatch = ROUND2_SCHEDULE[row][col];
                    }

                    // Unlike the results page, every match in the group is listed by name only,
                    // without a score.
                    if (scanMatch == cellMatch) {

                        int matchGroup = scanMatch / 4;
                        if (matchNumber > 65) {
                            matchGroup = scanMatch;
                        } else if (matchNumber > 61) {
                            matchGroup = scanMatch / 2;
                        } else if (matchNumber > 55) {
                            matchGroup = scanMatch / 3;
                        }
                        int rowTeam = row;
                        int colTeam = col;
                        if (matchNumber > 61) {
                            rowTeam = semiTeams[row];
                            colTeam = semiTeams[col];
                        } else if (matchNumber > 55) {
                            rowTeam = sixTeamIds[row];
                            colTeam = sixTeamIds[col];
                        }

                        if (matchGroup == group) {

                            for (int p = 0; p < TEAM_IDS.length; p++) {
                                if (TEAM_TRACKS[rowTeam] == TEAM_IDS[p]) {
                                    fixtureList += getText(p + 75) + " - ";
                                }
                            }
                            for (int p = 0; p < TEAM_IDS.length; p++) {
                                if (TEAM_TRACKS[colTeam] == TEAM_IDS[p]) {
                                    fixtureList += getText(p + 75) + "\\N\\N";
                                }
                            }

                            scanMatch++;
                            row = 0;
                            col = 0;
                        } else {
                            scanMatch++;
                            row = 0;
                            col = 0;
                        }
                    }
                }
            }

            int offsetY = barHeight + headerHeight + fontHeight + (fontHeight << 2);
            bar.configure(fixtureList, margin, offsetY, width - (margin << 1), height - offsetY - barHeight - lineHeight, 16, 0, 1, 0, -1);

            // Whatever its prior value, autoPlay is false from here on.
            autoPlay = (autoPlay ? false : autoPlay);

        }

        if (this.currentScreen == 37) {

            for (int k = 0; k < finishPlaces.length; k++) {
                finishPlaces[k] = -1;
            }

            // Example: at difficulty 3 with three high scores, the level becomes 4 and strongMatches
            // resets. A raise and a drop can both happen in one visit, and the level is saved only
            // when it changes.
            finishCount = 1;

            // adjust the difficulty to the recent results
            if (strongMatches > 2 && difficultyLevel < 5 || weakMatches > 2 && difficultyLevel > 1) {

                if (strongMatches > 2 && difficultyLevel < 5) {
                    difficultyLevel++;
                    strongMatches = 0;
                }
                if (weakMatches > 2 && difficultyLevel > 1) {
                    difficultyLevel--;
                    weakMatches = 0;
                }

                storeValue(293, difficultyLevel);

                saveRecords();
            }

            if (panel == null) {
                panel = new RaceView(this);
            }

            // Quick modes pick a random slot and a trackId from 0 to 14, start the round, and
            // jump straight to the race screen; the return skips the cup and story setup.
            if (raceMode == 1 || raceMode == 0) {
                for (int i = 0; i < activeFlags.length; i++) {
                    activeFlags[i] = true;
                }

                playerGate = random(4 + frameCounter) % 4;
                trackId = random(playerGate * 41 + 653 + frameCounter) % 15;

                gateSkills[playerGate] = averageSkill;
                panel.startRound(raceMode, trackId, playerGate, itemWear, itemLevels, order, racerColors, gateSkills, raceMode == 4, activeFlags, startBehind);

                for (int stage = 0; stage < 10; stage++) {
                    panel.loadStage(stage);
                }

                playSound(2);
                switchScreen(11);
                return;
            }
            if (raceMode == 4) {
                // The type for each TEAM_IDS position, used as trackId when that team is the home
                // side.
                int[] homeTracks = {15, 1, 14, 10, 13, 12, 9, 11};
                tableCells = new String[4][4];
                boolean playerInHeat = false;
                clearItems(tableCells);

                // Each pass deals HEAT_PROGRAMME rows heatIndex * 4 to heatIndex * 4 + 3 into the four
                // slots. It stops without advancing on the pass that deals the player's rank, so
                // the next visit resumes at that same deal.
                while (heatIndex < 13) {
                    for (int i = 0; i < 4; i++) {
                        // Ranks 1 to 8 come from the away side's card block and ranks 9 to 16 from
                        // the home side's. For example, rank 11 at home for team position 2 gives
                        // card 2 * 8 + 10 - 8 = 18.
                        byte riderNo = HEAT_PROGRAMME[(heatIndex << 2) + i][3];
                        byte gate = HEAT_PROGRAMME[(heatIndex << 2) + i][gateColumn];
                        byte helmet = HEAT_PROGRAMME[(heatIndex << 2) + i][2];
                        int owner;
                        int rider;

                        if (riderNo < 9) {
                            int teamPos = 0;
                            owner = 0;
                            if (playerFirst) {
                                for (int p = 0; p < TEAM_IDS.length; p++) {
                                    if (TEAM_IDS[p] == TEAM_TRACKS[opponentTeam]) {
                                        teamPos = p;
                                        owner = opponentTeam;
                                        break;
                                    }
                                }
                                rider = teamPos * 8 + (riderNo - 1);
                            } else {
                                if (riderNo == baseRank + 1) {
                                    playerInHeat = true;
                                }
                                for (int p = 0; p < TEAM_IDS.length; p++) {
                                    if (TEAM_IDS[p] == TEAM_TRACKS[playerTeam]) {
                                        teamPos = p;
                                        owner = playerTeam;
                                        break;
                                    }
                                }
                                rider = teamPos * 8 + (riderNo - 1);
                            }
                        } else {
                            int teamPos = 0;
                            owner = 0;
                            if (playerFirst) {
                                if (riderNo == baseRank + 9) {
                                    playerInHeat = true;
                                }
                                for (int p = 0; p < TEAM_IDS.length; p++) {
                                    if (TEAM_IDS[p] == TEAM_TRACKS[playerTeam]) {
                                        teamPos = p;
                                        owner = playerTeam;
                                        break;
                                    }
                                }
                                rider = teamPos * 8 + (riderNo - 1) - 8;
                            } else {
                                for (int p = 0; p < TEAM_IDS.length; p++) {
                                    if (TEAM_IDS[p] == TEAM_TRACKS[opponentTeam]) {
                                        teamPos = p;
                                        owner = opponentTeam;
                                        break;
                                    }
                                }
                                rider = teamPos * 8 + (riderNo - 1) - 8;
                            }
                        }

                        // The player's rank is baseRank + 9 at home and baseRank + 1 away; the
                        // slot receiving it becomes the player's slot, marked with -1 in
                        // heatRiders.
                        int playerRiderNo = baseRank + 9;
                        if (!playerFirst) {
                            playerRiderNo = baseRank + 1;
                        }
                        if (riderNo == playerRiderNo) {
                            playerGate = gate;
                            tableCells[3][gate] = playerName;
                            slotNames[gate] = playerName;
                            heatRiders[gate] = -1;
                            playerRider = rider;
                        } else {
                            if (activeFlags[gate]) {
                                tableCells[3][gate] = riderNames[rider];
                            }
                            slotNames[gate] = riderNames[rider];
                            heatRiders[gate] = rider;
                        }
                        if (activeFlags[gate]) {
                            tableCells[2][gate] = "" + riderNo;
                        }

                        gateRiderNumbers[gate] = riderNo;
                        // Slot labels read text 84 followed by a letter, with slots 0 to 3 shown
                        // as A to D.
                        tableCells[0][gate] = getText(84) + " " + (char) (gate + 65);
                        gateSkills[gate] = riderSkills[rider];

                        slotTeams[gate] = owner;
                        tableCells[1][gate] = "" + helmet + " ";
                        order[gate] = helmet;
                    }
                    if (playerInHeat) {
                        break;
                    }
                    settleHeat(false);
                    heatIndex++;
                }

                // After the thirteen fixed deals come the two closing deals, whose cards are
                // chosen here by strength and not read from the table.
                if (heatIndex >= 13) {

                    if (!pendingFinish && heatIndex == 13) {
                        // Five cards per side: the player's team ranks 0 to 4 with the player's
                        // own rank replaced by -1, and the opponent's ranks 0 to 4.
                        int[] ownRiders = new int[5];
                        int[] rivalRiders = new int[5];

                        int playerTeamPos = 0;
                        int rivalTeamPos = 0;
                        for (int p = 0; p < TEAM_IDS.length; p++) {
                            if (TEAM_IDS[p] == TEAM_TRACKS[playerTeam]) {
                                playerTeamPos = p;
                            }
                            if (TEAM_IDS[p] == TEAM_TRACKS[opponentTeam]) {
                                rivalTeamPos = p;
                            }
                        }

                        for (int i = 0; i < ownRiders.length; i++) {
                            int ownRider = playerTeamPos * 8 + i;
                            int rivalRider = rivalTeamPos * 8 + i;
                            if (i == baseRank) {
                                ownRiders[i] = -1;
                            } else {
                                ownRiders[i] = ownRider;
                            }
                            rivalRiders[i] = rivalRider;
                        }

                        int lastHeatPos = -1;
                        int lastHeatPick = -1;

                        boolean[] ownFree = new boolean[5];
                        boolean[] rivalFree = new boolean[5];

                        for (int i = 0; i < ownFree.length; i++) {
                            ownFree[i] = true;
                            rivalFree[i] = true;
                        }

                        // pick the strongest remaining card of each side for every slot
                        for (int i = 0; i < 4; i++) {
                            int bestPoints = -1;
                            boolean ownSide = false;

                            // For slot pick i, the player's side supplies i 2 and 3 at home and i
                            // 0 and 1 away. A -1 entry is valued by the player's own card points,
                            // and each chosen card is marked used.
                            for (int pos = 0; pos < 5; pos++) {
                                if (playerFirst) {
                                    if (i >= 2) {
                                        ownSide = true;
                                    } else {
                                        ownSide = false;
                                    }
                                } else if (i < 2) {
                                    ownSide = true;
                                } else {
                                    ownSide = false;
                                }
                                if (ownSide) {
                                    if (ownFree[pos]) {
                                        if (ownRiders[pos] == -1) {
                                            if (bestPoints < riderPoints[playerRider]) {
                                                lastHeatPos = pos;
                                                bestPoints = riderPoints[playerRider];
                                                lastHeatPick = -1;
                                            }
                                        } else if (bestPoints < riderPoints[ownRiders[pos]]) {
                                            lastHeatPos = pos;
                                            bestPoints = riderPoints[ownRiders[pos]];
                                            lastHeatPick = ownRiders[pos];
                                        }
                                    }
                                } else if (rivalFree[pos] && bestPoints < riderPoints[rivalRiders[pos]]) {
                                    lastHeatPos = pos;
                                    bestPoints = riderPoints[rivalRiders[pos]];
                                    lastHeatPick = rivalRiders[pos];
                                }
                            }

                            if (ownSide) {
                                ownFree[lastHeatPos] = false;
                            } else {
                                rivalFree[lastHeatPos] = false;
                            }

                            // This first pass fills the deal played last (rows 56 to 59,
                            // lastHeatRiders); the second pass fills the deal played at heatIndex 13
                            // (rows 52 to 55, heatRiders) from the cards left over.
                            byte gate = HEAT_PROGRAMME[i + 56][gateColumn];
                            byte helmet = HEAT_PROGRAMME[i + 56][2];
                            lastHeatRiders[gate] = lastHeatPick;
                            heat15Helmets[gate] = helmet;
                        }

                        int nextHeatPos = -1;
                        int nextHeatPick = -1;
                        for (int i = 0; i < 4; i++) {
                            int bestPoints = -1;
                            boolean ownSide = false;

                            for (int pos = 0; pos < 5; pos++) {
                                if (playerFirst) {
                                    if (i >= 2) {
                                        ownSide = true;
                                    } else {
                                        ownSide = false;
                                    }
                                } else if (i < 2) {
                                    ownSide = true;
                                } else {
                                    ownSide = false;
                                }
                                if (ownSide) {
                                    if (ownFree[pos]) {
                                        if (ownRiders[pos] == -1) {
                                            if (bestPoints < riderPoints[playerRider]) {
                                                nextHeatPos = pos;
                                                bestPoints = riderPoints[playerRider];
                                                nextHeatPick = -1;
                                            }
                                        } else if (bestPoints < riderPoints[ownRiders[pos]]) {
                                            nextHeatPos = pos;
                                            bestPoints = riderPoints[ownRiders[pos]];
                                            nextHeatPick = ownRiders[pos];
                                        }
                                    }
                                } else if (rivalFree[pos] && bestPoints < riderPoints[rivalRiders[pos]]) {
                                    nextHeatPos = pos;
                                    bestPoints = riderPoints[rivalRiders[pos]];
                                    nextHeatPick = rivalRiders[pos];
                                }
                            }

                            if (ownSide) {
                                ownFree[nextHeatPos] = false;
                            } else {
                                rivalFree[nextHeatPos] = false;
                            }

                            byte gate = HEAT_PROGRAMME[i + 52][gateColumn];
                            byte helmet = HEAT_PROGRAMME[i + 52][2];
                            heatRiders[gate] = nextHeatPick;
                            heat14Helmets[gate] = helmet;
                        }
                    }
                    // A -1 entry is the player's slot, so the playerGate moves there and heatIndex stays
                    // at 13 until the player has played that deal.
                    if (heatIndex == 13) {

                        clearItems(tableCells);
                        boolean awaitingPlayer = false;
                        for (int gate = 0; gate < heatRiders.length; gate++) {

                            if (heatRiders[gate] != -1) {

                                gateSkills[gate] = riderSkills[heatRiders[gate]];

                                if (activeFlags[gate]) {
                                    tableCells[3][gate] = riderNames[heatRiders[gate]];
                                }

                                slotNames[gate] = riderNames[heatRiders[gate]];

                                int playerTeamPos = -1;
                                for (int i = 0; i < TEAM_TRACKS.length; i++) {
                                    if (TEAM_IDS[i] == TEAM_TRACKS[playerTeam]) {
                                        playerTeamPos = i;
                                        break;
                                    }
                                }

                                // The price is 9 + rank for the home team's cards and 1 + rank for
                                // the away team's. For example, card 19 with player position 2 at
                                // home gives 9 + 3 = 12.
                                boolean homeRider = playerFirst ? heatRiders[gate] / 8 == playerTeamPos : heatRiders[gate] / 8 != playerTeamPos;

                                gateRiderNumbers[gate] = (homeRider ? 9 : 1) + heatRiders[gate] % 8;

                                if (activeFlags[gate]) {
                                    tableCells[2][gate] = "" + ((homeRider ? 9 : 1) + heatRiders[gate] % 8);
                                }
                                slotTeams[gate] = heatRiders[gate] / 8 == playerTeamPos ? playerTeam : opponentTeam;

                            } else {
                                awaitingPlayer = true;
                                playerGate = gate;
                                tableCells[3][gate] = playerName;
                                slotNames[gate] = playerName;
                                gateSkills[gate] = riderSkills[playerRider];

                                if (playerFirst) {
                                    gateRiderNumbers[gate] = baseRank + 9;
                                    tableCells[2][gate] = "" + (baseRank + 9);
                                } else {
                                    gateRiderNumbers[gate] = baseRank + 1;
                                    tableCells[2][gate] = "" + (baseRank + 1);
                                }

                                slotTeams[gate] = playerTeam;
                            }

                            tableCells[1][gate] = "" + heat14Helmets[gate] + " ";

                            order[gate] = heat14Helmets[gate];
                            tableCells[0][gate] = getText(84) + " " + (char) (gate + 65);
                        }

                        if (!awaitingPlayer) {
                            settleHeat(false);
                            heatIndex++;
                        }
                    }
                    // Final deal. Once every slot holds a card, the match ends on the result
                    // screen; otherwise it waits for the player's turn with weight -1 in the
                    // player's slot.
                    if (heatIndex == 14) {
                        clearItems(tableCells);
                        boolean awaitingPlayer = false;
                        for (int gate = 0; gate < lastHeatRiders.length; gate++) {
                            if (lastHeatRiders[gate] != -1) {

                                gateSkills[gate] = riderSkills[lastHeatRiders[gate]];

                                if (activeFlags[gate]) {
                                    tableCells[3][gate] = riderNames[lastHeatRiders[gate]];
                                }

                                slotNames[gate] = riderNames[lastHeatRiders[gate]];

                                int playerTeamPos = -1;
                                for (int i = 0; i < TEAM_TRACKS.length; i++) {
                                    if (TEAM_IDS[i] == TEAM_TRACKS[playerTeam]) {
                                        playerTeamPos = i;
                                        break;
                                    }
                                }
                                boolean homeRider = playerFirst ? lastHeatRiders[gate] / 8 == playerTeamPos : lastHeatRiders[gate] / 8 != playerTeamPos;

                                gateRiderNumbers[gate] = (homeRider ? 9 : 1) + lastHeatRiders[gate] % 8;

                                if (activeFlags[gate]) {
                                    tableCells[2][gate] = "" + ((homeRider ? 9 : 1) + lastHeatRiders[gate] % 8);
                                }

                                slotTeams[gate] = lastHeatRiders[gate] / 8 == playerTeamPos ? playerTeam : opponentTeam;

                            } else {
                                awaitingPlayer = true;
                                playerGate = gate;
                                tableCells[3][gate] = playerName;
                                slotNames[gate] = playerName;
                                gateSkills[gate] = -1;
                                gateRiderNumbers[gate] = baseRank + (playerFirst ? 9 : 1);
                                tableCells[2][gate] = "" + (baseRank + (playerFirst ? 9 : 1));
                                slotTeams[gate] = playerTeam;
                            }

                            tableCells[0][gate] = getText(84) + " " + (char) (gate + 65);
                            tableCells[1][gate] = "" + heat15Helmets[gate] + " ";

                            order[gate] = heat15Helmets[gate];
                        }

                        if (!awaitingPlayer) {
                            settleHeat(false);
                            switchScreen(58);
                            return;
                        }
                    }
                }

                int playerTeamPos = 0;
                int rivalTeamPos = 0;

                for (int i = 0; i < TEAM_IDS.length; i++) {
                    if (TEAM_TRACKS[playerTeam] == TEAM_IDS[i]) {
                        playerTeamPos = i;
                    }
                    if (TEAM_TRACKS[opponentTeam] == TEAM_IDS[i]) {
                        rivalTeamPos = i;
                    }
                }

                int homePos = playerFirst ? playerTeamPos : rivalTeamPos;
                int awayPos = playerFirst ? rivalTeamPos : playerTeamPos;

                // Scoreboard rows: home name, away name, home score, away score.
                menuItems = new String[4];
                menuItems[0] = getText(homePos + 75);
                menuItems[1] = getText(awayPos + 75);
                menuItems[2] = "" + (playerFirst ? playerScore : rivalScore);
                menuItems[3] = "" + (playerFirst ? rivalScore : playerScore);

                trackId = homeTracks[homePos];
                int[] colorOrder = {1, 6, 3, 7, 5, 4, 2, 0};

                // Order values 0 and 1 belong to the player's side at home, and 2 and 3 when away.
                // For example, team 2 maps through colorOrder to emptyCharArray[3].
                for (int i = 0; i < order.length; i++) {
                    int team;
                    if ((order[i] != 0 && order[i] != 1 || !playerFirst) && (order[i] != 2 && order[i] != 3 || playerFirst)) {
                        team = opponentTeam;
                    } else {
                        team = playerTeam;
                    }
                    racerColors[i] = RaceView.emptyCharArray[colorOrder[team & 7] & 7];
                }
                gateSkills[playerGate] = averageSkill;
                panel.startRound(raceMode, trackId, playerGate, itemWear, itemLevels, order, racerColors, gateSkills, raceMode == 4, activeFlags, startBehind);
            } else {// story mode

                for (int i = 0; i < activeFlags.length; i++) {
                    activeFlags[i] = true;
                }

                // Story table rows: slot label, slot number, and name.
                tableCells = new String[3][4];

                clearItems(tableCells);

                menuItems = wrapLabel(33 + TRACK_IDS[selectedEntry], 8000, 8);
                trackId = TRACK_IDS[selectedEntry];

                for (int i = 0; i < order.length; i++) {
                    order[i] = i;
                }

                int ownGate = random(4 + frameCounter) % 4;

                highlightRow = ownGate;

                // With no name entered, text 123 stands in for the player's name.
                if (playerName == "") {
                    tableCells[2][ownGate] = getText(123);
                    slotNames[ownGate] = getText(123);
                } else {
                    tableCells[2][ownGate] = playerName;
                    slotNames[ownGate] = playerName;
                }
                heatRiders[ownGate] = -1;
                tableCells[1][ownGate] = "" + ownGate + " ";
                gateSkills[ownGate] = -1;
                tableCells[0][ownGate] = getText(84) + " " + (char) (ownGate + 65);

                playerGate = ownGate;

                // three random opponents in the remaining slots
                int rival1Rider = random(64);
                int rival1Gate;
                while ((rival1Gate = random(4)) == ownGate) {
                }

                heatRiders[rival1Gate] = rival1Rider;

                tableCells[2][rival1Gate] = riderNames[rival1Rider];
                slotNames[rival1Gate] = riderNames[rival1Rider];
                tableCells[1][rival1Gate] = "" + rival1Gate + " ";
                gateSkills[rival1Gate] = riderSkills[rival1Rider];
                tableCells[0][rival1Gate] = getText(84) + " " + (char) (rival1Gate + 65);

                int rival2Rider;
                while ((rival2Rider = random(64)) == rival1Rider) {
                }
                int rival2Gate;
                while ((rival2Gate = random(4)) == rival1Gate || rival2Gate == ownGate) {
                }

                heatRiders[rival2Gate] = rival2Rider;

                tableCells[2][rival2Gate] = riderNames[rival2Rider];
                slotNames[rival2Gate] = riderNames[rival2Rider];
                tableCells[1][rival2Gate] = "" + rival2Gate + " ";
                gateSkills[rival2Gate] = riderSkills[rival2Rider];
                tableCells[0][rival2Gate] = getText(84) + " " + (char) (rival2Gate + 65);

                int rival3Gate = 0;
                int rival3Rider;
                while ((rival3Rider = random(64)) == rival1Rider || rival3Rider == rival2Rider) {
                }
                // With three slots taken, this takes the one index from 0 to 3 that is still free.
                for (; rival3Gate < 4 && (rival3Gate == ownGate || rival3Gate == rival1Gate || rival3Gate == rival2Gate); rival3Gate++) {
                }

                heatRiders[rival3Gate] = rival3Rider;

                tableCells[2][rival3Gate] = riderNames[rival3Rider];
                slotNames[rival3Gate] = riderNames[rival3Rider];
                tableCells[1][rival3Gate] = "" + rival3Gate + " ";
                gateSkills[rival3Gate] = riderSkills[rival3Rider];
                tableCells[0][rival3Gate] = getText(84) + " " + (char) (rival3Gate + 65);

                // Four consecutive values modulo 8 from a random start; for example, a start of 6
                // gives 6, 7, 0, 1.
                int firstColor = random(431) & 7;
                for (int i = 0; i < racerColors.length; i++) {
                    racerColors[i] = firstColor + i & 7;
                }
                gateSkills[playerGate] = averageSkill;
                panel.startRound(raceMode, trackId, playerGate, itemWear, itemLevels, order, racerColors, gateSkills, raceMode == 4, activeFlags, startBehind);
            }

            resetTable();

            // Every race then loads stages 0 to 9; only non-quick modes set the extra label 66.
            if (raceMode != 1 && raceMode != 0) {
                setLabels(-1, -1, 66, false);
            }
            for (int stage = 0; stage < 10; stage++) {
                panel.loadStage(stage);
            }

        } else if (this.currentScreen == 4) {
            bar = new TextScroller(this);

            loadFonts();

        } else if (this.currentScreen == 3) {// language choice

            // Only indexes 0 to 3 and 5 are counted, since screen 2 always clears 4 and 6.
            int langCount = 0;
            if (langCodes[0] != null) {
                langCount++;
            }
            if (langCodes[1] != null) {
                langCount++;
            }
            if (langCodes[2] != null) {
                langCount++;
            }
            if (langCodes[3] != null) {
                langCount++;
            }
            if (langCodes[5] != null) {
                langCount++;
            }

            // With fewer than two languages there is no choice: the last available index is stored
            // as chosen (key 1 = 1, key 2 = index), its messages are loaded, and the menu is
            // skipped.
            if (langCount < 2) {
                currentLevel = 0;
                for (int i = 0; i < langCodes.length; i++) {
                    if (langCodes[i] != null) {
                        currentLevel = i;
                    }
                }
                savedLanguage = currentLevel;

                storeValue(1, 1);
                storeValue(2, currentLevel);
                saveRecords();

                loadMessages(false);

                switchScreen(6);
                return;
            }

            // Key 1 equal to 1 means a language was chosen before, so the menu gets the background
            // and a second label.
            if (getRecord(1) == 1) {
                backgroundImage = loadImage("BG");
                setLabels(3, 5, -1, false);
            } else {
                setLabels(3, -1, -1, false);
            }
            String[] menuChoices = new String[langCount];
            int row = 0;

            // Rows follow langCodes order, and commandKeys keeps the langCodes index of each row
            // for when it is picked.
            if (langCodes[0] != null) {
                commandKeys[0] = 0;
                row++;
                menuChoices[0] = languageLabels[0];
            }
            if (langCodes[1] != null) {
                commandKeys[row] = 1;
                menuChoices[row++] = languageLabels[4];
            }
            if (langCodes[2] != null) {
                commandKeys[row] = 2;
                menuChoices[row++] = languageLabels[8];
            }
            if (langCodes[3] != null) {
                commandKeys[row] = 3;
                menuChoices[row++] = languageLabels[12];
            }
            if (langCodes[5] != null) {
                commandKeys[row] = 5;
                menuChoices[row] = languageLabels[20];
            }

            configure(margin, 0, width - (margin << 1), height, menuChoices, 4, 0, 0, alignment, 1, returnScreen, 0, false);
        } else if (this.currentScreen == 2) {

            selectAltPressed = false;
            selectPressed = false;

            // keep only the languages listed in the application descriptor
            String langList;
            // A language missing from the C2M-LangList property is dropped, except that index 0
            // also stays if "en-US" is listed.
            if ((langList = midlet.getAppProperty("C2M-LangList")) != null && langList.length() != 0) {
                for (int i = 0; i < langCodes.length; i++) {
                    if (langList.indexOf(langCodes[i]) == -1 && (i > 0 || langList.indexOf("en-US") == -1)) {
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
            backgroundImage = loadImage("L1");
            if (backgroundImage == null) {
                switchScreen(4);
            }
        } else if (this.currentScreen == 1) {

            // Without the "LC2M" image this screen is skipped in favour of screen 2.
            backgroundImage = loadImage("LC2M");

            if (backgroundImage == null) {
                switchScreen(2);
            }
        } else if (this.currentScreen == 6) {

            String[] menuChoices = new String[2];
            menuChoices[0] = getText(1);
            commandKeys[0] = 1;

            menuChoices[1] = getText(2);
            commandKeys[1] = 2;

            configure(0, 0, width, height, menuChoices, 4, 0, 0, alignment, 1, 0, 0, false);

            // A stored 0 in key 3 means no mode has been saved yet, so mode 1 is stored as the
            // default.
            if (getRecord(3) == 0) {
                mode = 1;
                storeValue(3, mode);
            } else {
                mode = getRecord(3);
            }

            bar = new TextScroller(this);

            // The intro text starts three fontHeights above the screen top and spans the whole
            // width apart from one pixel on each side.
            bar.configure(getText(0), 1, -(fontHeight << 1) - fontHeight, width - 2, height, 0, 0, 1, 0, -1);
            setLabels(3, -1, -1, false);

        } else if (this.currentScreen == 5) {
            backgroundImage = loadImage("LOG");
            iconImage = loadImage("LOG");

        } else if (this.currentScreen == 8) {// main menu

            menuIndex = defaultIndex;
            returnScreen = 8;
            playSound(0);

            // There are always six entries, plus one unless hasExtraOption, plus one more when
            // hasBuyUrl holds; for example, 8 with hasExtraOption false and the flag set.
            int count = 0;
            count++;
            if (!hasExtraOption) {
                count++;
            }
            count++;
            count++;
            count++;
            count++;

            boolean test = hasBuyUrl();
            if (test) {
                count++;
            }
            count++;

            String[] menuLabels = new String[count];
            int index = 0;

            menuLabels[0] = getText(29);
            index++;
            commandKeys[0] = 33;

            if (!hasExtraOption) {
                menuLabels[1] = getText(30);
                index++;
                commandKeys[1] = 34;
            }

            menuLabels[index] = getText(185);
            commandKeys[index++] = 66;

            menuLabels[index] = getText(10);
            commandKeys[index++] = 9;

            menuLabels[index] = getText(15);
            commandKeys[index++] = 15;

            menuLabels[index] = getText(16);
            commandKeys[index++] = 13;

            if (test) {
                menuLabels[index] = getLabel();
                commandKeys[index++] = 72;
            }

            menuLabels[index] = getText(4);
            commandKeys[index] = 22;

            int menuTop;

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
                menuTop = gap + (headerImage.getHeight() + 2 + (hasExtraOption ? fontHeight : 0) + (fontHeight >> 1));
            } else {
                menuTop = 5 + (2 + (hasExtraOption ? fontHeight : 0) + (fontHeight >> 1));
            }

            configure(margin >> 1, menuTop, width - margin, height - barHeight - menuTop, menuLabels, 4, 0, 0, alignment, 1, menuIndex, 0, true);

            setLabels(3, -1, -1, true);

        } else if (this.currentScreen == 66) {

            int index = 0;

            // The previous selection is restored from menuIndex unless this submenu was entered
            // from the main menu.
            menuIndex = 0;
            if (returnScreen != 8) {
                menuIndex = defaultIndex;
            }

            if (this.currentScreen == 66) {
                index++;
                index++;
                index++;
            }

            String[] menuLabels = new String[index];

            if (this.currentScreen == 66) {
                menuLabels[0] = getText(31);
                commandKeys[0] = 35;

                menuLabels[1] = getText(174);
                commandKeys[1] = 60;

                menuLabels[2] = getText(9);
                commandKeys[2] = 21;
            }
            configure(margin >> 1, headerHeight, width - margin, height - barHeight - headerHeight, menuLabels, 4, 0, 0, alignment, 1, menuIndex, 0, true);
            setLabels(3, 5, -1, true);

        } else if (this.currentScreen != 31 && this.currentScreen != 32 && this.currentScreen != 33 && this.currentScreen != 44 && this.currentScreen != 45 && this.currentScreen != 46) {
            // Screen 36 starts a race directly with every slot active, using the round data
            // already in the fields; its title is text 99 + raceMode - 7, so mode 8 shows text 100.
            if (this.currentScreen == 36) {
                closing = true;
                if (panel == null) {
                    panel = new RaceView(this);
                }
                for (int i = 0; i < activeFlags.length; i++) {
                    activeFlags[i] = true;
                }
                panel.startRound(raceMode, trackId, playerGate, itemWear, itemLevels, order, racerColors, gateSkills, raceMode == 4, activeFlags, startBehind);
                for (int i = 0; i < 10; i++) {
                    panel.loadStage(i);
                }
                messageText = getText(99 + raceMode - 7);
                setLabels(3, 109, -1, false);
            } else {
                initScreen();
            }
        } else {

            // Versus and character-selection screens (31 to 33 and 44 to 46); they reset the
            // unlocked and achievement texts of the previous match.
            iconImage = loadImage("LO");

            trackLocked = false;
            unlockedText = "";
            achievementText = "";
            itemSpacing = lineHeight << 2;
            int yRoom = 0;

            if (this.currentScreen == 44 || this.currentScreen == 46) {
                prize = -1;
            }

            if (this.currentScreen == 45) {
                playerImage = loadImage("VS");

                // The home side goes first, so homeTeam is whichever team is home.
                int homeTeam = playerTeam;
                int awayTeam = opponentTeam;

                if (!playerFirst) {
                    homeTeam = opponentTeam;
                    awayTeam = playerTeam;
                }

                for (int i = 0; i < TEAM_IDS.length; i++) {
                    if (TEAM_IDS[i] == TEAM_TRACKS[homeTeam]) {
                        menuIndex = i;
                    }
                }

                menuItems = new String[1];
                wrappedLines = new String[1];

                int homePos = 0;
                int awayPos = 0;
                for (int i = 0; i < TEAM_IDS.length; i++) {
                    if (TEAM_TRACKS[homeTeam] == TEAM_IDS[i]) {
                        homePos = i;
                    }
                    if (TEAM_TRACKS[awayTeam] == TEAM_IDS[i]) {
                        awayPos = i;
                    }
                }

                menuItems[0] = getText(homePos + 75);
                wrappedLines[0] = getText(awayPos + 75);

                iconImage = loadImage("TS");

                // A match already part-dealt skips the versus screen and resumes dealing on screen
                // 37.
                if (heatIndex > 0) {
                    playSound(1);
                    switchScreen(37);
                    return;
                }

                playerExclusions = 0;

            } else {

                // Story selection shows the character at selectedEntry; if that character is not
                // unlocked, its description is replaced by text 150.
                menuIndex = selectedEntry;
                trackLocked = !trackUnlocked[TRACK_IDS[menuIndex]];
                menuItems = wrapLabel(33 + TRACK_IDS[menuIndex], 8000, 8);

                if (trackLocked) {
                    menuItems[2] = getText(150);
                }

                if (iconImage != null) {
                    yRoom = iconImage.getHeight();
                }
            }

            // Label part 2 goes into the scroller and part 1 becomes the title, except in modes 4
            // and 6.
            if (raceMode != 4 && raceMode != 6) {
                bar.configure(menuItems[2], margin, headerHeight + barHeight + itemSpacing + lineHeight + yRoom, width - (margin << 1),
                        height - (barHeight << 1) - itemSpacing - headerHeight - lineHeight - (lineHeight >> 1) - yRoom, 16, 0, 1, 0, -1);
            }

            if (raceMode != 4 && raceMode != 6) {
                messageText = menuItems[1];
            }

            // The name is re-wrapped to the screen width, so menuItems now holds display lines
            // instead of label parts.
            if (this.currentScreen != 45) {
                menuItems = wrapText(menuItems[0], width - (margin << 1), 16, 0);
            }

            // A locked character gets no left label, so it cannot be confirmed.
            if (trackLocked) {
                setLabels(-1, 5, -1, true);
            } else {
                setLabels(3, 5, -1, true);
            }
        }

        // Reached only by the last screen actually built; the branches that redirect returned
        // earlier.
        running = true;
    }

    /*
     * Prepares the screen held in the inherited screen field whenever it is entered. It loads images,
     * wraps texts into scrollers or option menus, fills the table in tableCells and chooses the soft-key
     * labels. Results of a finished hand arrive in finishOrder, activeFlags and eliminatedSlots. They
     * are folded into per-player points, team scores and comma-joined result strings, and the league
     * path later ranks groupPoints and groupDiff into a standings grid. Achievement flags, unlocked
     * modes, the streak and the bonus totals are written with storeValue followed by commit. Some
     * branches pass control on with switchScreen or changeState and return early.
     */

    /**
     * Runs the setup for the current screen value: at most one branch of the separate if chains
     * matches, and every path that does not return early ends by setting redraw so the new content
     * is painted.
     */
    private void initScreen()
    {
        if (currentScreen == 48)
        {
            // Runs before the loop below, so every seat ends up active whatever resetTable leaves in
            // activeFlags.
            resetTable();
            for (int i = 0; i < activeFlags.length; i++)
            {
                activeFlags[i] = true;
            }
            if (originScreen == 45)
            {
                playerExclusions = 0;
                // Five columns (rank, name, trophies, points, difference) by nine rows: row 0
                // holds the headers, rows 1 to 8 one team each.
                tableCells = new String[5][9];
                clearItems(tableCells);
                // order[rank] receives the team number placed at that rank; orderedPoints and
                // orderedDiff hold its values in the same order.
                int[] order = new int[8];
                String bestName = "{{{{{{{{{{{{{{{{{{{{{{{{"; // sorts after every name
                boolean[] available = new boolean[8];
                int[] orderedPoints = new int[8];
                int[] orderedDiff = new int[8];
                int bestTeam = 0;
                int bestPoints = 0;
                int bestDiff = 0;
                for (int k = 0; k < available.length; k++)
                {
                    available[k] = true;
                }
                // sort teams by points and difference, or by name outside a tournament
                for (int rank = 0; rank < order.length; rank++)
                {
                    // Selection sort: each rank resets the best values and scans the teams still
                    // available. In a tournament, more points win and equal points fall to the
                    // larger difference; a full tie keeps the team met first, which in this
                    // descending scan is the higher team number. Example: teams 5 and 2 both at 6
                    // points with differences 4 and 3: team 5 is seen first and kept, since 3 is
                    // not greater than 4.
                    if (matchNumber > 0)
                    {
                        bestPoints = -1;
                        bestDiff = -1;
                    }
                    else
                    {
                        // Reset per rank so any real name compares lower on the first candidate;
                        // compareTo orders names by character code.
                        bestName = "{{{{{{{{{{{{{{{{{{{{{{{{{{";
                    }
                    // Teams are scanned from 7 down to 0, which decides ties in both sort modes.
                    for (int team = available.length - 1; team > -1; team--)
                    {
                        if (matchNumber > 0)
                        {
                            if (available[team])
                            {
                                if (groupPoints[team] > bestPoints)
                                {
                                    bestPoints = groupPoints[team];
                                    bestDiff = groupDiff[team];
                                    bestTeam = team;
                                }
                                else if (groupPoints[team] == bestPoints && groupDiff[team] > bestDiff)
                                {
                                    bestPoints = groupPoints[team];
                                    bestDiff = groupDiff[team];
                                    bestTeam = team;
                                }
                            }
                        }
                        else
                        {
                            String name = "";
                            if (available[team])
                            {
                                // Names follow each team's position in TEAM_IDS, not its
                                // team number, so both arrays are needed to get the text.
                                for (int k = 0; k < TEAM_IDS.length; k++)
                                {
                                    if (TEAM_TRACKS[team] == TEAM_IDS[k])
                                    {
                                        name = getText(k + 75);
                                        break;
                                    }
                                }
                                if (name.compareTo(bestName) < 0)
                                {
                                    bestTeam = team;
                                    bestName = name;
                                }
                            }
                        }
                    }
                    // Marking the pick unavailable ensures each of the eight ranks gets a
                    // different team.
                    available[bestTeam] = false;
                    order[rank] = bestTeam;
                    orderedPoints[rank] = groupPoints[bestTeam];
                    orderedDiff[rank] = groupDiff[bestTeam];
                }
                tableCells[0][0] = "";
                tableCells[1][0] = "";
                tableCells[2][0] = getText(192);
                tableCells[3][0] = getText(193);
                tableCells[4][0] = getText(194);
                // Row r shows rank r - 1; the while loop walks TEAM_IDS until it meets the
                // ranked team's id, fills the name and trophy cells, then leaves with break.
                for (int row = 1; row < tableCells[0].length; row++)
                {
                    int rank = row - 1;
                    int k = 0;
                    while (k < TEAM_IDS.length)
                    {
                        if (TEAM_IDS[k] != TEAM_TRACKS[order[rank]])
                        {
                            k++;
                            continue;
                        }
                        // In a tournament, the first time a team is placed at rank 0 while flag 7
                        // is unset, the flag is set, the first line of its text is appended to
                        // achievementText, and all flags are stored at once.
                        if (rank == 0 && !achievements[7] && matchNumber > 0)
                        {
                            achievements[7] = true;
                            achievementText = achievementText + wrapText(getText(172), 8000, 16, 0)[0] + "\\N";
                            // Flag j sets bit j, so flags 0 and 7 together give 1 + 128 = 129.
                            int flags = 0;
                            for (int j = 0; j < achievements.length; j++)
                            {
                                if (achievements[j])
                                {
                                    flags |= 1 << j;
                                }
                            }
                            storeValue(265, flags);
                            saveRecords();
                        }
                        // Finds the human's team position; the loop has no break, so the last
                        // matching entry wins.
                        int ownPosition = 0;
                        for (int j = 0; j < TEAM_IDS.length; j++)
                        {
                            if (TEAM_TRACKS[playerTeam] == TEAM_IDS[j])
                            {
                                ownPosition = j;
                            }
                        }
                        // For the human's team row, highlightRow is the row plus 3 and focusIndex
                        // one row above it, clamped at 0. Example: row 5 gives highlightRow 8 and
                        // focusIndex 4; row 1 gives 4 and 0.
                        if (k == ownPosition)
                        {
                            highlightRow = row + 3;
                            if (highlightRow - 3 > 1)
                            {
                                focusIndex = highlightRow - 3 - 1;
                            }
                            else
                            {
                                focusIndex = 0;
                            }
                        }
                        tableCells[1][row] = getText(k + 75);
                        tableCells[2][row] = "" + counters[order[rank]];
                        break;
                    }
                    // These cells are written after the search even when no id matched, so rank,
                    // points and difference are always filled.
                    tableCells[0][row] = "" + (rank + 1) + ".";
                    tableCells[3][row] = "" + orderedPoints[rank];
                    // A plus sign is added only to positive differences: 4 shows as +4, -2 as -2
                    // and 0 as 0.
                    tableCells[4][row] = "" + (orderedDiff[rank] > 0 ? "+" : "") + orderedDiff[rank];
                }
                // From here on, raceMode 4 selects the league paths in screen 16 and the podium in
                // screen 54.
                raceMode = 4;
            }
            setLabels(3, 5, -1, true);
        }
        else if (currentScreen == 54)
        {
            backgroundImage = loadImage("BG");
            iconImage = loadImage("CU1");
            playerImage = loadImage("TH1");
            setLabels(3, -1, -1, true);
            menuItems = new String[3];
            // In raceMode 4 the three podium names are chosen from grid; any other mode
            // shows fixed text in all three places.
            if (raceMode == 4)
            {
                // podium holds the first three places; places 0 and 1 may only come from groups 0
                // and 1, place 2 only from groups 2 and 3.
                int[] podium = new int[3];
                boolean[] available = new boolean[4];
                int bestTeam = 0;
                int bestGroup = 0;
                for (int k = 0; k < available.length; k++)
                {
                    available[k] = true;
                }
                for (int place = 0; place < podium.length; place++)
                {
                    // Starting at -10000 lets the first eligible result win the first comparison.
                    // A higher result in the first four columns of a group's row wins outright,
                    // and an equal result wins when the group's team has more stagePoints. Example:
                    // group 1 best 7 and group 0 best 9: the scan meets group 1 first, then group
                    // 0 replaces it because 9 is greater.
                    int bestResult = -10000;
                    int bestDiff = -10000;
                    int bestPoints = -10000;
                    for (int group = available.length - 1; group > -1; group--)
                    {
                        if (available[group])
                        {
                            int team = semiTeams[group];
                            for (int k = 0; k < available.length; k++)
                            {
                                if (grid[group][k] > bestResult && (place < 2 ? group < 2 : group >= 2))
                                {
                                    bestResult = grid[group][k];
                                    bestPoints = stagePoints[team];
                                    bestDiff = stageDiff[team];
                                    bestTeam = team;
                                    bestGroup = group;
                                }
                                else if (grid[group][k] == bestResult && stagePoints[team] > bestPoints
                                         && (place < 2 ? group < 2 : group >= 2))
                                {
                                    bestResult = grid[group][k];
                                    bestPoints = stagePoints[team];
                                    bestDiff = stageDiff[team];
                                    bestTeam = team;
                                    bestGroup = group;
                                }
                                else if (grid[group][k] == bestResult && stagePoints[team] == bestPoints
                                         && stageDiff[team] > bestDiff && (place < 2 ? group < 2 : group >= 2))
                                {
                                    bestResult = grid[group][k];
                                    bestPoints = stagePoints[team];
                                    bestDiff = stageDiff[team];
                                    bestTeam = team;
                                    bestGroup = group;
                                }
                                else if (grid[group][k] == bestResult && stagePoints[team] == bestPoints
                                         && stageDiff[team] >= bestDiff && (place < 2 ? group < 2 : group >= 2))
                                {
                                    bestResult = grid[group][k];
                                    bestPoints = stagePoints[team];
                                    bestDiff = stageDiff[team];
                                    bestTeam = team;
                                    bestGroup = group;
                                }
                            }
                        }
                    }
                    // The winning group leaves the pool, so the next place picks from the
                    // remaining groups.
                    available[bestGroup] = false;
                    podium[place] = bestTeam;
                    for (int k = 0; k < TEAM_IDS.length; k++)
                    {
                        if (TEAM_TRACKS[bestTeam] == TEAM_IDS[k])
                        {
                            // Only the first line of the wrapped team name is kept for the podium.
                            menuItems[place] = wrapLabel(k + 75, 8000, 8)[0];
                            break;
                        }
                    }
                    // own team won the cup
                    if (place == 0 && bestTeam == playerTeam)
                    {
                        // Unlocks mode 1 and stores all modes as bits; with modes 0 and 1 set, key
                        // 30 receives 1 + 2 = 3.
                        int trophyBits = 0;
                        trophiesWon[1] = true;
                        for (int j = 0; j < trophiesWon.length; j++)
                        {
                            if (trophiesWon[j])
                            {
                                trophyBits |= 1 << j;
                            }
                        }
                        storeValue(30, trophyBits);
                        // Flag 0 is granted and announced only once, on the first such win; all
                        // eight flags are then repacked and stored under key 265.
                        int achievementBits = 0;
                        for (int j = 0; j < achievements.length; j++)
                        {
                            if (j == 0 && !achievements[j])
                            {
                                achievements[j] = true;
                                achievementText = achievementText + wrapText(getText(165), 8000, 16, 0)[0] + "\\N";
                            }
                            if (achievements[j])
                            {
                                achievementBits |= 1 << j;
                            }
                        }
                        storeValue(265, achievementBits);
                        saveRecords();
                    }
                }
                // A fresh zeroed array replaces the results so a later visit does not rank old
                // values.
                grid = new int[8][8];
            }
            else
            {
                menuItems[0] = "ALEX K.";
                menuItems[1] = "ALEX K.";
                menuItems[2] = "ALEX K.";
            }
        }
        else if (currentScreen == 34)
        {
            // commandKeys[i] holds the command for menu item i, here 45 and 47; originScreen
            // records 34 so that later screens can check where they were opened from.
            String[] items = new String[2];
            items[0] = getText(68);
            commandKeys[0] = 45;
            items[1] = getText(70);
            commandKeys[1] = 47;
            originScreen = 34;
            // The box starts half a margin in and is screenWidth minus one margin wide, leaving
            // half a margin on each side; its height runs from headerHeight to the bottom bar.
            configure(margin >> 1, headerHeight, width - margin, height - barHeight - headerHeight, items, 4, 0, 0,
                        alignment, 1, returnScreen, 0, true);
            setLabels(3, 5, -1, true);
        }
        else if (currentScreen == 47)
        {
            prize = 0;
            shopItem = 0;
            menuItems = null;
            // The status text is wrapped into menuItems, and statusPage and statusOffset restart
            // at 0 before showItemPrice runs.
            menuItems = wrapText(getText(206), 8000, 0, 0);
            iconImage = loadImage("GA01");
            showItemPrice();
            setLabels(27, 5, -1, true);
        }
        else if (currentScreen == 38)
        {
            // Clears the setup state: team, cursors, typed length and sponsor index return to 0,
            // and every name character becomes a space, so entry starts blank.
            menuIndex = 0;
            playerTeam = 0;
            baseRank = 0;
            menuState = 0;
            cursorCol = 0;
            sponsorIndex = 0;
            for (int i = 0; i < inputBuffer.length; i++)
            {
                inputBuffer[i] = ' ';
            }
            // Four large lines plus 25 pixels: with lineHeight 12, itemSpacing is 25 + 48 = 73.
            itemSpacing = 25 + (lineHeight << 2);
            setLabels(3, 96, -1, true);
        }
        else if (currentScreen == 35)
        {
            // menuIndex 1 selects image TH1 and text 91.
            menuIndex = 1;
            iconImage = loadImage("TH" + menuIndex);
            itemSpacing = 25 + (lineHeight << 2);
            // Text starts below the top bar and the image, plus a quarter and an eighth of the
            // image height and one small line. Example: headerHeight 0, barHeight 20, image 40 high,
            // lineHeight 10: textY = 20 + 40 + 10 + 5 + 10 = 85. With screenHeight 320, textHeight
            // = 320 - 20 - 20 - 40 - 10 - 5 - 20 = 205.
            int textY = headerHeight + barHeight + iconImage.getHeight() + (iconImage.getHeight() >> 2)
                        + (iconImage.getHeight() >> 3) + fontHeight;
            int textHeight = height - barHeight - headerHeight - barHeight - iconImage.getHeight()
                             - (iconImage.getHeight() >> 2) - (iconImage.getHeight() >> 3) - (fontHeight << 1);
            // The scroller box is raised by half a large line and made one large line taller than
            // textHeight.
            bar.configure(getText(90 + menuIndex), margin, textY - (lineHeight >> 1),
                                   width - (margin << 1), textHeight + lineHeight, 16, 0, 1, 0, -1);
            setLabels(-1, 5, -1, true);
        }
        else if (currentScreen == 16)
        {
            // raceMode 0 shows an input form. raceMode 2 may stop early to settle an elimination
            // round. All other modes only change the labels before the result handling below.
            if (raceMode == 0)
            {
                menuIndex = 0;
                layoutEntryDefault(getText(raceMode == 2 ? 183 : 118), getText(1), getText(2), 37, 8, true, true, false);
            }
            else if (raceMode == 2)
            {
                currentScreen = 16;
                pendingFinish = false;
                setLabels(-1, -1, 66, false);
                // In an elimination round the human did not crash or abandon, lastOut becomes the
                // highest place marked in eliminatedSlots. pendingFinish is set unless that place
                // belongs to the human, and the method returns before building tables or calling
                // playSound. Example: places 2 and 3 eliminated give lastOut 3.
                if (riderExcluded && !playerFalseStart && !playerFell)
                {
                    int lastOut = -1;
                    for (int k = 0; k < finishOrder.length; k++)
                    {
                        if (eliminatedSlots[k] && lastOut < k)
                        {
                            lastOut = k;
                        }
                    }
                    if (finishOrder[lastOut] == playerGate)
                    {
                        pendingFinish = false;
                    }
                    else
                    {
                        pendingFinish = true;
                    }
                    running = true;
                    return;
                }
            }
            else
            {
                setLabels(-1, -1, 66, false);
            }
            // Modes 7 and up only set a message; above 9 the text depends on whether getRecord(57)
            // is zero.
            if (raceMode >= 7)
            {
                messageText = getText(103);
                if (raceMode > 9)
                {
                    messageText = getText(getRecord(57) == 0 ? 102 : 182);
                }
            }
            else
            {
                // In a live elimination round, the human's place is found in finishOrder. If that
                // place is not eliminated, pendingFinish is set, seats are thinned out and screen
                // 16 is entered again through switchScreen, returning here.
                if (riderExcluded && !playerFalseStart && !playerFell && !pendingFinish)
                {
                    if (rivalFalseStarter == -1)
                    {
                        settleHeat(true);
                    }
                    for (int k = 0; k < finishOrder.length; k++)
                    {
                        if (finishOrder[k] == playerGate)
                        {
                            if (!pendingFinish)
                            {
                                pendingFinish = !eliminatedSlots[k];
                                if (pendingFinish)
                                {
                                    // wasActive keeps the values from before this update, so a
                                    // seat already inactive stays inactive.
                                    boolean[] wasActive = new boolean[4];
                                    for (int slot = 0; slot < wasActive.length; slot++)
                                    {
                                        wasActive[slot] = activeFlags[slot];
                                    }
                                    // finishOrder maps place to seat, so for each seat the inner
                                    // loop finds its place and reads eliminatedSlots by place.
                                    // Example: finishOrder {2,0,3,1} with place 3 eliminated turns
                                    // seat 1 inactive.
                                    for (int slot = 0; slot < finishOrder.length; slot++)
                                    {
                                        for (int pos = 0; pos < finishOrder.length; pos++)
                                        {
                                            if (slot == finishOrder[pos])
                                            {
                                                activeFlags[slot] = !eliminatedSlots[pos] && wasActive[slot];
                                            }
                                        }
                                    }
                                    switchScreen(16);
                                    return;
                                }
                            }
                            break;
                        }
                    }
                }
                else if ((playerFalseStart || playerFell) && raceMode != 0)
                {
                    settleHeat(true);
                }
                // Result tables are built only when no finish is pending; otherwise control goes
                // straight to playSound(1).
                if (!pendingFinish)
                {
                    // Builds a grid with seat number, start number, name and points, one row per
                    // listed place, and adds 3 - place to the totals: 3, 2, 1 and 0 for places 0
                    // to 3.
                    if (raceMode == 4)
                    {
                        tableCells = new String[4][4];
                        roundOwnPoints = 0;
                        roundRivalPoints = 0;
                        resetTable();
                        clearItems(tableCells);
                        // Before round 14 the seats come from heatRiders; from round 14 on they
                        // come from lastHeatRiders, and the totals are then saved and
                        // bookMatchResult runs.
                        if (heatIndex < 14)
                        {
                            int row = 0;
                            // row advances once per place even when that place's seat is inactive,
                            // and the loop stops when it reaches the active count; with three
                            // active seats, only places 0 to 2 are visited.
                            int activeCount = 0;
                            for (int slot = 0; slot < finishOrder.length; slot++)
                            {
                                if (activeFlags[slot])
                                {
                                    activeCount++;
                                }
                            }
                            for (int place = 0; place < finishOrder.length; place++)
                            {
                                // Each seat is matched to this place through finishOrder; an entry
                                // of -1 is the human, whose row uses playerName and whose points go
                                // to playerRider.
                                for (int seat = 0; seat < heatRiders.length; seat++)
                                {
                                    if (heatRiders[seat] == -1)
                                    {
                                        // the human player
                                        if (finishOrder[place] == seat)
                                        {
                                            tableCells[2][row] = playerName;
                                            tableCells[1][row] = "" + gateRiderNumbers[seat];
                                            tableCells[0][row] = "" + order[seat] + " ";
                                            // finishTeams records the team at each place so the
                                            // next place can test whether a team mate finished
                                            // directly ahead.
                                            finishTeams[place] = slotTeams[seat];
                                            int ownPosition = -1;
                                            for (int k = 0; k < TEAM_IDS.length; k++)
                                            {
                                                if (TEAM_IDS[k] == TEAM_TRACKS[playerTeam])
                                                {
                                                    ownPosition = k;
                                                    break;
                                                }
                                            }
                                            // Any abandon, crash or elimination resets the streak
                                            // and stores it under key 267 at once.
                                            if (playerFell || playerFalseStart || riderExcluded)
                                            {
                                                streak = 0;
                                                storeValue(267, streak);
                                                saveRecords();
                                            }
                                            // The slot is the player index minus eight times the
                                            // team position: position 2 and player 19 give 19 - 16
                                            // = 3. ownResults has seven entries, so the slot must
                                            // fall in 0 to 6.
                                            int resultIndex = playerRider - (ownPosition << 3);
                                            // Abandon, crash and elimination append a text marker
                                            // instead of a number and score nothing; entries are
                                            // joined with commas, so three hands might read
                                            // 3,1,2*.
                                            if (playerFell)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(151);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(151);
                                                }
                                                tableCells[3][row] = getText(151);
                                            }
                                            else if (playerFalseStart)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(152);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(152);
                                                }
                                                tableCells[3][row] = getText(151) + "/" + getText(152);
                                            }
                                            else if (riderExcluded)
                                            {
                                                // Counts the human's eliminations; the count is
                                                // reset to 0 when screen 48 builds the table from
                                                // screen 45.
                                                playerExclusions++;
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(153);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(153);
                                                }
                                                tableCells[3][row] = getText(151);
                                            }
                                            else
                                            {
                                                // a star marks a finish right behind a team mate
                                                if (place > 0 && finishTeams[place - 1] == playerTeam && 3 - place != 0)
                                                {
                                                    playerBonus[resultIndex]++;
                                                    if (ownResults[resultIndex] == "")
                                                    {
                                                        ownResults[resultIndex] = ownResults[resultIndex] + (3 - place) + "*";
                                                    }
                                                    else
                                                    {
                                                        ownResults[resultIndex] = ownResults[resultIndex] + "," + (3 - place) + "*";
                                                    }
                                                }
                                                else if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + (3 - place);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + (3 - place);
                                                }
                                                // A scored finish adds the same 3 - place to the
                                                // round, player, season and team totals and shows it
                                                // in the points column.
                                                roundOwnPoints += 3 - place;
                                                riderPoints[playerRider] += 3 - place;
                                                comboCount += 3 - place;
                                                tableCells[3][row] = "" + (3 - place);
                                                playerScore += 3 - place;
                                            }
                                        }
                                    }
                                    else if (finishOrder[place] == seat)
                                    {
                                        // A non-human seat is listed only while active; its points
                                        // go to its own riderPoints entry and then to the own or
                                        // rival totals, depending on slotTeams.
                                        if (activeFlags[seat])
                                        {
                                            tableCells[2][row] = riderNames[heatRiders[seat]];
                                            tableCells[0][row] = "" + order[seat] + " ";
                                            tableCells[1][row] = "" + gateRiderNumbers[seat];
                                            // An eliminated place in an elimination round shows a
                                            // marker and earns no points.
                                            if (eliminatedSlots[place] && riderExcluded)
                                            {
                                                tableCells[3][row] = getText(151);
                                            }
                                            else
                                            {
                                                riderPoints[heatRiders[seat]] += 3 - place;
                                                if (slotTeams[seat] == playerTeam)
                                                {
                                                    playerScore += 3 - place;
                                                    roundOwnPoints += 3 - place;
                                                }
                                                else
                                                {
                                                    rivalScore += 3 - place;
                                                    roundRivalPoints += 3 - place;
                                                }
                                                tableCells[3][row] = "" + (3 - place);
                                            }
                                            // The slot is derived as for the human but from the
                                            // seat's team; the string goes to ownResults for the
                                            // human's team and to rivalResults for any other team,
                                            // with the star test made against opponentTeam.
                                            int teamPosition = -1;
                                            for (int k = 0; k < TEAM_IDS.length; k++)
                                            {
                                                if (TEAM_IDS[k] == TEAM_TRACKS[slotTeams[seat]])
                                                {
                                                    teamPosition = k;
                                                    break;
                                                }
                                            }
                                            int resultIndex = heatRiders[seat] - (teamPosition << 3);
                                            if (slotTeams[seat] == playerTeam)
                                            {
                                                if (place > 0 && finishTeams[place - 1] == playerTeam && 3 - place != 0)
                                                {
                                                    playerBonus[resultIndex]++;
                                                    if (ownResults[resultIndex] == "")
                                                    {
                                                        ownResults[resultIndex] = ownResults[resultIndex]
                                                                + (eliminatedSlots[place] ? getText(153) : (3 - place) + "*");
                                                    }
                                                    else
                                                    {
                                                        ownResults[resultIndex] = ownResults[resultIndex] + ","
                                                                + (eliminatedSlots[place] ? getText(153) : (3 - place) + "*");
                                                    }
                                                }
                                                else if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex]
                                                            + (eliminatedSlots[place] ? getText(153) : "" + (3 - place));
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + ","
                                                            + (eliminatedSlots[place] ? getText(153) : "" + (3 - place));
                                                }
                                            }
                                            else if (place > 0 && finishTeams[place - 1] == opponentTeam && 3 - place != 0)
                                            {
                                                opponentBonus[resultIndex]++;
                                                if (rivalResults[resultIndex] == "")
                                                {
                                                    rivalResults[resultIndex] = rivalResults[resultIndex]
                                                            + (eliminatedSlots[place] ? getText(153) : (3 - place) + "*");
                                                }
                                                else
                                                {
                                                    rivalResults[resultIndex] = rivalResults[resultIndex] + ","
                                                            + (eliminatedSlots[place] ? getText(153) : (3 - place) + "*");
                                                }
                                            }
                                            else if (rivalResults[resultIndex] == "")
                                            {
                                                rivalResults[resultIndex] = rivalResults[resultIndex]
                                                        + (eliminatedSlots[place] ? getText(153) : "" + (3 - place));
                                            }
                                            else
                                            {
                                                rivalResults[resultIndex] = rivalResults[resultIndex] + ","
                                                        + (eliminatedSlots[place] ? getText(153) : "" + (3 - place));
                                            }
                                        }
                                        // Set for every matched seat, active or not, so the star
                                        // test at the next place always sees the team at this
                                        // place.
                                        finishTeams[place] = slotTeams[seat];
                                        break;
                                    }
                                }
                                if (++row >= activeCount)
                                {
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Mirrors the league listing over lastHeatRiders and also records
                            // finishPlayers[place], which is -1 where the human finished.
                            int row = 0;
                            int activeCount = 0;
                            for (int slot = 0; slot < finishOrder.length; slot++)
                            {
                                if (activeFlags[slot])
                                {
                                    activeCount++;
                                }
                            }
                            for (int place = 0; place < finishOrder.length; place++)
                            {
                                for (int seat = 0; seat < lastHeatRiders.length; seat++)
                                {
                                    if (lastHeatRiders[seat] == -1)
                                    {
                                        // the human player
                                        if (finishOrder[place] == seat)
                                        {
                                            tableCells[2][row] = playerName;
                                            tableCells[1][row] = "" + gateRiderNumbers[seat];
                                            tableCells[0][row] = "" + order[seat] + " ";
                                            finishTeams[place] = slotTeams[seat];
                                            if (playerFell || playerFalseStart || riderExcluded)
                                            {
                                                streak = 0;
                                                storeValue(267, streak);
                                                saveRecords();
                                            }
                                            int ownPosition = -1;
                                            for (int k = 0; k < TEAM_IDS.length; k++)
                                            {
                                                if (TEAM_IDS[k] == TEAM_TRACKS[playerTeam])
                                                {
                                                    ownPosition = k;
                                                    break;
                                                }
                                            }
                                            int resultIndex = playerRider - (ownPosition << 3);
                                            if (playerFell)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(151);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(151);
                                                }
                                                tableCells[3][row] = getText(151);
                                            }
                                            else if (playerFalseStart)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(152);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(152);
                                                }
                                                tableCells[3][row] = getText(151) + "/" + getText(152);
                                            }
                                            else if (riderExcluded)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(153);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(153);
                                                }
                                                playerExclusions++;
                                                tableCells[3][row] = getText(151);
                                            }
                                            else
                                            {
                                                // Here the human's points are added before the star
                                                // check, while the league branch adds them after;
                                                // the totals come out the same.
                                                riderPoints[playerRider] += 3 - place;
                                                playerScore += 3 - place;
                                                comboCount += 3 - place;
                                                tableCells[3][row] = "" + (3 - place);
                                                roundOwnPoints += 3 - place;
                                                if (place > 0 && finishTeams[place - 1] == playerTeam && 3 - place != 0)
                                                {
                                                    playerBonus[resultIndex]++;
                                                    if (ownResults[resultIndex] == "")
                                                    {
                                                        ownResults[resultIndex] = ownResults[resultIndex] + (3 - place) + "*";
                                                    }
                                                    else
                                                    {
                                                        ownResults[resultIndex] = ownResults[resultIndex] + "," + (3 - place) + "*";
                                                    }
                                                }
                                                else if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + (3 - place);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + (3 - place);
                                                }
                                            }
                                            finishPlayers[place] = lastHeatRiders[seat];
                                        }
                                    }
                                    else if (finishOrder[place] == seat)
                                    {
                                        if (activeFlags[seat])
                                        {
                                            tableCells[2][row] = riderNames[lastHeatRiders[seat]];
                                            tableCells[0][row] = "" + order[seat] + " ";
                                            tableCells[1][row] = "" + gateRiderNumbers[seat];
                                            if (eliminatedSlots[place] && riderExcluded)
                                            {
                                                tableCells[3][row] = getText(151);
                                            }
                                            else
                                            {
                                                riderPoints[lastHeatRiders[seat]] += 3 - place;
                                                if (slotTeams[seat] == playerTeam)
                                                {
                                                    playerScore += 3 - place;
                                                    roundOwnPoints += 3 - place;
                                                }
                                                else
                                                {
                                                    rivalScore += 3 - place;
                                                    roundRivalPoints += 3 - place;
                                                }
                                                tableCells[3][row] = "" + (3 - place);
                                            }
                                            int teamPosition = -1;
                                            for (int k = 0; k < TEAM_IDS.length; k++)
                                            {
                                                if (TEAM_IDS[k] == TEAM_TRACKS[slotTeams[seat]])
                                                {
                                                    teamPosition = k;
                                                    break;
                                                }
                                            }
                                            int resultIndex = lastHeatRiders[seat] - (teamPosition << 3);
                                            if (slotTeams[seat] == playerTeam)
                                            {
                                                if (place > 0 && finishTeams[place - 1] == playerTeam && 3 - place != 0)
                                                {
                                                    playerBonus[resultIndex]++;
                                                    if (ownResults[resultIndex] == "")
                                                    {
                                                        ownResults[resultIndex] = ownResults[resultIndex]
                                                                + (eliminatedSlots[place] ? getText(153) : (3 - place) + "*");
                                                    }
                                                    else
                                                    {
                                                        ownResults[resultIndex] = ownResults[resultIndex] + ","
                                                                + (eliminatedSlots[place] ? getText(153) : (3 - place) + "*");
                                                    }
                                                }
                                                else if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex]
                                                            + (eliminatedSlots[place] ? getText(153) : "" + (3 - place));
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + ","
                                                            + (eliminatedSlots[place] ? getText(153) : "" + (3 - place));
                                                }
                                            }
                                            else if (place > 0 && finishTeams[place - 1] == opponentTeam && 3 - place != 0)
                                            {
                                                opponentBonus[resultIndex]++;
                                                if (rivalResults[resultIndex] == "")
                                                {
                                                    rivalResults[resultIndex] = rivalResults[resultIndex]
                                                            + (eliminatedSlots[place] ? getText(153) : (3 - place) + "*");
                                                }
                                                else
                                                {
                                                    rivalResults[resultIndex] = rivalResults[resultIndex] + ","
                                                            + (eliminatedSlots[place] ? getText(153) : (3 - place) + "*");
                                                }
                                            }
                                            else if (rivalResults[resultIndex] == "")
                                            {
                                                rivalResults[resultIndex] = rivalResults[resultIndex]
                                                        + (eliminatedSlots[place] ? getText(153) : "" + (3 - place));
                                            }
                                            else
                                            {
                                                rivalResults[resultIndex] = rivalResults[resultIndex] + ","
                                                        + (eliminatedSlots[place] ? getText(153) : "" + (3 - place));
                                            }
                                        }
                                        finishPlayers[place] = lastHeatRiders[seat];
                                        finishTeams[place] = slotTeams[seat];
                                        break;
                                    }
                                }
                                if (++row >= activeCount)
                                {
                                    break;
                                }
                            }
                            // The totals are copied before bookMatchResult is called.
                            ownScore = playerScore;
                            opponentScore = rivalScore;
                            bookMatchResult();
                        }
                        // The header names come from each team's position in TEAM_IDS.
                        // playerFirst decides whether the human's team is listed first, and the
                        // scores follow the same order; with playerFirst false, entries 0 and 2 hold
                        // the rival name and rivalScore.
                        int ownPosition = 0;
                        int rivalPosition = 0;
                        for (int k = 0; k < TEAM_IDS.length; k++)
                        {
                            if (TEAM_TRACKS[playerTeam] == TEAM_IDS[k])
                            {
                                ownPosition = k;
                            }
                            if (TEAM_TRACKS[opponentTeam] == TEAM_IDS[k])
                            {
                                rivalPosition = k;
                            }
                        }
                        menuItems = new String[4];
                        menuItems[0] = getText(75 + (playerFirst ? ownPosition : rivalPosition));
                        menuItems[1] = getText(75 + (playerFirst ? rivalPosition : ownPosition));
                        menuItems[2] = "" + (playerFirst ? playerScore : rivalScore);
                        menuItems[3] = "" + (playerFirst ? rivalScore : playerScore);
                    }
                    else if (raceMode == 2)
                    {
                        String[] names = new String[4];
                        int[] seats = new int[4];
                        // The heading is text 33 plus the offset for selectedEntry, wrapped by
                        // wrapLabel.
                        menuItems = wrapLabel(33 + TRACK_IDS[selectedEntry], 8000, 8);
                        // Names and the leading digits of the start-number column are taken before
                        // the grid is replaced, because the new grid reuses tableCells.
                        for (int k = 0; k < names.length; k++)
                        {
                            names[k] = tableCells[2][k];
                            // Subtracting 48 turns a digit character into its value, so "3" gives
                            // 3; only the first character is read.
                            seats[k] = tableCells[1][k].charAt(0) - 48;
                        }
                        tableCells = new String[3][4];
                        resetTable();
                        clearItems(tableCells);
                        // Each place looks up the old row whose saved seat matches finishOrder;
                        // that old row index fills column 0, and when it equals playerGate the row
                        // becomes highlightRow.
                        for (int row = 0; row < names.length; row++)
                        {
                            for (int k = 0; k < seats.length; k++)
                            {
                                if (finishOrder[row] != seats[k])
                                {
                                    continue;
                                }
                                tableCells[1][row] = names[k];
                                if (k == playerGate)
                                {
                                    highlightRow = row;
                                }
                                // Row 3 shows a marker instead of 0 when the player fell,
                                // crashed or an elimination round; every other row shows 3 - row.
                                if (!playerFell && !playerFalseStart && !riderExcluded || row != 3)
                                {
                                    tableCells[2][row] = "" + (3 - row);
                                }
                                else
                                {
                                    tableCells[2][row] = getText(151);
                                }
                                tableCells[0][row] = "" + k + " ";
                                break;
                            }
                        }
                    }
                }
            }
            // Reached by every screen 16 path that does not return early; with busy set,
            // the labels are replaced afterwards.
            playSound(1);
            if (busy)
            {
                setLabels(-1, -1, 66, false);
            }
        }

        if (currentScreen == 17)
        {
            if (raceMode >= 7)
            {
                messageText = getText(104);
            }
            setLabels(3, -1, -1, false);
        }
        else if (currentScreen == 21)
        {
            pendingScore = 0;
            // A saved position other than -1 is restored and flagged; otherwise centreNewScore
            // stays false and the rules start from the top.
            if (newScoreRank != -1)
            {
                listTop = newScoreRank;
                centreNewScore = true;
            }
            else
            {
                centreNewScore = false;
            }
            menuItems = wrapText(getText(232), width - (margin << 1), 16, 0);
            setLabels(-1, 5, -1, true);
        }
        else if (currentScreen == 60 || currentScreen == 61)
        {
            iconImage = loadImage("GO");
            selectedEntry = 0;
            // Text 165 is wrapped with a width of 80000, far beyond any screen. Its first entry is
            // wrapped again into wrappedLines, to the screen width less the margins and one large
            // line per side, and its second entry feeds the scroller.
            menuItems = wrapText(getText(165 + selectedEntry), 80000, 16, 0);
            wrappedLines = wrapText(menuItems[0], width - ((margin + lineHeight) << 1), 16, 0);
            int textY = headerHeight + barHeight + (fontHeight << 1) + fontHeight + (lineHeight << 2)
                        + (iconImage.getHeight() >> 1);
            // lineGap shares the room below textY, after the bottom bar, one large line and six
            // double large lines, over three gaps. Example: screenHeight 400, textY 150, barHeight
            // 20, lineHeight 12: (400 - 150 - 20 - 12 - 144) / 3 = 24. A small screen gives a
            // negative value, clamped to 0.
            lineGap = (height - textY - barHeight - lineHeight - (lineHeight << 1) * 6) / 3;
            if (lineGap < 0)
            {
                lineGap = 0;
            }
            bar.configure(menuItems[1], margin, textY + (lineGap << 1), width - (margin << 1),
                                   height - textY - lineGap * 3 - barHeight - lineHeight, 16, 0, 3, 0, -1);
            // Released once its second entry has gone to the scroller.
            menuItems = null;
            setLabels(-1, 5, -1, true);
        }
        else if (currentScreen == 9)
        {
            // The menu has two items, or three when more than one URL key is set; the third item
            // carries command 3.
            int itemCount = 0;
            itemCount++;
            int urlCount = 0;
            for (int k = 0; k < langCodes.length; k++)
            {
                if (langCodes[k] != null)
                {
                    urlCount++;
                }
            }
            if (urlCount > 1)
            {
                itemCount++;
            }
            itemCount++;
            String[] items = new String[itemCount];
            items[0] = getText(49);
            commandKeys[0] = 39;
            String activationText = "";
            // The second item's text follows the activation fields: unactivated joins two texts,
            // state 1 uses one text, and states 2 and 3 another.
            if (!active)
            {
                activationText = getText(11) + " " + getText(14);
            }
            else if (mode == 1)
            {
                activationText = getText(12);
            }
            else if (mode == 2 || mode == 3)
            {
                activationText = getText(13);
            }
            items[1] = activationText;
            commandKeys[1] = 6;
            if (urlCount > 1)
            {
                items[2] = getText(235);
                commandKeys[2] = 3;
            }
            configure(margin, headerHeight, width - (margin << 1), height - barHeight - headerHeight, items, 4, 0,
                        0, alignment, 1, returnScreen, 0, true);
            setLabels(3, 5, -1, true);
        }
        else if (currentScreen == 13)
        {
            setLabels(-1, 5, -1, true);
            // The header takes the name and version from the application properties, in upper
            // case; hasExtraOption inserts one more text before the body.
            String header = midlet.getAppProperty("MIDlet-Name").toUpperCase() + "\\N" + getText(72) + " "
                            + midlet.getAppProperty("MIDlet-Version").toUpperCase() + "\\N\\N";
            if (hasExtraOption)
            {
                header = header + getText(198) + "\\N\\N";
            }
            String aboutText = header + getText(23);
            String[] lines = wrapText(aboutText, width, 16, 0);
            boolean tooWide = false;
            // tooWide is set if any wrapped line measures wider than screenWidth, which triggers
            // the '@' handling below.
            for (int k = 0; k < lines.length; k++)
            {
                if (measureWidth(lines[k], 0, false) > width)
                {
                    tooWide = true;
                }
            }
            // break lines after every '@' when a line does not fit
            String wrapped = "";
            if (tooWide)
            {
                for (int k = 0; k < aboutText.length(); k++)
                {
                    if (aboutText.charAt(k) == '@')
                    {
                        wrapped = wrapped + "@\\N";
                    }
                    else
                    {
                        wrapped = wrapped + aboutText.charAt(k);
                    }
                }
            }
            else
            {
                wrapped = aboutText;
            }
            // The <V> tag and the upper-cased vendor property go to replaceSection before the text is
            // placed in the scroller.
            String finalText = replaceSection(wrapped, "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase(), false);
            bar.configure(finalText, margin, headerHeight + barHeight + (lineHeight >> 1),
                                   width - (margin << 1),
                                   height - (barHeight << 1) - lineHeight - (lineHeight >> 1) - headerHeight,
                                   16, 0, 1, 0, -1);
        }
        else if (currentScreen == 15)
        {
            // itemCount is 4 in demo mode and 6 otherwise; index tracks the next free slot, so the
            // last item lands at 3 or 5 with command 86.
            int itemCount = 0;
            itemCount++;
            itemCount++;
            itemCount++;
            if (!hasExtraOption)
            {
                itemCount++;
                itemCount++;
            }
            itemCount++;
            String[] items = new String[itemCount];
            int index = 0;
            items[0] = getText(32);
            index++;
            commandKeys[0] = 36;
            items[1] = getText(59);
            index++;
            commandKeys[1] = 80;
            items[2] = getText(60);
            index++;
            commandKeys[2] = 81;
            if (!hasExtraOption)
            {
                items[3] = getText(61);
                index++;
                commandKeys[3] = 82;
                items[4] = getText(64);
                index++;
                commandKeys[4] = 85;
            }
            items[index] = getText(65);
            commandKeys[index] = 86;
            configure(margin, headerHeight + barHeight, width - (margin << 1),
                        height - (barHeight << 1) - headerHeight, items, 4, 0, 0, alignment, 1, returnScreen, 0, true);
            setLabels(3, 5, -1, true);
        }
        else if (currentScreen == 80 || currentScreen == 81 || currentScreen == 82 || currentScreen == 85)
        {
            // Screen 82 uses text 62, and the others use 52 + screen - 80, so 80, 81 and 85 give
            // 52, 53 and 57.
            String text = getText(currentScreen == 82 ? 62 : 52 + currentScreen - 80);
            setLabels(-1, 5, -1, true);
            bar.configure(text, margin, headerHeight + barHeight + (lineHeight >> 1),
                                   width - (margin << 1),
                                   height - (barHeight << 1) - lineHeight - (lineHeight >> 1) - headerHeight,
                                   16, 0, 1, 0, -1);
        }
        else if (currentScreen == 86 || currentScreen == 84)
        {
            // help text assembled from its tagged sections
            String source = getText(58);
            // replaceSection is called with start and end tags and true for each section, and the pieces
            // are joined in the order R, K, T, O, H, with W last.
            String help = replaceSection(source, "<R>", "<RE>", true);
            help = help + replaceSection(source, "<K>", "<KE>", true);
            help = help + replaceSection(source, "<T>", "<TE>", true);
            help = help + replaceSection(source, "<O>", "<OE>", true);
            help = help + replaceSection(source, "<H>", "<HE>", true);
            // In a tournament, the tournament name and one half of text 200, split at '*', are
            // added: the part after it in demo mode, the part before it otherwise. Example: "A*B"
            // gives B in demo mode and A otherwise.
            if (hasBuyUrl())
            {
                String withName = help + getLabel();
                String variants = getText(200);
                int star = variants.indexOf('*');
                String variant = variants.substring(hasExtraOption ? star + 1 : 0, hasExtraOption ? variants.length() : star);
                help = withName + " - " + variant + "\\N\\N";
            }
            help = help + replaceSection(source, "<W>", "<WE>", true);
            setLabels(-1, 5, -1, true);
            bar.configure(help, margin, headerHeight + barHeight + (lineHeight >> 1),
                                   width - (margin << 1),
                                   height - (barHeight << 1) - lineHeight - (lineHeight >> 1) - headerHeight,
                                   16, 0, 1, 0, -1);
        }
        else if (currentScreen == 22)
        {
            for (int k = 0; k < sixTeamIds.length; k++)
            {
                // The values go under keys 274 to 279: the first four carry semiTeams[k] in the
                // upper 16 bits and the low 16 bits of sixTeamIds[k]. Team 3 with score 7 stores 3
                // << 16 | 7 = 196615; a score of -1 keeps only 65535.
                storeValue(k + 274, (k < 4 ? semiTeams[k] << 16 : 0) | 0xffff & sixTeamIds[k]);
                saveRecords();
            }
            stopSound();
            quit();
        }

        if (currentScreen == 70)
        {
            String text = getText(203);
            int star = text.indexOf('*');
            int hash = text.indexOf('#');
            boolean tournament = hasBuyUrl();
            // Text 203 has three parts split by '*' and '#': the first is always kept, followed by
            // the middle part in a tournament or the last part otherwise. Example: "A*B#C" gives
            // AB or AC.
            String scoresText = text.substring(0, star)
                                + text.substring((tournament ? star : hash) + 1, tournament ? hash : text.length());
            bar.configure(scoresText, margin, barHeight, width - (margin << 1),
                                   height - (barHeight << 1), 16, 0, 1, 0, 12);
            // The left label 205 appears only in a tournament.
            setLabels(tournament ? 205 : -1, nextState == 8 ? 5 : 4, -1, false);
            stopSound();
        }
        else if (currentScreen == 71)
        {
            stopSound();
            // The image sets the top of the scroller, which is placed one pixel in from each edge
            // and above the bottom bar.
            backgroundImage = loadImage("LC2M");
            bar.configure("c 2010 EXAMPLE GAMES, INC\\NWWW.GAMES.EXAMPLE", 1, backgroundImage.getHeight() + 1,
                                   width - 2, height - backgroundImage.getHeight() - barHeight - 2,
                                   8, 0, 1, 0, 12);
            hasText = false;
        }

        if (currentScreen == 72)
        {
            stopSound();
            // Any Throwable from the property lookup or the platform request is caught, so
            // quit runs on both paths.
            try
            {
                midlet.platformRequest(midlet.getAppProperty("C2M-URL-" + langCodes[currentLevel]));
                quit();
            }
            catch (Throwable e)
            {
                quit();
            }
        }

        if (currentScreen == 76)
        {
            int grantedBonus = -1;
            storeValue(294, weakMatches);
            storeValue(295, strongMatches);
            // The sponsor bonus needs at least three weak matches and every itemWear entry at 50 or more.
            boolean allItemsWorn = true;
            for (int k = 0; k < itemWear.length; k++)
            {
                if (itemWear[k] < 50)
                {
                    allItemsWorn = false;
                }
            }
            // bit 16 marks a bonus that was already granted
            if (sponsorWeakMatches >= 3 && allItemsWorn && sponsorWeakMatches >> 16 == 0)
            {
                // Adding 65536 sets bit 16 and keeps the count in the low bits: 4 becomes 65540,
                // so sponsorWeakMatches >> 16 is then 1 and blocks a second award.
                sponsorWeakMatches += 65536;
                money += 10000;
                grantedBonus = 0;
            }
            // When both bonuses fire in one visit, both amounts are added but grantedBonus ends at 1, so
            // only the second text is shown.
            if (bonusCount >= 6 && bonusCount >> 16 == 0)
            {
                bonusCount += 65536;
                money += 15000;
                grantedBonus = 1;
            }
            storeValue(290, sponsorWeakMatches);
            storeValue(291, bonusCount);
            storeValue(244, money);
            if (grantedBonus > -1)
            {
                // The text starts below the sponsor image; if loadImage returns null, twice
                // lineHeight is used for its height. Example: headerHeight 0, barHeight 20, lineHeight 10
                // and an image 30 high give textY 60.
                iconImage = loadImage("SPON" + (sponsorIndex + 1));
                int textY = headerHeight + barHeight + fontHeight
                            + (iconImage != null ? iconImage.getHeight() : fontHeight << 1);
                bar.configure(getText(grantedBonus + 217), margin, textY, width - (margin << 1),
                                       height - textY - barHeight - lineHeight, 16, 0, 1, 0, -1);
                setLabels(3, -1, -1, true);
            }
            // Runs on both paths, after all the stores above.
            saveRecords();
            // With no bonus, the method moves straight to screen 47 and returns before setting
            // redraw.
            if (grantedBonus == -1)
            {
                switchScreen(47);
                return;
            }
        }
        // Every path that gets this far requests a repaint so the prepared content appears.
        running = true;
    }

    /**
     * Keeps the game's counters, flags and arrays, and mirrors their values into numbered entries of
     * the inherited state array. It also decides which music player in soundPlayers may run. playSound
     * checks the mode, calls stopSound to stop the previous player, starts the new one, and
     * records it in currentSound. resetState clears groups of fields chosen by its kind argument,
     * writes each value to its state index, and then calls saveRecords. endRace makes the order array
     * distinct, records whether the target was hit or another slot was marked, and switches to screen
     * 16 or 17. advance and dismiss handle leaving screens 11 and 19.
     */

    /**
     * Any Throwable from release is swallowed, so currentSound is always set to -1 afterwards
     * whenever a slot was set.
     */
    private void stopSound() {
        if (currentSound != -1) {
            try {
                if (currentSound > -1 && currentSound < soundPlayers.length
                        && soundPlayers != null && soundPlayers[currentSound] != null) {
                    soundPlayers[currentSound].release();
                }
            } catch (Throwable _t) {
            }
            currentSound = -1;
        }
    }

    /**
     * Passing -1 only stops the current player. A refused slot returns before anything is
     * released, so the old music keeps playing.
     */
    private void playSound(int slot) {
        if (mode != 2 && (slot == 3 || slot == 4 || slot == 6 || slot == 5)) {
            return;
        }
        if (mode == 2 && (slot == 0 || slot == 1)) {
            return;
        }
        // Selecting slot 0, 1 or 2 again while it is current returns early, so its looping
        // playback is not restarted.
        if (slot != -1 && slot == this.currentSound && (slot == 0 || slot == 1 || slot == 2)) {
            return;
        }
        // The old player must be released first, because starting the new one below depends on
        // currentSound being -1.
        stopSound();
        if (this.currentSound == -1 && slot != -1 && active) {
            // In mode 2, soundPlayers 3 to 5 play with count 1 and are skipped if missing. currentSound is
            // still set to that slot even when nothing started.
            if (mode == 2 && (slot == 3 || slot == 4 || slot == 5)) {
                if (soundPlayers[slot] != null) {
                    soundPlayers[slot].playLooped(1);
                }
            } else if (mode != 3 || slot == 2) {
                // A missing player falls back to slot 0. For example, selecting slot 6 in mode 2
                // with no player there plays slot 0 looped with -1 and records 0.
                if (soundPlayers[slot] == null) {
                    slot = 0;
                }
                // Slots 0 to 2 pass -1 to playLooped and every other slot passes 1; mode 2's soundPlayers
                // 3 to 5 also pass 1 above.
                if (slot == 0 || slot == 1 || slot == 2) {
                    soundPlayers[slot].playLooped(-1);
                } else {
                    soundPlayers[slot].playLooped(1);
                }
            }
            this.currentSound = slot;
        }
    }

    // Each reset value is mirrored into the shared state array at its fixed index
    private void resetState(int kind) {
        super.records[5] = 0;

        // Both kind 0 and kind 2 take this branch, so a kind 2 reset keeps the player input
        // buffer, itemWear, ratings and flags.
        if (kind == 0 || kind == 2) {
            this.matchNumber = 0;
            super.records[13] = this.matchNumber;

            for (int i = 0; i < groupPoints.length; i++) {
                groupPoints[i] = 0;
                groupDiff[i] = 0;
                // groupPoints is mirrored at state indices 153 to 160 and groupDiff at 161 to 168.
                super.records[i + 153] = 0;
                super.records[i + 161] = 0;
            }

            for (int i = 0; i < stagePoints.length; i++) {
                stagePoints[i] = 0;
                stageDiff[i] = 0;
                // stagePoints is mirrored at state indices 472 to 479 and stageDiff at 480
                // to 487.
                super.records[i + 472] = 0;
                super.records[i + 480] = 0;
            }

            // Replacing the array already zeroes it. The loop is there to write each zero to
            // its state index.
            grid = new int[8][8];
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[0].length; j++) {
                    grid[i][j] = 0;
                    // Example: row 2, column 3 gives 170 + 16 + 3 = 189. The last cell,
                    // [7][7], lands on 233.
                    super.records[170 + (i << 3) + j] = 0;
                }

            }

            for (int i = 0; i < counters.length; i++) {
                counters[i] = 0;
                // counters is mirrored at state indices 234 to 241.
                super.records[i + 234] = 0;
            }

            for (int i = 0; i < sixTeamIds.length; i++) {
                super.records[i + 274] = -1;
            }

        }

        // Only a full reset reaches here. money gets 3010 and prize 0, and neither is
        // written to the state array.
        if (kind == 0) {
            prize = 0;
            money = 3010;
            super.records[244] = 0;
            playerName = "";
            // These spaces are replaced by '-' further down, so after a full reset the
            // buffer and its state entries hold '-'.
            for (int i = 0; i < inputBuffer.length; i++) {
                inputBuffer[i] = ' ';
                super.records[i + 36] = inputBuffer[i];
            }

            this.cursorY = 0;
            super.records[14] = this.cursorY;

            for (int i = 0; i < itemWear.length; i++) {
                itemWear[i] = 0;
                super.records[i + 15] = itemWear[i];
            }

            for (int i = 0; i < itemLevels.length; i++) {
                itemLevels[i] = 0;
                super.records[i + 21] = itemLevels[i];
            }

            // State index 293 receives 3, which matches the difficultyLevel field set
            // next. The state index written right after that field, 294, receives 0.
            super.records[293] = 3;

            difficultyLevel = 3;
            super.records[294] = 0;

            weakMatches = 0;
            super.records[295] = 0;

            // strongMatches is cleared only in the field. sponsorWeakMatches goes to state index 290,
            // bonusCount to 291 and sponsorIndex to 292.
            strongMatches = 0;
            this.sponsorWeakMatches = 0;
            this.bonusCount = 0;
            super.records[290] = this.sponsorWeakMatches;
            super.records[291] = this.bonusCount;

            this.sponsorIndex = 0;
            super.records[292] = this.sponsorIndex;
            super.records[30] = 0;

            // trophiesWon has no state mirror, so only the field is cleared.
            for (int i = 0; i < trophiesWon.length; i++) {
                trophiesWon[i] = false;
            }

            // Only entries 9 and 10 start unlocked; the set is stored as a bit mask
            int achievedUnlock = 0;
            for (int i = 0; i < trackUnlocked.length; i++) {
                if (i == 9 || i == 10) {
                    trackUnlocked[i] = true;
                } else {
                    trackUnlocked[i] = false;
                }
                if (trackUnlocked[i]) {
                    achievedUnlock |= (1 << i);
                }
            }

            // With only entries 9 and 10 set, the mask is 512 + 1024 = 1536.
            super.records[31] = achievedUnlock;

            // This second pass sets the buffer's final contents and overwrites the spaces
            // written at indices 36 to 45.
            for (int i = 0; i < inputBuffer.length; i++) {
                inputBuffer[i] = '-';
                super.records[i + 36] = '-';
            }

            this.playerTeam = 0;
            super.records[56] = this.playerTeam;

            // The loop bound comes from spawnCounts, so four cellValues entries are
            // cleared. spawnCounts itself is not touched.
            for (int i = 0; i < spawnCounts.length; i++) {
                cellValues[i] = 0;
                super.records[i + 75] = 0;
            }

            super.records[169] = 0;

            // The achievement flags are cleared with their mirror, record 265.
            for (int i = 0; i < achievements.length; i++) {
                achievements[i] = false;
            }
            super.records[265] = 0;

            // State index 264 is written twice in this block, both times with 0.
            super.records[264] = 0;

            this.streak = 0;
            super.records[267] = 0;

            this.totalEarnings = 0;
            super.records[269] = 0;

            this.homeWins = 0;
            super.records[270] = 0;
            super.records[488] = 0;
            super.records[264] = 0;
            super.records[266] = 0;
            super.records[268] = 0;
            super.records[271] = 0;
            super.records[273] = 0;
        }
        // Runs after every kind, once all state entries for that kind are written.
        saveRecords();
    }

    /**
     * placings must have at most four entries, since placingCounts has four, and at least three, because
     * placings[1] and placings[2] are read. excludedGates must cover any non-negative tapeBreaker. placings is rewritten
     * in place, and excludedGates gains a mark at the target when the target is not the playerGate.
     */
    public final void endRace(int tapeBreaker, boolean excluded, boolean fell, boolean finished, int seconds, int fraction,
                                int[] placings, boolean[] excludedGates) {
        // Counted on every call, including calls that return early. Only a confirmed switch zeroes
        // it.
        counter3++;
        setLabels(-1, -1, -1, false);

        int[] placingCounts = new int[4];
        for (int i = 0; i < placings.length; i++) {
            placingCounts[i] = 0;
        }
        // placingCounts[j] ends up holding how often j appears. Values outside 0 to placings.length-1
        // are not counted.
        for (int i = 0; i < placings.length; i++) {
            for (int j = 0; j < placings.length; j++) {
                if (placings[i] == j) {
                    placingCounts[j]++;
                }
            }
        }
        // Move duplicated placings entries onto positions nobody uses yet
        for (int i = 0; i < placingCounts.length; i++) {
            // Example: placings {0,0,2,3} gives placingCounts {2,0,1,1}. At j=0 the first free value is 1,
            // so placings becomes {1,0,2,3} and placingCounts {1,1,1,1}. At j=1 no zero count remains, so
            // that entry stays.
            if (placingCounts[i] > 1) {
                for (int j = 0; j < placings.length; j++) {
                    if (placings[j] == i) {
                        for (int k = 0; k < placingCounts.length; k++) {
                            if (placingCounts[k] == 0) {
                                placings[j] = k;
                                placingCounts[k]++;
                                placingCounts[i]--;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // These per-call flags are cleared first, so each call decides hit, miss and fall from its
        // own arguments.
        busy = false;
        playerFalseStart = false;
        riderExcluded = excluded;
        pendingFinish = false;
        boolean moveAllowed = finished;
        playerFell = fell;
        falseStarter = -1;
        falseStarter = tapeBreaker;
        if (falseStarter > -1) {
            // In phase 6, a call with a target only sets busy and shows screen 16. The placings and
            // range are left unrecorded.
            if (raceMode == 6) {
                busy = true;
                switchScreen(16);
                return;
            } else {
                // The target matching the playerGate counts as a hit, and rivalFalseStarter becomes -1. Any
                // other target is marked in excludedGates and treated as excluded.
                if (falseStarter == playerGate) {
                    playerFalseStart = true;
                    busy = true;
                    rivalFalseStarter = -1;
                } else {
                    excludedGates[falseStarter] = true;
                    riderExcluded = true;
                    busy = true;
                    rivalFalseStarter = tapeBreaker;
                }
            }
        } else {
            // With no target, rivalFalseStarter takes the tapeBreaker value as given, for example -1.
            rivalFalseStarter = tapeBreaker;
        }

        // A seconds value under 50 is replaced. With non-negative random results, seconds becomes 68
        // to 71. fraction advances by 1 to 99 and wraps at 100; for example, fraction 40 with remainder 9
        // gives (40 + 10) % 100 = 50.
        if (seconds < 50) {
            int sum;
            seconds = 0x44 + random(0x10f9 + placings[1] * 0x1f) % 4;
            fraction = (sum = (fraction + (1 + random(0x1af + placings[2] * 0xd) % 99))) % 100;
        }

        // Phases 0 to 6 always allow a move. From 7, any hit, miss or fall blocks it. From 9,
        // having none of the three allows it. Phases 7 and 8 with no flags, or negative phases,
        // keep finished.
        if (raceMode == 5 || raceMode == 3 || raceMode == 0 || raceMode == 1 || raceMode == 2 || raceMode == 4 || raceMode == 6) {
            moveAllowed = true;
        } else if (raceMode >= 7 && (playerFalseStart || riderExcluded || playerFell)) {
            moveAllowed = false;
        } else if (raceMode >= 9 && !playerFalseStart && !riderExcluded && !playerFell) {
            moveAllowed = true;
        }

        if (moveAllowed) {
            if (raceMode >= 7 && closing) {
                raceMode++;
                closing = false;
            }

            raceSeconds = seconds;
            raceFraction = fraction;
            if (playerFalseStart || riderExcluded || playerFell || raceMode >= 7) {
                // When screen 16 is already showing, this returns without confirming and without
                // zeroing counter3.
                if (currentScreen == 16) {
                    return;
                }
                redrawRace = true;
                // Example: placings {1,0,2,3} gives finishOrder {1,0,2,3}, since value 0 sits at
                // position 1. eliminatedSlots copies excludedGates only when a hit or miss occurred and is false
                // otherwise.
                for (int i = 0; i < placings.length; i++) {
                    for (int j = 0; j < placings.length; j++) {
                        if (i == placings[j]) {
                            finishOrder[i] = j;
                            eliminatedSlots[i] = riderExcluded || playerFalseStart ? excludedGates[j] : false;
                        }
                    }
                }

                counter3 = 0;
                switchScreen(16);
                return;
            }

            // With no hit, miss or fall in early phases, only every 25th call confirms and opens
            // screen 16. Calls in between just store the range.
            if (counter3 % 25 == 0 && currentScreen != 16) {
                redrawRace = true;
                for (int i = 0; i < placings.length; i++) {
                    for (int j = 0; j < placings.length; j++) {
                        if (i == placings[j]) {
                            finishOrder[i] = j;
                            eliminatedSlots[i] = riderExcluded || playerFalseStart ? excludedGates[j] : false;
                        }
                    }
                }

                counter3 = 0;
                switchScreen(16);
            }
        } else {
            // A blocked move always confirms, opens screen 17 and selects music slot 1.
            redrawRace = true;
            counter3 = 0;
            switchScreen(17);
            playSound(1);
        }
    }

    /**
     * pause runs before any check. From screen 11 the menu is rebuilt and screen 19 is set
     * directly. Screen 19 only confirms. Any other screen restarts slot 0's music.
     */
    public final void resume() {
        pause();
        stopSound();
        if (currentScreen == 11) {
            loadFormLabels(false);
            currentScreen = 19;
        } else {
            if (currentScreen == 19) {
                redrawRace = true;
            }
            if (currentScreen != 19) {
                playSound(0);
            }
        }
    }

    /**
     * Works like advance but skips pause and never restarts music, so after leaving any screen but
     * 11 or 19 no player is running.
     */
    public final void suspend() {
        stopSound();
        if (currentScreen == 11) {
            loadFormLabels(false);
            currentScreen = 19;
        } else {
            if (currentScreen == 19) {
                redrawRace = true;
            }
        }
    }

    /*
     * Runs the per-frame logic of a menu-driven game on top of AppContext. update() is called once per
     * frame: it bumps frameCounter, then branches on currentScreen, reads and clears the inherited key
     * flags, moves between screens with switchScreen and stores progress with setRecord and
     * saveRecords. A staged loading screen builds the scroller, seeds or restores saved data, and
     * reads colours, titles and sounds before handing off to the first menus. Shared fields such as
     * menuIndex, commandKeys, raceMode, returnScreen and originScreen carry a choice from one screen to the
     * next, so where a screen exits to often depends on values an earlier screen left behind.
     */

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
            if (backPressed && currentScreen > 8 && currentScreen != 30 && this.hasText && this.rightSoftKey != "") {
                playSound(5);
            }
            if ((firePressed || selectPressed || selectAltPressed) && this.hasText && this.leftText != "") {
                playSound(3);
            }
        }
        // Screen 11 hosts the running panel; back stops sounds and returns to menu 19, and
        // anything else just advances the panel.
        if (currentScreen == 11) {
            if (backPressed) {
                backPressed = false;
                stopSound();
                // loadFormLabels runs once before the screen change and again after it, and only the
                // second call passes true, when raceMode is 0 or 1.
                loadFormLabels(false);
                currentScreen = 19;
                if (this.raceMode == 1 || this.raceMode == 0) {
                    loadFormLabels(true);
                } else {
                    loadFormLabels(false);
                }
                return;
            }
            // Ticking twice per update advances the panel two steps per frame.
            panel.tick();
            panel.tick();
            return;
        }
        if (currentScreen == 19) {
            moveSelection();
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
                            playSound(2);
                        } else {
                            if (mode == 1) {
                                mode = 2;
                                stopSound();
                            } else {
                                active = false;
                                stopSound();
                            }
                        }
                        storeValue(3, mode);
                        saveRecords();
                        // The row label is rebuilt from texts: 11 and 14 joined by a space when
                        // off, 12 for mode 1, 13 for modes 2 and 3.
                        String soundLabel = "";
                        if (!active) {
                            soundLabel = new StringBuffer().append(getText(11)).append(" ")
                                    .append(getText(14)).toString();
                        } else if (mode == 1) {
                            soundLabel = getText(12);
                        } else if (mode == 2 || mode == 3) {
                            soundLabel = getText(13);
                        }
                        setLabel(this.menuIndex, soundLabel);
                        return;
                    case 8:
                        switchScreen(this.commandKeys[this.menuIndex]);
                        return;
                    // Goes back to screen 11 by assigning currentScreen directly rather than
                    // through switchScreen, after playing slot 2 and setting the labels.
                    case 11:
                        playSound(2);
                        setLabels(-1, 17, -1, false);
                        currentScreen = this.commandKeys[this.menuIndex];
                        return;
                    // Hands the round its type, playerGate and the shared arrays, with raceMode == 4 as
                    // the boolean argument; from then on the panel runs on screen 11.
                    case 53:
                        panel.startRound(this.raceMode, this.trackId, this.playerGate, this.itemWear, this.itemLevels, this.order,
                                this.racerColors, this.gateSkills, this.raceMode == 4,
                                this.activeFlags, this.startBehind);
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
            // raceMode 2: confirm clears the round flags, resets menuIndex and opens a dialog that
            // accepts to screen 37 and backs out to 8.
            if (this.raceMode == 2) {
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    this.busy = false;
                    this.playerFalseStart = false;
                    this.riderExcluded = false;
                    this.playerFell = false;
                    this.menuIndex = 0;
                    layoutEntryDefault(getText(183), getText(1), getText(2), 37, 8, true, true,
                            false);
                }
                return;
            }
            // While the round is not finished, confirm only clears the three flags and busy; the
            // key flags are cleared here so the checks below do not see the press again.
            if ((this.playerFalseStart || this.riderExcluded || this.playerFell)
                    && !this.pendingFinish && (firePressed || selectPressed || selectAltPressed)) {
                selectAltPressed = false;
                selectPressed = false;
                firePressed = false;
                this.playerFalseStart = false;
                this.riderExcluded = false;
                this.playerFell = false;
                this.busy = false;
            }
            // raceMode 3 to 6 continue the deal; the other values are handled in the else branch.
            if (this.raceMode > 2 && this.raceMode < 7) {
                if (firePressed || selectPressed || selectAltPressed) {
                    this.busy = false;
                    this.playerFalseStart = false;
                    this.riderExcluded = false;
                    this.playerFell = false;
                    // A finished round consumes finished, releases the panel images and goes to
                    // screen 37, leaving the key flags set.
                    if (this.pendingFinish) {
                        this.pendingFinish = false;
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
                    // Reached from screen 45, heatIndex counts rounds: from 0 the fourteenth return
                    // to screen 45 leaves it at 14, and the next confirm here plays slot 0 and
                    // goes to screen 58.
                    if (this.originScreen == 45) {
                        if (this.heatIndex < 14) {
                            this.heatIndex++;
                            this.menuIndex = 0;
                            this.autoPlay = true;
                            this.panel.releaseImages();
                            switchScreen(45);
                            return;
                        }
                        this.panel.releaseImages();
                        playSound(0);
                        switchScreen(58);
                        return;
                    }
                }
            } else {
                // raceMode 7 to 9 go to screen 36; values above 9 mark record 57 and then return the
                // same way screen 36 does on back.
                if (this.raceMode >= 7) {
                    if (firePressed || selectPressed || selectAltPressed) {
                        selectAltPressed = false;
                        selectPressed = false;
                        firePressed = false;
                        if (this.raceMode > 9) {
                            storeValue(57, 1);
                            saveRecords();
                            this.panel.releaseImages();
                            // When returnScreen is 34 the exit is originScreen, except that 45 and 73 go
                            // to 48; otherwise it is returnScreen.
                            if (this.returnScreen == 34) {
                                if (this.originScreen != 45 && this.originScreen != 73) {
                                    switchScreen(this.originScreen);
                                } else {
                                    switchScreen(48);
                                }
                            } else {
                                switchScreen(this.returnScreen);
                            }
                        } else {
                            switchScreen(36);
                        }
                    }
                } else if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    playSound(0);
                    this.panel.releaseImages();
                    switchScreen(8);
                }
            }
            return;
        }

        // Only fire and select are handled here: with raceMode 7 or more they open a dialog that
        // accepts to 36 and backs out to returnScreen, otherwise they return to the main menu.
        if (currentScreen == 17) {
            if (this.raceMode >= 7) {
                if (firePressed || selectPressed) {
                    selectPressed = false;
                    firePressed = false;
                    this.menuIndex = 0;
                    this.redrawRace = true;
                    layoutEntryDefault(getText(116), getText(1),
                            getText(2), 36, this.returnScreen,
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
                    this.hasExtraOption = false;
                    this.hintCount = 0;
                    try {
                        final String appProperty = midlet.getAppProperty("C2M-Demo");
                        // hasExtraOption is true when the property is absent or differs from the
                        // fixed value; if the lookup throws, the catch leaves it false.
                        this.hasExtraOption = (appProperty == null || appProperty.compareTo("LICENSE_KEY_PLACEHOLDER") != 0);
                    } catch (Throwable t) {}
                    for (int i = 0; i < this.startBehind.length; ++i) {
                        this.startBehind[i] = false;
                    }
                    this.newScoreRank = -1;
                    this.returnScreen = 0;
                    // playerName becomes AAA followed by nine underscores, twelve characters,
                    // because the loop runs for i from 1 to 9.
                    this.purchaseUrl = "AAA";
                    this.playerName = "";
                    for (int i = 1; i < 10; ++i) {
                        this.purchaseUrl = new StringBuffer().append(this.purchaseUrl).append("_").toString();
                    }
                    // First run: default high score table, otherwise restore saved progress
                    if (getRecord(0) == 0) {
                        // Record 0 is set first, so the table is seeded only while it reads 0: ten
                        // entries from 100000 down to 10000 in steps of 10000, with names padded
                        // to ten characters.
                        storeValue(0, 1);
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
                        storeValue(4, 1);
                        storeValue(57, 0);
                        storeValue(11, 0);
                        resetState(0);
                    } else {
                        // Each field below is read from a fixed record index, and the screens that
                        // change a field write it back to the same index, e.g. itemWear at 15 to 19
                        // and itemLevels at 21 to 25.
                        this.coins = getRecord(12);
                        this.matchNumber = getRecord(13);
                        this.cursorY = getRecord(14);
                        for (int i = 0; i < this.itemWear.length; ++i) {
                            this.itemWear[i] = getRecord(i + 15);
                        }
                        for (int i = 0; i < this.itemLevels.length; ++i) {
                            this.itemLevels[i] = getRecord(i + 21);
                        }
                        // Bit i of record 30 becomes trophiesWon[i]; a value of 5 sets flags 0 and 2.
                        final int trophyBits = getRecord(30);
                        for (int i = 0; i < this.trophiesWon.length; ++i) {
                            this.trophiesWon[i] = ((trophyBits & 1 << i) != 0);
                        }
                        final int unlockedTrackBits = getRecord(31);
                        // The same unpacking gives sixteen flags from record 31, the mask that
                        // screen 38 rebuilds and writes back.
                        for (int i = 0; i < this.trackUnlocked.length; ++i) {
                            this.trackUnlocked[i] = ((unlockedTrackBits & 1 << i) != 0);
                        }
                        for (int i = 0; i < this.inputBuffer.length; ++i) {
                            this.inputBuffer[i] = (char) getRecord(i + 36);
                        }
                        for (int i = 0; i < this.cellValues.length; ++i) {
                            this.cellValues[i] = getRecord(i + 75);
                        }
                        for (int i = 0; i < this.groupPoints.length; ++i) {
                            this.groupPoints[i] = getRecord(i + 153);
                            this.groupDiff[i] = getRecord(i + 161);
                            this.stagePoints[i] = getRecord(i + 472);
                            this.stageDiff[i] = getRecord(i + 480);
                        }
                        for (int row = 0; row < this.grid.length; ++row) {
                            for (int col = 0; col < this.grid[0].length; ++col) {
                                // Row 2, column 3 reads record 170 + 16 + 3 = 189.
                                this.grid[row][col] = getRecord(170 + (row << 3) + col);
                            }
                        }
                        for (int i = 0; i < this.counters.length; ++i) {
                            this.counters[i] = getRecord(i + 234);
                        }
                        this.playerTeam = getRecord(56);
                        this.money = getRecord(244);
                        final int achievementBits = getRecord(265);
                        for (int i = 0; i < this.achievements.length; ++i) {
                            this.achievements[i] = ((achievementBits & 1 << i) != 0);
                        }
                        this.totalEarnings = getRecord(269);
                        this.homeWins = getRecord(270);
                        this.streak = getRecord(267);
                        this.baseRank = getRecord(245);
                        // Low 16 bits: score, high 16 bits: level
                        for (int i = 0; i < this.sixTeamIds.length; ++i) {
                            // For a packed value 0x00030064 the level is 3 and the score 100; only
                            // the first four records give a level because semiTeams has four
                            // entries.
                            final int packed = getRecord(i + 274);
                            if (i < 4) {
                                this.semiTeams[i] = packed >> 16;
                            }
                            this.sixTeamIds[i] = (0xffff & packed);
                        }
                        this.difficultyLevel = getRecord(293);
                        this.weakMatches = getRecord(294);
                        this.strongMatches = getRecord(295);
                        this.sponsorWeakMatches = getRecord(290);
                        this.bonusCount = getRecord(291);
                        this.sponsorIndex = getRecord(292);
                    }
                }

                // Text is loaded at step 2, before step 3 reads lineHeight to set headerHeight and
                // barHeight.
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
                    this.margin = 14;
                    if (this.width > 330) {
                        this.margin = 24;
                    }
                    this.headerHeight = this.fontHeight;
                    // lineHeight 12 gives barHeight 12 + 6 = 18.
                    this.barHeight = this.fontHeight + (this.fontHeight >> 1);
                }

                if (this.phase == 4) {
                    loadTitles();
                }

                // Load sounds
                if (this.phase == 5) {
                    // Slot indexes follow the load order, 0 through 5.
                    this.soundPlayers = new MidiPlayer[6];
                    this.soundPlayers[0] = loadSound("MMENU");
                    this.soundPlayers[1] = loadSound("MJINGLE");
                    this.soundPlayers[2] = loadSound("MINGAME");
                    this.soundPlayers[3] = loadSound("SSELECT");
                    this.soundPlayers[4] = loadSound("SMOVE");
                    this.soundPlayers[5] = loadSound("SBACK");
                }

                if (this.phase == 12) {
                    // Record 1 stays 0 until a choice is confirmed on screen 3; with no choice
                    // yet, savedLanguage -1 tells screen 3 it is the first one.
                    if (getRecord(1) == 0) {
                        this.savedLanguage = -1;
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
                        this.savedLanguage = this.currentLevel;
                        loadMessages(false);
                        switchScreen(6);
                    }
                }
                this.phase++;
            }

        } else if (currentScreen == 3) {
            moveSelection();
            if (firePressed || selectPressed || selectAltPressed) {
                selectAltPressed = false;
                selectPressed = false;
                firePressed = false;
                this.needsRedraw = true;
                // The chosen action code becomes currentLevel and is saved in records 1 and 2
                // right away, so later launches skip this screen.
                this.currentLevel = this.commandKeys[this.menuIndex];
                storeValue(1, 1);
                storeValue(2, this.currentLevel);
                saveRecords();
                // On the first choice the flow continues to screen 6; a later change returns to
                // screen 9 with returnScreen 3.
                if (this.savedLanguage == -1) {
                    this.savedLanguage = this.currentLevel;
                    switchScreen(6);
                } else {
                    this.savedLanguage = this.currentLevel;
                    this.returnScreen = 3;
                    switchScreen(9);
                }
                // loadMessages runs after switchScreen in the same update, using the new
                // currentLevel.
                loadMessages(false);
            }

            if (backPressed) {
                backPressed = false;
                // Back works only when a previous choice exists; it restores savedLanguage and
                // returns to screen 9.
                if (this.savedLanguage != -1) {
                    this.currentLevel = this.savedLanguage;
                    this.returnScreen = 3;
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
            moveSelection();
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
                this.returnScreen = currentScreen;
                this.newScoreRank = -1;
                switchScreen(66);
                return;
            }

        } else if (currentScreen == 8) {
            moveSelection();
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
                        this.redrawRace = false;
                        this.nextState = 22;
                        layoutEntry(getText(26), getText(1), getText(2),
                                (this.hasExtraOption ? 70 : 71), currentScreen, false, false, true,
                                getText(4));
                        return;
                    case 33:
                        this.needsRedraw = true;
                        // raceMode 2 makes screen 16 later take its dialog exit, and matchNumber
                        // starts again at 0.
                        this.raceMode = 2;
                        switchScreen(this.commandKeys[this.menuIndex]);
                        this.selectedEntry = 0;
                        return;
                    case 34:
                        this.needsRedraw = true;
                        // Record 169 is set to 1 at the end of name entry on screen 38; while it
                        // is 0 this choice opens name entry, otherwise emptyText is rebuilt from
                        // records 36 to 45 first.
                        if (getRecord(169) == 0) {
                            switchScreen(38);
                        } else {
                            this.playerName = "";
                            for (int i = 0; i < this.inputBuffer.length; ++i) {
                                this.inputBuffer[i] = (char) getRecord(i + 36);
                                if (' ' != this.inputBuffer[i]) {
                                    this.playerName = new StringBuffer().append(this.playerName).append("").append(this.inputBuffer[i]).toString();
                                } else {
                                    this.playerName = new StringBuffer().append(this.playerName).append(" ").toString();
                                }
                            }
                            switchScreen(this.commandKeys[this.menuIndex]);
                        }
                        return;
                    case 72:
                        // With the extra option this choice shows screen 70 with nextState 8,
                        // which only leaves on back; without it, a dialog shows getDetailsText and
                        // returns to menu 8.
                        this.redrawRace = false;
                        if (this.hasExtraOption) {
                            this.needsRedraw = true;
                            this.nextState = 8;
                            switchScreen(70);
                            return;
                        }
                        layoutEntry(getText(202), getText(1), getText(2),
                                72, 8, false, false, true, getLabel());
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
            moveSelection();
            if (firePressed || selectPressed || selectAltPressed) {
                // returnScreen is set before the action so the target screen can return to 66.
                this.returnScreen = currentScreen;
                selectAltPressed = false;
                selectPressed = false;
                firePressed = false;
                defaultIndex = this.menuIndex;
                switch (this.commandKeys[this.menuIndex]) {
                    case 21:
                        this.needsRedraw = true;
                        this.newScoreRank = -1;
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
                this.returnScreen = 66;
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
                // the same rule screen 16 uses for raceMode above 9.
                if (firePressed || selectPressed) {
                    this.needsRedraw = true;
                    selectPressed = false;
                    firePressed = false;
                    playSound(2);
                    switchScreen(11);
                } else if (backPressed) {
                    this.needsRedraw = true;
                    storeValue(57, 1);
                    saveRecords();
                    backPressed = false;
                    this.panel.releaseImages();
                    if (this.returnScreen == 34) {
                        if (this.originScreen != 45 && this.originScreen != 73) {
                            if (this.originScreen != 44 && this.originScreen != 46) {
                                switchScreen(this.originScreen);
                            } else {
                                switchScreen(this.originScreen);
                            }
                        } else {
                            switchScreen(48);
                        }
                    } else {
                        switchScreen(this.returnScreen);
                    }
                }

            } else if (currentScreen == 48) {
                // Confirm goes to screen 56 for raceMode 4 and 6, otherwise plays slot 1 and opens
                // 37; back returns to menu 34 only for raceMode 3 to 6.
                updateScroll();
                if (firePressed || selectPressed) {
                    selectPressed = false;
                    firePressed = false;
                    this.needsRedraw = true;
                    if (this.raceMode != 4 && this.raceMode != 6) {
                        playSound(1);
                        switchScreen(37);
                    } else {
                        switchScreen(56);
                    }
                } else if (backPressed) {
                    backPressed = false;
                    if (this.raceMode == 4 || this.raceMode == 6 || this.raceMode == 3
                            || this.raceMode == 5) {
                        switchScreen(34);
                    }
                }

            } else if (currentScreen == 54) {
                if (firePressed || selectPressed) {
                    selectPressed = false;
                    firePressed = false;
                    int switched = 0;
                    // Only money above 10000 can enter the table; 10000 itself does not.
                    if (this.money > 10000) {
                        int isBetter = 1;
                        int existingIndex = -1;
                        // Look for an existing entry with the same name
                        for (int i = 0; i < 10; ++i) {
                            if (this.playerName.compareTo(getHighScoreName(i, 0)) == 0) {
                                if (this.money > getHighScore(i, 0)) {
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
                        // A recorded score is saved, its position is kept in newScoreRank and
                        // the flow goes to screen 21; otherwise it goes to menu 34.
                        if (isBetter != 0) {
                            switched = 1;
                            this.pendingScore = this.money;
                            this.purchaseUrl = this.playerName;
                            this.newScoreRank = addHighScore(this.pendingScore, this.purchaseUrl, 0);
                            saveRecords();
                            switchScreen(21);
                        }
                    }
                    // raceMode 4 calls resetState(2) whether or not a score was recorded.
                    if (this.raceMode == 4) {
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
                    // With raceMode 4 the second confirm ends the deal: matchNumber goes up, heatIndex
                    // starts at 0 again, record 5 is set and the counters are saved.
                    if (this.menuIndex == 1 && this.raceMode == 4) {
                        this.matchNumber++;
                        this.heatIndex = 0;
                        storeValue(13, this.matchNumber);
                        storeValue(5, 1);
                        // Both counters are raised, so when playerTeam equals opponentTeam that
                        // entry goes up by two.
                        this.counters[this.playerTeam]++;
                        this.counters[this.opponentTeam]++;
                        for (int i = 0; i < this.counters.length; ++i) {
                            storeValue(i + 234, this.counters[i]);
                        }
                        saveRecords();
                        // matchNumber above 69 ends on screen 54: the step from 69 to 70 goes there,
                        // while 68 to 69 goes to screen 76.
                        if (this.matchNumber > 69) {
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
                    playSound(2);
                    switchScreen(11);
                    return;
                }

            } else if (currentScreen == 38) {
                // Name entry steps: 0 = letters, 1 = choice from TEAM_NAME_TEXTS, 2 = baseRank, 5 = sponsorIndex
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
                // Left and right choose one of the eight TEAM_NAME_TEXTS entries, and a change resets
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
                    if (this.menuIndex > TEAM_NAME_TEXTS.length - 1) {
                        this.menuIndex = TEAM_NAME_TEXTS.length - 1;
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
                // sponsorIndex is kept between 0 and 2.
                if (this.menuState == 5) {
                    if (leftPressed || leftAltPressed) {
                        leftAltPressed = false;
                        leftPressed = false;
                        this.sponsorIndex--;
                    }
                    if (rightPressed || rightAltPressed) {
                        rightAltPressed = false;
                        rightPressed = false;
                        this.sponsorIndex++;
                    }
                    if (this.sponsorIndex < 0) {
                        this.sponsorIndex = 0;
                    }
                    if (this.sponsorIndex > 2) {
                        this.sponsorIndex = 2;
                    }
                }
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    // In step 0, confirm does nothing while all ten positions are spaces.
                    if (this.menuState == 0) {
                        int firstLetter;
                        for (firstLetter = 0; firstLetter < 10 && ' ' == this.inputBuffer[firstLetter]; ++firstLetter) {}
                        if (firstLetter == 10) {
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
                                storeValue(i + 36, this.inputBuffer[i]);
                                if (' ' != this.inputBuffer[i]) {
                                    this.playerName = new StringBuffer().append(this.playerName).append("").append(this.inputBuffer[i]).toString();
                                } else {
                                    this.playerName = new StringBuffer().append(this.playerName).append(" ").toString();
                                }
                            }
                        } else {
                            // Blank name: store the default name padded with spaces
                            this.playerName = getText(123);
                            // The fallback text is cut to ten characters and padded with code 32;
                            // a six-character text fills positions 6 to 9 with spaces.
                            int min = ((this.playerName.length() < 10) ? this.playerName.length() : 10);
                            for (pos = 0; pos < min; ++pos) {
                                storeValue(pos + 36, this.playerName.charAt(pos));
                            }
                            while (pos < 10) {
                                storeValue(pos + 36, 32);
                                ++pos;
                            }
                        }
                        // TEAM_NAME_TEXTS minus 75 indexes TEAM_IDS, e.g. menuIndex 0 reads
                        // TEAM_IDS[6]; that value is then replaced by its position in TEAM_TRACKS
                        // when found, otherwise it stays as read.
                        this.playerTeam = TEAM_IDS[TEAM_NAME_TEXTS[this.menuIndex] - 75];
                        for (int i = 0; i < TEAM_TRACKS.length; ++i) {
                            if (this.playerTeam == TEAM_TRACKS[i]) {
                                this.playerTeam = i;
                                break;
                            }
                        }
                        storeValue(56, this.playerTeam);
                        storeValue(245, this.baseRank);
                        // A non-negative homeTrack marks that trackUnlocked entry, and the mask is then
                        // rebuilt from all sixteen flags and stored in record 31.
                        final byte homeTrack = TEAM_TRACKS[this.playerTeam];
                        if (homeTrack > -1 && !this.trackUnlocked[homeTrack]) {
                            this.trackUnlocked[homeTrack] = true;
                        }
                        int unlockedTrackBits = 0;
                        for (int i = 0; i < this.trackUnlocked.length; ++i) {
                            if (this.trackUnlocked[i]) {
                                unlockedTrackBits |= 1 << i;
                            }
                        }
                        storeValue(31, unlockedTrackBits);
                        // Record 169 set to 1 makes the main menu skip name entry from now on.
                        storeValue(169, 1);
                        storeValue(292, this.sponsorIndex);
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
                final int previousEntry = this.selectedEntry;
                if (leftPressed || leftAltPressed) {
                    leftAltPressed = false;
                    leftPressed = false;
                    this.selectedEntry--;
                } else if (rightPressed || rightAltPressed) {
                    rightAltPressed = false;
                    rightPressed = false;
                    this.selectedEntry++;
                }
                if (this.selectedEntry < 0) {
                    this.selectedEntry = 0;
                }
                if (this.selectedEntry > this.optionsFlags.length - 1) {
                    this.selectedEntry = this.optionsFlags.length - 1;
                }
                if (previousEntry != this.selectedEntry) {
                    // Text 165 + selectedEntry is split with width 80000; part 0 is wrapped again to
                    // the screen and part 1 goes to the scroller.
                    this.menuItems = wrapText(getText(165 + this.selectedEntry), 80000, 16, 0);
                    // + binds tighter than <<, so the width is screenWidth - 2 × (margin +
                    // lineHeight): 240 - 2 × (14 + 12) = 188.
                    this.wrappedLines = wrapText(this.menuItems[0], this.width - (this.margin + this.lineHeight << 1), 16, 0);
                    this.bar.setText(this.menuItems[1]);
                    this.menuItems = null;
                }
                if (backPressed) {
                    backPressed = false;
                    switchScreen(66);
                    this.selectedEntry = 0;
                    return;
                }

            } else if (currentScreen == 9) {
                // Back records 9 in returnScreen and returns to the main menu.
                moveSelection();
                if (backPressed) {
                    this.needsRedraw = true;
                    this.returnScreen = 9;
                    switchScreen(8);
                }
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    this.redrawRace = false;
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
                                playSound(0);
                            } else if (mode == 1) {
                                mode = 2;
                                stopSound();
                            } else {
                                active = false;
                                stopSound();
                            }
                            storeValue(3, mode);
                            saveRecords();
                            String soundLabel = "";
                            if (!active) {
                                soundLabel = new StringBuffer().append(getText(11)).append(" ")
                                        .append(getText(14)).toString();
                            } else if (mode == 1) {
                                soundLabel = getText(12);
                            } else if (mode == 2 || mode == 3) {
                                soundLabel = getText(13);
                            }
                            setLabel(this.menuIndex, soundLabel);
                            return;
                        case 13:
                        case 15:
                        case 68:
                            this.needsRedraw = true;
                            switchScreen(this.commandKeys[this.menuIndex]);
                            break;
                        // Opens screen 36 with raceMode 7 and returnScreen 8, so its back exit returns
                        // to the main menu.
                        case 36:
                            this.needsRedraw = true;
                            this.raceMode = 7;
                            this.returnScreen = 8;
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
                moveSelection();
                if (backPressed) {
                    this.needsRedraw = true;
                    this.returnScreen = 15;
                    backPressed = false;
                    switchScreen(8);
                }
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    this.needsRedraw = true;
                    // Choosing 36 sets raceMode 7 and returnScreen 15 so screen 36 can return here;
                    // other choices switch directly.
                    if (this.commandKeys[this.menuIndex] == 36) {
                        this.raceMode = 7;
                        this.returnScreen = 15;
                        switchScreen(36);
                        return;
                    }
                    switchScreen(this.commandKeys[this.menuIndex]);
                    return;
                }

            } else if (currentScreen == 34) {
                moveSelection();
                if (backPressed) {
                    this.needsRedraw = true;
                    this.returnScreen = 34;
                    backPressed = false;
                    switchScreen(8);
                }
                if (firePressed || selectPressed || selectAltPressed) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    // Every choice except 47 is remembered in originScreen; 47 opens the shop with
                    // returnScreen 34.
                    if (this.commandKeys[this.menuIndex] != 47) {
                        this.originScreen = this.commandKeys[this.menuIndex];
                        // Choosing 45 resets heatIndex and sets raceMode 4; with record 57 already
                        // set it goes straight to screen 48.
                        if (this.commandKeys[this.menuIndex] == 45) {
                            this.heatIndex = 0;
                            this.raceMode = 4;
                            this.originScreen = 45;
                            if (getRecord(57) != 0) {
                                switchScreen(48);
                                return;
                            }
                            this.menuIndex = 0;
                            this.raceMode = 7;
                            this.returnScreen = 34;
                            switchScreen(36);
                        }
                        // While record 57 is 0, each choice goes through screen 36 with raceMode 7
                        // and returnScreen 34; in update record 57 becomes 1 only on leaving screen
                        // 36 with back or screen 16 with raceMode above 9.
                        if (getRecord(57) == 0) {
                            this.returnScreen = this.commandKeys[this.menuIndex];
                            this.menuIndex = 0;
                            this.raceMode = 7;
                            this.returnScreen = 34;
                            switchScreen(36);
                            return;
                        }
                        // Once record 57 is set, the choice opens its screen directly.
                        if (this.originScreen == 45) {
                            switchScreen(45);
                            return;
                        }
                        if (this.originScreen == 44) {
                            switchScreen(44);
                            return;
                        }
                        if (this.originScreen == 46) {
                            switchScreen(46);
                            return;
                        }
                        switchScreen(this.originScreen);
                        return;
                    } else {
                        this.returnScreen = 34;
                        switchScreen(47);
                        return;
                    }
                }

            } else if (currentScreen == 47) {
                // The value before the move is kept twice: one copy decides whether slot 4 plays,
                // the other whether the icon is reloaded.
                final int previousItem = this.shopItem;
                final int previousItemForSound = this.shopItem;
                if (leftPressed || leftAltPressed) {
                    leftAltPressed = false;
                    leftPressed = false;
                    this.shopItem--;
                }
                if (rightPressed || rightAltPressed) {
                    rightAltPressed = false;
                    rightPressed = false;
                    this.shopItem++;
                }
                // shopItem stays within menuItems, so menuItems must hold the item list while this
                // screen is shown.
                if (this.shopItem < 0) {
                    this.shopItem = 0;
                } else if (this.shopItem >= this.menuItems.length) {
                    this.shopItem = this.menuItems.length - 1;
                }
                if (previousItemForSound != this.shopItem) {
                    playSound(4);
                }
                if (previousItem != this.shopItem) {
                    // The icon name adds one to the item: shopItem 0 loads GA01 and shopItem 4
                    // loads GA05.
                    this.iconImage = loadImage(new StringBuffer().append("GA0").append(this.shopItem + 1).toString());
                    showItemPrice();
                }
                moveSelection();
                if (selectPressed || selectAltPressed || firePressed) {
                    firePressed = false;
                    selectAltPressed = false;
                    selectPressed = false;
                    System.gc();
                    final int action = this.commandKeys[this.menuIndex];
                    // Prices are taken for the current item: index 0 for clearing all of it, 1 per
                    // unit, 2 for the upgrade.
                    final int[] prices = showItemPrice();
                    switch (action) {
                        case 62:
                            // With money 250, prices[0] 400 and prices[1] 100, the full price
                            // is too high, so 2 units are bought: itemWear drops by 2 and 50 is left.
                            if (this.money >= prices[1] && this.itemWear[this.shopItem] > 0) {
                                if (this.money >= prices[0]) {
                                    this.money -= prices[0];
                                    this.itemWear[this.shopItem] = 0;
                                } else {
                                    // Buy as many units as the money allows
                                    final int units = this.money / prices[1];
                                    this.itemWear[this.shopItem] -= units;
                                    this.money -= units * prices[1];
                                }
                                playSound(3);
                                break;
                            }
                            break;
                        case 63:
                            // The upgrade costs prices[2]; it also sets this item's itemWear to 0,
                            // plays slot 3 only when the price is above 0, and raises itemLevels
                            // up to 3.
                            if (this.money >= prices[2]) {
                                this.money -= prices[2];
                                this.itemWear[this.shopItem] = 0;
                                if (prices[2] > 0) {
                                    playSound(3);
                                }
                                if (this.itemLevels[this.shopItem] < 3) {
                                    this.itemLevels[this.shopItem]++;
                                }
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    showItemPrice();
                    // Every confirm writes all itemWear, itemLevels and money records and saves
                    // them, whether or not a purchase happened.
                    for (int i = 0; i < this.itemWear.length; ++i) {
                        storeValue(i + 15, this.itemWear[i]);
                    }
                    for (int i = 0; i < this.itemLevels.length; ++i) {
                        storeValue(i + 21, this.itemLevels[i]);
                    }
                    storeValue(244, this.money);
                    saveRecords();
                }

                if (backPressed) {
                    this.menuIndex = 0;
                    backPressed = false;
                    // Back goes to menu 34 by default, to 48 when originScreen is 45 or 73, and to 44
                    // when it is 44.
                    int target = 34;
                    if (this.originScreen != 45 && this.originScreen != 73) {
                        if (this.originScreen == 44) {
                            target = 44;
                        }
                    } else {
                        target = 48;
                    }
                    int warn = 0;
                    // With more than 1000 left and any item's itemWear above 30, a dialog (text 231)
                    // asks first, accepting to that target and backing out to the shop.
                    if (this.money > 1000) {
                        for (int i = 0; i < this.itemWear.length; ++i) {
                            if (this.itemWear[i] > 30) {
                                warn = 1;
                            }
                        }
                    }
                    if (warn != 0) {
                        this.redrawRace = false;
                        layoutEntry(getText(231), getText(1), getText(2), target,
                                47, false, false, true, getText(70));
                        return;
                    }
                    switchScreen(target);
                    return;
                }

            } else if (currentScreen != 80 && currentScreen != 81 && currentScreen != 82 && currentScreen != 84
                    && currentScreen != 85 && currentScreen != 13 && currentScreen != 14 && currentScreen != 86) {
                // Screen 35 scrolls its text, and back records 35 in returnScreen and returns to 66.
                if (currentScreen == 35) {
                    this.bar.update();
                    if (backPressed) {
                        this.needsRedraw = true;
                        this.returnScreen = 35;
                        backPressed = false;
                        switchScreen(66);
                    }
                    final int previousIndex = this.menuIndex;
                    if (this.menuIndex != previousIndex) {
                        this.iconImage = loadImage(new StringBuffer().append("TH").append(this.menuIndex).toString());
                        int textTop = this.headerHeight + this.barHeight + this.iconImage.getHeight() + (this.iconImage.getHeight() >> 2)
                                + (this.iconImage.getHeight() >> 3) + this.fontHeight;
                        int textHeight = this.height - this.barHeight - this.headerHeight - this.barHeight - this.iconImage.getHeight()
                                - (this.iconImage.getHeight() >> 2) - (this.iconImage.getHeight() >> 3) - (this.fontHeight << 1);
                        this.bar.configure(getText(90 + this.menuIndex), this.margin, textTop - (this.lineHeight >> 1),
                                this.width - (this.margin << 1), textHeight + this.lineHeight, 16, 0, 1, 0, -1);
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
                    moveSelection();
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
                        this.returnScreen = 72;
                        this.needsRedraw = true;
                        switchScreen((this.nextState == 8) ? 8 : 71);
                        return;
                    }
                    // Fire goes on to screen 72 only when hasBuyUrl agrees, after
                    // clearKeys.
                    if (firePressed) {
                        clearKeys();
                        if (hasBuyUrl()) {
                            switchScreen(72);
                            return;
                        }
                    }
                } else if (currentScreen == 71) {
                    this.bar.update();
                    moveSelection();
                    // With the extra option, input is ignored until frame 80 has passed; without
                    // it, back with an accepted action or more than 70 updates quits, and fire
                    // with an accepted action opens screen 72.
                    if (!this.hasExtraOption || this.frameCounter > 80) {
                        if ((backPressed && hasBuyUrl()) || this.frameCounter > (this.hasExtraOption ? 80 : 70)) {
                            quit();
                            return;
                        }
                        if (firePressed) {
                            clearKeys();
                            if (hasBuyUrl()) {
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
            // Only screens 31 to 33 move the selection, within the eight TRACK_IDS positions,
            // playing slot 4 when it moves.
            if (currentScreen == 31 || currentScreen == 32 || currentScreen == 33) {
                final int beforeMove = this.menuIndex;
                if (leftAltPressed || leftPressed) {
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
                if (this.menuIndex > TRACK_IDS.length - 1) {
                    this.menuIndex = TRACK_IDS.length - 1;
                }
                if (beforeMove != this.menuIndex) {
                    playSound(4);
                }
            }
            if (this.menuIndex < 0) {
                this.menuIndex = 0;
            }
            if (currentScreen == 45) {
                if (!this.playerFirst) {}
            } else {
                // Every screen except 45 sets trackLocked when the trackUnlocked entry mapped from the
                // current row is false; such an entry cannot be confirmed.
                this.trackLocked = !this.trackUnlocked[TRACK_IDS[this.menuIndex]];
            }
            if (currentScreen != 31 && currentScreen != 32 && currentScreen != 33) {
                if (this.menuIndex != previousIndex) {
                    // Screens 44 to 46 use block 33 + menuIndex: part 1 becomes the hint, part 2
                    // the scroller text, and part 0 is wrapped to the screen width.
                    this.menuItems = wrapLabel(33 + this.menuIndex, 8000, 8);
                    this.messageText = this.menuItems[1];
                    this.bar.setText(this.menuItems[2]);
                    this.menuItems = wrapText(this.menuItems[0], this.width - (this.margin << 1), 16, 0);
                    if (this.trackLocked) {
                        this.bar.setText(getText(150));
                    }
                }
                // Confirm plays slot 1 and goes to 37 from screen 45 and to 48 from 44 and 46;
                // back goes to 56 from 45 and to menu 34 otherwise.
                if ((firePressed || selectPressed || selectAltPressed) && !this.trackLocked) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    if (currentScreen != 45 && currentScreen != 44 && currentScreen != 46) {
                        switchScreen(48);
                        return;
                    }
                    playSound(1);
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
                    // Screens 31 to 33 index through TRACK_IDS: position 2 loads block 33 + 14
                    // = 47 and sets trackId 14.
                    this.menuItems = wrapLabel(33 + TRACK_IDS[this.menuIndex], 8000, 8);
                    this.messageText = this.menuItems[1];
                    this.trackId = TRACK_IDS[this.menuIndex];
                    this.bar.setText(this.menuItems[2]);
                    this.menuItems = wrapText(this.menuItems[0], this.width - (this.margin << 1), 16, 0);
                    // When trackLocked is set, the left label is hidden and text 150 replaces the
                    // description.
                    if (this.trackLocked) {
                        setLabels(-1, 5, -1, true);
                        this.bar.setText(getText(150));
                    } else {
                        setLabels(3, 5, -1, true);
                    }
                }
                // Confirm remembers this screen in originScreen and the row in selectedEntry, plays slot 1
                // and opens screen 37; back returns to the main menu.
                if ((firePressed || selectPressed || selectAltPressed) && !this.trackLocked) {
                    selectAltPressed = false;
                    selectPressed = false;
                    firePressed = false;
                    this.originScreen = currentScreen;
                    playSound(1);
                    this.needsRedraw = true;
                    this.selectedEntry = this.menuIndex;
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

    /*
     * Draws the game's menu screens onto a J2ME Graphics: a paged message box, a framed panel, a
     * wrapped heading, an options box around a button menu, a background with a status banner, and a
     * scrolling priced item list. Every box goes through drawPanel, and layout is derived from width,
     * height, lineHeight, fontHeight and margin. drawOptionsBox caches its box width in
     * optionsBoxWidth, so it remeasures only while that field is -1. drawItemList also consumes the
     * upPressed and downPressed flags and moves the scroll index listTop while it draws.
     */

	private void drawPagedMessage(Graphics g, String msg, boolean big)
		{
		String[] lines;
		if (big)
			{
			// prefix the message with the page number
			String formatted = getText(32) + " (";
			// In mode 16 the page counter runs one ahead, so one is taken off; values other than 7
			// to 9 print no page digit.
			int toShow = (currentScreen == 16 ? raceMode - 1 : raceMode);
			if (toShow == 7) formatted += "1";
			else if (toShow == 8) formatted += "2";
			else if (toShow == 9) formatted += "3";
			formatted += "/3) \\N\\N";
			formatted += msg;
			lines = wrapText(formatted, width - (margin << 1), 16, 0);
			}
		else
			{
			lines = wrapText(msg, width - (margin << 1), 0, 0);
			}
		int nLines = lines.length;
		// Lines sit 1.5 line heights apart, plus one line of margin: 3 lines give (3+1)*3>>1 = 6
		// rows.
		int rows = (nLines + 1) * 3 >> 1;
		g.setClip(0, 0, width, height);
		int panelMargin = margin;
		if (lines.length == 1)
			{
			int w = (big ? measureWidth(lines[0], 0, false) : measureWidth(lines[0], 0, true));
			// A single short line shrinks the centred panel to text width plus 20 plus margin:
			// width 240, margin 10 and w 100 give panelMargin 110, panel x 55 and panel width 130.
			if (w + 20 < width - (margin << 1))
				{
				panelMargin = width - w - 20 - margin;
				}
			}
		if (big)
			drawPanel(g, panelMargin >> 1, height - rows * lineHeight >> 1, width - panelMargin, rows * lineHeight);
		else
			drawPanel(g, panelMargin >> 1, height - rows * fontHeight >> 1, width - panelMargin, rows * fontHeight);
		for (int i = 0; i < lines.length; i++)
			{
			// Each line is centred; its y is the panel top plus one line height plus 1.5 line
			// heights per earlier line.
			if (big == false)
				drawText(g, lines[i], width - measureWidth(lines[i], 0, true) >> 1, (height - rows * fontHeight >> 1) + fontHeight + (fontHeight * 3 * i >> 1), 0, 0, 0, 0);
			else
				drawText(g, lines[i], width - (i == 0 ? measureWidth(lines[i], 0, true) : measureWidth(lines[i], 0, false)) >> 1,
						(height - rows * lineHeight >> 1) + lineHeight + (lineHeight * 3 * i >> 1), 0, (i == 0 ? 0 : 16), 0, 0);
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
		// The top third of the panel gets a gradient from Sprite.fillGradient in colors[5] and colors[4].
		Sprite.fillGradient(g, x, y, w, h / 3, colors[5], colors[4], true);
		g.setColor(colors[3]);
		g.drawRect(x, y, w, h);
		}

	private int drawHeading(Graphics g, int x, int y, boolean fornew)
		{
		String[] titleLines;
		// The heading wraps only when it is wider than the screen less margin and 2 px; each
		// line is centred, lineHeight apart, and the line count is returned.
		if (measureWidth(getText(149), 0, true) > width - margin - 2)
			{
			titleLines = wrapText(getText(149), width - margin - 2, 0, 0);
			}
		else
			{
			titleLines = new String[1];
			titleLines[0] = getText(149);
			}
		for (int i = 0; i < titleLines.length; i++)
			{
			drawText(g, titleLines[i], width - measureWidth(titleLines[i], 0, true) >> 1, y, 0, 0, 1, 0);
			y += fontHeight;
			}
		return titleLines.length;
		}

	private void drawOptionsBox(Graphics g, String[] options, boolean[] largeOptions, String[] descriptions, boolean[] bigText, int menuMode)
		{
		// measure the box width only once
		if (optionsBoxWidth == -1)
			{
			if (options != null)
				{
				for (int i = 0; i < options.length; i++)
					{
					int w = (largeOptions != null ? measureWidth(options[i], 0, largeOptions[i]) : measureWidth(options[i], 0, true));
					if (w > optionsBoxWidth) optionsBoxWidth = w;
					}
				}
			// The width is at least 24 widths of "W"; 10 px of padding is then added.
			int w = measureWidth("W", 1, false) * 12 << 1;
			if (w > optionsBoxWidth) optionsBoxWidth = w;
			if (descriptions != null)
				{
				for (int i = 0; i < descriptions.length; i++)
					{
					w = measureWidth(descriptions[i], 0, true);
					if (w > optionsBoxWidth) optionsBoxWidth = w;
					}
				}
			optionsBoxWidth += 10;
			}
		int sideSpace = margin;
		// A box that fits is at least a third of the screen wide and centred; otherwise sideSpace
		// stays at margin.
		if (optionsBoxWidth < width - margin)
			{
			if (optionsBoxWidth < width / 3) optionsBoxWidth = width / 3;
			sideSpace = width - optionsBoxWidth;
			}
		int wrapWidth = (width - sideSpace) - 10;

		int optionsHeight = fontHeight >> 1;
		// optionsHeight holds the options, menuHeight nine big lines for the button menu, descriptionsHeight the
		// descriptions; each area starts with half a line of padding.
		int menuHeight = (lineHeight << 3) + lineHeight;
		int descriptionsHeight = fontHeight >> 1;
		int[] wrappedOptions = null;
		if (options != null)
			{
			wrappedOptions = new int[options.length];
			for (int i = 0; i < options.length; i++)
				{
				wrappedOptions[i] = -1;
				boolean largeFont = true;
				if (largeOptions != null) largeFont = largeOptions[i];
				String[] lines = wrapText(options[i], wrapWidth, (largeFont ? 0 : 16), 0);
				// A one-line option takes 1.5 lines; a wrapped one takes line height + 2 per line
				// plus half a line, so 2 lines at lineHeight 12 give 14*2+6 = 34. wrappedOptions marks
				// wrapped options so the drawing loop repeats the same spacing.
				if (lines.length == 1) optionsHeight += (largeFont ? fontHeight * 3 : lineHeight * 3) >> 1;
				else
					{
					wrappedOptions[i] = 1;
					optionsHeight += ((largeFont ? fontHeight : lineHeight) + 2) * lines.length;
					// add half a line to end of each item
					optionsHeight += (largeFont ? fontHeight : lineHeight) >> 1;
					}
				}
			}
		if (descriptions != null)
			{
			descriptionsHeight += fontHeight * 3 * descriptions.length >> 1;
			}
		// The three areas are centred vertically as one block.
		int startY = height-optionsHeight-menuHeight-descriptionsHeight >> 1;
		drawPanel(g, sideSpace >> 1, startY, width - sideSpace, optionsHeight + menuHeight + descriptionsHeight);
		int lineY = startY + (fontHeight >> 1);

		if (options != null)
			{
			for (int i = 0; i < options.length; i++)
				{
				boolean largeFont = true;
				if (largeOptions != null) largeFont = largeOptions[i];
				if (wrappedOptions[i] == 1)
					{
					String[] lines = wrapText(options[i], wrapWidth, (largeFont ? 0 : 16), 0);
					for (int j = 0; j < lines.length; j++)
						{
						drawText(g, lines[j], width - measureWidth(lines[j], 0, largeFont) >> 1, lineY, 0, (largeFont ? 0 : 16), 0, 0);
						lineY += (largeFont ? fontHeight : lineHeight) + 2;
						}
					lineY += (largeFont ? fontHeight : lineHeight) >> 1;
					}
				else
					{
					drawText(g, options[i], width - measureWidth(options[i], 0, largeFont) >> 1, lineY, 0, (largeFont ? 0 : 16), 0, 0);
					lineY += (largeFont ? fontHeight * 3 : lineHeight * 3) >> 1;
					}
				}
			}
		// The menu starts half a big line above the end of the options area and is one big line
		// taller than menuHeight.
		paintMenu(g, tableCells, 0, (height - optionsHeight - menuHeight - descriptionsHeight >> 1) + optionsHeight - (lineHeight >> 1), width, menuHeight + lineHeight, true, false, menuMode);
		lineY = (height - optionsHeight - menuHeight - descriptionsHeight >> 1) + optionsHeight + menuHeight;
		if (descriptions != null)
			{
			for (int i = 0; i < descriptions.length; i++)
				{
				drawText(g, descriptions[i], width - measureWidth(descriptions[i], 0, true) >> 1, lineY + (i * (fontHeight * 3 >> 1)), 0, 0, 0, 0);
				}
			}
		}

	/// Draws the background, the header image and the top status banner.
	private void drawScreen(Graphics g, String status, boolean drawBackground)
		{
		g.setClip(0, 0, width, height);
		Sprite.fillGradient(g, 0, 0, width, height, colors[0], 0, true);
		if (backgroundImage != null)
			{
			g.drawImage(backgroundImage, width - backgroundImage.getWidth() >> 1, height - backgroundImage.getHeight() >> 1, 20);
			}
		int y = 5;
		if ((headerImage != null) && (drawBackground))
			{
			int headerTop = 0;
			// The header sits an eighth of its height from the top on screens under 240 px tall, a
			// quarter otherwise; later text starts 2 px below it.
			if (height < 240)
				headerTop = headerImage.getHeight() >> 3;
			else
				headerTop = headerImage.getHeight() >> 2;
			g.drawImage(headerImage, width - headerImage.getWidth() >> 1, headerTop, 20);
			y = headerTop + headerImage.getHeight() + 2;
			}
		if (currentScreen == 8 && hasExtraOption)
			{
			drawText(g, getText(198), width - measureWidth(getText(198), 0, true) >> 1, y, 0, 4, 0, 0);
			}
		// An empty status string means no banner is drawn.
		if ("".equals(status)) return;

		// draw status bar
		int barWidth = margin + (measureWidth(status, 0, true));
		if (barWidth < (width >> 1)) barWidth = width >> 1;

		boolean showText = true;
		// A banner wider than the screen is cut to half the width and drawn without its text.
		if (barWidth > width)
			{
			showText = false;
			barWidth = width >> 1;
			}

		g.setColor(0);
		g.fillRect(0, 0, barWidth + 2, barHeight + 3);
		// The black triangle past the bar's right end gives the banner a slanted edge as tall as
		// the bar.
		Sprite.fillTriangle(g, barWidth + 2, 0, barWidth + 2 + barHeight + 3, 0, barWidth + 2, barHeight + 3, 0, 0);

		int vmargin = ((barHeight + 3 - fontHeight) >> 1) - 2;
		int statusX = margin;
		if (showText)
			{
			drawText(g, status, statusX, vmargin, 0, 0, 0, 0);
			}
		}

	private void drawItemList(Graphics g, int active)
		{
		int entryCount = 10;
		String text;

		g.setClip(0, 0, width, height);

		// The list's top scales with the screen height against a 320-pixel reference, with a
		// minimum of headerHeight plus two lines plus 4.
		int itemListOffset = (headerHeight + barHeight + (fontHeight << 1)) * (height - barHeight) / 320;
		if (itemListOffset < headerHeight + fontHeight + fontHeight) itemListOffset = headerHeight + fontHeight + fontHeight + 4;

		int lineSpace = 4 + lineHeight;
		int backH = height - 60;
		int backW = width - (margin << 1);
		int rowY = itemListOffset + fontHeight;
		g.setClip(0, 30, width, height);

		int rowX = width - backW >> 1;

		// When earlier items are hidden, "{" marks scrolling up, and one pending up press moves
		// the list back by one item.
		if (listTop > 0)
			{
			if (upPressed)
				{
				upPressed = false;
				listTop--;
				}
			text = "{";
			drawText(g, text, 0, rowY, 0, 20, 1, width - measureWidth(text, 0, false));
			}
		rowY += lineSpace;
		rowX += 4;

		// scroll back by a whole page
		if (listTop > 0 && centreNewScore)
			{
			centreNewScore = false;
			// Paging back moves by as many rows as fit between rowY and backH, and stops at 0.
			int pageRows = (backH - rowY) / lineSpace;
			listTop -= pageRows;
			if (listTop < 0) listTop = 0;
			}

		// draw items as part of a scrolling list.
		int i;
		for (i = listTop; i < entryCount; i++)
			{
			// A zero price ends the list; i becomes entryCount so the down marker is not drawn.
			if (getHighScore(i, 0) == 0)
				{
				i = entryCount;
				break;
				}
			text = Integer.toString(i + 1) + ".";
			drawText(g, text, rowX + 10 - (measureWidth(text, 0, false)), rowY, 0, (16), 0, 0);

			if (newScoreRank == i)
				{
				// the selected item blinks
				int blinkPhase = frameCounter & 7;
				if (blinkPhase < 3)
					{
					drawText(g, getHighScoreName(i, 0), rowX + 12, rowY, 0, 20, 0, 0);
					}
				}
			else drawText(g, getHighScoreName(i, 0), rowX + 12, rowY, 0, (16), 0, 0);

			String scoreText = "$" + Integer.toString(getHighScore(i, 0));
			drawText(g, scoreText, width - rowX - measureWidth(scoreText, 0, false), rowY, 0, (16), 0, 0);

			rowY += lineSpace;
			if (rowY >= backH) break;
			}
		// check for the scrolling down characters
		if (++i < entryCount && getHighScore(i, 0) != 0)
			{
			if (downPressed)
				{
				downPressed = false;
				listTop++;
				}
			text = "}";
			drawText(g, text, 0, rowY, 0, 20, 1, width - measureWidth(text, 0, false));
			}
		}

    /*
     * Draws every screen of the game from one state-driven paint routine. paintScreen branches on the
     * inherited state value and lays out headers, panels, wrapped text, sprite strips and the race
     * view. It reads fields that other code fills in beforehand, such as menuItems, wrappedLines,
     * messageText, tableCells, money, selection and frameCounter. Almost every position is derived from
     * fontHeight, lineHeight, margin, barHeight and headerHeight, so layouts scale with those metrics.
     * A few branches also change state while painting: the race result screen assigns finishing
     * positions, and several branches clear redrawRace. Every path ends by drawing the soft-key labels
     * in the bottom bar.
     */
  
  /**
   * Paints the current state in full on each call. Several branches narrow the clip to cut one
   * frame out of a strip image, so each branch that draws freely restores the full clip itself.
   */
  public final void paintScreen(Graphics g)
  {
    // Starts from a full-screen clip because the previous frame may have left a narrow one from a
    // sprite-strip draw.
    g.setClip(0, 0, this.width, height);
    if (this.currentScreen == 70)
    {
      drawScreen(g, getText(198), false);
      this.bar.paint(g);
    }
    else if (this.currentScreen == 30)
    {
      if (this.redrawRace)
      {
        if (this.panel != null) {
          this.panel.paint(g, false);
        }
        this.redrawRace = false;
      }
      if (this.boxedLayout) {
        // The panel height is 2+4+2+2 = 10 font heights and its top sits 5 font heights above
        // mid-screen, so it is centred vertically. With fontHeight 12 and height 320 it spans 100
        // to 220.
        drawPanel(g, this.margin >> 1, (height >> 1) - this.fontHeight - (this.fontHeight << 2), this.width - this.margin, (this.fontHeight << 1) + (this.fontHeight << 2) + (this.fontHeight << 1) + (this.fontHeight << 1));
      } else if (this.showBackground) {
        drawScreen(g, this.entrySeparator, false);
      } else {
        // With neither a panel nor a title, the whole screen is wiped to the background colour
        // before the menu items are drawn.
        g.setClip(0, 0, this.width, height);
        g.setColor(this.colors[0]);
        g.fillRect(0, 0, this.width, height);
      }
      drawItems(g);
      this.bar.paint(g);
    }
    else if (this.currentScreen == 11)
    {
      this.panel.paint(g, true);
      // Game modes 7 and above show the race view without a finishing list.
      if (this.raceMode < 7)
      {
        // Assign finishing positions in the order racers cross the line
        for (int i = 0; i < this.panel.finished.length; i++) {
          if ((this.panel.finished[i] > 0) && (this.finishPlaces[i] == -1))
          {
            // finishCount must start at 0 and every finishOrder entry at -1 before the race, so
            // that each racer is ranked exactly once, in the frame its finish time first becomes
            // positive.
            this.finishPlaces[i] = this.finishCount;
            this.finishCount += 1;
            int nameIndex = this.heatRiders[i];
            // From race 14 onward in mode 4, rival names come from the season table instead of the
            // per-race table.
            if ((this.raceMode == 4) && (this.heatIndex >= 14)) {
              nameIndex = this.lastHeatRiders[i];
            }
            if (nameIndex >= 0) {
              this.finishNames[i] = this.riderNames[nameIndex];
            } else if (this.playerName == "") {
              this.finishNames[i] = getText(123);
            } else {
              this.finishNames[i] = this.playerName;
            }
          }
        }
        if (this.playerImage != null)
        {
          // stripHeight is the height of one of the four strips. With a 64-pixel image, it is 16. For
          // finishPlace = 2 and stripIndex = 3, the clip starts at y = 62 and the image is drawn at 62
          // - 48 = 14, so only rows 48 to 63 of the image show.
          int stripHeight = this.playerImage.getHeight() >> 2;
          for (int j = 0; j < 4; j++) {
            if (this.finishPlaces[j] > 0)
            {
              int finishPlace = this.finishPlaces[j];
              int stripIndex = this.order[j];
              g.setClip(5, 30 + stripHeight * finishPlace, this.playerImage.getWidth(), stripHeight);
              g.drawImage(this.playerImage, 5, 30 + stripHeight * finishPlace - stripHeight * stripIndex, 20);
              // The name is drawn to the right of the sprite and centred vertically in its
              // 16-pixel row: shift binds looser than minus, so the offset is (stripHeight - fontHeight) /
              // 2.
              drawText(g, this.finishNames[j], 10 + this.playerImage.getWidth(), 30 + stripHeight * finishPlace + (stripHeight - this.fontHeight >> 1), 0, 16, 0, 0);
            }
          }
        }
      }
    }
    else if (this.currentScreen == 19)
    {
      if ((this.panel != null) && (this.redrawRace))
      {
        this.panel.paint(g, false);
        this.redrawRace = false;
      }
      // Centres the list vertically, then lifts the panel top 3 font heights so it can hold the
      // title line above the rows. The panel height is the rows plus 4 font heights.
      int panelTop = (height - this.labelWidths.length * this.rowHeight >> 1) - (this.fontHeight << 1) - this.fontHeight;
      drawPanel(g, this.margin >> 1, panelTop, this.width - this.margin, this.labelWidths.length * this.rowHeight + (this.fontHeight << 2));
      // The common expression (width - textWidth) >> 1 centres text horizontally, because the
      // shift applies to the whole difference.
      drawText(g, getText(197), this.width - measureWidth(getText(197), 0, true) >> 1, panelTop + this.fontHeight, 0, 0, 0, 0);
      drawItems(g);
    }
    else if (this.currentScreen == 4)
    {
      // Loading bar
      g.setColor(1184274);
      int barSteps;
      // The bar is never empty: progress 0 already shows one twelfth, and progress stops growing
      // at 12 steps. With phase 5 and width 240, it is 6/12 of the width, or 120 pixels
      // wide.
      if ((barSteps = this.phase + 1) > 12) {
        barSteps = 12;
      }
      g.setClip(0, height - 8, this.width * barSteps / 12, 4);
      g.fillRect(0, height - 8, this.width * barSteps / 12, 4);
    }
    else if (this.currentScreen == 3)
    {
      g.setColor(this.colors[0]);
      g.fillRect(0, 0, this.width, height);
      // The header on this screen appears only while option 1 is set to 1.
      if (getRecord(1) == 1) {
        drawScreen(g, getText(235), false);
      }
      drawItems(g);
    }
    else if (this.currentScreen == 2)
    {
      g.setColor(16316663);
      g.fillRect(0, 0, this.width, height);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so subtracting half the image size from each
      // dimension centres the logo on screen.
      g.drawImage(this.backgroundImage, this.width - this.backgroundImage.getWidth() >> 1, height - this.backgroundImage.getHeight() >> 1, 20);
    }
    else if (this.currentScreen == 1)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, this.width, height);
      g.drawImage(this.backgroundImage, this.width - this.backgroundImage.getWidth() >> 1, height - this.backgroundImage.getHeight() >> 1, 20);
    }
    else if (this.currentScreen == 6)
    {
      g.setColor(this.colors[0]);
      g.fillRect(0, 0, this.width, height);
      drawItems(g);
      this.bar.paint(g);
    }
    else if (this.currentScreen == 5)
    {
      Sprite.fillGradient(g, 0, 0, this.width, height, this.colors[0], 0, true);
      if (this.backgroundImage != null) {
        g.drawImage(this.backgroundImage, this.width - this.backgroundImage.getWidth() >> 1, height - this.backgroundImage.getHeight() >> 1, 20);
      }
    }
    else if (this.currentScreen == 8)
    {
      drawScreen(g, "", true);
      drawItems(g);
    }
    else if (this.currentScreen == 66)
    {
      drawScreen(g, getText(185), false);
      drawItems(g);
    }
    else if ((this.currentScreen != 31) && (this.currentScreen != 32) && (this.currentScreen != 33) && (this.currentScreen != 44) && (this.currentScreen != 45) && (this.currentScreen != 46))
    {
      if (this.currentScreen == 36)
      {
        this.panel.paint(g, false);
        drawPagedMessage(g, this.messageText, true);
      }
      else if (this.currentScreen == 48)
      {
        // The header text depends on which screen led here. Coming from state 44 also appends
        // menuItems[0] to the header.
        int titleId = 68;
        if (this.originScreen == 44) {
          titleId = 67;
        } else if (this.originScreen == 46) {
          titleId = 69;
        }
        if (this.originScreen == 44) {
          drawScreen(g, getText(titleId) + " " + this.menuItems[0], false);
        } else {
          drawScreen(g, getText(titleId), false);
        }
        drawPanel(g, this.margin >> 1, this.barHeight + this.headerHeight, this.width - this.margin, height - (this.barHeight << 1) - this.headerHeight - (this.lineHeight >> 1));
        int headingY;
        int headingBottom;
        // The result of drawHeading is multiplied by fontHeight, so it is used as a line count.
        // tableY is the y just below that text block plus one blank font line.
        int tableY = (headingBottom = (headingY = this.barHeight + this.headerHeight + (this.lineHeight >> 1)) + drawHeading(g, 149, headingY, true) * this.fontHeight) + this.fontHeight;
        // The table fills the panel from half a font below tableY down to just above the bottom bar.
        // highlightRow is passed through unchanged.
        paintMenu(g, this.tableCells, this.margin, tableY + (this.fontHeight >> 1), this.width - (this.margin << 1), height - tableY - this.barHeight - this.fontHeight - (this.fontHeight >> 1) - 4, true, true, this.highlightRow);
      }
      else if (this.currentScreen == 54)
      {
        // The header text is chosen by game mode: mode 4 and mode 5 each get their own title, and
        // all other modes share a default.
        String headerText = getText(67);
        if (this.raceMode == 4) {
          headerText = getText(155);
        } else if (this.raceMode == 5) {
          headerText = getText(69);
        }
        drawScreen(g, headerText, false);
        drawPanel(g, this.margin >> 1, this.barHeight + this.headerHeight, this.width - this.margin, height - (this.barHeight << 1) - this.headerHeight - (this.lineHeight >> 1));
        int rowGap;
        // The spare height is split into four gaps after removing the player image and two icon
        // rows, each a third of the icon height. Shift binds loosest, so the whole difference is
        // divided by 4. The gap is clamped at -4, so rows overlap by at most 4 pixels.
        if ((rowGap = height - (this.headerHeight + (this.barHeight << 1) + this.lineHeight) - this.fontHeight - (this.iconImage.getHeight() << 1) / 3 - this.playerImage.getHeight() >> 2) < -4) {
          rowGap = -4;
        }
        int[] lineWidths;
        (lineWidths = new int[3])[0] = measureWidth(this.menuItems[0], 0, true);
        lineWidths[1] = measureWidth(this.menuItems[1], 0, true);
        lineWidths[2] = measureWidth(this.menuItems[2], 0, true);
        int columnWidth = 0;
        // columnWidth becomes the widest of the three lines, capped so the text column still fits beside the
        // image with margins.
        for (int k = 0; k < lineWidths.length; k++) {
          columnWidth = columnWidth > lineWidths[k] ? columnWidth : lineWidths[k];
        }
        if (columnWidth > this.width - this.margin * 3 - this.playerImage.getWidth()) {
          columnWidth = this.width - this.margin * 3 - this.playerImage.getWidth();
        }
        int rowY = this.headerHeight + this.barHeight + rowGap + this.fontHeight;
        int imageX;
        // imageX centres the group of image, margin and text column horizontally. iconX centres the
        // narrower icon in the same column as the player image. textX is the left edge of the text
        // column.
        int iconX = (imageX = this.width - this.playerImage.getWidth() - this.margin - columnWidth >> 1) + (this.playerImage.getWidth() - this.iconImage.getWidth() >> 1);
        int textX = imageX + this.playerImage.getWidth() + this.margin;
        for (int rowIndex = 0; rowIndex < 3; rowIndex++)
        {
          // Row 0 shows the whole player image. Rows 1 and 2 show strip 1 or strip 2 of the icon,
          // each a third of its height, by shifting the image up by that many thirds under the
          // clip.
          g.setClip(rowIndex == 0 ? imageX : iconX, rowY, rowIndex == 0 ? this.playerImage.getWidth() : this.iconImage.getWidth(), rowIndex == 0 ? this.playerImage.getHeight() : this.iconImage.getHeight() / 3);
          g.drawImage(rowIndex == 0 ? this.playerImage : this.iconImage, rowIndex == 0 ? imageX : iconX, rowY - this.iconImage.getHeight() / 3 * rowIndex, 20);
          String[] rowLines = new String[1];
          // Only lines wider than the column are wrapped; shorter lines are drawn as one line.
          if (columnWidth < lineWidths[rowIndex]) {
            rowLines = wrapText(this.menuItems[rowIndex], columnWidth, 0, 0);
          } else {
            rowLines[0] = this.menuItems[rowIndex];
          }
          for (int lineIndex = 0; lineIndex < rowLines.length; lineIndex++) {
            // The wrapped lines are centred as a block in the row, using fontHeight + 2 per line,
            // and each line is centred within columnWidth.
            drawText(g, rowLines[lineIndex], textX + (columnWidth - measureWidth(rowLines[lineIndex], 0, true) >> 1), rowY + ((rowIndex == 0 ? this.playerImage.getHeight() : this.iconImage.getHeight() / 3) - (this.fontHeight + 2) * rowLines.length >> 1) + (this.fontHeight + 2) * lineIndex, 0, 0, 1, 0);
          }
          // The y position advances by the height of the row just drawn plus the shared rowGap.
          rowY += (rowIndex == 0 ? this.playerImage.getHeight() + rowGap : this.iconImage.getHeight() / 3 + rowGap);
        }
      }
      else if (this.currentScreen == 47)
      {
        drawScreen(g, getText(70), false);
        int i = 0;
        int moneyY;
        if (this.coinImage != null) {
          // Centres the money text vertically in the header image, or in 1.5 bar heights when
          // there is no header image. It is then raised by 2 pixels.
          moneyY = (this.coinImage.getHeight() - this.fontHeight >> 1) - 2;
        } else {
          moneyY = ((this.barHeight * 3 >> 1) - this.fontHeight >> 1) - 2;
        }
        // The money text is right-aligned at the margin, in the header area.
        drawText(g, "$" + this.money + "", this.width - this.margin - measureWidth("$" + this.money + "", 0, true), moneyY, 0, 4, 0, 0);
        int panelTop = this.headerHeight + this.barHeight;
        drawPanel(g, this.margin >> 1, panelTop, this.width - this.margin, height - panelTop - this.barHeight - (this.lineHeight >> 1));
        int textY = panelTop + (this.lineHeight >> 1);
        // Paging arrows appear only on sides where another page exists.
        if (this.shopItem > 0) {
          drawText(g, "<", this.margin, textY, 0, 4, 0, 0);
        }
        if (this.shopItem < this.menuItems.length - 1) {
          drawText(g, ">", this.width - this.margin - measureWidth(">", 0, true), textY, 0, 4, 0, 0);
        }
        // Guards the index against shopItem running past the last page.
        if (this.shopItem < this.menuItems.length)
        {
          // The wrap width leaves room for a paging arrow on each side.
          String[] descriptionLines = wrapText(this.menuItems[this.shopItem], this.width - (this.margin << 1) - (this.fontHeight << 1), 0, 0);
          for (int n = 0; n < descriptionLines.length; n++)
          {
            drawText(g, descriptionLines[n], this.width - measureWidth(descriptionLines[n], 0, true) >> 1, textY, 0, 4, 0, 0);
            textY += this.fontHeight;
          }
        }
        // The condition line is drawn at a fixed 2.5 font heights below the panel top, whatever
        // the number of wrapped description lines.
        int conditionY = this.headerHeight + this.barHeight + (this.fontHeight << 1) + (this.fontHeight >> 1);
        String conditionText = getText(21) + ": " + (100 - this.itemWear[this.shopItem]) + "%";
        drawText(g, conditionText, this.width - measureWidth(conditionText, 0, true) >> 1, conditionY + (this.lineHeight >> 1), 0, 4, 0, 0);
        drawItems(g);
      }
      else if ((this.currentScreen == 80) || (this.currentScreen == 81) || (this.currentScreen == 82) || (this.currentScreen == 84) || (this.currentScreen == 85) || (this.currentScreen == 13) || (this.currentScreen == 14) || (this.currentScreen == 86))
      {
        int titleId = 0;
        if ((this.currentScreen == 13) || (this.currentScreen == 14)) {
          // State 13 uses text 16 and state 14 uses text 15. The other states map to 59 + state -
          // 80, so state 80 gives 59, state 84 gives 63 and state 86 gives 65.
          titleId = this.currentScreen == 13 ? 16 : 15;
        } else {
          titleId = 59 + this.currentScreen - 80;
        }
        drawScreen(g, getText(titleId), false);
        drawPanel(g, this.margin >> 1, this.headerHeight + this.barHeight, this.width - this.margin, height - this.headerHeight - (this.barHeight << 1) - (this.lineHeight >> 1));
        this.bar.paint(g);
      }
      else if (this.currentScreen == 35)
      {
        drawScreen(g, getText(31), false);
        // The top panel is 1 + 1/4 + 1/8 icon heights tall, for example 66 pixels for a 48-pixel
        // icon. The second panel starts one font height below it and fills down to the bottom bar.
        drawPanel(g, this.margin >> 1, this.headerHeight + this.barHeight, this.width - this.margin, this.iconImage.getHeight() + (this.iconImage.getHeight() >> 2) + (this.iconImage.getHeight() >> 3));
        drawPanel(g, this.margin >> 1, this.headerHeight + this.barHeight + this.iconImage.getHeight() + (this.iconImage.getHeight() >> 2) + (this.iconImage.getHeight() >> 3) + this.fontHeight, this.width - this.margin, height - this.barHeight - this.headerHeight - this.barHeight - this.iconImage.getHeight() - (this.iconImage.getHeight() >> 2) - (this.iconImage.getHeight() >> 3) - (this.fontHeight << 1));
        // The clip is one icon width wide. When the entry is locked, the image is drawn one width
        // further left, so the second of two side-by-side frames shows.
        g.setClip(this.width - this.iconImage.getWidth() >> 1, this.headerHeight + this.barHeight + (this.iconImage.getHeight() >> 3), this.iconImage.getWidth(), this.iconImage.getHeight());
        g.drawImage(this.iconImage, (this.width - this.iconImage.getWidth() >> 1) - (!this.trophiesWon[this.menuIndex] ? this.iconImage.getWidth() : 0), this.headerHeight + this.barHeight + (this.iconImage.getHeight() >> 3), 20);
        drawText(g, getText(105 + this.menuIndex), this.width - measureWidth(getText(105 + this.menuIndex), 0, false) >> 1, this.headerHeight + this.barHeight + (this.iconImage.getHeight() >> 3) + this.iconImage.getHeight() + (this.lineHeight >> 2), 0, 16, 0, 0);
        this.bar.paint(g);
      }
      else if ((this.currentScreen == 56) || (this.currentScreen == 57) || (this.currentScreen == 58))
      {
        drawScreen(g, getText(68), false);
        drawPanel(g, this.margin >> 1, this.barHeight + this.headerHeight, this.width - this.margin, height - this.headerHeight - (this.barHeight << 1) - (this.lineHeight >> 1));
        // The line text depends on the state: 56 uses 213, 58 uses 215, and 57 uses 207, or 208
        // when selection is 1.
        int textId = -1;
        if (this.currentScreen == 57)
        {
          textId = 207;
          if (this.menuIndex == 1) {
            textId = 208;
          }
        }
        else if (this.currentScreen == 58)
        {
          textId = 215;
        }
        else if (this.currentScreen == 56)
        {
          textId = 213;
        }
        int textY = this.barHeight + this.headerHeight + (this.lineHeight >> 1);
        drawScrollingText(g, getText(textId), this.width - measureWidth(getText(textId), 0, true) >> 1, textY, 0, 0, 0, 0, this.width - (this.margin * 3 >> 1));
        if (this.currentScreen == 58)
        {
          // A single wrapped line gets half a line of space above and 1.5 lines below. Multiple
          // lines are spaced lineHeight + 2 apart. menuItems[1] follows them in the other text
          // style.
          String[] itemLines = wrapText(this.menuItems[0], this.width - this.margin - 6, 16, 0);
          textY += this.fontHeight;
          if (itemLines.length == 1)
          {
            textY += (this.lineHeight >> 1);
            drawText(g, itemLines[0], this.width - measureWidth(itemLines[0], 0, false) >> 1, textY, 0, 16, 0, 0);
            textY += (this.lineHeight + (this.lineHeight >> 1));
          }
          else
          {
            textY += 2;
            for (int k = 0; k < itemLines.length; k++)
            {
              drawText(g, itemLines[k], this.width - measureWidth(itemLines[k], 0, false) >> 1, textY, 0, 16, 0, 0);
              textY += this.lineHeight + 2;
            }
          }
          drawText(g, this.menuItems[1], this.width - measureWidth(this.menuItems[1], 0, true) >> 1, textY, 0, 0, 0, 0);
        }
        int detailY = textY + ((this.lineHeight >> 1) + this.fontHeight);
        // The label and value block appears only for screens reached from state 45.
        if (((this.currentScreen == 56) && (this.originScreen == 45)) || ((this.currentScreen == 57) && (this.menuIndex == 0) && (this.originScreen == 45)))
        {
          // The message holds "label:" followed by a value ended by a backslash
          String labelText = "";
          String valueText = "";
          int colonPos = this.messageText.indexOf(':');
          int backslashPos = this.messageText.indexOf('\\');
          if ((colonPos >= 0) || (backslashPos >= 0))
          {
            // The label keeps its colon, and the value starts two characters after it and ends
            // before the backslash. For example, "Prize: 500\" splits into "Prize:" and "500".
            labelText = this.messageText.substring(0, colonPos + 1);
            valueText = this.messageText.substring(colonPos + 2, backslashPos);
          }
          String[] labelLines = new String[1];
          // Only a label wider than the screen minus the margin is wrapped.
          if (measureWidth(labelText, 0, true) > this.width - this.margin) {
            labelLines = wrapText(labelText, this.width - this.margin - 5, 0, 0);
          } else {
            labelLines[0] = labelText;
          }
          for (int lineIndex = 0; lineIndex < labelLines.length; lineIndex++)
          {
            drawText(g, labelLines[lineIndex], this.width - measureWidth(labelLines[lineIndex], 0, true) >> 1, detailY, 0, 0, 0, 0);
            detailY += this.fontHeight;
          }
          detailY += (this.lineHeight >> 1);
          drawText(g, valueText, this.width - measureWidth(valueText, 0, false) >> 1, detailY, 0, 16, 0, 0);
        }
        if ((this.currentScreen == 57) && (this.menuIndex == 1))
        {
          int teamIndex = 0;
          // There is no break, so the last TEAM_IDS position matching the car at
          // TEAM_TRACKS[playerTeam] wins. That position plus 75 gives the car's text id.
          for (int n = 0; n < TEAM_IDS.length; n++) {
            if (TEAM_TRACKS[this.playerTeam] == TEAM_IDS[n]) {
              teamIndex = n;
            }
          }
          String[] nameLines;
          int nameBottom;
          // A one-line car name leaves 1.5 font heights below it. A two-line name is raised by 2
          // pixels and leaves 2.5 font heights below it.
          if ((nameLines = wrapText(getText(teamIndex + 75), this.width - (this.margin << 1), 4, 0)).length == 1)
          {
            drawText(g, nameLines[0], this.width - measureWidth(nameLines[0], 0, true) >> 1, detailY, 0, 4, 1, 0);
            nameBottom = detailY + (this.fontHeight + (this.fontHeight >> 1));
          }
          else
          {
            drawText(g, nameLines[0], this.width - measureWidth(nameLines[0], 0, true) >> 1, detailY - 2, 0, 4, 1, 0);
            drawText(g, nameLines[1], this.width - measureWidth(nameLines[1], 0, true) >> 1, detailY + this.fontHeight, 0, 4, 1, 0);
            nameBottom = detailY + ((this.fontHeight << 1) + (this.fontHeight >> 1));
          }
          // The height left after the car name, the bottom bar and eight font heights becomes the
          // gap placed after each of the first two pairs. With height 320, nameBottom 150, bar 20 and
          // fontHeight 12, the gap is (320-150-20-6-96)/4 = 12. A gap below 10 switches to the
          // compact layout.
          int pairGap = (height - nameBottom - this.barHeight - (this.fontHeight >> 1) - (this.fontHeight << 3)) / 4;
          int compactLayout = 0;
          if (pairGap < 10)
          {
            pairGap = 0;
            compactLayout = 1;
          }
          int rowY = nameBottom + pairGap;
          String[] rewardLines = new String[6];
          // Starting every line empty means lines not yet revealed are drawn as blanks and keep
          // their place.
          for (int lineSlot = 0; lineSlot < rewardLines.length; lineSlot++) {
            rewardLines[lineSlot] = "";
          }
          int rewardMode = 1;
          // Reward lines appear one after another as the frame counter advances
          if (this.frameCounter > 5)
          {
            rewardLines[0] = getText(86);
            if (this.frameCounter > 10) {
              rewardLines[1] = ("$" + this.prize);
            }
          }
          // The reveal frames are: first label after frame 5 and its amount after 10, second pair
          // after 40 and 45, and total after 75 and 80.
          if (this.frameCounter > 40)
          {
            rewardLines[2] = getText(87);
            if (this.frameCounter > 45) {
              rewardLines[3] = ("$" + this.lastPayment);
            }
          }
          if (this.frameCounter > 75)
          {
            rewardLines[4] = getText(88);
            if (this.frameCounter > 80) {
              rewardLines[5] = ("$" + this.money);
            }
          }
          String noteText = "";
          // From frame 110 a non-empty special note replaces all reward lines: its heading comes
          // first, and its text follows from frame 115.
          if ((this.unlockedText != "") && (this.frameCounter >= 110))
          {
            for (int lineSlot = 0; lineSlot < rewardLines.length; lineSlot++) {
              rewardLines[lineSlot] = "";
            }
            rewardLines[0] = getText(175);
            if (this.frameCounter >= 115) {
              noteText = this.unlockedText;
            }
            rewardMode = 0;
          }
          // From frame 180 a non-empty extra note takes over in the same way, replacing the
          // special note. rewardMode = 0 marks note mode.
          if ((this.achievementText != "") && (this.frameCounter >= 180))
          {
            for (int lineSlot = 0; lineSlot < rewardLines.length; lineSlot++) {
              rewardLines[lineSlot] = "";
            }
            rewardLines[0] = getText(176);
            if (this.frameCounter >= 185) {
              noteText = this.achievementText;
            }
            rewardMode = 0;
          }
          if (noteText != "")
          {
            String[] noteLines;
            // The note is wrapped into at most five lines placed at slots 1 to 5, after the
            // heading in slot 0. Any further wrapped lines are dropped.
            int usedSlots = (noteLines = wrapText(noteText, this.width - this.margin, 0, 0)).length + 1 > 6 ? 6 : noteLines.length + 1;
            for (int lineSlot = 1; lineSlot < usedSlots; lineSlot++) {
              rewardLines[lineSlot] = noteLines[(lineSlot - 1)];
            }
          }
          if (compactLayout == 0)
          {
            for (int lineSlot = 0; lineSlot < rewardLines.length; lineSlot++)
            {
              if (measureWidth(rewardLines[lineSlot], 0, true) > this.width - this.margin - 2)
              {
                String[] parts = wrapText(rewardLines[lineSlot], this.width - this.margin - 2, 0, 0);
                for (int part = 0; part < parts.length; part++)
                {
                  // In reward mode, even slots (labels) use style 0 and odd slots (amounts) use
                  // style 4. In note mode, only the heading uses style 0.
                  drawText(g, parts[part], this.width - measureWidth(parts[part], 0, true) >> 1, rowY, 0, rewardMode != 0 ? (lineSlot & 0x1) == 0 ? 0 : 4 : lineSlot == 0 ? 0 : 4, 0, 0);
                  rowY += this.fontHeight + 2;
                }
              }
              else
              {
                drawText(g, rewardLines[lineSlot], this.width - measureWidth(rewardLines[lineSlot], 0, true) >> 1, rowY, 0, rewardMode != 0 ? (lineSlot & 0x1) == 0 ? 0 : 4 : lineSlot == 0 ? 0 : 4, 0, 0);
                rowY += this.fontHeight + 2;
              }
              // The spare gap is added after the first and second pairs only.
              if ((rewardMode != 0) && ((lineSlot == 1) || (lineSlot == 3))) {
                rowY += pairGap;
              }
            }
          }
          else
          {
            // Little room: show only the newest pair of lines
            int firstSlot = 0;
            // In reward mode, the start slot moves to pair two for frames 41 to 75 and to pair
            // three after frame 75. Note mode always starts at slot 0.
            if (rewardMode != 0)
            {
              if ((this.frameCounter > 40) && (this.frameCounter < 110)) {
                firstSlot = 2;
              }
              if (this.frameCounter > 75) {
                firstSlot = 4;
              }
            }
            // Reward mode shows one pair of lines, while note mode shows the heading plus three
            // note lines.
            for (int shownIndex = 0; shownIndex < (rewardMode != 0 ? 2 : 4); shownIndex++) {
              if (measureWidth(rewardLines[(shownIndex + firstSlot)], 0, true) > this.width - this.margin)
              {
                String[] parts = wrapText(rewardLines[(shownIndex + firstSlot)], this.width - this.margin - 2, 16, 0);
                for (int part = 0; part < parts.length; part++)
                {
                  drawText(g, parts[part], this.width - measureWidth(parts[part], 0, true) >> 1, rowY, 0, rewardMode != 0 ? (shownIndex & 0x1) == 0 ? 0 : 4 : shownIndex == 0 ? 0 : 4, 0, 0);
                  rowY += this.fontHeight + (this.lineHeight >> 2);
                }
              }
              else
              {
                drawText(g, rewardLines[(shownIndex + firstSlot)], this.width - measureWidth(rewardLines[(shownIndex + firstSlot)], 0, true) >> 1, rowY, 0, rewardMode != 0 ? (shownIndex & 0x1) == 0 ? 0 : 4 : shownIndex == 0 ? 0 : 4, 0, 0);
                rowY += this.fontHeight + (this.lineHeight >> 2);
              }
            }
          }
        }
        else
        {
          // In states 56 and 58, and in 57 when selection is not 1, the text below the panel comes
          // from the scroller.
          this.bar.paint(g);
        }
      }
      else if (this.currentScreen == 37)
      {
        this.panel.paint(g, false);
        String[] summaryLines = null;
        boolean[] bigFont = null;
        int i = 0;
        int tableMode = 0;
        // Modes 4 and 6 build a three-line summary, mode 2 shows the single info line, and other
        // modes pass null lines to drawOptionsBox.
        if ((this.raceMode != 4) && (this.raceMode != 6))
        {
          if (this.raceMode == 2)
          {
            tableMode = 1;
            (summaryLines = new String[1])[0] = this.menuItems[0];
          }
        }
        else
        {
          tableMode = 1;
          // The race number is shown counting from one, so heatIndex 2 is shown as 3. menuItems
          // must hold at least four entries here.
          String heatLabel = getText(111) + " " + (this.heatIndex + 1) + ":";
          String teamsLine = this.menuItems[0] + " - " + this.menuItems[1];
          String scoreLine = getText(214) + " " + this.menuItems[2] + ":" + this.menuItems[3];
          // The lines and the flag array run in parallel: the first line is unflagged and the
          // other two are flagged.
          summaryLines = new String[3];
          bigFont = new boolean[3];
          summaryLines[0] = teamsLine;
          bigFont[0] = false;
          summaryLines[1] = scoreLine;
          bigFont[1] = true;
          summaryLines[2] = heatLabel;
          bigFont[2] = true;
        }
        drawOptionsBox(g, summaryLines, bigFont, null, null, tableMode);
      }
      else if (this.currentScreen == 38)
      {
        drawScreen(g, getText(71), false);
        int panelTop = this.headerHeight + this.barHeight;
        drawPanel(g, this.margin >> 1, panelTop, this.width - this.margin, height - panelTop - this.barHeight - (this.lineHeight >> 1));
        // Each setup row is 4.5 font heights plus one line height tall. visibleRows is how many rows fit in
        // the panel, capped at all three.
        int setupRowHeight = (this.fontHeight << 2) + (this.fontHeight >> 1) + this.lineHeight;
        int panelHeight;
        int visibleRows = (panelHeight = height - panelTop - this.barHeight - (this.lineHeight >> 1)) / setupRowHeight;
        int firstRow = 0;
        if (visibleRows >= 3)
        {
          visibleRows = 3;
        }
        else
        {
          // Not all rows fit: scroll so the selected row stays visible
          switch (this.menuState)
          {
          // Maps the focused control to its row: the name is row 0, car and variant are row 1, and
          // difficulty is row 3, which is later clamped.
          case 0:
            firstRow = 0;
            break;
          case 1:
          case 2:
            firstRow = 1;
            break;
          case 3:
          case 4:
            firstRow = 2;
            break;
          case 5:
            firstRow = 3;
            break;
          default:
            break;
          }
          // Keeps the visible window inside the three rows. For example, with room for 2 rows and
          // menuState 5, the start is clamped from 3 to 1, showing rows 1 and 2.
          if (3 - visibleRows < firstRow) {
            firstRow = 3 - visibleRows;
          }
        }
        // The leftover height is shared by visibleRows + 1 equal gaps. With 200 pixels, 60-pixel rows and visibleRows
        // = 3, each gap is (200 - 180) / 4 = 5.
        int rowGap = (panelHeight - visibleRows * setupRowHeight) / (visibleRows + 1);
        int rowY = panelTop + rowGap;
        for (int setupRow = firstRow; setupRow < firstRow + visibleRows; setupRow++)
        {
          // The highlight outline surrounds the row that holds the focused control. menuState values
          // 3 and 4 outline no row.
          if (((this.menuState == 0) && (setupRow == 0)) || (((this.menuState == 1) || (this.menuState == 2)) && (setupRow == 1)) || ((this.menuState == 5) && (setupRow == 2)))
          {
            g.setClip(0, 0, this.width, height);
            g.setColor(this.colors[3]);
            g.drawRect(this.margin >> 1, rowY, this.width - this.margin, setupRowHeight);
          }
          if (setupRow == 0)
          {
            int labelY = rowY + this.lineHeight;
            drawText(g, getText(95), this.width - measureWidth(getText(95), 0, false) >> 1, labelY, 0, 16, 0, 0);
            int gridY = labelY + (this.lineHeight << 1);
            // Ten W characters set the width of the name grid. Each cell is one W wide plus 2
            // pixels, and each character is centred in its cell.
            String gridText = "WWWWWWWWWW";
            for (int cell = 0; cell < 10; cell++)
            {
              String emptyText = "";
              String cellText;
              if (' ' == this.inputBuffer[cell]) {
                cellText = emptyText + " ";
              } else {
                cellText = emptyText + this.inputBuffer[cell];
              }
              // The character under the cursor uses style 4 while the name row has focus.
              drawText(g, cellText, (this.width - measureWidth(gridText, 2, true) >> 1) + cell * (2 + measureWidth("W", 0, true)) + (measureWidth("W", 0, true) - measureWidth(cellText, 0, true) >> 1), gridY, 0, (this.cursorCol == cell) && (this.menuState == 0) ? 4 : 0, 0, 0);
              if ((this.menuState == 0) && (this.cursorCol == cell)) {
                // The "{" string is drawn one font line below the cursor character, centred in the
                // same cell.
                drawText(g, "{", (this.width - measureWidth(gridText, 2, true) >> 1) + cell * (2 + measureWidth("W", 0, true)) + (measureWidth("W", 0, true) - measureWidth("{", 0, true) >> 1), gridY + this.fontHeight, 0, 4, 0, 0);
              }
            }
            int gridLeft = this.width - measureWidth(gridText, 2, true) >> 1;
            int gridRight = (this.width - measureWidth(gridText, 2, true) >> 1) + measureWidth(gridText, 2, true);
            // The arrows show while the low five bits of frameCounter are 17 to 31, which is 15 of
            // every 32 frames.
            if ((this.menuState == 0) && ((this.frameCounter & 0x1F) > 16))
            {
              drawText(g, "<", gridLeft - 10 - measureWidth("<", 0, false), gridY, 0, 0, 0, 0);
              drawText(g, ">", gridRight + 10, gridY, 0, 0, 0, 0);
            }
          }
          if (setupRow == 1)
          {
            int labelY = rowY + (this.lineHeight >> 1);
            drawText(g, getText(68), this.width - measureWidth(getText(68), 0, false) >> 1, labelY, 0, 16, 0, 0);
            int valueY = labelY + (this.lineHeight + 2);
            // Once the variant control has focus, the row shows the variant name instead of the
            // car name.
            if (this.menuState >= 2)
            {
              drawText(g, getText(181), this.width - measureWidth(getText(181), 0, false) >> 1, valueY, 0, 16, 0, 0);
              int nameY = valueY + (this.lineHeight + this.lineHeight);
              // Converts the selected car's text id back to its type, then finds the first
              // position of that type. With position 2 and variant 3, the name read is names[19].
              byte carType = TEAM_IDS[TEAM_NAME_TEXTS[this.menuIndex] - 75];
              int teamIndex = -1;
              for (int typeIndex = 0; typeIndex < TEAM_IDS.length; typeIndex++) {
                if (TEAM_IDS[typeIndex] == carType)
                {
                  teamIndex = typeIndex;
                  break;
                }
              }
              drawText(g, this.riderNames[(teamIndex << 3) + this.baseRank], this.width - measureWidth(this.riderNames[(teamIndex << 3) + this.baseRank], 0, true) >> 1, nameY, 0, 0, 0, 0);
            }
            else
            {
              drawText(g, getText(94), this.width - measureWidth(getText(94), 0, false) >> 1, valueY, 0, 16, 0, 0);
              int nameTop;
              // The car name is centred in a band of four font heights. A two-line name straddles
              // that centre by half a font height on each side.
              int nameY = (nameTop = valueY + (this.lineHeight + 2)) + (((this.fontHeight << 2) - (this.lineHeight << 1) >> 1) - (this.fontHeight >> 1));
              String[] nameLines;
              if ((nameLines = wrapText(getText(TEAM_NAME_TEXTS[this.menuIndex]), this.width - this.margin * 5, 0, 0)).length > 1)
              {
                drawText(g, nameLines[0], this.width - measureWidth(nameLines[0], 0, true) >> 1, nameY - (this.fontHeight >> 1), 0, 0, 0, 0);
                drawText(g, nameLines[1], this.width - measureWidth(nameLines[1], 0, true) >> 1, nameY + (this.fontHeight >> 1), 0, 0, 0, 0);
              }
              else
              {
                drawText(g, nameLines[0], this.width - measureWidth(nameLines[0], 0, true) >> 1, nameY, 0, 0, 0, 0);
              }
            }
            if (((this.menuState == 1) || (this.menuState == 2)) && ((this.frameCounter & 0x1F) > 16))
            {
              // A left arrow appears only when the focused value can still decrease, and a right
              // arrow only while selection is below the last car or the variant is below 5.
              if (((this.menuIndex > 0) && (this.menuState == 1)) || ((this.baseRank > 0) && (this.menuState == 2))) {
                drawText(g, "<", this.margin - 1, rowY + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
              }
              if (((this.menuIndex < TEAM_NAME_TEXTS.length - 1) && (this.menuState == 1)) || ((this.baseRank < 5) && (this.menuState == 2))) {
                drawText(g, ">", this.width - this.margin - measureWidth("<", 0, true) + 2, rowY + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
              }
            }
          }
          if (setupRow == 2)
          {
            int labelY = rowY + this.lineHeight;
            drawText(g, getText(220), this.width - measureWidth(getText(220), 0, false) >> 1, labelY, 0, 16, 0, 0);
            // The difficulty label is text 221, 222 or 223, and its arrows are limited to the
            // range 0 to 2.
            drawText(g, getText(221 + this.sponsorIndex), this.width - measureWidth(getText(221 + this.sponsorIndex), 0, true) >> 1, rowY + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
            if ((this.menuState == 5) && ((this.frameCounter & 0x1F) > 16))
            {
              if (this.sponsorIndex > 0) {
                drawText(g, "<", this.margin - 1, rowY + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
              }
              if (this.sponsorIndex < 2) {
                drawText(g, ">", this.width - this.margin - measureWidth("<", 0, true) + 2, rowY + this.lineHeight + 2 + (this.lineHeight << 1) + (this.lineHeight >> 1), 0, 0, 0, 0);
              }
            }
          }
          // The next row starts after this row plus one shared gap.
          rowY += rowGap + setupRowHeight;
        }
      }
      else if (this.currentScreen == 21)
      {
        drawScreen(g, getText(9), false);
        drawPanel(g, this.margin >> 1, this.headerHeight + this.barHeight, this.width - this.margin, height - this.headerHeight - (this.barHeight << 1) - (this.lineHeight >> 1));
        drawItemList(g, 0);
        for (int i = 0; i < this.menuItems.length; i++) {
          drawText(g, this.menuItems[i], this.width - measureWidth(this.menuItems[i], 0, false) >> 1, this.headerHeight + this.barHeight + (this.lineHeight >> 1) + (this.lineHeight + 2) * i, 0, 16, 0, 0);
        }
      }
      else if ((this.currentScreen == 60) || (this.currentScreen == 61))
      {
        // State 60 uses text 174 for its header and state 61 uses text 165.
        int titleId = 174;
        if (this.currentScreen == 61) {
          titleId = 165;
        }
        drawScreen(g, getText(titleId), false);
        int panelTop = this.headerHeight + this.barHeight;
        // The top panel is four line heights tall. The arrows are vertically centred across the
        // two-line text area at half a line down.
        drawPanel(g, this.margin >> 1, panelTop, this.width - this.margin, (this.lineHeight << 1) + (this.lineHeight << 1));
        int textY = panelTop + this.lineHeight;
        if (this.selectedEntry > 0) {
          drawText(g, "<", this.margin, textY + (2 * this.lineHeight - this.lineHeight >> 1), 0, 16, 0, 0);
        }
        if (this.selectedEntry < this.optionsFlags.length - 1) {
          drawText(g, ">", this.width - this.margin - measureWidth(">", 0, false), textY + (2 * this.lineHeight - this.lineHeight >> 1), 0, 16, 0, 0);
        }
        // A single sub-line is centred at half a line down. Two sub-lines fill the area, one line
        // apart.
        if (this.wrappedLines.length == 1)
        {
          drawText(g, this.wrappedLines[0], this.width - measureWidth(this.wrappedLines[0], 0, false) >> 1, textY + (this.lineHeight >> 1), 0, 16, 0, 0);
        }
        else
        {
          drawText(g, this.wrappedLines[0], this.width - measureWidth(this.wrappedLines[0], 0, false) >> 1, textY, 0, 16, 0, 0);
          int secondLine = textY + this.lineHeight;
          drawText(g, this.wrappedLines[1], this.width - measureWidth(this.wrappedLines[1], 0, false) >> 1, secondLine, 0, 16, 0, 0);
        }
        boolean achieved = this.achievements[this.selectedEntry];
        int lowerPanelTop = this.headerHeight + this.barHeight + (this.lineHeight << 2) + this.fontHeight;
        drawPanel(g, this.margin >> 1, lowerPanelTop, this.width - this.margin, height - lowerPanelTop - this.barHeight - this.lineHeight);
        int contentTop;
        // The icon image holds the two toggle states stacked vertically. A clip of half its height
        // shows the top half when the option is on and the bottom half when it is off.
        // lineGap moves the pair vertically.
        int iconY = (contentTop = lowerPanelTop + this.fontHeight) + this.lineGap;
        g.setClip(0, iconY, this.width, this.iconImage.getHeight() >> 1);
        g.drawImage(this.iconImage, this.width - this.iconImage.getWidth() >> 1, iconY - (achieved ? 0 : this.iconImage.getHeight() >> 1), 20);
        this.bar.paint(g);
      }
      else if ((this.currentScreen == 9) || (this.currentScreen == 59) || (this.currentScreen == 52) || (this.currentScreen == 34) || (this.currentScreen == 15))
      {
        // The header text defaults to 10. State 52 uses 115, state 34 uses 30 and state 15 uses
        // 18.
        int titleId = 10;
        if (this.currentScreen == 52) {
          titleId = 115;
        } else if (this.currentScreen == 34) {
          titleId = 30;
        } else if (this.currentScreen == 15) {
          titleId = 18;
        }
        drawScreen(g, getText(titleId), false);
        // State 34 also shows the current money in the header, placed the same way as on screen
        // 47.
        if (this.currentScreen == 34)
        {
          int moneyY;
          if (this.coinImage != null) {
            moneyY = (this.coinImage.getHeight() - this.fontHeight >> 1) - 2;
          } else {
            moneyY = ((this.barHeight * 3 >> 1) - this.fontHeight >> 1) - 2;
          }
          drawText(g, "$" + this.money + "", this.width - this.margin - measureWidth("$" + this.money + "", 0, true), moneyY, 0, 4, 0, 0);
        }
        drawItems(g);
      }
      else if (this.currentScreen == 16)
      {
        g.setClip(0, 0, this.width, height);
        if ((this.panel != null) && (this.redrawRace)) {
          this.panel.paint(g, false);
        }
        String[] summaryLines = null;
        boolean[] bigFont = null;
        String[] timeLines = null;
        int tableMode = 0;
        // Only the first matching message is shown: a mode-7+ custom message, then the error
        // notice, then time-out, then failure or abort unless a result notice is pending, then the
        // result notice. Otherwise the race summary is shown.
        if (this.raceMode >= 7)
        {
          drawPagedMessage(g, this.messageText, true);
        }
        else if (this.busy)
        {
          drawPagedMessage(g, getText(233), false);
        }
        else if (this.playerFell)
        {
          drawPagedMessage(g, getText(234), false);
        }
        else if (((this.playerFalseStart) || (this.riderExcluded)) && (!this.pendingFinish))
        {
          drawPagedMessage(g, getText(120), false);
        }
        else if (this.pendingFinish)
        {
          drawPagedMessage(g, getText(177), false);
        }
        else
        {
          if ((this.raceMode != 4) && (this.raceMode != 6))
          {
            if (this.raceMode == 2)
            {
              tableMode = 2;
              summaryLines = new String[1];
              if (this.menuItems != null) {
                summaryLines[0] = this.menuItems[0];
              } else {
                summaryLines[0] = "";
              }
            }
          }
          else
          {
            tableMode = 2;
            String heatLabel = getText(119) + " " + (this.heatIndex + 1) + ":";
            String teamsLine = this.menuItems[0] + " - " + this.menuItems[1];
            // The score shows the rival first unless playerFirst puts the player first.
            String heatScore = "" + this.roundRivalPoints + ":" + this.roundOwnPoints;
            if (this.playerFirst) {
              heatScore = "" + this.roundOwnPoints + ":" + this.roundRivalPoints;
            }
            summaryLines = new String[3];
            bigFont = new boolean[3];
            summaryLines[0] = teamsLine;
            bigFont[0] = false;
            summaryLines[1] = (getText(214) + " " + this.menuItems[2] + ":" + this.menuItems[3]);
            bigFont[1] = true;
            summaryLines[2] = (heatLabel + " " + heatScore);
            bigFont[2] = true;
          }
          // The finishing time is listed only for a race that ended normally.
          if ((!this.playerFalseStart) && (!this.riderExcluded) && (!this.playerFell))
          {
            // The operands are concatenated as strings, so each value prints as its tens digit
            // then its units digit. For example, 7 seconds and fraction 5 give "07,05".
            String timeText = getText(110) + " " + this.raceSeconds / 10 + this.raceSeconds % 10 + "," + this.raceFraction / 10 + this.raceFraction % 10;
            (timeLines = new String[1])[0] = timeText;
          }
          drawOptionsBox(g, summaryLines, bigFont, timeLines, null, tableMode);
        }
      }
      else if (this.currentScreen == 17)
      {
        if ((this.redrawRace) && (this.panel != null))
        {
          this.panel.paint(g, false);
          this.redrawRace = false;
        }
        if (this.raceMode >= 7) {
          drawPagedMessage(g, this.messageText, true);
        } else {
          drawPanel(g, this.margin >> 1, this.barHeight * 3, this.width - this.margin, height - this.barHeight * 6);
        }
      }
      else if (this.currentScreen == 76)
      {
        drawScreen(g, getText(219), false);
        drawPanel(g, this.margin >> 1, this.barHeight + this.headerHeight, this.width - this.margin, height - (this.barHeight << 1) - this.headerHeight - (this.lineHeight >> 1));
        if (this.iconImage != null) {
          g.drawImage(this.iconImage, this.width - this.iconImage.getWidth() >> 1, this.barHeight + this.headerHeight + this.fontHeight, 20);
        } else {
          drawText(g, getText(221 + this.sponsorIndex), this.width - measureWidth(getText(221 + this.sponsorIndex), 0, false) >> 1, this.barHeight + this.headerHeight + this.fontHeight, 0, 20, 0, 0);
        }
        this.bar.paint(g);
      }
      else if (this.currentScreen == 71)
      {
        g.setColor(16316663);
        g.fillRect(0, 0, this.width, height);
        // The logo is centred vertically in the space above the scroller's reported y position.
        g.drawImage(this.backgroundImage, this.width - this.backgroundImage.getWidth() >> 1, this.bar.getY(true) - this.backgroundImage.getHeight() >> 1, 20);
        this.bar.paint(g);
        // The extra option label and text 4 sit in the bottom corners until hasExtraOption is set.
        if ((!this.hasExtraOption) && (hasBuyUrl()))
        {
          drawText(g, getLabel(), 2, height - this.lineHeight - 2, 0, 16, 0, 0);
          drawText(g, getText(4), this.width - measureWidth(getText(4), 0, false) - 2, height - this.lineHeight - 2, 0, 16, 0, 0);
        }
      }
    }
    else
    {
      // The header text is chosen by state: 28 for 31, 29 for 33, and 67, 68 and 69 for 44, 45 and
      // 46. State 32 gets an empty header.
      int titleId = -1;
      if (this.currentScreen == 31) {
        titleId = 28;
      } else if (this.currentScreen == 33) {
        titleId = 29;
      } else if (this.currentScreen == 44) {
        titleId = 67;
      } else if (this.currentScreen == 45) {
        titleId = 68;
      } else if (this.currentScreen == 46) {
        titleId = 69;
      }
      drawScreen(g, titleId == -1 ? "" : getText(titleId), false);
      int textY = this.headerHeight + this.barHeight + (this.lineHeight >> 1);
      // The panel starts directly under the header bar, half a line above where the first text
      // line is drawn.
      drawPanel(g, this.margin >> 1, textY - (this.lineHeight >> 1), this.width - this.margin, height - (this.barHeight << 1) - this.headerHeight - (this.lineHeight >> 1));
      // The versus screen replaces the info lines with a single fixed heading.
      if (this.currentScreen == 45)
      {
        drawText(g, getText(216), this.width - measureWidth(getText(216), 0, true) >> 1, textY, 0, 0, 1, 0);
        textY += this.fontHeight;
      }
      else
      {
        for (int k = 0; k < this.menuItems.length; k++)
        {
          drawText(g, this.menuItems[k], this.width - measureWidth(this.menuItems[k], 0, true) >> 1, textY, 0, 0, 1, 0);
          textY += this.fontHeight;
        }
      }
      if (this.currentScreen == 45)
      {
        // Versus screen: first name above the badge, second name below
        int contentHeight;
        // quarterHeight is a quarter of contentHeight. The first name is centred at a quarter
        // of the way down, the badge at half, and the second name at three quarters.
        int quarterHeight = (contentHeight = height - this.headerHeight - (this.barHeight << 1) - this.lineHeight - this.fontHeight) >> 2;
        int contentTop = textY;
        int firstNameY = textY + quarterHeight;
        int lineWidth = measureWidth(this.menuItems[0], 0, true);
        int leftMargin = this.margin;
        if (lineWidth > this.width - (this.margin << 1))
        {
          String[] nameLines = wrapText(this.menuItems[0], this.width - (this.margin << 1), 0, 0);
          // The wrapped lines are centred as a block on firstNameY by starting half the block height above
          // it.
          int lineY = firstNameY + (0 - this.fontHeight * nameLines.length >> 1);
          for (int lineIndex = 0; lineIndex < nameLines.length; lineIndex++)
          {
            drawText(g, nameLines[lineIndex], leftMargin + (this.width - leftMargin - measureWidth(nameLines[lineIndex], 0, true) - (this.margin >> 1) >> 1), lineY, 0, 0, 1, 0);
            lineY += this.fontHeight;
          }
        }
        else
        {
          int lineY = firstNameY + (0 - this.fontHeight >> 1);
          drawText(g, this.menuItems[0], leftMargin + (this.width - leftMargin - lineWidth - (this.margin >> 1) >> 1), lineY, 0, 0, 1, 0);
        }
        if (this.playerImage != null)
        {
          g.setClip(0, 0, this.width, height);
          // The badge image is centred on the middle of the content area. The "VS" text is drawn
          // there instead when no image is loaded.
          g.drawImage(this.playerImage, this.width - this.playerImage.getWidth() >> 1, contentTop + (contentHeight >> 1) - (this.playerImage.getHeight() >> 1), 20);
        }
        else
        {
          drawText(g, "VS", this.width - measureWidth("VS", 0, true) >> 1, contentTop + (contentHeight >> 1) - (this.fontHeight >> 1), 0, 0, 1, 0);
        }
        int secondNameY = contentTop + (contentHeight >> 1) + quarterHeight;
        int secondWidth;
        if ((secondWidth = measureWidth(this.wrappedLines[0], 0, true)) > this.width - (this.margin << 1))
        {
          String[] nameLines = wrapText(this.wrappedLines[0], this.width - (this.margin << 1), 0, 0);
          textY = secondNameY + (0 - this.fontHeight * nameLines.length >> 1);
          for (int lineIndex = 0; lineIndex < nameLines.length; lineIndex++)
          {
            drawText(g, nameLines[lineIndex], (this.margin >> 1) + (this.width - leftMargin - measureWidth(nameLines[lineIndex], 0, true) - (this.margin >> 1) >> 1), textY, 0, 0, 1, 0);
            textY += this.fontHeight;
          }
        }
        else
        {
          textY = secondNameY + (0 - this.fontHeight >> 1);
          drawText(g, this.wrappedLines[0], (this.margin >> 1) + (this.width - leftMargin - secondWidth - (this.margin >> 1) >> 1), textY, 0, 0, 1, 0);
        }
      }
      else
      {
        // Other states show messageText centred under the info lines, limited to the screen width
        // minus 1.5 margins.
        drawScrollingText(g, this.messageText, this.width - measureWidth(this.messageText, 0, true) >> 1, textY, 0, 0, 1, 0, this.width - (this.margin * 3 >> 1));
      }
      if ((this.currentScreen == 31) || (this.currentScreen == 32) || (this.currentScreen == 33))
      {
        if (this.menuIndex > 0) {
          // The selection arrows sit on the last info line drawn, one font height above textY.
          drawText(g, "<", (measureWidth("<", 0, false) >> 1) + this.margin, textY - this.fontHeight + (this.fontHeight - this.lineHeight >> 1), 0, 16, 1, 0);
        }
        int lastIndex = TRACK_IDS.length - 1;
        if (this.menuIndex < lastIndex) {
          drawText(g, ">", this.width - (measureWidth(">", 0, false) >> 1) - measureWidth(">", 0, true) - this.margin, textY - this.fontHeight + (this.fontHeight - this.lineHeight >> 1), 0, 16, 1, 0);
        }
      }
      if (this.trackLocked)
      {
        g.setClip(0, 0, this.width, height);
        // The icon is placed at a fixed 3 font heights below the header, drawn over any text
        // there.
        int iconY = this.headerHeight + this.barHeight + this.fontHeight * 3;
        g.drawImage(this.iconImage, this.width - this.iconImage.getWidth() >> 1, iconY, 20);
      }
      // The versus screen draws its own content, so it skips the scroller.
      if (this.currentScreen != 45) {
        this.bar.paint(g);
      }
    }
    // Soft key labels
    if (this.hasText)
    {
      // clearSoftKeyBar restores the full clip. Only state 7 also blacks out the bottom bar before
      // the labels are drawn.
      if (this.playBarVisible)
      {
        g.setClip(0, 0, this.width, height);
        if (this.currentScreen == 7)
        {
          g.setColor(0);
          g.fillRect(0, height - this.barHeight, this.width, this.barHeight);
        }
      }
      // Soft-key labels are centred vertically in the bottom bar.
      int labelY = height - this.barHeight + (this.barHeight - this.fontHeight >> 1);
      // States 49 and 47 show the left and right keys together with the centre key. In other
      // states a non-empty centre key replaces the left and right labels.
      if ((this.currentScreen == 49) || (this.currentScreen == 47))
      {
        if (this.leftText != "") {
          drawText(g, this.leftText, 4, labelY, 0, 0, 0, 0);
        }
        if (this.rightSoftKey != "") {
          drawText(g, this.rightSoftKey, -4, labelY, 0, 0, 2, this.width - measureWidth(this.rightSoftKey, 0, true));
        }
        if (this.centerSoftKey == "") {
          return;
        }
      }
      else if (this.centerSoftKey == "")
      {
        if (this.leftText != "") {
          drawText(g, this.leftText, 4, labelY, 0, 0, 0, 0);
        }
        if (this.rightSoftKey != "") {
          drawText(g, this.rightSoftKey, -4, labelY, 0, 0, 2, this.width - measureWidth(this.rightSoftKey, 0, true));
        }
        return;
      }
      // A blinking center key is hidden for half of every 8 frames
      if ((!this.blinkingLabel) || ((this.frameCounter & 0x7) > 3)) {
        drawText(g, this.centerSoftKey, this.width - measureWidth(this.centerSoftKey, 0, true) >> 1, labelY, 0, 0, 0, 0);
      }
    }
  }

    /*
     * Runs a vertical text menu inside a rectangle. configure lays out the labels once: it sets the
     * row geometry, how many rows fit, the first row's Y, and each label's X for its alignment.
     * moveSelection is the per-frame update. It applies up/down keys to menuIndex and the scroll
     * window, eases the slide-in offsets towards zero, and moves a too-wide selected label back and
     * forth. drawItems then paints the visible rows, the highlight box and the blinking scroll arrows
     * from that shared state. configure must run before the other two, because they index labelWidths,
     * labelX and slideOffsets.
     */


    private void configure(int left, int top, int width, int height,
                               String[] labels, int gap, int offset,
                               int fontId, int highlightColor, int align,
                               int selectedIndex, int y0, boolean animateIn) {
        this.left = left;
        this.top = top;
        this.boxWidth = width;
        this.boxHeight = height;
        this.fontStyle = 0;
        this.fontSize = fontId;
        this.highlightColor = highlightColor;
        this.cellPadding = 4;
        this.labels = labels;
        this.footerY = align & 3;

        labelX = null;
        labelWidths = null;

        this.animateIn = animateIn;

        // Arguments below 8 select the small line height; all others select the big one.
        itemHeight = (fontId < 8 ? this.fontHeight : this.lineHeight);
        rowHeight = itemHeight + this.cellPadding;

        // Items start below the screen and slide up into place when animated
        slideOffsets = new int[this.labels.length];
        for (int idx = 0; idx < slideOffsets.length; idx++) {
            if (this.animateIn) {
                // Each item starts just below the screen, and each later item starts 20 pixels
                // lower, so the items arrive one after another.
                slideOffsets[idx] = this.height - this.top + idx * 20;
            } else {
                slideOffsets[idx] = 0;
            }
        }


        // One "W" width is used as the extra travel and right margin for the moving label.
        scrollSpacer = measureWidth("W", fontStyle, this.fontSize <= 4);
        scrollStep = scrollSpeed;
        scrollOffset = 0;
        scrollTick = 0;
        menuIndex = selectedIndex;

        visibleCount = 0;
        scrollTop = 0;
        labelX = new int[this.labels.length];
        labelWidths = new int[this.labels.length];

        // The space left after reserving one item height above and one below for the arrows is
        // divided into rows. For example, height 100, itemHeight 10 and rowHeight 14 give (100 -
        // 20) / 14 = 5 rows.
        visibleCount = this.boxHeight - (itemHeight << 1);
        visibleCount /= rowHeight;
        visibleCount = (visibleCount >= this.labels.length ? this.labels.length : visibleCount);

        // If only one label would be hidden, all labels are shown instead. With 6 labels, 5
        // fitting rows become 6.
        if (visibleCount + 1 == this.labels.length) {
            visibleCount = this.labels.length;
        }

        // The rows are centred vertically; the extra cellPadding makes up for the padding after
        // the last row. In the example above, 6 rows give top + (100 - 84 + 4) / 2 = top + 10.
        firstRowY = this.top + ((this.boxHeight - visibleCount * rowHeight + this.cellPadding) >> 1);
        // Bit 2 of align places the rows at the top instead of centring them.
        if ((align >> 2) == 1) {
            firstRowY = this.top;
        }

        int count = 0;

        for (count = 0; count < this.labels.length; count++) {
            String label = this.labels[count];

            int ellipsisWidth = measureWidth("...", fontStyle, this.fontSize <= 4);

            labelWidths[count] = measureWidth(label, fontStyle, fontId < 8);

            // A label as wide as the menu is cut to fit with "..." so that its X is computed from
            // the shortened text, but labelWidths keeps the full width.
            if (labelWidths[count] >= this.boxWidth) {
                label = new StringBuffer().append(
                        clipText(label, 0, fontStyle, this.fontSize, this.boxWidth - ellipsisWidth))
                        .append("...").toString();
            }
            // 1 centres the label, 2 right-aligns it, and any other value left-aligns it.
            if (footerY == 1) {
                labelX[count] =
                        this.left +
                                ((this.boxWidth -
                                        measureWidth(label, fontStyle, fontId < 8)) >> 1);
            } else if (footerY == 2) {
                labelX[count] =
                        this.left + this.boxWidth - measureWidth(label, fontStyle, fontId < 8);
            } else {
                labelX[count] = this.left;
            }
        }

        // An out-of-range selection falls back to 0. A selection below the first page becomes the
        // top row of the window, capped so the window never runs past the last label.
        if (menuIndex >= this.labels.length) {
            menuIndex = 0;
        }
        if (menuIndex >= visibleCount) {
            scrollTop = menuIndex;
            if (scrollTop + visibleCount >= this.labels.length) {
                scrollTop = this.labels.length - visibleCount;
            }
        }
    }

    /**
     * Replaces one label and works out its width and X the same way configure does.
     */
    private void setLabel(int index, String text) {
        if (index > labels.length) {
            return;
        }
        labels[index] = text;

        int ellipsisWidth = measureWidth("...", fontStyle, fontSize <= 4);

        labelWidths[index] = measureWidth(text, fontStyle, fontSize < 8);
        if (labelWidths[index] >= boxWidth) {
            text = new StringBuffer().append(
                    clipText(text, 0, fontStyle, fontSize, boxWidth - ellipsisWidth))
                    .append("...").toString();
        }
        if (footerY == 1) {
            labelX[index] =
                    left + ((boxWidth -
                            (measureWidth(text, fontStyle, fontSize < 8))) >> 1);
            return;
        }
        if (footerY == 2) {
            labelX[index] =
                    left + boxWidth - measureWidth(text, fontStyle, fontSize < 8);
            return;
        }
        labelX[index] = left;
    }

    /**
     * A key press moves the selection by one and restarts the moving-label cycle. The window
     * scrolls when the selection leaves it, and both are clamped to the list ends.
     */
    private void moveSelection() {
        if (upPressed || upAltPressed) {
            upPressed = false;
            upAltPressed = false;
            menuIndex--;
            playSound(4);
            scrollTick = 0;
            scrollOffset = 0;
            scrollStep = scrollSpeed;
            if (menuIndex < scrollTop) {
                scrollTop--;
            }
            if (menuIndex < 0) {
                menuIndex = 0;
                scrollTop = 0;
            }
            if (menuIndex < scrollTop) {
                menuIndex = scrollTop;
            }
        } else if (downPressed || downAltPressed) {
            downPressed = false;
            downAltPressed = false;
            menuIndex++;
            playSound(4);
            scrollTick = 0;
            scrollOffset = 0;
            scrollStep = scrollSpeed;
            if (menuIndex - scrollTop >= visibleCount) {
                scrollTop++;
            }
            // Going past the last label pins the selection there and shows the final page.
            if (menuIndex >= labels.length) {
                menuIndex = labels.length - 1;
                scrollTop = labels.length - visibleCount;
            }
            if (menuIndex >= scrollTop + visibleCount) {
                menuIndex = scrollTop + visibleCount - 1;
            }
        }

        // Each call eases the offsets. While an offset is above screenHeight / 20 it drops by that
        // amount; then it halves while it is above 2; then it counts down to 0. With screenHeight
        // 320 that gives steps of 16, then halving, then 1.
        for (int idx = 0; idx < slideOffsets.length; idx++) {
            if (slideOffsets[idx] > this.height / 20) {
                slideOffsets[idx] -= this.height / 20;
            } else if (slideOffsets[idx] > 2) {
                slideOffsets[idx] = slideOffsets[idx] / 2;
            } else if (slideOffsets[idx] > 0) {
                slideOffsets[idx]--;
            }
        }

        // Selected label too wide: scroll it back and forth after a short delay
        if (labelWidths[menuIndex] > boxWidth && scrollTick++ > scrollDelay) {
            scrollOffset -= scrollStep;
            if ((scrollStep > 0 &&
                    scrollOffset < -(labelWidths[menuIndex] - boxWidth + scrollSpacer)) ||
                    (scrollStep < 0 && scrollOffset > 0)) {
                scrollStep = -scrollStep;
                scrollTick = 0;
            }
        }
    }

    private void drawItems(Graphics graphics) {

        // The highlight is sized from the widest label plus three item heights, then kept between
        // half the menu width and the full width, and at most screenWidth - 10. For example, a
        // widest label of 60 with itemHeight 10 gives 90, which is raised to 100 when width is
        // 200.
        int maxTextWidth = 0;
        for (int idx = 0; idx < labelWidths.length; idx++) {
            if (labelWidths[idx] > maxTextWidth) {
                maxTextWidth = labelWidths[idx];
            }
        }

        int fillWidth = maxTextWidth + itemHeight * 3;

        if (fillWidth < boxWidth >> 1) {
            fillWidth = boxWidth >> 1;
        }
        if (fillWidth > boxWidth) {
            fillWidth = boxWidth;
        }
        if (fillWidth > this.width - 10) {
            fillWidth = this.width - 10;
        }

        for (int row = 0; row < visibleCount; row++) {
            int idx = scrollTop + row;
            int y = firstRowY + row * rowHeight;
            String label = labels[idx];
            int clippedOffset = 0;

            // Only the selected over-wide label is drawn from its scroll offset, and clippedOffset
            // moves it along. Other over-wide labels are cut with "...".
            if (labelWidths[idx] >= boxWidth) {
                if (idx == menuIndex) {
                    clippedOffset = findCharAt(label, scrollOffset, fontStyle, fontSize);
                    label = clipText(labels[idx], scrollOffset, fontStyle, fontSize,
                            boxWidth - scrollSpacer);
                } else {
                    label = new StringBuffer().append(clipText(label, 0,
                            fontStyle, fontSize,
                            boxWidth - measureWidth("...",
                                    fontStyle,
                                    fontSize <= 4))).
                            append("...").toString();
                }

            }

            if (idx == menuIndex) {
                // The box is drawn only once the selected item has nearly finished sliding in. The
                // clip is widened to the full screen first so the border lines outside the box are
                // not cut off.
                if (slideOffsets[idx] <= 1) {
                    graphics.setClip(0, 0, this.width, this.height);

                    int boxX = left + ((boxWidth - fillWidth) >> 1);
                    int boxY = y - (cellPadding >> 1);
                    int boxBottom = y - (cellPadding >> 1) + itemHeight + cellPadding;

                    Sprite.fillGradient(graphics, boxX, boxY, fillWidth, itemHeight + cellPadding,
                            8007428, 2829100, true);

                    graphics.setColor(colors[3]);
                    graphics.drawLine(boxX, boxY, boxX + fillWidth - 1, boxY);
                    // The side lines sit one pixel outside the box, and the top and bottom lines
                    // sit on its edges.
                    graphics.drawLine(boxX - 1, boxY + 1, boxX - 1, boxBottom - 1);
                    graphics.drawLine(boxX + fillWidth, boxY + 1, boxX + fillWidth,
                            boxBottom - 1);
                    graphics.drawLine(boxX, boxBottom, boxX + fillWidth - 1, boxBottom);

                }

                // The selected label switches to highlightColor only once its slide has settled.
                drawText(graphics, label, labelX[idx] + clippedOffset,
                        y + slideOffsets[idx], fontStyle,
                        (slideOffsets[idx] <= 1 ? highlightColor : fontSize), 0, 0);
            } else {
                drawText(graphics, label, labelX[idx] + clippedOffset,
                        y + slideOffsets[idx], fontStyle, fontSize, 0, 0);
            }
        }

        // Blinking scroll arrows above and below the visible rows
        if (scrollTop > 0 && (frameCounter & 7) > 3) {
            drawText(graphics, "{",
                    left +
                            ((boxWidth -
                                    (measureWidth("{", fontStyle, fontSize <= 4))) >> 1),
                    firstRowY - itemHeight - (cellPadding >> 1), 0,
                    fontSize, 0, 0);

        }
        // The lower arrow also waits until the last item has almost finished sliding in. It is
        // positioned using the width of "{", the same as the upper arrow.
        if ( (scrollTop + visibleCount < labels.length) && (frameCounter & 7) > 3 && slideOffsets[slideOffsets.length - 1] < 2) {
            drawText(graphics, "}",
                    left +
                            ((boxWidth - (measureWidth("{", fontStyle, fontSize <= 4))) >> 1),
                    firstRowY + visibleCount * rowHeight - (cellPadding >> 1) + 2, 0,
                    fontSize, 0, 0);
        }
    }
}
