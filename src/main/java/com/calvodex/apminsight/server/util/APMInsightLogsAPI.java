/*
 * Turns trace and exception data into JSON app-log records and sends them through
 * InsightUtilApi.insertDataToAppLogs, each kind to its own log type, returning whether the insert
 * succeeded. Records carry the application id, a _zl_timestamp taken from the collection time, the
 * transaction's group ids looked up by its id as text, and, as the last field, _zl_value_size from
 * calculateSize. formatParameters and formArhTraceSpanObject reshape one trace's stored request
 * and trace file, with copy renaming keys and dropping null and "DEFAULT" values.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.dataprocessor.APMTraceSpanProcessor;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Builds the app-log records of the APM data and hands them to the platform's app-log store.
 */
public class APMInsightLogsAPI {

    /**
     * The size in bytes of the record's JSON text (UTF-8).
     */
    public static int calculateSize(JSONObject record) {
        // Counts bytes rather than characters, so non-ASCII text weighs more than its length.
        return record.toJSONString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * One exceptions-log record per row [id, transactionId, instanceId, time, count, isHttpError
     * (0 exception, 1 HTTP code), exception name or HTTP code, transaction name, isKeyTransaction],
     * with the monitor groups of the application and the transaction's groups. Returns whether the
     * store took them.
     */
    public static boolean pushExceptionData(long appId, List<Object[]> rows, List<Long> monGroupIds, Map<String, List<String>> txnIdVsGroupIds) {
        JSONArray records = new JSONArray();
        for (Object[] row : rows) {
            JSONObject record = new JSONObject();
            record.put(APM_APPLOG_KEYS.applicationid.name(), appId);
            record.put(APM_APPLOG_KEYS.exceptionid.name(), row[0]);
            record.put(APM_APPLOG_KEYS.transactionid.name(), row[1]);
            record.put(APM_APPLOG_KEYS.instanceid.name(), row[2]);
            record.put(APM_APPLOG_KEYS.collectiontime.name(), row[3]);
            // The log's timestamp is the collection time itself.
            record.put(APM_APPLOG_KEYS._zl_timestamp.name(), row[3]);
            record.put(APM_APPLOG_KEYS.count.name(), row[4]);
            record.put(APM_APPLOG_KEYS.ishttperror.name(), row[5]);
            // Always text, whether row[6] holds an exception name or a numeric HTTP code.
            record.put(APM_APPLOG_KEYS.exceptionname.name(), String.valueOf(row[6]));
            record.put(APM_APPLOG_KEYS.transactionname.name(), row[7]);
            record.put(APM_APPLOG_KEYS.iskey.name(), row[8]);
            record.put(APM_APPLOG_KEYS.s247mongroupids.name(), monGroupIds);
            // Looked up by the transaction id as text; a transaction with no entry gets null.
            record.put(APM_APPLOG_KEYS.groupids.name(), txnIdVsGroupIds.get(String.valueOf(row[1])));
            // Put last, so the size covers every other field of the record but not itself.
            record.put(APM_APPLOG_KEYS._zl_value_size.name(), calculateSize(record));
            records.add(record);
        }
        // All rows go in one insert; an empty list still makes the call.
        return InsightUtilApi.insertDataToAppLogs(APMInsightConstants.EXCEPTION_LOG_TYPE, records);
    }

    /**
     * Trace-record keys stored under another name: the APM_APPLOG_KEYS names that trace readers
     * (TxnTraceInfo) use for the TRACE_INFO columns and the processor's keys.
     */
    private static final Map<String, String> TRACE_RECORD_KEYS = Map.ofEntries(Map.entry("trace_reason", "tracereason"),
            Map.entry("extcompcount", "externalcomponentcount"), Map.entry("exccount", "exceptioncount"), Map.entry("httpcode", "httpstatuscode"),
            Map.entry("memalloc", "memoryallocated"), Map.entry("methodcount", "methodcallscount"), Map.entry("txnName", "transactionname"),
            Map.entry("complete_txnName", "exacttransactionname"), Map.entry("trace_id", "traceid"), Map.entry("childType", "childtype"),
            Map.entry("externalComponents", "externalcomponents"), Map.entry("failedComponents", "failedcomponents"),
            Map.entry("externalComponentNames", "externalcomponentnames"), Map.entry("failedComponentNames", "failedcomponentnames"));

    /**
     * "parameters": the request's httpArgs as JSON text, for the TRACE_INFO parameters column; and
     * for the trace record httpMethod, queryString, requestHeaders, responseHeaders,
     * customParameters and userIdentifier (the "_c_userid" code parameter), each only when the
     * request has it.
     */
    public static JSONObject formatParameters(LinkedHashMap httpArgs) {
        JSONObject result = new JSONObject();
        // Source keys are the request's own names; each present value is stored under its record
        // name.
        copy(httpArgs, result, "HTTP Method", APM_APPLOG_KEYS.httpMethod.name(), "Query String", APM_APPLOG_KEYS.queryString.name(),
                "http_headers", APM_APPLOG_KEYS.requestHeaders.name(), "http_resp_headers", APM_APPLOG_KEYS.responseHeaders.name(),
                "Custom Parameters", APM_APPLOG_KEYS.customParameters.name());
        // The user identifier sits inside the nested appcode_params map, not at the top level.
        if (httpArgs.get("appcode_params") != null) {
            copy((Map) httpArgs.get("appcode_params"), result, APMInsightConstants.CUSTOM_PARAM_USER_IDENTIFIER, APM_APPLOG_KEYS.userIdentifier.name());
        }
        // Written after the copies and from the whole httpArgs, so the copied values also appear
        // inside this text; a LinkedHashMap keeps the request's key order in it.
        result.put(APM_APPLOG_KEYS.parameters.name(), JSONValue.toJSONString(httpArgs));
        return result;
    }

    /**
     * The sampling span logs of one kept trace. Its stored trace, found under TRACE_HOME by the
     * metric's "blockid", gives one span per trace item (with the item's statement, external call
     * and exception); the metric, the stored request and the stored details give the transaction.
     */
    public static JSONArray formArhTraceSpanObject(long appId, Map<String, Object> traceMetric) throws Exception {
        // blockid is the file name under TRACE_HOME; the file is read whole and must parse as a
        // JSON array whose parts are used by position: 0 the items, 1 the statements, 5 the
        // request, 6 the details, 8 the exceptions and 10 the external calls.
        JSONArray trace = (JSONArray) new JSONParser().parse(Files.readString(Paths.get(APMInsightConstants.TRACE_HOME, (String) traceMetric.get(APM_APPLOG_KEYS.blockid.name()))));
        JSONArray spans = new JSONArray();
        for (Object each : (JSONArray) trace.get(0)) {
            JSONObject item = (JSONObject) each;
            JSONObject span = new JSONObject();
            // Pairs of item key and span key, so span_id becomes sid and parent_span_id psid.
            copy(item, span, "span_id", "sid", "parent_span_id", "psid", "time", "time", "exclusive", "exclusive", "component", "component", "metric", "metric");
            // End time is start plus total: time 1000 with total 250 gives 1250.
            span.put("et", StringUtils.getAsLong(item.get("time")) + StringUtils.getAsLong(item.get("total")));
            if (item.get("sqlIdx") != null) {
                // Item indexes are 1-based, so sqlIdx 1 is the first statement.
                copy(indexed(trace, 1, item.get("sqlIdx")), span, "query", "qs", "query_hash", "query_hash", "rows", "row_count", "stacktrace", "stacktrace",
                        "query_plan", "query_plan", "hn", "host", "pn", "port", "ip", "ip");
            }
            if (item.get("ext_info_idx") != null) {
                copy(indexed(trace, 10, item.get("ext_info_idx")), span, "hn", "host", "pn", "port", "req_header", "req_headers", "res_header", "res_headers");
            }
            if (item.get("excIdx") != null) {
                copy(indexed(trace, 8, item.get("excIdx")), span, "exctrace", "exception_st");
            }
            spans.add(span);
        }
        JSONObject txn = new JSONObject();
        // Metric values go in first, then the stored details may overwrite the same keys, and the
        // renamed copies below are added beside the original keys, not in place of them.
        traceMetric.forEach((key, value) -> {
            if (!"DEFAULT".equals(value)) {
                txn.put(key, value);
            }
        });
        txn.putAll((Map) trace.get(6));
        copy(traceMetric, txn, "collectiontime", "s_time", "responsetime", "r_time", "methodcount", "method_count", "bytesin", "hbytesin", "bytesout", "hbytes");
        copy((Map) trace.get(5), txn, "HTTP Method", "http_method_name", "Query String", "http_query_str", "http_headers", "http_headers",
                "Custom Parameters", "http_input_params", "appcode_params", "custom_params");
        // Reads the transaction by its id as text; its type chooses the prefix put before the
        // metric's txnName in t_name.
        TransactionInfo txnInfo = APMInsightDBUtil.getTransactionInfo(String.valueOf(traceMetric.get(APM_APPLOG_KEYS.transactionid.name())), appId, null);
        txn.put("t_name", TransactionType.getTransactionType(txnInfo.getType()).getTxnNamePrefix() + traceMetric.get("txnName"));
        JSONObject traceInfo = new JSONObject();
        traceInfo.put("span_info", spans);
        traceInfo.put("transaction_info", txn);
        // The instance id from the metric goes with the assembled span_info and transaction_info
        // to the span processor, whose result is returned.
        return new APMTraceSpanProcessor().formTraceSpanObjects(appId, StringUtils.getAsLong(traceMetric.get(APM_APPLOG_KEYS.instanceid.name())), traceInfo);
    }

    /**
     * One trace record per kept trace: its TRACE_INFO meta values and trace fields, under the
     * names of TRACE_RECORD_KEYS, with the application, the time and the transaction's groups.
     * Values still holding the "DEFAULT" column placeholder are left out.
     */
    public static boolean pushTraceData(long appId, List<Map<String, Object>> traceMetrics, Map<String, List<String>> txnIdVsGroupIds) {
        JSONArray records = new JSONArray();
        for (Map<String, Object> traceMetric : traceMetrics) {
            JSONObject record = new JSONObject();
            for (Map.Entry<String, Object> entry : traceMetric.entrySet()) {
                // The table-name key is left out as well.
                if (!APMDataTableType.TABLE_NAME_KEY.equals(entry.getKey()) && !"DEFAULT".equals(entry.getValue())) {
                    // Keys outside TRACE_RECORD_KEYS keep their own name.
                    record.put(TRACE_RECORD_KEYS.getOrDefault(entry.getKey(), entry.getKey()), entry.getValue());
                }
            }
            record.put(APM_APPLOG_KEYS.applicationid.name(), appId);
            record.put(APM_APPLOG_KEYS._zl_timestamp.name(), traceMetric.get(APM_APPLOG_KEYS.collectiontime.name()));
            record.put(APM_APPLOG_KEYS.groupids.name(), txnIdVsGroupIds.get(String.valueOf(traceMetric.get(APM_APPLOG_KEYS.transactionid.name()))));
            // As in exception records, computed after every other field.
            record.put(APM_APPLOG_KEYS._zl_value_size.name(), calculateSize(record));
            records.add(record);
        }
        return InsightUtilApi.insertDataToAppLogs(APMInsightConstants.TRACE_LOG_TYPE, records);
    }

    /**
     * The span logs go as they are to the all-traces sampling log; none is nothing to push.
     */
    public static boolean pushTraceDataToSamplingAllTraces(long appId, JSONArray spans) {
        // The empty check runs first, so an empty array gives true without calling the store.
        return spans.isEmpty() || InsightUtilApi.insertDataToAppLogs(APMInsightConstants.ALL_TRACES_SAMPLING_LOG_TYPE, spans);
    }

    /**
     * Puts from[keys[i]] under to[keys[i + 1]] for each pair, skipping nulls and "DEFAULT".
     */
    private static void copy(Map from, Map to, String... keys) {
        // keys alternate source and target, so i steps by two.
        for (int i = 0; i < keys.length; i += 2) {
            Object value = from.get(keys[i]);
            // A key missing from the source is skipped, leaving any value already under the target
            // key.
            if (value != null && !"DEFAULT".equals(value)) {
                to.put(keys[i + 1], value);
            }
        }
    }

    /**
     * The entry with the 1-based index idx of the trace JSON's part.
     */
    private static Map indexed(JSONArray trace, int part, Object idx) {
        // Converts the 1-based idx to the list position, e.g. 3 reads element 2 of that part.
        return (Map) ((JSONArray) trace.get(part)).get(StringUtils.getAsInteger(idx) - 1);
    }
}
