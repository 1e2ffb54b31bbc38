/*
 * Supplies the agent meta data framework with this module's meta data locations and keys. These
 * are a fixed meta folder, the root key "ei_meta_data" and a root meta built from
 * ei-meta-data.json in that folder. It also supplies the module name and a conf folder under the
 * installation directory.
 */
package com.me.intelligence.core.utils;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.eafw.meta.AgentMeta;
import com.me.eafw.meta.AgentMetaDataAPI;
import com.me.eafw.meta.AgentMetaUtil;
import com.me.intelligence.core.constants.EIMetaDataConstants;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EAAgentMetaDataImpl implements AgentMetaDataAPI {

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");


    public String getMetaFolderPath() {
        return EIMetaDataConstants.EI_V1_META_DATA_PATH;
    }

    public String getRootMetaKey() {
        return "ei_meta_data";
    }

    @Override
    public AgentMeta getRootMeta() {
        // The file name is appended directly, so EI_V1_META_DATA_PATH must already end with a
        // separator.
        String eaRootMetaDataPath = EIMetaDataConstants.EI_V1_META_DATA_PATH + "ei-meta-data.json";
        return AgentMetaUtil.generateRootMeta(getRootMetaKey(), eaRootMetaDataPath);
    }

    public String getModuleConfNamePath() {
        // Stays empty if the installation directory lookup throws, so callers get "" rather than
        // null.
        String modulePath = "";
        try {  
            // Ends with a separator so file names can be appended directly.
            modulePath = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "EndpointIntelligence" + File.separator;
        } catch (Exception exception) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception in getModuleConfName", exception);
        }
        return modulePath;
    }

    public String getModuleNameForAgent() {
        return "intelligence";
    }
}
