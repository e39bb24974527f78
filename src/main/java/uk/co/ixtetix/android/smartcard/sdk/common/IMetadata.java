package uk.co.ixtetix.android.smartcard.sdk.common;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataResponse;

/**
 * Turns a scheme's card data into values: the card info, the render map, and card data from the
 * server's card data response.
 */
public interface IMetadata {
    ICardInfo getCardInfo(CardData cardData) throws CardDataException;

    HashMap<String, String> getRenderData(CardData cardData) throws CardDataException;

    CardData transformCardDataResponse(CardDataResponse response, String schemeId);
}
