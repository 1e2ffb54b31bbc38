/*
 * Posts agent uploads for each rule template through Devices.upload and reads back what the queue
 * processing wrote: event rows, usage and process rows, incidents, forecast models and
 * ResourceRuleScore. Each test makes its own managed computer (5101 to 5108), so the rows of
 * different tests never mix and the tests can run in any order. Event times are offsets from NOW,
 * which is taken once for the class. The table helper turns result rows into lists, so whole
 * tables can be compared with one assertEquals.
 */
package com.me.intelligence.core.queue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Agent data uploads through AgentDataServlet, eiagent-data-queue and AgentDataQueueProcessor. */
class AgentUploadTest {

    /**
     * Fixed at class load, so every offset below refers to the same instant.
     */
    private static final long NOW = System.currentTimeMillis();

    @BeforeAll
    static void enable() {
        // Runs once before any upload, because uploads are only processed while the module is on.
        TestHost.enableModule();
    }

    /**
     * Adds and manages the computer, then returns its id so the caller can keep it in one line.
     */
    private static long managedComputer(long resourceId) {
        Devices.addComputer(resourceId, "pc-" + resourceId);
        Devices.manage(resourceId);
        return resourceId;
    }

    private static Object score(long resourceId, String ruleId) {
        // Rule ids are handled as strings but the column is numeric, hence Long.valueOf. The
        // result is null when the computer has no score for that rule.
        return HostJdbc.value("SELECT RULE_SCORE FROM ResourceRuleScore WHERE RESOURCE_ID = ? AND RULE_ID = ?", resourceId, Long.valueOf(ruleId));
    }

    @Test
    void appCrashCsvWritesItsEventsIncidentsAndScore() {
        long res = managedComputer(5101);
        String rule = Devices.ruleId("app-crash");
        String csv = "path,fileVersion,appName,publisher,appVersion,productName,productVersion,errorCode,time\n"
                + "C:\\Apps\\foo.exe,1.2.3,Foo,Acme,1.2,Foo Suite,1.2,0xc0000005," + (NOW - 60000) + "\n"
                + "C:\\Apps\\bar.dll,4.0,Bar,Acme,4.0,Bar Kit,4.0,0xc0000409," + (NOW - 50000) + "\n"
                + "C:\\Apps\\foo.exe,1.2.3,Foo,Acme,1.2,Foo Suite,1.2,0xe0434352," + (NOW - 40000) + "\n";
        // Three rows are sent, two for foo.exe and one for bar.dll. The join below returns the two
        // foo.exe events, ordered by collection time.
        assertEquals(200, Devices.upload(res, rule, "text/csv", csv).statusCode());

        List<Object[]> events = HostJdbc.rows("SELECT x.FILE_NAME, v.FILE_VERSION, p.FILE_PRODUCT_NAME, e.APPLICATION_FILE_PATH, e.ERROR_CODE, e.COLLECTED_TIME"
                + " FROM AppEvent e JOIN EIApplicationExe x ON x.APPLICATION_EXE_ID = e.APPLICATION_EXE_ID"
                + " JOIN EIApplicationExeToVersionMapping v ON v.APPLICATION_EXE_VERSION_ID = e.APPLICATION_EXE_VERSION_ID"
                + " JOIN EIAppProduct p ON p.FILE_PRODUCT_ID = x.FILE_PRODUCT_ID WHERE e.RESOURCE_ID = ? ORDER BY e.COLLECTED_TIME", res);
        assertEquals(2, events.size());
        // The first event's file name is split from the path, and its version, product, path,
        // error code and time are stored as sent.
        assertArrayEquals(new Object[]{"foo.exe", "1.2.3", "Foo Suite", "C:\\Apps\\foo.exe", "0xc0000005", NOW - 60000}, events.get(0));
        assertEquals("0xe0434352", events.get(1)[4]);
        // Two level-0 incidents go with a score of 80.
        assertEquals(2L, HostJdbc.value("SELECT COUNT(*) FROM EIIncident WHERE RESOURCE_ID = ? AND RULE_ID = ? AND INCIDENT_LEVEL = 0", res, Long.valueOf(rule)));
        assertEquals(80, score(res, rule));
    }

