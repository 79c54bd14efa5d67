package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class DetailListener implements CommandListener {

    private Contact item = null;

    /**
     * Only the contact is kept; its transport and user id fill the add-contact form.
     */
    public DetailListener(ServerMessageHandler messageHandler, Contact item) {
        this.item = item;
    }

    /**
     * OK opens an add-contact form titled "[transport name] - add contact" and prefilled with the
     * item's user id. Any other command returns to the contact list.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        if (cmd == AlertForm.okCommand) {
            StringBuffer sb = (new StringBuffer("[")).append(AccountManager.getDisplayName(item.getTr())).append("]");
            FieldEditForm fef = new FieldEditForm(sb.append(" - ").append(Strings.get(Strings.addContact)).toString(), item.getTr());
            fef.setValue(item.getUserId());
            IMLoader.setCurrent(fef);
            return;
        } else {
            IMLoader.setCurrent(IMLoader.getContactListScreen());
            return;
        }
    }
}
