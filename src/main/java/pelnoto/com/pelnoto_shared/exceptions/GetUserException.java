/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class GetUserException extends Exception {
    public GetUserException(String message) {
        super(message);
    }
}
