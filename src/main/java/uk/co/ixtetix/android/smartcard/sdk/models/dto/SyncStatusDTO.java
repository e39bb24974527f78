package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncErrorCode;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSyncStatus;

/**
 * The stored sync status of a scheme, an integration or a list. The error code is stored by its
 * ordinal and is null when none was recorded.
 */
public class SyncStatusDTO {

    public String id;
    public Date lastSyncAttemptDate;
    public boolean lastSyncSuccess;
    public Date lastSuccessfulSyncDate;
    public String lastError;
    public enumSyncErrorCode lastSyncErrorCode;
    public String deltaToken;

    public SyncStatusDTO(RealmSyncStatus syncStatus) {
        this.id = syncStatus.getId();
        this.lastSyncAttemptDate = syncStatus.getLastSyncAttemptDate();
        this.lastSyncSuccess = syncStatus.isWasLastSyncSuccessful();
        this.lastSuccessfulSyncDate = syncStatus.getLastSuccessfulSyncDate();
        this.lastError = syncStatus.getLastError();
        this.lastSyncErrorCode = syncStatus.getSyncErrorCode() == null ? null
                : enumSyncErrorCode.values()[syncStatus.getSyncErrorCode()];
        this.deltaToken = syncStatus.getDeltaToken();
    }
}
