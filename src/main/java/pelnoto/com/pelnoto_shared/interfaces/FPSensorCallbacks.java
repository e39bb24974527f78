package pelnoto.com.pelnoto_shared.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.morpho.morphosmart.sdk.Template;

/**
 * Callbacks for sensor events: image updates, captured templates, quality scores, and
 * identification results with the finger position.
 */
public interface FPSensorCallbacks {

    public void setCallbackActivity();

    public void updateImageView(ImageView view, Bitmap bitmap, String maskStop, int maskColorOk, boolean turn,
                                int top_enabled);

    public void setCompositeBitmap(Bitmap bitmap, int top);

    public void setTemplate(Template template);

    public void identifyUserId(int userId, String templateQuality, int fpPosition);

    public void setFingerTemplateQualityScore(String s);
}
