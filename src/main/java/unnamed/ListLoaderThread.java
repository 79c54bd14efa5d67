package unnamed;

import java.util.Vector;

/**
 * Fetches the notices, and parses and shows them only when their hash differs from the last one
 * stored.
 */
final class ListLoaderThread extends Thread {
	public final void run() {
		byte[] data = HttpApi.fetchBytes(HttpApi.buildStatsUrl());
		long hash;
		// nothing to do when the content is unchanged since the last run
		if ((hash = new String(data).hashCode()) == Checksum.getLong(Config.NOTICES_HASH_SLOT)) {
			return;
		}

		Vector entries;
		Registry.update(entries = Parser.parse(new String(data)));
		// The hash is stored only after the update, so a failure before this line leaves the next
		// run trying again.
		Checksum.setLong(hash, Config.NOTICES_HASH_SLOT);
		Notices.show(entries);
	}
}
