/*
 * Builds the app-crash rule's per-device card and maintains its application-level insights.
 * calculateDeviceViewLogic turns one resource's incident count into a health level from 0 to 2,
 * plus display texts taken from the matching RuleHealthMeta row. generateInsights unpacks
 * scheduler properties and hands them to generateApplicationInsight. That method groups the last
 * day's AppEvent rows by application exe, and finds or creates an insight (via
 * addApplicationInsight) for each application over the thresholds. It then runs three steps in
 * order: addOrUpdateInsightMetaTable, then closeExpiredApplicationInsights for the rule, then a
 * recount of affected resources.
 */
package com.me.intelligence.core.ruletemplate.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.insights.ApplicationInsight;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.InsightUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.ScoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class AppCrashHandler extends HandlerAPI {

    /**
     * Builds the app crash device card data for the given resource.
     * @return HashMap
    **/
    @Override
    public HashMap<String, Object> calculateDeviceViewLogic(Long ruleId, Long ruleTemplateId, DataObject allRuleHealthMetaDO, Long lastScoreGeneratedTime, Long resourceId, HashMap<String, String> rulePropMap, String deviceTemplateName) {
        // Health 0 means unknown and is the default; it stays 0 unless incident data or a recent
        // contact time proves otherwise.
        HashMap<String, Object> deviceTemplateMap = new HashMap<>();
        int ruleHealth = 0;
        String primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.unknown");
        String secondaryRenderText = null;
        try{
            if(lastScoreGeneratedTime!=null){
                DMDataSetWrapper dataSet = ScoreUtil.getIncidentCountForEventRuleTemplate(ruleTemplateId, lastScoreGeneratedTime, resourceId);
                if (dataSet.next()) {
                    Long incidentRuleId = (Long) dataSet.getValue("RULE_ID");
                    Long incidentCount = (Long) dataSet.getValue("INCIDENT_COUNT");
                    Long lastContactTime = EICommonUtil.getInstance().getLastContactTime(resourceId);
                    // The card is evaluated when the incident query returned both values, or when
                    // the device reported within the day before the last score run. For example,
                    // with a score time T, a contact at T minus two hours qualifies.
                    if((incidentRuleId!=null && incidentCount!=null) || (lastContactTime != null && lastContactTime > (lastScoreGeneratedTime - EIConstants.ONE_DAY_IN_MILLIS))){
                        // Zero crashes gives health 1 (good); any positive count gives health 2.
                        // For example, a count of 3 yields health 2 with app_crash_count "3".
                        if (incidentCount == 0) {
                            ruleHealth = 1;
                        } else {
                            ruleHealth = 2;
                        }
                        HashMap<String, String> replacementValue = new HashMap<String, String>();
                        replacementValue.put("app_crash_count", incidentCount.toString());
                        // Selects the RuleHealthMeta row whose RULE_HEALTH equals the computed
                        // level, so its text patterns match the health shown.
                        Criteria criteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_HEALTH"), ruleHealth, QueryConstants.EQUAL);
                        Row row = allRuleHealthMetaDO.getRow("RuleHealthMeta", criteria);
                        primaryRenderText = (String) row.get("PRIMARY_TEXT_DISPLAY_PATTERN");
                        if (primaryRenderText != null) {
                            // The pattern is a property key, and app_crash_count is substituted
                            // from replacementValue when the message is resolved.
                            primaryRenderText = EICommonUtil.getMsgFromPropFile(primaryRenderText, true, new Object[]{replacementValue});
                        }
                        secondaryRenderText = (String) row.get("SECONDARY_TEXT_DISPLAY_PATTERN");
                        if (secondaryRenderText != null) {
                            secondaryRenderText = EICommonUtil.getMsgFromPropFile(secondaryRenderText);
                        }
                    }
                }
            }
            // Fallback for health 0: if the device has ever reported a contact time, it is shown
            // as good with the default app-crash text, even without incident rows.
            if(ruleHealth == 0 && (EICommonUtil.getInstance().getLastContactTime(resourceId) != null)){
                ruleHealth = 1;
                primaryRenderText =  EICommonUtil.getMsgFromPropFile("ei.device.default.app-crash.good.primary");
            }
            //preparing deviceTemplateMap for UI
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
            // A secondary text is only put in the map for a known health level, so unknown cards
            // carry just the primary text.
            if (ruleHealth != 0) {
                deviceTemplateMap.put("secondaryRenderText", secondaryRenderText);
            }
            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
        }catch (Exception e){
            // On any failure the card reverts to health 0 with the internal-error message and no
            // secondary text; the device name is still filled so the UI can label the card.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while fetching app crash device view data: ",e);
            ruleHealth = 0;
            primaryRenderText =  EICommonUtil.getMsgFromPropFile("ems.rest.api.internal_error");
            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
            deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
        }
        return deviceTemplateMap;
    }

    @Override
    public Boolean isDeviceCardApplicable(Long ruleId, Long ruleTemplateId, Long resourceId) {
        // The card is offered for every rule, template and resource, regardless of the arguments.
        return true;
    }


    @Override
    public Set generateInsights(Properties properties, Set resourceIdSet) {
        // These unboxing casts require the properties to hold Integer and Long objects; a missing
        // key or another type throws here, before any insight work starts.
        int minimumDeviceCount = (int) properties.get("minimumDeviceCount");
        int minimumDevicePercentage = (int) properties.get("minimumDevicePercentage");
        Long ruleId = (Long) properties.get("ruleId");
        int resourceCount = (int) properties.get("resourceCount");
        SCHEDULER_LOGGER.log(Level.INFO,"Application Insight Generation has started");
        // The incoming set is replaced by the one built in generateApplicationInsight, which that
        // method returns without adding entries.
        resourceIdSet = generateApplicationInsight(minimumDeviceCount, minimumDevicePercentage,resourceCount,ruleId);
        SCHEDULER_LOGGER.log(Level.INFO,"Application Insight Generation has completed");
        return resourceIdSet;
    }

    private Set generateApplicationInsight(int minimumDeviceCount, int minimumDevicePercentage,int resourceCount,Long ruleId){
        Set resourceIdSet = new HashSet();
        try{
            SCHEDULER_LOGGER.log(Level.INFO,"Application Event Insight Generation has started..");
            List inUseInsightIdList = new ArrayList();
            List applicationExeList = new LinkedList();
            HashMap<Long,ApplicationInsight> applicationInsightHashMap = new HashMap<Long, ApplicationInsight>();
            HashMap<Long,ApplicationInsight> applicationExeHashMap = new HashMap<Long, ApplicationInsight>();
            // Counts crash events per application exe; inner joins keep only events from resources
            // present in both EIManagedResource and ManagedComputer.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppEvent"));
            Join eimanagedResourceJoin = new Join("AppEvent","EIManagedResource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(eimanagedResourceJoin);
            Join managedResourceJoin =  new Join("EIManagedResource","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(managedResourceJoin);
            selectQuery.addSelectColumn(Column.getColumn("AppEvent","APPLICATION_EXE_ID"));
            // COUNT over APPLICATION_EXE_ID becomes CRASH_COUNT, and rows are later sorted by it
            // in descending order, so the most-crashing applications are processed first.
            Column maxCount = Column.getColumn("AppEvent","APPLICATION_EXE_ID").count();
            maxCount.setColumnAlias("CRASH_COUNT");
            selectQuery.addSelectColumn(maxCount);
            // The earliest COLLECTED_TIME in the window is kept per application and later becomes
            // ADDED_TIME for newly created InsightMeta rows.
            Column firstOccurrenceTime = Column.getColumn("AppEvent","COLLECTED_TIME").minimum();
            firstOccurrenceTime.setColumnAlias("FIRST_OCCURRENCE_TIME");
            selectQuery.addSelectColumn(firstOccurrenceTime);
            List<Column> groupByColumnsList = new ArrayList<Column>();
            groupByColumnsList.add(new Column("AppEvent","APPLICATION_EXE_ID"));
            GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
            selectQuery.setGroupByClause(groupByClause);
            SortColumn orderByMaxCount = new SortColumn(maxCount,false);
            selectQuery.addSortColumn(orderByMaxCount);
            long endTime = System.currentTimeMillis();
            // The window is the last 24 hours: start inclusive, end exclusive, measured from the
            // current clock.
            long startTime = endTime - EIConstants.ONE_DAY_IN_MILLIS;
            Criteria endTimeCriteria = new Criteria(Column.getColumn("AppEvent","COLLECTED_TIME"),endTime,QueryConstants.LESS_THAN);
            Criteria startTimeCriteria = new Criteria(Column.getColumn("AppEvent","COLLECTED_TIME"),startTime,QueryConstants.GREATER_EQUAL);
            Criteria installedCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria managedResourceCriteria = ResourceUtil.getDCManagedCriteria();
            selectQuery.setCriteria(startTimeCriteria.and(endTimeCriteria).and(installedCriteria).and(managedResourceCriteria));
            // Loads, once, every computed parameter whose InsightParam is mapped to
            // application_exe_id; each application is then matched against this in memory rather
            // than by a query per row.
            SelectQuery insightParamTable = new SelectQueryImpl(Table.getTable("InsightParamComputed"));
            insightParamTable.addSelectColumn(new Column("InsightParamComputed","INSIGHT_PARAM_ID"));
            insightParamTable.addSelectColumn(new Column("InsightParamComputed","INSIGHT_ID"));
            insightParamTable.addSelectColumn(new Column("InsightParamComputed","PARAM_VALUE"));
            insightParamTable.addSelectColumn(new Column("InsightParamComputed","LAST_UPDATED_TIME"));
            Join insightParamComputedJoin = new Join("InsightParamComputed","InsightParam",new String[]{"INSIGHT_PARAM_ID"},new String[]{"INSIGHT_PARAM_ID"},Join.INNER_JOIN);
            insightParamTable.addJoin(insightParamComputedJoin);
            Criteria criteria = new Criteria(new Column("InsightParam","MAPPED_PARAM"),"application_exe_id",QueryConstants.EQUAL);
            insightParamTable.setCriteria(criteria);
            DataObject insightParamDO = SyMUtil.getPersistence().get(insightParamTable);
            try{
                DMDataSetWrapper resultDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                    while (resultDataSetWrapper.next()) {
                    Long applicationExeId= (Long) resultDataSetWrapper.getValue("APPLICATION_EXE_ID");
                    // The aggregate count is read as an Integer; the cast fails if the driver
                    // returns another numeric type.
                    int maxCrashCount= ((Integer)resultDataSetWrapper.getValue("CRASH_COUNT"));
                    Long firstOccurrence= (Long) resultDataSetWrapper.getValue("FIRST_OCCURRENCE_TIME");
                    SCHEDULER_LOGGER.log(Level.INFO, "Processing application crash events for application {0}", new Object[]{applicationExeId});
                    // only applications crossing the count or percentage threshold get an insight
                    if (maxCrashCount >= minimumDeviceCount || (maxCrashCount * 100) / resourceCount >= minimumDevicePercentage){
                        // PARAM_VALUE is compared as a string, so the exe id is converted with
                        // String.valueOf to match the stored value.
                        Criteria applicationExeIdCriteria = new Criteria(new Column("InsightParamComputed","PARAM_VALUE"),String.valueOf(applicationExeId),QueryConstants.EQUAL);
                        insightParamTable.setCriteria(applicationExeIdCriteria);
                        // Filters the preloaded parameter rows for this application. An empty
                        // result means no insight exists yet, so a new one is created.
                        DataObject filteredInsightParamDO = insightParamDO.getDataObject("InsightParamComputed",applicationExeIdCriteria);
                        Long insightId = null;
                        if(filteredInsightParamDO.isEmpty()){
                            insightId = addApplicationInsight(ruleId,applicationExeId,maxCrashCount);
                        }else{
                            // Only the first matching computed row is used when several share the
                            // same exe id.
                            Row row = filteredInsightParamDO.getRow("InsightParamComputed");
                            insightId = (Long) row.get("INSIGHT_ID");
                        }
                        // A null id comes from a failed addApplicationInsight; such an application
                        // is left out of every map and the in-use list.
                        if(insightId!=null){
                            applicationExeList.add(applicationExeId);
                            ApplicationInsight applicationInsight = new ApplicationInsight(insightId,firstOccurrence,applicationExeId,maxCrashCount);
                            applicationInsightHashMap.put(insightId,applicationInsight);
                            applicationExeHashMap.put(applicationExeId,applicationInsight);
                            // The in-use list drives both the meta update and the deletion of
                            // insights not listed, so every valid insight id must be added here.
                            inUseInsightIdList.add(insightId);
                        }
                    }
                }
                // The returned map is looked up by application exe id in
                // addOrUpdateInsightMetaTable to get each insight's affected device count.
                Map responseMap = EICommonUtil.populateApplicationAffectedResourceCount(null,null,null,0L);
                addOrUpdateInsightMetaTable(inUseInsightIdList,applicationInsightHashMap,responseMap);
                // Cleanup runs after the meta update and removes this rule's insights whose ids
                // were not collected in this pass.
                closeExpiredApplicationInsights(ruleId, inUseInsightIdList);
                // The affected-resource count is taken after cleanup, so the stored parameter
                // reflects only the remaining insights.
                int affectedDeviceCount = EICommonUtil.fetchApplicationAffectedResourceCount();
                EICommonUtil.updateEIParameter("APPLICATION_AFFECTED_RESOURCE_COUNT", String.valueOf(affectedDeviceCount));
                SCHEDULER_LOGGER.log(Level.INFO,"Insight generation for application event have been completed successfully");
            }catch(Exception e){
                SCHEDULER_LOGGER.log(Level.SEVERE, "Exception Occurred In AppCrashInsightHandler ",e);
            }
        }catch(Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred While Generating Application Event Insight ",e);
        }
        return resourceIdSet;
    }

    /**
     * Persists a new insight in two batches and returns its generated id, or null on any
     * exception.
     */
    public static Long addApplicationInsight(Long ruleId,Long applicationExeId,int affectedCount){
        try{
            // The first batch stores the Insight and its InsightParam row together. The ids read
            // after this add are needed by the second batch.
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row insightRow = new Row("Insight");
            insightRow.set("RULE_ID",ruleId);
            insightRow.set("INSIGHT_DISPLAY_PATTERN","ei.insights.default.app-crash.pattern");
            dataObject.addRow(insightRow);
            SCHEDULER_LOGGER.log(Level.INFO,"Populate data on insight meta table");
            Row insightParamRow = new Row("InsightParam");
            insightParamRow.set("INSIGHT_ID",insightRow.get("INSIGHT_ID"));
            insightParamRow.set("MAPPED_PARAM","application_exe_id");
            dataObject.addRow(insightParamRow);
            SyMUtil.getPersistence().add(dataObject);
            Long insightId = insightRow.getLong("INSIGHT_ID");
            Long insightParamId = (Long) insightParamRow.get("INSIGHT_PARAM_ID");
            // Records the initial affected-device figure for the new insight before its parameter
            // value is stored.
            InsightUtil.addAffectedDevicePercentageInInsightComputed(insightId,affectedCount);
            dataObject = SyMUtil.getPersistence().constructDataObject();
            Row insightParamComputed = new Row("InsightParamComputed");
            insightParamComputed.set("INSIGHT_PARAM_ID",insightParamId);
            // Stores the exe id as the parameter value that later runs match by string to find
            // this insight again.
            insightParamComputed.set("PARAM_VALUE",applicationExeId);
            insightParamComputed.set("LAST_UPDATED_TIME",System.currentTimeMillis());
            insightParamComputed.set("INSIGHT_ID",insightId);
            dataObject.addRow(insightParamComputed);
            Row recommendationRow = new Row("Recommendation");
            recommendationRow.set("INSIGHT_ID",insightId);
            // A recommendation of type 0 is attached, and its RecommendationMeta row is linked
            // through the RECOMMENDATION_ID of the Recommendation row in the same data object.
            recommendationRow.set("RECOMMENDATION_TYPE",0);
            dataObject.addRow(recommendationRow);
            recommendationRow = new Row("RecommendationMeta");
            recommendationRow.set("RECOMMENDATION_ID",dataObject.getRow("Recommendation").get("RECOMMENDATION_ID"));
            recommendationRow.set("DISPLAY_CONTENT","ei.recommendation.default.app-crash");
            dataObject.addRow(recommendationRow);
            SyMUtil.getPersistence().add(dataObject);
            return insightId;
        }catch(Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE,"Exception Occurred Adding new AppCrash Insights ",e);
        }
        return null;
    }

    public static void addOrUpdateInsightMetaTable(List insightIdList,HashMap<Long,ApplicationInsight> applicationInsightHashMap,Map coutOfAffectedDevicesMap){
        try{
            // Works on a clone so that removing processed ids does not alter the caller's map;
            // whatever remains afterwards needs a new InsightMeta row.
            HashMap<Long,ApplicationInsight> newAppInsights = (HashMap<Long, ApplicationInsight>) applicationInsightHashMap.clone();
            SelectQuery insightMeta = new SelectQueryImpl(Table.getTable("InsightMeta"));
            insightMeta.addSelectColumn(new Column("InsightMeta","INSIGHT_ID"));
            insightMeta.addSelectColumn(new Column("InsightMeta","AFFECTED_DEVICE_COUNT"));
            // Fetches existing meta rows only for the insight ids found in this run.
            Criteria criteria = new Criteria(new Column("InsightMeta","INSIGHT_ID"),insightIdList.toArray(),QueryConstants.IN);
            insightMeta.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(insightMeta);
            if(!dataObject.isEmpty()){
                Iterator rows = dataObject.getRows("InsightMeta");
                while(rows.hasNext()){
                    Row appInsightRow = (Row) rows.next();
                    Long insightId = appInsightRow.getLong("INSIGHT_ID");
                    // Each fetched id came from insightIdList, and every listed id has an entry in
                    // the map, so the lookup finds an insight.
                    ApplicationInsight applicationInsight = newAppInsights.get(insightId);
                    Long currentCount = appInsightRow.getLong("AFFECTED_DEVICE_COUNT");
                    // An insight whose stored count was 0 and which now has crashes gets a fresh
                    // ADDED_TIME, so it is shown as newly added again.
                    if(currentCount == 0 && applicationInsight.getCrashCount() > 0){
                        appInsightRow.set("ADDED_TIME",System.currentTimeMillis());
                    }
                    appInsightRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
                    // The stored count comes from the affected-device map, not from the crash
                    // count collected in the query.
                    appInsightRow.set("AFFECTED_DEVICE_COUNT",coutOfAffectedDevicesMap.get(applicationInsight.applicationExeId));
                    InsightUtil.addAffectedDevicePercentageInInsightComputed(insightId,(Integer) coutOfAffectedDevicesMap.get(applicationInsight.applicationExeId));
                    dataObject.updateRow(appInsightRow);
                    // Removing the id marks it as handled, so the insert loop below only creates
                    // rows for insights that had no meta row.
                    newAppInsights.remove(insightId);
                }
                SyMUtil.getPersistence().update(dataObject);
            }
            DataObject insertionDO = SyMUtil.getPersistence().constructDataObject();
            for (Long applicationInsightId : newAppInsights.keySet()){
                ApplicationInsight applicationInsight = newAppInsights.get(applicationInsightId);
                Row row = new Row("InsightMeta");
                // New rows take the earliest crash time in the window as ADDED_TIME, rather than
                // the time of insertion.
                row.set("ADDED_TIME",applicationInsight.getFirstOccurrence());
                row.set("LAST_UPDATED_TIME",System.currentTimeMillis());
                row.set("INSIGHT_ID",applicationInsight.getInsightId());
                row.set("AFFECTED_DEVICE_COUNT",coutOfAffectedDevicesMap.get(applicationInsight.applicationExeId));
                insertionDO.addRow(row);
            }
            // The add runs even when no new insights remain, with an empty data object.
            SyMUtil.getPersistence().add(insertionDO);
        }catch(Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while adding or updating data in insightmeta table ",e);
        }
    }

    public static void closeExpiredApplicationInsights(Long ruleId, List insightIdList) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("Insight");
            // Deletes every Insight of this rule whose id is absent from the in-use list, which
            // drops applications that no longer meet the thresholds in the current window.
            Criteria insightIdCriteria = new Criteria(new Column("Insight","INSIGHT_ID"), insightIdList.toArray(), QueryConstants.NOT_IN);
            Criteria ruleIdCriteria = new Criteria(new Column("Insight","RULE_ID"), ruleId, QueryConstants.EQUAL);
            deleteQuery.setCriteria(insightIdCriteria.and(ruleIdCriteria));
            DataAccess.delete(deleteQuery);
        }catch(Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while deleting row from insight table ",e);
        }
    }
}
