/*
 * Shared constants; the time unit enum stores each unit's length in milliseconds as a long.
 */
package com.calvodex.apminsight.common;

/**
 * Constants shared across the APM modules.
 */
public interface APMInsightConstants {

    /**
     * Time units; getValue gives the length of one unit in milliseconds.
     */
    enum ApmTimeUnit {
        Minute(60L * 1000),
        /**
         * Works out to 604,800,000 ms, which is 10,080 times the Minute value of 60,000.
         */
        Week(7L * 24 * 60 * 60 * 1000);

        private final long value;

        ApmTimeUnit(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}
