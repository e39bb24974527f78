package uk.co.ixtetix.android.smartcard.sdk.implementation;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.ServerSyncException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.DateUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.ATRAID;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.AIDATRResolverDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.RenderImageDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.BaseRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmAIDATR;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmIntegrationConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSDKConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeATR;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeConfig;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSyncStatus;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImage;

/**
 * An implementation of the smartcard client SDK storage, using Realm for its
 * internal storage and management.
 */
public class RealmManager implements IRealmManager {

	/**
	 *  The configuration for the underlying Realm database, including any
	 *  application defined encryption key and realm name.
	 */
	private RealmConfiguration configuration;

	/**
	 * Initialises a new instance of the Realm Manager.
	 *
	 * @param configuration
	 * The configuration for the underlying Realm database, including any
	 * application defined encryption key and realm name.
	 *
	 */
	public RealmManager(RealmConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Adds or overwrites the supplied SDK configuration DTO to the underlying
	 * Realm database.
	 *
	 * @param config
	 * The DTO object representing the SDK configuration values to be
	 * added.
	 *
	 * @throws SmartcardClientException
	 * If the configuration could not be written.
	 */
	@Override
	public void addOrOverwriteSDKConfig(SDKConfigDTO config) throws SmartcardClientException
	{
	    // This starts as null so the finally block can skip close when getInstance itself threw.
	    Realm realm = null;
		try {

			realm = Realm.getInstance(configuration);

			// Persist the SDK configuration values to the database.
            realm.executeTransaction(r -> {

				// Create or get the single instance of the realm SDKconfig object.
				RealmSDKConfig realmSDKConfig = r.where(RealmSDKConfig.class).findFirst();

				// RealmSDKConfig is treated as a single row. This class only creates it when none
				// exists, so findFirst always addresses that row.
				if (realmSDKConfig == null)
				{
					realmSDKConfig = r.createObject(RealmSDKConfig.class);
				}

				// Every field is overwritten from the DTO, including with nulls, so a partial DTO
				// clears the values it lacks.
				realmSDKConfig.setApplicationId(config.applicationId);
				realmSDKConfig.setAppIdentifierName(config.appIdentifierName);
				realmSDKConfig.setClientAPIKey(config.clientApiKey);
				realmSDKConfig.setVersion(config.version);
				realmSDKConfig.setFriendlyName(config.friendlyName);
				realmSDKConfig.setHardwareId(config.hardwareId);
				realmSDKConfig.setPublicMSKey(config.publicMSKey);
				realmSDKConfig.setLastServerConnectOfflineMaxDays(config.lastServerConnectOfflineMaxDays);
				realmSDKConfig.setLastServerConnectUTC(config.lastServerConnectUTC);
				realmSDKConfig.setOsVersion(config.osVersion);
				realmSDKConfig.setDeviceModel(config.deviceModel);

            });

		} catch (Exception ex) {
			// The message is empty; the cause carries the detail.
			throw new SmartcardClientException("", ex);
		} finally {
		    if(realm != null) realm.close();
		}
	}

	@Override
	public void addOrUpdateBaseRenderImages(List<BaseRenderImage> baseRenderImages ) throws ServerSyncException {
        // A null or empty list returns before the database is opened.
        if(baseRenderImages == null || baseRenderImages.size() == 0) return;

		// Create a new realm render image for each base render image...
		List<RealmRenderImage> renderImageList = new ArrayList<>();
		for (BaseRenderImage baseRenderImage : baseRenderImages)
		{
            // These are built as unmanaged objects outside any transaction and only become managed
            // when copied in below.
            RealmRenderImage realmRenderImage = new RealmRenderImage(baseRenderImage);
            renderImageList.add(realmRenderImage);
        }

		// Write the new realm render images to the database
        Realm realm = null;
        try {
            realm = Realm.getInstance(configuration);
            // The whole list is written in one transaction, so either all images are stored or
            // none are. Rows whose primary key already exists are replaced, and other stored
            // images are kept.
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(renderImageList));
        } catch (Exception ex) {
            throw new ServerSyncException("", ex);
        } finally {
            if(realm != null) realm.close();
        }
	}

