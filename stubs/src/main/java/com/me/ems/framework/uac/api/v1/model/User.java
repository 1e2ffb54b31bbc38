/*
 * Stand-in for the host's signed-in user: the request's principal (SecurityContext.getUserPrincipal()),
 * made by the sign-in stand-in from the host tables AaaLogin / AaaAuthorizedRole / AaaRole.
 */
package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;
import java.util.Set;

public class User implements Principal {
    private final Long loginID;
    private final Long userID;
    private final String name;
    private final Set<String> roles;

    public User(Long loginID, Long userID, String name, Set<String> roles) {
        this.loginID = loginID;
        this.userID = userID;
        this.name = name;
        this.roles = roles;
    }

    public Long getLoginID() {
        return loginID;
    }

    public Long getUserID() {
        return userID;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }
}
