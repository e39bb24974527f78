package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * An integration's whole config; its hardware types are read from the raw body.
 */
public class GetIntegrationConfigAllResponse extends BaseHttpResponse {
    public String identifier;
    public String name;
    public String description;
    public String logo;
    public String logoThumbnail;
    public String supportTelephoneNumber;
    public String dateLastUpdated;
    public DataSchema dataSchema;
}
