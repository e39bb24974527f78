package uk.co.ixtetix.android.smartcard.sdk.exceptions;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardSyncErrorReasonCode;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;

public class SmartcardExceptionEx extends SmartcardException {

    /**
     * @param message with error description
     * @param clientErrorType error code
     */
    public SmartcardExceptionEx(String message, enumSmartcardClientErrorType clientErrorType) {
        super(message);
        this.smartcardClientErrorType = resolveErrorType(clientErrorType);
    }

    // a missing error type is reported as an internal error
    private enumSmartcardClientErrorType resolveErrorType(enumSmartcardClientErrorType clientErrorType) {
        if (clientErrorType != null) {
            return clientErrorType;
        }
        return enumSmartcardClientErrorType.INTERNAL_ERROR;
    }

    /**
     * @param message with error description
     * @param clientErrorType error code
     * @param cardSyncErrorCode        error code from card server
     */
    public SmartcardExceptionEx(String message, enumSmartcardClientErrorType clientErrorType, enumCardSyncErrorReasonCode cardSyncErrorCode) {
        super(message);
        this.smartcardClientErrorType = resolveErrorType(clientErrorType);
        this.cardSyncErrorCode = cardSyncErrorCode;
    }

    /**
     * @param message           error message
     * @param clientErrorType   error code
     * @param cause             related to exception
     */
    public SmartcardExceptionEx(String message, enumSmartcardClientErrorType clientErrorType, Exception cause) {
        super(message, cause);
        this.smartcardClientErrorType = resolveErrorType(clientErrorType);
    }

    private enumCardSyncErrorReasonCode cardSyncErrorCode;

    private enumSmartcardClientErrorType smartcardClientErrorType;

    public enumCardSyncErrorReasonCode getCardSyncErrorCode() {
        return cardSyncErrorCode;
    }

    public enumSmartcardClientErrorType getSmartcardClientErrorType() {
        return smartcardClientErrorType;
    }
}
