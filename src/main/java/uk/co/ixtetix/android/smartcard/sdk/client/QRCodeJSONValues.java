/*
 * Holds string fields from a QR code's JSON and splits st into a 36-character token and the
 * signature that follows it.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

public class QRCodeJSONValues {
    public String id;
    public String ts;
    public String us;

    /**
     * For an st of length 40, returns characters 36 to 39. A length of exactly 36 gives an empty
     * string, and a null st or one shorter than 36 gives null.
     */
    public String getCardDataSignature()
    {
        String cardDataSignature = null;
        if ((this.st != null) && (this.st.length() > 35))
        {
            cardDataSignature = this.st.substring(36, this.st.length());
        }

        return cardDataSignature;
    }

    public String getCardDataToken()
    {
        String cardDataToken = null;

        if ((this.st != null) && (this.st.length() > 35))
        {
            cardDataToken = this.st.substring(0, 36);
        }

        return cardDataToken;
    }

    // Card data token (first 36 characters) followed by its signature
    public String st;
    public String jsonStr;
    public String cn;
    public String cs;

}
