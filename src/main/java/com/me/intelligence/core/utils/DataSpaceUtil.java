/*
 * Seeds endpoint-intelligence data: a default rule set tied to the "All Computers Group", rules
 * and parameters read from a JSON file, then insights, insight parameters, recommendations and
 * recommendation text derived from those rules, plus agent config and DS component rows.
 * populateDefaultRuleSet writes the rule set and then its rules, which need RuleTemplate and
 * RuleParamTemplate rows to exist already. populateDefaultInsights must run afterwards, since each
 * of its four stages queries what the earlier stages wrote. Version-2 templates are described by
 * their alert mapping JSON; other rows are matched by position against fixed lists, so row order
 * matters. The remaining methods refresh meta files and toggle schedulers.
 */
package com.me.intelligence.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupingHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.eafw.factory.FrameworkProvider;
import com.me.eafw.meta.AgentMeta;
import com.me.eafw.meta.AgentMetaUtil;
import com.me.eafw.telemetry.TelemetryAccess;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance state; every method reads or writes persistence directly, so nothing
 * carries over between calls on the same instance.
 */
public class DataSpaceUtil {

    /**
     * Progress messages go to the server logger and caught exceptions go to the exception logger,
     * so a failure in any catch-and-continue stage shows up only in the exception log.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER=Logger.getLogger("EAExceptionLogger");

    /**
     * Creates the default rule set for a customer and fills it with the default rules; the RuleSet
     * row must be added first because its generated RULESET_ID keys every row written after it.
     */
    public void populateDefaultRuleSet(Long customerId) throws Exception {
        EA_LOGGER.log(Level.INFO,"Default rule population has been started...");
        Long allComputersGroupId = CustomGroupingHandler.getCustomGroupID("All Computers Group");
        EA_LOGGER.log(Level.FINE,"Customer Id is {0}",customerId);
        EA_LOGGER.log(Level.FINE,"CG Id of \"All Computers Group\" is {0}",allComputersGroupId);
        // Both ids are required; when either is null nothing is written, yet the success message
        // below is still logged.
        if (allComputersGroupId != null && customerId != null) {

            String ruleSetName = "ei.ruleset.default";
            DataObject ruleSetDO = SyMUtil.getPersistence().constructDataObject();
            Row ruleSetRow = new Row("RuleSet");
            ruleSetRow.set("RULESET_NAME", ruleSetName);
            ruleSetRow.set("CUSTOMER_ID", customerId);
            ruleSetDO.addRow(ruleSetRow);
            // The new RULESET_ID is read back from ruleSetRow after this add and then used as the
            // key for the group mapping, the meta row and every rule.
            ruleSetDO = SyMUtil.getPersistence().add(ruleSetDO);

            Long ruleSetId = (Long) ruleSetRow.get("RULESET_ID");

            DataObject ruleSetToCGMappingDO = SyMUtil.getPersistence().constructDataObject();
            Row ruleSetToCGMappingRow = new Row("RuleSetToCGMapping");
            ruleSetToCGMappingRow.set("RULESET_ID",ruleSetId);
            ruleSetToCGMappingRow.set("CUSTOMGROUP_ID",allComputersGroupId);
            ruleSetToCGMappingDO.addRow(ruleSetToCGMappingRow);
            ruleSetToCGMappingDO = SyMUtil.getPersistence().add(ruleSetToCGMappingDO);

            // The system user is recorded as both creator and last modifier, and both timestamps
            // come from separate clock reads, so they can differ by a millisecond.
            Long dcSystemUserId = DMUserHandler.getUserID("DC-SYSTEM-USER");
            DataObject ruleSetMetaDO = SyMUtil.getPersistence().constructDataObject();
            Row ruleSetMetaRow = new Row("RuleSetMeta");
            ruleSetMetaRow.set("RULESET_ID",ruleSetId);
            ruleSetMetaRow.set("CREATION_TIME", System.currentTimeMillis());
            ruleSetMetaRow.set("MODIFIED_TIME", System.currentTimeMillis());
            ruleSetMetaRow.set("CREATED_BY",dcSystemUserId);
            ruleSetMetaRow.set("LAST_MODIFIED_BY",dcSystemUserId);
            ruleSetMetaDO.addRow(ruleSetMetaRow);
            ruleSetMetaDO = SyMUtil.getPersistence().add(ruleSetMetaDO);

            // Any exception thrown while creating the rules propagates out of this method, so the
            // parameter update below does not run.
            populateDefaultRulesForRuleSet(ruleSetId);

            // DEFAULT_RULESET_ID is set only after the rules were populated without an exception.
            EICommonUtil.updateEIParameter("DEFAULT_RULESET_ID", ruleSetId.toString());
        }
        EA_LOGGER.log(Level.INFO,"Default rules data been populated successfully...");
    }


    /**
     * First-time seeding: passing TRUE skips the deletes of existing Insight, InsightParam and
     * Recommendation rows.
     */
    public void populateDefaultInsights() throws Exception{
        Boolean isInitialPopulation = Boolean.TRUE;
        populateDefaultInsights(isInitialPopulation);
    }

