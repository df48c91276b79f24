/*
 * Sends metric payloads through APMInsightServer.run and checks where each item lands: the
 * per-kind raw-data tables, resource tables (transactions, exceptions, components, app params,
 * database operations), the name-to-id cache, app-log records and data-lake pushes. take writes
 * one file per (data, time) pair and hands them all to a single run. Each test picks out its own
 * rows by its collection time, E plus an offset, through rows, id and appLogs. System properties a
 * test sets are cleared after every test, so defaults hold unless a test sets them again.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.APMInsightServer;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.logs.server.dao.DataLakePayload;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;
import com.calvodex.stubs.DataLakeStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Metric payloads of application 1001 / instance 2001 (stubs/account.sql) taken through the start.
 * Names carry a random token (letters only, so normalisation leaves it) and rows a time of their
 * own, so each run creates its resources anew.
 */
class MetricDataProcessorTest {

    /**
     * Eight code points from 'a' through 'z' (the bound 'z' + 1 is exclusive), appended into one
     * string.
     */
    static final String T = new Random().ints(8, 'a', 'z' + 1).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    /**
     * Base collection time; each test adds its own offset (E, E + 60000, E + 1 up to E + 8) so its
     * rows can be selected by time alone.
     */
    static final long E = System.currentTimeMillis();
    /** The collector other than APM: the cloud collector. */
    static final String CLOUD = Arrays.stream(InsightUtil.COLLECTORNAME.values()).filter(c -> c != InsightUtil.COLLECTORNAME.APM).findFirst().get().name();

    /** One item of each kind the processor takes, with a JVM item, names made unique with T. */
    static final String EXAMPLE = """
            [[{"ns":"","name":"apdex"},
              [[12000,20,900,40,0.93,36,3,1,2],
               {"cputime":300,"error_rt":150,"bytes_out":[80000,100,5000,40],"bytes_in":[4000,50,300,40],
                "logmetric":{"warning":1,"fatal":0},"httpcode":{"500":2}}]],
             [{"ns":"transaction/http/api/orders~/123","name":"apdex","method":"GET"},
              [[6000,30,900,10,0.9,8,1,1,1],
               {"cputime":120,"error_rt":150,
                "components":[{"name":"MYSQL~","isExt":1,"host":"db1","port":3306,"rt":800,"ct":5,"error":0},
                              {"name":"HTTP CALL","isExt":1,"host":"pay~.local","port":80,"rt":1500,"ct":2}],
                "logmetric":{"warning":0,"fatal":1,"com.shop.~Exception":1},"httpcode":{"500":1}}]],
             [{"ns":"transaction/http/api/orders~/123","name":"db/SELECT/orders~"}, [[800,100,300,5,0]]],
             [{"ns":"transaction/bckgrnd/jobs~/cleanup","name":"bckgrnd"}, [[3000,500,1500,3,0],{"cputime":50}]],
             [{"ns":"","name":"db/all/all"}, [[2000,10,300,50,0]]],
             [{"ns":"appparam","name":"sum"}, [{"orders~":12}]],
             [{"ns":"appparam","name":"average"}, [{"cart~":[250,10,120,4]}]],
             [{"ns":"","name":"jvm"}, [{"meta":["java","17"],"raw":[512,1024],"gc":{"G1":3},"mp":{"heap":100},"dt":{}}]]]""";

    @TempDir
    static Path payloads;

    @BeforeAll
    static void account() throws Exception {
        // Running with only the properties file starts the environment without any payload, before
        // the account rows are loaded.
        assertEquals(0, APMInsightServer.run(new String[]{"conf/apminsight.properties"}));
        TestEnvironment.loadAccount();
    }

    @AfterEach
    void restore() {
        // These are exactly the properties the tests set; clearing them restores the defaults for
        // the next test.
        for (String key : new String[]{"collector.name", "corp.user", "datalake.singlenumeric.appparam.enabled", "limit.webtxn"}) {
            System.clearProperty(key);
        }
    }

