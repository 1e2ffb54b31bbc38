/*
 * Handles an agent status queue message. The message is parsed as JSON, the resource id and the
 * inner resultString are read from it, and the resource must appear in the managed computer table
 * before anything is updated. From that inner JSON, the first entry of its "components" array is
 * stored through ResourceUtil.addOrUpdateEIAgentStatus together with the message's customer ID. A
 * missing or empty components list is only logged, and every exception is caught and logged.
 */
package com.me.intelligence.core.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EIAgentStatusUpdateProcessor extends DCQueueDataProcessor {

    private static final Logger AGENT_STATUS_LOGGER = Logger.getLogger("EAAgentStatusQueueLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    @Override
    public void processData(DCQueueData qData) {
        try {
            AGENT_STATUS_LOGGER.log(Level.INFO, "Inside processData of EIAgentStatusUpdateProcessor");
            Long customerID = qData.customerID;
            String queueData = (String) qData.queueData;
            JSONObject jsonObjectContent = EICommonUtil.convertStringToJSONObject(queueData);
            // The resource id arrives as a JSON string and is parsed here; a non-numeric value
            // ends processing in the catch block.
            Long resourceId = Long.parseLong(jsonObjectContent.getString("resourceId"));

            String queueContent = jsonObjectContent.getString("resultString");
            AGENT_STATUS_LOGGER.log(Level.INFO, "Queue data fetched successfully for resource id {0}:\n{1}", new Object[]{resourceId, queueContent});
            // Status is recorded only for resources known as managed computers; others are logged
            // and skipped.
            if (EICommonUtil.isAvailableInMgdComputer(resourceId)) {
                JSONObject queueDataJSON = EICommonUtil.convertStringToJSONObject(queueContent);
                // A status without a components key is treated as nothing to update rather than as
                // an error.
                if (!queueDataJSON.has("components")) {
                    AGENT_STATUS_LOGGER.log(Level.INFO, "components are empty");
                    return;
                }
                JSONArray componentArr = queueDataJSON.getJSONArray("components");
                if (componentArr.length() > 0) {
                    // Only the first component is used.
                    JSONObject componentJson = componentArr.getJSONObject(0);
                    ResourceUtil.addOrUpdateEIAgentStatus(resourceId, componentJson, customerID);
                } else {
                    AGENT_STATUS_LOGGER.log(Level.INFO, "ei component status json is not available");
                }
            } else{

                EXCEPTION_LOGGER.log(Level.SEVERE, "Resource {0} is not available in Managed Computer table", new Object[]{resourceId});
            }
        } catch (Exception e) {

            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while processing EI agent status queue: ", e);
        }
    }

}
