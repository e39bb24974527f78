/*
 * Runs one integration search for the "citb-ctr" identifier through the management service and
 * reports the outcome to the client delegate through the inherited ResultDispatcher methods.
 * startSearch records a start time, runs the blocking query on an IO thread and delivers either
 * the response or any thrown error on the Android main thread. handleResponse turns HTTP failures
 * and a missing result into typed errors, or takes the first CITB data block, encodes it as Base64
 * and reports it as success. Both the success path and reportError log the milliseconds elapsed
 * since searchStartTime.
 */
package uk.co.ixtetix.android.smartcard.sdk

import android.annotation.SuppressLint

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskResult
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService
import uk.co.ixtetix.android.smartcard.sdk.models.response.IntegrationSearchResponse

internal class CitbSearchTask(
    clientDelegate: ISmartcardClientEventHandler<IntegrationSearchTaskResult>,
    private val managementService: IManagementService,
    options: HashMap<String, String>?
) : ResultDispatcher<IntegrationSearchTaskResult>(clientDelegate, options) {

    /**
     * Set by startSearch and read by reportSuccess and reportError to log the elapsed time; a
     * second startSearch on the same instance overwrites it.
     */
    private var searchStartTime : Long = 0

    /**
     * Blocking call, so it runs only inside the Single built in startSearch, where anything it
     * throws is routed to handleException instead of the caller.
     */
    private fun queryCitb(searchTaskParams: IntegrationSearchTaskParams): IntegrationSearchResponse {
        return  managementService.integrationSearch(searchTaskParams, "citb-ctr")
    }

    private fun reportSuccess(result: String) {
        val callResult = IntegrationSearchTaskResult(result)
        onMessage("CITB search took: %d".format(System.currentTimeMillis() - searchStartTime))
        postResult(callResult)
    }

    @SuppressLint("CheckResult")
    fun startSearch(searchTaskParams: IntegrationSearchTaskParams) {
        searchStartTime = System.currentTimeMillis()
        // The returned Disposable is discarded, so nothing here can cancel the search once it
        // starts.
        Single.fromCallable { queryCitb(searchTaskParams) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::handleResponse,
                this::handleException
            )
    }

    /**
     * Receives errors raised while querying and posts INTERNAL_ERROR with the cause attached.
     * Unlike reportError, it does not log the elapsed time.
     */
    private fun handleException(e: Throwable) {
        e.printStackTrace()
        reportProgress("Exception thrown while getting card data.")
        onMessage(Helpers.getExceptionDetails(e))
        postErrorWithCause(
            null,
            enumSmartcardClientErrorType.INTERNAL_ERROR,
            "Unexpected error occurred while getting card data from the server.",
            e
        )
    }

    /**
     * Runs on the main thread. The checks are ordered: a non-success HTTP status decides the
     * outcome regardless of the body, then a null searchResult, and only then are the integrations
     * scanned.
     */
    private fun handleResponse(response: IntegrationSearchResponse) {
        // Check for HTTP errors
        if (!response.isHTTPSuccess) {
            when (response.httpCode) {
                400 -> reportError("API version not specified.", enumSmartcardClientErrorType.SERVER_ERROR)
                401,
                403 -> reportError("Access was denied.", enumSmartcardClientErrorType.UNAUTHORISED)
                // For 406 the trimmed raw response body itself becomes the error message, typed as
                // an unknown card.
                406 -> {
                    val message: String = response.getRawHttpResponseTrimmed()
                    reportError(message, enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD)
                }
                422 -> reportError("Validation failed.", enumSmartcardClientErrorType.SERVER_ERROR)
                500 -> reportError("An error occurred while processing the request.", enumSmartcardClientErrorType.SERVER_ERROR)
                502 -> reportError("Cannot retrieve card data from upstream data source.", enumSmartcardClientErrorType.SERVER_ERROR)
                else -> {
                    // Any other status, for example 404, puts the code and the trimmed body into
                    // the message and is typed SERVER_ERROR.
                    val message = "An error occurred while processing the request " +
                            "[http:" + response.httpCode + "] - " +
                            response.getRawHttpResponseTrimmed() + ")]."
                    reportError(message, enumSmartcardClientErrorType.SERVER_ERROR)
                }
            }
        } else if (response.searchResult == null) {
            reportError("No card data available.", enumSmartcardClientErrorType.INTERNAL_ERROR)
        } else {
            try {
                // Stays empty when no integration matches, and success is still reported with that
                // empty value.
                var citbData = ""
                for (integration in response.searchResult.integrations) {
                    // Only the first integration whose identifier is "citb-ctr" and that has at
                    // least one block counts, and only its first block is encoded; later matches
                    // are ignored.
                    if (integration.identifier == "citb-ctr" && integration.dataBlocks.size > 0) {
                        citbData = ByteUtils.byteArrayToBase64(integration.dataBlocks[0].data)
                        break
                    }
                }

                reportSuccess(citbData)

            }catch (e : Exception) {
                // Any exception from scanning, encoding or reporting success becomes an
                // INTERNAL_ERROR carrying the exception message.
                reportError("Failure processing CITB results: %s".format(e.message), enumSmartcardClientErrorType.INTERNAL_ERROR)
            }
        }
    }

    private fun reportError(
        message: String,
        errorType: enumSmartcardClientErrorType
    ) {
        onMessage("CITB Search took: %d".format(System.currentTimeMillis() - searchStartTime))
        postErrorType(
            errorType,
            message
        )
    }

}