	@Override
	public void addOrUpdateIntegrationConfig(IntegrationConfigDTO integrationConfigDTO) throws ServerSyncException {

        Realm realm = null;
        try {
            realm = Realm.getInstance(configuration);

            realm.executeTransaction(r -> {
                RealmIntegrationConfig realmIntegrationConfig = new RealmIntegrationConfig(integrationConfigDTO);
                r.copyToRealmOrUpdate(realmIntegrationConfig);
            });
        } catch (Exception ex) {
            throw new ServerSyncException("", ex);
        } finally {
            if(realm != null) realm.close();
        }
    }

	/**
	 * Adds or updates the supplied scheme configuration to the underlying
	 * Realm database.
	 *
	 * @param schemeConfigDTO
	 * The DTO object representing the scheme configuration values to be
	 * added.
	 *
	 * @throws ServerSyncException
	 * If the configuration could not be written.
	 */
	@Override
	public void addOrUpdateSchemeConfig(SchemeConfigDTO schemeConfigDTO) throws ServerSyncException {

        Realm realm = null;
        try {
            realm = Realm.getInstance(configuration);

            realm.executeTransaction(r -> {
                RealmSchemeConfig realmSchemeConfig = new RealmSchemeConfig(schemeConfigDTO);
                r.copyToRealmOrUpdate(realmSchemeConfig);
            });
        } catch (Exception ex) {
            throw new ServerSyncException("", ex);
        } finally {
            if(realm != null) realm.close();
        }
    }

	/**
	 * Clears all items in the SDK data and clears the local storage.
	 */
	@Override
	public void clear() {
		// This deletes the database files for this configuration. Realm will not delete while an
		// instance for the configuration is still open on any thread.
		Realm.deleteRealm(configuration);
	}

	/**
	 * Removes the integration configuration for the provided integration id
	 * from the underlying Realm database.
	 *
	 * @param id
	 * The ID of the integration to be deleted.
	 */
	@Override
	public void deleteIntegrationConfig(String id) {

	    Realm realm = null;
	    try
        {
            realm = Realm.getInstance(configuration);

            realm.executeTransaction(r -> {

                // See if the integration config exists.
                RealmIntegrationConfig integrationConfig = r.where(RealmIntegrationConfig.class).equalTo("id", id.toLowerCase()).findFirst();

                if (integrationConfig != null) integrationConfig.deleteFromRealm();
            });
        }
        finally {
            // There is no catch block, so Realm exceptions reach the caller unwrapped, unlike the
            // other write methods.
            if(realm != null) realm.close();
        }
    }

	/**
	 * Removes the scheme configuration for the provided scheme id,
	 * including removal of all associated ATRs from the underlying
	 * Realm database.
	 *
	 * @param id
	 * The ID (aka name) of the scheme to be deleted.
	 */
	@Override
	public void deleteSchemeConfig(String id) throws ServerSyncException {

		if(id == null) return;

        Realm realm = null;
        try {
            realm = Realm.getInstance(configuration);

            // The ATRs, the sync status and the scheme are removed in one transaction, so a
            // failure rolls all three back together.
            realm.executeTransaction(r -> {

                // See if the scheme config exists.
                RealmSchemeConfig schemeConfig = r.where(RealmSchemeConfig.class).equalTo("id", id.toLowerCase()).findFirst();

                // Returning from the lambda commits an empty transaction, so deleting an unknown
                // scheme is a no-op.
                if (schemeConfig == null) {
                    return;
                }

                // If so, first remove the associated ATRs
                r.where(RealmSchemeATR.class).equalTo("schemeId", id.toLowerCase()).findAll().deleteAllFromRealm();

                // Delete associated sync status.
                r.where(RealmSyncStatus.class).equalTo("id", id.toLowerCase()).findAll().deleteAllFromRealm();

                // Remove the scheme from the database
                schemeConfig.deleteFromRealm();

            });

		} catch (Exception ex) {
			throw new ServerSyncException(String.format("Exception thrown when deleting scheme [%s] from Realm.", id), ex);
		} finally {
		    if(realm != null) realm.close();
		}
	}

