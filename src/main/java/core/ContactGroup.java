package core;

/** The event of a new contact group, sent by the gateway session to its listeners. */
public class ContactGroup extends Group implements Event {

    /**
     * Being a Group too, CoreActions.Updates.onEvent stores it as a group header.
     */
    public ContactGroup(String name) {
        super(name);
    }
}
