package unnamed;

import java.io.IOException;

/** An object that SerialOutput and SerialInput can write and read back. */
public interface Streamable {

    /**
     * Must read the fields in the order writeTo writes them.
     */
    void readFrom(DataReader in) throws IOException, ClassNotFoundException;

    void writeTo(DataWriter out) throws IOException;
}
