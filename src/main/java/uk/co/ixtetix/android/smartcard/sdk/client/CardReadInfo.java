/*
 * Holds the details of one card read: the time, the reader and location that recorded it,
 * longitude and latitude, and a data tag. Every field except the swipe type is public and
 * writable.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardReadSwipeType;

public class CardReadInfo {
    public String dataTag;
    public enumCardReadSwipeType getCardReadSwipeType() {
        return cardReadSwipeType;
    }

    /**
     * Always READ, because no setter or constructor changes it, so every instance reports a read
     * swipe type.
     */
    private enumCardReadSwipeType cardReadSwipeType = enumCardReadSwipeType.READ;
    public Date cardReadSwipeDateTime;
    public String readerName;
    public String locationName;
    public double longitude;
    public double latitude;

    public CardReadInfo()
    {

    }

    public CardReadInfo(Date cardReadSwipeDateTime, String readerName, String locationName, double longitude, double latitude, String dataTag)
    {
        this.cardReadSwipeDateTime = cardReadSwipeDateTime;
        this.readerName = readerName;
        this.locationName = locationName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.dataTag = dataTag;
    }
}
