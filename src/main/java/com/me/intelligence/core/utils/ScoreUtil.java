/*
 * Computes per-device rule scores from incidents and collected telemetry, stores them in
 * ResourceRuleScore, and rolls them up into daily per-ruleset experience scores in
 * ResourceExperienceScore. The two populate...RuleResourceScore entry points walk fixed lists of
 * template names and look up each template's rule and version. They send version 1 rules to the
 * calculateResourceRuleScoreFor... methods here and version 2 rules to InsightGenerationHandler.
 * The version 1 methods read each device's newest telemetry row through the query from
 * getMaxRowForTelemetryRuleTemplate, or an incident count from
 * getIncidentCountForEventRuleTemplate. They map that value to a score band and write it through
 * populateToResourceRuleScoreTable, which updates today's row for a rule and device or inserts
 * one. calculateExperienceScore averages today's stored rule scores, so it only reflects scores
 * written before it runs.
 */
package com.me.intelligence.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.ruletemplate.handlers.InsightGenerationHandler;
import com.me.intelligence.core.utils.units.Measurement;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Every member is static and no field is ever reassigned, so the methods share state only through
 * the database tables they read and write.
 */
public class ScoreUtil {

    // Event based rule templates
    static String[] applicableRuleTemplates = { "app-crash", "cpu-usage", "memory-usage", "cpu-interrupt", "gpu-usage",
            "disk-queue-length", "system-crash", "hard-reset", "memory-swap-rate", "memory-swap-size",
            "max-input-delay" };

    /**
     * Templates scored from one latest value per device rather than from incident counts. Only
     * populateValueBasedRuleResourceScore reads this list, and it compares these strings by exact
     * text to choose a version 1 branch.
     */
    static String[] applicableValueBasedRuleTemplates = { "battery-health", "free-disk-space", "boot-time",
            "extended-logon-time", "warranty", "device-age" };
    
    /**
     * Caught exceptions from every method go to EXCEPTION_LOGGER. Run start and end plus template
     * lookups go to SCHEDULER_LOGGER, and per-rule progress goes to EA_LOGGER.
     */
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    private static final Logger SCHEDULER_LOGGER = Logger.getLogger("EASchedulerLogger");
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");

