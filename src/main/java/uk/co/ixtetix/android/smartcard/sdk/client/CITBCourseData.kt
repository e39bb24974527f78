/*
 * Holds one course entry's code, scheme, title and both dates as text.
 */
package uk.co.ixtetix.android.smartcard.sdk.client

data class CITBCourseData (
    val courseCode: String,
    val scheme: String,
    val title: String,
    val dateOfAward: String,
    val dateOfExpiry: String
)
