/*
 * Turns one batch of agent metric records for one application and instance into batched SQL
 * inserts, application-log JSON documents and data-lake payloads. The constructor loads snapshots
 * of the application's known transactions, DB operations, components, exceptions and app
 * parameters, along with the resource limits and the transaction-grouping configuration. run then
 * sends each record, by its namespace, name and path, to a handler. The handler resolves or
 * creates the resource id and adds rows through addOrUpdateInsertQuery or JSON documents to
 * apmDataList. All handlers share these snapshot maps, limit flags and output buffers, and nothing
 * is flushed until the end of run, so an instance is built to process its list once.
 */
package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.APMInsightLogsAPI;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;
import com.calvodex.logs.server.dao.DataLakeHistogramNumericData;
import com.calvodex.logs.server.dao.DataLakeNumericData;
import com.calvodex.logs.server.dao.DataLakePayload;
import com.calvodex.logs.server.dao.datalake.singlenumeric.Metric;
import com.calvodex.logs.server.dao.datalake.singlenumeric.MetricType;
import com.calvodex.logs.server.dao.datalake.singlenumeric.Payload;
import com.calvodex.logs.server.dao.datalake.singlenumeric.Units;
import com.calvodex.logs.server.dao.datalake.singlenumeric.Value;
import com.calvodex.logs.server.util.DataLakeCommonUtil;
import com.calvodex.logs.server.util.DataLakeLogsUtilService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * run is the only processing entry point. Every lookup the handlers need is loaded eagerly by the
 * constructor, so creating an instance already costs several DB and cache reads.
 */
public class MetricDataProcessor extends ThreadLocalsPropagator implements Runnable, MetricConstants {

    private final long applicationId;
    private final long instanceId;
    private final List metricDataList;
    private final OperationContext context;
    /**
     * Name-to-id maps for web and background transactions, with the ids stored as strings. Names
     * created during the batch are added here, so later records in the same batch reuse the new
     * id.
     */
    private Map allWebTxnsInfo;
    private Map allBGTxnsInfo;
    /**
     * Maps from a transaction id string to its TransactionInfo JSON, used to find the
     * key-transaction id. The web map is filled from the DB when a lookup misses.
     */
    private Map allWebTxnInfoMap;
    private Map allBGTxnInfoMap;
    /**
     * Name-keyed snapshots: DB operations as 'op/table', components as 'name-host:port',
     * exceptions by name, and app parameters as 'name-type' or 'name - type'. The handlers treat
     * an id of -1 from StringUtils.getAsLong as not yet created.
     */
    private Map allDBOperationInfo;
    private Map allComponentsInfo;
    private Map allExceptions;
    private Map allAppParameters;
    /**
     * Maps an app parameter id string to a monitor id. It is used only to refresh the
     * communication time of parameters that have a monitor.
     */
    private Map allKeyParamIdMap;
    /**
     * Full-match regex. checkTransactionConfig drops any transaction whose final, rewritten name
     * matches it.
     */
    private String skipTxnPattern;
    /**
     * Maps a regex to a replacement name. In checkTransactionConfig, the first key that fully
     * matches replaces the whole transaction name.
     */
    private Map transactionGrouping;
    /**
     * Maps a regex to a two-element String array holding a segment position and its replacement.
     */
    private Map transactionGroupingByPosition;
    /**
     * Maps comma-separated prefix alternatives to the prefix that replaces them.
     */
    private Map prefixMatching;
    /**
     * Per-user caps. Every new transaction, component, DB operation, exception and app parameter
     * is checked against these before it is created.
     */
    private ResourceLimit limit;
    private Map<String, List<Object>> insertQueries = new HashMap<String, List<Object>>();
    /**
     * Nine-element rows from handleExceptionsMetric and handleErrorsMetric. run pushes them to the
     * logs in a single call.
     */
    private List<Object[]> exceptionDataForLogs = new ArrayList<Object[]>();
    private boolean isAppLogsSupported;
    private boolean isDBOperationNormalizationEnabled;
    /**
     * Per-batch memo from a mapped agent key to an instance id, so each key is resolved by
     * InsightUtilApi only once. Whatever that lookup returns is memoized.
     */
    private Map<String, Long> agentKeyVsInsId = new HashMap<>();
    /**
     * The constructor turns this into either an empty string or a negative lookahead. It is then
     * spliced into every regex that normalises transaction names.
     */
    private String skipGroupingTxnPattern;
    /**
     * Data-lake buffers filled during processing. run sends each non-empty buffer in one push.
     */
    private List<DataLakePayload> appParamPayload;
    private List<Payload> appParamSingleNumericPayload;
    private List<DataLakePayload> componentPayload;
    private DataLakeCommonUtil datalakeCommonUtil;
    private ApplicationInfo appInfo;
    /**
     * Web transaction ids that the agent flagged isBTxn but that are not yet key transactions. One
     * partition update in run covers all of them.
     */
    private ArrayList<Long> businessTxnIds = new ArrayList<>();
    private InstanceInfo instanceInfo;
    /**
     * Loaded only when no ApplicationInfo exists for the id. formatAPMData then takes the
     * application and instance names from it.
     */
    private ServerlessApplicationInfo serverlessAppInfo;
    private String monitorKey;
    /**
     * True when the instance type name starts with JAVA's name. DB operations from such instances
     * are filtered to the allowed verb list.
     */
    private boolean isJavaInstance = false;
    /**
     * Application-log documents built by formatAPMData, formatDataBaseData and
     * processDataForAppParamAPMDataLogs. run sends them all in one call.
     */
    JSONArray apmDataList = new JSONArray();
    /**
     * Limit flags, set by the constructor from snapshot sizes and switched on later when the
     * shared cache map reaches the cap. Once a flag is true, new resources of that kind are
     * dropped without another cache read.
     */
    private boolean iswebTxnsLimitExceeded;
    private boolean isBGTxnsLimitExceeded;
    private boolean isDBOperationLimitExceeded;
    private boolean isComponentsLimitExceeded;
    private boolean isExceptionsLimitExceeded;
    private boolean isAppParametersLimitExceeded;
    private boolean isZohoCorpUser;
    /**
     * Filled only when the collector check in the constructor passes. Otherwise both stay null and
     * are written as null into log documents and component tags.
     */
    private String groupIdsCSV;
    private List<Long> monGroupIds;
    /**
     * Set when any component is created. run then calls InsightUtilApi.notifyADDM once for the
     * application.
     */
    private boolean isNewComponentAdded = false;
    /**
     * Maps a transaction id string to monitor group ids. The ids are copied into transaction log
     * documents and passed along with the exception rows.
     */
    private Map<String, List<String>> txnIdVsGroupIds = new HashMap<>();
    /**
     * Maps a resource type's display name to the names dropped at a limit. Repeats are kept, so
     * the logged count counts occurrences, not distinct names.
     */
    private Map<String, List<String>> droppedResourcesMap;

