package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * Posted when a scheme update has succeeded; the outcome of each sync is in the scheme list.
 */
public class UpdateSchemeConfigTaskResult {
}
