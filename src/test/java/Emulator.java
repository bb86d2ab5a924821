import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator as its headless launcher does, with the descriptor's
 * properties, then stops the game's loop thread and advances the loop frame by frame itself,
 * giving key events between frames. Each start loads the game's classes anew in the
 * emulator's MIDlet class loader, as a phone starts a fresh VM, so the game is reached through
 * reflection. The record store is kept in files under a fresh home folder, so that a second
 * start finds what the first one saved.
 */
final class Emulator {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, NUM5 = 53, NUM6 = 54;

    static {
        try {
            File home = File.createTempFile("home", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("java.awt.headless", "true");
    }

    private static final File HOME = new File(System.getProperty("user.home"));
    final Object game;

    private Emulator(Object game) {
        this.game = game;
    }

    /** A first start, taken through the splash, language and sound screens to the main menu. */
    static Emulator atMainMenu(String... properties) throws Exception {
        Emulator emulator = firstStart(properties);
        emulator.toMainMenu(true);
        return emulator;
    }

    /** Splash 1, splash 2, loading 4, language 3 (on the first start), sound on, logo 5, main menu 8. */
    void toMainMenu(boolean chooseLanguage) throws Exception {
        toMainMenu(chooseLanguage, true);
    }

    /** As above, with sound turned on or off on screen 6. */
    void toMainMenu(boolean chooseLanguage, boolean sound) throws Exception {
        waitFor(1, 1);
        key(NUM5);
        waitFor(2, 1);
        frames(76);
        key(NUM5);
        if (chooseLanguage) {
            waitFor(3, 100);
            key(DOWN);
            key(SELECT);
        }
        waitFor(6, 100);
        if (!sound) {
            key(DOWN);
        }
        key(SOFT_LEFT);
        waitFor(5, 1);
        key(NUM5);
        waitFor(8, 10);
    }

    /** Starts the MIDlet on a phone whose record store is empty. */
    static Emulator firstStart(String... properties) throws Exception {
        delete(HOME);
        HOME.mkdirs();
        return start(properties);
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Starts the MIDlet with the project's descriptor plus the given "Key: value" lines. */
    static Emulator start(String... properties) throws Exception {
        File jad = new File("src/main/jad/speedway.jad");
        File test = File.createTempFile("test", ".jad");
        StringBuffer text = new StringBuffer(new String(java.nio.file.Files.readAllBytes(jad.toPath()), "UTF-8"));
        for (int i = 0; i < properties.length; i++) {
            text.append(properties[i]).append('\n');
        }
        FileWriter out = new FileWriter(test);
        out.write(text.toString());
        out.close();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "--propertiesjad", test.getPath(),
                "SpeedwayMIDlet"});
        for (int i = 0; i < 100; i++) {
            Object current = display() == null ? null : display().getCurrent();
            if (current != null && current.getClass().getName().equals("Game")) {
                Emulator emulator = new Emulator(current);
                // A fixed seed, so that each run rides the same races.
                emulator.set("rnd", new java.util.Random(1));
                Thread loop = (Thread) emulator.get("loop");
                emulator.set("loop", null);
                loop.join();
                return emulator;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start");
    }

    /** Whether the game is still the MIDlet's current screen. */
    boolean isShown() {
        return display() != null && display().getCurrent() == game;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Ends the MIDlet as its exit does. */
    void quit() throws Exception {
        call("quit");
    }

    /** Calls the game's method of that name with the given arguments. */
    Object call(String name, Object... args) throws Exception {
        for (Class c = game.getClass(); c != null; c = c.getSuperclass()) {
            java.lang.reflect.Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(game, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The game's field of that name. */
    Object get(String name) throws Exception {
        return field(game, name).get(game);
    }

    void set(String name, Object value) throws Exception {
        field(game, name).set(game, value);
    }

    /** The field of that name that the object's class declares or inherits, made accessible. */
    static java.lang.reflect.Field field(Object target, String name) throws Exception {
        for (Class c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    int screen() throws Exception {
        return ((Integer) get("currentScreen")).intValue();
    }

    int record(int index) throws Exception {
        return ((Integer) call("getRecord", index)).intValue();
    }

    /**
     * Presses a key for one frame, and lets it go in the next. The key events go to the canvas's
     * handlers directly, as the emulator's event thread hands them on, so that they arrive
     * between the frames they are meant for.
     */
    void key(int code) throws Exception {
        call("keyPressed", code);
        frames(1);
        call("keyReleased", code);
        frames(1);
    }

    /** Moves up the menu shown to its top, down to the row whose command is the given one, and confirms it. */
    void choose(int command) throws Exception {
        for (int i = 0; i < 10 && ((Integer) get("menuIndex")).intValue() > 0; i++) {
            key(UP);
        }
        for (int i = 0; i < 10 && ((int[]) get("commandKeys"))[((Integer) get("menuIndex")).intValue()] != command; i++) {
            key(DOWN);
        }
        if (((int[]) get("commandKeys"))[((Integer) get("menuIndex")).intValue()] != command) {
            throw new AssertionError("no menu row " + command);
        }
        key(SELECT);
    }

    /** Advances the given number of frames; after the MIDlet has ended there are none. */
    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            if (!isShown()) {
                throw new AssertionError("the game has ended");
            }
            call("frame");
        }
    }

    /** Advances frames until the game shows the given screen, at most the given number. */
    void waitFor(int screen, int count) throws Exception {
        for (int i = 0; i < count && screen() != screen; i++) {
            frames(1);
        }
        if (screen() != screen) {
            throw new AssertionError("screen " + screen() + " instead of " + screen);
        }
    }
}
