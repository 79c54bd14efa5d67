/*
 * Keeps avatar hashes keyed by contact key in a Hashtable that mirrors an RMS record store, where
 * each record is one writeUTF string "key\nhash". The constructor loads every record once; put and
 * remove then change the map first and the store second, and remove also deletes the avatar pixels
 * that Contact keeps in a per-tr store named by imageStorePrefix plus the tr character. Every
 * store error is swallowed, so after a failure the map and the store can disagree until the next
 * start.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class AvatarHashCache
{

	private static AvatarHashCache instance;
	private Hashtable hashes;
	/**
	 * Record store names. Image stores get the tr character appended, e.g. tr 'i' gives
	 * "AVATARS_IMAGES_STORE_i".
	 */
	private static String hashStoreName = "AVATARS_HASH_RECORD_STORE_NAME";
	private static String imageStorePrefix = "AVATARS_IMAGES_STORE_";

	private AvatarHashCache()
	{
		new Stack();
		hashes = new Hashtable();
		RecordStore recordStore = null;
		try
		{
			// Passing true creates an empty store on first use, so the loop below simply finds no
			// records.
			recordStore = RecordStore.openRecordStore(hashStoreName, true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
			// each record holds "key\nhash"
			while (enumeration.hasNextElement())
			{
				byte record[] = recordStore.getRecord(enumeration.nextRecordId());
				ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
				String entry = new DataInputStream(byteInput).readUTF();
				// A record without a newline makes indexOf return -1, so substring throws, the
				// catch ends the loop, and any later records stay unloaded.
				String key = entry.substring(0, entry.indexOf("\n"));
				String hash = entry.substring(entry.indexOf("\n") + 1);
				hashes.put(key, hash);
			}
		}
		catch (Exception exception)
		{
		}
		finally
		{
			try
			{
				// If openRecordStore threw, recordStore is still null here and the resulting
				// exception is ignored.
				recordStore.closeRecordStore();
			}catch (Exception exception)
			{
			}
		}

		return;
	}

	public static AvatarHashCache getInstance()
	{
		// Lazy creation is unsynchronized, so two threads calling this at the same moment could
		// each build and load a separate instance.
		if (instance == null)
			instance = new AvatarHashCache();
		return instance;
	}

	public String get(String key)
	{
		return (String)hashes.get(key);
	}

	public void put(String key, String hash)
	{
		boolean isNew;
		// Checked before the map is updated so it tells whether an old record may exist in the
		// store.
		isNew = !hashes.containsKey(key);
		hashes.put(key, hash);
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(hashStoreName, true);
			// Only a key already in the map has an old record to find, and only the first record
			// whose key part matches is deleted before the new one is added.
			if (!isNew)
			{
				RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
				while (enumeration.hasNextElement())
				{
					int recordId = enumeration.nextRecordId();
					byte record[] = recordStore.getRecord(recordId);
					ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
					String entry = new DataInputStream(byteInput).readUTF();
					if (entry.substring(0, entry.indexOf("\n")).equals(key))
					{
						recordStore.deleteRecord(recordId);
						break;
					}
				}
			}
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			new DataOutputStream(byteOutput).writeUTF((new StringBuffer()).append(key).append("\n").append(hash).toString());
			// The replacement is appended, so its record id differs from the deleted one's.
			recordStore.addRecord(byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
		}
		catch (Exception exception)
		{
		}
		finally
		{
			try
			{
				recordStore.closeRecordStore();
			}catch (Exception exception)
			{
			}
		}
		return;
	}

	public synchronized void loadImage(Contact contact)
	{
		// The image record is looked up by the contact's full key, e.g. "tr=i;id=42". If none is
		// found, null is set and getAvatar falls back to the default image.
		contact.setAvatar(Contact.loadImage((new StringBuffer()).append(imageStorePrefix).append(contact.getTr()).toString(), contact.getKey()));
	}

	/**
	 * Decodes the bytes into an Image and stores its pixels under the contact key. An IOException
	 * from decoding or reading is ignored and nothing is stored.
	 */
	public static void saveImage(char tr, String userId, byte imageData[])
	{
		try
		{
			String key;
			key = Contact.keyOf(tr, userId);
			Contact.saveImage((new StringBuffer()).append(imageStorePrefix).append(tr).toString(), key, Image.createImage(new ByteArrayInputStream(imageData)));
		}
		catch (IOException ioexception)
		{
		}
		return;
	}

	public void remove(char tr, String userId)
	{
		// The map entry and the first matching hash record are removed. The image is deleted
		// afterwards even if the hash store could not be opened.
		String key = Contact.keyOf(tr, userId);
		hashes.remove(key);
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(hashStoreName, true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement())
			{
				int recordId = enumeration.nextRecordId();
				byte record[] = recordStore.getRecord(recordId);
				ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
				String entry = new DataInputStream(byteInput).readUTF();
				if (entry.substring(0, entry.indexOf("\n")).equals(key))
				{
					recordStore.deleteRecord(recordId);
					break;
				}
			}
		}
		catch (Exception exception)
		{
		}
		finally
		{
			try
			{
				recordStore.closeRecordStore();
			}catch (Exception exception)
			{
			}
		}
		Contact.deleteImage((new StringBuffer()).append(imageStorePrefix).append(tr).toString(), key);
		return;
	}

}
