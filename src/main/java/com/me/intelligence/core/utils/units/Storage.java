/*
 * Converts storage sizes between bytes, KB, MB, GB and TB using powers of 1024 held in C0 to C4.
 * Each constant implements every toX method plus convert, which a destination unit uses to call
 * the source unit's matching toX. Conversions to a smaller unit multiply through checkForOverflow
 * and saturate at the long limits. Conversions to a larger unit divide and truncate toward zero,
 * which cannot overflow. Every constant overrides all seven methods, so the base bodies that throw
 * AbstractMethodError are not reached through these constants.
 */
package com.me.intelligence.core.utils.units;

public enum Storage
{
    bytes
            {
                @Override
                public String getUnitName()
                {
                    return "bytes";
                }

                public long toByte(final long value)
                {
                    return value;
                }

                public long toKB(final long value)
                {
                    // C1 / C0 is 1024, so 1500 bytes becomes 1 KB and -1500 becomes -1, and the
                    // remainder is lost.
                    return value / (Storage.C1 / Storage.C0);
                }

                public long toMB(final long value)
                {
                    return value / (Storage.C2 / Storage.C0);
                }

                public long toGB(final long value)
                {
                    return value / (Storage.C3 / Storage.C0);
                }

                public long toTB(final long value)
                {
                    return value / (Storage.C4 / Storage.C0);
                }

                // bytes.convert(3, KB) calls KB.toByte(3) and returns 3072.
                public long convert(final long sourceValue, final Storage sourceUnit)
                {
                    return sourceUnit.toByte(sourceValue);
                }
            },
    KB
            {
                @Override
                public String getUnitName()
                {
                    return "KB";
                }

                public long toByte(final long value)
                {
                    // The factor is a ratio of two constants, here 1024. The limit passed is
                    // Long.MAX_VALUE divided by that factor, so the product is computed only when
                    // it fits.
                    return Storage.checkForOverflow(value, Storage.C1 / Storage.C0, Storage.MAX / (Storage.C1 / Storage.C0));
                }

                public long toKB(final long value)
                {
                    return value;
                }

                public long toMB(final long value)
                {
                    return value / (Storage.C2 / Storage.C1);
                }

                public long toGB(final long value)
                {
                    return value / (Storage.C3 / Storage.C1);
                }

                public long toTB(final long value)
                {
                    return value / (Storage.C4 / Storage.C1);
                }

                public long convert(final long sourceValue, final Storage sourceUnit)
                {
                    return sourceUnit.toKB(sourceValue);
                }
            },
    MB
            {
                @Override
                public String getUnitName()
                {
                    return "MB";
                }

                public long toByte(final long value)
                {
                    return Storage.checkForOverflow(value, Storage.C2 / Storage.C0, Storage.MAX / (Storage.C2 / Storage.C0));
                }

                public long toKB(final long value)
                {
                    return Storage.checkForOverflow(value, Storage.C2 / Storage.C1, Storage.MAX / (Storage.C2 / Storage.C1));
                }

                public long toMB(final long value)
                {
                    return value;
                }

                public long toGB(final long value)
                {
                    // C3 / C2 is 1024, so 1536 MB gives 1 GB.
                    return value / (Storage.C3 / Storage.C2);
                }

                public long toTB(final long value)
                {
                    return value / (Storage.C4 / Storage.C2);
                }

                public long convert(final long sourceValue, final Storage sourceUnit)
                {
                    return sourceUnit.toMB(sourceValue);
                }
            },
    GB
            {
                @Override
                public String getUnitName()
                {
                    return "GB";
                }

                public long toByte(final long value)
                {
                    return Storage.checkForOverflow(value, Storage.C3 / Storage.C0, Storage.MAX / (Storage.C3 / Storage.C0));
                }

                public long toKB(final long value)
                {
                    return Storage.checkForOverflow(value, Storage.C3 / Storage.C1, Storage.MAX / (Storage.C3 / Storage.C1));
                }

                public long toMB(final long value)
                {
                    return Storage.checkForOverflow(value, Storage.C3 / Storage.C2, Storage.MAX / (Storage.C3 / Storage.C2));
                }

                public long toGB(final long value)
                {
                    return value;
                }

                public long toTB(final long value)
                {
                    // Dividing by 1024 truncates, so 1023 GB gives 0 TB.
                    return value / (Storage.C4 / Storage.C3);
                }

                public long convert(final long sourceValue, final Storage sourceUnit)
                {
                    return sourceUnit.toGB(sourceValue);
                }
            },
    TB
            {
                @Override
                public String getUnitName()
                {
                    return "TB";
                }

                public long toByte(final long value)
                {
                    // The factor C4 / C0 is 2^40, which makes the limit 8388607. So 8388607 TB
                    // converts to 9223370937343148032 bytes, while 8388608 TB saturates to
                    // Long.MAX_VALUE.
                    return Storage.checkForOverflow(value, Storage.C4 / Storage.C0, Storage.MAX / (Storage.C4 / Storage.C0));
                }

                public long toKB(final long value)
                {
                    return Storage.checkForOverflow(value, Storage.C4 / Storage.C1, Storage.MAX / (Storage.C4 / Storage.C1));
                }

                public long toMB(final long value)
                {
                    return Storage.checkForOverflow(value, Storage.C4 / Storage.C2, Storage.MAX / (Storage.C4 / Storage.C2));
                }

                public long toGB(final long value)
                {
                    return Storage.checkForOverflow(value, Storage.C4 / Storage.C3, Storage.MAX / (Storage.C4 / Storage.C3));
                }

                public long toTB(final long value)
                {
                    return value;
                }

                public long convert(final long sourceValue, final Storage sourceUnit)
                {
                    return sourceUnit.toTB(sourceValue);
                }
            };
    /**
     * Each unit's size in bytes: C1 = 1024, C2 = 1024^2, C3 = 1024^3 and C4 = 1024^4. The methods
     * divide one constant by another to get the factor between two units.
     */
    private static final long C0 = 1L;
    private static final long C1 = 1024L;
    private static final long C2 = 1048576L;
    private static final long C3 = 1073741824L;
    private static final long C4 = 1099511627776L;
    private static final long MAX = Long.MAX_VALUE;

    // Multiplies, clamping to Long.MAX_VALUE / Long.MIN_VALUE when the result would overflow.
    private static long checkForOverflow(final long value, final long multiplier, final long overflowLimit)
    {
        // The check runs before multiplying because value * multiplier would wrap silently in
        // Java. The limit is an integer division, so the largest fitting value still passes. With
        // multiplier 1024 the limit is 9007199254740991, and that value times 1024 stays below
        // Long.MAX_VALUE.
        if (value > overflowLimit)
        {
            return Long.MAX_VALUE;
        }
        // The negative side mirrors the positive one. -limit * multiplier stays above
        // Long.MIN_VALUE, so only values strictly below -limit are clamped.
        if (value < -overflowLimit)
        {
            return Long.MIN_VALUE;
        }
        return value * multiplier;
    }

    public String getUnitName()
    {
        throw new AbstractMethodError();
    }

    public long toTB(final long value)
    {
        throw new AbstractMethodError();
    }

    public long toGB(final long value)
    {
        throw new AbstractMethodError();
    }

    public long toMB(final long value)
    {
        throw new AbstractMethodError();
    }

    public long toKB(final long value)
    {
        throw new AbstractMethodError();
    }

    public long toByte(final long value)
    {
        throw new AbstractMethodError();
    }

    public long convert(final long sourceValue, final Storage sourceUnit)
    {
        throw new AbstractMethodError();
    }
}
