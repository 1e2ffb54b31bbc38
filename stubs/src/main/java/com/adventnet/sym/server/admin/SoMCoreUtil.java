/*
 * Stand-in for the host's scope-of-management helper: counts the managed computers
 * (ManagedComputer.MANAGED_STATUS 61) of the current customer, or of all when there is none.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SoMCoreUtil {
    private static final SoMCoreUtil INSTANCE = new SoMCoreUtil();

    public static SoMCoreUtil getInstance() {
        return INSTANCE;
    }

    /** The flag the code passes (false) is not used here. */
    public int getManagedComputersCount(Boolean flag) throws Exception {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM ManagedComputer mc"
                     + " JOIN Resource r ON r.RESOURCE_ID = mc.RESOURCE_ID"
                     + " WHERE mc.MANAGED_STATUS = 61 AND (CAST(? AS BIGINT) IS NULL OR r.CUSTOMER_ID = ?)")) {
            count.setObject(1, customerId);
            count.setObject(2, customerId);
            try (ResultSet rs = count.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
