package uk.co.ixtetix.android.smartcard.sdk.models.response;

public class DataSchemaBlock {
    public int index;
    /** A MIME type, e.g. "text/sml" or "image/jpeg". */
    public String type;
}
