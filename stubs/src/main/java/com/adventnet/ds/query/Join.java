/*
 * Stand-in for the host's Join: joins a table (or DerivedTable) to one already in the query,
 * on pairs of columns or on a Criteria. Types: 1 LEFT_JOIN, 2 INNER_JOIN (any other code is
 * taken as inner).
 */
package com.adventnet.ds.query;

public class Join implements java.io.Serializable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final Table baseTable;
    final Table referencedTable;
    final String[] baseColumns;
    final String[] referencedColumns;
    final Criteria criteria;
    final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = null;
        this.referencedColumns = null;
        this.criteria = criteria;
        this.joinType = joinType;
    }
}
