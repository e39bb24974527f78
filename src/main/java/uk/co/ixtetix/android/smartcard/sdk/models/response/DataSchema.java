package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

/**
 * The data blocks that a card of a scheme or integration holds.
 */
public class DataSchema {
    public List<DataSchemaBlock> dataBlocks;

    /**
     * The block with the given index, or null.
     */
    public DataSchemaBlock getDataSchemaBlock(int index) {
        if (dataBlocks != null)
            for (DataSchemaBlock block : dataBlocks)
                if (block.index == index)
                    return block;
        return null;
    }
}
