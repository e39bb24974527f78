/*
 * Carries a device registration update as public fields, each set once by a constructor that takes
 * them in field order.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.request;

/**
 * Updates a registered device: its instance id, a fresh time code and the values sent at
 * registration.
 */
public class UpdateClientRegistrationRequest {
    /**
     * Matches the field of the same name returned in RegisterClientResponse.
     */
    public String appInstanceIdentifier;
    public int totp;
    public String appVersion;
    public String hardwareId;
    public String friendlyName;
    public String publicKey;
    public String osVersion;
    public String deviceModel;

    /**
     * Assigns each argument with no checks, so null or empty values pass through unchanged.
     */
    public UpdateClientRegistrationRequest(String appInstanceIdentifier, int totp, String appVersion, String hardwareId, String friendlyName, String publicKey, String osVersion, String deviceModel) {
        this.appInstanceIdentifier = appInstanceIdentifier;
        this.totp = totp;
        this.appVersion = appVersion;
        this.hardwareId = hardwareId;
        this.friendlyName = friendlyName;
        this.publicKey = publicKey;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
    }
}
