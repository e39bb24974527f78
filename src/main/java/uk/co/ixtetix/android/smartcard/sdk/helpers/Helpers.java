package uk.co.ixtetix.android.smartcard.sdk.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientError;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardClientException;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderItem;

public class Helpers {

    public static String getExceptionDetails(Throwable th) {
        List<String> results = new ArrayList<>();
        while (th != null) {
            results.add(th.getMessage());
            th = th.getCause();
        }

        String detailedMessage = "";
        for (String errMsg : results) {
            if (detailedMessage.equals("")) {
                detailedMessage = String.format("[%s]", errMsg);
            } else {
                detailedMessage = String.format("%s,[%s]", detailedMessage, errMsg);
            }
        }

        return detailedMessage;
    }

    /**
     *
     * @param jsonRenderItems as json
     * @return list of render items
     * @throws Exception when json is null
     */
    public static List<CardRenderItem> getRenderItems(String jsonRenderItems) throws Exception {
        Gson gson = new Gson();
        CardRenderItem[] renderItemArray = gson.fromJson(jsonRenderItems, CardRenderItem[].class);
        return new ArrayList<>(Arrays.asList(renderItemArray));
    }

    public static int getRenderItemsCount(String renderItemsJson) throws Exception {
        List<CardRenderItem> renderItems = getRenderItems(renderItemsJson);
        return renderItems.size();
    }

    /**
     * @return entry id for render items table
     */
    public static String getSchemeRenderItemsSyncId(String schemeGuid) {
        if (schemeGuid == null) {
            return null;
        }
        return String.format("%s_render_items", schemeGuid);
    }

    /**
     * Checking online status
     *
     * @return True when offline
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            NetworkInfo.State networkState = activeNetwork.getState();

            return !(networkState == NetworkInfo.State.CONNECTED ||
                    networkState == NetworkInfo.State.CONNECTING);
        }

        return true; // we don't have Internet
    }


    /**
     * Deserialize Json string to object
     *
     * @param jsonStr
     * @return
     */
    public static <T> T rehydrateJSONString(String jsonStr, Class<T> clazz) {
        if (jsonStr == null) {
            return null;
        }

        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonStr, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param clientResult to obtain failure to report client issue
     * @param errMsg current message to combine with clientResult
     * @return original errMsg combined with additional details regarding client result
     */
    public static String getSmartcardClientResultErrMsg(SmartcardClientResult clientResult, String errMsg) {
        String defValue = errMsg == null ? "" : errMsg;

        if (clientResult == null) {
            return defValue;
        }

        SmartcardClientError error = clientResult.getError();
        if (error == null) {
            return defValue;
        }

        SmartcardClientException cause = error.getSmartcardClientException();
        if (cause == null) {
            return defValue;
        }

        // append internal error to the error message
        return String.format("%s %s", defValue, Helpers.getExceptionDetails(cause));
    }
}
