/*
 * Tests the device detail and indicator endpoints on real uploads. @BeforeAll enables the module
 * and sets up a laptop with shipping and warranty dates and a virtual machine. Each one uploads
 * crash, usage, battery and disk data, and the inventory and insight schedulers then run in turn.
 * The tests compare the scores and per-rule cards against numbers derived from those uploads. They
 * also cover a machine with no hardware cards, unknown ids, a missing customer header, and a
 * reader without computer scope.
 */
package com.me.intelligence.core.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GET /devices/{resourceId} and /devices/{resourceId}/indicators on uploaded data after the host's scheduler runs. */
class DevicesTest {

    private static final long LAPTOP = 7201;
    private static final long VM = 7202;
    /**
     * One day in milliseconds, and one gigabyte as 2^30 bytes.
     */
    private static final long DAY = 86400000L;
    private static final long GB = 1L << 30;
    private static final long NOW = System.currentTimeMillis();
    /**
     * 5 * 365 + 40 = 1865 days ago, which the card is expected to show as 5 years 1 months.
     */
    private static final long SHIPPED = NOW - (5 * 365 + 40) * DAY;
    /**
     * The extra hour keeps the warranty more than 10 whole days away while the tests run, so the
     * card reads 10 days left.
     */
    private static final long WARRANTY_ENDS = NOW + 10 * DAY + 3600000L;
    private static final String META = "application/deviceMeta.v1+json";
    private static final String INDICATORS = "application/deviceIndicators.v1+json";

    @BeforeAll
    static void devicesWithDataAndTheRuns() throws Exception {
        TestHost.enableModule();
        Devices.addComputer(LAPTOP, "pc-a");
        Devices.addComputer(VM, "vm-b");
        // The laptop's type is expected to read as Laptop, and the VM's battery, warranty and age
        // cards as not applicable.
        HostJdbc.update("UPDATE InvComputer SET COMPUTER_TYPE = 9 WHERE COMPUTER_ID = ?", LAPTOP);
        HostJdbc.update("UPDATE InvComputer SET COMPUTER_TYPE = 101 WHERE COMPUTER_ID = ?", VM);
        // Only the laptop gets shipping and warranty dates.
        HostJdbc.update("INSERT INTO InvComputerExtn (COMPUTER_ID, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) VALUES (?, ?, ?)", LAPTOP, SHIPPED, WARRANTY_ENDS);
        Devices.manage(LAPTOP);
        Devices.manage(VM);
        // A header line plus one crash a minute old, uploaded for both machines so each has a
        // crash card.
        String crash = "path,fileVersion,appName,publisher,appVersion,productName,productVersion,errorCode,time\n"
                + "C:\\Apps\\foo.exe,1.2.3,Foo,Acme,1.2,Foo Suite,1.2,0xc0000005," + (NOW - 60000) + "\n";
        Devices.upload(LAPTOP, Devices.ruleId("app-crash"), "text/csv", crash);
        Devices.upload(VM, Devices.ruleId("app-crash"), "text/csv", crash);
        // Two high-CPU events of 91% and 95% give the "2 times" card, and the single memory event
        // gives "1 times".
        Devices.upload(LAPTOP, Devices.ruleId("cpu-usage"), "application/json", "{\"events\":[{\"percentageUsage\":91,\"duration\":7,\"incidentTime\":"
                + (NOW - 60000) + ",\"usageMeta\":[]},{\"percentageUsage\":95,\"duration\":6,\"incidentTime\":" + (NOW - 50000) + ",\"usageMeta\":[]}]}");
        Devices.upload(LAPTOP, Devices.ruleId("memory-usage"), "application/json", "{\"events\":[{\"percentageUsage\":88,\"duration\":10,\"incidentTime\":"
                + (NOW - 60000) + ",\"usageMeta\":[]}]}");
        // Full charge 33000 against design 60000 is 33000 / 60000 = 55% health.
        Devices.upload(LAPTOP, Devices.ruleId("battery-health"), "text/csv", "time,name,chemistry,cycles,full,design,maker,serial,est,r0,r1,r2,r3,r4,r5,r6,r7,plan\n"
                + (NOW - 1000) + ",Primary,LION,121,33000,60000,SMP,SN1,7000,0,0,0,0,0,0,0,0,Balanced\n");
        // C: is the OS drive with 3 of 100 GB free, which is 3%. Both drives together have 53 of
        // 300 GB free, which is 17.67% and is expected as 17%.
        Devices.upload(LAPTOP, Devices.ruleId("free-disk-space"), "application/json", "{\"collectedTime\":" + (NOW - 1000) + ",\"diskUsage\":["
                + "{\"drive\":\"C:\",\"totalSpace\":\"" + 100 * GB + "\",\"freeSpace\":\"" + 3 * GB + "\",\"VolumeGUID\":\"vol-c\",\"osInstalled\":true},"
                + "{\"drive\":\"D:\",\"totalSpace\":\"" + 200 * GB + "\",\"freeSpace\":\"" + 50 * GB + "\",\"VolumeGUID\":\"vol-d\",\"osInstalled\":false}]}");
        // Devices.upload waits for the data queue, so both schedulers see every upload. They run
        // in this order: inventory first, then the insight run.
        SchedulerAPI.getInstance().runNow("FetchInvDetailsScheduler");
        SchedulerAPI.getInstance().runNow("EIIncidentGeneratorScheduler");
    }

