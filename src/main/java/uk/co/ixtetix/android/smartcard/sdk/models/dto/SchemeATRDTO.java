package uk.co.ixtetix.android.smartcard.sdk.models.dto;

/**
 * A scheme's ATR historic bytes with the weighting given to them.
 */
public class SchemeATRDTO {

    public String historicBytes;
    public int weighting;

    public SchemeATRDTO(String historicBytes, int weighting) {
        this.historicBytes = historicBytes;
        this.weighting = weighting;
    }
}
