/*
 * Maps agent trace-detail keys to the TRACE_INFO meta columns they fill and turns each detail into
 * its column value, mostly as given, with ext_components summed. removeProcessedMetrics then
 * strips these keys so they are not stored twice.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.schema.RawTableSchema.Column;

import java.util.Map;

/**
 * Trace detail keys that feed a TRACE_INFO meta column. Each constant is named exactly as the agent
 * key, so valueOf(key) finds it.
 */
public enum MiMetrics {
    httpcode(Column.httpcode),
    cputime(Column.cputime),
    memalloc(Column.memalloc),
    /**
     * {"x":{"HTTP":3,"MYSQL":2}} gives 5, the external calls of the trace.
     */
    ext_components(Column.extcompcount) {
        @Override
        public Object processMetaData(Map txnDetails) {
            long count = 0;
            // Each top-level value that is itself a map of counts is summed; other values are
            // skipped, and the outer keys are ignored.
            for (Object calls : ((Map) txnDetails.get(name())).values()) {
                if (calls instanceof Map) {
                    for (Object value : ((Map) calls).values()) {
                        count += StringUtils.getAsLong(value);
                    }
                }
            }
            return count;
        }
    };

    private final Column metaColumn;

    MiMetrics(Column metaColumn) {
        this.metaColumn = metaColumn;
    }

    /**
     * The column's enum name, e.g. extcompcount for ext_components.
     */
    public String getMetaColumn() {
        return metaColumn.name();
    }

    /**
     * The value for the meta column: the agent's value as it is.
     */
    public Object processMetaData(Map txnDetails) {
        return txnDetails.get(name());
    }

    /**
     * Unlike valueOf, an unknown key gives false rather than an exception.
     */
    public static boolean contains(String key) {
        for (MiMetrics metric : values()) {
            if (metric.name().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every key of this enum, so only the other details are stored as text.
     */
    public static void removeProcessedMetrics(Map txnDetails) {
        // Keys the map lacks are ignored.
        for (MiMetrics metric : values()) {
            txnDetails.remove(metric.name());
        }
    }
}