    @Test
    void cpuUsageEventsByRuleKeyWriteUsageProcessesIncidentsAndScore() {
        long res = managedComputer(5102);
        String rule = Devices.ruleId("cpu-usage");
        String events = "[{\"percentageUsage\":91.7,\"duration\":\"\",\"incidentTime\":" + (NOW - 60000)
                + ",\"usageMeta\":[{\"path\":\"C:\\\\Tools\\\\render.exe\",\"value\":12.1,\"% usage\":40.9}]},"
                + "{\"percentageUsage\":85,\"duration\":7,\"incidentTime\":" + (NOW - 30000) + ",\"usageMeta\":[]}]";
        // The rule id is null in the query, and the body is keyed by rule id with an array of
        // event arrays, so the rule is found from the body.
        assertEquals(200, Devices.upload(res, null, "application/json", "{\"" + rule + "\":[" + events + "]}").statusCode());

        // 91.7 is stored as 91, and an empty duration becomes 5. The second event keeps 85 and 7.
        // The second event's empty usageMeta writes no process row.
        assertEquals(List.of(List.of(91, 5), List.of(85, 7)), table("SELECT USAGE_PERCENTAGE, DURATION FROM EICpuUsage WHERE RESOURCE_ID = ? ORDER BY INCIDENT_TIME", res));
        assertEquals(List.of(List.of("render.exe", "C:\\Tools\\render.exe", 13, 0, "MB")),
                table("SELECT EXE_NAME, EXE_FILE_PATH, EXE_USAGE_PERCENTAGE, EXE_RAW_USAGE, EXE_RAW_UNIT FROM EICpuUsageEXE WHERE RESOURCE_ID = ?", res));
        assertEquals(2L, HostJdbc.value("SELECT COUNT(*) FROM EIIncident WHERE RESOURCE_ID = ? AND RULE_ID = ?", res, Long.valueOf(rule)));
        assertEquals(80, score(res, rule));
    }

    @Test
    void memoryUsageEventsWriteUsageProcessesIncidentsAndScore() {
        long res = managedComputer(5103);
        String rule = Devices.ruleId("memory-usage");
        String body = "{\"events\":[{\"percentageUsage\":88.2,\"duration\":10,\"incidentTime\":" + (NOW - 60000)
                + ",\"usageMeta\":[{\"path\":\"C:\\\\Apps\\\\chrome.exe\",\"value\":2048.3,\"% usage\":35.6}]}]}";
        assertEquals(200, Devices.upload(res, rule, "application/json", body).statusCode());

        // 88.2 is stored as 88 and 35.6 as 35, while the raw 2048.3 becomes 2049. One incident
        // gives a score of 90.
        assertEquals(List.of(List.of(88, 10)), table("SELECT USAGE_PERCENTAGE, DURATION FROM EIMemoryUsage WHERE RESOURCE_ID = ?", res));
        assertEquals(List.of(List.of("chrome.exe", 35, 2049, "MB")),
                table("SELECT EXE_NAME, EXE_USAGE_PERCENTAGE, EXE_RAW_USAGE, EXE_RAW_UNIT FROM EIMemoryUsageEXE WHERE RESOURCE_ID = ?", res));
        assertEquals(1L, HostJdbc.value("SELECT COUNT(*) FROM EIIncident WHERE RESOURCE_ID = ? AND RULE_ID = ?", res, Long.valueOf(rule)));
        assertEquals(90, score(res, rule));
    }

