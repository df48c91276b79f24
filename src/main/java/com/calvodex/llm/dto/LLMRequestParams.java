/*
 * Holds the parameters of one LLM observability request and builds them from a JSON object.
 * fromJSON reads show_trends and filters, then the optional widget_config and event_table_config
 * objects, each filled into its own nested config object. timeWindow and timeslice are never read
 * from JSON here and can only be set through their setters. The result is what each method of
 * LLMObservabilityUtil takes as input.
 */
package com.calvodex.llm.dto;

import com.calvodex.apminsight.common.util.StringUtils;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class LLMRequestParams {

    private List<LLMFilterConfig> filterConfigs;
    private LLMWidgetConfig widgetConfig;
    private LLMEventTableConfig eventTableConfig;
    /**
     * The setter stores and the getter returns the same array reference, so a caller changing the
     * array changes this object's window too.
     */
    private long[] timeWindow;
    private String timeslice;
    /**
     * Boxed, so it can be null when built by hand; fromJSON always sets it, to false when the key
     * is absent.
     */
    private Boolean showTrends;

    public LLMEventTableConfig getEventTableConfig() {
        return eventTableConfig;
    }

    public void setEventTableConfig(LLMEventTableConfig eventTableConfig) {
        this.eventTableConfig = eventTableConfig;
    }

    public List<LLMFilterConfig> getFilterConfigs() {
        return filterConfigs;
    }

    public void setFilterConfigs(List<LLMFilterConfig> filterConfigs) {
        this.filterConfigs = filterConfigs;
    }

    public Boolean getShowTrends() {
        return showTrends;
    }

    public void setShowTrends(Boolean showTrends) {
        this.showTrends = showTrends;
    }

    public String getTimeslice() {
        return timeslice;
    }

    public void setTimeslice(String timeslice) {
        this.timeslice = timeslice;
    }

    public long[] getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(long[] timeWindow) {
        this.timeWindow = timeWindow;
    }

    public LLMWidgetConfig getWidgetConfig() {
        return widgetConfig;
    }

    public void setWidgetConfig(LLMWidgetConfig widgetConfig) {
        this.widgetConfig = widgetConfig;
    }



    public static LLMRequestParams fromJSON(JSONObject json) {
        LLMRequestParams params = new LLMRequestParams();
        // A missing show_trends key gives false; a present one goes through
        // StringUtils.getAsBoolean and is then cast to Boolean.
        params.setShowTrends(json.containsKey("show_trends") ? (Boolean) StringUtils.getAsBoolean(json.get("show_trends")) : false);
        // filters is cast to JSONArray, so a value of any other JSON type throws
        // ClassCastException before LLMFilterConfig.fromJson runs.
        params.setFilterConfigs(LLMFilterConfig.fromJson((JSONArray) json.get("filters")));

        if (json.get("widget_config") != null) {
            JSONObject widgetConfigJson = (JSONObject) json.get("widget_config");
            LLMWidgetConfig widgetConfig = new LLMWidgetConfig();
            // Once widget_config is present, both name and chart_type must be present too, because
            // toString is called on each value directly.
            widgetConfig.setName(widgetConfigJson.get("name").toString());
            widgetConfig.setChartType(widgetConfigJson.get("chart_type").toString());
            params.setWidgetConfig(widgetConfig);
        }

        if(json.get("event_table_config") != null){
            JSONObject eventTableConfigJson = (JSONObject) json.get("event_table_config");
            LLMEventTableConfig eventTableConfig = new LLMEventTableConfig();
            // size becomes the page size and page the current page, each converted through
            // StringUtils.getAsInteger.
            eventTableConfig.setPageSize(StringUtils.getAsInteger(eventTableConfigJson.get("size")));
            eventTableConfig.setCurrentPage(StringUtils.getAsInteger(eventTableConfigJson.get("page")));
            // query is optional; without it the search query stays unset.
            if (eventTableConfigJson.containsKey("query")) {
                eventTableConfig.setSearchQuery(eventTableConfigJson.get("query").toString());
            }
            params.setEventTableConfig(eventTableConfig);
        }

        return params;
    }
}
