/*
 * Stand-in for the host's product settings: the general properties (displayname, ...) from
 * conf/product.properties under the server home when present, else a neutral display name.
 */
package com.me.devicemanagement.framework.webclient.common;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class ProductUrlLoader {
    private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

    public static ProductUrlLoader getInstance() {
        return INSTANCE;
    }

    /** (The host's own spelling.) */
    public Properties getGeneralProperites() {
        Properties props = new Properties();
        props.setProperty("displayname", "Endpoint Management Server");
        Path file = Paths.get(System.getProperty("server.home", "target/server-home"), "conf", "product.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return props;
    }
}
