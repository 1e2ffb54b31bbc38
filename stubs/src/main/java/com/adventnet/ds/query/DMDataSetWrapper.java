/*
 * Stand-in for the host's DMDataSetWrapper: runs a SelectQuery and holds its rows, read by
 * next() and getValue (result key as declared, or 1-based position). getSize() is valid before iterating.
 */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

public class DMDataSetWrapper extends DataSet {
    private DMDataSetWrapper(RelationalAPI.Result result) {
        super(result);
    }

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws Exception {
        if (query == null) {
            throw new IllegalArgumentException("No query to execute");
        }
        return new DMDataSetWrapper(RelationalAPI.getInstance().query(query, false));
    }

    public static DMDataSetWrapper executeQuery(SelectQuery query, boolean unused) throws Exception {
        return executeQuery(query);
    }
}
