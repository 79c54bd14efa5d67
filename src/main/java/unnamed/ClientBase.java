package unnamed;

import core.IMLoader;

/** A connection to the gateway: the socket one (GateClient) or the HTTP one (HttpGateClient). */
public abstract class ClientBase implements Runnable {

    private String sessionId = "";
    protected String path = "";

    /** An application property of the JAD, or the default when it is not set. */
    public static String getSetting(String name, String def) {
        String value = IMLoader.getInstance().getAppProperty(name);
        return value == null || value.trim().length() == 0 ? def : value.trim();
    }

    public abstract void start();

    /** Sends one line, or several separated by newlines; "" asks the gateway for what it holds. */
    public abstract void sendMessage(String text);

    /** "tcp" or "http". */
    public abstract String getTransport();

    public abstract String getGateHost();

    public abstract void setGateHost(String gateHost);

    public abstract void stop();

    public final synchronized String getSessionId() {
        return sessionId;
    }

    public final synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final synchronized void setPath(String path) {
        this.path = path;
    }

    /** Sends commands separated by '|', whose values carry '|' escaped. */
    public final void sendCommands(String commands) {
        sendMessage(commands.replace('|', '\n').trim());
    }
}
