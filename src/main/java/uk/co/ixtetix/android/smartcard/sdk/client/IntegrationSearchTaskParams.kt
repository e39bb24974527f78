/*
 * Holds the integration id, card scheme and search fields for one integration search, all required
 * at construction and reassignable afterwards.
 */
package uk.co.ixtetix.android.smartcard.sdk.client

class IntegrationSearchTaskParams {
    var integrationId: String
    var cardScheme: String
    var searchFields: Map<String, String>

    constructor(integrationId: String, cardScheme: String, searchFields: Map<String, String>) {
        this.integrationId = integrationId
        this.cardScheme = cardScheme
        this.searchFields = searchFields
    }
}
