/*
 * Tests reading the baseline score and the default rule set, and writing both through PUT
 * /settings. The module is enabled once, and a reader user is added for the permission checks. The
 * helpers wrap each GET and fail on any status other than 200, and rule and param pick single
 * values out of the nested rules answer for comparison. The stored state carries over between
 * tests, so each test that checks the baseline writes it with a PUT before reading it back. The
 * PUT test also reads the rule set file written for the agent.
 */
package com.me.intelligence.core.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GET /settings/baseline, GET /settings/rules/{rulesetID} and PUT /settings on the default rule set. */
class SettingsTest {

    /**
     * Media types for the two GETs; PUT_TYPE is the PUT body's type and PUT_ACCEPT the type of its
     * answer.
     */
    private static final String BASELINE = "application/baselineScore.v1+json";
    private static final String RULES = "application/rules.v1+json";
    private static final String PUT_TYPE = "application/intelligenceSettings.v1+json";
    private static final String PUT_ACCEPT = "application/intelligenceSettingsUpdateStatus.v1+json";

    @BeforeAll
    static void enable() {
        // The module is enabled before any settings call. User 401 holds the read role and
        // All_Managed_Computer, and is used to show that reading the rules is allowed while a PUT
        // is refused.
        TestHost.enableModule();
        Devices.addUser(401, "settings-reader", "EndpointIntelligence_Read", "All_Managed_Computer");
    }

    private static HttpResponse<String> put(String user, String body) {
        return Api.call(user, "PUT", "/settings", PUT_ACCEPT, body, PUT_TYPE);
    }

