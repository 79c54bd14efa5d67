package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J3: connecting and disconnecting accounts, one or all, at start, and with a wrong password. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectTest extends MidletCase {

    /**
     * The tests build on one another: a sets up ICQ for b and c, and c sets up Jabber for d and e.
     */
    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
    }

    @Test
    public void a_connectAllIsOfferedOnlyWhenAnAccountIsSetUp() {
        select(accounts(), "ICQ");
        // With no account set up, Connect All is left out of the menu.
        assertFalse(labels().contains(Strings.CMD_CONNECT_ALL));
        editAccount("ICQ", "111111", "secret");
        select(accounts(), "ICQ");
        assertTrue(labels().contains(Strings.CMD_CONNECT_ALL));
    }

    @Test
    public void b_connectsAndDisconnectsOneAccount() {
        connectIcq();
        awaitGateway("<< \\[.*\\] Login tr\\(I\\) lgn\\(111111\\) pwd\\(secret\\) status\\(ONL\\)");
        // In these checks status icon 1 is the online icon and 6 the offline one.
        await("the online icon", () -> statusImage("ICQ") == IconCache.getStatusIcon((byte) 1));
        await("Contacts and Disconnect", () -> labels().contains(Strings.CMD_CONTACTS) && labels().contains(Strings.CMD_DISCONNECT));

        select(accounts(), "ICQ");
        choose(Strings.CMD_DISCONNECT);
        awaitGateway("<< \\[.*\\] Logout tr\\(I\\)");
        await("the offline icon, without Contacts", () -> statusImage("ICQ") == IconCache.getStatusIcon((byte) 6)
            && !labels().contains(Strings.CMD_CONTACTS));
    }

    @Test
    public void c_connectsAndDisconnectsAll() {
        editAccount("Jabber", "alice", "pw");
        screen(AccountListScreen.class);
        choose(Strings.CMD_CONNECT_ALL);
        // Connect All first shows an alert, whose text dismiss returns.
        assertEquals(Strings.CONNECTING_ALL, dismiss());
        await("both accounts online", () -> statusImage("ICQ") == IconCache.getStatusIcon((byte) 1)
            && statusImage("Jabber") == IconCache.getStatusIcon((byte) 1));
        // Once every account is online, Connect All leaves the menu.
        await("nothing left to connect", () -> !labels().contains(Strings.CMD_CONNECT_ALL));

        choose(Strings.CMD_DISCONNECT_ALL);
        assertEquals(Strings.DISCONNECTING_ALL, dismiss());
        awaitGateway("<< \\[.*\\] Logout tr\\(J\\)");
        await("both accounts offline", () -> statusImage("ICQ") == IconCache.getStatusIcon((byte) 6)
            && statusImage("Jabber") == IconCache.getStatusIcon((byte) 6));
    }

    @Test
    public void d_aWrongPasswordShowsTheErrorAndTheRowGoesOffline() {
        editAccount("Jabber", "alice", "wrong");
        select(accounts(), "Jabber");
        choose(Strings.CMD_START);
        String error = dismiss();
        assertTrue(error, error.indexOf("Jabber: login failed.") >= 0);
        assertSame(IconCache.getStatusIcon((byte) 6), statusImage("Jabber"));
    }

    @Test
    public void e_accountsSetToConnectAtStartConnectByThemselves() throws Exception {
        editAccount("Jabber", "alice", "pw");
        // The check is looked up by name after the restart, so renaming icqAndJabberAreOnline
        // breaks this call.
        restartAndCheck(ConnectTest.class, "icqAndJabberAreOnline");
    }

    /**
     * Must stay static and keep the name passed to restartAndCheck.
     */
    static void icqAndJabberAreOnline() {
        await("both accounts online", () -> statusImage("ICQ") == IconCache.getStatusIcon((byte) 1)
            && statusImage("Jabber") == IconCache.getStatusIcon((byte) 1));
    }
}
