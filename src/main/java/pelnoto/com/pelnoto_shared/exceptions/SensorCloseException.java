/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class SensorCloseException extends Exception {
    public SensorCloseException(String message) {
        super(message);
    }
}
