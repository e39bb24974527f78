/*
 * Validates the caller's init parameters, then either registers the device with the management
 * server from scratch or refreshes an existing registration, and reports one InitTaskResult or
 * error through the ResultDispatcher base. A fresh registration first clears the keystore key and
 * Realm data, then runs hello, registerClient (signed with a TOTP built from server time),
 * storeRegistration, app info and the version checks. It then syncs scheme configurations
 * synchronously before firing SDKInitialised. An existing registration refreshes the stored app
 * values, then on an io thread runs hello, updateClientRegistration, app info and the version
 * checks, and schedules the scheme sync in the background. deviceKey and deviceId are set in
 * onHelloResponse and read by storeRegistration. timeDriftMillis and timeWarningThreshold are
 * written by the asynchronous QR config callback, and a result carries whatever values that
 * callback has stored by the time the result is built, possibly null.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumVersionStatus;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.InitException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.InitExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.global.Constants;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.DateUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.helpers.VersionChecker;
import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;
import uk.co.ixtetix.android.smartcard.sdk.implementation.SchemeManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.ISDKEvents;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.request.AppInfoResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetQRReaderConfigResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HelloResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.RegisterClientResponse;

import static uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.INIT_APP_VERSION_IS_OUT_OF_DATE;
import static uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.INTERNAL_ERROR;
import static uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.OFFLINE;
import static uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.SERVER_ERROR;
import static uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.SERVER_TIMEOUT;
import static uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType.UNAUTHORISED;

/**
 * Device initialisation task.
 */
class DeviceInitTask extends ResultDispatcher<InitTaskResult> {

    /**
     * Tag passed to Timber for every debug log line written by this task.
     */
    private final String taskTag = "SCSDK_TaskBase";
    private final IRealmManager realmManager;
    private final ISDKEvents sdkEvents;
    private final Context context;
    private final IManagementService managementService;
    private final IVircardaService vircardaService;
    /**
     * Assigned only after every check in initialize passes; the registration and update steps read
     * it, so they rely on initialize having stored it.
     */
    private InitTaskParams initParams;
    /**
     * Base64 public key for the current apiKey from KeyStoreHelper; set in onHelloResponse, sent
     * to registerClient and persisted by storeRegistration.
     */
    private String deviceKey;
    /**
     * ANDROID_ID of the device, or a random UUID if reading it throws; set in onHelloResponse and
     * persisted by storeRegistration.
     */
    private String deviceId;
    /**
     * Server time minus local time in milliseconds, set by applyQRTimeDrift; stays null until that
     * callback receives a positive server time.
     */
    Long timeDriftMillis = null;
    /**
     * Copied from timeWarningThresholdSeconds in the QR reader config response; null until
     * applyQRTimeDrift succeeds.
     */
    Long timeWarningThreshold = null;

    /**
     * Initializes a new instance of the DeviceInitTask class.
     *
     * @param context          The Android context
     * @param handler          The client event handler
     * @param managementService The sdk to Management API service
     * @param options          The task options
     */
    DeviceInitTask(Context context, ISmartcardClientEventHandler handler, IRealmManager realmManager, IManagementService managementService, ISDKEvents sdkEvents, HashMap<String, String> options, IVircardaService vircardaService) {
        // The base class keeps the handler and options; getBooleanOption and debugMode used below
        // come from it.
        super(handler, options);
        this.context = context;
        this.realmManager = realmManager;
        this.managementService = managementService;
        this.sdkEvents = sdkEvents;
        this.vircardaService = vircardaService;
    }

    /**
     * Checks run in order and the first failure posts MISSING_OR_BAD_PARAMETERS and returns, so
     * nothing is stored and no network call is made for bad input.
     */
    public void initialize(InitTaskParams initParams) {

        if (initParams == null) {
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "Task parameters are not set.");
            return;
        }

