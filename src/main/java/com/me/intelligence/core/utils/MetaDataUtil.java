/*
 * Builds the JSON files that agents read for endpoint intelligence by querying persistence tables:
 * per-customer rule sets, rule templates, emitter policies, agent configuration, EADS component
 * meta and addon resources. Each file is written with the file access API under the client data
 * directory. The four methods that take a root AgentMeta do their work inside a
 * FairLockInvocationHandler with this singleton as the lock owner, then register the file's
 * relative path as a child AgentMeta. In normal mode the child is attached to the root or to the
 * "rulesets_meta" parent; in regeneration mode it goes through metaReGenerationFlow instead.
 * Failures inside that locked work are logged and not rethrown, so those methods hand back the
 * rootAgentMeta they were given.
 */
package com.me.intelligence.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.JsonUtils;
import com.me.eafw.meta.AgentMeta;
import com.me.eafw.meta.AgentMetaUtil;
import com.me.intelligence.core.constants.EIMetaDataConstants;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.utils.units.Measurement;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared through getInstance, and that instance is the object passed to
 * FairLockInvocationHandler.execute. Code that builds a second instance with new would therefore
 * not share the same lock owner.
 */
public class MetaDataUtil extends DCMetaDataUtil {

    /**
     * Progress messages go to this logger; every caught failure in this class goes to
     * EXCEPTION_LOGGER instead.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * Created lazily on the first getInstance call and reused for the life of the class loader.
     */
    private static MetaDataUtil metaDataUtil = null;

    /**
     * Synchronized so that two threads making the first call cannot each create and return a
     * different instance.
     */
    public static synchronized MetaDataUtil getInstance() {
        if (metaDataUtil == null) {
            metaDataUtil = new MetaDataUtil();
        }
        return metaDataUtil;
    }

    /**
     * This method generates the rule sets meta which holds all information and rule params configured in the rulesets.
     */
    public AgentMeta generateRuleSetsMeta(AgentMeta rootAgentMeta, boolean isReGenerateMeta) throws Exception {
        // The outer try only guards lock setup and execution; errors from the real work are caught
        // inside perform.
        try {
            // The customer id is read once in the caller's thread and captured as a final local,
            // so the queries and log messages inside perform use that value.
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // The work is wrapped in perform so it runs under the fair lock; perform returns the
            // same rootAgentMeta that the enclosing method returns.
            FairLockImpAPI fairLockImpAPI = new FairLockImpAPI() {
                @Override
                public Object perform(Object object) {
                    try {
                        AgentMetaUtil agentMetaUtil = AgentMetaUtil.getInstance();
                        // This relative path becomes the parent meta's path; only the per-ruleset
                        // files are actually written to disk by this method.
                        String ruleSetsMetaPath = EIMetaDataConstants.EI_V1_META_DATA_PATH + "rulesets-meta.json";
                        // The "rulesets_meta" parent groups one child per ruleset and sits under
                        // "ei_meta_data", as the other meta entries in this class do.
                        AgentMeta ruleSetsParentMeta = AgentMetaUtil.generateParentMeta("rulesets_meta", "ei_meta_data", ruleSetsMetaPath);
                        SelectQuery rulesetsQuery = getRuleSetsMetaQuery(customerId);
                        try {
                            // Each row is one ruleset of this customer joined with its RuleSetMeta
                            // row; a customer with no rulesets leaves the parent without children.
                            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(rulesetsQuery);
                            EA_LOGGER.log(Level.INFO, "Rulesets DO fetched successfully");
                            while (dataSet.next()) {
                                Long rulesetId = (Long) dataSet.getValue("RULESET_ID");
                                // The client data dir prefixes only the physical write path; the
                                // meta entry keeps the relative rulesetPath. Example: ruleset id
                                // 42 gives rulesetPath = EI_V1_META_DATA_PATH + "rulesets/42.json"
                                // on a '/' file system.
                                String cdPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator;
                                String rulesetPath = EIMetaDataConstants.EI_V1_META_DATA_PATH + "rulesets" + File.separator + rulesetId.toString() + ".json";

                                //Generating/Updating the rulesets json file for that id
                                generateRuleSetJsonForCustomer(rulesetId, customerId, cdPath+rulesetPath);

                                //Generating a child meta and adding it to the agent meta table
                                AgentMeta ruleSetMeta = AgentMetaUtil.generateChildMetaWithoutCustomMeta("rulesets_" + rulesetId.toString(), "rulesets_meta", rulesetPath);
                                // The agent meta table is updated in both modes; only how the
                                // child is linked differs below.
                                agentMetaUtil.addOrUpdateAgentMetaTable(ruleSetMeta);
                                // Normal mode collects children under the parent, while
                                // regeneration mode pushes each child through metaReGenerationFlow
                                // and never touches the parent.
                                if (!isReGenerateMeta) {
                                    agentMetaUtil.addChildMetaToParentMeta(ruleSetsParentMeta, ruleSetMeta);
                                } else {
                                    agentMetaUtil.metaReGenerationFlow(ruleSetMeta);
                                }
                            }
                            // The parent joins the root only after every ruleset child has been
                            // added, and only outside regeneration.
                            if (!isReGenerateMeta) {
                                agentMetaUtil.addChildMetaToParentMeta(rootAgentMeta, ruleSetsParentMeta);
                            }
                        } catch (Exception e) {
                            // Covers query failures and any per-ruleset failure; processing stops
                            // but perform still returns rootAgentMeta.
                            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while executing rule param templates query: ", e);
                        }
                    } catch (Exception exception) {
                        String exceptionStr = "Exception while generating rulesets meta for customer: " + customerId;
                        EXCEPTION_LOGGER.log(Level.WARNING, exceptionStr, exception);
                    }
                    return rootAgentMeta;
                }
            };
            //Executing the perform method in fair lock framework
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in generateRuleSetsMeta", ex);
        }
        return rootAgentMeta;
    }

