/*
 * Serves REST endpoints under /addon that read and change the Endpoint Intelligence addon status
 * and look up custom groups, resources and resource filter values. Each endpoint hands its work to
 * an IntelligenceAddonService instance and routes exceptions to EIAPIUtil.handleException. The
 * status update and the group and resource lookups first turn the X-Customer header into a
 * customer id through EIAPIUtil.validateCustomer. Only the status update writes an audit line
 * through SecurityOneLineLogger, from a finally block, so failures are recorded too.
 */
package com.me.intelligence.core.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.intelligence.core.api.v1.model.EIAddonFilterJSONDetails;
import com.me.intelligence.core.api.v1.service.IntelligenceAddonService;
import com.me.intelligence.core.utils.EIAPIUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("/addon")
public class IntelligenceAddonController {

    /**
     * Created per controller instance and shared by all endpoints, like eiapiUtil below.
     */
    IntelligenceAddonService intelligenceAddonService =new IntelligenceAddonService();

    EIAPIUtil eiapiUtil = new EIAPIUtil();

    /**
     * Raw header value injected per request; endpoints that do not call validateCustomer leave it
     * unread.
     */
    @HeaderParam("X-Customer")
    private String customerIdStr;

    /**
     * Read only by the status update, which fills the logged-user map through setUserDetails.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Returns the intelligence addon info
     */
    @GET
    @CustomerSegmented
    @Path("")
    @Produces( {"application/addonModule.v1+json"})
    @RolesAllowed({"Common_Write","EndpointIntelligence_Read"})
    public Response getAddonInfo() throws Exception {

        HashMap responseMap = new HashMap();
        try {
            // The service receives the empty map and returns the map to send. If handleException
            // returns instead of throwing, the response is still 200 with the empty map.
            responseMap = this.intelligenceAddonService.getIntelligenceAddonInfo(responseMap);
        } catch (Exception ex)  {
            eiapiUtil.handleException(ex);
        }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    /**
     * Handle for intelligence-core addon status
     * @param addonStatusData
     * @return a success message
     */
    @PUT
    @CustomerSegmented
    @Path("")
    @Consumes( {"application/addonModule.v1+json"})
    @Produces( {"application/addonModuleStatus.v1+json" })
    @RolesAllowed({"Common_Write"})
    public Response updateIntelligenceAddonStatus(Map addonStatusData) throws Exception {

        HashMap responseMap = new HashMap();
        JSONObject logData = new JSONObject();
        try {
            // If validateCustomer throws, the service is never called and REMARKS records the
            // failure.
            Long customerId = eiapiUtil.validateCustomer(customerIdStr);
            logData.put("CUSTOMER_ID", customerId);
            logData.put("addonStatusData",addonStatusData);

            Map loggedUserMap = new HashMap();
            eiapiUtil.setUserDetails(securityContext,loggedUserMap);
            // The service fills responseMap in place and its return value is not used, unlike the
            // getters, which reassign the map.
            this.intelligenceAddonService.updateIntelligenceModuleStatus(responseMap, addonStatusData);
            logData.put("REMARKS","Successfully updated intelligence addon status");
        } catch (Exception ex)  {
            // REMARKS is set before handleException so the finally block logs the failure even if
            // handleException throws.
            logData.put("REMARKS","Failed to update intelligence addon status");
            eiapiUtil.handleException(ex);
        }
        finally {
            SecurityOneLineLogger.log("Endpoint_Intelligence","UPDATE_INTELLIGENCE_MODULE_STATUS",logData, Level.INFO);
        }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    /**
     * Get the current status of the Intelligence Module.
     * @return the current status of the Intelligence Module
     * @throws Exception
     */
    @GET
    @CustomerSegmented
    @Path("/addonStatus")
    @Produces({"application/addonModuleStatus.v1+json"})
    @RolesAllowed({"Common_Write", "EndpointIntelligence_Read"})
    public Response getAddonStatus() throws Exception
    {
        HashMap responseMap = new HashMap();
        try {
            // Same pattern as getAddonInfo: an exception handled without a rethrow yields 200 with
            // the empty map.
            responseMap = this.intelligenceAddonService.currentIntelligenceModuleStatus(responseMap);
        } catch (Exception ex)  {
            eiapiUtil.handleException(ex);
        }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    @POST
    @CustomerSegmented
    @Path("/customGroups")
    @Consumes( {"application/customGroupFilters.v1+json"})
    @Produces( {"application/customGroupDetails.v1+json"})
    @RolesAllowed({"Common_Write"})
    public Response getCustomGroupsInfo(Map<String, Object> cgDetailMap, @Context ContainerRequestContext requestContext) throws Exception
    {
        LinkedHashMap responseMap = new LinkedHashMap();
        try {
            Long customerId = eiapiUtil.validateCustomer(customerIdStr);
            // Passes the posted filter map with the validated customer id; the service builds and
            // returns the ordered response map.
            responseMap = this.intelligenceAddonService.getEICGInfo(cgDetailMap, customerId);
        } catch (Exception ex) {
            eiapiUtil.handleException(ex);
        }

        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    @POST
    @CustomerSegmented
    @Path("/resources")
    @Consumes( {"application/resourceFilters.v1+json"})
    @Produces( {"application/resourceDetails.v1+json"})
    @RolesAllowed({"Common_Write"})
    public Response getResourcesInfo(Map<String, Object> computerDetailMap, @Context ContainerRequestContext requestContext) throws Exception
    {
        LinkedHashMap responseMap = new LinkedHashMap();
        try {
            Long customerId = eiapiUtil.validateCustomer(customerIdStr);
            // Same flow as the custom group lookup, applied to the resource filter map.
            responseMap = this.intelligenceAddonService.getEIResourceInfo(computerDetailMap, customerId);
        } catch (Exception ex){
            eiapiUtil.handleException(ex);
        }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    @GET
    @CustomerSegmented
    @Path("/resourceFilters")
    @Produces( {"application/resourceFiltersValues.v1+json"})
    @RolesAllowed({"Common_Write"})
    public EIAddonFilterJSONDetails selectiveResourceFilterDetails() {
        // Returns the model directly with no try block, so any service exception goes straight to
        // the JAX-RS runtime.
        return intelligenceAddonService.selectiveResourceFilterDetails();
    }
}
