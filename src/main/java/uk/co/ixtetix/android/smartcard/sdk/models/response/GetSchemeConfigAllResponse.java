package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * A scheme's whole config. The raw body is kept as well: the hardware types' metadata is read from
 * it as JSON text.
 */
public class GetSchemeConfigAllResponse extends BaseHttpResponse {
    public String name;
    public String shortName;
    public String identifier;
    public String description;
    public String logo;
    public String logoThumbnail;
    public String supportTelephoneNumber;
    public String memberDownloadEndpoint;
    public String dateLastUpdated;
    public String resolver;
    public String memberIdentifierRegex;
    public String staticQRRegex;
    public boolean isHidden;
    public boolean isSearchable;
    public String[] integrations;
    public DataSchema dataSchema;
    public List<HardwareType> hardwareTypes;
}
