package uk.co.ixtetix.android.smartcard.sdk.interfaces;

import org.jetbrains.annotations.NotNull;

import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.models.request.AppInfoResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.CardSearchResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderImagesResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderItemsResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeListResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetValidatedCardDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.IntegrationSearchResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.LastSeenDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.RegisterClientResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.UpdateClientRegistrationResponse;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncRequest;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncResponse;

public interface IManagementService {

    /**
     * Sets the API key to use for API calls.
     *
     * @param apiKey The new API key value
     */
    void setAPIKey(String apiKey);

    /**
     * Performs a "Hello" on the server, pulling down the details of that
     * particular server such as version number and "verbose" identifying text.
     *
     * @return HelloResponse containing server identifying attributes
     */
    HelloResponse hello();

    /**
     * Performs a "Hello" on the server, pulling down the details of that
     * particular server such as version number and "verbose" identifying text.
     *
     * @param includeRenderResources do the call with render resources
     * @return HelloResponse containing server identifying attributes
     */
    HelloResponse hello(boolean includeRenderResources);

    /**
     * Gets full info for the specified scheme from the server.
     *
     * @param schemeId the scheme identifier you want to get information for
     * @return response containing detailed scheme info
     */
    GetSchemeConfigAllResponse getSchemeConfigAll(String schemeId);

    /**
     * Retrieves the list of schemes from the server
     *
     * @return response containing the scheme list
     */
    GetSchemeListResponse getSchemeList();

    /**
     * Gets full info for the specified integration from the server.
     *
     * @param integrationId the identifier you want to get information for
     * @return response containing detailed integration info
     */
    GetIntegrationConfigAllResponse getIntegrationConfigAll(String integrationId);

    /**
     * Retrieves the list of integrations from the server
     *
     * @return response containing the integration list
     */
    GetIntegrationListResponse getIntegrationList();

    /**
     * Retrieves the complete render view for a scheme, built out of reusable items that are constructed using the base res
     *
     * @param schemeId The scheme identifier
     * @return response containing list of items and all necessary rendering data
     */
    GetRenderItemsResponse getRenderItems(String schemeId);

    /**
     * Retrieves available render resources for a scheme from the server
     *
     * @param schemeId The scheme identifier
     * @return response containing the render resources
     */
    GetRenderImagesResponse getRenderResources(String schemeId);

    /**
     * Retrieves base render resources from the server
     *
     * @param resourceIds The list of images ids to retrieve
     * @param deltaToken  The delta token of the last sync
     * @return The images list containing image data
     */
    GetRenderImagesResponse getBaseRenderImages(String[] resourceIds, String deltaToken);

    /**
     * Register this client with the server
     *
     * @param friendlyName friendly name of the app
     * @param appVersion   version of the app
     * @param publicKey    the device's public key
     * @param totp         time-based one-time code
     * @param hardwareId   device identifier
     * @param appId        app identifier name
     * @param osVersion    version of the OS
     * @param deviceModel  model of the device
     * @return RegisterClientResponse result of call to server
     */
    RegisterClientResponse registerClient(String friendlyName, String appVersion, String publicKey, int totp, String hardwareId, String appId, String osVersion, String deviceModel);


    /**
     * Update the details of client registration
     *
     * @param appId        app identifier name
     * @param friendlyName friendly name of the app
     * @param appVersion   version of the app
     * @param publicKey    the device's public key
     * @param hardwareId   device identifier
     * @param osVersion    version of the OS
     * @param deviceModel  model of the device
     * @return UpdateClientRegistrationResponse result of call to server
     */
    UpdateClientRegistrationResponse updateClientRegistration(String instanceId, String appId, int totp, String friendlyName, String appVersion, String publicKey, String hardwareId, String osVersion, String deviceModel);

    AppInfoResponse getAppInfo(String appId);

    LastSeenDataResponse getLastSeenData(String syncPlanId);

    LastSeenDataResponse getStaticQRCodeData(String staticQR);


    SyncResponse sync(SyncRequest syncRequest);

    /**
     * Gets full validation info for a card read from the server
     *
     * @param validateCardTaskResult card read result
     * @return response containing validation result for scheme
     */
    GetValidatedCardDataResponse getValidatedCardData(ValidateCardTaskResult validateCardTaskResult);


    /**
     * Search for cards using the search parameters specified in the param object.
     *
     * @param params Search required metadata
     * @return List of search results
     */
    @NotNull
    CardSearchResponse cardSearch(@NotNull CardSearchTaskParams params);


    @NotNull
    IntegrationSearchResponse integrationSearch(@NotNull IntegrationSearchTaskParams params, String integrationSet);


}
