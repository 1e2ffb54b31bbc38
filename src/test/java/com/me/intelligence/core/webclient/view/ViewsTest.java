/*
 * Runs every table view of the plug-in over HTTP against one shared data set built once by data().
 * data() adds four computers, manages some of them, uploads agent crash, CPU, memory, battery and
 * disk data, and writes host inventory rows. It then runs the inventory and incident schedulers so
 * that scores and insights exist before any test runs. Each test calls view() as admin and reads
 * cells through values(), payloads() and links(). Insight and version IDs are looked up in the
 * host database by insight() and versionId(), because the schedulers assign them. The static NOW
 * and office are the state every test shares.
 */
package com.me.intelligence.core.webclient.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Every table view of the plug-in through the host's view page, on data the agents uploaded and the
 * schedulers turned into scores and insights: alpha (branch office Chennai, group Finance) has crashes,
 * CPU, memory, battery, disk and inventory data; beta only crashes; gamma failed to enable; delta failed
 * to upgrade.
 */
class ViewsTest {
    /**
     * Fixed once, so that the upload times and the expected FIRST_OCCURRED_DATE and COLLECTED_TIME
     * cells compare exactly, for example NOW - 60000 on both sides.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Milliseconds in a day, 24 * 60 * 60 * 1000; used for alpha's shipping date 5 * 366 days back
     * and its warranty 10 days ahead.
     */
    private static final long DAY = 86400000L;
    /**
     * 2^30 bytes; the disk upload sends sizes as byte counts, so 100 * GB is read back as 100 GB.
     */
    private static final long GB = 1L << 30;
    /**
     * Nine columns; every row from crash() must keep this order.
     */
    private static final String CRASH_HEAD = "path,fileVersion,appName,publisher,appVersion,productName,productVersion,errorCode,time\n";
    /**
     * Branch office ID as a string, set in data(); parameter lists use the placeholder "office"
     * and swap in this value at run time.
     */
    private static String office;

