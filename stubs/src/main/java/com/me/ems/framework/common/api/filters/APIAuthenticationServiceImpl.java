/*
 * Stand-in for the host's user lookup at sign-in: the user of a login name with its roles, read from
 * the host tables AaaLogin, AaaAccount, AaaAuthorizedRole and AaaRole; null for an unknown name.
 */
package com.me.ems.framework.common.api.filters;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class APIAuthenticationServiceImpl {
    private APIAuthenticationServiceImpl() {
    }

    public static User getUser(String loginName) {
        List<Object[]> rows = HostJdbc.rows("SELECT l.LOGIN_ID, l.USER_ID, r.NAME FROM AaaLogin l"
                + " LEFT JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
                + " LEFT JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
                + " LEFT JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.NAME = ?", loginName);
        if (rows.isEmpty()) {
            return null;
        }
        Set<String> roles = new HashSet<>();
        rows.stream().filter(r -> r[2] != null).forEach(r -> roles.add((String) r[2]));
        return new User(((Number) rows.get(0)[0]).longValue(), ((Number) rows.get(0)[1]).longValue(), loginName, roles);
    }
}
