/*
 * Part of the persistence stand-in (no host class of this name): renders query objects as H2 SQL
 * with every value a JDBC parameter, and converts values to and from column types.
 * Identifiers are double-quoted in upper case (the table SQL creates them unquoted, so H2 folds
 * them); a name already written in double quotes is used as it is.
 */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class QuerySQL {
    /** One column of a select result: its key, and for a plain table column its table and name. */
    public static final class Out {
        public final String key;
        public final String table;
        public final String column;
        final Integer sqlType;
        final Integer castTo;
        final String aggregate;

        Out(String key, String table, String column, Integer sqlType, Integer castTo, String aggregate) {
            this.key = key;
            this.table = table;
            this.column = column;
            this.sqlType = sqlType;
            this.castTo = castTo;
            this.aggregate = aggregate;
        }

        /** The Java value the callers expect: COUNT as Integer, AVG as Double, set types applied. */
        public Object read(Object raw) {
            if (raw == null) {
                return null;
            }
            if (raw instanceof java.sql.Clob) {
                try {
                    java.sql.Clob c = (java.sql.Clob) raw;
                    raw = c.getSubString(1, (int) c.length());
                } catch (java.sql.SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (raw instanceof Short || raw instanceof Byte) {
                raw = ((Number) raw).intValue();
            }
            if (castTo != null) {
                return convert(raw, castTo);
            }
            if (aggregate != null) {
                if (aggregate.equals("COUNT")) {
                    return ((Number) raw).intValue();
                }
                if (aggregate.equals("AVG")) {
                    return ((Number) raw).doubleValue();
                }
            }
            return raw;
        }
    }

    /** A rendered statement. */
    public static final class Built {
        public final String sql;
        public final List<Object> params;
        public final List<Out> outs;

        Built(String sql, List<Object> params, List<Out> outs) {
            this.sql = sql;
            this.params = params;
            this.outs = outs;
        }
    }

    private final StringBuilder sb = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Map<String, Built> derived = new LinkedHashMap<>();
    private final java.util.Set<String> visible = new java.util.HashSet<>();
    private final List<Join> extraConditions = new ArrayList<>();

    private QuerySQL() {
    }

    // ---------------------------------------------------------------- statements

    public static Built select(SelectQuery query, boolean withKeys) {
        return new QuerySQL().buildSelect((SelectQueryImpl) query, withKeys);
    }

    public static Built delete(DeleteQuery query) {
        DeleteQueryImpl d = (DeleteQueryImpl) query;
        return deleteWhere(d.tableName, d.criteria);
    }

    public static Built deleteWhere(String table, Criteria criteria) {
        QuerySQL s = new QuerySQL();
        s.tables.put(upper(table), new Table(table));
        s.sb.append("DELETE FROM ").append(q(table));
        if (criteria != null) {
            s.sb.append(" WHERE ");
            s.criteria(criteria);
        }
        return new Built(s.sb.toString(), s.params, List.of());
    }

    public static Built update(UpdateQuery query) {
        UpdateQueryImpl u = (UpdateQueryImpl) query;
        QuerySQL s = new QuerySQL();
        s.tables.put(upper(u.tableName), new Table(u.tableName));
        s.sb.append("UPDATE ").append(q(u.tableName)).append(" SET ");
        String sep = "";
        for (Map.Entry<String, Object> e : u.updateColumns.entrySet()) {
            s.sb.append(sep).append(q(e.getKey())).append(" = ");
            s.value(e.getValue(), s.typeOf(new Column(u.tableName, e.getKey())));
            sep = ", ";
        }
        if (u.criteria != null) {
            s.sb.append(" WHERE ");
            s.criteria(u.criteria);
        }
        return new Built(s.sb.toString(), s.params, List.of());
    }

    /** The table the first condition of a criteria names. */
    public static String firstTable(Criteria c) {
        return c.operator == null ? c.column.tableAlias : firstTable(c.parts.get(0));
    }

    // ---------------------------------------------------------------- SELECT

    private Built buildSelect(SelectQueryImpl query, boolean withKeys) {
        List<Object[]> from = fromItems(query);
        for (Object[] item : from) {
            Table t = (Table) item[0];
            if (t instanceof DerivedTable) {
                derived.put(upper(t.getTableName()), select(((DerivedTable) t).getSubQuery(), false));
            }
        }
        boolean grouped = query.groupByClause != null && !query.groupByClause.getGroupByColumns().isEmpty();
        List<Out> outs = new ArrayList<>();
        List<Column> columns = new ArrayList<>(query.selectColumns);
        if (columns.isEmpty()) {
            columns.add(new Column(null, "*"));
        }
        boolean distinct = query.distinct;
        sb.append("SELECT ");
        int mark = sb.length();
        for (Column c : columns) {
            if (c.kind == Column.Kind.DISTINCT) {
                distinct = true;
                c = c.inner;
            }
            if (c.kind == Column.Kind.PLAIN && "*".equals(c.columnName)) {
                for (Table t : tables.values()) {
                    if (c.tableAlias == null || t.getTableName().equalsIgnoreCase(c.tableAlias)) {
                        for (String[] col : columnsOf(t)) {
                            selectItem(new Column(t.getTableName(), col[0]), outs);
                        }
                    }
                }
            } else {
                selectItem(c, outs);
            }
        }
        boolean aggregated = grouped || outs.stream().anyMatch(o -> o.aggregate != null);
        if (withKeys && !aggregated) {
            // The primary key of every table a row comes from, so DataObject rows can be told apart.
            for (Out o : new ArrayList<>(outs)) {
                if (o.table == null || tables.get(upper(o.table)) instanceof DerivedTable) {
                    continue;
                }
                RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(o.table);
                for (String pk : meta == null ? List.<String>of() : meta.primaryKey) {
                    boolean present = outs.stream().anyMatch(x -> x.table != null && x.table.equalsIgnoreCase(o.table) && pk.equalsIgnoreCase(x.column));
                    if (!present) {
                        selectItem(new Column(o.table, pk), outs);
                    }
                }
            }
        }
        if (distinct) {
            sb.insert(mark, "DISTINCT ");
        }
        sb.append(" FROM ");
        for (Object[] item : from) {
            Table t = (Table) item[0];
            Join j = (Join) item[1];
            if (j != null) {
                boolean swapped = (Boolean) item[2];
                boolean left = j.joinType == Join.LEFT_JOIN;
                sb.append(left ? (swapped ? " RIGHT OUTER JOIN " : " LEFT OUTER JOIN ") : " INNER JOIN ");
            }
            tableRef(t);
            if (j != null) {
                sb.append(" ON ");
                joinCondition(j);
            }
        }
        String where = " WHERE ";
        for (Join j : extraConditions) {
            sb.append(where);
            joinCondition(j);
            where = " AND ";
        }
        if (query.criteria != null) {
            sb.append(where);
            criteria(query.criteria);
        }
        if (grouped) {
            sb.append(" GROUP BY ");
            String sep = "";
            for (Object o : query.groupByClause.getGroupByColumns()) {
                sb.append(sep);
                expr((Column) o);
                sep = ", ";
            }
        }
        if (!query.sortColumns.isEmpty()) {
            sb.append(" ORDER BY ");
            String sep = "";
            for (SortColumn s : query.sortColumns) {
                sb.append(sep);
                sortItem(s.getColumn(), columns);
                sb.append(s.isAscending() ? " ASC" : " DESC");
                sep = ", ";
            }
        }
        if (query.range != null) {
            sb.append(" OFFSET CAST(? AS INTEGER) ROWS");
            params.add(Math.max(query.range.getStartIndex() - 1, 0));
            if (query.range.getNumberOfObjects() > 0) {
                sb.append(" FETCH NEXT CAST(? AS INTEGER) ROWS ONLY");
                params.add(query.range.getNumberOfObjects());
            }
        }
        return new Built(sb.toString(), params, outs);
    }

    private void joinCondition(Join j) {
        if (j.criteria != null) {
            criteria(j.criteria);
            return;
        }
        sb.append('(');
        for (int i = 0; i < j.baseColumns.length; i++) {
            sb.append(i == 0 ? "" : " AND ");
            sb.append(q(j.baseTable.getTableName())).append('.').append(q(j.baseColumns[i])).append(" = ")
                    .append(q(j.referencedTable.getTableName())).append('.').append(q(j.referencedColumns[i]));
        }
        sb.append(')');
    }

    /** The tables of the FROM clause in an order where each join finds its other table present. */
    private List<Object[]> fromItems(SelectQueryImpl query) {
        List<Object[]> items = new ArrayList<>();
        tables.put(upper(query.baseTable.getTableName()), query.baseTable);
        items.add(new Object[] {query.baseTable, null, false});
        List<Join> pending = new ArrayList<>(query.joins);
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (Join j : new ArrayList<>(pending)) {
                boolean hasBase = tables.containsKey(upper(j.baseTable.getTableName()));
                boolean hasRef = tables.containsKey(upper(j.referencedTable.getTableName()));
                if (hasBase && hasRef) {
                    // both tables are there already: an inner join's condition still applies
                    if (j.joinType != Join.LEFT_JOIN) {
                        extraConditions.add(j);
                    }
                    pending.remove(j);
                } else if (hasBase || hasRef) {
                    Table added = hasBase ? j.referencedTable : j.baseTable;
                    tables.put(upper(added.getTableName()), added);
                    items.add(new Object[] {added, j, !hasBase});
                    pending.remove(j);
                    progress = true;
                }
            }
        }
        if (!pending.isEmpty()) {
            throw new IllegalArgumentException("Join to a table that is not in the query: "
                    + pending.get(0).baseTable + " / " + pending.get(0).referencedTable);
        }
        return items;
    }

    private void tableRef(Table t) {
        if (t instanceof DerivedTable) {
            Built b = derived.get(upper(t.getTableName()));
            sb.append('(').append(b.sql).append(") ").append(q(t.getTableName()));
            params.addAll(b.params);
        } else {
            sb.append(q(t.getTableName()));
        }
    }

    /** The columns of a table: {name, key}; a real table's from the database, a derived one's from its select. */
    private List<String[]> columnsOf(Table t) {
        List<String[]> cols = new ArrayList<>();
        if (t instanceof DerivedTable) {
            for (Out o : derived.get(upper(t.getTableName())).outs) {
                cols.add(new String[] {o.key});
            }
        } else {
            RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(t.getTableName());
            if (meta == null) {
                throw new IllegalArgumentException("No table " + t.getTableName());
            }
            for (String c : meta.columns.keySet()) {
                cols.add(new String[] {c});
            }
        }
        return cols;
    }

    private void selectItem(Column c, List<Out> outs) {
        if (outs.size() > 0) {
            sb.append(", ");
        }
        expr(c);
        String key;
        Out out;
        if (c.kind == Column.Kind.PLAIN) {
            key = c.columnAlias != null ? c.columnAlias : unquote(c.columnName);
            out = new Out(key, c.tableAlias, upper(unquote(c.columnName)), typeOf(c), c.type, null);
        } else {
            key = c.columnAlias != null ? c.columnAlias : c.columnName != null ? unquote(c.columnName) : "COLUMN" + (outs.size() + 1);
            String agg = c.kind == Column.Kind.AGGREGATE ? c.aggregate : null;
            Integer st = c.type != null ? c.type : agg != null && (agg.equals("MAX") || agg.equals("MIN")) ? typeOf(c.inner) : null;
            out = new Out(key, null, null, st, c.type, agg);
        }
        // The name the column has in SQL (what an outer query sees); a repeated one is renamed.
        String name = upper(unquote(key));
        String as = c.columnAlias != null ? q(c.columnAlias) : c.kind == Column.Kind.PLAIN ? null : q(key);
        for (int n = 2; visible.contains(name); n++) {
            name = upper(unquote(key)) + "_" + n;
            as = q(name);
        }
        visible.add(name);
        if (as != null) {
            sb.append(" AS ").append(as);
        }
        outs.add(out);
    }

    private void sortItem(Column c, List<Column> selected) {
        for (Column s : selected) {
            if (c.columnAlias != null && c.columnAlias.equals(s.columnAlias)) {
                sb.append(q(c.columnAlias));
                return;
            }
        }
        expr(c);
    }

    // ---------------------------------------------------------------- expressions

    private void expr(Column c) {
        switch (c.kind) {
            case PLAIN: {
                String table = c.tableAlias != null || "*".equals(c.columnName) ? c.tableAlias : tableOf(c.columnName);
                if (table != null) {
                    sb.append(q(table)).append('.');
                }
                sb.append("*".equals(c.columnName) ? "*" : q(c.columnName));
                break;
            }
            case AGGREGATE: {
                sb.append(c.aggregate).append('(');
                Column in = c.inner;
                if (in.kind == Column.Kind.DISTINCT) {
                    sb.append("DISTINCT ");
                    in = in.inner;
                }
                if (in.kind == Column.Kind.PLAIN && "*".equals(in.columnName)) {
                    sb.append('*');
                } else {
                    expr(in);
                }
                sb.append(')');
                break;
            }
            case DISTINCT:
                expr(c.inner);
                break;
            case FUNCTION:
                function(c);
                break;
            case OPERATION: {
                boolean cast = c.type != null && (c.type == Types.BIGINT || c.type == Types.INTEGER);
                sb.append(cast ? "CAST((" : "(");
                operand(c.args[0]);
                sb.append(' ').append(c.operation.sql).append(' ');
                operand(c.args[1]);
                sb.append(cast ? (c.type == Types.BIGINT ? ") AS BIGINT)" : ") AS INTEGER)") : ")");
                break;
            }
            case CASE: {
                CaseExpression ce = (CaseExpression) c;
                sb.append("CASE");
                for (Object[] w : ce.whens) {
                    sb.append(" WHEN ");
                    criteria((Criteria) w[0]);
                    sb.append(" THEN ");
                    operand(w[1]);
                }
                sb.append(" ELSE ");
                operand(ce.elseValue);
                sb.append(" END");
                break;
            }
            case DERIVED: {
                Built b = select(((DerivedColumn) c).subQuery, false);
                sb.append('(').append(b.sql).append(')');
                params.addAll(b.params);
                break;
            }
            default:
                throw new IllegalArgumentException("Column " + c);
        }
    }

    private void function(Column c) {
        String name = c.function.toUpperCase(Locale.ROOT);
        switch (name) {
            case "COL_TO_JSONB_ARR":
                // JSON array text of the rows' argument tuples: [{"f1":a,"f2":b}, ...]
                sb.append("CAST(JSON_ARRAYAGG(JSON_OBJECT(");
                for (int i = 0; i < c.args.length; i++) {
                    sb.append(i == 0 ? "" : ", ").append("'f").append(i + 1).append("': ");
                    operand(c.args[i]);
                }
                sb.append(")) AS VARCHAR)");
                return;
            case "COL_TO_JSONB_KEY_VALUE":
                // JSON object text {key: "value", ...} of the group's rows; null keys are skipped
                sb.append("CAST(JSON_OBJECTAGG(KEY CAST(");
                operand(c.args[0]);
                sb.append(" AS VARCHAR) VALUE CAST(");
                operand(c.args[1]);
                sb.append(" AS VARCHAR)) FILTER (WHERE ");
                operand(c.args[0]);
                sb.append(" IS NOT NULL) AS VARCHAR)");
                return;
            case "DUMMY_COL":
                operand(c.args.length > 0 ? c.args[0] : null);
                return;
            default:
                // COALESCE, COL_TO_USER_TIME_ZONE (a Java function RelationalAPI registers) and
                // any H2 function by name
                if (!name.matches("[A-Z_][A-Z0-9_]*")) {
                    throw new IllegalArgumentException("Function name " + c.function);
                }
                sb.append(name).append('(');
                for (int i = 0; i < c.args.length; i++) {
                    sb.append(i == 0 ? "" : ", ");
                    operand(c.args[i]);
                }
                sb.append(')');
        }
    }

    /** A column, or a value as a parameter cast to its Java type's SQL type. */
    private void operand(Object v) {
        if (v instanceof Column) {
            expr((Column) v);
        } else if (v == null) {
            sb.append("NULL");
        } else {
            String t = v instanceof Integer || v instanceof Short || v instanceof Byte ? "INTEGER"
                    : v instanceof Long ? "BIGINT"
                    : v instanceof Double || v instanceof Float ? "DOUBLE PRECISION"
                    : v instanceof BigDecimal ? "NUMERIC"
                    : v instanceof Boolean ? "BOOLEAN"
                    : "VARCHAR";
            sb.append("CAST(? AS ").append(t).append(')');
            params.add(t.equals("VARCHAR") ? String.valueOf(v) : v);
        }
    }

    /** A value as a parameter converted to the column type when known. */
    private void value(Object v, Integer sqlType) {
        if (v instanceof Column) {
            expr((Column) v);
        } else {
            sb.append('?');
            params.add(sqlType == null ? v : convert(v, sqlType));
        }
    }

    /** For a column named without its table: the first table of the query that has it. */
    private String tableOf(String column) {
        String col = upper(unquote(column));
        for (Table t : tables.values()) {
            if (!(t instanceof DerivedTable)) {
                RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(t.getTableName());
                if (meta != null && meta.columns.containsKey(col)) {
                    return t.getTableName();
                }
            }
        }
        return null;
    }

    /** The SQL type of a column, when it is a table column or has a set type. */
    private Integer typeOf(Column c) {
        if (c.type != null) {
            return c.type;
        }
        if (c.kind == Column.Kind.OPERATION) {
            return Types.BIGINT;
        }
        if (c.kind != Column.Kind.PLAIN) {
            return null;
        }
        String col = upper(unquote(c.columnName));
        for (Table t : tables.values()) {
            if (c.tableAlias != null && !t.getTableName().equalsIgnoreCase(c.tableAlias)) {
                continue;
            }
            if (t instanceof DerivedTable) {
                Built b = derived.get(upper(t.getTableName()));
                for (Out o : b == null ? List.<Out>of() : b.outs) {
                    if (upper(unquote(o.key)).equals(col)) {
                        return o.sqlType;
                    }
                }
            } else {
                RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(t.getTableName());
                Integer type = meta == null ? null : meta.columns.get(col);
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- criteria

    private void criteria(Criteria c) {
        if (c.operator != null) {
            sb.append('(');
            criteria(c.parts.get(0));
            sb.append(' ').append(c.operator).append(' ');
            criteria(c.parts.get(1));
            sb.append(')');
            return;
        }
        Integer type = typeOf(c.column);
        boolean text = type != null ? isText(type) : (c.value instanceof String || c.value instanceof String[]);
        boolean ci = !c.caseSensitive && text;
        Object v = c.value;
        int op = c.comparator;
        if (v instanceof Column) {
            boolean sub = v instanceof DerivedColumn;
            lhs(c.column, ci);
            sb.append(' ').append(sub && (op == QueryConstants.IN || op == QueryConstants.NOT_IN)
                    ? (op == QueryConstants.IN ? "IN" : "NOT IN") : symbol(op)).append(' ');
            if (ci) {
                sb.append("UPPER(");
                expr((Column) v);
                sb.append(')');
            } else {
                expr((Column) v);
            }
            return;
        }
        List<Object> list = v != null && (v.getClass().isArray() || v instanceof Collection) ? toList(v) : null;
        switch (op) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                if (v == null) {
                    expr(c.column);
                    sb.append(op == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
                    return;
                }
                if (list != null) {
                    inList(c.column, list, op == QueryConstants.EQUAL, ci, type);
                    return;
                }
                break;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                inList(c.column, list != null ? list : java.util.Collections.singletonList(v), op == QueryConstants.IN, ci, type);
                return;
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS: {
                if (v == null) {
                    sb.append("1=0");
                    return;
                }
                String pattern = String.valueOf(v).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
                if (op == QueryConstants.CONTAINS) {
                    pattern = "%" + pattern + "%";
                }
                if (text) {
                    lhs(c.column, ci);
                } else {
                    sb.append("CAST(");
                    expr(c.column);
                    sb.append(" AS VARCHAR)");
                }
                sb.append(op == QueryConstants.NOT_LIKE ? " NOT LIKE " : " LIKE ").append(ci ? "UPPER(?)" : "?").append(" ESCAPE '\\'");
                params.add(pattern);
                return;
            }
            case QueryConstants.BETWEEN:
                if (list == null || list.size() != 2) {
                    throw new IllegalArgumentException("BETWEEN needs two values: " + c);
                }
                lhs(c.column, false);
                sb.append(" BETWEEN ");
                value(list.get(0), type);
                sb.append(" AND ");
                value(list.get(1), type);
                return;
            default:
                break;
        }
        if (v == null) {
            sb.append("1=0");
            return;
        }
        lhs(c.column, ci);
        sb.append(' ').append(symbol(op)).append(' ');
        if (ci) {
            sb.append("UPPER(?)");
            params.add(String.valueOf(v));
        } else {
            value(v, type);
        }
    }

    private void lhs(Column c, boolean ci) {
        if (ci) {
            sb.append("UPPER(");
            expr(c);
            sb.append(')');
        } else {
            expr(c);
        }
    }

    private void inList(Column c, List<Object> values, boolean in, boolean ci, Integer type) {
        List<Object> nonNull = new ArrayList<>();
        boolean hasNull = false;
        for (Object o : values) {
            if (o == null) {
                hasNull = true;
            } else {
                nonNull.add(o);
            }
        }
        if (nonNull.isEmpty()) {
            if (hasNull) {
                expr(c);
                sb.append(in ? " IS NULL" : " IS NOT NULL");
            } else {
                sb.append(in ? "1=0" : "1=1");
            }
            return;
        }
        sb.append('(');
        lhs(c, ci);
        sb.append(in ? " IN (" : " NOT IN (");
        for (int i = 0; i < nonNull.size(); i++) {
            sb.append(i == 0 ? "" : ", ");
            if (ci) {
                sb.append("UPPER(?)");
                params.add(String.valueOf(nonNull.get(i)));
            } else {
                value(nonNull.get(i), type);
            }
        }
        sb.append(')');
        if (hasNull) {
            sb.append(in ? " OR " : " AND ");
            expr(c);
            sb.append(in ? " IS NULL" : " IS NOT NULL");
        }
        sb.append(')');
    }

    private static String symbol(int op) {
        switch (op) {
            case QueryConstants.EQUAL: return "=";
            case QueryConstants.NOT_EQUAL: return "<>";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            case QueryConstants.LIKE: return "LIKE";
            case QueryConstants.NOT_LIKE: return "NOT LIKE";
            default: throw new IllegalArgumentException("Comparator " + op + " is not supported here");
        }
    }

    // ---------------------------------------------------------------- values

    /** A double-quoted upper-case identifier; a name already in double quotes stays as written. */
    public static String q(String name) {
        if (name.startsWith("\"")) {
            return name;
        }
        return '"' + name.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    private static String upper(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    private static String unquote(String s) {
        return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static boolean isText(int t) {
        return t == Types.VARCHAR || t == Types.CHAR || t == Types.LONGVARCHAR || t == Types.CLOB
                || t == Types.NVARCHAR || t == Types.NCHAR;
    }

    /** An array (also of primitives) or a collection as a list. */
    public static List<Object> toList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        }
        return list;
    }

    /** A value converted to a column's SQL type (numbers, numeric text, "true"/"false"); else as given. */
    public static Object convert(Object v, int sqlType) {
        if (v == null) {
            return null;
        }
        try {
            switch (sqlType) {
                case Types.BIGINT:
                    return v instanceof Number ? (Object) ((Number) v).longValue() : v instanceof String ? (Object) Long.valueOf(((String) v).trim()) : v;
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return v instanceof Number ? (Object) ((Number) v).intValue() : v instanceof String ? (Object) Integer.valueOf(((String) v).trim()) : v;
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return v instanceof Number ? (Object) ((Number) v).doubleValue() : v instanceof String ? (Object) Double.valueOf(((String) v).trim()) : v;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return v instanceof Number || v instanceof String ? toDecimal(v) : v;
                case Types.BOOLEAN:
                case Types.BIT:
                    return v instanceof String ? (Object) Boolean.valueOf(((String) v).trim())
                            : v instanceof Number ? (Object) (((Number) v).intValue() != 0) : v;
                default:
                    return isText(sqlType) && !(v instanceof String) ? String.valueOf(v) : v;
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }

    /** A number or numeric text as a BigDecimal; null otherwise. */
    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue()) : BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Equality across Java types: Integer 5 = Long 5 = "5", Boolean true = "true". */
    public static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return false;
    }
}
