package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;

/**
 * A thread-dump file of an agent. Only the name is in this tree: the program that embeds
 * this core supplies the processing, and the DataProcessor runs it like the other processors.
 */
public abstract class ThreadDumpFileProcessor extends ThreadLocalsPropagator implements Runnable {
}
