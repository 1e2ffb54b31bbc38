/*
 * Stores each agent disk-usage report in EIDiskSpace and then passes it on to forecasting,
 * incident generation and scoring. populateFreeDiskSpaceTable reads the payload. In the old flow
 * it is a single object, and in the new flow it is the first element of an array. It asks
 * fetchDiskData for the volume GUIDs already stored for this resource and template, then builds
 * one row per drive plus the "$total" and "$total_os" summary rows. After persisting them it calls
 * processDiskDataForForecast, DiskSpaceIncidentHandler and ScoreUtil, in that order. Any exception
 * is logged and ends the run.
 */
package com.me.intelligence.core.queue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.analytics.core.factory.AnalyticsAPIProvider;
import com.me.analytics.core.utils.AnalyticsType;
import com.me.analytics.core.utils.ForecastProto;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.ruletemplate.incident.handlers.DiskSpaceIncidentHandler;
import com.me.intelligence.core.utils.AnalyticsDataUtil;
import com.me.intelligence.core.utils.ScoreUtil;
import com.me.intelligence.core.utils.units.TimeDuration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeDiskSpaceQueueProcessor {

    private static final Logger AGENT_DATA_LOGGER = Logger.getLogger("EAAgentDataQueueLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    public static void populateFreeDiskSpaceTable(String queueContent, Long resourceId, Long ruleTemplateId, String ruleID, boolean isNewFlow) {
        try {
            JSONObject jsonObject = null;
            Long collectedTime = 0L ;
            JSONArray diskUsage = new JSONArray();
            if(!isNewFlow){
                jsonObject = new JSONObject(queueContent);
                // String.valueOf lets collectedTime arrive either as a JSON number or as a numeric
                // string.
                collectedTime = Long.parseLong(String.valueOf(jsonObject.get("collectedTime")));
                diskUsage = jsonObject.getJSONArray("diskUsage");
            }else{
                // New flow sends an array; the data is in its first element
                JSONArray jsonArray = new JSONArray(queueContent);
                jsonObject = jsonArray.getJSONObject(0);
                collectedTime = Long.parseLong(String.valueOf(jsonObject.get("collectedTime")));
                diskUsage = jsonObject.getJSONArray("diskUsage");
            }
            DataObject diskSpaceDO = SyMUtil.getPersistence().constructDataObject();
            long summedTotalCapacity = 0L;
            long summedCurrentCapacity = 0L;
            long summedTotalOSCapacity = 0L;
            long summedCurrentOSCapacity = 0L;
            boolean isChangeEvent = false;
            // This must run before the persistence add below. Otherwise this report's own GUIDs
            // would already be stored, and isChangeEvent could never become true.
            Set<String> volGuids =  fetchDiskData(resourceId, ruleTemplateId);
            for (int i = 0; i < diskUsage.length(); i++) {
                JSONObject diskSpaceData = (JSONObject) diskUsage.get(i);
                // "--" is used when the agent sends no volume GUID
                String guid = "--";
                if (diskSpaceData.has("VolumeGUID")) {
                    guid = diskSpaceData.getString("VolumeGUID");  
                }
                Row diskSpaceRow = new Row("EIDiskSpace");
                diskSpaceRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                diskSpaceRow.set("RESOURCE_ID", resourceId);
                diskSpaceRow.set("COLLECTED_TIME", collectedTime);
                diskSpaceRow.set("DRIVE_NAME", diskSpaceData.get("drive"));
                diskSpaceRow.set("TOTAL_DISK_CAPACITY", diskSpaceData.get("totalSpace"));
                diskSpaceRow.set("CURRENT_DISK_CAPACITY", diskSpaceData.get("freeSpace"));
                diskSpaceRow.set("DRIVE_VOLUME_GUID", guid);
                // One unseen GUID is enough to set the flag. For example, stored {A,B} and
                // reported {A,C} gives true. On a resource's first report the stored set is empty,
                // so the flag is always true.
                if(!isChangeEvent && !volGuids.contains(guid)){
                    isChangeEvent = true;
                }
                if(diskSpaceData.has("osInstalled")){
                    // The cast needs a JSON boolean. Any other type throws ClassCastException, and
                    // the outer catch then drops the whole report before anything is stored.
                    Boolean isOSInstalled = (Boolean) diskSpaceData.get("osInstalled");
                    diskSpaceRow.set("IS_OS_INSTALLED", isOSInstalled);
                    if(isOSInstalled){
                        // totalSpace and freeSpace must be JSON strings here, because of the cast.
                        // Example: C: is an OS drive with "100"/"40" and D: has "200"/"150". That
                        // gives $total 300/190 and $total_os 100/40.
                        summedTotalOSCapacity += Long.parseLong((String) diskSpaceData.get("totalSpace"));
                        summedCurrentOSCapacity += Long.parseLong((String) diskSpaceData.get("freeSpace"));
                    }
                } else{
                    diskSpaceRow.set("IS_OS_INSTALLED", Boolean.FALSE);
                }
                summedTotalCapacity += Long.parseLong((String) diskSpaceData.get("totalSpace"));
                summedCurrentCapacity += Long.parseLong((String) diskSpaceData.get("freeSpace"));
                diskSpaceDO.addRow(diskSpaceRow);
                // The summary rows are appended only on the last iteration, after every drive has
                // been summed. An empty diskUsage array therefore stores no rows at all, summary
                // rows included.
                if (i == (diskUsage.length() - 1)) {
                    Row totalDiskSpaceRow = new Row("EIDiskSpace");
                    totalDiskSpaceRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                    totalDiskSpaceRow.set("RESOURCE_ID", resourceId);
                    totalDiskSpaceRow.set("COLLECTED_TIME", collectedTime);
                    totalDiskSpaceRow.set("DRIVE_NAME", "$total");
                    totalDiskSpaceRow.set("TOTAL_DISK_CAPACITY", summedTotalCapacity);
                    totalDiskSpaceRow.set("CURRENT_DISK_CAPACITY", summedCurrentCapacity);
                    totalDiskSpaceRow.set("IS_OS_INSTALLED", Boolean.FALSE);
                    diskSpaceDO.addRow(totalDiskSpaceRow);
                }

                if (i == (diskUsage.length() - 1)){
                    Row totalDiskSpaceOSRow = new Row("EIDiskSpace");
                    totalDiskSpaceOSRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                    totalDiskSpaceOSRow.set("RESOURCE_ID", resourceId);
                    totalDiskSpaceOSRow.set("COLLECTED_TIME", collectedTime);
                    totalDiskSpaceOSRow.set("DRIVE_NAME", "$total_os");
                    totalDiskSpaceOSRow.set("TOTAL_DISK_CAPACITY", summedTotalOSCapacity);
                    totalDiskSpaceOSRow.set("CURRENT_DISK_CAPACITY", summedCurrentOSCapacity);
                    totalDiskSpaceOSRow.set("IS_OS_INSTALLED", Boolean.TRUE);
                    diskSpaceDO.addRow(totalDiskSpaceOSRow);
                }

            }
            // The DataObject returned by add replaces the local one, and that returned object is
            // what the incident handler receives.
            diskSpaceDO = SyMUtil.getPersistence().add(diskSpaceDO);
            long timestamp = TimeDuration.day.modifyDayTimestamp(collectedTime);
            // The forecast receives the raw diskUsage array, not the built rows, so the "$total"
            // and "$total_os" rows are never forecast.
            processDiskDataForForecast(resourceId, diskUsage, isChangeEvent, timestamp);
            new DiskSpaceIncidentHandler().generateIncidents(diskSpaceDO, ruleTemplateId,new ArrayList<>(Collections.singletonList(resourceId)));
            AGENT_DATA_LOGGER.log(Level.INFO, "Disk Space Incident generation completed for resource: {0} ", new Object[]{resourceId});
            AGENT_DATA_LOGGER.log(Level.INFO, "Free Disk Space Score Calculation Started");
            // ruleID must be numeric. A NumberFormatException here is caught after the rows are
            // stored and incidents generated, so only scoring is skipped.
            ScoreUtil.calculateResourceRuleScoreForFreeDiskSpace(ruleTemplateId, resourceId, Long.parseLong(ruleID));
            AGENT_DATA_LOGGER.log(Level.INFO, "Free Disk Space Score Calculation Ended");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while populating data in EIDiskSpace Table ", e);
        }
    }

    /**
     * Returns the distinct DRIVE_VOLUME_GUID values already stored for the resource and rule
     * template. Only the GUID of each grouped row is read, so the grouped columns and
     * MAX(COLLECTED_TIME) do not change the result. If the query fails, the set gathered so far is
     * returned, possibly empty, and the caller then treats every reported drive as new.
     */
    private static Set<String> fetchDiskData(long resourceId, long ruletemplateId) throws SQLException {
        Connection connection = null;
        DataSet dataSet = null;
        Set<String> volSet = new HashSet<>();
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIDiskSpace"));
            Criteria diskCriteria = new Criteria(new Column("EIDiskSpace", "RESOURCE_ID"), resourceId, 0);
            diskCriteria = diskCriteria.and(new Criteria(new Column("EIDiskSpace", "RULE_TEMPLATE_ID"), ruletemplateId, 0));
            selectQuery.setCriteria(diskCriteria);
            List<Column> selectColumns = new ArrayList<>();
            Column collnCol = new Column("EIDiskSpace", "COLLECTED_TIME");
            selectColumns.add(new Column("EIDiskSpace", "RULE_TEMPLATE_ID"));
            selectColumns.add(new Column("EIDiskSpace", "RESOURCE_ID"));
            selectColumns.add(new Column("EIDiskSpace", "DRIVE_VOLUME_GUID"));
            selectColumns.add(new Column("EIDiskSpace", "DRIVE_NAME"));
            selectColumns.add(new Column("EIDiskSpace", "CURRENT_DISK_CAPACITY"));
            selectQuery.setGroupByClause(new GroupByClause(selectColumns));
            // The MAX aggregate is appended after the GroupByClause is created from this list.
            selectColumns.add(collnCol.maximum());
            selectQuery.addSelectColumns(selectColumns);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                String guid = dataSet.getValue("DRIVE_VOLUME_GUID").toString();
                volSet.add(guid);
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetch battery data: ", e);
            // The finally block still closes the dataset and connection before this return, and a
            // close failure surfaces as the declared SQLException.
            return volSet;

        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return volSet;
    }

    /**
     * Sends one forecast request per reported drive, keyed by resource and volume GUID. It returns
     * at once when the forecast API reports no support. The same isChangeEvent flag goes to every
     * drive. An exception stops the remaining drives but is only logged.
     */
    private static void processDiskDataForForecast(long resourceId, JSONArray dataArr, boolean isChangeEvent, long collectedTime) {
        try {
            if(!AnalyticsAPIProvider.getForecastAPI().isForecastSupported()) {
                return;
            }
            for (Object diskObject: dataArr) {
                JSONObject diskSpaceData = (JSONObject) diskObject;
                // As in the persistence loop, "--" is used when the agent sends no volume GUID.
                String uniqueIdentifier = diskSpaceData.has("VolumeGUID") ? diskSpaceData.getString("VolumeGUID") : "--";
                DataObject dataObject = AnalyticsDataUtil.getInstance().getModelInformation(resourceId, AnalyticsType.DISK_DATA_FORECAST, uniqueIdentifier);
                long modelId = -1;
                ForecastProto.ForecastRequestBuilder requestBuilder;
                // With no stored model for this drive, a new one is initialised, and modelId stays
                // -1 so the id returned below is recorded.
                if(dataObject.isEmpty()) {
                    requestBuilder = ForecastProto.ForecastRequestBuilder.initializeNewModel(resourceId, AnalyticsType.DISK_DATA_FORECAST);
                } else {
                    modelId = dataObject.getFirstRow("EIDataAnalytics").getLong("ANALYTICS_REL_ID");
                    requestBuilder = ForecastProto.ForecastRequestBuilder.initialize(modelId, resourceId, AnalyticsType.DISK_DATA_FORECAST);
                }
                // Each request carries a single "timestamp,freeSpace" sample, for example
                // "86400000,40". getLong also accepts the numeric strings used by the persistence
                // loop.
                String dataStr = (collectedTime+","+diskSpaceData.getLong("freeSpace"));
                requestBuilder.setRequestData(new JSONArray().put(dataStr));
                requestBuilder.setChangeEvent(isChangeEvent);
                // totalSpace is sent as the reference value, which gives the forecast the drive's
                // capacity alongside the free-space sample.
                requestBuilder.setRefValue(diskSpaceData.getLong("totalSpace"));
                long id = AnalyticsAPIProvider.getForecastAPI().processDataForForecast(requestBuilder.build());
                // Only newly created models are registered, so the next report for the same GUID
                // takes the initialize(modelId, ...) branch.
                if(modelId == -1) {
                    AnalyticsDataUtil.getInstance().addModelInformation(resourceId, AnalyticsType.DISK_DATA_FORECAST, uniqueIdentifier, id);
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while initiating forecast process: ", e);
        }
    }
}
