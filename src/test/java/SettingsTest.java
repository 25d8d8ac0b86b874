/*
 * Checks the settings entries reached by the rows starting with "31" to "34": the images option,
 * the extras folder, the about content and the reset. Each test starts from Phone.home, so no
 * stored setting carries over. Entries with a question set canvas.question; the tests answer it
 * with LEFT_SOFT for yes and RIGHT_SOFT for no. Phone.restart then reads the stored settings to
 * show that an answer was kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void imagesEntryTogglesImagesOnYesAndKeepsThem() throws Exception {
        AppCanvas canvas = Phone.home();
        Phone.open("Settings");
        // Opening the row asks a question whose first line is texts[2][4].
        Phone.open("31");
        assertEquals(canvas.texts[2][4], canvas.question[0]);
        // No closes the question and leaves the option off.
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(canvas.question);
        assertFalse(canvas.optionEnabled);

        // FIRE on the same row asks again, and yes turns the option on while staying in settings
        // at depth 1.
        Phone.press(Phone.FIRE);
        assertNotNull(canvas.question);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(canvas.optionEnabled);
        assertEquals(1, canvas.menuDepth);
        assertTrue(Phone.restart().optionEnabled);

        // A content list now shows its image
        Phone.press(Phone.RIGHT_SOFT);
        Phone.open("Lists");
        Phone.open("Long list");
        assertTrue(Phone.row("<i0501>") >= 0);
    }

    @Test
    public void extrasEntryOpensOnYesAndIsHiddenOnNoUntilAReset() throws Exception {
        AppCanvas canvas = Phone.home();
        Phone.open("Settings");
        Phone.open("32");
        // After the entry is opened, FIRE goes into the Extras folder, two levels below the root.
        Phone.press(Phone.FIRE);
        assertEquals(2, canvas.menuDepth);
        assertEquals("Extras", canvas.list.title);
        assertEquals("First extra", canvas.list.items[0]);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        // Back in settings the entry asks again, and this time no hides it: the flag goes off, no
        // row starts with "32" and a restart reads it as off.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, canvas.menuDepth);
        assertFalse(canvas.extraEnabled);
        assertEquals(-1, Phone.row("32"));
        assertFalse(Phone.restart().extraEnabled);

        // A reset from row 34 brings the extras entry back.
        Phone.open("34");
        Phone.press(Phone.FIRE);
        assertTrue(canvas.extraEnabled);
    }

    @Test
    public void aboutEntryOpensItsContent() throws Exception {
        AppCanvas canvas = Phone.home();
        Phone.open("Settings");
        Phone.open("33");
        assertEquals("About", canvas.list.title);
        assertTrue(Phone.row("A tree of menus") >= 0);
    }

    @Test
    public void resetEntryClearsWhatIsStoredOnYesOnly() throws Exception {
        AppCanvas canvas = Phone.home();
        // The store is written after Phone.home, so only the reset can empty it.
        AppCanvas.writeStore("texts", new String[] {"A saved text"});
        Phone.open("Settings");
        Phone.open("31");
        // Images are turned on first, so that the reset visibly turns them off.
        Phone.press(Phone.FIRE);
        Phone.open("34");
        // No leaves the option on and the saved text in the store.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(canvas.optionEnabled);
        assertEquals(1, AppCanvas.readStore("texts").length);

        Phone.press(Phone.FIRE);
        // Yes empties both stores and the in-memory texts and returns to the root with its four
        // entries.
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(canvas.optionEnabled);
        assertEquals(0, AppCanvas.readStore("settings").length);
        assertEquals(0, AppCanvas.readStore("texts").length);
        assertEquals(0, canvas.externalData.length);
        assertEquals(0, canvas.menuDepth);
        assertArrayEquals(new String[] {"Registration", "Lists", "Settings", "Saved texts"}, canvas.list.items);
    }
}
