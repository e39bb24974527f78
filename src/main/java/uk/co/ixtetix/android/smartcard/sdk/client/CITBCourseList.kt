/*
 * Wraps a list of course entries in a single value object.
 */
package uk.co.ixtetix.android.smartcard.sdk.client

data class CITBCourseList(val courses: List<CITBCourseData>)
