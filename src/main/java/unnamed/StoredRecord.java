/*
 * Decodes a stored byte record into id, flags, date and text; a null record leaves every field at
 * its default.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

public final class StoredRecord {
    private int id;

    private Date date;

    private String text;

    private byte flags;

    public StoredRecord(final int id, final byte[] record) {
        if (record == null) return;
        this.id = id;
        final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
        try {
            // The leading int is read and dropped. A record that ends early keeps the fields read
            // so far, because the exception is swallowed.
            stream.readInt();
            flags = stream.readByte();
            date = new Date(stream.readLong());
            text = stream.readUTF();
        } catch (final Exception e) {
        }
    }

    public final Date getDate() {
        return date;
    }

    public final String getText() {
        return text;
    }

    public final int getId() {
        return id;
    }

    public final byte getFlags() {
        return flags;
    }
}
