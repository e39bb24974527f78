/*
 * Wraps an integration search's response as a single string.
 */
package uk.co.ixtetix.android.smartcard.sdk.client

class IntegrationSearchTaskResult(val response: String)
