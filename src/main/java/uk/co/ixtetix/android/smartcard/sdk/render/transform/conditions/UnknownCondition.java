/*
 * Fallback condition whose Meets returns false for any data, and no assertion is stored to invert
 * that result.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.util.HashMap;

public class UnknownCondition implements IConditionMeets {
    @Override
    public boolean Meets(HashMap<String, String> data) {
        return false;
    }
}
