package core;

import unnamed.Contact;

/** Receives the changes of the contact store; every change is ignored unless overridden. */
public class ListenerAdapter {

    public ListenerAdapter() {
    }

    public void onAdded(Contact contact) {
    }

    public void onChanged(Contact contact) {
    }

    public void onRemoved(Contact contact) {
    }

    public void onGroupAdded(Group group) {
    }

    public void onGroupRemoved(Group group) {
    }
}
