package com.me.intelligence.core.queue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Agent data uploads through AgentDataServlet, eiagent-data-queue and AgentDataQueueProcessor. */
class AgentUploadTest {

    private static final long NOW = System.currentTimeMillis();

    @BeforeAll
    static void enable() {
        TestHost.enableModule();
    }

    private static long managedComputer(long resourceId) {
        Devices.addComputer(resourceId, "pc-" + resourceId);
        Devices.manage(resourceId);
        return resourceId;
    }

    private static Object score(long resourceId, String ruleId) {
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
        assertEquals(200, Devices.upload(res, rule, "text/csv", csv).statusCode());

        List<Object[]> events = HostJdbc.rows("SELECT x.FILE_NAME, v.FILE_VERSION, p.FILE_PRODUCT_NAME, e.APPLICATION_FILE_PATH, e.ERROR_CODE, e.COLLECTED_TIME"
                + " FROM AppEvent e JOIN EIApplicationExe x ON x.APPLICATION_EXE_ID = e.APPLICATION_EXE_ID"
                + " JOIN EIApplicationExeToVersionMapping v ON v.APPLICATION_EXE_VERSION_ID = e.APPLICATION_EXE_VERSION_ID"
                + " JOIN EIAppProduct p ON p.FILE_PRODUCT_ID = x.FILE_PRODUCT_ID WHERE e.RESOURCE_ID = ? ORDER BY e.COLLECTED_TIME", res);
        assertEquals(2, events.size());
        assertArrayEquals(new Object[]{"foo.exe", "1.2.3", "Foo Suite", "C:\\Apps\\foo.exe", "0xc0000005", NOW - 60000}, events.get(0));
        assertEquals("0xe0434352", events.get(1)[4]);
        assertEquals(2L, HostJdbc.value("SELECT COUNT(*) FROM EIIncident WHERE RESOURCE_ID = ? AND RULE_ID = ? AND INCIDENT_LEVEL = 0", res, Long.valueOf(rule)));
        assertEquals(80, score(res, rule));
    }
}
