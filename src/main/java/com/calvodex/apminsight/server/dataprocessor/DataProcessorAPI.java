/*
 * Static entry point that hands collected metrics, traces, thread profiles, thread dumps,
 * memory-leak data and dependency reports to a single DataProcessor set by init. Every public
 * method first checks that the processor has been set; if not, it logs a warning and the input is
 * dropped rather than queued, so init must run before any data arrives. The insertData and
 * insertJvmData methods wrap their arguments in inserter objects before handing them on, while the
 * process methods pass the caller's processor object straight through.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;

import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class DataProcessorAPI {


    /**
     * Shared by all callers and null until init runs; every delegating method reads it at call
     * time, so a later init call redirects all subsequent calls.
     */
    private static DataProcessor dataProcessor;


    /**
     * Passing null puts the API back into the uninitialized state, where every call only logs a
     * warning.
     */
    public static void init(DataProcessor dProcessor) {
        dataProcessor = dProcessor;
    }


    /**
     * The three insertData overloads differ only in how the data arrives (positional values, a
     * Map, or a ready-made query string), and each becomes one MetricDataInserter.
     */
    public static void insertData(DataTableType dtType, long applicationId, Object[] metricData) {
        if (checkForInit()) {
            dataProcessor.insertData(new MetricDataInserter(dtType, applicationId, metricData));
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to process data (or) trace");
        }
    }

    public static void insertData(DataTableType dtType, long applicationId, Map data) {
        if (checkForInit()) {
            dataProcessor.insertData(new MetricDataInserter(dtType, applicationId, data));
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to process data (or) trace");
        }
    }

    /**
     * The query string is handed on unchanged; no table type or application id is involved on this
     * path.
     */
    public static void insertData(String insertQuery){
        if (checkForInit()) {
            dataProcessor.insertData(new MetricDataInserter(insertQuery));
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to insert data using query");
        }
    }

    /**
     * All seven JVM inputs, including the user id, are bundled into one JvmMetricDataInserter, so
     * the processor receives them as a single unit.
     */
    public static void insertJvmData(Object[] jvmRawData, Object[] jvmMetaData, JSONObject garbageCollectorInfo,
                                     JSONObject memoryPoolInfo, JSONObject deadlockThreadsInfo, Object[] idAndTimeInfo,long userId) {
        if (checkForInit()) {
            dataProcessor.insertJvmData(new JvmMetricDataInserter(jvmRawData, jvmMetaData, garbageCollectorInfo, memoryPoolInfo, deadlockThreadsInfo, idAndTimeInfo,userId));
        }
        else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to process data (or) trace");

        }
    }


    /**
     * From here on, the caller's own processor object is delegated directly, without wrapping.
     */
    public static void processData(MetricDataProcessor metricDataProcessor) {
        if (checkForInit()) {
            dataProcessor.processData(metricDataProcessor);
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to process data (or) trace");
        }
    }


    public static void processTrace(TransactionTraceProcessor traceProcessor) {
        if (checkForInit()) {
            dataProcessor.processTrace(traceProcessor);
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to process data (or) trace");
        }
    }

    public static void processProfilerData(ThreadProfileProcessor profileProcessor) {
        if (checkForInit()) {
            dataProcessor.processProfilerData(profileProcessor);
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to process thread profile info");
        }
    }

    public static void processThreadDumpFileData(ThreadDumpFileProcessor threadDumpProcessor){
        if (checkForInit()) {
            dataProcessor.processThreadDumpFileData(threadDumpProcessor);
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to process thread profile info");
        }
    }

    public static void processMemoryLeakData(MemoryLeakDataProcessor memLeakProcessor) {

        if (checkForInit()) {
            dataProcessor.processMemoryLeakData(memLeakProcessor);
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING,"Data Processor is not initialized. Unable to process memory leak data");
        }
    }

    /**
     * The readiness test used by every public method, which is only a null check on the shared
     * field.
     */
    private static Boolean checkForInit() {
        return dataProcessor != null;
    }

    /**
     * Same guard-and-delegate pattern, with its own warning text so the log shows which kind of
     * data was dropped.
     */
    public static void processOpentelemtryTrace(OpentelemetryTraceProcessor ttraceProcessor) {
        if (checkForInit()) {
            dataProcessor.processOpentelemtryTrace(ttraceProcessor);
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to process opentelemetry data");
        }
    }

    public static void processDependenciesData(DependenciesDataProcessor dependenciesDataProcessor) {
        if (checkForInit()) {
            dataProcessor.processDependenciesData(dependenciesDataProcessor);
        } else {
            APMInsightLogger.getLogger().log(Level.WARNING, "dataProcessor is not initialized, Unable to process dependencies");
        }
    }


}
