package core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AccountManager;
import unnamed.Contact;
import unnamed.MessageHandler;

/**
 * The contact store: every contact of the connected accounts under its key "tr=..;id=..", and the
 * groups of the list. It follows what the gateway reports (groups, presence, removals) and tells
 * its listeners, such as the contact list, of each change. A contact's group is its nickname.
 */
public class CoreActions extends Hashtable {

    // the kinds of change told to the listeners
    private static final int ADDED = 0;
    private static final int CHANGED = 1;
    private static final int REMOVED = 2;
    private static final int GROUP_ADDED = 3;

    private static CoreActions instance;

    private final Hashtable groups = new Hashtable();
    private final Vector listeners = new Vector();

    private CoreActions() {
    }

    /** The store, which starts to follow the gateway session when first asked for. */
    public static synchronized CoreActions getInstance() {
        if (instance == null) {
            instance = new CoreActions();
            // Registered only here, under the class lock, so the store gets each gateway report
            // once.
            AccountManager.getInstance().addListener(instance.new Updates());
        }
        return instance;
    }

    /** Puts a contact into a group. */
    public static void assignGroup(Contact contact, String group) {
        contact.setGroupName(group);
    }

    /** Shows again the stored contacts of an account whose list the gateway reports unchanged. */
    public static void reloadProtocol(char protocol) {
        // Nothing in the store changes; each contact of the account is only fired as CHANGED
        // again.
        for (Enumeration e = getInstance().elements(); e.hasMoreElements(); ) {
            Contact contact = (Contact) e.nextElement();
            if (contact.getTr() == protocol) {
                getInstance().fire(CHANGED, contact);
            }
        }
    }

    /** Whether the person who asked for authorization is on the list already. */
    public static boolean isOnList(char protocol, String login, String id) {
        // Only the protocol and id make the key; the login plays no part.
        return getInstance().containsKey(Contact.keyOf(protocol, id));
    }

    public Contact getContact(String key) {
        return key == null ? null : (Contact) get(key);
    }

    public void addListener(ListenerAdapter listener) {
        listeners.addElement(listener);
        // A late listener still hears of every group known before it joined.
        for (Enumeration e = groups.elements(); e.hasMoreElements(); ) {
            listener.onGroupAdded((Group) e.nextElement());
        }
    }

    /** Adds a contact, or brings a known one up to date with its name and group. */
    public void addContact(Contact contact) {
        // A known contact keeps its status; only its name and group are taken from the new one.
        Contact known = getContact(contact.getKey());
        if (known == null) {
            put(contact.getKey(), contact);
            fire(ADDED, contact);
        } else {
            known.setLogin(contact.getLogin());
            known.setGroupName(contact.getGroupName());
            // Listeners get the stored object, not the one passed in.
            fire(CHANGED, known);
        }
    }

    /** Shows every contact of an account as offline, once the account is disconnected. */
    public void setOffline(char protocol) {
        for (Enumeration e = elements(); e.hasMoreElements(); ) {
            Contact contact = (Contact) e.nextElement();
            // Status 6 is offline here, as in count and AccountManager.close; contacts already
            // offline fire nothing.
            if (contact.getTr() == protocol && contact.getStatus() != 6) {
                contact.setStatus((byte) 6);
                fire(CHANGED, contact);
            }
        }
    }

    public boolean hasGroup(String name) {
        return groups.containsKey(name);
    }

    public Group findGroup(String name) {
        return name == null ? null : (Group) groups.get(name);
    }

    /** Forgets a group that has no contacts left; the contact list has already removed its header. */
    public void removeGroup(Group group) {
        if (group != null) {
            // No listener is told; a null group is ignored.
            groups.remove(group.getName());
        }
    }

    /** The number of contacts of a group that are not offline. */
    public int onlineCount(String group) {
        return count(group, true);
    }

    public int totalCount(String group) {
        return count(group, false);
    }

    private int count(String group, boolean onlineOnly) {
        int n = 0;
        for (Enumeration e = elements(); e.hasMoreElements(); ) {
            Contact contact = (Contact) e.nextElement();
            // A contact with status 6 counts only in the total.
            if (group.equals(contact.getGroupName()) && !(onlineOnly && contact.getStatus() == 6)) {
                n++;
            }
        }
        return n;
    }

    private void fire(int change, Object subject) {
        for (int i = 0; i < listeners.size(); i++) {
            ListenerAdapter listener = (ListenerAdapter) listeners.elementAt(i);
            if (change == ADDED) {
                listener.onAdded((Contact) subject);
            } else if (change == CHANGED) {
                listener.onChanged((Contact) subject);
            } else if (change == REMOVED) {
                listener.onRemoved((Contact) subject);
            } else {
                // Every other kind, that is GROUP_ADDED, is taken as a group.
                listener.onGroupAdded((Group) subject);
            }
        }
    }

    /** Applies what the gateway reports: "St" arrives as onStatusUpdate, "Rem" as onContactRemoved. */
    private final class Updates extends MessageHandler {

        public void onStatusUpdate(Contact update) {
            Contact contact = getContact(update.getKey());
            // Updates for contacts not in the store are ignored.
            if (contact != null) {
                contact.setStatus(update.getStatus());
                // An update without status text keeps the text shown before.
                if (update.getStatusText() != null) {
                    contact.setStatusText(update.getStatusText());
                }
                fire(CHANGED, contact);
            }
        }

        public void onContactRemoved(Contact removed) {
            Contact contact = (Contact) remove(removed.getKey());
            // A key not in the store fires nothing.
            if (contact != null) {
                fire(REMOVED, contact);
            }
        }

        public void onEvent(Event event) {
            // Other events are ignored, and a name already known keeps its first group, so each
            // group is announced once.
            if (event instanceof Group && !hasGroup(((Group) event).getName())) {
                groups.put(((Group) event).getName(), event);
                fire(GROUP_ADDED, event);
            }
        }
    }
}
