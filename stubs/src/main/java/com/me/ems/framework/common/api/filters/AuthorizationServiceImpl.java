/*
 * Stand-in for the host's REST authorization checks, used by RestAuthorizationFilter and
 * EIRestAuthorizationFilter. A method's annotation wins over its class's. @RolesAllowed: one of the
 * roles; @AllRolesMatched: every role of one group; @CustomerSegmented: the X-Customer header names a
 * customer the user is mapped to (LoginUserCustomerMapping); @ProductMatched: the product code
 * (setting host.product.code, default DCEE) is listed. A failed check gives the APIException to answer.
 */
package com.me.ems.framework.common.api.filters;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.eafw.annotations.AllRolesMatched;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public final class AuthorizationServiceImpl {
    private AuthorizationServiceImpl() {
    }

    /** The host's checks: roles, customer, product. */
    public static APIException checkHostRules(ContainerRequestContext request, ResourceInfo info) {
        SecurityContext user = request.getSecurityContext();
        RolesAllowed roles = annotation(info, RolesAllowed.class);
        if (roles != null && Arrays.stream(roles.value()).noneMatch(user::isUserInRole)) {
            return forbidden();
        }
        ProductMatched product = annotation(info, ProductMatched.class);
        if (product != null && !Arrays.asList(product.value()).contains(System.getProperty("host.product.code", "DCEE"))) {
            return forbidden();
        }
        if (annotation(info, CustomerSegmented.class) != null) {
            String customer = request.getHeaderString("X-Customer");
            if (customer == null || customer.isEmpty()) {
                return new APIException(Response.Status.BAD_REQUEST, "GENERIC0004", "dc.rest.api_header_missing", new String[] {"X-Customer"});
            }
            Long userId = ((User) user.getUserPrincipal()).getUserID();
            if (!customer.matches("\\d{1,18}") || ((Number) HostJdbc.value("SELECT COUNT(*) FROM LoginUserCustomerMapping WHERE DC_USER_ID = ? AND CUSTOMER_ID = ?",
                    userId, Long.valueOf(customer))).intValue() == 0) {
                return forbidden();
            }
        }
        return null;
    }

    /** The plug-in's check: @AllRolesMatched. */
    public static APIException checkAllRolesMatched(ContainerRequestContext request, ResourceInfo info) {
        AllRolesMatched groups = annotation(info, AllRolesMatched.class);
        SecurityContext user = request.getSecurityContext();
        if (groups != null && Arrays.stream(groups.value()).noneMatch(g -> Arrays.stream(g.value()).allMatch(user::isUserInRole))) {
            return forbidden();
        }
        return null;
    }

    private static APIException forbidden() {
        return new APIException(Response.Status.FORBIDDEN, "USER0003", "ems.rest.authorization.forbidden");
    }

    private static <A extends Annotation> A annotation(ResourceInfo info, Class<A> type) {
        A onMethod = info.getResourceMethod() == null ? null : info.getResourceMethod().getAnnotation(type);
        return onMethod != null || info.getResourceClass() == null ? onMethod : info.getResourceClass().getAnnotation(type);
    }
}
