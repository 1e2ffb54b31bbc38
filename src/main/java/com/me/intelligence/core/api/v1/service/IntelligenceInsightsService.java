/*
 * Builds the response data for endpoint-insight API calls: affected-device counts per indicator,
 * and the summary, metadata and recommendation of one insight. Each public method builds one or
 * more select queries, reads the rows through DMDataSetWrapper, and flattens the values into plain
 * maps keyed by the strings callers read. The class keeps no state besides its two loggers, so
 * calls do not depend on each other or on their order. Most methods read rows inside an inner try
 * that logs and returns what was filled so far. An outer try turns other failures into an
 * APIException with INTERNAL_SERVER_ERROR and code GENERIC0005.
 */
package com.me.intelligence.core.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.utils.JsonUtils;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.factory.TroubleshootingUtilAPI;
import com.me.intelligence.core.ruletemplate.handlers.BatteryHealthHandler;
import com.me.intelligence.core.ruletemplate.handlers.CPUUsageHandler;
import com.me.intelligence.core.ruletemplate.handlers.DeviceAgeHandler;
import com.me.intelligence.core.ruletemplate.handlers.DeviceWarrantyHandler;
import com.me.intelligence.core.ruletemplate.handlers.DiskSpaceUsageHandler;
import com.me.intelligence.core.ruletemplate.handlers.InsightGenerationHandler;
import com.me.intelligence.core.ruletemplate.handlers.MemoryUsageHandler;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.InsightUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Instances hold no per-call data; every method reads what it needs from the database, the stored
 * EI parameters, I18N messages or the installation's conf folder each time it runs.
 */
public class IntelligenceInsightsService {
	/**
	 * Progress messages are written here after a method finishes its main path; stack traces go to
	 * EXCEPTION_LOGGER.
	 */
	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	/**
	 * Receives the stack traces that the catch blocks log before they either swallow the error or
	 * rethrow it as an APIException.
	 */
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	/**
	 * Appends two entries to the caller's list and returns that same list: indicator id "0" for
	 * hardware-affected devices and "1" for application-affected devices, each with a localized
	 * displayName and an affectedCount string. The counts are read from stored EI parameters
	 * rather than computed here. Any exception from the body is logged and swallowed, so the
	 * caller may get the list back with zero, one or two new entries.
	 */
	public List getIndicatorDeviceCount(List responseList) throws Exception {

			try {

				// Fixed ids written into the two entries as the strings "0" and "1"; unlike
				// getOldIndicatorAffectedCount, they are not read from RuleIndicator.
				long endpointHealthAffectedIndicators = 0;
				long endpointApplicationAffectedIndicators = 1;
				// When no device is under management, both counts are forced to "0" and any stored
				// parameter value is ignored.
				int managedResourceCount = EICommonUtil.fetchEAManagedResourceIDList().size();
				String affectedDevices;
				if(managedResourceCount > 0) {
					affectedDevices = EICommonUtil.getEIParamValue("HARDWARE_AFFECTED_RESOURCE_COUNT");
				}else{
					affectedDevices = "0";
				}

				HashMap<String,String> hashMap = new HashMap<String,String>();
				hashMap.put("indicatorId",String.valueOf(endpointHealthAffectedIndicators));
				hashMap.put("displayName",I18N.getMsg("ei.insights.hardware_affected_device", new Object[0]));
				// A parameter that is missing (null) is reported as "0", so affectedCount is never
				// null in either entry.
				hashMap.put("affectedCount",affectedDevices != null ? affectedDevices : "0");
				responseList.add(hashMap);

				// managedResourceCount was read once above, so both entries are decided by the
				// same managed-resource state even if it changes during the call.
				if(managedResourceCount > 0) {
					affectedDevices = EICommonUtil.getEIParamValue("APPLICATION_AFFECTED_RESOURCE_COUNT");
				}else{
					affectedDevices = "0";
				}
				// A fresh map is needed here: putting into the first map again would overwrite the
				// entry already added to responseList.
				hashMap = new HashMap<String,String>();
				hashMap.put("indicatorId",String.valueOf(endpointApplicationAffectedIndicators));
				hashMap.put("displayName",I18N.getMsg("ei.insights.application_affected_device", new Object[0]));
				hashMap.put("affectedCount",affectedDevices != null ? affectedDevices : "0");
				responseList.add(hashMap);

				EA_LOGGER.log(Level.INFO,"Response returned successfully for getIndicatorDeviceCount..");
			} catch (Exception e) {
				EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while executing query for retrieving indicator count: ",e);
			}
		return responseList;
	}

