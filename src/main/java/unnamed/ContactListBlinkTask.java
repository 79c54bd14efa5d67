package unnamed;

import java.util.TimerTask;

/** Blinks the unread-message mark in the top right corner of the contact list. */
final class ContactListBlinkTask extends TimerTask {

    private final ContactList list;

    ContactListBlinkTask(ContactList list) {
        this.list = list;
    }

    public final void run() {
        list.repaint(list.getWidth() - 25, 1, 25, 20);
        ContactList.setUnreadMarkShown(list, !ContactList.isUnreadMarkShown(list));
    }
}
