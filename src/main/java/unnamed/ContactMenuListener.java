/*
 * Handles the delete confirmation alert. On OK it removes the contact through the account manager
 * and deletes its history, keyed by the contact's transport and the hash code of its key; on any
 * command it returns to the contact list screen.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ContactMenuListener implements CommandListener {

	private final Contact contact;

	ContactMenuListener(ContactList owner, Contact contact) {
		super();
		this.contact = contact;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == AlertForm.okCommand) {
			IMLoader.getAccountManager().removeContact(this.contact);
			HistoryManager.deleteBySender(this.contact.getTr(), this.contact.getKey().hashCode(), true);
		}

		IMLoader.setCurrent(IMLoader.getContactListScreen());
	}
}
