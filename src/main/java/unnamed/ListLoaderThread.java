package unnamed;

import java.util.Vector;

final class ListLoaderThread extends Thread {
	public final void run() {
		byte[] data = HttpApi.fetchBytes(HttpApi.buildStatsUrl());
		long hash;
		// nothing to do when the content is unchanged since the last run
		if ((hash = new String(data).hashCode()) == Checksum.getTimestamp(25)) {
			return;
		}

		Vector entries;
		Registry.update(entries = Parser.parse(new String(data)));
		Checksum.setTimestamp(hash, 25);
		Notices.show(entries);
	}
}
