/*
 * Builds the data for an experience overview screen. That data covers the average experience score
 * and its change from the previous day, device counts against a baseline score, a four-bucket
 * score distribution, a per-day score trend and up to five insight cards. The query methods build
 * framework SelectQuery objects, narrow them by remote office and custom group through
 * EICommonUtil.getFilterSelectQuery, run them with DMDataSetWrapper, and turn the rows into plain
 * maps and lists. Several score queries share one shape: a grouped subquery finds each resource's
 * newest CALCULATED_TIME inside a time window, and joining it back on resource and time keeps only
 * that newest row. deviceExperience and experienceScoreRange call getResourceExperienceScore for
 * today's live average. The query methods catch and log exceptions instead of rethrowing, so
 * callers get partial or message-only results when something fails.
 */
package com.me.intelligence.core.api.v1.service;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.core.TimezoneUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.ruletemplate.handlers.BatteryHealthHandler;
import com.me.intelligence.core.ruletemplate.handlers.CPUUsageHandler;
import com.me.intelligence.core.ruletemplate.handlers.DeviceAgeHandler;
import com.me.intelligence.core.ruletemplate.handlers.DeviceWarrantyHandler;
import com.me.intelligence.core.ruletemplate.handlers.DiskSpaceUsageHandler;
import com.me.intelligence.core.ruletemplate.handlers.InsightGenerationHandler;
import com.me.intelligence.core.ruletemplate.handlers.MemoryUsageHandler;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.InsightUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.units.Measurement;
import com.me.intelligence.core.webclient.view.retriever.InsightsViewController;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Declares no instance fields, so every instance method depends only on its arguments, the
 * database and the EI parameters it reads, and one instance can serve any number of calls.
 */
public class IntelligenceOverviewService {

