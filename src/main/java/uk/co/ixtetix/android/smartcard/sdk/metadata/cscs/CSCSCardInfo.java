/*
 * Holds a CSCS card's details as raw strings and lists, and exposes them through ICardInfo. The
 * date getters parse their strings through DateHelpers on every call. Expiry and cancellation
 * status follow from whether those getters return a date, while the other getters return fields
 * directly.
 */
package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.common.CustomField;
import uk.co.ixtetix.android.smartcard.sdk.common.ICardInfo;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;

/**
 * Card details read from the CSCS XML block. Fields hold the raw tag text, and dates stay as
 * strings until a getter parses them.
 */
public class CSCSCardInfo implements ICardInfo {

    /**
     * Returned by getSchemeId as the scheme id.
     */
    public String msShemeID;
    /**
     * Returned by getCardNo as the card number.
     */
    public String cscsRegNo;
    public String title;
    public String initial;
    public String firstName;
    public String surname;
    public String logoID;
    /**
     * Raw date text, parsed by getExpiryDate on each call; hasExpired compares the result with the
     * current time.
     */
    public String expiryDate;
    /**
     * Any non-null result from parsing this makes isCancelled true.
     */
    public String cancelledDate;
    public String suspendedDate;
    public String colour;
    public String scheme;
    public String type;
    public String issuedBy;
    public String foil;
    public String top;
    public String bottom;
    public String printDate;
    public String env;
    /**
     * Returned as is by getPhoto.
     */
    public Bitmap photo;
    public byte[] photoData;
    /**
     * The lists start empty, so a parser can add to them without null checks.
     */
    public List<String> qualifications = new ArrayList<>();
    public List<CSCSQualification> cscsQualifications = new ArrayList<>();
    public List<String> tests = new ArrayList<>();
    public List<CSCSTest> cscsTests = new ArrayList<>();
    public List<CustomField> customFields = new ArrayList<>();
    public List<CSCSIntegration> integrations = new ArrayList<>();

    @Override
    public Boolean isValid() {
        // Always true, since no field is checked.
        return true;
    }

    @Override
    public String getCardNo() {
        return cscsRegNo;
    }

    /**
     * The CSCS block carries no serial number.
     */
    @Override
    public String getSerial() {
        return null;
    }

    @Override
    public String getSchemeId() {
        return msShemeID;
    }

    @Override
    public Boolean hasExpired() {
        Date expiry = getExpiryDate();
        // False whenever getExpiryDate gives null, so a card with no expiry date never counts as
        // expired.
        return (expiry != null) && (new Date().after(expiry));
    }

    @Override
    public String getFullName() {
        // Example: "Jo" and "Bloggs" give "Jo Bloggs". A first name alone gives "Jo " with a
        // trailing space, and two blank names give "".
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
        // Depends only on whether a cancelled date parses, not on that date's value.
        return (this.getCancelledDate() != null);
    }

    @Override
    public List<CustomField> getCustomFields() {
        return customFields;
    }
}
