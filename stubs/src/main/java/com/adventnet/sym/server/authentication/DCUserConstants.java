/*
 * Stand-in for the host's user-scope codes (DMUserHandler.getLoginScope): a user limited to
 * mapped custom groups, or to mapped remote offices; the framework's DCUserConstants values
 * (Long, as the code compares with Long.equals).
 */
package com.adventnet.sym.server.authentication;

public class DCUserConstants {
    public static final Long CG_MAPPED_USER = com.me.devicemanagement.framework.server.authentication.DCUserConstants.CG_MAPPED_USER;
    public static final Long RO_MAPPED_USER = com.me.devicemanagement.framework.server.authentication.DCUserConstants.RO_MAPPED_USER;
}
