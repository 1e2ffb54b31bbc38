/*
 * Accepts agent result uploads over POST, checks them and hands them to the "eiagent-data-queue"
 * for asynchronous processing. doPost reads the whole body as UTF-8 and uses isResultStringJson to
 * decide whether it parses as JSON, and only then compares its size against a configured megabyte
 * limit. A request that passes the identifier and file-name checks is wrapped in a JSON envelope
 * holding resourceId, ruleId and the raw body. That envelope is both the queue payload and the
 * extra argument to addToQueue.
 */
package com.me.intelligence.core.webclient.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.utils.EICommonUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class AgentDataServlet extends HttpServlet {

	private static final Logger AGENT_DATA_LOGGER = Logger.getLogger("EAAgentDataQueueLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The property holds megabytes, so "5" gives 5 * 1024 * 1024 = 5,242,880 bytes; a
			// missing or non-numeric value throws and ends in the 500 response below.
			long fileSizeMaxLimit = Long.parseLong(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.post.file_size_limit.mb")) * 1024L * 1024L;
			InputStream resultObject = request.getInputStream();
			// The whole body is read into memory before the size check, so the limit decides only
			// whether the body is queued, not how much is read.
			String resultString = IOUtils.toString(resultObject, StandardCharsets.UTF_8);
			boolean isJSONFormat = isResultStringJson(resultString);
			long length = IOUtils.toByteArray(resultString).length;
			// The comparison is strictly less than, so a body of exactly the limit is refused.
			if (length < fileSizeMaxLimit) {
				String contentType = request.getHeader("Content-Type");
				String resourceID = DMIAMEncoder.encodeSQL(request.getParameter("agentResourceIdentifier"));
				String resourceId = DMIAMEncoder.encodeSQL(request.getParameter("ResourceID"));
				// Both parameters pass through encodeSQL before validateIdentifier sees them; a
				// rejected pair gets 403 and nothing is queued.
				if (!EICommonUtil.validateIdentifier(resourceID, resourceId)) {
					EXCEPTION_LOGGER.log(Level.SEVERE, "agentResourceIdentifier and ResourceID are different");
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				String ruleId = DMIAMEncoder.encodeSQL(request.getParameter("ruleId"));
				DCQueueData queueData = new DCQueueData();
				queueData.postTime = System.currentTimeMillis();
				queueData.servletContextPath = SecurityUtil.getContextPath(request);
				queueData.requestURI = request.getRequestURI();
				// isAgentQueue is set only when the body parsed as JSON and a ruleId parameter was
				// sent.
				if (isJSONFormat && ruleId != null) {
					queueData.isAgentQueue = true;
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("resourceId",resourceId);
				jsonObject.put("ruleId",ruleId);
				jsonObject.put("resultString",resultString);
				queueData.queueData = jsonObject.toString();
				// Only an exact "text/csv" header keeps the CSV type; no header or any other
				// value, including one with a charset parameter, is labelled JSON.
				if (contentType != null && contentType.equals("text/csv")) {
					queueData.contentType = "text/csv";
				}
				else {
					queueData.contentType = "application/json";
				}
				String customerIdStr = request.getParameter("customerId");
				// customerId, resourceId and ruleId all become parts of the file name below, so
				// each non-null one is checked first; any rejection answers 403 without queuing.
				if ((customerIdStr != null && FileUploadUtil.hasVulnerabilityInFileName(customerIdStr)) || (resourceId != null && FileUploadUtil.hasVulnerabilityInFileName(resourceId)) || (ruleId != null && FileUploadUtil.hasVulnerabilityInFileName(ruleId))) {
					AGENT_DATA_LOGGER.log(Level.WARNING, "AgentDataServlet : Going to reject the request: customerIdStr:{0} resourceId:{1} ruleId:{2}", new Object[]{customerIdStr, resourceId, ruleId});
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
					return;
				}
				// Example: customerId 7, resource 101 and rule 3 give
				// "7-101-agentdata-3-<millis>.txt"; an absent parameter appears as "null".
				queueData.fileName = customerIdStr + "-" + resourceId + "-agentdata-" + ruleId + "-"
						+ System.currentTimeMillis() + ".txt";
				DCQueueHandler.addToQueue("eiagent-data-queue", queueData, jsonObject.toString());	// No I18N
				AGENT_DATA_LOGGER.log(Level.INFO, "Added data to queue successfully...");
			}
			else {
				// Oversized bodies are dropped without queuing and only this status is set.
				response.setStatus(13001);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in adding queue data", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}


	/**
	 * Returns true when json-simple can parse the text as any JSON value and false on any
	 * exception, logging the entire text at SEVERE on failure.
	 */
	public boolean isResultStringJson(String resultString) {
		try {
			JSONParser jsonParser = new JSONParser();
			jsonParser.parse(resultString);
			return true;
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "The Given String Is Not JSON {0}", new Object[]{resultString});
			return false;
		}
	}
}
