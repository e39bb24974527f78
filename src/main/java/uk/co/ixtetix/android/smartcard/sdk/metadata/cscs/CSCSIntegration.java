package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

/**
 * An integration found on a CSCS card, with the value it carries ("" when it carries none).
 */
public class CSCSIntegration {
    public String identifier;
    public String value;

    public CSCSIntegration(String identifier, String value) {
        this.identifier = identifier;
        this.value = value;
    }
}
