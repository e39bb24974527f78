/*
 * Plain holder for the SDK's application and device settings. The constructor copies each of its
 * eleven arguments into the field of the same name, with no checks or conversion.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.dto;

public class SDKConfigDTO {

    public String applicationId;
    public String appIdentifierName;
    public String clientApiKey;
    public String publicMSKey;
    public String version;
    public String friendlyName;
    public String hardwareId;
    public long lastServerConnectUTC;
    public int lastServerConnectOfflineMaxDays;
    public String osVersion;
    public String deviceModel;

    /**
     * The arguments are positional, and nine of them are Strings that can be swapped without a
     * compile error. Callers must follow the parameter order exactly.
     */
    public SDKConfigDTO(String applicationId, String appIdentifierName, String clientApiKey, String publicMSKey, String version, String friendlyName, String hardwareId, long  lastServerConnectUTC, int lastServerConnectOfflineMaxDays, String osVersion, String deviceModel) {
        this.applicationId=applicationId;
        this.appIdentifierName=appIdentifierName;
        this.clientApiKey=clientApiKey;
        this.publicMSKey=publicMSKey;
        this.version=version;
        this.friendlyName=friendlyName;
        this.hardwareId=hardwareId;
        this.lastServerConnectUTC =lastServerConnectUTC;
        this.lastServerConnectOfflineMaxDays=lastServerConnectOfflineMaxDays;
        this.osVersion=osVersion;
        this.deviceModel=deviceModel;
    }
}