    /**
     * Returns the parsed JSON value unchanged, so assertEquals(42, ...) passes only if the score
     * comes back as a number and not as the string "42".
     */
    private static Object baseline() {
        HttpResponse<String> response = Api.get("/settings/baseline", BASELINE);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).get("baselineScore");
    }

    private static JSONObject rules() {
        HttpResponse<String> response = Api.get("/settings/rules/1", RULES);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** The rule of that name in a GET /settings/rules answer. */
    private static JSONObject rule(JSONObject rules, String name) {
        JSONArray indicators = rules.getJSONArray("ruleset");
        for (int i = 0; i < indicators.length(); i++) {
            for (Object rule : indicators.getJSONObject(i).getJSONArray("rules")) {
                if (((JSONObject) rule).getString("ruleName").equals(name)) {
                    return (JSONObject) rule;
                }
            }
        }
        throw new AssertionError("No rule " + name);
    }

    /**
     * Params are keyed by their position as a string ("0", "1"). The five fields come back in a
     * fixed order, so one list compares them all; for example, the CPU rule's "0" gives ["80",
     * "percent", "percent", 1, 100].
     */
    private static List<Object> param(JSONObject rule, String index) {
        JSONObject p = rule.getJSONObject("ruleParams").getJSONObject(index);
        return List.of(p.get("paramValue"), p.get("ruleUnit"), p.get("unitCategory"), p.get("minimumValue"), p.get("maximumValue"));
    }

    @Test
    void baselineAnswersTheStoredScore() {
        // The score is sent as the string "42" and read back as the number 42.
        assertEquals(200, put(TestHost.ADMIN, "{\"baselineScore\":\"42\"}").statusCode());
        assertEquals(42, baseline());
    }

    @Test
    void rulesAnswerTheRuleSetByIndicatorWithParamsAndBounds() {
        JSONObject rules = rules();
        assertEquals("Default rule set", rules.get("rulesetName"));
        assertEquals(1, rules.get("customGroupId"));
        List<String> layout = new ArrayList<>();
        for (Object indicator : rules.getJSONArray("ruleset")) {
            layout.add(((JSONObject) indicator).getString("ruleIndicator"));
            for (Object rule : ((JSONObject) indicator).getJSONArray("rules")) {
                // Flattens the answer into each indicator name followed by its rule names, with "
                // (off)" marking a disabled rule. The expected list has no such mark, so every
                // rule must be enabled.
                layout.add(((JSONObject) rule).getString("ruleName") + (((JSONObject) rule).getBoolean("ruleStatus") ? "" : " (off)"));
            }
        }
        assertEquals(List.of("Application reliability", "Application crashes",
                "Endpoint performance", "Low free disk space", "Low free disk space on the OS drive", "High CPU usage", "High memory usage",
                "Endpoint reliability", "Poor battery health", "Warranty expiry", "Device age"), layout);

        JSONObject crash = rule(rules, "Application crashes");
        assertEquals("Any application crash on the device", crash.get("rulePattern"));
        // The crash rule has no parameters, so ruleParams is absent from it rather than empty.
        assertFalse(crash.has("ruleParams"));
        JSONObject cpu = rule(rules, "High CPU usage");
        assertEquals("CPU usage stays above {0} for {1} or more", cpu.get("rulePattern"));
        assertEquals(List.of("80", "percent", "percent", 1, 100), param(cpu, "0"));
        assertEquals(List.of("5", "minutes", "time_duration", 1, 60), param(cpu, "1"));
        JSONObject osDrive = rule(rules, "Low free disk space on the OS drive");
        assertEquals(List.of("10", "GB", "storage", 1, 1000), param(osDrive, "0"));
        assertEquals("true", osDrive.getJSONObject("ruleParams").getJSONObject("1").get("paramValue"));
        assertEquals("[\"GB\"]", osDrive.getJSONObject("ruleParams").getJSONObject("0").getJSONArray("unitOptions").toString());
        // mapped to a second group too, the rule set lists each rule once
        HostJdbc.update("INSERT INTO RuleSetToCGMapping (RULESET_ID, CUSTOMGROUP_ID) VALUES (1, 2)");
        // The answer read after the mapping must match the earlier one exactly, with no duplicated
        // rules.
        assertEquals(rules.getJSONArray("ruleset").toString(), rules().getJSONArray("ruleset").toString());
    }

    @Test
    void putStoresTheRuleParamsReadBackAndSentToTheAgent() throws Exception {
        JSONObject memory = rule(rules(), "High memory usage");
        String percentId = memory.getJSONObject("ruleParams").getJSONObject("0").getString("ruleParamId");
        String durationId = memory.getJSONObject("ruleParams").getJSONObject("1").getString("ruleParamId");
        // The body nests rule set id "1", then the rule id, then each param id, each with a value
        // and a unit, next to a top-level baselineScore.
        String body = "{\"baselineScore\":\"85\",\"1\":{\"" + memory.getString("ruleId") + "\":{\"" + percentId + "\":{\"paramValue\":\"90\",\"ruleUnit\":\"percent\"},\""
                + durationId + "\":{\"paramValue\":\"2\",\"ruleUnit\":\"hour\"}}}}";
        HttpResponse<String> response = put(TestHost.ADMIN, body);
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("success", new JSONObject(response.body()).get("status"));

        assertEquals(85, baseline());
        JSONObject changed = rule(rules(), "High memory usage");
        assertEquals(List.of("90", "percent", "percent", 1, 100), param(changed, "0"));
        // bounds follow the customer's unit: 1 and 60 minutes are 0 and 1 hours
        assertEquals(List.of("2", "hour", "time_duration", 0, 1), param(changed, "1"));
        // After the PUT, the rule set's meta records 1 as the last modifier.
        assertEquals(1L, HostJdbc.value("SELECT LAST_MODIFIED_BY FROM RuleSetMeta WHERE RULESET_ID = 1"));

        // The rule set file under the server home is the copy sent to the agent, named after rule
        // set id 1.
        String ruleSet = Files.readString(new File(System.getProperty("server.home"), "client-data/intelligence/v1/rulesets/1.json").toPath());
        JSONObject params = null;
        for (Object rule : new JSONObject(ruleSet).getJSONArray("rules")) {
            if (((JSONObject) rule).getString("rule_id").equals(memory.getString("ruleId"))) {
                params = ((JSONObject) rule).getJSONObject("rule_params");
            }
        }
        // The agent's copy holds only the values, "2" and "90", keyed by placeholder names, with
        // no units.
        assertEquals("{\"${memory_usage_duration}\":\"2\",\"${memory_usage_percent}\":\"90\"}", params.toString());

        // bounds kept in seconds follow a customer unit of minutes
        HostJdbc.update("UPDATE RuleParamMeta SET DISPLAY_RULE_UNIT = 'second', MIN_VALUE = '60', MAX_VALUE = '3600' WHERE RULE_PARAM_ID = ?", Long.valueOf(durationId));
        assertEquals(200, put(TestHost.ADMIN, "{\"1\":{\"" + memory.getString("ruleId") + "\":{\"" + durationId + "\":{\"paramValue\":\"5\",\"ruleUnit\":\"minute\"}}}}").statusCode());
        assertEquals(List.of("5", "minutes", "time_duration", 1, 60), param(rule(rules(), "High memory usage"), "1"));
    }

    @Test
    void baselineBoundsRolesHeaderAndUnknownRuleSet() {
        // The accepted range is 0 to 100 inclusive: 100 and 0 are stored, and 101 and -1 are
        // refused with 400 and IAM0006.
        assertEquals(200, put(TestHost.ADMIN, "{\"baselineScore\":\"100\"}").statusCode());
        assertEquals(100, baseline());
        for (String refused : List.of("101", "-1")) {
            HttpResponse<String> response = put(TestHost.ADMIN, "{\"baselineScore\":\"" + refused + "\"}");
            assertEquals(400, response.statusCode());
            assertEquals("IAM0006", new JSONObject(response.body()).getString("errorCode"));
        }
        assertEquals(200, put(TestHost.ADMIN, "{\"baselineScore\":\"0\"}").statusCode());
        assertEquals(0, baseline());

        // a reader may read the rules but not change them
        assertEquals(200, Api.call("settings-reader", "GET", "/settings/rules/1", RULES, null, null).statusCode());
        HttpResponse<String> refused = put("settings-reader", "{\"baselineScore\":\"50\"}");
        assertEquals(403, refused.statusCode());
        assertEquals("USER0003", new JSONObject(refused.body()).getString("errorCode"));
        // The baseline is still 0, so the refused PUT wrote nothing.
        assertEquals(0, baseline());

        // A call with no customer header is answered 400 with GENERIC0004, even for the admin.
        HttpResponse<String> noCustomer = TestHost.call("GET", Api.BASE + "/settings/rules/1", null, "X-User", TestHost.ADMIN, "Accept", RULES);
        assertEquals(400, noCustomer.statusCode());
        assertEquals("GENERIC0004", new JSONObject(noCustomer.body()).getString("errorCode"));

        // An unknown rule set id is answered 200 with an empty object, not 404.
        HttpResponse<String> unknown = Api.get("/settings/rules/77", RULES);
        assertEquals(200, unknown.statusCode());
        assertEquals("{}", unknown.body());
    }
}
