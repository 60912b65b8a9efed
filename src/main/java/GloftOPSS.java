import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game canvas.
public final class GloftOPSS extends MIDlet {

    static GloftOPSS instance;
    static GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            instance = this;
            screen = new GameScreen();
            screen.startGame();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
