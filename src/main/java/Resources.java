import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Resources {

    /** The one loader of the program */
    static Resources loader = new Resources();

    /**
     * Loads an image, null when it is missing
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a whole resource, null when it is missing
     */
    private byte[] read(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            in.close();
            return data.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Number of bytes of a resource, 0 when it is missing
     */
    public int getSize(String name) {
        byte[] data = read(name);
        return data == null ? 0 : data.length;
    }

    /**
     * The resource as UTF-8 text, empty when it is missing
     */
    public String readText(String name) {
        byte[] data = read(name);
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    /**
     * Word-wraps a text to a width in pixels. '\r' starts a new line and a '\n' after it is
     * skipped; a line that is a tag, such as "<i0502>" or "<>", is kept whole.
     */
    public String[] wrap(String text, BitmapFont font, int width, boolean trim) {
        Vector lines = new Vector();
        int start = 0;
        do {
            int end = text.indexOf('\r', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (start < text.length() && text.charAt(start) == '\n') {
                start++;
            }
            if (trim) {
                line = line.trim();
            }
            if (!line.startsWith("<") || !line.endsWith(">")) {
                while (font.stringWidth(line) > width) {
                    int cut = 1;
                    while (font.stringWidth(line.substring(0, cut + 1)) <= width) {
                        cut++;
                    }
                    // Breaks at the last space that fits, or inside the word when none does.
                    int space = line.lastIndexOf(' ', cut);
                    if (space > 0) {
                        cut = space;
                    }
                    lines.addElement(trim ? line.substring(0, cut).trim() : line.substring(0, cut));
                    line = trim ? line.substring(cut).trim() : line.substring(cut);
                }
            }
            lines.addElement(line);
        } while (start < text.length());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
