/*
 * Stand-in for the host's DMApplicationHandler: turns the host's applications (modules such as
 * EI, SENSOR, WORKFLOW) on and off in HostDMApplication.
 */
package com.me.devicemanagement.framework.server.common;

import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class DMApplicationHandler {

    private static final Logger LOGGER = Logger.getLogger(DMApplicationHandler.class.getName());

    private DMApplicationHandler() {
    }

    public static void updateDMApplicationStatus(String applicationName, Boolean enabled) {
        HostJdbc.update("MERGE INTO HostDMApplication (APP_NAME, IS_ENABLED) KEY (APP_NAME) VALUES (?, ?)",
                applicationName, Boolean.TRUE.equals(enabled));
    }

    /** Reloads the list of enabled modules (here: reads and logs it). */
    public static void setDCModulesInExtn() {
        StringBuilder modules = new StringBuilder();
        for (Object[] row : HostJdbc.rows("SELECT APP_NAME FROM HostDMApplication WHERE IS_ENABLED = TRUE ORDER BY APP_NAME")) {
            modules.append(row[0]).append(' ');
        }
        LOGGER.log(Level.INFO, "Enabled modules: {0}", modules.toString().trim());
    }
}
