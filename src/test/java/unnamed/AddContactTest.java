package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J6: adding a contact from the accounts screen, and a stranger who writes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddContactTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
        connectIcq();
    }

    @Test
    public void a_anEmptyIdIsRefusedAndAnIdIsAdded() {
        select(accounts(), "ICQ");
        choose(Strings.CMD_ADD_CONTACT);
        FieldEditForm form = screen(FieldEditForm.class);
        choose(Strings.ADD_LABEL);
        // An empty id shows the empty-field message and keeps the form open.
        assertEquals(Strings.EMPTY_FIELD_MESSAGE, dismiss());
        screen(FieldEditForm.class);
        onUi(() -> {
            ((TextField) form.get(0)).setString("555555");
            ((TextField) form.get(1)).setString("Eve");
        });
        choose(Strings.ADD_LABEL);
        // Gateway log pattern: "<<", a bracketed part, then the command sent; parentheses are
        // escaped for the regex.
        awaitGateway("<< \\[.*\\] Add tr\\(I\\) id\\(555555\\) nick\\(Eve\\)");
        ContactList list = screen(ContactList.class);
        select(list, "Eve");
    }

    @Test
    public void b_aStrangerWhoWritesIsOfferedForAdding() throws Exception {
        // 666666 is not in the list, so its message raises the add question.
        new Peer('I', "666666", "pw", "ONL").send("Msg tr(I) id(111111) text(hello) msgId(1)");
        dismiss();
        AlertForm question = screen(AlertForm.class);
        assertEquals(Strings.newContactTitle, question.getTitle());
        choose(Strings.CONFIRM_LABEL);
        FieldEditForm form = screen(FieldEditForm.class);
        // The form comes filled with the stranger's id.
        assertEquals("666666", ((TextField) form.get(0)).getString());
        choose(Strings.ADD_LABEL);
        awaitGateway("<< \\[.*\\] Add tr\\(I\\) id\\(666666\\)");
        screen(ContactList.class);
    }
}
