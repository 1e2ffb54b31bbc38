package com.me.intelligence;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StandInServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.commons.io.FileUtils;

/**
 * Starts the program once per test JVM exactly as the start does (a free port, an in-memory database,
 * a fresh server home under target/) and calls it over HTTP. Use it before any plug-in class loads.
 */
public final class TestHost {

    public static final String ADMIN = "admin";
    public static final String CUSTOMER = "1";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static URI base;

    private TestHost() {
    }

    /** The root URI of the running program; the first call starts it. */
    public static synchronized URI base() {
        if (base == null) {
            try {
                File home = new File("target/test-server-home");
                FileUtils.deleteDirectory(home);
                System.setProperty("server.home", home.getPath());
                System.setProperty("host.db.url", "jdbc:h2:mem:ei-test;DB_CLOSE_DELAY=-1");
                System.setProperty("host.port", "0");
                base = URI.create("http://localhost:" + StandInServer.port(StandInServer.start()));
            } catch (Exception e) {
                throw new IllegalStateException("The program did not start", e);
            }
        }
        return base;
    }

    /** Sends method path (e.g. /intelligence/api/addon) with body (null: none) and header name/value pairs. */
    public static HttpResponse<String> call(String method, String path, String body, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(base().resolve(path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(method + " " + path + " failed", e);
        }
    }

    /** As admin of customer 1; contentType (Content-Type of the body) may be null. */
    public static HttpResponse<String> asAdmin(String method, String path, String body, String contentType) {
        return contentType == null ? call(method, path, body, "X-User", ADMIN, "X-Customer", CUSTOMER)
                : call(method, path, body, "X-User", ADMIN, "X-Customer", CUSTOMER, "Content-Type", contentType);
    }

    /** Turns the module on as a test may (test code only): sets showIntelTab, then POST /intelligence/api/enable. */
    public static HttpResponse<String> enableModule() {
        base();
        SyMUtil.updateSyMParameter("showIntelTab", "true");
        return asAdmin("POST", "/intelligence/api/enable", "{\"moduleStatus\":\"1\"}", "application/enableModule.v1+json");
    }
}
