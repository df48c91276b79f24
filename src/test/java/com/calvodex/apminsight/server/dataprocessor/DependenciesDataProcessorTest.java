/*
 * Each test writes a dependencies payload file, runs the server entry point on it, and reads back
 * what the processor registered. It checks the dependency keys (a purl for Java libraries, a CPE
 * URI otherwise), the instance's insert and update times, the latest scan records with the CVE
 * counts set on VulnerabilityServiceStub, and user 1's alert type. The rows cleared before each
 * test make every case start from an unregistered instance, so insert times can be compared across
 * two reports within one test.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightServer;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.stubs.VulnerabilityServiceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dependency lists of the Java instance 2001 and the .NET instance 2002 of stubs/account.sql, with
 * the vulnerability-service stand-in behind AVMUtilApi.
 */
class DependenciesDataProcessorTest {

    private static final String JACKSON = "pkg:maven/com.fasterxml.jackson.core/jackson-databind@2.13.0";
    private static final String JAVA_LIBS = "[{\"vendor\":\"org.apache.commons\",\"product\":\"commons-lang3\",\"version\":\"3.12.0\",\"path\":\"/app/lib/commons-lang3-3.12.0.jar\"},"
            + "{\"purl\":\"" + JACKSON + "\",\"vendor\":\"com.fasterxml.jackson.core\",\"product\":\"jackson-databind\",\"version\":\"2.13.0\",\"path\":\"/app/lib/jackson-databind-2.13.0.jar\"},"
            + "{\"vendor\":\"com.acme\",\"product\":\"core\",\"version\":\"1.2-SNAPSHOT b5\",\"path\":\"/app/lib/core.jar\"}]";
    private static final String JSON_LIB = "{\"vendor\":\"vendorx\",\"product\":\"json.lib\",\"version\":\"12.0.1\",\"path\":\"C:\\\\app\\\\Json.Lib.dll\"}";
    /**
     * The "update" value fills the CPE field after the version
     * (cpe:2.3:a:oracle:jdk:1.8.0:update_202:...), where entries without it get "*". Backslashes
     * are escaped once for Java and once for JSON, so the path arrives as C:\jdk.
     */
    private static final String JDK = "{\"vendor\":\"oracle\",\"product\":\"jdk\",\"version\":\"1.8.0\",\"update\":\"update_202\",\"path\":\"C:\\\\jdk\"}";
    private static final String LOG4NET = "{\"vendor\":\"apache\",\"product\":\"log4net\",\"version\":\"2.0.15\",\"path\":\"C:\\\\app\\\\log4net.dll\"}";

    /**
     * Static, so one directory serves all tests; createTempFile gives each payload its own name.
     */
    @TempDir
    static Path payloads;

    @BeforeAll
    static void start() throws Exception {
        TestEnvironment.init();
    }

    private static Adapter raw() {
        return SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter();
    }

    /** Each test starts with instances the vulnerability service has no report of. */
    @BeforeEach
    void forgetReports() throws Exception {
        // Instance 2999 is cleared too, so the later null check on its insert time cannot pass or
        // fail on leftovers.
        SQLQueryAPI.executeUpdate("DELETE FROM apm_avm_instance WHERE instanceid IN (2001, 2002, 2999)", raw());
        // User 1's alert types are removed as well, so the count in the empty-list test starts at
        // zero.
        SQLQueryAPI.executeUpdate("DELETE FROM apm_avm_alert_type WHERE userid = 1", raw());
    }

    /** Hands the list (JSON text, or null for none) to the start as a "dependencies" payload file. */
    private static void report(long applicationId, long instanceId, String libs) throws Exception {
        Path file = Files.createTempFile(payloads, "dependencies", ".json");
        // With libs null, the "data" key is left out entirely rather than set to JSON null.
        Files.writeString(file, "{\"type\": \"dependencies\", \"application_id\": " + applicationId + ", \"instance_id\": " + instanceId
                + (libs == null ? "" : ", \"data\": " + libs) + "}");
        // A return of 0 is expected even for null, empty or unknown-instance payloads, so those
        // are ignored, not rejected.
        assertEquals(0, APMInsightServer.run(new String[]{"conf/apminsight.properties", file.toString()}));
    }

