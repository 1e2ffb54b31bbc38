/*
 * Sends GET requests through TestHost as a named user and checks which paths answer with the
 * filter's 401 refusal. The order is fixed: test 1 runs while the module is still off and then
 * turns it on, and test 2 depends on the module being on. The get helper adds the user, customer
 * and Accept headers to every call. assertRefused checks the refusal's status and its fixed error
 * body.
 */
package com.me.intelligence.core.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** EndpointIntelligenceFilter in front of /intelligence/*: the module gate, then the report and export paths. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FilterTest {

    /**
     * The probe path. It lies outside the paths allowed while the module is off, and once the
     * module is on it answers admin with a JSON body that holds rulesetId.
     */
    private static final String META = "/intelligence/api/common/meta";

    static HttpResponse<String> get(String user, String path) {
        return TestHost.call("GET", path, null, "X-User", user, "X-Customer", TestHost.CUSTOMER, "Accept", "application/intelligenceMeta.v1+json");
    }

    /**
     * The body is passed as the failure message, so a wrong status shows what came back. The error
     * code and message key must match the filter's refusal exactly.
     */
    static void assertRefused(HttpResponse<String> response) {
        assertEquals(401, response.statusCode(), response.body());
        JSONObject error = new JSONObject(response.body());
        assertEquals("USER0002", error.getString("errorCode"));
        assertEquals("ems.rest.authentication.unauthorized", error.getString("errorMsg"));
    }

    @Test
    @Order(1)
    void pathsOutsideTheAllowListAreRefusedUntilTheModuleIsOn() {
        // Even the admin user is refused here, because the module has not been enabled yet.
        assertRefused(get(TestHost.ADMIN, META));
        // The add-on status path still answers 200 with no X-User header at all, so it gets
        // through the filter while the module is off.
        assertEquals(200, TestHost.call("GET", "/intelligence/api/addon/addonStatus", null, "X-Customer", TestHost.CUSTOMER).statusCode());
        // From here on the module is on, and test 2 relies on that.
        assertEquals(200, TestHost.enableModule().statusCode());
        HttpResponse<String> meta = get(TestHost.ADMIN, META);
        assertEquals(200, meta.statusCode(), meta.body());
        assertEquals(true, new JSONObject(meta.body()).has("rulesetId"), meta.body());
    }

    @Test
    @Order(2)
    void reportAndExportPathsNeedTheAllManagedComputerRole() {
        // a second host user holding the module's read role but not All_Managed_Computer
        Devices.addUser(50, "viewer", "EndpointIntelligence_Read");
        // past the filter on other paths: the REST layer's own role check answers
        assertEquals("USER0003", new JSONObject(get("viewer", META).body()).getString("errorCode"));
        // Three export paths, each with a different suffix and depth: .csv, .pdf under an insight,
        // and .xls.
        for (String export : new String[] {"/intelligence/viewPage.csv", "/intelligence/api/insights/1/report.pdf", "/intelligence/export.xls"}) {
            assertRefused(get("viewer", export));
            // The check is only "not 401" because once the filter lets admin through, the path
            // itself may answer with any other status.
            assertNotEquals(401, get(TestHost.ADMIN, export).statusCode(), export);
        }
    }
}
