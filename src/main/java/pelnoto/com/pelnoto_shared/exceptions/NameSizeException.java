/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class NameSizeException extends Exception {
    public NameSizeException(String message) {
        super(message);
    }
}
