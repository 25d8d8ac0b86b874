/*
 * Starts the program by showing its canvas, which is built once on the first start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppMIDlet extends MIDlet {

    /** The program's one canvas */
    AppCanvas canvas;

    protected void startApp() {
        // Later starts reuse the canvas, so its key thread starts only once.
        if (canvas == null) {
            canvas = new AppCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
