package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

/**
 * A kind of card that a scheme is issued on ("jcop" or "virtual") and what reading it needs.
 */
public class HardwareType {
    public String identifier;
    public HardwareTypeScriptsAndKeys metadata;
    public List<SchemeATR> atrs;
}
