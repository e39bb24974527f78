/*
 * ATR historic bytes of a scheme's hardware type, with their weight.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response;

public class SchemeATR {
    public String historicBytes;
    public int weight;
}
