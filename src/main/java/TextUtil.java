public final class TextUtil {

    /**
     * First n characters of a text
     */
    public static String head(String text, int n) {
        return text.substring(0, Math.min(n, text.length()));
    }

    /**
     * Turns each run of white space into one space and trims the ends
     */
    public static String normalize(String text) {
        StringBuffer buffer = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
                space = true;
            } else {
                if (space && buffer.length() > 0) {
                    buffer.append(' ');
                }
                space = false;
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
