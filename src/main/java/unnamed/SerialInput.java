/*
 * Reads what SerialOutput writes, after loading the whole stream into memory. The constructor
 * checks a header of three marker bytes and a version byte, then reads a table that maps one-byte
 * class codes to class names. readObject reads a 0x0A tag and a class code and creates the named
 * class through its no-argument constructor. The resulting Streamable object then fills itself by
 * calling back into this reader. Every read advances one shared position.
 */
package unnamed;

import java.util.Hashtable;

public final class SerialInput extends java.io.InputStream implements DataReader {

    /**
     * SerialOutput.flush writes these same four bytes first.
     */
    static final byte[] HEADER = {'s', 'd', 'a', 1};
    private final byte[] data;
    private int position = 0;
    private final Hashtable codeTable =
            new Hashtable(3);

    public SerialInput(java.io.InputStream is) throws java.io.IOException {
        java.io.ByteArrayOutputStream bout =
                new java.io.ByteArrayOutputStream();
        int b;
        // The source is fully drained and closed here.
        while ((b = is.read()) != -1) {
            bout.write(b);
        }
        bout.close();
        is.close();
        data = bout.toByteArray();
        // An empty stream is rejected before any header byte is read.
        if (data.length == 0) {
            throw new java.io.IOException("Data is empty");
        }
        readHeader();
    }

    private void readHeader() throws BadHeaderException, VersionException {
        byte[] h = HEADER;
        if (h[0] != readByte()
                || h[1] != readByte()
                || h[2] != readByte()) {
            throw new BadHeaderException();
        }
        byte b = readByte();
        if (h[3] != b) {
            // Matching markers with another version byte report that byte as the message.
            throw new VersionException(String.valueOf(b));
        }
        // The entry count and each name length are single bytes.
        int count = readByte();
        for (int i = 0; i < count; i++) {
            byte key = readByte();
            String className = readString();
            codeTable.put(new Byte(key), className);
        }
    }

    public final Object readObject() throws java.io.IOException, ClassNotFoundException {
        int b = readByte();

        // Each object must start with tag 0x0A followed by a code found in the header table.
        if (b == 0xa) {
            int code = readByte();
            Object o = codeTable.get(new Byte((byte) code));
            if (o == null) {
                throw new java.io.IOException("Class code not found: " + code);
            }
            String className = (String) o;
            // The stored name must resolve to a class at runtime, and that class needs a
            // no-argument constructor.
            Class c = Class.forName(className);
            try {
                o = c.newInstance();
            } catch (Exception ex) {
                throw new java.io.IOException(
                        "Error create instance. Maybe not found constructor without parameters : " + ex.getMessage());
            }
            if (o instanceof Streamable) {
                ((Streamable) o).readFrom(this);
            } else {
                throw new java.io.IOException(
                        "Object is not implement ISerializable interface");
            }
            return o;
        } else {
            throw new java.io.IOException("Expected Object");
        }
    }

    private byte readByte() {
        return data[position++];
    }

    public final int readInt() {
        // Big-endian: bytes 00 00 01 02 give 258.
        return ((data[position++] & 0xff) << 24)
                | ((data[position++] & 0xff) << 16)
                | ((data[position++] & 0xff) << 8)
                | (data[position++] & 0xff);
    }

    private String readString() {
        // One-byte length prefix, used for class names in the header; length 0 gives null.
        int len = readByte();
        if (len == 0) {
            return null;
        }
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = data[position++];
        }
        return new String(b); //NOI18N
    }

    public final java.lang.String readUTF() throws java.io.UnsupportedEncodingException {
        // Two-byte big-endian length, then UTF-8 bytes. Length 0 gives null, so an empty string
        // written by SerialOutput comes back as null.
        int len = ((data[position++] & 0xff) << 8)
                | (data[position++] & 0xff);
        if (len == 0) {
            return null;
        }
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = data[position++];
        }
        return new String(b, "utf-8");
    }

    public final int read() {
        // Follows the InputStream contract: the next byte as 0 to 255, or -1 at the end.
        return position < data.length ? readByte() & 0xff : -1;
    }
}
