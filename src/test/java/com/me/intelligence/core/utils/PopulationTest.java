/*
 * Checks, in a fixed order, how enabling the module through TestHost fills the plug-in's tables
 * from the files under server.home/conf/EndpointIntelligence. The first test truncates
 * default-rules.json, enables, and expects every table empty. It restores the file in a finally
 * block, so the second test enables again against the intact file. The second test then compares
 * the stored rows with what it parses from the JSON and properties files. Both tests read the
 * database through HostJdbc and resolve paths through the shared conf helper.
 */
package com.me.intelligence.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.TestHost;

import java.io.FileInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The first enable fills the plug-in's tables from the shipped files (EICommonUtil.populateEITables), all or nothing. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PopulationTest {

    /**
     * Tables that a failed population must leave with zero rows; the first test counts each one.
     */
    private static final String[] POPULATED = {"RuleSet", "RuleSetToCGMapping", "RuleSetMeta", "Rule", "RuleMeta", "RuleParam",
        "RuleParamMeta", "Insight", "InsightParam", "Recommendation", "RecommendationMeta", "EIAgentConfig"};

    /**
     * TestHost.base() runs before server.home is read; conf("ei-general.properties") then resolves
     * to server.home/conf/EndpointIntelligence/ei-general.properties.
     */
    private static Path conf(String file) {
        TestHost.base();
        return Paths.get(System.getProperty("server.home"), "conf", "EndpointIntelligence", file);
    }

    /**
     * The table name is concatenated into the SQL, so only constant names are passed. The count
     * goes through Number because drivers may return COUNT(*) as different numeric types.
     */
    private static long count(String table) {
        return ((Number) HostJdbc.value("SELECT COUNT(*) FROM " + table)).longValue();
    }

    @Test
    @Order(1)
    void aBrokenDefaultRulesFileRollsThePopulationBack() throws Exception {
        // Keeps the shipped bytes so they can be restored. The rewritten file holds only the first
        // half of the text, so the JSON breaks off mid-document.
        Path rules = conf("default/default-rules.json");
        byte[] shipped = Files.readAllBytes(rules);
        Files.write(rules, new String(shipped).substring(0, shipped.length / 2).getBytes());
        try {
            // The enable call still answers HTTP 200; the failure shows only as "status": false in
            // the body.
            HttpResponse<String> response = TestHost.enableModule();
            assertEquals(200, response.statusCode(), response.body());
            assertFalse(new JSONObject(response.body()).getBoolean("status"));
        } finally {
            // Restored even when an assertion fails, so the second test and later runs see the
            // shipped file.
            Files.write(rules, shipped);
        }
        // All or nothing: rows written before the parse failure, such as the RuleSet, must have
        // been rolled back too.
        for (String table : POPULATED) {
            assertEquals(0, count(table), table);
        }
        // The 0L literal matches the Long that COUNT(*) returns here; the default ruleset id, the
        // populated flag and EIAddonStatus must all show that nothing was recorded.
        assertEquals(0L, HostJdbc.value("SELECT COUNT(*) FROM EIParams WHERE PARAM_NAME = ?", "DEFAULT_RULESET_ID"));
        assertEquals("false", SyMUtil.getSyMParameter("EI_DATASPACE_POPULATED"));
        assertEquals(0L, count("EIAddonStatus"));
    }

    @Test
    @Order(2)
    void theFirstEnablePopulatesRuleSetRulesInsightsAndAgentConfigFromTheShippedFiles() throws Exception {
        // Second enable, now with the intact rules file; a status of false here would mean the
        // rollback left state that blocks a retry.
        HttpResponse<String> response = TestHost.enableModule();
        assertTrue(new JSONObject(response.body()).getBoolean("status"), response.body());
        assertEquals("true", SyMUtil.getSyMParameter("EI_DATASPACE_POPULATED"));

        Object ruleSetId = HostJdbc.value("SELECT RULESET_ID FROM RuleSet WHERE CUSTOMER_ID = ? AND RULESET_NAME = ?", 1L, "ei.ruleset.default");
        assertEquals(1L, count("RuleSet"));
        assertEquals(String.valueOf(ruleSetId), HostJdbc.value("SELECT PARAM_VALUE FROM EIParams WHERE PARAM_NAME = ?", "DEFAULT_RULESET_ID"));
        assertEquals(1L, HostJdbc.value("SELECT CUSTOMGROUP_ID FROM RuleSetToCGMapping WHERE RULESET_ID = ?", ruleSetId));

        // one rule per entry of default-rules.json, in its order, each with its display name and parameter defaults
        JsonNode defaults = new ObjectMapper().readTree(conf("default/default-rules.json").toFile());
        // Expected rows built from the JSON. Each top-level key is a template name holding an
        // array of rules, and each rule gives one entry "template|display name".
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        defaults.fields().forEachRemaining(template -> template.getValue().forEach(rule -> {
            names.add(template.getKey() + "|" + rule.get("rule-display-name").asText());
            // Parameters are sorted by their key through a TreeMap, matching the ORDER BY
            // PARAM_INDEX below. A template "cpu" with parameter "1" defaulting to "80" yields
            // "cpu|1|80".
            TreeMap<String, JsonNode> params = new TreeMap<>();
            rule.path("rule-params").fields().forEachRemaining(param -> params.put(param.getKey(), param.getValue()));
            params.forEach((index, param) -> values.add(template.getKey() + "|" + index + "|" + param.get("default_value").asText()));
        }));
        List<String> storedNames = new ArrayList<>();
        // Only enabled rules of the default ruleset are read, ordered by RULE_ID. List equality
        // therefore also requires the ids to follow the file's order.
        for (Object[] row : HostJdbc.rows("SELECT t.TEMPLATE_NAME, m.RULE_DISPLAY_NAME FROM Rule r JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = r.RULE_TEMPLATE_ID"
                + " JOIN RuleMeta m ON m.RULE_ID = r.RULE_ID WHERE r.RULESET_ID = ? AND r.STATUS ORDER BY r.RULE_ID", ruleSetId)) {
            storedNames.add(row[0] + "|" + row[1]);
        }
        assertEquals(names, storedNames);
        List<String> storedValues = new ArrayList<>();
        // This query has no ruleset filter, so it covers every rule's parameters, ordered by rule
        // and then by parameter index.
        for (Object[] row : HostJdbc.rows("SELECT t.TEMPLATE_NAME, pt.PARAM_INDEX, p.\"VALUE\" FROM RuleParam p JOIN Rule r ON r.RULE_ID = p.RULE_ID"
                + " JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = r.RULE_TEMPLATE_ID JOIN RuleParamTemplate pt ON pt.RULE_PARAM_TEMPLATE_ID = p.RULE_PARAM_TEMPLATE_ID"
                + " JOIN RuleParamMeta pm ON pm.RULE_PARAM_ID = p.RULE_PARAM_ID ORDER BY r.RULE_ID, pt.PARAM_INDEX")) {
            storedValues.add(row[0] + "|" + row[1] + "|" + row[2]);
        }
        assertEquals(values, storedValues);

        // an insight per rule with its template's pattern (two more for the forecasts), each with a recommendation
        for (Object[] row : HostJdbc.rows("SELECT t.TEMPLATE_NAME, i.INSIGHT_DISPLAY_PATTERN FROM Insight i JOIN Rule r ON r.RULE_ID = i.RULE_ID"
                + " JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = r.RULE_TEMPLATE_ID")) {
            // Each insight's display pattern must start with "ei.insights.default." plus its
            // rule's template name.
            assertTrue(((String) row[1]).startsWith("ei.insights.default." + row[0]), row[0] + " " + row[1]);
        }
        // One insight per rule plus two extra ones, and each insight has exactly one
        // Recommendation and one RecommendationMeta by count.
        assertEquals(names.size() + 2, count("Insight"));
        assertEquals(count("Insight"), count("Recommendation"));
        assertEquals(count("Recommendation"), count("RecommendationMeta"));
        assertEquals(HostJdbc.value("SELECT COUNT(*) FROM Insight i JOIN RuleParam p ON p.RULE_ID = i.RULE_ID"),
                HostJdbc.value("SELECT COUNT(*) FROM InsightParam ip JOIN Insight i ON i.INSIGHT_ID = ip.INSIGHT_ID"
                        + " JOIN RuleParam p ON p.RULE_PARAM_ID = ip.RULE_PARAM_ID AND p.RULE_ID = i.RULE_ID"));
        assertEquals(count("InsightParam"), HostJdbc.value("SELECT COUNT(*) FROM Insight i JOIN RuleParam p ON p.RULE_ID = i.RULE_ID"));

        // the agent configuration, verbatim from ei-general.properties
        Properties general = new Properties();
        try (FileInputStream in = new FileInputStream(conf("ei-general.properties").toFile())) {
            general.load(in);
        }
        assertEquals(general.getProperty("agent.config.data_post_servlet"),
                HostJdbc.value("SELECT PARAM_VALUE FROM EIAgentConfig WHERE PARAM_NAME = ?", "data_post_servlet"));
        // Each "agent.config."-prefixed property becomes exactly one EIAgentConfig row, stored
        // under the key without its prefix, e.g. data_post_servlet.
        assertEquals(general.stringPropertyNames().stream().filter(k -> k.startsWith("agent.config.")).count(), count("EIAgentConfig"));
        assertEquals(general.getProperty("score.setting_baseline"), HostJdbc.value("SELECT PARAM_VALUE FROM EIParams WHERE PARAM_NAME = ?", "baselineScore"));
        // Population also writes the ruleset as
        // client-data/intelligence/v1/rulesets/<RULESET_ID>.json under server.home.
        assertTrue(Files.isRegularFile(Paths.get(System.getProperty("server.home"), "client-data", "intelligence", "v1", "rulesets", ruleSetId + ".json")));
    }
}
