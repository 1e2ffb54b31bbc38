/*
 * Formats the battery columns of a device table. Battery efficiency is shown as a whole percentage
 * of full-charge capacity over design capacity, and estimated battery time is shown in words.
 * renderCell lets DefaultTransformer render first and then overwrites "VALUE" in the shared
 * rendered-attributes map; other columns keep the default. Any exception, such as a missing
 * capacity, is logged and the cell shows "--".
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

public class DeviceScoresColumnTransformer extends DefaultTransformer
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
			if (columnAlias.equals("BatteryEfficiency"))
			{
				String batteryEfficiency = "--";
				// Both capacities come from associated row properties and must be non-null Longs;
				// a null throws a NullPointerException and ends in the catch.
				Double fullChargeCapacity = ((Long) tableContext.getAssociatedPropertyValue("BatteryMeta.full_charge_capacity")).doubleValue();
				Double designCapacity = ((Long) tableContext.getAssociatedPropertyValue("BatteryMeta.design_capacity")).doubleValue();
				// Gives a whole percentage, e.g. 45000 full over 50000 design is 90. A zero design
				// capacity does not throw: a positive full capacity keeps "--" and
				// zero over zero rounds to 0.
				Double bEfficiency = (fullChargeCapacity * 100) / designCapacity;
				if (!bEfficiency.isInfinite())
				{
					batteryEfficiency = String.valueOf(Math.round(bEfficiency));
				}
				rendererparams.put("VALUE", batteryEfficiency);
			}

			else if (columnAlias.equals("BatteryMeta.estimated_time"))
			{
				String batteryEstimatedTime = "--";
				// The estimated time is read as minutes. For example, 125 minutes is 7500000 ms
				// and reads "2 hours 5 minutes", while zero or negative values keep "--". A null
				// value throws and the cell shows "--".
				long estimatedTime = (long) value;
				long estimatedTimeMillis = (estimatedTime * 60) * 1000;
				if (estimatedTimeMillis > 0)
				{
					batteryEstimatedTime = DurationFormatUtils.formatDurationWords(estimatedTimeMillis, true, true);
				}
				rendererparams.put("VALUE", batteryEstimatedTime);
			}

		}
		catch (Exception ex)
		{
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in DeviceScoreColumnTransformer: ", ex);
			// Set the default value in case of exception
			HashMap rendererparams = tableContext.getRenderedAttributes();
			rendererparams.put("VALUE", "--");
		}
	}
}
