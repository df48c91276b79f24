/*
 * Runs one update between two statements that turn foreign key checks off and then on again, so
 * rows can be written whatever rows they reference.
 */
package com.calvodex.apminsight.framework.db;

/**
 * Runs one update with foreign key checks switched off for its connection, and returns the update count.
 */
public class FKDisabledUpdator extends QueryTask {

    public FKDisabledUpdator(Adapter adapter, String sqlQuery) {
        super(adapter, sqlQuery, -1);
    }

    public Object executeTask() throws Exception {
        executeStmt("SET FOREIGN_KEY_CHECKS=0");
        try {
            return executeUpdate(taskSql);
        } finally {
            // This sits in finally, so the checks are turned back on even when the update throws.
            executeStmt("SET FOREIGN_KEY_CHECKS=1");
        }
    }
}
