/*
 * Serves per-device Intelligence data for a resource ID taken from the URL path. Both endpoints
 * first check the X-Customer header through EIAPIUtil, then ask IntelligenceDeviceService for the
 * data, and pass any exception to handleException. If that call returns normally, the reply is
 * still a 200 carrying the empty container created at the start, because the service result was
 * never assigned.
 */
package com.me.intelligence.core.api.v1.controller;

import com.me.eafw.annotations.AllRolesMatched;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.api.v1.service.IntelligenceDeviceService;
import com.me.intelligence.core.utils.EIAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/devices")
public class IntelligenceDeviceController {

    IntelligenceDeviceService intelligenceDeviceService = new IntelligenceDeviceService();
    EIAPIUtil eiCommonUtil = new EIAPIUtil();

    /**
     * Injected from the X-Customer request header; both endpoints validate it before any service
     * call.
     */
    @HeaderParam("X-Customer")
    private String customerIdStr;

    @Context
    private SecurityContext securityContext;

    /**
     * Need this API for Device information in Insight Affected Devices page.
     *
     * @param resourceId
     * @return device information.
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/{resourceId}")
    @Produces("application/deviceMeta.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Response getDeviceMeta(@PathParam("resourceId") Long resourceId) throws APIException {

        HashMap responseMap = new HashMap();
        try {
             // The validated customer ID is not kept here, but the call still comes first, so any
             // exception it throws skips the device lookup.
             eiCommonUtil.validateCustomer(customerIdStr);
             // The service receives the empty map and returns the map to send.
             responseMap = intelligenceDeviceService.getDeviceMeta(responseMap, resourceId);
         } catch (Exception exception) {
             eiCommonUtil.handleException(exception);
         }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    /*
     * Need this api for getting indicator information in Device Intelligence details page.
     * @param resourceId
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/{resourceId}/indicators")
    @Produces("application/deviceIndicators.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Response getDeviceIndicatorsInfo(@PathParam("resourceId") Long resourceId) throws APIException {
        List responseList = new ArrayList();
        try {
            // Unlike the metadata endpoint, the indicator lookup is scoped by the customer ID that
            // validation returns.
            Long customerId = eiCommonUtil.validateCustomer(customerIdStr);
            responseList = intelligenceDeviceService.getDeviceIndicators(resourceId, customerId);
        } catch (Exception exception) {
            eiCommonUtil.handleException(exception);

        }
        return Response.status(Response.Status.OK).entity(responseList).build();
    }
}
