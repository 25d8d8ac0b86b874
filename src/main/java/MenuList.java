/*
 * Builds, animates and draws a scrollable menu list for a MIDP canvas, plus a detail mode that
 * shows the full text or image of one item. The constructor measures the fonts, the images and the
 * owning AppCanvas's layout tables to size rows, pages and bars, then fills items through
 * loadItems. loadItems takes the items from the menu tree, a select list, an external source or a
 * text resource split by wrapText. parseItems then expands tags of the form <xKFNN> into text
 * blocks or images that span several rows, padding each one with "<>" continuation rows. Each
 * paint call advances the animations (scroll easing, text auto-scroll, elastic frame, sliding top
 * bar) and draws the result. The key handlers only change the cursor, velocities and scroll
 * positions that paint reads, while select and back return a command string and change the
 * canvas's menu depth and stack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state sits in package-visible fields that the canvas reads and writes directly. After
 * parseItems, items holds display rows, not logical items: each multi-row block is followed by
 * "<>" rows, so cursor, topIndex and itemCount count rows. toLogicalIndex and toRowIndex convert
 * between the two numberings.
 */
public final class MenuList {

    /** Extra gap between the selector image and the item text */
    int margin = 0;

    /** Animation phase of the title arrows shown in detail mode */
    int arrowPhase = 0;

    /** Title shown in the title bar */
    String title;

    /** Frames the cursor rested on an item before its text starts to scroll */
    short idleTicks = 0;

    /** Consecutive presses in one direction, positive down, negative up */
    byte repeatCount = 0;

    byte reserved = 0;

    /** Frame counter of the title arrow animation */
    short arrowAnime = 0;

    /** Inline images, by slot */
    Image[] inlineImages;

    /** Number of rows each inline image takes */
    short[] inlineImageHeight;

    /** Vertical offset of each inline image inside its rows */
    short[] inlineImageOffset;

    /** Wrapped text blocks loaded from resource files, by slot */
    String[][] rawMessageChunks;

    /** Wrapped text blocks given inline in the items */
    String[][] stringBlocks;

    /** Number of rows each resource text block takes */
    short[] rawMessageChunkHeight;

    /** Number of rows each inline text block takes */
    short[] stringBlockHeight;

    /** Vertical offset of each resource text block inside its rows */
    short[] rawMessageChunkOffset;

    /** Vertical offset of each inline text block inside its rows */
    short[] stringBlockOffset;

    /** True until the first frame has been painted */
    boolean firstFrame = true;

    /** Defines if it's in menu display mode or message detail display mode */
    boolean detailMode = false;

    /** The font used for the menu item texts */
    BitmapFont font;

    /** The font used for the title and the selected item */
    BitmapFont boldFont;

    /** Set when an external list has no data */
    boolean emptyList = false;

    /** Set when the items come from an external source */
    boolean fromExternal = false;

    /** The canvas this list belongs to */
    private AppCanvas midlet;

    /** Closest distance of a link line to the cursor row */
    int linkDistance;

    /** Position of the link pointer, zero when none */
    int pointerX;

    /**
     * Paired with pointerX; when both are zero paint draws no pointer. Both are cleared at the
     * start of every paint and set by drawTextBlock to the end of the link line nearest the
     * cursor.
     */
    int pointerY;

    /** Images for list GUI */
    Image selectorImage;

    /**
     * Drawn for the cursor row on the root screen, and as the title arrow on one frame in every
     * twenty-one. It stays null when its resource fails to load, which paint checks before using
     * it.
     */
    Image highlightImage;

    /**
     * Icon for rows that are not under the cursor when the root highlight case does not apply.
     * When it is null, every row uses selectorImage, because plain then evaluates to 1.
     */
    Image highlightAltImage;

    /** Icon drawn for marked items */
    Image markImage;

    /** Amount of space in between rows of text */
    short rowGap;

    /** Height of the soft key bar */
    short footerHeight;

    /** Elastic offset of the list frame */
    short scrollOffset = 0;

    /** Pixels left over below the last full row of the list */
    short listLeftover = 0;

    /** Pixels left over below the last full row of the detail screen */
    short detailLeftover = 0;

    /**
     * Set in the constructor to padding plus one, after padding has taken the canvas value.
     */
    short leftPad;

    /**
     * The larger of scroll bar width plus one and padding, plus padding, plus half of
     * layout[2][5]; reserves room for the scroll bar on the right.
     */
    short rightPad;

    /** Height of the title bar */
    short titleHeight;

    /** Current height of the top bar */
    short bottomBarHeight;

    /** Maximum height of the top bar */
    short bottomBarMaxHeight;

    /** Title height saved while painting */
    short savedHeightOfTitle;

    /** Amount of padding used within the list */
    short padding = 3;

    /**
     * Twice padding; the horizontal inset of text blocks and their background boxes inside the
     * list.
     */
    int indentWidth = 0;

    /** Whether the list shows a folded menu tree instead of content */
    boolean foldTheme;

    /** Height of a row, the minimum height of a row in the list */
    short rowHeight;

    /** Total number of visible rows */
    short visibleRows;

    /** First row shown */
    short topIndex = 0;

    /**
     * Row count after parseItems, continuation rows included; paint iterates rows up to this value
     * and pageDown clamps against it.
     */
    short itemCount;

    /** Vertical scroll of the list in pixels */
    short pixelScroll = 0;

    /** Rows kept free below the cursor */
    int cursorLimit = 0;

    /** Number of rows in one page */
    short pageSize;

    private TextUtil formatter;

    /** Indent of the items on the root screen */
    int maxTextWidth = 0;

    /** Height available to the detail text */
    int detailHeight = 0;

    /** Number of text rows in one page of the detail screen */
    short rowsPerPanel = 0;

    /** Scroll position of the detail screen */
    int subScroll;

    /** Maximum value of subScroll */
    int subScrollMax;

    /** Scroll velocity of the detail screen */
    int scrollVelocity = 0;

    /** Style and alignment codes of the detail content */
    char tagKind;

    /**
     * Alignment character of the detail content. loadDetail resets it to '4' (left aligned) and
     * takes it from the block's tag; paint passes it to drawTextBlock, where '5' centers the
     * lines.
     */
    char tagFormat;

    /** Vertical position of list cursor */
    short cursor = 0;

    /** Content of the text currently shown on the details screen */
    String[] detailLines;

    /** List of items to display */
    String[] items;

    /** Position of each item in the menu definition */
    short[] itemSourceIndex;

    /** Max number of characters to display in one line of scrolling text */
    short charsPerLine;

    /** Number of wide characters that fill one line */
    short charsPerChunk;

    /** Width of charsPerLine wide characters */
    short chunkWidth;

    /** Horizontal scroll of the selected item's text */
    short textScroll;

    /** Velocity of the text scroll */
    short textScrollVelocity;

    /**
     * moveLeft and moveRight add 3 to the text velocity while its magnitude is below this value,
     * and only 1 once it has reached it.
     */
    short scrollThreshold = 9;

    /**
     * Cap applied to textScrollVelocity during idle auto-scroll in paint, in pixels per frame.
     */
    short scrollSpeed = 4;

    /** Width available to an item's text */
    short textWidthLimit;

    /**
     * The order of steps matters. Images must load before rowHeight and titleHeight read
     * selectorImage. padding, leftPad and rightPad must be set before reset() parses the items,
     * because the wrap widths use them. computeMaxTextWidth must run after reset(), since it walks
     * items. When isActive(3) holds at entry, restoreState and resume are called near the end.
     */
    public MenuList(boolean foldupMenus, String menuTitle, AppCanvas midlet) {
        emptyList = false;
        fromExternal = false;
        firstFrame = true;
        this.midlet = midlet;
        formatter = this.midlet.formatter;
        this.midlet.returnPending = false;

        // The root screen keeps two rows free below the cursor. moveDown, moveUp and paint's
        // easing thresholds use cursorLimit.
        if (this.midlet.menuDepth <= 0) {
            cursorLimit = 2;
        } else {
            cursorLimit = 0;
        }
        boolean skipDrawing = false;
        if (this.midlet.isActive(3)) {
            skipDrawing = true;
            this.midlet.collectGarbage();
        }

        detailLines = null;
        detailMode = false;
        this.midlet.previousScreen = null;
        // Slot arrays are sized from the canvas counts. The two-digit slot number of a tag must be
        // below these lengths; parseItems checks this before filling a slot.
        inlineImages = new Image[this.midlet.imageSlotCount];
        inlineImageHeight = new short[this.midlet.imageSlotCount];
        inlineImageOffset = new short[this.midlet.imageSlotCount];
        rawMessageChunks = new String[this.midlet.textSlotCount][];
        rawMessageChunkHeight = new short[this.midlet.textSlotCount];
        rawMessageChunkOffset = new short[this.midlet.textSlotCount];
        this.midlet.collectGarbage();
        for (int i = 0; i < inlineImages.length; i++) {
            inlineImages[i] = null;
            inlineImageHeight[i] = 0;
            inlineImageOffset[i] = 0;
        }
        for (int i = 0; i < rawMessageChunks.length; i++) {
            rawMessageChunks[i] = null;
            rawMessageChunkHeight[i] = 0;
            rawMessageChunkOffset[i] = 0;
        }
        this.midlet.collectGarbage();

        title = menuTitle;
        this.foldTheme = foldupMenus;
        font = this.midlet.font;
        boldFont = this.midlet.boldFont;
        this.midlet.collectGarbage();
        loadImages();
        // padding still holds its initializer value 3 here, because getPadding is assigned a few
        // lines later. rowGap therefore keeps 3 whatever the canvas returns.
        rowGap = padding;
        if (rowGap == 0 && this.midlet.screenWidth >= 176) {
            rowGap = padding;
        }
        // A row is as tall as the taller of a font line and the selector icon, so an icon never
        // reaches into the next row.
        int max = Math.max(font.getHeight(), selectorImage.getHeight());
        rowHeight = (short) Math.max(max, 0);

        padding = (short) this.midlet.getPadding();
        indentWidth = padding * 2;
        margin = this.midlet.layout[3][8] >> 1;
        margin = 0;

        bottomBarHeight = 0;
        // The title bar fits either a text line or the icon, plus the bar image. At the root it
        // shrinks to one pixel, because paint draws no title there.
        titleHeight = (short) Math.max(font.getHeight() + this.midlet.barImage.getHeight(),
                selectorImage.getHeight() + this.midlet.barImage.getHeight());
        if (this.midlet.menuDepth <= 0) {
            titleHeight = 1;
        }
        // Top bar height is the height of the left image, then the larger of that and the right
        // image. The indices come from entries 45 and 46 of the last layout row; a null image adds
        // nothing.
        short indexOfLeftImage = this.midlet.layout[this.midlet.layout.length - 1][45];
        if (this.midlet.images[indexOfLeftImage] != null) {
            bottomBarHeight += this.midlet.images[indexOfLeftImage].getHeight();
        }
        short indexOfRightImage = this.midlet.layout[this.midlet.layout.length - 1][46];
        if (this.midlet.images[indexOfRightImage] != null) {
            bottomBarHeight = (short) Math.max(bottomBarHeight, this.midlet.images[indexOfRightImage].getHeight());
        }
        bottomBarMaxHeight = bottomBarHeight;

        footerHeight = 0;
        // Footer height is the soft key box height layout[3][11], which paint also uses as
        // keyBoxHeight, plus the bar image, plus half of layout[3][7].
        footerHeight = (short) (this.midlet.layout[3][11]
                + this.midlet.barImage.getHeight() + (this.midlet.layout[3][7] >> 1));
        // Rows that fit between title, footer and top bar: multiplies by the reciprocal table
        // entry for the row stride and shifts right by 16. The top bar is left out of the height
        // when it is collapsed in a submenu.
        visibleRows = (short) ((midlet.screenHeight - footerHeight - titleHeight
                - (!midlet.barExpanded && midlet.menuDepth > 0 ? 0 : bottomBarHeight))
                * AppCanvas.reciprocals[rowHeight + rowGap] >> 16);
        // With the bar expanded, bottomBarHeight starts from zero, so paint slides it in towards
        // bottomBarMaxHeight over the next frames.
        if (this.midlet.barExpanded) {
            bottomBarHeight = 0;
        }

        this.midlet.collectGarbage();

        /* Pick the wider of two wide letters for measuring scroll chunks */
        String wideLetter = "\u0429";
        if (font.stringWidth(wideLetter) < font.stringWidth("W")) {
            wideLetter = "W";
        }

        // leftPad and rightPad are fixed here, before reset(), because parseItems subtracts them
        // from the wrap width of text blocks.
        leftPad = (short) (padding + 1);
        int right = Math.max(this.midlet.getScrollBarWidth() + 1, padding) + padding;
        rightPad = (short) (right + (this.midlet.layout[2][5] >> 1));
        this.midlet.collectGarbage();
        reset();
        textScrollVelocity = 0;
        // Width of the text column beside the icon. moveRight scrolls only items wider than this,
        // and paint clamps textScroll to the item width minus this value.
        textWidthLimit = (short) (midlet.screenWidth - leftPad - rightPad - (padding * 3) - selectorImage.getWidth() - margin);

        /* Determine how many narrow and how many wide characters fit into one line */
        String string = "";
        charsPerLine = 0;
        // Counts how many commas first reach the limit: with 3-pixel commas and a 100-pixel limit
        // the loop stops at 34 (102 pixels). paint treats this count as the most characters drawn
        // on one row. If textWidthLimit is zero or less, the loop never runs and the count is 0.
        while (font.stringWidth(string) < textWidthLimit) {
            string += ",";
        }
        charsPerLine = (short) string.length();

        string = "";
        charsPerChunk = 0;
        // Same count for the wider of the two measuring letters. paint skips scrolled-out text in
        // chunks of this many characters.
        while (font.stringWidth(string) < textWidthLimit) {
            string += wideLetter;
        }
        charsPerChunk = (short) string.length();

        string = "";
        // Width of charsPerLine wide letters, far wider than the text column. paint skips whole
        // chunks only while the scroll exceeds the current position plus this width.
        for (short i = 0; i < charsPerLine; i++) {
            string += wideLetter;
        }
        chunkWidth = (short) font.stringWidth(string);
        this.midlet.collectGarbage();

        // Shrinks the page until whole rows fit the space left after padding. With space 195 and a
        // stride of 20: 10 rows need 200, so the page drops to 9 rows (180) and listLeftover
        // becomes 15.
        int candidatePageSize = visibleRows;
        int space = midlet.screenHeight - titleHeight - footerHeight - padding * 2
                - (!midlet.barExpanded && midlet.menuDepth > 0 ? 0 : bottomBarMaxHeight);
        int candidateListHeight;
        for (candidateListHeight = (rowHeight + rowGap) * candidatePageSize; space < candidateListHeight;
                candidateListHeight = (rowHeight + rowGap) * candidatePageSize) {
            candidatePageSize--;
        }
        listLeftover = (short) (space - candidateListHeight);
        pageSize = (short) candidatePageSize;

        /* Rows of the detail screen */
        int candidateRowsPerPanel = (midlet.screenHeight - footerHeight - titleHeight)
                * AppCanvas.reciprocals[font.getHeight()] >> 16;
        int candidateAvailableSpace = midlet.screenHeight - titleHeight - footerHeight - padding * 2
                - (!midlet.barExpanded && midlet.menuDepth > 0 ? 0 : bottomBarMaxHeight);
        int candidateTotalHeight;
        for (candidateTotalHeight = font.getHeight() * candidateRowsPerPanel; candidateAvailableSpace < candidateTotalHeight;
                candidateTotalHeight = font.getHeight() * candidateRowsPerPanel) {
            candidateRowsPerPanel--;
        }
        detailLeftover = (short) (candidateAvailableSpace - candidateTotalHeight);
        rowsPerPanel = (short) candidateRowsPerPanel;
        // Only when drawing was suspended at entry is the canvas state restored and resumed.
        if (skipDrawing) {
            this.midlet.restoreState(true);
            this.midlet.resume();
        }

        computeMaxTextWidth();
        // The canvas is given twice the selector width as selectorSpan.
        this.midlet.selectorSpan = (short) (selectorImage.getWidth() * 2);
    }

