/*
 * Stand-in for the host's REST response helper: the error response of an APIException (its status,
 * its toJSONObject() as a JSON body), used by the REST filters, the exception mapper and the sign-in.
 */
package com.me.ems.framework.common.api.filters;

import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public final class ResponseServiceImpl {
    private ResponseServiceImpl() {
    }

    public static Response errorResponse(APIException exception) {
        return Response.status(exception.getStatus()).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(exception.toJSONObject().toString()).build();
    }
}
