/*
 * Stand-in for the host's lite-filter REST controller: GET /filters/{filterName} answers the values of
 * the filter from the LiteFilterFetchValue registered under "litefilter.<filterName>" (called with the
 * signed-in User and the query parameters); 404 when none is registered or it gives none.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.onpremise.start.HostRegistry;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

@Path("/filters")
public class LiteFilterController {
    @Context
    private SecurityContext securityContext;

    @Context
    private UriInfo uriInfo;

    @GET
    @Path("/{filterName}")
    @Produces(MediaType.APPLICATION_JSON)
    public LiteFilter getFilterValues(@PathParam("filterName") String filterName) throws APIException {
        LiteFilterFetchValue source = (LiteFilterFetchValue) HostRegistry.instance("litefilter." + filterName);
        LiteFilter filter = source == null ? null
                : source.fetchValuesForFilter(filterName, (User) securityContext.getUserPrincipal(), uriInfo.getQueryParameters());
        if (filter == null) {
            throw new APIException(Response.Status.NOT_FOUND, "RESOURCE0001", "ems.rest.api_resource_not_found");
        }
        return filter;
    }
}