    /**
     * Determines the indent of the items from the widest item text
     */
    private void computeMaxTextWidth() {
        // 1000 acts as a start value above any screen width. Each item lowers it to the space left
        // beside that item, so the result is the free width next to the widest item. Example: 150
        // pixels available and a widest item of 100 pixels give 50, then 4*margin is subtracted
        // and the result is clamped at 0. paint uses it as the root screen indent.
        maxTextWidth = 1000;
        int maxTextWidthAvailable = midlet.screenWidth - leftPad - rightPad - selectorImage.getWidth() - (padding * 3);
        for (int i = 0; i < items.length; ++i) {
            String item = items[i];
            // Codes "31" to "34" are measured with the texts they are shown as, matching the
            // substitutions in paint.
            if ((item != null) && item.equals("31")) {
                if (this.midlet.optionEnabled) {
                    item = this.midlet.texts[7][1];
                } else {
                    item = this.midlet.texts[7][0];
                }
            }
            if ((item != null) && item.equals("32")) {
                item = this.midlet.texts[4][0];
            }
            if ((item != null) && item.equals("33")) {
                item = this.midlet.texts[4][1];
            }
            if ((item != null) && item.equals("34")) {
                item = this.midlet.texts[4][2];
            }
            int textWidth = maxTextWidthAvailable - font.stringWidth(item);
            if (maxTextWidth > textWidth) {
                maxTextWidth = textWidth;
            }
        }
        maxTextWidth -= (margin * 2) * 2;
        if (maxTextWidth < 0) {
            maxTextWidth = 0;
        }
    }

    /**
     * Scrolls the list so that the cursor is on the last row of the page
     */
    public final void scrollToCursor() {
        // With fewer rows than a page, the list never scrolls and nothing changes.
        if (items.length < pageSize) {
            return;
        }
        // Puts the cursor on the last row of the page: pageSize 6 and cursor 10 give topIndex 5,
        // and pixelScroll becomes 5 row strides, so paint needs no easing.
        int newTopIndex = cursor - pageSize + 1;
        if (newTopIndex < 0) {
            newTopIndex = 0;
        }
        pixelScroll = (short) (newTopIndex * (rowHeight + rowGap));
        topIndex = (short) newTopIndex;
    }

    /**
     * Loads all required images for list
     */
    private final void loadImages() {
        // The theme picks between two image sets. A failed load is swallowed and leaves the images
        // not yet assigned as they were: null on the first load. paint checks highlightImage and
        // highlightAltImage for null.
        if (!this.foldTheme) {
            try {
                try {
                    selectorImage = Resources.loadImage("/file.png");
                    highlightAltImage = Resources.loadImage("/file1.png");
                    highlightImage = Resources.loadImage("/file2.png");
                    markImage = Resources.loadImage("/itel.png");
                } catch (OutOfMemoryError oome) {
                }
            } catch (Exception ce) {
            }
        }
        if (this.foldTheme) {
            try {
                selectorImage = Resources.loadImage("/fold.png");
                highlightAltImage = Resources.loadImage("/fold1.png");
                highlightImage = Resources.loadImage("/fold2.png");
                markImage = Resources.loadImage("/itel.png");
            } catch (OutOfMemoryError oome) {
                return;
            } catch (Exception ce) {
            }
        }
    }

