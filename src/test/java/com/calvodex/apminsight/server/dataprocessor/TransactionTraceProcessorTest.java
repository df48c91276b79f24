/*
 * Tests how traces become stored rows, trace files and log records. They run in two ways: whole
 * payload files through APMInsightServer.run, and trace arrays through TransactionTraceProcessor
 * directly. A single @BeforeAll makes the transactions, exception and instance configs that every
 * test relies on, and clears both time windows the tests write into. Each test then reads back
 * apm_trace_info, apm_applogs and the trace files. Each test uses its own offset from T, so its
 * rows never overlap another test's in the read window.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.jupiter.api.Assertions.*;

import static com.calvodex.apminsight.TestEnvironment.sql;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.APMInsightServer;
import com.calvodex.apminsight.server.dao.TransactionConfigInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trace batches of the Java instance 2001 of stubs/account.sql through the start, and of instances
 * of a test application (not a platform application) with their own agent configs through
 * TransactionTraceProcessor on this thread. Every instance keeps web traces from 2 s on. Trace
 * files go under a temporary apminsight.tracesdir when no earlier test has read TRACE_HOME.
 */
class TransactionTraceProcessorTest {

    private static final long T = 1_700_006_000_000L;
    private static final long TEST_APP = 7_300_006_000L, BG_INS = 7_300_006_101L, POSITION_INS = 7_300_006_102L;
    /** Traces of the concurrent batches start here and go back a day and a millisecond each. */
    private static final long BATCHES = T - 1_000_000_000L, DAY = 86_400_001L;
    /**
     * A 2.5 s web trace whose root span has two children: an 800 ms MySQL query carrying a stack
     * trace, and a 1.5 s HTTP call carrying an exception stack. loginfo ties the IOException to
     * span "3", the HTTP call, and ext_components counts two component types. Inside the query
     * string, the Java "\\\\" becomes JSON "\\", which parses to a single backslash.
     */
    private static final String SLOW_CHECKOUT = "[{\"t_name\":\"transaction/http/trace/checkout?id=7\",\"r_time\":2500,\"s_time\":" + T + ",\"httpcode\":200,"
            + "\"exact_url\":\"/trace/checkout\",\"trace_id\":\"4bf9\",\"http_method_name\":\"GET\",\"http_query_str\":\"id=7&dir=C:\\\\temp\",\"cputime\":40,"
            + "\"ext_components\":{\"x\":{\"HTTP\":1,\"MYSQL\":1}},\"loginfo\":[{\"err_clz\":\"java.io.IOException\",\"str\":\"timeout\",\"span_id\":\"3\"}]},"
            + "[" + T + ",\"Total Calls: 3\",\"JAVA\",2500,200,{\"sid\":\"1\"},"
            + "[[" + (T + 100) + ",\"MYSQL - SELECT - 10.0.0.5:3306\",\"MYSQL\",800,800,{\"query\":\"select * from orders where id=?\",\"sid\":\"2\",\"psid\":\"1\",\"stacktrace\":[[\"a.C\",\"query\",\"C.java\",7]]}],"
            + "[" + (T + 1000) + ",\"HTTP CALL - http://pay.local/charge\",\"HTTP\",1500,1500,{\"url\":\"http://pay.local/charge\",\"host\":\"pay.local\","
            + "\"port\":80,\"sid\":\"3\",\"psid\":\"1\",\"exception_st\":[[\"a.B\",\"run\",\"B.java\",12]]}]]]]";

