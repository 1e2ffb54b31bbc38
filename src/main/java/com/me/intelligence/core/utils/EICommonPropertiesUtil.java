/*
 * Loads ei-general.properties from the server home's conf/EndpointIntelligence folder once, at
 * class initialization, into a shared static Properties that getProperty reads. If loading fails,
 * it is only logged, and every lookup returns null. Nothing reloads the file.
 */
package com.me.intelligence.core.utils;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EICommonPropertiesUtil {

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * Static initializers run in textual order, so this path and the properties field are set
     * before the static block uses them.
     */
    public static final String EI_GENERAL_PROPERTIES_FILE = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf"
            + File.separator + "EndpointIntelligence" + File.separator + "ei-general.properties";

    private static java.util.Properties properties = new java.util.Properties();

    static {
        try {
            loadProperties();
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while loading properties file", e);
        }
    }

    /**
     * Open and load failures are caught and logged here, so only an exception from close can reach
     * the static block.
     */
    private static void loadProperties() throws Exception {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(EI_GENERAL_PROPERTIES_FILE);
            properties.load(fileInputStream);
        } catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while parsing properties file", e);
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    public static String getProperty(String key) {
        // Returns null for a missing key or when the file failed to load.
        return properties.getProperty(key);
    }
}
