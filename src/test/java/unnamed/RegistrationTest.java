package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.UiDriver;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J14: About, and the registration form: the key check, the gateway's refusal, Continue and Close. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest extends MidletCase {

    /**
     * The tests run in name order on one gateway and one MIDlet. c_continueGoesOnUnregistered runs
     * before c_continueThenAKeyStaysUnregistered because G sorts before T, and d_ runs last
     * because it ends the program.
     */
    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
        accounts();
    }

    static void enterKey(String key) {
        RegistrationForm form = screen(RegistrationForm.class);
        onUi(() -> {
            // Writes the key into every text field of the form.
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item instanceof TextField) {
                    ((TextField) item).setString(key);
                }
            }
        });
        choose(Strings.OK);
    }

    /** Waits for the message screen, checks its text and leaves it with OK. */
    static void message(String text) {
        String shown = "";
        for (Object line : (Vector) field(screen(MessageScreen.class), "lines")) {
            shown += line;
        }
        // The lines are joined with no separator and trimmed before comparing.
        assertEquals(text, shown.trim());
        choose("OK");
    }

    @Test
    public void a_aboutShowsTheNameVersionAndVendor() {
        choose(Strings.CMD_ABOUT);
        String about = dismiss();
        assertTrue(about, about.startsWith("IM+ for Java \nv.1.0.0. ") && about.endsWith("\u00A9 IM+ Project 2026"));
    }

    @Test
    public void b_theKeyIsCheckedAndTheGatewaysRefusalShown() throws Exception {
        // This error brings up the registration form, which enterKey waits for.
        gatewaySends("Err code(29) desc(Please register this copy.)");
        assertEquals("Please register this copy.", dismiss());
        // Ten digits, and a key containing dashes, are both refused with INVALID_KEY.
        enterKey("1234567890");
        message(Strings.INVALID_KEY);
        enterKey("abcde-12345-xyz");
        message(Strings.INVALID_KEY);
        enterKey("ABCDE12345FGHIJ");
        // The key goes out with its first letter in lower case: ABCDE12345FGHIJ is sent as
        // aBCDE12345FGHIJ.
        awaitGateway("<< \\[.*\\] AskGateOpt key\\(aBCDE12345FGHIJ\\) prtcl\\(320\\)");
        assertTrue(dismiss().startsWith("The registration key was not accepted."));
        assertFalse(Checksum.getInstance().isRegistered());
    }

    @Test
    public void c_continueGoesOnUnregistered() {
        // Continue must change the installation id, so the old one is kept for comparison.
        String install = Checksum.getInstance().getInstallId();
        choose(Strings.CONTINUE);
        awaitGateway("<< \\[.*\\] AskGateOpt prtcl\\(320\\)");
        await("the new installation", () -> !install.equals(Checksum.getInstance().getInstallId()));
        screen(AccountListScreen.class);
        assertFalse(Checksum.getInstance().isRegistered());
        // verify checks the stored state again, which must still say unregistered.
        Checksum.verify();
        assertFalse(Checksum.getInstance().isRegistered());
    }

    /** Continue and a key sent before the gateway's answers come: its Id answers Continue, its Err 22 the key. */
    @Test
    public void c_continueThenAKeyStaysUnregistered() throws Exception {
        gatewaySends("Err code(33) desc(Please register this copy.)");
        assertEquals("Please register this copy.", dismiss());
        RegistrationForm form = screen(RegistrationForm.class);
        // Both commands run in one event-thread action, so the key is sent before the gateway has
        // answered Continue. Field 3 takes the key.
        onUi(() -> {
            ((TextField) form.get(3)).setString("ABCDE12345FGHIJ");
            UiDriver.choose(form, UiDriver.command(form, Strings.CONTINUE));
            UiDriver.choose(form, UiDriver.command(form, Strings.OK));
        });
        assertTrue(dismiss().startsWith("The registration key was not accepted."));
        screen(RegistrationForm.class);
        assertFalse(Checksum.getInstance().isRegistered());
        Checksum.verify();
        assertFalse(Checksum.getInstance().isRegistered());
        // No key is kept, and a Checksum made through the private constructor also reads as
        // unregistered.
        assertEquals("", Checksum.getInstance().getStoredKey());
        java.lang.reflect.Constructor<Checksum> stored = Checksum.class.getDeclaredConstructor();
        stored.setAccessible(true);
        assertFalse(stored.newInstance().isRegistered());
    }

    @Test
    public void d_closeExits() {
        // Close ends the program, so this test must run last.
        choose(Strings.CLOSE);
        await("the program to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != core.IMLoader.getInstance());
    }
}