    /**
     * Resolves the text blocks and images referenced by the items and
     * reserves list rows for them
     */
    private final void parseItems() {
        // Works in two passes. The first pass resolves each tagged item into a text block or
        // image, counts the extra rows it needs, and empties the items that fail. The second pass
        // builds the row array with "<>" continuation rows and drops the emptied items. Null items
        // become a single space, so every later charAt(0) has a character.
        stringBlocks = new String[items.length][];
        stringBlockHeight = new short[items.length];
        stringBlockOffset = new short[items.length];

        int extraLines = 0;
        int numToRemove = 0;
        int stringBlockIndex = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == null) {
                items[i] = " ";
            }
            // A tag is seven characters: '<', a type letter (t, s or i), a kind digit, a format
            // digit, a two-digit decimal slot and '>'. For example, "<t0512>" is a resource text
            // block in slot 12 with kind '0' and format '5'. Kinds '2' and '3' use the bold font,
            // and format '5' centers lines through alignLines.
            if (items[i].length() >= 7 && items[i].charAt(0) == '<' && items[i].charAt(6) == '>') {
                int slot = (items[i].charAt(4) - 48) * 10 + (items[i].charAt(5) - 48);
                if (items[i].charAt(1) == 't') {
                    // The block text is read from "/t" plus the two-digit slot plus ".png". The
                    // slot must be in range and the resource non-empty; otherwise the item is
                    // emptied and counted for removal.
                    if (slot < rawMessageChunks.length
                            && Resources.loader.getSize("/t" + (slot < 10 ? "0" + slot : "" + slot) + ".png") > 0) {
                        try {
                            try {
                                String data = Resources.loader.readText("/t" + (slot < 10 ? "0" + slot : "" + slot) + ".png");
                                BitmapFont blockFont = items[i].charAt(2) != '2' && items[i].charAt(2) != '3' ? font : boldFont;
                                rawMessageChunks[slot] = Resources.loader.wrap(data, blockFont,
                                        midlet.screenWidth - padding * 2 - leftPad - rightPad - margin * 2, true);
                                // Up to three wrapped lines are appended after the tag, so the row
                                // string carries the start of the block's text after its seven tag
                                // characters.
                                for (int line = 0; line < rawMessageChunks[slot].length && line < 3; line++) {
                                    items[i] = items[i] + rawMessageChunks[slot][line];
                                }
                                if (items[i].charAt(3) == '5') {
                                    rawMessageChunks[slot] = AppCanvas.alignLines(rawMessageChunks[slot]);
                                }
                                // Rows reserved for the block: the estimate is raised until the
                                // rows are taller than the text. Example: 5 lines of 12 pixels
                                // (60) with a stride of 20 gives 3 rows, but 3*20 is not more than
                                // 60, so 4 rows. The offset is (80 - 60) >> 1 = 10, which centers
                                // the text vertically in its rows.
                                rawMessageChunkHeight[slot] = (short) (rawMessageChunks[slot].length * font.getHeight()
                                        * AppCanvas.reciprocals[rowHeight + rowGap] >> 16);
                                while (rawMessageChunkHeight[slot] * (rowHeight + rowGap) <= rawMessageChunks[slot].length * font.getHeight()) {
                                    rawMessageChunkHeight[slot]++;
                                }
                                rawMessageChunkOffset[slot] = (short) (rawMessageChunkHeight[slot] * (rowHeight + rowGap)
                                        - rawMessageChunks[slot].length * font.getHeight() >> 1);
                                // Each block adds its row count minus one, for the "<>" rows the
                                // second pass inserts.
                                extraLines += rawMessageChunkHeight[slot] - 1;
                            } catch (OutOfMemoryError oome) {
                                // On failure the item becomes "" and numToRemove grows, so the
                                // second pass both drops it and sizes the row array without it.
                                items[i] = "";
                                numToRemove++;
                            }
                        } catch (Exception ex) {
                            items[i] = "";
                            numToRemove++;
                        }
                    } else {
                        items[i] = "";
                        numToRemove++;
                    }
                } else if (items[i].charAt(1) == 's') {
                    // Inline text follows the tag from index 7. The item is rewritten with the
                    // next sequential block index in place of its own digits: the first block
                    // "<s2399> Hello" becomes "<s2300>" plus the wrapped lines. From then on, the
                    // tag's slot indexes stringBlocks directly.
                    if (items[i].length() > 7) {
                        try {
                            try {
                                String data = items[i].substring(7, items[i].length());
                                BitmapFont blockFont = items[i].charAt(2) != '2' && items[i].charAt(2) != '3' ? font : boldFont;
                                stringBlocks[stringBlockIndex] = Resources.loader.wrap(data, blockFont,
                                        midlet.screenWidth - padding * 2 - leftPad - rightPad - margin * 2, true);
                                /* Replace the inline text by a reference to its block */
                                items[i] = "<s" + items[i].charAt(2) + items[i].charAt(3)
                                        + (stringBlockIndex < 10 ? "0" + stringBlockIndex : "" + stringBlockIndex) + ">";
                                for (int line = 0; line < stringBlocks[stringBlockIndex].length && line < 3; line++) {
                                    items[i] = items[i] + stringBlocks[stringBlockIndex][line];
                                }
                                if (items[i].charAt(3) == '5') {
                                    stringBlocks[stringBlockIndex] = AppCanvas.alignLines(stringBlocks[stringBlockIndex]);
                                }
                                stringBlockHeight[stringBlockIndex] = (short) (stringBlocks[stringBlockIndex].length * font.getHeight()
                                        * AppCanvas.reciprocals[rowHeight + rowGap] >> 16);
                                while (stringBlockHeight[stringBlockIndex] * (rowHeight + rowGap) <= stringBlocks[stringBlockIndex].length * font.getHeight()) {
                                    stringBlockHeight[stringBlockIndex]++;
                                }
                                stringBlockOffset[stringBlockIndex] = (short) (stringBlockHeight[stringBlockIndex] * (rowHeight + rowGap)
                                        - stringBlocks[stringBlockIndex].length * font.getHeight() >> 1);
                                extraLines += stringBlockHeight[stringBlockIndex] - 1;
                                stringBlockIndex++;
                            } catch (OutOfMemoryError oome) {
                                items[i] = "";
                                numToRemove++;
                            }
                        } catch (Exception ex) {
                            items[i] = "";
                            numToRemove++;
                        }
                    } else {
                        items[i] = "";
                        numToRemove++;
                    }
                } else if (items[i].charAt(1) == 'i') {
                    // Images load only while optionEnabled is set. An image already in its slot is
                    // reused, unless loadItems(true) has cleared the slots.
                    String slotName = slot < 10 ? "0" + slot : "" + slot;
                    if (midlet.optionEnabled && slot < inlineImages.length
                            && Resources.loader.getSize("/i" + slotName + ".png") > 0) {
                        try {
                            try {
                                if (inlineImages[slot] == null) {
                                    inlineImages[slot] = Resources.loadImage("/i" + slotName + ".png");
                                }
                                // Same row fitting as text blocks, using the image height in
                                // pixels.
                                inlineImageHeight[slot] = (short) (inlineImages[slot].getHeight()
                                        * AppCanvas.reciprocals[rowHeight + rowGap] >> 16);
                                while (inlineImageHeight[slot] * (rowHeight + rowGap) <= inlineImages[slot].getHeight()) {
                                    inlineImageHeight[slot]++;
                                }
                                inlineImageOffset[slot] = (short) (inlineImageHeight[slot] * (rowHeight + rowGap)
                                        - inlineImages[slot].getHeight() >> 1);
                                extraLines += inlineImageHeight[slot] - 1;
                            } catch (OutOfMemoryError oome) {
                                items[i] = "";
                                numToRemove++;
                            }
                        } catch (Exception ex) {
                            items[i] = "";
                            numToRemove++;
                        }
                    } else {
                        items[i] = "";
                        numToRemove++;
                    }
                }
            }
        }
        midlet.collectGarbage();

        /* Build the row list: every block is followed by "<>" rows, removed items are dropped */
        String[] lines = new String[items.length + extraLines - numToRemove];
        int shift = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].length() >= 7 && items[i].charAt(0) == '<' && items[i].charAt(6) == '>') {
                int slot = (items[i].charAt(4) - 48) * 10 + (items[i].charAt(5) - 48);
                if (items[i].charAt(1) == 't') {
                    // A resource block gets rows only if its height was set. Failed ones were
                    // emptied in the first pass and are dropped below.
                    if (slot < rawMessageChunks.length && rawMessageChunkHeight[slot] > 0) {
                        lines[i + shift] = items[i];
                        for (int row = 1; row < rawMessageChunkHeight[slot]; row++) {
                            shift++;
                            lines[i + shift] = "<>";
                        }
                        continue;
                    }
                } else if (items[i].charAt(1) == 's') {
                    // For inline blocks the slot is the rewritten sequential index, so
                    // stringBlockHeight is read at the block's own position.
                    if (items[i].length() >= 7) {
                        lines[i + shift] = items[i];
                        for (int row = 1; row < stringBlockHeight[slot]; row++) {
                            shift++;
                            lines[i + shift] = "<>";
                        }
                        continue;
                    }
                } else if (items[i].charAt(1) == 'i') {
                    if (slot < inlineImages.length && inlineImageHeight[slot] > 0) {
                        lines[i + shift] = items[i];
                        for (int row = 1; row < inlineImageHeight[slot]; row++) {
                            shift++;
                            lines[i + shift] = "<>";
                        }
                        continue;
                    }
                }
            }
            // Emptied items are skipped without a row. The negative shift pulls the following rows
            // back by one.
            if (items[i].equals("")) {
                shift--;
            } else {
                lines[i + shift] = items[i];
            }
        }
        midlet.collectGarbage();
        items = null;
        items = lines;

        // Copies the wrapped lines into an array of exactly stringBlockIndex blocks. The height
        // and offset arrays are taken over as they are from the first pass.
        String[][] blocks = new String[stringBlockIndex][];
        short[] heights = new short[stringBlockIndex];
        short[] offsets = new short[stringBlockIndex];
        for (int i = 0; i < stringBlockIndex; i++) {
            heights = stringBlockHeight;
            offsets = stringBlockOffset;
            if (stringBlocks[i] != null) {
                blocks[i] = new String[stringBlocks[i].length];
                for (int line = 0; line < stringBlocks[i].length; line++) {
                    blocks[i][line] = stringBlocks[i][line];
                }
            }
        }
        stringBlockHeight = null;
        stringBlockOffset = null;
        stringBlockHeight = heights;
        stringBlockOffset = offsets;
        stringBlocks = null;
        stringBlocks = blocks;

        // In a select mode the saved logical index is turned back into a row index, then clamped
        // into the row range. Mode 6 also scrolls so that the cursor is on the last row of the
        // page.
        if (midlet.selectMode > 0) {
            cursor = toRowIndex(midlet.selectedIndex);
        }
        if (cursor >= items.length) {
            cursor = (short) (items.length - 1);
        }
        if (cursor < 0) {
            cursor = 0;
        }
        if (midlet.selectMode == 6) {
            scrollToCursor();
        }
    }

    /**
     * Loads all data required for the current menus.
     */
    public final void loadItems(boolean clearSlots) {
        // Loads the item strings for the current menu level into items, then calls parseItems and
        // sets itemCount to the resulting row count. With clearSlots false, images and resource
        // blocks already in their slots stay cached.
        emptyList = false;
        fromExternal = false;

        // clearSlots clears every slot, so images and text blocks are loaded again.
        if (clearSlots) {
            for (int i = 0; i < inlineImages.length; i++) {
                inlineImages[i] = null;
                inlineImageHeight[i] = 0;
                inlineImageOffset[i] = 0;
            }
        }
        if (clearSlots) {
            for (int i = 0; i < rawMessageChunks.length; i++) {
                rawMessageChunks[i] = null;
                rawMessageChunkHeight[i] = 0;
                rawMessageChunkOffset[i] = 0;
            }
        }
        midlet.collectGarbage();

        // In the fold theme the items are the children of the current menu entry in menuData.
        // Field 2 of the parent holds, as decimal text, the number of its first child. The digits
        // are summed from the right with growing powers of ten, so "12" gives 2 + 10 = 12. A
        // parent with fewer than three fields starts at 1.
        if (this.foldTheme) {
            short parentMenu = midlet.menuStack[midlet.menuDepth];
            int startMenu = 0;
            int multiplier = 1;

            /* Decimal index of the first child, stored as text */
            if (midlet.menuData[parentMenu].length >= 3) {
                for (int p = midlet.menuData[parentMenu][2].length() - 1; p >= 0; --p) {
                    startMenu += (midlet.menuData[parentMenu][2].charAt(p) - 48) * multiplier;
                    multiplier *= 10;
                }
            } else {
                startMenu = 1;
            }
            int childIndex = startMenu - 1;
            // The next level's stack entry is set to the first child's number. select later adds
            // the chosen child's offset to it.
            midlet.menuStack[midlet.menuDepth + 1] = (short) startMenu;

            int overallItemCount = 0;
            int countMultiplier = 1;
            // Field 0 of the entry just before the first child holds the child count as decimal
            // text, parsed the same way.
            for (int p = midlet.menuData[childIndex][0].length() - 1; p >= 0; --p) {
                overallItemCount += (midlet.menuData[childIndex][0].charAt(p) - 48) * countMultiplier;
                countMultiplier *= 10;
            }

            int visibleCount = 0;
            String[] arrayOfChild = new String[overallItemCount];
            midlet.collectGarbage();

            /* Collect the visible children */
            for (int i = childIndex + 1; i < childIndex + overallItemCount + 1; ++i) {
                // A child is kept only if the canvas reports it visible. Entry 1 at the root also
                // needs registered; code "32" needs extraEnabled; code "31" needs more than one
                // image slot. Kept entries stay at their offset in arrayOfChild, and the rest stay
                // null.
                if (midlet.isMenuVisible(i) && (midlet.registered || midlet.menuDepth != 0 || i != 1)
                        && (midlet.extraEnabled || midlet.menuData[i][1].length() != 2 || !midlet.menuData[i][1].equals("32"))
                        && (midlet.imageSlotCount > 1 || midlet.menuData[i][1].length() != 2 || !midlet.menuData[i][1].equals("31"))) {
                    arrayOfChild[i - (childIndex + 1)] = midlet.menuData[i][1];
                    visibleCount++;
                }
            }
            midlet.collectGarbage();

            this.items = new String[visibleCount];
            itemSourceIndex = new short[visibleCount];
            int arrayOfChild_index = 0;

            stringBlocks = new String[items.length][];

            // Compacts the kept children. itemSourceIndex records each child's offset from the
            // first child, which paint uses to pick the root picture and select uses to descend.
            for (short i = 0; i < arrayOfChild.length; i++) {
                if (arrayOfChild[i] != null && arrayOfChild[i] != "") {
                    items[arrayOfChild_index] = arrayOfChild[i];
                    itemSourceIndex[arrayOfChild_index] = i;
                    arrayOfChild_index++;
                }
            }
        } else {
            // Field 0 of the current entry chooses the source. "51" takes the canvas's external
            // items and marks the list empty when externalData is null or empty. A select mode
            // takes the select items and title. Otherwise a text resource named by the code plus
            // ".png" is split into lines by wrapText.
            String temp = midlet.menuData[midlet.menuStack[midlet.menuDepth]][0];
            int shortenItems = 1;
            if (temp.equals("51")) {
                this.midlet.collectGarbage();
                this.items = midlet.getExternalItems();
                if (midlet.externalData == null || midlet.externalData.length <= 0) {
                    emptyList = true;
                }
                fromExternal = true;
                midlet.collectGarbage();
                shortenItems = 0;
            } else if (midlet.selectMode != 0) {
                this.items = midlet.getSelectItems(midlet.selectMode);
                title = midlet.selectTitle;
                midlet.collectGarbage();
                shortenItems = 0;
            } else {
                String data = Resources.loader.readText(temp + ".png");
                midlet.collectGarbage();
                this.items = wrapText(data);
            }
            // Codes "45", "46" and "47" are never shortened in demo mode, and neither are external
            // or select lists.
            if (temp.length() == 2 && temp.charAt(0) == '4'
                    && (temp.charAt(1) == '5' || temp.charAt(1) == '6' || temp.charAt(1) == '7')) {
                shortenItems = 0;
            }
            /* In demo mode only the first items are shown in full */
            if (midlet.demoMode && shortenItems != 0) {
                int headerCount = 0;
                int fullItems = 3;
                if (items.length >> 1 < 3) {
                    fullItems = items.length >> 1;
                }
                for (int i = 0; i < items.length && items[i].charAt(0) == '<'; i++) {
                    headerCount++;
                }
                if (items.length > fullItems + headerCount) {
                    for (int i = fullItems + headerCount; i < items.length; i++) {
                        if (items[i].charAt(0) != '<') {
                            String item = items[i];
                            items[i] = TextUtil.head(item, Math.min(18, items[i].length() >> 1)) + "... "
                                    + '\r' + '\r' + midlet.texts[8][0];
                        }
                    }
                }
            }
        }
        midlet.collectGarbage();
        parseItems();
        midlet.collectGarbage();
        itemCount = (short) items.length;
    }

    /**
     * Reset the list to its default state
     */
    private void reset() {
        // Clearing the slots forces all images and resource blocks to load again.
        loadItems(true);
    }

    /**
     * Render the list on the screen
     */
    public final void paint(Graphics g) {
        // paint temporarily adds the top bar height and the elastic shift to titleHeight.
        // savedHeightOfTitle holds the value to restore, and both exits, the detail return and the
        // end, put it back.
        int overshoot = 0;
        int shift = 0;
        short w = this.midlet.screenWidth;
        short h = this.midlet.screenHeight;
        int itemsHeight = h - titleHeight - footerHeight - bottomBarHeight - padding * 2;
        savedHeightOfTitle = titleHeight;
        pointerX = 0;
        pointerY = 0;
        // Starts the link search at two row strides, so only a line closer than that to the cursor
        // row's center can place the pointer.
        linkDistance = (rowGap + rowHeight) * 2;

        /* Skip the rows of a leading block on the first frame */
        if (cursor == 0 && items.length > 1 && items != null && items[0].length() > 0 && items[0].charAt(0) == '<'
                && items[1] == "<>") {
            cursor++;
            if (this.firstFrame) {
                int correct;
                for (correct = cursor; correct > 0 && items[correct] == "<>"; correct--) {
                }
                if (items[correct].charAt(1) == 'i') {
                    int limit;
                    if ((limit = pageSize - 2 - cursorLimit) > items.length) {
                        limit = items.length;
                    }
                    while (items[cursor] == "<>" && cursor < limit) {
                        cursor++;
                    }
                }
            }
        }
        this.firstFrame = false;

        // A cursor on the last row that sits inside a block (that row and the one before are both
        // "<>") is moved back one row.
        if (items != null && cursor == items.length - 1 && items[items.length - 1] == "<>"
                && items[items.length - 2] == "<>") {
            cursor--;
        }
        // Keeps the cursor below the top row by scrolling up as far as needed. At the bottom of
        // the page, topIndex moves down by at most one row per frame.
        while (cursor <= topIndex && topIndex > 0) {
            topIndex--;
        }
        if (cursor >= topIndex + pageSize - 1 && topIndex < items.length - pageSize) {
            topIndex++;
        }

        midlet.drawBackground(0, g);
        g.setClip(0, 0, w, h);

        // The list's metrics are defaults; detail mode swaps in its own row count, scroll position
        // and unspaced font lines, so the scroll bar code below serves both modes.
        short spare = listLeftover;
        short rows = pageSize;
        int count = itemCount;
        int scroll = pixelScroll;
        int lineHeight = rowHeight;
        short gap = rowGap;
        if (detailMode) {
            spare = detailLeftover;
            rows = rowsPerPanel;
            count = detailLines.length;
            scroll = subScroll;
            lineHeight = font.getHeight();
            gap = 0;
        }

        short scrollBarWidth = midlet.getScrollBarWidth();
        // The thumb position is the scroll scaled from the overflow to the bar's track. Example:
        // 20 rows of stride 20, leftover 10 and a 250-pixel area give an overflow of 160. A scroll
        // of 80 then puts the thumb halfway along the track. A zero overflow resets pixelScroll
        // instead of dividing by it.
        if (count > rows) {
            int thumbScroll = scroll;
            int overflowSize;
            if ((overflowSize = count * (lineHeight + gap) + (detailMode ? 0 : spare) - itemsHeight) != 0) {
                int thumbInset = 4 * padding * 3;
                int track = h - footerHeight - titleHeight - thumbInset - bottomBarHeight;
                short thumbPos = (short) (thumbScroll * track / overflowSize);
                short barX = (short) (w - midlet.getScrollBarWidth());
                int barY = titleHeight + bottomBarHeight;
                int barHeight = h - titleHeight - footerHeight - bottomBarHeight;
                midlet.drawScrollBar(count > rows, barX, (short) barY, (short) barHeight, thumbPos, g, thumbInset);
                // A zero scrollBarWidth marks the bar as drawn. The frame widths further down add
                // scrollBarWidth, so they reach into the bar's column only when no bar was drawn.
                scrollBarWidth = 0;
            } else {
                pixelScroll = 0;
            }
        } else {
            pixelScroll = 0;
        }

        /* Elastic movement of the list frame */
        if (scrollBarWidth != 0 || scrollOffset != 0) {
            if (scrollBarWidth == 0) {
                scrollOffset += Math.abs(scrollOffset >> 1) * (scrollOffset < 0 ? 1 : -1);
                scrollOffset += Math.abs(scrollOffset >> 2) * (scrollOffset < 0 ? 1 : -1);
                if (scrollOffset != 0) {
                    scrollOffset += 1 * (scrollOffset < 0 ? 1 : -1);
                }
            } else {
                int overflowSize;
                if ((overflowSize = count * (lineHeight + gap) + (detailMode ? 0 : spare) - itemsHeight)
                        < -Math.abs(itemsHeight >> 1)) {
                    overshoot = Math.abs(-Math.abs(itemsHeight >> 1) - overflowSize) >> 1;
                    overflowSize = -Math.abs(itemsHeight >> 1);
                }
                scrollOffset += Math.abs(scrollOffset + overflowSize >> 1) * (scrollOffset + overflowSize < 0 ? 1 : -1);
                scrollOffset += Math.abs(scrollOffset + overflowSize >> 2) * (scrollOffset + overflowSize < 0 ? 1 : -1);
                if (scrollOffset < -overflowSize) {
                    scrollOffset += 1 * (scrollOffset + overflowSize < 0 ? 1 : -1);
                }
            }
        }
        g.setColor(16777215);
        g.setClip(0, 0, w, h);

        /* Title bar with page indicator */
        if (midlet.menuDepth > 0) {
            // The page indicator counts only rows that do not start with '<'. For rows [tag, "<>",
            // A, B] with the cursor on B, it reads " 2/2". It appears only in detail mode and
            // outside the fold theme.
            int allLines = items.length;
            int hID = this.cursor + 1;
            for (int i = 0; i < items.length; i++) {
                if (items[i].charAt(0) == '<') {
                    allLines--;
                    if (i < this.cursor) {
                        hID--;
                    }
                }
            }
            String pageIndicator = " " + hID + "/" + allLines;
            if (foldTheme || !detailMode) {
                pageIndicator = "";
            }
            // The title box fits the bold title, one icon, two paddings and two spaces, and is
            // centered on the screen.
            int boxWidth = boldFont.stringWidth(title + pageIndicator) + selectorImage.getWidth() + padding * 2
                    + boldFont.stringWidth("  ");
            int boxY = bottomBarHeight + (titleHeight >> 1);
            int boxX = (w >> 1) - (boxWidth >> 1);
            midlet.drawFrame(g, 61, boxX + 1, boxWidth, boxY, 0, midlet.layout, midlet.images, 0, 0, w, h);
            int arrowY = boxY;
            g.setClip(0, 0, w, h);

            Image primaryArrow = selectorImage;
            // arrowAnime counts frames up to 20. On the next frame the highlight image, or else
            // the alternate one, is drawn as the arrow for that frame, and the count starts over.
            if (arrowAnime < 20) {
                arrowAnime++;
            } else {
                if (highlightImage != null) {
                    primaryArrow = highlightImage;
                } else if (highlightAltImage != null) {
                    primaryArrow = highlightAltImage;
                }
                arrowAnime = 0;
            }
            int leftX = boxX - padding - (primaryArrow.getWidth() >> 1);
            int rightX = boxX + boxWidth - (primaryArrow.getWidth() >> 1) + primaryArrow.getWidth() + padding;
            midlet.drawImage(g, primaryArrow, boxX, boxY, 5, false);
            midlet.drawImage(g, primaryArrow, boxX + boxWidth, boxY, 5, false);

            int textX = (w >> 1) - (boldFont.stringWidth(title + pageIndicator) >> 1);
            BitmapFont rowFont = boldFont;
            String titleText = title + pageIndicator;
            int textY = boxY - (boldFont.getHeight() >> 1);
            rowFont.drawString(g, titleText, textX, textY + ((boldFont.spacing >> 1) - (boldFont.spacing >> 2)), 20);

            /* Draw arrow animation only for detail screens */
            if (leftX > 0 && rightX > 0 && arrowY > 0 && detailMode) {
                int offset1 = (font.getHeight() >> 1) - (font.getHeight() >> 2);
                arrowPhase++;
                if (arrowPhase > padding) {
                    arrowPhase = 0;
                }
                int leftTip = leftX - arrowPhase;
                int rightTip = rightX + arrowPhase;
                leftTip--;
                rightTip++;
                g.setClip(0, 0, w, h);
                g.setColor(0);
                g.fillTriangle(leftTip + 1, arrowY - offset1 - 2, leftTip + 1, arrowY + offset1 + 2, leftTip - offset1 - 1, arrowY);
                g.fillTriangle(rightTip - 1, arrowY - offset1 - 2, rightTip - 1, arrowY + offset1 + 2, rightTip + offset1 + 1, arrowY);
                g.setColor(16259665);
                g.fillTriangle(leftTip, arrowY - offset1, leftTip, arrowY + offset1, leftTip - offset1, arrowY);
                g.fillTriangle(rightTip, arrowY - offset1, rightTip, arrowY + offset1, rightTip + offset1, arrowY);
            }
        }

        /* Top bar images */
        if (bottomBarHeight > 0) {
            // The top bar images use the same layout entries the constructor measured, drawn at
            // the bar's current sliding height.
            short indexOfLeftImage = midlet.layout[midlet.layout.length - 1][45];
            if (midlet.images[indexOfLeftImage] != null) {
                midlet.drawImage(g, midlet.images[indexOfLeftImage], 0, bottomBarHeight, 7, true);
            }
            short indexOfRightImage = midlet.layout[midlet.layout.length - 1][46];
            if (midlet.images[indexOfRightImage] != null) {
                midlet.drawImage(g, midlet.images[indexOfRightImage], w, bottomBarHeight, 9, true);
            }
        }

        /* Picture of the selected root item */
        if (midlet.menuDepth <= 0) {
            // On the root screen a picture is drawn for the cursor item, picked by its source
            // offset. It is skipped when that index is outside the canvas images or the image is
            // null.
            short iconIndex = itemSourceIndex[this.cursor];
            if (iconIndex < midlet.images.length && midlet.images[iconIndex] != null) {
                midlet.drawImage(g, midlet.images[iconIndex], 0, h, 7, true);
            }
        }

        /* Logo on the root screen */
        if (midlet.menuDepth <= 0 && midlet.logoImage != null && w >= 176) {
            int barImageHeight = midlet.barImage.getHeight();
            g.setClip(0, 0, w, h);
            if (AppCanvas.isTranslucencySupported()) {
                AppCanvas.fillTranslucent(g, 0, h - midlet.logoImage.getHeight() - barImageHeight * 2, w,
                        midlet.logoImage.getHeight() + barImageHeight * 2, 0, 75);
            }
            g.drawImage(midlet.logoImage, (w >> 1) - (midlet.logoImage.getWidth() >> 1),
                    h - barImageHeight - midlet.logoImage.getHeight(), 20);
        }

        /* Soft keys */
        boolean activate = midlet.isSelectEnabled();
        // On a block row the loop walks back over the two-character "<>" rows to the block's tag.
        // The select key stays active only for 's' and 't' blocks whose kind is neither '0' nor
        // '1'.
        if (this.items[this.cursor].charAt(0) == '<') {
            int p;
            for (p = this.cursor; this.items[p].length() == 2; p--) {
            }
            if (this.items[p].charAt(1) != 's' && this.items[p].charAt(1) != 't' || this.items[p].charAt(2) == '0'
                    || this.items[p].charAt(2) == '1') {
                activate = false;
            }
        }

        // Default labels come from texts[1][6] on the left and texts[1][1] on the right, with
        // texts[1][4] at the root. Detail mode uses texts[1][3] on the left. A non-selectable
        // block uses texts[1][5] and sets leftKeyMode to 2.
        String labelAtLeft = this.midlet.formatLabel(this.midlet.texts[1][6]);
        String labelAtRight = this.midlet.formatLabel(this.midlet.texts[1][1]);
        if (this.midlet.menuDepth <= 0) {
            labelAtRight = this.midlet.formatLabel(this.midlet.texts[1][4]);
        }
        if (this.detailMode) {
            labelAtLeft = this.midlet.formatLabel(this.midlet.texts[1][3]);
        } else if (items[this.cursor].charAt(0) == '<') {
            int p;
            for (p = this.cursor; items[p].length() == 2; p--) {
            }
            if (this.items[p].charAt(1) != 's' && this.items[p].charAt(1) != 't' || this.items[p].charAt(2) == '0'
                    || this.items[p].charAt(2) == '1') {
                labelAtLeft = this.midlet.formatLabel(this.midlet.texts[1][5]);
                this.midlet.leftKeyMode = 2;
            }
        }
        String leftText = this.midlet.decorateLabel(labelAtLeft);

        short keyBoxHeight = this.midlet.layout[3][11];
        // Both soft key boxes share the width of the wider label. The left box and its label are
        // drawn only while the select key is active.
        int boxWidth2 = Math.max(this.font.stringWidth(leftText), this.font.stringWidth(labelAtRight)) + padding
                + this.boldFont.stringWidth("  ");
        if (activate) {
            midlet.drawFrame(g, 7, 0, boxWidth2, h, 0, midlet.layout, midlet.images, 0, 0, w, h);
        }
        midlet.drawFrame(g, 9, w - boxWidth2, boxWidth2, h, 0, midlet.layout, midlet.images, 0, 0, w, h);
        g.setClip(0, 0, w, h);
        if (activate) {
            int leftLabelX = (boxWidth2 - padding >> 1) - (this.font.stringWidth(leftText) >> 1);
            int labelY = h - (this.font.getHeight() >> 1) - (keyBoxHeight >> 1);
            this.font.drawString(g, leftText, leftLabelX, labelY + (this.font.spacing >> 1), 20);
        }
        int rightLabelX = w - (boxWidth2 - padding >> 1) - (this.font.stringWidth(labelAtRight) >> 1);
        int labelY = h - (this.font.getHeight() >> 1) - (keyBoxHeight >> 1);
        this.font.drawString(g, labelAtRight, rightLabelX, labelY + (this.font.spacing >> 1), 20);

        /* Slide the top bar in or out */
        titleHeight += bottomBarHeight;
        // Collapsing halves the bar while it is taller than 2 pixels, then drops 1 per frame: 16,
        // 8, 4, 2, 1, 0. Expanding adds half the gap plus one per frame: 0, 9, 13, 15, 16.
        if (!midlet.barExpanded) {
            if (bottomBarHeight > 0 && midlet.menuDepth > 0) {
                if (bottomBarHeight > 2) {
                    bottomBarHeight -= bottomBarHeight >> 1;
                } else {
                    bottomBarHeight--;
                }
            }
        } else {
            if (bottomBarHeight < bottomBarMaxHeight) {
                bottomBarHeight += bottomBarMaxHeight - bottomBarHeight >> 1;
            }
            if (bottomBarHeight < bottomBarMaxHeight) {
                bottomBarHeight++;
            }
        }
        if (bottomBarHeight < 0) {
            bottomBarHeight = 0;
        }

        // The list frame moves down by half the elastic offset and loses the whole offset in
        // height.
        if (midlet.menuDepth > 0) {
            shift = scrollOffset >> 1;
            midlet.drawFrame(g, 5, padding,
                    w - midlet.getScrollBarWidth() - padding - padding + (padding >> 1) + scrollBarWidth,
                    titleHeight + (padding >> 1) + shift,
                    h - titleHeight - footerHeight + (midlet.layout[3][7] >> 1) - (padding >> 1) - scrollOffset,
                    midlet.layout, midlet.images, 0, 0, w, h);
        }

        // The detail velocity first decays by one towards zero, then moves subScroll, which is
        // clamped to 0 to subScrollMax with the velocity zeroed at either end. After three
        // moveDown presses (velocity 9), the following frames move by 8, 7, 6 and so on.
        if (detailMode) {
            titleHeight += shift;
            if (scrollVelocity > 0) {
                scrollVelocity--;
            }
            if (scrollVelocity > 0) {
                subScroll += scrollVelocity;
                if (subScroll > subScrollMax) {
                    scrollVelocity = 0;
                    subScroll = subScrollMax;
                }
            } else {
                if (scrollVelocity < 0) {
                    scrollVelocity++;
                }
                if (scrollVelocity < 0) {
                    subScroll += scrollVelocity;
                    if (subScroll < 0) {
                        scrollVelocity = 0;
                        subScroll = 0;
                    }
                }
            }
            g.setClip(leftPad + padding, titleHeight + padding, w - leftPad - rightPad - padding * 2 + shift,
                    h - titleHeight - footerHeight - padding * 2 - (scrollOffset >> 1));
            // A detail screen whose first line is an image tag draws only that image, using the
            // slot from the tag's digits. Any other content goes through drawTextBlock with index
            // -1, so it is never drawn as selected.
            if (detailLines[0].charAt(0) == '<') {
                if (detailLines[0].length() > 6 && detailLines[0].charAt(0) == '<' && detailLines[0].charAt(6) == '>'
                        && detailLines[0].charAt(1) == 'i') {
                    int slot = (detailLines[0].charAt(4) - 48) * 10 + (detailLines[0].charAt(5) - 48);
                    g.setClip(leftPad + padding, titleHeight + padding, w - leftPad - rightPad - padding * 2 + shift,
                            h - titleHeight - footerHeight - padding * 2 - scrollOffset);
                    drawInlineImage(g, detailLines[0].charAt(3), slot, titleHeight + padding - subScroll + overshoot, 0);
                }
            } else {
                drawTextBlock(g, tagKind, tagFormat, detailLines, titleHeight + padding - subScroll + overshoot, 0, -1);
            }
            titleHeight = savedHeightOfTitle;
            return;
        }

        /* Ease the pixel scroll towards the top row */
        if (!midlet.pointerDragging) {
            short distance;
            int easeStep = Math.abs(distance = (short) (pixelScroll - topIndex * (rowHeight + rowGap)));
            if (easeStep > h >> 1) {
                easeStep = 4;
            } else if (easeStep > (rowHeight + rowGap) * (cursorLimit + 1)) {
                easeStep = 1;
            } else if (easeStep > 4) {
                easeStep = 2;
            } else if (easeStep > 0) {
                easeStep = 3;
            }
            if (easeStep == 5) {
                pixelScroll -= Math.abs(distance) * (distance < 0 ? -1 : 1);
            }
            if (easeStep == 4) {
                pixelScroll -= (Math.abs(distance) - (h >> 2)) * (distance < 0 ? -1 : 1);
            }
            if (easeStep == 1) {
                pixelScroll -= (Math.abs(distance) >> 1) * (distance < 0 ? -1 : 1);
            }
            if (easeStep == 2) {
                pixelScroll -= (Math.abs(distance) >> 2) * (distance < 0 ? -1 : 1);
            }
            if (easeStep == 3) {
                pixelScroll -= 1 * (distance < 0 ? -1 : 1);
            }
        }
        // A leftover scroll of one pixel is snapped to zero.
        if (pixelScroll == 1) {
            pixelScroll = 0;
        }

        /* First row to draw, moved back to the start of its block */
        int firstItem = pixelScroll * AppCanvas.reciprocals[rowHeight + rowGap] >> 16;
        while (--firstItem > 0 && items[firstItem] == "<>") {
        }
        if (firstItem < 0) {
            firstItem = 0;
        }
        titleHeight += shift;

        for (int indexedItem = firstItem; indexedItem < itemCount; indexedItem++) {
            String item;
            // Codes "31" to "34" are shown as texts; "31" reads one of two texts depending on
            // optionEnabled.
            if ((item = items[indexedItem]).equals("31")) {
                if (this.midlet.optionEnabled) {
                    item = this.midlet.texts[7][1];
                } else {
                    item = this.midlet.texts[7][0];
                }
            }
            if (item.equals("32")) {
                item = this.midlet.texts[4][0];
            }
            if (item.equals("33")) {
                item = this.midlet.texts[4][1];
            }
            if (item.equals("34")) {
                item = this.midlet.texts[4][2];
            }

            // A block row gets its pixel height and centering offset from the table for its type.
            // It is drawn only while its bottom is at or below the scroll position, and the loop
            // stops once a block starts below the footer.
            if (item.charAt(0) == '<') {
                if (item.length() > 6 && item.charAt(0) == '<'
                        && item.charAt(6) == '>') {
                    int rawMessageID = (item.charAt(4) - 48) * 10
                            + (item.charAt(5) - 48);
                    short blockOffset = 0;
                    int blockHeight = 0;
                    if (item.charAt(1) == 't') {
                        blockOffset = rawMessageChunkOffset[rawMessageID];
                        blockHeight = rawMessageChunkHeight[rawMessageID] * (rowHeight + rowGap);
                    } else if (item.charAt(1) == 's') {
                        blockOffset = stringBlockOffset[rawMessageID];
                        blockHeight = stringBlockHeight[rawMessageID] * (rowHeight + rowGap);
                    } else if (item.charAt(1) == 'i') {
                        blockOffset = inlineImageOffset[rawMessageID];
                        blockHeight = inlineImageHeight[rawMessageID] * (rowHeight + rowGap);
                    }
                    g.setClip(leftPad + padding + indentWidth, titleHeight + padding * 2, w - leftPad - rightPad - padding * 2,
                            h - titleHeight - footerHeight - padding * 3 - (scrollOffset >> 1));
                    if (indexedItem * (rowHeight + rowGap) + blockHeight + blockOffset >= pixelScroll) {
                        if (item.charAt(1) == 't') {
                            drawTextBlock(g, item.charAt(2), item.charAt(3),
                                    rawMessageChunks[rawMessageID],
                                    titleHeight + indexedItem * (rowHeight + rowGap) + rowGap - pixelScroll, blockOffset, indexedItem);
                        } else if (item.charAt(1) == 's') {
                            drawTextBlock(g, item.charAt(2), item.charAt(3),
                                    stringBlocks[rawMessageID],
                                    titleHeight + indexedItem * (rowHeight + rowGap) + rowGap - pixelScroll, blockOffset, indexedItem);
                        } else if (item.charAt(1) == 'i') {
                            drawInlineImage(g, item.charAt(3), rawMessageID,
                                    titleHeight + indexedItem * (rowHeight + rowGap) + rowGap - pixelScroll, blockOffset);
                        }
                    }
                }
                if (titleHeight + indexedItem * (rowHeight + rowGap) + rowGap - pixelScroll > h - footerHeight) {
                    break;
                }
            } else if ((indexedItem + 1) * (rowHeight + rowGap) >= pixelScroll) {
                /* Auto scroll of the selected item's text */
                if (cursor == indexedItem) {
                    // With no key pressed, the cursor row waits five frames, then speeds up by 1
                    // per frame up to scrollSpeed. Its scroll is clamped to the item width minus
                    // the column width. Example: a 150-pixel item in a 100-pixel column stops at
                    // 50. Each later frame raises the velocity and is clamped again, so the text
                    // rests at its end.
                    if (this.midlet.pressedKey == 0) {
                        if (idleTicks < 5) {
                            idleTicks++;
                        } else {
                            textScrollVelocity++;
                            if (textScrollVelocity > 0 && textScrollVelocity > scrollSpeed) {
                                textScrollVelocity = scrollSpeed;
                            }
                            if (textScrollVelocity < 0 && textScrollVelocity < -scrollSpeed) {
                                textScrollVelocity = (short) -scrollSpeed;
                            }
                            textScroll += textScrollVelocity;
                            if (textScroll > font.stringWidth(item) - textWidthLimit) {
                                textScroll = (short) (font.stringWidth(item) - textWidthLimit);
                                textScrollVelocity = 0;
                            }
                            if (textScroll < 0) {
                                textScroll = 0;
                            }
                        }
                    } else if (textScrollVelocity != 0) {
                        // While a key is held, the velocity set by moveLeft or moveRight moves the
                        // text and loses 2 per frame towards zero. Hitting either end stops it.
                        idleTicks = 5;
                        textScroll += textScrollVelocity;
                        if (this.midlet.pressedKey != 0) {
                            if (textScrollVelocity < 0) {
                                textScrollVelocity += 2;
                                if (textScrollVelocity > 0) {
                                    textScrollVelocity = 0;
                                }
                            } else {
                                textScrollVelocity -= 2;
                                if (textScrollVelocity < 0) {
                                    textScrollVelocity = 0;
                                }
                            }
                        }
                        if (textScroll > font.stringWidth(item) - textWidthLimit) {
                            textScroll = (short) (font.stringWidth(item) - textWidthLimit);
                            textScrollVelocity = 0;
                        }
                        if (textScroll < 0) {
                            textScroll = 0;
                            textScrollVelocity = 0;
                        }
                        if (textScroll < 0) {
                            textScroll = 0;
                        }
                    }
                }

                // rowY centers the font line vertically within the row, counting from the shifted
                // title edge.
                int rowY = titleHeight + indexedItem * (rowHeight + rowGap) + rowGap + (rowHeight >> 1)
                        - (font.getHeight() >> 1) - pixelScroll;
                // Only the root screen indents. Other rows use maxTextWidth, and the cursor row
                // moves left by three quarters of the icon width, but never past half the indent.
                // Example: indent 50 and a 16-pixel icon give 38 for the cursor row.
                int indent = midlet.menuDepth > 0 ? 0
                        : cursor == indexedItem ? Math.max(maxTextWidth >> 1, maxTextWidth - (selectorImage.getWidth() >> 2) * 3)
                        : maxTextWidth;

                /* Row frame */
                if (cursor == indexedItem || midlet.menuDepth <= 0) {
                    int frameX = leftPad + padding + (selectorImage.getWidth() >> 1);
                    int frameWidth = midlet.menuDepth <= 0 ? w - indent - frameX - midlet.getScrollBarWidth()
                            : w - frameX - midlet.getScrollBarWidth() - padding * 2 - indent;
                    midlet.drawFrame(g, cursor == indexedItem ? midlet.menuDepth <= 0 ? 61 : 62 : 60, indent + frameX + 1,
                            frameWidth + scrollBarWidth - 1 + (midlet.menuDepth <= 0 ? 0 : -padding - 1),
                            rowY + (font.getHeight() >> 1), 0, midlet.layout, midlet.images, 0, titleHeight + padding, w,
                            h - titleHeight - footerHeight - padding * 2);
                }

                /* Row icon */
                int markShift = 0;
                // In a select mode, a row with a mark icon shows markImage shifted 2 pixels right.
                // Smaller images are centered on the selector icon's box by half the size
                // difference.
                int plain = cursor != indexedItem && highlightAltImage != null ? 0 : 1;
                Image image;
                int imageX;
                int imageY;
                if (highlightImage != null && midlet.menuDepth <= 0) {
                    if (cursor == indexedItem) {
                        if (midlet.selectMode >= 1 && midlet.getMarkIcon(markImage, indexedItem) != null) {
                            markShift = 2;
                            image = markImage;
                        } else {
                            image = highlightImage;
                        }
                        imageX = (selectorImage.getWidth() - image.getWidth() >> 1) + markShift;
                        imageY = selectorImage.getHeight() - image.getHeight() >> 1;
                    } else {
                        image = selectorImage;
                        imageX = 0;
                        imageY = 0;
                    }
                } else {
                    if (midlet.selectMode >= 1 && midlet.getMarkIcon(markImage, indexedItem) != null) {
                        markShift = 2;
                        image = markImage;
                    } else {
                        image = plain != 0 ? selectorImage : highlightAltImage;
                    }
                    imageX = (plain != 0 ? 0 : selectorImage.getWidth() - highlightAltImage.getWidth() >> 1) + markShift;
                    imageY = plain != 0 ? 0 : selectorImage.getHeight() - highlightAltImage.getHeight() >> 1;
                }
                // Clips the icons to the list area, shrunk by the icon's vertical inset at top and
                // bottom.
                g.setClip(0, titleHeight + padding + imageY, w,
                        h - titleHeight - footerHeight - padding * 2 - (scrollOffset >> 1) - imageY * 2);
                g.drawImage(image, indent + leftPad + padding + imageX,
                        titleHeight + indexedItem * (rowHeight + rowGap) + rowGap + (rowHeight >> 1)
                        - (selectorImage.getHeight() >> 1) - pixelScroll + imageY, 20);
                // Clips the text to its column beside the icon, so scrolled text cannot cover the
                // icon.
                g.setClip(indent + leftPad + padding * 2 + selectorImage.getWidth() + margin, titleHeight + padding,
                        w - leftPad - rightPad - padding * 3 - selectorImage.getWidth() - margin,
                        h - titleHeight - footerHeight - padding * 2 - (scrollOffset >> 1) - 1);

                /* Skip the characters scrolled out on the left */
                int skippedWidth = 0;
                // For the cursor row, whole chunks are skipped first, then single characters,
                // until the scroll position is reached. Two characters are then stepped back so
                // partly visible ones are drawn. Example: 6-pixel characters and a scroll of 30
                // stop at character 5, then step back to 3. skippedWidth is 18, so drawing starts
                // at character 3, 12 pixels left of the column edge.
                short start = 0;
                if (cursor == indexedItem) {
                    String skipped = "";
                    int pos;
                    String chunk;
                    for (pos = 0; pos + chunkWidth < textScroll; pos += font.stringWidth(chunk)) {
                        chunk = item.substring(start, charsPerChunk + start);
                        start += charsPerChunk;
                        skipped = skipped + chunk;
                    }
                    for (; pos < (cursor == indexedItem ? textScroll : 0);
                            pos += font.charWidth(item.charAt(start))) {
                        skipped = skipped + item.charAt(start);
                        start++;
                    }
                    if ((start -= 2) < 0) {
                        start = 0;
                    }
                    String shown = skipped.substring(0, start);
                    skippedWidth = font.stringWidth(shown);
                }
                // At most charsPerLine characters are drawn from the skip point, fewer at the end
                // of the item.
                int length = Math.min(charsPerLine, item.length() - start);
                int center = 0;
                // On the root screen an item narrower than its space is centered in what remains
                // beside the indent.
                if (indent > 0) {
                    int free;
                    if ((free = this.midlet.screenWidth - leftPad - rightPad - selectorImage.getWidth() - margin - padding * 4
                            - indent - font.stringWidth(item)) > 0) {
                        center = free >> 1;
                    } else {
                        center = 0;
                    }
                }
                // The cursor row uses the bold font and scrolls horizontally. Other rows are
                // truncated by the canvas to the column width and drawn without scrolling.
                BitmapFont itemFont = cursor == indexedItem ? boldFont : font;
                if (cursor == indexedItem) {
                    itemFont.drawSubstring(g, item, start, length,
                            indent + center + leftPad + padding * 2 + selectorImage.getWidth() + margin
                            - (cursor == indexedItem ? textScroll - skippedWidth : 0),
                            rowY + (itemFont.spacing >> 1) - (itemFont.spacing >> 2), 20);
                } else {
                    itemFont.drawString(g,
                            midlet.truncate(item, false,
                                    w - leftPad - rightPad - padding * 3 - selectorImage.getWidth() - margin),
                            indent + center + leftPad + padding * 2 + selectorImage.getWidth() + margin
                            - (cursor == indexedItem ? textScroll - skippedWidth : 0),
                            rowY + (itemFont.spacing >> 1) - (itemFont.spacing >> 2), 20);
                }
                // Stops after the first row whose text top lies below the footer.
                if (rowY > this.midlet.screenHeight - footerHeight) {
                    break;
                }
            }
        }

        /* Pointer at the link closest to the cursor */
        if (pointerX != 0 || pointerY != 0) {
            // Keeps the link pointer left of the right padding and the pointer sprite's layout
            // width.
            int limit = w - (rightPad + padding + this.midlet.layout[2][37]);
            if (pointerX > limit) {
                pointerX = limit;
            }
            this.midlet.drawSprite(g, 37, pointerX, pointerY, this.midlet.layout, this.midlet.images, 0);
        }
        titleHeight = savedHeightOfTitle;
    }

    /**
     * Draws an inline image centered horizontally
     */
    private final void drawInlineImage(Graphics g, char format, int slot, int y, int offset) {
        // Only format '5' draws, centering the image horizontally at y plus offset. Any other
        // format draws nothing.
        switch (format) {
            case '5':
                g.drawImage(inlineImages[slot], (midlet.screenWidth >> 1) - (inlineImages[slot].getWidth() >> 1),
                        y + offset, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the lines of a text block, highlighting it when the cursor is on it
     */
    private final void drawTextBlock(Graphics g, char kind, char format, String[] lines, int y, int offset, int index) {
        // Without a row gap, the text moves down by the font spacing.
        if (rowGap == 0) {
            int spacing = this.font.spacing;
            y += spacing;
        }
        int underline = 0;
        int selected = 0;
        // The block counts as selected when the cursor is on its tag row or on any of the "<>"
        // rows after it. index walks forward from the tag over the continuation rows. Kinds '2',
        // '3' and '5' are also underlined in the selection color.
        if (index >= 0 && index <= cursor) {
            do {
                if (index == cursor) {
                    if (kind == '2' || kind == '3' || kind == '5') {
                        underline = 1;
                    }
                    selected = 1;
                    break;
                }
                index++;
            } while (index < items.length && items[index] == "<>");
        }
        BitmapFont textFont = this.font;
        // Kinds '4' and '5' get a translucent box behind the block, in one color when selected and
        // another otherwise. In a select mode, the first line gets its own band and the box starts
        // one line lower.
        if (kind == '5' || kind == '4') {
            int top = 0;
            int half = textFont.spacing >> 1;
            if (midlet.selectMode >= 1) {
                int lineHeight = textFont.getHeight();
                int spacing;
                if ((spacing = textFont.spacing) <= 0) {
                    spacing = 1;
                }
                int x = leftPad + padding + indentWidth;
                int width = midlet.screenWidth - (leftPad + indentWidth) - rightPad;
                int height = lineHeight - (textFont.spacing - half);
                int extra = textFont.spacing == 1 ? 1 : 0;
                AppCanvas.fillTranslucent(g, x, y + offset + half, width, height + extra, 16280975, 120);
                top = lineHeight + spacing;
            }
            int x = leftPad + padding + indentWidth;
            int boxY = y + offset + top;
            int width = midlet.screenWidth - (leftPad + indentWidth) - rightPad;
            int height = lines.length * textFont.getHeight() - top + textFont.spacing;
            int color;
            if (selected != 0) {
                color = 16259665;
            } else {
                color = 16280975;
            }
            AppCanvas.fillTranslucent(g, x, boxY, width, height, color, 120);
        }
        // Format '4' left-aligns the lines at the text inset, and '5' centers each line on the
        // screen. Lines above the title edge are skipped, and drawing stops after the first line
        // below the footer.
        switch (format) {
            case '4':
                for (int line = 0; line < lines.length; line++) {
                    int lineY;
                    if ((lineY = y + offset + line * textFont.getHeight() + (textFont.spacing >> 1)) > titleHeight + padding - textFont.getHeight()) {
                        textFont.drawString(g, lines[line], 1 + leftPad + padding + indentWidth, lineY, 20);
                        if (kind == '1') {
                            g.setColor(16777215);
                        } else {
                            g.setColor(16732288);
                            if (underline != 0) {
                                g.setColor(16711744);
                            }
                        }
                        // Kinds '1', '3' and '5' are underlined. Kind '1' uses color 16777215 and
                        // the other kinds use 16732288, which changes to the selection color
                        // 16711744 when the block is selected.
                        if (kind == '1' || kind == '3' || kind == '5') {
                            g.drawLine(leftPad + padding + indentWidth, lineY + textFont.getHeight() - 1 - (textFont.spacing >> 1),
                                    leftPad + padding + textFont.stringWidth(lines[line]) + indentWidth,
                                    lineY + textFont.getHeight() - 1 - (textFont.spacing >> 1));
                        }
                        int distance;
                        // While the cursor is on a block row, each line of a kind other than '0'
                        // or '1' is measured from its baseline to the cursor row's center. A line
                        // closer than the best so far puts the pointer at its end and narrows
                        // linkDistance, so the nearest line across all blocks wins.
                        if (items[cursor].charAt(0) == '<' && kind != '0' && kind != '1'
                                && Math.abs(distance = lineY + textFont.getHeight() - 1
                                - (titleHeight + cursor * (rowHeight + rowGap) + rowGap + (rowHeight >> 1) - pixelScroll)) < linkDistance) {
                            linkDistance = Math.abs(distance);
                            pointerX = leftPad + padding + textFont.stringWidth(lines[line]);
                            pointerY = lineY + textFont.getHeight() - 1;
                        }
                    }
                    if (lineY > midlet.screenHeight - footerHeight - padding) {
                        return;
                    }
                }
                return;
            case '5':
                for (int line = 0; line < lines.length; line++) {
                    int lineY;
                    if ((lineY = y + offset + line * textFont.getHeight() + (textFont.spacing >> 1)) > titleHeight + padding - textFont.getHeight()) {
                        textFont.drawString(g, lines[line], 1 + (midlet.screenWidth >> 1) - (textFont.stringWidth(lines[line]) >> 1),
                                y + offset + line * textFont.getHeight(), 20);
                        if (kind == '1') {
                            g.setColor(16777215);
                        } else {
                            g.setColor(16732288);
                            if (underline != 0) {
                                g.setColor(16711744);
                            }
                        }
                        if (kind == '1' || kind == '3' || underline != 0 || kind == '5') {
                            g.drawLine((midlet.screenWidth >> 1) - (textFont.stringWidth(lines[line]) >> 1),
                                    y + offset + line * textFont.getHeight() + textFont.getHeight() - 1 - (textFont.spacing >> 1),
                                    (midlet.screenWidth >> 1) + (textFont.stringWidth(lines[line]) >> 1),
                                    y + offset + line * textFont.getHeight() + textFont.getHeight() - 1 - (textFont.spacing >> 1));
                        }
                        int distance;
                        if (items[cursor].charAt(0) == '<' && kind != '0' && kind != '1'
                                && Math.abs(distance = lineY + textFont.getHeight() - 1 - (textFont.spacing >> 1)
                                - (titleHeight + cursor * (rowHeight + rowGap) + rowGap + (rowHeight >> 1) - pixelScroll)) < linkDistance) {
                            linkDistance = Math.abs(distance);
                            pointerX = (midlet.screenWidth >> 1) + (textFont.stringWidth(lines[line]) >> 1);
                            pointerY = y + offset + line * textFont.getHeight() + textFont.getHeight() - 1;
                        }
                    }
                    if (lineY > midlet.screenHeight - footerHeight - padding) {
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Converts a row index into an item index, not counting continuation rows.
     */
    public final short toLogicalIndex(int runner) {
        // Subtracts every "<>" row at or before runner. For rows [A, tag, "<>", "<>", B], row 4
        // becomes item 2; results below zero become 0.
        for (int expandor = runner; expandor >= 0; expandor--) {
            if (items[expandor].startsWith("<>")) {
                runner--;
            }
        }
        if (runner < 0) {
            runner = 0;
        }
        return (short) runner;
    }

    /**
     * Item index of the cursor, not counting continuation rows.
     */
    public final short getLogicalCursor() {
        return toLogicalIndex(cursor);
    }

    /**
     * Converts an item index into a row index.
     */
    private short toRowIndex(int runner) {
        // Counts down runner at each row that is not a continuation, until it goes negative, and
        // returns that row. For the same rows, item 2 maps to row 4. An index past the last item
        // gives the last row.
        int runner2;
        for (runner2 = 0; runner2 < items.length && runner >= 0; ++runner2) {
            if (!items[runner2].startsWith("<>")) {
                runner--;
            }
        }
        runner2--;
        return (short) runner2;
    }

    /**
     * Handles the down key
     */
    public final void moveDown() {
        // In detail mode the down key adds 3 to the scroll velocity, capped at 15, and paint
        // spends it over the following frames.
        if (detailMode) {
            midlet.fullRepaint = false;
            scrollVelocity += 3;
            if (scrollVelocity > 15) {
                scrollVelocity = 15;
            }
            midlet.fullRepaint = false;
            return;
        }
        // repeatCount counts consecutive down presses from zero and is reset when the direction
        // changes.
        if (repeatCount < 0) {
            repeatCount = 0;
        }
        repeatCount++;
        midlet.selectionChanged = false;

        // In a short list, or near its end, or between plain rows, the cursor first steps over the
        // "<>" rows of a block it is on, then moves one row. Inside or into a block in a long
        // list, the view scrolls one row with the cursor instead. Example: on rows [A, tag, "<>",
        // "<>", B], the cursor moves from the tag straight to B.
        if ((cursor + 1 >= items.length || items[cursor + 1].charAt(0) != '<') && items[cursor].charAt(0) != '<'
                || topIndex >= items.length - pageSize - 1) {
            boolean condition;
            if (items[cursor].charAt(0) == '<' && cursor < items.length - 1 && items[cursor].length() > 2
                    && cursor + 1 < items.length && items[cursor + 1] == "<>") {
                condition = false;
            } else {
                condition = true;
            }
            /* Step over the continuation rows of a block */
            while (true) {
                if (condition) {
                    if (cursor < items.length - 2 && items[cursor + 1] == "<>") {
                        condition = false;
                        continue;
                    }
                    break;
                }
                cursor++;
                condition = true;
            }
        } else {
            topIndex++;
        }
        // Any move to a new row restarts the text auto-scroll of the new cursor row.
        if (cursor < items.length - 1) {
            idleTicks = 0;
            textScroll = 0;
            textScrollVelocity = 0;
            cursor++;
        }
        // Scrolls until the cursor sits cursorLimit rows above the page bottom, without passing
        // the last page.
        while (cursor + 1 >= topIndex + visibleRows - 1 - cursorLimit && topIndex < itemCount + 1 - visibleRows) {
            topIndex++;
        }
        if (items[cursor].length() > 0 && items[cursor].charAt(0) == '<' && midlet.selectMode <= 0) {
            midlet.fullRepaint = false;
        }
    }

    /**
     * Processes the back event
     */
    public final String back() {
        // The order is fixed. The canvas first gets a chance to handle the current select item.
        // Select lists reload. A pending selection turns into a return request. Detail mode
        // closes. Only then does the menu go up one level.
        if (handleSelection(false)) {
            return "";
        }
        if (midlet.selectMode >= 1) {
            loadItems(false);
            return "";
        }
        if (midlet.pendingSelect >= 1) {
            midlet.pendingSelect = 0;
            midlet.returnPending = true;
        }
        // selectMode 1 and above returned earlier, so this fires only for values below -1.
        if (midlet.selectMode != 0 && midlet.selectMode != -1) {
            return "open_my_interface_select";
        }
        if (midlet.returnPending) {
            midlet.selectRequested = true;
            return "open_my_interface_select";
        }
        midlet.selectionChanged = true;
        // Leaving detail mode resets the text scroll and puts the cursor on the last row of the
        // page.
        if (detailMode) {
            idleTicks = 0;
            textScroll = 0;
            textScrollVelocity = 0;
            detailMode = false;
            detailLines = null;
            scrollToCursor();
            return "";
        }
        midlet.menuDepth--;
        return "open_my_interface_select";
    }

    /**
     * Passes the cursor to the canvas while a selection list is shown
     */
    private boolean handleSelection(boolean extra) {
        // Only in select modes other than 0 and -1. The cursor's row index is turned into a
        // logical index by subtracting the "<>" rows up to it: rows [A, tag, "<>", "<>", B] with
        // the cursor on B pass 2.
        if (midlet.selectMode != 0 && midlet.selectMode != -1) {
            int el = 0;
            for (int i = 0; i < cursor + 1 && i < items.length; ++i) {
                if (items[i].startsWith("<>")) {
                    el++;
                }
            }
            if (midlet.handleSelectItem(cursor - el, extra)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Processes the select event
     */
    public final String select() {
        // Does nothing when selection is disabled or the external list is empty. After select-mode
        // and pending handling, the non-fold theme opens or leaves details, and the fold theme
        // handles the special codes or descends into the child menu.
        if (!midlet.isSelectEnabled()) {
            return "";
        }
        if (emptyList) {
            return "";
        }
        if (handleSelection(true)) {
            return "";
        }
        if (midlet.selectMode >= 1) {
            loadItems(false);
            return "";
        }
        if (midlet.pendingSelect >= 1) {
            midlet.pendingSelect = 0;
            midlet.returnPending = true;
        }
        midlet.selectionChanged = true;
        if (midlet.selectMode != 0 && midlet.selectMode != -1 && !fromExternal) {
            return "open_my_interface_select";
        }
        if (midlet.returnPending) {
            midlet.selectRequested = true;
            return "open_my_interface_select";
        }

        if (!foldTheme) {
            if (detailMode) {
                // On a block row, select in detail mode acts as back.
                if (items != null && items.length > 1 && items[cursor].charAt(0) == '<') {
                    back();
                } else {
                    // For registered users, rows past the first min(3, length / 2) plain items
                    // after the leading tag rows open registration. With 10 rows and 2 leading
                    // tags, that is cursor 5 and up.
                    if (midlet.registered) {
                        int el = 0;
                        int fullItems = 3;
                        if (items.length >> 1 < 3) {
                            fullItems = items.length >> 1;
                        }
                        for (int i = 0; i < items.length && items[i].charAt(0) == '<'; ++i) {
                            el++;
                        }
                        if (cursor >= fullItems + el) {
                            midlet.showRegistration();
                            return "";
                        }
                    }
                    // The detail lines are joined with a space before each non-empty line: ["Hi",
                    // "", "there"] gives " Hi there". The text is normalized and opened as a
                    // selection in mode 1. External lists skip this and return "".
                    if (!fromExternal) {
                        midlet.selectMode = 1;
                        String text = "";
                        if (detailLines != null) {
                            for (int c = 0; c < detailLines.length; ++c) {
                                text = text + (detailLines[c].equals("") ? "" : " ") + detailLines[c];
                            }
                        }
                        String normalized = TextUtil.normalize(text);
                        midlet.openSelection(normalized);
                        return "open_my_interface_select";
                    }
                }
            } else {
                int head;
                // A block of kind '0' or '1' cannot be opened. At the top root menu selecting it
                // opens registration; elsewhere it moves down.
                for (head = cursor; head > 0 && items[head] == "<>"; head--) {
                }
                if (items[head].length() > 2 && items[head].charAt(0) == '<'
                        && (items[head].charAt(2) == '1' || items[head].charAt(2) == '0')) {
                    if (midlet.menuDepth == 0 && midlet.menuStack[0] == 0) {
                        midlet.showRegistration();
                    } else {
                        moveDown();
                    }
                    return "";
                }
                // detailHeight must be set before loadDetail, which uses it to compute subScrollMax.
                detailHeight = midlet.screenHeight - titleHeight - footerHeight - padding * 2
                        - (!midlet.barExpanded && midlet.menuDepth > 0 ? 0 : bottomBarMaxHeight);
                // detailMode is set before loadDetail, and both depend on detailHeight having been
                // computed first.
                detailMode = true;
                loadDetail();
            }
        }

        if (!foldTheme) {
            return "";
        }
        int index = 0;
        // In the fold theme, the root child at offset 0 opens registration for registered users.
        if (midlet.registered && midlet.menuDepth <= 0 && itemSourceIndex[cursor] == 0) {
            midlet.showRegistration();
            return "";
        }
        // "31" toggles the option after confirmation 24. "32" stops here when toggleExtra returns
        // false and otherwise descends like other items. "34" resets the data after confirmation
        // 28.
        if (items[cursor].equals("31")) {
            if (midlet.confirm(24, true)) {
                midlet.optionEnabled = !midlet.optionEnabled;
            }
            return "";
        }
        if (items[cursor].equals("32") && !midlet.toggleExtra()) {
            return "";
        }
        if (items[cursor].equals("34")) {
            if (midlet.confirm(28, true)) {
                midlet.resetData(0);
                midlet.applyReset();
            }
            return "";
        }
        int head;
        // index counts the "<>" rows between the cursor and its block's tag, so the title below is
        // taken from the tag row.
        for (head = cursor; head > 0 && head < items.length && items[head] == "<>"; head--) {
            index++;
        }
        if (items[head].length() > 2 && (items[head].charAt(2) == '1' || items[head].charAt(2) == '0')) {
            moveDown();
            return "";
        }
        int tIndex = 0;
        // tIndex counts every "<>" row up to the cursor, turning the row into the logical index
        // used by itemSourceIndex.
        for (int i = 0; i <= cursor; ++i) {
            if (items[i] == "<>") {
                tIndex++;
            }
        }
        // loadItems set the next stack entry to the first child's number, so adding the child's
        // offset yields its menuData entry. Example: first child 12 and offset 3 give entry 15.
        midlet.menuDepth++;
        midlet.menuTitles[midlet.menuDepth] = items[cursor - index];
        midlet.menuStack[midlet.menuDepth] += itemSourceIndex[cursor - tIndex];
        return "open_my_interface_select";
    }

    /**
     * Handles the left key
     */
    public final void moveLeft() {
        // In detail mode, moves to the previous row that is not a tag and loads its details. If it
        // reaches row 0 on a tag, it moves forward to the first plain row instead. If every row is
        // a tag, it returns without loading.
        if (detailMode) {
            if (cursor > 0) {
                while (true) {
                    cursor--;
                    if (items[cursor].charAt(0) != '<') {
                        break;
                    }
                    if (cursor == 0) {
                        while (items[cursor].charAt(0) == '<') {
                            if (cursor == items.length - 1) {
                                return;
                            }
                            cursor++;
                        }
                        break;
                    }
                }
                loadDetail();
                return;
            }
            return;
        }
        // In the list, left on a block row pages up. On a text row it pushes the text scroll left
        // by 3 per press while the speed is below scrollThreshold (0, -3, -6, -9), then by 1.
        if (items[cursor].charAt(0) == '<') {
            pageUp();
            return;
        }
        midlet.fullRepaint = false;
        if (Math.abs(textScrollVelocity) < scrollThreshold) {
            textScrollVelocity -= 3;
            return;
        }
        textScrollVelocity--;
    }

    /**
     * Handles the right key
     */
    public final void moveRight() {
        // Clamps a cursor left past the end before items is indexed.
        if (cursor >= items.length) {
            cursor = (short) (items.length - 1);
        }
        // Mirror of moveLeft: steps forward to the next plain row, falls back from the last row,
        // and returns without loading if every row is a tag.
        if (detailMode) {
            if (cursor + 1 < items.length) {
                while (true) {
                    cursor++;
                    if (items[cursor].charAt(0) != '<') {
                        break;
                    }
                    if (cursor == items.length - 1) {
                        while (items[cursor].charAt(0) == '<') {
                            if (cursor == 0) {
                                return;
                            }
                            cursor--;
                        }
                        break;
                    }
                }
                loadDetail();
                return;
            }
            return;
        }
        if (items[cursor].charAt(0) == '<') {
            pageDown();
            return;
        }
        // Only items wider than the text column get a rightward push, with the same 3-then-1 speed
        // steps.
        if (textWidthLimit < font.stringWidth(items[cursor])) {
            midlet.fullRepaint = false;
            if (Math.abs(textScrollVelocity) < scrollThreshold) {
                textScrollVelocity += 3;
                return;
            }
            textScrollVelocity++;
        }
    }

    /**
     * Handles the up key
     */
    public final void moveUp() {
        // Mirror of moveDown: the up key subtracts 3 from the detail velocity, down to -15.
        if (detailMode) {
            midlet.fullRepaint = false;
            scrollVelocity -= 3;
            if (scrollVelocity < -15) {
                scrollVelocity = -15;
            }
            midlet.fullRepaint = false;
            return;
        }
        if (repeatCount > 0) {
            repeatCount = 0;
        }
        repeatCount--;
        midlet.selectionChanged = false;

        // Mirror of the step-over in moveDown. Near the top, or between plain rows, the cursor
        // steps back over "<>" rows above it and then one row. Otherwise the view scrolls up with
        // the cursor.
        if ((cursor - 1 <= 0 || items[cursor - 1].charAt(0) != '<') && items[cursor].charAt(0) != '<' || topIndex <= 1) {
            boolean condition;
            if (items[cursor].charAt(0) == '<' && cursor > 0 && items[cursor].length() > 2 && cursor - 1 >= 0
                    && items[cursor - 1] == "<>") {
                condition = false;
            } else {
                condition = true;
            }
            /* Step over the continuation rows of a block */
            while (true) {
                if (condition) {
                    if (cursor > 1 && items[cursor - 1] == "<>") {
                        condition = false;
                        continue;
                    }
                    break;
                }
                cursor--;
                condition = true;
            }
        } else {
            topIndex--;
        }
        if (cursor > 0) {
            idleTicks = 0;
            textScroll = 0;
            textScrollVelocity = 0;
            cursor--;
        }
        // Scrolls up while the cursor is above topIndex plus cursorLimit, stopping at the first
        // row.
        while (cursor < topIndex + 1 + cursorLimit - 1 && topIndex > 0) {
            topIndex--;
        }
        if (items[cursor].length() > 0 && items[cursor].charAt(0) == '<' && midlet.selectMode <= 0) {
            midlet.fullRepaint = false;
        }
    }

    /**
     * show previous items
     */
    public final void pageUp() {
        // Short lists and detail mode do not page. The cursor and the top row each move back
        // pageSize - 1 rows and are clamped at zero, so one row of the old page stays visible.
        if (detailMode || items.length <= pageSize) {
            return;
        }
        idleTicks = 0;
        textScroll = 0;
        textScrollVelocity = 0;
        cursor -= pageSize - 1;
        if (cursor < 0) {
            cursor = 0;
        }
        topIndex -= pageSize - 1;
        if (topIndex < 0) {
            topIndex = 0;
        }
        if (cursor >= items.length) {
            cursor = (short) (items.length - 1);
        }
    }

    /**
     * show next items
     */
    public final void pageDown() {
        // Moves both the cursor and the top row forward by pageSize - 1. The top row is clamped to
        // itemCount + 1 - visibleRows, and the cursor to the last row.
        if (detailMode || items.length <= pageSize) {
            return;
        }
        idleTicks = 0;
        textScroll = 0;
        textScrollVelocity = 0;
        cursor += pageSize - 1;
        if (cursor > items.length) {
            cursor = (short) (items.length - 1);
        }
        topIndex += pageSize - 1;
        if (topIndex > itemCount + 1 - visibleRows) {
            topIndex = (short) (itemCount + 1 - visibleRows);
        }
        if (cursor >= items.length) {
            cursor = (short) (items.length - 1);
        }
    }

    /**
     * Obtains line information for the detail screen from selected item's body
     */
    private final void loadDetail() {
        detailLines = null;
        // In a submenu with saving active, the cursor is remembered for this depth. It is stored
        // through a byte cast, so only cursors from 0 to 127 come back unchanged.
        if (midlet.menuDepth > 0 && (midlet.saveMode != 0 || midlet.sessionState == 1) && !foldTheme
                && midlet.menuDepth + 1 < midlet.savedCursors.length) {
            midlet.savedCursors[midlet.menuDepth] = (short) (byte) cursor;
        }
        BitmapFont fontform = font;
        tagKind = '0';
        tagFormat = '4';
        scrollVelocity = 0;
        subScroll = 0;
        if (detailLines != null) {
            detailLines = null;
        }
        String string;
        // For a block row, the loop walks back to the tag to read its kind, format and slot. Text
        // blocks reuse their wrapped lines. A missing block falls back to a single space.
        if ((string = items[cursor]).length() > 1 && string.charAt(0) == '<') {
            int head;
            for (head = cursor; head >= 0 && items[head] == "<>"; head--) {
            }
            if (head >= 0 && items[head].length() >= 6) {
                tagKind = items[head].charAt(2);
                tagFormat = items[head].charAt(3);
                int slot = (items[head].charAt(4) - 48) * 10 + (items[head].charAt(5) - 48);
                if (items[head].charAt(1) == 't') {
                    fontform = items[head].charAt(2) != '2' && items[head].charAt(2) != '3' ? font : boldFont;
                    if (slot < rawMessageChunks.length && rawMessageChunks[slot] != null) {
                        detailLines = rawMessageChunks[slot];
                    } else {
                        string = " ";
                    }
                } else if (items[head].charAt(1) == 's') {
                    fontform = items[head].charAt(2) != '2' && items[head].charAt(2) != '3' ? font : boldFont;
                    if (slot < stringBlocks.length && stringBlocks[slot] != null) {
                        detailLines = stringBlocks[slot];
                    } else {
                        string = " ";
                    }
                } else if (items[head].charAt(1) == 'i') {
                    /* Reserve enough text rows for the image */
                    int imageHeight;
                    // An image reserves the smallest count of font lines that covers its height. A
                    // 40-pixel image with 12-pixel lines needs 4, so the tag is followed by three
                    // "\r<>" parts.
                    int imageRows;
                    for (imageRows = (imageHeight = inlineImages[slot].getHeight()) / font.getHeight();
                            imageRows * font.getHeight() < imageHeight; imageRows++) {
                    }
                    string = items[head];
                    for (int j = 1; j < imageRows; j++) {
                        string = string + "\r<>";
                    }
                }
            } else {
                string = " ";
            }
        }
        // Any content not taken from a block is wrapped at the detail width, which is narrower by
        // twice indentWidth.
        if (detailLines == null) {
            detailLines = Resources.loader.wrap(string, fontform,
                    this.midlet.screenWidth - leftPad - rightPad - (padding * 2) - indentWidth * 2, true);
        }
        // How far the detail text can scroll. Twenty 12-pixel lines in a 150-pixel area give 90.
        // Text shorter than the area gives 0.
        subScrollMax = detailLines.length * font.getHeight() - detailHeight;
        if (subScrollMax < 0) {
            subScrollMax = 0;
        }
    }

    /**
     * Splits a block of text into lines
     */
    private final String[] wrapText(String text) {
        // Splits resource text into one entry per line. Buckets are allocated in order as the text
        // goes on: 30 of 10 entries, 30 of 100, 30 of 1000 and 10 of 10000. Empty lines leave
        // their entry null, and the compaction below skips them.
        String[][] buckets = new String[100][];
        int lineCount = 0;
        int pos = 0;
        String line = "";
        for (int bucket = 0; bucket < buckets.length; bucket++) {
            if (bucket < 30) {
                buckets[bucket] = new String[10];
            } else if (bucket < 60) {
                buckets[bucket] = new String[100];
            } else if (bucket < 90) {
                buckets[bucket] = new String[1000];
            } else {
                buckets[bucket] = new String[10000];
            }
            // Each pass of the inner loop fills at most one entry. It stops at a carriage return,
            // or at the end of the text, where an unterminated last line is stored.
            for (int entry = 0; entry < buckets[bucket].length && pos < text.length(); entry++) {
                while (true) {
                    if (pos >= text.length()) {
                        if (line != "") {
                            /* A trailing "@@@" is replaced by the placeholder value */
                            if (line.length() >= 3 && (line.charAt(line.length() - 1)) == '@'
                                    && (line.charAt(line.length() - 2)) == '@' && (line.charAt(line.length() - 3)) == '@') {
                                line = line.substring(0, line.length() - 3);
                                line += midlet.placeholderValue;
                            }
                            buckets[bucket][entry] = line;
                            lineCount++;
                            line = "";
                        }
                        break;
                    }
                    char charAt = text.charAt(pos);
                    pos++;
                    if (charAt != '\r') {
                        // '#' inside a line becomes a carriage return followed by a space, kept
                        // within the same line.
                        if (charAt == '#') {
                            line += "\r";
                            line += " ";
                        } else {
                            /* Keep a space after a complete tag */
                            if ((line.length() == 7) && line.charAt(6) == '>' && (charAt != '<')) {
                                line += " ";
                            }
                            line += charAt;
                        }
                    } else {
                        /* Skip the line feed following the carriage return */
                        pos++;
                        if (line != "") {
                            if (line.length() >= 3 && (line.charAt(line.length() - 1)) == '@'
                                    && (line.charAt(line.length() - 2)) == '@' && (line.charAt(line.length() - 3)) == '@') {
                                line = line.substring(0, line.length() - 3);
                                line += midlet.placeholderValue;
                            }
                            buckets[bucket][entry] = line;
                            lineCount++;
                        }
                        line = "";
                        break;
                    }
                }
                if (pos >= text.length()) {
                    break;
                }
            }
            if (pos >= text.length()) {
                break;
            }
        }
        midlet.collectGarbage();
        // rawLines gets exactly lineCount slots. The loop stops at the first bucket never
        // allocated and skips null entries, keeping the lines in their original order.
        String[] rawLines = new String[lineCount];
        int lineIndex = 0;
        for (int bucket = 0; bucket < buckets.length && buckets[bucket] != null; bucket++) {
            for (int entry = 0; (buckets[bucket] != null) && (entry < buckets[bucket].length) && (lineIndex < rawLines.length); entry++) {
                if (buckets[bucket][entry] != null && buckets[bucket][entry] != "") {
                    rawLines[lineIndex] = buckets[bucket][entry];
                    lineIndex++;
                }
            }
        }
        return rawLines;
    }
}
