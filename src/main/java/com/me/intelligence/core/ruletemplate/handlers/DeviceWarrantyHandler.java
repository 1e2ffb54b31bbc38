/*
 * Evaluates device warranty expiry data held in EIDeviceExtn, both as a per-device card and as a
 * fleet-wide insight. For one device, calculateDeviceViewLogic reads the expiry from that
 * resource's latest collected row up to the last score time. It formats display text from
 * RuleHealthMeta patterns and sets a health value against the rule's days_to_expire threshold. For
 * insights, generateInsights hands off to generateWarrantyInsight, which runs the four-argument
 * getAffectedDeviceQuery, counts devices expiring within a configured number of days, adds their
 * ids to the caller's set and records the count through InsightUtil. Both query builders
 * inner-join the derived table from queryToGetMaxTimeForResources, so each resource contributes
 * only the row at its latest qualifying collected time.
 */
package com.me.intelligence.core.ruletemplate.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.InsightUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.RuleUtil;
import com.me.intelligence.core.utils.ScoreUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class DeviceWarrantyHandler extends HandlerAPI {

    @Override
    public HashMap<String, Object> calculateDeviceViewLogic(Long ruleId, Long ruleTemplateId, DataObject allRuleHealthMetaDO, Long lastScoreGeneratedTime, Long resourceId, HashMap<String, String> rulePropMap, String deviceTemplateName) {
        HashMap<String, Object> deviceTemplateMap = new HashMap<>();
        // Stays 0 when there is no score time or no data row, and in that case no
        // secondaryRenderText is put into the result.
        int ruleHealth = 0;
        String primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.unknown");
        String secondaryRenderText = null;

        try {
            if (lastScoreGeneratedTime != null) {
                Criteria resourceIdCriteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), resourceId, 0);

                // The subquery yields each resource's MAX_COLLECTED_TIME up to
                // lastScoreGeneratedTime for this template, limited to the one resource by
                // resourceIdCriteria; joining on both columns below keeps only that latest row.
                SelectQuery subQuery = ScoreUtil.getMaxRowForTelemetryRuleTemplate(ruleTemplateId, lastScoreGeneratedTime, "EIDeviceExtn", null, "RESOURCE_ID", "COLLECTED_TIME", resourceIdCriteria);

                DerivedTable derivedTable = new DerivedTable("ResourceMaxCollectedTime", subQuery);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
                Join derivedTableJoin = new Join(Table.getTable("EIDeviceExtn"), derivedTable, new String[]{"RESOURCE_ID", "COLLECTED_TIME"}, new String[]{"RESOURCE_ID", "MAX_COLLECTED_TIME"}, 2);

                selectQuery.addJoin(derivedTableJoin);

                selectQuery.addSelectColumn(Column.getColumn("EIDeviceExtn", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("EIDeviceExtn", "WARRANTY_EXPIRY_DATE"));

                DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);

                if (dataSetWrapper != null) {
                    // If several rows come back, each pass overwrites the texts and health, so the
                    // last row read decides the result.
                    while (dataSetWrapper.next()) {

                        Long warrantyExpiryDate = (Long) dataSetWrapper.getValue("WARRANTY_EXPIRY_DATE");
                        // A zero expiry is treated as "no data"; ruleHealth stays 0, so the
                        // secondary text is left out of the map.
                        if (warrantyExpiryDate == 0) {
                            primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.common.NO_DATA_AVAILABLE");
                        } else {

                            Long dayDifferenceInMillis = warrantyExpiryDate - System.currentTimeMillis();
                            // days_to_expire must be present and numeric; otherwise the parse
                            // throws and the catch block returns the internal-error text.
                            Long maxDaysToExpire = Long.parseLong(rulePropMap.get("days_to_expire"));
                            Long maxDaysToExpireInMillis = Measurement.getCategory("time_duration").convert(maxDaysToExpire, "day", "millisecond");

                            //Health used to pick the display pattern: 1 if warranty is still active, 2 if expired
                            if (dayDifferenceInMillis > 0) {
                                ruleHealth = 1;
                            } else {
                                ruleHealth = 2;
                            }

                            Criteria criteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_HEALTH"), Integer.valueOf(ruleHealth), 0);
                            // The health chosen just above only selects the display patterns here;
                            // the value actually returned is recomputed further down against
                            // days_to_expire.
                            Row row = allRuleHealthMetaDO.getRow("RuleHealthMeta", criteria);
                            primaryRenderText = (String) row.get("PRIMARY_TEXT_DISPLAY_PATTERN");
                            secondaryRenderText = (String) row.get("SECONDARY_TEXT_DISPLAY_PATTERN");

                            String warrantyDate = String.valueOf(Utils.getDate(warrantyExpiryDate));

                            Map<String, Long> diffInMSMap = EICommonUtil.getDifferenceFromCurrentTime(warrantyExpiryDate);
                            long diffInYear = diffInMSMap.get("diffInYear");
                            long diffInMonth = diffInMSMap.get("diffInMonth");
                            // getDifferenceFromCurrentTime splits the gap to the expiry into
                            // years, months and total days; the keys read here must exist, or
                            // unboxing a missing value throws into the catch.
                            long differenceInDays = diffInMSMap.get("totalDiffInDays");

                            //Extracting the difference in months avoiding the negative values in difference in years
                            if (diffInMonth < 0) {
                                diffInMonth = 12 + diffInMonth;
                            }

                            String difference = null;
                            // Example: 1 year and 4 months gives "1 years 4 months", 2 years and 0
                            // months gives "2 years", 0 years and 5 months gives "5 months", and
                            // anything under one month falls through to the total day count, such
                            // as "20 days".
                            if (diffInYear >= 1 && diffInMonth > 0) {
                                difference = diffInYear + " years " + diffInMonth + " months";
                            } else if (diffInYear >= 1 && diffInMonth <= 0) {
                                difference = diffInYear + " years";
                            } else if ((diffInYear < 1) && diffInMonth >= 1) {
                                difference = diffInMonth + " months";
                            } else {
                                difference = (differenceInDays) + " days";
                            }

                            // These two keys are the placeholders the RuleHealthMeta patterns are
                            // filled from; device_age holds the formatted expiry date.
                            HashMap<String, String> fields = new HashMap<>();
                            fields.put("device_age", warrantyDate);
                            fields.put("difference", difference);

                            if (primaryRenderText != null) {
                                primaryRenderText = EICommonUtil.getMsgFromPropFile(primaryRenderText, true, new Object[]{fields});
                            }

                            if (secondaryRenderText != null) {
                                secondaryRenderText = EICommonUtil.getMsgFromPropFile(secondaryRenderText, true, new Object[]{fields});
                            }

                            //if warranty not expired, but less number of days left to compute
                            if (dayDifferenceInMillis < maxDaysToExpireInMillis) {
                                ruleHealth = 2;
                            } else {
                                ruleHealth = 1;
                            }
                        }

                    }
                }
            }

            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);

            // The secondary text is only reported once a non-zero expiry has been processed.
            if (ruleHealth != 0) {
                deviceTemplateMap.put("secondaryRenderText", secondaryRenderText);
            }

            deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));

        } catch (Exception e) {
            // Any failure resets the card to health 0 with the internal-error text and no
            // secondary text, so callers still get a complete map rather than an exception.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while fetching warranty device view data: ", e);
            ruleHealth = 0;
            primaryRenderText = EICommonUtil.getMsgFromPropFile("ems.rest.api.internal_error");
            deviceTemplateMap.put("ruleHealth", ruleHealth);
            deviceTemplateMap.put("primaryRenderText", primaryRenderText);
            deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
        }

        return deviceTemplateMap;
    }

    @Override
    public Boolean isDeviceCardApplicable(Long ruleId, Long ruleTemplateId, Long resourceId) {
        return EICommonUtil.checkDeviceCardApplicableForRules(ruleId, resourceId);
    }

    @Override
    public Set generateInsights(Properties properties, Set resourceIdSet) {
        int minimumDeviceCount = (Integer) properties.get("minimumDeviceCount");
        int minimumDevicePercentage = (Integer) properties.get("minimumDevicePercentage");
        long last30Days = (Long) properties.get("last30days");
        long insightGenerationStartedTime = (Long) properties.get("insightGenerationStartedTime");
        int resourceCount = (Integer) properties.get("resourceCount");
        
        SCHEDULER_LOGGER.log(Level.INFO, "Warranty Insight Generation has started");
        resourceIdSet = generateWarrantyInsight(minimumDeviceCount, minimumDevicePercentage, last30Days, resourceCount, resourceIdSet, insightGenerationStartedTime);
        SCHEDULER_LOGGER.log(Level.INFO, "Warranty Insight Generation has completed");

        return resourceIdSet;
    }

    /**
     * Exceptions are logged and swallowed, so the caller gets back the set with whatever ids were
     * added before the failure.
     */
    private Set generateWarrantyInsight(int minimumDeviceCount, int minimumDevicePercentage, long last30Days, int resourceCount, Set resourceIdSet, long insightGenerationStartedTime) {
        try {
            HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.warranty.pattern");

            // The rule parameter "day" is a string count of days forming the look-ahead window;
            // insightId and ruleId must be stored as Long objects for the casts to succeed.
            int defaultExpiryDate = Integer.parseInt((String) paramMap.get("day"));
            long insightId = (long) paramMap.get("insightId");
            long ruleId = (long) paramMap.get("ruleId");

            // Null office and group ids are passed here, so no office or custom-group narrowing is
            // requested for this run.
            SelectQuery resourceMappingQuery = getAffectedDeviceQuery(last30Days, insightGenerationStartedTime, null, null);
            DMDataSetWrapper resourceMappingDataSet = DMDataSetWrapper.executeQuery(resourceMappingQuery);
            int affectedDevices = 0;

            while (resourceMappingDataSet.next()) {
                long currentTime = System.currentTimeMillis();
                long warrantyExpiryDate = (Long) resourceMappingDataSet.getValue("WARRANTY_EXPIRY_DATE");
                // Zero expiry means no warranty data; such rows are neither counted nor added to
                // the set.
                if (warrantyExpiryDate == 0) {
                    continue;
                }
                // The window end is recomputed per row from the current time. Example with day =
                // 30: a device expiring in 20 days counts as affected, one expiring in 40 days
                // does not, and an already expired one always counts.
                long inWarrantyTill = currentTime + (EIConstants.ONE_DAY_IN_MILLIS * (long) defaultExpiryDate);

                if (inWarrantyTill > warrantyExpiryDate) {
                    affectedDevices++;
                    long resourceId = (Long) resourceMappingDataSet.getValue("RESOURCE_ID");
                    resourceIdSet.add(resourceId);
                }
            }

            // Since && binds tighter than ||, the count is zeroed when there are no resources, no
            // affected devices, or both thresholds fail. Checking resourceCount first prevents
            // division by zero. Example: 200 resources, 15 affected, minimum 10 percent and 20
            // devices gives 15*100/200 = 7 in integer division, and 15 < 20, so 0 is recorded;
            // with 25 affected, the count rule passes and 25 is recorded.
            if (resourceCount == 0 || affectedDevices <= 0 || !((affectedDevices * 100 / resourceCount) >= minimumDevicePercentage) && !(affectedDevices >= minimumDeviceCount)) {
                InsightUtil.generateInsightMeta(insightId, 0);
            } else {
                InsightUtil.generateInsightMeta(insightId, affectedDevices);
            }

            SCHEDULER_LOGGER.log(Level.INFO, "Generated Updated Time Insights For Warranty");
            InsightUtil.populateInsightParamComputedTable(insightId);
            SCHEDULER_LOGGER.log(Level.INFO, "Generated Updated Time Insights For Warranty");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Generating Insights For Warranty", e);
        }

        return resourceIdSet;
    }

    /**
     * Builds a row query of resource id and expiry date for managed resources whose collected time
     * lies between last30Days and insightGenerationStartedTime. It is optionally narrowed by
     * office or custom group through getFilterSelectQuery.
     */
    public static SelectQuery getAffectedDeviceQuery(long last30Days, long insightGenerationStartedTime, String remoteOfficeId, String customGrpId) {
        SelectQuery resourceMappingQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
        resourceMappingQuery.addJoin(new Join("EIDeviceExtn", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
        resourceMappingQuery.addSelectColumn(new Column("EIDeviceExtn", "RESOURCE_ID"));
        resourceMappingQuery.addSelectColumn(new Column("EIDeviceExtn", "WARRANTY_EXPIRY_DATE"));

        Criteria durationLessThanCriteria = new Criteria(new Column("EIDeviceExtn", "COLLECTED_TIME"), insightGenerationStartedTime, 6);
        Criteria oldDataCriteria = new Criteria(new Column("EIDeviceExtn", "COLLECTED_TIME"), last30Days, 5);
        Criteria eiStatusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
        // getFilterSelectQuery returns the query used from here on, so the group-by and join below
        // are applied to its result, not the original object.
        resourceMappingQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGrpId, resourceMappingQuery, eiStatusCriteria.and(oldDataCriteria).and(durationLessThanCriteria));

        // Grouping on both selected columns removes duplicate rows for the same resource and
        // expiry.
        ArrayList groupByColumnList = new ArrayList();
        groupByColumnList.add(new Column("EIDeviceExtn", "RESOURCE_ID"));
        groupByColumnList.add(new Column("EIDeviceExtn", "WARRANTY_EXPIRY_DATE"));
        GroupByClause groupBy = new GroupByClause(groupByColumnList);
        resourceMappingQuery.setGroupByClause(groupBy);

        DerivedTable selectTable = queryToGetMaxTimeForResources(insightGenerationStartedTime);
        // Joining on both COLLECTED_TIME and RESOURCE_ID keeps only each resource's latest row
        // within the time bound.
        resourceMappingQuery.addJoin(new Join(Table.getTable("EIDeviceExtn"), selectTable, new String[]{"COLLECTED_TIME", "RESOURCE_ID"}, new String[]{"COLLECTED_TIME", "RESOURCE_ID"}, 2));

        return resourceMappingQuery;
    }

    /**
     * Count variant of the query above: it returns a single RESOURCE_COUNT of resources whose
     * latest qualifying row has an expiry compared against now plus the paramMap "shipping_date"
     * value in days. "shipping_date" must be present and numeric, or parsing throws.
     */
    public static SelectQuery getAffectedDeviceQuery(Map paramMap, long last30Days, long insightGenerationStartedTime, String remoteOfficeId, String customGrpId) {
        int defaultExpiryDate = Integer.parseInt(paramMap.get("shipping_date").toString());
        SelectQuery resourceMappingQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
        Column countColumn = new Column("EIDeviceExtn", "RESOURCE_ID").count();
        countColumn.setColumnAlias("RESOURCE_COUNT");
        resourceMappingQuery.addSelectColumn(countColumn);
        resourceMappingQuery.addJoin(new Join("EIDeviceExtn", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        Criteria durationLessThanCriteria = new Criteria(new Column("EIDeviceExtn", "COLLECTED_TIME"), insightGenerationStartedTime, 6);
        Criteria oldDataCriteria = new Criteria(new Column("EIDeviceExtn", "COLLECTED_TIME"), last30Days, 5);
        Criteria eiStatusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
        // The cutoff is taken from the current time when the query is built, so the same query
        // object reused later still compares against that earlier moment.
        Criteria warranyExpiryCriteria = new Criteria(new Column("EIDeviceExtn", "WARRANTY_EXPIRY_DATE"), (System.currentTimeMillis() + (defaultExpiryDate * EIConstants.ONE_DAY_IN_MILLIS)), 6);
        resourceMappingQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGrpId, resourceMappingQuery, eiStatusCriteria.and(oldDataCriteria).and(durationLessThanCriteria).and(warranyExpiryCriteria));
        //SubQuery
        DerivedTable selectTable = queryToGetMaxTimeForResources(insightGenerationStartedTime);
        resourceMappingQuery.addJoin(new Join(Table.getTable("EIDeviceExtn"), selectTable, new String[]{"COLLECTED_TIME", "RESOURCE_ID"}, new String[]{"COLLECTED_TIME", "RESOURCE_ID"}, 2));

        return resourceMappingQuery;
    }

    /**
     * Derived table aliased WarrantyTable that gives, per resource, the maximum COLLECTED_TIME up
     * to insightGenerationStartedTime. Only rows whose expiry passes the check against 0 are
     * considered.
     */
    public static DerivedTable queryToGetMaxTimeForResources(long insightGenerationStartedTime) {
        SelectQuery warrantyQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
        Column maxCollectedTime = new Column("EIDeviceExtn", "COLLECTED_TIME").maximum();
        // The maximum is aliased back to COLLECTED_TIME so the joins in both
        // getAffectedDeviceQuery overloads can use the same column name on each side.
        maxCollectedTime.setColumnAlias("COLLECTED_TIME");
        warrantyQuery.addSelectColumn(maxCollectedTime);
        warrantyQuery.addSelectColumn(new Column("EIDeviceExtn", "RESOURCE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("EIDeviceExtn", "WARRANTY_EXPIRY_DATE"), Integer.valueOf(0), 1);
        Criteria lastIncidentGeneratedTimeCriteria = new Criteria(Column.getColumn("EIDeviceExtn", "COLLECTED_TIME"), insightGenerationStartedTime, 6);
        warrantyQuery.setCriteria(criteria.and(lastIncidentGeneratedTimeCriteria));
        List groupByColumnList = new ArrayList();
        groupByColumnList.add(new Column("EIDeviceExtn", "RESOURCE_ID"));
        GroupByClause groupBy = new GroupByClause(groupByColumnList);
        warrantyQuery.setGroupByClause(groupBy);
        DerivedTable selectTable = new DerivedTable("WarrantyTable", warrantyQuery);

        return selectTable;
    }
}
