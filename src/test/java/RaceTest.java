import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
    private Emulator emulator;

    @After
    public void quit() throws Exception {
        emulator.quit();
    }

    /** Main menu, Single race, the first open track, the starting grid, the race. */
    private Race startSingleRace() throws Exception {
        emulator = Emulator.atMainMenu();
        emulator.key(Emulator.SELECT);
        emulator.waitFor(33, 20);
        emulator.key(Emulator.RIGHT);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(37, 20);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(11, 20);
        return new Race(emulator);
    }

    /** The other riders stay at the tape, so the player rides alone and nobody is lapped or falls. */
    private Race rideAlone(Race race) throws Exception {
        boolean[] racing = (boolean[]) race.get("racing");
        for (int i = 0; i < racing.length; i++) {
            racing[i] = i == race.value("humanIndex");
        }
        race.waitForTape();
        emulator.key(Emulator.SELECT);
        race.ride(2000);
        emulator.waitFor(16, 30);
        return race;
    }

    @Test
    public void singleRaceEndsWithTheResultAndNoLeadsBackToTheMainMenu() throws Exception {
        Race race = rideAlone(startSingleRace());
        assertEquals(4, race.value("lapCount"));
        assertEquals(Boolean.TRUE, race.get("playerWon"));
        assertEquals(0, race.value("placings"));
        emulator.key(Emulator.SELECT);
        emulator.waitFor(30, 20);
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(8, 20);
    }

    @Test
    public void yesAfterTheResultStartsANewRace() throws Exception {
        rideAlone(startSingleRace());
        emulator.key(Emulator.SELECT);
        emulator.waitFor(30, 20);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(37, 20);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(11, 20);
        Race again = new Race(emulator);
        assertTrue(again.value("tickCount") < 0);
        assertEquals(1, again.value("lapCount"));
    }

    @Test
    public void aLockedTrackCannotBeConfirmed() throws Exception {
        emulator = Emulator.atMainMenu();
        emulator.key(Emulator.SELECT);
        emulator.waitFor(33, 20);
        assertEquals(Boolean.TRUE, emulator.get("hasDraw"));
        emulator.key(Emulator.SELECT);
        emulator.frames(20);
        assertEquals(33, emulator.screen());
    }

    @Test
    public void theRiderStartsOnAKeyAfterTheTapeThenSteersAndBrakes() throws Exception {
        Race race = startSingleRace();
        race.waitForTape();
        emulator.key(Emulator.SELECT);
        emulator.frames(20);
        assertTrue(race.value("tickCount") >= 0);
        int heading = race.value("heading");
        emulator.call("keyPressed", Emulator.LEFT);
        emulator.frames(2);
        emulator.call("keyReleased", Emulator.LEFT);
        assertTrue(race.value("heading") < heading);
        heading = race.value("heading");
        emulator.call("keyPressed", Emulator.NUM6);
        emulator.frames(2);
        emulator.call("keyReleased", Emulator.NUM6);
        assertTrue(race.value("heading") > heading);
        emulator.frames(5);
        int speed = race.value("speed");
        emulator.call("keyPressed", Emulator.DOWN);
        emulator.frames(3);
        emulator.call("keyReleased", Emulator.DOWN);
        assertTrue(race.value("speed") < speed);
    }

    @Test
    public void aPressBeforeTheTapeRisesIsAFalseStart() throws Exception {
        Race race = startSingleRace();
        emulator.frames(3);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(16, 60);
        assertEquals(Boolean.TRUE, emulator.get("hitTarget"));
    }

    @Test
    public void aFallEndsTheHeat() throws Exception {
        Race race = startSingleRace();
        race.waitForTape();
        emulator.key(Emulator.SELECT);
        emulator.frames(20);
        ((int[]) race.get("spinTime"))[race.value("humanIndex")] = 0;
        ((boolean[]) race.get("flagged"))[race.value("humanIndex")] = true;
        emulator.waitFor(16, 100);
        assertEquals(Boolean.FALSE, race.get("playerWon"));
    }
}
