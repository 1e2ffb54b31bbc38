/*
 * Checks the add-on status endpoint over HTTP against the host database. Admin gets the customer's
 * stored add-on status and a flag for whether it counts as on. A user name the host does not hold
 * is refused with 401 and error code USER0002.
 */
package com.me.intelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void addonStatusAnswersTheStatusTheAddonCodeKeeps() {
        HttpResponse<String> response = TestHost.call("GET", "/intelligence/api/addon/addonStatus", null,
                "X-User", "admin", "X-Customer", TestHost.CUSTOMER, "Accept", "application/addonModuleStatus.v1+json");
        assertEquals(200, response.statusCode(), response.body());
        Object stored = HostJdbc.value("SELECT ADDON_STATUS FROM EIAddonStatus WHERE CUSTOMER_ID = ?", 1L);
        // A missing EIAddonStatus row for customer 1 counts as status 0, so a fresh database
        // expects moduleStatus 0.
        int moduleStatus = stored == null ? 0 : ((Number) stored).intValue();
        JSONObject json = new JSONObject(response.body());
        assertEquals(2, json.length(), response.body());
        assertEquals(moduleStatus, json.getInt("moduleStatus"));
        // The flag is true only for modes 1 and 2; for example, stored 0 must answer false.
        assertEquals(moduleStatus == 1 || moduleStatus == 2, json.getBoolean("status"));
    }

    @Test
    void anUnknownUserIsRefused() {
        HttpResponse<String> response = TestHost.call("GET", "/intelligence/api/addon/addonStatus", null,
                "X-User", "nobody", "X-Customer", TestHost.CUSTOMER);
        assertEquals(401, response.statusCode());
        assertEquals("USER0002", new JSONObject(response.body()).getString("errorCode"));
    }
}
