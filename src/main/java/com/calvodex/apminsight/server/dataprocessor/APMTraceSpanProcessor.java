/*
 * Turns one sampled transaction trace into a flat list of JSON span records, one per entry of the
 * trace's span_info array. formTraceSpanObjects stores the application, instance and transaction
 * details in fields. It also prepares two lookups before any span is built: per-span log entries
 * keyed by span id, and the external component names plus their summed call count. buildSpanLog
 * then copies shared transaction values into every span record and adds root, database,
 * external-call and error fields as each span's data calls for.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.APMInsightConstants.ALLTRACES_APPLOGS_KEYS;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.schema.RawTableSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import static com.calvodex.apminsight.common.util.StringUtils.isEmptyString;

public class APMTraceSpanProcessor {
    
    private JSONArray traceSpans = new JSONArray();
    private Map txnDetails = new HashMap();
    private Long applicationId;
    private long instanceId;
    private String applicationName;
    private String applicationType;
    private Set<String> extCompNames = new HashSet<>();
    private int externalCallCount = 0;
    private Map<String,JSONObject> spanLogMap = new HashMap<>();
    private long transactionId;
    private String transactionName;
    
    /**
     * Returns one record per span that converts without an exception; a span that throws is logged
     * and left out, so the result can be shorter than span_info. The two preparation calls must
     * run before the loop, because buildSpanLog reads spanLogMap, extCompNames and
     * externalCallCount.
     */
    public JSONArray formTraceSpanObjects(long applicationId,long instanceId,Map<String, Object> traceMetric){
        
        JSONArray traceSpanArray = new JSONArray();
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        traceSpans = (JSONArray) traceMetric.get("span_info");
        txnDetails = (Map) traceMetric.get("transaction_info");
        transactionId = StringUtils.getAsLong(txnDetails.get(APM_APPLOG_KEYS.transactionid.name()));
        // A transaction with no loginfo key gets an empty list, so no span receives log-derived
        // cause data.
        List<JSONObject> logInfo = txnDetails.containsKey("loginfo") ? (List<JSONObject>) txnDetails.get("loginfo"):new ArrayList<>();
        formatSpanLogMap(logInfo);
        processExternalCallDetails();
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        // When no application info is found, the service name and type fields keep whatever they
        // already held.
        if(appInfo != null){
            applicationName = appInfo.getApplicationName();
            applicationType = appInfo.getInstanceInfoById(instanceId).getiType().toString();
        }
        // A missing t_name becomes the text "null" here, which passes through insertSplitter
        // unchanged.
        transactionName = insertSplitter(String.valueOf(txnDetails.get("t_name")));
        for(int index = 0;index < traceSpans.size();index++){
            Object eachSpan = traceSpans.get(index);
            try{
                // Only the first span in the array is treated as the root and gets
                // transaction-level fields.
                JSONObject spanLog = buildSpanLog((JSONObject)eachSpan,index==0);
                traceSpanArray.add(spanLog);
            }catch(Exception e){
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while formatting sampling span payload.", e);
            }
        }
        return traceSpanArray;
    }

    private void formatSpanLogMap(List<JSONObject> logInfo){
        // If two log entries share a span id, the later one replaces the earlier.
        for(JSONObject log : logInfo) {
            String spanId = String.valueOf(log.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getDisplayName()));
            spanLogMap.put(spanId,log);
        }
    }

    /**
     * Expects a map of maps whose inner keys are component names and whose inner values are call
     * counts, e.g. {"HTTP":{"HttpClient":3,"OkHttp":2}} gives names {HttpClient, OkHttp} and a
     * count of 5. Top-level values that are not maps are skipped. An exception partway through
     * keeps the totals gathered so far.
     */
    private void processExternalCallDetails(){
        if(txnDetails.get("ext_components") != null) {
            try {
                Map extComp = (Map)txnDetails.get("ext_components");
                for(Object key : extComp.keySet()){
                    Object value = extComp.get(key);
                    if(value instanceof Map){
                        extCompNames.addAll(((Map) value).keySet());
                        for(Object val : ((Map)value).values()){
                            externalCallCount += StringUtils.getAsInteger(val);
                        }
                    }
                }
            }catch(Exception e){
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while parsing external call details.",e);
            }
        }
    }

    private JSONObject buildSpanLog(JSONObject eachSpan,boolean isRoot){
        
        JSONObject spanLog = new JSONObject();
        spanLog.put(ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue(),applicationId);
        spanLog.put(ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue(),instanceId);
        spanLog.put(ALLTRACES_APPLOGS_KEYS.SERVICE_NAME.getValue(),applicationName); 
        spanLog.put(ALLTRACES_APPLOGS_KEYS.SERVICE_TYPE.getValue(),applicationType); 
        spanLog.put(ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue(),txnDetails.get("trace_id")); 
        spanLog.put(ALLTRACES_APPLOGS_KEYS.PARENT_SPAN_ID.getValue(),eachSpan.get(ALLTRACES_APPLOGS_KEYS.PARENT_SPAN_ID.getValue()));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue(),eachSpan.get(ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue()));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.THREAD_ID.getValue(),txnDetails.get("thread_id"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.THREAD_NAME.getValue(),txnDetails.get("thread_name"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.URL.getValue(),txnDetails.get("exact_url"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue(),transactionName);
        spanLog.put(ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue(),txnDetails.get("s_time"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue(),txnDetails.get("s_time"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue(),txnDetails.get("r_time"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.START_TIME.getValue(),eachSpan.get("time"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.END_TIME.getValue(),eachSpan.get("et"));
        // Duration is end minus start, e.g. time 1000 and et 1250 give 250.
        spanLog.put(ALLTRACES_APPLOGS_KEYS.DURATION.getValue(),StringUtils.getAsLong(eachSpan.get("et")) - StringUtils.getAsLong(eachSpan.get("time")));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.EXCLUSIVE_TIME.getValue(),eachSpan.get("exclusive")); 
        spanLog.put(ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue(),eachSpan.get("component"));  
        spanLog.put(ALLTRACES_APPLOGS_KEYS.NAME.getValue(),eachSpan.get("metric"));
        spanLog.put(APM_APPLOG_KEYS.transactionid.name(), transactionId);
        // The steps below run in a fixed order. Exception data comes last, so its stack trace
        // replaces any stack trace the database step put under the same key.
        if (isRoot){
            insertRootData(spanLog); 
        }
        if (eachSpan.get("qs") != null){
            insertDatabaseData(eachSpan,spanLog);
        }
        insertExternalCallData(eachSpan, spanLog);
        if(eachSpan.get("exception_st") != null || eachSpan.get(APM_APPLOG_KEYS.stacktrace.name()) != null){
            insertExceptionsAndErrorsData(eachSpan,spanLog);
        }
        return spanLog;
    }

    private void insertExternalCallData(JSONObject eachSpan, JSONObject spanLog) {
        // A span counts as external only if its component is one of the names gathered from
        // ext_components and it has a host or an ip; every other span is internal.
        if( extCompNames.contains(String.valueOf(eachSpan.get("component"))) && (!StringUtils.isEmptyString(String.valueOf(eachSpan.get("host"))) || !StringUtils.isEmptyString(String.valueOf(eachSpan.get("ip")))))
        spanLog.put(ALLTRACES_APPLOGS_KEYS.SPAN_KIND.getValue(), "external");
        else
        spanLog.put(ALLTRACES_APPLOGS_KEYS.SPAN_KIND.getValue(), "internal"); 
        if(eachSpan.get("req_headers") != null){
            spanLog.put(ALLTRACES_APPLOGS_KEYS.EXTERNAL_REQUEST_HEADER.getValue(),formatParams((JSONObject)eachSpan.get("req_headers")));
        }
        if(eachSpan.get("res_headers") != null){
            spanLog.put(ALLTRACES_APPLOGS_KEYS.EXTERNAL_RESPONSE_HEADER.getValue(),formatParams((JSONObject)eachSpan.get("res_headers")));
        }
        // Peer host, port and ip are written for every span, including internal ones, even when
        // the values are null.
        spanLog.put(ALLTRACES_APPLOGS_KEYS.PEER_HOST.getValue(),eachSpan.get("host"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.PEER_PORT.getValue(),eachSpan.get("port")); 
        spanLog.put(ALLTRACES_APPLOGS_KEYS.PEER_IP.getValue(),eachSpan.get("ip"));
    }

    private void insertDatabaseData(JSONObject eachSpan,JSONObject spanLog){
        spanLog.put(ALLTRACES_APPLOGS_KEYS.DB_STATEMENT.getValue(),eachSpan.get("qs"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.DB_STATEMENT_HASH.getValue(),eachSpan.get("query_hash"));   
        if (eachSpan.get(ALLTRACES_APPLOGS_KEYS.ROW_COUNT.getValue()) != null) {
            spanLog.put(ALLTRACES_APPLOGS_KEYS.ROW_COUNT.getValue(),
                    eachSpan.get(ALLTRACES_APPLOGS_KEYS.ROW_COUNT.getValue()));
        }
        if (eachSpan.get("stacktrace") != null) {
            // Any stack trace written here is replaced by the exception stack trace when the span
            // also carries exception data.
            String stackTrace = makeStackTraceFromData((JSONArray) eachSpan.get("stacktrace"));
            if (!isEmptyString(stackTrace)) {
                String[] stackTraceList = stackTrace.split("\n");
                spanLog.put(ALLTRACES_APPLOGS_KEYS.STACK_TRACE.getValue(), Arrays.asList(stackTraceList));
            }
        }
        Object explainPlan = eachSpan.get("query_plan");
        // An execution plan is added only when it arrives as a map; other forms are dropped.
        if (explainPlan instanceof Map) {
            spanLog.put(ALLTRACES_APPLOGS_KEYS.DB_EXECUTION_PLAN.getValue(),formatParams((Map)explainPlan));
        }       
        spanLog.put(ALLTRACES_APPLOGS_KEYS.DB_NAME.getValue(),eachSpan.get("component")); 
        // A metric that is null or not a String throws here, and the whole span is dropped by the
        // caller's catch. For "SQL - SELECT - orders" the parts are [SQL, SELECT, orders], giving
        // operations "SELECT/orders" and function name "SELECT". With two parts or fewer, neither
        // field is set.
        String[] methodParts = ((String)eachSpan.get("metric")).split(" - ");
        if(methodParts.length > 2) {
            spanLog.put(ALLTRACES_APPLOGS_KEYS.DATABASE_OPERATIONS.getValue(),methodParts[1] + "/" + methodParts[2]);
            spanLog.put(ALLTRACES_APPLOGS_KEYS.FUNCTION_NAME.getValue(),methodParts[1]);
        }
    }

    private void insertExceptionsAndErrorsData(JSONObject eachSpan,JSONObject spanLog){
        String stackTrace;
        // exception_st takes precedence when a span has both it and a stacktrace.
        if (eachSpan.get("exception_st") != null) {
            stackTrace = makeStackTraceFromData((JSONArray) eachSpan.get("exception_st"));
        } else {
            stackTrace = makeStackTraceFromData((JSONArray) eachSpan.get(
                    APMInsightConstants.APM_APPLOG_KEYS.stacktrace.name()));
        }
        if(!isEmptyString(stackTrace)){
            // The builder ends every frame with a newline; split drops the trailing empty string,
            // so the list holds exactly one entry per frame.
            String[] stackTraceList = stackTrace.split("\n");
            spanLog.put(ALLTRACES_APPLOGS_KEYS.STACK_TRACE.getValue(), Arrays.asList(stackTraceList));
        }
        spanLog.put(ALLTRACES_APPLOGS_KEYS.ERROR.getValue(),true); 
        spanLog.put(ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue(),1);
        // the log map is keyed by the span id as a string
        String spanId = String.valueOf(eachSpan.get(ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue()));
        if (spanLogMap.containsKey(spanId)) {
            JSONArray errorList = new JSONArray();
            JSONObject log = spanLogMap.get(spanId);
            // Every log field is copied into the cause list as a Key/Value pair. err_clz and str
            // are also lifted into the exception and message fields.
            for (Object key : log.keySet()) {
                JSONObject eachEntry = new JSONObject();
                if(key.equals("err_clz")){
                    spanLog.put(ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue(), log.get(key));
                }else if(key.equals("str")) {
                    spanLog.put(ALLTRACES_APPLOGS_KEYS.EXCEPTION_MESSAGE.getValue(), log.get(key));
                }
                eachEntry.put("Key",key);
                eachEntry.put("Value",log.get(key));
                errorList.add(eachEntry);
            }
            spanLog.put(ALLTRACES_APPLOGS_KEYS.CAUSE.getValue(),errorList);
        }
    }

    private void insertRootData(JSONObject spanLog){
        spanLog.put(ALLTRACES_APPLOGS_KEYS.ROOT.getValue(),true);
        spanLog.put(ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue(),txnDetails.get("http_method_name")); 
        if(txnDetails.get("http_headers") != null){
            spanLog.put(ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS.getValue(),formatParams((JSONObject)txnDetails.get("http_headers")));
        }
        if(txnDetails.get("custom_params") != null){
            spanLog.put(ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM.getValue(),formatParams((JSONObject)txnDetails.get(ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM.getDisplayName())));
        }
        if(txnDetails.get("http_input_params") != null){
            spanLog.put(ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS.getValue(),formatParams((JSONObject)txnDetails.get("http_input_params")));
        }
        spanLog.put(ALLTRACES_APPLOGS_KEYS.MEMORY_USAGE.getValue(),txnDetails.get("memalloc"));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.CPU.getValue(),txnDetails.get(RawTableSchema.Column.cputime.name()));  
        // hbytesin wins whenever its key is present, even with a null value. Otherwise hreqsize is
        // used, and null when neither key exists.
        Object bytesInValue = txnDetails.containsKey(RawTableSchema.Column.hbytesin.name()) ? txnDetails.get(RawTableSchema.Column.hbytesin.name()) : (txnDetails.containsKey(RawTableSchema.Column.hreqsize.name()) ? txnDetails.get(RawTableSchema.Column.hreqsize.name()) : null);
        spanLog.put(ALLTRACES_APPLOGS_KEYS.BYTES_IN.getValue(),bytesInValue);
        spanLog.put(ALLTRACES_APPLOGS_KEYS.BYTES_OUT.getValue(),txnDetails.get(RawTableSchema.Column.hbytes.name()));
        spanLog.put(ALLTRACES_APPLOGS_KEYS.STATUS.getValue(),txnDetails.get("httpcode")); 
        // A status of 400 or above marks the root span with an error count of 1.
        if(StringUtils.getAsInteger(txnDetails.get("httpcode")) >= 400){
            spanLog.put(ALLTRACES_APPLOGS_KEYS.ERROR_COUNT.getValue(),1);
        }
        if(txnDetails.get("http_query_str") != null){
            spanLog.put(ALLTRACES_APPLOGS_KEYS.RESOURCE_PARAMS.getValue(),txnDetails.get("http_query_str"));
        }
        spanLog.put(ALLTRACES_APPLOGS_KEYS.REQUEST_COUNT.getValue(),1);
        // The external call total for the whole transaction is reported only on the root span.
        spanLog.put(ALLTRACES_APPLOGS_KEYS.EXTERNALCALL_COUNT.getValue(),externalCallCount);
        spanLog.put(ALLTRACES_APPLOGS_KEYS.METHOD_COUNT.getValue(), txnDetails.get("method_count"));
    }

    /**
     * Each element must be an array of at least four items: class, function, file, line.
     * ["com.x.A","run","A.java",42] becomes "(com.x.A)(run)(A.java:42)\n". An empty class name
     * drops the first group, giving "(run)(A.java:42)\n". A shorter frame throws, which drops the
     * span when called from buildSpanLog.
     */
    public static String makeStackTraceFromData(JSONArray stackTraceData) {
        StringBuilder stackTraceBuilder = new StringBuilder();
        for (Object stacks : stackTraceData) {
            JSONArray stack = (JSONArray) stacks;
            String className = String.valueOf(stack.get(0));
            String functionName = String.valueOf(stack.get(1));
            String fileName = String.valueOf(stack.get(2));
            long lineNumber = StringUtils.getAsLong(stack.get(3));
            if (!isEmptyString(className)) {
                stackTraceBuilder.append(String.format("(%s)(%s)(%s:%d)\n", className, functionName, fileName, lineNumber));
            } else {
                stackTraceBuilder.append(String.format("(%s)(%s:%d)\n", functionName, fileName, lineNumber));
            }
        }
        return stackTraceBuilder.toString();
    }
    
    /**
     * Turns a map into a list of {"Key","Value"} objects. Each value is converted to text with the
     * bracket-quote wrappers removed, so a one-element array ["gzip"] becomes gzip and a null
     * value becomes "null".
     */
    public static JSONArray formatParams(Map<String,Object> paramsMapObject){
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Object> entry : paramsMapObject.entrySet()) {
            JSONObject eachEntry = new JSONObject();
            String value=String.valueOf(entry.getValue()).replace("[\"", "").replace("\"]", "");
            eachEntry.put("Key", entry.getKey());
            eachEntry.put("Value", value );
            result.add(eachEntry);
        }
        return  result;
    }

    /**
     * Doubles the slash after the transaction type prefix. "transaction/http/orders" finds the
     * prefix at index 0 with length 17 and returns "transaction/http//orders". Without the http
     * prefix it looks for transaction/bckgrnd/ instead, and a value containing neither prefix is
     * returned unchanged.
     */
    public static String insertSplitter(String value) {
        String txnType = value.contains("transaction/http/") ? "transaction/http/" : "transaction/bckgrnd/";
        int index = value.indexOf(txnType); 
        if (index != -1) {
            int splitIndex = index + txnType.length(); 
            return value.substring(0, splitIndex) + "/" + value.substring(splitIndex);
        }
        return value;
    }
}
