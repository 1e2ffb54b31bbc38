/*
 * Four calendar units, each converting a long count into every other unit as a whole number.
 * convert lets a destination unit pull a value from any source unit by calling that source's
 * matching toX method. Conversions with the whole factors 7, 12 and 365 multiply or use integer
 * division. Those with a fractional factor multiply or divide by a double and cast back, dropping
 * the fraction. Every constant overrides all six methods, so the base bodies that throw
 * AbstractMethodError are not reached through these constants.
 */
package com.me.intelligence.core.utils.units;

public enum DateDuration
{
    day
            {
                @Override
                public String getUnitName()
                {
                    return "day";
                }

                public long toDay(final long duration)
                {
                    return duration;
                }

                public long toWeek(final long duration)
                {
                    return duration / 7L;
                }

                public long toMonth(final long duration)
                {
                    // Dividing by a double and casting truncates toward zero: 90 days gives 90 /
                    // 30.417 ≈ 2.96, stored as 2.
                    return (long) (duration / 30.417);
                }

                public long toYear(final long duration)
                {
                    // Integer division drops the remainder, so 729 days gives 1 year.
                    return duration / 365L;
                }

                // day.convert(3, year) calls year.toDay(3) and returns 1095.
                public long convert(final long sourceDuration, final DateDuration sourceUnit)
                {
                    return sourceUnit.toDay(sourceDuration);
                }
            },
    week
            {
                @Override
                public String getUnitName()
                {
                    return "week";
                }

                public long toDay(final long duration)
                {
                    return duration * 7L;
                }

                public long toWeek(final long duration)
                {
                    return duration;
                }

                public long toMonth(final long duration)
                {
                    // For example, 9 weeks gives 9 / 4.345 ≈ 2.07, cast to 2.
                    return (long) (duration / 4.345);
                }

                public long toYear(final long duration)
                {
                    return (long) (duration / 52.143);
                }

                public long convert(final long sourceDuration, final DateDuration sourceUnit)
                {
                    return sourceUnit.toWeek(sourceDuration);
                }
            },
    month
            {
                @Override
                public String getUnitName()
                {
                    return "month";
                }

                public long toDay(final long duration)
                {
                    // 2 months gives 2 * 30.417 = 60.834, cast to 60 days. Converting back gives
                    // 60 / 30.417 ≈ 1.97, cast to 1, so a round trip need not return the starting
                    // count.
                    return (long) (duration * 30.417);
                }

                public long toWeek(final long duration)
                {
                    return (long) (duration * 4.345);
                }

                public long toMonth(final long duration)
                {
                    return duration;
                }

                public long toYear(final long duration)
                {
                    return duration / 12L;
                }

                public long convert(final long sourceDuration, final DateDuration sourceUnit)
                {
                    return sourceUnit.toMonth(sourceDuration);
                }
            },
    year
            {
                @Override
                public String getUnitName()
                {
                    return "year";
                }

                public long toDay(final long duration)
                {
                    return duration * 365L;
                }

                public long toMonth(final long duration)
                {
                    return duration * 12L;
                }

                public long toWeek(final long duration)
                {
                    // 2 years gives 2 * 52.143 = 104.286, cast to 104 weeks.
                    return (long) (duration * 52.143);
                }

                public long toYear(final long duration)
                {
                    return duration;
                }

                public long convert(final long sourceDuration, final DateDuration sourceUnit)
                {
                    return sourceUnit.toYear(sourceDuration);
                }
            };

    public String getUnitName()
    {
        throw new AbstractMethodError();
    }

    public long toDay(final long duration)
    {
        throw new AbstractMethodError();
    }

    public long toMonth(final long duration)
    {
        throw new AbstractMethodError();
    }

    public long toWeek(final long duration)
    {
        throw new AbstractMethodError();
    }

    public long toYear(final long duration)
    {
        throw new AbstractMethodError();
    }

    public long convert(final long sourceDuration, final DateDuration sourceUnit)
    {
        throw new AbstractMethodError();
    }
}
