package unnamed;

import core.ContactGroup;
import core.CoreActions;
import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The session with the gateway: it owns the current connection, the table of the networks the gateway
 * offers, the state of each account, and the listeners that ServerMessageHandler notifies.
 * Everything the client asks of the gateway is sent from here as one protocol line.
 */
public final class AccountManager {

    public static final Character icqKey = new Character('I');
    public static final Character aimKey = new Character('A');
    public static final Character msnKey = new Character('M');
    public static final Character yahooKey = new Character('Y');
    public static final Character jabberKey = new Character('J');
    public static final Character googleKey = new Character('G');
    public static final Character mySpaceKey = new Character('P');
    public static final Character facebookKey = new Character('F');
    public static final Character twitterKey = new Character('T');
    public static final Character vkKey = new Character('V');
    public static final Character yandexKey = new Character('X');
    public static final Character smsKey = new Character('S');

    // the networks in the order of the accounts screen, with their names and protocol ids
    private static final Character[] KEYS = {icqKey, aimKey, msnKey, yahooKey, jabberKey, googleKey, mySpaceKey,
        facebookKey, twitterKey, vkKey, yandexKey, smsKey};
    private static final String[] NAMES = {"ICQ", "AIM", "MSN", "Yahoo!", "Jabber", "Google Talk", "MySpace",
        "Facebook", "Twitter", "VKontakte", "Ya.Online", "SMS"};
    private static final String[] IDS = {"icq", "aim", "msn", "yahoo", "jabber", "gtalk", "myspace",
        "facebook", "twitter", "vk", "yandex", "sms"};

    /**
     * String.valueOf turns a missing property into "null", so this never throws.
     */
    public static final boolean isNokia6600 = String.valueOf(System.getProperty("microedition.platform")).startsWith("Nokia6600");

    private static AccountManager instance;

    public long lastDataTime;
    public boolean enabled = false;
    public Vector connectedAccounts = new Vector();
    public Vector connectingAccounts = new Vector();
    public boolean autoConnectPending = true;

