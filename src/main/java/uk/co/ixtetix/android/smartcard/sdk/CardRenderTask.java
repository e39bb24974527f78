/*
 * Renders the front and back bitmaps of a card from a scheme's stored render items and the
 * caller's data map, off the main thread, then posts the pair or an error through the inherited
 * dispatcher. startRender checks the parameters, then runs renderCard on the io scheduler;
 * renderCard loads images and the scheme config from realmManager, parses the render items and
 * calls drawCard once per side. Expected gaps come back as a RenderOutcome carrying a message,
 * while parse and draw failures are thrown as CardRenderException and reach reportError with the
 * cause attached.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.CardRenderException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.render.CardBuilder;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingBorder;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingParams;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations.CardDataTransform;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderData;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImage;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderItem;

@SuppressWarnings({"CheckResult", "WeakerAccess"})
class CardRenderTask extends ResultDispatcher<RenderCardTaskResult> {
	Context context;
	private final IRealmManager realmManager;

	CardRenderTask(Context context, ISmartcardClientEventHandler clientEventHandler, HashMap<String, String> options, @NonNull IRealmManager realmManager){
		super(clientEventHandler, options);

		this.context = context;
		this.realmManager = realmManager;
	}

	public void startRender(RenderCardTaskParams params){
		// A null params, schemeID or data map is reported at once on the calling thread, so the
		// background work can read these three without further checks.
		if((params == null) || (params.schemeID == null) || (params.renderCardDataMap == null)) {
			postErrorWithType(new RenderCardTaskResult(),
					"One or more parameter(s) are null.", enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS,
					"One or more parameter(s) are null.");
			return;
		}

		// No scheduler is set for observing, so handleOutcome and reportError run on the io thread
		// that did the render.
		Single
			.fromCallable(() -> renderCard(params))
			.subscribeOn(Schedulers.io())
			.subscribe(this::handleOutcome, this::reportError);
	}

	private RenderOutcome renderCard(RenderCardTaskParams params) throws CardRenderException {
		List<CardRenderImage> renderImages = realmManager.getCardRenderImages();
		SchemeConfigDTO schemeConfig = realmManager.getSchemeConfig(params.schemeID);

		// A missing scheme or empty render JSON is an expected state, returned as a failed outcome
		// rather than thrown, so it is posted without a cause.
		if(schemeConfig == null)
		return new RenderOutcome("Scheme not loaded.");

		if(TextUtils.isEmpty(schemeConfig.renderItemsJSON))
		return new RenderOutcome("Scheme configuration does not have any render items.");

		List<CardRenderItem> renderItems;
		try{
			renderItems = Helpers.getRenderItems(schemeConfig.renderItemsJSON);
		}
		catch (Exception e){
			throw new CardRenderException("Failed to serialize the JSON scheme render items from the db", e);
		}

		// A null or empty list is thrown rather than returned, so it reaches reportError with the
		// generic message and this exception as the cause.
		if((renderItems == null) || (renderItems.size() == 0)){
			throw new CardRenderException("Serialize of JSON scheme render items yielded zero render items.");
		}

		// Both sides use the same render items and images; the boolean selects which side the
		// transform builds and which rounding border is applied.
		Bitmap frontImage = drawCard(params, renderImages, renderItems, true);
		Bitmap backImage = drawCard(params, renderImages, renderItems, false);

		return new RenderOutcome(new RenderCardTaskResult(frontImage, backImage));
	}

	@SuppressLint("DefaultLocale")
	private Bitmap drawCard(RenderCardTaskParams params, List<CardRenderImage> renderImages, List<CardRenderItem> renderItems, boolean front) throws CardRenderException{
		CardRenderData renderData;
		try{
			renderData = CardDataTransform.GenerateRenderData(params.renderCardDataMap, renderItems, renderImages, front);
		}
		catch(Exception e) {
			// The message carries the item and image counts, and the original exception is kept as
			// the cause.
			throw new CardRenderException(
					String.format("Card render transform failed to generate a render (RenderItems = %d, RenderImages = %d).",
							renderItems.size(),
							renderImages.size()), e);
		}

		Bitmap cardImage;
		try{
			cardImage = CardBuilder.DrawCard(context, renderData);
		}
		catch(Exception e){
			throw new CardRenderException(
					String.format("Card render draw failed to generate a bitmap image (RenderItems = %d, RenderImages = %d).",
							renderItems.size(),
							renderImages.size()), e);
		}

		// Rounding runs after drawing and replaces the bitmap; the corner radius and background
		// colour are shared by both sides, but each side has its own border.
		if(params.isApplyRounding()){
			CardRenderRoundingParams roundingParams = params.roundingParams;
			CardRenderRoundingBorder border = front ? roundingParams.roundingBorderFront : roundingParams.roundingBorderBack;
			cardImage = CardBuilder.applyRounding(cardImage, roundingParams.cornerRadius, roundingParams.backgroundColor, border);
		}

		return cardImage;
	}

	// Only a success posts a result; a message outcome is posted as an error with no cause.
	private void handleOutcome(RenderOutcome outcome){
		if(outcome.isSuccess())
			completeRender(outcome.result);
		else
			reportFailure(outcome.errorMessage, null);
	}

	private void reportError(Throwable error){
		reportFailure("Render card failed with an exception. See inner exception", error);
	}

	private void reportFailure(String message, Throwable cause){
		postError(new RenderCardTaskResult(), message, cause);
	}

	private void completeRender(RenderCardTaskResult result){
		postResult(result);
	}

	// Holds either an error message or a result: isSuccess tests only that errorMessage is null,
	// so the result constructor always yields a success.
	private class RenderOutcome {
		String errorMessage;
		RenderCardTaskResult result;

		RenderOutcome(String errorMessage){
			this.errorMessage = errorMessage;
		}

		boolean isSuccess(){
			return this.errorMessage == null;
		}

		RenderOutcome(RenderCardTaskResult result){
			this.result = result;
		}
	}
}
