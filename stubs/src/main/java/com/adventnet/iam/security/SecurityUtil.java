/*
 * Stand-in for the host's request-security helper: the request's context path.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    public static String getContextPath(HttpServletRequest request) {
        return request.getContextPath();
    }
}
