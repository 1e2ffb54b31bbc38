/*
 * Converts whole-number durations between eight fixed units, from milliseconds up to years, using
 * one shared table of millisecond sizes. Each enum constant overrides every toX method:
 * conversions to a coarser unit divide by the integer ratio of the two unit sizes, and conversions
 * to a finer unit multiply through checkForOverflow, which saturates instead of wrapping. convert
 * on a target unit simply calls the source unit's matching toX method, so the two directions
 * always agree. Months are counted as 30 days and years as 365 days. modifyDayTimestamp is
 * independent of the unit chosen and snaps an epoch-millisecond timestamp to local midnight.
 */
package com.me.intelligence.core.utils.units;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

public enum TimeDuration {
    /**
     * Time duration to represent one millisecond
     */
    millisecond {
        @Override
        public String getUnitName() {
            return "millisecond";
        }

        @Override
        public long toMillis(final long duration) {
            // Every other unit's size is stored in milliseconds, so this identity needs no
            // scaling.
            return duration;
        }

        @Override
        public long toSeconds(final long duration) {
            // Java long division truncates toward zero: 1999 ms gives 1 second and -1999 ms gives
            // -1.
            return duration / C1;
        }

        @Override
        public long toMinutes(final long duration) {
            return duration / C2;
        }

        @Override
        public long toHours(final long duration) {
            return duration / C3;
        }

        @Override
        public long toDays(final long duration) {
            return duration / C4;
        }

        @Override
        public long toWeeks(final long duration) {
            return duration / C5;
        }

        @Override
        public long toMonths(final long duration) {
            return duration / C6;
        }

        @Override
        public long toYears(final long duration) {
            return duration / C7;
        }

        // Calls the source unit's toMillis rather than converting here, so each pair of units is
        // handled in exactly one place.
        @Override
        public long convert(final long duration, final TimeDuration unit) {
            return unit.toMillis(duration);
        }
    },
    /**
     * Time duration to represent one second
     */
    second {
        @Override
        public String getUnitName() {
            return "second";
        }

        @Override
        public long toMillis(final long duration) {
            // The limit is Long.MAX_VALUE / 1000 = 9,223,372,036,854,775; any larger seconds value
            // returns Long.MAX_VALUE instead of a wrapped product.
            return TimeDuration.checkForOverflow(duration, second.C1, MAX / (second.C1 / second.C0));
        }

        @Override
        public long toSeconds(final long duration) {
            return duration;
        }

        @Override
        public long toMinutes(final long duration) {
            // The divisor is the ratio of the two millisecond sizes, 60,000 / 1000 = 60, so 9999
            // seconds gives 166.
            return duration / (minute.C2 / C1);
        }

        @Override
        public long toHours(final long duration) {
            return duration / (hour.C3 / C1);
        }

        @Override
        public long toDays(final long duration) {
            return duration / (day.C4 / second.C1);
        }

        @Override
        public long toWeeks(final long duration) {
            return duration / (week.C5 / second.C1);
        }

        @Override
        public long toMonths(final long duration) {
            // The divisor is 2,592,000,000 / 1000 = 2,592,000 seconds, the 30-day month defined by
            // C6.
            return duration / (month.C6 / second.C1);
        }

        @Override
        public long toYears(final long duration) {
            return duration / (year.C7 / second.C1);
        }

        @Override
        public long convert(final long duration, final TimeDuration unit) {
            return unit.toSeconds(duration);
        }
    },
    /**
     * Time duration to represent one Minute
     */
    minute {
        @Override
        public String getUnitName() {
            return "minute";
        }

        @Override
        public long toMillis(final long duration) {
            // The limit is Long.MAX_VALUE / 60,000; the multiplier and the limit share the same
            // ratio, so the product d * m can never exceed the long range.
            return TimeDuration.checkForOverflow(duration, minute.C2, (MAX / (minute.C2 / C0)));
        }

        @Override
        public long toSeconds(final long duration) {
            return TimeDuration.checkForOverflow(duration, minute.C2 / second.C1, MAX / (minute.C2 / second.C1));
        }

        @Override
        public long toMinutes(final long duration) {
            return duration;
        }

        @Override
        public long toHours(final long duration) {
            // Integer division of 3,600,000 by 60,000 gives 60, so 90 minutes returns 1 and -90
            // returns -1.
            return duration / (hour.C3 / minute.C2);
        }

        @Override
        public long toDays(final long duration) {
            return duration / (day.C4 / minute.C2);
        }

        @Override
        public long toWeeks(final long duration) {
            return duration / (week.C5 / minute.C2);
        }

        @Override
        public long toMonths(final long duration) {
            return duration / (month.C6 / minute.C2);
        }

        @Override
        public long toYears(final long duration) {
            return duration / (year.C7 / minute.C2);
        }

        @Override
        public long convert(final long duration, final TimeDuration unit) {
            return unit.toMinutes(duration);
        }
    },
    /**
     * Time duration to represent one Hour
     */
    hour {
        @Override
        public String getUnitName() {
            return "hour";
        }

        @Override
        public long toMillis(final long duration) {
            // With m = 3,600,000 the limit is 2,562,047,788,015 hours; one hour more returns
            // Long.MAX_VALUE and the same magnitude below zero returns Long.MIN_VALUE.
            return TimeDuration.checkForOverflow(duration, hour.C3, MAX / (hour.C3 / C0));
        }

        @Override
        public long toSeconds(final long duration) {
            return TimeDuration.checkForOverflow(duration, hour.C3 / second.C1, MAX / (hour.C3 / second.C1));
        }

        @Override
        public long toMinutes(final long duration) {
            return TimeDuration.checkForOverflow(duration, hour.C3 / minute.C2, MAX / (hour.C3 / minute.C2));
        }

        @Override
        public long toHours(final long duration) {
            return duration;
        }

        @Override
        public long toDays(final long duration) {
            return duration / (day.C4 / hour.C3);
        }

        @Override
        public long toWeeks(final long duration) {
            return duration / (week.C5 / hour.C3);
        }

        @Override
        public long toMonths(final long duration) {
            return duration / (month.C6 / hour.C3);
        }

        @Override
        public long toYears(final long duration) {
            return duration / (year.C7 / hour.C3);
        }

        @Override
        public long convert(final long duration, final TimeDuration unit) {
            return unit.toHours(duration);
        }
    },
    /**
     * Time duration to represent one Day
     */
    day {
        @Override
        public String getUnitName() {
            return "day";
        }

        @Override
        public long toMillis(final long duration) {
            return TimeDuration.checkForOverflow(duration, day.C4, MAX / (day.C4 / C0));
        }

        @Override
        public long toSeconds(final long duration) {
            return TimeDuration.checkForOverflow(duration, day.C4 / second.C1, MAX / (day.C4 / second.C1));
        }

        @Override
        public long toMinutes(final long duration) {
            return TimeDuration.checkForOverflow(duration, day.C4 / minute.C2, MAX / (day.C4 / minute.C2));
        }

        @Override
        public long toHours(final long duration) {
            return TimeDuration.checkForOverflow(duration, day.C4 / hour.C3, MAX / (day.C4 / hour.C3));
        }

        @Override
        public long toDays(final long duration) {
            return duration;
        }

        @Override
        public long toWeeks(final long duration) {
            return duration / (week.C5 / day.C4);
        }

        @Override
        public long toMonths(final long duration) {
            // The divisor is 30, so 59 days yields 1 month and 60 days yields 2.
            return duration / (month.C6 / day.C4);
        }

        @Override
        public long toYears(final long duration) {
            // The divisor is 365; leap days are not modelled, so 730 days yields exactly 2 years.
            return duration / (year.C7 / day.C4);
        }

        @Override
        public long convert(final long duration, final TimeDuration unit) {
            return unit.toDays(duration);
        }
    },
    /**
     * Time duration to represent one Week
     */
    week {
        @Override
        public String getUnitName() {
            return "week";
        }

        @Override
        public long toMillis(final long duration) {
            return TimeDuration.checkForOverflow(duration, week.C5, MAX / (week.C5 / C0));
        }

        @Override
        public long toSeconds(final long duration) {
            return TimeDuration.checkForOverflow(duration, week.C5 / second.C1, MAX / (week.C5 / second.C1));
        }

        @Override
        public long toMinutes(final long duration) {
            return TimeDuration.checkForOverflow(duration, week.C5 / minute.C2, MAX / (week.C5 / minute.C2));
        }

        @Override
        public long toHours(final long duration) {
            return TimeDuration.checkForOverflow(duration, week.C5 / hour.C3, MAX / (week.C5 / hour.C3));
        }

        @Override
        public long toDays(final long duration) {
            return TimeDuration.checkForOverflow(duration, week.C5 / day.C4, MAX / (week.C5 / day.C4));
        }

        @Override
        public long toWeeks(final long duration) {
            return duration;
        }

        @Override
        public long toMonths(final long duration) {
            // The ratio 30 days / 7 days is truncated to 4 before dividing, so 8 weeks gives 2
            // months and 7 weeks gives 1.
            return duration / (month.C6 / week.C5);
        }

        @Override
        public long toYears(final long duration) {
            // The ratio 365 / 7 is truncated to 52, so 104 weeks gives 2 years.
            return duration / (year.C7 / week.C5);
        }

        @Override
        public long convert(final long duration, final TimeDuration unit) {
            return unit.toWeeks(duration);
        }
    },
    /**
     * Time duration to represent one Month
     */
    month {
        @Override
        public String getUnitName() {
            return "month";
        }

        @Override
        public long toMillis(final long duration) {
            return TimeDuration.checkForOverflow(duration, month.C6, MAX / (month.C6 / C0));
        }

        @Override
        public long toSeconds(final long duration) {
            return TimeDuration.checkForOverflow(duration, month.C6 / second.C1, MAX / (month.C6 / second.C1));
        }

        @Override
        public long toMinutes(final long duration) {
            return TimeDuration.checkForOverflow(duration, month.C6 / minute.C2, MAX / (month.C6 / minute.C2));
        }

        @Override
        public long toHours(final long duration) {
            return TimeDuration.checkForOverflow(duration, month.C6 / hour.C3, MAX / (month.C6 / hour.C3));
        }

        @Override
        public long toDays(final long duration) {
            // Multiplies by 30, the ratio C6 / C4, so 2 months becomes 60 days.
            return TimeDuration.checkForOverflow(duration, month.C6 / day.C4, MAX / (month.C6 / day.C4));
        }

        @Override
        public long toWeeks(final long duration) {
            // The multiplier is the truncated ratio 30 / 7 = 4, so 3 months becomes 12 weeks; this
            // is consistent with week.toMonths dividing by the same 4.
            return TimeDuration.checkForOverflow(duration, month.C6 / week.C5, MAX / (month.C6 / week.C5));
        }

        @Override
        public long toMonths(final long duration) {
            return duration;
        }

        @Override
        public long toYears(final long duration) {
            // The ratio of a 365-day year to a 30-day month truncates to 12, so 12 months gives 1
            // year and 25 months gives 2.
            return duration / (year.C7 / month.C6);
        }

        @Override
        public long convert(final long duration, final TimeDuration unit) {
            return unit.toMonths(duration);
        }
    },
    /**
     * Time duration to represent one Year
     */
    year {
        @Override
        public String getUnitName() {
            return "year";
        }

        @Override
        public long toMillis(final long duration) {
            return TimeDuration.checkForOverflow(duration, year.C7, MAX / (year.C7 / C0));
        }

        @Override
        public long toSeconds(final long duration) {
            return TimeDuration.checkForOverflow(duration, year.C7 / second.C1, MAX / (year.C7 / second.C1));
        }

        @Override
        public long toMinutes(final long duration) {
            return TimeDuration.checkForOverflow(duration, year.C7 / minute.C2, MAX / (year.C7 / minute.C2));
        }

        @Override
        public long toHours(final long duration) {
            return TimeDuration.checkForOverflow(duration, year.C7 / hour.C3, MAX / (year.C7 / hour.C3));
        }

        @Override
        public long toDays(final long duration) {
            return TimeDuration.checkForOverflow(duration, year.C7 / day.C4, MAX / (year.C7 / day.C4));
        }

        @Override
        public long toWeeks(final long duration) {
            // The ratio 365 / 7 truncates to 52, so 1 year becomes 52 weeks.
            return TimeDuration.checkForOverflow(duration, year.C7 / week.C5, MAX / (year.C7 / week.C5));
        }

        @Override
        public long toMonths(final long duration) {
            // Uses the same truncated ratio of 12 as month.toYears, so converting years to months
            // and back returns the starting value.
            return TimeDuration.checkForOverflow(duration, year.C7 / month.C6, MAX / (year.C7 / month.C6));
        }

        @Override
        public long toYears(final long duration) {
            return duration;
        }


        @Override
        public long convert(final long duration, final TimeDuration unit) {
            return unit.toYears(duration);
        }
    };
    /**
     * C0 through C7 are unit sizes in milliseconds; the constant bodies read them only when a
     * method runs, after the static block below has filled them in.
     */
    private static final long C0;
    private static final long C1;
    private static final long C2;

