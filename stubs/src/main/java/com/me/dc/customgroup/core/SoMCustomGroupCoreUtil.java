/*
 * Stand-in for the host's custom-group helper of the scope of management: the users holding
 * named roles (host tables AaaRole, AaaAuthorizedRole, AaaAccount, AaaLogin; by customer on an
 * MSP server), and the group-sharing calls of the framework's CustomGroupCoreUtil.
 */
package com.me.dc.customgroup.core;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SoMCustomGroupCoreUtil {

    /** The USER_IDs of the users holding any of the roles, once each; a new, mutable list. */
    public static List<Long> getUserIDsForAAARoleName(List<String> roleNames, Long customerId) throws Exception {
        List<Long> userIds = new ArrayList<>();
        if (roleNames.isEmpty()) {
            return userIds;
        }
        boolean byCustomer = CustomerInfoUtil.getInstance().isMSP();
        String sql = "SELECT DISTINCT l.USER_ID FROM AaaRole r"
                + " JOIN AaaAuthorizedRole ar ON ar.ROLE_ID = r.ROLE_ID"
                + " JOIN AaaAccount a ON a.ACCOUNT_ID = ar.ACCOUNT_ID"
                + " JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID"
                + (byCustomer ? " JOIN LoginUserCustomerMapping m ON m.DC_USER_ID = l.USER_ID AND m.CUSTOMER_ID = ?" : "")
                + " WHERE LOWER(r.NAME) IN (" + String.join(", ", Collections.nCopies(roleNames.size(), "LOWER(?)")) + ")";
        List<Object> args = new ArrayList<>();
        if (byCustomer) {
            args.add(customerId);
        }
        args.addAll(roleNames);
        for (Object[] row : HostJdbc.rows(sql, args.toArray())) {
            userIds.add((Long) row[0]);
        }
        return userIds;
    }

    public static Map<String, Boolean> getStaticCGShareSettings(Long customerId) throws Exception {
        return CustomGroupCoreUtil.getStaticCGShareSettings(customerId);
    }

    public static void addCGSharingTechUserIds(List<Long> userIds, Long loginId, Long customerId) throws Exception {
        CustomGroupCoreUtil.addCGSharingTechUserIds(userIds, loginId, customerId);
    }
}