    @Test
    void batteryHealthCsvWritesReadingsForecastIncidentsAndScore() {
        long res = managedComputer(5104);
        String rule = Devices.ruleId("battery-health");
        long day = 86400000L;
        // Capacity ratios against the 60000 design capacity: 40000 is 67 % and 33000 is 55 %. The
        // score below is that 55.
        String csv = "time,name,chemistry,cycles,full,design,maker,serial,est,r0,r1,r2,r3,r4,r5,r6,r7,plan\n"
                + (NOW - 2 * day) + ",Primary,LION,120,40000,60000,SMP,SN1,7200,0,0,0,0,0,0,0,0,Balanced\n"
                + (NOW - 1000) + ",Primary,LION,121,33000,60000,SMP,SN1,7000,0,0,0,0,0,0,0,0,Balanced\n";
        assertEquals(200, Devices.upload(res, rule, "text/csv", csv).statusCode());

        assertEquals(List.of(List.of("Primary", "LION", 120L, 40000L, 60000L, "SMP", "SN1", 7200L, "Balanced"), List.of("Primary", "LION", 121L, 33000L, 60000L, "SMP", "SN1", 7000L, "Balanced")),
                table("SELECT BATTERY_NAME, CHEMISTRY, CYCLE_COUNT, FULL_CHARGE_CAPACITY, DESIGN_CAPACITY, MANUFACTURER, SERIAL_NUMBER, ESTIMATED_TIME, POWER_PLAN"
                        + " FROM EIBatteryHealth WHERE RESOURCE_ID = ? ORDER BY COLLECTED_TIME", res));
        // 55 % of the design capacity is below the rule's 60 %; 67 % is not
        assertEquals(List.of(List.of(NOW - 1000)), table("SELECT INCIDENT_TIME FROM EIIncident WHERE RESOURCE_ID = ? AND RULE_ID = ?", res, Long.valueOf(rule)));
        assertEquals(55, score(res, rule));
        // One forecast model keyed by name and serial (Primary_SN1), with the design capacity
        // 60000 as its reference value and one point per reading, so 2 points.
        assertEquals(List.of(List.of(60000L, 2L)), table("SELECT m.REF_VALUE, COUNT(*) FROM EIDataAnalytics a JOIN HostForecastModel m ON m.MODEL_ID = a.ANALYTICS_REL_ID"
                + " JOIN HostForecastPoint p ON p.MODEL_ID = m.MODEL_ID WHERE a.RESOURCE_ID = ? AND a.UNIQUE_IDENTIFIER = 'Primary_SN1' GROUP BY m.REF_VALUE", res));
    }

