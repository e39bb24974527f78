/*
 * Fetches server-validated data for a previously validated card on an RxJava IO thread and reports
 * the outcome on the Android main thread. validate stamps startTime. The service response then
 * goes to handleResponse, and exceptions to handleError. handleResponse maps failing HTTP codes to
 * error types and checks that any returned card's scheme has a configuration from the realm
 * manager. It then delivers the data together with the card-sync flag. Delivery and status-error
 * paths log elapsed milliseconds since startTime.
 */
package uk.co.ixtetix.android.smartcard.sdk

import android.annotation.SuppressLint
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.co.ixtetix.android.smartcard.sdk.client.GetValidatedCardDataTaskResult
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult
import uk.co.ixtetix.android.smartcard.sdk.common.CardData
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetValidatedCardDataResponse

internal class GetValidatedCardDataTask

    (clientDelegate: ISmartcardClientEventHandler<GetValidatedCardDataTaskResult>,
     private val managementService: IManagementService,
     options: HashMap<String, String>?,
     realmManager: IRealmManager)
    : ResultDispatcher<GetValidatedCardDataTaskResult>(clientDelegate, options) {

    // Held as nullable; if null, getSchemeConfig is skipped, schemeConfig is null, and any
    // returned card is reported as READ_CARD_UNKNOWN_SCHEME.
    private val realmManager: IRealmManager? = realmManager

    // Set at the start of each validate call and used as the base for the elapsed-time messages.
    private var startTime: Long = 0

    private fun fetchValidatedCardData(result: ValidateCardTaskResult): GetValidatedCardDataResponse {
        return this.managementService.getValidatedCardData(result)
    }

    // The Disposable from subscribe is discarded, so the request cannot be cancelled from here.
    @SuppressLint("CheckResult")
    fun validate(validateCardTaskResult: ValidateCardTaskResult) {
        startTime = System.currentTimeMillis()

        // The service call runs on the IO pool via subscribeOn; observeOn delivers both the
        // response and error callbacks on the main thread.
        Single.fromCallable { fetchValidatedCardData(validateCardTaskResult) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::handleResponse, this::handleError)
    }

    // Any exception from the service call becomes INTERNAL_ERROR with the throwable passed as
    // cause.
    private fun handleError(e: Throwable) {
        e.printStackTrace()

        reportProgress("Exception thrown while getting card data.")
        onMessage(Helpers.getExceptionDetails(e))

        postErrorWithCause(null, enumSmartcardClientErrorType.INTERNAL_ERROR, "Unexpected error occurred while getting card data from the server.", e)
    }

    private fun handleResponse(response: GetValidatedCardDataResponse) {
        if (!response.isHTTPSuccess) {
            // Unlisted codes fall to else as SERVER_ERROR with the code and trimmed body in the
            // message; 406 uses the trimmed body as the message.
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

        val cardData = response.data

        // The scheme check applies only when data is present, and a missing configuration ends
        // handling before any delivery.
        if(cardData != null) {
            val schemeConfig = realmManager?.getSchemeConfig(cardData.scheme.identifier)
            if(schemeConfig == null) {
                reportError("The scheme for this card is not recognised.",
                    enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME
                )
                return
            }
        }

        // With data null and no sync required the result is SERVER_ERROR; with data null and sync
        // required, null data is delivered with true; with known-scheme data, it is delivered with
        // whatever sync flag the response carries.
        if (cardData == null && !response.isCardSyncRequired) {
            reportError("Server was unable to supply card data. Error cause was unspecified.", enumSmartcardClientErrorType.SERVER_ERROR)
        }
        else {
            deliverResult(cardData, response.isCardSyncRequired)
        }

    }

    private fun deliverResult(data: CardData?, isCardSyncRequired: Boolean) {
        val result = GetValidatedCardDataTaskResult(data, isCardSyncRequired)
        // Elapsed wall-clock milliseconds, e.g. started at 2000 and finished at 2600 logs 600.
        onMessage(String.format("Get data from server took: %d", System.currentTimeMillis() - startTime))
        postResult(result)
    }

    private fun reportError(message: String?, smartcardClientError: enumSmartcardClientErrorType) {
        onMessage(String.format("Get data from server took: %d", System.currentTimeMillis() - startTime))
        postErrorType(smartcardClientError, message)
    }

}
