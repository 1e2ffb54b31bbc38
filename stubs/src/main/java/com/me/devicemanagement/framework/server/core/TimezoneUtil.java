/*
 * Stand-in for the host's TimezoneUtil: a time zone's current offset from GMT as text
 * ("GMT+5:30", "GMT-8:00").
 */
package com.me.devicemanagement.framework.server.core;

import java.util.TimeZone;

public final class TimezoneUtil {

    private final TimeZone timeZone;

    private TimezoneUtil(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public static TimezoneUtil getTimeZone(String timeZoneId) {
        return new TimezoneUtil(TimeZone.getTimeZone(timeZoneId));
    }

    public String getOffset() {
        int minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        return String.format("GMT%s%d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
