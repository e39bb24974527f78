package uk.co.ixtetix.android.smartcard.sdk.common;

/**
 * A labelled value from the card's Custom block.
 */
public class CustomField {
    public String name;
    public String value;

    public CustomField(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
