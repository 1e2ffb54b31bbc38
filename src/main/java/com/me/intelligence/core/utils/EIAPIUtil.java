/*
 * Holds helpers for REST resources: resolving the customer id, mapping exceptions to API errors,
 * and copying the logged-in user into a map. Each method either returns or fills its result, or
 * throws an APIException.
 */
package com.me.intelligence.core.utils;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class EIAPIUtil {

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

    /**
     * For a non-MSP setup the default customer applies unless a value other than empty or "all"
     * overrides it. For MSP, "all" or an empty value leaves null and gives a 400 error. For
     * example, MSP with "42" gives 42. A non-numeric value throws NumberFormatException, not
     * APIException.
     */
    public Long validateCustomer(String customerIdStr) throws APIException {
        Long customerID = null;
        if (!CustomerInfoUtil.getInstance().isMSP()) {
            customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        if (customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("all")) {
            customerID = Long.parseLong(customerIdStr);
        }
        if (customerID == null) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0004", "dc.rest.api_header_missing", new String[] { "X-Customer" });
        }
        return customerID;
    }

    /**
     * Never returns normally. API and WebApplicationException are rethrown unchanged, so their
     * status survives, and anything else becomes a 500 carrying its message.
     */
    public void handleException(Exception exception) throws APIException {
        if (exception instanceof APIException) {
            throw (APIException) exception;
        } else if (exception instanceof WebApplicationException) {
            throw (WebApplicationException) exception;
        } else {
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", exception.getMessage());
        }
    }

    public void setUserDetails(SecurityContext securityContext, Map detailMap) throws APIException {
        // Throws ClassCastException if the principal is not a User.
        User dcUser = (User) securityContext.getUserPrincipal();
        Long loginId = dcUser != null ? dcUser.getLoginID() : null;
        Long userId = dcUser != null ? dcUser.getUserID() : null;
        String loginName = dcUser != null ? dcUser.getName() : null;
        // Only loginId and loginName are required; a null userId is still stored.
        if (loginId == null || loginName == null) {
            throw new APIException(Response.Status.UNAUTHORIZED, "GENERIC0001", "dc.rest.api_service_not_found");
        }
        detailMap.put("loginId", loginId);
        detailMap.put("userId", userId);
        detailMap.put("loginName", loginName);

    }

}
