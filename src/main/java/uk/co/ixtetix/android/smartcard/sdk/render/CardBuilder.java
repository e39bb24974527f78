/*
 * Renders a card side's render data into an Android bitmap and, separately, rounds the corners of
 * a finished bitmap. DrawCard first picks out the first background image. It merges the other
 * images, rectangles and text into one list sorted by display order and sizes the bitmap from the
 * background, or from the defaults when there is none. It then paints each item with its own draw
 * helper, so later items cover earlier ones. applyRounding takes the finished bitmap and returns a
 * new one with rounded corners and an optional border.
 */
package uk.co.ixtetix.android.smartcard.sdk.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemHorizontalAlignment;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations.EnumRenderItemVerticalAlignment;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderData;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderImageItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderRectangleItem;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.models.CardRenderTextItem;

/**
 * Draws one side of a card from its render data.
 */
public class CardBuilder {
    /** An ID-1 card (85.6 x 54 mm) at 300 dpi, for a side without a background image. */
    private static final int DEFAULT_WIDTH = 1012;
    private static final int DEFAULT_HEIGHT = 638;

    /**
     * The card takes the size of its first background image, which is drawn first; then the
     * other images, rectangles and text in display order.
     */
    public static Bitmap DrawCard(Context context, CardRenderData renderData) throws Exception {
        // Images, rectangles and text share one untyped list so a single sort can interleave them;
        // displayOrder and the drawing loop dispatch on the runtime type.
        List<Object> items = new ArrayList<>();
        CardRenderImageItem background = null;
        for (CardRenderImageItem imageItem : renderData.ImageItems) {
            // Only the first image flagged as background sizes and underlays the card; any later
            // background image is drawn as an ordinary item at its display order.
            if (imageItem.IsBackground && background == null) background = imageItem;
            else items.add(imageItem);
        }
        items.addAll(renderData.RectangleItems);
        items.addAll(renderData.TextItems);
        // List.sort is stable, so items with equal display order keep the order they were added
        // in: images, then rectangles, then text.
        items.sort(Comparator.comparingInt(CardBuilder::displayOrder));

        // Decoded before sizing, because a background without its own width or height takes the
        // decoded image's size.
        Bitmap backgroundImage = background == null ? null : decode(background);
        int width = DEFAULT_WIDTH;
        int height = DEFAULT_HEIGHT;
        if (background != null) {
            // Example: a background with Width 0 and a 1200-pixel-wide image gives a
            // 1200-pixel-wide card, while Width 1012 would make the card 1012 wide and scale the
            // image to fit.
            width = background.Width > 0 ? background.Width : backgroundImage.getWidth();
            height = background.Height > 0 ? background.Height : backgroundImage.getHeight();
        }

        // ARGB_8888 starts fully transparent, so any area that no item covers stays transparent.
        Bitmap card = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        // Drawn before the loop so every other item, whatever its display order, lies over it.
        if (background != null) drawImage(canvas, background, backgroundImage);
        for (Object item : items) {
            if (item instanceof CardRenderImageItem) {
                // Each non-background image is decoded just before it is drawn; a decode failure
                // throws and aborts the whole card.
                drawImage(canvas, (CardRenderImageItem) item, decode((CardRenderImageItem) item));
            } else if (item instanceof CardRenderRectangleItem) {
                drawRectangle(canvas, (CardRenderRectangleItem) item);
            } else {
                drawText(canvas, (CardRenderTextItem) item);
            }
        }
        return card;
    }

    /**
     * Rounds the corners of a card image: outside the rounded edge shows the background colour,
     * and the border (if any) is drawn along the edge.
     */
    public static Bitmap applyRounding(Bitmap bitmap, int cornerRadius, int backgroundColor, CardRenderRoundingBorder border) {
        // A new bitmap is returned; the input is only read through the shader.
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);
        // Fills everything first, so the corners cut off by the rounded rectangle keep this
        // colour.
        canvas.drawColor(backgroundColor);

        RectF edge = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints each source pixel at the same position, so the rounded rectangle is
        // filled with the card image itself.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(edge, cornerRadius, cornerRadius, paint);

