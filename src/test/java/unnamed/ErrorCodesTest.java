package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The error and failure codes that the client treats each in its own way. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ErrorCodesTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
        connectIcq();
    }

    @Test
    public void a_err1LogsInAgainAndReconnectsTheAccounts() throws Exception {
        gatewaySends("Err code(1) desc(Session lost.)");
        // The first Login came from connectIcq in start, so a count of 2 means Err 1 logged in
        // again.
        await("the second login", () -> gatewayCount("<< \\[.*\\] Login tr\\(I\\)") == 2);
        await("ICQ connected again", () -> IMLoader.getAccountManager().isConnected('I'));
    }

    @Test
    public void b_err30RegistersTheInstallationAgain() throws Exception {
        // The old id is kept so the wait can tell that a new one was issued.
        String install = Checksum.getInstance().getInstallId();
        gatewaySends("Err code(30) desc(Unknown installation.)");
        await("a new installation", () -> Checksum.getInstance().getInstallId().length() > 0
            && !install.equals(Checksum.getInstance().getInstallId()));
    }

    @Test
    public void c_err35IsIgnoredAndOtherCodesShowTheirText() throws Exception {
        gatewaySends("Err code(35) desc(Not shown.)");
        gatewaySends("Err code(7) desc(Shown.)");
        // Err 35 shows nothing, so the first alert to dismiss is the one for code 7.
        assertEquals("Shown.", dismiss());
    }

    @Test
    public void d_failuresOfOneAccount() throws Exception {
        connect("ICQ");
        gatewaySends("Fail tr(I) code(14) rsn(Down for maintenance.)");
        MessageScreen info = screen(MessageScreen.class);
        // Fail 14 shows its reason on an info screen instead of in an alert.
        assertEquals(Strings.infoTitle, field(info, "title"));
        choose("OK");
        gatewaySends("Fail tr(I) code(4) rsn(Not shown.)");
        // Fail 4 shows the account error naming the account, not its reason, and leaves the
        // account disconnected.
        assertEquals(Strings.format(Strings.ACCOUNT_ERROR, "ICQ"), dismiss());
        assertFalse(IMLoader.getAccountManager().isConnected('I'));
    }

    @Test
    public void e_err10EndsTheSessionWithTheFatalForm() throws Exception {
        connect("ICQ");
        gatewaySends("Err code(10) desc(This account is blocked.)");
        // Err 10 puts the description in the first item of the fatal form.
        MessageForm fatal = screen(MessageForm.class);
        assertEquals("This account is blocked.", ((StringItem) fatal.get(0)).getText());
        assertFalse(IMLoader.getAccountManager().isConnected('I'));
    }

    @Test
    public void f_fail5EndsTheConnectionAndCloseExits() throws Exception {
        gatewaySends("Fail code(5) rsn(The server is shutting down.)");
        // A Fail with no account puts its reason in the ticker; this test ends the program, so it
        // has to run last.
        await("the ticker form", () -> current() instanceof MessageForm && ((MessageForm) current()).getTicker() != null);
        MessageForm fatal = (MessageForm) current();
        assertEquals("The server is shutting down.", fatal.getTicker().getString());
        assertTrue(((StringItem) fatal.get(0)).getText().startsWith(Strings.DISCONNECTED_TEXT));
        choose(Strings.CLOSE);
        await("the program to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != IMLoader.getInstance());
    }
}
