/*
 * Drives the root menu of the running program through the headless phone helper: it checks the
 * four root entries, then paints the screen to see the entry picture and the selected row's box
 * follow the cursor. It then opens the folder under the cursor, comes back with the right soft key
 * and ends the program with a second press. It uses Phone.start rather than Phone.home, so it runs
 * on the canvas made at the first start, with the cursor expected at row 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RootMenuTest {

    /** First row from the top where the selected row's box is drawn */
    private static int selectedRow(Image screen, int x) {
        // Scans the column downwards one pixel at a time, so the result is the box's top edge;
        // when no pixel matches, the loop ends at the screen height, the largest possible value.
        int y = 0;
        while (y < screen.getHeight() && !Phone.shows(screen, x, y, 0x5a2a48)) {
            y++;
        }
        return y;
    }

    @Test
    public void rootMenuOpensFoldersGoesBackAndEnds() throws Exception {
        AppCanvas canvas = Phone.start();
        int w = canvas.screenWidth;
        int h = canvas.screenHeight;
        assertArrayEquals(new String[] {"Registration", "Lists", "Settings", "Saved texts"}, canvas.list.items);
        Image screen = Phone.paint();
        // The first entry's picture at the bottom left, the logo at the bottom
        assertTrue(Phone.shows(screen, 2, h - 35, 0x804040));
        assertTrue(Phone.shows(screen, w / 2, h - 12, 0xa0a0a0));
        // The column ten pixels in from the right edge is used so the scan meets the box itself,
        // where the value is compared after the cursor moves.
        int first = selectedRow(screen, w - 10);

        Phone.press(Phone.DOWN);
        screen = Phone.paint();
        assertEquals(1, canvas.list.cursor);
        assertTrue(Phone.shows(screen, 2, h - 35, 0x408040));
        assertTrue(selectedRow(screen, w - 10) > first);
        // DOWN then UP must bring the cursor back to row 1, so each key moves it by exactly one
        // row.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals(1, canvas.list.cursor);

        Phone.press(Phone.FIRE);
        assertEquals(1, canvas.menuDepth);
        assertEquals("Lists", canvas.list.title);
        // The entry whose content file is missing is left out
        assertArrayEquals(new String[] {"Long list", "Full list"}, canvas.list.items);

        // At depth 1 the right soft key goes up one level, and the root keeps the cursor on the
        // folder that was opened, row 1.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, canvas.menuDepth);
        assertEquals(1, canvas.list.cursor);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(canvas.running);
        // The emulator lets the program go
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Phone.midlet) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
