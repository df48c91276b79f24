/*
 * Starts the server both before and after all tests, and checks two things about DataProcessorAPI.
 * Calls made without a processor only log warnings. Inserts sent through an installed
 * DataProcessorImpl reach their tables in each input form. Rows are found again by a
 * collectiontime taken from the current clock.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.TestEnvironment;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightServer;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataProcessorAPITest {

    @BeforeAll
    @AfterAll
    static void start() {
        // The start installs its own processor again for the tests that follow.
        assertEquals(0, APMInsightServer.run(new String[]{"conf/apminsight.properties"}));
    }

    @Test
    void callsBeforeInitAreLoggedAndDroppedAfterItTheInsertsRun() throws Exception {
        long time = System.currentTimeMillis();
        // The named insert is filled with the table name and the values; the current time becomes
        // the collectiontime that identifies this test's rows.
        String insert = SQLQueryAPI.getSQLString("insert.ins.db.time.data", new Object[]{"apm_ins_db_time_data", 2001, 1001, 7, time, 1, 2, 3, 4, 5});
        // init(null) leaves no processor installed; the three calls produce exactly two WARNING
        // records and nothing else, and the insert is not stored.
        List<LogRecord> logged = TestEnvironment.logged(() -> {
            DataProcessorAPI.init(null);
            DataProcessorAPI.insertData(insert);
            DataProcessorAPI.processData(null);
        });
        assertEquals(List.of(Level.WARNING, Level.WARNING), logged.stream().map(LogRecord::getLevel).toList());

        DataProcessorImpl processor = new DataProcessorImpl(1);
        DataProcessorAPI.init(processor);
        DataProcessorAPI.insertData(insert);
        // Three input forms are used: filled SQL text, a table type with a positional row, and a
        // table type with the map built by constructMap.
        DataProcessorAPI.insertData(APMDataTableType.DBO_TIME_DATA, 1001, new Object[]{8, 2001, 0, time, 10, 20, 30, 40, 50});
        DataProcessorAPI.insertData(APMDataTableType.ERRORS_RAW, 1001, APMDataTableType.ERRORS_RAW.constructMap(DataType.RAW, 1001, new Object[]{9, 0, 2001, time, 4}, null));
        // The rows are read only after waitForCompletion returns, so the checks see every queued
        // insert.
        processor.waitForCompletion();
        assertEquals(List.of("2001,1001,7," + time + ",1,2,3,4,5"), MetricDataProcessorTest.rows("SELECT * FROM apm_ins_db_time_data WHERE collectiontime = ?", time));
        assertEquals(List.of("8,2001,0," + time + ",10,20,30,40,50"), MetricDataProcessorTest.rows("SELECT * FROM apm_dbo_time_data WHERE collectiontime = ?", time));
        // The errors row gains a trailing 0 column that the input did not supply.
        assertEquals(List.of("9,0,2001," + time + ",4,0"), MetricDataProcessorTest.rows("SELECT * FROM apm_errors_raw WHERE collectiontime = ?", time));
    }
}
