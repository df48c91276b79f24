/*
 * Exercises the cache-first look-ups of APMInsightDBUtil against the raw-data database and Redis.
 * Each test inserts rows through sql(), calls the util, and checks both the returned objects and
 * the cache entries those calls leave behind. clean() runs before and after every test, so no test
 * can be answered from another test's cached maps. Order matters inside a test: a first call fills
 * a cache key, and later calls or direct cache reads depend on it. Tests that preload cache
 * entries with no matching rows show which answers come from the cache alone.
 */
package com.calvodex.apminsight.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import redis.clients.jedis.Jedis;

/**
 * Cache-first look-ups of APMInsightDBUtil on rows of applications 7470-7489 (cache keys ending
 * _747x / _748x); application 7470 has instance 7471, 7472 is serverless.
 */
class APMInsightDBUtilLookupTest {

    /**
     * APP2 is a second ordinary application, used where a look-up takes several application ids or
     * where per-application results must be told apart; all four ids fall inside the range clean()
     * deletes.
     */
    private static final long APP = 7470, INS = 7471, SLS = 7472, APP2 = 7475;
    /**
     * Child tables are cleared by their applicationid column; apm_application is cleared
     * separately by its own id.
     */
    private static final String[] TABLES = {"apm_instance", "apm_serverless_application", "apm_serverless_function", "apm_transaction",
            "apm_transaction_group", "apm_keytransaction", "apm_keyappparam", "apm_exception", "apm_dboperation", "apm_component",
            "apm_appparam", "apm_appparam_view"};

    /**
     * Cleaning both before and after means a test that fails midway still leaves nothing behind,
     * and a run starts clean even if an earlier run stopped without its after-step.
     */
    @BeforeEach
    @AfterEach
    void clean() throws Exception {
        // init() returns the settings that supply redis.host and redis.port below.
        Properties settings = TestEnvironment.init();
        sql("DELETE FROM apm_application WHERE id BETWEEN 7470 AND 7489");
        for (String table : TABLES) {
            sql("DELETE FROM " + table + " WHERE applicationid BETWEEN 7470 AND 7489");
        }
        // The REDIS component inserted in componentsOfAnApplicationAndTheDefaultOnes has
        // applicationid 0, so the range delete above misses it and it is removed by its id.
        sql("DELETE FROM apm_component WHERE id = 7470403");
        try (Jedis jedis = new Jedis(settings.getProperty("redis.host"), Integer.parseInt(settings.getProperty("redis.port")))) {
            // In Redis KEYS patterns ? matches exactly one character, so *_747? and *_748? catch
            // any key ending in an id from 7470 to 7489; the component-list keys end in the APM
            // user name rather than an application id, so they need their own pattern.
            for (String pattern : new String[]{"*_747?", "*_748?", "APPLICATION_COMP_LIST_*_" + InsightUtilApi.getApmUserName()}) {
                // Each matching key is deleted one at a time; KEYS walks the whole keyspace, which
                // is acceptable for a test database.
                jedis.keys(pattern).forEach(jedis::del);
            }
        }
    }

    /**
     * Binds values to the ? placeholders in order and runs the statement through TestEnvironment
     * on the raw-data adapter.
     */
    private static void sql(String statement, Object... values) throws Exception {
        TestEnvironment.sql(SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter(), statement, values);
    }

    /**
     * Five transactions of APP: 7470101 and 7470104 are HTTP, with 7470104 flagged iskey 1;
     * 7470102 is a background (BGT) row; 7470103 is HTTP with businesstxntype 5, which the
     * excluded look-ups report; 7470105 is an HTTP_GROUP row that the group tests use.
     */
    private static void transactions() throws Exception {
        sql("INSERT INTO apm_transaction (id, applicationid, name, type, iskey, businesstxntype) VALUES (7470101, 7470, '/checkout', 'HTTP', 0, 0),"
                + " (7470102, 7470, 'nightly', 'BGT', 0, 0), (7470103, 7470, '/health', 'HTTP', 0, 5), (7470104, 7470, '/cart', 'HTTP', 1, 0),"
                + " (7470105, 7470, 'carts', 'HTTP_GROUP', 0, 0)");
    }

