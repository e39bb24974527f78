/*
 * Enum of card read swipe methods; only QRCODE is defined.
 */
package uk.co.ixtetix.android.smartcard.sdk.enums;

public enum enumCardReadSwipeMethod {
    QRCODE
}
