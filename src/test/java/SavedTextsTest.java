/*
 * Tests the store of saved texts: saving a detail text from the full list as a new entry, reading
 * stored texts at a new start, replacing a saved entry, and the empty saved list. Most tests begin
 * at Phone.home, which clears stored data. The replace test instead writes the store and calls
 * applyReset on the started canvas. Stored data is written and read through the static writeStore
 * and readStore, and the in-memory copy is externalData.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedTextsTest {

    /** Opens the detail screen of an item of the full list, from a fresh root */
    private static AppCanvas openDetail(String item) throws InterruptedException {
        AppCanvas canvas = Phone.home();
        Phone.open("Lists");
        Phone.open("Full list");
        Phone.open(item);
        return canvas;
    }

    @Test
    public void detailTextIsSavedToANewEntryAndMarked() throws Exception {
        AppCanvas canvas = openDetail("A long note");
        // The detail's row 1, normalized by TextUtil, is the text expected in the store after
        // saving.
        String text = TextUtil.normalize(canvas.list.items[1]);
        // FIRE on the detail enters select mode 1, a list titled texts[3][2] whose only row is
        // texts[3][4] and carries no mark.
        Phone.press(Phone.FIRE);
        assertEquals(1, canvas.selectMode);
        assertEquals(canvas.texts[3][2], canvas.list.title);
        assertArrayEquals(new String[] {canvas.texts[3][4]}, canvas.list.items);
        assertNull(canvas.getMarkIcon(canvas.list.markImage, 0));

        // FIRE on that row saves the text as a new entry: it goes into externalData and above
        // texts[3][4], the cursor lands on it at row 0 and the row gets a mark.
        Phone.press(Phone.FIRE);
        assertArrayEquals(new String[] {text}, canvas.externalData);
        assertArrayEquals(new String[] {text, canvas.texts[3][4]}, canvas.list.items);
        assertEquals(0, canvas.list.cursor);
        assertNotNull(canvas.getMarkIcon(canvas.list.markImage, 0));

        // Right soft leaves select mode and returns to the full list with its cursor on row 1, out
        // of detail mode.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, canvas.selectMode);
        assertEquals("Full list", canvas.list.title);
        assertEquals(1, canvas.list.cursor);
        assertFalse(canvas.list.detailMode);
    }

    @Test
    public void savedListOpensTheStoredTexts() throws Exception {
        AppCanvas canvas = Phone.home();
        // Phone.restart builds a new canvas that reads the store, and it has running set to false,
        // so the written text shows in its externalData.
        AppCanvas.writeStore("texts", new String[] {"A text kept from before"});
        assertArrayEquals(new String[] {"A text kept from before"}, Phone.restart().externalData);
        // applyReset is called before opening the folder so that the shown canvas lists the text
        // just written.
        canvas.applyReset();
        Phone.open("Saved texts");
        assertArrayEquals(new String[] {"A text kept from before"}, canvas.list.items);
        Phone.press(Phone.FIRE);
        assertTrue(canvas.list.detailMode);
        assertEquals("A text kept from before", canvas.list.detailLines[0]);
    }

    @Test
    public void savingOnASavedTextReplacesIt() throws Exception {
        AppCanvas.writeStore("texts", new String[] {"Old text"});
        Phone.start().applyReset();
        AppCanvas canvas = Phone.canvas;
        Phone.open("Lists");
        Phone.open("Full list");
        Phone.press(Phone.FIRE);
        // The second FIRE opens the detail's save list, where "Old text" is listed above
        // texts[3][4].
        Phone.press(Phone.FIRE);
        assertArrayEquals(new String[] {"Old text", canvas.texts[3][4]}, canvas.list.items);
        Phone.press(Phone.UP);
        // With the cursor moved onto "Old text", FIRE replaces that entry instead of adding one,
        // so the store still holds a single text.
        Phone.press(Phone.FIRE);
        assertArrayEquals(new String[] {"A list that is never shortened"}, canvas.externalData);
        assertArrayEquals(canvas.externalData, AppCanvas.readStore("texts"));
    }

    @Test
    public void emptySavedListSaysSoAndDoesNotOpen() throws Exception {
        AppCanvas canvas = Phone.home();
        Phone.open("Saved texts");
        // An empty store shows the single row texts[3][3], sets emptyList and disables select, so
        // FIRE opens no detail.
        assertArrayEquals(new String[] {canvas.texts[3][3]}, canvas.list.items);
        assertTrue(canvas.list.emptyList);
        assertFalse(canvas.isSelectEnabled());
        Phone.press(Phone.FIRE);
        assertFalse(canvas.list.detailMode);
    }
}
