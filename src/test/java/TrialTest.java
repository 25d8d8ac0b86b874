/*
 * Checks how content lists shorten their items and what a shortened item or the registration entry
 * opens. Each test starts from Phone.home and walks the menus with Phone.open. A shortened item
 * keeps a prefix followed by "... ", two carriage returns and texts[8][0]. The helper shown waits
 * before reading the current screen, since a new screen is given to the display rather than
 * painted on the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class TrialTest {

    private static Displayable shown() throws InterruptedException {
        // The 100 ms wait lets a change of screen take effect before it is read.
        Thread.sleep(100);
        return Display.getDisplay(Phone.midlet).getCurrent();
    }

    @Test
    public void listsShowTheirFirstItemsWholeAndShortenTheRest() throws Exception {
        AppCanvas canvas = Phone.home();
        Phone.open("Lists");
        Phone.open("Long list");
        String[] items = canvas.list.items;
        // The third item stays whole however wide it is, while the fourth and twelfth are cut to a
        // prefix.
        assertEquals("Third item, whose text is much wider than the screen, so that it scrolls sideways", items[Phone.row("Third")]);
        assertEquals("Fourth item: a p... \r\r" + canvas.texts[8][0], items[Phone.row("Fourth")]);
        assertEquals("Twelfth item: a p... \r\r" + canvas.texts[8][0], items[Phone.row("Twelfth")]);
        // A list with code "45" is shown whole
        Phone.press(Phone.RIGHT_SOFT);
        Phone.open("Full list");
        // In the full list even the fifth item is whole.
        assertEquals("Fifth note, shown whole", canvas.list.items[4]);
    }

    @Test
    public void shortListsKeepHalfTheirItemsWhole() throws Exception {
        AppCanvas canvas = Phone.home();
        Phone.open("Settings");
        Phone.open("32");
        Phone.press(Phone.FIRE);
        assertEquals("First extra", canvas.list.items[0]);
        // In the two-item Extras list the first item is whole and the second is cut to "Second".
        assertEquals("Second... \r\r" + canvas.texts[8][0], canvas.list.items[1]);
    }

    @Test
    public void registrationEntryAndShortenedItemsShowTheRegistrationScreen() throws Exception {
        AppCanvas canvas = Phone.home();
        assertEquals("Registration", canvas.list.items[0]);
        // FIRE on Registration shows a Form titled texts[3][0].
        Phone.press(Phone.FIRE);
        Form form = (Form) shown();
        assertEquals(canvas.texts[3][0], form.getTitle());
        // A command with no command object brings back the canvas, with the cursor still on row 0.
        canvas.commandAction(null, form);
        assertSame(canvas, shown());
        assertEquals(0, canvas.list.cursor);

        Phone.open("Lists");
        Phone.open("Long list");
        Phone.open("Fourth");
        assertTrue(canvas.list.detailMode);
        // A shortened item opens in detail mode, and FIRE there leads to the registration Form.
        Phone.press(Phone.FIRE);
        assertTrue(shown() instanceof Form);
    }
}
