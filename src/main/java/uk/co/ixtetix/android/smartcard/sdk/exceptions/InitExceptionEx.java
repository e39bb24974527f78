/*
 * Extends InitException with a client error type and, for version checks, a required and a desired
 * version string.
 */
package uk.co.ixtetix.android.smartcard.sdk.exceptions;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;

public class InitExceptionEx extends InitException {

    /**
     * Null when the message-and-cause constructor is used, because only the other two constructors
     * set it.
     */
    enumSmartcardClientErrorType smartcardClientErrorType;

    public enumSmartcardClientErrorType getSmartcardClientErrorType() {
        return smartcardClientErrorType;
    }

    public InitExceptionEx(String message, enumSmartcardClientErrorType smartcardClientErrorType) {
        super(message);
        this.smartcardClientErrorType = smartcardClientErrorType;
    }

    public InitExceptionEx(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * These public fields are set only by the four-argument constructor and stay null otherwise.
     */
    public String requiredVersion;
    public String desiredVersion;

    public InitExceptionEx(String message, enumSmartcardClientErrorType smartcardClientErrorType, String requiredVersion, String desiredVersion) {
        super(message);
        this.smartcardClientErrorType = smartcardClientErrorType;
        this.requiredVersion = requiredVersion;
        this.desiredVersion = desiredVersion;
    }
}