    @Test
    void applicationsInstancesAndServerlessChildren() throws Exception {
        // 7470 is a regular application and 7472 has serverless set to 1.
        sql("INSERT INTO apm_application (id, userid, name, serverless) VALUES (7470, 1, 'shop', 0), (7472, 1, 'fn-app', 1)");
        sql("INSERT INTO apm_instance (id, applicationid, name, host, port, instancetype, agentversion) VALUES (7471, 7470, 'shop-1', 'h1', 80, 'PYTHON', 1.0)");
        sql("INSERT INTO apm_serverless_function (id, applicationid, name, subtype) VALUES (7473, 7472, 'fn', 'HTTP')");
        sql("INSERT INTO apm_serverless_application (id, applicationid, name) VALUES (7474, 7472, 'logic')");

        assertEquals("shop", APMInsightDBUtil.getApplicationInfo(APP).getApplicationName());
        assertEquals(List.of(INS), Arrays.asList(APMInsightDBUtil.getInstanceIdsForAppId(APP)));
        assertEquals("shop-1", APMInsightDBUtil.getInstanceInfoForInsId(INS).getInstanceName());
        assertEquals(APP, APMInsightDBUtil.getAppIdForInsId(INS));
        // getAppIdForInsId stores its answer as a plain string under INSID_VS_APPID_ plus the
        // instance id.
        assertEquals("7470", APMInsightCacheAPI.getSimpleValue("INSID_VS_APPID_7471"));
        assertEquals(SLS, APMInsightDBUtil.getAppIdForFunId(7473));
        assertEquals(SLS, APMInsightDBUtil.getAppIdForAppLogicId(7474));
        // contains is used because other PYTHON instances in the shared database may also be
        // listed.
        assertTrue(APMInsightDBUtil.getInstanceResourceIdsByType("PYTHON").contains(INS));
        assertFalse(APMInsightDBUtil.getInstanceResourceIdsByType("PYTHON").contains(2001L));

        ServerlessApplicationInfo serverless = APMInsightDBUtil.getServerlessApplicationInfo(SLS);
        assertEquals("fn-app", serverless.getApplicationName());
        assertEquals(List.of(7473L), new ArrayList<>(serverless.getFunctionIds()));
        assertEquals(List.of(7474L), new ArrayList<>(serverless.getAppLogicIds()));
        // A non-serverless application yields null rather than an empty object.
        assertNull(APMInsightDBUtil.getServerlessApplicationInfo(APP));
        // Functions are filtered by subtype within the one application given.
        assertEquals(List.of(7473L), APMInsightDBUtil.getFunctionIdsBySubType("HTTP", SLS));
    }

    @Test
    void transactionsByNameIdTypeAndBusinessType() throws Exception {
        transactions();
        assertEquals(7470101L, APMInsightDBUtil.getTransactionIdByName("/checkout", APP, "HTTP"));
        // The type narrows the search: nightly exists but is BGT, so asking for it as HTTP gives
        // -1.
        assertEquals(-1L, APMInsightDBUtil.getTransactionIdByName("nightly", APP, "HTTP"));
        assertEquals("nightly", APMInsightDBUtil.getTxnInfoById(7470102, APP).getTransactionName());
        // Background transactions have their own name-to-id map,
        // BG_TRANSACTION_INFO_MAP_NAME_VS_ID_ plus the application id, kept apart from the HTTP
        // map.
        assertEquals("7470102", APMInsightCacheAPI.getMapValue("BG_TRANSACTION_INFO_MAP_NAME_VS_ID_7470", "nightly"));

        // With true the map is name to id for HTTP rows only: /checkout, /health and /cart
        // qualify, while nightly (BGT) and carts (HTTP_GROUP) do not; with false the keys are the
        // ids instead.
        assertEquals(Map.of("/checkout", "7470101", "/health", "7470103", "/cart", "7470104"),
                APMInsightDBUtil.getAllTransactionsByApp(APP, TransactionType.HTTP, true));
        assertEquals(Set.of("7470101", "7470103", "7470104"), APMInsightDBUtil.getAllTransactionsByApp(APP, TransactionType.HTTP, false).keySet());
        assertEquals("carts", APMInsightDBUtil.getTransactionInfo(7470105, APP, TransactionType.HTTP_GROUP).getTransactionName());
        // Without a type all five rows count, the BGT and HTTP_GROUP rows included.
        assertEquals(5, APMInsightDBUtil.getAllTransactionsByApp(APP, true).size());
        // A null type still finds the transaction by its id.
        assertEquals("/cart", APMInsightDBUtil.getTransactionInfo(7470104, APP, null).getTransactionName());

        // Across all types, /cart drops out because it is key (iskey 1) and /health because it is
        // excluded (businesstxntype 5), which leaves 3 of the 5 rows.
        assertEquals(Map.of("/checkout", "7470101", "nightly", "7470102", "carts", "7470105"), APMInsightDBUtil.getAllNonKeyTransactionsByApp(APP));
        assertEquals(Map.of("/health", "7470103"), APMInsightDBUtil.getAllExcludedTransactionsByApp(APP));
        // The all-applications variant is keyed by application id and is read here for APP.
        assertEquals(Map.of("/health", "7470103"), APMInsightDBUtil.getAllExcludedTransactions().get(APP));
    }

