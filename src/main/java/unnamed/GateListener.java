package unnamed;

public interface GateListener {
	public void onData(String line);
	/**
	 * Returns true when handled. False makes the client wait 60 s before retrying.
	 */
	public boolean handleConnectionError(String errMsg);
}
