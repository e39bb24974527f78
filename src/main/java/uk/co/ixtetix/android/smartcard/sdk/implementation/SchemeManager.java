/*
 * Keeps the local Realm store of schemes, integrations and render images in step with the
 * management and Vircarda servers. syncSchemeConfigurations first fetches the scheme list. It then
 * deletes local schemes the server no longer lists and downloads config and render items only for
 * new or newer schemes. Next it pulls Vircarda render data for schemes still without render items,
 * and finally runs the same delete, filter and fetch pass for integrations. Every outcome is
 * written through the realm manager as a success or failure sync status, keyed by a list constant
 * or a scheme or integration id. The shared syncSucceeded field is set false by a failed scheme
 * list or a failed new scheme, so each sync resets it before starting.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.ServerSyncException;
import uk.co.ixtetix.android.smartcard.sdk.global.Constants;
import uk.co.ixtetix.android.smartcard.sdk.helpers.DateUtils;
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.ATRAID;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeATRDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderImagesResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderItemsResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareType;
import uk.co.ixtetix.android.smartcard.sdk.models.response.IntegrationListItem;
import uk.co.ixtetix.android.smartcard.sdk.models.response.SchemeATR;
import uk.co.ixtetix.android.smartcard.sdk.models.response.SchemeListItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImage;

public class SchemeManager {
    private IManagementService managementService;
    private IRealmManager realmManager;
    private IVircardaService vircardaService;
    /**
     * Starts true and is reset by syncSchemeConfigurations; only failures of new schemes clear it,
     * because an existing scheme that fails keeps its earlier cached config and is left out of the
     * result.
     */
    private boolean syncSucceeded = true;

    private final String logTag = "SCSDK_SchemeManager";

    //region Private Methods

    private enumSyncErrorCode mapHttpStatus(enumHttpResponseStatus status){
        // Translates an HTTP outcome into the sync error code stored with a failed status:
        // FORBIDDEN and UNAUTHORISED both become UNAUTHORISED, TIMEOUT becomes SERVER_UNAVAILABLE,
        // and any status not listed falls to INTERNAL_ERROR.
        switch(status){
            case TIMEOUT:
                return enumSyncErrorCode.SERVER_UNAVAILABLE;
            case SERVER_ERROR:
                return enumSyncErrorCode.SERVER_ERROR;
            case FORBIDDEN:
                return enumSyncErrorCode.UNAUTHORISED;
            case UNAUTHORISED:
                return enumSyncErrorCode.UNAUTHORISED;
            case BAD_REQUEST:
                return enumSyncErrorCode.CLIENT_ERROR;
            case OFFLINE:
                return enumSyncErrorCode.OFFLINE;
            default:
                return enumSyncErrorCode.INTERNAL_ERROR;
        }
    }

    /**
     * Returns the server items whose config must be downloaded. These are items with no local
     * config, flagged isNewScheme on the shared item so later failures can clear syncSucceeded,
     * and items whose server dateLastUpdated DateUtils.isDateNewer judges newer than the cached
     * one. Lookup is by identifier, so syncSchemes lowercases items before calling; an empty input
     * gives an empty list.
     */
    @NonNull
    private List<SchemeListItem> filterOutdatedSchemes(List<SchemeListItem> serverSchemeList) {
        List<SchemeListItem> outdatedSchemes = new ArrayList<>();

        for(SchemeListItem deltaItem : serverSchemeList){

            SchemeConfigDTO localConfig = this.realmManager.getSchemeConfig(deltaItem.identifier);

            if(localConfig == null){
                //new scheme
                Timber.tag(logTag).d(String.format("NEW scheme [%s] added to syncing list.", deltaItem.identifier));
                deltaItem.isNewScheme = true;
                outdatedSchemes.add(deltaItem);
            }
            else{
                //existing scheme - compare delta save time
                Timber.tag(logTag).d(String.format("Checking delta server date [%s] against cached scheme date [%s] for scheme config [%s]...", deltaItem.dateLastUpdated, localConfig.dateLastUpdated, deltaItem.identifier));

                if(DateUtils.isDateNewer(deltaItem.dateLastUpdated, localConfig.dateLastUpdated)){
                    Timber.tag(logTag).d(String.format("[%s] scheme is out of date and requires a data refresh from the server.", localConfig.id));
                    outdatedSchemes.add(deltaItem);
                }

            }
        }
        return outdatedSchemes;
    }

    /**
     * Works as a set difference: each server identifier removes the first local integration with
     * the same id from the local list, and whatever is left is deleted. Example: local a, b, c and
     * server b, d leave a and c to delete; d is not local and is picked up later as new by
     * filterChangedIntegrations. Ids are compared exactly, with no case change.
     */
    private void deleteStaleIntegrations(List<IntegrationListItem> integrationServerList){
        List<IntegrationInfo> localIntegrationList = this.realmManager.getIntegrationInfoList();

        for(IntegrationListItem item : integrationServerList){

            int localIndex = -1;      // default to not found in the local list
            for (int i = 0; i < localIntegrationList.size(); i++){
                IntegrationInfo localItem = localIntegrationList.get(i);

                if (localItem.getIntegrationId().equals(item.identifier)){
                    localIndex = i;
                    break;
                }
            }
            if (localIndex > -1){
                localIntegrationList.remove(localIndex); // remove server integrations from local config as we'll be syncing them
            }
        }

        //any remaining local integrations should be deleted as they're not part of the server integration list
        for (IntegrationInfo stale: localIntegrationList) {

            Timber.tag(logTag).d(String.format("WARNING: deleting integration id [%s] as it is no longer in this apps server integration list.", stale.getIntegrationId()));
            this.realmManager.deleteIntegrationConfig(stale.getIntegrationId());
        }

    }

    /**
     * Same set difference as deleteStaleIntegrations, but the server identifier is lowercased
     * before comparing, matching the form syncSchemes gives identifiers. A delete that throws
     * ServerSyncException becomes a failed status for that scheme and the loop carries on with the
     * next stale scheme.
     */
    private void deleteStaleSchemes(List<SchemeListItem> serverSchemeList){
        List<SchemeInfo> localSchemeList = this.realmManager.getSchemeInfoList(true);

        for(SchemeListItem schemeListItem : serverSchemeList){

            int localIndex = -1;      // default to not found in the local list
            for (int i = 0; i < localSchemeList.size(); i++){
                SchemeInfo localItem = localSchemeList.get(i);

                if (localItem.getSchemeId().equals(schemeListItem.identifier.toLowerCase())){
                    localIndex = i;
                    break;
                }
            }
            if (localIndex > -1){
                localSchemeList.remove(localIndex); // remove server schemes from local config as we'll be syncing them
            }

        }

        //any remaining local schemes should be deleted as they're not part of the server config
        for (SchemeInfo stale: localSchemeList) {

            Timber.tag(logTag).d(String.format("WARNING: deleting scheme [%s] from local storage.", stale.getSchemeId()));
            try {
                this.realmManager.deleteSchemeConfig(stale.getSchemeId());
            } catch (ServerSyncException e) {
                this.realmManager.updateSyncStatusFailed(stale.getSchemeId(), "Exception thrown when deleting a scheme.", e, enumSyncErrorCode.INTERNAL_ERROR);
            }
        }
    }

    /**
     * Runs delete, filter and fetch in that order; filterChangedIntegrations reads the local
     * configs left after deletion, and any integration it finds missing is downloaded as new.
     */
    private void syncIntegrations(List<IntegrationListItem> integrationServerList){
        Timber.tag(logTag).d("Server returned %d integrations for this app.", integrationServerList.size());

        deleteStaleIntegrations(integrationServerList);     //delete any local integrations that aren't returned by the server

        List<IntegrationListItem> outdatedIntegrations = filterChangedIntegrations(integrationServerList);
        fetchIntegrationConfigs(outdatedIntegrations);

        Timber.tag(logTag).d("All integrations have now been sync'ed.");
    }

    /**
     * Order matters here: identifiers are lowercased in place on the server's own items first, so
     * deletion, the outdated check, the cached lookups and later status ids all use one form. Then
     * stale schemes are deleted, outdated ones fetched, and finally Vircarda render data pulled.
     */
    private void syncSchemes(List<SchemeListItem> serverSchemeList) {

        //convert all scheme identifiers to lowercase for internal Sync SDK use
        for (SchemeListItem item : serverSchemeList) {
            item.identifier = item.identifier.toLowerCase();
        }

        Timber.tag(logTag).d(String.format("%d schemes returned by get server scheme list", serverSchemeList.size()));

        //remove any local schemes that aren't part of the server scheme list to ensure we keep our schemes in sync with the server
        deleteStaleSchemes(serverSchemeList);

        //filter out all schemes from list that dont need updating
        List<SchemeListItem> outdatedSchemes = filterOutdatedSchemes(serverSchemeList);

        if (outdatedSchemes.size() > 0) {
            // retrieve all schemes (scheme config & render items) whose delta sync time is newer than in the local db
            fetchSchemeConfigs(outdatedSchemes);
        } else {
            Timber.tag(logTag).d("All schemes up to date - no sync'ing required.");
        }


        //download card design assets for schemes that have no render items yet
        for (SchemeListItem item : serverSchemeList) {
            // Runs for every scheme the server lists, outdated or not, and calls Vircarda only
            // while the cached scheme reports zero render items.
            SchemeInfo scheme = this.realmManager.getSchemeInfo(item.identifier, false);    //get the scheme from cached local data
            // A new scheme that failed to fetch or store has nothing cached to draw.
            if (scheme != null && scheme.getRenderItemCount() == 0){
                this.syncRenderResources(item.identifier);
            }
        }


    }

    /**
     * Get the full integration config for a set of integrations and insert into the local Realm DB
     */
    private void fetchIntegrationConfigs(List<IntegrationListItem> deltaList) {

        // No scheduler is set, so RxJava runs syncIntegration for each item on the calling thread
        // before subscribe returns. If syncIntegration throws, the stream ends there: remaining
        // integrations are skipped and onErrorIntegrationList records a general failure.
        Observable
                .fromIterable(deltaList)
                .subscribe(this::syncIntegration, this::onErrorIntegrationList);
    }


    /**
     * Get the full scheme config metadata for a set of schemes and insert into the local Realm DB.
     * Updated data is covered by the delta list.
     */
    private void fetchSchemeConfigs(List<SchemeListItem> deltaList) {

        // Runs synchronously on this thread like fetchIntegrationConfigs; fetchScheme handles its
        // own request errors, so onErrorSchemeList only sees throwables that escape fetchScheme
        // itself, and such a throwable stops the remaining schemes.
        Observable
                .fromIterable(deltaList)
                .subscribe(this::fetchScheme, this::onErrorSchemeList);

    }

    /**
     * Fetches the scheme config and render items of a single scheme and handles both responses together
     */
    private void fetchScheme(SchemeListItem deltaItem) {
        Timber.tag(logTag).d(String.format("Syncing scheme [%s]...", deltaItem.identifier));

        // zip runs both callables in turn on this thread and pairs their single results into one
        // bundle, so handleSchemeReceived sees both responses together. A thrown exception from
        // either call, or a null response (fromCallable rejects null), skips the handler and
        // reaches the error lambda. That lambda clears syncSucceeded for a new scheme and then
        // records a general scheme error.
        Observable
                .zip(Observable.fromCallable(() -> this.managementService.getSchemeConfigAll(deltaItem.identifier)),
                        Observable.fromCallable(() -> this.managementService.getRenderItems(deltaItem.identifier)),
                        (configResponse, renderItemsResponse) -> {
                            Timber.tag(logTag).d("Config and render item calls have both returned");
                            return new SchemeResponseBundle(deltaItem.identifier, configResponse, renderItemsResponse, deltaItem.isNewScheme);
                        })
                .subscribe(this::handleSchemeReceived, e -> {
                    if (deltaItem.isNewScheme)   //only set sync succeeded status = false if it's a new scheme
                        this.syncSucceeded = false;
                    this.onErrorSchemeReceived(e);
                }, this::onCompleteSchemeReceived);
    }
    //endregion

    //region Public Methods

    /**
     * Inner class to hold a bundle of a scheme config response and render item response
     */
    private class SchemeResponseBundle {
        String schemeId;
        GetSchemeConfigAllResponse configResponse;
        GetRenderItemsResponse renderItemsResponse;
        /**
         * Copied from the list item so the handler can tell whether a failure should clear
         * syncSucceeded.
         */
        boolean isNewScheme;

        SchemeResponseBundle(String schemeId, GetSchemeConfigAllResponse configResponse, GetRenderItemsResponse renderItemsResponse, boolean isNewScheme){
            this.schemeId = schemeId;
            this.configResponse = configResponse;
            this.renderItemsResponse = renderItemsResponse;
            this.isNewScheme = isNewScheme;
        }
    }

    /**
     * Holds the three collaborators used by every sync; none is checked for null here.
     */
    public SchemeManager(IManagementService managementService, IRealmManager realmManager, IVircardaService vircardaService){

        this.managementService = managementService;
        this.realmManager = realmManager;
        this.vircardaService = vircardaService;

    }


    /**
     * The delta token saved with the last successful base image sync is passed to
     * getBaseRenderImages; with no saved status, as on a first run, null is passed. Returns true
     * only when images and a new token were stored.
     */
    public boolean syncBaseRenderImages(){
        SyncStatusDTO status = this.realmManager.getSyncStatus(Constants.BASE_RENDER_IMAGES_SYNC_STATUS_ID);
        String deltaToken = null;

        if (status != null)
            deltaToken = status.deltaToken;

        Timber.tag(logTag).d("Loading base render images. Delta token = " + deltaToken);
        return handleRenderImagesResponse(this.managementService.getBaseRenderImages(null, deltaToken), Constants.BASE_RENDER_IMAGES_SYNC_STATUS_ID);
    }

    public boolean syncSchemeConfigurations(){
        // Reset first because the flag is shared with the per-scheme handlers and a false from an
        // earlier run would otherwise stick. The list result is then ANDed with the flag, with the
        // call on the left, so the flag is read after the list sync had its chance to clear it.
        // Integration failures are recorded as statuses but never change the returned value.
        this.syncSucceeded = true;
        //sync all schemes metadata from the server. Based on the update time of
        //    each scheme, this will also sync the scheme config and render items for each scheme.
        // A new scheme that failed during the list's sync has already cleared syncSucceeded.
        this.syncSucceeded = handleSchemeListResponse(this.managementService.getSchemeList()) && this.syncSucceeded;

        //Refresh integrations config from server
        this.handleIntegrationListResponse(this.managementService.getIntegrationList());

        return this.syncSucceeded;
    }

    /**
     * Stored under the general scheme-config status id rather than a scheme id, because only the
     * throwable reaches this handler.
     */
    private void onErrorSchemeReceived(Throwable e) {
        Timber.tag(logTag).d("onErrorSchemeReceived");
        e.printStackTrace();
        this.realmManager.updateSyncStatusFailed(Constants.SCHEME_CONFIG_GENERAL_ERROR_SYNC_STATUS_ID, "Unexpected error processing scheme schemes.", e, enumSyncErrorCode.INTERNAL_ERROR);

    }

    private void onCompleteSchemeReceived() {
        Timber.tag(logTag).d("onCompleteSchemeReceived");
    }

    /**
     * Pulls a scheme's render resources and render items from Vircarda. Images get a status under
     * the scheme id plus "-render-resources". The data field of the render item body is then
     * written into the scheme config even if the image step failed, since the boolean result is
     * not checked. Any exception, including a JSONException from extractData, is only printed and
     * never touches syncSucceeded.
     */
    private void syncRenderResources(String schemeId){
        try {
            Timber.tag(logTag).d(String.format("Downloading [%s] render resources from Vircarda...", schemeId));
            this.handleRenderImagesResponse(this.vircardaService.getRenderResources(schemeId), schemeId + "-render-resources");

            String renderItemData = this.extractData(this.vircardaService.getRenderItems(schemeId).getRawHttpResponse());
            this.realmManager.updateRenderItemsInSchemeConfig(schemeId, renderItemData);

        } catch (Exception e){

            e.printStackTrace();

        }

    }

    //endregion

    //region Private background tasks

    private void onErrorIntegrationList(Throwable e){
        // Reached when syncIntegration throws; the failure is stored under the general
        // integrations error id because the failing integration is not passed here.
        Timber.tag(logTag).d("onErrorIntegrationList");
        e.printStackTrace();

        this.realmManager.updateSyncStatusFailed(Constants.INTEGRATIONS_CONFIG_GENERAL_ERROR_SYNC_STATUS_ID, "Unexpected error processing integrations data list.", e, enumSyncErrorCode.INTERNAL_ERROR);

    }

    /**
     * Reached only by throwables escaping fetchScheme; stored under the same general id that
     * onErrorSchemeReceived uses.
     */
    private void onErrorSchemeList(Throwable e){
        Timber.tag(logTag).d("onErrorSchemeList");
        e.printStackTrace();

        this.realmManager.updateSyncStatusFailed(Constants.SCHEME_CONFIG_GENERAL_ERROR_SYNC_STATUS_ID, "Unexpected error processing scheme data list.", e, enumSyncErrorCode.INTERNAL_ERROR);

    }

    /**
     * Shared by base images and per-scheme render resources; syncStatusId picks which status row
     * is written. Three failure paths each write a failed status and return false: a null
     * response, an HTTP failure mapped through mapHttpStatus, and a successful response missing
     * data or deltaToken. Example: an HTTP success carrying images but no delta token counts as
     * malformed, and nothing is stored.
     */
    @SuppressLint("DefaultLocale")
    private boolean handleRenderImagesResponse(GetRenderImagesResponse response, String syncStatusId){
        if (response == null){
            Timber.tag(logTag).d("Base render image refresh response was null");
            this.realmManager.updateSyncStatusFailed(syncStatusId, "Get base render images server response was null.", enumSyncErrorCode.INTERNAL_ERROR);
            return false;
        }

        if(!response.isHTTPSuccess()){
            String errorMessage = String.format("HTTP response code %d received. Details: [%s]", response.getHttpCode(), response.getHTTPResponseDetailedMessage());
            Timber.tag(logTag).d(String.format("Base render image refresh response failed: %s", errorMessage));
            this.realmManager.updateSyncStatusFailed(syncStatusId, errorMessage, mapHttpStatus(response.getHttpResponseStatus()));
            return false;
        } else {
            if (response.data != null && response.deltaToken != null){

                try{
                    this.realmManager.getRenderImageCount();
                    this.realmManager.addOrUpdateBaseRenderImages(response.data);

                    // Reads back every stored image only to log each one's id, data length and
                    // data.
                    List<CardRenderImage> allImages = this.realmManager.getCardRenderImages();

                    for (CardRenderImage img :
                            allImages) {
                        Timber.tag(logTag).d(String.format("%s : %s : %s", img.CardRenderImageID, img.Data.length(), img.Data));
                    }

                    Timber.tag(logTag).d(String.format("%d base render images received and updated in Realm", response.data.size()));
                    // Stored under "base-render-images", the delta token becomes the starting point
                    // for the next base render image request.
                    this.realmManager.updateSyncStatusSuccess(syncStatusId, response.deltaToken, null);
                    return true;
                } catch(Exception e){
                    e.printStackTrace();
                    this.realmManager.updateSyncStatusFailed(syncStatusId, "Exception thrown updating base render items. See inner exception for more info.", e, enumSyncErrorCode.INTERNAL_ERROR);
                    return false;
                }

            } else {
                Timber.tag(logTag).d("Base render image response content was malformed");
                this.realmManager.updateSyncStatusFailed(syncStatusId, "Render image response from server was successful but content was malformed.", enumSyncErrorCode.INTERNAL_ERROR);
                return false;
            }
        }
    }

    /**
     * Mirrors filterOutdatedSchemes: a missing local config marks the item isNewIntegration and
     * includes it, and an existing one is included only when isDateNewer finds the server date
     * newer. Unlike schemes, identifiers are used exactly as the server sent them.
     */
    private List<IntegrationListItem> filterChangedIntegrations(List<IntegrationListItem> serverIntegrationList){
        //reduce server's list of integrations to only those that need downloading
        List<IntegrationListItem> deltaList = new ArrayList<>();

        for(IntegrationListItem deltaItem : serverIntegrationList){

            IntegrationConfigDTO existingConfig = this.realmManager.getIntegrationConfig(deltaItem.identifier);

            if (existingConfig == null){
                //new integration
                deltaItem.isNewIntegration = true;
                deltaList.add(deltaItem);
            }
            else if(DateUtils.isDateNewer(deltaItem.dateLastUpdated, existingConfig.dateLastUpdated)){
                //integration has been updated on server - add to list to refresh
                deltaList.add(deltaItem);
            }
        }

        Timber.tag(logTag).d(String.format("%d integrations to be be refreshed (or downloaded if new).", deltaList.size()));
        return deltaList;
    }

    /**
     * Handles a set of scheme data (across all schemes) returned by the server
     * @param response Set of scheme data returned from the server (includes scheme metadata plus separate scheme config and render item config endpoints).
     */
    private boolean handleSchemeListResponse(GetSchemeListResponse response) {
        // Checks run in order: null response, HTTP failure, null scheme list. Each writes a failed
        // list status and returns false before any local scheme is touched. Once syncSchemes runs,
        // the list status is marked successful with the server's dateLastUpdated and true is
        // returned, even if single schemes failed; those failures live in their own statuses and
        // in syncSucceeded.
        if(response == null){
            Timber.tag(logTag).d("Get scheme list response was null.");
            this.realmManager.updateSyncStatusFailed(Constants.SCHEME_LIST_SYNC_STATUS_ID, "Get scheme list response from server was null.", enumSyncErrorCode.INTERNAL_ERROR);
            return false;
        }

        if(!response.isHTTPSuccess()) {
            String errorMessage = String.format("HTTP response code %d received. Details: [%s]", response.getHttpCode(), response.getHTTPResponseDetailedMessage());
            Timber.tag(logTag).d("ERROR: Get scheme list response failed: %s", errorMessage);
            this.realmManager.updateSyncStatusFailed(Constants.SCHEME_LIST_SYNC_STATUS_ID, errorMessage, mapHttpStatus(response.getHttpResponseStatus()));
            return false;
        }

        List<SchemeListItem> serverSchemeList = response.schemes;
        if (serverSchemeList == null){
            Timber.tag(logTag).d("ERROR: scheme list from server was null (although server response was good).");
            this.realmManager.updateSyncStatusFailed(Constants.SCHEME_LIST_SYNC_STATUS_ID, "Scheme list response from server was successful, but scheme list was null.", null, enumSyncErrorCode.INTERNAL_ERROR);
            return false;
        }

        this.syncSchemes(serverSchemeList);
        this.realmManager.updateSyncStatusSuccess(Constants.SCHEME_LIST_SYNC_STATUS_ID, response.dateLastUpdated, null);
        return true;
    }

    /**
     * Returns the top-level data member of a JSON object body, throwing JSONException when the
     * body is not a JSON object or lacks that key; both callers catch it.
     */
    private String extractData(String renderItemResponse) throws JSONException {
        JSONObject obj = new JSONObject(renderItemResponse);
        return obj.getString("data");
    }

    /**
     * Persists one scheme from a zipped bundle. The config response is checked before the render
     * items response. Either HTTP failure writes a failed status under the scheme id, clears
     * syncSucceeded for a new scheme and stores nothing, so an existing scheme keeps its cached
     * data.
     */
    private void handleSchemeReceived(SchemeResponseBundle data) {
        Timber.tag(logTag).d(String.format("onNextSchemeReceived: scheme id [%s]", data.schemeId));

        GetSchemeConfigAllResponse schemeConfigResponse = data.configResponse;
        BaseHttpResponse renderItemsResponse = data.renderItemsResponse;

        if(!schemeConfigResponse.isHTTPSuccess()){
            if (data.isNewScheme)   //only set sync succeeded status = false if it's a new scheme
                this.syncSucceeded = false;

            String errorMessage = String.format("HTTP response code %d received. Details: [%s]", schemeConfigResponse.getHttpCode(), schemeConfigResponse.getHTTPResponseDetailedMessage());
            Timber.tag(logTag).d(String.format("ERROR: Get scheme config response failed: %s", errorMessage));
            realmManager.updateSyncStatusFailed(data.schemeId, errorMessage, mapHttpStatus(schemeConfigResponse.getHttpResponseStatus()));
            return;
        }
        if(!renderItemsResponse.isHTTPSuccess()){
            if (data.isNewScheme)   //only set sync succeeded status = false if it's a new scheme
                this.syncSucceeded = false;

            String errorMessage = String.format("HTTP response code %d received. Details: [%s]", renderItemsResponse.getHttpCode(), renderItemsResponse.getHTTPResponseDetailedMessage());
            Timber.tag(logTag).d(String.format("ERROR: Get scheme render items response failed: %s", errorMessage));
            realmManager.updateSyncStatusFailed(data.schemeId, errorMessage, mapHttpStatus(renderItemsResponse.getHttpResponseStatus()));
            return;
        }

        try {
            String primaryAid = "";

            //ensure list of aid atr keys are reset for this scheme
            List<SchemeATRDTO> atrList = new ArrayList<>();
            List<ATRAID> aidAtrList = new ArrayList<>();

            // Only hardware types whose identifier equals the JCOP constant contribute; if several
            // match, the last one's first application becomes primaryAid. Example: one JCOP type
            // with applications X and Y and two ATRs gives primaryAid X and two ATRAID entries,
            // each carrying both applications and its own ATR weight. With applications null,
            // primaryAid keeps its initial value and no ATRAID entry is made.
            List<HardwareType> hardwareTypes = schemeConfigResponse.hardwareTypes;
            if (hardwareTypes != null) {
                for (HardwareType hardwareType : hardwareTypes) {

                    if (hardwareType.identifier != null && hardwareType.identifier.equals(Constants.SCHEME_RESPONSE_HARDWARE_TYPE_JCOP)) {

                        if (hardwareType.metadata.applications != null)
                            primaryAid = hardwareType.metadata.applications[0];

                        // A JCOP type with no ATRs has already set primaryAid before it is
                        // skipped.
                        if (hardwareType.atrs == null) continue;

                        //loop through all available ATRs
                        for (SchemeATR atr : hardwareType.atrs) {

                            atrList.add(new SchemeATRDTO(atr.historicBytes, atr.weight));
                            if (hardwareType.metadata.applications != null)
                                aidAtrList.add(new ATRAID(atr.historicBytes, hardwareType.metadata.applications, atr.weight));
                        }
                    }
                }
            }

            //Extract the render item data from the raw response
            String renderItemResponse = this.extractData(renderItemsResponse.getRawHttpResponse());

            //persist scheme config to local Realm DB
            SchemeConfigDTO schemeConfig = new SchemeConfigDTO(schemeConfigResponse, renderItemResponse);
            schemeConfig.primaryAID = primaryAid;
            // Config is written before the AID/ATR pairs and the success status. An exception at
            // any step lands in the catch, so a failure in refreshAIDATRs can leave the new config
            // stored while its status says failed.
            realmManager.addOrUpdateSchemeConfig(schemeConfig);
            realmManager.refreshAIDATRs(schemeConfig.id, aidAtrList);        //JCOP->AIDs

            Timber.tag(logTag).d("Scheme config for [%s] received and updated in Realm", schemeConfig.name);
            realmManager.updateSyncStatusSuccess(schemeConfig.id, schemeConfigResponse.dateLastUpdated, null);

        } catch (Exception e) {
            e.printStackTrace();

            if (data.isNewScheme)   //only set sync succeeded status = false if it's a new scheme
                this.syncSucceeded = false;

            Timber.tag(logTag).d("ERROR: writing scheme config [%s] to Realm. Error: [%s]", schemeConfigResponse.identifier, e.toString());

            realmManager.updateSyncStatusFailed(schemeConfigResponse.identifier, String.format("Exception thrown updating the scheme config, render items or ATR list for [%s]. See inner exception for more info.", schemeConfigResponse.identifier), e, enumSyncErrorCode.INTERNAL_ERROR);
        }

    }

    /**
     * Downloads and stores one integration config. A null response, an HTTP failure, or an
     * exception building or saving the DTO each write a failed status under the integration
     * identifier and return. None of these affects syncSucceeded.
     */
    private void syncIntegration(IntegrationListItem deltaItem) {

        GetIntegrationConfigAllResponse response = this.managementService.getIntegrationConfigAll(deltaItem.identifier);

        if (response == null){
            String logMessage = String.format("Get integration response for [%s] returned null.", deltaItem.identifier);
            Timber.tag(logTag).d(logMessage);
            realmManager.updateSyncStatusFailed(deltaItem.identifier, logMessage, enumSyncErrorCode.INTERNAL_ERROR);
            return;
        }

        if(!response.isHTTPSuccess()){
            String logMessage = String.format("HTTP response code %d received. Details: [%s]", response.getHttpCode(), response.getHTTPResponseDetailedMessage());
            Timber.tag(logTag).d(String.format("Get integration config response failed: %s", logMessage));
            realmManager.updateSyncStatusFailed(deltaItem.identifier, logMessage, mapHttpStatus(response.getHttpResponseStatus()));
            return;
        }

        try {

            IntegrationConfigDTO integrationConfig = new IntegrationConfigDTO(response);
            realmManager.addOrUpdateIntegrationConfig(integrationConfig);
            Timber.tag(logTag).d(String.format("Integration config for [%s] received and updated in Realm", integrationConfig.id));
            realmManager.updateSyncStatusSuccess(integrationConfig.id, response.dateLastUpdated, null);

        } catch (Exception e) {
            e.printStackTrace();
            Timber.tag(logTag).d(String.format("Error writing integration config [%s] to Realm. Error: [%s]", response.identifier, e.toString()));

            realmManager.updateSyncStatusFailed(deltaItem.identifier, "Exception thrown updating an integration in the realm db. See inner exception for more info.", e, enumSyncErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Same three guards as handleSchemeListResponse, written under the integrations list status
     * id. After syncIntegrations, the list status is marked successful with the server's
     * dateLastUpdated whatever the single integrations did.
     */
    private void handleIntegrationListResponse(GetIntegrationListResponse response) {
        if(response == null){
            Timber.tag(logTag).d("Get integration list response was null");
            realmManager.updateSyncStatusFailed(Constants.INTEGRATIONS_LIST_SYNC_STATUS_ID, "HTTP response was null.", enumSyncErrorCode.INTERNAL_ERROR);
            return;
        }

        if(!response.isHTTPSuccess()){
            String logMessage = String.format("HTTP response code %d received. Details: [%s]",response.getHttpCode(), response.getHTTPResponseDetailedMessage());
            Timber.tag(logTag).d(String.format("Get integration list response failed: %s", logMessage));
            realmManager.updateSyncStatusFailed(Constants.INTEGRATIONS_LIST_SYNC_STATUS_ID, logMessage, mapHttpStatus(response.getHttpResponseStatus()));
            return;
        }

        List<IntegrationListItem> serverIntegrationList = response.integrations;
        if (serverIntegrationList == null){
            Timber.tag(logTag).d("ERROR: integration list from server was null (although server response was good).");
            realmManager.updateSyncStatusFailed(Constants.INTEGRATIONS_LIST_SYNC_STATUS_ID, "Response from server was successful, but integration list was null.", null, enumSyncErrorCode.INTERNAL_ERROR);
            return;
        }

        syncIntegrations(serverIntegrationList);
        realmManager.updateSyncStatusSuccess(Constants.INTEGRATIONS_LIST_SYNC_STATUS_ID, response.dateLastUpdated, null);
    }

    //endregion
}
