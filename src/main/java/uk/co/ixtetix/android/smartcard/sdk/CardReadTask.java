/*
 * Drives one NFC card read from an Android NFC intent, either reading the card offline with
 * locally cached scheme scripts or first syncing the card with the management server and then
 * fetching its data from that server. The sync loop gets the card AID and sends it to the server.
 * It then runs each batch of APDU operations the server returns on the card and posts the replies
 * back, until the server answers 204. Work runs on an RxJava IO thread, and each callback starts
 * the next step on that same thread; a failed sync or server fetch under SYNC falls back to the
 * offline read. The fields aid, syncPlan, syncCompleted, syncException and integrationException
 * carry state between these steps and end up in the ReadCardTaskResult posted through the
 * ResultDispatcher base class.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardSyncErrorReasonCode;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.CardSyncException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SchemeIntegrationReadException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardHandlerException;
import uk.co.ixtetix.android.smartcard.sdk.global.Constants;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.implementation.CardSchemeResolver;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.LastSeenDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.nfc.NFCOperationResponse;
import uk.co.ixtetix.android.smartcard.sdk.nfc.NFCSyncOperation;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SmartcardHandler;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncRequest;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SyncResponse;

/**
 * Holds the state of one read, started by onNfcIntent; the callbacks decide whether the task ends,
 * falls back to an offline read or fetches server data.
 */
@SuppressLint("DefaultLocale")
class CardReadTask extends ResultDispatcher<ReadCardTaskResult> {

    //region Fields
    private final String logTag = "SCSDK_" + getClass().getSimpleName();
    /**
     * Created in onNfcIntent around the IsoDep; the sync and the offline read both connect it, and
     * closeHandler closes it after each phase, so a fallback offline read reconnects the same
     * handler.
     */
    private SmartcardHandler smartcardHandler;
    /**
     * Kept across calls: onNfcIntent only overwrites it when the intent is non-null.
     */
    private IsoDep isoDep;
    /**
     * Set by performSync and reused in processSyncResponse so every follow-up SyncRequest carries
     * the same card AID.
     */
    private byte[] aid;
    /**
     * Last non-null sync plan from a server response; fetchCardDataFromServer passes it to
     * getLastSeenData once the sync ends.
     */
    private String syncPlan;
    private final IManagementService managementService;
    private enumSyncOption syncOption;
    /**
     * True only after a sync ended with a 204 under SYNC; reportSyncFailure resets it, and it is
     * copied into every ReadCardTaskResult built here.
     */
    private boolean syncCompleted = false;
    /**
     * Set only when a sync fails under SYNC; it then travels with the offline-read result or
     * partial error result instead of ending the task.
     */
    private CardSyncException syncException = null;
    /**
     * Holds the latest integration read failure from readCardOffline; a later failure overwrites
     * an earlier one.
     */
    private SchemeIntegrationReadException integrationException = null;
    Context context;
    /**
     * Set just before card work starts; each deliver method logs the milliseconds elapsed since
     * it.
     */
    private long startTime;
    private final IRealmManager realmManager;
    private String apiKey;
    //endregion

    //region Constructor
    CardReadTask(Context context, @NonNull ISmartcardClientEventHandler eventHandler, String apiKey, enumSyncOption syncOption, @NonNull IManagementService managementService, IRealmManager realmManager, HashMap<String, String> options) {
        // The event handler and options go to the dispatcher base; the other dependencies are
        // stored for use on the IO thread.
        super(eventHandler, options);
        this.context = context;
        this.syncOption = syncOption;
        this.managementService = managementService;
        this.realmManager = realmManager;
        this.apiKey = apiKey;
    }
    //endregion

