/*
 * Stand-in for the host's CustomGroupCoreUtil: static custom group sharing between technicians.
 * The one share setting is the customer parameter STATIC_CG_SHARE_ENABLED ("true"/"false",
 * unset = false); when shared, every other user of the customer shares groups with the login.
 */
package com.me.devicemanagement.framework.server.customgroup;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CustomGroupCoreUtil {

    private static final String SHARE_SETTING = "STATIC_CG_SHARE_ENABLED";

    private CustomGroupCoreUtil() {
    }

    public static Map<String, Boolean> getStaticCGShareSettings(Long customerId) {
        Map<String, Boolean> settings = new HashMap<>();
        settings.put(SHARE_SETTING, Boolean.parseBoolean(CustomerParamsHandler.getInstance().getParameterValue(SHARE_SETTING, customerId)));
        return settings;
    }

    /** Adds to userIds the user ids of the customer's other users. */
    public static void addCGSharingTechUserIds(List<Long> userIds, Long loginId, Long customerId) {
        Long self = DMUserHandler.getUserID(loginId);
        for (Object[] row : HostJdbc.rows("SELECT DC_USER_ID FROM LoginUserCustomerMapping WHERE CUSTOMER_ID = ? ORDER BY DC_USER_ID", customerId)) {
            if (!row[0].equals(self)) {
                userIds.add((Long) row[0]);
            }
        }
    }
}
