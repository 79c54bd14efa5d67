package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1, start: the splash, then the accounts screen listing the networks that the gateway offers. */
public class StartTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
    }

    @Test
    public void theAccountsScreenListsTheOfferedNetworks() {
        AccountListScreen accounts = (AccountListScreen) current();
        // The list fills as network lines arrive, so the count is awaited before the titles are
        // read.
        await("the networks", () -> accounts.getItemCount() == 10);
        // Order matters: each title is compared at its index.
        String[] names = {"ICQ", "AIM", "MSN", "Yahoo!", "Jabber", "Google Talk", "Facebook", "Twitter", "VKontakte", "Ya.Online"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], accounts.getItemTitle(i));
        }
        assertNull("the loading indicator is gone", accounts.overlay);
        assertTrue(labels().containsAll(java.util.Arrays.asList(Strings.CMD_START, Strings.CMD_EDIT, Strings.CMD_SETTINGS,
            Strings.CMD_HELP, Strings.CMD_ABOUT, Strings.CMD_EXIT)));
        // The avatar option is awaited rather than checked, since the client sends it on its own.
        awaitGateway("<< \\[.*\\] AvatarOpt on\\(true\\)");
    }
}
