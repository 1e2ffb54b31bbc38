/*
 * Converts numeric insight columns into a display unit chosen per rule template, using an
 * alert-mapping JSON that is loaded once in the constructor. For each cell, the row's RULE_ID
 * gives the rule template name. The template's "viewHeader" entries are then scanned for one whose
 * "name" equals the column alias, and that entry's unit category, source unit and destination unit
 * drive a Measurement conversion. The converted number plus a localized unit label becomes the
 * cell's "VALUE". Rows without a rule id and columns without a matching entry keep the default
 * rendering, and exceptions are only logged.
 */
package com.me.intelligence.core.webclient.view.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

//This is used for detailed view of the insight.

public class DetailedInsightViewColumnTransformer extends DefaultTransformer
{
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	/**
	 * Holds the mapping for all rule templates; it is built once per instance and read on every
	 * render, so all cells rendered by one instance share it.
	 */
	public JSONObject alertMappingJson = null;

	public DetailedInsightViewColumnTransformer()
	{
		this.alertMappingJson = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(null));
	}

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

			// A missing RULE_ID becomes -1, which skips the conversion; a present value must be a
			// Long, or the cast throws and the catch logs it.
			Long ruleId = tableContext.getAssociatedPropertyValue("RULE_ID") != null ? (Long) tableContext.getAssociatedPropertyValue("RULE_ID") : -1L;

			if (ruleId != -1L)
			{
				JSONObject jsonObject = EICommonUtil.getInsightMetaFromRuleId(ruleId, Boolean.FALSE);
				String ruleTemplateName = jsonObject.getString("ruleTemplateName");

				// Templates may sit either under an "alert-mapping" object or at the top level,
				// and both layouts are accepted. A template name absent from the mapping throws a
				// JSONException, which is logged.
				JSONObject alertMappingForRuleTemplate = alertMappingJson.has("alert-mapping") ? alertMappingJson.getJSONObject("alert-mapping").getJSONObject(ruleTemplateName) : alertMappingJson.getJSONObject(ruleTemplateName);
				JSONObject columnValueToUnitMapping = alertMappingForRuleTemplate.getJSONObject("viewHeader");
				// Iterate and format based on units
				Iterator<String> iterator = columnValueToUnitMapping.keys();
				while (iterator.hasNext())
				{
					String key = iterator.next();
					JSONObject unitMappingForColumn = columnValueToUnitMapping.getJSONObject(key);
					// Entries without "unit_category" are skipped before the name is compared.
					if (unitMappingForColumn.has("unit_category"))
					{
						String columnName = unitMappingForColumn.getString("name");
						if (!columnName.equals(columnAlias))
						{
							continue;
						}
						String unit_category = unitMappingForColumn.getString("unit_category");
						String source_unit = unitMappingForColumn.getString("source_unit");
						String destination_unit = unitMappingForColumn.getString("destination_unit");

						// A null value is converted as 0, and a value whose text is not a whole
						// number throws a NumberFormatException. The unit label key is built as
						// "ei.rules.unit.<category>.<destination>.2".
						value = Measurement.getCategory(unit_category).convert(value != null ? Long.parseLong(String.valueOf(value)) : 0, source_unit, destination_unit);
						rendererparams.put("VALUE", value+" "+EICommonUtil.getMsgFromPropFile("ei.rules.unit."+unit_category+"."+destination_unit+".2"));
					}
				}
			}

		}
		catch (Exception ex)
		{
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in DetailedInsightViewColumnTransformer: ", ex);
		}
	}
}
