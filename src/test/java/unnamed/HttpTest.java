package unnamed;

import static org.junit.Assert.assertTrue;

import core.IMLoader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** J12: with Settings, Connection, HTTP, the session runs over HTTP after the restart, and Exit logs out. */
public class HttpTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
    }

    @Test
    public void afterTheRestartTheSessionRunsOverHttp() throws Exception {
        editAccount("ICQ", "111111", "secret");
        Form form = settings(Strings.MENU_CONNECTION);
        // The second choice selects HTTP.
        onUi(() -> ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true));
        // The change takes effect only after a restart, which the saved note says.
        assertTrue(saveSettings().contains(Strings.RESTART_NOTE));
        // The check is looked up by name after the restart.
        restartAndCheck(HttpTest.class, "connectsAndChatsOverHttp");
    }

    static void connectsAndChatsOverHttp() throws Exception {
        assertTrue(IMLoader.getAccountManager().getConnection() instanceof HttpGateClient);
        Peer bob = connectsAndChats();
        // Cleared so that the wait below sees only lines sent after Exit.
        bob.received.clear();
        // the event thread queues the Logout lines and stops the client before its thread wakes
        Object client = IMLoader.getAccountManager().getConnection();
        onUi(() -> {
            synchronized (client) {
                IMLoader.getInstance().exit(true);
            }
        });
        bob.await("^St tr\\(I\\) id\\(111111\\) status\\(OFL\\)");
    }

    /** Connects ICQ, gets its contacts, and exchanges messages with Bob. */
    static Peer connectsAndChats() throws Exception {
        Peer bob = new Peer('I', "222222", "pw", "ONL");
        await("ICQ connected at start", () -> IMLoader.getAccountManager().isConnected('I'));
        choose(Strings.CMD_CONTACTS);
        ChatCanvas chat = openChat("Bob");
        sendMessage("over http");
        bob.await("^Msg tr\\(I\\) id\\(111111\\) lgn\\(222222\\) text\\(over http\\)");
        bob.send("Msg tr(I) id(111111) text(got it) msgId(1)");
        // the keep-alive poll, every second here, brings what the gateway holds for the session
        long[] lastPoll = {0};
        await("the answer", () -> {
            if (System.currentTimeMillis() - lastPoll[0] > 1000) {
                lastPoll[0] = System.currentTimeMillis();
                // Polls at most once a second, since over HTTP the answer arrives only on a poll.
                IMLoader.getAccountManager().sendKeepAlive();
            }
            return chatText(chat).contains("<Bob>: got it");
        });
        return bob;
    }
}
