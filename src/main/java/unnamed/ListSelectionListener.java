/*
 * Turns a selection reported by the list canvas into a SELECT_COMMAND for ContactList, which reads
 * the selected row itself, and ignores it while the contact list screen has no items.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.List;

final class ListSelectionListener implements IndexListener {

	private final ContactList owner;

	ListSelectionListener(ContactList contactList) {
		super();
		this.owner = contactList;
	}

	public final void itemSelected(int index) {
		if (IMLoader.getContactListScreen().getItemCount() > 0) {
			this.owner.commandAction(List.SELECT_COMMAND, IMLoader.getContactListScreen());
		}
	}
}
