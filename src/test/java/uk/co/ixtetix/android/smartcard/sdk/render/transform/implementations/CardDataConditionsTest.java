/*
 * Tests CardDataConditions.Meets against card values keyed in lower case. A condition string such
 * as "{[key]=[d<:date]}" names a value and a date comparison against it. The cases cover a
 * month-and-year value, a value that is not a date, the "today" and "today+1" forms, and a
 * condition built through DataConditionFactory with no text.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions.DataConditionFactory;

/** A render item's data conditions against a card's values (keys in lower case). */
public class CardDataConditionsTest {
    /**
     * Builds a one-entry map, the form of card values the conditions read.
     */
    private static HashMap<String, String> values(String key, String value) {
        HashMap<String, String> values = new HashMap<>();
        values.put(key, value);
        return values;
    }

    @Test
    public void aMonthAndYearValueIsTheFirstOfThatMonth() {
        // "March 2021" counts as the first day of that month, so it is before the first of April
        // and the less-than condition holds.
        assertTrue(CardDataConditions.Meets("{[issued]=[d<:01-Apr-2021]}", values("issued", "March 2021")));
    }

    @Test
    public void aWordInADateFieldDoesNotMeetADateCondition() {
        // A value that does not parse as a date fails the condition rather than throwing.
        assertFalse(CardDataConditions.Meets("{[issued]=[d<:01-Jan-2020]}", values("issued", "pending")));
    }

    @Test
    public void todayAndTomorrowEqualThoseDaysInTheRecord() {
        // Card values use the dd-MMM-yyyy form with English month names, the same form the
        // conditions compare against.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        Calendar day = Calendar.getInstance();
        // "today" equals the current date, and "today+1" equals the date one day later.
        assertTrue(CardDataConditions.Meets("{[expiry]=[d=:today]}", values("expiry", format.format(day.getTime()))));
        day.add(Calendar.DAY_OF_YEAR, 1);
        assertTrue(CardDataConditions.Meets("{[expiry]=[d=:today+1]}", values("expiry", format.format(day.getTime()))));
    }

    @Test
    public void aConditionWithoutTextMatchesABlankValue() {
        // A condition created with null text and true matches an empty value.
        assertTrue(DataConditionFactory.Create("status", null, true).Meets(values("status", "")));
    }
}