    //region API
    public void onNfcIntent(@NonNull Intent intent) {
        // Obtain the intent tag object and access it for use with the builtIn NFC antenna.
        if (intent != null) {
            // IsoDep.get returns null when the tag lacks ISO-DEP support, which the check below
            // reports as a read error.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            isoDep = tag == null ? null : IsoDep.get(tag);
        }
        // With a null intent this tests whatever isoDep an earlier call left behind.
        if (isoDep == null) {
            // Reading the NFC tag as an IsoDep object failed. We're unable to communicate with the card.
            deliverErrorMessage("Unable to attach to the NFC intent", enumSmartcardClientErrorType.READ_CARD_ERROR);
            return;
        }

        // Checked for every sync option, NO_SYNC included, even though only the sync path and
        // server fetch use it.
        if (managementService == null) {
            deliverErrorMessage("Management server object is null.", enumSmartcardClientErrorType.INTERNAL_ERROR);
            return;
        }

        startTime = System.currentTimeMillis();
        smartcardHandler = new SmartcardHandler(isoDep);
        // NO_SYNC goes straight to the offline read; SYNC and SYNC_ONLY start with the server
        // sync.
        if (syncOption == enumSyncOption.NO_SYNC) {
            startOfflineRead();
        } else {
            startSync();
        }
    }
    //endregion

