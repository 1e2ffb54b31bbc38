/*
 * Stand-in for the host's EventConstant: the login name of the host's system user.
 */
package com.me.devicemanagement.framework.server.eventlog;

public final class EventConstant {
    public static final String DC_SYSTEM_USER = "DC-SYSTEM-USER";

    private EventConstant() {
    }
}
