import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Emulator emulator;

    @After
    public void quit() throws Exception {
        emulator.quit();
    }

    /** Splash 1, splash 2, loading 4, language 3, sound 6, logo 5, main menu 8. */
    private void toMainMenu(boolean chooseLanguage) throws Exception {
        emulator.waitFor(1, 1);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(2, 1);
        emulator.frames(76);
        emulator.key(Emulator.SELECT);
        if (chooseLanguage) {
            emulator.waitFor(3, 100);
            emulator.key(Emulator.DOWN);
            emulator.key(Emulator.SELECT);
        }
        emulator.waitFor(6, 100);
        emulator.key(Emulator.SOFT_LEFT);
        emulator.waitFor(5, 1);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(8, 10);
    }

    @Test
    public void firstStartChoosesTheLanguageAndReachesTheMainMenu() throws Exception {
        emulator = Emulator.firstStart();
        toMainMenu(true);
        assertEquals(1, emulator.record(1));
        assertEquals(1, emulator.record(2));
    }

    @Test
    public void secondStartRestoresTheRecordsAndSkipsTheLanguageChoice() throws Exception {
        emulator = Emulator.firstStart();
        toMainMenu(true);
        emulator.quit();
        emulator = Emulator.start();
        toMainMenu(false);
        assertEquals(1, emulator.record(2));
        assertEquals(1, emulator.record(0));
    }
}
