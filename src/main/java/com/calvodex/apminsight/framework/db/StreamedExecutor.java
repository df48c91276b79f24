package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;

/**
 * Runs a query with a forward-only result set that is fetched in batches while the handler reads it.
 */
public class StreamedExecutor extends QueryTask {

    private final String streamSql;
    private final SQLQueryAPI.ResultSetHandler handler;
    private final Object callBackData;

    public StreamedExecutor(Adapter adapter, String sqlQuery, SQLQueryAPI.ResultSetHandler handler, Object callBackData) {
        super(adapter, sqlQuery, null);
        this.streamSql = sqlQuery;
        this.handler = handler;
        this.callBackData = callBackData;
    }

    public Object executeTask() throws Exception {
        newStatement();
        st.setFetchSize(500);
        return handler.handleResult(st.executeQuery(streamSql), callBackData);
    }
}
