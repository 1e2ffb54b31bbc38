/*
 * Turns a memory-usage event payload from the agent queue into database rows for one resource and
 * rule, then recalculates that resource's rule score. Each event yields an EIIncident row and an
 * EIMemoryUsage row, plus one EIMemoryUsageEXE row for each entry in its "usageMeta" list. The
 * rule's RuleParam value is read first, because it is the fallback duration for events that carry
 * none. All rows are gathered into a single DataObject and stored in one add call, and only after
 * that does scoring run.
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

public class MemoryEventProcessor
{
    private static final Logger AGENT_DATA_LOGGER = Logger.getLogger("EAAgentDataQueueLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
 
    /**
     * ruleId and ruleTemplateId must be numeric strings, since both go through Long.parseLong
     * before scoring. isNewFlow selects the payload shape that is parsed.
     */
    public static void populateMemoryTable(String queueContent,String ruleTemplateId,long resourceId,String ruleId, boolean isNewFlow) 
    {

        try 
        {
        	
        	JSONArray events = null;
            JSONParser parser = new JSONParser();

            // The old flow expects an object holding an "events" array, while the new flow expects
            // the array itself.
            if(!isNewFlow)
            {
                JSONObject jsonObject = (JSONObject) parser.parse(queueContent);
                events = (JSONArray) jsonObject.get("events");
            }
            else
            {
                 events = (JSONArray) parser.parse(queueContent);
            }
            
            //EIIncident
            DataObject addedData = SyMUtil.getPersistence().constructDataObject();
            // Selects every RuleParam column for the rows whose RULE_ID is this rule.
            SelectQuery ruleParamTemplate = new SelectQueryImpl(Table.getTable("RuleParam"));
            ruleParamTemplate.addSelectColumn(Column.getColumn("RuleParam", "*"));
            Criteria ruleCriteria = new Criteria(new Column("RuleParam", "RULE_ID"), ruleId, 0);
            ruleParamTemplate.setCriteria(ruleCriteria);
            DataObject ruleParamDO = SyMUtil.getPersistence().get(ruleParamTemplate);
            Iterator ruleParamIterator = ruleParamDO.getRows("RuleParam");
            int ruleDurationValue = 0;

            // Only the last row's VALUE survives the loop. With no rows the fallback stays 0, and
            // a non-numeric VALUE throws before any row is built.
            while (ruleParamIterator.hasNext()) 
            {
                Row row = (Row) ruleParamIterator.next();
                ruleDurationValue = Integer.parseInt(row.getString("VALUE"));
            }
                        
            for(int i=0;i<events.size();i++)
            {
                JSONObject incidentData = (JSONObject) events.get(i);
                //Percentage used may come as a decimal such as 17.42, so parse as double and truncate to int
                        int percentageUsage = (int)Double.parseDouble(String.valueOf(incidentData.get("percentageUsage")));
                        // A missing or empty "duration" falls back to the rule value, so with a
                        // rule value of 30, "" gives 30 and "15" gives 15. A decimal such as
                        // "15.5" fails Integer.parseInt and aborts the whole batch.
                        int duration = (incidentData.get("duration") != null) ? ((!String.valueOf(incidentData.get("duration"))
                                .equals("")) ? Integer.parseInt(String.valueOf(incidentData.get("duration"))) : ruleDurationValue) : ruleDurationValue;
                        Row incidentRow = new Row("EIIncident");
                        incidentRow.set("RULE_ID", ruleId);
                        incidentRow.set("INCIDENT_TIME", incidentData.get("incidentTime"));
                        incidentRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                        incidentRow.set("RESOURCE_ID", resourceId);
                        // Every incident is stored with level 0.
                        incidentRow.set("INCIDENT_LEVEL", (Object) 0);

                        addedData.addRow(incidentRow);

                        //EIMemoryUsage
                        Row eiUsageRow = new Row("EIMemoryUsage");
                        eiUsageRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                        eiUsageRow.set("RESOURCE_ID", resourceId);
                        eiUsageRow.set("INCIDENT_TIME", incidentData.get("incidentTime"));
                        eiUsageRow.set("USAGE_PERCENTAGE", percentageUsage);
                        eiUsageRow.set("DURATION", duration);

                        addedData.addRow(eiUsageRow);

                        //EIMemoryUsageEXE
                        JSONArray usageMeta = (JSONArray) incidentData.get("usageMeta");
                        // usageMeta must be present, since a missing list throws here and the
                        // caught exception leaves nothing stored.
                        for( int j = 0 ; j<usageMeta.size() ; j++ )
                        {
                            JSONObject userMetaObject = (JSONObject) usageMeta.get(j);
                            // Executable percentages are truncated, so 17.9 becomes 17, whereas
                            // raw values are rounded up, so 120.2 becomes 121.
                            int percentageUsageOfExe = (int)Double.parseDouble(String.valueOf(userMetaObject.get("% usage")));
                            int rawValue = (int)Math.ceil(Double.parseDouble(String.valueOf(userMetaObject.get("value"))));
                            String exePath = userMetaObject.get("path").toString();
 
                            // Splits on single backslashes and keeps the last part, so
                            // C:\Apps\tool.exe gives tool.exe, and a path without backslashes is
                            // kept whole.
                            String[] exeNameArr = exePath.split("\\\\");
                            String exeName = exeNameArr[exeNameArr.length-1];

                             

                            Row eiUsageExeRow = new Row("EIMemoryUsageEXE");
                            eiUsageExeRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                            eiUsageExeRow.set("RESOURCE_ID", resourceId);
                            eiUsageExeRow.set("INCIDENT_TIME", incidentData.get("incidentTime"));
                            eiUsageExeRow.set("EXE_NAME", exeName);
                            eiUsageExeRow.set("EXE_FILE_PATH", userMetaObject.get("path"));
                            eiUsageExeRow.set("EXE_USAGE_PERCENTAGE", percentageUsageOfExe);
                            eiUsageExeRow.set("EXE_RAW_USAGE", rawValue);
                            // The raw usage is always labelled as megabytes, whatever unit the
                            // agent used.
                            eiUsageExeRow.set("EXE_RAW_UNIT", "MB");
                            addedData.addRow(eiUsageExeRow);
                        }
            }
            // Rows from all events are added together, so a bad value in any event means none of
            // them are written.
            SyMUtil.getPersistence().add(addedData);
            AGENT_DATA_LOGGER.log(Level.INFO,"Memory Event Data Added Successfully To DB For Resource {0} ",new Object[]{resourceId});
            AGENT_DATA_LOGGER.log(Level.INFO,"Memory Usage Score Calculation Started");
            // Scoring runs only once the add has succeeded, and it takes the numeric forms of both
            // ids.
            ScoreUtil.calculateResourceRuleScoreForEvents(Long.parseLong(ruleId), Long.parseLong(ruleTemplateId), resourceId);
             
                
                AGENT_DATA_LOGGER.log(Level.INFO,"Memory Usage Score Calculation Completed");

        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller cannot tell whether rows
            // were stored or scored.
            EXCEPTION_LOGGER.log(Level.WARNING, "Caught exception while populating data in EIMemoryUsage Table ", e);
        }

    }

}
