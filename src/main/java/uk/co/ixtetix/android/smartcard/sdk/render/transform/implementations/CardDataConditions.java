package uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions.DataConditionFactory;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions.IConditionMeets;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions.UnknownCondition;

/**
 * Class to handle checking a Card Design item against a string that contains zero or more logical
 * conditions based on the contents of the data extracted from the Card. In the case of no string
 * being supplied, the Meets method will default to True.
 */
public class CardDataConditions {
  /**
   * The plain forms are matched with contains(); the ForSplit forms escape "[" because
   * String.split takes a regular expression.
   */
  private static String _assertion = "]=[";
  private static String _negation = "]!=[";
  private static String _assertionForSplit = "]=\\[";
  private static String _negationForSplit = "]!=\\[";

  /**
   * Determines whether the provided value (assumed to be a set of Card Design item conditions) is met by supplied set of values
   * extracted from the Card data.
   *
   * @param conditions The conditions which should be met to allow the Card Design item to be used in the rendering process.
   * @param values     A collection of values extracted from the Card. The key should be unique identifers that is used in conjunction
   *                   with the conditions to determine how the Card Design items should be processed.
   * @return True if it meets the conditions and can be processed during rendering, false if not.
   */
  public static boolean Meets(String conditions, HashMap<String,String> values) {

    // A null, empty or whitespace-only condition string means the item is always used.
    if (StringUtils.isBlank(conditions)) {
      // Return true because without any criteria being present
      // then it is assumed that all items should be used
      return true;
    }

    // The conditions has been set but whatever set up it is, is invalid so
    // there is nothing else that can be done other than return false.
    // Otherwise a minimum of:
    // [{)Condition short code
    // (]=[)Condition notification
    // ({)Curly brace start equality check
    // (})Curly brace end equality check
    // () value content
    // ({}) curly braces
    // EG: [{[Code][=[Value]} = 8 characters
    if (conditions.length() < 8) {
      // Anything shorter than 8 characters is rejected before parsing is attempted.
      return false;
    }

    // Non-blank conditions with no values to test against always fail.
    if (values == null) {
      return false;
    }

    // Now validate the condition against the data
    List<IConditionMeets> testParts;
    // Any parse failure, including an unknown condition type, turns into false instead of
    // propagating.
    try {
      testParts = ParseConditions(conditions);
    } catch (Exception e) {
      return false;
    }

    // Conditions are combined with AND, so the first one that fails decides the result.
    for (IConditionMeets test : testParts) {
      if (test.Meets(values) == false) {
        return false;
      }
    }

    // If we get here then everything has passed
    return true;
  }

  /**
   * Private method used to loop through the Card Design item conditions and split out the conditions and their
   * corresponding logical tests.
   *
   * @param conditions The conditions which have been provided that should be checked.
   * @return A collection of parsed conditions.
   */
  private static List<IConditionMeets> ParseConditions(String conditions) throws Exception {
    List<IConditionMeets> conditionsFound = new ArrayList<>();
    // Split when the } part of a condition is immediately followed by the {
    String[] singleConditions = conditions.split("\\}AND\\{");
    for (String singleCondition : singleConditions) {
      String strippedCondition = RemoveCurlyBraces(singleCondition);
      TestParts parts = StripTestParts(strippedCondition);
      if (parts == null) {
        // Thrown here so that Meets reports a malformed condition as not met.
        throw new Exception("Unable to generate TestParts");
      }

      IConditionMeets conditionMeets = DataConditionFactory.Create(parts.fldName, parts.values, parts.assertCondition);
      if (conditionMeets instanceof UnknownCondition) {
        throw new Exception("Unknown condition found");
      }

      conditionsFound.add(conditionMeets);
    }

    return conditionsFound;
  }

  /**
   * Function to extract the Card field to test and the value of that field that is needed to fulfill the condition.
   *
   * @param conditions The conditions which should be tested.
   * @return An instance of the TestParts class which has broken the conditions into their composite parts.
   */
  private static TestParts StripTestParts(String conditions) {
    // Too short to hold a field, an operator and a value, so it is rejected.
    if (conditions.length() < 6) {
      return null;
    }

    Boolean assertCondition = null;
    // "]=[" is tested first, so a string containing both operators is treated as an assertion.
    if (conditions.contains(_assertion)) {
      assertCondition = true;
    } else {
      if (conditions.contains(_negation)) {
        assertCondition = false;
      } else {
        return null;
      }
    }

    String splitValue = assertCondition ? _assertionForSplit : _negationForSplit;
    String[] parts = conditions.split(splitValue);
    // Only the first two parts are used. For example "[Code]=[Value]" splits into "[Code" and
    // "Value]", giving field "Code" and value "Value".
    if (parts.length >= 2) {
      // This string is not valid
      if (StringUtils.isBlank(parts[0]) || parts[0].startsWith("[") == false ||
          StringUtils.isBlank(parts[1]) || parts[1].endsWith("]") == false) {
        return null;
      }

      TestParts testParts = new TestParts();
      testParts.fldName = parts[0].substring(1);
      testParts.values = parts[1].substring(0, parts[1].length() - 1);
      testParts.assertCondition = assertCondition;
      return testParts;
    }


    return null;
  }

  /**
   * Function to remove the surrounding curly braces from a condition string.
   *
   * @param value The condition which should have it's curly brackets removed such as: {[FieldName][=][FieldValue]}
   * @return String without the surrounding curly brackets such as: [FieldName][=][FieldValue]
   */
  private static String RemoveCurlyBraces(String value) {
    // Because the split will have removed the } part of a condition when it is immediately followed by the {
    // this will ensure that the conditions have their curly braces removed accordingly
    String fldTest = value.trim();
    // Each brace is stripped independently, because only the outer ends of the whole string still
    // carry braces after the AND split.
    if (fldTest.startsWith("{") && fldTest.endsWith("}")) {
      return fldTest.substring(1, fldTest.length() - 1);
    } else {
      if (fldTest.startsWith("{")) {
        return fldTest.substring(1);
      } else {
        if (fldTest.endsWith("}")) {
          return fldTest.substring(0, fldTest.length() - 1);
        } else {
          return fldTest;
        }
      }
    }
  }

  /**
   * Class which allows for the condition of a Card Design item to be broken into it's individual parts. While only certain conditions
   * use or contain these these parts, this structure can be used for internal transfer of this information.
   */
  public static class TestParts {
    /**
     * The value extracted from a Card field needed to fulfill the condition.
     */
    public String values;
    /**
     * The Card field which should be tested.
     */
    public String fldName;
    /**
     * Determines whether the condition to test is an assertion (equals) or negation (not equals).
     */
    public Boolean assertCondition;
  }
}
