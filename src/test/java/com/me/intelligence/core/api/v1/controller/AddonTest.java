/*
 * Tests the add-on settings pages of the REST API against host rows written directly into the
 * database. @BeforeAll builds two branch offices, four computers and one group once, and keeps
 * their generated ids in static fields for the tests. One test turns the module on, narrows it to
 * a group, and turns it off. It checks the answer, the stored rows, the written selection file and
 * the event log after each change. The other tests read the selection pages and filter values, and
 * check the validation errors of PUT /addon.
 */
package com.me.intelligence.core.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The add-on pages on computers, groups and offices the host holds (written the way the host keeps them). */
class AddonTest {

    /**
     * Generated ids of the Head Office branch, the computers alpha and bravo, and the Sales group.
     * They are set once in hostData and shared by every test.
     */
    static long head;
    static long alpha;
    static long bravo;
    static long group;

    /**
     * Resource gets no explicit RESOURCE_ID, so the id HostJdbc.update returns for it keys the
     * Computer, ManagedComputer and branch rows. Each computer is placed in exactly one branch
     * office.
     */
    static long computer(String name, String domain, String osName, String osVersion, int managedStatus, long office) {
        long id = HostJdbc.update("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, 1)", name, domain);
        HostJdbc.update("INSERT INTO Computer (RESOURCE_ID, OS_NAME, OS_VERSION, OS_PLATFORM) VALUES (?, ?, ?, 1)", id, osName, osVersion);
        HostJdbc.update("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, ?)", id, managedStatus);
        HostJdbc.update("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", id, office);
        return id;
    }

    @BeforeAll
    static void hostData() {
        TestHost.base();
        head = Devices.addBranchOffice("Head Office");
        long lab = Devices.addBranchOffice("Lab");
        // Only alpha and bravo are expected to count: charlie runs Windows 7, and delta has
        // MANAGED_STATUS 60 instead of 61.
        alpha = computer("alpha", "CORP", "Windows 10 Pro", "10.0.19045", 61, head);
        bravo = computer("bravo", "CORP", "Windows 11 Pro", "10.0.22631", 61, lab);
        computer("charlie", "LAB", "Windows 7 Professional", "6.1.7601", 61, lab);
        computer("delta", "LAB", "Windows 10 Pro", "10.0.19045", 60, lab);
        // Resource type 101 with a CustomGroup row makes a static group whose only member is
        // alpha.
        group = HostJdbc.update("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('Sales', 'CORP', 101, 1)");
        HostJdbc.update("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1)", group);
        HostJdbc.update("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", group, alpha);
    }

    /**
     * The argument order of Api.call is accept then contentType, so the request is sent with
     * Accept addonModuleStatus and Content-Type addonModule.
     */
    static HttpResponse<String> put(String body) {
        return Api.call(TestHost.ADMIN, "PUT", "/addon", "application/addonModuleStatus.v1+json", body, "application/addonModule.v1+json");
    }

