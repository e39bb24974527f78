package uk.co.ixtetix.android.smartcard.sdk.render;

/**
 * The border drawn along the rounded edge of one side of a card.
 */
public class CardRenderRoundingBorder {
    public int colour;
    public int width;

    /**
     * @param colour the border colour (an Android colour int)
     * @param width  the border width in pixels; 0 draws no border
     */
    public CardRenderRoundingBorder(int colour, int width) {
        this.colour = colour;
        this.width = width;
    }
}
