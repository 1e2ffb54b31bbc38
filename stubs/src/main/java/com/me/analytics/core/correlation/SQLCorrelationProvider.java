/*
 * Stand-in for the host's SQL correlation provider. A group name's correlated values come from the
 * plug-in's registration file ("correlation.<group>" = table of the records, "correlation.<group>.
 * <view param>" = label|Table.COLUMN[|RecordTable.COLUMN=JOIN_COLUMN]; "correlation.default.*" for
 * a named group with none; no group is refused). correlateData runs the records query (the caller's grouping query, else the
 * table joined to the caller's inner query, with its joins and criteria), reading each value
 * through a LEFT JOIN, and counts the rows per value of each (null values are not counted).
 */
package com.me.analytics.core.correlation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.onpremise.start.HostRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SQLCorrelationProvider {
    private final String recordTable;
    private final Map<String, String> values;
    private final List<Join> joins = new ArrayList<>();
    private SelectQuery groupingQuery;
    private DerivedTable innerQuery;
    private String innerBaseTable;
    private String innerColumn;
    private Criteria criteria;
    private int recordFactor = 1;

    private SQLCorrelationProvider(String recordTable, Map<String, String> values) {
        this.recordTable = recordTable;
        this.values = values;
    }

    public static SQLCorrelationProvider initialize(String groupName) throws CorrelationException {
        if (groupName == null) {
            throw new CorrelationException("No correlation group");
        }
        String prefix = HostRegistry.entries("correlation." + groupName + ".").isEmpty() ? "correlation.default" : "correlation." + groupName;
        Map<String, String> values = HostRegistry.entries(prefix + ".");
        if (values.isEmpty()) {
            throw new CorrelationException("No correlation is defined for " + groupName);
        }
        return new SQLCorrelationProvider(HostRegistry.get(prefix), values);
    }

    /** The records are baseTable's rows whose column matches the inner query's column. */
    public void addInnerQuery(DerivedTable filterTable, String baseTable, String column) {
        innerQuery = filterTable;
        innerBaseTable = baseTable;
        innerColumn = column;
    }

    /** The records are this query's rows. */
    public void updateGroupingQuery(SelectQuery query) {
        groupingQuery = query;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        if (join != null) {
            joins.add(join);
        }
    }

    public void setRecordFactor(int recordFactor) {
        this.recordFactor = Math.max(1, recordFactor);
    }

    public SQLGroupingResult correlateData(String groupName) throws Exception {
        SelectQuery query = groupingQuery;
        if (query == null) {
            query = new SelectQueryImpl(Table.getTable(innerQuery != null ? innerBaseTable : recordTable));
            if (innerQuery != null) {
                query.addJoin(new Join(Table.getTable(innerBaseTable), innerQuery, new String[]{innerColumn}, new String[]{innerColumn}, Join.INNER_JOIN));
            }
        }
        joins.forEach(query::addJoin);
        if (criteria != null) {
            query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
        }
        List<String[]> specs = new ArrayList<>();
        List<Table> joined = new ArrayList<>(query.getTableList());
        int i = 0;
        for (Map.Entry<String, String> value : values.entrySet()) {
            String[] spec = value.getValue().split("\\|");
            String[] column = spec[1].trim().split("\\.");
            if (spec.length > 2 && !joined.contains(Table.getTable(column[0]))) {
                String[] from = spec[2].trim().split("[.=]");
                query.addJoin(new Join(from[0], column[0], new String[]{from[1]}, new String[]{from[2]}, Join.LEFT_JOIN));
                joined.add(Table.getTable(column[0]));
            }
            Column selected = new Column(column[0], column[1]);
            selected.setColumnAlias("CORRELATED_" + i++);
            query.addSelectColumn(selected);
            GroupByClause groupBy = query.getGroupByClause();
            if (groupBy != null) {
                List<Column> groupColumns = new ArrayList<>(groupBy.getGroupByColumns());
                groupColumns.add(new Column(column[0], column[1]));
                query.setGroupByClause(new GroupByClause(groupColumns));
            }
            specs.add(new String[]{value.getKey(), spec[0].trim(), spec.length > 2 ? "joined" : "own"});
        }
        List<Map<String, Integer>> counts = new ArrayList<>();
        specs.forEach(s -> counts.add(new LinkedHashMap<>()));
        int rowCount = 0;
        DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(query);
        while (rows.next()) {
            rowCount++;
            for (int v = 0; v < specs.size(); v++) {
                Object value = rows.getValue("CORRELATED_" + v);
                if (value != null) {
                    counts.get(v).merge(String.valueOf(value), 1, Integer::sum);
                }
            }
        }
        List<CorrelationGroup> groups = new ArrayList<>();
        for (int v = 0; v < specs.size(); v++) {
            String[] s = specs.get(v);
            groups.add(new CorrelationGroup(s[0], s[1], counts.get(v), rowCount, "own".equals(s[2]) ? recordFactor : 1));
        }
        return new SQLGroupingResult(groups);
    }
}
