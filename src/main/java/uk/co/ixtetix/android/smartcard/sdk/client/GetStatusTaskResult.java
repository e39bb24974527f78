/*
 * Copies the initialised flag and connection status out of an SDKStatus at construction, giving a
 * read-only snapshot.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;

public class GetStatusTaskResult {

    /**
     * Throws NullPointerException if sdkStatus is null, since both of its getters are called.
     */
    public GetStatusTaskResult(SDKStatus sdkStatus)
    {
        this.initialised = sdkStatus.isInitialised();
        this.connectionStatus = sdkStatus.getConnectionStatus();
    }

    private boolean initialised;
    public boolean isInitialised() {
        return initialised;
    }

    public enumConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    private enumConnectionStatus connectionStatus;

}