	/**
	 * Gets a list of AID - ATR resolvers currently stored for all schemes in the
	 * underlying Realm database.
	 *
	 * @return A list of DTO objects representing the AID - ATR resolvers.
	 */
	@Override
	public List<AIDATRResolverDTO> getAIDATRResolvers() {
	    List<AIDATRResolverDTO> list = new ArrayList<>();
        // try-with-resources closes the instance even on an early return. The DTOs are built while
        // it is open, because managed objects cannot be read after close.
        try (Realm realm = Realm.getInstance(configuration)) {
            // Get all stored AID - ATR records.
            RealmResults<RealmAIDATR> aidatrs = realm.where(RealmAIDATR.class).findAll();
            if(aidatrs.isEmpty()) return list;

            for(RealmAIDATR aidatr : aidatrs) {
                list.add(new AIDATRResolverDTO(aidatr.getAid(), aidatr.getAtr()));
            }
        }
		return list;
	}

	/**
	 * Gets a list of stored virtual enabled scheme configurations from the underlying Realm
	 * database.
	 *
	 * @return A list of DTO objects representing the locally stored scheme
	 * configurations.
	 */
	@Override
	public List<SchemeConfigDTO> getAllSchemeConfigs() {
	    List<SchemeConfigDTO> list = new ArrayList<>();
		try (Realm realm = Realm.getInstance(configuration)) {
            // Get the scheme configs that have virtual read metadata.
            RealmResults<RealmSchemeConfig> schemeConfigs = realm.where(RealmSchemeConfig.class).isNotNull("virtualReadMetadataJSON").findAll();
            if(schemeConfigs.isEmpty()) return list;

            for(RealmSchemeConfig config : schemeConfigs) {
                list.add(new SchemeConfigDTO(config));
            }
        }

		return list;
	}

	/**
	 * Gets a list of all the stored scheme references and corresponding
	 * resolver URLs defined for each.
	 *
	 * @return A list containing scheme references and resolver URLs
	 */
	@Override
	public Map<String, String> getAllSchemeResolvers() {
	    Map<String, String> resolvers = new HashMap<>();

        try (Realm realm = Realm.getInstance(configuration)) {
            // See if any scheme configs exist.
            RealmResults<RealmSchemeConfig> schemeConfigs = realm.where(RealmSchemeConfig.class).findAll();
            if(schemeConfigs.isEmpty()) return resolvers;

            for(int i = 0; i < schemeConfigs.size(); i++) {
                String resolver = schemeConfigs.get(i).getResolver();
                // Schemes with a null or empty resolver are left out of the map.
                if(TextUtils.isEmpty(resolver)) continue;

                resolvers.put(schemeConfigs.get(i).getId(), resolver);
            }
        }
		return resolvers;
	}

	/**
	 * Returns the sync status for all stored schemes and integrations.
	 *
	 * @return A list of DTO objects representing the sync statuses for each
	 * locally stored scheme and integration.
	 */
	@Override
	public List<SyncStatusDTO> getAllSyncStatus()
	{
	    List<SyncStatusDTO> syncStatusDTOS = new ArrayList<>();

		try (Realm realm = Realm.getInstance(configuration)) {
			// Get the sync status of all schemes and integrations from the database.
			RealmResults<RealmSyncStatus> realmSyncStatuses = realm.where(RealmSyncStatus.class).findAll();

			for (RealmSyncStatus realmSyncStatus : realmSyncStatuses) {
				syncStatusDTOS.add(new SyncStatusDTO(realmSyncStatus));
			}
		}
		return syncStatusDTOS;
	}

	/**
	 * Returns a list of card render images from the locally stored items.
	 *
	 * @return List of card render images .
	 */
	@Override
	public List<CardRenderImage> getCardRenderImages() {
	    List<CardRenderImage> list = new ArrayList<>();

		try (Realm realm = Realm.getInstance(configuration)) {

            // copyFromRealm detaches the objects from the instance. UUID.fromString throws on any
            // id that is not in UUID form, which fails the whole call.
            List<RealmRenderImage> images = realm.copyFromRealm(realm.where(RealmRenderImage.class).findAll());
            for(RealmRenderImage image : images) {
                list.add(new CardRenderImage(UUID.fromString(image.getId()), image.getData()));
            }
        }

		return list;
	}

