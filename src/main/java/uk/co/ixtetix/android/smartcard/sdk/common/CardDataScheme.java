/*
 * The scheme's identifier and data blocks, with a lookup by schema index.
 */
package uk.co.ixtetix.android.smartcard.sdk.common;

import java.util.ArrayList;
import java.util.List;

public class CardDataScheme {
    public String identifier;
    public List<CardDataBlock> dataBlocks = new ArrayList<>();

    /**
     * @return the first block with this index, or null
     */
    public CardDataBlock getDataBlock(int index) {
        // A null list and null entries are tolerated; when an index repeats, the later blocks are
        // never returned.
        if (dataBlocks == null) return null;
        for (CardDataBlock block : dataBlocks) {
            if (block != null && block.index == index) return block;
        }
        return null;
    }
}