    /**
     * Runs four stages in order, each in its own try block that logs and swallows exceptions, so a
     * failed stage does not stop later ones; later stages then read whatever earlier stages
     * managed to add. When isInitialPopulation is false, the Insight, InsightParam and
     * Recommendation tables are emptied before their stage writes new rows; RecommendationMeta is
     * never deleted here.
     */
    public void populateDefaultInsights(Boolean isInitialPopulation) throws Exception {
        // Every loop below overwrites this from the VERSION column before reading it, so the
        // starting value of 1 is never used.
        Long templateVersion = 1l;

        //New Insight Default values are generated for Rule Table with default values
        EA_LOGGER.log(Level.INFO,"Default insights data population started...");
        try {
            // Stage one: the inner join drops rules without a template, and sorting by RULE_ID
            // fixes which list entry each non-version-2 rule receives.
            SelectQuery insightQuery = new SelectQueryImpl(Table.getTable("Rule"));
            insightQuery.addJoin(new Join("Rule", "RuleTemplate",
                    new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"},
                    Join.INNER_JOIN));
            insightQuery.addSelectColumn(new Column("Rule","RULE_ID"));
            insightQuery.addSelectColumn(new Column("RuleTemplate","TEMPLATE_NAME"));
            insightQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));
            insightQuery.addSortColumn(new SortColumn(new Column("Rule", "RULE_ID"), true));

            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(insightQuery);
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();

            // Positional list: the n-th non-version-2 rule in RULE_ID order gets entry n, so this
            // order has to match the order in which the default rules were created.
            ArrayList<String> displayPatternList = new ArrayList<>();
            displayPatternList.add("ei.insights.default.app-crash.pattern");
            displayPatternList.add("ei.insights.default.free-disk-space.pattern");
            displayPatternList.add("ei.insights.default.free-disk-space-os.pattern");
            displayPatternList.add("ei.insights.default.cpu-usage.pattern");
            displayPatternList.add("ei.insights.default.memory-usage.pattern");
            displayPatternList.add("ei.insights.default.battery-health.pattern");
            displayPatternList.add("ei.insights.default.warranty.pattern");
            displayPatternList.add("ei.insights.default.device-age.pattern");

            // All Insight rows are deleted before the loop so the single add after it inserts into
            // an empty table.
            if(!isInitialPopulation){
                DeleteQuery deleteQuery = new DeleteQueryImpl("Insight");
                DataAccess.delete(deleteQuery);
            }

