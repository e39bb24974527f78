/*
 * Date and time helpers that convert between epoch milliseconds, Date objects and formatted
 * strings, including the web API forms "yyyy-MM-ddTHH:mm:ss" with an optional fraction and
 * trailing Z and "/Date(ms+hhmm)". Most formatters use Locale.UK and the default time zone unless
 * UTC is set explicitly. Parse failures mostly return 0, null or "" rather than throwing. TimeAgo
 * turns a duration into a rough "N units ago" phrase.
 */
package uk.co.ixtetix.android.smartcard.sdk.helpers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Helper functions for date and time
 */
public class DateUtils {

    public static final String DATE_FORMAT_UI = "dd/MM/yyyy";


    /**
     * Reports only the largest unit with at least one whole count, taking a month as 30 days and a
     * year as 365 days: 90,000,000 ms is under 30 days but over 86,400,000 ms, so it gives "1 day
     * ago", and 7,200,000 ms gives "2 hours ago".
     */
    public static class TimeAgo {
        /**
         * times and timesString are index-aligned and ordered from largest to smallest, which the
         * break in toDuration relies on.
         */
        public static final List<Long> times = Arrays.asList(
                TimeUnit.DAYS.toMillis(365),
                TimeUnit.DAYS.toMillis(30),
                TimeUnit.DAYS.toMillis(1),
                TimeUnit.HOURS.toMillis(1),
                TimeUnit.MINUTES.toMillis(1),
                TimeUnit.SECONDS.toMillis(1) );
        public static final List<String> timesString = Arrays.asList("year","month","day","hour","minute","second");

        public static String toDuration(long duration) {
            StringBuffer res = new StringBuffer();
            for(int i=0;i< TimeAgo.times.size(); i++) {
                Long current = TimeAgo.times.get(i);
                long temp = duration/current;
                if(temp>0) {
                    res.append(temp).append(" ").append( TimeAgo.timesString.get(i) ).append(temp > 1 ? "s" : "").append(" ago");
                    break;
                }
            }
            // Durations under one second, including negative ones, produce no unit and fall back
            // to this fixed text.
            if("".equals(res.toString()))
                return "0 second ago";
            else
                return res.toString();
        }
    }

    /**
     * Shifts the instant by the default zone's DST savings, usually 3,600,000 ms, only when that
     * instant falls in daylight time.
     */
    private static long applyDstOffset(long millisSinceEpoch, boolean subtractDstOffset) {
        TimeZone timeZone = TimeZone.getDefault();
        boolean inDst = timeZone.inDaylightTime(new Date(millisSinceEpoch));
        if(inDst) {
            if(subtractDstOffset)
                millisSinceEpoch -= timeZone.getDSTSavings();
            else
                millisSinceEpoch += timeZone.getDSTSavings();
        }

        return millisSinceEpoch;
    }

    /**
     * Add months to current date
     * @param offsetMonths
     */
    public static long addToDate(int offsetMonths){

        Calendar cal = Calendar.getInstance();

        // Calendar.add clamps the day of the month, so the 31st plus one month into a 30-day month
        // gives the 30th; negative offsets move back.
        cal.add(Calendar.MONTH, offsetMonths);

        return cal.getTimeInMillis();
    }

    public static Long dateToMilliSecs(Date sourceDate) {
        return sourceDate.getTime();
	}

	public static String getCurrentDateAsString(String format){
		Date dt = new Date(System.currentTimeMillis());
		// Locale.UK keeps the output independent of the device locale, and the default time zone
		// applies.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);
		return sdf.format(dt);
	}

