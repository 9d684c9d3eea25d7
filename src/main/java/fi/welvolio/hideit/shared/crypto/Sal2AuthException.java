/*
 * Signals a failed GCM tag check in Sal2Decryptor: wrong password or altered data.
 */
package fi.welvolio.hideit.shared.crypto;

public final class Sal2AuthException extends Exception {
    public Sal2AuthException(String message) {
        super(message);
    }
}
