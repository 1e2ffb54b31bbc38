/*
 * Static helpers for the rule engine. One method saves newly fetched warranty and shipping dates
 * for a set of resources. It then runs incident generation and scoring for each enabled rule
 * template. The other methods run persistence queries that read rule parameters, an insight's
 * parameter map, and an enabled rule's template id or template version. The handlers and ScoreUtil
 * read the EIDeviceExtn rows that were just added, so they run only after that add succeeds.
 * Lookups report failure by logging and returning null or -1, except getRuleParam, which throws to
 * its caller.
 */
package com.me.intelligence.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.ruletemplate.incident.handlers.DeviceAgeIncidentHandler;
import com.me.intelligence.core.ruletemplate.incident.handlers.WarrantyIncidentHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleUtil
{
    /**
     * Failures go to the exception logger at WARNING or SEVERE. The scheduler logger only marks
     * the start and end of each template's incident and score phases.
     */
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    private static final Logger SCHEDULER_LOGGER = Logger.getLogger("EASchedulerLogger");

    /**
     * Does nothing when enabledRulesDO is null or has no rows. Otherwise it builds one
     * EIDeviceExtn row per resource returned by the inventory fetch and adds them all in one call.
     * Then, for each RuleTemplate row, it runs the matching incident handler followed by the
     * matching score calculation. Any exception, including one from the add or a handler, is
     * logged and ends the whole run, so templates after a failing one are not processed.
     */
    public static void getInvDetailsAndCalculateIncident(final List resourceIdList, final DataObject enabledRulesDO)
    {
        try
        {
            if (enabledRulesDO != null && !enabledRulesDO.isEmpty())
            {
                final DataObject invDataDO = SyMUtil.getPersistence().constructDataObject();
                // The map is keyed by resource id as a String, and each value is a HashMap read
                // for its expDate and shippingDate keys. Only resources present in this map get
                // rows, whatever resourceIdList contained.
                final Map responseMap = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchResourceInventoryData(resourceIdList);
                final Iterator<String> mapIterator = responseMap.keySet().iterator();
                while (mapIterator.hasNext())
                {
                    final String resourceId = mapIterator.next();
                    final HashMap resourceDetails = (HashMap) responseMap.get(resourceId);
                    Long resourceWarranty = 0L;
                    Long shippingDate = 0L;
                    // Both values start at 0. If expDate cannot be parsed, shippingDate is never
                    // read and both stay 0. If only shippingDate fails, the warranty value is kept
                    // and shipping stays 0. A missing key throws on toString and takes the same
                    // path, and in every case the row below is still written.
                    try
                    {
                        resourceWarranty = Long.parseLong(resourceDetails.get("expDate").toString());
                        shippingDate = Long.parseLong(resourceDetails.get("shippingDate").toString());
                    }
                    catch (final Exception e)
                    {
                        EXCEPTION_LOGGER.log(Level.WARNING, "Exception in parsing fetched inv data:", e);
                    }
                    if (resourceWarranty != null && shippingDate != null)
                    {
                        final Row invDataRow = new Row("EIDeviceExtn");
                        invDataRow.set("RESOURCE_ID", resourceId);
                        // Each row gets its own epoch-millisecond timestamp, taken as that row is
                        // built.
                        invDataRow.set("COLLECTED_TIME", System.currentTimeMillis());
                        invDataRow.set("WARRANTY_EXPIRY_DATE", resourceWarranty);
                        invDataRow.set("SHIPPING_DATE", shippingDate);
                        invDataDO.addRow(invDataRow);
                    }
                }
                // With no inventory rows, nothing is saved and no handler or score runs, even when
                // rules are enabled.
                if (!invDataDO.isEmpty())
                {
                    // The add has to come before the loop, because the handlers below are given
                    // the DataObject it returns rather than the one built above.
                    final DataObject invDataAddedDO = SyMUtil.getPersistence().add(invDataDO);
                    final Iterator enabledRulesIterator = enabledRulesDO.getRows("RuleTemplate");
                    while (enabledRulesIterator.hasNext())
                    {
                        final Row enableRuleTemplate = (Row) enabledRulesIterator.next();
                        final String ruleTemplateName = (String) enableRuleTemplate.get("TEMPLATE_NAME");
                        final Long ruleTemplateId = (Long) enableRuleTemplate.get("RULE_TEMPLATE_ID");
                        // TEMPLATE_NAME is compared case-sensitively, and a null name throws
                        // NullPointerException here, which stops the remaining templates. Scoring
                        // is given the full resourceIdList, not just the resources that got rows.
                        if (ruleTemplateName.equals("warranty"))
                        {
                            RuleUtil.SCHEDULER_LOGGER.log(Level.INFO, "Incident generation started for Warranty templates");
                            new WarrantyIncidentHandler().generateIncidents(invDataAddedDO, ruleTemplateId, null);
                            RuleUtil.SCHEDULER_LOGGER.log(Level.INFO, "Incident generation ended for Warranty templates");
                            RuleUtil.SCHEDULER_LOGGER.log(Level.INFO, "Warranty Score Calculation Started");
                            ScoreUtil.calculateResourceRuleScoreForDeviceWarranty(ruleTemplateId, resourceIdList);
                            RuleUtil.SCHEDULER_LOGGER.log(Level.INFO, "Warranty Score Calculation Ended");
                        }
                        else
                        {
                            if (!ruleTemplateName.equals("device-age"))
                            {
                                continue;
                            }
                            RuleUtil.SCHEDULER_LOGGER.log(Level.INFO, "Incident generation started for Device Age templates");
                            new DeviceAgeIncidentHandler().generateIncidents(invDataAddedDO, ruleTemplateId, null);
                            RuleUtil.SCHEDULER_LOGGER.log(Level.INFO, "Incident generation ended for Device Age templates");
                            RuleUtil.SCHEDULER_LOGGER.log(Level.INFO, "Device Age Score Calculation Started");
                            ScoreUtil.calculateResourceRuleScoreForDeviceAge(ruleTemplateId, resourceIdList);
                            RuleUtil.SCHEDULER_LOGGER.log(Level.INFO, "Device Age Score Calculation Ended");
                        }
                    }
                }
            }
        }
        catch (final Exception e2)
        {
            RuleUtil.EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred at getInvDetailsAndCalculateIncident ", e2);
        }
    }

    /**
     * Returns the RuleParam rows for every Rule under the given rule set, filtered on both
     * RULESET_ID and CUSTOMER_ID of RuleSet. Only RuleParam columns are selected, so the joins
     * through RuleSet and Rule serve just to apply that filter. Returns null after logging if the
     * query throws, so callers must check for null as well as for an empty result.
     */
    public static DataObject fetchRuleParamsDO(final Long ruleSetId, final Long customerId)
    {
        try
        {
            final SelectQuery ruleParamQuery = new SelectQueryImpl(Table.getTable("RuleSet"));
            final Join ruleSetTableJoin = new Join("RuleSet", "Rule", new String[] { "RULESET_ID" }, new String[] { "RULESET_ID" }, 2);
            final Join ruleParamTableJoin = new Join("Rule", "RuleParam", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2);
            ruleParamQuery.addJoin(ruleSetTableJoin);
            ruleParamQuery.addJoin(ruleParamTableJoin);
            final Criteria ruleSetIdCriteria = new Criteria(Column.getColumn("RuleSet", "RULESET_ID"), ruleSetId, 0);
            final Criteria customerIdCriteria = new Criteria(Column.getColumn("RuleSet", "CUSTOMER_ID"), customerId, 0);
            ruleParamQuery.setCriteria(ruleSetIdCriteria.and(customerIdCriteria));
            ruleParamQuery.addSelectColumn(new Column("RuleParam", "*"));
            return SyMUtil.getPersistence().get(ruleParamQuery);
        }
        catch (final Exception exception)
        {
            RuleUtil.EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred at fetchRuleParamsDO ", exception);
            return null;
        }
    }

    /**
     * Builds a map for insights selected by INSIGHT_DISPLAY_PATTERN. It holds ruleId and
     * insightId, plus one entry per joined RuleParam row, keyed by that row's
     * CUSTOMER_DISPLAY_UNIT and holding its VALUE. Query failures propagate to the caller, and
     * with no matching insight the map comes back empty.
     */
    public static HashMap getRuleParam(final String displayPattern) throws Exception
    {
        final SelectQuery ruleParamQuery = new SelectQueryImpl(Table.getTable("Insight"));
        ruleParamQuery.addJoin(new Join("Insight", "RuleParam", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
        ruleParamQuery.addSelectColumn(new Column("Insight", "INSIGHT_ID"));
        ruleParamQuery.addSelectColumn(new Column("Insight", "RULE_ID"));
        ruleParamQuery.addSelectColumn(new Column("RuleParam", "CUSTOMER_DISPLAY_UNIT"));
        ruleParamQuery.addSelectColumn(new Column("RuleParam", "VALUE"));
        ruleParamQuery.setCriteria(new Criteria(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"), displayPattern, 0));
        final DMDataSetWrapper ruleParamdDataset = DMDataSetWrapper.executeQuery(ruleParamQuery);
        final HashMap paramMap = new HashMap();
        // Each row overwrites ruleId and insightId, so when several insights match, the map keeps
        // the last row's ids while holding parameter entries from all of them. A display unit that
        // repeats across rows, or whose text is ruleId or insightId, replaces the earlier value.
        while (ruleParamdDataset.next())
        {
            paramMap.put("ruleId", ruleParamdDataset.getValue("RULE_ID"));
            paramMap.put("insightId", ruleParamdDataset.getValue("INSIGHT_ID"));
            final String displayUnit = (ruleParamdDataset.getValue("CUSTOMER_DISPLAY_UNIT") != null) ? String.valueOf(ruleParamdDataset.getValue("CUSTOMER_DISPLAY_UNIT")) : null;
            final String value = (ruleParamdDataset.getValue("VALUE") != null) ? String.valueOf(ruleParamdDataset.getValue("VALUE")) : null;
            // Rows missing either the unit or the value add no entry. The null checks use
            // String.valueOf, but the stored key and value are the raw column objects, not their
            // string forms.
            if (displayUnit != null && value != null)
            {
                paramMap.put(ruleParamdDataset.getValue("CUSTOMER_DISPLAY_UNIT"), ruleParamdDataset.getValue("VALUE"));
            }
        }
        return paramMap;
    }

    /**
     * Returns the RULE_TEMPLATE_ID of this rule only if its STATUS is true. A disabled or unknown
     * rule, or any query failure, gives -1. If several rows come back, the last one wins.
     */
    public static Long getRuleTemplateID(final Long ruleID)
    {
        Long ruleTemplateID = -1L;
        try
        {
            final SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("Rule"));
            ruleSelectQuery.addSelectColumn(Column.getColumn("Rule", "RULE_ID"));
            ruleSelectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "RULE_TEMPLATE_ID"));
            ruleSelectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"));
            final Join join = new Join("Rule", "RuleTemplate", new String[] { "RULE_TEMPLATE_ID" }, new String[] { "RULE_TEMPLATE_ID" }, 2);
            ruleSelectQuery.addJoin(join);
            final Criteria enabledRuleCriteria = new Criteria(Column.getColumn("Rule", "STATUS"), Boolean.valueOf(true), 0);
            final Criteria ruleIDCriteria = new Criteria(Column.getColumn("Rule", "RULE_ID"), ruleID, 0);
            ruleSelectQuery.setCriteria(enabledRuleCriteria.and(ruleIDCriteria));
            final DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(ruleSelectQuery);
            while (dataSet.next())
            {
                ruleTemplateID = (Long) dataSet.getValue("RULE_TEMPLATE_ID");
            }
        }
        catch (final Exception e)
        {
            RuleUtil.EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred while check shipping or warranty rule is enabled or not ", e);
        }
        return ruleTemplateID;
    }

    /**
     * Works like getRuleTemplateID but returns the joined template's VERSION. The value goes
     * through String.valueOf and Long.parseLong, so a null VERSION becomes the text "null" and
     * fails to parse. That failure is logged and leaves -1 when it comes on the first row.
     */
    public static Long getVersionId(final Long ruleID)
    {
        Long version = -1L;
        try
        {
            final SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("Rule"));
            ruleSelectQuery.addSelectColumn(Column.getColumn("Rule", "RULE_ID"));
            ruleSelectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "RULE_TEMPLATE_ID"));
            ruleSelectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "TEMPLATE_NAME"));
            ruleSelectQuery.addSelectColumn(Column.getColumn("RuleTemplate", "VERSION"));
            final Join join = new Join("Rule", "RuleTemplate", new String[] { "RULE_TEMPLATE_ID" }, new String[] { "RULE_TEMPLATE_ID" }, 2);
            ruleSelectQuery.addJoin(join);
            final Criteria enabledRuleCriteria = new Criteria(Column.getColumn("Rule", "STATUS"), Boolean.valueOf(true), 0);
            final Criteria ruleIDCriteria = new Criteria(Column.getColumn("Rule", "RULE_ID"), ruleID, 0);
            ruleSelectQuery.setCriteria(enabledRuleCriteria.and(ruleIDCriteria));
            final DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(ruleSelectQuery);
            while (dataSet.next())
            {
                version = Long.parseLong(String.valueOf(dataSet.getValue("VERSION")));
            }
        }
        catch (final Exception e)
        {
            RuleUtil.EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred while check shipping or warranty rule is enabled or not ", e);
        }
        return version;
    }
}