    /**
     * Loads everything the handlers read, so lookups inside the batch hit memory. Two steps must
     * come first: checkNull before the limit flags compare map sizes, and the rewrite of
     * skipGroupingTxnPattern before any regex is built from it.
     */
    public MetricDataProcessor(long applicationId, long instanceId, List metricDataList, OperationContext context) {
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.metricDataList = metricDataList;
        this.context = context;
	limit = InsightUtilApi.getUserResourceLimit();
	allWebTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, true);
	allBGTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, true);
	allWebTxnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
	allBGTxnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, false);
	allDBOperationInfo = APMInsightDBUtil.getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_NAME_VS_ID");
	allComponentsInfo = APMInsightDBUtil.getComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_NAME_VS_OBJECT");
	allExceptions = APMInsightDBUtil.getAllExceptionsByApp(applicationId, "EXCEPTION_INFO_MAP_NAME_VS_ID");
	allAppParameters = APMInsightDBUtil.getAllAppParametersByApp(applicationId, "APP_PARAMETER_INFO_MAP_NAME_VS_ID");
	allKeyParamIdMap=APMInsightDBUtil.getAllKeyAppParamIdsMap(applicationId);
	isAppLogsSupported = InsightUtilApi.isAppLogsEnabled();
	appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
	appParamPayload = new ArrayList<>();
	appParamSingleNumericPayload = new ArrayList<>();
	componentPayload = new ArrayList<>();
	datalakeCommonUtil = new DataLakeCommonUtil();
	// The mapped key for the application id. It is written as the agent uid field in every log
	// document.
	monitorKey = InsightUtilApi.getMappedKeyForInstanceId(this.applicationId);
	txnIdVsGroupIds = APMInsightDBUtil.getAllTxnIdVsGroupIds(applicationId);
	// The agent config is read once here and passed to every getTransactionConfig call and to the
	// DB normalisation check.
	AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(applicationId);
	skipTxnPattern = (String) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.skip.patterns", agentConfig);
	transactionGrouping = (Map) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.grouping", agentConfig);
	transactionGroupingByPosition = (Map) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.grouping.by.position", agentConfig);
	prefixMatching = (Map) APMInsightDBUtil.getTransactionConfig(applicationId, "transaction.prefix.grouping", agentConfig);
	isDBOperationNormalizationEnabled = APMInsightDBUtil.getDBOperationNormalizationConfig(agentConfig);
	if (agentConfig != null) {
		// A comma-separated list of keywords whose path segments must never be replaced by '*'.
		skipGroupingTxnPattern = (String) agentConfig.getAgentSpecificConfig().get("transaction.keyword.skip.grouping");
	}
	// When there is no ApplicationInfo, the id is looked up as a serverless application.
	// instanceInfo then stays null and isJavaInstance stays false.
	if (appInfo == null) {
		serverlessAppInfo = APMInsightDBUtil.getServerlessApplicationInfo(this.applicationId);
	}else {
		try {
			// A failure here is logged and leaves isJavaInstance false, so construction still
			// completes.
			instanceInfo = appInfo.getInstanceInfoById(instanceId);
			if (instanceInfo != null) {
				isJavaInstance= instanceInfo.getiType().name().startsWith(InstanceType.JAVA.name());
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "An exception occurred while verifying the agent type of the instance.", e);
		}
	}
	// Keywords that must not be grouped become a negative lookahead in the grouping regex
	if (StringUtils.isEmptyString(skipGroupingTxnPattern)) {
		skipGroupingTxnPattern = "";
	} else {
		// Example: 'v2,beta' first becomes 'v2,beta(\/|\z)' and then '(?!v2(\/|\z)|beta(\/|\z))'.
		// Placed right after a slash in the normalising regex, this stops a segment that is
		// exactly v2 or beta from becoming '*'.
		skipGroupingTxnPattern = skipGroupingTxnPattern + "(\\/|\\z)";
		skipGroupingTxnPattern = "(?!" + skipGroupingTxnPattern.replaceAll(",", "(\\\\/|\\\\z)|") + ")";
	}
	// Replaces null snapshots with empty maps, so the size comparisons below always have a map to
	// measure.
	checkNull();
	// A flag is true when the snapshot already holds at least the cap. For example, 200 known web
	// transactions with a limit of 200 sets it, and new names are dropped without a cache read.
	iswebTxnsLimitExceeded = allWebTxnsInfo.size() >= limit.getWebTxnLimit();
	isBGTxnsLimitExceeded = allBGTxnsInfo.size() >= limit.getBgTxnLimit();
	isComponentsLimitExceeded = allComponentsInfo.size() >= limit.getCompLimit();
	isDBOperationLimitExceeded = allDBOperationInfo.size() >= limit.getDbOpnsLimit();
	isExceptionsLimitExceeded = allExceptions.size() >= limit.getExcLimit();
	isAppParametersLimitExceeded = allAppParameters.size() >= limit.getAppParamLimit();
	isZohoCorpUser = InsightUtilApi.isZohoCorpUser();
	// Monitor group ids are fetched only for this collector. The anonymous list just wraps the
	// single application id.
	if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
		monGroupIds = InsightUtilApi.getMonitorGroupsIdsAssociatedToMonitors(new ArrayList<Long>() {{ add(applicationId);}});
		groupIdsCSV = StringUtils.getAsCSV(monGroupIds, false);
	}
	droppedResourcesMap = new HashMap<>();
    }

    /**
     * Processes every record in list order, then flushes in this order: batched SQL inserts,
     * exception and error rows to the logs, log documents, the three data-lake payloads, the
     * business-transaction partition update, the dropped-resource log, and finally the component
     * notification. A null metricDataList does nothing at all.
     */
    @Override
    public void run() {
        if(metricDataList != null) {
            for (List metricInfo : (List<List>) metricDataList) {
                // Each record is [nameInfo, data]. Records shorter than two elements, or with a
                // null part, are skipped silently.
                if (metricInfo == null || metricInfo.size() < 2 || metricInfo.get(0) == null || metricInfo.get(1) == null) {
                    continue;
                }
                Map metricNameInfo = (Map) metricInfo.get(0);
                List eachMetricDataList = (List) metricInfo.get(1);
                Map additionalMetrics = null;
                List metricData;
                // data is either the values list itself, such as [1200, 20, 500, 10], or [values,
                // additionalMetrics]. The additional map is read only when exactly two elements
                // are present.
                if (eachMetricDataList.get(0) instanceof List) {
                    metricData = (List) eachMetricDataList.get(0);
                    if (eachMetricDataList.size() == 2) {
                        additionalMetrics = (Map) eachMetricDataList.get(1);
                    }
                } else {
                    metricData = eachMetricDataList;
                }
                String metricNameSpace = (String) metricNameInfo.get("ns");
                String metricName = (String) metricNameInfo.get("name");
		String httpMethod =  String.valueOf(metricNameInfo.get("method"));
                String path = metricNameInfo.get("path") != null ? (String) metricNameInfo.get("path") : null;
                // async is null when the key is absent and otherwise parsed by
                // StringUtils.getAsBoolean. Only path metrics write it into a log document.
                Boolean async = metricNameInfo.get("async") != null ? StringUtils.getAsBoolean(metricNameInfo.get("async")) : null;
                processMetricData(metricName, metricNameSpace, metricData, additionalMetrics, path, async, httpMethod);
            }
		// Element 0 is the counter, so only the elements after it are SQL statements, executed one
		// by one through DataProcessorAPI.insertData.
		for (Map.Entry<String, List<Object>> eachQuery : insertQueries.entrySet()) {
			if (eachQuery.getValue().size() > 1) {
				for (Object insertQuery : eachQuery.getValue().subList(1, eachQuery.getValue().size())) {
					DataProcessorAPI.insertData(insertQuery.toString());
				}
			}
		}

		// Exception rows and HTTP error rows are sent together in one call. Only transaction-level
		// rows are ever added to this list.
		if (!exceptionDataForLogs.isEmpty() && !APMInsightLogsAPI.pushExceptionData(applicationId, exceptionDataForLogs, monGroupIds, txnIdVsGroupIds)) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Pushing exception data to logs failed.");
		}
		if (isAppLogsSupported && apmDataList.size() > 0) {
			InsightUtilApi.insertTxnDataToAppLogs("s247metricsapmdata", apmDataList);
		}
		
		// App-parameter payloads are pushed only for this collector, and only when both the user
		// flag and app logs are on. If DataLakeLogsUtilService has no instance, the push is
		// skipped without a log line.
		if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) && isZohoCorpUser && isAppLogsSupported && !appParamPayload.isEmpty()) {
			String appKey = APMInsightDBUtil.getAppKeyForDataLake(InsightUtilApi.getActualUserId(), "APP_PARAM_DATA_LAKE_", "App Param Data Lake");
			if (DataLakeLogsUtilService.getInstance() != null) {
				DataLakeLogsUtilService.getInstance().pushPayloadToDataLake(appKey, appParamPayload);
			}
		}
		
		// The single-numeric path is governed by its own switch in DataLakeCommonUtil. The
		// per-parameter payloads are merged into one string by
		// Payload.getFinalPayloadStringFromList before the push.
		if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) && datalakeCommonUtil.isSingleNumericAppParamEnabled()) {
			APMInsightLogger.getLogger().log(Level.WARNING, "Single Numeric App param enabled");
			if(!appParamSingleNumericPayload.isEmpty()) {
				String appKey = APMInsightDBUtil.getAppKeyForSingleNumericDataLake(InsightUtilApi.getActualUserId(), "APM_APP_PARAM_", "APM App Params");
				APMInsightLogger.getLogger().log(Level.WARNING, "Appkey for single numeric :: "+appKey);
				if (DataLakeLogsUtilService.getInstance() != null) {
					DataLakeLogsUtilService.getInstance().pushSingleNumericPayloadToDataLake(appKey, Payload.getFinalPayloadStringFromList(appParamSingleNumericPayload));
				}
			}
		}
		if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) && isAppLogsSupported && !componentPayload.isEmpty()) {
			String appKey = APMInsightDBUtil.getAppKeyForDataLake(InsightUtilApi.getActualUserId(), "COMPONENT_DATA_LAKE_", "Component Data Lake");
			if (DataLakeLogsUtilService.getInstance() != null) {
				DataLakeLogsUtilService.getInstance().pushPayloadToDataLake(appKey, componentPayload);
			}
		}
		// All flagged business transactions are updated by one statement built from a CSV of their
		// ids. A failure is logged and does not stop the remaining steps.
		if(businessTxnIds.size() > 0) {
			try {
				String query = SQLQueryAPI.getSQLString("update.business.transaction.partition", new Object[] {1, StringUtils.getAsCSV(businessTxnIds, false)});
				SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			} catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.WARNING, "Exception Occured While updating business txn" + e);
			}
		}
		
		// Logged once per batch, so a kind of resource dropped by many records produces two lines
		// in total rather than one per record.
		printDroppedResourceNames();
		if (isNewComponentAdded) {
			InsightUtilApi.notifyADDM(applicationId);
		}
        }
    }

    /**
     * Dispatch order matters. A non-empty path wins over everything else: a web transaction record
     * with a path goes to the transaction-path handler, and an empty namespace with a path is a
     * path metric, not an instance metric. Example: namespace 'transaction/http/cart/7?x=1' with
     * no path is a web transaction metric, cut to 'transaction/http/cart/7' before normalisation.
     * Unrecognised namespaces are ignored.
     */
    private void processMetricData(String metricName, String metricNameSpace, List metricData, Map additionalMetrics, String path, Boolean isAsync, String httpMethod) {
        if (isTransactionPathMetrics(metricNameSpace, metricName, path)) {
            handleTransactionPathMetrics(metricName, metricNameSpace, metricData, additionalMetrics, path, isAsync, httpMethod);
        } else if (isPathMetrics(metricNameSpace, metricName, path)) {
            handlePathMetrics(metricName, metricNameSpace, metricData, additionalMetrics, path, isAsync, httpMethod);
        } else if (isInstanceMetric(metricNameSpace, metricName)) {
            handleInstanceMetric(metricName, metricNameSpace, metricData, additionalMetrics);
        } else if (isWebTransactionMetric(metricNameSpace, metricName)) {
            if (metricNameSpace.indexOf("?") > -1) {
                metricNameSpace = metricNameSpace.substring(0, metricNameSpace.indexOf("?"));
            }
            handleWebTransactionMetric(metricName, metricNameSpace, metricData, additionalMetrics, httpMethod);
        } else if (isBGTxnMetric(metricNameSpace, metricName)) {
            if (metricNameSpace.indexOf("?") > -1) {
                metricNameSpace = metricNameSpace.substring(0, metricNameSpace.indexOf("?"));
            }
            handleBGTxnMetric(metricName, metricNameSpace, metricData, additionalMetrics, httpMethod);
        } else if (isOverflowMetric(metricNameSpace, metricName)) {
            // Records in the overflow namespace are only logged with the user id; nothing is
            // stored.
            APMInsightLogger.getLogger().log(Level.INFO, "Overflow metric occured for userid :: " + InsightUtilApi.getActualUserId());
        } else if (isAppParameter(metricNameSpace)) {
            // For app parameters, the metric name carries the aggregation type, 'sum' or
            // 'average'.
            handleAppParameterMetrics(metricData, metricName);
        }
    }

    /**
     * Path metrics create no resource. They only produce an instance-level log document, which
     * formatAPMData types as PATH.
     */
    private void handlePathMetrics(String metricName, String metricNameSpace, List metricData, Map additionalMetrics, String path, Boolean isAsync, String httpMethod) {
        formatAPMData("", metricName, metricData, additionalMetrics, ResourceType.INSTANCE, path, isAsync, httpMethod);
    }

    /**
     * Resolves or creates the web transaction exactly as a plain web transaction metric does, so a
     * path record can create a transaction and count toward the limit. It writes only a TXN_PATH
     * log document, though; no rows are stored.
     */
    private void handleTransactionPathMetrics(String metricName, String metricNameSpace, List metricData, Map additionalMetrics, String path, Boolean isAsync, String httpMethod) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling transaction path level metric");
        String transactionName = normalizeCheckAndCreateTransaction(metricNameSpace);
        if(transactionName == null) {
            return;
        }
        formatAPMData(transactionName, metricName, metricData, additionalMetrics, ResourceType.TRANSACTION, path, isAsync, httpMethod);
    }

    /**
     * Instance records have an empty namespace and are told apart by metric name: apdex, jvm,
     * bckgrnd or 'db/...'. Additional metrics are handled afterwards for every name, with
     * transaction id -1 for bckgrnd and 0 otherwise, so component and error rows land at instance
     * level.
     */
    private void handleInstanceMetric(String metricName, String metricNameSpace, List metricData, Map additionalMetrics) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling instance level metric");
        if (metricName.equals("apdex")) {
		// The app and instance CT cache values only ever move backwards. When data ends before the
		// cached time, the cache gets the end time rounded down to a multiple of MINUTE_IN_MILLIS.
		// A cached value below 0 leaves the cache untouched.
		long lastConfDCPersistanceForApp = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_APP_CT", applicationId)));
		if (lastConfDCPersistanceForApp > -1 && context.getEndTime() < lastConfDCPersistanceForApp) {
			Long maxCt = (long) Math.floor((context.getEndTime() / APMInsightConstants.MINUTE_IN_MILLIS) * APMInsightConstants.MINUTE_IN_MILLIS);
			APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_APP_CT", applicationId), maxCt);
		}
		long lastConfDCPersistanceForInstance = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", instanceId)));
		if (lastConfDCPersistanceForInstance > -1 && context.getEndTime() < lastConfDCPersistanceForInstance) {
			Long maxCt = (long) Math.floor((context.getEndTime() / APMInsightConstants.MINUTE_IN_MILLIS) * APMInsightConstants.MINUTE_IN_MILLIS);
			APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", instanceId), maxCt);
		}
		// Only the apdex record moves the application's archiving marks. The jvm record moves the
		// marks for the user id instead.
		updateLastArchivingTime(applicationId, context.getEndTime());
		handleApdexMetric(instanceId, applicationId, ResourceType.INSTANCE, metricData, additionalMetrics);
        } else if (metricName.equals("jvm")) {
		updateLastArchivingTime(InsightUtilApi.getActualUserId(), context.getEndTime());
		handleJvmMetric(instanceId, applicationId, ResourceType.INSTANCE, metricData);
        } else if (metricName.equals("bckgrnd")) {
		// The instance-level background total reuses the background handler, whose empty-namespace
		// branch forces transaction id 0.
		handleBGTxnMetric(metricName, metricNameSpace, metricData, additionalMetrics, null);
        } else if (isDBOperationMetric(metricNameSpace, metricName)) {
		handleDBOperationMetric(instanceId, 0, applicationId, ResourceType.INSTANCE, metricName, metricNameSpace, metricData);
        }
        if (additionalMetrics != null && additionalMetrics.size() > 0) {
		long transactionId = metricName.equals("bckgrnd")?-1:0;
		// metricData.get(0) is the total response time. handleAdditionalMetrics compares it with
		// the time spent in components to derive the OTHERS row.
		handleAdditionalMetrics(transactionId, ResourceType.INSTANCE, additionalMetrics, StringUtils.getAsLong(metricData.get(0)), false);
        }
    }

    /**
     * Resolves the transaction and stops if it was skipped, invalid or dropped at the limit. The
     * TransactionInfo JSON comes from the snapshot, or on a miss from the DB, and is then cached
     * in allWebTxnInfoMap for later records. Only apdex records produce a log document and an
     * apdex row; 'db/' records produce a DB operation row under this transaction.
     */
    private void handleWebTransactionMetric(String metricName, String metricNameSpace, List metricData, Map additionalMetrics, String httpMethod) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling transaction level metric");
        String transactionName = normalizeCheckAndCreateTransaction(metricNameSpace);
        if(transactionName == null) {
            return;
        }
        Long transactionId = StringUtils.getAsLong(allWebTxnsInfo.get(transactionName));
	String txnInfoStr = (String) allWebTxnInfoMap.get(transactionId.toString());
	TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(txnInfoStr, TransactionInfo.class);
	if (txnInfo == null) {
		txnInfo = APMInsightDBUtil.getTxnInfoById(transactionId.toString(), applicationId);
		if (txnInfo != null) {
			allWebTxnInfoMap.put(transactionId.toString(), txnInfo.toJSONString());
		}
	}
	// A transaction the agent marks isBTxn, but which has no key transaction yet (id below 1), is
	// queued for the partition update in run. Several records can queue the same id.
	if (txnInfo != null && additionalMetrics != null && additionalMetrics.containsKey("isBTxn") && StringUtils.getAsBoolean(additionalMetrics.get("isBTxn")) && txnInfo.getKeyTransactionId() < 1L) {
		businessTxnIds.add(transactionId);
	}
        if (metricName.equals("apdex")) {
		// Called before handleApdexMetric because that method pads or trims metricData in place.
		// The log document therefore sees the agent's original list.
		formatAPMData(transactionName, metricName, metricData, additionalMetrics, ResourceType.TRANSACTION, null, null, httpMethod);
		handleApdexMetric(transactionId, instanceId, ResourceType.TRANSACTION, metricData, additionalMetrics);
        }else if(isDBOperationMetric(metricNameSpace,metricName)) {
		handleDBOperationMetric(instanceId, transactionId, applicationId, ResourceType.TRANSACTION, metricName, metricNameSpace, metricData);
        }
        if (additionalMetrics != null && additionalMetrics.size() > 0) {
		// transaction_name is written into the agent's map so handleAdditionalMetrics can pass the
		// name on to the exception and error rows.
		additionalMetrics.put("transaction_name", transactionName);
		handleAdditionalMetrics(transactionId, ResourceType.TRANSACTION, additionalMetrics, StringUtils.getAsLong(metricData.get(0)), txnInfo != null && txnInfo.isKeyTransaction());
        }
    }

	private String normalizeCheckAndCreateTransaction(String metricNameSpace) {
		String transactionName = handleAlphaNumeric(metricNameSpace, "(?<!^)(\\/)"+skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))");
		transactionName = transactionName.substring("transaction/http/".length());
		// Names longer than 150 characters are cut to their first 149.
		transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
		// A name containing an apostrophe is ignored. isEscapePresent applies the same test to
		// every resource name in this class.
		if (!StringUtils.isEmptyString(transactionName) && !isEscapePresent(transactionName)) {
			transactionName = checkTransactionConfig(transactionName);
			if(StringUtils.isEmptyString(transactionName)) {
				return null;
			}
			Long transactionId = StringUtils.getAsLong(allWebTxnsInfo.get(transactionName));
			// An id of -1 means the name is new. Two limit checks run first: the cached flag, then
			// the current length of the shared cache map, which can be larger than this object's
			// snapshot. Example: with a cap of 100, a snapshot of 98 and a cache map of 100, the
			// name is dropped and the flag is set, so later names skip the cache read.
			if (transactionId.longValue() == -1) {
				if(iswebTxnsLimitExceeded) {
					addResourceToDroppedMap(ResourceType.TRANSACTION, transactionName);
					APMInsightLogger.getLogger().log(Level.FINE, "Unable to add Web Transaction - {0} metrics. WEB_TXNS_LIMIT reached for the application :: {1}.", new Object[] {transactionName, applicationId});
					return null;
				}
				Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID", applicationId));
				if (size >= limit.getWebTxnLimit()) {
					iswebTxnsLimitExceeded = true;
					addResourceToDroppedMap(ResourceType.TRANSACTION, transactionName);
					APMInsightLogger.getLogger().log(Level.FINE, "Unable to add Web Transaction - {0} metrics. WEB_TXNS_LIMIT reached for the application :: {1}.", new Object[] {transactionName, applicationId});
					return null;
				}
				transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName, TransactionType.HTTP.name(), false);
				// Stored as a string, like the snapshot values, so later records in the batch find
				// the new id.
				allWebTxnsInfo.put(transactionName, String.valueOf(transactionId));
			} else {
				// An existing transaction refreshes the communication time of its key transaction,
				// if it has one.
				updateLastCommunicationTime(transactionId, false);
			}
			return transactionName;
		}
		return null;
	}

    /**
     * Returns the exception id, creating the exception when under the limit, or null when it is
     * dropped. Any failure is logged and returns the id found so far, which is -1 if none was
     * found. Names are cut to 149 characters before the lookup, so the key matches the name used
     * at creation.
     */
    private Long handleExceptionMetric(String exceptionName, String transactionName) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling Exception metric");
        Long exceptionId = -1L;
        try {
            exceptionName = exceptionName.length() > 150 ? exceptionName.substring(0, 149) : exceptionName;
            exceptionId = StringUtils.getAsLong(allExceptions.get(exceptionName));
            if (exceptionId.longValue() == -1L) {
                if (!isExceptionsLimitExceeded) {
                    Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("EXCEPTION_INFO_MAP_NAME_VS_ID", applicationId));
                    if (size >= limit.getExcLimit()) {
                        isExceptionsLimitExceeded = true;
			addResourceToDroppedMap(ResourceType.EXCEPTION, exceptionName);
                        return null;
                    }
                    // Creation records the transaction name, the instance and the batch end time
                    // with the exception.
                    exceptionId = ApmInsightMOCreater.checkAndCreateException(applicationId, exceptionName, transactionName, instanceId, context.getEndTime());
                    allExceptions.put(exceptionName, exceptionId.toString());
                } else {
                    addResourceToDroppedMap(ResourceType.EXCEPTION, exceptionName);
                    return null;
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception Occured in HandleExceptionMetric" + e);
        }
        return exceptionId;
    }

    /**
     * Background counterpart of the web path, using the 'transaction/bckgrnd/' prefix. An empty
     * namespace means the instance-level total: the name stays empty, normalisation is skipped,
     * and the id is forced to 0, so no transaction is looked up or created. Additional metrics are
     * handled here only for real background transactions, because handleInstanceMetric handles
     * them for the instance total.
     */
    private void handleBGTxnMetric(String metricName, String metricNameSpace, List metricData, Map additionalMetrics, String httpMethod) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling background transaction level metric");
        String transactionName = "";
        if(!metricNameSpace.isEmpty()) {
            transactionName = handleAlphaNumeric(metricNameSpace, "(?<!^)(\\/)"+skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))");
            transactionName = transactionName.substring("transaction/bckgrnd/".length());
            transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
            if (StringUtils.isEmptyString(transactionName) || isEscapePresent(transactionName)) {
                return;
            }
            transactionName = checkTransactionConfig(transactionName);
			if (StringUtils.isEmptyString(transactionName)) {
				return;
			}
        }

	Long transactionId = StringUtils.getAsLong(allBGTxnsInfo.get(transactionName));
        // Forcing 0 keeps the instance total out of the creation branch below.
        if(isInstanceMetric(metricNameSpace, metricName) && metricName.equals("bckgrnd")) {
            transactionId = 0l;
        }

        if (transactionId.longValue() == -1) {
		if (isBGTxnsLimitExceeded) {
			addResourceToDroppedMap(ResourceType.BG_TRANSACTION, transactionName);
			return;
		}
		Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("BG_TRANSACTION_INFO_MAP_NAME_VS_ID", applicationId));
		if (size >= limit.getBgTxnLimit()) {
			isBGTxnsLimitExceeded = true;
			addResourceToDroppedMap(ResourceType.BG_TRANSACTION, transactionName);
			return;
		}
		transactionId = ApmInsightMOCreater.checkAndCreateTransaction(applicationId, transactionName, TransactionType.BGT.name(), false);
		allBGTxnsInfo.put(transactionName, transactionId.toString());
        } else {
		updateLastCommunicationTime(transactionId, true);
        }
        if (metricName.equals("bckgrnd")) {
		// The instance total produces an INSTANCE log document and a real background transaction a
		// BG_TRANSACTION one. Both then store a response-time row through handleRTMetric.
		formatAPMData(transactionName, metricName, metricData, additionalMetrics, metricNameSpace.isEmpty()?ResourceType.INSTANCE:ResourceType.BG_TRANSACTION, null, null, httpMethod);
		handleRTMetric(transactionId, instanceId, ResourceType.BG_TRANSACTION, metricData, additionalMetrics);
        }else if(isDBOperationMetric(metricNameSpace,metricName)) {
		handleDBOperationMetric(instanceId, transactionId, applicationId, ResourceType.BG_TRANSACTION, metricName, metricNameSpace, metricData);
        }
        if (additionalMetrics != null && additionalMetrics.size() > 0 && !isInstanceMetric(metricNameSpace, metricName)) {
		additionalMetrics.put("transaction_name", transactionName);
		// Key-transaction status is read through APMInsightDBUtil on every record here, while the
		// web path uses the id-to-JSON snapshot.
		TransactionInfo txnInfo = APMInsightDBUtil.getTransactionInfo(transactionId, applicationId, TransactionType.BGT);
		handleAdditionalMetrics(transactionId, ResourceType.BG_TRANSACTION, additionalMetrics, StringUtils.getAsLong(metricData.get(0)), txnInfo != null && txnInfo.isKeyTransaction());

        }
    }

	/**
	 * Builds one log document from a values list and adds it to apmDataList; nothing happens
	 * unless app logs are supported. The values by position are: 0 total response time, 1 min, 2
	 * max, 3 request count, 4 apdex (or error count for background), 5 to 7 satisfied, tolerating
	 * and frustrated, 8 error request count. Every failure is caught and logged, so one bad record
	 * never stops the batch.
	 */
	private void formatAPMData(String entityname, String metricName, List<Number> metricData, Map additionalMetrics, ResourceType resourceType, String path, Boolean isAsync, String httpMethod) {
		try {
			if (isAppLogsSupported && (resourceType.equals(ResourceType.TRANSACTION) || resourceType.equals(ResourceType.BG_TRANSACTION) || resourceType.equals(ResourceType.INSTANCE))) {
				JSONObject txnDetailsMap = new JSONObject();
				Long requestCount = Long.valueOf(0);
				Long errorReqCount = Long.valueOf(0);
				InstanceInfo insInfo = appInfo != null ? appInfo.getInstanceInfoById(Long.valueOf(instanceId)) : null;
				if(!StringUtils.isEmptyString(httpMethod)) {
					txnDetailsMap.put(APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.http_method, httpMethod);
				}

				// Instance documents are named after the instance rather than the entity name
				// passed in.
				if (insInfo != null && resourceType.equals(ResourceType.INSTANCE)) {
					entityname = insInfo.getInstanceName();
				}
				// Counts that are not above 0 stay 0. Example: [1200, 20, 500, 10, 0.9, 8, 1, 1,
				// 2] gives requestCount 10, errorReqCount 2 and totalReqCnt 12, and
				// avgresponsetime 1200 / 10 = 120 by integer division.
				if (StringUtils.getAsLong(metricData.get(3)) > 0) {
					requestCount = StringUtils.getAsLong(metricData.get(3));
				}
				if (metricData.size() > 8 && StringUtils.getAsLong(metricData.get(8)) > 0) {
					errorReqCount = StringUtils.getAsLong(metricData.get(8));
				}
				Long totalReqCnt = errorReqCount + requestCount;
				Long txnId = 0l;
				txnDetailsMap.put(APM_APPLOG_KEYS.s247agentuid, monitorKey);
				txnDetailsMap.put(APM_APPLOG_KEYS.instanceid, instanceId);
				txnDetailsMap.put(APM_APPLOG_KEYS.applicationid, applicationId);
				txnDetailsMap.put(APM_APPLOG_KEYS.entityname, entityname);
				txnDetailsMap.put(APM_APPLOG_KEYS.collectiontime, context.getEndTime());
				txnDetailsMap.put(APM_APPLOG_KEYS._zl_timestamp, context.getEndTime());
				txnDetailsMap.put(APM_APPLOG_KEYS.responsetime, metricData.get(0));
				// The average is written only when at least one request exists, which keeps the
				// division away from zero.
				if (requestCount > 0) {
					txnDetailsMap.put(APM_APPLOG_KEYS.avgresponsetime, (StringUtils.getAsLong(metricData.get(0))) / requestCount);
				}
				txnDetailsMap.put(APM_APPLOG_KEYS.minresponsetime, metricData.get(1));
				txnDetailsMap.put(APM_APPLOG_KEYS.maxresponsetime, metricData.get(2));
				txnDetailsMap.put(APM_APPLOG_KEYS.requestcount, requestCount);
				// The entity type and id depend on the record kind: instance background total,
				// background transaction, or web transaction and instance, each with or without a
				// path.
				if (resourceType.equals(ResourceType.INSTANCE) && metricName.equals("bckgrnd")) {
					txnDetailsMap.put(APM_APPLOG_KEYS.entitytype, "Instance_Background");
					txnDetailsMap.put(APM_APPLOG_KEYS.errorcount, metricData.size() > 4 ? metricData.get(4) : 0);
					txnDetailsMap.put(APM_APPLOG_KEYS.entityid, instanceId);
					txnDetailsMap.put(APM_APPLOG_KEYS.parententityid, applicationId);
				} else if (resourceType.equals(ResourceType.BG_TRANSACTION)) {
					txnDetailsMap.put(APM_APPLOG_KEYS.entitytype, resourceType.name());
					txnDetailsMap.put(APM_APPLOG_KEYS.errorcount, metricData.size() > 4 ? metricData.get(4) : 0);
					// The background id comes from the name snapshot, which already includes names
					// created earlier in this batch.
					txnId = StringUtils.getAsLong(allBGTxnsInfo.get(entityname));
					txnDetailsMap.put(APM_APPLOG_KEYS.entityid, txnId);
				} else if (resourceType.equals(ResourceType.TRANSACTION) || resourceType.equals(ResourceType.INSTANCE)) {
					if (!StringUtils.isEmptyString(path)) {
						txnDetailsMap.put(APM_APPLOG_KEYS.entitytype, resourceType.equals(ResourceType.TRANSACTION) ? "TXN_PATH" : "PATH");
						txnDetailsMap.put(APM_APPLOG_KEYS.path, path);
						txnDetailsMap.put(APM_APPLOG_KEYS.async, isAsync);
						// The path is a ';'-separated chain, and its last element is reported as
						// parentapp. For example, 'a;b;c' gives 'c'.
						String[] apps = path.split(";");
						txnDetailsMap.put(APM_APPLOG_KEYS.parentapp, apps[apps.length - 1]);
					} else {
						txnDetailsMap.put(APM_APPLOG_KEYS.entitytype, resourceType.equals(ResourceType.TRANSACTION) ? "TRANSACTIONS" : resourceType.getDisplayName());
					}
					// For web transactions, the id comes from allWebTxnsInfo and is kept in txnId
					// for the key-metrics lookup below. For instances, txnId stays 0.
					Long entityid = resourceType.equals(ResourceType.TRANSACTION) ? Long.valueOf(StringUtils.getAsLong(allWebTxnsInfo.get(entityname))) : Long.valueOf(instanceId);
					txnId = resourceType.equals(ResourceType.TRANSACTION) ? entityid : txnId;
					Double apdex = metricData.get(4).doubleValue();
					txnDetailsMap.put(APM_APPLOG_KEYS.entityid, entityid);
					txnDetailsMap.put(APM_APPLOG_KEYS.parententityid, resourceType.equals(ResourceType.INSTANCE) ? applicationId : "");
					txnDetailsMap.put(APM_APPLOG_KEYS.apdex, apdex);

					// The satisfied, tolerating and frustrated counts and errorcount are written
					// only when the list goes beyond index 5.
					if (metricData.size() > 5) {
						txnDetailsMap.put(APM_APPLOG_KEYS.satisfied, metricData.get(5));
						txnDetailsMap.put(APM_APPLOG_KEYS.tolerating, metricData.get(6));
						txnDetailsMap.put(APM_APPLOG_KEYS.frustrated, metricData.get(7));
						txnDetailsMap.put(APM_APPLOG_KEYS.errorcount, errorReqCount);
					}
				}
				// Key-metrics status: a hit in the cached transaction-to-key-transaction map gives
				// the resource id directly. The DB is queried for this one transaction only when
				// that map is missing or empty. A miss in both marks iskeymetrics false.
				if (resourceType.equals(ResourceType.BG_TRANSACTION) || resourceType.equals(ResourceType.TRANSACTION)) {
					String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("TXNID_VS_KEYTXNID", applicationId);
					Map<String, String> txnIdMap = APMInsightCacheAPI.getMap(cacheKey);
					txnDetailsMap.put(APM_APPLOG_KEYS.groupids, txnIdVsGroupIds.get(String.valueOf(txnId)));
					String query = "";
					String queryKey = "";
					List result = new ArrayList();
					if (txnIdMap == null || txnIdMap.isEmpty()) {
						queryKey = "get.transaction.iskeymetrics";
						Object[] params = new Object[] {txnId};
						query = SQLQueryAPI.getSQLString(queryKey, params);
						result = SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
					}
					if ((txnIdMap != null && txnIdMap.get(txnId.toString()) != null) || (result != null && result.size() > 0)) {
						txnDetailsMap.put(APM_APPLOG_KEYS.iskeymetrics, Boolean.TRUE);
						if(txnIdMap != null && txnIdMap.get(txnId.toString()) != null) {
							txnDetailsMap.put(APM_APPLOG_KEYS.resourceid, StringUtils.getAsLong(txnIdMap.get(txnId.toString())));
						} else {
							txnDetailsMap.put(APM_APPLOG_KEYS.resourceid, StringUtils.getAsLong(result.get(0)));
						}
					} else {
						txnDetailsMap.put(APM_APPLOG_KEYS.iskeymetrics, Boolean.FALSE);
					}
				}
				if (additionalMetrics != null && additionalMetrics.size() > 0) {
					// bytes_in and bytes_out are read as [total, min, max, count]. A list of any
					// other size is ignored.
					List<Object> bytes_out = additionalMetrics.containsKey("bytes_out") ? (ArrayList<Object>) additionalMetrics.get("bytes_out") : new ArrayList<Object>();
					List<Object> bytes_in = additionalMetrics.containsKey("bytes_in") ? (ArrayList<Object>) additionalMetrics.get("bytes_in") : new ArrayList<Object>();

					txnDetailsMap.put(APM_APPLOG_KEYS.cputime, additionalMetrics.get("cputime"));

					Map<String, Long> httpcode = (Map<String, Long>) additionalMetrics.get("httpcode");
					if (httpcode != null && httpcode.size() > 0) {
						long fivexxcount = 0;
						long fourxxcount = 0;
						// Codes are grouped by their first character only. Example: {'500': 3,
						// '404': 2, '200': 7} gives fivexxcount 3 and fourxxcount 2, and with 12
						// total requests avgfivexxcount 0.25 and avgfourxxcount about 0.167.
						for (String key : httpcode.keySet()) {
							if (key.startsWith("5") || key.startsWith("4")) {
								fivexxcount = key.startsWith("5") ? fivexxcount + httpcode.get(key) : fivexxcount;
								fourxxcount = key.startsWith("4") ? fourxxcount + httpcode.get(key) : fourxxcount;
							}
						}
						txnDetailsMap.put(APM_APPLOG_KEYS.fivexxcount, fivexxcount);
						txnDetailsMap.put(APM_APPLOG_KEYS.fourxxcount, fourxxcount);
						if (totalReqCnt > 0) {
							txnDetailsMap.put(APM_APPLOG_KEYS.avgfivexxcount, (double) fivexxcount / totalReqCnt);
							txnDetailsMap.put(APM_APPLOG_KEYS.avgfourxxcount, (double) fourxxcount / totalReqCnt);
						}
					}
					txnDetailsMap.put(APM_APPLOG_KEYS.errorresponsetime, additionalMetrics.get("error_rt"));
					if (errorReqCount > 0) {
						txnDetailsMap.put(APM_APPLOG_KEYS.avgerrorresponsetime, StringUtils.getAsLong(additionalMetrics.get("error_rt")) / errorReqCount);
					}
					// The exception count is warning plus fatal, each defaulting to 0 when absent.
					if (additionalMetrics.containsKey("logmetric")) {
						Map exceptionMetrics = (Map) additionalMetrics.get("logmetric");
						if (exceptionMetrics != null) {
							Long warning = StringUtils.getAsLong(exceptionMetrics.get("warning"), Long.valueOf(0));
							Long fatal = StringUtils.getAsLong(exceptionMetrics.get("fatal"), Long.valueOf(0));
							txnDetailsMap.put(APM_APPLOG_KEYS.warning, warning);
							txnDetailsMap.put(APM_APPLOG_KEYS.fatal, fatal);
							txnDetailsMap.put(APM_APPLOG_KEYS.exceptioncount, warning + fatal);
						}
					}
					if (bytes_in.size() == 4) {
						Long bytesInCount = StringUtils.getAsLong(bytes_in.get(3), Long.valueOf(0));
						txnDetailsMap.put(APM_APPLOG_KEYS.bytesin, bytes_in.get(0));
						txnDetailsMap.put(APM_APPLOG_KEYS.minbytesin, bytes_in.get(1));
						txnDetailsMap.put(APM_APPLOG_KEYS.maxbytesin, bytes_in.get(2));
						txnDetailsMap.put(APM_APPLOG_KEYS.bytesincount, bytes_in.get(3));
						if (bytesInCount > 0) {
							// Integer average: [4096, 100, 2000, 8] gives avgbytesin 512.
							txnDetailsMap.put(APM_APPLOG_KEYS.avgbytesin, StringUtils.getAsLong(bytes_in.get(0), Long.valueOf(0)) / bytesInCount);
						}
					}
					if (bytes_out.size() == 4) {
						Long bytesOutCount = StringUtils.getAsLong(bytes_out.get(3), Long.valueOf(0));
						txnDetailsMap.put(APM_APPLOG_KEYS.bytesout, bytes_out.get(0));
						txnDetailsMap.put(APM_APPLOG_KEYS.minbytesout, bytes_out.get(1));
						txnDetailsMap.put(APM_APPLOG_KEYS.maxbytesout, bytes_out.get(2));
						txnDetailsMap.put(APM_APPLOG_KEYS.bytesoutcount, bytes_out.get(3));
						if (bytesOutCount > 0) {
							txnDetailsMap.put(APM_APPLOG_KEYS.avgbytesout, StringUtils.getAsLong(bytes_out.get(0), Long.valueOf(0)) / bytesOutCount);
						}
					}
					if (additionalMetrics.containsKey("memalloc")) {
						txnDetailsMap.put(APM_APPLOG_KEYS.memoryallocated, StringUtils.getAsLong(additionalMetrics.get("memalloc")));
						if (totalReqCnt > 0) {
							// Memory per request divides by requests plus errors, unlike
							// avgresponsetime, which divides by requestCount alone.
							txnDetailsMap.put(APM_APPLOG_KEYS.avgmemoryallocated, StringUtils.getAsLong(additionalMetrics.get("memalloc"), Long.valueOf(0)) / totalReqCnt);
						}
					}
					if (additionalMetrics.containsKey("rt_pct")) {
						// rt_pct entries are copied under their own keys, while error_rt_pct keys
						// get an 'error_' prefix, so the two percentile sets never overwrite each
						// other.
						txnDetailsMap.putAll((Map<? extends Object, ? extends Object>) additionalMetrics.get("rt_pct"));
					}
					if (additionalMetrics.containsKey("error_rt_pct")) {
						Map respPercentiles = (Map) additionalMetrics.get("error_rt_pct");
						if (respPercentiles != null) {
							for (Object key : respPercentiles.keySet()) {
								txnDetailsMap.put("error_" + key, respPercentiles.get(key));
							}
						}
					}
				}
				String instanceName = "";
				// Names come from ApplicationInfo. Otherwise they come from the serverless info,
				// where the instance id is tried first as a function and then as an app-logic
				// entry.
				if (appInfo != null) {
					txnDetailsMap.put(APM_APPLOG_KEYS.applicationname, appInfo.getApplicationName());
					if (insInfo!=null) {
						instanceName = insInfo.getInstanceName();
					}
					txnDetailsMap.put(APM_APPLOG_KEYS.instancename, instanceName);
					Long serverid = (insInfo!=null)?(insInfo.getServerId()):-1l;
					txnDetailsMap.put(APM_APPLOG_KEYS.serverid, serverid);
				} else if (serverlessAppInfo!=null) {
					txnDetailsMap.put(APM_APPLOG_KEYS.applicationname, serverlessAppInfo.getApplicationName());
					instanceName = (serverlessAppInfo.getFunctionInfoById(instanceId) != null) ? (serverlessAppInfo.getFunctionInfoById(instanceId).getFunctionName()) : (serverlessAppInfo.getAppLogicInfoById(instanceId).getAppName());
					txnDetailsMap.put(APM_APPLOG_KEYS.instancename, instanceName);
				}
				// The size is computed before the monitor group ids are added, so it does not
				// include them.
				txnDetailsMap.put(APM_APPLOG_KEYS._zl_value_size, APMInsightLogsAPI.calculateSize(txnDetailsMap));
				txnDetailsMap.put(APM_APPLOG_KEYS.s247mongroupids, monGroupIds);
				apmDataList.add(txnDetailsMap);
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.WARNING, "Exception while pushing " + resourceType.getDisplayName() + "data to APM DATA logs", e);
		}
	}

	/**
	 * Stores component, exception and HTTP error data from the agent's additional-metrics map for
	 * one transaction or instance. Components are split by isExt: 1 is external, 0 is mandatory
	 * internal, and any other value only adds its count and failures to OTHERS. The time of
	 * counted components is subtracted from response time plus error time to form the OTHERS row.
	 * logmetric is changed in place.
	 */
	private void handleAdditionalMetrics(long transactionId, ResourceType rType, Map additionalMetrics, Long txnRespTime, boolean isKeyTransaction) {
		if (additionalMetrics.containsKey("components")) {
			Long internalCompCount = 0L;
			Long internalCompFailedCount = 0l;
			Long externalCompRespTime = 0L;
			Long mandatoryInternalCompRespTime = 0L;
			Long txnErrorRt = 0l;
			List<Map> componentList = (List<Map>) additionalMetrics.get("components");
			// error_rt must be a Long when present. Without it, the error time counts as 0.
			txnErrorRt = additionalMetrics.containsKey("error_rt") ? (Long) additionalMetrics.get("error_rt") : 0l;
			if (componentList != null && !componentList.isEmpty()) {
				boolean isComponentInfoUpdated = false;
				for (Map componentMap : componentList) {
					Number isExt = (Number) componentMap.get("isExt");
					String compName = (String) componentMap.get("name");
					Long compCt = (Long) componentMap.get("ct");
					// A missing or null error count counts as 0 failures.
					Long failedCompCt = (Long) (componentMap.containsKey("error") && componentMap.get("error") != null ? componentMap.get("error") : 0l);

					String mappedInstanceKey = (String) componentMap.get("instance_id");

					Long mappedInstanceId = -1L;
					// instance_id is the agent key of the instance that the component calls. It is
					// resolved once per batch through agentKeyVsInsId, and -1 means no mapping.
					if (!StringUtils.isEmptyString(mappedInstanceKey)) {
						if (agentKeyVsInsId.containsKey(mappedInstanceKey)) {
							mappedInstanceId = agentKeyVsInsId.get(mappedInstanceKey);
						} else {
							mappedInstanceId = InsightUtilApi.getInstanceIdFromMappedKey(mappedInstanceKey);
							agentKeyVsInsId.put(mappedInstanceKey, mappedInstanceId);
						}
					}
					if (isExt.intValue() == 1) {
						Long compRt = (Long) componentMap.get("rt");
						String ip = (String) (componentMap.containsKey("ip") && componentMap.get("ip") != null ? componentMap.get("ip") : "");
						String hostName = (String) (componentMap.containsKey("host") && componentMap.get("host") != null ? componentMap.get("host") : "");
						Long port = (Long) (componentMap.containsKey("port") && componentMap.get("port") != null ? componentMap.get("port") : -1l);
						String host = "";
						String rawHost="";
						// HTTP calls prefer the host name and fall back to the IP; all other
						// components prefer the IP.
						if (compName.equals("HTTP CALL")) {
							host = StringUtils.isEmptyString(hostName) ? ip : hostName;
						} else {
							host = StringUtils.isEmptyString(ip) ? hostName : ip;
						}
						// A loopback host is replaced with the monitored instance's own host, so
						// the component is keyed by that host. A failure is logged and keeps the
						// loopback value.
						if(host.matches("localhost|127.0.0.1|0.0.0.0")) {
							try {
								host = instanceInfo.getHost();	
							}
							catch(Exception e) {
								APMInsightLogger.getLogger().log(Level.SEVERE," Exception while getting instance host name from instance info {0} for Component - {1}",new Object[] {instanceId, host});
							}
						}
						rawHost=host;
						host = InsightUtilApi.getEncryptedValue(applicationId, host);
						String key = compName+"-"+host + ":" + port;
						// The raw-host form of the key is tried as well as the encrypted one. Time
						// is subtracted only for components known under either form, or while
						// there is room under the component cap; otherwise it stays in OTHERS.
						// Example key: 'HTTP CALL-<encrypted host>:8080'.
						if (allComponentsInfo.containsKey(key) || allComponentsInfo.containsKey(key.replace(host,rawHost)) || allComponentsInfo.size() < limit.getCompLimit()) {
							externalCompRespTime=externalCompRespTime+compRt;
						}
						if (handleComponentMetrics(compName, isExt, host, port, transactionId, mappedInstanceId, rType, new Object[] { compRt, compCt, failedCompCt },rawHost)) {
							isComponentInfoUpdated = true;
						}

					} else if (isExt.intValue() == 0) {
						Long compRt = (Long) componentMap.get("rt");
						// Internal components are keyed with an empty host and port -1, in the
						// form 'name-:-1'.
						String key = compName + "-" + ":" + -1;
						if (allComponentsInfo.containsKey(key) || allComponentsInfo.size() < limit.getCompLimit()) {
							mandatoryInternalCompRespTime=mandatoryInternalCompRespTime+compRt;
						}
						if (handleComponentMetrics(compName, isExt, "", -1l, transactionId, mappedInstanceId, rType, new Object[] { compRt, compCt, failedCompCt }, "")) {
							isComponentInfoUpdated = true;
						}
					} else {
						internalCompCount = internalCompCount + compCt;
						internalCompFailedCount = internalCompFailedCount + failedCompCt;
					}
				}
				if (isComponentInfoUpdated) {
					// Cached component data is cleared once per call when any component's metadata
					// changed, not once per component.
					ResourceType.COMPONENT.removeRelevantCacheKeys(applicationId);
				}
			}
			// Time not spent in tracked components is reported under "OTHERS"
			if (txnRespTime + txnErrorRt > externalCompRespTime + mandatoryInternalCompRespTime) {
				// Example: response time 1000 and error time 200, against 300 external and 400
				// mandatory internal, gives OTHERS a time of 500, a count of internalCompCount + 1
				// and the summed failures. If the components cover all the time, no OTHERS row is
				// written.
				Long internalCompRt = (txnRespTime + txnErrorRt) - (externalCompRespTime + mandatoryInternalCompRespTime);
				handleComponentMetrics("OTHERS", 0, "", -1l, transactionId, -1l, rType, new Object[] { internalCompRt, internalCompCount + 1, internalCompFailedCount }, "");
			}
		}
		if (additionalMetrics.containsKey("logmetric")) {
			Map exceptionMetrics = (Map) additionalMetrics.get("logmetric");
			if (exceptionMetrics != null) {
				// warning and fatal are totals, not exception names. They are removed from the
				// agent's map so every remaining key is treated as an exception name.
				exceptionMetrics.remove("warning");
				exceptionMetrics.remove("fatal");
				handleExceptionsMetric(transactionId, additionalMetrics.containsKey("transaction_name") ? (String) additionalMetrics.get("transaction_name") : "", rType, instanceId, exceptionMetrics, isKeyTransaction);
			}
		}
		if (additionalMetrics.containsKey("httpcode")) {
			Map errorMetrics = (Map) additionalMetrics.get("httpcode");
			// HTTP status codes are stored as error rows alongside the exceptions, through
			// handleErrorsMetric.
			handleErrorsMetric(transactionId, additionalMetrics.containsKey("transaction_name") ? (String) additionalMetrics.get("transaction_name") : "", rType, instanceId, errorMetrics, isKeyTransaction);
		}
	}

    /**
     * Resolves or creates the component keyed 'name-host:port' and stores one
     * COMPONENTDETAILS_DATA row, plus a data-lake payload for this collector when app logs are on.
     * Returns true only when an existing component's external flag or mapped instance changed, so
     * the caller can clear cached component data. The row layout is [transactionId, instanceId,
     * endTime, componentId, responseTime, count, failedCount].
     */
    private boolean handleComponentMetrics(String componentName, Number isExtComponent, String host, Long port, Long transactionId, Long mappedInsId, ResourceType rType, Object[] compData, String rawHost) {
        Long compId = 0L;
        String key = componentName + "-" + host + ":" + port;
	boolean isComponentInfoUpdated = false;
        if (isEscapePresent(key)) {
            return isComponentInfoUpdated;
        }
        // compId always starts at 0, so this block runs on every call; a known key yields its
        // stored id.
        if (compId.longValue() == 0L) {
		if (allComponentsInfo.containsKey(key)) {
			String jsonString = (String) allComponentsInfo.get(key);
			ComponentInfo existingCompInfo = (ComponentInfo) JSONConverter.getDataAsObject(jsonString, ComponentInfo.class);
			compId = existingCompInfo.getComponentId();
			boolean isExt = isExtComponent.intValue() != 0;
			// The metadata is rewritten when the agent now reports a different external flag or
			// mapped instance than the one stored.
			if (isExt != existingCompInfo.isExtComponent() || mappedInsId.longValue() != existingCompInfo.getMappedInstanceId()) {
				APMInsightUtil.updateComponentMetaInfo(compId, applicationId, isExtComponent, mappedInsId, false);
				isComponentInfoUpdated = true;
			}
		}
        }
        if (compId.longValue() == 0L) {
		if(isComponentsLimitExceeded) {
			addResourceToDroppedMap(ResourceType.COMPONENT, componentName);
			return isComponentInfoUpdated;
		}
		// A new component is checked against the shared cache map length, which can exceed this
		// object's snapshot.
		Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("APPLICATION_COMP_LIST_NAME_VS_OBJECT", applicationId));
		if(size >= limit.getCompLimit()) {
			isComponentsLimitExceeded = true;
			addResourceToDroppedMap(ResourceType.COMPONENT, componentName);
			return isComponentInfoUpdated;
		} else {
			// Creation receives the raw host, while the snapshot key uses the encrypted host.
			ComponentInfo compInfo = ApmInsightMOCreater.checkAndCreateComponent(applicationId, componentName, isExtComponent, rawHost, port, instanceId, context.getEndTime());
			compId = compInfo.getComponentId();
			allComponentsInfo.put(key, compInfo.toJSONString());
			isNewComponentAdded = true;
		}
        }
        // Example: transaction 42, instance 7, compId 9 and compData [350, 4, 1] give [42, 7,
        // endTime, 9, 350, 4, 1].
        Object[] txnInfo = {transactionId, instanceId, context.getEndTime(), compId};

        Object[] rtData = new Object[txnInfo.length + compData.length];
        System.arraycopy(txnInfo, 0, rtData, 0, txnInfo.length);
        System.arraycopy(compData, 0, rtData, txnInfo.length, compData.length);

	if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) && isAppLogsSupported) {
		// The component is read back from the snapshot, so new and existing components go through
		// the same path.
		String componentObject = (String) allComponentsInfo.get(key);
		ComponentInfo componentInfo = (ComponentInfo) JSONConverter.getDataAsObject(componentObject, ComponentInfo.class);
		processDataForComponentDataLake(componentName, rtData, rawHost, port, componentInfo);
	}

        addOrUpdateInsertQuery(APMDataTableType.COMPONENTDETAILS_DATA, rtData);
	return isComponentInfoUpdated;

    }

    /**
     * Stores an apdex row for an instance (INS_APDEX_DATA) or a web transaction (WT_APDEX_DATA).
     * metricData is normalised to nine values in place: an eight-value list gets a trailing 0, and
     * a ten-value list loses its last entry. The row is [resourceId, parentId, endTime, nine
     * values], then warning, fatal, cputime and error_rt ('DEFAULT' where absent), then four
     * bytes_out and four bytes_in values (zeros where absent).
     */
    private void handleApdexMetric(long resourceId, long parentId, ResourceType rType, List metricData, Map additionalMetrics) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling apdex metric");
        Object[] idAndTimeInfo = {resourceId, parentId, context.getEndTime()};
	if (metricData.size() == 8) {
		metricData.add(0);
	}
	if (metricData.size() == 10) {
		metricData.remove(9);
	}
        Object[] metricDataArray = metricData.toArray();
        Object[] rtData = Utils.mergeArrays(idAndTimeInfo, metricDataArray);
        DataTableType dtType = rType.equals(ResourceType.INSTANCE) ? APMDataTableType.INS_APDEX_DATA : APMDataTableType.WT_APDEX_DATA;
	if (additionalMetrics != null) {
		Map logMetrics = (Map) additionalMetrics.get("logmetric");
		logMetrics = logMetrics != null ? logMetrics : new HashMap();
		// 'DEFAULT' is passed through as the column value whenever the agent sent nothing for it.
		Object defaultWarning = logMetrics.containsKey("warning") ? (Long) logMetrics.get("warning") : "DEFAULT";
		Object defaultFatal = logMetrics.containsKey("fatal") ? (Long) logMetrics.get("fatal") : "DEFAULT";
		Object cpu = additionalMetrics.containsKey("cputime") ? (Long) additionalMetrics.get("cputime") : "DEFAULT";
		Object errorRt = additionalMetrics.containsKey("error_rt") ? additionalMetrics.get("error_rt") : "DEFAULT";
		List<Object> bytes_out = (ArrayList<Object>) additionalMetrics.getOrDefault("bytes_out", new ArrayList<>(Arrays.asList(0, 0, 0, 0)));
		List<Object> bytes_in = (ArrayList<Object>) additionalMetrics.getOrDefault("bytes_in", new ArrayList<>(Arrays.asList(0, 0, 0, 0)));
		Object[] bytesData = Utils.mergeArrays(bytes_out.toArray(), bytes_in.toArray());
		rtData = Utils.mergeArrays(rtData, new Object[]{defaultWarning, defaultFatal, cpu, errorRt});
		if (bytesData.length > 0) {
			rtData = Utils.mergeArrays(rtData, bytesData);
		}
	}
        if (rType.equals(ResourceType.INSTANCE)) {
            // The instance log document is built after the padding, so an eight-value list reports
            // an error count of 0.
            formatAPMData("", "apdex", metricData, additionalMetrics, ResourceType.INSTANCE, null, null, null);
        }
        Map data = dtType.constructMap(DataType.RAW, applicationId, rtData, null);
        // hasRequestCount requires count plus errorcount to be above 0. For example, count 0 with
        // errorcount 2 still stores the row.
        if (data != null && hasRequestCount(data)) {
		addOrUpdateInsertQuery(dtType, data);
        }

    }

	/**
	 * Returns an app parameter id, trying 'name-type' and then 'name - type' as snapshot keys. An
	 * unknown parameter under the limit is created as 'name - type', with type code 1 for sum, 2
	 * for average and 0 otherwise. -1 means the parameter was dropped. A known parameter instead
	 * refreshes its monitor's communication time.
	 */
	private int handleAppParameter(String parameterName, String parameterType) {
		APMInsightLogger.getLogger().log(Level.FINE, "Handling App Parameter");
		int parameterId = -1;
		if (allAppParameters != null) {
			parameterId = StringUtils.getAsInteger(allAppParameters.get(parameterName + "-" + parameterType));
			// An id of 0 or below from the first key form falls back to the spaced form.
			parameterId = (parameterId > 0) ? parameterId : StringUtils.getAsInteger(allAppParameters.get(parameterName + " - " + parameterType));
		}
		if (parameterId == -1) {
			parameterId = StringUtils.getAsInteger(allAppParameters.get(parameterName + "-" + parameterType));
			parameterId = (parameterId > 0) ? parameterId : StringUtils.getAsInteger(allAppParameters.get(parameterName + " - " + parameterType));
			if (parameterId == -1 && allAppParameters != null) {
				if(isAppParametersLimitExceeded) {
					addResourceToDroppedMap(ResourceType.APPPARAM, parameterName + " - " + parameterType);
					return -1;
				}
				Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("APP_PARAMETER_INFO_MAP_NAME_VS_ID", applicationId));
				if(size >= limit.getAppParamLimit()) {
						isAppParametersLimitExceeded = true;
						addResourceToDroppedMap(ResourceType.APPPARAM, parameterName + " - " + parameterType);
						return -1;
				}
				int type = 0;
				if (parameterType.equals("sum")) {
					type = 1;
				} else if (parameterType.equals("average")) {
					type = 2;
				}
				parameterId = ApmInsightMOCreater.checkAndCreateAppParameter(parameterName + " - " + parameterType, type, applicationId);
			}
		} else {
			updateAppParamLastCommunicationTime(parameterId);
		}
		return parameterId;
	}

	/**
	 * metricData[0] maps parameter names to values: a single number for sum, or a four-value list
	 * for average. Each accepted parameter yields an INS_PARAM_DATA row [instanceId, endTime,
	 * paramId, v3, v4, v5, v6], an optional data-lake payload, and a copy with the name appended
	 * at index 7 for the log documents, which label v3 to v6 as total, min, max and count.
	 */
	private void handleAppParameterMetrics(List metricData, String parameterType) {
		List<Object[]> appParamsData = new ArrayList<>();
		APMInsightLogger.getLogger().log(Level.FINE, "Handling App Parameter Metrics");
		Map appParams = (Map) metricData.get(0);
		DataTableType dtType = APMDataTableType.INS_PARAM_DATA;
		if ("sum".equals(parameterType)) {
			for (Object paramKey : appParams.keySet()) {
				if(isEscapePresent(paramKey + "-" + parameterType)) {
					continue;
				}
				int parameterId = StringUtils.getAsInteger(handleAppParameter((String) paramKey, parameterType));
				// Parameters that were dropped or could not be resolved come back with an id of 0
				// or below and are skipped.
				if (parameterId <= 0) {
					continue;
				}
				// A sum row fills only the last value column. For example, {'orders': 5} gives
				// [instanceId, endTime, id, 0, 0, 0, 5].
				Object[] paramInfo = {instanceId, context.getEndTime(), parameterId, 0, 0, 0, appParams.get(paramKey)};
				Object[] paramInfoWithName = new Object[paramInfo.length + 1];
				System.arraycopy(paramInfo, 0, paramInfoWithName, 0, paramInfo.length);
				paramInfoWithName[paramInfoWithName.length - 1] = paramKey;
				appParamsData.add(paramInfoWithName);
				Map data = dtType.constructMap(DataType.RAW, applicationId, paramInfo, null);
				addOrUpdateInsertQuery(dtType, data);
				if (isZohoCorpUser) {
					processDataForAppParamDataLake(paramKey, data);
				}
			}
		} else if ("average".equals(parameterType)) {
			for (Object paramKey : appParams.keySet()) {
				if (isEscapePresent(paramKey + "-" + parameterType)) {
					continue;
				}
				int parameterId = StringUtils.getAsInteger(handleAppParameter((String) paramKey, parameterType));
				if (parameterId <= 0) {
					continue;
				}
				List paramList = (List) appParams.get(paramKey);
				// An average value list is copied in order into positions 3 to 6.
				Object[] paramInfo = {instanceId, context.getEndTime(), parameterId, paramList.get(0), paramList.get(1), paramList.get(2), paramList.get(3)};
				Object[] paramInfoWithName = new Object[paramInfo.length + 1];
				System.arraycopy(paramInfo, 0, paramInfoWithName, 0, paramInfo.length);
				paramInfoWithName[paramInfoWithName.length - 1] = paramKey;
				appParamsData.add(paramInfoWithName);
				Map data = dtType.constructMap(DataType.RAW, applicationId, paramInfo, null);
				addOrUpdateInsertQuery(dtType, data);
				if (isZohoCorpUser) {
					processDataForAppParamDataLake(paramKey, data);
				}
			}
		}
		if (appParamsData.size() > 0) {
			processDataForAppParamAPMDataLogs(appParamsData);
		}
	}

    /**
     * Turns one stored app-parameter row map into two data-lake payloads: a list of named numeric
     * values with tags, and a single-numeric histogram metric. count is read as a Double or a Long
     * and otherwise stays 0. A missing total, min or max becomes 0.
     */
    private void processDataForAppParamDataLake(Object paramKey, Map data) {
        int count = 0;
        if(data.get("count") != null) {
            if (data.get("count") instanceof Double) {
                count = ((Double) data.get("count")).intValue();
            } else if (data.get("count") instanceof Long) {
                count = ((Long) data.get("count")).intValue();
            }
        }
	List<DataLakeNumericData> numericData = new ArrayList<>();
	// Total carries the row count as its sample count, while Min, Max and the count entry each
	// carry 1.
	numericData.add(new DataLakeNumericData("Total", count, (data.get("total") != null) ? Double.parseDouble(data.get("total").toString()) : 0));
	numericData.add(new DataLakeNumericData("Min", 1, (data.get("min") != null) ? Double.parseDouble(data.get("min").toString()) : 0));
	numericData.add(new DataLakeNumericData("Max", 1, (data.get("max") != null) ? Double.parseDouble(data.get("max").toString()) : 0));
	numericData.add(new DataLakeNumericData("AppParam Count", 1, count));
        Map<String, String> tagsMap = new HashMap<>();
        try {
            tagsMap.put("Application ID", String.valueOf(applicationId));
            tagsMap.put("Instance ID", String.valueOf(instanceId));
            // instanceInfo is null for serverless applications. These lines then throw, and only
            // the tags set before that point are kept.
            tagsMap.put("Application Name", instanceInfo.getApplicationName() + "(" + instanceInfo.getiType() + ")");
            tagsMap.put("Instance Name", instanceInfo.getInstanceName() + "(" + instanceInfo.getiType() + ")");
            tagsMap.put("App Param", paramKey.toString());
            tagsMap.put("App Param ID", data.get("parameterkey").toString());
	} catch (Exception e) {
		// tags are best effort; the payload is sent with whatever was filled
	}
	appParamPayload.add(new DataLakePayload(numericData, System.currentTimeMillis(), tagsMap));
		
		try {
			JSONObject tagsJson = new JSONObject();
			tagsJson.put("application_id", String.valueOf(applicationId));
			tagsJson.put("instance_id", String.valueOf(instanceId));
			tagsJson.put("application_name", instanceInfo.getApplicationName() + "(" + instanceInfo.getiType() + ")");
			tagsJson.put("instance_name", instanceInfo.getInstanceName() + "(" + instanceInfo.getiType() + ")");
			tagsJson.put("app_param_id", data.get("parameterkey").toString());
			Payload dlAppParamPayload = new Payload(tagsJson);
			
			long currentTime = System.currentTimeMillis();
			double total = (data.get("total") != null) ? Double.parseDouble(data.get("total").toString()) : 0;
			double min = (data.get("min") != null) ? Double.parseDouble(data.get("min").toString()) : 0;
			double max = (data.get("max") != null) ? Double.parseDouble(data.get("max").toString()) : 0;
			
			// The metric name is the sanitised, lower-cased parameter name, while the display name
			// keeps the original. min and max become the 0th and 100th percentiles. A failure here
			// drops only the single-numeric payload.
			Metric appParamMetric = new Metric(DataLakeClientUtilService.getInstance().sanitizeStringForMetricName(paramKey.toString()).toLowerCase(), paramKey.toString(), Units.COUNT, MetricType.HISTOGRAM);
			Value appParamValue = new Value(currentTime, total);
			appParamValue.setCount((long) count);
			appParamValue.setP0(min);
			appParamValue.setP100(max);
			appParamMetric.addDataValue(appParamValue);
			dlAppParamPayload.addMetric(appParamMetric);
			
			appParamSingleNumericPayload.add(dlAppParamPayload);
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.WARNING, "Exception while creating payload for App Param Data Lake", e);
		}
	}

    /**
     * Builds a component payload from a COMPONENTDETAILS_DATA row: index 4 is the response time, 5
     * the call count, 6 the failed count, 0 the transaction id, 1 the instance id and 3 the
     * component id. The histogram puts that single response time into every percentile.
     */
    private void processDataForComponentDataLake(String componentName, Object[] rtData, String host, Long port, ComponentInfo componentInfo) {
		List<DataLakeNumericData> numericData = new ArrayList<>();
		double responseTime = Double.parseDouble(String.valueOf(rtData[4]));
		double totalComponentCount = Double.parseDouble(String.valueOf(rtData[5]));
		DataLakeHistogramNumericData responseTimeHistogramData = new DataLakeHistogramNumericData.DataLakeHistogramNumericDataBuilder("Response Time", Double.valueOf(totalComponentCount).intValue(), responseTime)
				.setP0(responseTime).setP50(responseTime).setP95(responseTime).setP99(responseTime).setP100(responseTime).build();
		numericData.add(responseTimeHistogramData);
		numericData.add(new DataLakeNumericData("Component Count", 1, totalComponentCount));
		numericData.add(new DataLakeNumericData("Failed Count", 1, Double.parseDouble(String.valueOf(rtData[6]))));
		String instanceIdStr = String.valueOf(rtData[1]);
		Map<String, String> tagsMap = new HashMap<>();
		tagsMap.put("Transaction ID", String.valueOf(rtData[0]));
		tagsMap.put("Instance ID", instanceIdStr);
		tagsMap.put("Component Id", String.valueOf(rtData[3]));
		tagsMap.put("Application Id", String.valueOf(applicationId));
		tagsMap.put("Component Name", componentName);
		tagsMap.put("Monitor Group Id", groupIdsCSV);
		// Mapped-instance tags are added only for a positive mapped instance id. A failed
		// application lookup is logged and leaves both tags out.
		if (componentInfo.getMappedInstanceId() > 0) {
			long appIdForInsId = 0;
			try {
				appIdForInsId = APMInsightDBUtil.getAppIdForInsId(componentInfo.getMappedInstanceId());
				tagsMap.put("Mapped Instance Id", String.valueOf(componentInfo.getMappedInstanceId()));
				tagsMap.put("Mapped Application Id", String.valueOf(appIdForInsId));
			} catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.WARNING, "Exception while fetching applicationId for instanceId {0}", new Object[] {Long.valueOf(componentInfo.getMappedInstanceId())});
			}
		}
		if (appInfo != null) {
			// The application name carries the instance type in parentheses, in the form 'App
			// (type)'.
			tagsMap.put("Application Name", appInfo.getApplicationName() + " (" + appInfo.getInstanceInfoById(Long.valueOf(instanceIdStr)).getiType() + ")");
			tagsMap.put("Instance Name", appInfo.getInstanceInfoById(Long.valueOf(instanceIdStr)).getInstanceName());
		}
		// The host tag is 'host:port', or just the host when port is below 0.
		tagsMap.put("Host Name", host + ((port.longValue() > -1) ? (":" + port) : ""));
		componentPayload.add(new DataLakePayload(numericData, System.currentTimeMillis(), tagsMap));
	}

	/**
	 * Stores one ERRORS_RAW row [exceptionId, transactionId, instanceId, endTime, count] per
	 * exception name. It also builds a nine-element log row by appending 0, the exception name,
	 * the transaction name and the key-transaction flag. handleErrorsMetric puts 1 at index 5
	 * instead, which is how the two kinds are told apart in exceptionDataForLogs. Instance-level
	 * rows are stored but never sent to the logs.
	 */
	private void handleExceptionsMetric(long transactionId, String transactionName, ResourceType rTpe, long instanceId, Map exceptionMetric, boolean isKeyTransaction) {
		APMInsightLogger.getLogger().log(Level.FINE, "Handling exception metric");
		DataTableType dtType = APMDataTableType.ERRORS_RAW;
		List<Object[]> exceptionDataList = new ArrayList<Object[]>();
		for (Object exceptionName : exceptionMetric.keySet()) {
			String excName = (String) exceptionName;
			if(isEscapePresent(excName)) {
				continue;
			}
			long exceptionId = StringUtils.getAsLong(handleExceptionMetric(excName, transactionName));
			// Exceptions that were dropped or failed come back with an id of 0 or below and are
			// skipped.
			if (exceptionId <=0) {
				continue;
			}
			Object count = exceptionMetric.get(exceptionName);
			Object[] excData = {exceptionId, transactionId, instanceId, context.getEndTime(), count};
			Map data = dtType.constructMap(DataType.RAW, applicationId, excData, null);
			addOrUpdateInsertQuery(dtType, data);

			Object[] exceptionData = new Object[excData.length + 4];
			System.arraycopy(excData, 0, exceptionData, 0, excData.length);
			exceptionData[excData.length]= 0;
			exceptionData[excData.length + 1] = excName;
			exceptionData[excData.length + 2] = transactionName;
			exceptionData[excData.length + 3] = isKeyTransaction;
			exceptionDataList.add(exceptionData);
		}
		if (isAppLogsSupported && !rTpe.equals(ResourceType.INSTANCE)) {
			exceptionDataForLogs.addAll(exceptionDataList);
		}

	}

	/**
	 * HTTP error counterpart of handleExceptionsMetric. The status code takes the id position and
	 * the row gets a sixth value of 1, so {'503': 4} gives ['503', transactionId, instanceId,
	 * endTime, 4, 1]. The log copy appends the code again, the transaction name and the key flag.
	 * Codes are checked only for apostrophes, not against any limit.
	 */
	private void handleErrorsMetric(long transactionId, String transactionName, ResourceType rTpe, long instanceId, Map errorMetric, boolean isKeyTransaction) {
		APMInsightLogger.getLogger().log(Level.FINE, "Handling exception metric");
		DataTableType dtType = APMDataTableType.ERRORS_RAW;
		List<Object[]> errorDataList = new ArrayList<Object[]>();
		for (Object errorCode : errorMetric.keySet()) {
			if (isEscapePresent("" + errorCode)) {
				continue;
			}			
			Object count = errorMetric.get(errorCode);
			Object[] excData = { errorCode, transactionId, instanceId, context.getEndTime(), count,1};
			Map data = dtType.constructMap(DataType.RAW, applicationId, excData, null);
			addOrUpdateInsertQuery(dtType, data);

			Object[] errorsData = new Object[excData.length + 3];
			System.arraycopy(excData, 0, errorsData, 0, excData.length);
			errorsData[excData.length] = errorCode;
			errorsData[excData.length + 1] = transactionName;
			errorsData[excData.length + 2] = isKeyTransaction;
			errorDataList.add(errorsData);
		}
		if (isAppLogsSupported && !rTpe.equals(ResourceType.INSTANCE)) {
			exceptionDataForLogs.addAll(errorDataList);
		}
	}

    /**
     * jvm data is a map holding 'meta' and 'raw' lists and 'gc', 'mp' and 'dt' JSON objects. All
     * of them go straight to DataProcessorAPI.insertJvmData with [resourceId, parentId, endTime],
     * bypassing addOrUpdateInsertQuery.
     */
    private void handleJvmMetric(long resourceId, long parentId, ResourceType rType, List metricData) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling jvm metric");
        Map jvmMetric = (Map) metricData.get(0);
        List jvmMetaInfoList = (List) jvmMetric.get("meta");
        Object[] jvmMetaData = jvmMetaInfoList.toArray();
        List jvmRawDataList = (List) jvmMetric.get("raw");
        Object[] jvmRawData = jvmRawDataList.toArray();
        JSONObject garbageCollectorInfo = (JSONObject) jvmMetric.get("gc");
        JSONObject memoryPoolInfo = (JSONObject) jvmMetric.get("mp");
        JSONObject deadlockThreadsInfo = (JSONObject) jvmMetric.get("dt");
        Object[] idAndTimeInfo = {resourceId, parentId, context.getEndTime()};
	DataProcessorAPI.insertJvmData(jvmRawData, jvmMetaData, garbageCollectorInfo, memoryPoolInfo, deadlockThreadsInfo, idAndTimeInfo, InsightUtilApi.getActualUserId());
    }

	/**
	 * Stores a background response-time row. A four-value list gets a trailing 0 in place, then
	 * [resourceId, parentId, endTime, values] is mapped with cputime and errorresponsetime from
	 * the additional map ('DEFAULT' when absent). The only caller passes BG_TRANSACTION, so the
	 * table is BGT_TIME_DATA.
	 */
	private void handleRTMetric(long resourceId, long parentId, ResourceType rType, List metricData, Map additionalMetrics) {
		APMInsightLogger.getLogger().log(Level.FINE, "Handling response time metric");
		Map partial = null;
		Object[] idAndTimeInfo = { resourceId, parentId, context.getEndTime() };
		if (metricData.size() == 4) {
			metricData.add(0);
		}
		Object[] metricDataArray = metricData.toArray();
		Object[] rtData = Utils.mergeArrays(idAndTimeInfo, metricDataArray);
		DataTableType dtType = rType.equals(ResourceType.INSTANCE) ? APMDataTableType.INS_APDEX_DATA : APMDataTableType.BGT_TIME_DATA;
		if (additionalMetrics != null) {
			partial = new HashMap();
			partial.put(RawTableSchema.Column.cputime.name(), additionalMetrics.containsKey("cputime") ? additionalMetrics.get("cputime") : "DEFAULT");
			partial.put(RawTableSchema.Column.errorresponsetime.name(), additionalMetrics.containsKey("error_rt") ? additionalMetrics.get("error_rt") : "DEFAULT");
		}
		Map data = dtType.constructMap(DataType.RAW, applicationId, rtData, partial);
		addOrUpdateInsertQuery(dtType, data);
	}

    /**
     * Stores a DB operation row for a metric named 'db/<operation>/<table>'. Example:
     * 'db/select/users_12' gives table 'users_*', looked up as 'select/users_*' and then
     * 'select/users_12'; a new operation is stored under the normalised key. Operation 'all' keeps
     * id 0, and table 'all' switches to the instance-level INS_DB_TIME_DATA layout.
     */
    private void handleDBOperationMetric(long parentId, long transactionId, long applicationId, ResourceType rType, String metricName, String metricNameSpace, List metricData) {
        APMInsightLogger.getLogger().log(Level.FINE, "Handling dboperation metric");
        DataTableType dtType = APMDataTableType.DBO_TIME_DATA;
        String[] dbOperationInfo = getDBOperationInfo(metricName);
        // Operation names longer than 25 characters are cut to 24, and table names longer than 65
        // are cut to 64.
        String operationName = dbOperationInfo[0].length() > 25 ? dbOperationInfo[0].substring(0, 24) : dbOperationInfo[0];
        String actualTableName = dbOperationInfo[1].length() > 65 ? dbOperationInfo[1].substring(0, 64) : dbOperationInfo[1];
        // Parts containing digits after an underscore become '*', so 'log_a1_x' becomes 'log_*_x'.
        // An underscore at index 0 is never matched, and a trailing backtick is allowed after the
        // last part.
        String tableName = handleAlphaNumeric(actualTableName, "(?<!^)(_)[a-zA-Z@]*[0-9]+[a-zA-Z0-9@]*(?=(\\_|\\z|`\\z))");
        if (!isEscapePresent(tableName) && !StringUtils.isEmptyString(tableName) && !StringUtils.isEmptyString(operationName)) {
		try {
			String dbOpeAllow="ALL|SELECT|CREATE|DELETE|UPDATE|INSERT|ALTER|DROP|CALL|EXECUTE|FIND|INSERTONE|INSERTMANY|DELETEONE|DELETEMANY|UPDATEONE|UPDATEMANY|REPLACEONE|COUNTDOCUMENTS|DISTINCT|REMOVE";
			Double currVersion = StringUtils.getAsDouble(StringUtils.extractBaseVersion(InsightUtilApi.getServiceCurrentVersion()));
			// For a service base version below 1.5 (an unreadable version reads as -1 and skips
			// this test), or for Java instances, only the listed verbs are kept. They are compared
			// upper-cased against the whole name; anything else is dropped silently. A failure in
			// this check is logged and the operation is kept.
			if ((currVersion !=-1 && currVersion < 1.5 || isJavaInstance) && !operationName.toUpperCase().matches(dbOpeAllow)) {
				return;
			}			
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "An exception occurred while verifying whether the instance belongs to the PHP agent", e);
		}
		Long operationId = 0L;
		Object[] idAndTimeInfo = null;
		if (!operationName.equals("all")) {
			operationId = StringUtils.getAsLong(allDBOperationInfo.get(operationName + "/" + tableName));
			if(operationId.longValue() == -1) {
				operationId = StringUtils.getAsLong(allDBOperationInfo.get(operationName + "/" + actualTableName));
			}
			if (operationId.longValue() == -1) {
				if (isDBOperationLimitExceeded) {
					addResourceToDroppedMap(ResourceType.DBOPERATION, operationName + "/" + tableName);
					return;
				}
				Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", applicationId));
				if(size >= limit.getDbOpnsLimit()) {
					isDBOperationLimitExceeded = true;
					addResourceToDroppedMap(ResourceType.DBOPERATION, operationName + "/" + tableName);
					return;
				}
				if (operationId == null || operationId.longValue() == -1 || operationId.longValue() == 0) {
					operationId = ApmInsightMOCreater.checkAndCreateDBOperation(applicationId, operationName, isDBOperationNormalizationEnabled ? tableName : actualTableName);
					allDBOperationInfo.put(operationName + "/" + tableName, operationId);
				}
			}
		}
		// The instance layout is [parentId, applicationId, operationId, endTime] and the operation
		// layout is [operationId, parentId, transactionId, endTime]. formatDataBaseData reads
		// index 0 as the entity id and index 2 as the parent id in both.
		if (tableName.equals("all")) {
			dtType = APMDataTableType.INS_DB_TIME_DATA;
			idAndTimeInfo = new Object[] { parentId, applicationId, operationId, context.getEndTime() };
		} else {
			idAndTimeInfo = new Object[] { operationId, parentId, transactionId, context.getEndTime() };
		}
		// A four-value list [total, min, max, count] gets a 0 error count, so the stored row
		// always has nine values.
		if (metricData.size() == 4) {
			metricData.add(0);
		}
		Object[] metricDataArray = metricData.toArray();
		Object[] dbTimeData = Utils.mergeArrays(idAndTimeInfo, metricDataArray);
		addOrUpdateInsertQuery(dtType, dbTimeData);
		formatDataBaseData(dbTimeData, operationName+"-"+tableName, metricNameSpace);
	}
}

    /**
     * Matches only the exact namespace literal used for overflow records.
     */
    private boolean isOverflowMetric(String nameSpace, String metricName) {
        return nameSpace.equals("0verf10w");
    }

    /**
     * An empty namespace marks instance-level data; the name is not consulted.
     */
    private boolean isInstanceMetric(String nameSpace, String name) {
        return StringUtils.isEmptyString(nameSpace);
    }

    private boolean isWebTransactionMetric(String nameSpace, String name) {
        return nameSpace.startsWith("transaction/http/");

    }

    private boolean isBGTxnMetric(String nameSpace, String name) {
        return nameSpace.startsWith("transaction/bckgrnd/");

    }

    /**
     * Depends only on the metric name's 'db/' prefix, so it applies under any namespace.
     */
    private boolean isDBOperationMetric(String nameSpace, String name) {
        return name.startsWith("db/");
    }

    /**
     * A path together with a namespace is transaction-level data.
     */
    private boolean isTransactionPathMetrics(String nameSpace, String name, String path) {
        return !StringUtils.isEmptyString(nameSpace) && !StringUtils.isEmptyString(path);
    }

    /**
     * A path without a namespace is instance-level path data.
     */
    private boolean isPathMetrics(String nameSpace, String name, String path) {
        return StringUtils.isEmptyString(nameSpace) && !StringUtils.isEmptyString(path);
    }

    /**
     * Splits the part after 'db/' on '/', so 'db/insert/orders' gives ['insert', 'orders']. A name
     * with no second part yields a one-element array.
     */
    private String[] getDBOperationInfo(String metricName) {
        String chippedName = metricName.substring("db/".length());
        return chippedName.split("/");
    }

    /**
     * Replaces each match with group 1 followed by '*', so callers keep whatever separator their
     * pattern captured.
     */
    private String handleAlphaNumeric(String name, String regex) {
        return name.replaceAll(regex, "$1*");
    }

    /**
     * True for any apostrophe anywhere in the string; every handler skips names for which this
     * returns true.
     */
    private boolean isEscapePresent(String inputStr) {
        return inputStr.contains("'");
    }

    public boolean isAppParameter(String nameSpace) {
        return nameSpace.startsWith("appparam");
    }

    /**
     * The row counts when count plus errorcount, each read through StringUtils.getAsLong, is above
     * 0.
     */
    private boolean hasRequestCount(Map data) {
        long count = StringUtils.getAsLong(data.get(RawTableSchema.Column.count.name()));
        long errorCount = StringUtils.getAsLong(data.get(RawTableSchema.Column.errorcount.name()));
        return count + errorCount > 0;
    }


	// Per query name: element 0 holds the row count, the following elements are batched insert queries of up to 500 rows each
	private void addOrUpdateInsertQuery(DataTableType dtType, Object metricData) {
		// Example: row 1 finds the counter at 0, opens a batch and renders the full insert. Rows 2
		// to 500 append ', ' plus the '.valuesonly' form, and row 501 finds 500 and opens a second
		// batch. Map rows are rendered from the map. Array rows get the current partition table
		// name prepended as parameter 0, but only in the full form.
		String queryName = dtType.getInsertQueryName();
		try {
			if (metricData != null) {
				if (!insertQueries.containsKey(queryName)) {
					insertQueries.put(queryName, new ArrayList<>());
					insertQueries.get(queryName).add(0);
				}
				String finalQuery = "";
				// The counter alone decides whether to extend the last batch or start a new one.
				if ((StringUtils.getAsInteger(insertQueries.get(queryName).get(0)) % 500) != 0) {
					finalQuery = insertQueries.get(queryName).get(insertQueries.get(queryName).size() - 1).toString();
				} else {
					insertQueries.get(queryName).add("");
				}
				if (metricData instanceof Map) {
					Map metricMap = (Map) metricData;
					if (StringUtils.isEmptyString(finalQuery)) {
						finalQuery = SQLQueryAPI.getSQLString(queryName, metricMap);
					} else {
						finalQuery = finalQuery + ", " + SQLQueryAPI.getSQLString(queryName + ".valuesonly", metricMap);
					}
				} else if (metricData instanceof Object[]) {
					Object[] metricArray = (Object[]) metricData;
					if (StringUtils.isEmptyString(finalQuery)) {
						Object[] data = new Object[metricArray.length + 1];
						String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
						String tableName = DefaultPartitionHandler.getCurrentPartitionTable(dtType, DataType.RAW, applicationId);
						// Without a partition table, the placeholder just added for the new batch
						// is removed and the row is lost, which keeps the counter and the batches
						// in step.
						if (tableName == null) {
							APMInsightLogger.getLogger().log(Level.SEVERE, "No current partition table exist for lookup" + lookupInfo);
							insertQueries.get(queryName).remove(insertQueries.get(queryName).size() - 1);
							return;
						}
						data[0] = tableName;
						System.arraycopy(metricArray, 0, data, 1, metricArray.length);
						finalQuery = SQLQueryAPI.getSQLString(queryName, data);
					} else {
						finalQuery = finalQuery + ", " + SQLQueryAPI.getSQLString(queryName + ".valuesonly", metricArray);
					}
				}
				// The counter moves only when a statement was produced, so a row that renders
				// empty does not use a slot.
				if (!StringUtils.isEmptyString(finalQuery)) {
					insertQueries.get(queryName).set(insertQueries.get(queryName).size() - 1, finalQuery);
					int count = StringUtils.getAsInteger(insertQueries.get(queryName).get(0));
					List list = insertQueries.get(queryName);
					list.set(0, ++count);
				}
			}
		} catch (Exception ex) {
			APMInsightLogger.getLogger().log(Level.WARNING, "Exception while inserting metric data for the query name " + queryName + " with the data " + metricData, ex);
		}
	}

    /**
     * Empty ConcurrentHashMaps replace any name-keyed snapshot returned as null, so later get, put
     * and size calls always have a map.
     */
    private void checkNull() {
        allWebTxnsInfo = (allWebTxnsInfo != null) ? allWebTxnsInfo : new ConcurrentHashMap();
        allBGTxnsInfo = (allBGTxnsInfo != null) ? allBGTxnsInfo : new ConcurrentHashMap();
        allDBOperationInfo = (allDBOperationInfo != null) ? allDBOperationInfo : new ConcurrentHashMap();
        allComponentsInfo = (allComponentsInfo != null) ? allComponentsInfo : new ConcurrentHashMap();
        allExceptions = (allExceptions != null) ? allExceptions : new ConcurrentHashMap();
        allAppParameters = (allAppParameters != null) ? allAppParameters : new ConcurrentHashMap();
    }


	/**
	 * Moves the hourly and daily archiving marks for idValue back to communicationTime when data
	 * arrives earlier than the cached mark. For example, a cached 5000 and a time of 4000 sets
	 * 4000; a later time leaves both marks untouched.
	 */
	private void updateLastArchivingTime(Long idValue, Long communicationTime) {
		long lastHourlyArchivingTime = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_HOURLY_ARCHIVING_LAST_DC_TIME", idValue)));
		if (communicationTime < lastHourlyArchivingTime) {
			APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_HOURLY_ARCHIVING_LAST_DC_TIME", idValue), communicationTime);
		}
		long lastDailyArchivingTime = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_DAILY_ARCHIVING_LAST_DC_TIME", idValue)));
		if (communicationTime < lastDailyArchivingTime) {
			APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_DAILY_ARCHIVING_LAST_DC_TIME", idValue), communicationTime);
		}
	}

    /**
     * Applies three rule sets in order, re-running digit normalisation after each rewrite, and
     * then the skip pattern; an empty result tells callers to drop the transaction. Grouping: the
     * first fully matching regex key replaces the whole name. Prefix: each comma list becomes
     * alternatives, and a match at index 0 swaps the matched prefix for the mapped one. Position:
     * the first fully matching key replaces one segment. On any exception, the name reached so far
     * is returned.
     */
    @SuppressWarnings("rawtypes")
	private String checkTransactionConfig(String transactionName) {
		try {
			String normalizeRegex =  "(?<!^)(\\/)"+skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))";
			if (transactionGrouping != null) {
				String groupPattern = (String) transactionGrouping.get("transaction.grouping");
				Set<String> keys = transactionGrouping.keySet();

				for (String key : keys) {
					if (Pattern.matches(key, transactionName)) {
						transactionName = (String) transactionGrouping.get(key);
						transactionName = (transactionName.length() > 150) ? transactionName.substring(0, 149) : transactionName;
						transactionName = handleAlphaNumeric(transactionName, normalizeRegex);
						break;
					}
				}
			}
			if (prefixMatching != null) {
				Set<String> keys = prefixMatching.keySet();
				for (String key : keys) {
					// Example: key '/api/v1,/api/v2' becomes '(/api/v1)|(/api/v2)', and with value
					// '/api' the name '/api/v1/users' becomes '/api/users'. Only the first index-0
					// match counts per key, but later keys still see the rewritten name.
					Pattern pattern = Pattern.compile("(" + key.replaceAll(",", ")|(") + ")");
					Matcher matcher = pattern.matcher(transactionName);

					while (matcher.find()) {
						if (matcher.start() == 0) {
							transactionName = (String) prefixMatching.get(key) + transactionName.substring(matcher.end());
							transactionName = transactionName.length() > 150 ? transactionName.substring(0, 149) : transactionName;
							transactionName = handleAlphaNumeric(transactionName, normalizeRegex);
							break;
						}
					}
				}
			}

			if (transactionGroupingByPosition != null) {
				Set<String> keys = transactionGroupingByPosition.keySet();
				for (String key : keys) {
					if (Pattern.matches(key, transactionName)) {
						// Example: value {'1', 'x'} applied to 'shop/items/list' gives
						// 'shop/x/list'. A position past the last segment leaves the name
						// unchanged and lets the next key try.
						String[] input = (String[]) transactionGroupingByPosition.get(key);
						String[] tnxArray = transactionName.split("/");
						int position = Integer.parseInt(input[0]);
						if (position < tnxArray.length) {
							tnxArray[position] = input[1];
							transactionName = String.join("/", tnxArray);
							transactionName = (transactionName.length() > 150) ? transactionName.substring(0, 149) : transactionName;
							transactionName = handleAlphaNumeric(transactionName, normalizeRegex);
							break;
						}
					}
				}
			}
			// skipTxnPattern must match the whole name and is tested after all the rewrites.
			return StringUtils.isEmptyString(skipTxnPattern) || !Pattern.matches(skipTxnPattern, transactionName) ? transactionName : "";
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while checking transaction config for txn" + transactionName, e);
		}
		return transactionName;
	}
	
	/**
	 * Only transactions linked to a key transaction (id above 0) refresh that monitor's
	 * communication time with the batch end time. The lookup uses the id-to-JSON snapshot, so a
	 * miss does nothing.
	 */
	private void updateLastCommunicationTime(Long transactionId, boolean isBgTxn) {
		String txnInfoStr = (String) (isBgTxn?allBGTxnInfoMap.get(transactionId.toString()):allWebTxnInfoMap.get(transactionId.toString()));
		TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(txnInfoStr, TransactionInfo.class);
		if (txnInfo != null && txnInfo.getKeyTransactionId() > 0L) {
			AttributeAndThresholdAPI.updateAgentCommunicationTime(txnInfo.getKeyTransactionId(), context.getEndTime());
		}
	}
	
	/**
	 * Parameters without a positive monitor id in allKeyParamIdMap are ignored.
	 */
	private void updateAppParamLastCommunicationTime(int appParamId) {
		Long monId=StringUtils.getAsLong(allKeyParamIdMap.get(String.valueOf(appParamId)));
		if(monId>0) {
			AttributeAndThresholdAPI.updateAgentCommunicationTime(monId,context.getEndTime());
		}
	}
	/**
	 * Each row is [instanceId, endTime, paramId, v3, v4, v5, v6, name] from
	 * handleAppParameterMetrics. instanceInfo must be set: when it is null, the first row throws
	 * and the whole list is skipped with a single warning.
	 */
	private void processDataForAppParamAPMDataLogs(List<Object[]> appParamsData) {
		try {
			for (Object[] appParams : appParamsData) {
				JSONObject appParamsMap = new JSONObject();
				appParamsMap.put(APM_APPLOG_KEYS.s247agentuid, monitorKey);
				appParamsMap.put(APM_APPLOG_KEYS.instanceid, instanceId);
				appParamsMap.put(APM_APPLOG_KEYS.applicationid, applicationId);
				appParamsMap.put(APM_APPLOG_KEYS.applicationname, instanceInfo.getApplicationName());
				appParamsMap.put(APM_APPLOG_KEYS.instancename, instanceInfo.getInstanceName());
				appParamsMap.put(APM_APPLOG_KEYS.collectiontime, appParams[1]);
				appParamsMap.put(APM_APPLOG_KEYS.datacollectiontime, appParams[1]);
				appParamsMap.put(APM_APPLOG_KEYS._zl_timestamp, context.getEndTime());
				appParamsMap.put(APM_APPLOG_KEYS.entitytype, ResourceType.APPPARAM.name());
				appParamsMap.put(APM_APPLOG_KEYS.entityid, appParams[2]);
				appParamsMap.put(APM_APPLOG_KEYS.totalvalue, appParams[3]);
				appParamsMap.put(APM_APPLOG_KEYS.minvalue, appParams[4]);
				appParamsMap.put(APM_APPLOG_KEYS.maxvalue, appParams[5]);
				appParamsMap.put(APM_APPLOG_KEYS.valuecount, appParams[6]);
				appParamsMap.put(APM_APPLOG_KEYS.entityname, appParams[7]);
				appParamsMap.put(APM_APPLOG_KEYS.s247mongroupids, monGroupIds);
				appParamsMap.put(APM_APPLOG_KEYS._zl_value_size, APMInsightLogsAPI.calculateSize(appParamsMap));
				apmDataList.add(appParamsMap);
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.WARNING, "Exception while formatting app params data for applogs", e);
		}
	}

	/**
	 * Reads dbData in the layouts built by handleDBOperationMetric: index 3 is the time, 0 the
	 * entity id and 2 the parent id, and 4 to 8 are response time, min, max, request count and
	 * error count. An empty parent name, from an instance-level namespace, is typed
	 * INS_DB_TIME_DATA; any other is typed DBO_TIME_DATA.
	 */
	private void formatDataBaseData(Object[] dbData, String entityName, String parentEntityName) {
		try {
			JSONObject dbDetailsMap = new JSONObject();
			dbDetailsMap.put(APM_APPLOG_KEYS.s247agentuid, monitorKey);
			dbDetailsMap.put(APM_APPLOG_KEYS.s247mongroupids, monGroupIds);
			dbDetailsMap.put(APM_APPLOG_KEYS.instanceid, instanceId);
			dbDetailsMap.put(APM_APPLOG_KEYS.applicationid, applicationId);
			dbDetailsMap.put(APM_APPLOG_KEYS.collectiontime, dbData[3]);
			dbDetailsMap.put(APM_APPLOG_KEYS.datacollectiontime, dbData[3]);
			dbDetailsMap.put(APM_APPLOG_KEYS._zl_timestamp, dbData[3]);
			dbDetailsMap.put(APM_APPLOG_KEYS.entityid, dbData[0]);
			dbDetailsMap.put(APM_APPLOG_KEYS.entityname, entityName);
			dbDetailsMap.put(APM_APPLOG_KEYS.entitytype, StringUtils.isEmptyString(parentEntityName) ? APMDataTableType.INS_DB_TIME_DATA.name() : APMDataTableType.DBO_TIME_DATA.name());
			dbDetailsMap.put(APM_APPLOG_KEYS.parententityid, dbData[2]);
			dbDetailsMap.put(APM_APPLOG_KEYS.responsetime, dbData[4]);
			dbDetailsMap.put(APM_APPLOG_KEYS.minresponsetime, dbData[5]);
			dbDetailsMap.put(APM_APPLOG_KEYS.maxresponsetime, dbData[6]);
			dbDetailsMap.put(APM_APPLOG_KEYS.requestcount, dbData[7]);
			dbDetailsMap.put(APM_APPLOG_KEYS.errorcount, dbData[8]);
			dbDetailsMap.put(APM_APPLOG_KEYS.parententityname, parentEntityName);
			apmDataList.add(dbDetailsMap);
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.WARNING, "Exception while formating database data for APM DATA logs", e);
		}
	}
	/**
	 * Groups dropped names under the type's display name and keeps repeats.
	 */
	private void addResourceToDroppedMap(ResourceType resourceType, String resourceName) {
		if (!droppedResourcesMap.containsKey(resourceType.getDisplayName())) {
			droppedResourcesMap.put(resourceType.getDisplayName(), new ArrayList<>());
		}
		droppedResourcesMap.get(resourceType.getDisplayName()).add(resourceName);
	}
	
	/**
	 * Writes one count line at WARNING per resource kind, plus a CSV of the names at WARNING for
	 * the checked collector and at FINE otherwise.
	 */
	private void printDroppedResourceNames() {
		for (String resource : droppedResourcesMap.keySet()) {
			List<String> droppedResources = droppedResourcesMap.get(resource);
			APMInsightLogger.getLogger().log(Level.WARNING, "Unable to add {0} {1}(s) for application - {2}", new Object[] {droppedResources.size(), resource, applicationId });
			APMInsightLogger.getLogger().log(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)?Level.WARNING:Level.FINE, "Unable to add the following {0}(s) for application - {1} : {2}", new Object[] {resource, applicationId, StringUtils.getAsCSV(droppedResourcesMap.get(resource), false)});
		}
	}
	
}
