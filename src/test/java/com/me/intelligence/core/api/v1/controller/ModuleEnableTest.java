/*
 * Checks that the module's enable request is turned down until the showIntelTab parameter is set,
 * and that once it is set the same request registers the add-on and runs its hooks. The test first
 * deletes the module's role grants, so that roles counted after the enable can only come from the
 * enable itself. It then posts once before setting the parameter, which must leave no HostAddOn
 * row and a status of 0. After setting the parameter, a second identical post must succeed and
 * leave the host tables, the role grants and the resource file filled in, with no trial licence
 * written.
 */
package com.me.intelligence.core.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ModuleEnableTest {

    /**
     * Sends the given JSON as the admin; the fourth argument is the media type expected for the
     * answer and the last is the body's type. The raw response is returned so that callers can
     * check the code and the body themselves.
     */
    static HttpResponse<String> enable(String body) {
        return Api.call(TestHost.ADMIN, "POST", "/enable", "application/enableModuleStatus.v1+json", body, "application/enableModule.v1+json");
    }

    /**
     * Fails the test unless the status GET answers 200, so callers can read its fields directly.
     */
    static JSONObject currentStatus() {
        HttpResponse<String> response = Api.get("/enable", "application/enableModuleStatus.v1+json");
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void enableIsRefusedWhileTheGateIsShutThenRunsTheAddOnHooksOnceShowIntelTabIsSet() throws Exception {
        TestHost.base();
        // while the module is off the host holds none of its roles (a disable withdraws them)
        HostJdbc.update("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME LIKE 'EndpointIntelligence%'"
                + " OR NAME LIKE 'Sensor%' OR NAME LIKE 'UEMSWorkflow%')");
        // The refusal comes back as HTTP 200 with "status" false, not as an error code, so both
        // must be checked.
        HttpResponse<String> refused = enable("{\"moduleStatus\":\"1\"}");
        assertEquals(200, refused.statusCode(), refused.body());
        assertFalse(new JSONObject(refused.body()).getBoolean("status"));
        // A refused enable must not have written the HostAddOn row at all.
        assertNull(HostJdbc.value("SELECT STATUS FROM HostAddOn WHERE ADD_ON_NAME = ?", "EndpointIntelligence"));
        assertEquals(0, currentStatus().getInt("moduleStatus"));

        // The only change between the two identical requests, so the second outcome depends on
        // this parameter alone.
        SyMUtil.updateSyMParameter("showIntelTab", "true");
        HttpResponse<String> accepted = enable("{\"moduleStatus\":\"1\"}");
        assertEquals(200, accepted.statusCode(), accepted.body());
        assertTrue(new JSONObject(accepted.body()).getBoolean("status"), accepted.body());
        JSONObject status = currentStatus();
        assertTrue(status.getBoolean("status"));
        assertEquals(1, status.getInt("moduleStatus"));
        // the host's registry and the plug-in's hooks: status row, customer parameter, applications, roles, meta
        assertEquals(1, HostJdbc.value("SELECT STATUS FROM HostAddOn WHERE ADD_ON_NAME = ?", "EndpointIntelligence"));
        // Customer 1 is the customer whose add-on status row and INTEL_ADDON_STATUS parameter the
        // enable is expected to write.
        assertEquals(1, HostJdbc.value("SELECT ADDON_STATUS FROM EIAddonStatus WHERE CUSTOMER_ID = ?", 1L));
        assertEquals("true", HostJdbc.value("SELECT PARAM_VALUE FROM HostCustomerParameter WHERE CUSTOMER_ID = ? AND PARAM_NAME = ?", 1L, "INTEL_ADDON_STATUS"));
        assertEquals(3L, HostJdbc.value("SELECT COUNT(*) FROM HostDMApplication WHERE IS_ENABLED AND APP_NAME IN ('EI', 'SENSOR', 'WORKFLOW')"));
        // Because the grants were deleted at the start, all 9 counted roles were granted to
        // account 1 by this enable.
        assertEquals(9L, HostJdbc.value("SELECT COUNT(*) FROM AaaAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = 1"
                + " AND (r.NAME LIKE 'EndpointIntelligence%' OR r.NAME LIKE 'Sensor%' OR r.NAME LIKE 'UEMSWorkflow%')"));
        Path home = Paths.get(System.getProperty("server.home"));
        // The enable writes the resource file for customer 1 as an empty JSON object.
        assertEquals("{}", Files.readString(home.resolve("client-data/1/intelligence/ei-addon-resources.json")));
        // the temporary licence hook ran with no trial granted: nothing written
        assertNull(SyMUtil.getSyMParameter("applyEATempLicense"));
        // No eiTrial.conf file is created under the server home either.
        assertFalse(Files.exists(home.resolve("conf/EndpointIntelligence/eiTrial.conf")));
    }
}
