/*
 * Gives each thread its own transaction per adapter. The outermost invoke on a thread opens a
 * connection and parks it in a ThreadLocal for the nested work. That outermost call owns the
 * commit, rollback and close.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.framework.common.Task;

import java.sql.Connection;

/**
 * The transaction of one adapter, bound to the current thread by its connection.
 */
public class TransactionHandler {

    private final Adapter adapter;
    private final ThreadLocal<Connection> txnConnection = new ThreadLocal<>();

    TransactionHandler(Adapter adapter) {
        this.adapter = adapter;
    }

    public boolean txnExists() {
        return txnConnection.get() != null;
    }

    Connection getTxnConnection() {
        return txnConnection.get();
    }

    /**
     * Runs the task in the thread's transaction, after checking opt against it. When no transaction
     * exists one is begun, and committed when the task returns or rolled back when it throws.
     */
    public Object invoke(Task task, Object callBackData, TransactionOption opt) throws Exception {
        SQLQueryAPI.checkTxnOptAndThrowExp(opt, txnExists());
        // A nested call joins the open transaction and leaves commit or rollback to the outermost
        // call.
        if (txnExists()) {
            return task.execute(callBackData);
        }
        Connection conn = adapter.newConnection();
        try {
            conn.setAutoCommit(false);
            // Auto-commit is switched off before the connection is published, so nothing the task
            // runs through getTxnConnection commits on its own.
            txnConnection.set(conn);
            Object result = task.execute(callBackData);
            conn.commit();
            return result;
        } catch (Exception e) {
            conn.rollback();
            throw e;
        } finally {
            // Cleared before close, so this thread never keeps a closed connection as its
            // transaction.
            txnConnection.remove();
            conn.close();
        }
    }
}
