package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import core.IMLoader;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J9: the active chats, listed, opened, closed one by one or all, asking first when unread. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActiveChatsTest extends MidletCase {

    /**
     * All tests share one running midlet and run in name order; each starts on the screen the one
     * before left.
     */
    @BeforeClass
    public static void start() throws Exception {
        startWithFriendsOnline();
    }

    static String rows(ActiveChatsScreen screen) {
        String rows = "";
        for (int i = 0; i < screen.getItemCount(); i++) {
            rows += (i > 0 ? "," : "") + screen.getItemTitle(i);
        }
        return rows;
    }

    @Test
    public void a_theOpenChatsAreListedAndOpened() {
        ChatCanvas bobChat = openChat("Bob");
        choose(Strings.CONTACTS);
        openChat("Ann");
        choose(Strings.ACTIVE_CHATS);
        ActiveChatsScreen chats = screen(ActiveChatsScreen.class);
        // Rows follow the order in which chats were opened.
        assertEquals("Bob,Ann", rows(chats));
        select(chats, "Bob");
        choose("Open");
        await("Bob's chat", () -> current() == bobChat);
    }

    @Test
    public void b_closingAChatWithUnreadMessagesAsksFirst() throws Exception {
        choose(Strings.ACTIVE_CHATS);
        ActiveChatsScreen chats = screen(ActiveChatsScreen.class);
        ann.send("Msg tr(I) id(111111) text(news) msgId(1)");
        // The incoming message is dismissed before the list is used again.
        dismiss();
        // shown again while a message is unread, it blinks with a new timer and stops the one before
        Timer before = (Timer) field(chats, "timer");
        choose(Strings.BACK_LABEL);
        choose(Strings.ACTIVE_CHATS);
        await("the next timer", () -> field(chats, "timer") != before);
        // A cancelled Timer throws IllegalStateException on schedule, which shows the old timer
        // was stopped.
        assertThrows(IllegalStateException.class, () -> before.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
        select(chats, "Ann");
        choose("Close");
        // Ann has an unread message, so closing asks first.
        screen(AlertForm.class);
        choose(Strings.CONFIRM_LABEL);
        screen(ActiveChatsScreen.class);
        assertEquals("Bob", rows(chats));
    }

    @Test
    public void c_closeAllAsksWhenUnreadAndClosesEveryChat() throws Exception {
        // Starts on the active chats screen left by the test before.
        ActiveChatsScreen chats = screen(ActiveChatsScreen.class);
        bob.send("Msg tr(I) id(111111) text(still there?) msgId(2)");
        dismiss();
        choose("Close All");
        screen(AlertForm.class);
        choose(Strings.CONFIRM_LABEL);
        screen(ContactList.class);
        assertFalse(IMLoader.getChatManager().hasOpenChats());
        // The same screen object now lists no rows.
        assertEquals("", rows(chats));
    }

    @Test
    public void d_aRemovedContactsChatLeavesTheList() {
        openChat("Bob");
        choose(Strings.CONTACTS);
        openChat("Ann");
        choose(Strings.CONTACTS);
        select(screen(ContactList.class), "Ann");
        choose(Strings.DELETE);
        screen(AlertForm.class);
        choose(Strings.CONFIRM_LABEL);
        String key = Contact.keyOf('I', "444444");
        // Deleting the contact closes the chat later, so the test waits on the open order.
        await("Ann's chat to close", () -> !IMLoader.getChatManager().getOpenOrder().contains(key));
        choose(Strings.MENU);
        assertEquals("Bob", rows(screen(ActiveChatsScreen.class)));
    }
}
