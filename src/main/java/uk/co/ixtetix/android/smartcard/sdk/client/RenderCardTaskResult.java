/*
 * Holds the front and back bitmaps of a rendered card and a flag saying whether rendering
 * succeeded.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import android.graphics.Bitmap;

public class RenderCardTaskResult {
    boolean success;

    /**
     * Leaves success at its default of false and both bitmaps null.
     */
    public RenderCardTaskResult()
    {

    }

    /**
     * Sets success to true whatever bitmaps are passed, including null ones.
     */
    public RenderCardTaskResult(Bitmap cardFront, Bitmap cardBack)
    {
        this.success = true;
        this.cardFront = cardFront;
        this.cardBack = cardBack;

    }

    public Bitmap getCardBack() {
        return cardBack;
    }

    public void setCardBack(Bitmap cardBack) {
        this.cardBack = cardBack;
    }

    public Bitmap cardBack;

    public Bitmap getCardFront() {
        return cardFront;
    }

    public void setCardFront(Bitmap cardFront) {
        this.cardFront = cardFront;
    }

    public Bitmap cardFront;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
