package pelnoto.com.pelnoto_shared.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.morpho.morphosmart.sdk.Template;

/**
 * Callbacks for sensor events: image updates, captured templates, quality scores, and
 * identification results with the matching score.
 */
public interface FPSensorCallbacks {

    public void setCallbackActivity();

    public void updateImageView(ImageView view, Bitmap bitmap, String message, int quality, boolean isStatusReady,
                                int top_enabled);

    public void setCompositeBitmap(Bitmap bitmap, int quality);

    public void setTemplate(Template template);

    public void identifyUserId(int code, String userId, int score);

    public void setFingerTemplateQualityScore(String score);
}
