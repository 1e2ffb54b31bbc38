/*
 * Tests the /common endpoints after one full round trip. The module is enabled, a reader account
 * is created, and computer 7301 is managed and uploads a single application crash. The insight
 * scheduler is then run once. The tests compare the answers with values read back from the
 * scheduler and the EIParams table, so they follow the real run times. Admin-only endpoints are
 * checked against the reader account for 403.
 */
package com.me.intelligence.core.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.onpremise.start.HostEvents;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /common endpoints after a managed computer's upload and the host's run of the score and insight scheduler. */
class CommonTest {

    /**
     * Holds the read role and All_Managed_Computer but no admin role, so it sees the read-only
     * pages and is refused the admin-only actions.
     */
    private static final String READER = "common-reader";

    @BeforeAll
    static void managedComputerAndTheRun() throws Exception {
        TestHost.enableModule();
        // Account id 501 is used as login, user and account id together.
        Devices.addUser(501, READER, "EndpointIntelligence_Read", "All_Managed_Computer");
        Devices.addComputer(7301, "pc-a");
        Devices.manage(7301);
        // The crash row is timestamped one minute ago, so it falls within the last day.
        // Devices.upload returns only after the data queue is idle, so the scheduler run below
        // sees the row.
        Devices.upload(7301, Devices.ruleId("app-crash"), "text/csv", "header\nC:\\Apps\\foo.exe,1.2.3,Foo,Acme,1.2,Foo Suite,1.2,0xc0000005,"
                + (System.currentTimeMillis() - 60000) + "\n");
        SchedulerAPI.getInstance().runNow("EIIncidentGeneratorScheduler");
    }

