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
     * @param mAPIKey The new API key value
     */
    void setAPIKey(String mAPIKey);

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
     * @param verbose do the call with detail
     * @return HelloResponse containing server identifying attributes
     */
    HelloResponse hello(boolean verbose);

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
     * @param schemeId the identifier you want to get information for
     * @return response containing detailed integration info
     */
    GetIntegrationConfigAllResponse getIntegrationConfigAll(String schemeId);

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
     * @param schemeId    The scheme identifier
     * @return The images list containing image data
     */
    GetRenderImagesResponse getBaseRenderImages(String[] resourceIds, String schemeId);

    /**
     * Register this client with the server
     *
     * @param clientId  GUID device identifier
     * @param name      name of the device
     * @param email     optional - client email contact
     * @param clientTye Client type
     * @param phone     optional - client phone contact
     * @param address   optional - client address contact - Line 1
     * @param town      optional - client address contact - Line 2 / Town
     * @param postCode  optional - client address contact - Postcode
     * @return RegisterClientResponse result of call to server
     */
    RegisterClientResponse registerClient(String clientId, String name, String email, int clientTye, String phone, String address, String town, String postCode);


    /**
     * Update the details of client registration
     *
     * @param name     Name of device
     * @param status   Status of device
     * @param email    email address
     * @param phone    phone number
     * @param address  line 1 of address
     * @param town     line 2 of address
     * @param postcode postcode of  address
     * @return UpdateClientRegistrationResponse result of call to server
     */
    UpdateClientRegistrationResponse updateClientRegistration(String clientId, String name, int clientType, String email, String phone, String address, String town, String postcode, String status);

    AppInfoResponse getAppInfo(String appkey);

    LastSeenDataResponse getLastSeenData(String staticQR);

    LastSeenDataResponse getStaticQRCodeData(String staticQR);


    SyncResponse sync(SyncRequest syncRequest);

    /**
     * Gets full validation info for a card read from the server
     *
     * @param cardID card read result
     * @return response containing validation result for scheme
     */
    GetValidatedCardDataResponse getValidatedCardData(ValidateCardTaskResult cardID);


    /**
     * Search for cards using the search parameters specified in the param object.
     *
     * @param params Search required metadata
     * @return List of search results
     */
    @NotNull
    CardSearchResponse cardSearch(@NotNull CardSearchTaskParams params);


    @NotNull
    IntegrationSearchResponse integrationSearch(@NotNull IntegrationSearchTaskParams params, String schemeId);


}
