/*
 * Stand-in for the host's scope-of-management helper: counts the managed computers
 * (ManagedComputer.MANAGED_STATUS 61) of the current customer, or of all when there is none.
 */
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.HostJdbc;

public class SoMCoreUtil {
    private static final SoMCoreUtil INSTANCE = new SoMCoreUtil();

    public static SoMCoreUtil getInstance() {
        return INSTANCE;
    }

    /** The flag the code passes (false) is not used here. */
    public int getManagedComputersCount(Boolean flag) throws Exception {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        return ((Number) HostJdbc.value("SELECT COUNT(*) FROM ManagedComputer mc JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                + " WHERE mc.MANAGED_STATUS = 61 AND (CAST(? AS BIGINT) IS NULL OR r.CUSTOMER_ID = ?)", customerId, customerId)).intValue();
    }
}
