import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point; owns the game canvas for its lifetime.
public class JonixMidlet extends MIDlet {
    public GameCanvas canvas;

    /**
     * Called again on every resume, so each resume builds a new canvas and restarts at the menu.
     */
    public void startApp() {
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
