/*
 * Stand-in for the host's SoMADUtil: the managed domains are the distinct domain names of the
 * customer's computers in Resource.
 */
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.List;

public class SoMADUtil {

    private static final int COMPUTER = 1;
    private static final SoMADUtil INSTANCE = new SoMADUtil();

    public static SoMADUtil getInstance() {
        return INSTANCE;
    }

    /** customerId null: the current customer. */
    public List<String> getManagedDomainNames(Long customerId) {
        Long customer = customerId != null ? customerId : CustomerInfoUtil.getInstance().getCustomerId();
        List<String> names = new ArrayList<>();
        for (Object[] row : HostJdbc.rows("SELECT DISTINCT DOMAIN_NETBIOS_NAME FROM Resource WHERE RESOURCE_TYPE = ? AND CUSTOMER_ID = ?"
                + " AND DOMAIN_NETBIOS_NAME IS NOT NULL ORDER BY DOMAIN_NETBIOS_NAME", COMPUTER, customer)) {
            names.add((String) row[0]);
        }
        return names;
    }
}