    /** Hands each data list, at its time, to the start as a metric payload file. */
    static void take(Object... dataAndTime) throws Exception {
        List<String> args = new ArrayList<>(List.of("conf/apminsight.properties"));
        // Arguments come in (data, time) pairs, and all files go to one run call, so repeated
        // pairs test what is shared within a single run.
        for (int i = 0; i < dataAndTime.length; i += 2) {
            Path file = Files.createTempFile(payloads, "metric", ".json");
            Files.writeString(file, "{\"type\": \"metric\", \"application_id\": 1001, \"instance_id\": 2001, \"time\": " + dataAndTime[i + 1]
                    + ", \"data\": " + dataAndTime[i].toString().replace("~", T) + "}");
            args.add(file.toString());
        }
        assertEquals(0, APMInsightServer.run(args.toArray(new String[0])));
    }

    /** The rows of the query on the raw-data database, each as its values joined by ','. */
    static List<String> rows(String sql, Object... values) throws Exception {
        // String.valueOf turns an SQL NULL into "null" in the joined text.
        return TestEnvironment.sql(SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter(), sql, values).stream()
                .map(row -> Arrays.stream(row).map(String::valueOf).collect(Collectors.joining(","))).toList();
    }

    /** What the data-lake stand-in holds under the app-param, component and single-numeric app keys. */
    static List<List<Object>> pushed() {
        DataLakeStub lake = (DataLakeStub) DataLakeLogsUtilService.getInstance();
        return List.of(lake.getPushed(APMInsightDBUtil.getAppKeyForDataLake(1L, "APP_PARAM_DATA_LAKE_", "App Param Data Lake")),
                lake.getPushed(APMInsightDBUtil.getAppKeyForDataLake(1L, "COMPONENT_DATA_LAKE_", "Component Data Lake")),
                lake.getPushed(APMInsightDBUtil.getAppKeyForSingleNumericDataLake(1L, "APM_APP_PARAM_", "APM App Params")));
    }

    static String id(String table, String name) throws Exception {
        // Asserting exactly one row makes id also check that the resource was created once, not
        // once per payload.
        List<String> ids = rows("SELECT id FROM " + table + " WHERE applicationid = 1001 AND name = ?", name);
        assertEquals(1, ids.size(), name);
        return ids.get(0);
    }

