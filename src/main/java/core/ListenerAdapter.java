package core;

import unnamed.Contact;

/** Receives the changes of the contact store. */
public abstract class ListenerAdapter {

    public abstract void onAdded(Contact contact);

    public abstract void onChanged(Contact contact);

    public abstract void onRemoved(Contact contact);

    /**
     * Also called for each known group when the listener is added.
     */
    public abstract void onGroupAdded(Group group);

    public abstract void onGroupRemoved(Group group);
}