    /**
     * Static, so all tests share this one directory, and it exists before start() reads it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // This must run before TestEnvironment.init(), so that the trace home can resolve to the
        // temporary directory.
        System.setProperty("apminsight.tracesdir", dir.toString());
        TestEnvironment.init();
        // Both applications get a web and a background transaction. Traces then match existing
        // transactions, because the processor does not create unknown ones (see the
        // unknown-transaction test).
        for (long appId : new long[]{1001, TEST_APP}) {
            ApmInsightMOCreater.checkAndCreateTransaction(appId, "trace/checkout", "HTTP", false);
            ApmInsightMOCreater.checkAndCreateTransaction(appId, "trace/sync", "BGT", false);
        }
        ApmInsightMOCreater.checkAndCreateException(1001, "java.io.IOException", "trace/checkout", 2001, T);
        // BG_INS turns background tracking and tracing on with a threshold of 5, which the tests
        // read as 5 s.
        instance(BG_INS, "{\"bgtransaction.tracking.enabled\":true,\"bgtransaction.trace.enabled\":true,\"bgtransaction.trace.threshold\":5}");
        instance(POSITION_INS, "{\"transaction.grouping.by.position\":\"shop/.*:1:v2\"}");
        for (String table : new String[]{"apm_trace_info", "apm_applogs"}) {
            // Rows are removed from both windows, so counts stay exact when the suite runs again.
            // T to T + 99_999 covers every per-test offset, and the second range covers all 2000
            // batch traces.
            sql(raw(), "DELETE FROM " + table + " WHERE collectiontime BETWEEN ? AND ? OR collectiontime BETWEEN ? AND ?", T, T + 99_999, BATCHES - 2000 * DAY, BATCHES);
        }
    }

    @AfterAll
    static void removeTraceFiles() throws Exception {
        // Only the trace files are deleted here. The rows stay until the next start() clears them.
        for (Object[] row : sql(raw(), "SELECT blockid FROM apm_trace_info WHERE collectiontime BETWEEN ? AND ? OR collectiontime BETWEEN ? AND ?",
                T, T + 99_999, BATCHES - 2000 * DAY, BATCHES)) {
            Files.deleteIfExists(Paths.get(APMInsightConstants.TRACE_HOME, (String) row[0]));
        }
    }

    /** An instance of the test application with the given agent-specific config. */
    private static void instance(long id, String agentSpecific) throws Exception {
        Adapter adapter = SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
        // REPLACE keeps the setup repeatable across runs on the same database.
        sql(adapter, "REPLACE INTO apm_instance (id, applicationid, name, host, port, instancetype, agentversion) VALUES (?, ?, ?, 'trace-host', 8080, 'JAVA', 7.1)",
                id, TEST_APP, "trace-" + id);
        sql(adapter, "REPLACE INTO apm_agentconfig VALUES (?, 1700000000000, 0.5, 1, 1, 2, 1, 3, 1, 0, 1, 0, 0, ?, 7, 5)", id, agentSpecific);
        // The cached config is dropped so the next read loads the new agent-specific settings.
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("INSTANCE_CONFIG_INFO", id));
    }

    private static Adapter raw() {
        return SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter();
    }

    private static String trace(String name, long rTime, long sTime, String details) {
        // details is spliced in right after s_time, so it must be empty or start with a comma. The
        // root span has no children and lasts the whole response time.
        return "[{\"t_name\":\"" + name + "\",\"r_time\":" + rTime + ",\"s_time\":" + sTime + details + "},[" + sTime + ",\"root\",\"JAVA\"," + rTime + "," + rTime + ",{}]]";
    }

    /** Runs a TransactionTraceProcessor of the test application's instance on this thread. */
    private static void process(long instanceId, String... traces) throws Exception {
        JSONArray data = (JSONArray) new JSONParser().parse("[" + String.join(",", traces) + "]");
        // run() is called directly, so all storing has finished when this returns.
        new TransactionTraceProcessor(TEST_APP, instanceId, data, new OperationContext(T)).run();
    }

    /** Collection time and transaction id of the instance's traces stored from "from" on (10 s), oldest first. */
    private static List<List<Object>> kept(long instanceId, long from) throws Exception {
        List<List<Object>> kept = new ArrayList<>();
        // The window is inclusive, from + 9999. With from = T + 20_000 it covers T + 20_000
        // through T + 29_999.
        for (Object[] row : sql(raw(), "SELECT collectiontime, transactionid, iserrortrace FROM apm_trace_info WHERE instanceid = ?"
                + " AND collectiontime BETWEEN ? AND ? ORDER BY collectiontime", instanceId, from, from + 9999)) {
            // iserrortrace is turned into an int so rows compare equal to List.of(time, id, 0),
            // whatever numeric type the driver returns.
            kept.add(List.of(row[0], row[1], ((Number) row[2]).intValue()));
        }
        return kept;
    }

    private static JSONArray logs(String logType, long time) throws Exception {
        JSONArray records = new JSONArray();
        // Ordering by id returns records in insertion order, which the span tests index into.
        for (Object[] row : sql(raw(), "SELECT record FROM apm_applogs WHERE logtype = ? AND collectiontime = ? ORDER BY id", logType, time)) {
            records.add(new JSONParser().parse((String) row[0]));
        }
        return records;
    }

    @Test
    void slowAndFailedTracesAreStoredThroughTheStart() throws Exception {
        Path payload = dir.resolve("traces.json");
        Files.writeString(payload, "{\"type\": \"trace\", \"application_id\": 1001, \"instance_id\": 2001, \"time\": " + T + ", \"data\": [" + SLOW_CHECKOUT + ","
                + trace("transaction/http/trace/checkout", 300, T + 1000, ",\"err_st\":[[\"a.B\",\"run\",\"B.java\",1]]") + ","
                + trace("transaction/http/trace/checkout", 300, T + 2000, ",\"httpcode\":200") + ","
                + trace("transaction/bckgrnd/trace/sync", 2100, T + 3000, "") + "]}");
        // 0 is the run's result for a successfully processed payload.
        assertEquals(0, APMInsightServer.run(new String[]{"conf/apminsight.properties", payload.toString()}));

        List<Object[]> meta = sql(raw(), "SELECT collectiontime, responsetime, iserrortrace, sqltime, cputime, extcompcount, exccount, httpcode, blockid, parameters"
                + " FROM apm_trace_info WHERE instanceid = 2001 AND collectiontime BETWEEN ? AND ? ORDER BY collectiontime", T, T + 9999);
        // At T + 2000, 300 ms with no error stack falls below the 2 s web threshold. At T + 1000
        // the trace is also 300 ms but is kept for its err_st. The 2.1 s background trace at T +
        // 3000 is also stored.
        assertEquals(List.of(T, T + 1000, T + 3000), meta.stream().map(row -> row[0]).toList(), "the fast trace without errors is dropped");
        Object[] slow = meta.get(0);
        // Expected values: response 2500, not an error trace, sql time 800 from the MYSQL child,
        // cpu 40, extcompcount 2 (HTTP and MYSQL), exccount 1 from loginfo, and httpcode 200.
        assertEquals(List.of(2500, 0, 800L, 40L, 2L, 1L, 200), List.of(slow[1], ((Number) slow[2]).intValue(), slow[3], slow[4], slow[5], slow[6], slow[7]));
        assertEquals(1, ((Number) meta.get(1)[2]).intValue(), "an error stack makes an error trace");
        assertEquals("id=7&dir=C:\\temp", ((JSONObject) new JSONParser().parse((String) slow[9])).get("Query String"));

        // blockid names the trace file under TRACE_HOME.
        Path file = Paths.get(APMInsightConstants.TRACE_HOME, (String) meta.get(0)[8]);
        JSONArray traceJson = (JSONArray) new JSONParser().parse(Files.readString(file));
        assertEquals(11, traceJson.size());
        assertEquals("10.0.0.5", ((JSONObject) ((JSONArray) traceJson.get(1)).get(0)).get("hn"));
        assertEquals("HTTP CALL - http://pay.local/charge", ((JSONObject) ((JSONArray) traceJson.get(2)).get(0)).get("metric"));
        assertEquals(List.of(3, 1, 1), List.of(((JSONArray) traceJson.get(3)).size(), ((JSONArray) traceJson.get(8)).size(), ((JSONArray) traceJson.get(10)).size()));

        JSONArray traceLogs = logs(APMInsightConstants.TRACE_LOG_TYPE, T);
        JSONObject record = (JSONObject) traceLogs.get(0);
        // The log record carries the transaction name without its "transaction/http/" prefix.
        // tracesize must equal the file's byte size, as a string.
        assertEquals(List.of("trace/checkout", "GET", 200L, meta.get(0)[8], String.valueOf(Files.size(file)), "java.io.IOException"),
                List.of(record.get("transactionname"), record.get("httpMethod"), record.get("httpstatuscode"), record.get("blockid"), record.get("tracesize"), record.get("exceptions")));
        assertEquals(1, logs(APMInsightConstants.TRACE_LOG_TYPE, T + 3000).size());
        JSONArray spans = logs(APMInsightConstants.ALL_TRACES_SAMPLING_LOG_TYPE, T);
        // One span record per span: the root, the MySQL query and the HTTP call, in that order.
        assertEquals(3, spans.size());
        JSONObject failedCall = (JSONObject) spans.get(2);
        // The HTTP call is span "3", so it takes the IOException that loginfo points at that span
        // id.
        assertEquals(List.of("3", true, "java.io.IOException", "pay.local"), List.of(failedCall.get("sid"), failedCall.get("err"), failedCall.get("exp"), failedCall.get("p_host")));
        assertEquals("select * from orders where id=?", ((JSONObject) spans.get(1)).get("db_stmt"));
        assertEquals(List.of(2500L, 800L, 1500L), spans.stream().map(span -> ((JSONObject) span).get("dur")).toList(), "each span lasts its own time");
        assertEquals(true, ((JSONObject) spans.get(1)).get("err"), "a span with a stack trace is an error span");
    }

    @Test
    void metricThenTraceFilesOnOneCommandLineStoreEveryTraceWithoutPlaceholdersInItsSpans() throws Exception {
        // The metric file creates both transactions, named anew each run; the trace file follows it.
        String web = "transaction/http/trace/order" + MetricDataProcessorTest.T, background = "transaction/bckgrnd/trace/nightly" + MetricDataProcessorTest.T;
        Path metrics = dir.resolve("metrics.json"), traces = dir.resolve("later-traces.json");
        Files.writeString(metrics, "{\"type\": \"metric\", \"application_id\": 1001, \"instance_id\": 2001, \"time\": " + (T + 50_000) + ", \"data\": ["
                + "[{\"ns\":\"" + web + "\",\"name\":\"apdex\",\"method\":\"GET\"},[[6000,30,900,10,0.9,8,1,1,1]]],"
                + "[{\"ns\":\"" + background + "\",\"name\":\"bckgrnd\"},[[3000,500,1500,3,0]]]]}");
        Files.writeString(traces, "{\"type\": \"trace\", \"application_id\": 1001, \"instance_id\": 2001, \"time\": " + (T + 50_000) + ", \"data\": ["
                + trace(web, 2500, T + 50_000, "") + "," + trace(background, 2100, T + 51_000, "") + "]}");
        // Both files go on one command line, metric first, so the transactions exist when the
        // trace file is read.
        assertEquals(0, APMInsightServer.run(new String[]{"conf/apminsight.properties", metrics.toString(), traces.toString()}));

        assertEquals(List.of(T + 50_000, T + 51_000), kept(2001, T + 50_000).stream().map(row -> row.get(0)).toList());
        JSONArray spans = logs(APMInsightConstants.ALL_TRACES_SAMPLING_LOG_TYPE, T + 50_000);
        spans.addAll(logs(APMInsightConstants.ALL_TRACES_SAMPLING_LOG_TYPE, T + 51_000));
        assertEquals(2, spans.size());
        // No span record may carry the DEFAULT placeholder.
        assertFalse(spans.toString().contains("DEFAULT"), spans.toString());
    }

    @Test
    void concurrentBatchesFileEveryTraceUnderItsOwnDate() throws Exception {
        // Four batches of 500 traces each are queued through DataProcessorAPI. waitForCompletion
        // must return before the rows are queried.
        DataProcessorImpl processor = new DataProcessorImpl(4);
        DataProcessorAPI.init(processor);
        for (int batch = 0; batch < 4; batch++) {
            List<String> traces = new ArrayList<>();
            for (int i = batch * 500; i < batch * 500 + 500; i++) {
                // i runs from 0 to 1999. For example, i = 1 lands one day and 1 ms before BATCHES,
                // so successive traces drift through the day and cross many date boundaries.
                traces.add(trace("transaction/http/trace/checkout", 2500, BATCHES - i * DAY, ""));
            }
            JSONArray data = (JSONArray) new JSONParser().parse("[" + String.join(",", traces) + "]");
            DataProcessorAPI.processTrace(new TransactionTraceProcessor(TEST_APP, BG_INS, data, new OperationContext(T)));
        }
        processor.waitForCompletion();

        List<Object[]> stored = sql(raw(), "SELECT collectiontime, blockid FROM apm_trace_info WHERE collectiontime BETWEEN ? AND ?", BATCHES - 2000 * DAY, BATCHES);
        assertEquals(2000, stored.size());
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        // Mismatches are collected rather than asserted one by one, so a failure lists every
        // collection time whose blockid does not start with its own yyyy-MM-dd date, in the
        // default time zone.
        assertEquals(List.of(), stored.stream().filter(row -> !((String) row[1]).startsWith(date.format(new Date((Long) row[0])))).map(row -> row[0] + " " + row[1]).toList());
    }

    @Test
    void backgroundTracesFollowTheBackgroundSettings() throws Exception {
        // Background traces of BG_INS are kept from 5 s on, web ones from 2 s on.
        process(BG_INS, trace("transaction/bckgrnd/trace/sync", 3000, T + 10_000, ""), trace("transaction/bckgrnd/trace/sync", 6000, T + 11_000, ""),
                trace("transaction/http/trace/checkout", 3000, T + 12_000, ""));
        // The 3 s background trace falls below 5 s and is dropped. The 6 s background trace is
        // kept, and so is the 3 s web trace, which clears the 2 s web threshold.
        assertEquals(List.of(T + 11_000, T + 12_000), kept(BG_INS, T + 10_000).stream().map(row -> row.get(0)).toList());
    }

    @Test
    void aKeyTransactionsConfigWithoutAThresholdKeepsTheInstancesThreshold() throws Exception {
        // On the cloud collector trace/sync of TEST_APP is a key transaction whose own config turns
        // background tracing on and gives no threshold; BG_INS keeps background traces from 5 s on.
        Adapter adapter = SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
        // monitor is only used as the key transaction's resource id.
        long sync = APMInsightDBUtil.getTransactionIdByName("trace/sync", TEST_APP, "BGT"), monitor = 7_300_006_900L;
        JSONObject config = new JSONObject(Map.of("bgtransaction.tracking.enabled", true, "bgtransaction.trace.enabled", true));
        sql(adapter, "UPDATE apm_transaction SET iskey = 1 WHERE id = ?", sync);
        sql(adapter, "REPLACE INTO apm_keytransaction (resourceid, transactionid, applicationid) VALUES (?, ?, ?)", monitor, sync, TEST_APP);
        sql(adapter, "REPLACE INTO apm_keytxn_config VALUES (?, ?)", monitor, InsightUtilApi.writeKeyTxnConfigData(monitor, new TransactionConfigInfo(config)).toJSONString());
        // The cached background-transaction map is dropped so the key flag and config are read
        // again.
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT", TEST_APP));
        System.setProperty("collector.name", MetricDataProcessorTest.CLOUD);
        try {
            process(BG_INS, trace("transaction/bckgrnd/trace/sync", 3000, T + 60_000, ""), trace("transaction/bckgrnd/trace/sync", 6000, T + 61_000, ""));
        } finally {
            System.clearProperty("collector.name");
            // The flag and cache are restored even on failure, so later tests see an ordinary
            // transaction.
            sql(adapter, "UPDATE apm_transaction SET iskey = 0 WHERE id = ?", sync);
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_ID_VS_OBJECT", TEST_APP));
        }
        // Only the 6 s trace is kept, which shows the instance's 5 s threshold still holds.
        assertEquals(List.of(T + 61_000), kept(BG_INS, T + 60_000).stream().map(row -> row.get(0)).toList());
    }

    @Test
    void twoTracesOfATransactionAreKeptAndAnUnknownTransactionIsNotCreated() throws Exception {
        process(BG_INS, trace("transaction/http/trace/checkout", 2500, T + 20_000, ""), trace("transaction/http/trace/checkout", 2600, T + 21_000, ""),
                trace("transaction/http/trace/unknown", 5000, T + 22_000, ""));
        long checkout = APMInsightDBUtil.getTransactionIdByName("trace/checkout", TEST_APP, "HTTP");
        // Both checkout traces are over 2 s and stored under the same transaction id. The unknown
        // one does not appear in the window at all.
        assertEquals(List.of(List.of(T + 20_000, checkout, 0), List.of(T + 21_000, checkout, 0)), kept(BG_INS, T + 20_000));
        // -1 means no transaction of that name exists.
        assertEquals(-1L, APMInsightDBUtil.getTransactionIdByName("trace/unknown", TEST_APP, "HTTP"));
    }

    @Test
    void positionGroupingNamesTheTraceAsTheMetricsNameItsTransaction() throws Exception {
        // "shop/cart" becomes "shop/v2", which the metric side normalises to "shop/*".
        long grouped = ApmInsightMOCreater.checkAndCreateTransaction(TEST_APP, "shop/*", "HTTP", false);
        process(POSITION_INS, trace("transaction/http/shop/cart", 2500, T + 40_000, ""));
        assertEquals(List.of(List.of(T + 40_000, grouped, 0)), kept(POSITION_INS, T + 40_000));
    }

    @Test
    void requestAttributesMarkATraceAsAnError() throws Exception {
        Adapter adapter = SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
        sql(adapter, "DELETE FROM apm_request_attribute WHERE applicationid = 1001 AND name = 'result'");
        // The X-Result header is matched against FAIL.*.
        sql(adapter, "INSERT INTO apm_request_attribute (applicationid, name, source, attrkey, errorpattern) VALUES (1001, 'result', 'http_headers', 'X-Result', 'FAIL.*')");
        System.setProperty("alltraces.enabled", "true");
        try {
            JSONArray data = (JSONArray) new JSONParser().parse("[" + trace("transaction/http/trace/checkout", 2500, T + 30_000, ",\"http_headers\":{\"X-Result\":\"FAILED\"}") + ","
                    + trace("transaction/http/trace/checkout", 2500, T + 31_000, ",\"http_headers\":{\"X-Result\":\"OK\"}") + "]");
            // This runs on application 1001 and instance 2001, where the attribute is defined.
            new TransactionTraceProcessor(1001, 2001, data, new OperationContext(T)).run();
        } finally {
            System.clearProperty("alltraces.enabled");
            sql(adapter, "DELETE FROM apm_request_attribute WHERE applicationid = 1001 AND name = 'result'");
        }
        // "FAILED" matches the pattern and gives an error trace, while "OK" does not. Both are 2.5
        // s, so both are stored regardless.
        assertEquals(List.of(1, 0), kept(2001, T + 30_000).stream().map(row -> row.get(2)).toList());
        assertEquals(new JSONParser().parse("[{\"name\":\"result\",\"value\":\"FAILED\",\"error\":true}]"),
                ((JSONObject) logs(APMInsightConstants.TRACE_LOG_TYPE, T + 30_000).get(0)).get("req_attr"));
    }
}
