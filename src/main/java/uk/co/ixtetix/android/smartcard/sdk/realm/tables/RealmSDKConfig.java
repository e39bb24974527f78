/*
 * Realm-persisted SDK configuration holding application identity, keys and device details, plus
 * the time of the last server connection and an offline limit in days. It declares no primary key,
 * so Realm enforces no uniqueness and several rows can exist side by side. Objects are made with
 * the blank constructor and filled through the setters, which store values without checks.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.Required;

public class RealmSDKConfig extends RealmObject {

    // Accessors

    public String getAppIdentifierName() {
		return appIdentifierName;
	}
	public String getApplicationId() {
		return applicationId;
	}
	public String getClientAPIKey() {
		return clientAPIKey;
	}
	public String getDeviceModel() {
		return deviceModel;
	}
	public String getFriendlyName() {
		return friendlyName;
	}
	public String getHardwareId() {
		return hardwareId;
	}
	public int getLastServerConnectOfflineMaxDays() {
		return lastServerConnectOfflineMaxDays;
	}
	public long getLastServerConnectUTC() {
		return lastServerConnectUTC;
	}
	public String getOsVersion() {
		return osVersion;
	}
	public String getPublicMSKey() {
		return publicMSKey;
	}
	public String getVersion() {
		return version;
	}
	public void setAppIdentifierName(String appIdentifierName) {
		this.appIdentifierName = appIdentifierName;
	}
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	public void setClientAPIKey(String clientAPIKey) {
		this.clientAPIKey = clientAPIKey;
	}
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}


	public void setLastServerConnectOfflineMaxDays(int lastServerConnectOfflineMaxDays) {
		this.lastServerConnectOfflineMaxDays = lastServerConnectOfflineMaxDays;
	}
	public void setLastServerConnectUTC(long lastServerConnectUTC) {
		this.lastServerConnectUTC = lastServerConnectUTC;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	public void setPublicMSKey(String publicMSKey) {
		this.publicMSKey = publicMSKey;
	}
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Each required string (applicationId, appIdentifierName, clientAPIKey, publicMSKey, version)
	 * must be non-null when the object is written, so all five have to be set first.
	 */
	@Required
    private String applicationId;

    @Required
    private String appIdentifierName;

    @Required
    private String clientAPIKey;

    private String friendlyName;

    private String hardwareId;

    @Required
    private String publicMSKey;

    @Required
    private String version;

    private String deviceModel;

    private String osVersion;

    /**
     * Primitive fields default to 0 and cannot be null, so an object that was never given these
     * values reads back 0 for both the last connection time and the offline day limit.
     */
    private long lastServerConnectUTC;

	private int lastServerConnectOfflineMaxDays;


    

    // Blank Constructor for Realm
    public RealmSDKConfig() {
    }
}
