package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J10: the history of each contact, kept while its size is above 0, shown newest first, cleared and trimmed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest extends MidletCase {

    static Peer bob;
    static Contact contact;

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        bob = new Peer('I', "222222", "pw", "ONL");
        startMidlet();
        connectIcq();
        contact = IMLoader.getContacts().getContact(Contact.keyOf('I', "222222"));
    }

    /** The messages stored from Bob, counted while the program does not store one (it holds the manager's lock). */
    static int stored() {
        try {
            synchronized (IMLoader.getHistoryManager()) {
                // Entries are read by the hash code of the contact key.
                return IMLoader.getHistoryManager().getHistory(new Character('I')).getEntries(contact.getKey().hashCode()).size();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    static void historySize(String size) {
        Form form = settings(Strings.MENU_HISTORY);
        onUi(() -> ((TextField) form.get(0)).setString(size));
        saveSettings();
    }

    @Test
    public void a_nothingIsKeptWhileTheSizeIs0() throws Exception {
        bob.send("Msg tr(I) id(111111) text(not kept) msgId(1)");
        // Dismisses the alert for the closed chat; with a size of 0 nothing is stored.
        dismiss();
        assertEquals(0, stored());
    }

    @Test
    public void b_messagesAreShownNewestFirstAndCleared() throws Exception {
        historySize("10");
        choose(Strings.CMD_CONTACTS);
        ChatCanvas chat = openChat("Bob");
        sendMessage("first");
        screen(ChatCanvas.class);
        // Keeps the two messages' times apart, so newest-first order does not depend on a tie.
        Thread.sleep(20);
        bob.send("Msg tr(I) id(111111) text(second) msgId(2)");
        await("two stored messages", () -> stored() == 2);
        choose(Strings.HISTORY);
        HistoryForm history = screen(HistoryForm.class);
        assertEquals(2, history.size());
        String newest = ((StringItem) history.get(0)).getText();
        String oldest = ((StringItem) history.get(1)).getText();
        // Numbering starts at 1 with the newest entry.
        assertTrue(newest, newest.startsWith("1) ") && newest.endsWith("Bob:\nsecond\n"));
        assertTrue(oldest, oldest.startsWith("2) ") && oldest.endsWith(Strings.ME + ":\nfirst\n"));

        choose(Strings.CLEAR);
        screen(AlertForm.class);
        choose(Strings.CONFIRM_LABEL);
        await("the empty history", () -> current() == history && history.size() == 0);
        assertEquals(0, stored());
        choose(Strings.BACK);
        assertEquals(chat, screen(ChatCanvas.class));
    }

    @Test
    public void c_theOldestAreTrimmedAtTheLimit() throws Exception {
        choose(Strings.CONTACTS);
        choose(Strings.BACK);
        historySize("4");
        // Four messages fill a limit of 4 exactly.
        for (int i = 0; i < 4; i++) {
            bob.send("Msg tr(I) id(111111) text(message " + i + ") msgId(" + (10 + i) + ")");
            dismiss();
        }
        assertEquals(4, stored());
        bob.send("Msg tr(I) id(111111) text(one more) msgId(20)");
        // At the limit, the fifth message leaves only itself stored, not the newest four.
        await("the trimming", () -> stored() == 1);
    }
}
