/*
 * Checked exception carrying only a message, with no cause attached.
 */
package pelnoto.com.pelnoto_shared.exceptions;

public class CancelLiveAcquisitionException extends Exception {
    public CancelLiveAcquisitionException(String message) {
        super(message);
    }
}