    @Test
    void keyTransactionsAreMarkedResetAndMappedToTheirMonitors() throws Exception {
        transactions();
        // 7480 is the key-transaction monitor of /cart, transaction 7470104.
        sql("INSERT INTO apm_keytransaction (resourceid, transactionid, applicationid) VALUES (7480, 7470104, 7470)");
        APMInsightDBUtil.markKeyTxns(APP, List.of(7470101L, 7470104L));
        assertEquals(List.of(7470101L, 7470104L), APMInsightDBUtil.getKeyTxnIds(APP));
        // Marking replaces the earlier set rather than adding to it: after this call only /cart is
        // listed, and 7470101 is no longer key.
        APMInsightDBUtil.markKeyTxns(APP, List.of(7470104L));
        assertEquals("/cart", APMInsightDBUtil.getKeyTxnList(APP));
        // The look-up by id caches the transaction with its monitor id, which the name map reads.
        assertEquals(7480L, APMInsightDBUtil.getTxnInfoById(7470104, APP).getKeyTransactionId());

        // Transaction id maps to monitor id, both as strings, and the same map is left in
        // TXNID_VS_KEYTXNID_ plus the application id.
        assertEquals(Map.of("7470104", "7480"), APMInsightDBUtil.getAllKeyTxnId(APP));
        assertEquals(Map.of("7470104", "7480"), APMInsightCacheAPI.getMap("TXNID_VS_KEYTXNID_7470"));
        // The name-keyed form returns the monitor id as a long.
        assertEquals(Map.of("/cart", 7480L), APMInsightDBUtil.getKeyTxnNameVsId(APP));
        assertEquals(APP, APMInsightDBUtil.getAppIdForKeyTxnId(7480L));
        assertEquals(7470104L, APMInsightDBUtil.getTxnIdForKeyTxnMon(7480L));
        assertEquals(Map.of(7480L, 7470104L), APMInsightDBUtil.getTxnIdMapForKeyTxnMon(List.of(7480L)));
        assertEquals(List.of(7480L), APMInsightDBUtil.getkeyMonIds(APP));
        assertEquals(Set.of("7480"), APMInsightDBUtil.getAllKeyTxnInfoByApp(APP).keySet());
        // With -1 as the second argument the look-up still resolves the monitor's own application.
        assertEquals(APP, APMInsightDBUtil.getKeyTxnInfo(7480L, -1L).getApplicationId());
        // The result mixes key kinds: under -1 it holds a list of the monitor ids found, and under
        // an application id it holds a map whose transaction_ids entry lists that application's
        // key transactions.
        Map keyTxns = APMInsightDBUtil.getAllKeyTransactions(List.of(APP, APP2));
        assertEquals(List.of(7480L), keyTxns.get(-1L));
        assertEquals(List.of(7470104L), ((Map) keyTxns.get(APP)).get("transaction_ids"));

        // Making 7470101 key by value and then deleting monitor 7480 of 7470104 swaps the key set,
        // and both id lists reflect the swap.
        APMInsightDBUtil.updateTxnKeyValue(APP, "7470101", 1);
        APMInsightDBUtil.updateTxnKeyValueOnDelete("7480", "7470104");
        assertEquals(List.of(7470101L), APMInsightDBUtil.getKeyTxnIds(APP));
        assertEquals(List.of(), APMInsightDBUtil.getkeyMonIds(APP));
    }

