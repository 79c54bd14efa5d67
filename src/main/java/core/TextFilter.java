package core;

/** Turns the text that the gateway relays from a network into plain text for the screen. */
public final class TextFilter {

    private static final String[] ENTITIES = {"&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'", "&nbsp;", " ", "&amp;", "&"};

    /** Drops markup tags such as <b> or </font> and decodes the common character entities. */
    public static String filterLine(String line) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < line.length()) {
            char ch = line.charAt(i);
            int end = line.indexOf('>', i);
            // A tag needs a letter or '/' after '<' and a later '>'; "a < b" and "<>" stay as they
            // are.
            if (ch == '<' && end > i + 1 && isTagStart(line.charAt(i + 1))) {
                i = end + 1;
                continue;
            }
            if (ch == '&') {
                int k = 0;
                // Even places hold entities, the next place their text; an unknown entity such as
                // "&copy;" is kept.
                while (k < ENTITIES.length && !line.startsWith(ENTITIES[k], i)) {
                    k += 2;
                }
                if (k < ENTITIES.length) {
                    // Decoded text is not read again: "&amp;lt;" becomes "&lt;".
                    sb.append(ENTITIES[k + 1]);
                    i += ENTITIES[k].length();
                    continue;
                }
            }
            sb.append(ch);
            i++;
        }
        return sb.toString();
    }

    private static boolean isTagStart(char ch) {
        return ch == '/' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }
}