    /** The app-log records of the type that name the token and have the collection time. */
    static List<JSONObject> appLogs(String logType, long time) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        // apm_applogs keeps records from other runs, so records are narrowed by T in SQL and then
        // by exact collection time after parsing. json-simple yields whole numbers as Long, hence
        // Long.valueOf.
        for (String record : rows("SELECT record FROM apm_applogs WHERE logtype = ? AND record LIKE ? ORDER BY id", logType, "%" + T + "%")) {
            JSONObject parsed = (JSONObject) new JSONParser().parse(record);
            if (Long.valueOf(time).equals(parsed.get("collectiontime"))) {
                records.add(parsed);
            }
        }
        return records;
    }

    @Test
    void everyMetricLandsInItsTableAndNewResourcesAreCreatedOnce() throws Exception {
        // The same data twice, a minute apart, in one run.
        take(EXAMPLE, E, EXAMPLE, E + 60000);
        String txn = id("apm_transaction", "api/orders" + T + "/*"), bg = id("apm_transaction", "jobs" + T + "/cleanup");
        String exc = id("apm_exception", "com.shop." + T + "Exception");
        id("apm_component", "MYSQL" + T);
        String sum = id("apm_appparam", "orders" + T + " - sum"), avg = id("apm_appparam", "cart" + T + " - average");
        String op = rows("SELECT id FROM apm_dboperation WHERE operation = 'SELECT' AND tablename = ?", "orders" + T).get(0);
        for (long time : new long[]{E, E + 60000}) {
            // Worked row: the nine apdex values, then warning 1 and fatal 0 from logmetric,
            // cputime 300, error_rt 150, then the four bytes_out and four bytes_in values.
            assertEquals(List.of("2001,1001," + time + ",12000,20,900,40,0.93,36,3,1,2,1,0,300,150,80000,100,5000,40,4000,50,300,40"),
                    rows("SELECT * FROM apm_ins_apdex_data WHERE collectiontime = ?", time));
            // Same layout for the transaction: warning 0, fatal 1, cputime 120 and error_rt 150,
            // with zeros for the absent bytes lists.
            assertEquals(List.of(txn + ",2001," + time + ",6000,30,900,10,0.9,8,1,1,1,0,1,120,150,0,0,0,0,0,0,0,0"),
                    rows("SELECT * FROM apm_wt_apdex_data WHERE collectiontime = ?", time));
            // Besides the two reported components, an OTHERS row with count 1 is written. Only
            // MYSQL's name carries T, since "HTTP CALL" has no "~".
            assertEquals(List.of("MYSQL" + T + ",800,5,0", "HTTP CALL,1500,2,0", "OTHERS,3850,1,0"), rows("SELECT c.name, d.responsetime, d.count, d.errorcount"
                    + " FROM apm_componentdetails_data d JOIN apm_component c ON c.id = d.componentid WHERE d.collectiontime = ? ORDER BY d.responsetime", time));
            // The instance-level httpcode 500 is stored with transaction 0 and count 2. In the
            // transaction, the exception named in logmetric gets iserrorcode 0 and its 500 code
            // gets iserrorcode 1; the warning and fatal keys yield no error rows.
            assertEquals(List.of("500,0,2001,2,1", exc + "," + txn + ",2001,1,0", "500," + txn + ",2001,1,1"),
                    rows("SELECT exceptionid, transactionid, resourceid, count, iserrorcode FROM apm_errors_raw WHERE collectiontime = ? ORDER BY transactionid, iserrorcode", time));
            assertEquals(List.of(op + ",2001," + txn + "," + time + ",800,100,300,5,0"), rows("SELECT * FROM apm_dbo_time_data WHERE collectiontime = ?", time));
            assertEquals(List.of(bg + ",2001," + time + ",3000,500,1500,3,0,50,0"), rows("SELECT * FROM apm_bgt_time_data WHERE collectiontime = ?", time));
            assertEquals(List.of("2001,1001,0," + time + ",2000,10,300,50,0"), rows("SELECT * FROM apm_ins_db_time_data WHERE collectiontime = ?", time));
            // A sum value (12) lands in count, with total, min and max 0. An average list
            // [250,10,120,4] fills total, min, max and count in order. Names gain " - sum" or " -
            // average".
            assertEquals(List.of(sum + ",0.0,0.0,0.0,12.0", avg + ",250.0,10.0,120.0,4.0"),
                    rows("SELECT parameterkey, total, min, max, count FROM apm_ins_param_data WHERE collectiontime = ? ORDER BY parameterkey", time));
            // The JVM lists and maps are stored as JSON text.
            assertEquals(List.of("2001,1001,1,[512,1024],[\"java\",\"17\"],{\"G1\":3},{\"heap\":100},{}"),
                    rows("SELECT instanceid, applicationid, userid, raw, meta, gc, mp, dt FROM apm_jvm_data WHERE collectiontime = ?", time));
        }
        // After processing, the name-to-id cache for 1001 holds the new transaction's id.
        assertEquals(txn, APMInsightCacheAPI.getMapValue(APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID", 1001), "api/orders" + T + "/*"));
    }

    @Test
    void namesAreNormalisedGroupedAndSkippedByTheApplicationsAgentConfig() throws Exception {
        Adapter def = SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
        String configKey = APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_CONFIG_INFO", 1001);
        // The agent_specific_info JSON sets a grouping rule, a skip pattern for health<T> names
        // and v2 as a keyword exempt from grouping. REPLACE rather than INSERT keeps a leftover
        // row from failing the test.
        TestEnvironment.sql(def, "REPLACE INTO apm_agentconfig (resourceid, last_modified_time, apdex_threshold, sql_capture_enabled, transaction_trace_enabled,"
                + " transaction_trace_threshold, transaction_trace_sql_parametrize, transaction_trace_sql_stacktrace_threshold, transaction_tracking_request_interval,"
                + " autoupgrade_enabled, show_instance_port_number, down_alert_enabled, suppress_instance_alerts, agent_specific_info,"
                + " cloud_instance_cleanup_threshold, dc_task_schedule_frequency) VALUES (1001, 0, 0.5, 1, 1, 2, 1, 3, 1, 0, 1, 0, 0, ?, 7, 5)",
                "{\"transaction.grouping\":\"api~/users/*=api~/users/all\",\"transaction.skip.patterns\":\"health~*\",\"transaction.keyword.skip.grouping\":\"v2\"}".replace("~", T));
        // The cached config is dropped so the run reads the row just written, and dropped again in
        // finally so later tests see no config.
        APMInsightCacheAPI.removeFromCache(configKey);
        try {
            take("""
                    [[{"ns":"transaction/http/api~/users/77/profile","name":"apdex"}, [[300,10,50,3,1,3,0,0,0]]],
                     [{"ns":"transaction/http/health~/check","name":"apdex"}, [[300,10,50,3,1,3,0,0,0]]],
                     [{"ns":"transaction/http/api~/v2/items?page=2","name":"apdex"}, [[300,10,50,3,1,3,0,0,0]]],
                     [{"ns":"transaction/http/api~/v1/items","name":"apdex"}, [[300,10,50,3,1,3,0,0,0]]]]""", E + 1);
        } finally {
            TestEnvironment.sql(def, "DELETE FROM apm_agentconfig WHERE resourceid = 1001");
            APMInsightCacheAPI.removeFromCache(configKey);
        }
        // Worked: users/77/profile maps to users/all by the rule, and health<T>/check matches the
        // skip pattern and leaves no transaction. v2/items?page=2 keeps "v2" and loses the query,
        // while v1 in v1/items becomes "*". Each kept name gets one apdex row at E + 1.
        assertEquals(List.of("api" + T + "/*/items,1", "api" + T + "/users/all,1", "api" + T + "/v2/items,1"), rows("SELECT t.name, COUNT(w.transactionid)"
                + " FROM apm_transaction t LEFT JOIN apm_wt_apdex_data w ON w.transactionid = t.id AND w.collectiontime = ? WHERE t.name LIKE ? OR t.name LIKE ? GROUP BY t.name ORDER BY t.name",
                E + 1, "api" + T + "/%", "health" + T + "%"));
    }

    @Test
    void aNewTransactionPastTheLimitIsDroppedAndReported() throws Exception {
        // The limit is the current count of HTTP transactions plus one, so exactly one new name
        // fits.
        int existing = APMInsightDBUtil.getAllTransactionsByApp(1001L, TransactionType.HTTP, true).size();
        System.setProperty("limit.webtxn", String.valueOf(existing + 1));
        // TestEnvironment.logged collects the log records written while the run goes on.
        List<LogRecord> logged = TestEnvironment.logged(() -> {
            take("""
                    [[{"ns":"transaction/http/wish~","name":"apdex"}, [[300,10,50,3,1,3,0,0,0]]],
                     [{"ns":"transaction/http/returns~","name":"apdex"}, [[300,10,50,3,1,3,0,0,0]]]]""", E + 2);
        });
        id("apm_transaction", "wish" + T);
        assertEquals(List.of(), rows("SELECT id FROM apm_transaction WHERE name = ?", "returns" + T));
        // The message is matched by its pattern and parameters: one Web Transaction not added for
        // application 1001.
        assertTrue(logged.stream().anyMatch(r -> r.getMessage().startsWith("Unable to add {0} {1}(s)")
                && List.of(1, "Web Transaction", 1001L).equals(List.of(r.getParameters()))));
    }

    @Test
    void malformedItemsAreSkippedOrPaddedAndTheRestOfTheFileIsKept() throws Exception {
        // A transaction removed from the database while the cache still names it.
        String names = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID", 1001);
        // Maps a name to an id that has no apm_transaction row; the finally removes it so the
        // cache is not left holding that id.
        APMInsightCacheAPI.addToMap(names, "stale" + T, "99999999");
        try {
            // In order: an item with no values and one with a null header, both skipped; the stale
            // name; an 8-value and a 4-value list that get zero padding; a 10-value instance
            // apdex; and a 4-value db/all/all list.
            take("""
                    [[{"ns":"","name":"apdex"}],
                     [null, [[1,2,3]]],
                     [{"ns":"transaction/http/stale~","name":"apdex"}, [[100,10,50,3,1,3,0,0,0]]],
                     [{"ns":"transaction/http/cart~","name":"apdex"}, [[1000,10,200,5,0.8,4,1,0]]],
                     [{"ns":"transaction/bckgrnd/mail~","name":"bckgrnd"}, [[900,100,400,3]]],
                     [{"ns":"","name":"apdex"}, [[500,5,100,9,0.7,6,2,1,0,99]]],
                     [{"ns":"","name":"db/all/all"}, [[2000,10,300,50]]]]""", E + 3);
        } finally {
            APMInsightCacheAPI.removeFromMap(names, "stale" + T);
        }
        long time = E + 3;
        String cart = id("apm_transaction", "cart" + T), mail = id("apm_transaction", "mail" + T);
        // The stale item is still written under the cached id 99999999; ordering by id puts cart
        // first.
        assertEquals(List.of(cart + ",5,0", "99999999,3,0"), rows("SELECT transactionid, count, errorcount FROM apm_wt_apdex_data WHERE collectiontime = ? ORDER BY transactionid", time));
        assertEquals(List.of(mail + ",2001," + time + ",900,100,400,3,0,0,0"), rows("SELECT * FROM apm_bgt_time_data WHERE collectiontime = ?", time));
        // From the 10-value list, count 9 and apdex 0.7 are the fourth and fifth values and
        // errorcount 0 is the ninth; the trailing 99 is not stored.
        assertEquals(List.of("9,0.7,0"), rows("SELECT count, apdex, errorcount FROM apm_ins_apdex_data WHERE collectiontime = ?", time));
        // The missing fifth value comes out as 0.
        assertEquals(List.of("2001,1001,0," + time + ",2000,10,300,50,0"), rows("SELECT * FROM apm_ins_db_time_data WHERE collectiontime = ?", time));
        // The 8-element apdex list and the 4-element background list keep their app-log records.
        assertEquals(List.of("stale" + T + ":0", "cart" + T + ":0", "mail" + T + ":0"),
                appLogs(APMInsightConstants.TRANSACTION_LOG_TYPE, time).stream().map(r -> r.get("entityname") + ":" + r.get("errorcount")).toList());
    }

    @Test
    void metricAndExceptionRecordsGoToTheAppLogs() throws Exception {
        take("""
                [[{"ns":"transaction/http/pay~","name":"apdex","method":"POST"},
                  [[6000,30,900,10,0.9,8,1,1,0],{"logmetric":{"warning":0,"fatal":2,"com.shop.~Error":2},"httpcode":{"503":1}}]]]""", E + 4);
        String txn = id("apm_transaction", "pay" + T);
        JSONObject record = appLogs(APMInsightConstants.TRANSACTION_LOG_TYPE, E + 4).get(0);
        // Worked: requestcount 10 is the fourth apdex value, fivexxcount 1 comes from httpcode
        // 503, and avgfivexxcount 0.1 = 1 / 10.
        assertEquals(List.of("TRANSACTIONS", txn, "POST", 10L, 0.9, 1L, 0.1, 2L), List.of(record.get("entitytype"), String.valueOf(record.get("entityid")),
                record.get("http_method"), record.get("requestcount"), record.get("apdex"), record.get("fivexxcount"), record.get("avgfivexxcount"), record.get("exceptioncount")));
        // Exception records: the logmetric Error entry with ishttperror 0, and the 503 code with
        // ishttperror 1; the fatal key gives no record of its own.
        assertEquals(List.of("com.shop." + T + "Error:2:0", "503:1:1"), appLogs(APMInsightConstants.EXCEPTION_LOG_TYPE, E + 4).stream()
                .map(r -> r.get("exceptionname") + ":" + r.get("count") + ":" + r.get("ishttperror")).toList());
    }

    @Test
    void aKeyTransactionsMetricRecordIsFlaggedWithItsMonitor() throws Exception {
        // Eight apdex values: the agent left out the error count.
        String data = """
                [[{"ns":"transaction/http/key~","name":"apdex"}, [[300,10,50,3,1,3,0,0]]]]""";
        take(data, E + 7);
        // The monitor id is derived from this run's transaction id.
        long txn = Long.parseLong(id("apm_transaction", "key" + T)), monitor = 5_000_000_000L + txn;
        TestEnvironment.sql(SQLQueryAPI.getQueryEnvironment().getDefaultAdapter(),
                "INSERT INTO apm_keytransaction (resourceid, transactionid, applicationid) VALUES (?, ?, 1001)", monitor, txn);
        // Dropping the cached transaction-to-key map makes the second run read the new
        // apm_keytransaction row.
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", 1001));
        take(data, E + 8);
        JSONObject record = appLogs(APMInsightConstants.TRANSACTION_LOG_TYPE, E + 8).get(0);
        // Only the second run's record is checked, since the first ran before the key transaction
        // existed.
        assertEquals(List.of(true, monitor), Arrays.asList(record.get("iskeymetrics"), record.get("resourceid")));
    }

    @Test
    void dataLakeGetsAppParamAndComponentPayloadsOnlyOnTheCloudCollector() throws Exception {
        String data = """
                [[{"ns":"transaction/http/lake~","name":"apdex"},
                  [[6000,30,900,10,0.9,8,1,1,0],{"components":[{"name":"MYSQL","isExt":1,"host":"lake~","port":3306,"rt":800,"ct":5}]}]],
                 [{"ns":"appparam","name":"sum"}, [{"lake~":12}]]]""";
        take(data, E + 5);
        // On the default collector, nothing is pushed under any of the three keys.
        assertEquals(List.of(List.of(), List.of(), List.of()), pushed());

        // All three properties are needed: the cloud collector, a corporate user, and
        // single-numeric app params enabled.
        System.setProperty("collector.name", CLOUD);
        System.setProperty("corp.user", "true");
        System.setProperty("datalake.singlenumeric.appparam.enabled", "true");
        take(data, E + 6);
        List<List<Object>> pushed = pushed();
        // Each push is a list of DataLakePayload: the app-param push tags the parameter name, the
        // component push adds OTHERS after MYSQL, and the single-numeric push is a JSON string
        // naming the parameter.
        assertEquals(List.of("lake" + T), ((List<DataLakePayload>) pushed.get(0).get(0)).stream().map(p -> p.getTags().get("App Param")).toList());
        assertEquals(List.of("MYSQL", "OTHERS"), ((List<DataLakePayload>) pushed.get(1).get(0)).stream().map(p -> p.getTags().get("Component Name")).toList());
        assertTrue(((String) pushed.get(2).get(0)).contains("\"name\":\"lake" + T + "\""), pushed.get(2).toString());

        // A serverless application has no application info; its components reach the data lake too.
        Adapter adapter = SQLQueryAPI.getQueryEnvironment().getDefaultAdapter();
        // INSERT IGNORE lets reruns reuse the same fixed ids.
        TestEnvironment.sql(adapter, "INSERT IGNORE INTO apm_application (id, userid, name, serverless) VALUES (7300011000, 1, 'fn-app', 1)");
        TestEnvironment.sql(adapter, "INSERT IGNORE INTO apm_serverless_function (id, applicationid, name, subtype) VALUES (7300011001, 7300011000, 'fn', 'HTTP')");
        Path file = Files.createTempFile(payloads, "serverless", ".json");
        // The function id is sent as instance_id, and the component has no host or port.
        Files.writeString(file, "{\"type\": \"metric\", \"application_id\": 7300011000, \"instance_id\": 7300011001, \"time\": " + (E + 6) + ", \"data\": "
                + "[[{\"ns\":\"transaction/http/fn" + T + "\",\"name\":\"apdex\"},[[6000,30,900,10,0.9,8,1,1,0],{\"components\":[{\"name\":\"MYSQL\",\"isExt\":1,\"rt\":800,\"ct\":5}]}]]]}");
        assertEquals(0, APMInsightServer.run(new String[]{"conf/apminsight.properties", file.toString()}));
        assertEquals(List.of("MYSQL", "OTHERS"), ((List<DataLakePayload>) pushed().get(1).get(0)).stream().map(p -> p.getTags().get("Component Name")).toList());
    }
}
