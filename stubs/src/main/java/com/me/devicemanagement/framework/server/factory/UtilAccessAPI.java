/*
 * Stand-in for the host's util access API: the server home (setting server.home, default
 * target/server-home) and the download base URL (setting host.download.baseurl, default the
 * file: URL of <server home>/crs; a local folder or loopback, never a remote host).
 */
package com.me.devicemanagement.framework.server.factory;

import java.io.File;

public class UtilAccessAPI {

    /** The absolute, normalised server home; safe to call from static initialisers. */
    public String getServerHome() {
        return new File(System.getProperty("server.home", "target/server-home")).toPath().toAbsolutePath().normalize().toString();
    }

    /** The base URL, without a trailing slash (callers append "/" + path). */
    public String getCrsBaseUrl() {
        String url = System.getProperty("host.download.baseurl", new File(getServerHome(), "crs").toURI().toString());
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
