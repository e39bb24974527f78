package uk.co.ixtetix.android.smartcard.sdk.client;

import java.security.SecureRandom;

/**
 * Asks the vircarda server for the card data behind a QR code's read token. iVKey, made fresh for
 * each request, is the IV (16 ASCII characters) that the server encrypts the card data with.
 */
public class GetCardDataFromReadTokenRequest {
    private static final String IV_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public String locationName;
    public String readerName;
    public double longitude;
    public double latitude;
    /** ISO 8601, UTC. */
    public String cardReadDateTime;
    public String cardReadSwipeType;
    public String payloadUniqueID;
    public String cardReadSwipeMethod;
    public String cardReadToken;
    public boolean noCardData;
    public String iVKey;

    public GetCardDataFromReadTokenRequest() {
        SecureRandom random = new SecureRandom();
        StringBuilder iv = new StringBuilder();
        for (int i = 0; i < 16; i++)
            iv.append(IV_CHARACTERS.charAt(random.nextInt(IV_CHARACTERS.length())));
        iVKey = iv.toString();
    }
}
