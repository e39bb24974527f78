/*
 * Flattens a scheme's configuration into fields, built either from a stored Realm row or from a
 * server response, and answers lookups against it. integrations and integrationsAsStringList hold
 * the same list in array form and JSON-text form, and each constructor derives whichever form its
 * source lacks. The response constructor also splits the hardwareTypes metadata into physical
 * (jcop) and virtual JSON and serialises the data schema. getDataSchemaBlock and getVirtualKey
 * rehydrate those JSON strings on each call.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.ICardDataSchema;
import uk.co.ixtetix.android.smartcard.sdk.models.response.DataSchema;
import uk.co.ixtetix.android.smartcard.sdk.models.response.DataSchemaBlock;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.VirtualKeyData;
import uk.co.ixtetix.android.smartcard.sdk.models.response.VirtualKeys;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeConfig;

/**
 * Class to store some scheme level configuration and params which are held
 * alongside other data
 *
 */
public class SchemeConfigDTO implements ICardDataSchema {

    public String name;
    /**
     * Set only by the response constructor; the Realm constructors leave it null.
     */
    public String short_name;
    public String id;
    public String description;
    public String logo;
    public String logoThumbnail;
    public String supportTelephoneNumber;
    /**
     * Like short_name, this is filled only from a server response and stays null for Realm-built
     * instances.
     */
    public String dataEndpoint;
    public String dateLastUpdated;
    public String resolver;
    public String memberIdentifierRegex;
    public boolean isHidden;
    public String schemeConfigurationJSON;
    public String renderItemsJSON;
    /**
     * Array form of integrationsAsStringList, used by supportsIntegration; it stays null when the
     * source list is null.
     */
    public String[] integrations;
    public String staticQRRegex;
    public boolean isSearchable;
    /**
     * JSON-array text of the integration ids; for example, ["a","b"] corresponds to integrations
     * {"a","b"}.
     */
    public String integrationsAsStringList;
    /**
     * Set only by the two-argument Realm constructor; every other constructor leaves it at 0.
     */
    public int weighting;

    public String physicalReadMetadataJSON;
    public String virtualReadMetadataJSON;
    public String dataSchemaJSON;
    public String primaryAID;

    public SchemeConfigDTO(RealmSchemeConfig realmSchemeConfig, int weighting) {
        // applyConfig runs first, so the weighting passed in is the last value written.
        applyConfig(realmSchemeConfig);

        this.weighting = weighting;
    }
    /**
     * Copies the Realm columns; short_name, dataEndpoint and weighting are not read from the row.
     */
    private void applyConfig(RealmSchemeConfig realmSchemeConfig) {
        this.name = realmSchemeConfig.getName();
        this.id = realmSchemeConfig.getId();
        this.description = realmSchemeConfig.getDescription();
        this.logo = realmSchemeConfig.getLogo();
        this.logoThumbnail = realmSchemeConfig.getLogoThumbnail();
        this.supportTelephoneNumber = realmSchemeConfig.getSupportTelephoneNumber();
        this.dateLastUpdated = realmSchemeConfig.getDateLastUpdated();
        this.resolver = realmSchemeConfig.getResolver();
        this.memberIdentifierRegex = realmSchemeConfig.getMemberIdentifierRegex();
        this.isHidden = realmSchemeConfig.isHidden();
        this.schemeConfigurationJSON = realmSchemeConfig.getFullSchemeConfigJSON();
        this.renderItemsJSON = realmSchemeConfig.getRenderItemsJSON();
        this.physicalReadMetadataJSON = realmSchemeConfig.getPhysicalReadMetadataJSON();
        this.virtualReadMetadataJSON = realmSchemeConfig.getVirtualReadMetadataJSON();
        this.dataSchemaJSON = realmSchemeConfig.getDataSchemaJSON();
        this.staticQRRegex = realmSchemeConfig.getStaticQRRegex();

        this.integrationsAsStringList = realmSchemeConfig.getIntegrations();
        // When no list was stored, integrations stays null, so supportsIntegration returns false
        // for every id.
        if(integrationsAsStringList != null) {
            // Gson turns the stored text into the array; for example, ["x","y"] becomes a
            // two-element String array.
            this.integrations = new Gson().fromJson(integrationsAsStringList, String[].class);
        }

        this.isSearchable = realmSchemeConfig.isSearchable();
        this.primaryAID = realmSchemeConfig.getPrimaryAID();
    }

