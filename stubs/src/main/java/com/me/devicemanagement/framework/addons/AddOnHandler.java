/*
 * Stand-in for the host's add-on registry: enables or disables an add-on by calling the
 * AddOnsApplicationHandler the plug-in registered for it (registration key
 * addon.handler.<add-on name>), pre- then post-handling, and records the status it was given
 * in the host tables HostAddOn and HostAddOnCustomer (sql/host-addon-tables.sql).
 */
package com.me.devicemanagement.framework.addons;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.onpremise.start.HostRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AddOnHandler {
    private static final Logger LOGGER = Logger.getLogger(AddOnHandler.class.getName());
    private static final AddOnHandler INSTANCE = new AddOnHandler();

    public static AddOnHandler getInstance() {
        return INSTANCE;
    }

    /** {add_on_name, status}: true when the add-on's pre- and post-handling both succeed; only then is the status recorded. */
    public boolean enableOrDisableAddOns(JSONObject json) throws Exception {
        String addOnName = json.getString("add_on_name");
        int status = json.getInt("status");
        AddOnsApplicationHandler handler = (AddOnsApplicationHandler) HostRegistry.instance("addon.handler." + addOnName);
        if (handler != null && !(handler.addOnPreHandling(status, json) && handler.addOnPostHandling(status, json))) {
            LOGGER.log(Level.WARNING, "Add-on {0}: handling of status {1} failed", new Object[]{addOnName, status});
            return false;
        }
        HostJdbc.update("MERGE INTO HostAddOn (ADD_ON_NAME, STATUS, MODIFIED_TIME) KEY (ADD_ON_NAME) VALUES (?, ?, ?)",
                addOnName, status, System.currentTimeMillis());
        return true;
    }

    /** The per-customer hooks, for the current customer (the default one when there is none), with customer_id in the JSON. */
    public void updateAddOnStatusForCustomers(JSONObject json) throws Exception {
        String addOnName = json.getString("add_on_name");
        int status = json.getInt("status");
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        if (customerId == null) {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        JSONObject customerJson = new JSONObject(json.toString()).put("customer_id", customerId);
        AddOnsApplicationHandler handler = (AddOnsApplicationHandler) HostRegistry.instance("addon.handler." + addOnName);
        if (handler != null && !(handler.addOnPreHandlingForCustomer(status, customerJson)
                && handler.addOnPostHandlingForCustomer(status, customerJson))) {
            LOGGER.log(Level.WARNING, "Add-on {0}: handling of status {1} failed for customer {2}", new Object[]{addOnName, status, customerId});
            return;
        }
        HostJdbc.update("MERGE INTO HostAddOnCustomer (ADD_ON_NAME, CUSTOMER_ID, STATUS, MODIFIED_TIME) KEY (ADD_ON_NAME, CUSTOMER_ID) VALUES (?, ?, ?, ?)",
                addOnName, customerId, status, System.currentTimeMillis());
    }
}
