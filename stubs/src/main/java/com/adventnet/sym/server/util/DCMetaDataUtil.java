/*
 * Stand-in for the host's client-data helper (the base the plug-in's MetaDataUtil extends): the
 * client-data directories, as the framework's DCMetaDataUtil gives them.
 */
package com.adventnet.sym.server.util;

public class DCMetaDataUtil {
    private static DCMetaDataUtil instance;

    protected DCMetaDataUtil() {
    }

    public static synchronized DCMetaDataUtil getInstance() {
        if (instance == null) {
            instance = new DCMetaDataUtil();
        }
        return instance;
    }

    public String getClientDataDir() {
        return com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getClientDataDir();
    }

    public String getClientDataDir(Long customerId) {
        return com.me.devicemanagement.framework.server.util.DCMetaDataUtil.getInstance().getClientDataDir(customerId);
    }
}
