import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AppCanvas extends Canvas implements Runnable, CommandListener {

    /** Fixed point reciprocals of row pitches and font heights: reciprocals[n] == 65536 / n */
    static int[] reciprocals = new int[256];

    static {
        for (int n = 1; n < reciprocals.length; n++) {
            reciprocals[n] = 65536 / n;
        }
    }

    /** Graphics anchors of the keypad order: columns, then rows */
    static final int[] HORIZONTAL = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};

    static final int[] VERTICAL = {Graphics.TOP, Graphics.VCENTER, Graphics.BOTTOM};

    /** Names of the record stores: the settings, the saved texts */
    static final String[] STORES = {"settings", "texts"};

    /**
     * The menu definition. Record 0 holds the root's child count; a child is {code, title} or
     * {code, title, index of its first child}, and the record before a first child holds that
     * level's child count. The code names the content file code + ".png", or is "51" for the
     * saved texts; the titles "31" to "34" are the settings entries.
     */
    String[][] menuData = {
        {"4"},
        {"01", "Registration"},
        {"02", "Lists", "6"},
        {"03", "Settings", "10"},
        {"51", "Saved texts"},
        {"3"},
        {"10", "Long list"},
        {"45", "Full list"},
        {"99", "Missing list"},
        {"4"},
        {"31", "31"},
        {"32", "32"},
        {"33", "33"},
        {"34", "34"},
    };

    /** Screen texts; the question of confirm(id, ...) is texts[id / 10][id % 10] */
    String[][] texts = {
        {},
        {"Yes", "Back", "No", "Save", "Exit", "Next", "Select"},
        {"", "", "", "", "Show images in the lists?", "", "Show the extras? No hides this entry.", "",
            "Clear the settings and the saved texts?"},
        {"Registration", "This is a trial: lists show their first items in full. Registration is not part of this program.",
            "Save to", "No texts saved", "New text"},
        {"Extras", "About", "Reset"},
        {},
        {},
        {"Images: off", "Images: on"},
        {"The full text comes with registration."},
    };

    /** What a trailing "@@@" of a content line stands for */
    String placeholderValue = "the registered version";

    private AppMIDlet midlet;

    /** The list on the screen */
    MenuList list;

    TextUtil formatter = new TextUtil();

    short screenWidth;

    short screenHeight;

    BitmapFont font;

    BitmapFont boldFont;

    /** Width (row 2) and height (row 3) of each sprite or frame; the last row's [45] and [46] index the top bar pictures */
    short[][] layout = new short[5][63];

    /** Pictures of the root items by position, then the top bar picture */
    Image[] images = new Image[5];

    Image barImage;

    Image logoImage;

    /** One more than the highest NN of "/iNN.png" and of "/tNN.png" */
    int imageSlotCount;

    int textSlotCount;

    /** Menu record shown at each depth */
    short[] menuStack = new short[8];

    int menuDepth = 0;

    String[] menuTitles = new String[8];

    /** List cursor kept for each depth */
    short[] savedCursors = new short[8];

    /** Images shown in lists */
    boolean optionEnabled;

    /** Extras entry shown */
    boolean extraEnabled;

    /** Settings as last stored: 1 images, 2 extras */
    int storedSettings;

    /** The saved texts */
    String[] externalData;

    /** Text kept for saving, and the selection list's state */
    String keptText;

    int selectMode = 0;

    String selectTitle;

    int selectedIndex;

    /** The program runs as a trial: items are shortened and registration is shown */
    boolean demoMode;

    boolean registered;

    /** 3 while a screen is being built */
    int state = 0;

    /** 1 once the start is done */
    int sessionState = 0;

    /** Key held down, and key waiting for the key thread */
    volatile int pressedKey = 0;

    volatile int nextKey = 0;

    /** Direction key last handled, and the frames it has been held down: after a moment it repeats every frame */
    int heldKey = 0;

    int heldFrames = 0;

    /** Lines of the question asked by confirm, null when none */
    String[] question;

    boolean running = true;

    boolean fullRepaint;

    boolean selectionChanged;

    int leftKeyMode;

    short selectorSpan;

    Displayable previousScreen;

    boolean pointerDragging;

    int saveMode;

    boolean barExpanded;

    int pendingSelect;

    boolean returnPending;

    boolean selectRequested;

    public AppCanvas(AppMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        font = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 2);
        boldFont = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 2);
        int line = font.getHeight();
        layout[2][5] = 2;
        layout[3][7] = (short) (line + 4);
        layout[3][8] = 8;
        layout[3][9] = layout[3][7];
        layout[3][11] = layout[3][7];
        layout[2][37] = 6;
        layout[3][37] = 8;
        layout[3][60] = (short) (line + 2);
        layout[3][61] = layout[3][60];
        layout[3][62] = layout[3][60];
        layout[4][45] = 4;
        layout[4][46] = 4;
        for (int i = 0; i < 4; i++) {
            images[i] = Resources.loadImage("/pic" + i + ".png");
        }
        images[4] = Resources.loadImage("/top.png");
        barImage = Resources.loadImage("/bar.png");
        logoImage = Resources.loadImage("/logo.png");
        imageSlotCount = slotCount("/i");
        textSlotCount = slotCount("/t");
        demoMode = true;
        registered = true;
        menuTitles[0] = "";
        applyReset();
        sessionState = 1;
        new Thread(this).start();
    }

    /**
     * One more than the highest NN of the shipped resources prefix + NN + ".png"
     */
    private static int slotCount(String prefix) {
        int n = 100;
        while (n > 0 && Resources.loader.getSize(prefix + (n <= 10 ? "0" : "") + (n - 1) + ".png") == 0) {
            n--;
        }
        return n;
    }

    /**
     * Key thread: handles the stored keys and repaints about 20 times a second
     */
    public void run() {
        while (running) {
            int key = nextKey;
            nextKey = 0;
            if (key != 0) {
                heldFrames = 0;
                handleKey(key);
            } else if (pressedKey != 0 && pressedKey == heldKey && ++heldFrames > 6) {
                handleKey(heldKey);
            }
            frame();
        }
    }

    /**
     * Draws a frame and waits for the next one
     */
    private void frame() {
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
    }

    protected void keyPressed(int keyCode) {
        pressedKey = keyCode;
        nextKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        pressedKey = 0;
    }

    /**
     * Passes a key to the list and runs the command it returns
     */
    final void handleKey(int key) {
        int depth = menuDepth;
        short cursor = list.cursor;
        String command = "";
        heldKey = 0;
        if (key == -6) {
            command = list.select();
        } else if (key == -7) {
            command = list.back();
        } else {
            int action = getGameAction(key);
            if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
                heldKey = key;
            }
            if (action == UP) {
                list.moveUp();
            } else if (action == DOWN) {
                list.moveDown();
            } else if (action == LEFT) {
                list.moveLeft();
            } else if (action == RIGHT) {
                list.moveRight();
            } else if (action == FIRE) {
                command = list.select();
            }
        }
        if (command.equals("open_my_interface_select")) {
            if (menuDepth > depth) {
                savedCursors[depth] = cursor;
            }
            openMenu(menuDepth < depth);
        }
        saveSettings();
    }

    /**
     * Opens the screen for menuStack and menuDepth: a selection list, the end of the program
     * above the root, else the menu; restore puts the cursor where it was at this depth
     */
    final void openMenu(boolean restore) {
        if (menuDepth < 0) {
            running = false;
            midlet.notifyDestroyed();
            return;
        }
        state = 3;
        // The list being built ends the building state and asks for a frame before it is stored.
        list = null;
        if (selectMode != 0) {
            list = new MenuList(false, selectTitle, this);
            return;
        }
        String title = menuTitles[menuDepth];
        if (title.equals("31")) {
            title = texts[7][optionEnabled ? 1 : 0];
        } else if (title.equals("32") || title.equals("33") || title.equals("34")) {
            title = texts[4][title.charAt(1) - '2'];
        }
        list = new MenuList(menuDepth == 0 || menuData[menuStack[menuDepth]].length >= 3, title, this);
        if (restore) {
            list.cursor = savedCursors[menuDepth];
            list.scrollToCursor();
        }
    }

    protected void paint(Graphics g) {
        MenuList shown = list;
        if (shown != null && !isActive(3)) {
            shown.paint(g);
        }
        if (question != null) {
            int padding = getPadding();
            int line = font.getHeight();
            int height = question.length * line + padding * 2;
            drawFrame(g, 61, padding, screenWidth - padding * 2, screenHeight >> 1, height, layout, images, 0, 0,
                    screenWidth, screenHeight);
            for (int i = 0; i < question.length; i++) {
                font.drawString(g, question[i], screenWidth >> 1, (screenHeight - height >> 1) + padding + i * line,
                        Graphics.TOP | Graphics.HCENTER);
            }
            int width = screenWidth / 3;
            drawFrame(g, 7, 0, width, screenHeight, 0, layout, images, 0, 0, screenWidth, screenHeight);
            drawFrame(g, 9, screenWidth - width, width, screenHeight, 0, layout, images, 0, 0, screenWidth, screenHeight);
            font.drawString(g, texts[1][0], width >> 1, screenHeight - padding, Graphics.BOTTOM | Graphics.HCENTER);
            font.drawString(g, texts[1][2], screenWidth - (width >> 1), screenHeight - padding, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Asks the question texts[id / 10][id % 10] and waits on the key thread for the answer: the
     * left soft key is yes, the right soft key no, FIRE gives defaultYes
     */
    final boolean confirm(int id, boolean defaultYes) {
        question = Resources.loader.wrap(texts[id / 10][id % 10], font, screenWidth - getPadding() * 4, true);
        int answer = 0;
        while (answer == 0) {
            int key = nextKey;
            nextKey = 0;
            if (key == -6) {
                answer = 1;
            } else if (key == -7) {
                answer = -1;
            } else if (key != 0 && getGameAction(key) == FIRE) {
                answer = defaultYes ? 1 : -1;
            }
            frame();
        }
        question = null;
        return answer > 0;
    }

    final boolean isActive(int s) {
        return state == s;
    }

    /**
     * Ends the building state when done is set
     */
    final void restoreState(boolean done) {
        if (done) {
            state = 0;
        }
    }

    /**
     * Asks for the next frame
     */
    final void resume() {
        repaint();
    }

    final void collectGarbage() {
        System.gc();
    }

    /**
     * A record is shown when it opens something: children, the saved texts, a settings entry or
     * a content file that exists
     */
    final boolean isMenuVisible(int i) {
        String title = menuData[i][1];
        return menuData[i].length >= 3 || menuData[i][0].equals("51")
                || title.length() == 2 && title.charAt(0) == '3' && title.charAt(1) >= '1' && title.charAt(1) <= '4'
                || Resources.loader.getSize(menuData[i][0] + ".png") > 0;
    }

    /**
     * Asks whether the extras stay; no hides their entry
     */
    final boolean toggleExtra() {
        if (confirm(26, true)) {
            return true;
        }
        extraEnabled = false;
        list.loadItems(false);
        return false;
    }

    private void loadSettings() {
        String[] records = readStore(STORES[0]);
        storedSettings = records.length > 0 ? Integer.parseInt(records[0]) : 2;
        optionEnabled = (storedSettings & 1) != 0;
        extraEnabled = (storedSettings & 2) != 0;
    }

    /**
     * Stores the settings when they differ from the stored ones
     */
    final void saveSettings() {
        int settings = (optionEnabled ? 1 : 0) | (extraEnabled ? 2 : 0);
        if (settings != storedSettings) {
            writeStore(STORES[0], new String[] {String.valueOf(settings)});
            storedSettings = settings;
        }
    }

    /**
     * Deletes the record stores from the first one given
     */
    final void resetData(int first) {
        for (int i = first; i < STORES.length; i++) {
            try {
                RecordStore.deleteRecordStore(STORES[i]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads what is stored, the defaults after a reset, and reopens the root
     */
    final void applyReset() {
        loadSettings();
        externalData = readStore(STORES[1]);
        selectMode = 0;
        menuDepth = 0;
        openMenu(false);
    }

    /**
     * The records of a store as UTF-8 texts, none when the store is missing
     */
    static String[] readStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            String[] records = new String[store.getNumRecords()];
            for (int i = 0; i < records.length; i++) {
                records[i] = new String(store.getRecord(i + 1), "UTF-8");
            }
            store.closeRecordStore();
            return records;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Replaces the records of a store by the texts
     */
    static void writeStore(String name, String[] records) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < records.length; i++) {
                byte[] data = records[i].getBytes("UTF-8");
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Items of a "51" list: the saved texts, or one line saying there are none
     */
    final String[] getExternalItems() {
        if (externalData.length == 0) {
            return new String[] {texts[3][3]};
        }
        return savedTexts(0);
    }

    /**
     * The saved texts in a new array, with room for more entries after them
     */
    private String[] savedTexts(int more) {
        String[] items = new String[externalData.length + more];
        System.arraycopy(externalData, 0, items, 0, externalData.length);
        return items;
    }

    /**
     * Keeps a text for saving and starts the selection list on its new entry
     */
    final void openSelection(String text) {
        keptText = text;
        selectTitle = texts[3][2];
        selectedIndex = externalData.length;
    }

    /**
     * Items of the selection list: the saved texts and a last entry for a new one
     */
    final String[] getSelectItems(int mode) {
        String[] items = savedTexts(1);
        items[externalData.length] = texts[3][4];
        return items;
    }

    /**
     * Select saves the kept text at the index and returns false so the list reloads; back ends
     * the selection, reopens the list the user came from and returns true
     */
    final boolean handleSelectItem(int index, boolean select) {
        if (!select) {
            selectMode = 0;
            openMenu(true);
            return true;
        }
        if (index >= externalData.length) {
            externalData = savedTexts(1);
            index = externalData.length - 1;
        }
        externalData[index] = keptText;
        writeStore(STORES[1], externalData);
        selectedIndex = index;
        return false;
    }

    /**
     * The mark for the row of the text just saved, null for other rows
     */
    final Image getMarkIcon(Image image, int row) {
        return row == selectedIndex && row < externalData.length ? image : null;
    }

    /**
     * Select is off while the list is an empty list of saved texts
     */
    final boolean isSelectEnabled() {
        MenuList shown = list;
        return shown == null || !shown.emptyList;
    }

    /**
     * Shows the registration text on a screen with a back command
     */
    final void showRegistration() {
        Form form = new Form(texts[3][0]);
        form.append(texts[3][1]);
        form.addCommand(new Command(texts[1][1], Command.BACK, 1));
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(midlet).setCurrent(this);
    }

    final int getPadding() {
        return 3;
    }

    final short getScrollBarWidth() {
        return 4;
    }

    final void drawBackground(int kind, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(1712696);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a box; height 0 takes the layout's height for the kind. Rows (60, 62) and the title
     * box (61) are centred on y, the soft-key boxes (7, 9) stand on y, the list frame (5) hangs
     * from it.
     */
    final void drawFrame(Graphics g, int kind, int x, int width, int y, int height, short[][] layout, Image[] images,
            int clipX, int clipY, int clipWidth, int clipHeight) {
        if (height == 0) {
            height = layout[3][kind];
        }
        if (kind >= 60) {
            y -= height >> 1;
        } else if (kind == 7 || kind == 9) {
            y -= height;
        }
        boolean selected = kind == 61 || kind == 62;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(selected ? 5909064 : kind == 5 ? 2371660 : 3029592);
        g.fillRect(x, y, width, height);
        g.setColor(selected ? 16259665 : 4872832);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Draws an image; the anchor is in keypad order (5 centre, 7 bottom left, 9 bottom right),
     * and fullClip first opens the clip to the whole screen
     */
    final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean fullClip) {
        if (fullClip) {
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        g.drawImage(image, x, y, HORIZONTAL[(anchor - 1) % 3] | VERTICAL[(anchor - 1) / 3]);
    }

    /**
     * Draws a sprite of the layout's size; 37, the link pointer, points left at x and stands on y
     */
    final void drawSprite(Graphics g, int id, int x, int y, short[][] layout, Image[] images, int anchor) {
        int width = layout[2][id];
        int height = layout[3][id];
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16259665);
        g.fillTriangle(x + 2, y - (height >> 1), x + 2 + width, y - height, x + 2 + width, y);
    }

    /**
     * Draws the scroll bar's track and, when shown, its thumb of thumbHeight at thumbPos
     */
    final void drawScrollBar(boolean shown, short x, short y, short height, short thumbPos, Graphics g, int thumbHeight) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3029592);
        g.fillRect(x, y, getScrollBarWidth(), height);
        if (shown) {
            g.setColor(16259665);
            g.fillRect(x, y + thumbPos, getScrollBarWidth(), thumbHeight);
        }
    }

    static boolean isTranslucencySupported() {
        return true;
    }

    /**
     * Fills the part of a rectangle inside the clip with a colour of the given alpha (0 to 255);
     * the emulator's drawRGB does not clip
     */
    static void fillTranslucent(Graphics g, int x, int y, int width, int height, int rgb, int alpha) {
        int left = Math.max(x, g.getClipX());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right <= left) {
            return;
        }
        int[] row = new int[right - left];
        for (int i = 0; i < row.length; i++) {
            row[i] = alpha << 24 | rgb & 16777215;
        }
        for (int line = Math.max(y, g.getClipY()); line < bottom; line++) {
            g.drawRGB(row, 0, row.length, left, line, row.length, 1, true);
        }
    }

    /**
     * Lines of a centred block, trimmed
     */
    static String[] alignLines(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
        }
        return lines;
    }

    /**
     * Cuts a text to a width in the list font, with "..." at the end when ellipsis is set
     */
    final String truncate(String text, boolean ellipsis, int width) {
        if (font.stringWidth(text) <= width) {
            return text;
        }
        String end = ellipsis ? "..." : "";
        int n = text.length();
        while (n > 0 && font.stringWidth(text.substring(0, n) + end) > width) {
            n--;
        }
        return text.substring(0, n) + end;
    }

    /**
     * A soft-key label cut to the width of its box
     */
    final String formatLabel(String text) {
        return truncate(text, true, (screenWidth >> 1) - getPadding() * 4);
    }

    /**
     * The left soft key's label, in capitals as the key that acts
     */
    final String decorateLabel(String label) {
        return label.toUpperCase();
    }
}
