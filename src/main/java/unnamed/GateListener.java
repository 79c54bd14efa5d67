package unnamed;

public interface GateListener {
	public void onData(String line);
	public boolean handleError(String errMsg);
}
