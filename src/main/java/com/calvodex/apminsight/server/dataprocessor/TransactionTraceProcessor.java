/*
 * Turns a batch of raw transaction traces reported for one application instance into stored trace
 * files, metadata rows and log records. The constructor loads lookup maps, agent settings and
 * grouping rules before anything runs. run then walks the batch, and processTraceData normalizes
 * each transaction name, resolves its id, decides whether to keep the trace, and builds its JSON
 * and metadata. Kept traces pile up in three collections keyed by date directory and file path,
 * and run flushes them only after the whole batch is done: files first, then the log pushes that
 * read values back from the file step. Helpers turn exception and database-operation names into id
 * strings, and pull external components, method calls and query spans out of the built trace JSON.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.FunctionInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.APMInsightLogsAPI;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds one batch for one application and instance. Lookup maps are loaded once in the constructor
 * and shared by every trace in the batch, while per-trace results collect in the map and list
 * fields until run writes them out.
 */
public class TransactionTraceProcessor extends ThreadLocalsPropagator implements Runnable, MetricConstants, APMInsightConstants {

    private final long applicationId;
    private final long instanceId;
    /**
     * Each element is itself a list whose first entry is the transaction details map and whose
     * second is the trace data list; run skips elements with fewer than two entries.
     */
    private final List traceList;
    private final OperationContext context;
    /**
     * Web transaction name to id, keyed by the normalized name after the type prefix is removed;
     * serverless processing adds newly created transactions here so later traces in the same batch
     * find them.
     */
    private Map allWebTxnsInfo;
    private Map allBGTxnsInfo;
    /**
     * Transaction id, as a string, to the JSON form of its TransactionInfo; processTraceData
     * converts the entry for each resolved id and skips the trace when none exists.
     */
    private Map<String, String> allTxnsInfoMap;
    /**
     * May be null; run then processes nothing unless the application is serverless.
     */
    private AgentConfigInfo agentConfigInfo;
    /**
     * Database operation name to id, used by processDbOpns to drop names that have no id.
     */
    private Map allDBOperationInfo;
    /**
     * Exception class name to id, used by processExceptions in the same way.
     */
    private Map allExceptions;
    /**
     * Component key of the form component name, dash, encrypted host, colon, port, mapped to
     * ComponentInfo JSON; getFailedComponentIdList builds keys in this exact form to look entries
     * up.
     */
    private Map allComponentsInfo;
    /**
     * One log record per kept trace, filled only when app logs are supported; each carries a
     * filePath entry that run removes and uses to fetch blockid and tracesize.
     */
    private List<Map<String, Object>> traceMetrics = new ArrayList<>();
    /**
     * Date directory to a map of file path to serialized trace JSON, which run hands to the file
     * writer in one call.
     */
    private Map<String, Map<String, String>> dateWiseTracesMap = new HashMap<String, Map<String, String>>();
    /**
     * File path to the metadata row for that trace; run reads blockid and tracesize from these
     * rows after the files are written, so both maps must use the same path key.
     */
    private Map<String, Map<String, String>> metaDataValues = new HashMap<String, Map<String, String>>();
    /**
     * Alternation of external component names joined with '|', or null when the query fails;
     * externalPattern is compiled from it once.
     */
    private String externalCallsRegex;
    private Pattern externalPattern = null;
    private boolean isAppLogsSupported;
    /**
     * Whole-name regex; a normalized transaction name that fully matches it is dropped by
     * checkTransactionConfig.
     */
    private String skipTxnPattern;
    private Map transactionGrouping;
    private Map transactionGroupingByPosition;
    private Map prefixMatching;
    private ResourceLimit limit;
    private boolean isServerless;
    private InstanceInfo insInfo;
    /**
     * Either empty or a negative lookahead built in loadAgentConfigurations; it is spliced into
     * the segment-collapsing regex so listed keywords keep their path segment.
     */
    private String skipGroupingTxnPattern;
    private boolean isWebTraceEnabled = false;
    private boolean isBgTraceEnabled = false;
    /**
     * Stays -1 until loadAgentConfigurations sets it; after that it is in milliseconds, compared
     * directly with the trace response time.
     */
    private float webTraceThreshold = -1;
    private float bgTraceThreshold = -1;
    /**
     * When true, every trace of an enabled transaction is kept regardless of threshold, errors or
     * logs.
     */
    private boolean isUniqueExecutionTraceEnabled = false;
    private List<Long> monGroupIds;
    /**
     * The initializer is replaced by the database result in the constructor.
     */
    private Map<String, List<String>> txnIdVsGroupIds = new HashMap<String, List<String>>();
    /**
     * Stays null unless all traces are enabled for the user, in which case no request attributes
     * are evaluated.
     */
    private List<APMRequestAttribute> attributes;
    private final RequestAttributeEvaluator requestAttributeEvaluator = new RequestAttributeEvaluator();
    /**
     * Key transaction id to its config; null results are cached too, so a missing config is
     * fetched at most once per batch.
     */
    private Map<Long, Map> txnConfigCache = new HashMap<Long, Map>();


