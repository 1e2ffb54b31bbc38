/*
 * Checks the insight endpoints against values derived by hand from the Fleet data, across three
 * scopes: none, branch office North (pc-1, pc-2) and custom group Lab (pc-2, pc-3). Fleet.build
 * runs once before the tests. The get, json and groups helpers build <id>/<endpoint> paths under
 * BASE with the scope filter appended; json and groups also fail unless the answer is 200.
 * Expectation tables are indexed by scope in the order Fleet.scopes returns. The trend expectation
 * is recomputed from event times in the local zone, so it holds at any time of day.
 */
package com.me.intelligence.core.api.v1.controller;

import static com.me.intelligence.core.api.v1.controller.Fleet.DAY;
import static com.me.intelligence.core.api.v1.controller.Fleet.HOUR;
import static com.me.intelligence.core.api.v1.controller.Fleet.NOW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.intelligence.Devices;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GET /intelligence/api/insights/*, on the Fleet's insights, unfiltered and per branch office and custom group. */
class InsightsTest {

    private static final String BASE = "/insights/";
    /**
     * The troubleshoot media type is also sent for trend requests.
     */
    private static final String SUMMARY = "application/insightSummaryJson.v1+json", TROUBLESHOOT = "application/insightTroubleshootJson.v1+json";

    /**
     * Fleet.build is synchronized and returns once north is set, so the fleet is built only once
     * per JVM even if other test classes call it too.
     */
    @BeforeAll
    static void fleet() throws InterruptedException {
        Fleet.build();
    }

    /**
     * For example, insight 5 with path "trend?duration=4" and filter "cgFilter=7001" gives
     * /insights/5/trend?duration=4&cgFilter=7001. With a plain path, the filter follows a "?".
     */
    private static HttpResponse<String> get(long insight, String path, String media, String filter) {
        return Api.get(Fleet.scoped(BASE + insight + "/" + path, filter), media);
    }

