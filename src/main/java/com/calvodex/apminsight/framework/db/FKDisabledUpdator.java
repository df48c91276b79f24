package com.calvodex.apminsight.framework.db;

/**
 * Runs one update with foreign key checks switched off for its connection, and returns the update count.
 */
public class FKDisabledUpdator extends QueryTask {

    private final String updateSql;

    public FKDisabledUpdator(Adapter adapter, String sqlQuery) {
        super(adapter, sqlQuery, -1);
        this.updateSql = sqlQuery;
    }

    public Object executeTask() throws Exception {
        executeStmt("SET FOREIGN_KEY_CHECKS=0");
        try {
            return executeUpdate(updateSql);
        } finally {
            executeStmt("SET FOREIGN_KEY_CHECKS=1");
        }
    }
}
