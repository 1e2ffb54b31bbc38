/*
 * Drives the plug-in through the same entry points the host uses (HostEvents callbacks, the REST
 * endpoints, SchedulerAPI, TelemetryAccess and the agent meta flow) and then reads its tables, EI
 * parameters and written files. The computer helper inserts a Windows computer with a given OS
 * version. The select helper enables the module for chosen groups and computers. The status helper
 * reads EIManagedResource.STATUS, and null there means the module holds no row for that computer.
 * Only the first test has a fixed order. The other tests share one database, so each uses its own
 * range of resource ids (21xx, 22xx and so on). The expected statuses are 0 for added, 1 for
 * managed again, 3 for marked for deletion and 11 for kept after leaving management.
 */
package com.me.intelligence.core.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.onpremise.start.HostEvents;
import com.me.eafw.factory.FrameworkProvider;
import com.me.eafw.meta.AgentMetaUtil;
import com.me.eafw.telemetry.TelemetryAccess;
import com.me.eafw.telemetry.data.bean.ServerDataBean;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The host's hooks into the plug-in, called as the host calls them (HostEvents, its REST controllers, its providers). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostHooksTest {

    /** Runs first: the scope of management is undefined only until a test adds managed computers. */
    @Test
    @Order(1)
    void theNoScopeMessageListsTheRemoteOfficesUntilAComputerIsManaged() {
        // Once the module is on, the message endpoint decides between 204 (message hidden) and 200
        // (message shown).
        TestHost.enableModule();
        assertEquals(204, message().statusCode(), "no remote office: the handler hides the message");
        // A single branch office is enough to make the message appear, with that office listed in
        // the link's payload.
        long office = Devices.addBranchOffice("Head office");
        HttpResponse<String> shown = message();
        assertEquals(200, shown.statusCode(), shown.body());
        JSONObject json = new JSONObject(shown.body());
        // The content ends in the LINK_0 placeholder, and messageAttributes carries that link's
        // component and payload.
        assertTrue(json.getString("content").endsWith(" [ #{LINK_0} ]"), shown.body());
        JSONObject link = json.getJSONObject("messageAttributes").getJSONObject("LINK_0");
        assertEquals("som-settings/message-components/agent-download-message", link.getString("component"));
        JSONArray offices = link.getJSONObject("payload").getJSONArray("remoteOfficeData");
        assertEquals(1, offices.length());
        assertEquals(office, offices.getJSONObject(0).getLong("remoteOfficeID"));
        assertEquals("Head office", offices.getJSONObject(0).getString("remoteOfficeName"));

        // Managing one computer defines the scope, so the message is hidden again. Every later
        // test adds managed computers, which is why this test must run first.
        computer(2001L, "10.0.19045");
        Devices.manage(2001L);
        assertEquals(204, message().statusCode(), "a managed computer defines the scope");
    }

    @Test
    void computerEventsUnderAllComputersAddAndRemoveThem() {
        TestHost.enableModule();
        computer(2101L, "10.0.19045");
        computer(2102L, "10.0.22631");
        computer(2103L, "6.1.7601");
        // The module is enabled for all computers here, so every added computer with an applicable
        // OS version gets a row with status 0, and the 6.1 computer gets none.
        HostEvents.computersAdded(List.of(2101L, 2102L, 2103L));
        assertEquals(0, status(2101L));
        assertEquals(0, status(2102L));
        assertNull(status(2103L), "an older Windows is not applicable");
        // Adding computers also sets this EI parameter.
        assertEquals("true", Devices.eiParam("managementScopeModified"));

        // 2101 is managed before it leaves management, so it ends at 11. 2102 is never managed, so
        // deleting it gives 3.
        Devices.manage(2101L);
        HostEvents.computersNotManaged(List.of(2101L));
        HostEvents.computersDeleted(List.of(2102L));
        assertEquals(11, status(2101L), "an enabled computer is kept for its return");
        assertEquals(3, status(2102L), "a computer not yet enabled is marked for deletion");
        // Coming back under management moves 2101 from 11 to 1.
        HostEvents.computersManaged(List.of(2101L));
        assertEquals(1, status(2101L));
    }

    @Test
    void computerEventsUnderSelectedResourcesFollowTheSelection() {
        computer(2201L, "10.0.19045");
        computer(2202L, "10.0.19045");
        computer(2203L, "10.0.22631");
        // Group 3201 holds 2201 and 2202, and 2203 is selected on its own.
        Devices.addCustomGroup(3201L, "Sales", 2201L, 2202L);
        select(List.of(3201L), List.of(2203L));
        assertEquals(0, status(2203L));

        computer(2204L, "10.0.19045");
        computer(2205L, "10.0.19045");
        computer(2206L, "6.1.7601");
        // The membership row is written before the event fires, as the host would do, so the
        // handler finds 2204 in a selected group. 2205 belongs to no selection.
        HostJdbc.update("INSERT INTO CustomGroupMemberRel VALUES (3201, 2204)");
        HostEvents.computersAdded(List.of(2204L, 2205L, 2206L));
        assertEquals(0, status(2204L), "a new member of a selected group is added");
        assertNull(status(2205L), "a computer in no selection is left out");
        assertNull(status(2206L), "an older Windows is not applicable");

        // Deleting a computer that was selected on its own marks it 3 and also removes its
        // selection row in EIEnabledResource.
        HostEvents.computersDeleted(List.of(2203L));
        assertEquals(3, status(2203L));
        assertNull(HostJdbc.value("SELECT RESOURCE_ID FROM EIEnabledResource WHERE RESOURCE_ID = 2203"));
        assertEquals(0, status(2201L), "only the deleted computer is removed");
        assertEquals(0, status(2204L));
        // A change to the selection sets addonTaskTriggered, which the add-on task test later sees
        // cleared.
        assertEquals("true", Devices.eiParam("addonTaskTriggered"));

        // 2205 was never added, so deleting it must leave the other rows unchanged.
        HostEvents.computersDeleted(List.of(2205L));
        assertEquals(0, status(2201L), "deleting a computer outside the selection removes nothing");
    }

    @Test
    void customGroupEventsAddAndRemoveItsMembers() {
        computer(2301L, "10.0.19045");
        computer(2302L, "10.0.19045");
        computer(2303L, "10.0.19045");
        // 2303 is both a member of Finance and selected on its own, so deleting the group must not
        // drop it.
        Devices.addCustomGroup(3301L, "Finance", 2301L, 2302L, 2303L);
        select(List.of(3301L), List.of(2303L));

        computer(2304L, "10.0.19045");
        // The membership table is changed to match the event before the event fires: 2304 joins
        // and 2302 leaves.
        HostJdbc.update("INSERT INTO CustomGroupMemberRel VALUES (3301, 2304)");
        HostJdbc.update("DELETE FROM CustomGroupMemberRel WHERE MEMBER_RESOURCE_ID = 2302");
        Properties modified = new Properties();
        modified.put("GroupName", "Finance");
        modified.put("newResourceAdded", Boolean.TRUE);
        // The added ids come as a Long array and the removed ids as an ArrayList, so the handler
        // reads both shapes.
        modified.put("newlyAddedResourcesLongList", new Long[]{2304L});
        modified.put("resourcesRemoved", Boolean.TRUE);
        modified.put("removedResourcesLongList", new ArrayList<>(List.of(2302L)));
        HostEvents.customGroupModified(3301L, 1L, modified);
        assertEquals(0, status(2304L));
        assertEquals(3, status(2302L));

        Properties deleted = new Properties();
        deleted.put("GroupName", "Finance");
        deleted.put("GroupMemberLongList", new Long[]{2301L, 2303L, 2304L});
        // Deleting the group removes its own selection row and marks each listed member 3, except
        // 2303, which stays selected on its own.
        HostEvents.customGroupDeleted(3301L, 1L, deleted);
        assertNull(HostJdbc.value("SELECT RESOURCE_ID FROM EIEnabledResource WHERE RESOURCE_ID = 3301"));
        assertEquals(3, status(2301L));
        assertEquals(3, status(2304L));
        assertEquals(0, status(2303L), "a computer selected on its own stays");
    }

    @Test
    void addonModificationTaskPublishesTheSelectionToTheAgents() throws Exception {
        computer(2401L, "10.0.19045");
        computer(2402L, "10.0.19045");
        Devices.addCustomGroup(3401L, "Ops", 2401L);
        select(List.of(3401L), List.of(2402L));
        // The published selection file for customer 1. After the select call, key 1 lists the
        // selected group ids, and after the task runs, key 0 lists the computer ids.
        Path resources = Paths.get(System.getProperty("server.home"), "client-data", "1", "intelligence", "ei-addon-resources.json");
        assertEquals(List.of(3401), new JSONObject(Files.readString(resources)).getJSONArray("1").toList());
        Properties deleted = new Properties();
        deleted.put("GroupMemberLongList", new Long[]{2401L});
        // Deleting the group only sets the trigger flag. The file still lists 3401 until the task
        // runs.
        HostEvents.customGroupDeleted(3401L, 1L, deleted);
        assertEquals("true", Devices.eiParam("addonTaskTriggered"));

        // the host runs the task when its minute has come; the add-on registry records the status last
        long start = System.currentTimeMillis();
        // The task runs on another thread, so the loop polls for a HostAddOnCustomer row modified
        // since start, checking every 50 ms for at most 20 s. The expected status 2 matches the
        // moduleStatus the select helper sends.
        SchedulerAPI.getInstance().executeAsynchronously("com.me.intelligence.core.tasks.IntelligenceAddonModificationTask", new HashMap(), new Properties());
        String recorded = "SELECT STATUS FROM HostAddOnCustomer WHERE ADD_ON_NAME = 'EndpointIntelligence' AND CUSTOMER_ID = 1 AND MODIFIED_TIME >= ?";
        while (HostJdbc.value(recorded, start) == null && System.currentTimeMillis() < start + 20000) {
            Thread.sleep(50);
        }
        assertEquals(2, ((Number) HostJdbc.value(recorded, start)).intValue());
        // A finished task clears the trigger flag. With the group gone, key 1 is empty and only
        // the computer 2402 remains, under key 0.
        assertNull(Devices.eiParam("addonTaskTriggered"));
        JSONObject published = new JSONObject(Files.readString(resources));
        assertEquals(List.of(2402), published.getJSONArray("0").toList());
        assertTrue(published.getJSONArray("1").isEmpty(), published.toString());
    }

    @Test
    void liteFiltersListTheOfficesAndGroupsOfTheUser() {
        TestHost.enableModule();
        // The office row is inserted directly with id 700, so the filter must read
        // BranchOfficeDetails.
        HostJdbc.update("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (700, 'Depot')");
        // Zeta is inserted before Alpha but must be listed after it, so the groups are ordered by
        // name, not by id or insertion.
        Devices.addCustomGroup(3451L, "Zeta");
        Devices.addCustomGroup(3452L, "Alpha");
        JSONArray offices = filter("branchOffice", TestHost.ADMIN);
        assertTrue(offices.toList().contains(Map.of("key", 700, "displayName", "Depot")), offices.toString());
        List<Object> groups = filter("cgFilter", TestHost.ADMIN).toList();
        assertTrue(groups.indexOf(Map.of("key", 3452, "displayName", "Alpha")) >= 0, groups.toString());
        assertTrue(groups.indexOf(Map.of("key", 3452, "displayName", "Alpha")) < groups.indexOf(Map.of("key", 3451, "displayName", "Zeta")));
        // A filter name the plug-in does not know answers 404.
        assertEquals(404, TestHost.asAdmin("GET", "/intelligence/api/filters/unknown", null, null).statusCode());
        // a technician is offered the groups mapped to their login, whose id differs from their user id
        HostJdbc.update("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (3461, 3462, 'mapped-technician')");
        HostJdbc.update("INSERT INTO UserCustomGroupMapping (LOGIN_ID, GROUP_RESOURCE_ID) VALUES (3461, 3451)");
        assertEquals(List.of(Map.of("key", 3451, "displayName", "Zeta")), filter("cgFilter", "mapped-technician").toList());
    }

    @Test
    void inventoryTelemetryGivesTheDatesTheHostHolds() {
        computer(2501L, "10.0.19045");
        // A warranty date of 0 is the case checked below, where 100102 gives a null value.
        HostJdbc.update("INSERT INTO InvComputerExtn (COMPUTER_ID, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) VALUES (2501, 1600000000000, 0)");
        // 100101 yields the shipping date and 100102 the warranty date, each wrapped in a
        // ServerDataBean.
        Map<Object, Object> values = TelemetryAccess.getServerTelemetryData(2501L, List.of(100101, 100102));
        assertEquals(1600000000000L, ((ServerDataBean) values.get(100101)).getDataValue());
        assertNull(((ServerDataBean) values.get(100102)).getDataValue(), "no warranty date: no value");
        // 2502 was never added, so it has no inventory row and the map comes back empty.
        assertTrue(TelemetryAccess.getServerTelemetryData(2502L, List.of(100101)).isEmpty(), "no inventory: nothing");
    }

    @Test
    void applicationEventTelemetryCountsTheDaysCrashes() {
        TestHost.enableModule();
        computer(2701L, "10.0.19045");
        Devices.manage(2701L);
        long now = System.currentTimeMillis();
        String crash = "C:\\Apps\\foo.exe,1.2.3,Foo,Acme,1.2,Foo Suite,1.2,0xc0000005,";
        // Three crash rows: one a minute old, one two days old and one 30 s old. Only the two
        // recent ones are counted, giving 2.
        Devices.upload(2701L, Devices.ruleId("app-crash"), "text/csv", "header\n" + crash + (now - 60000) + "\n" + crash + (now - 2 * 86400000L) + "\n"
                + crash + (now - 30000) + "\n");
        assertEquals(2, ((ServerDataBean) TelemetryAccess.getServerTelemetryData(2701L, List.of(100201)).get(100201)).getDataValue());
    }

    @Test
    void theAgentMetaRootIndexesThePluginsMetaFiles() throws Exception {
        TestHost.enableModule();
        // Generating from the root meta writes the index file read below.
        AgentMetaUtil.getInstance().metaGenerationFlow(FrameworkProvider.getAgentMetaDataAPI().getRootMeta());
        Path index = Paths.get(System.getProperty("server.home"), "client-data", "intelligence", "v1", "ei-meta-data.json");
        JSONObject root = new JSONObject(Files.readString(index));
        assertEquals("ei_meta_data", root.getString("meta_key"));
        List<String> keys = new ArrayList<>();
        root.getJSONArray("meta").forEach(m -> keys.add(((JSONObject) m).getString("meta_key")));
        // containsAll lets the index hold further keys besides these four.
        assertTrue(keys.containsAll(List.of("agent_config", "emitter_policies", "rule_templates", "rulesets_meta")), keys.toString());
    }

    @Test
    void theStartWritesTheNginxProxyFromThePluginsTemplate() throws Exception {
        // The host wrote the proxy file at start, so the file must name the port TestHost listens
        // on.
        int port = TestHost.base().getPort();
        Path home = Paths.get(System.getProperty("server.home"));
        String conf = Files.readString(home.resolve("nginx/conf/ei-nginx-proxy.conf"));
        assertTrue(conf.contains("proxy_pass http://127.0.0.1:" + port + ";"), conf);
        // The home path is canonical and uses forward slashes, even where the platform separator
        // is a backslash.
        assertTrue(conf.contains("alias " + home.toFile().getCanonicalPath().replace('\\', '/') + "/client-data/;"), conf);
        // Comment lines starting with # are stripped first, so the % check only covers
        // configuration lines.
        assertFalse(conf.replaceAll("(?m)^#.*$", "").contains("%"), conf);
    }

    /**
     * Asks for the "scope of management not defined" message as admin. The answer is 204 when
     * hidden and a JSON body when shown.
     */
    private static HttpResponse<String> message() {
        return TestHost.call("GET", "/intelligence/api/messages/EI_SOM_NOT_DEFINED_WRITE", null,
                "X-User", TestHost.ADMIN, "X-Customer", TestHost.CUSTOMER, "Accept", "application/json");
    }

    /**
     * Asserts 200 and returns only the values of the first filter group. Any other groups in the
     * answer are ignored.
     */
    private static JSONArray filter(String name, String user) {
        HttpResponse<String> response = TestHost.call("GET", "/intelligence/api/filters/" + name, null,
                "X-User", user, "X-Customer", TestHost.CUSTOMER, "Accept", "application/json");
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONArray("filterGroups").getJSONObject(0).getJSONArray("values");
    }

    /** Enables the module for the given groups and computers only (add-on status 2). */
    private static void select(List<Long> groups, List<Long> computers) {
        // Enables the module first. The PUT then narrows it to status 2, with the ids sent as
        // strings.
        TestHost.enableModule();
        JSONObject body = new JSONObject().put("moduleStatus", "2")
                .put("cg_list", groups.stream().map(String::valueOf).toList())
                .put("computer_list", computers.stream().map(String::valueOf).toList());
        HttpResponse<String> response = TestHost.asAdmin("PUT", "/intelligence/api/addon", body.toString(), "application/addonModule.v1+json");
        assertEquals(200, response.statusCode(), response.body());
    }

    private static void computer(long id, String osVersion) {
        // Every computer is a Windows machine named pc-<id>. Only the OS version decides whether
        // the module treats it as applicable.
        Devices.addComputer(id, "pc-" + id, "Windows", osVersion, null);
    }

    private static Integer status(long id) {
        // No row gives null, which is how the tests check that a computer was left out.
        Object value = HostJdbc.value("SELECT STATUS FROM EIManagedResource WHERE RESOURCE_ID = ?", id);
        return value == null ? null : ((Number) value).intValue();
    }
}
