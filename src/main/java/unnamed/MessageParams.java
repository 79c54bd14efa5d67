package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/** One line of the gateway protocol: its command and its named values. */
public final class MessageParams {

    private String command = "";
    /**
     * A name put twice keeps the last value.
     */
    private final Hashtable params = new Hashtable();

    public MessageParams(String line) {
        new PatternParser(line, this).parse();
    }

    public final void setCommand(String command) {
        this.command = command;
    }

    public final void putParam(String name, String value) {
        params.put(name, value);
    }

    public final String getCommand() {
        return command;
    }

    public final boolean has(String name) {
        return params.containsKey(name);
    }

    public final String getString(String name) {
        return (String) params.get(name);
    }

    public final int getInt(String name) {
        String value = getString(name);
        // A missing name reads as 0; a value that is not a number throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public final char getTransport() {
        String tr = getString("tr");
        // Only the first character of tr counts; '\0' means it is absent or empty.
        return tr == null || tr.length() == 0 ? '\0' : tr.charAt(0);
    }

    public final String getId() {
        return getString("id");
    }

    public final String getLogin() {
        return getString("lgn");
    }

    public final String getNick() {
        return getString("nick");
    }

    public final String getStatus() {
        return getString("status");
    }

    public final String getCleHash() {
        return getString("cleHash");
    }

    public final byte getCode() {
        // -1 means no code; values beyond the byte range wrap, so code(300) reads as 44.
        return has("code") ? (byte) getInt("code") : (byte) -1;
    }

    public final String getDesc() {
        return getString("desc");
    }

    public final String getExtOpts() {
        return getString("extOpts");
    }

    public final String getHash() {
        return getString("hash");
    }

    public final String getInst() {
        return getString("inst");
    }

    public final int getSize() {
        return getInt("size");
    }

    public final String getText() {
        return getString("text");
    }

    /** The time of a message in milliseconds; the current time when the line has none. */
    public final String getTime() {
        // The fallback is taken anew on each call, so two calls can return different times.
        return has("time") ? getString("time") : String.valueOf(System.currentTimeMillis());
    }

    public final boolean isEnd() {
        // Only "true" or "1" end; any other value, or none, does not.
        return "true".equals(getString("end")) || "1".equals(getString("end"));
    }

    /** Writes a value so that PatternParser reads it back unchanged. */
    public static String escape(String value) {
        StringBuffer sb = new StringBuffer();
        // A null value gives an empty string.
        for (int i = 0; value != null && i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\n') {
                sb.append("\\n");
            } else if (ch == '\r') {
                sb.append("\\r");
            } else if (ch == '|') {
                // A bar becomes "\l", not a backslash and a bar. Parentheses and backslashes get a
                // leading backslash, so "a(b)" becomes "a\(b\)".
                sb.append("\\l");
            } else {
                if (ch == '(' || ch == ')' || ch == '\\') {
                    sb.append('\\');
                }
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** Splits a URL query such as a=1&b=x%20y into its decoded names and values. */
    public static Hashtable parseQuery(String query) {
        Hashtable result = new Hashtable();
        int start = 0;
        while (query != null && start < query.length()) {
            int end = query.indexOf('&', start);
            if (end < 0) {
                end = query.length();
            }
            String pair = query.substring(start, end);
            int eq = pair.indexOf('=');
            // A pair that starts with '=' has an empty name and is dropped. A pair without '='
            // maps to "". The empty pieces from "&&" are skipped.
            if (eq > 0) {
                result.put(urlDecode(pair.substring(0, eq)), urlDecode(pair.substring(eq + 1)));
            } else if (pair.length() > 0) {
                result.put(urlDecode(pair), "");
            }
            start = end + 1;
        }
        return result;
    }

    private static String urlDecode(String s) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '+') {
                    bytes.write(' ');
                } else if (ch == '%' && i + 2 < s.length()) {
                    try {
                        bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                        i += 2;
                    } catch (NumberFormatException e) {
                        bytes.write(ch);
                    }
                } else {
                    // Plain characters go in as UTF-8, so they join the percent bytes in a single
                    // decode.
                    byte[] b = String.valueOf(ch).getBytes("UTF-8");
                    bytes.write(b, 0, b.length);
                }
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }
}
