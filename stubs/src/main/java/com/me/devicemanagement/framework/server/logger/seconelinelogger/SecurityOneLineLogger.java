/*
 * Stand-in for the host's security audit logger: one line per audited operation, written to the
 * java.util.logging logger "SecurityOneLineLogger".
 */
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class SecurityOneLineLogger {

    private static final Logger LOGGER = Logger.getLogger("SecurityOneLineLogger");

    private SecurityOneLineLogger() {
    }

    /** data: a String or a JSON object, logged as its text. */
    public static void log(String module, String operation, Object data, Level level) {
        LOGGER.log(level, "[{0}] [{1}] {2}", new Object[]{module, operation, data});
    }
}
