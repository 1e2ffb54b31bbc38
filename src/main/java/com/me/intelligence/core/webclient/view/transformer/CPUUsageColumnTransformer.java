/*
 * Renders CPU usage cells. A single usage percentage becomes a localized consumption text, and a
 * JSON list of top executables becomes a payload of localized lines for the client. renderCell
 * runs the default rendering first, then overwrites "VALUE" in the shared rendered-attributes map
 * and, for the list column, adds "PAYLOAD". A failure is logged and the cell value is reset to
 * "--".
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

public class CPUUsageColumnTransformer extends DefaultTransformer
{
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	public void renderHeader(TransformerContext tablecontext)
	{
		super.renderHeader(tablecontext);
	}

	public void renderCell(TransformerContext tableContext) throws Exception
	{
		try
		{
			super.renderCell(tableContext);

			HashMap rendererparams = tableContext.getRenderedAttributes();

			Object value = tableContext.getPropertyValue();

			String columnAlias = tableContext.getPropertyName();

			tableContext.getViewContext().getUniqueId();

			ViewContext vc = tableContext.getViewContext();
			HttpServletRequest request = vc.getRequest();
			request.getSession();

			if (columnAlias.equals("EICpuUsage.USAGE_PERCENTAGE"))
			{
				// A missing usage keeps "--"; a value that is not an Integer throws a
				// ClassCastException and ends in the catch.
				Integer usagePercentage = (Integer) value;
				String cpuUsageContent = "--";

				if (usagePercentage != null)
				{
					cpuUsageContent = I18N.getMsg("ei.device.modal.cpu-usage.consumption", new Object[]
					{ usagePercentage });
				}
				rendererparams.put("VALUE", cpuUsageContent);
			}
			else if (columnAlias.equals("TOP_APP_EVENTS"))
			{
				// The lookup key includes literal double-quote characters around the name.
				String exeUsageData = (String) tableContext.getAssociatedPropertyValue("\"TOP_APP_EVENTS\"");
				JSONArray cpuUsageContentArr = new JSONArray();
				if (exeUsageData != null)
				{
					// Each element must be an object whose "f1" is the executable name string and
					// whose "f2" is an integer percentage. Any other shape throws and the cell
					// shows "--". For example, [{"f1":"a.exe","f2":40}] yields one localized line
					// built from a.exe and 40.
					JSONArray exeUsageJsonArr = new JSONArray(exeUsageData);
					JSONObject exeUsageJsonObj;
					String cpuUsageContent;
					String exeName;
					Integer exeCpuUsagePercentage;
					for (int i = 0; i < exeUsageJsonArr.length(); i++)
					{
						exeUsageJsonObj = (JSONObject) exeUsageJsonArr.get(i);
						exeName = (String) exeUsageJsonObj.get("f1");
						exeCpuUsagePercentage = (Integer) exeUsageJsonObj.get("f2");
						cpuUsageContent = I18N.getMsg("ei.device.modal.cpu-usage.exe.consumption", new Object[]
						{ exeName, exeCpuUsagePercentage });
						cpuUsageContentArr.put(cpuUsageContent);
					}
				}
				JSONObject payload = new JSONObject();
				payload.put("content", cpuUsageContentArr);
				rendererparams.put("PAYLOAD", payload);
				// The visible value of this column is always "--"; its content reaches the client
				// only through the payload, which holds an empty array when the data is null.
				rendererparams.put("VALUE", "--");
			}

		}
		catch (Exception ex)
		{
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in CPUUsageColumnTransformer: ", ex);
			// Set the default value in case of exception
			HashMap rendererparams = tableContext.getRenderedAttributes();
			rendererparams.put("VALUE", "--");
		}
	}
}
