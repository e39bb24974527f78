package uk.co.ixtetix.android.smartcard.sdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The data blocks read from a card: the scheme's own blocks and those of each integration.
 */
public class CardData {
    public CardDataScheme scheme = new CardDataScheme();
    public List<CardDataIntegration> integrations = new ArrayList<>();

    public void addSchemeDataBlock(int index, String type, byte[] data) {
        scheme.dataBlocks.add(new CardDataBlock(index, type, data));
    }

    /**
     * Adds the block to the integration with this identifier, which is added first if missing.
     */
    public void addIntegrationDataBlock(String identifier, int index, String type, byte[] data) {
        CardDataIntegration integration = null;
        for (CardDataIntegration item : integrations) {
            if (item.identifier != null && item.identifier.equals(identifier)) {
                integration = item;
                break;
            }
        }
        if (integration == null) {
            integration = new CardDataIntegration();
            integration.identifier = identifier;
            integrations.add(integration);
        }
        integration.dataBlocks.add(new CardDataBlock(index, type, data));
    }
}
