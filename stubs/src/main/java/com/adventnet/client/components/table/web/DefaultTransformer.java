/*
 * Stand-in for the host's DefaultTransformer: the default rendering of a view's header and
 * cells (VALUE = the column alias, or the cell's raw value). The plug-in's transformers extend it.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

    public void renderHeader(TransformerContext tableContext) {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getPropertyName());
    }

    public void renderCell(TransformerContext tableContext) throws Exception {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getPropertyValue());
    }
}
