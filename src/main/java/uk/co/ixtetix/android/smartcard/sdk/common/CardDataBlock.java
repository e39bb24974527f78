package uk.co.ixtetix.android.smartcard.sdk.common;

/**
 * One block of card data: its index in the data schema, its type (e.g. "text/sml", "image/jpeg")
 * and its bytes.
 */
public class CardDataBlock {
    public int index;
    public String type;
    public byte[] data;

    public CardDataBlock(int index, String type, byte[] data) {
        this.index = index;
        this.type = type;
        this.data = data;
    }
}
