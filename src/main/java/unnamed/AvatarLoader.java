/*
 * Batches avatar requests and fetches them over HTTP on one background thread that the constructor
 * starts. enqueue, under the object lock, adds a URL-encoded form fragment numbered by its place
 * in the batch and adds the caller's size to a running total, then notifies the worker. run waits
 * until the total passes 51200 or the queue has sat two seconds, and takes and clears the whole
 * batch under the lock. It then calls sendRequest outside the lock, so enqueue is not blocked
 * during network I/O. sendRequest derives the gateway URL from the account connection, posts the
 * joined fragments, reads the multipart boundary from the response and hands the stream to
 * MultipartParser, trying up to three times.
 */
package unnamed;

import core.IMLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class AvatarLoader implements Runnable
{
    /**
     * Form fragments waiting for the next POST, in arrival order.
     */
    private Vector pendingRequests;
    /**
     * Sum of the sizes passed to enqueue since the last flush. It is used only for the 51200
     * threshold.
     */
    private int pendingBytes;
    /**
     * True while at least one request waits. It switches the wait from untimed to a two-second
     * timeout.
     */
    private boolean hasPending;
    /**
     * Set when a timed wait lasts two seconds with requests pending. It forces a flush below the
     * size threshold.
     */
    private boolean flushRequested;

    private static AvatarLoader instance;
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Attempts left for the current batch. sendRequest resets it to 3.
     */
    private byte repeatCount = 3;
    private boolean connecting = false;

    private AvatarLoader()
    {
        pendingRequests = new Vector();
        // The worker loops forever, so only one loader and thread should exist, which getInstance
        // provides.
        new Thread(this).start();
    }

    public static AvatarLoader getInstance()
    {
        if (instance == null)
            instance = new AvatarLoader();
        return instance;
    }

    public final void run()
    {
        StringBuffer buffer = new StringBuffer();
        do
        {
            synchronized (this)
            {
                // wait until enough data is queued or queued requests have been idle for two seconds
                while (pendingBytes <= 51200 && !flushRequested)
                {
                    long startTime = System.currentTimeMillis();
                    try
                    {
                        // Waiting with timeout 0 blocks until enqueue calls notify.
                        wait(hasPending ? 2000L : 0L);
                    }
                    catch (Exception exception) {}
                    // Elapsed time counts from the start of this wait. A request arriving after
                    // the worker has idled two seconds or more therefore flushes at once on its
                    // own. Requests less than two seconds apart keep restarting the window:
                    // requests at t=0 and t=1.5s are sent together at about t=3.5s.
                    if (System.currentTimeMillis() - startTime >= 2000L && hasPending)
                        flushRequested = true;
                }
                // Fragments already begin with "&", so plain concatenation yields
                // "&tr1=..&lgn1=..&id1=..&tr2=..".
                for (int i = 0; i < pendingRequests.size(); i++)
                    buffer.append(pendingRequests.elementAt(i));

                // Clearing the list restarts the field numbering at 1 for the next batch, since
                // enqueue numbers from size()+1.
                pendingRequests.removeAllElements();
                pendingBytes = 0;
                hasPending = false;
                flushRequested = false;
            }
            sendRequest(buffer.toString());
            buffer.delete(0, buffer.length());
        } while (true);
    }

    public final synchronized void enqueue(char tr, String userId, String login, int size)
    {
        if (!hasPending)
            hasPending = true;
        // For the third request in a batch with tr 'x', the fragment reads
        // "&tr3=x&lgn3=<login>&id3=<userId>".
        int index = pendingRequests.size() + 1;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append((new StringBuffer()).append("&tr").append(index).toString()).append("=").append(String.valueOf(tr)).append((new StringBuffer()).append("&lgn").append(index).toString()).append("=").append(DeviceInfo.urlEncode(login)).append((new StringBuffer()).append("&id").append(index).toString()).append("=").append(DeviceInfo.urlEncode(userId));
        pendingRequests.addElement(buffer.toString());
        pendingBytes = pendingBytes + size;
        this.notify();
    }

    private void sendRequest(String params)
    {
        outputStream = null;
        connection = null;
        inputStream = null;
        repeatCount = 3;
        // A successful parse sets repeatCount to 0. Each exception costs one attempt, so after
        // three failures the batch is dropped.
        while (repeatCount > 0) 
        {
            try
            {
                String sessionId = IMLoader.getAccountManager().getConnection().getSessionId();
                String sessionParam = "";
                // The sid field is added only for a non-empty session id. Without it the body
                // starts with the first fragment's "&".
                if (sessionId != null && !sessionId.equals(""))
                    sessionParam = (new StringBuffer()).append("sid=").append(sessionId).toString();
                String gateway;
                String url;
                if ((gateway = IMLoader.getAccountManager().getConnection().getGateHost()).startsWith("http"))
                {
                    String host = gateway.substring(0, gateway.lastIndexOf(':'));
                    String port = "80";
                    // The port is 8090 for hosts beginning with "gatevatel", otherwise 80.
                    if (host.substring(host.indexOf("//") + 2).startsWith("gatevatel"))
                        port = "8090";
                    url = (new StringBuffer()).append(host).append(":").append(port).append("/gate/get_avatar").toString();
                }
                else
                {
                    // For a gateway not starting with "http", the first nine characters and the
                    // trailing ":port" are removed, and plain http is used.
                    String address = gateway.substring(9, gateway.length());
                    String host = address.substring(0, address.lastIndexOf(':'));
                    String port = "80";
                    if (host.startsWith("gatevatel"))
                        port = "8090";
                    url = (new StringBuffer()).append("http://").append(host).append(":").append(port).append("/gate/get_avatar").toString();
                }
                connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, false);
                connection.setRequestMethod("POST");
                String body = (new StringBuffer()).append(sessionParam).append(params).toString();
                connection.setRequestProperty("Content-Length", (new StringBuffer()).append("").append(body.length()).toString());
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                outputStream = connection.openDataOutputStream();
                outputStream.write(body.getBytes());
                // This call sends the request and reads the status and headers. The returned code
                // is not used.
                connection.getResponseCode();
                String contentType = connection.getHeaderField("Content-Type");
                int boundaryIndex = contentType.indexOf("boundary=");
                int quoted = 0;
                // The character after "boundary=" tells whether the value is quoted. For
                // boundary="abc" quoted is 1, and the substring drops both quotes to give abc. A
                // missing Content-Type header throws here and counts as a failed attempt.
                String firstChar = contentType.substring(boundaryIndex + 9, boundaryIndex + 10);
                if (firstChar.equals("\"") || firstChar.equals("'"))
                    quoted = 1;
                String boundary = contentType.substring(boundaryIndex + 9 + quoted, contentType.length() - quoted);
                inputStream = connection.openInputStream();
                MultipartParser.parseMultipart(inputStream, boundary);
                repeatCount = 0;
            }
            catch (Exception exception)
            {
                System.out.println((new StringBuffer()).append(" AvatarsHTTPLoader exception").append(exception.toString()).toString());
                System.out.println(exception);
                repeatCount--;
            }
            finally
            {
                // Each resource is closed and its field nulled, so the next attempt starts with
                // nothing open.
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (Exception exception) { }
                    outputStream = null;
                }
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception exception) { }
                    inputStream = null;
                }
                if (connection != null)
                {
                    try
                    {
                        connection.close();
                    }
                    catch (Exception exception) { }
                    connection = null;
                }
            }
        }
    }
}
