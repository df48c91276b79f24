/*
 * Runs as a pool task that writes one JVM metrics row through the named insert query on the
 * raw-data adapter. Each payload part is serialised to JSON text and escaped for SQL before it is
 * bound.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import java.util.Arrays;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The JVM metrics of one instance for one minute, stored as the agent sent them (raw and meta as
 * JSON lists; gc, mp and dt as JSON objects) in apm_jvm_data with the instance, application and
 * time of idAndTimeInfo and the user.
 */
public class JvmMetricDataInserter implements Runnable {

    private final Object[] jvmRawData;
    private final Object[] jvmMetaData;
    private final JSONObject garbageCollectorInfo;
    private final JSONObject memoryPoolInfo;
    private final JSONObject deadlockThreadsInfo;
    /**
     * Only its first three entries are used, in order, as query arguments; entry 0 also names the
     * instance in the failure log.
     */
    private final Object[] idAndTimeInfo;
    private final long userId;

    public JvmMetricDataInserter(Object[] jvmRawData, Object[] jvmMetaData, JSONObject garbageCollectorInfo, JSONObject memoryPoolInfo,
                                 JSONObject deadlockThreadsInfo, Object[] idAndTimeInfo, long userId) {
        this.jvmRawData = jvmRawData;
        this.jvmMetaData = jvmMetaData;
        this.garbageCollectorInfo = garbageCollectorInfo;
        this.memoryPoolInfo = memoryPoolInfo;
        this.deadlockThreadsInfo = deadlockThreadsInfo;
        this.idAndTimeInfo = idAndTimeInfo;
        this.userId = userId;
    }

    private static String json(Object value) {
        // The JSON text is built first and escaped afterwards, so the escaping covers every quote
        // the serialiser wrote. A null value serialises as the text null.
        return EscapeUtil.escSplCharsAsSQL(JSONValue.toJSONString(value));
    }

    @Override
    public void run() {
        try {
            // The arrays are wrapped as lists so they serialise as JSON lists in array order.
            SQLQueryAPI.executeUpdate("insert.jvm.data", new Object[]{idAndTimeInfo[0], idAndTimeInfo[1], idAndTimeInfo[2], userId,
                    json(Arrays.asList(jvmRawData)), json(Arrays.asList(jvmMetaData)), json(garbageCollectorInfo), json(memoryPoolInfo), json(deadlockThreadsInfo)},
                    SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            // A failed insert is logged and this minute's data is dropped; nothing here retries
            // it.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while inserting jvm data of instance " + idAndTimeInfo[0], e);
        }
    }
}
