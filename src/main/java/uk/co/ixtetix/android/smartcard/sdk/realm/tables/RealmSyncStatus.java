/*
 * Holds the state of synchronisation attempts as a Realm record keyed by id: the time of the last
 * attempt, whether it succeeded, its error text and code, the time of the last success and a delta
 * token. The class only carries data, and callers update it through the setters.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

public class RealmSyncStatus extends RealmObject {

    /**
     * Realm needs this no-argument constructor. lastSyncAttemptDate is required, so it must be set
     * before the record is saved.
     */
    public RealmSyncStatus() {
    }

    @PrimaryKey
    @Required
    private String id;

    @Required
    private Date lastSyncAttemptDate;

    private String lastError;

    /**
     * A boxed Integer lets the code be null when none is recorded, where a primitive int would
     * default to 0.
     */
    private Integer syncErrorCode;

    /**
     * Nullable, unlike lastSyncAttemptDate, so it can stay empty before any success is recorded.
     */
    private Date lastSuccessfulSyncDate;

    /**
     * The setters do not keep this flag in step with lastSuccessfulSyncDate or lastError, so
     * callers must update them together.
     */
    private boolean wasLastSyncSuccessful;

    private String deltaToken;

    public String getDeltaToken() {
        return deltaToken;
    }

    public String getId() {
        return id;
    }

    public String getLastError() {
        return lastError;
    }

    public Date getLastSuccessfulSyncDate() {
        return lastSuccessfulSyncDate;
    }

    public Date getLastSyncAttemptDate() {
        return lastSyncAttemptDate;
    }

    public Integer getSyncErrorCode() {
        return syncErrorCode;
    }

    public boolean isWasLastSyncSuccessful() {
        return wasLastSyncSuccessful;
    }

    public void setDeltaToken(String deltaToken) {
        this.deltaToken = deltaToken;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public void setLastSuccessfulSyncDate(Date lastSuccessfulSyncDate) {
        this.lastSuccessfulSyncDate = lastSuccessfulSyncDate;
    }

    public void setLastSyncAttemptDate(Date lastSyncAttemptDate) {
        this.lastSyncAttemptDate = lastSyncAttemptDate;
    }

    public void setSyncErrorCode(Integer syncErrorCode) {
        this.syncErrorCode = syncErrorCode;
    }

    public void setWasLastSyncSuccessful(boolean wasLastSyncSuccessful) {
        this.wasLastSyncSuccessful = wasLastSyncSuccessful;
    }
}
