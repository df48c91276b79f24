/*
 * Immutable holder of one batch's end time, set once in the constructor and returned unchanged by
 * the getter.
 */
package com.calvodex.apminsight.collector.operation;

/**
 * The context of one batch of agent data: its collection (end) time in milliseconds.
 */
public class OperationContext {
    private final long endTime;

    public OperationContext(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
