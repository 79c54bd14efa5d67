package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J5: the contact list, grouped, live, sorted, with contact info and removal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest extends MidletCase {

    /**
     * Shared across the tests, which run in name order; list is the one contact list screen they
     * all inspect.
     */
    static Peer bob;
    static Peer ann;
    static ContactList list;

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        // Bob online and Ann away make Friends count 2 of 2 online, and status sorting puts Bob
        // before Ann.
        bob = new Peer('I', "222222", "pw", "ONL");
        ann = new Peer('I', "444444", "pw", "AWY");
        startMidlet();
        connectIcq();
        choose(Strings.CMD_CONTACTS);
        list = screen(ContactList.class);
    }

    /**
     * Returns -1 for a label that is absent or hidden in a collapsed group.
     */
    static int row(String label) {
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItemTitle(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    static String subtitle(String label) {
        // The label must be shown: for a missing row elementAt(-1) throws.
        return ((ListItem) list.items.elementAt(row(label))).getSubtitle();
    }

    @Test
    public void a_contactsAreGroupedWithOnlineAndTotalCounts() {
        // Friends comes first with both contacts counted online; Work counts Carol, who is not
        // logged in, as 0 of 1.
        await("the groups", () -> row("Friends (2 / 2 contacts)") == 0 && row("Work (0 / 1 contacts)") > 0);
        assertTrue(row("Bob") < row("Ann") && row("Ann") < row("Work (0 / 1 contacts)"));
        assertTrue(row("Carol") > row("Work (0 / 1 contacts)"));
    }

    @Test
    public void b_aGroupCollapsesAndExpands() {
        select(list, "Friends (2 / 2 contacts)");
        choose(Strings.COLLAPSE);
        await("Bob to hide", () -> row("Bob") == -1);
        // A collapsed group's row shows the right arrow.
        assertSame(IconCache.getImage("arrow_right"), ((ListItem) list.items.elementAt(0)).getLeftImage());
        select(list, "Friends (2 / 2 contacts)");
        choose(Strings.EXPAND);
        // Bob returns at row 1, directly under the group row.
        await("Bob to show", () -> row("Bob") == 1);
    }

    @Test
    public void c_presenceChangesShowLive() throws Exception {
        bob.send("St tr(I) status(DND) psm(in a meeting)");
        await("Bob's new status", () -> "in a meeting".equals(subtitle("Bob")));
        // DND shows status icon 3.
        assertSame(IconCache.getStatusIcon((byte) 3), ((ListItem) list.items.elementAt(row("Bob"))).getLeftImage());
        bob.send("St tr(I) status(ONL)");
        await("Bob online", () -> ((ListItem) list.items.elementAt(row("Bob"))).getLeftImage() == IconCache.getStatusIcon((byte) 1));
    }

    @Test
    public void d_sortingFollowsTheSetting() {
        assertTrue("by status, Bob (online) before Ann (away)", row("Bob") < row("Ann"));
        choose(Strings.BACK);
        javax.microedition.lcdui.Form form = settings(Strings.MENU_CONTACT_LIST);
        // The second choice sorts by name; the setting stays in force for the later tests.
        onUi(() -> ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true));
        saveSettings();
        choose(Strings.CMD_CONTACTS);
        screen(ContactList.class);
        await("by name, Ann before Bob", () -> row("Ann") >= 0 && row("Ann") < row("Bob"));
    }

    @Test
    public void e_infoShowsTheContact() {
        String text = info("Bob");
        assertTrue(text, text.contains("222222") && text.contains("ICQ") && text.contains("Friends") && text.contains("Online"));
    }

    /** The labels and texts of a contact's Info screen, which it then leaves. */
    static String info(String label) {
        select(list, label);
        choose(Strings.INFO);
        ContactInfoForm info = screen(ContactInfoForm.class);
        String text = "";
        for (int i = 0; i < info.size(); i++) {
            if (info.get(i) instanceof StringItem) {
                text += info.get(i).getLabel() + ((StringItem) info.get(i)).getText();
            }
        }
        choose(Strings.CANCEL_LABEL);
        screen(ContactList.class);
        return text;
    }

    @Test
    public void f_removingAContactDeletesItAndItsHistory() throws Exception {
        choose(Strings.BACK);
        javax.microedition.lcdui.Form form = settings(Strings.MENU_HISTORY);
        // A history size of 20 keeps Carol's message, so her removal can be seen emptying it.
        onUi(() -> ((TextField) form.get(0)).setString("20"));
        saveSettings();
        choose(Strings.CMD_CONTACTS);
        screen(ContactList.class);

        // Carol logs in only now; her message to a closed chat raises an alert, which is
        // dismissed.
        Peer carol = new Peer('I', "333333", "pw", "ONL");
        carol.send("Msg tr(I) id(111111) text(hi there) msgId(1)");
        dismiss();
        Contact contact = IMLoader.getContacts().getContact(Contact.keyOf('I', "333333"));
        HistoryStore history = IMLoader.getHistoryManager().getHistory(new Character('I'));
        // The history is read by the hash code of the contact key.
        assertEquals(1, history.getEntries(contact.getKey().hashCode()).size());

        select(list, "Carol");
        choose(Strings.DELETE);
        screen(AlertForm.class);
        choose(Strings.CONFIRM_LABEL);
        awaitGateway("<< \\[.*\\] Rem tr\\(I\\) id\\(333333\\)");
        await("Carol to go", () -> row("Carol") == -1);
        assertFalse(IMLoader.getContacts().containsKey(contact.getKey()));
        assertEquals(0, history.getEntries(contact.getKey().hashCode()).size());
    }

    @Test
    public void g_theStatusTextGoesWhenNoneIsSentOrTheContactGoesOffline() throws Exception {
        ann.send("St tr(I) status(AWY) psm(Out walking)");
        await("Ann's text", () -> "Out walking".equals(subtitle("Ann")));
        // A new Peer for Ann logs her in again, this time with no status text.
        ann = new Peer('I', "444444", "pw", "AWY");
        await("no text after she logs in without one", () -> Strings.STATUS_AWAY.equals(subtitle("Ann")));
        ann.send("St tr(I) status(AWY) psm(Out walking)");
        await("Ann's text again", () -> "Out walking".equals(subtitle("Ann")));
        ann.send("Logout tr(I)");
        await("no text once she is offline", () -> Strings.STATUS_OFFLINE.equals(subtitle("Ann")));
        assertFalse(info("Ann").contains(Strings.STATUS_TEXT_LABEL));
        assertEquals("", chatText(openChat("Ann")));
    }

    @Test
    public void h_aContactRemovedFromACollapsedGroupLeavesTheGroupAndItsOthers() throws Exception {
        choose(Strings.CONTACTS);
        screen(ContactList.class);
        // The counts in the title have changed by now, so only its start is matched.
        String friends = list.getItemTitle(0);
        assertTrue(friends, friends.startsWith("Friends ("));
        select(list, friends);
        choose(Strings.COLLAPSE);
        await("the group to collapse", () -> row("Bob") == -1 && row("Ann") == -1);
        // Ann is removed while her group is collapsed, so she is held among the hidden names and
        // not in the rows.
        gatewaySends("Rem tr(I) id(444444)");
        java.util.Vector hidden = (java.util.Vector) field(list, "hiddenNames");
        await("Ann to go", () -> {
            // The hidden names are read under the list's lock.
            synchronized (list) {
                return !hidden.contains(Contact.keyOf('I', "444444"));
            }
        });
        assertTrue("the group stays", list.getItemCount() > 0 && list.getItemTitle(0).startsWith("Friends ("));
        select(list, list.getItemTitle(0));
        choose(Strings.EXPAND);
        // Bob at row 1 shows that the group kept its other contact.
        await("Bob to show", () -> row("Bob") == 1);
    }
}
