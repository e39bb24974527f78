package uk.co.ixtetix.android.smartcard.sdk.models.response;

/**
 * A base render image as the management server sends it: a UUID id and the Base64 image data.
 */
public class BaseRenderImage {
    public String id;
    public String data;
}
