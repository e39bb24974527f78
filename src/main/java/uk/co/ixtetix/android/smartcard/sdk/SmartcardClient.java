package uk.co.ixtetix.android.smartcard.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.RealmConfiguration;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKSchemeList;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKStatus;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientError;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.global.Constants;
import uk.co.ixtetix.android.smartcard.sdk.implementation.ManagementService;
import uk.co.ixtetix.android.smartcard.sdk.implementation.RealmManager;
import uk.co.ixtetix.android.smartcard.sdk.implementation.VircardaService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SDKConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SyncStatusDTO;
import uk.co.ixtetix.android.smartcard.sdk.realm.modules.SDKRealmModule;

/**
 * A static class that provides access to all services provided by the Smartcard SDK
 * <p>
 * This class manages the necessary initialisation of the SDK.
 * In order to use any of the SDK functionality it is necessary to obtain an API key.
 * <p>
 * <p>Once an API key has been obtained, initialise the SDK to start using it.</p>
 * <code>
 * InitTaskParams itp = new InitTaskParams("API KEY GOES HERE");
 * SmartcardClient.init(myActivity, handler, itp);
 * </code>
 * <p>
 * A number of other initialisation options are available, including being able to switch
 * between Alpha and Beta environments.
 * <p>
 * Once initialised any method can be called.
 * <p>
 * All methods in this class are asynchronous and return their results to {@link ISmartcardClientEventHandler} implementations.
 * Note that all onPostExecute and onProgressUpdate calls happen on the UI thread.
 */
public class SmartcardClient {
    /**
     * Three states: null means init has never got past endpoint setup, false means init has
     * started but its completion callback has not run, and true means that callback has run.
     * isConfigured only needs non-null; isInitialised needs true.
     */
    private static Boolean initialised = null;
    /**
     * All of this state is static and shared by every call. Each init call overwrites it, and the
     * create helpers read it at the moment they run.
     */
    private static HashMap<String, String> configOptions;
    private static String managementEndpoint;
    private static String vircardaEndpoint;
    private static String apiKey;
    private static String vircardaApiKey;

    /**
     * Sets both endpoints from the defaults, then swaps both when the "server-platform" option is
     * "alpha" or "beta" in any letter case; any other value keeps the defaults. It copies apiKey
     * into vircardaApiKey, so apiKey must already be set. Success depends on the management
     * endpoint alone; the vircarda endpoint is only checked later, by isConfigured.
     */
    private static boolean configureEndpoints() {
        managementEndpoint = LoaderSDK.decodeString(30);
        vircardaEndpoint = LoaderSDK.decodeString(31);
        vircardaApiKey = apiKey;

        if (configOptions != null && configOptions.containsKey("server-platform")) {
            // The map can hold the key with a null value, so containsKey alone does not make the
            // get below non-null.
            if (configOptions.get("server-platform") != null) {
                String platform = configOptions.get("server-platform");
                if (platform.toLowerCase().equals("alpha")) {
                    managementEndpoint = LoaderSDK.decodeString(10);
                    vircardaEndpoint = LoaderSDK.decodeString(11);
                } else if (platform.toLowerCase().equals("beta")) {
                    managementEndpoint = LoaderSDK.decodeString(20);
                    vircardaEndpoint = LoaderSDK.decodeString(21);
                }
            }
        }
        Timber.tag("SCSDK_scClient").d("Endpoint configured: %s", managementEndpoint);
        // An empty or null management endpoint is the only failure reported from here.
        return !TextUtils.isEmpty(managementEndpoint);
    }

    @NonNull
    private static IVircardaService createVircardaService(Context context) {
        // A new service is built on every call from the endpoint and key current at that moment.
        return new VircardaService(context, vircardaEndpoint, vircardaApiKey);
    }

