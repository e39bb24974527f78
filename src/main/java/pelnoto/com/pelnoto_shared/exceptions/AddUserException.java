/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class AddUserException extends Exception {
    public AddUserException(String message) {
        super(message);
    }
}
