/*
 * Builds root-cause groupings and a daily event trend for a single insight. Both public entry
 * points first call preprocessData, which reads the insight's rule template, version and
 * parameters and has loadInsightFilter fill the shared instance fields: group name, base table,
 * column, view, query, criteria, joins, record factor and summary key.
 * fetchTroubleshootInformation then passes those fields to handleGrouping, which feeds a
 * SQLCorrelationProvider. filterGroupResult then turns the provider's groups into ranked beans.
 * fetchEventTrend instead adds a time-window criterion to the prepared query and asks
 * GraphDataProvider for a trend. Fields are overwritten only by the branch that runs, so values
 * set by an earlier call on the same instance can remain.
 */
package com.me.intelligence.core.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.analytics.core.correlation.CorrelationException;
import com.me.analytics.core.correlation.CorrelationGroup;
import com.me.analytics.core.correlation.SQLCorrelationProvider;
import com.me.analytics.core.correlation.SQLGroupingResult;
import com.me.analytics.core.utils.GraphDataProvider;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.factory.IntelligenceHandlerProvider;
import com.me.intelligence.core.factory.TroubleshootingUtilAPI;
import com.me.intelligence.core.ruletemplate.handlers.HandlerAPI;
import com.me.intelligence.core.ruletemplate.handlers.InsightGenerationHandler;
import com.me.intelligence.core.troubleshoot.TroubleshootSummaryBean;
import com.me.intelligence.core.troubleshoot.TroubleshootingGroupBean;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.units.Measurement;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntelligenceTroubleshootService
{
	private static final Logger LOGGER = Logger.getLogger(IntelligenceTroubleshootService.class.getName());
	private final long insightId;
	private String groupName;
	private String baseTable;
	private String columnName;
	private String summaryText;
	private String viewName;
	private SelectQuery selectQuery;
	private Column timeColumn;
	private Criteria criteria;
	public Join resourceJoin;
	public Join branchJoin;
	public Join eiResourceJoin;
	/**
	 * Passed to the correlation provider in handleGrouping; it stays 1 unless the memory-usage or
	 * cpu-usage branch sets it to 5.
	 */
	private int recordFactor=1;
	/**
	 * When true, handleGrouping hands selectQuery to the provider as the grouping query itself
	 * rather than wrapping it as an inner filter table.
	 */
	private boolean overrideQuery=false;
	/**
	 * Only insightId is fixed here; every other field is filled by preprocessData, so it must run
	 * before grouping or trend queries.
	 */
	public IntelligenceTroubleshootService(long insightId){this.insightId=insightId;}
	/**
	 * preprocessData must run before isTroubleshootingApplicable, because the applicability check
	 * reads groupName, which preprocessData sets. CorrelationException passes through unchanged so
	 * callers see the "not supported" case. Any other failure is logged and replaced by a plain
	 * Exception with no message.
	 */
	public List<TroubleshootingGroupBean> fetchTroubleshootInformation(String remoteOfficeId, String customGrpId) throws Exception
	{
		try
		{
			preprocessData(false, remoteOfficeId, customGrpId);
			if(!isTroubleshootingApplicable()){
				throw new CorrelationException("Troubleshooting is not supported");
			}
			SQLGroupingResult groupingResult=handleGrouping();
			return filterGroupResult(groupingResult);
		}
		catch(CorrelationException e){
			throw e;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,  "Exception occurred while fetching troubleshoot information", e);
			throw new Exception();
		}
	}

	private boolean isTroubleshootingApplicable()
	{
		TroubleshootingUtilAPI troubleshootingUtilAPI=IntelligenceFactoryProvider.getTroubleshootingUtilAPI();
		// Both the global switch and the per-group check must hold; a null groupName is passed on
		// as is.
		return troubleshootingUtilAPI.isTroubleshootEnabled()&&troubleshootingUtilAPI.isTroubleshootApplicableForInsight(groupName);
	}
	public Map<Long, Integer> fetchEventTrend(int duration, String remoteOfficeId, String customGrpId) throws Exception
	{
		try
		{
			// The time from INSIGHT_LAST_GENERATED_TIME is used when present; otherwise
			// lastIncidentGeneratedTime is used. If both are null, parseLong throws and the caller
			// gets the bare Exception from the catch block.
			String  lastSchedulerRunTime  = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
			String lastIncidentGeneratedTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
			long schedulerLastRunTime = 0L;
			if(lastIncidentGeneratedTime != null) {
				schedulerLastRunTime = Long.parseLong(lastIncidentGeneratedTime);
			}
			else{
				schedulerLastRunTime = Long.parseLong(lastSchedulerRunTime);
			}
			preprocessData(true, remoteOfficeId, customGrpId);
			// Counts distinct values of columnName in baseTable. Graph mode sets these to
			// RESOURCE_ID and, for memory and CPU, to the non-EXE tables.
			Column countColumn=new Column(baseTable,columnName).distinct().count();
			// The window start counts back from the scheduler time; for example, duration 7 moves
			// it back 7 times ONE_DAY_IN_MILLIS.
			long timeStamp=schedulerLastRunTime-(duration * EIConstants.ONE_DAY_IN_MILLIS);
			Criteria durationCriteria=new Criteria(timeColumn,timeStamp,5);
			// The window criterion is ANDed onto whatever criteria the prepared query already
			// carries, so branch filters are kept.
			durationCriteria=selectQuery.getCriteria()!=null ? selectQuery.getCriteria().and(durationCriteria) : durationCriteria;
			selectQuery.setCriteria(durationCriteria);
			return GraphDataProvider.fetchTrendGraphData(selectQuery,timeColumn,countColumn,duration);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,  "Exception occurred while fetching troubleshoot information", e);
			throw new Exception();
		}
	}

	private void preprocessData(boolean forGraph, String remoteOfficeId, String customGrpId) throws Exception
	{
		try
		{
			SelectQuery insightQuery=constructInsightQuery(insightId);
			DMDataSetWrapper insightResultSet=DMDataSetWrapper.executeQuery(insightQuery);
			String insightPattern="";
			String mappedParam="";
			String ruleTemplate="";
			// mappingId is not reset per row. A row whose PARAM_VALUE is null, "true" or "false"
			// therefore records the last parsed id, or -1 if none was parsed yet.
			long mappingId=-1;
			long version=0;
			long ruleId=0;
			Map<String,String> paramMap=new HashMap<>();
			// Version, rule id and template name are overwritten on every row, so the last row's
			// values reach loadInsightFilter. Only paramMap collects one entry per MAPPED_PARAM,
			// and a later row with the same key replaces the earlier one.
			while(insightResultSet.next())
			{
				version=Long.parseLong(String.valueOf(insightResultSet.getValue("VERSION")));
				insightPattern=(String)insightResultSet.getValue("INSIGHT_DISPLAY_PATTERN");
				ruleId=Long.parseLong(String.valueOf(insightResultSet.getValue("RULE_ID")));
				ruleTemplate=(String)insightResultSet.getValue("TEMPLATE_NAME");
				mappedParam=(String)insightResultSet.getValue("MAPPED_PARAM");
				String paramValue = (String)insightResultSet.getValue("PARAM_VALUE");
				if(paramValue != null && !paramValue.equals("true") && !paramValue.equals("false")) {
					mappingId=Long.parseLong(paramValue);
				}
				paramMap.put(mappedParam,String.valueOf(mappingId));
			}

			// ruleTemplate is passed as the pattern argument, so the switch below selects on the
			// template name. With no rows, the version is 0, so neither version branch runs and
			// the fields keep their previous values.
			loadInsightFilter(ruleTemplate,paramMap,forGraph,version,insightId,ruleId,remoteOfficeId, customGrpId);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while processing insight information: ",e);
			throw e;
		}
	}
	private SelectQuery constructInsightQuery(long insightId)
	{
		// Reads one insight's parameters, their computed values, and its rule template name and
		// version, filtered by INSIGHT_ID.
		SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("Insight"));
		selectQuery.addJoin(new Join("Insight","InsightParam",new String[]{"INSIGHT_ID"},new String[]{"INSIGHT_ID"},1));
		selectQuery.addJoin(new Join("InsightParam","InsightParamComputed",new String[]{"INSIGHT_PARAM_ID"},new String[]{"INSIGHT_PARAM_ID"},1));
		selectQuery.addJoin(new Join("Insight","Rule",new String[]{"RULE_ID"},new String[]{"RULE_ID"},2));
		selectQuery.addJoin(new Join("Rule","RuleTemplate",new String[]{"RULE_TEMPLATE_ID"},new String[]{"RULE_TEMPLATE_ID"},2));
		selectQuery.addSelectColumn(new Column("Insight","INSIGHT_ID"));
		selectQuery.addSelectColumn(new Column("Insight","RULE_ID"));
		selectQuery.addSelectColumn(new Column("Insight","INSIGHT_DISPLAY_PATTERN"));
		selectQuery.addSelectColumn(new Column("InsightParam", "MAPPED_PARAM"));
		selectQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));
		selectQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
		selectQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));
		selectQuery.setCriteria(new Criteria(new Column("Insight","INSIGHT_ID"),insightId,0));
		return selectQuery;
	}
	private void loadInsightFilter(String pattern,Map<String,String> paramMap,boolean forGraph,Long version,Long insightId,Long ruleId, String remoteOfficeId, String customGrpId)
	{
		try
		{
			String  lastSchedulerRunTime  = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
			String lastIncidentGeneratedTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
			long schedulerLastRunTime = 0L;
			if(lastIncidentGeneratedTime != null) {
				schedulerLastRunTime = Long.parseLong(lastIncidentGeneratedTime);
			}
			else{
				schedulerLastRunTime = Long.parseLong(lastSchedulerRunTime);
			}
			// Start of the 30-day window ending at the scheduler time, which the handlers use to
			// build affected-device queries.
			long last30Days = schedulerLastRunTime - Measurement.getCategory("time_duration").convert(30L, "day","millisecond");
			HandlerAPI handler=IntelligenceHandlerProvider.getHandlerClassForRule(pattern,version);
			// Version 1 templates are configured case by case. Patterns not listed in the switch
			// set no fields, and a null pattern throws when the switch runs.
			if(version == 1) {
				// Exceptions in this method are logged and rethrown to the caller.
				switch (pattern) {
					case "app-crash": { // For application crash
						// parseLong fails if the parameter is absent, and the catch block wraps
						// that failure in a RuntimeException.
						long appExeId = Long.parseLong(paramMap.get("application_exe_id"));
						groupName = "AppCrashTroubleshoot";
						baseTable = "AppEvent";
						columnName = "APPLICATION_EXE_ID";
						viewName = "EIAppCrashInsightsView";
						criteria = new Criteria(new Column("AppEvent", "APPLICATION_EXE_ID"), appExeId, 0);
						timeColumn = new Column("AppEvent", "COLLECTED_TIME");
						if (forGraph) {
							columnName = "RESOURCE_ID";
							selectQuery = new SelectQueryImpl(Table.getTable("AppEvent"));
							criteria = criteria.and(ResourceUtil.getIntelligenceManagedCriteria());
							selectQuery.setCriteria(criteria);
							Join join = new Join("AppEvent", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
							selectQuery.addJoin(join);
							// The managed-resource join and criteria are set before the query goes
							// to getFilterSelectQuery, which builds the query returned for the
							// graph.
							selectQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGrpId, selectQuery, criteria);
						} else {
							// Incidents collected during the last day before the scheduler run
							criteria = criteria.and(new Criteria(timeColumn, schedulerLastRunTime, 6));
							criteria = criteria.and(new Criteria(timeColumn, schedulerLastRunTime - EIConstants.ONE_DAY_IN_MILLIS, 4));
							// In this mode selectQuery is left untouched, so on a fresh instance
							// handleGrouping takes its criteria-only path and adds these joins.
							eiResourceJoin = new Join("AppEvent", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
							// A specific remote office takes precedence over a custom group; with
							// "all" or null for both, no office or group join or filter is added.
							if (remoteOfficeId != null && !remoteOfficeId.equals("all")) {
								resourceJoin = new Join("EIManagedResource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
								branchJoin = new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2);
								Criteria remoteOfficeIdCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), Long.parseLong(remoteOfficeId), 0);
								criteria = criteria.and(remoteOfficeIdCriteria);
							} else if (customGrpId != null && !customGrpId.equals("all")) {
								resourceJoin = new Join("EIManagedResource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 2);
								branchJoin = new Join("CustomGroupMemberRel", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
								Criteria customGroupIdCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), Long.parseLong(customGrpId), 0);
								criteria = criteria.and(customGroupIdCriteria);
							}
							summaryText = "ei.troubleshooting.default.crash-pattern";
						}
						break;
					}
					case "battery-health" : { // For battery health issue insight
						groupName=handler.getTroubleshootGroup(pattern);
						baseTable="EIBatteryHealth";
						columnName="RESOURCE_ID";
						viewName="EIBatteryUsageInsightsView";
						selectQuery=handler.getAffectedDeviceCountQuery(paramMap,last30Days,schedulerLastRunTime, remoteOfficeId, customGrpId);
						// The handler's select columns are removed so that only columns added here
						// are selected.
						selectQuery.getSelectColumns().forEach(selectQuery::removeSelectColumn);
						if(forGraph){
							timeColumn= new Column("EIBatteryHealth","COLLECTED_TIME");
						}
						else{
							// Without a graph, the battery query replaces the provider's grouping
							// query instead of being joined as a filter table.
							overrideQuery=true;
							summaryText="ei.troubleshooting.default.affected-devices-pattern";
						}
						break;
					}
					case "memory-usage": { // For high memory usage
						groupName=handler.getTroubleshootGroup(pattern);
						baseTable="EIMemoryUsageEXE";
						columnName="RESOURCE_ID";
						// Passed to setRecordFactor in handleGrouping.
						recordFactor=5;
						viewName="EIMemoryUsageInsightsView";
						selectQuery=handler.getAffectedDeviceCountQuery(paramMap,last30Days,schedulerLastRunTime, remoteOfficeId, customGrpId);
						selectQuery.getSelectColumns().forEach(selectQuery::removeSelectColumn);
						if(forGraph) {
							// For the trend, counts and times come from EIMemoryUsage rather than
							// the EXE-level table used for grouping.
							baseTable = "EIMemoryUsage";
							columnName = "RESOURCE_ID";
							timeColumn = new Column("EIMemoryUsage", "INCIDENT_TIME");
						}
						else{
							// For grouping, the query yields one row per RESOURCE_ID from
							// EIMemoryUsage, which the provider joins on baseTable's RESOURCE_ID.
							selectQuery.addSelectColumn(new Column("EIMemoryUsage","RESOURCE_ID"));
							selectQuery.setGroupByClause(new GroupByClause(Collections.singletonList(new Column("EIMemoryUsage", "RESOURCE_ID"))));
							summaryText="ei.troubleshooting.default.event-pattern";
						}
						break;
					}
					case "cpu-usage": { // For CPU usage insight
						groupName=handler.getTroubleshootGroup(pattern);
						baseTable="EICpuUsageEXE";
						columnName="RESOURCE_ID";
						recordFactor = 5;
						viewName="EICPUUsageInsightsView";
						selectQuery=handler.getAffectedDeviceCountQuery(paramMap,last30Days,schedulerLastRunTime, remoteOfficeId, customGrpId);
						selectQuery.getSelectColumns().forEach(selectQuery::removeSelectColumn);
						if(forGraph) {
							// Same pattern as memory-usage: the trend reads EICpuUsage, and
							// grouping uses one row per EICpuUsage RESOURCE_ID as the inner
							// filter.
							baseTable = "EICpuUsage";
							columnName = "RESOURCE_ID";
							timeColumn = new Column("EICpuUsage", "INCIDENT_TIME");
						}
						else{
							selectQuery.addSelectColumn(new Column("EICpuUsage","RESOURCE_ID"));
							selectQuery.setGroupByClause(new GroupByClause(Collections.singletonList(new Column("EICpuUsage", "RESOURCE_ID"))));
							summaryText="ei.troubleshooting.default.event-pattern";
						}
						break;
					}
				}
			}
			else if(version==2) {
				groupName=handler.getTroubleshootGroup(pattern);
				baseTable="EIIncident";
				columnName="RESOURCE_ID";
				// The view name comes from the rule template's alert mapping; if "view_name" is
				// missing, getString throws and the error is wrapped below.
				JSONObject alertMappingJson=new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(pattern));
				viewName=alertMappingJson.getString("view_name");
				InsightGenerationHandler insightGenerationHandler=new InsightGenerationHandler();
				overrideQuery=true;
				selectQuery=insightGenerationHandler.getTroubleShootQuery(insightId,pattern,paramMap,last30Days, schedulerLastRunTime, remoteOfficeId, customGrpId);
				selectQuery.getSelectColumns().forEach(selectQuery::removeSelectColumn);
				if(forGraph){
					timeColumn=new Column("EIIncident","INCIDENT_TIME");
				}
				else{
					selectQuery.setGroupByClause(new GroupByClause(Collections.singletonList(new Column("EIIncident", "RESOURCE_ID"))));
					summaryText="ei.troubleshooting.default.event-pattern";
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while loading insight filter: ",e);
			// Unlike the other private steps, failures here are wrapped in an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private SQLGroupingResult handleGrouping() throws Exception{
		try{
			SQLCorrelationProvider correlationProvider=SQLCorrelationProvider.initialize(groupName);
			// With a prepared query, it either becomes an inner derived table named FilterTable
			// joined on baseTable.columnName, or it replaces the grouping query. The criteria
			// field is applied in either case if set.
			if(selectQuery!=null){
				DerivedTable filterTable=new DerivedTable("FilterTable",selectQuery);
				if(!overrideQuery){
					correlationProvider.addInnerQuery(filterTable,baseTable,columnName);
				}
				else{
					correlationProvider.updateGroupingQuery(selectQuery);
				}
				if(criteria!=null){
					correlationProvider.setCriteria(criteria);
				}
			}
			else if(criteria!=null){
				correlationProvider.setCriteria(criteria);
				// Only the app-crash group adds the managed-resource and office or group joins;
				// they hold whatever the last app-crash setup assigned.
				if(groupName.equalsIgnoreCase("AppCrashTroubleshoot")) {
					correlationProvider.addJoin(eiResourceJoin);
					correlationProvider.addJoin(resourceJoin);
					correlationProvider.addJoin(branchJoin);
				}
			}
			correlationProvider.setRecordFactor(recordFactor);
			return correlationProvider.correlateData(groupName);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while performing grouping: ",e);
			throw e;
		}
	}
	/**
	 * Marks a group as distributed, meaning no single clear cause, when it has more than one
	 * record and more than one record ties at the maximum RECORD_COUNT. For example, counts 4, 4
	 * and 2 give two records at 4, so the result is true. Groups of size 0 or 1 return false, and
	 * any exception returns true.
	 */
	Predicate<CorrelationGroup> distributionPredicate=correlationGroup-> {
		try{
			if(correlationGroup.getGroupSize()<=1){
				return false;
			}
			Filter filter= Filters.equal("RECORD_COUNT",correlationGroup.getMaxMatch());
			return correlationGroup.filterRecords(filter).size()>1;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception occurred while validating distribution: ",e);
			return true;
		}
	};

	private List<TroubleshootingGroupBean> filterGroupResult(SQLGroupingResult groupingResult){
		try{
			List<TroubleshootingGroupBean> groupedResults=new ArrayList<>();
			groupingResult.fetchCorrelationGroups().forEach((CorrelationGroup correlationGroup)->{
				// A group is inconclusive if records tie for the top count or its relevancy is
				// below 20. A score of 19.6 is inconclusive even though it would round to 20.
				boolean isDistributed=(distributionPredicate.test(correlationGroup)||correlationGroup.fetchRelevancyScore()<20);
				TroubleshootSummaryBean summaryBean=new TroubleshootSummaryBean();
				summaryBean.setViewColumns(correlationGroup.getViewParams(groupName));
				summaryBean.setHeaders(correlationGroup.getHeaderFields(groupName));
				summaryBean.setData(correlationGroup.fetchRecordList(5));
				summaryBean.setData(correlationGroup.fetchRecordList(5));
				int score;
				String summary;
				TroubleshootingGroupBean groupBean=new TroubleshootingGroupBean();
				groupBean.setInconclusive(isDistributed);
				groupBean.setIdentifier(correlationGroup.getIdentifier());
				groupBean.setTroubleshootSummaryBean(summaryBean);
				if(!isDistributed){
					// The first record's value and the rounded relevancy fill the summaryText
					// message that the selected branch chose.
					String msgString=correlationGroup.fetchRecordValueAsString(correlationGroup.fetchFirstRecord(),true);
					score=(int) Math.round(correlationGroup.fetchRelevancyScore());
					summary = EICommonUtil.getMsgFromPropFile(summaryText,msgString,score);
				}
				else{
					// A score of -1 places inconclusive groups after every conclusive one in the
					// sort below.
					score=-1;
					summary = EICommonUtil.getMsgFromPropFile("ei.troubleshooting.default.inconclusive");
				}
				groupBean.setSummary(summary);
				groupBean.setViewName(viewName);
				groupBean.setRelevanceScore(score);
				groupedResults.add(groupBean);
			});
			// Sorts by score() from highest to lowest; equal scores keep insertion order because
			// List.sort is stable.
			groupedResults.sort((bean1, bean2) -> {
                if(bean1.score()==bean2.score()){
                    return 0;
                }
                else{
                    return bean1.score()>bean2.score()? -1 : 1;
                }
            });
			return groupedResults;
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while processing grouping results: ",e);
			// On any error the exception is logged and rethrown to the caller.
			throw new RuntimeException(e);
		}
	}

}
