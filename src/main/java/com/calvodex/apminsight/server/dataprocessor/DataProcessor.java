/*
 * Declares one operation per kind of collected agent data: metrics, traces, JVM data, thread
 * profiles, OpenTelemetry traces, thread dumps, memory leaks and dependencies. Each operation
 * receives the processor or inserter object that handles that kind.
 */
package com.calvodex.apminsight.server.dataprocessor;

public interface DataProcessor {

    void processData(MetricDataProcessor metricDataProcessor);

    void processTrace(TransactionTraceProcessor processor);

    void insertData(MetricDataInserter inserter);

    void insertJvmData(JvmMetricDataInserter inserter);

    void processProfilerData(ThreadProfileProcessor profileProcessor);

    void processOpentelemtryTrace(OpentelemetryTraceProcessor otelTraceProcessor);

    void processThreadDumpFileData(ThreadDumpFileProcessor threadDumpFileProcessor);

    void processMemoryLeakData(MemoryLeakDataProcessor memoryLeakDataProcessor);

    void processDependenciesData(DependenciesDataProcessor depDataProcessor);
}
