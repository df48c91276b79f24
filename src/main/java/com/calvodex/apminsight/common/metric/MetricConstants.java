package com.calvodex.apminsight.common.metric;

/**
 * Metric constants shared by the data processors that implement it.
 */
public interface MetricConstants {
}
