/*
 * Adds a link payload to the affected-devices column of an application summary table. The link
 * carries the row's application executable version id as its URL parameter. The default rendering
 * runs first and its "VALUE" is kept; only "PAYLOAD" is added to the shared rendered-attributes
 * map. Exceptions are only logged, so a row that fails here keeps its default cell with no link.
 */
package com.me.intelligence.core.webclient.view.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InsightsApplicationSummaryViewTransformer extends DefaultTransformer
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

			tableContext.getPropertyValue();

			String columnAlias = tableContext.getPropertyName();

			tableContext.getViewContext().getUniqueId();

			ViewContext vc = tableContext.getViewContext();
			HttpServletRequest request = vc.getRequest();
			request.getSession();

			if (columnAlias.equals("AFFECTED_DEVICES"))
			{
				JSONObject link = new JSONObject();
				// The id must be a non-null Long; a null throws at toString, and the catch leaves
				// the cell without a payload.
				Long applicationVersionId = (Long) tableContext.getAssociatedPropertyValue("APPLICATION_EXE_VERSION_ID");
				link.put("urlParams", applicationVersionId.toString());

				JSONObject payload = new JSONObject();
				payload.put("link", link);
				rendererparams.put("PAYLOAD", payload);
			}
		}
		catch (Exception ex)
		{
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in InsightsApplicationSummaryViewTransformer: ", ex);
		}
	}

}
