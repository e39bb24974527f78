package uk.co.ixtetix.android.smartcard.sdk.common.helpers;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.ixtetix.android.smartcard.sdk.helpers.DateUtils;

/**
 * Reads the dates written on cards (e.g. "31/12/2025", "2025-12-31", "31-Dec-2025") and writes
 * dates for the servers. The other date work is in helpers.DateUtils.
 */
public class DateHelpers {

    private static final String[] CARD_DATE_FORMATS = {"dd/MM/yyyy", "dd-MM-yyyy", "yyyy-MM-dd", "dd-MMM-yyyy", "dd MMM yyyy"};

    /**
     * @return the date at the start of the day (local time), or null when the text is blank or
     * in none of the card date formats
     */
    public static Date tryParseDateStringToDate(String dateString) {
        if (dateString == null || dateString.trim().isEmpty()) return null;
        String text = dateString.trim();
        for (String format : CARD_DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
            sdf.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = sdf.parse(text, position);
            if (date != null && position.getIndex() == text.length()) return date;
        }
        return null;
    }

    /**
     * @param endOfDay true for a date that lasts the whole day, such as an expiry date: the result
     *                 is then the last millisecond of that day rather than its start
     */
    public static Date dateStringToDate(String dateString, boolean endOfDay) {
        Date date = tryParseDateStringToDate(dateString);
        if (date == null || !endOfDay) return date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * @return the card date written in the given format, or "" when it does not parse
     */
    public static String convertDateString(String dateString, String format) {
        return DateUtils.getDateString(tryParseDateStringToDate(dateString), format);
    }

    /**
     * @return e.g. "2025-12-31T23:59:00.000Z"
     */
    public static String toISO8601UTC(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }
}
