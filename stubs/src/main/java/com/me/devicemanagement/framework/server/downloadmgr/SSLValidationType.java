/*
 * Stand-in for the host's SSLValidationType: the SSL checks a download may ask for. The plug-in
 * only passes an empty array; the stand-in downloads from local folders or loopback only.
 */
package com.me.devicemanagement.framework.server.downloadmgr;

public enum SSLValidationType {
}