	/**
	 * Gets the first virtual enabled scheme and associated configuration from the underlying
	 * Realm database.
	 *
	 * @return A DTO object representing the locally stored virtual enabled
	 * scheme and associated configuration.
	 */
	@Override
	public SchemeConfigDTO getFirstVirtualSchemeConfig() {

		try (Realm realm = Realm.getInstance(configuration)){
			// See if the scheme config exists.
			RealmSchemeConfig schemeConfig = realm.where(RealmSchemeConfig.class).isNotNull("virtualReadMetadataJSON").findFirst();

			return schemeConfig == null
			       ? null
			       : new SchemeConfigDTO(schemeConfig);
		}
	}

	/**
	 * Gets the integration configuration for the given id from the underlying
	 * Realm database.
	 *
	 * @return A DTO object representing the locally stored integration
	 * configuration, null if not found.
	 */
	@Override
	public IntegrationConfigDTO getIntegrationConfig(String id) {
	    // A null id returns null before the database is opened.
	    if(id == null) return null;
        try (Realm realm = Realm.getInstance(configuration)){
            // See if the integration config exists.
            RealmIntegrationConfig realmIntegrationConfig = realm.where(RealmIntegrationConfig.class).equalTo("id", id.toLowerCase()).findFirst();

            return realmIntegrationConfig == null
                    ? null
                    : new IntegrationConfigDTO(realmIntegrationConfig);
        }
	}

	/**
	 * Gets any currently stored integration entities in the underlying Realm
	 * database.
	 *
	 * @return A list of the any currently available integrations.
	 */
	@Override
	public List<IntegrationInfo> getIntegrationInfoList() {
	    List<IntegrationInfo> list = new ArrayList<>();

		// Create a new database connection, dispose when done.
        try (Realm realm = Realm.getInstance(configuration)) {
            // Get the integrations.
            RealmResults<RealmIntegrationConfig> realmIntegrations = realm.where(RealmIntegrationConfig.class).findAll();

            for (RealmIntegrationConfig realmIntegration : realmIntegrations) {
                // getSyncStatus opens and closes its own instance while this one is open. Realm
                // counts instances per thread, so the inner close leaves realm usable for the rest
                // of the loop.
                SyncStatusDTO syncStatus = getSyncStatus(realmIntegration.getId());
                IntegrationInfo integrationInfo = new IntegrationInfo(realmIntegration.getId(), realmIntegration.getName(),
                        realmIntegration.getDescription(), realmIntegration.getLogo(), realmIntegration.getLogoThumbnail(),
                        realmIntegration.getSupportTelephoneNumber(), DateUtils.getWebAPIDateValue(realmIntegration.getDateLastUpdated()),
                        syncStatus != null ? syncStatus.lastSyncErrorCode
                                           : null);

                list.add(integrationInfo);
            }
        }

        return list;
	}

	/**
	 * Loads the image asset associated with the given key value.
	 *
	 * @param imageKey
	 * The image identifier or key.
	 *
	 * @return A DTO object representing the returned render image.
	 */
	@Override
	public RenderImageDTO getRenderImage(String imageKey) {

		try (Realm realm = Realm.getInstance(configuration)){
			// Get the image.
			RealmRenderImage image = realm.where(RealmRenderImage.class).equalTo("id", imageKey).findFirst();

			return new RenderImageDTO(image);
		}
	}

	/**
	 * Gets the number of render images currently stored.
	 *
	 * @return The number of images currently stored.
	 */
	@Override
	public long getRenderImageCount() {
		// Create a new database connection, dispose when done.
		try (Realm realm = Realm.getInstance(configuration)) {
			return realm.where(RealmRenderImage.class).count();
		}
	}

