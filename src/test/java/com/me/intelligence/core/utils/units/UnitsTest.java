/*
 * Unit tests for the Storage, TimeDuration, DateDuration and Measurement converters. As the
 * expected values show, convert is called on the target unit with the value and its source unit.
 * Results are truncated toward zero and clamp to the long range instead of overflowing.
 * Measurement instead takes the value and then the source and target unit names.
 */
package com.me.intelligence.core.utils.units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.ZoneId;
import org.junit.jupiter.api.Test;

class UnitsTest {

    @Test
    void storageConvertsInStepsOf1024AndTruncatesUpwards() {
        // 3 MB is 3 × 1024 = 3072 KB; 1500 bytes is 1500 / 1024 = 1.46, truncated to 1 KB; 1023 MB
        // falls short of 1 GB and gives 0.
        assertEquals(3072L, Storage.KB.convert(3, Storage.MB));
        assertEquals(1L, Storage.KB.convert(1500, Storage.bytes));
        assertEquals(0L, Storage.GB.convert(1023, Storage.MB));
        // Half of Long.MAX_VALUE in TB overflows when scaled to bytes and clamps to
        // Long.MAX_VALUE; the negative case clamps to Long.MIN_VALUE.
        assertEquals(Long.MAX_VALUE, Storage.bytes.convert(Long.MAX_VALUE / 2, Storage.TB));
        assertEquals(Long.MIN_VALUE, Storage.bytes.convert(Long.MIN_VALUE / 2, Storage.KB));
    }

    @Test
    void timeDurationUsesFixedMonthsAndYearsAndSaturates() {
        // 9999 s is 166.65 minutes, giving 166; −90 s is −1.5 minutes, giving −1, so rounding is
        // toward zero, not down.
        assertEquals(166L, TimeDuration.minute.convert(9999, TimeDuration.second));
        assertEquals(-1L, TimeDuration.minute.convert(-90, TimeDuration.second));
        // A month counts as 30 days and a year as 365. So 15 days give 2 weeks, 49 hours give 2
        // days, and 370 days give 1 year.
        assertEquals(30L, TimeDuration.day.convert(1, TimeDuration.month));
        assertEquals(365L, TimeDuration.day.convert(1, TimeDuration.year));
        assertEquals(2L, TimeDuration.week.convert(15, TimeDuration.day));
        assertEquals(2L, TimeDuration.day.convert(49, TimeDuration.hour));
        assertEquals(1L, TimeDuration.year.convert(370, TimeDuration.day));
        assertEquals(Long.MAX_VALUE, TimeDuration.millisecond.convert(Long.MAX_VALUE / 1000, TimeDuration.year));
    }

    @Test
    void dayTimestampIsLocalMidnightInSeconds() {
        ZoneId zone = ZoneId.systemDefault();
        long midnight = LocalDate.of(2024, 3, 5).atStartOfDay(zone).toEpochSecond();
        // The input is milliseconds 13 h 59 s past local midnight; the result is that midnight in
        // epoch seconds, in the system time zone.
        assertEquals(midnight, TimeDuration.hour.modifyDayTimestamp((midnight + 13 * 3600 + 59) * 1000));
    }

    @Test
    void dateDurationUsesAverageMonthAndWeekLengths() {
        // Consistent with 365 / 12 ≈ 30.42 days per month: 92 days is 3.02 months, giving 3, and 3
        // months is 91.25 days, giving 91. Likewise 18 weeks (126 days) is 4.14 months, giving 4.
        assertEquals(3L, DateDuration.month.convert(92, DateDuration.day));
        assertEquals(91L, DateDuration.day.convert(3, DateDuration.month));
        assertEquals(4L, DateDuration.month.convert(18, DateDuration.week));
        // 2 years is 104 weeks (365 / 7 ≈ 52.14 per year, so 104.3 truncated), and 25 months give
        // 2 years.
        assertEquals(104L, DateDuration.week.convert(2, DateDuration.year));
        assertEquals(2L, DateDuration.year.convert(25, DateDuration.month));
    }

    @Test
    void measurementPicksTheConverterByCategory() {
        // The category is looked up by its lower-case name; 2 GB to MB is 2 × 1024 = 2048.
        assertEquals(2048L, Measurement.getCategory("storage").convert(2L, "GB", "MB"));
        assertEquals(3L, Measurement.getCategory("date_duration").convert(92L, "day", "month"));
        assertEquals(120L, Measurement.getCategory("time_duration").convert(2L, "hour", "minute"));
        // percent returns the value unchanged whatever the unit names, and raw passes even null
        // through.
        assertEquals(85L, Measurement.percent.convert(85L, "x", "y"));
        assertNull(Measurement.raw.convert(null, null, null));
        // An unknown category, a unit name in the wrong case ("kb") and a null storage value are
        // each rejected with the exception shown.
        assertThrows(IllegalArgumentException.class, () -> Measurement.getCategory("volume"));
        assertThrows(IllegalArgumentException.class, () -> Measurement.storage.convert(1L, "kb", "MB"));
        assertThrows(NullPointerException.class, () -> Measurement.storage.convert(null, "KB", "MB"));
    }
}
