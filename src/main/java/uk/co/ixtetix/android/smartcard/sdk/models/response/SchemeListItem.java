package uk.co.ixtetix.android.smartcard.sdk.models.response;

public class SchemeListItem {
    public String identifier;
    public String dateLastUpdated;
    /** Set on the device when the scheme is not cached yet. */
    public transient boolean isNewScheme;
}