	/**
	 * Gets the current SDK configuration values, if they have been saved to the underlying
	 * Realm database previously.
	 *
	 * @return An SDKConfigDTO valued object representing the current
	 * SDK configuration values, null if they have not been saved.
	 */
	@Override
	public SDKConfigDTO getSDKConfig()
	{
		// Any failure, including failing to open the database, returns null. Callers cannot tell
		// an unreadable store from a config that was never saved.
		Realm realm = null;
		try {
            // Create a new database connection, dispose when done.
            realm = Realm.getInstance(configuration);

            // Get the single instance of the realm SDKconfig object.
            RealmSDKConfig realmSDKConfig = realm.where(RealmSDKConfig.class).findFirst();

            // Return the DTO
            if (realmSDKConfig == null) {
                return null;
            }

            return new SDKConfigDTO(realmSDKConfig.getApplicationId(),
                                    realmSDKConfig.getAppIdentifierName(),
                                    realmSDKConfig.getClientAPIKey(),
                                    realmSDKConfig.getPublicMSKey(),
                                    realmSDKConfig.getVersion(),
                                    realmSDKConfig.getFriendlyName(),
                                    realmSDKConfig.getHardwareId(),
                                    realmSDKConfig.getLastServerConnectUTC(),
                                    realmSDKConfig.getLastServerConnectOfflineMaxDays(),
                                    realmSDKConfig.getOsVersion(),
                                    realmSDKConfig.getDeviceModel());

        } catch (Exception ex) {
            return null;
        } finally {
		    if(realm != null) realm.close();
        }
	}

	/**
	 * Gets the current scheme configuration for the given scheme id (aka scheme
	 * name), if it exists in the underlying Realm database.
	 *
	 * @param id The id (aka name) of the scheme to be returned.
	 * @return A DTO object representing the scheme, null if not found.
	 */
	@Override
	public SchemeConfigDTO getSchemeConfig(String id) {

	    if(id == null) return null;

		try (Realm realm = Realm.getInstance(configuration)){
			// See if the scheme config exists.
			RealmSchemeConfig schemeConfig
					= realm.where(RealmSchemeConfig.class)
					.equalTo("id", id.toLowerCase())
					.findFirst();

			return schemeConfig == null
			       ? null
			       : new SchemeConfigDTO(schemeConfig);
		}
	}

	/**
	 * Gets the number of schemes currently stored.
	 *
	 * @return The number of schemes currently stored.
	 */
	@Override
	public long getSchemeConfigCount() {

		try (Realm realm = Realm.getInstance(configuration)) {// Create a new database connection, dispose when done.

			return realm.where(RealmSchemeConfig.class).count();
		}
	}

	/**
	 * Gets the current scheme configuration for the associated physical AID value, if
	 * any, found in the underlying Realm database.
	 *
	 * @param AID
	 * The physical AID value associated with the scheme.
	 *
	 * @return A DTO object representing the scheme configuration.
	 */
	@Override
	public SchemeConfigDTO getSchemeConfigPhysicalReadMetaDataByAID(byte[] AID) {

		try (Realm realm = Realm.getInstance(configuration)) {
			// See if a scheme has the configuration for the supplied AID value.
			String aid = Base64.encodeToString(AID, Base64.NO_WRAP);
			RealmSchemeConfig schemeConfig
					= realm.where(RealmSchemeConfig.class)
					.equalTo("primaryAID", aid)
					.findFirst();

			return schemeConfig == null
			       ? null
			       : new SchemeConfigDTO(schemeConfig);
		}
	}

	/**
	 * Gets a list of any scheme configurations for the associated physical AID value, if
	 * any, found in the underlying Realm database.
	 *
	 * @param AID
	 * The physical AID value associated with the scheme.
	 *
	 * @return A list of configurations.
	 */
	@Override
	public List<SchemeConfigDTO> getSchemeConfigsByAID(byte[] AID)
	{
	    List<SchemeConfigDTO> list = new ArrayList<>();
	    // A null AID returns an empty list without opening the database.
	    if(AID == null) return list;

		String aid = Base64.encodeToString(AID, Base64.NO_WRAP);

        try (Realm realm = Realm.getInstance(configuration)) { // Create a new database connection, dispose when done.
            // See if a scheme has the configuration for the supplied AID value.
            RealmResults<RealmSchemeConfig> schemeConfigs = realm.where(RealmSchemeConfig.class).equalTo("primaryAID", aid).findAll();

            // This returns every scheme sharing the AID, where
            // getSchemeConfigPhysicalReadMetaDataByAID returns only the first.
            for(int i = 0; i < schemeConfigs.size(); i++) {
                RealmSchemeConfig schemeConfig = schemeConfigs.get(i);

                list.add(new SchemeConfigDTO(schemeConfig));
            }
        }

        return list;
	}

