package unnamed;

import java.io.IOException;

/** Reads the values that a Streamable object wrote with a DataWriter. */
public interface DataReader {

    Object readObject() throws IOException, ClassNotFoundException;

    int readInt() throws IOException;

    String readUTF() throws IOException;
}
