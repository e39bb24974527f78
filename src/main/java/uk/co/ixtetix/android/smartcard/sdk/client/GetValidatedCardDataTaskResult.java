package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;

/**
 * The server's data for a validated card; when a card sync is required the data may be null.
 */
public class GetValidatedCardDataTaskResult {
    public CardData cardData;
    public boolean isCardSyncRequired;

    public GetValidatedCardDataTaskResult(CardData cardData, boolean isCardSyncRequired) {
        this.cardData = cardData;
        this.isCardSyncRequired = isCardSyncRequired;
    }
}
