package uk.co.ixtetix.android.smartcard.sdk.models.response;

public class IntegrationListItem {
    public String identifier;
    public String dateLastUpdated;
    /** Set on the device when the integration is not cached yet. */
    public transient boolean isNewIntegration;
}
