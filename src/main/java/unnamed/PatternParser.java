package unnamed;

/*
 * Protocol line format: COMMAND arg1(value1) arg2(value2) ...
 */

public final class PatternParser {

    /**
     * Any malformed input makes parse throw a RuntimeException carrying the input and the failing
     * position.
     */
    public PatternParser(String input, MessageParams handler) {
        this.input = input;
        this.handler = handler;
        n = 0;
    }

    /**
     * The command is the leading letters, then parameters name(value) separated by spaces. "Msg
     * to(bob) text(a\)b)" gives command Msg with to=bob and text=a)b.
     */
    public final void parse() {
        handler.setCommand(readAlpha());
        skipSpaces();
        while (!atEnd()) {
            String param = readParamName();
            expect('(');
            String value = readArgument();
            expect(')');
            handler.putParam(param, value);
            skipSpaces();
        }
    }

    private void expect(char ch) {
        // Callers check for end of input first; charAt past the end throws.
        if (input.charAt(n) == ch) {
            ++n;
        } else {
            throw new RuntimeException(new StringBuffer().append(input).append("; n=").append(n).toString());
        }
    }

    private String readArgument() {
        String arg = "";
        if (atEnd()) {
            throw new RuntimeException(new StringBuffer().append(input).append("; n=").append(n).toString());
        }
        // An empty value "()" is allowed. A value running to the end without ')' throws.
        while (input.charAt(n) != ')') {
            char ch = input.charAt(n);
            // Accepted escapes are \n, \r, \(, \), \\ and \l, which gives '|'. Any other escaped
            // character throws.
            if (ch == '\\') {
                ++n;
                if (atEnd()) {
                    throw new RuntimeException(new StringBuffer().append(input).append("; n=").append(n).toString());
                }
                char next = input.charAt(n);
                switch (next) {
                    case 'n':
                        arg = new StringBuffer().append(arg).append('\n').toString();
                        break;
                    case 'r':
                        arg = new StringBuffer().append(arg).append('\r').toString();
                        break;
                    case '(':
                    case ')':
                    case '\\':
                        arg = new StringBuffer().append(arg).append(next).toString();
                        break;
                    case 'l':
                        arg = new StringBuffer().append(arg).append('|').toString();
                        break;
                    default:
                        throw new RuntimeException(new StringBuffer().append(input).append("; n=").append(n).toString());
                }
            } else {
                arg = new StringBuffer().append(arg).append(ch).toString();
            }
            ++n;
            if (atEnd()) {
                throw new RuntimeException(new StringBuffer().append(input).append("; n=").append(n).toString());
            }
        }
        return arg;
    }

    private void skipSpaces() {
        // Zero spaces are allowed only at end of input, so "a(1)b(2)" is rejected.
        if (atEnd() || isSpace(input.charAt(n))) {
            while (!atEnd() && isSpace(input.charAt(n))) {
                ++n;
            }
        } else {
            throw new RuntimeException(new StringBuffer().append(input).append("; n=").append(n).toString());
        }
    }

    /**
     * Stops at the first non-letter and may return an empty command. "Nop back(true)" yields Nop.
     */
    private String readAlpha() {
        int start = n;
        while (!atEnd() && isLetter(input.charAt(n))) {
            ++n;
        }
        return input.substring(start, n);
    }

    // Reads letters up to the opening parenthesis of a parameter
    private String readParamName() {
        int start = n;
        // The name may be empty when '(' comes first. Any non-letter before '(' throws.
        while (input.charAt(n) != '(') {
            if (!isLetter(input.charAt(n))) {
                System.out.println(n);
                throw new RuntimeException(new StringBuffer().append(input).append("; n=").append(n).toString());
            }
            ++n;
            if (atEnd()) {
                throw new RuntimeException(new StringBuffer().append(input).append("; n=").append(n).toString());
            }
        }
        return input.substring(start, n);
    }

    private static boolean isLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    private static boolean isSpace(char ch) {
        // Only the ASCII space counts; tabs are rejected.
        return ch == ' ';
    }

    private boolean atEnd() {
        return n >= input.length();
    }
    private String input = null;
    private MessageParams handler = null;
    private int n = 0;
}
