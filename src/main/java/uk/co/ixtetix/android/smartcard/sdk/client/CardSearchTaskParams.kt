/*
 * Holds the card schemes and search fields for a card search, built from either one scheme or
 * several.
 */
package uk.co.ixtetix.android.smartcard.sdk.client

import java.util.Arrays

class CardSearchTaskParams {
    var cardSchemes: MutableList<String>
    var searchFields: Map<String, String>

    constructor(cardScheme: String, searchFields: Map<String, String>) {
        // Arrays.asList gives a fixed-size list, so later add or remove calls throw.
        this.cardSchemes = Arrays.asList(cardScheme)
        this.searchFields = searchFields
    }

    constructor(cardSchemes: ArrayList<String>, searchFields: Map<String, String>) {
        this.cardSchemes = cardSchemes
        this.searchFields = searchFields
    }
}
