/*
 * Stand-in for the host's Row: the values of one table row, by column name (case-insensitive).
 * A new Row of a table with a generated id holds a PendingId in that column until it is added.
 * Values keep the Java type they were set with; they are converted to the column type when written.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QuerySQL;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row implements java.io.Serializable, Cloneable {
    final String tableName;
    LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** Columns set since the row was read or written. */
    LinkedHashSet<String> changed = new LinkedHashSet<>();
    /** The values as read from or written to the database; null for a row not stored yet. */
    Map<String, Object> stored;
    /** The row's own generated-id placeholder, until the row is stored. */
    PendingId pending;

    public Row(String tableName) {
        this.tableName = tableName;
        RelationalAPI.TableMeta meta = null;
        try {
            meta = RelationalAPI.getInstance().getTableMeta(tableName);
        } catch (IllegalStateException e) {
            // no database open: no generated id
        }
        if (meta != null && meta.identity != null) {
            values.put(meta.identity, new PendingId(tableName, meta.identity));
        }
    }

    /** A row read from the database. */
    Row(String tableName, Map<String, Object> dbValues) {
        this.tableName = tableName;
        values.putAll(dbValues);
        stored = new HashMap<>(dbValues);
    }

    private static String key(String column) {
        return column.toUpperCase(Locale.ROOT);
    }

    public Object get(String column) {
        Object v = values.get(key(column));
        return v instanceof PendingId && ((PendingId) v).value != null ? ((PendingId) v).value : v;
    }

    public Long getLong(String column) {
        Object v = get(column);
        if (v == null || v instanceof PendingId) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(String.valueOf(v).trim());
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : String.valueOf(v);
    }

    public void set(String column, Object value) {
        values.put(key(column), value);
        changed.add(key(column));
    }

    Set<String> columns() {
        return values.keySet();
    }

    /** Generated ids this row copied from rows now added take their values. */
    void resolvePending() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof PendingId && ((PendingId) e.getValue()).value != null) {
                e.setValue(((PendingId) e.getValue()).value);
            }
        }
    }

    /** After a write: the current values are what the database holds. */
    void stored() {
        resolvePending();
        stored = new HashMap<>(values);
        changed.clear();
        pending = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = (LinkedHashMap<String, Object>) values.clone();
            r.changed = (LinkedHashSet<String>) changed.clone();
            r.stored = stored == null ? null : new HashMap<>(stored);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same table and the same values (Integer 5 equals Long 5). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Row)) {
            return false;
        }
        Row r = (Row) o;
        if (!r.tableName.equalsIgnoreCase(tableName) || !r.values.keySet().equals(values.keySet())) {
            return false;
        }
        for (String k : values.keySet()) {
            if (!QuerySQL.sameValue(values.get(k), r.values.get(k))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return tableName.toUpperCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
