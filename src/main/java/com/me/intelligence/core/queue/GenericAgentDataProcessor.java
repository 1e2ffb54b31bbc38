/*
 * Turns an agent event array into EIIncident rows and refreshes the resource's ResourceRuleScore
 * row for the rule. populateQueueData loads the rule template's score and alert mapping JSON and
 * parses the queue content. populateData copies each event's fields into columns according to the
 * alert mapping and expands any usageMeta entries into extra incident rows. It persists those
 * rows, then computes the rule score either from an event count query or from a column of the last
 * event. Finally it inserts a new score row or updates the one found by
 * getResourceRuleScoreDOForResource. Errors are logged and not rethrown.
 */
package com.me.intelligence.core.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.utils.EICommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public class GenericAgentDataProcessor {

    private static final Logger AGENT_DATA_LOGGER = Logger.getLogger("EAAgentDataQueueLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    public static void populateQueueData(String queueContent, Long resourceId, Long ruleTemplateId, String ruleTemplateName, String ruleId) {
        try {
            JSONObject scoreMappingsJson = new JSONObject(EICommonUtil.getScoreMappingJsonForRuleTemplate(ruleTemplateName));
            JSONObject alertMappingsJson = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
            JSONParser parser = new JSONParser();
            // The events are parsed with json-simple, while the mappings use org.json, so both
            // JSONObject types appear below.
            JSONArray events = (JSONArray) parser.parse(queueContent);
            DataObject dataObject =  SyMUtil.getPersistence().constructDataObject();
            populateData(dataObject,ruleId,ruleTemplateId,scoreMappingsJson,alertMappingsJson,events,resourceId);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while populating queue data: ",e);
        }
    }
    public static void populateData(DataObject dataObject,String ruleId,Long ruleTemplateId,JSONObject scoreMappingsJson,JSONObject alertMappingsJson,JSONArray events,Long resourceId){
        try {
            JSONObject scoreConfiguration =  new JSONObject();
            scoreConfiguration = scoreMappingsJson.getJSONObject("score_configuration");
            JSONObject jsonKeyToColumnMappingJson =  scoreMappingsJson.getJSONObject("json_key_to_column");
            // The existing score row is looked up before any incident rows are written.
            DataObject resourceRuleScoreDO = getResourceRuleScoreDOForResource(ruleId,resourceId);
            Row insightRow = null;
            Long incidentTime = 0L;
            for(int i=0;i<events.size();i++){
                org.json.simple.JSONObject eventJson = (org.json.simple.JSONObject) events.get(i);
                // The same alert mapping drives every event and its usageMeta entries. Keys in the
                // mapping that are absent from an event leave their column unset.
                JSONObject alertConfiguration =  alertMappingsJson.getJSONObject("json_key_to_column");
                Iterator<String> iterator = alertConfiguration.keys();
                insightRow = new Row("EIIncident");
                insightRow.set("RESOURCE_ID", resourceId);
                insightRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                insightRow.set("RULE_ID", ruleId);
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    if(eventJson.containsKey(key)) {
                        String value = String.valueOf(eventJson.get(key));
                        String columnName = alertConfiguration.getString(key);
                        if(key.equals("percentageUsage")){
                            // percentageUsage is truncated toward zero, so "87.9" becomes "87".
                            value = String.valueOf((int)(Double.parseDouble(value)));
                        } else if(key.equals("duration")) {
                            // An empty duration is stored as "60". A missing duration key never
                            // reaches this branch and stays unset.
                            if(value!=null && value.equals("")){
                                value = "60";
                            }
                        }
                        insightRow.set(columnName, value);
                        // The incident time is kept outside the event loop so the usageMeta rows
                        // can reuse it. If an event has no mapped INCIDENT_TIME, its meta rows get
                        // the previous event's time, or 0. The value must parse as a long.
                        if(columnName.equals("INCIDENT_TIME")){
                            incidentTime=Long.parseLong(value);
                        }
                    }
                }
                if(eventJson.containsKey("usageMeta")) {
                    // usageMeta is turned into a string and re-parsed, so it may arrive either as
                    // an embedded array or as a JSON string holding one.
                    org.json.JSONArray usageMetaJSON = new org.json.JSONArray(String.valueOf(eventJson.get("usageMeta")));
                    for(int jsonElementIndex=0;jsonElementIndex<usageMetaJSON.length();jsonElementIndex++){
                        JSONObject jsonObject = usageMetaJSON.getJSONObject(jsonElementIndex);
                        Iterator<String> usageJSONIterator = jsonObject.keys();
                        Row usageJSONRow = new Row("EIIncident");
                        usageJSONRow.set("RESOURCE_ID", resourceId);
                        usageJSONRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                        usageJSONRow.set("RULE_ID", ruleId);
                        usageJSONRow.set("INCIDENT_TIME", incidentTime);
                        while(usageJSONIterator.hasNext()){
                            String usageJSONKey = usageJSONIterator.next();
                            String usageJSONKeyValue =  String.valueOf(jsonObject.get(usageJSONKey));
                            if(usageJSONKey.equals("rawValue")){
                                // rawValue is truncated to an integer in the same way as
                                // percentageUsage, before the mapping check.
                                usageJSONKeyValue = String.valueOf((int)(Double.parseDouble(usageJSONKeyValue)));
                            }
                            // usageMeta keys without an alert mapping are dropped.
                            if(alertConfiguration.has(usageJSONKey)) {
                                String usageJsonColumnName = alertConfiguration.getString(usageJSONKey);
                                usageJSONRow.set(usageJsonColumnName,usageJSONKeyValue);
                            }
                        }
                        dataObject.addRow(usageJSONRow);
                    }
                }
                // Each event's own row is added after its usageMeta rows. insightRow ends up
                // holding the last event, which the score step reads.
                dataObject.addRow(insightRow);
            }
            // All incident rows are written in one add call. A fresh DataObject then collects a
            // new score row, if one is needed.
            SyMUtil.getPersistence().add(dataObject);
            dataObject = SyMUtil.getPersistence().constructDataObject();
            int scoreCalculationType = scoreConfiguration.getInt("score_calculation_type");
            Iterator<String> iterator = jsonKeyToColumnMappingJson.keys();
            Long countOfEvents = 0L;
            Row resourceRuleScoreRow = null;
            // A failed lookup (null) and no row within the lookup window (empty) are handled
            // alike, by starting a new row.
            if(resourceRuleScoreDO==null||resourceRuleScoreDO.isEmpty()){
                resourceRuleScoreRow = new Row("ResourceRuleScore");
                resourceRuleScoreRow.set("RESOURCE_ID", resourceId);
                resourceRuleScoreRow.set("RULE_ID", ruleId);
            }else {
                resourceRuleScoreRow = resourceRuleScoreDO.getFirstRow("ResourceRuleScore");
            }
            resourceRuleScoreRow.set("CALCULATED_TIME", System.currentTimeMillis());
            // Type 1 scores by event count. The loop keeps the last row's count_of_event value and
            // treats null as 0. Any other type scores by the named column of the last event's row.
            if(scoreCalculationType==1){
                SelectQuery selectQuery = EICommonUtil.getCountOfEventsOccurred(scoreMappingsJson,alertMappingsJson,resourceId,ruleId);
                DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                while(dataSetWrapper.next()) {
                    countOfEvents = ((dataSetWrapper.getValue("count_of_event")!=null) ? Long.parseLong(dataSetWrapper.getValue("count_of_event").toString()):0L);
                }
                resourceRuleScoreRow.set("RULE_SCORE",EICommonUtil.calculateScore(countOfEvents,scoreConfiguration));
            }else{
                String scoreCalculationColumn = scoreConfiguration.getString("score_calculation_column");
                Long eventValue = Long.parseLong(String.valueOf(insightRow.get(scoreCalculationColumn)));
                resourceRuleScoreRow.set("RULE_SCORE",EICommonUtil.calculateScore(eventValue,scoreConfiguration));
            }
            while(iterator.hasNext()) {
                String key = iterator.next();
                String columnName = jsonKeyToColumnMappingJson.getString(key);
                // Mapped columns missing from the last incident row are written as "0".
                String value = String.valueOf(insightRow.get(columnName)!=null ? insightRow.get(columnName) : "0");
                // For count-based scoring, the count_of_event key stores the queried count in
                // VALUE_1 instead of the incident column.
                if(scoreCalculationType==1 && key.equals("count_of_event")){
                    resourceRuleScoreRow.set("VALUE_1", String.valueOf(countOfEvents));
                }else {
                    resourceRuleScoreRow.set(columnName, value);
                }
            }
            // An existing row is updated inside the fetched DataObject, and a new row goes into
            // the fresh one. Both the add and the update calls below then run.
            if(resourceRuleScoreDO!=null&&!resourceRuleScoreDO.isEmpty()) {
                resourceRuleScoreDO.updateRow(resourceRuleScoreRow);
            }else{
                dataObject.addRow(resourceRuleScoreRow);
            }
            SyMUtil.getPersistence().add(dataObject);
            SyMUtil.getPersistence().update(resourceRuleScoreDO);
        }catch (Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while adding or updating insight and rule score : ",e);
        }
    }
    /**
     * Fetches the rule's score row for the resource, filtered on CALCULATED_TIME against now and
     * now minus EIConstants.ONE_DAY_IN_MILLIS. Returns null if the query throws.
     */
    private static DataObject getResourceRuleScoreDOForResource(String ruleId,Long resourceId){
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));
            selectQuery.addSelectColumn(new Column("ResourceRuleScore", "*"));
            Criteria ruleIdCriteria = new Criteria(new Column("ResourceRuleScore", "RULE_ID"), ruleId, 0);
            Criteria resourceIdCriteria = new Criteria(new Column("ResourceRuleScore", "RESOURCE_ID"), resourceId, 0);
            Criteria endTimeCriteria = new Criteria(new Column("ResourceRuleScore", "CALCULATED_TIME"), System.currentTimeMillis(), 6);
            Criteria startTimeCriteria = new Criteria(new Column("ResourceRuleScore", "CALCULATED_TIME"), System.currentTimeMillis() - EIConstants.ONE_DAY_IN_MILLIS, 4);
            selectQuery.setCriteria(ruleIdCriteria.and(resourceIdCriteria.and(startTimeCriteria.and(endTimeCriteria))));
            dataObject = SyMUtil.getPersistence().get(selectQuery);
        }catch (Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while retrieving row from resourcerulescore table : ",e);
        }
        return dataObject;
    }
}
