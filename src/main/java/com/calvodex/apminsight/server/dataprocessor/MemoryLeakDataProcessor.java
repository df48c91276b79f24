package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;

/**
 * Memory-leak data of an agent. Only the name is in this tree: the program that embeds
 * this core supplies the processing, and the DataProcessor runs it like the other processors.
 */
public abstract class MemoryLeakDataProcessor extends ThreadLocalsPropagator implements Runnable {
}
