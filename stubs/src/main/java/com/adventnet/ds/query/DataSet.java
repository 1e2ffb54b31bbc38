/*
 * Stand-in for the host's DataSet: the rows of a query run by RelationalAPI.executeQuery,
 * read here after the query has run (values by result key or 1-based position).
 */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.List;
import java.util.Locale;

public class DataSet {
    private final List<QuerySQL.Out> outs;
    private final List<Object[]> rows;
    private int index = -1;

    public DataSet(RelationalAPI.Result result) {
        this.outs = result.outs;
        this.rows = result.rows;
    }

    public boolean next() {
        if (index + 1 >= rows.size()) {
            index = rows.size();
            return false;
        }
        index++;
        return true;
    }

    public Object getValue(String name) {
        int i = indexOf(outs, name);
        if (i < 0) {
            throw new IllegalArgumentException("No column " + name + " in the result");
        }
        return rows.get(index)[i];
    }

    public Object getValue(int position) {
        return rows.get(index)[position - 1];
    }

    public String getColumnName(int position) {
        return outs.get(position - 1).key;
    }

    public int getSize() {
        return rows.size();
    }

    public void close() {
    }

    /** The position of a result key: exact, then ignoring case and surrounding double quotes, then as Table.COLUMN. */
    static int indexOf(List<QuerySQL.Out> outs, String name) {
        for (int i = 0; i < outs.size(); i++) {
            if (outs.get(i).key.equals(name)) {
                return i;
            }
        }
        String n = plain(name);
        for (int i = 0; i < outs.size(); i++) {
            QuerySQL.Out o = outs.get(i);
            if (plain(o.key).equals(n) || o.table != null && (o.table + "." + o.column).equalsIgnoreCase(n)) {
                return i;
            }
        }
        return -1;
    }

    private static String plain(String s) {
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s.toUpperCase(Locale.ROOT);
    }
}
