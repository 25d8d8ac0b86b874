import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the program once in headless MicroEmulator and presses its keys
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static AppCanvas canvas;

    static synchronized AppCanvas start() throws InterruptedException {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMIDlet"});
            for (int i = 0; i < 500 && canvas == null; i++) {
                Thread.sleep(10);
                canvas = (AppCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        return canvas;
    }

    /** Presses and releases a key and waits until the key thread has handled it */
    static void press(int key) throws InterruptedException {
        take(key);
        // The key thread takes keys in turn, so once this one is taken the key before is handled.
        take(Canvas.KEY_NUM0);
    }

    private static void take(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        while (canvas.nextKey != 0) {
            Thread.sleep(5);
        }
    }
}