	/**
	 * Gets a limited presentation DTO of the scheme specified by the supplied id.
	 *
	 * @param id
	 * The unique ID of the required scheme.
	 *
	 * @param excludeHidden
	 * If the scheme is hidden then do not return it.
	 *
	 * @return The scheme info object, or null if not found.
	 */
	@Override
	public SchemeInfo getSchemeInfo(String id, boolean excludeHidden)
	{
	    if(id == null) return null;
        try (Realm realm = Realm.getInstance(configuration)) {
            // Get the associated scheme from the database.
            RealmSchemeConfig scheme = realm.where(RealmSchemeConfig.class).equalTo("id", id.toLowerCase()).findFirst();

            if (scheme == null) return null;

            // If hidden and is excluded then do not return this scheme.
            if (excludeHidden && scheme.isHidden()) return null;

            return toSchemeInfo(scheme);
        }
    }

	/**
	 * Gets any currently stored scheme entities in the underlying Realm
	 * database.
	 *
	 * @param includeHidden true = include any hidden schemes
	 *
	 * @return A list of the any currently available scheme.
	 */
	@Override
	public List<SchemeInfo> getSchemeInfoList(boolean includeHidden)
	{
	    List<SchemeInfo> list = new ArrayList<>();

		try (Realm realm = Realm.getInstance(configuration)) {
			// Get the schemes sorted by name.
			RealmResults<RealmSchemeConfig> realmSchemeConfigs = realm.where(RealmSchemeConfig.class).findAll().sort("name");

			for (RealmSchemeConfig realmSchemeConfig : realmSchemeConfigs) {
                // If hidden and is excluded then do not return this scheme.
                if(includeHidden || !realmSchemeConfig.isHidden()) list.add(toSchemeInfo(realmSchemeConfig));
            }
		}

		return list;
	}

	/**
	 * Returns the sync status for the scheme or integration specified by the supplied id.
	 *
	 * @param id
	 * The unique id of the required scheme/integration.
	 *
	 * @return A DTO object representing the sync status of the
	 * requested resource.
	 */
	@Override
	public SyncStatusDTO getSyncStatus(String id)
	{
		try (Realm realm = Realm.getInstance(configuration)) {
			// Attempt to get the sync status of the specified scheme from the database.
			RealmSyncStatus realmSyncStatus
					= realm.where(RealmSyncStatus.class).
					equalTo("id", id.toLowerCase()).
					findFirst();

			return realmSyncStatus == null
			       ? null
			       : new SyncStatusDTO(realmSyncStatus);
		}
	}

	/**
	 * Initialises the local storage if not in existence. If the storage cannot
	 * be opened it is deleted.
	 */
	@Override
	public void init()
	{
	    Realm realm;
	    try
        {
            // This opens the Realm only as a probe. Any failure to open, such as a wrong key or an
            // unreadable file, deletes the whole database so that later calls start empty, and all
            // stored data is lost.
            realm = Realm.getInstance(configuration);
        }
        catch (Exception ex) {
	        Realm.deleteRealm(configuration);
	        return;
        }

        if(realm != null) realm.close();
    }

	/**
	 * Writes scheme ATR values to the local database resolvers collection.
	 *
	 * @param schemeId
	 * The scheme identifier.
	 *
	 * @param AIDs
	 * A list of ATR values, each with its associated AIDs and weighting.
	 */
	@Override
	public void refreshAIDATRs(String schemeId, List<ATRAID> AIDs)
	{
	    // Null arguments are a no-op.
	    if(schemeId == null || AIDs == null) return;

	    // Create a new database connection, dispose when done.
        try (Realm realm = Realm.getInstance(configuration)) {

            // For each AID, store a record in the AID_ATR collection, replacing
            // existing values only when the new weighting is higher.
            for (ATRAID atraid : AIDs) {
                // Each AID gets its own transaction. If one fails, the AIDs already processed stay
                // committed and the rest are skipped.
                for (String AID : atraid.getAidArray()) {

                    realm.executeTransaction(r -> {
                        // See if we exist already, using the AID as unique key.
                        RealmAIDATR aidATR = r.where(RealmAIDATR.class).equalTo("aid", AID).findFirst();

                        if (aidATR == null) {
                            // We'll have to create a new record and persist it.
                            aidATR = r.createObject(RealmAIDATR.class, AID);
                            aidATR.setAtr(atraid.getAtr());
                            aidATR.setWeighting(atraid.getWeighting());
                        } else {
                            // Only update the ATR if the new one has a higher weighting.
                            if (atraid.getWeighting() > aidATR.getWeighting()) {
                                aidATR.setWeighting(atraid.getWeighting());
                                aidATR.setAtr(atraid.getAtr());
                            }
                        }

                    });
                }
            }
        }
	}

