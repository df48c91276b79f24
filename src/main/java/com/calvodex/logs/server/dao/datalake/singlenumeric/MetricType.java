/*
 * Lists the metric kinds and their lowercase wire names, which Metric writes as its type field.
 */
package com.calvodex.logs.server.dao.datalake.singlenumeric;

public enum MetricType {
    GAUGE("gauge"),
    RATE("rate"),
    COUNT("count"),
    HISTOGRAM("histogram");

    private final String name;

    MetricType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Compares the trimmed input with each wire name, ignoring case, so " Gauge " returns GAUGE;
     * null or an unmatched name throws IllegalArgumentException.
     */
    public static MetricType fromName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("MetricType name cannot be null");
        }
        
        for (MetricType metricType : MetricType.values()) {
            if (metricType.name.equalsIgnoreCase(name.trim())) {
                return metricType;
            }
        }
        
        throw new IllegalArgumentException("Unknown MetricType: " + name);
    }
}
