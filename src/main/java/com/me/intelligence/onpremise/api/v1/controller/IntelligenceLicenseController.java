/*
 * Exposes a GET endpoint, limited to the DCEE product, that starts or extends the Endpoint
 * Intelligence temporary license. It reads the status flag straight from the database. When that
 * flag is true, it asks EndpointIntelligenceOPLicenseHandler to mark the license for creation, and
 * applyTemporaryLicense writes the conf file afterwards.
 */
package com.me.intelligence.onpremise.api.v1.controller;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.intelligence.onpremise.license.EndpointIntelligenceOPLicenseHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/license")
public class IntelligenceLicenseController {

    private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");


    @GET
    @Path("/tempLicenseEnable")
    @ProductMatched(value = { "DCEE" })
    @Produces({MediaType.APPLICATION_JSON})
    public void enableTemporaryLicense() throws Exception{
        try {
            String status = SyMUtil.getSyMParameterFromDB("EI_OP_TEMP_LICENSE_STATUS");
            EA_LOGGER.log(Level.INFO,"EA Temp license enable param value : {0}",status);
            // A null, missing or non-"true" value makes parseBoolean return false, so the request
            // fails with an exception that is logged and rethrown.
            if (Boolean.parseBoolean(status)) {
                EndpointIntelligenceOPLicenseHandler.enableOrExtendTempLicense();

            } else {
                throw new Exception("License status param is Invalid");
            }
        } catch (Exception exception) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in enableTemporaryLicense ", exception);
            throw exception;
        }
    }
}
