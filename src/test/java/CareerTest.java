import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The career, begun behind the demo check: the demo hides it from the main menu, so each test
 * opens the career's own screens from there, as the menu's career row would.
 */
public class CareerTest {
    private Emulator emulator;

    @After
    public void quit() throws Exception {
        emulator.quit();
    }

    private int number(String field) throws Exception {
        return ((Number) emulator.get(field)).intValue();
    }

    /** The new-career screen 38: name "A", the second team, the first rider and third choice. */
    private void create() throws Exception {
        emulator = Emulator.atMainMenu();
        emulator.call("switchScreen", 38);
        emulator.waitFor(38, 20);
        emulator.key(Emulator.SELECT);
        assertEquals(38, emulator.screen());
        assertEquals(0, number("menuState"));
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.SELECT);
        emulator.key(Emulator.RIGHT);
        emulator.key(Emulator.SELECT);
        emulator.key(Emulator.SELECT);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(34, 20);
    }

    private boolean versus;

    /** From the career menu through one league match, the tutorial skipped, to the workshop. */
    private void playMatch() throws Exception {
        emulator.key(Emulator.SELECT);
        for (int step = 0; step < 200 && emulator.screen() != 47; step++) {
            int screen = emulator.screen();
            if (screen == 36) {
                emulator.key(Emulator.SOFT_RIGHT);
            } else if (screen == 11) {
                new Race(emulator).rideAlone();
                emulator.waitFor(16, 100);
            } else if (screen == 7) {
                emulator.frames(1);
            } else if (screen == 37) {
                emulator.key(Emulator.NUM5);
            } else if (screen == 45) {
                // The versus screen finds the home team among the team ids.
                int home = number(emulator.get("playerFirst") == Boolean.TRUE ? "playerTeam" : "opponentTeam");
                assertEquals(((byte[]) emulator.get("TEAM_TRACKS"))[home], ((byte[]) emulator.get("TEAM_IDS"))[number("menuIndex")]);
                versus = true;
                emulator.key(Emulator.SELECT);
            } else {
                emulator.key(Emulator.SELECT);
            }
        }
        emulator.waitFor(47, 1);
    }

    @Test
    public void aNewCareerIsSavedAndOpensTheCareerMenu() throws Exception {
        create();
        assertEquals('A', emulator.record(36));
        for (int i = 37; i <= 45; i++) {
            assertEquals(' ', emulator.record(i));
        }
        assertEquals(1, emulator.record(169));
        int team = emulator.record(56);
        assertEquals(team, number("playerTeam"));
        assertEquals(0, emulator.record(245));
        assertEquals(0, emulator.record(292));
        // The team's home track joins the two tracks open from the start.
        assertEquals(1536 | 1 << ((byte[]) emulator.get("TEAM_TRACKS"))[team], emulator.record(31));
    }

    @Test
    public void aLeagueMatchPaysThePointsLessTheFeeAndRaisesTheDifficulty() throws Exception {
        create();
        // Three strong matches before this one raise the difficulty when its line-up opens.
        emulator.set("strongMatches", Integer.valueOf(3));
        int level = number("difficultyLevel");
        playMatch();
        assertEquals(level + 1, emulator.record(293));
        assertTrue(emulator.record(13) > 0);
        assertEquals(number("matchNumber"), emulator.record(13));
        // Five heats won alone: 15 points at 700 each, less the fee of 1000.
        assertEquals(3010 + 15 * 700 - 1000, number("money"));
        assertEquals(number("money"), emulator.record(244));
        assertEquals(40, ((int[]) emulator.get("itemWear"))[0]);
        assertEquals(1, emulator.record(57));
        assertTrue(versus);
        // The results between teams and the match counts are saved apart.
        int[][] grid = (int[][]) emulator.get("grid");
        int[] counters = (int[]) emulator.get("counters");
        for (int team = 0; team < 8; team++) {
            for (int other = 0; other < 8; other++) {
                assertEquals(grid[team][other], emulator.record(170 + team * 8 + other));
            }
        }
        for (int team = 0; team < 8; team++) {
            assertEquals(counters[team], emulator.record(234 + team));
        }
        assertTrue(counters[number("playerTeam")] > 0);
    }

    @Test
    public void theWorkshopRepairsAndUpgradesAndAsksBeforeLeavingWithWornParts() throws Exception {
        create();
        emulator.choose(47);
        emulator.waitFor(47, 20);
        int[] wear = (int[]) emulator.get("itemWear");
        wear[0] = 40;
        emulator.set("money", Integer.valueOf(20000));
        int[] prices = (int[]) emulator.call("showItemPrice");
        assertEquals(35 * 40, prices[0]);
        assertEquals(35, prices[1]);
        assertEquals(4000, prices[2]);
        emulator.key(Emulator.UP);
        emulator.key(Emulator.SELECT);
        assertEquals(20000 - 1400, number("money"));
        assertEquals(0, wear[0]);
        assertEquals(0, emulator.record(15));
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.SELECT);
        assertEquals(20000 - 1400 - 4000, number("money"));
        assertEquals(1, emulator.record(21));
        assertEquals(number("money"), emulator.record(244));
        assertEquals(6000, ((int[]) emulator.call("showItemPrice"))[2]);
        emulator.key(Emulator.RIGHT);
        assertEquals(1, number("shopItem"));
        wear[2] = 50;
        emulator.key(Emulator.SOFT_RIGHT);
        emulator.waitFor(30, 20);
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(47, 20);
        emulator.key(Emulator.SOFT_RIGHT);
        emulator.waitFor(30, 20);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(34, 20);
    }

    @Test
    public void theSponsorPaysItsBonusOnceWhenItsCounterIsMet() throws Exception {
        create();
        java.util.Arrays.fill((int[]) emulator.get("itemWear"), 60);
        emulator.set("sponsorWeakMatches", Integer.valueOf(3));
        emulator.set("money", Integer.valueOf(5000));
        emulator.call("switchScreen", 76);
        emulator.waitFor(76, 20);
        assertEquals(15000, number("money"));
        assertTrue((emulator.record(290) & 1 << 16) != 0);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(47, 20);
        emulator.call("switchScreen", 76);
        emulator.waitFor(47, 20);
        assertEquals(15000, number("money"));
    }

    @Test
    public void aWonSeasonGivesTheTrophyAndAHighScoreAndANewSeasonStarts() throws Exception {
        create();
        // The last match played: the player's team heads the final group.
        emulator.set("raceMode", Integer.valueOf(4));
        emulator.set("matchNumber", Integer.valueOf(70));
        ((int[]) emulator.get("semiTeams"))[0] = number("playerTeam");
        ((int[][]) emulator.get("grid"))[0][0] = 99;
        emulator.set("money", Integer.valueOf(150000));
        emulator.call("switchScreen", 54);
        emulator.waitFor(54, 20);
        assertTrue((emulator.record(30) & 2) != 0);
        assertTrue((emulator.record(265) & 1) != 0);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(21, 20);
        assertEquals(150000, ((Integer) emulator.call("getHighScore", 0, 0)).intValue());
        assertEquals(emulator.get("playerName"), emulator.call("getHighScoreName", 0, 0));
        assertEquals(0, number("newScoreRank"));
        assertEquals(0, number("matchNumber"));
        assertEquals(0, emulator.record(13));
    }

    /** The group table, screen 48, with these points and differences of the eight teams. */
    private void openTable(int[] points, int[] difference) throws Exception {
        emulator.set("matchNumber", Integer.valueOf(1));
        emulator.set("originScreen", Integer.valueOf(45));
        System.arraycopy(points, 0, (int[]) emulator.get("groupPoints"), 0, 8);
        System.arraycopy(difference, 0, (int[]) emulator.get("groupDiff"), 0, 8);
        emulator.call("switchScreen", 48);
        emulator.waitFor(48, 20);
        emulator.frames(1);
    }

    @Test
    public void theTableIsOrderedByPointsThenDifferenceThenTeamNumber() throws Exception {
        create();
        openTable(new int[] {2, 6, 0, 6, 4, 1, 6, 3}, new int[] {0, 5, 0, 5, 0, 0, 9, 0});
        String[][] table = (String[][]) emulator.get("tableCells");
        String[] expected = {"6", "6", "6", "4", "3", "2", "1", "0"};
        for (int row = 1; row <= 8; row++) {
            assertEquals(expected[row - 1], table[3][row]);
        }
        assertEquals("+9", table[4][1]);
        // Teams 3 and 1 tie on points and difference: the higher number comes first.
        assertEquals(teamName(3), table[1][2]);
        assertEquals(teamName(1), table[1][3]);
    }

    @Test
    public void theTableRowsAreAsTallAsTheLongestWrappedName() throws Exception {
        create();
        int[] points = {7, 6, 5, 4, 3, 2, 1, 0};
        String[] messages = (String[]) emulator.get("messages");
        int first = java.util.Arrays.asList(messages).indexOf(teamName(0));
        // The first team's name wraps to three lines, the others first to one line, then to two.
        for (int k = 0; k < 8; k++) {
            messages[75 + k] = wrapping(k + 75 == first ? 3 : 1);
        }
        openTable(points, new int[8]);
        int rows = number("lineGap");
        for (int k = 0; k < 8; k++) {
            messages[75 + k] = wrapping(k + 75 == first ? 3 : 2);
        }
        openTable(points, new int[8]);
        assertEquals(rows, number("lineGap"));
    }

    /** A name of W words that the table wraps to the given number of lines. */
    private String wrapping(int lines) throws Exception {
        String name = "W";
        while (((String[]) emulator.call("wrapText", name, Integer.valueOf(number("width") >> 1), Integer.valueOf(16), Integer.valueOf(-1))).length < lines) {
            name += " W";
        }
        return name;
    }

    /** The name the table shows for a team: its text by the team's place in the sorted ids. */
    private String teamName(int team) throws Exception {
        byte[] ids = (byte[]) emulator.get("TEAM_IDS");
        byte[] tracks = (byte[]) emulator.get("TEAM_TRACKS");
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] == tracks[team]) {
                return ((String[]) emulator.get("messages"))[k + 75];
            }
        }
        return null;
    }
}
