/*
 * Holds one data point of a metric: a timestamp and a value, with an optional count, percentiles
 * p0 to p100 and tags. Metric.getAsJSON calls getAsJSON on each point. Timestamp, value and count
 * are always written, and the other fields only when set.
 */
package com.calvodex.logs.server.dao.datalake.singlenumeric;

import org.json.simple.JSONObject;

public class Value {
    private Long timeStamp;
    private Long count;
    private Double value;
    private Double p0;
    private Double p50;
    private Double p95;
    private Double p99;
    private Double p100;
    private JSONObject tags;

    /**
     * Only timestamp and value are set here; count, percentiles and tags stay null until their
     * setters run.
     */
    public Value(Long timeStamp, Double value) {
        this.timeStamp = timeStamp;
        this.value = value;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public void setP0(Double p0) {
        this.p0 = p0;
    }

    public void setP50(Double p50) {
        this.p50 = p50;
    }

    public void setP95(Double p95) {
        this.p95 = p95;
    }

    public void setP99(Double p99) {
        this.p99 = p99;
    }

    public void setP100(Double p100) {
        this.p100 = p100;
    }

    public void setTags(JSONObject tags) {
        this.tags = tags;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public Long getCount() {
        return count;
    }

    public Double getValue() {
        return value;
    }

    public Double getP0() {
        return p0;
    }

    public Double getP50() {
        return p50;
    }

    public Double getP95() {
        return p95;
    }

    public Double getP99() {
        return p99;
    }

    public Double getP100() {
        return p100;
    }

    public JSONObject getTags() {
        return tags;
    }

public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        // The timestamp is written under the key _zl_timestamp, not under its field name.
        json.put("_zl_timestamp", timeStamp);
        // Written even when null.
        json.put("value", value);
        // A null count is written as 1, so a point whose count was never set counts once.
        json.put("count", count != null ? count : 1);
        // Each percentile key is added only when set, so a point with none carries just timestamp,
        // value and count.
        if (this.p0 != null) json.put("p0", this.p0);
        if (this.p50 != null) json.put("p50", this.p50);
        if (this.p95 != null) json.put("p95", this.p95);
        if (this.p99 != null) json.put("p99", this.p99);
        if (this.p100 != null) json.put("p100", this.p100);
        if(getTags() != null) json.put("tags",getTags());
        return json;
    }
}
