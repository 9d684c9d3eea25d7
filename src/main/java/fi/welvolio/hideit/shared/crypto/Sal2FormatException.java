/*
 * Signals a .sal2 input whose header or length Sal2Decryptor rejects.
 */
package fi.welvolio.hideit.shared.crypto;

public final class Sal2FormatException extends Exception {
    public Sal2FormatException(String message) {
        super(message);
    }
}
