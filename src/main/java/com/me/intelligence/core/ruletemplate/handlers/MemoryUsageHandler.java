/*
 * Produces memory-usage results from EIMemoryUsage incident rows, keeping those whose usage
 * percentage and duration pass thresholds taken from the memory-usage rule parameters.
 * calculateDeviceViewLogic turns one resource's incident count, over the day before the last
 * scheduler run, into a health value and card text. generateInsights hands off to
 * generateMemoryInsight, which counts distinct affected resources over the past day and decides
 * whether the insight fires. When it fires, the resources with incidents in the 30-day window are
 * added to the caller's set. The two query builders apply the same threshold and window filters
 * but read the thresholds under different map keys.
 */
package com.me.intelligence.core.ruletemplate.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.InsightUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.RuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class MemoryUsageHandler extends HandlerAPI {

    /**
     * The map always gets primaryRenderText, ruleHealth and ruleDeviceName, and gets
     * secondaryRenderText only when health is non-zero. Health stays 0 with the unknown text
     * unless an incident count is read or the device made contact recently.
     */
    @Override
    public HashMap<String, Object> calculateDeviceViewLogic(final Long ruleId, final Long ruleTemplateId, final DataObject allRuleHealthMetaDO, final Long lastScoreGeneratedTime, final Long resourceId, final HashMap<String, String> rulePropMap, final String deviceTemplateName) {
    	HashMap<String, Object> deviceTemplateMap = new HashMap<String, Object>();
        int ruleHealth =0;
        String primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.unknown");
        String secondaryRenderText = null;
    	try {
    		// The duration comes from key minute when present, else minutes; a missing or
    		// non-numeric value makes parseInt throw into the catch block.
    		HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.memory-usage.pattern");
            int memoryUsagePercentage = Integer.parseInt((String)paramMap.get("percent"));
            int memoryUsageDuration = (paramMap.containsKey("minute")) ? Integer.parseInt((String)paramMap.get("minute")) : Integer.parseInt((String)paramMap.get("minutes"));
            // The window ends at the stored last incident generation time, or at the current time
            // if none is stored; a non-numeric stored value makes Long.parseLong throw.
            String schedulerRunTime = (EICommonUtil.getEIParamValue("lastIncidentGeneratedTime") != null) ? 
									EICommonUtil.getEIParamValue("lastIncidentGeneratedTime") : String.valueOf(System.currentTimeMillis());
            Long schedulerLastRunTime = Long.parseLong(String.valueOf(schedulerRunTime));  
            Long timeBeforeOneDay = schedulerLastRunTime - EIConstants.ONE_DAY_IN_MILLIS;
            if(schedulerRunTime != null) {
                // The outer query pairs EIManagedResource's RESOURCE_ID with the derived table's
                // RESOURCE_COUNT and is restricted to resourceId below.
                SelectQuery affectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
                affectQuery.addSelectColumn(new Column("EIManagedResource","RESOURCE_ID"));
                affectQuery.addSelectColumn(new Column("DERIVED_TABLE","RESOURCE_COUNT"));
                
                // The inner query counts this resource's incident rows that pass both thresholds
                // and whose INCIDENT_TIME is compared against the one-day-back start and the
                // scheduler run time; grouping by RESOURCE_ID gives one row per resource.
                SelectQuery resourceCountMappingQuery = new SelectQueryImpl(Table.getTable("EIMemoryUsage"));
       		    resourceCountMappingQuery.addSelectColumn(new Column("EIMemoryUsage","RESOURCE_ID"));
       		    Column resourceIdColumn = new Column("EIMemoryUsage", "RESOURCE_ID").count();
        		resourceIdColumn.setColumnAlias("RESOURCE_COUNT");
        		resourceCountMappingQuery.addSelectColumn(resourceIdColumn);
                Criteria memoryUsagePercentCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "USAGE_PERCENTAGE"), memoryUsagePercentage, 4);
            	Criteria memoryUsageDurationCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "DURATION"), memoryUsageDuration, 4);
            	Criteria timeBeforeOneDayCriteria = new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), timeBeforeOneDay, 5);
            	Criteria schedulerLastRunTimeCriteria = new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), schedulerLastRunTime, 6);
            	Criteria resourceIdCriteria = new Criteria(new Column("EIMemoryUsage", "RESOURCE_ID"),resourceId, 0);
            	resourceCountMappingQuery.setCriteria(memoryUsagePercentCriteria.and(memoryUsageDurationCriteria).and(timeBeforeOneDayCriteria).and(resourceIdCriteria).and(schedulerLastRunTimeCriteria));
            	// The outer query's RESOURCE_COUNT column names this alias, so both must change
            	// together.
            	DerivedTable derivedTable = new DerivedTable("DERIVED_TABLE", resourceCountMappingQuery);
				List grourpByList = new ArrayList<Column>();
				grourpByList.add(new Column("EIMemoryUsage", "RESOURCE_ID"));
				GroupByClause groupByClause = new GroupByClause(grourpByList);
				resourceCountMappingQuery.setGroupByClause(groupByClause);
        		Join join = new Join(Table.getTable("EIManagedResource"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
        		affectQuery.addJoin(join);
        		Criteria resourceCriteria = new Criteria(new Column("EIManagedResource","RESOURCE_ID"), resourceId, 0);
        		affectQuery.setCriteria(resourceCriteria);
                DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(affectQuery);
                if(dataSet.next()) {
                    Long resourceIdFromDB = (Long)dataSet.getValue("RESOURCE_ID");
                    String incidentCount = null;
                    // A null count leaves incidentCount null, which skips the health lookup and
                    // keeps health at 0.
                    if(dataSet.getValue("RESOURCE_COUNT") != null) {
                        incidentCount = String.valueOf(dataSet.getValue("RESOURCE_COUNT"));	
                    }
                    if(resourceIdFromDB != null && incidentCount != null) {
                        // A count of 0 gives health 1 and any other count gives health 2; for
                        // example, 3 incidents give health 2 and the text pattern receives
                        // memory_usage_count "3".
                        if(Long.parseLong(incidentCount) == 0) {
                            ruleHealth = 1;
                        }
                        else {
                            ruleHealth = 2;
                        }
                        HashMap<String,String> replacementValue = new HashMap<String, String>();
                        replacementValue.put("memory_usage_count",incidentCount.toString());
                        // The preloaded RuleHealthMeta row for the chosen health supplies message
                        // keys; only the primary pattern gets the count substituted.
                        Criteria criteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_HEALTH"), ruleHealth, 0);
                        Row row = allRuleHealthMetaDO.getRow("RuleHealthMeta",criteria);
                        primaryRenderText = (String) row.get("PRIMARY_TEXT_DISPLAY_PATTERN");
                        if (primaryRenderText!=null) {
                            primaryRenderText = EICommonUtil.getMsgFromPropFile(primaryRenderText, true, new Object[]{replacementValue});
                        }
                        secondaryRenderText = (String) row.get("SECONDARY_TEXT_DISPLAY_PATTERN");
                        if (secondaryRenderText!=null) {
                            secondaryRenderText = EICommonUtil.getMsgFromPropFile(secondaryRenderText);
                        }
                    }
                }
            }
            // When no count was found but the device's last contact time falls within the day
            // before the scheduler run, the card shows health 1 with the good-state text instead
            // of unknown.
            if(ruleHealth == 0 && EICommonUtil.getInstance().getLastContactTime(resourceId) != null && EICommonUtil.getInstance().getLastContactTime(resourceId) > schedulerLastRunTime - EIConstants.ONE_DAY_IN_MILLIS) {
                ruleHealth = 1;
                primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.memory-usage.good.primary");
            }
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
            // On this path secondaryRenderText stays null, yet the key is still added when the
            // last-contact rule sets health to 1.
            if(ruleHealth != 0) {
                deviceTemplateMap.put("secondaryRenderText",secondaryRenderText);
            }
            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
    	}
    	catch(Exception e) {
        	EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while fetching memory usage device view data: ", e);
        	ruleHealth = 0;
        	primaryRenderText = EICommonUtil.getMsgFromPropFile("ems.rest.api.internal_error");
        	deviceTemplateMap.put("ruleHealth", ruleHealth);
        	deviceTemplateMap.put("primaryRenderText", primaryRenderText);
        	deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
    	}
    	return deviceTemplateMap;
    }
    
    /**
     * Every resource gets a memory-usage card; no argument is consulted.
     */
    @Override
    public Boolean isDeviceCardApplicable(final Long ruleId, final Long ruleTemplateId, final Long resourceId) {        	
    	return true;
    }

    /**
     * properties must hold minimumDeviceCount, minimumDevicePercentage and resourceCount as
     * Integer and last30days and insightGenerationStartedTime as Long; a missing key makes the
     * unboxing cast throw NullPointerException, which is not caught here.
     */
    @Override
    public Set generateInsights(final Properties properties, Set resourceIdSet) {
    	
    	final int minimumDeviceCount = (int)properties.get("minimumDeviceCount");
    	final int minimumDevicePercentage = (int)properties.get("minimumDevicePercentage");
    	final long last30Days = (long)properties.get("last30days");
    	final long insightGenerationStartedTime = (long)properties.get("insightGenerationStartedTime");
    	final int resourceCount = (int)properties.get("resourceCount");
        SCHEDULER_LOGGER.log(Level.INFO, "Memory Insight Generation has started");

    	resourceIdSet = generateMemoryInsight(minimumDeviceCount, minimumDevicePercentage, last30Days, resourceCount, resourceIdSet, insightGenerationStartedTime);	    	

    	SCHEDULER_LOGGER.log(Level.INFO, "Memory Insight Generation has completed");
    	return resourceIdSet;
    }
    	
    	/**
    	 * Adds to and returns the set it was given; after an exception the set keeps whatever ids
    	 * were added before the failure.
    	 */
    	private Set generateMemoryInsight(final int minimumDeviceCount, final int minimumDevicePercentage, final long last30Days, final int resourceCount, Set resourceIdSet, final long insightGenerationStartedTime) {        
    		try {    	
    		final HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.memory-usage.pattern");
    		final int memoryUsagePercentage = Integer.parseInt((String)paramMap.get("percent"));
            final int memoryUsageDuration = (paramMap.containsKey("minute")) ? Integer.parseInt((String)paramMap.get("minute")) : Integer.parseInt((String)paramMap.get("minutes"));
    		final long insightId = (long) paramMap.get("insightId");
            final long ruleId = (long) paramMap.get("ruleId");

            // This window starts one day before the current time rather than the stored scheduler
            // time, and INCIDENT_TIME is compared only against that start.
            final Long currentTime = System.currentTimeMillis();
            final Long timeBeforeOneDay = currentTime - EIConstants.ONE_DAY_IN_MILLIS;
            SelectQuery resourceCountMappingQuery = new SelectQueryImpl(Table.getTable("EIMemoryUsage"));
            // The same managed-resources subquery is aliased EIManagedResource in
            // getAffectedDeviceQuery.
            DerivedTable derivedTable = new DerivedTable("EIResource", EICommonUtil.getEIManagedResourcesQuery());

			Join derivedTableJoin = new Join(Table.getTable("EIMemoryUsage"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            resourceCountMappingQuery.addJoin(derivedTableJoin);

            // The distinct count gives resources, not incidents: a device with five qualifying
            // incidents counts once.
            Column resourceIdColumn = new Column("EIMemoryUsage", "RESOURCE_ID").distinct().count();
            resourceIdColumn.setColumnAlias("RESOURCE_COUNT");
            resourceCountMappingQuery.addSelectColumn(resourceIdColumn);
            
            Criteria memoryUsagePercentCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "USAGE_PERCENTAGE"), memoryUsagePercentage, 4);
			Criteria memoryUsageDurationCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "DURATION"), memoryUsageDuration, 4);
			Criteria timeBeforeOneDayCriteria = new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), timeBeforeOneDay, 5);
			resourceCountMappingQuery.setCriteria(memoryUsagePercentCriteria.and(memoryUsageDurationCriteria).and(timeBeforeOneDayCriteria));
			int affectedDevices = 0, resourceCountIn30Days;
            DMDataSetWrapper resourceCountDataSet = DMDataSetWrapper.executeQuery(resourceCountMappingQuery);
            if ((resourceCountDataSet != null) && (resourceCountDataSet.next()))
            {
                affectedDevices = (int) resourceCountDataSet.getValue("RESOURCE_COUNT");
            } 
            // The insight fires when at least one device is affected and either the integer
            // percentage or the device count reaches its minimum; a resourceCount of 0 always goes
            // to the zero branch, avoiding division by zero. Example: 3 affected of 40 gives
            // 3*100/40 = 7, so with minimums of 10 percent and 5 devices the result is 0, while 6
            // of 40 gives 15 percent and fires.
            if((resourceCount != 0) && (affectedDevices > 0) && (((affectedDevices * 100 / resourceCount) >= minimumDevicePercentage) || affectedDevices >= minimumDeviceCount)) {
                resourceCountIn30Days = 0;
                            
                // The 30-day list has no office or group filter; grouping gives one row per
                // resource, so the counter equals the number of distinct resources found.
                SelectQuery resourceMappingQuery = getAffectedDeviceQuery(last30Days, insightGenerationStartedTime, paramMap, null, null);
                DMDataSetWrapper resourceMappingDataSet = DMDataSetWrapper.executeQuery(resourceMappingQuery);
                while (resourceMappingDataSet.next()) {
                    resourceCountIn30Days = resourceCountIn30Days + 1;
                    long resourceId = (long) resourceMappingDataSet.getValue("RESOURCE_ID");
                    resourceIdSet.add(resourceId);
                }
                InsightUtil.generateInsightMeta(insightId, resourceCountIn30Days);
            } else {        
                InsightUtil.generateInsightMeta(insightId, 0);
            }
            SCHEDULER_LOGGER.log(Level.INFO, "Generated Updated Time Insights For CPU Usage");
            // The computed-table entries are written in both branches, and they receive the
            // one-day distinct count, not the 30-day count.
            InsightUtil.populateInsightParamComputedTable(insightId);
			InsightUtil.addAffectedDevicePercentageInInsightComputed(insightId, affectedDevices);
			SCHEDULER_LOGGER.log(Level.INFO, "Generated Parameter Insights For Memory Usage ");
			} catch(Exception e) {
				EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Generating Insights For Memory Usage", e);
			}
			return resourceIdSet;
       }
        /**
         * Returns each qualifying RESOURCE_ID with its latest INCIDENT_TIME as MAX_INCIDENT_TIME,
         * for incidents compared against last30Days and insightGenerationStartedTime; paramMap
         * must hold percent and minute or minutes as strings.
         */
        public static SelectQuery getAffectedDeviceQuery(long last30Days, long insightGenerationStartedTime, Map paramMap, String remoteOfficeId, String customGrpId) {

            int memoryUsagePercentage = Integer.parseInt((String)paramMap.get("percent"));
            int memoryUsageDuration = (paramMap.containsKey("minute")) ? Integer.parseInt((String)paramMap.get("minute")) : Integer.parseInt((String)paramMap.get("minutes"));

            SelectQuery resourceMappingQuery = new SelectQueryImpl(Table.getTable("EIMemoryUsage"));
			DerivedTable derivedTable = new DerivedTable("EIManagedResource", EICommonUtil.getEIManagedResourcesQuery());
			Join derivedTableJoin = new Join(Table.getTable("EIMemoryUsage"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
			resourceMappingQuery.addJoin(derivedTableJoin);

            resourceMappingQuery.addSelectColumn(new Column("EIMemoryUsage", "RESOURCE_ID"));
            Column maxIncidentTime = new Column("EIMemoryUsage", "INCIDENT_TIME").maximum();
			maxIncidentTime.setColumnAlias("MAX_INCIDENT_TIME");
			resourceMappingQuery.addSelectColumn(maxIncidentTime);

            Criteria thirtyDaysCriteria = new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), last30Days, 5);
			Criteria durationLessThanCriteria = new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), insightGenerationStartedTime, 6);
            Criteria memoryUsagePercentCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "USAGE_PERCENTAGE"), memoryUsagePercentage, 4);
			Criteria memoryUsageDurationCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "DURATION"), memoryUsageDuration, 4);
            // The query returned by getFilterSelectQuery replaces the local one, so the group-by
            // below is set on the filtered query.
            resourceMappingQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGrpId, resourceMappingQuery, memoryUsagePercentCriteria.and(memoryUsageDurationCriteria).and(thirtyDaysCriteria).and(durationLessThanCriteria));

	        ArrayList groupByColumnsList=new ArrayList();
	        groupByColumnsList.add(new Column("EIMemoryUsage", "RESOURCE_ID"));
	        resourceMappingQuery.setGroupByClause(new GroupByClause(groupByColumnsList));
            return resourceMappingQuery;
        }
    
        @Override
        public SelectQuery getAffectedDeviceCountQuery(Map paramMap, long last30Days, long insightGenerationStartedTime, String remoteOfficeId, String customGrpId) {
            int memoryUsagePercentage = Integer.parseInt((String)paramMap.get("memory_usage_percent"));
            int memoryUsageDuration = Integer.parseInt((String)paramMap.get("memory_usage_duration"));

            SelectQuery resourceMappingQuery = new SelectQueryImpl(Table.getTable("EIMemoryUsage"));

            Join eiManagedResourceJoin = new Join(Table.getTable("EIMemoryUsage"), Table.getTable("EIManagedResource"),
                    new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2);
            resourceMappingQuery.addJoin(eiManagedResourceJoin);

            Join managedResourceJoin = new Join(Table.getTable("EIManagedResource"), Table.getTable("ManagedComputer"),
                    new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2);
            resourceMappingQuery.addJoin(managedResourceJoin);

            Column resCountCol = (new Column("EIMemoryUsage", "RESOURCE_ID").distinct()).count();
            resCountCol.setColumnAlias("RESOURCE_COUNT");
            resourceMappingQuery.addSelectColumn(resCountCol);

            Criteria durationLessThanCriteria = new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), insightGenerationStartedTime, 6);
            Criteria thirtyDaysCriteria = new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), last30Days, 5);
            Criteria memoryUsagePercentCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "USAGE_PERCENTAGE"), memoryUsagePercentage, 4);
            Criteria memoryUsageDurationCriteria = new Criteria(Column.getColumn("EIMemoryUsage", "DURATION"), memoryUsageDuration, 4);
            // The ResourceUtil managed-state criteria are ANDed with the threshold and window
            // criteria before office and group filtering.
            Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria managedResourceCriteria = ResourceUtil.getDCManagedCriteria();
            resourceMappingQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGrpId, resourceMappingQuery,
                    statusCriteria.and(managedResourceCriteria).and(memoryUsagePercentCriteria).
                    and(memoryUsageDurationCriteria).and(thirtyDaysCriteria).and(durationLessThanCriteria));
            return resourceMappingQuery;
        }
    
        @Override
        public String getTroubleshootGroup(final String ruleTemplate) {
        	return "MemoryEventTroubleshoot";
        }
}
