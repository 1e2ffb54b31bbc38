/*
 * Accepts agent status reports over POST and queues them on "eiagent-status-update-queue". doPost
 * validates the identifier pair before reading the body, then reads it through a reader that
 * SYMClientUtil supplies. It wraps resourceId and the text in a JSON envelope and checks the
 * values that form the file name before it queues. Unlike the data upload path, it applies no size
 * limit or JSON check and carries no rule id.
 */
package com.me.intelligence.core.webclient.servlet;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.intelligence.core.utils.EICommonUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EIAgentStatusUpdateServlet extends HttpServlet {
	private static final Logger AGENT_STATUS_LOGGER = Logger.getLogger("EAAgentStatusQueueLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The remote host is logged before any check, so rejected requests are also recorded.
		AGENT_STATUS_LOGGER.log(Level.INFO, "Data received from host : {0}", request.getRemoteHost());
		try {
			String resourceID = DMIAMEncoder.encodeSQL(request.getParameter("agentResourceIdentifier"));
			String resourceId = DMIAMEncoder.encodeSQL(request.getParameter("ResourceID"));
			// A rejected pair gets 403 before the body is read.
			if (!EICommonUtil.validateIdentifier(resourceID, resourceId)) {
				EXCEPTION_LOGGER.log(Level.SEVERE, "agentResourceIdentifier and ResourceID are different");
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			Reader reader = null;
			// A null reader is passed in, and the returned reader replaces it.
			reader = new SYMClientUtil().getProperEncodedReader(request, reader);
			String inputString = SyMUtil.getReaderContent(reader).toString();
			AGENT_STATUS_LOGGER.log(Level.INFO, "Going to process EI agent status...");

			DCQueueData queueData = new DCQueueData();
			queueData.postTime = System.currentTimeMillis();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("resourceId",resourceId);
			jsonObject.put("resultString",inputString);
			queueData.queueData = jsonObject.toString();
			String customerIdStr = request.getParameter("customerId");
			// Both values become parts of the file name below, so each non-null one is checked,
			// and either failing answers 403 without queuing.
			if ((customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr)) || ((resourceId != null && FileUploadUtil.hasVulnerabilityInFileName(resourceId)))) {
				AGENT_STATUS_LOGGER.log(Level.WARNING, "EIAgentStatusUpdateServlet : Going to reject the request: customerIdStr:{0} resourceId:{1} ruleId:{2}", new Object[]{customerIdStr, resourceId});
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
				return;
			}
			// Example: customerId 7 and resource 101 give "7-101-agentstatus-<millis>.txt"; an
			// absent customerId appears as "null".
			queueData.fileName = customerIdStr + "-" + resourceId + "-agentstatus-" + System.currentTimeMillis()
					+ ".txt";
			DCQueueHandler.addToQueue("eiagent-status-update-queue", queueData, jsonObject.toString());	// No I18N
			AGENT_STATUS_LOGGER.log(Level.INFO, "EI agent status data posted to queue successfully...");
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while processing data in EIAgentStatusUpdateServlet: ", e);
			// Any failure in reading or queuing answers 500.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
