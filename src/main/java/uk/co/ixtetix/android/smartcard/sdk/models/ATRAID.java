/*
 * Pairs one ATR string with an array of AID strings and an integer weighting. All three are set
 * only in the constructor and read through getters; there are no setters.
 */
package uk.co.ixtetix.android.smartcard.sdk.models;

public class ATRAID {
    private String atr;
    private String[] aidArray;
    private int weighting;

    public ATRAID(String atr, String[] aidArray, int weighting) {
        this.atr = atr;
        this.aidArray = aidArray;
        this.weighting = weighting;
    }

    public String[] getAidArray() {
        return aidArray;
    }

    public String getAtr() {
        return atr;
    }

    public int getWeighting() {
        return weighting;
    }

}
