/*
 * Stand-in for the host's ApiFactoryProvider: hands out the host's service APIs, and the
 * implementation classes registered under factory keys (registration file entries
 * "factory.<KEY>=<class>", read by HostRegistry; null for an unknown key).
 */
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.onpremise.start.HostRegistry;

public class ApiFactoryProvider {

    private static final UtilAccessAPI UTIL_ACCESS = new UtilAccessAPI();
    private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS = new AuthUtilAccessAPI();
    private static final FileAccessAPI FILE_ACCESS = new FileAccessAPI();
    private static final CacheAccessAPI CACHE_ACCESS = new CacheAccessAPI();

    public static Object getImplClassInstance(String key) {
        return HostRegistry.instance("factory." + key);
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SchedulerAPI.getInstance();
    }

    public static UtilAccessAPI getUtilAccessAPI() {
        return UTIL_ACCESS;
    }

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_UTIL_ACCESS;
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS;
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return CACHE_ACCESS;
    }
}
