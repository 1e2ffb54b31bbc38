/*
 * Stand-in for the host's REST authentication: the host's sign-in filter has put the signed-in User
 * on the request; without one the call is answered 401.
 */
package com.me.ems.framework.common.api.filters;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;

@Priority(Priorities.AUTHENTICATION)
public class RestAuthenticationFilter implements ContainerRequestFilter {
    @Override
    public void filter(ContainerRequestContext requestContext) {
        if (!(requestContext.getSecurityContext().getUserPrincipal() instanceof User)) {
            requestContext.abortWith(ResponseServiceImpl.errorResponse(
                    new APIException(Response.Status.UNAUTHORIZED, "USER0002", "ems.rest.authentication.unauthorized")));
        }
    }
}
