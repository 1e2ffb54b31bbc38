/*
 * Stand-in for the host's GroupByClause: the GROUP BY columns. The given list is copied, so
 * later changes to the caller's list do not reach the clause; the list it gives back can be changed.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements java.io.Serializable {
    private final List<Column> columns;

    public GroupByClause(List columns) {
        this.columns = new ArrayList<Column>(columns);
    }

    public List getGroupByColumns() {
        return columns;
    }
}
