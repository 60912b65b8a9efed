import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game canvas.
public final class GloftOPSS extends MIDlet {

    static GloftOPSS instance;
    static GameScreen screen;

    protected void startApp() {
        // startApp runs again on every resume. Only the first call creates the canvas and starts
        // the game; later calls just show it.
        boolean first = screen == null;
        if (first) {
            instance = this;
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
        // the game loop starts once the canvas is current
        if (first) {
            screen.startGame();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
