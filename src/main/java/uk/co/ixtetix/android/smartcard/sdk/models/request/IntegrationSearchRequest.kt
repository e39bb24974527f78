package uk.co.ixtetix.android.smartcard.sdk.models.request

import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams

class IntegrationSearchRequest(params: IntegrationSearchTaskParams, integrationId: String) {
    // Capitalised names are the serialized field names of the request body
    var CardSchemeId: String = params.cardScheme
    var IntegrationId: String = integrationId
    var SearchFields: Map<String, String> = params.searchFields
}
