package uk.co.ixtetix.android.smartcard.sdk.scytale;

import timber.log.Timber;

/**
 * Base of Crypto: where its failures go. They are logged; the failing call returns its empty value.
 */
class ExceptionHandler {

    protected void onException(Exception e) {
        Timber.e(e);
    }
}
