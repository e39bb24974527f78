/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class SensorNotOpenException extends Exception {
    public SensorNotOpenException(String message) {
        super(message);
    }
}
