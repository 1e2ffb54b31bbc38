/*
 * Stand-in for the host's ViewContext: one rendering of one table view. Holds the request, the
 * view's name and its definition (from the plug-in's views file), for the retriever and the
 * transformers of that view.
 */
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ViewContext {
    private final String viewName;
    private final JSONObject viewConfig;
    private final HttpServletRequest request;

    public ViewContext(String viewName, JSONObject viewConfig, HttpServletRequest request) {
        this.viewName = viewName;
        this.viewConfig = viewConfig;
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String getUniqueId() {
        return viewName;
    }

    /** The view's definition: retriever, transformer, table, joins, columns (see ViewPageServlet). */
    public JSONObject getViewConfig() {
        return viewConfig;
    }
}
