package uk.co.ixtetix.android.smartcard.sdk.models.request

import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams

/**
 * Values are read from params once, when the request is built.
 */
class CardSearchRequest(params: CardSearchTaskParams) {
    // Capitalised names are the serialized field names of the request body
    var CardSchemes: List<String> = params.cardSchemes
    var SearchFields: Map<String, String> = params.searchFields
}
