/*
 * Stand-in for the host's SortColumn: an ORDER BY entry.
 */
package com.adventnet.ds.query;

public class SortColumn implements java.io.Serializable {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }

    Column getColumn() {
        return column;
    }

    boolean isAscending() {
        return ascending;
    }
}