            // index advances only for rows that used the list; version-2 rows continue before the
            // increment. Example: rules R1 (version 1), R2 (version 2), R3 (version 1) get list
            // entries 0 and 1 on R1 and R3, and R2 gets its pattern from JSON.
            for(int index = 0 ; dataSet.next(); ){
                Row insightRow = new Row("Insight");

                String ruleTemplateName = String.valueOf(dataSet.getValue("TEMPLATE_NAME"));
                templateVersion = Long.parseLong(dataSet.getValue("VERSION").toString());
                // Version-2 templates take their display pattern from the alert_display_pattern
                // field of the template's alert mapping JSON instead of the list.
                if(templateVersion == 2){
                    JSONObject alertMappingJsonForRuleTemplate = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
                    String alertDisplayPattern = alertMappingJsonForRuleTemplate.getString("alert_display_pattern");
                    insightRow.set("RULE_ID", (long) dataSet.getValue("RULE_ID"));
                    insightRow.set("INSIGHT_DISPLAY_PATTERN",alertDisplayPattern);
                    dataObject.addRow(insightRow);
                    continue;
                }

                insightRow.set("RULE_ID", (long) dataSet.getValue("RULE_ID"));
                String pattern = displayPatternList.get(index);
                insightRow.set("INSIGHT_DISPLAY_PATTERN",pattern);
                dataObject.addRow(insightRow);

                //Free disk space on OS and battery health are used for forecasting as well
                if(pattern.equals("ei.insights.default.free-disk-space-os.pattern")){
                    insightRow = new Row("Insight");
                    insightRow.set("RULE_ID", dataSet.getValue("RULE_ID"));
                    insightRow.set("INSIGHT_DISPLAY_PATTERN", "ei.insights.default.free-disk-space-os.forecast.pattern");
                    dataObject.addRow(insightRow);
                }else if(pattern.equals("ei.insights.default.battery-health.pattern")){
                    insightRow = new Row("Insight");
                    insightRow.set("RULE_ID", dataSet.getValue("RULE_ID"));
                    insightRow.set("INSIGHT_DISPLAY_PATTERN", "ei.insights.default.battery-health.forecast.pattern");
                    dataObject.addRow(insightRow);
                }
                index++;
            }
            // All rows of this stage are added in one call after the loop, so an exception inside
            // the loop adds none of them.
            SyMUtil.getPersistence().add(dataObject);
            EA_LOGGER.log(Level.INFO, "Generated Default Values for Insight Table");
        } catch(Exception e) {
            String exceptionMsg = "Exception while generating default values for Insight Table";
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionMsg, e);
        }

        try {
            DMDataSetWrapper dataSet = null;

            //Free disk space on Drive, Free disk percentage on Drive, Free disk space on OS, Free disk percentage on OS
            //Total disk space on Drive, Total disk space on OS
            //CPU usage, CPU duration
            //Memory usage, Memory duration
            //Battery health, Shipping date, Device age
            ArrayList<String> mappedParam = new ArrayList<>();
            // Fourteen positional entries, consumed one per result row for every non-version-2 row
            // in RULE_PARAM_ID order, following the grouping in the comment above.
            mappedParam.add("free_disk_space");
            mappedParam.add("total_disk_space");
            mappedParam.add("free_disk_space");
            mappedParam.add("free_disk_space");
            mappedParam.add("total_disk_space");
            mappedParam.add("total_disk_space");
            mappedParam.add("cpu_usage_percent");
            mappedParam.add("cpu_usage_duration");
            mappedParam.add("memory_usage_percent");
            mappedParam.add("memory_usage_duration");
            mappedParam.add("health_percentage");
            mappedParam.add("health_percentage");
            mappedParam.add("shipping_date");
            mappedParam.add("device_age");


            // Stage two: joining Rule to RuleParam, RuleTemplate and Insight yields one row per
            // (rule parameter, insight) pair, so a rule that owns two insights produces each of
            // its parameters twice.
            SelectQuery insightQuery = new SelectQueryImpl(Table.getTable("Rule"));
            insightQuery.addJoin(new Join("Rule", "RuleParam", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN));
            insightQuery.addJoin(new Join("Rule", "RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, Join.INNER_JOIN));
            insightQuery.addJoin(new Join("Rule", "Insight", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN));
            insightQuery.addSelectColumn(new Column("Insight","INSIGHT_ID"));
            insightQuery.addSelectColumn(new Column("Rule","RULE_ID"));
            insightQuery.addSelectColumn(new Column("RuleParam","RULE_PARAM_ID"));
            insightQuery.addSelectColumn(new Column("RuleTemplate","TEMPLATE_NAME"));
            insightQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));
            insightQuery.addSortColumn(new SortColumn(new Column("RuleParam", "RULE_PARAM_ID"), true));

            dataSet = DMDataSetWrapper.executeQuery(insightQuery);
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            int index = 0;

            if(!isInitialPopulation){
                DeleteQuery deleteQuery = new DeleteQueryImpl("InsightParam");
                DataAccess.delete(deleteQuery);
            }

            // indexOfParam restarts at 0 whenever the template name differs from the previous
            // row's, counting rows within one run of the same template.
            int indexOfParam = 0;
            String templateName = "";
            while(dataSet.next()){
                String ruleTemplateName = String.valueOf(dataSet.getValue("TEMPLATE_NAME"));
                if(templateName != null && !templateName.equals(ruleTemplateName)){
                    templateName = ruleTemplateName;
                    indexOfParam = 0;
                }

                templateVersion = Long.parseLong(dataSet.getValue("VERSION").toString());
                Row insightParamRow = new Row("InsightParam");
                insightParamRow.set("INSIGHT_ID", (long) dataSet.getValue("INSIGHT_ID"));
                insightParamRow.set("RULE_PARAM_ID", (long) dataSet.getValue("RULE_PARAM_ID"));

                if(templateVersion == 2){
                    JSONObject alertMappingJsonForRuleTemplate = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
                    String paramKeyString = alertMappingJsonForRuleTemplate.getString("alert_param_key");
                    // Example: alert_param_key "x,y" with two consecutive rows of one template
                    // gives MAPPED_PARAM x, then y; a third row in that run would index past the
                    // array, and the catch below would log it with no InsightParam rows added.
                    String[] paramKeyArr = paramKeyString.split(",");

                    insightParamRow.set("MAPPED_PARAM", paramKeyArr[indexOfParam++]);
                }else{
                    // Non-version-2 rows share one index across all templates, which is never
                    // reset per template.
                    insightParamRow.set("MAPPED_PARAM", mappedParam.get(index));
                    index++;
                }
                dataObject.addRow(insightParamRow);
            }
            SyMUtil.getPersistence().add(dataObject);
            EA_LOGGER.log(Level.INFO,"Generated Default Values for InsightParam Table");
        } catch(Exception e) {
            String exceptionMsg = "Exception while generating default values for InsightParam Table";
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionMsg, e);
        }

        // Stage three: one Recommendation row per Insight, joined back through Rule to
        // RuleTemplate and ordered by INSIGHT_ID.
        try {
            DMDataSetWrapper dataSet = null;
            SelectQuery insightQuery = new SelectQueryImpl(Table.getTable("Insight"));
            insightQuery.addSelectColumn(new Column("Insight", "INSIGHT_ID"));
            insightQuery.addSelectColumn(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"));
            insightQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
            insightQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));
            insightQuery.addSortColumn(new SortColumn(new Column("Insight", "INSIGHT_ID"), true));
            insightQuery.addJoin(new Join("Insight", "Rule", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN));
            insightQuery.addJoin(new Join("Rule", "RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, Join.INNER_JOIN));

            dataSet = DMDataSetWrapper.executeQuery(insightQuery);
            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();

            if(!isInitialPopulation){
                DeleteQuery deleteQuery = new DeleteQueryImpl("Recommendation");
                DataAccess.delete(deleteQuery);
            }

            while(dataSet.next()) {
                Row recommendationRow = new Row("Recommendation");
                String ruleTemplateName = (String) dataSet.getValue("TEMPLATE_NAME");
                templateVersion = Long.parseLong(dataSet.getValue("VERSION").toString());
                String displayPattern = (String) dataSet.getValue("INSIGHT_DISPLAY_PATTERN");
                recommendationRow.set("INSIGHT_ID", (long) dataSet.getValue("INSIGHT_ID"));

                // Version-2 templates read alertRecommendationType and fall back to "0" when the
                // key is absent; a non-numeric value makes Integer.parseInt throw, and this stage
                // then adds nothing.
                if(templateVersion == 2){
                    JSONObject alertMappingJsonForRuleTemplate = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
                    String recommendationType = alertMappingJsonForRuleTemplate.has("alertRecommendationType") ? alertMappingJsonForRuleTemplate.getString("alertRecommendationType") : "0";
                    recommendationRow.set("RECOMMENDATION_TYPE", Integer.parseInt(recommendationType));
                }else{
                    // Other templates get type 1 only for the three free-disk-space patterns;
                    // every other row is added with RECOMMENDATION_TYPE left unset.
                    if("ei.insights.default.free-disk-space-os.pattern".equals(displayPattern) || "ei.insights.default.free-disk-space.pattern".equals(displayPattern) || "ei.insights.default.free-disk-space-os.forecast.pattern".equals(displayPattern)){
                        recommendationRow.set("RECOMMENDATION_TYPE", 1);
                    }
                }
                dataObject.addRow(recommendationRow);
            }
            SyMUtil.getPersistence().add(dataObject);
            EA_LOGGER.log(Level.INFO,"Generated Default Values for Recommendation Table");
        } catch(Exception e) {
            String exceptionMsg = "Exception while generating default values for Recommendation Table";
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionMsg, e);
        }

        try {
            DMDataSetWrapper dataSet = null;
            //RecommendationMeta display content with default values
            ArrayList<String> recommendationMap = new ArrayList<String>();
            // Ten positional entries in the order stage one adds insights: free-disk-space appears
            // three times (drive, OS, OS forecast) and battery-health twice (current and
            // forecast).
            recommendationMap.add("ei.recommendation.default.app-crash");
            recommendationMap.add("ei.recommendation.default.free-disk-space");
            recommendationMap.add("ei.recommendation.default.free-disk-space");
            recommendationMap.add("ei.recommendation.default.free-disk-space");
            recommendationMap.add("ei.recommendation.default.cpu-usage");
            recommendationMap.add("ei.recommendation.default.memory-usage");
            recommendationMap.add("ei.recommendation.default.battery-health");
            recommendationMap.add("ei.recommendation.default.battery-health");
            recommendationMap.add("ei.recommendation.default.warranty");
            recommendationMap.add("ei.recommendation.default.device-age");

            //Recommendation Table is joined through Insight and Rule to RuleTemplate for the template name and version
            SelectQuery insightQuery = new SelectQueryImpl(Table.getTable("Recommendation"));
            // Stage four: recommendations are read in RECOMMENDATION_ID order with their template,
            // reached through Insight and Rule.
            insightQuery.addSelectColumn(new Column("Recommendation", "RECOMMENDATION_ID"));
            insightQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
            insightQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));
            Join insightTableJoin = new Join("Recommendation", "Insight", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"}, Join.INNER_JOIN);
            Join ruleTableJoin = new Join("Insight","Rule", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN);
            Join ruleTemplateTableJoin = new Join("Rule","RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, Join.INNER_JOIN);
            insightQuery.addJoin(insightTableJoin);
            insightQuery.addJoin(ruleTableJoin);
            insightQuery.addJoin(ruleTemplateTableJoin);
            insightQuery.addSortColumn(new SortColumn(new Column("Recommendation", "RECOMMENDATION_ID"), true));
            dataSet = DMDataSetWrapper.executeQuery(insightQuery);
            DataObject dataObject=SyMUtil.getPersistence().constructDataObject();

            int index = 0;
            while(dataSet.next()) {
                String ruleTemplateName = dataSet.getValue("TEMPLATE_NAME").toString();
                templateVersion = Long.parseLong(dataSet.getValue("VERSION").toString());
                // Version-2 rows take their text from the alert_recommendation_patten field and
                // continue before index advances, so they do not consume a list entry.
                if(templateVersion == 2){
                    JSONObject alertMappingJsonForRuleTemplate = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
                    String recommendationPattern = alertMappingJsonForRuleTemplate.getString("alert_recommendation_patten");
                    Row recommendationRow = new Row("RecommendationMeta");
                    recommendationRow.set("RECOMMENDATION_ID", (long)dataSet.getValue("RECOMMENDATION_ID"));
                    recommendationRow.set("DISPLAY_CONTENT", recommendationPattern);
                    dataObject.addRow(recommendationRow);
                    continue;
                }

                String recommendationDisplayContent = recommendationMap.get(index);
                // An empty entry would skip that recommendation yet still advance index, which
                // keeps later entries aligned with their rows.
                if(!recommendationDisplayContent.equals("")){
                    Row recommendationRow = new Row("RecommendationMeta");
                    recommendationRow.set("RECOMMENDATION_ID", (long)dataSet.getValue("RECOMMENDATION_ID"));
                    recommendationRow.set("DISPLAY_CONTENT", recommendationMap.get(index));
                    dataObject.addRow(recommendationRow);
                }
                index++;
            }
            SyMUtil.getPersistence().add(dataObject);
            EA_LOGGER.log(Level.INFO,"Generated Default Values for Recommendation Table");
        } catch(Exception e) {
            String exceptionMsg = "Exception while generating default values for Recommendation Table";
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionMsg, e);
        }
    }

    /**
     * Reads the default rules JSON, a map from template name to a list of rule objects, each with
     * a rule-display-name and an optional rule-params map keyed by parameter index. Each rule
     * yields Rule and RuleMeta rows, and each parameter yields RuleParam and RuleParamMeta rows,
     * all added in one call at the end. It throws when no parameter templates exist.
     */
    public void populateDefaultRulesForRuleSet(Long ruleSetId) throws Exception{
        File rulesJsonFile = new File(EIConstants.DEFAULT_RULES_JSON);
        String ruleJsonStr = null;
        // When the file is missing or cannot be read, ruleJsonStr stays null for the parse below.
        if (rulesJsonFile.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(rulesJsonFile);
                ruleJsonStr = IOUtils.toString(is, "UTF-8");
            } catch (IOException ex) {
                EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while loading default rules json file: ",ex);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ex) {
                    EXCEPTION_LOGGER.log(Level.WARNING, "unable to close the stream");
                }
            }
        }
        // LinkedHashMap keeps the file's key order, so templates and their rules are built in the
        // order they appear in the JSON; the positional lists in populateDefaultInsights are
        // matched against rules in RULE_ID order.
        LinkedHashMap defaultRulesMap = new ObjectMapper().readValue(ruleJsonStr, LinkedHashMap.class);

        //Rules of templates missing from the enabled rule templates property are created disabled
        String enabledRuleTemplatesStr = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("insight.setting.enabled_rule_templates");
        // Example: "a,b" leaves only templates a and b enabled. split always returns at least one
        // element, so the list is never empty; an empty property gives [""] and disables rules of
        // every template, and entries are not trimmed, so "a, b" holds " b".
        List<String> enabledRuleTemplates = Arrays.asList(enabledRuleTemplatesStr.split(","));

        // All templates are loaded once, so each per-template lookup below filters this in-memory
        // DataObject instead of querying again.
        SelectQuery ruleTemplatesQuery = new SelectQueryImpl(Table.getTable("RuleTemplate"));
        ruleTemplatesQuery.addSelectColumn(new Column("RuleTemplate", "RULE_TEMPLATE_ID"));
        ruleTemplatesQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
        ruleTemplatesQuery.addSelectColumn(new Column("RuleTemplate", "EMITTER_POLICY_ID"));
        DataObject ruleTemplatesDO = SyMUtil.getPersistence().get(ruleTemplatesQuery);

        // The inner join keeps only parameter templates whose RuleTemplate exists.
        SelectQuery ruleParamTemplatesQuery = new SelectQueryImpl(Table.getTable("RuleParamTemplate"));
        Join ruleTemplateJoin = new Join("RuleParamTemplate", "RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, Join.INNER_JOIN);
        ruleParamTemplatesQuery.addJoin(ruleTemplateJoin);
        ruleParamTemplatesQuery.addSelectColumn(new Column("RuleParamTemplate", "RULE_PARAM_TEMPLATE_ID"));
        ruleParamTemplatesQuery.addSelectColumn(new Column("RuleParamTemplate", "RULE_TEMPLATE_ID"));
        ruleParamTemplatesQuery.addSelectColumn(new Column("RuleParamTemplate", "PARAM_INDEX"));
        DataObject ruleParamTemplatesDO = SyMUtil.getPersistence().get(ruleParamTemplatesQuery);

        // An empty parameter template table is treated as template data not yet seeded; the
        // exception reaches populateDefaultRuleSet, which then skips recording DEFAULT_RULESET_ID.
        if (ruleParamTemplatesDO.isEmpty()) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "EI enable request before data isu population. So skipping...");
            throw new Exception("EI Data ISU is not populated");
        }

        Set ruleTemplateSet = defaultRulesMap.keySet();
        // With no templates loaded the method returns and writes no rules.
        if (ruleTemplatesDO == null || ruleTemplatesDO.isEmpty()) {
            return;
        }

        DataObject ruleDO = SyMUtil.getPersistence().constructDataObject();
        for (Object ruleTemplateKey : ruleTemplateSet) { //TEMPLATE NAME
            String ruleTemplateKeyStr = (String) ruleTemplateKey;
            List defaultRuleList = (List) defaultRulesMap.get(ruleTemplateKey);

            Criteria ruleTemplateCriteria = new Criteria(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"), ruleTemplateKeyStr, QueryConstants.EQUAL);
            Row ruleTemplateRow = ruleTemplatesDO.getRow("RuleTemplate", ruleTemplateCriteria);
            Long ruleTemplateId = (Long) ruleTemplateRow.get("RULE_TEMPLATE_ID");
            String ruleTemplateName = (String) ruleTemplateRow.get("TEMPLATE_NAME");
            Long emitterPolicyId = (Long) ruleTemplateRow.get("EMITTER_POLICY_ID");

            for (int i = 0; i < defaultRuleList.size(); i++) {
                HashMap defaultRules = (HashMap) defaultRuleList.get(i);

                String displayName = (String) defaultRules.get("rule-display-name");

                Row ruleRow = new Row("Rule");
                ruleRow.set("RULE_TEMPLATE_ID", ruleTemplateId);
                ruleRow.set("EMITTER_POLICY_ID", emitterPolicyId);
                // A rule is disabled when its template name is not listed in the enabled property;
                // otherwise it is enabled.
                if(!enabledRuleTemplates.isEmpty() && !enabledRuleTemplates.contains(ruleTemplateName)){
                    ruleRow.set("STATUS", Boolean.FALSE);
                } else {
                    ruleRow.set("STATUS", Boolean.TRUE);
                }
                ruleRow.set("RULESET_ID", ruleSetId);
                ruleDO.addRow(ruleRow);

                Row ruleMetaRow = new Row("RuleMeta");
                // RULE_ID is taken from ruleRow before anything is persisted, so this row and the
                // parameter rows below depend on being added together with ruleRow in ruleDO.
                ruleMetaRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                ruleMetaRow.set("RULE_DISPLAY_NAME", displayName);
                ruleDO.addRow(ruleMetaRow);

                HashMap ruleParamsMap = (HashMap) defaultRules.get("rule-params");
                if (ruleParamsMap != null) {
                    Set ruleParamIndexSet = ruleParamsMap.keySet();
                    // The template criterion is built once per rule and combined with each
                    // parameter's index to pick one parameter template row.
                    Criteria ruleTemplateIdCriteria = new Criteria(Column.getColumn("RuleParamTemplate", "RULE_TEMPLATE_ID"), ruleTemplateId, QueryConstants.EQUAL);

                    for (Object ruleParamIndexObj : ruleParamIndexSet) {
                        String ruleParamIndex = (String) ruleParamIndexObj;
                        HashMap ruleParamMap = (HashMap) ruleParamsMap.get(ruleParamIndex);
                        String defaultValue = (String) ruleParamMap.get("default_value");
                        String minValue = (String) ruleParamMap.get("min-value");
                        String maxValue = (String) ruleParamMap.get("max-value");
                        String displayRuleUnit = (String) ruleParamMap.get("display_rule_unit");
                        String unitOptions = (String) ruleParamMap.get("unit_options");

                        // PARAM_INDEX is compared with the JSON key string, such as "1".
                        Criteria ruleParamIndexCriteria = new Criteria(Column.getColumn("RuleParamTemplate", "PARAM_INDEX"), ruleParamIndex, QueryConstants.EQUAL);
                        Row ruleParamTemplateRow = ruleParamTemplatesDO.getRow("RuleParamTemplate", ruleTemplateIdCriteria.and(ruleParamIndexCriteria));
                        Long ruleParamTemplateId = (Long) ruleParamTemplateRow.get("RULE_PARAM_TEMPLATE_ID");

                        Row ruleParamRow = new Row("RuleParam");
                        ruleParamRow.set("RULE_PARAM_TEMPLATE_ID", ruleParamTemplateId);
                        ruleParamRow.set("RULE_ID", ruleRow.get("RULE_ID"));
                        // VALUE starts at the default, while the meta row keeps that default
                        // together with its bounds and unit options.
                        ruleParamRow.set("VALUE", defaultValue);
                        ruleParamRow.set("CUSTOMER_DISPLAY_UNIT", displayRuleUnit);
                        ruleDO.addRow(ruleParamRow);

                        Row ruleParamMetaRow = new Row("RuleParamMeta");
                        ruleParamMetaRow.set("RULE_PARAM_ID", ruleParamRow.get("RULE_PARAM_ID"));
                        ruleParamMetaRow.set("DEFAULT_VALUE", defaultValue);
                        ruleParamMetaRow.set("MIN_VALUE", minValue);
                        ruleParamMetaRow.set("MAX_VALUE", maxValue);
                        ruleParamMetaRow.set("DISPLAY_RULE_UNIT", displayRuleUnit);
                        ruleParamMetaRow.set("UNIT_OPTIONS", unitOptions);
                        ruleDO.addRow(ruleParamMetaRow);
                    }
                }

            }
        }
        // Every row built above is added in this single call; any exception before it leaves
        // nothing added.
        ruleDO = SyMUtil.getPersistence().add(ruleDO);
        EA_LOGGER.log(Level.INFO, "Default rules populated for ruleset id ", ruleSetId);
    }


    /**
     * Each key's value comes from the property of the same purpose. The first argument becomes
     * CONFIG_TYPE only for new rows, since updates change PARAM_VALUE alone. Keys that already
     * exist are updated immediately inside addOrUpdateAgentConfig; only new keys collect in
     * dataObject.
     */
    public void populateDefaultAgentConfig() throws Exception{
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        dataObject=addOrUpdateAgentConfig(0,"db_cleanup_interval",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.cleanup_interval"),dataObject);
        dataObject=addOrUpdateAgentConfig(0,"agent_status_interval",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.agent_status_interval"),dataObject);
        dataObject= addOrUpdateAgentConfig(0,"data_post_servlet",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.data_post_servlet"),dataObject);
        dataObject=addOrUpdateAgentConfig(2,"max_post_size",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.emitter_max_post_size"),dataObject);
        dataObject=addOrUpdateAgentConfig(3,"ea_db_max_size",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.ea_db_max_size"),dataObject);
        dataObject=addOrUpdateAgentConfig(3,"telemetry_db_max_size",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.telemetry_db_max_size"),dataObject);
        dataObject=addOrUpdateAgentConfig(3,"pm_db_max_size",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.pm_db_max_size"),dataObject);
        dataObject=addOrUpdateAgentConfig(3,"appcrash_evts_limit",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.appcrash_evts_limit"),dataObject);
        dataObject=addOrUpdateAgentConfig(3,"perfmon_evts_limit",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.perfmon_evts_limit"),dataObject);
        dataObject=addOrUpdateAgentConfig(3,"process_evts_limit",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.process_evts_limit"),dataObject);
        dataObject=addOrUpdateAgentConfig(3,"analaysed_data_queue_limit",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.analaysed_data_queue_limit"),dataObject);
        dataObject=addOrUpdateAgentConfig(3,"raw_data_queue_limit",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.raw_data_queue_limit"),dataObject);
        dataObject=addOrUpdateAgentConfig(3,"appcrash_evts_limit_per_process",IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.appcrash_evts_limit_per_process"),dataObject);
        dataObject= addOrUpdateAgentConfig(4, "component_timeout", IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.component_timeout"), dataObject);
        dataObject= addOrUpdateAgentConfig(4, "component_db_size", IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("agent.config.component_db_size"), dataObject);

        // This add writes only the new keys; existing ones were already updated.
        SyMUtil.getPersistence().add(dataObject);
    }

    /**
     * Reads the DS product JSON array and stores its version, checksum and the CDN URL in
     * EAComponentInfo. The loop overwrites both values each pass, so the last element wins: an
     * array of two objects leaves the second one's values. An empty array leaves both null and
     * nothing is written; a missing key makes getString throw, which this method passes on.
     */
    public void populateEADSComponentInfo() throws Exception {
        EA_LOGGER.log(Level.INFO,"EADSComponentInfo population has been started...");
        String dsComponentVersion = null;
        String dsComponentChecksum = null;
        JSONArray eiDSProductJsonArr = new JSONArray(FileUtils.readFileToString(new File(EIConstants.EI_DS_PRODUCT_JSON), StandardCharsets.UTF_8));
        for(int i = 0; i < eiDSProductJsonArr.length(); i++){
            dsComponentChecksum = eiDSProductJsonArr.getJSONObject(i).getString("checksum");
            dsComponentVersion = eiDSProductJsonArr.getJSONObject(i).getString("application_version");
        }

        if(dsComponentVersion != null && dsComponentChecksum != null) {
            SelectQuery dsComponentInfoQuery= new SelectQueryImpl(Table.getTable("EAComponentInfo"));
            dsComponentInfoQuery.addSelectColumn(new Column("EAComponentInfo", "DS_COMPONENT_VERSION"));
            dsComponentInfoQuery.addSelectColumn(new Column("EAComponentInfo", "DS_COMPONENT_CHECKSUM"));
            dsComponentInfoQuery.addSelectColumn(new Column("EAComponentInfo", "DS_COMPONENT_CDN_URL"));
            dsComponentInfoQuery.addSelectColumn(new Column("EAComponentInfo", "EA_COMPONENT_INFO_ID"));
            DataObject resultDO = SyMUtil.getPersistence().get(dsComponentInfoQuery);
            String dsCDNUrl = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().getDSCDNUrl();
            // Insert when the table has no row; otherwise only the row returned by getRow is
            // updated in place.
            if(resultDO.isEmpty()) {
                Row componentVersionRow = new Row("EAComponentInfo");
                componentVersionRow.set("DS_COMPONENT_CHECKSUM", dsComponentChecksum);
                componentVersionRow.set("DS_COMPONENT_VERSION", dsComponentVersion);
                componentVersionRow.set("DS_COMPONENT_CDN_URL", dsCDNUrl);
                resultDO.addRow(componentVersionRow);
                SyMUtil.getPersistence().add(resultDO);
            } else {
                Row componentVersionRow = resultDO.getRow("EAComponentInfo");
                componentVersionRow.set("DS_COMPONENT_VERSION", dsComponentVersion);
                componentVersionRow.set("DS_COMPONENT_CHECKSUM", dsComponentChecksum);
                componentVersionRow.set("DS_COMPONENT_CDN_URL", dsCDNUrl);
                resultDO.updateRow(componentVersionRow);
                SyMUtil.getPersistence().update(resultDO);
            }
            EA_LOGGER.log(Level.INFO,"EADSComponentInfo data been populated successfully...");
        }
    }

    /**
     * Looks up PARAM_NAME equal to configKey. When absent, a new row is appended to the caller's
     * dataObject and is written only when the caller adds it; when present, an UpdateQuery runs at
     * once and sets PARAM_VALUE on every row with that name. Exceptions are logged and swallowed,
     * and the same dataObject is always returned, so the caller can chain calls.
     */
    public DataObject addOrUpdateAgentConfig (int agentConfigType,String configKey,String configValue,DataObject dataObject) throws Exception{
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIAgentConfig"));
            selectQuery.addSelectColumn(Column.getColumn("EIAgentConfig", "PARAM_NAME"));
            Criteria criteria = new Criteria(new Column("EIAgentConfig", "PARAM_NAME"), configKey, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            // next() returns false when no row with this name exists.
            if (!dmDataSetWrapper.next()) {
                Row agentConfigRow = new Row("EIAgentConfig");
                agentConfigRow.set("CONFIG_TYPE", agentConfigType);
                agentConfigRow.set("PARAM_NAME", configKey);
                agentConfigRow.set("PARAM_VALUE", configValue);
                dataObject.addRow(agentConfigRow);
                EA_LOGGER.log(Level.INFO, "Config key added - {0}...", configKey);
            } else {
                UpdateQuery updateQuery = new UpdateQueryImpl("EIAgentConfig");
                updateQuery.setUpdateColumn("PARAM_VALUE", configValue);

                Criteria updateCriteria = new Criteria(Column.getColumn("EIAgentConfig", "PARAM_NAME"), configKey, QueryConstants.EQUAL);
                updateQuery.setCriteria(updateCriteria);
                SyMUtil.getPersistence().update(updateQuery);
                EA_LOGGER.log(Level.INFO, "Config key updated - {0}...", configKey);
            }
        } catch (Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE,"Exception Occurred during adding or updating eiagentconfig for key " + configKey, e);
        }
        return dataObject;
    }

    /**
     * An empty metaKeys list selects every section. Each generator takes the root meta and returns
     * the updated one, applied in the fixed order agent_config, emitter_policies, rule_templates,
     * rulesets_meta, telemetry-definition.
     */
    public void generateEAMetaFiles(ArrayList<String> metaKeys, boolean isReGenerate) throws Exception{
        AgentMeta eaRootAgentMeta = FrameworkProvider.getAgentMetaDataAPI().getRootMeta();
        MetaDataUtil eiMetaUtil = MetaDataUtil.getInstance();
        if (metaKeys.isEmpty() || metaKeys.contains("agent_config")) {
            eaRootAgentMeta = eiMetaUtil.generateAgentConfigJson(eaRootAgentMeta, isReGenerate);
        }
        if (metaKeys.isEmpty() || metaKeys.contains("emitter_policies")) {
            eaRootAgentMeta = eiMetaUtil.generateEmitterPoliciesJson(eaRootAgentMeta, isReGenerate);
        }
        if (metaKeys.isEmpty() || metaKeys.contains("rule_templates")) {
            eaRootAgentMeta = eiMetaUtil.generateRuleTemplatesMeta(eaRootAgentMeta, isReGenerate);
        }
        if (metaKeys.isEmpty() || metaKeys.contains("rulesets_meta")) {
            eaRootAgentMeta = eiMetaUtil.generateRuleSetsMeta(eaRootAgentMeta, isReGenerate);
        }
        if (metaKeys.isEmpty() || metaKeys.contains("telemetry-definition")) {
            eaRootAgentMeta = TelemetryAccess.getMetaAPI().initOrUpgrade(eaRootAgentMeta, isReGenerate);
        }
        // The final generation flow runs only when isReGenerate is false.
        if (!isReGenerate) {
            AgentMetaUtil.getInstance().metaGenerationFlow(eaRootAgentMeta);
        }

        EA_LOGGER.log(Level.INFO, "EA Meta files created or regenerated successfully");
    }

    /**
     * Passes status straight to the DS component meta generator.
     */
    public void generateDSMetaFiles(boolean status) throws Exception{
        MetaDataUtil eiMetaUtil = MetaDataUtil.getInstance();
        eiMetaUtil.generateEADSComponentMeta(status);
    }

    /**
     - This method is used to set Scheduler State
     - @param state - Scheduler State (true - Scheduler enabled | false - Scheduler disabled)
     */
    public void setSchedulersState(boolean state){
        // The same flag goes to each of the four named schedulers through separate calls.
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "FetchInvDetailsScheduler");
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "EIIncidentGeneratorScheduler");
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "EIDataCleanUpScheduler");
        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(state, "ExtensionsScheduler");
    }

}
