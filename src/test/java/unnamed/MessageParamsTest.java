package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

/** The rules of the protocol lines: parsing, escaping, the values' defaults, and URL queries. */
public class MessageParamsTest {

    @Test
    public void aLineGivesItsCommandAndItsUnescapedValues() {
        // Runs of spaces after the command are allowed. Inside a value, \( \) \\ \n \r stand for (
        // ) \ newline and CR, and \l stands for '|'.
        MessageParams line = new MessageParams("Msg  tr(I) id(bob) text(a \\(b\\) c\\\\d\\ne\\rf\\lg) end(1)");
        assertEquals("Msg", line.getCommand());
        assertEquals('I', line.getTransport());
        assertEquals("bob", line.getId());
        assertEquals("a (b) c\\d\ne\rf|g", line.getText());
        assertTrue(line.isEnd());
        // A name absent from the line reads as null.
        assertNull(line.getLogin());
    }

    @Test
    public void escapedValuesReadBackUnchanged() {
        String value = "x(1)|y\\z\nw\r";
        // escape must give exactly what the parser undoes, for every character that has an escape.
        assertEquals(value, new MessageParams("St psm(" + MessageParams.escape(value) + ")").getString("psm"));
    }

    @Test
    public void missingValuesHaveTheirDefaults() {
        // An empty desc() reads as "". An absent code reads as -1, an absent int as 0, an absent
        // transport as '\0' and an absent end as false.
        MessageParams line = new MessageParams("Err desc()");
        assertEquals(-1, line.getCode());
        assertEquals("", line.getDesc());
        assertEquals(0, line.getInt("credits"));
        assertEquals('\0', line.getTransport());
        assertFalse(line.isEnd());
        // Without a time value, getTime still gives a string that parses as a long; nothing more
        // is asserted.
        Long.parseLong(line.getTime());
        assertEquals(30, new MessageParams("Err code(30)").getCode());
    }

    @Test
    public void malformedLinesAreRefused() {
        // Refused are an unclosed value, the name t1, the escape \q, two values with no space
        // between them, and a value ending in a lone backslash. Any RuntimeException counts as
        // refusal.
        String[] malformed = {"Msg tr(I", "Msg t1(x)", "Msg text(\\q)", "Msg tr(I)x(1)", "Msg text(a\\"};
        for (String line : malformed) {
            try {
                new MessageParams(line);
                fail("accepted " + line);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void aQueryIsSplitAndDecoded() {
        // '+' and %20 both decode to a space, %C3%A9 is read as UTF-8 into one character, and a
        // key without '=' maps to "".
        Hashtable query = MessageParams.parseQuery("twContactId=Home&twMsgId=5&note=a+b%20c%C3%A9&flag");
        assertEquals("Home", query.get("twContactId"));
        assertEquals("5", query.get("twMsgId"));
        assertEquals("a b c\u00e9", query.get("note"));
        assertEquals("", query.get("flag"));
        // null and an empty query both give an empty table rather than null.
        assertTrue(MessageParams.parseQuery(null).isEmpty());
        assertTrue(MessageParams.parseQuery("").isEmpty());
    }
}
