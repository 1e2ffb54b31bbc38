/*
 * Stand-in for the host's DCMetaDataUtil: where the files served to agents live.
 * Client data: <server home>/client-data; a customer's: <server home>/client-data/<customer id>;
 * its parent: the server home.
 */
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;

public class DCMetaDataUtil {

    private static DCMetaDataUtil instance = new DCMetaDataUtil();

    public DCMetaDataUtil() {
    }

    public static DCMetaDataUtil getInstance() {
        return instance;
    }

    public String getClientDataParentDir() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    }

    public String getClientDataDir() {
        return getClientDataParentDir() + File.separator + "client-data";
    }

    public String getClientDataDir(Long customerId) {
        return getClientDataDir() + File.separator + customerId;
    }
}