    @Test
    void transactionGroupsAreFilledRenamedAndDeleted() throws Exception {
        transactions();
        // 7481 is the monitor of the group transaction 7470105 (carts).
        sql("INSERT INTO apm_keytransaction (resourceid, transactionid, applicationid) VALUES (7481, 7470105, 7470)");
        // No group has members yet, so the transaction-to-groups map starts out empty.
        assertEquals(Map.of(), APMInsightDBUtil.getAllTxnIdVsGroupIds(APP));

        List<Long> matched = new ArrayList<>();
        // The candidates are the id-to-name map of APP's HTTP rows; ids whose name matches /c.*
        // (/checkout and /cart, but not /health) are appended to matched.
        APMInsightDBUtil.fetchTxnMatchesRegex(APP, "/c.*", matched, APMInsightDBUtil.getAllTransactionsByApp(APP, TransactionType.HTTP, false), TransactionType.HTTP);
        // Set.copyOf is used because the order of matched depends on the order of the map.
        assertEquals(Set.of(7470101L, 7470104L), Set.copyOf(matched));
        APMInsightDBUtil.insertTxnsToTxnGroup(matched, APP, 7481);
        assertEquals(Set.of("7470101", "7470104"), Set.copyOf(APMInsightDBUtil.getTxnsAssociatedWithGroup(7481L)));
        // Group membership also shows up in the reverse map, from transaction id to the list of
        // its group monitor ids.
        assertEquals(Set.of("7470101", "7470104"), APMInsightDBUtil.getAllTxnIdVsGroupIds(APP).keySet());
        assertEquals(List.of(7481L), APMInsightDBUtil.getAllTxnIdVsGroupIds(APP).get("7470101"));

        APMInsightDBUtil.deleteTxnsFromTxnGroup(List.of(7470104L), APP, 7481);
        assertEquals(List.of("7470101"), APMInsightDBUtil.getTxnsAssociatedWithGroup(7481L));
        // This drops group 7481 from APP's transaction-to-groups map, which leaves the map empty
        // because 7481 was the only group.
        APMInsightDBUtil.removeGroupIdsFromTxnIdVsGroupIdsCache(Map.of(APP, Set.of(7481L)));
        assertEquals(Map.of(), APMInsightDBUtil.getAllTxnIdVsGroupIds(APP));

        APMInsightDBUtil.updateGroupName(APP, 7470105, "all carts");
        // The rename changes the group's transaction row, and the regex changes its
        // key-transaction row; the regex is read back on the default adapter, not the raw-data one
        // that sql() uses.
        APMInsightDBUtil.updateTxnGroupRegexPattern(APP, 7481, "/c.*t");
        assertEquals("all carts", APMInsightDBUtil.getTxnInfoById(7470105, APP).getTransactionName());
        assertEquals("/c.*t", SQLQueryAPI.getFirstValue("SELECT groupregex FROM apm_keytransaction WHERE resourceid = 7481", SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));

        // One call on delete removes the group's members, the group transaction and its
        // key-transaction info.
        APMInsightDBUtil.updateTxnGroupKeyValueOnDelete("7481", "7470105");
        assertEquals(List.of(), APMInsightDBUtil.getTxnsAssociatedWithGroup(7481L));
        assertNull(APMInsightDBUtil.getTxnInfoById(7470105, APP));
        assertNull(APMInsightDBUtil.getKeyTxnInfo(7481L, -1L));
    }

