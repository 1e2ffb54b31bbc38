/*
 * Stand-in for the host's DBUtil: small database helpers over the persistence stand-in (H2).
 */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {
    private DBUtil() {
    }

    /**
     * The database the SQL is written for. H2 takes the callers' PostgreSQL-style branches
     * (zone ids, quoted aliases as written), so this answers "postgres".
     */
    public static String getActiveDBName() {
        return "postgres";
    }

    /**
     * A query's count: the value of its only select column when that is an ungrouped COUNT,
     * otherwise the number of rows it returns.
     */
    public static int getRecordCount(SelectQuery query) throws Exception {
        RelationalAPI.Result r = RelationalAPI.getInstance().query(query, false);
        List<Column> cols = query.getSelectColumns();
        boolean singleCount = cols.size() == 1 && cols.get(0).toString().startsWith("COUNT(") && query.getGroupByClause() == null;
        if (singleCount && r.rows.size() == 1) {
            Object v = r.rows.get(0)[0];
            return v == null ? 0 : ((Number) v).intValue();
        }
        return r.rows.size();
    }

    /** The distinct non-null values (as text) of table.column over the rows matching criteria. */
    public static List<String> getDistinctColumnValue(String table, String column, Criteria criteria) throws Exception {
        SelectQuery q = new SelectQueryImpl(Table.getTable(table));
        q.addSelectColumn(Column.getColumn(table, column));
        q.setCriteria(criteria);
        q.setDistinct(true);
        List<String> values = new ArrayList<>();
        for (Object[] row : RelationalAPI.getInstance().query(q, false).rows) {
            if (row[0] != null) {
                values.add(String.valueOf(row[0]));
            }
        }
        return values;
    }

    /** The values of one column over the given rows, in order. */
    public static List getColumnValuesAsList(Iterator rows, String column) {
        List<Object> values = new ArrayList<>();
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(column));
        }
        return values;
    }

    /** The value of returnColumn in the first row of table whose column equals value, or null. */
    public static Object getValueFromDB(String table, String column, Object value, String returnColumn) throws Exception {
        Row row = getRowFromDB(table, column, value);
        return row == null ? null : row.get(returnColumn);
    }

    /** The first row of table whose column equals value, or null. */
    public static Row getRowFromDB(String table, String column, Object value) throws Exception {
        DataObject d = DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, 0));
        return d.getFirstRow(table);
    }
}
