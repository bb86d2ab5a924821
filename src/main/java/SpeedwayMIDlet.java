/*
 * The MIDlet that starts the game: it creates the Game canvas, hands it the MIDlet, shows it and
 * starts its loop. Pausing or destroying the MIDlet hands on to the game's dismiss, as hiding the
 * canvas does.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SpeedwayMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game();
            game.setMidlet(this);
            Display.getDisplay(this).setCurrent(game);
            game.start(this);
        }
    }

    protected void pauseApp() {
        game.suspend();
    }

    protected void destroyApp(boolean unconditional) {
        game.suspend();
    }
}
