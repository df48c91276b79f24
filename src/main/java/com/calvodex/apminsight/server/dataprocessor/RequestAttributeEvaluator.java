/*
 * Turns each configured request attribute into a name, value and error result taken from one
 * request's parts, and renders those results as JSON for the trace record. The evaluator has no
 * fields, so one instance can serve many calls.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Evaluates an application's request attributes against one trace's request, the httpArgs that
 * TransactionTraceProcessor builds.
 */
public class RequestAttributeEvaluator {

    /**
     * One result per attribute whose value the request carries. A value that fully matches the
     * attribute's error pattern gives an error result, e.g. header "X-Result" "FAILED" with
     * pattern "FAIL.*".
     */
    public List<APMRequestAttributeResult> evaluate(Map httpArgs, List<APMRequestAttribute> attributes) {
        List<APMRequestAttributeResult> results = new ArrayList<>();
        for (APMRequestAttribute attribute : attributes) {
            // The source names a part of the request; when that part is a map the key picks an
            // entry in it, otherwise the part itself is the value and the key is not used.
            Object part = httpArgs.get(attribute.getSource());
            Object value = part instanceof Map ? ((Map) part).get(attribute.getKey()) : part;
            // Missing values give no result, so the list can be shorter than the attribute list.
            if (value != null) {
                String text = String.valueOf(value);
                // String.matches needs the whole text to match; with no pattern a result is never
                // an error.
                boolean error = attribute.getErrorPattern() != null && text.matches(attribute.getErrorPattern());
                results.add(new Result(attribute.getName(), text, error));
            }
        }
        return results;
    }

    /**
     * A result as it goes into the trace's log record: {"name", "value", "error"}.
     */
    private static class Result extends APMRequestAttributeResult implements JSONAware {
        private final String name;
        private final String value;

        Result(String name, String value, boolean error) {
            super(error);
            this.name = name;
            this.value = value;
        }

        @Override
        public String toJSONString() {
            // json-simple calls this when a list holding the result is written as JSON.
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("value", value);
            json.put("error", isError());
            return json.toJSONString();
        }
    }
}