    private static JSONObject json(long insight, String path, String media, String filter) {
        HttpResponse<String> response = get(insight, path, media, filter);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * Troubleshoot answers a JSON array of groups, not an object.
     */
    private static JSONArray groups(long insight, String filter) {
        HttpResponse<String> response = get(insight, "troubleshoot", TROUBLESHOOT, filter);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONArray(response.body());
    }

    @Test
    void indicatorDeviceCountGivesTheDevicesAffectedByHardwareAndApplicationInsights() {
        // Unscoped. pc-4 (battery 90 %, 80 GB free, no crashes) is in neither count, and the
        // counts come back as strings.
        HttpResponse<String> response = Api.get(BASE + "indicatorDeviceCount", "application/indicatorsDeviceCount.v1+json");
        assertEquals(200, response.statusCode(), response.body());
        // hardware: pc-1 (cpu, memory, warranty, age), pc-2 (cpu, disk), pc-3 (battery, warranty, age); application: foo on pc-1, pc-3, bar on pc-2
        assertEquals(new JSONArray("[{\"indicatorId\":\"0\",\"displayName\":\"Hardware-affected devices\",\"affectedCount\":\"3\"},"
                + "{\"indicatorId\":\"1\",\"displayName\":\"Application-affected devices\",\"affectedCount\":\"3\"}]").toString(),
                new JSONArray(response.body()).toString());
    }

    @Test
    void insightSummaryCountsTheAffectedDevicesAndEventsInScope() {
        // crashInsight finds foo's insight through its application_exe_id parameter, since
        // app-crash insights exist per application.
        long cpu = Fleet.insight("cpu-usage"), battery = Fleet.insight("battery-health"), foo = Fleet.crashInsight("foo.exe");
        // per scope (all, North, Lab): affected devices, events, text
        Object[][] expected = {
                {cpu, "2", "3", "50% of devices had CPU usage above 80%"}, {cpu, "2", "3", "100% of devices had CPU usage above 80%"},
                {cpu, "1", "1", "50% of devices had CPU usage above 80%"},
                {battery, "1", "1", "25% of devices have poor battery health"}, {battery, "0", "0", "0% of devices have poor battery health"},
                {battery, "1", "1", "50% of devices have poor battery health"},
                {foo, "2", "3", "foo.exe crashed 3 times in the last day"}, {foo, "1", "2", "foo.exe crashed 2 times in the last day"},
                {foo, "1", "1", "foo.exe crashed 1 times in the last day"}};
        // There are three rows per insight, so row i uses scope i % 3. For cpu in North, pc-1 and
        // pc-2 both had an event: 2 of 2 devices gives 100 %, and their events are 2 + 1 = 3. In
        // Lab only pc-2 had one, and 1 of 2 gives 50 %. For battery across all four devices only
        // pc-3 is affected, giving 25 %.
        for (int i = 0; i < expected.length; i++) {
            JSONObject summary = json((Long) expected[i][0], "insightSummary", SUMMARY, Fleet.scopes()[i % 3]);
            assertEquals(expected[i][1], summary.getString("affectedDevices"), summary.toString());
            assertEquals(expected[i][2], summary.getString("totalEvents"), summary.toString());
            assertEquals(expected[i][3], summary.getString("insight"));
            assertTrue(summary.getBoolean("isTroubleshootApplicable"));
        }
        JSONObject crash = json(foo, "insightSummary", SUMMARY, null);
        // Crash summaries have a summary view and the label "Total crashes " with its trailing
        // space; the cpu summary has no summary view.
        assertEquals(List.of("Total crashes ", "EIAppCrashInsightsView", "EIAppCrashSummaryView", "13002", true),
                List.of(crash.get("label"), crash.get("viewName"), crash.get("summaryViewName"), crash.get("viewId"), crash.get("isSummaryAvailable")));
        JSONObject usage = json(cpu, "insightSummary", SUMMARY, null);
        assertEquals(List.of("Total incidents", "EICPUUsageInsightsView", false), List.of(usage.get("label"), usage.get("viewName"), usage.get("isSummaryAvailable")));
        // a branch office without devices: 0 %, and no crash of foo there in the last day
        String empty = "branchOffice=" + Devices.addBranchOffice("Empty");
        JSONObject none = json(cpu, "insightSummary", SUMMARY, empty);
        assertEquals(List.of("0% of devices had CPU usage above 80%", "EICPUUsageInsightsView"), List.of(none.get("insight"), none.get("viewName")));
        assertEquals("foo.exe crashed 0 times in the last day", json(foo, "insightSummary", SUMMARY, empty).getString("insight"));
    }

    @Test
    void insightsMetaGivesTheCriteriaAndTheFirstOccurrenceInScope() {
        long cpu = Fleet.insight("cpu-usage"), foo = Fleet.crashInsight("foo.exe");
        // first cpu incident: pc-1 2 days ago (all, North), pc-2 1 h ago (Lab); first foo crash: pc-3 3 h ago, pc-1 2 h ago, pc-3
        long[][] added = {{NOW - 2 * DAY, NOW - 2 * DAY, NOW - HOUR}, {NOW - 3 * HOUR, NOW - 2 * HOUR, NOW - 3 * HOUR}};
        long[] insights = {cpu, foo};
        for (int i = 0; i < 2; i++) {
            // generatedTime is the insight's last run, the same in every scope. It is formatted
            // with Utils.getTime, like addedTime.
            String generated = Utils.getTime((Long) HostJdbc.value("SELECT LAST_UPDATED_TIME FROM InsightMeta WHERE INSIGHT_ID = ?", insights[i]));
            for (int scope = 0; scope < 3; scope++) {
                JSONObject meta = json(insights[i], "insightsMeta", "application/insightsMeta.v1+json", Fleet.scopes()[scope]);
                // addedTime is the earliest event among the scope's computers, not the insight's
                // overall first; for cpu in Lab it is pc-2's event 1 h ago.
                assertEquals(Utils.getTime(added[i][scope]), meta.getString("addedTime"), meta.toString());
                assertEquals(generated, meta.getString("generatedTime"));
                assertEquals("Windows", meta.getString("platform"));
            }
        }
        JSONObject usage = json(cpu, "insightsMeta", "application/insightsMeta.v1+json", null);
        assertEquals(List.of("System", "High CPU usage", "CPU usage stays above 80% for 5 minutes or more"),
                List.of(usage.get("category"), usage.get("indicator"), usage.get("criteria")));
        JSONObject crash = json(foo, "insightsMeta", "application/insightsMeta.v1+json", null);
        assertEquals(List.of("Application", "Application crashes", "Any application crash"),
                List.of(crash.get("category"), crash.get("indicator"), crash.get("criteria")));
    }

    @Test
    void insightRecommendationShowsTheFixLinkToTheRolesOfTheMappingAndLearnMoreToAll() {
        String media = "application/insightsRecommendation.v1+json";
        long disk = Fleet.insight("free-disk-space");
        // For the default caller, the disk insight offers the fix link, type "1" and learnMoreLink
        // "/".
        JSONObject fix = json(disk, "insightRecommendation", media, null);
        assertEquals(List.of("Free up disk space by removing unused files and applications.", "1", true, "/"),
                List.of(fix.get("recommendationAction"), fix.get("recommendationType"), fix.get("toDisplayFixNowLink"), fix.get("learnMoreLink")));
        JSONObject learn = json(Fleet.crashInsight("foo.exe"), "insightRecommendation", media, null);
        assertEquals(List.of("0", true), List.of(learn.get("recommendationType"), learn.get("toDisplayFixNowLink")));
        // no learn-more text for it
        assertTrue(learn.isNull("learnMoreLink"));
        JSONObject plain = json(Fleet.insight("cpu-usage"), "insightRecommendation", media, null);
        assertEquals(List.of("Find the processes that use the most CPU and update, limit or remove them.", false),
                List.of(plain.get("recommendationAction"), plain.get("toDisplayFixNowLink")));
        // a reader (EndpointIntelligence_Read, All_Managed_Computer) holds no role of the fix link
        Devices.addUser(32, "ei-viewer", "EndpointIntelligence_Read", "All_Managed_Computer");
        // This is the same insight as fix above with only the caller changed, so the false link
        // follows from the viewer's roles.
        HttpResponse<String> response = Api.call("ei-viewer", "GET", BASE + disk + "/insightRecommendation", media, null, null);
        assertEquals(200, response.statusCode(), response.body());
        assertFalse(new JSONObject(response.body()).getBoolean("toDisplayFixNowLink"));
    }

    @Test
    void troubleshootRanksTheValuesTheAffectedRecordsShare() {
        // Relevance is a value's rounded share of the records: render in 3 of 3 events gives 100,
        // and chrome in 2 of 3 gives 67. For model, each event counts once per process: pc-1's two
        // Latitude events give 10 records and pc-2's one OptiPlex event gives 5, so 10 of 15 is
        // 67. Groups are expected in relevance order with inconclusive ones last. A group is
        // inconclusive (-1) when its top values tie or it has no rows. Only five rows are expected
        // for the twelve processes, with ties in name order.
        long cpu = Fleet.insight("cpu-usage"), foo = Fleet.crashInsight("foo.exe");
        // 3 cpu events of 5 processes: render in all, chrome in 2; 2 of them on a Latitude
        assertGroups(groups(cpu, null), "exeName", "Most events share render.exe (relevance 100%)", 100,
                "[[\"render.exe\",\"3\",\"100\"],[\"chrome.exe\",\"2\",\"67\"],[\"code.exe\",\"1\",\"33\"],[\"excel.exe\",\"1\",\"33\"],[\"java.exe\",\"1\",\"33\"]]",
                "model", "Most events share Latitude 5420 (relevance 67%)", 67, "[[\"Latitude 5420\",\"10\",\"67\"],[\"OptiPlex 7090\",\"5\",\"33\"]]");
        // in Lab only pc-2's event: its five processes tie
        assertGroups(groups(cpu, "cgFilter=" + Fleet.LAB), "model", "Most events share OptiPlex 7090 (relevance 100%)", 100, "[[\"OptiPlex 7090\",\"5\",\"100\"]]",
                "exeName", "No single common factor was found", -1,
                "[[\"code.exe\",\"1\",\"100\"],[\"java.exe\",\"1\",\"100\"],[\"render.exe\",\"1\",\"100\"],[\"slack.exe\",\"1\",\"100\"],[\"zoom.exe\",\"1\",\"100\"]]");
        // foo's 3 crashes: 2 of version 1.2.3 on build 19045, three error codes
        assertGroups(groups(foo, null), "appExeVersion", "Most crashes share 1.2.3 (relevance 67%)", 67, "[[\"1.2.3\",\"2\",\"67\"],[\"1.2.4\",\"1\",\"33\"]]",
                "osVersion", "Most crashes share 10.0.19045 (relevance 67%)", 67, "[[\"10.0.19045\",\"2\",\"67\"],[\"10.0.22631\",\"1\",\"33\"]]",
                "errorCode", "No single common factor was found", -1, "[[\"0xc0000005\",\"1\",\"33\"],[\"0xc0000409\",\"1\",\"33\"],[\"0xe0434352\",\"1\",\"33\"]]");
        // In North only pc-1's two foo crashes remain, both 1.2.3 on 19045, so those groups reach
        // 100, while the two error codes tie at 50.
        assertGroups(groups(foo, "branchOffice=" + Fleet.north), "appExeVersion", "Most crashes share 1.2.3 (relevance 100%)", 100, "[[\"1.2.3\",\"2\",\"100\"]]",
                "osVersion", "Most crashes share 10.0.19045 (relevance 100%)", 100, "[[\"10.0.19045\",\"2\",\"100\"]]",
                "errorCode", "No single common factor was found", -1, "[[\"0xc0000005\",\"1\",\"50\"],[\"0xe0434352\",\"1\",\"50\"]]");
        // the battery below 60 % is pc-3's, an OptiPlex on the Balanced plan; none in North
        long battery = Fleet.insight("battery-health");
        // pc-3's 30000 of 60000 design capacity is 50 % and pc-4's 54000 is 90 %, so only pc-3
        // counts. North holds neither, so both groups there are empty and inconclusive.
        assertGroups(groups(battery, null), "model", "Most affected devices share OptiPlex 7090 (relevance 100%)", 100, "[[\"OptiPlex 7090\",\"1\",\"100\"]]",
                "powerPlan", "Most affected devices share Balanced (relevance 100%)", 100, "[[\"Balanced\",\"1\",\"100\"]]");
        assertGroups(groups(battery, "branchOffice=" + Fleet.north), "model", "No single common factor was found", -1, "[]",
                "powerPlan", "No single common factor was found", -1, "[]");
    }

    /** The groups in order, each as identifier, summary, relevance score and its data rows. */
    private static void assertGroups(JSONArray groups, Object... expected) {
        // expected comes in fours per group, so the group count must equal expected.length / 4; a
        // missing or extra group fails before any field is compared.
        assertEquals(expected.length / 4, groups.length(), groups.toString());
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i).getJSONObject("troubleshootGroup");
            assertEquals(expected[4 * i], group.getString("identifier"), groups.toString());
            assertEquals(expected[4 * i + 1], group.getString("summary"));
            assertEquals(expected[4 * i + 2], group.getInt("relevanceScore"));
            // inconclusive must be true exactly when the expected relevance is negative.
            assertEquals((Integer) expected[4 * i + 2] < 0, group.getBoolean("inconclusive"));
            // Both sides are serialized, so rows compare in order and by exact string values.
            assertEquals(new JSONArray((String) expected[4 * i + 3]).toString(), group.getJSONObject("troubleshootSummary").getJSONArray("data").toString());
        }
    }

    @Test
    void trendCountsTheAffectedDevicesPerDay() {
        // perDay cuts days in the JVM's default zone, so the assertions expect the endpoint's day
        // keys in that zone too.
        ZoneId zone = ZoneId.systemDefault();
        // cpu events: pc-1 1 h and 2 days ago, pc-2 1 h ago; foo crashes: pc-1 2 h and 1 h ago, pc-3 3 h ago
        long[][] cpu = {{Fleet.PC1, NOW - HOUR}, {Fleet.PC1, NOW - 2 * DAY}, {Fleet.PC2, NOW - HOUR}};
        long[][] foo = {{Fleet.PC1, NOW - 2 * HOUR}, {Fleet.PC1, NOW - HOUR}, {Fleet.PC3, NOW - 3 * HOUR}};
        for (int scope = 0; scope < 3; scope++) {
            // Expected days are recomputed rather than hard-coded, because an event 1 h ago falls
            // on yesterday when the test runs just after midnight. With duration 4, unscoped cpu
            // expects 2 for today (pc-1 and pc-2, after 01:00), 1 for two days back (pc-1) and 0
            // for the other two days.
            assertEquals(perDay(cpu, scope, 4, zone), trend(Fleet.insight("cpu-usage"), 4, Fleet.scopes()[scope]));
            assertEquals(perDay(foo, scope, 4, zone), trend(Fleet.crashInsight("foo.exe"), 4, Fleet.scopes()[scope]));
        }
        // no duration: no days
        HttpResponse<String> response = Api.get(BASE + Fleet.insight("cpu-usage") + "/trend", TROUBLESHOOT);
        assertEquals("{}", response.body());
    }

    private static Map<Long, Integer> trend(long insight, int days, String filter) {
        // Keys are start-of-day epoch milliseconds as strings; values are device counts.
        JSONObject json = json(insight, "trend?duration=" + days, TROUBLESHOOT, filter);
        // The TreeMap only orders the days in a failure message; map equality ignores order.
        Map<Long, Integer> trend = new TreeMap<>();
        json.keySet().forEach(key -> trend.put(Long.valueOf(key), json.getInt(key)));
        return trend;
    }

    /** The distinct computers of the scope with an event, per local day of the last days days. */
    private static Map<Long, Integer> perDay(long[][] events, int scope, int days, ZoneId zone) {
        Set<Long> members = new HashSet<>();
        for (long pc : Fleet.members(scope)) {
            members.add(pc);
        }
        Map<Long, Integer> expected = new TreeMap<>();
        LocalDate today = LocalDate.now(zone);
        // Every one of the days gets an entry, zero included; days 4 gives today and the three
        // days before.
        for (int back = days - 1; back >= 0; back--) {
            LocalDate day = today.minusDays(back);
            Set<Long> devices = new HashSet<>();
            for (long[] event : events) {
                // An event counts only if its computer is in the scope and its local date is that
                // day. The set counts a computer once, however many events it had.
                if (members.contains(event[0]) && LocalDate.ofInstant(Instant.ofEpochMilli(event[1]), zone).equals(day)) {
                    devices.add(event[0]);
                }
            }
            // The key is the day's local midnight in epoch milliseconds.
            expected.put(day.atStartOfDay(zone).toInstant().toEpochMilli(), devices.size());
        }
        return expected;
    }

    @Test
    void insightsWithoutATroubleshootingQueryAreNotOfferedAndRefused() {
        // These four insights have no troubleshooting query: the summary says so, and the
        // troubleshoot endpoint answers 500 with GENERIC0005.
        for (String name : new String[]{"free-disk-space", "free-disk-space-os", "warranty", "device-age"}) {
            long insight = Fleet.insight(name);
            assertFalse(json(insight, "insightSummary", SUMMARY, null).getBoolean("isTroubleshootApplicable"), name);
            HttpResponse<String> response = get(insight, "troubleshoot", TROUBLESHOOT, null);
            assertEquals(500, response.statusCode(), name);
            assertEquals("GENERIC0005", new JSONObject(response.body()).getString("errorCode"));
        }
    }

    @Test
    void anUnknownInsightHasAnEmptySummaryAndNoTroubleshootingOrTrend() {
        // An unknown id still answers 200 for the summary, with zero devices, empty texts and the
        // default label.
        JSONObject summary = json(9999, "insightSummary", SUMMARY, null);
        assertEquals(List.of("0", "", "", "Total incidents", false),
                List.of(summary.get("affectedDevices"), summary.get("insight"), summary.get("viewName"), summary.get("label"), summary.get("isTroubleshootApplicable")));
        // Meta and recommendation return "{}". Troubleshoot and a numeric trend answer 500, while
        // a non-numeric duration answers 404.
        assertEquals("{}", get(9999, "insightsMeta", "application/insightsMeta.v1+json", null).body());
        assertEquals("{}", get(9999, "insightRecommendation", "application/insightsRecommendation.v1+json", null).body());
        assertEquals(500, get(9999, "troubleshoot", TROUBLESHOOT, null).statusCode());
        assertEquals(500, get(9999, "trend?duration=7", TROUBLESHOOT, null).statusCode());
        assertEquals(404, get(9999, "trend?duration=week", TROUBLESHOOT, null).statusCode());
    }
}
