/*
 * Each test flips collector and range settings through set, and restore puts every touched
 * property back after the test, so no setting leaks into the next one.
 * booleansBecomeNumbersOnlyUnderApmOnMssql also swaps the global query environment and restores it
 * in finally.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.TestEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The collector-dependent parts of SQLQueryAPI. The platform stand-in reads its settings at call
 * time, so system properties switch the collector and the SAS range.
 */
class SQLQueryAPICollectorTest {

    /**
     * JUnit creates a new instance for each test, so this map starts empty every time.
     */
    private final Map<String, String> saved = new HashMap<>();

    @BeforeAll
    static void setUp() throws Exception {
        TestEnvironment.init();
        SQLQueryAPI.loadSQLFiles(new String[]{"platformtest/sas-test.sql"});
    }

    private void set(String key, String value) {
        // Only the first set of a key saves its value, so a later set in the same test cannot
        // overwrite the original.
        if (!saved.containsKey(key)) {
            saved.put(key, System.getProperty(key));
        }
        System.setProperty(key, value);
    }

    @AfterEach
    void restore() {
        saved.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }

    @Test
    void sasRangeIsAddedOnlyUnderTheCloudCollector() throws Exception {
        set("collector.name", "APM");
        // Under APM the loaded statement comes back unchanged, trailing semicolon included, and
        // the column name is not checked at all.
        assertEquals("SELECT id FROM apm_application ORDER BY id;", SQLQueryAPI.getSQLStringWithSasRange("sastest.all", new Object[0], "bad name"));

        set("collector.name", "SITE24X7");
        set("sas.range.from", "100");
        set("sas.range.to", "199");
        // The range becomes a WHERE clause placed before ORDER BY, and the semicolon is gone.
        assertEquals("SELECT id FROM apm_application WHERE id >= 100 AND id <= 199 ORDER BY id",
                SQLQueryAPI.getSQLStringWithSasRange("sastest.all", new Object[0], "id"));
        // An existing condition is wrapped in parentheses and joined with AND after the range.
        assertEquals("SELECT id FROM apm_application WHERE id >= 100 AND id <= 199 AND (userid = 1 OR serverless = 1)",
                SQLQueryAPI.getSQLStringWithSasRange("sastest.by.user", new Object[]{1}, "id"));
        Exception badColumn = assertThrows(Exception.class, () -> SQLQueryAPI.getSQLStringWithSasRange("sastest.all", new Object[0], "id; drop"));
        assertTrue(badColumn.getMessage().startsWith("INVALID_SAS_COL_NAME"));

        set("sas.range.to", "");
        // An empty upper bound counts as no range, which fails with INVALID_SAS_RANGE instead of
        // querying without limits.
        Exception noRange = assertThrows(Exception.class, () -> SQLQueryAPI.getSQLStringWithSasRange("sastest.all", new Object[0], "id"));
        assertTrue(noRange.getMessage().startsWith("INVALID_SAS_RANGE"));
    }

    @Test
    void booleansBecomeNumbersOnlyUnderApmOnMssql() {
        QueryEnvironment env = SQLQueryAPI.getQueryEnvironment();
        set("collector.name", "APM");
        assertEquals(true, SQLQueryAPI.handleBooleanValue(true));
        // Same adapters, only the database type switched; finally restores the original
        // environment for later tests.
        SQLQueryAPI.initialize(new QueryEnvironment(QueryEnvironment.DBType.MSSQL, env.getDefaultAdapter(), env.getRawDataDBAdapter()));
        try {
            assertEquals(1, SQLQueryAPI.handleBooleanValue(true));
            assertEquals(0, SQLQueryAPI.handleBooleanValue(false));
            assertEquals("true", SQLQueryAPI.handleBooleanValue("true"));
            set("collector.name", "SITE24X7");
            // The collector is read at call time, so switching it inside the MSSQL environment
            // turns the conversion off again.
            assertEquals(true, SQLQueryAPI.handleBooleanValue(true));
        } finally {
            SQLQueryAPI.initialize(env);
        }
    }

    @Test
    void ignoreGoesAfterTheFirstWord() {
        // Leading and trailing whitespace is trimmed, and IGNORE goes right after the first word.
        assertEquals("INSERT IGNORE INTO t VALUES (1)", SQLQueryAPI.addIgnoreModifierToQuery("  INSERT INTO t VALUES (1) "));
        assertNull(SQLQueryAPI.addIgnoreModifierToQuery(""));
        assertNull(SQLQueryAPI.addIgnoreModifierToQuery(null));
    }
}