    @Test
    void exceptionsAndDatabaseOperations() throws Exception {
        // 7470202 belongs to APP2, so the per-application and all-application results can be told
        // apart.
        sql("INSERT INTO apm_exception (id, applicationid, name) VALUES (7470201, 7470, 'NullPointerException'), (7470202, 7475, 'IOException')");
        sql("INSERT INTO apm_dboperation (id, applicationid, operation, tablename) VALUES (7470301, 7470, 'SELECT', 'orders')");

        assertEquals(7470201L, APMInsightDBUtil.getExceptionIdByName("NullPointerException", APP));
        assertEquals("NullPointerException", APMInsightDBUtil.getExceptionInfoById(7470201, APP).getExceptionName());
        assertEquals("7470201", APMInsightCacheAPI.getMapValue("EXCEPTION_INFO_MAP_NAME_VS_ID_7470", "NullPointerException"));
        // The second argument is the cache-key prefix, and the application id is appended to it
        // after an underscore.
        assertEquals(Map.of("NullPointerException", "7470201"), APMInsightDBUtil.getAllExceptionsByApp(APP, "EXCEPTION_INFO_MAP_NAME_VS_ID"));
        // The result is keyed by each application's full cache key, prefix plus _ plus id, and
        // each value is that application's name-to-id map.
        Map all = APMInsightDBUtil.getAllExceptionsForAllApp(new ArrayList<>(List.of(APP, APP2)), "EXCEPTION_INFO_MAP_NAME_VS_ID");
        assertEquals(Map.of("EXCEPTION_INFO_MAP_NAME_VS_ID_7470", Map.of("NullPointerException", "7470201"),
                "EXCEPTION_INFO_MAP_NAME_VS_ID_7475", Map.of("IOException", "7470202")), all);

        assertEquals(7470301L, APMInsightDBUtil.getOperationIdByName("SELECT", "orders", APP));
        // Database operations are named operation/table, so SELECT on orders becomes
        // SELECT/orders.
        assertEquals(Map.of("SELECT/orders", "7470301"), APMInsightDBUtil.getAllDBOperationsByApp(APP, "DBOPERATION_INFO_MAP_NAME_VS_ID"));
        assertEquals("orders", APMInsightDBUtil.getOperationInfo(7470301, APP).getTableName());
        // Removing the id-to-object map first makes getDBOpnInfoById read the row again, and the
        // next check shows the map is written back.
        APMInsightCacheAPI.removeFromCache("DBOPERATION_INFO_MAP_ID_VS_OBJECT_7470");
        assertEquals("SELECT", APMInsightDBUtil.getDBOpnInfoById(7470301, APP).getOperationName());
        assertEquals(Set.of("7470301"), APMInsightCacheAPI.getMap("DBOPERATION_INFO_MAP_ID_VS_OBJECT_7470").keySet());
    }

