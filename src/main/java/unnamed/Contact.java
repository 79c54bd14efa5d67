/*
 * Holds one contact's tr character, ids, login, group, status and avatar, and converts status
 * bytes 1–6 to localized labels and three-letter codes and back. Anything out of range maps to
 * offline (6). Its static helpers keep avatar pixels in RMS records laid out as writeUTF id,
 * width, height, a timestamp, a pixel count and that many ARGB ints. loadImage and deleteImage
 * find a record by scanning for the id. getKey and keyOf build the same "tr=<tr>;id=<userId>"
 * string, and the avatar hash cache and contact lookups depend on that format.
 */
package unnamed;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
	A single contact entry with its status and cached avatar.
*/
public class Contact
{
	/**
	 * Status byte 1–6, the same codes used by statusLabel, statusCode and parseStatus.
	 */
	private byte status;
	private char tr;
	private String login;
	private String userId; 
	private String groupName;
	private String statusText;

	private Image avatar;

	public Contact()
	{
	}

	public Contact(char tr, String userId)
	{
		// Login defaults to the user id, status to 6 (offline), and status text to none.
		this(tr, userId, userId, (byte) 6, null);
	}

	public Contact(char tr, String userId, String login, byte status, String statusText)
	{
		this.statusText = null;
		avatar = null;

		this.tr = tr;
		this.userId = userId;
		this.login = login;
		this.status = status;
		this.statusText = statusText;

		// The hash check avoids opening an image store for contacts that have no cached avatar.
		if (Config.isAvatarsShown())
		{
			if (AvatarHashCache.getInstance().get(getKey()) != null)
				AvatarHashCache.getInstance().loadImage(this);
		}
	}

	public byte getStatus()
	{
		return status;
	}

	public Image getAvatar()
	{
		// A contact without a loaded avatar shares the default image instead of returning null.
		if (avatar == null)
		{
			return IconCache.getDefaultAvatar();
		}
		else
		{
			return avatar;
		}
	}

	public String getStatusLabel()
	{
		return statusLabel(status);
	}
 
