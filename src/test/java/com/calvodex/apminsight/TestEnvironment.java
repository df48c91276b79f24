/*
 * Gives integration tests one shared running program plus helpers: sql runs a raw statement
 * through any adapter and returns plain rows, and logged captures what the program logs during a
 * block. loadAccount relies on the query environment that start sets up, while sql needs only an
 * adapter.
 */
package com.calvodex.apminsight;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Starts the program once per JVM the way its start does, from conf/apminsight.properties
 * (system properties of the same name win), with the example account of stubs/account.sql.
 */
public class TestEnvironment {

    private static Properties settings;

    public static synchronized Properties init() throws Exception {
        // settings is assigned only after start and loadAccount both succeed, so a failed first
        // call leaves it null and the next call runs the whole start again.
        if (settings == null) {
            Properties props = APMInsightServer.loadSettings("conf/apminsight.properties");
            APMInsightServer.start(props);
            loadAccount();
            settings = props;
        }
        return settings;
    }

    /**
     * Its statements are INSERT IGNORE, so loading it again changes nothing.
     */
    public static void loadAccount() throws Exception {
        // Splits at a semicolon that ends a line or the file, with optional whitespace before the
        // break; a semicolon inside a line stays in its statement. For "a;\nb;" the parts are "a"
        // and "b".
        for (String statement : Files.readString(Paths.get("stubs/account.sql")).split(";\\s*(\\r?\\n|$)")) {
            if (!statement.isBlank()) {
                SQLQueryAPI.executeUpdate(statement, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            }
        }
    }

    /**
     * Runs the statement on the adapter with the values bound in order; the rows it returns, each
     * as its column values (none for an update).
     */
    public static List<Object[]> sql(Adapter adapter, String statement, Object... values) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        Connection conn = adapter.getConnection();
        // The connection is released in finally even when prepare or execute throws; the statement
        // itself closes through try-with-resources.
        try (PreparedStatement ps = conn.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            // execute returns true only when the first result is a result set, so updates fall
            // through and yield an empty list.
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        Object[] row = new Object[rs.getMetaData().getColumnCount()];
                        for (int c = 0; c < row.length; c++) {
                            row[c] = rs.getObject(c + 1);
                        }
                        rows.add(row);
                    }
                }
            }
        } finally {
            adapter.releaseConnection(conn);
        }
        return rows;
    }

    public interface Work {
        void run() throws Exception;
    }

    /**
     * The records APMInsightLogger's logger takes while the work runs.
     */
    public static List<LogRecord> logged(Work work) throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The handler's own level is ALL by default, but records below the logger's level never
        // reach it.
        APMInsightLogger.getLogger().addHandler(handler);
        try {
            work.run();
        } finally {
            // Removed even when the work throws; the exception then propagates and the captured
            // records are dropped.
            APMInsightLogger.getLogger().removeHandler(handler);
        }
        return logged;
    }
}
