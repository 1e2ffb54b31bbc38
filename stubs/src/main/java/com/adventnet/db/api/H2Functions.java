/*
 * Part of the persistence stand-in (no host class of this name): the host's own SQL functions that
 * H2 has no built-in for, registered by RelationalAPI.initialize with CREATE ALIAS.
 */
package com.adventnet.db.api;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;

public final class H2Functions {
    private H2Functions() {
    }

    /** COL_TO_USER_TIME_ZONE(ms, zone): the millisecond time as a date-time in the zone (an id or an offset such as +05:30). */
    public static Timestamp colToUserTimeZone(Long millis, String zone) {
        if (millis == null) {
            return null;
        }
        ZoneId id = zone == null || zone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(zone);
        return Timestamp.valueOf(Instant.ofEpochMilli(millis).atZone(id).toLocalDateTime());
    }
}
