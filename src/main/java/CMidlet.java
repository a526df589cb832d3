/*
 * Entry point: the first startApp builds the single GameScreen, shows it and starts its loop;
 * pausing and destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game screen and starts its run loop once.
 */
public final class CMidlet extends MIDlet {
    static CMidlet midlet;
    GameScreen screen;

    protected final void startApp() {
        // Only the first call sets up, so a later startApp keeps the screen that is already
        // running.
        if (screen == null) {
            midlet = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            screen.startGame();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
