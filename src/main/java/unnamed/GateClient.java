package unnamed;

import core.IMLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Keeps one stream connection to the gate on its own thread and reconnects in a loop until
 * stopped. Each line goes out and comes back as a single 0xfe marker byte followed by a writeUTF
 * string.
 */
public final class GateClient extends ClientBase {

    private String gateUrl = "socket://gate.im.example:30000";
    private String gateHost;

    public GateClient(GateListener listener) {
        this.listener = listener;
        gateUrl = ClientBase.getSetting("GATE-SOCK-URL", "socket://gate.im.example:30000");
        gateHost = gateUrl;
    }

    public GateClient(GateListener listener, String gateHost) {
        this.listener = listener;
        this.gateHost = gateHost;
    }

    public final void start() {
        
       // With a fallback available in TCP mode, one failed attempt is enough to switch clients in
       // run(). Otherwise three attempts are made.
       if (Checksum.hasFallback() && Config.tcpMode) {
            retries = 1;
        } else {
            retries = 3;
        }
        
        thread = new Thread(this);
        thread.start();
        timer = new Timer();
        watchdog = new WatchdogTask(this, this);
        // The watchdog first runs after 600000 ms (10 minutes) and then every 10 minutes.
        timer.schedule(watchdog, 600000, 600000);
    }

    public final String getTransport() {
        return transport;
    }

    public final void onReset(String reason) {
    }

    public final String getGateHost() {
        return gateHost;
    }

    public final void setGateHost(String gateHost) {
        this.gateHost = gateHost;
    }
    
    public final void reconnect() {
        closeStreams();
    }

    public final synchronized void sendMessage(String text) {
        String str = text;
        // enabled is false only after a SecurityException on open. The text is dropped, not
        // queued, and TCP mode is cleared.
        if (!enabled) {
            Checksum.setFlag(0, Config.TCP_MODE_SLOT);
            new MessageForm((byte) 3, Strings.get(Strings.networkDenied));
            return;
        }
        // Empty text is sent as the fixed Nop command instead.
        if ("".equals(str)) {
            str = "Nop back(true)";
        }
        // Before login, or after the streams close, output is null and the write throws. The line
        // is then queued and flushed on the next connection.
        try {
            writeLine(str, output);
            connected = true;
            IMLoader.getAccountsScreen().setHighlighted(connected);
            return;
        } catch (Exception ex) {
        }

        synchronized (this) {
            pendingMessages.addElement(str);
        }
    }

    /**
     * writeUTF adds a 2-byte length and encodes as modified UTF-8. A line over 65535 encoded bytes
     * throws IOException.
     */
    private static void writeLine(String line, DataOutputStream tmp) throws IOException {
        tmp.write(0xfe);
        String sb = new StringBuffer().append(line).append("\n").toString();
        tmp.writeUTF(sb);
        tmp.flush();
    }

    /**
     * Tries up to retries times with a 5 s pause after each failure. A SecurityException stops at
     * once and disables the client, which ends run().
     */
    private boolean openConnection() {
        int left = retries;
        boolean ok = false;
        while (left > 0 && !ok) {
            try {
                connection = (StreamConnection) Connector.open(gateHost);
                input = connection.openDataInputStream();
                outputTemp = connection.openDataOutputStream();
                ok = true;
            } catch (SecurityException e) {
                left = 0;
                enabled = false;
            } catch (Exception e) {
                --left;
                closeStreams();
                try {
                    Thread.sleep(5000L);
                } catch (Exception ignore) {
                }
            }
        }

        return ok;
    }

    /**
     * Sends queued lines oldest first and removes each only after its write succeeds, so a failed
     * line stays queued.
     */
    private void flushPending() throws IOException {

        synchronized (this) {
            while (pendingMessages.size() > 0) {
                try {

                    writeLine((String) pendingMessages.elementAt(0), outputTemp);
                    pendingMessages.removeElementAt(0);

                } catch (Exception b) {
                    throw new IOException();
                }
            }
        }
    }

    private void readResponse() throws IOException {

        int cmdChar;
        // Skips any bytes before the 0xfe marker. End of stream throws, which ends the read loop.
        for (cmdChar = input.read();
                cmdChar != 0xfe && cmdChar != -1;
                cmdChar = input.read()) {
        }
        if (cmdChar == -1) {
            throw new IOException();
        }
        lastLine = input.readUTF();
        listener.onData(lastLine);
        // Each received line refreshes the activity time checked by the watchdog.
        lastActivity = new Date().getTime();
    }

