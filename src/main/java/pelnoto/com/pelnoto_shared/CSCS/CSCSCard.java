/*
 * Wraps the smart card SDK client behind one shared instance and reports every result to an
 * NfcInterface listener. newInstance must run first, because every other method reads the static
 * context and listener it sets, and each later call replaces both. initializeCSCS starts SDK setup
 * and reports a message. readCSCSCard reads a card from an NFC intent, handleCardResponse checks
 * the result, and renderCard turns the card data into a key/value map that is sent to the listener
 * and kept statically. drawCard then asks the SDK for front and back images, which returnCardData
 * sends on, so a fully successful read calls onTaskCompleted twice: first with the map, then with
 * the images.
 */
package pelnoto.com.pelnoto_shared.CSCS;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import pelnoto.com.pelnoto_shared.R;
import pelnoto.com.pelnoto_shared.interfaces.NfcInterface;
import pelnoto.com.pelnoto_shared.log.UtilsLogWriter;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.SmartcardClient;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingBorder;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingParams;

public class CSCSCard {

    private static final String TAG = "CSCSCard";

    /**
     * Single shared instance, created on the first newInstance call and reused after that.
     */
    private static CSCSCard mInstance = null;
    private static Context mApplicationContext;
    /**
     * Last successfully rendered map, set by renderCard through setRenderedCardInfo; it stays null
     * until a read has rendered.
     */
    private static HashMap<String, String> mCardDataHashMap;
    /**
     * Receives every success and error callback from the SDK tasks below.
     */
    public static NfcInterface mRenderedCardDetails;

    /**
     * The context and listener are overwritten even when the instance already exists, so the most
     * recent caller receives all later callbacks.
     */
    public static CSCSCard newInstance(Context c, NfcInterface iface) {
        mApplicationContext = c;
        mRenderedCardDetails = iface;

        if (mInstance == null) {
            mInstance = new CSCSCard();
        }
        return mInstance;
    }

    public void initializeCSCS() {

        try {

            // Setup is asynchronous and its result arrives in onPostExecute; only exceptions
            // thrown by this call itself reach the catch below, where they are logged but not sent
            // to the listener.
            SmartcardClient.init(mApplicationContext, new ISmartcardClientEventHandler<InitTaskResult>() {
                // Log any progress information about the task
                @Override
                public void onProgressUpdate(String progressMessage) {
                    UtilsLogWriter.appendLog("initializeCSCS " + progressMessage);
                }

                @Override
                public void onPostExecute(SmartcardClientResult<InitTaskResult> result) {

                    // CSCS no error
                    String msg = mApplicationContext.getString(R.string.CSCS_sdk_init_success);

                    // Did we have an error?
                    if (!result.isSuccess()) {
                        // Build an error message
                        if(result.getError() != null){
                            // The error's text is passed as a format argument and appears inside the
                            // localized message.
                            msg = mApplicationContext.getString(R.string.CSCS_sdk_init_fail, result.getError().getFullErrorMessage());
                        } else {
                            // No error information available
                            msg = mApplicationContext.getString(R.string.CSCS_sdk_init_fail_no_error_info);
                        }

                        UtilsLogWriter.appendLog("initializeCSCS " + msg);

                        // Returning here keeps the success message from also being sent after a
                        // failure.
                        mRenderedCardDetails.onTaskCompletedWithError(msg);
                        return;
                    }

                    UtilsLogWriter.appendLog("initializeCSCS " + msg);

                    // Pass the message back to Xamarin
                    mRenderedCardDetails.onTaskCompleted(msg);
                }

            }, new InitTaskParams(
                    mApplicationContext.getString(R.string.CSCS_api_Key),
                    mApplicationContext.getString(R.string.CSCS_app_identifier_name),
                    mApplicationContext.getString(R.string.CSCS_app_version),
                    mApplicationContext.getString(R.string.CSCS_friendly_name),
                    "",
                    ""));

        } catch (Exception ex) {
            UtilsLogWriter.appendLog("initializeCSCS " + ex.getMessage());
        }
    }

