/*
 * Stand-in for the host's message REST controller: GET /messages/{msgName} answers the message as the
 * host's MessageProvider renders it for the signed-in user and the X-Customer customer
 * ({title, content, messageAttributes}, through the plug-in's message handler when one is registered);
 * 204 with no body when the message is unknown or hidden.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

@Path("/messages")
public class MessageController {
    @Context
    private SecurityContext securityContext;

    @Context
    private UriInfo uriInfo;

    @GET
    @CustomerSegmented
    @Path("/{msgName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map getMessage(@PathParam("msgName") String msgName, @HeaderParam("X-Customer") Long customerId) throws Exception {
        User user = (User) securityContext.getUserPrincipal();
        return MessageProvider.getInstance().getMessage(msgName, user.getUserID(), new ArrayList<>(List.of(customerId)), uriInfo.getQueryParameters());
    }
}