    private static final long C3;
    private static final long C4;
    private static final long C5;
    private static final long C6;
    private static final long C7;
    private static final long MAX;


    static {
        // Each size builds on the previous one: C1 = 1000, C2 = 60,000, C3 = 3,600,000, C4 =
        // 86,400,000. C5, C6 and C7 are each derived from C4 rather than from their predecessor,
        // giving 604,800,000 (7 days), 2,592,000,000 (30 days) and 31,536,000,000 (365 days).
        MAX = Long.MAX_VALUE;
        C0 = 1L;
        C1 = C0 * 1_000L;
        C2 = C1 * 60L;
        C3 = C2 * 60L;
        C4 = C3 * 24L;
        C5 = C4 * 7L;
        C6 = C4 * 30L;
        C7 = C4 * 365L;
    }

    /**
     * Multiplies d by m, saturating instead of wrapping. Callers pass over = Long.MAX_VALUE / m,
     * so any |d| at or below over fits in a long. Values beyond it return Long.MAX_VALUE or
     * Long.MIN_VALUE depending on sign, and zero always yields zero.
     */
    private static long checkForOverflow(final long d, final long m, final long over) {
        if (d > over) {
            return Long.MAX_VALUE;
        }
        if (d < -over) {
            return Long.MIN_VALUE;
        }
        return d * m;
    }

