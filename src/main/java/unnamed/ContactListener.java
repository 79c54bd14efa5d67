/*
 * Forwards contact store events to the ContactList that created this listener. Added and changed
 * contacts both go to updateContact, which re-places the row, while removals and group events go
 * to the matching remove and add methods.
 */
package unnamed;

import core.Group;
import core.ListenerAdapter;

final class ContactListener extends ListenerAdapter {


	private final ContactList owner;

	ContactListener(ContactList contactList) {
		super();
		this.owner = contactList;
	}

	public final void onAdded(Contact contact) {
		this.owner.updateContact(contact);
	}

	public final void onChanged(Contact contact) {
		this.owner.updateContact(contact);
	}

	public final void onRemoved(Contact contact) {
		this.owner.removeContact(contact);
	}

	public final void onGroupAdded(Group group) {
		this.owner.addGroup(group.getName());
	}

	public final void onGroupRemoved(Group group) {
		this.owner.removeGroup(group.getName());
	}
}
