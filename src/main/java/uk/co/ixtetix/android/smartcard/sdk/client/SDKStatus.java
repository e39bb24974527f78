/*
 * Holds whether the SDK is initialised and its connection status. Both values are fixed at
 * construction because no setters exist, and GetStatusTaskResult copies them out.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;

public class SDKStatus {
    public SDKStatus(boolean initialised, enumConnectionStatus connectionStatus)
    {
        this.initialised = initialised;
        this.connectionStatus = connectionStatus;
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