    /**
     * Initializes the SDK.
     * This method checks the parameters and other details of the SDK and it's environment and
     * installs the relevant data necessary to undertake any operations required of the SmartcardClient.
     * <p>
     * The client development team are responsible for ensuring this method is called at the
     * earliest appropriate opportunity and ideally should call this method inside the {@link Activity#onCreate(Bundle)} method.
     *
     * <p><b>Usage:</b></p>
     * <code>
     * SmartcardClient.init(this, new ISmartcardClientEventHandler() {
     * <br/>&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;public void onPostExecute(SmartcardClientResult result) {
     * <br/>&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;public void onProgressUpdate(String progressMessage) {
     * <br/>&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;public void onMessage(String message){
     * <br/>&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;}
     * <br/>}, new InitTaskParams("api-key-here"))
     * </code>
     *
     * @param context The Context to use (normally {@link Activity#this this})
     * @param handler The {@link ISmartcardClientEventHandler} implementation
     * @param initParams The {@link InitTaskParams} to pass to the handler
     * @see InitTaskParams
     */
    public static void init(Context context, ISmartcardClientEventHandler handler, InitTaskParams initParams) {
        // Without options the default endpoints are used and no option flags are set.
        init(context, handler, initParams, null);
    }

    /**
     * Initializes the SDK.
     * This method checks the parameters and other details of the SDK and it's environment and
     * installs the relevant data necessary to undertake any operations required of the SmartcardClient.
     * <p>
     * The client development team are responsible for ensuring this method is called at the
     * earliest appropriate opportunity and ideally should call this method inside the Activity.onCreate method.
     *
     * <p><b>Usage:</b></p>
     * <code>
     * SmartcardClient.init(this, new ISmartcardClientEventHandler() {
     * <br/>&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;public void onPostExecute(SmartcardClientResult result) {
     * <br/>&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;public void onProgressUpdate(String progressMessage) {
     * <br/>&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;public void onMessage(String message){
     * <br/>&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;}
     * <br/>}, new InitTaskParams("api-key-here"), options);
     * </code>
     *
     * @param context The Context to use (normally {@link Activity#this this})
     * @param handler The {@link ISmartcardClientEventHandler} implementation
     * @param initParams The {@link InitTaskParams} to pass to the handler
     * @param options Optional config options in the <code>Map<string, string></string,></code> format
     * @see InitTaskParams
     */
    public static void init(Context context, ISmartcardClientEventHandler handler, InitTaskParams initParams, HashMap<String, String> options) {
        Timber.d("%s - Init called...", "SCSDK_scClient");

        // A null handler leaves all state untouched and reports nothing.
        if (handler == null)
            return;

        // Parameter errors here are reported synchronously on the calling thread, unlike the
        // not-initialised error, which arrives later on the main thread.
        if (context == null) {
            handler.onPostExecute(new SmartcardClientResult<>(new SmartcardClientError(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS, new SmartcardClientException("Application context is null.")), null));
            return;
        }

        // Options and key are replaced before the endpoint check, so a failing call still leaves
        // them changed while initialised keeps its previous value.
        configOptions = options;

        apiKey = initParams.apiKey;

        // Must follow the apiKey assignment, since configureEndpoints copies it.
        if (!configureEndpoints()) {
            handler.onPostExecute(new SmartcardClientResult<>(new SmartcardClientError(enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS,
                    new SmartcardClientException("Server endpoints could not be configured. Ensure configOptions have been configured correctly.")), null));
            return;
        }

        // From here isConfigured can pass while isInitialised is still false. Only the task's
        // completion callback sets it true; until that runs, every other public call reports
        // SDK_NOT_INITIALISED.
        initialised = false;

        // The realm manager's encryption key is derived from the apiKey just stored, so this must
        // come after that assignment.
        DeviceInitTask task = new DeviceInitTask(context,
                handler,
                createRealmManager(),
                createManagementService(context),
                () -> initialised = true,
                options,
                createVircardaService(context));

        task.initialize(initParams);
    }

    /**
     * Opens the realm and reads the stored SDK config on every call. Unlike isInitialised it
     * accepts the in-progress state, which lets getStatus answer while init is still running.
     */
    private static boolean isConfigured() {
        return initialised != null &&
                !TextUtils.isEmpty(vircardaEndpoint) &&
                !TextUtils.isEmpty(managementEndpoint) &&
                createRealmManager().getSDKConfig() != null;
    }

