/*
 * Lists each integration's identifier and last-updated date, plus the list's own date.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

public class GetIntegrationListResponse extends BaseHttpResponse {
    public List<IntegrationListItem> integrations;
    public String dateLastUpdated;
}
