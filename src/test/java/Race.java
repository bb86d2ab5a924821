/**
 * The race of a game in the emulator, reached through its RaceView, and a rider that steers the
 * player's bike along the racing line with the left and right keys, as a player would.
 */
final class Race {
    private final Emulator emulator;
    final Object view;
    private int held;

    Race(Emulator emulator) throws Exception {
        this.emulator = emulator;
        this.view = emulator.get("panel");
    }

    Object get(String name) throws Exception {
        return Emulator.field(view, name).get(view);
    }

    /** The field of that name, or the human rider's entry of it when it is an array. */
    int value(String name) throws Exception {
        Object value = get(name);
        int human = ((Integer) get("humanIndex")).intValue();
        return value instanceof int[] ? ((int[]) value)[human] : ((Integer) value).intValue();
    }

    /**
     * Holds the other riders at the tape, so the player rides alone and nobody is lapped or
     * falls, starts when the tape has risen and rides to the finish.
     */
    void rideAlone() throws Exception {
        boolean[] racing = (boolean[]) get("racing");
        for (int i = 0; i < racing.length; i++) {
            racing[i] = i == value("humanIndex");
        }
        start();
        ride(2000);
    }

    /** Starts with key 5 once the tape has risen. */
    void start() throws Exception {
        waitForTape();
        emulator.key(Emulator.NUM5);
    }

    /** Advances frames until the tape has risen. */
    void waitForTape() throws Exception {
        for (int i = 0; i < 300 && value("progress") < value("goThreshold"); i++) {
            emulator.frames(1);
        }
    }

    /** Rides the given number of frames, or until the race screen is left, steering along the line. */
    void ride(int frames) throws Exception {
        for (int i = 0; i < frames && emulator.screen() == 11; i++) {
            int count = value("pathCount");
            int next = (value("lastSegment") + 1) % count;
            int x = value("carX") >> 8;
            int y = value("carY") >> 8;
            int[] pathX = (int[]) get("pathX");
            int[] pathY = (int[]) get("pathY");
            if (Math.abs(pathX[next] - x) + Math.abs(pathY[next] - y) < 80) {
                next = (next + 1) % count;
            }
            int dx = pathX[next] - x;
            int dy = pathY[next] - y;
            int wanted = (int) Math.round(Math.atan2(dx, -dy) * 512 / Math.PI) & 0x3ff;
            int turn = (wanted - value("heading") + 1536) % 1024 - 512;
            hold(turn < -24 ? Emulator.LEFT : turn > 24 ? Emulator.RIGHT : 0);
            emulator.frames(1);
        }
        hold(0);
    }

    private void hold(int key) throws Exception {
        if (held != key && held != 0) {
            emulator.call("keyReleased", held);
        }
        if (held != key && key != 0) {
            emulator.call("keyPressed", key);
        }
        held = key;
    }
}
