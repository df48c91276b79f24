package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;

/**
 * OpenTelemetry trace data. Only the name is in this tree: the program that embeds
 * this core supplies the processing, and the DataProcessor runs it like the other processors.
 */
public abstract class OpentelemetryTraceProcessor extends ThreadLocalsPropagator implements Runnable {
}
