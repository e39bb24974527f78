/*
 * Condition that compares a date held in a record field with either a fixed date or a date
 * relative to today, taken from text such as "d>=:Today+7". IAmCondition splits the text into an
 * operator and a date. It tries the dd-MMM-yyyy format first and then the today forms, and returns
 * null for text it cannot read so that the factory moves on. Meets parses the field value as
 * dd-MMM-yyyy or as a month name and year, then compares the operator's result with
 * assertCondition.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DateCondition implements IConditionMeets {

    private String fieldName;
    private Date dateToMatch;
    /**
     * Holds one of "=", "<", ">", "<=" or ">=", cut from the condition prefix.
     */
    private String op;
    private Boolean assertCondition;

    public DateCondition(String fieldName, Date dateToMatch, String op, Boolean assertCondition) {
        this.fieldName = fieldName;
        this.dateToMatch = dateToMatch;
        this.op = op;
        this.assertCondition = assertCondition;
    }

    public static IConditionMeets IAmCondition(String fieldName, String condition, Boolean assertCondition) {
        // Eight characters is exactly "d=:today", the shortest form that uses today.
        if (condition == null || condition.length() < 8) return null;
        if (!condition.startsWith("d=:") && !condition.startsWith("d>:") &&
                !condition.startsWith("d<:") && !condition.startsWith("d<=:") &&
                !condition.startsWith("d>=:")) return null;

        // A ':' in the third position means a one-character operator. For example, "d>=:Today+7"
        // has '=' there, so op is ">=", the date text starts at index 4, and the date text is
        // "Today+7".
        int opEnd = condition.charAt(2) == ':' ? 2 : 3;
        String op = condition.substring(1, opEnd);
        int dateStart = condition.charAt(2) != ':' ? 4 : 3;
        String dateValue = condition.substring(dateStart);
        try {
            DateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
            Date dateToMatch = format.parse(dateValue);

            return new DateCondition(fieldName, dateToMatch, op, assertCondition);

        } catch (Exception ex) {
            // The word today is recognised in any case.
            if (dateValue.toLowerCase().startsWith("today")) {
                if (dateValue.toLowerCase().equals("today")) {
                    // Midnight, as the record's dates are.
                    return new DateCondition(fieldName, DateUtils.truncate(new Date(), Calendar.DATE), op, assertCondition);
                }
                // Anything after "today" needs a sign and at least one digit, so the text must
                // reach seven characters; "today+" on its own is rejected.
                if (dateValue.length() < 7)
                {
                    // Assume a format of the form "Today+7"
                    return null;
                }
                // Index 5 holds the sign that follows the five letters of "today", and the rest is
                // the day count. For "Today+7" the target becomes midnight today plus seven days.
                char operator = dateValue.charAt(5);
                String addValue = dateValue.substring(6);
                try {
                    int numberOfDays = Integer.parseInt(addValue);
                    // Truncated to midnight so that the target lines up with record dates, which
                    // are parsed without a time.
                    Calendar calendar = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
                    if (operator == '+') {
                        calendar.add(Calendar.DAY_OF_YEAR, numberOfDays);
                    } else if (operator == '-') {
                        calendar.add(Calendar.DAY_OF_YEAR, numberOfDays * -1);
                    } else
                        return null;

                    return new DateCondition(fieldName, calendar.getTime(), op, assertCondition);

                } catch (Exception ex1) {
                    // A day count that is not an integer also gives null.
                    return null;
                }

            }
            // Text that is neither a dd-MMM-yyyy date nor a today form does not make a date
            // condition.
            return null;
        }
    }
    @Override
    public boolean Meets(HashMap<String, String> data) {
        // IAmCondition does not check the field name, so it can be blank here, and such a
        // condition is never met.
        if (StringUtils.isBlank(fieldName)) return false;
        if (data == null) return false;

        if (!data.containsKey(fieldName.toLowerCase())) return false;
        return DataValueMatch(data.get(fieldName.toLowerCase())) == assertCondition;
    }
    private boolean DataValueMatch(String dataValue) {
        // Handle date match conditions
        DateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

        try {
            // A field value that cannot be read makes DataValueMatch false, and that counts as met
            // when assertCondition is false.
            Date recordDate = format.parse(dataValue);
            return MeetsCondition(recordDate);
        } catch (Exception ex1) {
            // Falls back to month-and-year text; null means neither format matched.
            Date recordDate = ConvertMonthYearToDate(dataValue);
            if (recordDate == null) return false;
            return MeetsCondition(recordDate);
        }
    }
    private boolean MeetsCondition(Date recordDate) {
        // Each case reads as record op target. For example, for "<=",
        // dateToMatch.compareTo(recordDate) >= 0 means the record is on or before the target. "="
        // compares exact milliseconds, so both dates must fall on the same midnight.
        switch (op) {

            case "<=":
                return dateToMatch.compareTo(recordDate) >= 0;
            case ">=":
                return dateToMatch.compareTo(recordDate) <= 0;
            case ">":
                return dateToMatch.compareTo(recordDate) < 0;
            case "<":
                return dateToMatch.compareTo(recordDate) > 0;
            case "=":
                return dateToMatch.compareTo(recordDate) == 0;
            default:
                return false;
        }
    }

    private Date ConvertMonthYearToDate(String dataValue) {
        // Needs at least a three-letter month, a space and a four-digit year, which together make
        // seven characters.
        if (dataValue == null || dataValue.length() < 7) return null;
        // Expected form: "<month> <yyyy>"
        String monthValue = dataValue.substring(0, dataValue.length() - 5);
        int year;
        try {
            // The last four characters are the year. For example, "Jun " followed by four digits
            // leaves "Jun" as the month, because five characters, the space and the year, are cut
            // off the end.
            year = Integer.parseInt(dataValue.substring(dataValue.length() - 4));
        } catch (NumberFormatException ex) {
            return null;
        }
        // Year, month and day are set at midnight, as dates parsed from dd-MMM-yyyy are.
        Calendar calendar = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
        // Month names match in full or as three-letter forms, in any case; any other name returns
        // null.
        switch (monthValue.toLowerCase()) {
            case "mar":
            case "march":
                calendar.set(year, Calendar.MARCH, 1);
                break;
            case "apr":
            case "april":
                calendar.set(year, Calendar.APRIL, 1);
                break;
            case "may":
                calendar.set(year, Calendar.MAY, 1);
                break;
            case "jun":
            case "june":
                calendar.set(year, Calendar.JUNE, 1);
                break;
            case "jul":
            case "july":
                calendar.set(year, Calendar.JULY, 1);
                break;
            case "aug":
            case "august":

                calendar.set(year, Calendar.AUGUST, 1);
                break;
            case "sep":
            case "september":
                calendar.set(year, Calendar.SEPTEMBER, 1);
                break;
            case "oct":
            case "october":
                calendar.set(year, Calendar.OCTOBER, 1);
                break;
            case "nov":
            case "november":
                calendar.set(year, Calendar.NOVEMBER, 1);
                break;
            case "dec":
            case "december":
                calendar.set(year, Calendar.DECEMBER, 1);
                break;
            case "jan":
            case "january":
                calendar.set(year, Calendar.JANUARY, 1);
                break;
            case "feb":
            case "february":
                calendar.set(year, Calendar.FEBRUARY, 1);
                break;
            default:
                return null;
        }

        // The result is the first day of that month, and its time fields stay at the truncated
        // midnight.
        return calendar.getTime();
    }
}
