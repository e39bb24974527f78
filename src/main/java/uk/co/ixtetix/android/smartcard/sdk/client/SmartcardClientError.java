/*
 * Pairs an error type with an optional exception and turns that exception into text.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;

public class SmartcardClientError {

    private enumSmartcardClientErrorType smartcardClientErrorType;

    private SmartcardClientException smartcardClientException;

    public SmartcardClientError(
        enumSmartcardClientErrorType smartcardClientErrorType,
        SmartcardClientException smartcardClientException
    )
    {
        this.smartcardClientErrorType = smartcardClientErrorType;
        this.smartcardClientException = smartcardClientException;
    }

    public enumSmartcardClientErrorType getSmartcardClientErrorType() {
        return this.smartcardClientErrorType;
    }

    public SmartcardClientException getSmartcardClientException() {
        return this.smartcardClientException;
    }

    /**
     * Returns an empty string when no exception is held. Otherwise it returns the helper's details
     * appended to the empty string, and string concatenation means the result is never null.
     */
    public String getFullErrorMessage() {
        String result = "";
        if (smartcardClientException != null) {
            result += Helpers.getExceptionDetails(smartcardClientException);
        }
        return result;
    }

}
