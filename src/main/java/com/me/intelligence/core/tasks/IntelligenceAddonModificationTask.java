/*
 * Scheduled job that applies the current EndpointIntelligence addon status for the current
 * customer. It reads the status once, clears the addonTaskTriggered parameter, and regenerates
 * addon resource metadata for that customer and status. It then hands the same status to the addon
 * interface from IntelligenceFactoryProvider. Any exception stops the remaining steps and is
 * logged, not rethrown.
 */
package com.me.intelligence.core.tasks;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.MetaDataUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntelligenceAddonModificationTask implements SchedulerExecutionInterface {
    private static final Logger SCHEDULER_LOGGER = Logger.getLogger("EASchedulerLogger");

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    public void executeTask(Properties props) {
        try {
            SCHEDULER_LOGGER.log(Level.INFO, "Inside Addon modification task...");
            String moduleName = "EndpointIntelligence";
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            int moduleStatus = EICommonUtil.getEIAddonStatus();
            // The parameter is cleared before the later steps, so it stays deleted even if
            // metadata generation or the status change then fails.
            EICommonUtil.deleteEIParameter("addonTaskTriggered");
            MetaDataUtil.getInstance().generateAddonResourcesMeta(customerId, moduleStatus);
            IntelligenceFactoryProvider.getEndpointIntelligenceAddonInterface().modifyAddonStatus(moduleName, customerId, moduleStatus);
            SCHEDULER_LOGGER.log(Level.INFO, "Addon modification task has been executed successfully");
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while modifying addon : ", e);
        }
    }
}
