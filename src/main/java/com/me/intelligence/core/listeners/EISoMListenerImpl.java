package com.me.intelligence.core.listeners;

import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reacts to computers being added, managed, deleted or unmanaged. EI enablement changes only when
 * the add-on status is 1 or 2, and any other status is logged and skipped. Exceptions are logged
 * at SEVERE and not rethrown.
 */
public class EISoMListenerImpl {

    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    public static EISoMListenerImpl handler;

    /**
     * Creates the shared instance lazily on the first call. Every later call returns that same
     * object.
     */
    public static EISoMListenerImpl getInstance() {
        if (handler == null) {
            handler = new EISoMListenerImpl();
        }
        return handler;
    }

    /**
     * Under status 1, every applicable computer is added or updated. Under status 2, only those
     * kept by filterCustomerEnabledResource with TRUE are added or updated. An empty result skips
     * the add entirely. The insight message is raised only if add-or-update reports at least one
     * computer.
     */
    public void computersAdded(ArrayList<Long> computers) {
        try{
            int currentAddonStatus = EICommonUtil.getEIAddonStatus();
            if (currentAddonStatus == 1 || currentAddonStatus == 2) {
                //1.Get resources applicable for EI enablement
                ArrayList<Long> filteredComputerList = ResourceUtil.getFilteredApplicableResourceList(computers);
                //1.1 Filter all EI enabled or approved resource when the addon status is 2
                if(currentAddonStatus == 2){
                    filteredComputerList = ResourceUtil.filterCustomerEnabledResource(filteredComputerList, Boolean.TRUE, 1);
                }
                if (!filteredComputerList.isEmpty()) {
                    //2. Add or update the filtered computers
                    ArrayList<Long> addedOrUpdatedComputers = ResourceUtil.addOrUpdateMultipleComputers(filteredComputerList);
                    //3. Show or hide insight pending message
                    if(!addedOrUpdatedComputers.isEmpty()){
                        EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
                    }
                }
            } else {
                EA_LOGGER.log(Level.INFO, "Computer addition skipped as the addon status is {0}", new Object[]{currentAddonStatus});
            }
        }catch(Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while processing computer addition: ", e);
        }
    }

    /**
     * Same steps and status rules as computersAdded, applied to computers that become managed.
     */
    public void computersManaged(ArrayList<Long> computers) {
        try{
            int currentAddonStatus = EICommonUtil.getEIAddonStatus();
            if (currentAddonStatus == 1 || currentAddonStatus == 2) {
                //1.Get resources applicable for EI enablement
                ArrayList<Long> filteredComputerList = ResourceUtil.getFilteredApplicableResourceList(computers);
                //1.1 Filter all EI enabled or approved resource when the addon status is 2
                if(currentAddonStatus == 2){
                    filteredComputerList = ResourceUtil.filterCustomerEnabledResource(filteredComputerList, Boolean.TRUE, 1);
                }
                if (!filteredComputerList.isEmpty()) {
                    //2. Add or update the filtered computers
                    ArrayList<Long> addedOrUpdatedComputers = ResourceUtil.addOrUpdateMultipleComputers(filteredComputerList);
                    //3. Show or hide insight pending message
                    if(!addedOrUpdatedComputers.isEmpty()){
                        EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
                    }
                }
            } else {
                EA_LOGGER.log(Level.INFO, "Computer to be set as managed skipped as the addon status is {0}", new Object[]{currentAddonStatus});
            }
        }catch(Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while processing computer managed: ", e);
        }
    }

    /**
     * An empty applicable list does nothing under either status. Otherwise the two statuses take
     * different paths. Status 2 removes the filtered computers' enabled-resource entries and
     * triggers the modification task. Status 1 removes the computers and can only raise the
     * insight message, never triggering the task.
     */
    public void computersDeleted(ArrayList<Long> computers) {
        try{
            int currentAddonStatus = EICommonUtil.getEIAddonStatus();
            if (currentAddonStatus == 1 || currentAddonStatus == 2) {
                //1.Get resources applicable for EI enablement
                ArrayList<Long> filteredComputerList = ResourceUtil.getFilteredApplicableResourceList(computers);
                if (!filteredComputerList.isEmpty()) {
                    // Under status 2 the modification task runs even if the customer-enabled
                    // filter leaves no computer to remove.
                    if(currentAddonStatus == 2){
                        //1.1 Filter all EI enabled or approved resource
                        filteredComputerList = ResourceUtil.filterCustomerEnabledResource(filteredComputerList, Boolean.TRUE, 1);
                        //Remove the EI enabled or approved computers
                        ResourceUtil.removeMultipleEnabledResources(filteredComputerList, Boolean.TRUE);
                        //3. Trigger the addon modification task
                        EICommonUtil.checkAndTriggerAddonModificationTask();
                    }else{
                        //2. Remove the selected computers from enablement
                        ArrayList<Long> resourceList = ResourceUtil.removeMultipleComputers(filteredComputerList);
                        //3. Show or hide insight pending message
                        if(!resourceList.isEmpty()){
                            EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
                        }
                    }
                }
            } else {
                EA_LOGGER.log(Level.INFO, "Computer deletion skipped as the addon status is {0}", new Object[]{currentAddonStatus});
            }
        }catch(Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while processing computer deletion: ", e);
        }
    }

    /**
     * Same flow and status split as computersDeleted, applied to computers that stop being
     * managed.
     */
    public void computersNotManaged(ArrayList<Long> computers) {
        try{
            int currentAddonStatus = EICommonUtil.getEIAddonStatus();
            if (currentAddonStatus == 1 || currentAddonStatus == 2) {
                //1.Get resources applicable for EI enablement
                ArrayList<Long> filteredComputerList = ResourceUtil.getFilteredApplicableResourceList(computers);
                if (!filteredComputerList.isEmpty()) {
                    if(currentAddonStatus == 2){
                        //1.1 Filter all EI enabled or approved resource
                        filteredComputerList = ResourceUtil.filterCustomerEnabledResource(filteredComputerList, Boolean.TRUE, 1);
                        //Remove the EI enabled or approved computers
                        ResourceUtil.removeMultipleEnabledResources(filteredComputerList, Boolean.TRUE);
                        //3. Trigger the addon modification task
                        EICommonUtil.checkAndTriggerAddonModificationTask();
                    }else{
                        //2. Remove the selected computers from enablement
                        ArrayList<Long> resourceList = ResourceUtil.removeMultipleComputers(filteredComputerList);
                        //3. Show or hide insight pending message
                        if(!resourceList.isEmpty()){
                            EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.TRUE);
                        }
                    }
                }
            } else {
                EA_LOGGER.log(Level.INFO, "Computer to be set as unmanaged skipped as the addon status is {0}", new Object[]{currentAddonStatus});
            }
        }catch(Exception e){
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while processing computer unmanaged: ", e);
        }
    }

}
