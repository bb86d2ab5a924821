/*
 * Drives the game's menus in the emulator and checks the screens they open, the records they store
 * and the game fields they set. Each test starts its own MIDlet through Emulator and keeps it in
 * the field. It moves by confirming rows by command number with choose, opening screens with open
 * and leaving them with the right soft key through back. State is read back by reflection as
 * screen numbers, getRecord values and arrays such as messages, commandKeys and the scroll bar's
 * items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    /**
     * Assigned as the first step of every test and read by the after-hook.
     */
    private Emulator emulator;

    /**
     * Runs after every test, passed or failed, ending the MIDlet that the test started.
     */
    @After
    public void quit() throws Exception {
        emulator.quit();
    }

    /** Confirms the menu row with that command and waits for the screen it opens. */
    private void open(int command, int screen) throws Exception {
        // choose goes to the top row, then down to the row carrying the command, and throws if no
        // row within ten carries it.
        emulator.choose(command);
        // Gives the new screen up to 20 frames to appear, or fails with the screen that is shown
        // instead.
        emulator.waitFor(screen, 20);
    }

    /**
     * The right soft key acts as back on these screens; the screen it should return to gets 20
     * frames to appear.
     */
    private void back(int screen) throws Exception {
        emulator.key(Emulator.SOFT_RIGHT);
        emulator.waitFor(screen, 20);
    }

    /**
     * An entry of the messages array the game loaded, which changes when another language is
     * loaded.
     */
    private String text(int index) throws Exception {
        return ((String[]) emulator.get("messages"))[index];
    }

    /** The text in the scroll bar. */
    private String scrolled() throws Exception {
        Object bar = emulator.get("bar");
        // Each line is followed by a space, so lines A and B give "A B ", and indexOf can find
        // text that the bar breaks over two lines.
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) Emulator.field(bar, "items").get(bar);
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append(' ');
        }
        return text.toString();
    }

    @Test
    public void theLanguageChosenInTheOptionsReloadsTheTextsAndBackCancels() throws Exception {
        emulator = Emulator.atMainMenu();
        assertEquals("fr0", text(0));
        // Opens screen 9 from the main menu, then the language screen 3 from there.
        open(9, 9);
        open(3, 3);
        // Back leaves without a choice, so record 2 keeps the 1 stored by the first start's Down
        // and Select.
        back(9);
        assertEquals(1, emulator.record(2));
        open(3, 3);
        // Up moves to the row above the first start's choice; confirming it stores 0 in record 2
        // and reloads messages.
        emulator.key(Emulator.UP);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(9, 20);
        assertEquals(0, emulator.record(2));
        assertEquals("en0", text(0));
    }

    @Test
    public void theSoundRowCyclesOffMusicEffectsAndTheModeChoosesWhatPlays() throws Exception {
        // No on screen 6 turns the sound off.
        emulator = Emulator.firstStart();
        emulator.toMainMenu(true, false);
        // With sound off, active is false and currentSound holds -1.
        assertEquals(Boolean.FALSE, emulator.get("active"));
        assertEquals(-1, ((Integer) emulator.get("currentSound")).intValue());
        open(9, 9);
        // Off, then music: the menu music plays and key clicks do not.
        emulator.choose(6);
        // Record 3 keeps the mode: 1 after this press of the sound row, 2 after the next.
        assertEquals(Boolean.TRUE, emulator.get("active"));
        assertEquals(1, emulator.record(3));
        assertEquals(0, ((Integer) emulator.get("currentSound")).intValue());
        // In music mode a request for sound 3 leaves currentSound at 0.
        emulator.call("playSound", 3);
        assertEquals(0, ((Integer) emulator.get("currentSound")).intValue());
        // The media Player is taken before the next mode change, so its state can still be read
        // afterwards.
        Object music = ((Object[]) emulator.get("soundPlayers"))[0];
        javax.microedition.media.Player player = (javax.microedition.media.Player) Emulator.field(music, "player").get(music);
        // Effects: the music stops and its player is closed, a click takes its place, and music is refused.
        emulator.choose(6);
        // CLOSED is the state a JSR-135 Player reaches after close, not after stop.
        assertEquals(javax.microedition.media.Player.CLOSED, player.getState());
        assertEquals(2, emulator.record(3));
        emulator.call("playSound", 3);
        assertEquals(3, ((Integer) emulator.get("currentSound")).intValue());
        // A request for sound 0 in effects mode leaves sound 3 current.
        emulator.call("playSound", 0);
        assertEquals(3, ((Integer) emulator.get("currentSound")).intValue());
        // Off again.
        emulator.choose(6);
        assertEquals(Boolean.FALSE, emulator.get("active"));
        assertEquals(-1, ((Integer) emulator.get("currentSound")).intValue());
    }

    @Test
    public void resetProgressAsksFirstAndNoKeepsTheRecords() throws Exception {
        emulator = Emulator.atMainMenu();
        // Nonzero values written straight into records 13, 265 and 269 give the reset something to
        // clear.
        emulator.call("storeValue", 13, 7);
        emulator.call("storeValue", 265, 5);
        emulator.call("storeValue", 269, 12345);
        open(9, 9);
        // Command 39 opens the question screen 30, where Down then Select answers no and leaves
        // record 13 at 7.
        emulator.choose(39);
        emulator.waitFor(30, 20);
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(9, 20);
        assertEquals(7, emulator.record(13));
        emulator.choose(39);
        emulator.waitFor(30, 20);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(9, 20);
        assertEquals(0, emulator.record(13));
        // The next start restores achievements and earnings from these.
        assertEquals(0, emulator.record(265));
        assertEquals(0, emulator.record(269));
    }

    @Test
    public void theRecordsMenuShowsTrophiesAchievementsAndHighScores() throws Exception {
        emulator = Emulator.atMainMenu();
        open(66, 66);
        open(35, 35);
        back(66);
        open(60, 60);
        // One flag per achievement, eight in all, the first not earned on a fresh phone.
        boolean[] achieved = (boolean[]) emulator.get("optionsFlags");
        assertEquals(8, achieved.length);
        assertFalse(achieved[0]);
        // Nine presses of Right across eight entries stop at index 7, where wrapping would give 9
        // mod 8 = 1.
        for (int i = 0; i < 9; i++) {
            emulator.key(Emulator.RIGHT);
        }
        assertEquals(7, ((Integer) emulator.get("selectedEntry")).intValue());
        emulator.key(Emulator.LEFT);
        assertEquals(6, ((Integer) emulator.get("selectedEntry")).intValue());
        back(66);
        open(21, 21);
        for (int i = 0; i < 10; i++) {
            // The default table for the second argument 0 counts down from 100000 by 10000, so row
            // 9 holds 10000, each with a ten-character name.
            assertEquals(100000 - 10000 * i, ((Integer) emulator.call("getHighScore", i, 0)).intValue());
            assertEquals(10, ((String) emulator.call("getHighScoreName", i, 0)).length());
        }
        // Down scrolls the list by one row, so listTop goes from 0 to 1, and Up brings it back.
        emulator.key(Emulator.DOWN);
        assertEquals(1, ((Integer) emulator.get("listTop")).intValue());
        emulator.key(Emulator.UP);
        assertEquals(0, ((Integer) emulator.get("listTop")).intValue());
        back(66);
        back(8);
    }

    @Test
    public void helpShowsItsDemoTopicsAndAssemblesPage86FromTheTaggedText() throws Exception {
        emulator = Emulator.atMainMenu();
        open(15, 15);
        // The rows of screen 15 are topic commands; the fourth row, index 3, is 86.
        int[] topics = (int[]) emulator.get("commandKeys");
        assertEquals(86, topics[3]);
        open(80, 80);
        assertTrue(scrolled().indexOf(text(52)) >= 0);
        back(15);
        open(86, 86);
        assertTrue(scrolled().indexOf("fr58fr58fr58fr58fr58fr58") >= 0);
        back(15);
        back(8);
    }

    @Test
    public void aboutShowsTheDescriptorsNameVersionAndVendor() throws Exception {
        emulator = Emulator.atMainMenu();
        open(13, 13);
        String about = scrolled();
        // The joined text is passed as the assertion message, so a failure shows what the screen
        // held.
        assertTrue(about, about.indexOf("SPEEDWAY") >= 0 && about.indexOf("1.0.0") >= 0);
        assertTrue(about, about.indexOf("fr23 SPEEDWAY DEVELOPERS") >= 0);
        back(8);
    }

    @Test
    public void theBuyLinkLeadsThroughTheUpSellToThePlatformRequest() throws Exception {
        emulator = Emulator.atMainMenu("C2M-BuySetup: menu", "C2M-URL-fr-FR: http://localhost/buy",
                "C2M-Label-fr-FR: Buy \\u00e9");
        // The row's label is the descriptor's, its escape decoded and upper-cased.
        assertEquals("BUY \u00c9", emulator.call("getLabel"));
        // Command 72 is the buy row; it leads to screen 70 first.
        emulator.choose(72);
        emulator.waitFor(70, 20);
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        // Output is captured so the requested address can be looked for in it; the finally
        // restores the stream even when a step throws.
        System.setOut(new java.io.PrintStream(log, true));
        try {
            emulator.key(Emulator.SELECT);
            // At most 50 frames while the game is shown; isShown guards the loop because frames
            // throws once the MIDlet has ended.
            for (int i = 0; i < 50 && emulator.isShown(); i++) {
                emulator.frames(1);
            }
            // System.out is restored only after half a second, so output printed meanwhile still
            // lands in the log.
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertFalse(emulator.isShown());
        assertTrue(log.toString(), log.toString().indexOf("http://localhost/buy") >= 0);
    }

    @Test
    public void exitAsksFirstThenEndsTheDemoAfterTheUpSell() throws Exception {
        emulator = Emulator.atMainMenu();
        // Without the buy properties no main menu row carries command 72.
        int[] rows = (int[]) emulator.get("commandKeys");
        for (int i = 0; i < rows.length; i++) {
            assertTrue(rows[i] != 72);
        }
        emulator.choose(22);
        emulator.waitFor(30, 20);
        // Command 22 asks on screen 30; Down and Select answer no and return to the main menu 8.
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(8, 20);
        emulator.choose(22);
        emulator.waitFor(30, 20);
        // Yes leads to screen 70, then to 71 within 200 frames; the MIDlet then ends within 100
        // frames.
        emulator.key(Emulator.SELECT);
        emulator.waitFor(70, 20);
        emulator.waitFor(71, 200);
        for (int i = 0; i < 100 && emulator.isShown(); i++) {
            emulator.frames(1);
        }
        assertFalse(emulator.isShown());
    }
}
