/*
 * A result-set task that runs its SQL once and passes the open result set straight to the handler,
 * returning whatever the handler returns.
 */
package com.calvodex.apminsight.framework.db;

/**
 * Runs a query with a forward-only result set that is fetched in batches while the handler reads it.
 */
public class StreamedExecutor extends DefaultQueryTasks.ResultSetHandlerTask {

    public StreamedExecutor(Adapter adapter, String sqlQuery, SQLQueryAPI.ResultSetHandler handler, Object callBackData) {
        super(adapter, sqlQuery, handler, callBackData);
    }

    public Object executeTask() throws Exception {
        newStatement();
        // 500 rows per fetch is a hint to the JDBC driver, and it is set before the query runs.
        st.setFetchSize(500);
        return handler.handleResult(st.executeQuery(taskSql), callBackData);
    }
}
