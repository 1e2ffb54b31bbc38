/*
 * Stand-in for the host's query Column: a table column, or an expression built from columns
 * (aggregates, DISTINCT, functions by name, arithmetic). QuerySQL renders it for H2.
 * A column whose name is already double-quoted is used as written.
 */
package com.adventnet.ds.query;

import java.sql.Types;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public class Column implements java.io.Serializable {
    enum Kind { PLAIN, AGGREGATE, DISTINCT, FUNCTION, OPERATION, CASE, DERIVED }

    Kind kind = Kind.PLAIN;
    String tableAlias;
    String columnName;
    String columnAlias;
    Integer type;          // java.sql.Types, from setType / setDataType
    String dataType;
    String aggregate;      // COUNT, MAX, MIN, SUM, AVG
    Column inner;          // operand of an aggregate or DISTINCT
    String function;       // function name
    Object[] args;         // function arguments, or the two operands of an operation
    Operation.operationType operation;

    Column() {
    }

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** A function by name over columns and values (values become parameters). */
    public static Column createFunction(String functionName, Object... args) {
        Column c = new Column();
        c.kind = Kind.FUNCTION;
        c.function = functionName;
        c.args = args == null ? new Object[0] : args.clone();
        return c;
    }

    public static Column createOperation(Operation.operationType operation, Object left, Object right) {
        Column c = new Column();
        c.kind = Kind.OPERATION;
        c.operation = operation;
        c.args = new Object[] {left, right};
        return c;
    }

    private Column wrap(String aggregateName) {
        Column c = new Column();
        c.kind = Kind.AGGREGATE;
        c.aggregate = aggregateName;
        c.inner = this;
        c.tableAlias = tableAlias;
        c.columnName = columnName;
        return c;
    }

    public Column count() {
        return wrap("COUNT");
    }

    public Column maximum() {
        return wrap("MAX");
    }

    public Column minimum() {
        return wrap("MIN");
    }

    public Column summation() {
        return wrap("SUM");
    }

    public Column average() {
        return wrap("AVG");
    }

    public Column distinct() {
        Column c = new Column();
        c.kind = Kind.DISTINCT;
        c.inner = this;
        c.tableAlias = tableAlias;
        c.columnName = columnName;
        return c;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
        String t = dataType == null ? "" : dataType.toUpperCase(Locale.ROOT);
        this.type = switch (t) {
            case "BIGINT" -> Types.BIGINT;
            case "INTEGER", "INT" -> Types.INTEGER;
            case "CHAR", "VARCHAR", "STRING" -> Types.VARCHAR;
            case "BOOLEAN" -> Types.BOOLEAN;
            case "DOUBLE" -> Types.DOUBLE;
            default -> null;
        };
    }

    /** The structure of the column, without its alias: used by equals and in logs. */
    @Override
    public String toString() {
        return switch (kind) {
            case PLAIN -> (tableAlias == null ? "" : tableAlias + ".") + columnName;
            case AGGREGATE -> aggregate + "(" + inner + ")";
            case DISTINCT -> "DISTINCT " + inner;
            case FUNCTION -> function + Arrays.deepToString(args);
            case OPERATION -> "(" + args[0] + " " + operation.sql + " " + args[1] + ")";
            default -> kind + ":" + columnAlias;
        };
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column) || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return c.kind == kind && toString().equalsIgnoreCase(c.toString()) && Objects.equals(columnAlias, c.columnAlias);
    }

    @Override
    public int hashCode() {
        return toString().toUpperCase(Locale.ROOT).hashCode();
    }

}