    /**
     * Formats today as day, month and year and parses it back, which drops the time of day and
     * leaves local midnight in epoch ms, or 0 if parsing fails.
     */
    public static long getCurrentDateInMS() {
        String format = "dd/MM/yyyy";
        String dateAsString = getCurrentDateAsString(format);
        DateFormat df = new SimpleDateFormat(format, Locale.UK);
        try {
            Date date = df.parse(dateAsString);
            return date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

	public static String getCurrentDateStringPlusMinutes(int minutes, String format){
		Date dt = new Date(System.currentTimeMillis() + (minutes * 60 * 1000));
		return getDateString(dt, format);
	}

	public static Date getCurrentDateTime(){
		return new Date(System.currentTimeMillis());
	}
	
	public static String getCurrentDateTimeString(String format){
		// A zero-minute offset gives the current time in the requested format.
		return getCurrentDateStringPlusMinutes(0,format);
	}

	public static String getCurrentDateTimeUTCAsString(Date date) {
        if (date == null) {
            return "";
        }
        // getDateTimeInstance uses the default locale's style, but the UTC zone makes the clock
        // shown UTC time rather than local time.
        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateTimeFormat.format(date);
	}


	public static Date getDate(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so 0 is January; seconds and milliseconds keep the
		// current time's values because set does not touch them.
		cal.set(year, month, day, hour ,minute);
		return cal.getTime();
	}

	public static String getDateString(Date date, String format) {
        if (date == null) {
            return "";
        }
        try {
            // An invalid pattern throws IllegalArgumentException here, which the catch turns into
            // "".
            DateFormat df = new SimpleDateFormat(format, Locale.UK);
            return df.format(date);
        } catch (Exception ignored) {

        }
        return "";
	}

    /**
     * string format is /Date(milliSecs+hhmm)
     * i.e. /Date(1512345600000+0000)/
     * @param sMilliSecs
     * @return string as date object
     */
    public static Date getMilliSecStringToDate(String sMilliSecs){
        long lMilliSecs = 0;
        Date dtResult = null;

        if (sMilliSecs != null) {
            // Keeps only the text between the first "(" and the first ")", so
            // "/Date(123456+0100)/" becomes "123456+0100".
            if(sMilliSecs.indexOf("(") > -1){
                int iStart = sMilliSecs.indexOf("(") + 1;
                int iEnd = sMilliSecs.indexOf(")");
                sMilliSecs = sMilliSecs.substring(iStart, iEnd);
            }

            String[] sParts;

            // The lookbehind splits only at a sign that follows a digit, so a leading minus stays
            // with the number: "-1000+0100" gives "-1000" and "0100", and the offset part is not
            // used.
            sParts = sMilliSecs.split("(?<=\\d)[+-]");

            lMilliSecs = Long.valueOf(sParts[0]);
            dtResult = new Date(lMilliSecs);
        }
        return dtResult;
    }
    public static String getUTCdatetimeAsString() {
        String format = "dd/MM/yyyy";
        final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format((new Date()));
    }

	/**
	 * Values under 19 characters give 0. "T" becomes a space and any "Z" is removed and switches
	 * parsing to UTC, otherwise the default zone applies. After stripping, more than 19 characters
	 * selects the millisecond pattern and exactly 19 the seconds pattern; a parse failure gives 0.
	 */
	public static long getWebAPIDateStringInMilliSecs(String dtValue) {

        long milliseconds = 0;

        if (dtValue == null) return milliseconds;

        if (dtValue.length() < 19) return milliseconds;

        boolean hasUTCFlag = false;

        // a trailing Z marks the value as UTC
        if (dtValue.contains("Z")) {
            hasUTCFlag = true;
        }

        dtValue = dtValue.replace("T", " ");
        dtValue = dtValue.replace("Z", "");

        SimpleDateFormat sdf = null;

        if (dtValue.length() > 19) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.UK);
        } else {
            dtValue = dtValue.substring(0, 19);
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        }

        if (hasUTCFlag) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        try {
            milliseconds = sdf.parse(dtValue).getTime();
            return milliseconds;
        } catch (Exception ignored) {}

		return  milliseconds;
	}

