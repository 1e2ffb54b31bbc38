/*
 * Stand-in for the host's DMUserHandler: the signed-in login id of the current request (set by
 * the sign-in stand-in), and user, role and scope lookups on AaaLogin, AaaAccount,
 * AaaAuthorizedRole, AaaRole and UserRemoteOfficeMapping. An administrator is a user holding
 * the role Common_Write.
 */
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.util.ArrayList;
import java.util.List;

public final class DMUserHandler {

    private static final ThreadLocal<Long> CURRENT_LOGIN_ID = new ThreadLocal<>();
    private static final String ROLES_OF_LOGIN = "SELECT r.NAME FROM AaaAccount ac"
            + " JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = ac.ACCOUNT_ID"
            + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ac.LOGIN_ID = ?";

    private DMUserHandler() {
    }

    /** Sets the login id of the current request; null clears it. */
    public static void setCurrentLoginId(Long loginId) {
        if (loginId == null) {
            CURRENT_LOGIN_ID.remove();
        } else {
            CURRENT_LOGIN_ID.set(loginId);
        }
    }

    public static Long getLoginId() {
        return CURRENT_LOGIN_ID.get();
    }

    public static Long getUserID(Long loginId) {
        return (Long) HostJdbc.value("SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
    }

    public static Long getUserID(String loginName) {
        return (Long) HostJdbc.value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", loginName);
    }

    /** The role names of a login (empty for an unknown or null login). */
    public static List<String> getRoles(Long loginId) {
        List<String> roles = new ArrayList<>();
        for (Object[] row : HostJdbc.rows(ROLES_OF_LOGIN, loginId)) {
            roles.add((String) row[0]);
        }
        return roles;
    }

    public static boolean isUserInRole(Long loginId, String roleName) {
        return HostJdbc.value(ROLES_OF_LOGIN + " AND r.NAME = ?", loginId, roleName) != null;
    }

    public static boolean isUserInAdminRole(Long loginId) {
        return isUserInRole(loginId, "Common_Write");
    }

    public static boolean isUserManagingAllComputers(Long loginId) {
        return isUserInRole(loginId, "All_Managed_Computer");
    }

    /** ALL_MGD_USER, else RO_MAPPED_USER when remote offices are mapped to the login, else CG_MAPPED_USER. */
    public static Long getLoginScope(Long loginId) {
        if (isUserManagingAllComputers(loginId)) {
            return DCUserConstants.ALL_MGD_USER;
        }
        Object ro = HostJdbc.value("SELECT LOGIN_ID FROM UserRemoteOfficeMapping WHERE LOGIN_ID = ?", loginId);
        return ro != null ? DCUserConstants.RO_MAPPED_USER : DCUserConstants.CG_MAPPED_USER;
    }
}