    /**
     * Gets the current status of the <code>SmartcardClient</code>
     * This method checks connectivity to the necessary online resources.
     *
     * @param context The <code>Context</code> to use (normally {@link Activity#this this})
     * @param handler The {@link ISmartcardClientEventHandler} implementation
     */
    public static void getStatus(Context context, ISmartcardClientEventHandler handler) {

        // The handler must be non-null here. Before configuration the result is a success carrying
        // UNKNOWN connection status, delivered synchronously.
        if (!isConfigured()) {
            handler.onPostExecute(new SmartcardClientResult<>(null, new GetStatusTaskResult(new SDKStatus(false, enumConnectionStatus.UNKNOWN))));
            return;
        }

        StatusTask task = new StatusTask(context,
                handler,
                createVircardaService(context),
                createManagementService(context),
                configOptions);

        // The initialised flag is sampled now and reported as it stands, even if init completes
        // while the check runs.
        task.checkConnections(isInitialised());
    }

    /**
     * Checks to see whether the SDK has been initialised.
     *
     * @return <code>boolean</code> indicating whether SDK has been initialised
     */
    public static boolean isInitialised() {
        // Null-safe unboxing: an init that never started reads as false.
        return initialised != null && initialised;
    }

    /**
     * Reads a card on the device using NFC and posts the results to the event handler
     *
     * <p><b>Usage:</b></p>
     * <code>
     * public void onNewIntent(Intent newIntent) {
     * <br/>&emsp;&emsp;&emsp;SmartcardClient.readCard(
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;    this,
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;new ISmartcardClientEventHandler() {
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onPostExecute(SmartcardClientResult result) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onProgressUpdate(String progressMessage) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onMessage(String message){
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}</code>
     * <br/><code>&emsp;&emsp;&emsp;&emsp;&emsp;    , newIntent);
     * <br/>}
     *
     * @param context     The <code>Context</code> to use (normally {@link Activity#this this})
     * @param handler   The {@link ISmartcardClientEventHandler} which will receive the result
     * @param newIntent The <code>Intent</code> to process
     * @see ISmartcardClientEventHandler
     */
    public static void readCard(Context context, ISmartcardClientEventHandler handler, Intent newIntent) {
        // Defaults to synchronising with the servers.
        readCard(context, handler, newIntent, enumSyncOption.SYNC);
    }

    /**
     * Reads a card on the device using NFC and posts the results to the event handler.
     * <p>
     * This version of the method allows you to control synchronisation of card data with the servers.
     * By default operations via this SDK will <i>automatically</i> synchronise data with the servers. Use of this
     * method allows you to override that behaviour.
     *
     * <p><b>Usage:</b></p>
     * <code>
     * public void onNewIntent(Intent newIntent) {
     * <br/>&emsp;&emsp;&emsp;SmartcardClient.readCard(
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;    this,
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;new ISmartcardClientEventHandler() {
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onPostExecute(SmartcardClientResult result) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onProgressUpdate(String progressMessage) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onMessage(String message){
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}</code>
     * <br/><code>&emsp;&emsp;&emsp;&emsp;&emsp;    , newIntent
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;    , syncOption);
     * <br/>}
     *
     * @param context     The <code>Context</code> to use (normally {@link Activity#this this})
     * @param handler   The {@link ISmartcardClientEventHandler} which will receive the result
     * @param newIntent The <code>Intent</code> to process
     * @param syncOption The operation type (determined by optional parameter).
     * @see ISmartcardClientEventHandler
     */
    public static void readCard(Context context, ISmartcardClientEventHandler handler, Intent newIntent, enumSyncOption syncOption) {
        Timber.tag("READ-NFC").d("SDK Read request received from client.");
        // Every task method below follows this pattern: when not initialised, the error is posted
        // asynchronously to the main thread and no task is built.
        if (!isInitialised()) {
            notifyNotInitialised(handler);
            return;
        }

        CardReadTask task = new CardReadTask(context,
                handler,
                apiKey,
                syncOption,
                createManagementService(context),
                createRealmManager(),
                configOptions);

        task.onNfcIntent(newIntent);
    }

