import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The list's font. No glyph image exists, so it draws with the device's font.
 */
public final class BitmapFont {

    /** Colour of the glyphs */
    static final int COLOR = 16777215;

    /** Amount of space below each line */
    int spacing;

    private Font font;

    public BitmapFont(Font font, int spacing) {
        this.font = font;
        this.spacing = spacing;
    }

    /**
     * Height of a line, spacing included
     */
    public int getHeight() {
        return font.getHeight() + spacing;
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(COLOR);
        g.drawString(text, x, y, anchor);
    }

    public void drawSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(COLOR);
        g.drawSubstring(text, offset, length, x, y, anchor);
    }
}
