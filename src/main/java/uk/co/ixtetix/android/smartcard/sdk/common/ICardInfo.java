package uk.co.ixtetix.android.smartcard.sdk.common;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.List;

/**
 * The card holder's details as a scheme's metadata reads them from the card data.
 */
public interface ICardInfo {
    Boolean isValid();

    String getCardNo();

    String getSerial();

    String getSchemeId();

    Boolean hasExpired();

    String getFullName();

    Bitmap getPhoto();

    Date getExpiryDate();

    Date getCancelledDate();

    Boolean isCancelled();

    List<CustomField> getCustomFields();
}
