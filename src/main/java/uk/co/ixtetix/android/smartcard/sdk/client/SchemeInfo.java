/*
 * Describes one scheme: its id and names, description, logo images, support number, data endpoint,
 * render item count, last sync timestamp and error code, a regex for static QR codes, and a
 * searchable flag. The constructor sets every field. Most fields also have a setter, but
 * staticQRRegex and isSearchable do not, so they keep their constructed values. SDKSchemeList
 * holds these in its scheme list.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;

public class SchemeInfo {

    public String getDataEndpoint() {
        return dataEndpoint;
    }

    public String getDescription() {
        return description;
    }

    public Date getLastServerUpdatedDateUTC() {
        return lastServerUpdatedDateUTC;
    }

    public enumSyncErrorCode getLastSyncErrorCode() {
        return lastSyncErrorCode;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoThumbnail() {
        return logoThumbnail;
    }

    /**
     * Comes from the constructor or setRenderItemCount; nothing here checks that it is
     * non-negative.
     */
    public int getRenderItemCount() {
        return renderItemCount;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public String getSchemeShortName() {
        return schemeShortName;
    }

    public String getSupportNumber() {
        return supportNumber;
    }

    public void setDataEndpoint(String dataEndpoint) {
        this.dataEndpoint = dataEndpoint;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLastServerUpdatedDateUTC(Date lastServerUpdatedDateUTC) {
        this.lastServerUpdatedDateUTC = lastServerUpdatedDateUTC;
    }

    public void setLastSyncErrorCode(enumSyncErrorCode lastSyncErrorCode) {
        this.lastSyncErrorCode = lastSyncErrorCode;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoThumbnail(String logoThumbnail) {
        this.logoThumbnail = logoThumbnail;
    }

    public void setRenderItemCount(int renderItemCount) {
        this.renderItemCount = renderItemCount;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public void setSchemeShortName(String schemeShortName) {
        this.schemeShortName = schemeShortName;
    }

    public void setSupportNumber(String supportNumber) {
        this.supportNumber = supportNumber;
    }

    /**
     * Returns the pattern as a string without compiling it. A caller testing a QR payload must
     * compile it, for example with java.util.regex.Pattern, which throws PatternSyntaxException
     * for malformed text and NullPointerException for null.
     */
    public String getStaticQRRegex() {
        return staticQRRegex;
    }

    /**
     * The scheme name
     */
    private String schemeName;

    /**
     * The scheme short name
     */
    private String schemeShortName;

    /**
     * The scheme description
     */
    private String description;


    /**
     * Logo image
     */
    private String logo;


    /**
     * Logo image thumbnail
     */
    private String logoThumbnail;


    /**
     * Scheme support number
     */
    private String supportNumber;


    /**
     * Number of render items for this scheme
     */
    private int renderItemCount;


    /**
     * Last error code from synchronising this scheme
     */
    private enumSyncErrorCode lastSyncErrorCode;


    /**
     * Last server timestamp when synchronising data
     */
    private Date lastServerUpdatedDateUTC;


    /**
     * Scheme id
     */
    private String schemeId;

    /**
     * Regex to test static QR code against
     */
    private String staticQRRegex;


    private String dataEndpoint;

    public boolean isSearchable() {
        return isSearchable;
    }

    /**
     * Has no setter, so a scheme's searchability changes only by building a new SchemeInfo.
     */
    private boolean isSearchable;

    /**
     * Parameters arrive in a different order from the assignments below. Many neighbouring
     * parameters are Strings (schemeName through dataEndpoint), so swapped arguments compile
     * without error; match arguments to this signature by name.
     */
    public SchemeInfo(
            String schemeId,
            String schemeName,
            String schemeShortName,
            String description,
            String logo,
            String logoThumbnail,
            String supportNumber,
            String dataEndpoint,
            int renderItemCount,
            Date lastServerUpdatedDateUTC,
            enumSyncErrorCode lastSyncErrorCode,
            String staticQRRegex,
            boolean isSearchable
            ) {
        this.schemeId = schemeId;
        this.schemeName = schemeName;
        this.schemeShortName = schemeShortName;
        this.description = description;
        this.logoThumbnail = logoThumbnail;
        this.supportNumber = supportNumber;
        this.dataEndpoint = dataEndpoint;
        this.logo = logo;
        this.renderItemCount = renderItemCount;
        this.lastServerUpdatedDateUTC = lastServerUpdatedDateUTC;
        this.lastSyncErrorCode = lastSyncErrorCode;
        this.staticQRRegex = staticQRRegex;
        this.isSearchable = isSearchable;
    }
}
