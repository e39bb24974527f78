package uk.co.ixtetix.android.smartcard.sdk.interfaces;

import uk.co.ixtetix.android.smartcard.sdk.models.response.DataSchemaBlock;

/**
 * The data blocks a scheme or an integration reads from a card.
 */
public interface ICardDataSchema {
    DataSchemaBlock getDataSchemaBlock(int index);

    String getId();

    boolean isIntegration();
}
