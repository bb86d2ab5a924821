/*
 * Plays races and the tutorial in the emulator and checks how heats start and end, how the rider
 * steers, brakes, falls and is pushed, and how pausing and the demo's result limit behave. Tests
 * reach a race from the main menu through startSingleRace and toRace. They then drive it with
 * Race's rider, which steers along the racing line, or with raw presses and holds. They often
 * write RaceView arrays directly to stage a case, and read each per-rider value at the human's
 * index through Race.value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
    /**
     * Assigned in every test, often through startSingleRace or startTutorial, and read by the
     * after-hook.
     */
    private Emulator emulator;

    @After
    public void quit() throws Exception {
        emulator.quit();
    }

    /** Main menu, Single race, the first open track, the starting grid, the race. */
    private Race startSingleRace() throws Exception {
        emulator = Emulator.atMainMenu();
        // Select on the main menu's first row opens screen 33 on a locked track, as
        // aLockedTrackCannotBeConfirmed checks; Right moves to the first open one.
        emulator.key(Emulator.SELECT);
        emulator.waitFor(33, 20);
        emulator.key(Emulator.RIGHT);
        return toRace();
    }

    /** Confirms the choice that opens the starting grid, and starts the race from it with key 5. */
    private Race toRace() throws Exception {
        // Select opens the grid 37 and key 5 starts race screen 11; the Race returned reads
        // whatever panel the game holds at that moment.
        emulator.key(Emulator.SELECT);
        emulator.waitFor(37, 20);
        emulator.key(Emulator.NUM5);
        emulator.waitFor(11, 20);
        return new Race(emulator);
    }

    /** Holds a key for the given frames. */
    private void hold(int key, int frames) throws Exception {
        // Unlike Emulator.key, which presses for a single frame, this keeps the key down through
        // all the frames and releases it with no frame after.
        emulator.call("keyPressed", key);
        emulator.frames(frames);
        emulator.call("keyReleased", key);
    }

    @Test
    public void singleRacesEndWithTheResultYesStartsAnotherAndNoLeadsBackToTheMainMenu() throws Exception {
        Race race = startSingleRace();
        for (int heat = 1; heat <= 3; heat++) {
            // All four riders race; the track keeps them on it, so nobody is lapped.
            race.start();
            race.ride(2000);
            // The result screen 16 gets up to 30 frames to appear after the ride.
            emulator.waitFor(16, 30);
            assertEquals(4, race.value("lapCount"));
            assertEquals(Boolean.TRUE, race.get("playerWon"));
            assertEquals(Boolean.FALSE, emulator.get("riderExcluded"));
            String[][] table = (String[][]) emulator.get("tableCells");
            for (int place = 0; place < 4; place++) {
                // Column 2 reads 3, 2, 1, 0 from first place down, and column 1 is filled for
                // every place.
                assertEquals("" + (3 - place), table[2][place]);
                assertTrue(table[1][place] != null);
            }
            emulator.key(Emulator.SELECT);
            emulator.waitFor(30, 20);
            // The boxed dialog stands four bar heights down.
            assertEquals(((Integer) emulator.get("barHeight")).intValue() << 2, ((Integer) emulator.get("top")).intValue());
            // The first two heats lead back to a grid; the new race has not started, so tickCount
            // is negative and lapCount is 1.
            if (heat < 3) {
                race = toRace();
                assertTrue(race.value("tickCount") < 0);
                assertEquals(1, race.value("lapCount"));
            }
        }
        // After the third result, Down and Select answer no on screen 30 and return to the main
        // menu.
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(8, 20);
    }

    @Test
    public void aLockedTrackCannotBeConfirmed() throws Exception {
        emulator = Emulator.atMainMenu();
        emulator.key(Emulator.SELECT);
        emulator.waitFor(33, 20);
        assertEquals(Boolean.TRUE, emulator.get("trackLocked"));
        // Select on a locked track is ignored: after 20 frames screen 33 is still shown.
        emulator.key(Emulator.SELECT);
        emulator.frames(20);
        assertEquals(33, emulator.screen());
    }

    @Test
    public void theRiderStartsOnKey5AfterTheTapeThenSteersAndBrakes() throws Exception {
        Race race = startSingleRace();
        race.waitForTape();
        // Select is not the start key: even after the tape has risen, tickCount stays negative.
        emulator.key(Emulator.SELECT);
        assertTrue(race.value("tickCount") < 0);
        race.start();
        emulator.frames(20);
        assertTrue(race.value("tickCount") >= 0);
        int heading = race.value("heading");
        // Left lowers the heading, while key 6 raises it, turning the other way.
        hold(Emulator.LEFT, 2);
        assertTrue(race.value("heading") < heading);
        heading = race.value("heading");
        hold(Emulator.NUM6, 2);
        assertTrue(race.value("heading") > heading);
        // Five free frames let the speed build; three frames of Down then lower it.
        emulator.frames(5);
        int speed = race.value("speed");
        hold(Emulator.DOWN, 3);
        assertTrue(race.value("speed") < speed);
    }

    @Test
    public void aPressBeforeTheTapeRisesIsAFalseStart() throws Exception {
        Race race = startSingleRace();
        // Three frames into the race screen, before the tape has risen, key 5 is a false start and
        // a result follows within 60 frames.
        emulator.frames(3);
        emulator.key(Emulator.NUM5);
        emulator.waitFor(16, 60);
        assertEquals(Boolean.TRUE, emulator.get("playerFalseStart"));
    }

    @Test
    public void aFallEndsTheHeat() throws Exception {
        Race race = startSingleRace();
        race.start();
        emulator.frames(20);
        ((int[]) race.get("spinTime"))[race.value("humanIndex")] = 0;
        ((boolean[]) race.get("flagged"))[race.value("humanIndex")] = true;
        // The fall is staged by clearing the human's spinTime and setting its flag; the heat then
        // ends within 100 frames and is lost.
        emulator.waitFor(16, 100);
        assertEquals(Boolean.FALSE, race.get("playerWon"));
    }

    @Test
    public void aFenceHitEndsTheHeat() throws Exception {
        Race race = startSingleRace();
        race.start();
        emulator.frames(5);
        // Fence tiles facing north-west all around, which a rider heading west hits head on.
        Object track = race.get("track");
        java.util.Arrays.fill((byte[]) Emulator.field(track, "tiles").get(track), (byte) 45);
        // With every tile a fence, the heat ends within 100 frames with hitFence set.
        emulator.waitFor(16, 100);
        assertEquals(Boolean.TRUE, race.get("hitFence"));
        assertEquals(Boolean.FALSE, race.get("playerWon"));
    }

    /**
     * Rides until the race has run 30 ticks, then puts a second rider beside the player, the
     * given pixels away, its heading the given amount apart from the player's, at the same
     * speed; the other two riders leave the race.
     */
    private Race beside(int dx, int dy, int turn) throws Exception {
        Race race = startSingleRace();
        race.start();
        // The steering rider keeps the bike on the line until more than 30 ticks have run, before
        // the neighbour is placed.
        while (race.value("tickCount") <= 30) {
            race.ride(1);
        }
        int human = race.value("humanIndex");
        // The next rider by index, wrapping from 3 to 0, becomes the neighbour.
        int other = (human + 1) % 4;
        boolean[] racing = (boolean[]) race.get("racing");
        for (int i = 0; i < racing.length; i++) {
            racing[i] = i == human || i == other;
        }
        ((int[]) race.get("carX"))[other] = race.value("carX") + (dx << 8);
        ((int[]) race.get("carY"))[other] = race.value("carY") + (dy << 8);
        // The neighbour's heading is turn below the player's when that stays non-negative,
        // otherwise turn above: heading 100 with turn 600 gives 700.
        int heading = race.value("heading");
        ((int[]) race.get("heading"))[other] = heading >= turn ? heading - turn : heading + turn;
        ((int[]) race.get("speed"))[other] = race.value("speed");
        return race;
    }

    @Test
    public void ridersThatTouchFacingMoreThanHalfATurnApartFall() throws Exception {
        // Headings use 1024 units a turn, as Race's steering masks them, so 600 apart is more than
        // the half turn of 512; a spinTime other than -1 after one frame marks the fall.
        Race race = beside(10, 0, 600);
        emulator.frames(1);
        assertTrue(race.value("spinTime") != -1);
    }

    @Test
    public void aRiderStoppedOnTheBrakeIsPushedAsideByARiderBelowIt() throws Exception {
        // The neighbour stands 10 pixels below on the same heading; both speeds are then set to 0
        // before one frame of Down.
        Race race = beside(0, 10, 0);
        ((int[]) race.get("speed"))[race.value("humanIndex")] = 0;
        ((int[]) race.get("speed"))[(race.value("humanIndex") + 1) % 4] = 0;
        int y = race.value("carY");
        hold(Emulator.DOWN, 1);
        // A smaller carY means the player was pushed up, away from the rider below.
        assertTrue(race.value("carY") < y);
    }

    @Test
    public void backPausesTheRaceAndContinueResumesTheSameRace() throws Exception {
        Race race = startSingleRace();
        race.start();
        emulator.frames(10);
        // The right soft key opens the pause screen 19, where ten frames leave tickCount
        // unchanged.
        emulator.key(Emulator.SOFT_RIGHT);
        emulator.waitFor(19, 5);
        int ticks = race.value("tickCount");
        emulator.frames(10);
        assertEquals(ticks, race.value("tickCount"));
        // The sound row cycles the mode and keeps it in record 3.
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.SELECT);
        // Confirming the second row keeps the pause screen shown and stores mode 2 in record 3.
        assertEquals(2, emulator.record(3));
        assertEquals(19, emulator.screen());
        emulator.key(Emulator.UP);
        emulator.key(Emulator.SELECT);
        // Up and Select on the first row continue, returning to the race screen 11.
        emulator.waitFor(11, 5);
        emulator.frames(2);
        // The same panel object with more ticks shows the race resumed rather than being built
        // anew.
        assertTrue(emulator.get("panel") == race.view && race.value("tickCount") > ticks);
        // Hiding the canvas pauses it too; Main menu leaves the race.
        emulator.call("hideNotify");
        emulator.waitFor(19, 5);
        // The third row, two rows down, leaves the race for the main menu 8.
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.DOWN);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(8, 20);
    }

    /** Main menu, Help, Tutorial: the intro of the first step. */
    private void startTutorial() throws Exception {
        emulator = Emulator.atMainMenu();
        // Command 15 opens screen 15, where Select on the first row opens the tutorial intro 36.
        emulator.choose(15);
        emulator.waitFor(15, 20);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(36, 20);
    }

    @Test
    public void theTutorialRunsItsThreeStepsAndIsMarkedSeen() throws Exception {
        startTutorial();
        for (int step = 7; step <= 9; step++) {
            // raceMode is 7, 8 and 9 for the three steps; each result's Select leads to the next
            // intro 36, or after step 9 back to screen 15.
            assertEquals(step, ((Integer) emulator.get("raceMode")).intValue());
            emulator.key(Emulator.SELECT);
            emulator.waitFor(11, 20);
            Race race = new Race(emulator);
            race.start();
            race.ride(2000);
            emulator.waitFor(16, 100);
            emulator.key(Emulator.SELECT);
            emulator.waitFor(step < 9 ? 36 : 15, 20);
        }
        // Record 57 holds 1 once the tutorial has been run through or skipped.
        assertEquals(1, emulator.record(57));
    }

    @Test
    public void aFailedTutorialStepCanBeRetried() throws Exception {
        startTutorial();
        emulator.key(Emulator.SELECT);
        emulator.waitFor(11, 20);
        emulator.frames(3);
        // A false start in a tutorial step gives screen 17 rather than 16; confirming it and then
        // the question on screen 30 returns to the same step's intro.
        emulator.key(Emulator.NUM5);
        emulator.waitFor(17, 60);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(30, 20);
        emulator.key(Emulator.SELECT);
        emulator.waitFor(36, 20);
        assertEquals(7, ((Integer) emulator.get("raceMode")).intValue());
        assertEquals(0, emulator.record(57));
    }

    @Test
    public void backOnTheTutorialIntroSkipsIt() throws Exception {
        startTutorial();
        emulator.key(Emulator.SOFT_RIGHT);
        emulator.waitFor(15, 20);
        // Skipping the intro also stores 1 in record 57.
        assertEquals(1, emulator.record(57));
    }

    @Test
    public void theDemoQuitsAfterTheUpSellOnTheSixthResult() throws Exception {
        Race race = startSingleRace();
        for (int result = 1; result <= 6; result++) {
            // A false start gives a result at once.
            emulator.frames(3);
            emulator.key(Emulator.NUM5);
            emulator.waitFor(16, 60);
            emulator.key(Emulator.SELECT);
            if (result < 6) {
                emulator.waitFor(30, 20);
                toRace();
            }
        }
        emulator.waitFor(70, 20);
        emulator.waitFor(71, 200);
        // Frames run until the game is no longer shown, at most 100, since frames throws once the
        // MIDlet has ended.
        for (int i = 0; i < 100 && emulator.isShown(); i++) {
            emulator.frames(1);
        }
        assertFalse(emulator.isShown());
    }
}
