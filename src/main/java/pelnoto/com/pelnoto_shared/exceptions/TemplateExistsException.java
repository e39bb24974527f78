/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class TemplateExistsException extends Exception {
    public TemplateExistsException(String message) {
        super(message);
    }
}
