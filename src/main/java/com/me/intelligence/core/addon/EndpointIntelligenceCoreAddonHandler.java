/*
 * Reacts to the Endpoint Intelligence addon being switched on or off for a customer. The
 * framework's pre-handling hook records the new status as a customer parameter and in cache. The
 * post-handling hook then stores the addon status, toggles the EI, SENSOR and WORKFLOW
 * applications with their roles, regenerates resource and customer metadata, and applies any
 * temporary license. updateIntelligenceStatus is a separate entry point that, on supported
 * servers, populates the EI tables once, regenerates dataspace meta files and sets the scheduler
 * state, and only then records the addon status. Throughout, status 1 or 2 means enabled and 0
 * means disabled.
 */
package com.me.intelligence.core.addon;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.utils.DataSpaceUtil;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.MetaDataUtil;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EndpointIntelligenceCoreAddonHandler implements AddOnsApplicationHandler {

    /**
     * Routine progress goes to EAServerLogger; failures with stack traces go to EAExceptionLogger.
     */
    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    @Override
    public boolean addOnStatusUpdated(int status, JSONObject jsonObject) {
        // Returns true without acting; the status work runs in the pre- and post-handling hooks.
        return true;
    }

    @Override
    public boolean addOnPreHandling(int status, JSONObject jsonObj) {
        // Ignores jsonObj: the static variant takes the customer from the current context, not
        // from the payload.
        return EndpointIntelligenceCoreAddonHandler.addOnPreHandling(status);
    }

    @Override
    public boolean addOnPostHandling(int status, JSONObject jsonObj) {
        try {
            Long customerId = null;
            // An explicit customer_id in the payload wins over the customer of the current request
            // context.
            if(jsonObj.has("customer_id")) {
                customerId = jsonObj.getLong("customer_id");
            }
            else {
                customerId = CustomerInfoUtil.getInstance().getCustomerId();
            }
            // These steps run in order and stop at the first exception, which returns false while
            // earlier steps stay applied; a failing metadata step, for example, leaves the addon
            // status and roles already changed.
            EICommonUtil.getInstance().addOrUpdateEIAddonStatus(customerId, status);
            // Only statuses 0, 1 and 2 change applications and roles; any other value leaves them
            // as they are.
            handleRoles(status);
            MetaDataUtil.getInstance().generateAddonResourcesMeta(customerId, status);
            updateCustomerMeta();

            // Runs last, after status, roles and metadata are updated; the interface's default
            // body does nothing.
            IntelligenceFactoryProvider.getEndpointIntelligenceAddonInterface().applyTemporaryLicense();

        } catch(Exception ex) {
            EXCEPTION_LOGGER.log( Level.SEVERE, "Exception while executing addon post-handling tasks: ", ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean addOnPreHandlingForCustomer(int status, JSONObject jsonObj) {
        // The customer variants reuse the same logic: the pre hook takes the customer from
        // context, the post hook from customer_id when present.
        return addOnPreHandling(status, jsonObj);
    }

    @Override
    public boolean addOnPostHandlingForCustomer(int status, JSONObject jsonObj) {
        return addOnPostHandling(status, jsonObj);
    }

    @Override
    public void addOnPreHandlingRevert(int status, JSONObject jsonObj) {
        //Not in use
    }

    @Override
    public void addOnPostHandlingRevert(int status, JSONObject jsonObj) {
        //Not in use
    }

    @Override
    public void addOrModifyAddonsForBulkResources(JSONObject jsobj) {
        //Not in use
    }

    @Override
    public boolean isResourceApplicableForAddon(Long resourceId) {
        return false;
    }

    @Override
    public boolean isGroupApplicableForAddon(Long groupId) {
        return false;
    }

    @Override
    public void addAddonForResource(Long resourceId) {

    }

    @Override
    public void removeAddonForResource(Long resourceId) {

    }

    @Override
    public int getLicensedResourceCountForAddon() {
        return 0;
    }

    @Override
    public void addOnResourceLimitExceedHandling() {
    }

    @Override
    public String getAddonApplicationName() {
        // handleRoles passes this name to DMApplicationHandler alongside SENSOR and WORKFLOW.
        return "EI";
    }

    @Override
    public String[] getListOfApplicationRolesToBeHandled() {
        // handleRoles adds or removes all nine roles as one set, so a role listed here follows the
        // addon status.
        String[] rolesToBeHandled = new String[]{
            "EndpointIntelligence_Admin",
            "EndpointIntelligence_Write",
            "EndpointIntelligence_Read",
            "Sensor_Admin",
            "Sensor_Write",
            "Sensor_Read",
            "UEMSWorkflow_Admin",
            "UEMSWorkflow_Write",
            "UEMSWorkflow_Read"
        };
        return rolesToBeHandled;
    }

    @Override
    public void generateAddonMetaFile() {
        //Not Applicable
    }

    @Override
    public void rolesUpdated() {
    }

    /**
     * Get the list of Views for which EndpointIntelligence should handle.
     *
     * @return Set of view id's
     */
    @Override
    public Set<Long> getViewIdListToBeHandled() {
        return null;
    }

    /**
     * Main addon handler method..
     * @param status
     * @return
     */
    public static boolean updateIntelligenceStatus(int status)
    {
        try {
            // Gives up unless the server is a non-MSP DC install that is neither a probe nor a
            // summary server, and the status is not -1.
            if(!(CustomerInfoUtil.isDC() && !CustomerInfoUtil.getInstance().isMSP()) || SyMUtil.isProbeServer() || SyMUtil.isSummaryServer() || (status == -1) ) {
                EA_LOGGER.log(Level.INFO, "Intelligence module only supported for DC Product");
                return Boolean.FALSE;
            }
            // Even on a supported server, nothing changes unless the intelligence tab is enabled
            // for the current customer.
            if (!IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().isIntelligenceTabEnabledForCustomer()) {
                EA_LOGGER.log( Level.INFO, "Intelligence module not enabled for the customer");
                return Boolean.FALSE;
            }
            int moduleStatus = status;
            // Both 1 and 2 mean enabled; any other value is handled as a disable. Status 3, for
            // example, passes the check above, produces disabled meta files and scheduler state,
            // and is still recorded as 3.
            boolean moduleStatusBool = moduleStatus == 1 || moduleStatus == 2;

            // A missing parameter parses as false, so population runs on the first enable and is
            // skipped once the flag reads true.
            String isEAPopulated = SyMUtil.getSyMParameter("EI_DATASPACE_POPULATED");
            if ( moduleStatusBool && !Boolean.parseBoolean(isEAPopulated) ) {
                //populating EI tables here
                try {
                    Boolean result = EICommonUtil.populateEITables();
                    // A null or false result counts as failure: the flag is stored as false so the
                    // next enable retries population.
                    if(result == null || !result) {
                        SyMUtil.updateSyMParameter("EI_DATASPACE_POPULATED",Boolean.FALSE.toString());
                        return Boolean.FALSE;
                    }
                    SyMUtil.updateSyMParameter("EI_DATASPACE_POPULATED",Boolean.TRUE.toString());

                } catch (Exception ex) {
                    EXCEPTION_LOGGER.log(Level.WARNING, "Exception during population of EI dataspace population: ",ex);
                    SyMUtil.updateSyMParameter("EI_DATASPACE_POPULATED",Boolean.FALSE.toString());
                    return false;
                }
            }
            // generating dataspace meta files and updating intelligence scheduler state
            DataSpaceUtil dsUtil = new DataSpaceUtil();
            // Runs for both enable and disable, with the flag choosing which meta files to
            // produce.
            dsUtil.generateDSMetaFiles(moduleStatusBool);
            // False here means the scheduler step threw; the addon status is then left unrecorded
            // and the method returns false.
            boolean isModulePreHandlingDone = isEISchedulerStatusUpdated(moduleStatusBool);
            if (isModulePreHandlingDone) {
                String addonName = "EndpointIntelligence";
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // Passes the raw status rather than the boolean, so 1 and 2 reach
                // modifyAddonStatus as distinct values.
                IntelligenceFactoryProvider.getEndpointIntelligenceAddonInterface().modifyAddonStatus(addonName, customerID, moduleStatus);
                IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().addOrUpdateMasterRepository();
                EA_LOGGER.log(Level.INFO, "Endpoint Intelligence Module status set as : {0}", new Object[]{moduleStatusBool});
                return Boolean.TRUE;
            }
            // addon pre-handling failed
            EA_LOGGER.log(Level.SEVERE, "EI module pre handling failure");
        }
        catch (Exception ex){
            EXCEPTION_LOGGER.log( Level.SEVERE, "Exception while updating Endpoint Intelligence Module status: ", ex);
        }

        return Boolean.FALSE;
    }
    /**
     * Only enabling calls the module-status hook before the scheduler update; disabling goes
     * straight to the scheduler. Any exception becomes false, so the caller skips recording the
     * new status.
     */
    private static boolean isEISchedulerStatusUpdated(boolean state) throws Exception {
        try {
            if(state) {
                IntelligenceFactoryProvider.getEndpointIntelligenceAddonInterface().setEndpointIntelligenceModuleStatus();
            }
            EICommonUtil.updateEISchedulerState(state);
            return true;
        } catch (Exception exception) {
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception while updating EI Status");
            return false;
        }

    }

    /**
     * Switches the EI, SENSOR and WORKFLOW applications together and adds or removes the addon
     * roles to match. It builds handler instances only to read the application name and the role
     * list.
     */
    public static void handleRoles(int status) throws DataAccessException {

        String moduleApplicationName = new EndpointIntelligenceCoreAddonHandler().getAddonApplicationName();
        String[] moduleSpecificRoles = new EndpointIntelligenceCoreAddonHandler().getListOfApplicationRolesToBeHandled();

        if (moduleApplicationName != null && moduleSpecificRoles != null) {

            if (status == 0) {
                // desactivar intelligence, sensor y workflow

                DMApplicationHandler.updateDMApplicationStatus(moduleApplicationName, Boolean.FALSE);
                DMApplicationHandler.updateDMApplicationStatus(
                    "SENSOR", Boolean.FALSE
                );
                DMApplicationHandler.updateDMApplicationStatus(
                    "WORKFLOW", Boolean.FALSE
                );

                RoleHandlerImpl.getInstance().deleteRolesFromAAAAuthorizedTable(moduleSpecificRoles);

            }
            else if (status == 1 || status == 2) {
                // activar intelligence, sensor y workflow

                DMApplicationHandler.updateDMApplicationStatus(moduleApplicationName, Boolean.TRUE);
                DMApplicationHandler.updateDMApplicationStatus(
                    "SENSOR", Boolean.TRUE
                );
                DMApplicationHandler.updateDMApplicationStatus(
                    "WORKFLOW", Boolean.TRUE
                );

                RoleHandlerImpl.getInstance().populateRolesinAAAAuthorizedTable(moduleSpecificRoles);

            }

        }

    }

    public static void updateCustomerMeta() throws Exception {
        IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().updateCustomerMeta();
    }

    /**
     * Writes the enabled flag as "true" or "false" text to the customer parameter and the string
     * cache, and writes the raw status to the integer cache with an expiry argument of 86400.
     * Status 2, for example, stores "true" and 2. A null customer skips every write yet still
     * returns true.
     */
    private static boolean updateCustomerParamValue(Long customerId, int status)
	{
		try
		{
			if(customerId != null)
			{
				Boolean boolValue = status == 1 || status == 2;
				CustomerParamsHandler.getInstance().addOrUpdateParameter("INTEL_ADDON_STATUS", String.valueOf(boolValue), customerId);
                CacheAccess.getStringImpl().OrgCache.key("INTEL_ADDON_STATUS").set(String.valueOf(boolValue));
                CacheAccess.getIntegerImpl().OrgCache.key("EA_ADDON_STATUS_CACHE_KEY").set(status, 86400);
			}
			return true;
		}
		catch(Exception ex)
		{
            EXCEPTION_LOGGER.log( Level.SEVERE, "Exception while updating addon status for module Endpoint Intelligence: ", ex);
			return false;
		}
	}
	
	/**
	 * Resolves the current customer and records the status. Any failure, including failing to
	 * resolve the customer, yields false.
	 */
	public static boolean addOnPreHandling(int status) 
	{
		try 
		{
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			return updateCustomerParamValue(customerId, status);
		}
		catch(Exception ex) 
		{
			return false;
		}
	}
}
