/*
 * Backs the API for the EI add-on: reading its status and device counts, changing its status,
 * listing the custom groups and computers that can be picked for selective enabling, and building
 * the filter options for that picker. The branches in updateIntelligenceModuleStatus treat status
 * 0 as disabling, 1 as enabling every applicable computer and 2 as enabling only chosen groups and
 * computers. The three status methods write into the caller's map, return it and rethrow failures.
 * The listing and filter methods build new results and, on failure, log and return whatever they
 * have.
 */
package com.me.intelligence.core.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.addon.EndpointIntelligenceCoreAddonHandler;
import com.me.intelligence.core.api.v1.model.EIAddonFilterJSONArray;
import com.me.intelligence.core.api.v1.model.EIAddonFilterJSONDetails;
import com.me.intelligence.core.scheduler.EIIncidentGeneratorScheduler;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntelligenceAddonService {
    /**
     * Progress messages go to EA_LOGGER, while caught exceptions are logged to EXCEPTION_LOGGER
     * before being rethrown or swallowed.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * For status 1 every device counted by getDCManagedDeviceCount counts as EI-managed, so 40
     * devices give 40 and 40. For status 2 the EI count is queried separately. Any other status,
     * including 0, reports 0 EI-managed devices.
     */
    public HashMap getIntelligenceAddonInfo(HashMap responseMap) throws Exception {
        try {
            int addonStatus = EICommonUtil.getEIAddonStatus();
            int dcManagedWindowsDevicesCount = ResourceUtil.getDCManagedDeviceCount();
            int eiManagedDevicesCount = 0;
            if (addonStatus == 1) {
                eiManagedDevicesCount = dcManagedWindowsDevicesCount;
            } else if (addonStatus == 2) {
                eiManagedDevicesCount = ResourceUtil.getEIManagedDeviceCount();
            }

            responseMap.put("totalDevicesCount", dcManagedWindowsDevicesCount);
            responseMap.put("eiManagedDevicesCount", eiManagedDevicesCount);
            responseMap.put("moduleStatus", addonStatus);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while getting Intelligence module info: ", e);
            throw e;
        }
        return responseMap;
    }

    /**
     * Works in three stages: resolve the target status from the request, prepare resources for it,
     * then record it through EndpointIntelligenceCoreAddonHandler. Only if recording succeeds does
     * it send agent install requests and an audit event. APIException passes through unchanged;
     * any other failure is logged and rewrapped as GENERIC0002 carrying its message.
     */
    public HashMap updateIntelligenceModuleStatus(HashMap responseMap, Map enableStatusData) throws Exception {
        try {

            int moduleStatus = -1;
            // Read before any change so the status-2 audit event can tell a change to an existing
            // selective setup from a first selective enable.
            int currentAddonStatus = EICommonUtil.getEIAddonStatus();
            ArrayList<Long> newlyEnabledResourceList = new ArrayList<>();
            // Legacy requests send a boolean string under status: "true" in any case maps to 1,
            // and any other string or a missing value maps to 0.
            if (enableStatusData.containsKey("status")) {
                EA_LOGGER.log(Level.INFO, "Addon status fetched via older flow");
                Boolean status = Boolean.parseBoolean((String) enableStatusData.get("status"));
                moduleStatus = 0;
                if (status) moduleStatus = 1;
            }

            // Read after the legacy key, so moduleStatus wins when a request has both. A
            // non-numeric value throws NumberFormatException, which surfaces as GENERIC0002. With
            // neither key the value stays -1 and none of the branches below match.
            if (enableStatusData.containsKey("moduleStatus")) moduleStatus = Integer.parseInt((String) enableStatusData.get("moduleStatus"));

            EA_LOGGER.log(Level.INFO, "Update Intelligence Module Status: Status - {0}", new Object[]{moduleStatus});
            if (moduleStatus == 1) {
                // The returned ids are the computers newly added, which later receive the agent
                // install request.
                newlyEnabledResourceList = ResourceUtil.addOrUpdateAllApplicableComputers();
            } else if (moduleStatus == 2) {
                // A missing list is treated as empty. The raw casts expect ArrayList values
                // holding numeric strings; an id such as "12a" fails in Long.parseLong and
                // surfaces as GENERIC0002.
                ArrayList<String> cgStrList = (ArrayList) enableStatusData.get("cg_list");
                ArrayList<String> computerStrList = (ArrayList) enableStatusData.get("computer_list");
                cgStrList = cgStrList == null ? new ArrayList<>() : cgStrList;
                computerStrList = computerStrList == null ? new ArrayList<>() : computerStrList;
                // At least one group or computer is required; this APIException skips the generic
                // catch and reaches the caller as GENERIC0001.
                if (cgStrList.isEmpty() && computerStrList.isEmpty()) {
                    throw new APIException("GENERIC0001", I18N.getMsg("ei.addon.no_endpoints_or_groups_selected", new Object[0]), new String[0]);
                }
                ArrayList<Long> customGroupList = new ArrayList<>();
                for (String cgId : cgStrList) customGroupList.add(Long.parseLong(cgId));
                ArrayList<Long> computerList = new ArrayList<>();
                for (String resourceId : computerStrList) computerList.add(Long.parseLong(resourceId));
                // Gets the parsed ids together with the status read before the change; the list it
                // returns feeds the install request below.
                newlyEnabledResourceList = ResourceUtil.handleLimitedEnableResources(customGroupList, computerList, currentAddonStatus);
                EA_LOGGER.log(Level.FINE, "New computers to be enabled are: {0} and custom groups are: {1}", new Object[]{computerStrList, cgStrList});
            } else if (moduleStatus == 0) {
                String disableReason = (String) enableStatusData.get("disableReason");
                // The reason is checked before anything is removed, so a request without one
                // leaves all resources in place and surfaces as GENERIC0002.
                if (disableReason == null || disableReason.isEmpty()) throw new Exception("Disable reason is not provided");
                ResourceUtil.removeAllEnabledResources();
                ResourceUtil.removeAllManagedComputers();
                // After resources are removed, the incident generator is run once through the
                // runIncidentGenerationSchedulerOnce property; the disable reason is stored only
                // after that run returns.
                Properties properties = new Properties();
                properties.put("runIncidentGenerationSchedulerOnce", Boolean.TRUE.toString());
                new EIIncidentGeneratorScheduler().executeTask(properties);
                EICommonUtil.updateDisableReason(disableReason);
            }
            // Runs for every parsed status, including one no branch matched. Its result decides
            // whether installs and auditing follow and is returned to the caller under status.
            boolean updateStatus = EndpointIntelligenceCoreAddonHandler.updateIntelligenceStatus(moduleStatus);

            if (updateStatus) {
                // Only enabling statuses send install requests; for status 0 the list stays empty.
                if (moduleStatus == 1 || moduleStatus == 2) {
                    ResourceUtil.sendAgentInstallBulkRequest(newlyEnabledResourceList);
                }
                // Each recorded change adds event 23001 under the logged-in user name. The remarks
                // key is chosen by the new status and, for status 2, by whether the status was
                // already 2.
                String userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                if (moduleStatus == 1) {
                    EICommonUtil.getInstance().addEvent(23001, userName, null, "ei.addon.enabled-all.remarks", null, Boolean.TRUE);
                } else if (moduleStatus == 2) {
                    if (currentAddonStatus == 2) {
                        EICommonUtil.getInstance().addEvent(23001, userName, null, "ei.addon.enabled-selective-resources-update.remarks", null, Boolean.TRUE);
                    } else {
                        EICommonUtil.getInstance().addEvent(23001, userName, null, "ei.addon.enabled-selective.remarks", null, Boolean.TRUE);
                    }
                } else if (moduleStatus == 0) {
                    EICommonUtil.getInstance().addEvent(23001, userName, null, "ei.addon.disabled.remarks", null, Boolean.TRUE);
                }
            }

            responseMap.put("status", updateStatus);
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while enabling Intelligence module: ", e);
            throw new APIException("GENERIC0002", e.getMessage(), new String[0]);
        }
        return responseMap;
    }

    /**
     * status holds the boolean enabled flag and moduleStatus the numeric status, both read from
     * EICommonUtil.
     */
    public HashMap currentIntelligenceModuleStatus(HashMap responseMap) throws Exception {
        try {
            responseMap.put("status", EICommonUtil.isEndpointIntelligenceAddonEnabled());
            responseMap.put("moduleStatus", EICommonUtil.getEIAddonStatus());
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while checking Intelligence module status: ", e);
            throw e;
        }
        return responseMap;
    }

    /**
     * Turns the request map into paging, sort, search and filter arguments for
     * ResourceUtil.fetchCGsInfo and returns the rows under cgInfo. Missing keys default to
     * rangeIndex -1, limit 0, an empty sortOrder, and null search and filters. Numbers go through
     * String.valueOf, so a limit of 20 or "20" both become 20. On any failure, such as a
     * non-numeric limit, the error is logged and a map without cgInfo is returned instead of
     * throwing.
     */
    public LinkedHashMap getEICGInfo(Map<String, Object> cgDetailMap, Long customerId) {
        LinkedHashMap<String, Object> addonCGDetails = new LinkedHashMap<>();
        try {
            int rangeIndex = (cgDetailMap != null && cgDetailMap.containsKey("rangeIndex")) ? Integer.parseInt(String.valueOf(cgDetailMap.get("rangeIndex"))) : -1;
            int limit = (cgDetailMap != null && cgDetailMap.containsKey("limit")) ? Integer.parseInt(String.valueOf(cgDetailMap.get("limit"))) : 0;
            String sortOrder = (cgDetailMap != null && cgDetailMap.containsKey("sortOrder")) ? String.valueOf(cgDetailMap.get("sortOrder")) : "";
            String searchStr = (cgDetailMap.containsKey("searchStr")) ? String.valueOf(cgDetailMap.get("searchStr")) : null;
            // The filter lists are cast unchecked and passed as is; isManaged is handed over as
            // the raw string, or null when absent.
            List<String> groupCategory = (cgDetailMap != null && cgDetailMap.containsKey("groupCategory")) ? (List<String>) cgDetailMap.get("groupCategory") : null;
            List<String> groupType = (cgDetailMap != null && cgDetailMap.containsKey("groupType")) ? (List<String>) cgDetailMap.get("groupType") : null;
            String isManagedStr = (String) cgDetailMap.get("isManaged");

            List<Map<String, Object>> cgInfo = ResourceUtil.fetchCGsInfo(customerId, searchStr, groupCategory, groupType, rangeIndex, limit, sortOrder, isManagedStr);
            addonCGDetails.put("cgInfo", cgInfo);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while fetching EI CG Info: ", e);
        }
        return addonCGDetails;
    }

    /**
     * Follows the same pattern as getEICGInfo for computers, with the same defaults, and returns
     * the rows under computerInfo. The filters are read as remote office, domains, OS name,
     * platform, but fetchComputersInfo takes OS name before domains, so keep that argument order
     * when editing.
     */
    public LinkedHashMap getEIResourceInfo(Map<String, Object> resourceDetailMap, Long customerId) {
        LinkedHashMap<String, Object> addonResourceDetails = new LinkedHashMap<>();
        try {
            int rangeIndex = (resourceDetailMap != null && resourceDetailMap.containsKey("rangeIndex")) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("rangeIndex"))) : -1;
            int limit = (resourceDetailMap != null && resourceDetailMap.containsKey("limit")) ? Integer.parseInt(String.valueOf(resourceDetailMap.get("limit"))) : 0;
            String sortOrder = (resourceDetailMap != null && resourceDetailMap.containsKey("sortOrder")) ? String.valueOf(resourceDetailMap.get("sortOrder")) : "";
            String searchStr = (resourceDetailMap != null && resourceDetailMap.containsKey("searchStr")) ? String.valueOf(resourceDetailMap.get("searchStr")) : null;
            List<String> remoteOffice = (resourceDetailMap != null && resourceDetailMap.containsKey("remoteOffice")) ? (List<String>) resourceDetailMap.get("remoteOffice") : null;
            List<String> domainFilter = (resourceDetailMap != null && resourceDetailMap.containsKey("domains")) ? (List<String>) resourceDetailMap.get("domains") : null;
            List<String> osName = (resourceDetailMap != null && resourceDetailMap.containsKey("osName")) ? (List<String>) resourceDetailMap.get("osName") : null;
            List<String> platform = (resourceDetailMap != null && resourceDetailMap.containsKey("platform")) ? (List<String>) resourceDetailMap.get("platform") : null;
            String isManagedStr = (String) resourceDetailMap.get("isManaged");
            List<Map<String, Object>> computerInfo = ResourceUtil.fetchComputersInfo(customerId, searchStr, remoteOffice, osName, domainFilter, platform, rangeIndex, limit, sortOrder, isManagedStr);
            addonResourceDetails.put("computerInfo", computerInfo);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while fetching EI Resource Info: ", e);
        }
        return addonResourceDetails;
    }

    /**
     * Builds all four filter lists for the selective-enable picker. Each lookup helper catches its
     * own errors and returns what it built, so one failing lookup leaves its list empty while the
     * others still fill.
     */
    public EIAddonFilterJSONDetails selectiveResourceFilterDetails() {
        EIAddonFilterJSONDetails details = new EIAddonFilterJSONDetails();
        try {
            details.setDomains(getDomains());
            details.setRemoteOffice(getBranchOfficeList());
            details.setOsName(getOsName());
            details.setGroupCategory(getGroupCategoryList());
            EA_LOGGER.log(Level.FINE, "Fetched selective resource filter json details successfully");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred with fetching resource filter json details: ", e);
        }
        return details;
    }

    /**
     * Domain names come from SoMADUtil with a null argument. Values are running positions, not
     * stored ids: domains A and B become value 1 label A and value 2 label B.
     */
    private List<EIAddonFilterJSONArray> getDomains() {
        List<String> domainList = new ArrayList<>();
        List<EIAddonFilterJSONArray> arr = new ArrayList<>();
        int i = 1;
        try {
            domainList = SoMADUtil.getInstance().getManagedDomainNames(null);
            for (String s : domainList) {
                EIAddonFilterJSONArray obj = new EIAddonFilterJSONArray();
                obj.setValue(i++);
                obj.setLabel(s);
                arr.add(obj);
            }
            EA_LOGGER.log(Level.FINE, "Fetched domain list");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetching domains: ", e);
        }
        return arr;
    }

    private List<EIAddonFilterJSONArray> getBranchOfficeList() {
        List<String> boList = new ArrayList<>();
        List<EIAddonFilterJSONArray> arr = new ArrayList<>();
        int i = 1;
        try {
            // Reads every column of BranchOfficeDetails but keeps only the BRANCH_OFFICE_NAME
            // values. An empty table skips extraction, and the options are numbered 1, 2, … in
            // fetch order.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            selectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
            DataObject doj = SyMUtil.getPersistence().get(selectQuery);
            if (!doj.isEmpty()) {
                boList = DBUtil.getColumnValuesAsList(doj.getRows("BranchOfficeDetails"), "BRANCH_OFFICE_NAME");
            }
            for (String s : boList) {
                EIAddonFilterJSONArray obj = new EIAddonFilterJSONArray();
                obj.setValue(i++);
                obj.setLabel(s);
                arr.add(obj);
            }
            EA_LOGGER.log(Level.FINE, "Fetched branch office list");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetching BranchOfficeList: ", e);
        }
        return arr;
    }

    private List<EIAddonFilterJSONArray> getOsName() {
        List<String> osUniqueList = new ArrayList<>();
        List<EIAddonFilterJSONArray> arr = new ArrayList<>();
        int i = 1;
        try {
            // Lists distinct OS_NAME values only from Computer rows matching ResourceUtil's
            // applicable OS version criteria, so other OS names never appear as options.
            osUniqueList = DBUtil.getDistinctColumnValue("Computer", "OS_NAME", ResourceUtil.getApplicableOSVersionCriteria());
            for (String s : osUniqueList) {
                EIAddonFilterJSONArray obj = new EIAddonFilterJSONArray();
                obj.setValue(i++);
                obj.setLabel(s);
                arr.add(obj);
            }
            EA_LOGGER.log(Level.FINE, "Fetched os name list");
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetching os names: ", e);
        }
        return arr;
    }

    private List<EIAddonFilterJSONArray> getPlatformList() {
        List<EIAddonFilterJSONArray> arr = new ArrayList<>();
        // No platform values are fetched currently
        EA_LOGGER.log(Level.FINE, "Fetched os platform list");
        return arr;
    }

    /**
     * Unlike the other helpers, group categories use the fixed values 1 and 5 with localized
     * labels instead of running positions.
     */
    private List<EIAddonFilterJSONArray> getGroupCategoryList() {
        List<EIAddonFilterJSONArray> arr = new ArrayList<>();
        EIAddonFilterJSONArray obj = new EIAddonFilterJSONArray();
        obj.setValue(1);
        obj.setLabel(I18N.getMsg("dc.admin.cg.group_static", new Object[0]));
        arr.add(obj);

        obj = new EIAddonFilterJSONArray();
        obj.setValue(5);
        obj.setLabel(I18N.getMsg("dc.admin.cg.group_unique", new Object[0]));
        arr.add(obj);
        EA_LOGGER.log(Level.FINE, "Fetched group category list");
        return arr;
    }
}
