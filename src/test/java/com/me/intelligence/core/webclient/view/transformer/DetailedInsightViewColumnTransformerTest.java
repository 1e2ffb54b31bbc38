/*
 * Checks that the detailed event view converts and labels only the column that the app-crash
 * viewHeader maps. The test rewrites the server home's alert mapping so that EVENTS_OCCURRED goes
 * from hours to minutes and STATUS only gets a name. It then manages one device, uploads two
 * crashes and runs the incident generator. The mapping file is read only after TestHost.base(),
 * and it is written before the upload and the scheduler run.
 */
package com.me.intelligence.core.webclient.view.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.Devices;
import com.me.intelligence.TestHost;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The detailed insight views convert and label the columns that the alert mapping's viewHeader names, and only those. */
class DetailedInsightViewColumnTransformerTest {

    @Test
    void onlyTheMappedColumnIsConvertedAndLabelledInItsDestinationUnit() throws Exception {
        TestHost.base();
        // the server home's alert mapping, which each incident generation run lays out afresh
        File file = new File(System.getProperty("server.home"), "conf/EndpointIntelligence/default/default-alert-mapping.json");
        JSONObject mapping = new JSONObject(Files.readString(file.toPath()));
        // Only EVENTS_OCCURRED gets a unit category and units; STATUS gets just a name.
        mapping.getJSONObject("alert-mapping").getJSONObject("app-crash").put("viewHeader", new JSONObject()
                .put("events", new JSONObject("{\"name\":\"EVENTS_OCCURRED\",\"unit_category\":\"time_duration\",\"source_unit\":\"hour\",\"destination_unit\":\"minute\"}"))
                .put("status", new JSONObject("{\"name\":\"STATUS\"}")));
        Files.writeString(file.toPath(), mapping.toString());

        Devices.addComputer(7101, "alpha");
        TestHost.enableModule();
        Devices.manage(7101);
        long now = System.currentTimeMillis();
        Devices.upload(7101, Devices.ruleId("app-crash"), "text/csv", "path,fileVersion,appName,publisher,appVersion,productName,productVersion,errorCode,time\n"
                + "C:\\Apps\\foo.exe,1.2.3,Foo,Acme,1,Foo Suite,1,0xc0000005," + (now - 60000) + "\n"
                + "C:\\Apps\\foo.exe,1.2.3,Foo,Acme,1,Foo Suite,1,0xc0000005," + (now - 50000) + "\n");
        SchedulerAPI.getInstance().runNow("EIIncidentGeneratorScheduler");

        Object insight = HostJdbc.value("SELECT INSIGHT_ID FROM Insight WHERE INSIGHT_DISPLAY_PATTERN = ?", "ei.insights.default.app-crash.pattern");
        HttpResponse<String> response = TestHost.asAdmin("GET", "/intelligence/viewPage?viewName=EIDetailedEventInsightsView&insightId=" + insight, null, null);
        assertEquals(200, response.statusCode(), response.body());
        JSONObject row = new JSONObject(response.body()).getJSONArray("rows").getJSONObject(0);
        // Two events, read as 2 hours, become 2 * 60 = 120 minutes.
        assertEquals("120 minutes", row.getJSONObject("EVENTS_OCCURRED").get("VALUE"));
        // FIRST_OCCURRED_DATE is not in the viewHeader and stays raw milliseconds.
        assertEquals(now - 60000, row.getJSONObject("FIRST_OCCURRED_DATE").get("VALUE"));
    }
}
