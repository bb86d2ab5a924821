/*
 * Checks a first and a second start of the MIDlet on the same record store. The first start
 * chooses the language and stores records 1 and 2. The second start skips the language screen,
 * finds the stored values and keeps them when that screen is left with back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Emulator emulator;

    @After
    public void quit() throws Exception {
        emulator.quit();
    }

    @Test
    public void firstStartChoosesTheLanguageAndReachesTheMainMenu() throws Exception {
        emulator = Emulator.firstStart();
        emulator.toMainMenu(true);
        assertEquals(1, emulator.record(1));
        assertEquals(1, emulator.record(2));
    }

    @Test
    public void secondStartRestoresTheRecordsAndSkipsTheLanguageChoice() throws Exception {
        emulator = Emulator.firstStart();
        emulator.toMainMenu(true);
        // Ends the first run, then uses start rather than firstStart, so the record files from the
        // first run remain.
        emulator.quit();
        emulator = Emulator.start();
        emulator.toMainMenu(false);
        assertEquals(1, emulator.record(2));
        assertEquals(1, emulator.record(0));
        // Back on the language screen keeps the restored choice.
        emulator.choose(9);
        emulator.waitFor(9, 20);
        emulator.choose(3);
        emulator.waitFor(3, 20);
        emulator.key(Emulator.SOFT_RIGHT);
        emulator.waitFor(9, 20);
        assertEquals(1, ((Integer) emulator.get("currentLevel")).intValue());
    }
}
