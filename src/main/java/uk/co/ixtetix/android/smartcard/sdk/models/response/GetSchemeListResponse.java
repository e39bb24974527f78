/*
 * Lists each scheme's identifier and last-updated date, plus the list's own date.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

public class GetSchemeListResponse extends BaseHttpResponse {
    public List<SchemeListItem> schemes;
    public String dateLastUpdated;
}