    /**
     * Builds, without running, a grouped query giving each managed device's newest collected time
     * in telemetryTableName within the 30 days up to maxTime. Callers wrap it as the derived table
     * ResourceMaxCollectedTime and inner-join back on resource and collected time to fetch the
     * full newest row. Devices with no row in that window are absent from the result, so the
     * caller writes no score for them.
     */
    public static SelectQuery getMaxRowForTelemetryRuleTemplate(Long ruleTemplateId, Long maxTime,
            String telemetryTableName, String ruleTemplateIdColumn, String resourceIdColumn, String collectedTimeColumn,
            Criteria additionalCriteria) throws Exception {
        // Last 30 days
        Long thirtyDaysInMillis = Measurement.getCategory("time_duration").convert(30L, "day", "millisecond");
        // Lower edge of the window. If the conversion gives 2,592,000,000 ms for 30 days, a
        // maxTime of 3,000,000,000 yields 408,000,000.
        Long timeBefore30Days = maxTime - thirtyDaysInMillis;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));

        // Both inner joins drop any EIManagedResource entry that has no ManagedComputer row or no
        // telemetry row.
        Join managedComputersTableJoin = new Join("EIManagedResource", "ManagedComputer", new String[] { "RESOURCE_ID" },
                new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        // The telemetry table's resource column name comes from the caller; the EIManagedResource
        // side is always RESOURCE_ID.
        Join telemetryTableJoin = new Join("EIManagedResource", telemetryTableName, new String[] { "RESOURCE_ID" },
                new String[] { resourceIdColumn }, Join.INNER_JOIN);
        selectQuery.addJoin(managedComputersTableJoin);
        selectQuery.addJoin(telemetryTableJoin);

        // MAX of the collected time per group. Every caller joins on the alias MAX_COLLECTED_TIME,
        // so renaming it breaks those joins.
        Column maximumTimeColumn = Column.getColumn(telemetryTableName, collectedTimeColumn).maximum();
        maximumTimeColumn.setColumnAlias("MAX_COLLECTED_TIME");
        selectQuery.addSelectColumn(Column.getColumn("EIManagedResource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(maximumTimeColumn);

        /* Criteria for where clause */
        Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
        Criteria installedCriteria = ResourceUtil.getDCManagedCriteria();
        // These two bounds keep only rows collected between timeBefore30Days and maxTime, so rows
        // stamped after maxTime are ignored even though they are stored.
        Criteria collectedTimeMinCriteria = new Criteria(Column.getColumn(telemetryTableName, collectedTimeColumn),
                timeBefore30Days, 5);
        Criteria collectedTimeMaxCriteria = new Criteria(Column.getColumn(telemetryTableName, collectedTimeColumn),
                maxTime, 6);
        Criteria criteria = eiInstalledCriteria.and(installedCriteria).and(collectedTimeMinCriteria)
                .and(collectedTimeMaxCriteria);

        // The template filter applies only when both the column name and the id are given. The
        // EIDeviceExtn callers pass a null column, so there each device's newest extension row
        // counts regardless of template.
        if (ruleTemplateIdColumn != null && ruleTemplateId != null) {
            Criteria ruleTemplateIdCriteria = new Criteria(Column.getColumn(telemetryTableName, ruleTemplateIdColumn),
                    ruleTemplateId, 0);
            criteria = criteria.and(ruleTemplateIdCriteria);
        }

        // Extra caller filter, such as the drive-name match used for disk space, is ANDed in so
        // that the maximum is taken only over matching rows.
        if (additionalCriteria != null) {
            criteria = criteria.and(additionalCriteria);
        }

        selectQuery.setCriteria(criteria);

        // Grouping by resource alone yields one maximum per device. Adding telemetry columns here
        // would split the groups and bring back older rows too.
        List<Column> groupByColumnsList = new ArrayList();
        groupByColumnsList.add(new Column("EIManagedResource", "RESOURCE_ID"));
        GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
        selectQuery.setGroupByClause(groupByClause);

        return selectQuery;
    }

    /**
     * Single-device form: wraps resourceId in a one-element list and delegates, so only that
     * device's rows, grouped by rule, come back.
     */
    public static DMDataSetWrapper getIncidentCountForEventRuleTemplate(Long ruleTemplateId, Long maxTime, Long resourceId)
            throws Exception {
        List resourceList = new ArrayList();
        resourceList.add(resourceId);
        return getIncidentCountForEventRuleTemplate(ruleTemplateId, maxTime, resourceList);
    }

    /**
     * Runs a query returning, for each managed device, one row per RULE_ID with the count of
     * incidents of ruleTemplateId in the 24 hours up to maxTime. Because of the left join below, a
     * device with no such incident still appears once, with a null RULE_ID and a zero
     * INCIDENT_COUNT. A null resourceId list covers every managed device.
     */
    public static DMDataSetWrapper getIncidentCountForEventRuleTemplate(Long ruleTemplateId, Long maxTime, List resourceId)
            throws Exception {
        // Last 24 hours
        Long timeBefore24Hours = maxTime - EIConstants.ONE_DAY_IN_MILLIS;
        // Incidents are filtered in a subquery first, so the left join only matches in-window
        // incidents of this template. Putting these filters in the outer WHERE would remove
        // devices without incidents.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
        subQuery.addSelectColumn(Column.getColumn("EIIncident", "RESOURCE_ID"));
        subQuery.addSelectColumn(Column.getColumn("EIIncident", "RULE_ID"));
        subQuery.addSelectColumn(Column.getColumn("EIIncident", "INCIDENT_ID"));

        /* Criteria for where clause */
        Criteria ruleTemplateIdCriteria = new Criteria(Column.getColumn("EIIncident", "RULE_TEMPLATE_ID"), ruleTemplateId,
                0);
        Criteria incidentTimeCriteria = new Criteria(Column.getColumn("EIIncident", "INCIDENT_TIME"), timeBefore24Hours,
                5);
        Criteria incidentTimeMaxCriteria = new Criteria(Column.getColumn("EIIncident", "INCIDENT_TIME"), maxTime,
                6);
        Criteria subQueryCriteria = ruleTemplateIdCriteria.and(incidentTimeCriteria).and(incidentTimeMaxCriteria);
        // The same device list also limits the subquery, so it reads no incidents for devices the
        // outer query leaves out.
        if (resourceId != null) {
            Criteria resourceIdCriteria = new Criteria(Column.getColumn("EIIncident", "RESOURCE_ID"), resourceId.toArray(), 8);
            subQueryCriteria = subQueryCriteria.and(resourceIdCriteria);
        }
        subQuery.setCriteria(subQueryCriteria);

        // The alias IncidentFiltered is how the outer query refers to the subquery's columns
        // below.
        DerivedTable derivedTable = new DerivedTable("IncidentFiltered", subQuery);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));

        Join managedComputersTableJoin = new Join("EIManagedResource", "ManagedComputer",
                new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        // The LEFT join keeps every managed device even when IncidentFiltered has no row for it.
        // An INNER join here would drop incident-free devices instead of letting them score 100.
        Join incidentFilteredJoin = new Join(Table.getTable("EIManagedResource"), derivedTable,
                new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN);
        selectQuery.addJoin(managedComputersTableJoin);
        selectQuery.addJoin(incidentFilteredJoin);

        // COUNT on INCIDENT_ID skips the nulls from unmatched left-join rows, so a device with no
        // incidents gets 0 rather than 1. The BIGINT type matches the Long cast on INCIDENT_COUNT
        // in calculateResourceRuleScoreForEvents.
        Column incidentCountColumn = Column.getColumn("IncidentFiltered", "INCIDENT_ID").count();
        incidentCountColumn.setColumnAlias("INCIDENT_COUNT");
        incidentCountColumn.setType(java.sql.Types.BIGINT);
        selectQuery.addSelectColumn(Column.getColumn("EIManagedResource", "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("IncidentFiltered", "RULE_ID"));
        selectQuery.addSelectColumn(incidentCountColumn);

        /* Criteria for where clause */
        Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
        Criteria installedCriteria = ResourceUtil.getDCManagedCriteria();
        Criteria criteria = eiInstalledCriteria.and(installedCriteria);
        // Because of the left join, the outer query must filter by the list as well; otherwise
        // every managed device would come back.
        if (resourceId != null) {
            Criteria resourceIdCriteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), resourceId.toArray(), 8);
            criteria = criteria.and(resourceIdCriteria);
        }

        selectQuery.setCriteria(criteria);

        // One count per device and rule. If a device has incidents from two rules of the same
        // template, it produces two rows.
        List<Column> groupByColumnsList = new ArrayList();
        groupByColumnsList.add(new Column("EIManagedResource", "RESOURCE_ID"));
        groupByColumnsList.add(new Column("IncidentFiltered", "RULE_ID"));
        GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
        selectQuery.setGroupByClause(groupByClause);

        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery, Boolean.FALSE.booleanValue());
        return dataSet;
    }

    /**
     * Averages RULE_SCORE per device and ruleset over rows calculated since the start of today and
     * rounds the result. It then inserts or updates that pair's ResourceExperienceScore row for
     * today. Exceptions are logged and never thrown, so a scheduler calling this keeps running.
     */
    public static void calculateExperienceScore() {

        // One timestamp serves both as the query's upper bound and as the CALCULATED_TIME stored
        // on every row, so all rows written in one run share it.
        Long currentTimeMillis = System.currentTimeMillis();
        SCHEDULER_LOGGER.log(Level.INFO, "Experience score calculation has started");
        try {
            // Creating select query
            SelectQuery resourceRuleScoreQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));
            // Setting columns
            Column averageColumn = new Column("ResourceRuleScore", "RULE_SCORE").average();
            // Select order matters: the loop reads RULESET_ID, RESOURCE_ID and the average by
            // positions 1, 2 and 3.
            resourceRuleScoreQuery.addSelectColumn(new Column("Rule", "RULESET_ID"));
            resourceRuleScoreQuery.addSelectColumn(new Column("ResourceRuleScore", "RESOURCE_ID"));
            resourceRuleScoreQuery.addSelectColumn(averageColumn);
            // The calculated time must fall within today
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // LocalDate.now() prints as yyyy-MM-dd. Parsing that back in the default time zone
            // gives local midnight, so date.getTime() is the start of today in milliseconds.
            Date date = sdf.parse(String.valueOf(LocalDate.now()));
            // Kept as text and reused for the ResourceExperienceScore lookup, so both queries
            // share the same day boundary.
            String dateInMilli = String.valueOf(date.getTime());
            Criteria ruleDurationCriteria = new Criteria(new Column("ResourceRuleScore", "CALCULATED_TIME"), dateInMilli,
                    4);
            // The upper bound is this run's start time, so scores written while the run is in
            // progress are left out.
            Criteria ruleDurationMaxCriteria = new Criteria(new Column("ResourceRuleScore", "CALCULATED_TIME"),
                    currentTimeMillis, 6);
            // Joining ResourceRuleScore and Rule table
            Join join = new Join("ResourceRuleScore", "Rule", new String[] { "RULE_ID" }, new String[] { "RULE_ID" },
                    Join.INNER_JOIN);
            // The join to Rule provides RULESET_ID for grouping; a score whose RULE_ID has no Rule
            // row is not averaged.
            resourceRuleScoreQuery.addJoin(join);
            // Joining EIManagedResources table
            Join eimanagedResourceJoin = new Join("ResourceRuleScore", "EIManagedResource",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            // These inner joins limit the average to devices still listed in EIManagedResource and
            // ManagedComputer, which the two managed criteria below also test.
            resourceRuleScoreQuery.addJoin(eimanagedResourceJoin);
            // Joining ManagedComputer table
            Join managedComputersTableJoin = new Join("EIManagedResource", "ManagedComputer",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            resourceRuleScoreQuery.addJoin(managedComputersTableJoin);
            // Grouping by Resource IDs and RuleSet IDs
            List<Column> groupByColumnsList = new ArrayList();
            groupByColumnsList.add(new Column("ResourceRuleScore", "RESOURCE_ID"));
            groupByColumnsList.add(new Column("Rule", "RULESET_ID"));
            GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
            // One output row per device and ruleset pair.
            resourceRuleScoreQuery.setGroupByClause(groupByClause);
            // Setting suitable criteria
            Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria installedCriteria = ResourceUtil.getDCManagedCriteria();
            resourceRuleScoreQuery
                    .setCriteria(ruleDurationCriteria.and(ruleDurationMaxCriteria).and(eiInstalledCriteria).and(installedCriteria));
            // Setting up Connection and executing query
            Connection connection = null;
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                // The raw connection used by executeQuery is released in the finally block whether
                // or not the loop fails.
                connection = relationalAPI.getConnection();
                // The DataSet reads through this connection, so the connection must stay open
                // until the loop ends.
                DataSet dataSet = relationalAPI.executeQuery(resourceRuleScoreQuery, connection);
                // Traversing through the rows
                while (dataSet.next()) {
                    // Fetching RuleSet ID, Resource ID and Experience Score values
                    Long ruleSetId = (Long) dataSet.getValue(1);
                    Long resourceId = (Long) dataSet.getValue(2);
                    // The average is read as a double and rounded half up. For rule scores 70, 75
                    // and 80 the average 75.0 stays 75, and an average of 72.5 becomes 73.
                    Long experienceScore = (Math.round((double) dataSet.getValue(3)));
                    // Getting current ResourceExperienceScore
                    SelectQuery resourceExperienceScoreQuery = new SelectQueryImpl(
                            Table.getTable("ResourceExperienceScore"));
                    // All columns are selected so the returned DataObject holds full rows that can
                    // be changed and written back.
                    resourceExperienceScoreQuery.addSelectColumn(new Column("ResourceExperienceScore", "*"));
                    Criteria resourceCriteria = new Criteria(new Column("ResourceExperienceScore", "RESOURCE_ID"),
                            resourceId, 0);
                    // Matches only a row for this device and ruleset calculated since the start of
                    // today. Rows from earlier days are left as they are, and today gets its own
                    // row.
                    Criteria durationCriteria = new Criteria(new Column("ResourceExperienceScore", "CALCULATED_TIME"),
                            dateInMilli, 4);
                    Criteria ruleSetIdCriteria = new Criteria(new Column("ResourceExperienceScore", "RULESET_ID"),
                            ruleSetId, 0);
                    resourceExperienceScoreQuery
                            .setCriteria(resourceCriteria.and(durationCriteria).and(ruleSetIdCriteria));
                    DataObject resourceExperienceScoreDO = SyMUtil.getPersistence().get(resourceExperienceScoreQuery);
                    // No row yet for today: a new one is built with the rounded score and this
                    // run's timestamp.
                    if (resourceExperienceScoreDO == null || resourceExperienceScoreDO.isEmpty()) {
                        // Creating a new row in ResourceExperienceScore table if the score does not
                        // exist
                        Row resourceExperienceScore = new Row("ResourceExperienceScore");
                        resourceExperienceScore.set("RULESET_ID", ruleSetId);
                        resourceExperienceScore.set("RESOURCE_ID", resourceId);
                        resourceExperienceScore.set("CALCULATED_TIME", currentTimeMillis);
                        resourceExperienceScore.set("EXPERIENCE_SCORE", experienceScore);
                        resourceExperienceScoreDO.addRow(resourceExperienceScore);
                    }
                    else {
                        // Updating the row in ResourceExperienceScore table if the score already exists
                        Row resourceExperienceScore = resourceExperienceScoreDO.getFirstRow("ResourceExperienceScore");
                        // A row already exists for today: its timestamp moves to this run and its
                        // score is overwritten, keeping one row per device, ruleset and day.
                        resourceExperienceScore.set("CALCULATED_TIME", currentTimeMillis);
                        resourceExperienceScore.set("EXPERIENCE_SCORE", experienceScore);
                        resourceExperienceScoreDO.updateRow(resourceExperienceScore);
                    }
                    // Each result row is saved on its own, so rows handled before a failure stay
                    // saved.
                    SyMUtil.getPersistence().update(resourceExperienceScoreDO);
                }
            }
            catch (Exception e) {
                // Any failure here ends the loop, so devices after the failing row keep their
                // earlier experience score for this run.
                EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while adding or updating experience score: ", e);
            }
            finally {
                // close can throw; that exception reaches the outer catch and is logged there.
                if (connection != null) {
                    connection.close();
                }
            }
        }
        catch (Exception e) {
            // Also catches failures before the query runs, such as the date parse.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in calculateExperienceScore: ", e);
        }
        SCHEDULER_LOGGER.log(Level.INFO, "Experience score calculation has ended");
    }

    /**
     * Returns the newest RULE_SCORE for a rule and device among rows calculated in the 24 hours up
     * to lastScoreCalculatedTime. It returns null when no such row exists or the device fails the
     * managed joins and criteria. Exceptions propagate to the caller.
     */
    public static Integer getRuleScoreForResource(Long ruleId, Long resourceId, Long lastScoreCalculatedTime)
            throws Exception {
        Integer ruleScore = null;
        // Window start. If ONE_DAY_IN_MILLIS is 86,400,000, a lastScoreCalculatedTime of
        // 1,000,000,000 looks back to 913,600,000.
        Long dateInMilli = lastScoreCalculatedTime - EIConstants.ONE_DAY_IN_MILLIS;
        SelectQuery resourceRuleScoreQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));
        Column ruleScoreCol = new Column("ResourceRuleScore", "RULE_SCORE");
        Criteria ruleDurationCriteria = new Criteria(new Column("ResourceRuleScore", "CALCULATED_TIME"), dateInMilli,
                5);
        Criteria ruleDurationMaxCriteria = new Criteria(new Column("ResourceRuleScore", "CALCULATED_TIME"),
                lastScoreCalculatedTime, 6);

        Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
        Criteria installedCriteria = ResourceUtil.getDCManagedCriteria();
        // The device filter is on EIManagedResource, which the inner join ties to
        // ResourceRuleScore.RESOURCE_ID.
        Criteria resourceIdCriteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), resourceId,
                0);
        Criteria ruleIdCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "RULE_ID"), ruleId,
                0);

        // The join to Rule adds no selected column; it only drops scores whose RULE_ID has no Rule
        // row.
        Join join = new Join("ResourceRuleScore", "Rule", new String[] { "RULE_ID" }, new String[] { "RULE_ID" },
                Join.INNER_JOIN);
        resourceRuleScoreQuery.addJoin(join);
        // Joining EIManagedResources table
        Join eimanagedResourceJoin = new Join("ResourceRuleScore", "EIManagedResource", new String[] { "RESOURCE_ID" },
                new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        resourceRuleScoreQuery.addJoin(eimanagedResourceJoin);
        // Joining ManagedComputer table
        Join managedComputersTableJoin = new Join("EIManagedResource", "ManagedComputer",
                new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
        resourceRuleScoreQuery.addJoin(managedComputersTableJoin);
        resourceRuleScoreQuery.addSelectColumn(ruleScoreCol);
        // A non-ascending sort on CALCULATED_TIME puts the newest score first.
        resourceRuleScoreQuery.addSortColumn(new SortColumn(Column.getColumn("ResourceRuleScore", "CALCULATED_TIME"), false));
        resourceRuleScoreQuery.setCriteria(ruleDurationCriteria.and(ruleDurationMaxCriteria).and(eiInstalledCriteria)
                .and(installedCriteria).and(resourceIdCriteria).and(ruleIdCriteria));
        // A range starting at index 0 with one row keeps only that newest score.
        resourceRuleScoreQuery.setRange(new Range(0, 1));

        DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(resourceRuleScoreQuery);
        if (dataSetWrapper != null) {
            // At most one row comes back, so ruleScore is set once at most.
            while (dataSetWrapper.next()) {
                ruleScore = (Integer) dataSetWrapper.getValue("RULE_SCORE");
            }
        }
        return ruleScore;
    }

    // Populating to ResourceRuleScore table for the event based rule templates
    // such as app crashes, cpu usage, memory usage, disk queue length
    public static void calculateResourceRuleScoreForEvents(Long ruleID, Long ruleTemplateID, Long resourceID) {
        // Populating based on the incidents of the last 24 hours
        try {
            // Scores one device for an event template from its incident count over the last 24
            // hours and stores the result under ruleID. This timestamp is the end of the incident
            // window.
            Long currentTimeMillis = System.currentTimeMillis();

            // Single-device query. The left join returns at least one row for a managed device, so
            // an incident-free device still gets a score.
            DMDataSetWrapper dataSet = getIncidentCountForEventRuleTemplate(ruleTemplateID, currentTimeMillis, resourceID);
            // Traversing through the rows
            while (dataSet.next()) {

                // Fetching Rule ID and Incident Count values
                Long incidentRuleId = (Long) dataSet.getValue("RULE_ID");
                Long incidentCount = (Long) dataSet.getValue("INCIDENT_COUNT");

                // A null RULE_ID means the left join found no incident; the else branch scores
                // that case as a full 100.
                if (incidentRuleId != null && incidentCount != null) {
                    // Updating the rule score and populating to ResourceRuleScore table
                    int score = 100;
                    // Ten points are taken off per incident: 3 incidents give 100 - 30 = 70 and 10
                    // give 0. Anything above 10 is pinned to 0, so the score never goes negative.
                    if (incidentCount > 10) {
                        score = 0;
                    }
                    else if (incidentCount > 0) {
                        score = (int) (score - (incidentCount * 10));
                    }
                    // The score is stored under the ruleID argument, not incidentRuleId. When
                    // several rows come back, each writes the same rule and device pair, and the
                    // last one processed is what stays.
                    populateToResourceRuleScoreTable(resourceID, score, ruleID);
                }
                else {
                    EA_LOGGER.log(Level.INFO, "No incident occurred last 24 hours for resourceID - {0} and ruleID - {1}", new Object[] { String.valueOf(resourceID), String.valueOf(ruleID) });
                    populateToResourceRuleScoreTable(resourceID, 100, ruleID);
                }
            }

        }
        catch (Exception e) {
            // Any exception, including one from the query, is logged, and the device gets no new
            // score this run.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while calculating the score for app crash template: ", e);
        }
    }

    /**
     * Scores battery health as full-charge capacity as a percentage of design capacity. The values
     * come from each device's newest EIBatteryHealth row for ruleTemplateID in the last 30 days. A
     * null resourceID scores every managed device that has data, and each score is written under
     * ruleID.
     */
    public static void calculateResourceRuleScoreForBatteryHealth(Long ruleID, Long ruleTemplateID, Long resourceID) {
        try {
            Long currentTimeMillis = System.currentTimeMillis();

            // Querying for the last available battery health
            SelectQuery subQuery = getMaxRowForTelemetryRuleTemplate(ruleTemplateID, currentTimeMillis, "EIBatteryHealth", "RULE_TEMPLATE_ID", "RESOURCE_ID",
                    "COLLECTED_TIME", null);

            // Derived table holding each device's newest collected time; its alias must match the
            // one used by the join below.
            DerivedTable derivedTable = new DerivedTable("ResourceMaxCollectedTime", subQuery);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIBatteryHealth"));
            // Joining on both RESOURCE_ID and COLLECTED_TIME picks out the newest row. If two rows
            // share that time, both come back and the later write wins.
            Join derivedTableJoin = new Join(Table.getTable("EIBatteryHealth"), derivedTable, new String[] { "RESOURCE_ID", "COLLECTED_TIME" },
                    new String[] { "RESOURCE_ID", "MAX_COLLECTED_TIME" }, Join.INNER_JOIN);
            selectQuery.addJoin(derivedTableJoin);
            selectQuery.addSelectColumn(Column.getColumn("EIBatteryHealth", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("EIBatteryHealth", "DESIGN_CAPACITY"));
            selectQuery.addSelectColumn(Column.getColumn("EIBatteryHealth", "FULL_CHARGE_CAPACITY"));

            // No WHERE clause is set when resourceID is null, so the join alone decides which
            // devices are scored.
            if (resourceID != null) {
                Criteria criteria = new Criteria(new Column("EIBatteryHealth", "RESOURCE_ID"), resourceID,
                        0);
                selectQuery.setCriteria(criteria);
            }
            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            if (dataSetWrapper != null) {
                // Calculating the battery percentage and populating to the resources - rule
                // score table
                while (dataSetWrapper.next()) {

                    // The value is read through String.valueOf and parsed, so it becomes a Long
                    // whatever numeric type the column returns.
                    Long resourceId = Long.parseLong(String.valueOf(dataSetWrapper.getValue("RESOURCE_ID")));

                    // Obtaining full charge capacity and design capacity
                    Long fullChargeCapacity = (Long) dataSetWrapper.getValue("FULL_CHARGE_CAPACITY");
                    // Integer division truncates the percentage: 44,999 of 50,000 gives 4,499,900
                    // / 50,000 = 89. A full charge above design, such as 52,000, gives 104, which
                    // is stored unchanged.
                    Long designCapacity = (Long) dataSetWrapper.getValue("DESIGN_CAPACITY");

                    // Calculating battery percentage
                    int batteryPercentage = (int) ((fullChargeCapacity * 100) / designCapacity);

                    // Populating to ResourceRuleScore table
                    populateToResourceRuleScoreTable(resourceId, batteryPercentage, ruleID);
                }

            }
        }
        catch (Exception e) {
            // A failure on any row stops the remaining devices and is only logged.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while calculating the score for battery health template: ", e);
        }
    }

    /**
     * Scores free disk space in four bands from each device's newest EIDiskSpace row for the drive
     * chosen by the rule's is_os_drive setting. The argument order (ruleTemplateId, resourceID,
     * ruleID) differs from the battery method. A null resourceID covers every managed device.
     */
    public static void calculateResourceRuleScoreForFreeDiskSpace(Long ruleTemplateId, Long resourceID, Long ruleID) {
        try {
            Long currentTimeMillis = System.currentTimeMillis();
            
            // Each property set returned for this template and ruleID produces one full query and
            // scoring pass.
            ArrayList<Properties> ruleProps = EICommonUtil.getInstance().getEnabledRulePropsForRuleTemplate(ruleTemplateId, Boolean.TRUE, ruleID);
            for (Properties ruleProp : ruleProps) {
                // ruleValueMap holds the rule's settings as strings; is_os_drive is the only one
                // read here.
                HashMap<String, String> rulePropMap = (HashMap<String, String>) ruleProp.get("ruleValueMap");
                String isOSDriveStr = rulePropMap.get("is_os_drive");
                // parseBoolean returns false for null or for any text other than "true" in any
                // letter case, so a missing setting keeps $total.
                boolean isOSDrive = Boolean.parseBoolean(isOSDriveStr);
                String driveName = "$total";
                if(isOSDrive) {
                    driveName = "$total_os";
                }
                EA_LOGGER.log(Level.INFO, "Rule ID - {0} and driveName - {1}", new Object[] { ruleID, driveName });
                // The same criteria is used in the subquery and in the outer query. The subquery
                // finds the newest time for this drive, and the outer filter keeps other drives'
                // rows stamped at that same time from joining in.
                Criteria driveNameCriteria = new Criteria(Column.getColumn("EIDiskSpace", "DRIVE_NAME"), driveName, 0);
                // Querying for the last available free disk space
                SelectQuery subQuery = getMaxRowForTelemetryRuleTemplate(ruleTemplateId, currentTimeMillis, "EIDiskSpace", "RULE_TEMPLATE_ID", "RESOURCE_ID",
                        "COLLECTED_TIME", driveNameCriteria);

                DerivedTable derivedTable = new DerivedTable("ResourceMaxCollectedTime", subQuery);

                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIDiskSpace"));
                Join derivedTableJoin = new Join(Table.getTable("EIDiskSpace"), derivedTable,
                        new String[] { "RESOURCE_ID", "COLLECTED_TIME" }, new String[] { "RESOURCE_ID", "MAX_COLLECTED_TIME" },
                        Join.INNER_JOIN);
                selectQuery.addJoin(derivedTableJoin);
                selectQuery.addSelectColumn(Column.getColumn("EIDiskSpace", "RESOURCE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("EIDiskSpace", "TOTAL_DISK_CAPACITY"));
                selectQuery.addSelectColumn(Column.getColumn("EIDiskSpace", "CURRENT_DISK_CAPACITY"));

                // Both branches set the drive filter, because setCriteria replaces rather than
                // adds; with a device it is ANDed with the device match.
                if (resourceID != null) {
                    Criteria criteria = new Criteria(new Column("EIDiskSpace", "RESOURCE_ID"), resourceID, 0);
                    selectQuery.setCriteria(criteria.and(driveNameCriteria));
                }
                else {
                    selectQuery.setCriteria(driveNameCriteria);
                }

                DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                // Band edges in bytes, converted once per pass and reused for every row.
                if (dataSetWrapper != null) {

                    // Converting thresholds into bytes
                    Long GB_25 = Measurement.getCategory("storage").convert(25L, "GB", "bytes");
                    Long GB_15 = Measurement.getCategory("storage").convert(15L, "GB", "bytes");
                    Long GB_5 = Measurement.getCategory("storage").convert(5L, "GB", "bytes");
                    Long GB_1 = Measurement.getCategory("storage").convert(1L, "GB", "bytes");

                    // Calculating the score and populating to the resources - rule score
                    // table
                    while (dataSetWrapper.next()) {

                        // Parsed from text, as in the battery method, so any numeric column type
                        // becomes a Long.
                        Long resourceId = Long.parseLong(String.valueOf(dataSetWrapper.getValue("RESOURCE_ID")));

                        // Obtaining free disk space
                        Long freeDiskSpace = (Long) dataSetWrapper.getValue("CURRENT_DISK_CAPACITY");

                        // Calculating score
                        int score = 0;
                        // Upper edges are inclusive: exactly 25 GB scores 75, 10 GB scores 50, 3
                        // GB scores 25, and 1 GB or less keeps the initial 0.
                        if (freeDiskSpace > GB_25) {
                            score = 100;
                        }
                        else if (freeDiskSpace > GB_15 && freeDiskSpace <= GB_25) {
                            score = 75;
                        }
                        else if (freeDiskSpace > GB_5 && freeDiskSpace <= GB_15) {
                            score = 50;
                        }
                        else if (freeDiskSpace > GB_1 && freeDiskSpace <= GB_5) {
                            score = 25;
                        }

                        // Populating to ResourceRuleScore table
                        populateToResourceRuleScoreTable(resourceId, score, ruleID);
                    }

                }
            }
        }
        catch (Exception e) {
            // Any failure ends all remaining rules and devices of this call and is only logged.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while calculating the score for free disk space template: ", e);
        }
    }

    /**
     * Scores remaining warranty for every enabled rule of the template from each device's newest
     * EIDeviceExtn row in the last 30 days. resourceIDList limits the devices, and null scores all
     * of them. A zero expiry date means no score is written for that device.
     */
    public static void calculateResourceRuleScoreForDeviceWarranty(Long ruleTemplateID, List resourceIDList) {
        try {
            // Every enabled rule of the template is scored from the same device data; a null
            // result skips all work.
            ArrayList<Properties> ruleProps = EICommonUtil.getInstance().getEnabledRulePropsForRuleTemplate(ruleTemplateID);

            if (ruleProps != null) {
                for (Properties ruleProp : ruleProps) {
                    Long ruleID = (Long) ruleProp.get("ruleId");

                    // Taken per rule, so each rule's query window and remaining-warranty figures
                    // use their own moment.
                    Long currentTimeMillis = System.currentTimeMillis();

                    // Querying for the current available warranty of the resource
                    SelectQuery subQuery = getMaxRowForTelemetryRuleTemplate(ruleTemplateID, currentTimeMillis,
                            "EIDeviceExtn", null, "RESOURCE_ID", "COLLECTED_TIME", null);

                    // The derived table's alias must match the name used in the join below.
                    DerivedTable derivedTable = new DerivedTable("ResourceMaxCollectedTime", subQuery);

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
                    Join derivedTableJoin = new Join(Table.getTable("EIDeviceExtn"), derivedTable,
                            new String[] { "RESOURCE_ID", "COLLECTED_TIME" }, new String[] { "RESOURCE_ID", "MAX_COLLECTED_TIME" },
                            Join.INNER_JOIN);
                    selectQuery.addJoin(derivedTableJoin);
                    selectQuery.addSelectColumn(Column.getColumn("EIDeviceExtn", "RESOURCE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("EIDeviceExtn", "WARRANTY_EXPIRY_DATE"));

                    // Without a list no WHERE clause is set, and every device the join returns is
                    // scored.
                    if (resourceIDList != null) {
                        // Restricting to the given resources
                        Criteria criteria = new Criteria(new Column("EIDeviceExtn", "RESOURCE_ID"), resourceIDList.toArray(), 8);
                        selectQuery.setCriteria(criteria);
                    }

                    DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                    // Month thresholds in milliseconds; their exact lengths depend on how
                    // Measurement defines a month.
                    if (dataSetWrapper != null) {

                        // Converting thresholds into milliseconds
                        Long MONTHS_6 = Measurement.getCategory("time_duration").convert(6L, "month", "millisecond");
                        Long MONTHS_3 = Measurement.getCategory("time_duration").convert(3L, "month", "millisecond");
                        Long MONTHS_1 = Measurement.getCategory("time_duration").convert(1L, "month", "millisecond");

                        // Calculating the score and populating to the resources - rule score
                        // table
                        while (dataSetWrapper.next()) {

                            Long resourceId = (Long) dataSetWrapper.getValue("RESOURCE_ID");

                            // Obtaining warranty expiry date
                            Long warrantyExpiryDate = (Long) dataSetWrapper.getValue("WARRANTY_EXPIRY_DATE");

                            // A stored 0 counts as no known expiry. The device is skipped, and any
                            // earlier score for it stays in place.
                            if (warrantyExpiryDate != 0) {
                                // subtracting current milli from expiry date to check the remained
                                // warranty
                                Long warrantyExpiryInMillis = warrantyExpiryDate - currentTimeMillis;

                                int score = 0;
                                // Remaining time uses inclusive upper edges: more than 6 months
                                // gives 100, 4 months 75, 2 months 50 and 2 weeks 25. An expiry
                                // already passed, which leaves zero or a negative remainder, keeps
                                // 0.
                                if (warrantyExpiryInMillis > MONTHS_6) {
                                    score = 100;
                                }
                                else if (warrantyExpiryInMillis > MONTHS_3 && warrantyExpiryInMillis <= MONTHS_6) {
                                    score = 75;
                                }
                                else if (warrantyExpiryInMillis > MONTHS_1 && warrantyExpiryInMillis <= MONTHS_3) {
                                    score = 50;
                                }
                                else if (warrantyExpiryInMillis > 0 && warrantyExpiryInMillis <= MONTHS_1) {
                                    score = 25;
                                }

                                // Populating to ResourceRuleScore table
                                populateToResourceRuleScoreTable(resourceId, score, ruleID);
                            }
                        }

                    }
                }
            }
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while calculating the score for warranty score template: ", e);
        }
    }

    /**
     * Scores device age since shipping for every enabled rule of the template from each device's
     * newest EIDeviceExtn row in the last 30 days. resourceIdList limits the devices, and null
     * covers all of them.
     */
    public static void calculateResourceRuleScoreForDeviceAge(Long ruleTemplateID, List resourceIdList) {
        try {
            ArrayList<Properties> ruleProps = EICommonUtil.getInstance().getEnabledRulePropsForRuleTemplate(ruleTemplateID);

            if (ruleProps != null) {
                for (Properties ruleProp : ruleProps) {
                    Long ruleID = (Long) ruleProp.get("ruleId");

                    // Taken per rule; it is both the window end and the moment ages are measured
                    // from.
                    Long currentTimeMillis = System.currentTimeMillis();

                    // Querying for the current shipping date of the resource
                    SelectQuery subQuery = getMaxRowForTelemetryRuleTemplate(ruleTemplateID, currentTimeMillis,
                            "EIDeviceExtn", null, "RESOURCE_ID", "COLLECTED_TIME", null);

                    // The derived table's alias must match the name used in the join below.
                    DerivedTable derivedTable = new DerivedTable("ResourceMaxCollectedTime", subQuery);

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));

                    Join derivedTableJoin = new Join(Table.getTable("EIDeviceExtn"), derivedTable, new String[] { "RESOURCE_ID", "COLLECTED_TIME" },
                            new String[] { "RESOURCE_ID", "MAX_COLLECTED_TIME" }, Join.INNER_JOIN);
                    selectQuery.addJoin(derivedTableJoin);

                    selectQuery.addSelectColumn(Column.getColumn("EIDeviceExtn", "RESOURCE_ID"));
                    selectQuery.addSelectColumn(Column.getColumn("EIDeviceExtn", "SHIPPING_DATE"));

                    if (resourceIdList != null) {
                        Criteria criteria = new Criteria(new Column("EIDeviceExtn", "RESOURCE_ID"), resourceIdList.toArray(),
                                8);
                        selectQuery.setCriteria(criteria);
                    }

                    // The thresholds below are only computed when a result set comes back.
                    DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                    if (dataSetWrapper != null) {

                        // Converting thresholds into milliseconds
                        Long YEARS_2 = Measurement.getCategory("time_duration").convert(2L, "year", "millisecond");
                        Long YEARS_3 = Measurement.getCategory("time_duration").convert(3L, "year", "millisecond");
                        Long YEARS_4 = Measurement.getCategory("time_duration").convert(4L, "year", "millisecond");
                        Long YEARS_5 = Measurement.getCategory("time_duration").convert(5L, "year", "millisecond");

                        // Calculating the score and populating to the resources - rule score
                        // table
                        while (dataSetWrapper.next()) {

                            Long resourceId = (Long) dataSetWrapper.getValue("RESOURCE_ID");

                            // Obtaining shipping date
                            Long shippingDate = (Long) dataSetWrapper.getValue("SHIPPING_DATE");

                            // A 0 shipping date counts as unknown, and no score is written for
                            // that device.
                            if (shippingDate != 0) {
                                // subtracting shipping date from current milli to get the device age
                                Long shippingDateInMillis = currentTimeMillis - shippingDate;

                                int score = 0;
                                // Age bands use inclusive lower edges: under 2 years gives 100,
                                // exactly 2 years 75, 3.5 years 50 and 4.5 years 25. Five years or
                                // more keeps 0, and a future shipping date gives a negative age
                                // and so 100.
                                if (shippingDateInMillis < YEARS_2) {
                                    score = 100;
                                }
                                else if (shippingDateInMillis >= YEARS_2 && shippingDateInMillis < YEARS_3) {
                                    score = 75;
                                }
                                else if (shippingDateInMillis >= YEARS_3 && shippingDateInMillis < YEARS_4) {
                                    score = 50;
                                }
                                else if (shippingDateInMillis >= YEARS_4 && shippingDateInMillis < YEARS_5) {
                                    score = 25;
                                }

                                // Populating to ResourceRuleScore table
                                populateToResourceRuleScoreTable(resourceId, score, ruleID);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while calculating the score for device age template: ", e);
        }
    }

    /**
     * Looks for a ResourceRuleScore row for ruleID and resourceID calculated between the start of
     * today and now, and updates its score and time if found. Otherwise it inserts a fresh row.
     * The lookup joins through EIManagedResource and ManagedComputer, so only rows of managed
     * devices are found. Exceptions are logged and not thrown.
     */
    public static void populateToResourceRuleScoreTable(Long resourceID, Integer score, Long ruleID) {
        try {
            // One timestamp is both the query's upper bound and the CALCULATED_TIME written to the
            // row.
            Long currentTimeMillis = System.currentTimeMillis();

            EA_LOGGER.log(Level.INFO, "Rule score calculation has started for rule id {0} and resource id {1}", new Object[] { ruleID, resourceID });

            // Getting the start of today
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Same start-of-today derivation as calculateExperienceScore, so both agree on which
            // rows belong to today.
            Date date = sdf.parse(String.valueOf(LocalDate.now()));
            String dateInMillis = String.valueOf(date.getTime());

            // Creating select query
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));
            // Adding columns
            selectQuery.addSelectColumn(Column.getColumn("ResourceRuleScore", "RULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceRuleScore", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceRuleScore", "CALCULATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ResourceRuleScore", "RULE_SCORE"));
            // Joining EIManagedResources and ManagedComputers Table
            Join eiManagedResourcesTableJoin = new Join("ResourceRuleScore", "EIManagedResource",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join managedComputersTableJoin = new Join("EIManagedResource", "ManagedComputer",
                    new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            // Inner joins plus the two managed criteria limit the lookup to devices that are still
            // managed.
            selectQuery.addJoin(eiManagedResourcesTableJoin);
            selectQuery.addJoin(managedComputersTableJoin);
            // Setting criteria for installation and resource id and calculated time
            Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria installedCriteria = ResourceUtil.getDCManagedCriteria();
            Criteria ruleCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "RULE_ID"), ruleID,
                    0);
            Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "RESOURCE_ID"), resourceID,
                    0);
            // Only today's row is matched, so each new day starts a fresh row and earlier days'
            // scores stay as history.
            Criteria durationGreaterThanCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "CALCULATED_TIME"),
                    dateInMillis, 4);
            Criteria durationLessThanCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "CALCULATED_TIME"),
                    currentTimeMillis, 7);
            selectQuery.setCriteria(eiInstalledCriteria.and(installedCriteria).and(ruleCriteria).and(resourceCriteria)
                    .and(durationGreaterThanCriteria).and(durationLessThanCriteria));
            // Fetching results
            DataObject resourceRuleScoresDO = SyMUtil.getPersistence().get(selectQuery);
            // An empty result means no score exists today for this pair, so a new row is added
            // through DataAccess.add.
            if (resourceRuleScoresDO.isEmpty()) {
                // Creating a new row in ResourceRuleScore table if the score does not exist
                Row resourceRuleScoreNewRow = new Row("ResourceRuleScore");
                resourceRuleScoreNewRow.set("RULE_ID", ruleID);
                resourceRuleScoreNewRow.set("RESOURCE_ID", resourceID);
                resourceRuleScoreNewRow.set("CALCULATED_TIME", currentTimeMillis);
                resourceRuleScoreNewRow.set("RULE_SCORE", score);
                resourceRuleScoresDO.addRow(resourceRuleScoreNewRow);
                DataAccess.add(resourceRuleScoresDO);
            }
            else {
                // Updating the row in ResourceRuleScore table if the score already exists
                Row resourceRuleScoreRow = resourceRuleScoresDO.getRow("ResourceRuleScore");
                // getRow returns the first ResourceRuleScore row in the result. Its time and score
                // are overwritten and written back through DataAccess.update.
                resourceRuleScoreRow.set("CALCULATED_TIME", currentTimeMillis);
                resourceRuleScoreRow.set("RULE_SCORE", score);
                resourceRuleScoresDO.updateRow(resourceRuleScoreRow);
                DataAccess.update(resourceRuleScoresDO);
            }
            // Elapsed time is measured from the same timestamp that was written to the row.
            EA_LOGGER.log(Level.INFO, "Rule score calculation has ended for rule id {0} and took {1} ms", new Object[] { ruleID, (System.currentTimeMillis() - currentTimeMillis) });
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while populating to resource rule score table: ", e);
        }
    }

    /**
     * Scores event templates for each managed device contacted in the last 24 hours. Version 1
     * rules are scored per device here. Version 2 rules go to InsightGenerationHandler once per
     * template per call, with schedulerStartTime passed through. Any other version, or a template
     * id that is not positive, throws and ends the whole pass through the catch below.
     */
    public static void populateEventRuleResourceScore(Long schedulerStartTime) {

        try {
            // Templates already handed to InsightGenerationHandler in this call. Its
            // calculateScore takes no device, so it is not repeated for every device.
            List<String> calculatedRuleTemplate = new ArrayList<>();
            ArrayList<Long> resourceIDList = EICommonUtil.fetchEAManagedResourceIDList();
            // The cutoff is computed once, so all devices are compared with the same moment.
            long timeBefore24Hours = System.currentTimeMillis() - EIConstants.ONE_DAY_IN_MILLIS;
            for (Long resourceID : resourceIDList) {
                // A null last-contact time, or one at or before the cutoff, skips the device
                // entirely.
                Long lastContactedTime = EICommonUtil.getInstance().getLastContactTime(resourceID);
                // calculating scores only for devices contacted in last 24 hours
                if ((lastContactedTime != null) && (lastContactedTime > timeBefore24Hours)) {
                    for (String ruleTemplate : applicableRuleTemplates) {

                        // The rule id comes back as text and is parsed below; a template with no
                        // enabled rule (empty text) is not scored.
                        String ruleID = EICommonUtil.getRuleDetails(ruleTemplate);
                        if (ruleID.isEmpty()) continue;
                        // Template id and version are looked up again for every device and
                        // template pair, though they depend only on the rule id.
                        Long ruleTemplateID = RuleUtil.getRuleTemplateID(Long.parseLong(ruleID));
                        Long version = RuleUtil.getVersionId(Long.parseLong(ruleID));

                        SCHEDULER_LOGGER.log(Level.INFO, "Rule Template Name - {0} and Rule ID - {1} and Rule Template ID - {2}", new Object[] { ruleTemplate, ruleID, ruleTemplateID });
                        
                        // Version 1 uses the per-device incident scoring in this class.
                        if( ruleTemplateID > 0 && version==1){
                            calculateResourceRuleScoreForEvents(Long.parseLong(ruleID), ruleTemplateID, resourceID);
                        }
                        else if (ruleTemplateID > 0 && version==2) 
                        {
                            // Only the first device that reaches a version 2 template triggers its
                            // calculation in this call.
                            if(!calculatedRuleTemplate.contains(ruleTemplate)) {
                                new InsightGenerationHandler().calculateScore(ruleTemplateID, schedulerStartTime);
                                calculatedRuleTemplate.add(ruleTemplate);
                            }
                        }
                        else{
                            // Thrown inside both loops, so all remaining templates and devices are
                            // skipped for this call.
                            throw new Exception("Invalid Rule Template ID");   
                        }
                    }
                }
            }
        }
        catch (Exception exception) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in populateEventRuleResourceScore: ", exception);
        }
    }

    /**
     * Writes scores for many devices of one rule with one read and one write. Each map value
     * supplies score, plus count_of_event for event-based rules or otherwise a columnValues object
     * whose keys are column names. Rows stamped between the start of today and
     * scoreCalculationTime are updated; other devices get new rows.
     */
    public static void populateToResourceRuleScoreTableForNewVersionParams(HashMap<Long, JSONObject> resourceRuleScoreMap,
            Long ruleId, Long scoreCalculationTime, JSONObject scoreMappingJson, String ruleTemplateName, Boolean isScoreForEventBased) {
        try {
            // Used only to log how long the batch took.
            Long startTime = System.currentTimeMillis();

            SCHEDULER_LOGGER.log(Level.INFO, "Rule score calculation has started for rule id {0}", new Object[] { ruleId });

            // Getting the start of today
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(String.valueOf(LocalDate.now()));
            String dateInMilli = String.valueOf(date.getTime());

            // The map keys are the devices to write, and they also form the list criteria for the
            // lookup.
            Set<Long> resourceIdSet = resourceRuleScoreMap.keySet();

            String columnName = null;
            JSONObject columnValues = new JSONObject();
            
            if (isScoreForEventBased) {
                // For event-based rules, the mapping gives the ResourceRuleScore column that holds
                // the event count. If the key is missing, getString throws and nothing is written.
                columnName = scoreMappingJson.getString("count_of_event");
            }
            
            // Creating select query
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));

            // Adding columns
            selectQuery.addSelectColumn(new Column("ResourceRuleScore", "*"));
            // Joining EIManagedResources and ManagedComputers Table
            Join eiManagedResourcesTableJoin = new Join("ResourceRuleScore", "EIManagedResource"
                    , new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            Join managedComputersTableJoin = new Join("EIManagedResource", "ManagedComputer"
                    , new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            selectQuery.addJoin(eiManagedResourcesTableJoin);
            selectQuery.addJoin(managedComputersTableJoin);
            // Setting criteria for installation and resource id and calculated time
            Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria installedCriteria = ResourceUtil.getDCManagedCriteria();
            Criteria ruleCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "RULE_ID"), ruleId,
                    0);

            // Fetches today's rows for every listed device at once. The loop below picks each
            // device's row from this DataObject instead of querying again.
            Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "RESOURCE_ID"), resourceIdSet.toArray(),
                    8);
            Criteria durationGreaterThanCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "CALCULATED_TIME"), dateInMilli,
                    4);
            // The upper bound is the caller's calculation time, so a row stamped after it is not
            // matched and a second row gets added.
            Criteria durationLessThanCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "CALCULATED_TIME"),
                    scoreCalculationTime, 7);
            selectQuery.setCriteria(eiInstalledCriteria.and(installedCriteria).and(ruleCriteria).and(resourceCriteria)
                    .and(durationGreaterThanCriteria).and(durationLessThanCriteria));
            // Fetching results
            DataObject resourceRuleScoresDO = SyMUtil.getPersistence().get(selectQuery);
            for (Long resourceId : resourceRuleScoreMap.keySet()) {
                JSONObject jsonObject = resourceRuleScoreMap.get(resourceId);
                // score is turned into text, so a JSON number 85 is stored as "85". A missing
                // score key throws and aborts the batch before anything is written.
                String score = String.valueOf(jsonObject.get("score"));
                // A missing count_of_event defaults to 0.
                Long countOfEvents = (jsonObject.has("count_of_event")) ? jsonObject.getLong("count_of_event") : 0L;
                if(score==null){
                    continue;
                }
                Criteria resourceIdCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "RESOURCE_ID"), resourceId,
                        0);
                // Picks this device's row out of the batch result by RESOURCE_ID; null means the
                // device has no row for today.
                Row resourceRuleScoreRow = resourceRuleScoresDO.getRow("ResourceRuleScore", resourceIdCriteria);
                
                if (resourceRuleScoreRow != null) {
                    resourceRuleScoreRow.set("CALCULATED_TIME", scoreCalculationTime);
                    resourceRuleScoreRow.set("RULE_SCORE", score);
                    if (isScoreForEventBased) {
                        // The count goes into the column named by the mapping.
                        resourceRuleScoreRow.set(columnName, countOfEvents);
                    }
                    else {
                        // Every key of columnValues is written as the column of the same name,
                        // using its raw JSON value.
                        columnValues = jsonObject.getJSONObject("columnValues");
                        Iterator<String> iterator = columnValues.keys();
                        while(iterator.hasNext()){
                            String name = iterator.next();
                            resourceRuleScoreRow.set(name, columnValues.get(name));
                        } 
                    }
                    // Marks the row as changed in the DataObject. Nothing reaches the database
                    // until the single update after the loop.
                    resourceRuleScoresDO.updateRow(resourceRuleScoreRow);
                }
                else {
                    Row resourceRuleScoreNewRow = new Row("ResourceRuleScore");
                    resourceRuleScoreNewRow.set("RULE_ID", ruleId);
                    resourceRuleScoreNewRow.set("RESOURCE_ID", resourceId);
                    resourceRuleScoreNewRow.set("CALCULATED_TIME", scoreCalculationTime);
                    resourceRuleScoreNewRow.set("RULE_SCORE", score);
                    if (isScoreForEventBased) {
                        resourceRuleScoreNewRow.set(columnName, countOfEvents);
                    }
                    else {
                        columnValues = jsonObject.getJSONObject("columnValues");
                        Iterator<String> iterator = columnValues.keys();
                        while(iterator.hasNext()){
                            String name = iterator.next();
                            // New rows read each column value with getString, while the update
                            // path above sets the raw value.
                            String value = columnValues.getString(name);
                            resourceRuleScoreNewRow.set(name, value);
                        }
                    }
                    // Added to the same DataObject, so inserts and updates are saved together by
                    // the one update below.
                    resourceRuleScoresDO.addRow(resourceRuleScoreNewRow);
                }
            }
            // Updating ResourceRuleScore table rows
            SyMUtil.getPersistence().update(resourceRuleScoresDO);

            SCHEDULER_LOGGER.log(Level.INFO, "Rule score calculation has ended for rule id {0} and took {1} ms",
                    new Object[] { ruleId, (System.currentTimeMillis() - startTime) });
        }
        catch (Exception e) {
            // Because the write happens once at the end, a failure anywhere loses the whole batch
            // for this rule.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while populating to resource rule score table: ", e);
        }
    }

    /**
     * Scores the value-based templates for all devices at once. Version 1 templates with a branch
     * here go to this class's calculators, and version 2 templates go to InsightGenerationHandler.
     * A template id that is not positive, or any other version, throws and stops the remaining
     * templates.
     */
    public static void populateValueBasedRuleResourceScore(Long schedulerStartTime) {
        try {
            for (String ruleTemplate : applicableValueBasedRuleTemplates) {
                String ruleID = EICommonUtil.getRuleDetails(ruleTemplate);
                // An empty rule id means the template is skipped, as in the event pass.
                if (ruleID.isEmpty()) continue;
                Long ruleTemplateID = RuleUtil.getRuleTemplateID(Long.parseLong(ruleID));
                Long version = RuleUtil.getVersionId(Long.parseLong(ruleID));
                
                SCHEDULER_LOGGER.log(Level.INFO, "Rule Template Name - {0} and Rule ID - {1} and Rule Template ID - {2}", new Object[] { ruleTemplate, ruleID, ruleTemplateID });
                
                if (ruleTemplateID > 0 && version==1) {
                    // Each version 1 branch passes a null device or device list, so every managed
                    // device with recent data is scored.
                    if (ruleTemplate.equals("battery-health")) {
                        // calculating battery health for all resources
                        calculateResourceRuleScoreForBatteryHealth(Long.parseLong(ruleID), ruleTemplateID, null);
                    }
                    else if (ruleTemplate.equals("free-disk-space")) {    
                        // For free disk space, every rule of the template is found by
                        // TEMPLATE_NAME with no enabled filter in this query. Each rule is scored
                        // in turn, and the called method fetches that rule's properties through
                        // getEnabledRulePropsForRuleTemplate.
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Rule"));
                        selectQuery.addSelectColumn(new Column("Rule", "RULE_ID"));
                        Join ruletemplateJoin = new Join("Rule", "RuleTemplate", new String[] { "RULE_TEMPLATE_ID" },
                                new String[] { "RULE_TEMPLATE_ID" }, Join.INNER_JOIN);
                        selectQuery.addJoin(ruletemplateJoin);
                        Criteria criteria = new Criteria(new Column("RuleTemplate", "TEMPLATE_NAME"), ruleTemplate,
                                0);
                        selectQuery.setCriteria(criteria);
                        DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
                        while (dataSetWrapper.next()) {
                            long ruleId = Long.parseLong(String.valueOf(dataSetWrapper.getValue("RULE_ID")));
                            // Arguments follow that method's order: template id, device (null for
                            // all), then rule id.
                            calculateResourceRuleScoreForFreeDiskSpace(ruleTemplateID, null, ruleId);
                        }             
                    }
                    else if (ruleTemplate.equals("device-age")) {
                        // calculating device age for all resources
                        calculateResourceRuleScoreForDeviceAge(ruleTemplateID, null);
                    }
                    else if (ruleTemplate.equals("warranty")) {
                        // calculating warranty for all the resources 
                        calculateResourceRuleScoreForDeviceWarranty(ruleTemplateID, null);
                    }
    
                }
                else if( ruleTemplateID > 0 && version==2) {
                    // Version 2 is handed to InsightGenerationHandler with the scheduler start
                    // time.
                    new InsightGenerationHandler().calculateScore(ruleTemplateID, schedulerStartTime);
                }
                else{
                    // Ends the loop, so the templates after this one are not scored in this call.
                    throw new Exception("Invalid Rule Template ID");   
                }
            }
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in populateValueBasedRuleResourceScore: ", e);
        }
    }
}