    public static long getWebAPIShortDateStringInMilliSecs(String content, String format) {
        // Null content or format gives 0, and a ParseException also leaves 0.
        if (content == null || format == null) return 0;


        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.UK);
        Date date = null;
        long dateMs = 0;
        try {
            date = formatter .parse(content);
            dateMs = date.getTime();
        } catch(ParseException ex) {
            // do nothing
        }

        return dateMs;
    }


	/**
	 * Cutting to 19 characters drops any fraction, and because "Z" is removed the value is parsed
	 * in the default zone, not UTC. Null, empty or unparseable input gives null.
	 */
	public static Date getWebAPIDateValue(String dtValue) {
        //2017-12-09T00:00:00
		Date dtResult = null;

        if (dtValue == null) return null;
		if (!dtValue.isEmpty()) {
            dtValue = dtValue.replace("T", " ");
            dtValue = dtValue.replace("Z", "");

            dtValue = dtValue.substring(0, Math.min(dtValue.length(), 19));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
            try {
                dtResult = sdf.parse(dtValue);
            } catch (Exception ignored) {

            }
		}
		return dtResult;
	}

    public static boolean hasLocalDateExpired(long milliSecs) {

        // 86,399,000 ms is one day minus one second (86,400,000 minus 1,000), so a local-midnight
        // value counts as expired only after 23:59:59 that day.
        long lPlusOneDay = 86399000;

        long currentTimeMS = getCurrentTimeInMilliSecs();

        if (currentTimeMS > (milliSecs + lPlusOneDay)) {
            return true;
        }
        return false;
    }

    /**
     * @return true when dtDate1 is later than dtDate2
     */
    public static boolean isDateNewer(String dtDate1, String dtDate2) {
        // A null first date is never newer and a null second date always loses; if either fails to
        // parse, or both are equal, the result is false.
        if (dtDate1 == null) return false;
        if (dtDate2 == null) return true;

        Date dtObj1 = getWebAPIDateValue(dtDate1);
        Date dtObj2 = getWebAPIDateValue(dtDate2);

        if (dtObj1 != null && dtObj2 != null){
            if (dtObj1.getTime() > dtObj2.getTime()) return true;
        }

        return false;
    }

    /**
     * Parses the same way as getWebAPIDateValue, in the default zone with the fraction dropped,
     * but returns 0 instead of null when it cannot parse.
     */
    public static long getWebAPIDateStringToMilliseconds(String dtValue) {

        long milliseconds = 0;

        //2017-12-09T00:00:00
        if (dtValue != "" && dtValue != null) {
            dtValue = dtValue.replace("T", " ");
            dtValue = dtValue.replace("Z", "");

            dtValue = dtValue.substring(0, Math.min(dtValue.length(), 19));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

            try {
                milliseconds = sdf.parse(dtValue).getTime();
            } catch (Exception ignored) {

            }
        }
        return  milliseconds;
    }

	public static long getCurrentTimeInMilliSecs(){
		return System.currentTimeMillis();
	}


    public static long getCurrentTimeInMilliSecsUTC(){
        // Epoch milliseconds do not depend on a zone, so setting GMT changes the calendar fields
        // but not the value returned.
        Calendar calNowUTC = Calendar.getInstance();
        calNowUTC.setTimeZone(TimeZone.getTimeZone("GMT"));

        return calNowUTC.getTimeInMillis();
    }



    /**
     * When true, SimpleDateFormat with Locale.UK formats in the default zone; when false,
     * Android's DateFormat.format formats in the device's default zone and locale.
     */
    public static String milliSecondsToLocalDateTime(long milliSeconds, boolean applyLocalZone, String dateFormat){

        String sResult = "";
        if (applyLocalZone)
        {
            Date dtDate = new Date(milliSeconds);
            DateFormat format = new SimpleDateFormat(dateFormat, Locale.UK);

            format.setTimeZone(TimeZone.getDefault());
            sResult =  format.format(dtDate);

        } else {
            sResult = android.text.format.DateFormat.format(dateFormat, milliSeconds).toString();
        }

		return sResult;
	}

}
