/*
 * Stand-in for the host's SelectQuery: a query built from a base table, joins, select columns,
 * criteria, GROUP BY, ORDER BY, a row range and DISTINCT. QuerySQL renders it for H2.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends java.io.Serializable {
    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    List<Column> getSelectColumns();

    void removeSelectColumn(Column column);

    void removeSelectColumn(int index);

    void addJoin(Join join);

    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    void setDistinct(boolean distinct);
}
