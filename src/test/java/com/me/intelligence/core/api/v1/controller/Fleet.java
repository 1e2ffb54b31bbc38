package com.me.intelligence.core.api.v1.controller;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.net.http.HttpResponse;

/**
 * Four managed computers with the agents' uploads of every shipped rule and the host's inventory
 * dates, then the inventory and score/insight runs as the host starts them. Branch office North
 * holds pc-1 and pc-2, custom group Lab (LAB) pc-2 and pc-3.
 * <pre>
 *        model           OS build  shipped  warranty  cpu events (5 processes each)  memory  battery  free C:  crashes
 * pc-1   Latitude 5420   19045     6 y ago  +10 d     1 h ago, 2 days ago             1 h ago -        -        foo 1.2.3 2 h, 1 h ago
 * pc-2   OptiPlex 7090   19045     1 y ago  +400 d    1 h ago                         -       -        3 GB     bar 4.0 2 h ago
 * pc-3   OptiPlex 7090   22631     7 y ago  +5 d      -                               -       50 %     -        foo 1.2.4 3 h ago
 * pc-4   Latitude 5420   22631     -        -         -                               -       90 %     80 GB    -
 * </pre>
 */
final class Fleet {

    static final long PC1 = 6001, PC2 = 6002, PC3 = 6003, PC4 = 6004, LAB = 7001;
    static final long NOW = System.currentTimeMillis();
    static final long HOUR = 3600000L, DAY = 24 * HOUR, GB = 1L << 30;
    static long north;

    private Fleet() {
    }

    /** Builds the fleet once per test JVM and runs the inventory and score/insight schedulers. */
    static synchronized void build() throws InterruptedException {
        if (north != 0) {
            return;
        }
        TestHost.enableModule();
        north = Devices.addBranchOffice("North");
        Devices.addComputer(PC1, "pc-1", "Windows 10 Professional Edition", "10.0.19045", north);
        Devices.addComputer(PC2, "pc-2", "Windows 10 Professional Edition", "10.0.19045", north);
        Devices.addComputer(PC3, "pc-3", "Windows 11 Professional Edition", "10.0.22631", null);
        Devices.addComputer(PC4, "pc-4", "Windows 11 Professional Edition", "10.0.22631", null);
        HostJdbc.update("UPDATE InvComputer SET MODEL = 'OptiPlex 7090' WHERE COMPUTER_ID IN (?, ?)", PC2, PC3);
        Devices.addCustomGroup(LAB, "Lab", PC2, PC3);
        for (long pc = PC1; pc <= PC4; pc++) {
            Devices.manage(pc);
        }
        inventory(PC1, NOW - 6 * 365 * DAY, NOW + 10 * DAY);
        inventory(PC2, NOW - 365 * DAY, NOW + 400 * DAY);
        inventory(PC3, NOW - 7 * 365 * DAY, NOW + 5 * DAY);

        String cpu = Devices.ruleId("cpu-usage");
        upload(PC1, cpu, "application/json", "{\"events\":[" + usage(95, NOW - HOUR, "render", "chrome", "teams", "outlook", "svchost")
                + "," + usage(90, NOW - 2 * DAY, "render", "chrome", "excel", "word", "lsass") + "]}");
        upload(PC2, cpu, "application/json", "{\"events\":[" + usage(88, NOW - HOUR, "render", "zoom", "slack", "code", "java") + "]}");
        upload(PC1, Devices.ruleId("memory-usage"), "application/json", "{\"events\":[" + usage(92, NOW - HOUR, "chrome") + "]}");
        String battery = Devices.ruleId("battery-health");
        String header = "time,name,chemistry,cycles,full,design,maker,serial,est,r0,r1,r2,r3,r4,r5,r6,r7,plan\n";
        upload(PC3, battery, "text/csv", header + (NOW - HOUR) + ",Primary,LION,300,30000,60000,SMP,SN3,7000,0,0,0,0,0,0,0,0,Balanced\n");
        upload(PC4, battery, "text/csv", header + (NOW - HOUR) + ",Primary,LION,40,54000,60000,SMP,SN4,9000,0,0,0,0,0,0,0,0,Power saver\n");
        String disk = Devices.ruleId("free-disk-space");
        upload(PC2, disk, "application/json", drive(3));
        upload(PC4, disk, "application/json", drive(80));
        String crash = Devices.ruleId("app-crash");
        String csv = "path,fileVersion,appName,publisher,appVersion,productName,productVersion,errorCode,time\n";
        upload(PC1, crash, "text/csv", csv + crash("foo", "1.2.3", "0xc0000005", NOW - 2 * HOUR) + crash("foo", "1.2.3", "0xe0434352", NOW - HOUR));
        upload(PC2, crash, "text/csv", csv + crash("bar", "4.0", "0xc0000005", NOW - 2 * HOUR));
        upload(PC3, crash, "text/csv", csv + crash("foo", "1.2.4", "0xc0000409", NOW - 3 * HOUR));

        SchedulerAPI.getInstance().runNow("FetchInvDetailsScheduler");
        SchedulerAPI.getInstance().runNow("EIIncidentGeneratorScheduler");
    }