    //region Implementation
    @SuppressLint("CheckResult")
    private void startOfflineRead() {
        // Runs readCardOffline on an IO thread; with no observeOn, onCardData and onReadError also
        // run on that IO thread, not the main thread.
        Single.fromCallable(this::readCardOffline)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (data) -> onCardData(data),
                        (error) -> onReadError(error));
    }

    /**
     * Same threading as the offline read: the request count from performSync reaches
     * onSyncComplete, and any thrown exception reaches reportSyncFailure.
     */
    @SuppressLint("CheckResult")
    private void startSync() {
        Single.fromCallable(this::performSync)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (count) -> onSyncComplete(count),
                        (error) -> reportSyncFailure(error));
    }

    /**
     * No subscribeOn: this is called from onSyncComplete, so the fetch runs synchronously on that
     * IO thread. In RxJava 2 a callable that returns null becomes a NullPointerException error, so
     * a fetch returning null ends in onSyncErrorCallback.
     */
    @SuppressLint("CheckResult")
    private void fetchCardDataAsync() {
        Single.fromCallable(this::fetchCardDataFromServer)
                .subscribe(
                        (data) -> onCardDataResolved(data),
                        (error) -> onSyncErrorCallback(error));
    }


    //endregion

    //region Callbacks
    private void reportSyncFailure(Throwable throwable) {
        // Closes the card connection before any fallback read reconnects it. Under SYNC_ONLY each
        // error kind is delivered at once; under SYNC it is wrapped in syncException and the card
        // is read offline, e.g. a 410 from the server becomes a SmartcardExceptionEx with
        // SYNC_TIMED_OUT, stored with that reason, followed by a normal offline result.
        closeHandler();
        syncCompleted = false;
        reportProgress("Unable to update the card with the server.");
        onMessage(Helpers.getExceptionDetails(throwable));
        if (throwable instanceof SmartcardHandlerException) {
            if (syncOption == enumSyncOption.SYNC_ONLY) {
                deliverErrorWithCause("Unable to update the card - an NFC operation failed . See inner exception.", enumSmartcardClientErrorType.READ_CARD_ERROR, throwable);
                return;
            }
            syncException = new CardSyncException("Unable to update the card - an NFC operation failed . See inner exception.", throwable);
        } else if (throwable instanceof SmartcardExceptionEx) {
            if (syncOption == enumSyncOption.SYNC_ONLY) {
                deliverError((SmartcardExceptionEx) throwable, null);
                return;
            }
            // Keeps the server reason code from the exception, such as CARD_IN_WRONG_STATE for a
            // 406.
            syncException = new CardSyncException("Error while trying to update the card. See inner exception.", ((SmartcardExceptionEx) throwable).getCardSyncErrorCode(), throwable);
        } else {
            if (syncOption == enumSyncOption.SYNC_ONLY) {
                deliverErrorWithCause("Unexpected error while trying to update the card.", enumSmartcardClientErrorType.INTERNAL_ERROR, throwable);
                return;
            }
            syncException = new CardSyncException("Unexpected error while trying to update the card. See inner exception.", throwable);
        }
        // Only reached under SYNC; the result it leads to carries syncException with syncCompleted
        // false.
        startOfflineRead();
    }

    /**
     * Reached when the post-sync server fetch fails; the sync itself succeeded, so syncCompleted
     * stays true in the offline read's result.
     */
    private void onSyncErrorCallback(Throwable throwable) {
        onMessage(String.format("OnError handling exception: [%s]", Helpers.getExceptionDetails(throwable)));
        startOfflineRead();
    }

    private void onCardDataResolved(CardData cardData) {
        // Server data is checked against the local scheme cache: a card whose scheme identifier is
        // not cached is refused as UNAUTHORISED even though the sync succeeded.
        if (realmManager.getSchemeConfig(cardData.scheme.identifier) == null) {
            // The scheme for this card is not on the list for this event app.
            onMessage("App is not authorised to read this scheme.");
            deliverErrorMessage("You do not have access to this scheme.", enumSmartcardClientErrorType.UNAUTHORISED);
            return;
        }
        this.deliverResult(cardData, syncCompleted);
    }

    private void onCardData(CardData cardData) {
        // Offline-read success; the flag is false after a failed sync or under NO_SYNC, and true
        // when only the server fetch failed.
        this.deliverResult(cardData, syncCompleted);
    }

    private void onSyncComplete(Integer count) {
        // Under SYNC_ONLY the task ends here with no card data and the sync flagged complete;
        // under SYNC the flag is set before the fetch so every later result reports the completed
        // sync.
        closeHandler();
        reportProgress("Successfully updated the card with the server.");
        onMessage(String.format("Sync completed in [%d]", count));
        if (syncOption == enumSyncOption.SYNC_ONLY) {
            deliverResult(null, true);
            return;
        }
        syncCompleted = true;
        fetchCardDataAsync();
    }

    private void onReadError(Throwable throwable) {
        // We are unable to get basic data off the card.
        closeHandler();
        reportProgress("Error reading card.");
        onMessage(String.format("Error reading card: [%s]", Helpers.getExceptionDetails(throwable)));
        // Only NO_SYNC and SYNC reach this callback; under SYNC the error carries a partial result
        // so the caller still sees the sync outcome and any integration failure, while NO_SYNC
        // gets null.
        ReadCardTaskResult partialResult = null;
        if (syncOption == enumSyncOption.SYNC) {
            partialResult = new ReadCardTaskResult(null, syncCompleted, syncException, integrationException);
        }
        if (throwable instanceof SmartcardHandlerException) {
            deliverErrorResult("An NFC operation failed. See inner exception.", enumSmartcardClientErrorType.READ_CARD_ERROR, throwable, partialResult);
        } else if (throwable instanceof SmartcardExceptionEx) {
            SmartcardExceptionEx scEx = (SmartcardExceptionEx) throwable;
            // An unknown scheme would restart the offline read when canRetryRead allows it; it
            // returns false, so this error is delivered like the others.
            if (scEx.getSmartcardClientErrorType() == enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME && canRetryRead()) {
                startOfflineRead();
                return;
            }
            deliverError(scEx, partialResult);
        } else {
            deliverErrorResult("An exception was thrown when reading the card via NFC. See inner exception.", enumSmartcardClientErrorType.INTERNAL_ERROR, throwable, partialResult);
        }
    }

    //endregion

    private boolean canRetryRead() {
        // Returns a fixed false.
        return false;
    }

    //region Private Methods

    /**
     * Sync with the management server
     *
     * @return the number of http requests to the server part of this sync
     * @throws SmartcardExceptionEx
     */
    private Integer performSync() throws SmartcardExceptionEx, SmartcardHandlerException {
        // The first request holds only the AID; each server reply yields the next request until
        // processSyncResponse returns null on 204 or throws. The count includes the first request,
        // e.g. AID request, one 206 batch, then 204 returns 2.
        reportProgress("**Initiating card sync**");
        int countSyncRequests = 0;
        onMessage("Connecting...");
        smartcardHandler.connect();
        reportProgress("Requesting card updates from the server...");
        onMessage(String.format("Get AID: %d", System.currentTimeMillis() - startTime));
        aid = NFCScriptHandler.getCardAID(smartcardHandler, realmManager, s -> {
            reportProgress(s);
            return Unit.INSTANCE;
        });
        // Throwing here sends reportSyncFailure down its SmartcardExceptionEx branch with
        // READ_CARD_UNKNOWN_CARD.
        if (aid == null || aid.length == 0) {
            throw new SmartcardExceptionEx("AID was blank or null.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD);
        }
        SyncRequest request = new SyncRequest(aid);
        while (request != null) {
            countSyncRequests++;
            // Counted before sending, so the check trips on the first request past the limit.
            checkRequestLimit(countSyncRequests);
            Timber.tag(logTag).d("next request has [%d] nfc operations", request.Operations.size());
            request = sendSyncRequest(request);
        }
        return countSyncRequests;
    }


    private SyncRequest sendSyncRequest(SyncRequest syncRequest) throws SmartcardExceptionEx {
        // Synchronously send sync data to the server
        SyncResponse response = managementService.sync(syncRequest);
        // A blocking call on the IO thread from startSync; a missing response counts as an
        // internal error.
        if (response == null) {
            throw new SmartcardExceptionEx("Sync response from the server was null.", enumSmartcardClientErrorType.INTERNAL_ERROR);
        }
        return processSyncResponse(response);
    }

    private SyncRequest processSyncResponse(@NonNull SyncResponse response) throws SmartcardExceptionEx {
        // Returns the next request, null once the sync is complete, or throws for an error code.
        if (response.syncPlan != null) {
            syncPlan = response.syncPlan;
        }
        Timber.tag(logTag).d("http code from server: %s", response.getHttpCode());
        switch (response.getHttpCode()) {
            // 206 means more card work: each operation runs on the card in the order received, and
            // all their replies go back in one new request. That request copies this response's
            // syncPlan directly, which may be null even when the field keeps an older plan.
            case HttpURLConnection.HTTP_PARTIAL:
                int operationCount = response.operations != null ? response.operations.size() : 0;
                onMessage(String.format("Server responded with %d operations", operationCount));
                if (operationCount > 0) {
                    SyncRequest request = new SyncRequest(aid);
                    request.SyncPlan = response.syncPlan;
                    request.Operations = new ArrayList<>();
                    for (NFCSyncOperation operation : response.operations) {
                        NFCOperationResponse operationResponse = executeOperation(operation);
                        if (operationResponse == null){
                            // We've been unable to continue due to a failure to execute an operation on the card.
                            throw new SmartcardExceptionEx("A sync operation failed", enumSmartcardClientErrorType.INTERNAL_ERROR);
                        }
                        // Shown after the operation has already run on the card.
                        showUpgradeMessage(operationResponse);
                        request.Operations.add(operationResponse);
                    }
                    onMessage(String.format("Returning APDU %d responses to the server...", request.Operations.size()));
                    return request;
                }
                onMessage(String.format("sync response has no operations [%s]", response.getHTTPResponseDetailedMessage()));
                // A 206 with no operations cannot move the sync forward, so it is treated as a
                // server error.
                throw new SmartcardExceptionEx("Server sync response contained zero operations.", enumSmartcardClientErrorType.SERVER_ERROR);

            // 204 ends the loop: breaking out of the switch returns null.
            case HttpURLConnection.HTTP_NO_CONTENT:
                onMessage("Synchronisation completed successfully.");
                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                onMessage(String.format("Synchronisation didn't complete [http:%s].", response.getHttpCode()));
                // Each error status maps to a reason code that reportSyncFailure keeps in
                // CardSyncException; 502 and 504 both map to UPSTREAM_DATA_UNAVAILABLE.
                return throwServerError(response, enumCardSyncErrorReasonCode.UNKNOWN_CARD);
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                onMessage(String.format("Synchronisation didn't complete [http:%s].", response.getHttpCode()));
                return throwServerError(response, enumCardSyncErrorReasonCode.CARD_IN_WRONG_STATE);
            case HttpURLConnection.HTTP_GONE:
                onMessage(String.format("Synchronisation didn't complete [http:%s].", response.getHttpCode()));
                return throwServerError(response, enumCardSyncErrorReasonCode.SYNC_TIMED_OUT);
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                onMessage(String.format("Synchronisation didn't complete [http:%s].", response.getHttpCode()));
                return throwServerError(response, enumCardSyncErrorReasonCode.SERVICE_FAILURE);
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                onMessage(String.format("Synchronisation didn't complete [http:%s].", response.getHttpCode()));
                return throwServerError(response, enumCardSyncErrorReasonCode.UNKNOWN_CARD_TYPE);
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                onMessage(String.format("Synchronisation didn't complete [http:%s].", response.getHttpCode()));
                return throwServerError(response, enumCardSyncErrorReasonCode.UPSTREAM_DATA_UNAVAILABLE);
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                onMessage(String.format("Synchronisation didn't complete [http:%s].", response.getHttpCode()));
                return throwServerError(response, enumCardSyncErrorReasonCode.UPSTREAM_DATA_UNAVAILABLE);
            default:
                // Any other status, 200 included, throws with no reason code.
                throw new SmartcardExceptionEx(String.format("Unhandled server http response code [%s]. [%s]", response.getHttpCode(), response.getHTTPResponseDetailedMessage()), enumSmartcardClientErrorType.SERVER_ERROR);
        }
        return null;
    }

    private void showUpgradeMessage(@NonNull NFCOperationResponse response) {
        // Exact, case-sensitive match of the operation name against the fixed list below.
        if (SYNC_APPLET_UPGRADE.contains(response.Name)) {
            reportProgress("Upgrading card. Please do not remove the card.");
        }
    }

    /**
     * Built with double-brace initialisation, an anonymous ArrayList subclass filled in its
     * instance initialiser; only showUpgradeMessage reads it.
     */
    private static final List<String> SYNC_APPLET_UPGRADE = new ArrayList<String>() {{
       // Upgrades
        add("jcop.install_security_domain");
        add("jcop.upload_package");
        add("jcop.install_applet");
        add("rplCore.configure_applet");
        add("rplCore.create_datastore");
        add("rplCore.init_datastores");
        add("jcop.put_key");
        add("rplCore.secure_applet");
        add("rplCore.set_mifare_keys");
        add("jcop.extradite_applet");
        add("jcop.delete");
    }};

    /**
     * Declared to return SyncRequest so switch cases can write return throwServerError(...), but
     * it always throws.
     */
    private SyncRequest throwServerError(@NonNull SyncResponse syncResponse, enumCardSyncErrorReasonCode reason) throws SmartcardExceptionEx {
        throw new SmartcardExceptionEx(String.format("Server responded with http error code : [%s]", syncResponse.getHttpCode()), enumSmartcardClientErrorType.SERVER_ERROR, reason);
    }

    /**
     * Execute an NFC operation (usually set of APDUs) and collect the responses
     *
     * @param operation - the operation to execute
     * @return The response object containing all responses for the APDUs
     */
    private NFCOperationResponse executeOperation(@NonNull NFCSyncOperation operation) throws SmartcardExceptionEx {
        // Commands arrive as Base64 strings; each is decoded and sent to the card in list order,
        // and its reply is re-encoded as Base64 at the same index in ApduResponses. An operation
        // with no commands returns Name and Transaction with an empty list rather than null.
        Timber.tag(logTag).d("Op:" + operation.name);

        NFCOperationResponse responses = new NFCOperationResponse();
        responses.Name = operation.name;
        responses.Transaction = operation.transaction;
        responses.ApduResponses = new ArrayList<>();
        int count = operation.apduCommands != null ? operation.apduCommands.size() : 0;
        onMessage(String.format("NFC op %s has %d APDUs", operation.name, count));
        if (count == 0)
            return responses;
        for (String apdu : operation.apduCommands) {
            Timber.tag(logTag).d("APDU:" + ByteUtils.base64StringToHexString(apdu));
            onMessage(String.format("Send: %s", ByteUtils.base64StringToHexString(apdu)));
            byte[] response = smartcardHandler.transceive(ByteUtils.base64StringToByteArray(apdu));
            // A null reply aborts the whole operation; replies already collected are dropped with
            // the exception.
            if (response == null) {
                Timber.tag(logTag).d("APDU response: <null>");
                throw new SmartcardExceptionEx("Response to a send APDU command was null", enumSmartcardClientErrorType.READ_CARD_ERROR);
            }
            Timber.tag(logTag).d("APDU Response:" + ByteUtils.byteArrayToHexString(response));
            onMessage(String.format("Response: %s", ByteUtils.byteArrayToHexString(response)));
            responses.ApduResponses.add(ByteUtils.byteArrayToBase64(response));
        }
        return responses;
    }


    /**
     * Fails a sync-only operation once too many requests have been sent to the server.
     *
     * @param requests count of requests to the server
     * @throws SmartcardExceptionEx
     */
    private void checkRequestLimit(int requests) throws SmartcardExceptionEx {
        // Only SYNC_ONLY throws; under any other option the check returns and the loop carries on
        // past the limit.
        if (requests > Constants.MAX_CARD_SYNC_SERVER_REQUESTS) {
            String message = String.format("Maximum sync server requests limit exceeded [%d]. Synchronisation was stopped.", Constants.MAX_CARD_SYNC_SERVER_REQUESTS);
            if (syncOption == enumSyncOption.SYNC_ONLY) {
                throw new SmartcardExceptionEx(message, enumSmartcardClientErrorType.INTERNAL_ERROR);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private CardData readCardOffline() throws SmartcardExceptionEx, SmartcardHandlerException {
        // Steps: connect, get the AID, match a cached scheme config by AID, run its read script,
        // resolve the scheme, read each integration into the same CardData, then close.
        reportProgress("**Initiating offline card read**");

        // Attempt to connect the handler to the NFC card.
        reportProgress("Reading the card...");
        onMessage("Connecting...");
        smartcardHandler.connect();
        onMessage(String.format("Get AID: %d", System.currentTimeMillis() - startTime));
        byte[] cardAid = NFCScriptHandler.getCardAID(smartcardHandler, realmManager, s -> {
            reportProgress(s);
            return Unit.INSTANCE;
        });
        if (cardAid == null || cardAid.length == 0) {
            throw new SmartcardExceptionEx("AID was blank or null.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD);
        }
        // Query the scheme <-> AID resolution cache.
        onMessage("Identifying scheme from local cache...");
        // No match throws READ_CARD_UNKNOWN_SCHEME, the error type onReadError tests for a retry.
        SchemeConfigDTO schemeConfigDto = realmManager.getSchemeConfigPhysicalReadMetaDataByAID(cardAid);
        if (schemeConfigDto == null) {
            throw new SmartcardExceptionEx("The scheme for this card is not recognised. The card's AID could not be matched.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME);
        }
        Timber.tag(logTag).d("Using scheme config [%s] for this read.%s", schemeConfigDto.id, schemeConfigDto.requiresSchemeResolution() ? " Full ATR resolution is required once card data is available." : " ATR resolution NOT required for this scheme.");
        NFCScriptHandler scriptHandler = new NFCScriptHandler(context, smartcardHandler, schemeConfigDto.physicalReadMetadataJSON, apiKey, schemeConfigDto, s -> {
            reportProgress(s);
            return Unit.INSTANCE;
        });
        // A null card data argument marks the core read; integration reads below pass the existing
        // CardData instead.
        scriptHandler.readCard(Constants.NFC_READ_SCRIPT_TYPE, null);
        CardData cardData = scriptHandler.getCardData();
        if (cardData == null) {
            throw new SmartcardExceptionEx("Unable to read the core card data from the card.", enumSmartcardClientErrorType.READ_CARD_ERROR);
        }
        // May swap the AID-matched config for the resolved one; integrations come from the
        // returned config.
        schemeConfigDto = resolveScheme(cardData, cardAid, schemeConfigDto);
        // Read card integrations.
        if (schemeConfigDto.integrations != null && schemeConfigDto.integrations.length > 0) {
            for (String integrationId : schemeConfigDto.integrations) {
                Timber.tag(logTag).d("Checking card for [%s] integration data.", integrationId);
                IntegrationConfigDTO integrationConfig = realmManager.getIntegrationConfig(integrationId);
                // Integrations without a cached config are skipped without recording an error.
                if (integrationConfig == null) {
                    Timber.tag(logTag).d("WARNING: integration config [%s] not in cache. Could either be missing of not available to this app. Check scheme list for integration list errors.", integrationId);
                    continue;
                }
                reportProgress(String.format("Reading %s data", integrationId));
                try {
                    NFCScriptHandler integrationScriptHandler = new NFCScriptHandler(context, smartcardHandler, integrationConfig.physicalReadMetadataJSON, apiKey, integrationConfig, s -> {
                        reportProgress(s);
                        return Unit.INSTANCE;
                    });
                    integrationScriptHandler.readCard(Constants.NFC_READ_SCRIPT_TYPE, cardData);
                    // n.b. the cardData gets populated on the original object with the new data from the integration.
                } catch (SmartcardExceptionEx scEx) {
                    Timber.tag(logTag).d("ERROR: Exception reading integration data for [%s]: [%s].", integrationId, Helpers.getExceptionDetails(scEx));
                    // READ_CARD_UNKNOWN_CARD from an integration is only logged; other failures
                    // are stored in integrationException and the loop moves on, so integration
                    // failures never fail the read itself.
                    if (scEx.getSmartcardClientErrorType() != enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD) {
                        integrationException = new SchemeIntegrationReadException(String.format("Failed to get the card data for the [%s] integration. Core data applet is missing. See inner handled exception", integrationConfig.id), scEx);
                    }
                } catch (Exception ex) {
                    Timber.tag(logTag).d("ERROR: Exception reading integration data for [%s]: [%s].", integrationId, Helpers.getExceptionDetails(ex));
                    integrationException = new SchemeIntegrationReadException(String.format("Unexpected error when reading card data for the [%s] integration. See inner exception.", integrationConfig.id), ex);
                }
            }
        } else {
            Timber.tag(logTag).d("No integrations found in scheme config [%s].", schemeConfigDto.id);
        }
        // Closed here only on success; exceptions thrown earlier leave closing to onReadError.
        closeHandler();
        return cardData;
    }

    @androidx.annotation.NonNull
    private SchemeConfigDTO resolveScheme(CardData cardData, byte[] cardAid, SchemeConfigDTO schemeConfigDto) throws SmartcardExceptionEx {
        // Every cached config sharing the AID contributes its non-empty resolver, keyed by config
        // id in list order, since LinkedHashMap keeps insertion order; CardSchemeResolver picks an
        // identifier from these and the card data.
        if (schemeConfigDto.requiresSchemeResolution()) {
            Timber.tag(logTag).d(new String(cardData.scheme.dataBlocks.get(0).data));
            List<SchemeConfigDTO> schemeConfigs = realmManager.getSchemeConfigsByAID(cardAid);
            if (schemeConfigs == null) {
                // unable to resolve any scheme. We can't work out what scheme this card is for
                closeHandler();
                throw new SmartcardExceptionEx("The scheme for this card is not recognised. It was not possible to resolve the card's AID with the loaded schemes.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME);
            }
            AbstractMap<String, String> resolvers = new LinkedHashMap<>();
            for (SchemeConfigDTO schemeConfig : schemeConfigs) {
                if (TextUtils.isEmpty(schemeConfig.resolver)) {
                    continue;
                }
                resolvers.put(schemeConfig.id, schemeConfig.resolver);
            }
            CardSchemeResolver resolver = new CardSchemeResolver(resolvers, cardData);
            // The resolved id is written onto cardData, so the caller's object carries it even
            // when the lookup below fails.
            cardData.scheme.identifier = resolver.resolve();
            if (cardData.scheme.identifier == null) {
                Timber.tag(logTag).d("ERROR: AID resolution failed - it was not possible to match a scheme in the local cache for this AID [%s].", ByteUtils.byteArrayToHexString(cardAid));
                // Resolution failed. No loaded scheme matches this card.
                closeHandler();
                throw new SmartcardExceptionEx("The scheme for this card is not recognised. It was not possible to resolve the card's AID with the loaded schemes.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME);
            }
            Timber.tag(logTag).d("AID was used to resolve to scheme [%s].", cardData.scheme.identifier);
            // The resolved id must also exist in the cache; otherwise the read fails with
            // READ_CARD_UNKNOWN_SCHEME.
            schemeConfigDto = realmManager.getSchemeConfig(cardData.scheme.identifier);
            if (schemeConfigDto == null) {
                Timber.tag(logTag).d("ERROR: Unable to find scheme [%s] in the cache.", cardData.scheme.identifier);
                closeHandler();
                throw new SmartcardExceptionEx(String.format("Unable to find scheme [%s] in the local cache following scheme AID resolution.", cardData.scheme.identifier), enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME);
            }
        } else {
            // Without resolution the AID-matched config's id becomes the card's scheme identifier.
            cardData.scheme.identifier = schemeConfigDto.id;
        }
        return schemeConfigDto;
    }

    private CardData fetchCardDataFromServer() {
        reportProgress("Getting card data from the server...");
        // A blocking call on the IO thread, using the plan stored during the sync.
        LastSeenDataResponse response = managementService.getLastSeenData(syncPlan);
        // Success needs both a SUCCESS status and no recorded exception.
        if (response.getHttpResponseStatus() == enumHttpResponseStatus.SUCCESS && response.getHttpException() == null) {
            // The data was fetched ok!
            return response.data;
        }
        // An exception occurred trying to get the card data from the server.
        reportProgress("Unable to get card data from the server.");
        if (response.getHttpException() != null) {
            onMessage(String.format("HTTP exception: [%s]. Http response: [%s}.", response.getHttpException(), response.getHTTPResponseDetailedMessage()));
        } else {
            onMessage(String.format("Request to get card data failed [%s].", response.getHTTPResponseDetailedMessage()));
        }
        // Returning null makes the Single fail, so the task falls back to an offline read through
        // onSyncErrorCallback.
        return null;
    }

    private void deliverResult(CardData cardData, boolean syncCompleted) {
        // Combines the passed flag with the current syncException and integrationException fields;
        // posting is left to the dispatcher base.
        ReadCardTaskResult result = new ReadCardTaskResult(cardData, syncCompleted, syncException, integrationException);
        onMessage(String.format("Time taken: %d", System.currentTimeMillis() - startTime));
        postResult(result);
        Timber.tag("READ-NFC").d("Done.");
    }

    private void deliverError(SmartcardExceptionEx ex, ReadCardTaskResult partialResult) {
        // The error deliver methods differ only in which base-class post method they call; each
        // logs elapsed time first.
        onMessage(String.format("Time taken: %d", System.currentTimeMillis() - startTime));
        postException(ex, partialResult);
        Timber.tag("READ-NFC").d("Done.");
    }

    private void deliverErrorMessage(String message, enumSmartcardClientErrorType type) {
        onMessage(String.format("Time taken: %d", System.currentTimeMillis() - startTime));
        postErrorType(type, message);
        Timber.tag("READ-NFC").d("Done.");
    }

    private void deliverErrorWithCause(String message, enumSmartcardClientErrorType type, Throwable cause) {
        onMessage(String.format("Time taken: %d", System.currentTimeMillis() - startTime));
        postErrorWithCause(null, type, message, cause);
        Timber.tag("READ-NFC").d("Done.");
    }

    private void deliverErrorResult(String message, enumSmartcardClientErrorType type, Throwable cause, ReadCardTaskResult result) {
        onMessage(String.format("Time taken: %d", System.currentTimeMillis() - startTime));
        postErrorWithCauseLast(type, message, cause, result);
        Timber.tag("READ-NFC").d("Done.");
    }

    private void closeHandler() {
        // Null only when no intent got past the IsoDep check; close can run more than once per
        // read, e.g. after resolveScheme throws and again in onReadError.
        if (smartcardHandler != null) {
            smartcardHandler.close();
            Timber.tag(logTag).d("smartcard handler has been closed");
        }
    }
    //endregion
}
