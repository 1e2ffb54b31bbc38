/*
 * Stand-in for the host's live-status codes: the ResourceLiveStatus.STATUS of a live resource.
 */
package com.adventnet.sym.server.admin;

public class LiveStatusConstants {
    public static final int resourceLive = 1;
}