    @Test
    void deviceMetaAnswersTheComputerAndItsExperienceScore() {
        HttpResponse<String> response = Api.get("/devices/" + LAPTOP, META);
        assertEquals(200, response.statusCode(), response.body());
        JSONObject meta = new JSONObject(response.body());
        assertEquals(List.of("pc-a", "Latitude 5420", "Laptop", "Windows 10 Professional Edition", "10.0.19045", "70"),
                List.of(meta.get("name"), meta.get("model"), meta.get("type"), meta.get("os"), meta.get("osVersion"), meta.get("baselineScore")));
        // the mean of the rule scores: crash 90, cpu 80 (2 events), memory 90, battery 55 (33000 of 60000),
        // free space 100 (53 GB) and OS drive 25 (3 GB), warranty 25 (days left), age 0 (over 5 years): 465 / 8
        assertEquals("58", meta.get("experienceScore"));
        // The time is read from EIParams after the run and formatted the same way as the endpoint,
        // so it is not fixed.
        assertEquals(Utils.getTime(Long.valueOf(Devices.eiParam("SCORE_LAST_GENERATED_TIME"))), meta.get("lastUpdatedTime"));
    }

    @Test
    void indicatorsAnswerACardPerRuleFromTheDevicesData() {
        Map<String, List<List<Object>>> cards = cards(LAPTOP);
        // LinkedHashMap keeps the indicators in the order the endpoint answers them.
        assertEquals(List.of("Endpoint performance", "Application reliability", "Endpoint reliability"), new ArrayList<>(cards.keySet()));
        assertEquals(List.of(
                Arrays.asList("Free disk space", 1, "53 GB free", "17% free of 300 GB", null),
                Arrays.asList("Free disk space (OS drive)", 2, "Only 3 GB free", "3% free of 100 GB", null),
                Arrays.asList("CPU usage", 2, "High CPU usage 2 times in the last day", "See the CPU usage details for the processes involved", "EICPUUsageView"),
                Arrays.asList("Memory usage", 2, "High memory usage 1 times in the last day", "See the memory usage details for the processes involved", "EIMemoryUsageView")),
                cards.get("Endpoint performance"));
        assertEquals(List.of(Arrays.asList("Application crashes", 2, "1 application crashes in the last day", "See the crash details for the applications involved", "EIAppCrashView")),
                cards.get("Application reliability"));
        assertEquals(List.of(
                Arrays.asList("Battery health", 2, "Battery health is low at 55%", "Full charge capacity 33000 mAh of 60000 mAh design capacity", null),
                Arrays.asList("Warranty", 2, "Warranty expires on " + Utils.getDate(WARRANTY_ENDS), "10 days left", null),
                Arrays.asList("Device age", 2, "Device is 5 years 1 months old", "Shipped on " + Utils.getDate(SHIPPED), null)),
                cards.get("Endpoint reliability"));
    }

