/*
 * Stand-in for the host's agent-provisioning side (a whole host part, no agents here): the
 * provisioning call an add-on makes when enabled only records, in the log, that it was asked.
 */
package com.manageengine.service;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MeAgentApiFactoryProvider {
    private static final MeAgentProvisioningAPI PROVISIONING = new MeAgentProvisioningAPI();

    public static MeAgentProvisioningAPI getMeAgentProvisioningAPI() {
        return PROVISIONING;
    }

    public static class MeAgentProvisioningAPI {
        private static final Logger LOGGER = Logger.getLogger(MeAgentProvisioningAPI.class.getName());

        public void applicationAgentProvisioning(String addOnName) {
            LOGGER.log(Level.INFO, "Agent provisioning asked for add-on {0}", addOnName);
        }
    }
}
