/*
 * Validates a card presented over NFC: it opens an ISO-DEP link from the NFC intent, reads the
 * card's AID and CPLC, finds the matching scheme in local storage by AID and runs that scheme's
 * validate script, then posts the CPLC, AID and script output. handleIntent prepares the
 * SmartcardHandler and scheduleValidation runs validateCard on the io scheduler. Errors from that
 * chain go to handleError, which closes the handler and maps the exception type to an error
 * category. Each of the four terminal methods logs the elapsed read time from startTime before
 * posting.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import androidx.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import kotlin.Unit;

import timber.log.Timber;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardHandlerException;
import uk.co.ixtetix.android.smartcard.sdk.global.Constants;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.nfc.SmartcardHandler;

@SuppressLint("DefaultLocale")
@SuppressWarnings("CheckResult")
class CardValidateTask extends ResultDispatcher<ValidateCardTaskResult> {
	private final String tag;
	private long startTime;
	private String apiKey;

	Context context;
	private SmartcardHandler smartcardHandler;
	private final IRealmManager realmManager;

	public CardValidateTask(Context context,
							@NonNull ISmartcardClientEventHandler clientEventHandler,
							String apiKey, IRealmManager realmManager,
							HashMap<String, String> options){
		super(clientEventHandler, options);

		tag = "SCSDK_" + getClass().getSimpleName();
		this.context = context;
		this.realmManager = realmManager;
		this.apiKey = apiKey;
	}

	private IsoDep isoDep;
	/**
	 * A null intent leaves isoDep unchanged, so a tag attached by an earlier call is used again;
	 * with none, the task fails with READ_CARD_ERROR.
	 */
	public void handleIntent(Intent intent){
		if(intent != null) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			isoDep = tag == null ? null : IsoDep.get(tag);
		}

		if(isoDep == null){
			failWithMessage("Unable to attach to the NFC intent", enumSmartcardClientErrorType.READ_CARD_ERROR);
			return;
		}

		// startTime is set here so the elapsed times in later messages count from the moment the
		// card is attached.
		startTime = System.currentTimeMillis();

		this.smartcardHandler = new SmartcardHandler(isoDep);

		scheduleValidation();
	}

	@SuppressLint("CheckResult")
	private void scheduleValidation() {
		Single.fromCallable(this::validateCard)
				.subscribeOn(Schedulers.io())
				.subscribe(this::reportResult, this::handleError);
	}

	@SuppressLint("DefaultLocale")
	private ValidateCardTaskResult validateCard() throws SmartcardExceptionEx, SmartcardHandlerException {
		// First connect to the card.
		reportProgress("Validating the card...");
		onMessage(String.format("Connecting: %d", System.currentTimeMillis() - startTime));
		// Steps run in a fixed order: the connection must be open before the AID and CPLC reads,
		// and the AID is needed to pick the scheme whose script is run.
		smartcardHandler.connect();

		// Read the AID so we can load the scheme script definition.
		onMessage(String.format("Get AID: %d", System.currentTimeMillis() - startTime));
		// The progress callback is a Kotlin function type, so the lambda must return Unit.INSTANCE
		// after forwarding the text to reportProgress.
		byte[] aid = NFCScriptHandler.getCardAID(smartcardHandler, realmManager, s -> {
			reportProgress(s);
			return Unit.INSTANCE;
		});

		// A null or empty AID or CPLC is thrown as READ_CARD_UNKNOWN_CARD, which handleError
		// passes on with that type.
		if ((aid == null) || (aid.length == 0))
			throw new SmartcardExceptionEx("AID was blank or null.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD);

		// Read the CPLC.
		onMessage(String.format("Get CPLC: %d", System.currentTimeMillis() - startTime));
		byte[] cplc = this.smartcardHandler.getCPLC();

		if ((cplc == null) || (cplc.length == 0))
			throw new SmartcardExceptionEx("CPLC was blank or null.", enumSmartcardClientErrorType.READ_CARD_UNKNOWN_CARD);

		onMessage("Identifying scheme from local cache...");
		// Only the AID is used for the lookup; a null result means no stored scheme matches and is
		// thrown as READ_CARD_UNKNOWN_SCHEME.
		SchemeConfigDTO schemeConfig = this.realmManager.getSchemeConfigPhysicalReadMetaDataByAID(aid);

		if(schemeConfig == null)
			throw new SmartcardExceptionEx("The scheme for this card is not recognised. The card's AID could not be matched.",
					enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME);

		Timber.tag(this.tag).d("Using scheme config [%s] for this read.%s",
				schemeConfig.id,
				schemeConfig.requiresSchemeResolution()
						? " Full ATR resolution is required once card data is available."
						: " ATR resolution NOT required for this scheme.");

		NFCScriptHandler scriptHandler = new NFCScriptHandler(this.context,
				smartcardHandler,
				schemeConfig.physicalReadMetadataJSON,
				apiKey,
				schemeConfig,
				s -> {
					reportProgress(s);
					return Unit.INSTANCE;
				});

		onMessage(String.format("Execute script: %d", System.currentTimeMillis() - startTime));

		// The script reads through the same SmartcardHandler, so the handler is closed only after
		// it returns; on failure handleError does the closing instead.
		scriptHandler.readCard(Constants.NFC_VALIDATE_SCRIPT_TYPE, null);

		closeHandler();

		return new ValidateCardTaskResult(cplc, aid, scriptHandler.getYieldedData());
	}

	private void reportResult(ValidateCardTaskResult cardData){
		finishValidation(cardData);
	}

	/**
	 * SmartcardHandlerException becomes READ_CARD_ERROR, SmartcardExceptionEx keeps its own error
	 * type, and anything else becomes INTERNAL_ERROR, each with the exception attached.
	 */
	private void handleError(Throwable error){
		closeHandler();

		reportProgress("Error reading card.");

		onMessage(String.format("Error reading card: [%s]", Helpers.getExceptionDetails(error)));

		if(error instanceof SmartcardHandlerException)
			failWithError("An NFC operation failed. See inner exception.", enumSmartcardClientErrorType.READ_CARD_ERROR, error);
		else if (error instanceof SmartcardExceptionEx) {
			SmartcardExceptionEx smartcardExceptionEx = (SmartcardExceptionEx) error;
			// With canRetry returning false, an unknown scheme is reported like any other
			// SmartcardExceptionEx rather than starting scheduleValidation again.
			if((smartcardExceptionEx.getSmartcardClientErrorType() == enumSmartcardClientErrorType.READ_CARD_UNKNOWN_SCHEME) && canRetry())
				scheduleValidation();
			else
				reportException(smartcardExceptionEx, new ValidateCardTaskResult());
		} else
			failWithError("An exception was thrown when reading the card via NFC. See inner exception.",
					enumSmartcardClientErrorType.INTERNAL_ERROR, error);
	}

	private void closeHandler(){
		if(this.smartcardHandler != null) {
			this.smartcardHandler.close();

			Timber.tag(this.tag).d("smartcard handler has been closed");
		}
	}

	private void finishValidation(ValidateCardTaskResult result){
		onMessage(String.format("Validate read took: %d", System.currentTimeMillis() - startTime));
		postResult(result);
		Timber.tag("READ-NFC").d("Done.");
	}

	private void reportException(SmartcardExceptionEx exception, ValidateCardTaskResult cardData){
		onMessage(String.format("Validate read took: %d", System.currentTimeMillis() - startTime));
		postException(exception, cardData);
		Timber.tag("READ-NFC").d("Done.");
	}

	private void failWithError(String message, enumSmartcardClientErrorType errorType, Throwable cause){
		onMessage(String.format("Validate read took: %d", System.currentTimeMillis() - startTime));
		postErrorWithCauseLast(errorType, message, cause, new ValidateCardTaskResult());
		Timber.tag("READ-NFC").d("Done.");
	}

	private void failWithMessage(String message, enumSmartcardClientErrorType errorType){
		onMessage(String.format("Validate read took: %d", System.currentTimeMillis() - startTime));
		postErrorType(errorType, message);
		Timber.tag("READ-NFC").d("Done.");
	}

	private boolean canRetry(){
		return false;
	}
}
