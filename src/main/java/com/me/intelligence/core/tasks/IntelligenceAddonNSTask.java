/*
 * Scheduler job that sends a bulk on-demand request to agents to start addon agent installation.
 * executeTask reads the command and the target resource ids from the task properties. It passes
 * them, with a JSON buffer built by getAddonAgentInstallRequestBuffer, to the core API's
 * sendAgentBulkNSRequest. Failures are logged and not rethrown.
 */
package com.me.intelligence.core.tasks;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntelligenceAddonNSTask implements SchedulerExecutionInterface {

    private static final Logger SCHEDULER_LOGGER = Logger.getLogger("EASchedulerLogger");

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    @Override
    public void executeTask(Properties props) {
        try {
            // A missing requestCommand defaults to 0; a non-numeric value throws
            // NumberFormatException, which the catch logs.
            int requestCommand = Integer.parseInt(props.getOrDefault("requestCommand", "0").toString());
            // A missing resourcesList becomes an empty list; the cast is unchecked, so wrong
            // element types only surface when the list is used.
            ArrayList<Long> resources = (ArrayList<Long>) props.getOrDefault("resourcesList", new ArrayList<>());
            IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().sendAgentBulkNSRequest(resources, requestCommand, getAddonAgentInstallRequestBuffer());
            SCHEDULER_LOGGER.log(Level.INFO, "On demand request has been sent to initiate agent installation");
        }
        catch(Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while initiating NS call for ea addon agent install: ",e);
        }
    }

    /**
     * Builds
     * {"agentrequestcommand":[{"request_command":1301}],"earequestparams":{"application_agent_uuid":...}}
     * as a string; the anonymous JSONObject subclasses fill themselves in instance initializers.
     */
    private String getAddonAgentInstallRequestBuffer() {
        String requestMsgBuffer = null;
        JSONArray requestParamArray = new JSONArray();
        JSONObject requestParamMsg = new JSONObject() {
            {
                put("request_command", 1301); //  Installation
            }
        };
        requestParamArray.put(requestParamMsg);

        JSONObject msgJSON = new JSONObject();
        msgJSON.put("agentrequestcommand", requestParamArray);
        requestParamMsg = new JSONObject() {
            {
                put("application_agent_uuid", "50a5c86a-eafc-11ed-a05b-0242ac120003");
            }
        };
        msgJSON.put("earequestparams", requestParamMsg);

        requestMsgBuffer = msgJSON.toString();
        return requestMsgBuffer;
    }
}
