/*
 * Adds a single card data search result to the fields of the base HTTP response.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response

import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse

class IntegrationSearchResponse(body: String?, statusCode: Int, message: String?) :
    BaseHttpResponse(body, statusCode, message) {
    /**
     * Starts as a CardData built with no arguments, so it is non-null before being set.
     */
    var searchResult: CardData = CardData()
}
