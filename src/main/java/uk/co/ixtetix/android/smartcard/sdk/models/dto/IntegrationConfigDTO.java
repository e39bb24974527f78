/*
 * Flattens one integration's configuration into string fields, built either from a stored Realm
 * row or from a server response. The response constructor keeps the raw JSON, takes the jcop
 * hardware metadata from its hardwareTypes array and serialises the data schema with Gson. The
 * Realm constructor copies strings that were already stored. getDataSchemaBlock turns
 * dataSchemaJSON back into a DataSchema on each call and reads the block from it.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.ICardDataSchema;
import uk.co.ixtetix.android.smartcard.sdk.models.response.DataSchema;
import uk.co.ixtetix.android.smartcard.sdk.models.response.DataSchemaBlock;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmIntegrationConfig;

public class IntegrationConfigDTO implements ICardDataSchema {
    public String name;
    public String id;
    public String description;
    public String logo;
    public String logoThumbnail;
    public String supportTelephoneNumber;
    public String dateLastUpdated;
    public String physicalReadMetadataJSON;
    public String dataSchemaJSON;
    public String fullIntegrationConfigJSON;

    /**
     * Copies each stored column as it is; any that were never set stay null, and no JSON is
     * parsed.
     */
    public IntegrationConfigDTO(RealmIntegrationConfig realmIntegrationConfig) {
        this.name = realmIntegrationConfig.getName();
        this.id = realmIntegrationConfig.getId();
        this.description = realmIntegrationConfig.getDescription();
        this.logo = realmIntegrationConfig.getLogo();
        this.logoThumbnail = realmIntegrationConfig.getLogoThumbnail();
        this.supportTelephoneNumber = realmIntegrationConfig.getSupportTelephoneNumber();
        this.dateLastUpdated = realmIntegrationConfig.getDateLastUpdated();
        this.physicalReadMetadataJSON = realmIntegrationConfig.getPhysicalReadMetadataJSON();
        this.dataSchemaJSON = realmIntegrationConfig.getDataSchemaJSON();
        this.fullIntegrationConfigJSON = realmIntegrationConfig.getFullIntegrationConfigJSON();
    }

    /**
     * Throws when the raw response is not valid JSON or has no hardwareTypes array. A null raw
     * response skips parsing and leaves the metadata and full-config fields null.
     */
    public IntegrationConfigDTO(GetIntegrationConfigAllResponse integration) throws Exception {

        this.id = integration.identifier;
        this.name = integration.name;
        this.description = integration.description;
        this.logo = integration.logo;
        this.logoThumbnail = integration.logoThumbnail;
        this.supportTelephoneNumber = integration.supportTelephoneNumber;
        this.dateLastUpdated = integration.dateLastUpdated;

        //parse hardwareTypes metadata as string array
        String[] physicalAndVirtualMetadata = parseHardwareMetadata(integration.getRawHttpResponse());
        // Only the jcop slot is kept; the virtual slot found by the parser is not stored on this
        // class.
        this.physicalReadMetadataJSON = physicalAndVirtualMetadata[0];

        // dataSchemaJSON stays null when the schema is missing or has no blocks, which makes
        // getDataSchemaBlock return null.
        if(integration.dataSchema != null && integration.dataSchema.dataBlocks != null
                && integration.dataSchema.dataBlocks.size() > 0) {
            this.dataSchemaJSON = new Gson().toJson(integration.dataSchema);
        }

        this.fullIntegrationConfigJSON = integration.getRawHttpResponse();
    }

    @Override
    public boolean isIntegration() {
        return true;
    }


    @Override
    public DataSchemaBlock getDataSchemaBlock(int index) {
        if (this.dataSchemaJSON == null) return null;

        // The JSON is parsed afresh on every call and nothing is cached, so repeated lookups
        // repeat the parsing work.
        DataSchema dataSchema = Helpers.rehydrateJSONString(this.dataSchemaJSON, DataSchema.class);
        if (dataSchema == null) return null;

        return dataSchema.getDataSchemaBlock(index);
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Returns a two-slot array: [0] for the jcop entry and [1] for the virtual entry. Each slot
     * stays null unless an entry with that identifier has a metadata key. If an identifier appears
     * twice, the later entry wins.
     */
    private String[] parseHardwareMetadata(String filteredConfigRaw) throws Exception {
        String[] physicalAndVirtualMetadata = new String[2];
        if (filteredConfigRaw != null) {
            JSONObject jsonObject = new JSONObject(filteredConfigRaw);
            JSONArray hardwareTypesObject = jsonObject.getJSONArray("hardwareTypes");
            for (int i = 0; i< hardwareTypesObject.length(); i++) {
                JSONObject hardwareJObj = hardwareTypesObject.getJSONObject(i);
                // An entry without an identifier makes getString throw, which aborts the
                // constructor.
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
