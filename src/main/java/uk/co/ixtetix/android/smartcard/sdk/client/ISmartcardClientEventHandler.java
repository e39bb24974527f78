package uk.co.ixtetix.android.smartcard.sdk.client;

/**
 * Receives a task's progress and its result, both on the main thread.
 */
public interface ISmartcardClientEventHandler<T> {

    void onPostExecute(SmartcardClientResult<T> result);

    void onProgressUpdate(String progressMessage);

    default void onMessage(String message) {
    }
}
