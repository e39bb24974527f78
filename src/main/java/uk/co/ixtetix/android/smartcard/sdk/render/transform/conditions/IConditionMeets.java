package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.util.HashMap;

/**
 * One parsed condition of a Card Design item, tested against the values extracted from the card.
 */
public interface IConditionMeets {
    boolean Meets(HashMap<String, String> data);
}
