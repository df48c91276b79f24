/*
 * Groups metrics under one shared tags object and turns a list of such groups into a JSON array
 * string. getFinalPayloadStringFromList calls getAsJSON on each Payload, which calls
 * Metric.getAsJSON in turn. The result nests tags and metrics per payload, with each metric
 * holding its datavalues.
 */
package com.calvodex.logs.server.dao.datalake.singlenumeric;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Payload {
        private JSONObject tags;
        private List<Metric> metrics;

    public Payload(JSONObject tags) {
        this.tags = tags;
        this.metrics = new ArrayList<>();
    }

    public void addMetric(Metric metric) {
        this.metrics.add(metric);
    }

    public void setMetrics(List<Metric> metrics) {
        this.metrics = metrics;
    }

    /**
     * Keeps the order of the input list; an empty list gives "[]".
     */
    public static String getFinalPayloadStringFromList(List<Payload> payload) {
        JSONArray finalPayload = new JSONArray();
        for (Payload eachPayload : payload) {
            finalPayload.add(eachPayload.getAsJSON());
        }
        return finalPayload.toJSONString();
    }

    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        // The tags object is put in as is, so later changes to it still show up until
        // serialisation.
        json.put("tags", this.tags);
        JSONArray metrics = new JSONArray();
        for (Metric metric : this.metrics) {
            metrics.add(metric.getAsJSON());
        }
        json.put("metrics", metrics);
        return json;
    }
}
