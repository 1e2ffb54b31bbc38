/*
 * Stand-in for the host's SecurityUtil: the request URI (with the context path) with repeated
 * slashes collapsed and "." / ".." segments resolved.
 */
package com.me.devicemanagement.framework.server.util;

import javax.servlet.http.HttpServletRequest;
import java.net.URI;

public final class SecurityUtil {

    private SecurityUtil() {
    }

    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI().replaceAll("/{2,}", "/");
        try {
            return URI.create(uri).normalize().getRawPath();
        } catch (IllegalArgumentException e) {
            return uri;
        }
    }
}
