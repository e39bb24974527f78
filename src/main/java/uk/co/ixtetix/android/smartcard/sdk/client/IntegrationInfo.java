/*
 * Carries the descriptive and sync state of one integration: its id, name, description, logo
 * images, support number, and the server timestamp and error code from its last sync. The
 * constructor sets every field, and each field can be replaced later through its setter. Each
 * getter returns the stored reference as is. SDKSchemeList keeps a list of these next to its
 * scheme entries.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;

public class IntegrationInfo {

    public String getDescription() {
        return description;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public String getIntegrationName() {
        return integrationName;
    }

    /**
     * Named UTC, but a Date holds only an instant in milliseconds, so a time zone matters only
     * when the value is formatted.
     */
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

    public String getSupportNumber() {
        return supportNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    public void setIntegrationName(String integrationName) {
        this.integrationName = integrationName;
    }

    /**
     * Stores the passed Date reference without copying it, so later changes to that object also
     * change this field.
     */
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

    public void setSupportNumber(String supportNumber) {
        this.supportNumber = supportNumber;
    }

    /**
     * The integration name
     */
    private String integrationName;

    /**
     * The integration description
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
     * Integration support number
     */
    private String supportNumber;


    /**
     * Last error code from synchronising this integration
     */
    private enumSyncErrorCode lastSyncErrorCode;


    /**
     * Last server timestamp when synchronising data
     */
    private Date lastServerUpdatedDateUTC;


    /**
     * Integration id
     */
    private String integrationId;

    /**
     * Parameters arrive as id, name, description, logo, thumbnail, support number, timestamp,
     * error code, which is not the order the fields are assigned below. Several neighbouring
     * parameters are Strings, so arguments passed in the wrong order still compile; match
     * arguments to this signature by name.
     */
    public IntegrationInfo(
            String integrationId,
            String integrationName,
            String description,
            String logo,
            String logoThumbnail,
            String supportNumber,
            Date lastServerUpdatedDateUTC,
            enumSyncErrorCode lastSyncErrorCode
    ) {
        this.integrationId = integrationId;
        this.integrationName = integrationName;
        this.description = description;
        this.logoThumbnail = logoThumbnail;
        this.supportNumber = supportNumber;
        this.logo = logo;
        this.lastServerUpdatedDateUTC = lastServerUpdatedDateUTC;
        this.lastSyncErrorCode = lastSyncErrorCode;
    }
}
