package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import android.util.Base64;

/**
 * A stored AID with the ATR it resolves to. The AID is stored Base64-encoded and handed out as
 * its bytes, ready to select on a card.
 */
public class AIDATRResolverDTO {

    public byte[] aidBytes;
    public String atr;

    public AIDATRResolverDTO(String aid, String atr) {
        this.aidBytes = Base64.decode(aid, Base64.DEFAULT);
        this.atr = atr;
    }
}
