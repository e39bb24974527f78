/*
 * Stores one card scheme's configuration as a Realm record, keyed by a lowercased id. The DTO
 * constructor copies every field except cardSchemeType from a SchemeConfigDTO, normalising the id
 * and the virtual read metadata on the way. The no-argument constructor and the setters serve
 * Realm and later edits. Values are kept as plain strings, several of them named as JSON, and
 * nothing here parses or checks them.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;

public class RealmSchemeConfig extends RealmObject {

    /**
     * Realm needs a public no-argument constructor to build instances when reading records, so
     * fields hold Java defaults until they are set.
     */
    public RealmSchemeConfig() {
    }

    /**
     * Copies a DTO into a new unmanaged record and throws NullPointerException if the DTO or its
     * id is null. cardSchemeType is not assigned here, so it stays 0 until setCardSchemeType is
     * called.
     */
    public RealmSchemeConfig(SchemeConfigDTO schemeConfigDTO) {

        // Lowercasing folds case for records built here: ids "ABC" and "abc" both store as "abc",
        // so two DTOs that differ only in case map to the same primary key.
        this.id = schemeConfigDTO.id.toLowerCase();
        this.name = schemeConfigDTO.name;
        this.short_name = schemeConfigDTO.short_name;
        this.description = schemeConfigDTO.description;
        this.logo = schemeConfigDTO.logo;
        this.logoThumbnail = schemeConfigDTO.logoThumbnail;
        this.supportTelephoneNumber = schemeConfigDTO.supportTelephoneNumber;
        this.dataEndpoint = schemeConfigDTO.dataEndpoint;
        this.dateLastUpdated = schemeConfigDTO.dateLastUpdated;
        // The DTO's schemeConfigurationJSON is stored under this field name.
        this.fullSchemeConfigJSON = schemeConfigDTO.schemeConfigurationJSON;
        this.renderItemsJSON = schemeConfigDTO.renderItemsJSON;
        this.physicalReadMetadataJSON = schemeConfigDTO.physicalReadMetadataJSON;
        // Normalises empty to null so readers need only a null check: "" is stored as null, null
        // stays null, and any non-empty value is kept unchanged.
        this.virtualReadMetadataJSON = (schemeConfigDTO.virtualReadMetadataJSON != null && schemeConfigDTO.virtualReadMetadataJSON.length() == 0) ? null : schemeConfigDTO.virtualReadMetadataJSON;
        this.resolver = schemeConfigDTO.resolver;
        this.memberIdentifierRegex = schemeConfigDTO.memberIdentifierRegex;
        this.isHidden = schemeConfigDTO.isHidden;
        this.dataSchemaJSON = schemeConfigDTO.dataSchemaJSON;
        // The DTO's integrationsAsStringList is kept as a single string, as received.
        this.integrations = schemeConfigDTO.integrationsAsStringList;
        this.staticQRRegex = schemeConfigDTO.staticQRRegex;
        this.isSearchable = schemeConfigDTO.isSearchable;
        this.primaryAID = schemeConfigDTO.primaryAID;
    }

    @PrimaryKey
    @Required
    private String id;

    @Required
    private String name;

    /**
     * The DTO constructor does not fill this field, so it defaults to 0 until setCardSchemeType is
     * called.
     */
    private int cardSchemeType;

    private String short_name;

    private String description;

    private String logo;

    private String logoThumbnail;

    private String supportTelephoneNumber;

    private String dataEndpoint;

    private String dateLastUpdated;

    /**
     * Realm rejects null for this field, so the DTO must supply a value before the record is
     * saved.
     */
    @Required
    private String fullSchemeConfigJSON;

    private String dataSchemaJSON;

    private String resolver;

    private String memberIdentifierRegex;

    private String integrations;

    /**
     * Like fullSchemeConfigJSON, this is required, and a null value from the DTO is rejected by
     * Realm.
     */
    @Required
    private String renderItemsJSON;

    private String physicalReadMetadataJSON;

    private String virtualReadMetadataJSON;

    private boolean isHidden;

    /**
     * isSearchable, staticQRRegex and primaryAID have getters but no setters, so the DTO
     * constructor is the only code here that assigns them.
     */
    private boolean isSearchable;

    private String staticQRRegex;

    private String primaryAID;

    public int getCardSchemeType() {
        return cardSchemeType;
    }

    public String getDataEndpoint() {
        return dataEndpoint;
    }

    public String getDataSchemaJSON() {
        return dataSchemaJSON;
    }

    public String getDateLastUpdated() {
        return dateLastUpdated;
    }

    public String getDescription() {
        return description;
    }

    public String getFullSchemeConfigJSON() {
        return fullSchemeConfigJSON;
    }

    public String getId() {
        return id;
    }

    public String getIntegrations() {
        return integrations;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoThumbnail() {
        return logoThumbnail;
    }

    public String getMemberIdentifierRegex() {
        return memberIdentifierRegex;
    }

    public String getName() {
        return name;
    }

    public String getPhysicalReadMetadataJSON() {
        return physicalReadMetadataJSON;
    }

    public String getPrimaryAID() {
        return primaryAID;
    }

    public String getRenderItemsJSON() {
        return renderItemsJSON;
    }

    public String getResolver() {
        return resolver;
    }

    public String getShort_name() {
        return short_name;
    }

    public String getStaticQRRegex() {
        return staticQRRegex;
    }

    public String getSupportTelephoneNumber() {
        return supportTelephoneNumber;
    }

    public String getVirtualReadMetadataJSON() {
        return virtualReadMetadataJSON;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isSearchable() {
        return isSearchable;
    }

    public void setCardSchemeType(int cardSchemeType) {
        this.cardSchemeType = cardSchemeType;
    }

    public void setDataEndpoint(String dataEndpoint) {
        this.dataEndpoint = dataEndpoint;
    }

    public void setDataSchemaJSON(String dataSchemaJSON) {
        this.dataSchemaJSON = dataSchemaJSON;
    }

    public void setDateLastUpdated(String dateLastUpdated) {
        this.dateLastUpdated = dateLastUpdated;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFullSchemeConfigJSON(String fullSchemeConfigJSON) {
        this.fullSchemeConfigJSON = fullSchemeConfigJSON;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    /**
     * Stores the id without lowercasing, unlike the DTO constructor, so a mixed-case id set here
     * will not match records keyed by the lowercased form.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setIntegrations(String integrations) {
        this.integrations = integrations;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoThumbnail(String logoThumbnail) {
        this.logoThumbnail = logoThumbnail;
    }

    public void setMemberIdentifierRegex(String memberIdentifierRegex) {
        this.memberIdentifierRegex = memberIdentifierRegex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhysicalReadMetadataJSON(String physicalReadMetadataJSON) {
        this.physicalReadMetadataJSON = physicalReadMetadataJSON;
    }

    public void setRenderItemsJSON(String renderItemsJSON) {
        this.renderItemsJSON = renderItemsJSON;
    }

    public void setResolver(String resolver) {
        this.resolver = resolver;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public void setSupportTelephoneNumber(String supportTelephoneNumber) {
        this.supportTelephoneNumber = supportTelephoneNumber;
    }

    /**
     * Unlike the DTO constructor, this setter stores an empty string as given rather than turning
     * it into null.
     */
    public void setVirtualReadMetadataJSON(String virtualReadMetadataJSON) {
        this.virtualReadMetadataJSON = virtualReadMetadataJSON;
    }
}
