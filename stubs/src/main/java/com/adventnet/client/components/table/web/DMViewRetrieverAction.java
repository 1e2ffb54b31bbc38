/*
 * Stand-in for the host's DMViewRetrieverAction: the retriever of a query-defined table view.
 * fetchAndCacheSelectQuery builds a fresh base query from the view's definition (table, joins,
 * columns); setCriteria ANDs the request's view filters onto the query's criteria. The plug-in's
 * retrievers override one or both; ViewPageServlet calls getViewQuery.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMViewRetrieverAction {

    /** The view's query with its criteria set, or null when the retriever gives none. */
    public SelectQuery getViewQuery(ViewContext viewCtx) throws Exception {
        SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
        if (query != null) {
            setCriteria(query, viewCtx);
        }
        return query;
    }

    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        JSONObject def = viewCtx.getViewConfig();
        SelectQuery query = new SelectQueryImpl(Table.getTable(def.getString("table")));
        JSONArray joins = def.optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONObject j = joins.getJSONObject(i);
            query.addJoin(new Join(j.getString("from"), j.getString("to"), new String[]{j.getString("fromColumn")},
                    new String[]{j.getString("toColumn")}, "LEFT".equals(j.getString("type")) ? Join.LEFT_JOIN : Join.INNER_JOIN));
        }
        JSONArray columns = def.getJSONArray("columns");
        for (int i = 0; i < columns.length(); i++) {
            // "Table.COLUMN", also the column's alias
            String[] tableColumn = columns.getString(i).split("\\.");
            query.addSelectColumn(new Column(tableColumn[0], tableColumn[1], columns.getString(i)));
        }
        return query;
    }

    /**
     * Request parameter viewFilter: a JSON array of {columnID, comparator, customComparator, searchValue:[..]}
     * (columnID a CRColumns id).
     */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        String filters = viewCtx.getRequest().getParameter("viewFilter");
        JSONArray array = filters == null ? new JSONArray() : new JSONArray(filters);
        for (int i = 0; i < array.length(); i++) {
            JSONObject f = array.getJSONObject(i);
            List<String> values = new ArrayList<>();
            JSONArray searchValue = f.optJSONArray("searchValue");
            for (int k = 0; searchValue != null && k < searchValue.length(); k++) {
                values.add(searchValue.getString(k));
            }
            DCViewFilterCriteria filter = new DCViewFilterCriteria(f.getLong("columnID"), f.getString("comparator"),
                    f.optString("customComparator", null), values);
            Criteria criteria;
            try {
                criteria = DCViewFilterUtil.getInstance().getViewFilterCriteria(filter);
            } catch (Exception e) {
                throw new IllegalStateException("View filter " + f, e);
            }
            if (criteria != null) {
                query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
            }
        }
    }
}
