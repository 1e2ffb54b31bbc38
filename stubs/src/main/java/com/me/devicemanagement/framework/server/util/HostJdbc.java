/*
 * Stand-in helper of the host's server side (no host class of this name): runs the host stand-in's
 * own plain SQL (parameters, roles, add-ons, schedulers, forecasts, messages, extensions, agent meta, ...)
 * on the host database through RelationalAPI, every value a JDBC parameter. SQL failures come back as
 * IllegalStateException.
 */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class HostJdbc {

    private HostJdbc() {
    }

    /** The rows of a query, each as its column values in select order. */
    public static List<Object[]> rows(String sql, Object... args) {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(c, sql, false, args);
             ResultSet rs = ps.executeQuery()) {
            List<Object[]> out = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                out.add(row);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("Query failed: " + sql, e);
        }
    }

    /** The first column of the first row, or null when there is no row. */
    public static Object value(String sql, Object... args) {
        List<Object[]> rows = rows(sql, args);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Runs an insert, update, merge or delete; returns the generated key when there is one, else the count. */
    public static Long update(String sql, Object... args) {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = prepare(c, sql, sql.trim().toUpperCase().startsWith("INSERT"), args)) {
            int count = ps.executeUpdate();
            if (sql.trim().toUpperCase().startsWith("INSERT")) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        return keys.getLong(1);
                    }
                }
            }
            return (long) count;
        } catch (Exception e) {
            throw new IllegalStateException("Update failed: " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, boolean keys, Object... args) throws Exception {
        PreparedStatement ps = keys ? c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }
}
