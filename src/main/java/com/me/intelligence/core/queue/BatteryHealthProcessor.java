/*
 * Parses battery readings sent as CSV text in an agent queue message, stores each reading as an
 * EIBatteryHealth row, then feeds the full-charge capacity series to a forecast model, raises
 * battery incidents and recalculates the battery health score. populateBatteryTable drives the
 * flow. It first asks fetchBatteryData for the name_serial identity of the most recently stored
 * battery, compares every incoming row against it with isComponentChanged, and hands the resulting
 * series, change flag, design capacity and identity to processBatteryDataForForecast. Rows are
 * persisted before forecasting and incident generation, and any exception is logged rather than
 * rethrown.
 */
package com.me.intelligence.core.queue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.analytics.core.factory.AnalyticsAPIProvider;
import com.me.analytics.core.utils.AnalyticsType;
import com.me.analytics.core.utils.ForecastProto;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.ruletemplate.incident.handlers.BatteryIncidentHandler;
import com.me.intelligence.core.utils.AnalyticsDataUtil;
import com.me.intelligence.core.utils.ScoreUtil;
import com.me.intelligence.core.utils.units.TimeDuration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class BatteryHealthProcessor {
    private static final Logger AGENT_DATA_LOGGER = Logger.getLogger("EAAgentDataQueueLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * In the new flow the payload is a JSON array whose first element holds the CSV text;
     * otherwise queueContent is already that text.
     */
    public static void populateBatteryTable(String queueContent, Long resourceId, Long ruleTemplateId, String ruleID, boolean newFlow) {
        try {
            if (newFlow) {
                JSONArray jsonArray = new JSONArray(queueContent);

                queueContent = jsonArray.getString(0);
            }
            // Data format is 0-collectiontime(epoch), 1-"BatteryName", 2-"chemistry", 3-"CycleCount", 4-"fullchargecapacity", 
            //5-"designcapacity", 6-"manufacturer", 7-"serialnumber", 8-"estimatedtime", 9-"remainingOffset0", 
//            10-"remainingOffset1", 11-"remainingOffset2", 12-"remainingOffset3", 13-"remainingOffset4", 
//            14-"remainingOffset5", 15-"remainingOffset6", 16-"remainingOffset7", 17-"PowerPlan"
            String[] csvData = queueContent.split("\n");
            // Returns "" when nothing is stored yet or the lookup fails, so the first incoming row
            // then always counts as a component change.
            String uniqueComponentIdentifier = fetchBatteryData(resourceId, ruleTemplateId);
            boolean isChangeEvent = false;
            JSONArray dataArr = new JSONArray();
            long refVal = -1;
            DataObject batteryHealthDO = SyMUtil.getPersistence().constructDataObject();
            // Starts at 1 to skip the header line. A data line with fewer than 18 fields or a
            // non-numeric numeric field throws before anything is persisted, so the whole batch is
            // dropped and only logged.
            for (int i = 1; i < csvData.length; i++) {
                List<String> data = Arrays.asList(csvData[i].split(","));
                long collectionTime = Long.parseLong(data.get(0));
                String batteryName = data.get(1);
                String chemistry = data.get(2);
                long cycleCount = Long.parseLong(data.get(3));
                long fullChargeCapacity = Long.parseLong(data.get(4));
                long designCapacity = Long.parseLong(data.get(5));
                String manufacturer = data.get(6);
                String serialNumber = data.get(7);
                long estimatedTime = Long.parseLong(data.get(8));
                long remainingOffset0 = Long.parseLong(data.get(9));
                long remainingOffset1 = Long.parseLong(data.get(10));
                long remainingOffset2 = Long.parseLong(data.get(11));
                long remainingOffset3 = Long.parseLong(data.get(12));
                long remainingOffset4 = Long.parseLong(data.get(13));
                long remainingOffset5 = Long.parseLong(data.get(14));
                long remainingOffset6 = Long.parseLong(data.get(15));
                long remainingOffset7 = Long.parseLong(data.get(16));
                String powerPlan = data.get(17);
                Row eiBatterHealthEventRow = new Row("EIBatteryHealth");
                eiBatterHealthEventRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                eiBatterHealthEventRow.set("RESOURCE_ID", resourceId);
                eiBatterHealthEventRow.set("COLLECTED_TIME", collectionTime);

                eiBatterHealthEventRow.set("BATTERY_NAME", batteryName);
                eiBatterHealthEventRow.set("CHEMISTRY", chemistry);
                eiBatterHealthEventRow.set("CYCLE_COUNT", cycleCount);
                eiBatterHealthEventRow.set("FULL_CHARGE_CAPACITY", fullChargeCapacity);//No I18N
                eiBatterHealthEventRow.set("DESIGN_CAPACITY", designCapacity);//No I18N
                eiBatterHealthEventRow.set("MANUFACTURER", manufacturer);//No I18N
                eiBatterHealthEventRow.set("SERIAL_NUMBER", serialNumber);//No I18N
                eiBatterHealthEventRow.set("ESTIMATED_TIME", estimatedTime);//No I18N
                eiBatterHealthEventRow.set("POWER_PLAN", powerPlan);//No I18N
                batteryHealthDO.addRow(eiBatterHealthEventRow);

                // A different name_serial pair means a different battery, so points gathered for
                // the previous one are discarded and tracking moves to the new identity. For
                // example, with "B1_S1" stored and incoming rows B1_S1, B2_S2, B2_S2, dataArr ends
                // with the two B2_S2 points, isChangeEvent is true and the identifier is B2_S2.
                if (isComponentChanged(uniqueComponentIdentifier, batteryName + "_" + serialNumber)) {
                    uniqueComponentIdentifier = batteryName + "_" + serialNumber;
                    isChangeEvent = true;
                    dataArr.clear();
                }
                // Ends as the design capacity of the last data line, or stays -1 when the CSV has
                // only a header.
                refVal = designCapacity;
                // Each forecast point is "timestamp,fullChargeCapacity", with the collection time
                // passed through TimeDuration.day.modifyDayTimestamp.
                dataArr.put(TimeDuration.day.modifyDayTimestamp(collectionTime) + "," + fullChargeCapacity);
            }
            // Rebinds to the DataObject returned by add so the incident handler works on the
            // persisted rows.
            batteryHealthDO = SyMUtil.getPersistence().add(batteryHealthDO);
            processBatteryDataForForecast(resourceId, dataArr, isChangeEvent, refVal, uniqueComponentIdentifier);
            new BatteryIncidentHandler().generateIncidents(batteryHealthDO, ruleTemplateId,
                    new ArrayList<>(Collections.singletonList(resourceId)));
            AGENT_DATA_LOGGER.log(Level.INFO, "Battery Incident generation completed for {0} ", new Object[]{resourceId});
            AGENT_DATA_LOGGER.log(Level.INFO, "Battery Health Score Calculation Started");
            // ruleID is parsed only here, so a non-numeric value fails after the rows and
            // incidents are already stored and only skips the score.
            ScoreUtil.calculateResourceRuleScoreForBatteryHealth(Long.parseLong(ruleID), ruleTemplateId, resourceId);
            AGENT_DATA_LOGGER.log(Level.INFO, "Battery Health Score Calculation Ended");
        } catch (Exception e) {

            EXCEPTION_LOGGER.log(Level.WARNING, "Caught exception while populating data in EIBatteryHealth Table ", e);
        }
    }

    /**
     * Plain string inequality; refStr must not be null, which holds because fetchBatteryData
     * returns either "" or a concatenated string.
     */
    private static boolean isComponentChanged(String refStr, String val) {
        if (!refStr.equals(val)) {
            return true;
        }
        return false;
    }

    /**
     * Groups rows for the resource and template by battery name, serial and design capacity, takes
     * each group's latest COLLECTED_TIME, and sorts descending, so the first row is the battery
     * seen most recently. Any query error is logged and yields "". The finally block closes the
     * DataSet and connection, and closing the connection is why the method declares SQLException.
     */
    private static String fetchBatteryData(long resourceId, long ruleTemplateId) throws SQLException {

        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIBatteryHealth"));
            Criteria batteryCriteria = new Criteria(new Column("EIBatteryHealth", "RESOURCE_ID"), resourceId, 0);
            batteryCriteria = batteryCriteria.and(new Criteria(new Column("EIBatteryHealth", "RULE_TEMPLATE_ID"), ruleTemplateId, 0));
            selectQuery.setCriteria(batteryCriteria);

            List<Column> selectColumns = new ArrayList<>();
            Column collnCol = new Column("EIBatteryHealth", "COLLECTED_TIME");
            selectColumns.add(new Column("EIBatteryHealth", "RULE_TEMPLATE_ID"));
            selectColumns.add(new Column("EIBatteryHealth", "RESOURCE_ID"));
            selectColumns.add(new Column("EIBatteryHealth", "BATTERY_NAME"));
            selectColumns.add(new Column("EIBatteryHealth", "SERIAL_NUMBER"));
            selectColumns.add(new Column("EIBatteryHealth", "DESIGN_CAPACITY"));
            selectQuery.setGroupByClause(new GroupByClause(selectColumns));
            Column maxCollnCol = collnCol.maximum();
            maxCollnCol.setColumnAlias("MAX_COLLECTED_TIME");
            selectColumns.add(maxCollnCol);
            selectQuery.addSelectColumns(selectColumns);
            selectQuery.addSortColumn(new SortColumn(maxCollnCol, false));

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

            // No stored rows for this resource and template, so there is no previous battery to
            // compare with.
            if (!dataSet.next()) {
                return "";
            }
            String name = dataSet.getValue("BATTERY_NAME").toString();
            return name + "_" + dataSet.getValue("SERIAL_NUMBER");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetch battery data: ", e);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return "";
    }

    /**
     * Does nothing when the forecast API reports no support. A model record is looked up per
     * resource, BATTERY_DATA_FORECAST type and battery identity, so a replaced battery gets its
     * own model. Failures are logged and do not stop incident generation in the caller.
     */
    private static void processBatteryDataForForecast(long resourceId, JSONArray data, boolean isChangeEvent, long refVal, String uniqueIdentifier) {
        try {
            if (!AnalyticsAPIProvider.getForecastAPI().isForecastSupported()) {
                return;
            }
            DataObject dataObject = AnalyticsDataUtil.getInstance().getModelInformation(resourceId, AnalyticsType.BATTERY_DATA_FORECAST, uniqueIdentifier);
            long modelId = -1;
            ForecastProto.ForecastRequestBuilder requestBuilder;
            // No model recorded for this identity, so a new model is requested; otherwise the
            // stored ANALYTICS_REL_ID is reused.
            if (dataObject.isEmpty()) {
                requestBuilder = ForecastProto.ForecastRequestBuilder.initializeNewModel(resourceId, AnalyticsType.BATTERY_DATA_FORECAST);
            } else {
                modelId = dataObject.getFirstRow("EIDataAnalytics").getLong("ANALYTICS_REL_ID");
                requestBuilder = ForecastProto.ForecastRequestBuilder.initialize(modelId, resourceId, AnalyticsType.BATTERY_DATA_FORECAST);
            }
            requestBuilder.setRequestData(data);
            requestBuilder.setChangeEvent(isChangeEvent);
            requestBuilder.setRefValue(refVal);
            long id = AnalyticsAPIProvider.getForecastAPI().processDataForForecast(requestBuilder.build());
            // modelId is still -1 only in the new-model branch, so the id returned by the forecast
            // call is recorded once for later batches.
            if (modelId == -1) {
                AnalyticsDataUtil.getInstance().addModelInformation(resourceId, AnalyticsType.BATTERY_DATA_FORECAST, uniqueIdentifier, id);
            }

        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while initiating forecast process: ", e);
        }
    }

}
