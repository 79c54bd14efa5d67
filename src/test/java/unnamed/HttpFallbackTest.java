package unnamed;

import static org.junit.Assert.assertTrue;

import core.IMLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/** J12: when the socket gate can't be reached, the session falls back to HTTP. */
public class HttpFallbackTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        // The socket gate URL points at a port where nothing is listening, so the session has to
        // fall back to HTTP.
        startMidlet(jadWith("GATE-SOCK-URL", "socket://127.0.0.1:30099"));
    }

    @Test
    public void theSessionGoesOnOverHttp() throws Exception {
        accounts();
        // The HTTP client is in place before any account connects.
        assertTrue(IMLoader.getAccountManager().getConnection() instanceof HttpGateClient);
        connectIcq();
        HttpTest.connectsAndChats();
    }
}
