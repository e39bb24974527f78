/*
 * Chooses a condition from the text in a fixed order: date prefixes, then "contains:", then
 * equality. Equality accepts any text whenever fieldName is not blank, so it must stay last.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

public class DataConditionFactory {
    public static IConditionMeets Create(String fieldName, String condition, Boolean assertCondition) {
        IConditionMeets c = DateCondition.IAmCondition(fieldName, condition, assertCondition);
        if (c != null) return c;
        c = ContainsCondition.IAmCondition(fieldName, condition, assertCondition);
        if (c != null) return c;
        c = EqualsCondition.IAmCondition(fieldName, condition, assertCondition);
        if (c != null) return c;

        return new UnknownCondition();
    }
}
