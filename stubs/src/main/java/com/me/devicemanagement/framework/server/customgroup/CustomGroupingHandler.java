/*
 * Stand-in for the host's CustomGroupingHandler: finds a custom group of the current customer
 * by name (CustomGroup joined with Resource).
 */
package com.me.devicemanagement.framework.server.customgroup;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.HostJdbc;

public final class CustomGroupingHandler {

    private CustomGroupingHandler() {
    }

    /** The group's RESOURCE_ID, or null when the customer has no group of that name. */
    public static Long getCustomGroupID(String groupName) {
        return (Long) HostJdbc.value("SELECT cg.RESOURCE_ID FROM CustomGroup cg JOIN Resource r ON r.RESOURCE_ID = cg.RESOURCE_ID"
                + " WHERE r.NAME = ? AND r.CUSTOMER_ID = ? ORDER BY cg.RESOURCE_ID", groupName, CustomerInfoUtil.getInstance().getCustomerId());
    }
}