    /**
     * A true syncOption maps to SYNC and false to NO_SYNC; the intent is handed to the SDK as the
     * source of the card read.
     */
    public void readCSCSCard(Intent intent, final boolean syncOption) {

        enumSyncOption cardSyncOption = syncOption ? enumSyncOption.SYNC : enumSyncOption.NO_SYNC;

        try {
            // The read completes asynchronously in onPostExecute; exceptions thrown synchronously
            // are only logged by the catch below.
            SmartcardClient.readCard(mApplicationContext, new ISmartcardClientEventHandler<ReadCardTaskResult>() {
                @Override
                public void onPostExecute(SmartcardClientResult<ReadCardTaskResult> cscsCardResult) {
                    // This branch does not return, so handleCardResponse still runs afterwards
                    // whether or not an error was sent here.
                    if (cscsCardResult.getError() != null) {
                        UtilsLogWriter.appendLog("readCSCSCard " + cscsCardResult.getError().getFullErrorMessage());
                        mRenderedCardDetails.onTaskCompletedWithError(cscsCardResult.getError().getFullErrorMessage());
                    }

                    handleCardResponse(cscsCardResult);
                }

                @Override
                public void onProgressUpdate(String progressMessage) {
                    UtilsLogWriter.appendLog("readCSCSCard " + progressMessage);
                }
            }, intent, cardSyncOption);

        } catch (Exception ex) {
            UtilsLogWriter.appendLog("readCSCSCard " + ex.getMessage());
        }
    }

    /**
     * Checks the read result in order: a null result, a failed result, a missing payload, then
     * missing card data. The first check that applies sends its own error to the listener and
     * stops, and only a result that passes all four reaches renderCard.
     */
    private void handleCardResponse(SmartcardClientResult<ReadCardTaskResult> cscsCardResult) {
        CardData cardData = null;

        // Sanity checks
        if (cscsCardResult == null) {
            UtilsLogWriter.appendLog("handleCardResponse null card data");
            mRenderedCardDetails.onTaskCompletedWithError(mApplicationContext.getString(R.string.CSCS_sdk_msg_null_card_data));
            return;
        }

        // Report a failed read
        if (!cscsCardResult.isSuccess()) {
            String error = mApplicationContext.getString(R.string.CSCS_sdk_card_msg_read_failed);

            if (cscsCardResult.getError() != null) {
                // The SDK's error text is appended directly after the read-failed resource string,
                // with no separator added.
                error += cscsCardResult.getError().getFullErrorMessage();
            }

            UtilsLogWriter.appendLog("handleCardResponse " + error);
            mRenderedCardDetails.onTaskCompletedWithError(error);
            return;
        }

        // The result itself may still carry no payload
        if (cscsCardResult.getResult() == null) {
            UtilsLogWriter.appendLog("handleCardResponse Card data is null");
            mRenderedCardDetails.onTaskCompletedWithError(mApplicationContext.getString(R.string.CSCS_card_msg_null_card_data));
            return;
        }

        // Get the card data as returned by the SDK
        try {
            if (cscsCardResult.getResult().getCardData() != null) {
                cardData = cscsCardResult.getResult().getCardData();
            }
        } catch (Exception ex) {
            // A failure while reading the card data is only printed; cardData stays null, so the
            // check below reports it as null card data.
            ex.printStackTrace();
        }

        // Is everything still ok?
        if (cardData == null) {
            UtilsLogWriter.appendLog("handleCardResponse Card data is null");
            mRenderedCardDetails.onTaskCompletedWithError(mApplicationContext.getString(R.string.CSCS_card_msg_null_card_data));
            return;
        }

        renderCard(cardData);
    }

    /**
     * An exception from getRenderData is logged and reported to the listener as an error.
     */
    private void renderCard(CardData cscsCardData) {

        HashMap<String, String> hashMap = null;

        CSCSMetadata metadata = new CSCSMetadata();

        try {
            // Transform the card data into render key/value pairs
            hashMap = metadata.getRenderData(cscsCardData);
        } catch (Exception ex) {
            UtilsLogWriter.appendLog("renderCard Card render failed");
            mRenderedCardDetails.onTaskCompletedWithError(mApplicationContext.getString(R.string.CSCS_card_msg_render_failed));
            return;
        }

        // A null map is only logged, and the listener gets no callback in that case.
        if (hashMap != null) {
            UtilsLogWriter.appendLog("renderCard hashmap valid");

            // Pass the hashmap back to Xamarin
            mRenderedCardDetails.onTaskCompleted(hashMap);

            // Prepare the class static hash map
            setRenderedCardInfo(hashMap);

             // Image rendering starts only after the map has been sent and stored, and it uses
             // that same map as its render input.
             drawCard(cscsCardData, hashMap);
        } else {
            UtilsLogWriter.appendLog("renderCard Card render failed unable to create hashmap");
            return;
        }
    }

