/*
 * Stand-in for the host's DownloadStatus: the outcome of one download (0 done, 10010 not
 * modified since the time asked, 10008 failed) and the source's last-modified time (RFC 1123).
 */
package com.me.devicemanagement.framework.server.downloadmgr;

public class DownloadStatus {

    private final int status;
    private final String lastModifiedTime;

    public DownloadStatus(int status, String lastModifiedTime) {
        this.status = status;
        this.lastModifiedTime = lastModifiedTime;
    }

    public int getStatus() {
        return status;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }
}