    /**
     * Get the name of the TimeDuration Unit ( In singular )
     *
     * @return Name of the TimeDuration Unit
     */
    abstract public String getUnitName();

    /**
     * Convert the given time duration in the given unit to this unit. Conversions from finer to coarser granularity truncate, so lose precision. For example, converting <tt>9999</tt> seconds to minutes
     * yields <tt>166</tt>.
     *
     * @param sourceDuration the time duration in the given <tt>sourceUnit</tt>
     * @param sourceUnit     the unit of the <tt>sourceDuration</tt> argument
     * @return the converted duration in this unit, or <tt>Long.MIN_VALUE</tt> if conversion would negatively overflow, or <tt>Long.MAX_VALUE</tt> if it would positively overflow.
     */
    public long convert(long sourceDuration, TimeDuration sourceUnit) {
        // Every enum constant overrides this method and the other toX methods below, so these base
        // bodies are reached only by a constant that omits an override.
        throw new AbstractMethodError();
    }

    /**
     * Convert a duration in this unit to milliseconds
     *
     * @param duration the unconverted value
     * @return the converted value
     */
    public long toMillis(long duration) {
        throw new AbstractMethodError();
    }

    /**
     * Convert a duration in this unit to seconds
     *
     * @param duration the unconverted value
     * @return the converted value
     */
    public long toSeconds(long duration) {
        throw new AbstractMethodError();
    }