    @Test
    void freeDiskSpaceWritesDrivesTotalsForecastIncidentsAndScore() {
        long res = managedComputer(5105);
        String rule = Devices.ruleId("free-disk-space");
        // Sizes are whole binary gigabytes (2^30 bytes), sent as strings.
        long gb = 1L << 30;
        String body = "{\"collectedTime\":" + (NOW - 1000) + ",\"diskUsage\":["
                + "{\"drive\":\"C:\",\"totalSpace\":\"" + 100 * gb + "\",\"freeSpace\":\"" + 3 * gb + "\",\"VolumeGUID\":\"vol-c\",\"osInstalled\":true},"
                + "{\"drive\":\"D:\",\"totalSpace\":\"" + 200 * gb + "\",\"freeSpace\":\"" + 4 * gb + "\",\"VolumeGUID\":\"vol-d\",\"osInstalled\":false}]}";
        assertEquals(200, Devices.upload(res, rule, "application/json", body).statusCode());

        // DRIVE_NAME ordering puts the two summary rows first. $total sums all drives (300 GB, 7
        // GB free) and is not the OS row. $total_os covers only C: (100 GB, 3 GB free).
        assertEquals(List.of(List.of("$total", 300 * gb, 7 * gb, false), List.of("$total_os", 100 * gb, 3 * gb, true),
                List.of("C:", 100 * gb, 3 * gb, true), List.of("D:", 200 * gb, 4 * gb, false)),
                table("SELECT DRIVE_NAME, TOTAL_DISK_CAPACITY, CURRENT_DISK_CAPACITY, IS_OS_INSTALLED FROM EIDiskSpace WHERE RESOURCE_ID = ? ORDER BY DRIVE_NAME", res));
        // one incident per free-disk-space rule: all drives ($total) and the OS drive ($total_os), both below 10 GB
        assertEquals(2L, HostJdbc.value("SELECT COUNT(DISTINCT RULE_ID) FROM EIIncident WHERE RESOURCE_ID = ? AND INCIDENT_TIME = ?", res, NOW - 1000));
        // The free-disk-space score is 50.
        assertEquals(50, score(res, rule));
        // Only the real drives are forecast, one per volume GUID, with the total capacity as the
        // reference and the free space stored as a double point.
        assertEquals(List.of(List.of("vol-c", 100 * gb, 3.0 * gb), List.of("vol-d", 200 * gb, 4.0 * gb)),
                table("SELECT a.UNIQUE_IDENTIFIER, m.REF_VALUE, p.POINT_VALUE FROM EIDataAnalytics a JOIN HostForecastModel m ON m.MODEL_ID = a.ANALYTICS_REL_ID"
                        + " JOIN HostForecastPoint p ON p.MODEL_ID = m.MODEL_ID WHERE a.RESOURCE_ID = ? ORDER BY 1", res));

        // the next report reads the volumes stored so far (summary rows included) without failing
        List<LogRecord> errors = new CopyOnWriteArrayList<>();
        // The handler only collects records. It formats and writes nothing.
        Handler handler = new StreamHandler() {
            @Override
            public synchronized void publish(LogRecord record) {
                errors.add(record);
            }
        };
        Logger.getLogger("EAExceptionLogger").addHandler(handler);
        try {
            // Same drives, collected 500 ms later, so this report reads the four rows stored by
            // the first one.
            Devices.upload(res, rule, "application/json", body.replace(String.valueOf(NOW - 1000), String.valueOf(NOW - 500)));
        } finally {
            // Removed in finally, so the handler does not keep catching records in later tests.
            Logger.getLogger("EAExceptionLogger").removeHandler(handler);
        }
        // Only records that carry a throwable and mention "fetch" count as failures. Any other
        // logging is ignored.
        assertEquals(List.of(), errors.stream().filter(r -> r.getThrown() != null && r.getMessage().contains("fetch")).map(LogRecord::getThrown).toList());
        // Four rows per report ($total, $total_os, C: and D:) across two reports make 8.
        assertEquals(8L, HostJdbc.value("SELECT COUNT(*) FROM EIDiskSpace WHERE RESOURCE_ID = ?", res));

        // a drive reported without a volume GUID is forecast under "--", and the drives after it too
        long noGuid = managedComputer(5108);
        // A fresh computer, so its forecast rows are not mixed with 5105's.
        Devices.upload(noGuid, rule, "application/json", body.replace(",\"VolumeGUID\":\"vol-c\"", ""));
        assertEquals(List.of(List.of("--"), List.of("vol-d")), table("SELECT UNIQUE_IDENTIFIER FROM EIDataAnalytics WHERE RESOURCE_ID = ? ORDER BY 1", noGuid));
    }

