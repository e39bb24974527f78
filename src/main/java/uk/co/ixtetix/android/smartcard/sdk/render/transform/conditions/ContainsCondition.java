/*
 * Condition met when a record field, split on "|", holds any of the configured values, which are
 * separated by "||"; the matching ignores case. IAmCondition builds one only from text that starts
 * with "contains:", and Meets compares the match result with assertCondition, so a false assertion
 * inverts the result.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ContainsCondition implements IConditionMeets {
    private String fieldName;
    private String value;
    private Boolean assertCondition;

    public ContainsCondition(String fieldName, String value, Boolean assertCondition) {
        this.fieldName = fieldName;
        this.value = StringUtils.isBlank(value)?"":value;
        this.assertCondition = assertCondition;
    }
    @Override
    public boolean Meets(HashMap<String, String> data) {
        if (data == null) return false;

        // Looks up the lowercased field name, so the keys in the data map must be lowercase. A
        // missing key is never met, whatever assertCondition is.
        if (!data.containsKey(fieldName.toLowerCase())) return false;

        String valueToCheck = data.get(fieldName.toLowerCase());

        return DataValueMatch(value, valueToCheck) == assertCondition;
    }
    private static boolean DataValueMatch(String lookFor, String lookIn) {

        if (StringUtils.isBlank(lookFor) && StringUtils.isBlank(lookIn))
            return  true;
        // For the value "gold||silver" and the data "Bronze|Silver", the data gives bronze and
        // silver, and the second wanted value matches.
        String[] lookInValues = lookIn.toLowerCase().split(Pattern.quote("|"));
        boolean bReturn = false;
        String[] knownValues = lookFor.split(Pattern.quote("||"));
        for (String knownValue : knownValues) {
            bReturn = Arrays.asList(lookInValues).contains(knownValue.toLowerCase());
            if (bReturn) break;
        }
        return bReturn;

    }
    public static IConditionMeets IAmCondition(String fieldName, String condition, Boolean assertCondition) {
        if (StringUtils.isBlank(fieldName)) return null;
        String s = StringUtils.trimToEmpty(condition);
        if (!s.startsWith("contains:")) return null;
        // "contains:" is nine characters long, so the rest of the text is the value list; the bare
        // prefix gives an empty list.
        String values = s.length() > 9 ? s.substring(9) : "";

        return new ContainsCondition(fieldName, values, assertCondition);
    }
}
