package pelnoto.com.pelnoto_shared.interfaces;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Callbacks of CSCSCard, implemented by the app: a message, a read card's render map, its front and
 * back images, or an error message.
 */
public interface NfcInterface {
    void onTaskCompleted(String message);
    void onTaskCompleted(HashMap<String, String> cardData);
    void onTaskCompleted(Bitmap front, Bitmap back);
    void onTaskCompletedWithError(String message);
}
