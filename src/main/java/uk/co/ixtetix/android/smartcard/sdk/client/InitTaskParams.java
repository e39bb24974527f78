/*
 * A plain holder of the API key and the app and device descriptors. Its fields are public and
 * mutable, so they can be filled or changed after construction.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * What SmartcardClient.init registers the app with. appVersion must be a semantic version.
 */
public class InitTaskParams {
    public String apiKey;
    public String appIdentifierName;
    public String appVersion;
    public String appFriendlyName;
    public String osVersion;
    public String deviceModel;

    /**
     * Sets only the API key; the other five fields stay null until the caller assigns them.
     */
    public InitTaskParams(String apiKey) {
        this.apiKey = apiKey;
    }

    public InitTaskParams(String apiKey, String appIdentifierName, String appVersion, String appFriendlyName, String osVersion, String deviceModel) {
        this.apiKey = apiKey;
        this.appIdentifierName = appIdentifierName;
        this.appVersion = appVersion;
        this.appFriendlyName = appFriendlyName;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
    }
}
