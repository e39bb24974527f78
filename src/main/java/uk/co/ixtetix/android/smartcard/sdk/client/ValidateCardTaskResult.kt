/*
 * Holds card validation output, and a result built with the empty constructor counts as invalid.
 */
package uk.co.ixtetix.android.smartcard.sdk.client

class ValidateCardTaskResult {
    var atr: ByteArray? = null
    var cplc: ByteArray? = null
    var aid: ByteArray? = null
    var appletCheckSums: List<ByteArray>? = null
    var isValid: Boolean = false

    constructor()

    /**
     * Marks the result valid, while atr stays null because this constructor does not take it.
     */
    constructor(cplc: ByteArray, aid: ByteArray, checksums: List<ByteArray>) : this() {
        this.cplc = cplc
        this.aid = aid
        this.appletCheckSums = checksums
        this.isValid = true
    }
}