    /**
     * Convert a duration in this unit to minutes
     *
     * @param duration the unconverted value
     * @return the converted value
     */
    public long toMinutes(long duration) {
        throw new AbstractMethodError();
    }

    /**
     * Convert a duration in this unit to hours
     *
     * @param duration the unconverted value
     * @return the converted value
     */
    public long toHours(long duration) {
        throw new AbstractMethodError();
    }

    /**
     * Convert a duration in this unit to days
     *
     * @param duration the unconverted value
     * @return the converted value
     */
    public long toDays(long duration) {
        throw new AbstractMethodError();
    }

    /**
     * Convert a duration in this unit to weeks
     *
     * @param duration the unconverted value
     * @return the converted value
     */
    public long toWeeks(long duration) {
        throw new AbstractMethodError();
    }

    /**
     * Convert a duration in this unit to months
     *
     * @param duration the unconverted value
     * @return the converted value
     */
    public long toMonths(long duration) {
        throw new AbstractMethodError();
    }

    /**
     * Convert a duration in this unit to years
     *
     * @param duration the unconverted value
     * @return the converted value
     */
    public long toYears(long duration) {
        throw new AbstractMethodError();
    }

    /**
     * The result is the same whichever constant it is called on. Both steps use the JVM default
     * time zone: the timestamp is read as epoch milliseconds, reduced to its local calendar date,
     * placed at 00:00 on that date, and returned as epoch seconds, not milliseconds. On a day
     * where midnight falls in a time-zone gap, java.time moves the time later by the length of the
     * gap.
     */
    public long modifyDayTimestamp(long timestamp) {
        // Convert timestamp (milliseconds since epoch) to LocalDate
        LocalDate date = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate();

        // Set arbitrary time component (for example, 00:00)
        LocalTime arbitraryTime = LocalTime.of(0, 0);

        // Create LocalDateTime with modified time component
        LocalDateTime dateTimeWithArbitraryTime = LocalDateTime.of(date, arbitraryTime);

        // Convert back to epoch time (seconds since epoch)
        return dateTimeWithArbitraryTime.atZone(ZoneId.systemDefault()).toEpochSecond();
    }
}
