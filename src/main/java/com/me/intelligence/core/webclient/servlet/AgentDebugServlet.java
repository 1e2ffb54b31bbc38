/*
 * Receives agent debug text over POST and passes it to addCustomLog with the resource id, the
 * branch flag and a branch id. The checks run in a fixed order: the branch office check when isDS
 * is set, then the identifier pair. The body is read only after both pass, so a rejected request
 * never has its body consumed.
 */
package com.me.intelligence.core.webclient.servlet;

import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.utils.EICommonUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Stores agent debug output through addCustomLog. A branch request is also checked by branch id,
 * and every request by its identifier pair.
 */
public class AgentDebugServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(AgentDebugServlet.class.getName());
    public static Logger logger = Logger.getLogger("EAAGENTLogger");

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            // parseBoolean is true only for "true" in any letter case; an absent or other value
            // makes this a non-branch request.
            boolean isDS = Boolean.parseBoolean(DMIAMEncoder.encodeSQL(request.getParameter("isDS")));
            String resourceID = DMIAMEncoder.encodeSQL(request.getParameter("agentResourceIdentifier"));
            String resourceId = DMIAMEncoder.encodeSQL(request.getParameter("ResourceID"));
            // The value stays 0 for non-branch requests and is passed to addCustomLog as it is.
            long branchId = 0L;
            if (isDS) {
                // A missing or non-numeric dsBranchIdentifier throws, and the catch turns that
                // into a 500.
                branchId = Long.parseLong(DMIAMEncoder.encodeSQL(request.getParameter("dsBranchIdentifier")));
                if(!IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().isRemoteOfficeBranch(branchId)){
                    LOGGER.log(Level.SEVERE, "dsBranchIdentifier is not a valid branch office");
                    // The method returns without reading the body or setting a status, so nothing
                    // is stored.
                    return;
                }
            }
            // The identifier pair is compared on both paths before resourceId reaches addCustomLog.
            if (!EICommonUtil.validateIdentifier(resourceID, resourceId)) {
                LOGGER.log(Level.SEVERE, "agentResourceIdentifier and ResourceID are different");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            InputStream resultObject = request.getInputStream();
            String resultString = IOUtils.toString(resultObject, StandardCharsets.UTF_8);
            // The body is decoded as UTF-8 and stored under the ResourceID value rather than
            // agentResourceIdentifier.
            IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().addCustomLog(resourceId, resultString, isDS, branchId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in eiAgentDebugLog custom log", e);
            // Any failure, including the branch lookup or addCustomLog, ends with a 500.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
