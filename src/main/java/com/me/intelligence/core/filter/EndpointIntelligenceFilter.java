/*
 * Servlet filter that guards requests to the intelligence module. When the add-on is disabled,
 * only URIs containing one of a fixed set of paths pass. URIs with an export-like extension need
 * the All_Managed_Computer role. Blocked requests get a 401 JSON body and are not forwarded, and
 * every other request goes down the chain.
 */
package com.me.intelligence.core.filter;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.intelligence.core.utils.EICommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EndpointIntelligenceFilter implements Filter{
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	
	/**
	 * Matched as substrings of the normalized URI, so any longer path that contains an entry is
	 * allowed too. For example, "/intelligence/api/addon" alone already matches
	 * "/intelligence/api/addon/addonStatus".
	 */
	private final String[] allowedRequestURIs = new String[] {
		"/intelligence/agentStatusUpdate",
		"/intelligence/remoteProcedureCallViaISC",
		"/intelligence/remoteProcedureCall",
		"/intelligence/api/license/tempLicenseEnable",
		"/intelligence/api/enable",
		"/intelligence/api/addon",
		"/intelligence/api/addon/addonStatus",
		"/intelligence/emsapi/i18NForModules"};

	
	/**
	 * This method is to initialize the filter
	 */
	public void init(FilterConfig filterConfig) throws ServletException {}

	
	/**
	 * This method is to check whether the request is allowed or not to access the module
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		// Separates failures during the checks, which end in a 401, from failures in the
		// downstream chain, which are logged and rethrown.
		boolean isRequestChecked = false;
		try {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			HttpServletResponse response = (HttpServletResponse) servletResponse;
			String requestURI = SecurityUtil.getNormalizedRequestURI(request);
	        
			// URL validation for EI Module
			if(!isRequestURIAllowed(requestURI) && !EICommonUtil.isEndpointIntelligenceAddonEnabled()) {
				EA_LOGGER.log(Level.WARNING, "EndpointIntelligenceFilter : This url {0} is blocked ", requestURI);
				sendErrorResponse(response);
				return;
			} else if(requestURI.contains(".ec") || requestURI.contains(".ecu") || requestURI.contains(".csv") || requestURI.contains(".xls") || requestURI.contains(".pdf") ){
				Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();    
				boolean isRoleAuthorized = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer" );
			    if (!isRoleAuthorized) {
			    	EXCEPTION_LOGGER.log(Level.SEVERE, "User with unauthorized role tried to access the url {0}", requestURI);
			    	sendErrorResponse(response);
			    	return;
			    }
			}
			isRequestChecked = true;
			filterChain.doFilter(servletRequest, servletResponse);
		} catch (Exception exception) {
			if (!isRequestChecked) {
				EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in EndpointIntelligenceFilter ", exception);
				((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred in EndpointIntelligenceFilter ", exception);
			if (exception instanceof IOException) {
				throw (IOException) exception;
			}
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			// Other checked exceptions are wrapped in a ServletException so they fit the method's
			// throws clause.
			throw exception instanceof ServletException ? (ServletException) exception : new ServletException(exception);
        }
	}
	
	/**
	 * This method is used to send an unauthorized error response for a blocked request
	 */
	private void sendErrorResponse(HttpServletResponse response) throws Exception {
		// The writer is closed after the JSON is written, so the caller must return without
		// touching the response again.
		APIException apiException = new APIException("USER0002", "ems.rest.authentication.unauthorized", new String[]{});
		response.setStatus(401);
		response.setHeader("Content-Type", "application/json");
		PrintWriter printWriter = response.getWriter();
		printWriter.write(apiException.toJSONObject().toString());
		printWriter.close();
	}

	
	/**
	 * This method is to destroy the filter
	 */
	public void destroy() {}
	
	/**
	 * This method is used to allow certain requests without EI Addon.
	 * @param requestURI - request URI
	 * @return true if the request URI is allowed, false otherwise.
	 */
	private boolean isRequestURIAllowed(String requestURI) {
		// Returns on the first entry found inside the URI; a null URI throws here, which sends
		// doFilter down its 401 path.
		for(String request : allowedRequestURIs) {
			if(requestURI.contains(request)) {
				return true;
			}
		}
		return false;
	}
}
