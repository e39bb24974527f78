/*
 * Copies a sync status DTO's id, last successful sync date, last error text and last attempt date
 * into a holder whose fields can all be set afterwards.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;

public class SchemeSyncInfo {

    public String getLastError() {
        return lastError;
    }

    public Date getLastErrorDate() {
        return lastErrorDate;
    }

    public Date getLastSuccessfulSync() {
        return lastSuccessfulSync;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public void setLastErrorDate(Date lastErrorDate) {
        this.lastErrorDate = lastErrorDate;
    }

    public void setLastSuccessfulSync(Date lastSuccessfulSync) {
        this.lastSuccessfulSync = lastSuccessfulSync;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    /**
     * These fields are package-private, so other classes in this package can set them directly
     * without going through the setters.
     */
    String syncId;
    Date lastSuccessfulSync;
    String lastError;
    Date lastErrorDate;


    /**
     * lastErrorDate takes the DTO's lastSyncAttemptDate, whatever that value is; this class does
     * not tie it to lastError. A null DTO throws NullPointerException.
     */
    public SchemeSyncInfo(SyncStatusDTO syncStatusDTO)
    {
        this.syncId = syncStatusDTO.id;
        this.lastSuccessfulSync = syncStatusDTO.lastSuccessfulSyncDate;
        this.lastError = syncStatusDTO.lastError;
        this.lastErrorDate = syncStatusDTO.lastSyncAttemptDate;
    }

}