    /** The scopes a page is filtered by: none, the branch office North, the custom group Lab. */
    static String[] scopes() {
        return new String[]{null, "branchOffice=" + north, "cgFilter=" + LAB};
    }

    /** The computers of scopes()[i]. */
    static long[] members(int scope) {
        return new long[][]{{PC1, PC2, PC3, PC4}, {PC1, PC2}, {PC2, PC3}}[scope];
    }


    /** The id of the insight of the display pattern ei.insights.default.&lt;name&gt;.pattern. */
    static long insight(String name) {
        return ((Number) HostJdbc.value("SELECT INSIGHT_ID FROM Insight WHERE INSIGHT_DISPLAY_PATTERN = ?", "ei.insights.default." + name + ".pattern")).longValue();
    }

    /** The app-crash insight of the application with that file name. */
    static long crashInsight(String fileName) {
        return ((Number) HostJdbc.value("SELECT c.INSIGHT_ID FROM InsightParamComputed c JOIN InsightParam p ON p.INSIGHT_PARAM_ID = c.INSIGHT_PARAM_ID"
                + " JOIN EIApplicationExe x ON CAST(x.APPLICATION_EXE_ID AS VARCHAR) = c.PARAM_VALUE"
                + " WHERE p.MAPPED_PARAM = 'application_exe_id' AND x.FILE_NAME = ?", fileName)).longValue();
    }

    /** The path with ?/&amp; filter (e.g. "branchOffice=100"; null: none) appended. */
    static String scoped(String path, String filter) {
        return filter == null ? path : path + (path.contains("?") ? "&" : "?") + filter;
    }

    private static void inventory(long pc, long shipped, long warrantyExpiry) {
        HostJdbc.update("INSERT INTO InvComputerExtn (COMPUTER_ID, SHIPPING_DATE, WARRANTY_EXPIRY_DATE) VALUES (?, ?, ?)", pc, shipped, warrantyExpiry);
    }

    private static String usage(int percent, long time, String... processes) {
        StringBuilder meta = new StringBuilder();
        for (String process : processes) {
            meta.append(meta.length() == 0 ? "" : ",").append("{\"path\":\"C:\\\\Apps\\\\").append(process).append(".exe\",\"value\":100.0,\"% usage\":10.0}");
        }
        return "{\"percentageUsage\":" + percent + ",\"duration\":12,\"incidentTime\":" + time + ",\"usageMeta\":[" + meta + "]}";
    }

    private static String drive(long freeGb) {
        return "{\"collectedTime\":" + (NOW - HOUR) + ",\"diskUsage\":[{\"drive\":\"C:\",\"totalSpace\":\"" + 100 * GB
                + "\",\"freeSpace\":\"" + freeGb * GB + "\",\"VolumeGUID\":\"vol-c\",\"osInstalled\":true}]}";
    }

    private static String crash(String app, String version, String errorCode, long time) {
        return "C:\\Apps\\" + app + ".exe," + version + "," + app + ",Acme," + version + "," + app + " Suite," + version + "," + errorCode + "," + time + "\n";
    }

    private static void upload(long pc, String rule, String contentType, String body) {
        HttpResponse<String> response = Devices.upload(pc, rule, contentType, body);
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Upload answered " + response.statusCode());
        }
    }
}
