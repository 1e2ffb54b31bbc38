/*
 * Rates laptop battery health from EIBatteryHealth samples as FULL_CHARGE_CAPACITY * 100 /
 * DESIGN_CAPACITY, using integer division, and compares the result with a configured percentage.
 * The device view reads one resource's latest sample and maps it to a health level and rendered
 * texts. Insight generation first records a forecast-based insight, then scans each managed
 * resource's latest sample in a time window, collects those below the threshold and writes insight
 * metadata. Both the incident query and the affected-count query join against the shared
 * MaxBatteryTable derived table, which holds the newest COLLECTED_TIME per resource after
 * managed-resource and optional office or group filtering.
 */
package com.me.intelligence.core.ruletemplate.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.analytics.core.factory.AnalyticsAPIProvider;
import com.me.analytics.core.utils.AnalyticsType;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.InsightUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.RuleUtil;
import com.me.intelligence.core.utils.ScoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * Holds no instance fields, so each method builds its own queries and shares nothing between
 * calls.
 */
public class BatteryHealthHandler extends HandlerAPI
{


    /**
     * Returns a map whose ruleHealth is 0 (unknown), 1 (at or above threshold) or 2 (below
     * threshold), together with primaryRenderText, ruleDeviceName and, for non-zero health,
     * secondaryRenderText.
     */
    @Override
    public HashMap<String, Object> calculateDeviceViewLogic(Long ruleId, Long ruleTemplateId, DataObject allRuleHealthMetaDO, Long lastScoreGeneratedTime,
                                                            Long resourceId, HashMap<String, String> rulePropMap, String deviceTemplateName) {
        HashMap<String,Object> deviceTemplateMap = new HashMap<>();
        // Stays 0 when there is no score time or no matching sample, so the default unknown text
        // is returned.
        int ruleHealth = 0;
        String primaryRenderText=EICommonUtil.getMsgFromPropFile("ei.device.default.unknown");
        String secondaryRenderText=null;
        try{
            // Without a score time there is no bound for the latest-sample lookup, so the query is
            // skipped entirely.
            if (lastScoreGeneratedTime != null) {
              Criteria resourceIdCriteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
              // The derived table must expose RESOURCE_ID and MAX_COLLECTED_TIME, because the join
              // below matches on those two names.
              SelectQuery subQuery = ScoreUtil.getMaxRowForTelemetryRuleTemplate(ruleTemplateId, lastScoreGeneratedTime, "EIBatteryHealth", "RULE_TEMPLATE_ID", "RESOURCE_ID", "COLLECTED_TIME", resourceIdCriteria);
              DerivedTable derivedTable = new DerivedTable("ResourceMaxCollectedTime",subQuery);
              SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIBatteryHealth"));
              // An inner join on both resource and time keeps only rows at the resource's newest
              // collected time, so older samples are never read.
              Join derivedTableJoin = new Join(Table.getTable("EIBatteryHealth"), derivedTable, new String[]{"RESOURCE_ID","COLLECTED_TIME"},  new String[]{"RESOURCE_ID","MAX_COLLECTED_TIME"}, Join.INNER_JOIN);
              selectQuery.addJoin(derivedTableJoin);
              selectQuery.addSelectColumn(Column.getColumn("EIBatteryHealth", "DESIGN_CAPACITY"));
              selectQuery.addSelectColumn(Column.getColumn("EIBatteryHealth", "FULL_CHARGE_CAPACITY"));
              DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
              if (dataSetWrapper != null) {
                  // When several rows share the newest time, each pass overwrites the health and
                  // texts, so the last row read wins.
                  while (dataSetWrapper.next()) {
                      Long fullChargeCapacity = (Long) dataSetWrapper.getValue("FULL_CHARGE_CAPACITY");
                      Long designCapacity = (Long) dataSetWrapper.getValue("DESIGN_CAPACITY");
                      // Example: full charge 42000 and design 50000 give 4200000 / 50000 = 84.
                      // Integer division truncates, so 83.9 becomes 83. A zero design capacity
                      // throws ArithmeticException, and a null value throws NullPointerException
                      // on unboxing. Both land in the catch block.
                      int batteryPercentage = (int) ((fullChargeCapacity* 100L)/designCapacity );
                      // The threshold is parsed again for each row. A missing or non-numeric
                      // property throws and ends in the internal-error result.
                      int batteryThreshold = Integer.parseInt(rulePropMap.get("battery_health_threshold"));

                      // The comparison is strict, so 84 against a threshold of 84 gives health 1.
                      if(batteryPercentage < batteryThreshold) {
                        ruleHealth = 2;
                      }
                      else{
                        ruleHealth = 1;
                      }

                      Criteria criteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_HEALTH"), ruleHealth, QueryConstants.EQUAL);
                      // The display patterns come from preloaded RuleHealthMeta rows keyed by the
                      // health value. They are message keys that are resolved with the fields map
                      // below.
                      Row row = allRuleHealthMetaDO.getRow("RuleHealthMeta", criteria);
                      primaryRenderText = (String)row.get("PRIMARY_TEXT_DISPLAY_PATTERN");
                      secondaryRenderText = (String)row.get("SECONDARY_TEXT_DISPLAY_PATTERN");

                      HashMap<String,String> fields = new HashMap<>();
                      // These keys are the placeholders that the display patterns can reference.
                      fields.put("health_percentage",String.valueOf(batteryPercentage));
                      fields.put("current_battery_capacity",fullChargeCapacity.toString());
                      fields.put("total_battery_capacity",designCapacity.toString());

                      if(primaryRenderText!=null){
                          primaryRenderText = EICommonUtil.getMsgFromPropFile(primaryRenderText, Boolean.TRUE, new Object[]{fields});
                      }
                      if(secondaryRenderText!=null){
                          secondaryRenderText = EICommonUtil.getMsgFromPropFile(secondaryRenderText, Boolean.TRUE, new Object[]{fields});
                      }

                  }
              }
            }
            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
            // At health 0 the secondaryRenderText key is absent from the map, not present with a
            // null value.
            if (ruleHealth != 0) {
                deviceTemplateMap.put("secondaryRenderText", secondaryRenderText);
            }
            deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));

        }catch(Exception e){
            // Any failure resets the result to health 0 with the internal-error text and leaves
            // out secondary text, even if earlier rows had succeeded.
            EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while fetching battery device view data: ",e);
            ruleHealth = 0;
            primaryRenderText=EICommonUtil.getMsgFromPropFile("ems.rest.api.internal_error");
            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
            deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
        }
        return deviceTemplateMap;
    }

    @Override
    public Boolean isDeviceCardApplicable(Long ruleId, Long ruleTemplateId, Long resourceId) {
        // Applicability depends only on the rule and the resource; ruleTemplateId is not used.
        return EICommonUtil.checkDeviceCardApplicableForRules(ruleId, resourceId);
    }

    @Override
    public Set generateInsights(Properties properties, Set resourceIdSet) {
        // The casts expect boxed Integer and Long values. A missing key throws
        // NullPointerException on unboxing, and nothing in this method catches it.
        int minimumDeviceCount = (int)properties.get("minimumDeviceCount");
        int minimumDevicePercentage = (int) properties.get("minimumDevicePercentage");
        long last30Days = (long) properties.get("last30days");
        long insightGenerationStartedTime = (long) properties.get("insightGenerationStartedTime");
        int resourceCount = (int) properties.get("resourceCount");
        SCHEDULER_LOGGER.log(Level.INFO,"Battery Insight Generation has started");
        // The caller's set is passed through and returned with the affected resource IDs added to
        // it.
        resourceIdSet = generateBatteryInsight(minimumDeviceCount, minimumDevicePercentage, last30Days, resourceCount, resourceIdSet, insightGenerationStartedTime);
        SCHEDULER_LOGGER.log(Level.INFO,"Battery Insight Generation has completed");
        return resourceIdSet;
    }

    private Set generateBatteryInsight(int minimumDeviceCount, int minimumDevicePercentage, long last30Days, int resourceCount, Set resourceIdSet, long insightGenerationStartedTime) {
        try {
            // The rule parameters supply the threshold as a string under "percent", plus the
            // insight ID.
            HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.battery-health.pattern");
            int defaultBatteryPercentage = Integer.parseInt((String) paramMap.get("percent"));
            long insightId = (Long) paramMap.get("insightId");
            long ruleId = (Long) paramMap.get("ruleId");
            // The forecast insight runs first and logs its own failures, so a forecast error does
            // not stop the capacity insight.
            generateForecastedInsight(defaultBatteryPercentage);
            // Null office and group IDs mean the incident query is built without those filters.
            SelectQuery resourceMappingQuery = getIncidentQuery(last30Days, insightGenerationStartedTime, null, null);
            DMDataSetWrapper resourceMappingDataSet = DMDataSetWrapper.executeQuery(resourceMappingQuery);
            int affectedDevices = 0;
            // Each row is one resource's newest sample, and only when that sample lies inside the
            // window.
            while (resourceMappingDataSet.next()) {
                long fullChargeCapacity = (long) resourceMappingDataSet.getValue("FULL_CHARGE_CAPACITY");
                long designChargeCapacity = (long) resourceMappingDataSet.getValue("DESIGN_CAPACITY");
                // This uses the same truncating formula as the device view. For example, 30000 /
                // 40000 gives 75, which is below a threshold of 80.
                int batteryCapacityPercent = (int) ((fullChargeCapacity * 100L) / designChargeCapacity);
                if (batteryCapacityPercent < defaultBatteryPercentage) {
                    affectedDevices = affectedDevices + 1;
                    long resourceId = (long) resourceMappingDataSet.getValue("RESOURCE_ID");
                    resourceIdSet.add(resourceId);
                }
            }
            // Example: with 200 resources, 9 affected, a 5% minimum and a minimum count of 5, 900
            // / 200 = 4 fails the percentage test but 9 >= 5 passes, so 9 is recorded. Otherwise
            // the insight is written with 0. The resourceCount check prevents division by zero.
            if (resourceCount != 0 && affectedDevices > 0 && (((affectedDevices * 100) / resourceCount) >= minimumDevicePercentage || affectedDevices >= minimumDeviceCount)) {
              InsightUtil.generateInsightMeta(insightId, affectedDevices);
            }
            else {
              InsightUtil.generateInsightMeta(insightId, 0);
            }
            SCHEDULER_LOGGER.log(Level.INFO,"Generated Updated Time Insights For Battery Usage");
            // The computed parameters and the affected percentage are refreshed whether or not the
            // threshold was met.
            InsightUtil.populateInsightParamComputedTable(insightId);
            InsightUtil.addAffectedDevicePercentageInInsightComputed(insightId, affectedDevices);
            SCHEDULER_LOGGER.log(Level.INFO,"Generated Parameter Insights For Battery Usage ");
        } catch (Exception e) {
            // Errors are only logged. The set is still returned and may hold IDs that were added
            // before the failure.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Generating Insights For Battery Usage", e);
        }
        return resourceIdSet;
    }

    /**
     * Returns resource ID, both capacities and the collection time, aliased MAX_INCIDENT_TIME, for
     * samples in the window that are also the resource's newest in MaxBatteryTable.
     */
    public static SelectQuery getIncidentQuery(Long last30Days, long insightGenerationStartedTime, String remoteOfficeId, String customerGrpId) {
        SelectQuery resourceMappingQuery = new SelectQueryImpl(Table.getTable("EIBatteryHealth"));
        resourceMappingQuery.addSelectColumn(new Column("EIBatteryHealth", "RESOURCE_ID"));
        resourceMappingQuery.addSelectColumn(new Column("EIBatteryHealth", "FULL_CHARGE_CAPACITY"));
        resourceMappingQuery.addSelectColumn(new Column("EIBatteryHealth", "DESIGN_CAPACITY"));
        Column maxIncidentTime = new Column("EIBatteryHealth", "COLLECTED_TIME");
        maxIncidentTime.setColumnAlias("MAX_INCIDENT_TIME");
        resourceMappingQuery.addSelectColumn(maxIncidentTime);
        Criteria durationLessThanCriteria = new Criteria(new Column("EIBatteryHealth", "COLLECTED_TIME"), insightGenerationStartedTime, QueryConstants.LESS_EQUAL);
        Criteria oldDataCriteria = new Criteria(new Column("EIBatteryHealth", "COLLECTED_TIME"), last30Days, QueryConstants.GREATER_THAN);
        // The window excludes last30Days and includes insightGenerationStartedTime.
        Criteria criteria = oldDataCriteria.and(durationLessThanCriteria);
        resourceMappingQuery.setCriteria(criteria);
        DerivedTable selectTable = queryToGetLastDataPostedTimeForResources(remoteOfficeId, customerGrpId);
        // The join matches the derived table's COLLECTED_TIME alias, which holds the maximum, so
        // at most the newest samples per resource pass.
        resourceMappingQuery.addJoin(new Join(Table.getTable("EIBatteryHealth"), selectTable, new String[]{"COLLECTED_TIME", "RESOURCE_ID"}, new String[]{"COLLECTED_TIME", "RESOURCE_ID"}, Join.INNER_JOIN));
        return resourceMappingQuery;
    }

    @Override
    public SelectQuery getAffectedDeviceCountQuery(Map paramMap, long last30Days, long insightGenerationStartedTime, String remoteOfficeId, String customerGrpId) {
        // The threshold arrives as a string under health_percentage. A missing key makes parseInt
        // throw.
        int defaultBatteryPercentage = Integer.parseInt((String) paramMap.get("health_percentage"));
        Criteria durationLessThanCriteria = new Criteria(new Column("EIBatteryHealth", "COLLECTED_TIME"), insightGenerationStartedTime, QueryConstants.LESS_EQUAL);
        Criteria oldDataCriteria = new Criteria(new Column("EIBatteryHealth", "COLLECTED_TIME"), last30Days, QueryConstants.GREATER_THAN);
        Column batteryHealthCol = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn("EIBatteryHealth", "FULL_CHARGE_CAPACITY"), 100);
        Column designedCapacityCol = new Column("EIBatteryHealth", "DESIGN_CAPACITY");
        // This builds FULL_CHARGE_CAPACITY * 100 / DESIGN_CAPACITY. For example, 35000 * 100 /
        // 50000 = 70, which is counted when the threshold is 75.
        batteryHealthCol = Column.createOperation(Operation.operationType.DIVIDE, batteryHealthCol, designedCapacityCol);
        batteryHealthCol.setColumnAlias("BATTERY_HEALTH_PERCENTAGE");
        // The BIGINT data type is set so the computed expression is compared with the integer
        // threshold as a whole number.
        batteryHealthCol.setDataType("BIGINT");
        Criteria batteryHealthCriteria = new Criteria(batteryHealthCol, defaultBatteryPercentage, QueryConstants.LESS_THAN);
        Criteria resourceIdCriteria = new Criteria(new Column("EIBatteryHealth", "RESOURCE_ID"), Column.getColumn("MaxBatteryTable", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria maxTimeCriteria = new Criteria(new Column("EIBatteryHealth", "COLLECTED_TIME"), Column.getColumn("MaxBatteryTable", "COLLECTED_TIME"), QueryConstants.EQUAL);
        // The health, window and latest-time conditions all form the join condition. Joining on
        // column pairs alone could not express the computed comparison.
        Criteria criteria = maxTimeCriteria.and(resourceIdCriteria).and(batteryHealthCriteria).and(oldDataCriteria).and(durationLessThanCriteria);
        DerivedTable selectTable = queryToGetLastDataPostedTimeForResources(remoteOfficeId, customerGrpId);
        // The query is rooted at the derived table, so only resources that pass its managed and
        // office or group filters can be counted.
        SelectQuery selectQuery = new SelectQueryImpl(selectTable);
        // This counts joined rows, one per resource unless several samples share the newest time.
        Column countColumn = new Column("EIBatteryHealth", "RESOURCE_ID").count();
        countColumn.setColumnAlias("RESOURCE_COUNT");
        selectQuery.addSelectColumn(countColumn);
        selectQuery.addJoin(new Join(selectTable, Table.getTable("EIBatteryHealth"), criteria, Join.INNER_JOIN));
        return selectQuery;
    }

    /**
     * Builds MaxBatteryTable, the newest collection time per resource among battery rows whose
     * resource also appears in EIManagedResource and ManagedComputer.
     */
    public static DerivedTable queryToGetLastDataPostedTimeForResources(String remoteOfficeID, String customGrpID) {
        SelectQuery recentBatteryQuery = new SelectQueryImpl(Table.getTable("EIBatteryHealth"));
        recentBatteryQuery.addJoin(new Join("EIBatteryHealth", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        recentBatteryQuery.addJoin(new Join(Table.getTable("EIManagedResource"), Table.getTable("ManagedComputer"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Column maxCollectedTime = new Column("EIBatteryHealth", "COLLECTED_TIME").maximum();
        // The alias is kept as COLLECTED_TIME because the callers join on that column name to
        // match raw samples against the maximum.
        maxCollectedTime.setColumnAlias("COLLECTED_TIME");
        recentBatteryQuery.addSelectColumn(maxCollectedTime);
        recentBatteryQuery.addSelectColumn(new Column("EIBatteryHealth", "RESOURCE_ID"));
        Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
        Criteria managedResourceCriteria = ResourceUtil.getDCManagedCriteria();
        Criteria criteria = statusCriteria.and(managedResourceCriteria);
        ArrayList groupByColumnList = new ArrayList();
        groupByColumnList.add(new Column("EIBatteryHealth", "RESOURCE_ID"));
        GroupByClause groupBy = new GroupByClause(groupByColumnList);
        recentBatteryQuery.setGroupByClause(groupBy);
        // The returned query replaces the local one, so any filters this call adds become part of
        // the derived table.
        recentBatteryQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeID, customGrpID, recentBatteryQuery, criteria);
        // getAffectedDeviceCountQuery refers to the name MaxBatteryTable in its criteria, so it
        // must stay in step with this alias.
        DerivedTable selectTable = new DerivedTable("MaxBatteryTable", recentBatteryQuery);
        return selectTable;
    }

    /**
     * Writes the forecast insight, whose count is taken after the forecast API has been given the
     * threshold, and refreshes its computed parameter value.
     */
    private static void generateForecastedInsight(int percent){
       try {
           // When forecasting is unsupported the method returns before writing any insight
           // metadata.
           if (!AnalyticsAPIProvider.getForecastAPI().isForecastInsightSupported()) return;
           HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.battery-health.forecast.pattern");
           long insightId = (Long) paramMap.get("insightId");
           long ruleId = (Long) paramMap.get("ruleId");

           // Resources whose battery forecast falls below the given percentage
           SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
           selectQuery.addJoin(new Join("EIManagedResource", "EIDataAnalytics", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
           // The enum's ordinal is stored, so reordering AnalyticsType would change which rows
           // match.
           Criteria filterCriteria = new Criteria(new Column("EIDataAnalytics", "ANALYTICS_TYPE"), AnalyticsType.BATTERY_DATA_FORECAST.ordinal(), QueryConstants.EQUAL);
           selectQuery.setCriteria(filterCriteria);
           selectQuery.addSelectColumn(new Column("EIManagedResource", "*"));
           // The record count below is taken on this same query object after this call.
           AnalyticsAPIProvider.getForecastAPI().fetchForecastResultUsingThreshold(selectQuery, "EIDataAnalytics", "ANALYTICS_REL_ID", percent);

           int resourceCount = DBUtil.getRecordCount(selectQuery);
           SelectQuery insightSelectQuery = new SelectQueryImpl(Table.getTable("Insight"));
           insightSelectQuery.addSelectColumn(new Column("Insight", "RULE_ID"));
           insightSelectQuery.addSelectColumn(new Column("Insight", "INSIGHT_ID"));
           insightSelectQuery.addSelectColumn(new Column("InsightParam", "INSIGHT_PARAM_ID"));
           insightSelectQuery.addSelectColumn(new Column("InsightParam", "RULE_PARAM_ID"));
           insightSelectQuery.addSelectColumn(new Column("RuleParam", "VALUE"));
           insightSelectQuery.addSelectColumn(new Column("RuleParam", "RULE_PARAM_ID"));
           insightSelectQuery.addJoin(new Join("Insight", "InsightParam", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"}, Join.INNER_JOIN));
           insightSelectQuery.addJoin(new Join("InsightParam", "RuleParam", new String[]{"RULE_PARAM_ID"}, new String[]{"RULE_PARAM_ID"}, Join.INNER_JOIN));
           insightSelectQuery.setCriteria(new Criteria(Column.getColumn("Insight", "INSIGHT_ID"), insightId, QueryConstants.EQUAL));
           DataObject insightDO = DataAccess.get(insightSelectQuery);
           // Without parameter rows the upsert is skipped, but the insight metadata is still
           // written with the count.
           if(!insightDO.isEmpty()){
               SelectQuery insightParamQuery = new SelectQueryImpl(Table.getTable("InsightParamComputed"));
               insightParamQuery.addSelectColumn(new Column("InsightParamComputed", "*"));
               insightParamQuery.setCriteria(new Criteria(new Column("InsightParamComputed", "INSIGHT_ID"), insightId, QueryConstants.EQUAL));
               DataObject paramDO = DataAccess.get(insightParamQuery);
               // Only the first parameter and value are used, even when the insight has several
               // parameters.
               long insightParamId = (long) insightDO.getFirstValue("InsightParam", "INSIGHT_PARAM_ID");
               String ruleValue = (String) insightDO.getFirstValue("RuleParam", "VALUE");
               Criteria criteria = new Criteria(new Column("InsightParamComputed", "INSIGHT_ID"), insightId, QueryConstants.EQUAL);
               criteria = criteria.and(new Criteria(new Column("InsightParamComputed", "INSIGHT_PARAM_ID"), insightParamId, QueryConstants.EQUAL));
               // An existing row for this insight and parameter is updated in place. Otherwise a
               // new one is added, so repeated runs do not duplicate it.
               Row insightParamComputedRow = paramDO.getRow("InsightParamComputed", criteria);
               if (insightParamComputedRow == null) {
                   insightParamComputedRow = new Row("InsightParamComputed");
                   insightParamComputedRow.set("INSIGHT_PARAM_ID", insightParamId);
                   insightParamComputedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                   insightParamComputedRow.set("PARAM_VALUE", ruleValue);
                   insightParamComputedRow.set("INSIGHT_ID", insightId);
                   paramDO.addRow(insightParamComputedRow);
               } else {
                   insightParamComputedRow.set("INSIGHT_PARAM_ID", insightParamId);
                   insightParamComputedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                   insightParamComputedRow.set("PARAM_VALUE", ruleValue);
                   paramDO.updateRow(insightParamComputedRow);
               }
               // New and updated rows are saved together in one persistence update.
               SyMUtil.getPersistence().update(paramDO);
           }
           InsightUtil.generateInsightMeta(insightId, resourceCount);
       } catch (Exception e) {
           EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while generating forecasted insight for battery: ", e);
       }
    }

    @Override
    public String getTroubleshootGroup(String ruleTemplate) {
        // The same group is returned for every template; the argument is ignored.
        return "BatteryEventTroubleshoot";
    }
}
