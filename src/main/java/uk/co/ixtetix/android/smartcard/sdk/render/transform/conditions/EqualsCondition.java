/*
 * Condition met when a record field equals, ignoring case, any one of the configured values, which
 * are separated by "||". IAmCondition accepts any condition text once fieldName is not blank.
 * Meets compares the match with assertCondition, so a false assertion inverts the result.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EqualsCondition implements IConditionMeets {
    private String fieldName;
    private String value;
    private Boolean assertCondition;

    public EqualsCondition(String fieldName, String value, Boolean assertCondition) {
        this.fieldName = fieldName;
        this.value = StringUtils.isBlank(value)?"":value;
        this.assertCondition = assertCondition;
    }

    @Override
    public boolean Meets(HashMap<String, String> data) {

        if (data == null) return false;

        // Keys are looked up in lowercase, so a data map with mixed-case keys never matches.
        if (!data.containsKey(fieldName.toLowerCase())) return false;

        String valueToCheck = data.get(fieldName.toLowerCase());

        return DataValueMatch(value, valueToCheck) == assertCondition;
    }
    private static boolean DataValueMatch(String lookFor, String lookIn) {
        // A blank wanted value and a blank found value count as equal, so an empty condition
        // matches an empty field.
        if (StringUtils.isBlank(lookFor) && StringUtils.isBlank(lookIn))
            return  true;
        boolean bReturn = false;
        String[] knownValues = lookFor.split(Pattern.quote("||"));
        for (String knownValue : knownValues) {
            // Compares whole values, and unlike ContainsCondition it does not split the data on
            // "|". For "yes||y" and the data "Y", the second alternative matches.
            bReturn = knownValue.toLowerCase().equals(lookIn.toLowerCase());
            if (bReturn) break;
        }
        return bReturn;
    }
    public static IConditionMeets IAmCondition(String fieldName, String condition, Boolean assertCondition) {
        if (StringUtils.isBlank(fieldName)) return null;
        return new EqualsCondition(fieldName, condition, assertCondition);
    }
}
