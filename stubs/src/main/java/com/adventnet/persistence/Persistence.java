/*
 * Stand-in for the host's persistence service (what SyMUtil.getPersistence() gives): reads
 * DataObjects with a SelectQuery, and writes them (add, update) or by query (update, delete),
 * on the calling thread's transaction when one is open.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Persistence {
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** The rows of a query, split per table (the primary key is always read), one Row per key, in result order. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        RelationalAPI.Result result;
        try {
            result = RelationalAPI.getInstance().query(query, true);
        } catch (Exception e) {
            throw new DataAccessException("Query failed: " + e.getMessage(), e);
        }
        return toDataObject(result);
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        com.adventnet.ds.query.SelectQuery q = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table(table));
        q.addSelectColumn(new com.adventnet.ds.query.Column(table, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    private static DataObject toDataObject(RelationalAPI.Result result) {
        Map<String, List<Integer>> byTable = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, List<String>> keys = new LinkedHashMap<>();
        for (int i = 0; i < result.outs.size(); i++) {
            QuerySQL.Out o = result.outs.get(i);
            RelationalAPI.TableMeta meta = o.table == null ? null : RelationalAPI.getInstance().getTableMeta(o.table);
            if (meta == null) {
                continue;
            }
            String t = o.table.toUpperCase(Locale.ROOT);
            byTable.computeIfAbsent(t, k -> new ArrayList<>()).add(i);
            names.putIfAbsent(t, o.table);
            keys.putIfAbsent(t, meta.primaryKey);
        }
        DataObject d = new DataObject();
        Map<String, Map<List<Object>, Row>> seen = new LinkedHashMap<>();
        for (Object[] values : result.rows) {
            Map<String, Row> line = new LinkedHashMap<>();
            for (Map.Entry<String, List<Integer>> e : byTable.entrySet()) {
                List<String> pk = keys.get(e.getKey());
                Map<String, Object> rowValues = new LinkedHashMap<>();
                boolean allNull = true;
                for (int i : e.getValue()) {
                    QuerySQL.Out o = result.outs.get(i);
                    if (!rowValues.containsKey(o.column)) {
                        rowValues.put(o.column, values[i]);
                        allNull &= values[i] == null;
                    }
                }
                if (allNull) {
                    continue;   // no row of this table (outer join)
                }
                List<Object> id = new ArrayList<>();
                for (String c : pk.isEmpty() ? rowValues.keySet() : pk) {
                    Object v = rowValues.get(c);
                    id.add(v instanceof Number ? (Object) ((Number) v).toString() : v);
                }
                Map<List<Object>, Row> rows = seen.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
                Row row = rows.get(id);
                if (row == null) {
                    row = new Row(names.get(e.getKey()), rowValues);
                    rows.put(id, row);
                    d.addStoredRow(row);
                }
                line.put(e.getKey(), row);
            }
            for (Row r : line.values()) {
                d.lines.computeIfAbsent(r, k -> new ArrayList<>()).add(line);
            }
        }
        return d;
    }

    /** Inserts the rows added to the DataObject, in the order they were added; generated ids go back into the rows. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    /** Deletes the rows deleted, inserts the rows added and updates (the set columns of) the rows marked updated. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    private DataObject write(DataObject d) throws DataAccessException {
        List<Row> inserted = new ArrayList<>();
        try {
            RelationalAPI.getInstance().runInTransaction(c -> {
                for (int i = d.deleted.size() - 1; i >= 0; i--) {
                    delete(c, d.deleted.get(i));
                }
                for (Row r : d.added) {
                    insert(c, r);
                    inserted.add(r);
                }
                for (Row r : d.updated) {
                    update(c, r);
                }
                return null;
            });
        } catch (Exception e) {
            for (Row r : inserted) {     // rolled back: the ids are pending again
                for (Map.Entry<String, Object> v : r.values.entrySet()) {
                    if (v.getValue() instanceof PendingId) {
                        ((PendingId) v.getValue()).value = null;
                    }
                }
                if (r.pending != null) {
                    r.pending.value = null;
                    r.values.put(r.pending.column, r.pending);
                }
            }
            throw new DataAccessException("Write failed: " + e.getMessage(), e);
        }
        for (Row r : d.added) {
            r.stored();
        }
        for (Row r : d.updated) {
            r.stored();
        }
        for (List<Row> rows : d.tables.values()) {
            for (Row r : rows) {
                r.resolvePending();
            }
        }
        d.added.clear();
        d.updated.clear();
        d.deleted.clear();
        return d;
    }

    private static RelationalAPI.TableMeta meta(Row r) throws DataAccessException {
        RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(r.tableName);
        if (meta == null) {
            throw new DataAccessException("No table " + r.tableName);
        }
        return meta;
    }

    private static Object bindValue(RelationalAPI.TableMeta meta, String column, Object v) {
        if (v instanceof PendingId) {
            v = ((PendingId) v).value;
        }
        Integer type = meta.columns.get(column);
        return type == null ? v : QuerySQL.convert(v, type);
    }

    private static void insert(Connection c, Row r) throws Exception {
        RelationalAPI.TableMeta meta = meta(r);
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        PendingId own = null;
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof PendingId && ((PendingId) v).value == null) {
                if (e.getKey().equals(meta.identity)) {
                    own = (PendingId) v;
                    r.pending = own;
                }
                continue;   // generated by the database
            }
            cols.add(QuerySQL.q(e.getKey()));
            params.add(bindValue(meta, e.getKey(), v));
        }
        String sql = cols.isEmpty() ? "INSERT INTO " + QuerySQL.q(meta.name) + " DEFAULT VALUES"
                : "INSERT INTO " + QuerySQL.q(meta.name) + " (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        boolean generated = meta.identity != null && !r.values.containsKey(meta.identity) || own != null;
        try (PreparedStatement ps = generated ? c.prepareStatement(sql, new String[] {meta.identity}) : c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.executeUpdate();
            if (generated) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        Long id = keys.getLong(1);
                        if (own != null) {
                            own.value = id;
                        }
                        r.values.put(meta.identity, id);
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            throw new java.sql.SQLException(e.getMessage() + " [SQL: " + sql + " " + params + "]", e.getSQLState(), e.getErrorCode(), e);
        }
    }

    /** WHERE on the primary key (or, for a table without one, on every stored value). */
    private static String where(RelationalAPI.TableMeta meta, Row r, List<Object> params) throws DataAccessException {
        Map<String, Object> base = r.stored != null ? r.stored : r.values;
        List<String> cols = meta.primaryKey.isEmpty() ? new ArrayList<>(base.keySet()) : meta.primaryKey;
        StringBuilder sb = new StringBuilder(" WHERE ");
        String sep = "";
        for (String col : cols) {
            Object v = base.containsKey(col) ? base.get(col) : r.get(col);
            sb.append(sep).append(QuerySQL.q(col));
            if (v == null) {
                sb.append(" IS NULL");
            } else {
                sb.append(" = ?");
                params.add(bindValue(meta, col, v));
            }
            sep = " AND ";
        }
        if (cols.isEmpty()) {
            throw new DataAccessException("Cannot identify the row " + r);
        }
        return sb.toString();
    }

    private static void update(Connection c, Row r) throws Exception {
        if (r.changed.isEmpty()) {
            return;
        }
        RelationalAPI.TableMeta meta = meta(r);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(QuerySQL.q(meta.name)).append(" SET ");
        String sep = "";
        for (String col : r.changed) {
            sql.append(sep).append(QuerySQL.q(col)).append(" = ?");
            params.add(bindValue(meta, col, r.values.get(col)));
            sep = ", ";
        }
        sql.append(where(meta, r, params));
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql.toString(), params)) {
            ps.executeUpdate();
        }
    }

    private static void delete(Connection c, Row r) throws Exception {
        RelationalAPI.TableMeta meta = meta(r);
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + QuerySQL.q(meta.name) + where(meta, r, params);
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
            ps.executeUpdate();
        }
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return execute(QuerySQL.update(query));
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return execute(QuerySQL.delete(query));
    }

    /** Deletes the rows of the criteria's (first) table that match it. */
    public int delete(Criteria criteria) throws DataAccessException {
        return execute(QuerySQL.deleteWhere(QuerySQL.firstTable(criteria), criteria));
    }

    private static int execute(QuerySQL.Built b) throws DataAccessException {
        try {
            return RelationalAPI.getInstance().executeUpdate(b.sql, b.params);
        } catch (Exception e) {
            throw new DataAccessException("Write failed: " + e.getMessage(), e);
        }
    }
}
