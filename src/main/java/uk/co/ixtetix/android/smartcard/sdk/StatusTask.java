/*
 * Reports whether the SDK is initialised, together with how reachable its two backend services
 * are. checkConnections first checks the device's connectivity and, if the device is offline,
 * posts OFFLINE at once without any network call. Otherwise it calls hello on the management and
 * vircarda services off the main thread, folds both HTTP outcomes into one SDKStatus and posts it.
 * An exception thrown by either call is posted as INTERNAL_ERROR instead. All output goes through
 * ResultDispatcher, so the handler receives it on the main thread.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.SDKStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;

class StatusTask extends ResultDispatcher<GetStatusTaskResult> {

    private final String simpleName = getClass().getSimpleName();
    private Context context;
    private IVircardaService vircardaService;
    private IManagementService managementService;

    public StatusTask(Context context,
                      ISmartcardClientEventHandler handler,
                      IVircardaService vircardaService,
                      IManagementService managementService,
                      HashMap<String, String> configOptions) {
        // The options reach ResultDispatcher, which reads the debug and verbose flags from them.
        super(handler, configOptions);
        this.context = context;
        this.vircardaService = vircardaService;
        this.managementService = managementService;
    }

    /**
     * isInitialised is captured by the lambdas and copied into every SDKStatus, including OFFLINE.
     * The Disposable returned by subscribe is not kept, which the lint suppression covers.
     */
    @SuppressLint("CheckResult")
    public void checkConnections(final boolean isInitialised) {
        if (Helpers.isOffline(context)) {
            postResult(new GetStatusTaskResult(new SDKStatus(isInitialised, enumConnectionStatus.OFFLINE)));
            return;
        }

        // zip subscribes the two callables in order on the single io thread chosen by subscribeOn,
        // so the management hello runs to completion before the vircarda hello starts.
        Single.zip(Single.fromCallable(() -> managementService.hello()),
                Single.fromCallable(() -> vircardaService.hello()),
                (managementHelloResponse, vircardaHelloResponse) -> {
                    // Both succeeding gives GOOD. Only vircarda succeeding gives
                    // NO_ONLINE_PHYSICAL, only management succeeding gives NO_ONLINE_VIRTUAL, and
                    // neither gives UNAVAILABLE.
                    if (managementHelloResponse.isHTTPSuccess() && vircardaHelloResponse.isHTTPSuccess()) {
                        return new SDKStatus(isInitialised, enumConnectionStatus.GOOD);
                    } else if (!managementHelloResponse.isHTTPSuccess() && vircardaHelloResponse.isHTTPSuccess()) {
                        return new SDKStatus(isInitialised, enumConnectionStatus.NO_ONLINE_PHYSICAL);
                    } else if (managementHelloResponse.isHTTPSuccess() && !vircardaHelloResponse.isHTTPSuccess()) {
                        return new SDKStatus(isInitialised, enumConnectionStatus.NO_ONLINE_VIRTUAL);
                    } else {
                        return new SDKStatus(isInitialised, enumConnectionStatus.UNAVAILABLE);
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(this::postStatus,this::onCheckError);
    }

    private void onCheckError(Throwable throwable) {
        // The result is null because no status could be built; the throwable is kept as the
        // exception's cause.
        postErrorWithCause(null, enumSmartcardClientErrorType.INTERNAL_ERROR, "Exception thrown checking server connections. See inner exception.", throwable);
    }

    private void postStatus(SDKStatus status) {
        postResult(new GetStatusTaskResult(status));
    }
}
