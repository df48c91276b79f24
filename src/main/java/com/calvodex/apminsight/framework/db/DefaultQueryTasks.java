/*
 * QueryTask subclasses that each override executeTask to run the task SQL in one way: through a
 * result set handler, after a count, paged with LIMIT and OFFSET, into a table model, or through a
 * session variable. They build on the base class's taskSql, executeQuery, prepareStatement and
 * executeStmt.
 */
package com.calvodex.apminsight.framework.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

/**
 * The query tasks behind SQLQueryAPI's read helpers.
 */
public class DefaultQueryTasks {

    private DefaultQueryTasks() {
    }

    /**
     * Runs the query and returns what the handler makes of its result set.
     */
    public static class ResultSetHandlerTask extends QueryTask {
        protected final SQLQueryAPI.ResultSetHandler handler;
        protected final Object callBackData;

        public ResultSetHandlerTask(Adapter adapter, String sqlQuery, SQLQueryAPI.ResultSetHandler handler, Object callBackData) {
            super(adapter, sqlQuery, null);
            this.handler = handler;
            this.callBackData = callBackData;
        }

        public Object executeTask() throws Exception {
            // The handler gets the callback data as its second argument, and whatever it returns
            // becomes the task's result.
            return handler.handleResult(executeQuery(taskSql), callBackData);
        }
    }

    /**
     * Gives the handler the query's total row count first, then its result set.
     */
    public static class CountQueryTask extends ResultSetHandlerTask {

        public CountQueryTask(Adapter adapter, String sqlQuery, SQLQueryAPI.CountResultSetHandler handler, Object callBackData) {
            super(adapter, sqlQuery, handler, callBackData);
        }

        public Object executeTask() throws Exception {
            // The query is wrapped as a derived table; stripEnd first removes trailing spaces and
            // semicolons, which would break the parentheses. For example, "SELECT * FROM t;" is
            // counted through SELECT COUNT(*) FROM (SELECT * FROM t) apm_counted.
            ResultSet countRs = executeQuery("SELECT COUNT(*) FROM (" + stripEnd(taskSql) + ") apm_counted");
            // COUNT(*) without GROUP BY always returns exactly one row, so the result of next is
            // not checked.
            countRs.next();
            ((SQLQueryAPI.CountResultSetHandler) handler).setTotalRecordsCount(countRs.getLong(1), callBackData);
            // The count reaches the handler before the rows, and then the original unstripped SQL
            // runs.
            return super.executeTask();
        }
    }

    /**
     * Runs the query for one page: limit rows from row page*limit on.
     */
    public static class LimitQueryTask extends ResultSetHandlerTask {
        private final int limit;
        private final int page;

        public LimitQueryTask(Adapter adapter, String sqlQuery, SQLQueryAPI.ResultSetHandler handler, Object callBackData, int limit, int page) {
            super(adapter, sqlQuery, handler, callBackData);
            this.limit = limit;
            this.page = page;
        }

        public Object executeTask() throws Exception {
            // The trailing semicolon is removed so that the LIMIT clause joins the statement
            // itself.
            PreparedStatement ps = prepareStatement(stripEnd(taskSql) + " LIMIT ? OFFSET ?");
            ps.setInt(1, limit);
            // page is zero-based: page 2 with limit 50 gives offset 100, which is rows 101 to 150.
            ps.setInt(2, page * limit);
            return handler.handleResult(ps.executeQuery(), callBackData);
        }
    }

    /**
     * Fills the model with the query's column labels and rows, and its total count with the single
     * value of countSql when one is given.
     */
    public static class TDSTask extends QueryTask {
        private final String countSql;
        private final TableDatasetModel tdm;

        public TDSTask(Adapter adapter, String sqlQuery, String countSql, TableDatasetModel tdm) {
            super(adapter, sqlQuery, null);
            this.countSql = countSql;
            this.tdm = tdm;
        }

        public Object executeTask() throws Exception {
            ResultSet rs = executeQuery(taskSql);
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                tdm.getColumnNames().add(md.getColumnLabel(i));
            }
            // -1 keeps each row array as wide as the result, matching the labels just added.
            tdm.getRows().addAll((List<Object[]>) new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false).handleResult(rs, null));
            if (countSql != null) {
                ResultSet countRs = executeQuery(countSql);
                // An empty count result leaves the model's total as it was.
                if (countRs.next()) {
                    tdm.setTotalCount(countRs.getLong(1));
                }
            }
            return tdm;
        }
    }

    /**
     * Sets the session variable @varName to initialVal, runs the query (which may assign the
     * variable) and returns the variable's value, or defaultVal when it ends up null.
     */
    public static class ResultAsVariableTask extends QueryTask {
        private final String varName;
        private final Object initialVal;
        private final Object defaultVal;

        public ResultAsVariableTask(String sqlQuery, String varName, Object initialVal, Object defaultVal, Adapter adapter) {
            super(adapter, sqlQuery, null);
            this.varName = varName;
            this.initialVal = initialVal;
            this.defaultVal = defaultVal;
        }

        public Object executeTask() throws Exception {
            // varName is joined into the SQL text because a variable name cannot be a bind
            // parameter; only the initial value is bound.
            PreparedStatement ps = prepareStatement("SET @" + varName + " = ?");
            ps.setObject(1, initialVal);
            ps.execute();
            executeStmt(taskSql);
            ResultSet rs = executeQuery("SELECT @" + varName);
            // Both a missing row and a null variable fall back to defaultVal.
            Object value = rs.next() ? rs.getObject(1) : null;
            return value != null ? value : defaultVal;
        }
    }

    private static String stripEnd(String sql) {
        // Removes a run of whitespace and semicolons at the end only, e.g. "SELECT 1 ;\n" becomes
        // "SELECT 1".
        return sql.replaceAll("[\\s;]+$", "");
    }
}