    @Test
    void componentsOfAnApplicationAndTheDefaultOnes() throws Exception {
        // The host is stored encrypted for APP, so the look-up by name and getHost use the
        // encrypted form, while getResourceDetails gives back the plain db-host.
        String dbHost = InsightUtilApi.getEncryptedValue(APP, "db-host");
        // 7470403 has applicationid 0 yet is listed with APP's own components; 7470404 and 7470405
        // give APP2 two MYSQL nodes.
        sql("INSERT INTO apm_component (id, applicationid, name, host, port, isext, mappedinstanceid) VALUES (7470401, 7470, 'MYSQL', ?, 3306, 0, -1),"
                + " (7470402, 7470, 'HTTP', 'api-host', 80, 1, 7471), (7470403, 0, 'REDIS', 'cache-host', 6379, 0, -1),"
                + " (7470404, 7475, 'MYSQL', 'a', 3306, 0, -1), (7470405, 7475, 'MYSQL', 'b', 3306, 0, -1)", dbHost);

        assertEquals(7470401L, APMInsightDBUtil.getComponentIdByName("MYSQL", dbHost, 3306L, APP));
        assertEquals(Set.of("7470401", "7470402", "7470403"), APMInsightDBUtil.getAllComponentsInfoByApp(APP, "APPLICATION_COMP_LIST_ID_VS_OBJECT").keySet());
        assertEquals(dbHost, APMInsightDBUtil.getComponentInfoById(7470401, APP).getHost());
        ComponentInfo http = APMInsightDBUtil.getComponentInfoByType(APP, "HTTP");
        // 7470402 is stored with isext 1 and mappedinstanceid 7471.
        assertTrue(http.isExtComponent());
        assertEquals(INS, http.getMappedInstanceId());
        assertEquals("REDIS", APMInsightDBUtil.getComponentNameById(APP, 7470403L));
        // The ids come back as a string; here it holds APP's single MYSQL component.
        assertEquals("7470401", APMInsightDBUtil.getComponentIdsForType(APP, "MYSQL"));

        Map details = APMInsightDBUtil.getResourceDetails(APP, ResourceType.COMPONENT);
        // Index 1 of each details array holds the host in plain form.
        assertEquals("db-host", ((Object[]) details.get(7470401L))[1]);
        // The applicationid-0 REDIS row is absent from these lists, and sorted() makes the
        // comparison independent of query order.
        assertEquals(Map.of(APP, List.of("HTTP", "MYSQL"), APP2, List.of("MYSQL")), sorted(APMInsightDBUtil.getUniqueComponentsForApplicationIds(List.of(APP, APP2))));
        // APP2's two MYSQL rows count as two nodes.
        assertEquals(2L, ((Map) APMInsightDBUtil.getUniqueComponentsAndNodeCountForApplicationIds(List.of(APP2)).get(APP2)).get("MYSQL"));
        // With false, APP yields only its MYSQL component: neither the external HTTP one nor the
        // applicationid-0 REDIS one.
        assertEquals(Set.of(7470401L), APMInsightDBUtil.getAllComponentsForApplicationIds(List.of(APP), false).keySet());
        assertEquals(Set.of("APPLICATION_COMP_LIST_ID_VS_OBJECT_7470", "APPLICATION_COMP_LIST_ID_VS_OBJECT_7475"),
                APMInsightDBUtil.getAllComponentsInfoforAllApp(new ArrayList<>(List.of(APP, APP2)), "APPLICATION_COMP_LIST_ID_VS_OBJECT").keySet());
    }

    /**
     * Copies each list into a new map in sorted order, so list order from the query does not
     * affect equality.
     */
    private static Map sorted(Map<Object, List<String>> grouped) {
        Map result = new HashMap();
        grouped.forEach((key, value) -> result.put(key, value.stream().sorted().toList()));
        return result;
    }

    @Test
    void appParametersTheirViewsAndKeyParameters() throws Exception {
        sql("INSERT INTO apm_appparam (id, applicationid, name) VALUES (7470501, 7470, 'cart.size')");
        sql("INSERT INTO apm_appparam_view (id, applicationid, name) VALUES (7470601, 7470, 'Cart view')");
        // 7482 is the key monitor of parameter 7470501.
        sql("INSERT INTO apm_keyappparam (resourceid, appparamid, applicationid) VALUES (7482, 7470501, 7470)");

        assertEquals(7470501, APMInsightDBUtil.getAppParameterIdByName("cart.size", APP));
        assertEquals("cart.size", APMInsightDBUtil.getAppParameterInfoById(7470501, APP).getAppParameterName());
        assertEquals(Map.of("cart.size", "7470501"), APMInsightCacheAPI.getMap("APP_PARAMETER_INFO_MAP_NAME_VS_ID_7470"));
        assertEquals(Set.of("7470501"), APMInsightDBUtil.getAllAppParametersByApp(APP, "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT").keySet());
        // APP2 has no parameters, so it gets no entry.
        assertEquals(Set.of(APP), APMInsightDBUtil.getAllAppParamInfoByApp(List.of(APP, APP2)).keySet());

        assertEquals(7470601, APMInsightDBUtil.getAppParameterViewIdByName("Cart view", APP));
        assertEquals("Cart view", APMInsightDBUtil.getAppParameterViewInfoById(7470601, APP).getViewName());
        assertEquals(Map.of("Cart view", "7470601"), APMInsightDBUtil.getAllAppParameterViewsByApp(APP, "APP_PARAMETER_VIEW_INFO_MAP_NAME_VS_ID"));
        // getViewInfo returns an array whose index 1 is the view name.
        assertEquals("Cart view", APMInsightDBUtil.getViewInfo(7470601)[1]);

        assertEquals(List.of(7470501L), APMInsightDBUtil.getKeyAppParamIds(APP));
        assertEquals(List.of(7482L), APMInsightDBUtil.getKeyAppParams(List.of(APP, APP2)));
        assertEquals(APP, APMInsightDBUtil.getAppIdForKeyParamId(7482L));
        // Without the corp.user property the map is empty; it is filled only while the property is
        // true.
        assertEquals(Map.of(), APMInsightDBUtil.getAllKeyAppParamIdsMap(APP), "only for corp users");
        System.setProperty("corp.user", "true");
        try {
            assertEquals(Map.of("7470501", "7482"), APMInsightDBUtil.getAllKeyAppParamIdsMap(APP));
            assertEquals(Map.of("7470501", "7482"), APMInsightCacheAPI.getMap("APPPARAMID_VS_KEYPARAMID_7470"));
        } finally {
            // Cleared in finally so the property cannot leak into other tests.
            System.clearProperty("corp.user");
        }
    }

