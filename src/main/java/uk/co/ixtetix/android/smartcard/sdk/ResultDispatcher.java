/*
 * Delivers a task's outcome to the client's event handler on the Android main thread. A subclass
 * such as StatusTask passes the handler and option map to the constructor, which reads the debug
 * and verbose flags once. The subclass then calls one of the post methods from any thread; each
 * builds a SmartcardClientError where needed and hands the result and error to postToMainThread,
 * which wraps them in a SmartcardClientResult and queues it on the main looper. Progress text
 * takes the same route to onProgressUpdate. With a null handler nothing is delivered.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientError;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx;

class ResultDispatcher<T> {

    private ISmartcardClientEventHandler handler;
    private boolean verboseProgress;
    boolean debugMode;
    /**
     * Kept as passed in, so later changes the caller makes to the same map are seen by
     * getBooleanOption.
     */
    HashMap<String, String> options;

    public ResultDispatcher(ISmartcardClientEventHandler handler, HashMap<String, String> options) {
        this.handler = handler;
        this.options = options;
        readOptions(options);
    }

    /**
     * Only the exact value "true" yields true. A present key with any other value yields false
     * rather than the default, and a missing key, a null key or a null map yields the default.
     */
    public boolean getBooleanOption(String key, boolean defaultValue) {
        if (key != null && options != null && options.containsKey(key))
            return options.get(key).equals("true");

        return defaultValue;
    }

    void reportProgress(String update) {
        if (handler != null && update != null) {
            // A new Handler on the main looper each time. Posts run in the order they are queued,
            // so progress updates keep their order relative to results posted the same way.
            new Handler(Looper.getMainLooper()).post(() -> handler.onProgressUpdate(update));
        }
    }

    /**
     * Does nothing here; a subclass can override it.
     */
    void onMessage(String message) {}

    /**
     * Both flags stay false unless the option value is exactly "true"; a null map leaves both
     * false.
     */
    private void readOptions(HashMap<String, String> options) {
        if (options == null)
            return;

        if (options.containsKey("debug-mode") &&
                options.get("debug-mode").equals("true")) {
            debugMode = true;
        }

        if (options.containsKey("verbose-progress") &&
                options.get("verbose-progress").equals("true")) {
            verboseProgress = true;
        }
    }

    void postResult(T result) {
        postToMainThread(result, null);
    }

    void postError(T result, String message, Throwable cause) {
        // Always reports INTERNAL_ERROR and keeps the throwable as the exception's cause.
        postErrorWithCause(result, enumSmartcardClientErrorType.INTERNAL_ERROR, message, cause);
    }

    void postException(SmartcardExceptionEx e, T result) {
        postToMainThread(result, new SmartcardClientError(e.getSmartcardClientErrorType(), new SmartcardClientException(e.getMessage(), e.getCause())));
    }

    /**
     * Posts an error with no result; a null type falls back to INTERNAL_ERROR.
     */
    void postErrorType(enumSmartcardClientErrorType errorType, String message) {
        if (errorType == null)
            errorType = enumSmartcardClientErrorType.INTERNAL_ERROR;

        SmartcardClientException smartcardClientException = new SmartcardClientException(message);
        postToMainThread(null, new SmartcardClientError(errorType, smartcardClientException));
    }

    void postErrorWithType(T result, String message, enumSmartcardClientErrorType errorType, String developerMessage) {
        if (errorType == null)
            errorType = enumSmartcardClientErrorType.INTERNAL_ERROR;

        // With debugMode on and no developer message, the plain message is shown either way.
        if (developerMessage == null)
            developerMessage = message;

        // Debug mode exposes the developer message instead of the plain one
        SmartcardClientException smartcardClientException = new SmartcardClientException(debugMode ? developerMessage : message);
        postToMainThread(result, new SmartcardClientError(errorType, smartcardClientException));
    }

    void postErrorWithCause(T result, enumSmartcardClientErrorType errorType, String message, Throwable cause) {
        if (errorType == null)
            errorType = enumSmartcardClientErrorType.INTERNAL_ERROR;

        SmartcardClientException smartcardClientException = new SmartcardClientException(message, cause);
        postToMainThread(result, new SmartcardClientError(errorType, smartcardClientException));
    }

    /**
     * Behaves the same as postErrorWithCause, with the result moved to the last argument.
     */
    void postErrorWithCauseLast(enumSmartcardClientErrorType errorType, String message, Throwable cause, T result) {
        if (errorType == null)
            errorType = enumSmartcardClientErrorType.INTERNAL_ERROR;

        SmartcardClientException smartcardClientException = new SmartcardClientException(message, cause);
        postToMainThread(result, new SmartcardClientError(errorType, smartcardClientException));
    }

    /**
     * The SmartcardClientResult is built inside the runnable, so it is created on the main thread
     * from the result and error captured at posting time.
     */
    private void postToMainThread(T result, SmartcardClientError error) {
        if (handler == null)
            return;

        Runnable r = () -> {
            SmartcardClientResult scResult = new SmartcardClientResult<>(error, result);
            handler.onPostExecute(scResult);
        };

        new Handler(Looper.getMainLooper()).post(r);
    }
}
