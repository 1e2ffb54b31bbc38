/*
 * Serves the /common endpoints that read Intelligence metadata, processing times, the left-pane
 * tabs, the view list and scope-change info. They also update the overview intro flag and start
 * score or insight generation. Several endpoints read the caller from the injected
 * SecurityContext, cast its principal to User and pass the user or its ID to
 * IntelligenceCommonService. Rule details, the view list and generation go straight to static
 * EICommonUtil calls. No exception is caught here: each endpoint returns the service result as is
 * or lets the exception leave the method.
 */
package com.me.intelligence.core.api.v1.controller;

import com.me.eafw.annotations.AllRolesMatched;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.intelligence.core.api.v1.service.IntelligenceCommonService;
import com.me.intelligence.core.utils.EICommonUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

@Path("/common")
public class IntelligenceCommonController {

    /**
     * Created with each controller instance and shared by every endpoint of that instance.
     */
    private IntelligenceCommonService commonService = new IntelligenceCommonService();

    /**
     * Filled by the JAX-RS runtime; its principal is cast to User, so the endpoints that read it
     * expect that principal type.
     */
    @Context
    private SecurityContext securityContext;

    /*
     * Need this api for getting Intelligence metadata.
     *
     * @return IntelligenceMeta.
     */
    @GET
    @Path("/meta")
    @Produces("application/intelligenceMeta.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Map getIntelligenceMeta() throws Exception {
            User user = ((User) this.securityContext.getUserPrincipal());
            // The caller's user ID scopes the metadata to that user.
            Long userId = user.getUserID();
            return commonService.getIntelligenceMeta(userId);
    }

    /*
     * Need this api for getting next data processing time.
     *
     * @return nextDataProcessTime.
     */
    @GET
    @Path("/nextDataProcessTime")
    @Produces("application/nextDataProcessTime.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Map getNextDataProcessTime() throws Exception {
            User user = ((User) this.securityContext.getUserPrincipal());
            return commonService.getNextDataProcessTime();
    }

    /*
     * Need this api for dynamic rendering of intelligence left pane based on different condition satisfaction.
     *
     * @return List of map which contains left pane tabs required for rendering.
     */
    @GET
    @Path("/left-pane")
    @Produces("application/intelligenceLeftPaneComponents.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public List getIntelligenceLeftPaneComponents() throws Exception {
            User user = ((User) this.securityContext.getUserPrincipal());
            return commonService.getIntelligenceLeftPaneComponents(user);
    }

    /*
     * Need this api for changing the intro view status in Endpoint Intelligence Overview Page.
     *
     * @param statusMap.
     */
    @POST
    @Path("/updateOverviewIntroStatus")
    @Consumes("application/updateOverviewIntroViewStatus.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public void updateOverviewIntroViewStatus(final Map statusMap) throws Exception {
            User user = ((User) this.securityContext.getUserPrincipal());
            // When there is no principal, the service is still called, with a null user ID.
            Long userId = (user != null) ? user.getUserID() : null;
            // parseBoolean gives true only for the text "true" in any letter case; a missing
            // "status" key yields null and so false, and values such as "yes" or "1" also give
            // false.
            Boolean status = Boolean.parseBoolean(((String) statusMap.get("status")));
            commonService.updateOverviewIntroViewStatus(status, userId);
    }

    /*
     * Need this api for getting Intelligence last updated time.
     *
     * @return lastUpdatedTime.
     */
    @GET
    @Path("/lastUpdatedTime")
    @Produces("application/lastUpdatedTime.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Map getLastUpdatedTime() throws Exception {
            return commonService.getLastUpdatedTime();
    }

    /**
     * Requires the Admin role rather than Read; the rule template name comes straight from the
     * query string and is null when omitted.
     */
    @GET
    @Path("/getRuleDetails")
    @Produces("application/getRuleDetails.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Admin", "All_Managed_Computer"}))
    public String getRuleDetails(@QueryParam("ruleTemplateName") String ruleTemplateName) {
        return EICommonUtil.getRuleDetails(ruleTemplateName);
    }

    @GET
    @Path("/getViewList")
    @Produces("application/getViewList.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public List getViewList() {
        return EICommonUtil.getViewList();
    }

    /**
     * A POST that starts generation; actionToPerform is passed through unchanged and is null when
     * the query parameter is absent, so EICommonUtil alone decides between score and insight.
     */
    @POST
    @Path("/generateScoreOrInsight")
    @Produces("application/generateScoreOrInsight.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Admin", "All_Managed_Computer"}))
    public Map generateScoreOrInsight(@QueryParam("actionToPerform") Long actionToPerform) {
        return EICommonUtil.generateScoreAndInsight(actionToPerform);
    }

    /**
     * Needs no user details; the scope-change info comes from the service alone.
     */
    @GET
    @Path("/viewScopeModifiedInfo")
    @Produces("application/getViewScopeModifiedInfo.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Map showViewScopeModifiedInfo() {
        return commonService.viewScopeModifiedInfo();
    }
}