	/**
	 * Updates a scheme configuration with rendering instructions.
	 *
	 * @param schemeConfigId
	 * Identifies the scheme configuration.
	 *
	 * @param instructionJSON
	 * The render instructions in JSON format.
	 */
	@Override
	public void updateRenderItemsInSchemeConfig(String schemeConfigId, String instructionJSON) throws ServerSyncException {

        Realm realm = null;
        try {
            realm = Realm.getInstance(configuration);

            // Attempt to get the scheme config.
            RealmSchemeConfig schemeConfig
                    = realm.where(RealmSchemeConfig.class).
                    equalTo("id", schemeConfigId.toLowerCase()).
                    findFirst();

            if (schemeConfig == null) {
                throw new ServerSyncException(String.format(
                        "Unable to update the render items JSON string in the " +
                                "SchemeConfig table for Scheme id [%s] - scheme does not exist.",
                        schemeConfigId));
            }

            // Update the render item JSON string property
            realm.executeTransaction(r -> schemeConfig.setRenderItemsJSON(instructionJSON));
        }
        finally {
            if(realm != null) realm.close();
        }
    }

    /**
     * Updates the application configuration values, if it has already been added.
     * Only certain values can be updated.
     *
     * @param version
     * The application version.
     *
     * @param friendlyName
     * A friendly name to assign.
     *
     * @return A SDKConfigDTO valued object representing the updated
     * configuration values.
     */
    @Override
    public SDKConfigDTO updateSDKConfigAppValues(String version, String friendlyName, String osVersion, String deviceModel)
    {
        try (Realm realm = Realm.getInstance(configuration)) {
            // Persist the SDK configuration required to the database.
            realm.executeTransaction(r -> {
                RealmSDKConfig realmSDKConfig = r.where(RealmSDKConfig.class).findFirst();

                // With no saved config nothing is written, and the getSDKConfig call below then
                // returns null.
                if (realmSDKConfig == null) {
                    return;
                }

                realmSDKConfig.setFriendlyName(friendlyName);
                realmSDKConfig.setVersion(version);
                realmSDKConfig.setOsVersion(osVersion);
                realmSDKConfig.setDeviceModel(deviceModel);
            });
        }

        // This runs after the instance above is closed and re-reads the row, so the result
        // reflects what was actually persisted.
        return getSDKConfig();
    }

	/**
	 * Updates the scheme sync status to failed and sets the supplied message as
	 * the last sync message.
	 *
	 * @param schemeId
	 * The scheme identifier.
	 *
	 * @param message
	 * The error message.
	 * @param code
	 * The sync error code, if any.
	 */
	@Override
	public void updateSyncStatusFailed(String schemeId, String message, enumSyncErrorCode code)
	{
		saveSyncStatus(schemeId, false, null, null, message, code);
	}

	/**
	 * Updates the scheme sync status to indicate a successful sync operation,
	 * storing the new or refreshed delta token and assigns the supplied value
	 * to the successful sync time.
	 *
	 * @param schemeId
	 * The scheme identifier.
	 *
	 * @param deltaToken
	 * The delta token.
	 *
	 * @param successfulSyncTime
	 * The time the sync operation was successful.
	 */
	@Override
	public void updateSyncStatusSuccess(String schemeId, String deltaToken, Date successfulSyncTime)
	{
		// A null success time defaults to the current time. The attempt date is stamped separately
		// with new Date().
		saveSyncStatus(schemeId, true, deltaToken, successfulSyncTime == null ? DateUtils.getCurrentDateTime()
		                                                                      : successfulSyncTime, null, null);
	}

