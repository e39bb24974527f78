/*
 * Holds optional card data alongside a list of applet checksum byte arrays.
 */
package uk.co.ixtetix.android.smartcard.sdk.models

import uk.co.ixtetix.android.smartcard.sdk.common.CardData

data class ScriptExecutionResponse(
    val cardData: CardData?,
    val appletCheckSums: List<ByteArray>
)
