/*
 * Runs a card search against the management service on an RxJava IO thread and reports the outcome
 * on the Android main thread. search records a start time. The callable's response then flows into
 * handleResponse, and any thrown exception into handleError. handleResponse maps failing HTTP
 * codes to error types and messages, rejects a missing result list, and otherwise delivers the
 * list. The delivery and status-error paths log elapsed milliseconds since startTime, so search
 * sets the timing base for them.
 */
package uk.co.ixtetix.android.smartcard.sdk

import android.annotation.SuppressLint
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskParams
import uk.co.ixtetix.android.smartcard.sdk.client.CardSearchTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler
import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService
import uk.co.ixtetix.android.smartcard.sdk.models.response.CardSearchResponse

internal class CardSearchTask

    (clientDelegate: ISmartcardClientEventHandler<CardSearchTaskResult>,
     private val managementService: IManagementService,
     options: HashMap<String, String>?)
    : ResultDispatcher<CardSearchTaskResult>(clientDelegate, options) {

    // Set at the start of each search and read when timing is logged; a second search started
    // before the first completes moves the base for both.
    private var startTime: Long = 0

    private fun performCardSearch(params: CardSearchTaskParams): CardSearchResponse {
         return this.managementService.cardSearch(params)
    }

    // The Disposable returned by subscribe is discarded, so the search cannot be cancelled from
    // here.
    @SuppressLint("CheckResult")
    fun search(searchTaskParams: CardSearchTaskParams) {
        startTime = System.currentTimeMillis()

        // fromCallable defers the service call until subscription; subscribeOn runs it on the IO
        // pool, and observeOn moves both callbacks to the main thread.
        Single.fromCallable { performCardSearch(searchTaskParams) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::handleResponse, this::handleError)
    }

    // Receives any exception thrown by the service call and reports it as INTERNAL_ERROR with the
    // exception attached as cause.
    private fun handleError(e: Throwable) {
        e.printStackTrace()

        reportProgress("Exception thrown while getting card data.")
        onMessage(Helpers.getExceptionDetails(e))

        postErrorWithCause(null, enumSmartcardClientErrorType.INTERNAL_ERROR, "Unexpected error occurred while getting card data from the server.", e)
    }

    private fun handleResponse(response: CardSearchResponse) {
        if (!response.isHTTPSuccess) {
            // Unlisted codes, e.g. 404, fall to else, which embeds the code and trimmed raw body
            // in a SERVER_ERROR message; for 406 the trimmed body itself is the message.
            when (response.httpCode) {
                // Bad Request - server_error
                400 -> reportError("API version not specified.", enumSmartcardClientErrorType.SERVER_ERROR)
                // Unauthorised / Forbidden - unauthorised
                401, 403 -> reportError("Access was denied.", enumSmartcardClientErrorType.UNAUTHORISED)
                // Not Acceptable - Unrecognised Card - READ_CARD_UNKNOWN_CARD
                406 -> reportError(response.rawHttpResponseTrimmed!!, enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD)
                // Validation failed - server_error
                422 -> reportError("Validation failed.", enumSmartcardClientErrorType.SERVER_ERROR)
                // Internal Server Error - server_error
                500 -> reportError("An error occurred while processing the request.", enumSmartcardClientErrorType.SERVER_ERROR)
                // Bad Gateway - server_error - could not contact upstream source
                502 -> reportError("Cannot retrieve card data from upstream data source.", enumSmartcardClientErrorType.SERVER_ERROR)

                else -> reportError("An error occurred while processing the request [http:" + response.httpCode + "] - " + response.rawHttpResponseTrimmed + ")].", enumSmartcardClientErrorType.SERVER_ERROR)
            }
            return
        }

        // A success status with no list is an INTERNAL_ERROR; an empty but non-null list is still
        // delivered.
        if (response.resultList == null) {
            reportError("No card data available.", enumSmartcardClientErrorType.INTERNAL_ERROR)
            return
        }

        deliverResults(response.resultList)
    }

    private fun deliverResults(list: List<CardData>?) {
        val result = CardSearchTaskResult(list as MutableList<CardData>)
        // Wall-clock milliseconds since startTime, e.g. started at 1000 and delivered at 1350 logs
        // 350.
        onMessage(String.format("Card search took: %d", System.currentTimeMillis() - startTime))
        postResult(result)
    }

    private fun reportError(message: String?, smartcardClientError: enumSmartcardClientErrorType) {
        onMessage(String.format("Card Search took: %d", System.currentTimeMillis() - startTime))
        postErrorType(smartcardClientError, message)
    }

}