        if (border != null && border.width > 0) {
            // A stroke is centred on its path, so the path moves in by half the width to keep the
            // border inside the bitmap, and the radius shrinks by the same amount to follow the
            // outer curve: width 4 and radius 20 give inset 2 and radius 18, never below 0.
            float inset = border.width / 2f;
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(border.width);
            borderPaint.setColor(border.colour);
            edge.inset(inset, inset);
            float radius = Math.max(0, cornerRadius - inset);
            canvas.drawRoundRect(edge, radius, radius, borderPaint);
        }
        return rounded;
    }

    private static Bitmap decode(CardRenderImageItem imageItem) throws Exception {
        // decodeByteArray returns null rather than throwing on data it cannot decode, hence the
        // explicit check.
        Bitmap image = BitmapFactory.decodeByteArray(imageItem.ImageData, 0, imageItem.ImageData.length);
        if (image == null) {
            throw new Exception(String.format("Image of render item '%s' could not be decoded.", imageItem.FriendlyName));
        }
        return image;
    }

    /** Scaled into the item's box (the image's own size where the box has none). */
    private static void drawImage(Canvas canvas, CardRenderImageItem imageItem, Bitmap image) {
        // A zero or negative box size falls back to the image's own size, so that side is drawn
        // unscaled.
        int width = imageItem.Width > 0 ? imageItem.Width : image.getWidth();
        int height = imageItem.Height > 0 ? imageItem.Height : image.getHeight();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Transparency is a percentage: 0 draws the image opaque, 100 hides it.
        if (StringUtils.isNotBlank(imageItem.Transparency)) {
            // Non-numeric text throws NumberFormatException; values outside 0 to 100 are clamped.
            // Example: "25" gives round(255 * 75 / 100) = round(191.25) = 191.
            float transparency = Float.parseFloat(imageItem.Transparency.trim());
            paint.setAlpha(Math.round(255 * (100 - Math.max(0, Math.min(100, transparency))) / 100));
        }
        // A null source rectangle takes the whole image and stretches it into the destination box;
        // the filter flag smooths that scaling.
        canvas.drawBitmap(image, null, new Rect(imageItem.X, imageItem.Y, imageItem.X + width, imageItem.Y + height), paint);
    }

    /** Filled with the fill colour, if any, then outlined inside its box in its colour. */
    private static void drawRectangle(Canvas canvas, CardRenderRectangleItem rectangleItem) {
        // Width and Height are used as given, with no fallback of the kind images have.
        RectF box = new RectF(rectangleItem.X, rectangleItem.Y, rectangleItem.X + rectangleItem.Width, rectangleItem.Y + rectangleItem.Height);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (StringUtils.isNotBlank(rectangleItem.FillColour)) {
            // Color.parseColor throws IllegalArgumentException on a colour string it does not
            // recognise.
            paint.setColor(Color.parseColor(rectangleItem.FillColour));
            canvas.drawRect(box, paint);
        }
        // A missing thickness means 1 pixel; zero or less skips the outline.
        int thickness = rectangleItem.Thickness != null ? rectangleItem.Thickness : 1;
        if (StringUtils.isNotBlank(rectangleItem.Color) && thickness > 0) {
            // The same paint is reused, so the fill has to be drawn before the style switches to
            // stroke.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(thickness);
            paint.setColor(Color.parseColor(rectangleItem.Color));
            // Moving each side in by half the stroke keeps the outline inside the box instead of
            // straddling its edge; thickness 4 moves each side in by 2.
            box.inset(thickness / 2f, thickness / 2f);
            canvas.drawRect(box, paint);
        }
    }

    /** One line per "\n", aligned in the item's box and clipped to it. */
    private static void drawText(Canvas canvas, CardRenderTextItem textItem) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(StringUtils.isNotBlank(textItem.Color) ? Color.parseColor(textItem.Color) : Color.BLACK);
        // A zero or negative size keeps Paint's default text size.
        if (textItem.FontSize > 0) paint.setTextSize(textItem.FontSize);
        int style = (textItem.Bold ? Typeface.BOLD : 0) | (textItem.Italics ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(textItem.Font, style));
        paint.setUnderlineText(textItem.Underlined);

        float x = textItem.X;
        // The anchor moves to the box centre or right edge to match the paint's alignment; Left
        // keeps the left edge and the default left alignment.
        if (textItem.HAlign == EnumRenderItemHorizontalAlignment.Centre) {
            paint.setTextAlign(Paint.Align.CENTER);
            x += textItem.Width / 2f;
        } else if (textItem.HAlign == EnumRenderItemHorizontalAlignment.Right) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x += textItem.Width;
        }

        // The -1 limit keeps trailing empty strings, so "A\n" counts as two lines for the vertical
        // placement.
        String[] lines = textItem.Text.split("\n", -1);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this is one line's full height. Middle example: Height 100,
        // lineHeight 20 and two lines give top = Y + (100 - 40) / 2 = Y + 30.
        float lineHeight = metrics.descent - metrics.ascent;
        float top = textItem.Y;
        if (textItem.VAlign == EnumRenderItemVerticalAlignment.Middle) {
            top += (textItem.Height - lineHeight * lines.length) / 2;
        } else if (textItem.VAlign == EnumRenderItemVerticalAlignment.Bottom) {
            top += textItem.Height - lineHeight * lines.length;
        }

        // Saving and restoring around the clip stops it from limiting the items drawn after this
        // one.
        canvas.save();
        canvas.clipRect(textItem.X, textItem.Y, textItem.X + textItem.Width, textItem.Y + textItem.Height);
        for (int i = 0; i < lines.length; i++) {
            // Subtracting ascent turns each line's top into its baseline, where drawText places
            // the text.
            canvas.drawText(lines[i], x, top - metrics.ascent + i * lineHeight, paint);
        }
        canvas.restore();
    }

    /**
     * DrawCard only puts these three item types in the list, so anything that is neither an image
     * nor a rectangle is treated as text.
     */
    private static int displayOrder(Object item) {
        if (item instanceof CardRenderImageItem) return ((CardRenderImageItem) item).DisplayOrder;
        if (item instanceof CardRenderRectangleItem) return ((CardRenderRectangleItem) item).DisplayOrder;
        return ((CardRenderTextItem) item).DisplayOrder;
    }
}