	public void setStatus(byte status)
	{
		this.status = status;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getStatusText()
	{
		return statusText;
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public char getTr()
	{
		return tr;
	}

	public String getKey()
	{
		// Built from the current userId, so after setUserId the key changes. For tr 'i' and id
		// "42" it is "tr=i;id=42".
		return "tr=" + tr + ";" + "id=" + userId;
	}

	public boolean requestAdd()
	{
        return IMLoader.getAccountManager().requestAdd(this);
    }

	public static String keyOf(char tr, String userId)
	{
		return "tr=" + tr + ";" + "id=" + userId;
	}

	public static String statusLabel(byte status)
	{
		switch (status)
		{
			case 1: return Strings.get(Strings.STATUS_ONLINE);
			case 2: return Strings.get(Strings.STATUS_AWAY);
			case 3: return Strings.get(Strings.STATUS_DND);
			case 4: return Strings.get(Strings.STATUS_NA);
			case 5: return Strings.get(Strings.STATUS_INVISIBLE);
			case 6: return Strings.get(Strings.STATUS_OFFLINE);
		}
		// Values outside 1–6 show as offline.
		return Strings.get(Strings.STATUS_OFFLINE);
	}

	public static String statusCode(byte status)
	{
		switch (status)
		{
			case 1: return "ONL";
			case 2: return "AWY";
			case 3: return "DND";
			case 4: return "N/A";
			case 5: return "INV";
			case 6: return "OFL";
		}
		return "OFL";
	}

	public static byte parseStatus(String status)
	{
		if ("ONL".equals(status)) return 1;
		if ("AWY".equals(status)) return 2;
		if ("DND".equals(status)) return 3;
		if ("N/A".equals(status)) return 4;
		if ("INV".equals(status)) return 5;
		if ("OFL".equals(status)) return 6;
		// Null or unrecognized codes parse as offline, e.g. "XYZ" gives 6.
		return 6;
	}

	public boolean isTwitter()
	{
		// True only when tr equals the character held by AccountManager.twitterKey.
		if (tr == AccountManager.twitterKey.charValue())
			return true;
		
		return false;
	}

	public void setAvatar(Image avatar)
	{
		this.avatar = avatar;
	}

	/**
	 * The id written may be a full contact key, as AvatarHashCache passes one. A new record is
	 * always added without removing older ones for the same id. Each pixel takes four bytes, so a
	 * 32×32 image adds 4096 bytes after a header of 18 bytes plus the UTF id.
	 */
	public static void saveImage(String recordStoreName, String userId, Image image)
	{
		
		// A null or empty id stores nothing, so such images can never be looked up.
		if (userId == null || userId.length() == 0)
			return;

		// get pixels representation
		int height = image.getHeight();
		int width = image.getWidth();
		int[] pixels = new int[width * height];

		RecordStore rs = null;
		try
		{
			// Pixels are read inside the try, so a failure here leaves the store untouched.
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			// open record store
			rs = RecordStore.openRecordStore(recordStoreName, true);
			// create object array output stream
			ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutStream);
			// write user ID
			dataOutputStream.writeUTF(userId);

			// write img parameters
			dataOutputStream.writeInt(width);
			dataOutputStream.writeInt(height);
			// The save time is stored but loadImage skips over it.
			dataOutputStream.writeLong(System.currentTimeMillis());

			// write pixels representation
			dataOutputStream.writeInt(pixels.length);
			for (int i = 0; i < pixels.length; i++)
			{
				dataOutputStream.writeInt(pixels[i]);
			}

			// write data as byte array
			dataOutputStream.flush();
			dataOutputStream.close();
			byte[] bytes = byteArrayOutStream.toByteArray();
			// add bytes to records storage
			rs.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception rssse)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns null when the store is empty, no record matches, or reading fails. If several
	 * records match, it returns the one the enumeration reaches last.
	 */
	public static Image loadImage(String recordStoreName, String userId)
	{
		RecordStore rs = null;
		Image image = null;
		try
		{
			// open record store
			rs = RecordStore.openRecordStore(recordStoreName, true);
			// enumerate records
			RecordEnumeration e = rs.enumerateRecords(null, null, true);
			// The count is fixed before the loop, so it visits each record that existed at the
			// start.
			int num = e.numRecords();
			for (int i = 0; i < num; i++)
			{
				int id = e.nextRecordId();
				byte[] bytes = rs.getRecord(id);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				String user = dataInputStream.readUTF();
				if (user.equals(userId))
				{
					// load int parameters
					int width = dataInputStream.readInt();
					int height = dataInputStream.readInt();
					dataInputStream.readLong();
					int imgLen = dataInputStream.readInt();
					// reset pixels
					int[] pixels = new int[width * height];
					for (int j = 0; j < imgLen; j++)
					{
						pixels[j] = dataInputStream.readInt();
					}
					// create image
                    image = Image.createRGBImage(pixels, width, height, false);
                    // close streams
                    dataInputStream.close();
					byteArrayInputStream.close();
				}
			}
		}
		catch (InvalidRecordIDException ex)
		{
		}
		catch (Exception rssse)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		return image;
	}

	/**
	 * Removes the first record whose id matches. When it was the last record, the store itself is
	 * deleted.
	 */
	public static void deleteImage(String recordStoreName, String userId)
	{
		RecordStore rs = null;
		try
		{
			// open record store
			rs = RecordStore.openRecordStore(recordStoreName, true);
			// enumerate records
			RecordEnumeration e = rs.enumerateRecords(null, null, true);
			int num = e.numRecords();
			for (int i = 0; i < num; i++)
			{
				int id = e.nextRecordId();
				byte[] bytes = rs.getRecord(id);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				String user = dataInputStream.readUTF();
				if (user.equals(userId))
				{
					rs.deleteRecord(id);
					if (rs.getNumRecords() == 0)
					{
						// RMS refuses to delete a store this MIDlet still has open, so it is
						// closed first. The later close in finally then fails, and the failure is
						// ignored.
						rs.closeRecordStore();
						RecordStore.deleteRecordStore(recordStoreName);
					}
					break;
				}
			}
		}
		catch (InvalidRecordIDException ex)
		{
		}
		catch (Exception rssse)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}
}