    private final Hashtable accountTable = new Hashtable();
    private final Hashtable statusMap = new Hashtable();
    private final Vector listeners = new Vector();
    private ClientBase connection;
    private boolean transportsPending = false;
    private boolean reloginPending = false;
    private Object[] pendingData;
    private boolean onPrimaryGate = true;
    private String requestType = "Id";
    private String requestKey = "";
    private final Vector askedKeys = new Vector();
    private String answeredKey = "";
    private int messageCount = 0;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    private static int indexOf(char protocol) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].charValue() == protocol) {
                return i;
            }
        }
        return -1;
    }

    /** The name of a network, as the accounts screen shows it. */
    public static String getDisplayName(char protocol) {
        int i = indexOf(protocol);
        // An unknown network is named by its key letter.
        return i < 0 ? String.valueOf(protocol) : NAMES[i];
    }

    /** The lower-case id of a network, "" when unknown. */
    public static String getProtocolId(Character protocol) {
        int i = indexOf(protocol.charValue());
        return i < 0 ? "" : IDS[i];
    }

    /** The place of a network in the accounts screen. */
    public static int getProtocolIndex(Character protocol) {
        int i = indexOf(protocol.charValue());
        // Unknown networks get KEYS.length, after every known one.
        return i < 0 ? KEYS.length : i;
    }

    /** The part of the hello line that names the registration key, if one is stored. */
    public static String getKeyByLogin(String key) {
        // Null and empty keys give "", so the line has no key field.
        return key == null || key.length() == 0 ? "" : "key(" + MessageParams.escape(key) + ")";
    }

    // --- the connection

    /** Makes a new connection of the kind the settings ask for, and makes it the current one. */
    public final void createClient() {
        ServerMessageHandler handler = new ServerMessageHandler(this);
        // Each connection gets its own handler; the kind follows Config.tcpMode at the time of the
        // call.
        setConnection(Config.tcpMode ? new GateClient(handler) : new HttpGateClient(handler));
    }

    public final synchronized ClientBase getConnection() {
        return connection;
    }

    public final synchronized void setConnection(ClientBase client) {
        connection = client;
    }

    /** The JAD property that names the gate URL of the current kind of connection. */
    public final String getGateUrlProperty() {
        // Needs a current connection; both gate URLs below also depend on its transport.
        return "http".equals(connection.getTransport()) ? "GATE-HTTP-URL" : "GATE-SOCK-URL";
    }

    public final String getGateUrl1() {
        return "http".equals(connection.getTransport()) ? "http://gate.im.example:80/gate" : "socket://gate.im.example:30000";
    }

    public final String getGateUrl2() {
        return "http".equals(connection.getTransport()) ? "http://gate2.im.example:80/gate" : "socket://gate2.im.example:30000";
    }

    public final void setRendererId(boolean onPrimaryGate) {
        this.onPrimaryGate = onPrimaryGate;
        askedKeys.removeAllElements(); // a new gate answers only the request sent to it again
    }

    public final String getRequestType() {
        return requestType;
    }

    public final String getRequestKey() {
        return requestKey;
    }

    /**
     * Pairs an answer (Id inst or Err 22) with the oldest registration request not answered yet, as the gateway
     * answers in order; whether that request carried a key, which getAnsweredKey() then gives.
     */
    public final boolean takeRegistrationAnswer() {
        // Example: register("") then updateRegistration("K") queue "" and "K"; the first answer
        // gives false, the second true with "K". An answer with nothing queued gives false.
        answeredKey = askedKeys.isEmpty() ? "" : (String) askedKeys.elementAt(0);
        // removeElement takes the first equal entry, which is the one just read at index 0.
        askedKeys.removeElement(answeredKey); // the first one, which is the oldest
        return answeredKey.length() > 0;
    }

    public final String getAnsweredKey() {
        return answeredKey;
    }

    public final boolean isReloginPending() {
        return reloginPending;
    }

    public final void setReloginPending(boolean reloginPending) {
        this.reloginPending = reloginPending;
    }

    public final Object[] getPendingData() {
        return pendingData;
    }

    public final void setPendingData(Object[] pendingData) {
        this.pendingData = pendingData;
    }

    public final void setTransportsPending(boolean transportsPending) {
        this.transportsPending = transportsPending;
    }

    private void sendLine(String line) {
        ClientBase client = getConnection();
        // Without a connection the line is dropped, not queued.
        if (client != null) {
            client.sendMessage(line);
        }
    }

    /** Sends several lines at once; nothing when there are none. */
    public final void sendRaw(String lines) {
        // Blank text sends nothing; surrounding whitespace is cut off.
        if (lines.trim().length() > 0) {
            sendLine(lines.trim());
        }
    }

    /** Logs the installation in to the gateway, or registers it first when it has no install id. */
    public final void login() {
        String inst = Checksum.getInstance().getInstallId();
        // Without an install id there is nothing to log in with, so it registers, with no key.
        if (inst.length() == 0) {
            register("");
            return;
        }
        requestType = "Id";
        String imei = DeviceInfo.getImei();
        sendLine("Id inst(" + MessageParams.escape(inst) + ") " + (imei != null ? "imei(" + imei + ") " : "")
            + getKeyByLogin(Checksum.getInstance().getStoredKey()) + " prtcl(320)");
    }

    /** Asks the gateway for an installation, registered with the key when one is given. */
    public final void register(String key) {
        requestType = "AskGateOpt";
        // A null key counts as none; even an empty key is queued, so answers stay paired in order.
        requestKey = key == null ? "" : key;
        askedKeys.addElement(requestKey);
        String imei = DeviceInfo.getImei();
        sendLine("AskGateOpt " + (requestKey.length() > 0 ? "key(" + MessageParams.escape(requestKey) + ") " : "")
            + (imei != null ? "imei(" + imei + ") " : "") + "prtcl(320)");
    }

    /** Asks the gateway to register this installation with a new key. */
    public final void updateRegistration(String key) {
        requestType = "UpdRg";
        requestKey = key;
        // Queued like register, for takeRegistrationAnswer.
        askedKeys.addElement(requestKey);
        sendLine("UpdRg inst(" + MessageParams.escape(Checksum.getInstance().getInstallId()) + ") key("
            + MessageParams.escape(key) + ") prtcl(320)");
    }

    public final void sendMode() {
        // The poll interval goes in whole seconds: 30000 ms gives poll(30), 1500 gives poll(1).
        sendLine("Mode tcp(" + Config.tcpMode + ") poll(" + Config.pollIntervalMs / 1000 + ")");
    }

    public final void sendAvatarOptions() {
        sendLine("AvatarOpt on(" + Config.isAvatarsShown() + ")");
    }

    public final void enableOAuth() {
        sendLine("OAuth on(true)");
    }

    public final void sendKeepAlive() {
        // An empty line, which sendLine passes on; sendRaw would drop it.
        sendLine("");
    }

    // --- accounts

    public final Hashtable getAccountTable() {
        return accountTable;
    }

    public final Hashtable getStatusMap() {
        return statusMap;
    }

    public final Vector getListeners() {
        return listeners;
    }

    public final void addListener(MessageHandler listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /** Hands the networks table to the listener, starting the session when it has not begun. */
    public final void loadAccounts(MessageHandler listener) {
        addListener(listener);
        // Known networks are handed over at once; otherwise the listener, already added, waits for
        // the answer.
        if (!accountTable.isEmpty()) {
            listener.onTransports(accountTable);
        } else if (getConnection() == null) {
            transportsPending = true;
            createClient();
            getConnection().start();
            login();
        } else if (!transportsPending) {
            transportsPending = true;
            sendLine("Transp");
        }
    }

    /** The network of an accounts-screen row, '\0' when the title names none. */
    public final char getProtocol(String title) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(title)) {
                return KEYS[i].charValue();
            }
        }
        return '\0';
    }

    /** The status of an account: 1 to 6, or -1 when it never connected. */
    public final byte getStatus(char protocol) {
        // Statuses are stored here by setStatus and close; -1 means none was ever stored.
        Byte status = (Byte) statusMap.get(new Character(protocol));
        return status == null ? (byte) -1 : status.byteValue();
    }

    public final boolean isConnected(char protocol) {
        return connectedAccounts.contains(new Character(protocol));
    }

    public final boolean hasConnections() {
        return !connectedAccounts.isEmpty();
    }

    public final int connectedCount() {
        // An account can be listed more than once, so each is counted once.
        Vector seen = new Vector();
        for (int i = 0; i < connectedAccounts.size(); i++) {
            if (!seen.contains(connectedAccounts.elementAt(i))) {
                seen.addElement(connectedAccounts.elementAt(i));
            }
        }
        return seen.size();
    }

    /** The number of offered networks, SMS aside, that have an account set up. */
    public final int countActiveAccounts() {
        int n = 0;
        // Only networks the gateway offers are counted, even if others are set up.
        for (Enumeration e = accountTable.keys(); e.hasMoreElements(); ) {
            Character key = (Character) e.nextElement();
            if (!key.equals(smsKey) && Checksum.getInstance().isConfigured(key.charValue())) {
                n++;
            }
        }
        return n;
    }

    /** The Login line of an account; a status of -1 means the stored one. */
    public final String buildLoginCommand(char protocol, byte status) {
        Checksum store = Checksum.getInstance();
        Hashtable account = store.getAccount(protocol);
        // -1 takes the status stored for the account.
        if (status == -1) {
            status = store.getStatus(protocol);
        }
        StringBuffer line = new StringBuffer("Login tr(").append(protocol).append(')');
        // appendValue leaves out null and empty values, so only the fields an account has are
        // sent.
        appendValue(line, "lgn", (String) account.get("login"));
        appendValue(line, "pwd", (String) account.get("password"));
        line.append(" status(").append(Contact.statusCode(status)).append(')');
        appendValue(line, "psm", store.getStatusText(protocol));
        appendValue(line, "enc", (String) account.get("enc"));
        appendValue(line, "host", (String) account.get("host"));
        appendValue(line, "port", (String) account.get("port"));
        appendValue(line, "cleHash", store.getVersion(protocol));
        Hashtable properties = store.getAccountProperties(protocol);
        appendValue(line, "accessToken", (String) properties.get("accessToken"));
        appendValue(line, "accessTokenSecret", (String) properties.get("accessTokenSecret"));
        appendValue(line, "sessionKey", (String) properties.get("sessionKey"));
        return line.toString();
    }

    private static void appendValue(StringBuffer line, String name, String value) {
        if (value != null && value.length() > 0) {
            line.append(' ').append(name).append('(').append(MessageParams.escape(value)).append(')');
        }
    }

    /** Logs an account in with the given status. */
    public final void connect(char protocol, byte status) {
        Character key = new Character(protocol);
        // Added once, however often connect is called for it.
        if (!connectingAccounts.contains(key)) {
            connectingAccounts.addElement(key);
        }
        PresenceTimers.getInstance().setState(protocol, 3);
        IMLoader.getAccountsScreen().setItemDefault(protocol);
        sendLine(buildLoginCommand(protocol, status));
    }

    /** Connects every account that is set up and not connected. */
    public final void connectAll() {
        connectConfigured(false);
    }

    /** Connects the accounts that are set to connect at start. */
    public final void autoConnect() {
        connectConfigured(true);
    }

    private void connectConfigured(boolean onStartOnly) {
        for (Enumeration e = accountTable.keys(); e.hasMoreElements(); ) {
            char protocol = ((Character) e.nextElement()).charValue();
            Checksum store = Checksum.getInstance();
            // SMS and accounts already connected are skipped.
            if (protocol != smsKey.charValue() && store.isConfigured(protocol) && !isConnected(protocol)
                && !(onStartOnly && "0".equals(store.getAccount(protocol).get("connectOnStart")))) {
                connect(protocol, store.getStatus(protocol));
            }
        }
    }

    /** Ends an account's session here, logging it out at the gateway when asked to. */
    public final void close(char protocol, boolean logout) {
        Character key = new Character(protocol);
        // Without logout only local state changes; the gateway is told nothing.
        if (logout) {
            sendLine("Logout tr(" + protocol + ")");
        }
        // Removes every copy, as the lists may hold one more than once.
        while (connectedAccounts.removeElement(key)) {
        }
        while (connectingAccounts.removeElement(key)) {
        }
        // Status 6 is what the contact store treats as offline.
        statusMap.put(key, new Byte((byte) 6));
        PresenceTimers.getInstance().setState(protocol, 1);
        IMLoader.getContacts().setOffline(protocol);
    }

    /** Closes every connected or connecting account, logging it out at the gateway when asked to. */
    public final void disconnectAllAccounts(boolean logout) {
        // A copy, because close changes both lists while this loops.
        Vector all = new Vector();
        for (int i = 0; i < connectedAccounts.size(); i++) {
            all.addElement(connectedAccounts.elementAt(i));
        }
        for (int i = 0; i < connectingAccounts.size(); i++) {
            all.addElement(connectingAccounts.elementAt(i));
        }
        while (!all.isEmpty()) {
            Character key = (Character) all.elementAt(0);
            // An account in both lists, or twice, is closed once.
            while (all.removeElement(key)) {
            }
            close(key.charValue(), logout);
        }
    }

    public final void setStatus(char protocol, byte status) {
        // Stored before sending, so it is kept even when no connection is there.
        statusMap.put(new Character(protocol), new Byte(status));
        sendLine("St tr(" + protocol + ") status(" + Contact.statusCode(status) + ")");
    }

    public final void setStatusWithText(char protocol, byte status, String text) {
        statusMap.put(new Character(protocol), new Byte(status));
        sendLine("St tr(" + protocol + ") status(" + Contact.statusCode(status) + ") psm(" + MessageParams.escape(text) + ")");
    }

    // --- contacts and messages

    /** Puts a contact of the gateway's list into the contact store, under its group. */
    public final void storeIncoming(char protocol, String id, String nick, String group) {
        if (id == null) {
            // A contact without an id is ignored.
            return;
        }
        // A new contact is offline (6) until a status update comes; an empty nick shows the id.
        Contact contact = new Contact(protocol, id, nick == null || nick.length() == 0 ? id : nick, (byte) 6, null);
        CoreActions.assignGroup(contact, group);
        // The group event goes out before the contact is added, so the group exists when listeners
        // see it.
        if (Config.showGroups && !IMLoader.getContacts().hasGroup(group)) {
            for (int i = 0; i < listeners.size(); i++) {
                ((MessageHandler) listeners.elementAt(i)).onEvent(new ContactGroup(group));
            }
        }
        IMLoader.getContacts().addContact(contact);
    }

    public final void addContact(char protocol, String id, String name) {
        StringBuffer line = new StringBuffer("Add tr(").append(protocol).append(')');
        appendValue(line, "id", id);
        appendValue(line, "nick", name);
        sendLine(line.toString());
    }

    /** Asks the gateway to add a contact; false when its account is not connected. */
    public final boolean requestAdd(Contact contact) {
        if (!isConnected(contact.getTr())) {
            return false;
        }
        // The contact's login is sent as its nick.
        addContact(contact.getTr(), contact.getUserId(), contact.getLogin());
        return true;
    }

    public final void removeContact(Contact contact) {
        // The store is not changed here; the contact leaves it when the gateway's Rem comes back.
        sendLine("Rem tr(" + contact.getTr() + ") id(" + MessageParams.escape(contact.getUserId()) + ")");
    }

    public final void sendMessage(Contact contact, String text, String replyToId, String extOpts) {
        StringBuffer line = new StringBuffer("Msg tr(").append(contact.getTr()).append(')');
        appendValue(line, "id", contact.getUserId());
        // msgId counts up from 1, one per message sent.
        line.append(" text(").append(MessageParams.escape(text)).append(") msgId(").append(++messageCount).append(')');
        appendValue(line, "replyTo", replyToId);
        appendValue(line, "extOpts", extOpts);
        sendLine(line.toString());
    }

    public final void sendMessageAck(String msgId) {
        sendLine("MsgAck msgId(" + MessageParams.escape(msgId) + ")");
    }

    /** Answers an authorization request of a contact. */
    public final void sendReply(String contactId, char protocol, boolean accepted, String login) {
        StringBuffer line = new StringBuffer("AResp tr(").append(protocol).append(')');
        appendValue(line, "id", contactId);
        appendValue(line, "lgn", login);
        sendLine(line.append(" accept(").append(accepted).append(')').toString());
    }

    public final void requestAvatar(char protocol, String id, String login) {
        StringBuffer line = new StringBuffer("AvatarReq tr(").append(protocol).append(')');
        appendValue(line, "id", id);
        appendValue(line, "lgn", login);
        sendLine(line.toString());
    }

    /** Asks for the Twitter items not received yet. */
    public final void refreshTwitter() {
        sendLine("TwRefresh tr(" + twitterKey + ")");
    }

    public final void setFavorite(boolean favorite, String msgId) {
        sendLine("TwFav tr(" + twitterKey + ") msgId(" + MessageParams.escape(msgId) + ") fav(" + favorite + ")");
    }
}
