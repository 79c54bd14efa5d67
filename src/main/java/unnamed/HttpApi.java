package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Change it in order to use another server
 * 
 */
public final class HttpApi {

	private static String BASE_URL = ClientBase.getSetting("STATS-URL", "http://appreview.im.example/ws/");
	private static String APP_NAME = "im_lite_midp";

	/**
	 * Starts a task that repeats every 30 minutes.
	 */
	public static void startPeriodicStats() {
		TimerTask ttask = new RefreshTask();
		Timer timer = new Timer();
		// First run is immediate, then every 1800000 ms (30 × 60 × 1000).
		timer.schedule(ttask, 0L, 30 * 60 * 1000L);
	}

	/**
	 * Starts the loader thread once.
	 */
	public static synchronized void fetchStatsInBackground() {

		new ListLoaderThread().start();

	}

	/**
	 * Up to three attempts. Any status other than 200 counts as a failure. Returns null if every
	 * attempt fails.
	 */
	private static byte[] httpGetWithRetry(String uri) {

		byte[] result = null;
		HttpConnection con = null;
		DataInputStream in = null;
		int retries = 3;

		while (retries > 0) {
			try {

				con = (HttpConnection) Connector.open(uri,
						Connector.READ_WRITE, false);
				con.setRequestMethod(HttpConnection.GET);
				int code = con.getResponseCode();
				if (code != HttpConnection.HTTP_OK) {
					throw new Exception("ResponseCode = " + code);
				}
				in = con.openDataInputStream();
				long length = con.getLength();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				long remaining = length;
				// With no length (-1), reads until end of stream. Otherwise it reads exactly that
				// many bytes, and an early end throws and counts as a failed attempt. A length of
				// 2500 reads 1024, 1024, then 452.
				while (length < 0 || remaining > 0) {
					int want = chunk.length;
					if (length >= 0 && remaining < want) {
						want = (int) remaining;
					}
					int read = in.read(chunk, 0, want);
					if (read == -1) {
						if (length >= 0) {
							throw new EOFException();
						}
						break;
					}
					bout.write(chunk, 0, read);
					remaining -= read;
				}
				result = bout.toByteArray();
				// Ends the loop. The finally block still closes the stream and connection.
				retries = 0;

			} catch (Exception cx) {

				retries--;
				if (in != null) {
					try {
						in.close();
					} catch (Exception ecx) {
					}
					in = null;
				}
				if (con != null) {
					try {
						con.close();
					} catch (Exception ecx) {
					}
					con = null;
				}

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ecx) {
					}
				}
				if (con != null) {
					try {
						con.close();
					} catch (Exception ecx) {
					}
				}
			}
		}

		return result;

	}

	/**
	 * Performs a GET request for a path relative to the base URL.
	 */
	public static byte[] fetchPath(String path) {
		return httpGetWithRetry(BASE_URL + path);
	}

	/**
	 * Builds the URL with the app and device parameters.
	 * 
	 * @return String
	 */
	static String buildStatsUrl() {

		String locale = System.getProperty("microedition.locale");
		// A missing property gives an empty locale. Hyphens become underscores, so "en-US" is sent
		// as "en_US".
		locale = locale == null ? "" : locale.replace('-', '_');
		return BASE_URL + "a.do?" + "osver=2.0" + "&appver="
				+ DeviceInfo.getAppVersion() + "&app_shname=" + APP_NAME + "&locale="
				+ locale + "&width=" + DeviceInfo.getScreenWidth() + "&imei="
				+ DeviceInfo.getImei();
	}

	/**
	 * Performs a GET request for the given URL.
	 */
	static byte[] fetchBytes(String uri) {
		return httpGetWithRetry(uri);
	}

}
