/*
 * Realm-persisted copy of an integration configuration, built from an IntegrationConfigDTO by the
 * second constructor and keyed on a lowercased id. Every other DTO field is copied unchanged,
 * including the JSON fields, which are kept as raw text and never parsed here. The setters write
 * straight through with no checks, and setId stores its argument as is, so an id set that way only
 * matches DTO-built rows if it is already lowercase.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;

public class RealmIntegrationConfig extends RealmObject {

    // Accessors

    public String getDataSchemaJSON() {
		return dataSchemaJSON;
	}

	public String getDateLastUpdated() {
		return dateLastUpdated;
	}

	public String getDescription() {
		return description;
	}

	public String getFullIntegrationConfigJSON() {
		return fullIntegrationConfigJSON;
	}

	public String getId() {
		return id;
	}

	public String getLogo() {
		return logo;
	}

	public String getLogoThumbnail() {
		return logoThumbnail;
	}

	public String getName() {
		return name;
	}

	public String getPhysicalReadMetadataJSON() {
		return physicalReadMetadataJSON;
	}

	public String getSupportTelephoneNumber() {
		return supportTelephoneNumber;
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

	public void setFullIntegrationConfigJSON(String fullIntegrationConfigJSON) {
		this.fullIntegrationConfigJSON = fullIntegrationConfigJSON;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setLogoThumbnail(String logoThumbnail) {
		this.logoThumbnail = logoThumbnail;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhysicalReadMetadataJSON(String physicalReadMetadataJSON) {
		this.physicalReadMetadataJSON = physicalReadMetadataJSON;
	}

	public void setSupportTelephoneNumber(String supportTelephoneNumber) {
		this.supportTelephoneNumber = supportTelephoneNumber;
	}

	/**
	 * Unique, non-null key; Realm will not store an object whose id is null.
	 */
	@Required
    @PrimaryKey
    private String id;

    /**
     * The fields marked required (name, and fullIntegrationConfigJSON below) must be non-null, so
     * a DTO lacking either yields an object Realm refuses to write.
     */
    @Required
    private String name;

    private String description;

    private String logo;

    private String logoThumbnail;

    private String supportTelephoneNumber;

    private String dateLastUpdated;

    private String physicalReadMetadataJSON;

    private String dataSchemaJSON;

    @Required
    private String fullIntegrationConfigJSON;

	// Blank Constructor for Realm
    public RealmIntegrationConfig() {
    }

    public RealmIntegrationConfig(IntegrationConfigDTO model) {
    	// Lowercasing makes the key case-insensitive across DTOs, so "AbC1" and "abc1" both become
    	// "abc1" and address the same row; a null model.id throws NullPointerException here.
    	this.id = model.id.toLowerCase();
    	this.name = model.name;
    	this.description = model.description;
    	this.logo = model.logo;
    	this.logoThumbnail = model.logoThumbnail;
    	this.supportTelephoneNumber = model.supportTelephoneNumber;
    	this.dateLastUpdated = model.dateLastUpdated;
    	this.physicalReadMetadataJSON = model.physicalReadMetadataJSON;
    	this.dataSchemaJSON = model.dataSchemaJSON;
    	this.fullIntegrationConfigJSON = model.fullIntegrationConfigJSON;
    }

    
}
