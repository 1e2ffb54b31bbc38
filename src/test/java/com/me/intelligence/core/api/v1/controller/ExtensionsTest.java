/*
 * Builds a local extension catalogue on disk, records its checksum in the host database, points
 * the host's download base URL at it and runs the ExtensionsScheduler once. The tests then call
 * the extension REST endpoints against what was synced. version() writes each package file and
 * returns its descriptor, extension() wraps descriptors into a catalogue entry, and the setup zips
 * the three catalogue files. Tests run by @Order: the order-1 listing checks need nothing
 * installed, order 2 installs clean-temp and with it disk-watch, and order 3 relies on that
 * disk-watch install. Order 5 changes stored release times, so it comes last.
 */
package com.me.intelligence.core.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.intelligence.TestHost;

import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Extensions on a catalogue the ExtensionsScheduler synced from the download base URL: a local folder this test writes
 * (the catalogue zip and its checksum as the host's download service records it, and each extension package).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExtensionsTest {

    /**
     * Root of the download base URL. The setup deletes it first so packages from an earlier run
     * cannot linger, then rebuilds packages/ and EI/extension.zip under it.
     */
    static final Path CRS = Paths.get("target", "ext-crs").toAbsolutePath();
    /**
     * Package bodies. The workflow's stage names its sensor by catalogue identifier; after
     * install, the stored copy holds the installed sensor's id instead (see the install test).
     */
    static final String SENSOR = "{\"name\":\"Disk watch\",\"threshold\":\"10\"}";
    static final String WORKFLOW = "{\"name\":\"Clean temp\",\"stages\":{\"1\":{\"type\":\"SENSOR_CHECK\",\"sensor\":\"disk-watch\"}}}";

    /**
     * Lowercase hex SHA-256 of the bytes. It is used both for each package's checksum and for the
     * catalogue zip's checksum in DMSDownloadMeta.
     */
    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** One version of an extension, its package written under the base URL. */
    static JSONObject version(String id, String version, String compatible, String content, JSONArray dependencies) throws Exception {
        // Path relative to the base URL, e.g. packages/disk-watch-2.json for id disk-watch,
        // version 2.
        String file = "packages/" + id + "-" + version + ".json";
        Files.createDirectories(CRS.resolve("packages"));
        Files.writeString(CRS.resolve(file), content);
        // Some fields are packed the way the API later splits them. keyFeature "Fast\nSmall" comes
        // back as ["Fast","Small"], screenShotName "a.png,b.png" comes back as imageName
        // ["a.png","b.png"], and displayVersion is "1.0" for version 1. releaseTime is the current
        // time, which the listing reports as newly released. compatibleVersion is the build a
        // version needs; 999999999 keeps a version out of the listing.
        JSONObject v = new JSONObject().put("version", version).put("displayVersion", version + ".0").put("releaseNote", "Release " + version)
                .put("filePath", file).put("checksum", sha256(content.getBytes())).put("checksumtype", "SHA256").put("compatibleVersion", compatible)
                .put("releaseTime", String.valueOf(System.currentTimeMillis())).put("problemStatement", "Problem of " + id)
                .put("solution", "Solution of " + id).put("keyFeature", "Fast\nSmall").put("screenShotPath", id + "/").put("screenShotName", "a.png,b.png");
        // dependencyTemplates is written only when dependencies are given; each element names a
        // templateId and a version.
        return dependencies == null ? v : v.put("dependencyTemplates", dependencies);
    }

    /**
     * platforms "1,3" is listed as ["windows","linux"]; versions maps version-number strings to
     * version() descriptors.
     */
    static JSONObject extension(String id, String name, String stable, JSONObject versions) {
        return new JSONObject().put("identifier", id).put("name", name).put("description", "About " + name).put("stableVersion", stable)
                .put("useCase", "Maintenance").put("platforms", "1,3").put("versions", versions);
    }

    /**
     * Order matters here. The catalogue files and checksum must exist, and the base URL property
     * must be set, before the scheduler runs, because that single run is all the sync the tests
     * get.
     */
    @BeforeAll
    static void syncTheCatalogue() throws Exception {
        TestHost.base();
        FileUtils.deleteDirectory(CRS.toFile());
        // disk-watch declares stable version 2, but version 2 needs build 999999999, so the
        // listing is expected to show version 1.
        JSONArray sensors = new JSONArray().put(extension("disk-watch", "Disk watch", "2", new JSONObject()
                .put("1", version("disk-watch", "1", "242801", SENSOR, null))
                .put("2", version("disk-watch", "2", "999999999", SENSOR, null))));
        // Sixty filler sensors, s-10 to s-69. With disk-watch, clean-temp and broken-flow this
        // makes the 63 extensions the listing counts. Two-digit numbers keep name order equal to
        // numeric order.
        for (int i = 10; i < 70; i++) {
            sensors.put(extension("s-" + i, "Sensor " + i, "1", new JSONObject().put("1", version("s-" + i, "1", "242801", SENSOR, null))));
        }
        JSONObject sensor = new JSONObject().put("extensionList", sensors);
        // clean-temp depends on disk-watch version 1. broken-flow's package has no stages, which
        // the order-4 test expects the install to refuse.
        JSONObject workflow = new JSONObject().put("extensionList", new JSONArray().put(extension("clean-temp", "Clean temp", "1", new JSONObject()
                .put("1", version("clean-temp", "1", "242801", WORKFLOW, new JSONArray().put(new JSONObject().put("templateId", "disk-watch").put("version", "1"))))))
                .put(extension("broken-flow", "Broken flow", "1", new JSONObject().put("1", version("broken-flow", "1", "242801", "{\"name\":\"Broken flow\"}", null)))));
        // extension.json lists, for each module, its catalogue file path and schema version 1.
        JSONObject meta = new JSONObject().put("EXTENSION", new JSONObject()
                .put("SENSOR", new JSONObject().put("versions", new JSONObject().put("1", new JSONObject().put("filePath", "ei-crs/sensor.json").put("schemaVersion", "1"))))
                .put("WORKFLOW", new JSONObject().put("versions", new JSONObject().put("1", new JSONObject().put("filePath", "ei-crs/workflow.json").put("schemaVersion", "1")))));
        Path zip = CRS.resolve("EI/extension.zip");
        Files.createDirectories(zip.getParent());
        // Try-with-resources closes the streams before the checksum is taken below, so the
        // checksum covers the finished archive.
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
            for (Map.Entry<String, JSONObject> entry : Map.of("extension.json", meta, "sensor.json", sensor, "workflow.json", workflow).entrySet()) {
                entries.putNextEntry(new ZipEntry(entry.getKey()));
                entries.write(entry.getValue().toString().getBytes());
                entries.closeEntry();
            }
        }
        // The value update returns is used as FEATURE_ID of the meta row, which ties the zip
        // checksum to the extension feature.
        long feature = HostJdbc.update("INSERT INTO DMSDownloadFeatures (FEATURE_NAME) VALUES ('extension')");
        HostJdbc.update("INSERT INTO DMSDownloadMeta (FEATURE_ID, FILE_CHECKSUM, FILE_VERSION) VALUES (?, ?, 1)", feature, sha256(Files.readAllBytes(zip)));
        // A file: URI to the folder, so downloads read from disk.
        System.setProperty("host.download.baseurl", CRS.toUri().toString());
        TestHost.enableModule();
        SchedulerAPI.getInstance().runNow("ExtensionsScheduler");
    }

    /**
     * Posts a filter body ("{}", {"page":n} or {"sortColumn":...}) and fails unless the answer is
     * 200.
     */
    static JSONObject list(String body) {
        HttpResponse<String> response = Api.call(TestHost.ADMIN, "POST", "/extension/getExtension", "application/ExtensionData.v1+json", body,
                "application/GetExtension.v1+json");
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * Always requests version 1; query is appended raw, e.g. "&addAsNew=true".
     */
    static HttpResponse<String> install(String id, String query) {
        return Api.call(TestHost.ADMIN, "POST", "/extension/install?extensionsID=" + id + "&extensionsVersion=1" + query,
                "application/ExtensionInstall.v1+json", null, null);
    }

    static HttpResponse<String> details(String id) {
        return Api.get("/extension/getExtensionDetails?extensionsID=" + id + "&extensionsVersion=1", "application/ExtensionDetail.v1+json");
    }

    /**
     * Rows are INSTALLED_ID, MODULE, VERSION and CONTENT as text. They are ordered by
     * INSTALLED_ID, so index 0 is the earliest install.
     */
    static List<Object[]> installed(String id) {
        return HostJdbc.rows("SELECT INSTALLED_ID, MODULE, VERSION, CAST(CONTENT AS VARCHAR) FROM HostInstalledExtension WHERE EXTENSIONS_ID = ? ORDER BY INSTALLED_ID", id);
    }

    @Test
    @Order(1)
    void theListShowsEachExtensionAtItsNewestVersionThisBuildTakes() {
        // The expected indexes follow ascending name order: Broken flow, Clean temp, Disk watch,
        // then Sensor 10 onward.
        JSONObject list = list("{}");
        assertEquals(63, list.getInt("totalCount"));
        assertEquals(25, list.getJSONArray("extension").length());
        JSONObject workflow = list.getJSONArray("extension").getJSONObject(1);
        assertEquals("clean-temp", workflow.getString("extensionId"));
        assertEquals("WORKFLOW", workflow.getString("module"));
        assertEquals(List.of("Disk watch"), workflow.getJSONArray("dependenciesExtensions").toList());
        JSONObject sensor = list.getJSONArray("extension").getJSONObject(2);
        assertEquals("disk-watch", sensor.getString("extensionId"));
        assertEquals(1, sensor.getLong("stableVersion"), "version 2 needs a newer build");
        assertEquals("1.0", sensor.getString("displayVersion"));
        assertEquals(List.of("windows", "linux"), sensor.getJSONArray("platform").toList());
        // status 0 means not installed yet; after the install, the details report 1.
        assertEquals(0, sensor.getInt("status"));
        assertTrue(sensor.getBoolean("newlyReleased"));
    }

    @Test
    @Order(1)
    void eachPageListsTwentyFiveExtensions() {
        // 63 rows at 25 per page give 25, 25 and 13. Page 1 holds the three named extensions and
        // Sensor 10 to 31, so page 2 runs from s-32 to s-56.
        assertEquals(List.of(25, 25, 13), List.of(1, 2, 3).stream().map(page -> list("{\"page\":" + page + "}").getJSONArray("extension").length()).toList());
        JSONArray second = list("{\"page\":2}").getJSONArray("extension");
        assertEquals("s-32", second.getJSONObject(0).getString("extensionId"));
        assertEquals("s-56", second.getJSONObject(24).getString("extensionId"));
    }

    @Test
    @Order(2)
    void installingAnExtensionInstallsItsDependencyFirstAndPointsToIt() {
        // Installing clean-temp alone must also install disk-watch, since no earlier test
        // installed it.
        HttpResponse<String> response = install("clean-temp", "");
        assertEquals(200, response.statusCode(), response.body());
        JSONObject result = new JSONObject(response.body());
        assertEquals("Clean temp was added successfully", result.getString("status"));
        // The sensor's installed id must appear in three places: the response's dependencyDetails,
        // the stored workflow content (in place of "disk-watch") and the details endpoint.
        Object sensorId = installed("disk-watch").get(0)[0];
        assertEquals(String.valueOf(installed("clean-temp").get(0)[0]), result.getString("extensionId"));
        assertEquals(String.valueOf(sensorId), result.getJSONObject("dependencyDetails").getJSONArray("SENSOR").getJSONObject(0).getString("extensionId"));
        assertEquals(String.valueOf(sensorId), new JSONObject((String) installed("clean-temp").get(0)[3])
                .getJSONObject("stages").getJSONObject("1").getString("sensor"));

        HttpResponse<String> detailsResponse = details("clean-temp");
        assertEquals(200, detailsResponse.statusCode(), detailsResponse.body());
        JSONObject details = new JSONObject(detailsResponse.body());
        assertEquals("Clean temp", details.getString("name"));
        assertEquals("WORKFLOW", details.getString("module"));
        assertEquals(List.of("Fast", "Small"), details.getJSONArray("keyFeature").toList());
        assertEquals(List.of("a.png", "b.png"), details.getJSONArray("imageName").toList());
        assertEquals(1, details.getInt("status"));
        assertEquals(result.getString("extensionId"), details.getString("extensionId"));
        assertEquals(String.valueOf(sensorId), details.getJSONObject("dependencyDetails").getJSONArray("SENSOR").getJSONObject(0).getString("extensionId"));
    }

    @Test
    @Order(3)
    void anEditedExtensionIsInstalledAgainOnlyAsANewCopy() {
        // Marks the disk-watch install from the order-2 test as edited; without that install there
        // would be no row to mark.
        HostJdbc.update("UPDATE HostInstalledExtension SET EDITED = TRUE WHERE EXTENSIONS_ID = 'disk-watch'");
        HttpResponse<String> refused = install("disk-watch", "");
        // The refusal still answers 200. It carries errorCode EAEX001 and dependencyDetails
        // mapping the display name to 1, and it adds no row.
        assertEquals(200, refused.statusCode(), refused.body());
        JSONObject edited = new JSONObject(refused.body());
        assertEquals("EAEX001", edited.getString("errorCode"));
        assertEquals(1, edited.getJSONObject("dependencyDetails").getLong("Disk watch"));
        assertEquals(1, installed("disk-watch").size());
        // addAsNew=true gets past the refusal and adds a second row with its own INSTALLED_ID.
        HttpResponse<String> copy = install("disk-watch", "&addAsNew=true");
        assertEquals(200, copy.statusCode(), copy.body());
        assertEquals(2, installed("disk-watch").size());
        assertNotEquals(installed("disk-watch").get(0)[0], installed("disk-watch").get(1)[0]);
    }

    @Test
    @Order(4)
    void anUnknownExtensionIsNotFoundAndABrokenPackageReportsItsFault() {
        // An unknown id fails differently per endpoint: install answers 500 with GENERIC0005, and
        // details answers 404 with EAEX003.
        HttpResponse<String> installResponse = install("no-such", "");
        assertEquals(500, installResponse.statusCode(), installResponse.body());
        assertEquals("GENERIC0005", new JSONObject(installResponse.body()).getString("errorCode"));
        assertEquals("Sorry, Extension not found !!!", new JSONObject(installResponse.body()).getString("errorMsg"));
        HttpResponse<String> detailsResponse = details("no-such");
        assertEquals(404, detailsResponse.statusCode(), detailsResponse.body());
        assertEquals("EAEX003", new JSONObject(detailsResponse.body()).getString("errorCode"));
        // a workflow package without its stages: the install is refused with the package's fault and nothing is installed
        HttpResponse<String> broken = install("broken-flow", "");
        assertEquals(500, broken.statusCode(), broken.body());
        assertTrue(new JSONObject(broken.body()).getString("errorMsg").contains("stages"), broken.body());
        assertEquals(0, installed("broken-flow").size());
    }

    @Test
    @Order(5)
    void newestFirstListsTheLatestReleaseFirst() {
        // All extensions were synced in one run, so their times are close; adding a minute to s-40
        // makes it the latest release.
        HostJdbc.update("UPDATE EAExtensionsVersion SET DB_UPDATED_TIME = DB_UPDATED_TIME + 60000 WHERE EXTENSIONS_ID = 's-40'");
        assertEquals("s-40", list("{\"sortColumn\":\"ReleaseData\"}").getJSONArray("extension").getJSONObject(0).getString("extensionId"));
    }
}
