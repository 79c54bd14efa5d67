package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The stored data of the application: the settings slots 1..25 of "ImMIDPSettings" that Config reads,
 * the accounts with their status, status text, contact-list version and properties, and the
 * installation's identity and registration.
 */
public final class Checksum {

    private static final String SETTINGS = "ImMIDPSettings";
    private static final String ACCOUNTS = "ImMIDPAccounts";
    private static final String IDENTITY = "ImMIDPIdentity";
    private static final int SLOTS = 25;

    // the three tables kept per account
    private static final int ACCOUNT = 0;
    private static final int STATE = 1;
    private static final int PROPERTIES = 2;

    private static Checksum instance;

    private final Hashtable accounts = new Hashtable();
    private final Hashtable recordIds = new Hashtable();
    private String installId = "";
    private boolean registered = false;
    private String storedKey = "";

    private Checksum() {
        init();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(ACCOUNTS, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                Character key = new Character(in.readChar());
                Hashtable[] tables = new Hashtable[3];
                for (int i = 0; i < tables.length; i++) {
                    tables[i] = readTable(in);
                }
                accounts.put(key, tables);
                recordIds.put(key, new Integer(id));
            }
            close(store);
            store = RecordStore.openRecordStore(IDENTITY, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                installId = in.readUTF();
                registered = in.readBoolean();
                storedKey = in.readUTF();
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    public static synchronized Checksum getInstance() {
        if (instance == null) {
            instance = new Checksum();
        }
        return instance;
    }

    /** Makes sure that the settings store holds its slots 1..25, written with their defaults when new. */
    public static synchronized void init() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SETTINGS, true);
            boolean complete = store.getNumRecords() >= SLOTS;
            for (int id = 1; complete && id <= SLOTS; id++) {
                try {
                    store.getRecordSize(id);
                } catch (Exception e) {
                    complete = false;
                }
            }
            if (!complete) {
                close(store);
                try {
                    RecordStore.deleteRecordStore(SETTINGS);
                } catch (Exception e) {
                }
                store = RecordStore.openRecordStore(SETTINGS, true);
                for (int id = 1; id <= SLOTS; id++) {
                    // slot 1 holds the poll interval in minutes
                    byte[] b = intBytes(id == 1 ? Config.getDefaultSetting(1) / 60000 : Config.getDefaultSetting(id));
                    store.addRecord(b, 0, b.length);
                }
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** The int held in a settings slot; 0 when it can't be read. */
    public static int getFlag(int id) {
        return (int) getLong(id);
    }

    /** Writes an int into a settings slot. */
    public static void setFlag(int value, int id) {
        writeSlot(id, intBytes(value));
    }

    /** Whether the socket connection may fall back to HTTP: it can while the TCP/IP mode is stored. */
    public static boolean hasFallback() {
        return getFlag(Config.TCP_MODE_SLOT) != 0;
    }

    /** The number held in a settings slot, written as an int or as a long. */
    public static synchronized long getLong(int id) {
        init();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SETTINGS, true);
            byte[] b = store.getRecord(id);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            return b.length >= 8 ? in.readLong() : in.readInt();
        } catch (Exception e) {
            return 0;
        } finally {
            close(store);
        }
    }

