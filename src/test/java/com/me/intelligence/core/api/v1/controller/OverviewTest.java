/*
 * Tests the overview endpoints against a fleet that is built once before any test runs. Each test
 * loops over the three scopes returned by Fleet.scopes() and computes its expected values from the
 * same scope's members. For scores, it reads each member's newest stored experience score from the
 * database, so the endpoint's averages and counts are checked against figures derived
 * independently. The get helper builds the scoped path and the media type and fails on any status
 * other than 200. The last two tests call the endpoints directly, to cover the header and role
 * checks and the duration parameter.
 */
package com.me.intelligence.core.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GET /intelligence/api/overview/*, on the Fleet's scores and insights, unfiltered and per branch office and custom group. */
class OverviewTest {

    /**
     * Prefix for the overview paths passed to Api. The header test also adds it after Api.BASE for
     * its raw call.
     */
    private static final String BASE = "/overview/";

    @BeforeAll
    static void fleet() throws InterruptedException {
        Fleet.build();
    }

    /** The experience scores the score run stored for the computers of a scope. */
    private static List<Integer> scores(int scope) {
        // Produces one score per member of the scope, each taken from the member's row with the
        // latest CALCULATED_TIME.
        List<Integer> scores = new ArrayList<>();
        for (long pc : Fleet.members(scope)) {
            scores.add(((Number) HostJdbc.value("SELECT EXPERIENCE_SCORE FROM ResourceExperienceScore WHERE RESOURCE_ID = ?"
                    + " ORDER BY CALCULATED_TIME DESC LIMIT 1", pc)).intValue());
        }
        return scores;
    }

    private static int mean(List<Integer> scores) {
        // Rounds the average down, and an empty list gives 0. For example, scores 71 and 74
        // average 72.5, which gives 72.
        return (int) Math.floor(scores.stream().mapToInt(Integer::intValue).average().orElse(0));
    }