    /**
     * Reads a card from a QR code value and posts the results to the event handler.
     *
     * <p><b>Usage:</b></p>
     * <code>
     * ReadCardByQRCodeTaskParams rcbqtp = new ReadCardByQRCodeTaskParams("{Code from Barcode Scanner}");
     * <br/>SmartcardClient.readCardByQRCode(
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;this,
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;new ISmartcardClientEventHandler() {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onPostExecute(SmartcardClientResult result) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onProgressUpdate(String progressMessage) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onMessage(String message){
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;    , rcbqtp);</code>
     *
     * @param context  The Context to use (normally {@link Activity#this this})
     * @param handler  The {@link ISmartcardClientEventHandler} which will receive the result
     * @param readCardByQRCodeTaskParams  The input to the handler
     * @see ISmartcardClientEventHandler
     * @see SmartcardClientResult
     */
    public static void readCardByQRCode(Context context, ISmartcardClientEventHandler handler, ReadCardByQRCodeTaskParams readCardByQRCodeTaskParams) {
        if (!isInitialised()) {
            notifyNotInitialised(handler);
            return;
        }

        QRCodeCardReadTask task = new QRCodeCardReadTask(context,
                apiKey,
                handler,
                readCardByQRCodeTaskParams,
                configOptions,
                createRealmManager(),
                createVircardaService(context),
                createManagementService(context));
        task.start();
    }

    /**
     * Gets a configured {@link SchemeInfo} object for the given scheme id
     *
     * @param schemeId String of the Scheme Id to search
     * @return {@link SchemeInfo} object
     * @see SchemeInfo
     */
    public static SchemeInfo getScheme(String schemeId) {
        // Synchronous: reads the realm on the caller's thread and returns null rather than posting
        // an error when not initialised.
        if (!isInitialised())
            return null;

        return createRealmManager().getSchemeInfo(schemeId, false);
    }

    /**
     * Gets a static data structure containing all currently configured schemes and integrations.
     *
     * @return {@link SDKSchemeList} object containing all available schemes and integrations
     * @see SDKSchemeList
     */
    public static SDKSchemeList getSchemeList() {
        if (!isInitialised())
            return null;

        SDKSchemeList result = new SDKSchemeList();

        IRealmManager realmManager = createRealmManager();
        SyncStatusDTO schemeSyncStatus = realmManager.getSyncStatus(Constants.SCHEME_LIST_SYNC_STATUS_ID);

        // With no sync record for the scheme list the result is returned empty, without counts or
        // lists, even if image data exists.
        if (schemeSyncStatus == null)
            return result;

        SyncStatusDTO imageLibSyncStatus = realmManager.getSyncStatus(Constants.BASE_RENDER_IMAGES_SYNC_STATUS_ID);

        result.setLastSyncAttemptDateLocal(schemeSyncStatus.lastSyncAttemptDate);

        // A failed scheme sync takes precedence; the image library error is reported only when the
        // scheme sync succeeded.
        if (!schemeSyncStatus.lastSyncSuccess)
            result.setLastSyncErrorCode(schemeSyncStatus.lastSyncErrorCode);
        else if (imageLibSyncStatus != null && !imageLibSyncStatus.lastSyncSuccess)
            result.setLastSyncErrorCode(imageLibSyncStatus.lastSyncErrorCode);

        result.setImageLibraryCount(realmManager.getRenderImageCount());
        result.setSchemeInfoList(realmManager.getSchemeInfoList(false));
        result.setIntegrationInfoList(realmManager.getIntegrationInfoList());

        return result;
    }

    /**
     * Validates the current card presented to the device and posts the results to the event handler.
     *
     * <p><b>Usage:</b></p>
     * <code>
     * public void onNewIntent(Intent newIntent) {
     * <br/>&emsp;&emsp;&emsp;SmartcardClient.validateCard(
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;    this,
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;new ISmartcardClientEventHandler() {
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onPostExecute(SmartcardClientResult result) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onProgressUpdate(String progressMessage) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onMessage(String message){
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}</code>
     * <br/><code>&emsp;&emsp;&emsp;&emsp;&emsp;    , ntent);
     * <br/><code>}
     *
     * @param context   The <code>Context</code> to use (normally {@link Activity#this this})
     * @param handler   The ISmartcardClientEventhandler that receives the result, progress updates and status change events
     * @param newIntent The <code>Intent</code> to process
     * @see ISmartcardClientEventHandler
     */
    public static void validateCard(Context context, ISmartcardClientEventHandler handler, Intent newIntent) {
        if (!isInitialised()) {
            notifyNotInitialised(handler);
            return;
        }

        CardValidateTask task = new CardValidateTask(context,
                handler,
                apiKey,
                createRealmManager(),
                configOptions);
        task.handleIntent(newIntent);
    }

