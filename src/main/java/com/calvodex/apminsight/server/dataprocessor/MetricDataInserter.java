/*
 * Runs as a task that sends one INSERT to the raw-data database. The public constructors fix which
 * of two paths run() takes: a ready query text is executed as given, while a data-table row is
 * first turned into text through the table type's insert template. All state is final and set at
 * construction, so one instance holds exactly one insert.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;

import java.util.Map;
import java.util.logging.Level;

/**
 * One insert into the raw-data database: a finished INSERT text, or one row of a data table,
 * filled into the table's insert template the way MetricDataProcessor fills the first row of a
 * batch (a Map row as it is, an Object[] row after its current partition table).
 */
public class MetricDataInserter implements Runnable {

    /**
     * When set, dtType and row are null and run() uses this text unchanged.
     */
    private final String insertQuery;
    private final DataTableType dtType;
    private final long applicationId;
    private final Object row;

    public MetricDataInserter(DataTableType dtType, long applicationId, Object[] metricData) {
        this(null, dtType, applicationId, metricData);
    }

    public MetricDataInserter(DataTableType dtType, long applicationId, Map data) {
        this(null, dtType, applicationId, data);
    }

    public MetricDataInserter(String insertQuery) {
        this(insertQuery, null, 0, null);
    }

    private MetricDataInserter(String insertQuery, DataTableType dtType, long applicationId, Object row) {
        this.insertQuery = insertQuery;
        this.dtType = dtType;
        this.applicationId = applicationId;
        this.row = row;
    }

    @Override
    public void run() {
        try {
            String query = insertQuery;
            // A Map row fills the template by its entries, with no partition table added.
            if (query == null && row instanceof Map) {
                query = SQLQueryAPI.getSQLString(dtType.getInsertQueryName(), (Map) row);
            } else if (query == null) {
                Object[] values = (Object[]) row;
                // One extra slot at the front: a row {a, b} becomes {table, a, b}, the template's
                // first value being the partition table.
                Object[] data = new Object[values.length + 1];
                // Looked up when the task runs, not when it is created.
                data[0] = DefaultPartitionHandler.getCurrentPartitionTable(dtType, DataType.RAW, applicationId);
                System.arraycopy(values, 0, data, 1, values.length);
                query = SQLQueryAPI.getSQLString(dtType.getInsertQueryName(), data);
            }
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the thread running this task goes on; the
            // template name is added only when a row was given.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while inserting metric data" + (dtType != null ? " of " + dtType.getInsertQueryName() : ""), e);
        }
    }
}
