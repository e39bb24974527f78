/*
 * One integration's identifier and its blocks, which CardData.addIntegrationDataBlock appends to.
 */
package uk.co.ixtetix.android.smartcard.sdk.common;

import java.util.ArrayList;
import java.util.List;

public class CardDataIntegration {
    public String identifier;
    public List<CardDataBlock> dataBlocks = new ArrayList<>();
}
