/*
 * Drives the agent status upload and agent debug log servlets through TestHost HTTP calls, then
 * checks their effects. Setup adds computer 5201, enables the module and hooks a handler onto the
 * "AgentDebugLogger" logger; teardown removes it. The handler collects each record's map parameter
 * in DEBUG_LOG, which the debug-log tests clear before counting entries. Status tests read the
 * EIManagedResource row through agentStatus. Agent identifiers that do not match the resource id
 * are expected to get 403.
 */
package com.me.intelligence.core.webclient.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agent status upload (through its queue) and the agent debug log. */
class AgentServletsTest {

    /**
     * Thread-safe list because records can be published from a thread other than the test's.
     */
    private static final List<Map<?, ?>> DEBUG_LOG = new CopyOnWriteArrayList<>();
    private static final Handler DEBUG_HANDLER = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Expects every record on this logger to carry a Map as its first parameter; anything
            // else would fail here.
            DEBUG_LOG.add((Map<?, ?>) record.getParameters()[0]);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * Fixed debug payload; all seven of its fields must reappear unchanged in the logged map.
     */
    private static final String DEBUG_BODY = "{\"file\":\"collector.cpp\",\"function\":\"Collect\",\"error_code\":\"5\",\"remarks\":\"access denied\","
            + "\"line\":\"120\",\"error_type\":\"WIN32\",\"component\":\"perfmon\"}";

    @BeforeAll
    static void enable() {
        Devices.addComputer(5201, "pc-5201");
        TestHost.enableModule();
        // Attached after the module is enabled, so only records from the tests' own calls are
        // captured.
        Logger.getLogger("AgentDebugLogger").addHandler(DEBUG_HANDLER);
    }

    @AfterAll
    static void detach() {
        Logger.getLogger("AgentDebugLogger").removeHandler(DEBUG_HANDLER);
    }

    /**
     * Returns the row's six columns, or null when the resource has no EIManagedResource row. The
     * last column reports whether INSTALLED_TIME has been set.
     */
    private static List<Object> agentStatus(long resourceId) {
        List<Object[]> rows = HostJdbc.rows("SELECT STATUS, COMPONENT_STATUS, AGENT_VERSION, PREV_AGENT_VERSION, REMARKS, INSTALLED_TIME > 0"
                + " FROM EIManagedResource WHERE RESOURCE_ID = ?", resourceId);
        return rows.isEmpty() ? null : Arrays.asList(rows.get(0));
    }

    @Test
    void statusUploadRecordsTheComponentStatusOfAnEnabledComputer() {
        // State right after enable: both statuses 0, both versions "0.0.0" and the yet_to_enable
        // remark.
        assertEquals(Arrays.asList(0, 0, "0.0.0", "0.0.0", "ei.agent.component_status.yet_to_enable", false), agentStatus(5201));
        // The first component reports install_success for 1.0.0, giving status 1 and an install
        // time. The second component, with status "3", is expected to leave no trace.
        assertEquals(200, Devices.statusUpload(5201, "{\"components\":[{\"status\":\"1\",\"remarks\":\"dc.db.component.install_success\","
                + "\"version\":\"1.0.0\"},{\"status\":\"3\",\"remarks\":\"ignored\"}]}").statusCode());
        assertEquals(Arrays.asList(1, 1, "1.0.0", "0.0.0", "ei.agent.component_status.enabled", true), agentStatus(5201));
        // a managed computer now exists: the "scope of management not defined" message is hidden for the queued customer
        assertEquals(Boolean.TRUE, HostJdbc.value("SELECT IS_HIDDEN FROM HostMessageStatus WHERE MSG_GROUP_NAME = 'EI_SOM_NOT_DEFINED' AND CUSTOMER_ID = 1"));

        // the next version failing to install is an upgrade failure: status 10, component status 5
        Devices.statusUpload(5201, "{\"components\":[{\"status\":\"2\",\"remarks\":\"dc.db.component.failed_to_download\","
                + "\"version\":\"1.1.0\",\"previous_version\":\"1.0.0\"}]}");
        // A previous_version in the upload moves into PREV_AGENT_VERSION.
        assertEquals(Arrays.asList(10, 5, "1.1.0", "1.0.0", "ei.agent.component_status.upgrade_failed", true), agentStatus(5201));
    }

