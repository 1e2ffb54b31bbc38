/*
 * Stand-in for the host's event log: each event is a row of HostEventLog; addEvent returns its id.
 */
package com.me.devicemanagement.framework.server.eventlog;

import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.util.Arrays;
import java.util.HashMap;

public class DCEventLogUtil {

    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    /** Records the event (the resource map and the update-time flag are not kept). */
    public Long addEvent(int eventId, String userName, HashMap resources, String remarksKey, Object remarksArgs, boolean updateTime) {
        String args = remarksArgs instanceof Object[] ? Arrays.toString((Object[]) remarksArgs) : (remarksArgs == null ? null : String.valueOf(remarksArgs));
        return HostJdbc.update("INSERT INTO HostEventLog (EVENT_ID, USER_NAME, REMARKS, REMARKS_ARGS, EVENT_TIME) VALUES (?, ?, ?, ?, ?)",
                eventId, userName, remarksKey, args, System.currentTimeMillis());
    }
}
