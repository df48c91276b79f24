/*
 * Expands one named query template into a UNION ALL over several partition tables, giving each
 * copy its table name and the stored time window. lookUpInfo only names the target in the error
 * raised when there is no table.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;

/**
 * Builds one SQL text over several partition tables of a data table for a time window, from a
 * named template filled once per table.
 */
public class APMInsightQueryConstructor {

    private final String lookUpInfo;
    private final Long[] timeWindow;

    public APMInsightQueryConstructor(String lookUpInfo, Long[] timeWindow) {
        this.lookUpInfo = lookUpInfo;
        this.timeWindow = timeWindow;
    }

    /**
     * Each table's text is the template filled with params, the table name at tableIndex and the
     * time window's bounds, in order, in the other null slots; the texts are joined with UNION ALL.
     * E.g. tables {t1, t2} and params {null, 10, 20} give the template for {t1, 10, 20} UNION ALL
     * the template for {t2, 10, 20}. The last argument is not used here.
     */
    public String constructQuery(String queryName, String[] tableNames, Object[] params, int tableIndex, String[] unused) throws Exception {
        if (tableNames == null || tableNames.length == 0) {
            throw new Exception("No partition table to query for " + lookUpInfo);
        }
        StringBuilder query = new StringBuilder();
        for (String tableName : tableNames) {
            // A fresh copy per table, so the slots filled below do not carry over to the next
            // table.
            Object[] values = params.clone();
            values[tableIndex] = tableName;
            // Bounds restart for each table and fill null slots left to right; the table slot is
            // set first so it never takes a bound, and nulls beyond the window's length stay null,
            // e.g. three nulls and a two-value window leave the last one null.
            int bound = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null && bound < timeWindow.length) {
                    values[i] = timeWindow[bound++];
                }
            }
            if (query.length() > 0) {
                query.append("\nUNION ALL\n");
            }
            query.append(SQLQueryAPI.getSQLString(queryName, values));
        }
        return query.toString();
    }
}