    public final void run() {

        while (!stopped) {
            active = openConnection();
            if (!enabled) {
                break;
            }
            if (active) {
                try {
                    GateClient tmpThis = this;
                    codec = IMLoader.getAccountManager();
                    // loggedIn is set after the first connection, so this handshake runs only on
                    // reconnects. It sends the identity line, waits for one reply, then sends a
                    // login for each connected transport in the fixed order I, A, J, M, Y, G.
                    if (tmpThis.loggedIn) {
                        String digest = "digest(" + DeviceInfo.digest(Checksum.getInstance().getInstallId()) + ") ";
                        String imei = DeviceInfo.getImei();
                        String tmpref = "Id inst(" + Checksum.getInstance().getInstallId() + ") " + (imei != null ? new StringBuffer().append("imei(").append(imei).append(") ").toString() : "");
                        AccountManager.getInstance();
                        Checksum.getInstance();
                        String kdigest = tmpref + AccountManager.getKeyByLogin(Checksum.getInstance().getStoredKey()) + " prtcl(320)";
                        writeLine(kdigest, tmpThis.outputTemp);
                        tmpThis.readResponse();
                        if (tmpThis.codec.isConnected('I')) {
                            kdigest = tmpThis.codec.buildLoginCommand('I', (byte) -1);
                            writeLine(kdigest, tmpThis.outputTemp);
                        }
                        if (tmpThis.codec.isConnected('A')) {
                            kdigest = tmpThis.codec.buildLoginCommand('A', (byte) -1);
                            writeLine(kdigest, tmpThis.outputTemp);
                        }
                        if (tmpThis.codec.isConnected('J')) {
                            kdigest = tmpThis.codec.buildLoginCommand('J', (byte) -1);
                            writeLine(kdigest, tmpThis.outputTemp);
                        }
                        if (tmpThis.codec.isConnected('M')) {
                            kdigest = tmpThis.codec.buildLoginCommand('M', (byte) -1);
                            writeLine(kdigest, tmpThis.outputTemp);
                        }
                        if (tmpThis.codec.isConnected('Y')) {
                            kdigest = tmpThis.codec.buildLoginCommand('Y', (byte) -1);
                            writeLine(kdigest, tmpThis.outputTemp);
                        }
                        if (tmpThis.codec.isConnected('G')) {
                            kdigest = tmpThis.codec.buildLoginCommand('G', (byte) -1);
                            writeLine(kdigest, tmpThis.outputTemp);
                        }
                    }
                    // A failed handshake or flush is ignored here. The read loop below finds out
                    // whether the stream still works.
                    flushPending();					
                } catch (Exception e) {				
                }

                // Handshake writes used outputTemp so sendMessage could not interleave lines with
                // them. Only now does sendMessage write to the live stream.
                output = outputTemp;
                outputTemp = null;
                loggedIn = true;
                // Reads until an error, then closes and goes back to reconnecting.
                while (!stopped) {
                    try {
                        readResponse();
                    } catch (Exception a) {

                        closeStreams();
                        break;
                    }
                }
                continue;
            }
            // On connect failure with a fallback, this client hands over. It turns off TCP mode,
            // starts a new connection, passes it the queued lines and ends this thread. With
            // nothing queued it asks for a fresh login instead.
            if (Checksum.hasFallback() && Config.tcpMode) {
                Config.tcpMode = false;
                Checksum.setFlag(0, Config.TCP_MODE_SLOT);
                IMLoader.getAccountManager().createClient();
                IMLoader.getAccountManager().getConnection().start();
                System.out.println(new StringBuffer().append(": ").append(pendingMessages.size()).toString());
                if (pendingMessages.size() > 0) {
                    try {
                        for (int i = 0; i < pendingMessages.size(); i++) {
                            IMLoader.getAccountManager().getConnection().sendMessage((String) pendingMessages.elementAt(i));
                        }
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                IMLoader.getInstance().loginAgain();
                return;
            }
            // If the listener does not handle the error, wait up to 60 s, or until notified,
            // before the next attempt.
            boolean handled = listener.handleConnectionError("Connecting failed.");
            if (!handled) {
                synchronized (this) {
                    try {
                        wait(60000L);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    /**
     * Each close is guarded separately so one failure does not skip the rest.
     */
    public final void closeStreams() {
        active = false;
        try {
            if (output != null) {
                output.close();
                output = null;
            }
        } catch (Exception ignore) {
        }
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Exception ignore) {
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Closing the streams makes the blocked read fail, so the run loop sees stopped and exits.
     */
    public final void shutdown() {
        stopped = true;
        timer.cancel();
        watchdog.cancel();
        timer = null;
        watchdog = null;
        closeStreams();
    }

    public final void stop() {
        shutdown();
    }

    public final void restart() {
        thread = new Thread(this);
        thread.start();
    }

    // Accessors used by the watchdog task
    static long getLastActivity(GateClient client) {
        return client.lastActivity;
    }

    /**
     * Returns the value it stored.
     */
    static long setLastActivity(GateClient client, long lastActivity) {
        client.lastActivity = lastActivity;
        return lastActivity;
    }

    private volatile boolean connected = false;

    /**
     * Written by shutdown and read by the connection thread.
     */
    private volatile boolean stopped = false;
    private int retries;
    private Vector pendingMessages = new Vector();
    private GateListener listener = null;
    private StreamConnection connection = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    private DataOutputStream outputTemp = null;
    private String lastLine = null;
    private Thread thread;
    private boolean loggedIn = false;
    private long lastActivity;
    private Timer timer = null;
    private WatchdogTask watchdog = null;
    private AccountManager codec = null;
    private boolean active = false;
    private boolean enabled = true;
    private String transport = "tcp";
}
