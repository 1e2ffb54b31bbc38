/*
 * Serves the /settings endpoints, which read baseline scores and the rules of a rule set, and a
 * PUT that saves rule parameters and other settings for a customer. The reads create a fresh
 * HashMap, call IntelligenceSettingService and reply with 200, passing exceptions to
 * EIAPIUtil.handleException. The PUT also collects the caller's details from the SecurityContext
 * and writes a security one-line log entry whether the update succeeds or fails.
 */
package com.me.intelligence.core.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.eafw.annotations.AllRolesMatched;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.api.v1.service.IntelligenceSettingService;
import com.me.intelligence.core.utils.EIAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.json.simple.JSONObject;

@Path("/settings")
public class IntelligenceSettingController {

    IntelligenceSettingService settingService = new IntelligenceSettingService();
    EIAPIUtil eiCommonUtil = new EIAPIUtil();

    @HeaderParam("X-Customer")
    private String customerIdStr;

    @Context
    private SecurityContext securityContext;

    /*
     * Need this API for rendering baseline related info in settings page.
     *
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/baseline")
    @Produces("application/baselineScore.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Response getBaselineScore() throws APIException {
        HashMap responseMap = new HashMap();
        try {
            // The service is given the empty map and returns the map to send; on failure the empty
            // map is sent.
            responseMap = settingService.getBaselineScore(responseMap);
        } catch(Exception exception) {
            eiCommonUtil.handleException(exception);
        }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    /*
     * Need this API for rendering all the Rules in the Settings page.
     *
     * @param rulesetID = CGID
     * @return List of map which contains Rules
     * @throws APIException
     */
    @GET
    @CustomerSegmented
    @Path("/rules/{rulesetID}")
    @Produces("application/rules.v1+json")
    @AllRolesMatched(@RolesAllowed({"EndpointIntelligence_Read", "All_Managed_Computer"}))
    public Response getRulesForCG(@PathParam("rulesetID") Long ruleSetId) throws APIException {
        HashMap responseMap = new HashMap();
        try {
            Long customerId = eiCommonUtil.validateCustomer(customerIdStr);
            // The service's return value is ignored, so the reply holds only what the service puts
            // into responseMap.
            settingService.getRulesForRuleSet(responseMap, ruleSetId, customerId);
        } catch (Exception exception) {
            eiCommonUtil.handleException(exception);
        }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }

    /*
     * Need to this API for updating the EpmEco modified list, ruleParams, General Settings and Excluded Devices.
     * @param ruleParamsMap
     * @throws Exception
     */
    @PUT
    @CustomerSegmented
    @Path("")
    @Consumes("application/intelligenceSettings.v1+json")
    @Produces("application/intelligenceSettingsUpdateStatus.v1+json")
    @AllRolesMatched({@RolesAllowed({"EndpointIntelligence_Write", "All_Managed_Computer"}), @RolesAllowed({"EndpointIntelligence_Admin", "All_Managed_Computer"})})
    public Response modifyRulesForCG(Map ruleParamsMap) throws Exception {
        HashMap responseMap = new HashMap();
        JSONObject logData = new JSONObject();
        try {
            Long customerId = eiCommonUtil.validateCustomer(customerIdStr);
            // Log fields are added one by one, so the entry written in finally shows how far the
            // request got; if customer validation throws, only REMARKS is present.
            logData.put("CUSTOMER_ID", customerId);
            logData.put("ruleParamsJson", ruleParamsMap);
            Map loggedUserMap = new HashMap();
            // setUserDetails fills this empty map from the security context before it goes to the
            // service.
            eiCommonUtil.setUserDetails(securityContext, loggedUserMap);

            settingService.updateSettingsForCustomer(ruleParamsMap, loggedUserMap, customerId);
            // Set only after the update returns, so when handleException absorbs a failure the
            // body is an empty map.
            responseMap.put("status", "success");
            logData.put("REMARKS", "Successfully updated intelligence settings");
        } catch (Exception exception) {
            logData.put("REMARKS", "Failed to update intelligence settings");
            eiCommonUtil.handleException(exception);
        } finally {
            // Runs on success and on failure, always at INFO level, and before any exception
            // thrown by handleException leaves the method.
            SecurityOneLineLogger.log("Endpoint_Intelligence", "MODIFY_RULES", logData, Level.INFO);
        }
        return Response.status(Response.Status.OK).entity(responseMap).build();
    }
}
