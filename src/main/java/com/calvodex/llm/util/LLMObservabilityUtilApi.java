/*
 * Static facade over one LLMObservabilityUtil implementation held in a single static field shared
 * by all callers. init must run first to register the implementation. Every other static method
 * forwards straight to it, so calling one before init throws NullPointerException.
 */
package com.calvodex.llm.util;

import com.calvodex.llm.dto.LLMRequestParams;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class LLMObservabilityUtilApi {
    /**
     * Null until init runs; each later init call replaces it.
     */
    private static LLMObservabilityUtil llmUtil = null;

    public static void init(LLMObservabilityUtil util) {
        llmUtil = util;
    }

    public static LLMObservabilityUtil getInstance(){
        return llmUtil;
    }

    public static JSONObject getLLMTopBandData(LLMRequestParams llmRequestParams){
        return llmUtil.getLLMTopBandData(llmRequestParams);
    }
    public static JSONObject getLLMDashboardData(LLMRequestParams llmRequestParams){
        return llmUtil.getLLMDashboardData(llmRequestParams);
    }

    public static JSONObject getLLMEventsData(LLMRequestParams llmRequestParams) {
        return llmUtil.getLLMEventsData(llmRequestParams);
    }

    public static JSONArray getPricingData() {
        return llmUtil.getPricingData();
    }

    public static void setPricingData(JSONArray pricingData) {
        llmUtil.setPricingData(pricingData);
    }
}