    /**
     * Renders a smartcard result (imported card) into a visual representation
     *
     * <p><b>Usage:</b></p>
     * <code>
     * public void onNewIntent(Intent newIntent) {
     * <br/>&emsp;&emsp;&emsp;SmartcardClient.renderCard(
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;    this,
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;new ISmartcardClientEventHandler() {
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onPostExecute(SmartcardClientResult result) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here containing logic to store/display the card's bitmap contents.
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onProgressUpdate(String progressMessage) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onMessage(String message){
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}</code>
     * <br/><code>&emsp;&emsp;&emsp;&emsp;&emsp;    , ntent);
     * <br/><code>}
     *
     * @param context           The <code>Context</code> to use (normally {@link Activity#this this})
     * @param handler           The {@link ISmartcardClientEventHandler} implementation
     * @param renderCardTaskParams The SmartcardResult to use as the basis for the output bitmap
     * @see RenderCardTaskParams
     */
    public static void renderCard(Context context, ISmartcardClientEventHandler handler, RenderCardTaskParams renderCardTaskParams) {
        if (!isInitialised()) {
            notifyNotInitialised(handler);
            return;
        }

        CardRenderTask task = new CardRenderTask(context,
                handler,
                configOptions,
                createRealmManager());

        task.startRender(renderCardTaskParams);
    }

    /**
     * Runs an ad-hoc card search using the parameters defined in the {@link CardSearchTaskParams} object
     *
     * @param context          The <code>Context</code> to use (normally {@link Activity#this this})
     * @param handler          The {@link ISmartcardClientEventHandler} implementation
     * @param cardSearchTaskParams The search parameters
     * @see CardSearchTaskParams
     */
    public static void cardSearch(Context context, @NotNull ISmartcardClientEventHandler handler, @NotNull CardSearchTaskParams cardSearchTaskParams) {
        if (!isInitialised()) {
            notifyNotInitialised(handler);
            return;
        }

        // Only the management service needs the context here.
        CardSearchTask task = new CardSearchTask(handler,
                createManagementService(context),
                configOptions);

        task.search(cardSearchTaskParams);
    }

    /**
     * Runs an ad-hoc search against an integrations database using the parameters defined in the {@link IntegrationSearchTaskParams} object
     *
     * @param context                    The <code>Context</code> to use (normally {@link Activity#this this})
     * @param handler                    The {@link ISmartcardClientEventHandler} implementation
     * @param integrationSearchTaskParams The search parameters
     * @see IntegrationSearchTaskParams
     */
    public static void integrationSearch(Context context, @NotNull ISmartcardClientEventHandler handler, @NotNull IntegrationSearchTaskParams integrationSearchTaskParams) {
        if (!isInitialised()) {
            notifyNotInitialised(handler);
            return;
        }

        CitbSearchTask task = new CitbSearchTask(handler,
                createManagementService(context),
                configOptions);

        task.startSearch(integrationSearchTaskParams);
    }

