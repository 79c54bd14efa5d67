/*
 * Builds a read-only form of one contact's details and shows it from its own constructor; Back
 * returns to whatever was on display when it was built.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ContactInfoForm extends Form implements CommandListener {

    private Command backCommand = new Command(Strings.get(Strings.CANCEL_LABEL), IMLoader.backCommandType, 1);
    private Displayable returnTo = null;

    public ContactInfoForm(final Contact c) {
        super(Strings.get(Strings.CONTACT_INFO_TITLE));

        // Read before the setCurrent(this) at the end of the constructor, so it holds the opening
        // screen, not this form.
        returnTo = IMLoader.getCurrent();
        final String displayName = AccountManager.getDisplayName(c.getTr());
        final String status = c.getStatusLabel();
        // The avatar comes first, and only when Config shows avatars.
        if (Config.isAvatarsShown()) {
            append(c.getAvatar());
        }
        append(new StringItem(Strings.get(Strings.NAME_LABEL), c.getLogin() + "\n"));
        append(new StringItem(Strings.get(Strings.ID_LABEL), c.getUserId() + "\n"));
        append(new StringItem(Strings.get(Strings.STATUS_LABEL), status + "\n"));
        // Status text is left out when null or empty; every other field is always added, each
        // ending in a newline so the items stack.
        if (c.getStatusText() != null && c.getStatusText().length() > 0) {
            append(new StringItem(Strings.get(Strings.STATUS_TEXT_LABEL), c.getStatusText() + "\n"));
        }
        append(new StringItem(Strings.get(Strings.ACCOUNT_TYPE_LABEL), displayName + "\n"));
        append(new StringItem(Strings.get(Strings.GROUP_LABEL), c.getGroupName() + "\n"));
        addCommand(backCommand);
        setCommandListener(this);
        IMLoader.setCurrent(this);
    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c == backCommand) {
            IMLoader.setCurrent(returnTo);
        }
    }
}
