/*
 * The transaction states that invoke checks against the thread's current transaction before it
 * runs a task.
 */
package com.calvodex.apminsight.framework.db;

public enum TransactionOption {
    TXN_SHOULD_EXIST, TXN_SHOULD_NOT_EXIST, EXISTING_OR_CREATE_TXN
}
