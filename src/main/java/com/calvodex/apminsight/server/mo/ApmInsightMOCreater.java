/*
 * Each public method escapes the name for SQL and uses that escaped form both to look up and to
 * insert, so a later lookup finds the same row; a lookup result of -1 means no row yet. All
 * methods are static synchronized and so share one class-wide lock: a create of any kind waits for
 * any other in progress. The shared insert helper returns the database-generated id of the new
 * row.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.logging.Level;

/**
 * Get-or-create of the monitored resources ("MO": managed objects) of an application. Each call
 * looks the resource up by name in the raw-data database, inserts it when it is not there, and
 * reads it back by id through APMInsightDBUtil, which puts it into the application's cache maps
 * (name to id and id to JSON) whose length MetricDataProcessor counts against the limits. The
 * calls are serialised, so two workers never create the same resource twice.
 */
public class ApmInsightMOCreater {

    /**
     * Runs the named insert and returns the id of the new row; a failure is logged and rethrown
     * unchecked.
     */
    private static long insert(String queryName, Object... values) {
        try {
            // The named statement is filled with values in the given order, which must match its
            // placeholders.
            return SQLQueryAPI.executeUpdateReturnAutoIncValue(SQLQueryAPI.getSQLString(queryName, values), SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while creating a resource with " + queryName, e);
            // The unchecked exception leaves the calling synchronized method at once, releasing
            // the lock with no id returned or cached.
            throw new RuntimeException(e);
        }
    }

    /**
     * txnType is a TransactionType name; the flag is not used here.
     */
    public static synchronized Long checkAndCreateTransaction(long appId, String txnName, String txnType, boolean flag) {
        String name = EscapeUtil.escSplCharsAsSQL(txnName);
        Long transactionId = APMInsightDBUtil.getTransactionIdByName(name, appId, txnType);
        // -1 from the lookup means no row yet.
        if (transactionId == -1) {
            transactionId = insert("insert.transaction", appId, name, txnType);
        }
        // The return value is not used; the call is made for its caching of the row, on both the
        // found and the new path.
        APMInsightDBUtil.getTxnInfoById(transactionId, appId);
        return transactionId;
    }

    /**
     * The transaction, instance and time the exception was reported with are not kept.
     */
    public static synchronized Long checkAndCreateException(long appId, String exceptionName, String txnName, long instanceId, long time) {
        String name = EscapeUtil.escSplCharsAsSQL(exceptionName);
        Long exceptionId = APMInsightDBUtil.getExceptionIdByName(name, appId);
        if (exceptionId == -1) {
            exceptionId = insert("insert.exception", appId, name);
        }
        APMInsightDBUtil.getExceptionInfoById(exceptionId, appId);
        return exceptionId;
    }

    /**
     * The host is stored encrypted, as the component keys name it; an internal component's empty
     * host stays empty. The instance and time it was reported with are not kept.
     */
    public static synchronized ComponentInfo checkAndCreateComponent(long appId, String compName, Number isExt, String rawHost, Long port, long instanceId, long time) {
        String name = EscapeUtil.escSplCharsAsSQL(compName);
        // Encrypted before the lookup, so it compares with the stored encrypted host.
        String host = StringUtils.isEmptyString(rawHost) ? "" : InsightUtilApi.getEncryptedValue(appId, rawHost);
        ComponentInfo compInfo = APMInsightDBUtil.getComponentInfoByName(name, host, port, appId);
        // A found component keeps its stored external flag; isExt is written only on insert.
        long componentId = compInfo != null ? compInfo.getComponentId() : insert("insert.component", appId, name, host, port, isExt.intValue());
        // Unlike the other methods, the result is the loaded component, not just its id.
        return APMInsightDBUtil.getComponentInfoById(componentId, appId);
    }

    /**
     * name is "param - sum|average"; the type (1 sum, 2 average, 0 other) shows in it and is not
     * kept apart.
     */
    public static synchronized int checkAndCreateAppParameter(String name, int type, long appId) {
        String paramName = EscapeUtil.escSplCharsAsSQL(name);
        int paramId = APMInsightDBUtil.getAppParameterIdByName(paramName, appId);
        if (paramId == -1) {
            // The generated id is narrowed to int.
            paramId = (int) insert("insert.appparam", appId, paramName);
        }
        APMInsightDBUtil.getAppParameterInfoById(paramId, appId);
        return paramId;
    }

    public static synchronized Long checkAndCreateDBOperation(long appId, String operationName, String tableName) {
        String operation = EscapeUtil.escSplCharsAsSQL(operationName);
        String table = EscapeUtil.escSplCharsAsSQL(tableName);
        // Operation and table together identify a row, so one operation name on two tables gives
        // two ids.
        Long operationId = APMInsightDBUtil.getOperationIdByName(operation, table, appId);
        if (operationId == -1) {
            operationId = insert("insert.dboperation", appId, operation, table);
        }
        APMInsightDBUtil.getDBOpnInfoById(operationId, appId);
        return operationId;
    }
}
