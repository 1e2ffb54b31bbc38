/*
 * Stand-in for the host's DCViewFilterUtil: turns a view filter into Criteria. The registered
 * handler (viewfilter.handler) is asked first; when it gives none, the column's table, column
 * and data type are read from CRColumns and the comparator gives the generic criteria.
 */
package com.me.devicemanagement.framework.server.dcViewFilter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.onpremise.start.HostRegistry;

import java.util.List;
import java.util.regex.Pattern;

public class DCViewFilterUtil {
    private static final DCViewFilterUtil INSTANCE = new DCViewFilterUtil();

    public static DCViewFilterUtil getInstance() {
        return INSTANCE;
    }

    public Criteria getViewFilterCriteria(DCViewFilterCriteria filter) throws Exception {
        DCViewFilterHandler handler = (DCViewFilterHandler) HostRegistry.instance("viewfilter.handler");
        Criteria criteria = handler == null ? null : handler.getDCViewFilterCriteria(filter);
        if (criteria != null) {
            return criteria;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("CRColumns"));
        query.addSelectColumn(Column.getColumn("CRColumns", "TABLE_NAME_ALIAS"));
        query.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_NAME_ALIAS"));
        query.addSelectColumn(Column.getColumn("CRColumns", "DATA_TYPE"));
        query.setCriteria(new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), filter.getColumnID(), QueryConstants.EQUAL));
        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(query);
        if (!dataSet.next()) {
            return null;
        }
        List<String> values = filter.getSearchValue();
        boolean between = "between".equalsIgnoreCase(filter.getComparator());
        String value = values.isEmpty() ? null : between ? values.get(0) : String.join("$@$", values);
        return getDCViewFilterCriteria((String) dataSet.getValue("DATA_TYPE"), (String) dataSet.getValue("TABLE_NAME_ALIAS"),
                (String) dataSet.getValue("COLUMN_NAME_ALIAS"), filter.getComparator(), filter.getCustomComparator(),
                value, between ? values.get(1) : null);
    }

    /**
     * Generic criteria for one column. value may hold several values joined by "$@$"; value2 is the
     * upper bound of "between". The persistence stand-in converts the String values to the column's
     * type, so dataType and customComparator change nothing here.
     */
    public Criteria getDCViewFilterCriteria(String dataType, String tableName, String columnName, String comparator,
            String customComparator, String value, String value2) {
        Column column = Column.getColumn(tableName, columnName);
        String[] values = value == null ? new String[0] : value.split(Pattern.quote("$@$"));
        switch (comparator.toLowerCase()) {
            case "equal":
                return new Criteria(column, values, QueryConstants.IN);
            case "not equal":
                return new Criteria(column, values, QueryConstants.NOT_IN);
            case "like":
                return anyLike(column, values, "*", "*");
            case "starts with":
                return anyLike(column, values, "", "*");
            case "ends with":
                return anyLike(column, values, "*", "");
            case "not like":
                Criteria notLike = null;
                for (String v : values) {
                    Criteria c = new Criteria(column, "*" + v + "*", 3, false); // 3 NOT_LIKE
                    notLike = notLike == null ? c : notLike.and(c);
                }
                return notLike;
            case "between":
                return new Criteria(column, new String[]{value, value2}, 14); // 14 BETWEEN
            case "empty":
                return new Criteria(column, null, QueryConstants.EQUAL);
            case "not empty":
                return new Criteria(column, null, QueryConstants.NOT_EQUAL);
            default:
                return null;
        }
    }

    private static Criteria anyLike(Column column, String[] values, String before, String after) {
        Criteria like = null;
        for (String v : values) {
            Criteria c = new Criteria(column, before + v + after, QueryConstants.LIKE, false);
            like = like == null ? c : like.or(c);
        }
        return like;
    }
}
