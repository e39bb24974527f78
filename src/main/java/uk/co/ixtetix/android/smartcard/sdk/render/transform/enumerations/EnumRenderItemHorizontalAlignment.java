package uk.co.ixtetix.android.smartcard.sdk.render.transform.enumerations;

/**
 * Where a text item's lines sit across its box.
 */
public enum EnumRenderItemHorizontalAlignment {
    Left,
    Centre,
    Right
}
