/*
 * Stand-in for the host's DataObject: rows of one or more tables, kept per table in the order
 * they were read or added, with the writes still to do (rows added, rows marked updated, rows
 * deleted) that Persistence.add / update carry out. Criteria are tested in memory; a condition
 * on another table of the same query is tested on the rows read together with the row.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QuerySQL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObject implements java.io.Serializable {
    final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Row> added = new ArrayList<>();
    final List<Row> updated = new ArrayList<>();
    final List<Row> deleted = new ArrayList<>();
    /** For rows read by a query: the result lines (table to row) each row was read in. */
    final IdentityHashMap<Row, List<Map<String, Row>>> lines = new IdentityHashMap<>();

    private static String key(String table) {
        return table.toUpperCase(Locale.ROOT);
    }

    private List<Row> list(String table) {
        List<Row> rows = tables.get(key(table));
        return rows == null ? Collections.emptyList() : rows;
    }

    /** A row read from the database (Persistence.get). */
    void addStoredRow(Row row) {
        tables.computeIfAbsent(key(row.tableName), k -> new ArrayList<>()).add(row);
    }

    private static boolean has(List<Row> rows, Row row) {
        for (Row r : rows) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    public void addRow(Row row) throws DataAccessException {
        addStoredRow(row);
        added.add(row);
    }

    public void updateRow(Row row) throws DataAccessException {
        if (!has(list(row.tableName), row)) {
            addStoredRow(row);
        }
        if (!has(added, row) && !has(updated, row)) {
            updated.add(row);
        }
    }

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean containsTable(String table) {
        return !list(table).isEmpty();
    }

    public int size(String table) {
        return list(table).size();
    }

    public Iterator<Row> getRows(String table) throws DataAccessException {
        return new ArrayList<>(list(table)).iterator();
    }

    public Iterator<Row> getRows(String table, Criteria criteria) throws DataAccessException {
        return matching(table, criteria).iterator();
    }

    public Row getRow(String table) throws DataAccessException {
        List<Row> rows = list(table);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getFirstRow(String table) throws DataAccessException {
        return getRow(table);
    }

    public Row getRow(String table, Criteria criteria) throws DataAccessException {
        List<Row> rows = matching(table, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object getFirstValue(String table, String column) throws DataAccessException {
        Row row = getRow(table);
        return row == null ? null : row.get(column);
    }

    public Object getValue(String table, String column, Criteria criteria) throws DataAccessException {
        Row row = getRow(table, criteria);
        return row == null ? null : row.get(column);
    }

    /** A new DataObject with the rows of table that match criteria. */
    public DataObject getDataObject(String table, Criteria criteria) throws DataAccessException {
        DataObject d = new DataObject();
        for (Row r : matching(table, criteria)) {
            d.addStoredRow(r);
            if (lines.containsKey(r)) {
                d.lines.put(r, lines.get(r));
            }
        }
        return d;
    }

    private List<Row> matching(String table, Criteria criteria) {
        List<Row> result = new ArrayList<>();
        for (Row r : list(table)) {
            if (criteria == null || matches(r, criteria)) {
                result.add(r);
            }
        }
        return result;
    }

    private boolean matches(Row row, Criteria criteria) {
        List<Map<String, Row>> rowLines = lines.get(row);
        if (rowLines == null) {
            rowLines = Collections.singletonList(Collections.singletonMap(key(row.tableName), row));
        }
        for (Map<String, Row> line : rowLines) {
            boolean ok = criteria.matches((table, column) -> {
                Row r = table == null ? row : line.get(key(table));
                if (r == null || !r.values.containsKey(column.toUpperCase(Locale.ROOT))) {
                    return Criteria.NO_VALUE;
                }
                return r.get(column);
            });
            if (ok) {
                return true;
            }
        }
        return false;
    }

    /**
     * The writes that turn this DataObject into other, matched by primary key: other's rows with no
     * match are added, matched rows with different values are updated, this one's rows with no
     * match in other are deleted.
     */
    public DataObject diff(DataObject other) throws DataAccessException {
        DataObject d = new DataObject();
        List<String> names = new ArrayList<>(tables.keySet());
        for (String t : other.tables.keySet()) {
            if (!names.contains(t)) {
                names.add(t);
            }
        }
        for (String t : names) {
            RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(t);
            List<String> pk = meta == null ? List.of() : meta.primaryKey;
            List<Row> unmatched = new ArrayList<>(list(t));
            for (Row n : other.list(t)) {
                Row match = null;
                for (Row c : unmatched) {
                    if (pk.isEmpty() ? c.equals(n) : samePk(c, n, pk)) {
                        match = c;
                        break;
                    }
                }
                if (match == null) {
                    d.addRow(n);
                    continue;
                }
                unmatched.remove(match);
                Row u = (Row) match.clone();
                for (String col : n.columns()) {
                    if (!QuerySQL.sameValue(match.values.get(col), n.values.get(col))) {
                        u.set(col, n.values.get(col));
                    }
                }
                if (!u.changed.isEmpty()) {
                    d.updateRow(u);
                }
            }
            for (Row c : unmatched) {
                d.deleted.add(c);
            }
        }
        return d;
    }

    private static boolean samePk(Row a, Row b, List<String> pk) {
        for (String col : pk) {
            Object x = a.get(col);
            Object y = b.get(col);
            if (x == null || y == null || x instanceof PendingId || y instanceof PendingId || !QuerySQL.sameValue(x, y)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "DataObject" + tables.values() + (added.isEmpty() ? "" : " added=" + added.size())
                + (updated.isEmpty() ? "" : " updated=" + updated.size()) + (deleted.isEmpty() ? "" : " deleted=" + deleted.size());
    }
}
