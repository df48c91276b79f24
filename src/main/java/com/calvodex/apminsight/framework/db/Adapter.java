/*
 * Wraps a JDBC URL and credentials and opens connections through DriverManager. The adapter owns
 * one TransactionHandler built on itself. getConnection prefers the handler's transaction
 * connection, and releaseConnection leaves that connection open while it closes any other.
 */
package com.calvodex.apminsight.framework.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * One JDBC database. A task gets a connection of its own, or the thread's transaction connection
 * when the thread is inside a transaction of this adapter.
 */
public class Adapter {

    private final String jdbcUrl;
    private final String user;
    private final String password;
    private final TransactionHandler txnHandler = new TransactionHandler(this);

    public Adapter(String jdbcUrl, String user, String password) {
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
    }

    /**
     * Null: updates may run in or out of a transaction.
     */
    public TransactionOption getTransactionOption() {
        return null;
    }

    public TransactionHandler getTransactionHandler() {
        return txnHandler;
    }

    public Connection getConnection() throws SQLException {
        Connection txnConn = txnHandler.getTxnConnection();
        // Outside a transaction each call opens a fresh connection, which the caller must hand
        // back to releaseConnection.
        return txnConn != null ? txnConn : newConnection();
    }

    /**
     * Closes the connection unless it is the thread's transaction connection.
     */
    public void releaseConnection(Connection conn) throws SQLException {
        // This is an identity check: only the exact transaction connection object stays open, and
        // null is ignored.
        if (conn != null && conn != txnHandler.getTxnConnection()) {
            conn.close();
        }
    }

    Connection newConnection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl, user, password);
    }
}
