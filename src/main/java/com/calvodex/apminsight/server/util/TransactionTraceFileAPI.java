/*
 * Persists transaction traces in two steps: every trace body is written to its own file first,
 * then one batched INSERT records where each file sits and how large it is. The caller's meta maps
 * are changed in place, so they carry blockid and tracesize after the call.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.framework.db.Adapter;
import com.calvodex.apminsight.framework.db.QueryTask;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;
import com.calvodex.apminsight.server.schema.RawTableSchema;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The trace file store: each trace JSON in its own file under TRACE_HOME, by date and file name.
 */
public class TransactionTraceFileAPI {

    /**
     * Writes each trace to TRACE_HOME/filePath and puts into its meta map "blockid" (the filePath,
     * which locates the file under TRACE_HOME) and "tracesize" (bytes), then inserts all the
     * TRACE_INFO meta rows in one statement, each row's parameters text bound as a statement
     * parameter. The filePath keys come with doubled backslashes, so the stored blockid has single
     * ones.
     */
    public static void writeTracesDataIntoFiles(long instanceId, Map<String, Map<String, String>> dateWiseTraces, Map<String, Map<String, String>> metaDataValues) throws Exception {
        // The full insert template starts the statement; its ".valuesonly" variant supplies the
        // VALUES part of every later row.
        String queryName = APMDataTableType.TRACE_INFO.getInsertQueryName();
        StringBuilder insert = new StringBuilder();
        List<Object> parameters = new ArrayList<>();
        for (Map<String, String> traces : dateWiseTraces.values()) {
            for (Map.Entry<String, String> trace : traces.entrySet()) {
                // Size is counted in UTF-8 bytes, not characters: a trace of "é" has length 1 but
                // records tracesize 2.
                byte[] content = trace.getValue().getBytes(StandardCharsets.UTF_8);
                Path file = Paths.get(APMInsightConstants.TRACE_HOME, trace.getKey());
                // Creates the date directories on first use and leaves existing ones as they are.
                Files.createDirectories(file.getParent());
                // Default options create the file or truncate an existing one, so a repeated key
                // overwrites the earlier trace.
                Files.write(file, content);
                // Every trace key needs a meta map, otherwise put throws NullPointerException
                // after the file has already been written.
                Map<String, String> meta = metaDataValues.get(trace.getKey());
                meta.put(APM_APPLOG_KEYS.blockid.name(), trace.getKey());
                meta.put(APM_APPLOG_KEYS.tracesize.name(), String.valueOf(content.length));
                insert.append(insert.length() == 0 ? SQLQueryAPI.getSQLString(queryName, meta) : ", " + SQLQueryAPI.getSQLString(queryName + ".valuesonly", meta));
                // One bound value per row, in row order, so each row template must hold exactly
                // one placeholder for position i+1 to line up.
                parameters.add(meta.get(RawTableSchema.Column.parameters.name()));
            }
        }
        // With no traces at all, no statement is built or sent.
        if (insert.length() > 0) {
            Adapter adapter = SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter();
            new QueryTask(adapter, insert.toString(), -1) {
                public Object executeTask() throws Exception {
                    SQLQueryAPI.checkTxnOptAndThrowExp(adapter.getTransactionOption(), adapter);
                    PreparedStatement ps = prepareStatement(taskSql);
                    for (int i = 0; i < parameters.size(); i++) {
                        ps.setObject(i + 1, parameters.get(i));
                    }
                    return ps.executeUpdate();
                }
            }.executeBasedOnOpt();
        }
    }
}