    @Test
    void statusUploadsOfOtherComputersOrWithAnotherIdentifierChangeNothing() {
        // 5299 was never added: the upload is still answered 200, but no row is created.
        assertEquals(200, Devices.statusUpload(5299, "{\"components\":[{\"status\":\"1\",\"remarks\":\"dc.db.component.install_success\"}]}").statusCode());
        assertNull(agentStatus(5299));
        Devices.addComputer(5202, "pc-5202");
        // The agent identifier 5201 does not match ResourceID 5202, so the call is refused with
        // 403 and 5202 stays without a row.
        assertEquals(403, TestHost.call("POST", "/intelligence/agentStatusUpdate?agentResourceIdentifier=5201&ResourceID=5202&customerId=1",
                "{\"components\":[{\"status\":\"1\",\"remarks\":\"dc.db.component.install_success\"}]}", "Content-Type", "application/json").statusCode());
        assertNull(agentStatus(5202));
    }

    @Test
    void debugLogOfAnAgentIsLoggedWithItsStatusAndSystem() {
        // Gives the computer OS details and manages it, so the logged map can include its os,
        // osVersion, status and agent version.
        Devices.addComputer(5203, "pc-5203", "Windows 11 Enterprise", "10.0.22631", null);
        Devices.manage(5203);
        DEBUG_LOG.clear();
        assertEquals(200, TestHost.call("POST", "/intelligence/agentDebugLog?agentResourceIdentifier=5203&ResourceID=5203", DEBUG_BODY).statusCode());
        assertEquals(1, DEBUG_LOG.size());
        // The logged map is the body's fields plus status, agent version, resource id, OS details
        // and a Long customerId.
        assertEquals(Map.ofEntries(Map.entry("file", "collector.cpp"), Map.entry("function", "Collect"), Map.entry("error_code", "5"),
                Map.entry("remarks", "access denied"), Map.entry("line", "120"), Map.entry("error_type", "WIN32"), Map.entry("component", "perfmon"),
                Map.entry("status", "1"), Map.entry("ei_agent_version", "1.0.0"), Map.entry("resourceId", "5203"),
                Map.entry("os", "Windows 11 Enterprise"), Map.entry("osVersion", "10.0.22631"), Map.entry("customerId", 1L)), DEBUG_LOG.get(0));

        // A mismatched agent identifier gets 403, and the log count stays at 1.
        assertEquals(403, TestHost.call("POST", "/intelligence/agentDebugLog?agentResourceIdentifier=5299&ResourceID=5203", DEBUG_BODY).statusCode());
        assertEquals(1, DEBUG_LOG.size());
    }

    @Test
    void debugLogOfABranchOfficeDistributionServerIsLoggedWithItsBranch() {
        long branch = Devices.addBranchOffice("Branch 5204");
        DEBUG_LOG.clear();
        // A distribution-server post names only its branch, with no agent or resource identifiers.
        assertEquals(200, TestHost.call("POST", "/intelligence/agentDebugLog?isDS=true&dsBranchIdentifier=" + branch, DEBUG_BODY).statusCode());
        assertEquals(1, DEBUG_LOG.size());
        Map<?, ?> entry = DEBUG_LOG.get(0);
        // The branch id is logged as a Long equal to the returned one, and no computer-specific
        // keys are added.
        assertEquals(branch, entry.get("branchOfficeId"));
        assertEquals("collector.cpp", entry.get("file"));
        assertTrue(!entry.containsKey("status") && !entry.containsKey("resourceId"), entry.toString());

        // an unknown branch is answered 200 and not logged
        assertEquals(200, TestHost.call("POST", "/intelligence/agentDebugLog?isDS=true&dsBranchIdentifier=" + (branch + 1000), DEBUG_BODY).statusCode());
        assertEquals(1, DEBUG_LOG.size());
        // a known branch does not vouch for a resource id that the agent identifier does not match
        assertEquals(403, TestHost.call("POST", "/intelligence/agentDebugLog?isDS=true&dsBranchIdentifier=" + branch + "&agentResourceIdentifier=5299&ResourceID=5203", DEBUG_BODY).statusCode());
        assertEquals(1, DEBUG_LOG.size());
    }
}
