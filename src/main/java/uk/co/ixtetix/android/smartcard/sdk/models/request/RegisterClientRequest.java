package uk.co.ixtetix.android.smartcard.sdk.models.request;

/**
 * Registers a device with an app: the app, the time code made from its API key, the app's version
 * and name, the device's id, public key (Base64 X.509), OS version and model.
 */
public class RegisterClientRequest {
    public String appIdentifierName;
    public int totp;
    public String appVersion;
    public String hardwareId;
    public String friendlyName;
    public String publicKey;
    public String osVersion;
    public String deviceModel;

    public RegisterClientRequest(String appIdentifierName, int totp, String appVersion, String hardwareId, String friendlyName, String publicKey, String osVersion, String deviceModel) {
        this.appIdentifierName = appIdentifierName;
        this.totp = totp;
        this.appVersion = appVersion;
        this.hardwareId = hardwareId;
        this.friendlyName = friendlyName;
        this.publicKey = publicKey;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
    }
}
