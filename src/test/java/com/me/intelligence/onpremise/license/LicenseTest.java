/*
 * Checks that the module runs on a trial only while the host has granted one. The first test, run
 * first by @Order, finds no trial: the temporary-licence endpoint fails, the two host parameters
 * stay unset, and enabling the module reports status false. The second test adds one managed
 * computer. It then runs enableOnTrialThenRunTheCleanUp twice, first with no trial file and then
 * with one whose expiry lies two days in the past. Each pass sets the host's temporary-licence
 * flag, enables the module and runs the clean-up scheduler. It then expects the module to be off
 * with the reason "--license expired--", no managed resources, the flag back to "false" and the
 * trial file gone.
 */
package com.me.intelligence.onpremise.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.addons.crypto.AddOnCryptoAPI;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.TestHost;

import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The trial licence: nothing grants one here, and the clean-up scheduler's validation closes the module without a valid trial. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenseTest {

    /**
     * Calls the enable endpoint with only the customer header and fails on any status but 200.
     */
    static JSONObject moduleStatus() {
        HttpResponse<String> response = TestHost.call("GET", "/intelligence/api/enable", null, "X-Customer", TestHost.CUSTOMER);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** The host grants a trial (test code only), the module is enabled, then the host's clean-up scheduler runs. */
    static void enableOnTrialThenRunTheCleanUp(Path trialFile, long expiry) throws Exception {
        // The clean-up resets this flag to "false", so it is set again on each pass.
        SyMUtil.updateSyMParameter("EI_OP_TEMP_LICENSE_STATUS", "true");
        assertTrue(new JSONObject(TestHost.enableModule().body()).getBoolean("status"));
        assertEquals(1, moduleStatus().getInt("moduleStatus"));
        // COUNT(*) comes back as a Long, hence 1L; the one managed computer must be enrolled by
        // enabling.
        assertEquals(1L, HostJdbc.value("SELECT COUNT(*) FROM EIManagedResource"));
        // An expiry of 0 writes no file, which tests the case of a missing trial file.
        if (expiry > 0) {
            Properties trial = new Properties();
            // The expiry is stored encrypted with the host's add-on crypto API, under the key the
            // validation reads.
            trial.setProperty("EndpointIntelligence_TrialExpiryDate", AddOnCryptoAPI.getInstance().encrypt(String.valueOf(expiry)));
            // try-with-resources closes the file before the scheduler reads it.
            try (OutputStream out = Files.newOutputStream(trialFile)) {
                trial.store(out, null);
            }
        }
        SchedulerAPI.getInstance().runNow("EIDataCleanUpScheduler");
        JSONObject status = moduleStatus();
        assertFalse(status.getBoolean("status"));
        assertEquals(0, status.getInt("moduleStatus"));
        // Customer 1 is the customer whose status row the disable writes.
        assertEquals("--license expired--", HostJdbc.value("SELECT DISABLE_REASON FROM EIAddonStatus WHERE CUSTOMER_ID = 1"));
        assertEquals(0L, HostJdbc.value("SELECT COUNT(*) FROM EIManagedResource"));
        assertEquals("false", SyMUtil.getSyMParameter("EI_OP_TEMP_LICENSE_STATUS"));
        // The clean-up deletes the trial file, so the second pass starts without one.
        assertFalse(Files.exists(trialFile));
    }

    @Test
    @Order(1)
    void theTemporaryLicenceIsRefusedWhileTheHostHasGrantedNoTrial() {
        HttpResponse<String> response = TestHost.call("GET", "/intelligence/api/license/tempLicenseEnable", null, "X-Customer", TestHost.CUSTOMER);
        assertEquals(500, response.statusCode(), response.body());
        assertNull(SyMUtil.getSyMParameter("showIntelTab"));
        assertNull(SyMUtil.getSyMParameter("applyEATempLicense"));
        HttpResponse<String> enable = TestHost.call("POST", "/intelligence/api/enable", "{\"moduleStatus\":\"1\"}", "X-Customer", TestHost.CUSTOMER,
                "Content-Type", "application/enableModule.v1+json");
        assertFalse(new JSONObject(enable.body()).getBoolean("status"), enable.body());
    }

    @Test
    @Order(2)
    void theCleanUpSchedulerDisablesTheModuleWhenTheTrialFileIsMissingOrExpired() throws Exception {
        TestHost.base();
        // The generated resource ID is returned and reused for the Computer and ManagedComputer
        // rows.
        long computer = HostJdbc.update("INSERT INTO Resource (NAME, RESOURCE_TYPE) VALUES ('alpha', 1)");
        HostJdbc.update("INSERT INTO Computer (RESOURCE_ID, OS_NAME, OS_VERSION, OS_PLATFORM) VALUES (?, 'Windows 10 Pro', '10.0.19045', 1)", computer);
        HostJdbc.update("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", computer);
        Path trialFile = Paths.get(System.getProperty("server.home"), "conf", "EndpointIntelligence", "eiTrial.conf");
        enableOnTrialThenRunTheCleanUp(trialFile, 0);
        // 2 * 86_400_000 ms is two days, so the trial expired two days ago.
        enableOnTrialThenRunTheCleanUp(trialFile, System.currentTimeMillis() - 2 * 86_400_000L);
    }
}
