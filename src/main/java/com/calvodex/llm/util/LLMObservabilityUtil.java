/*
 * Declares the LLM observability operations: top band, dashboard and events data, each built as
 * JSON from an LLMRequestParams, plus a get and set pair for pricing data held as a JSONArray.
 */
package com.calvodex.llm.util;

import com.calvodex.llm.dto.LLMRequestParams;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public interface LLMObservabilityUtil {
    JSONObject getLLMTopBandData(LLMRequestParams llmRequestParams);
    JSONObject getLLMDashboardData(LLMRequestParams llmRequestParams);
    JSONObject getLLMEventsData(LLMRequestParams llmRequestParams);
    JSONArray getPricingData();
    void setPricingData(JSONArray pricingData);
}
