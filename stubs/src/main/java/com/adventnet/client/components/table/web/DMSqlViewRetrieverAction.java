/*
 * Stand-in for the host's DMSqlViewRetrieverAction: the retriever of an SQL-defined table view.
 * The SQL text is the view definition's "sql"; each ${name} in it is a variable whose value
 * (getVariableValue: the request parameter of that name) ViewPageServlet binds as a JDBC parameter.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.Properties;

public class DMSqlViewRetrieverAction {

    public String getSQLString(ViewContext viewCtx) throws Exception {
        return viewCtx.getViewConfig().getString("sql");
    }

    public String getVariableValue(ViewContext viewCtx, String variableName) {
        return viewCtx.getRequest().getParameter(variableName);
    }

    /** Nothing of these views is redacted. */
    public Properties getCustomRedactConfiguration(ViewContext vc) throws Exception {
        return new Properties();
    }
}
