/*
 * Stand-in for the host's SYMClientUtilCore: puts the data the page needs for a device's action
 * menu (here only the resource id) into a cell's payload.
 */
package com.adventnet.sym.webclient.common;

import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;

import org.json.JSONObject;

public class SYMClientUtilCore {

    public static void renderResourceActionEmber(TransformerContext tableContext, HashMap renderedAttributes, Object value, String resourceId, JSONObject payload) {
        payload.put("resourceId", resourceId);
    }
}