    /**
     * No version-2 template ships (they come with the maker's data space), so the test adds one under
     * a name the shipped score and alert mappings know: count-scored, percentageUsage, duration and
     * incidentTime to VALUE_1, VALUE_2 and INCIDENT_TIME.
     */
    @Test
    void versionTwoEventsWriteMappedIncidentsAndCountScoreThroughTheGenericProcessor() {
        long res = managedComputer(5106);
        // Template 50 reuses the name cpu-usage at version 2.
        HostJdbc.update("INSERT INTO RuleTemplate (RULE_TEMPLATE_ID, TEMPLATE_NAME, VERSION, RULE_INDICATOR_ID, EMITTER_POLICY_ID) VALUES (50, 'cpu-usage', 2, 1, 1)");
        // update returns the generated Rule id, and that id serves as the rule id in the upload.
        String rule = String.valueOf(HostJdbc.update("INSERT INTO Rule (RULESET_ID, RULE_TEMPLATE_ID, EMITTER_POLICY_ID, STATUS) VALUES (1, 50, 1, TRUE)"));
        // The first event carries one process entry with percentageUsage. The second has no
        // usageMeta at all.
        String events = "[{\"percentageUsage\":91.7,\"duration\":\"\",\"incidentTime\":" + (NOW - 60000)
                + ",\"usageMeta\":[{\"path\":\"C:\\\\Tools\\\\render.exe\",\"percentageUsage\":40.9}]},"
                + "{\"percentageUsage\":85,\"duration\":7,\"incidentTime\":" + (NOW - 30000) + "}]";
        assertEquals(200, Devices.upload(res, rule, "application/json", "{\"" + rule + "\":[" + events + "]}").statusCode());

        String incidents = "SELECT INCIDENT_TIME, VALUE_1, VALUE_2 FROM EIIncident WHERE RESOURCE_ID = ? AND RULE_ID = ? ORDER BY INCIDENT_ID";
        // Incidents come in insertion order: the process entry (40.9, no second value), then each
        // event. An empty duration is stored as "60", and 91.7 as "91". Arrays.asList is used
        // because List.of refuses the null.
        assertEquals(List.of(Arrays.asList(NOW - 60000, "40.9", null), Arrays.asList(NOW - 60000, "91", "60"), Arrays.asList(NOW - 30000, "85", "7")),
                table(incidents, res, Long.valueOf(rule)));
        // 3 events of the 10 that score 0
        assertEquals(List.of(List.of(70, "3")), table("SELECT RULE_SCORE, VALUE_1 FROM ResourceRuleScore WHERE RESOURCE_ID = ? AND RULE_ID = ?", res, Long.valueOf(rule)));

        // a later upload the same day updates that score row
        Devices.upload(res, rule, "application/json", "{\"" + rule + "\":[[{\"percentageUsage\":99,\"incidentTime\":" + (NOW - 1000) + "}]]}");
        // The day's count rises from 3 to 4, so the score drops from 70 to 60 in the same row.
        assertEquals(List.of(List.of(60, "4")), table("SELECT RULE_SCORE, VALUE_1 FROM ResourceRuleScore WHERE RESOURCE_ID = ? AND RULE_ID = ?", res, Long.valueOf(rule)));
    }

    @Test
    void refusedAndUnknownUploadsStoreNothing() {
        long res = managedComputer(5107);
        String rule = Devices.ruleId("app-crash");
        // A single crash row at NOW, reused by every request below.
        String csv = "header\nC:\\a.exe,1,A,P,1,Prod,1,0x1," + NOW + "\n";
        String query = "/intelligence/agentData?customerId=1&ruleId=" + rule;
        // The agent identifier 5999 differs from the ResourceID, and the request is refused.
        assertEquals(403, TestHost.call("POST", query + "&agentResourceIdentifier=5999&ResourceID=" + res, csv, "Content-Type", "text/csv").statusCode());
        // A customerId holding an encoded "../" is refused before anything is queued.
        assertEquals(403, TestHost.call("POST", "/intelligence/agentData?customerId=..%2F1&ruleId=" + rule + "&agentResourceIdentifier=" + res + "&ResourceID=" + res,
                csv, "Content-Type", "text/csv").statusCode());
        // an unknown rule is accepted and dropped by the queue
        assertEquals(200, Devices.upload(res, "999", "text/csv", csv).statusCode());
        // a body of the size limit (10 MB) is answered 13001, which Jetty cannot write as a status line
        int status;
        try {
            // The body is padded to exactly 10485760 characters, which are all single-byte, to hit
            // the size limit.
            status = Devices.upload(res, rule, "text/csv", csv + "x".repeat(10485760 - csv.length())).statusCode();
        } catch (IllegalStateException e) {
            // A status the client cannot read ends as this exception, and -1 stands in for it.
            status = -1;
        }
        assertNotEquals(200, status);
        // None of the refused, unknown or oversized uploads left an event or an incident for this
        // computer.
        assertEquals(0L, HostJdbc.value("SELECT COUNT(*) FROM AppEvent WHERE RESOURCE_ID = ?", res));
        assertEquals(0L, HostJdbc.value("SELECT COUNT(*) FROM EIIncident WHERE RESOURCE_ID = ?", res));
    }

    private static List<List<Object>> table(String sql, Object... args) {
        // Arrays.asList keeps null cells, so expected rows can hold null where List.of would
        // throw.
        return HostJdbc.rows(sql, args).stream().map(Arrays::asList).toList();
    }
}
