package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The gateway connection over HTTP: the queued lines are posted to the gate URL, and the answer
 * holds the lines that the gateway has for this session. The session id and path come from the
 * gateway's "Id sid" answer.
 */
public final class HttpGateClient extends ClientBase {

    private final GateListener listener;
    private String gateHost;
    private final Vector queue = new Vector();
    private volatile boolean stopped = false;

    public HttpGateClient(GateListener listener) {
        this.listener = listener;
        gateHost = ClientBase.getSetting("GATE-HTTP-URL", "http://gate.im.example:80/gate");
    }

    public final void start() {
        new Thread(this).start();
    }

    public final String getTransport() {
        return "http";
    }

    public final String getGateHost() {
        return gateHost;
    }

    public final void setGateHost(String gateHost) {
        this.gateHost = gateHost;
    }

    public final synchronized void sendMessage(String text) {
        queue.addElement("".equals(text) ? "Nop back(true)" : text);
        notifyAll();
    }

    /** Ends the session; what was queued last, such as the Logout lines of an exit, is posted first. */
    public final void stop() {
        String body;
        synchronized (this) {
            stopped = true;
            notifyAll();
            body = takeQueue();
        }
        if (body.length() > 0) {
            try {
                post(body);
            } catch (Exception e) {
                // the gateway can't be reached; the session ends all the same
            }
        }
    }

    private String takeQueue() {
        StringBuffer sb = new StringBuffer();
        while (!queue.isEmpty()) {
            sb.append(queue.elementAt(0)).append('\n');
            queue.removeElementAt(0);
        }
        return sb.toString();
    }

    public final void run() {
        while (!stopped) {
            String body;
            synchronized (this) {
                while (queue.isEmpty() && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (stopped) {
                    return;
                }
                body = takeQueue();
            }
            try {
                String answer = post(body);
                if (answer.length() > 0) {
                    listener.onData(answer);
                }
            } catch (Exception e) {
                synchronized (this) {
                    queue.insertElementAt(body.trim(), 0);
                }
                if (!listener.handleConnectionError("Connecting failed.")) {
                    synchronized (this) {
                        try {
                            wait(60000L);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
        }
    }

    private String post(String body) throws Exception {
        String sid = getSessionId();
        String url = gateHost + path + (sid.length() > 0 ? "?sid=" + sid : "");
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        OutputStream out = null;
        InputStream in = null;
        try {
            byte[] data = body.getBytes("UTF-8");
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            out = connection.openOutputStream();
            out.write(data);
            out.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                answer.write(chunk, 0, n);
            }
            return new String(answer.toByteArray(), "UTF-8");
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (java.io.IOException e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (java.io.IOException e) {
            }
            connection.close();
        }
    }
}
