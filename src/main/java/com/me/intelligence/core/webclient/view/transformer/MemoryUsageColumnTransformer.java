/*
 * Formats memory usage cells in a device view. The usage percentage column becomes a localized
 * consumption message, and the top app events column becomes a list of per-executable consumption
 * messages sent in the payload. Any failure is logged, and the cell falls back to "--".
 */
package com.me.intelligence.core.webclient.view.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemoryUsageColumnTransformer extends DefaultTransformer {
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        try {
            super.renderCell(tableContext);
            HashMap renderedAttributes = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnAlias = tableContext.getPropertyName();
            String renderText = "--";
            tableContext.getViewContext().getUniqueId();
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            request.getSession();

            if (columnAlias.equals("EIMemoryUsage.USAGE_PERCENTAGE")) {
                // A null usage leaves "--"; otherwise the percentage is passed as the only message
                // argument.
                Integer memoryUsage = (Integer) data;

                renderText = "--";
                if(memoryUsage != null) {
                    renderText = I18N.getMsg("ei.device.modal.memory-usage.consumption",new Object[]{memoryUsage});
                }

                renderedAttributes.put("VALUE", renderText);
            } else if (columnAlias.equals("TOP_APP_EVENTS")) {
                // The associated value is looked up under the alias with its surrounding quotes;
                // it holds a JSON array of objects whose f1 is the executable name and f2 its
                // usage percentage.
                String exeUsageDataStr = (String) tableContext.getAssociatedPropertyValue("\"TOP_APP_EVENTS\"");
                JSONArray contentArr = new JSONArray();

                if(exeUsageDataStr != null) {
                    JSONArray exeUsageJsonArr = new JSONArray(exeUsageDataStr);
                    // Each element yields one localized line in array order, so
                    // [{"f1":"a.exe","f2":40}] gives one line with arguments a.exe and 40; a null
                    // string gives an empty content array.
                    for (int i = 0; i < exeUsageJsonArr.length(); i++) {
                        JSONObject exeUsageJsonObj = (JSONObject) exeUsageJsonArr.get(i);
                        String exeName = (String) exeUsageJsonObj.get("f1");
                        Integer usagePercentage = (Integer) exeUsageJsonObj.get("f2");

                        String exeUsageStr = I18N.getMsg("ei.device.modal.memory-usage.exe.consumption", new Object[]{exeName, usagePercentage});

                        contentArr.put(exeUsageStr);
                    }
                }

                JSONObject payload = new JSONObject();
                payload.put("content", contentArr);
                renderedAttributes.put("PAYLOAD", payload);

                // The visible value stays "--"; the per-app lines are carried only in the PAYLOAD
                // content.
                renderedAttributes.put("VALUE", "--");
            }
        }catch (Exception e){
            // A cast or JSON error on any element abandons the whole cell before PAYLOAD is set,
            // so no partial list is kept.
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in MemoryUsageColumnTransformer: ", e);
            HashMap renderedAttributes = tableContext.getRenderedAttributes();
            renderedAttributes.put("VALUE","--");
        }
    }
}
