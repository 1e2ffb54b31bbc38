package com.me.intelligence.core.api.v1.controller;

import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;

/** Calls to the plug-in's REST API as a signed-in user of customer 1. */
final class Api {

    static final String BASE = "/intelligence/api";

    private Api() {
    }

    /** method BASE+path as user with X-Customer 1, Accept accept and (body not null) Content-Type contentType. */
    static HttpResponse<String> call(String user, String method, String path, String accept, String body, String contentType) {
        return body == null ? TestHost.call(method, BASE + path, null, "X-User", user, "X-Customer", TestHost.CUSTOMER, "Accept", accept)
                : TestHost.call(method, BASE + path, body, "X-User", user, "X-Customer", TestHost.CUSTOMER, "Accept", accept, "Content-Type", contentType);
    }

    static HttpResponse<String> get(String path, String accept) {
        return call(TestHost.ADMIN, "GET", path, accept, null, null);
    }

}
