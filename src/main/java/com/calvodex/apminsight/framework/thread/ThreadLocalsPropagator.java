/*
 * Registration is global and static, but each instance holds its own snapshot. Tasks built at
 * different times therefore carry different values, and only ThreadLocals registered before
 * construction travel.
 */
package com.calvodex.apminsight.framework.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A task built on one thread and run on another. The constructor captures the creating thread's
 * value of every registered ThreadLocal; the worker calls setThreadLocals() before run() and
 * clearThreadLocals() after it.
 */
public abstract class ThreadLocalsPropagator {

    private static final CopyOnWriteArrayList<ThreadLocal<?>> REGISTERED = new CopyOnWriteArrayList<>();

    private final Map<ThreadLocal<?>, Object> capturedValues = new HashMap<>();

    public static void register(ThreadLocal<?> threadLocal) {
        // addIfAbsent keeps one entry per ThreadLocal however often it is registered.
        REGISTERED.addIfAbsent(threadLocal);
    }

    public ThreadLocalsPropagator() {
        for (ThreadLocal<?> threadLocal : REGISTERED) {
            // A null value is captured too, and get() may compute the ThreadLocal's initial value
            // on the creating thread.
            capturedValues.put(threadLocal, threadLocal.get());
        }
    }

    public abstract void run();

    public void setThreadLocals() {
        for (Map.Entry<ThreadLocal<?>, Object> entry : capturedValues.entrySet()) {
            ((ThreadLocal<Object>) entry.getKey()).set(entry.getValue());
        }
    }

    public void clearThreadLocals() {
        // Removes only the captured ThreadLocals on the calling thread, without bringing back what
        // that thread held before.
        for (ThreadLocal<?> threadLocal : capturedValues.keySet()) {
            threadLocal.remove();
        }
    }
}
