/*
 * Carries a card's data, in the common CardData form, alongside the base response fields.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

public class LastSeenDataResponse extends BaseHttpResponse {
    public CardData data;
}
