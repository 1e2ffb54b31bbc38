/*
 * Stand-in for the host's download-service client: fetches a component's feature file from
 * <download base URL>/<component>/<feature>.zip (setting host.download.baseurl) to the path
 * asked, honouring If-Modified-Since.
 */
package com.me.devicemanagement.framework.server.dms;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Properties;

public class DMSDownloadUtil {

    private static final DMSDownloadUtil INSTANCE = new DMSDownloadUtil();

    public static DMSDownloadUtil getInstance() {
        return INSTANCE;
    }

    public DMSDownloadEvent downloadRequestedFileForComponent(String component, String feature, String outFilePath,
                                                              Properties params, Properties headers) {
        String url = ApiFactoryProvider.getUtilAccessAPI().getCrsBaseUrl() + "/" + component + "/" + feature + ".zip";
        return new DMSDownloadEvent(DownloadManager.getInstance().downloadFile(url, outFilePath, headers));
    }
}
