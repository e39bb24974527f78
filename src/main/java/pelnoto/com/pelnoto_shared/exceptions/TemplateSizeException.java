/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class TemplateSizeException extends Exception {
    public TemplateSizeException(String message) {
        super(message);
    }
}