        if (initParams.appVersion == null) {
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "appVersion parameter is null.");
            return;
        }

        // appVersion must match the semantic version pattern because it is later stored as
        // config.version and parsed by VersionChecker.
        if (!Pattern.matches(Constants.REGEX_SEMANTIC_VERSION, initParams.appVersion)) {
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "appVersion parameter is not a valid semantic version number.");
            return;
        }

        if (TextUtils.isEmpty(initParams.apiKey)) {
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "apiKey parameter is not valid.");
            return;
        }

        if (TextUtils.isEmpty(initParams.appIdentifierName)) {
            postErrorType(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, "appIdentifierName parameter is not valid.");
            return;
        }

        // Stored only once validation has passed; the same object is kept, so the friendly-name
        // default below also changes the caller's instance.
        this.initParams = initParams;

        // A null, empty or whitespace-only friendly name becomes "unknown" before it is sent to
        // the server or stored.
        if (initParams.appFriendlyName == null || initParams.appFriendlyName.trim().length() == 0) {
            initParams.appFriendlyName = "unknown";
        }

        // The "force-re-init" option defaults to false when absent.
        boolean forceReInit = getBooleanOption("force-re-init", false);

        // Re-registration happens when there is no stored config, when the stored API key, app
        // identifier, OS version or device model differs from the params, when the keystore holds
        // no key pair for apiKey, or when forced.
        SDKConfigDTO config = realmManager.getSDKConfig();
        if (config == null || !config.clientApiKey.equals(this.initParams.apiKey) ||
                !config.appIdentifierName.equals(this.initParams.appIdentifierName) ||
                !config.osVersion.equals(this.initParams.osVersion) ||
                !config.deviceModel.equals(this.initParams.deviceModel) ||
                !KeyStoreHelper.hasKeyPair(this.context, this.initParams.apiKey) ||
                forceReInit) {

            if (config != null) {
                Timber.tag(taskTag).d("WARNING*** Need to re-register. Possible reasons: apikey has changed, or access to Android keystore has been revoked (happens if user changes their lock pattern)");
                String msg = "";
                // The message reflects the first matching reason; a changed OS version, changed
                // device model or missing key pair all fall through to the cache-rebuild message,
                // e.g. only osVersion differing gives "Rebuilding scheme configuration cache…".
                if (!config.clientApiKey.equals(this.initParams.apiKey))
                    msg = "API key has changed - device will need to be re-registered.";
                else if (!config.appIdentifierName.equals(this.initParams.appIdentifierName))
                    msg = "App identifier name has changed - device will need to be re-registered.";
                else if (forceReInit)
                    msg = "Force SDK re-initialisation is TRUE.";
                else
                    msg = "Rebuilding scheme configuration cache - current cache is not accessible.";

                onMessage(msg);

                // Runs before registerDevice so the old key and Realm data are removed before the
                // new registration is written.
                clearStaleConfig(config);
            } else if (forceReInit) {
                onMessage("WARNING: Force SDK re-initialisation setting is TRUE.");
            }

            // Continues asynchronously; initialize returns before any result or error is posted.
            registerDevice();

        } else {
            Timber.tag(taskTag).d("Device has already been registered with [MS_id: " + config.applicationId + "]. Refreshing scheme list...");

            // Already registered: the stored app version, friendly name, OS version and model are
            // updated and the returned config drives the server check.
            config = this.realmManager.updateSDKConfigAppValues(this.initParams.appVersion, this.initParams.appFriendlyName, this.initParams.osVersion, this.initParams.deviceModel);
            checkForUpdates(config);
        }
    }

    /**
     * Makes the getAppInfo call and turns failures into InitExceptionEx: a null response or
     * non-401/403 failure becomes SERVER_ERROR, while 401 or 403 becomes UNAUTHORISED.
     */
    AppInfoResponse fetchAppInfo(String appIdentifierName) throws InitExceptionEx {
        AppInfoResponse appInfoResp = managementService.getAppInfo(appIdentifierName);

        if (appInfoResp == null) {
            throw new InitExceptionEx("Unable to connect to server. App info response was null.", SERVER_ERROR);
        } else if (!appInfoResp.isHTTPSuccess()) {
            int errCode = appInfoResp.getHttpCode();
            if (errCode == 401 || errCode == 403) {
                throw new InitExceptionEx("Server has responded with UNAUTHORISED when getting app info.", UNAUTHORISED);
            } else {
                throw new InitExceptionEx(String.format("AppInfo call request was rejected. Http response:[%s]", appInfoResp.getHTTPResponseMessage(debugMode)), SERVER_ERROR);
            }
        }
        return appInfoResp;
    }

    /**
     * Returns true only when requiredServerVersion is non-empty and the installed version compares
     * greater than or equal to it; an empty required version yields false, which callers treat as
     * out of date. E.g. installed 1.2.0 vs required 1.3.0 gives false. A parse failure on either
     * side sends a message and throws InitException.
     */
    boolean isAppVersionAtLeast(String appVersionOnDevice, String requiredServerVersion) throws InitException {

        if (!TextUtils.isEmpty(requiredServerVersion)) {
            VersionChecker requiredVersion = null;
            try {
                requiredVersion = new VersionChecker(requiredServerVersion);
            } catch (Exception e) {
                String msg = String.format("Unable to compare app version [%s] with server required version.", appVersionOnDevice, requiredServerVersion);
                onMessage(msg);
                throw new InitException(msg, e);
            }

            try {
                VersionChecker appInstalledVersion = new VersionChecker(appVersionOnDevice);
                if (appInstalledVersion.compareTo(requiredVersion) >= 0) {
                    return true;
                }
            } catch (Exception e) {
                String msg = String.format("Unable to compare app version [%s] with server required version.", appVersionOnDevice, requiredServerVersion);
                onMessage(msg);
                throw new InitException(msg, e);
            }
        }
        return false;
    }

    /**
     * Returns SHOULD_UPGRADE when the desired version is strictly greater than the installed one,
     * e.g. desired 2.0.0 vs installed 1.9.9; otherwise, including an empty desired version,
     * returns null. Parse failures send a message and throw InitException.
     */
    enumVersionStatus checkDesiredVersion(String appVersionOnDevice, String serverDesiredVersion) throws InitException {

        if (!TextUtils.isEmpty(serverDesiredVersion)) {
            VersionChecker desiredVersion = null;
            try {
                desiredVersion = new VersionChecker(serverDesiredVersion);
            } catch (Exception e) {
                String msg = String.format("Unable to compare app version [%s] with server desired version.", appVersionOnDevice, serverDesiredVersion);
                onMessage(msg);
                throw new InitException(msg, e);
            }

            try {
                VersionChecker appInstalledVersion = new VersionChecker(appVersionOnDevice);
                if (desiredVersion.compareTo(appInstalledVersion) > 0) {
                    return enumVersionStatus.SHOULD_UPGRADE;
                }
            } catch (Exception e) {
                String msg = String.format("Unable to compare app version [%s] with server desired version.", appVersionOnDevice, serverDesiredVersion);
                onMessage(msg);
                throw new InitException(msg, e);
            }
        }
        return null;
    }

    /**
     * Outcome of the registration step: success carries only appInstanceId, failure carries an
     * error type and an optional exception; completeRegistration tells them apart by whether
     * appInstanceId is empty.
     */
    private class RegisterResult {
        String appInstanceId;
        enumSmartcardClientErrorType errorType;
        SmartcardClientException exception;

        public RegisterResult(enumSmartcardClientErrorType errorType, SmartcardClientException ex) {
            this.exception = ex;
            this.errorType = errorType;
        }

        public RegisterResult(String appInstanceId) {
            this.appInstanceId = appInstanceId;
        }
    }

    /**
     * Entry point for a fresh registration; reports OFFLINE immediately if there is no
     * connectivity, otherwise starts the asynchronous hello/register chain.
     */
    private void registerDevice() {

        Timber.tag(taskTag).d("Registering new device...");

        if (Helpers.isOffline(this.context)) {
            reportProgress("Unable to register because the device is offline.");
            this.postErrorWithType(new InitTaskResult(), "Unable to register because the device is offline.", enumSmartcardClientErrorType.OFFLINE, null);
            return;
        }

        reportProgress("Registering new device...");

        // Started in parallel on its own subscription and not awaited; it only fills the drift
        // fields.
        fetchQRReaderConfig();

        // hello, registerClient and the response mapping all run on an io thread, and with no
        // observeOn the subscribe callbacks run there too, so completeRegistration's blocking
        // calls stay off the caller's thread. Any error signalled or thrown in the chain goes to
        // handleRegisterError.
        Single.fromCallable(managementService::hello)
                .flatMap(this::onHelloResponse)
                .flatMap(this::toRegisterResult)
                .subscribeOn(Schedulers.io())
                .subscribe(this::completeRegistration, this::handleRegisterError);
    }

    /**
     * Maps each HTTP status to a RegisterResult and emits it as a value, so HTTP-level failures
     * reach completeRegistration rather than handleRegisterError.
     */
    private Single<RegisterResult> toRegisterResult(RegisterClientResponse registerResp) {
        Timber.tag(taskTag).d("Processing RegisterClient response for registration.");

        RegisterResult regRes;

        if (registerResp == null) {
            regRes = new RegisterResult(SERVER_ERROR, null);
            return Single.just(regRes);
        }

        switch (registerResp.getHttpResponseStatus()) {
            case OFFLINE:
                regRes = new RegisterResult(OFFLINE, null);
                return Single.just(regRes);
            case TIMEOUT:
                regRes = new RegisterResult(SERVER_TIMEOUT, null);
                return Single.just(regRes);
            case BAD_REQUEST:
                String err = registerResp.getHTTPResponseDetailedMessage();
                int httpResp = registerResp.getHttpCode();
                // Within BAD_REQUEST, HTTP 422 is reported as UNAUTHORISED; any other code is
                // reported as SERVER_ERROR with the detailed message.
                if (httpResp == 422) {
                    regRes = new RegisterResult(UNAUTHORISED, new SmartcardClientException(err));
                } else {
                    regRes = new RegisterResult(SERVER_ERROR, new SmartcardClientException(err));
                }
                return Single.just(regRes);
            case SERVER_ERROR:
                err = registerResp.getHTTPResponseDetailedMessage();
                regRes = new RegisterResult(SERVER_ERROR, new SmartcardClientException(err));
                return Single.just(regRes);
            case SUCCESS:
                // A success response without an instance identifier is treated as SERVER_ERROR.
                if (TextUtils.isEmpty(registerResp.appInstanceIdentifier)) {
                    regRes = new RegisterResult(SERVER_ERROR, null);
                    return Single.just(regRes);
                } else {
                    // Persisting the new config must succeed for the registration to count; a
                    // Realm failure yields INTERNAL_ERROR.
                    if (!storeRegistration(registerResp)) {
                        regRes = new RegisterResult(INTERNAL_ERROR, null);
                        return Single.just(regRes);
                    } else {
                        // Registration successful!
                        regRes = new RegisterResult(registerResp.appInstanceIdentifier);
                        return Single.just(regRes);
                    }
                }
            case UNAUTHORISED:
                regRes = new RegisterResult(UNAUTHORISED, null);
                return Single.just(regRes);
            default:
                regRes = new RegisterResult(INTERNAL_ERROR, null);
                return Single.just(regRes);

        }
    }

    /**
     * A missing or non-SUCCESS hello becomes an error signal that ends the chain in
     * handleRegisterError.
     */
    private Single<RegisterClientResponse> onHelloResponse(HelloResponse helloResp) {

        Timber.tag(taskTag).d("Processing Hello response for registration.");

        if (helloResp == null || helloResp.getHttpResponseStatus() != enumHttpResponseStatus.SUCCESS) {
            return Single.error(() -> new Throwable(helloResp.getHTTPResponseDetailedMessage()));
        }

        // Server time, not the device clock, feeds the TOTP so that the code does not depend on
        // local clock settings.
        long utcNow = DateUtils.getWebAPIDateStringInMilliSecs(helloResp.serverTime);

        Timber.tag(taskTag).d("Calling register client API...");
        // Reads the public key for the current apiKey; it is sent to registerClient and saved by
        // storeRegistration.
        deviceKey = KeyStoreHelper.getPublicKeyBase64(this.context, this.initParams.apiKey);

        try {
            // If reading ANDROID_ID throws, a fresh random UUID is used, so each such attempt
            // registers under a different id.
            deviceId = Settings.Secure.getString(this.context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            // unable to get a device ID, use a random UUID
            deviceId = UUID.randomUUID().toString();
        }

        // Wrapped in fromCallable so registerClient runs lazily on the chain's io thread after the
        // fields above are set.
        return Single.fromCallable(() -> managementService.registerClient(this.initParams.appFriendlyName, this.initParams.appVersion, deviceKey, generateTotp(this.initParams.appIdentifierName, this.initParams.apiKey, utcNow), this.deviceId, this.initParams.appIdentifierName, this.initParams.osVersion, this.initParams.deviceModel));
    }

    /**
     * Writes a new SDKConfigDTO from the response and the current params and returns false after
     * posting INTERNAL_ERROR if Realm rejects it.
     */
    private boolean storeRegistration(RegisterClientResponse registerResp) {
        Timber.tag(taskTag).d(String.format("Registration successful - app id [%s]", registerResp.appInstanceIdentifier));

        SDKConfigDTO newConfig = new SDKConfigDTO(registerResp.appInstanceIdentifier, this.initParams.appIdentifierName, this.initParams.apiKey, deviceKey, this.initParams.appVersion, this.initParams.appFriendlyName, this.deviceId, DateUtils.getCurrentTimeInMilliSecs(), 30, this.initParams.osVersion, this.initParams.deviceModel);

        try {
            realmManager.addOrOverwriteSDKConfig(newConfig);
        } catch (SmartcardClientException ex) {
            ex.printStackTrace();
            this.postErrorWithCause(new InitTaskResult(), INTERNAL_ERROR, "Unexpected error occurred when committing configuration info to Realm.", ex);
            return false;
        }
        return true;
    }

    /**
     * Any exception raised in the registration chain is reported as SERVER_ERROR with the
     * exception as cause.
     */
    private void handleRegisterError(Throwable e) {
        e.printStackTrace();
        reportProgress("Exception thrown while registering.");
        onMessage(Helpers.getExceptionDetails(e));
        this.postErrorWithCause(new InitTaskResult(), SERVER_ERROR, "Unexpected error occurred when registering with the server.", e);
        return;
    }

    /**
     * Finishes a fresh registration: on success it checks app versions, syncs render images and
     * schemes, fires SDKInitialised and posts the result; each failure posts an error and stops.
     */
    private void completeRegistration(RegisterResult result) {
        if (TextUtils.isEmpty(result.appInstanceId)) {
            Timber.tag(this.taskTag).d("Client registration failed - app identifier not set.");
            postErrorWithCauseLast(result.errorType, "Device registration with the server failed.", result.exception, null);
        } else {

            Timber.tag(this.taskTag).d("Client registration successful - App id = " + result.appInstanceId);

            // The new instance id is passed to managementService via setAPIKey before the app info
            // call below.
            managementService.setAPIKey(result.appInstanceId);
            // Registration has succeeded. Now get App info to check if app versions are OK
            SDKConfigDTO config = realmManager.getSDKConfig();
            // config is re-read from Realm, so it reflects what storeRegistration just wrote.
            AppInfoResponse appInfoResp;
            try {
                appInfoResp = fetchAppInfo(config.appIdentifierName);
            } catch (InitExceptionEx ex) {
                this.postErrorWithCauseLast(ex.getSmartcardClientErrorType(), "Registration failed. Unable to get app info from the server.", ex, null);
                return;
            } catch (Exception ex) {
                this.postErrorWithCauseLast(INTERNAL_ERROR, "Registration failed. Unexpected error getting app info from the server.", ex, null);
                return;
            }

            // false here also covers an empty required version from the server.
            boolean isVersionOK;
            try {
                isVersionOK = isAppVersionAtLeast(config.version, appInfoResp.requiredVersion);
            } catch (Exception ex) {
                this.postErrorWithCauseLast(INTERNAL_ERROR, "Registration failed. Unable to verify the app version.", ex, null);
                return;
            }

            if (!isVersionOK) {
                // Out-of-date result carries the server's desired and required versions and
                // MUST_UPGRADE but no drift values.
                InitTaskResult initResult = new InitTaskResult(null, null, appInfoResp.desiredVersion, appInfoResp.requiredVersion, enumVersionStatus.MUST_UPGRADE, null);
                this.postErrorWithCauseLast(INIT_APP_VERSION_IS_OUT_OF_DATE, "Initialisation has failed - your app version is out of date. See result for required versions.", null, initResult);
                return;
            } else {
                // A desired-version parse failure does not fail registration; the exception is
                // returned inside the result.
                InitException checkReqVersionsException = null;
                enumVersionStatus versionCheck = null;
                try {
                    versionCheck = this.checkDesiredVersion(config.version, appInfoResp.desiredVersion);
                } catch (InitException ex) {
                    checkReqVersionsException = ex;
                }

                // Fire-and-forget; its outcome is only logged.
                syncBaseRenderImages();

                // 2) Get card scheme versions
                reportProgress("Downloading card scheme information...");
                // Unlike the refresh path, schemes are synced synchronously here and a failure
                // ends initialisation with SERVER_ERROR; isVersionOK is reused to hold the sync
                // result.
                isVersionOK = syncSchemeConfigurations();
                if (!isVersionOK) {
                    this.postErrorWithType(new InitTaskResult(), "Unable to get card scheme configuration data from the server.", SERVER_ERROR, null);
                    return;
                }

                // This event is posted once the SDK has successfully got the scheme configs
                sdkEvents.SDKInitialised();

                // Drift values are present only if the QR config callback has already run.
                InitTaskResult initResult = new InitTaskResult(timeDriftMillis, timeWarningThreshold, appInfoResp.desiredVersion, appInfoResp.requiredVersion, versionCheck, checkReqVersionsException);
                postResult(initResult);
            }
        }
    }

    /**
     * A new SchemeManager is built per call and the sync runs on an io thread; success or failure
     * is only logged.
     */
    private void syncBaseRenderImages() {
        SchemeManager schemeManager = new SchemeManager(this.managementService, this.realmManager, this.vircardaService);
        // Sync all base card render assets with the server
        Single.fromCallable(schemeManager::syncBaseRenderImages)
                .subscribeOn(Schedulers.io())
                .subscribe(this::logRenderSyncResult, this::logBaseRenderError);
    }

    /**
     * Receives the background scheme sync result; progress for it is already reported inside
     * syncSchemeConfigurations.
     */
    private void onSchemeSyncComplete(Boolean success) {

    }

    /**
     * Logs whether the base render image sync reported success.
     */
    private void logRenderSyncResult(Boolean success) {
        boolean imagesFailedToSync = !success.booleanValue();

        if (imagesFailedToSync) {
            Timber.tag(taskTag).d("Base render image sync FAILED");
        } else {
            Timber.tag(taskTag).d("Base render image sync completed successfully");
        }
    }

    private void logBaseRenderError(Throwable throwable) {
        throwable.printStackTrace();
    }

    /**
     * Offline: no server check is made, the SDK is marked initialised on the stored config and an
     * empty result is posted.
     */
    private void checkForUpdates(SDKConfigDTO config) {
        if (Helpers.isOffline(this.context)) {
            reportProgress("Device is offline so unable to check for updates.");
            sdkEvents.SDKInitialised();
            postResult(new InitTaskResult());
        } else {
            // checkRegistrationUpdate runs on an io thread; its result goes to
            // finishInitialisation and any throwable to handleInitError.
            Single.fromCallable(() -> this.checkRegistrationUpdate(config))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            this::finishInitialisation,
                            this::handleInitError);
        }
    }

    /**
     * Fires SDKInitialised before posting so listeners see initialisation before the task result
     * arrives.
     */
    private void finishInitialisation(InitTaskResult initTaskResult) {
        sdkEvents.SDKInitialised();
        postResult(initTaskResult);
    }

    /**
     * UNAUTHORISED and out-of-date errors are fatal. Any other InitExceptionEx, e.g. SERVER_ERROR
     * from a failed hello, still fires SDKInitialised and posts a result carrying the exception
     * with empty version strings. Any other throwable goes to postError.
     */
    private void handleInitError(Throwable throwable) {
        if (throwable instanceof InitExceptionEx) {
            InitExceptionEx ex = (InitExceptionEx) throwable;
            enumSmartcardClientErrorType error = ex.getSmartcardClientErrorType();

            if (error == UNAUTHORISED || error == INIT_APP_VERSION_IS_OUT_OF_DATE) {
                if (error == INIT_APP_VERSION_IS_OUT_OF_DATE) {
                    // Versions come from the InitExceptionEx thrown by checkRegistrationUpdate
                    // when the app is below the required version.
                    InitTaskResult initResult = new InitTaskResult(null, null, ex.desiredVersion, ex.requiredVersion, enumVersionStatus.MUST_UPGRADE, null);
                    this.postErrorWithCauseLast(error, "Initialisation has failed - your app version is out of date. See result for required versions.", null, initResult);
                    return;
                } else {
                    this.postErrorWithCauseLast(error, "Initialisation failed. See inner exception.", throwable, null);
                }
            } else {
                sdkEvents.SDKInitialised();
                postResult(new InitTaskResult(null, null, "", "", null, ex));
            }
        } else {
            this.postError(null, "Exception error when initialising. See inner exception.", throwable);
        }
    }

    /**
     * Blocks until the SchemeManager sync finishes, reports a progress message for either outcome
     * and returns the success flag.
     */
    private boolean syncSchemeConfigurations() {
        SchemeManager schemeManager = new SchemeManager(this.managementService, this.realmManager, this.vircardaService);
        boolean result = schemeManager.syncSchemeConfigurations();
        reportProgress(String.format("Scheme updates %s.", result ? "completed successfully" : "FAILED. See scheme list for errors."));
        return result;
    }

    /**
     * Errors from the background scheme sync are only printed.
     */
    private void logSchemeSyncError(Throwable t) {
        t.printStackTrace();
    }

    /**
     * Runs on an io thread for an existing registration; throws InitExceptionEx to route fatal and
     * non-fatal failures to handleInitError, or returns the result for finishInitialisation.
     */
    private InitTaskResult checkRegistrationUpdate(SDKConfigDTO config) throws InitExceptionEx {
        // Starts the asynchronous QR drift fetch again for this path; it is not awaited.
        fetchQRReaderConfig();

        // 1) Call server HELLO to get current UTC date time
        HelloResponse helloResp = managementService.hello();

        // A null or non-success hello is reported as SERVER_ERROR, with the HTTP message detail
        // controlled by debugMode.
        if (helloResp == null || !helloResp.isHTTPSuccess()) {
            throw new InitExceptionEx(String.format("Unable to connect to server. Http response:[%s]", helloResp == null ? "<Hello response was null>" : helloResp.getHTTPResponseMessage(debugMode)), SERVER_ERROR);
        }
        long utcNow = DateUtils.getWebAPIDateStringInMilliSecs(helloResp.serverTime);
        // A non-positive value means the server time string could not be turned into a usable
        // timestamp, so no TOTP is generated.
        if (utcNow <= 0) {
            throw new InitExceptionEx(String.format("Bad server time returned by Hello [%s].", helloResp.serverTime), SERVER_ERROR);
        }

        // 2) Check if device has been revoked or if it needs updating.
        BaseHttpResponse resp = managementService.updateClientRegistration(config.applicationId, config.appIdentifierName, generateTotp(config.appIdentifierName, config.clientApiKey, utcNow), config.friendlyName, config.version, config.publicMSKey, config.hardwareId, config.osVersion, config.deviceModel);

        // Same failure mapping as fetchAppInfo: 401 or 403 become UNAUTHORISED, a null or other
        // failing response becomes SERVER_ERROR.
        if (resp == null) {
            throw new InitExceptionEx("Unable to connect to server. UpdateRegistration response was null.", SERVER_ERROR);
        } else if (!resp.isHTTPSuccess()) {
            // Registration update failed.
            int errCode = resp.getHttpCode();
            if (errCode == 401 || errCode == 403) {
                // UpdateRegistration response was 'Unauthorised'.
                throw new InitExceptionEx(String.format("UpdateRegistration call to server failed. Http response:[%s]", resp.getHTTPResponseMessage(debugMode)), UNAUTHORISED);
            } else {
                throw new InitExceptionEx(String.format("Unable to connect to server. Http response:[%s]", resp.getHTTPResponseMessage(debugMode)), SERVER_ERROR);
            }
        } else {
            // 3) Get App info to check if app versions are OK
            AppInfoResponse appInfoResp = null;
            InitException checkReqVersionsException = null;
            try {
                appInfoResp = fetchAppInfo(config.appIdentifierName);
            } catch (InitExceptionEx ex) {
                // Only UNAUTHORISED from app info is rethrown as is; other app info errors are
                // kept.
                if (ex.getSmartcardClientErrorType() == UNAUTHORISED) {
                    throw ex;
                }
                // If none of the above then we can ignore these errors
                checkReqVersionsException = ex;
            }
            // Without app info the versions can't be checked: handleInitError returns the kept
            // exception in the result.
            if (appInfoResp == null)
                throw (InitExceptionEx) checkReqVersionsException;

            // Starts false, so a parse failure in isAppVersionAtLeast leads to the out-of-date
            // throw below.
            boolean isVersionOK = false;
            try {
                isVersionOK = isAppVersionAtLeast(config.version, appInfoResp.requiredVersion);
            } catch (InitException ex) {
                checkReqVersionsException = ex;
            }

            // An empty required version from the server also takes this branch.
            if (!isVersionOK) {
                throw new InitExceptionEx("Server has rejected a request because your registered app version is out of date.", INIT_APP_VERSION_IS_OUT_OF_DATE, appInfoResp.requiredVersion, appInfoResp.desiredVersion);
            } else {
                enumVersionStatus versionCheck = null;
                try {
                    versionCheck = this.checkDesiredVersion(config.version, appInfoResp.desiredVersion);
                } catch (InitException ex) {
                    checkReqVersionsException = ex;
                }

                // Fire-and-forget render image sync, as in the registration path.
                syncBaseRenderImages();

                // Check with server for any updates to scheme configuration
                reportProgress("Checking for card scheme updates...");
                // Scheme sync runs in the background here, so the result below is returned before
                // it completes.
                scheduleSchemeSync();

                // Only a message; the drift values in the result are whatever applyQRTimeDrift has
                // stored so far.
                onMessage("Checking QR time drift configuration with server...");

                return new InitTaskResult(timeDriftMillis, timeWarningThreshold, appInfoResp.desiredVersion, appInfoResp.requiredVersion, versionCheck, checkReqVersionsException);
            }
        }
    }

    /**
     * Generate the TOTP using an HmacSHA1 hash.
     *
     * @return The TOTP value.
     */
    private int generateTotp(String appIdentifier, String apiKey, long timeInMillisecondsFromEpoch) {
        // The base64 API key is decoded to raw bytes and used as the HMAC key; the code is
        // computed by TotpGenerator from the app identifier and the given time.
        byte[] key = ByteUtils.base64StringToByteArray(apiKey);
        // Default number of digits to 6
        int digits = Constants.TOTP_DIGITS;
        // Default hashing algorithm is HmacSHA1
        String hashAlgorithm = Constants.TOTP_CRYPTO;
        return TotpGenerator.generate(appIdentifier, key, timeInMillisecondsFromEpoch, digits, hashAlgorithm);
    }

    /**
     * Fire-and-forget on an io thread; success updates the drift fields and errors are only
     * reported as messages.
     */
    private void fetchQRReaderConfig() {
        // Get time drift config for clocks running on QR readers vs clocks on the scanning services
        Single.fromCallable(vircardaService::getQRReaderConfig)
                .subscribeOn(Schedulers.io())
                .subscribe(this::applyQRTimeDrift, this::logQRDriftError);
    }

    /**
     * Runs on an io thread and writes the drift fields that the result-building code reads on
     * other threads.
     */
    private void applyQRTimeDrift(GetQRReaderConfigResponse qrConfigResponse) {
        // capture time drift values from the server to align QR code display clocks with clocks on the scanning
        // service
        long serverTime = DateUtils.getWebAPIDateStringInMilliSecs(qrConfigResponse.serverDateTimeUTC);

        // A non-positive parse result leaves both drift fields unchanged.
        if (serverTime > 0) {
            onMessage("QR time drift configuration received.");
            long current = System.currentTimeMillis();
            // E.g. server time 1,000,500 ms and local time 1,000,000 ms give a drift of +500 ms,
            // meaning the local clock is behind.
            timeDriftMillis = serverTime - current;
            timeWarningThreshold = qrConfigResponse.timeWarningThresholdSeconds;
        } else {
            onMessage("QR time drift configuration response was empty.");
        }
    }

    /**
     * QR config failures are reported as messages only and do not fail initialisation.
     */
    private void logQRDriftError(Throwable e) {
        String err = Helpers.getExceptionDetails(e);
        onMessage(String.format("Exception thrown checking QR time drift configuration [%s].", err));
    }

    /**
     * Runs syncSchemeConfigurations on an io thread without waiting for it.
     */
    private void scheduleSchemeSync() {
        Single.fromCallable(this::syncSchemeConfigurations)
                .subscribeOn(Schedulers.io())
                .subscribe(this::onSchemeSyncComplete, this::logSchemeSyncError);
    }

    /**
     * Clear all realm data related to configuration.
     *
     * @param config Configuration data.
     */
    private void clearStaleConfig(SDKConfigDTO config) {
        // Clear the key and values from the keystore
        if (config.clientApiKey != null)
            KeyStoreHelper.deleteKey(this.context, config.clientApiKey);

        // Also clear out out-dated data from the db
        try {
            // A failure here posts INTERNAL_ERROR but does not stop initialize, which still goes
            // on to registerDevice.
            this.realmManager.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
            this.postErrorWithCause(new InitTaskResult(), INTERNAL_ERROR, "Unexpected error clearing Realm for re-initialisation.", ex);
        }
    }
}
