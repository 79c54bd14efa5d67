/*
 * Keeps a lazily created single instance that caches one HistoryStore per roster-type character.
 * It appends messages under a global cap of Config.historySize records. When the total across the
 * cached stores reaches the cap, records are removed contact by contact until at most half remain.
 * If that is not enough, every cached store is wiped before the new message is added.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class HistoryManager {
	private static HistoryManager instance = null;

	private Hashtable histories = new Hashtable();

	private HistoryManager() {}

	public static HistoryManager getInstance() {
		if (instance == null) {
			instance = new HistoryManager(); 
		}
		return instance;
	}

	/**
	 * Character compares by value, so the fresh Character objects callers pass all map to the same
	 * cached store.
	 */
	public final HistoryStore getHistory(Character address) {
		if (!histories.containsKey(address)) {
			histories.put(address, new HistoryStore(address));
		}
		return (HistoryStore)histories.get(address);
	}

	public final synchronized void storeMessage(Contact contact, byte flags, String text) {
		// A history size of 0 turns message storing off.
		if (Config.historySize == 0) {
			return;
		}
		int senderId = contact.getKey().hashCode();
		HistoryStore history = getHistory(new Character(contact.getTr()));
		if (history != null) {
			try {
				int recordsCount = IMLoader.getHistoryManager().countMessages();

				// For example, with historySize 100 and 100 stored records, trimOldest deletes
				// whole contacts until at most 50 remain.
				if (recordsCount >= Config.historySize) {
					trimOldest();
					// This is reached when the contact list runs out while more than half the cap
					// is still stored.
					if (countMessages() > Config.historySize / 2) {
						Enumeration en = histories.elements();
						HistoryStore h = null;
						while (en.hasMoreElements()) {
							h = (HistoryStore)en.nextElement();
							h.clearAll();
						}
					}
					IMLoader.showAlert("Please wait", "Cleaning history.", null, AlertType.INFO, 5000, null);
				}

				history.addEntry(senderId, flags, text);
			} catch (RecordStoreFullException re) {
				IMLoader.showAlert("Memory is full",
							"No memory to store message in history.",
							null, AlertType.ERROR, 2000, IMLoader.getCurrent());
				// When the store is full, the message is not stored, and older records are trimmed
				// to make room for later messages.
				trimOldest();
			} catch (RecordStoreException e) {}
		}
	}

	/**
	 * Sums every record of each store already in the cache; countEntries(0) counts all senders.
	 */
	private int countMessages() {
		int n = 0;
		Enumeration en = histories.elements();
		while (en.hasMoreElements()) {
			HistoryStore h = (HistoryStore)en.nextElement();
			n += h.countEntries(0);
		}
		return n;
	}

	private void trimOldest() {
		Enumeration en = IMLoader.getContacts().elements();
		// The count is checked before each contact, so trimming stops at the first contact after
		// which at most half the cap remains, and each contact's records go as a whole.
		while (en.hasMoreElements() && countMessages() > Config.historySize / 2) {
			Contact item = (Contact)en.nextElement();
			deleteBySender(item.getTr(), item.getKey().hashCode(), true);
		}
	}

	/**
	 * Returns false if any exception occurs during lookup or deletion, and true otherwise.
	 */
	public static boolean deleteBySender(char typeRoster, int senderId, boolean trim) {
		try {
			HistoryStore history = 
				IMLoader.getHistoryManager().getHistory(new Character(typeRoster));
			Vector vc = history.getEntries(senderId);
			// Deletes from the end of the vector, which holds the oldest entry since getEntries
			// sorts newest first.
			while(!vc.isEmpty()) {
				StoredRecord r = 
					(StoredRecord)vc.elementAt(vc.size() - 1);
				history.deleteEntry(r.getId());
				vc.removeElementAt(vc.size() - 1);
			}
			return true;
		} catch (Exception re) {
			return false;
		}
	}
}
