/*
 * Serves REST endpoints under /extension for installing an extension by id and version, listing
 * extensions from a posted filter map, and reading one extension's details. Each call goes to one
 * ExtensionsService instance. An errorCode of EAEX003 in the returned JSON maps to HTTP 404, and
 * anything else returns 200 with the JSON as the body. Only install writes an audit line through
 * SecurityOneLineLogger, from a finally block, so the attempt is logged whether it succeeds or
 * fails.
 */
package com.me.intelligence.core.api.v1.controller;

import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.eafw.annotations.AllRolesMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.api.v1.service.ExtensionsService;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Controller class for extensions api related methods,
 * method for installing existing extensions and
 * getting extension details.
 */
@Path("/extension")
public class ExtensionsController {

    private static final Logger LOGGER = Logger.getLogger(ExtensionsController.class.getName());

    /**
     * One service instance per controller instance, shared by all three endpoints.
     */
    private final ExtensionsService eiExtensionsService =new ExtensionsService();

    /**
     * Install extension.
     * @param extensionsID
     * @param extensionsVersion
     * @param addAsNew
     * @return install result
     */

    @POST
    @Path("/install")
    @Produces({"application/ExtensionInstall.v1+json"})
    @AllRolesMatched({@RolesAllowed({"UEMSWorkflow_Admin", "Sensor_Admin", "UEMSWorkflow_Write", "Sensor_Write", "All_Managed_Computer"})})
    public Response installExtensions(@QueryParam("extensionsID") String extensionsID, @QueryParam("extensionsVersion") Long extensionsVersion, @QueryParam("addAsNew") Boolean addAsNew) throws APIException {
        // Collects audit entries as the install proceeds; whatever has been added by the time
        // finally runs is what gets logged.
        JSONObject logData = new JSONObject();
        try {
            // A null extensionsVersion makes toString throw here, which the catch below turns into
            // a 500 with GENERIC0005.
            logData.put("Install extensions id and version",extensionsID+"__"+extensionsVersion.toString());
            JSONObject jsonObject = this.eiExtensionsService.installExtensions(extensionsID, extensionsVersion, addAsNew);
            // Only EAEX003 becomes 404; other error codes still reach the 200 branch. A null
            // result falls to the else branch, where toString throws and the catch answers 500.
            if (jsonObject != null && jsonObject.has("errorCode") && jsonObject.get("errorCode").equals("EAEX003")) {
                logData.put("Extension not found", extensionsID);
                return Response.status(Response.Status.NOT_FOUND).entity(jsonObject.toString()).type("application/json").build();
            }
            else {
                logData.put("Extension installed successfully", extensionsID);
                return Response.status(Response.Status.OK).entity(jsonObject.toString()).type("application/json").build();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in installExtensions", e);
            logData.put("Extension on extension install", extensionsID);
            // An APIException from the service keeps its message but is rethrown as a 500; any
            // other exception gets the generic message key.
            if(e instanceof APIException){
                throw new APIException(Response.Status.INTERNAL_SERVER_ERROR,"GENERIC0005",e.getMessage());
            }
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR,"GENERIC0005", "ems.rest.api.internal_error");
        }
        finally {
            SecurityOneLineLogger.log("Endpoint_Intelligence", "EXTENSION_INSTALL",logData.toString(),Level.INFO);
        }
    }

    /**
     * Get Extensions data.
     * @param data
     * @return extensions data
     */

    @POST
    @Path("/getExtension")
    @Consumes("application/GetExtension.v1+json")
    @Produces({"application/ExtensionData.v1+json"})
    @AllRolesMatched({@RolesAllowed({"UEMSWorkflow_Read", "Sensor_Read", "All_Managed_Computer"})})
    public Response getExtensionsData(Map data)
    {
        // No error mapping here: whatever the service returns is sent as 200, and a null result
        // would throw from toString.
        JSONObject jsonObject = this.eiExtensionsService.getExtensions(data);
        return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
    }

    /**
     * Get Extension details for a particular extension.
     * @param extensionsID
     * @param extensionsVersion
     * @return extension details
     */
    @GET
    @Path("/getExtensionDetails")
    @Produces({"application/ExtensionDetail.v1+json"})
    @AllRolesMatched({@RolesAllowed({"UEMSWorkflow_Read", "Sensor_Read", "All_Managed_Computer"})})
    public Response getExtensionDetails(@QueryParam("extensionsID")String extensionsID,@QueryParam("extensionsVersion")Long extensionsVersion) {
        JSONObject jsonObject = this.eiExtensionsService.getExtensionsDetails(extensionsID,extensionsVersion);
        // Uses the same EAEX003-to-404 mapping as install, but without a catch, so service
        // exceptions propagate to the JAX-RS runtime.
        if (jsonObject != null && jsonObject.has("errorCode") && jsonObject.get("errorCode").equals("EAEX003")) {
            return Response.status(Response.Status.NOT_FOUND).entity(jsonObject.toString()).build();
        }
        else{
            return Response.status(Response.Status.OK).entity(jsonObject.toString()).build();
        }
    }
}
