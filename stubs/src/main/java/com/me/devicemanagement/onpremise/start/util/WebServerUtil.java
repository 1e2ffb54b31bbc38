/*
 * Stand-in for the host's web-server settings: conf/websettings.conf under the server home when
 * present (webserver.name defaults to nginx, http.port to the host's port host.port), the server home's canonical path, and the two
 * template values the proxy configuration takes from the settings (empty unless set there).
 */
package com.me.devicemanagement.onpremise.start.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class WebServerUtil {

    private static String serverHome() {
        return System.getProperty("server.home", "target/server-home");
    }

    public static Properties getWebServerSettings() throws IOException {
        Properties props = new Properties();
        props.setProperty("webserver.name", "nginx");
        props.setProperty("http.port", System.getProperty("host.port", "8080"));
        Path file = Paths.get(serverHome(), "conf", "websettings.conf");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    public static String getServerHomeCanonicalPath() throws IOException {
        return new File(serverHome()).getCanonicalPath();
    }

    /** No basic authentication in front of the proxy unless the settings give one. */
    public static void setBasicAuth(Properties props) {
        props.putIfAbsent("basic.auth", "");
    }

    /** No extra gzip file types unless the settings give them. */
    public static void includeGzipCompressionFiles(Properties props) {
        props.putIfAbsent("gzip.files", "");
    }
}
