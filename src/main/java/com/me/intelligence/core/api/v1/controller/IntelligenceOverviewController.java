/*
 * Serves the /overview endpoints behind the Intelligence overview page: device experience scores,
 * overall experience with troubleshoot options, the score range for the graph, and intro-page
 * insights. Each method passes its optional branchOffice and cgFilter query strings, null when
 * absent, to one IntelligenceOverviewService and returns the result untouched. No try/catch is
 * used here, so service exceptions leave the method directly rather than passing through
 * EIAPIUtil.
 */
package com.me.intelligence.core.api.v1.controller;

import com.me.eafw.annotations.AllRolesMatched;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.intelligence.core.api.v1.service.IntelligenceOverviewService;

import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("/overview")
public class IntelligenceOverviewController {

    /**
     * Created once per controller instance and shared by all four endpoints.
     */
    private IntelligenceOverviewService endpointIntelligenceService = new IntelligenceOverviewService();

    @Context
    private SecurityContext securityContext;

    /**
     * Need this api for endpoint intelligence scoring.
     *
     * @return Map
     * @throws Exception
     */
    @GET
    @CustomerSegmented
    @Path("/deviceExperience")
    @Produces("application/deviceExperience.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read","All_Managed_Computer"}))
    public Map deviceExperience(@QueryParam("branchOffice")String remoteOfficeId,@QueryParam("cgFilter")String customGroupId) throws Exception {
        // The remote office goes first and the custom group second, in the order the service takes
        // them.
        return endpointIntelligenceService.deviceExperience(remoteOfficeId,customGroupId);
    }

    /**
     * Need this api for showing troubleshoot option in overview page.
     *
     * @param remoteOfficeId
     * @param customGroupId
     * @return List
     * @throws Exception
     */
    @GET
    @CustomerSegmented
    @Path("/overallExperience")
    @Produces("application/overallExperience.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read","All_Managed_Computer"}))
    public List overAllExperience(@QueryParam("branchOffice")String remoteOfficeId,@QueryParam("cgFilter")String customGroupId) throws Exception {
        return endpointIntelligenceService.overAllExperience(remoteOfficeId,customGroupId);
    }

    /**
     * Need this api for showing graph range in overview page.
     */
    @GET
    @CustomerSegmented
    @Path("/experienceScoreRange")
    @Produces("application/experienceScoreRange.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read","All_Managed_Computer"}))
    public Map experienceScoreRange(@QueryParam("branchOffice")String remoteOfficeId,@QueryParam("cgFilter")String customGroupId,@QueryParam("duration")Integer duration) throws Exception {
        // duration is a boxed Integer, so an omitted parameter reaches the service as null, not 0,
        // unlike the int duration of the insight trend endpoint.
        return endpointIntelligenceService.experienceScoreRange(remoteOfficeId,customGroupId,duration);
    }

    /**
     * Need this api for showing insights in intro page
     */

    @GET
    @CustomerSegmented
    @Path("/overViewInsight")
    @Produces("application/overViewInsights.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read","All_Managed_Computer"}))
    public List insight(@QueryParam("branchOffice")String remoteOfficeId,@QueryParam("cgFilter")String customGroupId) throws Exception {
        return endpointIntelligenceService.overViewInsight(remoteOfficeId,customGroupId);
    }
}
