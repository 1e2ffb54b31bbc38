/*
 * Keeps insight bookkeeping in the database: the affected-device count and timestamps in
 * InsightMeta, per-parameter values in InsightParamComputed, and a display-parameter map read from
 * Insight and InsightParam. Every method is static and shares no state except the two loggers.
 * Each one builds a SelectQuery, reads either a DataObject or a DMDataSetWrapper, edits or creates
 * rows, and writes them back through SyMUtil.getPersistence(). populateInsightParamComputedTable
 * relies on fetchInsightParamMap for values taken from RuleParam. Failures are caught and logged,
 * so callers see them only as false from generateInsightMeta, as empty maps, or in the exception
 * log.
 */
package com.me.intelligence.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsightUtil {
    /**
     * Receives INFO-level progress messages, while the exception logger below gets SEVERE entries
     * with the stack trace.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * Upserts the InsightMeta row for one insight with the new affected-device count and returns
     * true once the write succeeds; any exception is logged and the method returns false.
     */
    public static boolean generateInsightMeta(long insightId, int resourceCount) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InsightMeta"));
            query.addSelectColumn(new Column("InsightMeta", "INSIGHT_ID"));
            query.addSelectColumn(new Column("InsightMeta", "AFFECTED_DEVICE_COUNT"));
            query.setCriteria(new Criteria(new Column("InsightMeta", "INSIGHT_ID"), insightId, QueryConstants.EQUAL));

            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row insightMetaRow = dataObject.getFirstRow("InsightMeta");
                long currentCount = insightMetaRow.getLong("AFFECTED_DEVICE_COUNT");
                // ADDED_TIME restarts only when an insight goes from zero affected devices to
                // some. For example, stored 0 and new 5 resets it, but stored 3 and new 5 keeps
                // it. removeGeneratedInsights sets the count to 0, so a later positive count gets
                // a fresh ADDED_TIME.
                if ((currentCount == 0) && (resourceCount > 0)) {
                    insightMetaRow.set("ADDED_TIME", System.currentTimeMillis());
                }
                insightMetaRow.set("AFFECTED_DEVICE_COUNT", resourceCount);
                insightMetaRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(insightMetaRow);
                EA_LOGGER.log(Level.INFO, "Insight meta info updated successfully");
            } else {
                Row insightMetaRow = new Row("InsightMeta");
                insightMetaRow.set("INSIGHT_ID", insightId);
                insightMetaRow.set("ADDED_TIME", System.currentTimeMillis());
                insightMetaRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                insightMetaRow.set("AFFECTED_DEVICE_COUNT", resourceCount);
                dataObject.addRow(insightMetaRow);
                EA_LOGGER.log(Level.INFO, "Insight meta info added successfully");
            }
            // One update call persists whichever branch ran, either the modified row or the newly
            // added one.
            SyMUtil.getPersistence().update(dataObject);
            return true;
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while generating Insights Meta", e);
        }
        return false;
    }

    /**
     * Returns "summaryParam" mapped to the display pattern, plus MAPPED_PARAM mapped to the
     * computed PARAM_VALUE for each parameter of the insight with that pattern. If no insight
     * matches, the map is empty. Exceptions while building the query propagate, but those thrown
     * while running it are logged and give a partial or empty map.
     */
    public static HashMap getInsightParam(final String displayPattern) throws Exception {

        SelectQuery rulesQuery = new SelectQueryImpl(Table.getTable("Insight"));
        // The left joins keep the insight row even when it has no parameters or no computed
        // values, so "summaryParam" is still filled in and PARAM_VALUE is null.
        rulesQuery.addJoin(new Join("Insight", "InsightParam", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"}, Join.LEFT_JOIN));
        rulesQuery.addJoin(new Join("InsightParam", "InsightParamComputed", new String[]{"INSIGHT_PARAM_ID"}, new String[]{"INSIGHT_PARAM_ID"}, Join.LEFT_JOIN));

        rulesQuery.addSelectColumn(new Column("Insight", "INSIGHT_ID"));
        rulesQuery.addSelectColumn(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"));
        rulesQuery.addSelectColumn(new Column("InsightParam", "MAPPED_PARAM"));
        rulesQuery.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));


        rulesQuery.setCriteria(new Criteria(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"), displayPattern, QueryConstants.EQUAL));

        List groupByColumnList = new ArrayList();
        groupByColumnList.add(new Column("Insight", "INSIGHT_ID"));
        groupByColumnList.add(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"));
        groupByColumnList.add(new Column("InsightParam", "MAPPED_PARAM"));
        groupByColumnList.add(new Column("InsightParamComputed", "PARAM_VALUE"));
        // The parameter id is also grouped on, so two parameters with the same name and value
        // still come back as separate rows.
        groupByColumnList.add(new Column("InsightParam", "INSIGHT_PARAM_ID"));


        GroupByClause groupBy = new GroupByClause(groupByColumnList);
        rulesQuery.setGroupByClause(groupBy);
        // Rows come in ascending parameter-id order, so if two parameters share a MAPPED_PARAM,
        // the higher id's value is the one kept in the HashMap.
        rulesQuery.addSortColumn(new SortColumn(new Column("InsightParam", "INSIGHT_PARAM_ID"), true));

        HashMap<String, String> mappedParam = new HashMap<String, String>();
        String insightsDisplayValue = "";

        try {
            DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(rulesQuery);
            while (dataSet.next()) {
                insightsDisplayValue = (String) dataSet.getValue("INSIGHT_DISPLAY_PATTERN");
                String paramValue = (String) dataSet.getValue("PARAM_VALUE");
                mappedParam.put("summaryParam", insightsDisplayValue);
                // Boolean flags are not display parameters
                if (paramValue != null && !paramValue.equals("true") && !paramValue.equals("false")) {
                    mappedParam.put((String) dataSet.getValue("MAPPED_PARAM"), paramValue);
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in the method getInsightParam ", e);
        }
        return mappedParam;
    }

    /**
     * Rows are not deleted: for every InsightMeta row whose insight belongs to one of the given
     * rule ids, the count is set to 0 and LAST_UPDATED_TIME is refreshed. The inner join to Rule
     * skips insights whose RULE_ID has no Rule row.
     */
    public static void removeGeneratedInsights(String[] ruleIdArr) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InsightMeta"));
            selectQuery.addSelectColumn(new Column("InsightMeta", "INSIGHT_ID"));
            selectQuery.addSelectColumn(new Column("InsightMeta", "ADDED_TIME"));
            selectQuery.addSelectColumn(new Column("InsightMeta", "AFFECTED_DEVICE_COUNT"));

            Join join = new Join("InsightMeta", "Insight", new String[]{"INSIGHT_ID"}, new String[]{"INSIGHT_ID"}, Join.INNER_JOIN);
            Join ruleJoin = new Join("Insight", "Rule", new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addJoin(ruleJoin);
            Criteria criteria = new Criteria(new Column("Insight", "RULE_ID"), ruleIdArr, QueryConstants.IN);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("InsightMeta");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                row.set("AFFECTED_DEVICE_COUNT", 0);
                dataObject.updateRow(row);
            }
            SyMUtil.getPersistence().update(dataObject);
            EA_LOGGER.log(Level.INFO, "Generated insights removed successfully");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while removing generated insights ", e);
        }
    }

    /**
     * Returns RuleParam.VALUE keyed by INSIGHT_PARAM_ID for one insight. TreeMap keeps the keys in
     * ascending id order, and an exception gives back whatever was read before it, possibly an
     * empty map.
     */
    public static TreeMap<Long, String> fetchInsightParamMap(Long insightID) {
        TreeMap<Long, String> paramValueMap = new TreeMap<Long, String>();
        try {
            SelectQuery paramComputedQuery = new SelectQueryImpl(Table.getTable("RuleParam"));
            paramComputedQuery.addJoin(new Join("RuleParam", "InsightParam", new String[]{"RULE_PARAM_ID"}, new String[]{"RULE_PARAM_ID"}, Join.INNER_JOIN));
            paramComputedQuery.setCriteria(new Criteria(Column.getColumn("InsightParam", "INSIGHT_ID"), insightID, QueryConstants.EQUAL));
            paramComputedQuery.addSortColumn(new SortColumn(new Column("InsightParam", "INSIGHT_PARAM_ID"), true));

            paramComputedQuery.addSelectColumn(new Column("InsightParam", "INSIGHT_ID"));
            paramComputedQuery.addSelectColumn(new Column("InsightParam", "INSIGHT_PARAM_ID"));
            paramComputedQuery.addSelectColumn(new Column("RuleParam", "VALUE"));
            SortColumn sortColumn = new SortColumn(new Column("InsightParam", "INSIGHT_PARAM_ID"), true);
            paramComputedQuery.addSortColumn(sortColumn);
            DMDataSetWrapper paramComputedDataSet = DMDataSetWrapper.executeQuery(paramComputedQuery);
            while (paramComputedDataSet.next()) {
                Long insightParamID = (Long) paramComputedDataSet.getValue("INSIGHT_PARAM_ID");
                String paramValue = (String) paramComputedDataSet.getValue("VALUE");
                // A null VALUE is stored as a null map entry, and
                // populateInsightParamComputedTable later treats it like a missing key.
                paramValueMap.put(insightParamID, paramValue);
            }
        } catch (Exception exception) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in fetchInsightParamMap ", exception);
        }
        return paramValueMap;
    }

    /**
     * Copies the values from fetchInsightParamMap into InsightParamComputed. If the insight has no
     * computed rows yet, one row is inserted per map entry. Otherwise only the existing rows are
     * refreshed, and parameters without a computed row stay absent.
     */
    public static void populateInsightParamComputedTable(Long insightID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InsightParamComputed"));
            query.addSelectColumn(new Column("InsightParamComputed", "INSIGHT_PARAM_ID"));
            query.addSelectColumn(new Column("InsightParamComputed", "LAST_UPDATED_TIME"));
            query.addSelectColumn(new Column("InsightParamComputed", "PARAM_VALUE"));
            query.addSelectColumn(new Column("InsightParamComputed", "INSIGHT_ID"));
            query.setCriteria(new Criteria(new Column("InsightParamComputed", "INSIGHT_ID"), insightID, QueryConstants.EQUAL));

            DataObject dataObject = SyMUtil.getPersistence().get(query);
            TreeMap<Long, String> insightParamMap = fetchInsightParamMap(insightID);
            // The insert path is taken only when the query returned a DataObject with no
            // InsightParamComputed rows for this insight.
            if (dataObject != null && dataObject.isEmpty()) {
                Iterator iterator = insightParamMap.keySet().iterator();
                while (iterator.hasNext()) {
                    Long insightParamID = (Long) iterator.next();
                    String paramValue = insightParamMap.get(insightParamID);
                    Row insightParamComputedRow = new Row("InsightParamComputed");
                    insightParamComputedRow.set("INSIGHT_PARAM_ID", insightParamID);
                    insightParamComputedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    insightParamComputedRow.set("PARAM_VALUE", paramValue);
                    insightParamComputedRow.set("INSIGHT_ID", insightID);
                    dataObject.addRow(insightParamComputedRow);
                }
                // The rows are new, so add is used here, and update is used in the other branch.
                SyMUtil.getPersistence().add(dataObject);
            } else {
                Iterator iterator = dataObject.getRows("InsightParamComputed");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long insightParamID = row.getLong("INSIGHT_PARAM_ID");
                    String paramValue = insightParamMap.get(insightParamID);
                    // A row with no value in the map, either because there is no RuleParam entry
                    // or because VALUE is null, keeps its old value and timestamp.
                    if (paramValue != null) {
                        row.set("PARAM_VALUE", paramValue);
                        row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                        dataObject.updateRow(row);
                    }
                }
                SyMUtil.getPersistence().update(dataObject);
            }
            EA_LOGGER.log(Level.INFO, "Insight param computed updated successfully");
        } catch (Exception exception) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in populateInsightParamComputedTable ", exception);
        }
    }

    /**
     * Stores the affected-device share as a whole percentage in the "affectedDevicePercentage"
     * computed parameter, creating that parameter and its computed row the first time.
     */
    public static void addAffectedDevicePercentageInInsightComputed(Long insightId, int affectedDeviceCount) {
        try {
            Long resourceCount = 0L;
            Long affectedDevicePercentage = 0L;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
            // Only resources that pass both the intelligence-managed criteria and the
            // managed-computer criteria count toward the denominator.
            Criteria eiManagedCriteria = ResourceUtil.getIntelligenceManagedCriteria();
            Criteria managedCriteria = ResourceUtil.getDCManagedCriteria();
            Join join = new Join("EIManagedResource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(eiManagedCriteria.and(managedCriteria));
            Column column = new Column("EIManagedResource", "RESOURCE_ID").count();
            column.setColumnAlias("RESOURCE_COUNT");
            selectQuery.addSelectColumn(column);
            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
            while (dataSetWrapper.next()) {
                // The count aggregate yields a single row, read as an int and widened to long; if
                // no row comes back, resourceCount stays 0.
                resourceCount = (long) (int) dataSetWrapper.getValue("RESOURCE_COUNT");
            }
            // Integer division truncates. For example, 7 affected out of 30 managed gives 700 / 30
            // = 23. With zero managed resources the percentage stays 0 instead of dividing by
            // zero.
            if (resourceCount != 0) {
                affectedDevicePercentage = (affectedDeviceCount * 100L) / resourceCount;
            }
            selectQuery = new SelectQueryImpl(Table.getTable("InsightParam"));
            selectQuery.addSelectColumn(new Column("InsightParam", "INSIGHT_ID"));
            selectQuery.addSelectColumn(new Column("InsightParamComputed", "*"));
            Criteria criteria = new Criteria(new Column("InsightParam", "INSIGHT_ID"), insightId, QueryConstants.EQUAL);
            // Matches only the parameter named "affectedDevicePercentage" for this insight, and
            // the inner join requires it to already have a computed row.
            criteria = criteria.and(new Column("InsightParam", "MAPPED_PARAM"), "affectedDevicePercentage", QueryConstants.EQUAL);
            Join insightParamComputedJoin = new Join("InsightParam", "InsightParamComputed", new String[]{"INSIGHT_PARAM_ID"}, new String[]{"INSIGHT_PARAM_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(insightParamComputedJoin);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // When several matching rows exist, only the first computed row is overwritten.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("InsightParamComputed");
                row.set("PARAM_VALUE", affectedDevicePercentage);
                row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(row);
            } else {
                // Without a match, a new InsightParam row is created, and the computed row takes
                // that row's INSIGHT_PARAM_ID so the two stay linked. Both rows are written
                // together by the update below.
                Row insightParamRow = new Row("InsightParam");
                insightParamRow.set("INSIGHT_ID", insightId);
                insightParamRow.set("MAPPED_PARAM", "affectedDevicePercentage");
                dataObject.addRow(insightParamRow);
                Row insightParamComputed = new Row("InsightParamComputed");
                insightParamComputed.set("INSIGHT_PARAM_ID", insightParamRow.get("INSIGHT_PARAM_ID"));
                insightParamComputed.set("PARAM_VALUE", affectedDevicePercentage);
                insightParamComputed.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                insightParamComputed.set("INSIGHT_ID", insightId);
                dataObject.addRow(insightParamComputed);
            }
            SyMUtil.getPersistence().update(dataObject);
            EA_LOGGER.log(Level.INFO, "Successfully populated insightparam and insightparamcomputed tables for insight-id {0}", new Object[]{insightId});
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in addAffectedDevicePercentageInInsightComputed method of InsightUtil ", e);
        }
    }

}
