/*
 * Prepares the screen held in the inherited screen field whenever it is entered. It loads images,
 * wraps texts into scrollers or option menus, fills the table in buttons and chooses the soft-key
 * labels. Results of a finished hand arrive in finishOrder, activeSlots and eliminatedSlots. They
 * are folded into per-player points, team scores and comma-joined result strings, and the league
 * path later ranks teamPoints and teamDiff into a standings grid. Achievement flags, unlocked
 * modes, the streak and the bonus totals are written with storeValue followed by commit. Some
 * branches pass control on with switchScreen or changeState and return early.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends AppContext
{
    /**
     * Checked with activationState to choose the text of the second item in the screen 9 menu.
     */
    private boolean activated;
    private int activationState;
    public byte bigLineHeight;              // height of a large font
    public byte lineHeight;                 // height of a small font
    private int urlIndex;
    private Image backgroundImage;
    private Image panelImage;
    private Image trophyImage;
    private int rulesPosition;
    /**
     * Layout height reserved at the top and again at the bottom; most text areas subtract it twice
     * from screenHeight.
     */
    private int barHeight;
    /**
     * Vertical offset where content starts; every layout adds it before barHeight.
     */
    private int topY;
    private int inputHeight;
    /**
     * Horizontal margin; text areas start at sideMargin and are screenWidth minus twice this wide.
     */
    private int sideMargin;
    private boolean optionFlag;
    private boolean hasText;
    /**
     * Restored into rulesPosition on screen 21 unless it is -1, which means no saved position.
     */
    private int savedRulesPosition;
    private boolean hasRulesPosition;
    private String[] menuItems;             // menu items
    private String[] messageLines;          // message text wrapped to lines
    private String message;                 // message text
    private int[] commandKeys;              // menu command indices
    private int itemSpacing;
    private TextScroller textScroller;      // scrollable text
    private int rulesScroll;
    private MIDlet midlet;
    /**
     * Chooses branches in screen 16: 0, 2 and 4 build different results, and 7 and above only set
     * a message; screen 48 sets it to 4 after ranking the teams.
     */
    private int gameMode;
    /**
     * Screen 34 sets this to 34, and screen 48 builds its ranked table only when this is 45.
     */
    private int parentScreen;
    /**
     * Indexed by roundIndex and added to 33 to pick the heading text for the gameMode 2 result
     * grid; roundIndex 2 gives 33 + 14 = 47.
     */
    private static final int[] ROUND_TEXT_OFFSETS = {1, 9, 14, 10, 11, 12, 13, 15};
    /**
     * Packed with mode j at bit j and stored under key 30 when the human's team wins the podium.
     */
    private boolean[] unlockedModes = new boolean[3];
    /**
     * Above zero, the ranked table sorts by points and difference and can grant achievement flag
     * 7; at zero it sorts by team name.
     */
    private int tournamentStage;
    /**
     * The hands bonus on screen 76 needs all five entries to be 50 or more.
     */
    private int[] handScores = new int[5];
    private int totalScore;
    private int statusPage;
    private String[] playerNames;
    private String ownName = "";
    private int humanSeat;
    /**
     * Ten typed characters, all reset to spaces when screen 38 opens.
     */
    private char[] nameInput = new char[10];
    private int ownTeam;
    /**
     * Sized per screen: 5 by 9 for the ranked table, 4 by 4 for the league result, 3 by 4 for the
     * gameMode 2 result.
     */
    private String[][] buttons;             // table cells, column first
    private int lineGap;
    private int focusIndex;
    /**
     * A value of -1 makes screen 16 call setPlayIcons(true) before checking the human's finish.
     */
    private int trickLeader;
    /**
     * finishOrder[place] is the seat that finished at that place; place p scores 3 - p, so places
     * 0 to 3 earn 3, 2, 1 and 0.
     */
    private int[] finishOrder = new int[4];
    private boolean crashed = false;
    private boolean eliminationRound = false;
    private boolean abandoned = false;
    private int[] seatNumbers = {0, 1, 2, 3};
    /**
     * Index of the human in playerPoints; also the base for the human's ownResults slot.
     */
    private int ownPlayerIndex = 0;
    /**
     * One player index per seat, with -1 marking the human's seat; other entries index playerNames
     * and playerPoints.
     */
    private int[] leaguePlayers = new int[4];
    private int[] cupPlayers = new int[4];
    private int[] finishPlayers = new int[4];
    /**
     * Team ids indexed by team number; a team's display text is getText(75 + k), where k is its
     * id's position in SORTED_TEAM_IDS.
     */
    private static final byte[] TEAM_IDS;
    /**
     * Points and goal-style difference per team number, the sort keys of the ranked table.
     */
    private int[] teamPoints = new int[8];
    private int[] teamDiff = new int[8];
    /**
     * Per-team values consulted as tie breakers when the podium is chosen on screen 54.
     */
    private int[] cupPoints = new int[8];
    private int[] cupDiff = new int[8];
    /**
     * Running team totals; each scored finisher adds 3 - place to the total of its side.
     */
    private int ownScore = 0;
    private int rivalScore = 0;
    private int savedOwnScore = 0;
    private int savedRivalScore = 0;
    private static final byte[] SORTED_TEAM_IDS;
    private int rivalTeam;
    private int round;
    /**
     * Points per player index, raised by 3 - place for every scored finish.
     */
    private int[] playerPoints = new int[78];
    /**
     * Team number per seat; finishTeams holds the team per place, filled in finish order.
     */
    private int[] slotTeams = new int[4];
    private int[] finishTeams = new int[4];
    /**
     * Rows are groups and columns results; only the first four of each are read, and the whole
     * array is replaced after the podium is built.
     */
    private int[][] groupResults = new int[8][8];
    /**
     * Six values written under keys 274 to 279 by screen 22, the first four packed with
     * groupTeams.
     */
    private int[] cupScores = new int[6];
    private int[] groupTeams = new int[4];
    private boolean homeFirst = false;
    private int[] startNumbers = new int[4];
    /**
     * Comma-joined results per player slot, where the slot is the player index minus eight times
     * its team's position; a trailing star marks a finish right behind a team mate.
     */
    private String[] ownResults = new String[7];
    private String[] rivalResults = new String[7];
    /**
     * Counts the starred finishes per result slot, for own and rival team players respectively.
     */
    private int[] ownBonusCount = new int[7];
    private int[] rivalBonusCount = new int[7];
    private int[] teamTrophies = new int[8];
    /**
     * Row to highlight in a result table; -1 until a screen sets it.
     */
    private int focusIndex2 = -1;
    private int roundOwnPoints;
    private int roundRivalPoints;
    private int teamCursor = 0;
    /**
     * Eight achievement flags, packed with flag j at bit j and stored under key 265.
     */
    private boolean[] achievedFlags = new boolean[8];
    /**
     * Reset to 0 and stored under key 267 whenever the human abandons, crashes or is eliminated.
     */
    private int streak = 0;
    private int seasonPoints = 0;
    private int eliminationCount = 0;
    /**
     * Collects the first line of each newly granted achievement text, each followed by a \\N
     * marker.
     */
    private String unlockMessage = "";
    /**
     * Set while the human is still in play in an elimination round; when true, the result tables
     * are skipped.
     */
    private boolean pendingFinish = false;
    /**
     * eliminatedSlots is indexed by finishing place, while activeSlots is indexed by seat; the
     * code converts between them through finishOrder.
     */
    private boolean[] eliminatedSlots = new boolean[4];
    private boolean[] activeSlots = new boolean[4];
    private byte menuAlign = 4;             // horizontal alignment of options menu
    private byte inputLength;
    private int statusOffset;
    /**
     * Only non-null entries count; urlKeys[urlIndex] completes the property name C2M-URL- read by
     * screen 72.
     */
    private static String[] urlKeys;
    private boolean demoMode;
    /**
     * When it is 8, screen 70 uses label 5 on the right instead of 4.
     */
    private int oldScreen;
    private int playerCursor;
    private int linesCount;
    /**
     * The low 16 bits count hands or lines; bit 16 (65536) records that the matching bonus was
     * already granted.
     */
    private int handsCount;
    /**
     * Screen 76 loads image SPON followed by sponsorIndex + 1, so index 0 loads SPON1.
     */
    private int sponsorIndex;
    /**
     * Stored under keys 294 and 295 each time screen 76 opens.
     */
    private int totalPlayed;
    private int totalWon;
    /**
     * When set, screen 16 replaces its labels again after changeState(1).
     */
    private boolean busyAfterInit;
    private int themeIndex;
    /**
     * Index into ROUND_TEXT_OFFSETS, so it must stay within 0 to 7; screens 60 and 61 reset it to
     * 0.
     */
    private int roundIndex;

    /**
     * Runs the setup for the current screen value: at most one branch of the separate if chains
     * matches, and every path that does not return early ends by setting redraw so the new content
     * is painted.
     */
    private void initScreen()
    {
        if (screen == 48)
        {
            // Runs before the loop below, so every seat ends up active whatever newGame leaves in
            // activeSlots.
            newGame();
            for (int i = 0; i < activeSlots.length; i++)
            {
                activeSlots[i] = true;
            }
            if (parentScreen == 45)
            {
                eliminationCount = 0;
                // Five columns (rank, name, trophies, points, difference) by nine rows: row 0
                // holds the headers, rows 1 to 8 one team each.
                buttons = new String[5][9];
                clearItems(buttons);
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
                    if (tournamentStage > 0)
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
                        if (tournamentStage > 0)
                        {
                            if (available[team])
                            {
                                if (teamPoints[team] > bestPoints)
                                {
                                    bestPoints = teamPoints[team];
                                    bestDiff = teamDiff[team];
                                    bestTeam = team;
                                }
                                else if (teamPoints[team] == bestPoints && teamDiff[team] > bestDiff)
                                {
                                    bestPoints = teamPoints[team];
                                    bestDiff = teamDiff[team];
                                    bestTeam = team;
                                }
                            }
                        }
                        else
                        {
                            String name = "";
                            if (available[team])
                            {
                                // Names follow each team's position in SORTED_TEAM_IDS, not its
                                // team number, so both arrays are needed to get the text.
                                for (int k = 0; k < SORTED_TEAM_IDS.length; k++)
                                {
                                    if (TEAM_IDS[team] == SORTED_TEAM_IDS[k])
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
                    orderedPoints[rank] = teamPoints[bestTeam];
                    orderedDiff[rank] = teamDiff[bestTeam];
                }
                buttons[0][0] = "";
                buttons[1][0] = "";
                buttons[2][0] = getText(192);
                buttons[3][0] = getText(193);
                buttons[4][0] = getText(194);
                // Row r shows rank r - 1; the while loop walks SORTED_TEAM_IDS until it meets the
                // ranked team's id, fills the name and trophy cells, then leaves with break.
                for (int row = 1; row < buttons[0].length; row++)
                {
                    int rank = row - 1;
                    int k = 0;
                    while (k < SORTED_TEAM_IDS.length)
                    {
                        if (SORTED_TEAM_IDS[k] != TEAM_IDS[order[rank]])
                        {
                            k++;
                            continue;
                        }
                        // In a tournament, the first time a team is placed at rank 0 while flag 7
                        // is unset, the flag is set, the first line of its text is appended to
                        // unlockMessage, and all flags are stored at once.
                        if (rank == 0 && !achievedFlags[7] && tournamentStage > 0)
                        {
                            achievedFlags[7] = true;
                            unlockMessage = unlockMessage + wrapText(getText(172), 8000, 16, 0)[0] + "\\N";
                            // Flag j sets bit j, so flags 0 and 7 together give 1 + 128 = 129.
                            int flags = 0;
                            for (int j = 0; j < achievedFlags.length; j++)
                            {
                                if (achievedFlags[j])
                                {
                                    flags |= 1 << j;
                                }
                            }
                            storeValue(265, flags);
                            commit();
                        }
                        // Finds the human's team position; the loop has no break, so the last
                        // matching entry wins.
                        int ownPosition = 0;
                        for (int j = 0; j < SORTED_TEAM_IDS.length; j++)
                        {
                            if (TEAM_IDS[ownTeam] == SORTED_TEAM_IDS[j])
                            {
                                ownPosition = j;
                            }
                        }
                        // For the human's team row, focusIndex2 is the row plus 3 and focusIndex
                        // one row above it, clamped at 0. Example: row 5 gives focusIndex2 8 and
                        // focusIndex 4; row 1 gives 4 and 0.
                        if (k == ownPosition)
                        {
                            focusIndex2 = row + 3;
                            if (focusIndex2 - 3 > 1)
                            {
                                focusIndex = focusIndex2 - 3 - 1;
                            }
                            else
                            {
                                focusIndex = 0;
                            }
                        }
                        buttons[1][row] = getText(k + 75);
                        buttons[2][row] = "" + teamTrophies[order[rank]];
                        break;
                    }
                    // These cells are written after the search even when no id matched, so rank,
                    // points and difference are always filled.
                    buttons[0][row] = "" + (rank + 1) + ".";
                    buttons[3][row] = "" + orderedPoints[rank];
                    // A plus sign is added only to positive differences: 4 shows as +4, -2 as -2
                    // and 0 as 0.
                    buttons[4][row] = "" + (orderedDiff[rank] > 0 ? "+" : "") + orderedDiff[rank];
                }
                // From here on, gameMode 4 selects the league paths in screen 16 and the podium in
                // screen 54.
                gameMode = 4;
            }
            setLabels(3, 5, -1, true);
        }
        else if (screen == 54)
        {
            backgroundImage = loadImage("BG");
            panelImage = loadImage("CU1");
            trophyImage = loadImage("TH1");
            setLabels(3, -1, -1, true);
            menuItems = new String[3];
            // In gameMode 4 the three podium names are chosen from groupResults; any other mode
            // shows fixed text in all three places.
            if (gameMode == 4)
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
                    // and an equal result wins when the group's team has more cupPoints. Example:
                    // group 1 best 7 and group 0 best 9: the scan meets group 1 first, then group
                    // 0 replaces it because 9 is greater.
                    int bestResult = -10000;
                    int bestDiff = -10000;
                    int bestPoints = -10000;
                    for (int group = available.length - 1; group > -1; group--)
                    {
                        if (available[group])
                        {
                            int team = groupTeams[group];
                            for (int k = 0; k < available.length; k++)
                            {
                                if (groupResults[group][k] > bestResult && (place < 2 ? group < 2 : group >= 2))
                                {
                                    bestResult = groupResults[group][k];
                                    bestPoints = cupPoints[team];
                                    bestDiff = cupDiff[team];
                                    bestTeam = team;
                                    bestGroup = group;
                                }
                                else if (groupResults[group][k] == bestResult && cupPoints[team] > bestPoints
                                         && (place < 2 ? group < 2 : group >= 2))
                                {
                                    bestResult = groupResults[group][k];
                                    bestPoints = cupPoints[team];
                                    bestDiff = cupDiff[team];
                                    bestTeam = team;
                                    bestGroup = group;
                                }
                                else if (groupResults[group][k] == bestResult && cupPoints[team] == bestResult
                                         && cupDiff[team] > bestDiff && (place < 2 ? group < 2 : group >= 2))
                                {
                                    bestResult = groupResults[group][k];
                                    bestPoints = cupPoints[team];
                                    bestDiff = cupDiff[team];
                                    bestTeam = team;
                                    bestGroup = group;
                                }
                                else if (groupResults[group][k] == bestResult && cupPoints[team] == bestResult
                                         && cupDiff[team] >= bestDiff && (place < 2 ? group < 2 : group >= 2))
                                {
                                    bestResult = groupResults[group][k];
                                    bestPoints = cupPoints[team];
                                    bestDiff = cupDiff[team];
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
                    for (int k = 0; k < SORTED_TEAM_IDS.length; k++)
                    {
                        if (TEAM_IDS[bestTeam] == SORTED_TEAM_IDS[k])
                        {
                            // Only the first line of the wrapped team name is kept for the podium.
                            menuItems[place] = wrapLabel(k + 75, 8000, 8)[0];
                            break;
                        }
                    }
                    // own team won the cup
                    if (place == 0 && bestTeam == ownTeam)
                    {
                        // Unlocks mode 1 and stores all modes as bits; with modes 0 and 1 set, key
                        // 30 receives 1 + 2 = 3.
                        int modeFlags = 0;
                        unlockedModes[1] = true;
                        for (int j = 0; j < unlockedModes.length; j++)
                        {
                            if (unlockedModes[j])
                            {
                                modeFlags |= 1 << j;
                            }
                        }
                        storeValue(30, modeFlags);
                        // Flag 0 is granted and announced only once, on the first such win; all
                        // eight flags are then repacked and stored under key 265.
                        int flags = 0;
                        for (int j = 0; j < achievedFlags.length; j++)
                        {
                            if (j == 0 && !achievedFlags[j])
                            {
                                achievedFlags[j] = true;
                                unlockMessage = unlockMessage + wrapText(getText(165), 8000, 16, 0)[0] + "\\N";
                            }
                            if (achievedFlags[j])
                            {
                                flags |= 1 << j;
                            }
                        }
                        storeValue(265, flags);
                        commit();
                    }
                }
                // A fresh zeroed array replaces the results so a later visit does not rank old
                // values.
                groupResults = new int[8][8];
            }
            else
            {
                menuItems[0] = "ALEX K.";
                menuItems[1] = "ALEX K.";
                menuItems[2] = "ALEX K.";
            }
        }
        else if (screen == 34)
        {
            // commandKeys[i] holds the command for menu item i, here 45 and 47; parentScreen
            // records 34 so that later screens can check where they were opened from.
            String[] items = new String[2];
            items[0] = getText(68);
            commandKeys[0] = 45;
            items[1] = getText(70);
            commandKeys[1] = 47;
            parentScreen = 34;
            // The box starts half a margin in and is screenWidth minus one margin wide, leaving
            // half a margin on each side; its height runs from topY to the bottom bar.
            openOptions(sideMargin >> 1, topY, screenWidth - sideMargin, screenHeight - barHeight - topY, items, 4, 0, 0,
                        menuAlign, 1, itemSpacing, 0, true);
            setLabels(3, 5, -1, true);
        }
        else if (screen == 47)
        {
            statusPage = 0;
            statusOffset = 0;
            menuItems = null;
            // The status text is wrapped into menuItems, and statusPage and statusOffset restart
            // at 0 before initRound runs.
            menuItems = wrapText(getText(206), 8000, 0, 0);
            panelImage = loadImage("GA01");
            initRound();
            setLabels(27, 5, -1, true);
        }
        else if (screen == 38)
        {
            // Clears the setup state: team, cursors, typed length and sponsor index return to 0,
            // and every name character becomes a space, so entry starts blank.
            themeIndex = 0;
            ownTeam = 0;
            teamCursor = 0;
            inputLength = 0;
            playerCursor = 0;
            sponsorIndex = 0;
            for (int i = 0; i < nameInput.length; i++)
            {
                nameInput[i] = ' ';
            }
            // Four large lines plus 25 pixels: with bigLineHeight 12, inputHeight is 25 + 48 = 73.
            inputHeight = 25 + (bigLineHeight << 2);
            setLabels(3, 96, -1, true);
        }
        else if (screen == 35)
        {
            // themeIndex 1 selects image TH1 and text 91.
            themeIndex = 1;
            panelImage = loadImage("TH" + themeIndex);
            inputHeight = 25 + (bigLineHeight << 2);
            // Text starts below the top bar and the image, plus a quarter and an eighth of the
            // image height and one small line. Example: topY 0, barHeight 20, image 40 high,
            // lineHeight 10: textY = 20 + 40 + 10 + 5 + 10 = 85. With screenHeight 320, textHeight
            // = 320 - 20 - 20 - 40 - 10 - 5 - 20 = 205.
            int textY = topY + barHeight + panelImage.getHeight() + (panelImage.getHeight() >> 2)
                        + (panelImage.getHeight() >> 3) + lineHeight;
            int textHeight = screenHeight - barHeight - topY - barHeight - panelImage.getHeight()
                             - (panelImage.getHeight() >> 2) - (panelImage.getHeight() >> 3) - (lineHeight << 1);
            // The scroller box is raised by half a large line and made one large line taller than
            // textHeight.
            textScroller.configure(getText(90 + themeIndex), sideMargin, textY - (bigLineHeight >> 1),
                                   screenWidth - (sideMargin << 1), textHeight + bigLineHeight, 16, 0, 1, 0, -1);
            setLabels(-1, 5, -1, true);
        }
        else if (screen == 16)
        {
            // gameMode 0 shows an input form. gameMode 2 may stop early to settle an elimination
            // round. All other modes only change the labels before the result handling below.
            if (gameMode == 0)
            {
                themeIndex = 0;
                inputForm(getText(gameMode == 2 ? 183 : 118), getText(1), getText(2), 37, 8, true, true, false);
            }
            else if (gameMode == 2)
            {
                screen = 16;
                pendingFinish = false;
                setLabels(-1, -1, 66, false);
                // In an elimination round the human did not crash or abandon, lastOut becomes the
                // highest place marked in eliminatedSlots. pendingFinish is set unless that place
                // belongs to the human, and the method returns before building tables or calling
                // changeState. Example: places 2 and 3 eliminated give lastOut 3.
                if (eliminationRound && !crashed && !abandoned)
                {
                    int lastOut = -1;
                    for (int k = 0; k < finishOrder.length; k++)
                    {
                        if (eliminatedSlots[k] && lastOut < k)
                        {
                            lastOut = k;
                        }
                    }
                    if (finishOrder[lastOut] == humanSeat)
                    {
                        pendingFinish = false;
                    }
                    else
                    {
                        pendingFinish = true;
                    }
                    redraw = true;
                    return;
                }
            }
            else
            {
                setLabels(-1, -1, 66, false);
            }
            // Modes 7 and up only set a message; above 9 the text depends on whether getCount(57)
            // is zero.
            if (gameMode >= 7)
            {
                message = getText(103);
                if (gameMode > 9)
                {
                    message = getText(getCount(57) == 0 ? 102 : 182);
                }
            }
            else
            {
                // In a live elimination round, the human's place is found in finishOrder. If that
                // place is not eliminated, pendingFinish is set, seats are thinned out and screen
                // 16 is entered again through switchScreen, returning here.
                if (eliminationRound && !crashed && !abandoned && !pendingFinish)
                {
                    if (trickLeader == -1)
                    {
                        setPlayIcons(true);
                    }
                    for (int k = 0; k < finishOrder.length; k++)
                    {
                        if (finishOrder[k] == humanSeat)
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
                                        wasActive[slot] = activeSlots[slot];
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
                                                activeSlots[slot] = !eliminatedSlots[pos] && wasActive[slot];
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
                else if ((crashed || abandoned) && gameMode != 0)
                {
                    setPlayIcons(true);
                }
                // Result tables are built only when no finish is pending; otherwise control goes
                // straight to changeState(1).
                if (!pendingFinish)
                {
                    // Builds a grid with seat number, start number, name and points, one row per
                    // listed place, and adds 3 - place to the totals: 3, 2, 1 and 0 for places 0
                    // to 3.
                    if (gameMode == 4)
                    {
                        buttons = new String[4][4];
                        roundOwnPoints = 0;
                        roundRivalPoints = 0;
                        newGame();
                        clearItems(buttons);
                        // Before round 14 the seats come from leaguePlayers; from round 14 on they
                        // come from cupPlayers, and the totals are then saved and
                        // calculateStandings runs.
                        if (round < 14)
                        {
                            int row = 0;
                            // row advances once per place even when that place's seat is inactive,
                            // and the loop stops when it reaches the active count; with three
                            // active seats, only places 0 to 2 are visited.
                            int activeCount = 0;
                            for (int slot = 0; slot < finishOrder.length; slot++)
                            {
                                if (activeSlots[slot])
                                {
                                    activeCount++;
                                }
                            }
                            for (int place = 0; place < finishOrder.length; place++)
                            {
                                // Each seat is matched to this place through finishOrder; an entry
                                // of -1 is the human, whose row uses ownName and whose points go
                                // to ownPlayerIndex.
                                for (int seat = 0; seat < leaguePlayers.length; seat++)
                                {
                                    if (leaguePlayers[seat] == -1)
                                    {
                                        // the human player
                                        if (finishOrder[place] == seat)
                                        {
                                            buttons[2][row] = ownName;
                                            buttons[1][row] = "" + startNumbers[seat];
                                            buttons[0][row] = "" + seatNumbers[seat] + " ";
                                            // finishTeams records the team at each place so the
                                            // next place can test whether a team mate finished
                                            // directly ahead.
                                            finishTeams[place] = slotTeams[seat];
                                            int ownPosition = -1;
                                            for (int k = 0; k < SORTED_TEAM_IDS.length; k++)
                                            {
                                                if (SORTED_TEAM_IDS[k] == TEAM_IDS[ownTeam])
                                                {
                                                    ownPosition = k;
                                                    break;
                                                }
                                            }
                                            // Any abandon, crash or elimination resets the streak
                                            // and stores it under key 267 at once.
                                            if (abandoned || crashed || eliminationRound)
                                            {
                                                streak = 0;
                                                storeValue(267, streak);
                                                commit();
                                            }
                                            // The slot is the player index minus eight times the
                                            // team position: position 2 and player 19 give 19 - 16
                                            // = 3. ownResults has seven entries, so the slot must
                                            // fall in 0 to 6.
                                            int resultIndex = ownPlayerIndex - (ownPosition << 3);
                                            // Abandon, crash and elimination append a text marker
                                            // instead of a number and score nothing; entries are
                                            // joined with commas, so three hands might read
                                            // 3,1,2*.
                                            if (abandoned)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(151);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(151);
                                                }
                                                buttons[3][row] = getText(151);
                                            }
                                            else if (crashed)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(152);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(152);
                                                }
                                                buttons[3][row] = getText(151) + "/" + getText(152);
                                            }
                                            else if (eliminationRound)
                                            {
                                                // Counts the human's eliminations; the count is
                                                // reset to 0 when screen 48 builds the table from
                                                // screen 45.
                                                eliminationCount++;
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(153);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(153);
                                                }
                                                buttons[3][row] = getText(151);
                                            }
                                            else
                                            {
                                                // a star marks a finish right behind a team mate
                                                if (place > 0 && finishTeams[place - 1] == ownTeam && 3 - place != 0)
                                                {
                                                    ownBonusCount[resultIndex]++;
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
                                                playerPoints[ownPlayerIndex] += 3 - place;
                                                seasonPoints += 3 - place;
                                                buttons[3][row] = "" + (3 - place);
                                                ownScore += 3 - place;
                                            }
                                        }
                                    }
                                    else if (finishOrder[place] == seat)
                                    {
                                        // A non-human seat is listed only while active; its points
                                        // go to its own playerPoints entry and then to the own or
                                        // rival totals, depending on slotTeams.
                                        if (activeSlots[seat])
                                        {
                                            buttons[2][row] = playerNames[leaguePlayers[seat]];
                                            buttons[0][row] = "" + seatNumbers[seat] + " ";
                                            buttons[1][row] = "" + startNumbers[seat];
                                            // An eliminated place in an elimination round shows a
                                            // marker and earns no points.
                                            if (eliminatedSlots[place] && eliminationRound)
                                            {
                                                buttons[3][row] = getText(151);
                                            }
                                            else
                                            {
                                                playerPoints[leaguePlayers[seat]] += 3 - place;
                                                if (slotTeams[seat] == ownTeam)
                                                {
                                                    ownScore += 3 - place;
                                                    roundOwnPoints += 3 - place;
                                                }
                                                else
                                                {
                                                    rivalScore += 3 - place;
                                                    roundRivalPoints += 3 - place;
                                                }
                                                buttons[3][row] = "" + (3 - place);
                                            }
                                            // The slot is derived as for the human but from the
                                            // seat's team; the string goes to ownResults for the
                                            // human's team and to rivalResults for any other team,
                                            // with the star test made against rivalTeam.
                                            int teamPosition = -1;
                                            for (int k = 0; k < SORTED_TEAM_IDS.length; k++)
                                            {
                                                if (SORTED_TEAM_IDS[k] == TEAM_IDS[slotTeams[seat]])
                                                {
                                                    teamPosition = k;
                                                    break;
                                                }
                                            }
                                            int resultIndex = leaguePlayers[seat] - (teamPosition << 3);
                                            if (slotTeams[seat] == ownTeam)
                                            {
                                                if (place > 0 && finishTeams[place - 1] == ownTeam && 3 - place != 0)
                                                {
                                                    ownBonusCount[resultIndex]++;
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
                                            else if (place > 0 && finishTeams[place - 1] == rivalTeam && 3 - place != 0)
                                            {
                                                rivalBonusCount[resultIndex]++;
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
                            // Mirrors the league listing over cupPlayers and also records
                            // finishPlayers[place], which is -1 where the human finished.
                            int row = 0;
                            int activeCount = 0;
                            for (int slot = 0; slot < finishOrder.length; slot++)
                            {
                                if (activeSlots[slot])
                                {
                                    activeCount++;
                                }
                            }
                            for (int place = 0; place < finishOrder.length; place++)
                            {
                                for (int seat = 0; seat < cupPlayers.length; seat++)
                                {
                                    if (cupPlayers[seat] == -1)
                                    {
                                        // the human player
                                        if (finishOrder[place] == seat)
                                        {
                                            buttons[2][row] = ownName;
                                            buttons[1][row] = "" + startNumbers[seat];
                                            buttons[0][row] = "" + seatNumbers[seat] + " ";
                                            finishTeams[place] = slotTeams[seat];
                                            if (abandoned || crashed || eliminationRound)
                                            {
                                                streak = 0;
                                                storeValue(267, streak);
                                                commit();
                                            }
                                            int ownPosition = -1;
                                            for (int k = 0; k < SORTED_TEAM_IDS.length; k++)
                                            {
                                                if (SORTED_TEAM_IDS[k] == TEAM_IDS[ownTeam])
                                                {
                                                    ownPosition = k;
                                                    break;
                                                }
                                            }
                                            int resultIndex = ownPlayerIndex - (ownPosition << 3);
                                            if (abandoned)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(151);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(151);
                                                }
                                                buttons[3][row] = getText(151);
                                            }
                                            else if (crashed)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(152);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(152);
                                                }
                                                buttons[3][row] = getText(151) + "/" + getText(152);
                                            }
                                            else if (eliminationRound)
                                            {
                                                if (ownResults[resultIndex] == "")
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + getText(153);
                                                }
                                                else
                                                {
                                                    ownResults[resultIndex] = ownResults[resultIndex] + "," + getText(153);
                                                }
                                                eliminationCount++;
                                                buttons[3][row] = getText(151);
                                            }
                                            else
                                            {
                                                // Here the human's points are added before the star
                                                // check, while the league branch adds them after;
                                                // the totals come out the same.
                                                playerPoints[ownPlayerIndex] += 3 - place;
                                                ownScore += 3 - place;
                                                seasonPoints += 3 - place;
                                                buttons[3][row] = "" + (3 - place);
                                                roundOwnPoints += 3 - place;
                                                if (place > 0 && finishTeams[place - 1] == ownTeam && 3 - place != 0)
                                                {
                                                    ownBonusCount[resultIndex]++;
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
                                            finishPlayers[place] = cupPlayers[seat];
                                        }
                                    }
                                    else if (finishOrder[place] == seat)
                                    {
                                        if (activeSlots[seat])
                                        {
                                            buttons[2][row] = playerNames[cupPlayers[seat]];
                                            buttons[0][row] = "" + seatNumbers[seat] + " ";
                                            buttons[1][row] = "" + startNumbers[seat];
                                            if (eliminatedSlots[place] && eliminationRound)
                                            {
                                                buttons[3][row] = getText(151);
                                            }
                                            else
                                            {
                                                playerPoints[cupPlayers[seat]] += 3 - place;
                                                if (slotTeams[seat] == ownTeam)
                                                {
                                                    ownScore += 3 - place;
                                                    roundOwnPoints += 3 - place;
                                                }
                                                else
                                                {
                                                    rivalScore += 3 - place;
                                                    roundRivalPoints += 3 - place;
                                                }
                                                buttons[3][row] = "" + (3 - place);
                                            }
                                            int teamPosition = -1;
                                            for (int k = 0; k < SORTED_TEAM_IDS.length; k++)
                                            {
                                                if (SORTED_TEAM_IDS[k] == TEAM_IDS[slotTeams[seat]])
                                                {
                                                    teamPosition = k;
                                                    break;
                                                }
                                            }
                                            int resultIndex = cupPlayers[seat] - (teamPosition << 3);
                                            if (slotTeams[seat] == ownTeam)
                                            {
                                                if (place > 0 && finishTeams[place - 1] == ownTeam && 3 - place != 0)
                                                {
                                                    ownBonusCount[resultIndex]++;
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
                                            else if (place > 0 && finishTeams[place - 1] == rivalTeam && 3 - place != 0)
                                            {
                                                rivalBonusCount[resultIndex]++;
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
                                        finishPlayers[place] = cupPlayers[seat];
                                        finishTeams[place] = slotTeams[seat];
                                        break;
                                    }
                                }
                                if (++row >= activeCount)
                                {
                                    break;
                                }
                            }
                            // The totals are copied before calculateStandings is called.
                            savedOwnScore = ownScore;
                            savedRivalScore = rivalScore;
                            calculateStandings();
                        }
                        // The header names come from each team's position in SORTED_TEAM_IDS.
                        // homeFirst decides whether the human's team is listed first, and the
                        // scores follow the same order; with homeFirst false, entries 0 and 2 hold
                        // the rival name and rivalScore.
                        int ownPosition = 0;
                        int rivalPosition = 0;
                        for (int k = 0; k < SORTED_TEAM_IDS.length; k++)
                        {
                            if (TEAM_IDS[ownTeam] == SORTED_TEAM_IDS[k])
                            {
                                ownPosition = k;
                            }
                            if (TEAM_IDS[rivalTeam] == SORTED_TEAM_IDS[k])
                            {
                                rivalPosition = k;
                            }
                        }
                        menuItems = new String[4];
                        menuItems[0] = getText(75 + (homeFirst ? ownPosition : rivalPosition));
                        menuItems[1] = getText(75 + (homeFirst ? rivalPosition : ownPosition));
                        menuItems[2] = "" + (homeFirst ? ownScore : rivalScore);
                        menuItems[3] = "" + (homeFirst ? rivalScore : ownScore);
                    }
                    else if (gameMode == 2)
                    {
                        String[] names = new String[4];
                        int[] seats = new int[4];
                        // The heading is text 33 plus the offset for roundIndex, wrapped by
                        // wrapLabel.
                        menuItems = wrapLabel(33 + ROUND_TEXT_OFFSETS[roundIndex], 8000, 8);
                        // Names and the leading digits of the start-number column are taken before
                        // the grid is replaced, because the new grid reuses buttons.
                        for (int k = 0; k < names.length; k++)
                        {
                            names[k] = buttons[2][k];
                            // Subtracting 48 turns a digit character into its value, so "3" gives
                            // 3; only the first character is read.
                            seats[k] = buttons[1][k].charAt(0) - 48;
                        }
                        buttons = new String[3][4];
                        newGame();
                        clearItems(buttons);
                        // Each place looks up the old row whose saved seat matches finishOrder;
                        // that old row index fills column 0, and when it equals humanSeat the row
                        // becomes focusIndex2.
                        for (int row = 0; row < names.length; row++)
                        {
                            for (int k = 0; k < seats.length; k++)
                            {
                                if (finishOrder[row] != seats[k])
                                {
                                    continue;
                                }
                                buttons[1][row] = names[k];
                                if (k == humanSeat)
                                {
                                    focusIndex2 = row;
                                }
                                // Row 3 shows a marker instead of 0 when the hand was abandoned,
                                // crashed or an elimination round; every other row shows 3 - row.
                                if (!abandoned && !crashed && !eliminationRound || row != 3)
                                {
                                    buttons[2][row] = "" + (3 - row);
                                }
                                else
                                {
                                    buttons[2][row] = getText(151);
                                }
                                buttons[0][row] = "" + k + " ";
                                break;
                            }
                        }
                    }
                }
            }
            // Reached by every screen 16 path that does not return early; with busyAfterInit set,
            // the labels are replaced afterwards.
            changeState(1);
            if (busyAfterInit)
            {
                setLabels(-1, -1, 66, false);
            }
        }

        if (screen == 17)
        {
            if (gameMode >= 7)
            {
                message = getText(104);
            }
            setLabels(3, -1, -1, false);
        }
        else if (screen == 21)
        {
            rulesScroll = 0;
            // A saved position other than -1 is restored and flagged; otherwise hasRulesPosition
            // stays false and the rules start from the top.
            if (savedRulesPosition != -1)
            {
                rulesPosition = savedRulesPosition;
                hasRulesPosition = true;
            }
            else
            {
                hasRulesPosition = false;
            }
            menuItems = wrapText(getText(232), screenWidth - (sideMargin << 1), 16, 0);
            setLabels(-1, 5, -1, true);
        }
        else if (screen == 60 || screen == 61)
        {
            panelImage = loadImage("GO");
            roundIndex = 0;
            // Text 165 is wrapped with a width of 80000, far beyond any screen. Its first entry is
            // wrapped again into messageLines, to the screen width less the margins and one large
            // line per side, and its second entry feeds the scroller.
            menuItems = wrapText(getText(165 + roundIndex), 80000, 16, 0);
            messageLines = wrapText(menuItems[0], screenWidth - ((sideMargin + bigLineHeight) << 1), 16, 0);
            int textY = topY + barHeight + (lineHeight << 1) + lineHeight + (bigLineHeight << 2)
                        + (panelImage.getHeight() >> 1);
            // lineGap shares the room below textY, after the bottom bar, one large line and six
            // double large lines, over three gaps. Example: screenHeight 400, textY 150, barHeight
            // 20, bigLineHeight 12: (400 - 150 - 20 - 12 - 144) / 3 = 24. A small screen gives a
            // negative value, clamped to 0.
            lineGap = (screenHeight - textY - barHeight - bigLineHeight - (bigLineHeight << 1) * 6) / 3;
            if (lineGap < 0)
            {
                lineGap = 0;
            }
            textScroller.configure(menuItems[1], sideMargin, textY + (lineGap << 1), screenWidth - (sideMargin << 1),
                                   screenHeight - textY - lineGap * 3 - barHeight - bigLineHeight, 16, 0, 3, 0, -1);
            // Released once its second entry has gone to the scroller.
            menuItems = null;
            setLabels(-1, 5, -1, true);
        }
        else if (screen == 9)
        {
            // The menu has two items, or three when more than one URL key is set; the third item
            // carries command 3.
            int itemCount = 0;
            itemCount++;
            int urlCount = 0;
            for (int k = 0; k < urlKeys.length; k++)
            {
                if (urlKeys[k] != null)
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
            if (!activated)
            {
                activationText = getText(11) + " " + getText(14);
            }
            else if (activationState == 1)
            {
                activationText = getText(12);
            }
            else if (activationState == 2 || activationState == 3)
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
            openOptions(sideMargin, topY, screenWidth - (sideMargin << 1), screenHeight - barHeight - topY, items, 4, 0,
                        0, menuAlign, 1, itemSpacing, 0, true);
            setLabels(3, 5, -1, true);
        }
        else if (screen == 13)
        {
            setLabels(-1, 5, -1, true);
            // The header takes the name and version from the application properties, in upper
            // case; demoMode inserts one more text before the body.
            String header = midlet.getAppProperty("MIDlet-Name").toUpperCase() + "\\N" + getText(72) + " "
                            + midlet.getAppProperty("MIDlet-Version").toUpperCase() + "\\N\\N";
            if (demoMode)
            {
                header = header + getText(198) + "\\N\\N";
            }
            String aboutText = header + getText(23);
            String[] lines = wrapText(aboutText, screenWidth, 16, 0);
            boolean tooWide = false;
            // tooWide is set if any wrapped line measures wider than screenWidth, which triggers
            // the '@' handling below.
            for (int k = 0; k < lines.length; k++)
            {
                if (textWidth(lines[k], 0, false) > screenWidth)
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
            // The <V> tag and the upper-cased vendor property go to applyTag before the text is
            // placed in the scroller.
            String finalText = applyTag(wrapped, "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase(), false);
            textScroller.configure(finalText, sideMargin, topY + barHeight + (bigLineHeight >> 1),
                                   screenWidth - (sideMargin << 1),
                                   screenHeight - (barHeight << 1) - bigLineHeight - (bigLineHeight >> 1) - topY,
                                   16, 0, 1, 0, -1);
        }
        else if (screen == 15)
        {
            // itemCount is 4 in demo mode and 6 otherwise; index tracks the next free slot, so the
            // last item lands at 3 or 5 with command 86.
            int itemCount = 0;
            itemCount++;
            itemCount++;
            itemCount++;
            if (!demoMode)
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
            if (!demoMode)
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
            openOptions(sideMargin, topY + barHeight, screenWidth - (sideMargin << 1),
                        screenHeight - (barHeight << 1) - topY, items, 4, 0, 0, menuAlign, 1, itemSpacing, 0, true);
            setLabels(3, 5, -1, true);
        }
        else if (screen == 80 || screen == 81 || screen == 82 || screen == 85)
        {
            // Screen 82 uses text 62, and the others use 52 + screen - 80, so 80, 81 and 85 give
            // 52, 53 and 57.
            String text = getText(screen == 82 ? 62 : 52 + screen - 80);
            setLabels(-1, 5, -1, true);
            textScroller.configure(text, sideMargin, topY + barHeight + (bigLineHeight >> 1),
                                   screenWidth - (sideMargin << 1),
                                   screenHeight - (barHeight << 1) - bigLineHeight - (bigLineHeight >> 1) - topY,
                                   16, 0, 1, 0, -1);
        }
        else if (screen == 86 || screen == 84)
        {
            // help text assembled from its tagged sections
            String source = getText(58);
            // applyTag is called with start and end tags and true for each section, and the pieces
            // are joined in the order R, K, T, O, H, with W last.
            String help = applyTag(source, "<R>", "<RE>", true);
            help = help + applyTag(source, "<K>", "<KE>", true);
            help = help + applyTag(source, "<T>", "<TE>", true);
            help = help + applyTag(source, "<O>", "<OE>", true);
            help = help + applyTag(source, "<H>", "<HE>", true);
            // In a tournament, the tournament name and one half of text 200, split at '*', are
            // added: the part after it in demo mode, the part before it otherwise. Example: "A*B"
            // gives B in demo mode and A otherwise.
            if (isTournament())
            {
                String withName = help + getTournamentName();
                String variants = getText(200);
                int star = variants.indexOf('*');
                String variant = variants.substring(demoMode ? star + 1 : 0, demoMode ? variants.length() : star);
                help = withName + " - " + variant + "\\N\\N";
            }
            help = help + applyTag(source, "<W>", "<WE>", true);
            setLabels(-1, 5, -1, true);
            textScroller.configure(help, sideMargin, topY + barHeight + (bigLineHeight >> 1),
                                   screenWidth - (sideMargin << 1),
                                   screenHeight - (barHeight << 1) - bigLineHeight - (bigLineHeight >> 1) - topY,
                                   16, 0, 1, 0, -1);
        }
        else if (screen == 22)
        {
            for (int k = 0; k < cupScores.length; k++)
            {
                // The values go under keys 274 to 279: the first four carry groupTeams[k] in the
                // upper 16 bits and the low 16 bits of cupScores[k]. Team 3 with score 7 stores 3
                // << 16 | 7 = 196615; a score of -1 keeps only 65535.
                storeValue(k + 274, (k < 4 ? groupTeams[k] << 16 : 0) | 0xffff & cupScores[k]);
                commit();
            }
            cleanup();
            closeMenu();
        }

        if (screen == 70)
        {
            String text = getText(203);
            int star = text.indexOf('*');
            int hash = text.indexOf('#');
            boolean tournament = isTournament();
            // Text 203 has three parts split by '*' and '#': the first is always kept, followed by
            // the middle part in a tournament or the last part otherwise. Example: "A*B#C" gives
            // AB or AC.
            String scoresText = text.substring(0, star)
                                + text.substring((tournament ? star : hash) + 1, tournament ? hash : text.length());
            textScroller.configure(scoresText, sideMargin, barHeight, screenWidth - (sideMargin << 1),
                                   screenHeight - (barHeight << 1), 16, 0, 1, 0, 12);
            // The left label 205 appears only in a tournament.
            setLabels(tournament ? 205 : -1, oldScreen == 8 ? 5 : 4, -1, false);
            cleanup();
        }
        else if (screen == 71)
        {
            cleanup();
            // The image sets the top of the scroller, which is placed one pixel in from each edge
            // and above the bottom bar.
            backgroundImage = loadImage("LC2M");
            textScroller.configure("c 2010 EXAMPLE GAMES, INC\\NWWW.GAMES.EXAMPLE", 1, backgroundImage.getHeight() + 1,
                                   screenWidth - 2, screenHeight - backgroundImage.getHeight() - barHeight - 2,
                                   8, 0, 1, 0, 12);
            hasText = false;
        }

        if (screen == 72)
        {
            cleanup();
            // Any Throwable from the property lookup or the platform request is caught, so
            // closeMenu runs on both paths.
            try
            {
                midlet.platformRequest(midlet.getAppProperty("C2M-URL-" + urlKeys[urlIndex]));
                closeMenu();
            }
            catch (Throwable e)
            {
                closeMenu();
            }
        }

        if (screen == 76)
        {
            int bonus = -1;
            storeValue(294, totalPlayed);
            storeValue(295, totalWon);
            // The hands bonus needs at least three hands and every handScores entry at 50 or more.
            boolean allHandsScored = true;
            for (int k = 0; k < handScores.length; k++)
            {
                if (handScores[k] < 50)
                {
                    allHandsScored = false;
                }
            }
            // bit 16 marks a bonus that was already granted
            if (handsCount >= 3 && allHandsScored && handsCount >> 16 == 0)
            {
                // Adding 65536 sets bit 16 and keeps the count in the low bits: 4 becomes 65540,
                // so handsCount >> 16 is then 1 and blocks a second award.
                handsCount += 65536;
                totalScore += 10000;
                bonus = 0;
            }
            // When both bonuses fire in one visit, both amounts are added but bonus ends at 1, so
            // only the second text is shown.
            if (linesCount >= 6 && linesCount >> 16 == 0)
            {
                linesCount += 65536;
                totalScore += 15000;
                bonus = 1;
            }
            storeValue(290, handsCount);
            storeValue(291, linesCount);
            storeValue(244, totalScore);
            if (bonus > -1)
            {
                // The text starts below the sponsor image; if loadImage returns null, twice
                // lineHeight is used for its height. Example: topY 0, barHeight 20, lineHeight 10
                // and an image 30 high give textY 60.
                panelImage = loadImage("SPON" + (sponsorIndex + 1));
                int textY = topY + barHeight + lineHeight
                            + (panelImage != null ? panelImage.getHeight() : lineHeight << 1);
                textScroller.configure(getText(bonus + 217), sideMargin, textY, screenWidth - (sideMargin << 1),
                                       screenHeight - textY - barHeight - bigLineHeight, 16, 0, 1, 0, -1);
                setLabels(3, -1, -1, true);
            }
            // Runs on both paths, after all the stores above.
            commit();
            // With no bonus, the method moves straight to screen 47 and returns before setting
            // redraw.
            if (bonus == -1)
            {
                switchScreen(47);
                return;
            }
        }
        // Every path that gets this far requests a repaint so the prepared content appears.
        redraw = true;
    }
}
