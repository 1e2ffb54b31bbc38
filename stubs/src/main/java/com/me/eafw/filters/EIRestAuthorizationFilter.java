/*
 * Stand-in for the host's authorization filter for the plug-in's REST API: @AllRolesMatched of the
 * matched resource method (the user holds every role of at least one group), after RestAuthorizationFilter.
 */
package com.me.eafw.filters;

import com.me.ems.framework.common.api.filters.AuthorizationServiceImpl;
import com.me.ems.framework.common.api.filters.Priorities;
import com.me.ems.framework.common.api.filters.ResponseServiceImpl;
import com.me.ems.framework.common.api.utils.APIException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

@Priority(Priorities.EI_AUTHORIZATION)
public class EIRestAuthorizationFilter implements ContainerRequestFilter {
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        APIException denied = AuthorizationServiceImpl.checkAllRolesMatched(requestContext, resourceInfo);
        if (denied != null) {
            requestContext.abortWith(ResponseServiceImpl.errorResponse(denied));
        }
    }
}