    /**
     * Stores the map in the static field, so every caller of getRenderedCardInfo sees the same
     * map.
     */
    private static void setRenderedCardInfo(HashMap<String, String> hashMap) {
        mCardDataHashMap = hashMap;
    }

    /**
     * Returns the stored map itself, or null before any successful render.
     */
    public HashMap<String, String> getRenderedCardInfo() {
        return mCardDataHashMap;
    }

    /**
     * The lookup uses the given map, and a missing key gives null.
     */
    public String getCardDetails(String key, HashMap<String, String> hashMap) {
        String val = null;

        if (hashMap != null) {
            val = hashMap.get(key);
        } else {
            // With no map at all, the empty_string resource is returned in place of null.
            val = mApplicationContext.getString(R.string.empty_string);
        }
        return val;
    }

    private void drawCard(CardData cscsCardData, HashMap<String, String> renderData) {

        CardRenderRoundingBorder renderRoundingStyleBack = null;
        CardRenderRoundingBorder renderRoundingStyleFront = null;
        int radiusPixels = 12;
        int backgroundColour = Color.WHITE;
        int colour = Color.BLUE;
        int pixels = 1;

        /**
         * CardRenderRoundingParams() contains everything needed to render a correctly formatted set of card front and back images
         */
        renderRoundingStyleBack = new CardRenderRoundingBorder(colour, pixels);
        // Front and back share the same border
        renderRoundingStyleFront = renderRoundingStyleBack;
        // The rounding style has a 12-pixel corner radius, a white background and a 1-pixel blue
        // border used for both faces.
        CardRenderRoundingParams roundingParams = new CardRenderRoundingParams(radiusPixels, backgroundColour, renderRoundingStyleFront, renderRoundingStyleBack);

        try {

            // The card's scheme identifier and the render map go to the SDK. A failed render is
            // only logged, so in that case the listener has the map but never receives images.
            SmartcardClient.renderCard(mApplicationContext, new ISmartcardClientEventHandler<RenderCardTaskResult>() {
                @Override
                public void onProgressUpdate(String progressMessage) {
                    UtilsLogWriter.appendLog( "drawCard " + progressMessage);
                }

                @Override
                public void onPostExecute(SmartcardClientResult<RenderCardTaskResult> cardRenderResult) {
                    if (!cardRenderResult.isSuccess()) {
                        UtilsLogWriter.appendLog("drawCard Unable to render card");
                        return;
                    }

                    // Return the info to Xamarin
                    returnCardData(cardRenderResult);
                }
            }, new RenderCardTaskParams(cscsCardData.scheme.identifier, renderData, roundingParams));

        } catch (Exception ex) {
            UtilsLogWriter.appendLog("drawCard " + ex.getMessage());
        }
    }

    /**
     * Called only after isSuccess was true, so the result is expected to carry both card faces.
     */
    private void returnCardData(SmartcardClientResult<RenderCardTaskResult> cardRenderResult) {

        RenderCardTaskResult renderCardTaskResult = cardRenderResult.getResult();
        UtilsLogWriter.appendLog( "returnCardData to Xamarin");
        // Pass card front and back to Xamarin
        mRenderedCardDetails.onTaskCompleted(renderCardTaskResult.getCardFront(), renderCardTaskResult.getCardBack());

    }

    /**
     * Matches val exactly against the localized expired and invalid messages. val must be
     * non-null, and newInstance must already have set the context.
     */
    public static boolean isCardExpiredOrInvalid(String val) {
        return (val.equals(mApplicationContext.getString(R.string.CSCS_msg_card_expired)) || val.equals(mApplicationContext.getString(R.string.CSCS_msg_card_invalid)));
    }
}
