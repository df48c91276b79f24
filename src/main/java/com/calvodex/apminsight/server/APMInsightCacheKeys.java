package com.calvodex.apminsight.server;

/**
 * Marker for the classes that work with the APM cache keys.
 */
public interface APMInsightCacheKeys {
}
