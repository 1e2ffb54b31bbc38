/*
 * Stand-in for the host's TransformerContext: one cell (or one header) handed to a view's
 * transformer: the column alias, the cell value, the other cells of the row, and the map the
 * transformer renders into (VALUE, PAYLOAD, ACTUAL_VALUE).
 */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.Map;

public class TransformerContext {
    private final ViewContext viewContext;
    private final String propertyName;
    private final Object propertyValue;
    private final Map<String, Object> row;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();

    /** row is null for a header. */
    public TransformerContext(ViewContext viewContext, String propertyName, Object propertyValue, Map<String, Object> row) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        this.row = row;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return propertyValue;
    }

    /**
     * Another column of the same row, by its alias; null when absent. A quoted alias ("\"X\"") is also
     * found under X, the key the persistence stand-in gives it.
     */
    public Object getAssociatedPropertyValue(String alias) {
        if (row == null) {
            return null;
        }
        boolean quoted = alias.length() > 1 && alias.startsWith("\"") && alias.endsWith("\"");
        return !row.containsKey(alias) && quoted ? row.get(alias.substring(1, alias.length() - 1)) : row.get(alias);
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }
}
