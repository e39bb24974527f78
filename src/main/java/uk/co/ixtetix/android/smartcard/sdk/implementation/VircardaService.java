/*
 * Wraps HTTP calls to the Vircarda service: each method builds a new HttpRequest from the stored
 * base URL plus an endpoint path and returns the parsed response type. Card data, QR reader config
 * and ping use POST; the two per-scheme render endpoints use GET with the scheme id in the path.
 * Every method but hello passes the string "ApiKey " followed by the stored key as a third
 * argument; hello uses the two-argument constructor.
 */
package uk.co.ixtetix.android.smartcard.sdk.implementation;

import android.content.Context;

import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenRequest;
import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenResponse;
import uk.co.ixtetix.android.smartcard.sdk.http.HttpRequest;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetQRReaderConfigResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderImagesResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderItemsResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloVircardaResponse;

public class VircardaService implements IVircardaService {

    private String baseUrl;
    private Context context;
    private String apiKey;

    /**
     * Values are stored as given; every path starts with a slash and is appended directly, so a
     * base URL ending in a slash produces a double slash.
     */
    public VircardaService(Context context, String vircardaBaseUrl, String apiKey){
        this.baseUrl = vircardaBaseUrl;
        this.context = context;
        this.apiKey = apiKey;

    }

    @Override
    public GetCardDataFromReadTokenResponse GetCardDataFromReadToken(GetCardDataFromReadTokenRequest request){

        HttpRequest httpRequest = new HttpRequest(context, this.baseUrl + "/api/CardData/GetCardDataFromReadToken", "ApiKey " +this.apiKey);
        return httpRequest.post(request, GetCardDataFromReadTokenResponse.class);
    }

    @Override
    public GetQRReaderConfigResponse getQRReaderConfig(){
        HttpRequest httpRequest = new HttpRequest(context, this.baseUrl + "/api/serviceadmin/GetQRReaderConfig", "ApiKey " +this.apiKey);
        return httpRequest.post(null, GetQRReaderConfigResponse.class);
    }

    @Override
    public GetRenderItemsResponse getRenderItems(String schemeId){

        // Example: schemeId abc gives the base URL followed by /schemes/abc/render-data; the id is
        // inserted as passed, with no encoding.
        HttpRequest httpRequest = new HttpRequest(context, String.format("%s/schemes/%s/render-data", this.baseUrl, schemeId), "ApiKey " +this.apiKey);
        return httpRequest.get(null, GetRenderItemsResponse.class);

    }

    @Override
    public GetRenderImagesResponse getRenderResources(String schemeId){

        HttpRequest httpRequest = new HttpRequest(context, String.format("%s/schemes/%s/render-resources", this.baseUrl, schemeId), "ApiKey " +this.apiKey);
        return httpRequest.get(null, GetRenderImagesResponse.class);

    }

    @Override
    public HelloVircardaResponse hello(){

        HttpRequest httpRequest = new HttpRequest(context, this.baseUrl + "/api/serviceadmin/ping");
        return httpRequest.post(null, HelloVircardaResponse.class);

    }


}