    public static void setLong(long value, int id) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeLong(value);
        } catch (IOException e) {
        }
        writeSlot(id, bytes.toByteArray());
    }

    /** Deletes the settings; writeDefaults() then writes their defaults. Accounts and identity are kept. */
    public static synchronized void clear() {
        try {
            RecordStore.deleteRecordStore(SETTINGS);
        } catch (Exception e) {
        }
    }

    public static void writeDefaults() {
        init();
    }

    /** Checks the stored registration: it stands only with the 15-character key that the gateway accepted. */
    public static void verify() {
        Checksum checksum = getInstance();
        if (checksum.isRegistered() && checksum.getStoredKey().length() != 15) {
            checksum.setInstallId(checksum.getInstallId(), false);
        }
    }

    /** Replaces the properties of an account, such as its OAuth tokens. */
    public static void saveAccountProperties(char protocol, Hashtable properties) {
        getInstance().saveTable(protocol, PROPERTIES, properties);
    }

    public final Hashtable getAccountProperties(char protocol) {
        return copy(table(protocol, PROPERTIES));
    }

    /** The login, password, connectOnStart, enc, host and port of an account. */
    public final Hashtable getAccount(char protocol) {
        return copy(table(protocol, ACCOUNT));
    }

    public final void saveAccount(char protocol, Hashtable account) {
        saveTable(protocol, ACCOUNT, account);
    }

    /** Whether an account has a login, and a password where its network asks for one. */
    public final boolean isConfigured(char protocol) {
        Hashtable account = table(protocol, ACCOUNT);
        String login = (String) account.get("login");
        String password = (String) account.get("password");
        boolean oauth = protocol == AccountManager.facebookKey.charValue() || protocol == AccountManager.twitterKey.charValue();
        return login != null && login.length() > 0 && (oauth || (password != null && password.length() > 0));
    }

    /** The status to connect with, online by default. */
    public final byte getStatus(char protocol) {
        String status = (String) table(protocol, STATE).get("status");
        return status == null ? (byte) 1 : Byte.parseByte(status);
    }

    public final void setStatus(char protocol, byte status) {
        putState(protocol, "status", String.valueOf(status));
    }

    /** The status text of an account, "" when it has none. */
    public final String getStatusText(char protocol) {
        String text = (String) table(protocol, STATE).get("text");
        return text == null ? "" : text;
    }

    public final void setStatusText(char protocol, String text) {
        putState(protocol, "text", text);
    }

    /** The version of the account's contact list that the gateway sent last, or null. */
    public final String getVersion(char protocol) {
        return (String) table(protocol, STATE).get("ver");
    }

    public final void setVersion(char protocol, String version) {
        putState(protocol, "ver", version);
    }

    public final synchronized String getInstallId() {
        return installId;
    }

    /** Keeps the installation id that the gateway gave, and whether it came for a registration key. */
    public final synchronized void setInstallId(String id, boolean registeredKey) {
        installId = id == null ? "" : id;
        registered = registeredKey;
        if (registeredKey) {
            storedKey = AccountManager.getInstance().getAnsweredKey();
        }
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(installId);
            out.writeBoolean(registered);
            out.writeUTF(storedKey);
            store = RecordStore.openRecordStore(IDENTITY, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } else {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    public final synchronized boolean isRegistered() {
        return registered;
    }

    /** The registration key that the gateway accepted, "" when none. */
    public final synchronized String getStoredKey() {
        return storedKey;
    }

    private synchronized void putState(char protocol, String name, String value) {
        Hashtable state = copy(table(protocol, STATE));
        if (value == null) {
            state.remove(name);
        } else {
            state.put(name, value);
        }
        saveTable(protocol, STATE, state);
    }

    private synchronized Hashtable table(char protocol, int which) {
        Hashtable[] tables = (Hashtable[]) accounts.get(new Character(protocol));
        return tables == null ? new Hashtable() : tables[which];
    }

    private synchronized void saveTable(char protocol, int which, Hashtable values) {
        Character key = new Character(protocol);
        Hashtable[] tables = (Hashtable[]) accounts.get(key);
        if (tables == null) {
            tables = new Hashtable[] {new Hashtable(), new Hashtable(), new Hashtable()};
            accounts.put(key, tables);
        }
        tables[which] = copy(values);
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeChar(protocol);
            for (int i = 0; i < tables.length; i++) {
                out.writeInt(tables[i].size());
                for (Enumeration e = tables[i].keys(); e.hasMoreElements(); ) {
                    String name = (String) e.nextElement();
                    out.writeUTF(name);
                    out.writeUTF((String) tables[i].get(name));
                }
            }
            store = RecordStore.openRecordStore(ACCOUNTS, true);
            Integer id = (Integer) recordIds.get(key);
            if (id == null) {
                recordIds.put(key, new Integer(store.addRecord(bytes.toByteArray(), 0, bytes.size())));
            } else {
                store.setRecord(id.intValue(), bytes.toByteArray(), 0, bytes.size());
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static Hashtable readTable(DataInputStream in) throws IOException {
        Hashtable table = new Hashtable();
        for (int n = in.readInt(); n > 0; n--) {
            String name = in.readUTF();
            table.put(name, in.readUTF());
        }
        return table;
    }

    private static Hashtable copy(Hashtable table) {
        Hashtable result = new Hashtable();
        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            Object name = e.nextElement();
            result.put(name, table.get(name));
        }
        return result;
    }

    private static synchronized void writeSlot(int id, byte[] b) {
        init();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(SETTINGS, true);
            store.setRecord(id, b, 0, b.length);
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static byte[] intBytes(int value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeInt(value);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
