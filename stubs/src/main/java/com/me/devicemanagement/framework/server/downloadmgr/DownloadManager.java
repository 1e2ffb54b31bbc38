/*
 * Stand-in for the host's DownloadManager: copies a file from a file: URL or from an http(s)
 * URL on a loopback address (never a remote host) to a destination path, creating its folders.
 */
package com.me.devicemanagement.framework.server.downloadmgr;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadManager {

    private static final int SUCCESS = 0;
    private static final int FAILED = 10008;
    private static final int NOT_MODIFIED = 10010;

    private static final Logger LOGGER = Logger.getLogger(DownloadManager.class.getName());
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadStatus downloadFile(String url, String destFile, SSLValidationType[] sslValidation) {
        return downloadFile(url, destFile, (Properties) null);
    }

    /** As above, sending the request headers given (If-Modified-Since is honoured for file: URLs too). */
    public DownloadStatus downloadFile(String url, String destFile, Properties headers) {
        String ifModifiedSince = headers == null ? null : headers.getProperty("If-Modified-Since");
        try {
            URI uri = URI.create(url);
            Path dest = Paths.get(destFile);
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                Path src = Paths.get(uri);
                if (!Files.isRegularFile(src)) {
                    return new DownloadStatus(FAILED, null);
                }
                long modified = Files.getLastModifiedTime(src).toMillis();
                if (ifModifiedSince != null && modified / 1000 <= parseHttpDate(ifModifiedSince) / 1000) {
                    return new DownloadStatus(NOT_MODIFIED, httpDate(modified));
                }
                copy(Files.newInputStream(src), dest);
                return new DownloadStatus(SUCCESS, httpDate(modified));
            }
            if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && isLoopback(uri.getHost())) {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) {
                    headers.stringPropertyNames().forEach(h -> con.setRequestProperty(h, headers.getProperty(h)));
                }
                int code = con.getResponseCode();
                String modified = con.getHeaderField("Last-Modified");
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return new DownloadStatus(NOT_MODIFIED, modified);
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    return new DownloadStatus(FAILED, null);
                }
                copy(con.getInputStream(), dest);
                return new DownloadStatus(SUCCESS, modified);
            }
            LOGGER.log(Level.WARNING, "Refused download from {0}: only file: and loopback URLs", url);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Download failed: " + url, e);
        }
        return new DownloadStatus(FAILED, null);
    }

    private static void copy(InputStream in, Path dest) throws Exception {
        try (InputStream source = in) {
            if (dest.getParent() != null) {
                Files.createDirectories(dest.getParent());
            }
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Decided from the name alone (no name lookup): localhost, 127.x.x.x or ::1. */
    private static boolean isLoopback(String host) {
        return host != null && ("localhost".equalsIgnoreCase(host) || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1"));
    }

    private static String httpDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    private static long parseHttpDate(String text) {
        return ZonedDateTime.parse(text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
}
