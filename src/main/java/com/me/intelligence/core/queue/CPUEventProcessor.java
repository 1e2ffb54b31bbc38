/*
 * Stores CPU usage events from an agent queue message. Each event becomes an EIIncident row, an
 * EICpuUsage row, and one EICpuUsageEXE row per process entry, all collected in one DataObject and
 * added together before the resource rule score is recalculated. Old-flow messages wrap the event
 * array in an "events" object, while new-flow messages are the array itself. When an event has no
 * duration, the default comes from the rule's RuleParam value. Any exception, including malformed
 * input, is logged and not rethrown, so the throws clause never fires from inside the try.
 */
package com.me.intelligence.core.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.utils.ScoreUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CPUEventProcessor {
    private static final Logger AGENT_DATA_LOGGER = Logger.getLogger("EAAgentDataQueueLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    public static void populateCpuTable(String queueContent, String ruleTemplateId, long resourceId, String ruleId, boolean isNewFlow) throws Exception {
        try {
            JSONArray events = null;
            JSONParser parser = new JSONParser();
            if (!isNewFlow) {
                JSONObject jsonObject = (JSONObject) parser.parse(queueContent);
                events = (JSONArray) jsonObject.get("events");
            } else {
                events = (JSONArray) parser.parse(queueContent);
            }

            DataObject addedData = SyMUtil.getPersistence().constructDataObject();

            SelectQuery ruleParamTemplate = new SelectQueryImpl(Table.getTable("RuleParam"));
            ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParam", "*"));
            Criteria ruleCriteria = new Criteria(new Column("RuleParam", "RULE_ID"), ruleId, 0);
            ruleParamTemplate.setCriteria(ruleCriteria);
            DataObject ruleParamDO = SyMUtil.getPersistence().get(ruleParamTemplate);
            Iterator ruleParamIterator = ruleParamDO.getRows("RuleParam");
            // Stays 0 when the rule has no RuleParam row; with several rows the last one iterated
            // wins, and a non-numeric VALUE aborts the batch.
            int ruleDurationValue = 0;
            while (ruleParamIterator.hasNext()) {
                Row row = (Row) ruleParamIterator.next();
                ruleDurationValue = Integer.parseInt(row.getString("VALUE"));
            }
            for (int i = 0; i < events.size(); i++) {

                JSONObject incidentData = (JSONObject) events.get(i);
                // Truncated toward zero, so "87.9" is stored as 87.
                int percentageUsage = (int) Double.parseDouble(String.valueOf(incidentData.get("percentageUsage")));
                // Uses the event's duration unless it is absent or an empty string, in which case
                // the RuleParam default applies.
                int duration = incidentData.get("duration") != null ? !String.valueOf(incidentData.get("duration")).equals("") ? Integer.parseInt(String.valueOf(incidentData.get("duration"))) : ruleDurationValue : ruleDurationValue;
                Row incidentRow = new Row("EIIncident");
                incidentRow.set("RULE_ID", ruleId);
                incidentRow.set("INCIDENT_TIME", incidentData.get("incidentTime"));
                incidentRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                incidentRow.set("RESOURCE_ID", resourceId);
                incidentRow.set("INCIDENT_LEVEL", 0);
                addedData.addRow(incidentRow);

                Row eiCpuUsageRow = new Row("EICpuUsage");
                eiCpuUsageRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                eiCpuUsageRow.set("RESOURCE_ID", resourceId);
                eiCpuUsageRow.set("INCIDENT_TIME", incidentData.get("incidentTime"));
                eiCpuUsageRow.set("USAGE_PERCENTAGE", percentageUsage);
                eiCpuUsageRow.set("DURATION", duration);
                addedData.addRow(eiCpuUsageRow);

                // Every event must carry usageMeta; if it is missing the loop throws and, because
                // nothing is added until after all events, the whole batch is lost.
                JSONArray usageMeta = (JSONArray) incidentData.get("usageMeta");
                for (int j = 0; j < usageMeta.size(); j++) {
                    JSONObject userMetaObject = (JSONObject) usageMeta.get(j);
                    int rawValue = 0;
                    // A "value" field is rounded up (12.1 becomes 13), a "% usage" field is
                    // truncated (12.9 becomes 12), and an entry with neither records 0.
                    if (userMetaObject.containsKey("value")) {
                        rawValue = (int) Math.ceil(Double.parseDouble(String.valueOf(userMetaObject.get("value"))));
                    } else if (userMetaObject.containsKey("% usage")) {
                        rawValue = (int) Double.parseDouble(String.valueOf(userMetaObject.get("% usage")));
                    }
                    String exePath = userMetaObject.get("path").toString();
                    // Splits on a single backslash and keeps the last segment, so
                    // "C:\Windows\app.exe" gives "app.exe"; a path without backslashes is kept
                    // whole.
                    String[] exeNameArr = exePath.split("\\\\");
                    String exeName = exeNameArr[exeNameArr.length - 1];
                    Row eiCpuUsageExeRow = new Row("EICpuUsageEXE");
                    eiCpuUsageExeRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                    eiCpuUsageExeRow.set("RESOURCE_ID", resourceId);
                    eiCpuUsageExeRow.set("INCIDENT_TIME", incidentData.get("incidentTime"));
                    eiCpuUsageExeRow.set("EXE_NAME", exeName);
                    eiCpuUsageExeRow.set("EXE_FILE_PATH", userMetaObject.get("path"));
                    eiCpuUsageExeRow.set("EXE_USAGE_PERCENTAGE", rawValue);
                    // Raw usage is always written as 0 with unit "MB"; only the percentage carries
                    // the measured value.
                    eiCpuUsageExeRow.set("EXE_RAW_USAGE", 0);
                    eiCpuUsageExeRow.set("EXE_RAW_UNIT", "MB");
                    addedData.addRow(eiCpuUsageExeRow);
                }
            }
            // One add call stores all incident, usage and process rows together.
            SyMUtil.getPersistence().add(addedData);
            AGENT_DATA_LOGGER.log(Level.INFO, "CPU Event Data Added Successfully To DB For Resource {0} ", new Object[]{resourceId});
            AGENT_DATA_LOGGER.log(Level.INFO, "CPU Usage Score Calculation Started");
            // ruleId and ruleTemplateId must be numeric strings; a failure here comes after the
            // rows are stored and only skips the score.
            ScoreUtil.calculateResourceRuleScoreForEvents(Long.parseLong(ruleId), Long.parseLong(ruleTemplateId), resourceId);
            AGENT_DATA_LOGGER.log(Level.INFO, "CPU Usage Score Calculation Ended");
        } catch (Exception e) {

            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while populating date in EICpuUsage Table ", e);
        }
    }

}
