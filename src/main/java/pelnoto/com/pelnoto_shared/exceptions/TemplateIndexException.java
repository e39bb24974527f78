/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class TemplateIndexException extends Exception {
    public TemplateIndexException(String message) {
        super(message);
    }
}