    @Override
    public DataSchemaBlock getDataSchemaBlock(int index) {

        if (this.dataSchemaJSON == null) return null;

        // The JSON is parsed afresh on every call; a schema that cannot be rehydrated gives null
        // rather than an exception from this method.
        DataSchema dataSchema = Helpers.rehydrateJSONString(this.dataSchemaJSON, DataSchema.class);
        if (dataSchema == null) return null;

        return dataSchema.getDataSchemaBlock(index);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public boolean isIntegration() {
        return false;
    }

    public VirtualKeyData getVirtualKey(String keyName) {
        // Returns null when no virtual metadata was stored or it cannot be rehydrated; otherwise
        // VirtualKeys.getKey performs the lookup by name.
        if (this.virtualReadMetadataJSON == null) return null;

        VirtualKeys virtualKeys = Helpers.rehydrateJSONString(this.virtualReadMetadataJSON, VirtualKeys.class);
        if(virtualKeys == null) return null;

        return virtualKeys.getKey(keyName);
    }

    public boolean requiresSchemeResolution() {
        // TextUtils.isEmpty is true for null or "", so any other resolver string, even one of
        // spaces, means resolution is required.
        return !TextUtils.isEmpty(this.resolver);
    }

    public boolean supportsIntegration(String integrationId) {
        // integrations is null when no list was stored or received: no integration is supported.
        if (this.integrations == null) return false;

        for(String integration : this.integrations) {
            // The match is exact and case-sensitive; a null integrationId matches no non-null
            // entry.
            if(integration.equals(integrationId)) return true;
        }

        return false;
    }

    public SchemeConfigDTO(RealmSchemeConfig schemeConfig) {
        // Leaves weighting at 0, unlike the two-argument Realm constructor.
        applyConfig(schemeConfig);
    }

    /**
     * Throws when the raw response is not valid JSON or lacks a hardwareTypes array.
     */
    public SchemeConfigDTO(GetSchemeConfigAllResponse schemeConfig, String renderItemsJson) throws Exception {
        this.name = schemeConfig.name;
        this.short_name = schemeConfig.shortName;
        this.id = schemeConfig.identifier;
        this.description = schemeConfig.description;
        this.logo = schemeConfig.logo;
        this.logoThumbnail = schemeConfig.logoThumbnail;
        this.supportTelephoneNumber = schemeConfig.supportTelephoneNumber;
        this.dataEndpoint = schemeConfig.memberDownloadEndpoint;
        this.dateLastUpdated = schemeConfig.dateLastUpdated;
        this.resolver = schemeConfig.resolver;
        this.memberIdentifierRegex = schemeConfig.memberIdentifierRegex;
        this.isHidden = schemeConfig.isHidden;
        this.schemeConfigurationJSON = schemeConfig.getRawHttpResponse();
        this.renderItemsJSON = renderItemsJson;
        this.integrations = schemeConfig.integrations;
        this.staticQRRegex = schemeConfig.staticQRRegex;
        this.isSearchable =schemeConfig.isSearchable;

        if (this.integrations != null) {
            // Writes the array back as JSON text, in the same form that applyConfig parses into
            // the array.
            this.integrationsAsStringList = new Gson().toJson(this.integrations, String[].class);
        }

        //parse hardwareTypes metadata as string array
        String[] physicalAndVirtualMetadata = parseHardwareMetadata(schemeConfig.getRawHttpResponse());
        // Slot [0] holds the jcop metadata and slot [1] the virtual metadata; the virtual JSON is
        // what getVirtualKey later reads.
        this.physicalReadMetadataJSON = physicalAndVirtualMetadata[0];
        this.virtualReadMetadataJSON = physicalAndVirtualMetadata[1];

        // dataSchemaJSON stays null when the schema is missing or has no blocks, which makes
        // getDataSchemaBlock return null.
        if(schemeConfig.dataSchema != null && schemeConfig.dataSchema.dataBlocks != null
                && schemeConfig.dataSchema.dataBlocks.size() > 0) {
            this.dataSchemaJSON = new Gson().toJson(schemeConfig.dataSchema);
        }
    }

    /**
     * Returns [jcop, virtual] metadata strings, each null unless an entry with that identifier
     * carries a metadata key. A null input gives two nulls, and a repeated identifier keeps the
     * later entry.
     */
    private String[] parseHardwareMetadata(String filteredConfigRaw) throws Exception {
        String[] physicalAndVirtualMetadata = new String[2];
        if (filteredConfigRaw != null) {
            JSONObject jsonObject = new JSONObject(filteredConfigRaw);
            JSONArray hardwareTypesObject = jsonObject.getJSONArray("hardwareTypes");
            for (int i = 0; i< hardwareTypesObject.length(); i++) {
                JSONObject hardwareJObj = hardwareTypesObject.getJSONObject(i);
                String hardwareName = hardwareJObj.getString("identifier");
                if ( hardwareName.equals("jcop") && hardwareJObj.has("metadata")) {
                    physicalAndVirtualMetadata[0] = hardwareJObj.getString("metadata");
                } else if (hardwareName.equals("virtual") && hardwareJObj.has("metadata")) {
                    physicalAndVirtualMetadata[1] = hardwareJObj.getString("metadata");
                }
            }
        }
        return physicalAndVirtualMetadata;
    }

}
