/*
 * Builds and runs read-only queries for one managed device's details and latest experience score,
 * its rule scores at a given calculation time, the rule templates behind each device view, and the
 * display patterns for rule health. Each static method builds its own SelectQuery from joins,
 * criteria and select columns. It then runs the query either through DMDataSetWrapper, which gives
 * a row cursor, or through the persistence layer, which gives a DataObject. The methods share no
 * state other than the exception logger, so they can be called in any order.
 */
package com.me.intelligence.core.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.constants.ComputerTypes;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class IntelligenceDeviceDAOUtil {

    /**
     * Receives the failures caught in getDeviceViewRuleTemplates and getDeviceMetaResponseMap
     * before those methods return null or throw an API error.
     */
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * Returns a cursor over the given resource's name, model, computer type, OS name and version,
     * and latest experience score. The resource filter sits in the inner-join condition, not in a
     * WHERE clause, so only the EIManagedResource row with that id survives the join. A resource
     * absent from EIManagedResource, or with no Resource row, gives an empty result.
     */
    public static DMDataSetWrapper getDeviceMetaDataset(Long resourceId, Long lastScoreGeneratedTime) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
        Criteria resourceIDColumnCriteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
        Criteria resourceIdCriteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        // Both the column match and the resourceId test are in the join condition, so the inner
        // join drops every other resource's rows.
        Join resourceTableJoin = new Join("EIManagedResource", "Resource", resourceIDColumnCriteria.and(resourceIdCriteria), Join.INNER_JOIN);

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));
        Column resourceColumn = new Column("ResourceExperienceScore", "RESOURCE_ID");
        // The alias lets the left join below match the derived table by the column name
        // RESOURCE_ID.
        resourceColumn.setColumnAlias("RESOURCE_ID");
        subQuery.addSelectColumn(resourceColumn);
        subQuery.addSelectColumn(new Column("ResourceExperienceScore", "EXPERIENCE_SCORE"));

        Criteria resourceCriteria = new Criteria(new Column("ResourceExperienceScore", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        subQuery.setCriteria(resourceCriteria);

        // The inner query computes the resource's newest CALCULATED_TIME as a single scalar value.
        // The outer subquery compares against it to pick the latest score row.
        SelectQuery innerSubQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));
        Column maxDate = new Column("ResourceExperienceScore", "CALCULATED_TIME").maximum();
        maxDate.setColumnAlias("\"MAX_DATE\"");
        innerSubQuery.addSelectColumn(maxDate);
        Criteria innerSubQueryCriteria = new Criteria(new Column("ResourceExperienceScore", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        innerSubQuery.setCriteria(innerSubQueryCriteria);
        // Wrapping the aggregate query as a DerivedColumn lets it stand on the right-hand side of
        // an equality criterion.
        DerivedColumn derivedColumn = new DerivedColumn("INNERSUBQUERYCRITERIA", innerSubQuery);
        // Only score rows whose time equals that maximum are kept. If two score rows share the
        // newest time, both join, and the outer query returns two rows for the device.
        subQuery.setCriteria(new Criteria(new Column("ResourceExperienceScore", "CALCULATED_TIME"), derivedColumn, QueryConstants.EQUAL));
        DerivedTable maxTimeDerivedTable = new DerivedTable("MAXDATETABLE", subQuery);
        // A left join, so a device with no experience score still yields a row, with
        // EXPERIENCE_SCORE null.
        Join subQueryJoin = new Join(Table.getTable("EIManagedResource"), maxTimeDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);


        // Inventory rows are keyed by COMPUTER_ID, which is matched to the resource id. These left
        // joins leave model, type and OS columns null when inventory or computer data is missing,
        // instead of dropping the device.
        Join invComputerTableJoin = new Join("EIManagedResource", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN);
        Join computerTableJoin = new Join("EIManagedResource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);

        selectQuery.addJoin(resourceTableJoin);
        selectQuery.addJoin(subQueryJoin);
        selectQuery.addJoin(invComputerTableJoin);
        selectQuery.addJoin(computerTableJoin);
        selectQuery.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource", "NAME"));
        selectQuery.addSelectColumn(new Column("InvComputer", "MODEL"));
        selectQuery.addSelectColumn(new Column("InvComputer", "COMPUTER_TYPE"));
        selectQuery.addSelectColumn(new Column("Computer", "OS_NAME"));
        selectQuery.addSelectColumn(new Column("Computer", "OS_VERSION"));
        selectQuery.addSelectColumn(new Column("MAXDATETABLE","EXPERIENCE_SCORE"));
        DMDataSetWrapper deviceMetaDS = DMDataSetWrapper.executeQuery(selectQuery);
        return deviceMetaDS;
    }

    /**
     * Lists one row per indicator, template, device view and rule combination, for enabled rules
     * only. Inner joins drop any template lacking a device view or a rule. On any exception the
     * error is logged and null is returned, so callers must check for null before iterating.
     */
    public static DMDataSetWrapper getDeviceViewRuleTemplates() {
        try {
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleIndicator"));
        	Join ruleTemplateTableJoin = new Join("RuleIndicator","RuleTemplate",
        			new String[] {"RULE_INDICATOR_ID"}, new String[] {"RULE_INDICATOR_ID"}, Join.INNER_JOIN);
        	Join deviceViewTableJoin = new Join("RuleTemplate","RuleTemplateDeviceView",
        			new String[] {"RULE_TEMPLATE_ID"}, new String[] {"RULE_TEMPLATE_ID"}, Join.INNER_JOIN);
        	Join ruleTableJoin = new Join("RuleTemplate","Rule",
        			new String[] {"RULE_TEMPLATE_ID"}, new String[] {"RULE_TEMPLATE_ID"}, Join.INNER_JOIN);
        	selectQuery.addJoin(ruleTemplateTableJoin);
        	selectQuery.addJoin(deviceViewTableJoin);
        	selectQuery.addJoin(ruleTableJoin);
        	selectQuery.addSelectColumn(Column.getColumn("RuleIndicator", "RULE_INDICATOR_ID"));
        	selectQuery.addSelectColumn(Column.getColumn("RuleIndicator", "INDICATOR_NAME"));
        	selectQuery.addSelectColumn(new Column("RuleIndicator", "INDICATOR_DISPLAY_NAME"));
        	selectQuery.addSelectColumn(new Column("RuleTemplate", "RULE_TEMPLATE_ID"));
            selectQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
            selectQuery.addSelectColumn(new Column("RuleTemplateDeviceView", "RULE_DEVICE_VIEW_ID"));
            selectQuery.addSelectColumn(new Column("RuleTemplateDeviceView", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(new Column("RuleTemplateDeviceView", "VIEW_NAME"));
            selectQuery.addSelectColumn(new Column("Rule", "RULE_ID"));
            selectQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));
            // Ascending by device view id, so all rows for the same view are adjacent and a caller
            // can group them in one pass.
            selectQuery.addSortColumn(new SortColumn("RuleTemplateDeviceView","RULE_DEVICE_VIEW_ID",true));
            // Filters on the Rule STATUS flag being true, which excludes templates whose rules are
            // all disabled.
            Criteria enabledRuleCriteia = new Criteria(new Column("Rule", "STATUS"), true, QueryConstants.EQUAL);
            selectQuery.setCriteria(enabledRuleCriteia);
            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
            return dataSet;
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting rules for indicators: ", e);
            return null;
        }
    }
    
    /**
     * Fills the caller's map with display strings for one device, then returns the same map. The
     * score query is sorted newest first and cut to one row. That row is the most recent score
     * computed at or before the user's current time. The filter on the left-joined CALCULATED_TIME
     * is in the WHERE clause, so a device with no score row matches nothing and the map is
     * returned unchanged.
     */
    @Deprecated
    public static HashMap<String, String> getDeviceMetaResponseMap(HashMap responseMap, Long resourceId) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
            Join resourceTableJoin = new Join("EIManagedResource", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join invComputerTableJoin = new Join("EIManagedResource", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN);
            Join computerTableJoin = new Join("EIManagedResource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            Join resExperienceTableJoin = new Join("EIManagedResource", "ResourceExperienceScore", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);

            selectQuery.addJoin(resourceTableJoin);
            selectQuery.addJoin(invComputerTableJoin);
            selectQuery.addJoin(computerTableJoin);
            selectQuery.addJoin(resExperienceTableJoin);
            selectQuery.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            selectQuery.addSelectColumn(new Column("InvComputer", "MODEL"));
            selectQuery.addSelectColumn(new Column("InvComputer", "COMPUTER_TYPE"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_NAME"));
            selectQuery.addSelectColumn(new Column("Computer", "OS_VERSION"));
            selectQuery.addSelectColumn(new Column("ResourceExperienceScore", "EXPERIENCE_SCORE"));
            Criteria resIdCriteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            // Adds the intelligence-managed condition from ResourceUtil, so a resource outside
            // that set also returns the map untouched.
            Criteria agentStatusCriteria = ResourceUtil.getIntelligenceManagedCriteria();

            // Upper bound for score timestamps. Scores with a later CALCULATED_TIME are ignored.
            Long endTime = EICommonUtil.getUserCurrentTime(true, 0L, false);
            Criteria userDurationCriteria = new Criteria(new Column("ResourceExperienceScore", "CALCULATED_TIME"), endTime, QueryConstants.LESS_EQUAL);

            selectQuery.setCriteria(resIdCriteria.and(agentStatusCriteria).and(userDurationCriteria));

            selectQuery.addSortColumn(new SortColumn("ResourceExperienceScore", "CALCULATED_TIME", false));
            // Together with the descending sort above, this range keeps only the first, newest
            // row.
            Range range = new Range(0, 1);
            selectQuery.setRange(range);

            DMDataSetWrapper deviceMetaDS = DMDataSetWrapper.executeQuery(selectQuery);


            if (deviceMetaDS != null) {
                // The baseline is read once, outside the row loop, and stored as a string next to
                // the device's own score.
                String baseLineScore = String.valueOf(EICommonUtil.getBaselineScore());
                while (deviceMetaDS.next()) {
                    Long resID = (Long) deviceMetaDS.getValue("RESOURCE_ID");
                    String resourceName = (String) deviceMetaDS.getValue("NAME");
                    String model = (String) deviceMetaDS.getValue("MODEL");
                    Integer deviceTypeValue = (Integer) deviceMetaDS.getValue("COMPUTER_TYPE");
                    String osName = (String) deviceMetaDS.getValue("OS_NAME");
                    String osVersion = (String) deviceMetaDS.getValue("OS_VERSION");
                    Integer experienceScore = (Integer) deviceMetaDS.getValue("EXPERIENCE_SCORE");
                    // "--" is the placeholder shown when the newest row carries no score value.
                    String experienceScoreStr = "--";
                    if (experienceScore != null) {
                        experienceScoreStr = experienceScore.toString();
                    }

                    // Translates the numeric computer type into its label through
                    // ComputerTypes.COMPUTER_TYPE_MAP before storing it.
                    String deviceType = ComputerTypes.COMPUTER_TYPE_MAP.get(deviceTypeValue);
                    responseMap.put("name", resourceName);
                    responseMap.put("model", model);
                    responseMap.put("type", deviceType);
                    responseMap.put("os", osName);
                    responseMap.put("osVersion", osVersion);
                    responseMap.put("experienceScore", experienceScoreStr);
                    responseMap.put("baselineScore", baseLineScore);


                    // The second query reuses the variable for a new query. It finds the newest
                    // rule-score time for this resource, and that time becomes "lastUpdatedTime".
                    selectQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));
                    Column resourceIdColumn = new Column("ResourceRuleScore", "RESOURCE_ID");
                    selectQuery.addSelectColumn(resourceIdColumn);
                    Column maxDate = new Column("ResourceRuleScore", "CALCULATED_TIME").maximum();
                    maxDate.setColumnAlias("MAX_DATE");
                    selectQuery.addSelectColumn(maxDate);

                    // Grouping by RESOURCE_ID under a single-resource criterion yields at most one
                    // row, holding that resource's MAX_DATE.
                    ArrayList groupByColumnsList = new ArrayList();
                    groupByColumnsList.add(Column.getColumn("ResourceRuleScore", "RESOURCE_ID"));
                    GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
                    selectQuery.setGroupByClause(groupByClause);

                    Criteria criteria = new Criteria(Column.getColumn("ResourceRuleScore", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                    selectQuery.setCriteria(criteria);
                    DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                    String lastCalculatedTime = null;
                    // The loop keeps the last value read. With at most one grouped row, that is
                    // the resource's maximum time, or null when the resource has no rule scores.
                    while (dataSetWrapper.next()) {
                        lastCalculatedTime = String.valueOf(dataSetWrapper.getValue("MAX_DATE"));
                    }
                    if (lastCalculatedTime != null) {
                        // The raw millisecond value is parsed back from its string form and
                        // formatted by Utils.getTime for display. With no rule scores the entry
                        // becomes "--".
                        responseMap.put("lastUpdatedTime", Utils.getTime(Long.parseLong(lastCalculatedTime)));

                    } else {
                        responseMap.put("lastUpdatedTime", "--");
                    }

                }


            }
            return responseMap;
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception in retrieving device meta details: ", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }

    /**
     * Returns the RULE_ID and RULE_SCORE rows for one resource, taken from the single calculation
     * run whose time equals lastScoreGeneratedTime exactly. The resource must meet both the
     * intelligence-managed and the DC-managed criteria from ResourceUtil, and each rule must be
     * enabled. A time that matches no run gives an empty DataObject.
     */
    public static DataObject getResourceRuleScoresDO(Long resourceId, Long lastScoreGeneratedTime) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));
        Join eiManagedResourcesTableJoin = new Join("ResourceRuleScore", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        // The inner join to ManagedComputer drops scores for resources that have no
        // ManagedComputer row.
        Join managedComputersTableJoin = new Join("EIManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
        Join ruleTableJoin = new Join("ResourceRuleScore", "Rule", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 0);

        selectQuery.addJoin(eiManagedResourcesTableJoin);
        selectQuery.addJoin(managedComputersTableJoin);
        selectQuery.addJoin(ruleTableJoin);

        Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
        Criteria installedCriteria = ResourceUtil.getDCManagedCriteria();
        Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        // Exact equality, not a range. Callers pass the timestamp of an existing calculation run,
        // for example the MAX_DATE found for the resource.
        Criteria timeCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "CALCULATED_TIME"), lastScoreGeneratedTime, QueryConstants.EQUAL);
        Criteria enabledRuleCriteria = new Criteria(Column.getColumn("Rule", "STATUS"), true, QueryConstants.EQUAL);
        selectQuery.setCriteria(eiInstalledCriteria.and(installedCriteria).and(resourceCriteria).and(timeCriteria).and(enabledRuleCriteria));
        selectQuery.addSelectColumn(Column.getColumn("ResourceRuleScore", "RULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ResourceRuleScore", "RULE_SCORE"));

        // Read through the non-cached persistence, so newly written scores are visible.
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        return dataObject;
    }

    /**
     * Loads every RuleHealthMeta row, with no criteria: the view id, health value and the primary
     * and secondary text display patterns. It reads through the cached persistence, so repeated
     * calls can be served from the cache.
     */
    public static DataObject getAllRuleHealthMetaDO() throws Exception {
        SelectQuery ruleHealthMetaQuery = new SelectQueryImpl(Table.getTable("RuleHealthMeta"));
        ruleHealthMetaQuery.addSelectColumn(new Column("RuleHealthMeta", "RULE_DEVICE_VIEW_ID"));
        ruleHealthMetaQuery.addSelectColumn(new Column("RuleHealthMeta", "RULE_HEALTH"));
        ruleHealthMetaQuery.addSelectColumn(new Column("RuleHealthMeta", "PRIMARY_TEXT_DISPLAY_PATTERN"));
        ruleHealthMetaQuery.addSelectColumn(new Column("RuleHealthMeta", "SECONDARY_TEXT_DISPLAY_PATTERN"));
        DataObject allRuleHealthMetaDO = SyMUtil.getCachedPersistence().get(ruleHealthMetaQuery);
        return allRuleHealthMetaDO;
    }

}
