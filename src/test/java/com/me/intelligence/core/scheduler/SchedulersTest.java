package com.me.intelligence.core.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The plug-in's schedulers run as the host runs them (SchedulerAPI.runNow), in the order of the host's day:
 * inventory fetch, score and insight run, clean-up; on two computers whose agents uploaded through the servlets.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SchedulersTest {

    static final long NOW = System.currentTimeMillis();
    static final long DAY = 86400000L;
    static final long GB = 1L << 30;
    static final long A = 6001;
    static final long B = 6002;

    @BeforeAll
    static void twoComputersWithAgentData() {
        TestHost.enableModule();
        for (long id : new long[]{A, B}) {
            Devices.addComputer(id, "pc-" + id);
            Devices.manage(id);
        }
        String crash = "C:\\Apps\\foo.exe,1.2.3,Foo,Acme,1.2,Foo Suite,1.2,0xc0000005,";
        upload(A, "app-crash", "text/csv", "path,fileVersion,appName,publisher,appVersion,productName,productVersion,errorCode,time\n"
                + crash + (NOW - 60000) + "\n" + crash + (NOW - 50000) + "\n");
        upload(B, "app-crash", "text/csv", "header\n" + crash + (NOW - 60000) + "\n");
        upload(A, "cpu-usage", "application/json", usage(91, 10, NOW - 40000));
        upload(B, "memory-usage", "application/json", usage(90, 10, NOW - 40000));
        upload(A, "battery-health", "text/csv", battery(33000));
        upload(B, "battery-health", "text/csv", battery(50000));
        upload(A, "free-disk-space", "application/json", disk(drive("C:", 100, 3, true) + "," + drive("D:", 200, 40, false)));
        upload(B, "free-disk-space", "application/json", disk(drive("C:", 100, 6, true)));
        HostJdbc.update("INSERT INTO InvComputerExtn (COMPUTER_ID, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) VALUES (?, ?, ?)", A, NOW - 1642 * DAY, NOW + 20 * DAY);
        HostJdbc.update("INSERT INTO InvComputerExtn (COMPUTER_ID, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) VALUES (?, ?, ?)", B, NOW - 365 * DAY, NOW + 60 * DAY);
    }

    @Test
    @Order(1)
    void inventoryFetchStoresTheHostsDatesWithWarrantyAndAgeIncidentsAndScores() throws Exception {
        SchedulerAPI.getInstance().runNow("FetchInvDetailsScheduler");
        assertEquals(List.of(NOW + 20 * DAY, NOW - 1642 * DAY), row("SELECT WARRANTY_EXPIRY_DATE, SHIPPING_DATE FROM EIDeviceExtn WHERE RESOURCE_ID = ?", A));
        assertEquals(List.of(NOW + 60 * DAY, NOW - 365 * DAY), row("SELECT WARRANTY_EXPIRY_DATE, SHIPPING_DATE FROM EIDeviceExtn WHERE RESOURCE_ID = ?", B));
        assertEquals(List.of(A), incidents("warranty"));
        assertEquals(List.of(A), incidents("device-age"));
        assertEquals(List.of(25, 25), List.of(score(A, "warranty"), score(A, "device-age")));
        assertEquals(List.of(50, 100), List.of(score(B, "warranty"), score(B, "device-age")));
        assertNotNull(param("InvDetailsScheduler_Last_Invoke_Time"));
    }

    @Test
    @Order(2)
    void scoreAndInsightRunScoresEveryTemplateAndRaisesTheInsights() throws Exception {
        SchedulerAPI.getInstance().runNow("EIIncidentGeneratorScheduler");
        // app-crash, free disk (all drives, OS drive), cpu, memory, battery, warranty, device age; no events: 100
        assertEquals(List.of(80, 100, 25, 90, 100, 55, 25, 25), scores(A));
        assertEquals(List.of(90, 50, 50, 100, 90, 83, 50, 100), scores(B));
        assertEquals(63, experience(A), "500 / 8 rounded");
        assertEquals(77, experience(B), "613 / 8 rounded");
        Map<String, Integer> affected = HostJdbc.rows("SELECT i.INSIGHT_DISPLAY_PATTERN, m.AFFECTED_DEVICE_COUNT FROM Insight i JOIN InsightMeta m ON m.INSIGHT_ID = i.INSIGHT_ID")
                .stream().collect(Collectors.toMap(r -> ((String) r[0]).replace("ei.insights.default.", ""), r -> ((Number) r[1]).intValue()));
        assertEquals(1, affected.get("free-disk-space.pattern"), affected.toString());
        assertEquals(2, affected.get("free-disk-space-os.pattern"));
        assertEquals(1, affected.get("cpu-usage.pattern"));
        assertEquals(1, affected.get("memory-usage.pattern"));
        assertEquals(1, affected.get("battery-health.pattern"));
        assertEquals(1, affected.get("warranty.pattern"));
        assertEquals(1, affected.get("device-age.pattern"));
        assertEquals(2, affected.get("app-crash.pattern"));
        assertEquals("2", param("HARDWARE_AFFECTED_RESOURCE_COUNT"));
        assertEquals("2", param("APPLICATION_AFFECTED_RESOURCE_COUNT"));
        assertEquals("true", param("initialDataPrepared"));
        assertEquals(param("SCORE_LAST_GENERATED_TIME"), param("INSIGHT_LAST_GENERATED_TIME"));
    }

    /** The incidents the free-disk-space upload raised, which the score and insight run reads: only drives below the rule's 10 GB. */
    @Test
    void freeDiskIncidentsOnlyForDrivesBelowTheRuleThreshold() {
        String sql = "SELECT i.RULE_ID FROM EIIncident i JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = i.RULE_TEMPLATE_ID"
                + " WHERE t.TEMPLATE_NAME = 'free-disk-space' AND i.RESOURCE_ID = ? ORDER BY 1";
        long allDrivesRule = Long.parseLong(Devices.ruleId("free-disk-space"));
        assertEquals(List.of(allDrivesRule + 1), HostJdbc.rows(sql, A).stream().map(r -> r[0]).toList(), "43 GB free on all drives, 3 GB on the OS drive");
        assertEquals(List.of(allDrivesRule, allDrivesRule + 1), HostJdbc.rows(sql, B).stream().map(r -> r[0]).toList());
    }

    static void upload(long resourceId, String template, String contentType, String body) {
        assertEquals(200, Devices.upload(resourceId, Devices.ruleId(template), contentType, body).statusCode());
    }

    static String usage(int percent, int minutes, long time) {
        return "{\"events\":[{\"percentageUsage\":" + percent + ",\"duration\":" + minutes + ",\"incidentTime\":" + time + ",\"usageMeta\":[]}]}";
    }

    static String battery(long fullCharge) {
        return "header\n" + (NOW - 1000) + ",Primary,LION,121," + fullCharge + ",60000,SMP,SN1,7000,0,0,0,0,0,0,0,0,Balanced\n";
    }

    static String drive(String name, long totalGb, long freeGb, boolean os) {
        return "{\"drive\":\"" + name + "\",\"totalSpace\":\"" + totalGb * GB + "\",\"freeSpace\":\"" + freeGb * GB
                + "\",\"VolumeGUID\":\"vol-" + name.charAt(0) + "\",\"osInstalled\":" + os + "}";
    }

    static String disk(String drives) {
        return "{\"collectedTime\":" + (NOW - 1000) + ",\"diskUsage\":[" + drives + "]}";
    }

    static List<Object> row(String sql, Object... args) {
        return Arrays.asList(HostJdbc.rows(sql, args).get(0));
    }

    static List<Object> incidents(String template) {
        return HostJdbc.rows("SELECT DISTINCT i.RESOURCE_ID FROM EIIncident i JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = i.RULE_TEMPLATE_ID"
                + " WHERE t.TEMPLATE_NAME = ? ORDER BY 1", template).stream().map(r -> r[0]).toList();
    }

    static Integer score(long resourceId, String template) {
        return scoresOf(resourceId, template).get(0);
    }

    /** Today's rule scores of the computer, in the order of the rules (rule id). */
    static List<Integer> scores(long resourceId) {
        return scoresOf(resourceId, null);
    }

    private static List<Integer> scoresOf(long resourceId, String template) {
        return HostJdbc.rows("SELECT s.RULE_SCORE FROM ResourceRuleScore s JOIN Rule r ON r.RULE_ID = s.RULE_ID JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = r.RULE_TEMPLATE_ID"
                + " WHERE s.RESOURCE_ID = ? AND (CAST(? AS VARCHAR) IS NULL OR t.TEMPLATE_NAME = ?) ORDER BY s.RULE_ID", resourceId, template, template)
                .stream().map(r -> ((Number) r[0]).intValue()).toList();
    }

    static int experience(long resourceId) {
        return ((Number) HostJdbc.value("SELECT EXPERIENCE_SCORE FROM ResourceExperienceScore WHERE RESOURCE_ID = ?", resourceId)).intValue();
    }

    static String param(String name) {
        return (String) HostJdbc.value("SELECT PARAM_VALUE FROM EIParams WHERE PARAM_NAME = ?", name);
    }
}