    /**
     * Runs once before all tests; no test changes this data except the technician user added in
     * theGroupFilterOffersATechnicianOnlyTheGroupsTheyCreated.
     */
    @BeforeAll
    static void data() throws InterruptedException {
        // The returned ID is kept as text because it is sent as a query parameter; it is parsed
        // back with Long.valueOf for alpha.
        office = String.valueOf(Devices.addBranchOffice("Chennai"));
        // Only alpha gets an OS name, version and branch office; the others leave those columns
        // null, which the views render as JSONObject.NULL.
        Devices.addComputer(7001, "alpha", "Windows 10 Professional Edition", "10.0.19045", Long.valueOf(office));
        Devices.addComputer(7002, "beta");
        Devices.addComputer(7003, "gamma");
        Devices.addComputer(7004, "delta");
        // Group 9001 holds only 7001, so any cgFilter=9001 query returns alpha alone.
        Devices.addCustomGroup(9001, "Finance", 7001);
        TestHost.enableModule();
        Devices.manage(7001);
        Devices.manage(7002);
        Devices.manage(7004);
        // gamma (7003) is never managed and only reports a component status; delta (7004) is
        // managed and reports one too. The tests expect them as "Enable failed" and "Upgrade
        // failed".
        Devices.statusUpload(7003, status("2", "1.0.0"));
        Devices.statusUpload(7004, status("2", "1.1.0"));

        // The rule ID is looked up once and reused for both crash uploads.
        String crash = Devices.ruleId("app-crash");
        // alpha gets two 1.2.3 crashes with different codes, and beta one 1.2.3 and one 1.3.0
        // crash. That gives 1.2.3 three crashes on two devices and 1.3.0 one on one device, four
        // crashes in all.
        Devices.upload(7001, crash, "text/csv", CRASH_HEAD + crash("1.2.3", "0xc0000005", NOW - 60000) + crash("1.2.3", "0xe0434352", NOW - 50000));
        Devices.upload(7002, crash, "text/csv", CRASH_HEAD + crash("1.2.3", "0xc0000005", NOW - 40000) + crash("1.3.0", "0xc0000005", NOW - 30000));
        // the second CPU event is below the rule's 80 %
        Devices.upload(7001, Devices.ruleId("cpu-usage"), "application/json", "{\"events\":[{\"percentageUsage\":91.7,\"duration\":10,\"incidentTime\":"
                + (NOW - 60000) + ",\"usageMeta\":[{\"path\":\"C:\\\\Tools\\\\render.exe\",\"value\":12.1,\"% usage\":40.9}]},"
                + "{\"percentageUsage\":50,\"duration\":10,\"incidentTime\":" + (NOW - 30000) + ",\"usageMeta\":[]}]}");
        // A single event at 88.2 %, shown later as "Memory usage 88%"; the CPU event at 91.7 is
        // likewise shown as 91, its whole-number part.
        Devices.upload(7001, Devices.ruleId("memory-usage"), "application/json", "{\"events\":[{\"percentageUsage\":88.2,\"duration\":10,\"incidentTime\":"
                + (NOW - 60000) + ",\"usageMeta\":[{\"path\":\"C:\\\\Apps\\\\chrome.exe\",\"value\":2048.3,\"% usage\":35.6}]}]}");
        // Full charge 33000 of design 60000 gives 33000 / 60000 = 55 %, the BATTERY_PERCENTAGE
        // expected later; "Balanced" is the plan the powerPlan filter matches.
        Devices.upload(7001, Devices.ruleId("battery-health"), "text/csv", "time,name,chemistry,cycles,full,design,maker,serial,est,r0,r1,r2,r3,r4,r5,r6,r7,plan\n"
                + (NOW - 1000) + ",Primary,LION,121,33000,60000,SMP,SN1,7000,0,0,0,0,0,0,0,0,Balanced\n");
        // C: (100 GB, 3 GB free) is the OS drive and D: (200 GB, 4 GB free) is not. Totals over
        // both drives are 300 GB and 7 GB, and the OS drive alone is 100 GB and 3 GB.
        Devices.upload(7001, Devices.ruleId("free-disk-space"), "application/json", "{\"collectedTime\":" + (NOW - 1000) + ",\"diskUsage\":["
                + "{\"drive\":\"C:\",\"totalSpace\":\"" + 100 * GB + "\",\"freeSpace\":\"" + 3 * GB + "\",\"VolumeGUID\":\"vol-c\",\"osInstalled\":true},"
                + "{\"drive\":\"D:\",\"totalSpace\":\"" + 200 * GB + "\",\"freeSpace\":\"" + 4 * GB + "\",\"VolumeGUID\":\"vol-d\",\"osInstalled\":false}]}");
        // the host's inventory, and what other host modules keep about the device
        HostJdbc.update("INSERT INTO InvComputerExtn (COMPUTER_ID, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) VALUES (?, ?, ?)", 7001L, NOW - 5 * 366 * DAY, NOW + 10 * DAY);
        // 3725 seconds = 3600 + 120 + 5, expected as "1 hour 2 minutes 5 seconds".
        HostJdbc.update("INSERT INTO Process_Details (RESOURCE_ID, process_duration) VALUES (?, ?)", 7001L, 3725L);
        // 45000 of 50000 gives the BatteryEfficiency of 90, and an estimated_time of 90 is
        // expected as "1 hour 30 minutes".
        HostJdbc.update("INSERT INTO BatteryMeta (RESOURCE_ID, full_charge_capacity, design_capacity, estimated_time) VALUES (?, ?, ?, ?)", 7001L, 45000L, 50000L, 90L);
        SchedulerAPI.getInstance().runNow("FetchInvDetailsScheduler");
        // Runs after every upload and insert, so the insights that insight() looks up cover all of
        // this data.
        SchedulerAPI.getInstance().runNow("EIIncidentGeneratorScheduler");
    }