    private static Object first(String sql, Object... values) throws Exception {
        List<Object[]> rows = TestEnvironment.sql(raw(), sql, values);
        // Null for no row lets callers assert that nothing was registered.
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    private static Object lastInsert(long instanceId) throws Exception {
        return first("SELECT lastinserttime FROM apm_avm_instance WHERE instanceid = ?", instanceId);
    }

    private static Object lastUpdate(long instanceId) throws Exception {
        return first("SELECT lastupdatetime FROM apm_avm_instance WHERE instanceid = ?", instanceId);
    }

    private static Map<Object, JSONObject> latestRecords(long instanceId) {
        Map<Object, JSONObject> byDependency = new HashMap<>();
        // Records are keyed by dependency_id, so a second record for the same dependency would
        // replace the first and lower the size callers check.
        for (Object record : (JSONArray) APMInsightDBUtil.getExistingDependencyList(instanceId).get("values")) {
            byDependency.put(((JSONObject) record).get("dependency_id"), (JSONObject) record);
        }
        return byDependency;
    }

    @Test
    void javaLibrariesAreRegisteredByPurlThenMatchedWhenReportedAgain() throws Exception {
        // The four counts set for the Jackson purl come back below as the critical, high, medium
        // and low CVE counts, in that order.
        new VulnerabilityServiceStub().setCVECounts(JACKSON, 1, 2, 0, 3);
        report(1001, 2001, JAVA_LIBS);
        Map<String, String> known = APMInsightDBUtil.getDependencyPurlList(2001);
        assertEquals(Set.of("pkg:maven/org.apache.commons/commons-lang3@3.12.0", JACKSON, "pkg:maven/com.acme/core@1.2-SNAPSHOT"), known.keySet());
        Object inserted = lastInsert(2001);

        report(1001, 2001, JAVA_LIBS);
        // A second identical report must match all three entries by purl and insert nothing, so
        // lastinserttime stays put while lastupdatetime moves past it.
        assertEquals(inserted, lastInsert(2001), "nothing new was registered");
        Object updated = lastUpdate(2001);
        assertTrue((Long) updated > (Long) inserted);
        Map<Object, JSONObject> records = latestRecords(2001);
        assertEquals(3, records.size());
        // getDependencyPurlList maps each purl to its id as text, while record keys are Long,
        // hence the conversion.
        JSONObject jackson = records.get(Long.valueOf(known.get(JACKSON)));
        assertEquals(updated, jackson.get("last_scanned_time"));
        assertEquals("/app/lib/jackson-databind-2.13.0.jar", jackson.get("filepath"));
        assertEquals("orders-1", jackson.get("instance_name"));
        assertEquals(List.of(1L, 2L, 0L, 3L), List.of(jackson.get("critical_cve_count"), jackson.get("high_severity_cve_count"),
                jackson.get("medium_severity_cve_count"), jackson.get("low_severity_cve_count")));
        // The scan row's time equals the instance's update time, tying both to the same report.
        assertEquals(updated, first("SELECT lastscannedtime FROM apm_avm_dependency_scan WHERE instanceid = 2001 AND dependencyid = ?", known.get(JACKSON)));
    }

    @Test
    void otherAgentsLibrariesAreMatchedByCpeAndNewOnesAdded() throws Exception {
        // Neither entry carries a purl, so both are registered by a CPE URI built from vendor,
        // product, version and update.
        report(1002, 2002, "[" + JSON_LIB + "," + JDK + "]");
        assertEquals(Set.of("cpe:2.3:a:vendorx:json.lib:12.0.1:*:*:*:*:*:*:*", "cpe:2.3:a:oracle:jdk:1.8.0:update_202:*:*:*:*:*:*"),
                APMInsightDBUtil.getDependencyCPEUriList(2002).keySet());

        report(1002, 2002, "[" + JSON_LIB + "," + JDK + "," + LOG4NET + "]");
        // The matched entries and the newly added log4net entry share one report time.
        assertEquals(lastInsert(2002), lastUpdate(2002), "known and new ones are written with the same report time");
        assertEquals(3, latestRecords(2002).size());
        assertTrue(APMInsightDBUtil.getDependencyCPEUriList(2002).containsKey("cpe:2.3:a:apache:log4net:2.0.15:*:*:*:*:*:*:*"));
    }

    @Test
    void emptyNullAndUnregisteredReportsRegisterNothing() throws Exception {
        String alertTypes = "SELECT COUNT(*) FROM apm_avm_alert_type WHERE userid = 1";
        report(1001, 2001, null);
        report(1001, 2999, JAVA_LIBS);
        assertEquals(0L, first(alertTypes), "a null list or an unknown instance does nothing");
        assertNull(lastInsert(2999));

        // Reporting the empty list twice checks that the alert type is not created a second time;
        // neither report writes an apm_avm_instance row for 2001.
        report(1001, 2001, "[]");
        report(1001, 2001, "[]");
        assertEquals(1L, first(alertTypes), "an empty list creates the alert type, once");
        assertNull(lastInsert(2001));
    }
}