    /**
     * Package-private so tasks can reuse it. Single.just is only a way to change threads: the
     * emitted value is ignored and the captured handler receives the error on the main thread,
     * never synchronously. Nothing is kept to dispose the subscription.
     */
    static void notifyNotInitialised(ISmartcardClientEventHandler handler) {
        if (handler == null)
            return;

        Single<ISmartcardClientEventHandler> single = Single.just(handler);
        single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<ISmartcardClientEventHandler>() {
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                    }

                    @Override
                    public void onSuccess(@io.reactivex.annotations.NonNull ISmartcardClientEventHandler iSmartcardClientEventHandler) {
                        handler.onPostExecute(new SmartcardClientResult<>(new SmartcardClientError(enumSmartcardClientErrorType.SDK_NOT_INITIALISED, null), null));
                    }

                    // Single.just does not signal errors, so nothing arrives here.
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                    }
                });
    }

    /**
     * Updates the current set of scheme configurations held by the SDK with the latest from the server(s)
     *
     * <p><b>Usage:</b></p>
     * <code>
     * public void onNewIntent(Intent newIntent) {
     * <br/>&emsp;&emsp;&emsp;SmartcardClient.updateSchemeConfig(
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;    this,
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;new ISmartcardClientEventHandler() {
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onPostExecute(SmartcardClientResult result) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onProgressUpdate(String progressMessage) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onMessage(String message){
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}</code>
     * <br/><code>&emsp;&emsp;&emsp;&emsp;&emsp;    , ntent);
     * <br/><code>}
     *
     * @param context   The <code>Context</code> to use (normally {@link Activity#this this})
     * @param handler   The {@link ISmartcardClientEventHandler} implementation
     */
    public static void updateSchemeConfig(Context context, ISmartcardClientEventHandler handler) {
        if (!isInitialised()) {
            notifyNotInitialised(handler);
            return;
        }

        SchemeUpdateTask task = new SchemeUpdateTask(context,
                handler,
                createManagementService(context),
                configOptions,
                createRealmManager(),
                createVircardaService(context));

        task.updateSchemes();
    }

    /**
     * Takes the data from a previous import operation and
     * performs various processing operations to return
     * a validated dataset and associated template data.
     *
     * <p><b>Usage:</b></p>
     * <code>
     * ValidateCardTaskResult validateCardInput = new ValidateCardTaskResult(smartcardResult);</code>
     * <br/><code>SmartcardClient.getValidatedCardData(
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;    this,
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;new ISmartcardClientEventHandler() {
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onPostExecute(SmartcardClientResult result) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onProgressUpdate(String progressMessage) {
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;@Override
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;public void onMessage(String message){
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;// code here
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}
     * <br/>&emsp;&emsp;&emsp;&emsp;&emsp;&emsp;}</code>
     * <br/><code>&emsp;&emsp;&emsp;&emsp;&emsp;    , validateCardInput);
     *
     *
     * @param context   The <code>Context</code> to use (normally {@link Activity#this this})
     * @param handler   The {@link ISmartcardClientEventHandler} implementation
     * @param validateCardTaskParams The input for this handler
     * @see ValidateCardTaskResult
     */
    public static void getValidatedCardData(Context context, @NotNull ISmartcardClientEventHandler handler, @NotNull ValidateCardTaskResult validateCardTaskParams) {
        if (!isInitialised()) {
            notifyNotInitialised(handler);
            return;
        }

        GetValidatedCardDataTask task = new GetValidatedCardDataTask(handler,
                createManagementService(context),
                configOptions,
                createRealmManager());

        task.validate(validateCardTaskParams);
    }

    /**
     * Builds a new configuration and manager on every call, so each caller opens its own instance.
     * The file name is fixed but the encryption key comes from the current apiKey, so the same
     * file is opened with whatever key the last init set. Realm needs a 64-byte key, which
     * deriveKey builds.
     */
    @NonNull
    private static IRealmManager createRealmManager() {
        RealmConfiguration config = new RealmConfiguration
                .Builder()
                .name("sdk.config.realm")
                .modules(new SDKRealmModule())
                .encryptionKey(KeyStoreHelper.deriveKey(apiKey))
                .schemaVersion(0L)
                .build();

        IRealmManager realmManager = new RealmManager(config);
        realmManager.init();
        return realmManager;
    }

    /**
     * Opens the realm to read the application id; before an SDK config has been stored the service
     * gets a null id.
     */
    @NonNull
    private static IManagementService createManagementService(Context context) {
        SDKConfigDTO sdkConfigDTO = createRealmManager().getSDKConfig();
        String applicationId = sdkConfigDTO != null ? sdkConfigDTO.applicationId : null;
        return new ManagementService(managementEndpoint, context, applicationId);
    }
}
