/*
 * Plain mutable holder for the widget name and chart type of an LLM request, filled through
 * setters with no checks.
 */
package com.calvodex.llm.dto;

/**
 * The widget an LLM request asks data for: its name and chart type.
 */
public class LLMWidgetConfig {

    private String name;
    private String chartType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }
}
