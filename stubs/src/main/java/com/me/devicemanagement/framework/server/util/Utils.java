/*
 * Stand-in for the host's Utils: display formatting of epoch-millisecond times in the user's
 * time zone and locale, and the bounds of "today".
 */
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public final class Utils {

    private static final String DATE_FORMAT = "MMM dd, yyyy";
    private static final String TIME_FORMAT = "MMM dd, yyyy hh:mm a";

    private Utils() {
    }

    /** Date and time such as "Jan 05, 2024 10:30 AM" (null for null). */
    public static String getTime(Long millis) {
        return getTime(millis, TIME_FORMAT);
    }

    /** The time in the given pattern, in the user's time zone (null for null). */
    public static String getTime(Long millis, String pattern) {
        return millis == null ? null : getTime(millis.longValue(), pattern,
                ApiFactoryProvider.getAuthUtilAccessAPI().getUserLocale(),
                ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone());
    }

    public static String getTime(long millis, String pattern, Locale locale, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    /** A date such as "Jan 05, 2024" (null for null). */
    public static String getDate(Long millis) {
        return getTime(millis, DATE_FORMAT);
    }

    /** For "today": startDate (midnight) and endDate (the last millisecond), in the user's time zone. */
    public static Hashtable getStartAndEndDates(String period) {
        if (!"today".equals(period)) {
            throw new IllegalArgumentException("Unknown period " + period);
        }
        java.time.ZoneId zone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone().toZoneId();
        LocalDate today = LocalDate.now(zone);
        Hashtable<String, Long> dates = new Hashtable<>();
        dates.put("startDate", today.atStartOfDay(zone).toInstant().toEpochMilli());
        dates.put("endDate", today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1);
        return dates;
    }
}
