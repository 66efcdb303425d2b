import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point; owns the game canvas for its lifetime.
public class JonixMidlet extends MIDlet {
    public GameCanvas canvas;

    /**
     * Called again on every resume; the canvas is built once, so a resume goes back to the game.
     */
    public void startApp() {
        if (canvas == null)
            canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
