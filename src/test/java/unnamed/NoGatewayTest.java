package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1, start without a gateway: the splash, the accounts screen, then the connection failure. */
public class NoGatewayTest extends MidletCase {

    @Test
    public void withoutGatewayTheAccountsScreenComesAndTheFailureIsShown() throws Exception {
        // No gateway is started, so connecting fails once the accounts screen is up.
        startMidlet();
        await("the connection failure", () -> current() instanceof MessageForm);
        // The failure form's first item starts with CONNECT_FAILED_TEXT.
        assertTrue(((javax.microedition.lcdui.StringItem) ((MessageForm) current()).get(0)).getText()
            .startsWith(Strings.CONNECT_FAILED_TEXT));
    }
}
