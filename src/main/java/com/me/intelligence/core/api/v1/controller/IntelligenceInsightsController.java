/*
 * Serves the /insights endpoints: indicator device counts, and for one insight a summary, meta
 * statistics, recommendations, troubleshooting groups and an event trend. The summary, meta,
 * troubleshoot and trend calls take optional branchOffice and cgFilter query strings, which are
 * null when absent. The count, summary, meta and recommendation calls share one
 * IntelligenceInsightsService. Troubleshoot and trend build a new IntelligenceTroubleshootService
 * bound to the insight ID on each request. Every endpoint wraps its call in try/catch and passes
 * exceptions to EIAPIUtil.handleException; if that returns normally, the caller gets an empty
 * result.
 */
package com.me.intelligence.core.api.v1.controller;

import com.me.eafw.annotations.AllRolesMatched;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.api.v1.service.IntelligenceInsightsService;
import com.me.intelligence.core.api.v1.service.IntelligenceTroubleshootService;
import com.me.intelligence.core.troubleshoot.TroubleshootingGroupBean;
import com.me.intelligence.core.utils.EIAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/insights")
public class IntelligenceInsightsController
{
    IntelligenceInsightsService intelligenceInsightsService = new IntelligenceInsightsService();
    EIAPIUtil eiCommonUtil = new EIAPIUtil();

    @HeaderParam("X-Customer")
    private String customerIdStr;

    @Context
    private SecurityContext securityContext;

    /*
     * Need this API for rendering affected devices count in insights page.
     *
     * @return Insights Indicators with enabled status and affected devices count.
     */

    @GET
    @CustomerSegmented
    @Path("/indicatorDeviceCount")
    @Produces("application/indicatorsDeviceCount.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Response getIndicatorDeviceCount() throws APIException {
        // The service receives this list and returns the list to send; on failure the empty list
        // stays in place.
        List responseList = new ArrayList();
        try {
            responseList = intelligenceInsightsService.getIndicatorDeviceCount(responseList);
        }
        catch (Exception exception) {
            eiCommonUtil.handleException(exception);
        }
        return Response.status(Response.Status.OK).entity(responseList).build();
    }

    /*
     * Need this API for rendering insights page summary.
     * @param insightId
     * @param remoteOfficeId
     * @param customGroupId
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/{insightId}/insightSummary")
    @Produces("application/insightSummaryJson.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Response getInsightSummary(@PathParam("insightId") Long insightId, @QueryParam("branchOffice") String remoteOfficeId, @QueryParam("cgFilter") String customGroupId) throws APIException {
        Map responseMap = new HashMap();
        try {
            // Both filters are passed on exactly as received, with no parsing at this layer.
            responseMap = intelligenceInsightsService.getInsightSummary(responseMap, insightId, remoteOfficeId, customGroupId);
        } catch (Exception exception) {
            eiCommonUtil.handleException(exception);
        }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    /*
     * Need this API for rendering insight meta information(Affected Device count, Trend and other statistics).
     * @param insightId
     * @param remoteOfficeId
     * @param cgFilter
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/{insightId}/insightsMeta")
    @Produces("application/insightsMeta.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Response getInsightsMeta(@PathParam("insightId") Long insightId, @QueryParam("branchOffice") String remoteOfficeId, @QueryParam("cgFilter") String cgFilter) throws APIException {
        Map responseMap = new HashMap();
        try {
            responseMap = intelligenceInsightsService.getInsightsMeta(responseMap, insightId, remoteOfficeId, cgFilter);
        } catch (Exception exception) {
            eiCommonUtil.handleException(exception);
        }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }
    @GET
    @CustomerSegmented
    @Path("/{insightId}/insightRecommendation")
    @Produces("application/insightsRecommendation.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Response getInsightRecommendation(@PathParam("insightId") Long insightId) throws APIException {
        Map responseMap = new HashMap();
        try {
             // Takes only the insight ID; no branch or custom-group filter applies to
             // recommendations.
             responseMap = intelligenceInsightsService.getInsightRecommendation(responseMap, insightId);
         } catch(Exception exception) {
             eiCommonUtil.handleException(exception);
         }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    @GET
    @CustomerSegmented
    @Path("/{insightId}/troubleshoot")
    @Produces("application/insightTroubleshootJson.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public List<TroubleshootingGroupBean> getInsightTroubleshoot(@PathParam("insightId") Long insightId, @QueryParam("branchOffice") String remoteOfficeId, @QueryParam("cgFilter") String customGroupId) throws APIException {
        // Returned as a plain list rather than a Response, so the framework sets the status; the
        // empty list is sent if handleException returns.
        List<TroubleshootingGroupBean> responseList = new ArrayList<>();
        try {
            // A fresh service per request keeps the insight ID bound to this call only.
            responseList = new IntelligenceTroubleshootService(insightId).fetchTroubleshootInformation(remoteOfficeId, customGroupId);
        } catch(Exception exception) {
            eiCommonUtil.handleException(exception);
        }
        return responseList;
    }

    @GET
    @CustomerSegmented
    @Path("/{insightId}/trend")
    @Produces("application/insightTroubleshootJson.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Map<Long,Integer> getInsightGraph(@PathParam("insightId") Long insightId , @QueryParam("duration") int days, @QueryParam("branchOffice") String remoteOfficeId, @QueryParam("cgFilter") String customGroupId) throws APIException {
        try {
            // duration is a primitive int, so an omitted parameter arrives as 0 rather than null,
            // and that 0 reaches fetchEventTrend unchanged.
            return new IntelligenceTroubleshootService(insightId).fetchEventTrend(days, remoteOfficeId, customGroupId);
        } catch (Exception exception) {
            eiCommonUtil.handleException(exception);
        }
        // Reached only when handleException returns instead of throwing.
        return new HashMap<Long, Integer>();
    }
}