    /**
     * One component whose status code and version vary; the remarks key is always the same.
     */
    private static String status(String status, String version) {
        return "{\"components\":[{\"status\":\"" + status + "\",\"remarks\":\"dc.db.component.failed_to_download\",\"version\":\"" + version + "\"}]}";
    }

    /**
     * One crash CSV row in CRASH_HEAD order; it ends in a newline so that rows can be concatenated
     * after the header.
     */
    private static String crash(String version, String errorCode, long time) {
        return "C:\\Apps\\foo.exe," + version + ",Foo,Acme,1,Foo Suite,1," + errorCode + "," + time + "\n";
    }

    /** The view page's answer for viewName with the parameter name/value pairs, as admin. */
    private static JSONObject view(String viewName, String... params) {
        // Parameters come as name/value pairs; an odd count throws at params[i + 1]. Only values
        // are URL-encoded, which matters for the JSON viewFilter with its brackets and quotes.
        StringBuilder path = new StringBuilder("/intelligence/viewPage?viewName=" + viewName);
        for (int i = 0; i < params.length; i += 2) {
            path.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = TestHost.asAdmin("GET", path.toString(), null, null);
        // Fails the test on any status but 200, with the body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** The rendered VALUE of a column, row by row. */
    private static List<Object> values(JSONObject view, String alias) {
        List<Object> values = new ArrayList<>();
        // getJSONObject throws if a row lacks the column; a null cell comes back as
        // JSONObject.NULL, not as Java null.
        view.getJSONArray("rows").forEach(row -> values.add(((JSONObject) row).getJSONObject(alias).get("VALUE")));
        return values;
    }

    /** The key of a column's PAYLOAD, row by row; null where it has none. */
    private static List<Object> payloads(JSONObject view, String alias, String key) {
        List<Object> payloads = new ArrayList<>();
        view.getJSONArray("rows").forEach(row -> {
            // A missing PAYLOAD, or a missing key inside it, both yield null.
            JSONObject payload = ((JSONObject) row).getJSONObject(alias).optJSONObject("PAYLOAD");
            payloads.add(payload == null ? null : payload.opt(key));
        });
        return payloads;
    }

    /** The link (its urlParams) of a column, row by row; null where it has none. */
    private static List<String> links(JSONObject view, String alias) {
        // Stream.toList keeps the nulls, so expected lists with nulls are built with
        // Arrays.asList, since List.of rejects null.
        return payloads(view, alias, "link").stream().map(link -> link == null ? null : ((JSONObject) link).getString("urlParams")).toList();
    }

    /**
     * Insights are found by their display pattern key, as in
     * "ei.insights.default.app-crash.pattern".
     */
    private static String insight(String pattern) {
        return String.valueOf(HostJdbc.value("SELECT INSIGHT_ID FROM Insight WHERE INSIGHT_DISPLAY_PATTERN = ?", "ei.insights.default." + pattern + ".pattern"));
    }

    private static String versionId(String fileVersion) {
        return String.valueOf(HostJdbc.value("SELECT APPLICATION_EXE_VERSION_ID FROM EIApplicationExeToVersionMapping WHERE FILE_VERSION = ?", fileVersion));
    }

    @Test
    void allDevicesShowTheirScoreTypeAndStatusAndLinkOnlyTheManagedOnes() {
        JSONObject devices = view("EIAllDevicesView");
        // Rows come sorted by name.
        assertEquals(List.of("alpha", "beta", "delta", "gamma"), values(devices, "Resource.NAME"));
        // Only alpha and beta carry a link, whose urlParams is the resource ID; delta, though
        // managed, has none.
        assertEquals(Arrays.asList("7001", "7002", null, null), links(devices, "Resource.NAME"));
        // beta: two crashes 80, no CPU or memory events 100 each
        assertEquals(List.of("51", "93", "--", "--"), values(devices, "ResourceExperienceScore.EXPERIENCE_SCORE"));
        // healthy at or above the baseline 70
        assertEquals(List.of(2, 1, 0, 0), payloads(devices, "ResourceExperienceScore.EXPERIENCE_SCORE", "deviceHealth"));
        assertEquals(List.of("Enabled", "Enabled", "Upgrade failed", "Enable failed"), values(devices, "EIManagedResource.STATUS"));
        assertEquals(List.of("Others", "Others", "Others", "Others"), values(devices, "InvComputer.COMPUTER_TYPE"));
        // Only alpha has a branch office; the rest are JSON nulls.
        assertEquals(List.of("Chennai", JSONObject.NULL, JSONObject.NULL, JSONObject.NULL), values(devices, "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        assertEquals("The agent component could not be enabled", values(devices, "EIManagedResource.REMARKS").get(3));
        // a branch office that is no number is refused, not answered with every device
        assertEquals(500, TestHost.asAdmin("GET", "/intelligence/viewPage?viewName=EIAllDevicesView&branchOffice=Chennai", null, null).statusCode());
    }

    /**
     * Each case pairs query parameters with the expected names. minScore alone returns all four
     * devices, while minScore with maxScore keeps only beta's 93. In viewFilter, columnID 1 is the
     * name, 2 the branch office, 3 the group, 4 the computer type and 5 the status. "not equal
     * 9001" also keeps devices in no group, and "not equal 1" drops the two Enabled devices.
     */
    static Stream<Arguments> deviceFilters() {
        return Stream.of(
                Arguments.of(List.of("minScore", "60", "maxScore", "100"), List.of("beta")),
                Arguments.of(List.of("minScore", "60"), List.of("alpha", "beta", "delta", "gamma")),
                Arguments.of(List.of("branchOffice", "office"), List.of("alpha")),
                Arguments.of(List.of("cgFilter", "9001"), List.of("alpha")),
                Arguments.of(List.of("viewFilter", "[{columnID:1,comparator:'equal',searchValue:['beta']}]"), List.of("beta")),
                Arguments.of(List.of("viewFilter", "[{columnID:2,comparator:'equal',searchValue:['Chennai']}]"), List.of("alpha")),
                Arguments.of(List.of("viewFilter", "[{columnID:3,comparator:'not equal',searchValue:['9001']}]"), List.of("beta", "delta", "gamma")),
                Arguments.of(List.of("viewFilter", "[{columnID:4,comparator:'equal',searchValue:['Laptop']}]"), List.of()),
                Arguments.of(List.of("viewFilter", "[{columnID:5,comparator:'not equal',searchValue:['1']}]"), List.of("delta", "gamma")));
    }

    @ParameterizedTest
    @MethodSource("deviceFilters")
    void allDevicesFilterByScoreBranchOfficeGroupAndViewFilter(List<String> params, List<String> names) {
        // Replaces the "office" placeholder with the real branch office ID.
        String[] query = params.stream().map(p -> p.equals("office") ? office : p).toArray(String[]::new);
        assertEquals(names, values(view("EIAllDevicesView", query), "Resource.NAME"));
    }

    @Test
    void theStatusFilterOffersUpgradeFailedAsTheStatusItIsStoredUnder() {
        // browseColumnID asks for the values the status column offers; each has a displayValue and
        // a searchValue.
        JSONArray offered = new JSONObject(TestHost.asAdmin("GET", "/intelligence/viewPage?viewName=EIAllDevicesView&browseColumnID=5", null, null).body())
                .getJSONArray("values");
        // Takes the searchValue stored behind "Upgrade failed" instead of assuming its code;
        // orElseThrow fails the test if it is not offered.
        Object upgradeFailed = offered.toList().stream().map(v -> (Map<?, ?>) v)
                .filter(v -> v.get("displayValue").equals("Upgrade failed")).findFirst().orElseThrow().get("searchValue");
        String filter = new JSONArray().put(new JSONObject().put("columnID", 5).put("comparator", "equal").put("searchValue", new JSONArray().put(String.valueOf(upgradeFailed)))).toString();
        assertEquals(List.of("delta"), values(view("EIAllDevicesView", "viewFilter", filter), "Resource.NAME"));
    }

    @Test
    void theGroupFilterOffersATechnicianOnlyTheGroupsTheyCreated() {
        // The technician created no groups, so the offered list is empty even though group 9001
        // exists.
        Devices.addUser(8101, "technician", "EndpointIntelligence_Read", "All_Managed_Computer");
        // Calls with X-User and X-Customer headers instead of asAdmin, so the view runs as the
        // technician.
        HttpResponse<String> offered = TestHost.call("GET", "/intelligence/viewPage?viewName=EIAllDevicesView&browseColumnID=3", null,
                "X-User", "technician", "X-Customer", TestHost.CUSTOMER);
        assertEquals("[]", new JSONObject(offered.body()).getJSONArray("values").toString());
    }

    @Test
    void insightsByIndicatorTellTheirShareOfDevicesAndLinkToTheirDetails() {
        // Indicator 1 is Application; its one insight counts all four crashes of alpha and beta.
        JSONObject application = view("EIInsightsView", "indicatorId", "1");
        assertEquals(List.of("foo.exe crashed 4 times in the last day"), values(application, "Insight.INSIGHT_DISPLAY_PATTERN"));
        assertEquals(List.of(insight("app-crash")), links(application, "Insight.INSIGHT_DISPLAY_PATTERN"));
        assertEquals(List.of("Application"), values(application, "RuleIndicator.INDICATOR_NAME"));

        // the system insights that affect a device (the two forecasts affect none)
        JSONObject system = view("EIInsightsView", "indicatorId", "0");
        // Each system insight reads 50 %. The trailing date is replaced by a placeholder (three
        // letters, a one- or two-digit day, a comma and a four-digit year) and the texts are
        // sorted, so the check depends neither on today's date nor on row order.
        assertEquals(List.of("50% of devices are older than the configured device age", "50% of devices had CPU usage above 80%",
                "50% of devices had memory usage above 80%", "50% of devices have a warranty that expires before <a date>",
                "50% of devices have less than 10 GB free on the OS drive", "50% of devices have less than 10 GB of free disk space",
                "50% of devices have poor battery health"), values(system, "Insight.INSIGHT_DISPLAY_PATTERN").stream()
                .map(text -> text.toString().replaceFirst("before \\w{3} \\d{1,2}, \\d{4}$", "before <a date>")).sorted().toList());
        // Only distinct indicator names are compared, since all seven rows share "System".
        assertEquals(List.of("System"), values(system, "RuleIndicator.INDICATOR_NAME").stream().distinct().toList());
    }

    @ParameterizedTest
    @MethodSource("usageViews")
    void usageOfADeviceListsItsIncidentsAboveTheRuleWithTheirTopApplications(String viewName, String column, String usage, String topApp) {
        JSONObject view = view(viewName, "resourceId", "7001");
        // One row only: the second CPU event is below the rule and is not listed.
        assertEquals(List.of(usage), values(view, column));
        // The top applications live in the cell's PAYLOAD content, while its VALUE is only "--".
        JSONObject topApps = view.getJSONArray("rows").getJSONObject(0).getJSONObject("TOP_APP_EVENTS");
        assertEquals("--", topApps.get("VALUE"));
        assertEquals(List.of(topApp), topApps.getJSONObject("PAYLOAD").getJSONArray("content").toList());
    }

    static Stream<Arguments> usageViews() {
        return Stream.of(Arguments.of("EICPUUsageView", "EICpuUsage.USAGE_PERCENTAGE", "CPU usage 91%", "render.exe used 13% CPU"),
                Arguments.of("EIMemoryUsageView", "EIMemoryUsage.USAGE_PERCENTAGE", "Memory usage 88%", "chrome.exe used 35% memory"));
    }

    @Test
    void appEventsOfADeviceNameTheApplicationAndErrorCode() {
        JSONObject events = view("EIAppCrashView", "resourceId", "7001");
        // Both rows name the file; they come newest first, so 0xe0434352 (NOW - 50000) comes
        // before 0xc0000005 (NOW - 60000).
        assertEquals(List.of("foo.exe crashed", "foo.exe crashed"), values(events, "EIApplicationExe.FILE_NAME"));
        assertEquals(List.of("Error code 0xe0434352", "Error code 0xc0000005"), values(events, "AppEvent.ERROR_CODE"));
    }

    @Test
    void appCrashSummaryCountsCrashesAndDevicesPerVersion() {
        JSONObject summary = view("EIAppCrashSummaryView", "insightId", insight("app-crash"));
        assertEquals(List.of("1.2.3", "1.3.0"), values(summary, "EIApplicationExeToVersionMapping.FILE_VERSION"));
        // 1.2.3 has alpha's two crashes plus beta's one, making 3 on 2 devices; 1.3.0 has beta's
        // one crash.
        assertEquals(List.of(3, 1), values(summary, "NO_OF_CRASHES"));
        assertEquals(List.of(2, 1), values(summary, "AFFECTED_DEVICES"));
        // The AFFECTED_DEVICES link carries the version's mapping ID.
        assertEquals(List.of(versionId("1.2.3"), versionId("1.3.0")), links(summary, "AFFECTED_DEVICES"));

        JSONObject inOffice = view("EIAppCrashSummaryView", "insightId", insight("app-crash"), "branchOffice", office);
        // Only alpha is in the office, so only its two 1.2.3 crashes remain and no 1.3.0 row is
        // shown.
        assertEquals(List.of(2), values(inOffice, "NO_OF_CRASHES"));
        assertEquals(List.of(1), values(inOffice, "AFFECTED_DEVICES"));
    }

    /**
     * Rows read "name version count". The unfiltered order matches each row's latest crash, newest
     * first: beta 1.3.0 at NOW - 30000, beta 1.2.3 at NOW - 40000, alpha 1.2.3 at NOW - 50000.
     * appVersion takes a mapping ID (or ALL), while appExeVersion takes the version text.
     */
    static Stream<Arguments> crashFilters() {
        return Stream.of(
                Arguments.of(List.of(), List.of("beta 1.3.0 1", "beta 1.2.3 1", "alpha 1.2.3 2")),
                Arguments.of(List.of("appVersion", "1.2.3"), List.of("beta 1.2.3 1", "alpha 1.2.3 2")),
                Arguments.of(List.of("appVersion", "ALL", "errorCode", "0xe0434352"), List.of("alpha 1.2.3 1")),
                Arguments.of(List.of("osVersion", "6.1"), List.of()),
                Arguments.of(List.of("appExeVersion", "1.3.0"), List.of("beta 1.3.0 1")),
                Arguments.of(List.of("cgFilter", "9001"), List.of("alpha 1.2.3 2")));
    }

    @ParameterizedTest
    @MethodSource("crashFilters")
    void detailedAppCrashListsDevicesPerVersionByVersionErrorCodeAndOs(List<String> params, List<String> rows) {
        List<String> query = new ArrayList<>(List.of("insightId", insight("app-crash")));
        for (int i = 0; i < params.size(); i += 2) {
            query.add(params.get(i));
            // Turns an appVersion text into its mapping ID; ALL and every other parameter are sent
            // as given.
            query.add(params.get(i).equals("appVersion") && !params.get(i + 1).equals("ALL") ? versionId(params.get(i + 1)) : params.get(i + 1));
        }
        JSONObject crashes = view("EIAppCrashInsightsView", query.toArray(String[]::new));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < crashes.getJSONArray("rows").length(); i++) {
            JSONObject row = crashes.getJSONArray("rows").getJSONObject(i);
            shown.add(row.getJSONObject("Resource.NAME").get("VALUE") + " " + row.getJSONObject("FILE_VERSION").get("VALUE") + " " + row.getJSONObject("COUNT_OF_EVENTS").get("VALUE"));
            // Each name links to that row's RESOURCE_ID.
            assertEquals(row.getJSONObject("RESOURCE_ID").get("VALUE").toString(), links(crashes, "Resource.NAME").get(i));
        }
        assertEquals(rows, shown);
    }

    @Test
    void detailedEventAndValueInsightsListTheAffectedDevices() {
        JSONObject events = view("EIDetailedEventInsightsView", "insightId", insight("app-crash"));
        assertEquals(List.of("alpha", "beta"), values(events, "DEVICE_NAME"));
        assertEquals(List.of("7001", "7002"), links(events, "DEVICE_NAME"));
        // Two crashes each; the first ones occurred at NOW - 60000 for alpha and NOW - 40000 for
        // beta.
        assertEquals(List.of(2, 2), values(events, "EVENTS_OCCURRED"));
        assertEquals(List.of(NOW - 60000, NOW - 40000), values(events, "FIRST_OCCURRED_DATE"));
        assertEquals(List.of("alpha"), values(view("EIDetailedEventInsightsView", "insightId", insight("app-crash"), "branchOffice", office), "DEVICE_NAME"));
        assertEquals(List.of(), values(view("EIDetailedEventInsightsView", "insightId", insight("app-crash"), "osVersion", "6.1"), "DEVICE_NAME"));

        // value based: the latest incident of each device
        JSONObject values = view("EIDetailedEventInsightsView", "insightId", insight("free-disk-space"), "model", "Latitude 5420");
        // A value-based insight lists the device's latest incident, here the disk upload at NOW -
        // 1000.
        assertEquals(List.of("alpha"), values(values, "DEVICE_NAME"));
        assertEquals(List.of(NOW - 1000), values(values, "COLLECTED_TIME"));
        assertEquals(List.of("Windows 10 Professional Edition"), values(values, "OS_NAME"));
    }

    /**
     * Each case is a view, its insight's pattern, extra parameters, and alternating
     * column/expected-cell pairs. Disk totals sum both drives (100 + 200 = 300 GB, 3 + 4 = 7 GB),
     * while the OS-drive view counts C: only. The battery is 33000 / 60000 = 55 %, and the
     * shipping date 5 * 366 days back reads as "5 years".
     */
    static Stream<Arguments> detailedViews() {
        return Stream.of(
                Arguments.of("EIDiskSpaceInsightsView", "free-disk-space", List.of(), List.of("TOTAL_DISK_CAPACITY", "300 GB", "CURRENT_DISK_CAPACITY", "7 GB")),
                Arguments.of("EIOSDiskSpaceInsightsView", "free-disk-space-os", List.of(), List.of("TOTAL_DISK_CAPACITY", "100 GB", "CURRENT_DISK_CAPACITY", "3 GB")),
                Arguments.of("EICPUUsageInsightsView", "cpu-usage", List.of("exeName", "render.exe"), List.of("MAX_CPU_USAGE", 91, "RESOURCE_COUNT", 1)),
                Arguments.of("EIMemoryUsageInsightsView", "memory-usage", List.of("exeName", "chrome.exe"), List.of("MAX_MEMORY_USAGE", 88, "RESOURCE_COUNT", 1)),
                Arguments.of("EIBatteryUsageInsightsView", "battery-health", List.of("powerPlan", "Balanced"),
                        List.of("DESIGN_CAPACITY", "60000 mAh", "FULL_CHARGE_CAPACITY", "33000 mAh", "BATTERY_PERCENTAGE", "55%")),
                Arguments.of("EIDeviceAgeInsightsView", "device-age", List.of("branchOffice", "office"), List.of("DEVICE_AGE", "5 years")),
                Arguments.of("EIWarrantyInsightsView", "warranty", List.of("cgFilter", "9001"), List.of("DAYS_TO_EXPIRE", "9 days")));
    }

    @ParameterizedTest
    @MethodSource("detailedViews")
    void detailedInsightViewsShowTheAffectedDeviceInUnits(String viewName, String pattern, List<String> params, List<Object> cells) {
        List<String> query = new ArrayList<>(List.of("insightId", insight(pattern)));
        // The "office" placeholder becomes the real branch office ID.
        params.forEach(p -> query.add(p.equals("office") ? office : p));
        JSONObject view = view(viewName, query.toArray(String[]::new));
        assertEquals(List.of("alpha"), values(view, "DEVICE_NAME"));
        assertEquals(List.of("7001"), links(view, "DEVICE_NAME"));
        // Cells alternate column name and expected value; the column name doubles as the failure
        // message.
        for (int i = 0; i < cells.size(); i += 2) {
            assertEquals(List.of(cells.get(i + 1)), values(view, (String) cells.get(i)), (String) cells.get(i));
        }
    }

    @Test
    void detailedInsightFiltersThatMatchNoDeviceGiveNoRows() {
        // Filters that alpha, the only affected device, does not match: another executable,
        // another power plan, and group 1.
        assertEquals(0, view("EICPUUsageInsightsView", "insightId", insight("cpu-usage"), "exeName", "other.exe").getInt("total"));
        assertEquals(0, view("EIBatteryUsageInsightsView", "insightId", insight("battery-health"), "powerPlan", "Power saver").getInt("total"));
        assertEquals(0, view("EIDiskSpaceInsightsView", "insightId", insight("free-disk-space"), "cgFilter", "1").getInt("total"));
    }

    @Test
    void appExperienceAndDeviceScoreCellsAreWords() {
        assertEquals(List.of("1 hour 2 minutes 5 seconds"), values(view("EIAppExperienceView", "resourceId", "7001"), "Process_Details.process_duration"));
        JSONObject scores = view("EIDeviceScoresView", "resourceId", "7001");
        assertEquals(List.of("90"), values(scores, "BatteryEfficiency"));
        // estimated_time is rendered in hours and minutes, so 90 reads as "1 hour 30 minutes".
        assertEquals(List.of("1 hour 30 minutes"), values(scores, "BatteryMeta.estimated_time"));
    }

    @Test
    void exportsCarryNoLinks() {
        // With isExport the same rows come back, but their name cells have no PAYLOAD.
        JSONObject devices = view("EIAllDevicesView", "isExport", "true");
        assertEquals(List.of("alpha", "beta", "delta", "gamma"), values(devices, "Resource.NAME"));
        devices.getJSONArray("rows").forEach(row -> assertFalse(((JSONObject) row).getJSONObject("Resource.NAME").has("PAYLOAD")));
        JSONObject crashes = view("EIAppCrashInsightsView", "insightId", insight("app-crash"), "isExport", "true");
        crashes.getJSONArray("rows").forEach(row -> assertFalse(((JSONObject) row).getJSONObject("Resource.NAME").has("PAYLOAD")));
        // Three rows, as in the unfiltered crash view.
        assertEquals(3, crashes.getInt("total"));
    }

    @Test
    void aDeviceWithoutIncidentsOrAnUnknownInsightGivesAnEmptyView() {
        // beta has no CPU data and gamma no crashes.
        assertEquals(0, view("EICPUUsageView", "resourceId", "7002").getInt("total"));
        assertEquals(0, view("EIAppCrashView", "resourceId", "7003").getInt("total"));
        // Insight 999 is taken as one that does not exist; each of these views must then return no
        // rows.
        for (String viewName : List.of("EIDetailedEventInsightsView", "EIDiskSpaceInsightsView", "EIAppCrashSummaryView", "EIAppCrashInsightsView")) {
            assertEquals(0, view(viewName, "insightId", "999").getInt("total"), viewName);
        }
    }
}
