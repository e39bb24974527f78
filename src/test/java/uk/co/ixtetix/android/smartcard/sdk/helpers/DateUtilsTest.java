/*
 * Tests DateUtils conversions with the JVM default zone set to Europe/London. The @Before saves
 * the current default and @After restores it, so each test sees a zone with daylight saving and
 * other tests in the JVM keep theirs. The tests cover the current UTC time, formatting to local
 * time, parsing web API date strings, comparing two date strings and reading "/Date(ms±hhmm)/"
 * values.
 */
package uk.co.ixtetix.android.smartcard.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Instant;
import java.util.TimeZone;

/** In a zone with daylight saving (London: GMT in winter, GMT+1 in summer). */
public class DateUtilsTest {
    /**
     * TimeZone.setDefault changes the zone for the whole JVM, so the previous default is kept here
     * and put back after each test.
     */
    private TimeZone saved;

    @Before
    public void inLondon() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void currentUtcTimeIsNow() {
        // A one-minute tolerance lets the two separate clock reads differ without failing the
        // test.
        assertTrue(Math.abs(DateUtils.getCurrentTimeInMilliSecsUTC() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void summerTimeInTheLocalZoneIsOneHourOn() {
        // Worked example: noon UTC in July falls in summer time, so with the boolean set to true
        // the formatted result is one hour ahead, at 13:00.
        long noonUtc = Instant.parse("2021-07-01T12:00:00Z").toEpochMilli();
        assertEquals("13:00", DateUtils.milliSecondsToLocalDateTime(noonUtc, true, "HH:mm"));
    }

    @Test
    public void aDateWithSecondsAndNoFractionIsRead() {
        // The string has no zone and no fraction of a second, yet it must equal the same time
        // parsed with a Z, so such strings are read as UTC.
        assertEquals(Instant.parse("2017-12-09T10:30:00Z").toEpochMilli(), DateUtils.getWebAPIDateStringToMilliseconds("2017-12-09T10:30:00"));
    }

    @Test
    public void aDateOnlyValueIsNotNewer() {
        // The first date is a later day but has no time part, and the method must still answer
        // false.
        assertFalse(DateUtils.isDateNewer("2024-01-02", "2024-01-01T00:00:00"));
    }

    @Test
    public void aSerializedDateWestOfUtcIsRead() {
        // The "-0500" suffix must not shift the result: getTime equals the milliseconds written in
        // the string.
        assertEquals(1512345600000L, DateUtils.getMilliSecStringToDate("/Date(1512345600000-0500)/").getTime());
    }
}
