/*
 * Stand-in for the host's RoleHandlerImpl: grants module roles to the administrators' accounts
 * (accounts holding Common_Write) in AaaAuthorizedRole, and withdraws them from every account.
 * Roles are named as in AaaRole; a name AaaRole lacks is skipped.
 */
package com.me.devicemanagement.framework.server.roles.handler;

import com.me.devicemanagement.framework.server.util.HostJdbc;

public class RoleHandlerImpl {

    private static final RoleHandlerImpl INSTANCE = new RoleHandlerImpl();

    public static RoleHandlerImpl getInstance() {
        return INSTANCE;
    }

    public void populateRolesinAAAAuthorizedTable(String[] roleNames) {
        for (String roleName : roleNames) {
            HostJdbc.update("MERGE INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) KEY (ACCOUNT_ID, ROLE_ID)"
                    + " SELECT ar.ACCOUNT_ID, r.ROLE_ID FROM AaaAuthorizedRole ar"
                    + " JOIN AaaRole adm ON adm.ROLE_ID = ar.ROLE_ID JOIN AaaRole r ON r.NAME = ?"
                    + " WHERE adm.NAME = ?", roleName, "Common_Write");
        }
    }

    public void deleteRolesFromAAAAuthorizedTable(String[] roleNames) {
        for (String roleName : roleNames) {
            HostJdbc.update("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)", roleName);
        }
    }
}
