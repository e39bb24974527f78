/*
 * Holds the values read from a SkillGuard card as raw strings, along with the photo, and exposes
 * them through ICardInfo. The date getters parse the stored strings through DateHelpers on every
 * call, and hasExpired and isCancelled build on those parsed dates.
 */
package uk.co.ixtetix.android.smartcard.sdk.metadata.skillguard;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.common.CustomField;
import uk.co.ixtetix.android.smartcard.sdk.common.ICardInfo;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;

public class SkillGuardCardInfo implements ICardInfo {

    public String issueNumber;
    public String skillSafeNo;
    public String firstName;
    public String surname;
    public String expiryDate;
    public String cancelledDate;
    public String suspendedDate;
    public String primaryJobRole;
    public String serialNo;
    public String type;
    public String renderVersion;
    public String hasRedTriangle;
    public String hasBlueCircle;
    public String hasGreenSquare;
    public Bitmap photo;
    public byte[] photoData;
    public List<CustomField> customFields;

    @Override
    public Boolean isValid() {
        // Returns true for every instance; no field is checked.
        return true;
    }

    @Override
    public String getCardNo() {
        return skillSafeNo;
    }

    @Override
    public String getSerial() {
        return serialNo;
    }

    @Override
    public String getSchemeId() {
        // No scheme identifier is held on this class, so callers always get null.
        return null;
    }

    @Override
    public Boolean hasExpired() {
        Date now = new Date();
        Date expiry = getExpiryDate();
        // A null expiry, from a missing string or one that does not parse, counts as not expired.
        // The comparison uses the device clock at call time.
        return (expiry != null) && (now.after(expiry));
    }

    @Override
    public String getFullName() {
        // Builds "First Surname". With only a first name the result keeps a trailing space ("Ann
        // "), with only a surname it is just "Lee", and with both blank it is an empty string.
        String fullName = "";
        if (StringUtils.isNotBlank(this.firstName)) {
            fullName = this.firstName + " ";
        }

        if (StringUtils.isNotBlank(this.surname)) {
            fullName += this.surname;
        }
        return fullName;
    }

    @Override
    public Bitmap getPhoto() {
        return photo;
    }

    @Override
    public Date getExpiryDate() {
        return DateHelpers.dateStringToDate(expiryDate, true);
    }

    @Override
    public Date getCancelledDate() {
        return DateHelpers.dateStringToDate(cancelledDate, false);
    }

    @Override
    public Boolean isCancelled() {
        // Any cancelled date that parses counts as cancelled; suspendedDate plays no part here.
        return (this.getCancelledDate() != null);
    }

    @Override
    public List<CustomField> getCustomFields() {
        return customFields;
    }
}
