/*
 * Stand-in for the host's DerivedTable: a sub-select used as a table under an alias. The
 * sub-select is rendered when the outer query runs, so later changes to it count.
 */
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    private final SelectQuery subQuery;

    public DerivedTable(String alias, SelectQuery subQuery) {
        super(alias);
        this.subQuery = subQuery;
    }

    SelectQuery getSubQuery() {
        return subQuery;
    }
}
