package com.me.intelligence.core.api.v1.controller;

import com.me.intelligence.core.api.v1.service.IntelligenceAddonService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/enable")
public class IntelligenceModuleEnableController {

    IntelligenceAddonService intelligenceAddonService = new IntelligenceAddonService();

    /**
     * Need this API for update Endpoint Intelligence Add ON status.
     *
     * @param enableStatusData
     * @return EI Add ON status.
     */
    @POST
    @Produces("application/enableModuleStatus.v1+json")
    @Consumes("application/enableModule.v1+json")
    @RolesAllowed({"Common_Write"})
    public Map enableIntelligenceModule(Map enableStatusData) throws Exception {
        // The service fills or replaces this map, and its return value is the response body.
        HashMap responseMap = new HashMap();
        return intelligenceAddonService.updateIntelligenceModuleStatus(responseMap, enableStatusData);
    }

    /*
     * Need this API for getting current Endpoint Intelligence Add ON status.
     *
     * @return EI Add ON status.
     */
    @GET
    @Produces("application/enableModuleStatus.v1+json")
    @RolesAllowed({"Common_Write", "EndpointIntelligence_Read"})
    public Map currentIntelligenceModuleStatus() throws Exception {
        HashMap responseMap = new HashMap();
        return intelligenceAddonService.currentIntelligenceModuleStatus(responseMap);
    }

}
