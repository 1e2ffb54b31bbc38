/*
 * Stand-in for the host's query Table: a table of a query, named as the code spells it.
 * Compared by name (case-insensitive); DerivedTable adds a sub-select under an alias.
 */
package com.adventnet.ds.query;

import java.util.Locale;

public class Table implements java.io.Serializable {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && ((Table) o).tableName != null && tableName != null
                && ((Table) o).tableName.equalsIgnoreCase(tableName);
    }

    @Override
    public int hashCode() {
        return tableName == null ? 0 : tableName.toUpperCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return tableName;
    }
}
