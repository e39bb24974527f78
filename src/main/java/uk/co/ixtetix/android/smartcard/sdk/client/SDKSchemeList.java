/*
 * Collects the SDK's scheme and integration entries, the time and error code of the last sync
 * attempt, and an image library count. Both lists start empty rather than null, but their setters
 * accept any list, including null. The getters return the stored list itself, so a caller that
 * adds to it changes this object's contents.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;

public class SDKSchemeList {
    /**
     * Stays null until setLastSyncAttemptDateLocal is called, so callers must handle the case
     * where no attempt has been recorded.
     */
    private Date lastSyncAttemptDateLocal = null;

    public long getImageLibraryCount() {
        return imageLibraryCount;
    }

    public List<IntegrationInfo> getIntegrationInfoList() {
        return integrationInfoList;
    }

    public Date getLastSyncAttemptDateLocal() {
        return lastSyncAttemptDateLocal;
    }

    public enumSyncErrorCode getLastSyncErrorCode() {
        return lastSyncErrorCode;
    }

    public List<SchemeInfo> getSchemeInfoList() {
        return schemeInfoList;
    }

    public void setImageLibraryCount(long imageLibraryCount) {
        this.imageLibraryCount = imageLibraryCount;
    }

    public void setIntegrationInfoList(List<IntegrationInfo> integrationInfoList) {
        this.integrationInfoList = integrationInfoList;
    }

    public void setLastSyncAttemptDateLocal(Date lastSyncAttemptDateLocal) {
        this.lastSyncAttemptDateLocal = lastSyncAttemptDateLocal;
    }

    public void setLastSyncErrorCode(enumSyncErrorCode lastSyncErrorCode) {
        this.lastSyncErrorCode = lastSyncErrorCode;
    }

    public void setSchemeInfoList(List<SchemeInfo> schemeInfoList) {
        this.schemeInfoList = schemeInfoList;
    }

    private enumSyncErrorCode lastSyncErrorCode;
    private List<SchemeInfo> schemeInfoList = new ArrayList<>();
    private List<IntegrationInfo> integrationInfoList = new ArrayList<>();
    private long imageLibraryCount;

}
