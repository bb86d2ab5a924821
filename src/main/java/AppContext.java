/*
 * The full-screen canvas that the game is built on. It runs the game loop (update, then a repaint
 * that calls paintScreen, both only while running), turns key events into the pressed flags that
 * the screens read and clear, keeps the record array and the high-score table in the record
 * store, and loads resources, images and sounds. Data resources are read from "/" + name, images
 * from "/" + name + ".png".
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class AppContext extends Canvas implements Runnable {
    /** Milliseconds per frame of the loop. */
    private static final int FRAME_TIME = 80;
    private static final String STORE_NAME = "records";
    /** Sine of 0 to 90 degrees, times 256. */
    private static final short[] SINE = {0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
            88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168,
            171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226,
            228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254,
            255, 255, 255, 256, 256, 256, 256};

    public int width;
    public int height;
    public int currentScreen;
    /** Cleared by a screen switch while the game's fields are rebuilt; the loop skips frames then. */
    public boolean running;
    public boolean upPressed, upAltPressed, downPressed, downAltPressed;
    public boolean leftPressed, leftAltPressed, rightPressed, rightAltPressed;
    public boolean firePressed, selectPressed, selectAltPressed, backPressed;
    /** Lets a rider break the tape when it rises; nothing sets it, so no rider does. */
    public boolean endRunning;
    /** Set to drop the keys that are held now; they count again once pressed anew. */
    public boolean resetInput;
    public int[] records = new int[512];
    MidiPlayer currentMusic;

    private int[] highScores = new int[10];
    private String[] highScoreNames = new String[10];
    private final Random rnd = new Random();
    /**
     * Keys held, those of them an update has seen, and those released before an update saw
     * them: such a release waits for one update, so that a short tap is not lost.
     */
    private int pressedKeys, seenKeys, releasedKeys;
    private MIDlet midlet;
    private Thread loop;
    /** Set by quit: the MIDlet has ended, and its display paints no more. */
    private boolean ended;

    protected AppContext() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        clearHighScores(0);
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < records.length; i++) {
                    records[i] = in.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    highScores[i] = in.readInt();
                    highScoreNames[i] = in.readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public abstract void update();

    public abstract void paintScreen(Graphics g);

    public abstract void reset();

    public abstract void resume();

    public abstract void suspend();

    /** Starts the loop; quit ends the given MIDlet. */
    public final void start(MIDlet midlet) {
        this.midlet = midlet;
        loop = new Thread(this);
        loop.start();
    }

    public final void run() {
        reset();
        long frameStart = System.currentTimeMillis();
        while (loop != null) {
            frame();
            long wait = frameStart + FRAME_TIME - System.currentTimeMillis();
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
            frameStart = System.currentTimeMillis();
        }
    }

    /** One frame: the update, the paint, then the keys that the update has seen released. */
    final void frame() {
        int seen = 0;
        if (running) {
            seen = pressedKeys;
            update();
        }
        if (ended) {
            return;
        }
        repaint();
        serviceRepaints();
        if (resetInput) {
            resetInput = false;
            clearKeys();
        }
        seen(seen);
    }

    protected final void paint(Graphics g) {
        if (running) {
            paintScreen(g);
        }
    }

    protected final void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    protected final void showNotify() {
        resume();
    }

    protected final void hideNotify() {
        suspend();
    }

    protected final synchronized void keyPressed(int keyCode) {
        int keys = keysOf(keyCode);
        pressedKeys |= keys;
        seenKeys &= ~keys;
        releasedKeys &= ~keys;
        setKeys(keys, true);
    }

    protected final synchronized void keyReleased(int keyCode) {
        int keys = keysOf(keyCode);
        releasedKeys |= keys & ~seenKeys;
        letGo(keys & seenKeys);
    }

    /** Marks the keys an update has seen, and lets go of those already released. */
    private synchronized void seen(int keys) {
        seenKeys |= keys;
        letGo(releasedKeys & keys);
    }

    private void letGo(int keys) {
        pressedKeys &= ~keys;
        seenKeys &= ~keys;
        releasedKeys &= ~keys;
        setKeys(keys, false);
    }

    /**
     * The flags a key sets, one bit each in the order up, upAlt, down, downAlt, left, leftAlt,
     * right, rightAlt, fire, select, selectAlt, back: the directions by game action, their
     * alternates on the number keys, fire on the centre key by its game action, select on the
     * left soft key, selectAlt on key 5 and back on the right soft key or clear.
     */
    private int keysOf(int keyCode) {
        int keys = 0;
        switch (keyCode) {
            case KEY_NUM2: keys = 1 << 1; break;
            case KEY_NUM8: keys = 1 << 3; break;
            case KEY_NUM4: keys = 1 << 5; break;
            case KEY_NUM6: keys = 1 << 7; break;
            case KEY_NUM5: keys = 1 << 10; break;
            case -6: case -21: case 21: case -202: case 57345: keys = 1 << 9; break;
            case -7: case -22: case 22: case -203: case 57346: case -8: keys = 1 << 11; break;
            default: break;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP: keys |= 1; break;
            case DOWN: keys |= 1 << 2; break;
            case LEFT: keys |= 1 << 4; break;
            case RIGHT: keys |= 1 << 6; break;
            case FIRE: keys |= 1 << 8; break;
            default: break;
        }
        return keys;
    }

    private void setKeys(int keys, boolean down) {
        boolean[] flags = {upPressed, upAltPressed, downPressed, downAltPressed, leftPressed, leftAltPressed,
                rightPressed, rightAltPressed, firePressed, selectPressed, selectAltPressed, backPressed};
        for (int i = 0; i < flags.length; i++) {
            if ((keys & 1 << i) != 0) {
                flags[i] = down;
            }
        }
        upPressed = flags[0];
        upAltPressed = flags[1];
        downPressed = flags[2];
        downAltPressed = flags[3];
        leftPressed = flags[4];
        leftAltPressed = flags[5];
        rightPressed = flags[6];
        rightAltPressed = flags[7];
        firePressed = flags[8];
        selectPressed = flags[9];
        selectAltPressed = flags[10];
        backPressed = flags[11];
    }

    public final synchronized void clearKeys() {
        setKeys(-1, false);
    }

    /** Drops the keys held while the game was away. */
    public final synchronized void pause() {
        letGo(-1);
    }

    public final int getRecord(int index) {
        return records[index];
    }

    public final void storeValue(int index, int value) {
        records[index] = value;
    }

    /** Writes the record array and the high-score table to the record store. */
    public final void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i]);
            }
            for (int i = 0; i < 10; i++) {
                out.writeInt(highScores[i]);
                out.writeUTF(highScoreNames[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Puts the score into the table of ten, highest first, and returns its place, or -1 when it
     * is too low to enter. The table argument names the table; the game keeps one, table 0.
     */
    public final int addHighScore(int score, String name, int table) {
        int place = 0;
        while (place < 10 && highScores[place] >= score) {
            place++;
        }
        if (place == 10) {
            return -1;
        }
        for (int i = 9; i > place; i--) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
        }
        highScores[place] = score;
        highScoreNames[place] = name;
        return place;
    }

    public final int getHighScore(int place, int table) {
        return highScores[place];
    }

    public final String getHighScoreName(int place, int table) {
        return highScoreNames[place];
    }

    public final void clearHighScores(int table) {
        for (int i = 0; i < 10; i++) {
            highScores[i] = 0;
            highScoreNames[i] = "";
        }
    }

    /** The whole resource in a reader at position 0, or null when there is no such resource. */
    public final DataReader openResource(String name) {
        byte[] bytes = readResource("/" + name);
        return bytes == null ? null : new DataReader(bytes, bytes.length);
    }

    private byte[] readResource(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The image, or null when it is missing. */
    public final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The image base drawn in the colours of the image variant: base's PNG with the palette
     * (PLTE chunk) of variant's. Falls back to base as it is when either has no palette.
     */
    public final Image loadAltImage(String base, String variant) {
        byte[] image = readResource("/" + base + ".png");
        byte[] colours = readResource("/" + variant + ".png");
        int at = findChunk(image, 0x504C5445);
        int from = findChunk(colours, 0x504C5445);
        if (at < 0 || from < 0) {
            return loadImage(base);
        }
        int oldLength = readInt(image, at) + 12;
        int newLength = readInt(colours, from) + 12;
        byte[] png = new byte[image.length - oldLength + newLength];
        System.arraycopy(image, 0, png, 0, at);
        System.arraycopy(colours, from, png, at, newLength);
        System.arraycopy(image, at + oldLength, png, at + newLength, image.length - at - oldLength);
        try {
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            return loadImage(base);
        }
    }

    /** Offset of the PNG chunk of the given type, or -1. */
    private static int findChunk(byte[] png, int type) {
        for (int at = 8; png != null && at + 8 <= png.length; at += readInt(png, at) + 12) {
            if (readInt(png, at + 4) == type) {
                return at;
            }
        }
        return -1;
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
    }

    /** A player for the MIDI resource, or null when it is missing. */
    public final MidiPlayer loadSound(String name) {
        MidiPlayer player = new MidiPlayer(this, name);
        return player.data == null ? null : player;
    }

    /** Nothing is cached here between screens, so there is nothing to drop. */
    public final void unload() {
    }

    /** A number from 0 to |n| - 1, or 0 when n is 0. */
    public final int random(int n) {
        return n == 0 ? 0 : (rnd.nextInt() >>> 1) % Math.abs(n);
    }

    /** Sine of an angle in degrees, times 256. */
    public static int sin(int degrees) {
        int a = degrees % 360;
        if (a < 0) {
            a += 360;
        }
        if (a <= 90) {
            return SINE[a];
        }
        if (a <= 180) {
            return SINE[180 - a];
        }
        return -sin(a - 180);
    }

    /** Integer square root, 0 for v <= 0. */
    public static int sqrt(int v) {
        int root = 0;
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            int next = root | bit;
            if (next * next <= v && next * next > 0) {
                root = next;
            }
        }
        return root;
    }

    /** Stops the music and the loop and ends the MIDlet. */
    public final void quit() {
        if (currentMusic != null) {
            currentMusic.release();
        }
        loop = null;
        ended = true;
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }
}
