package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J15: server notices: a redirect, an error text, OAuth, and the update offer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoticesTest extends MidletCase {

    /**
     * The tests run in name order on one gateway and one MIDlet, each starting from the state the
     * previous one left. d_ ends the program, so it must stay last.
     */
    @BeforeClass
    public static void start() throws Exception {
        // The gateway redirects sessions to port 30001 and offers version 9.9 with this update
        // URL.
        startGateway("--redirect-port", "30001", "--version", "9.9", "--update-url", "http://127.0.0.1/update");
        startMidlet();
    }

    @Test
    public void a_aRedirectMovesTheSessionAndItsAccountsToTheOtherGate() throws Exception {
        // The redirect comes at the start of the session, so the gate host is already port 30001
        // before any account connects.
        awaitGateway(">> \\[.*\\] Rdr ip\\(127.0.0.1\\) port\\(30001\\)");
        accounts();
        assertEquals("socket://127.0.0.1:30001", IMLoader.getAccountManager().getConnection().getGateHost());
        connectIcq();

        gatewaySends("Rdr ip(127.0.0.1) port(30001)");
        // Two Logins in the whole log: the first one and the one after the redirect. No Logout
        // means the account moved without being logged out.
        await("ICQ to log in again on the new gate", () -> gatewayCount("<< \\[.*\\] Login tr\\(I\\)") == 2
            && IMLoader.getAccountManager().isConnected('I'));
        assertEquals(0, gatewayCount("<< \\[.*\\] Logout"));
    }

    @Test
    public void b_anErrorShowsItsText() throws Exception {
        gatewaySends("Err code(5) desc(Something went wrong.)");
        assertEquals("Something went wrong.", dismiss());
    }

    @Test
    public void c_oauthShowsTheHintOpensTheUrlAndKeepsTheTokens() {
        // No password is given; this account is validated through the page opened below.
        editAccount("Twitter", "alice", null);
        select(accounts(), "Twitter");
        choose(Strings.CMD_START);
        assertTrue(dismiss().startsWith("Account details will require validation on official Twitter page."));
        // The URL carries the transport and the login of the account.
        await("the validation page", () -> platformRequests.contains("http://127.0.0.1:80/oauth?tr=T&lgn=alice"));
        await("Twitter connected", () -> IMLoader.getAccountManager().isConnected('T'));
        String token = (String) Checksum.getInstance().getAccountProperties('T').get("accessToken");
        assertTrue(token != null && token.length() > 0);

        select(accounts(), "Twitter");
        choose(Strings.CMD_DISCONNECT);
        screen(ContactList.class);
        choose(Strings.BACK);
        screen(AccountListScreen.class);
        connect("Twitter");
        // On the second connect, the stored access token goes into Login. Goto appears only once
        // in the whole log, so the validation page opens only the first time.
        awaitGateway("<< \\[.*\\] Login tr\\(T\\) lgn\\(alice\\) status\\(ONL\\) .*accessToken\\(" + token + "\\) accessTokenSecret\\(\\w+\\)");
        assertEquals(1, gatewayCount(">> \\[.*\\] Goto tr\\(T\\)"));
    }

    @Test
    public void d_theUpdateOfferShowsOnlyOnItsPlatform() throws Exception {
        // The gateway offers the update at session start. With the platform type as the program
        // starts, the offer shows no screen.
        awaitGateway(">> \\[.*\\] UpdAvail ulevel\\(2\\) uversion\\(9.9\\)");
        assertTrue("no offer on this platform", current() instanceof AccountListScreen);
        // With platformType 2, the offer is shown.
        IMLoader.getInstance().platformType = 2;
        gatewaySends("UpdAvail ulevel(2) uversion(9.9) uurl(http://127.0.0.1/update) unotes(Bug fixes.)");
        Form offer = screen(Form.class);
        assertEquals("New version of IM+ available!", offer.getTitle());
        // Item 2 holds the notes, which end in a newline.
        assertEquals("Bug fixes.\n", ((StringItem) offer.get(2)).getText());
        choose("Update");
        await("the update page", () -> platformRequests.contains("http://127.0.0.1/update"));
        // Choosing Update opens the page and ends the program.
        await("the program to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != IMLoader.getInstance());
    }
}
