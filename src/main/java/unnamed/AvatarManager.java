/*
 * Static entry point for avatars: addRequest queues a fetch on AvatarLoader and ignores any
 * exception, while remove and lookup delegate to AvatarHashCache using keys built by
 * Contact.keyOf.
 */
package unnamed;

public final class AvatarManager
{
	private static AvatarManager instance;

	public static AvatarManager getInstance()
	{
		if (instance == null)
			instance = new AvatarManager();
		return instance;
	}

	public static void addRequest(char tr, String userId, String login, int size)
	{
		try
		{
			AvatarLoader.getInstance().enqueue(tr, userId, login, size);
		}
		catch (Exception exception)
		{
		}
	}

	public static void remove(char tr, String userId)
	{
		AvatarHashCache.getInstance().remove(tr, userId);
	}

	public static String lookup(char tr, String userId)
	{
		String key = Contact.keyOf(tr, userId);
		return AvatarHashCache.getInstance().get(key);
	}

}