	/**
	 * Computes the two indicator entries from the rule tables instead of stored counts. It follows
	 * RuleIndicator, RuleTemplate, Rule, Insight, InsightToResourceMapping and EIManagedResource
	 * and counts resource rows per indicator name. Unlike getIndicatorDeviceCount it returns a new
	 * list, takes its indicator ids from the data, and turns a failure outside the row loop into
	 * an APIException.
	 */
	@Deprecated
	public List getOldIndicatorAffectedCount() throws Exception {
		try {
			List jsonObjectList = new ArrayList();

			SelectQuery rulesQuery = new SelectQueryImpl(Table.getTable("RuleIndicator"));
			rulesQuery.addJoin(new Join("RuleIndicator", "RuleTemplate", new String[]{"RULE_INDICATOR_ID"}, new String[]{"RULE_INDICATOR_ID"}, 1));
			rulesQuery.addJoin(new Join("RuleTemplate", "Rule", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, 1));
			rulesQuery.addJoin(new Join("Rule", "Insight", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
			rulesQuery.addJoin(new Join("Insight", "InsightToResourceMapping", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"},1));
			rulesQuery.addJoin(new Join("InsightToResourceMapping", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},2));
			rulesQuery.addSelectColumn(new Column("InsightToResourceMapping", "RESOURCE_ID"));
			rulesQuery.addSelectColumn(new Column("RuleIndicator", "INDICATOR_NAME"));
			rulesQuery.addSelectColumn(new Column("RuleIndicator", "RULE_INDICATOR_ID"));
			// Limits the rows to resources that pass the intelligence-managed criteria from
			// ResourceUtil.
			rulesQuery.setCriteria(ResourceUtil.getIntelligenceManagedCriteria());

			// Grouping on resource, indicator name and indicator id merges several insights of one
			// indicator that map the same resource into one row. The loop below therefore counts
			// distinct resources per indicator, not mappings. Example: r1 mapped by two system
			// insights and r2 by one give two system rows and a count of 2.
			List groupByColumnList = new ArrayList();
			groupByColumnList.add(new Column("InsightToResourceMapping", "RESOURCE_ID"));
			groupByColumnList.add(new Column("RuleIndicator", "INDICATOR_NAME"));
			groupByColumnList.add(new Column("RuleIndicator", "RULE_INDICATOR_ID"));
			GroupByClause groupBy=new GroupByClause(groupByColumnList);
			rulesQuery.setGroupByClause(groupBy);

			// Counters and ids start at 0, so an indicator with no rows at all is reported with
			// indicatorId "0" and affectedCount "0".
			int systemIndicatorCount =0;
			int applicationIndicatorCount =0;
			long systemIndicatorId =0;
			long applicationIndicatorId = 0;
			String resourceId ="";

			try{
				DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(rulesQuery);
				while (dataSet.next()) {
					// INDICATOR_NAME picks the bucket; rows with any other name than
					// system-indicator or application-indicator are skipped.
					String indicatorType = (String) dataSet.getValue("INDICATOR_NAME");
					if(indicatorType.equals("system-indicator")) {
						// String.valueOf turns a null RESOURCE_ID into the text "null", which is
						// what the check tests. Such a row still supplies the indicator id but
						// adds nothing to the count. Example: rows (r1, system) and (null,
						// application) give a system count of 1 and an application count of 0,
						// with both ids set.
						resourceId = String.valueOf(dataSet.getValue("RESOURCE_ID"));
						if (!resourceId.equals("null")) {
							systemIndicatorCount++;
							systemIndicatorId = (long) dataSet.getValue("RULE_INDICATOR_ID");
						}else{
							systemIndicatorId = (long) dataSet.getValue("RULE_INDICATOR_ID");
						}
					} else if (indicatorType.equals("application-indicator")) {
						resourceId = String.valueOf(dataSet.getValue("RESOURCE_ID"));
						if (!resourceId.equals("null")) {
							applicationIndicatorCount++;
							applicationIndicatorId = (long) dataSet.getValue("RULE_INDICATOR_ID");
						}else{
							applicationIndicatorId = (long) dataSet.getValue("RULE_INDICATOR_ID");
						}
					}
				}
			} catch (Exception e) {
				// A failure while reading rows is logged here, and the counts and ids gathered up
				// to that row are still returned.
				EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while executing query for retrieving indicator count: ",e);
			}
			// The entry order is fixed, hardware (system indicator) first and application second,
			// the same order getIndicatorDeviceCount uses.
			HashMap<String,String> hashMap = new HashMap<String,String>();
			hashMap.put("indicatorId",String.valueOf(systemIndicatorId));
			hashMap.put("displayName",I18N.getMsg("ei.insights.hardware_affected_device", new Object[0]));
			hashMap.put("affectedCount",String.valueOf(systemIndicatorCount));
			jsonObjectList.add(hashMap);

			hashMap = new HashMap<String,String>();
			hashMap.put("indicatorId",String.valueOf(applicationIndicatorId));
			hashMap.put("displayName",I18N.getMsg("ei.insights.application_affected_device", new Object[0]));
			hashMap.put("affectedCount",String.valueOf(applicationIndicatorCount));
			jsonObjectList.add(hashMap);

			EXCEPTION_LOGGER.log(Level.INFO,"Response returned successfully for getIndicatorDeviceCount..");
			return jsonObjectList;
		}
		catch(Exception e)
		{
			// Failures outside the row loop, such as while building the query or reading the I18N
			// messages, end here and reach the caller as an internal-server-error APIException.
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while executing query for retrieving indicator count: ",e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}

	}

	/**
	 * Builds the summary card for one insight. It derives a reference end time from stored
	 * generation timestamps, counts the managed devices in scope, and loads the insight's display
	 * pattern, rule template, version and computed parameters. Version 1 then picks a fixed branch
	 * by pattern key; version 2 uses InsightGenerationHandler and the template's alert mapping
	 * JSON. A normally returned map always has the same thirteen keys, and values a branch does
	 * not set keep their defaults. remoteOfficeId and customerGrpId narrow every count through
	 * getFilterSelectQuery.
	 */
	public Map getInsightSummary(Map responseList, Long insightId, String remoteOfficeId, String customerGrpId) throws Exception {
		try {
		List<String> indicatorNames = new ArrayList<>();
		// summaryViewName, description, summaryDisplayMsg, viewId and enableFilter are set only by
		// the app-crash branch; hoverMessage is also set by the CPU and memory branches. In every
		// other case they go out as null or false.
		String summaryViewName = null;
		String description = null;
		String summaryDisplayMsg = null;
		String viewId  = null;
		String hoverMessage= null;
		boolean enableFilter = false;
		// Parsing today's ISO date with this pattern gives midnight at the start of today in the
		// JVM's default time zone, so last30Days falls on a day boundary rather than the current
		// instant.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = sdf.parse(String.valueOf(LocalDate.now()));
		long last30Days  = date.getTime();
		// Steps back by the millisecond value Measurement returns for 30 days. last30Days is
		// passed to the handlers as a window start, while the CPU, memory and app-crash incident
		// queries build their own windows from schedulerLastRunTime.
		last30Days = last30Days - 	Measurement.getCategory("time_duration").convert(30L,"day", "millisecond");

		String lastIncidentGeneratedTime = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
		long schedulerLastRunTime = 0;

		// The reference end time prefers INSIGHT_LAST_GENERATED_TIME and falls back to
		// lastIncidentGeneratedTime. If both are missing, Long.parseLong(null) throws
		// NumberFormatException, and the outer catch turns that into an APIException.
		String insightLastGeneratedTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
		if (insightLastGeneratedTime != null) {
			schedulerLastRunTime = Long.parseLong(insightLastGeneratedTime);
		}
		else {
			schedulerLastRunTime = Long.parseLong(lastIncidentGeneratedTime);
		}

		long totalDeviceCount = 0;
		// statusCriteria is reused by the CPU and memory incident queries to keep them to
		// intelligence-managed resources.
		Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
		// Yields one row per computed parameter of the insight. Because the joins attach the
		// template name and version, the pattern, template and version repeat on every row.
		SelectQuery rulesQuery = new SelectQueryImpl(Table.getTable("Insight"));
		rulesQuery.addJoin(new Join("Insight", "InsightParam", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"}, 1));
		rulesQuery.addJoin(new Join("InsightParam","InsightParamComputed",new String[]{"INSIGHT_PARAM_ID"},new String[]{"INSIGHT_PARAM_ID"},1));
		rulesQuery.addJoin(new Join("Insight", "Rule", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 2));
		rulesQuery.addJoin(new Join("Rule", "RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, 2));
		rulesQuery.addSelectColumn(new Column("Insight", "INSIGHT_ID"));
		rulesQuery.addSelectColumn(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"));
		rulesQuery.addSelectColumn(new Column("InsightParam", "MAPPED_PARAM"));
		rulesQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));
		rulesQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
		rulesQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));

		// Counts the managed resources visible under the given remote office and customer group;
		// this total is the denominator of every device_percentage below.
		SelectQuery resourceCountTab = new SelectQueryImpl(Table.getTable("EIManagedResource"));
		Column resourceCountCol = new Column("EIManagedResource", "RESOURCE_ID").count();
		resourceCountCol.setColumnAlias("devicesCount");
		Criteria queryCriteria = ResourceUtil.getIntelligenceManagedCriteria();
		// The query returned by getFilterSelectQuery replaces resourceCountTab, and the count
		// column is added to that returned query.
		resourceCountTab = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customerGrpId, resourceCountTab, queryCriteria);
		resourceCountTab.addSelectColumn(resourceCountCol);
		DerivedColumn totalEventCount = new DerivedColumn("devicesCount", resourceCountTab);
		DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(resourceCountTab);
		// If no row comes back, totalDeviceCount stays 0, and each percentage below is then
		// reported as 0.
		while(dmDataSetWrapper.next()){
			totalDeviceCount = Long.parseLong(String.valueOf(dmDataSetWrapper.getValue("devicesCount")));
		}

		// Filters the parameter query to the requested insight before grouping, so parameters of
		// other insights never enter mappedParam.
		rulesQuery.setCriteria(new Criteria(new Column("Insight","INSIGHT_ID"),insightId,0));
		List groupByColumnList = new ArrayList();
		groupByColumnList.add(new Column("Insight","INSIGHT_ID"));
		groupByColumnList.add(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"));
		groupByColumnList.add(new Column("InsightParam", "MAPPED_PARAM"));
		groupByColumnList.add(new Column("InsightParamComputed", "PARAM_VALUE"));
		groupByColumnList.add(new Column("RuleTemplate", "TEMPLATE_NAME"));
		groupByColumnList.add(new Column("RuleTemplate", "VERSION"));
		GroupByClause groupBy=new GroupByClause(groupByColumnList);
		rulesQuery.setGroupByClause(groupBy);

		// Collects MAPPED_PARAM to PARAM_VALUE pairs plus two fixed keys, summaryParam and
		// ruleTemplateName. The version 1 handlers receive the whole map and read their thresholds
		// from it.
		HashMap<String, String> mappedParam = new HashMap<>();
		int insightResCount = 0;
		String ruleTemplate = null;
		String insightsDisplayValue = "";
		// Starts at 1, so an insight whose rows cannot be read is routed into the version 1
		// branch.
		Long version = 1l;

		try{
			DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(rulesQuery);
			while (dataSet.next()) {
				// Pattern, template and version are the same on every row of one insight, so the
				// last row's values stand for the insight.
				insightsDisplayValue = (String) dataSet.getValue("INSIGHT_DISPLAY_PATTERN");
				String paramValue = (String) dataSet.getValue("PARAM_VALUE");
				ruleTemplate = String.valueOf(dataSet.getValue("TEMPLATE_NAME"));
				// VERSION is parsed from its text form; a null version becomes "null", throws
				// here, and is caught below with version keeping its previous value.
				version = Long.parseLong(String.valueOf(dataSet.getValue("VERSION")));
				mappedParam.put("summaryParam",insightsDisplayValue);
				mappedParam.put("ruleTemplateName",ruleTemplate);
				// Nulls and the literal strings "true" and "false" are left out of mappedParam.
				// Example: rows (cpu_usage_percent, "90") and (flag, "true") store only
				// cpu_usage_percent.
				if (paramValue != null && !paramValue.equals("true") && !paramValue.equals("false")) {
					mappedParam.put((String) dataSet.getValue("MAPPED_PARAM"), paramValue);
				}
			}
			EA_LOGGER.log(Level.INFO,"Constructed query for insight summary..");
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while executing query for retrieving mapped param in insight service: ", e);
		}

		// These are the values returned when no branch matches or a branch fails partway through.
		String totalIncidents = "";
		String viewName = "";
		String label = "Total incidents";
		boolean summaryStatus = false;
		boolean troubleshootStatus = false;

		try {
			String paramValue = "";
			// paramName is the insight's display-pattern key, and version 1 insights are told
			// apart by this key alone. If no row was read it is null, the comparison throws, and
			// the catch below leaves the defaults in place.
			String paramName = mappedParam.get("summaryParam");
			// version is a Long compared with long literals, which unboxes it; a version other
			// than 1 or 2 matches no branch and returns the defaults.
			if(version == 1l) {
				if (paramName.equals("ei.insights.default.cpu-usage.pattern")) {
					paramValue = mappedParam.get("cpu_usage_percent");
					// The CPU handler builds the affected-resource query from mappedParam, the two
					// window times and the scope arguments; only the first RESOURCE_COUNT cell is
					// read.
					SelectQuery selectQuery = new CPUUsageHandler().getAffectedDeviceCountQuery(mappedParam, last30Days, schedulerLastRunTime,remoteOfficeId, customerGrpId);
					DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(selectQuery);
					if (resultSet.next()) {
						// The cast needs the column to come back as an Integer; any other type
						// throws ClassCastException into the catch below.
						insightResCount = (int) resultSet.getValue("RESOURCE_COUNT");
					}
					// Integer division truncates: 7 affected devices out of 40 gives 700 / 40 =
					// 17, not 17.5. A zero totalDeviceCount gives a percentage of 0.
					long devicePercent = totalDeviceCount > 0 ? insightResCount * 100 / totalDeviceCount : 0;
					// The pattern key is first resolved to its message text, and only then are {0}
					// and {device_percentage} substituted by plain string replacement. A
					// placeholder missing from the text is simply left alone.
					insightsDisplayValue = EICommonUtil.getMsgFromPropFile(insightsDisplayValue, true, new Object[]{new HashMap<>()});
					insightsDisplayValue = insightsDisplayValue.replace("{0}", paramValue);
					insightsDisplayValue = insightsDisplayValue.replace("{device_percentage}", String.valueOf(devicePercent));

					// Counts CPU incident rows, not devices: every EICpuUsage row that passes the
					// criteria adds one, so one device can be counted many times.
					SelectQuery cpuUsageQuery = new SelectQueryImpl(Table.getTable("EICpuUsage"));
					Column incidentColumn = (new Column("EICpuUsage", "RESOURCE_ID")).count();
					incidentColumn.setColumnAlias("incidentCount");
					cpuUsageQuery.addSelectColumn(incidentColumn);
					cpuUsageQuery.addJoin(new Join("EICpuUsage", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
					Criteria paramCriteria = (new Criteria(new Column("EICpuUsage", "USAGE_PERCENTAGE"), paramValue, 4));
					// The incident window runs from schedulerLastRunTime minus 30 times
					// ONE_DAY_IN_MILLIS up to schedulerLastRunTime. It is anchored at the last
					// generation run, not at today's midnight like last30Days.
					Criteria endTimeCriteria = (new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), (Long) schedulerLastRunTime - EIConstants.ONE_DAY_IN_MILLIS * 30, 4));
					Criteria durationCriteria = (new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), schedulerLastRunTime, 6));
					Criteria cpuUsageQueryCriteria = paramCriteria.and(statusCriteria).and(endTimeCriteria).and(durationCriteria);
					// The combined criteria go through getFilterSelectQuery with the same office
					// and group arguments used for totalDeviceCount.
					cpuUsageQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customerGrpId, cpuUsageQuery, cpuUsageQueryCriteria);
					DMDataSetWrapper cpuUsageDataSet = DMDataSetWrapper.executeQuery(cpuUsageQuery);
					while (cpuUsageDataSet.next()) {
						totalIncidents = String.valueOf(cpuUsageDataSet.getValue("incidentCount"));
					}
					viewName = "EICPUUsageInsightsView";
					hoverMessage = EICommonUtil.getMsgFromPropFile("ei.insights.hover.cpu-usage.msg", true, new Object[]{new HashMap<>()});
					// Troubleshooting is offered only when it is enabled overall and applies to
					// the group name this branch passes; each branch names its own group.
					TroubleshootingUtilAPI troubleshootingUtilAPI = IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
					troubleshootStatus = troubleshootingUtilAPI.isTroubleshootEnabled() && troubleshootingUtilAPI.isTroubleshootApplicableForInsight("CPUEventTroubleshoot");
				} else if (paramName.equals("ei.insights.default.memory-usage.pattern")) {
					paramValue = mappedParam.get("memory_usage_percent");
					// Same steps as the CPU branch, run against EIMemoryUsage with the
					// memory_usage_percent threshold and its own view, hover message and
					// troubleshoot group.
					SelectQuery selectQuery = new MemoryUsageHandler().getAffectedDeviceCountQuery(mappedParam, last30Days,schedulerLastRunTime,remoteOfficeId, customerGrpId);
					DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(selectQuery);

					if (resultSet.next()) {
						insightResCount = (int) resultSet.getValue("RESOURCE_COUNT");
					}
					long devicePercent = totalDeviceCount > 0 ? insightResCount * 100 / totalDeviceCount : 0;
					insightsDisplayValue = EICommonUtil.getMsgFromPropFile(insightsDisplayValue, true, new Object[]{new HashMap<>()});
					insightsDisplayValue = insightsDisplayValue.replace("{0}", paramValue);
					insightsDisplayValue = insightsDisplayValue.replace("{device_percentage}", String.valueOf(devicePercent));

					SelectQuery memoryUsageQuery = new SelectQueryImpl(Table.getTable("EIMemoryUsage"));
					Column incidentColumn = (new Column("EIMemoryUsage", "RESOURCE_ID")).count();
					incidentColumn.setColumnAlias("incidentCount");
					memoryUsageQuery.addSelectColumn(incidentColumn);
					memoryUsageQuery.addJoin(new Join("EIMemoryUsage", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
					Criteria paramCriteria = (new Criteria(new Column("EIMemoryUsage", "USAGE_PERCENTAGE"), paramValue, 4));
					Criteria endTimeCriteria = (new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), (Long) schedulerLastRunTime - EIConstants.ONE_DAY_IN_MILLIS * 30, 4));
					Criteria durationCriteria = (new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), schedulerLastRunTime, 6));
					Criteria memoryUsageQueryCriteria = paramCriteria.and(statusCriteria).and(endTimeCriteria.and(durationCriteria));
					memoryUsageQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customerGrpId, memoryUsageQuery, memoryUsageQueryCriteria);
					DMDataSetWrapper memoryUsageDataSet = DMDataSetWrapper.executeQuery(memoryUsageQuery);
					while (memoryUsageDataSet.next()) {
						totalIncidents = String.valueOf(memoryUsageDataSet.getValue("incidentCount"));
					}
					viewName = "EIMemoryUsageInsightsView";
					hoverMessage = EICommonUtil.getMsgFromPropFile("ei.insights.hover.memory-usage.msg",true, new Object[]{new HashMap<>()});
					TroubleshootingUtilAPI troubleshootingUtilAPI  = IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
					troubleshootStatus = troubleshootingUtilAPI.isTroubleshootEnabled() && troubleshootingUtilAPI.isTroubleshootApplicableForInsight("MemoryEventTroubleshoot");
				} else if (paramName.equals("ei.insights.default.battery-health.pattern")) {

					// In the battery, disk, warranty and device-age branches, totalIncidents is
					// the affected-device count itself rather than a count from an incident table.
					SelectQuery selectQuery = new BatteryHealthHandler().getAffectedDeviceCountQuery(mappedParam, last30Days, schedulerLastRunTime,remoteOfficeId,customerGrpId);
					DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(selectQuery);

					// Unlike the CPU and memory branches, this loop reads every row and keeps the
					// last RESOURCE_COUNT.
					while (resultSet.next()) {
						insightResCount = (int) resultSet.getValue("RESOURCE_COUNT");
					}

					long devicePercent = totalDeviceCount > 0 ? insightResCount*100/totalDeviceCount : 0;

					insightsDisplayValue = EICommonUtil.getMsgFromPropFile(insightsDisplayValue, true, new Object[]{new HashMap<>()});
					insightsDisplayValue = insightsDisplayValue.replace("{device_percentage}",String.valueOf(devicePercent));
					totalIncidents = String.valueOf(insightResCount);
					viewName = "EIBatteryUsageInsightsView";
					TroubleshootingUtilAPI troubleshootingUtilAPI  = IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
					troubleshootStatus = troubleshootingUtilAPI.isTroubleshootEnabled() && troubleshootingUtilAPI.isTroubleshootApplicableForInsight("BatteryEventTroubleshoot");
				} else if (paramName.equals("ei.insights.default.free-disk-space.pattern")) {
					// This branch passes "$total" and false to the disk handler, and the OS-drive
					// branch passes "$total_os" and true. Apart from the view name, those two
					// arguments are the only difference between the two branches.
					SelectQuery selectQuery = DiskSpaceUsageHandler.getAffectedDeviceQuery(mappedParam, last30Days, schedulerLastRunTime,remoteOfficeId,customerGrpId, "$total", false);
					DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(selectQuery);

					while (resultSet.next()) {
						insightResCount = (int) resultSet.getValue("RESOURCE_COUNT");
					}

					long devicePercent = totalDeviceCount > 0 ? insightResCount*100/totalDeviceCount : 0;
					insightsDisplayValue = EICommonUtil.getMsgFromPropFile(insightsDisplayValue, true, new Object[]{new HashMap<>()});
					insightsDisplayValue = insightsDisplayValue.replace("{device_percentage}",String.valueOf(devicePercent));
					// {0} receives the raw free_disk_space parameter; if that key is absent from
					// mappedParam, replace throws NullPointerException into the catch below.
					insightsDisplayValue = insightsDisplayValue.replace("{0}", mappedParam.get("free_disk_space"));
					totalIncidents = String.valueOf(insightResCount);
					viewName = "EIDiskSpaceInsightsView";
					TroubleshootingUtilAPI troubleshootingUtilAPI  = IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
					troubleshootStatus = troubleshootingUtilAPI.isTroubleshootEnabled() && troubleshootingUtilAPI.isTroubleshootApplicableForInsight("FreeDiskTroubleshoot");
				} else if (paramName.equals("ei.insights.default.free-disk-space-os.pattern")) {
					SelectQuery selectQuery = DiskSpaceUsageHandler.getAffectedDeviceQuery(mappedParam, last30Days, schedulerLastRunTime,remoteOfficeId,customerGrpId, "$total_os", true);
					DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(selectQuery);

					while (resultSet.next()) {
						insightResCount = (int) resultSet.getValue("RESOURCE_COUNT");
					}

					long devicePercent = totalDeviceCount > 0 ? insightResCount*100/totalDeviceCount : 0;
					insightsDisplayValue = EICommonUtil.getMsgFromPropFile(insightsDisplayValue, true, new Object[]{new HashMap<>()});
					insightsDisplayValue = insightsDisplayValue.replace("{device_percentage}",String.valueOf(devicePercent));
					insightsDisplayValue = insightsDisplayValue.replace("{0}", mappedParam.get("free_disk_space"));
					totalIncidents = String.valueOf(insightResCount);
					viewName = "EIOSDiskSpaceInsightsView";
					TroubleshootingUtilAPI troubleshootingUtilAPI  = IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
					troubleshootStatus = troubleshootingUtilAPI.isTroubleshootEnabled() && troubleshootingUtilAPI.isTroubleshootApplicableForInsight("FreeDiskTroubleshoot");
				} else if (paramName.equals("ei.insights.default.warranty.pattern")) {
					SelectQuery selectQuery = DeviceWarrantyHandler.getAffectedDeviceQuery(mappedParam, last30Days, schedulerLastRunTime,remoteOfficeId,customerGrpId);
					DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(selectQuery);

					while (resultSet.next()) {
						insightResCount = (int) resultSet.getValue("RESOURCE_COUNT");
					}

					long devicePercent = totalDeviceCount > 0 ? insightResCount*100/totalDeviceCount : 0;
					insightsDisplayValue = EICommonUtil.getMsgFromPropFile(insightsDisplayValue, true, new Object[]{new HashMap<>()});
					insightsDisplayValue = insightsDisplayValue.replace("{device_percentage}",String.valueOf(devicePercent));
					// The shipping_date parameter is taken as a day count added to the current
					// time, not to schedulerLastRunTime. Example: "30" gives now plus 30 times
					// ONE_DAY_IN_MILLIS.
					long currentTime = System.currentTimeMillis();
					long warrantyExpiryDate = currentTime + EIConstants.ONE_DAY_IN_MILLIS * Long.parseLong(mappedParam.get("shipping_date"));

					// Only the first three space-separated tokens of the formatted time go into
					// {0}; text with fewer than three tokens throws ArrayIndexOutOfBoundsException
					// into the catch below.
					String warrantyExpiresIn = Utils.getTime(warrantyExpiryDate);
					String dateArr[] = warrantyExpiresIn.split(" ");
					insightsDisplayValue = insightsDisplayValue.replace("{0}", (dateArr[0] + " " + dateArr[1] + " " + dateArr[2]));
					totalIncidents = String.valueOf(insightResCount);
					viewName = "EIWarrantyInsightsView";
					TroubleshootingUtilAPI troubleshootingUtilAPI  = IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
					troubleshootStatus = troubleshootingUtilAPI.isTroubleshootEnabled() && troubleshootingUtilAPI.isTroubleshootApplicableForInsight("WarrantyTroubleshoot");
				}else if (paramName.equals("ei.insights.default.device-age.pattern")) {
					// The device-age text gets no {0} value; only {device_percentage} is filled
					// in.
					SelectQuery selectQuery = DeviceAgeHandler.getAffectedDeviceQuery(mappedParam, last30Days, schedulerLastRunTime,remoteOfficeId,customerGrpId);
					DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(selectQuery);

					while (resultSet.next()) {
						insightResCount = (int) resultSet.getValue("RESOURCE_COUNT");
					}

					long devicePercent = totalDeviceCount > 0 ? insightResCount*100/totalDeviceCount : 0;
					insightsDisplayValue = EICommonUtil.getMsgFromPropFile(insightsDisplayValue, true, new Object[]{new HashMap<>()});
					insightsDisplayValue = insightsDisplayValue.replace("{device_percentage}",String.valueOf(devicePercent));
					totalIncidents = String.valueOf(insightResCount);
					viewName = "EIDeviceAgeInsightsView";
					TroubleshootingUtilAPI troubleshootingUtilAPI  = IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
					troubleshootStatus = troubleshootingUtilAPI.isTroubleshootEnabled() && troubleshootingUtilAPI.isTroubleshootApplicableForInsight("DeviceAgeTroubleshoot");
				}else if (paramName.equals("ei.insights.default.app-crash.pattern")) {
					hoverMessage = EICommonUtil.getMsgFromPropFile("ei.insights.hover.app-crash.msg", true, new Object[]{new HashMap<>()});
					label = "Total crashes ";
					viewId ="13002" ;
					summaryDisplayMsg = 	I18N.getMsg("ei.application.summary.view.msg", new Object[0]);
					String applicationExeName = null;
					enableFilter = true;
					SelectQuery insightParamQuery = new SelectQueryImpl(Table.getTable("InsightParam"));
					insightParamQuery.addSelectColumn(new Column("InsightParam", "MAPPED_PARAM"));
					insightParamQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));
					Join join = new Join("InsightParam", "InsightParamComputed", new String[] { "INSIGHT_PARAM_ID" },
							new String[] { "INSIGHT_PARAM_ID" }, 2);
					insightParamQuery.addJoin(join);
					Criteria criteria = new Criteria(new Column("InsightParam", "INSIGHT_ID"), insightId, 0);
					insightParamQuery.setCriteria(criteria);
					// Scans every parameter of the insight and keeps the last application_exe_id
					// value. If none exists, applicationExeId stays null and the later
					// Long.parseLong throws into the catch below.
					dmDataSetWrapper = DMDataSetWrapper.executeQuery(insightParamQuery);
					String applicationExeId = null;
					String crashCount = "0";
					while (dmDataSetWrapper.next()) {
						String paramKey = String.valueOf(dmDataSetWrapper.getValue("MAPPED_PARAM"));
						if (paramKey.equals("application_exe_id")) {
							applicationExeId = String.valueOf(dmDataSetWrapper.getValue("PARAM_VALUE"));
						}
					}
					EA_LOGGER.log(Level.INFO, "Getting applicationId from the InsightParam table");
					// Joins the crash events to EIApplicationExe for the file name, and to
					// EIManagedResource and ManagedComputer so both management criteria can be
					// applied.
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppEvent"));
					selectQuery.addSelectColumn(new Column("EIApplicationExe", "FILE_NAME"));
					Column countOfEvents = (new Column("AppEvent", "APPLICATION_EXE_ID")).count();
					countOfEvents.setColumnAlias("COUNTOFEVENT");
					selectQuery.addSelectColumn(countOfEvents);
					Join eiApplicationExeTableJoin = new Join("AppEvent", "EIApplicationExe", new String[] { "APPLICATION_EXE_ID" },
							new String[] { "APPLICATION_EXE_ID" }, 2);
					selectQuery.addJoin(eiApplicationExeTableJoin);
					Join eiManagedResourceJoin = new Join("AppEvent", "EIManagedResource", new String[] { "RESOURCE_ID" },
							new String[] { "RESOURCE_ID" }, 2);
					selectQuery.addJoin(eiManagedResourceJoin);
					Join managedComputerJoin = new Join("EIManagedResource", "ManagedComputer", new String[] { "RESOURCE_ID" },
							new String[] { "RESOURCE_ID" }, 2);
					selectQuery.addJoin(managedComputerJoin);
					// The headline count covers one ONE_DAY_IN_MILLIS span ending at
					// schedulerLastRunTime; totalIncidents below covers thirty such spans.
					Long startTime = schedulerLastRunTime - EIConstants.ONE_DAY_IN_MILLIS;
					Criteria startTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),
							startTime, 4);
					Criteria endTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"),
							schedulerLastRunTime, 6);
					Criteria installedCriteria = ResourceUtil.getIntelligenceManagedCriteria();
					// This query also requires the ManagedComputer row to pass ResourceUtil's
					// DC-managed criteria; the 30-day query below adds neither management
					// criterion.
					Criteria managedComputerCriteria = ResourceUtil.getDCManagedCriteria();
					Criteria applicationExeCriteria = new Criteria(new Column("EIApplicationExe", "APPLICATION_EXE_ID"),
							applicationExeId, 0);
					Criteria appCrashCriteria = startTimeCriteria.and(installedCriteria).and(managedComputerCriteria)
							.and(applicationExeCriteria).and(endTimeCriteria);
					selectQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customerGrpId, selectQuery,
							appCrashCriteria);
					List groupByColumnListQuery = new ArrayList();
					groupByColumnListQuery.add(new Column("AppEvent", "APPLICATION_EXE_ID"));
					groupByColumnListQuery.add(new Column("EIApplicationExe", "APPLICATION_EXE_ID"));
					groupByColumnListQuery.add(new Column("EIApplicationExe", "FILE_NAME"));
					GroupByClause selectQueryGroupBy = new GroupByClause(groupByColumnListQuery);
					selectQuery.setGroupByClause(selectQueryGroupBy);
					dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
					// The query is grouped by executable and filtered to one id, so at most one
					// row comes back. With no crash in that day, the count stays 0 and the name is
					// read from EIApplicationExe.
					while (dmDataSetWrapper.next()) {
						applicationExeName = String.valueOf(dmDataSetWrapper.getValue("FILE_NAME"));
						crashCount = dmDataSetWrapper.getValue("COUNTOFEVENT").toString();
					}
					// If the id is unknown in EIApplicationExe as well, the name stays null and
					// the {app_name} replacement throws into the catch below.
					if (applicationExeName == null) {
						SelectQuery exeNameQuery = new SelectQueryImpl(Table.getTable("EIApplicationExe"));
						exeNameQuery.addSelectColumn(new Column("EIApplicationExe", "FILE_NAME"));
						exeNameQuery.setCriteria(applicationExeCriteria);
						dmDataSetWrapper = DMDataSetWrapper.executeQuery(exeNameQuery);
						while (dmDataSetWrapper.next()) {
							applicationExeName = String.valueOf(dmDataSetWrapper.getValue("FILE_NAME"));
						}
					}
					EA_LOGGER.log(Level.INFO, "Retriving Application Name And Number Of Crash Events Occurred");
					SelectQuery appEventTable = new SelectQueryImpl(Table.getTable("AppEvent"));
					Column last30DaysCount = (new Column("AppEvent", "RESOURCE_ID")).count();
					last30DaysCount.setColumnAlias("last30DaysCount");
					appEventTable.addSelectColumn(last30DaysCount);
					join = new Join("AppEvent", "EIApplicationExe", new String[] { "APPLICATION_EXE_ID" },
							new String[] { "APPLICATION_EXE_ID" }, 2);
					appEventTable.addJoin(join);
					Join eimanagedResourceJoin = new Join("AppEvent", "EIManagedResource", new String[] { "RESOURCE_ID" },
							new String[] { "RESOURCE_ID" }, 2);
					appEventTable.addJoin(eimanagedResourceJoin);
					// Criteria for Total Crash Count in the last 30 days before schedule last run
					// time
					Criteria exeCriteria = new Criteria(new Column("EIApplicationExe", "APPLICATION_EXE_ID"),
							applicationExeId, 0);
					long endTime = schedulerLastRunTime;
					endTimeCriteria = new Criteria(Column.getColumn("AppEvent", "COLLECTED_TIME"), endTime,
							7);
					startTimeCriteria = new Criteria(Column.getColumn("AppEvent", "COLLECTED_TIME"),
							endTime - 30 * EIConstants.ONE_DAY_IN_MILLIS, 4);
					Criteria appEventCriteria = startTimeCriteria.and(endTimeCriteria).and(exeCriteria);
					appEventTable = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customerGrpId, appEventTable,
							appEventCriteria);
					DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(appEventTable);
					while(dataSetWrapper.next()){
						totalIncidents = String.valueOf(dataSetWrapper.getValue("last30DaysCount"));
					}
					// Both placeholders are filled after the message lookup; {app_crash_count}
					// gets the one-day figure, not the 30-day totalIncidents.
					insightsDisplayValue = EICommonUtil.getMsgFromPropFile(insightsDisplayValue, true, new Object[]{new HashMap<>()});
					insightsDisplayValue = insightsDisplayValue.replace("{app_name}", applicationExeName);
					insightsDisplayValue = insightsDisplayValue.replace("{app_crash_count}", crashCount);
					summaryStatus = true;
					viewName = "EIAppCrashInsightsView";
					summaryViewName ="EIAppCrashSummaryView";
					// The helper takes a list of ids and returns a map keyed by Long ids, so the
					// string id is parsed for the lookup. An id absent from the map gives 0
					// affected devices, and a present value must be an Integer for the cast.
					List applicationExeList = new ArrayList();
					applicationExeList.add(applicationExeId);
					Map crashCountMap = EICommonUtil.populateApplicationAffectedResourceCount(applicationExeList, remoteOfficeId,
							customerGrpId,schedulerLastRunTime);
					if(crashCountMap.containsKey(Long.parseLong(applicationExeId))) {
						insightResCount = (int) crashCountMap.get(Long.parseLong(applicationExeId));
					}else {
						insightResCount = 0;
					}
					description = "appCrash";
					hoverMessage = EICommonUtil.getMsgFromPropFile("ei.insights.hover.app-crash.msg", true, new Object[]{new HashMap<>()});
					TroubleshootingUtilAPI troubleshootingUtilAPI  = IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
					troubleshootStatus = troubleshootingUtilAPI.isTroubleshootEnabled() && troubleshootingUtilAPI.isTroubleshootApplicableForInsight("AppCrashTroubleshoot");
				}
			} else if (version ==2) {
				// Version 2 insights use one generic path: the handler returns the affected rows
				// themselves, and their number (getSize) becomes affectedDevices.
				DMDataSetWrapper resultSet = InsightGenerationHandler.getAffectedDeviceCountQuery(ruleTemplate, insightId, last30Days, schedulerLastRunTime,remoteOfficeId,customerGrpId);
				insightResCount = resultSet.getSize();
				// endTime repeats the fallback used for schedulerLastRunTime, so it matches that
				// value unless the parameters change between the two reads.
				String lastIncidentGeneratedTimeStr = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
				String incidentGeneratedTime  = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
				Long endTime = 0l;
				if (incidentGeneratedTime != null) {
					endTime = Long.parseLong(incidentGeneratedTime);
				}
				else {
					endTime = Long.parseLong(lastIncidentGeneratedTimeStr);
				}
				// getTotalEvents receives last30Days and endTime as its bounds along with the
				// scope arguments; its result becomes totalEvents as text.
				totalIncidents = String.valueOf(InsightGenerationHandler.getTotalEvents(insightId, ruleTemplate, last30Days, endTime,remoteOfficeId,customerGrpId));

				long devicePercent = totalDeviceCount > 0 ? insightResCount*100/totalDeviceCount : 0;
				// The display pattern is read again as a DataObject through the persistence layer,
				// and getFirstRow takes the Insight row for this id.
				SelectQuery insightQuery = new SelectQueryImpl(Table.getTable("Insight"));
				insightQuery.addSelectColumn(new Column("Insight","INSIGHT_ID"));
				insightQuery.addSelectColumn(new Column("Insight","INSIGHT_DISPLAY_PATTERN"));
				Criteria insightIdCriteria = new Criteria(new Column("Insight", "INSIGHT_ID"), insightId, 0);
				insightQuery.setCriteria(insightIdCriteria);
				DataObject dataObject = SyMUtil.getPersistence().get(insightQuery);
				Row insightRow = dataObject.getFirstRow("Insight");

				// Builds a name to PARAM_VALUE map from the parameter JSON and passes it to
				// getMsgFromPropFile as its argument object; {device_percentage} is then replaced
				// by hand. Example: an entry x holding PARAM_VALUE "5" puts x with "5" into
				// fields.
				JSONObject insightParamJson = EICommonUtil.getInsightParamWithDisplayUnit(insightId);

				Iterator<String> iterator = insightParamJson.keys();
				HashMap fields = new HashMap();

				while(iterator.hasNext()) {
					String key = iterator.next();
					JSONObject paramJson = insightParamJson.getJSONObject(key);
					fields.put(key,paramJson.getString("PARAM_VALUE"));
				}

				insightsDisplayValue  = EICommonUtil.getMsgFromPropFile(String.valueOf(insightRow.getString("INSIGHT_DISPLAY_PATTERN")), true, new Object[]{fields});
				insightsDisplayValue  = insightsDisplayValue.replace("{device_percentage}",String.valueOf(devicePercent));

				// The template's alert mapping JSON supplies view_name and
				// troubleshoot_configuration.group_name. A missing key throws JSONException, and
				// the values set before that point are kept.
				JSONObject alertMappingJson  = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplate));
				viewName = alertMappingJson.getString("view_name");

				 JSONObject troubleShootConfigJSON = alertMappingJson.getJSONObject("troubleshoot_configuration");
				 TroubleshootingUtilAPI troubleshootingUtilAPI  = IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
				 troubleshootStatus = troubleshootingUtilAPI.isTroubleshootEnabled() && troubleshootingUtilAPI.isTroubleshootApplicableForInsight(troubleShootConfigJSON.getString("group_name"));
			}
		} catch (Exception e) {
			// Any failure inside the branches is logged as a warning, and the summary is still
			// returned with what was set up to that point, for example an affectedDevices count
			// next to an unfilled insight text.
			EXCEPTION_LOGGER.log(Level.WARNING,"Exception in retrieving insights summary : ",e);
		}

		// Flags go in as Boolean objects and counts as strings; fields no branch set go in as
		// null.
		Map map = new HashMap();
		map.put("insight",insightsDisplayValue);
		map.put("affectedDevices",String.valueOf(insightResCount));
		map.put("totalEvents",totalIncidents);
		map.put("label",label);
		map.put("viewName", viewName);
		map.put("isSummaryAvailable", summaryStatus);
		map.put("isTroubleshootApplicable", troubleshootStatus);
		map.put("summaryViewName", summaryViewName);
		map.put("description", description);
		map.put("summaryDisplayMsg", summaryDisplayMsg);
		map.put("viewId", viewId);
		map.put("hoverMessage", hoverMessage);
		map.put("enableFilter", enableFilter);


		EA_LOGGER.log(Level.INFO,"Response returned successfully for insightSummary..");
		return map;
	}	catch(Exception e) {
		// Failures before the branch block, such as a missing reference time or a failed
		// device-count query, reach here and are reported as an internal-server-error
		// APIException.
		EXCEPTION_LOGGER.log(Level.WARNING,"Exception in retrieving insights summary : ",e);
		throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
	}
	}


	/**
	 * Returns metadata for one insight: category, platform, generation and added times, and the
	 * criteria text and indicator name shown to users. One query joins the insight to its rule,
	 * template, indicator and InsightMeta rows. Version 1 turns the row into display strings
	 * through a fixed table of pattern keys; version 2 uses the template's alert mapping JSON.
	 */
	public Map getInsightsMeta(Map responseList, Long insightId, String remoteOfficeId, String customerGrpId) throws Exception {
		try {
			SelectQuery rulesQuery = new SelectQueryImpl(Table.getTable("Insight"));
			rulesQuery.addJoin(new Join("Insight", "Rule", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 2));
			rulesQuery.addJoin(new Join("Rule", "RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, 2));
			rulesQuery.addJoin(new Join("RuleTemplate", "RuleIndicator", new String[]{"RULE_INDICATOR_ID"}, new String[]{"RULE_INDICATOR_ID"}, 2));
			rulesQuery.addJoin(new Join("Insight", "InsightMeta", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"}, 2));
			rulesQuery.addSelectColumn(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"));
			rulesQuery.addSelectColumn(new Column("Rule", "RULE_ID"));
			rulesQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
			rulesQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));
			rulesQuery.addSelectColumn(new Column("RuleIndicator", "INDICATOR_DISPLAY_NAME"));
			rulesQuery.addSelectColumn(new Column("RuleIndicator", "INDICATOR_NAME"));
			rulesQuery.addSelectColumn(new Column("InsightMeta", "ADDED_TIME"));
			rulesQuery.addSelectColumn(new Column("InsightMeta", "LAST_UPDATED_TIME"));

			// If several rows come back for this insight, each one rewrites the same keys and the
			// last row wins.
			Criteria insightCriteria = new Criteria(new Column("Insight", "INSIGHT_ID"), insightId, 0);
			rulesQuery.setCriteria(insightCriteria);


			HashMap<String, String> hashMap = new HashMap<>();

			try{
				DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(rulesQuery);
				Long version = 1l;

				while (dataSet.next()) {
					String indicatorCheck = (String) dataSet.getValue("INSIGHT_DISPLAY_PATTERN");
					String category = (String) dataSet.getValue("INDICATOR_NAME");
					String ruleTemplate = (String) dataSet.getValue("TEMPLATE_NAME");
					String ruleID = String.valueOf(dataSet.getValue("RULE_ID"));
					version = Long.parseLong(String.valueOf(dataSet.getValue("VERSION")));
					hashMap.put("category", EICommonUtil.getIndicatorsCategory(category));
					// platform is the fixed text "Windows" for every insight.
					hashMap.put("platform", "Windows");
					// LAST_UPDATED_TIME becomes generatedTime; a null value becomes the text
					// "null", fails to parse, and ends the loop with whatever keys were set.
					Long lastUpdatedTime = Long.parseLong(String.valueOf(dataSet.getValue("LAST_UPDATED_TIME")));
					Long addedTime = 0l;

					// Version 2 templates take their added time from a different EICommonUtil
					// lookup than version 1, with the same arguments.
					if(version == 2) {
						addedTime = EICommonUtil.getAddedTimeForNewVersionParams(remoteOfficeId, customerGrpId, ruleID, ruleTemplate, insightId, indicatorCheck);
					} else {
						addedTime = EICommonUtil.getAddedTimeForInsight(remoteOfficeId, customerGrpId,ruleID,ruleTemplate,insightId,indicatorCheck);
					}

					hashMap.put("generatedTime", Utils.getTime(lastUpdatedTime));
					hashMap.put("addedTime",Utils.getTime(addedTime));
					// Each version 1 pattern key maps to a fixed criteria message and indicator
					// name; a pattern not listed leaves criteria and indicator unset.
					if(version == 1) {
						if (indicatorCheck.equals("ei.insights.default.cpu-usage.pattern")) {
							// Thresholds are read through InsightUtil.getInsightParam by pattern
							// key, not by insightId, so every insight sharing a pattern shows the
							// same criteria values.
							HashMap paramMap = InsightUtil.getInsightParam("ei.insights.default.cpu-usage.pattern");
							String insightCriteriaText = I18N.getMsg("ei.rules.default.cpu-usage.pattern", new Object[0]);
							// Example: cpu_usage_percent 90 and cpu_usage_duration 10 turn {0}
							// into "90%" and {1} into "10 " followed by the localized minute unit.
							insightCriteriaText = insightCriteriaText.replace("{0}", paramMap.get("cpu_usage_percent") + "%");
							insightCriteriaText = insightCriteriaText.replace("{1}", paramMap.get("cpu_usage_duration") + " " + I18N.getMsg("ei.rules.unit.time_duration.minute.2", new Object[0]));
							hashMap.put("criteria", insightCriteriaText);
							hashMap.put("indicator", I18N.getMsg("ei.rules.default.cpu-usage.display_name", new Object[0]));
						} else if (indicatorCheck.equals("ei.insights.default.memory-usage.pattern")) {
							HashMap paramMap = InsightUtil.getInsightParam("ei.insights.default.memory-usage.pattern");
							String insightCriteriaText = I18N.getMsg("ei.rules.default.memory-usage.pattern", new Object[0]);
							insightCriteriaText = insightCriteriaText.replace("{0}", paramMap.get("memory_usage_percent") + "%");
							insightCriteriaText = insightCriteriaText.replace("{1}", paramMap.get("memory_usage_duration") + " " + I18N.getMsg("ei.rules.unit.time_duration.minute.2", new Object[0]));
							hashMap.put("criteria", insightCriteriaText);
							hashMap.put("indicator", I18N.getMsg("ei.rules.default.memory-usage.display_name", new Object[0]));
						} else if (indicatorCheck.equals("ei.insights.default.battery-health.pattern")) {
							HashMap paramMap = InsightUtil.getInsightParam("ei.insights.default.battery-health.pattern");
							String insightCriteriaText = I18N.getMsg("ei.rules.default.battery-health.pattern", new Object[0]);
							insightCriteriaText = insightCriteriaText.replace("{0}", paramMap.get("health_percentage") + "%");
							hashMap.put("criteria", insightCriteriaText);
							hashMap.put("indicator", I18N.getMsg("ei.rules.default.battery-health.display_name", new Object[0]));
						} else if (indicatorCheck.equals("ei.insights.default.free-disk-space.pattern")) {
							HashMap paramMap = InsightUtil.getInsightParam("ei.insights.default.free-disk-space.pattern");
							String insightCriteriaText = I18N.getMsg("ei.rules.default.free-disk-space.pattern", new Object[0]);
							// The GB unit text is appended with no space between it and the
							// number, unlike the duration units.
							insightCriteriaText = insightCriteriaText.replace("{0}", paramMap.get("free_disk_space") + I18N.getMsg("ei.rules.unit.storage.GB", new Object[0]));
							hashMap.put("criteria", insightCriteriaText);
							hashMap.put("indicator", I18N.getMsg("ei.rules.default.free-disk-space-1.display_name", new Object[0]));
						} else if (indicatorCheck.equals("ei.insights.default.free-disk-space-os.pattern")) {
							HashMap paramMap = InsightUtil.getInsightParam("ei.insights.default.free-disk-space-os.pattern");
							String insightCriteriaText = I18N.getMsg("ei.rules.default.free-disk-space.pattern", new Object[0]);
							insightCriteriaText = insightCriteriaText.replace("{0}", paramMap.get("free_disk_space") + I18N.getMsg("ei.rules.unit.storage.GB", new Object[0]));
							hashMap.put("criteria", insightCriteriaText);
							hashMap.put("indicator", I18N.getMsg("ei.rules.default.free-disk-space-2.display_name", new Object[0]));
						} else if (indicatorCheck.equals("ei.insights.default.warranty.pattern")) {
							HashMap paramMap = InsightUtil.getInsightParam("ei.insights.default.warranty.pattern");
							String insightCriteriaText = I18N.getMsg("ei.rules.default.warranty.pattern", new Object[0]);
							// shipping_date is shown as a number of days, the same value
							// getInsightSummary adds to the current time.
							insightCriteriaText = insightCriteriaText.replace("{0}", paramMap.get("shipping_date") + " " + I18N.getMsg("ei.rules.unit.date_duration.day.2", new Object[0]));
							hashMap.put("criteria", insightCriteriaText);
							hashMap.put("indicator", I18N.getMsg("ei.rules.default.warranty.display_name", new Object[0]));
						} else if (indicatorCheck.equals("ei.insights.default.device-age.pattern")) {
							HashMap paramMap = InsightUtil.getInsightParam("ei.insights.default.device-age.pattern");
							String insightCriteriaText = I18N.getMsg("ei.rules.default.device-age.pattern", new Object[0]);
							insightCriteriaText = insightCriteriaText.replace("{0}", paramMap.get("device_age") + " " + I18N.getMsg("ei.rules.unit.date_duration.year.2", new Object[0]));
							hashMap.put("criteria", insightCriteriaText);
							hashMap.put("indicator", I18N.getMsg("ei.rules.default.device-age.display_name", new Object[0]));
						} else if (indicatorCheck.equals("ei.insights.default.app-crash.pattern")) {
							// App-crash uses one fixed criteria message with no parameter
							// substitution.
							hashMap.put("criteria", I18N.getMsg("ei.view.APP_CRASH_DISPLAY_CRITERIA", new Object[0]));
							hashMap.put("indicator", I18N.getMsg("ei.rules.default.app-crash.display_name", new Object[0]));
						}
					} else if(version == 2) {

						// The key alert_criteria_patten must match the mapping JSON exactly as
						// spelled here, or getString throws JSONException.
						JSONObject alertMappingJSON = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplate));
						String displayCriteriaPattern = alertMappingJSON.getString("alert_criteria_patten");
						String insightCriteriaText = I18N.getMsg(displayCriteriaPattern, new Object[0]);

						// Each {name} placeholder in the criteria text is replaced with its value,
						// a space, and the localized unit looked up as "ei.rules.unit." plus
						// CUSTOMER_DISPLAY_UNIT. Example: key x with PARAM_VALUE 5 and unit u
						// turns "{x}" into "5 " followed by the message for ei.rules.unit.u.
						JSONObject insightParamJSON = EICommonUtil.getInsightParamWithDisplayUnit(insightId);
						Set keySet =  insightParamJSON.keySet();

						Iterator<String> iterator = keySet.iterator();
						while(iterator.hasNext()) {
							String key = iterator.next();
							JSONObject paramMetaJSON = insightParamJSON.getJSONObject(key);
							insightCriteriaText = insightCriteriaText.replace("{"+key+"}",paramMetaJSON.get("PARAM_VALUE") +" "+I18N.getMsg("ei.rules.unit."+paramMetaJSON.getString("CUSTOMER_DISPLAY_UNIT"), new Object[0]));
						}
						hashMap.put("criteria", insightCriteriaText);
						// The indicator name is the message named by alert_display_name_pattern in
						// the same mapping JSON.
						hashMap.put("indicator", I18N.getMsg(alertMappingJSON.getString("alert_display_name_pattern"), new Object[0]));
					}
				}
			} catch (Exception e) {
				// Row-level failures are logged and the map built so far is returned, possibly
				// empty; only failures before this try become an APIException.
				EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while executing query for retrieving insights meta: ",e);
			}
			EA_LOGGER.log(Level.INFO,"Response returned successfully for insightsMeta..");
			return hashMap;
		} catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING,"Exception in retrieving insights meta : ",e);
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
	}

	/**
	 * Returns the recommendation shown for one insight and decides whether the current user gets
	 * an action link. The user's roles come from the auth API and are matched against a role list
	 * per fix-link key in urlToRoleMapping.json, under the installation's
	 * conf/EndpointIntelligence folder. Each recommendation row rewrites the same keys, so when
	 * there are several rows the last one decides the result.
	 */
	public Map getInsightRecommendation(Map responseList, Long insightId) throws Exception {
		try {
			// Roles are read once per call and compared as exact strings against the entries in
			// the mapping file.
			List<String> userRoles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();

			// The mapping file is read on every call; if loading it throws, the outer catch
			// reports an APIException before any query runs.
			String filePath = SyMUtil.getInstallationDir()+ File.separator + "conf"+File.separator+"EndpointIntelligence"+File.separator+"urlToRoleMapping"+".json";
			JSONObject roleValues = JsonUtils.loadJsonFile(new File(filePath));

			// Selects every recommendation linked to the insight with its type and
			// DISPLAY_CONTENT; DISPLAY_CONTENT is both the message key for the action text and the
			// prefix of the link keys.
			SelectQuery rulesQuery = new SelectQueryImpl(Table.getTable("Insight"));
			rulesQuery.addJoin(new Join("Insight", "Recommendation", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"}, 2));
			rulesQuery.addJoin(new Join("Recommendation", "RecommendationMeta", new String[]{"RECOMMENDATION_ID"}, new String[]{"RECOMMENDATION_ID"}, 2));
			rulesQuery.addSelectColumn(new Column("Insight", "INSIGHT_ID"));
			rulesQuery.addSelectColumn(new Column("RecommendationMeta", "RECOMMENDATION_ID"));
			rulesQuery.addSelectColumn(new Column("Recommendation", "RECOMMENDATION_TYPE"));
			rulesQuery.addSelectColumn(new Column("RecommendationMeta", "DISPLAY_CONTENT"));

			Criteria insightCriteria = new Criteria(new Column("Insight", "INSIGHT_ID"), insightId, 0);
			rulesQuery.setCriteria(insightCriteria);

			HashMap hashMap = new HashMap();

			// link starts as "/" and is declared outside the loop, so a row that sets no link
			// reports the previous row's link, or "/" if none was set.
			String link = "/";
			try{
				DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(rulesQuery);
				while (dataSet.next()) {
					String recommendationType= String.valueOf(dataSet.getValue("RECOMMENDATION_TYPE"));

					// toDisplayFixNowLink is reset to false for each row and set to true by a
					// matching role on a type "1" row or by any type "0" row.
					hashMap.put("toDisplayFixNowLink",false);
					hashMap.put("recommendationAction",EICommonUtil.getMsgFromPropFile((String)dataSet.getValue("DISPLAY_CONTENT")));
					hashMap.put("recommendationType", recommendationType);
					if(recommendationType.equals("1")){
						// For type "1", the key DISPLAY_CONTENT plus ".fix-link" names both the
						// JSON entry that lists the allowed roles and the message that holds the
						// link. A key missing from the JSON throws JSONException and leaves the
						// map as filled so far.
						String propertyValue = dataSet.getValue("DISPLAY_CONTENT")+".fix-link";
						// split(",") does not trim, so "A, B" yields " B" with a leading space,
						// which matches only a role spelled that way.
						String[] rolesArray = roleValues.getString(propertyValue).split(",");
						for(int i = 0; i < rolesArray.length; i++) {
							String role = rolesArray[i];
							// The first allowed role the user holds settles the outcome, and break
							// skips the remaining roles.
							if (userRoles.contains(role)) {
								link = EICommonUtil.getMsgFromPropFile(propertyValue);
								hashMap.put("toDisplayFixNowLink",true);
								break;
							}
						}
					}
					else if(recommendationType.equals("0")){
						// A type "0" row always shows its link, looked up under DISPLAY_CONTENT
						// plus ".learn-more-link".
						link = EICommonUtil.getMsgFromPropFile(dataSet.getValue("DISPLAY_CONTENT")+".learn-more-link");
						hashMap.put("toDisplayFixNowLink",true);
					}

					// If the looked-up text equals the raw ".learn-more-link" key, learnMoreLink
					// is set to null; otherwise the current link is returned. For a type "1" row
					// that is the fix link, or "/" when no role matched.
					if (!link.equals(dataSet.getValue("DISPLAY_CONTENT")+".learn-more-link")) {hashMap.put("learnMoreLink", link);}
					else{ hashMap.put("learnMoreLink", null); }
				}

			} catch (Exception e) {
				// Query or JSON failures while reading rows are logged, and the map as filled so
				// far is returned, empty if the first row failed.
				EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while executing query for retrieving insights recommendation: ",e);
			}
			EA_LOGGER.log(Level.INFO,"Response returned successfully for recommendationMeta..");

			return hashMap;
		} catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.WARNING,"Exception in retrieving insight recommendation : ",e);
			// Failures before the row loop, such as reading the user's roles or loading the
			// mapping file, reach here and are reported as an internal-server-error APIException.
			throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
		}
	}
}
