/*
 * Stand-in for the host's DMSDownloadEvent: the outcome of a component feature download.
 */
package com.me.devicemanagement.framework.server.dms;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;

public class DMSDownloadEvent {

    private final DownloadStatus downloadStatus;

    public DMSDownloadEvent(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }
}
