package unnamed;

import java.io.IOException;

/** Writes the values of a Streamable object. */
public interface DataWriter {

    void writeObject(Object o) throws IOException;

    void writeInt(int v) throws IOException;

    void writeUTF(String s) throws IOException;
}
