package unnamed;

import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: another user of the stand-in gateway, who speaks the protocol over a socket of its own. */
final class Peer {

    final List<String> received = new CopyOnWriteArrayList<>();
    private final Socket socket;
    private final DataOutputStream out;

    /** Installs, opens a session and logs the account in with this status. */
    Peer(char network, String login, String password, String status) throws Exception {
        // The gateway must listen on local port 30000.
        socket = new Socket("127.0.0.1", 30000);
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Any exception, as when the socket closes, ends the reader quietly.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // A frame is the byte 0xFE followed by a writeUTF string. Any other byte is
                    // skipped until the next 0xFE.
                    if (in.read() == 0xFE) {
                        // One frame may hold several lines; each is stored trimmed.
                        for (String line : in.readUTF().split("\n")) {
                            received.add(line.trim());
                        }
                    }
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The handshake asks for options, echoes back the inst the gateway gave, waits for the
        // last Transp line (end(true)), logs in, and waits for Auth on that network.
        send("AskGateOpt prtcl(320)");
        send("Id inst(" + await("^Id inst\\((\\w+)\\)") + ") prtcl(320)");
        await("^Transp .*end\\(true\\)");
        send("Login tr(" + network + ") lgn(" + login + ") pwd(" + password + ") status(" + status + ")");
        await("^Auth tr\\(" + network + "\\)");
    }

    void send(String line) throws Exception {
        // Locks out so frames sent from several threads do not interleave.
        synchronized (out) {
            out.write(0xFE);
            // writeUTF takes at most 65535 encoded bytes. The newline ends the line inside the
            // frame.
            out.writeUTF(line + "\n");
            out.flush();
        }
    }

    /** Waits for a received line that matches; returns its first group, or the line. */
    String await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Searches every line received so far, older ones too, so a line that came before the
            // call matches at once.
            for (String line : received) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    // If the regex has a group, the first group is returned, as for the inst
                    // value.
                    return m.groupCount() > 0 ? m.group(1) : line;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("the peer waited in vain for " + regex + "; it received " + received);
        // fail always throws, so this null is never returned.
        return null;
    }

    void close() throws Exception {
        socket.close();
    }
}
