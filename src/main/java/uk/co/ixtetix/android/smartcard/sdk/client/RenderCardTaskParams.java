/*
 * Names a scheme and the string map of card data to render for it. Optional rounding settings are
 * included, and their presence turns rounding on.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.HashMap;

import uk.co.ixtetix.android.smartcard.sdk.render.CardRenderRoundingParams;

public class RenderCardTaskParams {
    public String schemeID;
    public HashMap<String,String> renderCardDataMap;

    public RenderCardTaskParams(String schemeID, HashMap<String, String> renderCardDataMap)
    {
        this.schemeID = schemeID;
        this.renderCardDataMap = renderCardDataMap;
    }

    /**
     * True only when roundingParams is non-null. The two-argument constructor therefore leaves
     * rounding off, and passing null to the three-argument one does the same.
     */
    public boolean isApplyRounding()
    {
        return this.roundingParams != null;
    }

    public RenderCardTaskParams(String schemeID, HashMap<String, String> renderCardDataMap, CardRenderRoundingParams roundingParams)
    {
        this.schemeID = schemeID;
        this.renderCardDataMap = renderCardDataMap;
        this.roundingParams = roundingParams;
    }

    public CardRenderRoundingParams roundingParams = null;

}
