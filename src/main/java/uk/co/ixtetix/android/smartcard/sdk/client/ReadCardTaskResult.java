/*
 * Bundles a card read's outcome: the card data, whether the card was synced, and any sync or
 * scheme integration read exception. After construction only the card data can be replaced; the
 * flag and both exceptions stay fixed.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.CardSyncException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SchemeIntegrationReadException;

public class ReadCardTaskResult {

    private CardData cardData;
    public boolean isCardSynced() {
        return cardSynced;
    }
    private boolean cardSynced;

    /**
     * Stores each argument as given with no checks. The flag and the two exceptions are
     * independent of each other: nothing here requires an exception when cardSynced is false or
     * forbids one when it is true.
     */
    public ReadCardTaskResult(CardData cardData,
                              boolean cardSynced,
                              CardSyncException cardSyncException,
                              SchemeIntegrationReadException schemeIntegrationReadException) {
        this.cardData = cardData;
        this.cardSynced = cardSynced;
        this.cardSyncException = cardSyncException;
        this.schemeIntegrationReadException = schemeIntegrationReadException;
    }


    public CardData getCardData() {
        return cardData;
    }

    public void setCardData(CardData cardData) {
        this.cardData = cardData;
    }

    public CardSyncException getCardSyncException() {
        return cardSyncException;
    }

    private CardSyncException cardSyncException;

    public SchemeIntegrationReadException getSchemeIntegrationReadException() {
        return schemeIntegrationReadException;
    }

    private SchemeIntegrationReadException schemeIntegrationReadException;

}