    private static HttpResponse<String> get(String path, String media, String filter) {
        // The media type is built as application/<media>.v1+json; for example, "deviceExperience"
        // becomes application/deviceExperience.v1+json.
        HttpResponse<String> response = Api.get(Fleet.scoped(BASE + path, filter), "application/" + media + ".v1+json");
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    @Test
    void deviceExperienceAveragesTheLatestScoresAndCountsThemAgainstTheBaseline() {
        // The same index selects both the filter and the members, so the expected and the answered
        // figures cover the same computers.
        for (int scope = 0; scope < 3; scope++) {
            List<Integer> scores = scores(scope);
            JSONObject json = new JSONObject(get("deviceExperience", "deviceExperience", Fleet.scopes()[scope]).body());
            assertEquals(mean(scores), json.getInt("overallExpericeScore"), json.toString());
            assertEquals(70, json.getInt("baselineScore"));
            // no score of yesterday to compare with
            assertTrue(json.isNull("diffFromPrevious"));
            JSONObject count = json.getJSONObject("deviceCount");
            assertEquals(scores.size(), count.getInt("overall"));
            // The counts come back as strings. A score of exactly 70 counts as above the baseline
            // and 69 as below.
            assertEquals(String.valueOf(scores.stream().filter(s -> s >= 70).count()), count.getString("aboveBaseline"));
            assertEquals(String.valueOf(scores.stream().filter(s -> s < 70).count()), count.getString("belowBaseline"));
        }
    }

    @Test
    void overallExperienceCountsTheDevicesPerScoreRange() {
        for (int scope = 0; scope < 3; scope++) {
            List<Integer> scores = scores(scope);
            JSONArray ranges = new JSONArray(get("overallExperience", "overallExperience", Fleet.scopes()[scope]).body());
            // The ranges are closed at both ends and contain only whole scores, so 25 is counted
            // in "0-25" and 26 in "26-50".
            int[][] bounds = {{0, 25}, {26, 50}, {51, 75}, {76, 100}};
            assertEquals(4, ranges.length());
            for (int i = 0; i < 4; i++) {
                int low = bounds[i][0], high = bounds[i][1];
                assertEquals(low + "-" + high, ranges.getJSONObject(i).getString("scoreRange"));
                assertEquals(String.valueOf(scores.stream().filter(s -> s >= low && s <= high).count()), ranges.getJSONObject(i).getString("deviceCount"));
            }
        }
    }

    @Test
    void experienceScoreRangeGivesOneEntryPerDayWithTodaysScore() {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        for (int scope = 0; scope < 3; scope++) {
            // With duration=3, the answer must hold three days, oldest first, ending with today.
            JSONObject json = new JSONObject(get("experienceScoreRange?duration=3", "experienceScoreRange", Fleet.scopes()[scope]).body());
            assertEquals(70, json.getInt("baselineScore"));
            JSONArray days = json.getJSONArray("overallExperience");
            assertEquals(3, days.length(), json.toString());
            for (int i = 0; i < 3; i++) {
                JSONObject day = days.getJSONObject(i);
                // Each date is local midnight in the system zone, in epoch milliseconds. Entry 0
                // is two days ago and entry 2 is today.
                assertEquals(today.minusDays(2 - i).atStartOfDay(zone).toInstant().toEpochMilli(), day.getLong("date"));
                // only today has a score; with no score the day before, today's change is unknown
                assertEquals(i == 2 ? mean(scores(scope)) : null, day.isNull("experienceScore") ? null : day.getInt("experienceScore"));
                assertTrue(day.isNull("diffFromPrevious"));
            }
        }
    }

    @Test
    void overViewInsightShowsTheFiveMostAffectingInsightsCountedInScope() {
        // insight -> affected devices per scope (all, North, Lab), and the text the card starts with per scope
        long cpu = Fleet.insight("cpu-usage"), foo = Fleet.crashInsight("foo.exe");
        // Maps each insight id to the number of devices it affects per scope index: 0 for all, 1
        // for North, 2 for Lab.
        Map<Long, int[]> affected = new HashMap<>();
        affected.put(cpu, new int[]{2, 2, 1});
        affected.put(Fleet.insight("memory-usage"), new int[]{1, 1, 0});
        affected.put(Fleet.insight("battery-health"), new int[]{1, 0, 1});
        affected.put(Fleet.insight("free-disk-space"), new int[]{1, 1, 1});
        affected.put(Fleet.insight("free-disk-space-os"), new int[]{1, 1, 1});
        affected.put(Fleet.insight("warranty"), new int[]{2, 1, 1});
        affected.put(Fleet.insight("device-age"), new int[]{2, 1, 1});
        affected.put(foo, new int[]{2, 1, 1});
        affected.put(Fleet.crashInsight("bar.exe"), new int[]{1, 1, 1});
        // The card texts differ by scope because the percentage and the crash count are computed
        // within the scope. For example, foo.exe crashed 3 times in all, 2 in North and 1 in Lab.
        String[] cpuText = {"50% of devices had CPU usage above 80%", "100% of devices had CPU usage above 80%", "50% of devices had CPU usage above 80%"};
        String[] fooText = {"foo.exe crashed 3 times in the last day", "foo.exe crashed 2 times in the last day", "foo.exe crashed 1 times in the last day"};
        for (int scope = 0; scope < 3; scope++) {
            JSONArray cards = new JSONArray(get("overViewInsight", "overViewInsights", Fleet.scopes()[scope]).body());
            // At least eight insights affect a device in every scope, so the answer is cut to
            // exactly five cards.
            assertEquals(5, cards.length(), cards.toString());
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.getJSONObject(i);
                long id = card.getLong("insightId");
                // a card only for an insight affecting a device in scope, with that count
                assertTrue(affected.get(id)[scope] > 0, card.toString());
                assertEquals(affected.get(id)[scope], card.getInt("affectedDeviceCount"), card.toString());
                // Only the two crash insights are application indicators; every other card must be
                // a system indicator.
                boolean application = id == foo || id == Fleet.crashInsight("bar.exe");
                assertEquals(application ? "application-indicator" : "system-indicator", card.getString("indicatorKey"));
                assertEquals(application ? "Application indicator" : "System indicator", card.getString("indicator"));
                // In every scope, the first four cards must be the insights with two affected
                // devices across the whole fleet: cpu-usage, warranty, device-age and foo.exe.
                // This holds even where the in-scope counts tie.
                if (i < 4) {
                    // the four insights affecting two devices in all come first
                    assertEquals(2, affected.get(id)[0], cards.toString());
                }
                if (id == cpu) {
                    assertEquals(cpuText[scope], card.getString("insightDisplayName"));
                } else if (id == foo) {
                    assertEquals(fooText[scope], card.getString("insightDisplayName"));
                }
            }
        }
    }

    @Test
    void overviewNeedsTheCustomerHeaderAndTheManagedComputerRole() {
        // Sends only X-User and Accept, with no customer header, which yields 400 with
        // GENERIC0004.
        HttpResponse<String> response = TestHost.call("GET", Api.BASE + BASE + "deviceExperience", null, "X-User", TestHost.ADMIN, "Accept", "application/deviceExperience.v1+json");
        assertEquals(400, response.statusCode());
        assertEquals("GENERIC0004", new JSONObject(response.body()).getString("errorCode"));
        // User 31 holds only the EndpointIntelligence_Read role, so the call is refused with 403
        // and USER0003.
        Devices.addUser(31, "ei-reader", "EndpointIntelligence_Read");
        response = Api.call("ei-reader", "GET", BASE + "overallExperience", "application/overallExperience.v1+json", null, null);
        assertEquals(403, response.statusCode());
        assertEquals("USER0003", new JSONObject(response.body()).getString("errorCode"));
    }

    @Test
    void experienceScoreRangeWithoutADurationIsEmptyAndWithABadOneNotFound() {
        // With no duration, or with a duration of 0, the answer is 200 with an empty object; a
        // non-numeric duration is answered with 404.
        assertEquals("{}", get("experienceScoreRange", "experienceScoreRange", null).body());
        assertEquals("{}", get("experienceScoreRange?duration=0", "experienceScoreRange", null).body());
        assertEquals(404, Api.get(BASE + "experienceScoreRange?duration=week", "application/experienceScoreRange.v1+json").statusCode());
    }
}
