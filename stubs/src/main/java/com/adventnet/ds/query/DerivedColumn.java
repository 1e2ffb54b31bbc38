/*
 * Stand-in for the host's DerivedColumn: a sub-select used as a value (IN / NOT IN / =).
 */
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        this.kind = Kind.DERIVED;
        this.columnName = columnName;
        this.subQuery = subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ")";
    }
}
