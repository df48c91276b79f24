/*
 * Runs every processor and inserter on a fixed thread pool while counting submitted but unfinished
 * work, so a caller can block in waitForCompletion until the count reaches zero. submit raises the
 * count before handing the task over, and the task lowers it in a finally block. Success,
 * exceptions and errors therefore all count as done.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * The DataProcessor of the start: a fixed pool of worker threads. Every item handed in runs on a
 * worker, a processor with its creator's thread locals restored; a failure is logged and the pool
 * goes on. The pool stays up, so waitForCompletion can be called after each batch of payloads.
 */
public class DataProcessorImpl implements DataProcessor {

    private final ExecutorService pool;
    /**
     * Guarded by this object's monitor: raised in submit, lowered in finished and read in
     * waitForCompletion.
     */
    private int pending;

    public DataProcessorImpl(int threads) {
        pool = Executors.newFixedThreadPool(threads);
    }

    private void submit(Runnable work) {
        // Raised before execute, so a waiter never sees zero while this task is still queued;
        // raising it afterwards could let waitForCompletion return early.
        synchronized (this) {
            pending++;
        }
        pool.execute(() -> {
            // Only work that is a ThreadLocalsPropagator gets thread locals restored; a plain
            // Runnable just runs.
            ThreadLocalsPropagator propagator = work instanceof ThreadLocalsPropagator ? (ThreadLocalsPropagator) work : null;
            try {
                if (propagator != null) {
                    propagator.setThreadLocals();
                }
                work.run();
            } catch (Throwable e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while running " + work.getClass().getSimpleName(), e);
            } finally {
                if (propagator != null) {
                    // Cleared because pool threads are reused, and values left behind would be
                    // seen by the next task on this thread.
                    propagator.clearThreadLocals();
                }
                finished();
            }
        });
    }

    private synchronized void finished() {
        // Only the drop to zero wakes waiters: with three pending, the first two completions
        // notify no one.
        if (--pending == 0) {
            notifyAll();
        }
    }

    /**
     * Returns once every item handed in so far, and every item those hand in while running, has
     * run (or the waiting thread is interrupted).
     */
    public synchronized void waitForCompletion() {
        try {
            // Loops instead of waiting once, so a spurious wakeup, or a count raised again by
            // nested work, sends the thread back to waiting.
            while (pending > 0) {
                wait();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the method then returns while work may
            // still be pending.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void processData(MetricDataProcessor metricDataProcessor) {
        // Every entry point below goes through submit, so all kinds of work share one pool and one
        // count.
        submit(metricDataProcessor);
    }

    @Override
    public void processTrace(TransactionTraceProcessor processor) {
        submit(processor);
    }

    @Override
    public void insertData(MetricDataInserter inserter) {
        submit(inserter);
    }

    @Override
    public void insertJvmData(JvmMetricDataInserter inserter) {
        submit(inserter);
    }

    @Override
    public void processProfilerData(ThreadProfileProcessor profileProcessor) {
        submit(profileProcessor);
    }

    @Override
    public void processOpentelemtryTrace(OpentelemetryTraceProcessor otelTraceProcessor) {
        submit(otelTraceProcessor);
    }

    @Override
    public void processThreadDumpFileData(ThreadDumpFileProcessor threadDumpFileProcessor) {
        submit(threadDumpFileProcessor);
    }

    @Override
    public void processMemoryLeakData(MemoryLeakDataProcessor memoryLeakDataProcessor) {
        submit(memoryLeakDataProcessor);
    }

    @Override
    public void processDependenciesData(DependenciesDataProcessor depDataProcessor) {
        submit(depDataProcessor);
    }
}