    @Test
    void aVirtualMachineHasNoHardwareCardsAndUnknownOrUnauthorisedCallsAreRefused() {
        List<List<Object>> reliability = cards(VM).get("Endpoint reliability");
        for (String name : List.of("Battery health", "Warranty", "Device age")) {
            // remove(0) takes the first three cards in order, so the VM's reliability cards must
            // come exactly in this order.
            assertEquals(Arrays.asList(name, 0, "Not applicable to this device", null, null), reliability.remove(0));
        }
        // The VM's crash card still has health 2, since crash data applies to virtual machines as
        // well.
        assertEquals(2, cards(VM).get("Application reliability").get(0).get(1));

        // An unknown id answers 500 with RESOURCE0001, not 404.
        HttpResponse<String> unknown = Api.get("/devices/9999", META);
        assertEquals(500, unknown.statusCode());
        assertEquals("RESOURCE0001", new JSONObject(unknown.body()).getString("errorCode"));

        // Leaving out the X-Customer header answers 400 with GENERIC0004.
        HttpResponse<String> noCustomer = TestHost.call("GET", Api.BASE + "/devices/" + LAPTOP, null, "X-User", TestHost.ADMIN, "Accept", META);
        assertEquals(400, noCustomer.statusCode());
        assertEquals("GENERIC0004", new JSONObject(noCustomer.body()).getString("errorCode"));

        // Read without All_Managed_Computer
        Devices.addUser(301, "scoped-reader", "EndpointIntelligence_Read");
        for (String path : List.of("/devices/" + LAPTOP, "/devices/" + LAPTOP + "/indicators")) {
            // The Accept type follows the path, so each call is refused for scope (403) and not
            // for its media type.
            HttpResponse<String> refused = Api.call("scoped-reader", "GET", path, path.endsWith("indicators") ? INDICATORS : META, null, null);
            assertEquals(403, refused.statusCode(), path);
        }
    }

    @Test
    void aDeviceThatNeverContactedTheServerHasNoCrashDataYet() {
        Devices.addComputer(7203, "pc-c");
        Devices.manage(7203);
        // Deleting the AgentContact row after manage makes the crash card answer "No data yet"
        // with health 0.
        HostJdbc.update("DELETE FROM AgentContact WHERE RESOURCE_ID = 7203");
        assertEquals(Arrays.asList("Application crashes", 0, "No data yet", null, null), cards(7203).get("Application reliability").get(0));
    }

    /** Indicator name to its cards as [ruleDeviceName, ruleHealth, primaryRenderText, secondaryRenderText, viewName]. */
    private static Map<String, List<List<Object>>> cards(long resourceId) {
        // opt gives null for text keys a card leaves out, so missing texts compare as null, while
        // get requires the name and health to be present.
        HttpResponse<String> response = Api.get("/devices/" + resourceId + "/indicators", INDICATORS);
        assertEquals(200, response.statusCode(), response.body());
        Map<String, List<List<Object>>> cards = new LinkedHashMap<>();
        JSONArray indicators = new JSONArray(response.body());
        for (int i = 0; i < indicators.length(); i++) {
            JSONArray rules = indicators.getJSONObject(i).getJSONArray("rules");
            List<List<Object>> list = new ArrayList<>();
            for (int j = 0; j < rules.length(); j++) {
                JSONObject card = rules.getJSONObject(j);
                list.add(Arrays.asList(card.get("ruleDeviceName"), card.get("ruleHealth"), card.opt("primaryRenderText"),
                        card.opt("secondaryRenderText"), card.opt("viewName")));
            }
            cards.put(indicators.getJSONObject(i).getString("indicator"), list);
        }
        return cards;
    }
}
