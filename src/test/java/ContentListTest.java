import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ContentListTest {

    /** Opens a content list of the "Lists" folder from a fresh root */
    private static MenuList open(String entry) throws InterruptedException {
        Phone.home();
        Phone.open("Lists");
        Phone.open(entry);
        return Phone.canvas.list;
    }

    @Test
    public void contentListShowsItsRowsScrollsAndPages() throws Exception {
        MenuList list = open("Long list");
        // '#' breaks an item's text, a trailing "@@@" is the placeholder value
        assertEquals("First item\r its second line", list.items[Phone.row("First")]);
        assertEquals("Second item, ending with " + Phone.canvas.placeholderValue, list.items[Phone.row("Second")]);
        // A text block takes the rows that its lines need: its head row, then "<>" rows
        int text = Phone.row("<t2403>");
        int rows = list.rawMessageChunkHeight[3];
        assertEquals(Phone.row("First") - text, rows);
        assertTrue(rows * (list.rowHeight + list.rowGap) > list.rawMessageChunks[3].length * list.font.getHeight());
        for (int i = 1; i < rows; i++) {
            assertSame("<>", list.items[text + i]);
        }
        // An inline block takes its rows likewise
        assertEquals(Phone.row("<s04") - Phone.row("<s35"), list.stringBlockHeight[0]);
        // Left out: the text block whose file is missing, and the image while images are off
        assertEquals(-1, Phone.row("<t2402>"));
        assertEquals(-1, Phone.row("<i"));

        // On a block row RIGHT pages down and LEFT pages up
        assertEquals(1, list.cursor);
        // The link pointer stands at the end of the left-aligned block's line nearest the cursor
        Phone.paint();
        assertTrue(list.pointerX > 0);
        Phone.press(Phone.RIGHT);
        assertEquals(list.pageSize, list.cursor);
        Phone.press(Phone.LEFT);
        assertEquals(1, list.cursor);

        // The selected item wider than the screen scrolls sideways by itself after a moment
        Phone.moveTo("Third");
        assertEquals(0, list.textScroll);
        Thread.sleep(1000);
        assertTrue(list.textScroll > 0);

        // Longer than a page: the list scrolls to its end, and the scroll bar's thumb goes down
        for (int i = 0; i < 25; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(list.items.length - 1, list.cursor);
        assertTrue(list.topIndex > 0);
        Image screen = Phone.paint();
        int y = screen.getHeight() - 1;
        while (y > 0 && !Phone.shows(screen, screen.getWidth() - 2, y, 16259665)) {
            y--;
        }
        assertTrue(y > screen.getHeight() / 2);
    }

    @Test
    public void detailScreenOpensStepsScrollsAndReturns() throws Exception {
        MenuList list = open("Full list");
        Phone.press(Phone.DOWN);
        String item = list.items[1];
        Phone.press(Phone.FIRE);
        assertTrue(list.detailMode);
        // The item's text, wrapped to the screen and longer than it
        String text = "";
        int width = Phone.canvas.screenWidth - list.leftPad - list.rightPad - list.padding * 2 - list.indentWidth * 2;
        for (int i = 0; i < list.detailLines.length; i++) {
            assertTrue(list.font.stringWidth(list.detailLines[i]) <= width);
            text = text + " " + list.detailLines[i];
        }
        assertEquals(item, TextUtil.normalize(text));
        assertTrue(list.subScrollMax > 0);

        // DOWN held down scrolls faster and faster, UP scrolls back
        Phone.hold(Phone.DOWN, 700);
        Thread.sleep(1000);
        int scrolled = list.subScroll;
        assertTrue(scrolled > 30);
        Phone.press(Phone.UP);
        Thread.sleep(300);
        assertTrue(list.subScroll < scrolled);

        // RIGHT and LEFT show the next and the previous item
        Phone.press(Phone.RIGHT);
        assertEquals(2, list.cursor);
        assertEquals("Third note, shown whole", list.detailLines[0]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, list.cursor);
        assertEquals("A list that is never shortened", list.detailLines[0]);

        // Back returns to the list on the same item
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(list.detailMode);
        assertEquals(0, list.cursor);
    }

    @Test
    public void blankLinesAreSkippedAndShortLinesStartingWithATagSignLoad() throws Exception {
        // The tests' own 45.png (src/test/resources) ends with a blank line and the line "<none>"
        MenuList list = open("Full list");
        assertEquals(6, list.items.length);
        assertEquals("Fifth note, shown whole", list.items[4]);
        assertEquals("<none>", list.items[5]);
    }

    @Test
    public void selectOnABlockOfKindZeroMovesOn() throws Exception {
        MenuList list = open("Long list");
        Phone.moveTo("<s04");
        int block = list.cursor;
        Phone.press(Phone.FIRE);
        assertFalse(list.detailMode);
        assertEquals(block + 1, list.cursor);
    }

    @Test
    public void wrapBreaksAtSpacesAndLineEndsAndKeepsTagsWhole() throws Exception {
        AppCanvas canvas = Phone.start();
        BitmapFont font = canvas.font;
        int width = font.stringWidth("aaaa bbbb");
        String[] lines = Resources.loader.wrap("aaaa bbbb cccc\r\ndd\r eeeeeeeeeeeeeeeeeeee\r\n<i0501>", font, width, true);
        assertEquals("aaaa bbbb", lines[0]);
        assertEquals("cccc", lines[1]);
        assertEquals("dd", lines[2]);
        // A word wider than the line is broken inside
        int i = 3;
        String word = "";
        while (lines[i].startsWith("e")) {
            assertTrue(font.stringWidth(lines[i]) <= width);
            word += lines[i++];
        }
        assertEquals("eeeeeeeeeeeeeeeeeeee", word);
        assertEquals("<i0501>", lines[i]);
        assertEquals(i + 1, lines.length);
        assertEquals(1, Resources.loader.wrap("<sixty characters of a tag line wider than the screen at all>", font, width, true).length);
    }
}
