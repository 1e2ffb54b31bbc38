/*
 * Stand-in for the host's REST exception mapper: an APIException becomes its status with its JSON
 * error; a JAX-RS WebApplicationException keeps its own response; anything else is logged and
 * answered 500 with the generic internal error.
 */
package com.me.ems.framework.common.api.filters;

import com.me.ems.framework.common.api.utils.APIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class RestExceptionMapper implements ExceptionMapper<Exception> {
    private static final Logger LOGGER = Logger.getLogger(RestExceptionMapper.class.getName());

    @Override
    public Response toResponse(Exception exception) {
        if (exception instanceof WebApplicationException) {
            return ((WebApplicationException) exception).getResponse();
        }
        if (exception instanceof APIException) {
            LOGGER.log(Level.INFO, "REST call ended with the API error {0}", ((APIException) exception).toJSONObject());
            return ResponseServiceImpl.errorResponse((APIException) exception);
        }
        LOGGER.log(Level.SEVERE, "REST call failed", exception);
        return ResponseServiceImpl.errorResponse(new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error"));
    }
}
