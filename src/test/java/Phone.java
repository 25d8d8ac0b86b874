import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the program in headless MicroEmulator, presses its keys and paints it
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static AppMIDlet midlet;

    static AppCanvas canvas;

    /** Starts the program once, with its record stores in memory */
    static synchronized AppCanvas start() throws InterruptedException {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMIDlet"});
            midlet = (AppMIDlet) MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 500 && canvas == null; i++) {
                Thread.sleep(10);
                canvas = (AppCanvas) Display.getDisplay(midlet).getCurrent();
            }
        }
        return canvas;
    }

    /**
     * Starts the program if needed, clears what it stored and shows a new canvas on the root, so
     * that nothing changes under the running key thread
     */
    static AppCanvas home() throws InterruptedException {
        start();
        canvas.running = false;
        canvas.resetData(0);
        canvas = new AppCanvas(midlet);
        Display.getDisplay(midlet).setCurrent(canvas);
        Thread.sleep(100);
        return canvas;
    }

    /** Presses and releases a key and waits until the key thread has handled it */
    static void press(int key) throws InterruptedException {
        take(key);
        // The key thread takes keys in turn, so once this one is taken the key before is handled.
        take(Canvas.KEY_NUM0);
    }

    /** Holds a key down for a while, then releases it */
    static void hold(int key, int millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        take(Canvas.KEY_NUM0);
    }

    private static void take(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // A key thread stopped by an exception takes no more keys: the press gives up after 5 s.
        for (int i = 0; i < 1000 && canvas.nextKey != 0 && canvas.running; i++) {
            Thread.sleep(5);
        }
    }

    /** A new start of the canvas, reading what is stored */
    static AppCanvas restart() {
        AppCanvas restarted = new AppCanvas(midlet);
        restarted.running = false;
        return restarted;
    }

    /** The first row of the list that starts with the text, -1 when none */
    static int row(String start) {
        for (int i = 0; i < canvas.list.items.length; i++) {
            if (canvas.list.items[i].startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor to the first row that starts with the text */
    static void moveTo(String text) throws InterruptedException {
        for (int i = 0; i < 30 && !canvas.list.items[canvas.list.cursor].startsWith(text); i++) {
            press(row(text) < canvas.list.cursor ? UP : DOWN);
        }
    }

    /** Moves down to the entry and selects it */
    static void open(String entry) throws InterruptedException {
        moveTo(entry);
        press(FIRE);
    }

    /** The list as it paints itself, while the key thread's frames leave it alone */
    static Image paint() throws InterruptedException {
        Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        canvas.state = 3;
        Thread.sleep(100);
        canvas.list.paint(image.getGraphics());
        canvas.state = 0;
        return image;
    }

    /** Whether a pixel shows the colour, to the device's colour depth */
    static boolean shows(Image image, int x, int y, int color) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb[0] >> shift & 255) - (color >> shift & 255)) > 8) {
                return false;
            }
        }
        return true;
    }
}
