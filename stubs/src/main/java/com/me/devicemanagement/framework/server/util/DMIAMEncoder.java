/*
 * Stand-in for the host's DMIAMEncoder. encodeSQL returns the value as given (null stays null):
 * request values reach this stand-in's database only as JDBC parameters, so nothing is escaped.
 */
package com.me.devicemanagement.framework.server.util;

public final class DMIAMEncoder {

    private DMIAMEncoder() {
    }

    public static String encodeSQL(String value) {
        return value;
    }
}