	@Override
	public void updateSyncStatusFailed(String schemeId, String message, Throwable ex, enumSyncErrorCode code)
	{
		if (ex != null) {
			if (message == null) {
				// For example, "Sync failed" becomes "Sync failed Details: [...]", and a null
				// message is replaced by the exception details alone.
				message = Helpers.getExceptionDetails(ex);
			} else {
				message = String.format("%s Details: [%s]", message, Helpers.getExceptionDetails(ex));
			}
		}

		saveSyncStatus(schemeId, false, null, null, message, code);
	}

	/**
	 * Persists the sync status of the specified scheme.
	 *
	 * @param schemeName
	 * The name of the scheme.
	 *
	 * @param lastSyncSuccess
	 * Flag that indicates whether or not the last sync was successful.
	 *
	 * @param deltaToken
	 * The new or refreshed delta token.
	 *
	 * @param newSyncTime
	 * The new sync time, if successful.
	 *
	 * @param errorMessage
	 * The error message, if failed.
	 */
	private void saveSyncStatus(String schemeName, boolean lastSyncSuccess, String deltaToken, Date newSyncTime, String errorMessage, enumSyncErrorCode errorCode)
	{
		// If we don't already have an entry for this scheme in the sync table, then create one.
        try (Realm realm = Realm.getInstance(configuration)) {
            realm.executeTransaction(r -> {
                // The row is keyed by the lower-cased id, like the scheme and integration config
                // rows whose status it is.
                RealmSyncStatus syncStatus = r.where(RealmSyncStatus.class).equalTo("id", schemeName.toLowerCase()).findFirst();

                if (syncStatus == null) {
                    // We'll have to create a new record and persist it.
                    syncStatus = r.createObject(RealmSyncStatus.class, schemeName.toLowerCase());
                }

                // Update as required
                syncStatus.setWasLastSyncSuccessful(lastSyncSuccess);
                // The attempt time is always the moment of saving, even when a different success
                // time is supplied.
                syncStatus.setLastSyncAttemptDate(new Date());

                if (lastSyncSuccess) {
                    // If successful, then store the delta token and
                    // the last successful sync date.
                    syncStatus.setDeltaToken(deltaToken);
                    syncStatus.setLastSuccessfulSyncDate(newSyncTime);
                    // A successful sync clears the message but does not touch the stored error
                    // code, so the previous failure's code stays on the row.
                    syncStatus.setLastError(null);
                } else {
                    syncStatus.setLastError(errorMessage);
                    if (errorCode != null) {
                        // The error code is stored as the enum ordinal, so reordering or inserting
                        // constants in enumSyncErrorCode changes the meaning of codes already on
                        // disk. A null code leaves any earlier stored code in place.
                        syncStatus.setSyncErrorCode(errorCode.ordinal());
                    }
                }
            });
        }
    }

	/**
	 * Gets the scheme info value from the supplied realm database object. The render
	 * item count is calculated by parsing the render items JSON collection.
	 *
	 * @param scheme
	 * The stored scheme configuration.
	 * @return
	 * The scheme info; the render item count is -1 if the JSON could not be parsed.
	 */
	@NonNull
	private SchemeInfo toSchemeInfo(RealmSchemeConfig scheme)
	{
		// The count stays 0 when the JSON is null or empty and becomes -1 when parsing throws.
		int renderItemsCount = 0;

		if(!TextUtils.isEmpty(scheme.getRenderItemsJSON()))
		{
			try {
				renderItemsCount = Helpers.getRenderItemsCount(scheme.getRenderItemsJSON());
			} catch (Exception ex) {
				renderItemsCount = -1;
			}
		}

		// This opens a nested instance through getSyncStatus, which Realm reference-counts on the
		// same thread. The status is looked up by the scheme id as stored.
		SyncStatusDTO syncStatus = this.getSyncStatus(scheme.getId());

		return new SchemeInfo(scheme.getId(),
		                      scheme.getName(),
                              scheme.getShort_name(),
		                      scheme.getDescription(),
		                      scheme.getLogo(),
		                      scheme.getLogoThumbnail(),
                              scheme.getSupportTelephoneNumber(),
                              scheme.getDataEndpoint(),
		                      renderItemsCount,
		                      DateUtils.getWebAPIDateValue(scheme.getDateLastUpdated()),
		                      syncStatus != null ? syncStatus.lastSyncErrorCode : null,
                              scheme.getStaticQRRegex(),
                              scheme.isSearchable());
	}
}
