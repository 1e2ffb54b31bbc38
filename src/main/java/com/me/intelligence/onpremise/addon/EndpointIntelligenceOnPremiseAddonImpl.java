/*
 * Implements the on-premise side of the Endpoint Intelligence add-on contract. A status change
 * goes through the add-on framework first. Only when that succeeds are agent provisioning, the
 * per-customer status and the extension module list updated, in that order. The two license
 * methods hand straight off to EndpointIntelligenceOPLicenseHandler.
 */
package com.me.intelligence.onpremise.addon;

import com.manageengine.service.MeAgentApiFactoryProvider;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.intelligence.core.addon.EndpointIntelligenceAddonInterface;
import com.me.intelligence.onpremise.license.EndpointIntelligenceOPLicenseHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EndpointIntelligenceOnPremiseAddonImpl implements EndpointIntelligenceAddonInterface {

    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");

    @Override
    public void modifyAddonStatus(String lAddOnName, Long customerID, final int addOnStatus) throws Exception {
        String moduleName = lAddOnName;
        // The same JSON object, holding the add-on name and the requested status, goes to both the
        // global toggle and the per-customer update, so both record identical values.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("add_on_name", moduleName);
        jsonObject.put("status", addOnStatus);
        boolean addOnStatusBool = AddOnHandler.getInstance().enableOrDisableAddOns(jsonObject);
        if (addOnStatusBool) {
            MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().applicationAgentProvisioning(lAddOnName);
            AddOnHandler.getInstance().updateAddOnStatusForCustomers(jsonObject);
            DMApplicationHandler.setDCModulesInExtn();
        } else {
            EA_LOGGER.log(Level.SEVERE, "Failed updating status of Endpoint Intelligence Module!");
        }
	}

	@Override
    public void applyTemporaryLicense() throws Exception {
        EndpointIntelligenceOPLicenseHandler.applyTemporaryLicense();
    }

    @Override
    public void eaTempLicenseValidation() {
        EndpointIntelligenceOPLicenseHandler.eaTemporaryLicenseValidation();
    }
}