    /**
     * Fails the test on any status other than 200, with the body as the message, before parsing
     * the body as a JSON object.
     */
    static JSONObject get(String path, String accept) {
        HttpResponse<String> response = Api.get(path, accept);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    static JSONObject post(String path, String body, String contentType, String accept) {
        HttpResponse<String> response = Api.call(TestHost.ADMIN, "POST", path, accept, body, contentType);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * The module summary: mode, applicable device count and EI-managed count.
     */
    static JSONObject info() {
        return get("/addon", "application/addonModule.v1+json");
    }

    static Object managedStatus(long computer) {
        return HostJdbc.value("SELECT STATUS FROM EIManagedResource WHERE RESOURCE_ID = ?", computer);
    }

    @Test
    void eachModeEnrolsOrRemovesTheApplicableComputers() throws Exception {
        // Enabling applies mode 1, so both applicable computers are enrolled at once.
        TestHost.enableModule();
        JSONObject all = info();
        assertEquals(1, all.getInt("moduleStatus"));
        assertEquals(2, all.getInt("totalDevicesCount"));
        assertEquals(2, all.getInt("eiManagedDevicesCount"));
        // alpha was inserted before bravo, so the ascending RESOURCE_ID order is expected to list
        // it first.
        assertEquals(List.of(alpha, bravo), HostJdbc.rows("SELECT RESOURCE_ID FROM EIManagedResource ORDER BY RESOURCE_ID").stream().map(r -> r[0]).toList());

        // Mode 2 with only the Sales group narrows management to its member alpha. The total stays
        // 2 while the managed count drops to 1.
        HttpResponse<String> selective = put("{\"moduleStatus\":\"2\",\"cg_list\":[\"" + group + "\"],\"computer_list\":[]}");
        assertEquals(200, selective.statusCode(), selective.body());
        assertTrue(new JSONObject(selective.body()).getBoolean("status"));
        JSONObject limited = info();
        assertEquals(2, limited.getInt("moduleStatus"));
        assertEquals(2, limited.getInt("totalDevicesCount"));
        assertEquals(1, limited.getInt("eiManagedDevicesCount"));
        assertEquals(0, managedStatus(alpha));
        assertEquals(3, managedStatus(bravo));
        JSONObject status = get("/addon/addonStatus", "application/addonModuleStatus.v1+json");
        assertTrue(status.getBoolean("status"));
        assertEquals(2, status.getInt("moduleStatus"));
        // The selected group ids are written to a per-customer file under server.home, in
        // client-data/1 for customer 1.
        assertTrue(Files.readString(Paths.get(System.getProperty("server.home"), "client-data/1/intelligence/ei-addon-resources.json")).contains(String.valueOf(group)));
        // Sorting by EVENT_LOG_ID descending with LIMIT 1 reads only the newest event 23001.
        assertEquals("ei.addon.enabled-selective.remarks", HostJdbc.value("SELECT REMARKS FROM HostEventLog WHERE EVENT_ID = 23001 ORDER BY EVENT_LOG_ID DESC LIMIT 1"));
        // Repeating the same group without computer_list is treated as no change, so an absent
        // list compares equal to the empty one sent before.
        HttpResponse<String> unchanged = put("{\"moduleStatus\":\"2\",\"cg_list\":[\"" + group + "\"]}");
        assertEquals("GENERIC0001", new JSONObject(unchanged.body()).getString("errorCode"), unchanged.body());
        assertEquals("There are no changes to the selected endpoints or groups", new JSONObject(unchanged.body()).getString("errorMsg"));

        // Mode 0 requires a non-empty disableReason, as the last test shows.
        HttpResponse<String> disabled = put("{\"moduleStatus\":\"0\",\"disableReason\":\"trial over\"}");
        assertTrue(new JSONObject(disabled.body()).getBoolean("status"), disabled.body());
        JSONObject off = info();
        assertEquals(0, off.getInt("moduleStatus"));
        assertEquals(0, off.getInt("eiManagedDevicesCount"));
        assertEquals("trial over", HostJdbc.value("SELECT DISABLE_REASON FROM EIAddonStatus WHERE CUSTOMER_ID = 1"));
        // Disabling clears the enabled resources and every enabled host application, and leaves no
        // account holding the read role.
        assertEquals(0L, HostJdbc.value("SELECT COUNT(*) FROM EIEnabledResource"));
        assertEquals(0L, HostJdbc.value("SELECT COUNT(*) FROM HostDMApplication WHERE IS_ENABLED"));
        assertNull(HostJdbc.value("SELECT ar.ROLE_ID FROM AaaAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ?", "EndpointIntelligence_Read"));
        assertFalse(get("/addon/addonStatus", "application/addonModuleStatus.v1+json").getBoolean("status"));
    }

    @Test
    void theSelectionPagesListTheHostsGroupsComputersAndFilterValues() {
        // rangeIndex 1 with limit 10 asks for the first page, and the empty searchStr matches
        // every name.
        JSONArray groups = post("/addon/customGroups", "{\"rangeIndex\":1,\"limit\":10,\"searchStr\":\"\",\"isManaged\":\"false\"}",
                "application/customGroupFilters.v1+json", "application/customGroupDetails.v1+json").getJSONArray("cgInfo");
        assertEquals(1, groups.length(), groups.toString());
        assertEquals(group, groups.getJSONObject(0).getLong("resourceId"));
        assertEquals("Sales", groups.getJSONObject(0).getString("resourceName"));
        // Members come back as JSON numbers, so each is widened to long before being compared with
        // the generated id.
        assertEquals(List.of(alpha), groups.getJSONObject(0).getJSONArray("members").toList().stream().map(m -> ((Number) m).longValue()).toList());

        // The CORP domain filter keeps only alpha and bravo, and descending order puts bravo
        // first. remoteOffice is expected to carry the branch office name.
        JSONArray computers = post("/addon/resources", "{\"rangeIndex\":1,\"limit\":10,\"sortOrder\":\"desc\",\"domains\":[\"CORP\"]}",
                "application/resourceFilters.v1+json", "application/resourceDetails.v1+json").getJSONArray("computerInfo");
        assertEquals(2, computers.length(), computers.toString());
        assertEquals("bravo", computers.getJSONObject(0).getString("resourceName"));
        assertEquals("Lab", computers.getJSONObject(0).getString("remoteOffice"));
        assertEquals("Windows 11 Pro", computers.getJSONObject(0).getString("osName"));
        assertEquals("alpha", computers.getJSONObject(1).getString("resourceName"));
        assertEquals("Head Office", computers.getJSONObject(1).getString("remoteOffice"));

        JSONObject filters = get("/addon/resourceFilters", "application/resourceFiltersValues.v1+json");
        assertEquals(List.of("1 CORP", "2 LAB"), entries(filters, "domains"));
        // substring(2) strips a one-digit value and its space, and the labels are sorted because
        // their numbering is not fixed. charlie's Windows 7 is not expected among them.
        assertEquals(List.of("Windows 10 Pro", "Windows 11 Pro"), entries(filters, "osName").stream().map(e -> e.substring(2)).sorted().toList());
        assertEquals(List.of("1 Head Office", "2 Lab"), entries(filters, "remoteOffice"));
        // Only the values of the group categories are compared: 1 and 5.
        assertEquals(List.of(1, 5), filters.getJSONArray("groupCategory").toList().stream().map(o -> ((Map<?, ?>) o).get("value")).toList());
    }

    /**
     * Joins each entry's value and label with a space. For example, {"value":1,"label":"CORP"}
     * becomes "1 CORP".
     */
    static List<String> entries(JSONObject filters, String key) {
        return filters.getJSONArray(key).toList().stream().map(o -> ((Map<?, ?>) o).get("value") + " " + ((Map<?, ?>) o).get("label")).toList();
    }

    /**
     * Validation failures answer HTTP 500 with a JSON errorCode and errorMsg instead of changing
     * the mode.
     */
    @Test
    void modeTwoNeedsGroupsOrComputersAndModeZeroNeedsAReason() {
        HttpResponse<String> noSelection = put("{\"moduleStatus\":\"2\",\"cg_list\":[],\"computer_list\":[]}");
        assertEquals(500, noSelection.statusCode());
        assertEquals("GENERIC0001", new JSONObject(noSelection.body()).getString("errorCode"));
        assertEquals("Select at least one endpoint or group", new JSONObject(noSelection.body()).getString("errorMsg"));
        HttpResponse<String> noReason = put("{\"moduleStatus\":\"0\",\"disableReason\":\"\"}");
        assertEquals(500, noReason.statusCode());
        assertEquals("GENERIC0002", new JSONObject(noReason.body()).getString("errorCode"));
        assertEquals("Disable reason is not provided", new JSONObject(noReason.body()).getString("errorMsg"));
    }
}
