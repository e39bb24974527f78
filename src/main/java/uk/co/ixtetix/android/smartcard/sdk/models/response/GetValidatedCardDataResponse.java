package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

public class GetValidatedCardDataResponse extends BaseHttpResponse {
    public CardData data;
    /** True when the card's applets differ from the server's record. */
    public boolean isCardSyncRequired;
}
