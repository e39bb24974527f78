package uk.co.ixtetix.android.smartcard.sdk.models.response;

public class BaseRenderImage {
    /** A UUID. */
    public String id;
    /** The image, Base64. */
    public String data;
}