    @Test
    void aCacheHitIsServedWithoutTheDatabase() throws Exception {
        // Instance 7479 and application 7478 have no database rows, so every answer below can only
        // come from these preloaded entries.
        APMInsightCacheAPI.addToCache("INSID_VS_APPID_7479", "7478");
        // Application info is cached as its JSON string.
        APMInsightCacheAPI.addToCache("APPLICATION_INFO_OBJECT_7478", new ApplicationInfo(7478, "cached-app", List.of()).toJSONString());
        APMInsightCacheAPI.addToCache("TRANSACTION_INFO_MAP_NAME_VS_ID_7478", Map.of("/cached", "1"));
        APMInsightCacheAPI.addToCache("EXCEPTION_INFO_MAP_NAME_VS_ID_7478", Map.of("CachedException", "2"));

        assertEquals(7478L, APMInsightDBUtil.getAppIdForInsId(7479));
        assertEquals("cached-app", APMInsightDBUtil.getApplicationInfo(7478).getApplicationName());
        assertEquals(Map.of("/cached", "1"), APMInsightDBUtil.getAllTransactionsByApp(7478L, TransactionType.HTTP, true));
        assertEquals(Map.of("CachedException", "2"), APMInsightDBUtil.getAllExceptionsByApp(7478L, "EXCEPTION_INFO_MAP_NAME_VS_ID"));
    }

    @Test
    void aMissOrNonPositiveEntryQueriesAndRefillsTheCache() throws Exception {
        transactions();
        sql("INSERT INTO apm_instance (id, applicationid, name, host, port, instancetype, agentversion) VALUES (7471, 7470, 'shop-1', 'h1', 80, 'PYTHON', 1.0)");
        // A cached 0 is treated as absent: the look-up goes to the database and overwrites it with
        // 7470.
        APMInsightCacheAPI.addToCache("INSID_VS_APPID_7471", "0");
        assertEquals(APP, APMInsightDBUtil.getAppIdForInsId(INS));
        assertEquals("7470", APMInsightCacheAPI.getSimpleValue("INSID_VS_APPID_7471"));

        // An empty hash is an absent key in the cache, so nothing cached reads as the empty map.
        APMInsightCacheAPI.addToCache("TRANSACTION_INFO_MAP_NAME_VS_ID_7470", new HashMap<>());
        // The three HTTP transactions are read and the name map is refilled.
        assertEquals(3, APMInsightDBUtil.getAllTransactionsByApp(APP, TransactionType.HTTP, true).size());
        assertEquals("7470101", APMInsightCacheAPI.getMapValue("TRANSACTION_INFO_MAP_NAME_VS_ID_7470", "/checkout"));
        assertEquals("/checkout", APMInsightDBUtil.getTransactionInfo(7470101, APP, TransactionType.HTTP).getTransactionName());
        // One getTransactionInfo call fills the id-to-object map with all of APP's HTTP
        // transactions, not only the one asked for.
        assertEquals(Set.of("7470101", "7470103", "7470104"), APMInsightCacheAPI.getMap("TRANSACTION_INFO_MAP_ID_VS_OBJECT_7470").keySet());
    }

