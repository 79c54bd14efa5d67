/*
 * Writes Streamable objects into a memory buffer and gives each new class a one-byte code on first
 * use. Only flush writes the header, the code table and then the buffered data to the wrapped
 * stream, in one write. The table covers only classes seen so far, and flush acts once. So every
 * object must be written before the first flush; anything written after it is never sent. close
 * flushes if needed, then closes the wrapped stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SerialOutput extends OutputStream implements DataWriter {

    private final OutputStream out;
    private final ByteArrayOutputStream buffer =
            new ByteArrayOutputStream();
    private final Hashtable classCodes = new Hashtable(3);
    /**
     * Codes start at the value of 'P' and rise by one for each new class.
     */
    private byte nextCode = 'P';
    private boolean flushed;

    public SerialOutput(OutputStream out) {
        this.out = out;
    }

    public final void writeObject(Object obj) throws IOException {
        if (obj == null) {
            throw new IOException("Object is null");
        }
        if (obj instanceof Streamable == false) {
            throw new IOException("Object is't implement ISerializable interface.");
        }

        buffer.write(0xA);
        String className = obj.getClass().getName();
        // Later objects of the same class reuse the code given to the first.
        Object code = classCodes.get(className);
        if (code == null) {
            classCodes.put(className, new Byte(nextCode));
            writeCode(nextCode++);
        } else {
            writeCode(((Byte) code).byteValue());
        }
        ((Streamable) obj).writeTo(this);
    }

    private void writeCode(byte key) {
        buffer.write(key);
    }

    /**
     * Top byte first; ByteArrayOutputStream.write keeps only the low 8 bits of each shifted value,
     * so 258 becomes 00 00 01 02.
     */
    public final void writeInt(int v) {
        buffer.write(v >>> 24);
        buffer.write(v >>> 16);
        buffer.write(v >>> 8);
        buffer.write(v);
    }

    public final void writeUTF(String v) throws IOException {
        if (v == null || v.length() == 0) {
            // two-byte zero length, as the reader expects
            buffer.write(0);
            buffer.write(0);
        } else {
            byte[] b = v.getBytes("utf-8");
            int len = b.length;
            // The two-byte length prefix limits the encoded string to 65535 bytes.
            if (len > 0xffff) {
                throw new IOException("writeUTF(): Value too large");
            }
            buffer.write(len >>> 8);
            buffer.write(len);
            for (int i = 0; i < len; i++) {
                buffer.write(b[i]);
            }
        }
    }

    public final void write(int b) {
        buffer.write(b);
    }

    public final void flush() throws IOException {
        // Only the first call writes anything.
        if (flushed) {
            return;
        }
        // header, then the class code table, then the buffered object data
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SerialInput.HEADER);
        out.write(classCodes.size());
        Enumeration e = classCodes.keys();
        while (e.hasMoreElements()) {
            String className = (String) e.nextElement();
            out.write(((Byte) classCodes.get(className)).byteValue());
            // Each name is a one-byte length plus one byte per char, the layout
            // SerialInput.readString expects.
            int len = className.length();
            out.write(len);
            for (int i = 0; i < len; i++) {
                out.write(className.charAt(i));
            }
        }
        byte[] b1 = out.toByteArray();
        byte[] b2 = buffer.toByteArray();
        byte[] buf = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, buf, 0, b1.length);
        System.arraycopy(b2, 0, buf, b1.length, b2.length);
        this.out.write(buf);
        this.out.flush();
        flushed = true;
    }

    public final void close() throws IOException {
        if (!flushed) {
            flush();
        }
        out.close();
    }
}
