/*
 * Wraps one RMS record store named "IM_HISTORY_" followed by a roster-type character. Each
 * operation opens the store, works on it and closes it again. A record holds a big-endian int
 * sender id, a flags byte, an 8-byte millisecond timestamp and the text in writeUTF form.
 * SenderFilter reads the first four bytes to pick one sender. getEntries wraps the records in
 * StoredRecord objects sorted newest first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HistoryStore {
	private RecordStore store = null;

	private String storeName = "IM_HISTORY_";

	public HistoryStore(Character address) {
		try {
			// Concatenating the Character appends its single char to the prefix.
			storeName += address;
			store = RecordStore.openRecordStore(storeName, true);
			// Opening with create set to true only makes sure the store exists. It is closed at
			// once, since every method reopens it.
			store.closeRecordStore();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the record id that addRecord assigned, or -1 if writing to the byte stream fails. A
	 * RecordStoreException is rethrown after the store is closed.
	 */
	public final synchronized int addEntry(int senderId, byte flags, String text) throws RecordStoreException	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try	{
			openStore();
			// The byte layout is: 0–3 sender id, 4 flags, 5–12 timestamp, then a two-byte length
			// followed by the modified UTF-8 text.
			dos.writeInt(senderId);
			dos.writeByte(flags);
			
			long tst = System.currentTimeMillis();
			dos.writeLong(tst);
			
			dos.writeUTF(text);
			byte[] record = bos.toByteArray();
			int len = store.addRecord(record, 0, bos.size());
			closeStore();
			return len;
		} catch (IOException e) {
			closeStore();
			return -1;
		} catch (RecordStoreException e) {
			closeStore();
			throw e;
		}
	}

	public final void clearAll() throws RecordStoreException {
		openStore();
		// This enumeration has no filter, no ordering and no live updates.
		RecordEnumeration history = store.enumerateRecords(null, null, false);
		while(history.hasNextElement())	{
			int recordId = 0;
			try	{
				recordId = history.nextRecordId();
			} catch(Exception e) {}
			store.deleteRecord(recordId);
		}
		// The enumeration is released before the store is closed.
		history.destroy();
		closeStore();
	}

	public final synchronized Vector getEntries(int senderId) throws RecordStoreException {
		openStore();
		Vector entries = new Vector();
		RecordEnumeration en = store.enumerateRecords(
				senderId == 0 ? null : new SenderFilter(this, senderId), null, false);
		while(en.hasNextElement())
		{
			int recordId = 0;

			byte[] record = null;

			try {
				recordId = en.nextRecordId();
			} catch (Exception e) {}

			try {
				record = store.getRecord(recordId);
			} catch (Exception e) {}

			StoredRecord rec = new StoredRecord(recordId, record);
			entries.addElement(rec);
		}
		// Records arrive in no set order, so they are sorted in memory by timestamp.
		sortNewestFirst(entries);
		en.destroy();
		closeStore();
		return entries;
	}

	/**
	 * For each position i, compares i with every later element and swaps when the later one is
	 * newer. The newest of the rest thus ends at i. For dates 1,3,2: i=0 gives 3,1,2; i=1 gives
	 * 3,2,1.
	 */
	private static void sortNewestFirst(Vector v) {
		StoredRecord r1, r2;

		for (int i = 0; i < v.size() - 1; i++)
		{
			for (int j = i; j < v.size() - 1; j++)
			{
				r1 = (StoredRecord) v.elementAt(i);
				r2 = (StoredRecord) v.elementAt(j + 1);
				if (r1.getDate().getTime() < r2.getDate().getTime())
				{
					v.setElementAt(r2, i);
					v.setElementAt(r1, j + 1);
				}
			}
		}
	}

	/**
	 * Uses a SenderFilter with id 0, which matches every record, so the count covers the whole
	 * store. A store error yields 0.
	 */
	public final int countEntries(int senderId) {
		int n;
		try	{
			openStore();
			n = store.enumerateRecords(new SenderFilter(this, 0), null, true)
					.numRecords();
			closeStore();
		} catch (RecordStoreException e) {
			n = 0;
		}
		return n;
	}

	public final synchronized void deleteEntry(int entryId) throws RecordStoreException {
		openStore();
		store.deleteRecord(entryId);
		closeStore();
	}

	/**
	 * RMS counts opens per store, so each openStore here is paired with a closeStore.
	 */
	private void openStore() throws RecordStoreException {
		store = RecordStore.openRecordStore(storeName, true);
	}

	private void closeStore() throws RecordStoreException
	{
		store.closeRecordStore();
	}
}