    /**
     * Selects the customer's rulesets joined to RuleSetMeta, returning RULESET_ID, RULESET_NAME
     * and MODIFIED_TIME; only RULESET_ID is read by the caller.
     */
    private SelectQuery getRuleSetsMetaQuery(Long customerId) throws SyMException {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleSet"));
            Join rulesetMetaTableJoin = new Join("RuleSet", "RuleSetMeta", new String[]{"RULESET_ID"}, new String[]{"RULESET_ID"}, 2);
            selectQuery.addJoin(rulesetMetaTableJoin);

            // Limits the rows to rulesets whose CUSTOMER_ID matches the given customer.
            Criteria customerIdCriteria = new Criteria(Column.getColumn("RuleSet", "CUSTOMER_ID"), customerId, 0);

            selectQuery.setCriteria(customerIdCriteria);
            selectQuery.addSelectColumn(new Column("RuleSet", "RULESET_ID"));
            selectQuery.addSelectColumn(new Column("RuleSet", "RULESET_NAME"));
            selectQuery.addSelectColumn(new Column("RuleSetMeta", "MODIFIED_TIME"));
            selectQuery.addSelectColumn(new Column("RuleSetMeta", "RULESET_ID"));
            return selectQuery;
        } catch (Exception e) {
            String exceptionStr = "Caught exception while regenerating rule sets meta for customerId: " + customerId;
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionStr, e);
            // Any failure while building the query is logged and rethrown as SyMException with
            // code 1001, keeping the original cause.
            throw new SyMException(1001, e.getMessage(), e.fillInStackTrace());
        }
    }


    /**
     * This method generates the JSON file for corresponding rule set id and customer id.
     */
    private void generateRuleSetJsonForCustomer(Long rulesetId, Long customerId, String rulesetJsonPath) throws SyMException {
        try {
            // Filled row by row; if the rules query fails partway, the rules already added are
            // still written.
            JSONArray rulesArray = new JSONArray();
            //Query for fetching the enabled rules for the ruleset
            SelectQuery rulesQuery = getEnabledRulesQuery(rulesetId, customerId);
            try {
                DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(rulesQuery);
                EA_LOGGER.log(Level.INFO, "Enabled Rules Query fetched successfully");
                while (dataSet.next()) {
                    JSONObject ruleJson = new JSONObject();
                    JSONObject ruleParamObj = new JSONObject();
                    Long ruleId = (Long) dataSet.getValue("RULE_ID");
                    String ruleName = (String) dataSet.getValue("RULE_DISPLAY_NAME");
                    Long ruleTemplateId = (Long) dataSet.getValue("RULE_TEMPLATE_ID");
                    Long emitterPolicyId = (Long) dataSet.getValue("EMITTER_POLICY_ID");
                    String templateName = (String) dataSet.getValue("TEMPLATE_NAME");
                    // VERSION is read through String.valueOf so a numeric or a string column value
                    // both parse; a value that is not a number throws and ends the rules loop in
                    // the catch below.
                    Long ruleTemplateVersion = Long.parseLong(String.valueOf(dataSet.getValue("VERSION")));

                    //Query for fetching the rule configuration of the enabled rule in the rule set
                    SelectQuery ruleParamsQuery =  getEnabledRuleParamsQuery(rulesetId, ruleId, customerId);
                    try{
                        DMDataSetWrapper ruleParamsDataset =  DMDataSetWrapper.executeQuery(ruleParamsQuery);
                        while(ruleParamsDataset.next()){
                            JSONObject jsonObject = null;
                            // The Long version is unboxed for the comparison, so this is a numeric
                            // test against 2. The alert mapping is loaded again for every param
                            // row.
                            if (ruleTemplateVersion == 2) { // JSON Param conversion required for v2 templates
                                jsonObject = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(templateName)).getJSONObject("alert_configuration");
                            }
                            String ruleParamKey = (String) ruleParamsDataset.getValue("RULE_PARAM_KEY");
                            String paramValue = (String) ruleParamsDataset.getValue("VALUE");
                            // Conversion happens only when the template's alert_configuration has
                            // an entry for this key; other keys keep their stored string. The
                            // value is parsed as a long, converted from source_unit to
                            // destination_unit in the named Measurement category, and stored back
                            // as a string.
                            if (ruleTemplateVersion == 2 && (jsonObject != null) && jsonObject.has(ruleParamKey)) {
                                JSONObject conversionJSON = jsonObject.getJSONObject(ruleParamKey);
                                String category = conversionJSON.getString("unit_category");
                                String sourceUnit = conversionJSON.getString("source_unit");
                                String destinationUnit = conversionJSON.getString("destination_unit");
                                paramValue = String.valueOf(Measurement.getCategory(category).convert(Long.valueOf(Long.parseLong(paramValue)), sourceUnit, destinationUnit));
                            }
                            // Keys become placeholders, e.g. key "threshold" with value "5" is
                            // stored as "${threshold}": "5".
                            ruleParamObj.put("$" + "{" + ruleParamKey + "}", paramValue);
                        }
                    } catch (Exception e){
                        // A failed params query or a value that is not a number stops adding
                        // params for this rule only. The rule is still added below with the params
                        // gathered so far.
                        EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while executing rule params query: ", e);
                    }

                    // Only the "app-crash" template gets the extra excluded-apps placeholder,
                    // built from a server property rather than from RuleParam rows.
                    if(templateName.equals("app-crash")) {
                        String value = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("insight.appcrash.excluded_apps");
                        JSONArray jsonArray = new JSONArray();
                        // The non-empty branch reads the property a second time and splits it on
                        // commas without trimming, so "a.exe, b.exe" yields "#{ b.exe}" for the
                        // second entry.
                        if(!value.equals("")) {
                            String[] excludedApps = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("insight.appcrash.excluded_apps").split(",");
                            StringBuilder resultBuilder = new StringBuilder("[");
                            for (int i = 0; i < excludedApps.length; i++) {
                                if (i > 0) {
                                    resultBuilder.append(",");
                                }
                                // Each entry is wrapped as backslash, quote, #{name}, backslash,
                                // quote. Example: "a.exe,b.exe" builds the literal text
                                // [\"#{a.exe}\",\"#{b.exe}\"], which is stored as a string, not as
                                // a JSON array.
                                resultBuilder.append("\\\""+"#" + "{").append(excludedApps[i]).append("}\\\"");
                            }
                            resultBuilder.append("]");
                            ruleParamObj.put("$" + "{" + "insight.appcrash.excluded_apps" + "}", resultBuilder.toString());
                        }
                        else
                            ruleParamObj.put("$" + "{" + "insight.appcrash.excluded_apps" + "}", "[]");
                    }
                    ruleJson.put("rule_id", ruleId.toString());
                    // The display name is used as the I18N message key, so the rule_name written
                    // is the localized text.
                    ruleJson.put("rule_name", I18N.getMsg(ruleName, new Object[0]));
                    ruleJson.put("template_name", templateName);
                    ruleJson.put("rule_template_id", ruleTemplateId.toString());
                    // Ids are written as strings here, unlike the numeric ids in the addon
                    // resources file.
                    ruleJson.put("emitter_policy_id", emitterPolicyId.toString());
                    ruleJson.put("rule_params", ruleParamObj);
                    rulesArray.put(ruleJson);
                }
            } catch (Exception e){
                // A failure here, including one while reading a rule row, ends the loop; the file
                // is still written with the rules collected so far.
                EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while executing rule set query: ", e);
            }

            JSONObject wrapperJson = new JSONObject();
            wrapperJson.put("rules", rulesArray);
            // getBytes uses the platform default charset.
            ApiFactoryProvider.getFileAccessAPI().writeFile(rulesetJsonPath, wrapperJson.toString().getBytes());
            EA_LOGGER.log(Level.INFO, "Rulesets JSON created/updated successfully");
        } catch (Exception e) {
            String exceptionStr = "Caught exception while regenerating rule sets meta for rulesetId: " + rulesetId;
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionStr, e);
            throw new SyMException(1001, e.getMessage(), e.fillInStackTrace());
        }
    }

    /**
     * Returns the ruleset's rules whose STATUS is true and whose ruleset belongs to the customer,
     * with each rule's display name from RuleMeta and its template name and version from
     * RuleTemplate.
     */
    private SelectQuery getEnabledRulesQuery(Long rulesetId, Long customerId) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleSet"));
            Join ruleTableJoin = new Join("RuleSet", "Rule", new String[]{"RULESET_ID"}, new String[]{"RULESET_ID"}, 2);
            Join ruleMetaTableJoin = new Join("Rule", "RuleMeta", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 2);
            Join ruleTemplateTableJoin = new Join("Rule", "RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, 2);
            selectQuery.addJoin(ruleTableJoin);
            selectQuery.addJoin(ruleMetaTableJoin);
            selectQuery.addJoin(ruleTemplateTableJoin);

            Criteria rulesetCriteria = new Criteria(Column.getColumn("RuleSet", "RULESET_ID"), rulesetId, 0);
            Criteria ruleEnabledCriteria =  new Criteria(Column.getColumn("Rule", "STATUS"), Boolean.TRUE, 0);
            Criteria customerIdCriteria = new Criteria(Column.getColumn("RuleSet", "CUSTOMER_ID"), customerId, 0);

            // All three conditions must hold, so a ruleset id belonging to another customer yields
            // no rows.
            selectQuery.setCriteria(rulesetCriteria.and(ruleEnabledCriteria).and(customerIdCriteria));
            selectQuery.addSelectColumn(Column.getColumn("Rule", "RULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RuleMeta", "RULE_DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Rule", "RULE_TEMPLATE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Rule", "EMITTER_POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "VERSION"));
            return selectQuery;
        } catch (Exception e) {
            String exceptionStr = "Caught exception while getting select query for ruleset id: " + rulesetId;
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionStr, e);
            throw new SyMException(1001, e.getMessage(), e.fillInStackTrace());
        }
    }

    /**
     * Returns RULE_PARAM_KEY from RuleParamTemplate and VALUE from RuleParam for one rule, reached
     * through RuleSet, Rule and RuleParam. The ruleset, status and customer filters repeat those
     * of the rules query.
     */
    private SelectQuery getEnabledRuleParamsQuery(Long rulesetId, Long ruleId, Long customerId) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleSet"));
            Join ruleTableJoin = new Join("RuleSet", "Rule", new String[]{"RULESET_ID"}, new String[]{"RULESET_ID"}, 2);
            Join ruleParamTableJoin = new Join("Rule", "RuleParam", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 2);
            Join ruleParamTemplateTableJoin = new Join("RuleParam", "RuleParamTemplate", new String[]{"RULE_PARAM_TEMPLATE_ID"}, new String[]{"RULE_PARAM_TEMPLATE_ID"}, 2);
            selectQuery.addJoin(ruleTableJoin);
            selectQuery.addJoin(ruleParamTableJoin);
            selectQuery.addJoin(ruleParamTemplateTableJoin);

            Criteria rulesetCriteria = new Criteria(Column.getColumn("RuleSet", "RULESET_ID"), rulesetId, 0);
            Criteria ruleEnabledCriteria =  new Criteria(Column.getColumn("Rule", "STATUS"), Boolean.TRUE, 0);
            Criteria ruleIdCriteria = new Criteria(Column.getColumn("Rule", "RULE_ID"), ruleId, 0);
            Criteria customerIdCriteria = new Criteria(Column.getColumn("RuleSet", "CUSTOMER_ID"), customerId, 0);

            // The ruleId condition narrows the rows to one rule; the other conditions make the
            // result empty if that rule is disabled or is not in this customer's ruleset.
            selectQuery.setCriteria(rulesetCriteria.and(ruleIdCriteria).and(ruleEnabledCriteria).and(customerIdCriteria));
            selectQuery.addSelectColumn(Column.getColumn("RuleParamTemplate", "RULE_PARAM_KEY"));
            selectQuery.addSelectColumn(Column.getColumn("RuleParam", "VALUE"));
            return selectQuery;
        } catch (Exception e) {
            String exceptionStr = "Caught exception while getting select query for ruleset id: " + rulesetId;
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionStr, e);
            throw new SyMException(1001, e.getMessage(), e.fillInStackTrace());
        }
    }


    /**
     * This method generates JSON file for rule templates and its properties
     */
    public AgentMeta generateRuleTemplatesMeta(AgentMeta rootAgentMeta, boolean isReGenerate) throws Exception {
        try {
            FairLockImpAPI fairLockImpAPI = new FairLockImpAPI() {
                @Override
                public Object perform(Object object) {
                    try {
                        AgentMetaUtil agentMetaUtil = AgentMetaUtil.getInstance();
                        // Absolute write path; the meta entry created later uses the relative path
                        // for the same file.
                        String ruleTemplatesJsonPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + EIMetaDataConstants.EI_V1_META_DATA_PATH + "rule-templates.json";

                        JSONObject ruleTemplatesJson = new JSONObject();
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleTemplate"));
                        Join ruleTemplateMetaTableJoin = new Join("RuleTemplate", "RuleTemplateMeta", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, 2);
                        selectQuery.addJoin(ruleTemplateMetaTableJoin);
                        selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "RULE_TEMPLATE_ID"));
                        selectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"));
                        selectQuery.addSelectColumn(Column.getColumn("RuleTemplateMeta", "RULE_TEMPLATE_TYPE"));
                        try {
                            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
                            EA_LOGGER.log(Level.INFO, "Rule Templates DO fetched successfully");
                            while (dataSet.next()) {
                                Long templateId = (Long) dataSet.getValue("RULE_TEMPLATE_ID");
                                String templateName = (String) dataSet.getValue("TEMPLATE_NAME");
                                // RULE_TEMPLATE_TYPE is cast to Integer and written as a number.
                                Integer templateType = (Integer) dataSet.getValue("RULE_TEMPLATE_TYPE");

                                // The file name comes from TEMPLATE_NAME, e.g. "app-crash" reads
                                // rule-templates/app-crash.json under conf/EndpointIntelligence.
                                String templateFilePath = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "EndpointIntelligence" + File.separator + "rule-templates" + File.separator + templateName + ".json";
                                // Fields from the template file come first; template_name and
                                // rule_template_type are then set on top, replacing any keys of
                                // the same name in the file.
                                JSONObject templateJson = JsonUtils.loadJsonFile(new File(templateFilePath));
                                templateJson.put("template_name", templateName);
                                templateJson.put("rule_template_type", templateType);

                                ruleTemplatesJson.put(templateId.toString(), templateJson);
                            }
                        } catch (Exception exception) {
                            // An exception in the loop stops it, and templates added before it are
                            // still written.
                            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while executing rule param templates query: ", exception);
                        }
                        // The file is written even when the query failed, in which case
                        // rule_templates is an empty object.
                        JSONObject wrapperJson = new JSONObject();
                        wrapperJson.put("rule_templates", ruleTemplatesJson);
                        ApiFactoryProvider.getFileAccessAPI().writeFile(ruleTemplatesJsonPath, wrapperJson.toString().getBytes());
                        EA_LOGGER.log(Level.INFO, "Rule Templates JSON created/updated successfully");

                        String ruleTemplatesPath = EIMetaDataConstants.EI_V1_META_DATA_PATH + "rule-templates.json";
                        AgentMeta ruleTemplateMeta = AgentMetaUtil.generateChildMetaWithoutCustomMeta("rule_templates", "ei_meta_data", ruleTemplatesPath);
                        agentMetaUtil.addOrUpdateAgentMetaTable(ruleTemplateMeta);
                        // Regeneration sends the meta through metaReGenerationFlow; otherwise it
                        // becomes a direct child of the root.
                        if (isReGenerate) {
                            agentMetaUtil.metaReGenerationFlow(ruleTemplateMeta);
                        } else {
                            agentMetaUtil.addChildMetaToParentMeta(rootAgentMeta, ruleTemplateMeta);
                        }
                    } catch (Exception exception) {
                        // The customer id is looked up here only to build the error message.
                        String exceptionStr = "Exception while generating rule templates meta for customer: " + CustomerInfoUtil.getInstance().getCustomerId();
                        EXCEPTION_LOGGER.log(Level.SEVERE, exceptionStr, exception);
                    }
                    return rootAgentMeta;
                }
            };
            //Executing the perform method in fair lock framework
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in generateRuleTemplatesMeta", ex);
        }
        return rootAgentMeta;
    }


    /**
     * This method generates json file for emitter policies
     */
    public AgentMeta generateEmitterPoliciesJson(AgentMeta rootAgentMeta, boolean isReGenerate) {
        try {
            FairLockImpAPI fairLockImpAPI = new FairLockImpAPI() {
                @Override
                public Object perform(Object object) {
                    try {
                        AgentMetaUtil agentMetaUtil = AgentMetaUtil.getInstance();
                        String emitterPoliciesJsonPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + EIMetaDataConstants.EI_V1_META_DATA_PATH + "emitter-policies.json";
                        JSONObject emitterPoliciesJson = new JSONObject();
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EmitterPolicy"));
                        // Selecting "*" loads every column of EmitterPolicy; only the id,
                        // POLICY_NAME and INTERVAL are used.
                        selectQuery.addSelectColumn(Column.getColumn("EmitterPolicy", "*"));
                        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                        EA_LOGGER.log(Level.INFO, "Emitter Policies DO fetched successfully");
                        if (dataObject != null && !dataObject.isEmpty()) {
                            Iterator iterator = dataObject.getRows("EmitterPolicy");
                            while (iterator.hasNext()) {
                                Row row = (Row) iterator.next();
                                Long policyId = (Long) row.get("EMITTER_POLICY_ID");
                                String policyName = (String) row.get("POLICY_NAME");
                                // INTERVAL is cast to Integer and written as a number.
                                Integer interval = (Integer) row.get("INTERVAL");
                                JSONObject emitterPolicy = new JSONObject();
                                emitterPolicy.put("policy_name", policyName);
                                emitterPolicy.put("interval", interval);
                                // Entries are keyed by the policy id as a string, so a repeated id
                                // keeps only the last row.
                                emitterPoliciesJson.put(policyId.toString(), emitterPolicy);
                            }
                        }
                        JSONObject wrapperJson = new JSONObject();
                        wrapperJson.put("emitter_policies", emitterPoliciesJson);
                        ApiFactoryProvider.getFileAccessAPI().writeFile(emitterPoliciesJsonPath, wrapperJson.toString().getBytes());
                        EA_LOGGER.log(Level.INFO, "Emitter Policies JSON created/updated successfully");
                        String emitterPolicyPath = EIMetaDataConstants.EI_V1_META_DATA_PATH + "emitter-policies.json";
                        AgentMeta emitterPolicyMeta = AgentMetaUtil.generateChildMetaWithoutCustomMeta("emitter_policies", "ei_meta_data", emitterPolicyPath);
                        agentMetaUtil.addOrUpdateAgentMetaTable(emitterPolicyMeta);
                        if (isReGenerate) {
                            // Same linking rule as the other meta files: regeneration flow, or
                            // direct child of the root.
                            agentMetaUtil.metaReGenerationFlow(emitterPolicyMeta);
                        } else {
                            agentMetaUtil.addChildMetaToParentMeta(rootAgentMeta, emitterPolicyMeta);
                        }
                    } catch (Exception exception) {
                        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                        String exceptionStr = "Exception while generating emitter policies for customer: " + customerId;
                        EXCEPTION_LOGGER.log(Level.SEVERE, exceptionStr, exception);
                    }
                    return rootAgentMeta;
                }
            };
            //Executing the perform method in fair lock framework
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in generateEmitterPoliciesJson", ex);
        }
        return rootAgentMeta;
    }

    /**
     * This method generates the json file for agent configuration
     */
    public AgentMeta generateAgentConfigJson(AgentMeta rootAgentMeta, boolean isReGenerate) {
        try {
            // Captured before locking and used both for loading the config rows and in the error
            // message.
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            FairLockImpAPI fairLockImpAPI = new FairLockImpAPI() {
                @Override
                public Object perform(Object object) {
                    try {
                        AgentMetaUtil agentMetaUtil = AgentMetaUtil.getInstance();
                        String agentConfigJsonPath = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + EIMetaDataConstants.EI_V1_META_DATA_PATH + "agent-config.json";
                        JSONObject agentConfigJson = new JSONObject();
                        // All EIAgentConfig rows are loaded once and then filtered in memory per
                        // config type.
                        DataObject dataObject = getAgentConfigDO(customerId);
                        EA_LOGGER.log(Level.INFO, "Agent Config DO fetched successfully");
                        // When no config rows exist, the written file is just {} with none of the
                        // four type keys.
                        if (dataObject != null && !dataObject.isEmpty()) {
                            // CONFIG_TYPE 0 to 3 map to common, collector, emitter and
                            // rate_limiting; other types, such as 4 read by
                            // generateEADSComponentMeta, are left out.
                            for (int configType = 0; configType <= 3; configType++) {
                                String configTypeStr = "common";
                                if (configType == 1) {
                                    configTypeStr = "collector";
                                } else if (configType == 2) {
                                    configTypeStr = "emitter";
                                } else if (configType == 3) {
                                    configTypeStr = "rate_limiting";
                                }
                                Criteria configTypeCriteria = new Criteria(Column.getColumn("EIAgentConfig", "CONFIG_TYPE"), configType, 0);
                                // getDataObject filters the loaded rows by CONFIG_TYPE without a
                                // new database query.
                                DataObject filteredConfigDO = dataObject.getDataObject("EIAgentConfig", configTypeCriteria);
                                JSONObject configMap = new JSONObject();
                                if (filteredConfigDO != null && !filteredConfigDO.isEmpty()) {
                                    Iterator iterator = filteredConfigDO.getRows("EIAgentConfig");
                                    while (iterator.hasNext()) {
                                        Row configRow = (Row) iterator.next();
                                        String configKey = (String) configRow.get("PARAM_NAME");
                                        String configValue = (String) configRow.get("PARAM_VALUE");
                                        // Values stay strings; a PARAM_NAME repeated within one
                                        // type keeps the last row's value.
                                        configMap.put(configKey, configValue);
                                    }
                                }
                                // Each of the four keys is written even when its type has no rows,
                                // as an empty object.
                                agentConfigJson.put(configTypeStr, configMap);
                            }
                        }
                        ApiFactoryProvider.getFileAccessAPI().writeFile(agentConfigJsonPath, agentConfigJson.toString().getBytes());
                        EA_LOGGER.log(Level.INFO, "Agent Config JSON created/updated successfully");
                        String agentConfigPath = EIMetaDataConstants.EI_V1_META_DATA_PATH + "agent-config.json";
                        AgentMeta agentConfigMeta = AgentMetaUtil.generateChildMetaWithoutCustomMeta("agent_config", "ei_meta_data", agentConfigPath);
                        agentMetaUtil.addOrUpdateAgentMetaTable(agentConfigMeta);
                        if (isReGenerate) {
                            agentMetaUtil.metaReGenerationFlow(agentConfigMeta);
                        } else {
                            agentMetaUtil.addChildMetaToParentMeta(rootAgentMeta, agentConfigMeta);
                        }
                    } catch (Exception exception) {
                        String exceptionStr = "Exception while generating agent config for customer: " + customerId;
                        EXCEPTION_LOGGER.log(Level.SEVERE, exceptionStr, exception);
                    }
                    return rootAgentMeta;
                }
            };
            //Executing the perform method in fair lock framework
            FairLockInvocationHandler.execute(this, fairLockImpAPI);
        } catch (Exception ex) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in generateAgentConfigJson", ex);
        }
        return rootAgentMeta;
    }

    /**
     * This method generates the json file for EADS Component Info and Config
     */
    public synchronized void generateEADSComponentMeta(boolean addon_status) throws Exception {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            // Runs before the EAComponentInfo query below, and its failure skips writing the file.
            new DataSpaceUtil().populateEADSComponentInfo();
            String eaDSComponentMetaJsonPath = DCMetaDataUtil.getInstance().getClientDataDir(customerId)
                    + File.separator + "intelligence" + File.separator + "ds" + File.separator + "eads-component-meta.json";
            JSONObject eaDsComponentJson = new JSONObject();
            eaDsComponentJson.put("addon_status",addon_status);
            if(addon_status) {
                DataObject dataObject = getAgentConfigDO(customerId);
                EA_LOGGER.log(Level.INFO, "Agent Config DO fetched successfully");

                // Type 4 rows hold the component settings; only component_timeout and
                // component_db_size are read, and other names are skipped.
                Criteria configTypeCriteria = new Criteria(Column.getColumn("EIAgentConfig", "CONFIG_TYPE"), 4, 0);
                DataObject filteredConfigDO = dataObject.getDataObject("EIAgentConfig", configTypeCriteria);
                JSONObject componentConfJson = new JSONObject();
                if (filteredConfigDO != null && !filteredConfigDO.isEmpty()) {
                    Iterator iterator = filteredConfigDO.getRows("EIAgentConfig");
                    while (iterator.hasNext()) {
                        Row configRow = (Row) iterator.next();
                        if (configRow.get("PARAM_NAME").equals("component_timeout")) {
                            // The stored string is parsed as an int; a value that is not a number
                            // throws to the outer catch and no file is written.
                            componentConfJson.put("component_timeout", Integer.parseInt((String) configRow.get("PARAM_VALUE")));
                        } else if (configRow.get("PARAM_NAME").equals("component_db_size")) {
                            componentConfJson.put("component_db_size", Integer.parseInt((String) configRow.get("PARAM_VALUE")));
                        }
                    }
                }

                JSONObject componentInfoJson = new JSONObject();
                // The executable name and the relative component_url below are fixed; version,
                // checksum and CDN URL come from the database.
                componentInfoJson.put("component_exe","ECDSEAWorker.exe");

                SelectQuery versionQuery = new SelectQueryImpl(Table.getTable("EAComponentInfo"));
                versionQuery.addSelectColumn(new Column("EAComponentInfo", "DS_COMPONENT_VERSION"));
                versionQuery.addSelectColumn(new Column("EAComponentInfo", "DS_COMPONENT_CHECKSUM"));
                versionQuery.addSelectColumn(new Column("EAComponentInfo", "DS_COMPONENT_CDN_URL"));
                versionQuery.addSelectColumn(new Column("EAComponentInfo", "EA_COMPONENT_INFO_ID"));
                DataObject componentVersionDO = SyMUtil.getPersistence().get(versionQuery);
                if (componentVersionDO != null && !componentVersionDO.isEmpty()) {
                    // Every row overwrites the same keys, so with several EAComponentInfo rows the
                    // last one read wins. With no rows, component_meta holds only component_exe.
                    Iterator iterator = componentVersionDO.getRows("EAComponentInfo");
                    while (iterator.hasNext()) {
                        Row configRow = (Row) iterator.next();
                        componentInfoJson.put("component_version", (String) configRow.get("DS_COMPONENT_VERSION"));
                        componentInfoJson.put("component_checksum", (String) configRow.get("DS_COMPONENT_CHECKSUM"));
                        componentInfoJson.put("component_url", "\\agent\\32bit\\ECDSEISetup.zip");
                        componentInfoJson.put("component_cdn_url", (String) configRow.get("DS_COMPONENT_CDN_URL"));
                    }
                }
                eaDsComponentJson.put("component_meta", componentInfoJson);
                eaDsComponentJson.put("component_conf", componentConfJson);
            }
            ApiFactoryProvider.getFileAccessAPI().writeFile(eaDSComponentMetaJsonPath, eaDsComponentJson.toString().getBytes());
            EA_LOGGER.log(Level.INFO, "EA DS Component JSON created/updated successfully");
        } catch (Exception exception) {
            String exceptionStr = "Exception while generating EA DS Component for customer: " + customerId;
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionStr, exception);
        }
    }

    /**
     * This method fetches the DO containing the agent configuration params.
     */
    private DataObject getAgentConfigDO(Long customerId) throws SyMException {
        DataObject dataObject = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIAgentConfig"));
            selectQuery.addSelectColumn(Column.getColumn("EIAgentConfig", "*"));
            dataObject = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            String exceptionStr = "Caught exception while retrieving agent config data for customer: " + customerId;
            EXCEPTION_LOGGER.log(Level.SEVERE, exceptionStr, e);
            throw new SyMException(1001, e.getMessage(), e.fillInStackTrace());
        }
        return dataObject;
    }

    /**
     * Addon status 2 writes the selected resource ids; any other status writes an empty {}. Either
     * way the file is rewritten and customer metadata regenerated, and errors are only logged.
     */
    public void generateAddonResourcesMeta(Long customerId, int addonStatus) {
        try {
            JSONObject addonResourcesJson = new JSONObject();
            // Status 2: addon enabled for selected resources only
            if (addonStatus == 2) {
                addonResourcesJson = getSelectedResourcesMeta(customerId);
            } else {
                EA_LOGGER.log(Level.INFO, "Generating empty addon resources meta file as the addon status is {0}", addonStatus);
            }
            // The private overload is always reached with a non-null object, at worst the empty
            // one created above.
            generateAddonResourcesMeta(addonResourcesJson, customerId);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while generating addon resources meta: ", e);
        }
    }

    /**
     * Writes the customer's intelligence/ei-addon-resources.json, then regenerates customer
     * metadata under "EI-Addon-Resources" only if the file exists afterwards.
     */
    private void generateAddonResourcesMeta(JSONObject addonResourcesJson, Long customerId) throws Exception {
        String addonResourcesPath = DCMetaDataUtil.getInstance().getClientDataDir(customerId) + File.separator + "intelligence" + File.separator + "ei-addon-resources.json";
        ApiFactoryProvider.getFileAccessAPI().writeFile(addonResourcesPath, addonResourcesJson.toString().getBytes());
        EA_LOGGER.log(Level.INFO, "ei-addon-resources.json file generated successfully");
        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(addonResourcesPath)) {
            IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().updateAndGenerateCustomerMetaData("EI-Addon-Resources", customerId);
        }
        // Logged whether or not the existence check above let the regeneration run.
        EA_LOGGER.log(Level.INFO, "customer-metadata.json file regenerated successfully");
    }

    /**
     * Produces {"0":[computer ids],"1":[group ids],"5":[group ids]}, e.g.
     * {"0":[101,102],"1":[7],"5":[]}. Ids are numbers, taken from EIEnabledResource rows of this
     * customer. Keys "1" and "5" are the GROUP_CATEGORY values matched; "0" holds computers.
     */
    private JSONObject getSelectedResourcesMeta(Long customerId) throws Exception {
        JSONObject addonResourcesJson = new JSONObject();
        JSONArray staticCGIds = new JSONArray();
        JSONArray staticUniqueCGIds = new JSONArray();
        JSONArray computerIds = new JSONArray();
        SelectQuery staticCGSelectQuery = new SelectQueryImpl(Table.getTable("EIEnabledResource"));
        Join resourceTableJoin = new Join("EIEnabledResource", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        Join customGroupTableJoin = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        // Shared by all three queries so every list is limited to this customer's resources.
        Criteria customerIdCriteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, 0);
        Criteria staticCGCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(1), 0);
        staticCGSelectQuery.addSelectColumn(Column.getColumn("EIEnabledResource", "RESOURCE_ID"));
        staticCGSelectQuery.addJoin(resourceTableJoin);
        staticCGSelectQuery.addJoin(customGroupTableJoin);
        staticCGSelectQuery.setCriteria(customerIdCriteria.and(staticCGCriteria));
        // First query: enabled resources that are custom groups with GROUP_CATEGORY 1.
        DataObject staticCGDO = SyMUtil.getPersistence().get(staticCGSelectQuery);
        if (staticCGDO != null && !staticCGDO.isEmpty()) {
            Iterator<Row> staticCGRowIterator = staticCGDO.getRows("EIEnabledResource");
            while (staticCGRowIterator.hasNext()) {
                Row staticCGRow = staticCGRowIterator.next();
                Long resourceId = (Long) staticCGRow.get("RESOURCE_ID");
                staticCGIds.put(resourceId);
            }
        }
        // Second query reuses both join objects and the customer condition, changing only the
        // category to 5.
        SelectQuery staticUniqueCGSelectQuery = new SelectQueryImpl(Table.getTable("EIEnabledResource"));
        Criteria staticUniqueCGCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(5), 0);
        staticUniqueCGSelectQuery.addSelectColumn(Column.getColumn("EIEnabledResource", "RESOURCE_ID"));
        staticUniqueCGSelectQuery.addJoin(resourceTableJoin);
        staticUniqueCGSelectQuery.addJoin(customGroupTableJoin);
        staticUniqueCGSelectQuery.setCriteria(customerIdCriteria.and(staticUniqueCGCriteria));
        DataObject staticUniqueCGDO = SyMUtil.getPersistence().get(staticUniqueCGSelectQuery);
        if (staticUniqueCGDO != null && !staticUniqueCGDO.isEmpty()) {
            Iterator<Row> staticUniqueCGRowIterator = staticUniqueCGDO.getRows("EIEnabledResource");
            while (staticUniqueCGRowIterator.hasNext()) {
                Row staticUniqueCGRow = staticUniqueCGRowIterator.next();
                Long resourceId = (Long) staticUniqueCGRow.get("RESOURCE_ID");
                staticUniqueCGIds.put(resourceId);
            }
        }
        // Third query does not join CustomGroup; it reaches Computer through ManagedComputer, so
        // only enabled resources that are managed computers can match.
        SelectQuery resourcesSelectQuery = new SelectQueryImpl(Table.getTable("EIEnabledResource"));
        Join managedResourcesJoin = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        Join computerTableJoin = new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
        // The ResourceUtil criteria on the managed and OS version filters are combined with the
        // customer condition before the query runs.
        Criteria criteria = ResourceUtil.getDCManagedCriteria();
        criteria = criteria.and(ResourceUtil.getApplicableOSVersionCriteria());
        criteria = criteria.and(customerIdCriteria);
        resourcesSelectQuery.addSelectColumn(Column.getColumn("EIEnabledResource", "RESOURCE_ID"));
        resourcesSelectQuery.addJoin(resourceTableJoin);
        resourcesSelectQuery.addJoin(managedResourcesJoin);
        resourcesSelectQuery.addJoin(computerTableJoin);
        resourcesSelectQuery.setCriteria(criteria);
        DataObject resourcesDO = SyMUtil.getPersistence().get(resourcesSelectQuery);
        if (resourcesDO != null && !resourcesDO.isEmpty()) {
            Iterator<Row> resourcesRowIterator = resourcesDO.getRows("EIEnabledResource");
            while (resourcesRowIterator.hasNext()) {
                Row resourceRow = resourcesRowIterator.next();
                Long resourceId = (Long) resourceRow.get("RESOURCE_ID");
                computerIds.put(resourceId);
            }
        }
        // An empty result for any query still gives its key an empty array.
        addonResourcesJson.put("0", computerIds);
        addonResourcesJson.put(String.valueOf(1), staticCGIds);
        addonResourcesJson.put(String.valueOf(5), staticUniqueCGIds);
        return addonResourcesJson;
    }
}
