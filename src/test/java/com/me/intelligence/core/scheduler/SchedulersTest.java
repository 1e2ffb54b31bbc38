/*
 * Seeds managed computers A, B and E with agent uploads and inventory rows once, then runs the
 * plug-in's schedulers by name through SchedulerAPI.runNow in @Order sequence. Each test reads the
 * state the earlier ones left. The inventory fetch writes device dates with warranty and age
 * incidents. The incident generator writes rule scores, experience scores and insights. The
 * generate endpoint reruns one part in the background, clean-up drops old rows, and the extensions
 * scheduler imports a catalogue zip. Order 7 removes every computer from the host. The unannotated
 * free-disk test gets JUnit's default order, which sorts it after the seven numbered ones, and
 * only reads incidents from the seeding. The helpers build upload bodies with times relative to
 * NOW.
 */
package com.me.intelligence.core.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The plug-in's schedulers run as the host runs them (SchedulerAPI.runNow), in the order of the host's day:
 * inventory fetch, score and insight run, clean-up; on computers whose agents uploaded through the servlets.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SchedulersTest {

    /**
     * Taken once at class load. All seeded times and inventory dates are offsets from it.
     */
    static final long NOW = System.currentTimeMillis();
    static final long DAY = 86400000L;
    static final long GB = 1L << 30;
    /**
     * Ids 6001, 6002 and 6004. Order 5 uses 6003 as a fourth computer, C.
     */
    static final long A = 6001;
    static final long B = 6002;
    static final long E = 6004;

    @BeforeAll
    static void computersWithAgentDataAndInventory() {
        TestHost.enableModule();
        for (long id : new long[]{A, B}) {
            Devices.addComputer(id, "pc-" + id);
            Devices.manage(id);
        }
        String crash = "C:\\Apps\\foo.exe,1.2.3,Foo,Acme,1.2,Foo Suite,1.2,0xc0000005,";
        // A gets two crashes and B one. These give app-crash scores of 80 and 90.
        upload(A, "app-crash", "text/csv", "path,fileVersion,appName,publisher,appVersion,productName,productVersion,errorCode,time\n"
                + crash + (NOW - 60000) + "\n" + crash + (NOW - 50000) + "\n");
        upload(B, "app-crash", "text/csv", "header\n" + crash + (NOW - 60000) + "\n");
        // A gets a CPU event and B a memory event, both above 90 %, so each computer has one of
        // the two rules below 100.
        upload(A, "cpu-usage", "application/json", usage(91, 10, NOW - 40000));
        upload(B, "memory-usage", "application/json", usage(90, 10, NOW - 40000));
        // The design capacity is 60000: 33000 gives A 55 % and 50000 gives B 83 %.
        upload(A, "battery-health", "text/csv", battery(33000));
        upload(B, "battery-health", "text/csv", battery(50000));
        // A has 43 GB free over all drives but only 3 GB on its OS drive C:. B has 6 GB on its
        // only drive.
        upload(A, "free-disk-space", "application/json", disk(drive("C:", 100, 3, true) + "," + drive("D:", 200, 40, false)));
        upload(B, "free-disk-space", "application/json", disk(drive("C:", 100, 6, true)));
        // A: 4.5 years old, its warranty ended 100 days ago; B: a year old, no warranty date in the inventory
        HostJdbc.update("INSERT INTO InvComputerExtn (COMPUTER_ID, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) VALUES (?, ?, ?)", A, NOW - 1642 * DAY, NOW - 100 * DAY);
        // B's warranty date is NULL, and the fetch stores it as 0.
        HostJdbc.update("INSERT INTO InvComputerExtn (COMPUTER_ID, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) VALUES (?, ?, NULL)", B, NOW - 365 * DAY);
        // E: no agent data, an inventory row without dates
        Devices.addComputer(E, "pc-" + E);
        Devices.manage(E);
        // E has an inventory row but both dates are NULL.
        HostJdbc.update("INSERT INTO InvComputerExtn (COMPUTER_ID, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) VALUES (?, NULL, NULL)", E);
    }

    @Test
    @Order(1)
    void inventoryFetchStoresTheHostsDatesWithWarrantyAndAgeIncidentsAndScores() throws Exception {
        // The scheduler is run by the name the host knows it under.
        SchedulerAPI.getInstance().runNow("FetchInvDetailsScheduler");
        assertEquals(List.of(NOW - 100 * DAY, NOW - 1642 * DAY), row("SELECT WARRANTY_EXPIRY_DATE, SHIPPING_DATE FROM EIDeviceExtn WHERE RESOURCE_ID = ?", A));
        assertEquals(List.of(0L, NOW - 365 * DAY), row("SELECT WARRANTY_EXPIRY_DATE, SHIPPING_DATE FROM EIDeviceExtn WHERE RESOURCE_ID = ?", B));
        // Missing dates become 0, so E gets neither incident.
        assertEquals(List.of(0L, 0L), row("SELECT WARRANTY_EXPIRY_DATE, SHIPPING_DATE FROM EIDeviceExtn WHERE RESOURCE_ID = ?", E));
        assertEquals(List.of(A), incidents("warranty"), "no warranty date: no incident");
        assertEquals(List.of(A), incidents("device-age"), "no shipping date: no incident");
        // A's warranty has run out (score 0) and A is 4.5 years old (score 25). B, a year old,
        // scores 100 for age.
        assertEquals(List.of(0, 25), List.of(score(A, "warranty"), score(A, "device-age")));
        assertEquals(List.of(), scoresOf(B, "warranty"), "no warranty date: no score");
        assertEquals(100, score(B, "device-age"));
        assertNotNull(Devices.eiParam("InvDetailsScheduler_Last_Invoke_Time"));
    }

    @Test
    @Order(2)
    void scoreAndInsightRunScoresEveryTemplateAndRaisesTheInsights() throws Exception {
        // Scores every rule template, then raises the insights from them.
        SchedulerAPI.getInstance().runNow("EIIncidentGeneratorScheduler");
        // app-crash, free disk (all drives, OS drive), cpu, memory, battery, warranty, device age; no events: 100
        assertEquals(List.of(80, 100, 25, 90, 100, 55, 0, 25), scores(A));
        // B: crash 90, both disk rules 50 (6 GB), cpu 100, memory 90, battery 83, age 100. B has
        // no warranty date, so it has seven scores.
        assertEquals(List.of(90, 50, 50, 100, 90, 83, 100), scores(B), "no warranty score");
        assertEquals(59, experience(A), "475 / 8 rounded");
        assertEquals(80, experience(B), "563 / 7 rounded");
        // Maps each insight's pattern, without its common prefix, to its affected device count.
        Map<String, Integer> affected = HostJdbc.rows("SELECT i.INSIGHT_DISPLAY_PATTERN, m.AFFECTED_DEVICE_COUNT FROM Insight i JOIN InsightMeta m ON m.INSIGHT_ID = i.INSIGHT_ID")
                .stream().collect(Collectors.toMap(r -> ((String) r[0]).replace("ei.insights.default.", ""), r -> ((Number) r[1]).intValue()));
        // Only B is below the threshold over all drives. Both A and B are below it on the OS
        // drive.
        assertEquals(1, affected.get("free-disk-space.pattern"), affected.toString());
        assertEquals(2, affected.get("free-disk-space-os.pattern"));
        assertEquals(1, affected.get("cpu-usage.pattern"));
        assertEquals(1, affected.get("memory-usage.pattern"));
        assertEquals(1, affected.get("battery-health.pattern"));
        assertEquals(1, affected.get("warranty.pattern"));
        assertEquals(1, affected.get("device-age.pattern"));
        assertEquals(2, affected.get("app-crash.pattern"));
        assertEquals("2", Devices.eiParam("HARDWARE_AFFECTED_RESOURCE_COUNT"));
        assertEquals("2", Devices.eiParam("APPLICATION_AFFECTED_RESOURCE_COUNT"));
        assertEquals("true", Devices.eiParam("initialDataPrepared"));
        // Equal times show that the scores and the insights came from the same run.
        assertEquals(Devices.eiParam("SCORE_LAST_GENERATED_TIME"), Devices.eiParam("INSIGHT_LAST_GENERATED_TIME"));
    }

    @Test
    @Order(3)
    void theWarrantyInsightDatesFromItsAffectedDevicesInventory() {
        // The single warranty insight, which only A triggered.
        long insight = (Long) HostJdbc.value("SELECT INSIGHT_ID FROM Insight WHERE INSIGHT_DISPLAY_PATTERN = 'ei.insights.default.warranty.pattern'");
        HttpResponse<String> meta = TestHost.call("GET", "/intelligence/api/insights/" + insight + "/insightsMeta", null,
                "X-User", TestHost.ADMIN, "X-Customer", TestHost.CUSTOMER, "Accept", "application/insightsMeta.v1+json");
        assertEquals(200, meta.statusCode(), meta.body());
        long collected = (Long) HostJdbc.value("SELECT COLLECTED_TIME FROM EIDeviceExtn WHERE RESOURCE_ID = ?", A);
        // addedTime is A's inventory collection time, formatted by the host's Utils.getTime.
        assertEquals(Utils.getTime(collected), new JSONObject(meta.body()).getString("addedTime"));
    }

    @Test
    @Order(4)
    void generateScoreOrInsightRunsTheAskedPartInTheBackground() throws Exception {
        String insightTime = Devices.eiParam("INSIGHT_LAST_GENERATED_TIME");
        String scoreTime = Devices.eiParam("SCORE_LAST_GENERATED_TIME");
        // The new memory event for A is timed now, so the rerun below counts it.
        upload(A, "memory-usage", "application/json", usage(95, 10, System.currentTimeMillis() - 1000));
        // Action 1 reruns the scores only, and the call returns before that work is done.
        assertEquals("SUCCESS", new JSONObject(generate(1).body()).getString("status"));
        // The new score time is kept, so the insight run can be shown not to touch it.
        scoreTime = awaitChange("SCORE_LAST_GENERATED_TIME", scoreTime);
        assertEquals(58, experience(A), "memory now 90: 465 / 8 rounded");
        assertEquals(insightTime, Devices.eiParam("INSIGHT_LAST_GENERATED_TIME"), "scores only");
        // The memory insight still counts 1 until the insights are rerun.
        assertEquals(1, affected("memory-usage"));

        // Action 2 reruns the insights only. A's new memory event makes 2 affected devices.
        assertEquals("SUCCESS", new JSONObject(generate(2).body()).getString("status"));
        awaitChange("INSIGHT_LAST_GENERATED_TIME", insightTime);
        assertEquals(2, affected("memory-usage"));
        assertEquals(scoreTime, Devices.eiParam("SCORE_LAST_GENERATED_TIME"), "insights only");
    }

    @Test
    @Order(5)
    void cleanUpDeletesRowsOlderThanTheThresholdAndMarksComputersTheHostRemoved() throws Exception {
        // 40 days back, older than the clean-up threshold. "This month's crashes" from the seeding
        // stay.
        long old = NOW - 40 * DAY;
        upload(A, "app-crash", "text/csv", "header\nC:\\Apps\\foo.exe,1.2.3,Foo,Acme,1.2,Foo Suite,1.2,0xc0000005," + old + "\n");
        upload(A, "cpu-usage", "application/json", "{\"events\":[{\"percentageUsage\":97,\"duration\":9,\"incidentTime\":" + old
                + ",\"usageMeta\":[{\"path\":\"C:\\\\Apps\\\\foo.exe\",\"value\":1,\"% usage\":50}]}]}");
        // Exactly one row at the old time in each table before clean-up.
        assertEquals(1L, count("AppEvent", "COLLECTED_TIME", old));
        assertEquals(1L, count("EICpuUsageEXE", "INCIDENT_TIME", old));
        long c = 6003;
        Devices.addComputer(c, "pc-" + c);
        Devices.manage(c);
        // C is removed from the host's ManagedComputer directly, with no HostEvents call. It is
        // left for clean-up to find and mark 11.
        HostJdbc.update("DELETE FROM ManagedComputer WHERE RESOURCE_ID = ?", c);

        SchedulerAPI.getInstance().runNow("EIDataCleanUpScheduler");
        // Each table's old rows are matched by its own time column.
        for (String[] table : new String[][]{{"AppEvent", "COLLECTED_TIME"}, {"EICpuUsage", "INCIDENT_TIME"}, {"EICpuUsageEXE", "INCIDENT_TIME"}, {"EIIncident", "INCIDENT_TIME"}}) {
            assertEquals(0L, count(table[0], table[1], old), table[0]);
        }
        assertEquals(2L, HostJdbc.value("SELECT COUNT(*) FROM AppEvent WHERE RESOURCE_ID = ?", A), "this month's crashes stay");
        // Only the seeded CPU event is left. The 40-day-old one is gone.
        assertEquals(1L, HostJdbc.value("SELECT COUNT(*) FROM EICpuUsage WHERE RESOURCE_ID = ?", A));
        assertEquals(11, ((Number) HostJdbc.value("SELECT STATUS FROM EIManagedResource WHERE RESOURCE_ID = ?", c)).intValue());
        assertEquals(1, ((Number) HostJdbc.value("SELECT STATUS FROM EIManagedResource WHERE RESOURCE_ID = ?", A)).intValue());
    }

    @Test
    @Order(6)
    void extensionsSchedulerSyncsTheCatalogueFromTheDownloadBase() throws Exception {
        Path crs = Paths.get(System.getProperty("server.home"), "crs", "EI");
        Files.createDirectories(crs);
        // The zip holds an index, extension.json, whose SENSOR version 1 points at sensor-1.json,
        // and sensor-1.json, which carries the extension list.
        Path zip = crs.resolve("extension.zip");
        // Version 3 metadata. It is also the stableVersion set on the extension.
        JSONObject version = new JSONObject().put("version", "3").put("releaseNote", "notes").put("displayVersion", "1.3").put("filePath", "sensors/disk.zip")
                .put("checksum", "ab").put("checksumtype", "SHA256").put("compatibleVersion", "1").put("releaseTime", "1700000000000")
                .put("problemStatement", "p").put("solution", "s").put("keyFeature", "k").put("screenShotPath", "img").put("screenShotName", "disk.png");
        // Platforms are sent as "1,3" and stored as "windows,linux".
        JSONObject extension = new JSONObject().put("identifier", "disk-latency").put("name", "Disk latency").put("description", "d")
                .put("stableVersion", "3").put("useCase", "u").put("platforms", "1,3").put("versions", new JSONObject().put("3", version));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("extension.json"));
            out.write(new JSONObject().put("EXTENSION", new JSONObject().put("SENSOR", new JSONObject().put("versions",
                    new JSONObject().put("1", new JSONObject().put("filePath", "ei-crs/sensor-1.json").put("schemaVersion", "1"))))).toString().getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("sensor-1.json"));
            out.write(new JSONObject().put("extensionList", new JSONArray().put(extension)).toString().getBytes(StandardCharsets.UTF_8));
        }
        // update returns the generated feature id. The meta row records the SHA-256 hex of the
        // zip's exact bytes, so the checksum matches the file on disk.
        long feature = HostJdbc.update("INSERT INTO DMSDownloadFeatures (FEATURE_NAME) VALUES ('extension')");
        HostJdbc.update("INSERT INTO DMSDownloadMeta (FEATURE_ID, FILE_CHECKSUM, FILE_VERSION) VALUES (?, ?, 1)", feature,
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip))));

        SchedulerAPI.getInstance().runNow("ExtensionsScheduler");
        // SENSOR, the MODULE value, comes from the index's key, not from the extension itself.
        assertEquals(List.of("Disk latency", "SENSOR", "windows,linux", 3L), row("SELECT NAME, MODULE, PLATFORMS, STABLE_VERSION FROM EAExtensions WHERE EXTENSIONS_ID = 'disk-latency'"));
        assertEquals(List.of("1.3", "sensors/disk.zip", "1"), row("SELECT DISPLAY_VERSION, FILE_PATH, SCHEMA_VERSION FROM EAExtensionsVersion WHERE EXTENSIONS_ID = 'disk-latency' AND VERSION = 3"));
        assertNotNull(Devices.eiParam("ei_templates_last_modified_time"));
        // Once imported, the downloaded catalogue folder no longer exists.
        assertFalse(Files.exists(Paths.get(System.getProperty("server.home"), "client-data", "ei-extension", "meta")), "the downloaded catalogue is removed");
    }

    /** Runs last: the host has removed every computer, and the clean-up that marks them has not run yet. */
    @Test
    @Order(7)
    void anInsightRunWithNoManagedComputerLeftStillCompletes() throws Exception {
        // All three seeded computers leave the host. C already left in order 5.
        HostJdbc.update("DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (?, ?, ?)", A, B, E);
        String insightTime = Devices.eiParam("INSIGHT_LAST_GENERATED_TIME");
        SchedulerAPI.getInstance().runNow("EIIncidentGeneratorScheduler");
        assertNotEquals(insightTime, Devices.eiParam("INSIGHT_LAST_GENERATED_TIME"));
        // The generator records its incident time equal to the score time, even with no computer
        // left.
        assertEquals(Devices.eiParam("SCORE_LAST_GENERATED_TIME"), Devices.eiParam("lastIncidentGeneratedTime"));
        // No managed computer is left to count, so the count is "0".
        assertEquals("0", Devices.eiParam("HARDWARE_AFFECTED_RESOURCE_COUNT"), "none of the managed computers");
    }

    /** The incidents the free-disk-space upload raised, which the score and insight run reads: only drives below the rule's 10 GB. */
    @Test
    void freeDiskIncidentsOnlyForDrivesBelowTheRuleThreshold() {
        String sql = "SELECT i.RULE_ID FROM EIIncident i JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = i.RULE_TEMPLATE_ID"
                + " WHERE t.TEMPLATE_NAME = 'free-disk-space' AND i.RESOURCE_ID = ? ORDER BY 1";
        // The OS-drive rule is taken to be the all-drives rule id plus one.
        long allDrivesRule = Long.parseLong(Devices.ruleId("free-disk-space"));
        // A's 43 GB total is above 10 GB, so only the OS-drive rule fires, for its 3 GB.
        assertEquals(List.of(allDrivesRule + 1), HostJdbc.rows(sql, A).stream().map(r -> r[0]).toList(), "43 GB free on all drives, 3 GB on the OS drive");
        // B's single 6 GB drive is below 10 GB under both rules.
        assertEquals(List.of(allDrivesRule, allDrivesRule + 1), HostJdbc.rows(sql, B).stream().map(r -> r[0]).toList());
    }

    static HttpResponse<String> generate(int action) {
        // Runs as admin. actionToPerform 1 reruns the scores and 2 the insights, as order 4 shows.
        return TestHost.call("POST", "/intelligence/api/common/generateScoreOrInsight?actionToPerform=" + action, null,
                "X-User", TestHost.ADMIN, "X-Customer", TestHost.CUSTOMER, "Accept", "application/generateScoreOrInsight.v1+json");
    }

    /** Waits (20 s at most) until the EI parameter holds a value other than before; returns it. */
    static String awaitChange(String name, String before) throws InterruptedException {
        // A 20 s deadline with 50 ms polls. A null value counts as unchanged.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String value = Devices.eiParam(name);
            if (value != null && !value.equals(before)) {
                return value;
            }
            Thread.sleep(50);
        }
        // The message names the parameter and the value it never left.
        throw new AssertionError(name + " still " + before);
    }

    static int affected(String template) {
        // Looks up the insight by its full display pattern. A template with no insight has no row.
        return ((Number) HostJdbc.value("SELECT m.AFFECTED_DEVICE_COUNT FROM Insight i JOIN InsightMeta m ON m.INSIGHT_ID = i.INSIGHT_ID WHERE i.INSIGHT_DISPLAY_PATTERN = ?",
                "ei.insights.default." + template + ".pattern")).intValue();
    }

    static long count(String table, String timeColumn, long time) {
        // The table and column names are joined into the SQL text, and only the time is bound.
        return (Long) HostJdbc.value("SELECT COUNT(*) FROM " + table + " WHERE " + timeColumn + " = ?", time);
    }

    static void upload(long resourceId, String template, String contentType, String body) {
        // Looks up the rule id by template name and fails at once unless the upload answers 200.
        assertEquals(200, Devices.upload(resourceId, Devices.ruleId(template), contentType, body).statusCode());
    }

    static String usage(int percent, int minutes, long time) {
        // The minutes go into the duration field. The empty usageMeta writes no process rows.
        return "{\"events\":[{\"percentageUsage\":" + percent + ",\"duration\":" + minutes + ",\"incidentTime\":" + time + ",\"usageMeta\":[]}]}";
    }

    static String battery(long fullCharge) {
        // One reading at NOW - 1000 with design capacity 60000, so the full charge alone sets the
        // ratio.
        return "header\n" + (NOW - 1000) + ",Primary,LION,121," + fullCharge + ",60000,SMP,SN1,7000,0,0,0,0,0,0,0,0,Balanced\n";
    }

    static String drive(String name, long totalGb, long freeGb, boolean os) {
        // Gigabytes become bytes, and the volume GUID is "vol-" plus the drive letter, e.g.
        // "vol-C" for C:.
        return "{\"drive\":\"" + name + "\",\"totalSpace\":\"" + totalGb * GB + "\",\"freeSpace\":\"" + freeGb * GB
                + "\",\"VolumeGUID\":\"vol-" + name.charAt(0) + "\",\"osInstalled\":" + os + "}";
    }

    static String disk(String drives) {
        return "{\"collectedTime\":" + (NOW - 1000) + ",\"diskUsage\":[" + drives + "]}";
    }

    static List<Object> row(String sql, Object... args) {
        // The first row only. A query with no rows fails with an index error.
        return Arrays.asList(HostJdbc.rows(sql, args).get(0));
    }

    static List<Object> incidents(String template) {
        return HostJdbc.rows("SELECT DISTINCT i.RESOURCE_ID FROM EIIncident i JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = i.RULE_TEMPLATE_ID"
                + " WHERE t.TEMPLATE_NAME = ? ORDER BY 1", template).stream().map(r -> r[0]).toList();
    }

    static Integer score(long resourceId, String template) {
        // The first score only. With no score the call fails, so use scoresOf to expect none.
        return scoresOf(resourceId, template).get(0);
    }

    /** Today's rule scores of the computer, in the order of the rules (rule id). */
    static List<Integer> scores(long resourceId) {
        return scoresOf(resourceId, null);
    }

    static List<Integer> scoresOf(long resourceId, String template) {
        // The template is bound twice. Since CAST(? AS VARCHAR) IS NULL is true for a null
        // template, null selects every rule.
        return HostJdbc.rows("SELECT s.RULE_SCORE FROM ResourceRuleScore s JOIN Rule r ON r.RULE_ID = s.RULE_ID JOIN RuleTemplate t ON t.RULE_TEMPLATE_ID = r.RULE_TEMPLATE_ID"
                + " WHERE s.RESOURCE_ID = ? AND (CAST(? AS VARCHAR) IS NULL OR t.TEMPLATE_NAME = ?) ORDER BY s.RULE_ID", resourceId, template, template)
                .stream().map(r -> ((Number) r[0]).intValue()).toList();
    }

    static int experience(long resourceId) {
        // Fails with a NullPointerException if the computer has no experience score yet.
        return ((Number) HostJdbc.value("SELECT EXPERIENCE_SCORE FROM ResourceExperienceScore WHERE RESOURCE_ID = ?", resourceId)).intValue();
    }
}