    /**
     * Order matters here: isServerless and agentConfigInfo must be set before
     * loadAgentConfigurations reads them, and checkNull must run after all the map loads it
     * guards.
     */
    public TransactionTraceProcessor(long applicationId, long instanceId, List metricDataList, OperationContext context) {
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.traceList = metricDataList;
        this.context = context;
        this.allWebTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP,true);
        this.allBGTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT,true);
        this.allTxnsInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        this.agentConfigInfo = APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);
        this.allDBOperationInfo = APMInsightDBUtil.getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_NAME_VS_ID");
        this.allExceptions = APMInsightDBUtil.getAllExceptionsByApp(applicationId, "EXCEPTION_INFO_MAP_NAME_VS_ID");
        this.allComponentsInfo = APMInsightDBUtil.getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_NAME_VS_OBJECT");
        this.externalCallsRegex = getExternalCallsRegex();
        // Compiled once and reused for every trace, both by getMethodCalls and by the trace data
        // creator; it stays null when no external components were found.
        this.externalPattern = StringUtils.isEmptyString(externalCallsRegex) ? null : Pattern.compile(externalCallsRegex);
        this.isAppLogsSupported = InsightUtilApi.isAppLogsEnabled();
        this.isServerless = InsightUtilApi.getServerlessApplicationIds().contains(applicationId);
        this.txnIdVsGroupIds = APMInsightDBUtil.getAllTxnIdVsGroupIds(applicationId);
        this.limit = InsightUtilApi.getUserResourceLimit();
        boolean isAllTracesEnabled = InsightUtilApi.isAllTracesEnabledForUser(InsightUtilApi.getActualUserId());
        if(isAllTracesEnabled) {
            this.attributes = InsightUtilApi.getRequestAttributesForApplication(applicationId, InsightUtilApi.getActualUserId());
        }
        if(isAppLogsSupported){
            // Builds a one-element list holding only this application's id through an anonymous
            // ArrayList initializer.
            this.monGroupIds = InsightUtilApi.getMonitorGroupsIdsAssociatedToMonitors(new ArrayList<Long>() {{add(applicationId);}});
        }
        // A failure here leaves insInfo null; getFailedComponentIdList checks for null before
        // replacing loopback hosts with the instance host.
        try {
            this.insInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting instance info for id : " + instanceId, e);
        }
        // Swaps null maps for empty ones so later containsKey and put calls do not throw;
        // allComponentsInfo and allTxnsInfoMap are not covered.
        checkNull();
        loadAgentConfigurations();
    }

    @Override
    public void run() {
        // With no agent config, a non-serverless batch is dropped whole, including the file and
        // log writes below.
        if(agentConfigInfo != null || isServerless) {
            for (List transactionTrace : (List<List>)traceList) {
                if(transactionTrace.size() >= 2) {
                    Map transactionDetails = (Map) transactionTrace.get(0);
                    // Removed rather than read, so the name does not end up in the details JSON
                    // stored later.
                    String transactionName = (String) transactionDetails.remove("t_name");
                    // Names carrying the marker checked here are only logged; otherwise only the
                    // two namespaced prefixes pass on to processing.
                    if(!transactionName.contains("0verf10w") && (transactionName.startsWith("transaction/http/") || transactionName.startsWith("transaction/bckgrnd/"))) {
                        if (!transactionName.startsWith("transaction/bckgrnd/") && !transactionName.startsWith("transaction/http/")){
                            APMInsightLogger.getLogger().log(Level.INFO, "TransactionTrace Processor ======> txn name space missing for txn :: {0}, userId :: {0}", new Object[]{transactionName, InsightUtilApi.getActualUserId()});
                            continue;
                        }
                        List traceData = (List) transactionTrace.get(1);
                        // Trace data with a single element or none is skipped.
                        if(traceData.size() > 1) {
                            long t1 = System.currentTimeMillis();
                            processTraceData(transactionName, transactionDetails, traceData);
                            APMInsightLogger.getLogger().log(Level.FINER, "TransactionTrace Processor  ======> time taken for each metric :: {0}", new Object[]{(System.currentTimeMillis() - t1)});
                        }
                    }
                    else {
                        APMInsightLogger.getLogger().log(Level.INFO, "TransactionTrace Processor ======> Overflow occured for userId :: {0}", new Object[]{InsightUtilApi.getActualUserId()});
                    }
                }
            }
            try {
                // Files are written before the loop below, since that loop reads blockid and
                // tracesize from metaDataValues after this call; reversing the order would read
                // them before the file step.
                TransactionTraceFileAPI.writeTracesDataIntoFiles(instanceId, dateWiseTracesMap, metaDataValues);
                if(traceMetrics.size() > 0) {
                    JSONArray dataToInsert = new JSONArray();
                    for(Map<String, Object> eachTraceMetric : traceMetrics) {
                        // Removed so the path does not travel with the pushed record; it is only
                        // the key linking the record to its metadata row.
                        String filePath = (String)eachTraceMetric.remove("filePath");
                        eachTraceMetric.put("blockid", metaDataValues.get(filePath).get("blockid"));
                        eachTraceMetric.put("tracesize", metaDataValues.get(filePath).get("tracesize"));
                        // A failure building spans for one trace is logged and skipped, so the
                        // other traces still go into the sampling push.
                        try {
                            JSONArray traceArray = APMInsightLogsAPI.formArhTraceSpanObject(applicationId,eachTraceMetric);
                            dataToInsert.addAll(traceArray);
                        } catch (Exception e) {
                            APMInsightLogger.getLogger().log(Level.WARNING, "TransactionTrace Processor  ======> exception while forming arhtrace span objects",e);
                        }
                    }
                    // Both pushes run even if the first fails; each failure is only logged.
                    if(!APMInsightLogsAPI.pushTraceData(applicationId,traceMetrics,txnIdVsGroupIds)){
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Pushing trace data to logs failed.");
                    }

                    if(!APMInsightLogsAPI.pushTraceDataToSamplingAllTraces(applicationId, dataToInsert)){
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Pushing Arh Trace data to all trace sampling logs failed.");
                    }
                }
            } catch (Exception e) {
                // Any failure in writing files or pushing logs ends the flush for this batch and
                // is logged; nothing is retried.
                APMInsightLogger.getLogger().log(Level.WARNING, "TransactionTrace Processor  ======> unable to store traces", e);
            }
        }
    }

    /**
     * Serialize trace JSON to a UTF-8 String through a buffered writer, falling back to toJSONString() on failure.
     */

    private String serializeTraceJsonToString(JSONArray traceJson) {
        // A null array yields an empty string, which is still stored as that file's content.
        if (traceJson == null) {
            return "";
        }
        try {
            // Only an initial buffer size; the stream grows as needed for larger traces.
            int estimatedSize = 4096;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(estimatedSize);

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(baos, StandardCharsets.UTF_8),
                    8 * 1024
            );

            traceJson.writeJSONString(writer);
            // The buffered writer can hold up to 8 KB unwritten; without the flush the byte stream
            // would miss the tail of the JSON.
            writer.flush();

            return baos.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | RuntimeException ex) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Buffered trace json serialization failed; falling back to toJSONString().", ex);
            // The fallback builds the same JSON in memory in one string, so callers get a result
            // either way.
            return traceJson.toJSONString();
        }
    }

    /**
     * Processes one trace and, if kept, adds entries to dateWiseTracesMap, metaDataValues and,
     * with app logs, traceMetrics; returning early at any step leaves all three untouched for this
     * trace.
     */
    private void processTraceData(String transactionName, Map transactionDetails, List traceData) {
        // Anything without the background prefix is treated as HTTP; run only lets names with one
        // of the two prefixes reach here.
        TransactionType tType = transactionName.startsWith("transaction/bckgrnd/") ? TransactionType.BGT : TransactionType.HTTP;
        // Drops the query string, e.g. transaction/http/a/b?x=1 becomes transaction/http/a/b.
        if(transactionName.indexOf("?") > -1 ){
            transactionName = transactionName.substring(0,transactionName.indexOf("?"));
        }
        transactionName = transactionName.replaceAll("(?<!^)(\\/)"+skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))","$1*");
        // Drops as many leading characters as the type prefix has, so lookups use the bare name.
        transactionName = transactionName.substring(tType.getTxnNamePrefix().length());
        // A name longer than 150 characters is cut to its first 149; the same cut follows every
        // rename in checkTransactionConfig.
        transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
        // An empty result means the skip pattern matched, so the trace is dropped.
        transactionName = checkTransactionConfig(transactionName);
        if(StringUtils.isEmptyString(transactionName)){
            return;
        }
        long transactionId = -1;
        try {
            // When the cached lookup gives -1, the id is looked up by name in the database; an
            // exception leaves the id at -1.
            transactionId = tType.equals(TransactionType.HTTP) ? StringUtils.getAsLong(allWebTxnsInfo.get(transactionName)) : StringUtils.getAsLong(allBGTxnsInfo.get(transactionName));
            if(transactionId == -1) {
                transactionId = APMInsightDBUtil.getTransactionIdByName(transactionName, applicationId, tType.name());
            }
        }catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.WARNING,"Unable to fetch transaction id to process trace data.",ex);
        }

        // Serverless transactions are created on first sight and cached by name, so later traces
        // of the same name in this batch skip the creation.
        if(transactionId == -1 && isServerless){
            if(tType.equals(TransactionType.HTTP)) {
                transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName, TransactionType.HTTP.name(), Boolean.FALSE);
                allWebTxnsInfo.put(transactionName, String.valueOf(transactionId));
            } else if(tType.equals(TransactionType.BGT)) {
                transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName, TransactionType.BGT.name(), Boolean.FALSE);
                allBGTxnsInfo.put(transactionName, String.valueOf(transactionId));
            }
        }
        // Non-serverless traces of unknown transactions are dropped.
        if(transactionId == -1) {
            return;
        }
        // Starts from the web settings; the background settings apply below only when the agent
        // config has its own background tracking key.
        boolean isTraceEnabled = isWebTraceEnabled;
        float traceThreshold = webTraceThreshold;
        if(!isServerless) {
            // agentConfigInfo is non-null in this branch, since run only calls this for
            // non-serverless batches when it is set.
            TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(allTxnsInfoMap.get(String.valueOf(transactionId)), TransactionInfo.class);
            if (txnInfo == null) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Transaction Info is null for application (transaction id) - " + applicationId + "(" + transactionId + "). So skipping this trace.");
                return;
            }
            if (txnInfo.getType().equals(TransactionType.BGT.name()) && agentConfigInfo.getAgentSpecificConfig().containsKey("bgtransaction.tracking.enabled")) {
                isTraceEnabled = isBgTraceEnabled;
                traceThreshold = bgTraceThreshold;
            }
            // For the collector checked here, a key transaction's own config replaces the
            // application settings. Thresholds are given in seconds and scaled to milliseconds,
            // e.g. 2.5 becomes 2500; a config without a threshold keeps the one above.
            if(InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName()) && txnInfo.getKeyTransactionId() > 0){
                Map txnConfig = getCachedTransactionConfig(applicationId,txnInfo.getKeyTransactionId());
                if(txnConfig!=null) {
                    if (!txnInfo.getType().equals(TransactionType.HTTP.name()) && txnConfig.containsKey("bgtransaction.tracking.enabled")) {
                        isTraceEnabled = StringUtils.getAsBoolean(txnConfig.get("bgtransaction.trace.enabled"));
                        traceThreshold = StringUtils.getAsFloat(txnConfig.get("bgtransaction.trace.threshold"), traceThreshold / SECOND) * SECOND;
                    } else {
                        isTraceEnabled = StringUtils.getAsBoolean(txnConfig.get("transaction.trace.enabled"));
                        traceThreshold = StringUtils.getAsFloat(txnConfig.get("transaction.trace.threshold"), traceThreshold / SECOND) * SECOND;
                    }
                } else {
                    APMInsightLogger.getLogger().log(Level.WARNING, "Transaction config is null for application (transaction id) - " + applicationId + "(" + transactionId + "). So using application threshold.");
                }

            }
        }
        // A trace counts as an error if it has a stack trace or an HTTP code of 400 or more, e.g.
        // 404 counts while 302 does not.
        boolean isErrorTrace = transactionDetails.get("err_st") != null;
        isErrorTrace = isErrorTrace ? isErrorTrace : StringUtils.getAsLong(transactionDetails.get("httpcode")) >= 400;
        // The casts need r_time and s_time present as Long values; removing them keeps them out of
        // the details JSON.
        long rs = (long) transactionDetails.remove("r_time");
        long startTimeInMillis = (long) transactionDetails.remove("s_time");
        List err_stacktrace = (List) transactionDetails.remove("err_st");
        Map additional = new HashMap();
        List<JSONObject> logInfo = transactionDetails.containsKey("loginfo") ? (List<JSONObject>) transactionDetails.get("loginfo") : new ArrayList<JSONObject>();
        Boolean hasSyntheticKey=false;
        // HTTP input params are preferred; background input params are used only when the HTTP
        // entry is absent or null.
        Map customParams = transactionDetails.get("http_input_params") != null ? (Map) transactionDetails.remove("http_input_params") : transactionDetails.get("bckgrnd_input_params") != null ? (Map) transactionDetails.get("bckgrnd_input_params") : null;
        // A request carrying the synthetic key parameter is always kept when tracing is enabled.
        if(!(customParams==null || customParams.isEmpty()) && customParams.containsKey("Site24x7SyntheticKey")){
            hasSyntheticKey=true;
        }
        // Serverless traces are always kept; otherwise tracing must be enabled and one trigger
        // must hold. With a threshold of 2000, an r_time of 1500 with no error, logs or synthetic
        // key is skipped, while 2500 is kept.
        if(isServerless || (isTraceEnabled && ((isUniqueExecutionTraceEnabled || (rs >= traceThreshold) || isErrorTrace || logInfo.size() > 0 || hasSyntheticKey)))) {
            String actualTxnName = (String) transactionDetails.get("exact_url");
            String traceId = transactionDetails.containsKey("trace_id") ? transactionDetails.get("trace_id").toString() : null;
            String path = transactionDetails.containsKey("path") ? transactionDetails.get("path").toString() : null;
            // Must stay a LinkedHashMap: insertion order is kept and formatParameters below casts
            // to that type.
            Map httpArgs = new LinkedHashMap<>();
            httpArgs.put("HTTP Method", transactionDetails.remove("http_method_name"));
            if(!(customParams==null || customParams.isEmpty())){
                httpArgs.put("Custom Parameters", customParams);
            }
            // Request and response headers and app-code params are moved out of the details map,
            // so they are stored once in the parameters and not again in the details JSON.
            if(transactionDetails.containsKey("http_query_str") && transactionDetails.get("http_query_str")!= null) {
                httpArgs.put("Query String", transactionDetails.remove("http_query_str"));
            }
            if(transactionDetails.get("http_headers") != null){
                httpArgs.put("http_headers",(Map)transactionDetails.remove("http_headers"));
            }
            if(transactionDetails.get("http_resp_headers") != null){
                httpArgs.put("http_resp_headers",(Map)transactionDetails.remove("http_resp_headers"));
            }
            if(transactionDetails.get("ext_http_headers") != null){
                httpArgs.put("ext_http_headers",(Map)transactionDetails.remove("ext_http_headers"));
            }
            if(transactionDetails.get("ext_http_resp_headers") != null){
                httpArgs.put("ext_http_resp_headers",(Map)transactionDetails.remove("ext_http_resp_headers"));
            }
            if(transactionDetails.get("custom_params") != null){
                httpArgs.put("appcode_params",(Map)transactionDetails.remove("custom_params"));
            }
            httpArgs.put("url",actualTxnName);
            // The HTTP code is copied, not removed, so it also stays in the details.
            httpArgs.put(RawTableSchema.Column.httpcode.name(),transactionDetails.get("httpcode"));
            StringBuilder exceptionNames = new StringBuilder();
            StringBuilder dbOperations = new StringBuilder();
            // processExceptions appends known exception names to exceptionNames as a side effect;
            // exccount counts every log entry, known or not.
            additional.put(RawTableSchema.Column.exceptions.name(), processExceptions(logInfo, exceptionNames));
            additional.put(RawTableSchema.Column.exccount.name(), logInfo.size());
            List<APMRequestAttributeResult> requestAttributes = null;
            if(attributes != null && !attributes.isEmpty()){
                requestAttributes = requestAttributeEvaluator.evaluate(httpArgs, attributes);
                if(requestAttributes != null) {
                    // Any attribute evaluated with a processing error marks the whole trace as an
                    // error.
                    boolean hasProcessingError = requestAttributes.stream().anyMatch(APMRequestAttributeResult::isError);
                    isErrorTrace = isErrorTrace || hasProcessingError;
                }
            }
            List dbOpn = transactionDetails.containsKey("db_opn") ? (List) transactionDetails.remove("db_opn") : new ArrayList();
	    additional.put(RawTableSchema.Column.operations.name(),processDbOpns(dbOpn, dbOperations));
	    // After this call the details map holds only MiMetrics keys; every other key has moved
	    // into additional.
	    additional.putAll(processAdditionalMetrics(transactionDetails));
            // Added back after the move above, so the trace id stays in the details JSON.
            transactionDetails.put(APM_APPLOG_KEYS.traceid.name(), traceId);
            TransactionTraceDataCreator ttDataCreator = new TransactionTraceDataCreator(transactionDetails, traceData, err_stacktrace, startTimeInMillis,rs,httpArgs, externalCallsRegex, externalPattern);
            long traceInfo = 0;
            JSONArray traceJson = ttDataCreator.getTraceAsJSON();
            String dateDir;
            // Locks the shared constant while formatting, so concurrent processors do not use it
            // at the same time.
            synchronized (TRACE_DIR_FMT) {
                dateDir = TRACE_DIR_FMT.format(new Date(startTimeInMillis));
            }
            additional.put(RawTableSchema.Column.sqltime.name(), ttDataCreator.sqlTime);
            // Incoming bytes come from hbytesin, else hreqsize; both keys are removed so only
            // bytesin remains, and DEFAULT is stored when neither was sent.
            Object bytesInValue = additional.containsKey(RawTableSchema.Column.hbytesin.name())
                    ? additional.remove(RawTableSchema.Column.hbytesin.name())
                    : additional.remove(RawTableSchema.Column.hreqsize.name());

            additional.put(RawTableSchema.Column.bytesin.name(), bytesInValue != null ? bytesInValue : "DEFAULT");

            Object bytesOutValue = additional.remove(RawTableSchema.Column.hbytes.name());
            additional.put(RawTableSchema.Column.bytesout.name(), bytesOutValue != null ? bytesOutValue : "DEFAULT");

            Object methodCount = additional.remove("method_count");
            additional.put(RawTableSchema.Column.methodcount.name(), methodCount != null ? methodCount : "DEFAULT");

            Object dtCount = additional.remove("dt_count");
            additional.put(RawTableSchema.Column.distributedtracecount.name(), dtCount != null ? dtCount : "DEFAULT");
            // formatParameters needs the ordered map built above; the cast fails for any other map
            // type.
            JSONObject parameters=APMInsightLogsAPI.formatParameters((LinkedHashMap) httpArgs);
            // Removed so parameters carries only its other entries; the string itself goes into
            // additional and reaches the log record through mapData.
            String parameterStr= (String) parameters.remove(APM_APPLOG_KEYS.parameters.name());
            // Stored as it is: the insert binds it as a statement parameter.
            additional.put(RawTableSchema.Column.parameters.name(), parameterStr);
            // One file per instance, transaction and start millisecond, e.g. instance 7,
            // transaction 42, start 1700000000000 gives 7_42_1700000000000.json under the date
            // directory; two traces with the same three values share a path and the later one
            // replaces the earlier.
            String filePath = dateDir + File.separator + instanceId + "_" + transactionId + "_" + startTimeInMillis + ".json";
            // Doubles every backslash, e.g. a Windows separator becomes two backslashes; the
            // doubled form is the key in both path-keyed maps.
            filePath = filePath.replaceAll("\\\\", "\\\\\\\\");
            try {
                // The per-date map is created lazily the first time a trace falls on that date.
                if (!dateWiseTracesMap.containsKey(dateDir) || dateWiseTracesMap.get(dateDir) == null) {
                    dateWiseTracesMap.put(dateDir, new HashMap<String, String>());
                }
                dateWiseTracesMap.get(dateDir).put(filePath, serializeTraceJsonToString(traceJson));
            } catch (Exception ex) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Exception while generating trace json and writing it to a file.", ex);
                return;
            }
            MiMetrics.removeProcessedMetrics(transactionDetails);
            // Column order is transaction id, instance id, start time, response time, SQL-escaped
            // details JSON, traceInfo and an error flag of 1 or 0.
            Object[] metrics = new Object[] { transactionId, instanceId, startTimeInMillis, rs, EscapeUtil.escSplCharsAsSQL(JSONObject.toJSONString(transactionDetails)), traceInfo,(isErrorTrace ? 1 : 0)};
            Map mapData = APMDataTableType.TRACE_INFO.constructMap(DataType.META, applicationId, metrics, additional);
            // Keyed by the same path as the trace file, which is how run finds blockid and
            // tracesize later.
            metaDataValues.put(filePath, mapData);
            
            // Without app logs no record is built, traceMetrics stays empty and run pushes
            // nothing.
            if(isAppLogsSupported){
                Map<String,Object> traceDetailsMap = new HashMap<>();
                // Copies the metadata row so the entries added below do not change the stored row.
                traceDetailsMap.putAll(mapData);
                traceDetailsMap.put("complete_txnName",actualTxnName);
                traceDetailsMap.put(RawTableSchema.Column.exceptions.name(), exceptionNames.length() > 0 ? exceptionNames.toString() : null);
		        traceDetailsMap.put(RawTableSchema.Column.operations.name(), dbOperations.length() > 0 ? dbOperations.toString() : null);
                traceDetailsMap.putAll(parameters);
                traceDetailsMap.put("txnName", transactionName);
                traceDetailsMap.put("filePath", filePath);
                // Returns four lists in fixed order: external component ids, failed component ids,
                // external names, failed names; all four are present even when the scan fails.
                List<List> compIdList = getFailedComponentIdList(traceJson);
                traceDetailsMap.put("externalComponents",StringUtils.getAsCSV(compIdList.get(0), false));
                traceDetailsMap.put("failedComponents",StringUtils.getAsCSV(compIdList.get(1), false));
                traceDetailsMap.put("externalComponentNames", StringUtils.getAsCSV(compIdList.get(2), false));
                traceDetailsMap.put("failedComponentNames", StringUtils.getAsCSV(compIdList.get(3), false));
                // The value is never null here, being either the reported count or DEFAULT; only
                // DEFAULT triggers the fallback, which parses the second trace data element and
                // only when there are more than two.
                if(traceDetailsMap.get(RawTableSchema.Column.methodcount.name()).equals("DEFAULT")) {
                    traceDetailsMap.put(RawTableSchema.Column.methodcount.name(), traceData.size() > 2 ? getMethodCallsCount((String)traceData.get(1)) : null);
                }
                traceDetailsMap.put("loginfo",logInfo);
                // getMethodCalls removes the first entry of the trace's method array; it runs
                // after serialization and after the component scan, so neither sees the removal,
                // and the query spans at index 1 are not affected.
                traceDetailsMap.put("message", getMethodCalls(traceJson));
                traceDetailsMap.put("trace_id", traceId);
                traceDetailsMap.put("path", path);
                if(requestAttributes != null && !requestAttributes.isEmpty()) {
                    traceDetailsMap.put("req_attr", requestAttributes);
                }
                // Serverless records get the function's subtype or applogic; an instance that is
                // neither gets no childType.
                if(isServerless) {
                    ServerlessApplicationInfo appInfo = APMInsightDBUtil.getServerlessApplicationInfo(applicationId);
                    if(appInfo != null) {
                        if (appInfo.getFunctionIds().contains(instanceId)) {
                            FunctionInfo funInfo = appInfo.getFunctionInfoById(instanceId);
                            traceDetailsMap.put("childType",funInfo.getSubType());
                        } else if (appInfo.getAppLogicIds().contains(instanceId)) {
                            traceDetailsMap.put("childType","applogic");
                        }
                    }
                } else {
                    traceDetailsMap.put("s247mongroupids",monGroupIds);
                    traceDetailsMap.put("childType", ResourceType.INSTANCE.getShortName());
                }
                traceDetailsMap.put("queryspans", getQuerySpans(traceJson));
                traceMetrics.add(traceDetailsMap);
            }
        }
        else {
            // Only the threshold in force is logged, not the transaction name.
            APMInsightLogger.getLogger().log(Level.INFO, "Skiping trace for txn :: " + traceThreshold);
        }
    }

    /**
     * Splits the details map in one pass: MiMetrics keys stay and add their computed meta column
     * to the result, computed from the whole details map, while any other key, e.g. foo, moves to
     * the result under its own name and is removed from the details through the iterator; valueOf
     * is reached only after contains confirms the key.
     */
    private Map processAdditionalMetrics(Map txnDetails) {
        Map miData = new HashMap();
        Iterator<Map.Entry<String, Object>> itr = txnDetails.entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry<String, Object> entry = itr.next();
            String key = entry.getKey();
            if(MiMetrics.contains(key)) {
                MiMetrics each = MiMetrics.valueOf(key);
                miData.put(each.getMetaColumn(),each.processMetaData(txnDetails));
            } else {
                miData.put(key, entry.getValue());
                itr.remove();
            }
        }
        return miData;
    }
    
    /**
     * Keeps only names with a known id; the TreeSets drop duplicates and sort, so the CSV of names
     * is alphabetical and at most the 40 lowest ids go into the id string.
     */
    private String processDbOpns(List dbOpns, StringBuilder dbOpnStr) {
        TreeSet opnIds = new TreeSet<>();
        TreeSet opnNames = new TreeSet<>();
        for (Object dbOpn : dbOpns) {
            String dbopn = (String) dbOpn;
            if(allDBOperationInfo.containsKey(dbopn)){
                opnNames.add(dbOpn);
                Long opnId = StringUtils.getAsLong(allDBOperationInfo.get(dbopn));
                opnIds.add(opnId);
            }
        }
        if(!opnNames.isEmpty()){
            dbOpnStr.append(StringUtils.getAsCSV(opnNames.toArray(),false));
        }
        return toMultiValueFormat(opnIds,40l);
    }
    
    /**
     * Asks for components of application ids 0 and this application, joining the first column with
     * '|' into a regex alternation; any failure yields null, which turns off external call
     * matching.
     */
    private String getExternalCallsRegex() {
        try {
            String extComponentsQuery = SQLQueryAPI.getSQLString("get.extcomponents.byapp", new Object[]{StringUtils.getAsCSV(new Object[]{0, applicationId}, false)});
            return SQLQueryAPI.getAsCSV(extComponentsQuery, 1, '|', false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads err_clz from each log entry and skips entries without one or with an unknown class;
     * the 20 lowest ids are formatted and the sorted names appended to excepStr.
     */
    public String processExceptions(List<JSONObject> logInfo, StringBuilder excepStr) {
        TreeSet<Long> excIds = new TreeSet<>();
        TreeSet<String> excNames = new TreeSet<>();
        for (JSONObject each : logInfo) {
            String excName = (String) each.get("err_clz");
            if (excName != null && allExceptions.containsKey(excName)) {
                excNames.add(excName);
                Long excId = StringUtils.getAsLong(allExceptions.get(excName));
                excIds.add(excId);
            }
        }
        if(!excNames.isEmpty()){
            excepStr.append(StringUtils.getAsCSV(excNames.toArray(),false));
        }
        return toMultiValueFormat(excIds,20l);
    }

    /**
     * Ids come out ascending. For a larger set, headSet of the element just past the limit keeps
     * the lowest limit ids, e.g. {3, 5, 9} with limit 2 gives headSet(9) = {3, 5} and the string
     * _3__5_; an empty set gives an empty string.
     */
    public String toMultiValueFormat(TreeSet<Long> ts, Long limit){
        StringBuilder sb = new StringBuilder();
        // keep only the first 'limit' ids
        SortedSet sortSet = ts.size() > limit ? ts.headSet(ts.stream().skip(limit).findFirst().get()): ts;
        Iterator<Long> itr = sortSet.iterator();
        while (itr.hasNext()){
            sb.append("_").append(itr.next()).append("_");
        }
        return sortSet.size() > 0 ? sb.toString() : "";
    }

    private void checkNull() {
        allWebTxnsInfo = allWebTxnsInfo != null ? allWebTxnsInfo : new ConcurrentHashMap();
        allBGTxnsInfo = allBGTxnsInfo != null ? allBGTxnsInfo : new ConcurrentHashMap();
        allDBOperationInfo = allDBOperationInfo != null ? allDBOperationInfo : new ConcurrentHashMap();
        allExceptions = allExceptions != null ? allExceptions : new ConcurrentHashMap();
    }

    /**
     * Reads the method entries in the first element of the trace JSON and maps each one to a
     * component key, keeping only components marked external. Ids and names are each collected
     * once, and an id is counted as failed only when its entry has hasExcTrace set to true.
     */
    private List getFailedComponentIdList(JSONArray traceDataArray) {
        String ipRegex = "\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}:\\d{1,5}";
        Pattern ipPattern = Pattern.compile(ipRegex);
        List<List> result = new ArrayList<>();
        List<Long> compIdList = new ArrayList<>();
        List<Long> failedCompIdList = new ArrayList<>();
        List<String> extCompNames = new ArrayList<>();
        List<String> failedCompNames = new ArrayList<>();
        try{
            List<JSONObject> traceDataList = (List<JSONObject>) traceDataArray.get(0);
            for(JSONObject traceJson : traceDataList) {
                String metric = (String) traceJson.get("metric");
                String compName = (String) traceJson.get("component");
                Matcher ipMatcher = ipPattern.matcher(metric);
                String key = "";
                try {
                    if (ipMatcher.find()) {
                        String[] hostDataArray = ipMatcher.group().split(":");
                        // Loopback hosts are replaced with the instance's own host so the key
                        // matches the component stored for that host.
                        if (hostDataArray[0].matches("localhost|127.0.0.1|0.0.0.0") && insInfo != null) {
                            hostDataArray[0] = insInfo.getHost();
                        }
                        key = compName + "-" + InsightUtilApi.getEncryptedValue(applicationId, hostDataArray[0]) + ":" + hostDataArray[1];
                    } else if (compName.equalsIgnoreCase("HTTP CALL")) {
                        String[] metricData  = metric.split("- ");
                        String hostName = "";
                        String host = metricData[metricData.length - 1];
                        if(host.startsWith("http")) {
                            String[] metricSplit = metric.split("/");
                            hostName = metricSplit.length >= 3 ? metricSplit[2] : "unknown";
                        } else {
                            if(host.startsWith("/")) {
                                hostName = host.split("/")[1];
                            } else {
                                hostName = host.split("/")[0];
                            }
                        }
                        key = compName + "-";
                        if(hostName.contains(":")) {
                            String[] hostDataArray = hostName.split(":");
                            key += hostDataArray.length >= 2 ? InsightUtilApi.getEncryptedValue(applicationId, hostDataArray[0]) + ":" + hostDataArray[1] : InsightUtilApi.getEncryptedValue(applicationId, hostDataArray[0]);
                        } else {
                            key += InsightUtilApi.getEncryptedValue(applicationId, hostName) + ":" + (metric.startsWith("https:")? "443":"80");
                        }
                    }
                    if(!StringUtils.isEmptyString(key) && allComponentsInfo.containsKey(key)) {
                        ComponentInfo compInfo = (ComponentInfo) JSONConverter.getDataAsObject((String) allComponentsInfo.get(key), ComponentInfo.class);
                        if (compInfo.isExtComponent()) {
                            Long compId = compInfo.getComponentId();
                            if(!compIdList.contains(compId)) {
                                compIdList.add(compInfo.getComponentId());
                                if(!extCompNames.contains(compInfo.getComponentName())) {
                                    extCompNames.add(compInfo.getComponentName());
                                }
                            }
                            if(!failedCompIdList.contains(compId)) {
                                if (traceJson.containsKey("hasExcTrace") && (Boolean) traceJson.get("hasExcTrace")) {
                                    failedCompIdList.add(compId);
                                    if(!failedCompNames.contains(compInfo.getComponentName())) {
                                        failedCompNames.add(compInfo.getComponentName());
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting failed external component id : " + metric, e);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception in getting component id list from trace data.", e);
        }
        result.add(compIdList);
        result.add(failedCompIdList);
        result.add(extCompNames);
        result.add(failedCompNames);
        return result;
    }

    /**
     * Reads the third space-separated word of a string starting Total Calls:, e.g. Total Calls: 25
     * gives 25; any other string gives null.
     */
    private Integer getMethodCallsCount(String traceInfo) {
        if (!StringUtils.isEmptyString(traceInfo) && traceInfo.startsWith("Total Calls: ")) {
            return StringUtils.getAsInteger(traceInfo.split(" ")[2]);
        }
        return null;
    }

    /**
     * The second element of the trace JSON holds the query spans; when it is missing, the error is
     * logged and null is returned.
     */
    private JSONArray getQuerySpans(JSONArray traceData) {
        try{
            return (JSONArray)traceData.get(1);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting query span array.", e);
        }
        return null;
    }

    /**
     * Returns the comma-joined metrics of method entries whose component fully matches the
     * external pattern, skipping un-instrumented ones, e.g. GET /a,GET /b; no matches gives null.
     * It removes the first entry of the method array in place, so it must run after anything else
     * that reads that array.
     */
    private String getMethodCalls(JSONArray traceData) {
        if(traceData.isEmpty() || StringUtils.isEmptyString(externalCallsRegex)) {
            return null;
        }
        StringBuilder methodCalls = new StringBuilder();
        try {
            JSONArray methodsArray = (JSONArray)traceData.get(0);
            methodsArray.remove(0);
            for(Object eachMethodData : methodsArray) {
                Map eachMethodMap = (Map) eachMethodData;
                String metric = (String) eachMethodMap.get("metric");
                String component = (String) eachMethodMap.get("component");
                if(externalPattern.matcher(component).matches() && !metric.startsWith("Un-Instrumented")) {
                    methodCalls.append(metric).append(",");
                }
            }
            if(methodCalls.length() == 0) {
                return null;
            } else {
                StringUtils.removeLastChar(methodCalls, ',');
            }
        } catch (Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting method names from trace.", e);
            return null;
        }
        return methodCalls.toString();
    }

    /**
     * Applies three renaming stages in order: whole-name grouping, prefix grouping, then grouping
     * by position. Each rename is cut to 149 characters and collapsed again with the same regex as
     * processTraceData; the skip pattern is checked last against the final name. An exception
     * returns the name as it stood when the failure happened.
     */
    private String checkTransactionConfig(String transactionName) {
        try {
            String normalizeRegex = "(?<!^)(\\/)"+skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))";
            if (transactionGrouping != null) {
                String groupPattern = (String) transactionGrouping.get("transaction.grouping");
                Set<String> keys = transactionGrouping.keySet();
                for (String key : keys) {
                    // Keys are whole-name regexes; the first key that matches replaces the name
                    // with its value and ends this stage.
                    if (Pattern.matches(key, transactionName)) {
                        transactionName = (String) transactionGrouping.get(key);
                        transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
                        transactionName = transactionName.replaceAll(normalizeRegex, "$1*");
                        break;
                    }
                }
            }
            if (prefixMatching != null) {
                Set<String> keys = prefixMatching.keySet();
                for (String key : keys) {
                    // A key is a comma list of alternatives, e.g. /shop,/store becomes
                    // (/shop)|(/store). Only a match at the very start counts, so /store/items
                    // with value /catalog becomes /catalog/items; every key is tried in turn
                    // against the current name.
                    Pattern pattern = Pattern.compile("(" + key.replaceAll(",", ")|(") + ")");
                    Matcher matcher = pattern.matcher(transactionName);
                    while (matcher.find()) {
                        if (matcher.start() == 0) {
                            transactionName = (String) prefixMatching.get(key) + transactionName.substring(matcher.end());
                            transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
                            transactionName = transactionName.replaceAll(normalizeRegex, "$1*");
                            break;
                        }
                    }
                }
            }

            if (transactionGroupingByPosition != null) {
                Set<String> keys = transactionGroupingByPosition.keySet();
                for (String key : keys) {
                    if (Pattern.matches(key, transactionName)) {
                        String[] input = (String[]) transactionGroupingByPosition.get(key);
                        String[] tnxArray = transactionName.split("/");
                        int position = Integer.parseInt(input[0]);
                        if (position < tnxArray.length) {
                            tnxArray[position] = input[1];
                            transactionName = String.join("/", tnxArray);
                            transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
                            transactionName = transactionName.replaceAll(normalizeRegex, "$1*");
                            break;
                        }
                    }
                }
            }

            if (!StringUtils.isEmptyString(skipTxnPattern) && Pattern.matches(skipTxnPattern, transactionName)) {
                return "";
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while checking transaction config for txn" + transactionName, e);
        }
        return transactionName;
    }

    /**
     * Must run after agentConfigInfo and isServerless are set; a serverless application keeps the
     * default trace flags, since run keeps every serverless trace anyway.
     */
    private void loadAgentConfigurations() {
        transactionGrouping =  (Map) APMInsightDBUtil.getTransactionConfig(applicationId,"transaction.grouping", agentConfigInfo);
        transactionGroupingByPosition =  (Map) APMInsightDBUtil.getTransactionConfig(applicationId,"transaction.grouping.by.position", agentConfigInfo);
        prefixMatching =  (Map) APMInsightDBUtil.getTransactionConfig(applicationId,"transaction.prefix.grouping", agentConfigInfo);
        skipTxnPattern =  (String) APMInsightDBUtil.getTransactionConfig(applicationId,"transaction.skip.patterns", agentConfigInfo);

        if (agentConfigInfo != null) {
            this.skipGroupingTxnPattern = (String) agentConfigInfo.getAgentSpecificConfig().get("transaction.keyword.skip.grouping");
        }

        if (StringUtils.isEmptyString(skipGroupingTxnPattern)) {
            this.skipGroupingTxnPattern = "";
        } else {
            // Builds a lookahead that stops a segment from collapsing, e.g. the keywords api,v2
            // become (?!api(\/|\z)|v2(\/|\z)), so segments named exactly api or v2 keep their
            // text.
            this.skipGroupingTxnPattern = this.skipGroupingTxnPattern + "(\\/|\\z)";
            this.skipGroupingTxnPattern = "(?!" + skipGroupingTxnPattern.replaceAll(",", "(\\\\/|\\\\z)|") + ")";
        }

        if(!isServerless && agentConfigInfo != null) {
            isWebTraceEnabled = agentConfigInfo.isTraceEnabled();
            // The configured threshold is in seconds and is scaled by SECOND into the unit used
            // for response times.
            webTraceThreshold = agentConfigInfo.getTraceThreshold() * SECOND;
            isUniqueExecutionTraceEnabled = StringUtils.getAsBoolean(agentConfigInfo.getAgentSpecificConfig().get("transaction.trace.unique.execution"));
            // Background traces get their own flag, and their own threshold when one is given,
            // only if the tracking key is present; otherwise they copy the web settings.
            if(agentConfigInfo.getAgentSpecificConfig().containsKey("bgtransaction.tracking.enabled")) {
                isBgTraceEnabled = StringUtils.getAsBoolean(agentConfigInfo.getAgentSpecificConfig().get("bgtransaction.trace.enabled"));
                if(agentConfigInfo.getAgentSpecificConfig().containsKey("bgtransaction.trace.threshold")) {
                    bgTraceThreshold = StringUtils.getAsFloat(agentConfigInfo.getAgentSpecificConfig().get("bgtransaction.trace.threshold"), null) * SECOND;
                }
            }
            else {
                isBgTraceEnabled = isWebTraceEnabled;
                bgTraceThreshold = webTraceThreshold;
            }
        }
    }
    /**
     * The applicationId parameter shadows the field. Null configs are stored as well, and
     * containsKey then returns them without asking the database again.
     */
    private Map  getCachedTransactionConfig(long applicationId,long keyTransactionId){
        if(txnConfigCache.containsKey(keyTransactionId)){
            return txnConfigCache.get(keyTransactionId);
        }
        Map txnConfig = (Map)APMInsightDBUtil.getTransactionConfig(applicationId,keyTransactionId);
        txnConfigCache.put(keyTransactionId,txnConfig);
        return txnConfig;
    }

}
