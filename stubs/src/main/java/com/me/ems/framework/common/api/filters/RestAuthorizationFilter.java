/*
 * Stand-in for the host's REST authorization filter: @RolesAllowed, @CustomerSegmented and
 * @ProductMatched of the matched resource method (checks in AuthorizationServiceImpl).
 */
package com.me.ems.framework.common.api.filters;

import com.me.ems.framework.common.api.utils.APIException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

@Priority(Priorities.AUTHORIZATION)
public class RestAuthorizationFilter implements ContainerRequestFilter {
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        APIException denied = AuthorizationServiceImpl.checkHostRules(requestContext, resourceInfo);
        if (denied != null) {
            requestContext.abortWith(ResponseServiceImpl.errorResponse(denied));
        }
    }
}
