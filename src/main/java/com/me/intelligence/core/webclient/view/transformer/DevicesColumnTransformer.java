/*
 * Renders the columns of a managed-device list: device names with actions and a link, experience
 * scores with a health flag, computer types, localized remarks, agent status and agent version.
 * renderCell lets DefaultTransformer render first and reads the "isExport" request parameter
 * through DMIAMEncoder. For the matching column it then overwrites "VALUE" and may add "PAYLOAD"
 * or "ACTUAL_VALUE" in the shared rendered-attributes map. The action menu, device link and
 * knowledge-base link are added only when that encoded result is null. Any exception is logged and
 * the cell value falls back to "--".
 */
package com.me.intelligence.core.webclient.view.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.sym.webclient.common.SYMClientUtilCore;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.constants.ComputerTypes;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DevicesColumnTransformer extends DefaultTransformer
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

			// The branches below add interactive payload only when this result is null.
			String isExport = DMIAMEncoder.encodeSQL(request.getParameter("isExport"));
			if (columnAlias.equals("Resource.NAME"))
			{
				String deviceName = (String) value;
				Long deviceId = (Long) tableContext.getAssociatedPropertyValue("EIManagedResource.RESOURCE_ID");
				// Casting STATUS to int needs a non-null Integer; a null throws and the catch
				// shows "--".
				int meAgentStatus = (int) tableContext.getAssociatedPropertyValue("EIManagedResource.STATUS");

				JSONObject link = new JSONObject();
				link.put("urlParams", deviceId.toString());

				JSONObject payload = new JSONObject();

				if (isExport == null)
				{
					// The same payload object is handed to this call and later receives the link;
					// this method itself stores it under "PAYLOAD" only when the agent status is
					// 1.
					SYMClientUtilCore.renderResourceActionEmber(tableContext, rendererparams, value, String.valueOf(deviceId), payload);
				}

				if (isExport == null && meAgentStatus == 1)
				{
					// The link carries the resource id as its URL parameter.
					payload.put("link", link);
					rendererparams.put("PAYLOAD", payload);
				}

				rendererparams.put("VALUE", deviceName);
			}
			else if (columnAlias.equals("ResourceExperienceScore.EXPERIENCE_SCORE"))
			{
				Integer deviceHealthScore = (Integer) value;
				String deviceHealthString;
				int deviceHealthStatus = 0;
				int meAgentStatus = (int) tableContext.getAssociatedPropertyValue("EIManagedResource.STATUS");
				// The health flag stays 0 when there is no score or the agent status is not 1, and
				// the text is then "--".
				if (deviceHealthScore != null && meAgentStatus == 1)
				{
					deviceHealthString = deviceHealthScore.toString();
					int baselineScore = EICommonUtil.getBaselineScore();
					deviceHealthScore = Integer.parseInt(deviceHealthString);

					// A score at or above the baseline counts as healthy; with a baseline of 70, a
					// score of 70 gives 1 and a score of 69 gives 2.
					if (deviceHealthScore >= baselineScore)
					{
						deviceHealthStatus = 1; // healthy
					}
					else
					{
						deviceHealthStatus = 2; // unhealthy
					}
				}
				else
				{
					deviceHealthString = "--";
				}

				JSONObject payload = new JSONObject();
				payload.put("deviceHealth", deviceHealthStatus); // 0, 1, 2
				rendererparams.put("PAYLOAD", payload);
				rendererparams.put("VALUE", deviceHealthString);
			}

			else if (columnAlias.equals("InvComputer.COMPUTER_TYPE"))
			{
				Integer deviceTypeNumber = (Integer) value;
				String deviceType;
				if (deviceTypeNumber != null)
				{
					// A type number that is absent from COMPUTER_TYPE_MAP yields a null value
					// rather than "--".
					deviceType = ComputerTypes.COMPUTER_TYPE_MAP.get(deviceTypeNumber);
					rendererparams.put("VALUE", deviceType);
				}
				else
				{
					rendererparams.put("VALUE", "--");
				}
			}

			else if (columnAlias.equals("EIManagedResource.REMARKS"))
			{
				String i18nRemark = (String) value;
				Object i18nRemarksArgsObj = tableContext.getAssociatedPropertyValue("EIManagedResource.REMARKS_ARGS");
				int componentStatus = (int) tableContext.getAssociatedPropertyValue("EIManagedResource.COMPONENT_STATUS");
				Object[] remarksArgs = null;
				if (i18nRemarksArgsObj != null)
				{
					String i18nRemarksArgs = i18nRemarksArgsObj.toString();
					// Arguments arrive as one string, with "@@@@" between arguments and "@@@"
					// between items inside one argument. For example, "a@@@b@@@@c" gives two
					// arguments: "a, b" and "c".
					String[] remarksArgsSplit = i18nRemarksArgs.split("@@@@");
					remarksArgs = new Object[remarksArgsSplit.length];
					for (int i = 0; i < remarksArgsSplit.length; i++)
					{
						String commaFormattedText = remarksArgsSplit[i].replace("@@@", ", ");
						remarksArgs[i] = commaFormattedText;
					}
				}
				String remarks;
				if (remarksArgs != null)
				{
					// With no stored arguments, the key is resolved without message arguments.
					remarks = EICommonUtil.getMsgFromPropFile(i18nRemark, remarksArgs);
				}
				else
				{
					remarks = EICommonUtil.getMsgFromPropFile(i18nRemark);
				}

				String actualRemarks = remarks;

				if (isExport == null)
				{
					// For component statuses 2, 4, 5 and 7, a knowledge-base link is looked up
					// under a key that ends in the status number. A payload is added only when
					// that property is non-empty.
					if (componentStatus == 2 || componentStatus == 4 || componentStatus == 5 || componentStatus == 7)
					{
						String readKbLinkKey = "ei_agent.remarks.status.component_status_" + componentStatus;
						String readKbLink = IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty(readKbLinkKey);
						if (readKbLink != null && !readKbLink.isEmpty())
						{
							JSONObject payload = new JSONObject();
							payload.put("readKBLink", readKbLink);
							rendererparams.put("PAYLOAD", payload);
						}
					}
				}
				rendererparams.put("VALUE", remarks);
				// "ACTUAL_VALUE" receives the same localized remark text as "VALUE".
				rendererparams.put("ACTUAL_VALUE", actualRemarks);
			}
			else if (columnAlias.equals("EIManagedResource.STATUS"))
			{
				// The cell text is the remark for the agent status, and the component status goes
				// to the client in the payload. A null in either property throws and the cell
				// shows "--".
				int componentStatus = (int) tableContext.getAssociatedPropertyValue("EIManagedResource.COMPONENT_STATUS");
				int meAgentStatus = (int) value;

				JSONObject payload = new JSONObject();
				payload.put("componentStatus", componentStatus);
				rendererparams.put("PAYLOAD", payload);
				rendererparams.put("VALUE", ResourceUtil.getMeAgentStatusRemark(meAgentStatus));
			}
			else if (columnAlias.equals("EIManagedResource.AGENT_VERSION"))
			{
				String agentVersion = (String) value;
				// Version "0.0.0" shows as "--"; any other version, including null, keeps the
				// default rendering.
				if (agentVersion != null && agentVersion.equals("0.0.0"))
				{
					rendererparams.put("VALUE", "--");
				}
			}

		}
		catch (Exception ex)
		{
			EXCEPTION_LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in DevicesColumnTransformer: ", ex);
			// Set the default value in case of exception
			HashMap rendererparams = tableContext.getRenderedAttributes();
			rendererparams.put("VALUE", "--");
		}
	}
}
