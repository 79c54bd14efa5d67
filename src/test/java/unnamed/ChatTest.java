package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.UiDriver;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J8: chats, sent and received, unread marks and alerts, switching, smileys and templates. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest extends MidletCase {

    /**
     * Tests run in name order on one started program, so each test begins on whatever screen the
     * one before it left.
     */
    @BeforeClass
    public static void start() throws Exception {
        startWithFriendsOnline();
    }

    @Test
    public void a_anEmptyMessageIsNotSentAndAMessageIsSentAndReceived() throws Exception {
        ChatCanvas chat = openChat("Bob");
        choose(Strings.SEND);
        screen(MessageComposer.class);
        // Send with nothing typed goes back to the same chat; the count of exactly one Msg line
        // below shows it sent nothing.
        choose(Strings.SEND);
        assertSame(chat, screen(ChatCanvas.class));

        sendMessage("hello bob");
        bob.await("^Msg tr\\(I\\) id\\(111111\\) lgn\\(222222\\) text\\(hello bob\\) time\\(\\d+\\)");
        // Exactly one Msg from the client reached the gateway, which also covers the empty send
        // above.
        assertEquals(1, gatewayCount("<< \\[.*\\] Msg tr\\(I\\)"));
        await("the sent line", () -> chatText(chat).contains("<" + Strings.SELF_NAME + ">: hello bob"));

        bob.send("Msg tr(I) id(111111) text(hi alice) msgId(1)");
        await("the received line", () -> chatText(chat).contains("<Bob>: hi alice"));

        // where the phone ends lines with paragraph separators, they become line breaks
        IMLoader.convertLineBreaks = true;
        // The flag is static, so the finally below restores it; otherwise later tests would send
        // with line breaks converted.
        try {
            sendMessage("grüße\u2029über");
            // The paragraph separator goes out as a backslash followed by n, so the pattern
            // escapes the backslash twice; the umlauts pass through unchanged.
            bob.await("^Msg tr\\(I\\) id\\(111111\\) lgn\\(222222\\) text\\(grüße\\\\nüber\\)");
        } finally {
            IMLoader.convertLineBreaks = false;
        }
    }

    @Test
    public void b_aMessageForAClosedChatMarksTheContactAndAlertsAsSet() throws Exception {
        choose(Strings.CONTACTS);
        ContactList list = screen(ContactList.class);
        ann.send("Msg tr(I) id(111111) text(are you there?) msgId(2)");
        // The alert shown for a closed chat ends with the message text.
        assertTrue(dismiss().endsWith("are you there?"));
        Contact contact = IMLoader.getContacts().getContact(Contact.keyOf('I', "444444"));
        assertTrue(IMLoader.getChatManager().hasUnreadFrom(contact));
        // While a message is unread, Ann's row shows the unread icon in place of her status icon.
        assertSame(IconCache.getUnreadMessageIcon(), ((ListItem) list.items.elementAt(rowOf(list, "Ann"))).getLeftImage());
        // The mark blinks, so the test reads it once and waits for it to flip.
        boolean first = ContactList.isUnreadMarkShown(list);
        await("the unread mark to blink", () -> ContactList.isUnreadMarkShown(list) != first);

        // five messages in one write, taken while the event thread is busy: each alert goes back to the list
        Contact bobContact = IMLoader.getContacts().getContact(Contact.keyOf('I', "222222"));
        // Both the send and the wait run on the event thread, holding it until all five lines are
        // in Bob's chat; the alerts can only show after that.
        onUi(() -> {
            try {
                bob.send("Msg tr(I) id(111111) text(One) msgId(4)\nMsg tr(I) id(111111) text(Two) msgId(5)\n"
                        + "Msg tr(I) id(111111) text(Three) msgId(6)\nMsg tr(I) id(111111) text(Four) msgId(7)\n"
                        + "Msg tr(I) id(111111) text(Five) msgId(8)");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            await("the five messages", () -> chatText(IMLoader.getChatManager().getChat(bobContact)).contains("Five"));
        });
        await("the last alert", () -> current() instanceof Alert && ((Alert) current()).getString().endsWith("Five"));
        await("the list after the alerts", () -> current() == list);
        // the emulator's timers of the alerts run on, and would take down the next alert shown
        Thread.sleep(3500);
        assertSame("the list stays", list, current());
        assertEquals("the list under the alerts was hidden and shown again: one fire listener", 1, ((Vector) field(list, "listeners")).size());

        choose(Strings.BACK);
        Form form = settings(Strings.MENU_ALERTS);
        // Clearing the first choice turns alerts off, which the last assertion of this test relies
        // on.
        onUi(() -> ((ChoiceGroup) form.get(1)).setSelectedIndex(0, false));
        saveSettings();
        choose(Strings.CMD_CONTACTS);
        screen(ContactList.class);
        ann.send("Msg tr(I) id(111111) text(hello?) msgId(3)");
        await("the message", () -> chatText(IMLoader.getChatManager().getChat(contact)).contains("<Ann>: hello?"));
        assertTrue("no alert when alerts are off", current() instanceof ContactList);
    }

    /**
     * Returns -1 when no row has the title.
     */
    static int rowOf(MenuCanvas list, String title) {
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItemTitle(i).equals(title)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void c_leftAndRightSwitchBetweenOpenChats() {
        ChatCanvas annChat = openChat("Ann");
        press(Canvas.RIGHT);
        await("the other chat", () -> current() instanceof ChatCanvas && current() != annChat);
        press(Canvas.LEFT);
        await("Ann's chat again", () -> current() == annChat);
        // a drag down scrolls the chat, and switches to no other; a switch would be made on the event thread
        onUi(() -> UiDriver.drag(annChat, 50, 60, 52, 100));
        onUi(() -> assertSame(annChat, current()));
    }

    @Test
    public void d_smileysAndTemplatesAreInsertedUnlessTooLong() {
        choose(Strings.SEND);
        MessageComposer composer = screen(MessageComposer.class);
        choose(Strings.SMILEYS);
        screen(SmileyPicker.class);
        // FIRE picks the first smiley, which is inserted with a trailing space.
        press(Canvas.FIRE);
        await("the smiley", () -> ":-) ".equals(composer.getString()));
        screen(MessageComposer.class);

        choose(Strings.TEMPLATES);
        MenuCanvas templates = screen(MenuCanvas.class);
        // The template goes in after the smiley and also ends with a space.
        choose("Select");
        await("the template", () -> ":-) Hello! How are you? ".equals(composer.getString()));
        screen(MessageComposer.class);

        // up from the first row goes round to the last smiley
        choose(Strings.SMILEYS);
        screen(SmileyPicker.class);
        press(Canvas.UP);
        press(Canvas.FIRE);
        await("the last smiley", () -> ":-) Hello! How are you? :-O ".equals(composer.getString()));
        screen(MessageComposer.class);

        // 290 characters is over the 140 named in the refusal, so the template is refused and the
        // text keeps all 290.
        StringBuffer longText = new StringBuffer();
        while (longText.length() < 290) {
            longText.append("x");
        }
        onUi(() -> composer.setString(longText.toString()));
        choose(Strings.TEMPLATES);
        screen(MenuCanvas.class);
        choose("Select");
        assertEquals(Strings.format(Strings.TEXT_TOO_LONG, "140"), dismiss());
        assertEquals(290, screen(MessageComposer.class).getString().length());
    }
}
