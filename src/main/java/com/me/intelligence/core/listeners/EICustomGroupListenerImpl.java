/*
 * Keeps the add-on's enabled resources in step with custom-group deletion and modification events,
 * using ResourceUtil to change resource records and EICommonUtil for the add-on status, the
 * insight-pending message and the add-on modification task. Each public event method logs and then
 * hands the group id and its Properties to a private process method. That method first reads the
 * add-on status and does nothing unless the status matches the values it handles. Member lists in
 * the Properties may arrive as either Long[] or ArrayList, and both are turned into Long[] before
 * filtering. Failures inside the process methods are logged and never rethrown to the caller.
 */
package com.me.intelligence.core.listeners;

import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EICustomGroupListenerImpl {
    /**
     * Progress messages go to EA_LOGGER, and exceptions caught in the process methods go to
     * EXCEPTION_LOGGER.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    /**
     * Holds the shared instance handed out by getInstance; it stays null until the first call.
     */
    public static EICustomGroupListenerImpl handler;

    /**
     * Creates the handler on the first call and returns that same object on every later call.
     */
    public static EICustomGroupListenerImpl getInstance() {
        if (handler == null) {
            handler = new EICustomGroupListenerImpl();
        }
        return handler;
    }

    /**
     * Adding a group only writes a FINE log entry; no resource records change.
     */
    public void customGroupAdded(Long customGroupID, Long customerID, Properties cgProperties) {
        EA_LOGGER.log(Level.FINE,"No implementation yet for custom group addition");
    }

    /**
     * The completion log runs even when processing fails, because processCGDeleteAction catches
     * its own exceptions.
     */
    public void customGroupDeleted(Long customGroupID, Long customerID, Properties cgProperties) {
        EA_LOGGER.log(Level.INFO, "Custom group {0} deleted for customer {1}. EI CG listener invoked for deletion action", new Object[] {customGroupID, customerID});
        processCGDeleteAction(customGroupID, customerID, cgProperties);
        EA_LOGGER.log(Level.INFO, "EI CG listener processing completed for deletion action", new Object[] {customGroupID, customerID});
    }

    public void customGroupModified(Long customGroupID, Long customerID, Properties cgProperties) {
        EA_LOGGER.log(Level.INFO, "Custom group {0} modified for customer {1}. EI CG listener invoked for modified action", new Object[] {customGroupID, customerID});
        processCGModifiedAction(customGroupID, customerID, cgProperties);
        EA_LOGGER.log(Level.INFO, "EI CG listener processing completed for modified action", new Object[] {customGroupID, customerID});
    }

    /**
     * Acts only when the add-on status is 1 or 2. In both cases the group's own enabled entry is
     * removed, but its member computers are removed only when the status is 2.
     */
    private void processCGDeleteAction(Long customGroupID, Long customerID, Properties cgProperties) {
        try {
            int currentAddonStatus = EICommonUtil.getEIAddonStatus();
            if (currentAddonStatus == 1 || currentAddonStatus == 2) {
                String customGroupName = "";
                Long[] groupMemberList = null;

                // Without a GroupName key, the name stays an empty string and is used only in log
                // messages.
                if (cgProperties.containsKey("GroupName")) {
                    customGroupName = (String) cgProperties.get("GroupName");
                }

                // The group entry is removed before its members are examined, so this happens even
                // for a group with no members.
                ResourceUtil.removeEnabledResource(customGroupID, Boolean.FALSE);
                EA_LOGGER.log(Level.INFO, "CG {0} with id {1} deleted from EIEnabledResource", new Object[] {customGroupName, customGroupID});
                if (currentAddonStatus == 2) {
                    if (cgProperties.containsKey("GroupMemberLongList")) {
                        Object groupMemberListObj = cgProperties.get("GroupMemberLongList");
                        // A Long[] is used as it is; any other value is cast to ArrayList and
                        // copied, so an ArrayList of 5 and 7 becomes {5, 7}. A value of another
                        // type throws ClassCastException, which the outer catch logs.
                        if (groupMemberListObj instanceof Long[]) {
                            groupMemberList = (Long[])groupMemberListObj;
                        } else {
                            ArrayList<Long> groupMemberListArr = (ArrayList)groupMemberListObj;
                            groupMemberList = groupMemberListArr.toArray(new Long[0]);
                        }
                    }
                    // A missing key or an empty list leaves groupMemberList null or zero-length,
                    // so only a log line is written.
                    if (groupMemberList != null && groupMemberList.length > 0) {
                        // Members are narrowed twice, first to applicable resources and then to
                        // those enabled for the customer, and only the survivors are removed.
                        ArrayList<Long> filteredGroupMemberList = ResourceUtil.getFilteredApplicableResourceList(groupMemberList);
                        filteredGroupMemberList = ResourceUtil.filterCustomerEnabledResource(filteredGroupMemberList, Boolean.FALSE, 1);
                        ArrayList<Long> removedResources = ResourceUtil.removeMultipleComputers(filteredGroupMemberList);
                        // 1. Show or hide insight pending message
                        if (!removedResources.isEmpty()) {
                            // The message and the modification task depend on the computers that
                            // were actually removed, not on the requested list, so a removal that
                            // changes nothing triggers neither.
                            EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
                            // 2. Trigger the addon modification task
                            EICommonUtil.checkAndTriggerAddonModificationTask();
                            EA_LOGGER.log(Level.INFO, "Computers removed due to CG {0} with id {1} removal. List of computers: {2}", new Object[]{customGroupName, customGroupID, removedResources});
                        }
                    } else {
                        EA_LOGGER.log(Level.INFO, "Custom Group {0} do not have any member resources to delete", new Object[]{customGroupName});
                    }
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.INFO, "Exception while deleting cg info in EI: ", e);
        }
    }

    /**
     * Runs only when the status is 2 and the group is found by isCustomerEnabledResource.
     * Additions and removals are handled independently, each gated by its own Boolean flag.
     */
    private void processCGModifiedAction(Long customGroupID, Long customerID, Properties cgProperties) {
        try {
            int currentAddonStatus = EICommonUtil.getEIAddonStatus();
            if (currentAddonStatus == 2) {
                String customGroupName = "";
                // A missing flag becomes null, and the null checks below treat it the same as
                // false.
                Boolean isMembersAdded = (Boolean) cgProperties.getOrDefault("newResourceAdded", null);
                Boolean isMembersRemoved = (Boolean) cgProperties.getOrDefault("resourcesRemoved", null);

                // 0. Validate if target CG is available in EIEnabledResource
                if (ResourceUtil.isCustomerEnabledResource(customGroupID, 101)) {
                    // Added members are filtered only for applicability before
                    // addOrUpdateMultipleComputers, with no customer-enabled filter, unlike the
                    // removal branch.
                    if (isMembersAdded != null && isMembersAdded) {
                        Long[] membersAdded = null;

                        if (cgProperties.containsKey("newlyAddedResourcesLongList")) {
                            Object membersAddedObj = cgProperties.get("newlyAddedResourcesLongList");
                            if (membersAddedObj instanceof Long[]) {
                                // Uses the same Long[] or ArrayList handling as the deletion path.
                                membersAdded = (Long[])membersAddedObj;
                            } else {
                                ArrayList<Long> membersAddedArr = (ArrayList)membersAddedObj;
                                membersAdded = membersAddedArr.toArray(new Long[0]);
                            }
                        }

                        // 1. Filter the resources who are welcome to be part of EI add-on enablement
                        ArrayList<Long> filteredApplicableDevices = ResourceUtil.getFilteredApplicableResourceList(membersAdded);
                        // 2. Add or update the filtered computers
                        ArrayList<Long> addedOrUpdatedComputers = ResourceUtil.addOrUpdateMultipleComputers(filteredApplicableDevices);
                        // 3. Show or hide insight pending message
                        if (!addedOrUpdatedComputers.isEmpty()) {
                            EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
                        }
                        EA_LOGGER.log(Level.INFO, "Computers newly added are: {0}", new Object[] {Arrays.asList(membersAdded).toString()});
                    } else {
                        EA_LOGGER.log(Level.INFO, "Custom Group {0} with id {1} do not have any newly added member resources to add", new Object[] {customGroupName, customGroupID});
                    }
                    // Removal follows the same steps as group deletion: filter to applicable,
                    // narrow to customer-enabled, remove, and show the message only if something
                    // was removed.
                    if (isMembersRemoved != null && isMembersRemoved) {
                        Long[] membersRemoved = null;
                        if (cgProperties.containsKey("removedResourcesLongList")) {
                            Object membersRemovedObj = cgProperties.get("removedResourcesLongList");
                            // Uses the same Long[] or ArrayList handling as the other member
                            // lists.
                            if (membersRemovedObj instanceof Long[]) {
                                membersRemoved = (Long[])membersRemovedObj;
                            } else {
                                ArrayList<Long> membersAddedArr = (ArrayList)membersRemovedObj;
                                membersRemoved = membersAddedArr.toArray(new Long[0]);
                            }
                        }

                        // 1.Get resources applicable for EI enablement
                        ArrayList<Long> filteredApplicableDevices = ResourceUtil.getFilteredApplicableResourceList(membersRemoved);
                        // 1.1 Filter all EI enabled or approved resource and then remove
                        filteredApplicableDevices = ResourceUtil.filterCustomerEnabledResource(filteredApplicableDevices, Boolean.FALSE, 1);
                        // 2. Remove the selected computers from enablement
                        ArrayList<Long> removedComputers = ResourceUtil.removeMultipleComputers(filteredApplicableDevices);
                        // 3. Show or hide insight pending message
                        if (!removedComputers.isEmpty()) {
                            EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
                        }
                        EA_LOGGER.log(Level.INFO, "Computers newly removed are: {0}", new Object[] {Arrays.asList(membersRemoved).toString()});
                    } else {
                        EA_LOGGER.log(Level.INFO, "Custom Group {0} with id {1} do not have any newly removed member resources to remove", new Object[] {customGroupName, customGroupID});
                    }
                    // 4. Trigger the addon modification task
                    EICommonUtil.checkAndTriggerAddonModificationTask();
                } else {
                    EA_LOGGER.log(Level.INFO, "CG {0} with id {1} is not available in EIEnabledResource", new Object[] {customGroupName, customGroupID});
                }
            }
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.INFO, "Exception while deleting cg info in EI: ", e);
        }
    }
}