    /**
     * Fails on any status other than 200 before parsing the body as one JSON object.
     */
    private static JSONObject getJson(String user, String path, String accept) {
        HttpResponse<String> response = Api.call(user, "GET", path, accept, null, null);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static String nextRun() {
        // The expected text uses the same Utils.getTime formatting as the endpoint, so the
        // comparison does not depend on the locale or time zone.
        return Utils.getTime(SchedulerAPI.getInstance().getNextExecutionTimeForSchedule("EIIncidentGeneratorScheduler"));
    }

    @Test
    void metaAnswersTheRuleSetAgentIntroAndDataState() {
        JSONObject meta = getJson(TestHost.ADMIN, "/common/meta", "application/intelligenceMeta.v1+json");
        // The answer is compared as a map, so key order does not matter but every key and value
        // must match exactly.
        assertEquals(new JSONObject("{\"rulesetId\":\"1\",\"extensionStatus\":true,\"showOverviewIntro\":true,\"initialDataPrepared\":true,"
                + "\"isEIAgentInstalled\":true}").toMap(), meta.toMap());
    }

    @Test
    void nextDataProcessTimeAnswersTheSchedulersNextRun() {
        assertEquals(nextRun(), getJson(TestHost.ADMIN, "/common/nextDataProcessTime", "application/nextDataProcessTime.v1+json").get("nextDataProcessingTime"));
    }

    @Test
    void leftPaneAnswersThePagesTheUsersRolesAllow() {
        assertEquals(List.of("Endpoint Intelligence", "overview:intelligence.overview", "insights:intelligence.insights", "devices:intelligence.devices",
                "settings:intelligence.settings", "Extensions", "extension:intelligence.extension new"), leftPane(TestHost.ADMIN));
        assertEquals(List.of("Endpoint Intelligence", "overview:intelligence.overview", "insights:intelligence.insights", "devices:intelligence.devices"),
                leftPane(READER));
    }

    /**
     * Flattens the pane into one line per section display name, then "name:route" per page, with "
     * new" added when the page has an isNew key.
     */
    private static List<String> leftPane(String user) {
        HttpResponse<String> response = Api.call(user, "GET", "/common/left-pane", "application/intelligenceLeftPaneComponents.v1+json", null, null);
        assertEquals(200, response.statusCode(), response.body());
        List<String> pane = new ArrayList<>();
        for (Object section : new JSONArray(response.body())) {
            pane.add(((JSONObject) section).getString("displayName"));
            for (Object page : ((JSONObject) section).getJSONArray("pages")) {
                JSONObject p = (JSONObject) page;
                pane.add(p.getString("name") + ":" + p.getString("route") + (p.has("isNew") ? " new" : ""));
            }
        }
        return pane;
    }

    @Test
    void overviewIntroStatusIsKeptPerUser() {
        HttpResponse<String> response = Api.call(READER, "POST", "/common/updateOverviewIntroStatus", "*/*", "{\"status\":\"false\"}",
                "application/updateOverviewIntroViewStatus.v1+json");
        assertEquals(204, response.statusCode(), response.body());
        // The reader's flag turns false while the admin's stays true, which shows the flag is
        // stored per user.
        assertEquals(false, getJson(READER, "/common/meta", "application/intelligenceMeta.v1+json").get("showOverviewIntro"));
        assertEquals(true, getJson(TestHost.ADMIN, "/common/meta", "application/intelligenceMeta.v1+json").get("showOverviewIntro"));
    }

    @Test
    void lastUpdatedTimeAnswersTheLastInsightRun() {
        // Long.valueOf fails the test if the run did not store INSIGHT_LAST_GENERATED_TIME.
        assertEquals(Utils.getTime(Long.valueOf(Devices.eiParam("INSIGHT_LAST_GENERATED_TIME"))),
                getJson(TestHost.ADMIN, "/common/lastUpdatedTime", "application/lastUpdatedTime.v1+json").get("lastUpdatedTime"));
    }

    @Test
    void ruleDetailsAnswerTheEnabledRuleOfATemplateToAdminsOnly() {
        String accept = "application/getRuleDetails.v1+json";
        HttpResponse<String> cpu = Api.call(TestHost.ADMIN, "GET", "/common/getRuleDetails?ruleTemplateName=cpu-usage", accept, null, null);
        // The body is the bare rule id, not JSON. The unknown template gpu-usage answers an empty
        // body.
        assertEquals(List.of(200, Devices.ruleId("cpu-usage")), List.of(cpu.statusCode(), cpu.body()));
        assertEquals("", Api.call(TestHost.ADMIN, "GET", "/common/getRuleDetails?ruleTemplateName=gpu-usage", accept, null, null).body());
        assertEquals(403, Api.call(READER, "GET", "/common/getRuleDetails?ruleTemplateName=cpu-usage", accept, null, null).statusCode());
    }

    @Test
    void viewListAnswersTheConfiguredViews() {
        HttpResponse<String> response = Api.get("/common/getViewList", "application/getViewList.v1+json");
        assertEquals(200, response.statusCode(), response.body());
        JSONArray views = new JSONArray(response.body());
        // Sixteen views are expected, with EIInsightsView first and EIDeviceScoresView last at
        // index 15.
        assertEquals(List.of(16, "EIInsightsView", "EIDeviceScoresView"), List.of(views.length(), views.get(0), views.get(15)));
    }

    @Test
    void generateScoreOrInsightAnswersTheRequestToAdminsOnly() {
        String accept = "application/generateScoreOrInsight.v1+json";
        // actionToPerform=1 answers SUCCESS, while a call without the parameter gets an empty
        // object.
        HttpResponse<String> asked = Api.call(TestHost.ADMIN, "POST", "/common/generateScoreOrInsight?actionToPerform=1", accept, null, null);
        assertEquals(List.of(200, "{\"status\":\"SUCCESS\"}"), List.of(asked.statusCode(), asked.body()));
        // without the action nothing is asked
        assertEquals("{}", Api.call(TestHost.ADMIN, "POST", "/common/generateScoreOrInsight", accept, null, null).body());
        assertEquals(403, Api.call(READER, "POST", "/common/generateScoreOrInsight?actionToPerform=1", accept, null, null).statusCode());
    }

    @Test
    void viewScopeModifiedInfoTellsOfAScopeChangeSinceTheRun() {
        String accept = "application/getViewScopeModifiedInfo.v1+json";
        // Right after the run the content is empty. Adding 7302 and sending the host's
        // computers-added event makes the message quote the last run and the next one.
        assertEquals("", getJson(TestHost.ADMIN, "/common/viewScopeModifiedInfo", accept).get("content"));
        Devices.addComputer(7302, "pc-b");
        HostEvents.computersAdded(List.of(7302L));
        assertEquals("Insights and scores were last generated on " + Utils.getTime(Long.valueOf(Devices.eiParam("lastIncidentGeneratedTime")))
                + ". Changes to the managed devices show after the next run on " + nextRun() + ".",
                getJson(TestHost.ADMIN, "/common/viewScopeModifiedInfo", accept).get("content"));
    }
}
