/*
 * Stand-in for the host's DCUserConstants: the login scopes DMUserHandler.getLoginScope answers
 * (boxed Long, as the callers compare them with Long.equals).
 */
package com.me.devicemanagement.framework.server.authentication;

public final class DCUserConstants {
    /** Manages every computer (role All_Managed_Computer). */
    public static final Long ALL_MGD_USER = 0L;
    /** Manages the computers of custom groups / resources mapped to the user. */
    public static final Long CG_MAPPED_USER = 1L;
    /** Manages the computers of the remote offices mapped to the user. */
    public static final Long RO_MAPPED_USER = 2L;

    private DCUserConstants() {
    }
}
