package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

import java.util.Date;

/**
 * One line of the card's Back block: "name|expiry date|exam code|extra info", where all but the
 * name may be missing (null).
 */
public class CSCSQualification {
    public String name;
    public Date expiryDate;
    public String examCode;
    public String extraInfo;

    public CSCSQualification(String name, Date expiryDate, String examCode, String extraInfo) {
        this.name = name;
        this.expiryDate = expiryDate;
        this.examCode = examCode;
        this.extraInfo = extraInfo;
    }
}
