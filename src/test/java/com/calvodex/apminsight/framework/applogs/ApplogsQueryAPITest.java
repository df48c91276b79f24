/*
 * Exercises ApplogsQueryAPI against a live local database: setup loads the framework test SQL,
 * creates apm_applogs if absent and inserts five records of one log type, and the single test
 * checks time-window filtering, ordering, limits and AVM ranges. Every row carries LOG_TYPE, so
 * cleanUp removes only these.
 */
package com.calvodex.apminsight.framework.applogs;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ApplogsQueryAPITest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/apminsight";
    static final String LOG_TYPE = "LT_fwtest";
    static final Adapter adapter = new Adapter(URL, "apminsight", "apminsight");

    @BeforeAll
    static void setUp() throws Exception {
        // The same adapter serves as default and raw-data adapter, so every query in this class
        // hits one database.
        SQLQueryAPI.initialize(new QueryEnvironment(QueryEnvironment.DBType.MYSQL, adapter, adapter));
        SQLQueryAPI.loadListedSQLFiles(new String[]{"fwtest/framework-test.list"});
        SQLQueryAPI.executeUpdate("CREATE TABLE IF NOT EXISTS apm_applogs (id BIGINT AUTO_INCREMENT PRIMARY KEY, logtype VARCHAR(100) NOT NULL, collectiontime BIGINT NOT NULL, record LONGTEXT NOT NULL)", adapter);
        // Clearing first keeps rows left by an earlier aborted run from doubling the expected
        // results.
        cleanUp();
        Object[][] rows = {
                {1000L, "{\"applicationid\":7,\"objectid\":5}"},
                {2000L, "{\"applicationid\":7,\"objectid\":7}"},
                {3000L, "{\"applicationid\":7,\"objectid\":9}"},
                {4000L, "{\"applicationid\":8,\"objectid\":5}"},
                {9000L, "{\"applicationid\":7,\"objectid\":7}"}};
        for (Object[] row : rows) {
            TestEnvironment.sql(adapter, "INSERT INTO apm_applogs (logtype, collectiontime, record) VALUES (?, ?, ?)", LOG_TYPE, row[0], row[1]);
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        TestEnvironment.sql(adapter, "DELETE FROM apm_applogs WHERE logtype = ?", LOG_TYPE);
    }

    private static List<Object> objectIds(JSONArray records) {
        List<Object> ids = new ArrayList<>();
        for (Object record : records) {
            ids.add(((JSONObject) record).get("objectid"));
        }
        return ids;
    }

    @Test
    void recordsInsideTheWindowAreFilteredOrderedAndLimited() throws Exception {
        String query = SQLQueryAPI.getSQLString("fwtest.logs.by.app", new Object[]{LOG_TYPE, 7, "(objectid=5 or objectid=7)"});
        // The window keeps collection times 1000 to 4000 and drops 9000; of those, application 7
        // with objectid 5 or 7 leaves 1000 (5) and 2000 (7).
        Long[] window = {500L, 5000L};

        // Newest first gives 2000 then 1000, so objectids 7, 5; ASC with limit 1 keeps only the
        // 1000 record.
        assertEquals(List.of(7L, 5L), objectIds(ApplogsQueryAPI.executeMemoryLeakQuery(LOG_TYPE, query, window, "DESC", 10)));
        assertEquals(List.of(5L), objectIds(ApplogsQueryAPI.executeMemoryLeakQuery(LOG_TYPE, query, window, "ASC", 1)));
        // Widening to 10000 admits the 9000 row, giving 7, 7, 5.
        assertEquals(List.of(7L, 7L, 5L), objectIds(ApplogsQueryAPI.executeMemoryLeakQuery(LOG_TYPE, query, new Long[]{500L, 10000L}, "DESC", 10)));
        assertTrue(ApplogsQueryAPI.executeMemoryLeakQuery("LT_fwtest_other", query, window, "DESC", 10).isEmpty());

        // With the same two matches, "2-2" yields only the older record, objectid 5.
        JSONObject avm = ApplogsQueryAPI.executeAVMQuery(query, window, "2-2");
        assertEquals(List.of(5L), objectIds((JSONArray) avm.get("values")));
        String otherType = SQLQueryAPI.getSQLString("fwtest.logs.by.app", new Object[]{"LT_fwtest_other", 7, "objectid=5"});
        assertTrue(((JSONArray) ApplogsQueryAPI.executeAVMQuery(otherType, window, "1-10").get("values")).isEmpty());
        // A query that is not valid SQL must surface as an exception, not as an empty result.
        assertThrows(Exception.class, () -> ApplogsQueryAPI.executeAVMQuery("objectid=5 and (", window, "1-10"));
    }
}
