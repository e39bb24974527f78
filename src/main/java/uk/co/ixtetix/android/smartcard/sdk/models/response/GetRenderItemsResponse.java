package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Render items: callers read the raw body (key "data").
 */
public class GetRenderItemsResponse extends BaseHttpResponse {
}
