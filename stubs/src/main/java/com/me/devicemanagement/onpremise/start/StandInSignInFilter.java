/*
 * Stand-in for the host's sign-in, a servlet filter in front of everything under /intelligence/*:
 * the login name comes from the request header X-User (absent: "admin", the host's first user) and
 * is loaded with its roles from the host tables; an unknown name is answered 401. For the request it
 * sets the current login id (DMUserHandler) and the X-Customer customer (CustomerInfoThreadLocal),
 * clears both after it, and makes the User the request's principal (what the REST layer reads).
 */
package com.me.devicemanagement.onpremise.start;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.ems.framework.common.api.filters.APIAuthenticationServiceImpl;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class StandInSignInFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest http = (HttpServletRequest) request;
        String name = http.getHeader("X-User") == null ? "admin" : http.getHeader("X-User");
        User user = APIAuthenticationServiceImpl.getUser(name);
        if (user == null) {
            HttpServletResponse out = (HttpServletResponse) response;
            out.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            out.setContentType("application/json");
            out.getWriter().write(new APIException("USER0002", "ems.rest.authentication.unauthorized").toJSONObject().toString());
            return;
        }
        DMUserHandler.setCurrentLoginId(user.getLoginID());
        CustomerInfoThreadLocal.setCustomerId(http.getHeader("X-Customer"));
        try {
            chain.doFilter(new HttpServletRequestWrapper(http) {
                @Override
                public Principal getUserPrincipal() {
                    return user;
                }

                @Override
                public String getRemoteUser() {
                    return name;
                }

                @Override
                public boolean isUserInRole(String role) {
                    return user.isUserInRole(role);
                }
            }, response);
        } finally {
            DMUserHandler.setCurrentLoginId(null);
            CustomerInfoThreadLocal.setCustomerId(null);
        }
    }
}