    /**
     * Both loggers are looked up by name and shared by all instances: progress messages go to
     * EA_LOGGER and every caught exception goes to EXCEPTION_LOGGER.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * This method is used to get the overview page device experience details
     */
    public Map deviceExperience(String remoteOfficeId, String customGroupId) throws Exception {
        // The result holds only "message" when initial data is not prepared. Otherwise it holds
        // overallExpericeScore (spelled as the callers read it), baselineScore, diffFromPrevious
        // and, when the baseline query succeeds, deviceCount. An exception at any step is logged
        // and the keys filled so far are returned.
        Map deviceExperienceMap = new HashMap<>();
        try {
            // Boolean.parseBoolean turns null or any text other than "true" (in any case) into
            // false, so a missing parameter also yields the message-only map.
            boolean initialDataPrepared = Boolean.parseBoolean(EICommonUtil.getEIParamValue("initialDataPrepared"));
            if (!initialDataPrepared) {
                deviceExperienceMap.put("message", I18N.getMsg("ei_common_no_data_msg"));
                return deviceExperienceMap;
            }
            // Passing 0 days takes each resource's newest score from the 24 hours ending now,
            // averaged over the filtered devices.
            Map todaysExperienceScoreMap = getResourceExperienceScore(0, remoteOfficeId, customGroupId);
            // Finds the newest CALCULATED_TIME over all resources joined to ManagedComputer, with
            // no office, group or time filter. The only use of this value is to choose whether a
            // separate previous-day score is fetched.
            SelectQuery calculatedTimeQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));
            Column latestCollectedTime = Column.getColumn("ResourceExperienceScore", "CALCULATED_TIME").maximum();
            latestCollectedTime.setColumnAlias("CALCULATED_TIME");
            Join managedResourceJoin = new Join("ResourceExperienceScore", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            calculatedTimeQuery.addJoin(managedResourceJoin);
            calculatedTimeQuery.addSelectColumn(latestCollectedTime);
            String formattedDateTime = "0";
            // Today's date and the newest calculation time are both formatted as dd-MM-yyyy in the
            // user's time zone, so they are compared as calendar days for that user and not as
            // instants.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            Calendar currentdate = Calendar.getInstance();
            TimeZone obj = TimeZone.getTimeZone(ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID());
            formatter.setTimeZone(obj);
            String todaysDate= formatter.format(currentdate.getTime());
            EA_LOGGER.log(Level.INFO, "Checking whether score for usertime zone is available or not");
            DMDataSetWrapper calculatedTimeSet = DMDataSetWrapper.executeQuery(calculatedTimeQuery);
            Long collectedTime = 0L;
            // The MAX aggregate gives at most one row. A null maximum leaves collectedTime at 0,
            // and DateFormat.format accepts the Long as epoch milliseconds, so the epoch date is
            // formatted and never equals today's date.
            while (calculatedTimeSet.next()) {
                formatter = new SimpleDateFormat("dd-MM-yyyy");
                formatter.setTimeZone(obj);
                collectedTime = Long.parseLong(calculatedTimeSet.getValue("CALCULATED_TIME") != null ? String.valueOf(calculatedTimeSet.getValue("CALCULATED_TIME")) : "0");
                formattedDateTime = formatter.format(collectedTime);
            }
            Map yesterdaysExperienceScoreMap = null;
            // The previous-day score is fetched when the newest calculation falls on the user's
            // today or lies before the current instant. Only a newest time that is later than now
            // and on another calendar day reuses today's map, which makes the difference 0, or
            // null when the score is 0.
            if (formattedDateTime.equals(todaysDate) || collectedTime < currentdate.getTimeInMillis()) {
                yesterdaysExperienceScoreMap = getResourceExperienceScore(1, remoteOfficeId, customGroupId);
            } else {
                yesterdaysExperienceScoreMap = todaysExperienceScoreMap;
            }
            deviceExperienceMap.put("overallExpericeScore", todaysExperienceScoreMap.get("experienceScore"));

            // The baseline is read once, so the value returned in baselineScore is the same value
            // used in both case criteria below.
            int baseLineScore = EICommonUtil.getBaselineScore();

            deviceExperienceMap.put("baselineScore", baseLineScore);
            // getResourceExperienceScore already stores whole numbers, so intValue and round leave
            // them unchanged, and a missing key or a null map entry counts as 0.
            Number expScore = (Number) todaysExperienceScoreMap.get("experienceScore");
            long todaysExperienceScore = expScore == null ? 0L : Math.round((double) expScore.intValue());
            expScore = (Number) yesterdaysExperienceScoreMap.get("experienceScore");
            long yesterdaysExperienceScore = expScore == null ? 0L : Math.round((double) expScore.intValue());
            // Example: today 72 and yesterday 68 give diffFromPrevious 4. A previous score of 0 is
            // treated as no data and stores null instead of the full value of today's score.
            if (yesterdaysExperienceScore != 0L) {
                deviceExperienceMap.put("diffFromPrevious", Integer.parseInt(String.valueOf(todaysExperienceScore - yesterdaysExperienceScore)));
            } else {
                deviceExperienceMap.put("diffFromPrevious", null);
            }
            // The overall count is today's number of newest-score rows. aboveBaseline and
            // belowBaseline are added to the same map only if the query below returns a row.
            Map deviceCount = new HashMap<>();
            deviceCount.put("overall", todaysExperienceScoreMap.get("deviceCount"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));

            // Each case expression adds 1 for a row whose EXPERIENCE_SCORE meets its criterion
            // against baseLineScore and 0 otherwise, so its summation counts devices. The above
            // and below columns use separate comparator codes and are counted independently of
            // each other.
            CaseExpression deviceAboveCaseExpression = new CaseExpression("DeviceAboveBaseLine");
            Criteria deviceAboveBaseLineCriteria = new Criteria(Column.getColumn("ResourceExperienceScore", "EXPERIENCE_SCORE"), baseLineScore, 4);
            deviceAboveCaseExpression.addWhen(deviceAboveBaseLineCriteria, 1);
            deviceAboveCaseExpression.elseVal(0);
            deviceAboveCaseExpression.setColumnAlias("DeviceAboveBaseLine");

            CaseExpression deviceBelowCaseExpression = new CaseExpression("DeviceBelowBaseLine");
            Criteria deviceBelowBaseLineCriteria = new Criteria(Column.getColumn("ResourceExperienceScore", "EXPERIENCE_SCORE"), baseLineScore, 7);
            deviceBelowCaseExpression.addWhen(deviceBelowBaseLineCriteria, 1);
            deviceBelowCaseExpression.elseVal(0);

            Column deviceAboveCaseColumn = deviceAboveCaseExpression.summation();
            Column deviceBelowCaseColumn = deviceBelowCaseExpression.summation();
            deviceAboveCaseColumn.setColumnAlias("DeviceAboveBaseLine");
            deviceBelowCaseColumn.setColumnAlias("DeviceBelowBaseLine");
            selectQuery.addSelectColumn(deviceAboveCaseColumn);
            selectQuery.addSelectColumn(deviceBelowCaseColumn);

            //subquery for finding the latest created experience score
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));
            subQuery.addSelectColumn(new Column("ResourceExperienceScore", "RESOURCE_ID"));
            //maximum time
            Column maxCollectedTime = new Column("ResourceExperienceScore", "CALCULATED_TIME").maximum();
            maxCollectedTime.setColumnAlias("MAXIMUM_TIME");
            subQuery.addSelectColumn(maxCollectedTime);
            Join eiManagedResourceJoin = new Join("ResourceExperienceScore", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            subQuery.addJoin(eiManagedResourceJoin);
            // The same ManagedComputer join object built for calculatedTimeQuery is added here, so
            // any change to that join affects both queries.
            subQuery.addJoin(managedResourceJoin);
            //grouByColumn
            ArrayList<Column> groupByColumnsList = new ArrayList<>();
            groupByColumnsList.add(new Column("ResourceExperienceScore", "RESOURCE_ID"));
            GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
            subQuery.setGroupByClause(groupByColumn);

            // The window is the last 24 hours ending at the current instant, not a calendar day.
            // At 10:00 it starts at 10:00 on the previous day, so an older score from the day
            // before is left out.
            Long endTime = System.currentTimeMillis();
            Long startTime = endTime - EIConstants.ONE_DAY_IN_MILLIS;
            Criteria startTimeCriteria = new Criteria(new Column("ResourceExperienceScore", "CALCULATED_TIME"), startTime, 4);
            Criteria eiEnabledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            // getFilterSelectQuery receives the time and EI-managed criteria and adds the remote
            // office and custom group restriction. Its returned query replaces subQuery, so every
            // filter must be in place before DerivedTable wraps it.
            subQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGroupId, subQuery, startTimeCriteria.and(eiEnabledCriteria));
            DerivedTable derivedTable = new DerivedTable("RESOURCETOCOLLECTEDTIME", subQuery);
            // Joining on both RESOURCE_ID and CALCULATED_TIME = MAXIMUM_TIME keeps one row per
            // resource, its newest. A resource with two rows at the same newest time matches twice
            // and is counted twice.
            Join derivedTableJoin = new Join(Table.getTable("ResourceExperienceScore"), derivedTable, new String[]{"RESOURCE_ID", "CALCULATED_TIME"}, new String[]{"RESOURCE_ID", "MAXIMUM_TIME"}, Join.INNER_JOIN);
            selectQuery.addJoin(derivedTableJoin);
            EA_LOGGER.log(Level.INFO, "Retriving the devices below and above the baseline");
            try {
                DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
                // Counts are stored as strings, with "0" when the sum is null. Since the summation
                // has no grouping, only one row is expected, and a later row would overwrite the
                // earlier values.
                while (dataSet.next()) {
                    String deviceAboveBaseLine = dataSet.getValue("DeviceAboveBaseLine") != null ? String.valueOf(dataSet.getValue("DeviceAboveBaseLine")) : "0";
                    String deviceBelowBaseLine = dataSet.getValue("DeviceBelowBaseLine") != null ? String.valueOf(dataSet.getValue("DeviceBelowBaseLine")) : "0";
                    deviceCount.put("aboveBaseline", deviceAboveBaseLine != null ? deviceAboveBaseLine : 0);
                    deviceCount.put("belowBaseline", deviceBelowBaseLine != null ? deviceBelowBaseLine : 0);
                }
                // deviceCount is published only after the baseline query has been read. If the
                // query fails, the response keeps its earlier keys and has no deviceCount.
                deviceExperienceMap.put("deviceCount", deviceCount);
            } catch (Exception e) {
                EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while reading data from RESOURCEEXPERIENCESCORE", e);
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in deviceExperience", e);
        }
        return deviceExperienceMap;
    }


    /**
     * This method is used to get the resource experience score details
     */
    public Map getResourceExperienceScore(int days, String remoteOfficeId, String customGroupId) throws Exception {
        // The result stays null if building or running the query throws. It becomes a new map once
        // the query has run, holding experienceScore as a rounded long and deviceCount as read
        // from the row.
        Map experienceScoreOfDay = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));
            Column experienceScore = Column.getColumn("ResourceExperienceScore", "EXPERIENCE_SCORE").average();
            experienceScore.setColumnAlias("experienceScore");
            selectQuery.addSelectColumn(experienceScore);
            Column countOfResourceId = Column.getColumn("ResourceExperienceScore", "RESOURCE_ID").count();
            countOfResourceId.setColumnAlias("deviceCount");
            selectQuery.addSelectColumn(countOfResourceId);
            Long endTime = 0L;
            // With days 1, endTime is today's midnight and startTime is yesterday's midnight, so
            // the window is the previous calendar day in the JVM's default zone. Any other value,
            // 0 included, ends at the current instant and starts 24 hours earlier.
            if (days == 1) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // LocalDate.now() prints as ISO yyyy-MM-dd. Parsing that text back with
                // SimpleDateFormat in the default zone gives the epoch milliseconds of today's
                // midnight.
                Date todayDate = sdf.parse(String.valueOf(LocalDate.now()));
                endTime = todayDate.getTime();
            } else {
                endTime = System.currentTimeMillis();
            }
            Long startTime = endTime - EIConstants.ONE_DAY_IN_MILLIS;

            //subquery for finding the latest created experience score
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));
            subQuery.addSelectColumn(new Column("ResourceExperienceScore", "RESOURCE_ID"));
            //maximum time
            Column maxCollectedTime = new Column("ResourceExperienceScore", "CALCULATED_TIME").maximum();
            maxCollectedTime.setColumnAlias("MAXIMUM_TIME");
            subQuery.addSelectColumn(maxCollectedTime);
            Join eiManagedResourceJoin = new Join("ResourceExperienceScore", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join managedResourceJoin = new Join("ResourceExperienceScore", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            subQuery.addJoin(eiManagedResourceJoin);
            subQuery.addJoin(managedResourceJoin);
            //grouByColumn
            ArrayList<Column> groupByColumnsList = new ArrayList<>();
            groupByColumnsList.add(new Column("ResourceExperienceScore", "RESOURCE_ID"));
            GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
            subQuery.setGroupByClause(groupByColumn);

            Criteria durationAboveCriteria = new Criteria(new Column("ResourceExperienceScore", "CALCULATED_TIME"), startTime, 4);
            Criteria eiManagedCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria criteria = durationAboveCriteria.and(eiManagedCriteria);
            // The endTime criterion is added for any nonzero days. With days 0 only the startTime
            // comparison and the EI-managed criterion apply.
            if (days != 0) {
                Criteria durationBelowCriteria = new Criteria(new Column("ResourceExperienceScore", "CALCULATED_TIME"), endTime, 6);
                criteria = criteria.and(durationBelowCriteria);
            }
            subQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGroupId, subQuery, criteria);
            DerivedTable derivedTable = new DerivedTable("RESOURCETOCOLLECTEDTIME", subQuery);
            Join derivedTableJoin = new Join(Table.getTable("ResourceExperienceScore"), derivedTable, new String[]{"RESOURCE_ID", "CALCULATED_TIME"}, new String[]{"RESOURCE_ID", "MAXIMUM_TIME"}, Join.INNER_JOIN);
            selectQuery.addJoin(derivedTableJoin);
            try {
                DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
                // Without GROUP BY the averages form at most one row, so the loop keeps that row's
                // values. A null average becomes 0. Otherwise intValue truncates before rounding,
                // so an average of 72.8 is stored as 72.
                experienceScoreOfDay = new HashMap<>();
                while (dataSet.next()) {
                    Number expScore = (Number) dataSet.getValue("experienceScore");
                    experienceScoreOfDay.put("experienceScore", expScore == null ? 0L : Math.round((double) expScore.intValue()));
                    experienceScoreOfDay.put("deviceCount", (Integer) dataSet.getValue("deviceCount"));
                }
                EA_LOGGER.log(Level.INFO, "Getting the experience score and device count");
            } catch (Exception e) {
                EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while reading data from RESOURCEEXPERIENCESCORE in getResourceExperienceScore", e);
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in getResourceExperienceScore", e);
        }
        return experienceScoreOfDay;
    }

    /**
     * This method is used to get the overall device experience score details
     */
    public List overAllExperience(String remoteOfficeId, String customGroupId) throws Exception {
        // The result is either a single message map or, for each result row, four maps in the
        // fixed order 0-25, 26-50, 51-75 and 76-100. Each map carries scoreRange and deviceCount,
        // with the count as a string.
        List list = new ArrayList<>();
        try {
            // As in deviceExperience, a missing or non-"true" parameter returns the no-data
            // message, here wrapped as the list's only element.
            boolean initialDataPrepared = Boolean.parseBoolean(EICommonUtil.getEIParamValue("initialDataPrepared"));
            if (!initialDataPrepared) {
                HashMap message = new HashMap<>();
                message.put("message", I18N.getMsg("ei_common_no_data_msg"));
                list.add(message);
                return list;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));
            /**
             * Case Expression
             */
            CaseExpression firstQuarterCaseExpression = new CaseExpression("FirstQuarter");
            // Each bucket passes its inclusive-looking bounds as a two-element Long array with
            // comparator code 14. The scoreRange labels written later are plain strings, so if
            // these arrays change, the labels must be changed with them.
            Criteria firstQuarterCriteria = new Criteria(Column.getColumn("ResourceExperienceScore", "EXPERIENCE_SCORE"), new Long[]{0l, 25l}, 14);
            firstQuarterCaseExpression.addWhen(firstQuarterCriteria, 1);
            firstQuarterCaseExpression.elseVal(0);
            Column firstQuarterCaseColumn = firstQuarterCaseExpression.summation();
            firstQuarterCaseColumn.setColumnAlias("FirstQuarter");

            CaseExpression secondQuarterCaseExpression = new CaseExpression("SecondQuarter");
            Criteria secondQuarterCriteria = new Criteria(Column.getColumn("ResourceExperienceScore", "EXPERIENCE_SCORE"), new Long[]{26l, 50l}, 14);
            secondQuarterCaseExpression.addWhen(secondQuarterCriteria, 1);
            secondQuarterCaseExpression.elseVal(0);
            Column secondQuarterCaseColumn = secondQuarterCaseExpression.summation();
            secondQuarterCaseColumn.setColumnAlias("SecondQuarter");

            CaseExpression thirdQuarterCaseExpression = new CaseExpression("ThirdQuarter");
            Criteria thirdQuarterCriteria = new Criteria(Column.getColumn("ResourceExperienceScore", "EXPERIENCE_SCORE"), new Long[]{51l, 75l}, 14);
            thirdQuarterCaseExpression.addWhen(thirdQuarterCriteria, 1);
            thirdQuarterCaseExpression.elseVal(0);
            Column thirdQuarterCaseColumn = thirdQuarterCaseExpression.summation();
            thirdQuarterCaseColumn.setColumnAlias("ThirdQuarter");

            CaseExpression forthQuarterCaseExpression = new CaseExpression("ForthQuarter");
            Criteria forthQuarterCriteria = new Criteria(Column.getColumn("ResourceExperienceScore", "EXPERIENCE_SCORE"), new Long[]{76l, 100l}, 14);
            forthQuarterCaseExpression.addWhen(forthQuarterCriteria, 1);
            forthQuarterCaseExpression.elseVal(0);
            Column forthQuarterCaseColumn = forthQuarterCaseExpression.summation();
            forthQuarterCaseColumn.setColumnAlias("ForthQuarter");

            // Uses the same 24-hour window ending now as deviceExperience, so both views count the
            // same newest-score rows for a given filter.
            Long endTime = System.currentTimeMillis();
            Long startTime = endTime - EIConstants.ONE_DAY_IN_MILLIS;
            Criteria startTimeCriteria = new Criteria(Column.getColumn("ResourceExperienceScore", "CALCULATED_TIME"), startTime, 4);

            //subquery for finding the latest created experience score
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));
            subQuery.addSelectColumn(new Column("ResourceExperienceScore", "RESOURCE_ID"));
            //maximum time
            Column maxCollectedTime = new Column("ResourceExperienceScore", "CALCULATED_TIME").maximum();
            maxCollectedTime.setColumnAlias("MAXIMUM_TIME");
            subQuery.addSelectColumn(maxCollectedTime);
            Join eimanagedResourceJoin = new Join("ResourceExperienceScore", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join managedResourceJoin = new Join("ResourceExperienceScore", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);

            subQuery.addJoin(eimanagedResourceJoin);
            subQuery.addJoin(managedResourceJoin);
            //grouByColumn
            ArrayList<Column> groupByColumnsList = new ArrayList<>();
            groupByColumnsList.add(new Column("ResourceExperienceScore", "RESOURCE_ID"));
            GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
            subQuery.setGroupByClause(groupByColumn);
            Criteria eiManagedCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            // Only rows that pass the time window, the EI-managed criterion and the office or
            // group filter reach the MAX per resource. Because of this, the derived table lists
            // only devices that are in scope.
            subQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGroupId, subQuery, startTimeCriteria.and(eiManagedCriteria));
            DerivedTable derivedTable = new DerivedTable("RESOURCETOCOLLECTEDTIME", subQuery);
            // Joining back on resource and newest time makes each device count once toward exactly
            // one summed bucket expression whose bounds contain its score.
            Join derivedTableJoin = new Join(Table.getTable("ResourceExperienceScore"), derivedTable, new String[]{"RESOURCE_ID", "CALCULATED_TIME"}, new String[]{"RESOURCE_ID", "MAXIMUM_TIME"}, Join.INNER_JOIN);
            selectQuery.addJoin(derivedTableJoin);

            selectQuery.addSelectColumn(firstQuarterCaseColumn);
            selectQuery.addSelectColumn(secondQuarterCaseColumn);
            selectQuery.addSelectColumn(thirdQuarterCaseColumn);
            selectQuery.addSelectColumn(forthQuarterCaseColumn);

            try {
                DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(selectQuery);
                // One aggregate row is expected, which yields exactly four maps. If the query
                // returns no row, the list stays empty and no no-data message is added.
                while (dataSet.next()) {
                    Map deviceRange = new HashMap<>();
                    String firstQuarterDevice = dataSet.getValue("FirstQuarter") != null ? String.valueOf(dataSet.getValue("FirstQuarter")) : "0";
                    String secondQuarterDevice = dataSet.getValue("SecondQuarter") != null ? String.valueOf(dataSet.getValue("SecondQuarter")) : "0";
                    String thirdQuarterDevice = dataSet.getValue("ThirdQuarter") != null ? String.valueOf(dataSet.getValue("ThirdQuarter")) : "0";
                    String forthQuarterDevice = dataSet.getValue("ForthQuarter") != null ? String.valueOf(dataSet.getValue("ForthQuarter")) : "0";

                    deviceRange.put("scoreRange", "0-25");
                    deviceRange.put("deviceCount", firstQuarterDevice != null ? firstQuarterDevice : 0);
                    list.add(deviceRange);

                    deviceRange = new HashMap<>();
                    deviceRange.put("scoreRange", "26-50");
                    deviceRange.put("deviceCount", secondQuarterDevice != null ? secondQuarterDevice : 0);
                    list.add(deviceRange);

                    deviceRange = new HashMap<>();
                    deviceRange.put("scoreRange", "51-75");
                    deviceRange.put("deviceCount", thirdQuarterDevice != null ? thirdQuarterDevice : 0);
                    list.add(deviceRange);

                    deviceRange = new HashMap<>();
                    deviceRange.put("scoreRange", "76-100");
                    deviceRange.put("deviceCount", forthQuarterDevice != null ? forthQuarterDevice : 0);
                    list.add(deviceRange);
                }
            } catch (Exception e) {
                // On a failure while reading, the exception is logged and the list is returned
                // with whatever maps were appended before the failure.
                EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while calculating overAllExperience", e);
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in overAllExperience", e);
        }
        return list;
    }

    /**
     * This method is used to get the experience scoreRange details
     */
    public Map experienceScoreRange(String remoteOfficeId, String customGroupId, Integer duration) throws Exception {
        // A TreeMap keeps the response keys in sorted order. Depending on the path, the result is
        // a message only, an empty map when duration is 0, baselineScore plus a message when no
        // rows match, or baselineScore plus overallExperience.
        Map responseMap = new TreeMap<>();
        try {
            boolean initialDataPrepared = Boolean.parseBoolean(EICommonUtil.getEIParamValue("initialDataPrepared"));
            if (!initialDataPrepared) {
                // This method uses the ei.common.NO_DATA_AVAILABLE key when data is not prepared,
                // while deviceExperience and overAllExperience use ei_common_no_data_msg.
                responseMap.put("message", I18N.getMsg("ei.common.NO_DATA_AVAILABLE"));
                return responseMap;
            }
            // Comparing an Integer with 0 unboxes it, so a null duration throws
            // NullPointerException. The outer catch logs it and the empty map is returned.
            if (duration == 0) {
                return responseMap;
            }

            // The keys of this map are matched against the date part of the converted
            // CALCULATED_TIME and against todayDate's yyyy-MM-dd text. A lookup only succeeds when
            // both use the same format.
            Map<String, Map> userTimeMap = EICommonUtil.getMapOfUserTimeZone(duration);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));

            //select average experience score
            Column averageExperienceScoreColumn = new Column("ResourceExperienceScore", "EXPERIENCE_SCORE").average();
            averageExperienceScoreColumn.setColumnAlias("AVERAGE_EXPERIENCE_SCORE");
            selectQuery.addSelectColumn(averageExperienceScoreColumn);

            // The COL_TO_USER_TIME_ZONE database function receives the raw column and a zone
            // argument. On MSSQL the argument is an offset string; on every other database it is
            // the zone ID of the user's TimeZone.
            String functionName = "COL_TO_USER_TIME_ZONE";
            Column mapped_param = new Column("ResourceExperienceScore", "CALCULATED_TIME");
            Column collectedTimeInUserTimeZone;
            if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {

                // offset for selected timezone id
                String timeZoneID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID();
                // The offset is rebuilt as a sign plus hours and minutes. For a remainder such as
                // +5:30 after the first three characters, the sign is "+", the time part "5:30"
                // has length 4 and is padded to "05:30", and the offset becomes "+05:30".
                String offset = TimezoneUtil.getTimeZone(timeZoneID).getOffset().substring(3);
                String signPart = offset.substring(0, 1);
                String timepart = offset.substring(1);
                timepart = (timepart.length() == 4) ? "0" + timepart : timepart;
                offset = signPart + timepart;

                collectedTimeInUserTimeZone = Column.createFunction(functionName, new Object[]{mapped_param, offset});
            } else {
                collectedTimeInUserTimeZone = Column.createFunction(functionName, new Object[]{mapped_param, ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone().toZoneId().getId()});
            }
            // The function column is named and aliased CALCULATED_TIME, so the converted value is
            // read back under that key in the loop below.
            collectedTimeInUserTimeZone.setColumnName("CALCULATED_TIME");
            collectedTimeInUserTimeZone.setColumnAlias("CALCULATED_TIME");

            selectQuery.addSelectColumn(collectedTimeInUserTimeZone);
            // Grouping is on the raw CALCULATED_TIME, not on the converted value, so each row
            // averages the scores of one calculation batch. Several batches on the same date give
            // several rows.
            ArrayList<Column> groupByList = new ArrayList<>();
            groupByList.add(new Column("ResourceExperienceScore", "CALCULATED_TIME"));
            GroupByClause groupByClause = new GroupByClause(groupByList);
            selectQuery.setGroupByClause(groupByClause);
            //sort column
            SortColumn sortColumn = new SortColumn(collectedTimeInUserTimeZone, true);
            selectQuery.addSortColumn(sortColumn);
            //join query
            Join eimanagedResourceJoin = new Join("ResourceExperienceScore", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(eimanagedResourceJoin);
            //end time and start time
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // durationInMillis is today's midnight in the JVM default zone. Subtracting duration +
            // 1 days reaches one day further back than duration: for duration 7 the window starts
            // eight days before today's midnight.
            Date date = sdf.parse(String.valueOf(LocalDate.now()));
            long durationInMillis = date.getTime();
            long startDateInMillis = durationInMillis - ((duration + 1) * EIConstants.ONE_DAY_IN_MILLIS);

            Criteria durationCriteria = new Criteria(new Column("ResourceExperienceScore", "CALCULATED_TIME"), startDateInMillis, 4);
            // Unlike the other score queries, this one passes only the time criterion to
            // getFilterSelectQuery and joins EIManagedResource but not ManagedComputer.
            Criteria queryCriteria = durationCriteria;
            selectQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGroupId, selectQuery, queryCriteria);
            /*           Sql query execution             */
            Locale locale = ApiFactoryProvider.getAuthUtilAccessAPI().getUserLocale();
            TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
            // Formats the JVM-zone midnight in the user's zone and locale. The result identifies
            // which date key stands for today and gets a live score instead of the stored one.
            String todayDate = Utils.getTime(durationInMillis, "yyyy-MM-dd", locale, timeZone);

            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            Long previousDayExpScore = 0L;
            List experienceScoreList = new ArrayList<>();
            Long diffFromPrevious = 0L;
            Long currentDayExperienceScore = 0L;
            responseMap.put("baselineScore", EICommonUtil.getBaselineScore());
            // getSize is checked before iterating. An empty result returns baselineScore together
            // with the no-data message and no overallExperience list.
            int dataSetSize = dataSetWrapper.getSize();
            if (dataSetSize == 0) {
                responseMap.put("message", I18N.getMsg("ei_common_no_data_msg"));
                return responseMap;
            }
            Boolean isFirstScoreCalculatedDay = Boolean.TRUE;
            Boolean flag = Boolean.TRUE;
            Map<String, Long> userDataFromDB = new TreeMap<>();
            while (dataSetWrapper.next()) {
                // This average is rounded directly from the double, so 72.6 becomes 73, while
                // getResourceExperienceScore truncates first. The date key is the text before the
                // first space. Rows that share a date overwrite one another, so the row read last
                // for that date wins.
                currentDayExperienceScore = Math.round(((Double) dataSetWrapper.getValue("AVERAGE_EXPERIENCE_SCORE")).doubleValue());
                String dateInString = String.valueOf(dataSetWrapper.getValue("CALCULATED_TIME"));
                dateInString = dateInString.split(" ")[0];
                userDataFromDB.put(dateInString, currentDayExperienceScore);
            }
            // Walks the day keys in the map's own iteration order. Example: D0 80, D1 82, D2
            // absent, D3 78. D0 is not emitted and seeds previous as 80. D1 gets diff 2. D2 is
            // emitted with no score and marks a gap. D3 gets a null diff because of the gap.
            Iterator<String> iterator = userTimeMap.keySet().iterator();
            boolean isNotScoreCalculatedDay = Boolean.FALSE;
            while (iterator.hasNext()) {
                Long score = 0L;
                String dateKey = iterator.next();
                Map innerMap = userTimeMap.get(dateKey);
                // The day maps from getMapOfUserTimeZone are changed in place and returned as list
                // entries. dataInMillis is copied to "date" for every day, whether or not it has a
                // score.
                innerMap.put("date", innerMap.get("dataInMillis"));
                if (userDataFromDB.containsKey(dateKey)) {
                    // The live value is used for today only when the database already has some row
                    // on today's date. Without such a row, today is treated as a day without a
                    // score.
                    if (dateKey.equals(todayDate)) {
                        Map todaysExperienceScoreMap = getResourceExperienceScore(0, remoteOfficeId, customGroupId);
                        Number expScore = (Number) todaysExperienceScoreMap.get("experienceScore");
                        score = expScore == null ? 0L : Math.round((double) expScore.intValue());
                    } else {
                        score = userDataFromDB.get(dateKey);
                    }
                    // A score of 0 counts as no data. It resets previous to 0 and marks a gap, so
                    // the next scored day gets a null diff instead of its full value.
                    if (score != 0L) {
                        innerMap.put("experienceScore", score);
                        // After a gap the flag is cleared once a scored day consumes it. The diff
                        // restarts from that day, and later days are compared with it normally.
                        if (isNotScoreCalculatedDay) {
                            innerMap.put("diffFromPrevious", null);
                            isNotScoreCalculatedDay = Boolean.FALSE;
                        } else {
                            innerMap.put("diffFromPrevious", score - previousDayExpScore);
                        }
                        previousDayExpScore = score;
                    } else {
                        previousDayExpScore = 0L;
                        isNotScoreCalculatedDay = Boolean.TRUE;
                    }
                }
                // Dates missing from the database keep a score of 0 and also mark a gap. Unlike a
                // stored zero, they leave previousDayExpScore unchanged.
                if (score == 0L) {
                    isNotScoreCalculatedDay = Boolean.TRUE;
                }
                // The first key only seeds previousDayExpScore, even with 0, and is never emitted.
                // This is why the start date reaches one day before duration.
                if (isFirstScoreCalculatedDay) {
                    isFirstScoreCalculatedDay = Boolean.FALSE;
                    previousDayExpScore = score;
                } else {
                    experienceScoreList.add(innerMap);
                }
            }
            responseMap.put("overallExperience", experienceScoreList);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in experienceScoreRange", e);
        }
        return responseMap;
    }

    /**
     * This method is used to get the time in long
     */
    public static Long formatTimeInMS(String date) {
        // Parses in the JVM default zone. The pattern's digits and colons are literal text, so the
        // input must be a date followed by exactly " 00:00:00", and the result is that day's
        // midnight in milliseconds.
        Date formattedDate = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
            formattedDate = sdf.parse(date);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in formatTimeInMS() in IntelligenceOverviewService ", e);
        }
        return formattedDate.getTime();
    }

    /**
     * This method is used to get the overview page insights details
     */

    public List overViewInsight(String remoteOfficeId, String customGroupId) {
        // The result holds up to five insight JSONObjects. A message map is appended when initial
        // data is not prepared, or when nothing qualifies. Any exception ends processing and
        // returns the entries built so far without these trailing messages.
        List responceList = new LinkedList();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(String.valueOf(LocalDate.now()));
            // last30Days is today's midnight in the JVM default zone minus 30 days, converted to
            // milliseconds by Measurement. The handlers receive it as the start of their
            // affected-device window.
            long last30Days = date.getTime();
            last30Days = last30Days-Measurement.getCategory("time_duration").convert(30L, "day", "millisecond");
            String lastIncidentGeneratedTime = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
            String insightGeneratedTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
            // INSIGHT_LAST_GENERATED_TIME takes precedence over lastIncidentGeneratedTime, and the
            // value stays 0 when neither is set. Non-numeric text throws NumberFormatException,
            // which ends the whole method through the outer catch.
            long schedulerLastRunTime = 0L;
            if (insightGeneratedTime != null) {
                schedulerLastRunTime = Long.parseLong(insightGeneratedTime);
            } else if (lastIncidentGeneratedTime != null) {
                schedulerLastRunTime = Long.parseLong(lastIncidentGeneratedTime);
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InsightMeta"));

            // The aliases repeat the qualified names, so the loop can read values under keys such
            // as "InsightMeta.INSIGHT_ID".
            Column insightIdColumn = new Column("InsightMeta", "INSIGHT_ID");
            insightIdColumn.setColumnAlias("InsightMeta.INSIGHT_ID");
            Column insightLastUpdatedColumn = new Column("InsightMeta", "LAST_UPDATED_TIME");
            insightLastUpdatedColumn.setColumnAlias("InsightMeta.LAST_UPDATED_TIME");

            Column ruleIdColumn = new Column("Insight", "RULE_ID");
            ruleIdColumn.setColumnAlias("Insight.RULE_ID");
            Column insightDisplayPatternColumn = new Column("Insight", "INSIGHT_DISPLAY_PATTERN");
            insightDisplayPatternColumn.setColumnAlias("Insight.INSIGHT_DISPLAY_PATTERN");
            Column ruleIndicatorColumn = new Column("RuleIndicator", "INDICATOR_NAME");
            ruleIndicatorColumn.setColumnAlias("RuleIndicator.INDICATOR_NAME");

            selectQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
            selectQuery.addSelectColumn(new Column("RuleTemplate", "VERSION"));
            selectQuery.addSelectColumn(insightIdColumn);
            selectQuery.addSelectColumn(insightLastUpdatedColumn);
            selectQuery.addSelectColumn(ruleIdColumn);
            selectQuery.addSelectColumn(insightDisplayPatternColumn);
            selectQuery.addSelectColumn(ruleIndicatorColumn);

            Join insightTableJoin = new Join("InsightMeta", "Insight", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"}, Join.INNER_JOIN);
            Join ruleTableJoin = new Join("Insight", "Rule", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN);
            Join ruleTemplateTableJoin = new Join("Rule", "RuleTemplate", new String[]{"RULE_TEMPLATE_ID"}, new String[]{"RULE_TEMPLATE_ID"}, Join.INNER_JOIN);
            Join ruleIndicatorTableJoin = new Join("RuleTemplate", "RuleIndicator", new String[]{"RULE_INDICATOR_ID"}, new String[]{"RULE_INDICATOR_ID"}, Join.INNER_JOIN);

            selectQuery.addJoin(insightTableJoin);
            selectQuery.addJoin(ruleTableJoin);
            selectQuery.addJoin(ruleTemplateTableJoin);
            selectQuery.addJoin(ruleIndicatorTableJoin);

            // The loop also reads devicesCount and json_param, which are not selected here, and
            // later extends the query's group-by list. Both therefore have to come from the query
            // returned by getInsightViewSelectQuery.
            selectQuery = InsightsViewController.getInsightViewSelectQuery(selectQuery, remoteOfficeId, customGroupId);

            // Rows arrive ordered by AFFECTED_DEVICE_COUNT with the ascending flag false. Because
            // the loop stops at five entries, this order decides which insights appear.
            selectQuery.addSortColumn(new SortColumn("InsightMeta", "AFFECTED_DEVICE_COUNT", false));
            //where
            Criteria insightCountCriteria = new Criteria(new Column("InsightMeta", "AFFECTED_DEVICE_COUNT"), 0, 5);
            selectQuery.setCriteria(insightCountCriteria);
            //group by
            GroupByClause groupByClause = selectQuery.getGroupByClause();
            List groupByColumns = groupByClause.getGroupByColumns();
            groupByColumns.add(new Column("RuleTemplate", "TEMPLATE_NAME"));
            groupByColumns.add(new Column("RuleTemplate", "VERSION"));

            groupByClause = new GroupByClause(groupByColumns);
            selectQuery.setGroupByClause(groupByClause);

            DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            Long version = 1l;
            boolean flag = true;
            // Stops at five collected entries. Rows skipped with continue do not count toward that
            // limit, so more than five rows may be read.
            while (dmDataSetWrapper.next() && responceList.size() != 5) {
                flag=false;
                long insightId = (Long) dmDataSetWrapper.getValue("InsightMeta.INSIGHT_ID");
                String displayPattern = String.valueOf(dmDataSetWrapper.getValue("Insight.INSIGHT_DISPLAY_PATTERN"));
                String indicatorName = String.valueOf(dmDataSetWrapper.getValue("RuleIndicator.INDICATOR_NAME"));
                // This is the divisor for every device percentage below. A value of 0 throws
                // ArithmeticException, which the outer catch logs, ending the loop.
                long deviceCount = Long.parseLong(String.valueOf(dmDataSetWrapper.getValue("devicesCount")));
                String ruleTemplate = String.valueOf(dmDataSetWrapper.getValue("TEMPLATE_NAME"));
                version = Long.parseLong(String.valueOf(dmDataSetWrapper.getValue("VERSION")));
                JSONParser jsonParser = new JSONParser();
                // json_param is parsed for every row, though only the warranty branch reads it. A
                // value that is not a JSON object ends the whole loop through the outer catch.
                JSONObject jsonObject = (JSONObject) jsonParser.parse(String.valueOf(dmDataSetWrapper.getValue("json_param")));
                org.json.simple.JSONObject responseJson = new org.json.simple.JSONObject();
                responseJson.put("insightId", insightId);
                responseJson.put("indicatorKey", indicatorName);
                String indicatorCategory = EICommonUtil.getIndicatorsCategory(indicatorName);
                // The three known keys pass through unchanged. Any other category maps to
                // application-indicator when it is exactly "Application" and to system-indicator
                // in all other cases.
                if (indicatorCategory.equals("system-indicator") || indicatorCategory.equals("application-indicator") || indicatorCategory.equals("security-indicator")) {
                    responseJson.put("indicatorKey", indicatorName);
                } else {
                    if (indicatorCategory.equals("Application")) {
                        responseJson.put("indicatorKey", "application-indicator");
                    } else {
                        responseJson.put("indicatorKey", "system-indicator");
                    }
                }
                // The label is the system one only when the indicator key is "system-indicator".
                // Every other key, including "security-indicator", gets the application label.
                if (responseJson.get("indicatorKey").equals("system-indicator")) {
                    responseJson.put("indicator", EICommonUtil.getMsgFromPropFile("ei.rules.type.system-indicator", false));
                } else {
                    responseJson.put("indicator", EICommonUtil.getMsgFromPropFile("ei.rules.type.application-indicator", false));
                }

                Map paramMap = new HashMap();
                // The app-crash pattern skips getInsightParam and keeps an empty map. For that
                // reason its branch is the only version-1 branch that does not require params.
                if (!displayPattern.equals("ei.insights.default.app-crash.pattern")) {
                    paramMap = InsightUtil.getInsightParam(displayPattern);
                }
                // The count is reset for every row, so a branch that finds no result row keeps 0
                // and skips the insight.
                long insightResCount = 0L;
                // The branches match the display pattern exactly. A version-1 row with an unknown
                // pattern or empty params, or a row whose version is neither 1 nor 2, is still
                // appended with only insightId, indicatorKey and indicator.
                if (version == 1) {
                    if (displayPattern.equals("ei.insights.default.cpu-usage.pattern") && !paramMap.isEmpty()) {
                        // The CPU threshold is substituted for {0}. This branch and the memory
                        // branch read only the first result row, while the later branches keep the
                        // last row.
                        String paramValue = paramMap.get("cpu_usage_percent").toString();

                        SelectQuery query = new CPUUsageHandler().getAffectedDeviceCountQuery(paramMap, last30Days, schedulerLastRunTime, remoteOfficeId, customGroupId);
                        DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(query);

                        if (resultSet.next()) {
                            insightResCount = (Integer) resultSet.getValue("RESOURCE_COUNT");
                        }
                        if (insightResCount == 0L) {
                            continue;
                        }
                        // Integer division truncates. For example, 12 affected of 40 devices gives
                        // 30, and 7 of 40 gives 17 instead of 17.5.
                        long devicePercent = (insightResCount * 100) / deviceCount;
                        // The message is first resolved with an empty parameter map, and the
                        // placeholders are then replaced as plain text.
                        displayPattern = EICommonUtil.getMsgFromPropFile(displayPattern, true, new Object[]{new HashMap()});
                        displayPattern = displayPattern.replace("{0}", paramValue);
                        displayPattern = displayPattern.replace("{device_percentage}", String.valueOf(devicePercent));
                        responseJson.put("insightDisplayName", displayPattern);
                        responseJson.put("affectedDeviceCount", insightResCount);
                    } else if (displayPattern.equals("ei.insights.default.memory-usage.pattern") && !paramMap.isEmpty()) {
                        // Follows the same steps as the CPU branch but uses memory_usage_percent
                        // and MemoryUsageHandler.
                        String paramValue = paramMap.get("memory_usage_percent").toString();
                        SelectQuery query = new MemoryUsageHandler().getAffectedDeviceCountQuery(paramMap, last30Days, schedulerLastRunTime, remoteOfficeId, customGroupId);
                        DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(query);

                        if (resultSet.next()) {
                            insightResCount = (Integer) resultSet.getValue("RESOURCE_COUNT");
                        }
                        if (insightResCount == 0L) {
                            continue;
                        }
                        long devicePercent = (insightResCount * 100) / deviceCount;

                        displayPattern = EICommonUtil.getMsgFromPropFile(displayPattern, true, new Object[]{new HashMap()});
                        displayPattern = displayPattern.replace("{0}", paramValue);
                        displayPattern = displayPattern.replace("{device_percentage}", String.valueOf(devicePercent));
                        responseJson.put("insightDisplayName", displayPattern);
                        responseJson.put("affectedDeviceCount", insightResCount);

                    } else if (displayPattern.equals("ei.insights.default.battery-health.pattern") && !paramMap.isEmpty()) {
                        // The battery-health message fills only {device_percentage}. No threshold
                        // value is substituted.
                        SelectQuery query = new BatteryHealthHandler().getAffectedDeviceCountQuery(paramMap, last30Days, schedulerLastRunTime, remoteOfficeId, customGroupId);
                        DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(query);
                        while (resultSet.next()) {
                            insightResCount = (Integer) resultSet.getValue("RESOURCE_COUNT");
                        }
                        if (insightResCount == 0L) {
                            continue;
                        }
                        long devicePercent = (insightResCount * 100) / deviceCount;

                        displayPattern = EICommonUtil.getMsgFromPropFile(displayPattern, true, new Object[]{new HashMap()});
                        displayPattern = displayPattern.replace("{device_percentage}", String.valueOf(devicePercent));
                        responseJson.put("insightDisplayName", displayPattern);
                        responseJson.put("affectedDeviceCount", insightResCount);

                    } else if (displayPattern.equals("ei.insights.default.free-disk-space.pattern") && !paramMap.isEmpty()) {

                        // The free-disk-space and OS-drive variants differ only in the "$total" or
                        // "$total_os" argument and in the Boolean flag. Both put free_disk_space
                        // into {0}.
                        SelectQuery query = DiskSpaceUsageHandler.getAffectedDeviceQuery(paramMap, last30Days, schedulerLastRunTime, remoteOfficeId, customGroupId, "$total", Boolean.FALSE);
                        DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(query);
                        while (resultSet.next()) {
                            insightResCount = (Integer) resultSet.getValue("RESOURCE_COUNT");
                        }
                        if (insightResCount == 0L) {
                            continue;
                        }
                        long devicePercent = (insightResCount * 100) / deviceCount;

                        displayPattern = EICommonUtil.getMsgFromPropFile(displayPattern, true, new Object[]{new HashMap()});
                        displayPattern = displayPattern.replace("{device_percentage}", String.valueOf(devicePercent));
                        displayPattern = displayPattern.replace("{0}", String.valueOf(paramMap.get("free_disk_space")));
                        responseJson.put("insightDisplayName", displayPattern);
                        responseJson.put("affectedDeviceCount", insightResCount);
                    } else if (displayPattern.equals("ei.insights.default.free-disk-space-os.pattern") && !paramMap.isEmpty()) {

                        SelectQuery query = DiskSpaceUsageHandler.getAffectedDeviceQuery(paramMap, last30Days, schedulerLastRunTime, remoteOfficeId, customGroupId, "$total_os", Boolean.TRUE);
                        DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(query);
                        while (resultSet.next()) {
                            insightResCount = (Integer) resultSet.getValue("RESOURCE_COUNT");
                        }
                        if (insightResCount == 0L) {
                            continue;
                        }
                        long devicePercent = (insightResCount * 100) / deviceCount;

                        displayPattern = EICommonUtil.getMsgFromPropFile(displayPattern, true, new Object[]{new HashMap()});
                        displayPattern = displayPattern.replace("{device_percentage}", String.valueOf(devicePercent));
                        displayPattern = displayPattern.replace("{0}", String.valueOf(paramMap.get("free_disk_space")));
                        responseJson.put("insightDisplayName", displayPattern);
                        responseJson.put("affectedDeviceCount", insightResCount);
                    } else if (displayPattern.equals("ei.insights.default.app-crash.pattern")) {
                        // Reads this insight's computed parameters and keeps the value mapped to
                        // application_exe_id. If several rows match, the last one wins. If none
                        // match, the id stays null.
                        SelectQuery insightParamQuery = new SelectQueryImpl(Table.getTable("InsightParam"));
                        insightParamQuery.addSelectColumn(new Column("InsightParam", "MAPPED_PARAM"));
                        insightParamQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));
                        Join join = new Join("InsightParam", "InsightParamComputed", new String[]{"INSIGHT_PARAM_ID"}, new String[]{"INSIGHT_PARAM_ID"}, Join.INNER_JOIN);
                        insightParamQuery.addJoin(join);
                        Criteria criteria = new Criteria(new Column("InsightParam", "INSIGHT_ID"), insightId, 0);
                        insightParamQuery.setCriteria(criteria);
                        DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(insightParamQuery);
                        String applicationExeId = null;
                        String crashCount = null;
                        while (resultSet.next()) {
                            String paramKey = String.valueOf(resultSet.getValue("MAPPED_PARAM"));
                            if (paramKey.equals("application_exe_id")) {
                                applicationExeId = String.valueOf(resultSet.getValue("PARAM_VALUE"));
                            }
                        }
                        EA_LOGGER.log(Level.INFO, "Getting applicationId from the InsightParam table");

                        // Counts crash events per executable for devices that are both EI-managed
                        // and DC-managed. It also returns the file name used in the message.
                        SelectQuery query = new SelectQueryImpl(Table.getTable("AppEvent"));
                        query.addSelectColumn(new Column("EIApplicationExe", "FILE_NAME"));
                        Column countOfEvents = new Column("AppEvent", "APPLICATION_EXE_ID").count();
                        countOfEvents.setColumnAlias("COUNTOFEVENT");
                        query.addSelectColumn(countOfEvents);
                        Join eiApplicationExeTableJoin = new Join("AppEvent", "EIApplicationExe", new String[]{"APPLICATION_EXE_ID"}, new String[]{"APPLICATION_EXE_ID"}, Join.INNER_JOIN);
                        query.addJoin(eiApplicationExeTableJoin);
                        //join
                        Join eiManagedResourceJoin = new Join("AppEvent", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        query.addJoin(eiManagedResourceJoin);
                        /*
                         join managed computer for remote office id and custom group id
                         */
                        Join managedComputerJoin = new Join("EIManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                        query.addJoin(managedComputerJoin);

                        // COLLECTED_TIME is compared with a start one day before
                        // schedulerLastRunTime and with schedulerLastRunTime itself, so the crash
                        // count covers the day up to the last scheduler run.
                        Long startTime = schedulerLastRunTime - EIConstants.ONE_DAY_IN_MILLIS;
                        Criteria startTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), startTime, 4);
                        Criteria endTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), schedulerLastRunTime, 6);
                        Criteria installedCriteria = ResourceUtil.getIntelligenceManagedCriteria();
                        Criteria managedComputerCriteria = ResourceUtil.getDCManagedCriteria();

                        //applicationExe Id
                        Criteria applicationExeCriteria = new Criteria(new Column("EIApplicationExe", "APPLICATION_EXE_ID"), applicationExeId, 0);
                        Criteria appCrashCriteria = startTimeCriteria.and(endTimeCriteria).and(installedCriteria).and(managedComputerCriteria).and(applicationExeCriteria);
                        query = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGroupId, query, appCrashCriteria);
                        // Grouping on the executable id and file name gives one row per
                        // executable. With the id criterion, at most one row is expected, and the
                        // loop keeps the last row.
                        List groupByColumnListQuery = new ArrayList<>();
                        groupByColumnListQuery.add(new Column("AppEvent", "APPLICATION_EXE_ID"));
                        groupByColumnListQuery.add(new Column("EIApplicationExe", "APPLICATION_EXE_ID"));
                        groupByColumnListQuery.add(new Column("EIApplicationExe", "FILE_NAME"));
                        GroupByClause selectQueryGroupBy = new GroupByClause(groupByColumnListQuery);
                        query.setGroupByClause(selectQueryGroupBy);

                        resultSet = DMDataSetWrapper.executeQuery(query);
                        String applicationExeName = null;
                        while (resultSet.next()) {
                            applicationExeName = String.valueOf(resultSet.getValue("FILE_NAME"));
                            crashCount = resultSet.getValue("COUNTOFEVENT").toString();
                        }
                        // No matching crash row leaves crashCount null, and the insight is
                        // skipped. A non-null count is placed into the message as text.
                        if (crashCount == null) {
                            continue;
                        }
                        displayPattern = EICommonUtil.getMsgFromPropFile(displayPattern, true, new Object[]{new HashMap()});
                        displayPattern = displayPattern.replace("{app_name}", applicationExeName);
                        displayPattern = displayPattern.replace("{app_crash_count}", crashCount);
                        responseJson.put("insightDisplayName", displayPattern);

                        // getting affected device count
                        List applicationExeIdList = new LinkedList<>();
                        applicationExeIdList.add(applicationExeId);
                        // The affected-device lookup returns a map keyed by executable id. The id
                        // is therefore parsed to Long so it matches the key type.
                        Map responseMap = EICommonUtil.populateApplicationAffectedResourceCount(applicationExeIdList, remoteOfficeId, customGroupId, schedulerLastRunTime);

                        responseJson.put("affectedDeviceCount", responseMap.get(Long.parseLong(applicationExeId)));

                    } else if (displayPattern.equals("ei.insights.default.warranty.pattern") && !paramMap.isEmpty()) {
                        SelectQuery query = DeviceWarrantyHandler.getAffectedDeviceQuery(paramMap, last30Days, schedulerLastRunTime, remoteOfficeId, customGroupId);
                        DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(query);
                        while (resultSet.next()) {
                            insightResCount = (Integer) resultSet.getValue("RESOURCE_COUNT");
                        }
                        if (insightResCount == 0L) {
                            continue;
                        }
                        long devicePercent = (insightResCount * 100) / deviceCount;
                        displayPattern = EICommonUtil.getMsgFromPropFile(displayPattern, true, new Object[]{new HashMap()});
                        displayPattern = displayPattern.replace("{device_percentage}", String.valueOf(devicePercent));
                        long currentTime = System.currentTimeMillis();
                        // shipping_date from json_param is used as a number of days added to now.
                        // For example, 30 gives the current time plus 30 days. The first three
                        // space-separated tokens of the formatted time fill {0}.
                        long warrantyExpiryDate = currentTime + (EIConstants.ONE_DAY_IN_MILLIS * Long.parseLong(String.valueOf(jsonObject.get("shipping_date"))));
                        String warrantyExpiresIn = Utils.getTime(Long.valueOf(warrantyExpiryDate));
                        String[] dateArr = warrantyExpiresIn.split(" ");
                        displayPattern = displayPattern.replace("{0}", dateArr[0] + " " + dateArr[1] + " " + dateArr[2]);
                        responseJson.put("insightDisplayName", displayPattern);
                        responseJson.put("affectedDeviceCount", insightResCount);

                    } else if (displayPattern.equals("ei.insights.default.device-age.pattern") && !paramMap.isEmpty()) {
                        // Device age fills only {device_percentage}, like battery health.
                        SelectQuery query = DeviceAgeHandler.getAffectedDeviceQuery(paramMap, last30Days, schedulerLastRunTime, remoteOfficeId, customGroupId);
                        DMDataSetWrapper resultSet = DMDataSetWrapper.executeQuery(query);
                        while (resultSet.next()) {
                            insightResCount = (Integer) resultSet.getValue("RESOURCE_COUNT");
                        }
                        if (insightResCount == 0L) {
                            continue;
                        }
                        long devicePercent = (insightResCount * 100) / deviceCount;
                        displayPattern = EICommonUtil.getMsgFromPropFile(displayPattern, true, new Object[]{new HashMap()});
                        displayPattern = displayPattern.replace("{device_percentage}", String.valueOf(devicePercent));
                        responseJson.put("insightDisplayName", displayPattern);
                        responseJson.put("affectedDeviceCount", insightResCount);
                    }

                } else if (version == 2) {
                    // Version 2 reads the generation time again. If the parameter is missing, it
                    // falls back to lastIncidentGeneratedTime, and Long.parseLong(null) throws
                    // NumberFormatException when neither parameter is set.
                    String incidentGeneratedTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
                    Long endTime = 0L;
                    if (incidentGeneratedTime != null) {
                        endTime = Long.parseLong(incidentGeneratedTime);
                    } else {
                        endTime = Long.parseLong(lastIncidentGeneratedTime);
                    }

                    // The affected count is the number of rows in the returned data set, not a
                    // RESOURCE_COUNT column.
                    DMDataSetWrapper resultSet=InsightGenerationHandler.getAffectedDeviceCountQuery(ruleTemplate,insightId, last30Days, endTime, remoteOfficeId,customGroupId);
                    insightResCount = resultSet.getSize();
                    if (insightResCount == 0L) {
                        continue;
                    }
                    long devicePercent = (insightResCount * 100) / deviceCount;

                    // Reloads the insight's display pattern. Parameter values with display units
                    // become the fields map that the message formatter substitutes into the
                    // pattern.
                    SelectQuery insightQuery = new SelectQueryImpl(Table.getTable("Insight"));
                    insightQuery.addSelectColumn(new Column("Insight", "INSIGHT_ID"));
                    insightQuery.addSelectColumn(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"));
                    Criteria insightIdCriteria = new Criteria(new Column("Insight", "INSIGHT_ID"), insightId, 0);
                    insightQuery.setCriteria(insightIdCriteria);
                    DataObject dataObject = SyMUtil.getPersistence().get(insightQuery);

                    org.json.JSONObject insightParamJson = EICommonUtil.getInsightParamWithDisplayUnit(insightId);
                    Iterator<String> iterator = insightParamJson.keys();
                    Map fields = new HashMap();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        org.json.JSONObject paramJson = insightParamJson.getJSONObject(key);
                        fields.put(key, paramJson.getString("PARAM_VALUE"));
                    }

                    // An insight with no row is skipped. The percentage and parameter lookups
                    // above have already run for it.
                    if (dataObject.isEmpty()) {
                        continue;
                    } else {
                        Row insightRow = dataObject.getFirstRow("Insight");
                        displayPattern = EICommonUtil.getMsgFromPropFile(String.valueOf(insightRow.get("INSIGHT_DISPLAY_PATTERN")), true, new Object[]{fields});
                        displayPattern = displayPattern.replace("{device_percentage}", String.valueOf(devicePercent));
                        responseJson.put("insightDisplayName", displayPattern);
                        responseJson.put("affectedDeviceCount", insightResCount);
                    }
                }
                responceList.add(responseJson);
            }
            // The readiness flag is checked only after the loop. When data is not prepared, the
            // message is appended even if insight entries were collected.
            boolean initialDataPrepared = Boolean.parseBoolean(EICommonUtil.getEIParamValue("initialDataPrepared"));
            if (!initialDataPrepared) {
                HashMap message = new HashMap<>();
                message.put("message", I18N.getMsg("ei.common.NO_DATA_AVAILABLE"));
                responceList.add(message);
            }
            if (initialDataPrepared && responceList.size() == 0) {
                HashMap message = new HashMap<>();
                // An empty result with a specific office or group filter uses
                // ei_common_no_data_msg. With no filter, or with "all" in any case, it uses
                // ei.common.NO_DATA_AVAILABLE.
                if((remoteOfficeId!=null && !remoteOfficeId.equalsIgnoreCase("all")) || (customGroupId!=null && !customGroupId.equalsIgnoreCase("all"))){
                    message.put("message", I18N.getMsg("ei_common_no_data_msg"));
                }
                else{
                    message.put("message", I18N.getMsg("ei.common.NO_DATA_AVAILABLE"));
                }
                responceList.add(message);
            }

        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in overViewInsights", e);
        }
        return responceList;
    }
}
