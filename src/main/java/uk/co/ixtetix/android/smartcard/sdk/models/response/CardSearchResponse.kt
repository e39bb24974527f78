/*
 * Adds a list of card data results to the fields of the base HTTP response.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.response

import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse

class CardSearchResponse(body: String?, statusCode: Int, message: String?) :
    BaseHttpResponse(body, statusCode, message) {
    /**
     * Starts as an empty list, so it is non-null before being set.
     */
    var resultList: List<CardData> = listOf()
}
