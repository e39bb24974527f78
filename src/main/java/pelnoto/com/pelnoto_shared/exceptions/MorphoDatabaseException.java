/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class MorphoDatabaseException extends Exception {
    public MorphoDatabaseException(String message) {
        super(message);
    }
}
