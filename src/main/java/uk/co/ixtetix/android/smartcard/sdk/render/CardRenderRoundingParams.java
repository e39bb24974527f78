package uk.co.ixtetix.android.smartcard.sdk.render;

/**
 * How the rendered card images are rounded: one corner radius and background colour for both
 * sides, and a border for each side (null for none).
 */
public class CardRenderRoundingParams {
    public int cornerRadius;
    public int backgroundColor;
    public CardRenderRoundingBorder roundingBorderFront;
    public CardRenderRoundingBorder roundingBorderBack;

    public CardRenderRoundingParams(int cornerRadius, int backgroundColor, CardRenderRoundingBorder roundingBorderFront, CardRenderRoundingBorder roundingBorderBack) {
        this.cornerRadius = cornerRadius;
        this.backgroundColor = backgroundColor;
        this.roundingBorderFront = roundingBorderFront;
        this.roundingBorderBack = roundingBorderBack;
    }
}
