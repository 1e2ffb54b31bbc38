/*
 * Stand-in for the host's REST filter order: authentication, then the host's authorization
 * (RestAuthorizationFilter), then the plug-in-specific one (EIRestAuthorizationFilter).
 */
package com.me.ems.framework.common.api.filters;

public final class Priorities {
    public static final int AUTHENTICATION = javax.ws.rs.Priorities.AUTHENTICATION;
    public static final int AUTHORIZATION = javax.ws.rs.Priorities.AUTHORIZATION;
    public static final int EI_AUTHORIZATION = javax.ws.rs.Priorities.AUTHORIZATION + 10;

    private Priorities() {
    }
}
