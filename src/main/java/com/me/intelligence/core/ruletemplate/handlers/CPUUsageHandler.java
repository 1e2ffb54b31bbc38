/*
 * Rates one device's CPU-usage health for the device view and builds the fleet-wide CPU-usage
 * insight. Every path reads its thresholds from rule parameters. It then filters EICpuUsage rows
 * by USAGE_PERCENTAGE, DURATION and INCIDENT_TIME. calculateDeviceViewLogic counts one resource's
 * matching incidents in the day before the last scheduler run and maps that count to a health
 * value, with display text taken from RuleHealthMeta rows. generateInsights hands off to
 * generateCpuInsight, which counts affected resources and, once a threshold is met, uses
 * getAffectedDeviceQuery to add 30-day offenders to the caller's set before storing the insight
 * results.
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

/**
 * Holds no fields; the loggers it uses are inherited from HandlerAPI.
 */
public class CPUUsageHandler extends HandlerAPI {

    /**
     * Returns a map with primaryRenderText, ruleHealth and ruleDeviceName, plus
     * secondaryRenderText when health is non-zero. Health 0 means unknown, 1 means no matching
     * incidents, and 2 means at least one. Any exception is logged, and the map then holds health
     * 0 with the internal-error message.
     */
    @Override
    public HashMap<String, Object> calculateDeviceViewLogic(Long ruleId, Long ruleTemplateId, DataObject allRuleHealthMetaDO, Long lastScoreGeneratedTime, Long resourceId, HashMap<String, String> rulePropMap, String deviceTemplateName) {
        HashMap<String, Object> deviceTemplateMap = new HashMap();
        int ruleHealth = 0;
	//Initializing  with default unknown state since ruleHealth default 0
        String primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.unknown");
        String secondaryRenderText = null;
        try {
            // The "minute" key is preferred over "minutes". If neither key is present,
            // parseInt(null) throws, and the catch block returns the error result.
            HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.cpu-usage.pattern");
            int cpuUsagePercentage = Integer.parseInt((String) paramMap.get("percent"));
            int cpuUsageDuration = paramMap.containsKey("minute") ? Integer.parseInt((String) paramMap.get("minute")) : Integer.parseInt((String) paramMap.get("minutes"));
	    // The stored last run time of the incident scheduler sets the end of the window, with the
	    // current time as fallback. The window runs from that time back one day.
	    String schedulerRunTime = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime") != null ? EICommonUtil.getEIParamValue("lastIncidentGeneratedTime") : String.valueOf(System.currentTimeMillis());
            Long schedulerLastRunTime = Long.parseLong(String.valueOf(schedulerRunTime));
            Long timeBeforeOneDay = schedulerLastRunTime - EIConstants.ONE_DAY_IN_MILLIS;

            // Because of the fallback above, schedulerRunTime is non-null here, so the query block
            // runs whenever parsing succeeded.
            if (schedulerRunTime != null) {

                // The outer query pairs the managed resource with the incident count produced by
                // the derived table below.
                SelectQuery affectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
                affectQuery.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));
                affectQuery.addSelectColumn(new Column("DERIVED_TABLE", "RESOURCE_COUNT"));

                // The inner query counts this resource's EICpuUsage rows that meet both thresholds
                // and fall inside the one-day window before the scheduler run.
                SelectQuery resourceCountMappingQuery = new SelectQueryImpl(Table.getTable("EICpuUsage"));
                resourceCountMappingQuery.addSelectColumn(new Column("EICpuUsage", "RESOURCE_ID"));
                Column resourceIdColumn = new Column("EICpuUsage", "RESOURCE_ID").count();
                resourceIdColumn.setColumnAlias("RESOURCE_COUNT");
                resourceCountMappingQuery.addSelectColumn(resourceIdColumn);
                Criteria cpuUsagePercentCriteria = new Criteria(Column.getColumn("EICpuUsage", "USAGE_PERCENTAGE"), cpuUsagePercentage, 4);
                Criteria cpuUsageDurationCriteria = new Criteria(Column.getColumn("EICpuUsage", "DURATION"), cpuUsageDuration, 4);
                Criteria timeBeforeOneDayCriteria = new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), timeBeforeOneDay, 5);
                Criteria schedulerLastRunTimeCriteria = new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), schedulerLastRunTime, 6);

                Criteria resourceIdCriteria = new Criteria(new Column("EICpuUsage", "RESOURCE_ID"), resourceId, 0);
                resourceCountMappingQuery.setCriteria(cpuUsagePercentCriteria.and(cpuUsageDurationCriteria).and(timeBeforeOneDayCriteria).and(resourceIdCriteria).and(schedulerLastRunTimeCriteria));

                // Grouping by RESOURCE_ID yields at most one count row, because the criteria
                // already pin a single resource.
                DerivedTable derivedTable = new DerivedTable("DERIVED_TABLE", resourceCountMappingQuery);
                List grourpByList = new ArrayList();
                grourpByList.add(new Column("EICpuUsage", "RESOURCE_ID"));
                GroupByClause groupByClause = new GroupByClause(grourpByList);
                resourceCountMappingQuery.setGroupByClause(groupByClause);

                Join join = new Join(Table.getTable("EIManagedResource"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
                affectQuery.addJoin(join);

                Criteria resourceCriteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), resourceId, 0);
                affectQuery.setCriteria(resourceCriteria);
                DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(affectQuery);
                // Only the first row is read; the outer criteria restrict the result to the
                // requested resource.
                if (dataSet.next()) {
                    Long resourceID = (Long) dataSet.getValue("RESOURCE_ID");
                    String incidentCount = dataSet.getValue("RESOURCE_COUNT") != null ? String.valueOf(dataSet.getValue("RESOURCE_COUNT")) : null;
                    // A null count, meaning no joined incident row, leaves ruleHealth at 0 and the
                    // default unknown text, which the contact-time check below may still replace.
                    if (resourceID != null && incidentCount != null) {
                        // For example, 3 matching incidents give health 2, and "cpu_usage_count"
                        // is set to "3" for the message template.
                        if (Long.parseLong(incidentCount) == 0L) {
                            ruleHealth = 1;
                        } else {
                            ruleHealth = 2;
                        }

			HashMap<String, String> replacementValue = new HashMap();
			replacementValue.put("cpu_usage_count", incidentCount.toString());
                        // Selects the RuleHealthMeta row whose RULE_HEALTH equals the computed
                        // health. If the caller's DataObject has no such row, row.get throws, and
                        // the error result is returned.
                        Criteria criteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_HEALTH"), ruleHealth, 0);
                        Row row = allRuleHealthMetaDO.getRow("RuleHealthMeta", criteria);
                        primaryRenderText = (String) row.get("PRIMARY_TEXT_DISPLAY_PATTERN");
			if(primaryRenderText != null) {
				// Only the primary pattern receives the replacement map, so only it can show the
				// incident count; the secondary pattern is resolved as plain text.
				primaryRenderText = EICommonUtil.getMsgFromPropFile(primaryRenderText, Boolean.TRUE, new Object[]{replacementValue});
			}
                        secondaryRenderText = (String) row.get("SECONDARY_TEXT_DISPLAY_PATTERN");
			if(secondaryRenderText != null) {
				secondaryRenderText = EICommonUtil.getMsgFromPropFile(secondaryRenderText);
                	}
		    }
		}
	    }

	    // If no incident data set the health, a device that made contact within the day before the
	    // scheduler run is reported as healthy with the default good message, and
	    // secondaryRenderText stays null.
	    if (ruleHealth == 0 &&  EICommonUtil.getInstance().getLastContactTime(resourceId) != null && EICommonUtil.getInstance().getLastContactTime(resourceId) > schedulerLastRunTime - EIConstants.ONE_DAY_IN_MILLIS) {
                ruleHealth = 1;
		primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.cpu-usage.good.primary");
	    }
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
            // Unknown health omits the secondary key entirely. The fallback above puts the key in
            // with a null value.
            if (ruleHealth != 0) {
                deviceTemplateMap.put("secondaryRenderText", secondaryRenderText);
            }

            deviceTemplateMap.put("ruleHealth", ruleHealth);
	    deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while fetching cpu usage device view data: ", (Throwable) e);
            ruleHealth = 0;
	    primaryRenderText = EICommonUtil.getMsgFromPropFile("ems.rest.api.internal_error");
            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
	    deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
        }
        return deviceTemplateMap;
    }
    /**
     * Every resource gets a CPU-usage device card.
     */
    @Override
    public Boolean isDeviceCardApplicable(Long ruleId, Long ruleTemplateId, Long resourceId) {
        return Boolean.TRUE;
    }

    /**
     * Reads Integer and Long values from properties by unboxing, so a missing key throws outside
     * any catch here. Returns the same set, updated by generateCpuInsight.
     */
    @Override
    public Set generateInsights(Properties properties, Set resourceIdSet) {
        // generate cpu usage insight
        int minimumDeviceCount = (Integer) properties.get("minimumDeviceCount");
        int minimumDevicePercentage = (Integer) properties.get("minimumDevicePercentage");
        long last30Days = (Long) properties.get("last30days");
        long insightGenerationStartedTime = (Long) properties.get("insightGenerationStartedTime");
        int resourceCount = (Integer) properties.get("resourceCount");
        SCHEDULER_LOGGER.log(Level.INFO, "CPU Insight Generation has started");
        resourceIdSet = this.generateCpuInsight(minimumDeviceCount, minimumDevicePercentage, last30Days, resourceCount, resourceIdSet, insightGenerationStartedTime);
        SCHEDULER_LOGGER.log(Level.INFO, "CPU Insight Generation has completed");
        return resourceIdSet;
    }

    /**
     * Counts distinct resources that breached the thresholds in the last day. If enough are
     * affected, it collects the 30-day offenders into resourceIdSet. It then records the insight
     * meta, the computed parameters and the affected count. Failures are logged and the set is
     * returned as it stands.
     */
    private Set generateCpuInsight(int minimumDeviceCount, int minimumDevicePercentage, long last30Days, int resourceCount, Set resourceIdSet, long insightGenerationStartedTime) {
        try {
            HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.cpu-usage.pattern");
            int cpuUsagePercentage = Integer.parseInt((String) paramMap.get("percent"));
            int cpuUsageDuration = paramMap.containsKey("minute") ? Integer.parseInt((String) paramMap.get("minute")) : Integer.parseInt((String) paramMap.get("minutes"));
            // insightId and ruleId must be stored as Long in the rule parameters; any other type
            // fails the cast and is caught below.
            long insightId = (Long) paramMap.get("insightId");
            long ruleId = (Long) paramMap.get("ruleId");
            Long currentTime = System.currentTimeMillis();
            Long timeBeforeOneDay = currentTime - EIConstants.ONE_DAY_IN_MILLIS;
            SelectQuery resourceCountMappingQuery = new SelectQueryImpl(Table.getTable("EICpuUsage"));

            // The join restricts counted incidents to the resources returned by the
            // managed-resources query.
            DerivedTable derivedTable = new DerivedTable("EIResource", EICommonUtil.getEIManagedResourcesQuery());
            Join derivedTableJoin = new Join(Table.getTable("EICpuUsage"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            resourceCountMappingQuery.addJoin(derivedTableJoin);

            Column resourceIdColumn = new Column("EICpuUsage", "RESOURCE_ID").distinct().count();
            resourceIdColumn.setColumnAlias("RESOURCE_COUNT");
            resourceCountMappingQuery.addSelectColumn(resourceIdColumn);

            Criteria cpuUsagePercentCriteria = new Criteria(Column.getColumn("EICpuUsage", "USAGE_PERCENTAGE"), cpuUsagePercentage, 4);
            Criteria cpuUsageDurationCriteria = new Criteria(Column.getColumn("EICpuUsage", "DURATION"), cpuUsageDuration, 4);
            Criteria timeBeforeOneDayCriteria = new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), timeBeforeOneDay, 5);

            // Without a GROUP BY, the distinct count comes back as a single aggregate row.
            resourceCountMappingQuery.setCriteria(cpuUsagePercentCriteria.and(cpuUsageDurationCriteria).and(timeBeforeOneDayCriteria));
            DMDataSetWrapper resourceCountDataSet = DMDataSetWrapper.executeQuery(resourceCountMappingQuery);

            int affectedDevices = 0;
            if (resourceCountDataSet != null) {
                if (resourceCountDataSet.next()) {
                    // The cast succeeds only if the driver returns the count as an Integer;
                    // otherwise the exception skips every insight update below.
                    affectedDevices = (int) resourceCountDataSet.getValue("RESOURCE_COUNT");
                }
            }
            // resourceCount 0 short-circuits, which avoids division by zero. Example: 15 affected
            // out of 200 gives 15*100/200 = 7, and with a minimum of 5 percent that qualifies even
            // below minimumDeviceCount. Integer division truncates, so 9 of 200 gives 4.
            if (resourceCount != 0 && affectedDevices > 0 && ((affectedDevices * 100) / resourceCount >= minimumDevicePercentage || affectedDevices >= minimumDeviceCount)) {
                int resourceCountIn30Days = 0;
                // This query uses the 30-day window ending at insightGenerationStartedTime, not
                // the one-day window above. Each grouped row is one distinct resource, so counting
                // rows gives the 30-day device count.
                SelectQuery resourceMappingQuery = this.getAffectedDeviceQuery(last30Days, insightGenerationStartedTime, paramMap, null, null);
                DMDataSetWrapper resourceMappingDataSet = DMDataSetWrapper.executeQuery(resourceMappingQuery);
                while (resourceMappingDataSet.next()) {
                    ++resourceCountIn30Days;
                    long resourceId = (Long) resourceMappingDataSet.getValue("RESOURCE_ID");
                    // The caller's set is changed in place, so it must accept additions.
                    resourceIdSet.add(resourceId);
                }
                InsightUtil.generateInsightMeta(insightId, resourceCountIn30Days);
            } else {
                // Below threshold, the meta is still written with a count of 0.
                InsightUtil.generateInsightMeta(insightId, 0);
            }
            SCHEDULER_LOGGER.log(Level.INFO, "Generated Updated Time Insights For CPU Usage");
            // These updates run in both branches. The value passed is the one-day affected count,
            // not the 30-day count.
            InsightUtil.populateInsightParamComputedTable(insightId);
            InsightUtil.addAffectedDevicePercentageInInsightComputed(insightId, affectedDevices);
            SCHEDULER_LOGGER.log(Level.INFO, "Generated Parameter Insights For CPU Usage ");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Generating Insights For CPU Usage", (Throwable) e);
        }
        return resourceIdSet;
    }

    /**
     * Builds a per-resource query returning RESOURCE_ID and its latest INCIDENT_TIME for incidents
     * that meet the thresholds between last30Days and insightGenerationStartedTime. Remote-office
     * and custom-group filtering is delegated to getFilterSelectQuery. Returns null if threshold
     * parsing throws.
     */
    public static SelectQuery getAffectedDeviceQuery(long last30Days, long insightGenerationStartedTime, Map paramMap, String remoteOfficeId, String customGroupId) {
        SelectQuery resourceMappingQuery = null;
        try {
            int cpuUsagePercentage = Integer.parseInt((String) paramMap.get("percent"));
            int cpuUsageDuration = paramMap.containsKey("minute") ? Integer.parseInt((String) paramMap.get("minute")) : Integer.parseInt((String) paramMap.get("minutes"));
            resourceMappingQuery = new SelectQueryImpl(Table.getTable("EICpuUsage"));

            DerivedTable derivedTable = new DerivedTable("EIManagedResource", EICommonUtil.getEIManagedResourcesQuery());
            Join derivedTableJoin = new Join(Table.getTable("EICpuUsage"), derivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            resourceMappingQuery.addJoin(derivedTableJoin);

            resourceMappingQuery.addSelectColumn(new Column("EICpuUsage", "RESOURCE_ID"));
            Column maxIncidentTime = new Column("EICpuUsage", "INCIDENT_TIME").maximum();
            maxIncidentTime.setColumnAlias("MAX_INCIDENT_TIME");
            resourceMappingQuery.addSelectColumn(maxIncidentTime);
            Criteria thirtyDaysCriteria = new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), last30Days, 5);
            Criteria durationLessThanCriteria = new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), insightGenerationStartedTime, 6);
            Criteria cpuUsagePercentCriteria = new Criteria(Column.getColumn("EICpuUsage", "USAGE_PERCENTAGE"), cpuUsagePercentage, 4);
            Criteria cpuUsageDurationCriteria = new Criteria(Column.getColumn("EICpuUsage", "DURATION"), cpuUsageDuration, 4);
            // The query returned by getFilterSelectQuery replaces the one built here, so the GROUP
            // BY is set on that returned query.
            resourceMappingQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGroupId, resourceMappingQuery, cpuUsagePercentCriteria.and(cpuUsageDurationCriteria).and(thirtyDaysCriteria).and(durationLessThanCriteria));
            ArrayList groupByColumnsList = new ArrayList();
            groupByColumnsList.add(new Column("EICpuUsage", "RESOURCE_ID"));
            resourceMappingQuery.setGroupByClause(new GroupByClause(groupByColumnsList));
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Generating Insights For CPU Usage", (Throwable) e);
        }
        return resourceMappingQuery;
    }

    /**
     * Reads the thresholds from "cpu_usage_percent" and "cpu_usage_duration" instead of
     * percent/minute, with no fallback key. It counts distinct affected resources that also join
     * to ManagedComputer and pass the Intelligence-managed and DC-managed criteria, inside the
     * same 30-day window.
     */
    @Override
    public SelectQuery getAffectedDeviceCountQuery(Map paramMap, long last30Days, long insightGenerationStartedTime, String remoteOfficeId, String customGroupId) {
        SelectQuery resourceMappingQuery = null;
        try {
            int cpuUsagePercentage = Integer.parseInt((String) paramMap.get("cpu_usage_percent"));
            int cpuUsageDuration = Integer.parseInt((String) paramMap.get("cpu_usage_duration"));

            resourceMappingQuery = new SelectQueryImpl(Table.getTable("EICpuUsage"));
            Join eimanagedResourceJoin = new Join(Table.getTable("EICpuUsage"), Table.getTable("EIManagedResource"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            resourceMappingQuery.addJoin(eimanagedResourceJoin);
            Join managedResourceJoin = new Join(Table.getTable("EIManagedResource"), Table.getTable("ManagedComputer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            resourceMappingQuery.addJoin(managedResourceJoin);

            Column resourceCountCol = new Column("EICpuUsage", "RESOURCE_ID").distinct().count();
            resourceCountCol.setColumnAlias("RESOURCE_COUNT");
            resourceMappingQuery.addSelectColumn(resourceCountCol);

            Criteria durationLessThanCriteria = new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), insightGenerationStartedTime, 6);
            Criteria thirtyDaysCriteria = new Criteria(new Column("EICpuUsage", "INCIDENT_TIME"), last30Days, 5);
            Criteria cpuUsagePercentCriteria = new Criteria(Column.getColumn("EICpuUsage", "USAGE_PERCENTAGE"), cpuUsagePercentage, 4);
            Criteria cpuUsageDurationCriteria = new Criteria(Column.getColumn("EICpuUsage", "DURATION"), cpuUsageDuration, 4);

            Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();

	    Criteria managedResourceCriteria = ResourceUtil.getDCManagedCriteria();

            // No GROUP BY is added, so the query yields a single count row.
            resourceMappingQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGroupId, resourceMappingQuery, managedResourceCriteria.and(statusCriteria).and(cpuUsagePercentCriteria).and(cpuUsageDurationCriteria).and(thirtyDaysCriteria).and(durationLessThanCriteria));
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Generating Insights For CPU Usage", (Throwable) e);
        }
        return resourceMappingQuery;
    }

    /**
     * Every rule template maps to the same troubleshoot group.
     */
    @Override
    public String getTroubleshootGroup(String ruleTemplate) {
        return "CPUEventTroubleshoot";
    }

}
