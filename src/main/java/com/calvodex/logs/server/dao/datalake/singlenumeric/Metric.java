/*
 * Represents one named metric with its unit, type and time-series values, rendered in the JSON
 * shape Payload nests under its metrics key. Values are added one at a time or swapped in as a
 * whole list; getAsJSON then turns each Value into an entry of the datavalues array.
 */
package com.calvodex.logs.server.dao.datalake.singlenumeric;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Metric {
    private String name;
    private String description;
    private Units unit;
    private MetricType metricType;
    private List<Value> dataValues;

    public Metric(String name, String description, Units unit, MetricType metricType) {
        this.name = name;
        this.description = description;
        this.unit = unit;
        this.metricType = metricType;
        this.dataValues = new ArrayList<>();
    }

    public void addDataValue(Value value) {
        this.dataValues.add(value);
    }

    /**
     * Replaces the current list instead of appending to it, so values added earlier are dropped
     * and later addDataValue calls add to the caller's list.
     */
    public void addDataValues(List<Value> values) {
        this.dataValues = values;
    }

    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("description", description);
        // unit and metricType must be non-null here, since their names are read directly.
        json.put("unit", unit.getUnitName());
        json.put("type",metricType.getName());
        JSONArray datavalues = new JSONArray();
        for (Value eachValue : dataValues) {
            datavalues.add(eachValue.getAsJSON());
        }
        json.put("datavalues", datavalues);
        return json;
    }
}
