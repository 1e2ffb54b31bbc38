/*
 * Stand-in for the host's SyMUtil: server and user parameters, the installation directory,
 * small helpers, and the entry points to the persistence stand-in.
 */
package com.me.devicemanagement.framework.server.util;

public class SyMUtil {

    // ---- persistence (owned by the persistence stand-in) ----

    // ---- server, user parameters and helpers (owned by the server stand-in) ----

}
