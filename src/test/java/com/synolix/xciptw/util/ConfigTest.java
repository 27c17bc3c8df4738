/*
 * Checks the time helpers in Config and AppUtils with fixed inputs and worked results. The
 * exception is hourStampAfter, which is compared with the current clock.
 */
package com.synolix.xciptw.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void shiftTimeMovesAProgrammeTimeAndDropsTheOffset() {
        // 23:00 on 31 Dec plus 1 h 30 min crosses the year to 00:30 on 1 Jan, and the " +0000"
        // suffix is dropped from the result.
        assertEquals("20240101003000", Config.shiftTime("20231231230000 +0000", 1, 30));
        // Negative hours and minutes move back: 14:00 minus 1 h 30 min gives 12:30.
        assertEquals("20240105123000", Config.shiftTime("20240105140000", -1, -30));
    }

    @Test
    public void formatTimeOfAProgrammeTimeAndOfSeconds() {
        // The expected value is the hour and minute as written, 14:30, with the +0100 suffix not
        // applied.
        assertEquals("14:30", Config.formatTime("20240105143000 +0100"));
        // 75 s gives 01:15 with zero-padded minutes; 3725 s is 1 h 2 min 5 s, so 1:02:05 with an
        // unpadded hour.
        assertEquals("01:15", Config.formatTime(75));
        assertEquals("1:02:05", Config.formatTime(3725));
    }

    @Test
    public void dayDifferenceCountsWholeDays() {
        Date stored = new Date(0);
        // The end is 1 ms short of 7 days, and the expected 6 shows partial days are truncated,
        // not rounded.
        assertEquals(6, Config.dayDifference(stored, new Date(7L * 24 * 3600 * 1000 - 1)));
    }

    @Test
    public void minutesBetweenWrapsAGapBackAcrossMidnight() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // From 10:00 to 12:05 the next day gives 125, not 1565, so only the clock times count and
        // the date does not.
        assertEquals(125, AppUtils.minutesBetween(format.parse("01/02/2024 10:00:00"), format.parse("01/03/2024 12:05:00")));
        // An end clock time earlier than the start wraps across midnight: 23:50 to 00:10 gives 20
        // minutes.
        assertEquals(20, AppUtils.minutesBetween(format.parse("01/02/2024 23:50:00"), format.parse("01/02/2024 00:10:00")));
    }

    @Test
    public void hourStampAfterIsWholeHoursAhead() {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.HOUR_OF_DAY, 24);
        String stamp = Config.hourStampAfter(24);
        // The stamp is yyyyMMddHH of now plus 24 h followed by "0000", so minutes and seconds are
        // zeroed.
        assertEquals(new SimpleDateFormat("yyyyMMddHH").format(expected.getTime()) + "0000", stamp);
    }
}
