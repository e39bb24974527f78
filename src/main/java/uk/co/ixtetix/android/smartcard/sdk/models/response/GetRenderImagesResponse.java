package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Render images newer than the delta token sent, and the token to send next time.
 */
public class GetRenderImagesResponse extends BaseHttpResponse {
    public List<BaseRenderImage> data;
    public String deltaToken;
}
