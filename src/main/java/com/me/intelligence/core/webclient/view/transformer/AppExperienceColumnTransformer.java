/*
 * Formats the process-duration column of a table as words and leaves every other column as the
 * default rendering produced it. renderCell lets DefaultTransformer render first. It then
 * overwrites the "VALUE" entry of the rendered-attributes map that it shares with the framework.
 * Any exception is logged and the cell falls back to "--".
 */
package com.me.intelligence.core.webclient.view.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class AppExperienceColumnTransformer extends DefaultTransformer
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

			DMIAMEncoder.encodeSQL(request.getParameter("isExport"));
			if (columnAlias.equals("Process_Details.process_duration"))
			{
				String processDuration = "--";
				// The value must be a Long that holds seconds; a null or any other type throws
				// here, and the catch then shows "--".
				long processDurationInSeconds = (long) value;
				long processDurationInMillisec = processDurationInSeconds * 1000;
				// Zero or negative durations keep "--". For example, 3725 seconds becomes 3725000
				// ms and reads "1 hour 2 minutes 5 seconds"; the two true flags drop zero elements
				// at the start and at the end.
				if (processDurationInMillisec > 0)
				{
					processDuration = DurationFormatUtils.formatDurationWords(processDurationInMillisec, true, true);
				}
				rendererparams.put("VALUE", processDuration);
			}

		}
		catch (Exception ex)
		{
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in AppExperienceColumnTransformer: ", ex);
			// Set the default value in case of exception
			HashMap rendererparams = tableContext.getRenderedAttributes();
			rendererparams.put("VALUE", "--");
		}
	}
}
