/*
 * Checks that DataProcessorImpl runs each ThreadProfileProcessor with the registered thread-local
 * values of the thread that built it. It also checks that waitForCompletion waits for work that a
 * running task hands in. A task that throws sits in the same batch, so the result also shows that
 * one task's exception stops neither the others nor the wait.
 */
package com.calvodex.apminsight.server.dataprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataProcessorImplTest {

    static final ThreadLocal<String> USER = new ThreadLocal<>();

    static {
        // Registered when the class loads, before any processor is built, so USER is among the
        // values carried to workers.
        ThreadLocalsPropagator.register(USER);
    }

    @Test
    void workRunsWithItsCreatorsThreadLocalsAndTheWaitCoversWorkHandedInByWork() {
        DataProcessorImpl processor = new DataProcessorImpl(2);
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Set before the two processors are built, which is when they take the value.
        USER.set("creator");
        ThreadProfileProcessor failing = new ThreadProfileProcessor() {
            public void run() {
                throw new IllegalStateException("failed on purpose");
            }
        };
        ThreadProfileProcessor first = new ThreadProfileProcessor() {
            public void run() {
                seen.add("first:" + USER.get());
                // Made on the worker, so it takes the value the worker was given.
                processor.processProfilerData(new ThreadProfileProcessor() {
                    public void run() {
                        try {
                            // The delay makes the nested work end well after its parent returns,
                            // so the assertion fails unless the wait also tracks work submitted
                            // from a worker.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        seen.add("nested:" + USER.get());
                    }
                });
            }
        };
        // Cleared before submission, so "creator" can only reach the workers through the values
        // captured at construction.
        USER.remove();
        processor.processProfilerData(failing);
        processor.processProfilerData(first);
        processor.waitForCompletion();
        assertEquals(List.of("first:creator", "nested:creator"), seen);
    }
}
