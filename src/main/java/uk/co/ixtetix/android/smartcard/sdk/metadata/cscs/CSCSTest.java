package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

/**
 * One line of the card's Tests block, as written on the card.
 */
public class CSCSTest {
    public String test;

    public CSCSTest(String test) {
        this.test = test;
    }
}
