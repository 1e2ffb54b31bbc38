/*
 * Replaces raw executable names and error codes in a table with localized sentences and leaves
 * every other column as DefaultTransformer rendered it. For each handled column, renderCell builds
 * a one-entry map of named arguments and wraps it in an Object array. It passes that array with a
 * fixed message key to EICommonUtil.getMsgFromPropFile and stores the result as the cell's
 * "VALUE". Exceptions are only logged, so a failed cell keeps its default rendering.
 */
package com.me.intelligence.core.webclient.view.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.intelligence.core.utils.EICommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ApplicationSummaryViewTransformer extends DefaultTransformer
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

			// The two column checks are separate ifs rather than else-if, but since the aliases
			// differ a cell matches at most one of them.
			if (columnAlias.equals("EIApplicationExe.FILE_NAME"))
			{
				String executableName = (String) value;
				String i18nKey = "ei.common.display_view.crash";
				HashMap<String, String> args = new HashMap<String, String>();
				// The map key names the message argument; the executable name is the only argument
				// this message receives.
				args.put("exe_name", executableName);
				value = EICommonUtil.getMsgFromPropFile(i18nKey, Boolean.TRUE, new Object[]
				{ args });
				rendererparams.put("VALUE", value);
			}
			if (columnAlias.equals("AppEvent.ERROR_CODE"))
			{
				String errorCode = (String) value;
				String i18nKey = "ei.common.display_view.error_code";
				HashMap<String, String> args = new HashMap<String, String>();
				// As above, the error code is passed under a single named key, and the cell value
				// is replaced by the resulting text.
				args.put("errorCode", errorCode);
				value = EICommonUtil.getMsgFromPropFile(i18nKey, Boolean.TRUE, new Object[]
				{ args });
				rendererparams.put("VALUE", value);
			}

		}
		catch (Exception ex)
		{
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in ApplicationSummaryViewTransformer: ", ex);
		}
	}
}
