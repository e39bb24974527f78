/*
 * Renders the cscs card through renderCard. The render data comes from CSCSMetadata applied to
 * CSCSMetadataTest.card(expiry). The test then checks layout, rounding and the expired overlay by
 * sampling single pixels and counting pixels of one colour inside rectangles. Both faces are
 * expected to be 1012 by 638 pixels. The render helper passes an optional rounding, and null means
 * none.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.CardRenderException;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadataTest;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingBorder;
import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingParams;

/**
 * renderCard with a card's render map and the render items and images that init synced from the
 * stand-in server (its cscs scheme: blue front with photo, name, number, expiry and an "expired"
 * overlay for expired cards; white back with a frame and the qualifications, one a line).
 */
@RunWith(RobolectricTestRunner.class)
public class RenderCardTest extends InitialisedSdk {
    /**
     * Pixels are compared as exact ints, so each sample point lies inside a flat area of one
     * colour.
     */
    private static final int BLUE = Color.rgb(0x1E, 0x5A, 0xA8);
    private static final int RED = Color.rgb(0xC0, 0, 0);

    private SmartcardClientResult<RenderCardTaskResult> render(String scheme, String expiry, CardRenderRoundingParams rounding) throws Exception {
        RenderCardTaskParams params = new RenderCardTaskParams(scheme, new CSCSMetadata().getRenderData(CSCSMetadataTest.card(expiry)), rounding);
        return Host.await(h -> SmartcardClient.renderCard(app, h, params));
    }

    @Test
    public void rendersTheFrontAndBackWithTheExpiredOverlayOnlyForAnExpiredCard() throws Exception {
        // With this rounding the corners of both faces come out green. The front's top edge comes
        // out magenta, while the back's top edge stays white.
        CardRenderRoundingParams rounding = new CardRenderRoundingParams(30, Color.GREEN, new CardRenderRoundingBorder(Color.MAGENTA, 4), null);
        RenderCardTaskResult result = render("cscs", "31/12/2099", rounding).getResult();
        Bitmap front = result.getCardFront();
        Bitmap back = result.getCardBack();
        assertEquals(1012, front.getWidth());
        assertEquals(638, front.getHeight());
        assertEquals(1012, back.getWidth());
        assertEquals(638, back.getHeight());

        assertEquals(BLUE, front.getPixel(1000, 20));
        assertEquals(Color.BLACK, front.getPixel(160, 280));
        // Each band is 650 × 70 = 45500 pixels. More than 100 white ones only shows that some text
        // was drawn on that line, not what it says.
        assertTrue(count(front, Color.WHITE, 320, 120, 650, 70) > 100);
        assertTrue(count(front, Color.WHITE, 320, 220, 650, 70) > 100);
        assertTrue(count(front, Color.WHITE, 320, 320, 650, 70) > 100);
        assertEquals(BLUE, front.getPixel(60, 500));
        assertEquals(Color.WHITE, back.getPixel(10, 10));
        assertEquals(BLUE, back.getPixel(22, 300));
        assertTrue(count(back, Color.BLACK, 60, 60, 892, 50) > 100);
        assertTrue(count(back, Color.BLACK, 60, 120, 892, 50) > 100);

        // Rounding: background colour in the corners, each side with its own border.
        assertEquals(Color.GREEN, front.getPixel(0, 0));
        // (1011, 637) is the last pixel of a 1012 by 638 bitmap, so this checks the bottom-right
        // corner.
        assertEquals(Color.GREEN, back.getPixel(1011, 637));
        assertEquals(Color.MAGENTA, front.getPixel(500, 1));
        assertEquals(Color.WHITE, back.getPixel(500, 1));

        // An expiry in 2000 is past. The same point that is blue on the valid card turns red, and
        // white overlay text fills part of the 932 × 120 band. With no rounding the corner keeps
        // the card's blue instead of green.
        Bitmap expired = render("cscs", "01/01/2000", null).getResult().getCardFront();
        assertEquals(RED, expired.getPixel(60, 500));
        assertTrue(count(expired, Color.WHITE, 40, 480, 932, 120) > 100);
        assertEquals(BLUE, expired.getPixel(0, 0));
    }

    @Test
    public void aSchemeWithoutRenderItemsGivesTheRenderError() throws Exception {
        // Scheme skillguard has no render items. The job returns an error whose cause is a
        // CardRenderException, with the message "zero render items".
        SmartcardClientResult<RenderCardTaskResult> result = render("skillguard", "31/12/2099", null);
        assertTrue(result.getError().getSmartcardClientException().getCause() instanceof CardRenderException);
        assertTrue(result.getError().getFullErrorMessage().contains("zero render items"));
    }

    /**
     * Counts pixels in the half-open rectangle from x to x+width-1 and from y to y+height-1. There
     * is no bounds check, and getPixel throws outside the bitmap, so every rectangle must fit
     * within 1012 × 638; for example 320 + 650 = 970.
     */
    private static int count(Bitmap bitmap, int colour, int x, int y, int width, int height) {
        int count = 0;
        for (int i = x; i < x + width; i++)
            for (int j = y; j < y + height; j++)
                if (bitmap.getPixel(i, j) == colour) count++;
        return count;
    }
}
