/*
 * Stand-in for the host's SelectQueryImpl: the plain SelectQuery. getSelectColumns and
 * getTableList give copies, so callers may change the query while iterating them.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    final Table baseTable;
    final List<Column> selectColumns = new ArrayList<>();
    final List<Join> joins = new ArrayList<>();
    Criteria criteria;
    GroupByClause groupByClause;
    final List<SortColumn> sortColumns = new ArrayList<>();
    Range range;
    boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) {
            for (Table t : new Table[] {j.baseTable, j.referencedTable}) {
                if (!tables.contains(t)) {
                    tables.add(t);
                }
            }
        }
        return tables;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(Math.min(Math.max(index, 0), sortColumns.size()), sortColumn);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public String toString() {
        try {
            return QuerySQL.select(this, false).sql;
        } catch (RuntimeException e) {
            return "SelectQuery on " + baseTable + " (" + e.getMessage() + ")";
        }
    }
}
