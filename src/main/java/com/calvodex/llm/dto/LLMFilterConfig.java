/*
 * Wraps each filter object of an LLM request; fromJson turns the request's filter array into a
 * list of these wrappers.
 */
package com.calvodex.llm.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One filter of an LLM request, kept as the JSON object the request gave.
 */
public class LLMFilterConfig {

    private JSONObject filter;

    public LLMFilterConfig(JSONObject filter) {
        // Keeps the given object itself, so later changes to it show through getFilter.
        this.filter = filter;
    }

    public JSONObject getFilter() {
        return filter;
    }

    /**
     * One config per element, in order. A null array (no "filters" in the request) gives an empty
     * list.
     */
    public static List<LLMFilterConfig> fromJson(JSONArray filters) {
        List<LLMFilterConfig> filterConfigs = new ArrayList<>();
        if (filters != null) {
            for (Object eachFilter : filters) {
                // An element that is not a JSONObject throws ClassCastException; a null element
                // yields a config whose filter is null.
                filterConfigs.add(new LLMFilterConfig((JSONObject) eachFilter));
            }
        }
        return filterConfigs;
    }
}
