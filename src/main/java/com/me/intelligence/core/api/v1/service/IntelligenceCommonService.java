/*
 * Builds the maps and lists that an Endpoint Intelligence UI reads: metadata flags, the next
 * processing time, the last update time, a scope-changed message and the left-pane navigation
 * tree. Most values come from EICommonUtil parameter lookups. The left pane is read from a JSON
 * file under the installation's conf directory and filtered page by page. Each page passes role
 * and optional reflective custom checks, then a tab-provision check through the factory's tab
 * provider, before it is shown. Failures in left-pane building, tab provision and scope info are
 * logged and give partial or empty results instead of exceptions.
 */
package com.me.intelligence.core.api.v1.service;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.utils.EICommonUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IntelligenceCommonService {

    /**
     * Shared by every catch block in this class.
     */
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    public Map getIntelligenceMeta(Long userId) throws Exception {
        Map metaMap = new HashMap();
        metaMap.put("rulesetId", EICommonUtil.getEIParamValue("DEFAULT_RULESET_ID"));
        metaMap.put("isEIAgentInstalled", EICommonUtil.isEIInstalledAgentAvailable());
        metaMap.put("showOverviewIntro", EICommonUtil.getOverviewIntroViewStatus(userId));
        final Boolean dataPrepStatus = EICommonUtil.showDataPrepInProgressState();
        metaMap.put("initialDataPrepared", dataPrepStatus);
        // Uses the same tab-provider check as the left-pane pages, so a provider failure reports
        // false here rather than throwing.
        metaMap.put("extensionStatus", (Boolean) this.tabProvisionApplicable("extension"));
        return metaMap;
    }

    public Map getNextDataProcessTime() throws Exception {
        Map metaMap = new HashMap();
        metaMap.put("nextDataProcessingTime", EICommonUtil.getNextDataProcessingTime());
        return metaMap;
    }

    /**
     * Always returns an empty map. A null status throws NullPointerException before anything is
     * written, and a non-null one is stored as the string "true" or "false".
     */
    public Map updateOverviewIntroViewStatus(Boolean status, Long userId) throws Exception {
        Map resultMap = new HashMap();
        SyMUtil.updateUserParameter(userId, "showOverviewIntro", status.toString());
        return resultMap;
    }

    public List getIntelligenceLeftPaneComponents(User user) throws Exception {
        List<Map<String, Object>> moduleSectionList = new LinkedList<>();
        try {
            // Resolves to <installDir>/conf/EndpointIntelligence/ui/left-pane/dc.json.
            String configFilePath = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "EndpointIntelligence" + File.separator + "ui" + File.separator + "left-pane" + File.separator + "dc.json";
            JSONObject leftPaneJsonObject = FileAccessUtil.secureReadJSON(configFilePath);
            // If the "left-pane" key is missing, size() on null throws below, and the catch
            // returns the list built so far (empty here).
            JSONArray leftPane = (JSONArray) leftPaneJsonObject.get("left-pane");
            for (int sectionCounter = 0; sectionCounter < leftPane.size(); sectionCounter++) {
                JSONObject sectionJsonObject = (JSONObject) leftPane.get(sectionCounter);
                JSONObject sectionDetailsJsonObject = (JSONObject) sectionJsonObject.get("sectionDetails");
                JSONArray sectionPageArr = (JSONArray) sectionJsonObject.get("sectionPages");
                // This map stays empty unless at least one page survives, so a section with no
                // visible pages is dropped by the check further down.
                Map<String, Object> sectionPageDetailsMap = new HashMap<>();
                List<Map<String, String>> sectionPageList = new LinkedList<>();
                for (int sectionPageCounter = 0; sectionPageCounter < sectionPageArr.size(); sectionPageCounter++) {
                    Map<String, String> sectionPagesDetailsMap = new LinkedHashMap<>();
                    JSONObject sectionPage = (JSONObject) sectionPageArr.get(sectionPageCounter);
                    // Role and custom checks run first; only pages that pass them reach the
                    // tab-provision lookup and the name/displayName requirement.
                    if (validateJsonData(sectionPage, user)) {
                        String name = (String) sectionPage.get("name");
                        String displayName = (String) sectionPage.get("displayName");
                        String pageIcon = (String) sectionPage.get("pageIcon");
                        String pageURL = (String) sectionPage.get("pageURL");
                        String pageRoute = (String) sectionPage.get("route");
                        String isNew = (String) sectionPage.get("isNew");
                        final boolean tabProvisionStatus = this.tabProvisionApplicable(name);
                        if (tabProvisionStatus && name != null && !name.isEmpty() && displayName != null && !displayName.isEmpty()) {
                            sectionPagesDetailsMap.put("name", name);
                            // displayName in the JSON is a message key resolved here, while name
                            // is passed through as is.
                            sectionPagesDetailsMap.put("displayName", I18N.getMsg(displayName, new Object[0]));
                            if (pageIcon != null && !pageIcon.isEmpty()) {
                                sectionPagesDetailsMap.put("icon", pageIcon);
                            }
                            // Only values equal to "true" in any case are kept, and the original
                            // spelling is copied, so "TRUE" stays "TRUE".
                            if (isNew != null && isNew.equalsIgnoreCase("true")) {
                                sectionPagesDetailsMap.put("isNew", isNew);
                            }
                            // A route wins over a URL. For example, a page with route "/a" and
                            // pageURL "x.do" gets only "route". A page with neither is never
                            // added, even after passing every check.
                            if (pageRoute != null && !pageRoute.isEmpty()) {
                                sectionPagesDetailsMap.put("route", pageRoute);
                                sectionPageList.add(sectionPagesDetailsMap);
                            } else if (pageURL != null && !pageURL.isEmpty()) {
                                sectionPagesDetailsMap.put("url", pageURL); // No I18N
                                sectionPageList.add(sectionPagesDetailsMap);
                            }
                        }
                    }
                }
                if (!sectionPageList.isEmpty()) {
                    // Section details are optional; without a usable name and displayName the
                    // section is still emitted, with only the "pages" key.
                    if (sectionDetailsJsonObject != null && !sectionDetailsJsonObject.isEmpty()) {
                        String sectionName = (String) sectionDetailsJsonObject.get("name");
                        String displayName = (String) sectionDetailsJsonObject.get("displayName");
                        String sectionIcon = (String) sectionDetailsJsonObject.get("sectionIcon");
                        if (sectionName != null && !sectionName.isEmpty() && displayName != null && !displayName.isEmpty()) {
                            sectionPageDetailsMap.put("name", sectionName);
                            sectionPageDetailsMap.put("displayName", I18N.getMsg(displayName, new Object[0]));
                            if (sectionIcon != null && !sectionIcon.isEmpty()) {
                                sectionPageDetailsMap.put("icon", sectionIcon);
                            }
                        }
                    }
                    sectionPageDetailsMap.put("pages", sectionPageList);
                }
                if (!sectionPageDetailsMap.isEmpty()) {
                    moduleSectionList.add(sectionPageDetailsMap);
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting left page component settings: ", e);
        }
        return moduleSectionList;
    }

    /**
     * Null or empty page objects are rejected. Because && short-circuits, the custom-check class
     * is only instantiated for users who already passed the role check.
     */
    private boolean validateJsonData(JSONObject sectionDetails, User user) {
        if (sectionDetails != null && !sectionDetails.isEmpty()
                && roleCheck((String) sectionDetails.get("roles"), user) //No I18N
                && customCheck((String) sectionDetails.get("customCheckClass"), (String) sectionDetails.get("customCheckMethod"))) //No I18N
        {
            return true;
        }
        return false;
    }

    /**
     * Both names must be non-empty for a check to run; otherwise the page passes. The class is
     * created through its no-arg constructor. getDeclaredMethod finds only a no-arg method
     * declared on that exact class, not an inherited one. Any failure hides the page after
     * logging: a missing class or method, a non-boolean result (ClassCastException) or a null
     * result (NullPointerException on unboxing).
     */
    private boolean customCheck(String customCheckClass, String customCheckMethod) {
        if (customCheckClass != null && !customCheckClass.isEmpty() &&
                customCheckMethod != null && !customCheckMethod.isEmpty())
        {
            try {
                Object classObject = Class.forName(customCheckClass).newInstance();
                if (classObject == null) {
                    return true;
                }
                Method method = classObject.getClass().getDeclaredMethod(customCheckMethod);
                return (boolean) method.invoke(classObject);
            } catch (Exception ex) {
                EXCEPTION_LOGGER.log(Level.SEVERE, "Exception caught in customCheck", ex);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Roles are a comma-separated list and any single match passes. Entries are not trimmed, so
     * "Admin, Tech" tests " Tech" with its leading space. An absent or empty list lets every user
     * through.
     */
    private boolean roleCheck(String roles, User user) {
        boolean isValid = false;
        if (roles != null && !roles.isEmpty()) {
            String[] rolesArr = roles.split(",");
            for (String role : rolesArr) {
                if (user.isUserInRole(role)) {
                    isValid = true;
                    break;
                }
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * The first non-null parameter wins, in this order: insight time, score time, incident time.
     * The chosen value must parse as a long. A non-numeric value throws NumberFormatException to
     * the caller, because this method has no catch.
     */
    public Map getLastUpdatedTime() throws Exception {
        Map lastUpdatedTimeMap = new HashMap();
        final String lastGeneratedTime = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
        final String schedulerRunTime = EICommonUtil.getEIParamValue("SCORE_LAST_GENERATED_TIME");
        final String insightGeneratedTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
        if (insightGeneratedTime != null) {
            lastUpdatedTimeMap.put("lastUpdatedTime", Utils.getTime(Long.parseLong(insightGeneratedTime))); // No I18N
        } else if (schedulerRunTime != null) {
            lastUpdatedTimeMap.put("lastUpdatedTime", Utils.getTime(Long.parseLong(schedulerRunTime))); // No I18N
        } else if (lastGeneratedTime != null) {
            lastUpdatedTimeMap.put("lastUpdatedTime", Utils.getTime(Long.parseLong(lastGeneratedTime))); // No I18N
        } else {
            // "--" is also the placeholder viewScopeModifiedInfo uses for a missing time.
            lastUpdatedTimeMap.put("lastUpdatedTime", "--"); // No I18N
        }
        return lastUpdatedTimeMap;
    }

    /**
     * Any exception from the factory or provider is logged at INFO and treated as not provisioned,
     * which hides the tab.
     */
    private boolean tabProvisionApplicable(final String name) {
        try {
            return IntelligenceFactoryProvider.getTabProviderAPI().tabProvisionApplicable(name);
        } catch (final Exception e) {
            EXCEPTION_LOGGER.log(Level.INFO, "exception in tab enable", e); // No I18n
            return false;
        }

    }

    public Map viewScopeModifiedInfo() {
        final Map infoMap = new HashMap<>();
        try {
            // parseBoolean is case-insensitive and returns false for null, so an unset parameter
            // means not modified.
            final boolean isModified = Boolean.parseBoolean(EICommonUtil.getEIParamValue("managementScopeModified"));
            if (isModified) {
                final String lastGeneratedTime = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
                String formattedLastGeneratedTime = "--";
                if (lastGeneratedTime != null) {
                    formattedLastGeneratedTime = Utils.getTime(Long.parseLong(lastGeneratedTime));
                }
                final String formattedNextUpdateTime = EICommonUtil.getNextDataProcessingTime();
                // The message is built only when a last incident time exists. Its arguments are
                // the formatted last time, then the next processing time. In every other case
                // content is the empty string.
                if (!formattedLastGeneratedTime.equals("--")) {
                    final String messageContent = I18N.getMsg("ei.common.msg.insight_score_not_generated.content", new Object[]{formattedLastGeneratedTime, formattedNextUpdateTime});
                    infoMap.put("content", messageContent);
                } else {
                    infoMap.put("content", "");
                }
            } else {
                infoMap.put("content", "");
            }
        } catch (final Exception e) {
            // If anything above throws, the map comes back without a "content" key at all, rather
            // than with an empty string.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting view scope modified info: ", e);
        }
        return infoMap;
    }

}
