package uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations;

/**
 * Where a text item's lines sit down its box.
 */
public enum EnumRenderItemVerticalAlignment {
    Top,
    Middle,
    Bottom
}
