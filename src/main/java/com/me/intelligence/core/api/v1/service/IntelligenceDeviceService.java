/*
 * Builds the data behind a single device's detail view: a header of device facts and a list of
 * indicators, each holding rule cards. Both methods choose the score timestamp from the EI
 * parameters, preferring SCORE_LAST_GENERATED_TIME and falling back to lastIncidentGeneratedTime.
 * getDeviceMeta reads one metadata dataset into a flat string map. getDeviceIndicators walks the
 * rule-template rows, loads a handler class for each by name, and calls its isDeviceCardApplicable
 * and calculateDeviceViewLogic methods through reflection. It then groups the resulting cards by
 * indicator and emits them in a fixed display order. Failures in either method reach the caller as
 * an APIException with status 500.
 */
package com.me.intelligence.core.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.constants.ComputerTypes;
import com.me.intelligence.core.dao.IntelligenceDeviceDAOUtil;
import com.me.intelligence.core.utils.EICommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class IntelligenceDeviceService
{
    /**
     * EA_LOGGER is used only to report an unmatched version-1 template name; EXCEPTION_LOGGER
     * records every caught failure.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * Writes the device's fields into the caller's map and returns it. If the dataset has several
     * rows, each row overwrites the same keys, so the values from the last row are kept.
     */
    public HashMap<String, String> getDeviceMeta(HashMap responseMap, final Long resourceId) throws Exception
    {
        try
        {
            final String lastScoreGeneratedTimeStr = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
            final String scoreLastGeneratedTime = EICommonUtil.getEIParamValue("SCORE_LAST_GENERATED_TIME");
            Long lastScoreGeneratedTime = 0L;
            if(scoreLastGeneratedTime != null)
            {
                lastScoreGeneratedTime = ((scoreLastGeneratedTime != null) ? Long.parseLong(scoreLastGeneratedTime) : null);
            }
            else {
                lastScoreGeneratedTime = ((lastScoreGeneratedTimeStr != null) ? Long.parseLong(lastScoreGeneratedTimeStr) : null);
            }
            final DMDataSetWrapper deviceMetaDS = IntelligenceDeviceDAOUtil.getDeviceMetaDataset(resourceId, lastScoreGeneratedTime);
            // The not-found APIException thrown here is caught by the first catch below, logged
            // with the resource id, and rethrown with the same code.
            if (deviceMetaDS == null || deviceMetaDS.getSize() == 0) {
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "RESOURCE0001", "ems.rest.api_resource_not_found");
            }
            // The baseline is read once, before the loop, so every row reports the same value.
            final String baseLineScore = String.valueOf(EICommonUtil.getBaselineScore());
            while (deviceMetaDS.next()) {
                final String resourceName = (String)deviceMetaDS.getValue("NAME");
                // Missing MODEL, OS_NAME and OS_VERSION values are replaced with the localized
                // "unknown" message rather than left null.
                final String model = (deviceMetaDS.getValue("MODEL") != null) ? ((String)deviceMetaDS.getValue("MODEL")) : I18N.getMsg("ei.device.default.unknown", new Object[0]);
                // A missing computer type falls back to code 2. The code is looked up in
                // COMPUTER_TYPE_MAP, so a code not in that map puts null under "type".
                final Integer deviceTypeValue = (deviceMetaDS.getValue("COMPUTER_TYPE") != null) ? ((int)deviceMetaDS.getValue("COMPUTER_TYPE")) : 2;
                final String osName = (deviceMetaDS.getValue("OS_NAME") != null) ? ((String)deviceMetaDS.getValue("OS_NAME")) : I18N.getMsg("ei.device.default.unknown", new Object[0]);
                final String osVersion = (deviceMetaDS.getValue("OS_VERSION") != null) ? ((String)deviceMetaDS.getValue("OS_VERSION")) : I18N.getMsg("ei.device.default.unknown", new Object[0]);
                final Integer experienceScore = (Integer)deviceMetaDS.getValue("EXPERIENCE_SCORE");
                // "--" stands in when the device has no experience score, so the field is always a
                // string.
                String experienceScoreStr = "--";
                if (experienceScore != null) {
                    experienceScoreStr = experienceScore.toString();
                }
                responseMap.put("name", resourceName);
                responseMap.put("model", model);
                responseMap.put("type", ComputerTypes.COMPUTER_TYPE_MAP.get(deviceTypeValue));
                responseMap.put("os", osName);
                responseMap.put("osVersion", osVersion);
                responseMap.put("experienceScore", experienceScoreStr);
                responseMap.put("baselineScore", baseLineScore);
                if (lastScoreGeneratedTime != null) {
                    responseMap.put("lastUpdatedTime", Utils.getTime(lastScoreGeneratedTime));
                }
                else {
                    responseMap.put("lastUpdatedTime", "--");
                }
            }
            // A fallback: the DAO helper fills the map only when the loop above added nothing to
            // it.
            if (responseMap.isEmpty()) {
                responseMap = IntelligenceDeviceDAOUtil.getDeviceMetaResponseMap(responseMap, resourceId);
            }
            return responseMap;
        }
        catch (final APIException exception) {
            IntelligenceDeviceService.EXCEPTION_LOGGER.log(Level.WARNING, "The given resource is unavailable or not found resourceid {0}", new Object[] { resourceId });
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "RESOURCE0001", "ems.rest.api_resource_not_found");
        }
        catch (final Exception e) {
            IntelligenceDeviceService.EXCEPTION_LOGGER.log(Level.WARNING, "Exception in retrieving device meta details: ", e);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
    
    /**
     * Returns one map per displayed indicator, holding its display name under "indicator" and its
     * list of card maps under "rules".
     */
    public List getDeviceIndicators(final Long resourceId,final Long customerId) throws Exception {
        final ArrayList<Object> wrapperList = new ArrayList<Object>();
        try {
            // indicatorMap maps an indicator id to its display name and is filled only for
            // indicators that get at least one card. indicatorNameMap maps an internal name to its
            // id for every indicator seen.
            final HashMap<Long, String> indicatorMap = new HashMap<Long, String>();
            final HashMap<String, Long> indicatorNameMap = new HashMap<String, Long>();
            // indicatorRuleMap keeps each indicator's rule ids in dataset order, and ruleIdMap
            // maps a rule id to its card, so the cards can be regrouped after the loop.
            final HashMap<Long, ArrayList<Long>> indicatorRuleMap = new HashMap<Long, ArrayList<Long>>();
            final HashMap<Long, HashMap<String, Object>> ruleIdMap = new HashMap<Long, HashMap<String, Object>>();
            Long version = 1L;
            // If the dataset is null, the loop is skipped; indicatorNameMap stays empty and the
            // method returns an empty list.
            final DMDataSetWrapper dataSet = IntelligenceDeviceDAOUtil.getDeviceViewRuleTemplates();
            if (dataSet != null) {
                // Enabled rule properties are keyed by rule id; each entry carries the rule's
                // "ruleValueMap" of thresholds for the handler.
                final Properties enabledProperties = EICommonUtil.getInstance().getEnabledRuleProps();
                // The timestamp is kept as a string here and parsed separately for each applicable
                // row.
                String lastScoreGeneratedTimeStr = null;
                if(EICommonUtil.getEIParamValue("SCORE_LAST_GENERATED_TIME") != null){
                	lastScoreGeneratedTimeStr= EICommonUtil.getEIParamValue("SCORE_LAST_GENERATED_TIME");
                }else{
                	lastScoreGeneratedTimeStr = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
                }
                while (dataSet.next()) {
                        final Long ruleIndicatorId = (Long)dataSet.getValue("RULE_INDICATOR_ID");
                        final String indicatorName = (String)dataSet.getValue("INDICATOR_NAME");
                        final String indicatorDisplayName = I18N.getMsg((String)dataSet.getValue("INDICATOR_DISPLAY_NAME"), new Object[0]);
                        final Long ruleTemplateId = (Long)dataSet.getValue("RULE_TEMPLATE_ID");
                        final String ruleTemplateName = (String)dataSet.getValue("TEMPLATE_NAME");
                        final Long deviceViewId = (Long)dataSet.getValue("RULE_DEVICE_VIEW_ID");
                        final String viewName = (String)dataSet.getValue("VIEW_NAME");
                        String deviceTemplateName= (String)dataSet.getValue("DISPLAY_NAME");
                        // Going through String.valueOf lets VERSION parse whatever numeric type
                        // the dataset returns.
                        version = Long.parseLong(String.valueOf(dataSet.getValue("VERSION")));
                        final Long ruleID = (Long)dataSet.getValue("RULE_ID");
                        String handlerClass = "";

                        // Version-1 rows choose a handler by template name, while every version-2
                        // row uses the insight handler. An unmatched version-1 name is logged and
                        // leaves handlerClass empty.
                        if(version == 1) {
                            switch(ruleTemplateName) {
                                case "app-crash":
                                    handlerClass = "com.me.intelligence.core.ruletemplate.handlers.AppCrashHandler";
                                    break;

                                case "cpu-usage":
                                    handlerClass = "com.me.intelligence.core.ruletemplate.handlers.CPUUsageHandler";
                                    break;

                                case "memory-usage":
                                    handlerClass = "com.me.intelligence.core.ruletemplate.handlers.MemoryUsageHandler";
                                    break;

                                case "battery-health":
                                    handlerClass = "com.me.intelligence.core.ruletemplate.handlers.BatteryHealthHandler";
                                    break;

                                case "device-age":
                                    handlerClass = "com.me.intelligence.core.ruletemplate.handlers.DeviceAgeHandler";
                                    break;

                                case "warranty":
                                    handlerClass = "com.me.intelligence.core.ruletemplate.handlers.DeviceWarrantyHandler";
                                    break;

                                case "free-disk-space":
                                    handlerClass = "com.me.intelligence.core.ruletemplate.handlers.DiskSpaceUsageHandler";
                                    break;

                                default:
                                    EA_LOGGER.log(Level.SEVERE,"Template name doesn't match");
                                    break;
                            }
                        } else if(version == 2) {
                            handlerClass = "com.me.intelligence.core.ruletemplate.handlers.InsightGenerationHandler"; // No I18N
                        }

                        // A new handler instance is created for each row. getDeclaredMethod finds
                        // only methods declared on the handler class itself, so inherited methods
                        // are not found.
                        final Class<?> target = Class.forName(handlerClass);
                        final Object instance = target.newInstance();
                        final Method isDeviceCardApplicableMethod = target.getDeclaredMethod("isDeviceCardApplicable",Long.class,Long.class,Long.class);
                        // The handler decides, from the rule id, template id and resource id,
                        // whether this device gets a real card for the rule.
                        final Boolean isDeviceCardApplicable = (Boolean)isDeviceCardApplicableMethod.invoke(instance,ruleID,ruleTemplateId,resourceId);

                        HashMap<String, Object> responseMap = new HashMap<>();
                        if(isDeviceCardApplicable) {
                            // All RuleHealthMeta rows are loaded, then narrowed to those whose
                            // RULE_DEVICE_VIEW_ID matches this row's device view.
                            final DataObject allRuleHealthMetaDO = IntelligenceDeviceDAOUtil.getAllRuleHealthMetaDO();
                            final Criteria ruleDeviceViewCriteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_DEVICE_VIEW_ID"), deviceViewId, 0);
                            final DataObject ruleHealthDO = allRuleHealthMetaDO.getDataObject("RuleHealthMeta", ruleDeviceViewCriteria);
                            final Long lastScoreGeneratedTime = (lastScoreGeneratedTimeStr != null) ? Long.parseLong(lastScoreGeneratedTimeStr) : null;
                            final Properties properties = (Properties)enabledProperties.get(ruleID);
                            final HashMap<String, String> rulePropMap = (HashMap<String, String>)properties.get("ruleValueMap");//NO I18N

                            // A failing handler is logged and its result set to null, so only that
                            // rule loses its card while the request still succeeds.
                            try {
                                final Method targetMethod = target.getDeclaredMethod("calculateDeviceViewLogic"/*NO I18N*/, Long.class, Long.class, DataObject.class, Long.class, Long.class, HashMap.class, String.class);
                                responseMap = (HashMap<String, Object>)targetMethod.invoke(instance, ruleID, ruleTemplateId, ruleHealthDO, lastScoreGeneratedTime, resourceId, rulePropMap, deviceTemplateName);//No I18N
                            } catch (final Exception e) {
                                IntelligenceDeviceService.EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while fetching response map for device view: ", e);
                                responseMap = null;
                            }
                        }

                        String primaryRenderText = null;
                        String secondaryRenderText = null;
                        final HashMap<String, Object> deviceTemplateMap = new HashMap<String, Object>();
                        // A rule that does not apply still gets a card, with health 0, the
                        // localized not-applicable text, and the localized template display name.
                        if(!isDeviceCardApplicable){
                            final Integer ruleHealth = 0;
                            primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.not_applicable");

                            deviceTemplateMap.put("ruleHealth", ruleHealth);//NO I18N
                            deviceTemplateMap.put("ruleDeviceId", deviceViewId.toString());//NO I18N
                            deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));//NO I18N
                            deviceTemplateMap.put("primaryRenderText", primaryRenderText);//NO I18N
                            ruleIdMap.put(ruleID, deviceTemplateMap);
                        }
                        else if(responseMap != null && !responseMap.isEmpty()) {
                                final Integer ruleHealth = (Integer) responseMap.get("ruleHealth");//NO I18N
                                primaryRenderText = (String)responseMap.get("primaryRenderText");//NO I18N
                                secondaryRenderText = (String) responseMap.get("secondaryRenderText");//NO I18N
                                deviceTemplateName = (String) responseMap.get("ruleDeviceName");//NO I18N

                                deviceTemplateMap.put("ruleHealth", ruleHealth);//NO I18N
                                deviceTemplateMap.put("ruleDeviceId", deviceViewId.toString());//NO I18N
                                deviceTemplateMap.put("ruleDeviceName", deviceTemplateName);//NO I18N
                                // Empty or null render texts are left out of the card rather than
                                // sent as blank keys.
                                if (primaryRenderText != null && !primaryRenderText.isEmpty()) {
                                    deviceTemplateMap.put("primaryRenderText", primaryRenderText);//NO I18N
                                }
                                if (secondaryRenderText != null && !secondaryRenderText.isEmpty()) {
                                    deviceTemplateMap.put("secondaryRenderText", secondaryRenderText);//NO I18N
                                }
                                // viewName is attached only when the rule health equals 2 and a
                                // view name exists.
                                if (ruleHealth == 2 && viewName != null && !viewName.isEmpty()) {
                                    deviceTemplateMap.put("viewName", viewName);//NO I18N
                                }
                                ruleIdMap.put(ruleID, deviceTemplateMap);
                            }
                        // Only rules that produced a card join their indicator's group, and the
                        // first such rule records the indicator's display name.
                        if(ruleIdMap.containsKey(ruleID)) {
                            if (!indicatorMap.containsKey(ruleIndicatorId)) {
                                indicatorMap.put(ruleIndicatorId, indicatorDisplayName);
                                indicatorRuleMap.put(ruleIndicatorId, new ArrayList<Long>());
                            }
                            indicatorRuleMap.get(ruleIndicatorId).add(ruleID);
                        }

                        // Every indicator name seen is recorded, even one whose rules all lacked
                        // cards. For a repeated name, the first id seen is kept.
                        if (!indicatorNameMap.containsKey(indicatorName)) {
                            indicatorNameMap.put(indicatorName, ruleIndicatorId);
                        }

                }
            }
            String[] indicatorDisplayOrder = null;
            // A missing parameter is treated as 242801, which selects the four-indicator order. A
            // stored value such as "242700" is below that threshold and selects the two-indicator
            // order instead.
            String dataSpaceVersionStr = SyMUtil.getSyMParameterFromDB("EIDataspaceVersion"/*No I18N*/);
            long dataSpaceVersion = Long.parseLong((dataSpaceVersionStr != null ? dataSpaceVersionStr : "242801"/*No I18N*/));
            if(dataSpaceVersion < 242801){
                indicatorDisplayOrder = new String[] { "system-indicator","application-indicator" }; // No I18N
            }
            else {
                indicatorDisplayOrder = new String[] { "endpoint-performance", "application-reliability", "endpoint-reliability","endpoint-responsiveness" }; // No I18N
            }
            // Indicators whose names are not in the order array are dropped. An indicator with no
            // carded rules still appears, with an empty "rules" list and the null result of the
            // indicatorMap lookup.
            for (final String indicatorName2 : indicatorDisplayOrder) {
                if (indicatorNameMap.containsKey(indicatorName2)) {
                    final Long indicatorId = indicatorNameMap.get(indicatorName2);
                    final HashMap<String, Object> indicatorJson = new HashMap<String, Object>();
                    final ArrayList<Long> ruleIdList = indicatorRuleMap.get(indicatorId);
                    final ArrayList<HashMap<String, Object>> deviceTemplates = new ArrayList<HashMap<String, Object>>();
                    if (ruleIdList != null) {
                        for (final Long ruleId2 : ruleIdList) {
                            deviceTemplates.add(ruleIdMap.get(ruleId2));
                        }
                    }
                    indicatorJson.put("indicator", indicatorMap.get(indicatorId));//NO I18N
                    indicatorJson.put("rules", deviceTemplates);//NO I18N
                    wrapperList.add(indicatorJson);
                }
            }
            return wrapperList;
        }
        catch (final Exception e2) {
            IntelligenceDeviceService.EXCEPTION_LOGGER.log(Level.WARNING, "Exception in retrieving device indicator details: ", e2);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
    }
}
