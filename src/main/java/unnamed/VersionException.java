/*
 * Carries the unexpected header version byte from SerialInput as its message.
 */
package unnamed;

final class VersionException extends java.io.IOException {

    public VersionException() {
    }

    public VersionException(String s) {
        super(s);
    }
}
