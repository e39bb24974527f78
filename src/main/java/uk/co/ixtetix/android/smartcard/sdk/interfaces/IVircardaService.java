package uk.co.ixtetix.android.smartcard.sdk.interfaces;

import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenRequest;
import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetQRReaderConfigResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderImagesResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetRenderItemsResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloVircardaResponse;

public interface IVircardaService {

    GetQRReaderConfigResponse getQRReaderConfig();

    /**
     * Performs a "Hello"
     *
     * @return HelloVircardaResponse containing server identifying attributes
     */
    HelloVircardaResponse hello();

    /**
     * Retrieves card data for the read token given in the request.
     *
     * @param requestData request holding the read token
     * @return response containing the card data
     */
    GetCardDataFromReadTokenResponse GetCardDataFromReadToken(GetCardDataFromReadTokenRequest requestData);

    GetRenderItemsResponse getRenderItems(String schemeId);

    /**
     * Retrieves available render resources for a scheme from the server
     *
     * @param schemeId The scheme identifier
     * @return response containing the render resources
     */
    GetRenderImagesResponse getRenderResources(String schemeId);
}
