/*
 * Collects a contact ID, and for most account types a name, then asks the account manager to add
 * that contact. The account type character picks the ID field's input constraint and whether the
 * name field appears. Saving needs a non-empty ID. The contact is added only when that account is
 * connected, but the contact list is reloaded and shown either way. Cancel reloads the list and
 * shows the accounts screen.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FieldEditForm extends Form implements CommandListener {

    private TextField valueField = null;
    /**
     * Not shown for the aimKey and yahooKey types, whose addContact call then receives its empty
     * string.
     */
    private TextField secondField = new TextField(Strings.get(Strings.NAME_LABEL), "", 50, TextField.ANY);
    /**
     * Kept so commandAction knows the account type after construction.
     */
    private char typeCode = '?';
    private Command saveCommand = new Command(Strings.get(Strings.ADD_LABEL), IMLoader.okCommandType, 1);
    private Command cancelCommand = new Command(Strings.get(Strings.CANCEL_LABEL), IMLoader.backCommandType, 2);

    public FieldEditForm(final String title, final char type) {
        super(title);
        typeCode = type;
        // icqKey gets numeric input, the msnKey, jabberKey, googleKey and mySpaceKey types get
        // email-address input, and any other type free text.
        if (type == AccountManager.icqKey.charValue()) {
            valueField = new TextField(Strings.get(Strings.ID_LABEL), "", 50, TextField.NUMERIC);
        } else if (type == AccountManager.msnKey.charValue() || type == AccountManager.jabberKey.charValue() || type == AccountManager.googleKey.charValue() || type == AccountManager.mySpaceKey.charValue()) {
            valueField = new TextField(Strings.get(Strings.ID_LABEL), "", 50, TextField.EMAILADDR);
        } else {
            valueField = new TextField(Strings.get(Strings.ID_LABEL), "", 50, TextField.ANY);
        }
        append(valueField);

        if ((type != AccountManager.aimKey.charValue()) && (type != AccountManager.yahooKey.charValue())) {
            append(secondField);
        }
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void setValue(final String text) {
        valueField.setString(text);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            // An empty ID shows a four-second info alert that returns to this form, and nothing
            // else happens.
            if (valueField.getString().equals("")) {
                IMLoader.showAlert(Strings.get(Strings.NOTICE_TITLE),
                        Strings.get(Strings.EMPTY_FIELD_MESSAGE),
                        null, AlertType.INFO, 4000, this);
                return;
            }
            // When the account is not connected nothing is added, yet the code below still reloads
            // and shows the contact list.
            if (IMLoader.getAccountManager().isConnected(typeCode)) {
                IMLoader.getAccountManager().addContact(typeCode, valueField.getString(), secondField.getString());
            }
            IMLoader.getContactListScreen().reloadAll();
            IMLoader.setCurrent(IMLoader.getContactListScreen());
        } else {
            if (c == cancelCommand) {
                IMLoader.getContactListScreen().reloadAll();
                IMLoader.setCurrent(IMLoader.getAccountsScreen());
            }
        }
    }
}
