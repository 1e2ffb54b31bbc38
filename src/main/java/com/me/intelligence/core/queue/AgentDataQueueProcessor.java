/*
 * Receives agent result messages from a queue, resolves the rule they belong to, and hands each
 * payload to a per-template event processor. preProcessQueueData unwraps the JSON envelope, looks
 * up the rule's template through a RuleTemplate-Rule join, rewrites qData so its body is the bare
 * result string, and stores the rule, resource and template in instance fields. processData reads
 * those fields and calls preProcessQueueData itself only when all five are still null. It then
 * routes either the whole body or each per-rule array to populateQueueData, which repeats the
 * template lookup and dispatches on template version and name.
 */
package com.me.intelligence.core.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.utils.EICommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentDataQueueProcessor extends DCQueueDataProcessor {
	private static final Logger AGENT_DATA_LOGGER = Logger.getLogger("EAAgentDataQueueLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
	/**
	 * Set by preProcessQueueData and read by processData; a null here after preprocessing means
	 * the body is keyed by rule id and must be split per key.
	 */
	private String ruleId = null;
	private Long resourceId = null;
	private Long ruleTemplateId = null;
	private Long version = 1L;
	private String templateName = null;
	private String ruleTemplateIdStr = null;

	@Override
	public boolean preProcessQueueData(DCQueueData qData) {
		try {
			
			AGENT_DATA_LOGGER.log(Level.INFO, "Inside preProcessQueueData of EIAgentDataQueueProcessor");
			// The envelope must carry resourceId as a numeric string and resultString; a missing
			// key throws, is logged below, and the method still falls through to the superclass
			// call.
			String queueData = (String) qData.queueData;
			JSONObject jsonObjectContent = EICommonUtil.convertStringToJSONObject(queueData);
			resourceId = Long.parseLong(jsonObjectContent.getString("resourceId"));
			this.ruleId =jsonObjectContent.has("ruleId")? jsonObjectContent.getString("ruleId"):null;
			String queueContent = jsonObjectContent.getString("resultString");
			Long version = 1L;
			boolean flag = Boolean.FALSE;
			// Without an explicit ruleId, the result string is a JSON object whose keys are rule
			// ids; the loop leaves ruleId as the last key iterated and sets flag so the id is
			// cleared again once the template is resolved.
			if(ruleId == null) {
				JSONObject jsonObject = new JSONObject(queueContent);
				Iterator<String> jsonObjectIterator = jsonObject.keys();
				while(jsonObjectIterator.hasNext()) {
					String key = jsonObjectIterator.next();
					ruleId = key;
					flag = Boolean.TRUE;
				}
			}
			// A ruleId that is not numeric throws here rather than returning false.
			if (!EICommonUtil.isRuleAvailable(Long.parseLong(ruleId))) {
				AGENT_DATA_LOGGER.log(Level.SEVERE, "Processing skipped as the rule id is invalid");
				return false;
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleTemplate"));
			Join join = new Join("RuleTemplate", "Rule", new String[] { "RULE_TEMPLATE_ID" },
					new String[] { "RULE_TEMPLATE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "RULE_TEMPLATE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "VERSION"));
			Criteria criteria = new Criteria(Column.getColumn("Rule", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);

			DataObject ruleDO = SyMUtil.getPersistence().get(selectQuery);
			if (ruleDO == null || ruleDO.isEmpty()) {
				AGENT_DATA_LOGGER.log(Level.SEVERE, "Rule ID does not match any existing rule templates");
				return false;
			}
			Row ruleRow = ruleDO.getFirstRow("RuleTemplate");

			// Get rule template name
			this.ruleTemplateId = (Long) ruleRow.get("RULE_TEMPLATE_ID");
			this.ruleTemplateIdStr = ruleTemplateId.toString();
			this.templateName = (String) ruleRow.get("TEMPLATE_NAME");
			version = Long.parseLong(String.valueOf(ruleRow.get("VERSION")));
			// Version 2 templates and key-derived ids both clear ruleId, which sends processData
			// down the per-key path that treats the body as an object mapping rule ids to arrays.
			if(version == 2L || flag) {
				ruleId = null;
			}
			
			// From here qData holds only the inner result string, so processData and the
			// superclass see the unwrapped payload, with the template name as the operation value.
			qData.operationValue = templateName;
			qData.queueData = queueContent;
			qData.contentType = "application/json";
			AGENT_DATA_LOGGER.log(Level.INFO, "Processing agent data for resource id - {0}, ruleId - {1}, ruleTemplateId - {2}, templateName - {3}", new Object[] {this.resourceId,this.ruleId, this.ruleTemplateId, this.templateName });

		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred in preProcessQueueData", e);
		}
		return super.preProcessQueueData(qData);
	}

	@Override
	public void processData(DCQueueData qData) {
		try {
			AGENT_DATA_LOGGER.log(Level.INFO, "Inside processData of EIAgentDataQueueProcessor");
			// All five fields null means preprocessing has not run on this instance; a false
			// result there stops processing.
			if(ruleId == null && resourceId == null && ruleTemplateId == null && templateName == null && ruleTemplateIdStr == null) {
				if(!preProcessQueueData(qData)) {
					return;
				}
			}
			String queueContent = (String) qData.queueData;
			boolean flag = Boolean.TRUE;
			// A retained ruleId means the body belongs to that single rule and is passed whole in
			// the old format, with isNewFlow false.
			if(ruleId !=null && EICommonUtil.isRuleAvailable(Long.parseLong(ruleId))) {
				flag =  populateQueueData(this.ruleId, queueContent, this.resourceId,Boolean.FALSE);
			}else {
				// Example: a body of {"12":[[a],[b]]} yields two calls with rule id 12, each given
				// one inner array serialized back to text and isNewFlow true; flag keeps only the
				// last call's result.
				JSONObject jsonObject = new JSONObject(queueContent);
				Iterator<String> jsonObjectIterator = jsonObject.keys();
				while(jsonObjectIterator.hasNext()) {
					String key = jsonObjectIterator.next();
					JSONArray dataJsonArray = new JSONArray(String.valueOf(jsonObject.get(key)));
					for(int j=0;j<dataJsonArray.length();j++) {
						JSONArray ruleJsonData = new JSONArray(String.valueOf(dataJsonArray.get(j)));
						flag = populateQueueData(key, ruleJsonData.toString(), this.resourceId,Boolean.TRUE);
					}	
				}
			}
			if(!flag) {
				AGENT_DATA_LOGGER.log(Level.SEVERE, "Processing skipped as the rule id is invalid");
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING, "Caught exception in processData() of EITelemetryQueueProcessor ",
					e);
		}

	}

	/**
	 * Returns false only when the rule id matches no template row; any exception is logged and
	 * still returns true, as does an unknown template name.
	 */
	public static boolean populateQueueData(String ruleId, String queueContent, Long resourceId, boolean isNewFlow) {
		try {
			
			String ruleTemplateName = null;
			Long version = 1L;
			AGENT_DATA_LOGGER.log(Level.FINE, "Fetched data: {0}", new Object[] { queueContent });

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleTemplate"));
			Join join = new Join("RuleTemplate", "Rule", new String[] { "RULE_TEMPLATE_ID" },
					new String[] { "RULE_TEMPLATE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "RULE_TEMPLATE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "VERSION"));
			Criteria criteria = new Criteria(Column.getColumn("Rule", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);

			DataObject ruleDO = SyMUtil.getPersistence().get(selectQuery);
			if (ruleDO == null || ruleDO.isEmpty()) {
				AGENT_DATA_LOGGER.log(Level.SEVERE, "Rule ID does not match any existing rule templates");
				return Boolean.FALSE;
			}
			Row ruleRow = ruleDO.getFirstRow("RuleTemplate");

			version = Long.parseLong(String.valueOf(ruleRow.get("VERSION")));
			
			// Get rule template name
			Long ruleTemplateId = (Long) ruleRow.get("RULE_TEMPLATE_ID");
			String ruleTemplateIdStr = ruleTemplateId.toString();
			String templateName = (String) ruleRow.get("TEMPLATE_NAME");
			ruleTemplateName = templateName;
			AGENT_DATA_LOGGER.log(Level.INFO, "Processing agent data for resource id - {0}, ruleId - {1}, ruleTemplateId - {2}, templateName - {3}", new Object[] {resourceId, ruleId, ruleTemplateId, templateName });
			
			// Version 1 templates go to a processor chosen by template name; a null name throws
			// from the switch and is caught below. Every other version goes to the generic
			// processor, which also receives the template name.
			if(version ==1) {
				
				// Processing based on template name
				switch (templateName) {
				case "app-crash":
					AppAuditProcessor.populateAppEventTable(queueContent, resourceId, ruleTemplateId, ruleId,isNewFlow);
					break;
				case "cpu-usage":
					CPUEventProcessor.populateCpuTable(queueContent, ruleTemplateIdStr, resourceId, ruleId,isNewFlow);
					break;
				case "memory-usage":
					MemoryEventProcessor.populateMemoryTable(queueContent, ruleTemplateIdStr, resourceId, ruleId,isNewFlow);
					break;

				case "battery-health":
					BatteryHealthProcessor.populateBatteryTable(queueContent, resourceId, ruleTemplateId, ruleId,isNewFlow);
					break;

				case "free-disk-space":
					FreeDiskSpaceQueueProcessor.populateFreeDiskSpaceTable(queueContent, resourceId, ruleTemplateId,
							ruleId,isNewFlow);
					break;

				default:
					AGENT_DATA_LOGGER.log(Level.SEVERE,
							"None of the predefined template names match. Skipping the queue process.");
				}
			}else {
				GenericAgentDataProcessor.populateQueueData(queueContent,resourceId,ruleTemplateId,ruleTemplateName,ruleId);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred While Populating Queue Data ", e);
		}
		return Boolean.TRUE;
	}

}
