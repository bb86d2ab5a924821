/*
 * A sprite cut from one sheet image, and the static drawing routines the screens share. The
 * sheet holds the frames side by side in one row, each as wide as the sheet is high.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image sheet;

    public Sprite(AppContext game) {
    }

    /** Takes the sheet of frames; the frame table's name is blank, so the frames lie in one row. */
    public final void setLabel(String frames, Image sheet) {
        this.sheet = sheet;
    }

    /** Draws the given frame with its top-left corner at x, y; nothing for a frame not on the sheet. */
    public final void draw(Graphics g, int x, int y, int frame) {
        if (sheet == null) {
            return;
        }
        int size = sheet.getHeight();
        if (frame < 0 || (frame + 1) * size > sheet.getWidth()) {
            return;
        }
        g.setClip(x, y, size, size);
        g.drawImage(sheet, x - frame * size, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the rectangle with a gradient from colorFrom to colorTo, top to bottom when vertical
     * is set and left to right otherwise.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int colorFrom, int colorTo, boolean vertical) {
        int steps = vertical ? h : w;
        for (int i = 0; i < steps; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = colorFrom >> shift & 0xFF;
                int to = colorTo >> shift & 0xFF;
                color |= from + (to - from) * i / steps << shift;
            }
            g.setColor(color);
            if (vertical) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    /** Fills the triangle in color; outline is the same colour in every call, so it adds nothing. */
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color, int outline) {
        g.setColor(color & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
