/*
 * Thrown by SerialInput when the leading marker bytes don't match.
 */
package unnamed;

final class BadHeaderException extends java.io.IOException {

    public BadHeaderException() {
    }
}
