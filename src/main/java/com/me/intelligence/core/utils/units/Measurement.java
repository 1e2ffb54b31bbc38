/*
 * Maps a measurement category name to a way of converting values. raw and percent return the value
 * untouched. storage, time_duration and date_duration look up both unit names in the matching unit
 * enum and ask the destination unit to convert from the source. Categories and units are resolved
 * by exact enum constant name through valueOf, so an unknown or differently cased name throws
 * IllegalArgumentException.
 */
package com.me.intelligence.core.utils.units;

public enum Measurement
{
    raw
            {
                @Override
                public Long convert(final Long value, final String sourceUnit, final String destinationUnit)
                {
                    return value;
                }
            },
    storage
            {
                @Override
                public Long convert(final Long value, final String sourceUnit, final String destinationUnit)
                {
                    // Unit strings must be Storage constant names such as bytes or KB. The value
                    // is unboxed into a long parameter, so a null value throws
                    // NullPointerException here, unlike with raw and percent.
                    final Storage source = Storage.valueOf(sourceUnit);
                    final Storage destination = Storage.valueOf(destinationUnit);
                    return destination.convert(value, source);
                }
            },
    time_duration
            {
                @Override
                public Long convert(final Long value, final String sourceUnit, final String destinationUnit)
                {
                    final TimeDuration source = TimeDuration.valueOf(sourceUnit);
                    final TimeDuration destination = TimeDuration.valueOf(destinationUnit);
                    return destination.convert(value, source);
                }
            },
    date_duration
            {
                @Override
                public Long convert(final Long value, final String sourceUnit, final String destinationUnit)
                {
                    // convert(3L, "year", "day") reaches DateDuration.day.convert(3, year) and
                    // returns 1095.
                    final DateDuration source = DateDuration.valueOf(sourceUnit);
                    final DateDuration destination = DateDuration.valueOf(destinationUnit);
                    return destination.convert(value, source);
                }
            },
    percent
            {
                @Override
                public Long convert(final Long value, final String sourceUnit, final String destinationUnit)
                {
                    return value;
                }
            };

    public Long convert(final Long value, final String sourceUnit, final String destinationUnit)
    {
        throw new AbstractMethodError();
    }

    public static Measurement getCategory(final String measurementCategory)
    {
        return valueOf(measurementCategory);
    }
}
