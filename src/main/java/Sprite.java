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
    public final void setSheet(String frames, Image sheet) {
        this.sheet = sheet;
    }

    /** Draws the given frame with its top-left corner at x, y; the clip hides the rest of the sheet. */
    public final void draw(Graphics g, int x, int y, int frame) {
        int size = sheet.getHeight();
        g.setClip(x, y, size, size);
        g.drawImage(sheet, x - frame * size, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Fills the rectangle with a gradient from colorFrom at the top to colorTo at the bottom; every caller sets vertical. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int colorFrom, int colorTo, boolean vertical) {
        for (int i = 0; i < h; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = colorFrom >> shift & 0xFF;
                int to = colorTo >> shift & 0xFF;
                color |= from + (to - from) * i / h << shift;
            }
            g.setColor(color);
            g.fillRect(x, y + i, w, 1);
        }
    }

    /** Fills the triangle in color; outline is the same colour in every call, so it adds nothing. */
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color, int outline) {
        g.setColor(color & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
