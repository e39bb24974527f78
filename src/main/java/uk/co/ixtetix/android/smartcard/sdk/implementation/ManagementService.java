/*
 * Turns each management call into one fresh HttpRequest built on baseUrl, sends it as GET, POST or
 * PUT, and returns the typed response object. The stored apiKey is passed to most requests, and
 * the constructor and setAPIKey both save it with an "App " prefix. hello, registerClient and
 * updateClientRegistration build their requests without the key, so they do not read apiKey. A few
 * POST and GET calls pass an extra true, and the two search calls also pass 60, to the HttpRequest
 * methods.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.http.HttpRequest;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.models.request.AppInfoResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.request.CardSearchRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.GetStaticQRCodeDataRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.HelloRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.IntegrationSearchRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.RegisterClientRequest;
import uk.co.ixtetix.android.smartcard.sdk.models.request.UpdateClientRegistrationRequest;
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

public class ManagementService implements IManagementService
{
    /**
     * Built from the runtime class name, so a subclass gets its own name in the tag.
     */
    private final String TAG = "SCSDK_" + this.getClass().getSimpleName();
	private String baseUrl;
	/**
	 * Holds the full value with the "App " prefix already added. It stays null if the constructor
	 * got a null key and setAPIKey has not been called.
	 */
	private String apiKey;
    private Context context;


    public ManagementService(String baseUrl, Context context, String apiKey)
    {
        this.baseUrl = baseUrl;
        this.context = context;

        // A null key leaves apiKey null instead of storing the prefix with the text "null".
        if (apiKey != null)
        {
            this.apiKey = "App " + apiKey;
        }
    }

    /**
     * Maps standard Base64 text to URL-safe form: '+' becomes '-', '/' becomes '_', and '='
     * padding is removed. For example, "a+b/c==" becomes "a-b_c". Null or empty input is returned
     * unchanged.
     */
    private String toUrlSafe(String text)
    {
        if (TextUtils.isEmpty(text))
        {
            return text;
        }

        return text.replace('+', '-').replace('/', '_').replace("=", "");
    }

	@Override
	@NotNull
	public CardSearchResponse cardSearch(@NotNull CardSearchTaskParams cardSearchTaskParams)
	{
		// The request body is built from the caller's search parameters, then posted with a 60
		// value and true.
		CardSearchRequest request = new CardSearchRequest(cardSearchTaskParams);
		HttpRequest httpRequest = new HttpRequest(this.context, String.format("%s/smartcards/carddata/search", this.baseUrl), this.apiKey, 60);
		return httpRequest.post(request, CardSearchResponse.class, true);
	}

	@Override
	public AppInfoResponse getAppInfo(String appId)
	{
		HttpRequest httpRequest = new HttpRequest(this.context, String.format("%s/apps/%s", this.baseUrl, appId), this.apiKey);
		return httpRequest.get(null, AppInfoResponse.class);
	}

	@Override
	public GetRenderImagesResponse getBaseRenderImages(String[] schemes, String deltaToken)
	{
		HttpRequest httpRequest = null;

		if (schemes == null)
		{
			httpRequest = new HttpRequest(this.context, this.baseUrl + "/render-data", this.apiKey);
		}


		// deltaToken is the only query parameter sent here. Without it, parameters stays null and
		// get receives null.
		HashMap<String, String> parameters = null;

		if (deltaToken != null)
		{
			parameters = new HashMap<>();
			parameters.put("deltaToken", deltaToken);
		}

		return httpRequest.get(parameters, GetRenderImagesResponse.class);
	}

	@Override
	public GetIntegrationConfigAllResponse getIntegrationConfigAll(String integrationId)
	{
		HttpRequest httpRequest = new HttpRequest(this.context, this.baseUrl + "/integrations/" + integrationId + "/all", this.apiKey);

		return httpRequest.get(null, GetIntegrationConfigAllResponse.class);
	}

	@Override
	public GetIntegrationListResponse getIntegrationList()
	{
		HttpRequest httpRequest = new HttpRequest(this.context, this.baseUrl + "/integrations", this.apiKey);

		return httpRequest.get(null, GetIntegrationListResponse.class);
	}

	@Override
	public LastSeenDataResponse getLastSeenData(String syncPlanId)
	{
		HttpRequest httpRequest = new HttpRequest(this.context, String.format("%s/sync-plans/%s/smartcard/data", this.baseUrl, syncPlanId), this.apiKey);
		// The sync plan id goes straight into the path with no encoding.
		return httpRequest.get(null, LastSeenDataResponse.class, true);
	}

	@Override
	public GetRenderItemsResponse getRenderItems(String scheme)
	{
		HttpRequest httpRequest = new HttpRequest(this.context, String.format("%s/schemes/%s/render-data", this.baseUrl, scheme), this.apiKey);

		return httpRequest.get(null, GetRenderItemsResponse.class);
	}

	@Override
	public GetRenderImagesResponse getRenderResources(String scheme)
	{
		// The scheme filter is optional: a null scheme sends no parameter map at all.
		HashMap<String, String> parameters = null;

		if (scheme != null)
		{
			parameters = new HashMap<>();
			parameters.put("scheme", scheme);
		}

		HttpRequest httpRequest = new HttpRequest(this.context, this.baseUrl + "/render-resources", this.apiKey);

		return httpRequest.get(parameters, GetRenderImagesResponse.class);
	}

	@Override
	public GetSchemeConfigAllResponse getSchemeConfigAll(String schemeId)
	{
		HttpRequest httpRequest = new HttpRequest(this.context, this.baseUrl + "/schemes/" + schemeId + "/all", this.apiKey);

		return httpRequest.get(null, GetSchemeConfigAllResponse.class);
	}

	@Override
	public GetSchemeListResponse getSchemeList()
	{
		HttpRequest httpRequest = new HttpRequest(this.context, this.baseUrl + "/schemes", this.apiKey);

		return httpRequest.get(null, GetSchemeListResponse.class);
	}

	@Override
	public LastSeenDataResponse getStaticQRCodeData(String qrData)
	{
		// The scanned QR text travels in the request body, not the URL, and the response is parsed
		// as LastSeenDataResponse.
		GetStaticQRCodeDataRequest request = new GetStaticQRCodeDataRequest(qrData);

		HttpRequest httpRequest = new HttpRequest(this.context, String.format("%s/smartcards/carddata/qr", this.baseUrl), this.apiKey);

		return httpRequest.post(request, LastSeenDataResponse.class, true);
	}

	@Override
	public GetValidatedCardDataResponse getValidatedCardData(ValidateCardTaskResult validateCardTaskResult)
	{
		HttpRequest httpRequest = new HttpRequest(this.context, String.format("%s/smartcards/carddata/validated", this.baseUrl), this.apiKey);

		// The validation result object is posted directly as the body, with no separate request
		// type.
		return httpRequest.post(validateCardTaskResult, GetValidatedCardDataResponse.class, true);
	}

	@Override
	public HelloResponse hello(boolean includeRenderResources)
	{
		HelloRequest request = new HelloRequest(includeRenderResources);

		// Uses the constructor without an API key, so this call works whatever apiKey holds.
		HttpRequest httpRequest = new HttpRequest(this.context, this.baseUrl + "/hello");
		return httpRequest.post(request, HelloResponse.class);
	}

	@Override
	@NotNull
	public IntegrationSearchResponse integrationSearch(@NotNull IntegrationSearchTaskParams integrationSearchTaskParams, String integrationSet)
	{
		IntegrationSearchRequest request = new IntegrationSearchRequest(integrationSearchTaskParams, integrationSet);

		HttpRequest httpRequest = new HttpRequest(this.context, String.format("%s/smartcards/carddata/integrationsearch", this.baseUrl), this.apiKey, 60);

		return httpRequest.post(request, IntegrationSearchResponse.class, true);
	}


    @Override
    public RegisterClientResponse registerClient(String friendlyName, String appVersion, String publicKey, int totp, String hardwareId, String appId, String osVersion, String deviceModel)
    {
        // The request constructor takes its arguments in a different order from this method's
        // parameters (appId, totp, appVersion, hardwareId, ...). Match them by name when editing.
        RegisterClientRequest request = new RegisterClientRequest(appId, totp, appVersion, hardwareId, friendlyName, publicKey, osVersion, deviceModel);

        // Registration sends no API key, and appId appears only in the path.
        HttpRequest httpRequest = new HttpRequest(this.context, String.format("%s/apps/%s/instances", this.baseUrl, appId) );

        return httpRequest.post(request, RegisterClientResponse.class);
    }

	@Override
	public void setAPIKey(String newApiKey)
	{
        // Always adds the "App " prefix and replaces any earlier key. Every request built after
        // this call uses the new value.
        this.apiKey = "App " + newApiKey;
	}

	@Override
	public SyncResponse sync(SyncRequest request)
	{
		HttpRequest httpRequest = new HttpRequest(this.context, this.baseUrl + "/smartcards/sync", this.apiKey);

		return httpRequest.post(request, SyncResponse.class);
	}

    @Override
    public UpdateClientRegistrationResponse updateClientRegistration(String instanceId, String appId, int totp, String friendlyName, String appVersion, String publicKey, String hardwareId, String osVersion, String deviceModel)
    {
        // The body is built from the raw instanceId before it is converted. Only the URL path gets
        // the URL-safe form, so "ab+/=" is sent as "ab+/=" in the body and "ab-_" in the path.
        UpdateClientRegistrationRequest request = new UpdateClientRegistrationRequest(instanceId, totp, appVersion, hardwareId, friendlyName, publicKey, osVersion, deviceModel);

        instanceId = this.toUrlSafe(instanceId);

        String url = String.format("%s/apps/%s/instances/%s", this.baseUrl, appId, instanceId);

        // Built without the API key, like registration, and sent with PUT.
        HttpRequest httpRequest = new HttpRequest(this.context, url);

        return httpRequest.put(request, UpdateClientRegistrationResponse.class);
    }

	@Override
	public HelloResponse hello()
	{
        // GET variant of hello with no body and no parameters.
        HttpRequest httpRequest = new HttpRequest(this.context, this.baseUrl + "/hello" );
        return httpRequest.get(null, HelloResponse.class);
	}
}