    @Test
    void componentsOfTheApplicationsInstancesAreReadFromEveryPartitionInTheWindow() throws Exception {
        sql("INSERT INTO apm_application (id, userid, name, serverless) VALUES (?, 1, 'shop', 0), (?, 1, 'other', 0)", APP, APP2);
        sql("INSERT INTO apm_instance (id, applicationid, name, host, port, instancetype, agentversion)"
                + " VALUES (?, ?, 'shop-1', 'h1', 80, 'JAVA', 1.0), (?, ?, 'other-1', 'h2', 80, 'JAVA', 1.0)", INS, APP, 7476, APP2);
        // These rows are keyed by instance rather than application, so clean() does not cover them
        // and they are cleared here.
        sql("DELETE FROM apm_componentdetails_data WHERE instanceid IN (?, ?)", INS, 7476);
        // Worked case: INS has rows at 1000 (component 30) and 9000 (component 32), and APP2's
        // instance 7476 has a row at 2000 (component 31). The window 500 to 5000 drops 32, and
        // asking for APP drops 31, which leaves 30.
        sql("INSERT INTO apm_componentdetails_data (transactionid, instanceid, collectiontime, componentid) VALUES (1, ?, 1000, 30), (1, ?, 2000, 31), (1, ?, 9000, 32)",
                INS, 7476, INS);
        // The Long pair bounds collectiontime, and the map lists, per application, the partition
        // tables to read.
        APMDataTableType table = APMDataTableType.COMPONENTDETAILS_DATA;
        // The one table listed twice reads as two partitions: each row comes once per partition.
        assertEquals(Map.of(INS, List.of(30L, 30L)),
                APMInsightDBUtil.getInstanceVsComponentsList(new Long[]{500L, 5000L}, Map.of(APP, List.of(table.getTableName(), table.getTableName())), table, APP));
    }

    @Test
    void instancesFunctionsAndAppLogicsOfAnApplicationAndTheirUsage() throws Exception {
        // 7477 gives APP a second instance, so its instance usage is 2.
        sql("INSERT INTO apm_instance (id, applicationid, name, host, port, instancetype, agentversion)"
                + " VALUES (?, ?, 'shop-1', 'h1', 80, 'JAVA', 1.0), (?, ?, 'shop-2', 'h2', 80, 'JAVA', 1.0)", INS, APP, 7477, APP);
        sql("INSERT INTO apm_serverless_function (id, applicationid, name, subtype) VALUES (?, ?, 'fn', 'HTTP')", 7473, SLS);
        sql("INSERT INTO apm_serverless_application (id, applicationid, name) VALUES (?, ?, 'logic')", 7474, SLS);

        assertEquals(Set.of(INS, 7477L), APMInsightDBUtil.getResourceDetails(APP, ResourceType.INSTANCE).keySet());
        assertEquals(Set.of(7473L), APMInsightDBUtil.getResourceDetails(SLS, ResourceType.FUNCTION).keySet());
        assertEquals(Set.of(7474L), APMInsightDBUtil.getResourceDetails(SLS, ResourceType.APPLOGIC).keySet());
        Map usage = APMInsightDBUtil.getResourceUsage(new Object[]{APP, SLS}, ResourceType.INSTANCE);
        // For INSTANCE, index 0 of APP's usage array is its instance count, 2.
        assertEquals(List.of(APP, 2L), List.of(usage.keySet().iterator().next(), ((Object[]) usage.get(APP))[0]));
        // Only SLS has function and app-logic rows, so only it appears for those types.
        assertEquals(Set.of(SLS), APMInsightDBUtil.getResourceUsage(new Object[]{APP, SLS}, ResourceType.FUNCTION).keySet());
        assertEquals(Set.of(SLS), APMInsightDBUtil.getResourceUsage(new Object[]{APP, SLS}, ResourceType.APPLOGIC).keySet());
    }
}
