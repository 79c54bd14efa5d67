package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2: editing an account, which is kept across restarts. */
public class AccountEditTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
    }

    @Test
    public void accountsAreSavedAndShownAgainAfterARestart() throws Exception {
        select(accounts(), "ICQ");
        choose(Strings.CMD_EDIT);
        AccountEditForm icq = screen(AccountEditForm.class);
        // Field indexes follow the ICQ form: id, password, encoding choice, connect-at-start
        // choice.
        onUi(() -> {
            ((TextField) icq.get(0)).setString("111111");
            ((TextField) icq.get(1)).setString("secret");
            ((ChoiceGroup) icq.get(2)).setSelectedIndex(1, true);
            ((ChoiceGroup) icq.get(3)).setSelectedIndex(0, false);
        });
        choose(Strings.CMD_SAVE);
        screen(AccountListScreen.class);

        select(accounts(), "Jabber");
        choose(Strings.CMD_EDIT);
        AccountEditForm jabber = screen(AccountEditForm.class);
        // The Jabber form has login, password, server, port choice, and connect-at-start at index
        // 4.
        onUi(() -> {
            ((TextField) jabber.get(0)).setString("alice");
            ((TextField) jabber.get(1)).setString("pw");
            ((TextField) jabber.get(2)).setString("127.0.0.1");
            ((ChoiceGroup) jabber.get(3)).setSelectedIndex(1, true);
        });
        choose(Strings.CMD_SAVE);
        screen(AccountListScreen.class);

        // The check runs in a restarted midlet, so every value must come from storage.
        restartAndCheck(AccountEditTest.class, "theFormsShowTheSavedAccounts");
    }

    static void theFormsShowTheSavedAccounts() {
        select(accounts(), "ICQ");
        choose(Strings.CMD_EDIT);
        AccountEditForm icq = screen(AccountEditForm.class);
        assertEquals("111111", ((TextField) icq.get(0)).getString());
        assertEquals("secret", ((TextField) icq.get(1)).getString());
        assertEquals("Cp1251", ((ChoiceGroup) icq.get(2)).getString(((ChoiceGroup) icq.get(2)).getSelectedIndex()));
        assertFalse("connect at start is off", ((ChoiceGroup) icq.get(3)).isSelected(0));
        // Cancel leaves without saving, so the next check starts from the account list.
        choose(Strings.CMD_CANCEL);

        select(accounts(), "Jabber");
        choose(Strings.CMD_EDIT);
        AccountEditForm jabber = screen(AccountEditForm.class);
        assertEquals("alice@127.0.0.1", ((TextField) jabber.get(0)).getString());
        assertEquals("127.0.0.1", ((TextField) jabber.get(2)).getString());
        // Index 1 of the port choice, picked above, reads back as "5223".
        assertEquals("5223", ((ChoiceGroup) jabber.get(3)).getString(((ChoiceGroup) jabber.get(3)).getSelectedIndex()));
        assertTrue("connect at start is on", ((ChoiceGroup) jabber.get(4)).isSelected(0));
    }
}
