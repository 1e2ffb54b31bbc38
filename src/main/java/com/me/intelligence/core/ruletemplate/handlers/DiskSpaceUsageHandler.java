/*
 * Works out a disk-space rule result for one device and builds disk-space insights across managed
 * resources, all from EIDiskSpace rows. calculateDeviceViewLogic reads a resource's latest total
 * or OS drive row and turns its free space into a rule health value and rendered texts.
 * generateInsights counts resources whose latest free space on a drive is below a configured GB
 * value, adds them to the caller's set and records insight meta and params; on the OS path it
 * first runs generateForecastedInsight. Both getAffectedDeviceQuery overloads join against the
 * per-resource latest collection time from queryToGetMaxTimeForResources; one returns rows and the
 * other a count with the threshold applied in SQL.
 */
package com.me.intelligence.core.ruletemplate.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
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
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Disk-space handler reached through its HandlerAPI overrides. It has no fields of its own, so
 * each method works only from its arguments and the database.
 */
public class DiskSpaceUsageHandler extends HandlerAPI {

    /**
     * This method returns rule health value and description for a particular rule for a particular
     * device.
     *
     * @param ruleId rule Id
     * @param ruleTemplateId rule Template Id
     * @param allRuleHealthMetaDO DataObject containing rule template supported rule health values
     * and their corresponding display string
     * @param lastScoreGeneratedTime last time of score generation
     * @param resourceId resource Id
     */
    @Override
    public HashMap<String, Object> calculateDeviceViewLogic(Long ruleId, Long ruleTemplateId,
            DataObject allRuleHealthMetaDO, Long lastScoreGeneratedTime, Long resourceId, HashMap<String, String> rulePropMap, String deviceTemplateName) {
        //Query for data
        HashMap<String, Object> deviceTemplateMap = new HashMap<String, Object>();
        // Health 0 is the "unknown" result. It stays 0 when no score has been generated yet or the
        // query returns no row, and in that case no secondary text is published.
        int ruleHealth = 0;
        String primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.unknown");
        String secondaryRenderText = null;
        String isOSDriveStr = rulePropMap.get("is_os_drive");
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
        // a missing is_os_drive property means the total drive.
        boolean isOSDrive = Boolean.parseBoolean(isOSDriveStr);
        HashMap<String, String> headerFields = new HashMap<String, String>();
        // headerFields is used only at the end to render deviceTemplateName. The empty string
        // makes that placeholder render blank for non-OS drives.
        if (isOSDrive) {
            headerFields.put("is_os_drive", EICommonUtil.getMsgFromPropFile("ei.device.display_name.disk_usage_os_drive"));
        } else {
            headerFields.put("is_os_drive", "");
        }
        try {
            if (lastScoreGeneratedTime != null) {
                Criteria resourceIdCriteria = null;
                // The drive name picks the aggregated row to read: "$total" for the whole device,
                // or "$total_os" when the rule targets the OS drive.
                String driveName = "$total";
                if(isOSDrive){
                    driveName = "$total_os";
                }
                Criteria driveNameCriteria = new Criteria(Column.getColumn("EIDiskSpace", "DRIVE_NAME"), driveName, 0);
                resourceIdCriteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), resourceId, 0);
                // The subquery is built from the rule template, lastScoreGeneratedTime and both
                // criteria. It must expose RESOURCE_ID and MAX_COLLECTED_TIME, because the join
                // below matches on those columns.
                SelectQuery subQuery = ScoreUtil.getMaxRowForTelemetryRuleTemplate(ruleTemplateId, lastScoreGeneratedTime, "EIDiskSpace", "RULE_TEMPLATE_ID", "RESOURCE_ID", "COLLECTED_TIME",driveNameCriteria.and(resourceIdCriteria));
                DerivedTable derivedTable = new DerivedTable("ResourceMaxCollectedTime", subQuery);
                //Now joining it with disk space data for resources at that time
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIDiskSpace"));
                // The inner join keeps only EIDiskSpace rows whose RESOURCE_ID and COLLECTED_TIME
                // match the subquery's maximum time, so only the latest sample is read.
                Join derivedTableJoin = new Join(
                        Table.getTable("EIDiskSpace"),
                        derivedTable,
                        new String[]{"RESOURCE_ID", "COLLECTED_TIME"},
                        new String[]{"RESOURCE_ID", "MAX_COLLECTED_TIME"},
                        Join.INNER_JOIN
                );
                selectQuery.addJoin(derivedTableJoin);
                selectQuery.addSelectColumn(Column.getColumn("EIDiskSpace", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("EIDiskSpace", "TOTAL_DISK_CAPACITY"));
                selectQuery.addSelectColumn(Column.getColumn("EIDiskSpace", "CURRENT_DISK_CAPACITY"));
                // The drive criterion is applied again on the outer query. The join matches only
                // resource and time, so without it other drives collected at the same moment would
                // also come back.
                selectQuery.setCriteria(driveNameCriteria);
                DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                if (dataSetWrapper != null) {
                    // If several rows match, each pass overwrites health and texts, and the last
                    // row wins.
                    while (dataSetWrapper.next()) {
                        Long totalDiskSpace = (Long) dataSetWrapper.getValue("TOTAL_DISK_CAPACITY");
                        Long freeDiskSpace = (Long) dataSetWrapper.getValue("CURRENT_DISK_CAPACITY");
                        JSONObject totalDiskValueJSON = EICommonUtil.getConvertedValueForDiskSpace(totalDiskSpace);
                        JSONObject freeDiskValueJSON = EICommonUtil.getConvertedValueForDiskSpace(freeDiskSpace);
                        String totalDiskUnit = String.valueOf(totalDiskValueJSON.get("unit"));
                        String totalDiskValue = String.valueOf(totalDiskValueJSON.get("returnValue"));
                        String freeDiskUnit = String.valueOf(freeDiskValueJSON.get("unit"));
                        String freeDiskValue = String.valueOf(freeDiskValueJSON.get("returnValue"));
                        // The threshold is read from the rule properties in GB. If it is missing
                        // or not numeric, parsing throws and the catch block reports an internal
                        // error.
                        Long diskSpaceThreshold = Long.parseLong(rulePropMap.get("disk_space_threshold"));
                        // Free space shown in MB is always unhealthy (2). Free space in GB is
                        // unhealthy only below the threshold: with a threshold of 10, 8 GB gives 2
                        // and 15 GB gives 1. Any other unit gives 1.
                        if(freeDiskUnit.equalsIgnoreCase("MB")){
                            ruleHealth = 2;
                        }else if(freeDiskUnit.equalsIgnoreCase("GB") && Long.parseLong(freeDiskValue) < diskSpaceThreshold){
                            ruleHealth = 2;
                        }else{
                            ruleHealth = 1;
                        }
                        Criteria criteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_HEALTH"), ruleHealth, 0);
                        // The health-meta row for the chosen health supplies message keys. If no
                        // row exists for that health, the row.get calls throw and the catch block
                        // handles it.
                        Row row = allRuleHealthMetaDO.getRow("RuleHealthMeta", criteria);
                        primaryRenderText = (String) row.get("PRIMARY_TEXT_DISPLAY_PATTERN");
                        secondaryRenderText = (String) row.get("SECONDARY_TEXT_DISPLAY_PATTERN");
                        HashMap<String, String> fields = new HashMap<String, String>();
                        fields.put("free_disk_space", freeDiskValue);
                        fields.put("total_disk_space", totalDiskValue);
                        fields.put("total_disk_unit", totalDiskUnit);
                        fields.put("free_disk_unit", freeDiskUnit);
                        // Integer percentage of free space: 30 free out of 250 total gives 3000 /
                        // 250 = 12.
                        fields.put("free_space_percent", String.valueOf((freeDiskSpace * 100) / totalDiskSpace));
                        if (primaryRenderText != null) {
                            // The stored patterns are message keys. They are resolved with the
                            // fields map so their placeholders are filled with the converted
                            // values and units.
                            primaryRenderText = EICommonUtil.getMsgFromPropFile(primaryRenderText, true, new Object[]{fields});
                        }
                        if (secondaryRenderText != null) {
                            secondaryRenderText = EICommonUtil.getMsgFromPropFile(secondaryRenderText, true, new Object[]{fields});
                        }
                    }
                }
            }
            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
            // Secondary text is added only when a row actually set a health value.
            if (ruleHealth != 0) {
                deviceTemplateMap.put("secondaryRenderText", secondaryRenderText);
            }
        } catch (Exception e) {
            // On any failure the result is reset to unknown health with the internal-error
            // message, and no secondary text is added.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while fetching disk space device view data: ", e);
            ruleHealth = 0;
            primaryRenderText = EICommonUtil.getMsgFromPropFile("ems.rest.api.internal_error");
            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
        }
        // Set after the try/catch, so the device name is present in every result, including the
        // error case.
        deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName,true,new Object[]{headerFields}));
        return deviceTemplateMap;
    }

    @Override
    public Boolean isDeviceCardApplicable(Long ruleId, Long ruleTemplateId, Long resourceId) {
        // The disk-space card is shown for every device, whatever the ids are.
        return Boolean.TRUE;
    }

    @Override
    public Set generateInsights(Properties properties, Set resourceIdSet) {
        // These casts are outside the try block. A missing or wrongly typed property throws to the
        // caller instead of being logged here.
        int minimumDeviceCount = (int) properties.get("minimumDeviceCount");
        int minimumDevicePercentage = (int) properties.get("minimumDevicePercentage");
        long last30Days = (long) properties.get("last30days");
        int resourceCount = (int) properties.get("resourceCount");
        long insightGenerationStartedTime = (long) properties.get("insightGenerationStartedTime");
        String driverName = properties.getProperty("DRIVE_NAME");
        Boolean isOSInstalled = (Boolean) properties.get("IS_OS_INSTALLED");
        try {
            HashMap paramMap;
            // The OS-drive path runs the forecast insight first. That method logs its own
            // failures, so a forecast error does not stop the free-space insight below.
            if(isOSInstalled) {
                generateForecastedInsight();
                paramMap = RuleUtil.getRuleParam("ei.insights.default.free-disk-space-os.pattern");
            } else {
                paramMap = RuleUtil.getRuleParam("ei.insights.default.free-disk-space.pattern");
            }
            // The GB threshold is stored as a string in the rule params and parsed here, while
            // insightId is read as a long.
            int defaultFreeDiskSpaceGB = Integer.parseInt((String) paramMap.get("GB"));
            long insightId = (long) paramMap.get("insightId");
            long ruleId = (long) paramMap.get("ruleId");
            // Null remote office and custom group ids are passed, so the latest-sample lookup is
            // built with no office or group values.
            SelectQuery resourceMappingQuery = getAffectedDeviceQuery(last30Days, insightGenerationStartedTime, null, null, driverName, isOSInstalled);
            DMDataSetWrapper resourceMappingDataSet = DMDataSetWrapper.executeQuery(resourceMappingQuery);
            int affectedDevices = 0;
            while (resourceMappingDataSet.next()){
                long freeSpace = (long) resourceMappingDataSet.getValue("CURRENT_DISK_CAPACITY");
                // Capacity arrives in bytes and is converted to GB before it is compared with the
                // GB threshold. The result is held in a long.
                freeSpace =Measurement.getCategory("storage").convert(freeSpace,"bytes","GB");
                // With a threshold of 5, a device with 4 GB free counts as affected and one with 5
                // GB does not.
                if (freeSpace < defaultFreeDiskSpaceGB){
                    affectedDevices++;
                    long resourceId = (long) resourceMappingDataSet.getValue("RESOURCE_ID");
                    // The caller's set is filled in place, and the same set is returned.
                    resourceIdSet.add(resourceId);
                }
            }
            if(resourceCount != 0 &&  affectedDevices > 0) {
                // The insight fires on either test. For 7 affected out of 40 resources, 700 / 40 =
                // 17 (integer division), which passes a 15 percent minimum. Reaching
                // minimumDeviceCount also passes, whatever the percentage.
                if ((affectedDevices * 100 / resourceCount >= minimumDevicePercentage) || affectedDevices >= minimumDeviceCount) {
                    InsightUtil.generateInsightMeta(insightId, affectedDevices);
                } else {
                    // A count of 0 is written when the thresholds are not met, and also when there
                    // are no resources or no affected devices.
                    InsightUtil.generateInsightMeta(insightId, 0);
                }
            }else {
                InsightUtil.generateInsightMeta(insightId, 0);
            }
            SCHEDULER_LOGGER.log(Level.INFO, "Generated Updated Time Insights For Disk Space Usage");
            // The params and affected-device percentage are written after the meta, for every
            // outcome of the checks above.
            InsightUtil.populateInsightParamComputedTable(insightId);
            InsightUtil.addAffectedDevicePercentageInInsightComputed(insightId,affectedDevices);
            SCHEDULER_LOGGER.log(Level.INFO, "Generated Parameter Insights For Disk Space Usage");
        }catch (Exception e){
            // After a failure the returned set may already hold some of the affected resource ids.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Generating Insights For Disk Space Usage",e);
        }
        return resourceIdSet;
    }

    /**
     * Builds the forecast-based OS-drive insight. It counts resources with a disk-forecast
     * analytics entry and an OS-installed disk row, after handing the query and a byte threshold
     * to the forecast API. It then copies rule param values into InsightParamComputed and records
     * the count as the insight meta. All exceptions are logged here and not thrown.
     */
    private static void generateForecastedInsight() {
        try {
            // When the analytics layer does not support forecast insights, nothing is queried or
            // written.
            if(!AnalyticsAPIProvider.getForecastAPI().isForecastInsightSupported()){
                return;
            }
            HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.free-disk-space-os.forecast.pattern");
            // The GB threshold is parsed as an int and widened to long, then converted to bytes
            // for the forecast API, because that API is given a raw byte value.
            long freeDiskSpaceGB = Integer.parseInt((String) paramMap.get("GB"));
            long insightId = (long) paramMap.get("insightId");
            long ruleId = (long) paramMap.get("ruleId");
            long freeBytes = Measurement.getCategory("storage").convert(freeDiskSpaceGB,"GB","bytes");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
            selectQuery.addJoin(new Join("EIManagedResource", "EIDataAnalytics", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EIManagedResource", "EIDiskSpace", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Analytics rows are matched on the ordinal of DISK_DATA_FORECAST, so the stored
            // ANALYTICS_TYPE must follow that enum's ordering.
            Criteria filterCriteria = new Criteria(new Column("EIDataAnalytics", "ANALYTICS_TYPE"), AnalyticsType.DISK_DATA_FORECAST.ordinal(), 0);
            filterCriteria = filterCriteria.and(new Criteria(new Column("EIDiskSpace", "IS_OS_INSTALLED"), true, 0));
            selectQuery.setCriteria(filterCriteria);
            selectQuery.addSelectColumn(new Column("EIManagedResource", "*"));
            // The record count below is taken from this same query object after the forecast API
            // has been given it together with the byte threshold.
            AnalyticsAPIProvider.getForecastAPI().fetchForecastResultUsingValue(selectQuery,"EIDataAnalytics","ANALYTICS_REL_ID", freeBytes);
            int resourceCount = DBUtil.getRecordCount(selectQuery);
            SelectQuery insightSelectQuery = new SelectQueryImpl(Table.getTable("Insight"));
            insightSelectQuery.addSelectColumn(new Column("Insight", "RULE_ID"));
            insightSelectQuery.addSelectColumn(new Column("Insight", "INSIGHT_ID"));
            insightSelectQuery.addSelectColumn(new Column("InsightParam", "INSIGHT_PARAM_ID"));
            insightSelectQuery.addSelectColumn(new Column("InsightParam", "RULE_PARAM_ID"));
            insightSelectQuery.addSelectColumn(new Column("RuleParam", "RULE_PARAM_ID"));
            insightSelectQuery.addSelectColumn(new Column("RuleParam", "VALUE"));
            insightSelectQuery.addJoin(new Join("Insight", "InsightParam", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"}, Join.INNER_JOIN));
            insightSelectQuery.addJoin(new Join("InsightParam", "RuleParam", new String[]{"RULE_PARAM_ID"}, new String[]{"RULE_PARAM_ID"}, Join.INNER_JOIN));
            // Loads the single insight with its params and their rule param values, so each
            // param's value can be looked up in memory inside the loop.
            insightSelectQuery.setCriteria(new Criteria(Column.getColumn("Insight", "INSIGHT_ID"), insightId, 0));
            insightSelectQuery.addSortColumn(new SortColumn(new Column("InsightParam", "RULE_PARAM_ID"), true));
            DataObject insightDO = DataAccess.get(insightSelectQuery);
            if (!insightDO.isEmpty()) {
                SelectQuery insightParamQuery = new SelectQueryImpl(Table.getTable("InsightParamComputed"));
                insightParamQuery.addSelectColumn(new Column("InsightParamComputed", "INSIGHT_ID"));
                insightParamQuery.setCriteria(new Criteria(new Column("InsightParamComputed", "INSIGHT_ID"), insightId, 0));
                // Existing computed rows for this insight are loaded once. The loop then decides
                // between insert and update in memory, and everything is persisted in a single
                // call.
                DataObject paramDO = (DataAccess.get(insightParamQuery));
                Iterator itr = insightDO.getRows("InsightParam");
                while (itr.hasNext()) {
                    Row insightParamRow = (Row) itr.next();
                    long insightParamId = insightParamRow.getLong("INSIGHT_PARAM_ID");
                    long ruleParamID = insightParamRow.getLong("RULE_PARAM_ID");
                    Row ruleParamRow = insightDO.getRow("RuleParam", new Criteria(new Column("RuleParam", "RULE_PARAM_ID"), ruleParamID, 0));
                    String ruleParamValue = ruleParamRow.getString("VALUE");
                    // A param whose rule value is the exact string "true" is skipped, and its
                    // computed row is left as it is.
                    if (ruleParamValue.equals("true")) {
                        continue;
                    }
                    Criteria criteria = new Criteria(new Column("InsightParamComputed", "INSIGHT_ID"), insightId, 0);
                    criteria = criteria.and(new Criteria(new Column("InsightParamComputed", "INSIGHT_PARAM_ID"), insightParamId, 0));
                    Row insightParamComputedRow = paramDO.getRow("InsightParamComputed", criteria);
                    // Upsert: a new computed row is added when none exists for this param;
                    // otherwise the existing row gets a new value and timestamp.
                    if(insightParamComputedRow == null){
                        insightParamComputedRow = new Row("InsightParamComputed");
                        insightParamComputedRow.set("INSIGHT_PARAM_ID", insightParamId);
                        insightParamComputedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                        insightParamComputedRow.set("PARAM_VALUE", ruleParamRow.get("VALUE"));
                        insightParamComputedRow.set("INSIGHT_ID", insightId);
                        paramDO.addRow(insightParamComputedRow);
                    }else {
                        insightParamComputedRow.set("INSIGHT_PARAM_ID", insightParamId);
                        insightParamComputedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                        insightParamComputedRow.set("PARAM_VALUE", ruleParamRow.get("VALUE"));
                        paramDO.updateRow(insightParamComputedRow);
                    }
                }
                // Persists all the added and updated rows together, only when the insight had
                // param rows loaded.
                SyMUtil.getPersistence().update(paramDO);
            }
            // The meta count is written even when the insight had no param rows.
            InsightUtil.generateInsightMeta(insightId, resourceCount);
        }catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while generating forecasted insight for osdisk space: ",e);
        }
    }

    /**
     * Returns each resource's latest sample for one drive and OS flag, with free and total
     * capacity, inside the time window given by last30Days and insightGenerationStartedTime.
     * generateInsights reads CURRENT_DISK_CAPACITY and RESOURCE_ID from these rows.
     */
    public static SelectQuery getAffectedDeviceQuery(long last30Days, long insightGenerationStartedTime, String remoteOfficeId, String customGrpId, String driverName, Boolean isOSInstalled) {
        SelectQuery resourceMappingQuery = new SelectQueryImpl(Table.getTable("EIDiskSpace"));
        resourceMappingQuery.addSelectColumn(new Column("EIDiskSpace", "RESOURCE_ID"));
        resourceMappingQuery.addSelectColumn(new Column("EIDiskSpace", "TOTAL_DISK_CAPACITY"));
        resourceMappingQuery.addSelectColumn(new Column("EIDiskSpace", "CURRENT_DISK_CAPACITY"));
        Column maxIncidentTime = new Column("EIDiskSpace", "COLLECTED_TIME");
        // The collected time is also returned under the alias MAX_INCIDENT_TIME. The join below
        // makes it the resource's latest time.
        maxIncidentTime.setColumnAlias("MAX_INCIDENT_TIME");
        resourceMappingQuery.addSelectColumn(maxIncidentTime);
        Criteria totalCriteria = new Criteria(new Column("EIDiskSpace", "DRIVE_NAME"), driverName, 0);
        Criteria durationLessThanCriteria = new Criteria(new Column("EIDiskSpace", "COLLECTED_TIME"), insightGenerationStartedTime, 6);
        Criteria osInstalledCriteria = new Criteria(new Column("EIDiskSpace", "IS_OS_INSTALLED"), isOSInstalled, 0);
        Criteria oldDataCriteria = new Criteria(new Column("EIDiskSpace", "COLLECTED_TIME"), last30Days, 5);
        Criteria criteria = osInstalledCriteria.and(totalCriteria)
                .and(oldDataCriteria).and(durationLessThanCriteria);
        resourceMappingQuery.setCriteria(criteria);
        DerivedTable selectTable = queryToGetMaxTimeForResources(remoteOfficeId,customGrpId);
        // Joining on both COLLECTED_TIME and RESOURCE_ID keeps only the row at each resource's
        // maximum collection time from the derived table.
        resourceMappingQuery.addJoin(new Join(Table.getTable("EIDiskSpace"),selectTable,new String[]{"COLLECTED_TIME","RESOURCE_ID"},new String[]{"COLLECTED_TIME","RESOURCE_ID"},Join.INNER_JOIN));
        return resourceMappingQuery;
    }
  /**
   * Count variant with the same filters and join as the overload above. It also applies the
   * free-space threshold from paramMap's free_disk_space in SQL and returns a single
   * RESOURCE_COUNT value.
   */
  public static SelectQuery getAffectedDeviceQuery(Map paramMap,long last30Days, long insightGenerationStartedTime,String remoteOfficeId, String customGrpId, String driverName, Boolean isOSInstalled) {
        int defaultFreeDiskSpaceGB = Integer.parseInt((String) paramMap.get("free_disk_space"));
        SelectQuery resourceMappingQuery = new SelectQueryImpl(Table.getTable("EIDiskSpace"));
        Column countColumn = new Column("EIDiskSpace","RESOURCE_ID").count();
        countColumn.setColumnAlias("RESOURCE_COUNT");
        resourceMappingQuery.addSelectColumn(countColumn);
        Criteria totalCriteria = new Criteria(new Column("EIDiskSpace", "DRIVE_NAME"), driverName, 0);
        Criteria durationLessThanCriteria = new Criteria(new Column("EIDiskSpace", "COLLECTED_TIME"), insightGenerationStartedTime, 6);
        Criteria osInstalledCriteria = new Criteria(new Column("EIDiskSpace", "IS_OS_INSTALLED"), isOSInstalled, 0);
        Criteria oldDataCriteria = new Criteria(new Column("EIDiskSpace", "COLLECTED_TIME"), last30Days, 5);
        // Free space in GB (bytes / 1024^3)
        Column diskSpaceColumn = Column.createOperation(Operation.operationType.DIVIDE,Column.getColumn("EIDiskSpace","CURRENT_DISK_CAPACITY"),1073741824);
        diskSpaceColumn.setColumnAlias("DISK_USAGE");
        diskSpaceColumn.setDataType("BIGINT");
        // The threshold is compared against the computed GB column, so filtering happens in the
        // database instead of row by row as in generateInsights.
        Criteria freeDiskSpaceCriteria = new Criteria(diskSpaceColumn, defaultFreeDiskSpaceGB, 7);

        Criteria criteria = osInstalledCriteria.and(totalCriteria)
                .and(oldDataCriteria).and(durationLessThanCriteria).and(freeDiskSpaceCriteria);
        resourceMappingQuery.setCriteria(criteria);
        DerivedTable selectTable = queryToGetMaxTimeForResources(remoteOfficeId,customGrpId);
        resourceMappingQuery.addJoin(new Join(Table.getTable("EIDiskSpace"),selectTable,new String[]{"COLLECTED_TIME","RESOURCE_ID"},new String[]{"COLLECTED_TIME","RESOURCE_ID"},Join.INNER_JOIN));
        return resourceMappingQuery;
    }
    /**
     * Builds the MaxDiskTable derived table: the latest EIDiskSpace collection time per resource.
     * It covers only resources that also exist in EIManagedResource and ManagedComputer and meet
     * both managed criteria.
     */
    public static DerivedTable queryToGetMaxTimeForResources(String remoteOfficeID,String customGrpID){
        SelectQuery recentDiskQuery = new SelectQueryImpl(Table.getTable("EIDiskSpace"));
        recentDiskQuery.addJoin(new Join("EIDiskSpace", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        recentDiskQuery.addJoin(new Join("EIManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
        Criteria managedResourceCriteria = ResourceUtil.getDCManagedCriteria();
        Criteria criteria = statusCriteria.and(managedResourceCriteria);
        Column maxCollectedTime = new Column("EIDiskSpace", "COLLECTED_TIME").maximum();
        // The maximum is aliased back to COLLECTED_TIME so that the outer joins can match it by
        // the same column name as EIDiskSpace.
        maxCollectedTime.setColumnAlias("COLLECTED_TIME");
        recentDiskQuery.addSelectColumn(maxCollectedTime);
        recentDiskQuery.addSelectColumn(new Column("EIDiskSpace", "RESOURCE_ID"));
        List groupByColumnList = new ArrayList();
        groupByColumnList.add(new Column("EIDiskSpace", "RESOURCE_ID"));
        GroupByClause groupBy = new GroupByClause(groupByColumnList);
        recentDiskQuery.setGroupByClause(groupBy);
        // The managed criteria and the optional remote office and custom group ids are applied
        // through EICommonUtil, which returns the query that is wrapped here.
        recentDiskQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeID,customGrpID,recentDiskQuery,criteria);
        DerivedTable selectTable=new DerivedTable("MaxDiskTable",recentDiskQuery);
        return selectTable;
    }
}
