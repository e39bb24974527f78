/*
 * Holds the matched cards, reusing the given list of any CardData subtype without copying it.
 */
package uk.co.ixtetix.android.smartcard.sdk.client

import uk.co.ixtetix.android.smartcard.sdk.common.CardData

class CardSearchTaskResult(resultList: MutableList<out CardData>) {
    val resultList: MutableList<CardData> = resultList as MutableList<CardData>
}
